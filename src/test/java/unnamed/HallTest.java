/*
 * Drives the hall's zone list, settings, help, logout, quit prompt and rejoin offer, plus the
 * table chat, through the running program. setUp shares the static gs with the other classes and
 * starts the servers only once. It does not log in, so toHall() reaches the hall from whatever
 * screen is active and toTable() goes on to a seat. The chat test seats a Peer as 10002, and the
 * chat tests check what the peer received or, for an empty message, that no chat line appeared in
 * the server's log.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Players.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import stubs.GameServer;
import stubs.HallService;

/**
 * The hall, settings, help and the table chat, driven through the running program against the
 * game server stand-in (accounts 10001 and 10002, password "secret").
 */
@RunWith(Emu.class)
public class HallTest {
	static HallService hall;

	/** The stand-ins live as long as the program does (one start per test class). */
	@Before
	public void setUp() throws Exception {
		// A non-null gs means the servers already run for this program, so setup returns at once.
		if (gs != null) return;
		awaitScreen("the login page", QqLoginPage.class);
		gs = GameServer.start(0, "10001:secret", "10002:secret");
		hall = HallService.start(0, "127.0.0.1:" + gs.port(), "stubs/pages");
		ServerConnection.saveServerList(new String[] { "127.0.0.1:" + gs.port() + ";128" });
	}

	/** Logs in as 10001 from wherever the program is, and returns the hall. */
	static MainMenuScreen toHall() throws Exception {
		// Shows each parent screen in turn until the active screen has no parent.
		while (active() instanceof Screen && ((Screen) active()).getParentWidget() != null)
			AppController.showScreen(((Screen) active()).getParentWidget());
		if (active() instanceof MainMenuScreen) return (MainMenuScreen) active();
		// At a table, the back button is used. If it leaves a confirmation popup, the left soft
		// key answers it. From any other screen, the program logs in.
		if (active() instanceof GameTableScreen) {
			((Widget) active()).clearPopups();
			GameTableScreen t = (GameTableScreen) active();
			t.dispatchEvent(get(t, "backButton"), t);
			if (t.getLastPopup() != null) Emu.keys(-6);
		} else {
			login("10001", "secret");
		}
		awaitHall().clearPopups();
		return (MainMenuScreen) active();
	}

	/**
	 * A table that is already active is returned as is, whatever its zone.
	 */
	static GameTableScreen toTable(final int zoneIndex) throws Exception {
		if (active() instanceof GameTableScreen) return (GameTableScreen) active();
		MainMenuScreen menu = toHall();
		ListBox zones = (ListBox) get(menu, "zoneList");
		zones.setSelectedIndex(zoneIndex);
		Emu.keys(-5);
		return (GameTableScreen) awaitScreen("seated at a table", GameTableScreen.class);
	}

	@Test
	public void hallShowsTheZonesAndEntersTheChosenOne() throws Exception {
		MainMenuScreen menu = toHall();
		ListBox zones = (ListBox) get(menu, "zoneList");
		// Exactly two zones are listed. Key -2 then moves the selection from the first to the
		// second, as the next assertion shows.
		assertEquals(2, zones.items.length);
		assertEquals("新手区", ((TextLabel) zones.items[0]).getText());
		assertEquals("读秒区", ((TextLabel) zones.items[1]).getText());
		zones.setSelectedIndex(0);
		Emu.keys(-2);
		assertEquals(1, zones.getSelectedIndex());
		Emu.keys(-5);
		awaitScreen("seated in the second zone", GameTableScreen.class);
		// Entering the zone records its index and name in statics, which the hall reuses on
		// return.
		assertEquals(1, MainMenuScreen.selectedIndex);
		assertEquals("读秒区", GameTableScreen.zoneName);
		// back to the hall from the table keeps the chosen zone
		MainMenuScreen again = toHall();
		assertEquals(1, ((ListBox) get(again, "zoneList")).getSelectedIndex());
	}

	@Test
	public void settingsAreKeptAcrossAStartAndTakeEffect() throws Exception {
		MainMenuScreen menu = toHall();
		menu.dispatchEvent(get(menu, "settingsCommand"), menu);
		assertTrue(active() instanceof SettingsScreen);
		SettingsScreen settings = (SettingsScreen) active();
		OptionPanel options = (OptionPanel) get(settings, "options");
		// The statics are reset and the ticks preset so the three FIRE presses end in a known
		// state: volume 0, vibration off and auto-login on.
		SoundPlayer.setVolume(SoundPlayer.defaultVolume);
		SettingsScreen.vibrationEnabled = true;
		SettingsScreen.autoLogin = false;
		options.setChecked(0, true);
		options.setChecked(1, true);
		options.setChecked(2, false);
		for (int i = 0; i < 3; i++) {
			options.setSelectedIndex(i);
			Emu.keys(-5);
		}
		assertEquals(0, SoundPlayer.getMusicVolume());
		assertEquals(0, SoundPlayer.getSoundVolume());
		assertFalse(SettingsScreen.vibrationEnabled);
		assertTrue(SettingsScreen.autoLogin);
		// a new start: the statics come back from the record store through the start-up load
		SoundPlayer.setVolume(SoundPlayer.defaultVolume);
		SettingsScreen.vibrationEnabled = true;
		SettingsScreen.autoLogin = false;
		// The statics are set back to defaults before load(), so the asserted values can only come
		// from what the presses saved.
		SettingsScreen.load();
		assertEquals(0, SoundPlayer.getMusicVolume());
		assertFalse(SettingsScreen.vibrationEnabled);
		assertTrue(SettingsScreen.autoLogin);
		// the login page shows them: auto-login and mute are ticked
		OptionPanel boxes = (OptionPanel) get(new QqLoginPage(), "loginOptions");
		assertTrue(boxes.isChecked(1));
		assertTrue(boxes.isChecked(2));
		// The right soft key leaves settings for the same hall screen.
		Emu.keys(-7);
		assertSame(menu, active());
		// Defaults are saved back so later tests and later starts neither log in by themselves nor
		// run muted.
		SettingsScreen.autoLogin = false;
		SoundPlayer.setVolume(SoundPlayer.defaultVolume);
		SettingsScreen.vibrationEnabled = true;
		SettingsScreen.save();
	}

