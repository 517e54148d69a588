package unnamed;

/**
 * Tree node holding a text string.
 */
public final class OptionElement extends TreeNode {

	/**
	 * Text of the item
	 */
	public String text;
}
