package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Image;

import client.AppMIDlet;

/**
 * The game hall: the zone list from the login reply, the portal banner, the ad link and the
 * scrolling hall notice. The menu opens settings, help, log out and quit.
 */
public final class MainMenuScreen extends Screen {
	static Image bannerImage;
	static boolean messagePlaying;
	static String[] adTags;
	static String[] adUrls;
	static String[] adNames;
	static int selectedIndex;
	static char lastMessageType;
	static int lastMessageId;
	static String lastMessageText = "";
	private static String[] zoneNames;
	private static int[] zoneIds;
	private static final String AD_STORE = "QQRMS_Ad";

	private TextLabel menuButton = new TextLabel("菜单");
	private TextLabel enterButton = new TextLabel("进入");
	private TextLabel enterCommand = new TextLabel("进入分区");
	private TextLabel settingsCommand = new TextLabel("游戏设置");
	private TextLabel helpCommand = new TextLabel("帮助");
	private TextLabel logoutCommand = new TextLabel("注销");
	private TextLabel exitCommand = new TextLabel("退出");
	private Object quitTag = new Object();
	private Object rejoinTag = new Object();
	private ListBox zoneList = new ListBox();
	private NoticeBox notice;
	private TextLabel messageLabel = new TextLabel("");
	private LinkButton adLink;
	private short[] rejoinArgs;
	private int noticeX;

	static {
		Image[] images = SafeBrowserView.loadImages(new int[] { 14 }, "comm.pak");
		if (images != null) {
			bannerImage = images[0];
		}
	}

	public MainMenuScreen() {
		this(true);
	}

	/**
	 * returning: back from a table, so the last chosen zone keeps the focus.
	 */
	public MainMenuScreen(boolean returning) {
		setHeader(null, "游戏大厅");
		setSoftKeys(menuButton, enterButton);
		backgroundColor = 0xf7e7c6;
		int y = contentY + 2;
		if (bannerImage != null) {
			UrlImageButton banner = new UrlImageButton(this, bannerImage);
			banner.setPosition((width - banner.getWidth()) / 2, y);
			addChild(banner);
			y += banner.getHeight() + 2;
		}
		if (adNames == null) {
			loadAdConfig();
		}
		if (adNames != null && adNames.length > 0 && adUrls != null && adUrls.length > 0 && adUrls[0] != null) {
			adLink = new LinkButton(this, adNames[0]);
			adLink.textColor = 0x0000cc;
			adLink.setPosition(4, y);
			addChild(adLink);
			y += adLink.getHeight() + 2;
		}
		// The notice row: one label moving right to left inside the notice box.
		notice = new NoticeBox(this);
		notice.editable = false;
		notice.setBounds(0, y, width, messageLabel.getHeight() + 4);
		notice.setClipping(true);
		messageLabel.textColor = 0x8c5a31;
		messageLabel.setPosition(width, 2);
		messageLabel.setOwner(notice);
		messageLabel.bubbles = true;
		notice.addChild(messageLabel);
		addChild(notice);
		y += notice.getHeight() + 2;

		TextLabel title = new TextLabel("请选择分区：");
		title.textColor = 0x3e1c10;
		title.enabled = false;
		title.setPosition(4, y);
		addChild(title);
		y += title.getHeight() + 2;
		zoneList.textColor = 0x3e1c10;
		zoneList.setBounds(4, y, width - 8, height - y - getSoftKeyHeight() - 2);
		zoneList.setTextItems(0, zoneNames);
		zoneList.listener = this;
		addChild(zoneList);
		setFocusedItem(zoneList);
		if (returning && zoneNames != null && selectedIndex >= 0 && selectedIndex < zoneNames.length) {
			zoneList.setSelectedIndex(selectedIndex);
		}
	}

	/**
	 * Keeps the zone list of the login reply: names and zone ids (sent with the enter request).
	 * The port field that comes with each is not used.
	 */
	public static void setZones(String[] names, int[] ids, short[] ports) {
		zoneNames = names;
		zoneIds = ids;
	}

	/**
	 * The three ad arrays go to the record store as one record.
	 */
	static void saveAdConfig() {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		DataOutputStream output = new DataOutputStream(stream);
		try {
			SafeBrowserView.writeTyped(output, adTags, -1, 0);
			SafeBrowserView.writeTyped(output, adUrls, -1, 0);
			SafeBrowserView.writeTyped(output, adNames, -1, 0);
		} catch (Exception e) {
			return;
		}
		SafeBrowserView.writeRecords(AD_STORE, new byte[][] { stream.toByteArray() });
	}

