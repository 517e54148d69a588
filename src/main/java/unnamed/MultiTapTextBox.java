package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * @see BaseTextBox
 */
public class MultiTapTextBox extends BaseTextBox {

    /**
     * Index of the character within the active key row
     */
    private int cycleIndex;

    /**
     * Row of the key being cycled
     */
    private int activeKeyRow;

    /**
     * Countdown for the pending multi-tap character.<br>
     * The character is committed when it reaches 1; 0 means nothing is pending.
     */
    private int commitTimer;

    /**
     * Input behavior mode: 0 digits, 1 lower case, 2 upper case
     */
    public int inputMode;

    /**
     * Characters of each key; the first entry of a row is the key code.
     */
    private char keyMap[][] = {
            {'0', '0', '+', '-', '=', '_', '*', '/', '\\', '|', ',', '.',
                    '?', ':', ';', '\'', '"', '<', '>', '[', ']', '{', '}',
                    '`'},
            {'1', '1', ' ', '#', '~', '!', '@', '#', '$', '%', '^', '&',
                    '*', '(', ')'}, {'2', '2', 'a', 'b', 'c'},
            {'3', '3', 'd', 'e', 'f'}, {'4', '4', 'g', 'h', 'i'},
            {'5', '5', 'j', 'k', 'l'}, {'6', '6', 'm', 'n', 'o'},
            {'7', '7', 'p', 'q', 'r', 's'}, {'8', '8', 't', 'u', 'v'},
            {'9', '9', 'w', 'x', 'y', 'z'}};

    /**
     * Notified with the previous text whenever the text changes.
     */
    public Widget changeListener = null;

    public MultiTapTextBox(String content, int flags, int length) {
        constraints = flags;
        maxLength = length;
        setPadding(3, 0);
        super.textItem.setWrapping(false);
        super.enabled = true;
        setSize(125, MainCanvas.systemFont.getHeight() + 6);
        // Only constraints 0 and 0x10000 start in lower-case letter mode; all others start with
        // digits.
        if (constraints == 0 || constraints == 0x10000)
            inputMode = 1;
        else
            inputMode = 0;
        setText(content);
        focusable = true;
    }

    /**
     * Layout label and text and center the text vertically
     *
     * @param string
     * @param flag
     */
    public final void layoutText(String string, boolean flag) {
        super.layoutText(string, flag);

        MultiTapTextBox textbox = this;
        TextLabel text = super.textItem;
        // The +1 rounds the top gap up; e.g. box height 20 with text height 13 gives 4 instead of
        // 3.
        text.setPosition(text.getX(), (fullHeight - text
                .getHeight() + 1) / 2);
    }

    /**
     * Appends the pending multi-tap character to the text, if any.
     */
    private void commitPendingKey() {
        // The timer is cleared before setText so the character is appended only once.
        if (commitTimer > 0) {
            commitTimer = 0;
            MultiTapTextBox textbox = this;
            String string = super.text;
            char char1 = currentKeyChar();
            setText(string + char1);
        }
    }

    public final void tick() {
        super.tick();
        // Counts down once per tick and commits at 1. A first press sets 16, so the commit comes
        // after 15 ticks; a repeat press sets 14, giving 13 ticks.
        if (commitTimer > 0) {
            commitTimer--;
            if (commitTimer == 1) {
                commitPendingKey();
            }
        }
    }

    private char currentKeyChar() {
        char keyChar = keyCharAt(activeKeyRow, cycleIndex);
        if (inputMode == 2) { // Caps Lock
            if (keyChar >= 'a' && keyChar <= 'z') {
                // ASCII lower to upper case, e.g. 'b' (98) becomes 'B' (66).
                keyChar = (char) (keyChar - 97 + 65);
            }
        }
        return keyChar;
    }

    private char keyCharAt(int i, int j) {
        // Skips the key code at index 0, so j = 0 is the key's digit and j = 1 its first letter.
        return keyMap[i][j + 1];
    }

