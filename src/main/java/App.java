import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class App extends MIDlet {
	public static App app;
	public static Display display;

	public App() {
		// Static so exit() can reach this MIDlet; calling exit() before construction dereferences
		// null.
		app = this;
		display = Display.getDisplay(this);

		a na = new a();
		display.setCurrent(na);
		
	} 

	public final void startApp() {
		a.a.showNotify();
	} 

	public final void pauseApp() {
		notifyPaused();
	} 

	public final void destroyApp(boolean destroy) {
		notifyDestroyed();
	}

	// Lets the main canvas clean up before the MIDlet is destroyed.
	public static final void exit() {
		a.a_15();
		// The flag is ignored; destroyApp always reports destruction.
		app.destroyApp(false);
	}
}
