/*
 * Runs a two-slot game table screen: server packets arriving at handleCommand keep the seats array
 * in step, and soft-key, menu and timer events arriving at dispatchEvent become screen changes or
 * outgoing packets. Table identity lives in static fields that applyRoomConfig writes and that
 * outlive the screen. A round is framed by beginRound and endRound. endRound either opens a
 * waiting dialog guarded by a 10-second timer or goes straight to the ready countdown, and when
 * that countdown reaches zero between rounds the leave packet is sent. Seat status values 2 to 6
 * decide which markers are drawn, which soft keys show and which updates are ignored.
 */
package unnamed;

import client.AppMIDlet;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Table screen that owns the seat array, the in-game menu and the start and ready countdowns.
 * Subclasses fill in createWaitingDialog, handleRawMessage, showSeatMessage and initUi.
 */
public class GameTableScreen extends Screen {
    // Menu items
    private Widget menuButton = new TextLabel("菜单");
    /**
     * Serves as the centre button of the waiting dialog and as the tag of the time-out and kick
     * message boxes. dispatchEvent handles it in the same branch as changeTableButton.
     */
    private Widget swapTableButton = new TextLabel("换桌");
    protected Widget raiseHandButton = new TextLabel("举手");
    /**
     * Created in the constructor from MainMenuScreen.bannerImage, and drawn beside seats with
     * status 3 only between rounds.
     */
    private Widget seatMarker;
    protected Widget chatButton = new TextLabel("聊天(0键)");
    protected Widget infoButton = new TextLabel("信息(*键)");
    /**
     * Its enabled flag is set again each time the menu opens, so it is greyed out while a round
     * runs.
     */
    protected Widget changeTableButton = new TextLabel("换桌");
    /**
     * Presses of these two buttons only change the static trusteeState. endRound puts it back to
     * -1.
     */
    private Widget trusteeButton = new TextLabel("托管");
    private Widget cancelTrusteeButton = new TextLabel("取消托管");
    protected Widget gameSettingsButton = new TextLabel("游戏设置");
    protected Widget helpButton = new TextLabel("帮助");
    protected Widget backButton = new TextLabel("返回");
    protected Widget exitButton = new TextLabel("退出");
    /**
     * Right soft key of the waiting dialog. It is handled together with startTimer firing, so
     * pressing it has the same effect as waiting out the 10 seconds.
     */
    private Widget continueButton = new TextLabel("继续");
    /**
     * quitButton and exitButton both open the quit confirmation. Only quitButton is counted in
     * Stats, with its position in the menu.
     */
    protected Widget quitButton = new TextLabel("退出");

    // Table info — shared across all scenes
    public static short roomId = -1;
    /**
     * These statics are shared by every table screen instance and keep their values after the
     * screen is replaced. -1 means not set yet; sendLeaveTable sends nothing while sceneId is
     * below zero.
     */
    public static short seatOffset = -1;
    public static short sceneId = -1;
    public static short tableLevel = -1;
    /**
     * endRound and checkTimeout index seats with this value directly, so it must be 0 or 1 when
     * they run.
     */
    public static short mySeatIndex = -1;
    public static String tableName;
    public static String zoneName;

    // Player seats
    protected final SeatedPlayer[] seats;

    /**
     * Set by beginRound and cleared by endRound. It drives the repaint loop in tick, the
     * raised-hand markers, the soft keys from refreshMenu, the exit prompt text and several
     * seat-status updates.
     */
    private boolean roundRunning;
    /**
     * Nothing in this class changes it. handleSeatEvent therefore always calls endRound when a
     * round is running.
     */
    private boolean autoStart = true;
    /**
     * These three plain objects are used only for their identity. Each is handed to a MessageBox,
     * and dispatchEvent compares the returned source by reference to tell which confirmation came
     * back.
     */
    private Object leaveTag = new Object();
    private Object quitTag = new Object();
    private Object confirmTag = new Object();
    /**
     * Handed to SafeBrowserView by loadImages and loadSprites. It stays null until
     * setResourcePrefix is called.
     */
    private String resourcePrefix;

    // Trustee state
    private static byte trusteeState = -1;
    public boolean shouldRefresh = false;

    // Tips & timers
    private Widget tipWidget;
    /**
     * Counted down once per paintOverlay call, not per unit of time. The tip popup is removed once
     * the count reaches zero.
     */
    private int tipTicks;
    /**
     * Non-null only between endRound creating a dialog and dismissWaitingDialog removing it.
     * hasWaitingDialog reads this field, and checkAutoStart will not start a countdown while it is
     * set.
     */
    private Screen waitingDialog;
    /**
     * showTipForSeat takes its width and position from this box and shows no tip while it is null.
     */
    private Widget messageBox;
    private Widget pendingNotice;
    /**
     * A one-shot timer from endRound. The quit and change-table branches also treat a non-null
     * value as the sign that a waiting dialog still needs closing.
     */
    private TimedAnimation startTimer;
    private TimedAnimation tipTimer;
    /**
     * Each tick lowers repeats and calls dispatchEvent with this timer as the source.
     * getReadyTimeLeft exposes the remaining count.
     */
    private TimedAnimation readyTimer;

    /**
     * Gives one extra repaint on the first tick after the screen appears.
     */
    private boolean firstFrame = true;
    private boolean isActive = true;

    // Menu layout
    private Widget[] menuItems = null;

    // Chat bubbles, one per seat
    protected Widget[] chatBubbles = null;

    // Level thresholds and names
    protected static int[] levelThresholds;
    protected static String[] levelNames;

