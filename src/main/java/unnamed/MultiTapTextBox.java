package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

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
        // Only ANY and PASSWORD start in lower-case letter mode; all others start with
        // digits.
        if (constraints == TextField.ANY || constraints == TextField.PASSWORD)
            inputMode = 1;
        else
            inputMode = 0;
        setText(content);
        focusable = true;
    }

    /**
     * Layout label and text and center the text vertically
     *
     * @param text
     * @param markup
     */
    public final void layoutText(String text, boolean markup) {
        super.layoutText(text, markup);

        TextLabel label = super.textItem;
        // The +1 rounds the top gap up; e.g. box height 20 with text height 13 gives 4 instead of
        // 3.
        label.setPosition(label.getX(), (fullHeight - label
                .getHeight() + 1) / 2);
    }

    /**
     * Appends the pending multi-tap character to the text, if any.
     */
    private void commitPendingKey() {
        // The timer is cleared before setText so the character is appended only once.
        if (commitTimer > 0) {
            commitTimer = 0;
            setText(text + currentKeyChar());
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
        // Draws only while a character is pending and the box is enabled and selected.
        if (!super.enabled || !isSelected() || commitTimer <= 0) {
            return;
        }
        int cursorY = getCursorY();
        // highlight the pending character before it is committed
        char pending = currentKeyChar();
        Font font;
        int charWidth = (font = graphics.getFont()).charWidth(pending);
        int charHeight = font.getHeight() + 1;
        // keep the character inside the box
        int x;
        // Pulls the highlight left so it ends 2 pixels inside the right edge.
        if ((x = getCursorX()) + charWidth > getWidth() - 2) {
            x = getWidth() - 2 - charWidth;
        }
        graphics.setColor(0xff);
        graphics.fillRect(x, cursorY, charWidth, charHeight);
        graphics.setColor(0xffffff);
        // y is the bottom of the character.
        graphics.drawChar(pending, x, cursorY + charHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
    }

    public final void paintText(Graphics graphics) {
        super.paintText(graphics);
    }

    /**
     * '*' opens the symbol picker, '#' switches the input mode, number keys
     * type or cycle characters, delete keys remove the last character.
     */
    public boolean handleKeyPress(int keyCode, int gameAction) {
        if (!super.enabled)
            return super.handleKeyPress(keyCode, gameAction);
        if (getActivePopup() != null)
            return super.handleKeyPress(keyCode, gameAction);
        if (inputMode == -1 && !isDeleteKey(keyCode, gameAction))
            return super.handleKeyPress(keyCode, gameAction);
        // The pending character is committed first. Nothing opens when the text is already at
        // maxLength.
        if (keyCode == '*' && (constraints == TextField.ANY || constraints == TextField.PASSWORD)) {
            commitPendingKey();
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
        boolean handled = false;
        int row = -1;
        // Finds the row whose key code equals the pressed key. Any other key leaves row at -1.
        for (int k = 0; k < keyMap.length; k++) {
            if (keyMap[k][0] == keyCode) {
                row = k;
                break;
            }
        }
        if (keyCode == '#' && (constraints == TextField.ANY || constraints == TextField.PASSWORD)) {
            handled = true;
            commitPendingKey();

            // Cycles through digits, lower case and upper case, then back to digits.
            inputMode++;
            if (inputMode > 2) {
                inputMode = 0;
            }
        } else if (row >= 0) {
            // Number buttons
            handled = true;
            // Number keys are consumed but ignored once maxLength is reached.
            if (text.length() >= maxLength) {
                return true;
            }
            switch (inputMode) {
                default:
                    break;
                // 123
                case 0:
                    // Digit mode appends the key's digit at once, with no countdown.
                    char digit = keyCharAt(row, 0);
                    if (digit >= '0' && digit <= '9') {
                        setText(text + digit);
                    }
                    break;
                // abc...
                case 1:
                // ABC...
                case 2:
                    if (commitTimer > 0) {
                        // same key: show next char of the row
                        if (activeKeyRow == row) {
                            // Wraps over the row without its key code; e.g. key 2 cycles through
                            // 2, a, b, c (4 entries) and back to 2.
                            cycleIndex = (cycleIndex + 1)
                                    % (keyMap[activeKeyRow].length - 1);
                            // A repeat press restarts a shorter countdown than a first press (14
                            // against 16).
                            commitTimer = 14;
                        } else {
                            // different key: commit the pending one first
                            commitPendingKey();
                            // Committing may have filled the box, so the limit is checked again.
                            if (text.length() >= maxLength) {
                                return true;
                            }
                            commitTimer = 16;
                            activeKeyRow = row;
                            // Starts on index 1, the first letter after the digit; e.g. key 2
                            // starts at 'a'.
                            cycleIndex = keyMap[activeKeyRow].length > 2 ? 1
                                    : 0;
                        }
                    } else {
                        // new key pressed, starts the commit countdown
                        commitTimer = 16;
                        activeKeyRow = row;
                        cycleIndex = keyMap[activeKeyRow].length > 2 ? 1
                                : 0;
                    }
            }
        } else {
            // other keys: commit pending character, delete keys remove text
            commitPendingKey();

            // Only delete keys delete; other keys leave handled false and go to the parent handler.
            if (isDeleteKey(keyCode, gameAction)) {
                handled = true;
                String current = text;
                if (current.length() > 0) {
                    int end = current.length() - 1;
                    int slash;
                    int match;
                    // a trailing '/' code is removed as a whole
                    if (deleteWholeCodes
                            && (slash = current.lastIndexOf('/')) >= 0
                            && slash < end
                            && (match = TextUtils.matchAt(current, slash + 1, InputCodes.codes)) != -1
                            && slash + (InputCodes.codes[match].length() + 1) == current.length()) {
                        end = slash;
                    }
                    setText(current.substring(0, end));
                }
            }
        }
        // Keys this box did not use are passed to the parent handler.
        if (!handled) {
            return super.handleKeyPress(keyCode, gameAction);
        }
        return true;
    }

    public void setText(String newText) {
        String oldText = super.text;
        super.setText(newText);
        // The listener receives the previous text, and only when the text really changed and
        // neither value is null.
        if (changeListener != null && newText != null
                && oldText != null && !oldText.equals(newText)) {
            changeListener.dispatchEvent(oldText, this);
        }
    }

    private static boolean isDeleteKey(int keyCode, int gameAction) {
        // Any key is accepted for the LEFT game action; otherwise only these key codes are accepted.
        return gameAction == Canvas.LEFT || keyCode == AppManager.KEY_CLEAR || keyCode == 8 || keyCode == -12
                || keyCode == -12345;
    }

    char[] symbols = {' ', '#', '~', '!', '@', '#', '$', '%', '^', '&', '*', '(',
            ')', '+', '-', '=', '_', '*', '/', '\\', '|', ',', '.', '?', ':', ';',
            '\'', '"', '<', '>', '[', ']', '{', '}', '`'};

    int symbolIndex = 0;
}
