/*
 * Draws text with a bitmap font cut from one strip image. Glyph widths are summed into x offsets
 * within the strip, characters are mapped to glyph codes and measured, and drawWrapped breaks a
 * string into word-wrapped lines. Each glyph is drawn by clipping the canvas graphics to the
 * glyph's cell and drawing the whole image shifted so that cell lands at the pen position. The
 * constructor builds the offset tables before any drawing. textBuffer and codeBuffer are scratch
 * storage reused on every call, and screen size and graphics come from GameCanvas.instance.
 */
import javax.microedition.lcdui.Image;

final class GlyphFont {

   /**
    * Set to the most recently constructed font.
    */
   public static GlyphFont instance;
   Image fontImage;
   byte charSpacing;
   byte ascent;
   byte descent;
   byte charWidth;
   /**
    * Holds the characters of the word being measured.
    */
   char[] textBuffer;
   /**
    * Holds the glyph codes of the whole line being built, with 127 marking each word gap.
    */
   byte[] codeBuffer;

   //基础字符宽度表
   byte[] glyphWidths = new byte[] {
      1, 3, 5, 3, 3, 4, 1, 2, 2, 3, 3, 2, 3, 1, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 1, 2, 3, 3, 3, 3, 4,
      3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 5, 4, 3, 3, 3, 3, 3, 3, 3, 3,
      5, 3, 3, 3, 3, 5, 3, 5, 3, 1, 3, 4, 3, 3, 3, 3, 3
   };

   //特殊字符宽度
   byte[] groupWidths = new byte[6];

   //字符组起始偏移量
   short[] columnOffsets = new short[6];
   //基础字符载图偏移量表
   short[] glyphOffsets;

   //特殊字符集
   private static final char[] specialChars = new char[] {};

   //特殊字符附加标记的纵向偏移
   private static final byte[] specialYOffsets = new byte[] {};

   final byte getCharAdvance() {
      return (byte)(this.charWidth + this.charSpacing);
   }

   /**
    * Line pitch; with the metrics set in initTables it is 5 + 3 = 8.
    */
   final byte getLineHeight() {
      return (byte)(this.ascent + this.descent);
   }

   public GlyphFont(Image image) {
      instance = this;
      this.textBuffer = new char[50];
      this.codeBuffer = new byte[100];
      this.glyphOffsets = new short[this.glyphWidths.length];
      this.initTables(image);
   }

   final void initTables(Image image) {
      this.glyphOffsets[0] = this.glyphOffsets[1] = 0;

      int idx;
      // The running sum of widths gives each glyph's x in the strip. After codes 31 and 53 the sum
      // restarts at 0, because codes 32–53 and 54–70 sit in lower rows that drawWrapped shifts up
      // 5 and 10 pixels. Example: widths 1 and 3 give glyphOffsets[1] = 1 and glyphOffsets[2] = 4.
      for(idx = 0; idx < this.glyphWidths.length - 1; ++idx) {
         this.glyphOffsets[idx + 1] = (short)(this.glyphOffsets[idx] + this.glyphWidths[idx]);
         if (idx == 31 || idx == 53) {
            this.glyphOffsets[idx + 1] = 0;
         }
      }

      this.groupWidths[0] = 3;
      this.groupWidths[1] = this.glyphWidths[32];
      this.groupWidths[2] = this.glyphWidths[36];
      this.groupWidths[3] = this.glyphWidths[40];
      this.groupWidths[4] = this.glyphWidths[46];
      this.groupWidths[5] = this.glyphWidths[52];
      // Extra columns begin right after the last glyph of the third row: 53 + 3 = 56 for code 70,
      // and each later column adds the previous group's width, e.g. 56 + 3 = 59.
      this.columnOffsets[0] = (short)(this.glyphOffsets[this.glyphOffsets.length - 1] + this.glyphWidths[this.glyphWidths.length - 1]);

      for(idx = 1; idx < this.columnOffsets.length; ++idx) {
         this.columnOffsets[idx] = (short)(this.columnOffsets[idx - 1] + this.groupWidths[idx - 1]);
      }

      // charWidth 4 is also the width of gaps and unmapped characters; descent 3 is the space
      // added below each 5-pixel row.
      this.setMetrics((byte)4, (byte)1, (byte)3);
      this.setImage(image, 16777215);
   }

