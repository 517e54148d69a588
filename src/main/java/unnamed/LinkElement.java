package unnamed;

/**
 * An a element; href holds its address.
 */
public final class LinkElement extends TreeNode {
    public String href;
}
