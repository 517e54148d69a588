package unnamed;

final class ForwardButton extends Widget {
	private final Dialog owner2;

	ForwardButton(Dialog dialog) {
		this.owner2 = dialog;
	}

	/**
	 * Any tap is passed to the dialog's parent as a fire key press.
	 */
	public final boolean handlePointerPress(int i, int i1) {
		this.owner2.parent.handleKeyPress(0, 8);
		return true;
	}
}
