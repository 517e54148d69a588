/*
 * Routes server replies by numeric command code to parsers that read a PacketReader and then
 * update session fields, record stores, screens and dialogs; it also builds the client's outgoing
 * requests. Requests leave in two ways: HTTP POSTs built from NetworkSession writers and sent with
 * sendMessage, or sized packets from ServerConnection.createPacket sent with sendBytes. loadStamps
 * must run before sendStamps, which indexes the stamp arrays without a null check; the 4123 reply
 * raises and flags stamps, sendMarkedRequests posts the flagged ones and handleNoticeList persists
 * them. requestEnter and sendRejoin show a wait dialog that the 407 and 136 replies hide through
 * onEnterResult and onJoinResult.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

public final class CommandHandler {
    /**
     * Parallel arrays of equal length indexed together: stampIds[k] is matched against ids in 4123
     * replies and is also the command code sendMarkedRequests posts, stampValues[k] holds the
     * highest version seen for it, and stampDirty[k] is set when a 4123 reply raised that version.
     */
    private static short[] stampIds;
    private static int[] stampValues;
    private static boolean[] stampDirty;
    /**
     * Record store names; each store is written as a single record through
     * SafeBrowserView.writeRecords.
     */
    private static String stampStoreKey = "QQRMS_cmdStamp";
    private static String uuidStoreKey = "QQRMS_UUID";
    private static String visitUrlStoreKey = "HALL_VISIT_URL";

    /**
     * Returns true for every code it has a case for, even when parsing that reply fails, and false
     * only for unknown codes. Codes 20 and 416 share the latency handler.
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
                // sendLogout sets loggingOut. A 101 that arrives after it closes the channel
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
                // If the first read fails, action stays -1, which matches no branch below, so
                // nothing is shown; a failure after it leaves msg null.
                int action = -1;
                String msg = null;
                try {
                    action = pkt.readByte();
                    pkt.readByte();
                    int msgLen = pkt.readByte();
                    msg = PacketUtil.readString(pkt, (short) msgLen);
                } catch (IOException ie) {
                }
                // Action 3 shows only the server's text; action 1 also closes the channel and
                // returns to the login page before its notice; action 2 only warns. For 1 and 2 a
                // non-empty server text replaces the built-in message.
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
                    // Two leading shorts are skipped, as in the 4099, 4104, 4110 and 4123 replies,
                    // and the two strings after the hall id are read only to be discarded; any
                    // read error is swallowed and keeps the current hall id.
                    r.readShort();
                    r.readShort();
                    String hallId = r.readString();
                    r.readString();
                    r.readString();
                    // An empty or missing id keeps the current hall id.
                    if (hallId != null && hallId.length() > 0) {
                        SessionState.hallId = hallId;
                    }
                } catch (Exception e) {
                }
                return true;
            case 4099:
                handleAdList(param);
                return true;
            case 4104:
                handleNoticeList(param);
                return true;
            // Accepted with no action, so it still counts as handled.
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
                    // Runs even when the reply's uuid was empty, so the store is rewritten with
                    // whatever uuid is current.
                    saveUuid();
                } catch (Exception e) {
                }
                // Outside the try, so the flagged stamp requests go out even if the reply failed
                // to parse.
                sendMarkedRequests();
                return true;
            case 4123:
                try {
                    PacketReader r = (PacketReader) param;
                    r.readShort();
                    r.readShort();
                    // Field order: two skipped shorts, required and latest version, hall URL,
                    // update URL, two ignored strings, the stamp list, the server list, a network
                    // type byte and a trailing int.
                    int requiredVersion = r.readInt();
                    int latestVersion = r.readInt();
                    String hallUrl = r.readString();
                    String updateUrl = r.readString();
                    r.readString();
                    r.readString();
                    int stampCount = r.readShort();
                    for (int di = 0; di < stampCount; di++) {
                        short stampId = r.readShort();
                        int stampVersion = r.readInt();
                        // Only ids known to stampIds count, and only a strictly higher version is
                        // taken: a stored 3 and a reply of 5 set it to 5 and flag it, while a
                        // reply of 3 changes nothing and leaves the flag as it was.
                        int stampIndex = IndexMapper.indexOf(stampId, stampIds);
                        if (stampIndex >= 0 && stampValues[stampIndex] < stampVersion) {
                            stampValues[stampIndex] = stampVersion;
                            stampDirty[stampIndex] = true;
                        }
                    }
                    int serverCount = r.readShort();
                    String[] servers = new String[serverCount];
                    for (int ri = 0; ri < serverCount; ri++) {
                        r.readShort();
                        int hostLen = r.readLength();
                        String hostStr;
                        // A zero or negative length reads no bytes and leaves the host null.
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
                        int flags = r.readInt();
                        // Each entry is stored as "host:port;flags". For example, host "h", port
                        // 8000 and flags 128 give "h:8000;128".
                        servers[ri] = hostStr + ":" + portVal + ";" + flags;
                    }
                    byte netType = r.readByte();
                    r.readInt();
                    // compare this client's version against the server's update thresholds
                    int updateType = 0;
                    // Worked through: required 500002 gives type 1; required 500001 with latest
                    // 500002 gives type 2; required and latest both at 500001 or lower give 0, so
                    // no prompt.
                    if (500001 < requiredVersion) {
                        updateType = 1;
                    } else if (500001 >= requiredVersion && 500001 < latestVersion) {
                        updateType = 2;
                    }
                    // The visit URL is saved only when it differs from the one held, so repeated
                    // replies with the same URL leave its store untouched.
                    if (hallUrl != null && hallUrl.length() > 0) {
                        NetworkSession.baseUrl = hallUrl;
                        if (hallUrl != null && hallUrl.length() > 0 && !hallUrl.equals(NetworkSession.visitUrl)) {
                            NetworkSession.visitUrl = hallUrl;
                            saveVisitUrl();
                        }
                    }
                    if (updateType > 0) {
                        // During a game the prompt is not shown; its build, tag, URL and type are
                        // stored in that order for checkPendingUpdate, which reads the records
                        // back by position.
                        if (AppController.isInGame()) {
                            byte[][] updateData = new byte[][]{
                                "500001".getBytes(),
                                "build0019".getBytes(),
                                updateUrl.getBytes(),
                                String.valueOf(updateType).getBytes()
                            };
                            SafeBrowserView.writeRecords(SettingsScreen.updateStoreName, updateData);
                        } else {
                            showUpdateDialog(updateUrl, updateType);
                        }
                    }
                    // Without a usable uuid (blank or "0000000"), request 14 is posted in place of
                    // the flagged stamp requests; the 4110 handler sends those after it stores a
                    // uuid.
                    if (NetworkSession.uuid.trim().length() == 0 || NetworkSession.uuid.equals("0000000")) {
                        DataWriter writer = NetworkSession.newWriter((short) 14);
                        writer.writeByte(3);
                        HttpRequest request = new HttpRequest((short) 14, NetworkSession.baseUrl, writer.toBytes(), null);
                        request.method = "POST";
                        AppController.getInstance().sendMessage(request);
                    } else {
                        sendMarkedRequests();
                    }
                    // The server list is replaced only when the reply lists at least one server, so
                    // an empty list keeps the previous servers. The selection restarts at index 0.
                    if (servers != null && servers.length > 0) {
                        ServerConnection.networkType = netType;
                        ServerConnection.saveServerList(servers);
                        ServerConnection.serverIndex = 0;
                    }
                    // Reached only when the whole reply parsed; an exception at any read skips the
                    // rest of this case, including the update check and the server list.
                    Stats.flushReport();
                } catch (Exception e) {
                }
                return true;
            default:
                return false;
        }
    }

    /**
     * Body is the stamp count, each id with its value, a zero int and byte 3, posted to visitUrl
     * rather than baseUrl. loadStamps must have run first, because stampIds is read without a null
     * check.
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
     * Pending messages are cleared first. Type 1, the too-old case, puts laterBtn on the right
     * soft key and makes it the default button; any other type puts exitBtn there. Both no buttons
     * carry the same label.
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
     * Returns true only when a stored prompt carries this build and tag; the store is then
     * deleted, so the prompt shows once. A prompt stored by another build stays in place and false
     * is returned. Four records are expected, as the 4123 handler writes them.
     */
    public static boolean checkPendingUpdate() {
        byte[][] records = SafeBrowserView.readRecords(SettingsScreen.updateStoreName);
        if (records != null && records.length > 0) {
            String build = new String(records[0]);
            String tag = new String(records[1]);
            String url = new String(records[2]);
            String updateType = new String(records[3]);
            if ("500001".equals(build) && "build0019".equals(tag)) {
                showUpdateDialog(url, Integer.parseInt(updateType));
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
     * The read order must mirror the write in handleNoticeList: short ids first, then int values.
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
                // Every dirty flag starts false after a load.
                stampDirty = new boolean[stampIds.length];
            } catch (Exception e) {
            }
        }
        // Reached when nothing was stored or the read threw before stampIds was assigned.
        if (stampIds == null) {
            stampIds = new short[]{5, 3, 8, 13};
            stampValues = new int[stampIds.length];
            stampDirty = new boolean[stampIds.length];
        }
    }

    /**
     * The uuid is written with writeUTF as the single record that loadUuid reads back with
     * readUTF.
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
     * A missing store or unreadable record leaves NetworkSession.uuid as it was.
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

    /**
     * Same single-record writeUTF layout as saveUuid, under its own store name.
     */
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
     * Each flagged stamp id is posted as its own request whose command code is that id and whose
     * body ends in byte 3. The flags are not cleared here, so every call resends all flagged ids.
     */
    private static void sendMarkedRequests() {
        // Before loadStamps has run, stampDirty is null and the bound is 0, so nothing is sent but
        // the report is still flushed.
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
     * A null argument drops the request without sending. The digest gets a short length prefix,
     * and the other requests here also end with byte 3.
     */
    public static void requestHallId(byte[] digest, String path, String body) {
        if (digest == null || path == null || body == null) {
            return;
        }
        DataWriter w = NetworkSession.newWriter((short) 1);
        w.writeShort(digest.length);
        w.writeBytes(digest);
        w.writeString(path);
        w.writeString(body);
        w.writeByte(3);
        HttpRequest b = new HttpRequest((short) 1, NetworkSession.baseUrl, w.toBytes(), null);
        b.method = "POST";
        AppController.getInstance().sendMessage(b);
    }

    /**
     * Any read error abandons the whole list, so neither the notice queue nor the stamp store is
     * updated. The entry count goes to Stats slot 0 before any entry is read.
     */
    private static void handleNoticeList(Object param) {
        try {
            PacketReader pkt = (PacketReader) param;
            pkt.readShort();
            pkt.readShort();
            short count = pkt.readShort();
            Stats.setValue(0, count);
            Vector notices = new Vector();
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
                // Kinds 108, 116 and 109 get level 2 whatever the server sent; the single bar
                // evaluates both sides but gives the same result as ||.
                if (m.kind == 108 | m.kind == 116 || m.kind == 109) {
                    m.level = 2;
                }
                notices.addElement(m);
            }
            // The queue is replaced only after every entry has been read.
            NoticeQueue.setNotices(notices);
            MainMenuScreen.messagePlaying = true;
            // The stamp store is written only here, so versions raised by a 4123 reply are
            // restored by loadStamps only once a notice list has been handled after that reply.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            // A write failure is swallowed and whatever bytes were produced are still stored.
            try {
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

    private static void handleAdList(Object param) {
        // Tags, URLs and names are published only after all entries parse, so a failure keeps the
        // previous ad config; the size and width shorts are read to move past them.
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

    public static void sendReport(String report) {
        DataWriter w = NetworkSession.newWriter((short) 12);
        // Body is the report as a long string followed by byte 3.
        w.writeLongString(report);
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

    private static void handleLatencyReport(Object param) {
        PacketReader pkt = (PacketReader) param;
        // The packet's sequence is stored before anything else is read.
        PacketUtil.savedSequence = pkt.sequence;
        // Taken after the packet arrived, so delta covers only the parsing below.
        long sendTime = System.currentTimeMillis();
        int connId = 0;
        int flag = 0;
        int[][] hostData = null;
        // A failed read keeps zero for fields not yet read, and the reply is still sent.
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
        long delta = System.currentTimeMillis() - sendTime;
        int roundTripMs = 0;
        try {
            // Converted through text, so a delta beyond int range throws and falls back to 2.
            roundTripMs = Integer.parseInt(Long.toString(delta));
        } catch (Exception e) {
            roundTripMs = 2;
        }
        byte currentNet = ServerConnection.networkType;
        int flags = 0;
        // Reply under code 416: connection id, flag, elapsed ms, current network type byte and a
        // zero int, sent as a sized packet.
        DataWriter w = ServerConnection.createPacket((short) 416, (short) 13);
        w.writeInt(connId);
        w.writeInt(flag);
        w.writeInt(roundTripMs);
        w.writeByte(currentNet);
        w.writeInt(flags);
        byte[] data = w.toSizedBytes();
        AppController.getInstance().sendBytes(data);
    }

    public static short lastEnterZone = 0;

    /**
     * The zone id is kept in lastEnterZone for onEnterResult. Target 4 selects the table-change
     * wait text.
     */
    public static void requestEnter(short target, short zoneId) {
        String loadText;
        if (target == 4) {
            loadText = "正在换桌，请稍候...";
        } else {
            loadText = "正在进入游戏，请稍候...";
        }
        lastEnterZone = zoneId;
        // Packet 407 body: short 8, the target, the session stage byte and the zone id.
        DataWriter w = ServerConnection.createPacket((short) 407, (short) 10);
        w.writeShort(8);
        w.writeShort(target);
        w.writeByte(SessionState.stage);
        w.writeShort(zoneId);
        byte[] data = w.toSizedBytes();
        AppController.getInstance().sendBytes(data);
        showWaitDialog(loadText);
    }

    /**
     * Grows the wait box by the hint panel's height, centres the panel horizontally and puts its
     * bottom 15 px above the box's bottom. A 200 by 100 box with a 160 by 40 panel becomes 200 by
     * 140, with the panel at (20, 85). Only a right cancel key is set.
     */
    private static void showWaitDialog(String label) {
        ContentPanel hintPanel = HintScreen.loadHintPanel();
        MessageBox waitDialog = AppController.showWait(label);
        waitDialog.setSize(waitDialog.getWidth(), waitDialog.getHeight() + hintPanel.getHeight());
        hintPanel.setPosition((waitDialog.getWidth() - hintPanel.getWidth()) / 2, waitDialog.getHeight() - hintPanel.getHeight() - 15);
        waitDialog.addChild(hintPanel);
        waitDialog.setSoftKeys(null, new TextLabel("取消"));
    }

    /**
     * Room id of the last successful enter, saved as the last zone.
     */
    private static short selectedZoneId = 0;
    /**
     * Set back to 0 on success and once a rejection is decided.
     */
    private static int enterRetryCount = 0;

    /**
     * If even the state cannot be read it stays -1, and onEnterResult shows the generic network
     * message with ID -1; a failure later in a state-0 reply passes on the fields read so far,
     * with -1 or null for the rest.
     */
    private static void handleEnterResult(Object param) {
        PacketReader pkt = (PacketReader) param;
        short state = -1;
        short roomId = -1;
        short sceneId = -1;
        short seatOffset = -1;
        short tableLevel = -1;
        short mySeatIndex = -1;
        String tableName = null;
        String zoneName = null;
        SeatedPlayer[] players = null;
        try {
            state = pkt.readShort();
            if (state == 0) {
                roomId = pkt.readShort();
                sceneId = pkt.readShort();
                seatOffset = pkt.readShort();
                tableLevel = pkt.readShort();
                mySeatIndex = pkt.readShort();
                int playerCount = pkt.readShort();
                // A count of zero or less leaves players null.
                if (playerCount > 0) {
                    players = new SeatedPlayer[playerCount];
                    int ei = 0;
                    while (ei < playerCount) {
                        players[ei] = PacketUtil.readPlayer(pkt);
                        ei++;
                    }
                }
                int zoneNameLength = pkt.readShort();
                zoneName = PacketUtil.readString(pkt, (short) zoneNameLength);
                int tableNameLength = pkt.readShort();
                tableName = PacketUtil.readString(pkt, (short) tableNameLength);
            }
        } catch (IOException ioe) {
        }
        onEnterResult(state, roomId, sceneId, seatOffset, tableLevel, mySeatIndex, players, zoneName, tableName);
    }

    /**
     * isFirstAttempt is sampled before hideWait runs. With state 0 and no game layer, the
     * first attempt only sends the leave packet. Later attempts build a new Game directly.
     */
    public static void onEnterResult(short state, short roomId, short sceneId, short seatOffset, short tableLevel, short mySeatIndex,
            SeatedPlayer[] players, String zoneName, String tableName) {
        SessionState.handshakeDone = false;
        boolean isFirstAttempt = !AppController.isWaiting();
        AppController.hideWait();
        if (state == 0) {
            zoneName = MainMenuScreen.stripPipeSuffix(zoneName);
            selectedZoneId = roomId;
            enterRetryCount = 0;
            // The room id is saved as the last zone together with the account's visible flag.
            QqLoginPage.saveLastZone(AppController.account.visible, selectedZoneId);
            GameTableScreen gameRoom = AppController.findGameLayer(AppController.getActiveScreen());
            if (gameRoom == null) {
                if (isFirstAttempt) {
                    GameTableScreen.sendLeaveTable(sceneId, seatOffset);
                    return;
                } else {
                    Game g = new Game();
                    g.onRoomInit(state, roomId, sceneId, seatOffset, tableLevel, mySeatIndex, players, zoneName, tableName);
                    AppController.showScreen(g);
                    return;
                }
            } else {
                // An existing game layer is reused and reinitialised in place.
                gameRoom.onRoomInit(state, roomId, sceneId, seatOffset, tableLevel, mySeatIndex, players, zoneName, tableName);
                return;
            }
        } else if (state == 30 || state == 106) {
            return;
        } else {
            String errorText;
            // Each listed state has its own text; any other state gets the network message with
            // its number, so state 7 ends in "(错误ID:7)".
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
                requestEnter(spot, lastEnterZone);
                enterRetryCount++;
                return;
            }
            enterRetryCount = 0;
            if (dialogText != null) {
                TextLabel hintBtn = new TextLabel("知道了");
                // The rejection box sits over the active screen with a single left key.
                MessageBox rejectBox = new MessageBox(AppController.getActiveScreen(), null);
                rejectBox.setText(dialogText);
                rejectBox.setSoftKeys(hintBtn, null);
                rejectBox.show();
            }
        }
    }

    public static void sendLogout() {
        // The flag is set before the packet goes out, so the 101 reply finds it already set.
        SessionState.loggingOut = true;
        DataWriter w = ServerConnection.createPacket((short) 101, (short) 10);
        byte[] data = w.toSizedBytes();
        AppController.getInstance().sendBytes(data);
    }

    /**
     * The argument is not read; the packet 500 body is one zero short.
     */
    public static void sendPing(byte[] unused) {
        DataWriter w = ServerConnection.createPacket((short) 500, (short) 10);
        w.writeShort(0);
        byte[] data = w.toSizedBytes();
        AppController.getInstance().sendBytes(data);
    }

    /**
     * A nonzero result marks the join failed; a read error after a zero result still reports
     * success with whatever was read. Unlike the enter reply, the player array is created even for
     * a count of 0, and the names stay null when their length is zero or negative.
     */
    private static void handleJoinResult(Object param) {
        PacketReader pkt = (PacketReader) param;
        boolean ok = true;
        short roomId = -1;
        short sceneId = -1;
        short seatOffset = -1;
        short tableLevel = -1;
        short mySeatIndex = -1;
        SeatedPlayer[] players = null;
        String zoneName = null;
        String tableName = null;
        try {
            short result = pkt.readShort();
            if (result != 0) {
                ok = false;
            } else {
                roomId = pkt.readShort();
                sceneId = pkt.readShort();
                seatOffset = pkt.readShort();
                tableLevel = pkt.readShort();
                mySeatIndex = pkt.readShort();
                int playerCount = pkt.readShort();
                players = new SeatedPlayer[playerCount];
                for (int ri = 0; ri < playerCount; ri++) {
                    players[ri] = PacketUtil.readPlayer(pkt);
                }
                short hLen = pkt.readShort();
                if (hLen > 0) {
                    zoneName = PacketUtil.readString(pkt, hLen);
                }
                short bLen = pkt.readShort();
                if (bLen > 0) {
                    tableName = PacketUtil.readString(pkt, bLen);
                }
            }
        } catch (IOException ioe) {
        }
        onJoinResult(ok, roomId, sceneId, seatOffset, tableLevel, mySeatIndex, players, zoneName, tableName);
    }

    /**
     * An existing room is reused only when players were sent and the player's seat is found.
     * Otherwise the player goes back to the main menu with the interrupted message.
     */
    public static void onJoinResult(boolean ok, short roomId, short sceneId, short seatOffset, short tableLevel, short mySeatIndex,
            SeatedPlayer[] players, String zoneName, String tableName) {
        AppController.hideWait();
        if (!ok) {
            showInterruptedMessage();
            return;
        }
        GameTableScreen room = AppController.findGameLayer(AppController.getActiveScreen());
        // With no game layer, a new Game is initialised with state 0 and shown at the end.
        if (room == null) {
            room = new Game();
            room.onRoomInit((short) 0, roomId, sceneId, seatOffset, tableLevel, mySeatIndex, players, zoneName, tableName);
        } else {
            int count = players != null ? players.length : 0;
            // The seat is looked up by the account number, with -1 as the first argument.
            SeatedPlayer activeSeat = room.findSeat((short) -1, AppController.account.uin);
            if (count > 0 && activeSeat != null) {
                room.applyRoomConfig(roomId, sceneId, seatOffset, tableLevel, mySeatIndex, players, zoneName, tableName);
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

    public static void sendRejoin(short roomId, short sceneId, short seatOffset, short tableLevel, short seat) {
        // Packet 136 body: shorts 1 and 8, then room, scene, seat offset, table level and seat;
        // the 136 reply goes to handleJoinResult.
        DataWriter w = ServerConnection.createPacket((short) 136, (short) 10);
        w.writeShort(1);
        w.writeShort(8);
        w.writeShort(roomId);
        w.writeShort(sceneId);
        w.writeShort(seatOffset);
        w.writeShort(tableLevel);
        w.writeShort(seat);
        byte[] data = w.toSizedBytes();
        AppController.getInstance().sendBytes(data);
        showWaitDialog("正在进入游戏，请稍候...");
    }

    /**
     * True only when all five are zero or greater; a -1 left by a failed parse makes it false.
     */
    public static boolean allNonNegative(short a, short b, short c, short d, short e) {
        if (a < 0 || b < 0 || c < 0 || d < 0 || e < 0) {
            return false;
        }
        return true;
    }
}
