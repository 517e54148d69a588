/*
 * Keeps a string with a cursor and shows it through one child label, masked with stars under the
 * PASSWORD constraint and optionally wrapped and auto-sized. Native editing goes through
 * editInTextBox, whose commands return to the listener set on the box. With a header it acts as a
 * scrolling viewer, and with timed set it hides itself once duration has passed since its first
 * tick. Painting adds the focus colours and a blinking cursor.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Text box: the text is shown by textItem (stars for a password box). editInTextBox edits it in a
 * native TextBox with the box's commands. Also used as a text viewer and a timed bubble.
 */
public class BaseTextBox extends Screen {
    public String text = "";
    public TextLabel textItem = new TextLabel();
    public int constraints;
    /**
     * Also the least capacity of the native TextBox opened by editInTextBox.
     */
    public int maxLength = 64;
    public int cursorPos;
    public boolean editable = true;
    public boolean focusable;
    public boolean deleteWholeCodes;
    /**
     * -1 means no separate focus colour, so the normal background or border is used while
     * selected.
     */
    public int focusBackgroundColor = -1, focusBorderColor = -1;
    public Command[] commands;
    public CommandListener commandListener;
    public boolean timed, autoSize;
    /**
     * Milliseconds the timed box stays visible, counted from the first tick.
     */
    public long duration;
    /**
     * 0 until the first tick of a timed box stamps it.
     */
    private long shownAt;

    public BaseTextBox() {
        textItem.enabled = false;
        textItem.setPosition(paddingX, paddingY);
        addChild(textItem);
        // fullHeight follows every setSize call, so it records the last height asked for.
        fullHeight = height;
    }

    public int getMaxLength() {
        return maxLength;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        layoutText(text, false);
    }

    public void setSize(int w, int h) {
        super.setSize(w, h);
        fullHeight = h;
    }

    /**
     * Sets the text with the cursor at its end; with markup (or autoSize) it wraps at the box width.
     */
    public void layoutText(String text, boolean markup) {
        this.text = text == null ? "" : text;
        // Each new text puts the cursor after its last character.
        cursorPos = this.text.length();
        String shown = this.text;
        // Only the shown copy is masked; text keeps the real characters, and the star count equals
        // their length.
        if ((constraints & TextField.PASSWORD) != 0) {
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < shown.length(); i++) sb.append('*');
            shown = sb.toString();
        }
        if (markup || autoSize) {
            textItem.setText(shown, width - (paddingX << 1), markup);
            // autoSize always resizes; otherwise the box grows only when it has no header and the
            // wrapped text with padding is taller than the box. Math.max keeps it from shrinking.
            if (autoSize || header == null && textItem.getHeight() + (paddingY << 1) > height) {
                setSize(width, Math.max(height, textItem.getHeight() + (paddingY << 1)));
            }
        } else {
            textItem.setText(shown);
        }
        // The label sits below the header when there is one, so the viewer's scroll range starts
        // under it.
        textItem.setPosition(paddingX, paddingY + (header != null ? header.getHeight() : 0));
    }

    public void layoutText(String text, int cursorPos) {
        layoutText(text, false);
        // A cursor outside 0..length is ignored and the cursor stays at the end set by layoutText.
        if (cursorPos >= 0 && cursorPos <= this.text.length()) this.cursorPos = cursorPos;
    }

    // Edits the text in a native TextBox; the commands come back to commandListener
    public void editInTextBox(String text) {
        // PASSWORD replaces every other constraint; otherwise CONSTRAINT_MASK keeps the input kind
        // and drops the modifier flags.
        int c = (constraints & TextField.PASSWORD) != 0 ? TextField.PASSWORD : constraints & TextField.CONSTRAINT_MASK;
        // The capacity is at least the text length, so a text longer than maxLength can still be
        // placed in the native box.
        TextBox box = new TextBox("", text, Math.max(maxLength, text == null ? 0 : text.length()), c);
        if (commands != null) {
            for (int i = 0; i < commands.length; i++) box.addCommand(commands[i]);
        }
        if (commandListener != null) box.setCommandListener(commandListener);
        MainCanvas.showScreen(box);
    }

    // Viewer (with a title): UP/DOWN scroll a text taller than the screen
    public boolean handleKeyPress(int keyCode, int gameAction) {
        if (header != null && getLastPopup() == null && (gameAction == Canvas.UP || gameAction == Canvas.DOWN)) {
            int top = header.getHeight() + paddingY;
            // min is the lowest label y: with top 22, height 200, soft keys 20, padding 2 and a
            // 300 px text, min = 200-20-2-300 = -122. A text that fits gives min = top, so nothing
            // scrolls.
            int min = Math.min(top, height - getSoftKeyHeight() - paddingY - textItem.getHeight());
            // UP moves the label down one font line and DOWN moves it up, then the result is
            // clamped between min and top.
            int y = textItem.getY() + (gameAction == Canvas.UP ? 1 : -1) * MainCanvas.systemFont.getHeight();
            textItem.setPosition(textItem.getX(), Math.max(min, Math.min(top, y)));
            return true;
        }
        return super.handleKeyPress(keyCode, gameAction);
    }

    // Native input as the box keeps it: line breaks become spaces
    public static String convertInput(String input) {
        if (input == null) return "";
        return input.replace('\n', ' ').replace('\r', ' ');
    }

    // The popup over the active screen, if any, unless this box is in it (the docked chat)
    public Widget getActivePopup() {
        Widget screen = MainCanvas.getActiveScreen();
        Widget popup = screen != null ? screen.getLastPopup() : null;
        return popup != null && popup.indexOfChild(this) < 0 ? popup : null;
    }

    public int getCursorX() {
        // The cursor x is the width of the shown text before the cursor, capped at the label
        // width, plus one pixel.
        return textItem.getX() + Math.min(textItem.getWidth(), MainCanvas.systemFont.stringWidth(textItem.getText().substring(0, Math.min(cursorPos, textItem.getText().length())))) + 1;
    }

    public int getCursorY() {
        return textItem.getY();
    }

    public void tick() {
        super.tick();
        if (timed) {
            long now = System.currentTimeMillis();
            // The first tick only records the start, so the countdown begins when the box is first
            // ticked, not when it is built.
            if (shownAt == 0) shownAt = now;
            else if (now - shownAt > duration) visible = false;
        }
    }

    public void paintContent(Graphics g) {
        // The focus background is used only while selected and only if it is set; a negative
        // colour paints no fill.
        int c = isSelected() && focusBackgroundColor >= 0 ? focusBackgroundColor : backgroundColor;
        if (c >= 0) {
            g.setColor(c);
            g.fillRect(0, 0, width, height);
        }
        paintBackground(g);
    }

    public void paintChildren(Graphics g) {
        super.paintChildren(g);
        paintCursor(g);
    }

    public void paintCursor(Graphics g) {
        // The cursor blinks: it is drawn in even 500 ms periods and skipped in odd ones, and never
        // on a read-only or unselected box.
        if (!editable || !isSelected() || ((System.currentTimeMillis() / 500) & 1) != 0) return;
        g.setColor(0);
        int x = getCursorX();
        g.drawLine(x, getCursorY(), x, getCursorY() + MainCanvas.systemFont.getHeight() - 1);
    }

    public void paintOverlay(Graphics g) {
        int b = borderColor;
        // The focus border is swapped in only for the base overlay paint and then restored, so
        // borderColor itself keeps its value.
        if (isSelected() && focusBorderColor >= 0) borderColor = focusBorderColor;
        super.paintOverlay(g);
        borderColor = b;
    }
}