    /**
     * seatCount does not affect the size of either array. SoundPlayer.stopMusic silences any music
     * when the table opens.
     */
    public GameTableScreen(int seatCount) {
        seatMarker = new ImageWidget(MainMenuScreen.bannerImage);
        // Both arrays have two slots whatever seatCount is passed. placeSeat uses item.seatIndex as
        // the slot index, so only seat index 0 or 1 is ever stored.
        seats = new SeatedPlayer[2];
        chatBubbles = new Widget[2];
        SoundPlayer.stopMusic();
        raiseHandButton.textColor = 16765443;
        // initUi runs inside this constructor, which is before any subclass field initializers. A
        // subclass override therefore sees those fields at their default values, but it can
        // already use seats and chatBubbles.
        initUi();
    }

    /**
     * tick runs super.tick first, so the base screen's updates happen before any repaint requested
     * here.
     */
    public void tick() {
        super.tick();
        if (firstFrame) {
            firstFrame = false;
            AppManager.getInstance().repaint();
        }
        // While a round runs the screen asks for a repaint on every update, but only while it is
        // active. deactivate and activate switch isActive.
        if (roundRunning && isActive) {
            AppManager.getInstance().repaint();
        }
    }

    /**
     * The first call creates a timer that ticks every 1000 ms, `seconds` times, with a third
     * argument of 1000*seconds-5000 (10 gives 5000, 30 gives 25000). Later calls restart only when
     * more ticks remain than requested. For example, with 22 left a call with 10 restarts at 10,
     * but with 8 left a call with 30 changes nothing, so a short countdown is never stretched.
     */
    private void startReadyTimer(int seconds) {
        if (readyTimer == null) {
            readyTimer = new TimedAnimation();
            readyTimer.setOwner(this);
            readyTimer.startWithTimeout(1000, seconds, 1000 * seconds - 5000);
            return;
        }
        if (readyTimer.repeats > seconds) {
            readyTimer.startWithTimeout(1000, seconds, 1000 * seconds - 5000);
        }
    }

    /**
     * Detaching and clearing the field means the next startReadyTimer builds a new timer instead
     * of comparing against a stale count.
     */
    protected final void stopReadyTimer() {
        if (readyTimer != null) {
            readyTimer.detach();
            readyTimer = null;
        }
    }

    public final void paintChildren(Graphics graphics) {
        // Seats are painted in slot order and empty slots are skipped.
        if (seats != null) {
            for (int i = 0; i < seats.length; i++) {
                SeatedPlayer item;
                if ((item = seats[i]) != null) {
                    item.paint(graphics);
                    // Seats with status 3 (set when the hand is raised) get the marker, but only
                    // between rounds.
                    if (!roundRunning && item.status == 3) {
                        drawPopupAt(graphics, item, seatMarker);
                    }
                }
            }
        }
        // Seats are drawn before super.paintChildren, so children and popups appear on top of them.
        super.paintChildren(graphics);
    }

    // Draw a popup next to the given seat item
    public void drawPopupAt(Graphics graphics, SeatedPlayer item, Widget popup) {
        // The popup is placed 6 px to the right of the seat, or 6 px to its left if it would reach
        // the right edge. Example: screen 176, seat at x 100 with width 50, popup width 30:
        // 156+30+6 = 192, which is at least 176, so x = 100-6-30 = 64. Its bottom edge is lined up
        // with the seat's bottom.
        int x;
        if ((x = item.getX() + item.getWidth() + 6) + popup.getWidth() + 6 >= screenWidth) {
            x = item.getX() - 6 - popup.getWidth();
        }
        popup.setPosition(x, item.getY() + item.getHeight() - popup.getHeight());
        popup.paint(graphics);
    }

    /**
     * The tip lifetime depends on how often the screen is painted, because tipTicks is lowered
     * only here.
     */
    public final void paintOverlay(Graphics graphics) {
        super.paintOverlay(graphics);
        if (tipWidget != null) {
            tipTicks--;
            if (tipTicks <= 0) {
                removePopup(tipWidget);
                tipWidget = null;
            }
        }
    }

    public final boolean isRoundRunning() {
        return roundRunning;
    }

    public void beginRound() {
        tipWidget = null;
        Widget popup;
        // Only the last popup is deactivated, but every popup is cleared.
        if ((popup = getLastPopup()) != null) {
            popup.deactivate();
            clearPopups();
        }
        if (tipWidget != null) {
            addPopup(tipWidget);
        }
        for (int i = 0; i < seats.length; i++) {
            if (seats[i] != null) {
                // Every occupied seat is set to status 4 when a round starts. markSeatWaiting sets
                // the same status.
                seats[i].status = 4;
            }
        }
        // The tip timer and the message box are removed before roundRunning is set, so no tip or
        // box carries over into play.
        stopTipTimer();
        removeMessageBox();
        roundRunning = true;
    }

    public void endRound() {
        roundRunning = false;
        // The own seat drops to status 2 here. It must be occupied, because an empty slot at
        // mySeatIndex throws NullPointerException.
        trusteeState = -1;
        seats[mySeatIndex].status = 2;
        Widget popup;
        if ((popup = getLastPopup()) != null) {
            popup.deactivate();
            clearPopups();
        }
        // createWaitingDialog is a hook, and the base version returns null. For the base class
        // endRound therefore always takes the checkTimeout path.
        waitingDialog = createWaitingDialog();
        if (waitingDialog != null) {
            // Left soft key is exit, right is continue, and the centre button is change table.
            // Each press comes back to this screen's dispatchEvent because the dialog's owner is
            // set to this screen.
            waitingDialog.setSoftKeys(exitButton, continueButton);
            waitingDialog.setCenterButton(swapTableButton);
            waitingDialog.setOwner(this);
            addPopup(waitingDialog);
            startTimer = new TimedAnimation();
            startTimer.setOwner(this);
            // A single 10000 ms shot. When it fires, dispatchEvent receives startTimer as the source
            // and closes the waiting dialog. Without a dialog, checkTimeout starts the ready
            // countdown right away.
            startTimer.startAnimation(10000, 1);
        } else {
            checkTimeout();
        }
        refreshMenu();
    }

