package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * One layer of a Table: a short count, then for each cell a short id of a type 4 set and its
 * short x and y.
 */
public final class Row extends AnimNode {
	final int index;
	Vector cells = new Vector();

	public Row(int index) {
		this.index = index;
	}

	public final void load(DataInputStream stream, int version) throws IOException {
		super.load(stream, version);
		short num = stream.readShort();
		cells.removeAllElements();
		for (int i = 0; i < num; ++i) {
			// Each cell is a copy, so its frames advance on their own.
			AnimationSet cell = new AnimationSet();
			cell.copyFrom((AnimationSet) GameDataStore.getLoading().getItem(4, stream.readShort()));
			cell.setPosition(stream.readShort(), stream.readShort());
			cells.addElement(cell);
		}
	}

	/**
	 * Cell i is painted at its own position moved by (x + i * dx, y + i * dy).
	 */
	public final void paintCells(Graphics g, int x, int y, int dx, int dy) {
		for (int i = 0; i < cells.size(); i++) {
			AnimNode cell = (AnimNode) cells.elementAt(i);
			cell.paintAt(g, x + i * dx + cell.getX(), y + i * dy + cell.getY());
		}
	}
}
