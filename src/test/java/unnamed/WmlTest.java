/*
 * Drives the built-in browser against pages served by the hall service, which is started once for
 * the class, then checks the parser and the layout engine directly on markup strings. Browser
 * tests build a BrowserView, open a page, poll until it has loaded, then press keys and paint
 * after each press, since painting is what lays the page out and sets focus and bounds. Engine
 * tests parse text through WmlParser's callback and lay the tree out on a TreeView with paintTree.
 * Nav records the view's errors and cancels for the asserts, and one offscreen Graphics serves
 * every paint.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Players.*;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import stubs.HallService;

/**
 * The built-in browser against the hall service stand-in's pages: open, link, form, history,
 * fold, timer, load error; then parser and engine rules.
 */
@RunWith(Emu.class)
public class WmlTest {
	static HallService hall;
	static String pages;

	@Before
	public void setUp() throws Exception {
		// hall and pages are static, so the service starts once and serves every test in the
		// class.
		if (hall == null) {
			hall = HallService.start(0, "127.0.0.1:18000", "stubs/pages");
			pages = hall.base() + "pages/";
		}
	}

	static class Nav implements NavigationListener {
		/**
		 * Volatile because the tests poll these fields in loops while the view loads.
		 */
		volatile String error;
		volatile int cancels;

		public void onCancel() {
			cancels++;
		}

		public void showAlert(String title, String message, boolean modal, int timeout) {
		}

		public void onData(HttpRequest data) {
		}

		public void onProgress(int percent) {
		}

		public void onError(String message) {
			error = message;
		}
	}

	Nav nav = new Nav();
	/**
	 * An offscreen 240 by 320 graphics used for every paint.
	 */
	Graphics g = Image.createImage(240, 320).getGraphics();

	BrowserView newView() {
		// The view's top is at y 20, so bounds inside it lie 20 pixels higher than screen
		// positions, which is why the taps below add 20.
		return new BrowserView((short) 0, (short) 20, (short) 240, (short) 280, nav, null, 2, 4, null, 1);
	}

	/** Waits until the view shows url (or an error) and lays it out. */
	void await(BrowserView view, String url) throws Exception {
		// Polls every 20 ms for up to 5 s until the document for url is loaded and no longer
		// loading, or an error is set; on timeout the asserts report what was reached.
		long end = System.currentTimeMillis() + 5000;
		while (System.currentTimeMillis() < end && view.error == null
				&& (view.document == null || !url.equals(view.url) || view.isLoading())) {
			Thread.sleep(20);
		}
		assertNull(view.error);
		assertEquals(url, view.url);
		// The short wait lets the load settle before the paint lays the page out.
		Thread.sleep(100);
		view.paint(g);
	}

	BrowserView open(String name) throws Exception {
		BrowserView view = newView();
		view.openPage(pages + name, null, false);
		await(view, pages + name);
		return view;
	}

	void press(BrowserView view, int key) {
		view.handleKey(key);
		view.paint(g);
	}

	/** Moves the focus down to the first focusable node of the given type. */
	TreeNode focus(BrowserView view, int type) {
		// Up to 20 presses of -2, each followed by a paint; the assert fails if the type was never
		// reached.
		for (int i = 0; i < 20 && view.document.focusedNode.type != type; i++) {
			press(view, -2);
		}
		assertEquals(type, view.document.focusedNode.type);
		return view.document.focusedNode;
	}

	static String text(TreeNode node) {
		StringBuffer b = new StringBuffer();
		// Depth-first collection of the text of type 218 nodes, each followed by '|', so asserts
		// can search the page's words.
		if (node.type == 218 && ((TextElement) node).text != null) {
			b.append(((TextElement) node).text).append('|');
		}
		for (int i = 0; i < node.getChildCount(); i++) {
			b.append(text(node.getChild(i)));
		}
		return b.toString();
	}

