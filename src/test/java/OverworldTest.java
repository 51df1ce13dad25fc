/*
 * Drives the Overworld Editor with simulated mouse input and checks each change in the window's
 * area list, in the saved overworld.json and again after the menu reopens the window. All tests
 * share one editor started once on stub files, so saved areas carry over from one test to the
 * next.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import json.Value;

/** The Overworld Editor and overworld.json (the json package). */
class OverworldTest {
	static PewPewEdit editor;

	@BeforeAll
	static void start() throws Exception {
		editor = Gui.startOnStubs();
	}
	static Value saved() throws Exception {
		// Reads the file afresh on each call, so it sees the latest save.
		return Value.fromString(new String(Files.readAllBytes(Paths.get("android/assets/overworld.json"))));
	}
	static String area(OverworldEditWindow w, int i) {
		OverworldEditWindow.Area a = w.areas.get(i);
		// The casts truncate to ints, and an area without a map file ends in a trailing comma.
		return (int)a.x + "," + (int)a.y + "," + (int)a.width + "," + (int)a.height + "," + a.mapfile;
	}
	@Test
	void doubleClickAddsAnAreaThatIsSavedResizedAndReadBack() throws Exception {
		Gui.menu("Overworld Editor");
		OverworldEditWindow w = Gui.overworld();
		Component p = w.getContentPane();
		int x = p.getWidth() / 2 - 300, y = p.getHeight() / 2 - 200;
		Gui.click(p, x, y, 1, 0, 2);
		// A right drag of 40px adds 10 to the size, snapped to 16 on release.
		Gui.drag(p, x, y + 20, x + 40, y + 60, 3, 0);
		// Index 1 assumes that exactly one area comes before the new one.
		assertEquals("-80,-48,80,80,", area(w, 1));
		Value v = saved().get(1);
		assertEquals("[-80,-48][80,80]", "" + v.get("pos") + v.get("size"));
		Gui.menu("Overworld Editor");
		assertEquals("-80,-48,80,80,", area(Gui.overworld(), 1));
	}
	@Test
	void renameWithAQuoteIsSavedAndReadBack() throws Exception {
		Gui.menu("Overworld Editor");
		OverworldEditWindow w = Gui.overworld();
		Component p = w.getContentPane();
		int x = p.getWidth() / 2 + 500, y = p.getHeight() / 2 - 300;
		Gui.click(p, x, y, 1, 0, 2);
		// As a real double click does, the release reaches the panel while the dialog shows.
		Gui.click(p, x + 20, y, 1, 0, 2);
		Gui.answer("say \"hi\" \\o/", "OK");
		Value v = saved();
		assertEquals("say \"hi\" \\o/", v.get(v.length() - 1).get("map").asString());
		Gui.menu("Overworld Editor");
		w = Gui.overworld();
		// The renamed area is the last one, and its quote and backslash survive the save and the
		// reload.
		assertEquals("128,-80,64,64,say \"hi\" \\o/", area(w, w.areas.size() - 1));
	}
	@Test
	void doubleRightClickOpensTheLevelWithItsSize() throws Exception {
		Gui.menu("Overworld Editor");
		OverworldEditWindow w = Gui.overworld();
		Component p = w.getContentPane();
		// A double right click inside an area opens its level and hides this window.
		Gui.click(p, p.getWidth() / 2 + 20, p.getHeight() / 2 + 20, 3, 0, 2);
		assertTrue(!w.isShowing());
		assertEquals(3, Gui.<java.util.List<?>>get(editor, "polygons").size());
		assertEquals(64 + "x" + 48, editor.mapSizeX + "x" + editor.mapSizeY);
	}
	@Test
	void parserRules() {
		// Covers spacing and newlines between tokens, escapes, a negative number and nested empty
		// containers.
		Value v = Value.fromString(" [ {\"pos\" : [ -16 ,32 ],\n\t\"map\" : \"a\\\"b\\\\c\" , \"in\":{\"x\":[[]]}} , [ ] , { } ] ");
		assertEquals(3, v.length());
		assertEquals(-16, v.get(0).get("pos").get(0).asInt());
		assertEquals("a\"b\\c", v.get(0).get("map").asString());
		assertEquals(0, v.get(0).get("in").get("x").get(0).length());
		// toString drops all whitespace but keeps the escapes.
		assertEquals("[{\"pos\":[-16,32],\"map\":\"a\\\"b\\\\c\",\"in\":{\"x\":[[]]}},[],{}]", v.toString());
		// Both truncated input and trailing content after a complete value are rejected.
		assertThrows(IllegalArgumentException.class, () -> Value.fromString("[1,"));
		assertThrows(IllegalArgumentException.class, () -> Value.fromString("[1] 2"));
	}
}
