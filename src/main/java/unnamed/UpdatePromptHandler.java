/*
 * Answers an update prompt: either button quits the app, and the yes button first asks the
 * platform to open the stored url.
 */
package unnamed;

import client.AppMIDlet;

final class UpdatePromptHandler extends Widget {
	private final TextLabel yesButton;
	private final String url;
	private final TextLabel noButton;

	UpdatePromptHandler(TextLabel yesButton, String url, TextLabel noButton) {
		this.yesButton = yesButton;
		this.url = url;
		this.noButton = noButton;
	}

	public final boolean dispatchEvent(Object source, Widget target) {
		if (source == this.yesButton) {
			try {
				// A failed request is ignored, so the app still quits.
				AppController.getInstance().getMidlet().platformRequest(this.url);
			} catch (Exception e) {
			}

			((AppMIDlet) AppController.getCurrentScreen().getMidlet()).quitApp();
			return true;
		} else if (source == this.noButton) {
			((AppMIDlet) AppController.getCurrentScreen().getMidlet()).quitApp();
			return true;
		} else {
			// Any other source is reported as not handled.
			return false;
		}
	}
}
