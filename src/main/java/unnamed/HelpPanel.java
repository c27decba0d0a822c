/*
 * Shows help text as a scrollable, line-wrapped page with a back button in the bottom-right
 * corner. onShow loads the button image and, for modes 0 and 1, two strings from a resource, then
 * passes the chosen string to showText. layoutText measures the text with the shared font and
 * records each line as a start/end index pair in lineBounds. drawContents cuts the lines out of
 * the same text with those pairs, starting at firstLine, so the text and the bounds must always
 * come from the same layout. onKey turns up and down into one-line scrolling and action 22 into a
 * return to the script scene.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 帮助文本显示屏幕。
 *
 * 负责帮助文本的分页排版、显示和滚动。
 */
public final class HelpPanel extends Screen {
	/** 滚动条宽度，单位是像素。 */
	private int scrollBarWidth = 8;
	/** 滚动条轨道高度，由 drawContents 根据当前可绘制区域重新计算。 */
	private int trackHeight;
	/** 滚动滑块上下允许移动的内边距。 */
	private int trackPadding = 7;
	/** 上下箭头绘制宽度。 */
	private int arrowWidth = scrollBarWidth - 2;
	/** 上下箭头绘制高度。 */
	private int arrowHeight = trackPadding - 2;
	/** 当前帮助文本；为 null 时为空内容。 */
	private String text = null;
	/** 文本颜色。 */
	private int textColor;
	/** 当前文本绘制区域左上角的 x 坐标。 */
	private int areaX;
	/** 当前文本绘制区域左上角的 y 坐标。 */
	private int areaY;
	/** 当前文本绘制区域宽度，不等于整个屏幕宽度。 */
	private int areaWidth;
	/** 分页后所有行中的最大行宽，用于可选居中对齐。 */
	private int maxLineWidth;
	/** 当前文本绘制区域高度。 */
	private int areaHeight;
	/** 是否实际显示滚动条；由 showText 根据总行数和可见行数决定。 */
	private boolean showScrollBar = false;
	/** 文本垂直居中后的起始 y 偏移。 */
	private int offsetY = 0;
	/** 对齐标志，1 表示水平居中。 */
	private int alignFlags = 0;
	/** 每行文本的垂直间距，单位是像素。 */
	private int lineSpacing;
	/** 当前首行行号，从 0 开始。 */
	private int firstLine;
	/** 分页后的总行数。 */
	int lineCount;
	/** 当前区域一屏可显示多少行，使用 18px 作为固定行高计算。 */
	private int visibleLines = 0;
	/** 分页后的行边界索引。两个 int 为一组，分别表示 [startIndex, endIndex)。 */
	private int[] lineBounds = null;
	/** help.bin 中的第一段文本。 */
	private String firstText;
	/** help.bin 中的第二段文本。 */
	private String secondText;
	/** 返回按钮图片的高度。 */
	private int backHeight;
	/** 返回按钮图片的宽度。 */
	private int backWidth;
	/** 返回按钮图片。 */
	private Image backImage;
	/** 显示模式：0 或 2 显示第一段文本，1 显示第二段文本；0 和 1 会从 help.bin 读取文本。 */
	int mode;

	/**
	 * 显示屏幕入口：加载返回按钮图片和帮助文本，并按显示模式排版。
	 */
	public final void onShow() {
		// If the image fails to load, backImage stays null and fixed 36x19 sizes are used instead,
		// so the layout height and the drawn text button still have dimensions.
		try {
			backImage = Image.createImage("/c.png");
			backHeight = backImage.getHeight();
			backWidth = backImage.getWidth();
		} catch (Exception ex) {
			System.out.println("err:" + ex);
			backHeight = 19;
			backWidth = 36;
		}
		try {
			if (mode == 0 || mode == 1) {
				// The resource is read in order as two DataInputStream UTF strings, each with its
				// own length prefix. If reading fails, the fields keep their old values, which are
				// null after onHide.
				InputStream input = getClass()
						.getResourceAsStream("/help.bin");
				DataInputStream dataInput = new DataInputStream(input);
				firstText = dataInput.readUTF();
				secondText = dataInput.readUTF();
				dataInput.close();
			}
		} catch (Exception ex) {
			System.out.println("help:" + ex);
		}
		// The height leaves the bottom strip for the back button. For example, backHeight 19 gives
		// h = 296 and 296 / 18 = 16 visible lines. Flags 6 set bit 2, so layoutText caps the
		// centring height to the real line count. Bit 1 is clear, so lines stay left aligned.
		if (mode == 0 || mode == 2)
			showText(firstText, 239, 315 - backHeight, 6);
		else if (mode == 1)
			showText(secondText, 239, 315 - backHeight, 6);
	}

