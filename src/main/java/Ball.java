/*
 * Holds one ball's kind plus its target and drawn positions, and draws its image each frame
 * through the shared static Graphics, which must be set before update runs; init takes the image
 * array from a SpriteBank, and setType also restarts the count that limits how long a removed ball
 * is drawn.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One ball of the board. x, y is where it belongs; shownX, shownY where it is drawn, which
 * PuzzleCanvas.updateGame eases toward x, y. Types 0..4 are live kinds; 6 and up is the removed
 * look of kind type - 6.
 */
public final class Ball {

	/** Where balls are drawn; initGame sets it */
	public static Graphics g;

	/**
	 * type indexes images directly, so the bank needs an image at every value a ball takes,
	 * removed looks included.
	 */
	public int x, y, shownX, shownY, type;
	/** Frames left to draw while removed */
	private int removedFrames;
	private Image images[];

	/** The flag changes nothing; every caller passes false. */
	public void init(SpriteBank bank, int type, boolean flag) {
		images = bank.images;
		setType(type, flag);
	}

	/** The flag changes nothing; every caller passes false. */
	public void setType(int type, boolean flag) {
		this.type = type;
		// A removed ball shows its removed look for four frames.
		removedFrames = 4;
	}

	/** Draws the ball; a removed one only for its first few frames */
	public void update() {
		// Each setType resets the count to 4, so a removed ball is drawn on four more update calls
		// and then skipped.
		if (type >= 6) {
			if (removedFrames == 0) return;
			--removedFrames;
		}
		g.drawImage(images[type], shownX, shownY, Graphics.TOP | Graphics.LEFT);
	}
}
