package unnamed;

/**
 * An option of a select.
 */
public final class OptionElement extends TreeNode {

	/**
	 * The value attribute
	 */
	public String value;
}