    /**
     * Subclasses return a screen to get the between-round dialog with its 10-second timer.
     */
    public Screen createWaitingDialog() {
        return null;
    }

    private boolean hasWaitingDialog() {
        if (waitingDialog != null) {
            return true;
        }
        return false;
    }

    private void clearMessageBox() {
        messageBox = null;
        addChild(messageBox);
    }

    /**
     * Only the child is removed. The messageBox field keeps its value, so showTipForSeat still
     * treats the box as present.
     */
    private void removeMessageBox() {
        if (messageBox != null) {
            removeChild(messageBox);
        }
    }

    /**
     * checkTimeout runs even when no dialog was open, so closing the dialog in any way starts or
     * shortens the ready countdown.
     */
    private void dismissWaitingDialog() {
        if (waitingDialog != null) {
            removePopup(waitingDialog);
            waitingDialog = null;
        }
        checkTimeout();
    }

    /**
     * During a round, or while the own slot is empty, the soft keys are left unchanged.
     */
    public void refreshMenu() {
        if (!roundRunning) {
            SeatedPlayer item;
            if ((item = findSeat(mySeatIndex, -1)) != null) {
                // Once the own seat has status 3, the raise-hand soft key is hidden so the hand
                // cannot be raised twice.
                setSoftKeys(menuButton, item.status == 3 ? null : raiseHandButton);
            }
        }
    }

    public boolean handleKeyPress(int keyCode, int action) {
        if (super.handleKeyPress(keyCode, action)) {
            return true;
        }
        // The superclass gets the key first.
        if (keyCode == Canvas.KEY_NUM0) {
            // 0 key — chat
            Stats.increment(14);
            return dispatchEvent(chatButton, this);
        }
        if (keyCode == Canvas.KEY_STAR) {
            // * key — info
            Stats.increment(13);
            return dispatchEvent(infoButton, this);
        }
        if (keyCode == Canvas.KEY_POUND) {
            // # key
            Stats.increment(15);
            // The # key is counted and consumed but triggers nothing else.
            return true;
        }
        return false;
    }

    /**
     * Returns -1 until the menu has been opened once, and Stats then records -1 for that press.
     */
    private int indexOfMenuItem(Widget item) {
        for (int pos = 0; pos < (menuItems != null ? menuItems.length : 0); pos++) {
            if (menuItems[pos] == item) {
                return pos;
            }
        }
        return -1;
    }

