package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Tree node holding an image and its frame data.
 */
public final class ImageElement extends TreeNode {

	public String title;

	public String path;

	/**
	 * Holds frameCount frames, each frameWidth by frameHeight pixels.
	 */
	public Image image;

	public Image selectedImage;
	/**
	 * Width of each frame
	 */
	public int frameWidth;
	/**
	 * Height of each frame
	 */
	public int frameHeight;
	/**
	 * Total number of frames
	 */
	public int frameCount;

	/**
	 * Load state of this image item
	 */
	public boolean loaded = false;

}