	@Test
	public void eachHelpTopicOpensFromTheHall() throws Exception {
		MainMenuScreen menu = toHall();
		menu.dispatchEvent(get(menu, "helpCommand"), menu);
		assertTrue(active() instanceof HelpScreen);
		HelpScreen help = (HelpScreen) active();
		// Each topic's text must equal loadText of the id at the same index and fill the help
		// screen's height. The right soft key returns to the help list.
		int[] ids = { 37, 40, 41, 39 };
		for (int i = 0; i < help.items.length; i++) {
			help.setSelectedIndex(i);
			Emu.keys(-5);
			assertTrue(active() instanceof BaseTextBox);
			assertEquals(help.getHeight(), active().getHeight());
			String text = ((BaseTextBox) active()).getText();
			assertEquals(SafeBrowserView.loadText(ids[i]), text);
			assertTrue(text.length() > 0);
			Emu.keys(-7);
			assertSame(help, active());
		}
		// about is the entry above the list
		help.setSelectedIndex(0);
		// Up from the first entry selects the about entry, and FIRE opens it. Its text ends with
		// loadText(42), and two right soft keys return to help and then the hall.
		Emu.keys(-1, -5);
		assertTrue(((BaseTextBox) active()).getText().endsWith(SafeBrowserView.loadText(42)));
		Emu.keys(-7);
		Emu.keys(-7);
		assertSame(menu, active());
	}

	@Test
	public void logOutReturnsToTheLoginPage() throws Exception {
		MainMenuScreen menu = toHall();
		menu.dispatchEvent(get(menu, "logoutCommand"), menu);
		// The test waits for the server's logout line before expecting the login page.
		Emu.until("logout reaches the server", new Emu.Check() {
			public boolean ok() { return logged("logout 10001"); }
		});
		awaitScreen("the login page", QqLoginPage.class);
	}

	@Test
	public void quitAsksFirst() throws Exception {
		MainMenuScreen menu = toHall();
		// The left soft key opens the menu, '5' picks the quit entry, and the right soft key
		// cancels the question. This leaves the hall with no popup.
		Emu.keys(-6);
		assertTrue(menu.getLastPopup() instanceof ListMenu);
		Emu.keys('5');
		assertTrue(menu.getLastPopup() instanceof MessageBox);
		assertEquals("是否退出游戏？", ((MessageBox) menu.getLastPopup()).textItem.getText());
		Emu.keys(-7);
		assertNull(menu.getLastPopup());
		assertSame(menu, active());
	}

	@Test
	public void rejoinOfferSendsTheEnterGameRequest() throws Exception {
		MainMenuScreen menu = toHall();
		menu.promptRejoin((short) 1, (short) 9, (short) 0, (short) 1, (short) 0);
		assertTrue(menu.getLastPopup() instanceof MessageBox);
		// The left soft key accepts the offer, which sends the enter request to the server.
		Emu.keys(-6);
		// the stand-in holds no seat for us, so it refuses and the hall says so
		Emu.until("the interrupted-game message", new Emu.Check() {
			public boolean ok() {
				Widget p = active() == null ? null : active().getLastPopup();
				return p instanceof MessageBox && ((MessageBox) p).textItem.getText().indexOf("中断") >= 0;
			}
		});
		// The message is cleared so the next test finds the hall without popups.
		active().clearPopups();
	}

	@Test
	public void stripPipeSuffixKeepsTheNamePart() {
		// Everything from the pipe on is dropped. A name without a pipe comes back unchanged, and
		// null gives null.
		assertEquals("新手区", MainMenuScreen.stripPipeSuffix("新手区|12"));
		assertEquals("新手区", MainMenuScreen.stripPipeSuffix("新手区"));
		assertNull(MainMenuScreen.stripPipeSuffix(null));
	}

	static ChatScreen openChat(GameTableScreen table) throws Exception {
		table.clearPopups();
		// The chat button opens ChatScreen as a popup over the table, not as a new screen.
		table.dispatchEvent(get(table, "chatButton"), table);
		assertTrue(table.getLastPopup() instanceof ChatScreen);
		return (ChatScreen) table.getLastPopup();
	}