    /**
     * super.dispatchEvent gets the event first. Each branch here returns true once it matches, and
     * false means nobody handled the event.
     */
    public boolean dispatchEvent(Object source, Widget sender) {
        if (super.dispatchEvent(source, sender)) {
            return true;
        }
        if (source == menuButton) {
            // A new ListMenu is built on every open, and changeTableButton's enabled flag is set
            // before the items are handed over.
            ListMenu menu = new ListMenu(null, this);
            changeTableButton.enabled = !roundRunning;
            menu.setItems(new Widget[] { chatButton, infoButton, changeTableButton, gameSettingsButton, helpButton, backButton, quitButton });
            if (menuItems == null) {
                menuItems = new Widget[] { chatButton, infoButton, changeTableButton, gameSettingsButton, helpButton, backButton, quitButton };
            }
            menu.show();
            refreshMenu();
            return true;
        }
        // This branch matches on every tick of the countdown, but it acts only on the last tick
        // and only between rounds.
        if (source == readyTimer) {
            // repeats at 0 means the countdown ran out. The player is told, and the leave
            // packet is sent at once.
            if (!roundRunning && readyTimer.repeats == 0) {
                // The box is tagged with swapTableButton, and its cancel tag is confirmTag. One
                // answer re-enters the room through the change-table branch, and the other goes to
                // the main menu. The leave packet is sent without waiting for either answer.
                MessageBox box = new MessageBox(this, swapTableButton);
                box.setText("对不起，由于您长时间没有开始，服务器请您离开座位！");
                box.setSoftKeys(new TextLabel("换桌"), new TextLabel("返回"));
                box.cancelTag = confirmTag;
                box.showOn(this);
                sendLeaveTable(sceneId, seatOffset);
            }
            return true;
        }
        if (source == backButton) {
            // Every menu action logs Stats key 105 with the item's position from indexOfMenuItem.
            Stats.countKeyed(105, indexOfMenuItem(backButton), -1);
            String prompt;
            // Between rounds getExitPrompt(false) returns null, so back leaves the table at once
            // without a prompt.
            if ((prompt = getExitPrompt(false)) != null) {
                MessageBox msg = new MessageBox(this, leaveTag);
                msg.setText(prompt);
                msg.show();
            } else {
                sendLeaveTable(sceneId, seatOffset);
                AppController.showScreen(new MainMenuScreen());
            }
            return true;
        }
        if (source == leaveTag) {
            sendLeaveTable(sceneId, seatOffset);
            AppController.showScreen(new MainMenuScreen());
            return true;
        }
        if (source == quitButton || source == exitButton) {
            // The waiting dialog is closed before the quit prompt opens. Dropping startTimer stops
            // the startTimer branch from matching that timer afterwards.
            if (hasWaitingDialog()) {
                dismissWaitingDialog();
                clearMessageBox();
                startTimer = null;
            }
            if (source == quitButton) {
                Stats.countKeyed(105, indexOfMenuItem(quitButton), -1);
            }
            MessageBox msg = new MessageBox(this, quitTag);
            msg.setText(getExitPrompt(true));
            msg.show();
            return true;
        }
        // The leave packet goes out before the session is closed. Any exception from the
        // pause is ignored.
        if (source == quitTag) {
            // The cast in the last step requires the running midlet to be an AppMIDlet.
            sendLeaveTable(sceneId, seatOffset);
            AppController.getSession().close();
            try {
                Thread.sleep(100L);
            } catch (Exception exception) {
            }
            ((AppMIDlet) AppController.getInstance().getMidlet()).quitApp();
            return true;
        }
        if (source == raiseHandButton) {
            Stats.increment(17);
            // The own seat is marked status 3 before packet 113 is sent. This throws if that slot is
            // empty.
            findSeat(mySeatIndex, -1).status = 3;
            refreshMenu();
            // Packet 113 carries nothing beyond what createPacket writes.
            DataWriter writer = ServerConnection.createPacket((short) 113, (short) 10);
            byte[] bytes = writer.toSizedBytes();
            AppController.getInstance().sendBytes(bytes);
            if (hasWaitingDialog()) {
                dismissWaitingDialog();
                clearMessageBox();
            }
            SeatedPlayer item;
            // The seat was just set to status 3, so this test always passes here and the ready
            // countdown stops.
            if ((item = findSeat(mySeatIndex, -1)) != null && item.status != 1 && item.status != 2) {
                stopReadyTimer();
            }
            return true;
        }
        if (source == chatButton) {
            Stats.countKeyed(105, indexOfMenuItem(chatButton), -1);
            ChatScreen chat = new ChatScreen();
            // The chat screen is centred horizontally and sits just above the soft-key band.
            chat.setPosition((screenWidth - chat.getWidth()) / 2, screenHeight - getSoftKeyHeight() - chat.getHeight());
            chat.attachToParent(this);
            refreshMenu();
            return true;
        }
        if (source == infoButton) {
            Stats.countKeyed(105, indexOfMenuItem(infoButton), -1);
            PlayerInfoPanel panel = createPlayerInfoPanel();
            // With autoClose off, the panel stays open until the player closes it.
            panel.autoClose = false;
            showPlayerInfoPanel(panel);
            return true;
        }
        // Changing tables clears the chat log, closes any waiting dialog, stops the tip and ready
        // timers, and then asks CommandHandler to enter with code 4 and the static roomId.
        if (source == changeTableButton || source == swapTableButton) {
            ChatScreen.clearHistory();
            if (source == changeTableButton) {
                Stats.countKeyed(105, indexOfMenuItem(changeTableButton), -1);
            }
            if (startTimer != null) {
                dismissWaitingDialog();
                clearMessageBox();
                startTimer = null;
            }
            stopTipTimer();
            stopReadyTimer();
            // roomId must still hold the table's room, as set by applyRoomConfig.
            CommandHandler.requestEnter((short) 4, roomId);
            return true;
        }
        if (source == gameSettingsButton) {
            Stats.countKeyed(105, indexOfMenuItem(gameSettingsButton), -1);
            SettingsScreen settings = new SettingsScreen();
            // The parent is set so the settings screen has this screen to return to. helpButton
            // does the same below.
            settings.setParent(this);
            AppController.showScreen(settings);
            return true;
        }
        if (source == helpButton) {
            Stats.countKeyed(105, indexOfMenuItem(helpButton), -1);
            HelpScreen help = new HelpScreen();
            help.setParent(this);
            AppController.showScreen(help);
            return true;
        }
        // A timer firing and a press of continue are treated alike: close any dialog, then forget
        // the timer.
        if (source == startTimer || source == continueButton) {
            if (source == continueButton) {
                Stats.increment(17);
            }
            if (hasWaitingDialog()) {
                dismissWaitingDialog();
                clearMessageBox();
            }
            startTimer = null;
            return true;
        }
        if (source == trusteeButton) {
            trusteeState = 1;
            return true;
        }
        if (source == cancelTrusteeButton) {
            if (trusteeState != 0) {
                trusteeState = -1;
            } else {
                String notice = "你已经超时两次，将被系统托管至游戏结束。";
                if (pendingNotice != null) {
                    removeChild(pendingNotice);
                }
                pendingNotice = null;
                addChild(pendingNotice);
            }
            return true;
        }
        // This handler shows the main menu before sending the leave packet, the reverse of the
        // leaveTag order.
        if (source == confirmTag) {
            AppController.showScreen(new MainMenuScreen());
            sendLeaveTable(sceneId, seatOffset);
            return true;
        }
        return false;
    }

    // Returns prompt string for leaving game, or null if no prompt needed
    public String getExitPrompt(boolean forQuit) {
        // While a round is played (roundRunning is set then), both back and quit show text 15, which
        // says the round is not over. Between rounds only quit asks for confirmation.
        if (roundRunning) {
            return SafeBrowserView.loadText(15);
        }
        if (forQuit) {
            return "是否退出游戏？";
        }
        return null;
    }

