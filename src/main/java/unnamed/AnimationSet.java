/*
 * Loads and copies sets of animations. load reads a short count and then one short id per child,
 * and looks each id up as item type 3 in the store that is loading. copyFrom instead builds new
 * Animation objects for each child.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class AnimationSet extends AnimNode {

	/**
	 * Deep copy: each child is cloned into a new Animation. Every child must be an
	 * Animation, or the cast throws.
	 */
	public final void copyFrom(AnimNode node) {
		super.copyFrom(node);
		if(node == null)
			return;
		if(node instanceof AnimationSet) {
			AnimationSet source = (AnimationSet) node;
			allocChildren(source.children.length);
			for(int i = 0; i < source.children.length; ++i) {
				Animation sourceAnimation = (Animation)source.children[i];
				Animation animation = new Animation();
				animation.copyFrom(sourceAnimation);
				children[i] = animation;
			}
		}
	}
	
	/**
	 * The base fields are read first, so the child count and ids come after them in the stream. A
	 * count of zero leaves an empty child array. setSize is then called with the current width and
	 * height.
	 */
	public final void load(DataInputStream stream, int version) throws IOException {
		super.load(stream, version);
		short num = stream.readShort();
		allocChildren(num);
		for(int i = 0; i < num; ++i) {
			short id = stream.readShort();
			Animation animation = (Animation)GameDataStore.getLoading().getItem(3, id);
			children[i] = animation;
		}
		setSize(getWidth(), getHeight());
	}
}
