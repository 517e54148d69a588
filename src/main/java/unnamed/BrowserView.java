/*
 * Drives a small markup browser: navigation calls save the current page's focus and folds, then
 * load starts a thread that fetches over HTTP, parses through WmlParser (which hands the result
 * back via onDocument), swaps the document in and pushes or restores history. paint draws the
 * tree, or a loading or error line, while key and tap handlers act on the focused node's type.
 * Links, go tasks with form variables, selects, native text editing, folds and a card timer all
 * feed the same load path.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * The markup browser: fetches a page over HTTP, parses it, lays it out and draws it through
 * TreeView, and runs its links, forms, folds and timers. Pages are kept in a PageHistory.
 */
public final class BrowserView implements ParseListener, CommandListener {
	/**
	 * Every constructed view is registered here so releaseAll can cancel all timers; the list is
	 * emptied there.
	 */
	private static Vector views = new Vector();

	private NavigationListener navigationListener;
	private MIDlet midlet;
	private short x, y, width, height;
	TreeView treeView;
	private WmlParser parser;
	PageHistory history = new PageHistory();
	Document document;
	/**
	 * Set by onDocument while parser.parse runs; fetchPage reads it right after parsing.
	 */
	private Document parsed;
	/**
	 * Raised by bounds changes, edits, image loads and new pages, then consumed by the next paint.
	 */
	private boolean relayout = false;
	private boolean disposed = false;
	private boolean loading = false;
	private boolean started = false;
	private boolean paused = false;
	String url;
	private byte[] postData;
	String error;
	/**
	 * True while a select's drop-down is shown; keys and taps then go to the list instead of the
	 * page.
	 */
	private boolean selectOpen = false;
	private Timer timer;
	private ViewScreen screen;
	private InputNode editing;
	private TextBox textBox;
	/**
	 * The screen shown before the native editor, put back by commandAction.
	 */
	private Displayable previous;
	private Command okCommand;

	public BrowserView(short x, short y, short width, short height, NavigationListener navigationListener, MIDlet midlet,
			int mode, int extra, ViewListener listener, int id) {
		this.navigationListener = navigationListener;
		this.midlet = midlet;
		treeView = new TreeView(x, y, width, height);
		parser = new WmlParser(this);
		setBounds(x, y, width, height);
		views.addElement(this);
	}

	public final boolean isDisposed() {
		return disposed;
	}

	public final void setBounds(short x, short y, short width, short height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		treeView.setBounds(x, y, width, height);
		// A resize forces the next paint to lay the tree out again.
		relayout = true;
	}

	public final void paint(Graphics g) {
		Document doc = document;
		if (error != null || doc == null) {
			g.setColor(0xe0e8eb);
			g.fillRect(x, y, width, height);
			g.setColor(error != null ? 0xcc0000 : 0x000000);
			g.drawString(error != null ? error : "正在载入...", x + 4, y + 4, Graphics.TOP | Graphics.LEFT);
			return;
		}
		// The flag is read and cleared before painting, so the layout is redone only once per
		// change.
		boolean layout = relayout;
		relayout = false;
		treeView.paintTree(g, doc, layout);
		if (selectOpen) {
			treeView.paintDropDown(g, doc, doc.selectedIndex);
		}
	}

	/**
	 * Keys: up/down (2/8) move the focus, left/right (4/6) move a screen, fire (5) acts on the
	 * focused item, the right soft key goes back and the left soft key forward.
	 */
	public final boolean handleKey(int key) {
		Document doc = document;
		if (key == AppManager.KEY_RIGHT) {
			// The right soft key does the first of these that applies: clears an error while an
			// older page is still present, closes the drop-down, goes back, or else hands control
			// to the listener.
			if (error != null && doc != null) {
				error = null;
			} else if (selectOpen) {
				selectOpen = false;
			} else if (!back()) {
				navigationListener.onCancel();
			}
			return true;
		}
		if (key == AppManager.KEY_LEFT) {
			return forward();
		}
		if (doc == null) {
			return false;
		}
		if (selectOpen) {
			// While the list is open, up and down move through its options and fire confirms;
			// every key is swallowed.
			if (key == -1 || key == '2') {
				treeView.selectPreviousItem();
			} else if (key == -2 || key == '8') {
				treeView.selectNextItem();
			} else if (key == -5 || key == '5') {
				confirmSelect();
			}
			return true;
		}
		switch (key) {
		case -1:
		case '2':
			return treeView.moveRowUp();
		case -2:
		case '8':
			return treeView.moveRowDown();
		case -3:
		case '4':
			return treeView.scrollPageUp();
		case -4:
		case '6':
			return treeView.scrollPageDown();
		case -5:
		case '5':
			activate();
			return true;
		}
		return false;
	}

