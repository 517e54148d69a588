package unnamed;

/**
 * The emoticon picker of the chat panel. The chosen code is appended to the chat input as
 * "/code", then the table with the chat panel comes back (or the native editor, when the picker
 * was opened from its command).
 */
final class EmoticonScreen extends Screen {
	private final ChatScreen chat;
	private final ChatScreen listener;
	private TextLabel backButton = new TextLabel("返回");
	private ListBox codeList = new ListBox();

	EmoticonScreen(ChatScreen chat, ChatScreen listener) {
		this.chat = chat;
		this.listener = listener;
		setHeader(null, "表情");
		backgroundColor = 0xf7e7c6;
		setSoftKeys(ChatScreen.getSelectButton(chat), backButton);
		String[] texts = new String[InputCodes.codes.length];
		for (int i = 0; i < texts.length; i++) {
			texts[i] = "/" + InputCodes.codes[i];
		}
		codeList.textColor = 0x3e1c10;
		codeList.setBounds(8, contentY + 4, width - 16, height - contentY - getSoftKeyHeight() - 8);
		codeList.setTextItems(0, texts);
		codeList.listener = this;
		addChild(codeList);
		setFocusedItem(codeList);
	}

	public final boolean dispatchEvent(Object source, Widget child) {
		if (source == backButton) {
			close(null);
			return true;
		}
		if (source == ChatScreen.getSelectButton(chat) || child == codeList) {
			int index = codeList.getSelectedIndex();
			close(index >= 0 ? "/" + InputCodes.codes[index] : null);
			return true;
		}
		return super.dispatchEvent(source, child);
	}

	private void close(String code) {
		MultiTapTextBox inputBox = ChatScreen.getInputBox(chat);
		ChatScreen.appendToInput(chat, inputBox, code);
		if (ChatScreen.isCommandPending(chat)) {
			inputBox.editInTextBox(inputBox.text);
			return;
		}
		AppController.showScreen(getParentWidget());
		chat.setFocusedItem(inputBox);
		ChatScreen.refreshSoftKeys(listener);
	}
}
