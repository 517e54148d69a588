/*
 * A loopback TCP server that runs each connection on its own daemon thread, reads frames prefixed
 * by an unsigned 16-bit length, and handles each one while holding the server's lock, so the maps
 * of accounts, online clients and tables change one message at a time. Only commands 100 and 415
 * are acted on before login succeeds. Entering seats players two to a table; once both are ready a
 * round starts, moves go to both seats, and events 8 to 13 or 16 end it and swap black's seat. A
 * daemon timer probes each logged-in client every probeMillis.
 */
package stubs;

// Stand-in for the Gomoku game server (TCP) that the client logs in to: login with the password
// digest, verification picture, zones, tables for two, ready and round start, moves refereed on a
// 15x15 board, undo/draw/resign/timeout, chat, kick, leave, rejoin, latency probe, ping, logout.
// With -rules its tables play the opening rules (centre first, three and four rules) and refuse
// black's forbidden shapes (overline, double four, double three), which end the round.
// Run: java stubs/GameServer.java [port] [number:password ...] [-captcha] [-rules]   (defaults 18000, 10001:secret 10002:secret)

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import javax.imageio.ImageIO;

public final class GameServer {
    static final String[] ZONES = {"新手区", "读秒区"};
    static final int SECONDS_PER_SIDE = 600;

    final Map<Integer, String> accounts = new HashMap<>();
    final Map<Integer, Client> online = new HashMap<>();
    final List<Table> tables = new ArrayList<>();
    /** What happened, one line per event, for tests and the console. */
    public final List<String> log = Collections.synchronizedList(new ArrayList<>());
    public volatile boolean captcha;
    public volatile boolean rules;
    public volatile int probeMillis = 5000;
    final ServerSocket server;
    final Timer timer = new Timer(true);
    final Random random = new Random();
    int nextSession = 1000;
    int nextSequence = 7000;
    int nextTable = 1;

    GameServer(int port, String[] args) throws IOException {
        for (String a : args) {
            if (a.equals("-captcha")) captcha = true;
            else if (a.equals("-rules")) rules = true;
            else if (a.contains(":")) accounts.put(Integer.parseInt(a.substring(0, a.indexOf(':'))), a.substring(a.indexOf(':') + 1));
        }
        if (accounts.isEmpty()) { accounts.put(10001, "secret"); accounts.put(10002, "secret"); }
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread t = new Thread(this::acceptLoop, "game-accept");
        t.setDaemon(true);
        t.start();
        timer.schedule(new TimerTask() { public void run() { probeAll(); } }, 1000, 1000);
    }

    public static GameServer start(int port, String... args) throws IOException {
        return new GameServer(port, args);
    }

    public int port() { return server.getLocalPort(); }

    public void stop() {
        timer.cancel();
        try { server.close(); } catch (IOException e) { }
        synchronized (this) {
            for (Client c : new ArrayList<>(online.values())) c.close();
        }
    }

    public static void main(String[] args) throws Exception {
        int port = 18000;
        List<String> rest = new ArrayList<>(Arrays.asList(args));
        if (!rest.isEmpty() && rest.get(0).matches("\\d+")) port = Integer.parseInt(rest.remove(0));
        GameServer s = start(port, rest.toArray(new String[0]));
        System.out.println("game server stand-in on 127.0.0.1:" + s.port() + " accounts " + s.accounts.keySet());
        int shown = 0;
        while (true) {
            Thread.sleep(500);
            while (shown < s.log.size()) System.out.println(s.log.get(shown++));
        }
    }

    void note(String s) { log.add(s); }

