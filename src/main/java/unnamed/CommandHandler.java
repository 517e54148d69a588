package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

/**
 * Routes server commands by code and sends requests. It also keeps a stamp table of ids, values
 * and dirty flags in parallel arrays at the same index, which is persisted in a record store.
 */
public final class CommandHandler {
    private static short[] stampIds;
    private static int[] stampValues;
    private static boolean[] stampDirty;
    private static String stampStoreKey = "QQRMS_cmdStamp";
    private static String uuidStoreKey = "QQRMS_UUID";
    private static String visitUrlStoreKey = "HALL_VISIT_URL";

    /**
     * Returns false only for codes not listed. Every listed code counts as handled, even when its
     * parsing fails.
     */
    public static boolean dispatch(int cmdCode, Object param) {
        switch (cmdCode) {
            case 20:
            case 416:
                handleLatencyReport(param);
                return true;
            case 100:
                QqLoginPage.onLoginReply(param);
                return true;
            case 101:
                AppController.getInstance().closeChannel();
                // sendReady sets musicEnabled. A 101 that arrives after it closes the channel
                // without returning to the login page, and the flag is reset so that the next 101
                // does return there.
                if (!SessionState.loggingOut) {
                    AppController.showScreen(new QqLoginPage());
                }
                SessionState.loggingOut = false;
                return true;
            case 136:
                handleJoinResult(param);
                return true;
            case 407:
                handleEnterResult(param);
                return true;
            case 411:
                PacketReader pkt = (PacketReader) param;
                int action = -1;
                String msg = null;
                try {
                    // If reading fails, action stays -1 and nothing is shown. The second byte is
                    // skipped.
                    action = pkt.readByte();
                    pkt.readByte();
                    int msgLen = pkt.readByte();
                    msg = PacketUtil.readString(pkt, (short) msgLen);
                } catch (IOException ie) {
                }
                // Action 3 shows only the server text. Action 1 also forces a logout to the login
                // page, and action 2 only warns. Non-empty server text replaces the built-in
                // message for 1 and 2.
                if (action == 3) {
                    if (msg != null) {
                        MessageBox.showMessage(msg);
                    }
                } else if (action == 1 || action == 2) {
                    String repeatMsg = action == 1
                            ? "对不起,您的号码在别处登录,您被迫下线!"
                            : "您的号码可能有重复登录情况,建议退出游戏重新登录.";
                    if (action == 1) {
                        AppController.getInstance().closeChannel();
                        AppController.showScreen(new QqLoginPage());
                    }
                    if (msg != null && msg.length() > 0) {
                        repeatMsg = msg;
                    }
                    MessageBox.showMessage(repeatMsg);
                }
                return true;
            case 4097:
                try {
                    PacketReader r = (PacketReader) param;
                    r.readShort();
                    r.readShort();
                    String name = r.readString();
                    r.readString();
                    r.readString();
                    // An empty or missing name keeps the current player name.
                    if (name != null && name.length() > 0) {
                        SessionState.hallId = name;
                    }
                } catch (Exception e) {
                }
                return true;
            case 4099:
                handleServerList(param);
                return true;
            case 4104:
                handleEntryList(param);
                return true;
            case 4108:
                return true;
            case 4110:
                try {
                    PacketReader r = (PacketReader) param;
                    r.readShort();
                    r.readShort();
                    String uuid = r.readString();
                    if (uuid != null && uuid.length() > 0) {
                        NetworkSession.uuid = uuid;
                    }
                    // The uuid is saved even when the reply carried none, in which case the
                    // existing uuid is written again. The marked requests are sent even if parsing
                    // failed.
                    saveUuid();
                } catch (Exception e) {
                }
                sendMarkedRequests();
                return true;
            case 4123:
                try {
                    PacketReader r = (PacketReader) param;
                    r.readShort();
                    r.readShort();
                    int ver1_2 = r.readInt();
                    int ver2_3 = r.readInt();
                    String urlA = r.readString();
                    String urlB = r.readString();
                    r.readString();
                    r.readString();
                    int distCount = r.readShort();
                    for (int di = 0; di < distCount; di++) {
                        short distId = r.readShort();
                        int distVer = r.readInt();
                        int existIdx = IndexMapper.indexOf(distId, stampIds);
                        // Only ids already in the local stamp table are updated, and only upward.
                        // A raised entry is flagged dirty so that sendMarkedRequests later sends a
                        // request for that id.
                        if (existIdx >= 0 && stampValues[existIdx] < distVer) {
                            stampValues[existIdx] = distVer;
                            stampDirty[existIdx] = true;
                        }
                    }
                    int roomCount = r.readShort();
                    String[] roomData = new String[roomCount];
                    for (int ri = 0; ri < roomCount; ri++) {
                        r.readShort();
                        int hostLen = r.readLength();
                        String hostStr;
                        if (hostLen <= 0) {
                            hostStr = null;
                        } else {
                            byte[] hostBytes = new byte[hostLen];
                            r.readFully(hostBytes);
                            hostStr = PacketReader.decodeString(hostBytes);
                        }
                        int portVal = r.readShort();
                        r.readShort();
                        r.readByte();
                        r.readString();
                        int periodVal = r.readInt();
                        // Each entry is stored as "host:port;period". For example, host "h", port
                        // 8000 and period 30 give "h:8000;30".
                        roomData[ri] = hostStr + ":" + portVal + ";" + periodVal;
                    }
                    byte netType = r.readByte();
                    r.readInt();
                    // compare this client's version against the server's update thresholds
                    int updateTarget = 0;
                    if (500001 < ver1_2) {
                        updateTarget = 1;
                    } else if (500001 >= ver1_2 && 500001 < ver2_3) {
                        updateTarget = 2;
                    }
                    if (urlA != null && urlA.length() > 0) {
                        NetworkSession.baseUrl = urlA;
                        if (urlA != null && urlA.length() > 0 && !urlA.equals(NetworkSession.visitUrl)) {
                            NetworkSession.visitUrl = urlA;
                            saveVisitUrl();
                        }
                    }
                    if (updateTarget > 0) {
                        if (AppController.isInGame()) {
                            // While a game is in progress the offer is stored rather than shown.
                            // The record order (build, tag, url, type) must match what
                            // checkPendingUpdate reads back.
                            byte[][] updateData = new byte[][]{
                                "500001".getBytes(),
                                "build0019".getBytes(),
                                urlB.getBytes(),
                                String.valueOf(updateTarget).getBytes()
                            };
                            SafeBrowserView.writeRecords(SettingsScreen.updateStoreName, updateData);
                        } else {
                            showUpdateDialog(urlB, updateTarget);
                        }
                    }
                    // A blank uuid or "0000000" means there is no identity yet. Request 14 asks
                    // for one, and the 4110 reply then calls sendMarkedRequests. With a known uuid
                    // the marked requests go out immediately.
                    if (NetworkSession.uuid.trim().length() == 0 || NetworkSession.uuid.equals("0000000")) {
                        DataWriter w0 = NetworkSession.newWriter((short) 14);
                        w0.writeByte(3);
                        HttpRequest b0 = new HttpRequest((short) 14, NetworkSession.baseUrl, w0.toBytes(), null);
                        b0.method = "POST";
                        AppController.getInstance().sendMessage(b0);
                    } else {
                        sendMarkedRequests();
                    }
                    // The server list is replaced only when the reply lists at least one room, so
                    // an empty list keeps the previous servers. The selection restarts at index 0.
                    if (roomData != null && roomData.length > 0) {
                        ServerConnection.networkType = netType;
                        ServerConnection.saveServerList(roomData);
                        ServerConnection.serverIndex = 0;
                    }
                    Stats.flushReport();
                } catch (Exception e) {
                }
                return true;
            default:
                return false;
        }
    }

