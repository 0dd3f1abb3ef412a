/*
 * The first startApp keeps this instance and starts one GameController on its own thread. Every
 * startApp resumes it, pauseApp pauses it, and destroyApp clears the display and exits.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class cMIDlet extends MIDlet {
	public static cMIDlet instance;
	private static GameController gameLoop;

	public void startApp() {
		if (cMIDlet.instance == null) {
			cMIDlet.instance = this;
		}

		if (cMIDlet.gameLoop == null) {
			cMIDlet.gameLoop = new GameController();
			new Thread(cMIDlet.gameLoop).start();
		}

		cMIDlet.gameLoop.resumeGame();
	}

	public void pauseApp() {
		cMIDlet.gameLoop.pauseGame();
	}

	public void destroyApp(final boolean b) {
		Display.getDisplay(this).setCurrent(null);
		this.notifyDestroyed();
	}
}
