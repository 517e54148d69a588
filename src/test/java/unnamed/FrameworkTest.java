/*
 * Exercises the widget framework in the live program. Keys, taps and pauses reach the running
 * MIDlet through Emu, and since the program reacts in its own time, the tests poll with Emu.until
 * or sleep before asserting. Before each test, setup waits for the login page, hides the wait box
 * and clears popups, so tests start alike in any order. Direct changes to live widgets hold the
 * AppManager instance's monitor. The list, viewer and command tests build their own widgets and
 * call handlers directly.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Players.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The widget framework in the running program: the start path, focus, soft keys, popups taking
 * keys, the wait box and list scrolling.
 */
@RunWith(Emu.class)
public class FrameworkTest {

    /**
     * Fails with a ClassCastException if another screen is active; setup waits for the login page
     * first.
     */
    static QqLoginPage login() {
        return (QqLoginPage) active();
    }

    @Before
    public void onLoginPage() throws Exception {
        awaitScreen("the start path reaches the login page", QqLoginPage.class);
        // Clears what an earlier test may have left: the wait box, then popups on both the login
        // page and the screen MainCanvas reports, in case the two differ.
        synchronized (AppManager.getInstance()) {
            MainCanvas.hideWait();
            login().clearPopups();
            MainCanvas.getCurrentScreen().clearPopups();
        }
    }

    @Test
    public void startShowsLoginPageOnTheManager() throws Exception {
        // midlet throws if the MIDlet has not started, so this passes once it is running.
        assertTrue(Emu.midlet(5000) != null);
        assertSame(AppManager.getInstance(), MainCanvas.getCurrentScreen().getDisplay().getCurrent());
        assertTrue(login().isSelected());
        assertNotNull(login().leftSoftKey);
        assertNotNull(login().rightSoftKey);
    }

    @Test
    public void downAndUpMoveFocusBetweenFields() throws Exception {
        final QqLoginPage page = login();
        final Widget first = page.getFocusedChild();
        assertTrue(first instanceof ComboBox);
        // -2 moves focus down; the -1 below moves it back up.
        Emu.keys(-2);
        Emu.until("focus on the password box", new Emu.Check() {
            public boolean ok() {
                Widget w = page.getFocusedChild();
                // Excluding ComboBox means the check passes only once focus has left the number
                // box, even if ComboBox is a kind of MultiTapTextBox.
                return w instanceof MultiTapTextBox && !(w instanceof ComboBox);
            }
        });
        assertFalse(first.isSelected());
        Emu.keys(-1);
        Emu.until("focus back on the number box", new Emu.Check() {
            public boolean ok() {
                return page.getFocusedChild() == first;
            }
        });
    }

    @Test
    public void leftSoftKeyOpensMenuThatTakesKeys() throws Exception {
        final QqLoginPage page = login();
        // Recorded to show below that keys meant for the menu never reach the page.
        final int focus = page.getFocusIndex();
        Emu.keys(-6);
        Emu.until("the menu is a popup of the page", new Emu.Check() {
            public boolean ok() {
                return page.getLastPopup() instanceof ListMenu;
            }
        });
        ListMenu menu = (ListMenu) page.getLastPopup();
        ListBox list = (ListBox) menu.getFocusedChild();
        assertEquals(0, list.getSelectedIndex());
        // The index a down press should reach, skipping disabled items.
        int next = list.nextEnabledIndex();
        Emu.keys(-2);
        // A fixed pause, since the page check asserts that nothing changed.
        Thread.sleep(300);
        assertEquals("the key went to the menu", next, list.getSelectedIndex());
        assertEquals("not to the page", focus, page.getFocusIndex());
        // The right soft key of the menu closes it
        Emu.keys(-7);
        Emu.until("menu closed", new Emu.Check() {
            public boolean ok() {
                return page.getPopupCount() == 0;
            }
        });
    }

    @Test
    public void menuDigitPicksItemAndReachesPage() throws Exception {
        final QqLoginPage page = login();
        Emu.keys(-6);
        Emu.until("menu", new Emu.Check() {
            public boolean ok() {
                return page.getLastPopup() instanceof ListMenu;
            }
        });
        // 4 = exit: the page answers with its yes/no box
        Emu.keys('4');
        Emu.until("exit box over the page", new Emu.Check() {
            public boolean ok() {
                // ListMenu is excluded so the check waits for the box that follows the menu, not
                // the menu itself.
                return page.getLastPopup() instanceof MessageBox && !(page.getLastPopup() instanceof ListMenu);
            }
        });
        final MessageBox box = (MessageBox) page.getLastPopup();
        assertSame(box.okButton, box.leftSoftKey);
        assertSame(box.closeButton, box.rightSoftKey);
        // The right soft key is the close button, so the exit is declined and the app keeps
        // running.
        Emu.keys(-7);
        Emu.until("box closed, app still running", new Emu.Check() {
            public boolean ok() {
                return box.isClosed() && page.getPopupCount() == 0;
            }
        });
    }

