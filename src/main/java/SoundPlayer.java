/*
 * Wraps one MIDI song and a table of WAV effects unpacked from snd.pak by
 * GameController.readResourceTable. playSound keeps only the last effect prefetched and tracks its
 * index in sound. The enable flags in GameController gate all playback.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public class SoundPlayer {
	private Player[] sounds;
	private Player song;
	/**
	 * Index of the effect last prefetched, or -1 when there is none.
	 */
	private int sound = -1;

	public SoundPlayer() {
	}

	public void load() throws IOException {
		InputStream fis = "".getClass().getResourceAsStream("/snd.pak");
		try {
			Object[] soundBuffers = GameController.readResourceTable(fis);
			this.sounds = new Player[soundBuffers.length];
			for (int i = 0; i < sounds.length; i++) {
				byte[] sound = (byte[]) soundBuffers[i];
				InputStream soundInput = new ByteArrayInputStream(sound);
				sounds[i] = Manager.createPlayer(soundInput, "audio/x-wav");
			}
		} catch (MediaException e) {
			e.printStackTrace();
		} finally {
			fis.close();
		}

		try {
			InputStream songInput = this.getClass().getResourceAsStream("/win.mid");
			song = Manager.createPlayer(songInput, "audio/midi");
			song.prefetch();
			song.setLoopCount(1);
			songInput.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * resetPlayers reads sounds, so it has to run before sounds is cleared.
	 */
	public void close() {
		stopSounds();
		stopMusic();
		resetPlayers();
		this.sounds = null;

		if (song != null) {
			song.deallocate();
			song = null;
		}
	}

	/**
	 * The track argument is ignored; the one loaded song starts.
	 */
	public void playMusic(int track) {
		if (song != null && GameController.musicEnabled) {
			try {
				song.start();
			} catch (Exception e) {
			}
		}
	}

	public void stopMusic() {
		try {
			song.stop();
		} catch (Exception e) {
		}
	}

	public void playSound(int num) {
		if (sounds != null && GameController.soundEnabled) {
			try {
				// Switching effects releases the previous one; replaying the same effect stops it
				// before starting it again.
				if (sound >= 0 && sound != num) {
					sounds[sound].stop();
					sounds[sound].deallocate();
				}

				if (sound != num) {
					sounds[num].prefetch();
					sound = num;
				} else {
					sounds[num].stop();
				}

				sounds[num].start();

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void stopSounds() {
		if (sounds != null) {
			try {
				for (int i = 0; i < sounds.length; i++) {
					if (sounds[i] != null) {
						sounds[i].stop();
						sounds[i].deallocate();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void resetPlayers() {
		int i = 0;
		while (i < this.sounds.length) {
			if (this.sounds[i] != null) {
				int state = this.sounds[i].getState();
				if (state == Player.PREFETCHED || state == Player.STARTED) {
					this.sounds[i].deallocate();
				}
			}

			++i;
		}

		// Cleared so that the next playSound prefetches its effect afresh.
		this.sound = -1;
	}
}
