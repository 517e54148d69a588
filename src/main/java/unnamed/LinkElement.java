package unnamed;

/**
 * Adds only a public text field to TreeNode.
 */
public final class LinkElement extends TreeNode {
    public String text;
}
