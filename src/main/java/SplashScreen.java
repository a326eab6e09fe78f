import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * This class is for displaying a splash screen at the start of an application, and doing
 * other initialisation of the main application while the splash screen is displayed.
 * The class starts the initialisation on a separate thread from its constructor, then after
 * a short period of time (or if the user dismisses the splash screen by pressing a key), it
 * displays the running game.
 */
class SplashScreen extends Canvas implements Runnable {
	/** the owning MIDlet */
	private final DHMidlet midlet;
	/** image to display on the splash screen */
	private Image splashImage;
	/** value to indicate if the splash screen has been dismissed yet */
	private volatile boolean dismissed = false;

	/**
	 * Constructor.
	 * Loads the splash screen image and uses another thread to do the
	 * initialisation and then switch to the running game.
	 * @param midlet the main application MIDlet
	 */
	SplashScreen(DHMidlet midlet)
	{
		this.midlet=midlet;
		setFullScreenMode(true);
                splashImage = DHMidlet.createImage("/p.png");
		// Initialisation runs on its own thread, so the splash can paint and take keys meanwhile.
		new Thread(this).start();
	}

	/**
	 * Method will be called by initialisation thread.
	 * Initialises the MIDlet, waits half a second and then
	 * dismisses the splash screen.
	 */
	public void run()
	{
		// If a key dismisses first, splashScreenDone calls init too. init's lock makes that call
		// wait until this one finishes.
		midlet.init();
		// keep the splash screen up for a moment
		synchronized (this) {
			// Nothing notifies this monitor, so the wait is a fixed half second. wait releases the
			// lock, letting a key press call dismiss meanwhile.
			try { 
				wait(500);
			} catch(InterruptedException e) {
			}
		}
		dismiss();
	}

	/**
	 * Render the background and border, and the splash screen image
	 * if it has not already been rendered
	 */
	public void paint(Graphics g)
	{
		int w = getWidth();
		int h = getHeight();
		g.setColor(0xffffff);
		g.fillRect(0, 0, w, h);
		g.setColor(0xff0000); 
		g.drawRect(1, 1, w-2, h-2);
    	if (splashImage != null) {
			g.drawImage(splashImage, w / 2, h / 2, Graphics.HCENTER | Graphics.VCENTER);
			// Drawn once and then dropped, so later repaints show only the background and border.
			splashImage = null;
		}
	}

	/**
	 * Key event handler.
	 * This is used to allow the user to switch from the splash screen to the
	 * main application at any time (without having to wait for some specific
	 * timeout period).
	 */
	public void keyPressed(int keyCode)
	{
		dismiss();
	}

	/**
	 * Helper function to dismiss the splash screen.
	 * This function checks if the splash screen has already been dismissed
	 * (to avoid running the dismissal method multiple times), and if it hasn't
	 * then it calls the midlet's method to display the main application.
	 */
	private synchronized void dismiss() {
		// Both the timer thread and a key press get here. The flag makes the game start only once.
		if (!dismissed) {
		// mark as dismissed so it won't run again
			dismissed = true;
			midlet.splashScreenDone();
		}
	}
}
