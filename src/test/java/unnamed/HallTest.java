package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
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
	static GameServer server;
	static HallService hall;

	/** The stand-ins live as long as the program does (one start per test class). */
	@Before
	public void setUp() throws Exception {
		if (server != null) return;
		Emu.until("the login page", new Emu.Check() {
			public boolean ok() { return active() instanceof QqLoginPage; }
		});
		server = GameServer.start(0, "10001:secret", "10002:secret");
		hall = HallService.start(0, "127.0.0.1:" + server.port(), "stubs/pages");
		ServerConnection.saveServerList(new String[] { "127.0.0.1:" + server.port() + ";128" });
	}

	static Object get(Object o, String name) throws Exception {
		for (Class c = o.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o);
			} catch (NoSuchFieldException e) {
			}
		}
		throw new NoSuchFieldException(name);
	}

	static Object getStatic(Class c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(null);
	}

	static Widget active() {
		return MainCanvas.getActiveScreen();
	}

	static boolean logged(String line) {
		synchronized (server.log) {
			return server.log.contains(line);
		}
	}

	/** Logs in as 10001 from wherever the program is, and returns the hall. */
	static MainMenuScreen toHall() throws Exception {
		while (active() instanceof Screen && ((Screen) active()).getParentWidget() != null)
			AppController.showScreen(((Screen) active()).getParentWidget());
		if (active() instanceof MainMenuScreen) return (MainMenuScreen) active();
		if (active() instanceof GameTableScreen) {
			((Widget) active()).clearPopups();
			GameTableScreen t = (GameTableScreen) active();
			t.dispatchEvent(get(t, "backButton"), t);
			if (t.getLastPopup() != null) Emu.keys(-6);
		} else {
			Emu.until("the login page", new Emu.Check() {
				public boolean ok() { return active() instanceof QqLoginPage; }
			});
			QqLoginPage page = (QqLoginPage) active();
			page.clearPopups();
			((BaseTextBox) get(page, "qqNumberField")).setText("10001");
			((BaseTextBox) get(page, "passwordField")).setText("secret");
			page.dispatchEvent(get(page, "loginCommand"), page);
		}
		try {
			Emu.until("the hall", new Emu.Check() {
				public boolean ok() { return active() instanceof MainMenuScreen; }
			});
		} catch (AssertionError e) {
			Widget p = active() == null ? null : active().getLastPopup();
			throw new AssertionError("no hall: on " + active() + " popup " + (p instanceof MessageBox ? ((MessageBox) p).textItem.getText() : String.valueOf(p)) + " server " + server.log);
		}
		((Widget) active()).clearPopups();
		return (MainMenuScreen) active();
	}

	static GameTableScreen toTable(final int zoneIndex) throws Exception {
		if (active() instanceof GameTableScreen) return (GameTableScreen) active();
		MainMenuScreen menu = toHall();
		ClickArea zones = (ClickArea) get(menu, "zoneList");
		zones.setSelectedIndex(zoneIndex);
		Emu.keys(-5);
		Emu.until("seated at a table", new Emu.Check() {
			public boolean ok() { return active() instanceof GameTableScreen; }
		});
		return (GameTableScreen) active();
	}

	@Test
	public void hallShowsTheZonesAndEntersTheChosenOne() throws Exception {
		MainMenuScreen menu = toHall();
		ClickArea zones = (ClickArea) get(menu, "zoneList");
		assertEquals(2, zones.items.length);
		assertEquals("新手区", ((TextItem3) zones.items[0]).getText());
		assertEquals("读秒区", ((TextItem3) zones.items[1]).getText());
		zones.setSelectedIndex(0);
		Emu.keys(-2);
		assertEquals(1, zones.getSelectedIndex());
		Emu.keys(-5);
		Emu.until("seated in the second zone", new Emu.Check() {
			public boolean ok() { return active() instanceof GameTableScreen; }
		});
		assertEquals(1, MainMenuScreen.selectedIndex);
		assertEquals("读秒区", GameTableScreen.playerNickname);
		// back to the hall from the table keeps the chosen zone
		MainMenuScreen again = toHall();
		assertEquals(1, ((ClickArea) get(again, "zoneList")).getSelectedIndex());
	}

	@Test
	public void settingsAreKeptAcrossAStartAndTakeEffect() throws Exception {
		MainMenuScreen menu = toHall();
		menu.dispatchEvent(get(menu, "settingsCommand"), menu);
		assertTrue(active() instanceof ChatData);
		ChatData settings = (ChatData) active();
		OptionPanel options = (OptionPanel) get(settings, "options");
		SoundPlayer.setVolume(SoundPlayer.defaultVolume);
		ChatData.vibrationEnabled = true;
		ChatData.autoLogin = false;
		options.setChecked(0, true);
		options.setChecked(1, true);
		options.setChecked(2, false);
		for (int i = 0; i < 3; i++) {
			options.setSelectedIndex(i);
			Emu.keys(-5);
		}
		assertEquals(0, SoundPlayer.getMusicVolume());
		assertEquals(0, SoundPlayer.getSoundVolume());
		assertFalse(ChatData.vibrationEnabled);
		assertTrue(ChatData.autoLogin);
		// a new start: the statics come back from the record store through the start-up load
		SoundPlayer.setVolume(SoundPlayer.defaultVolume);
		ChatData.vibrationEnabled = true;
		ChatData.autoLogin = false;
		ChatData.load();
		assertEquals(0, SoundPlayer.getMusicVolume());
		assertFalse(ChatData.vibrationEnabled);
		assertTrue(ChatData.autoLogin);
		// the login page shows them: auto-login and mute are ticked
		OptionPanel boxes = (OptionPanel) get(new QqLoginPage(), "accountList");
		assertTrue(boxes.isChecked(1));
		assertTrue(boxes.isChecked(2));
		Emu.keys(-7);
		assertSame(menu, active());
		ChatData.autoLogin = false;
		SoundPlayer.setVolume(SoundPlayer.defaultVolume);
		ChatData.vibrationEnabled = true;
		ChatData.save();
	}

	@Test
	public void eachHelpTopicOpensFromTheHall() throws Exception {
		MainMenuScreen menu = toHall();
		menu.dispatchEvent(get(menu, "helpCommand"), menu);
		assertTrue(active() instanceof HelpScreen);
		HelpScreen help = (HelpScreen) active();
		int[] ids = { 37, 40, 41, 39 };
		for (int i = 0; i < help.items.length; i++) {
			help.setSelectedIndex(i);
			Emu.keys(-5);
			assertTrue(active() instanceof BaseTextBox);
			assertEquals(help.getHeight2(), active().getHeight2());
			String text = ((BaseTextBox) active()).getText();
			assertEquals(SafeGameView.loadText(ids[i]), text);
			assertTrue(text.length() > 0);
			Emu.keys(-7);
			assertSame(help, active());
		}
		// about is the entry above the list
		help.setSelectedIndex(0);
		Emu.keys(-1, -5);
		assertTrue(((BaseTextBox) active()).getText().endsWith(SafeGameView.loadText(42)));
		Emu.keys(-7);
		Emu.keys(-7);
		assertSame(menu, active());
	}

	@Test
	public void logOutReturnsToTheLoginPage() throws Exception {
		MainMenuScreen menu = toHall();
		menu.dispatchEvent(get(menu, "logoutCommand"), menu);
		Emu.until("logout reaches the server", new Emu.Check() {
			public boolean ok() { return logged("logout 10001"); }
		});
		Emu.until("the login page", new Emu.Check() {
			public boolean ok() { return active() instanceof QqLoginPage; }
		});
	}

	@Test
	public void quitAsksFirst() throws Exception {
		MainMenuScreen menu = toHall();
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
		Emu.keys(-6);
		// the stand-in holds no seat for us, so it refuses and the hall says so
		Emu.until("the interrupted-game message", new Emu.Check() {
			public boolean ok() {
				Widget p = active() == null ? null : active().getLastPopup();
				return p instanceof MessageBox && ((MessageBox) p).textItem.getText().indexOf("中断") >= 0;
			}
		});
		active().clearPopups();
	}

	@Test
	public void stripPipeSuffixKeepsTheNamePart() {
		assertEquals("新手区", MainMenuScreen.stripPipeSuffix("新手区|12"));
		assertEquals("新手区", MainMenuScreen.stripPipeSuffix("新手区"));
		assertNull(MainMenuScreen.stripPipeSuffix(null));
	}

	/** A second player: a plain socket client speaking the server's framing. */
	static final class Peer extends Thread {
		final Socket socket;
		final DataOutputStream out;
		final List<String> chats = Collections.synchronizedList(new ArrayList<String>());
		volatile boolean seated;

		Peer(int account) throws Exception {
			socket = new Socket("127.0.0.1", server.port());
			out = new DataOutputStream(socket.getOutputStream());
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			byte[] digest = md5.digest(md5.digest("secret".getBytes(StandardCharsets.ISO_8859_1)));
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			DataOutputStream d = new DataOutputStream(b);
			d.write(digest);
			d.writeInt(0);
			d.writeByte(0);
			d.writeInt(0);
			d.writeInt(0);
			d.writeByte(0);
			send(account, 100, b.toByteArray());
			start();
		}

		void send(int account, int cmd, byte[] body) throws Exception {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			DataOutputStream d = new DataOutputStream(b);
			d.writeShort(33 + body.length);
			d.writeShort(0); d.writeShort(0); d.writeShort(0); d.writeByte(0); d.writeByte(0);
			d.writeInt(account);
			d.writeByte(0);
			d.writeShort(cmd); d.writeShort(10); d.writeInt(0);
			d.writeShort(0); d.writeInt(0); d.writeInt(0);
			d.write(body);
			synchronized (out) {
				out.write(b.toByteArray());
				out.flush();
			}
		}

		public void run() {
			try {
				DataInputStream in = new DataInputStream(socket.getInputStream());
				while (true) {
					byte[] p = new byte[in.readUnsignedShort() - 2];
					in.readFully(p);
					DataInputStream r = new DataInputStream(new java.io.ByteArrayInputStream(p));
					r.skipBytes(13);
					int cmd = r.readUnsignedShort();
					r.skipBytes(8);
					if (cmd == 407) seated = true;
					if (cmd == 129) {
						byte[] u = new byte[r.readShort()];
						r.readFully(u);
						chats.add(new String(u, StandardCharsets.UTF_8));
					}
				}
			} catch (Exception e) {
			}
		}
	}

	static void awaitChat(final Peer peer, final String text) throws Exception {
		Emu.until("the other player gets \"" + text + "\"", new Emu.Check() {
			public boolean ok() {
				synchronized (peer.chats) {
					for (int i = 0; i < peer.chats.size(); i++)
						if (peer.chats.get(i).endsWith(":" + text)) return true;
				}
				return false;
			}
		});
	}

	static ChatScreen openChat(GameTableScreen table) throws Exception {
		table.clearPopups();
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
		d.writeShort(8); d.writeShort(0); d.writeByte(1); d.writeShort(GameTableScreen.roomId);
		peer.send(10002, 407, b.toByteArray());
		Emu.until("the other player sits down", new Emu.Check() {
			public boolean ok() { return peer.seated && logged("seated 10002 table " + GameTableScreen.sceneId + " seat 1"); }
		});
		try {
			// a preset phrase
			ChatScreen chat = openChat(table);
			ClickArea presets = (ClickArea) get(chat, "messageList");
			chat.setFocusedItem(presets);
			presets.setSelectedIndex(0);
			String phrase = ((TextItem3) presets.items[0]).getText();
			assertEquals(ChatData.messages.elementAt(0), phrase);
			Emu.keys(-5);
			awaitChat(peer, phrase);

			// an emoticon from the picker, then sent from the input box
			chat = openChat(table);
			chat.dispatchEvent(get(chat, "emoticonButton"), chat);
			assertTrue(active() instanceof DialogScreen);
			Emu.keys(-5);
			Emu.until("back at the table", new Emu.Check() {
				public boolean ok() { return active() == table; }
			});
			assertEquals("/" + InputCodes.codes[0], ChatScreen.getInputBox(chat).text);
			Emu.keys(-5);
			awaitChat(peer, "/" + InputCodes.codes[0]);

			// received: a line in the history
			byte[] u = "你好".getBytes("UTF-16BE");
			b = new ByteArrayOutputStream();
			d = new DataOutputStream(b);
			d.writeShort(u.length + 2); d.writeByte(0xFE); d.writeByte(0xFF); d.write(u);
			peer.send(10002, 124, b.toByteArray());
			Emu.until("a history line", new Emu.Check() {
				public boolean ok() throws Exception {
					Vector lines = (Vector) getStatic(ChatScreen.class, "historyMessages");
					return lines.size() > 0 && "你好".equals(((TextItem3) lines.lastElement()).getObjectSlot(0));
				}
			});

			// typed by multi-tap: one letter on key 2, committed by the box's own tick
			chat = openChat(table);
			final MultiTapTextBox box = ChatScreen.getInputBox(chat);
			chat.setFocusedItem(box);
			ChatScreen.refreshSoftKeys(chat);
			Emu.keys('2');
			Emu.until("a letter typed", new Emu.Check() {
				public boolean ok() { return box.text.length() == 1; }
			});
			Thread.sleep(1500);
			String typed = box.text;
			Emu.keys(-5);
			awaitChat(peer, typed);
			assertNull(table.getLastPopup());

		} finally {
			peer.socket.close();
		}
	}

	@Test
	public void anEmptyMessageIsNotSent() throws Exception {
		GameTableScreen table = toTable(0);
		ChatScreen chat = openChat(table);
		MultiTapTextBox box = ChatScreen.getInputBox(chat);
		chat.setFocusedItem(box);
		box.setText("");
		int before = server.log.size();
		chat.dispatchEvent(get(chat, "sendButton"), chat);
		Thread.sleep(500);
		synchronized (server.log) {
			for (int i = before; i < server.log.size(); i++)
				assertFalse(server.log.get(i), server.log.get(i).startsWith("chat 10001"));
		}
		assertNull(table.getLastPopup());
	}
}