    /**
     * Commands 105, 112 and 113 are consumed with no action. Unknown types go to the superclass.
     */
    public final boolean handleCommand(int cmdType, Object cmdData) {
        switch (cmdType) {
            case 105:
                return true;
            case 112:
                return true;
            case 113:
                return true;
            case 114: {
                PacketReader pkt = (PacketReader) cmdData;
                String text = "";
                // The kick reply skips 6 bytes, then reads a short length and a string of that
                // length. A read failure leaves the text empty, and because it is shorter than 4
                // characters the default failure text is shown.
                try {
                    pkt.skip(6L);
                    text = PacketUtil.readString(pkt, pkt.readShort());
                } catch (IOException e) {
                }
                // During a round the reply is read but not shown.
                if (!roundRunning) {
                    if (text.length() < 4) {
                        text = "踢人失败!";
                    }
                    MessageBox.showMessage(text);
                    refreshMenu();
                }
                return true;
            }
            case 127:
                try {
                    // Any exception from the subclass hook is swallowed, and the command still
                    // counts as handled.
                    return handleRawMessage(cmdData);
                } catch (Exception e) {
                    return true;
                }
            case 129: {
                PacketReader pkt = (PacketReader) cmdData;
                String text = null;
                int senderId = 0;
                try {
                    short len;
                    // A zero or negative length drops the message before anything else is read.
                    if ((len = pkt.readShort()) <= 0) {
                        return true;
                    }
                    text = PacketUtil.readString(pkt, len);
                    senderId = pkt.readInt();
                } catch (IOException e) {
                }
                // If reading the sender id fails after the text was read, senderId stays 0 and the
                // text is matched against a seat with id 0.
                if (text != null) {
                    int colonPos;
                    // Everything up to and including the first colon is cut off, so "Ann:hi"
                    // becomes "hi".
                    if ((colonPos = text.indexOf(":")) != -1) {
                        text = text.substring(colonPos + 1);
                    }
                    // The sound plays even when no seat matches the sender.
                    SoundPlayer.playMusic("/msg.mid", 1, false);
                    for (int j = 0; j < (seats != null ? seats.length : 0); j++) {
                        SeatedPlayer seatItem;
                        if ((seatItem = seats[j]) != null && seatItem.id == senderId) {
                            showSeatMessage(seatItem, text);
                            ChatScreen.appendMessage(seatItem, text);
                            return true;
                        }
                    }
                    return true;
                }
                return true;
            }
            case 410: {
                PacketReader pkt = (PacketReader) cmdData;
                SeatedPlayer item = null;
                byte eventType = 0;
                int targetId = 0;
                byte targetSeat = 0;
                byte[] bytes = null;
                short count = 0;
                try {
                    count = pkt.readShort();
                } catch (IOException e) {
                }
                // Each record holds an event byte, an int that is skipped, the target id, a short
                // that is skipped, the seat byte, a flag byte that is followed by a player when it
                // equals 1, and a length-prefixed byte block. The variables are overwritten per
                // record, so only the last record's values reach the switch below.
                for (int i = 0; i < count; i++) {
                    try {
                        eventType = pkt.readByte();
                        pkt.readInt();
                        targetId = pkt.readInt();
                        pkt.readShort();
                        targetSeat = pkt.readByte();
                        if (pkt.readByte() == 1) {
                            item = PacketUtil.readPlayer(pkt);
                        }
                        short dataLen = pkt.readShort();
                        if (dataLen < 0) {
                            // A negative block length ends this record through the catch. The loop
                            // then goes on reading from wherever the reader stopped.
                            throw new IOException();
                        }
                        bytes = new byte[dataLen];
                        for (int k = 0; k < dataLen; k++) {
                            bytes[k] = pkt.readByte();
                        }
                    } catch (IOException e) {
                    }
                }
                // Items with status 6 are ignored completely.
                if (item == null || item.status != 6) {
                    SeatedPlayer updatedItem;
                    // findSeat returns the slot itself when targetSeat is in range, whatever id it
                    // holds. The received fields are then copied into that existing seat object,
                    // and that object is what the handlers below receive.
                    if ((updatedItem = findSeat((short) targetSeat, targetId)) != null && item != null) {
                        updatedItem.id = item.id;
                        updatedItem.name = item.name;
                        updatedItem.rarity = item.rarity;
                        updatedItem.seatIndex = item.seatIndex;
                        updatedItem.price = item.price;
                        updatedItem.expireTime = item.expireTime;
                        updatedItem.status = item.status;
                        updatedItem.winRate = item.winRate;
                        updatedItem.fleeRate = item.fleeRate;
                        updatedItem.points = item.points;
                        updatedItem.setIconIndex(item.iconIndex);
                    }
                    if (updatedItem != null) {
                        item = updatedItem;
                    }
                    switch (eventType) {
                        case 1:
                        case 17:
                            markSeatWaiting(targetId);
                            break;
                        case 2:
                            removeSeat((short) targetSeat, targetId);
                            break;
                        case 3:
                            showTipForSeat(item);
                            break;
                        case 4:
                            handleSeatEvent(item, targetSeat, targetId);
                            break;
                        case 5:
                            setSeatReady(targetSeat, targetId, item);
                            break;
                        case 9:
                            // The phone vibrates for 200 ms only when the settings allow it. Event
                            // 9 then brings this screen to the front, as event 10 does.
                            if (SettingsScreen.vibrationEnabled) {
                                AppController.getInstance().getDisplay().vibrate(200);
                            }
                            AppController.showScreen(this);
                            break;
                        case 10:
                            AppController.showScreen(this);
                            break;
                        case 13:
                            // The length of the byte block is passed as the reason length. With no
                            // block it is 0, which gives the generic kick text.
                            showKickMessage(targetId, bytes == null ? (short) 0 : (short) bytes.length, bytes, item);
                            break;
                        case 16:
                            markSeatActive(targetSeat, targetId);
                            break;
                        default:
                            break;
                    }
                    // refreshMenu runs after every handled event except those for a status-6
                    // player.
                    refreshMenu();
                }
                return true;
            }
            default:
                return super.handleCommand(cmdType, cmdData);
        }
    }

