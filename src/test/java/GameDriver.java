import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Runs cMIDlet in MicroEmulator's Headless host, once per JVM, and plays it with keys handed to
 * the host as its keypad hands them. The game's classes live in the emulator's MIDlet class
 * loader, so its fields are read by reflection.
 */
public class GameDriver {
	public static final int LEFT_SOFT = -6;
	public static final int RIGHT_SOFT = -7;
	public static final int UP = 50;
	public static final int DOWN = 56;
	public static final int LEFT = 52;
	public static final int RIGHT = 54;
	public static final int FIRE = 53;

	static Object game;
	static Object canvas;

	/** Starts the game and waits for its controller. extra goes before the MIDlet's name. */
	public static void start(String... extra) {
		String[] args = new String[extra.length + 6];
		System.arraycopy(extra, 0, args, 0, extra.length);
		System.arraycopy(new String[] {"--quiet", "--appclasspath", "target/classes", "cMIDlet", "--propertiesjad",
				"target/quiz.jad"}, 0, args, extra.length, 6);
		Headless.main(args);
		long end = System.currentTimeMillis() + 10000;
		while (game == null) {
			Object midlet = MIDletBridge.getCurrentMIDlet();
			if (midlet != null && midlet.getClass().getName().equals("cMIDlet")) {
				game = field(midlet.getClass(), null, "gameLoop");
			}
			if (System.currentTimeMillis() > end) {
				fail("the game did not start");
			}
			sleep(20);
		}
		canvas = get("gameCanvas");
	}

	/** From a fresh start through the splash and loading to the title menu. */
	public static void startToTitle() {
		start();
		waitFor(1, 20);
		tap(FIRE);
		waitState(2);
	}

	public static Object get(String name) {
		return field(game.getClass(), game, name);
	}

	public static int getInt(String name) {
		return ((Number) get(name)).intValue();
	}

	public static String text(int index) {
		return ((String[]) get("texts"))[index];
	}

