/*
 * A full-screen canvas that forwards painting, key events and hiding to the GameController and
 * emulates two soft-key commands itself. Raw key codes are translated into the game's own key
 * values. Soft-key presses instead fire the stored commands through game.commandAction.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;

public class GameCanvas extends Canvas {
	private static GameController game;
	private boolean softKeysVisible;
	private SpriteSheet softKeyImages;
	private Command softKeyLeft;
	private Command softKeyRight;

	public GameCanvas(final GameController game) {
		GameCanvas.game = game;
		softKeysVisible = false;
		setFullScreenMode(true);
	}

	public void enableSoftKeys() {
		softKeysVisible = true;
		// Sheet 5 supplies the soft-key frames; paint needs it whenever soft keys are visible.
		softKeyImages = SpriteSheet.sheets[5];
	}

	/**
	 * Only two slots exist: Command.OK goes to the left soft key, and every other type replaces
	 * the right one.
	 */
	public void addCommand(final Command cmd) {
		if (cmd.getCommandType() == Command.OK) {
			softKeyLeft = cmd;
		} else {
			softKeyRight = cmd;
		}
	}

	public void removeCommand(final Command command) {
		if (softKeyLeft == command) {
			softKeyLeft = null;
		} else if (softKeyRight == command) {
			softKeyRight = null;
		}
	}

	/**
	 * Commands go straight to the game controller, so the listener is not kept.
	 */
	public void setCommandListener(final CommandListener commandListener) {
	}

	/**
	 * The flag is inverted: passing true hides the soft keys.
	 */
	public void setSoftKeysVisible(final boolean hidden) {
		softKeysVisible = !hidden;
	}

	public void paint(final Graphics g) {
		game.paint(g);

		if (softKeysVisible) {
			// Frame 0 marks the left command and frame 1 the right; each is drawn only while its
			// command is set.
			g.setClip(0, 0, 128, 128);
			if (softKeyLeft != null) {
				softKeyImages.drawRegion(0, 8, 124, 36);
			}
			if (softKeyRight != null) {
				softKeyImages.drawRegion(1, 120, 124, 40);
			}
		}
	}

	public void keyPressed(final int n) {
		final int translateKey = translateKey(n);

		// Math.abs matches the raw code with either sign. Without a right command, code 7 falls
		// through to the game.
		if (softKeyRight != null && Math.abs(n) == 7) {
			fireCommand(softKeyRight);
		} else {
			if (softKeyLeft == null || (Math.abs(n) != 6 && translateKey != 32)) {
				game.pressKeys(translateKey);
				return;
			}
			fireCommand(softKeyLeft);
		}
	}

	public void keyRepeated(final int n) {
		game.repeatKeys(translateKey(n));
	}

	public void keyReleased(final int n) {
		game.releaseKey(translateKey(n));
	}

	public void hideNotify() {
		game.requestPause();
	}

	private void fireCommand(final Command command) {
		if (command != null) {
			game.commandAction(command, this);
		}
	}

	/**
	 * Returns 0 for unmapped keys and for codes that make getGameAction throw; 32 is the fire
	 * value that keyPressed checks.
	 */
	private int translateKey(final int keyCode) {
		try {
			final int gameAction = super.getGameAction(keyCode);

			if (gameAction == UP || keyCode == KEY_NUM2) {
				return 1026;
			}
			if (gameAction == DOWN || keyCode == KEY_NUM8) {
				return 65540;
			}
			if (gameAction == LEFT || keyCode == KEY_NUM4) {
				return 4104;
			}
			if (gameAction == RIGHT || keyCode == KEY_NUM6) {
				return 16400;
			}
			if (gameAction == FIRE || keyCode == KEY_NUM5) {
				return 32;
			}
		} catch (Exception ex) {
		}

		return 0;
	}
}
