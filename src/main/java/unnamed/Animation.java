/*
 * Loads an animation node: after the base fields come a count and that many short ids, each
 * resolved through the loading store into a Frame child; autoPlay is set on construction.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class Animation extends AnimNode {

	public Animation() {
		autoPlay = true;
	}

	public final void load(DataInputStream stream, int version) throws IOException {
		super.load(stream, version);
		// Same layout as AnimationSet, but the ids resolve to type 2 frames.
		short num = stream.readShort();
		allocChildren(num);

		for(int i = 0; i < num; ++i) {
			short id = stream.readShort();
			Frame frame = (Frame)GameDataStore.getLoading().getItem(2, id);
			children[i] = frame;
		}
		setSize(getWidth(), getHeight());
	}
}
