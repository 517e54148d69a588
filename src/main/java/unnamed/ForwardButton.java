/*
 * Widget that turns any tap into a FIRE key press on its dialog's parent and always consumes it.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

final class ForwardButton extends Widget {
	private final Dialog dialog;

	ForwardButton(Dialog dialog) {
		this.dialog = dialog;
	}

	public final boolean handlePointerPress(int x, int y) {
		this.dialog.parent.handleKeyPress(0, Canvas.FIRE);
		return true;
	}
}