	/**
	 * A tap focuses the item under it; a tap on the focused item acts on it.
	 */
	public final boolean handleClick(int px, int py) {
		if (document == null) {
			return false;
		}
		if (selectOpen) {
			confirmSelect();
			return true;
		}
		boolean hit = treeView.handleClick(px, py);
		// A tap on the node that already had focus sets this flag; clearing it first stops a later
		// tap from acting twice.
		if (treeView.selectedNodeTapped) {
			treeView.selectedNodeTapped = false;
			activate();
		}
		return hit;
	}

	/**
	 * Acts on the focused item by its type.
	 */
	final void activate() {
		Document doc = document;
		// Nothing happens without a page, without focus, or with no focused node.
		if (doc == null || !doc.hasFocus || doc.focusedNode == null) {
			return;
		}
		TreeNode node = doc.focusedNode;
		switch (node.type) {
		case 202:
			go(((LinkElement) node).href, null, false);
			break;
		case 203:
			// Only the first go, prev or refresh task child is run; other children are skipped.
			for (int i = 0; i < node.getChildCount(); i++) {
				TreeNode task = node.getChild(i);
				if (task.type == 205) {
					runGo((GoElement) task);
					break;
				} else if (task.type == 214) {
					back();
					break;
				} else if (task.type == 215) {
					refresh();
					break;
				}
			}
			break;
		case 207:
			edit((InputNode) node);
			break;
		case 216:
			SelectElement list = (SelectElement) node;
			// An unset list opens on its first option.
			if (list.selectedIndex < 0) {
				list.selectedIndex = 0;
			}
			selectOpen = true;
			break;
		case 301:
			MoreElement fold = (MoreElement) node;
			fold.expanded = !fold.expanded;
			break;
		case 307:
			navigationListener.onCancel();
			break;
		}
	}

	private void confirmSelect() {
		// Only reached while selectOpen, so the focused node is the open select; a non-option
		// child leaves value as it was.
		SelectElement list = (SelectElement) document.focusedNode;
		TreeNode option = list.getChild(list.selectedIndex);
		if (option != null && option.type == 211) {
			list.value = ((OptionElement) option).value;
		}
		selectOpen = false;
	}

	private void edit(InputNode input) {
		if (midlet == null) {
			return;
		}
		// Inputs with no positive size limit get 256 characters; longer current text is cut to
		// fit.
		int max = input.maxChars > 0 ? (int) input.maxChars : 256;
		int constraints = "password".equals(input.inputType) ? TextField.PASSWORD : TextField.ANY;
		String text = input.text;
		if (text != null && text.length() > max) {
			text = text.substring(0, max);
		}
		// editing and textBox stay set until commandAction, which applies or drops the edit.
		editing = input;
		textBox = new TextBox(input.name != null ? input.name : "", text, max, constraints);
		okCommand = new Command("确定", Command.OK, 1);
		textBox.addCommand(okCommand);
		textBox.addCommand(new Command("取消", Command.BACK, 2));
		textBox.setCommandListener(this);
		Display display = Display.getDisplay(midlet);
		previous = display.getCurrent();
		display.setCurrent(textBox);
	}

	public final void commandAction(Command command, Displayable displayable) {
		// Only the OK command copies the text back; any other command just closes the editor.
		if (command == okCommand && editing != null) {
			editing.text = textBox.getString();
			relayout = true;
		}
		editing = null;
		textBox = null;
		if (previous != null) {
			Display.getDisplay(midlet).setCurrent(previous);
		}
	}

