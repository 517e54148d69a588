package unnamed;

/**
 * Global game state kept in static fields. The volatile ones are seen by all threads without
 * locking.
 */
public final class SessionState {

    public static int lives = 7;
    public static byte stage = 1;
    public static short score = 0;
    public static String playerName = "";
    public static volatile int kills = 0;
    public static volatile boolean paused = false;
    public static volatile int timer = 0;
    public static volatile boolean soundOn = false;
    public static volatile boolean vibrateOn = false;
    public static volatile boolean gameOver = false;
    public static byte state = 0;
    public static boolean musicEnabled = false;

    public static boolean isMusicEnabled() {
        return musicEnabled;
    }

    /**
     * Only gameOver, soundOn and state are reset; the other fields keep their values.
     */
    public static void resetState() {
        gameOver = false;
        soundOn = false;
        state = 0;
    }

    public static void resetCounters() {
        kills = 0;
        timer = 0;
        paused = false;
    }
}
