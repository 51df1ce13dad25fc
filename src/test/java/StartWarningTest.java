/*
 * Starts the application with level1.ppl as its argument on a tile folder holding two faulty tiles
 * and keeps the text of the warning dialog, closed with OK. It checks that the warning names both
 * tiles, that only the margin tile is rewritten, and that the level loads without the Overworld
 * Editor.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The start with a level argument, on a tile folder with a 70px tile and a wide margin. */
class StartWarningTest {
	static String tiles = "android/assets/textures/level/tiles/", warning;
	static PewPewEdit editor;

	@BeforeAll
	static void start() throws Exception {
		Gui.copyStubs();
		ImageIO.write(new BufferedImage(70, 70, BufferedImage.TYPE_INT_RGB), "png", new File(tiles + "odd.png"));
		BufferedImage margin = new BufferedImage(64, 128, BufferedImage.TYPE_INT_ARGB);
		// Rows 0 to 39 keep the ARGB image's zero alpha and rows 40 to 127 are filled, which gives
		// the 40px top margin.
		margin.getGraphics().fillRect(0, 40, 64, 88);
		ImageIO.write(margin, "png", new File(tiles + "margin.png"));
		Gui.start("android/assets/levels/level1.ppl");
		warning = Gui.answer(null, "OK");
		editor = Gui.editor();
	}
	@Test
	void warnsOnceCropsTheMarginAndLoadsTheArgument() throws Exception {
		// 96 is 70 rounded up to the next multiple of 32.
		assertTrue(warning.contains("odd.png's width is not a multiple of 32. It's 70px wide. Please change its width to 96px"), warning);
		assertTrue(warning.contains("margin.png has a 40px margin on the top"), warning);
		BufferedImage cropped = ImageIO.read(new File(tiles + "margin.png"));
		// The 88 filled rows round up to 96, the next multiple of 32, so the crop removes 32 of
		// the 128 rows.
		assertEquals(64 + "x" + 96, cropped.getWidth() + "x" + cropped.getHeight());
		// The odd-sized tile is only reported and is left at its size.
		assertEquals(70, ImageIO.read(new File(tiles + "odd.png")).getWidth());
		assertEquals(3, Gui.<java.util.List<?>>get(editor, "polygons").size());
		assertEquals(64 + "x" + 48, editor.mapSizeX + "x" + editor.mapSizeY);
		for (Window w : Window.getWindows())
			assertTrue(!(w instanceof OverworldEditWindow));
	}
	@Test
	void heightWarningSaysHigh() {
		assertTrue(warning.contains("odd.png's height is not a multiple of 32. It's 70px high. Please change its height to 96px"), warning);
	}
}
