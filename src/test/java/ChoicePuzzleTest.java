/*
 * Plays levels 2, 6 and 7 of one running game through GameDriver and checks the multiple-choice
 * and picture-grid puzzles. It reads the game's fields by reflection and compares screen pixels
 * with text as BitmapFont would draw it. The class start leaves the game on the title menu and
 * reads the names and capitals tables once. Each test returns to the title, through the level end
 * or the pause menu, so the next test's play call works on the same emulator run.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The multiple-choice and picture-grid puzzles, in one run of the game. */
public class ChoicePuzzleTest {
	static String[] names;
	static String[] capitals;

	@BeforeClass
	public static void start() {
		GameDriver.startToTitle();
		names = ((String[][]) GameDriver.get("textTables"))[2];
		capitals = ((String[][]) GameDriver.get("textTables"))[3];
	}

	/**
	 * True when the text, upper-cased in font 0, is on screen centred on x 64 from y 22 (anchor
	 * 17, HCENTER|TOP) in 0xFF9900, where both puzzles show the detail being asked about.
	 */
	static boolean detail(String name) {
		return GameDriver.shows(name.toUpperCase(), 0, 64, 22, 17, 0xFF9900);
	}

	@Test
	public void multipleChoiceShowsOneRightChoiceAskedEitherWayRound() {
		GameDriver.play(2);
		byte[] data = (byte[]) GameDriver.get("choiceStages");
		// Choice stage data starts two bytes past stageOffset: the byte just before base is the
		// question count, and each entry is three bytes at base + slot * 3.
		int base = GameDriver.getInt("stageOffset") + 2;
		boolean[] seen = new boolean[2];
		for (int question = 0; question < data[base - 1]; question++) {
			// slotHits maps each shown choice to the question it belongs to; exactly one must be
			// the current question and no two may be equal.
			byte[] choices = (byte[]) GameDriver.get("slotHits");
			int right = 0;
			for (int i = 0; i < choices.length; i++) {
				right += choices[i] == question ? 1 : 0;
				for (int j = 0; j < i; j++) {
					assertTrue(choices[i] != choices[j]);
				}
			}
			assertEquals(1, right);
			int entry = base + ((byte[]) GameDriver.get("stageSlots"))[question] * 3;
			String name = names[data[entry]];
			// The capitals index is 16 bits little-endian, so bytes 0x2C, 0x01 give 0x12C = 300.
			String capital = capitals[data[entry + 1] & 0xFF | (data[entry + 2] & 0xFF) << 8];
			// useTextChoices sets the direction: true asks with text 31 and the name and offers
			// capitals, false asks with text 32 and the capital and offers names. Choice rows are
			// 14 px apart from y 46, so choice 2 is at y 74.
			boolean byName = (Boolean) GameDriver.get("useTextChoices");
			seen[byName ? 1 : 0] = true;
			assertTrue(GameDriver.shows(GameDriver.text(byName ? 31 : 32), 1, 64, 12, 17, 0xFFFFFF));
			assertTrue(detail(byName ? name : capital));
			int answer = GameDriver.answer();
			assertTrue(GameDriver.shows((byName ? capital : name).toUpperCase(), 1, 22, 46 + answer * 14, 20, 0));
			GameDriver.pick(answer);
		}
		// Both directions must turn up within this one stage.
		assertTrue("asked both ways round", seen[0] && seen[1]);
		// After the last question the level ends in state 7, and the right soft key leaves it for
		// the title menu.
		GameDriver.waitState(7);
		GameDriver.tap(GameDriver.RIGHT_SOFT);
		GameDriver.waitState(2);
	}

