/*
 * Wraps a string into lines that fit a pixel width and draws a scrollable window of them. layout
 * must run before scroll or draw. It measures characters with DrawUtil.charWidth, splits at
 * overflow and at line breaks, and stores each line as a start and end offset into the text. draw
 * then renders up to visibleLines lines from firstLine at 18 pixel spacing and, when scrollVisible
 * is set, a scroll bar just right of the text area.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

public final class TextPager {
   /**
    * Width of the scroll bar, which is also how much MenuScreen narrows the text to make room for
    * it.
    */
   int marginX;
   int barHeight;
   /**
    * Space at each end of the scroll bar, outside the thumb track.
    */
   int padding;
   int arrowWidth;
   int arrowHeight;
   int scrollColor;
   boolean scrollVisible;
   int bgColor;
   String text;
   int x;
   int y;
   int textOffsetY;
   int width;
   int height;
   int align;
   int visibleLines;
   int firstLine;
   int lineCount;
   // start and end offset of each line, stored in pairs
   int[] lineOffsets;
   int lineHeightExtra;
   int maxLineWidth;

   public TextPager() {
      this.marginX = 4;
      this.padding = 7;
      this.arrowWidth = this.marginX - 2;
      this.arrowHeight = this.padding - 2;
      this.text = null;
      this.scrollVisible = false;
      this.textOffsetY = 0;
      this.align = 0;
      this.visibleLines = 0;
      this.lineOffsets = null;
      this.bgColor = 16777215;
      this.scrollColor = 16711680;
   }

   public final void layout(String text, int x, int y, int width, int height) {
      this.text = text;
      this.x = x;
      this.y = y;
      this.width = width;
      this.maxLineWidth = 0;
      this.height = height;
      this.align = 20;
      this.lineCount = 0;
      this.firstLine = 0;
      this.lineHeightExtra = 1;
      // Each line takes 18 pixels, matching draw's 17 plus a lineHeightExtra of 1.
      this.visibleLines = height / 18;
      // Offsets are written as ints to a byte stream and read back below, so the line count need
      // not be known in advance.
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(baos);

      try {
         int index = 0;
         int curWidth = 0;
         int lineStart = 0;

         while (index < text.length()) {
            int charWidth = DrawUtil.charWidth(text.charAt(index));
            char current = text.charAt(index);
            boolean lineBreak = current == '\n' || current == '\r';
            int escapeSkip = 0;
            // a literal backslash followed by 'n' also breaks the line
            if (index + 1 < text.length() && current == '\\' && text.charAt(index + 1) == 'n') {
               escapeSkip = 1;
               lineBreak = true;
            }

            curWidth += charWidth;
            // While a character fits, the scan stays on the same line. With width 238 and 12 pixel
            // glyphs, 19 characters fit (228); the 20th makes 240 and closes the line at index 19.
            if (curWidth <= this.width && !lineBreak) {
               ++index;
               continue;
            }

            dos.writeInt(lineStart);
            // A break ends the line just before the break character, which is skipped, together
            // with the 'n' of an escape.
            if (lineBreak) {
               dos.writeInt(index);
               ++index;
               if (index < text.length()) {
                  char next = text.charAt(index);
                  // "\r\n" and "\n\r" count as a single break
                  if (current != next && (next == '\r' || next == '\n')) {
                     ++index;
                  }
               }
               index += escapeSkip;
            } else {
               // On overflow, the character that did not fit is taken off the width and starts the
               // next line.
               curWidth -= charWidth;
               dos.writeInt(index);
            }

            if (curWidth > this.maxLineWidth) {
               this.maxLineWidth = curWidth;
            }

            curWidth = 0;
            lineStart = index;
         }

         // The unfinished last line is kept only if it has width, so text ending in a break adds
         // no empty line.
         if (curWidth > 0) {
            dos.writeInt(lineStart);
            dos.writeInt(text.length());
         }
      } catch (Exception e) {
      }

      byte[] bytes = baos.toByteArray();
      // Four bytes per offset and two offsets per line.
      this.lineOffsets = new int[bytes.length / 4];
      DataInputStream dis = new DataInputStream(new ByteArrayInputStream(bytes));

      // A read failure drops the offsets, and lineCount keeps the 0 set at the start.
      try {
         for(int i = 0; i < bytes.length / 4; ++i) {
            this.lineOffsets[i] = dis.readInt();
         }

         this.lineCount = this.lineOffsets.length / 2;
      } catch (Exception e) {
         this.lineOffsets = null;
      }

      // Leftover height goes above the text: height 80 holds 4 lines and gives (80 - 72 + 1) / 2 =
      // 4.
      this.textOffsetY = (this.height - this.visibleLines * 18 + 1) / 2;
      // maxLineWidth is clamped to width; draw uses it for centring.
      if (this.maxLineWidth == 0 || this.maxLineWidth > this.width) {
         this.maxLineWidth = this.width;
      }
   }

   public final void scroll(boolean up) {
      if (up) {
         // firstLine stays between 0 and lineCount - visibleLines.
         if (this.firstLine > 0) {
            --this.firstLine;
         }
      } else if (this.firstLine + this.visibleLines < this.lineCount) {
         ++this.firstLine;
      }
   }

   public final void draw(Graphics g) {
      g.setClip(0, 0, 240, 320);
      int lineY = this.y + this.textOffsetY;
      int lineX = 5;
      // Bit 1 of align centres the block and bit 4 places it at x. layout sets align to 20, which
      // has bit 4 and not bit 1, so lines start at x.
      if ((this.align & 1) != 0) {
         lineX = this.x + (this.width - this.maxLineWidth) / 2;
      }
      if ((this.align & 4) != 0) {
         lineX = this.x;
      }

      for (int line = this.firstLine; line < this.firstLine + this.visibleLines && line < this.lineCount; ++line) {
         // Line n is the text between lineOffsets[2n] and lineOffsets[2n + 1]. Glyphs are drawn
         // one by one, so their spacing matches layout's measure.
         String s = this.text.substring(this.lineOffsets[line << 1], this.lineOffsets[(line << 1) + 1]);
         int lineWidth = DrawUtil.textWidth(s);
         int drawX = lineX + ((this.align & 1) != 0 ? (this.maxLineWidth - lineWidth) / 2 : 0);
         int offset = 0;
         for (int i = 0; i < s.length(); ++i) {
            char ch = s.charAt(i);
            Screen.drawChar(g, ch, drawX + offset, lineY);
            offset += DrawUtil.charWidth(ch);
         }
         lineY += 17 + this.lineHeightExtra;
      }

      if (this.scrollVisible && this.lineCount > 0) {
         // Bar position and size are percentages of all lines: 10 lines with 4 visible and
         // firstLine 3 give position 31 and size 40.
         drawScrollBar(g, this.x + this.width + this.marginX - 1, this.y, this.height,
            this.firstLine * 100 / this.lineCount + 1, this.visibleLines * 100 / this.lineCount);
      }
   }

   // position and size are percentages of the whole text
   private void drawScrollBar(Graphics g, int right, int top, int barHeight, int position, int size) {
      int left = right - this.marginX;
      // barHeight is stored before drawThumb is called, because drawThumb reads it.
      this.barHeight = barHeight;
      g.setClip(0, 0, 240, 320);
      int oldColor = g.getColor();
      g.setColor(this.bgColor);
      g.fillRect(left, top, this.marginX, barHeight);
      g.setColor(this.scrollColor);
      int centerX = left + this.marginX / 2;
      DrawUtil.drawArrow(g, centerX, top + 2, this.arrowWidth, this.arrowHeight, 1);
      DrawUtil.drawArrow(g, centerX, top + barHeight - 2, this.arrowWidth, this.arrowHeight, 2);
      drawThumb(g, left, top, position, size);
      g.setColor(this.bgColor);
      g.drawRect(left, top, this.marginX, barHeight);
      g.setColor(0);
      // Black lines mark the ends of the track, padding + 1 pixels in from the top and bottom.
      int upperY = top + this.padding + 1;
      g.drawLine(left, upperY, left + this.marginX, upperY);
      int lowerY = top + this.barHeight - this.padding - 1;
      g.drawLine(left, lowerY, left + this.marginX, lowerY);
      g.setColor(oldColor);
   }

   private void drawThumb(Graphics g, int left, int top, int position, int size) {
      int oldColor = g.getColor();
      // The track leaves out the padding at both ends. With barHeight 72 and padding 7 it is 58,
      // so position 31 puts the thumb 17 pixels down and size 40 makes it 23 pixels tall.
      int track = this.barHeight - (this.padding << 1);
      int thumbY = top + this.padding + Math.max(1, position * track / 100);
      int thumbHeight = size * track / 100;
      // A zero height becomes 2 pixels, anything over the track is cut to it, and the offset is at
      // least 1 pixel.
      if (thumbHeight == 0) {
         thumbHeight = 2;
      } else if (thumbHeight > track) {
         thumbHeight = track;
      }
      g.setColor(0);
      g.fillRect(left + 1, thumbY, this.marginX - 1, thumbHeight);
      g.setColor(oldColor);
   }
}
