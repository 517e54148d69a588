/*
 * Tree node with a parent link, an ordered child Vector, bounds, a non-negative type and a focus
 * flag. addChild sets the child's parent and appends it, but does not remove it from any earlier
 * parent's list.
 */
package unnamed;

import java.util.Vector;

/**
 * addChild keeps parent and children in step. type defaults to 1.
 */
public class TreeNode {
	public TreeNode parent = null;
	public Vector children = new Vector();
	public ShortRect bounds = null;
	public int type = 1;
	public boolean focused = false;

	public final void setBounds(ShortRect bounds) {
		// Null is rejected here, but the field starts null, so getBounds returns null until it is
		// set.
		if (bounds == null) {
			throw new NullPointerException();
		} else {
			this.bounds = bounds;
		}
	}

	public final ShortRect getBounds() {
		return this.bounds;
	}

	public final TreeNode getParent() {
		return this.parent;
	}

	public final void addChild(TreeNode node) {
		if (node == null) {
			throw new NullPointerException();
		} else {
			node.parent = this;
			this.children.addElement(node);
		}
	}

	public final int getChildCount() {
		return this.children.size();
	}

	public final TreeNode getChild(int index) {
		// An out-of-range index returns null rather than throwing.
		return index >= 0 && index < this.children.size() ? (TreeNode) this.children.elementAt(index)
				: null;
	}

	public final void setType(int type) {
		// Zero is allowed. Only negative types are rejected.
		if (type < 0) {
			throw new IllegalArgumentException();
		} else {
			this.type = type;
		}
	}

	public final int getType() {
		return this.type;
	}
}
