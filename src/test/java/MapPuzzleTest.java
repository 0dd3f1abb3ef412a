/*
 * Plays the level choice and the region and point map puzzles in one run of the game, started at
 * the title menu. Region and point records are read from the game's stage tables by slot. The
 * tests use them to find names, map positions and palette slots, then compare what the screen
 * should show with pixels and BitmapFont text. Colours after misses are checked both in the
 * palette data and on screen, with positions corrected by the camera. Each test ends on the title
 * menu.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The level choice and the two map puzzles, in one run of the game. */
public class MapPuzzleTest {
	static String[][] tables;

	@BeforeClass
	public static void start() {
		GameDriver.startToTitle();
		tables = (String[][]) GameDriver.get("textTables");
	}

	/**
	 * True when the name, upper-cased in font 0, is centred on x 64 from y 22 in 0xFF9900.
	 */
	static boolean detail(String name) {
		return GameDriver.shows(name.toUpperCase(), 0, 64, 22, 17, 0xFF9900);
	}

	@Test
	public void levelChoiceStepsWorldsAndLevelsAndStartsTheLevelsType() {
		GameDriver.tap(GameDriver.LEFT_SOFT);
		GameDriver.waitState(8);
		// The level choice shows the world name centred at (82, 31) and four levels per world:
		// levels 0 to 3, then 4 to 7 for the next world.
		assertTrue(GameDriver.shows(tables[0][0].toUpperCase(), 1, 82, 31, 17, 0));
		assertArrayEquals(new byte[] {0, 1, 2, 3}, (byte[]) GameDriver.get("menuItems"));
		GameDriver.tap(GameDriver.LEFT);
		assertTrue(GameDriver.shows(tables[0][1].toUpperCase(), 1, 82, 31, 17, 0));
		assertArrayEquals(new byte[] {4, 5, 6, 7}, (byte[]) GameDriver.get("menuItems"));
		// The last row's name is cut to 82 px with "...". Rows are 14 px apart from y 49, so row 3
		// is at y 94 (49 + 42 + 3).
		String last = BitmapFont.truncateText(1, tables[1][7].toUpperCase(), 82, "...");
		assertTrue(GameDriver.shows(last, 1, 22, 49 + 3 * 14 + 3, 20, 0));
		// After LEFT, two RIGHTs land on the same world again, so stepping wraps over two worlds.
		GameDriver.tap(GameDriver.RIGHT);
		GameDriver.tap(GameDriver.RIGHT);
		assertTrue(GameDriver.shows(tables[0][1].toUpperCase(), 1, 82, 31, 17, 0));
		// UP from the first row wraps to row 3, which is highlighted in 0xFF9900.
		GameDriver.tap(GameDriver.UP);
		assertEquals(3, GameDriver.getInt("selectedIndex"));
		assertEquals(0xFF9900, GameDriver.pixel(110, 49 + 3 * 14 + 5));
		// Two DOWNs from row 3 wrap round to row 1, which is level 5. It opens as state 10, with
		// its title in white at the top left.
		GameDriver.tap(GameDriver.DOWN);
		GameDriver.tap(GameDriver.DOWN);
		GameDriver.tap(GameDriver.LEFT_SOFT);
		GameDriver.waitFor(10, 3);
		assertTrue(GameDriver.shows(tables[1][5].toUpperCase(), 1, 3, 2, 20, 0xFFFFFF));
		GameDriver.quitLevel();
		// Play is reopened after quitting a level to check that the level choice still opens.
		GameDriver.tap(GameDriver.LEFT_SOFT);
		GameDriver.waitState(8);
		GameDriver.tap(GameDriver.RIGHT_SOFT);
		GameDriver.waitState(2);
	}

