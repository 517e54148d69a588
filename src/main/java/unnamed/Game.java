/*
 * Runs the table screen of a two-seat five-in-a-row game on a 15x15 board. It draws both seats,
 * turns key presses into stones, and trades moves, requests and replies with the server as small
 * packets. handleRawMessage dispatches incoming packets by their trailing type short: rule setup,
 * ready and start, live moves through applyRemoteMove, and history snapshots that applySnapshot
 * replays. Live moves from either side go through performAction and tryPlacePiece, which update
 * board.cells, board.moveOrder and board.moveCount and return result codes that the key handler,
 * isMoveAccepted and showRoundResult interpret. turn, blackSeat, roundActive and the clocks are
 * shared by every path. saveData and loadData keep the undo, draw and owed-game counters in a
 * record store.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game extends GameTableScreen {
    /**
     * undoCount and drawCount count this client's undo and draw requests in the current round.
     * dispatchEvent stops sending after the tenth. Packet 2 and resetBoardState zero them, and
     * saveData persists them so a snapshot reload can restore them.
     */
    private int undoCount = 0;
    private int drawCount = 0;
    /**
     * Per-seat clocks in whole seconds. tick lowers the clock of the seat equal to turn by one
     * second for each 1000 ms elapsed since lastTickTime. Packet 2 and snapshots set them, and
     * resetBoardState zeroes them.
     */
    private int selfSecondsLeft;
    private int opponentSecondsLeft;
    /**
     * Reference time for the clocks. tick advances it by exactly 1000 ms per decrement rather than
     * setting it to now, so a late tick carries the remainder into the next second. Round starts
     * and several seat events reset it to the current time.
     */
    private long lastTickTime;
    /**
     * Games still owed at this table. It is set from packet 2 when a round starts, zeroed by
     * packets 1 and 5, lowered by one after each result, persisted by saveData and reported by
     * getExitPrompt.
     */
    public int unfinishedGames;
    /**
     * Seat index whose move it is. A round starts with the black seat. Between rounds the value is
     * 2, which matches neither seat, so every turn check then stops the move timer.
     */
    private byte turn;
    /**
     * Set when a swap message (action 3 or 7) arrives. While it is set, applyRemoteMove no longer
     * raises the swap prompt. resetBoardState clears it.
     */
    private boolean tradeRequested;
    /**
     * selectingTwoPoints and removingOpponentPiece change what FIRE does in handleKeyPress. The
     * first collects two points for black's paired placement; the second removes one of those two
     * stones.
     */
    private boolean selectingTwoPoints;
    private boolean removingOpponentPiece;
    /**
     * Two x,y pairs, where -1 means unset, allocated by initUi. During two-point selection
     * pendingTarget holds the first chosen point. After a paired placement, pendingMove and
     * pendingTarget hold the two black stones that moveCursorBy alternates between.
     */
    private byte[] pendingMove;
    private byte[] pendingTarget;
    /**
     * Seat that plays black and so moves first. It flips after each result, so colours alternate
     * between rounds, and flips again on an accepted swap.
     */
    private byte blackSeat;
    /**
     * When positive, black's stones that do not make exactly five go through evaluatePosition, so
     * six in a row, two fours or two open threes end the round. When zero or less, any line of
     * five or more wins for black.
     */
    private byte rule;
    /**
     * Opening rules, set from packet 1 or a snapshot. firstMoveRule governs black's opening stone.
     * fourRule turns black's fifth stone into a pair from which white removes one. threeRule
     * restricts white's first stone to a cell next to black's and offers a swap after three
     * stones.
     */
    private byte firstMoveRule;
    private byte fourRule;
    private byte threeRule;
    /**
     * Minimum rounds for the table. When positive, packet 1 shows a two-second notice containing
     * the number.
     */
    private byte minRounds;
    /**
     * Starting clock for both seats, from packet 1 or a snapshot. It is copied into the clocks
     * when a round starts or when a seat's ready flag is set.
     */
    private int startSeconds;
    /**
     * When set, a stone placed with under 10 seconds left sends 10 instead and sets the clock to
     * 10. A clock at 0 gets 10 either way.
     */
    private boolean countdownMode;
    /**
     * Local view of whether a round is being played. Surrender and timeout clear it at once,
     * before any result packet, so no further moves or requests go out. isRoundRunning from the
     * superclass is tracked separately.
     */
    private boolean roundActive;
    /**
     * True while a surrender or an agreed draw awaits the outcome. While set, the draw option and
     * action 6 send nothing; incoming replies clear it.
     */
    private boolean waitingReply;
    /**
     * Ready flag per seat index. Packet 2 replaces the whole array, and a running snapshot sets
     * both entries.
     */
    private boolean[] playerReady;
    /**
     * canUndo, canDraw and swapPending track whether undo, draw and swap are available. canUndo
     * needs at least one stone of this seat's colour and undoCount below 10.
     */
    private boolean canUndo = false;
    private boolean canDraw = false;
    private boolean swapPending = false;
    /**
     * Snapshot staging (snapshotActive through y2s): filled by message 4 and read by
     * applySnapshot.
     */
    private byte snapshotActive;
    private byte[] snapshotReady = new byte[2];
    private byte snapshotFirstMoveRule;
    private byte snapshotFourRule;
    private byte snapshotThreeRule;
    private int baseIndex;
    /**
     * historyLength is the number of events in the full history. historyOffset is the history
     * index of the first of the 128 events in this packet; applySnapshot puts event i at slot i +
     * historyOffset.
     */
    private int historyLength;
    private int historyOffset;
    private byte[] eventCodes = new byte[128];
    private byte[] whites = new byte[128];
    private byte[] x1s = new byte[128];
    private byte[] y1s = new byte[128];
    private byte[] x2s = new byte[128];
    private byte[] y2s = new byte[128];
    /**
     * Event byte from the last move packet. The second switch in applyRemoteMove uses it to choose
     * a follow-up prompt, an undo or a result.
     */
    private byte lastEvent;
    /**
     * animStore holds the animation pack. flyInAnim and flyOutAnim are its seat-arrival and
     * seat-removal animations, and both are set not to loop so each run plays once.
     */
    GameDataStore animStore;
    Animation flyInAnim;
    Animation flyOutAnim;
    /**
     * Result panel of the last finished round. createWaitingDialog returns it, and tick pauses the
     * clocks while it is the top popup.
     */
    private GameOverScreen gameOverScreen;
    /**
     * These labels double as action identifiers. dispatchEvent compares the event source by
     * identity, so the same instances must be handed to the menus and dialogs that should trigger
     * each branch.
     */
    private TextLabel drawLabel = new TextLabel("\u548c\u68cb");
    private TextLabel surrenderLabel = new TextLabel("\u8ba4\u8f93");
    private TextLabel undoLabel = new TextLabel("\u6094\u68cb");
    private TextLabel agreeDrawLabel = new TextLabel("\u540c\u610f\u6c42\u548c");
    private TextLabel refuseDrawLabel = new TextLabel("\u62d2\u7edd\u6c42\u548c");
    private TextLabel agreeUndoLabel = new TextLabel("\u540c\u610f\u6094\u68cb");
    private TextLabel refuseUndoLabel = new TextLabel("\u62d2\u7edd\u6094\u68cb");
    private TextLabel agreeSwapLabel = new TextLabel("\u540c\u610f\u4ea4\u6362");
    private TextLabel refuseSwapLabel = new TextLabel("\u62d2\u7edd\u4ea4\u6362");
    private TextLabel continueLabel = new TextLabel("\u7ee7\u7eed");
    private TextLabel kickLabel = new TextLabel("\u8e22\u4eba");
    private TextLabel opponentRefusedUndo = new TextLabel("\u5bf9\u65b9\u62d2\u7edd\u6094\u68cb");
    private TextLabel opponentRefusedDraw = new TextLabel("\u5bf9\u65b9\u62d2\u7edd\u548c\u68cb");
    SeatedPlayer selfPlayer;
    SeatedPlayer opponentPlayer;
    private BoardBackground background;
    private GameBoard board;
    private TimerWidget timerWidget;
    private LevelIndicator levelIndicator;
    private TextLabel nameLabel;
    private TimerPanel timerPanel;
    private ScoreLabel scoreLabel;
    private Widget leftInfo;
    private Widget rightInfo;
    private TableTitleNotice titleView;
    private PlayerArrivalNotice arrivalNotice;
    private ImageWidget iconH;
    ImageWidget iconA;
    ImageWidget iconB;
    private ImageWidget changeTableIcon;
    private ImageWidget iconJ;
    private ImageWidget continueIcon;
    private ImageWidget chatIcon;
    private ImageWidget exitIcon;
    private ImageWidget raiseHandIcon;
    private ImageWidget otherTurnIcon;
    private ImageWidget ownTurnIcon;
    private ImageWidget turnMarker;
    private ImageWidget menuIcon;
    ImageWidget stoneIcon;
    ImageWidget iconD;
    ImageWidget iconE;
    ImageWidget iconF;
    ImageWidget iconG;
    ImageWidget iconHa;
    ImageWidget iconIa;
    ImageWidget iconJa;
    ImageWidget iconKa;
    ImageWidget iconLa;
    ImageWidget iconMa;
    ImageWidget iconNa;
    ImageWidget iconOa;
    ImageWidget iconPa;
    ImageWidget iconQ;
    ImageWidget iconR;
    ImageWidget iconS;
    ImageWidget iconT;
    ImageWidget iconU;
    ImageWidget iconV;
    ImageWidget iconW;
    ImageWidget iconX;
    ImageWidget iconY;
    ImageWidget iconZ;
    ImageWidget iconAa;
    ImageWidget iconBb;
    ImageWidget iconCc;
    ImageWidget iconDd;
    ImageWidget iconEe;
    ImageWidget iconFf;
    ImageWidget iconGg;
    ImageWidget frame;
    ImageWidget timerDigits;
    ImageWidget levelImage;
    ImageWidget scoreDigits;
    ImageWidget counterDigits;
    ImageWidget counterBackground;
    ImageWidget counterFullImage;
    ImageWidget okButton;
    private boolean autoStartFlag = false;
    /**
     * Per-move limit. startMoveTimer records the start time, and paintContent and tick compute 90
     * minus the elapsed whole seconds. countdownLabel shows the value only once 30 or fewer
     * seconds remain.
     */
    private CounterLabel countdownLabel;
    private long moveTimerStart;
    private boolean moveTimerActive = false;
    /**
     * Blocking dialog with no soft keys, shown after this seat sends an undo or draw request.
     * Replies 7, 8, 10 and 11 close it through removePopup.
     */
    private ConfirmDialog currentPrompt;
    /**
     * Row 0 is the bubble position for this seat and row 1 for the other seat.
     */
    private static final int[][] bubbleOffsets = {{5, 60}, {120, 60}};
    private static int[] bubbleWidths = {120, 40};
    private TextLabel waitLabel = new TextLabel("\u7b49\u5f85");
    /**
     * Display names, cut to three characters by placeSeat.
     */
    private String selfName;
    private String opponentName;
    /**
     * prevWhite and eventCount hold the colour of the previous replayed event and the number of
     * events replayed. They persist between applySnapshot calls and decide how many stones a
     * replayed undo takes back.
     */
    private boolean prevWhite = false;
    private int eventCount = 0;

    /**
     * Builds the screen: images from the game pack, two one-shot seat animations, the board and
     * the widgets. initUi runs here so the board is cleared and the pending pairs exist before any
     * key or packet reads them. loading is cleared only at the end.
     */
    public Game() {
        super(2);
        // Frees memory before the image pack is loaded.
        System.gc();
        setResourcePrefix("/five.pak");
        ImageWidget[] sprites = loadSprites(new int[]{7, 8, 1, 16, 17, 18, 19, 20, 21, 24, 22, 27, 26, 46, 47, 48,
                49, 53, 54, 52, 58, 28, 50, 51, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 15, 25, 9, 0, 10, 11,
                12, 23, 55, 30, 31, 32, 56, 57, 59, 60, 29, 13, 14, 5, 45, 6});
        frame = sprites[0];
        timerDigits = sprites[1];
        levelImage = sprites[2];
        iconH = sprites[3];
        scoreDigits = sprites[4];
        counterDigits = sprites[6];
        counterBackground = sprites[16];
        counterFullImage = sprites[17];
        okButton = sprites[18];
        iconA = sprites[5];
        iconB = sprites[7];
        changeTableIcon = sprites[8];
        iconJ = sprites[9];
        continueIcon = sprites[10];
        chatIcon = sprites[11];
        exitIcon = sprites[12];
        raiseHandIcon = sprites[13];
        otherTurnIcon = sprites[14];
        ownTurnIcon = sprites[15];
        turnMarker = sprites[19];
        menuIcon = sprites[20];
        iconD = sprites[21];
        iconE = sprites[22];
        iconF = sprites[23];
        iconG = sprites[24];
        iconHa = sprites[25];
        iconIa = sprites[26];
        iconJa = sprites[27];
        iconKa = sprites[28];
        iconLa = sprites[29];
        iconMa = sprites[30];
        iconNa = sprites[31];
        iconOa = sprites[32];
        iconPa = sprites[33];
        iconQ = sprites[34];
        stoneIcon = sprites[35];
        iconR = sprites[36];
        iconS = sprites[37];
        iconT = sprites[44];
        iconU = sprites[45];
        iconV = sprites[46];
        iconW = sprites[47];
        iconX = sprites[48];
        iconY = sprites[49];
        iconZ = sprites[50];
        iconAa = sprites[51];
        iconBb = sprites[52];
        iconCc = sprites[53];
        iconDd = sprites[54];
        iconEe = sprites[55];
        iconFf = sprites[56];
        iconGg = sprites[57];
        // raiseHandButton, which refreshMenu offers as the right soft key before a round, shows
        // the same image as raiseHandIcon.
        raiseHandButton = raiseHandIcon;
        animStore = GameDataStore.load("/fiveAnim.pak");
        flyInAnim = (Animation) ((AnimationSet) animStore.getItem(4, 1)).getChild(0);
        flyInAnim.loop = false;
        flyOutAnim = (Animation) ((AnimationSet) animStore.getItem(4, 0)).getChild(0);
        flyOutAnim.loop = false;
        animStore.collectAll(new AnimNode[]{flyInAnim, flyOutAnim});
        background = new BoardBackground(0, 0, getWidth(), getHeight(), this);
        board = new GameBoard(0, 69, 240, 240, this);
        // No line is highlighted until markWinningLine sets one.
        board.winningLine = null;
        board.setSelected(true);
        initUi();
        initLevelNames();
        ownTurnIcon.setPosition(118, 28);
        otherTurnIcon.setPosition(118, 28);
        timerWidget = new TimerWidget(0, 0, 0, this);
        countdownLabel = new CounterLabel(0, 0, this);
        // Starts at 90, the same value stopMoveTimer restores, so the countdown reads 90 before
        // any move timer runs.
        countdownLabel.value = 90L;
        levelIndicator = new LevelIndicator(0, 0, 0, this);
        nameLabel = new TextLabel("");
        timerPanel = new TimerPanel(100, 307, this);
        scoreLabel = new ScoreLabel(100, 55, 0, 0, this);
        addChild(board);
        lastTickTime = System.currentTimeMillis();
        // The title joins zoneName and tableName. placeSeat refreshes it and beginRound removes
        // it.
        titleView = new TableTitleNotice(this, new StringBuffer().append(zoneName).append(tableName).toString(), 15,
                82, 210, 60, this);
        addChild(titleView);
        titleView.start();
        stoneIcon.setFrameSize(stoneIcon.frameWidth, 5);
        // Neither seat counts as ready until packet 2 or a snapshot says so.
        playerReady = new boolean[]{false, false};
        setSoftKeys(menuIcon, raiseHandIcon);
        loading = false;
    }

    /**
     * After super fills the seats, the opponent becomes the last seat whose id differs from
     * selfPlayer's. If selfPlayer is not set yet, no opponent is chosen and placeSeat fills it in
     * later. The method then sends one packet carrying short 1 and clears the board.
     */
    public final void onRoomInit(short state, short roomId, short sceneId, short seatOffset, short tableLevel,
            short mySeatIndex, SeatedPlayer[] players, String zoneName, String tableName) {
        super.onRoomInit(state, roomId, sceneId, seatOffset, tableLevel, mySeatIndex, players, zoneName, tableName);
        opponentPlayer = null;
        for (int i = 0; i < (seats != null ? seats.length : 0); i++) {
            if (seats[i] != null && selfPlayer != null && seats[i].id != selfPlayer.id) {
                opponentPlayer = seats[i];
            }
        }
        lastTickTime = System.currentTimeMillis();
        DataWriter writer = ServerConnection.createPacket((short) 123, (short) 10);
        writer.beginSizedBlock();
        writer.writeShort(1);
        writer.endSizedBlock(false);
        byte[] bytes = writer.toSizedBytes();
        AppController.getConnection().send(bytes);
        initUi();
    }

    /**
     * Shows chat text in a timed bubble over the seat. Any older bubble for that seat is removed
     * first, the text box is one line high with centred text, and it disappears after 3000 ms.
     */
    protected final void showSeatMessage(SeatedPlayer player, String message) {
        if (player == null || message == null || message.length() == 0) {
            return;
        }
        Widget bubble;
        // Style 0 is for this seat and 1 for the other. bubbleWidths[0] is used for both.
        if (player.id == selfPlayer.id) {
            bubble = new ChatBubble(0, 0, bubbleWidths[0], (byte) 0, this);
        } else {
            bubble = new ChatBubble(0, 0, bubbleWidths[0], (byte) 1, this);
        }
        if (chatBubbles[player.seatIndex] != null) {
            removeChild(chatBubbles[player.seatIndex]);
        }
        chatBubbles[player.seatIndex] = bubble;
        BaseTextBox textBox = new BubbleTextBox(this, bubble, player);
        textBox.fillColor = 0xcfa972;
        textBox.timed = true;
        textBox.duration = 3000L;
        textBox.autoSize = true;
        // Line height is the larger of the minimum and the system font height. The box is that
        // height plus twice the padding.
        int lineHeight = Math.max(TextMetrics.minLineHeight, MainCanvas.systemFont.getHeight());
        textBox.textItem.lineHeight = lineHeight;
        textBox.setSize(bubbleWidths[0] - 20, (textBox.paddingX << 1) + lineHeight);
        textBox.layoutText(message, true);
        textBox.textItem.setAlignment(Graphics.HCENTER);
        // Centres the box in a 30-pixel band that starts 8 pixels down. A 20-pixel box lands at 8
        // + 5 = 13.
        textBox.setPosition(10, 8 + (30 - textBox.getHeight()) / 2);
        bubble.addChild(textBox);
        if (player.id == selfPlayer.id) {
            bubble.setPosition(bubbleOffsets[0][0], bubbleOffsets[0][1]);
        } else {
            bubble.setPosition(bubbleOffsets[1][0], bubbleOffsets[1][1]);
        }
        addChild(bubble);
    }

    /**
     * Records self or opponent after super places the seat. It returns early when findSeat does
     * not give back this same player object.
     */
    public final void placeSeat(SeatedPlayer player) {
        super.placeSeat(player);
        if (findSeat(player.seatIndex, -1) != player) {
            return;
        }
        if (titleView != null) {
            titleView.setText(new StringBuffer().append(zoneName).append(tableName).toString());
        }
        if (player.seatIndex == mySeatIndex) {
            selfPlayer = player;
            selfPlayer.setPosition(14, 16);
            // Names of four or more characters are cut to three, so "abcd" shows as "abc" while
            // "abc" stays whole.
            if (selfPlayer.name.length() >= 4) {
                selfName = selfPlayer.name.substring(0, 3);
            } else {
                selfName = selfPlayer.name;
            }
        } else {
            opponentPlayer = player;
            opponentPlayer.setPosition(195, 16);
            if (opponentPlayer.name.length() >= 4) {
                opponentName = opponentPlayer.name.substring(0, 3);
            } else {
                opponentName = opponentPlayer.name;
            }
            // The arrival notice appears only between rounds.
            if (!isRoundRunning()) {
                arrivalNotice = new PlayerArrivalNotice(this, player, 15, 143, 210, 150, this);
                addChild(arrivalNotice);
                arrivalNotice.start();
            }
        }
        player.setSelected(false);
        // Flag 0x80000 plays the fly-in animation instead of showing the seat at once, and only
        // outside isRoundRunning().
        if ((player.flags & 0x80000) == 0x80000 && !isRoundRunning()) {
            player.visible = false;
            animStore.collectOne(flyInAnim);
            flyInAnim.reset(0);
            Widget panel = flyInAnim.createPanel();
            TimedAnimation anim = new FlyInAnimation(this);
            anim.setSize(panel.getWidth(), panel.getHeight());
            anim.addChild(panel);
            anim.visible = true;
            // Self and opponent use different end handlers for the animation.
            if (player == selfPlayer) {
                anim.setOwner(new SelfFlyEnd(this));
            } else {
                anim.setOwner(new OpponentFlyEnd(this));
            }
            anim.attachTo(this);
            anim.startAnimation(2000, 1);
            anim.setPosition(player.getX(), player.getY());
        }
    }

    /**
     * Hides the seat and plays the fly-out animation at its last position before super removes it.
     * If the leaving seat was the opponent's, opponentPlayer and its clock are cleared so
     * paintContent stops drawing that side.
     */
    public final void removeSeat(short seat, int playerId) {
        SeatedPlayer player = findSeat(seat, playerId);
        player.visible = false;
        animStore.collectOne(flyOutAnim);
        flyOutAnim.reset(0);
        Widget panel = flyOutAnim.createPanel();
        TimedAnimation anim = new FlyOutAnimation(this);
        anim.setSize(panel.getWidth(), panel.getHeight());
        anim.addChild(panel);
        anim.visible = true;
        if (player.id == selfPlayer.id) {
            anim.setOwner(new SelfRemoveEnd(this));
        } else {
            anim.setOwner(new OpponentRemoveEnd(this));
        }
        anim.attachTo(this);
        anim.startAnimation(2000, 1);
        anim.setPosition(player.getX(), player.getY());
        super.removeSeat(seat, playerId);
        if (opponentPlayer != null && opponentPlayer.seatIndex == seat) {
            opponentPlayer = null;
            opponentSecondsLeft = 0;
        }
    }

    /**
     * Repaints the table in layers: background, side frames, clocks, colour and turn markers or
     * ready states, levels and names, the bottom countdown or timer panel, and the score. The left
     * half belongs to this seat and the right half to the opponent.
     */
    public final void paintContent(Graphics g) {
        super.paintContent(g);
        System.gc();
        if (background != null) {
            background.paint(g);
        }
        // The same frame image is drawn on both sides.
        if (iconJ != null) {
            iconJ.setPosition(5, 8);
            iconJ.paint(g);
            iconJ.setPosition(185, 8);
            iconJ.paint(g);
        }
        timerWidget.setPosition(52, 8);
        // Between rounds, a seat with status 2 shows the ready countdown from getReadyTimeLeft
        // instead of its game clock.
        if (!isRoundRunning() && selfPlayer.status == 2) {
            timerWidget.seconds = getReadyTimeLeft();
            timerWidget.paint(g);
        } else {
            timerWidget.seconds = selfSecondsLeft;
            timerWidget.paint(g);
        }
        if (opponentPlayer != null) {
            timerWidget.setPosition(133, 8);
            timerWidget.seconds = opponentSecondsLeft;
            timerWidget.paint(g);
        }
        // The side to move gets turnMarker. It is the left (own) side when isPlayingWhite() and
        // isWhiteToMove() agree, meaning this seat's colour is to move. stoneIcon frame 1 marks
        // white and frame 0 black.
        if (isRoundRunning()) {
            if (selfPlayer != null) {
                if (isPlayingWhite()) {
                    if (isWhiteToMove()) {
                        leftInfo = turnMarker;
                        leftInfo.setPosition(55, 20);
                        leftInfo.paint(g);
                    }
                    stoneIcon.setFrame(1);
                    stoneIcon.setPosition(60, 24);
                    stoneIcon.paint(g);
                } else {
                    if (!isWhiteToMove()) {
                        leftInfo = turnMarker;
                        leftInfo.setPosition(55, 20);
                        leftInfo.paint(g);
                    }
                    stoneIcon.setFrame(0);
                    stoneIcon.setPosition(60, 24);
                    stoneIcon.paint(g);
                }
            } else {
                leftInfo = null;
            }
            if (opponentPlayer != null) {
                if (isPlayingWhite()) {
                    if (!isWhiteToMove()) {
                        rightInfo = turnMarker;
                        rightInfo.setPosition(155, 20);
                        rightInfo.paint(g);
                    }
                    stoneIcon.setFrame(0);
                    stoneIcon.setPosition(160, 24);
                    stoneIcon.paint(g);
                } else {
                    if (isWhiteToMove()) {
                        rightInfo = turnMarker;
                        rightInfo.setPosition(155, 20);
                        rightInfo.paint(g);
                    }
                    stoneIcon.setFrame(1);
                    stoneIcon.setPosition(160, 24);
                    stoneIcon.paint(g);
                }
            } else {
                rightInfo = null;
            }
        } else {
            // Between rounds, status 2 shows waitLabel and status 3 shows the raise-hand icon. Any
            // other status leaves that side blank.
            if (selfPlayer != null) {
                switch (selfPlayer.status) {
                    case 2:
                        waitLabel.textColor = 0xae7363;
                        leftInfo = waitLabel;
                        leftInfo.setPosition(60, 20);
                        leftInfo.paint(g);
                        break;
                    case 3:
                        leftInfo = raiseHandIcon;
                        leftInfo.setPosition(60, 20);
                        leftInfo.paint(g);
                        break;
                    default:
                        break;
                }
            }
            if (opponentPlayer != null) {
                switch (opponentPlayer.status) {
                    case 2:
                        waitLabel.textColor = 0xae7363;
                        rightInfo = waitLabel;
                        rightInfo.setPosition(155, 20);
                        rightInfo.paint(g);
                        break;
                    case 3:
                        rightInfo = raiseHandIcon;
                        rightInfo.setPosition(155, 20);
                        rightInfo.paint(g);
                        break;
                    default:
                        break;
                }
            }
        }
        // ownTurnIcon shows when this seat's colour is to move and otherTurnIcon otherwise. Both
        // were placed at 118,28 in the constructor.
        if (isRoundRunning()) {
            if (isPlayingWhite()) {
                if (isWhiteToMove()) {
                    ownTurnIcon.paint(g);
                } else {
                    otherTurnIcon.paint(g);
                }
            } else if (!isWhiteToMove()) {
                ownTurnIcon.paint(g);
            } else {
                otherTurnIcon.paint(g);
            }
        }
        // levelIndicator and nameLabel are shared by both sides and are repositioned before each
        // paint.
        if (selfPlayer != null) {
            levelIndicator.setPosition(53, 40);
            levelIndicator.points = selfPlayer.points;
            levelIndicator.paint(g);
        }
        if (opponentPlayer != null) {
            levelIndicator.setPosition(140, 40);
            levelIndicator.points = opponentPlayer.points;
            levelIndicator.paint(g);
        }
        if (selfPlayer != null) {
            nameLabel.setPosition(9, 52);
            nameLabel.setText(selfName);
            nameLabel.paint(g);
        }
        if (opponentPlayer != null) {
            nameLabel.setPosition(187, 52);
            nameLabel.setText(opponentName);
            nameLabel.paint(g);
        }
        // Nothing is drawn at the bottom while a popup is open. In a round, countdownLabel shows
        // the remaining seconds once the move timer runs and 30 or fewer remain; 65 seconds after
        // startMoveTimer it shows 90 − 65 = 25. Otherwise timerPanel is drawn. Between rounds
        // countdownLabel shows its stored value.
        if (getPopupCount() <= 0) {
            if (isRoundRunning()) {
                long secondsLeft = 90L - (System.currentTimeMillis() - moveTimerStart) / 1000L;
                if (secondsLeft < 0L) {
                    secondsLeft = 0L;
                }
                if (moveTimerActive && secondsLeft <= 30L) {
                    countdownLabel.value = secondsLeft;
                    int x = (getWidth() - countdownLabel.getWidth()) / 2;
                    int y = getHeight() - countdownLabel.getHeight();
                    countdownLabel.setPosition(x, y);
                    countdownLabel.paint(g);
                } else {
                    timerPanel.paint(g);
                }
            } else {
                int x = (getWidth() - countdownLabel.getWidth()) / 2;
                int y = getHeight() - countdownLabel.getHeight();
                countdownLabel.setPosition(x, y);
                countdownLabel.paint(g);
            }
        }
        // The score is shown only when both players are present.
        if (selfPlayer != null && opponentPlayer != null) {
            scoreLabel.setScore(selfPlayer.winCount, opponentPlayer.winCount);
            scoreLabel.paint(g);
        }
    }

    /**
     * Starts the 90-second move limit. Callers use it whenever turn becomes this seat.
     */
    private void startMoveTimer() {
        moveTimerActive = true;
        moveTimerStart = System.currentTimeMillis();
    }

    /**
     * Stops the limit and puts the countdown display back to 90.
     */
    private void stopMoveTimer() {
        moveTimerActive = false;
        moveTimerStart = 0L;
        countdownLabel.value = 90L;
    }

    public final void drawPopupAt(Graphics g, SeatedPlayer player, Widget widget) {
    }

    /**
     * Reads the message type from the last two bytes of the payload, then rewinds to the mark and
     * skips the first two bytes before reading fields. For a 12-byte payload it skips 10 bytes and
     * reads bytes 10 and 11 as the type. It returns false for an empty payload or an unknown type.
     */
    public final boolean handleRawMessage(Object message) throws EOFException {
        PacketReader reader = (PacketReader) message;
        reader.reset();
        int length = reader.end - reader.position;
        if (length <= 0) {
            return false;
        }
        reader.skip(length - 2);
        short type = reader.readShort();
        reader.position = reader.mark;
        reader.skip(2L);
        switch (type) {
            case 1: {
                // Rule packet layout: rule, three, four and first-move bytes, a skipped int, the
                // rounds byte, another skipped int, the clock int, two reserved bytes, then the
                // black seat.
                byte ruleValue = reader.readByte();
                byte three = reader.readByte();
                byte four = reader.readByte();
                byte firstMove = reader.readByte();
                reader.readInt();
                byte rounds = reader.readByte();
                reader.readInt();
                int seconds = reader.readInt();
                byte[] reserved = new byte[2];
                reader.readFully(reserved);
                byte side = reader.readByte();
                rule = ruleValue;
                threeRule = three;
                fourRule = four;
                firstMoveRule = firstMove;
                minRounds = rounds;
                startSeconds = seconds;
                blackSeat = side;
                if (minRounds > 0) {
                    TimeoutTimer timer = new TimeoutTimer(this);
                    timer.setPosition(0, 240);
                    timer.addChild(new FramePanel(0, 0, 240, 60, this));
                    TextLabel text = new TextLabel();
                    text.setPosition(5, 5);
                    text.setText(new StringBuffer().append("\u60a8\u8fdb\u5165\u4e86\u6700\u5c11")
                            .append(minRounds)
                            .append("\u76d8\u533a,\u63d0\u524d\u9000\u51fa\u4f1a\u52a0\u500d\u6263\u5206!")
                            .toString(), 230, false);
                    text.setAlignment(Graphics.HCENTER);
                    text.textColor = 0xb2826c;
                    timer.addChild(text);
                    timer.timeout = 2000;
                    timer.start();
                    addChild(timer);
                }
                // A new rule packet resets the owed-game count and saves it.
                unfinishedGames = 0;
                saveData();
                return true;
            }
            case 2: {
                // Ready packet layout: one flag per seat, a started byte, the black seat and the
                // owed-game count. The flag array becomes playerReady directly.
                boolean[] ready = new boolean[2];
                ready[0] = reader.readByte() > 0;
                ready[1] = reader.readByte() > 0;
                byte started = reader.readByte();
                byte side = reader.readByte();
                byte remaining = reader.readByte();
                playerReady = ready;
                blackSeat = side;
                if (started > 0) {
                    unfinishedGames = remaining;
                    saveData();
                }
                // On start, the counters are cleared and saved, both seats are marked ready, black
                // gets the turn, and both clocks get startSeconds before beginRound.
                if (started > 0) {
                    undoCount = 0;
                    drawCount = 0;
                    saveData();
                    ready[0] = true;
                    ready[1] = true;
                    turn = blackSeat;
                    if (turn == selfPlayer.seatIndex) {
                        startMoveTimer();
                    } else {
                        stopMoveTimer();
                    }
                    initUi();
                    selfSecondsLeft = startSeconds;
                    opponentSecondsLeft = startSeconds;
                    roundActive = true;
                    waitingReply = false;
                    removingOpponentPiece = false;
                    selectingTwoPoints = false;
                    canDraw = true;
                    // countdownMode is on only when zoneName contains the literal below.
                    countdownMode = zoneName.indexOf("\u8bfb\u79d2") != -1;
                    beginRound();
                } else {
                    // Without a start, each seat whose flag is set gets its clock refilled. With
                    // this seat at index 1 and flags {true, false}, only opponentSecondsLeft is
                    // reset.
                    if (ready[0] && selfPlayer.seatIndex == 0 || ready[1] && selfPlayer.seatIndex == 1) {
                        selfSecondsLeft = startSeconds;
                    }
                    if (ready[1] && selfPlayer.seatIndex == 0 || ready[0] && selfPlayer.seatIndex == 1) {
                        opponentSecondsLeft = startSeconds;
                    }
                }
                return true;
            }
            case 3: {
                // Move packet layout: action, two coordinate pairs, a skipped int, then the event
                // byte and the sender's seat.
                byte action = reader.readByte();
                byte x1 = reader.readByte();
                byte y1 = reader.readByte();
                byte x2 = reader.readByte();
                byte y2 = reader.readByte();
                reader.readInt();
                applyRemoteMove(action, x1, y1, x2, y2, reader.readByte(), reader.readByte());
                return true;
            }
            case 4: {
                byte header = 0;
                byte activeFlag = 0;
                byte[] readyFlags = new byte[2];
                byte side = 0;
                byte ruleValue = 0;
                byte firstMove = 0;
                byte four = 0;
                byte three = 0;
                byte rounds = 0;
                int seconds = 0;
                int seat0Seconds = 0;
                int seat1Seconds = 0;
                int reserved = 0;
                int base = 0;
                int eventTotal = 0;
                int eventOffset = 0;
                byte[] codes = new byte[128];
                byte[] whiteFlags = new byte[128];
                byte[] x1Values = new byte[128];
                byte[] y1Values = new byte[128];
                byte[] x2Values = new byte[128];
                byte[] y2Values = new byte[128];
                // If the packet is shorter than this layout, the exception stops reading. Later
                // fields stay 0, later array slots stay 0, and processing continues with what was
                // read.
                try {
                    header = reader.readByte();
                    activeFlag = reader.readByte();
                    readyFlags[0] = reader.readByte();
                    readyFlags[1] = reader.readByte();
                    side = reader.readByte();
                    ruleValue = reader.readByte();
                    firstMove = reader.readByte();
                    four = reader.readByte();
                    three = reader.readByte();
                    rounds = reader.readByte();
                    seconds = reader.readInt();
                    seat0Seconds = reader.readInt();
                    seat1Seconds = reader.readInt();
                    reserved = reader.readInt();
                    base = reader.readInt();
                    eventTotal = reader.readInt();
                    eventOffset = reader.readInt();
                    for (int i = 0; i < 128; i++) {
                        codes[i] = reader.readByte();
                    }
                    for (int i = 0; i < 128; i++) {
                        whiteFlags[i] = reader.readByte();
                    }
                    for (int i = 0; i < 128; i++) {
                        x1Values[i] = reader.readByte();
                    }
                    for (int i = 0; i < 128; i++) {
                        y1Values[i] = reader.readByte();
                    }
                    for (int i = 0; i < 128; i++) {
                        x2Values[i] = reader.readByte();
                    }
                    for (int i = 0; i < 128; i++) {
                        y2Values[i] = reader.readByte();
                    }
                } catch (Exception e) {}
                selfPlayer.status = 4;
                snapshotActive = activeFlag;
                snapshotReady = readyFlags;
                blackSeat = side;
                rule = ruleValue;
                // snapshotFirstMoveRule, snapshotFourRule and snapshotThreeRule stage the first-move,
                // four and three rules. applySnapshot copies them into firstMoveRule, fourRule and
                // threeRule.
                snapshotFirstMoveRule = firstMove;
                snapshotFourRule = four;
                snapshotThreeRule = three;
                minRounds = rounds;
                startSeconds = seconds;
                baseIndex = base;
                historyLength = eventTotal;
                historyOffset = eventOffset;
                eventCodes = codes;
                whites = whiteFlags;
                x1s = x1Values;
                y1s = y1Values;
                x2s = x2Values;
                y2s = y2Values;
                // The two clocks arrive by seat index and are mapped to self and opponent here.
                if (selfPlayer.seatIndex == 0) {
                    selfSecondsLeft = seat0Seconds;
                    opponentSecondsLeft = seat1Seconds;
                } else {
                    selfSecondsLeft = seat1Seconds;
                    opponentSecondsLeft = seat0Seconds;
                }
                // applySnapshot replays the history with undoCount and drawCount as they were
                // before loadData restores the saved ones.
                if (snapshotActive > 0) {
                    beginRound();
                }
                refreshMenu();
                applySnapshot();
                loadData();
                return true;
            }
            case 5: {
                // Result packet layout: result and kind bytes followed by 512 bytes of text. trim
                // drops trailing zero bytes, because String.trim removes every character up to
                // U+0020 at both ends.
                byte result = reader.readByte();
                byte kind = reader.readByte();
                byte[] text = new byte[512];
                reader.readFully(text);
                String s = new String(text).trim();
                // Only kind 1 with result 1 or 2 clears the round. Result 1 also shows a notice
                // that closes itself after 10 seconds.
                if (kind == 1 && (result == 1 || result == 2)) {
                    if (s.indexOf("[") != -1 && s.indexOf("]") != -1) {
                        s.substring(s.indexOf("["), s.indexOf("]") + 1);
                    }
                    resetGame();
                    initUi();
                    resetPlayerStates((byte) 2);
                    unfinishedGames = 0;
                    saveData();
                    turn = 2;
                    if (turn == selfPlayer.seatIndex) {
                        startMoveTimer();
                    } else {
                        stopMoveTimer();
                    }
                    stopReadyTimer();
                    if (result == 1) {
                        ConfirmDialog dialog = new ConfirmDialog(this, 0, 248, 240, 52, "\u5bf9\u5bb6\u9003\u8dd1\uff01",
                                this);
                        TextLabel ok = new TextLabel("\u77e5\u9053\u4e86");
                        ok.textColor = 0xb2826c;
                        dialog.setSoftKeys(ok, null);
                        dialog.blocking = true;
                        dialog.autoCloseSeconds = 10L;
                        dialog.show();
                        dialog.setPosition(0, 248);
                    }
                }
                return true;
            }
            default:
                return false;
        }
    }

    /**
     * Applies a message from the other side in two stages: the first switch acts on the action
     * code, the second on the event byte. The tail then restarts or stops the move timer and
     * recomputes the rule prompts and canUndo. Actions 6, 8, 9 and 11 return before the second
     * stage.
     */
    private void applyRemoteMove(byte action, byte x1, byte y1, byte x2, byte y2, byte event, byte seat) {
        lastEvent = event;
        switch (action) {
            case 0:
                // This seat's own moves are already on the board, so only the other seat's stone
                // is applied. The mover plays white when its seat is not blackSeat, and the turn
                // passes.
                if (seat != mySeatIndex) {
                    performAction(blackSeat != seat, (byte) 0, x1, y1, (byte) 0, (byte) 0);
                    turn = (byte) (1 - turn);
                }
                break;
            case 1:
                // Action 1 is black's paired placement. The cursor moves to the first stone.
                if (seat != mySeatIndex) {
                    performAction(blackSeat != seat, (byte) 1, x1, y1, x2, y2);
                    board.cursor[0] = x1;
                    board.cursor[1] = y1;
                    turn = (byte) (1 - turn);
                }
                break;
            case 2:
                // Action 2 removes one of black's paired stones, which only white does.
                if (seat != mySeatIndex) {
                    performAction(true, (byte) 2, x1, y1, (byte) 0, (byte) 0);
                }
                break;
            case 3:
                // Action 3 is a swap. Both seats note it; the receiving seat is asked to accept
                // while turn goes to the former black seat and blackSeat flips.
                tradeRequested = true;
                if (seat != mySeatIndex) {
                    ConfirmDialog dialog = new ConfirmDialog(this, 0, 248, 240, 52, "\u662f\u5426\u4ea4\u6362\uff1f",
                            this);
                    TextLabel yes = new TextLabel("\u662f");
                    yes.textColor = 0xb2826c;
                    TextLabel no = new TextLabel("\u5426");
                    no.textColor = 0xb2826c;
                    dialog.setSoftKeys(yes, no);
                    dialog.setActions(agreeSwapLabel, null, refuseSwapLabel);
                    dialog.blocking = true;
                    dialog.autoCloseSeconds = 10L;
                    dialog.cancelAction = refuseSwapLabel;
                    dialog.show();
                    dialog.setPosition(0, 248);
                    turn = blackSeat;
                    blackSeat = (byte) (1 - blackSeat);
                }
                break;
            case 6: {
                if (seat == mySeatIndex) {
                    return;
                }
                waitingReply = false;
                ConfirmDialog dialog = new ConfirmDialog(this, 0, 248, 240, 52,
                        "\u662f\u5426\u540c\u610f\u5bf9\u65b9\u6094\u68cb\uff1f", this);
                TextLabel yes = new TextLabel("\u662f");
                yes.textColor = 0xb2826c;
                TextLabel no = new TextLabel("\u5426");
                no.textColor = 0xb2826c;
                dialog.setSoftKeys(yes, no);
                dialog.setActions(agreeUndoLabel, null, refuseUndoLabel);
                dialog.blocking = true;
                dialog.autoCloseSeconds = 10L;
                dialog.cancelAction = refuseUndoLabel;
                dialog.show();
                dialog.setPosition(0, 248);
                return;
            }
            // Action 7 falls through into 10, so both end the wait and close currentPrompt. Only 7
            // also sets tradeRequested.
            case 7:
                tradeRequested = true;
            case 10:
                waitingReply = false;
                removePopup(currentPrompt);
                break;
            case 8: {
                if (seat == mySeatIndex) {
                    return;
                }
                waitingReply = false;
                removePopup(currentPrompt);
                ConfirmDialog dialog = new ConfirmDialog(this, 0, 248, 240, 52,
                        "\u5bf9\u65b9\u4e0d\u540c\u610f\u6094\u68cb!", this);
                TextLabel ok = new TextLabel("\u77e5\u9053\u4e86");
                ok.textColor = 0xb2826c;
                dialog.setSoftKeys(ok, null);
                dialog.setActions(null, null, null);
                dialog.show();
                dialog.setPosition(0, 248);
                return;
            }
            case 9: {
                if (seat == mySeatIndex) {
                    return;
                }
                waitingReply = false;
                ConfirmDialog dialog = new ConfirmDialog(this, 0, 248, 240, 52,
                        "\u662f\u5426\u540c\u610f\u5bf9\u65b9\u6c42\u548c\uff1f", this);
                TextLabel yes = new TextLabel("\u662f");
                yes.textColor = 0xb2826c;
                TextLabel no = new TextLabel("\u5426");
                no.textColor = 0xb2826c;
                dialog.setSoftKeys(yes, no);
                dialog.setActions(agreeDrawLabel, null, refuseDrawLabel);
                dialog.blocking = true;
                dialog.autoCloseSeconds = 10L;
                dialog.cancelAction = refuseDrawLabel;
                dialog.show();
                dialog.setPosition(0, 248);
                return;
            }
            case 11: {
                if (seat == mySeatIndex) {
                    return;
                }
                waitingReply = false;
                removePopup(currentPrompt);
                ConfirmDialog dialog = new ConfirmDialog(this, 0, 248, 240, 52,
                        "\u5bf9\u65b9\u4e0d\u540c\u610f\u548c\u68cb!", this);
                TextLabel ok = new TextLabel("\u77e5\u9053\u4e86");
                ok.textColor = 0xb2826c;
                dialog.setSoftKeys(ok, null);
                dialog.setActions(null, null, null);
                dialog.show();
                dialog.setPosition(0, 248);
                return;
            }
            default:
                break;
        }
        // Second stage. Events 4 to 6 raise the four-rule and swap prompts for the seat that must
        // act, 7 rolls moves back, and the result events end the round.
        switch (lastEvent) {
            case 4:
                // Black (seat == blackSeat) chooses two points at four stones.
                if (roundActive && mySeatIndex == blackSeat) {
                    pendingTarget[0] = -1;
                    pendingTarget[1] = -1;
                    showSelectTwoPoints(true);
                }
                break;
            case 5:
                // White (seat != blackSeat) is offered the swap.
                if (roundActive && mySeatIndex != blackSeat) {
                    showSwapPrompt(true);
                }
                break;
            case 6:
                if (roundActive && mySeatIndex != blackSeat) {
                    showRemoveOpponentPiece(true);
                }
                break;
            case 7:
                clearMarks();
                // For event 7, x2 carries the move count to return to; with 9 moves and x2 = 7,
                // two stones are taken back. An out-of-range x2 returns without running the tail.
                if (x2 >= 0 && x2 <= board.moveCount) {
                    // Take back moves until the board is back at the requested move count.
                    while (x2 < board.moveCount && isMoveAccepted(undoMove())) {}
                    if (roundActive) {
                        turn = isWhiteToMove() ? (byte) (1 - blackSeat) : blackSeat;
                    }
                    break;
                }
                return;
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 16:
                showRoundResult(lastEvent, seat);
                if (lastEvent == 16 && isOnBoard(x1, y1)) {
                    markWinningLine(x1, y1);
                }
                break;
            default:
                break;
        }
        if (turn == selfPlayer.seatIndex) {
            startMoveTimer();
        } else {
            stopMoveTimer();
        }
        // Rule prompts are recomputed from the board position. Once a swap message has been seen,
        // the swap check is forced off.
        if (roundActive) {
            showSelectTwoPoints(checkMoveRules(isPlayingWhite(), 0));
            swapPending = tradeRequested ? false : checkMoveRules(isPlayingWhite(), 1);
            showSwapPrompt(swapPending);
            showRemoveOpponentPiece(checkMoveRules(isPlayingWhite(), 2));
        }
        // canUndo needs a stone of this seat's colour (bit 1 for white, bit 2 for black) and fewer
        // than 10 undo requests.
        canUndo = false;
        int mask = isPlayingWhite() ? 1 : 2;
        for (int i = 0; i < 15; i++) {
            for (int j = 0; j < 15; j++) {
                if ((board.cells[i][j] & mask) > 0) {
                    canUndo = undoCount < 10;
                    break;
                }
            }
        }
    }

    /**
     * Shows the result of a finished round and resets for the next one. Its only caller passes
     * events 8–13 or 16, so for seat 0 or 1 resultCase ends up in 1..10.
     */
    private void showRoundResult(byte event, byte seat) {
        AppController.showScreen(this);
        stopReadyTimer();
        // showScreen and stopReadyTimer have already run; a seat other than 0 or 1 leaves the
        // round state untouched.
        if (seat != 0 && seat != 1) {
            return;
        }
        int resultCase = 0;
        if (event == 8) {
            resultCase = 1;
        } else if (event == 9) {
            resultCase = 2;
        } else if (event == 10) {
            resultCase = 3;
        } else if (event == 16) {
            // (seat + blackSeat) is even only when seat is the black seat; for example, seat 1 with
            // blackSeat 1 gives 2. For 16 the named seat won, while for 13 and 11 it lost.
            if (0 == (seat + blackSeat) % 2) {
                resultCase = 4;
            } else {
                resultCase = 5;
            }
        } else if (event == 12) {
            resultCase = 6;
        } else if (event == 13) {
            if (0 == (seat + blackSeat) % 2) {
                resultCase = 7;
            } else {
                resultCase = 8;
            }
        } else if (event == 11) {
            if (0 == (seat + blackSeat) % 2) {
                resultCase = 9;
            } else {
                resultCase = 10;
            }
        }
        // Text ids are listed in resultCase order, so texts[resultCase - 1] is the message for that
        // case and both lists must change together.
        String[] texts = SafeBrowserView.loadTexts(new int[]{5, 4, 3, 1, 0, 11, 10, 9, 8, 6});
        String s = texts[resultCase - 1];
        // Cases 1, 2, 3, 5, 7 and 9 credit the white seat, 4, 8 and 10 the black seat, and 6 is a
        // draw. The panel gets 1 when this seat won, -1 when it lost and 0 for a draw, and the
        // winner's winCount rises. Event 13 with seat 0 and blackSeat 0 gives case 7, so a white
        // player here gets 1.
        switch (resultCase) {
            case 1:
            case 2:
            case 3:
            case 5:
            case 7:
            case 9:
                if (isPlayingWhite()) {
                    gameOverScreen = new GameOverScreen(this, 15, 85, 210, 210, (byte) 1, s, this);
                    gameOverScreen.setSoftKeys(exitIcon, continueIcon);
                    gameOverScreen.setCenterButton(changeTableIcon);
                    gameOverScreen.setTargets(exitButton, changeTableButton, continueLabel);
                    gameOverScreen.show();
                    gameOverScreen.setPosition(15, 85);
                    selfPlayer.winCount++;
                    break;
                }
                gameOverScreen = new GameOverScreen(this, 15, 85, 210, 210, (byte) -1, s, this);
                gameOverScreen.setSoftKeys(exitIcon, continueIcon);
                gameOverScreen.setCenterButton(changeTableIcon);
                gameOverScreen.setTargets(exitButton, changeTableButton, continueLabel);
                gameOverScreen.show();
                gameOverScreen.setPosition(15, 85);
                opponentPlayer.winCount++;
                break;
            case 4:
            case 8:
            case 10:
                if (isPlayingWhite()) {
                    gameOverScreen = new GameOverScreen(this, 15, 85, 210, 210, (byte) -1, s, this);
                    gameOverScreen.setSoftKeys(exitIcon, continueIcon);
                    gameOverScreen.setCenterButton(changeTableIcon);
                    gameOverScreen.setTargets(exitButton, changeTableButton, continueLabel);
                    gameOverScreen.show();
                    gameOverScreen.setPosition(15, 85);
                    opponentPlayer.winCount++;
                    break;
                }
                gameOverScreen = new GameOverScreen(this, 15, 85, 210, 210, (byte) 1, s, this);
                gameOverScreen.setSoftKeys(exitIcon, continueIcon);
                gameOverScreen.setCenterButton(changeTableIcon);
                gameOverScreen.setTargets(exitButton, changeTableButton, continueLabel);
                gameOverScreen.show();
                gameOverScreen.setPosition(15, 85);
                selfPlayer.winCount++;
                break;
            case 6:
                gameOverScreen = new GameOverScreen(this, 15, 85, 210, 210, (byte) 0, s, this);
                gameOverScreen.setSoftKeys(exitIcon, continueIcon);
                gameOverScreen.setCenterButton(changeTableIcon);
                gameOverScreen.setTargets(exitButton, changeTableButton, continueLabel);
                gameOverScreen.show();
                gameOverScreen.setPosition(15, 85);
                break;
            default:
                break;
        }
        // After any valid result the round state is cleared, turn becomes 2, and blackSeat flips
        // so the other seat plays black next round.
        resetPlayerStates((byte) 2);
        resetGame();
        refreshMenu();
        setSoftKeys(menuIcon, raiseHandIcon);
        turn = 2;
        if (turn == selfPlayer.seatIndex) {
            startMoveTimer();
        } else {
            stopMoveTimer();
        }
        roundActive = false;
        selectingTwoPoints = false;
        removingOpponentPiece = false;
        // Each finished round uses up one owed game until the count reaches 0.
        if (unfinishedGames > 0) {
            unfinishedGames--;
            saveData();
        }
        playerReady[0] = false;
        playerReady[1] = false;
        pendingTarget[0] = -1;
        pendingTarget[1] = -1;
        blackSeat = (byte) (1 - blackSeat);
    }

    /**
     * Sets status 2 on each occupied seat.
     */
    private void resetPlayerStates(byte state) {
        for (int i = 0; i < seats.length; i++) {
            if (seats[i] != null) {
                seats[i].status = 2;
            }
        }
    }

    /**
     * Puts the cursor back on the centre point, clears the round state and ends the round in the
     * superclass. Board cells are cleared separately by initUi.
     */
    private void resetGame() {
        board.cursor[0] = 7;
        board.cursor[1] = 7;
        resetBoardState();
        lastTickTime = System.currentTimeMillis();
        super.endRound();
    }

    /**
     * Clears the clocks, the counters (saved at once) and every round flag, but leaves the board
     * cells alone.
     */
    private void resetBoardState() {
        selfSecondsLeft = 0;
        opponentSecondsLeft = 0;
        undoCount = 0;
        drawCount = 0;
        saveData();
        removingOpponentPiece = false;
        selectingTwoPoints = false;
        roundActive = false;
        waitingReply = false;
        canUndo = false;
        canDraw = false;
        swapPending = false;
        tradeRequested = false;
    }

    /**
     * Works out the three opening-rule prompts from the move count. Kind 0 is black choosing two
     * points at 4 moves, kind 1 is white's swap at 3 moves, and kind 2 is white's removal at 5
     * moves, which also needs more than one highlighted (bit 4) cell. Any other kind returns the
     * removal result.
     */
    private boolean checkMoveRules(boolean white, int kind) {
        boolean selectTwo = false;
        boolean swap = false;
        boolean remove = false;
        if (threeRule > 0 && white && 3 == board.moveCount) {
            swap = true;
        }
        if (fourRule > 0) {
            if (!white && 4 == board.moveCount) {
                selectTwo = true;
            }
            if (white && 5 == board.moveCount) {
                // After black's paired placement both stones carry bit 4, so the count reaches 2.
                // Once white has removed one, only 1 remains and the prompt stays off.
                int marked = 0;
                for (int i = 0; i < 15; i++) {
                    for (int j = 0; j < 15; j++) {
                        if ((board.cells[i][j] & 4) > 0 && ++marked > 1) {
                            remove = true;
                            break;
                        }
                    }
                }
            }
        }
        if (kind == 0) {
            return selectTwo;
        }
        if (kind == 1) {
            return swap;
        }
        return remove;
    }

    public final boolean isPlayingWhite() {
        // Callers pass this wherever a white flag is expected, so it is true when this seat plays
        // white. blackSeat holds the seat that plays black.
        if (mySeatIndex != blackSeat) {
            return true;
        }
        return false;
    }

    /**
     * Empties every cell carrying bit 8, which marks the provisional first point of a two-point
     * selection (value 14).
     */
    private void clearMarks() {
        for (int i = 0; i < 15; i++) {
            for (int j = 0; j < 15; j++) {
                if ((board.cells[i][j] & 8) > 0) {
                    board.cells[i][j] = 0;
                }
            }
        }
    }

    /**
     * Each of the three prompt helpers sets its flag and, when true, shows a two-second notice in
     * a frame at y 240.
     */
    private void showSelectTwoPoints(boolean selecting) {
        selectingTwoPoints = selecting;
        if (selectingTwoPoints) {
            TimeoutTimer timer = new TimeoutTimer(this);
            timer.setPosition(0, 240);
            timer.addChild(new FramePanel(0, 0, 240, 60, this));
            TextLabel text = new TextLabel();
            text.setPosition(5, 5);
            text.setText("\u8bf7\u9009\u62e9\u4e24\u4e2a\u70b9", 230, false);
            text.setAlignment(Graphics.HCENTER);
            text.textColor = 0xb2826c;
            timer.addChild(text);
            addChild(timer);
            timer.timeout = 2000;
            timer.start();
        }
    }

    private void showRemoveOpponentPiece(boolean removing) {
        removingOpponentPiece = removing;
        if (removingOpponentPiece) {
            TimeoutTimer timer = new TimeoutTimer(this);
            timer.setPosition(0, 240);
            timer.addChild(new FramePanel(0, 0, 240, 60, this));
            TextLabel text = new TextLabel();
            text.setPosition(5, 5);
            text.setText("\u8bf7\u63d0\u53bb\u5bf9\u65b9\u4e00\u5b50", 230, false);
            text.setAlignment(Graphics.HCENTER);
            text.textColor = 0xb2826c;
            timer.addChild(text);
            addChild(timer);
            timer.timeout = 2000;
            timer.start();
        }
    }

    private void showSwapPrompt(boolean pending) {
        swapPending = pending;
        if (swapPending) {
            TimeoutTimer timer = new TimeoutTimer(this);
            timer.setPosition(0, 240);
            timer.addChild(new FramePanel(0, 0, 240, 60, this));
            TextLabel text = new TextLabel();
            text.setPosition(5, 5);
            text.setText("\u662f\u5426\u4e0e\u5bf9\u65b9\u9ed1\u767d\u4ea4\u6362?", 230, false);
            text.setAlignment(Graphics.HCENTER);
            text.textColor = 0xb2826c;
            timer.addChild(text);
            addChild(timer);
            timer.timeout = 2000;
            timer.start();
        }
    }

    /**
     * Rebuilds the board by replaying the staged history with the same placement code used in live
     * play. It then restores turn, the move timer, undo and draw availability and any pending
     * request dialog, and finally refreshes the menu.
     */
    private void applySnapshot() {
        // A nonzero snapshotActive means the snapshot is of a round in progress. Both seats then
        // count as ready.
        roundActive = snapshotActive > 0;
        if (roundActive) {
            if (playerReady == null) {
                playerReady = new boolean[2];
            }
            playerReady[0] = true;
            playerReady[1] = true;
        } else {
            // Between rounds, a seat whose staged flag is 1 is marked ready, and any other present
            // seat gets status 2.
            if (snapshotReady[0] == 1) {
                playerReady[0] = true;
            } else if (findPlayerBySeat((short) 0, seats) != null) {
                findPlayerBySeat((short) 0, seats).status = 2;
            }
            if (snapshotReady[1] == 1) {
                playerReady[1] = true;
            } else if (findPlayerBySeat((short) 1, seats) != null) {
                findPlayerBySeat((short) 1, seats).status = 2;
            }
        }
        firstMoveRule = snapshotFirstMoveRule;
        fourRule = snapshotFourRule;
        threeRule = snapshotThreeRule;
        byte[] codes = new byte[300];
        byte[] whiteFlags = new byte[300];
        byte[] x1Values = new byte[300];
        byte[] x2Values = new byte[300];
        byte[] y1Values = new byte[300];
        byte[] y2Values = new byte[300];
        // Only slots below min(historyLength, 300) are filled. For example, historyOffset 0 with
        // historyLength 40 copies slots 0..39 of this block.
        int end = Math.min(historyLength, codes.length);
        for (int i = 0; i < 128; i++) {
            int index = i + historyOffset;
            if (index < 0 || index >= end) {
                continue;
            }
            codes[index] = eventCodes[i];
            whiteFlags[index] = whites[i];
            x1Values[index] = x1s[i];
            y1Values[index] = y1s[i];
            x2Values[index] = x2s[i];
            y2Values[index] = y2s[i];
        }
        // Replay the recorded events once the last block has arrived.
        if (historyOffset + 128 > historyLength) {
            for (int i = 0; i < end; i++) {
                boolean bWhite = whiteFlags[i] > 0;
                byte eventCode = codes[i];
                byte x1 = x1Values[i];
                byte y1 = y1Values[i];
                byte x2 = x2Values[i];
                byte y2 = y2Values[i];
                System.out.println(new StringBuffer().append("bWhite:").append(bWhite).append(" focode:")
                        .append(eventCode).append(" x1:").append(x1).append(" y1:").append(y1).append(" x2:").append(x2)
                        .append(" y2:").append(y2).toString());
                // Event codes: 0 is a single stone, 1 black's pair, 2 a removal, 3 a swap, 4
                // clears waitingReply, 5 also ends the local round, and 7 an accepted undo.
                switch (eventCode) {
                    case 0:
                        tryPlacePiece(x1, y1, bWhite, -1, -1);
                        break;
                    case 1:
                        tryPlacePiece(x1, y1, bWhite, x2, y2);
                        break;
                    case 2:
                        tryCapture(x1, y1);
                        break;
                    case 3:
                        blackSeat = (byte) (1 - blackSeat);
                        break;
                    case 4:
                        if (roundActive) {
                            waitingReply = false;
                        }
                        break;
                    case 5:
                        if (roundActive) {
                            waitingReply = false;
                            roundActive = false;
                        }
                        break;
                    case 7:
                        System.out.println(new StringBuffer().append("prBWhite==bWhite:").append(prevWhite == bWhite)
                                .toString());
                        // An undo event that follows an event of the other colour takes back two
                        // stones, otherwise one. A white undo that follows a black stone removes
                        // that stone and white's previous one.
                        if (eventCount > 0 && prevWhite != bWhite) {
                            undoMove();
                            undoMove();
                            break;
                        }
                        undoMove();
                        break;
                    default:
                        break;
                }
                prevWhite = bWhite;
                eventCount++;
            }
            // turn is rebuilt from parity: white to move gives the white seat, 1 - blackSeat.
            turn = isWhiteToMove() ? (byte) (1 - blackSeat) : blackSeat;
            if (turn == selfPlayer.seatIndex) {
                startMoveTimer();
            } else {
                stopMoveTimer();
            }
            canUndo = false;
            if (roundActive) {
                int mask = isPlayingWhite() ? 1 : 2;
                for (int i = 0; i < 15; i++) {
                    for (int j = 0; j < 15; j++) {
                        if ((board.cells[i][j] & mask) > 0) {
                            canUndo = undoCount < 10;
                            break;
                        }
                    }
                }
                canDraw = true;
                // The swap prompt is shown only when the rules allow it and the history ends with
                // a swap event.
                boolean lastWasSwap = end > 0 && codes[end - 1] == 3;
                boolean remove = checkMoveRules(isPlayingWhite(), 2);
                showRemoveOpponentPiece(remove);
                // The replayed pair placement set pendingTarget, so the cursor starts on black's
                // second stone.
                if (remove) {
                    board.cursor[0] = pendingTarget[0];
                    board.cursor[1] = pendingTarget[1];
                }
                showSelectTwoPoints(checkMoveRules(isPlayingWhite(), 0));
                showSwapPrompt(checkMoveRules(isPlayingWhite(), 1) && lastWasSwap);
                // == binds tighter than !=, so this reads (whiteFlags[end - 1] == 1) !=
                // isPlayingWhite(). The pending request must come from the other colour.
                if (end > 0 && codes[end - 1] == 6 && whiteFlags[end - 1] == 1 != isPlayingWhite()) {
                    ConfirmDialog dialog = new ConfirmDialog(this, 0, 248, 240, 52,
                            "\u662f\u5426\u540c\u610f\u5bf9\u65b9\u6094\u68cb\uff1f", this);
                    TextLabel yes = new TextLabel("\u662f");
                    yes.textColor = 0xb2826c;
                    TextLabel no = new TextLabel("\u5426");
                    no.textColor = 0xb2826c;
                    dialog.setSoftKeys(yes, no);
                    dialog.setActions(agreeUndoLabel, null, refuseUndoLabel);
                    dialog.blocking = true;
                    dialog.autoCloseSeconds = 10L;
                    dialog.cancelAction = refuseUndoLabel;
                    dialog.show();
                    dialog.setPosition(0, 248);
                } else if (end > 0 && codes[end - 1] == 9 && whiteFlags[end - 1] == 1 != isPlayingWhite()) {
                    ConfirmDialog dialog = new ConfirmDialog(this, 0, 248, 240, 52,
                            "\u662f\u5426\u540c\u610f\u5bf9\u65b9\u6c42\u548c\uff1f", this);
                    TextLabel yes = new TextLabel("\u662f");
                    yes.textColor = 0xb2826c;
                    TextLabel no = new TextLabel("\u5426");
                    no.textColor = 0xb2826c;
                    dialog.setSoftKeys(yes, no);
                    dialog.setActions(agreeDrawLabel, null, refuseDrawLabel);
                    dialog.blocking = true;
                    dialog.autoCloseSeconds = 10L;
                    dialog.cancelAction = refuseDrawLabel;
                    dialog.show();
                    dialog.setPosition(0, 248);
                }
                if (undoCount == 10 && canUndo) {
                    canUndo = false;
                }
                if (drawCount == 10 && canDraw) {
                    canDraw = false;
                }
            }
        }
        refreshMenu();
    }

    /**
     * Counts down the clock of the seat to move by at most one second per call. With lastTickTime
     * 2500 ms behind, one call takes a second and leaves it 1500 ms behind, so the next call takes
     * another. Nothing runs between rounds or while the result panel is on top.
     */
    public final void tick() {
        super.tick();
        if (isRoundRunning() && !(getLastPopup() instanceof GameOverScreen)) {
            if (turn == selfPlayer.seatIndex) {
                if (selfSecondsLeft == 0) {
                    return;
                }
                if (System.currentTimeMillis() - lastTickTime > 1000L) {
                    selfSecondsLeft--;
                    lastTickTime += 1000L;
                }
                // When this seat's clock reaches 0 the timeout action is sent; later calls return
                // early while it stays at 0.
                if (selfSecondsLeft == 0) {
                    performAction(blackSeat != mySeatIndex, (byte) 5, (byte) 0, (byte) 0, (byte) 0, (byte) 0);
                }
                // Separately, the 90-second limit from startMoveTimer also ends the round once it
                // reaches 0.
                if (moveTimerActive && 90L - (System.currentTimeMillis() - moveTimerStart) / 1000L <= 0L) {
                    performAction(blackSeat != mySeatIndex, (byte) 5, (byte) 0, (byte) 0, (byte) 0, (byte) 0);
                    return;
                }
            } else if (opponentPlayer != null && turn == opponentPlayer.seatIndex) {
                // At 0 the opponent's clock stops, but lastTickTime keeps advancing so no backlog
                // builds up.
                if (opponentSecondsLeft == 0) {
                    if (System.currentTimeMillis() - lastTickTime > 1000L) {
                        lastTickTime += 1000L;
                    }
                    return;
                }
                if (System.currentTimeMillis() - lastTickTime > 1000L) {
                    opponentSecondsLeft--;
                    lastTickTime += 1000L;
                }
            }
        }
    }

    public final void handleSeatEvent(SeatedPlayer player, byte seat, int playerId) {
        boolean wasPlaying = false;
        // isRoundRunning() is read before super changes anything. If it held, the round state is
        // cleared much as showRoundResult does after a result.
        if (isRoundRunning()) {
            wasPlaying = true;
        }
        super.handleSeatEvent(player, seat, playerId);
        // This seat's win count is zeroed on every seat event.
        selfPlayer.winCount = 0;
        if (wasPlaying) {
            initUi();
            resetPlayerStates((byte) 2);
            board.cursor[0] = 7;
            board.cursor[1] = 7;
            resetBoardState();
            lastTickTime = System.currentTimeMillis();
            refreshMenu();
            setSoftKeys(menuIcon, raiseHandIcon);
            turn = 2;
            roundActive = false;
            selectingTwoPoints = false;
            removingOpponentPiece = false;
            playerReady[0] = false;
            playerReady[1] = false;
            pendingTarget[0] = -1;
            pendingTarget[1] = -1;
        }
    }

    /**
     * When the other seat reaches status 3 while this seat has more than 10 seconds left,
     * lastTickTime is reset, an alert tune plays, and the device vibrates for 300 ms if vibration
     * is enabled.
     */
    public final void setSeatReady(byte slotIndex, int playerId, SeatedPlayer player) {
        super.setSeatReady(slotIndex, playerId, player);
        if (player.seatIndex != mySeatIndex && player.status == 3 && selfSecondsLeft > 10) {
            lastTickTime = System.currentTimeMillis();
            SoundPlayer.playMusic("/du.mid", 1, true);
            if (SettingsScreen.vibrationEnabled) {
                AppController.getInstance().getDisplay().vibrate(300);
            }
        }
    }

    public final void refreshMenu() {
        super.refreshMenu();
        // While the info panel is open between rounds, the left soft key kicks the other player.
        if (!isRoundRunning() && opponentPlayer != null && getLastPopup() instanceof PlayerInfoPanel) {
            setSoftKeys(kickLabel, null);
            return;
        }
        // Before the round the right target is raiseHandButton, unless this seat already has
        // status 3. Otherwise it is chatIcon, which opens chat.
        if (!isRoundRunning() && selfPlayer.status != 3) {
            setSoftKeys(menuIcon, raiseHandButton);
            return;
        }
        setSoftKeys(menuIcon, chatIcon);
    }

    /**
     * Handles widget events the superclass declines, and returns true for every source whether or
     * not a branch matched.
     */
    public final boolean dispatchEvent(Object source, Widget widget) {
        if (super.dispatchEvent(source, widget)) {
            return true;
        }
        if (source == menuIcon) {
            if (isRoundRunning()) {
                ChessMenu menu = new ChessMenu(this, 0, 205, 240, 100, this);
                menu.actions = new Widget[]{infoButton, changeTableButton, chatButton, undoLabel, drawLabel,
                        surrenderLabel, gameSettingsButton, helpButton, backButton};
                // Undo is offered once this seat could have a stone to take back: after 1 move for
                // black and after 2 for white.
                if (board.moveCount > 0) {
                    boolean undoEnabled = false;
                    if (blackSeat == selfPlayer.seatIndex) {
                        undoEnabled = true;
                    } else if (board.moveCount >= 2) {
                        undoEnabled = true;
                    }
                    // Entries pair with actions by index. Index 1 (changeTableButton) stays
                    // off while the round runs.
                    menu.slotEnabled = new boolean[]{true, false, true, undoEnabled, true, true, true, true, true};
                } else {
                    menu.slotEnabled = new boolean[]{true, false, true, false, true, true, true, true, true};
                }
                menu.show();
                menu.setPosition(0, 205);
            } else {
                ChessMenu menu = new ChessMenu(this, 0, 205, 240, 100, this);
                menu.actions = new Widget[]{infoButton, changeTableButton, chatButton, undoLabel, drawLabel,
                        surrenderLabel, gameSettingsButton, helpButton, backButton};
                // Between rounds, undo, draw and surrender (indices 3 to 5) are off and changing
                // table is on.
                menu.slotEnabled = new boolean[]{true, true, true, false, false, false, true, true, true};
                menu.show();
                menu.setPosition(0, 205);
            }
        } else if (source == drawLabel) {
            // Each click counts before the limit check, so the eleventh shows the limit dialog
            // instead of sending. The tenth still sends and turns canDraw off.
            if (!waitingReply && roundActive) {
                drawCount++;
                saveData();
                if (drawCount <= 10) {
                    performAction(isPlayingWhite(), (byte) 9, (byte) 0, (byte) 0, (byte) 0, (byte) 0);
                    if (drawCount == 10) {
                        canDraw = false;
                    }
                    currentPrompt = new ConfirmDialog(this, 0, 248, 240, 52, "\u6b63\u5728\u7b49\u5f85\u54cd\u5e94...",
                            this);
                    currentPrompt.blocking = true;
                    currentPrompt.setSoftKeys(null, null);
                    currentPrompt.show();
                    currentPrompt.setPosition(0, 248);
                } else {
                    ConfirmDialog dialog = new ConfirmDialog(this, 0, 248, 240, 52,
                            "\u5df2\u5230\u8fbe\u548c\u68cb\u9650\u5236\u7684\u6b21\u6570\uff01", this);
                    TextLabel ok = new TextLabel("\u77e5\u9053\u4e86");
                    ok.textColor = 0xb2826c;
                    dialog.setSoftKeys(ok, null);
                    dialog.show();
                    dialog.setPosition(0, 248);
                }
            }
        } else if (source == undoLabel) {
            // Undo counts the same way. Result 15 means the request went out, and a blocking wait
            // dialog stays up until a reply closes it.
            undoCount++;
            saveData();
            if (undoCount <= 10) {
                int result = performAction(blackSeat != mySeatIndex, (byte) 6, (byte) 0, (byte) 0, (byte) 0, (byte) 0);
                if (isMoveAccepted(result)) {
                    clearMarks();
                    if (board.moveCount == 0 || undoCount == 10) {
                        canUndo = false;
                    }
                    turn = blackSeat != mySeatIndex ? (byte) (1 - blackSeat) : blackSeat;
                    mySeatIndex = turn;
                    if (turn == selfPlayer.seatIndex) {
                        startMoveTimer();
                    } else {
                        stopMoveTimer();
                    }
                    showSwapPrompt(threeRule > 0 && board.moveCount == 3);
                    showSelectTwoPoints(fourRule > 0 && board.moveCount == 4);
                    showRemoveOpponentPiece(fourRule > 0 && board.moveCount == 5);
                }
                if (result == 15) {
                    currentPrompt = new ConfirmDialog(this, 0, 248, 240, 52, "\u6b63\u5728\u7b49\u5f85\u54cd\u5e94...",
                            this);
                    currentPrompt.blocking = true;
                    currentPrompt.setSoftKeys(null, null);
                    currentPrompt.show();
                    currentPrompt.setPosition(0, 248);
                }
            } else {
                ConfirmDialog dialog = new ConfirmDialog(this, 0, 248, 240, 52,
                        "\u5df2\u5230\u8fbe\u6094\u68cb\u9650\u5236\u7684\u6b21\u6570\uff01", this);
                TextLabel ok = new TextLabel("\u77e5\u9053\u4e86");
                ok.textColor = 0xb2826c;
                dialog.setSoftKeys(ok, null);
                dialog.show();
                dialog.setPosition(0, 248);
            }
        } else if (source == surrenderLabel) {
            // Surrender sends action 4, ends the local round and then sets waitingReply.
            performAction(isPlayingWhite(), (byte) 4, (byte) 0, (byte) 0, (byte) 0, (byte) 0);
            waitingReply = true;
        } else if (source == chatIcon) {
            super.dispatchEvent(chatButton, widget);
        } else if (source == agreeDrawLabel) {
            sendDrawReply(true);
        } else if (source == refuseDrawLabel) {
            sendDrawReply(false);
        } else if (source == agreeUndoLabel) {
            sendUndoReply(true);
        } else if (source == refuseUndoLabel) {
            sendUndoReply(false);
        } else if (source == agreeSwapLabel) {
            handleSwapReply(true);
        } else if (source == refuseSwapLabel) {
            handleSwapReply(false);
        } else if (source == continueLabel) {
            // Continue after a result restarts the clock reference and clears the board for the
            // next round.
            lastTickTime = System.currentTimeMillis();
            initUi();
        } else if (source == kickLabel) {
            sendKick(opponentPlayer.id);
        } else if (source == opponentRefusedUndo) {
            currentPrompt = new ConfirmDialog(this, 0, 248, 240, 52, "\u5bf9\u65b9\u62d2\u7edd\u6094\u68cb!", this);
            currentPrompt.blocking = true;
            TextLabel ok = new TextLabel("\u77e5\u9053\u4e86");
            ok.textColor = 0xb2826c;
            currentPrompt.setSoftKeys(ok, null);
            currentPrompt.show();
            currentPrompt.setPosition(0, 248);
        } else if (source == opponentRefusedDraw) {
            currentPrompt = new ConfirmDialog(this, 0, 248, 240, 52, "\u5bf9\u65b9\u62d2\u7edd\u548c\u68cb!", this);
            currentPrompt.blocking = true;
            TextLabel ok = new TextLabel("\u77e5\u9053\u4e86");
            ok.textColor = 0xb2826c;
            currentPrompt.setSoftKeys(ok, null);
            currentPrompt.show();
            currentPrompt.setPosition(0, 248);
        }
        return true;
    }

    /**
     * Replies with action 10 to agree or 11 to refuse; the requester's applyRemoteMove handles
     * both. Agreeing also sets waitingReply.
     */
    private void sendDrawReply(boolean agree) {
        sendMove(agree ? (byte) 10 : (byte) 11, 0, 0, 0, 0, selfSecondsLeft, (byte) 0, (byte) 0);
        waitingReply = agree;
    }

    /**
     * Replies with 7 to agree or 8 to refuse. On the requester's side, 7 closes the wait dialog
     * and 8 also shows the refusal.
     */
    private void sendUndoReply(boolean agree) {
        sendMove(agree ? (byte) 7 : (byte) 8, 0, 0, 0, 0, selfSecondsLeft, (byte) 0, (byte) 0);
    }

    /**
     * Accepting applies action 3, which returns 3 only at move 3 under threeRule. The former black
     * seat then moves and blackSeat flips. Declining sends nothing.
     */
    private void handleSwapReply(boolean agree) {
        if (agree && performAction(true, (byte) 3, (byte) 0, (byte) 0, (byte) 0, (byte) 0) == 3) {
            turn = blackSeat;
            if (turn == selfPlayer.seatIndex) {
                startMoveTimer();
            } else {
                stopMoveTimer();
            }
            blackSeat = (byte) (1 - blackSeat);
            swapPending = false;
        }
    }

    /**
     * Handles keys only during a round and only after the superclass declines them, and reports
     * every key as handled.
     */
    public final boolean handleKeyPress(int keyCode, int gameAction) {
        if (super.handleKeyPress(keyCode, gameAction)) {
            return true;
        }
        if (isRoundRunning()) {
            // Directions come from MIDP game actions or from keys 4, 6, 2, 8 and 5.
            if (gameAction == Canvas.LEFT || keyCode == Canvas.KEY_NUM4) {
                moveCursorBy((byte) 1);
            } else if (gameAction == Canvas.RIGHT || keyCode == Canvas.KEY_NUM6) {
                moveCursorBy((byte) 2);
            } else if (gameAction == Canvas.UP || keyCode == Canvas.KEY_NUM2) {
                moveCursorBy((byte) 3);
            } else if (gameAction == Canvas.DOWN || keyCode == Canvas.KEY_NUM8) {
                moveCursorBy((byte) 4);
            } else if (gameAction == Canvas.FIRE || keyCode == Canvas.KEY_NUM5) {
                // FIRE acts only on this seat's turn. In two-point mode the first press marks an
                // empty cell with 14 and stores it, and the second places both. In removal mode it
                // tries the stone under the cursor; otherwise it places a stone of the mover's
                // colour.
                if (turn == mySeatIndex) {
                    byte x = board.cursor[0];
                    byte y = board.cursor[1];
                    int result = 0;
                    swapPending = false;
                    if (selectingTwoPoints) {
                        if (board.cells[x][y] != 0) {
                            return true;
                        }
                        if (pendingTarget[0] == -1) {
                            pendingTarget[0] = x;
                            pendingTarget[1] = y;
                            if (isEmptyOnBoard(x, y)) {
                                clearHighlights();
                                board.cells[x][y] = 14;
                            }
                            return true;
                        }
                        // The pair is placed as black, with the new point as x,y and the stored
                        // point as x2,y2. performAction sends it only when this seat plays black.
                        result = performAction(false, (byte) 1, x, y, pendingTarget[0], pendingTarget[1]);
                        pendingTarget[0] = -1;
                        pendingTarget[1] = -1;
                        selectingTwoPoints = false;
                    } else if (removingOpponentPiece) {
                        // A successful removal returns at once without passing the turn, so white
                        // then places its own stone.
                        if (3 == performAction(true, (byte) 2, x, y, (byte) 0, (byte) 0)) {
                            removingOpponentPiece = false;
                            return true;
                        }
                    } else {
                        if (board.cells[x][y] != 0) {
                            return true;
                        }
                        result = performAction(blackSeat != turn, (byte) 0, x, y, (byte) 0, (byte) 0);
                    }
                    // Results 1 and 17 show the notices for the centre rule and the adjacency
                    // rule. Results 3 to 6 pass the turn; a win, forbidden move or full board
                    // leaves turn unchanged.
                    if (result == 1) {
                        TimeoutTimer timer = new TimeoutTimer(this);
                        timer.setPosition(0, 240);
                        timer.addChild(new FramePanel(0, 0, 240, 60, this));
                        TextLabel text = new TextLabel();
                        text.setPosition(5, 5);
                        text.setText("\u5fc5\u987b\u8d70\u5929\u5143", 230, false);
                        text.setAlignment(Graphics.HCENTER);
                        text.textColor = 0xb2826c;
                        timer.addChild(text);
                        addChild(timer);
                        timer.timeout = 2000;
                        timer.start();
                    } else if (result == 17) {
                        TimeoutTimer timer = new TimeoutTimer(this);
                        timer.setPosition(0, 240);
                        timer.addChild(new FramePanel(0, 0, 240, 60, this));
                        TextLabel text = new TextLabel();
                        text.setPosition(5, 5);
                        text.setText("\u5fc5\u987b\u8d70\u9ed1\u5b50\u65c1", 230, false);
                        text.setAlignment(Graphics.HCENTER);
                        text.textColor = 0xb2826c;
                        timer.addChild(text);
                        addChild(timer);
                        timer.timeout = 2000;
                        timer.start();
                    } else {
                        canUndo = undoCount < 10;
                        switch (result) {
                            case 3:
                            case 4:
                            case 5:
                            case 6:
                                turn = (byte) (1 - turn);
                                if (turn == selfPlayer.seatIndex) {
                                    startMoveTimer();
                                    break;
                                }
                                stopMoveTimer();
                                break;
                            default:
                                break;
                        }
                    }
                }
            } else if (keyCode == Canvas.KEY_NUM1) {
                moveCursorBy((byte) 1);
                moveCursorBy((byte) 3);
            } else if (keyCode == Canvas.KEY_NUM3) {
                moveCursorBy((byte) 2);
                moveCursorBy((byte) 3);
            } else if (keyCode == Canvas.KEY_NUM7) {
                moveCursorBy((byte) 1);
                moveCursorBy((byte) 4);
            } else if (keyCode == Canvas.KEY_NUM9) {
                moveCursorBy((byte) 2);
                moveCursorBy((byte) 4);
            }
        }
        return true;
    }

    private boolean isEmptyOnBoard(int x, int y) {
        if (x >= 0 && x < 15 && y >= 0 && y < 15 && board.cells[x][y] == 0) {
            return true;
        }
        return false;
    }

    /**
     * Clears bit 4, the latest-move highlight, from every cell.
     */
    private void clearHighlights() {
        for (int i = 0; i < 15; i++) {
            for (int j = 0; j < 15; j++) {
                board.cells[i][j] &= ~4;
            }
        }
    }

    /**
     * Applies one action for the given colour and returns a code: 0 rejected, 1 and 17 placement
     * notices, 3 to 6 accepted moves, 7 local undo, 8 to 10 forbidden black moves, 11 timeout, 12
     * full board or unsent draw request, 13 surrender, 14 draw request sent, 15 undo request sent,
     * 16 five in a row. While roundActive holds, moves of this seat's colour are also sent.
     */
    private int performAction(boolean white, byte action, byte x1, byte y1, byte x2, byte y2) {
        int result = -1;
        switch (action) {
            case 0:
                result = tryPlacePiece(x1, y1, white, -1, -1);
                SoundPlayer.playMusic("/five.mid", 1, true);
                if (roundActive && isMoveAccepted(result) && roundActive) {
                    int seconds;
                    // This is the clock value sent with a stone. 0 becomes 10, with countdownMode
                    // 7 becomes 10 as well, and 25 is sent unchanged.
                    if ((seconds = selfSecondsLeft) == 0 || countdownMode && seconds < 10) {
                        seconds = 10;
                        selfSecondsLeft = 10;
                    }
                    // Only stones of this seat's colour are sent, so remote moves applied here are
                    // not echoed back.
                    if (isPlayingWhite() && white || !isPlayingWhite() && !white) {
                        sendMove((byte) 0, x1, y1, board.moveCount, 0, seconds, (byte) 0, (byte) 0);
                    }
                }
                break;
            case 1:
                result = tryPlacePiece(x1, y1, white, x2, y2);
                if (roundActive && isMoveAccepted(result) && isPlayingWhite() == white) {
                    sendMove((byte) 1, x1, y1, x2, y2, 0, (byte) 0, (byte) 0);
                }
                break;
            case 2:
                result = 0;
                if (tryCapture(x1, y1)) {
                    result = 3;
                    if (roundActive && isMoveAccepted(3) && isPlayingWhite()) {
                        sendMove((byte) 2, x1, y1, 0, 0, 0, (byte) 0, (byte) 0);
                    }
                }
                break;
            case 3:
                result = 3;
                if (threeRule > 0 && 3 == board.moveCount && white) {
                    if (roundActive && isMoveAccepted(3)) {
                        sendMove((byte) 3, 0, 0, 0, 0, selfSecondsLeft, (byte) 0, (byte) 0);
                    }
                    break;
                }
                return 0;
            case 4:
                if (roundActive) {
                    sendMove((byte) 4, 0, 0, 0, 0, selfSecondsLeft, (byte) 0, (byte) 0);
                    waitingReply = false;
                    roundActive = false;
                }
                result = 13;
                break;
            case 5:
                if (roundActive) {
                    sendMove((byte) 5, 0, 0, 0, 0, 0, (byte) 0, (byte) 0);
                    waitingReply = false;
                    roundActive = false;
                }
                result = 11;
                break;
            case 6:
                result = 0;
                // Undo needs a stone of the requester's colour on the board: white needs 2 moves
                // and black 1.
                if (roundActive && board.moveCount >= (white ? 2 : 1) && !waitingReply) {
                    sendMove((byte) 6, 0, 0, 0, 0, selfSecondsLeft, (byte) 0, (byte) 0);
                    result = 15;
                }
                break;
            case 7:
                // Local undo takes stones back until the requesting colour is to move. With 5
                // moves and white asking, it goes to 4 (black to move) and then to 3.
                if (board.moveCount < (white ? 2 : 1)) {
                    return 0;
                }
                do {
                    if (0 == undoMove()) {
                        return 0;
                    }
                } while (isWhiteToMove() ? !white : white);
                // The remaining count decides whether an opening rule applies again: 5 at three
                // moves under threeRule, 4 at four moves under fourRule, otherwise 7.
                switch (board.moveCount) {
                    case 3:
                        result = threeRule > 0 ? 5 : 7;
                        return result;
                    case 4:
                        result = fourRule > 0 ? 4 : 7;
                        return result;
                    default:
                        result = 7;
                        return result;
                }
            case 9:
                if (roundActive && !waitingReply) {
                    sendMove((byte) 9, 0, 0, 0, 0, selfSecondsLeft, (byte) 0, (byte) 0);
                    result = 14;
                    break;
                }
                result = 12;
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * Removes one of black's paired stones. This works only at 5 moves under fourRule and only on
     * a cell carrying both the black bit and the highlight bit, and moveCount stays at 5.
     */
    private boolean tryCapture(int x, int y) {
        if (isOnBoard(x, y) && fourRule > 0 && board.moveCount == 5 && (board.cells[x][y] & 4) > 0
                && (board.cells[x][y] & 2) > 0) {
            board.cells[x][y] = 0;
            board.moveOrder[x][y] = 0;
            return true;
        }
        return false;
    }

    /**
     * Takes back every stone numbered moveCount (both stones of a pair share a number) and
     * highlights those numbered one lower. Returns 3, or 0 when the board is empty. With 5 moves,
     * the order-5 cells are cleared, the order-4 cells get bit 4, and the count drops to 4.
     */
    private int undoMove() {
        System.out.println(new StringBuffer().append("\u4e4b\u524dchessboard.shTotalMove:").append(board.moveCount)
                .toString());
        if (board.moveCount == 0) {
            return 0;
        }
        for (int i = 0; i < 15; i++) {
            for (int j = 0; j < 15; j++) {
                if (board.moveOrder[i][j] == board.moveCount) {
                    board.moveOrder[i][j] = 0;
                    board.cells[i][j] = 0;
                    System.out.println(new StringBuffer().append("i:").append(i).append("j:").append(j).toString());
                }
                if (board.moveCount - 1 > 0 && board.moveOrder[i][j] == board.moveCount - 1) {
                    board.cells[i][j] |= 4;
                }
            }
        }
        board.moveCount--;
        System.out.println(new StringBuffer().append("\u4e4b\u540echessboard.shTotalMove:").append(board.moveCount)
                .toString());
        return 3;
    }

    /**
     * The accepted codes are 3 to 13 and 16; 0, 1, 14, 15, 17 and -1 are not.
     */
    private static boolean isMoveAccepted(int result) {
        if (result != 3 && result != 4 && result != 5 && result != 6 && result != 7 && result != 8 && result != 9
                && result != 10 && result != 11 && result != 12 && result != 13 && result != 16) {
            return false;
        }
        return true;
    }

    /**
     * Checks the cell and the colour to move (odd counts are white's), then applies the opening
     * rules and the win or forbidden-move checks. White stones are stored as 5 and black as 6,
     * each carrying bit 4 as the latest-move highlight. An x2 of -1 means a single stone.
     */
    private int tryPlacePiece(int x, int y, boolean white, int x2, int y2) {
        if (!isEmptyOnBoard(x, y)) {
            return 0;
        }
        if (isWhiteToMove()) {
            if (!white) {
                return 0;
            }
        } else if (white) {
            return 0;
        }
        // A pair is legal only for black at 4 moves under fourRule. Both stones get 6 and share
        // order 5, and the pair is kept in pendingMove and pendingTarget for the removal step.
        if (x2 != -1) {
            if (!white && board.moveCount == 4 && fourRule > 0 && isOnBoard(x2, y2)) {
                clearHighlights();
                board.cells[x][y] = 6;
                board.cells[x2][y2] = 6;
                board.moveCount++;
                board.moveOrder[x][y] = board.moveCount;
                board.moveOrder[x2][y2] = board.moveCount;
                pendingMove[0] = (byte) x;
                pendingMove[1] = (byte) y;
                pendingTarget[0] = (byte) x2;
                pendingTarget[1] = (byte) y2;
                return 6;
            }
            return 0;
        }
        if (white) {
            // Under threeRule, white's first stone must touch black's stone. With black at 7,7,
            // 8,6 is allowed and 9,7 returns 17. Setting i and j to 16 ends both loops at the
            // first black cell.
            if (board.moveCount == 1 && threeRule > 0) {
                int blackX = 7;
                int blackY = 7;
                for (int i = 0; i < 15; i++) {
                    for (int j = 0; j < 15; j++) {
                        if ((board.cells[i][j] & 2) > 0) {
                            blackX = i;
                            blackY = j;
                            i = 16;
                            j = 16;
                        }
                    }
                }
                if (x < blackX - 1 || x > blackX + 1 || y < blackY - 1 || y > blackY + 1) {
                    return 17;
                }
            }
            clearHighlights();
            board.cells[x][y] = 5;
            board.moveCount++;
            board.moveOrder[x][y] = board.moveCount;
            // White has no forbidden moves; five or more in a row returns 16.
            if (!checkFiveInLine(x, y, board.cells) && !checkOverline(x, y, board.cells)) {
                // Result 4 tells the caller that black must now place a pair.
                if (board.moveCount == 4 && fourRule > 0) {
                    return 4;
                }
                return 3;
            }
            return 16;
        }
        // With firstMoveRule, black's opening stone must be on the centre point 7,7. Result 1 lets
        // handleKeyPress tell the player, and nothing is placed.
        if (board.moveCount == 0 && firstMoveRule > 0 && (x != 7 || y != 7)) {
            return 1;
        }
        // Under fourRule black's fifth stone must come as a pair, so a single stone is refused.
        if (board.moveCount == 4 && fourRule > 0) {
            return 0;
        }
        // Under threeRule black's second stone (move 3) returns 5 for the swap offer without
        // testing for a line.
        if (board.moveCount == 2 && threeRule > 0) {
            clearHighlights();
            board.cells[x][y] = 6;
            board.moveCount++;
            board.moveOrder[x][y] = board.moveCount;
            return 5;
        }
        clearHighlights();
        int result;
        // With rule off, black also wins with six or more in a row.
        if (rule <= 0) {
            board.cells[x][y] = 6;
            board.moveCount++;
            board.moveOrder[x][y] = board.moveCount;
            if (checkFiveInLine(x, y, board.cells) || checkOverline(x, y, board.cells)) {
                return 16;
            }
            result = 3;
        } else {
            board.cells[x][y] = 6;
            board.moveCount++;
            board.moveOrder[x][y] = board.moveCount;
            if (checkFiveInLine(x, y, board.cells)) {
                return 16;
            }
            // evaluatePosition tests an empty cell and leaves it empty, so the stone is put back after
            board.cells[x][y] = 0;
            result = evaluatePosition(x, y, board.cells);
            board.cells[x][y] = 6;
        }
        // A plain move that fills all 225 cells returns 12.
        if (3 == result && board.moveCount == 225) {
            result = 12;
        }
        return result;
    }

    /**
     * For each of four directions, slides a five-cell window over every start from 4 before the
     * stone to the stone itself. A window counts when all five cells share the stone's colour and
     * neither six-cell window starting one earlier or at the same cell is full, so exactly five
     * wins. With stones in column x at y 3 to 7 and y 2 and 8 empty, the window starting at y 3
     * succeeds.
     */
    private boolean checkFiveInLine(int x, int y, short[][] cells) {
        if (!isOnBoard(x, y)) {
            return false;
        }
        int color = cells[x][y] & 3;
        if (1 != color && 2 != color) {
            return false;
        }
        for (int k = -4; k <= 0; k++) {
            if (lineHasPieces(x, y + k, color, 0, 1, 5, cells) && !lineHasPieces(x, y + k - 1, color, 0, 1, 6, cells)
                    && !lineHasPieces(x, y + k, color, 0, 1, 6, cells)) {
                return true;
            }
            if (lineHasPieces(x + k, y + k, color, 1, 1, 5, cells)
                    && !lineHasPieces(x + k - 1, y + k - 1, color, 1, 1, 6, cells)
                    && !lineHasPieces(x + k, y + k, color, 1, 1, 6, cells)) {
                return true;
            }
            if (lineHasPieces(x + k, y, color, 1, 0, 5, cells) && !lineHasPieces(x + k - 1, y, color, 1, 0, 6, cells)
                    && !lineHasPieces(x + k, y, color, 1, 0, 6, cells)) {
                return true;
            }
            if (lineHasPieces(x + k, y - k, color, 1, -1, 5, cells)
                    && !lineHasPieces(x + k - 1, y - k + 1, color, 1, -1, 6, cells)
                    && !lineHasPieces(x + k, y - k, color, 1, -1, 6, cells)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when any six-cell window through the stone, starting from 5 before it up to the stone,
     * is full of its colour.
     */
    private boolean checkOverline(int x, int y, short[][] cells) {
        if (!isOnBoard(x, y)) {
            return false;
        }
        int color = cells[x][y] & 3;
        if (1 != color && 2 != color) {
            return false;
        }
        for (int k = -5; k <= 0; k++) {
            if (lineHasPieces(x, y + k, color, 0, 1, 6, cells)) {
                return true;
            }
            if (lineHasPieces(x + k, y + k, color, 1, 1, 6, cells)) {
                return true;
            }
            if (lineHasPieces(x + k, y, color, 1, 0, 6, cells)) {
                return true;
            }
            if (lineHasPieces(x + k, y - k, color, 1, -1, 6, cells)) {
                return true;
            }
        }
        return false;
    }

    // Tries a black stone on an empty cell: 8 for six in a row, 9 for two fours, 10 for two open threes, else 3.
    private int evaluatePosition(int x, int y, short[][] cells) {
        if (isOnBoard(x, y) && cells[x][y] <= 0) {
            cells[x][y] = 2;
            int result = 3;
            if (checkOverline(x, y, cells)) {
                result = 8;
            } else {
                boolean doubleFour;
                if ((cells[x][y] & 3) == 2) {
                    int fours = 0;
                    boolean rowFour = false;
                    boolean diagFour = false;
                    boolean colFour = false;
                    boolean antiFour = false;
                    // A four is a five-cell window through the cell with exactly four black stones
                    // and no white one, unless a six-cell window starting one earlier or at the
                    // same cell holds five black stones. More than one four gives result 9.
                    for (int k = -4; k <= 0; k++) {
                        if (!rowFour) {
                            if (lineHasBlackStones(x, y + k, 2, 0, 1, 4, 5, cells)
                                    && !lineHasBlackStones(x, y + k - 1, 2, 0, 1, 5, 6, cells)
                                    && !lineHasBlackStones(x, y + k, 2, 0, 1, 5, 6, cells)) {
                                rowFour = true;
                                fours++;
                            }
                        } else {
                            rowFour = false;
                        }
                        if (!diagFour) {
                            if (lineHasBlackStones(x + k, y + k, 2, 1, 1, 4, 5, cells)
                                    && !lineHasBlackStones(x + k - 1, y + k - 1, 2, 1, 1, 5, 6, cells)
                                    && !lineHasBlackStones(x + k, y + k, 2, 1, 1, 5, 6, cells)) {
                                diagFour = true;
                                fours++;
                            }
                        } else {
                            diagFour = false;
                        }
                        if (!colFour) {
                            if (lineHasBlackStones(x + k, y, 2, 1, 0, 4, 5, cells)
                                    && !lineHasBlackStones(x + k - 1, y, 2, 1, 0, 5, 6, cells)
                                    && !lineHasBlackStones(x + k, y, 2, 1, 0, 5, 6, cells)) {
                                colFour = true;
                                fours++;
                            }
                        } else {
                            colFour = false;
                        }
                        if (!antiFour) {
                            if (lineHasBlackStones(x + k, y - k, 2, 1, -1, 4, 5, cells)
                                    && !lineHasBlackStones(x + k - 1, y - k + 1, 2, 1, -1, 5, 6, cells)
                                    && !lineHasBlackStones(x + k, y - k, 2, 1, -1, 5, 6, cells)) {
                                antiFour = true;
                                fours++;
                            }
                        } else {
                            antiFour = false;
                        }
                    }
                    doubleFour = fours > 1;
                } else {
                    doubleFour = false;
                }
                if (doubleFour) {
                    result = 9;
                } else {
                    boolean doubleThree;
                    if ((cells[x][y] & 3) == 2) {
                        boolean rowThree = false;
                        boolean diagThree = false;
                        boolean colThree = false;
                        boolean antiThree = false;
                        // A three is a four-cell window with exactly three black stones and no
                        // white, both end cells empty, and the cells two beyond not black. It
                        // counts only when filling its first gap is not forbidden, which is tested
                        // by calling evaluatePosition on that gap with this trial stone still in
                        // place. Two threes give 10.
                        for (int k = -3; k <= 0; k++) {
                            if (!rowThree && lineHasBlackStones(x, y + k, 2, 0, 1, 3, 4, cells)
                                    && isEmptyOnBoard(x, y + (k - 1)) && isEmptyOnBoard(x, y + (k + 4))
                                    && (!isOnBoard(x, y + (k - 2)) || (cells[x][y + (k - 2)] & 2) <= 0)
                                    && (!isOnBoard(x, y + (k + 5)) || (cells[x][y + (k + 5)] & 2) <= 0)) {
                                for (int m = 0; m < 4; m++) {
                                    if (cells[x][y + k + m] <= 0) {
                                        rowThree = 3 == evaluatePosition(x, y + k + m, cells);
                                        break;
                                    }
                                }
                            }
                            if (!diagThree && lineHasBlackStones(x + k, y + k, 2, 1, 1, 3, 4, cells)
                                    && isEmptyOnBoard(x + (k - 1), y + (k - 1))
                                    && isEmptyOnBoard(x + (k + 4), y + (k + 4))
                                    && (!isOnBoard(x + (k - 2), y + (k - 2))
                                            || (cells[x + (k - 2)][y + (k - 2)] & 2) <= 0)
                                    && (!isOnBoard(x + (k + 5), y + (k + 5))
                                            || (cells[x + (k + 5)][y + (k + 5)] & 2) <= 0)) {
                                for (int m = 0; m < 4; m++) {
                                    if (cells[x + k + m][y + k + m] <= 0) {
                                        diagThree = 3 == evaluatePosition(x + k + m, y + k + m, cells);
                                        break;
                                    }
                                }
                            }
                            if (!colThree && lineHasBlackStones(x + k, y, 2, 1, 0, 3, 4, cells)
                                    && isEmptyOnBoard(x + (k - 1), y) && isEmptyOnBoard(x + (k + 4), y)
                                    && (!isOnBoard(x + (k - 2), y) || (cells[x + (k - 2)][y] & 2) <= 0)
                                    && (!isOnBoard(x + (k + 5), y) || (cells[x + (k + 5)][y] & 2) <= 0)) {
                                for (int m = 0; m < 4; m++) {
                                    if (cells[x + k + m][y] <= 0) {
                                        colThree = 3 == evaluatePosition(x + k + m, y, cells);
                                        break;
                                    }
                                }
                            }
                            if (!antiThree && lineHasBlackStones(x + k, y - k, 2, 1, -1, 3, 4, cells)
                                    && isEmptyOnBoard(x + (k - 1), y - (k - 1))
                                    && isEmptyOnBoard(x + (k + 4), y - (k + 4))
                                    && (!isOnBoard(x + (k - 2), y - (k - 2))
                                            || (cells[x + (k - 2)][y - (k - 2)] & 2) <= 0)
                                    && (!isOnBoard(x + (k + 5), y - (k + 5))
                                            || (cells[x + (k + 5)][y - (k + 5)] & 2) <= 0)) {
                                for (int m = 0; m < 4; m++) {
                                    if (cells[x + k + m][y - k - m] <= 0) {
                                        antiThree = 3 == evaluatePosition(x + k + m, y - k - m, cells);
                                        break;
                                    }
                                }
                            }
                        }
                        int threes = 0;
                        if (rowThree) {
                            threes++;
                        }
                        if (diagThree) {
                            threes++;
                        }
                        if (colThree) {
                            threes++;
                        }
                        if (antiThree) {
                            threes++;
                        }
                        doubleThree = threes > 1;
                    } else {
                        doubleThree = false;
                    }
                    if (doubleThree) {
                        result = 10;
                    }
                }
            }
            // Each recursive call removes only its own trial stone, so outer trial stones stay in
            // place until their own call ends.
            cells[x][y] = 0;
            return result;
        }
        return 3;
    }

    private static boolean isOnBoard(int x, int y) {
        if (x >= 0 && x <= 14 && y >= 0 && y <= 14) {
            return true;
        }
        return false;
    }

    /**
     * Black moves first, so an odd count means white to move: 0 moves is black's turn and 1 is
     * white's.
     */
    public final boolean isWhiteToMove() {
        if (board.moveCount % 2 != 0) {
            return true;
        }
        return false;
    }

    /**
     * True when all length cells from x,y stepping dx,dy carry the colour bit. A window leaving
     * the board, a zero step or a length of 0 or less returns false.
     */
    private boolean lineHasPieces(int x, int y, int color, int dx, int dy, int length, short[][] cells) {
        if (length > 0 && (color == 1 || color == 2)) {
            if (dx <= 1 && dx >= -1 && dy <= 1 && dy >= -1 && (dx != 0 || dy != 0)) {
                if (isOnBoard(x, y) && isOnBoard(x + dx * (length - 1), y + dy * (length - 1))) {
                    for (int k = 0; k < length; k++) {
                        if ((cells[x + k * dx][y + k * dy] & color) <= 0) {
                            return false;
                        }
                    }
                    return true;
                }
                return false;
            }
            return false;
        }
        return false;
    }

    /**
     * Counts black-bit cells in a window of length cells from x,y, fails on any white cell, and
     * succeeds only when the count equals stones exactly. With stones 4 and length 5, B B _ B B
     * succeeds and B B B B B does not.
     */
    private boolean lineHasBlackStones(int x, int y, int color, int dx, int dy, int stones, int length,
            short[][] cells) {
        if (stones > 0 && length > stones) {
            if (dx <= 1 && dx >= -1 && dy <= 1 && dy >= -1 && (dx != 0 || dy != 0)) {
                if (isOnBoard(x, y) && isOnBoard(x + dx * (length - 1), y + dy * (length - 1))) {
                    int black = 0;
                    for (int k = 0; k < length; k++) {
                        if ((cells[x + dx * k][y + dy * k] & 2) > 0) {
                            black++;
                        } else if ((cells[x + dx * k][y + dy * k] & 1) > 0) {
                            return false;
                        }
                    }
                    if (black == stones) {
                        return true;
                    }
                    return false;
                }
                return false;
            }
            return false;
        }
        return false;
    }

    public final void endRound() {
        super.endRound();
    }

    // Leaving the table from the result panel (exit or change table) clears the board
    public final void endSession() {
        initUi();
    }

    public final Screen createWaitingDialog() {
        // gameOverScreen stays null until the first round has ended.
        return gameOverScreen;
    }

    public final void markSeatActive(byte slotIndex, int playerId) {
        super.markSeatActive(slotIndex, playerId);
    }

    public final void markSeatWaiting(int playerId) {
        super.markSeatWaiting(playerId);
        refreshMenu();
    }

    /**
     * Removes the title and arrival notices, plays the start tune, vibrates when enabled and stops
     * the ready countdown.
     */
    public final void beginRound() {
        super.beginRound();
        lastTickTime = System.currentTimeMillis();
        removeChild(titleView);
        removeChild(arrivalNotice);
        SoundPlayer.playMusic("/begin.mid", 1, true);
        if (SettingsScreen.vibrationEnabled) {
            AppController.getInstance().getDisplay().vibrate(300);
        }
        stopReadyTimer();
    }

    public final void removePopup(Widget widget) {
        super.removePopup(widget);
    }

    public final void activate() {
        super.activate();
    }

    public final void deactivate() {
        super.deactivate();
        System.gc();
    }

    /**
     * Packet layout: short 13, the action and four coordinates as bytes, the seconds int, two zero
     * bytes and a closing short 2.
     */
    private void sendMove(byte action, int x1, int y1, int x2, int y2, int seconds, byte reservedA, byte reservedB) {
        DataWriter writer = ServerConnection.createPacket((short) 123, (short) 10);
        writer.writeShort(13);
        writer.writeByte(action);
        writer.writeByte(x1);
        writer.writeByte(y1);
        writer.writeByte(x2);
        writer.writeByte(y2);
        writer.writeInt(seconds);
        writer.writeByte(0);
        writer.writeByte(0);
        writer.writeShort(2);
        writer.endSizedBlock(false);
        byte[] bytes = writer.toSizedBytes();
        AppController.getConnection().send(bytes);
    }

    /**
     * Empties all 225 cells and their move numbers, resets the count and both pending pairs, and
     * drops the winning line. It does nothing before the board exists.
     */
    public final void initUi() {
        if (board == null) {
            return;
        }
        for (int i = 0; i < 15; i++) {
            for (int j = 0; j < 15; j++) {
                board.cells[i][j] = 0;
                board.moveOrder[i][j] = 0;
            }
        }
        board.moveCount = 0;
        pendingMove = new byte[]{-1, -1};
        pendingTarget = new byte[]{-1, -1};
        board.winningLine = null;
    }

    /**
     * Direction 1 is left, 2 right, 3 up and 4 down, wrapping at the edges, so moving left from x
     * 0 goes to 14. In removal mode any direction instead toggles the cursor between the two
     * paired stones.
     */
    private void moveCursorBy(byte direction) {
        if (removingOpponentPiece && pendingTarget[0] >= 0) {
            if (board.cursor[0] == pendingMove[0] && board.cursor[1] == pendingMove[1]) {
                board.cursor[0] = pendingTarget[0];
                board.cursor[1] = pendingTarget[1];
                return;
            }
            board.cursor[0] = pendingMove[0];
            board.cursor[1] = pendingMove[1];
            return;
        }
        byte x = board.cursor[0];
        byte y = board.cursor[1];
        if (direction == 1) {
            if (--x < 0) {
                x = 14;
            }
        } else if (direction == 2) {
            if (++x == 15) {
                x = 0;
            }
        } else if (direction == 3) {
            if (--y < 0) {
                y = 14;
            }
        } else if (direction == 4 && ++y == 15) {
            y = 0;
        }
        board.cursor[0] = x;
        board.cursor[1] = y;
    }

    /**
     * Takes the first direction (horizontal, vertical, then both diagonals) with four or more
     * same-colour neighbours. The neighbours go into board.winningLine with the stone itself last;
     * for example, 2 on each side gives 5 entries.
     */
    private void markWinningLine(int x, int y) {
        int total = 0;
        short[][] before = collectLine(x, y, -1, 0);
        short[][] after = collectLine(x, y, 1, 0);
        if (before != null) {
            total = 0 + before.length;
        }
        if (after != null) {
            total += after.length;
        }
        if (total >= 4) {
            board.winningLine = new short[total + 1][2];
            if (before != null) {
                for (int i = 0; i < before.length; i++) {
                    board.winningLine[i][0] = before[i][0];
                    board.winningLine[i][1] = before[i][1];
                }
            }
            if (after != null) {
                for (int i = 0; i < after.length; i++) {
                    board.winningLine[before.length + i][0] = after[i][0];
                    board.winningLine[before.length + i][1] = after[i][1];
                }
            }
            board.winningLine[total][0] = (short) x;
            board.winningLine[total][1] = (short) y;
            return;
        }
        total = 0;
        before = collectLine(x, y, 0, -1);
        after = collectLine(x, y, 0, 1);
        if (before != null) {
            total = 0 + before.length;
        }
        if (after != null) {
            total += after.length;
        }
        if (total >= 4) {
            board.winningLine = new short[total + 1][2];
            if (before != null) {
                for (int i = 0; i < before.length; i++) {
                    board.winningLine[i][0] = before[i][0];
                    board.winningLine[i][1] = before[i][1];
                }
            }
            if (after != null) {
                for (int i = 0; i < after.length; i++) {
                    board.winningLine[before.length + i][0] = after[i][0];
                    board.winningLine[before.length + i][1] = after[i][1];
                }
            }
            board.winningLine[total][0] = (short) x;
            board.winningLine[total][1] = (short) y;
            return;
        }
        total = 0;
        before = collectLine(x, y, -1, 1);
        after = collectLine(x, y, 1, -1);
        if (before != null) {
            total = 0 + before.length;
        }
        if (after != null) {
            total += after.length;
        }
        if (total >= 4) {
            board.winningLine = new short[total + 1][2];
            if (before != null) {
                for (int i = 0; i < before.length; i++) {
                    board.winningLine[i][0] = before[i][0];
                    board.winningLine[i][1] = before[i][1];
                }
            }
            if (after != null) {
                for (int i = 0; i < after.length; i++) {
                    board.winningLine[before.length + i][0] = after[i][0];
                    board.winningLine[before.length + i][1] = after[i][1];
                }
            }
            board.winningLine[total][0] = (short) x;
            board.winningLine[total][1] = (short) y;
            return;
        }
        total = 0;
        // Last comes the other diagonal. When no direction reaches four neighbours, winningLine
        // keeps its previous value.
        before = collectLine(x, y, -1, -1);
        after = collectLine(x, y, 1, 1);
        if (before != null) {
            total = 0 + before.length;
        }
        if (after != null) {
            total += after.length;
        }
        if (total >= 4) {
            board.winningLine = new short[total + 1][2];
            if (before != null) {
                for (int i = 0; i < before.length; i++) {
                    board.winningLine[i][0] = before[i][0];
                    board.winningLine[i][1] = before[i][1];
                }
            }
            if (after != null) {
                for (int i = 0; i < after.length; i++) {
                    board.winningLine[before.length + i][0] = after[i][0];
                    board.winningLine[before.length + i][1] = after[i][1];
                }
            }
            board.winningLine[total][0] = (short) x;
            board.winningLine[total][1] = (short) y;
        }
    }

    /**
     * Lists same-colour stones from the neighbour in direction dx,dy outward, stopping at the edge
     * or the first other cell; an empty start cell counts as black. It returns an empty array, not
     * null, when the neighbour differs. With stones at x 5 to 8 in row y, starting at 7 with dx 1
     * gives [8,y].
     */
    private short[][] collectLine(int x, int y, int dx, int dy) {
        int color = 2;
        if ((board.cells[x][y] & 2) > 0) {
            color = 2;
        } else if ((board.cells[x][y] & 1) > 0) {
            color = 1;
        }
        Vector vector = new Vector();
        int cy = y + dy;
        for (int cx = x + dx; cx >= 0 && cx < 15 && cy >= 0 && cy < 15 && (board.cells[cx][cy] & color) > 0;
                cx += dx, cy += dy) {
            short[] point = new short[2];
            point[0] = (short) cx;
            point[1] = (short) cy;
            vector.addElement(point);
        }
        short[][] points = new short[vector.size()][2];
        for (int i = 0; i < vector.size(); i++) {
            short[] point = (short[]) vector.elementAt(i);
            points[i][0] = point[0];
            points[i][1] = point[1];
        }
        return points;
    }

    /**
     * Eighteen thresholds from -800 to 900 in steps of 100, paired by index with eighteen level
     * names.
     */
    public final void initLevelNames() {
        levelThresholds = new int[]{-800, -700, -600, -500, -400, -300, -200, -100, 0, 100, 200, 300, 400, 500, 600, 700,
                800, 900};
        levelNames = new String[]{"\u4e5d\u7ea7", "\u516b\u7ea7", "\u4e03\u7ea7", "\u516d\u7ea7", "\u4e94\u7ea7",
                "\u56db\u7ea7", "\u4e09\u7ea7", "\u4e8c\u7ea7", "\u4e00\u7ea7", "\u4e00\u6bb5", "\u4e8c\u6bb5",
                "\u4e09\u6bb5", "\u56db\u6bb5", "\u4e94\u6bb5", "\u516d\u6bb5", "\u4e03\u6bb5", "\u516b\u6bb5",
                "\u4e5d\u6bb5"};
    }

    public final PlayerInfoPanel createPlayerInfoPanel() {
        Image[] images = loadImages(new int[]{4, 3});
        PlayerInfoPanel panel = new PlayerInfoPanel(seats, mySeatIndex, zoneName, images[0], images[1], 210);
        // The panel is made at least 211 pixels tall.
        panel.setSize(211, panel.getHeight() < 211 ? 211 : panel.getHeight());
        return panel;
    }

    public final void showPlayerInfoPanel(PlayerInfoPanel panel) {
        super.showPlayerInfoPanel(panel);
        panel.setPosition(15, 84);
    }

    public final String getExitPrompt(boolean forQuit) {
        String s = super.getExitPrompt(forQuit);
        // When games are still owed, the exit prompt is replaced by one that gives their number.
        if (unfinishedGames > 0) {
            s = new StringBuffer().append("\u4f60\u8fd8\u6709").append(unfinishedGames)
                    .append("\u76d8\u68cb\u672a\u4e0b\uff0c\u662f\u5426\u5f3a\u884c\u9000\u51fa\uff1f").toString();
        }
        return s;
    }

    /**
     * Saves undoCount, drawCount and unfinishedGames as three ints (12 bytes) under "five_data";
     * loadData must read them back in this order.
     */
    private void saveData() {
        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(stream);
            out.writeInt(undoCount);
            out.writeInt(drawCount);
            out.writeInt(unfinishedGames);
            byte[] bytes = stream.toByteArray();
            if (bytes != null) {
                SafeBrowserView.writeRecord("five_data", bytes, 0, bytes.length);
            }
            stream.close();
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the first record back in the order saveData wrote it. An IOException is printed and
     * leaves unread fields unchanged.
     */
    private void loadData() {
        try {
            byte[][] records = SafeBrowserView.readRecords("five_data");
            ByteArrayInputStream stream = new ByteArrayInputStream(records[0]);
            DataInputStream in = new DataInputStream(stream);
            undoCount = in.readInt();
            drawCount = in.readInt();
            unfinishedGames = in.readInt();
            stream.close();
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the first occupied seat with that index, or null.
     */
    private static SeatedPlayer findPlayerBySeat(short seat, SeatedPlayer[] players) {
        for (int i = 0; i < players.length; i++) {
            SeatedPlayer player = players[i];
            if (player != null && player.seatIndex == seat) {
                return player;
            }
        }
        return null;
    }
}
