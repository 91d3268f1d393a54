import com.nokia.mid.ui.DeviceControl;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class MainMidlet extends MIDlet   {

	public static MainMidlet instance;
	public static SplashScreen splash=null;
	public static boolean started=false;

	
	public MainMidlet() {
		instance=this;
		try {
			// Any failure loading the image is swallowed, so construction never fails on a missing
			// resource.
			SplashScreen.image = Image.createImage("/l.png");
			
		} catch (Throwable e) {}
	
	}



	public void startApp() {
		// startApp runs again after every resume, so the splash and the backlight thread are
		// created only on the first call; later calls just show the same splash again.
		if(splash==null) {
			splash=new SplashScreen();
			// keeps the backlight switched on by refreshing it periodically
			new Thread(){ public final void run(){while(true)
					{
					DeviceControl.setLights(0, 100);
					try {
						Thread.sleep(5*1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					}					
					}}.start();
		}
		
		Display.getDisplay(instance).setCurrent(splash);	
	}


	public void pauseApp() {}


	public void destroyApp(boolean arg0) {
		splash.dispose();
	}

	/**
	 * Calls destroyApp itself because notifyDestroyed does not invoke it.
	 */
	public static void quit () {
		instance.destroyApp(true);
		instance.notifyDestroyed();
	}
}
