package unnamed;

final class PopupPointerArea extends Panel {
	private final ComboBox owner;

	PopupPointerArea(ComboBox owner) {
		this.owner = owner;
	}

	/**
	 * Pointer coordinates are local, so the panel offset is added. A tap on the bottom-right
	 * indicator (2*iSize by iSize) acts as next, and the bottom-left one acts as previous.
	 */
	public final boolean handlePointerPress(int i, int i1) {
		if (super.handlePointerPress(i, i1)) {
			return true;
		}
		if (this.owner.screen != null && this.owner.screen.getPopupCount() > 0
				&& this.owner.screen instanceof Screen) {
			int iSize = ((Screen) this.owner.screen).getIndicatorSize();
			if (this.rectanglesIntersect(this.owner.screen.getWidth() - (iSize << 1),
					this.owner.screen.getHeight() - iSize, iSize << 1, iSize,
					i + this.getX(), i1 + this.getY(), 0, 0)) {
				dispatchEvent((Object) this.owner.nextButton, (Widget) null);
				return true;
			}
			if (this.rectanglesIntersect(0, this.owner.screen.getHeight() - iSize, iSize << 1, iSize,
					i + this.getX(), i1 + this.getY(), 0, 0)) {
				dispatchEvent((Object) this.owner.prevButton, (Widget) null);
				return true;
			}
		}
		return false;
	}
}
