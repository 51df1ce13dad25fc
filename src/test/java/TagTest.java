/*
 * Exercises tile tags in Decor mode and TagDb, which reads tags.txt. The tests cover filtering the
 * palette by tag, editing a tile's tags, replacing a placed tile with R, and the lookup rules on a
 * temporary file.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.InputEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Tile tags, and the R key of Decor mode (TagDb). */
class TagTest {
	static PewPewEdit editor;
	static String tagFile = "android/assets/textures/level/tiles/tags.txt";

	@BeforeAll
	static void start() throws Exception {
		editor = Gui.startOnStubs();
		Gui.menu("Decorative 1");
	}
	List<DecorObject> layer() {
		return editor.decorObjects.get(0);
	}
	@Test
	void filterShowsOnlyTaggedTiles() throws Exception {
		int before = layer().size();
		Gui.press(editor, 100, 500, 2, 0, 1);
		Gui.answer("Random", "OK");
		// Presses down the whole palette place only the tiles that it shows.
		for (int y=0;y<editor.getHeight();y+=16)
			Gui.click(editor, 10, y, 1, 0, 1);
		Set<String> shown = new HashSet<>();
		// Only tiles placed by this test count, so the list starts after the earlier layer size.
		for (DecorObject o : layer().subList(before, layer().size()))
			shown.add(o.filename);
		assertEquals(new HashSet<>(Arrays.asList("rock.png", "grass.png")), shown);
		Gui.press(editor, 100, 500, 2, 0, 1);
		// An empty answer clears the filter to an empty tag list.
		Gui.answer("", "OK");
		assertEquals(Collections.emptyList(), editor.tags);
	}
	@Test
	void shiftMiddleClickEditsTagsKeptInTagsTxt() throws Exception {
		Gui.press(editor, 10, Gui.paletteY("floor.png"), 2, InputEvent.SHIFT_DOWN_MASK, 1);
		// The saved line is lowercased, and its double space collapses to one separator.
		Gui.answer("Dirt  flat", "OK");
		assertTrue(Files.readAllLines(new File(tagFile).toPath()).contains("floor.png dirt flat"));
		assertEquals(Arrays.asList("dirt", "flat"), new TagDb(tagFile).getTagsForEntry("floor.png"));
	}
	@Test
	void rTurnsATileIntoARandomOne() throws Exception {
		Gui.drag(editor, 10, Gui.paletteY("wall.png"), 600, 400, 1, 0);
		DecorObject tile = layer().get(layer().size() - 1);
		// Moving the pointer puts it over the placed tile before R is typed.
		Gui.move(editor, 600, 400);
		Gui.type(Gui.frame, 'r');
		assertTrue(Arrays.asList("rock.png", "grass.png").contains(tile.filename), tile.filename);
		// The replacement keeps a rotation in whole quarter turns.
		assertEquals(0, tile.rotation % 90);
	}
	@Test
	void tagRules() throws Exception {
		File f = File.createTempFile("tags", ".txt");
		f.deleteOnExit();
		// Mixed case, a double space and a blank line test how lines are parsed.
		Files.write(f.toPath(), Arrays.asList("Rock.PNG random  stone", "", "grass.png random"));
		TagDb db = new TagDb(f.getPath());
		// Names match without regard to case, and every listed tag must be present, in any order.
		assertTrue(db.testTag("ROCK.png", Arrays.asList("stone", "random")));
		assertTrue(!db.testTag("grass.png", Arrays.asList("stone", "random")));
		// An untagged entry passes an empty tag list but fails any required tag.
		assertTrue(db.testTag("other.png", Collections.emptyList()));
		assertTrue(!db.testTag("other.png", Arrays.asList("random")));
		// Entries come back lowercased, in file order.
		assertEquals(Arrays.asList("rock.png", "grass.png"), db.getEntriesWithTag("random"));
		// A missing file yields empty tags rather than an error.
		assertEquals(Collections.emptyList(), new TagDb("missing/tags.txt").getTagsForEntry("rock.png"));
	}
}
