/*
 * Plays whole levels to their end and checks name entry, the high scores it records, and which
 * sounds and song play. The class start puts the game on the title menu and keeps the sound
 * manager, whose sound and song fields the tests read and replace. seed fills a level's score rows
 * before a level is played, so the outcome is known in advance. Each test ends back on the title
 * menu.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Manager;

import org.junit.BeforeClass;
import org.junit.Test;

/** The end of a level, name entry, the high scores it records, and the sounds on the way. */
public class LevelEndTest {
	static Object sounds;

	@BeforeClass
	public static void start() {
		GameDriver.startToTitle();
		sounds = GameDriver.get("soundManager");
	}

	/**
	 * A level's five high-score rows start at level * 5, so level 7 uses indices 35 to 39.
	 */
	static void seed(int level, String[] names, int... values) {
		for (int i = 0; i < 5; i++) {
			((String[]) GameDriver.get("highScoreNames"))[level * 5 + i] = names[i];
			((byte[]) GameDriver.get("highScoreValues"))[level * 5 + i] = (byte) values[i];
		}
	}

	static int sound() {
		return (Integer) GameDriver.field(sounds.getClass(), sounds, "sound");
	}

	static int song() {
		// 400 is MMAPI's Player.STARTED, the state of a song that is playing.
		Object song = GameDriver.field(sounds.getClass(), sounds, "song");
		return (Integer) GameDriver.call(song, "getState");
	}

	/** Plays a level to its end, with one miss on the first question. */
	static void playWithOneMiss(int level, int missSound, int rightSound) {
		GameDriver.play(level);
		GameDriver.pick(GameDriver.wrong());
		assertEquals(missSound, sound());
		GameDriver.pick(GameDriver.answer());
		assertEquals(rightSound, sound());
		// More questions are answered only while the level stays in state 12, the state moveTo
		// handles as a grid.
		while (GameDriver.state() == 12) {
			GameDriver.pick(GameDriver.answer());
		}
	}

	@Test
	public void aHigherScoreOpensNameEntryAndIsRecordedInOrder() {
		seed(7, new String[] {"A", "B", "C", "D", "E"}, 95, 90, 80, 70, 60);
		// 83% ranks between 90 and 80, so it takes third place and the 60 drops out.
		playWithOneMiss(7, 1, 0);
		GameDriver.waitState(7);
		assertEquals("the song plays", 400, song());
		assertTrue(GameDriver.shows(GameDriver.text(17), 0, 124, 3, 24, 0xFF9900));
		assertTrue(GameDriver.shows("83%", 1, 64, 46, 17, 0));
		// OK with a blank name leaves the game in state 7.
		GameDriver.tap(GameDriver.LEFT_SOFT);
		GameDriver.waitFrames(2);
		assertEquals("a blank name is refused", 7, GameDriver.state());
		// These four keys leave "A" entered and "8" as the current character, drawn orange at x
		// 33, one place right of the "A" at x 21.
		GameDriver.tap(GameDriver.DOWN);
		GameDriver.tap(GameDriver.RIGHT);
		GameDriver.tap(GameDriver.UP);
		GameDriver.tap(GameDriver.UP);
		assertTrue(GameDriver.shows("A", 1, 21, 69, 17, 0));
		assertTrue(GameDriver.shows("8", 1, 33, 69, 17, 0xFF9900));
		GameDriver.tap(GameDriver.LEFT_SOFT);
		GameDriver.waitState(5);
		String[] names = (String[]) GameDriver.get("highScoreNames");
		assertArrayEquals(new String[] {"A", "B", "A8", "C", "D"}, java.util.Arrays.copyOfRange(names, 35, 40));
		assertArrayEquals(new byte[] {95, 90, 83, 80, 70},
				java.util.Arrays.copyOfRange((byte[]) GameDriver.get("highScoreValues"), 35, 40));
		// High-score rows are 7 px apart from y 59, so the new third row is at y 73, with its
		// percentage right-aligned at x 114.
		assertTrue(GameDriver.shows("A8", 1, 14, 73, 20, 0));
		assertTrue(GameDriver.shows("83%", 1, 114, 73, 24, 0));
		GameDriver.tap(GameDriver.RIGHT_SOFT);
		GameDriver.waitState(2);
	}

	@Test
	public void soundAndMusicSwitchedOffStaySilentAndCancelLeavesNameEntry() throws Exception {
		// Item 1 opens settings (state 6). OK turns music off, DOWN and OK turn sound off, then
		// the right soft key goes back to the title.
		GameDriver.tap(GameDriver.DOWN);
		GameDriver.tap(GameDriver.LEFT_SOFT);
		GameDriver.waitState(6);
		GameDriver.tap(GameDriver.LEFT_SOFT);
		GameDriver.tap(GameDriver.DOWN);
		GameDriver.tap(GameDriver.LEFT_SOFT);
		GameDriver.tap(GameDriver.RIGHT_SOFT);
		GameDriver.waitState(2);
		// A fresh, unstarted player and a sound of -1 mean any song start or sound during play
		// would show up.
		GameDriver.set(sounds, "song", Manager.createPlayer(getClass().getResourceAsStream("/win.mid"), "audio/midi"));
		GameDriver.set(sounds, "sound", -1);
		// Level 3's rows are emptied, so any score would qualify. Cancelling name entry with the
		// right soft key must record nothing, leaving index 15 null.
		seed(3, new String[5], 0, 0, 0, 0, 0);
		playWithOneMiss(3, -1, -1);
		GameDriver.waitState(7);
		assertNotEquals(400, song());
		GameDriver.tap(GameDriver.RIGHT_SOFT);
		GameDriver.waitState(2);
		assertNull(((String[]) GameDriver.get("highScoreNames"))[15]);
	}

	@Test
	public void aScoreNotAboveTheFifthGoesStraightToTheHighScores() {
		// With all five rows at 100, a score that is not above the fifth skips name entry and
		// shows the high scores for level 7.
		seed(7, new String[] {"A", "B", "C", "D", "E"}, 100, 100, 100, 100, 100);
		GameDriver.play(7);
		while (GameDriver.state() == 12) {
			GameDriver.pick(GameDriver.answer());
		}
		GameDriver.waitState(5);
		assertEquals(7, GameDriver.getInt("selectedStage"));
		GameDriver.tap(GameDriver.RIGHT_SOFT);
		GameDriver.waitState(2);
	}
}
