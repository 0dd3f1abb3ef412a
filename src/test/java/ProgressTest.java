/*
 * Checks that settings and a high score changed in one run reach a second run in its own JVM
 * through the file-backed record store "ST-1". The test clears HOME, starts the game, turns music
 * off, puts a name and value into slot 10 of the score arrays, then quits. It then runs main() as
 * a child process with the same user.home and compares the child's printed lines with those values
 * and with the record's length.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Quit writes the record store "ST-1"; a new start, in a JVM of its own, reads it back and saves it again. */
public class ProgressTest {
	static final File HOME = new File("target/progress-home").getAbsoluteFile();

	@Test
	public void quitSavesSettingsAndScoresThatTheNextStartReads() throws Exception {
		// Clearing HOME first means no record is found, so the defaults are checked below.
		delete(HOME);
		System.setProperty("user.home", HOME.getPath());
		GameDriver.start("--rms", "file");
		GameDriver.waitFor(1, 20);
		GameDriver.tap(GameDriver.FIRE);
		GameDriver.waitState(2);
		assertEquals("a first start finds no record", "true true null 0", progress());
		GameDriver.tap(GameDriver.DOWN);
		GameDriver.tap(GameDriver.LEFT_SOFT);
		GameDriver.waitState(6);
		// In state 6 the left soft key turns music off, which the next start reads as false.
		GameDriver.tap(GameDriver.LEFT_SOFT);
		GameDriver.tap(GameDriver.RIGHT_SOFT);
		GameDriver.waitState(2);
		((String[]) GameDriver.get("highScoreNames"))[10] = "ZED";
		((byte[]) GameDriver.get("highScoreValues"))[10] = 42;
		GameDriver.tap(GameDriver.RIGHT_SOFT);
		GameDriver.waitFor(-1, 0);
		int size = size();

		Process next = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), "-Djava.awt.headless=true",
				"-Dsun.reflect.inflationThreshold=2147483647", "-Duser.home=" + HOME.getPath(), "ProgressTest")
				.redirectErrorStream(true).start();
		InputStream in = next.getInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		// The loop ends at end of stream, once the child has exited; stderr is merged in so the
		// child's failures show in the assertion message.
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		next.waitFor();
		assertTrue(out.toString(), out.toString().contains("progress: false true ZED 42\n"));
		assertTrue("read and saved again, the record keeps its length: " + out,
				out.toString().contains("saved again: " + size + "\n"));
	}

	static String progress() {
		return GameDriver.get("musicEnabled") + " " + GameDriver.get("soundEnabled") + " "
				+ ((String[]) GameDriver.get("highScoreNames"))[10] + " " + ((byte[]) GameDriver.get("highScoreValues"))[10];
	}

	static int size() throws Exception {
		return RecordStore.openRecordStore("ST-1", false).enumerateRecords(null, null, false).nextRecord().length;
	}

	/** The next start: runs the game up to the title menu, prints what it read, then quits. */
	public static void main(String[] args) throws Exception {
		try {
			GameDriver.start("--rms", "file");
			GameDriver.waitFor(1, 20);
			System.out.println("progress: " + progress());
			GameDriver.tap(GameDriver.FIRE);
			GameDriver.waitState(2);
			GameDriver.tap(GameDriver.RIGHT_SOFT);
			GameDriver.waitFor(-1, 0);
			System.out.println("saved again: " + size());
		} finally {
			// Exiting even after a failure ends the child, so the parent's read loop finishes.
			System.exit(0);
		}
	}

	/**
	 * Deletes the children before their directory; listFiles gives null for a plain file or a
	 * missing path.
	 */
	static void delete(File file) {
		File[] files = file.listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			delete(files[i]);
		}
		file.delete();
	}
}
