package unnamed;

/**
 * Base of the mtt action items, which are drawn as links; adds a selected flag.
 */
public class ActionElement extends TextElement {
	/**
	 * 是否选中
	 */
	public boolean selected = false;
}
