/*
 * Draws one frame of an animation strip taken from a region of a lazily loaded image. setFrames
 * describes the region and resets the frame. paint then picks the cell for frameIndex, applies the
 * sprite transform, and draws it at the stored position. It clips to the cell and restores the
 * caller's clip and translation afterwards.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class TileSprite {

	private int posX;//精灵x坐标
	private int posY;//精灵y坐标

	LazyImage imageSource;
	int transform;
	private int originX;//分割后，在原图片上的x坐标
	private int originY;//分割后，在原图片上的y坐标
	private int frameIndex;
	private int frameCounter;
	private int frameCount;
	
	private int columns;
	private int cellWidth;
	private int cellHeight;
	private int totalWidth;
	private int totalHeight;

	public final void setPosition(int x, int y) {
		posX = x;
		posY = y;
	}
	
	/**
	 * Nothing is drawn until setFrames has been called, the image has loaded and frameIndex is
	 * within range. The translation is undone in every case.
	 */
	public final void paint(Graphics graphics) {
        graphics.translate(this.posX, this.posY);
        Image image;
        if ((imageSource != null) && (frameIndex >= 0) && (frameIndex < frameCount) && ((image = imageSource.getImage()) != null))
        {
          // Cells are read row by row. For example, with 16-pixel cells, 4 columns and frameIndex
          // 5, we get column 1 and row 1, so srcX = originX + 16.
          int col = frameIndex % columns;
          int row = frameIndex / columns;
          int srcX = originX + col * cellWidth;
          int srcY = originY + row * cellHeight;
          int offsetX = srcX;
          int offsetY = srcY;
          int clipW = cellWidth;
          int clipH = cellHeight;
          int trans = transform;
          int imageWidth = image.getWidth();
          int imageHeight = image.getHeight();
          // 按变换方式换算偏移，旋转时宽高互换
          switch (trans)
          {
          case Sprite.TRANS_MIRROR: 
            offsetX = imageWidth - (srcX + cellWidth);
            break;
          case Sprite.TRANS_MIRROR_ROT180:
            offsetY = imageHeight - (srcY + cellHeight);
            break;
          case Sprite.TRANS_ROT180: 
            offsetX = imageWidth - (srcX + cellWidth);
            offsetY = imageHeight - (srcY + cellHeight);
            break;
          // The 90- and 270-degree rotations swap the clip width and height, because the drawn
          // cell lies turned on its side.
          case Sprite.TRANS_ROT270: 
            clipW = cellHeight;
            clipH = cellWidth;
            offsetX = srcY;
            offsetY = imageWidth - (srcX + cellWidth);
            break;
          case Sprite.TRANS_ROT90: 
            clipW = cellHeight;
            clipH = cellWidth;
            offsetX = imageHeight - (srcY + cellHeight);
            offsetY = srcX;
            break;
          }
          
          int drawX = -offsetX;
          int drawY = -offsetY;

          int savedClipX = graphics.getClipX();
          int savedClipY = graphics.getClipY();
          int savedClipWidth = graphics.getClipWidth();
          int savedClipHeight = graphics.getClipHeight();
          // A transformed frame is drawn with drawRegion at the origin. An untransformed frame
          // draws the whole image shifted by minus the cell's source point, and the clip leaves
          // only that cell visible.
          if ((trans != Sprite.TRANS_NONE))
          {
        	  graphics.clipRect(0, 0, clipW, clipH);
              graphics.drawRegion(image, srcX, srcY, cellWidth, cellHeight, trans, 0, 0, Graphics.TOP| Graphics.LEFT);
          }else{
        	  graphics.clipRect(0, 0, clipW, clipH);
        	  graphics.drawImage(image, drawX, drawY, Graphics.LEFT | Graphics.TOP);
          }
          // Restoring the saved clip keeps the cell clip from cutting off later drawing.
          graphics.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
        }
        graphics.translate(-posX, -posY);
	}
	
	/**
	 * columns is set equal to frameCount, so frames are read as one row. The cell width is the
	 * total width divided by the frame count. For example, 96 pixels with 6 frames gives 16-pixel
	 * cells at full height. A frame count of zero leaves cell size and frame unchanged.
	 */
	public final void setFrames(LazyImage imageSource, int originX, int originY, int totalWidth, int totalHeight, int frameCount, int columns) {
		this.imageSource = imageSource;
		this.originX = originX;
		this.originY = originY;
		this.totalWidth = totalWidth;
		this.totalHeight = totalHeight;
		this.frameCount = frameCount;
		this.columns = frameCount;
		if(this.frameCount != 0) {
			cellWidth = this.totalWidth / frameCount;
			cellHeight = this.totalHeight;
			int sequence[] = new int[frameCount];
			
			for(int i = 0; i < sequence.length; ++i)
				sequence[i] = i;
			
			frameCounter = 0;
			int transAndFrameIndex = sequence[0];
			
			// 高16位为变换方式，低16位为帧序号
			transform = transAndFrameIndex >>> 16;
			frameIndex = transAndFrameIndex & 0xFFFF;
		}
	}
}