	@Test
	public void opensPageWithTitleLinksAndImage() throws Exception {
		BrowserView view = open("start.wml");
		assertEquals("Start", view.document.cardTitle);
		assertTrue(text(view.document.rootNode).indexOf("pages & notices.") >= 0);
		// the first link gets the focus; links, image and fold are focusable
		assertEquals(202, view.document.focusedNode.type);
		assertEquals(5, view.document.focusableNodes.size());
		ImageElement image = (ImageElement) view.document.images.getItem(0);
		assertNotNull(image.image);
		// The service's log shows the image was fetched from it.
		assertTrue(hall.log.contains("page pic.png"));
	}

	@Test
	public void adLinkOpensBrowserScreenAndBackLeavesIt() throws Exception {
		final Widget parent = awaitScreen("the login page", QqLoginPage.class);
		// The ad press below opens this address in a BrowserScreen.
		MainMenuScreen.adUrls = new String[] { pages + "start.wml" };
		synchronized (AppManager.getInstance()) {
			new LinkButton(null, "ad").handlePointerPress(0, 0);
		}
		final BrowserScreen page = (BrowserScreen) active();
		Emu.until("the page is shown", new Emu.Check() {
			public boolean ok() {
				return page.view.isReady() && page.view.view.document.focusableNodes.size() > 1;
			}
		});
		assertEquals("Start", page.view.view.document.cardTitle);
		// a tap focuses the second link, a second tap on it follows it
		ShortRect box = ((TreeNode) page.view.view.document.focusableNodes.elementAt(1)).bounds;
		// The box is relative to the view, which starts at y 20, so the tap adds 20 and lands 2
		// pixels inside the link.
		Emu.tap(box.left + 2, box.top + 20 + 2);
		Emu.until("the tap focuses the link", new Emu.Check() {
			public boolean ok() {
				return page.view.view.document.selectedIndex == 1;
			}
		});
		Emu.tap(box.left + 2, box.top + 20 + 2);
		Emu.until("the tapped link is followed", new Emu.Check() {
			public boolean ok() {
				return (pages + "form.wml").equals(page.view.view.url) && page.view.isReady();
			}
		});
		// Key -7 goes back; the restored page keeps the second link selected.
		Emu.keys(-7);
		Emu.until("back by the soft key", new Emu.Check() {
			public boolean ok() {
				return (pages + "start.wml").equals(page.view.view.url) && page.view.isReady()
						&& page.view.view.document.selectedIndex == 1;
			}
		});
		// From selection 1, -1 moves up to the first link and -5 follows it to page2.wml.
		Emu.keys(-1);
		Emu.keys(-5);
		Emu.until("the link is followed", new Emu.Check() {
			public boolean ok() {
				return (pages + "page2.wml").equals(page.view.view.url) && page.view.isReady();
			}
		});
		Emu.keys(-7);
		Emu.until("back to the first page", new Emu.Check() {
			public boolean ok() {
				return (pages + "start.wml").equals(page.view.view.url) && page.view.isReady();
			}
		});
		// Back on the first page leaves the browser and returns to the login page that opened it.
		Emu.keys(-7);
		Emu.until("back to the screen that opened it", new Emu.Check() {
			public boolean ok() {
				return active() == parent;
			}
		});
	}

	@Test
	public void followsLink() throws Exception {
		BrowserView view = open("start.wml");
		// -5 follows the first link, which has the focus after loading.
		press(view, -5);
		await(view, pages + "page2.wml");
		assertEquals("Second", view.document.cardTitle);
		// the anchor with <prev/> goes back
		focus(view, 203);
		press(view, -5);
		await(view, pages + "start.wml");
	}

