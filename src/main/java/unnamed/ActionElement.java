package unnamed;

/**
 * A TextElement that also records whether the option is selected.
 */
public class ActionElement extends TextElement {
	/**
	 * 是否选中
	 */
	public boolean selected = false;
}
