/*
 * Drives the game through its pause menu with GameDriver taps and checks, through named fields and
 * screen pixels, what each entry does to the level in play. pause() opens the menu in state 13,
 * and pauseItem() moves down to an entry and selects it. Tests run in name order, so the test that
 * ends by exiting the game sorts last.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The last test exits the game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTest {
	@BeforeClass
	public static void start() {
		GameDriver.startToTitle();
	}

	/**
	 * Taps DOWN item times from the top entry and selects it with the left soft key; a negative
	 * state, as for exit, waits with 0 in place of 2.
	 */
	static void pauseItem(int item, int state) {
		for (int i = 0; i < item; i++) {
			GameDriver.tap(GameDriver.DOWN);
		}
		GameDriver.tap(GameDriver.LEFT_SOFT);
		GameDriver.waitFor(state, state < 0 ? 0 : 2);
	}

	static void pause() {
		GameDriver.tap(GameDriver.RIGHT_SOFT);
		GameDriver.waitState(13);
	}

	@Test
	public void browsingTheScoresFromThePauseMenuKeepsTheLevelBeingPlayed() {
		GameDriver.play(1);
		pause();
		// Entry 4 opens the scores in state 5, where LEFT moves selectedStage from 1 to 0.
		pauseItem(4, 5);
		GameDriver.tap(GameDriver.LEFT);
		assertEquals("the scores step to another level", 0, GameDriver.getInt("selectedStage"));
		GameDriver.tap(GameDriver.RIGHT_SOFT);
		GameDriver.waitState(13);
		// Resuming from the scores puts selectedStage back to the level being played, 1.
		pauseItem(0, 10);
		assertEquals(1, GameDriver.getInt("selectedStage"));
		GameDriver.quitLevel();
	}

	@Test
	public void pauseMenuResumesRestartsOpensHelpAndScoresLeavesAndExits() throws Exception {
		GameDriver.play(0);
		GameDriver.pick(GameDriver.answer());
		Object slots = GameDriver.get("stageSlots");
		Object image = GameDriver.get("levelImage");
		pause();
		assertTrue(GameDriver.shows(GameDriver.text(10), 0, 124, 3, 24, 0xFF9900));
		// Resume keeps the same stageSlots and levelImage objects and the one solved answer.
		pauseItem(0, 9);
		GameDriver.waitFrames(2);
		assertSame(slots, GameDriver.get("stageSlots"));
		assertSame(image, GameDriver.get("levelImage"));
		assertEquals(1, GameDriver.getInt("solvedCount"));
		assertTrue(GameDriver.shows("SCORE 100%", 1, 64, 117, 17, 0xFFFFFF));

		pause();
		pauseItem(3, 3);
		GameDriver.tap(GameDriver.RIGHT_SOFT);
		GameDriver.waitState(13);
		pauseItem(4, 5);
		GameDriver.tap(GameDriver.RIGHT_SOFT);
		GameDriver.waitState(13);
		// Entry 1 restarts: stageSlots is a new object and both counts are back to 0.
		pauseItem(1, 9);
		GameDriver.waitFrames(2);
		assertNotSame(slots, GameDriver.get("stageSlots"));
		assertEquals(0, GameDriver.getInt("solvedCount"));
		assertEquals(0, GameDriver.getInt("attempts"));
		pause();
		// Entry 2 leaves to state 2 and clears stageSlots.
		pauseItem(2, 2);
		assertNull(GameDriver.get("stageSlots"));

		GameDriver.play(2);
		pause();
		pauseItem(0, 11);
		GameDriver.tap(GameDriver.UP);
		assertEquals("the choices come back as the list", 3, GameDriver.getInt("selectedIndex"));
		pause();
		// Entry 5 exits, after which "ST-1" holds one record.
		pauseItem(5, -1);
		RecordStore store = RecordStore.openRecordStore("ST-1", false);
		assertEquals(1, store.getNumRecords());
	}
}
