package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The Gomoku table: rules the table checks (centre opening, three-rule, five in a row, black's
 * forbidden shapes), the clocks, placing by key and by tap, the result panel and the answer bar
 * for the other player's undo request. A Game is seated directly (seat 0 is this player) and
 * fed the server's 127 table messages.
 */
@RunWith(Emu.class)
public class GameTest {
    @BeforeClass
    public static void setUp() throws Exception {
        Emu.midlet(20000);
        Emu.until("the first screen", new Emu.Check() {
            public boolean ok() throws Exception {
                return AppController.getInstance() != null && MainCanvas.getActiveScreen() != null;
            }
        });
        // Moves go out through the game channel: an unstarted one keeps them in its queue
        set(AppController.getInstance(), "channel", new ServerConnection());
    }

    static Vector sent() throws Exception {
        return (Vector) get(AppController.getConnection(), "outgoing");
    }

    // ---- helpers ----

    static GameItem player(int id, int seat) {
        GameItem p = new GameItem();
        p.id = id;
        p.name = "p" + id;
        p.quality = (short) seat;
        p.kind = 2;
        return p;
    }

    /** A 127 message: two header bytes, the body, then the message type. */
    static PacketReader msg(int type, int[] bytes, int[] ints, int intsAt) throws Exception {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bo);
        out.writeShort(0);
        for (int i = 0; i < bytes.length; i++) {
            if (i == intsAt) {
                for (int j = 0; j < ints.length; j++) out.writeInt(ints[j]);
            }
            out.writeByte(bytes[i]);
        }
        out.writeShort(type);
        return new PacketReader(bo.toByteArray());
    }

    /** Table settings (type 1): rule, three, four, first-move, rounds, seconds, black seat. */
    static void settings(Game g, int rule, int three, int four, int first, int seconds, int black) throws Exception {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bo);
        out.writeShort(0);
        out.writeByte(rule);
        out.writeByte(three);
        out.writeByte(four);
        out.writeByte(first);
        out.writeInt(0);
        out.writeByte(0);
        out.writeInt(0);
        out.writeInt(seconds);
        out.writeShort(0);
        out.writeByte(black);
        out.writeShort(1);
        assertTrue(g.handleCommand(127, new PacketReader(bo.toByteArray())));
    }

    /** Round start (type 2, started). */
    static void start(Game g, int black) throws Exception {
        assertTrue(g.handleCommand(127, msg(2, new int[] {1, 1, 1, black, 0}, new int[0], -1)));
    }

    /** A relayed action (type 3): action, x1, y1, x2, y2, int, event, seat. */
    static void relay(Game g, int action, int x1, int y1, int event, int seat) throws Exception {
        relay(g, action, x1, y1, 0, 0, event, seat);
    }

    static void relay(Game g, int action, int x1, int y1, int x2, int y2, int event, int seat) throws Exception {
        assertTrue(g.handleCommand(127, msg(3, new int[] {action, x1, y1, x2, y2, event, seat}, new int[] {0}, 5)));
    }

    static Game table(int rule, int three, int four, int first) throws Exception {
        Game g = new Game();
        g.applyRoomConfig((short) 1, (short) 1, (short) 0, (short) 0, (short) 0,
                new GameItem[] {player(1, 0), player(2, 1)}, "\u65b0\u624b\u533a", "1");
        settings(g, rule, three, four, first, 600, 0);
        start(g, 0);
        return g;
    }

    static Object get(Object o, String name) throws Exception {
        Field f = findField(o.getClass(), name);
        return f.get(o);
    }

    static void set(Object o, String name, Object v) throws Exception {
        findField(o.getClass(), name).set(o, v);
    }

    static Field findField(Class c, String name) throws Exception {
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** Game's own placement rule check. */
    static int place(Game g, int x, int y, boolean white) throws Exception {
        Method m = Game.class.getDeclaredMethod("tryPlacePiece", int.class, int.class, boolean.class, int.class, int.class);
        m.setAccessible(true);
        return ((Integer) m.invoke(g, x, y, white, -1, -1)).intValue();
    }

    static GameBoard board(Game g) throws Exception {
        return (GameBoard) get(g, "board");
    }

    // ---- rules ----

    @Test
    public void firstStoneMustBeOnCentre() throws Exception {
        Game g = table(1, 0, 0, 1);
        assertEquals(1, place(g, 3, 3, false));
        assertEquals(0, board(g).cells[3][3]);
        assertEquals(3, place(g, 7, 7, false));
        assertEquals(6, board(g).cells[7][7]);
    }

    @Test
    public void threeRuleWantsWhiteNextToBlack() throws Exception {
        Game g = table(1, 1, 0, 0);
        assertEquals(3, place(g, 7, 7, false));
        assertEquals(17, place(g, 10, 10, true));
        assertEquals(3, place(g, 8, 8, true));
    }

    @Test
    public void fiveInARowWins() throws Exception {
        Game g = table(1, 0, 0, 0);
        for (int i = 0; i < 4; i++) {
            assertEquals(3, place(g, 3 + i, 7, false));
            assertEquals(3, place(g, 3 + i, 0, true));
        }
        assertEquals(16, place(g, 7, 7, false));
    }

    @Test
    public void overlineIsForbiddenForBlackOnlyUnderTheRule() throws Exception {
        int[] xs = {2, 3, 4, 6, 7};
        Game ruled = table(1, 0, 0, 0);
        Game free = table(0, 0, 0, 0);
        for (int i = 0; i < xs.length; i++) {
            place(ruled, xs[i], 7, false);
            place(ruled, xs[i], 0, true);
            place(free, xs[i], 7, false);
            place(free, xs[i], 0, true);
        }
        assertEquals(8, place(ruled, 5, 7, false));
        assertEquals(16, place(free, 5, 7, false));
    }

    @Test
    public void doubleThreeIsForbiddenForBlack() throws Exception {
        Game g = table(1, 0, 0, 0);
        int[][] black = {{5, 7}, {6, 7}, {7, 5}, {7, 6}};
        for (int i = 0; i < black.length; i++) {
            place(g, black[i][0], black[i][1], false);
            place(g, i, 0, true);
        }
        assertEquals(10, place(g, 7, 7, false));
    }

    // ---- clocks ----

    @Test
    public void onlyTheClockOfTheSideToMoveRuns() throws Exception {
        Game g = table(1, 0, 0, 0);
        assertEquals(600, ((Integer) get(g, "selfSecondsLeft")).intValue());
        set(g, "lastTickTime", new Long(System.currentTimeMillis() - 1500));
        g.release();
        assertEquals(599, ((Integer) get(g, "selfSecondsLeft")).intValue());
        assertEquals(600, ((Integer) get(g, "opponentSecondsLeft")).intValue());
    }

    // ---- play by key and by tap ----

    @Test
    public void stonesArePlacedByKeyAndByTap() throws Exception {
        Game g = table(1, 0, 0, 0);
        AppController.showScreen(g);
        int before = sent().size();
        assertTrue(g.handleKeyPress(53, 0));
        assertEquals(6, board(g).cells[7][7]);
        assertEquals(before + 1, sent().size());
        assertEquals(1, ((Byte) get(g, "turn")).intValue());
        // The other side answers at 0,0; then a tap on the point 3,4 of the board (board at y 69)
        relay(g, 0, 0, 0, 0, 1);
        assertEquals(5, board(g).cells[0][0]);
        assertTrue(g.handlePointerPress(3 * 16 + 8, 69 + 4 * 16 + 8));
        assertEquals(6, board(g).cells[3][4]);
    }

    @Test
    public void theOtherSidesPairIsNotSentBack() throws Exception {
        Game g = table(1, 0, 1, 0);
        // Black is seat 1 here; four stones down, black offers its fifth as a pair
        start(g, 1);
        place(g, 7, 7, false);
        place(g, 8, 8, true);
        place(g, 7, 8, false);
        place(g, 0, 0, true);
        int before = sent().size();
        relay(g, 1, 2, 2, 12, 12, 0, 1);
        assertEquals(6, board(g).cells[2][2]);
        assertEquals(6, board(g).cells[12][12]);
        assertEquals(before, sent().size());
    }

    // ---- result ----

    @Test
    public void fiveFromTheServerShowsTheResultPanel() throws Exception {
        Game g = table(1, 0, 0, 0);
        AppController.showScreen(g);
        relay(g, 0, 7, 7, 16, 0);
        assertTrue(g.getLastPopup() instanceof GameOverScreen);
        assertEquals(1, ((GameItem) get(g, "selfPlayer")).winCount);
        assertFalse(g.isGameEnded());
    }

    // ---- undo asked by the other side ----

    @Test
    public void theOtherSidesUndoRequestGetsAYesNoBar() throws Exception {
        Game g = table(1, 0, 0, 0);
        AppController.showScreen(g);
        relay(g, 6, 0, 0, 0, 1);
        assertTrue(g.getLastPopup() instanceof ConfirmDialog);
        ConfirmDialog bar = (ConfirmDialog) g.getLastPopup();
        assertNotNull(bar.leftSoftKey);
        assertNotNull(bar.rightSoftKey);
        assertEquals(10L, bar.autoCloseSeconds);
    }
}