	/**
	 * 上下移动当前文本的显示行，不直接操作原文本。
	 */
	private void scrollPage(boolean bUp) {
		// firstLine stays within 0..lineCount - visibleLines, so the last page is always full.
		// With 20 lines and 16 visible, it stops at 4. A text shorter than one page never scrolls.
		if (bUp) {
			if (firstLine > 0) {
				firstLine--;
			}
		} else if (firstLine + visibleLines < lineCount) {
			firstLine++;
		}
	}

	/** 释放帮助图片和文本引用。 */
	public final void onHide() {
		// Both texts are dropped, so the next onShow in mode 0 or 1 reads them from the resource
		// again.
		backImage = null;
		firstText = null;
		secondText = null;
	}

	/**
	 * 绘制帮助文本，以及屏幕底部右侧的“返回”按钮或按钮图片。
	 */
	public final void paint(Graphics g) {
		// drawContents may leave the clip set to the text area, so the clip is reset before the
		// button is drawn below that area. Anchor 20 is TOP | LEFT.
		drawContents(g);
		g.setClip(0, 0, 240, 320);
		if (backImage != null) {
			// 有图片时直接画图片，否则画文字按钮。
			g.drawImage(backImage, 240 - backImage.getWidth() - 1, 320 - backImage.getHeight(), 20);
		} else {
			g.setColor(255,255, 255);
			g.drawRect(240 - backWidth - 1, 320 - backHeight - 2, backWidth, backHeight);
			g.setColor(0);
			g.fillRect(240 - backWidth, 320 - backHeight - 1, backWidth - 2, backHeight - 2);
			g.setColor(255,255, 255);
			g.drawString("返回", 240 - backWidth + 1, 320 - backHeight, 20);
		}
	}

	/**
	 * 调用基类 keyAction() 获取方向动作，然后执行帮助页滚动或返回。
	 */
	public final void onKey(int keyCode) {
		// The base class turns the key code into an action. Only UP, DOWN and 22 do anything here,
		// and every other key is ignored.
		int iAction = this.keyAction(keyCode);
		if (iAction == Canvas.UP) {
			scrollPage(true);
		} else if (iAction == Canvas.DOWN) {
			scrollPage(false);
		} else if (iAction == 22) {
			canvas.showScreen(canvas.scriptScene);
		}
	}