    /**
     * Sends the full id and value table as command 27. It goes to visitUrl, while the other
     * requests here go to baseUrl.
     */
    public static void sendStamps() {
        DataWriter w = NetworkSession.newWriter((short) 27);
        w.writeShort(stampIds.length);
        for (int j = 0; j < stampIds.length; j++) {
            w.writeShort(stampIds[j]);
            w.writeInt(stampValues[j]);
        }
        w.writeInt(0);
        w.writeByte(3);
        HttpRequest b = new HttpRequest((short) 27, NetworkSession.visitUrl, w.toBytes(), null);
        b.method = "POST";
        AppController.getInstance().sendMessage(b);
    }

    /**
     * Pending messages are cleared first. Type 1 puts the "later" key on the right and makes it
     * the default. Other types use the exit key there.
     */
    private static void showUpdateDialog(String url, int type) {
        AppController.getInstance().clearMessages();
        TextLabel updateBtn = new TextLabel("是");
        TextLabel exitBtn = new TextLabel("否");
        TextLabel laterBtn = new TextLabel("否");
        UpdatePromptHandler dialog = new UpdatePromptHandler(updateBtn, url, laterBtn);
        MessageBox mb = new MessageBox(dialog, updateBtn);
        mb.setSoftKeys(updateBtn, type == 1 ? laterBtn : exitBtn);
        if (type == 1) {
            mb.defaultButton = laterBtn;
        }
        mb.setText(type == 1 ? "您的版本太旧，是否立即更新?" : "发现新版本，是否立即更新?");
        mb.showOn(AppController.getInstance());
    }

