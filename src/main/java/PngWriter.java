/*
 * Builds a complete PNG file in memory for one image of a packed resource whose images share one
 * palette, and can later rewrite that palette. createPngFromStream reads the shared palette, skips
 * the earlier images field by field, and lays out the chunks with writeChunk. The palette chunk
 * always starts at byte 33, which writePalette relies on.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class PngWriter {
	private static int[] crcTable;

	private static int crc32(final byte[] data, int offset, int length) {
		int crc = -1;
		while (length-- > 0) {
			final int b = data[offset++] & 0xFF;
			// Table-driven, one byte at a time; the register starts at all ones and is inverted at
			// the end.
			crc = PngWriter.crcTable[(crc ^ b) & 0xFF] ^ crc >>> 8;
		}
		return ~crc;
	}

	/**
	 * A chunk takes length + 12 bytes: the big-endian length, the type, the data, then a CRC over
	 * the type and data.
	 */
	private static void writeChunk(final byte[] target, int offset, final int type, final byte[] data, final int length) {
		writeInt(target, offset, length);
		offset += 4;
		final int crcStart = offset;
		writeInt(target, offset, type);
		offset += 4;
		if (data != null) {
			System.arraycopy(data, 0, target, offset, length);
			offset += length;
		}
		writeInt(target, offset, crc32(target, crcStart, length + 4));
	}

	private static void writeInt(final byte[] target, final int offset, final int value) {
		target[offset + 3] = (byte)(value & 0xFF);
		target[offset + 2] = (byte)(value >>> 8 & 0xFF);
		target[offset + 1] = (byte)(value >>> 16 & 0xFF);
		target[offset] = (byte)(value >>> 24);
	}

	public static byte[] createPngFromStream(final InputStream stream, final int imageIndex) throws IOException {
		byte[] png = null;
		// The lookup table is built once, on first use, and kept for later calls.
		if (PngWriter.crcTable == null) {
			PngWriter.crcTable = new int[256];
			for (int i = 0; i < 256; ++i) {
				int value = i;
				for (int j = 0; j < 8; ++j) {
					if ((value & 0x1) == 0x1) {
						value = (int)(0xEDB88320 ^ value >>> 1);
					}
					else {
						value >>>= 1;
					}
				}
				PngWriter.crcTable[i] = value;
			}
		}
		final DataInputStream dataInputStream = new DataInputStream(stream);
		final short paletteSize = dataInputStream.readShort();
		// Always 768 bytes, so the palette chunk has a fixed size; bytes past paletteSize stay
		// zero.
		final byte[] palette = new byte[768];
		for (int k = 0; k < paletteSize; ++k) {
			palette[k] = dataInputStream.readByte();
		}
		for (int imageCount = dataInputStream.readByte() & 0xFF, index = 0; index < imageCount; ++index) {
			if (index == imageIndex) {
				final byte bitDepth = dataInputStream.readByte();
				final byte[] transparency = new byte[dataInputStream.readByte() & 0xFF];
				for (int t = 0; t < transparency.length; ++t) {
					transparency[t] = dataInputStream.readByte();
				}
				final int width = dataInputStream.readShort() & 0xFFFF;
				final int height = dataInputStream.readShort() & 0xFFFF;
				final byte[] imageData = new byte[dataInputStream.readShort() & 0xFFFF];
				// The 8 signature bytes plus the 25-byte header chunk give 33, then comes the
				// palette chunk with its 12 framing bytes.
				int size = 33 + (8 + palette.length + 4);
				if (transparency.length > 0) {
					size += 8 + transparency.length + 4;
				}
				// The final 12 bytes hold the empty closing chunk. Example: with no transparency
				// and 100 data bytes, this is 33 + 780 + 112 + 12 = 937.
				final int totalSize = size + (8 + imageData.length + 4) + 12;
				png = new byte[totalSize];
				int offset = 0;
				writeInt(png, offset, -1991225785);
				offset += 4;
				writeInt(png, offset, 218765834);
				offset += 4;
				final byte[] header = new byte[13];
				writeInt(header, 0, width);
				writeInt(header, 4, height);
				header[8] = bitDepth;
				header[9] = 3;
				writeChunk(png, offset, 1229472850, header, header.length);
				offset += header.length + 12;
				writeChunk(png, offset, 1347179589, palette, palette.length);
				offset += palette.length + 12;
				if (transparency.length > 0) {
					writeChunk(png, offset, 1951551059, transparency, transparency.length);
					offset += transparency.length + 12;
				}
				for (int d = 0; d < imageData.length; ++d) {
					imageData[d] = dataInputStream.readByte();
				}
				writeChunk(png, offset, 1229209940, imageData, imageData.length);
				offset += imageData.length + 12;
				writeChunk(png, offset, 1229278788, null, 0);
				offset += 12;
				break;
			}
			// Skips an earlier image by reading its fields in the same order as above.
			dataInputStream.readByte();
			final int transparencyLength = dataInputStream.readByte() & 0xFF;
			for (int t = 0; t < transparencyLength; ++t) {
				dataInputStream.readByte();
			}
			dataInputStream.readShort();
			dataInputStream.readShort();
			for (int dataLength = dataInputStream.readShort() & 0xFFFF, d = 0; d < dataLength; ++d) {
				dataInputStream.readByte();
			}
		}
		// Null when imageIndex is not below the image count.
		return png;
	}

	/**
	 * Each color packs 4-bit red, green and blue in bits 8-11, 4-7 and 0-3, and each nibble is
	 * doubled into a byte, so 0x0F80 gives 0xFF, 0x88, 0x00. png must come from
	 * createPngFromStream.
	 */
	public static void writePalette(final byte[] png, final short[] colors) {
		final byte[] palette = new byte[768];
		for (int i = 0; i < colors.length; ++i) {
			final short color = colors[i];
			final int red = color >> 8 & 0xF;
			palette[i * 3] = (byte)(red | red << 4);
			final int green = color >> 4 & 0xF;
			palette[i * 3 + 1] = (byte)(green | green << 4);
			final int blue = color & 0xF;
			palette[i * 3 + 2] = (byte)(blue | blue << 4);
		}
		writeChunk(png, 33, 1347179589, palette, palette.length);
	}
}
