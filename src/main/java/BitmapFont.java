/*
 * Draws word-wrapped text from one bitmap strip image that holds three 5-pixel rows of glyphs.
 * Each character maps to a glyph code. load turns the per-code widths into x offsets inside the
 * image, and measureChar and measureText give codes and pixel widths. drawParagraphs wraps words
 * into lines and draws each glyph by clipping to its cell, then drawing the whole image shifted so
 * that glyph lands in the cell. The constructor publishes BitmapFont.instance and fills the
 * offsets that drawing reads, so it must run before either is used.
 */
import javax.microedition.lcdui.Image;

final class BitmapFont {

    public static BitmapFont instance;
    Image image;
    /**
     * Pixel metrics; getCharAdvance combines them into the gap between words and getLineAdvance
     * into the step between lines.
     */
    byte lineHeight, spaceWidth, letterSpacing, lineGap;
    /**
     * Scratch buffers reused by drawParagraphs: one word's characters and the glyph codes of one
     * line, each with room for 100 entries.
     */
    char[] wordBuffer;
    byte[] codeBuffer;
    short[] offsets;
    /**
     * Glyph width in pixels for each code 0 to 70; codes 0 to 31 lie in the image's first row, 32
     * to 53 in the second and 54 to 70 in the third.
     */
    byte[] widths = new byte[]{
            1, 3, 5, 3, 3, 4, 1, 2, 2, 3, 3, 2, 3, 1, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 1, 2, 3, 3, 3, 3, 4,
            3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 5, 4, 3, 3, 3, 3, 3, 3, 3, 3,
            5, 3, 3, 3, 3, 5, 3, 5, 3, 1, 3, 4, 3, 3, 3, 3, 3
    };
    
    /**
     * glyphOffsets gives the x of each group cell placed after code 70 in the image;
     * groupWidths[0] is the accent width and the rest copy the widths of codes 32, 36, 40, 46 and
     * 52, which 'a', 'e', 'i', 'o' and 'u' map to.
     */
    short[] glyphOffsets = new short[6];
    byte[] groupWidths = new byte[6];
    /**
     * Entry i stands for code 66 + i; i / 5 picks the base group and i % 5 the accent kind that
     * drawParagraphs draws.
     */
    private static final char[] specialChars = new char[]{
    };
    private static final byte[] accentOffsets = new byte[]{
    };

    final byte getCharAdvance() {
        return (byte) (spaceWidth + letterSpacing);
    }

    final byte getLineAdvance() {
        return (byte) (lineHeight + lineGap);
    }

    public BitmapFont(Image image) {
        BitmapFont.instance = this;
        wordBuffer = new char[100];
        codeBuffer = new byte[100];
        offsets = new short[widths.length];
        load(image);
    }

    final void load(Image image) {
        // Offsets are running sums of widths within a row and restart at 0 for codes 32 and 54,
        // the first glyphs of the second and third rows; e.g. offsets[2] = 1 + 3 = 4.
        offsets[1] = offsets[0] = 0;
        for (int i = 0; i < widths.length - 1; i++) {
            offsets[i + 1] = (short) (offsets[i] + widths[i]);
            if (i == 31 || i == 53) {
                offsets[i + 1] = 0;
            }
        }
        groupWidths[0] = 3;
        groupWidths[1] = widths[32];
        groupWidths[2] = widths[36];
        groupWidths[3] = widths[40];
        groupWidths[4] = widths[46];
        groupWidths[5] = widths[52];
        // Group cells start right after the last glyph of the third row and sit side by side.
        glyphOffsets[0] = (short) (offsets[offsets.length - 1] + widths[widths.length - 1]);
        for (int i = 1; i < glyphOffsets.length; i++) {
            glyphOffsets[i] = (short) (glyphOffsets[i - 1] + groupWidths[i - 1]);
        }
        setSpacing((byte) 4, (byte) 1, (byte) 3);
        setImage(image, 0x00ffffff);
    }

    final void setImage(Image img, int transp) {
        image = img;
        // Five pixels matches the row step that drawParagraphs subtracts to reach the second and
        // third rows.
        lineHeight = 5;
    }

