package unnamed;

import java.util.Vector;

/**
 * Game status data (e.g. moves made).
 **/
public final class Document {

    /**
     * Root node of the move tree
     **/
    public TreeNode rootNode = null;

    /**
     * Current node on the move tree.
     **/
    public TreeNode currentNode = null;

    /**
     * Index of the current selected node
     **/
    public int selectedIndex = -1;

    /**
     * Undo list and Redo list
     **/
    public Vector undoMoves = new Vector();
    public Vector redoMoves = new Vector();

    public boolean redTurn = true;

    /**
     * Game over flag
     **/
    public boolean gameOver = false;

    /**
     * Move list and list items
     **/
    public ItemList mainMoves = null;
    public ItemList sideMoves = null;
    public ItemList tempMoves = null;
    public ItemList savedMoves = null;

    /**
     * Number of moves made
     **/
    public int moveCount = 0;

    public String playerName = null;
    public String opponentName = null;

    public String lastMove = null;

    /**
     * Snapshot of the board data
     **/
    public byte[] snapshot = null;

    /**
     * Null is rejected because reset() starts clearing the tree from currentNode.
     */
    public final void setCurrentNode(TreeNode newNode) {
        if (newNode == null)
            throw new NullPointerException();
        currentNode = newNode;
    }

    public final void setRootNode(TreeNode newNode) {
        if (newNode == null)
            throw new NullPointerException();
        rootNode = newNode;
    }

    /**
     * Counts a parsed element.
     **/
    public final void addElement(TreeNode node) {
        moveCount++;
    }

    /**
     * @param itemList the list to store
     * @param tableName slot of the list (1, 6, 7 or 8)
     */
    public final void setMoveList(ItemList itemList, short tableName)
    {
        if (itemList == null)
            throw new NullPointerException();
        // Zero and negative slots throw. Any other positive slot that is not listed is ignored by
        // the switch.
        if (tableName <= 0)
            throw new IllegalArgumentException();

        switch (tableName) {
            case 1 :
                mainMoves = itemList;
                break;
            case 6 :
                sideMoves = itemList;
                break;
            case 7 :
                tempMoves = itemList;
                break;
            case 8 :
                savedMoves = itemList;
        }
    }

    /**
     * Remove moves and delete Move tree etc.
     **/
    public final void reset() {
        // A failure is only printed, and the steps after the failing one are then skipped.
        try {
            // Empties the tree below currentNode before rootNode is dropped. A null currentNode
            // throws here and ends the reset.
            clearNodeTree(currentNode);
            rootNode = null;
            undoMoves.removeAllElements();
            redoMoves.removeAllElements();
            clearMoveList(mainMoves);
            clearMoveList(sideMoves);
            clearMoveList(tempMoves);
            clearMoveList(savedMoves);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
	
    /**
     * Empties the given list.
     **/
    private static void clearMoveList(ItemList itemList) {
        // Slots that were never set are null and are skipped.
        if (itemList != null) {
            ItemList itemList1 = itemList;
            itemList.items.removeAllElements();
        }
    }

    /**
     * Recursively empties the move tree below the given node.
     **/
    private void clearNodeTree(TreeNode node) {
        // Children are emptied depth-first before this node's own list, so the tree is cleared
        // bottom-up.
        for (int i = 0; i < node.children.size(); ++i)
            clearNodeTree(node.getChild(i));
        TreeNode node2 = node;
        node.children.removeAllElements();
    }
}
