package unnamed;

/**
 * A text input. name holds the input's name attribute, which is shown while the box is empty.
 */
public final class InputNode extends TreeNode {
	public String name;
	public String text;
	public String inputType;
	public String format;
	public long size;
	public long maxChars;

	public final void setName(String name) {
		this.name = name;
	}

	public final void setValue(String value) {
		text = value;
	}

	public final void setSize(long size) {
		this.size = size;
	}

	public final void setInputType(String inputType) {
		this.inputType = inputType;
	}

	public final void setFormat(String format) {
		this.format = format;
	}

	public final void setMaxLength(long maxLength) {
		maxChars = maxLength;
	}
}
