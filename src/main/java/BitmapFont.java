/*
 * Loads bitmap fonts from a stream into per-font tables and draws or measures text on each font's
 * SpriteSheet. Text becomes a glyph array: each character maps to its index in the font's
 * character map, or to its negated code when absent, so -32 is a space and -10 a line break.
 * measureLine walks one line and leaves its glyph count in charsInLine, which the drawing loops
 * count down. wrapText inserts breaks for a given width, and drawWrapped draws such an array into
 * a box with a scroll offset.
 */
import java.io.IOException;
import java.io.InputStream;

public class BitmapFont {
	/**
	 * Five values per font: entry 1 is the sheet index, 2 the line height, 3 the space advance and
	 * 4 the gap after a glyph.
	 */
	private static short[][] fontHeaders;
	private static char[][] fontCharMaps;
	private static short[][] glyphIndices;
	private static short[][] glyphExtras;
	/**
	 * When null, drawing selects palette index 0 instead.
	 */
	public static short[] currentColor;
	public static int charsInLine;

	/**
	 * Must run before loadFont; count bounds the valid font numbers.
	 */
	public static void allocateFonts(byte count) {
		fontHeaders = new short[count][];
		fontCharMaps = new char[count][];
		glyphIndices = new short[count][];
		glyphExtras = new short[count][];
	}

	/**
	 * Reads five header bytes, then a 16-bit little-endian character count, that many 16-bit
	 * characters and as many 16-bit frame indices. Two more bytes per character follow only when
	 * bit 0 of the first header byte is clear.
	 */
	public static void loadFont(InputStream stream, byte font, byte sheetIndex)
			throws IOException {
		short[] header = new short[5];
		int i = 0;
		while (i < header.length) {
			header[i] = (short) (stream.read() & 0xff);
			i++;
		}
		fontHeaders[font] = header;
		// The caller's sheet index replaces the stored byte and picks the SpriteSheet for every
		// later call on this font.
		fontHeaders[font][1] = sheetIndex;
		int charCount = (stream.read() & 0xff) | ((stream.read() & 0xff) << 8);
		char[] charMap = new char[charCount];
		i = 0;
		while (i < charMap.length) {
			charMap[i] = (char) ((stream.read() & 0xff) | ((stream.read() & 0xff) << 8));
			i++;
		}
		fontCharMaps[font] = charMap;
		short[] indices = new short[charCount];
		i = 0;
		while (i < indices.length) {
			indices[i] = (short) ((stream.read() & 0xff) | ((stream.read() & 0xff) << 8));
			i++;
		}
		glyphIndices[font] = indices;
		if ((header[0] & 1) == 0) {
			short[] extras = new short[charCount * 2];
			i = 0;
			while (i < extras.length) {
				extras[i] = (short) (stream.read() & 0xff);
				i++;
			}
			glyphExtras[font] = extras;
		}
	}

	public static void drawString(String text, int font, int x,
			int y, int anchor) {
		drawGlyphs(mapChars(text, fontCharMaps[font]), font, x,
				y, anchor);
	}

	/**
	 * Anchor bit 32 puts the text's bottom at y and bit 2 centers it vertically. On each line, bit
	 * 8 ends the line at x and bit 1 centers it on x; otherwise the line starts at x.
	 */
	public static void drawGlyphs(short[] glyphs, int font, int x,
			int y, int anchor) {
		SpriteSheet sheet = SpriteSheet.sheets[fontHeaders[font][1]];
		if (currentColor != null) {
			sheet.setPalette(currentColor);
		} else {
			sheet.setPaletteIndex((byte) 0);
		}

		short[] header = fontHeaders[font];
		int maxWidth = 0;
		int totalHeight = 0;
		int penX = x;
		int penY = y;
		int pos = 0;
		// Runs for any anchor bit other than 4 and 16, adding one line height per line.
		if ((anchor & -21) != 0) {
			while (pos < glyphs.length) {
				int width = measureLine(font, glyphs, pos);
				if (maxWidth < width) {
					maxWidth = width;
				}
				totalHeight += header[2];
				pos += charsInLine + 1;
			}
		}

		if ((anchor & 32) != 0) {
			penY -= totalHeight;
		} else if ((anchor & 2) != 0) {
			penY -= totalHeight >> 1;
		}

		int startX = penX;
		int startY = penY;
		int index = 0;
		while (index < glyphs.length) {
			// measureLine leaves the line's glyph count in charsInLine, which the loop below
			// counts down, so no other measuring call may come in between.
			int lineWidth = measureLine(font, glyphs, index);
			if ((anchor & 8) != 0) {
				// Example: a 40-pixel line starts 39 pixels left of x, so its last column lands on
				// x; centering starts it 20 pixels left.
				penX -= lineWidth - 1;
			} else if ((anchor & 1) != 0) {
				penX -= lineWidth >> 1;
			}

			while (charsInLine-- > 0) {
				short glyph = glyphs[index++];
				// Negative entries draw nothing; only a space advances the pen.
				if (glyph < 0) {
					if (glyph == -32) {
						penX += header[3];
					}
				} else {
					sheet.drawRegion(glyphIndices[font][glyph], penX,
							penY, 0);
					penX += SpriteSheet.glyphWidth + header[4];
				}
			}

			// Steps past the line break.
			index++;
			penY += header[2];
			penX = startX;
		}
	}

