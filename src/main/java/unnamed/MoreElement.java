package unnamed;

import javax.microedition.lcdui.Image;

public final class MoreElement extends TreeNode {
	public boolean visible = false;
	public boolean focused = false;
	public static Image menuImage = null;
	public static Image focusImage = null;
	public int frame = 0;
	public ShortRect onSelect = null;
	public ShortRect onCancel = null;

	static {
		// Loaded once at class initialization and shared by every node. The two results become the
		// menu and focus images.
		Image[] images = SafeBrowserView.loadImages(new int[] { 7, 4 }, "/local.pak");
		menuImage = images[0];
		focusImage = images[1];
	}
}
