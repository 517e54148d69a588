/*
 * A TreeNode that carries a single string value and nothing else.
 */
package unnamed;

public final class TimerElement extends TreeNode {
    public String value;
}
