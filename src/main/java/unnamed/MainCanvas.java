package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;

/**
 * The shown screen is held in one static field, and its active widget sits in child slot 0.
 */
public class MainCanvas extends Widget {
	/**
	 * MIDlet of the Game
	 */
	private MIDlet midlet;

	/**
	 * 系统管理器
	 */
	protected final static AppManager manager = AppManager.getInstance();

	private static Font cachedFont;

	/**
	 * 默认Font
	 */
	public final static Font systemFont = cachedFont = Font.getFont(Font.FACE_SYSTEM,
			Font.STYLE_PLAIN, Font.SIZE_SMALL);

	/**
	 * 当前显示的Screen
	 */
	private static MainCanvas currentScreen;

	/**
	 * 当前显示的Loading窗口
	 */
	private static MessageBox waitDialog;

	public MainCanvas(MIDlet m) {
		this.midlet = m;
		defaultWidth = manager.getWidth();
		defaultHeight = manager.getHeight();

		setSize(defaultWidth, defaultHeight);
		setSelected(true);
	}

	/**
	 * 设置系统显示的Screen对象
	 * 
	 * @param scr
	 */
	public final static void setCurrentScreen(MainCanvas scr) {
		currentScreen = scr;
	}

	/**
	 * 获取系统显示的Screen对象
	 * 
	 * @return
	 */
	public final static MainCanvas getCurrentScreen() {
		return currentScreen;
	}

	/**
	 * 获取MIDlet对象
	 * 
	 * @return
	 */
	public final MIDlet getMidlet() {
		return midlet;
	}

	/**
	 * 获取系统显示对象Display
	 * 
	 * @return
	 */
	public final Display getDisplay() {
		return Display.getDisplay(midlet);
	}

	/**
	 * 获取系统管理器AppManager
	 * 
	 * @return
	 */
	public static AppManager getManager() {
		return manager;
	}

	/**
	 * 显示当前的Screen
	 */
	public void show() {

		manager.setRoot(this);
		manager.start();
	}

	/**
	 * 关闭当前的Screen
	 */
	public static void closeScreen() {

		manager.stop();
	}

	/**
	 * 通知Screen进行一次渲染
	 */
	public void refresh() {

		manager.requestPaint();
	}

	/**
	 * 切换显示的Screen
	 * 
	 * @param screen
	 */
	public final static void showScreen(Object screen) {
		// setCurrentScreen must have been called first; a null currentScreen throws here.
		Display display = Display.getDisplay(currentScreen.midlet);

		if (screen instanceof Widget) {
			Widget ui = getActiveScreen();
			Widget newScreen = (Widget) screen;

			// The new widget stays hidden until it is placed and activated. The old one is hidden
			// before it is deactivated.
			if (newScreen != ui) {

				if (ui != null)
					ui.visible = false;

				newScreen.visible = false;
				currentScreen.setChild(newScreen, 0);

				if (ui != null)
					ui.deactivate();

				newScreen.activate();
				newScreen.visible = true;
			}

			if (display.getCurrent() != manager)
				display.setCurrent(manager);
		} else if (screen instanceof Displayable)
			display.setCurrent((Displayable) screen);

		// Objects that are neither Widget nor Displayable change nothing but still ask for a paint.
		AppManager.getInstance().requestPaint();

		// 垃圾回收
		System.gc();
	}

	/**
	 * 获取系统当前的Screen(currentScreen)
	 * 
	 * @return
	 */
	public final static Widget getActiveScreen() {
		if (currentScreen != null) {
			return currentScreen.getChild(0);
		}

		return null;
	}

	/**
	 * 显示Loading窗口
	 * 
	 */
	public final static MessageBox showWait(String text) {
		// Only one wait dialog exists at a time; any previous one is closed first.
		hideWait();

		if (text == null) {
			text = "请稍候...";
		}

		// A reply handled on another thread may hide it at once, so the box is kept here too.
		MessageBox box = waitDialog = new MessageBox(null, null);
		box.setSoftKeys(null, null);
		box.setText(text);
		box.showOn(getActiveScreen());

		return box;
	}

	/**
	 * 隐藏Loading窗口
	 * 
	 */
	public final static void hideWait() {
		if (waitDialog != null) {
			waitDialog.close();
			waitDialog = null;
		}
	}

	/**
	 * 判断Loading窗口是否显示
	 * 
	 * @return
	 */
	public final static boolean isWaiting() {
		// A dialog closed elsewhere counts as not waiting, even though the field still holds it.
		if (waitDialog != null && !waitDialog.isClosed()) {
			return true;
		}

		return false;
	}

}
