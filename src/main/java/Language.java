/*
 * Reads a UTF-8 resource one character at a time into lines, turning each backslash-n pair into a
 * real line break as it goes. texts is replaced only after the whole file is read, so a read that
 * throws leaves the earlier array in place.
 */
import java.io.InputStreamReader;
import java.util.Vector;

/**
 * The game's texts, one a line of a UTF-8 resource, indexed from 0 by line. The two characters
 * "\n" in a line stand for a line break.
 */
public final class Language {

	public static String texts[];

	public static void load(String path) throws Exception {
		InputStreamReader reader = new InputStreamReader(Language.class.getResourceAsStream(path), "UTF-8");
		Vector lines = new Vector();
		StringBuffer line = new StringBuffer();
		int c;

		while ((c = reader.read()) != -1) {
			if (c == '\n') {
				lines.addElement(line.toString());
				line.setLength(0);
			} else if (c == 'n' && line.length() > 0 && line.charAt(line.length() - 1) == '\\') {
				// The backslash was already appended, so it is overwritten in place rather than a
				// break being appended.
				line.setCharAt(line.length() - 1, '\n');
			} else {
				line.append((char) c);
			}
		}
		reader.close();
		// A last line without a line break still counts.
		if (line.length() > 0) lines.addElement(line.toString());

		String loaded[] = new String[lines.size()];
		lines.copyInto(loaded);
		texts = loaded;
	}
}
