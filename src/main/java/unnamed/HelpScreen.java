/*
 * Builds a help menu of text entries with an icon and opens a read-only text box for whichever
 * entry is chosen. The constructor adds the about entry, places the icon, shifts and recolors the
 * other four entries, then installs them. dispatchEvent lets the base list try each event first,
 * then matches it by identity against the labels. paintBackground draws row dividers.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class HelpScreen extends ListBox {
	
	private TextLabel aboutMenu = new TextLabel("关于"),  introMenu = new TextLabel("游戏介绍及规则"),
			operationMenu = new TextLabel("游戏操作说明"), feeMenu = new TextLabel("游戏资费说明"), scoreMenu = new TextLabel("积分等级算法");
	private TextLabel backMenu = new TextLabel("返回"), viewBack = new TextLabel("返回");

	public HelpScreen() {

		scrollable = false;
		backgroundColor = 0xc39c75;
		bordered = true;
		setHeader(null, "帮助");

		addItem(aboutMenu, getNextY());

		ImageWidget icon = new ImageWidget();
		icon.setImage(SafeBrowserView.loadImages(new int[] { 16 },
				"comm.pak")[0], 2);
		addAtCell(icon, new int[] { 1, 0 });

		Widget[] m = { operationMenu, introMenu,
				scoreMenu, feeMenu };
		for (int i = 0; i < m.length; i++) {
			// shift the entries right, past the icon
			m[i].setPosition(m[i].getX() + paddingX + icon.getWidth() + 5, m[i].getY());
			TextLabel item = (TextLabel) m[i];
			item.textColor = item.backColor = 0x3e1c10;
		}

		setSoftKeys(null, backMenu);
		listener = this;
		frameColor = 0xe7cba6;


		// Only the four shifted entries are passed here; aboutMenu was added separately by addItem
		// above.
		setItems(0, m);
	}


	public final boolean dispatchEvent(Object e, Widget s) {
		// Whatever the base list consumes never reaches the label checks below; an unmatched event
		// returns false.
		if (super.dispatchEvent(e, s)) {
			return true;
		}
		if (e == backMenu) {
			AppController.showScreen(getParentWidget());
			return true;
		}
		if (e == viewBack) {
			AppController.showScreen(this);
			return true;
		}
		if (e == aboutMenu) {
			String phoneModel = "Moto/E680";
			// The model shown is the part after the slash; with no slash, indexOf gives -1 and
			// substring(0) keeps the whole string.
			int i = phoneModel.indexOf("/");
			phoneModel = phoneModel.substring(i + 1, phoneModel.length());

			String aboutText = new StringBuffer("手机QQ五子棋1.0 build0019 (for kjava) \n此版本适用于摩托") .append(phoneModel)
					.append("系列手机，").toString();
			aboutText = new StringBuffer(aboutText).append(SafeBrowserView.loadText(42))
					.toString();
			showMessage(aboutText, aboutMenu.getText());
			return true;
		}
		if (e == introMenu) {
			showLocalized(40, introMenu.getText());
			return true;
		}
		if (e == operationMenu) {
			showLocalized(37, operationMenu.getText());
			Stats.increment(22);
			return true;
		}
		if (e == feeMenu) {
			showLocalized(39, feeMenu.getText());
			return true;
		}
		if (e == scoreMenu) {
			showMessage(SafeBrowserView.loadText(41), scoreMenu.getText());
			return true;
		}
		return false;
	}

	private void showLocalized(int textId, String title) {
		showMessage(SafeBrowserView.loadText(textId), title);
	}


	/**
	 * The box gets viewBack as its soft key and this screen as owner and parent; the viewBack
	 * branch in dispatchEvent then shows this screen again.
	 */
	private void showMessage(String text, String title) {
		BaseTextBox w;
		(w = new BaseTextBox()).setHeader(null, title);
		w.backgroundColor = backgroundColor;
		w.editable = false;
		w.layoutText(text, true);
		w.setSoftKeys(null, viewBack);
		w.setOwner(this);
		w.borderColor = 0x3e1c10;
		w.setParent(this);
		AppController.showScreen(w);
	}

	public final void paintBackground(Graphics g) {
		super.paintBackground(g);

		// Each row is taken as the first item's height and the row gap. This needs at least one item.
		int t = items[0].getHeight() + rowSpacing;
		// With item height 20 and rowSpacing 4, t is 24 and sy is the first item's y plus 20, so
		// dividers fall at offsets 20, 44, 68 and so on.
		int sy = items[0].getY() + t - rowSpacing;
		for (int i = 0; i < items.length; i++) {
			g.setColor(0xaa8763);
			// A dark line with a light line below it forms a two-pixel divider under each row,
			// starting under the first item.
			g.drawLine(0, sy + i*t, width, sy + i*t);
			g.setColor(0xebd1ae);

			g.drawLine(0, sy + i*t + 1, width, sy + i*t + 1);
		}
	}

}
