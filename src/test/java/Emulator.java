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
			Headless.main(new String[] { "--usesystemclassloader", "--resizableDevice", "360", "640", midletClass });
		}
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

	/** Waits until the event thread has handled everything queued before this call. */
	public static void sync() {
		CountDownLatch done = new CountDownLatch(1);
		display().getDisplay().callSerially(done::countDown);
		try {
			if (!done.await(10, TimeUnit.SECONDS)) throw new AssertionError("event thread stuck");
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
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

	/** From the program's start: answers the sound question, skips the splash screens and waits for the main menu. */
	public static void toMenu() {
		start("MainMidlet");
		waitState(20);
		press(-7);
		while (GameScreen.screenState != 3) {
			press(53);
			sync();
		}
	}

	private static DisplayAccess display() {
		MIDletAccess a = MIDletBridge.getMIDletAccess();
		return a == null ? null : a.getDisplayAccess();
	}
}
