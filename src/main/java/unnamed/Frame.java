package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * One picture of an animation: a short count, then that many short ids of type 1 sprites, all
 * painted together.
 */
public final class Frame extends AnimNode {

	public final void load(DataInputStream stream, int version) throws IOException {
		super.load(stream, version);
		short num = stream.readShort();
		allocChildren(num);
		for (int i = 0; i < num; ++i) {
			short id = stream.readShort();
			children[i] = (SpriteNode) GameDataStore.getLoading().getItem(1, id);
		}
		setSize(getWidth(), getHeight());
	}

	public final void paintAt(Graphics g, int x, int y) {
		for (int i = 0; i < children.length; i++) {
			children[i].paintAt(g, x, y);
		}
	}
}
