/*
 * Main-menu image button that opens one fixed page through AppController.openPage. It shows frame
 * 0 while selected and frame -1 otherwise, passes other keys to ImageWidget, and does not store
 * the menu argument.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

final class UrlImageButton extends ImageWidget {
	UrlImageButton(MainMenuScreen menu, Image image) {
		super(image);
	}

	public final boolean handleKeyPress(int key, int gameAction) {
		// Fire, or any tap, opens the fixed portal address.
		if (gameAction == Canvas.FIRE) {
			AppController.openPage("http://portal.example/i/214/@{MGHALLGID}");
			return true;
		} else {
			return super.handleKeyPress(key, gameAction);
		}
	}

	public final boolean handlePointerPress(int x, int y) {
		this.handleKeyPress(0, Canvas.FIRE);
		return true;
	}

	public final void setSelected(boolean selected) {
		super.setSelected(selected);
		if (selected) {
			this.setFrame(0);
		} else {
			this.setFrame(-1);
		}

	}
}