	private static void loadAdConfig() {
		byte[][] records = SafeBrowserView.readRecords(AD_STORE);
		if (records == null || records.length == 0) {
			return;
		}
		DataInputStream input = new DataInputStream(new ByteArrayInputStream(records[0]));
		try {
			String[] tags = (String[]) SafeBrowserView.readTyped(input, -1, 0);
			String[] urls = (String[]) SafeBrowserView.readTyped(input, -1, 0);
			String[] names = (String[]) SafeBrowserView.readTyped(input, -1, 0);
			adTags = tags;
			adUrls = urls;
			adNames = names;
		} catch (Exception e) {
		}
	}

	/**
	 * "name|rest" gives "name"; text without '|' is kept whole.
	 */
	static String stripPipeSuffix(String s) {
		int i;
		if (s != null && (i = s.indexOf('|')) >= 0) {
			return s.substring(0, i);
		}
		return s;
	}

	static Widget getMessageLabel(MainMenuScreen menu) {
		return menu.messageLabel;
	}

	/**
	 * Offers to go back to the game the last session left unfinished.
	 */
	public final void promptRejoin(short roomId, short sceneId, short seatOffset, short tableLevel, short seat) {
		rejoinArgs = new short[] { roomId, sceneId, seatOffset, tableLevel, seat };
		MessageBox box = new MessageBox(this, rejoinTag);
		box.setText("您上一局游戏意外中断，是否回到游戏继续？");
		box.okButton.setText("是");
		box.closeButton.setText("否");
		box.showOn(this);
	}

	public final void tick() {
		super.tick();
		// The notice moves two pixels a frame; when it has left the box the next message comes.
		if (messageLabel.getText().length() == 0 || messageLabel.getX() + messageLabel.getWidth() < 0) {
			Notice next;
			if (messagePlaying && (next = NoticeQueue.peekNotice()) != null) {
				lastMessageType = (char) next.kind;
				lastMessageId = next.id;
				lastMessageText = next.text != null ? next.text : "";
				messageLabel.setText(next.label != null ? next.label : "");
				NoticeQueue.markShown();
			} else {
				messagePlaying = false;
			}
			noticeX = width;
		} else {
			noticeX -= 2;
		}
		messageLabel.setPosition(noticeX, messageLabel.getY());
	}

	public final boolean dispatchEvent(Object source, Widget child) {
		if (super.dispatchEvent(source, child)) {
			return true;
		}
		if (source == menuButton) {
			ListMenu menu = new ListMenu(null, this);
			menu.setItems(new Widget[] { enterCommand, settingsCommand, helpCommand, logoutCommand, exitCommand });
			menu.setPosition(0, getHeight() - getSoftKeyHeight() - menu.getHeight());
			menu.show();
			return true;
		}
		if (source == enterButton || source == enterCommand || child == zoneList) {
			enterZone();
			return true;
		}
		if (source == settingsCommand) {
			SettingsScreen settings = new SettingsScreen();
			settings.setParent(this);
			AppController.showScreen(settings);
			return true;
		}
		if (source == helpCommand) {
			HelpScreen help = new HelpScreen();
			help.setParent(this);
			AppController.showScreen(help);
			return true;
		}
		if (source == logoutCommand) {
			// Packet 101; its reply then only closes the channel.
			CommandHandler.sendLogout();
			QqLoginPage.openLoginPage();
			return true;
		}
		if (source == exitCommand) {
			// A stored update offer is shown first; both of its answers end the app.
			if (!CommandHandler.checkPendingUpdate()) {
				MessageBox box = new MessageBox(this, quitTag);
				box.setText("是否退出游戏？");
				box.showOn(this);
			}
			return true;
		}
		if (source == quitTag) {
			((AppMIDlet) AppController.getInstance().getMidlet()).quitApp();
			return true;
		}
		if (source == rejoinTag) {
			if (rejoinArgs != null) {
				CommandHandler.sendRejoin(rejoinArgs[0], rejoinArgs[1], rejoinArgs[2], rejoinArgs[3], rejoinArgs[4]);
				rejoinArgs = null;
			}
			return true;
		}
		return false;
	}

	private void enterZone() {
		int index = zoneList.getSelectedIndex();
		if (zoneIds == null || index < 0 || index >= zoneIds.length) {
			return;
		}
		selectedIndex = index;
		CommandHandler.requestEnter((short) 0, (short) zoneIds[index]);
	}
}
