/*
 * MIDlet entry point keeping static handles to itself and one DictionaryCanvas, which the
 * constructor builds and startApp shows.
 */
import javax.microedition.midlet.MIDlet;

public final class dict extends MIDlet {

	static dict instance;
	static DictionaryCanvas canvas;

	public dict() {
		instance = this;
		canvas = new DictionaryCanvas();
	}

	public void destroyApp(boolean unconditional) {
		notifyDestroyed();
	}

	public void pauseApp() {
		notifyPaused();
	}

	/**
	 * Relies on the constructor having already set instance.
	 */
	static public void exit() {
		instance.destroyApp(true);
		instance.notifyDestroyed();
		instance = null;
	}

	public void startApp() {
			canvas.showScreen();
	}

}
