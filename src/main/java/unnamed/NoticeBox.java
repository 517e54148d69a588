package unnamed;

final class NoticeBox extends BaseTextBox {
	private final MainMenuScreen menu;

	NoticeBox(MainMenuScreen menu) {
		this.menu = menu;
	}

	public final boolean dispatchEvent(Object src, Widget arg) {
		if (super.dispatchEvent(src, arg)) {
			return true;
		}
		// Type letters are case-insensitive. L posts non-empty text. M counts the message and, for
		// "prefix,rest" text with a numeric prefix, adds a mapping of type 4. Every type is
		// consumed.
		if (src == MainMenuScreen.getMessageLabel(this.menu)) {
			if (MainMenuScreen.lastMessageType != 'L' && MainMenuScreen.lastMessageType != 'l') {
				if (MainMenuScreen.lastMessageType != 'T' && MainMenuScreen.lastMessageType != 't'
						&& (MainMenuScreen.lastMessageType == 'M' || MainMenuScreen.lastMessageType == 'm')) {
					Stats.increment(2);
					Stats.countValue(MainMenuScreen.lastMessageId);
					int separator;
					String prefix;
					if (!MainMenuScreen.lastMessageText.equals("")
							&& (separator = MainMenuScreen.lastMessageText.indexOf(",")) != -1
							&& IndexMapper
									.isNumber(prefix = MainMenuScreen.lastMessageText.substring(0, separator))) {
						IndexMapper.addEntry(prefix, MainMenuScreen.lastMessageText.substring(separator + 1),
								(byte) 4);
					}
				}
			} else if (!MainMenuScreen.lastMessageText.equals("")) {
				Stats.increment(2);
				Stats.countValue(MainMenuScreen.lastMessageId);
				AppController.openPage(MainMenuScreen.lastMessageText);
			}

			return true;
		} else {
			return false;
		}
	}
}
