package unnamed;

final class LinkButton extends TextLabel {
	LinkButton(MainMenuScreen menu, String text) {
		super(text);
	}

	public final boolean handleKeyPress(int key, int gameAction) {
		// Fire posts the first entry of adUrls. Any tap is treated as fire.
		if (gameAction == 8) {
			AppController.sendPost(MainMenuScreen.adUrls[0]);
			return true;
		} else {
			return super.handleKeyPress(key, gameAction);
		}
	}

	public final boolean handlePointerPress(int i, int i1) {
		this.handleKeyPress(0, 8);
		return true;
	}
}
