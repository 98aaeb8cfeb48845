/*
 * Loads every PNG of one sheet into an array in file order, so entry i of the sheet becomes
 * images[i], which Ball indexes directly by its type.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

/**
 * A set of images read from one sheet, /<name>.bin, in the layout PuzzleCanvas.loadImageSheet
 * reads: a signed byte count, that many big-endian int sizes, then each PNG's bytes in order.
 */
public final class SpriteBank {

	public Image images[];

	/**
	 * Every caller passes (true, false); the two flags change nothing. If the sheet can't be
	 * read, images stays null, or the entries after the failure stay null.
	 */
	public void load(String name, boolean flag1, boolean flag2) {
		try {
			DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/" + name + ".bin"));
			// The count is a signed byte, so a sheet holds at most 127 images; a negative count
			// makes this array creation throw, which the catch swallows, leaving images null.
			int sizes[] = new int[stream.readByte()];

			images = new Image[sizes.length];
			// All sizes come before any image data, so they must be read first to know how many
			// bytes each PNG takes.
			for (int i = 0; i < sizes.length; i++) sizes[i] = stream.readInt();
			for (int i = 0; i < sizes.length; i++) {
				byte data[] = new byte[sizes[i]];
				PuzzleCanvas.readFully(stream, data, 0);
				images[i] = Image.createImage(data, 0, sizes[i]);
			}
			stream.close();
		} catch (Exception e) {}
	}
}
