/*
 * Draws a score such as "3:1" from one strip image cut into eleven equal cells, the digits 0 to 9
 * and then a colon. The constructor and setScore both rebuild the text and recompute the cell size
 * and the widget's size, so the width always matches the current number of characters.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

//比分
public final class ScoreLabel extends Widget {
	private Image image;
	private StringBuffer text = new StringBuffer("");
	private int digitWidth;
	private int digitHeight;
	
	public ScoreLabel(int x, int y, int marginX, int marginY, Game game) {
		// The position is fixed at 100, 55; the x, y and margin arguments are not used.
		setPosition(100, 55);
		image = game.scoreDigits.image;
		text = new StringBuffer("");
		text.append(0);
		text.append(':');
		text.append(0);
		// The strip holds eleven cells, so a 110-pixel-wide image gives 10-pixel cells and the
		// initial "0:0" is 30 pixels wide.
		digitWidth = image.getWidth() / 11;
		digitHeight = image.getHeight();
		this.width = digitWidth * text.length();
		this.height = image.getHeight();
	}
	
	public final void paintContent(Graphics g) {
		for(int i = 0; i < text.length(); ++i) {
			char c = text.charAt(i);
			// 数字图片依次为0-9和冒号
			int srcX = 0;
			switch(c) {
			case '0':
			case '1':
			case '2':
			case '3':
			case '4':
			case '5':
			case '6':
			case '7':
			case '8':
			case '9':
				// The character code minus 48 gives the digit's value, so '7' selects the cell
				// starting at 7 * digitWidth.
				srcX = digitWidth * (short)(c - 48);
				break;
			case ':':
				srcX = digitWidth * 10;
				break;
			// Any other character keeps srcX at 0 and is drawn as the 0 cell.
			default:
				break;
			}
			// Character i goes into the i-th cell-wide slot from the left, with no spacing.
			RegionRenderer.drawRegion(image, i*digitWidth, 0, srcX, 0, digitWidth, digitHeight, Graphics.LEFT|Graphics.TOP, g);
		}
	}
	
	//设置比分的数字(不考虑格式)
	public final void setScore(int selfWins, int opponentWins) {
		// No zero padding: setScore(1, 5) shows "1:5". The width is recomputed because the text
		// length varies.
		text = new StringBuffer("");
		text.append(selfWins);
		text.append(':');
		text.append(opponentWins);
		digitWidth = image.getWidth() / 11;
		digitHeight = image.getHeight();
		width = digitWidth * text.length();
		height = image.getHeight();
	}
}
