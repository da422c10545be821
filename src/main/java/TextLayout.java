/**
 * The most recently constructed layout becomes instance.
 */
final class TextLayout {

	public static TextLayout instance;

	String text;

	// index of the first character of each line
	short[] lineStarts;

	short charCount, lineCount, visibleLines;

	byte flags;

	int lineWidth, lineLimit;

	short cursor;

	public TextLayout() {
		instance = this;
	}

	// break text into lines that fit the given width and count the lines that fit the height
	final void layout(String text, short width, short height, byte flags) {
		this.text = text;
		char[] textData = this.text.toCharArray();

		lineWidth = width;
		lineLimit = height;
		this.flags = flags;
		// Each entry is one line, so a layout holds at most 255 lines. A word holds at most 50
		// characters. Going past either limit throws and ends the layout early.
		lineStarts = new short[255];
		cursor = 0;
		lineCount = 0;
		visibleLines = 0;
		charCount = (short) textData.length;

		char[] wordBuffer = new char[50];
		int totalHeight = 0;

		try {
			for (int c = 0; c < charCount; c++) {
				// There is one entry per line, so lineCount counts all lines, visible or not.
				lineStarts[lineCount] = (short) c;
				int currentWidth = 0;
				boolean endOfLine = false;

				while (true) {
					// extract word from the rest of the string into a buffer
					int wordCharCount = 0;

					while (true) {
						if (c >= charCount) {
							endOfLine = true;
							break;
						}
						if (textData[c] == ' ') {
							break;
						}
						if (textData[c] == '\n' || textData[c] == 0) {
							endOfLine = true;
							break;
						}

						wordBuffer[wordCharCount] = textData[c];
						wordCharCount++;
						c++;
					}

					// A word at the start of a line is always kept, even if it is wider than
					// width. Otherwise the space advance is added first. On overflow c is rewound
					// to one before the word, so the for loop's c++ starts the next line at that
					// word.
					int thisWordWidth = GlyphFont.instance.measureText(wordBuffer, null,
							wordCharCount, 0);

					// unless the word is at the start of a line, see if it will fit
					// after a space
					if (currentWidth != 0
							&& (currentWidth += GlyphFont.instance.getCharAdvance()) + thisWordWidth > width) {
						// put word back into string
						c -= wordCharCount + 1;

						// no further word can fit on this line, go to next line
						break;
					}

					currentWidth += thisWordWidth;

					if (endOfLine) {
						break;
					}

					// Skips the space. When endOfLine is set, the for loop's c++ skips the newline
					// or terminator instead.
					c++;
				}

				// the line is visible if it still fits within the text layout's bounds
				if ((totalHeight += GlyphFont.instance.getLineHeight()) <= height) {
					// Example: a line height of 12 and a height of 40 give 3 visible lines. Later
					// lines are still laid out.
					visibleLines++;
				}

				lineCount++;
			}
		} catch (Exception e) {
			// text that overruns the buffers is cut off
		}
	}

	// change the position of the text cursor
	final void advanceCursor( short delta) {
		// The cursor stays in 0 to lineCount - visibleLines + 1. Example: 10 lines with 4 visible
		// allow 0 to 7.
		cursor += delta;
		if (cursor < 0) {
			cursor = 0; // beginning of text
		} else if (cursor > lineCount - visibleLines + 1) {
			cursor = (short) (lineCount - visibleLines + 1); // end of text
		}
	}

	/**
	 * Clamps the same way as advanceCursor and returns the clamped cursor.
	 */
	final int advanceCursorBy(int delta) {
		cursor += delta;
		if (cursor < 0) {
			cursor = 0; // beginning of text
		} else if (cursor > lineCount - visibleLines + 1) {
			cursor = (short) (lineCount - visibleLines + 1); // end of text
		}
		
		return cursor;
	}

	// draw the text from the cursor line on and return the resulting line index
	final byte draw(int x, int y) {
		// Drawing begins at the first character of line cursor.
		byte position = GlyphFont.instance.drawWrapped(text, x, y, lineWidth,
				lineLimit, flags, lineStarts[cursor]);
		// The cast to byte wraps sums above 127.
		return (byte) (cursor + (position - 1));
	}

	public final short getLineCount() {
		return lineCount;
	}

	public final short getCursor() {
		return cursor;
	}
}