	/**
	 * 绘制帮助区域内的背景、边框、文本和滚动条。
	 */
	public final void drawContents(Graphics g) {
		// Clears the whole screen, fills a background one pixel smaller, then draws a border
		// around it.
		g.setClip(0, 0, 240, 320);
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
		g.setColor(10526975);
		g.fillRect(0, 0, 239, 319);
		g.setColor(16777215);
		g.drawRect(0, 0, 239, 319);
		// 只绘制帮助文本区域，滚动条区域在后面单独补绘。
		g.setClip(areaX, areaY, areaWidth, areaHeight);
		g.setFont(MainCanvas.defaultFont);
		g.setColor(textColor);
		int nY = areaY + offsetY;
		// The left margin of 5 pixels is used unless bit 1 asks for horizontal centring.
		int nX = 5;
		if ((alignFlags & 1) != 0)
			nX = areaX + (areaWidth - maxLineWidth) / 2;
		// The line pitch is 17 + lineSpacing, which is 18 pixels after layoutText. That matches
		// the 18 used to compute visibleLines, so a page fits its area.
		for (int i = firstLine; i < firstLine + visibleLines && i < lineCount; i++) {
			// Line i uses lineBounds[2i] as its inclusive start and lineBounds[2i + 1] as its
			// exclusive end.
			String sLine = text.substring(lineBounds[i << 1], lineBounds[(i << 1) + 1]);
			int iTextWidth = MainCanvas.defaultFont.stringWidth(sLine);
			int iX = nX + ((alignFlags & 1) != 0 ? (maxLineWidth - iTextWidth) / 2 : 0);
			g.drawString(sLine, iX, nY, 20);
			nY += 17 + lineSpacing;
		}
		if (showScrollBar && lineCount > 0) {
			int iNewX = areaX + areaWidth + scrollBarWidth - 1; // 滚动条右边缘
			int iNewY = areaY; // 滚动条顶部
			int iNewHeight = areaHeight; // 滚动条高度
			// Thumb position and length are worked out as percentages of lineCount. With 40 lines,
			// firstLine 10 and 16 visible: start = 10 * 100 / 40 + 1 = 26 and length = 16 * 100 /
			// 40 = 40.
			int iStartLine = firstLine * 100 / lineCount + 1;
			int iLineCount = visibleLines * 100 / lineCount;
			// The current colour is saved here and restored after the scroll bar is drawn.
			int nC = g.getColor();
			trackHeight = iNewHeight;
			g.setClip(0, 0, 240, 320);
			int trackX = iNewX - scrollBarWidth;
			g.setColor(DrawUtil.red(DrawUtil.sTrack),DrawUtil.green(DrawUtil.sTrack),DrawUtil.blue(DrawUtil.sTrack));
			g.fillRect(trackX, iNewY, scrollBarWidth, iNewHeight);
			g.setColor(DrawUtil.red(DrawUtil.sTrackSelect),DrawUtil.green(DrawUtil.sTrackSelect),DrawUtil.blue(DrawUtil.sTrackSelect));
			int arrowX = trackX + scrollBarWidth/2;
			DrawUtil.drawArrow(g, arrowX, iNewY + 2, arrowWidth, arrowHeight, 1);
			DrawUtil.drawArrow(g, arrowX, iNewY + iNewHeight - 2, arrowWidth, arrowHeight, 2);
			// The usable track excludes one padding strip at each end for the arrows. An area
			// height of 296 leaves 282 pixels, so the example above gives thumbY = 2 + 7 + 26 *
			// 282 / 100 = 82 and a height of 40 * 282 / 100 = 112.
			int iTrackHeight = trackHeight - (trackPadding << 1);
			int iThumbY = iNewY
					+ trackPadding
					+ Math.max(1, iStartLine * iTrackHeight / 100);
			int iThumbHeight;
			// A thumb that rounds to zero is drawn 2 pixels tall so it stays visible. A thumb
			// longer than the track is clamped to the track.
			if ((iThumbHeight = iLineCount * iTrackHeight / 100) == 0) {
				iThumbHeight = 2;
			} else if (iThumbHeight > iTrackHeight) {
				iThumbHeight = iTrackHeight;
			}
			g.setColor(DrawUtil.red(DrawUtil.sThumbShow),DrawUtil.green(DrawUtil.sThumbShow),DrawUtil.blue(DrawUtil.sThumbShow));
			g.fillRect(trackX + 1, iThumbY, scrollBarWidth - 1, iThumbHeight);
			g.setColor(nC);
			g.setColor(DrawUtil.red(DrawUtil.sTrack),DrawUtil.green(DrawUtil.sTrack),DrawUtil.blue(DrawUtil.sTrack));
			g.drawRect(trackX, iNewY, scrollBarWidth, iNewHeight);
			// These lines separate the arrow caps from the thumb track.
			int arrowTopY = iNewY + trackPadding + 1;
			g.drawLine(trackX, arrowTopY, trackX + scrollBarWidth, arrowTopY);
			int arrowBottomY = iNewY + trackHeight - trackPadding - 1;
			g.drawLine(trackX, arrowBottomY, trackX + scrollBarWidth, arrowBottomY);
			g.setColor(nC);
		}
	}

	/**
	 * 根据绘制区域重新分页，并在需要时把宽度减去滚动条宽度重新分页。
	 */
	public final void showText(String sText, int w, int h, int nAlignFlags) {
		// The text is laid out at full width first. Only when it overflows one page is it laid out
		// again, narrower by the scroll bar width, so the bar does not cover text. The narrower
		// pass may add lines, but the bar stays shown.
		showScrollBar = false;
		layoutText(sText, 0, 2, w, h, nAlignFlags);
		if (visibleLines < lineCount) {
			showScrollBar = true;
			layoutText(sText, 0, 2, w - scrollBarWidth,
					h, nAlignFlags);
		}
	}