    @Test
    public void tapOnBottomLeftCornerActsAsLeftSoftKey() throws Exception {
        final QqLoginPage page = login();
        // A tap 4 pixels from the bottom left of the 240x320 screen; the next tap is at the bottom
        // right.
        Emu.tap(4, 316);
        Emu.until("menu opened by the tap", new Emu.Check() {
            public boolean ok() {
                return page.getLastPopup() instanceof ListMenu;
            }
        });
        Emu.tap(236, 316);
        Emu.until("menu closed by the right corner", new Emu.Check() {
            public boolean ok() {
                return page.getPopupCount() == 0;
            }
        });
    }

    @Test
    public void waitBoxSwallowsKeysUntilHidden() throws Exception {
        final QqLoginPage page = login();
        final int focus = page.getFocusIndex();
        synchronized (AppManager.getInstance()) {
            // Shown directly; the wait box becomes the page's only popup.
            MainCanvas.showWait(null);
        }
        assertTrue(MainCanvas.isWaiting());
        assertEquals(1, page.getPopupCount());
        // Left soft key and down: neither opens a menu nor moves focus while the wait box is up.
        Emu.keys(-6, -2);
        Thread.sleep(300);
        assertEquals("no menu under the wait box", 1, page.getPopupCount());
        assertEquals(focus, page.getFocusIndex());
        synchronized (AppManager.getInstance()) {
            MainCanvas.hideWait();
        }
        assertFalse(MainCanvas.isWaiting());
        assertEquals(0, page.getPopupCount());
    }

    @Test
    public void alertOkClosesAndShowsNothingElse() throws Exception {
        final QqLoginPage page = login();
        // A too short number: the login button answers with an alert, no connection
        synchronized (AppManager.getInstance()) {
            // Fires the right soft key at the page without a key press.
            page.dispatchEvent(page.rightSoftKey, page);
        }
        final Widget top = page.getLastPopup();
        assertTrue(top instanceof MessageBox);
        // The alert has no right soft key to cancel with.
        assertNull(((MessageBox) top).rightSoftKey);
        Emu.keys(-5);
        Emu.until("alert closed by FIRE", new Emu.Check() {
            public boolean ok() {
                return page.getPopupCount() == 0 && active() == page;
            }
        });
    }

    @Test
    public void listScrollsToKeepSelectionVisibleAndWraps() {
        // Built apart from the live screens, so no lock is held.
        ListBox list = new ListBox();
        Widget[] items = new Widget[20];
        for (int i = 0; i < items.length; i++) items[i] = new TextLabel("item " + i);
        list.setItems(0, items);
        // Room for exactly 5 of the 20 rows; rows 16 high with spacing 2 give 90, so the list must
        // scroll.
        list.setSize(100, 5 * (items[0].getHeight() + list.rowSpacing));
        list.refreshLayout();
        list.setSelected(true);
        assertTrue(list.isScrollable());
        assertEquals(0, list.scrollOffset);
        list.setSelectedIndex(19);
        assertTrue(list.scrollOffset > 0);
        // Bottom edge of the last item in view coordinates, after the scroll offset.
        int bottom = items[19].getY() + items[19].getHeight() - list.scrollOffset;
        assertTrue("last item inside the view", bottom <= list.getHeight());
        // Down at the end stops unless wrapAround is set
        assertFalse(list.handleKeyPress(0, 6));
        list.wrapAround = true;
        // With wrapAround set, down at the end goes to 0 and scrolls back to the top.
        assertTrue(list.handleKeyPress(0, 6));
        assertEquals(0, list.getSelectedIndex());
        assertEquals(0, list.scrollOffset);
        // With item 1 disabled, down from 0 must land on 2.
        items[1].enabled = false;
        list.handleKeyPress(0, 6);
        assertEquals("disabled items are skipped", 2, list.getSelectedIndex());
    }

    @Test
    public void firedItemGoesToListener() {
        final Object[] got = new Object[1];
        ListBox list = new ListBox();
        list.listener = new Widget() {
            public boolean dispatchEvent(Object source, Widget child) {
                got[0] = source;
                return true;
            }
        };
        TextLabel a = new TextLabel("a"), b = new TextLabel("b"), top = new TextLabel("top");
        list.addItem(top, list.getNextY());
        list.setItems(0, new Widget[] { a, b });
        list.setSelectedIndex(1);
        // FIRE (game action 8) on index 1 sends b to the listener as the source.
        assertTrue(list.handleKeyPress(0, 8));
        assertSame(b, got[0]);
        got[0] = null;
        // A press inside a fires a at once and reports the event handled.
        assertTrue(list.handlePointerPress(a.getX() + 1, a.getY() + 1));
        assertSame(a, got[0]);
        // an entry added with addItem is reached by UP and fired like the items
        assertTrue(list.handleKeyPress(0, 1));
        assertTrue(list.handleKeyPress(0, 8));
        assertSame(top, got[0]);
    }

