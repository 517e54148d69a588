package unnamed;

import javax.microedition.lcdui.Canvas;

final class LinkButton extends TextLabel {
	LinkButton(MainMenuScreen menu, String text) {
		super(text);
	}

	public final boolean handleKeyPress(int key, int gameAction) {
		// Fire opens the first entry of adUrls. Any tap is treated as fire.
		if (gameAction == Canvas.FIRE) {
			AppController.openPage(MainMenuScreen.adUrls[0]);
			return true;
		} else {
			return super.handleKeyPress(key, gameAction);
		}
	}

	public final boolean handlePointerPress(int x, int y) {
		this.handleKeyPress(0, Canvas.FIRE);
		return true;
	}
}
