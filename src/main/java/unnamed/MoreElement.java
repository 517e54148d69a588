package unnamed;

import javax.microedition.lcdui.Image;

public final class MoreElement extends TreeNode {
	public boolean expanded = false;
	public boolean appliedExpanded = false;
	public static Image collapsedIcon = null;
	public static Image expandedIcon = null;
	public int extraHeight = 0;
	public ShortRect iconRowBounds = null;
	public ShortRect expandedBounds = null;

	static {
		// Loaded once at class initialization and shared by every node. The two results become the
		// collapsed and expanded icons.
		Image[] images = SafeBrowserView.loadImages(new int[] { 7, 4 }, "/local.pak");
		collapsedIcon = images[0];
		expandedIcon = images[1];
	}
}
