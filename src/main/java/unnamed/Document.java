package unnamed;

import java.util.Vector;

/**
 * A parsed markup page: its element tree, the focus state kept by the layout, the element lists
 * the parser collects, and the page's title, name and content bytes.
 **/
public final class Document {

    /**
     * The focused node, or null.
     **/
    public TreeNode focusedNode = null;

    /**
     * Root of the element tree (the wml element); layout starts here.
     **/
    public TreeNode rootNode = null;

    /**
     * Index of the focused node in focusableNodes, or -1.
     **/
    public int selectedIndex = -1;

    /**
     * Focusable nodes in reading order, and the folds; each layout refills both.
     **/
    public Vector focusableNodes = new Vector();
    public Vector folds = new Vector();

    public boolean expandAll = true;

    /**
     * True while a node has the focus.
     **/
    public boolean hasFocus = false;

    /**
     * Element lists handed over by the parser: images, inputs and selects, events, timers (slots
     * 1, 6, 7, 8).
     **/
    public ItemList images = null;
    public ItemList inputs = null;
    public ItemList events = null;
    public ItemList timers = null;

    /**
     * Number of elements counted by addElement.
     **/
    public int elementCount = 0;

    public String cardTitle = null;
    public String title = null;

    public String name = null;

    /**
     * Bytes sent with the request for this page, copied from the parser.
     **/
    public byte[] contentBytes = null;

    /**
     * Null is rejected because reset() starts clearing the tree from rootNode.
     */
    public final void setRootNode(TreeNode newNode) {
        if (newNode == null)
            throw new NullPointerException();
        rootNode = newNode;
    }

    public final void setFocusedNode(TreeNode newNode) {
        if (newNode == null)
            throw new NullPointerException();
        focusedNode = newNode;
    }

    /**
     * Counts a parsed element.
     **/
    public final void addElement(TreeNode node) {
        elementCount++;
    }

    /**
     * @param list the list to store
     * @param slot slot of the list (1, 6, 7 or 8)
     */
    public final void setList(ItemList list, short slot)
    {
        if (list == null)
            throw new NullPointerException();
        // Zero and negative slots throw. Any other positive slot that is not listed is ignored by
        // the switch.
        if (slot <= 0)
            throw new IllegalArgumentException();

        switch (slot) {
            case 1 :
                images = list;
                break;
            case 6 :
                inputs = list;
                break;
            case 7 :
                events = list;
                break;
            case 8 :
                timers = list;
        }
    }

    /**
     * Empties the element tree and the lists.
     **/
    public final void reset() {
        // A failure is only printed, and the steps after the failing one are then skipped.
        try {
            // Empties the tree below rootNode before focusedNode is dropped. A null rootNode
            // throws here and ends the reset.
            clearNodeTree(rootNode);
            focusedNode = null;
            focusableNodes.removeAllElements();
            folds.removeAllElements();
            clearList(images);
            clearList(inputs);
            clearList(events);
            clearList(timers);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
	
    /**
     * Empties the given list.
     **/
    private static void clearList(ItemList itemList) {
        // Slots that were never set are null and are skipped.
        if (itemList != null) {
            itemList.items.removeAllElements();
        }
    }

    /**
     * Recursively empties the element tree below the given node.
     **/
    private void clearNodeTree(TreeNode node) {
        // Children are emptied depth-first before this node's own list, so the tree is cleared
        // bottom-up.
        for (int i = 0; i < node.children.size(); ++i)
            clearNodeTree(node.getChild(i));
        node.children.removeAllElements();
    }
}