	@Test
	public void chatTypedPresetAndEmoticonReachTheOtherPlayer() throws Exception {
		final GameTableScreen table = toTable(0);
		final Peer peer = new Peer(10002);
		Thread.sleep(300);
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(b);
		// The same seven-byte sit-down body GameTest sends, written field by field with the
		// current roomId at the end.
		d.writeShort(8); d.writeShort(0); d.writeByte(1); d.writeShort(GameTableScreen.roomId);
		peer.send(407, b.toByteArray());
		Emu.until("the other player sits down", new Emu.Check() {
			// The test waits until both the peer and the server's log agree that 10002 took seat 1
			// at this table.
			public boolean ok() { return peer.seated && logged("seated 10002 table " + GameTableScreen.sceneId + " seat 1"); }
		});
		// The finally block closes the peer even when a check fails, so 10002 does not stay at the
		// table for later tests.
		try {
			// a preset phrase
			ChatScreen chat = openChat(table);
			ListBox presets = (ListBox) get(chat, "messageList");
			chat.setFocusedItem(presets);
			presets.setSelectedIndex(0);
			String phrase = ((TextLabel) presets.items[0]).getText();
			// The first preset must be the first saved chat phrase. FIRE sends it, and the peer
			// must receive exactly that text.
			assertEquals(SettingsScreen.chatPhrases.elementAt(0), phrase);
			Emu.keys(-5);
			peer.awaitChat(phrase);

			// an emoticon from the picker, then sent from the input box
			chat = openChat(table);
			chat.dispatchEvent(get(chat, "emoticonButton"), chat);
			assertTrue(active() instanceof EmoticonScreen);
			// FIRE picks the first emoticon, which puts "/" and its code into the input box. A
			// second FIRE sends it.
			Emu.keys(-5);
			Emu.until("back at the table", new Emu.Check() {
				public boolean ok() { return active() == table; }
			});
			assertEquals("/" + InputCodes.codes[0], ChatScreen.getInputBox(chat).text);
			Emu.keys(-5);
			peer.awaitChat("/" + InputCodes.codes[0]);

			// received: a line in the history
			byte[] u = "你好".getBytes("UTF-16BE");
			b = new ByteArrayOutputStream();
			d = new DataOutputStream(b);
			// The length is the byte count plus 2 for the FE FF byte-order mark. For example, two
			// UTF-16 characters are 4 bytes, so the length is 6.
			d.writeShort(u.length + 2); d.writeByte(0xFE); d.writeByte(0xFF); d.write(u);
			peer.send(124, b.toByteArray());
			Emu.until("a history line", new Emu.Check() {
				public boolean ok() throws Exception {
					Vector lines = (Vector) get(ChatScreen.class, "historyMessages");
					return lines.size() > 0 && "你好".equals(((TextLabel) lines.lastElement()).getObjectSlot(0));
				}
			});
			// ... and a bubble over the other seat, taken off the table after its three seconds
			final Game game = (Game) table;
			// The bubble is held at the other player's seat index, 1 minus the program's own.
			assertTrue(game.chatBubbles[1 - game.selfPlayer.seatIndex] instanceof ChatBubble);
			Emu.until("the bubble taken off", new Emu.Check() {
				public boolean ok() { return game.chatBubbles[1 - game.selfPlayer.seatIndex] == null; }
			});

			// typed by multi-tap: one letter on key 2, committed by the box's own tick
			chat = openChat(table);
			final MultiTapTextBox box = ChatScreen.getInputBox(chat);
			chat.setFocusedItem(box);
			// The soft keys are refreshed after focusing the box, so they match the input box
			// before typing.
			ChatScreen.refreshSoftKeys(chat);
			Emu.keys('2');
			Emu.until("a letter typed", new Emu.Check() {
				public boolean ok() { return box.text.length() == 1; }
			});
			// The 1.5-second pause leaves time for the letter to be committed before FIRE sends
			// it. The chat popup must be gone afterwards.
			Thread.sleep(1500);
			String typed = box.text;
			Emu.keys(-5);
			peer.awaitChat(typed);
			assertNull(table.getLastPopup());

		} finally {
			peer.close();
		}
	}

	@Test
	public void anEmptyMessageIsNotSent() throws Exception {
		GameTableScreen table = toTable(0);
		ChatScreen chat = openChat(table);
		MultiTapTextBox box = ChatScreen.getInputBox(chat);
		chat.setFocusedItem(box);
		// The server's log size is taken before the send, so only lines after it are checked. 500
		// ms is the window for a chat line that must not appear.
		box.setText("");
		int before = gs.log.size();
		chat.dispatchEvent(get(chat, "sendButton"), chat);
		Thread.sleep(500);
		synchronized (gs.log) {
			for (int i = before; i < gs.log.size(); i++)
				assertFalse(gs.log.get(i), gs.log.get(i).startsWith("chat 10001"));
		}
		assertNull(table.getLastPopup());
	}
}