    void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                Client c = new Client(s);
                Thread t = new Thread(c::run, "game-client");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) { return; }
        }
    }

    static byte[] md5(byte[] b) {
        try { return MessageDigest.getInstance("MD5").digest(b); } catch (Exception e) { throw new RuntimeException(e); }
    }

    /** Body builder, big-endian like the client's DataWriter. */
    static final class B {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(bytes);
        B b(int v) { try { out.writeByte(v); } catch (IOException e) { } return this; }
        B s(int v) { try { out.writeShort(v); } catch (IOException e) { } return this; }
        B i(int v) { try { out.writeInt(v); } catch (IOException e) { } return this; }
        B raw(byte[] v) { try { out.write(v); } catch (IOException e) { } return this; }
        B str(String v) { byte[] u = v.getBytes(StandardCharsets.UTF_8); return s(u.length).raw(u); }
        byte[] get() { return bytes.toByteArray(); }
    }

    final class Table {
        final int id = nextTable++;
        final int zone;
        final Client[] seats = new Client[2];
        final int[] held = new int[2];          // account number of a seat kept for a dropped player
        final boolean[] ready = new boolean[2];
        boolean playing;
        int blackSeat;
        final int[][] board = new int[15][15];
        final List<int[]> moves = new ArrayList<>();   // {seat, x, y}
        Table(int zone) { this.zone = zone; }
        int count() { int n = 0; for (int k = 0; k < 2; k++) if (seats[k] != null || held[k] != 0) n++; return n; }
        String name() { return "第" + id + "桌"; }
        void toBoth(int cmd, byte[] body) { for (Client c : seats) if (c != null) c.send(cmd, 10, 0, body); }
        Client other(int seat) { return seats[1 - seat]; }
    }

    final class Client {
        final Socket socket;
        DataOutputStream out;
        int account;
        String name;
        int session;
        boolean loggedIn;
        boolean captchaPassed;
        String captchaCode;
        int pictures;
        byte[] pendingLogin;
        Table table;
        int seat = -1;
        int kind = 1;
        int points = 100;
        int probeSeq = -1;
        long lastProbe = System.currentTimeMillis();
        boolean closed;

        Client(Socket s) { socket = s; }

        void run() {
            try {
                out = new DataOutputStream(socket.getOutputStream());
                DataInputStream in = new DataInputStream(socket.getInputStream());
                while (true) {
                    int len = in.readUnsignedShort();
                    byte[] p = new byte[len - 2];
                    in.readFully(p);
                    synchronized (GameServer.this) { handle(p); }
                }
            } catch (Exception e) {
                synchronized (GameServer.this) { dropped(); }
            }
        }

        synchronized void send(int cmd, int sub, int seq, byte[] body) {
            if (closed) return;
            B f = new B().s(25 + body.length).s(0).s(session).s(0).b(0).b(0).i(0).b(0)
                    .s(cmd).s(sub).i(seq).s(body.length + 2).raw(body);
            try { out.write(f.get()); out.flush(); } catch (IOException e) { close(); }
        }

        void close() {
            closed = true;
            try { socket.close(); } catch (IOException e) { }
        }

        byte[] record() {
            return new B().i(account).str(name).i(0).s(seat).i(0).i(0).i(kind).i(50).i(0).i(points).i(account % 10).i(0).get();
        }

        void handle(byte[] p) throws IOException {
            DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(p));
            in.readShort(); in.readShort(); in.readShort(); in.readByte(); in.readByte();
            int acc = in.readInt();
            in.skipBytes(in.readUnsignedByte());
            int cmd = in.readUnsignedShort();
            in.readUnsignedShort();
            int seq = in.readInt();
            in.readShort(); in.readInt(); in.readInt();
            if (!loggedIn && cmd != 100 && cmd != 415) return;
            switch (cmd) {
                case 100: account = acc; pendingLogin = in.readAllBytes(); if (captcha && !captchaPassed) { pictures = 0; sendPicture(); } else login(); break;
                case 415: captchaReply(in); break;
                case 407: in.readShort(); int target = in.readShort(); in.readByte(); enter(target, in.readShort()); break;
                case 136: rejoin(); break;
                case 113: ready(); break;
                case 123: gameMessage(in); break;
                case 124: chat(in); break;
                case 114: kick(in.readInt()); break;
                case 105: send(105, 10, 0, new byte[0]); leave(); break;
                case 500: send(500, 10, 0, new B().s(0).get()); break;
                case 416: note((seq == probeSeq ? "probe echo ok " : "probe echo wrong ") + account); break;
                case 101: send(101, 10, 0, new byte[0]); note("logout " + account); leave(); online.remove(account, this); close(); break;
                default: note("unknown command " + cmd);
            }
        }

        void sendPicture() {
            captchaCode = String.format("%04d", random.nextInt(10000));
            pictures++;
            note("captcha " + account + " " + captchaCode);
            byte[] png;
            try {
                BufferedImage img = new BufferedImage(64, 24, BufferedImage.TYPE_INT_RGB);
                Graphics2D g = img.createGraphics();
                g.setColor(Color.WHITE); g.fillRect(0, 0, 64, 24);
                g.setColor(Color.BLACK); g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 18));
                g.drawString(captchaCode, 6, 19);
                g.dispose();
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                ImageIO.write(img, "png", b);
                png = b.toByteArray();
            } catch (IOException e) { png = new byte[0]; }
            session = nextSession++;
            send(415, 12, 0, new B().s(session).s(1).s(4).s(0).s(1).s(png.length).raw(png).get());
        }

        void captchaReply(DataInputStream in) throws IOException {
            int op = in.readShort();
            if (op != 0) { sendPicture(); return; }
            byte[] typed = new byte[in.readShort()];
            in.readFully(typed);
            if (new String(typed, StandardCharsets.ISO_8859_1).equals(captchaCode)) {
                captchaPassed = true;
                note("captcha ok " + account);
                login();
            } else {
                note("captcha wrong " + account);
                byte[] hint = "验证码错误，请重新输入".getBytes(StandardCharsets.UTF_8);
                send(415, 11, 0, new B().s(1).s(hint.length).raw(hint).get());
            }
        }

        void login() throws IOException {
            DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(pendingLogin));
            byte[] digest = new byte[16];
            in.readFully(digest);
            in.readInt(); in.readByte(); in.readInt(); in.readInt();
            int loginType = in.readByte();
            String pw = accounts.get(account);
            int status = pw == null ? 99
                    : Arrays.equals(digest, md5(md5(pw.getBytes(StandardCharsets.ISO_8859_1)))) ? 0 : 4;
            note("login " + account + " status " + status + " type " + loginType);
            B b = new B().s(status);
            if (status != 0) {
                b.s(-1).s(-1).s(-1).s(-1).s(-1).s(0).s(0);
                send(100, 10, 0, b.get());
                return;
            }
            Client old = online.get(account);
            if (old != null && old != this) {
                byte[] t = "您的号码在别处登录，您被迫下线！".getBytes(StandardCharsets.UTF_8);
                old.send(411, 10, 0, new B().b(1).b(0).b(t.length).raw(t).get());
                note("forced offline " + account);
                old.detach();
                old.loggedIn = false;
            }
            online.put(account, this);
            loggedIn = true;
            name = "玩家" + account;
            if (session == 0) session = nextSession++;
            b.s(session).s(ZONES.length);
            for (int z = 0; z < ZONES.length; z++) b.str(ZONES[z]).s(1).i(z + 1);
            Table held = heldTable();
            int[] coords = held != null ? coords(held, heldSeat(held)) : new int[] {-1, -1, -1, -1, -1};
            for (int v : coords) b.s(v);
            b.s(0).s(loginType);
            if (loginType == 1) b.s(0).s(1);
            if (loginType == 2) {
                b.s(0).s(held != null ? 0 : 1);
                if (held != null) { takeSeat(held, heldSeat(held)); note("rejoined " + account + " table " + held.id); b.s(coords[0]).s(coords[1]).s(coords[2]).s(coords[3]).s(coords[4]); players(b, held); b.s(0).s(0); }
            }
            send(100, 10, 0, b.get());
        }

        Table heldTable() {
            for (Table t : tables) if (t.held[0] == account || t.held[1] == account) return t;
            return null;
        }

        int heldSeat(Table t) { return t.held[0] == account ? 0 : 1; }

        int[] coords(Table t, int s) { return new int[] {t.zone, t.id, 0, 1, s}; }

        void players(B b, Table t) {
            b.s((t.seats[0] != null ? 1 : 0) + (t.seats[1] != null ? 1 : 0));
            for (Client c : t.seats) if (c != null) b.raw(c.record());
        }

        void takeSeat(Table t, int s) {
            t.held[s] = 0;
            t.seats[s] = this;
            table = t;
            seat = s;
            kind = t.playing ? 4 : 1;
            Client o = t.other(s);
            if (o != null && t.playing) o.send(410, 10, 0, event(16, this, false, new byte[0]));
        }

        void rejoin() {
            Table t = heldTable();
            if (t == null) { send(136, 10, 0, new B().s(1).get()); return; }
            int s = heldSeat(t);
            takeSeat(t, s);
            int[] c = coords(t, s);
            B b = new B().s(0).s(c[0]).s(c[1]).s(c[2]).s(c[3]).s(c[4]);
            players(b, t);
            b.str(ZONES[t.zone - 1]).str(t.name());
            send(136, 10, 0, b.get());
            note("rejoined " + account + " table " + t.id);
        }

        void enter(int target, int arg) {
            int zone = target == 4 && table != null ? table.zone : arg;
            Table exclude = target == 4 ? table : null;
            if (zone < 1 || zone > ZONES.length) { send(407, 10, 0, new B().s(43).get()); return; }
            leave();
            Table t = null;
            for (Table x : tables) if (x.zone == zone && x != exclude && !x.playing && x.count() == 1) { t = x; break; }
            if (t == null) { t = new Table(zone); tables.add(t); }
            int s = t.seats[0] == null && t.held[0] == 0 ? 0 : 1;
            takeSeat(t, s);
            int[] c = coords(t, s);
            B b = new B().s(0).s(c[0]).s(c[1]).s(c[2]).s(c[3]).s(c[4]);
            players(b, t);
            b.str(ZONES[zone - 1]).str(t.name());
            send(407, 10, 0, b.get());
            note("seated " + account + " table " + t.id + " seat " + s);
            Client o = t.other(s);
            if (o != null) o.send(410, 10, 0, event(3, this, true, new byte[0]));
        }

        byte[] event(int ev, Client who, boolean withRecord, byte[] data) {
            B b = new B().s(1).b(ev).i(0).i(who.account).s(0).b(who.seat).b(withRecord ? 1 : 0);
            if (withRecord) b.raw(who.record());
            return b.s(data.length).raw(data).get();
        }

        void ready() {
            Table t = table;
            if (t == null || t.playing) return;
            t.ready[seat] = true;
            kind = 3;
            t.toBoth(410, event(5, this, true, new byte[0]));
            if (t.ready[0] && t.ready[1] && t.seats[0] != null && t.seats[1] != null) {
                t.playing = true;
                for (int[] row : t.board) Arrays.fill(row, 0);
                t.moves.clear();
                for (Client c : t.seats) c.kind = 4;
                t.toBoth(127, raw(2, new B().b(1).b(1).b(1).b(t.blackSeat).b(0).get()));
                note("round start table " + t.id);
            }
        }

        byte[] raw(int type, byte[] payload) {
            return new B().s(payload.length + 2).raw(payload).s(type).get();
        }

        void gameMessage(DataInputStream in) throws IOException {
            byte[] all = in.readAllBytes();
            if (all.length < 4 || table == null) return;
            int type = ((all[all.length - 2] & 255) << 8) | (all[all.length - 1] & 255);
            Table t = table;
            if (type == 1) {
                int r = rules ? 1 : 0;
                send(127, 10, 0, raw(1, new B().b(r).b(r).b(r).b(r).i(0).b(0).i(0).i(SECONDS_PER_SIDE).s(0).b(t.blackSeat).get()));
                if (t.playing) send(127, 10, 0, snapshot(t));
                return;
            }
            if (type != 2 || all.length < 15) return;
            int action = all[2], x1 = all[3], y1 = all[4], x2 = all[5], y2 = all[6];
            int ev = 0;
            if (t.playing) {
                if (action == 0 && x1 >= 0 && x1 < 15 && y1 >= 0 && y1 < 15 && t.board[x1][y1] == 0) {
                    t.board[x1][y1] = seat + 1;
                    t.moves.add(new int[] {seat, x1, y1});
                    if (five(t.board, x1, y1)) ev = 16;
                    if (rules && seat == t.blackSeat) ev = forbidden(t.board, x1, y1);
                } else if (action == 1 && t.board[x1][y1] == 0 && t.board[x2][y2] == 0) {
                    // black's two points under the four rule; the other player then takes one off
                    t.board[x1][y1] = t.board[x2][y2] = seat + 1;
                    t.moves.add(new int[] {seat, x1, y1});
                    t.moves.add(new int[] {seat, x2, y2});
                } else if (action == 2 && t.board[x1][y1] != 0) {
                    t.board[x1][y1] = 0;
                    t.moves.removeIf(m -> m[1] == x1 && m[2] == y1);
                } else if (action == 4) ev = 13;
                else if (action == 5) ev = 11;
                else if (action == 10) ev = 12;
                else if (action == 7) {
                    int requester = 1 - seat;
                    int n = !t.moves.isEmpty() && t.moves.get(t.moves.size() - 1)[0] == requester ? 1 : 2;
                    for (int k = 0; k < n && !t.moves.isEmpty(); k++) {
                        int[] m = t.moves.remove(t.moves.size() - 1);
                        t.board[m[1]][m[2]] = 0;
                    }
                    x2 = t.moves.size();
                    ev = 7;
                }
            }
            note("action " + action + " seat " + seat + " event " + ev);
            t.toBoth(127, raw(3, new B().b(action).b(x1).b(y1).b(x2).b(y2).i(0).b(ev).b(seat).get()));
            if (ev >= 8 && ev <= 13 || ev == 16) endRound(t, ev);
        }

        byte[] snapshot(Table t) {
            int r = rules ? 1 : 0;
            B b = new B().b(0).b(1).b(1).b(1).b(t.blackSeat).b(r).b(r).b(r).b(r).b(0)
                    .i(SECONDS_PER_SIDE).i(SECONDS_PER_SIDE).i(SECONDS_PER_SIDE).i(0).i(0).i(t.moves.size()).i(0);
            byte[][] cols = new byte[6][128];
            for (int k = 0; k < t.moves.size() && k < 128; k++) {
                int[] m = t.moves.get(k);
                cols[1][k] = (byte) (m[0] == t.blackSeat ? 0 : 1);
                cols[2][k] = (byte) m[1];
                cols[3][k] = (byte) m[2];
                cols[4][k] = (byte) k;
            }
            for (byte[] c : cols) b.raw(c);
            return raw(4, b.get());
        }

        void endRound(Table t, int ev) {
            t.playing = false;
            t.ready[0] = t.ready[1] = false;
            t.blackSeat = 1 - t.blackSeat;
            for (Client c : t.seats) if (c != null) c.kind = 1;
            note("round end table " + t.id + " event " + ev);
        }

        void chat(DataInputStream in) throws IOException {
            byte[] b = new byte[in.readShort()];
            in.readFully(b);
            String text = b.length >= 2 && (b[0] & 255) == 0xFE && (b[1] & 255) == 0xFF
                    ? new String(b, 2, b.length - 2, StandardCharsets.UTF_16BE) : new String(b, StandardCharsets.UTF_8);
            note("chat " + account + " " + text);
            if (table == null) return;
            byte[] u = (name + ":" + text).getBytes(StandardCharsets.UTF_8);
            table.toBoth(129, new B().s(u.length).raw(u).i(account).get());
        }

        void kick(int target) {
            Table t = table;
            Client c = t == null ? null : t.other(seat);
            boolean ok = c != null && c.account == target && !t.playing;
            byte[] text = (ok ? "已将对方请离本桌" : "").getBytes(StandardCharsets.UTF_8);
            send(114, 10, 0, new B().s(0).i(0).s(text.length).raw(text).get());
            note("kick " + target + (ok ? " ok" : " refused"));
            if (ok) {
                c.send(410, 10, 0, event(13, c, false, new B().i(account).get()));
                c.leave();
            }
        }

        /** Leaves the table; the other player hears of it, and wins when a round was on. */
        void leave() {
            Table t = table;
            if (t == null) return;
            Client o = t.other(seat);
            if (o != null) {
                if (t.playing) {
                    byte[] text = Arrays.copyOf("对家逃跑！".getBytes(StandardCharsets.UTF_8), 512);
                    o.send(127, 10, 0, raw(5, new B().b(1).b(1).raw(text).get()));
                    endRound(t, 0);
                }
                o.send(410, 10, 0, event(2, this, false, new byte[0]));
            }
            t.seats[seat] = null;
            t.ready[seat] = false;
            t.playing = false;
            if (t.count() == 0) tables.remove(t);
            table = null;
            seat = -1;
        }

        void dropped() {
            closed = true;
            online.remove(account, this);
            if (table != null) note("dropped " + account);
            detach();
        }

        /** A seat in a round being played is kept for a rejoin; otherwise the player leaves. */
        void detach() {
            Table t = table;
            if (t != null && t.playing) {
                t.held[seat] = account;
                t.seats[seat] = null;
                Client o = t.other(seat);
                if (o != null) o.send(410, 10, 0, event(1, this, false, new byte[0]));
                table = null;
                note("seat held " + account + " table " + t.id);
            } else {
                leave();
            }
        }
    }

    static final int[][] DIRS = {{1, 0}, {0, 1}, {1, 1}, {1, -1}};

    static boolean five(int[][] b, int x, int y) {
        for (int[] d : DIRS) if (run(b, x, y, d) >= 5) return true;
        return false;
    }

    /** The stones of (x, y)'s colour in a row through it along d. */
    static int run(int[][] b, int x, int y, int[] d) {
        int n = 1;
        for (int s = -1; s <= 1; s += 2)
            for (int k = 1; k < 15; k++) {
                int i = x + s * k * d[0], j = y + s * k * d[1];
                if (!at(b, i, j, b[x][y])) break;
                n++;
            }
        return n;
    }

    /** On the board and holding the value v (0: empty). */
    static boolean at(int[][] b, int i, int j, int v) {
        return i >= 0 && j >= 0 && i < 15 && j < 15 && b[i][j] == v;
    }

    /** Empty points along d within four of (x, y) where a stone of its colour passes the test. */
    static List<int[]> points(int[][] b, int x, int y, int[] d, java.util.function.BooleanSupplier test) {
        List<int[]> points = new ArrayList<>();
        for (int k = -4; k <= 4; k++) {
            int i = x + k * d[0], j = y + k * d[1];
            if (k == 0 || !at(b, i, j, 0)) continue;
            b[i][j] = b[x][y];
            if (test.getAsBoolean()) points.add(new int[] {i, j});
            b[i][j] = 0;
        }
        return points;
    }

    /** Points along d where one more stone makes exactly five through (x, y). */
    static List<int[]> fives(int[][] b, int x, int y, int[] d) {
        return points(b, x, y, d, () -> run(b, x, y, d) == 5);
    }

    /**
     * Black's stone at (x, y) under the rule: exactly five stays a win (16); else a line of six or
     * more is 8, two fours 9, two open threes (each one stone from a four open at both ends) 10.
     */
    static int forbidden(int[][] b, int x, int y) {
        for (int[] d : DIRS) if (run(b, x, y, d) == 5) return 16;
        int fours = 0, threes = 0;
        for (int[] d : DIRS) {
            if (run(b, x, y, d) > 5) return 8;
            if (!fives(b, x, y, d).isEmpty()) fours++;
            else if (!points(b, x, y, d, () -> fives(b, x, y, d).size() == 2 && run(b, x, y, d) == 4).isEmpty()) threes++;
        }
        return fours >= 2 ? 9 : threes >= 2 ? 10 : 0;
    }

    synchronized void probeAll() {
        long now = System.currentTimeMillis();
        for (Client c : new ArrayList<>(online.values())) {
            if (c.loggedIn && !c.closed && now - c.lastProbe >= probeMillis) {
                c.lastProbe = now;
                c.probeSeq = nextSequence++;
                c.send(20, 10, c.probeSeq, new B().i(c.session).i(0).s(0).get());
            }
        }
    }
}