	/**
	 * Runs a go task: its postfields, with variables filled in from the inputs and selects, go in
	 * the body for post or in the query for get.
	 */
	final void runGo(GoElement goTask) {
		StringBuffer fields = new StringBuffer();
		for (int i = 0; i < goTask.getChildCount(); i++) {
			TreeNode child = goTask.getChild(i);
			if (child.type == 213) {
				PostfieldElement field = (PostfieldElement) child;
				// Fields are joined with '&', each name and value URL-encoded after variable
				// substitution.
				if (fields.length() > 0) {
					fields.append('&');
				}
				fields.append(encode(field.name)).append('=').append(encode(substitute(field.value)));
			}
		}
		String href = substitute(goTask.href);
		// The method test ignores case; any method other than post sends a GET.
		if (goTask.method != null && goTask.method.toLowerCase().equals("post")) {
			go(href, toBytes(fields.toString()), goTask.sendReferer);
		} else {
			if (fields.length() > 0) {
				// Fields go after '?' or, when the address already has a query, after '&'; for
				// example, a.wml?x=1 with n=v gives a.wml?x=1&n=v.
				href = href + (href.indexOf('?') == -1 ? "?" : "&") + fields.toString();
			}
			go(href, null, goTask.sendReferer);
		}
	}

	/**
	 * Replaces $(name) and $name with the value of the input or select of that name.
	 */
	final String substitute(String text) {
		// Text with no '$', or no page to read values from, is returned unchanged.
		if (text == null || text.indexOf('$') == -1 || document == null) {
			return text;
		}
		StringBuffer buffer = new StringBuffer();
		int i = 0;
		while (i < text.length()) {
			char c = text.charAt(i);
			// A '$' that is the last character, or not a variable, is copied as is.
			if (c != '$' || i + 1 >= text.length()) {
				buffer.append(c);
				i++;
				continue;
			}
			int start;
			int end;
			int next;
			// In the $(name) form, any ':' suffix is dropped, so $(user:e) reads user; an unclosed
			// parenthesis leaves the '$' literal.
			if (text.charAt(i + 1) == '(') {
				start = i + 2;
				end = text.indexOf(')', start);
				if (end == -1) {
					buffer.append(c);
					i++;
					continue;
				}
				next = end + 1;
				int colon = text.indexOf(':', start);
				if (colon != -1 && colon < end) {
					end = colon;
				}
			} else {
				start = i + 1;
				end = start;
				// A bare $name runs over letters, digits and underscores and stops at the first
				// other character.
				while (end < text.length() && (Character.isDigit(text.charAt(end)) || Character.isLowerCase(text.charAt(end))
						|| Character.isUpperCase(text.charAt(end)) || text.charAt(end) == '_')) {
					end++;
				}
				next = end;
			}
			// An unknown name yields an empty string, so the reference simply disappears from the
			// output.
			String value = valueOf(text.substring(start, end));
			if (value != null) {
				buffer.append(value);
			}
			i = next;
		}
		return buffer.toString();
	}

	private String valueOf(String name) {
		ItemList inputs = document.inputs;
		for (int i = 0; inputs != null && i < inputs.items.size(); i++) {
			TreeNode node = inputs.getItem(i);
			if (node.type == 207 && name.equals(((InputNode) node).name)) {
				return ((InputNode) node).text;
			}
			if (node.type == 216 && name.equals(((SelectElement) node).name)) {
				SelectElement list = (SelectElement) node;
				// A select with no chosen value reports its first option's value when that child
				// is an option.
				if (list.value == null && list.getChild(0) != null && list.getChild(0).type == 211) {
					return ((OptionElement) list.getChild(0)).value;
				}
				return list.value;
			}
		}
		return "";
	}

	/**
	 * Opens href, relative to the current page, as a new history entry.
	 */
	final void go(String href, byte[] data, boolean sendReferer) {
		if (href == null || href.length() == 0) {
			return;
		}
		// The leaving page's state is saved before load, and the current address is used both as
		// the resolve base and as the referer.
		saveState();
		load(resolve(url, href), data, true, sendReferer ? url : null);
	}

