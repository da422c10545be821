/*
 * Reads a length-prefixed text resource into memory and pulls strings from it by index through an
 * offset table. reload fills the 128 cached words, then drops the buffer, so getString serves the
 * cache; readWord needs load first for indices above zero.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

final class StringLoader {

	// text buffers
	public static String[] words = new String[128];
	static byte[] data;

	// current language
	static byte languageIndex = 0;

	// stream of the text data stored in the game data file
	protected static DataInputStream stream;

	public static final String[] languages = { "en-GB" };

	static final String[][] languageNames = { { "ENGLISH" } };

	// switch language
	public final void reload(int index) {
		load("/language", null, index);

		// reload all strings
		for (int i = 0; i < 128; i++) {
			words[i] = readWord(i);
		}

		// free space
		stream = null;
		data = null;
		System.gc();
	}

	public static final String getString(int index) {
		return words[index];
	}

	// direct reading functions

	public static final void load(String header, String extension, int index) {
		try {
			languageIndex = 0;

			// Builds the name from header, a dot and the language code, so "/language" becomes
			// "/language.en-GB".
			extension = ".".concat(languages[languageIndex]);
			
			InputStream inputStream = Runtime.getRuntime().getClass()
					.getResourceAsStream(header.concat(extension));

			DataInputStream dataStream = new DataInputStream(
					inputStream);

			int bytesRead = 0;
			// The first int is the byte count; read may return fewer bytes, so the loop repeats
			// until filled.
			data = new byte[dataStream.readInt()];
			while (true) {
				bytesRead += dataStream.read(data, bytesRead,
						data.length - bytesRead);

				if (bytesRead >= data.length) {
					break;
				}
			}
			dataStream.close();

		} catch (IOException ioe) {
			System.out.println("ERROR: Couldn't load babble file." + ioe);
		}

		stream = new DataInputStream(new ByteArrayInputStream(data));
	}

	public static final String readWord(int index) {
		try {
			int offset = 0;

			// Index zero comes from languageNames; higher indices shift down one into the table.
			if (index <= 0) {
				return languageNames[index - offset][languageIndex];
			} else {
				index--;
			}

			// Rewinds to the data start; entries are four bytes, so index 3 reads bytes 8 to 11,
			// an offset counted from byte 12.
			stream.reset();

			// move to entry
			stream.skip(index << 2);

			// extract offset
			stream.skip(stream.readInt());

			// move to string
			stream.skip(2);

			String word = null;

			// read string
			word = stream.readUTF();

			return word;

		} catch (IOException ioe) {
			System.out.println("Couldn't find word " + index + " " + ioe);
			return null;
		}
	}
}
