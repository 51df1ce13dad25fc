/*
 * Regression tests that drive the editor on a fresh copy of stubs/ through Gui and check its state
 * by reflection, files or painted pixels. The editor starts once for the class, and Gui.reset
 * clears the map and camera before each test.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Faults seen in use; the height warning is checked in StartWarningTest and the overworld rename in OverworldTest. */
class FaultsTest {
	static PewPewEdit editor;

	@BeforeAll
	static void start() throws Exception {
		editor = Gui.startOnStubs();
	}
	@BeforeEach
	void reset() throws Exception {
		Gui.reset();
	}
	@Test
	void openAndFirstSaveUseTheChosenFolder() throws Exception {
		// second.ppl in the working folder is removed so that the check below sees only what this
		// save writes.
		new File("second.ppl").delete();
		Gui.menu("Save");
		Gui.choose(new File("android/assets/levels/second"));
		assertTrue(new File("android/assets/levels/second.ppl").exists());
		// The file must land in the chosen folder, not in the working one.
		assertTrue(!new File("second.ppl").exists());
		Gui.menu("Open");
		Gui.choose(new File("android/assets/levels/level1.ppl"));
		// Open must load the chosen level1.ppl, which holds three walls.
		assertEquals(3, Gui.<List<?>>get(editor, "polygons").size());
	}
	@Test
	void overworldDeleteIsSaved() throws Exception {
		Gui.menu("Overworld Editor");
		OverworldEditWindow w = Gui.overworld();
		Component p = w.getContentPane();
		// The cursor is moved first so that Delete acts on what lies under it.
		Gui.move(p, p.getWidth() / 2 + 20, p.getHeight() / 2 + 20);
		// Delete goes in as a KEY_PRESSED event with VK_DELETE rather than a typed character 127.
		Gui.send(w, new KeyEvent(w, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_DELETE, (char)127));
		assertEquals(0, w.areas.size());
		// Reopening the editor reads the saved overworld, so no area may come back.
		Gui.menu("Overworld Editor");
		assertEquals(0, Gui.overworld().areas.size());
	}
	@Test
	void deleteInTheMainWindowAfterTheCollisionEditor() throws Exception {
		Gui.menu("Collision Editor");
		Gui.choose(new File("android/assets/textures/level/objects/crapdrop.png"));
		CollisionShapeEditWindow c = (CollisionShapeEditWindow)Gui.window(w -> w instanceof CollisionShapeEditWindow);
		// The window is closed, so the Delete below must reach the main editor and its selected
		// object.
		Gui.edt(c::dispose);
		Gui.menu("Object");
		Gui.click(editor, 300, 300, 1, 0, 2);
		Gui.click(editor, 310, 310, 1, 0, 1);
		assertEquals(1, editor.selectedObjects.size());
		Gui.type(Gui.frame, (char)127);
		assertEquals(0, Gui.objects().size());
	}
	@Test
	void doubleMiddleClickKeepsThePointUnderTheCursor() throws Exception {
		for (String mode : new String[] {"Draw", "Object", "Decorative 1"}) {
			Gui.menu(mode);
			// A wheel rotation of 2 moves the zoom away from 1, so the double middle click has a
			// zoom to undo.
			Gui.send(editor, new MouseWheelEvent(editor, MouseEvent.MOUSE_WHEEL, 0, 0, 600, 400, 0, false, MouseWheelEvent.WHEEL_UNIT_SCROLL, 3, 2));
			double[] before = Gui.world(700, 500);
			// A double middle click resets the zoom to 1 but must keep the map point under 700,500
			// where it was.
			Gui.click(editor, 700, 500, 2, 0, 2);
			assertEquals(1, editor.cameraZoom);
			assertArrayEquals(before, Gui.world(700, 500), 1e-9, mode);
		}
	}
	@Test
	void objectDialogWithAWordInPositionOrSizeChangesNothing() throws Exception {
		Gui.menu("Object");
		Gui.click(editor, 300, 300, 1, 0, 2);
		LevelObject o = Gui.objects().get(0);
		for (String field : new String[] {"posX", "sizeY"}) {
			ObjectEditDialog d = Gui.openObject(310, 310);
			Gui.text(d, "name", "changed");
			Gui.text(d, "posY", "64");
			// A word in posX or sizeY must fail before any field is written, so the valid name and
			// posY are not kept either.
			Gui.text(d, field, "word");
			Gui.push(d, "OK", 0);
			assertTrue(Gui.answer(null, "OK").startsWith("Could not parse float"));
			// Cancel then closes the dialog that the refused OK left open.
			Gui.push(d, "Cancel", 0);
			assertEquals("noname start 300.0,300.0 128.0,128.0", o.name + " " + o.type + " " + o.position.getX() + "," + o.position.getY() + " " + o.size.getX() + "," + o.size.getY());
		}
	}
	@Test
	void escapeAndAClearedTagFilterLeaveNoOldPicture() throws Exception {
		Gui.menu("Draw");
		Gui.click(editor, 400, 400, 1, 0, 1);
		Gui.move(editor, 500, 400);
		// Row 400 runs through both the click and the cursor, so any yellow left from the
		// unfinished polygon would show there.
		Gui.type(Gui.frame, (char)27);
		BufferedImage shot = new BufferedImage(editor.getWidth(), editor.getHeight(), BufferedImage.TYPE_INT_RGB);
		Gui.edt(() -> editor.paint(shot.getGraphics()));
		for (int x=0;x<shot.getWidth();x++)
			assertTrue(shot.getRGB(x, 400) != 0xFFFFFF00, "yellow at " + x);
		// A filter shorter than the panel, then none: the whole palette shows from the top.
		Gui.menu("Decorative 1");
		// A middle press over the palette asks for a tag filter; Random is typed, then an empty
		// filter clears it.
		Gui.press(editor, 100, 500, 2, 0, 1);
		Gui.answer("Random", "OK");
		Gui.press(editor, 100, 500, 2, 0, 1);
		Gui.answer("", "OK");
		// With no scroll, y 16 is the middle of the first tile's top 32px, so the drop must use
		// the first file name.
		Gui.click(editor, 10, 16, 1, 0, 1);
		assertEquals(Gui.<List<?>>get(PewPewEdit.class, "tileFilenames").get(0), editor.decorObjects.get(0).get(0).filename);
	}
}
