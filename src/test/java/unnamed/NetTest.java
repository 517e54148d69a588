/*
 * Tests the program's network sessions against a local GameServer and HallService. It covers the
 * hall service exchange (device id, ads, notices, statistics), logins and their refusals, saved
 * accounts, the verification picture, connection errors, reconnect and rejoin, packet framing and
 * the latency probe. configure() points NetworkSession at the hall service once and waits for the
 * device id. Most checks read gs.log, the list of server lines that count(), countLogins(),
 * pictures() and lastStartingWith() search while holding its lock.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Players.*;

import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import stubs.GameServer;
import stubs.HallService;

/** Issues 5 and 6: the game server session and login (jobs 2-6) and the hall service session (jobs 7, 17). */
@RunWith(Emu.class)
public class NetTest {
    static HallService hall;

    /** The stand-ins live as long as the program does (one start per test class). */
    @Before
    public void setUp() throws Exception {
        if (gs != null) return;
        awaitScreen("the start-up loads", QqLoginPage.class);
        // the configuration carries the port as a signed 16-bit number: stay below 32768
        for (int port = 20000 + (int) (System.nanoTime() % 10000); gs == null; port++) {
            try {
                gs = GameServer.start(port, "10001:secret", "10002:secret", "10003:secret", "10004:secret");
            } catch (java.io.IOException e) {
            }
        }
        gs.probeMillis = 500;
        hall = HallService.start(0, "127.0.0.1:" + gs.port(), "stubs/pages");
    }

    /** The link of the hall notice: waiting in the history, or already shown by the hall. */
    static String notice() {
        Notice m = NoticeQueue.peekNotice();
        // Once the hall has shown the notice, the queue is empty, and the hall's last message text
        // holds it instead.
        return m != null ? m.text : MainMenuScreen.lastMessageText;
    }

    static int count(String line) {
        int n = 0;
        synchronized (gs.log) {
            // Server threads append to the log, so it is read under its lock. Only exact
            // whole-line matches are counted.
            for (int i = 0; i < gs.log.size(); i++) if (gs.log.get(i).equals(line)) n++;
        }
        return n;
    }

    static int countLogins() {
        int n = 0;
        synchronized (gs.log) {
            // Counts successful normal logins only: status 0 and type 0, for any number.
            for (int i = 0; i < gs.log.size(); i++) if (gs.log.get(i).startsWith("login ") && gs.log.get(i).endsWith(" status 0 type 0")) n++;
        }
        return n;
    }

    static int pictures() {
        int n = 0;
        synchronized (gs.log) {
            for (int i = 0; i < gs.log.size(); i++) if (gs.log.get(i).startsWith("captcha 10004 ")) n++;
        }
        return n;
    }

    static String lastStartingWith(String prefix) {
        synchronized (gs.log) {
            // The search runs from the end, so the newest matching line is returned.
            for (int i = gs.log.size() - 1; i >= 0; i--) if (gs.log.get(i).startsWith(prefix)) return gs.log.get(i);
        }
        return null;
    }

    /** The text of the message box over the active screen, or null. */
    static String message() {
        Widget w = active();
        // The search runs from the top popup down, so the topmost message box wins.
        for (int i = w == null ? -1 : w.getPopupCount() - 1; i >= 0; i--)
            if (w.getPopup(i) instanceof MessageBox) return ((MessageBox) w.getPopup(i)).text;
        return null;
    }

    static void awaitMessage(final String part) throws Exception {
        Emu.until("a message with " + part, new Emu.Check() {
            public boolean ok() { String m = message(); return m != null && m.indexOf(part) != -1; }
        });
    }

    /** The hall service configures the program once: the game server it names, the device id, ads and notices. */
    static void configure() throws Exception {
        // A device id already received for this hall's base URL makes repeated calls return at
        // once.
        if (hall.deviceIds.size() > 0 && hall.base().equals(NetworkSession.visitUrl)) return;
        NetworkSession.baseUrl = hall.base();
        NetworkSession.visitUrl = hall.base();
        // The test waits until the program's uuid equals the first id the hall service gave out.
        CommandHandler.sendStamps();
        Emu.until("the device id from the hall service", new Emu.Check() {
            public boolean ok() { return hall.deviceIds.size() > 0 && NetworkSession.uuid.equals(hall.deviceIds.get(0)); }
        });
    }

    static void login(String number, String password) throws Exception {
        configure();
        // A fresh login page is shown when another screen is active, so every login starts from
        // that page.
        if (!(active() instanceof QqLoginPage)) MainCanvas.showScreen(new QqLoginPage());
        Players.login(number, password);
    }

