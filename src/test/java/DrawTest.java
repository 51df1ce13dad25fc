/*
 * Tests Draw mode by clicking polygons into the editor panel and reading its polygons field by
 * reflection. Draw mode is chosen once for the class and each test starts from New. A polygon
 * closes with a click at 900,900, where button 3 adds it and button 2 cuts it from the walls.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.InputEvent;
import java.awt.geom.Point2D;
import java.io.File;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Draw mode and the walls in level files (Polygon). */
class DrawTest {
	static PewPewEdit editor;

	@BeforeAll
	static void start() throws Exception {
		editor = Gui.startOnStubs();
		Gui.menu("Draw");
	}
	@BeforeEach
	void clear() throws Exception {
		Gui.menu("New");
	}
	List<Polygon> polygons() throws Exception {
		return Gui.get(editor, "polygons");
	}
	/** Left clicks at the given points, then a click with the button that closes the polygon. */
	void polygon(int button, int... xy) throws Exception {
		for (int i=0;i<xy.length;i+=2)
			Gui.click(editor, xy[i], xy[i+1], 1, 0, 1);
		Gui.click(editor, 900, 900, button, 0, 1);
	}
	@Test
	void overlappingSquaresMergeIntoOne() throws Exception {
		polygon(3, 100, 100, 200, 100, 200, 200, 100, 200);
		// Shift puts the last vertex level with the one before it.
		Gui.click(editor, 150, 150, 1, 0, 1);
		Gui.click(editor, 250, 150, 1, 0, 1);
		Gui.click(editor, 250, 250, 1, 0, 1);
		Gui.click(editor, 150, 244, 1, InputEvent.SHIFT_DOWN_MASK, 1);
		Gui.click(editor, 900, 900, 3, 0, 1);
		// The union of the squares 100..200 and 150..250 is one outline of eight corners; 150,250
		// is there only if Shift moved 244 to 250, and 200,150 is where the edges cross.
		assertEquals(1, polygons().size());
		List<Point2D> v = polygons().get(0).vertices;
		assertEquals(8, v.size());
		assertTrue(v.contains(new Point2D.Double(150, 250)) && v.contains(new Point2D.Double(200, 150)), "" + v);
	}
	@Test
	void middleClickCutsANotch() throws Exception {
		polygon(3, 100, 100, 300, 100, 300, 300, 100, 300);
		// The second square covers the right edge of the first, so cutting leaves a notch from
		// 250,150 to 300,250 and eight corners in all.
		polygon(2, 250, 150, 350, 150, 350, 250, 250, 250);
		List<Point2D> v = polygons().get(0).vertices;
		assertEquals(1, polygons().size());
		assertEquals(8, v.size());
		assertTrue(v.contains(new Point2D.Double(250, 150)) && v.contains(new Point2D.Double(300, 250)), "" + v);
	}
	@Test
	void verticesMoveAndDeleteAndEscapeDropsTheNewPolygon() throws Exception {
		polygon(3, 100, 100, 200, 100, 200, 200, 100, 200);
		List<Point2D> v = polygons().get(0).vertices;
		// first is the stored object, so the asserts below see it move and then leave the list.
		Point2D first = v.get(v.indexOf(new Point2D.Double(100, 100)));
		Gui.drag(editor, 100, 100, 110, 120, 1, 0);
		assertEquals(new Point2D.Double(110, 120), first);
		assertTrue(v.contains(first));
		// Character 127 is Delete; it removes the selected vertex, leaving three.
		Gui.type(Gui.frame, (char)127);
		assertEquals(3, polygons().get(0).vertices.size());
		assertTrue(!polygons().get(0).vertices.contains(first));
		// A box over two of the three leaves a polygon of one vertex, which is dropped.
		Gui.drag(editor, 90, 150, 210, 210, 1, 0);
		assertEquals(2, editor.selectedVertices.size());
		Gui.type(Gui.frame, (char)127);
		assertEquals(0, polygons().size());
		Gui.click(editor, 400, 400, 1, 0, 1);
		// A click in empty space starts newPolygon with one vertex.
		assertEquals(1, editor.newPolygon.vertices.size());
		// Character 27 is Escape, which empties the polygon being drawn.
		Gui.type(Gui.frame, (char)27);
		assertEquals(0, editor.newPolygon.vertices.size());
	}
	@Test
	void savedWallsComeBack() throws Exception {
		polygon(3, 100, 100, 200, 100, 150, 200);
		String before = "" + polygons().get(0).vertices;
		Gui.menu("Save");
		// Save adds the .ppl extension, so Open chooses walls.ppl.
		Gui.choose(new File("walls"));
		Gui.menu("New");
		assertEquals(0, polygons().size());
		Gui.menu("Open");
		Gui.choose(new File("walls.ppl"));
		// Comparing printed vertex lists checks both coordinates and order.
		assertEquals(before, "" + polygons().get(0).vertices);
	}
}
