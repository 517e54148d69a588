/*
 * Holds TreeNode entries in a public Vector and returns one by index, giving null for a null
 * vector or an index past the end.
 */
package unnamed;

import java.util.Vector;

public final class ItemList {
    public Vector items = new Vector();

    public final TreeNode getItem(int index) {
        if (items == null) {
            return null;
        }
        // A negative index passes this check and makes elementAt throw.
        if (index < items.size()) {
            return (TreeNode) items.elementAt(index);
        }
        return null;
    }

    public final void addItem(TreeNode node) {
        items.addElement(node);
    }
}
