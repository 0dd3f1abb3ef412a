/*
 * Draws text with BitmapFont onto a white 128x128 image from GameDriver.drawText, then checks ink
 * colour, placement against the anchor, and that measuring draws nothing. Only the emulator is
 * started, not the title menu. Before each test a fresh blank image is made. On first use this
 * also loads the font sheets, and every time it points SpriteSheet's graphics at the new image, so
 * later drawString calls land on it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * SpriteSheet under BitmapFont, with the game's fonts and glyph sheets, drawing to an image of
 * its own in the emulator's device.
 */
public class FontTest {
	static Image image;

	@BeforeClass
	public static void start() {
		GameDriver.start();
	}

	@Before
	public void blank() {
		image = GameDriver.drawText("", 0, 0, 0, 20);
	}

	static int[] pixels() {
		int[] argb = new int[128 * 128];
		image.getRGB(argb, 0, 128, 0, 0, 128, 128);
		return argb;
	}

	/** The ink's bounds within rows top to bottom - 1, as min x, min y, max x, max y, and its colours. */
	static int[] ink(int top, int bottom, int rgb) {
		int[] argb = pixels();
		int[] box = {128, 128, -1, -1};
		for (int i = top * 128; i < bottom * 128; i++) {
			// Any non-white pixel counts as ink and must be exactly rgb. With no ink the box stays
			// {128, 128, -1, -1}.
			if ((argb[i] & 0xFFFFFF) != 0xFFFFFF) {
				assertEquals(rgb, argb[i] & 0xFFFFFF);
				box[0] = Math.min(box[0], i % 128);
				box[1] = Math.min(box[1], i / 128);
				box[2] = Math.max(box[2], i % 128);
				box[3] = Math.max(box[3], i / 128);
			}
		}
		return box;
	}

	@Test
	public void textDrawnInAColourAppearsInThatColourAtItsAnchor() {
		// The colour short holds four-bit alpha, red, green and blue, each nibble doubled, so
		// 0xF0F0 draws 0x00FF00. Anchor 17 centres on x 64, so the ink's left and right edges sum
		// to 128 within one pixel.
		BitmapFont.setColor((short) 0xF0F0);
		BitmapFont.drawString("QUIZ", 0, 64, 10, 17);
		int[] box = ink(0, 40, 0x00FF00);
		assertTrue(Math.abs(box[0] + box[2] - 128) <= 1);
		assertTrue(box[1] >= 10 && box[3] < 10 + BitmapFont.getLineHeight(0));
		assertEquals(BitmapFont.measureLine(0, BitmapFont.encodeText(0, "QUIZ"), 0), box[2] - box[0] + 1);

		BitmapFont.setColor((short) 0xF00F);
		// Anchor 40 (BOTTOM|RIGHT) at (100, 100) puts the last inked column at x 100 and all the
		// ink above row 100.
		BitmapFont.drawString("QUIZ", 1, 100, 100, 40);
		box = ink(40, 128, 0x0000FF);
		assertEquals(100, box[2]);
		assertTrue(box[3] < 100 && box[1] >= 100 - BitmapFont.getLineHeight(1));
	}

	@Test
	public void withNoColourTheSheetsOwnColoursComeBack() {
		BitmapFont.setColor((short) 0xFF00);
		BitmapFont.drawString("AB", 1, 2, 50, 20);
		ink(50, 60, 0xFF0000);
		// Clearing the colour field directly makes the next draw use the sheet's own black ink,
		// and setting red again must tint the glyphs once more. Each draw gets its own 10-row
		// band.
		BitmapFont.currentColor = null;
		BitmapFont.drawString("AB", 1, 2, 60, 20);
		ink(60, 70, 0x000000);
		BitmapFont.setColor((short) 0xFF00);
		BitmapFont.drawString("AB", 1, 2, 70, 20);
		ink(70, 80, 0xFF0000);
	}

	@Test
	public void measuringLeavesTheScreenAsItWas() {
		BitmapFont.setColor((short) 0xF000);
		BitmapFont.drawString("MEASURE", 0, 2, 110, 20);
		// The snapshot is taken after a real draw, so any measuring call that drew would change
		// it.
		int[] before = pixels();
		String text = "A LINE LONG ENOUGH TO WRAP SEVERAL TIMES";
		BitmapFont.textWidth(0, text);
		BitmapFont.textWidth(1, text);
		BitmapFont.wrapText(1, text, 40);
		BitmapFont.truncateText(0, text, 30, "...");
		BitmapFont.measureLine(0, BitmapFont.encodeText(0, text), 0);
		assertArrayEquals(before, pixels());
	}
}