    static void toHall(String number) throws Exception {
        login(number, "secret");
        awaitHall();
    }

    @Test
    public void hallServiceGivesDeviceIdAdsNoticesAndRecordsStatistics() throws Exception {
        configure();
        String id = hall.deviceIds.get(0);
        // kept across starts: the start-up load reads the saved id back
        NetworkSession.uuid = "";
        CommandHandler.loadUuid();
        assertEquals(id, NetworkSession.uuid);
        Emu.until("ads and notices", new Emu.Check() {
            public boolean ok() { return MainMenuScreen.adUrls != null && notice().startsWith(hall.base()); }
        });
        assertTrue(MainMenuScreen.adUrls[0].startsWith(hall.base() + "pages/"));
        final int before = hall.reports.size();
        // Counter 3 is raised, and a report is built and uploaded. The first new report must start
        // with "|8|".
        Stats.increment(3);
        Stats.buildReport();
        Stats.flushReport();
        Emu.until("the statistics upload", new Emu.Check() {
            public boolean ok() { return hall.reports.size() > before; }
        });
        assertTrue(hall.reports.get(before).startsWith("|8|"));
    }

    @Test
    public void theHallNoticeOpensItsPageByFire() throws Exception {
        // a number with no interrupted round, so no rejoin offer comes over the hall
        toHall("10003");
        final MainMenuScreen menu = (MainMenuScreen) active();
        Emu.until("the notice in the hall", new Emu.Check() {
            public boolean ok() { return MainMenuScreen.lastMessageText != null && MainMenuScreen.lastMessageText.startsWith(hall.base()); }
        });
        menu.clearPopups();
        ((ListBox) get(menu, "zoneList")).setSelectedIndex(0);
        // up from the zones to the notice, then FIRE
        Emu.keys(-1, -5);
        Emu.until("the notice's page in the browser", new Emu.Check() {
            public boolean ok() {
                // The browser must be showing the notice's own text as its URL.
                return active() instanceof BrowserScreen && MainMenuScreen.lastMessageText.equals(((BrowserScreen) active()).view.view.url);
            }
        });
        Emu.keys(-7);
        awaitHall();
    }

    @Test
    public void loginReachesTheHallThroughTheServerTheHallServiceNames() throws Exception {
        toHall("10003");
        assertTrue(logged("login 10003 status 0 type 0"));
        assertTrue(SessionState.loggedIn);
        // a new account asks the hall service for the hall id used in portal links
        Emu.until("the hall id", new Emu.Check() {
            public boolean ok() { return SessionState.hallId.startsWith("G"); }
        });
        assertTrue(hall.log.contains("hall id " + SessionState.hallId));
    }

    @Test
    public void refusedLoginsShowTheirMessages() throws Exception {
        // Each refused login must show its own message, and the program stays on the login page.
        login("123", "secret");
        awaitMessage("QQ号不合法");
        login("10001", "");
        awaitMessage("QQ密码错误");
        login("10001", "wrong");
        awaitMessage("QQ密码错误,请检查");
        assertTrue(logged("login 10001 status 4 type 0"));
        assertTrue(active() instanceof QqLoginPage);
        login("55555", "secret");
        awaitMessage("服务器拒绝");
        // a number kept without its password: six stars typed as the password are no password
        QqLoginPage page = (QqLoginPage) active();
        ((OptionPanel) get(page, "loginOptions")).setChecked(0, false);
        toHall("10001");
        MainMenuScreen menu = (MainMenuScreen) active();
        menu.dispatchEvent(get(menu, "logoutCommand"), menu);
        awaitScreen("the login page", QqLoginPage.class);
        login("10001", "******");
        Emu.until("the stars refused", new Emu.Check() {
            public boolean ok() { return count("login 10001 status 4 type 0") == 2; }
        });
        ((OptionPanel) get(awaitScreen("the login page", QqLoginPage.class), "loginOptions")).setChecked(0, true);
        toHall("10001");
        // This enter request must be refused with a system error message.
        CommandHandler.requestEnter((short) 0, (short) 9);
        awaitMessage("系统错误");
    }