	/**
	 * Goes back one page; false when there is none.
	 */
	public final boolean back() {
		// The entry is peeked first, and the history only moves after the current page is saved
		// into its own entry.
		HistoryEntry entry = history.peekPrevious();
		if (entry == null) {
			return false;
		}
		saveState();
		history.stepBack();
		load(entry.url, entry.postData, false, null);
		return true;
	}

	public final boolean forward() {
		HistoryEntry entry = history.peekNext();
		if (entry == null) {
			return false;
		}
		saveState();
		history.stepForward();
		load(entry.url, entry.postData, false, null);
		return true;
	}

	final void refresh() {
		if (url != null) {
			saveState();
			load(url, postData, false, null);
		}
	}

	/**
	 * Keeps the focus and the fold flags of the page being left in its history entry.
	 */
	private void saveState() {
		Document doc = document;
		if (doc == null || url == null) {
			return;
		}
		Vector flags = new Vector();
		for (int i = 0; i < doc.folds.size(); i++) {
			flags.addElement(new Integer(((MoreElement) doc.folds.elementAt(i)).expanded ? 1 : 0));
		}
		// Each fold is stored as 1 or 0 in document order, matching doc.folds for the restore.
		history.updateEntry(url, postData, doc.selectedIndex, flags);
	}

	/**
	 * data null sends a GET. The third argument is true when the page comes from the history.
	 */
	public final void openPage(String target, byte[] data, boolean fromHistory) {
		if (target == null) {
			throw new IllegalArgumentException();
		}
		if (!fromHistory) {
			saveState();
		}
		// Pages not from the history are pushed as new entries; history pages restore their saved
		// state instead.
		load(target, data, !fromHistory, null);
	}

	public final void openRequest(HttpRequest packet, boolean fromHistory) {
		openPage(packet.url, packet.data, fromHistory);
	}

	/**
	 * Opening a page cancels the old timer and drop-down, reports progress 0 and fetches on a new
	 * thread, so load returns at once.
	 */
	private synchronized void load(final String target, final byte[] data, final boolean push, final String referer) {
		cancelTimer();
		selectOpen = false;
		loading = true;
		navigationListener.onProgress(0);
		new Thread() {
			public void run() {
				fetchPage(target, data, push, referer);
			}
		}.start();
	}

	/**
	 * Runs on the loading thread. A failure leaves the error text on the view.
	 */
	final void fetchPage(String target, byte[] data, boolean push, String referer) {
		try {
			byte[] body = fetch(target, data, referer);
			navigationListener.onProgress(50);
			String text = new String(body, "UTF-8");
			// Cleared first, so a parse that never calls onDocument leaves null and is reported as
			// a format error.
			parsed = null;
			parser.documentTitle = target;
			parser.documentName = target;
			parser.contentBytes = data;
			parser.parse(text);
			Document doc = parsed;
			if (doc == null || doc.rootNode == null) {
				throw new Exception("页面格式错误");
			}
			url = target;
			postData = data;
			error = null;
			// The current entry is read before any push; on history moves its saved focus, folds
			// and a fresh scroll point are handed to the tree view.
			HistoryEntry entry = history.current();
			if (push) {
				history.push(new HistoryEntry(target, data));
			} else if (entry != null && entry.selectedIndex >= 0 && entry.foldStates != null) {
				treeView.pendingSelectedIndex = entry.selectedIndex;
				treeView.pendingFoldStates = entry.foldStates;
				treeView.pendingScroll = new ShortPoint();
			}
			treeView.setScrollOffset((short) 0, (short) 0);
			// The page is swapped in only after a good parse; on failure the old document stays
			// and paint shows the error instead.
			document = doc;
			relayout = true;
			loading = false;
			navigationListener.onProgress(100);
			// Images are fetched one by one on this loading thread after progress reaches 100, so
			// the page shows before they arrive.
			loadImages(doc);
			startTimer(doc);
			// Only a newly pushed page runs its card's onenterforward address, so history moves do
			// not trigger it again.
			if (push) {
				enterForward(doc);
			}
		} catch (Exception e) {
			loading = false;
			// The message becomes the view's error line, such as the prefix followed by HTTP 404
			// from fetch.
			error = "无法打开页面: " + (e.getMessage() != null ? e.getMessage() : e.toString());
			navigationListener.onError(error);
		}
	}

