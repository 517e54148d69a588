/*
 * Adds a drop-down list to the multi-tap text box: a square arrow strip at the right edge paints
 * the arrow and opens the list on tap or on the fire action. openChoices sizes the popup and
 * places it on the active screen. The popup's soft keys and item activations come back through
 * dispatchEvent, which closes the list before pick copies a label's text into the box and forwards
 * the item to itemListener.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Combo box: a text box with an arrow that opens a drop-down list (choices) on the screen. A
 * picked choice goes to itemListener as dispatchEvent(item, choices).
 */
public class ComboBox extends MultiTapTextBox {
    /**
     * A negative colour skips the divider or shadow; the arrow itself then falls back to black.
     */
    public int arrowColor = -1, arrowBorderColor = -1, arrowShadowColor = -1;
    public Widget actionListener, itemListener;
    public Panel choices;
    public Widget screen;
    public TextLabel selectButton = new TextLabel("\u9009\u62e9");
    public TextLabel cancelButton = new TextLabel("\u53d6\u6d88");

    public ComboBox(String content, int flags, int length) {
        super(content, flags, length);
        // Setting this box as the popup's listener routes its soft keys and item activations to
        // dispatchEvent here.
        choices = new PopupPointerArea(this);
        choices.listener = this;
        choices.wrapAround = true;
        choices.fillColor = 0xffffff;
        choices.borderColor = 0x8c5a31;
        choices.setPadding(2, 2);
        choices.setSoftKeys(selectButton, cancelButton);
        choices.setOwner(this);
    }

    // Lays the current text out again
    public void updateLayout() {
        layoutText(text, false);
    }

    /**
     * The strip is as wide as the box is tall, so the arrow area is square.
     */
    private int arrowWidth() {
        return height;
    }

    // Marks the box selected; the number is then typed into it
    public void openEditor() {
        setSelected(true);
        AppManager.getInstance().requestPaint();
    }

    private void openChoices() {
        screen = MainCanvas.getActiveScreen();
        // Nothing opens without a screen or with an empty list, because row height is measured
        // from the first item.
        if (screen == null || choices.items == null || choices.items.length == 0) return;
        int w = Math.max(width, 60);
        int rowH = choices.items[0].getHeight() + choices.rowSpacing;
        // For example, 5 rows of height 16 with spacing 2 give 5 * 18 + 4 = 94, capped at half of
        // the screen height.
        int h = Math.min(choices.items.length * rowH + 4, screen.getHeight() / 2);
        choices.setSize(w, h);
        for (int i = 0; i < choices.items.length; i++) {
            choices.items[i].setSize(w - 8, choices.items[i].getHeight());
            choices.items[i].selectedFillColor = 0xf2c094;
        }
        choices.refreshLayout();
        int x = getX(), y = getY() + height;
        // If the list would run past the bottom of the screen, it opens above the box instead.
        if (y + h > screen.getHeight()) y = getY() - h;
        choices.setPosition(x, y);
        choices.setSelectedIndex(0);
        screen.addPopup(choices);
    }

    private void closeChoices() {
        if (screen != null) screen.removePopup(choices);
    }

    public boolean handleKeyPress(int keyCode, int gameAction) {
        // KEY_NUM5 is left to multi-tap entry even when it reports FIRE, and a list that is
        // already open is not opened again.
        if (gameAction == Canvas.FIRE && keyCode != Canvas.KEY_NUM5 && getActivePopup() == null) {
            openChoices();
            return true;
        }
        return super.handleKeyPress(keyCode, gameAction);
    }

    public boolean handlePointerPress(int x, int y) {
        if (x >= width - arrowWidth()) {
            openChoices();
            return true;
        }
        return super.handlePointerPress(x, y);
    }

    public boolean dispatchEvent(Object source, Widget child) {
        if (source == cancelButton) {
            closeChoices();
            return true;
        }
        if (source == selectButton) {
            // The highlighted item is read before the popup is removed.
            Widget item = choices.getSelectedItem();
            closeChoices();
            pick(item);
            return true;
        }
        if (child == choices) {
            closeChoices();
            pick((Widget) source);
            return true;
        }
        return super.dispatchEvent(source, child);
    }

    // The picked choice becomes the text, then goes to itemListener
    private void pick(Widget item) {
        if (item instanceof TextLabel) setText(((TextLabel) item).getText());
        if (item != null && itemListener != null) itemListener.dispatchEvent(item, choices);
    }

    public void paintOverlay(Graphics g) {
        super.paintOverlay(g);
        int a = arrowWidth();
        int x = width - a;
        if (arrowBorderColor >= 0) {
            g.setColor(arrowBorderColor);
            g.drawLine(x, 1, x, height - 2);
        }
        int cx = x + a / 2, cy = height / 2 - 2;
        if (arrowShadowColor >= 0) {
            g.setColor(arrowShadowColor);
            // The shadow is one pixel lower and painted first, so the arrow covers all of it
            // except a one-pixel edge.
            g.fillTriangle(cx - 4, cy + 1, cx + 5, cy + 1, cx + 1, cy + 6);
        }
        g.setColor(arrowColor >= 0 ? arrowColor : 0);
        g.fillTriangle(cx - 4, cy, cx + 4, cy, cx, cy + 5);
    }
}
