/*
 * Builds a three-row checkbox list whose toggles update static settings and then rewrite the whole
 * stored record through save(). load() restores those statics at startup and refills chatPhrases.
 * The statics outlive the screen, so each new screen sets its checkmarks from their current
 * values.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

/**
 * The settings screen (sound, vibration, auto-login), and the settings it keeps in the record
 * store: one record of autoLogin, music volume, sound volume and the vibration flag.
 */
public final class SettingsScreen extends Screen {
	static boolean autoLogin;
	static boolean vibrationEnabled = true;
	static Vector chatPhrases;
	static String updateStoreName = "QQRMS_Update";
	private static final String SETTINGS_STORE = "QQRMS_Setting";

	private TextLabel soundItem = new TextLabel("游戏声音");
	private TextLabel vibrationItem = new TextLabel("振动");
	private TextLabel autoLoginItem = new TextLabel("自动登录");
	private TextLabel backButton = new TextLabel("返回");
	private OptionPanel options = new OptionPanel();

	public SettingsScreen() {
		setHeader(null, "游戏设置");
		setSoftKeys(null, backButton);
		backgroundColor = 0xf7e7c6;
		soundItem.textColor = vibrationItem.textColor = autoLoginItem.textColor = 0x3e1c10;
		options.textColor = 0x3e1c10;
		options.setPadding(4, 4);
		options.setBounds(8, contentY + 8, width - 16, height - contentY - getSoftKeyHeight() - 16);
		options.setItems(2, new Widget[] { soundItem, vibrationItem, autoLoginItem });
		// Sound shows as on when either the music volume or the sound volume is nonzero.
		options.setChecked(0, SoundPlayer.getMusicVolume() != 0 || SoundPlayer.getSoundVolume() != 0);
		options.setChecked(1, vibrationEnabled);
		options.setChecked(2, autoLogin);
		options.highlightColor = 16636067;
		options.listener = this;
		addChild(options);
		setFocusedItem(options);
	}

	public final boolean dispatchEvent(Object source, Widget child) {
		if (super.dispatchEvent(source, child)) {
			return true;
		}
		if (source == soundItem) {
			// Unchecking passes 0 to setVolume and checking passes defaultVolume; save() then
			// stores whatever volumes SoundPlayer reports.
			SoundPlayer.setVolume(options.isChecked(0) ? SoundPlayer.defaultVolume : (byte) 0);
			save();
			return true;
		}
		if (source == vibrationItem) {
			vibrationEnabled = options.isChecked(1);
			save();
			return true;
		}
		if (source == autoLoginItem) {
			autoLogin = options.isChecked(2);
			save();
			return true;
		}
		if (source == backButton) {
			AppController.showScreen(getParentWidget());
			return true;
		}
		return false;
	}

	public static void save() {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		DataOutputStream output = new DataOutputStream(stream);
		try {
			output.writeBoolean(autoLogin);
			output.writeByte(SoundPlayer.getMusicVolume());
			output.writeByte(SoundPlayer.getSoundVolume());
			// The field order is boolean, byte, byte, boolean, and load() reads in this order, so
			// both must change together.
			output.writeBoolean(vibrationEnabled);
		} catch (Exception e) {
			// If writing fails, nothing is stored and the old record stays.
			return;
		}
		SafeBrowserView.writeRecords(SETTINGS_STORE, new byte[][] { stream.toByteArray() });
	}

	/**
	 * Reads back what save() wrote, and takes the preset chat phrases from txt ids 16-23 (empty
	 * ones are left out).
	 */
	public static void load() {
		byte[][] records = SafeBrowserView.readRecords(SETTINGS_STORE);
		// With no record, the settings keep their current values, which start as false for
		// autoLogin and true for vibrationEnabled.
		if (records != null && records.length > 0) {
			DataInputStream input = new DataInputStream(new ByteArrayInputStream(records[0]));
			try {
				autoLogin = input.readBoolean();
				SoundPlayer.setMusicVolume(input.readByte());
				SoundPlayer.setSoundVolume(input.readByte());
				vibrationEnabled = input.readBoolean();
			} catch (Exception e) {
			}
		}
		// The list is rebuilt on every load, so repeated calls do not duplicate phrases.
		chatPhrases = new Vector();
		String[] texts = SafeBrowserView.loadTexts(new int[] { 16, 17, 18, 19, 20, 21, 22, 23 });
		for (int i = 0; texts != null && i < texts.length; i++) {
			if (texts[i] != null && texts[i].length() > 0) {
				chatPhrases.addElement(texts[i]);
			}
		}
	}
}