    public boolean handleRawMessage(Object data) throws EOFException {
        return false;
    }

    /**
     * Must be called before loadImages or loadSprites for resources to be looked up with the right
     * prefix.
     */
    public final void setResourcePrefix(String prefix) {
        this.resourcePrefix = prefix;
    }

    public final Image[] loadImages(int[] indices) {
        return SafeBrowserView.loadImages(indices, resourcePrefix);
    }

    public final ImageWidget[] loadSprites(int[] indices) {
        return SafeBrowserView.loadSprites(indices, resourcePrefix);
    }

    // Find seat by slot index or player ID
    public final SeatedPlayer findSeat(short slotIndex, int playerId) {
        if (seats != null) {
            if (slotIndex >= 0 && slotIndex < seats.length) {
                return seats[slotIndex];
            }
            if (playerId >= 0) {
                for (int i = 0; i < seats.length; i++) {
                    if (seats[i] != null && seats[i].id == playerId) {
                        return seats[i];
                    }
                }
            }
        }
        return null;
    }

    /**
     * Here the id takes priority over the slot. A non-negative id that is not found removes
     * nothing, even when slotIndex is valid.
     */
    public void removeSeat(short slotIndex, int playerId) {
        if (seats == null) {
            return;
        }
        if (playerId >= 0) {
            for (int i = 0; i < seats.length; i++) {
                if (seats[i] != null && seats[i].id == playerId) {
                    seats[i] = null;
                    updateSeatInfo();
                    return;
                }
            }
        } else if (slotIndex >= 0 && slotIndex < seats.length) {
            seats[slotIndex] = null;
            updateSeatInfo();
        }
    }

    /**
     * Any seat already in the slot is replaced. The info panel is then updated and the short
     * countdown may start.
     */
    public void placeSeat(SeatedPlayer item) {
        // Items with status 6 or with a seat index outside the seat range are dropped silently.
        if (item != null && item.status != 6 && item.seatIndex >= 0 && item.seatIndex < seats.length) {
            seats[item.seatIndex] = item;
            // For the own id, a changed icon or name is saved with the account.
            if (item.id == AppController.account.uin
                    && (item.iconIndex != AppController.account.iconIndex || !item.name.equals(AppController.account.name))) {
                QqLoginPage.saveIconAndName(item.iconIndex, item.name);
            }
            updateSeatInfo();
            checkAutoStart();
        }
    }

    /**
     * Returns -1 when no countdown is running.
     */
    public final int getReadyTimeLeft() {
        if (readyTimer != null) {
            return readyTimer.repeats;
        }
        return -1;
    }

    private void updateSeatInfo() {
        // Only the first PlayerInfoPanel popup found is updated.
        for (int i = 0; i < getPopupCount(); i++) {
            Widget popup;
            if ((popup = getPopup(i)) != null && popup instanceof PlayerInfoPanel) {
                ((PlayerInfoPanel) popup).setSeats(seats, mySeatIndex, zoneName);
                return;
            }
        }
    }

    protected void showSeatMessage(SeatedPlayer seat, String message) {
    }

    /**
     * The timer is removed as a child and forgotten, so the next tip starts clean.
     */
    private void stopTipTimer() {
        if (tipTimer != null) {
            removeChild(tipTimer);
            tipTimer = null;
        }
    }

    /**
     * Images 4 and 3 are loaded with the resource prefix. The width is capped at 184, so a 176 px
     * screen gives 172 and a 240 px screen gives 184.
     */
    public PlayerInfoPanel createPlayerInfoPanel() {
        Image[] icons = loadImages(new int[] { 4, 3 });
        return new PlayerInfoPanel(seats, mySeatIndex, zoneName, icons[0], icons[1], screenWidth > 184 ? 184 : screenWidth - 4);
    }

    public void showPlayerInfoPanel(PlayerInfoPanel panel) {
        int y;
        // Centred and shifted down 5 px, then pulled up so the bottom stays above the soft-key band.
        // Example: height 208, panel 170, soft-key band 20: y = 24, and 194 > 188, so y = 18.
        if ((y = (screenHeight - panel.getHeight()) / 2 + 5) + panel.getHeight() > screenHeight - getSoftKeyHeight()) {
            y = screenHeight - getSoftKeyHeight() - panel.getHeight();
        }
        panel.setPosition((screenWidth - panel.getWidth()) / 2, y);
        panel.owner = this;
        if (panel.owner != null) {
            panel.owner.addPopup(panel);
        }
        refreshMenu();
    }

    /**
     * Runs only while the own seat has status 1 or 2. If every other seat shows status 3 and no
     * waiting dialog is open, the short 10-second countdown starts.
     */
    private void checkAutoStart() {
        SeatedPlayer item;
        if ((item = findSeat(mySeatIndex, -1)) != null && (item.status == 1 || item.status == 2)) {
            int readyCount = 0;
            for (int i = 0; i < seats.length; i++) {
                if (seats[i] != null && seats[i].status == 3 && seats[i].seatIndex != mySeatIndex) {
                    readyCount++;
                }
            }
            // With two slots, seats.length - 1 is 1, so one opponent with a raised hand is enough.
            if (readyCount == seats.length - 1 && !hasWaitingDialog()) {
                startReadyTimer(10);
            }
        }
    }