	public static void drawWrapped(short[] glyphs, int font, int x,
			int y, int width, int height, int scroll, int anchor) {
		SpriteSheet sheet = SpriteSheet.sheets[fontHeaders[font][1]];
		if (currentColor != null) {
			sheet.setPalette(currentColor);
		} else {
			sheet.setPaletteIndex((byte) 0);
		}

		short[] header = fontHeaders[font];
		int index = 0;
		if ((anchor & 8) != 0) {
			x += width;
		} else if ((anchor & 1) != 0) {
			x += width >> 1;
		}

		// skip the lines scrolled above the top edge
		int penY;
		// Example: with y 10, scroll -24 and line height 12, the lines at -14 and -2 are skipped
		// and drawing starts at 10.
		for (penY = y + scroll; index < glyphs.length && penY < y; penY += header[2]) {
			while (index < glyphs.length && glyphs[index++] != -10) {
			}
		}

		int penX = x;
		while (index < glyphs.length) {
			int lineWidth = measureLine(font, glyphs, index);
			if ((anchor & 8) != 0) {
				penX -= lineWidth - 1;
			} else if ((anchor & 1) != 0) {
				penX -= lineWidth >> 1;
			}

			while (charsInLine-- > 0) {
				short glyph = glyphs[index++];
				if (glyph < 0) {
					if (glyph == -32) {
						penX += header[3];
					}
				} else {
					sheet.drawRegion(glyphIndices[font][glyph], penX,
							penY, 0);
					penX += SpriteSheet.glyphWidth + header[4];
				}
			}

			index++;
			penX = x;
			penY += header[2];
			// Checked after drawing, so the first visible line is drawn even in a box shorter than
			// one line.
			if (penY + header[2] >= y + height) {
				return;
			}
		}
	}

	public static int getLineHeight(int font) {
		return fontHeaders[font][2];
	}

	public static short[] encodeText(int font, String text) {
		return mapChars(text, fontCharMaps[font]);
	}

	private static short[] mapChars(String text, char[] charMap) {
		short[] f = new short[text.length()];
		for (int i = 0; i < text.length(); i++) {
			f[i] = indexOfChar(text.charAt(i), charMap);
		}
		return f;
	}

	// Characters missing from the font map are returned as their negated code (space -32, newline -10).
	private static short indexOfChar(char ch, char[] charMap) {
		for (short s = 0; s < charMap.length; s++) {
			if (charMap[s] == ch) {
				return s;
			}
		}
		return (short) (-ch);
	}

	/**
	 * An overflowing line is broken at its last space, which becomes a break. With no space, a
	 * break is inserted before the overflowing glyph, which makes the returned array one entry
	 * longer.
	 */
	public static short[] wrapText(int font, String text, int maxWidth) {
		short[] header = fontHeaders[font];
		SpriteSheet sheet = SpriteSheet.sheets[header[1]];
		short[] glyphs = encodeText(font, text);
		int lineWidth = 0;
		for (int i = 0; i < glyphs.length; i++) {
			short glyph = glyphs[i];
			if (glyph < 0) {
				if (glyph == -32) {
					lineWidth += header[3];
				}
				else if (glyph == -10) {
					lineWidth = 0;
				}
			}
			else {
				sheet.drawFrame(glyphIndices[font][glyph], 0, 0, 0);
				lineWidth += SpriteSheet.glyphWidth;
				// The gap counts only when another glyph follows on the same line, so two 5-pixel
				// glyphs with gap 1 measure 11.
				if (i + 1 < glyphs.length && glyphs[i + 1] != -10) {
					lineWidth += header[4];
				}
			}
			if (lineWidth > maxWidth) {
				if (glyph == -32) {
					glyphs[i] = -10;
				}
				else {
					int breakAt = i;
					// The outer loop resumes just past the spot found here, so the glyphs after
					// the new break are measured again.
					while (--i > 0 && glyphs[i] != -32 && glyphs[i] != -10) {
					}
					if (glyphs[i] == -32) {
						glyphs[i] = -10;
					}
					else {
						glyphs = insertAt(glyphs, (short) -10, breakAt);
					}
				}
				lineWidth = 0;
			}
		}
		return glyphs;
	}

