package unnamed;

import java.util.Vector;

/**
 * A run of text, and the base of the mtt link items: the text, its wrapped lines and the top left
 * of the first line. origin is set on construction; lines starts as null.
 */
public class TextElement extends TreeNode {

	public String text;
	public Vector lines;
	public ShortPoint origin = new ShortPoint();
	
}
