/*
 * Runs a chat panel that opens as a popup over a parent screen, where the user types a message,
 * picks a preset phrase, inserts emoticons or views recent chat, and sends the text to the server
 * as a packet. The constructor builds the layout top to bottom: a tool row, the input box, then
 * the phrase list. attachToParent must run next, because layoutForMode reads the parent's height.
 * detachFromParent stores focus, list selection, scroll and unsent text in static fields, so the
 * next instance reopens in the same state. The static history, fed by appendMessage, is shared by
 * every instance and kept while no panel is open.
 */
package unnamed;

import java.util.Calendar;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class ChatScreen extends Screen implements CommandListener {
    /**
     * These labels act as event keys. dispatchEvent matches them by identity, and updateSoftKeys
     * assigns them to the soft keys and centre button.
     */
    private TextLabel backButton = new TextLabel("返回");
    private TextLabel sendButton = new TextLabel("发送");
    private TextLabel emoticonButton = new TextLabel("表情");
    private TextLabel editButton = new TextLabel("编辑");
    private TextLabel copyButton = new TextLabel("复制");
    private TextLabel selectButton = new TextLabel("选择");
    private Widget emoticonTool = new Widget();
    private Widget recordTool = new Widget();
    /**
     * layoutForMode swaps these two labels into the record tool's second child slot depending on
     * recordMode.
     */
    private TextLabel expandRecordLabel = new TextLabel("展开聊天记录");
    private TextLabel collapseRecordLabel = new TextLabel("关闭聊天记录");
    private Screen parentScreen;
    private Widget toolRow;
    private MultiTapTextBox inputBox = new MultiTapTextBox("", TextField.ANY, 40);
    private ListBox messageList = new ListBox();
    /**
     * Set at the start of commandAction and cleared by the cancel and send branches. While it is
     * set, FIRE in handleKeyPress does not send directly.
     */
    private boolean commandPending = false;
    private Command emoticonCommand = new Command("表情", Command.BACK, 1);
    private Command cancelCommand = new Command("取消", Command.BACK, 2);
    private Command sendCommand = new Command("发送", Command.OK, 1);
    /**
     * The static fields below outlive each panel. The constructor and attachToParent read them
     * back so a new instance looks like the last one.
     */
    private static int selectedMessageIndex = 0;
    private static String savedInputText;
    /**
     * historyMessages holds up to 20 formatted labels, oldest first, and historyList displays
     * them. Both are static, so messages that arrive while no panel exists are still kept.
     */
    private static ListBox historyList = new ListBox();
    private static Vector historyMessages = new Vector();
    private BackgroundPanel background = null;
    /**
     * Static, so a newly opened panel keeps whether chat history was expanded.
     */
    private static boolean recordMode = false;
    /**
     * The docked position captured in attachToParent, restored when record mode is turned off.
     */
    private static int dockY = 0;
    private static int dockX = 0;
    /**
     * -1 means nothing was saved, and attachToParent then skips restoring focus.
     */
    private static int savedFocusIndex = -1;
    private static int savedSelectedIndex = -1;
    private static int savedScrollOffset = -1;
    /**
     * The hint is detected by reference (==) in updateSoftKeys and appendToInput, so only this
     * String instance counts as the hint. Typed text with the same characters does not.
     */
    private String inputHint = "输入聊天内容";
    private String emptyText = "";

    public ChatScreen() {
        // Starts at half the height. The final height is set near the end once the phrase list has
        // been placed.
        this.setSize(super.width, super.height / 2);
        this.setPreferredSize(-1, -1);
        this.background = new BackgroundPanel();
        this.addChild(this.background);
        final Image[] images = SafeBrowserView.loadImages(new int[] { 13 }, "comm.pak");
        // the sheet holds three icons side by side
        final int iconWidth = images[0].getWidth() / 3;
        final int iconHeight = images[0].getHeight();
        final ImageWidget emoticonIcon;
        (emoticonIcon = new ImageWidget()).setImage(images[0], 0, 0, iconWidth, iconHeight, 1);
        final ImageWidget recordIcon;
        (recordIcon = new ImageWidget()).setImage(images[0], iconWidth << 1, 0, iconWidth, iconHeight, 1);
        this.toolRow = new Widget();
        final TextLabel emoticonLabel = new TextLabel("表情");
        // The row is two pixels taller than the taller of icon and label, and each tool below
        // is two pixels shorter than this row.
        this.toolRow.setSize(super.width - 24, 2 + Math.max(emoticonIcon.getHeight(), emoticonLabel.getHeight()));
        this.emoticonTool.setPosition(2, 0);
        this.emoticonTool.cornerRadius = 4;
        // The tool's width fits the icon, the label and 4 pixels of spacing.
        this.emoticonTool.setSize(emoticonIcon.getWidth() + emoticonLabel.getWidth() + 4, this.toolRow.getHeight() - 2);
        this.emoticonTool.selectedFillColor = 15190950;
        // The record tool sits 8 pixels to the right of the emoticon tool.
        this.recordTool.setPosition(this.emoticonTool.getX() + this.emoticonTool.getWidth() + 8, 0);
        this.recordTool.cornerRadius = 4;
        // Sized for the expand label. The collapse label takes the same position when it is
        // swapped in.
        this.recordTool.setSize(recordIcon.getWidth() + this.expandRecordLabel.getWidth() + 4, this.toolRow.getHeight() - 2);
        this.recordTool.selectedFillColor = 15190950;
        emoticonIcon.setPosition(0, (this.emoticonTool.getHeight() - emoticonIcon.getHeight()) / 2);
        emoticonLabel.setPosition(2 + emoticonIcon.getX() + emoticonIcon.getWidth(), (this.emoticonTool.getHeight() - emoticonLabel.getHeight()) / 2);
        emoticonLabel.textColor = 0;
        emoticonLabel.setAlignment(0);
        this.expandRecordLabel.setAlignment(0);
        this.collapseRecordLabel.setAlignment(0);
        recordIcon.setPosition(2, (this.recordTool.getHeight() - recordIcon.getHeight()) / 2);
        this.expandRecordLabel.setPosition(recordIcon.getX() + 2 + recordIcon.getWidth(), (this.recordTool.getHeight() - this.expandRecordLabel.getHeight()) / 2);
        this.collapseRecordLabel.setPosition(this.expandRecordLabel.getX(), this.expandRecordLabel.getY());
        this.expandRecordLabel.textColor = 0;
        this.collapseRecordLabel.textColor = 0;
        emoticonIcon.enabled = false;
        recordIcon.enabled = false;
        this.emoticonTool.addChild(emoticonIcon);
        this.emoticonTool.addChild(emoticonLabel);
        this.recordTool.addChild(recordIcon);
        this.recordTool.addChild(this.expandRecordLabel);
        this.toolRow.addChild(this.emoticonTool);
        this.toolRow.addChild(this.recordTool);
        this.addChild(this.toolRow);
        this.emoticonTool.setOwner(this);
        this.recordTool.setOwner(this);
        // dispatchEvent compares incoming events against emoticonTool and recordTool, so events
        // from these tools are routed to this screen.
        this.emoticonTool.bubbles = true;
        this.recordTool.bubbles = true;
        // LEFT and RIGHT move focus between the two tools in the row.
        this.toolRow.setKeys(Canvas.LEFT, Canvas.RIGHT);
        // The height is at least the minimum line height plus 4.
        this.inputBox.setSize(super.width - 4 * super.margin, Math.max(this.inputBox.getHeight(), TextMetrics.minLineHeight + 4));
        this.inputBox.setPosition(2 * super.margin, this.toolRow.getY() + this.toolRow.getHeight() + 2);
        this.inputBox.backgroundColor = -1;
        this.inputBox.fillColor = 15658734;
        this.inputBox.borderColor = 6638921;
        this.inputBox.focusBorderColor = 15717295;
        this.inputBox.commands = new Command[] { this.emoticonCommand, this.sendCommand, this.cancelCommand };
        this.inputBox.commandListener = this;
        // Not edited in place. The edit soft key opens editInTextBox instead, and commandAction
        // copies the result back.
        this.inputBox.editable = false;
        // Restores text stored by deactivate. It is null after a send, which gives an empty box.
        final String savedText = ChatScreen.savedInputText;
        String s;
        if (savedText == null) {
            s = "";
        }
        else {
            s = savedText;
        }
        this.inputBox.layoutText(s, true);
        this.addChild(this.inputBox);
        // Room for three label-height rows plus two row gaps.
        this.messageList.setSize(super.width - 6, 3 * emoticonLabel.getHeight() + (this.messageList.rowSpacing << 1));
        this.messageList.setPosition(3, this.inputBox.getY() + this.inputBox.getHeight());
        final int count;
        final String[] texts;
        // count is assigned inside the condition and is used only when the preset list is
        // non-empty.
        if (SettingsScreen.chatPhrases != null && (count = SettingsScreen.chatPhrases.size()) > 0) {
            texts = new String[count];
            SettingsScreen.chatPhrases.copyInto(texts);
        }
        else {
            // fallback phrase when no preset messages are loaded
            texts = new String[] { "快点！花都谢了" };
        }
        this.messageList.scrollOffset = 0;
        this.messageList.setTextItems(0, texts);
        // Each phrase wraps and fills the list width minus padding on both sides and 2 more
        // pixels.
        for (int i = 0; i < this.messageList.items.length; i++) {
            final Widget item = this.messageList.items[i];
            ((TextLabel)item).wrap = true;
            item.setSize(this.messageList.getWidth() - 2 * this.messageList.paddingX - 2, item.getHeight());
        }
        this.messageList.listener = this;
        this.addChild(this.messageList);
        // Shrinks the panel so it ends 12 pixels below the phrase list. The background is then
        // resized to match.
        this.setSize(super.width, this.messageList.getY() + this.messageList.getHeight() + 12);
        this.background.setSize(super.width, super.height);
        super.needsLayout = true;
        // Focus starts on the phrase list, at the phrase last sent or copied.
        this.setFocusedItem(this.messageList);
        if (this.messageList != null) {
            this.messageList.setSelectedIndex(ChatScreen.selectedMessageIndex);
        }
        this.updateSoftKeys();
    }

    /**
     * Formats an incoming message as a coloured header line (name and time) followed by the
     * coloured text, then appends it to the shared history. A sender with no name is shown by its
     * id.
     */
    public static void appendMessage(final SeatedPlayer sender, final String s) {
        String senderName;
        if ((senderName = sender.name) == null || senderName.length() <= 0) {
            senderName = Integer.toString(sender.id);
        }
        final String highlightColor = "[meta fontColor=\"16768027\" /]";
        final String ownColor = "[meta fontColor=\"5975333\" /]";
        final String otherColor = "[meta fontColor=\"4086382\" /]";
        final String messageColor = "[meta fontColor=\"4266770\" /]";

        // Tests bit 0x80000 (524288) of the sender's flags.
        final int highlighted = (sender.flags & 0x80000) == 524288 ? 1 : 0;

        // own messages first, then flagged senders, then everyone else
        String nameColor;
        if (sender.id == AppController.account.uin) {
            nameColor = ownColor;
        }
        else if (highlighted != 0) {
            nameColor = highlightColor;
        }
        else {
            nameColor = otherColor;
        }

        // The header shows the local arrival time as hours:minutes:seconds.
        final Calendar now = Calendar.getInstance();

        final StringBuffer time = new StringBuffer();
        time.append(TextUtils.padTwoDigits(now.get(Calendar.HOUR_OF_DAY)))
                .append(':')
                .append(TextUtils.padTwoDigits(now.get(Calendar.MINUTE)))
                .append(':')
                .append(TextUtils.padTwoDigits(now.get(Calendar.SECOND)));

        final StringBuffer content = new StringBuffer();
        content.append(nameColor)
                .append(senderName)
                .append(" ")
                .append(time.toString())
                .append("\n")
                .append(messageColor)
                .append(s);
        final TextLabel element;
        (element = new TextLabel()).setObjectSlot(0, s);
        // Wraps to whatever view width historyList has at this moment, less its padding on both
        // sides.
        element.setText(content.toString(),
                ChatScreen.historyList.viewWidth - 2 * ChatScreen.historyList.paddingX, true);
        // Appending to a full history of 20 drops the oldest entry first.
        if (ChatScreen.historyMessages.size() == 20) {
            ChatScreen.historyMessages.removeElementAt(0);
        }
        ChatScreen.historyMessages.addElement(element);
        refreshHistoryList();
    }

    /**
     * Rebuilds historyList's items from historyMessages, scrolls to the newest entry and keeps the
     * list's previous selected state.
     */
    private static void refreshHistoryList() {
        final boolean wasSelected = ChatScreen.historyList.isSelected();
        if (ChatScreen.historyMessages != null && ChatScreen.historyMessages.size() > 0) {
            final Widget[] array = new Widget[ChatScreen.historyMessages.size()];
            // The loop runs backwards but writes to the same index, so the array keeps the
            // vector's oldest-first order.
            for (int i = ChatScreen.historyMessages.size() - 1; i >= 0; --i) {
                array[i] = (TextLabel)ChatScreen.historyMessages.elementAt(i);
            }
            ChatScreen.historyList.setItems(0, array);
        }
        else {
            ChatScreen.historyList.setItems(0, new Widget[0]);
        }
        if (ChatScreen.historyList.items.length > 0) {
            ChatScreen.historyList.scrollToEnd = true;
        }
        ChatScreen.historyList.setSelected(wasSelected);
    }

    /**
     * Empties the shared history. Does nothing when it is already empty.
     */
    public static void clearHistory() {
        if (ChatScreen.historyMessages != null && ChatScreen.historyMessages.size() > 0) {
            ChatScreen.historyMessages.removeAllElements();
            ChatScreen.historyList.setItems(0, new Widget[0]);
        }
    }

    /**
     * Shows the panel as a popup on parentScreen and sizes the history list to fill the space
     * above the docked panel. A null parent only clears the reference.
     */
    public final void attachToParent(final Screen parentScreen) {
        this.parentScreen = parentScreen;
        if (this.parentScreen != null) {
            this.parentScreen.addPopup(this);
            ChatScreen.historyList.setPosition(0, 0);
            // getY() is still the docked top here, so the history covers exactly the area above
            // the panel.
            ChatScreen.historyList.setSize(super.width, this.getY());
            ChatScreen.historyList.listener = this;
            ChatScreen.historyList.fillColor = 14073500;
            ChatScreen.historyList.borderColors = new int[] { 12230781, 12230781, 12230781 };
            ChatScreen.historyList.backgroundColor = 15783087;
            // Both must be captured before layoutForMode, which moves the panel to 0,0 in record
            // mode.
            ChatScreen.dockX = this.getX();
            ChatScreen.dockY = this.getY();
            this.layoutForMode();
            // Restores the focus saved by detachFromParent. Selection and scroll are restored only
            // when the focused child is a list.
            if (ChatScreen.savedFocusIndex >= 0) {
                this.setFocusIndex(ChatScreen.savedFocusIndex);
                if (this.getFocusedChild() instanceof ListBox && ChatScreen.savedSelectedIndex >= 0) {
                    final ListBox list = (ListBox)this.getFocusedChild();
                    list.setSelectedIndex(ChatScreen.savedSelectedIndex);
                    list.setScrollOffset(ChatScreen.savedScrollOffset);
                }
                this.updateSoftKeys();
            }
        }
    }

    /**
     * Saves focus, list selection and scroll for the next attachToParent, then deactivate stores the
     * unsent text. Does nothing when the panel is not attached.
     */
    private void detachFromParent() {
        if (this.parentScreen != null) {
            ChatScreen.savedFocusIndex = this.getFocusIndex();
            // Selection and scroll are saved only for a list. Otherwise the earlier saved values
            // stay.
            if (this.getFocusedChild() instanceof ListBox) {
                final ListBox list = (ListBox)this.getFocusedChild();
                ChatScreen.savedSelectedIndex = list.getSelectedIndex();
                ChatScreen.savedScrollOffset = list.scrollOffset;
            }
            this.parentScreen.removePopup(this);
            this.parentScreen = null;
            // Runs after the popup is removed. deactivate stores the current input text for the
            // next instance.
            this.deactivate();
        }
    }

    /**
     * Order matters: a direct send on FIRE first, then the children, then the 0 key as a close
     * key. For example, FIRE on an input box holding "ok" sends it without reaching the children.
     */
    public final boolean handleKeyPress(final int keyCode, final int gameAction) {
        // fire (other than key 5) on a non-empty input box sends it directly
        if (!this.commandPending && this.getPopupCount() == 0 && gameAction == Canvas.FIRE && keyCode != Canvas.KEY_NUM5 && this.getFocusedChild() == this.inputBox && this.inputBox.text != null && this.inputBox.text.length() > 0) {
            this.dispatchEvent(this.sendButton, this);
            return true;
        }
        if (super.handleKeyPress(keyCode, gameAction)) {
            return true;
        }
        // The 0 key closes the panel, but only when no child handled the key.
        if (keyCode == Canvas.KEY_NUM0) {
            this.detachFromParent();
            return true;
        }
        return false;
    }

    public final void onFocusChanged(final Widget oldFocus, final Widget newFocus) {
        super.onFocusChanged(oldFocus, newFocus);
        this.updateSoftKeys();
    }

    /**
     * Picks the soft keys and centre button for the focused child. A tool counts as focused when
     * it is the focused child of the focused tool row. Afterwards it swaps the input hint in or
     * out.
     */
    private void updateSoftKeys() {
        if (this.getFocusedChild() == this.inputBox) {
            this.setSoftKeys(this.editButton, this.backButton);
            this.setCenterButton(this.sendButton);
        }
        else if (this.getFocusedChild().getFocusedChild() == this.emoticonTool || this.getFocusedChild().getFocusedChild() == this.recordTool) {
            this.setSoftKeys(this.selectButton, this.backButton);
            this.setCenterButton(null);
        }
        else if (this.getFocusedChild() == this.messageList) {
            this.setSoftKeys(this.copyButton, this.backButton);
            this.setCenterButton(this.sendButton);
        }
        else if (this.getFocusedChild() == ChatScreen.historyList) {
            this.setSoftKeys(this.copyButton, this.backButton);
            this.setCenterButton(null);
        }
        // the hint is shown only while the input box is unfocused and empty
        if (this.getFocusedChild() == this.inputBox) {
            // Reference comparison: only the hint instance set below is cleared.
            if (this.inputBox.text == this.inputHint) {
                this.inputBox.setText(this.emptyText);
            }
        }
        else if (this.inputBox.text == null || this.inputBox.text.length() == 0) {
            this.inputBox.setText(this.inputHint);
        }
    }

    /**
     * Copies text back from a native TextBox through convertInput, keeping the box's current
     * cursor position.
     */
    private void saveTextBoxInput(final Displayable displayable) {
        if (displayable instanceof TextBox) {
            this.inputBox.layoutText(MultiTapTextBox.convertInput(((TextBox)displayable).getString()), this.inputBox.cursorPos);
        }
    }

    /**
     * Puts the text into the input box, moves focus there and updates the soft keys to match.
     */
    private void commitInput(final MultiTapTextBox multiTapTextBox, final String s) {
        multiTapTextBox.layoutText(s, true);
        this.setFocusedItem(multiTapTextBox);
        this.updateSoftKeys();
    }

    /**
     * Handles commands from the native TextBox opened for editing.
     */
    public final void commandAction(final Command command, final Displayable displayable) {
        this.commandPending = true;
        if (command == this.emoticonCommand) {
            this.saveTextBoxInput(displayable);
            this.dispatchEvent(this.emoticonTool, null);
        }
        else if (command == this.cancelCommand) {
            // Clears the text and returns to the parent screen without sending.
            this.inputBox.setText("");
            AppController.showScreen(this.parentScreen);
            this.commandPending = false;
        }
        else if (command == this.sendCommand) {
            // Saves the edited text before returning, then dispatches a send. That send goes out
            // only if the input box is focused and holds text.
            this.saveTextBoxInput(displayable);
            AppController.showScreen(this.parentScreen);
            this.dispatchEvent(this.sendButton, null);
            this.commandPending = false;
        }
    }

    /**
     * While a native TextBox is showing, its string is saved instead of the input box's text, so
     * an edit in progress is kept.
     */
    public final void deactivate() {
        super.deactivate();
        final Displayable current;
        if ((current = AppController.getInstance().getDisplay().getCurrent()) != null && current instanceof TextBox) {
            ChatScreen.savedInputText = ((TextBox)current).getString();
            return;
        }
        ChatScreen.savedInputText = this.inputBox.text;
    }

    /**
     * In record mode the panel fills the parent's height minus the title bar from 0,0, and the
     * tool row sits 9 pixels below the history list. Otherwise the panel is half the parent's
     * height at the docked position. The input box and phrase list always follow the tool row.
     */
    private void layoutForMode() {
        if (ChatScreen.recordMode) {
            // Index 1 is the label slot, since the icon was added first.
            this.recordTool.setChild(this.collapseRecordLabel, 1);
            this.setSize(super.width, this.parentScreen.getHeight() - Screen.titleBarHeight);
            this.setPosition(0, 0);
            this.toolRow.setPosition(12, 9 + ChatScreen.historyList.getHeight());
            this.background.setPosition(0, ChatScreen.historyList.getY() + ChatScreen.historyList.getHeight());
        }
        else {
            this.recordTool.setChild(this.expandRecordLabel, 1);
            this.setSize(super.width, this.parentScreen.getHeight() / 2);
            this.setPosition(ChatScreen.dockX, ChatScreen.dockY);
            this.toolRow.setPosition(12, 9);
            this.background.setPosition(0, 0);
        }
        // Clears the tool's selected state after each switch.
        this.recordTool.setSelected(false);
        this.inputBox.setPosition(2 * super.margin, this.toolRow.getY() + this.toolRow.getHeight() + 2);
        this.messageList.setPosition(this.messageList.getX(), this.inputBox.getY() + this.inputBox.getHeight());
        if (ChatScreen.recordMode) {
            refreshHistoryList();
            // Adding the history list is what shows it. Focus moves to it only when it has
            // entries.
            this.addChild(ChatScreen.historyList);
            if (ChatScreen.historyList.items.length > 0) {
                ChatScreen.historyList.scrollToEnd = true;
                this.setFocusedItem(ChatScreen.historyList);
                this.updateSoftKeys();
            }
            else {
                ChatScreen.historyList.scrollToEnd = false;
            }
        }
        else {
            this.removeChild(ChatScreen.historyList);
        }
    }

    /**
     * The base class handles the event first. Unhandled events are then matched by identity
     * against the buttons and tools.
     */
    public final boolean dispatchEvent(final Object o, final Widget widget) {
        if (super.dispatchEvent(o, widget)) {
            return true;
        }
        if (o == this.backButton) {
            this.detachFromParent();
            return true;
        }
        // Sends the input text when the input box is focused, or the focused phrase when the list
        // is focused, then closes the panel. An empty input still closes the panel without
        // sending.
        if (o == this.sendButton) {
            if (this.getFocusedChild() == this.inputBox) {
                if (this.inputBox.text != null && this.inputBox.text.length() > 0) {
                    sendTextPacket(this.inputBox.text);
                    Stats.increment(23);
                }
            }
            else if (this.getFocusedChild() == this.messageList) {
                sendTextPacket(((TextLabel)this.messageList.getFocusedChild()).getText());
                ChatScreen.selectedMessageIndex = this.messageList.getSelectedIndex();
                Stats.increment(24);
            }
            this.detachFromParent();
            // Must come after detachFromParent, whose deactivate has just saved the text. Clearing
            // it here makes the next panel open empty.
            ChatScreen.savedInputText = null;
            return true;
        }
        // Copies the focused phrase, or the raw text of the focused history entry, into the input
        // box and moves focus to it.
        if (o == this.copyButton) {
            if (this.getFocusedChild() == this.messageList) {
                final Widget focusedChild;
                if ((focusedChild = this.messageList.getFocusedChild()) instanceof TextLabel) {
                    final String text = ((TextLabel)focusedChild).getText();
                    ChatScreen.selectedMessageIndex = this.messageList.getSelectedIndex();
                    this.commitInput(this.inputBox, text);
                }
            }
            else if (this.getFocusedChild() == ChatScreen.historyList) {
                final Widget historyItem;
                if ((historyItem = ChatScreen.historyList.getFocusedChild()) instanceof TextLabel) {
                    this.commitInput(this.inputBox, (String)((TextLabel)historyItem).getObjectSlot(0));
                }
            }
            return true;
        }
        // Re-dispatches as the focused tool, so the select key and activating the tool follow the
        // same path.
        if (o == this.selectButton) {
            if (this.getFocusedChild().getFocusedChild() == this.emoticonTool) {
                this.dispatchEvent(this.emoticonTool, null);
            }
            else if (this.getFocusedChild().getFocusedChild() == this.recordTool) {
                this.dispatchEvent(this.recordTool, null);
            }
            return true;
        }
        if (o == this.editButton) {
            this.inputBox.editInTextBox(this.inputBox.text);
            return true;
        }
        if (o == this.emoticonTool || o == this.emoticonButton) {
            final EmoticonScreen emoticonScreen;
            (emoticonScreen = new EmoticonScreen(this, this)).setParent(this.parentScreen);
            AppController.showScreen(emoticonScreen);
            return true;
        }
        // Toggles the history view and lays the panel out again for the new mode.
        if (o == this.recordTool) {
            ChatScreen.recordMode = !ChatScreen.recordMode;
            this.layoutForMode();
            return true;
        }
        // An event from the phrase list sends the focused phrase at once and closes the panel. The
        // saved input text is not cleared on this path.
        if (widget == this.messageList) {
            sendTextPacket(((TextLabel)this.messageList.getFocusedChild()).getText());
            ChatScreen.selectedMessageIndex = this.messageList.getSelectedIndex();
            this.detachFromParent();
            return true;
        }
        return false;
    }

    /**
     * The length field counts the two marker bytes plus two bytes per character. For example, "hi"
     * gives 2 + 2*2 = 6.
     */
    private static void sendTextPacket(final String s) {
        // payload: byte length, byte order mark, then two bytes per character
        final DataWriter packet;
        (packet = ServerConnection.createPacket((short) 124, (short) 10)).writeShort((short)(2 + 2 * s.length()));
        packet.writeByte(-2);
        packet.writeByte(-1);
        final char[] chars;
        s.getChars(0, s.length(), chars = new char[s.length()], 0);
        final byte[] bytes;
        PacketUtil.packChars(bytes = new byte[2 * chars.length], 0, chars, 0, chars.length);
        packet.writeBytes(bytes);
        // toSizedBytes produces the bytes passed to sendBytes.
        AppController.getInstance().sendBytes(packet.toSizedBytes());
    }

    /**
     * These static helpers give other classes in the package access to this panel's private state.
     */
    static TextLabel getSelectButton(final ChatScreen chatScreen) {
        return chatScreen.selectButton;
    }

    static boolean isCommandPending(final ChatScreen chatScreen) {
        return chatScreen.commandPending;
    }

    static MultiTapTextBox getInputBox(final ChatScreen chatScreen) {
        return chatScreen.inputBox;
    }

    /**
     * Appends text to the input box, clearing the hint first and treating null as empty. If the
     * result would exceed the maximum length, the whole addition is dropped rather than cut short.
     * For example, with a limit of 40, 38 chars plus 3 keeps the 38.
     */
    static void appendToInput(final ChatScreen chatScreen, final MultiTapTextBox multiTapTextBox, final String addition) {
        String text;
        if ((text = addition) == null) {
            text = "";
        }
        if (multiTapTextBox.text == chatScreen.inputHint) {
            multiTapTextBox.setText("");
        }
        final String combined;
        if ((combined = new StringBuffer().append(multiTapTextBox.text).append(text).toString()).length() > multiTapTextBox.getMaxLength()) {
            multiTapTextBox.layoutText(multiTapTextBox.text, true);
        }
        else {
            multiTapTextBox.layoutText(combined, true);
        }
    }

    static void refreshSoftKeys(final ChatScreen chatScreen) {
        chatScreen.updateSoftKeys();
    }
}
