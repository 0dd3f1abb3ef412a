import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One palette image cut into frames. In a stream a sheet is one PngWriter.createPngFromStream block
 * with a single image, then a big-endian frame count and x, y, width and height shorts per frame.
 */
public class SpriteSheet {
	public static SpriteSheet[] sheets;
	public static int glyphWidth;
	private static Graphics graphics;

	private byte[] png;
	private Image ownImage;
	private Image image;
	private short[] frames;
	private short[] colors;

	/**
	 * Reads exactly one sheet, so the stream is left where the next sheet starts.
	 */
	public static void loadSheet(int index, InputStream in) throws IOException {
		SpriteSheet sheet = new SpriteSheet();
		sheet.png = PngWriter.createPngFromStream(in, 0);
		DataInputStream dis = new DataInputStream(in);
		sheet.frames = new short[dis.readShort() * 4];
		for (int i = 0; i < sheet.frames.length; i++) {
			sheet.frames[i] = dis.readShort();
		}
		sheet.ownImage = Image.createImage(sheet.png, 0, sheet.png.length);
		sheet.image = sheet.ownImage;
		sheets[index] = sheet;
	}

	/**
	 * Every draw until the next call goes to g.
	 */
	public static void setGraphics(Graphics g) {
		graphics = g;
	}

	/**
	 * Anchor 0 only measures the frame into glyphWidth and draws nothing.
	 */
	public void drawFrame(int frame, int x, int y, int anchor) {
		if (anchor == 0) {
			glyphWidth = frames[frame * 4 + 2];
		} else {
			drawRegion(frame, x, y, anchor);
		}
	}

	/**
	 * Anchor 0 is taken as top-left, as in Graphics.drawRegion.
	 */
	public void drawRegion(int frame, int x, int y, int anchor) {
		int f = frame * 4;
		glyphWidth = frames[f + 2];
		graphics.drawRegion(image, frames[f], frames[f + 1], frames[f + 2], frames[f + 3], 0, x, y, anchor);
	}

	/**
	 * Recolours the sheet from palette entry 0 on; the image is rebuilt only when the colours
	 * change.
	 */
	public void setPalette(short[] colors) {
		if (this.colors != null && this.colors.length == colors.length) {
			int i = 0;
			while (i < colors.length && this.colors[i] == colors[i]) {
				i++;
			}
			if (i == colors.length) {
				return;
			}
		}
		this.colors = colors;
		PngWriter.writePalette(png, colors);
		image = Image.createImage(png, 0, png.length);
	}

	/**
	 * Index 0 brings back the sheet's own colours.
	 */
	public void setPaletteIndex(byte index) {
		colors = null;
		image = ownImage;
	}
}
