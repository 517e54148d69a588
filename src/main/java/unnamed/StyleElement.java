/*
 * A tree node type that adds no fields or behaviour of its own.
 */
package unnamed;

public final class StyleElement extends TreeNode {}
