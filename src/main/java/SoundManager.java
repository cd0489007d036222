import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundManager {
	/** The music id playing, or -1 for none. */
	static int current = -1;
	static final String[] MUSIC_FILES = { "/music0.mid" };
	static final String[] SOUND_FILES = { "/sound0.wav" };
	Player music = null;
	Player[] sounds = new Player[SOUND_FILES.length];
	SoundListener listener = null;
	boolean musicEnabled = true;
	boolean soundEnabled = true;

	public final void setListener(SoundListener soundListener) {
		listener = soundListener;
	}

	public final void init() {
		for (int k = 0; k < SOUND_FILES.length; k++) {
			sounds[k] = createPlayer(SOUND_FILES[k], "audio/x-wav");
		}
	}

	public final void playMusic(int id, int loops) {
		if (!musicEnabled || id == current) {
			return;
		}
		stopMusic();
		music = createPlayer(MUSIC_FILES[id], "audio/midi");
		if (music == null) {
			return;
		}
		try {
			music.setLoopCount(loops);
			if (listener != null) {
				music.addPlayerListener(listener);
			}
			music.start();
			current = id;
		} catch (Exception e1) {
		}
	}

	public final void play(int id) {
		// Id -1 is the vibration of the big events, felt only with the vibration option on.
		if (id < 0) {
			if (GameScreen.vibrateOn == 1) {
				Display.getDisplay(Genetix.instance).vibrate(300);
			}
			return;
		}
		if (!soundEnabled || sounds[id] == null) {
			return;
		}
		try {
			sounds[id].stop();
			sounds[id].setMediaTime(0L);
			sounds[id].start();
		} catch (Exception e1) {
		}
	}

	public final void stopMusic() {
		if (music != null) {
			try {
				music.close();
			} catch (Exception e1) {
			}
			music = null;
		}
	}

	public final void stopAll() {
		// The effects stop. The music goes on: startMusic stops all before it starts the music only
		// when none is playing.
		for (int k = 0; k < sounds.length; k++) {
			try {
				if (sounds[k] != null) {
					sounds[k].stop();
				}
			} catch (Exception e1) {
			}
		}
	}

	public final void setMusicEnabled(boolean enabled) {
		musicEnabled = enabled;
		if (!enabled) {
			stopMusic();
		}
	}

	public final void setSoundEnabled(boolean enabled) {
		soundEnabled = enabled;
	}

	private static Player createPlayer(String path, String type) {
		// A machine with no sound device gives no player, and the game plays on in silence.
		try {
			InputStream stream = SoundManager.class.getResourceAsStream(path);
			Player player = Manager.createPlayer(stream, type);
			player.realize();
			player.prefetch();
			return player;
		} catch (Throwable e1) {
			return null;
		}
	}
}