    /**
     * Shows a stored update offer only if it was written by this same build and tag, then deletes
     * the store so it appears once. If deletion fails, the offer shows again on the next call.
     * Returns true only when the dialog was shown.
     */
    public static boolean checkPendingUpdate() {
        byte[][] records = SafeBrowserView.readRecords(SettingsScreen.updateStoreName);
        if (records != null && records.length > 0) {
            String build = new String(records[0]);
            String commit = new String(records[1]);
            String url = new String(records[2]);
            String urlType = new String(records[3]);
            if ("500001".equals(build) && "build0019".equals(commit)) {
                showUpdateDialog(url, Integer.parseInt(urlType));
                try {
                    RecordStore.deleteRecordStore(SettingsScreen.updateStoreName);
                } catch (Throwable t) {
                }
                return true;
            }
        }
        return false;
    }

    /**
     * The read order must mirror the write in handleEntryList: short ids first, then int values.
     * If the store is missing or unreadable, the defaults 5, 3, 8 and 13 with values of 0 are
     * used.
     */
    public static void loadStamps() {
        byte[][] records = SafeBrowserView.readRecords(stampStoreKey);
        if (records != null && records.length > 0) {
            ByteArrayInputStream bais = new ByteArrayInputStream(records[0]);
            DataInputStream dis = new DataInputStream(bais);
            try {
                stampIds = (short[]) SafeBrowserView.readTyped(dis, -1, 2);
                stampValues = (int[]) SafeBrowserView.readTyped(dis, -1, 1);
                stampDirty = new boolean[stampIds.length];
            } catch (Exception e) {
            }
        }
        if (stampIds == null) {
            stampIds = new short[]{5, 3, 8, 13};
            stampValues = new int[stampIds.length];
            stampDirty = new boolean[stampIds.length];
        }
    }

