/*
 * Helpers the tests share for driving the program and acting as a second player. Reflective field
 * reads and method calls reach private state, screen waits poll the active screen through
 * Emu.until, and login fills the login page's fields before firing its command. gs must be set by
 * the running test class before logged, awaitHall or a Peer is used, since they read its log and
 * port. A Peer opens its own socket, starts its reader thread, then sends command 100; the reader
 * fills synchronized lists and volatile fields that the test thread polls through saw, awaitAction
 * and awaitChat.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import stubs.GameServer;

/** What the tests share: reflection, the active screen, the game server's log, the way in, a second player. */
final class Players {
    /** The game server stand-in of the running test class. */
    static GameServer gs;

    /** A field by reflection, declared on the object's class or above it; of a Class given, its static field. */
    static Object get(Object o, String name) throws Exception {
        // A Class argument means a static field, so the read uses a null target and the walk
        // starts at that class itself.
        Object target = o instanceof Class ? null : o;
        // Walks up the superclass chain so fields declared on a parent are found; a
        // NoSuchFieldException at one level only moves the search up.
        for (Class c = target == null ? (Class) o : o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(target);
            } catch (NoSuchFieldException e) {
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** A declared method by reflection; target null for a static one. */
    static Object call(Class c, Object target, String name, Class[] types, Object[] args) throws Exception {
        // getDeclaredMethod sees only the class's own methods, not inherited ones, so c must be
        // the declaring class and types must match the parameter list exactly.
        Method m = c.getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(target, args);
    }

    static Widget active() {
        return MainCanvas.getActiveScreen();
    }

    /**
     * Polls through Emu.until until the active screen is an instance of type, then returns it;
     * what names the wait in the failure message.
     */
    static Widget awaitScreen(String what, final Class type) throws Exception {
        Emu.until(what, new Emu.Check() {
            public boolean ok() { return type.isInstance(active()); }
        });
        return active();
    }

    static boolean logged(String line) {
        // Holds the log's lock while searching, so contains does not run in the middle of a change
        // made under the same lock.
        synchronized (gs.log) {
            return gs.log.contains(line);
        }
    }

    /** Types the number and password on the login page and sends them. */
    static void login(String number, String password) throws Exception {
        QqLoginPage page = (QqLoginPage) awaitScreen("the login page", QqLoginPage.class);
        // Popups are cleared first so none is left over the page when the command is dispatched.
        page.clearPopups();
        ((BaseTextBox) get(page, "qqNumberField")).setText(number);
        ((BaseTextBox) get(page, "passwordField")).setText(password);
        page.dispatchEvent(get(page, "loginCommand"), page);
    }

    /** Waits for the hall; if it does not come, says where the program is instead. */
    static MainMenuScreen awaitHall() throws Exception {
        try {
            return (MainMenuScreen) awaitScreen("the hall", MainMenuScreen.class);
        } catch (AssertionError e) {
            // On timeout the message reports the active screen, the text of a MessageBox popup if
            // one is on top (otherwise the popup itself or null), and the whole server log.
            Widget p = active() == null ? null : active().getLastPopup();
            throw new AssertionError("no hall: on " + active() + " popup " + (p instanceof MessageBox ? ((MessageBox) p).textItem.getText() : String.valueOf(p)) + " server " + gs.log);
        }
    }

    /** A second player on a socket of its own, speaking the client's framing (password "secret"). */
    static final class Peer extends Thread {
        final int account;
        final Socket socket;
        final DataOutputStream out;
        /**
         * Filled by the reader thread and read by the test thread, hence the synchronized
         * wrappers; iteration still locks each list explicitly.
         */
        final List<String> chats = Collections.synchronizedList(new ArrayList<String>());
        final List<int[]> actions = Collections.synchronizedList(new ArrayList<int[]>());
        final List<Integer> events = Collections.synchronizedList(new ArrayList<Integer>());
        /**
         * Written only by the reader thread and polled by tests, so volatile; black stays -1 until
         * a type 2 table frame sets it.
         */
        volatile boolean seated;
        volatile int black = -1;
        volatile int starts;
        volatile int lastEvent;

        Peer(int account) throws Exception {
            this.account = account;
            socket = new Socket("127.0.0.1", gs.port());
            out = new DataOutputStream(socket.getOutputStream());
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            // The password goes through MD5 twice, and Arrays.copyOf zero-pads the 16-byte digest
            // to the 30 bytes sent as the body of command 100.
            byte[] d = md5.digest(md5.digest("secret".getBytes(StandardCharsets.ISO_8859_1)));
            // Daemon, so a reader still blocked on the socket does not keep the JVM alive after
            // the tests end.
            setDaemon(true);
            // The reader starts before the first send, so replies are recorded from the very first
            // one.
            start();
            send(100, Arrays.copyOf(d, 30));
        }

        void send(int cmd, byte[] body) throws Exception {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(b);
            // The length counts the whole frame including these two bytes: 33 header bytes
            // (2+8+4+1+2+2+14) plus the body, so a 30-byte body gives 63.
            d.writeShort(33 + body.length);
            d.write(new byte[8]);
            d.writeInt(account);
            d.writeByte(0);
            d.writeShort(cmd);
            d.writeShort(10);
            d.write(new byte[14]);
            d.write(body);
            // The frame is built in a buffer and written in one call under out's lock, so sends
            // from two threads cannot interleave their bytes.
            synchronized (out) {
                out.write(b.toByteArray());
                out.flush();
            }
        }

        void close() throws Exception {
            socket.close();
        }

        /** A table action (123): action, two points, seconds, type 2. */
        void act(int action, int x1, int y1, int x2, int y2) throws Exception {
            // Fifteen body bytes: 0 and 13, the action and four coordinates, seven zero bytes,
            // then 2, so the last two bytes read back as type 2 in the framing run() parses.
            send(123, new byte[] {0, 13, (byte) action, (byte) x1, (byte) y1, (byte) x2, (byte) y2, 0, 0, 0, 0, 0, 0, 0, 2});
        }

        /** The relayed action seen last with these values: {action, x1, y1, x2, y2, event, seat}. */
        int[] saw(int action, int x, int y) {
            synchronized (actions) {
                // Searches newest first and leaves the entry in place, so repeated calls can find
                // the same action.
                for (int i = actions.size() - 1; i >= 0; i--) {
                    int[] a = actions.get(i);
                    if (a[0] == action && a[1] == x && a[2] == y) return a;
                }
            }
            return null;
        }

        /** The next relayed action of the program with this code. */
        int[] awaitAction(final int action) throws Exception {
            Emu.until("action " + action + " from the program", new Emu.Check() {
                public boolean ok() {
                    synchronized (actions) {
                        // Ready only once an action with this code from the program's own seat,
                        // GameTableScreen.mySeatIndex, has arrived.
                        for (int i = 0; i < actions.size(); i++)
                            if (actions.get(i)[0] == action && actions.get(i)[6] == GameTableScreen.mySeatIndex) return true;
                    }
                    return false;
                }
            });
            synchronized (actions) {
                // Removes the newest entry with this code, so a later wait for the same code needs
                // a fresh relay.
                for (int i = actions.size() - 1; i >= 0; i--)
                    if (actions.get(i)[0] == action) return actions.remove(i);
            }
            return null;
        }

        void awaitChat(final String text) throws Exception {
            Emu.until("the other player gets \"" + text + "\"", new Emu.Check() {
                public boolean ok() {
                    synchronized (chats) {
                        // Matches on the suffix after a colon, so whatever precedes the colon in
                        // the chat string is ignored.
                        for (int i = 0; i < chats.size(); i++)
                            if (chats.get(i).endsWith(":" + text)) return true;
                    }
                    return false;
                }
            });
        }

        public void run() {
            // Any read failure, including the one close() causes by closing the socket, ends the
            // loop and the thread silently.
            try {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                while (true) {
                    // The length read includes its own two bytes, as in send, so the rest of the
                    // frame is the length minus 2.
                    byte[] p = new byte[in.readUnsignedShort() - 2];
                    in.readFully(p);
                    // With the length gone, the command sits at offsets 13 and 14: after 8 bytes,
                    // the 4-byte account and one more byte, matching send's layout.
                    int cmd = ((p[13] & 255) << 8) | (p[14] & 255);
                    int b = 23;
                    if (cmd == 407) seated = true;
                    // A two-byte big-endian length at b, then that many UTF-8 bytes from b+2.
                    if (cmd == 129) chats.add(new String(p, b + 2, (p[b] << 8) | (p[b + 1] & 255), StandardCharsets.UTF_8));
                    if (cmd == 410) events.add(Integer.valueOf(p[b + 2]));
                    if (cmd == 127) {
                        // The frame's last two bytes give the type; only types 2 and 3 are
                        // recorded.
                        int type = ((p[p.length - 2] & 255) << 8) | (p[p.length - 1] & 255);
                        if (type == 2) {
                            // A type 2 frame records black, resets lastEvent and counts one more
                            // start.
                            black = p[b + 5];
                            lastEvent = 0;
                            starts++;
                        }
                        if (type == 3) {
                            // Stored in the {action, x1, y1, x2, y2, event, seat} order that saw
                            // and awaitAction index.
                            actions.add(new int[] {p[b + 2], p[b + 3], p[b + 4], p[b + 5], p[b + 6], p[b + 11], p[b + 12]});
                            lastEvent = p[b + 11];
                        }
                    }
                }
            } catch (Exception e) {
            }
        }
    }
}
