/*
 * A tree node type that adds no fields or methods of its own.
 */
package unnamed;

public final class BreakElement extends TreeNode {}