    public final void paintCursor(Graphics graphics) {
        super.paintCursor(graphics);
        MultiTapTextBox textbox = this;
        // Draws only while a character is pending and the box is enabled and selected.
        if (!super.enabled || !isSelected() || commitTimer <= 0) {
            return;
        }
        int cursorY = getCursorY();
        // highlight the pending character before it is committed
        char char1 = currentKeyChar();
        Font font1;
        int charWidth = (font1 = graphics.getFont()).charWidth(char1);
        int charHeight = font1.getHeight() + 1;
        // keep the character inside the box
        int i1;
        // Pulls the highlight left so it ends 2 pixels inside the right edge.
        if ((i1 = getCursorX()) + charWidth > getWidth() - 2) {
            i1 = getWidth() - 2 - charWidth;
        }
        graphics.setColor(0xff);
        graphics.fillRect(i1, cursorY, charWidth, charHeight);
        graphics.setColor(0xffffff);
        // 36 is Graphics.BOTTOM | Graphics.LEFT, so y is the bottom of the character.
        graphics.drawChar(char1, i1, cursorY + charHeight - 2, 36);
    }

    public final void paintText(Graphics graphics) {
        super.paintText(graphics);
    }

    /**
     * '*' opens the symbol picker, '#' switches the input mode, number keys
     * type or cycle characters, delete keys remove the last character.
     */
    public boolean handleKeyPress(int i, int mode) {
        MultiTapTextBox textbox = this;
        if (!super.enabled)
            return super.handleKeyPress(i, mode);
        if (getActivePopup() != null)
            return super.handleKeyPress(i, mode);
        if (inputMode == -1 && !isKeyAllowed(i, mode))
            return super.handleKeyPress(i, mode);
        // The pending character is committed first. Nothing opens when the text is already at
        // maxLength.
        if (i == '*' && (constraints == 0 || constraints == 0x10000)) {
            commitPendingKey();
            MultiTapTextBox textbox1 = this;
            if (super.text.length() >= maxLength) {
                return true;
            }
            CharPickerScreen pickScreen = new CharPickerScreen(this);
            Widget screen = AppController.getActiveScreen();
            // Centered horizontally and placed three fifths of the free height down the active
            // screen.
            pickScreen.setPosition((screen.getWidth() - pickScreen.getWidth())
                    / 2, (screen.getHeight() - pickScreen.getHeight()) * 3 / 5);
            pickScreen.parentScreen = screen;
            pickScreen.parentScreen.addPopup(pickScreen);
            return true;
        }
        int mm = mode, ii = i;
        boolean flag = false;
        MultiTapTextBox textbox3 = this;
        int row = -1, j = ii;
        MultiTapTextBox textbox4 = this;
        // Finds the row whose key code equals the pressed key. Any other key leaves row at -1.
        for (int k = 0; k < textbox4.keyMap.length; k++) {
            if (textbox4.keyMap[k][0] == j) {
                row = k;
                break;
            }
        }
        if (ii == '#' && (constraints == 0 || constraints == 0x10000)) {
            flag = true;
            MultiTapTextBox multitextbox = this;
            multitextbox.commitPendingKey();

            // Cycles through digits, lower case and upper case, then back to digits.
            multitextbox.inputMode++;
            if (multitextbox.inputMode > 2) {
                multitextbox.inputMode = 0;
            }
        } else if (row >= 0) {
            // Number buttons
            flag = true;
            MultiTapTextBox multitextbox6 = this;
            // Number keys are consumed but ignored once maxLength is reached.
            if (((BaseTextBox) (multitextbox6)).text.length() >= multitextbox6.maxLength) {
                return true;
            }
            switch (multitextbox6.inputMode) {
                default:
                    break;
                // 123
                case 0:
                    // Digit mode appends the key's digit at once, with no countdown.
                    char char2 = multitextbox6.keyCharAt(row, 0);
                    if (char2 >= '0' && char2 <= '9') {
                        MultiTapTextBox multitextbox2 = this;
                        String string2 = ((BaseTextBox) (multitextbox2)).text;
                        multitextbox6.setText(string2 + char2);
                    }
                    break;
                // abc...
                case 1:
                // ABC...
                case 2:
                    if (multitextbox6.commitTimer > 0) {
                        // same key: show next char of the row
                        if (multitextbox6.activeKeyRow == row) {
                            // Wraps over the row without its key code; e.g. key 2 cycles through
                            // 2, a, b, c (4 entries) and back to 2.
                            multitextbox6.cycleIndex = (multitextbox6.cycleIndex + 1)
                                    % (multitextbox6.keyMap[multitextbox6.activeKeyRow].length - 1);
                            // A repeat press restarts a shorter countdown than a first press (14
                            // against 16).
                            multitextbox6.commitTimer = 14;
                        } else {
                            // different key: commit the pending one first
                            multitextbox6.commitPendingKey();
                            MultiTapTextBox multitextbox4 = this;
                            // Committing may have filled the box, so the limit is checked again.
                            if (((BaseTextBox) (multitextbox4)).text.length() >= multitextbox4.maxLength) {
                                return true;
                            }
                            multitextbox6.commitTimer = 16;
                            multitextbox6.activeKeyRow = row;
                            // Starts on index 1, the first letter after the digit; e.g. key 2
                            // starts at 'a'.
                            multitextbox6.cycleIndex = multitextbox6
                                    .keyMap[multitextbox6.activeKeyRow].length > 2 ? 1
                                    : 0;
                        }
                    } else {
                        // new key pressed, starts the commit countdown
                        multitextbox6.commitTimer = 16;
                        multitextbox6.activeKeyRow = row;
                        multitextbox6.cycleIndex = multitextbox6
                                .keyMap[multitextbox6.activeKeyRow].length > 2 ? 1
                                : 0;
                    }
            }
        } else {
            // other keys: commit pending character, delete keys remove text
            commitPendingKey();

            // Only accepted keys delete; other keys leave flag false and go to the parent handler.
            if (isKeyAllowed(i, mm)) {
                flag = true;
                MultiTapTextBox textbox7 = this;
                String string3 = ((BaseTextBox) (textbox7)).text;
                if (string3.length() > 0) {
                    int i1 = string3.length() - 1;
                    int slash;
                    int match;
                    // a trailing '/' code is removed as a whole
                    if (textbox7.deleteWholeCodes
                            && (slash = string3.lastIndexOf('/')) >= 0
                            && slash < i1
                            && (match = TextUtils.matchAt(string3, slash + 1, InputCodes.codes)) != -1
                            && slash + (InputCodes.codes[match].length() + 1) == string3.length()) {
                        i1 = slash;
                    }
                    MultiTapTextBox textbox6 = textbox7;
                    setText(string3.substring(0, i1));
                }
            }
        }
        // Keys this box did not use are passed to the parent handler.
        if (!flag) {
            return super.handleKeyPress(i, mode);
        }
        return true;
    }

    public void setText(String item) {
        MultiTapTextBox multitextbox = this;
        String string = super.text;
        super.setText(item);
        // The listener receives the previous text, and only when the text really changed and
        // neither value is null.
        if (changeListener != null && item != null
                && string != null && !string.equals(item)) {
            changeListener.dispatchEvent(string, this);
        }
    }

    private static boolean isKeyAllowed(int keyCode, int i1) {
        // Any key is accepted when mode is 2; otherwise only these key codes are accepted.
        return i1 == 2 || keyCode == -8 || keyCode == 8 || keyCode == -12
                || keyCode == -12345;
    }

    char[] symbols = {' ', '#', '~', '!', '@', '#', '$', '%', '^', '&', '*', '(',
            ')', '+', '-', '=', '_', '*', '/', '\\', '|', ',', '.', '?', ':', ';',
            '\'', '"', '<', '>', '[', ']', '{', '}', '`'};

    int counter = 0;
}
