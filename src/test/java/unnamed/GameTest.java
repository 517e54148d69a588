/*
 * Plays Gomoku through the running program as 10001 while a Peer socket client plays 10002, then
 * checks the table's own placement rules on private Game objects. The static gs and peer are made
 * once and shared by every network test here, so each test starts from whatever screen and round
 * the previous one left. seated() and round() only act when the program is not already seated or
 * in a round. play() then alternates stones between mine() and Peer.act, and result() reads the
 * win, loss or draw animation from the result panel. The rule tests build a Game with table() and
 * call tryPlacePiece through place(), with no server involved.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Players.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import stubs.GameServer;
import stubs.HallService;

/**
 * The Gomoku table (issue 8): the program logs in as 10001 against the game server stand-in, takes
 * a seat from the hall, and plays a second player (10002, a plain socket client) by keys and taps;
 * then the rules the table checks by itself (centre opening, three-rule, five, forbidden shapes).
 */
@RunWith(Emu.class)
public class GameTest {
    /**
     * Client for account 10002. The helpers read its starts, black, lastEvent and events fields to
     * follow the round as the server reported it to the second player.
     */
    static Peer peer;

    /** The stand-ins live as long as the program does (one start per test class). */
    @Before
    public void setUp() throws Exception {
        // A non-null gs means an earlier setUp already started the servers and logged in, so every
        // later test reuses them.
        if (gs != null) return;
        // The servers are started only after the program has reached its login page.
        awaitScreen("the login page", QqLoginPage.class);
        // Port 0 lets the system pick a free port, which gs.port() reads back. Each account is
        // given as number:password.
        gs = GameServer.start(0, "10001:secret", "10002:secret");
        HallService.start(0, "127.0.0.1:" + gs.port(), "stubs/pages");
        // The saved list points the program's next connection at the local game server.
        ServerConnection.saveServerList(new String[] {"127.0.0.1:" + gs.port() + ";128"});
        login("10001", "secret");
        awaitHall();
        // The peer connects only once 10001 is in the hall.
        peer = new Peer(10002);
    }

    /**
     * Fetches the Game's board field by name. The tests read its cells, cursor and moveCount.
     */
    static GameBoard board(Game g) throws Exception {
        return (GameBoard) get(g, "board");
    }

    /**
     * Seats are 0 and 1, so the other seat is 1 minus the program's own: seat 0 gives 1, seat 1
     * gives 0.
     */
    static short other() {
        return (short) (1 - GameTableScreen.mySeatIndex);
    }

    /** From the hall (first zone, FIRE) to a table where the second player sits too. */
    static Game seated() throws Exception {
        // Goes through the hall only when no Game is active, for example on the first test.
        if (!(active() instanceof Game)) {
            awaitHall().clearPopups();
            ((ListBox) get(active(), "zoneList")).setSelectedIndex(0);
            Emu.keys(-5);
            awaitScreen("a seat", Game.class);
        }
        final Game g = (Game) active();
        // An empty other seat makes the peer sit down with packet 407. The wait then holds until
        // the program's table shows that player.
        if (g.findSeat(other(), -1) == null) {
            peer.send(407, new byte[] {0, 8, 0, 0, 1, 0, 1});
            Emu.until("the second player at the table", new Emu.Check() {
                public boolean ok() { return g.findSeat(other(), -1) != null; }
            });
        }
        return g;
    }

    /** Both raise hands: the program by its right soft key. */
    static Game round() throws Exception {
        final Game g = seated();
        // A running round is reused as it is.
        if (!g.isRoundRunning()) {
            g.clearPopups();
            // The peer's start count is taken before the keys are pressed. The wait therefore
            // needs a round start that is newer than any the peer had already seen.
            final int starts = peer.starts;
            Emu.keys(-7);
            // The peer raises its hand with packet 113 and an empty body.
            peer.send(113, new byte[0]);
            Emu.until("the round", new Emu.Check() {
                public boolean ok() { return g.isRoundRunning() && peer.starts > starts; }
            });
        }
        return g;
    }

