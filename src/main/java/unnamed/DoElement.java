/*
 * Marks a tree node type that adds no fields or behaviour beyond TreeNode.
 */
package unnamed;

public final class DoElement extends TreeNode {}
