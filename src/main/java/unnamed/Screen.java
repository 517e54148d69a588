package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Full-screen container with a title bar, two soft keys and a centre key drawn in the bottom band.
 * A soft key press (or a tap on a bottom corner) dispatches the soft-key widget as an event.
 */
public class Screen extends Widget {
    public static int titleBarHeight;
    public Widget header;
    public Widget leftSoftKey, rightSoftKey, centerButton;
    public int margin, marginY;
    public int paddingX, paddingY;
    public int contentX, contentY;
    public int backgroundColor = -1;
    public int fullWidth, fullHeight;
    public int screenWidth = defaultWidth, screenHeight = defaultHeight;
    public boolean needsLayout, built, loading;

    public Screen() {
        setSize(defaultWidth, defaultHeight);
    }

    public void setTitleBar(Widget title) {
        header = title;
        if (title != null) {
            title.setPosition(0, 0);
            titleBarHeight = title.getHeight();
        }
        contentY = (title != null ? title.getHeight() : 0) + marginY;
    }

    // A title bar made of an optional icon and a caption
    public void setHeader(ImageWidget icon, String title) {
        if (icon == null && title == null) {
            setTitleBar(null);
            return;
        }
        TextLabel caption = new TextLabel(title != null ? title : "");
        caption.textColor = 0xffffff;
        Widget bar = new Widget();
        bar.fillColor = 0x3e1c10;
        int h = Math.max(caption.getHeight(), icon != null ? icon.getHeight() : 0) + 4;
        bar.setSize(width, h);
        int x = 4;
        if (icon != null) {
            icon.setPosition(x, (h - icon.getHeight()) / 2);
            bar.addChild(icon);
            x += icon.getWidth() + 4;
        }
        caption.setPosition(x, (h - caption.getHeight()) / 2);
        bar.addChild(caption);
        setTitleBar(bar);
    }

    public void setSoftKeys(Widget left, Widget right) {
        leftSoftKey = left;
        rightSoftKey = right;
    }

    public void setCenterButton(Widget center) {
        centerButton = center;
    }

    // Height of the soft-key band at the bottom
    public int getSoftKeyHeight() {
        return MainCanvas.systemFont.getHeight() + 6;
    }

    // Height of the bottom-corner tap zones (each twice as wide)
    public int getIndicatorSize() {
        return getSoftKeyHeight();
    }

    public void setParent(Widget parent) {
        this.parent = parent;
    }

    public Widget getParentWidget() {
        return parent;
    }

    public void setMargin(int x, int y) {
        margin = x;
        marginY = y;
        contentX = x;
        contentY = (header != null ? header.getHeight() : 0) + y;
    }

    public void setPadding(int x, int y) {
        paddingX = x;
        paddingY = y;
    }

    // -1, -1 (the only use) keeps the full-screen size
    public void setPreferredSize(int w, int h) {
    }

    public boolean handleKeyPress(int keyCode, int gameAction) {
        if (getLastPopup() == null) {
            if (keyCode == AppManager.KEY_LEFT && leftSoftKey != null) {
                return dispatchEvent(leftSoftKey, this);
            }
            if (keyCode == AppManager.KEY_RIGHT && rightSoftKey != null) {
                return dispatchEvent(rightSoftKey, this);
            }
        }
        return super.handleKeyPress(keyCode, gameAction);
    }

    public boolean handlePointerPress(int x, int y) {
        // Only the screen that draws the band maps its corners to soft keys
        if (isBandOwner()) {
            int s = getIndicatorSize();
            if (y >= height - s) {
                if (x < s << 1) return handleKeyPress(AppManager.KEY_LEFT, 0);
                if (x >= width - (s << 1)) return handleKeyPress(AppManager.KEY_RIGHT, 0);
                Screen top = topScreen();
                if (top.centerButton != null && top.getLastPopup() == null) {
                    return top.dispatchEvent(top.centerButton, top);
                }
            }
        }
        return super.handlePointerPress(x, y);
    }

    /**
     * Commands not handled here go to the parent screen, so a screen opened over another does not
     * swallow them.
     */
    public boolean handleCommand(int command, Object data) {
        if (parent != null && parent != this) {
            return parent.handleCommand(command, data);
        }
        return false;
    }

    public void paintContent(Graphics g) {
        if (backgroundColor >= 0) {
            g.setColor(backgroundColor);
            g.fillRect(0, 0, width, height);
        }
        super.paintContent(g);
    }

    public void paintChildren(Graphics g) {
        super.paintChildren(g);
        if (header != null && indexOfChild(header) < 0) header.paint(g);
    }

    public void paintOverlay(Graphics g) {
        super.paintOverlay(g);
        if (isBandOwner()) {
            // A box shown on the root is above this screen, so its keys are the live ones
            Widget root = MainCanvas.getCurrentScreen();
            Widget rootTop = root != null ? root.getLastPopup() : null;
            paintSoftKeys(g, rootTop instanceof Screen ? ((Screen) rootTop).topScreen() : topScreen());
        }
    }

    private boolean isBandOwner() {
        return MainCanvas.getActiveScreen() == this;
    }

    // The topmost screen among the popups (the one whose soft keys are live)
    private Screen topScreen() {
        Screen top = this;
        Widget w = getLastPopup();
        while (w != null) {
            if (w instanceof Screen) top = (Screen) w;
            w = w.getLastPopup();
        }
        return top;
    }

    private void paintSoftKeys(Graphics g, Screen keys) {
        int band = getSoftKeyHeight();
        int y = height - band;
        if (keys.leftSoftKey != null || keys.rightSoftKey != null || keys.centerButton != null) {
            g.setColor(0xf2dcb4);
            g.fillRect(0, y, width, band);
        }
        paintKey(g, keys.leftSoftKey, 2, y, band, -1);
        paintKey(g, keys.centerButton, width / 2, y, band, 0);
        paintKey(g, keys.rightSoftKey, width - 2, y, band, 1);
    }

    private static void paintKey(Graphics g, Widget key, int x, int y, int band, int side) {
        if (key == null) return;
        int kx = side < 0 ? x : side > 0 ? x - key.getWidth() : x - key.getWidth() / 2;
        int ox = key.getX(), oy = key.getY();
        key.setPosition(kx, y + (band - key.getHeight()) / 2);
        key.paint(g);
        key.setPosition(ox, oy);
    }
}