	public static Object field(Class type, Object owner, String name) {
		try {
			Field f = type.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(owner);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static void set(Object owner, String name, Object value) {
		try {
			Field f = owner.getClass().getDeclaredField(name);
			f.setAccessible(true);
			f.set(owner, value);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static Object call(Object target, String name, Object... args) {
		for (Class c = target.getClass(); c != null; c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
					try {
						m.setAccessible(true);
						return m.invoke(target, args);
					} catch (Exception e) {
						throw new RuntimeException(e);
					}
				}
			}
		}
		throw new RuntimeException("no method " + name);
	}

	/** One key press and release, each seen by exactly one frame. */
	public static void tap(int key) {
		key(true, key);
		waitInput();
		key(false, key);
		waitInput();
	}

	/** Holds a key down for the given number of frames. */
	public static void hold(int key, int frames) {
		key(true, key);
		waitFrames(frames);
		key(false, key);
		waitInput();
	}

	/**
	 * Puts the key on the host's event queue, which also runs the frames, as MicroEmulator's keypad
	 * does, and waits until the canvas has had it.
	 */
	static void key(boolean pressed, int key) {
		MIDlet midlet = MIDletBridge.getCurrentMIDlet();
		DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
		if (display == null) {
			// the game has ended
			return;
		}
		if (pressed) {
			display.keyPressed(key);
		} else {
			display.keyReleased(key);
		}
		final CountDownLatch done = new CountDownLatch(1);
		Display.getDisplay(midlet).callSerially(new Runnable() {
			public void run() {
				done.countDown();
			}
		});
		try {
			done.await(5, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/** Waits until a frame has taken the last key change or command. */
	static void waitInput() {
		long end = System.currentTimeMillis() + 5000;
		while (get("lastCommand") != null || getInt("keysHeld") != getInt("keysDown")) {
			if (System.currentTimeMillis() > end) {
				fail("no frame took the input");
			}
			sleep(5);
		}
	}

	public static int state() {
		return getInt("state");
	}

	/** Waits for the state and for its first two frames, which set up its commands. */
	public static void waitState(int state) {
		waitFor(state, 2);
	}

	public static void waitFor(int state, int ticks) {
		long end = System.currentTimeMillis() + 10000;
		while (state() != state || getInt("stateTicks") < ticks) {
			if (System.currentTimeMillis() > end) {
				fail("state " + state() + " tick " + getInt("stateTicks") + ", waited for state " + state);
			}
			sleep(5);
		}
	}

	public static void waitFrames(int frames) {
		int state = state();
		waitFor(state, getInt("stateTicks") + frames);
	}

	/** From the title menu, opens Play, picks the level's world and the level, and starts it. */
	public static void play(int level) {
		byte[] levels = (byte[]) get("levelTable");
		byte[] worlds = (byte[]) get("worldCodes");
		tap(LEFT_SOFT);
		waitState(8);
		while (worlds[getInt("worldIndex")] != levels[level * 4 + 1]) {
			tap(RIGHT);
		}
		while (((byte[]) get("menuItems"))[getInt("selectedIndex")] != level) {
			tap(DOWN);
		}
		tap(LEFT_SOFT);
		waitFor(9 + levels[level * 4 + 2], 3);
	}

	/** Leaves a level for the title menu through the pause menu's third item. */
	public static void quitLevel() {
		tap(RIGHT_SOFT);
		waitState(13);
		tap(DOWN);
		tap(DOWN);
		tap(LEFT_SOFT);
		waitState(2);
	}

	/** The slot, cell or choice that answers the current question. */
	public static int answer() {
		byte[] slots = (byte[]) get("stageSlots");
		int solved = getInt("solvedCount");
		if (state() <= 10) {
			return slots[solved];
		}
		byte[] shown = (byte[]) get("slotHits");
		for (int i = 0; i < shown.length; i++) {
			if (shown[i] == solved) {
				return i;
			}
		}
		throw new AssertionError("no right answer is shown");
	}

	/** Any slot, cell or choice but the answer. */
	public static int wrong() {
		return answer() == 0 ? 1 : 0;
	}

	/** Moves to the slot, cell or choice and presses OK twice: the verdict, then on. */
	public static void pick(int target) {
		moveTo(target);
		tap(LEFT_SOFT);
		if (getInt("phase") != 2) {
			throw new AssertionError("OK showed no verdict");
		}
		tap(LEFT_SOFT);
		waitPhase(0);
	}

	/** Moves to a map slot along its neighbour links (up, right, down, left), a grid cell, or a choice. */
	public static void moveTo(int target) {
		int state = state();
		if (state == 9 || state == 10) {
			byte[] data = (byte[]) get(state == 9 ? "regionStages" : "pointStages");
			int base = getInt("stageOffset") + 3;
			int[] keys = {UP, RIGHT, DOWN, LEFT};
			int[] via = new int[data[base - 1]];
			java.util.Arrays.fill(via, -1);
			java.util.LinkedList<Integer> todo = new java.util.LinkedList<Integer>();
			todo.add(target);
			via[target] = target;
			while (!todo.isEmpty()) {
				int slot = todo.removeFirst();
				for (int from = 0; from < via.length; from++) {
					for (int d = 0; d < 4; d++) {
						if (via[from] < 0 && data[base + from * 8 + 4 + d] == slot) {
							via[from] = d;
							todo.add(from);
						}
					}
				}
			}
			while (getInt("cursorSlot") != target) {
				tap(keys[via[getInt("cursorSlot")]]);
				waitPhase(0);
			}
		} else if (state == 11) {
			while (getInt("selectedIndex") != target) {
				tap(DOWN);
			}
		} else {
			while (getInt("cursorSlot") / 3 != target / 3) {
				tap(getInt("cursorSlot") < target ? DOWN : UP);
			}
			while (getInt("cursorSlot") != target) {
				tap(getInt("cursorSlot") < target ? RIGHT : LEFT);
			}
		}
	}

	public static void waitPhase(int phase) {
		long end = System.currentTimeMillis() + 10000;
		while (getInt("phase") != phase && state() >= 9 && state() <= 12) {
			if (System.currentTimeMillis() > end) {
				fail("phase " + getInt("phase"));
			}
			sleep(5);
		}
	}

	/** A copy of what the display shows now. */
	public static BufferedImage screen() {
		java.awt.Image shown = ((J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage()).getImage();
		BufferedImage copy = new BufferedImage(128, 128, BufferedImage.TYPE_INT_RGB);
		copy.getGraphics().drawImage(shown, 0, 0, null);
		return copy;
	}

	public static int pixel(int x, int y) {
		return screen().getRGB(x, y) & 0xFFFFFF;
	}

	/**
	 * Whether the screen shows the text as BitmapFont draws it there: every pixel that the text
	 * inks has the colour rgb. The fonts are read from the game's own resources.
	 */
	public static boolean shows(String text, int font, int x, int y, int anchor, int rgb) {
		int[] argb = new int[128 * 128];
		drawText(text, font, x, y, anchor).getRGB(argb, 0, 128, 0, 0, 128, 128);
		BufferedImage shown = screen();
		int inked = 0;
		for (int i = 0; i < argb.length; i++) {
			if ((argb[i] & 0xFFFFFF) == 0) {
				inked++;
				if ((shown.getRGB(i % 128, i / 128) & 0xFFFFFF) != rgb) {
					return false;
				}
			}
		}
		return inked > 0;
	}

	/** The text in black on a white 128x128 image. */
	public static Image drawText(String text, int font, int x, int y, int anchor) {
		try {
			if (SpriteSheet.sheets == null) {
				SpriteSheet.sheets = new SpriteSheet[12];
				InputStream in = GameDriver.class.getResourceAsStream("/ft.pak");
				SpriteSheet.loadSheet(2, in);
				SpriteSheet.loadSheet(3, in);
				in = GameDriver.class.getResourceAsStream("/fonts.pak");
				BitmapFont.allocateFonts((byte) 2);
				BitmapFont.loadFont(in, (byte) 0, (byte) 2);
				BitmapFont.loadFont(in, (byte) 1, (byte) 3);
			}
		} catch (java.io.IOException e) {
			throw new RuntimeException(e);
		}
		Image image = Image.createImage(128, 128);
		Graphics g = image.getGraphics();
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, 128, 128);
		SpriteSheet.setGraphics(g);
		BitmapFont.setColor((short) 0xF000);
		BitmapFont.drawString(text, font, x, y, anchor);
		return image;
	}

	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}
}
