/*
 * Tests the main editor end to end on a fresh copy of stubs/: menus, mouse and keys go through Gui
 * onto the event thread, and the asserts read the panel's fields and the files written. The editor
 * starts once for the class and each test begins with Gui.reset, so tests share the window but not
 * the map or camera. The Collision and Polygon Editors are driven in their own windows, found
 * among the showing ones.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.WindowEvent;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;

import javax.imageio.ImageIO;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Map files, edit modes, objects and their dialog, decor, camera, Fix Rotation, and the Collision and Polygon Editors. */
class EditorTest {
	static PewPewEdit editor;
	/**
	 * Folder of object images, relative to the working folder; collision shapes are saved beside
	 * them.
	 */
	static String objects = "android/assets/textures/level/objects/";

	@BeforeAll
	static void start() throws Exception {
		editor = Gui.startOnStubs();
	}
	@BeforeEach
	void reset() throws Exception {
		Gui.reset();
	}
	@Test
	void saveWritesLevelAndPreviewClosingAutosavesAndNewClears() throws Exception {
		Gui.menu("Decorative 1");
		// Dragging from the palette column at x 10 drops a tile; paletteY finds the row of
		// floor.png.
		Gui.drag(editor, 10, Gui.paletteY("floor.png"), 600, 400, 1, 0);
		Gui.menu("Save");
		Gui.choose(new File("android/assets/levels/saved"));
		assertTrue(new File("android/assets/levels/saved.ppl").exists());
		// The floor tile lies at 320,384 and is 64px: the preview is (320+64)/16 by (384+64)/16.
		BufferedImage preview = ImageIO.read(new File("android/assets/levels/saved.ppl.png"));
		assertEquals("24x28", preview.getWidth() + "x" + preview.getHeight());
		// The panel listens to its frame's window events, so closing goes through its
		// windowClosing.
		assertTrue(Arrays.asList(Gui.frame.getWindowListeners()).contains(editor));
		// later lets the question that windowClosing opens show before answer waits for it.
		Gui.later(() -> editor.windowClosing(new WindowEvent(Gui.frame, WindowEvent.WINDOW_CLOSING)));
		assertEquals("Do you want to save under the old filename?", Gui.answer(null, "No"));
		// Even after No the map is written to tmp.ppl in the working folder.
		assertTrue(new File("tmp.ppl").length() > 0);
		Gui.menu("New");
		// decorObjects holds one list per decor layer, Decorative 1 being index 0.
		assertEquals(0, editor.decorObjects.get(0).size());
		// After New, Save asks a name again rather than writing over saved.ppl.
		Gui.menu("Save");
		Gui.choose(new File("android/assets/levels/afterNew"));
		assertTrue(new File("android/assets/levels/afterNew.ppl").exists());
	}
	@Test
	void editModeItemsAreCheckedOneAtATime() throws Exception {
		// i runs from -2 to 9: -2 is Draw, -1 is Object and 0 to 9 are Decorative 1 to 10, so each
		// mode item is tried once.
		for (int i=-2;i<10;i++) {
			String item = i == -2 ? "Draw" : i == -1 ? "Object" : "Decorative " + (i+1);
			Gui.menu(item);
			// editMode prints Decor for every decor layer; which layer it is sits in decorLayer.
			assertEquals(i == -2 ? "Draw" : i == -1 ? "Object" : "Decor", "" + PewPewEdit.editMode);
			if (i >= 0)
				assertEquals(i, PewPewEdit.decorLayer);
			int checked = 0;
			// Menu 1 of the bar holds the mode items, and exactly one of them must be selected.
			for (Component c : Gui.frame.getJMenuBar().getMenu(1).getMenuComponents())
				checked += ((javax.swing.JMenuItem)c).isSelected() ? 1 : 0;
			assertEquals(1, checked);
			assertTrue(Gui.item(Gui.frame.getJMenuBar(), item).isSelected());
		}
	}
	@Test
	void objectsAreAddedCopiedSnappedDrawnAndDeleted() throws Exception {
		Gui.menu("Object");
		// A double click on an empty spot in Object mode adds a start object named noname, 128
		// wide.
		Gui.click(editor, 100, 100, 1, 0, 2);
		LevelObject o = Gui.objects().get(0);
		assertEquals("start noname 128.0", o.type + " " + o.name + " " + o.size.getX());
		// The fields are set directly so that the copy below can be checked against them.
		o.name = "crate";
		o.size.setLocation(64, 96);
		o.stringValues.put("texture", "box.png");
		// A single click selects the object, c copies it, and the next double click adds the copy
		// at the cursor with its name, size and string values.
		Gui.click(editor, 110, 110, 1, 0, 1);
		Gui.type(Gui.frame, 'c');
		Gui.click(editor, 500, 100, 1, 0, 2);
		LevelObject copy = Gui.objects().get(1);
		assertEquals("crate 64.0,96.0 {texture=box.png} 500.0", copy.name + " " + copy.size.getX() + "," + copy.size.getY() + " " + copy.stringValues + " " + copy.position.getX());
		// With Shift the drag snaps: the copy lands at 544,128, not at the unsnapped 537,129 that
		// the 37,29 move would give.
		Gui.drag(editor, 510, 110, 547, 139, 1, InputEvent.SHIFT_DOWN_MASK);
		assertEquals(new Point2D.Double(544, 128), copy.position);
		// The panel is painted before o.image is read, and the image must be 64 wide.
		Gui.edt(() -> editor.paintImmediately(editor.getVisibleRect()));
		assertEquals(64, o.image.getWidth(null));
		// Delete removes only the selected copy, leaving o.
		Gui.type(Gui.frame, (char)127);
		assertEquals(Arrays.asList(o), Gui.objects());
	}
	/**
	 * Refills a table from space-separated key=value pairs; values go in as Float when column 1
	 * holds floats, and an empty string leaves the table empty.
	 */
	static void rows(JTable table, String keyValues) {
		DefaultTableModel model = (DefaultTableModel)table.getModel();
		model.setRowCount(0);
		for (String kv : keyValues.split(" "))
			if (!kv.isEmpty())
				model.addRow(new Object[] {kv.split("=")[0], table.getColumnClass(1) == Float.class ? (Object)Float.valueOf(kv.split("=")[1]) : kv.split("=")[1]});
	}
	@Test
	void objectDialogChecksWritesOnOkAndCancelLeavesTheObject() throws Exception {
		Gui.menu("Object");
		Gui.click(editor, 100, 100, 1, 0, 2);
		LevelObject o = Gui.objects().get(0);
		ObjectEditDialog d = Gui.openObject(110, 110);
		JTable strings = Gui.get(d, "stringTable"), floats = Gui.get(d, "floatTable");
		JComboBox<?> type = Gui.get(d, "type");
		// Each row holds the name, type, string rows, float rows and the message OK must show;
		// each case lacks one thing its type needs.
		String[][] cases = {
			{"", "start", "", "", "Name should not be empty"},
			{"n", "gravityobject", "", "", "GravityObject should have a texture"},
			{"n", "gravityobject", "texture=a", "", "GravityObject should have a shape"},
			{"n", "gravityobject", "texture=a shape=cone", "", "GravityObject's shape should be circle, box or file"},
			{"n", "button", "triggeredobject=t triggeraction=a", "", "button should have an angle"},
			{"n", "button", "triggeraction=a", "angle=1", "button should have triggeredobject"},
			{"n", "button", "triggeredobject=t", "angle=1", "button should have triggeraction"},
			{"n", "timer", "triggeraction=a", "", "timer should have triggeredobject"},
			{"n", "timer", "triggeredobject=t", "", "timer should have triggeraction"},
			{"n", "trigger", "triggeraction=a", "", "trigger should have triggeredobject"},
			{"n", "trigger", "triggeredobject=t", "", "trigger should have triggeraction"}};
		for (String[] c : cases) {
			Gui.text(d, "name", c[0]);
			Gui.edt(() -> {
				type.setSelectedItem(c[1]);
				rows(strings, c[2]);
				rows(floats, c[3]);
			});
			// A refused OK shows the message and keeps the dialog open, so the next case reuses
			// it.
			Gui.push(d, "OK", 0);
			assertEquals(c[4], Gui.answer(null, "OK"));
		}
		Gui.edt(() -> {
			type.setSelectedItem("gravityobject");
			rows(strings, "");
		});
		// These fields fill the dialog; floatKey and floatValue become a float row through the
		// second Add button.
		for (String kv : "name=crate posX=32 posY=64 sizeX=96 sizeY=48 floatKey=mass floatValue=2.5".split(" "))
			Gui.text(d, kv.split("=")[0], kv.split("=")[1]);
		Gui.push(d, "Add", 1);
		for (String kv : "texture=box.png shape=circle extra=x".split(" ")) {
			Gui.text(d, "stringKey", kv.split("=")[0]);
			Gui.text(d, "stringValue", kv.split("=")[1]);
			Gui.push(d, "Add", 0);
		}
		// Row 2 is extra, the last one added, so Del removes it and only shape and texture remain.
		Gui.edt(() -> strings.setRowSelectionInterval(2, 2));
		Gui.push(d, "Del", 0);
		Gui.push(d, "OK", 0);
		assertTrue(!d.isShowing());
		String written = "crate gravityobject 32.0,64.0 96.0,48.0 {shape=circle, texture=box.png} {mass=2.5}";
		// The TreeMap sorts the string values so the compare does not depend on map order.
		assertEquals(written, o.name + " " + o.type + " " + o.position.getX() + "," + o.position.getY() + " " + o.size.getX() + "," + o.size.getY() + " " + new TreeMap<>(o.stringValues) + " " + o.floatValues);
		// The dialog is reopened by double clicking the object at its new place.
		d = Gui.openObject(40, 70);
		Gui.text(d, "name", "other");
		Gui.text(d, "posX", "0");
		Gui.edt(() -> rows(strings, ""));
		// Cancel must leave every field as OK wrote it, though the name, posX and string rows were
		// changed.
		Gui.push(d, "Cancel", 0);
		assertEquals(written, o.name + " " + o.type + " " + o.position.getX() + "," + o.position.getY() + " " + o.size.getX() + "," + o.size.getY() + " " + new TreeMap<>(o.stringValues) + " " + o.floatValues);
	}
	@Test
	void decorTilesSnapTurnFlipDuplicateAndDelete() throws Exception {
		Gui.menu("Decorative 2");
		List<DecorObject> layer = editor.decorObjects.get(1);
		Gui.drag(editor, 10, Gui.paletteY("floor.png"), 600, 400, 1, 0);
		DecorObject tile = layer.get(0);
		// Without Shift the drop lands on the grid at 320,384; with Shift at 601,401 the tile
		// stays off the grid at 329,385.
		assertEquals("floor.png " + new Point2D.Double(320, 384), tile.filename + " " + tile.position);
		Gui.drag(editor, 10, Gui.paletteY("grass.png"), 601, 401, 1, InputEvent.SHIFT_DOWN_MASK);
		assertEquals(new Point2D.Double(329, 385), layer.get(1).position);
		Gui.move(editor, 601, 401);
		// Delete removes the tile under the cursor, the grass one, so tile stays first.
		Gui.type(Gui.frame, (char)127);
		// A right click turns the tile under it by 90 degrees.
		Gui.click(editor, 600, 430, 3, 0, 1);
		assertEquals(90, tile.rotation);
		Gui.move(editor, 600, 430);
		Gui.type(Gui.frame, 'h');
		// Both the lower-case h and the capital V take effect on the tile under the cursor.
		Gui.type(Gui.frame, 'V');
		assertTrue(tile.fliph && tile.flipv);
		// A Ctrl drag leaves tile where it was and drops a copy, which lands at 416,384 keeping
		// the turn of 90.
		Gui.drag(editor, 600, 430, 700, 430, 1, InputEvent.CTRL_DOWN_MASK);
		assertEquals(2, layer.size());
		assertEquals(new Point2D.Double(320, 384), tile.position);
		assertEquals(new Point2D.Double(416, 384) + " 90", layer.get(1).position + " " + layer.get(1).rotation);
		Gui.move(editor, 700, 430);
		Gui.type(Gui.frame, (char)127);
		// Only the original tile is left once the copy under 700,430 is deleted.
		assertEquals(Arrays.asList(tile), layer);
	}
	@Test
	void wheelZoomsAboutTheCursorAndMiddleDragPans() throws Exception {
		Gui.menu("Draw");
		// point is the map spot under 500,400 before the zoom.
		double[] point = Gui.world(500, 400);
		// A wheel rotation of -1 zooms one step, from 1 to 1.1.
		Gui.send(editor, new MouseWheelEvent(editor, MouseEvent.MOUSE_WHEEL, 0, 0, 500, 400, 0, false, MouseWheelEvent.WHEEL_UNIT_SCROLL, 3, -1));
		assertEquals(1.1, editor.cameraZoom, 1e-9);
		// The same panel point must still show the same map point.
		assertArrayEquals(point, Gui.world(500, 400), 1e-9);
		// A middle drag of 100,50 pans so that the point follows the cursor.
		Gui.drag(editor, 500, 400, 600, 450, 2, 0);
		assertArrayEquals(point, Gui.world(600, 450), 1e-9);
	}
	@Test
	void fixRotationMultipliesEveryRotationBy90() throws Exception {
		Gui.menu("Decorative 3");
		Gui.drag(editor, 10, Gui.paletteY("floor.png"), 600, 400, 1, 0);
		Gui.menu("Decorative 4");
		Gui.drag(editor, 10, Gui.paletteY("grass.png"), 700, 400, 1, 0);
		DecorObject a = editor.decorObjects.get(2).get(0), b = editor.decorObjects.get(3).get(0);
		// Rotations 1 and 3 count quarter turns, which Fix Rotation turns into 90 and 270 degrees.
		a.rotation = 1;
		b.rotation = 3;
		Gui.menu("Fix Rotation");
		// Answering No must leave both rotations unchanged.
		assertEquals("Are you sure?", Gui.answer(null, "No"));
		assertEquals("1 3", a.rotation + " " + b.rotation);
		Gui.menu("Fix Rotation");
		Gui.answer(null, "Yes");
		assertEquals("90 270", a.rotation + " " + b.rotation);
	}
	@Test
	void collisionShapesAreSavedReopenedAndDeleted() throws Exception {
		Gui.menu("Collision Editor");
		JFileChooser chooser = Gui.find(Gui.window(w -> Gui.find(w, JFileChooser.class) != null), JFileChooser.class);
		assertEquals("objects", chooser.getCurrentDirectory().getName());
		Gui.choose(new File(objects + "crapdrop.png"));
		CollisionShapeEditWindow w = (CollisionShapeEditWindow)Gui.window(x -> x instanceof CollisionShapeEditWindow);
		Component p = w.getContentPane();
		int x = p.getWidth() / 2, y = p.getHeight() / 2;
		// Three left clicks place vertices around the panel centre; with Shift 33,35 lands on
		// 32,32.
		Gui.click(p, x - 20, y - 20, 1, 0, 1);
		Gui.click(p, x + 40, y - 20, 1, 0, 1);
		Gui.click(p, x + 33, y + 35, 1, InputEvent.SHIFT_DOWN_MASK, 1);
		// A press within 5px drags that vertex.
		Gui.drag(p, x + 42, y - 18, x + 50, y - 10, 1, 0);
		// Right clicks near the three vertices pick them in turn and close a triangle into
		// polygons.
		Gui.click(p, x - 21, y - 20, 3, 0, 1);
		Gui.click(p, x + 50, y - 11, 3, 0, 1);
		Gui.click(p, x + 30, y + 30, 3, 0, 1);
		// shape keeps the saved state to compare after Open and in the Polygon Editor.
		String shape = "" + w.vertices + w.polygons;
		assertEquals("[Point2D.Double[-20.0, -20.0], Point2D.Double[50.0, -10.0], Point2D.Double[32.0, 32.0]]", "" + w.vertices);
		assertEquals("[" + w.vertices + "]", "" + w.polygons);
		// Save writes the shape beside the image as crapdrop.png.col.
		Gui.menu(w.getJMenuBar(), "Save");
		assertTrue(new File(objects + "crapdrop.png.col").exists());
		// Deleting the vertex under the cursor removes it and the triangle that used it.
		Gui.move(p, x - 20, y - 20);
		Gui.type(w, (char)127);
		assertEquals("[Point2D.Double[50.0, -10.0], Point2D.Double[32.0, 32.0]][]", "" + w.vertices + w.polygons);
		// Deleting a vertex also drops the unfinished triangle that holds it.
		Gui.click(p, x + 32, y + 32, 3, 0, 1);
		Gui.type(w, (char)127);
		// Picking the one remaining vertex twice still makes no polygon.
		Gui.click(p, x + 50, y - 10, 3, 0, 1);
		Gui.click(p, x + 50, y - 10, 3, 0, 1);
		assertEquals("[]", "" + w.polygons);
		Gui.menu(w.getJMenuBar(), "Open");
		// Open drops the unfinished triangle too, so this click starts a new one.
		Gui.click(p, x - 20, y - 20, 3, 0, 1);
		// Open restores the saved vertices and triangle.
		assertEquals(shape, "" + w.vertices + w.polygons);
		// The Polygon Editor opens the same image in a new window of the same class, which loads
		// the saved shape.
		Gui.menu("Polygon Editor");
		Gui.choose(new File(objects + "crapdrop.png"));
		CollisionShapeEditWindow polygonEditor = (CollisionShapeEditWindow)Gui.window(x2 -> x2 instanceof CollisionShapeEditWindow);
		assertTrue(polygonEditor != w);
		// Delete before any mouse event has reached the new window's panel.
		Gui.type(polygonEditor, (char)127);
		assertEquals("Polygon Editor " + shape, polygonEditor.getTitle() + " " + polygonEditor.vertices + polygonEditor.polygons);
	}
}