	public final void onDocument(Document doc) {
		parsed = doc;
	}

	/**
	 * One HTTP exchange; a status other than 200 is an error.
	 */
	static byte[] fetch(String target, byte[] data, String referer) throws Exception {
		HttpConnection connection = null;
		InputStream in = null;
		try {
			connection = (HttpConnection) Connector.open(target);
			if (referer != null) {
				connection.setRequestProperty("Referer", referer);
			}
			if (data != null) {
				// Any body turns the request into a form POST with explicit type and length;
				// without one the connection's default method is used.
				connection.setRequestMethod(HttpConnection.POST);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				connection.setRequestProperty("Content-Length", String.valueOf(data.length));
				OutputStream out = connection.openOutputStream();
				out.write(data);
				out.close();
			}
			int status = connection.getResponseCode();
			if (status != HttpConnection.HTTP_OK) {
				throw new Exception("HTTP " + status);
			}
			in = connection.openInputStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int n;
			// Reading stops when read returns 0 or -1, and the bytes gathered so far form the
			// whole body.
			while ((n = in.read(buffer)) > 0) {
				bytes.write(buffer, 0, n);
			}
			return bytes.toByteArray();
		} finally {
			// Close failures are ignored so that they never hide the result or the original
			// exception.
			try {
				if (in != null) {
					in.close();
				}
				if (connection != null) {
					connection.close();
				}
			} catch (Exception e) {
			}
		}
	}

	private void loadImages(Document doc) {
		ItemList images = doc.images;
		for (int i = 0; images != null && i < images.items.size(); i++) {
			ImageElement image = (ImageElement) images.getItem(i);
			// Once another page has replaced doc, the remaining images of doc are skipped.
			if (image.path == null || document != doc) {
				continue;
			}
			// The loaded flag is set before the fetch, so it is true even when the image fails.
			image.loaded = true;
			try {
				byte[] bytes = fetch(resolve(url, image.path), null, null);
				image.image = Image.createImage(bytes, 0, bytes.length);
				image.frameCount = 1;
			} catch (Exception e) {
				e.printStackTrace();
			}
			relayout = true;
		}
	}

	/**
	 * The first timer counts down in tenths of a second, then runs the card's ontimer address or
	 * an ontimer event's task.
	 */
	private void startTimer(final Document doc) {
		ItemList timers = doc.timers;
		if (timers == null || timers.items.size() == 0) {
			return;
		}
		TimerElement timerElement = (TimerElement) timers.getItem(0);
		long delay;
		try {
			// The timer value counts tenths of a second: "25" gives 2500 ms. A value that does not
			// parse starts no timer.
			delay = Long.parseLong(timerElement.value.trim()) * 100L;
		} catch (Exception e) {
			return;
		}
		cancelTimer();
		timer = new Timer();
		timer.schedule(new TimerTask() {
			public void run() {
				// The task acts only if doc is still the shown page, so a timer from a page
				// already left does nothing.
				if (document == doc) {
					onTimer(doc);
				}
			}
		}, delay);
	}

	private synchronized void cancelTimer() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	final void onTimer(Document doc) {
		ItemList events = doc.events;
		for (int i = 0; events != null && i < events.items.size(); i++) {
			TreeNode node = events.getItem(i);
			// The first card in the event list wins over ontimer events, and only one address or
			// go task runs.
			if (node.type == 201) {
				go(((CardElement) node).getOnTimer(), null, false);
				return;
			}
			if (node.type == 210 && "ontimer".equals(((OnEventElement) node).eventType)) {
				for (int j = 0; j < node.getChildCount(); j++) {
					if (node.getChild(j).type == 205) {
						runGo((GoElement) node.getChild(j));
						return;
					}
				}
			}
		}
	}

	private void enterForward(Document doc) {
		TreeNode root = doc.rootNode;
		// The first top-level card with a non-empty onenterforward is followed; the rest are
		// ignored.
		for (int i = 0; i < root.getChildCount(); i++) {
			TreeNode card = root.getChild(i);
			if (card.type == 201 && ((CardElement) card).onEnterForward != null
					&& ((CardElement) card).onEnterForward.length() > 0) {
				go(((CardElement) card).onEnterForward, null, false);
				return;
			}
		}
	}