   /**
    * The second argument is ignored; ascent is fixed at 5, the height of one glyph row in the
    * image.
    */
   final void setImage(Image image, int unused) {
      this.fontImage = image;
      this.ascent = 5;
   }

   final void setMetrics(byte charWidth, byte charSpacing, byte descent) {
      this.charWidth = charWidth;
      this.charSpacing = charSpacing;
      this.descent = descent;
   }

   /**
    * Maps a character to a glyph code, stores it at codes[pos + offset] when codes is non-null,
    * and returns its width. Example: 'a' - 65 and 'A' - 33 both give 32, so lowercase reuses
    * uppercase glyphs. Anything unmatched becomes 127 with width charWidth.
    */
   final int measureChar(char c, byte[] codes, int pos, int offset) {
      int code = 127;
      if (c >= 'a' && c <= 'z') {
         code = c - 65;
      } else if (c >= '!' && c <= '^') {
         code = c - 33;
      } else if (c >= '{' && c <= '~') {
         code = c - 61;
      } else if (c == 161 || c >= 191) {
         // Codes 192–222 are shifted up by 32 before the special-character search.
         if (c > 191 && c < 223) {
            c += ' ';
         }

         for(int s = 0; s < specialChars.length; ++s) {
            if (specialChars[s] == c) {
               if (codes != null) {
                  codes[pos + offset] = (byte)(66 + s);
               }

               // Special codes start at 66; the first five take widths from glyphWidths, later
               // ones the width of their five-entry group.
               if (s < 5) {
                  return this.glyphWidths[66 + s];
               }

               return this.groupWidths[s / 5];
            }
         }
      }

      byte width;
      if (code == 127) {
         width = this.charWidth;
      } else {
         width = this.glyphWidths[code];
      }

      if (codes != null) {
         codes[pos + offset] = (byte)code;
      }

      return width;
   }

   /**
    * Sums glyph widths with charSpacing between them, so no spacing trails; a count of 0 yields
    * -charSpacing.
    */
   final int measureText(char[] chars, byte[] codes, int count, int offset) {
      int total = 0;

      for(int idx = 0; idx < count; ++idx) {
         if (codes != null) {
            total += this.measureChar(chars[idx], codes, idx, offset);
         } else {
            total += this.measureChar(chars[idx], null, idx, offset);
         }

         total += this.charSpacing;
      }

      return total - this.charSpacing;
   }

   /**
    * Picks the available width from the alignment: right (1) ends at x so x is the width, centred
    * (2) gets the full screen width, and left spans from x to the right edge; height runs to the
    * screen bottom.
    */
   final byte layoutText(String s, int x, int y, byte align, int unused) {
      int width;
      switch(align) {
      case 1:
         width = x;
         break;
      case 2:
         width = GameCanvas.instance.screenWidth;
         break;
      default:
         width = GameCanvas.instance.screenWidth - x;
         break;
      }
      return this.drawWrapped(s, x, y, width, GameCanvas.instance.screenHeight - y, align, 0);
   }

