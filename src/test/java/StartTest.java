/*
 * Starts the application with no argument after copying stub assets and placing a copy of
 * level1.ppl as tmp.ppl. It then checks the menu bar, the tile list and the loaded polygons, and
 * checks that the Overworld Editor opens with level1.ppl as its first area.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import javax.swing.JMenuBar;

import org.junit.jupiter.api.Test;

/** The start without an argument, with the autosave in the working folder. */
class StartTest {
	@Test
	void startShowsMenusPaletteAutosaveAndOverworldEditor() throws Exception {
		Gui.copyStubs();
		Files.copy(Paths.get("android/assets/levels/level1.ppl"), Paths.get("tmp.ppl"));
		Gui.start();
		PewPewEdit editor = Gui.editor();
		JMenuBar bar = Gui.frame.getJMenuBar();
		String menus = "";
		for (int i=0;i<bar.getComponentCount();i++)
			menus += ((javax.swing.JMenuItem)bar.getComponent(i)).getText() + ",";
		// Menu order matters, and each label is followed by a comma.
		assertEquals("File,Edit Mode,Polygon Editor,Collision Editor,Fix Rotation,Overworld Editor,", menus);
		List<String> tiles = Gui.get(PewPewEdit.class, "tileFilenames");
		// The lists are compared as sets, so their order is not checked.
		assertEquals(new HashSet<>(Arrays.asList("error.png", "floor.png", "grass.png", "rock.png", "wall.png")), new HashSet<>(tiles));
		assertEquals(3, Gui.<List<?>>get(editor, "polygons").size());
		OverworldEditWindow overworld = (OverworldEditWindow)Gui.window(w -> w instanceof OverworldEditWindow);
		assertEquals("level1.ppl", overworld.areas.get(0).mapfile);
	}
}
