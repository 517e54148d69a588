/*
 * Shows the model's symbols as a popup grid of square cells under a title row, and appends the
 * picked symbol to the model's text. The constructor fixes cell size, column count and popup size
 * from the system font and the default width, and every handler then indexes model.symbols through
 * model.symbolIndex. Selecting, cancelling and the close keys all end in parentScreen.removePopup,
 * so parentScreen must be assigned before input arrives; painting draws only the base content
 * while it is null.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Popup grid of model.symbols. model.symbolIndex is the selected index, and the first cell-high row
 * holds the title.
 */
final class CharPickerScreen extends Screen {
	Widget parentScreen;
	private int columns;
	private int rows;
	private int cellWidth;
	private int cellHeight;
	private TextLabel selectButton;
	private TextLabel cancelButton;
	private final MultiTapTextBox model;

	public CharPickerScreen(MultiTapTextBox model) {
		this.model = model;
		this.selectButton = new TextLabel("\u9009\u62e9");
		this.cancelButton = new TextLabel("\u53d6\u6d88");
		this.setSoftKeys(this.selectButton, this.cancelButton);
		this.setPadding(0, -1);
		this.fillColor = 4473924;
		this.borderColor = 8947848;

		// square cells, large enough for a full-width glyph
		this.cellHeight = AppController.systemFont.getHeight() + 2;
		this.cellWidth = AppController.systemFont.charWidth('\u56fd') + 2;
		this.cellHeight = Math.max(this.cellHeight, this.cellWidth);
		this.cellWidth = this.cellHeight;
		// One column fewer than fits the default width; width 176 and cell 18 give 176/18 = 9, so
		// 8 columns.
		this.columns = Widget.defaultWidth / this.cellWidth - 1;
		// Ceiling division: 30 symbols over 8 columns give (30+7)/8 = 4 rows.
		this.rows = (model.symbols.length + this.columns - 1) / this.columns;
		// One extra row holds the title, so 4 rows of 18 give a height of 90.
		int newHeight = (this.rows + 1) * this.cellHeight;
		this.setSize(this.columns * this.cellWidth, newHeight);
	}

	public final void paintContent(Graphics g) {
		super.paintContent(g);
		if (this.parentScreen == null) {
			return;
		}

		g.setColor(11184810);
		// The highlight cell is shifted down one row past the title; index 10 with 8 columns and
		// cell 18 lands at x 36, y 36.
		int focusX = this.model.symbolIndex % this.columns * this.cellWidth;
		int focusY = this.cellHeight + this.model.symbolIndex / this.columns * this.cellHeight;
		g.fillRect(focusX, focusY, this.cellWidth, this.cellHeight);
		g.setColor(16777215);
		g.drawString("\u9009\u62e9\u7b26\u53f7\uff1a", 5, 1, Graphics.TOP | Graphics.LEFT);
		int startY = this.cellHeight;
		g.setColor(8947848);

		for (int row = 0; row < this.rows; ++row) {
			g.drawLine(0, startY + row * this.cellHeight,
					this.cellWidth * this.columns - 1, startY + row * this.cellHeight);
		}

		for (int col = 0; col < this.columns; ++col) {
			g.drawLine(0 + col * this.cellWidth, startY, col * this.cellWidth,
					startY + this.cellHeight * this.rows - 1);
		}

		// Vertical centering offset, rounded up; cell 18 and font 14 give (18-14+1)/2 = 2.
		int textY = (this.cellHeight - g.getFont().getHeight() + 1) / 2;
		g.setColor(16777215);

		for (int row = 0; row < this.rows; ++row) {
			for (int col = 0; col < this.columns; ++col) {
				// The last row may be partial, and cells past the end of symbols stay blank.
				if (row * this.columns + col < this.model.symbols.length) {
					g.drawChar(this.model.symbols[row * this.columns + col],
							col * this.cellWidth + this.cellWidth / 2,
							startY + row * this.cellHeight + textY, Graphics.TOP | Graphics.HCENTER);
				}
			}
		}

	}

