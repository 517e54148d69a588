/*
 * Runs a loopback HTTP server with two contexts: paths under /pages/ read files from the pages
 * directory (refusing any normalized path that leaves it) or echo a submitted form, and every
 * other request is parsed as one framed binary message. A request whose URI carries a host, as a
 * proxied absolute address does, is answered by asked instead. The frame must be 0x02, a length
 * equal to the whole body, a u16 type, a uuid string, two client strings and an int, and must end
 * in 0x03; any mismatch gets a 400. answer then builds the reply for that type with W, whose get
 * appends 0x03 and writes the final length into bytes 1 to 4. Any other type gets an empty reply
 * with the same type. Handlers add lines to the shared synchronized log, and main prints the new
 * lines every half second.
 */
package stubs;

// Stand-in for the hall service (HTTP) the client posts to: configuration (27) naming the game
// server, and with -update offering an optional newer version; device id (14), ads (3) and notices
// (8) linking to its own pages, statistics upload (12), hall id (1); and the markup pages and
// images of the built-in browser under /pages/<name> (files of stubs/pages/), with /pages/submit
// echoing a posted form. Used as the app's HTTP proxy, it answers a page for an outside address
// that shows the address asked for.
// Run: java stubs/HallService.java [port] [gameHost:gamePort] [pagesDir] [-update]   (defaults 18080 127.0.0.1:18000 stubs/pages)

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class HallService {
    /** Device ids handed out, statistics reports received, and one line per request. */
    public final List<String> deviceIds = Collections.synchronizedList(new ArrayList<>());
    public final List<String> reports = Collections.synchronizedList(new ArrayList<>());
    public final List<String> log = Collections.synchronizedList(new ArrayList<>());
    final HttpServer server;
    final String gameHost;
    final int gamePort;
    final Path pages;
    /** Whether the configuration reply names a newer version than the client's (500001). */
    public volatile boolean update;

    HallService(int port, String game, String pagesDir) throws IOException {
        gameHost = game.substring(0, game.indexOf(':'));
        gamePort = Integer.parseInt(game.substring(game.indexOf(':') + 1));
        pages = Paths.get(pagesDir);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/pages/", this::page);
        server.createContext("/", this::message);
        server.start();
    }

    public static HallService start(int port, String game, String pagesDir) throws IOException {
        return new HallService(port, game, pagesDir);
    }

    public int port() { return server.getAddress().getPort(); }

    public String base() { return "http://127.0.0.1:" + port() + "/"; }

    public void stop() { server.stop(0); }

    public static void main(String[] args) throws Exception {
        List<String> rest = new ArrayList<>(java.util.Arrays.asList(args));
        boolean update = rest.remove("-update");
        HallService s = start(rest.size() > 0 ? Integer.parseInt(rest.get(0)) : 18080,
                rest.size() > 1 ? rest.get(1) : "127.0.0.1:18000", rest.size() > 2 ? rest.get(2) : "stubs/pages");
        s.update = update;
        System.out.println("hall service stand-in on " + s.base() + " naming game server " + s.gameHost + ":" + s.gamePort);
        int shown = 0;
        while (true) {
            Thread.sleep(500);
            while (shown < s.log.size()) System.out.println(s.log.get(shown++));
        }
    }

    /** Reply writer: 0x02, u32 total length, u16 type, two i16 0, fields, 0x03. */
    static final class W {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(bytes);
        W(int type) { b(2).i(0).s(type).s(0).s(0); }
        W b(int v) { try { out.writeByte(v); } catch (IOException e) { } return this; }
        W s(int v) { try { out.writeShort(v); } catch (IOException e) { } return this; }
        W i(int v) { try { out.writeInt(v); } catch (IOException e) { } return this; }
        W str(String v) { byte[] u = v.getBytes(StandardCharsets.UTF_8); s(u.length); bytes.write(u, 0, u.length); return this; }
        byte[] get() {
            b(3);
            byte[] r = bytes.toByteArray();
            r[1] = (byte) (r.length >>> 24); r[2] = (byte) (r.length >>> 16); r[3] = (byte) (r.length >>> 8); r[4] = (byte) r.length;
            return r;
        }
    }

    static String str(DataInputStream in) throws IOException {
        byte[] b = new byte[in.readUnsignedShort()];
        in.readFully(b);
        return new String(b, StandardCharsets.UTF_8);
    }

    void message(HttpExchange ex) throws IOException {
        String host = ex.getRequestURI().getHost();
        if (host != null) { asked(ex); return; }
        byte[] body = ex.getRequestBody().readAllBytes();
        byte[] reply;
        try {
            DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(body));
            in.readByte();
            int len = in.readInt();
            if (len != body.length || body[body.length - 1] != 3) throw new IOException("bad length " + len + "/" + body.length);
            int type = in.readUnsignedShort();
            String uuid = str(in);
            String client = str(in) + " " + str(in);
            in.readInt();
            log.add("request " + type + " uuid '" + uuid + "' from " + client);
            reply = answer(type, uuid, in);
        } catch (IOException e) {
            log.add("bad request: " + e.getMessage());
            ex.sendResponseHeaders(400, -1);
            ex.close();
            return;
        }
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.sendResponseHeaders(200, reply.length);
        ex.getResponseBody().write(reply);
        ex.close();
    }

    byte[] answer(int type, String uuid, DataInputStream in) throws IOException {
        String base = base();
        switch (type) {
            case 27: {
                int n = in.readShort();
                for (int k = 0; k < n; k++) { in.readShort(); in.readInt(); }
                return new W(27).i(0).i(update ? 500002 : 0).str(base).str(base + "pages/start.wml").str("").str("")
                        .s(2).s(3).i(1).s(8).i(1)
                        .s(1).s(0).str(gameHost).s(gamePort).s(0).b(0).str("").i(128)
                        .b(0).i(0).get();
            }
            case 14: {
                String id = uuid.trim().length() > 0 && !uuid.equals("0000000") ? uuid : "D" + (100000 + deviceIds.size());
                if (!deviceIds.contains(id)) deviceIds.add(id);
                log.add("device id " + id);
                return new W(14).str(id).get();
            }
            case 3:
                return new W(3).s(2)
                        .s(0).s(0).str("棋友活动").str("ad1").str(base + "pages/start.wml")
                        .s(0).s(0).str("新手指南").str("ad2").str(base + "pages/page2.wml").get();
            case 8:
                return new W(8).s(1).i(1).b('L').str("大厅公告").str(base + "pages/page2.wml").str("notice").i(1).get();
            case 12: {
                byte[] r = new byte[in.readInt()];
                in.readFully(r);
                String report = new String(r, StandardCharsets.UTF_8);
                reports.add(report);
                log.add("statistics " + report);
                return new W(12).get();
            }
            case 1: {
                byte[] digest = new byte[in.readUnsignedShort()];
                in.readFully(digest);
                String id = "G" + (Integer.toHexString(java.util.Arrays.hashCode(digest)) + "0000000").substring(0, 8);
                log.add("hall id " + id);
                return new W(1).str(id).str("").str("").get();
            }
            default:
                return new W(type).get();
        }
    }

    void page(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring("/pages/".length());
        if (path.startsWith("submit")) { submit(ex); return; }
        Path f = pages.resolve(path).normalize();
        if (!f.startsWith(pages.normalize()) || !Files.isRegularFile(f)) {
            byte[] t = ("not found: " + path).getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(404, t.length);
            ex.getResponseBody().write(t);
            ex.close();
            return;
        }
        byte[] b = Files.readAllBytes(f);
        String name = f.getFileName().toString();
        ex.getResponseHeaders().set("Content-Type", name.endsWith(".wml") ? "text/vnd.wap.wml; charset=utf-8"
                : name.endsWith(".png") ? "image/png" : "application/octet-stream");
        log.add("page " + path);
        ex.sendResponseHeaders(200, b.length);
        ex.getResponseBody().write(b);
        ex.close();
    }

    /** A page for an address outside this machine, reached through the proxy setting: it shows what was asked. */
    void asked(HttpExchange ex) throws IOException {
        String url = ex.getRequestURI().toString();
        log.add("asked " + url);
        reply(ex, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><wml><card id=\"asked\" title=\"" + esc(ex.getRequestURI().getHost())
                + "\"><p>" + esc(url) + "</p></card></wml>");
    }

    void submit(HttpExchange ex) throws IOException {
        String q = "POST".equals(ex.getRequestMethod())
                ? new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8) : ex.getRequestURI().getRawQuery();
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><wml><card id=\"result\" title=\"Result\"><p>");
        if (q != null && q.length() > 0) {
            for (String pair : q.split("&")) {
                int eq = pair.indexOf('=');
                String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                sb.append(esc(k)).append('=').append(esc(v)).append("<br/>");
            }
        }
        String ref = ex.getRequestHeaders().getFirst("Referer");
        if (ref != null) sb.append("referer=").append(esc(ref)).append("<br/>");
        sb.append("</p></card></wml>");
        log.add("submit " + q);
        reply(ex, sb.toString());
    }

    static void reply(HttpExchange ex, String wml) throws IOException {
        byte[] b = wml.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/vnd.wap.wml; charset=utf-8");
        ex.sendResponseHeaders(200, b.length);
        ex.getResponseBody().write(b);
        ex.close();
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
