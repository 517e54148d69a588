/*
 * Acts as the application's root canvas. It owns the request session and the byte channel, pumps
 * both on every tick, and routes incoming commands through popups, the active screen and
 * CommandHandler. Each tick also ticks a game table that sits below the active screen, and runs a
 * silent-frame watchdog over SessionState counters. When the watchdog fires, startReconnect arms a
 * retry loop that resends the login from the static account every 20 seconds and finally falls
 * back to a fresh login page. refresh sets the closing flag and tears both connections down, after
 * which the send methods do nothing until the init methods run again.
 */
package unnamed;

import client.AppMIDlet;

import javax.microedition.midlet.MIDlet;

public final class AppController extends MainCanvas {
    private NetworkSession session;
    private ServerConnection channel;
    /**
     * Shared through the class; its uin and passwordDigest are resent on each reconnect attempt.
     */
    public static final Account account = new Account();
    /**
     * Login type passed to sendLoginRequest while reconnecting: 2 after a silent round, 0 after
     * general silence.
     */
    private short reconnectLoginType = 0;
    /**
     * Time in ms of the last reconnect attempt; reset to 0 so the first attempt is not delayed.
     */
    private long lastTick = 0L;
    private long currentTime = 0L;
    private static boolean closing;

    public AppController(MIDlet midlet) {
        super(midlet);
    }

    public static final AppController getInstance() {
        // Casts the root screen, so this holds only while an AppController is the current screen;
        // any other type throws ClassCastException.
        return (AppController) MainCanvas.getCurrentScreen();
    }

    public final void show() {
        super.show();
        // The loading layer is pushed only when no screen is active, so showing again keeps the
        // current screen.
        if (getActiveScreen() == null) {
            MainCanvas.showScreen(new LoadingLayer());
        }
    }

    public final void refresh() {
        super.refresh();
        // Set to true before the session and channel are torn down.
        closing = true;
        Stats.buildReport();
        if (session != null) {
            try {
                session.disconnect();
                session.close();
            } catch (Exception e) {}
            // Cleared even when disconnect or close throws, so sendMessage becomes a no-op and
            // initSession can build a new session.
            session = null;
        }
        closeChannel();
    }

    public final void initSession() {
        if (session == null) {
            // Only one session is built; later calls leave the running one in place.
            session = new NetworkSession(0, 80);
            session.setClientInfo("MQH2009(Java)_beta1", "40.00.00", NetworkSession.defaultClientType);
            session.start();
        }
    }

    public final void sendMessage(HttpRequest message) {
        if (this.session != null) {
            // A session already set by the caller is kept.
            if (message.session == null) {
                message.session = session;
            }
            // Every message goes out with type 5, overwriting whatever the caller set.
            message.type = 5;
            this.session.send(message);
        }
    }

    public final void initChannel() {
        if (channel == null) {
            channel = new ServerConnection();
            channel.start();
        }
    }

    public static ServerConnection getConnection() { return getInstance().channel; }

    public static NetworkSession getSession() { return getInstance().session; }

    /**
     * True once the MIDlet is being destroyed.
     */
    public static boolean isClosing() { return closing; }

    /**
     * Closes the wait box and the message boxes over the active screen and the root.
     */
    public static void clearMessages() {
        hideWait();
        Widget[] hosts = { getActiveScreen(), getCurrentScreen() };
        for (int h = 0; h < hosts.length; h++) {
            Widget host = hosts[h];
            // A null host starts the index at -1 so its loop is skipped; the others are walked
            // from the top popup down to index 0.
            for (int i = host == null ? -1 : host.getPopupCount() - 1; i >= 0; i--) {
                if (host.getPopup(i) instanceof MessageBox) ((MessageBox) host.getPopup(i)).close();
            }
        }
    }

    public final void closeChannel() {
        if (channel != null) {
            try {
                channel.close();
            } catch (Exception e) {}
            channel = null;
        }
    }

    public final void sendBytes(byte[] data) {
        if (channel != null) {
            channel.send(data);
        }
    }

    /**
     * The request is opened and closed even when url is null; only a non-null url is counted and
     * sent with the hall id.
     */
    public static void openPage(String url) {
        BrowserScreen request;
        (request = new BrowserScreen()).setParent(getActiveScreen());
        MainCanvas.showScreen(request);
        // The hall id is read before open, so the value at call time is the one sent.
        String hallId = SessionState.hallId;
        request.open();
        if (url != null) {
            Stats.increment(3);
            request.view.openPage(url, null, hallId);
        }
        request.close();
    }

    public static void launchUrl(String url, boolean newWindow) {
        boolean launched = false;
        try {
            launched = MainCanvas.getCurrentScreen().getMidlet().platformRequest(url);
        } catch (Throwable e) {}
        // In MIDP, true from platformRequest means the suite must exit before the request is
        // handled, so the app quits; false or a thrown error leaves it running.
        if (launched) {
            ((AppMIDlet) MainCanvas.getCurrentScreen().getMidlet()).quitApp();
        }
    }

    public static boolean isInGame() {
        if (findGameLayer(getActiveScreen()) != null) {
            return true;
        }
        return false;
    }

