package unnamed;

/**
 * An event binding; name holds the event type.
 */
public final class OnEventElement extends TreeNode {
	public String name;

	public final void setName(String name) {
		this.name = name;
	}
}