    /** A stone of the program: by a tap on the point, or by the cursor keys 2/4/6/8 then 5. */
    static void mine(final Game g, final int x, final int y, boolean tap) throws Exception {
        if (tap) {
            // Points are 16 pixels apart, with point (0,0) at (8, 77). For example, point (3,3) is
            // tapped at (56, 125).
            Emu.tap(8 + 16 * x, 69 + 8 + 16 * y);
        } else {
            // cursor[0] is the column and cursor[1] the row. Each key moves one point, so going
            // from (7,7) to (5,9) takes two '4' presses, then two '8' presses, then '5' to place.
            byte[] c = board(g).cursor;
            for (int i = c[0]; i < x; i++) Emu.keys(54);
            for (int i = c[0]; i > x; i--) Emu.keys(52);
            for (int i = c[1]; i < y; i++) Emu.keys(56);
            for (int i = c[1]; i > y; i--) Emu.keys(50);
            Emu.keys(53);
        }
        // A move counts as made only once the peer has seen action 0 at that point from the
        // server. This keeps the next stone from being sent before the server took this one.
        Emu.until("the stone at " + x + "," + y + " at the server", new Emu.Check() {
            public boolean ok() { return peer.saw(0, x, y) != null; }
        });
    }

    /** Plays both sides' stones in turn (black first), the program's alternately by tap and by keys. */
    static void play(final Game g, int[][] mine, int[][] theirs) throws Exception {
        // Black moves first, so the program starts only when it holds black. mineNext flips on
        // every pass, even when that side has no stones left, so a side that has run out just
        // yields passes. The loop stops early once the peer records a nonzero lastEvent.
        boolean mineNext = peer.black == GameTableScreen.mySeatIndex;
        for (int i = 0, j = 0; (i < mine.length || j < theirs.length) && peer.lastEvent == 0; mineNext = !mineNext) {
            if (mineNext && i < mine.length) {
                // Even-numbered stones (first, third, fifth) are tapped and the others are placed
                // by keys, so both input paths are used.
                mine(g, mine[i][0], mine[i][1], i % 2 == 0);
                i++;
            } else if (!mineNext && j < theirs.length) {
                final int x = theirs[j][0], y = theirs[j][1];
                j++;
                // The wait also ends if the round stops, because the peer's stone may have ended
                // the game.
                peer.act(0, x, y, 0, 0);
                Emu.until("the other stone on the board", new Emu.Check() {
                    public boolean ok() throws Exception { return board(g).cells[x][y] != 0 || !g.isRoundRunning(); }
                });
            }
        }
    }

    /** The result panel's animation: 1 win (zoom), -1 loss (slide), 0 draw (fade). */
    static int result(final Game g) throws Exception {
        Emu.until("the result panel", new Emu.Check() {
            public boolean ok() { return g.getLastPopup() instanceof GameOverScreen; }
        });
        Widget p = g.getLastPopup();
        // The first effect child found decides the result. Nothing asserts 9, so a panel with no
        // effect fails any caller's check.
        for (int i = 0; i < p.getChildCount(); i++) {
            if (p.getChild(i) instanceof ZoomEffect) return 1;
            if (p.getChild(i) instanceof SlideEffect) return -1;
            if (p.getChild(i) instanceof FadeEffect) return 0;
        }
        return 9;
    }

    /** The yes/no bar over the table, by its text. */
    static ConfirmDialog bar(final Game g, final String text) throws Exception {
        Emu.until("the bar " + text, new Emu.Check() {
            public boolean ok() {
                // The text is matched as a substring, so a short text matches any bar that
                // contains it.
                return g.getLastPopup() instanceof ConfirmDialog && ((ConfirmDialog) g.getLastPopup()).text.indexOf(text) != -1;
            }
        });
        return (ConfirmDialog) g.getLastPopup();
    }

    /** Menu (left soft key) slot by its digit, then yes on the confirmation bar. */
    static void menu(final Game g, int digit, String confirm) throws Exception {
        // The left soft key opens the menu.
        Emu.keys(-6);
        Emu.until("the menu", new Emu.Check() {
            public boolean ok() { return g.getLastPopup() instanceof ChessMenu; }
        });
        // 48 + digit is the key code of the digit character; for example, slot 6 presses 54, which
        // is '6'.
        Emu.keys(48 + digit);
        if (confirm != null) {
            bar(g, confirm);
            // The left soft key answers yes on the confirmation bar. With a null confirm, no bar
            // is expected.
            Emu.keys(-6);
        }
    }

