import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet keeps its own instance and the one canvas in statics so other classes can reach them
 * without passing references.
 */
public final class GloftASR3 extends MIDlet {

	static GloftASR3 instance = null;

	static ResourceLoader gameCanvas = null;
	static Display display = null;

	public GloftASR3() {
		instance = this;
		gameCanvas = new ResourceLoader();
		// The canvas is made current in startApp only. MicroEmulator answers a second setCurrent
		// of the canvas that is already current with hideNotify after showNotify, and hideNotify
		// suspends the loop until the next showNotify.
		// The canvas runs its own loop on a separate thread, started once here rather than in
		// startApp, which may be called again after a pause.
		new Thread(gameCanvas).start();
	}

	public void startApp() {
		display = Display.getDisplay(this);
		display.setCurrent(gameCanvas);
		if (gameCanvas.suspended) {
			gameCanvas.resumeGame();
		}
	}

	public void pauseApp() {
		notifyPaused();
	}

	public void destroyApp(boolean unconditional) {
		if (gameCanvas != null) {
		}
		Display.getDisplay(this).setCurrent(null);
		notifyDestroyed();
		gameCanvas = null;
	}

}
