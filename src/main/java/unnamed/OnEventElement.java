package unnamed;

/**
 * An event binding; eventType holds its type attribute.
 */
public final class OnEventElement extends TreeNode {
	public String eventType;

	public final void setEventType(String eventType) {
		this.eventType = eventType;
	}
}