    // ---- the jobs at the table ----

    @Test
    public void aRoundByKeysAndTapsIsWonHereAndLostThere() throws Exception {
        Game g = round();
        int won = g.findSeat(GameTableScreen.mySeatIndex, -1).winCount;
        // The program's stones (3..7, 3) make five in a row. The peer's stones on row 12 are two
        // apart and never line up.
        play(g, new int[][] {{3, 3}, {4, 3}, {5, 3}, {6, 3}, {7, 3}}, new int[][] {{0, 12}, {2, 12}, {4, 12}, {6, 12}, {8, 12}});
        assertEquals(1, result(g));
        // The program's last stone reached the peer with code 16, the same code place() gives for
        // a five.
        assertEquals(16, peer.saw(0, 7, 3)[5]);
        assertEquals(won + 1, g.findSeat(GameTableScreen.mySeatIndex, -1).winCount);
        // continue (right soft key), and the next round goes to the other player
        Emu.keys(-7);
        g = round();
        won = g.findSeat(other(), -1).winCount;
        // This time the program's row-0 stones are spread apart and the peer's (3..7, 12) make the
        // five, so the program loses and the other seat's win count goes up.
        play(g, new int[][] {{0, 0}, {2, 0}, {4, 0}, {6, 0}, {8, 0}}, new int[][] {{3, 12}, {4, 12}, {5, 12}, {6, 12}, {7, 12}});
        assertEquals(-1, result(g));
        assertEquals(won + 1, g.findSeat(other(), -1).winCount);
        Emu.keys(-7);
    }

    @Test
    public void onlyTheClockOfTheSideToMoveRuns() throws Exception {
        Game g = round();
        boolean mineFirst = peer.black == GameTableScreen.mySeatIndex;
        // 2.5 seconds lets a running clock drop at least two seconds from 600, which the < 599
        // check needs. The clock of the side not to move must still read 600.
        Thread.sleep(2500);
        int self = ((Integer) get(g, "selfSecondsLeft")).intValue();
        int opp = ((Integer) get(g, "opponentSecondsLeft")).intValue();
        assertTrue(self + " " + opp, mineFirst ? self < 599 && opp == 600 : opp < 599 && self == 600);
        // Resigning ends the round, so the next test starts between rounds.
        resignHere(g);
    }

    static void resignHere(Game g) throws Exception {
        // Menu slot 6 with its confirmation loses the round for the program. The right soft key
        // then continues past the result panel.
        menu(g, 6, "认输");
        assertEquals(-1, result(g));
        Emu.keys(-7);
    }

    @Test
    public void undoIsAskedAndAnsweredBothWays() throws Exception {
        final Game g = round();
        // Either way the peer places the last stone and the program is to move: four stones when
        // the program is black, three when the peer is.
        play(g, peer.black == GameTableScreen.mySeatIndex ? new int[][] {{7, 7}, {9, 9}} : new int[][] {{7, 7}},
                new int[][] {{8, 8}, {10, 10}});
        final int stones = board(g).moveCount;
        // asked here, refused there, then agreed there
        menu(g, 4, "悔棋");
        bar(g, "等待");
        // In the peer's answers, action 8 refuses an undo and action 7 agrees.
        peer.act(8, 0, 0, 0, 0);
        bar(g, "不同意悔棋");
        // The left soft key dismisses the refusal bar before the second request.
        Emu.keys(-6);
        menu(g, 4, "悔棋");
        peer.act(7, 0, 0, 0, 0);
        Emu.until("the stones taken back", new Emu.Check() {
            // The take-back is done only when moveCount has dropped and the bar is gone.
            public boolean ok() throws Exception { return board(g).moveCount < stones && !(g.getLastPopup() instanceof ConfirmDialog); }
        });
        // asked there, refused here (no), then agreed here (yes)
        final int left = board(g).moveCount;
        // Peer action 6 asks the program for an undo. The right soft key answers no, and the peer
        // sees action 8. The left soft key answers yes, and the peer sees action 7.
        peer.act(6, 0, 0, 0, 0);
        bar(g, "悔棋");
        Emu.keys(-7);
        assertNotNull(peer.awaitAction(8));
        peer.act(6, 0, 0, 0, 0);
        bar(g, "悔棋");
        Emu.keys(-6);
        assertNotNull(peer.awaitAction(7));
        Emu.until("the other's stone taken back", new Emu.Check() {
            public boolean ok() throws Exception { return board(g).moveCount < left; }
        });
        resignHere(g);
    }