    final void setSpacing(byte space, byte letter, byte gap) {
        spaceWidth = space;
        letterSpacing = letter;
        lineGap = gap;
    }

    /**
     * Returns the pixel width of c and, when buffer is non-null, stores its code at buffer[offset
     * + len]. Lowercase and uppercase share codes 32 to 57 ('a' - 65 and 'A' - 33 both give 32);
     * an unmapped character keeps code 127 and the space width.
     */
    final int measureChar(char c, byte[] buffer, int offset, int len) {
        int code = 127;
        byte w;
        if (c >= 'a' && c <= 'z') {
            code = c - 65;
        } else if (c >= '!' && c <= '^') {
            code = c - 33;
        } else if (c >= '{' && c <= '~') {
            code = c - 61;
        } else if (c == 161 || c >= 191) {
            if (c > 191 && c < 223) {
                c += 32;
            }
            for (int i = 0; i < specialChars.length; i++) {
                if (specialChars[i] == c) {
                    if (buffer != null) {
                        buffer[offset + len] = (byte) (66 + i);
                    }
                    // The first five entries have their own cells at codes 66 to 70; later ones
                    // take the width of their base group.
                    if (i < 5) {
                        return widths[66 + i];
                    } else {
                        return groupWidths[i / 5];
                    }

                }
            }
        }
        if (code == 127) {
            w = spaceWidth;
        } else {
            w = widths[code];
        }
        if (buffer != null) {
            buffer[offset + len] = (byte) code;
        }
        return w;
    }

    /**
     * Adds letterSpacing between glyphs but not after the last one; e.g. two 3-pixel glyphs with
     * spacing 1 give 7. Codes land at buffer[i + offset], so offset is where this word starts in
     * the line's code buffer.
     */
    final int measureText(char[] text, byte[] buffer, int len, int offset) {
        int w = 0;
        for (int i = 0; i < len; i++) {
            if (buffer != null) {
                w += measureChar(text[i], buffer, i, offset);
            } else {
                w += measureChar(text[i], null, i, offset);
            }
            w += letterSpacing;
        }
        w -= letterSpacing;
        return w;
    }

    /**
     * Sets the wrap width from align: 0 runs from x to the right edge, 1 treats x as the right
     * edge, and 2 uses the full screen width. The height handed on is the space from y to the
     * bottom of the screen.
     */
    final byte layoutText(String text, int x, int y, byte align, int height) {
        int width;
        switch (align) {
            case 0:
                width = GameView.instance.screenWidth - x;
                break;
            case 1:
                width = x;
                break;
            case 2:
                width = GameView.instance.screenWidth;
                break;
            default:
                width = GameView.instance.screenWidth - x;
        }
        return drawParagraphs(text, x, y, width, GameView.instance.screenHeight - y, align, 0);
    }

