package unnamed;

/**
 * A name and value sent with a go task.
 */
public final class PostfieldElement extends TreeNode {
	public String name;
	public String value;

	public final void setName(String name) {
		this.name = name;
	}

	public final void setValue(String value) {
		this.value = value;
	}
}