    @Test
    public void drawIsAskedAndAnsweredBothWays() throws Exception {
        Game g = round();
        // Draws use menu slot 5. Peer action 11 refuses, action 10 agrees, and a draw's result is
        // 0.
        menu(g, 5, "和棋");
        bar(g, "等待");
        peer.act(11, 0, 0, 0, 0);
        bar(g, "不同意和棋");
        Emu.keys(-6);
        menu(g, 5, "和棋");
        peer.act(10, 0, 0, 0, 0);
        assertEquals(0, result(g));
        Emu.keys(-7);
        g = round();
        // Peer action 9 asks the program for a draw. No sends action 11 to the peer, and yes ends
        // the round as a draw.
        peer.act(9, 0, 0, 0, 0);
        bar(g, "求和");
        Emu.keys(-7);
        assertNotNull(peer.awaitAction(11));
        peer.act(9, 0, 0, 0, 0);
        bar(g, "求和");
        Emu.keys(-6);
        assertEquals(0, result(g));
        Emu.keys(-7);
    }

    @Test
    public void resignIsConfirmedHereAndSeenThere() throws Exception {
        Game g = round();
        resignHere(g);
        // The program's resignation reaches the peer as action 4, with 13 at index 5.
        assertEquals(13, peer.awaitAction(4)[5]);
        g = round();
        // The peer resigning with action 4 gives the program the win.
        peer.act(4, 0, 0, 0, 0);
        assertEquals(1, result(g));
        Emu.keys(-7);
    }

    @Test
    public void exitFromTheResultAsksOnceAndCancelReturnsToTheTable() throws Exception {
        final Game g = round();
        menu(g, 6, "认输");
        result(g);
        // The left soft key on the result panel asks about leaving. The box must be the only
        // popup, and the right soft key cancels back to an empty table.
        Emu.keys(-6);
        Emu.until("the exit box", new Emu.Check() {
            public boolean ok() { return g.getLastPopup() instanceof MessageBox && "是否退出游戏？".equals(((MessageBox) g.getLastPopup()).text); }
        });
        assertEquals(1, g.getPopupCount());
        Emu.keys(-7);
        assertNull(g.getLastPopup());
        assertSame(g, active());
    }

    @Test
    public void withRoundsLeftExitAndChangeFromTheResultKeepTheBoardUntilConfirmed() throws Exception {
        for (int k = 0; k < 2; k++) {
            final Game g = round();
            play(g, new int[][] {{7, 7}}, new int[][] {{8, 8}});
            menu(g, 6, "认输");
            result(g);
            // Set directly so leaving or changing table from the result asks about a forced exit.
            // It is reset after the cancel so later tests see the usual texts.
            g.unfinishedGames = 2;
            // exit by the left soft key, change table by the middle of the key band
            if (k == 0) Emu.keys(-6);
            else Emu.tap(120, 314);
            final String text = k == 0 ? "是否强行退出" : "是否强行换桌";
            Emu.until("the box " + text, new Emu.Check() {
                public boolean ok() { return g.getLastPopup() instanceof MessageBox && ((MessageBox) g.getLastPopup()).text.endsWith(text + "？"); }
            });
            Emu.keys(-7);
            g.unfinishedGames = 0;
            // After the cancel, both stones of this round are still on the board.
            assertEquals(2, board(g).moveCount);
            assertSame(g, active());
        }
    }

    @Test
    public void infoPanelShowsBothPlayersAndAnyKeyClosesIt() throws Exception {
        Game g = seated();
        g.clearPopups();
        // '*' opens the info panel. Its seats array holds, at the other seat, the same
        // SeatedPlayer that findSeat returns. Then '#' closes it.
        Emu.keys(42);
        assertTrue(g.getLastPopup() instanceof PlayerInfoPanel);
        assertSame(g.findSeat(other(), -1), ((SeatedPlayer[]) get(g.getLastPopup(), "seats"))[other()]);
        Emu.keys(35);
        assertNull(g.getLastPopup());
    }