	@Test
	public void regionsAreRecolouredByTheirMissesAndTheThirdMissPansToTheAnswer() {
		GameDriver.play(0);
		byte[] data = (byte[]) GameDriver.get("regionStages");
		byte[] tiles = (byte[]) GameDriver.get("paletteSlots");
		// Region records are eight bytes from stageOffset + 3: x, y, palette slot, name index,
		// then the neighbour slots up, right, down and left. The byte before base is the region
		// count.
		int base = GameDriver.getInt("stageOffset") + 3;
		int first = GameDriver.answer();
		assertTrue(detail(tables[2][data[base + first * 8 + 3]]));

		int picked = GameDriver.wrong();
		GameDriver.pick(picked);
		assertTrue(GameDriver.shows("SCORE 0%", 1, 64, 117, 17, 0xFFFFFF));
		GameDriver.moveTo(first);
		GameDriver.tap(GameDriver.LEFT_SOFT);
		assertTrue(GameDriver.shows(GameDriver.text(27), 0, 64, 73, 3, 0xFF9900));
		GameDriver.tap(GameDriver.LEFT_SOFT);
		assertEquals(1, GameDriver.getInt("solvedCount"));
		// One miss then a right pick gives 50%, and the region's palette entry becomes 0x3F3. With
		// nibbles doubled that shows as 0x33FF33, sampled 6 px into the region, where the map
		// starts at screen y 33 less the camera.
		assertTrue(GameDriver.shows("SCORE 50%", 1, 64, 117, 17, 0xFFFFFF));
		short[] palette = (short[]) GameDriver.get("paletteMap");
		assertEquals(0x3F3, palette[tiles[data[base + first * 8 + 2]]] & 0xFFF);
		int x = (data[base + first * 8] & 0xFF) + 6 - GameDriver.getInt("cameraX");
		int y = (data[base + first * 8 + 1] & 0xFF) + 6 + 33 - GameDriver.getInt("cameraY");
		assertEquals("one miss tints the region green", 0x33FF33, GameDriver.pixel(x, y));

		int second = GameDriver.answer();
		assertTrue(detail(tables[2][data[base + second * 8 + 3]]));
		// other is any slot but the answer: the cursor's slot if it is not the answer, otherwise
		// the next slot, wrapping on the count.
		int other = second == GameDriver.getInt("cursorSlot") ? (second + 1) % data[base - 1] : GameDriver.getInt("cursorSlot");
		GameDriver.pick(other);
		// pick made one miss on other, and this OK misses on it again. The verdict names the
		// picked region, at (64, 73).
		GameDriver.tap(GameDriver.LEFT_SOFT);
		assertTrue(GameDriver.shows(GameDriver.text(30), 1, 64, 63, 17, 0xFFFFFF));
		assertTrue(GameDriver.shows(tables[2][data[base + other * 8 + 3]].toUpperCase(), 0, 64, 73, 17, 0xFF9900));
		// These three presses dismiss, make a third miss and dismiss again. The cursor then stands
		// on the answer and the camera x becomes its x minus 64, clamped to 0 to 127, so a region
		// at x 40 gives 0.
		GameDriver.tap(GameDriver.LEFT_SOFT);
		GameDriver.tap(GameDriver.LEFT_SOFT);
		GameDriver.tap(GameDriver.LEFT_SOFT);
		assertEquals(second, GameDriver.getInt("cursorSlot"));
		GameDriver.waitPhase(0);
		assertEquals(Math.min(127, Math.max(0, (data[base + second * 8] & 0xFF) - 64)), GameDriver.getInt("cameraX"));
		GameDriver.pick(second);
		// Solved after three misses, the region's palette entry is 0xE22.
		assertEquals(0xE22, ((short[]) GameDriver.get("paletteMap"))[tiles[data[base + second * 8 + 2]]] & 0xFFF);
		GameDriver.quitLevel();
	}

	@Test
	public void pointsAreMarkedByTheirMissesAndAMissNamesThePickedPoint() {
		GameDriver.play(1);
		byte[] data = (byte[]) GameDriver.get("pointStages");
		// Point records are eight bytes: x, y, then a 16-bit little-endian index into table 3.
		int base = GameDriver.getInt("stageOffset") + 3;
		int first = GameDriver.answer();
		assertTrue(detail(tables[3][data[base + first * 8 + 2] & 0xFF | (data[base + first * 8 + 3] & 0xFF) << 8]));
		int picked = GameDriver.wrong();
		GameDriver.pick(picked);
		GameDriver.tap(GameDriver.LEFT_SOFT);
		String name = tables[3][data[base + picked * 8 + 2] & 0xFF | (data[base + picked * 8 + 3] & 0xFF) << 8];
		assertTrue(GameDriver.shows(name.toUpperCase(), 0, 64, 73, 17, 0xFF9900));
		GameDriver.tap(GameDriver.LEFT_SOFT);
		// Points are drawn at x, y less the camera, with the map starting at y 33. The open point
		// is checked only if it falls in columns 0 to 127 and rows 33 to 113.
		int x = (data[base + first * 8] & 0xFF) - GameDriver.getInt("cameraX");
		int y = (data[base + first * 8 + 1] & 0xFF) + 33 - GameDriver.getInt("cameraY");
		if (x >= 0 && x < 128 && y >= 33 && y < 114) {
			assertEquals("an open point", 0xFF5500, GameDriver.pixel(x, y));
		}
		// After the two misses, the solved point shows 0xFF9933.
		GameDriver.pick(first);
		x = (data[base + first * 8] & 0xFF) - GameDriver.getInt("cameraX");
		y = (data[base + first * 8 + 1] & 0xFF) + 33 - GameDriver.getInt("cameraY");
		assertEquals("solved after two misses", 0xFF9933, GameDriver.pixel(x, y));
		GameDriver.quitLevel();
	}
}