    /**
     * Walks at most 20 steps up the parent chain from widget and returns the first
     * GameTableScreen. A widget that is not a Screen does not advance, so the remaining steps
     * repeat on it and null is returned.
     */
    public static GameTableScreen findGameLayer(Widget widget) {
        Widget current = widget;
        for (int i = 0; i < 20 && current != null; i++) {
            if (current == null) {
                return null;
            }
            if (current instanceof GameTableScreen) {
                return (GameTableScreen) current;
            }
            if (current instanceof Screen) {
                current = ((Screen) current).getParentWidget();
            }
        }
        return null;
    }

    public static QqLoginPage findLoginPage(Widget widget) {
        Widget current = widget;
        for (int i = 0; i < 20 && current != null; i++) {
            if (current == null) {
                return null;
            }
            if (current instanceof QqLoginPage) {
                return (QqLoginPage) current;
            }
            if (current instanceof Screen) {
                current = ((Screen) current).getParentWidget();
            }
        }
        return null;
    }

    public final void tick() {
        if (session != null) {
            session.poll();
        }
        if (channel != null) {
            channel.processIncoming();
        }
        Widget widget;
        GameTableScreen gameLayer;
        // The game layer is ticked here only when it is an ancestor of the active screen, not the
        // active screen itself.
        if ((gameLayer = findGameLayer(widget = getActiveScreen())) != null && widget != gameLayer) {
            gameLayer.tick();
        }
        // flag ends as 1 only when a normal silent frame was counted. 0 means a reconnect is
        // running or was just started, and only then does the retry block below run.
        if (SessionState.loggedIn) {
            int flag;
            l1: {
                if (SessionState.reconnecting) {
                    flag = 0;
                } else {
                    if (gameLayer != null && gameLayer.isRoundRunning()) {
                        // While a round runs, roundSilentFrames counts frames. At 100 one ping is
                        // sent. At 200 the counters reset and a reconnect starts with login type 2,
                        // skipping the timer for that frame.
                        if (SessionState.roundSilentFrames >= 100 && !SessionState.pingSent) {
                            SessionState.pingSent = true;
                            CommandHandler.sendPing(null);
                        } else if (SessionState.roundSilentFrames >= 200 && SessionState.pingSent) {
                            SessionState.resetCounters();
                            startReconnect((short) 2);
                            flag = 0;
                            break l1;
                        }
                        // Also incremented on the frame the ping is sent; from 100 to 199 after
                        // the ping, only this line runs.
                        SessionState.roundSilentFrames++;
                    }
                    // At 600 frames the counters reset and a reconnect starts with login type 0.
                    if (SessionState.silentFrames >= 600) {
                        SessionState.resetCounters();
                        startReconnect((short) 0);
                        flag = 0;
                    } else {
                        SessionState.silentFrames++;
                        flag = 1;
                    }
                }
            }
            if (flag == 0) {
                if (SessionState.reconnecting) {
                    // Retry every 20 seconds, giving up after several attempts
                    if (SessionState.reconnectAttempts <= 6) {
                        currentTime = System.currentTimeMillis();
                        // lastTick is 0 after startReconnect, so the first login is sent at once.
                        // Attempts 0 through 6 each send, giving seven tries about 20 s apart
                        // before the give-up branch.
                        if (currentTime >= lastTick + 20000L) {
                            SessionState.reconnectAttempts++;
                            lastTick = currentTime;
                            ((AppController) MainCanvas.getCurrentScreen()).closeChannel();
                            QqLoginPage.sendLoginRequest(account.uin, account.passwordDigest, reconnectLoginType);
                        }
                    } else {
                        // Once attempts pass 6, state and counters are reset, the channel is
                        // closed, and a new login page is shown with a message box.
                        SessionState.resetState();
                        SessionState.resetCounters();
                        ((AppController) MainCanvas.getCurrentScreen()).closeChannel();
                        MainCanvas.showScreen(new QqLoginPage());
                        MessageBox.showMessage("\u7531\u4e8e\u60a8\u6240\u5728\u5730\u5f53\u524d\u7684\u7f51\u7edc\u4fe1\u53f7\u4e0d\u597d\uff0c\u91cd\u8fde\u591a\u6b21\u672a\u6210\u529f\uff0c\u8bf7\u7a0d\u5019\u5c1d\u8bd5\uff01");
                    }
                }
            }
        }
        // The base tick runs on every frame, after the network and watchdog work.
        super.tick();
    }

    /**
     * Takes effect only when reconnecting is not already set. A repeat call keeps the first login
     * type and the attempt count.
     */
    private void startReconnect(short loginType) {
        if (!SessionState.reconnecting) {
            SessionState.reconnecting = true;
            SessionState.reconnectAttempts = 0;
            lastTick = 0L;
            this.reconnectLoginType = loginType;
        }
    }

    /**
     * A null payload is never handled. The command goes to the top layer (highest index) first,
     * then the active screen, then CommandHandler, and the first that returns true wins.
     */
    public final boolean handleCommand(int command, Object payload) {
        if (payload == null) {
            return false;
        }
        // A repaint is requested for every non-null payload, whether or not it is handled.
        AppManager.getInstance().requestPaint();
        // Popups are tried from the top index down.
        for (int index = getPopupCount() - 1; index >= 0; index--) {
            Widget widget;
            if ((widget = getPopup(index)) != null && widget.handleCommand(command, payload)) {
                return true;
            }
        }
        // getActiveScreen must be non-null here, or a NullPointerException is thrown.
        if (getActiveScreen().handleCommand(command, payload)) {
            return true;
        }
        if (CommandHandler.dispatch(command, payload)) {
            return true;
        }
        return false;
    }
}