	@Test
	public void submitsFormWithItsFields() throws Exception {
		BrowserView view = open("form.wml");
		InputNode name = (InputNode) focus(view, 207);
		// The field starts with the page's value, abc; the new value has a space and an ampersand
		// to check that both survive encoding.
		assertEquals("abc", name.text);
		name.text = "x y&z";
		// -2 moves on to the next input, which then gets the password.
		press(view, -2);
		((InputNode) view.document.focusedNode).text = "secret";
		SelectElement select = (SelectElement) focus(view, 216);
		// value="2" selects the second option; open the list, move up, confirm
		assertEquals(1, select.selectedIndex);
		press(view, -5);
		press(view, -1);
		press(view, -5);
		// Moving up from the second option selects the first, whose value is 1.
		assertEquals("1", select.value);
		focus(view, 203);
		press(view, -5);
		await(view, pages + "submit");
		String shown = text(view.document.rootNode);
		assertTrue(shown, shown.indexOf("q=x y&z") >= 0);
		assertTrue(shown, shown.indexOf("pw=secret") >= 0);
		assertTrue(shown, shown.indexOf("s=1") >= 0);
		// The submit page echoes the parameters it received, including the address of the
		// submitting page as referer.
		assertTrue(shown, shown.indexOf("referer=" + pages + "form.wml") >= 0);
	}

	@Test
	public void goesBackAndForwardRestoringFocusAndFolds() throws Exception {
		BrowserView view = open("start.wml");
		MoreElement fold = (MoreElement) focus(view, 301);
		press(view, -5);
		assertTrue(fold.expanded);
		// Three presses of -1 move from the fold up to the second link, selectedIndex 1, whose
		// href is form.wml.
		press(view, -1);
		press(view, -1);
		press(view, -1);
		assertEquals(1, view.document.selectedIndex);
		press(view, -5);
		await(view, pages + "form.wml");
		press(view, -7);
		await(view, pages + "start.wml");
		// Back restores both the selection and the fold's open state.
		assertEquals(1, view.document.selectedIndex);
		assertEquals("form.wml", ((LinkElement) view.document.focusedNode).href);
		assertTrue(((MoreElement) view.document.folds.elementAt(0)).expanded);
		// -6 goes forward again to form.wml.
		press(view, -6);
		await(view, pages + "form.wml");
		press(view, -7);
		await(view, pages + "start.wml");
		// back on the first page leaves the browser
		press(view, -7);
		// Leaving is reported through onCancel exactly once.
		assertEquals(1, nav.cancels);
	}

	@Test
	public void foldOpensAndCloses() throws Exception {
		BrowserView view = open("start.wml");
		MoreElement fold = (MoreElement) focus(view, 301);
		assertFalse(fold.expanded);
		press(view, -5);
		assertTrue(fold.expanded);
		press(view, -5);
		assertFalse(fold.expanded);
	}

	@Test
	public void timerAndOnEnterForwardNavigate() throws Exception {
		BrowserView view = open("timer.wml");
		// timer.wml moves on to page2.wml by itself, so waiting for the target is enough.
		await(view, pages + "page2.wml");
		view = newView();
		view.openPage(pages + "enter.wml", null, false);
		await(view, pages + "page2.wml");
		// back from the target returns to the page that forwarded
		press(view, -7);
		await(view, pages + "enter.wml");
	}