    @Test
    public void titledTextViewerKeepsItsSizeAndScrollsByKeys() {
        BaseTextBox viewer = new BaseTextBox();
        int h = viewer.getHeight();
        viewer.setHeader(null, "title");
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < 300; i++) text.append("word").append(i).append(' ');
        // 300 words, far more than the view shows, so the text must scroll.
        viewer.layoutText(text.toString(), true);
        assertEquals("the viewer stays at screen size", h, viewer.getHeight());
        int top = viewer.textItem.getY();
        assertTrue(top >= viewer.header.getHeight());
        assertTrue(viewer.handleKeyPress(0, 6));
        assertTrue(viewer.textItem.getY() < top);
        // More presses than needed: scrolling stops once the text's bottom meets the soft-key bar.
        for (int i = 0; i < 300; i++) viewer.handleKeyPress(0, 6);
        assertEquals("stops at the last line", h - viewer.getSoftKeyHeight(), viewer.textItem.getY() + viewer.textItem.getHeight());
        for (int i = 0; i < 300; i++) viewer.handleKeyPress(0, 1);
        assertEquals(top, viewer.textItem.getY());
    }

    @Test
    public void comboPickSetsTheNumberAndTheInputEntryClearsIt() throws Exception {
        final QqLoginPage page = login();
        ComboBox combo = null;
        for (int i = 0; i < page.getChildCount(); i++)
            if (page.getChild(i) instanceof ComboBox) combo = (ComboBox) page.getChild(i);
        final ComboBox box = combo;
        synchronized (AppManager.getInstance()) {
            // Replaces the choices with a number followed by the input entry.
            box.choices.setTextItems(0, new String[] { "10001", "\u8F93\u5165\u53F7\u7801" });
            page.setFocusedItem(box);
        }
        // Two FIREs: the first opens the choices, the second takes the selected first entry.
        Emu.keys(-5, -5);
        Emu.until("the picked number in the box", new Emu.Check() {
            public boolean ok() {
                return "10001".equals(box.text) && page.getPopupCount() == 0;
            }
        });
        // Opens the choices again, moves down to the input entry and fires; that choice empties
        // the box.
        Emu.keys(-5, -2, -5);
        Emu.until("the input entry clears it", new Emu.Check() {
            public boolean ok() {
                return box.text.length() == 0 && page.getPopupCount() == 0;
            }
        });
    }

    @Test
    public void commandsPassToTheScreenUnderAChildScreen() {
        final int[] got = { 0 };
        Screen under = new Screen() {
            public boolean handleCommand(int command, Object data) {
                got[0] = command;
                return true;
            }
        };
        Screen help = new Screen();
        help.setParent(under);
        // A plain Screen does not take 415 itself and passes it to its parent, which records it
        // and returns true.
        assertTrue(help.handleCommand(415, new Object()));
        assertEquals(415, got[0]);
        assertFalse(new Screen().handleCommand(415, new Object()));
    }

    @Test
    public void pauseStopsFramesAndResumeRestartsThem() throws Exception {
        final QqLoginPage page = login();
        final int[] ticks = { 0 };
        final Widget counter = new Widget() {
            // Counts the tick calls the live page makes.
            public void tick() {
                ticks[0]++;
            }
        };
        synchronized (AppManager.getInstance()) {
            page.addChild(counter);
        }
        try {
            Emu.until("frames run", new Emu.Check() {
                public boolean ok() {
                    return ticks[0] > 2;
                }
            });
            Emu.pause(true);
            // Lets any frame under way finish before the count is read.
            Thread.sleep(300);
            int stopped = ticks[0];
            // A further 400 ms with no ticks shows the frame loop stopped.
            Thread.sleep(400);
            assertEquals("no frames while paused", stopped, ticks[0]);
            Emu.pause(false);
            Emu.until("frames again after resume", new Emu.Check() {
                public boolean ok() {
                    return ticks[0] > 2 + 0 && active() == page;
                }
            });
            // Baseline after resume; ticks past it show frames running again.
            final int resumed = ticks[0];
            Emu.until("ticking", new Emu.Check() {
                public boolean ok() {
                    return ticks[0] > resumed;
                }
            });
        } finally {
            // In finally, so a failed test does not leave the counter on the page the next tests
            // share.
            synchronized (AppManager.getInstance()) {
                page.removeChild(counter);
            }
        }
    }
}
