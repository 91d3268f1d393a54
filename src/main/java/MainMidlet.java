import com.nokia.mid.ui.DeviceControl;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class MainMidlet extends MIDlet {

	public static MainMidlet instance;
	public static GameScreen mainCanvas = null;
	public static boolean started = false;
	// When set, GameScreen wraps text with TextWrapper.wrapChars instead of wrap.
	public static boolean useAlternateWrap = false;
	
	public MainMidlet() {
		instance = this;
		try {
			// Any failure loading the image is swallowed, so construction never fails on a missing
			// resource.
			GameScreen.titleImage = Image.createImage("/l.png");
		}
		catch (Throwable t) { }
	}
	
	public void startApp() {
		
		// Only the first start builds the canvas and the backlight thread; a resume after pauseApp
		// reuses both, so a second start never spawns another thread.
		if (mainCanvas == null) {
			mainCanvas = new GameScreen();
			// Keeps the display backlight on by refreshing it every few seconds
	        new Thread() {
	            @Override
	            public final void run() {
	                // Loops forever with no exit check, so it keeps running until the MIDlet is
	                // destroyed.
	                while (true) {
	                    DeviceControl.setLights(0, 100);
	                    try {
	                        Thread.sleep(5000);
	                    } catch (InterruptedException e) {
	                        e.printStackTrace();
	                    }
	                }
	            }
	        }.start();
		}
		Display.getDisplay(instance).setCurrent(mainCanvas);
	}
	
	public void pauseApp() { }
	
	public void destroyApp(boolean unconditional) {
		// Releases the canvas's players; there is no canvas yet if the MIDlet is destroyed before it starts.
		if (mainCanvas != null) {
			mainCanvas.stopMusic();
		}
	}
	
	/**
	 * Requires the constructor to have run, since it uses instance.
	 */
	public static void exit() {
		instance.destroyApp(true);
		instance.notifyDestroyed();
	}

	/**
	 * Calls destroyApp itself because notifyDestroyed does not invoke it.
	 */
	public static void quit () {
		instance.destroyApp(true);
		instance.notifyDestroyed();
	}

	public static boolean exiting = false;
	
}