	@Test
	public void aWrongChoiceInALaterStageShowsTheMissAndPlayGoesOn() {
		GameDriver.play(6);
		// A stageOffset above zero shows this level's questions come from past the first stage in
		// the table.
		assertTrue(GameDriver.getInt("stageOffset") > 0);
		int wrong = GameDriver.wrong();
		GameDriver.moveTo(wrong);
		GameDriver.tap(GameDriver.LEFT_SOFT);
		// Phase 2 is the verdict: text 28 centred on (64, 73) with anchor 3 (HCENTER|VCENTER), and
		// the sound manager's sound field at 1.
		assertEquals(2, GameDriver.getInt("phase"));
		assertTrue(GameDriver.shows(GameDriver.text(28), 0, 64, 73, 3, 0xFF9900));
		Object sound = GameDriver.get("soundManager");
		assertEquals(1, GameDriver.field(sound.getClass(), sound, "sound"));
		// Dismissing the verdict returns to phase 0 on the same question. The score still reads
		// 0%, and a right pick afterwards counts as solved.
		GameDriver.tap(GameDriver.LEFT_SOFT);
		assertEquals(0, GameDriver.getInt("phase"));
		assertTrue(GameDriver.shows("SCORE 0%", 1, 64, 117, 17, 0xFFFFFF));
		GameDriver.pick(GameDriver.answer());
		assertEquals(1, GameDriver.getInt("solvedCount"));
		GameDriver.quitLevel();
	}

	@Test
	public void pictureGridCursorMovesOnlyWithinItsCells() {
		// The grid has five cells in rows of three, 42 px wide and 40 px tall from y 33. Each
		// cell's centre starts out 0xDDDDDD, for example cell 4 at (63, 93).
		GameDriver.play(7);
		byte[] data = (byte[]) GameDriver.get("pictureStages");
		int base = GameDriver.getInt("stageOffset") + 2;
		assertEquals(5, ((byte[]) GameDriver.get("slotHits")).length);
		for (int cell = 0; cell < 5; cell++) {
			assertEquals(0xDDDDDD, GameDriver.pixel(cell % 3 * 42 + 21, 33 + cell / 3 * 40 + 20));
		}
		// Moves clamp rather than wrap, and a move into no cell is ignored. DOWN from 2 stays on 2
		// because row two holds only cells 3 and 4, and RIGHT from 4 stays on 4. 0x000088 at a
		// cell's left edge, 6 px below its top, marks the cursor.
		int[] keys = {GameDriver.LEFT, GameDriver.UP, GameDriver.RIGHT, GameDriver.RIGHT, GameDriver.RIGHT,
				GameDriver.DOWN, GameDriver.LEFT, GameDriver.DOWN, GameDriver.RIGHT, GameDriver.DOWN, GameDriver.UP};
		int[] cells = {0, 0, 1, 2, 2, 2, 1, 4, 4, 4, 1};
		for (int i = 0; i < keys.length; i++) {
			GameDriver.tap(keys[i]);
			assertEquals("after key " + i, cells[i], GameDriver.getInt("cursorSlot"));
			assertEquals(0x000088, GameDriver.pixel(cells[i] % 3 * 42, 33 + cells[i] / 3 * 40 + 6));
		}
		// The question is text 33, and the detail names the entry of stageSlots[0].
		byte[] slots = (byte[]) GameDriver.get("stageSlots");
		assertTrue(GameDriver.shows(GameDriver.text(33), 1, 64, 12, 17, 0xFFFFFF));
		assertTrue(detail(names[data[base + slots[0] * 3]]));

		int wrong = GameDriver.wrong();
		GameDriver.moveTo(wrong);
		GameDriver.tap(GameDriver.LEFT_SOFT);
		// The missed cell's name is found by two lookups: slotHits[wrong] gives a stage slot, and
		// that slot's entry gives the names index.
		String picked = names[data[base + slots[((byte[]) GameDriver.get("slotHits"))[wrong]] * 3]];
		assertTrue(GameDriver.shows(GameDriver.text(30), 1, 64, 63, 17, 0xFFFFFF));
		assertTrue(GameDriver.shows(picked.toUpperCase(), 0, 64, 73, 17, 0xFF9900));
		// After the verdict and a right pick, the cursor returns to cell 0 and the detail moves on
		// to stageSlots[1].
		GameDriver.tap(GameDriver.LEFT_SOFT);
		GameDriver.pick(GameDriver.answer());
		assertEquals(1, GameDriver.getInt("solvedCount"));
		assertEquals(0, GameDriver.getInt("cursorSlot"));
		assertTrue(detail(names[data[base + slots[1] * 3]]));
		GameDriver.quitLevel();
	}
}
