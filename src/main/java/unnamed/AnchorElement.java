/*
 * A tree node that carries an enabled flag, false until set.
 */
package unnamed;

public final class AnchorElement extends TreeNode {
	public boolean enabled = false;
}
