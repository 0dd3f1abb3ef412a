/*
 * Checks the start sequence: splash and loading in state 1, with a progress bar filling row 118,
 * then FIRE opening the title menu in state 2, which is ignored before the twentieth frame.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
	@Test
	public void splashThenLoadingThenFireOpensTheTitleMenu() {
		GameDriver.start();
		GameDriver.waitFor(1, 4);
		// the progress bar grows one step a frame while loading runs
		assertEquals(0x003399, GameDriver.pixel(6, 118));
		assertEquals(0x000000, GameDriver.pixel(120, 118));
		GameDriver.waitFor(1, 14);
		assertEquals(0x003399, GameDriver.pixel(120, 118));
		assertEquals("QUIZ v.1.0", GameDriver.get("titleText"));
		GameDriver.tap(GameDriver.FIRE);
		assertEquals("fire waits for the twentieth frame", 1, GameDriver.state());
		GameDriver.waitFor(1, 21);
		GameDriver.tap(GameDriver.FIRE);
		GameDriver.waitState(2);
		assertArrayEquals(new byte[] {14, 15, 16, 18, 19}, (byte[]) GameDriver.get("menuItems"));
	}
}