    /** Whether the other player heard of this 410 event after the first `from` events. */
    static boolean heard(final int from, int event) {
        // Peer threads append to events, so reads lock the list. Starting at from ignores events
        // heard before the step under test.
        synchronized (peer.events) {
            return peer.events.subList(from, peer.events.size()).contains(Integer.valueOf(event));
        }
    }

    @Test
    public void changeTableThenKickBothWays() throws Exception {
        final Game g = seated();
        g.clearPopups();
        // The table id and event count are taken first, so the wait below can tell a new table and
        // newly heard events from old ones.
        final short table = GameTableScreen.sceneId;
        final int from = peer.events.size();
        // change table from the menu (slot 2) between rounds: a new table in the same zone
        menu(g, 2, null);
        Emu.until("another table", new Emu.Check() {
            // The wait needs a new sceneId, an empty other seat, and event 2 heard by the peer
            // after from.
            public boolean ok() { return GameTableScreen.sceneId != table && g.findSeat(other(), -1) == null && heard(from, 2); }
        });
        assertSame(g, active());
        // the kick (packet 114) from the info panel's left soft key: the server answers, the other player is told and goes
        seated();
        g.clearPopups();
        Emu.keys(42);
        // With the info panel open, the left soft key is the kick label.
        assertSame(get(g, "kickLabel"), g.leftSoftKey);
        Emu.keys(-6);
        Emu.until("the kick done", new Emu.Check() {
            public boolean ok() {
                return g.findSeat(other(), -1) == null && heard(from, 13) && g.getLastPopup() instanceof MessageBox
                        && ((MessageBox) g.getLastPopup()).text.indexOf("请离") != -1;
            }
        });
        // kicked by the other: told who did it, then back to the hall (second key)
        seated();
        g.clearPopups();
        // The last two bytes are 10001 as a big-endian short, 0x2711, written as 39 and 17. The
        // program's message must name 10002 as the one who kicked, and the right soft key then
        // returns to the hall.
        peer.send(114, new byte[] {0, 0, (byte) (10001 >> 8), (byte) 10001});
        Emu.until("the kick message", new Emu.Check() {
            public boolean ok() { return g.getLastPopup() instanceof MessageBox && ((MessageBox) g.getLastPopup()).text.indexOf("10002") != -1; }
        });
        Emu.keys(-7);
        awaitHall();
    }

    @Test
    public void leaveGoesBackToTheHall() throws Exception {
        seated();
        active().clearPopups();
        final int from = peer.events.size();
        // Menu slot 9 has no confirmation. The test waits for the hall and for event 2 at the
        // peer.
        menu((Game) active(), 9, null);
        Emu.until("the hall", new Emu.Check() {
            public boolean ok() { return active() instanceof MainMenuScreen && heard(from, 2); }
        });
    }

    // ---- rules the table checks by itself ----