	/**
	 * One line plus one per break after the first entry; an empty array still gives one line
	 * height.
	 */
	public static int getTextHeight(int font, short[] glyphs) {
		short[] header = fontHeaders[font];
		int height = header[2];
		int i = 1;
		while (i < glyphs.length) {
			if (glyphs[i] == -10) {
				height += header[2];
			}
			i++;
		}
		return height;
	}

	/**
	 * Returns the width up to the next break or the end, and sets charsInLine to the entries
	 * covered, break excluded.
	 */
	public static int measureLine(int font, short[] glyphs, int start) {
		short[] header = fontHeaders[font];
		SpriteSheet sheet = SpriteSheet.sheets[header[1]];
		charsInLine = 0;
		int width = 0;
		while (start + charsInLine < glyphs.length && glyphs[start + charsInLine] != -10) {
			short glyph = glyphs[start + charsInLine++];
			if (glyph < 0) {
				if (glyph == -32) {
					width += header[3];
				}
			}
			else {
				sheet.drawFrame(glyphIndices[font][glyph], 0, 0, 0);
				width += SpriteSheet.glyphWidth;
				if (start + charsInLine < glyphs.length && glyphs[start + charsInLine] != -10) {
					width += header[4];
				}
			}
		}
		return width;
	}

	/**
	 * Treats the string as one line: breaks add nothing and do not reset the width.
	 */
	public static int textWidth(int font, String text) {
		short[] header = fontHeaders[font];
		SpriteSheet sheet = SpriteSheet.sheets[header[1]];
		int width = 0;
		int i = 0;
		while (i < text.length()) {
			short glyph = indexOfChar(text.charAt(i), fontCharMaps[font]);
			if (glyph < 0) {
				if (glyph == -32) {
					width += header[3];
				}
			}
			else {
				sheet.drawFrame(glyphIndices[font][glyph], 0, 0, 0);
				width += SpriteSheet.glyphWidth;
				if (i + 1 < text.length()) {
					width += header[4];
				}
			}
			i++;
		}
		return width;
	}

	/**
	 * Stops either at a line break, which returns the text unchanged, or at the first character
	 * that pushes the width past maxWidth. That character is still counted in kept.
	 */
	public static String truncateText(int font, String text, int maxWidth, String suffix) {
		short[] header = fontHeaders[font];
		SpriteSheet sheet = SpriteSheet.sheets[header[1]];
		int width = 0;
		int kept = 0;
		int i = 0;
		while (i < text.length()) {
			short glyph = indexOfChar(text.charAt(i), fontCharMaps[font]);
			kept++;
			if (glyph < 0) {
				if (glyph == -32) {
					width += header[3];
				}
				else {
					if (glyph == -10) {
						break;
					}
				}
			}
			else {
				sheet.drawFrame(glyphIndices[font][glyph], 0, 0, 0);
				width += SpriteSheet.glyphWidth;
				if (i + 1 < text.length() && text.charAt(i + 1) != '\n') {
					width += header[4];
				}
			}
			if (width > maxWidth) {
				break;
			}
			i++;
		}
		if (width > maxWidth) {
			// Example: with maxWidth 10, 5-pixel glyphs and gap 1, the second character brings the
			// width to 12, so two characters are kept.
			return text.substring(0, kept) + suffix;
		}
		return text;
	}

	/**
	 * position may run from 0 to source.length.
	 */
	private static short[] insertAt(short[] source, short value, int position) {
		short[] result = new short[source.length + 1];
		System.arraycopy(source, 0, result, 0, position);
		result[position] = value;
		System.arraycopy(source, position, result, position + 1, source.length - position);
		return result;
	}

	/**
	 * The sheet gets this palette on every later draw until currentColor is set back to null.
	 */
	public static void setColor(short color) {
		currentColor = new short[] {
				color, 0 };
	}
}
