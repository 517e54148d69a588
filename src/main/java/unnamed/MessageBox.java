/*
 * Builds a modal popup sized to five sixths of the default width and a quarter of its height,
 * centred; setText may only make it taller. showOn adds the box as a popup on a host, and while
 * open it takes FIRE itself, then hands other keys to the base Screen handling. A soft key first
 * closes the box, then sends okTag or cancelTag (or the key itself when the tag is null) to the
 * owner. showMessage is the one-call path for a plain OK notice.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Modal box shown as a popup over a widget; it takes every key while open. The first soft key
 * dispatches okTag (or itself), the second dispatches cancelTag (or itself) to the owner, then the
 * box closes.
 */
public class MessageBox extends Screen {
    public TextLabel okButton = new TextLabel("\u786e\u5b9a");
    public TextLabel closeButton = new TextLabel("\u53d6\u6d88");
    /**
     * When set, FIRE dispatches it in place of the left soft key.
     */
    public Widget defaultButton;
    public Object cancelTag;
    protected Object okTag;
    protected String text;
    protected TextLabel textItem;
    protected Widget content, decoration;
    protected BackgroundPanel focusBar = new BackgroundPanel();
    protected int offsetX, offsetY, style, softKeyIndex, layoutMode;
    /**
     * Where the box was added as a popup; close removes it there and clears it.
     */
    private Widget host;
    private boolean closed;

    public MessageBox(Widget owner, Object okTag) {
        this.owner = owner;
        this.okTag = okTag;
        fillColor = 0xf7e7c6;
        borderColor = 0x8c5a31;
        setPadding(6, 6);
        setSize(defaultWidth * 5 / 6, defaultHeight / 4);
        setPosition((defaultWidth - width) / 2, (defaultHeight - height) / 2);
        // Without okTag there is no second soft key, as in showMessage.
        setSoftKeys(okButton, okTag != null ? closeButton : null);
    }

    // The message, wrapped to the box width; the box is re-centred on the screen
    public void setText(String text) {
        this.text = text;
        // The old label is removed so repeated calls do not stack text.
        removeChild(textItem);
        textItem = new TextLabel();
        textItem.textColor = 0x3e1c10;
        textItem.setText(text, width - (paddingX << 1), false);
        textItem.setAlignment(Graphics.HCENTER);
        textItem.setPosition(paddingX, paddingY);
        textItem.enabled = false;
        addChild(textItem);
        // Height only grows. Example: height 80 and a 100-high label with padding 6 give 112.
        int h = Math.max(height, textItem.getHeight() + (paddingY << 1));
        setSize(width, h);
        setPosition((defaultWidth - width) / 2, (defaultHeight - h) / 2);
    }

    public void setLayoutMode(int mode) {
        layoutMode = mode;
    }

    public void setStyle(int style) {
        this.style = style;
    }

    public void show() {
        Widget on = MainCanvas.getActiveScreen();
        showOn(on != null ? on : MainCanvas.getCurrentScreen());
    }

    public void showOn(Widget host) {
        // A null host shows nothing and leaves closed unchanged.
        if (host == null) return;
        this.host = host;
        closed = false;
        host.addPopup(this);
        AppManager.getInstance().requestPaint();
    }

    public void close() {
        closed = true;
        if (host != null) host.removePopup(this);
        host = null;
        AppManager.getInstance().requestPaint();
    }

    public boolean isClosed() {
        return closed;
    }

    // An OK box over the active screen
    public static MessageBox showMessage(String text) {
        MessageBox box = new MessageBox(MainCanvas.getActiveScreen(), null);
        box.setText(text);
        box.show();
        return box;
    }

    public boolean handleKeyPress(int keyCode, int gameAction) {
        // FIRE from the KEY_LEFT or KEY_RIGHT codes goes to the base handler instead; otherwise
        // the focused child gets the first chance.
        if (getLastPopup() == null && gameAction == Canvas.FIRE && keyCode != AppManager.KEY_LEFT && keyCode != AppManager.KEY_RIGHT) {
            Widget focused = getFocusedChild();
            if (focused == null || !focused.handleKeyPress(keyCode, gameAction)) {
                Widget key = defaultButton != null ? defaultButton : leftSoftKey;
                if (key != null) return dispatchEvent(key, this);
            }
            // FIRE is taken even when there is no key to dispatch.
            return true;
        }
        return super.handleKeyPress(keyCode, gameAction);
    }

    public boolean dispatchEvent(Object source, Widget child) {
        if (source == null) return false;
        if (source == leftSoftKey || source == rightSoftKey) {
            Object tag = source == leftSoftKey ? (okTag != null ? okTag : source) : (cancelTag != null ? cancelTag : source);
            // The box leaves its host before the owner sees the tag, so a box the owner opens on
            // the same host comes after this one is gone.
            close();
            if (owner != null) owner.dispatchEvent(tag, this);
            return true;
        }
        return false;
    }
}