    /**
     * Each pass of the outer loop lays out and draws one line starting at index, then moves down
     * by lineHeight + lineGap. It stops at the end of text or when another line would end more
     * than height below y, and it returns one more than the number of lines after which another
     * line still fitted.
     */
    final byte drawParagraphs(String text, int x, int y, int width, int height, byte paragraphAlign, int start) {
        char[] charArray = text.toCharArray();
        int length = charArray.length;
        int rowWidth = 0;
        int rowY = y;
        int paragraphCount = 0;
        for (int index = start; index < length; index++) {
            int lineWidth = 0;
            int codeCount = 0;
            while (true) {
                boolean breakLine = false;
                int wordLen = 0;
                // Collects the next word: a space ends the word and leaves index on the space,
                // while end of text, newline or NUL also end the line.
                while (true) {
                    if (index >= length) {
                        breakLine = true;
                        break;
                    }
                    if (charArray[index] == 32) {
                        break;
                    }
                    if (charArray[index] != 10 && charArray[index] != 0) {
                        wordBuffer[wordLen] = charArray[index];
                        ++wordLen;
                        ++index;
                    } else {
                        breakLine = true;
                        break;
                    }
                }
                int wordWidth = measureText(wordBuffer, codeBuffer, wordLen, codeCount);
                if (lineWidth != 0) {
                    lineWidth += spaceWidth + letterSpacing;
                    // A word that does not fit goes to the next line: index steps back to just
                    // before the word, so the outer loop's increment lands on its first character.
                    // The first word of a line is kept even if it is wider than width.
                    if (lineWidth + wordWidth > width) {
                        lineWidth -= spaceWidth + letterSpacing;
                        index -= wordLen + 1;
                        break;
                    }
                }
                codeCount += wordLen;
                lineWidth += wordWidth;
                // Code 127 after each word marks a space; the codes of a rejected word stay past
                // codeCount and are ignored.
                codeBuffer[codeCount] = 127;
                codeCount++;
                if (breakLine) {
                    break;
                }
                // Skips the space that ended the word.
                index++;
            }
            int glyphX;
            switch (paragraphAlign) {
                case 0:
                    glyphX = x;
                    break;
                case 1:
                    glyphX = x - lineWidth;
                    break;
                case 2:
                    // Centering subtracts half the line width; e.g. x 64 and a 20-pixel line start
                    // at 54.
                    glyphX = x - (lineWidth >> 1);
                    break;
                default:
                    glyphX = x;
            }
            int glyphOffset = 0;
            int yOffset1 = 0;
            int yOffset2 = 0;
            for (int k = 0; k < codeCount; k++) {
                if (codeBuffer[k] == 127) {
                    // Only spaceWidth is added because the glyph before it already added
                    // letterSpacing, which matches the spaceWidth + letterSpacing counted during
                    // measuring.
                    glyphOffset += spaceWidth;
                    continue;
                }
                int glyphY = rowY;
                // Second- and third-row glyphs are drawn 5 or 10 pixels higher so that their row
                // falls inside the clip set at rowY.
                if (codeBuffer[k] > 53) {
                    glyphY -= 10;
                } else if (codeBuffer[k] > 31) {
                    glyphY -= 5;
                }
                if (codeBuffer[k] < 71) {
                    // The clip is the glyph's cell, and the image is shifted left by the glyph's
                    // offset so only that glyph shows through.
                    GameView.instance.graphics.setClip(glyphX + glyphOffset, rowY, widths[codeBuffer[k]], lineHeight);
                    GameView.instance.graphics.drawImage(image, glyphX + glyphOffset - offsets[codeBuffer[k]], glyphY, GameView.anchor);
                    glyphOffset += widths[codeBuffer[k]] + letterSpacing;
                } else {
                    // Codes 71 and up are accented letters: an accent goes in the 2 pixels above
                    // the row, then the base glyph of group special / 5 is drawn. Kind 3 uses the
                    // glyph at code 70; other kinds use the 3-pixel accent cell centered over the
                    // base, and kind 4 is clipped to 1 pixel high.
                    int special = codeBuffer[k] - 66;
                    rowY -= 2;
                    glyphY -= 2;
                    if (special % 5 == 3) {
                        GameView.instance.graphics.setClip(glyphX + glyphOffset, rowY, widths[70], 2);
                        GameView.instance.graphics.drawImage(image, glyphX + glyphOffset - offsets[70], glyphY, GameView.anchor);
                    } else {
                        GameView.instance.graphics.setClip(glyphX + glyphOffset + (groupWidths[special / 5] - groupWidths[0] >> 1), rowY, groupWidths[0], special % 5 == 4 ? 1 : 2);
                        GameView.instance.graphics.drawImage(image, glyphX + glyphOffset + (groupWidths[special / 5] - groupWidths[0] >> 1) - glyphOffsets[0], glyphY - accentOffsets[special % 5], GameView.anchor);
                    }
                    rowY += 2;
                    glyphY += 2;
                    int group = special / 5;
                    GameView.instance.graphics.setClip(glyphX + glyphOffset, rowY, groupWidths[group], lineHeight);
                    GameView.instance.graphics.drawImage(image, glyphX + glyphOffset - glyphOffsets[group], glyphY, GameView.anchor);
                    glyphOffset += groupWidths[group] + letterSpacing;
                }
            }
            rowY += lineHeight + lineGap;
            if (rowY + lineHeight - y > height) {
                break;
            }
            paragraphCount++;
        }
        return (byte) (paragraphCount + 1);
    }
}
