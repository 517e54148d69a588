package unnamed;

final class PopupPointerArea extends Panel {
	private final ComboBox comboBox;

	PopupPointerArea(ComboBox comboBox) {
		this.comboBox = comboBox;
	}

	/**
	 * Pointer coordinates are local, so the panel offset is added. A tap on the bottom-right
	 * indicator (2*iSize by iSize) acts as select, and the bottom-left one acts as cancel.
	 */
	public final boolean handlePointerPress(int x, int y) {
		if (super.handlePointerPress(x, y)) {
			return true;
		}
		if (this.comboBox.screen != null && this.comboBox.screen.getPopupCount() > 0
				&& this.comboBox.screen instanceof Screen) {
			int iSize = ((Screen) this.comboBox.screen).getIndicatorSize();
			if (this.rectanglesIntersect(this.comboBox.screen.getWidth() - (iSize << 1),
					this.comboBox.screen.getHeight() - iSize, iSize << 1, iSize,
					x + this.getX(), y + this.getY(), 0, 0)) {
				dispatchEvent(this.comboBox.selectButton, null);
				return true;
			}
			if (this.rectanglesIntersect(0, this.comboBox.screen.getHeight() - iSize, iSize << 1, iSize,
					x + this.getX(), y + this.getY(), 0, 0)) {
				dispatchEvent(this.comboBox.cancelButton, null);
				return true;
			}
		}
		return false;
	}
}
