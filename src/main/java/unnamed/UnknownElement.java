/*
 * A TreeNode subtype with no members of its own.
 */
package unnamed;

public final class UnknownElement extends TreeNode {
}
