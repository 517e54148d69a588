/*
 * Sends hall-service requests over HTTP on a worker thread and passes the replies back to the
 * caller's thread. send adds a request to the requests queue and wakes the worker; run takes them
 * in order, post does the HTTP exchange, and each non-empty reply goes on the replies queue. poll,
 * called from the app's own loop, takes one reply, reads its header and calls
 * AppController.handleCommand with 0x1000 OR'ed with the reply type. The two Vectors, each locked
 * on itself, are the only state the threads share; start must be called before queued requests are
 * sent.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.midlet.MIDlet;

/**
 * The hall service session: requests are posted on a thread of their own and the replies are
 * handed, one per poll, to AppController.handleCommand as command 0x1000 | reply type.
 * Request and reply share one frame: 0x02, u32 total length, u16 type, then the type's fields
 * and a closing 0x03. The request header also carries the device id and the client info.
 */
public final class NetworkSession implements Runnable {
    /**
     * Application property read for the game server list.
     */
    public static final String SERVER_LIST_PROPERTY = "Game-Server-List";
    /**
     * Application property read for the hall service URL.
     */
    public static final String HALL_URL_PROPERTY = "Hall-Service-URL";
    public static int defaultClientType = 1;
    public static String uuid = "";
    public static String baseUrl = null;
    public static String visitUrl = null;
    private static String clientName = "";
    private static String clientVersion = "";
    private static int clientType = 0;
    private final Vector requests = new Vector();
    private final Vector replies = new Vector();
    private volatile boolean closed = false;
    private Thread worker;

    public NetworkSession(int mode, int port) {
    }

    /**
     * The settings: the game server list ("host:port;flags" entries separated by ",") and the hall
     * service's first URL, from the application properties of the JAD.
     */
    public static void loadSettings(MIDlet midlet) {
        String list = midlet.getAppProperty(SERVER_LIST_PROPERTY);
        if (list != null && list.trim().length() > 0) {
            Vector entries = new Vector();
            int start = 0;
            // Using <= lets the last entry end at the string's end. Example: "a,b," gives "a" and
            // "b"; the final pass at start 4 yields an empty entry that is skipped.
            while (start <= list.length()) {
                int comma = list.indexOf(',', start);
                if (comma == -1) {
                    comma = list.length();
                }
                String entry = list.substring(start, comma).trim();
                if (entry.length() > 0) {
                    entries.addElement(entry);
                }
                start = comma + 1;
            }
            String[] servers = new String[entries.size()];
            entries.copyInto(servers);
            // Only a non-blank property saves a list here.
            ServerConnection.saveServerList(servers);
        }
        String url = midlet.getAppProperty(HALL_URL_PROPERTY);
        if (url != null && url.trim().length() > 0) {
            baseUrl = url.trim();
            // Both URLs start out as the same value.
            visitUrl = baseUrl;
        }
    }

    /**
     * Static fields, so every later newWriter uses these values whatever instance set them.
     */
    public final void setClientInfo(String name, String version, int type) {
        clientName = name;
        clientVersion = version;
        clientType = type;
    }

    public static DataWriter newWriter(short type) {
        DataWriter w = new DataWriter();
        // Header order: start byte 0x02, a zero int where the length goes, the type, the device
        // id, then the client name, version and type.
        w.writeByte(2);
        w.writeInt(0);
        w.writeShort(type);
        w.writeString(uuid);
        w.writeString(clientName);
        w.writeString(clientVersion);
        w.writeInt(clientType);
        return w;
    }

    public final void start() {
        // A second call while a worker exists does nothing; close clears worker so start can make
        // a new thread.
        if (worker == null) {
            closed = false;
            worker = new Thread(this);
            worker.start();
        }
    }

    public final void send(HttpRequest message) {
        synchronized (requests) {
            requests.addElement(message);
            // Wakes a worker waiting in run.
            requests.notifyAll();
        }
    }

    /**
     * Hands at most one reply per call; a reply that does not parse is dropped.
     */
    public final void poll() {
        byte[] reply = null;
        synchronized (replies) {
            // Replies are handed out oldest first.
            if (replies.size() > 0) {
                reply = (byte[]) replies.elementAt(0);
                replies.removeElementAt(0);
            }
        }
        if (reply != null) {
            PacketReader reader = new PacketReader(reply);
            try {
                reader.readByte();
                reader.readInt();
                // The type is read unsigned. Example: 0x0005 becomes command 0x1005.
                int type = reader.readShort() & 0xffff;
                reader.markBody();
                // The reply is already off the queue, so one that throws here is lost.
                AppController.getInstance().handleCommand(0x1000 | type, reader);
            } catch (Exception e) {
            }
        }
    }

    public final void disconnect() {
        synchronized (requests) {
            // Both queues are emptied, but the worker keeps running and a post already in progress
            // can still add a reply.
            requests.removeAllElements();
        }
        synchronized (replies) {
            replies.removeAllElements();
        }
    }

    public final void close() {
        // closed is volatile so the worker sees it; notifyAll wakes it at once instead of after
        // the five-second wait.
        closed = true;
        synchronized (requests) {
            requests.notifyAll();
        }
        // The old thread ends by itself once it sees closed.
        worker = null;
    }

    public final void run() {
        while (!closed) {
            HttpRequest message = null;
            synchronized (requests) {
                if (requests.isEmpty()) {
                    try {
                        // The timed wait lets the loop check closed again even if nobody calls
                        // notifyAll.
                        requests.wait(5000L);
                    } catch (InterruptedException e) {
                    }
                }
                if (!requests.isEmpty()) {
                    message = (HttpRequest) requests.elementAt(0);
                    requests.removeElementAt(0);
                }
            }
            // A request taken just before close is not posted.
            if (message != null && !closed) {
                byte[] reply = post(message);
                // Null and empty replies are not queued.
                if (reply != null && reply.length > 0) {
                    synchronized (replies) {
                        replies.addElement(reply);
                    }
                }
            }
        }
    }

    /**
     * A failed request gives null and is not retried.
     */
    private static byte[] post(HttpRequest message) {
        if (message.url == null) {
            return null;
        }
        HttpConnection conn = null;
        OutputStream out = null;
        DataInputStream in = null;
        try {
            // The third argument asks Connector to report timeouts.
            conn = (HttpConnection) Connector.open(message.url, Connector.READ_WRITE, true);
            conn.setRequestMethod(message.method != null ? message.method : HttpConnection.POST);
            conn.setRequestProperty("Content-Type", "application/octet-stream");
            byte[] body = message.data != null ? message.data : new byte[0];
            conn.setRequestProperty("Content-Length", Integer.toString(body.length));
            out = conn.openOutputStream();
            out.write(body);
            out.flush();
            // Any status other than 200 counts as failure.
            if (conn.getResponseCode() != HttpConnection.HTTP_OK) {
                return null;
            }
            in = conn.openDataInputStream();
            // getLength gives -1 when the length is unknown, and the body is then read byte by
            // byte to end of stream.
            int len = (int) conn.getLength();
            if (len < 0) {
                java.io.ByteArrayOutputStream buf = new java.io.ByteArrayOutputStream();
                int b;
                while ((b = in.read()) != -1) {
                    buf.write(b);
                }
                return buf.toByteArray();
            }
            byte[] reply = new byte[len];
            // readFully throws when the stream ends early, and the catch below turns that into
            // null.
            in.readFully(reply);
            return reply;
        } catch (Throwable e) {
            return null;
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
                if (in != null) {
                    in.close();
                }
                if (conn != null) {
                    conn.close();
                }
            } catch (Throwable e) {
            }
        }
    }
}
