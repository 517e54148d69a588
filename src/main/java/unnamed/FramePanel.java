/*
 * Draws a resizable frame by nine-slice tiling of one image, split into a three-by-three grid of
 * equal cells. The four corner cells are drawn once at the panel's corners, the edge cells repeat
 * along each side, and the centre cell fills the interior. Each repeated strip is clipped to its
 * own rectangle so partial tiles stay out of neighbouring areas. The caller's clip is restored at
 * the end.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FramePanel extends Widget {
	private Image frameImage;

	private int cornerWidth;
	private int cornerHeight;

	public FramePanel(int x, int y, int width, int height, Game game) {
		setPosition(x, y);
		this.width = width;
		this.height = height;

		frameImage = game.frame.image;

		// Each source cell is a third of the image: a 30 by 30 image gives 10 by 10 cells, with
		// the outer cells at source offsets 0 and 2 * cell size.
		cornerWidth = frameImage.getWidth() / 3;
		cornerHeight = frameImage.getHeight() / 3;
	}

	public final void paintContent(Graphics g) {
		int sx = g.getClipX();
		int sy = g.getClipY();
		int sw = g.getClipWidth();
		int sh = g.getClipHeight();
		// Length of the straight parts between corners: a width of 100 with 10-pixel corners
		// leaves segW = 80.
		int segW = width - (cornerWidth << 1);
		int segH = height - (cornerHeight << 1);

		// 四个角落的贴图
		RegionRenderer.drawRegion(frameImage, 0, 0, 0, 0, cornerWidth, cornerHeight,
				Graphics.TOP | Graphics.LEFT, g);
		// Corners are drawn under the caller's clip, and the right and bottom ones anchor at width
		// or height so they end on the panel edge.
		RegionRenderer.drawRegion(frameImage, width, 0, cornerWidth << 1, 0, cornerWidth,
				cornerHeight, Graphics.TOP | Graphics.RIGHT, g);
		RegionRenderer.drawRegion(frameImage, 0, height, 0, cornerHeight << 1, cornerWidth,
				cornerHeight, Graphics.BOTTOM | Graphics.LEFT, g);
		RegionRenderer.drawRegion(frameImage, width, height, cornerWidth << 1, cornerHeight << 1,
				cornerWidth, cornerHeight, Graphics.BOTTOM | Graphics.RIGHT, g);

		// 填充上下左右四个区域

		int c;
		int r;

		g.setClip(cornerWidth, 0, segW, cornerHeight);
		// One extra tile covers any remainder: 80 / 10 + 1 = 9 tiles, and the last one starts at
		// 90, outside the clip.
		c = segW / cornerWidth + 1;

		for (int i = 0; i < c; i++) {
			RegionRenderer.drawRegion(frameImage, cornerWidth + cornerWidth * i, 0, cornerWidth, 0,
					cornerWidth, cornerHeight, Graphics.TOP | Graphics.LEFT, g);
		}

		g.setClip(0, cornerHeight, cornerWidth, segH);

		r = segH / cornerHeight + 1;

		for (int j = 0; j < r; j++) {
			RegionRenderer.drawRegion(frameImage, 0, cornerHeight + j * cornerHeight, 0, cornerHeight,
					cornerWidth, cornerHeight, Graphics.TOP | Graphics.LEFT, g);
		}

		// The right edge starts at cornerWidth + segW, which equals width - cornerWidth, and
		// samples the image's right column.
		g.setClip(cornerWidth + segW, cornerHeight, cornerWidth, segH);

		r = segH / cornerHeight + 1;

		for (int j = 0; j < r; j++) {
			RegionRenderer.drawRegion(frameImage, cornerWidth + segW, cornerHeight
					+ j * cornerHeight, cornerWidth << 1, cornerHeight, cornerWidth,
					cornerHeight, Graphics.TOP | Graphics.LEFT, g);
		}

		g.setClip(cornerWidth, cornerHeight + segH, segW, cornerHeight);

		c = segW / cornerWidth + 1;

		for (int i = 0; i < c; i++) {
			RegionRenderer.drawRegion(frameImage, cornerWidth + cornerWidth * i, cornerHeight
					+ segH, cornerWidth, cornerHeight << 1, cornerWidth, cornerHeight,
					Graphics.TOP | Graphics.LEFT, g);
		}

		// 填充中间区域
		g.setClip(cornerWidth, cornerHeight, segW, segH);

		// The centre cell, at source (cornerWidth, cornerHeight), is tiled in columns and rows
		// over the whole interior.
		c = segW / cornerWidth + 1;
		r = segH / cornerHeight + 1;

		for (int i = 0; i < c; i++) {
			for (int j = 0; j < r; j++) {
				RegionRenderer.drawRegion(frameImage, cornerWidth + cornerWidth * i, cornerHeight
						+ cornerHeight * j, cornerWidth, cornerHeight, cornerWidth,
						cornerHeight, Graphics.TOP | Graphics.LEFT, g);
			}
		}

		// 恢复绘制区域
		g.setClip(sx, sy, sw, sh);
	}
}
