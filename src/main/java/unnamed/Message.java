package unnamed;

/**
 * Adds only a public text field to TreeNode.
 */
public final class Message extends TreeNode {
    public String text;
}
