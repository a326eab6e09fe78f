/*
 * Drives the MIDlet lifecycle: the first startApp shows a SplashScreen, whose thread calls init
 * and then splashScreenDone to show and start the GMCanvas. Later startApp and pauseApp calls
 * restart or stop that canvas only when it is the current screen. init builds the canvas and the
 * Dictionary once and hands the dictionary to GMCanvas through its static field.
 */
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class DHMidlet extends MIDlet {
	private GMCanvas gmCanvas;
	private Dictionary dict;

	private boolean initDone=false;

	public String sizeProperty;

	public DHMidlet() {
		System.out.println("constructor");
	}

	public void startApp() {
		System.out.println("startApp in Midlet");
		Displayable c= Display.getDisplay(this).getCurrent();
		// A null current screen means the first start, before init has run.
		if (c==null) {
			Display.getDisplay(this).setCurrent(new SplashScreen(this));
		}
		else {
			if (c==gmCanvas) gmCanvas.start();
			Display.getDisplay(this).setCurrent (c);
		}
	}

	public void pauseApp() {
		if (Display.getDisplay(this).getCurrent()==gmCanvas) gmCanvas.stop();
	}

	public void destroyApp(boolean unconditional) {
		if (gmCanvas!=null) {
			gmCanvas.storeGame(true);
			gmCanvas.stop();
			SW.connectThread=null; //kill the connection client thread if its running
		}
	}

	private void quit() {
		destroyApp(false);
		notifyDestroyed();
	}

	/**
	 * Synchronized with the initDone guard, so the splash thread and splashScreenDone, which both
	 * call it, build the canvas and dictionary only once.
	 */
	public synchronized void init() {
		System.out.println("Initialising");
		if (!initDone) {
			initDone=true;
			
			sizeProperty = getAppProperty("MIDlet-For-ScreenSize");
					
			gmCanvas = new GMCanvas(this);
			dict = new Dictionary(
					gmCanvas,
					System.getProperty("microedition.locale"),
					System.getProperty("microedition.encoding")
			);
			GMCanvas.dict=dict;
		}
	}

	/**
	 * This method is called by the SplashScreen after it has finished
	 * displaying, or by the key press event handler of the SplashScreen.
	 */
	void splashScreenDone() {
		init();
		Display.getDisplay(this).setCurrent (gmCanvas);
		gmCanvas.start();
	}

	/**
	 * Switches back to the GameCanvas.
	 */
	void setGameDisplay() {
		Display.getDisplay(this).setCurrent(gmCanvas);
	}

	/**
	 * Quits the application.
	 */
	void menuListQuit() {
		quit();
	}

	/**
	 * Returns null when the resource cannot be read, so callers must check the result.
	 */
	static Image createImage(String s) {
		Image img=null;
		try {
			img = Image.createImage(s);
		} catch(IOException e) {
			System.out.println("Error loading Image "+s+" "+e.getMessage());
		}
		return img;
	}	
}
