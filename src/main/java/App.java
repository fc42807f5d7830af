/*
 * MIDlet entry point that stores itself and its Display in static fields, shows a GameCanvas when
 * constructed, and routes start and exit through that canvas.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class App extends MIDlet {
	public static App instance;
	public static Display display;

	public App() {
		instance = this;
		display = Display.getDisplay(this);

		display.setCurrent(new GameCanvas());
		
	} 

	public final void startApp() {
		// Runs on first start and on each resume after pauseApp.
		GameCanvas.instance.showNotify();
	} 

	public final void pauseApp() {
		notifyPaused();
	} 

	public final void destroyApp(boolean destroy) {
		notifyDestroyed();
	}

	// Lets the main canvas clean up before the MIDlet is destroyed.
	public static final void exit() {
		GameCanvas.stopMusic();
		// destroyApp ignores its flag and always calls notifyDestroyed.
		instance.destroyApp(false);
	}
}
