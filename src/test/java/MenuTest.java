/*
 * Walks the title menu and every screen it opens, sharing one run of the game that starts on the
 * title menu. Screen checks sample fixed pixels for highlights, checkboxes and soft-key icons, and
 * compare text with what BitmapFont would draw. Some tests call the game's methods directly, such
 * as starting a song, pausing the MIDlet or hiding the canvas. Other tests write into the
 * high-score tables and set them back afterwards.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The title menu and the screens it opens, in one run of the game; each test starts and ends on
 * the title menu.
 */
public class MenuTest {
	/**
	 * Fill colours of a selected and an unselected title item, sampled at x 105.
	 */
	static final int SELECTED = 0xFF9900;
	static final int UNSELECTED = 0x668888;

	@BeforeClass
	public static void start() {
		GameDriver.startToTitle();
	}

	/** Moves the title menu's pointer to an item and opens it. */
	static void open(int item, int state) {
		// Each DOWN moves the pointer one item before OK opens it and waits for the target state.
		for (int i = 0; i < item; i++) {
			GameDriver.tap(GameDriver.DOWN);
		}
		GameDriver.tap(GameDriver.LEFT_SOFT);
		GameDriver.waitState(state);
	}

	static void back() {
		GameDriver.tap(GameDriver.RIGHT_SOFT);
		GameDriver.waitState(2);
	}

	/**
	 * True when the text is right-aligned at (124, 3) with anchor 24 (TOP|RIGHT) in 0xFF9900,
	 * where each screen puts its heading.
	 */
	static boolean header(int text) {
		return GameDriver.shows(GameDriver.text(text), 0, 124, 3, 24, 0xFF9900);
	}

	@Test
	public void titleMenuWrapsBothWaysAndOpensEachItem() {
		// Title items are 14 px apart from y 35. UP from the first item wraps to the fifth,
		// sampled at y 96 (35 + 56 + 5), whose label is text 19.
		assertTrue(header(8));
		assertEquals(SELECTED, GameDriver.pixel(105, 40));
		GameDriver.tap(GameDriver.UP);
		assertEquals(SELECTED, GameDriver.pixel(105, 35 + 4 * 14 + 5));
		assertEquals(UNSELECTED, GameDriver.pixel(105, 40));
		assertTrue(GameDriver.shows(GameDriver.text(19), 1, 22, 35 + 4 * 14 + 3, 20, 0));
		GameDriver.tap(GameDriver.DOWN);
		assertEquals(SELECTED, GameDriver.pixel(105, 40));

		// Item i opens state states[i] with the heading text headers[i].
		int[] states = {8, 6, 5, 3, 4};
		int[] headers = {9, 15, 16, 18, 19};
		for (int i = 0; i < states.length; i++) {
			open(i, states[i]);
			assertTrue("header of item " + i, header(headers[i]));
			back();
		}
	}

	@Test
	public void settingsToggleMusicAndSoundWithTheirCheckboxes() {
		open(1, 6);
		Object sound = GameDriver.get("soundManager");
		// playMusic(2) starts a song, so turning music off can be seen to stop it. The music
		// checkbox at (108, 39) is 0x112222 when on and 0xEEEEEE when off, and the sound checkbox
		// is 14 px lower.
		GameDriver.call(sound, "playMusic", 2);
		Object song = GameDriver.field(sound.getClass(), sound, "song");
		assertEquals(400, GameDriver.call(song, "getState"));
		assertEquals(0x112222, GameDriver.pixel(108, 39));
		GameDriver.tap(GameDriver.LEFT_SOFT);
		assertFalse((Boolean) GameDriver.get("musicEnabled"));
		assertEquals(0xEEEEEE, GameDriver.pixel(108, 39));
		assertNotEquals("music off stops the song", 400, GameDriver.call(song, "getState"));
		assertEquals(0x112222, GameDriver.pixel(108, 53));
		GameDriver.tap(GameDriver.DOWN);
		GameDriver.tap(GameDriver.LEFT_SOFT);
		assertFalse((Boolean) GameDriver.get("soundEnabled"));
		assertEquals(0xEEEEEE, GameDriver.pixel(108, 53));
		assertEquals(0xEEEEEE, GameDriver.pixel(108, 39));
		// With the pointer still on sound, OK turns it back on; UP and OK then do the same for
		// music.
		GameDriver.tap(GameDriver.LEFT_SOFT);
		GameDriver.tap(GameDriver.UP);
		GameDriver.tap(GameDriver.LEFT_SOFT);
		assertTrue((Boolean) GameDriver.get("musicEnabled"));
		assertTrue((Boolean) GameDriver.get("soundEnabled"));
		assertEquals(0x112222, GameDriver.pixel(108, 39));
		assertEquals(0x112222, GameDriver.pixel(108, 53));
		back();
	}

