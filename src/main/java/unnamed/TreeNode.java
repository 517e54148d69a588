package unnamed;

import java.util.Vector;

/**
 * addChild keeps parent and children in step. weight defaults to 1.
 */
public class TreeNode {
	public TreeNode parent = null;
	public Vector children = new Vector();
	public ShortRect owner = null;
	public int weight = 1;
	public boolean hidden = false;

	public final void setOwner(ShortRect dropdownMenu) {
		if (dropdownMenu == null) {
			throw new NullPointerException();
		} else {
			this.owner = dropdownMenu;
		}
	}

	public final ShortRect getOwner() {
		return this.owner;
	}

	public final TreeNode getParent() {
		return this.parent;
	}

	/**
	 * The node is not removed from an earlier parent, and adding it twice lists it twice.
	 */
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
		// An out-of-range index returns null instead of throwing.
		return index >= 0 && index < this.children.size() ? (TreeNode) this.children.elementAt(index)
				: null;
	}

	public final void setWeight(int weight) {
		// Zero is allowed. Only negative weights are rejected.
		if (weight < 0) {
			throw new IllegalArgumentException();
		} else {
			this.weight = weight;
		}
	}

	public final int getWeight() {
		return this.weight;
	}
}
