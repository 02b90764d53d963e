import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The MIDlet: creates the game, shows it and sets its loop going. */
public final class Game extends MIDlet {
	private Engine engine;

	protected void startApp() {
		// startApp runs again after every pause, so only the first call builds the engine, shows
		// it and starts its loop.
		if (engine == null) {
			engine = new Engine(this);
			Display.getDisplay(this).setCurrent(engine);
			engine.start();
		}
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		Engine.quit();
	}
}
