/*
 * Loads a localized word list from one resource: loadBabbleFile reads the whole file into fileData
 * and opens reader over it. loadLanguage then fetches words 0 to 128 through readWord into the
 * static words array and drops the reader and buffer. After that only getWord works, because
 * readWord needs the reader that loadBabbleFile sets.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

final class LanguageBundle {

    public static String[] words = new String[129];
    static byte[] fileData;
    static byte languageIndex = 0;
    protected static DataInputStream reader;
    public static final String[] languageCodes = new String[]{""};
    static final String[][] languageNames = new String[][]{
            {"ENGLISH"}
    };

    public final void loadLanguage(int pref) {
        loadBabbleFile("/language", null, pref);

        for (int i = 0; i < 129; i++) {
            words[i] = readWord(i);
        }
        reader = null;
        fileData = null;
        System.gc();
    }

    public static final String getWord(int index) {
        return words[index];
    }

    public static final void loadBabbleFile(String fileName, String module, int languageIndex) {
        try {
            LanguageBundle.languageIndex = 0;
            int length;
            InputStream fis = Runtime.getRuntime().getClass().getResourceAsStream(fileName + "." + languageCodes[0]);
            DataInputStream is = new DataInputStream(fis);
            // The file starts with a 4-byte length; the loop below repeats read until that many
            // bytes are in fileData.
            LanguageBundle.fileData = new byte[(length = is.readInt())];
            int bytesRead = 0;
            while ((bytesRead += is.read(LanguageBundle.fileData, bytesRead, length - bytesRead)) < length) {
;
            }
            is.close();
        } catch (IOException ex) {
            System.out.println("ERROR: Couldn't load babble file." + ex);
        }
        reader = new DataInputStream(new ByteArrayInputStream(fileData));
    }

    public static final String readWord(int index) {
        try {
            int offset = 0;
            // Word 0 is the language name from languageNames rather than from the file.
            if (index <= 0) {
                return languageNames[index][languageIndex];
            }
            index--;
            // The body begins with 4-byte offsets, one for each word from 1 on: word n reads the
            // offset at (n - 1) * 4, skips that many bytes past it plus 2 more, and reads a
            // modified-UTF-8 string. reset first returns to the start of fileData.
            reader.reset();
            reader.skip(index << 2);
            offset = reader.readInt();
            reader.skip(offset);
            reader.skip(2);
            return reader.readUTF();
        } catch (IOException ex) {
            System.out.println("Couldn't find word " + index + " " + ex);
        }
        return null;
    }

}
