package unnamed;

/**
 * A select: its name and value attributes, the chosen option and the first row shown when open.
 */
public final class SelectElement extends TreeNode {

	/**
	 * The name attribute
	 */
	public String name = null;

	/**
	 * The value attribute; the chosen option's value once confirmed
	 */
	public String value = null;

	/**
	 * Index of the chosen option, -1 when none; firstVisibleRow defaults to 0.
	 */
	public int selectedIndex = -1;

	public int firstVisibleRow = 0;
}