    @Test
    public void savedAccountIsRememberedAndLogsInByItself() throws Exception {
        toHall("10002");
        QqLoginPage.loadAccounts();
        // findAccount takes the number as an int, and null stands for the static call. The saved
        // digest must equal the MD5 of the password.
        Account saved = (Account) call(QqLoginPage.class, null, "findAccount", new Class[] {int.class}, new Object[] {Integer.valueOf(10002)});
        assertNotNull(saved);
        assertTrue(saved.hasPassword);
        assertTrue(HttpRequest.areEqual(Md5.digestString("secret"), saved.passwordDigest));
        final int logins = countLogins();
        SettingsScreen.autoLogin = true;
        // Closing the channel and resetting pollCount makes the new login page start over.
        // Auto-login is switched off again afterwards.
        AppController.getInstance().closeChannel();
        QqLoginPage.pollCount = 0;
        MainCanvas.showScreen(new QqLoginPage());
        Emu.until("the automatic login", new Emu.Check() {
            public boolean ok() { return countLogins() > logins && active() instanceof MainMenuScreen; }
        });
        SettingsScreen.autoLogin = false;
    }

    @Test
    public void verificationPictureIsAskedAndChecked() throws Exception {
        // The captcha flag makes the server ask for a verification picture. The finally block
        // clears it so other logins are not affected.
        gs.captcha = true;
        try {
            login("10004", "secret");
            Emu.until("the verification picture", new Emu.Check() {
                public boolean ok() { return active() instanceof CaptchaScreen && pictures() == 1; }
            });
            final CaptchaScreen first = (CaptchaScreen) active();
            ((BaseTextBox) get(first, "captchaInput")).setText("  ");
            first.dispatchEvent(get(first, "sendButton"), first);
            awaitMessage("验证码有误");
            // "captcha 10004 " is 14 characters long, so substring(14) is the code the server
            // logged for the newest picture.
            String code = lastStartingWith("captcha 10004 ").substring(14);
            first.clearPopups();
            ((BaseTextBox) get(first, "captchaInput")).setText(code.substring(1));
            first.dispatchEvent(get(first, "sendButton"), first);
            Emu.until("a new picture after the wrong code", new Emu.Check() {
                public boolean ok() { return logged("captcha wrong 10004") && pictures() == 2 && active() instanceof CaptchaScreen && active() != first; }
            });
            final CaptchaScreen second = (CaptchaScreen) active();
            // The change button must bring a third picture, again on a new screen.
            second.dispatchEvent(get(second, "changeButton"), second);
            Emu.until("a changed picture", new Emu.Check() {
                public boolean ok() { return pictures() == 3 && active() instanceof CaptchaScreen && active() != second; }
            });
            CaptchaScreen third = (CaptchaScreen) active();
            ((BaseTextBox) get(third, "captchaInput")).setText(lastStartingWith("captcha 10004 ").substring(14));
            third.dispatchEvent(get(third, "sendButton"), third);
            awaitHall();
            assertTrue(logged("login 10004 status 0 type 0"));
        } finally {
            gs.captcha = false;
        }
    }

    @Test
    public void connectionTroubleShowsItsMessages() throws Exception {
        // after a logout from the hall the next connection still reports its error
        toHall("10001");
        MainMenuScreen menu = (MainMenuScreen) active();
        menu.dispatchEvent(get(menu, "logoutCommand"), menu);
        awaitScreen("the login page", QqLoginPage.class);
        // Closing a socket that was just bound leaves a free port for the program to try, where
        // the connection is refused.
        ServerSocket closed = new ServerSocket(0);
        int port = closed.getLocalPort();
        closed.close();
        ServerConnection.saveServerList(new String[] {"127.0.0.1:" + port + ";128"});
        try {
            login("10001", "secret");
            awaitMessage("连接错误");
            assertTrue(active() instanceof QqLoginPage);
        } finally {
            // The server list is restored in the finally block even when the error check fails.
            ServerConnection.saveServerList(new String[] {"127.0.0.1:" + gs.port() + ";128"});
        }
        // the same number logged in elsewhere: forced offline
        toHall("10001");
        Socket other = new Socket("127.0.0.1", gs.port());
        DataWriter w = ServerConnection.createPacket((short) 100, (short) 10);
        // A second client logs in as 10001 with packet 100, using MD5 applied twice to the
        // password. This forces the program's session offline and shows its message.
        w.writeBytes(Md5.digestBytes(Md5.digestString("secret")));
        w.writeInt(500001);
        w.writeByte(8);
        w.writeInt(0);
        w.writeInt(500001);
        w.writeByte(0);
        for (int i = 0; i < 17; i++) w.writeShort(0);
        OutputStream out = other.getOutputStream();
        // toSizedBytes puts the total length in front of the packet.
        out.write(w.toSizedBytes());
        out.flush();
        awaitMessage("在别处登录");
        assertTrue(active() instanceof QqLoginPage);
        other.close();
        // logout asked by the program: the server's 101 closes without a return to the login page
        toHall("10001");
        CommandHandler.sendLogout();
        Emu.until("the logout", new Emu.Check() {
            // Done once the server logged the logout and the program cleared loggingOut. The hall
            // must still be showing.
            public boolean ok() { return logged("logout 10001") && !SessionState.loggingOut; }
        });
        assertTrue(active() instanceof MainMenuScreen);
    }