    public void setSeatReady(byte slotIndex, int playerId, SeatedPlayer seat) {
        if (seat != null) {
            // During a round the seat keeps its status. slotIndex and playerId are not used.
            if (!roundRunning) {
                seat.status = 3;
            }
        }
        checkAutoStart();
    }

    /**
     * Only a kick aimed at the own account shows a message. A 4-byte block is read as the kicker's
     * int player number. A 6-byte block is read as a big-endian short from bytes 4 and 5 that
     * picks the reason, so bytes ending 00 02 give code 2 ("because the game did not start for a
     * long time"). Any other length gives the generic "please leave" text.
     */
    private void showKickMessage(int playerId, short reasonLen, byte[] reasonData, SeatedPlayer kickedPlayer) {
        if (playerId == AppController.account.uin) {
            String text;
            if (reasonLen == 4) {
                ByteArrayInputStream bais = new ByteArrayInputStream(reasonData);
                DataInputStream dis = new DataInputStream(bais);
                int qqNumber = 0;
                try {
                    qqNumber = dis.readInt();
                } catch (IOException e) {
                }
                text = new StringBuffer().append("您被QQ号为").append(qqNumber).append("的玩家踢出桌子!").toString();
            } else if (reasonLen == 6) {
                byte[] sub = new byte[2];
                sub[0] = reasonData[4];
                sub[1] = reasonData[5];
                ByteArrayInputStream bais = new ByteArrayInputStream(sub);
                DataInputStream dis = new DataInputStream(bais);
                short code = -1;
                try {
                    code = dis.readShort();
                } catch (IOException e) {
                }
                String reason;
                if (code == 0) {
                    reason = "由于系统升级,";
                } else if (code == 1) {
                    reason = "由于重复登陆,";
                } else if (code == 2) {
                    reason = "由于游戏长时间未开始,";
                } else if (code == 3) {
                    reason = "竞技活动专用,";
                } else if (code == 1000) {
                    reason = "由于掉线,";
                } else if (code == 1001) {
                    reason = "由于财富值不够,";
                } else {
                    reason = new StringBuffer().append("未知原因(ID:").append(code).append(")").toString();
                }
                text = new StringBuffer().append(reason).append("系统请您离开!").toString();
            } else {
                text = "系统请您离开!";
            }
            // Nothing is shown while the app is closing. Otherwise the countdown stops and the
            // same change-table or back box as in the time-out case opens.
            if (!AppController.isClosing()) {
                stopReadyTimer();
                MessageBox box = new MessageBox(this, swapTableButton);
                box.setText(new StringBuffer().append(text).append("").toString());
                box.setSoftKeys(new TextLabel("换桌"), new TextLabel("返回"));
                box.cancelTag = confirmTag;
                box.showOn(this);
                AppController.showScreen(this);
            }
            return;
        }
        // Reached only for other players, so this test always holds there, and their seat is
        // removed by id.
        if (playerId != AppController.account.uin) {
            removeSeat((short) -1, playerId);
        }
    }

    // Mark seat as "active" (status 5)
    public void markSeatActive(byte slotIndex, int playerId) {
        SeatedPlayer item;
        if ((item = findSeat((short) slotIndex, -1)) != null && playerId == item.id) {
            item.status = 5;
        }
    }

    // Mark seat as "waiting" (status 4), only during a round
    public void markSeatWaiting(int playerId) {
        // Between rounds this does nothing, which keeps the raised-hand status 3 from being
        // overwritten.
        if (!roundRunning) {
            return;
        }
        for (int i = 0; i < seats.length; i++) {
            SeatedPlayer seat;
            if ((seat = seats[i]) != null && seat.id == playerId) {
                seat.status = 4;
                return;
            }
        }
    }

    private void showTipForSeat(SeatedPlayer seat) {
        // The seat is always placed. The tip popup appears only for other players between
        // rounds and messageBox exists.
        placeSeat(seat);
        // If seat is null, placeSeat ignores it, but seat.id here would then throw. That exception
        // is not caught, because it happens outside the try.
        if (messageBox != null && !roundRunning && seat.id != AppController.account.uin) {
            try {
                TimedAnimation timer = new TimedAnimation();
                timer.visible = true;
                TextLabel textItem = new TextLabel();
                // The text uses inline meta fontColor tags to colour its parts. It is wrapped to
                // the message box width minus 24 px.
                textItem.setText(new StringBuffer()
                        .append("[meta fontColor=\"11460592\" /]提示信息[meta fontColor=\"8110591\" /]\n玩家 [meta fontColor=\"16634112\" /] ")
                        .append(seat.name).append(" ").append("[meta fontColor=\"").append(8110591)
                        .append("\" /]进入游戏").append("\n级别：").append(getLevelName(seat.points))
                        .append("\n积分：").append(seat.points).append("\n胜率：").append(seat.winRate)
                        .append("%").toString(), messageBox.getWidth() - 24, true);
                textItem.setPosition(12, 14);
                TextLabel nameItem = (TextLabel) textItem.getChild(0);
                nameItem.lines = 1;
                nameItem.setPosition(nameItem.getX(), nameItem.getY() - 2);
                BackgroundPanel popup = new BackgroundPanel();
                popup.addChild(textItem);
                // The panel is at least 120 px tall and sits 7 px below the message box.
                popup.setSize(messageBox.getWidth(), Math.max(120, textItem.getHeight() + 24));
                popup.setCrop(textItem.getY() + nameItem.getY() + nameItem.getHeight() - 1, popup.getHeight());
                popup.setPosition((screenWidth - popup.getWidth()) / 2, messageBox.getY() + messageBox.getHeight() + 7);
                timer.addChild(popup);
                timer.setPosition(0, 0);
                timer.setOwner(this);
                // The timer runs a single 2000 ms shot. The old tip timer is removed before the
                // new one is stored.
                timer.startAnimation(2000, 1);
                removeChild(tipTimer);
                tipTimer = timer;
                return;
            } catch (Exception e) {
                return;
            }
        }
    }

