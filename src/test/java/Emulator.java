import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs a MIDlet in MicroEmulator's Headless emulator (no window) inside the test JVM, and sends it
 * input the way the emulator's own window does: through the display's event queue, so keys and
 * touches are handled on the emulator's event thread, in order with the game's callSerially calls.
 * The emulator can be started only once per JVM: every test class in a JVM shares that one MIDlet.
 */
public final class Emulator {

	private static boolean started;

	/** Starts the MIDlet (only on the first call in this JVM) and waits until it shows a screen. */
	public static synchronized void start(String midletClass) {
		if (!started) {
			started = true;
			// The 360x640 device matches the screen size the game lays out for.
			Headless.main(new String[] { "--usesystemclassloader", "--resizableDevice", "360", "640", midletClass });
		}
		// Also waits on later calls, so each test class starts with a screen shown.
		waitFor(() -> current() != null, 20000);
	}

	/** The screen the MIDlet shows now, or null. */
	public static Displayable current() {
		DisplayAccess d = display();
		return d == null ? null : d.getCurrent();
	}

	public static void keyPress(int keyCode) { display().keyPressed(keyCode); }

	public static void keyRelease(int keyCode) { display().keyReleased(keyCode); }

	public static void pointerPress(int x, int y) { display().pointerPressed(x, y); }

	public static void pointerRelease(int x, int y) { display().pointerReleased(x, y); }

	public static void pointerDrag(int x, int y) { display().pointerDragged(x, y); }

	/** Waits until the event thread has handled everything queued before this call. */
	public static void sync() {
		onEventThread(() -> { });
	}

	/** Runs the action on the emulator's event thread, between two ticks of the game, and waits for it. */
	public static void onEventThread(Runnable action) {
		CountDownLatch done = new CountDownLatch(1);
		Throwable[] failure = new Throwable[1];
		// callSerially runs after the events already queued, which is what sync relies on.
		display().getDisplay().callSerially(() -> {
			try {
				action.run();
			} catch (Throwable t) {
				// Caught here and rethrown on the test thread, so a failed assertion inside the
				// action fails the test.
				failure[0] = t;
			} finally {
				done.countDown();
			}
		});
		try {
			if (!done.await(10, TimeUnit.SECONDS)) throw new AssertionError("event thread stuck");
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
		if (failure[0] != null) throw new AssertionError(failure[0]);
	}

	/** Calls the game's (private) GameScreen method of that name on the event thread and returns its result. */
	public static Object call(String name, Object... args) {
		Object[] result = new Object[1];
		onEventThread(() -> result[0] = invoke(name, args));
		return result[0];
	}

	/** Calls the game's (private) GameScreen method of that name in this thread. */
	public static Object invoke(String name, Object... args) {
		for (Method m : GameScreen.class.getDeclaredMethods()) {
			// Matches by name and argument count only; the first declared match is used.
			if (m.getName().equals(name) && m.getParameterCount() == args.length) {
				m.setAccessible(true);
				try {
					// Called on MainMidlet.mainCanvas, which exists only after start has run.
					return m.invoke(MainMidlet.mainCanvas, args);
				} catch (ReflectiveOperationException e) {
					throw new RuntimeException(e);
				}
			}
		}
		throw new AssertionError("no method " + name);
	}

	/** Polls the condition every 10 ms; fails the test if it is not true within timeoutMs. */
	public static void waitFor(BooleanSupplier condition, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out after " + timeoutMs + " ms");
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Presses and releases a key, then waits until the game has handled both. */
	public static void press(int keyCode) {
		keyPress(keyCode);
		keyRelease(keyCode);
		sync();
	}

	/** Touches the screen at x, y and lifts, then waits until the game has handled it. */
	public static void tap(int x, int y) {
		pointerPress(x, y);
		pointerRelease(x, y);
		sync();
	}

	/** Waits until the game shows the given state. */
	public static void waitState(int state) {
		waitFor(() -> GameScreen.screenState == state, 20000);
	}

	/** From the program's start: answers the sound question (sound off), skips the splash screens and waits for the main menu. */
	public static void toMenu() {
		start("MainMidlet");
		if (GameScreen.screenState == 20) {
			// -7 is the right soft key, which answers the sound question with sound off.
			press(-7);
		}
		// A tap skips each splash (states 1, 2, 17) and does nothing at that spot of the menu.
		while (GameScreen.screenState != 3) {
			tap(180, 100);
		}
	}

	/** From the program's start: a new game at the given level (0-3), in play (state 6) after its intro and script. */
	public static void newGame(int level) {
		toMenu();
		while (GameScreen.cursorIndex != 1) {
			// 52, 53, 54 and 56 are the key codes for the digits 4, 5, 6 and 8.
			press(52);
		}
		press(53);
		waitState(9);
		while (GameScreen.levelIndex != level) {
			press(56);
		}
		press(53);
		waitState(14);
		press(53);
		waitFor(() -> GameScreen.screenState == 24, 20000);
		press(53);
		waitState(6);
	}

	private static DisplayAccess display() {
		MIDletAccess a = MIDletBridge.getMIDletAccess();
		return a == null ? null : a.getDisplayAccess();
	}
}