   /**
    * Each outer pass builds and draws one line starting at pos; the result is the lines counted at
    * the bottom of the loop plus one.
    */
   final byte drawWrapped(String s, int x, int y, int width, int height, byte align, int start) {
      char[] chars = s.toCharArray();
      int length = chars.length;
      int lines = 0;
      int curY = y;

      for(int pos = start; pos < length; ++pos) {
         int lineWidth = 0;
         int isLast = 0;
         int codeCount = 0;

         //逐词拼接本行，放不下或遇到换行/结尾时结束
         while(true) {
            int wordLen = 0;

            // Copies one word into textBuffer, stopping at a space, newline, zero char or the end;
            // all but the space also end the line.
            while(true) {
               if (pos >= length) {
                  isLast = 1;
                  break;
               }

               if (chars[pos] == ' ') {
                  break;
               }

               if (chars[pos] == '\n' || chars[pos] == 0) {
                  isLast = 1;
                  break;
               }

               this.textBuffer[wordLen] = chars[pos];
               ++wordLen;
               ++pos;
            }

            int wordWidth = this.measureText(this.textBuffer, this.codeBuffer, wordLen, codeCount);
            // A gap costs charWidth + charSpacing, and a line's first word is always accepted even
            // if wider than width. If a later word does not fit, pos is rewound to just before it,
            // so the outer ++pos restarts the next line at that word.
            if (lineWidth != 0 && (lineWidth += this.charWidth + this.charSpacing) + wordWidth > width) {
               lineWidth -= this.charWidth + this.charSpacing;
               pos -= wordLen + 1;
               break;
            }

            codeCount += wordLen;
            lineWidth += wordWidth;
            // For this marker drawing advances only charWidth, since the preceding glyph already
            // added charSpacing.
            this.codeBuffer[codeCount] = 127;
            ++codeCount;
            if (isLast != 0) {
               break;
            }

            // Skips the space that ended the word.
            ++pos;
         }

         int startX;
         // Alignment 0 starts at x, 1 ends the line at x, 2 centres it on x; e.g. a 20-pixel line
         // centred on 60 starts at 50.
         switch(align) {
         case 0:
            startX = x;
            break;
         case 1:
            startX = x - lineWidth;
            break;
         case 2:
            startX = x - (lineWidth >> 1);
            break;
         default:
            startX = x;
         }

         int drawX = 0;

         for(int idx = 0; idx < codeCount; ++idx) {
            if (this.codeBuffer[idx] == 127) {
               drawX += this.charWidth;
            } else {
               int charY = curY;
               // The image is drawn 5 or 10 pixels higher so the glyph's row lands at curY.
               if (this.codeBuffer[idx] > 53) {
                  charY -= 10;
               } else if (this.codeBuffer[idx] > 31) {
                  charY -= 5;
               }

               // Codes below 71 are single glyphs: clip to the glyph's cell and shift the image
               // left by its offset.
               if (this.codeBuffer[idx] < 71) {
                  GameCanvas.instance.graphics.setClip(startX + drawX, curY, this.glyphWidths[this.codeBuffer[idx]], this.ascent);
                  GameCanvas.instance.graphics.drawImage(this.fontImage, startX + drawX - this.glyphOffsets[this.codeBuffer[idx]], charY, GameCanvas.imageAnchor);
                  drawX += this.glyphWidths[this.codeBuffer[idx]] + this.charSpacing;
               } else {
                  // Higher codes are a base letter from an extra column with a mark above it. The
                  // mark goes in a 2-pixel band above the line (1 pixel when special % 5 is 4),
                  // centred over the base width. curY is restored before the base is drawn.
                  int special = this.codeBuffer[idx] - 66;
                  curY -= 2;
                  charY -= 2;
                  if (special % 5 == 3) {
                     GameCanvas.instance.graphics.setClip(startX + drawX, curY, this.glyphWidths[70], 2);
                     GameCanvas.instance.graphics.drawImage(this.fontImage, startX + drawX - this.glyphOffsets[70], charY, GameCanvas.imageAnchor);
                  } else {
                     GameCanvas.instance.graphics.setClip(startX + drawX + (this.groupWidths[special / 5] - this.groupWidths[0] >> 1), curY, this.groupWidths[0], special % 5 == 4 ? 1 : 2);
                     GameCanvas.instance.graphics.drawImage(this.fontImage, startX + drawX + (this.groupWidths[special / 5] - this.groupWidths[0] >> 1) - this.columnOffsets[0], charY - specialYOffsets[special % 5], GameCanvas.imageAnchor);
                  }

                  curY += 2;
                  charY += 2;
                  int group = special / 5;
                  GameCanvas.instance.graphics.setClip(startX + drawX, curY, this.groupWidths[group], this.ascent);
                  GameCanvas.instance.graphics.drawImage(this.fontImage, startX + drawX - this.columnOffsets[group], charY, GameCanvas.imageAnchor);
                  drawX += this.groupWidths[group] + this.charSpacing;
               }
            }
         }

         // Advances by ascent + descent and stops once another row of ascent height would end more
         // than height below y.
         if ((curY += this.ascent + this.descent) + this.ascent - y > height) {
            break;
         }

         ++lines;
      }

      return (byte)(lines + 1);
   }
}
