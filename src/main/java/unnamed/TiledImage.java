/*
 * Wraps an Image that can be split into equal tiles numbered row by row from the top left. The
 * top-left corner of every tile is computed up front, so drawTile can clip to one tile's rectangle
 * and draw the whole image shifted. Tile size comes from explicit width and height or from a
 * count: positive counts split across, negative counts split down, and 0 or 1 means a single tile.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 支持按网格切分图片的，并可以通过编号绘制单个图块的图片类。
 */
public final class TiledImage {
	Image image;
	
	/** 是否按图块切分。 */
	private boolean tiled;


	private short tileWidth;

	private short tileHeight;

	/** 每个图块在原图中的 x 坐标。 */
	private short[] tileX;

	/** 每个图块在原图中的 y 坐标。 */
	private short[] tileY;

	/** 按图块宽高计算每个图块在原图中的位置。 */
	private void computeTiles() {
		// Integer division drops any partial row or column at the edges. For a 96x32 image with
		// 32x32 tiles there are three tiles, at x 0, 32 and 64. A null image or zero tile size
		// throws, and the exception is swallowed, leaving the arrays unset.
		try {
			int s = image.getWidth() / tileWidth;
			int t = image.getHeight() / tileHeight;
			tileX = new short[s * t];
			tileY = new short[s * t];
			int p = 0;
			for (int m = 0; m < t; m++) {
				for (int i = 0; i < s; i++) {
					tileX[p] = (short) (i * tileWidth);
					tileY[p] = (short) (m * tileHeight);
					p++;
				}
			}
		} catch (Exception localException) {
		}
	}

	/**
	 * Only loads the image. It computes no tile table, so drawTile needs one of the other
	 * constructors.
	 */
	public TiledImage(String s) {
		if (s != null) {
			image = DrawUtil.loadImage(s);
		}
	}

	public TiledImage(Image image) {
		this.image = image;
		configure(image, 1);
	}

	public TiledImage(String url, int width, int height) {
		this.tiled = true;
		this.tileWidth = ((short) width);
		this.tileHeight = ((short) height);
		this.image = DrawUtil.loadImage(url);
		computeTiles();
	}

	public TiledImage(String url, int capNum) {
		image = DrawUtil.loadImage(url);
		configure(image, capNum);
	}

	/** 按份数切分图片：正数横向切分，负数纵向切分，0 或 1 不切分。 */
	private void configure(Image image, int capNum) {
		try {
			// For example, a count of 4 on a 96-pixel-wide image gives 24-pixel tiles, and -2 on a
			// 64-pixel-tall image gives 32-pixel tiles.
			if ((capNum == 1) || (capNum == 0)) {
				tileWidth = ((short) image.getWidth());
				tileHeight = ((short) image.getHeight());
				tiled = false;
			} else {
				tiled = true;
				if (capNum > 0) {
					tileWidth = ((short) (image.getWidth() / capNum));
					tileHeight = ((short) image.getHeight());
				} else {
					tileWidth = ((short) image.getWidth());
					tileHeight = ((short) (image.getHeight() / -capNum));
				}
			}
			computeTiles();
		} catch (Exception localException) {
		}
	}

	public final int getTileWidth() {
		// An image that is not tiled reports its real size, not the stored tile size.
		if (this.tiled) {
			return this.tileWidth;
		}
		return this.image.getWidth();
	}

	public final int getTileHeight() {
		if (this.tiled) {
			return this.tileHeight;
		}
		return this.image.getHeight();
	}

	public final void draw(Graphics g, int x, int y) {
		// The clip is reset first so a clip left by drawTile does not cut the image.
		g.setClip(0, 0, 240, 320);
		g.drawImage(this.image, x, y, 20);
	}

	/**
	 * 绘制指定编号的图块，超出屏幕左边或上边的部分被裁掉。
	 */
	public final void drawTile(Graphics g, int id, int x, int y) {
		int cx = x;
		int cy = y;
		int cw = this.tileWidth;
		int ch = this.tileHeight;
        // Only the left and top edges are trimmed. For x = -5 and a 16-pixel tile, the clip starts
        // at 0 and is 11 pixels wide.
        if (x < 0) {
            cx = 0;
            cw += x;
        }
        if (y < 0) {
            cy = 0;
            ch += y;
        }
        g.setClip(cx, cy, cw, ch);
		if (image != null) {
			// The whole image is offset so the chosen tile's corner lands at (x, y), and the clip
			// leaves only that tile visible.
			g.drawImage(image, x - tileX[id], y - tileY[id], 20);
		}
		// The full-screen clip is restored for later drawing.
		g.setClip(0, 0, 240, 320);
	}
}