    /**
     * Stored as one writeUTF record, which loadUuid reads with readUTF. If writing fails, an empty
     * record is stored, and loadUuid then leaves the uuid unchanged.
     */
    private static void saveUuid() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            dos.writeUTF(NetworkSession.uuid);
        } catch (Exception e) {
        }
        byte[][] data = new byte[][]{baos.toByteArray()};
        SafeBrowserView.writeRecords(uuidStoreKey, data);
    }

    /**
     * A missing or unreadable record leaves NetworkSession.uuid as it was.
     */
    public static void loadUuid() {
        byte[][] records = SafeBrowserView.readRecords(uuidStoreKey);
        if (records != null && records.length > 0) {
            ByteArrayInputStream bais = new ByteArrayInputStream(records[0]);
            DataInputStream dis = new DataInputStream(bais);
            try {
                NetworkSession.uuid = dis.readUTF();
            } catch (Exception e) {
            }
        }
    }

    private static void saveVisitUrl() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            dos.writeUTF(NetworkSession.visitUrl);
        } catch (Exception e) {
        }
        byte[][] data = new byte[][]{baos.toByteArray()};
        SafeBrowserView.writeRecords(visitUrlStoreKey, data);
    }

    /**
     * Each dirty id is used as its own command code. Flags are not cleared here, so every call
     * resends all marked ids. Stats is flushed even when no table is loaded.
     */
    private static void sendMarkedRequests() {
        for (int k = 0; k < (stampDirty != null ? stampDirty.length : 0); k++) {
            if (stampDirty[k]) {
                DataWriter w = NetworkSession.newWriter(stampIds[k]);
                w.writeByte(3);
                HttpRequest b = new HttpRequest(stampIds[k], NetworkSession.baseUrl, w.toBytes(), null);
                b.method = "POST";
                AppController.getInstance().sendMessage(b);
            }
        }
        Stats.flushReport();
    }

    /**
     * A null argument drops the request without sending. The header gets a short length prefix,
     * and the other requests here also end with byte 3.
     */
    public static void sendBinaryRequest(byte[] header, String path, String body) {
        if (header == null || path == null || body == null) {
            return;
        }
        DataWriter w = NetworkSession.newWriter((short) 1);
        w.writeShort(header.length);
        w.writeBytes(header);
        w.writeString(path);
        w.writeString(body);
        w.writeByte(3);
        HttpRequest b = new HttpRequest((short) 1, NetworkSession.baseUrl, w.toBytes(), null);
        b.method = "POST";
        AppController.getInstance().sendMessage(b);
    }

    /**
     * Any read error abandons the whole list, so neither the history nor the stamp store is
     * updated. The entry count goes to Stats slot 0 before any entry is read.
     */
    private static void handleEntryList(Object param) {
        try {
            PacketReader pkt = (PacketReader) param;
            pkt.readShort();
            pkt.readShort();
            short count = pkt.readShort();
            Stats.setValue(0, count);
            Vector roomList = new Vector();
            for (int i = 0; i < count; i++) {
                Notice m = new Notice();
                m.id = pkt.readInt();
                m.kind = pkt.readByte();
                m.label = pkt.readString();
                String val = pkt.readString();
                if (m.kind != 77 && m.kind != 109) {
                    m.text = extractHttpUrl(val);
                } else {
                    m.text = val;
                }
                m.tag = pkt.readString();
                m.level = pkt.readInt();
                // Kinds 108, 116 and 109 always get level 2, whatever level was sent.
                if (m.kind == 108 | m.kind == 116 || m.kind == 109) {
                    m.level = 2;
                }
                roomList.addElement(m);
            }
            NoticeQueue.setNotices(roomList);
            MainMenuScreen.messagePlaying = true;
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            try {
                // The stamp table, including values raised by command 4123, is persisted only at
                // this point.
                SafeBrowserView.writeTyped(dos, stampIds, -1, 2);
                SafeBrowserView.writeTyped(dos, stampValues, -1, 1);
            } catch (Exception e) {
            }
            byte[][] saveData = new byte[][]{baos.toByteArray()};
            SafeBrowserView.writeRecords(stampStoreKey, saveData);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sizes and widths are read only to advance the packet. The three arrays are published
     * together, only after every entry has parsed.
     */
    private static void handleServerList(Object param) {
        try {
            PacketReader pkt = (PacketReader) param;
            pkt.readShort();
            pkt.readShort();
            int adCount = pkt.readShort();
            short[] sizes = new short[adCount];
            short[] widths = new short[adCount];
            String[] names = new String[adCount];
            String[] tags = new String[adCount];
            String[] urls = new String[adCount];
            for (int ai = 0; ai < adCount; ai++) {
                sizes[ai] = pkt.readShort();
                widths[ai] = pkt.readShort();
                names[ai] = pkt.readString();
                tags[ai] = pkt.readString();
                String raw = pkt.readString();
                urls[ai] = extractHttpUrl(raw);
            }
            MainMenuScreen.adTags = tags;
            MainMenuScreen.adUrls = urls;
            MainMenuScreen.adNames = names;
            MainMenuScreen.saveAdConfig();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void sendText(String text) {
        DataWriter w = NetworkSession.newWriter((short) 12);
        w.writeLongString(text);
        w.writeByte(3);
        HttpRequest b = new HttpRequest((short) 12, NetworkSession.baseUrl, w.toBytes(), null);
        b.method = "POST";
        AppController.getInstance().sendMessage(b);
    }

    private static String extractHttpUrl(String input) {
        String result = "";
        if (input != null && input.trim().length() > 0) {
            String lower = input.toLowerCase();
            int idx = lower.indexOf("http://");
            if (idx != -1) {
                result = input.substring(idx);
            } else {
                result = input;
            }
        }
        return result;
    }

    /**
     * The sequence number is taken from the packet before the body is read. If reading fails,
     * connId and flag stay 0. The host pairs are read but not sent back.
     */
    private static void handleLatencyReport(Object param) {
        PacketReader pkt = (PacketReader) param;
        PacketUtil.savedSequence = pkt.sequence;
        long sendTime = System.currentTimeMillis();
        int connId = 0;
        int flag = 0;
        int[][] hostData = null;
        try {
            connId = pkt.readInt();
            flag = pkt.readInt();
            int entryCount = pkt.readShort();
            if (entryCount > 0) {
                hostData = new int[entryCount][2];
                int ei = 0;
                while (ei < entryCount) {
                    hostData[ei][0] = pkt.readInt();
                    hostData[ei][1] = pkt.readInt();
                    ei++;
                }
            }
        } catch (IOException ioe) {
        }
        // This interval covers only the time spent reading the fields above. If it does not fit in
        // an int, the parse fails and 2 is used.
        long delta = System.currentTimeMillis() - sendTime;
        int roundTripMs = 0;
        try {
            roundTripMs = Integer.parseInt(Long.toString(delta));
        } catch (Exception e) {
            roundTripMs = 2;
        }
        byte currentNet = ServerConnection.networkType;
        int flags = 0;
        DataWriter w = ServerConnection.createPacket((short) 416, (short) 13);
        w.writeInt(connId);
        w.writeInt(flag);
        w.writeInt(roundTripMs);
        w.writeByte(currentNet);
        w.writeInt(flags);
        byte[] data = w.toSizedBytes();
        AppController.getInstance().sendBytes(data);
    }

    public static short lastEnterArg = 0;

    /**
     * The argument is kept in lastEnterArg for onEnterResult. Target 4 selects the table-change
     * wait text.
     */
    public static void requestEnter(short target, short arg) {
        String loadText;
        if (target == 4) {
            loadText = "正在换桌，请稍候...";
        } else {
            loadText = "正在进入游戏，请稍候...";
        }
        lastEnterArg = arg;
        DataWriter w = ServerConnection.createPacket((short) 407, (short) 10);
        w.writeShort(8);
        w.writeShort(target);
        w.writeByte(SessionState.stage);
        w.writeShort(arg);
        byte[] data = w.toSizedBytes();
        AppController.getInstance().sendBytes(data);
        showWaitDialog(loadText);
    }

    private static void showWaitDialog(String label) {
        ContentPanel hintPanel = HintScreen.loadHintPanel();
        MessageBox waitDialog = AppController.showWait(label);
        waitDialog.setSize(waitDialog.getWidth(), waitDialog.getHeight() + hintPanel.getHeight());
        // The hint panel is centred horizontally and placed 15 pixels above the bottom of the
        // enlarged dialog.
        hintPanel.setPosition((waitDialog.getWidth() - hintPanel.getWidth()) / 2, waitDialog.getHeight() - hintPanel.getHeight() - 15);
        waitDialog.addChild(hintPanel);
        waitDialog.setSoftKeys(null, new TextLabel("取消"));
    }

    private static short selectedZoneId = 0;
    private static int enterRetryCount = 0;

    /**
     * The remaining fields are present only when state is 0. A read failure passes on whatever was
     * read so far, with -1 for every other field.
     */
    private static void handleEnterResult(Object param) {
        PacketReader pkt = (PacketReader) param;
        short state = -1;
        short tableId = -1;
        short seatId = -1;
        short targetMode = -1;
        short extra = -1;
        short targetId = -1;
        String critMsg = null;
        String errMsg = null;
        SeatedPlayer[] effects = null;
        try {
            state = pkt.readShort();
            if (state == 0) {
                tableId = pkt.readShort();
                seatId = pkt.readShort();
                targetMode = pkt.readShort();
                extra = pkt.readShort();
                targetId = pkt.readShort();
                int effCount = pkt.readShort();
                if (effCount > 0) {
                    effects = new SeatedPlayer[effCount];
                    int ei = 0;
                    while (ei < effCount) {
                        effects[ei] = PacketUtil.readItem(pkt);
                        ei++;
                    }
                }
                int len1 = pkt.readShort();
                errMsg = PacketUtil.readString(pkt, (short) len1);
                int len2 = pkt.readShort();
                critMsg = PacketUtil.readString(pkt, (short) len2);
            }
        } catch (IOException ioe) {
        }
        onEnterResult(state, tableId, seatId, targetMode, extra, targetId, effects, errMsg, critMsg);
    }

    /**
     * isFirstAttempt is sampled before clearPending runs. With state 0 and no game layer, the
     * first attempt only requests a scene change. Later attempts build a new Game directly.
     */
    public static void onEnterResult(short state, short tableId, short seatId, short targetMode, short extra, short targetId,
            SeatedPlayer[] effects, String errMsg, String critMsg) {
        SessionState.handshakeDone = false;
        boolean isFirstAttempt = !AppController.isWaiting();
        AppController.hideWait();
        if (state == 0) {
            errMsg = MainMenuScreen.stripPipeSuffix(errMsg);
            selectedZoneId = tableId;
            enterRetryCount = 0;
            QqLoginPage.saveLastZone(AppController.account.visible, selectedZoneId);
            GameTableScreen gameRoom = AppController.findGameLayer(AppController.getActiveScreen());
            if (gameRoom == null) {
                if (isFirstAttempt) {
                    GameTableScreen.sendLeaveTable(seatId, targetMode);
                    return;
                } else {
                    Game g = new Game();
                    g.onRoomInit(state, tableId, seatId, targetMode, extra, targetId, effects, errMsg, critMsg);
                    AppController.showScreen(g);
                    return;
                }
            } else {
                gameRoom.onRoomInit(state, tableId, seatId, targetMode, extra, targetId, effects, errMsg, critMsg);
                return;
            }
        } else if (state == 30 || state == 106) {
            return;
        } else {
            String errorText;
            // Any state not listed falls through to a generic message that shows the numeric
            // state. This includes -1 when the state itself could not be read.
            switch (state) {
                case 31:
                    errorText = "房间已满，请重新选择分区进入或稍后再试.";
                    break;
                case 32:
                    errorText = "没有找到空桌，请重新选择分区进入或稍后再试.";
                    break;
                case 42:
                    errorText = "进入超时，请重新选择分区进入或稍后再试.";
                    break;
                case 43:
                    errorText = "系统错误，请重新选择分区进入或稍后再试.";
                    break;
                case 65:
                case 86:
                case 92:
                case 104:
                    errorText = "速配失败，请重新选择分区进入或稍后再试.";
                    break;
                case 103:
                    errorText = "所选分区已满，请重新选择分区进入或稍后再试.";
                    break;
                default:
                    errorText = "由于网络问题速配失败,请稍后再试.(错误ID:" + state + ")";
                    break;
            }
            String dialogText = errorText;
            if (dialogText == null && enterRetryCount < 3) {
                short spot = AppController.isInGame() ? (short) 4 : (short) 0;
                requestEnter(spot, lastEnterArg);
                enterRetryCount++;
                return;
            }
            enterRetryCount = 0;
            String finalMsg = dialogText;
            if (dialogText != null) {
                TextLabel hintBtn = new TextLabel("知道了");
                MessageBox rejectBox = new MessageBox(AppController.getActiveScreen(), null);
                rejectBox.setText(finalMsg);
                rejectBox.setSoftKeys(hintBtn, null);
                rejectBox.show();
            }
        }
    }

    public static void sendReady() {
        SessionState.loggingOut = true;
        DataWriter w = ServerConnection.createPacket((short) 101, (short) 10);
        byte[] data = w.toSizedBytes();
        AppController.getInstance().sendBytes(data);
    }

    /**
     * The argument is ignored. The body is a single short of 0.
     */
    public static void sendPing(byte[] unused) {
        DataWriter w = ServerConnection.createPacket((short) 500, (short) 10);
        w.writeShort(0);
        byte[] data = w.toSizedBytes();
        AppController.getInstance().sendBytes(data);
    }

    private static void handleJoinResult(Object param) {
        PacketReader pkt = (PacketReader) param;
        boolean ok = true;
        short felt = -1;
        short seatSlot = -1;
        short mode = -1;
        short viewId = -1;
        short extra = -1;
        SeatedPlayer[] rewards = null;
        String header = null;
        String body = null;
        try {
            short result = pkt.readShort();
            // Any nonzero result means failure, and the rest of the packet is not read.
            if (result != 0) {
                ok = false;
            } else {
                felt = pkt.readShort();
                seatSlot = pkt.readShort();
                mode = pkt.readShort();
                viewId = pkt.readShort();
                extra = pkt.readShort();
                int rewardCount = pkt.readShort();
                rewards = new SeatedPlayer[rewardCount];
                for (int ri = 0; ri < rewardCount; ri++) {
                    rewards[ri] = PacketUtil.readItem(pkt);
                }
                short hLen = pkt.readShort();
                // Strings with a zero or negative length stay null.
                if (hLen > 0) {
                    header = PacketUtil.readString(pkt, hLen);
                }
                short bLen = pkt.readShort();
                if (bLen > 0) {
                    body = PacketUtil.readString(pkt, bLen);
                }
            }
        } catch (IOException ioe) {
        }
        onJoinResult(ok, felt, seatSlot, mode, viewId, extra, rewards, header, body);
    }

    /**
     * An existing room is reused only when rewards were sent and the player's seat is found.
     * Otherwise the player goes back to the main menu with the interrupted message.
     */
    public static void onJoinResult(boolean ok, short felt, short seatSlot, short mode, short viewId, short extra,
            SeatedPlayer[] rewards, String header, String body) {
        AppController.hideWait();
        if (!ok) {
            showInterruptedMessage();
            return;
        }
        GameTableScreen room = AppController.findGameLayer(AppController.getActiveScreen());
        if (room == null) {
            room = new Game();
            room.onRoomInit((short) 0, felt, seatSlot, mode, viewId, extra, rewards, header, body);
        } else {
            int count = rewards != null ? rewards.length : 0;
            SeatedPlayer activeSeat = room.findSeat((short) -1, AppController.account.uin);
            if (count > 0 && activeSeat != null) {
                room.applyRoomConfig(felt, seatSlot, mode, viewId, extra, rewards, header, body);
            } else {
                AppController.showScreen(new MainMenuScreen());
                showInterruptedMessage();
                return;
            }
        }
        AppController.showScreen(room);
    }

    private static void showInterruptedMessage() {
        String msg = "您上一个游戏局意外中断,时间太久已不能继续游戏！";
        MessageBox.showMessage(msg);
    }

    public static void sendEnterGame(short a, short b, short c, short d, short e) {
        DataWriter w = ServerConnection.createPacket((short) 136, (short) 10);
        w.writeShort(1);
        w.writeShort(8);
        w.writeShort(a);
        w.writeShort(b);
        w.writeShort(c);
        w.writeShort(d);
        w.writeShort(e);
        byte[] data = w.toSizedBytes();
        AppController.getInstance().sendBytes(data);
        showWaitDialog("正在进入游戏，请稍候...");
    }

    /**
     * Zero counts as valid. Any negative argument gives false.
     */
    public static boolean allNonNegative(short a, short b, short c, short d, short e) {
        if (a < 0 || b < 0 || c < 0 || d < 0 || e < 0) {
            return false;
        }
        return true;
    }
}
