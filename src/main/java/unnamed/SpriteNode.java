package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * One strip of frames cut from a group 0 image. The stream holds the image id, the strip's origin
 * and size, the frame count, a transform and the offset within its part.
 */
public final class SpriteNode extends AnimNode {
	TileSprite sprite;

	public final void load(DataInputStream stream, int version) throws IOException {
		super.load(stream, version);
		short imageId = stream.readShort();
		short srcX = stream.readShort();
		short srcY = stream.readShort();
		short stripW = stream.readShort();
		short stripH = stream.readShort();
		short count = stream.readShort();
		byte transform = stream.readByte();
		setPosition(stream.readShort(), stream.readShort());
		sprite = new TileSprite();
		sprite.setFrames((LazyImage) GameDataStore.getLoading().getItem(0, imageId), srcX, srcY, stripW, stripH, count, count);
		// setFrames resets the transform, so it is set afterwards.
		sprite.transform = transform;
		setSize(stripW / count, stripH);
	}

	public final void paintAt(Graphics g, int x, int y) {
		sprite.setPosition(x + getX(), y + getY());
		sprite.paint(g);
	}
}