	/**
	 * Resolves href against base: absolute, host-relative or directory-relative.
	 */
	static String resolve(String base, String href) {
		href = href.trim();
		// Absolute addresses, and any address when there is no base, are returned trimmed but
		// unchanged.
		if (href.startsWith("http://") || href.startsWith("https://") || base == null) {
			return href;
		}
		int hostStart = base.indexOf("://");
		hostStart = hostStart == -1 ? 0 : hostStart + 3;
		int pathStart = base.indexOf('/', hostStart);
		if (pathStart == -1) {
			pathStart = base.length();
			base = base + "/";
		}
		if (href.startsWith("/")) {
			return base.substring(0, pathStart) + href;
		}
		int query = base.indexOf('?');
		String path = query == -1 ? base : base.substring(0, query);
		return path.substring(0, path.lastIndexOf('/') + 1) + href;
	}

	/**
	 * Encodes the UTF-8 bytes: letters, digits and - _ . * are kept, space becomes '+', and other
	 * bytes become %XX, so "a b/é" gives a+b%2F%C3%A9.
	 */
	static String encode(String text) {
		if (text == null) {
			return "";
		}
		byte[] bytes = toBytes(text);
		StringBuffer buffer = new StringBuffer();
		String hex = "0123456789ABCDEF";
		for (int i = 0; i < bytes.length; i++) {
			int b = bytes[i] & 0xff;
			if (b >= 'a' && b <= 'z' || b >= 'A' && b <= 'Z' || b >= '0' && b <= '9' || b == '-' || b == '_' || b == '.'
					|| b == '*') {
				buffer.append((char) b);
			} else if (b == ' ') {
				buffer.append('+');
			} else {
				buffer.append('%').append(hex.charAt(b >> 4)).append(hex.charAt(b & 15));
			}
		}
		return buffer.toString();
	}

	private static byte[] toBytes(String text) {
		try {
			// Falls back to the platform encoding if UTF-8 is not supported.
			return text.getBytes("UTF-8");
		} catch (Exception e) {
			return text.getBytes();
		}
	}

	/**
	 * start and stop only set flags read by isActive and isPaused.
	 */
	public final void start() {
		started = true;
		paused = false;
	}

	public final void stop() {
		paused = true;
	}

	public final ViewScreen getScreen() {
		return screen;
	}

	public final void setScreen(SettableViewScreen screen) {
		this.screen = screen;
	}

	public final boolean isReady() {
		return document != null && !loading;
	}

	public final boolean isActive() {
		return started && !paused;
	}

	public final boolean isLoading() {
		return loading;
	}

	public final boolean isPaused() {
		return paused;
	}

	/**
	 * Stops every view's timer and marks it disposed.
	 */
	public static void releaseAll() {
		// Views released here are marked disposed, so isOpen returns false for each of them
		// afterwards.
		for (int i = 0; i < views.size(); i++) {
			BrowserView view = (BrowserView) views.elementAt(i);
			view.cancelTimer();
			view.disposed = true;
		}
		views.removeAllElements();
	}

	public final boolean isLoaded() {
		return document != null;
	}

	public final boolean isOpen() {
		return !disposed;
	}

	/**
	 * Sets the text of the input named key, or the value of the select named key.
	 */
	public final void setText(String key, String value, String text) {
		ItemList inputs = document != null ? document.inputs : null;
		for (int i = 0; inputs != null && i < inputs.items.size(); i++) {
			TreeNode node = inputs.getItem(i);
			// Every input or select with that name is set, not only the first; value wins over
			// text when both are given.
			if (node.type == 207 && key.equals(((InputNode) node).name)) {
				((InputNode) node).text = value != null ? value : text;
			} else if (node.type == 216 && key.equals(((SelectElement) node).name)) {
				((SelectElement) node).value = value != null ? value : text;
				((SelectElement) node).selectedIndex = -1;
			}
		}
		relayout = true;
	}
}
