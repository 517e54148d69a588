/*
 * Draws a small counter. Below 30 it paints a background image followed by the value's digits,
 * which are cut from a strip of digit images. At 30 or more it paints a single replacement image.
 * Each paint also resets width and height to match what was drawn.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CounterLabel extends Widget {
	private Image digitsImage;
	private Image backgroundImage;
	private Image fullImage; 
	private int digitWidth = 0;
	private StringBuffer text;
	long value;	
	
	public CounterLabel(int width, int height, Game game) {
		value = 0;
		text = new StringBuffer("");
		setPosition(0, 0);
		enabled = true;
		digitsImage = game.counterDigits.image;
		backgroundImage = game.counterBackground.image;
		fullImage = game.counterFullImage.image;
		// The strip holds 11 equal cells, so its width divided by 11 gives one cell. For example,
		// a 110-pixel strip gives cells of 10.
		digitWidth = digitsImage.getWidth() / 11;
	}
	
	//计数器：小于30时显示数字，否则显示另一张图片
	public final void paintContent(Graphics g) {
		if(value < 30) {
			// The width is reserved for two digits, which is enough for values 0 through 29.
			width = (backgroundImage.getWidth()) + (digitWidth << 1);
			height = backgroundImage.getHeight();
			g.drawImage(backgroundImage, 0, 0, Graphics.LEFT | Graphics.TOP);
			text = new StringBuffer("");
			text.append(value);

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
					// Subtracting 48 turns the character into its digit value. For value 25, '2'
					// takes the cell at srcX = 2 * digitWidth and '5' takes the cell at 5 *
					// digitWidth. A negative value's '-' falls to the default case and takes cell
					// 0.
					srcX = digitWidth * (short)(c - 48);
					break;
				case ':':
					srcX = digitWidth * 10;
					break;
				default:
					break;
				}
				// The i-th digit is placed right after the background, one cell further right per
				// character. Each cell is drawn square, digitWidth by digitWidth.
				RegionRenderer.drawRegion(digitsImage, backgroundImage.getWidth() + i * digitWidth, 0, srcX, 0, digitWidth, digitWidth, Graphics.LEFT|Graphics.TOP, g);
			}
		}
		else {
			width = fullImage.getWidth();
			height = fullImage.getHeight();
			g.drawImage(fullImage, 0, 0, Graphics.LEFT | Graphics.TOP);
		}
	}
}
