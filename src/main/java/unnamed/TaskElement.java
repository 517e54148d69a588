/*
 * A TreeNode subtype that adds no fields or behaviour.
 */
package unnamed;

public final class TaskElement extends TreeNode {
}