	public final boolean handleKeyPress(int key, int gameAction) {
		if (super.handleKeyPress(key, gameAction)) {
			return true;
		}
		// any of these key codes closes the picker
		if (key != AppManager.KEY_CLEAR && key != -12 && key != -12345 && key != Canvas.KEY_STAR) {
			switch (gameAction) {
			case Canvas.UP:
				this.model.symbolIndex -= this.columns;
				if (this.model.symbolIndex < 0) {
					// wrap to the last row holding this column
					int column = (this.model.symbolIndex + this.columns) % this.columns;
					// With 30 symbols and 8 columns the last row holds columns 0 to 5, so UP from
					// index 3 gives 27, while from index 7 the column is past that row and gives
					// 23.
					if (column < this.model.symbols.length % this.columns) {
						this.model.symbolIndex = this.model.symbols.length / this.columns * this.columns + column;
					} else {
						this.model.symbolIndex = (this.model.symbols.length / this.columns - 1) * this.columns
								+ column;
					}
				}
				break;
			case Canvas.LEFT:
				// Left and right wrap through the whole list, so they cross row ends.
				--this.model.symbolIndex;
				if (this.model.symbolIndex < 0) {
					this.model.symbolIndex = this.model.symbols.length - 1;
				}
				break;
			case Canvas.RIGHT:
				++this.model.symbolIndex;
				if (this.model.symbolIndex >= this.model.symbols.length) {
					this.model.symbolIndex = 0;
				}
				break;
			case Canvas.DOWN:
				this.model.symbolIndex += this.columns;
				if (this.model.symbolIndex >= this.model.symbols.length) {
					// Going past the end returns to the same column in the top row; 27 + 8 = 35
					// becomes 35 % 8 = 3.
					this.model.symbolIndex = this.model.symbolIndex % this.columns;
				}
				break;
			case Canvas.FIRE:
				// Routed through dispatchEvent so that FIRE, the select soft key and taps share
				// one append path.
				this.dispatchEvent(this.selectButton, this);
				break;
			default:
				// Unhandled game actions return false so the key can reach other handlers.
				return false;
			}
		} else {
			this.parentScreen.removePopup(this);
		}
		return true;
	}

	public final boolean dispatchEvent(Object source, Widget target) {
		if (super.dispatchEvent(source, target)) {
			return true;
		}
		if (source == this.selectButton) {
			String currentText = this.model.text;
			char symbol = this.model.symbols[this.model.symbolIndex];
			this.model.setText(currentText + symbol);
			this.parentScreen.removePopup(this);
			return true;
		} else if (source == this.cancelButton) {
			this.parentScreen.removePopup(this);
			return true;
		} else {
			return false;
		}
	}

	public final boolean handlePointerPress(int x, int y) {
		if (super.handlePointerPress(x, y)) {
			return true;
		}
		// Taps on the host's bottom corner indicators become right and left key presses on the
		// host. Tap coordinates are local, so this popup's position is added before testing.
		if (this.parentScreen instanceof Screen) {
			int iSize = ((Screen) this.parentScreen).getIndicatorSize();
			if (this.rectanglesIntersect(this.parentScreen.getWidth() - (iSize << 1),
					this.parentScreen.getHeight() - iSize, iSize << 1, iSize, x + this.getX(), y + this.getY(), 0,
					0)) {
				this.parentScreen.handleKeyPress(AppManager.KEY_RIGHT, 0);
				return true;
			}

			if (this.rectanglesIntersect(0, this.parentScreen.getHeight() - iSize, iSize << 1, iSize,
					x + this.getX(), y + this.getY(), 0, 0)) {
				this.parentScreen.handleKeyPress(AppManager.KEY_LEFT, 0);
				return true;
			}
		}

		// Division truncates toward zero, so taps left of the grid or in the title row would map
		// to column or row 0. The explicit x and y checks exclude them.
		int col = x / this.cellWidth;
		int row = (y - this.cellHeight) / this.cellHeight;
		int index;
		if (x >= 0 && y >= this.cellHeight && (index = row * this.columns + col) < this.model.symbols.length) {
			this.model.symbolIndex = index;
			this.dispatchEvent(this.selectButton, this);
		}

		// Returns false even after a selection, so callers see the tap as unhandled.
		return false;
	}
}