	@Test
	public void failedLoadShowsItsError() throws Exception {
		BrowserView view = newView();
		view.openPage(pages + "missing.wml", null, false);
		long end = System.currentTimeMillis() + 5000;
		// Waits up to 5 s for onError; the message must carry the 404 status and match the view's
		// own error.
		while (nav.error == null && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		assertNotNull(nav.error);
		assertTrue(nav.error.indexOf("404") >= 0);
		assertEquals(nav.error, view.error);
		// Painting with an error set must not throw.
		view.paint(g);
		// an answer that is not markup is an error too
		nav.error = null;
		view.openPage(pages + "pic.png", null, false);
		end = System.currentTimeMillis() + 5000;
		while (nav.error == null && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		assertNotNull(nav.error);
	}

	// parser and engine rules

	static Document parse(String text) {
		// A one-slot array because the anonymous listener can only write through a final local; it
		// stays null if no document is delivered.
		final Document[] result = new Document[1];
		new WmlParser(new ParseListener() {
			public void onDocument(Document document) {
				result[0] = document;
			}
		}).parse(text);
		return result[0];
	}

	TreeView newTree() {
		return new TreeView((short) 0, (short) 20, (short) 240, (short) 280);
	}

	@Test
	public void parserDeliversTreeFromTheRootTheLayoutStartsAt() {
		Document doc = parse("<wml><card title=\"T\" ontimer=\" x.wml \"><timer value=\"5\"/><p>a  \n b<br/><a href=\"h\">L</a>"
				+ "<input name=\"n\" type=\"password\" maxlength=\"3\"/><select name=\"s\"><option value=\"v\">O</option></select>"
				+ "<!--mttmore-->m<!--/mttmore--></p></card></wml>");
		assertEquals(200, doc.rootNode.type);
		// No node is focused before layout.
		assertNull(doc.focusedNode);
		assertEquals("T", doc.cardTitle);
		// The paragraph is the card's second child.
		TreeNode p = doc.rootNode.getChild(0).getChild(1);
		// The run of spaces and the newline collapse to a single space.
		assertEquals("a b", ((TextElement) p.getChild(0)).text);
		assertEquals("h", ((LinkElement) p.getChild(2)).href);
		InputNode input = (InputNode) p.getChild(3);
		assertEquals("password", input.inputType);
		assertEquals(3, input.maxChars);
		// The input and the select both count as inputs.
		assertEquals(2, doc.inputs.items.size());
		// The ontimer address comes back trimmed.
		assertEquals("x.wml", ((CardElement) doc.events.getItem(0)).getOnTimer());
		assertEquals("5", ((TimerElement) doc.timers.getItem(0)).value);
		// The comment pair around m becomes a fold node, type 301, as the paragraph's sixth child
		// after text, br, link, input and select.
		assertEquals(301, p.getChild(5).type);
	}

	@Test
	public void parserSurvivesEmptyTagAndDecodesEntities() {
		Document doc = parse("<wml><card><p><>x &amp; &lt;&#65;&#x42;&foo; <a href=\"a?b=1&amp;c=2\">l</a></p></card></wml>");
		assertNotNull(doc);
		// &amp;, &lt; and the decimal and hex references decode; the unknown &foo; stays as
		// written, and the empty tag <> does not stop the parse.
		assertTrue(text(doc.rootNode).indexOf("x & <AB&foo;") >= 0);
		assertFalse(StringUtil.equalsIgnoreCase(null, "wml"));
		assertTrue(StringUtil.equalsIgnoreCase("WmL", "wml"));
		// only a closing wml delivers a document
		assertNull(parse("<wml><card><p>x</p></card>"));
	}

	@Test
	public void parserLinksAppTagAndListDropsOtherChildren() {
		Document doc = parse("<wml><card><p><mttapp app=\"1\" defaultvalue=\"Go\"></mttapp>b"
				+ "<select name=\"s\"><option value=\"1\">One</option>x<br/><option value=\"2\">Two</option></select></p></card></wml>");
		TreeNode p = doc.rootNode.getChild(0).getChild(0);
		// The app tag becomes a type 308 node whose text comes from defaultvalue.
		assertEquals(308, p.getChild(0).type);
		assertEquals("Go", ((TextElement) p.getChild(0)).text);
		assertEquals(218, p.getChild(1).type);
		newTree().paintTree(g, doc, true);
		SelectElement list = (SelectElement) p.getChild(2);
		// The list keeps only its two options; the text x and the <br/> inside it are dropped.
		assertEquals(2, list.getChildCount());
		// The bounds are set by the paintTree above.
		assertNotNull(list.bounds);
	}

	@Test
	public void jumpsKeepSelectionAndScrollInRange() {
		StringBuffer b = new StringBuffer("<wml><card><p>");
		// Thirty links with line breaks make the page taller than the 280-pixel view.
		for (int i = 0; i < 30; i++) {
			b.append("<a href=\"x\">L").append(i).append("</a><br/>");
		}
		Document doc = parse(b.append("</p></card></wml>").toString());
		TreeView tree = newTree();
		tree.paintTree(g, doc, true);
		assertTrue(tree.scrollPageDown());
		// Scrolling down makes the offset negative; page up returns it exactly to 0, and the
		// focused node stays the one selectedIndex names.
		assertTrue(tree.getScrollOffset().y < 0);
		assertTrue(tree.scrollPageUp());
		assertEquals(0, tree.getScrollOffset().y);
		assertSame(doc.focusableNodes.elementAt(doc.selectedIndex), doc.focusedNode);
		// a page shorter than the view stays at the top
		tree.paintTree(g, parse("<wml><card><p><a href=\"x\">L</a><br/><a href=\"y\">M</a></p></card></wml>"), true);
		// Two links fit in the view, so neither page down nor selecting the last link moves the
		// offset from 0.
		tree.scrollPageDown();
		assertEquals(0, tree.getScrollOffset().y);
		tree.selectLast();
		assertEquals(0, tree.getScrollOffset().y);
	}

	@Test
	public void openFoldMovesLaterTextAndLetsItsLinkBeTapped() {
		Document doc = parse("<wml><card><p><!--mttmore--><a href=\"in\">In</a><!--/mttmore-->"
				+ "<mttclose defaultvalue=\"Close\"/></p></card></wml>");
		TreeView tree = newTree();
		tree.paintTree(g, doc, true);
		// The fold is focused first after layout; the focusable order here is the fold, the link
		// inside it, then the close node.
		MoreElement fold = (MoreElement) doc.focusedNode;
		TextElement close = (TextElement) doc.focusableNodes.elementAt(2);
		int top = close.bounds.top;
		// The gap between origin and bounds must survive the relayout; only the position moves.
		int offset = close.origin.y - top;
		// Opening the fold and painting again pushes the close node down.
		fold.expanded = true;
		tree.paintTree(g, doc, false);
		assertTrue(close.bounds.top > top);
		assertEquals(offset, close.origin.y - close.bounds.top);
		// a tap on the link inside the open fold focuses the link, not the fold
		TreeNode link = (TreeNode) doc.focusableNodes.elementAt(1);
		// handleClick takes screen coordinates, so 20 is added for the view's top.
		assertTrue(tree.handleClick(link.bounds.left + 2, link.bounds.top + 20 + 2));
		assertSame(link, doc.focusedNode);
	}

	@Test
	public void variablesAndAddresses() throws Exception {
		BrowserView view = open("form.wml");
		// q is abc and s is 2 from the page while pw is empty, and both the $(name) and $name
		// forms are replaced.
		assertEquals("abc-2-", view.substitute("$(q)-$s-$(pw)"));
		// A relative address replaces the last path segment and drops the base's query.
		assertEquals(pages + "x.wml", BrowserView.resolve(pages + "form.wml?a=/b", "x.wml"));
		// A leading slash resolves against the service's root.
		assertEquals(hall.base() + "y", BrowserView.resolve(pages + "form.wml", "/y"));
		assertEquals("http://h/z", BrowserView.resolve(pages + "form.wml", "http://h/z"));
		// A space becomes +, & becomes %26, and the character U+4E2D becomes its three UTF-8
		// bytes.
		assertEquals("a+b%26%E4%B8%AD", BrowserView.encode("a b&\u4e2d"));
	}

	@Test
	public void newPageAfterBackDropsForwardHistory() throws Exception {
		BrowserView view = open("start.wml");
		press(view, -5);
		await(view, pages + "page2.wml");
		press(view, -7);
		await(view, pages + "start.wml");
		press(view, -2);
		press(view, -5);
		await(view, pages + "form.wml");
		// Following a new link after going back drops the forward entry, leaving start.wml and
		// form.wml in the history.
		assertFalse(view.forward());
		Vector pagesSeen = view.history.pages;
		assertEquals(2, pagesSeen.size());
	}
}
