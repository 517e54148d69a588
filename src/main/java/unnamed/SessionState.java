package unnamed;

/**
 * Login and connection state kept in static fields. The volatile ones are seen by all threads
 * without locking.
 */
public final class SessionState {

    public static int loginFlags = 7;
    public static byte stage = 1;
    public static short loginType = 0;
    public static String hallId = "";
    public static volatile int roundSilentFrames = 0;
    public static volatile boolean pingSent = false;
    public static volatile int silentFrames = 0;
    public static volatile boolean handshakeDone = false;
    public static volatile boolean loggedIn = false;
    public static volatile boolean reconnecting = false;
    public static byte reconnectAttempts = 0;
    public static boolean loggingOut = false;

    public static boolean isLoggingOut() {
        return loggingOut;
    }

    /**
     * Only reconnecting, handshakeDone and reconnectAttempts are reset; the other fields keep their
     * values.
     */
    public static void resetState() {
        reconnecting = false;
        handshakeDone = false;
        reconnectAttempts = 0;
    }

    public static void resetCounters() {
        roundSilentFrames = 0;
        silentFrames = 0;
        pingSent = false;
    }
}
