package unnamed;

/**
 * A card with its title and the addresses of its onenterforward and ontimer events.
 */
public final class CardElement extends TreeNode {
	private String title;
	public String onEnterForward;
	private String onTimer;

	public final void setTitle(String title) {
		this.title = title;
	}

	public final String getTitle() {
		return title;
	}

	public final void setOnEnterForward(String url) {
		onEnterForward = url;
	}

	public final void setOnTimer(String url) {
		onTimer = url;
	}

	public final String getOnTimer() {
		return onTimer;
	}
}