	/**
	 * 根据字符宽度分页，分页结果保存到 lineBounds 中。
	 */
	private void layoutText(String sText, int X, int Y, int W, int H,
			int flags) {
		// Every call resets scrolling to the first line and rebuilds all layout state from the
		// arguments.
		text = sText;
		textColor = 16777215;
		areaX = X;
		areaY = Y;
		areaWidth = W;
		maxLineWidth = 0;
		areaHeight = H;
		alignFlags = flags;
		lineCount = 0;
		firstLine = 0;
		lineSpacing = 1;
		visibleLines = H / 18;
		// Line bounds are written as ints into a growing byte stream and read back further down
		// into an array of exactly the right size.
		ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
		DataOutputStream dataOut = new DataOutputStream(byteOut);
		int nLineWidth = 0;
		int iIndex = 0;
		int iStartLine = 0;
		try {
			while (iIndex < sText.length()) {
				int iCharWidth = MainCanvas.defaultFont
						.charWidth(sText.charAt(iIndex));
				char character;
				// A real CR or LF ends a line. So does the two-character sequence backslash-n, and
				// nSkip then steps over the n.
				boolean isNewLine = (character = sText.charAt(iIndex)) == '\n' || character == '\r';
				int nSkip = 0;
				if ((iIndex + 1) < sText.length() && (character == '\\' && sText.charAt(iIndex + 1) == 'n')) {
					isNewLine = true;
					nSkip = 1;
				}
				// The character's width is added before the test. A character that still fits and
				// is not a line break just advances the index.
				if ((nLineWidth += iCharWidth) <= W && !isNewLine) {
					iIndex++;
					continue;
				}
				dataOut.writeInt(iStartLine);
				if (isNewLine) {
					// A line break is left out of the line it ends. A CR LF or LF CR pair is used
					// up as one break, so it does not make an empty line.
					dataOut.writeInt(iIndex);
					if (++iIndex < sText.length()) {
						char nextCharacter = sText.charAt(iIndex);
						// \r\n 或 \n\r 视为一次换行
						if (character != nextCharacter && (nextCharacter == '\r' || nextCharacter == '\n')) {
							iIndex++;
						}
					}
					iIndex += nSkip;
				} else {
					// When the width runs over, the overflowing character's width is taken back
					// off, and the decremented index both closes this line and starts the next
					// one.
					nLineWidth -= iCharWidth;
					dataOut.writeInt(--iIndex);
				}
				if (nLineWidth > maxLineWidth) {
					maxLineWidth = nLineWidth;
				}
				nLineWidth = 0;
				iStartLine = iIndex;
			}
			// Text that does not end with a line break still gets a last line that runs to the end
			// of the string. Text that ends right at a break does not get an extra empty line.
			if (nLineWidth > 0) {
				dataOut.writeInt(iStartLine);
				dataOut.writeInt(sText.length());
			}
		} catch (Exception exception) {
		}
		byte[] rawBytes = byteOut.toByteArray();
		lineBounds = new int[rawBytes.length / 4];
		DataInputStream dataIn = new DataInputStream(
				new ByteArrayInputStream(rawBytes));
		try {
			for (int i = 0; i < rawBytes.length / 4; i++) {
				lineBounds[i] = dataIn.readInt();
			}
			// Each pair of ints is one line, so lineCount is half the array length. An empty or
			// null text leaves zero lines.
			lineCount = lineBounds.length / 2;
		} catch (Exception exception) {
			lineBounds = null;
		}
		int nVisibleLines = visibleLines;
		// With bit 2 set, a short text is centred by its real line count. With H = 296 and 5
		// lines, offsetY = (296 - 90 + 1) / 2 = 103, against 4 for a full page of 16.
		if ((flags & 2) != 0 && nVisibleLines > lineCount) {
			nVisibleLines = lineCount;
		}
		// 垂直居中时的起始偏移。
		offsetY = (H - nVisibleLines * 18 + 1) / 2;
		// A zero or too large widest line falls back to the area width, so centring never gives a
		// negative offset.
		if (maxLineWidth == 0 || maxLineWidth > W) {
			maxLineWidth = W;
		}
	}

}
