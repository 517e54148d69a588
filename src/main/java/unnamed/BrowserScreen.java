package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The browser screen: a title bar with the card title, the page view below it and the soft keys
 * forward and back. Back on the first page returns to the parent screen.
 */
public final class BrowserScreen extends Screen implements NavigationListener {
	public SafeBrowserView view;
	private int progress = 100;

	public BrowserScreen() {
		backgroundColor = 0xe0e8eb;
		setSoftKeys(new TextLabel("前进"), new TextLabel("返回"));
	}

	/**
	 * Builds the view if there is none yet. The page area starts 20 px down, below the title bar.
	 */
	public final void open() {
		if (view == null) {
			view = new SafeBrowserView((short) 0, (short) 20, (short) width, (short) (height - 20 - getSoftKeyHeight()), this,
					AppController.getInstance().getMidlet(), 0, 0, null);
		}
		view.startView();
	}

	public final void close() {
		AppManager.getInstance().requestPaint();
	}

	public void paintContent(Graphics g) {
		super.paintContent(g);
		if (view == null) {
			return;
		}
		view.paint(g);
		g.setColor(0x3e1c10);
		g.fillRect(0, 0, width, 20);
		if (progress < 100) {
			g.setColor(0x4cb6f2);
			g.fillRect(0, 18, width * progress / 100, 2);
		}
		String title = view.view != null && view.view.document != null ? view.view.document.cardTitle : null;
		g.setColor(0xffffff);
		g.setFont(Font.getDefaultFont());
		g.drawString(title != null ? title : "", 4, 2, Graphics.TOP | Graphics.LEFT);
	}

	public boolean handleKeyPress(int keyCode, int gameAction) {
		if (view != null && view.handleKey(keyCode)) {
			AppManager.getInstance().requestPaint();
			return true;
		}
		return super.handleKeyPress(keyCode, gameAction);
	}

	public boolean handlePointerPress(int x, int y) {
		int band = getSoftKeyHeight();
		if (y >= height - band) {
			if (x < band << 1) {
				return handleKeyPress(AppManager.KEY_LEFT, 0);
			}
			if (x >= width - (band << 1)) {
				return handleKeyPress(AppManager.KEY_RIGHT, 0);
			}
		}
		if (view != null && view.handleClick(x, y)) {
			AppManager.getInstance().requestPaint();
			return true;
		}
		return false;
	}

	/**
	 * The soft keys reach the view in handleKeyPress before they come here.
	 */
	public boolean dispatchEvent(Object source, Widget child) {
		return source == leftSoftKey || source == rightSoftKey;
	}

	public final void onCancel() {
		if (view != null) {
			view.releaseAll();
		}
		if (getParentWidget() != null) {
			MainCanvas.showScreen(getParentWidget());
		}
	}

	public final void showAlert(String title, String message, boolean modal, int timeout) {
		MessageBox.showMessage(message);
	}

	public final void onData(HttpRequest data) {
	}

	public final void onProgress(int percent) {
		progress = percent;
		AppManager.getInstance().requestPaint();
	}

	public final void onError(String message) {
		progress = 100;
		AppManager.getInstance().requestPaint();
	}
}
