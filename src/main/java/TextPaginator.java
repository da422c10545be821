final class TextPaginator {

    public static TextPaginator instance;
    String text;
    short length;
    int maxWidth, maxHeight;
    short[] lineStarts;
    public short lineCount;
    public short linesPerPage;
    short topLine;
    byte alignment;

    public TextPaginator() {
        TextPaginator.instance = this;
    }

    final void paginate(String in, short width, short height, byte align) {
        text = in;
        char[] chars = text.toCharArray();
        maxWidth = width;
        maxHeight = height;
        alignment = align;
        lineStarts = new short[500];
        topLine = 0;
        lineCount = 0;
        linesPerPage = 0;
        length = (short) chars.length;
        char[] word = new char[100];
        int wordLength = 0;
        int textHeight = 0;
        for (int i = 0; i < length; i++) {
            lineStarts[lineCount] = (short) i;
            int lineWidth = 0;
            boolean breakLine = false;
            while (true) {
                wordLength = 0;
                while (true) {
                    if (i >= length) {
                        breakLine = true;
                        break;
                    }
                    if (chars[i] == ' ') {
                        break;
                    }
                    if (chars[i] != '\n' && chars[i] != '\u0000') {
                        word[wordLength++] = chars[i++];
                    } else {
                        breakLine = true;
                        break;
                    }
                }
                int wordWidth = BitmapFont.instance.measureText(word, null, wordLength, 0);
                if (lineWidth != 0) {
                    lineWidth += BitmapFont.instance.getCharAdvance();
                    if (lineWidth + wordWidth > width) {
                        i -= wordLength + 1;
                        break;
                    }
                }
                lineWidth += wordWidth;
                if (breakLine) {
                    break;
                }
                i++;
            }
            textHeight += BitmapFont.instance.getLineAdvance();
            if (textHeight <= height) {
                linesPerPage++;
            }
            lineCount++;
        }
    }

    final int scroll(int delta) {
        topLine += delta;
        if (topLine < 0) {
            topLine = 0;
        } else if (topLine > lineCount - linesPerPage + 1) {
            topLine = (short) (lineCount - linesPerPage + 1);
        }
        return topLine;
    }

    final byte layoutPage(int x, int y) {
        byte paragraphs = BitmapFont.instance.drawParagraphs(text, x, y, maxWidth, maxHeight, alignment, lineStarts[topLine]);
        return (byte) (topLine + (paragraphs - 1));
    }

    public final short getTopLine() {
        return topLine;
    }
}
