package unnamed;

/**
 * A Section that also records whether the option is selected.
 */
public class OptionItem extends Section {
	/**
	 * 是否选中
	 */
	public boolean selected = false;
}