	@Test
	public void highScoresStepThroughTheLevelsBothWays() {
		String[] levels = ((String[][]) GameDriver.get("textTables"))[1];
		String[] names = (String[]) GameDriver.get("highScoreNames");
		byte[] values = (byte[]) GameDriver.get("highScoreValues");
		// Level 1's rows are indices 5 to 9. Two entries are put in here and set back to null and
		// 0 at the end.
		names[5] = "ANNA";
		values[5] = 90;
		names[6] = "BOB";
		values[6] = 75;
		open(2, 5);
		// Level 0 has no scores, so its first row at y 59 shows text 38. LEFT wraps to level 7,
		// and two RIGHTs reach level 1.
		assertTrue(GameDriver.shows(levels[0].toUpperCase(), 1, 14, 39, 20, 0));
		assertTrue(GameDriver.shows(GameDriver.text(38), 1, 14, 59, 20, 0));
		GameDriver.tap(GameDriver.LEFT);
		assertTrue(GameDriver.shows(levels[7].toUpperCase(), 1, 14, 39, 20, 0));
		GameDriver.tap(GameDriver.RIGHT);
		GameDriver.tap(GameDriver.RIGHT);
		assertTrue(GameDriver.shows(levels[1].toUpperCase(), 1, 14, 39, 20, 0));
		// Rows are 7 px apart, with names left-aligned at x 14 and percentages right-aligned at x
		// 114. Text 38 is gone once scores exist.
		assertTrue(GameDriver.shows("ANNA", 1, 14, 59, 20, 0));
		assertTrue(GameDriver.shows("90%", 1, 114, 59, 24, 0));
		assertTrue(GameDriver.shows("BOB", 1, 14, 66, 20, 0));
		assertTrue(GameDriver.shows("75%", 1, 114, 66, 24, 0));
		assertFalse(GameDriver.shows(GameDriver.text(38), 1, 14, 59, 20, 0));
		back();
		names[5] = names[6] = null;
		values[5] = values[6] = 0;
	}

	@Test
	public void helpAndAboutScrollWhileAKeyIsHeld() {
		// Help and About are title items 3 and 4, and they open states 3 and 4.
		for (int item = 3; item <= 4; item++) {
			open(item, item);
			int max = GameDriver.getInt("scrollMax");
			assertTrue(max > 0);
			// A 104x69 block of the text area from (12, 35) is hashed before and after scrolling.
			int[] top = GameDriver.screen().getRGB(12, 35, 104, 69, null, 0, 104);
			// Holding DOWN raises menuScroll. Holding it for max / 7 + 2 frames (12 for a max of
			// 70) must end exactly at scrollMax, and the same hold on UP must end at 0, giving the
			// first picture back.
			GameDriver.hold(GameDriver.DOWN, 4);
			int scroll = GameDriver.getInt("menuScroll");
			assertTrue(scroll > 0 && scroll <= max);
			GameDriver.hold(GameDriver.DOWN, max / 7 + 2);
			assertEquals(max, GameDriver.getInt("menuScroll"));
			assertNotEquals(sum(top), sum(GameDriver.screen().getRGB(12, 35, 104, 69, null, 0, 104)));
			GameDriver.hold(GameDriver.UP, max / 7 + 2);
			assertEquals(0, GameDriver.getInt("menuScroll"));
			assertEquals(sum(top), sum(GameDriver.screen().getRGB(12, 35, 104, 69, null, 0, 104)));
			back();
		}
	}

	/**
	 * The hash is order-sensitive: s = s * 31 + pixel, wrapping in long, so pixels that move
	 * change the sum.
	 */
	static long sum(int[] pixels) {
		long s = 0;
		for (int i = 0; i < pixels.length; i++) {
			s = s * 31 + pixels[i];
		}
		return s;
	}

	@Test
	public void softKeyIconsFollowTheCommandsAndHostPauseStopsTheFrames() {
		// The soft-key icon spots are (11, 121) and (117, 121). 0xEEEEEE at both on the title
		// means a command is there, and help leaves the left one different.
		assertEquals(0xEEEEEE, GameDriver.pixel(11, 121));
		assertEquals(0xEEEEEE, GameDriver.pixel(117, 121));
		open(3, 3);
		assertNotEquals("help has no left command", 0xEEEEEE, GameDriver.pixel(11, 121));
		assertEquals(0xEEEEEE, GameDriver.pixel(117, 121));
		back();

		Object midlet = org.microemu.MIDletBridge.getCurrentMIDlet();
		// pauseApp must stop the frames, so stateTicks stays unchanged over 300 ms. startApp
		// restarts them, and three frames are waited for before going on.
		GameDriver.call(midlet, "pauseApp");
		int ticks = GameDriver.getInt("stateTicks");
		GameDriver.sleep(300);
		assertEquals(ticks, GameDriver.getInt("stateTicks"));
		GameDriver.call(midlet, "startApp");
		GameDriver.waitFrames(3);
		// hideNotify on the canvas must stop the frames in the same way, and startApp brings them
		// back.
		GameDriver.call(GameDriver.canvas, "hideNotify");
		ticks = GameDriver.getInt("stateTicks");
		GameDriver.sleep(300);
		assertEquals(ticks, GameDriver.getInt("stateTicks"));
		GameDriver.call(midlet, "startApp");
		GameDriver.waitFrames(3);
	}
}