    @Test
    public void silenceReconnectsAndADroppedRoundIsRejoined() throws Exception {
        toHall("10001");
        final int logins = count("login 10001 status 0 type 0");
        Emu.until("the automatic reconnect", new Emu.Check() {
            public boolean ok() {
                if (count("login 10001 status 0 type 0") > logins && !SessionState.reconnecting) return true;
                // the watchdog's count of silent frames; every packet received sets it back to 0
                if (!SessionState.reconnecting) SessionState.silentFrames = 600;
                return false;
            }
        });
        // a round with a second player, then the connection drops and the program logs in with type 2
        Peer b = new Peer(10002);
        // The peer sits with the same body as in GameTest and raises its hand. The 600 ms pause
        // lets the server take both before the program enters.
        b.send(407, new byte[] {0, 8, 0, 0, 1, 0, 1});
        b.send(113, new byte[0]);
        Thread.sleep(600);
        CommandHandler.requestEnter((short) 0, (short) 1);
        awaitScreen("the table", GameTableScreen.class);
        GameTableScreen table = (GameTableScreen) active();
        table.dispatchEvent(get(table, "raiseHandButton"), table);
        Emu.until("the round", new Emu.Check() {
            public boolean ok() { return lastStartingWith("round start") != null; }
        });
        // Dropping the connection mid-round makes the server hold the seat. A type-2 login must
        // then rejoin that same table.
        AppController.getInstance().closeChannel();
        Emu.until("the held seat", new Emu.Check() {
            public boolean ok() { return logged("seat held 10001 table " + GameTableScreen.sceneId); }
        });
        // what the in-round watchdog does after 200 silent frames
        QqLoginPage.sendLoginRequest(10001, AppController.account.passwordDigest, (short) 2);
        Emu.until("the table rejoined", new Emu.Check() {
            public boolean ok() { return logged("rejoined 10001 table " + GameTableScreen.sceneId); }
        });
        assertTrue(logged("login 10001 status 0 type 2"));
        assertTrue(active() instanceof GameTableScreen);
        b.close();
    }

    @Test
    public void framingAndSequenceFollowTheHeaderRules() throws Exception {
        ServerConnection.createPacket((short) 100, (short) 10);
        // Creating a login packet leaves the sequence at 20101, and the next packet carries that
        // value.
        assertEquals(20101, PacketUtil.sequence);
        byte[] p = ServerConnection.createPacket((short) 407, (short) 10).toSizedBytes();
        // Bytes 0-1 hold the total length, bytes 15-16 the command and bytes 19-22 the sequence.
        // Bytes 23-24 hold the length of everything after the first 23 bytes. All values are
        // big-endian.
        assertEquals(p.length, ((p[0] & 255) << 8) | (p[1] & 255));
        assertEquals(407, ((p[15] & 255) << 8) | (p[16] & 255));
        assertEquals(20101, ((p[19] & 255) << 24) | ((p[20] & 255) << 16) | ((p[21] & 255) << 8) | (p[22] & 255));
        assertEquals(p.length - 23, ((p[23] & 255) << 8) | (p[24] & 255));
        // an HTTP request carries its total length after the marker byte
        byte[] h = NetworkSession.newWriter((short) 27).toBytes();
        // In a hall service request, byte 0 is 2 and bytes 3-4 hold the total length.
        assertEquals(2, h[0]);
        assertEquals(h.length, ((h[3] & 255) << 8) | (h[4] & 255));
        // MD5 of "abc" is a standard test vector.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", hex(Md5.digestString("abc")));
    }

    static String hex(byte[] b) {
        StringBuffer sb = new StringBuffer();
        // OR-ing with 0x100 always gives three hex digits, and substring(1) keeps the low two. For
        // example, byte 0x0a becomes "10a", which becomes "0a".
        for (int i = 0; i < b.length; i++) sb.append(Integer.toHexString(0x100 | (b[i] & 255)).substring(1));
        return sb.toString();
    }

    @Test
    public void latencyProbeIsAnsweredWithItsOwnSequence() throws Exception {
        toHall("10001");
        Emu.until("an answered probe", new Emu.Check() {
            public boolean ok() { return logged("probe echo ok 10001"); }
        });
        // No probe may come back with a wrong sequence.
        assertFalse(lastStartingWith("probe echo wrong") != null);
    }
}
