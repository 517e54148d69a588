package unnamed;

/**
 * Tree node holding a record's name and file path.
 */
public final class SelectElement extends TreeNode {

	/**
	 * Display name of the file
	 */
	public String displayName = null;

	/**
	 * File path of this item
	 */
	public String filePath = null;

	/**
	 * Defaults to -1, while version defaults to 0.
	 */
	public int slot = -1;

	public int version = 0;
}