    public void handleSeatEvent(SeatedPlayer item, byte side, int playerId) {
        if (item != null && item.status != 6) {
            // If a round is running and autoStart is on, a new start is set up before the seat is
            // removed. The removal looks up the id first.
            if (roundRunning && autoStart) {
                // endRound also sets the own seat to status 2 and may open the waiting dialog
                // before the other seat is removed.
                endRound();
            }
            removeSeat((short) side, playerId);
        }
    }

    /**
     * Works like checkAutoStart but ignores the waiting dialog. If the opponent is not ready it
     * falls back to the 30-second countdown.
     */
    private void checkTimeout() {
        SeatedPlayer item;
        if ((item = seats[mySeatIndex]) != null && (item.status == 1 || item.status == 2)) {
            int readyCount = 0;
            for (int i = 0; i < seats.length; i++) {
                if (seats[i] != null && seats[i].status == 3 && seats[i].seatIndex != mySeatIndex) {
                    readyCount++;
                }
            }
            if (readyCount == seats.length - 1) {
                startReadyTimer(10);
                return;
            }
            startReadyTimer(30);
        }
    }

    /**
     * state is not used. endRound runs only if a round was still in progress. The final
     * startReadyTimer(30) leaves a countdown alone when 30 or fewer ticks remain.
     */
    public void onRoomInit(short state, short roomId, short sceneId, short seatOffset, short tableLevel, short mySeatIndex, SeatedPlayer[] players, String zoneName, String tableName) {
        applyRoomConfig(roomId, sceneId, seatOffset, tableLevel, mySeatIndex, players, zoneName, tableName);
        if (roundRunning) {
            endRound();
        } else {
            Widget popup;
            if ((popup = getLastPopup()) != null) {
                popup.deactivate();
                clearPopups();
                refreshMenu();
            }
            clearMessageBox();
        }
        startReadyTimer(30);
    }

    /**
     * The statics are written before seats are placed, because placeSeat calls checkAutoStart,
     * which reads mySeatIndex. Clearing the slots first makes players missing from the list
     * disappear.
     */
    public final void applyRoomConfig(short roomId, short sceneId, short seatOffset, short tableLevel, short mySeatIndex, SeatedPlayer[] players, String zoneName, String tableName) {
        GameTableScreen.roomId = roomId;
        GameTableScreen.sceneId = sceneId;
        GameTableScreen.seatOffset = seatOffset;
        GameTableScreen.tableLevel = tableLevel;
        GameTableScreen.mySeatIndex = mySeatIndex;
        GameTableScreen.zoneName = zoneName;
        GameTableScreen.tableName = tableName;
        for (int i = 0; i < seats.length; i++) {
            seats[i] = null;
        }
        for (int idx = 0; players != null && idx < players.length; idx++) {
            placeSeat(players[idx]);
        }
        refreshMenu();
        removeMessageBox();
    }

    /**
     * Clearing isActive stops the per-update repaint in tick. The chat log is kept only while
     * AppController reports the game is still on.
     */
    public void deactivate() {
        super.deactivate();
        isActive = false;
        if (!AppController.isInGame()) {
            ChatScreen.clearHistory();
        }
        AppManager.getInstance().active = false;
    }

    public void activate() {
        super.activate();
        isActive = true;
        AppManager.getInstance().active = true;
    }

    // Hook for subclasses
    public void initUi() {
    }

    /**
     * With thresholds {0, 100, 500} and 250 points, the loop stops at level 2 because 250 < 500,
     * and one is subtracted to give levelNames[1]. Points below the first threshold leave level at
     * 0 after the clamp.
     */
    public static String getLevelName(int points) {
        int level;
        for (level = 0; level < levelThresholds.length && points >= levelThresholds[level]; level++) {
        }
        if (--level < 0) {
            level = 0;
        }
        return levelNames[level];
    }

    public static void sendLeaveTable(short scene, short offset) {
        // The guard tests the static sceneId, not the scene argument, so nothing is sent before
        // the first applyRoomConfig.
        if (sceneId < 0) {
            return;
        }
        DataWriter dos = ServerConnection.createPacket((short) 105, (short) 10);
        dos.writeShort(scene);
        dos.writeShort(offset);
        // Packet 105 carries scene, offset and then a constant 8.
        dos.writeShort(8);
        byte[] data = dos.toSizedBytes();
        AppController.getInstance().sendBytes(data);
    }

    public static void sendKick(int playerId) {
        // Packet 114 carries the target player id. handleCommand case 114 reads the reply.
        DataWriter dos = ServerConnection.createPacket((short) 114, (short) 10);
        dos.writeInt(playerId);
        byte[] data = dos.toSizedBytes();
        AppController.getInstance().sendBytes(data);
    }
}
