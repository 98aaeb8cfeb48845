/*
 * Starts the game once and keeps the running MIDlet in a static field, which the tests use to
 * reach its Display; pausing does nothing, and destroyApp only tells the phone the MIDlet has
 * ended.
 */
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the phone starts. It creates the one PuzzleCanvas, which shows itself and runs the
 * game loop until it calls destroyApp.
 */
public final class Main extends MIDlet {

	public static Main midlet;

	public void startApp() {
		// The phone calls startApp again after a pause; the game is created only once.
		if (midlet != null) return;
		midlet = this;
		new PuzzleCanvas();
	}

	public void pauseApp() {
	}

	/** Called by PuzzleCanvas.run when its loop ends, and by the phone when it closes the MIDlet */
	public void destroyApp(boolean unconditional) {
		notifyDestroyed();
	}
}
