package unnamed;

import java.util.Vector;

/**
 * Tree node with a title, an item list and an origin. origin is set on construction; items starts
 * as null.
 */
public class TextElement extends TreeNode {

	public String title;
	public Vector items;
	public ShortPoint origin = new ShortPoint();
	
}
