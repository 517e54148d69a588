package unnamed;

import javax.microedition.lcdui.Image;

/**
 * An img element: alt text, source, the loaded image, its scaled copy and its size on the page.
 */
public final class ImageElement extends TreeNode {

	public String alt;

	public String path;

	/**
	 * The image as loaded.
	 */
	public Image image;

	public Image scaledImage;
	/**
	 * Height of the image on the page
	 */
	public int displayHeight;
	/**
	 * Width of the image on the page
	 */
	public int displayWidth;
	/**
	 * Total number of frames
	 */
	public int frameCount;

	/**
	 * Load state of this image item
	 */
	public boolean loaded = false;

}
