import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real Genetix MIDlet in the emulator's headless mode, as the README's start command
 * does in a window, and drives it through its canvas. The game's classes are the ones the
 * emulator's MIDlet class loader loaded, so they are reached by reflection.
 */
final class Game {
	static final int SOFT_LEFT = -21;
	static final int SOFT_RIGHT = -22;
	static final int SELECT = -20;
	static final int UP = 50;
	static final int DOWN = 56;
	static final int LEFT = 52;
	static final int RIGHT = 54;
	static final int FIVE = 53;
	static MIDlet midlet;
	static Object canvas;
	static Class<?> screenClass;

	/** Starts the MIDlet and waits for the language screen. */
	static void start() throws Exception {
		Headless.main(new String[] { "--device", "handset/device.xml", "--propertiesjad", "Genetix.jad", "Genetix" });
		long deadline = System.currentTimeMillis() + 20000L;
		while ((midlet = MIDletBridge.getCurrentMIDlet()) == null || !midlet.getClass().getName().equals("Genetix")) {
			if (System.currentTimeMillis() > deadline) {
				throw new AssertionError("the MIDlet did not start");
			}
			Thread.sleep(20L);
		}
		screenClass = midlet.getClass().getClassLoader().loadClass("GameScreen");
		Field field = midlet.getClass().getDeclaredField("screen");
		field.setAccessible(true);
		while ((canvas = field.get(midlet)) == null) {
			Thread.sleep(20L);
		}
	}

	/** Starts the game and chooses English and silence, which leads to the main menu. */
	static void startToMenu() throws Exception {
		start();
		waitScreen(40);
		press(SELECT);
		waitScreen(19);
		press(DOWN);
		press(SELECT);
		waitScreen(6);
	}

	static Field field(Class<?> type, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	static Object get(String name) throws Exception {
		return field(screenClass, name).get(canvas);
	}

	static int i(String name) throws Exception {
		return ((Number) get(name)).intValue();
	}

	static void set(String name, Object value) throws Exception {
		field(screenClass, name).set(canvas, value);
	}

	static Class<?> type(String name) throws Exception {
		return midlet.getClass().getClassLoader().loadClass(name);
	}

	/** Calls a method of GameScreen, private or not. */
	static Object call(String name, Object... args) throws Exception {
		return invoke(canvas, name, args);
	}

	/** Calls a method of one of the game's objects, private or not. */
	static Object invoke(Object target, String name, Object... args) throws Exception {
		for (Method method : target.getClass().getDeclaredMethods()) {
			if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
				// A method handle, since the reflective accessors that the JDK generates after some
				// calls cannot be loaded through the MIDlet class loader.
				MethodHandle handle = MethodHandles.privateLookupIn(target.getClass(), MethodHandles.lookup()).unreflect(method);
				if (!Modifier.isStatic(method.getModifiers())) {
					handle = handle.bindTo(target);
				}
				try {
					return handle.invokeWithArguments(args);
				} catch (Throwable e) {
					throw new AssertionError(name, e);
				}
			}
		}
		throw new NoSuchMethodException(name);
	}

	static String text(int id) throws Exception {
		return (String) call("getText", id);
	}

	static void frames(int count) throws Exception {
		int end = i("frameTick") + count;
		long deadline = System.currentTimeMillis() + 10000L + 100L * count;
		while (i("frameTick") < end) {
			if (System.currentTimeMillis() > deadline) {
				throw new AssertionError("the game stopped drawing");
			}
			Thread.sleep(5L);
		}
	}

	static void hold(int keyCode) throws Exception {
		call("keyPressed", keyCode);
	}

	static void release() throws Exception {
		call("keyReleased", 0);
		frames(2);
	}

	/** A key held for two frames, then released, as a player's short press. */
	static void press(int keyCode) throws Exception {
		hold(keyCode);
		frames(2);
		release();
	}

	static void waitScreen(int screen) throws Exception {
		waitFor(screen, 15000L);
	}

	static void waitFor(int screen, long millis) throws Exception {
		long deadline = System.currentTimeMillis() + millis;
		while (i("screen") != screen) {
			if (System.currentTimeMillis() > deadline) {
				throw new AssertionError("screen " + i("screen") + " instead of " + screen);
			}
			Thread.sleep(5L);
		}
		// A key pressed in the frame that changed the screen would be taken as still held.
		frames(3);
	}

	/** Closes the overlays that play opens (story, hints) with the select key, as a player does. */
	static void closeOverlays() throws Exception {
		for (int k = 0; k < 20 && i("overlayId") > 0 && i("screen") == 2; k++) {
			long deadline = System.currentTimeMillis() + 5000L;
			while (i("overlayStage") != 1 && i("overlayId") > 0 && System.currentTimeMillis() < deadline) {
				Thread.sleep(5L);
			}
			press(SELECT);
			frames(12);
		}
	}

	/** Holds the first target cell of route 0 past the exit until the life-lost message starts. */
	static void targetPastTheExit() throws Exception {
		int[] colors = ((int[][]) get("cellColor"))[0];
		int[] positions = ((int[][]) get("cellPos"))[0];
		int target = 0;
		while (colors[target] != 0) {
			target++;
		}
		int exit = ((int[]) get("routeEnd"))[0] + 5 * i("cellStep");
		// The cells stand still, and no life is lost, while an overlay is up, so any is closed.
		long deadline = System.currentTimeMillis() + 30000L;
		while (i("messageType") != 3) {
			if (System.currentTimeMillis() > deadline) {
				throw new AssertionError("no life-lost message");
			}
			closeOverlays();
			positions[target] = exit;
			Thread.sleep(2L);
		}
	}

	/** Moves the cursor of the current menu down to an item and selects it. */
	static void choose(int item) throws Exception {
		int screen = i("screen");
		for (int k = 0; k < 20 && ((int[]) get("menuCursor"))[screen] != item; k++) {
			press(DOWN);
		}
		press(SELECT);
	}

	/** From the main menu: Play, New game, the tutorial skipped, the body map, then play. */
	static void newGame() throws Exception {
		toMap();
		press(SELECT);
		waitScreen(2);
	}

	/** From the main menu: Play, New game, the tutorial skipped, to the body map. */
	static void toMap() throws Exception {
		choose(0);
		waitScreen(12);
		choose(0);
		waitScreen(37);
		press(SOFT_LEFT);
		waitScreen(9);
	}

	/** Waits for the MIDlet to end, when the emulator's launcher takes its place. */
	static void waitEnd() throws Exception {
		long deadline = System.currentTimeMillis() + 10000L;
		while (MIDletBridge.getCurrentMIDlet() == midlet) {
			if (System.currentTimeMillis() > deadline) {
				throw new AssertionError("the MIDlet did not end");
			}
			Thread.sleep(10L);
		}
	}
}