    /** A table of its own (not shown) with the given rules, round started, black to move. */
    static Game table(int rule, int three, int four, int first) throws Exception {
        // The GameTableScreen statics are saved before the private Game is configured and restored
        // afterwards. This keeps the live table's ids, seat and names as they were for later
        // tests.
        short[] keep = {GameTableScreen.roomId, GameTableScreen.sceneId, GameTableScreen.seatOffset, GameTableScreen.tableLevel, GameTableScreen.mySeatIndex};
        String zone = GameTableScreen.zoneName, name = GameTableScreen.tableName;
        Game g = new Game();
        SeatedPlayer a = new SeatedPlayer(), b = new SeatedPlayer();
        // a keeps the default seat index, and b takes seat 1.
        a.id = 1; a.name = "a"; a.status = 2;
        b.id = 2; b.name = "b"; b.status = 2; b.seatIndex = 1;
        g.applyRoomConfig((short) 1, (short) 1, (short) 0, (short) 0, (short) 0, new SeatedPlayer[] {a, b}, "新手区", "1");
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bo);
        o.writeShort(0);
        // The four bytes after the leading short carry the rule, three, four and first arguments
        // in that order.
        o.write(new byte[] {(byte) rule, (byte) three, (byte) four, (byte) first, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 88, 0, 0, 0});
        o.writeShort(1);
        // Each command must be accepted. The first carries the rule settings built above.
        assertTrue(g.handleCommand(127, new PacketReader(bo.toByteArray())));
        assertTrue(g.handleCommand(127, new PacketReader(new byte[] {0, 0, 1, 1, 1, 0, 0, 0, 2})));
        GameTableScreen.roomId = keep[0]; GameTableScreen.sceneId = keep[1]; GameTableScreen.seatOffset = keep[2];
        GameTableScreen.tableLevel = keep[3]; GameTableScreen.mySeatIndex = keep[4];
        GameTableScreen.zoneName = zone; GameTableScreen.tableName = name;
        return g;
    }

    /** The table's own placement check: 0/1/17 refused, 3 placed, 8/9/10 forbidden, 16 five. */
    static int place(Game g, int x, int y, boolean white) throws Exception {
        Class[] types = {int.class, int.class, boolean.class, int.class, int.class};
        // tryPlacePiece is called by name with x, y, the colour flag and -1 for both trailing
        // ints. The Integer it returns is the placement code.
        return ((Integer) call(Game.class, g, "tryPlacePiece", types, new Object[] {x, y, white, -1, -1})).intValue();
    }

    @Test
    public void firstStoneMustBeOnCentre() throws Exception {
        // With first set to 1, the opening stone must go on the centre. (3,3) is refused with code
        // 1 and its cell stays 0, while (7,7) is accepted with code 3.
        Game g = table(1, 0, 0, 1);
        assertEquals(1, place(g, 3, 3, false));
        assertEquals(0, board(g).cells[3][3]);
        assertEquals(3, place(g, 7, 7, false));
    }

    @Test
    public void threeRuleWantsWhiteNextToBlack() throws Exception {
        // Under the three setting, once black is on (7,7), a white stone at (10,10) is refused
        // with code 17 and the diagonal neighbour (8,8) is accepted.
        Game g = table(1, 1, 0, 0);
        assertEquals(3, place(g, 7, 7, false));
        assertEquals(17, place(g, 10, 10, true));
        assertEquals(3, place(g, 8, 8, true));
    }

    @Test
    public void fiveWinsAndBlacksOverlineOnlyUnderTheRule() throws Exception {
        // Column 5 is left open, so filling it makes six in a row from 2 to 7. Black's six is
        // forbidden (code 8) only under rule 1 and scores a five (code 16) under rule 0. White's
        // six on row 0 scores 16 even under rule 1. The free table's earlier placements are not
        // checked.
        int[] xs = {2, 3, 4, 6, 7};
        Game ruled = table(1, 0, 0, 0);
        Game free = table(0, 0, 0, 0);
        for (int i = 0; i < xs.length; i++) {
            assertEquals(3, place(ruled, xs[i], 7, false));
            assertEquals(3, place(ruled, xs[i], 0, true));
            place(free, xs[i], 7, false);
            place(free, xs[i], 0, true);
        }
        assertEquals(8, place(ruled, 5, 7, false));
        assertEquals(16, place(free, 5, 7, false));
        assertEquals(16, place(ruled, 5, 0, true));
    }

    @Test
    public void doubleThreeAndDoubleFourAreForbiddenForBlack() throws Exception {
        Game g = table(1, 0, 0, 0);
        // Black stones at (5,7), (6,7), (7,5) and (7,6) make (7,7) close a three across and a
        // three down, which gives code 10. The white stones go on row 0, away from them.
        int[][] black = {{5, 7}, {6, 7}, {7, 5}, {7, 6}};
        for (int i = 0; i < black.length; i++) {
            place(g, black[i][0], black[i][1], false);
            place(g, i, 0, true);
        }
        assertEquals(10, place(g, 7, 7, false));
        g = table(1, 0, 0, 0);
        // Three black stones across and three down make (7,7) a double four, which gives code 9.
        // The white stones sit two apart on row 14.
        int[][] four = {{4, 7}, {5, 7}, {6, 7}, {7, 4}, {7, 5}, {7, 6}};
        for (int i = 0; i < four.length; i++) {
            place(g, four[i][0], four[i][1], false);
            place(g, 2 * i, 14, true);
        }
        assertEquals(9, place(g, 7, 7, false));
    }
}
