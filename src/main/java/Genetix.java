import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class Genetix extends MIDlet implements Runnable {
	/** The running MIDlet. */
	static Genetix instance;
	/** The game thread runs while this is set. The exit logo clears it. */
	static boolean running = false;
	GameScreen screen = null;

	protected final void startApp() {
		// The first start creates the one game screen. A start after a pause only shows it again.
		if (screen == null) {
			instance = this;
			screen = new GameScreen();
			screen.menuCount = screen.LANGUAGE_NAMES.length;
			GameScreen.versionTag = getAppProperty("MIDlet-Version");
			screen.checkDemo();
			running = true;
			Display.getDisplay(this).setCurrent(screen);
			new Thread(this).start();
			return;
		}
		Display.getDisplay(this).setCurrent(screen);
	}

	public final void run() {
		while (running) {
			screen.redraw();
		}
		screen.saveOnExit();
		notifyDestroyed();
	}

	protected final void pauseApp() {
	}

	protected final void destroyApp(boolean unconditional) {
		screen.saveOnExit();
	}
}
