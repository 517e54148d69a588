/*
 * Keeps an array of item widgets as children of this screen, stacks them in one column below the
 * header and any enabled non-item children, and scrolls the view so the selected one stays
 * visible. setItems swaps the children, then calls refreshLayout before setSelectedIndex, so
 * positions and contentHeight are known when showSelected moves scrollOffset. The selection is the
 * Screen's focused child, looked up in items. An open popup gets keys and taps first; otherwise
 * FIRE or a tap on an enabled item goes to fireItem. paintChildren shifts drawing up by
 * scrollOffset, then draws the highlight, the header and the scroll bar.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Scrolling list of selectable items (the children). UP/DOWN move the selection, FIRE or a tap
 * dispatches the item to listener as dispatchEvent(item, this).
 */
public class ListBox extends Screen {
    /**
     * The selectable rows; they are also children, and their array position is the index that
     * getSelectedIndex and setSelectedIndex use.
     */
    public Widget[] items;
    public Widget listener;
    public Widget decoration;
    /**
     * Content is painted this many pixels higher, and handlePointerPress adds it back to a tap's
     * y.
     */
    public int scrollOffset;
    /**
     * Span from the first item's top to the last item's bottom, with rowSpacing between rows but
     * none after the last.
     */
    public int contentHeight;
    public int rowSpacing = 2;
    public int borderWidth = 1;
    /**
     * Right edge of the selection highlight; refreshLayout takes the scroll bar off it while
     * scrolling is on.
     */
    public int viewWidth;
    public int frameColor = -1;
    public int[] borderColors;
    /**
     * When the base handler leaves UP or DOWN unhandled at an end, the selection jumps to the
     * first enabled item from the other end.
     */
    public boolean wrapAround;
    public boolean scrollToEnd;
    public boolean scrollable = true;
    public boolean bordered;

    public ListBox() {
        viewWidth = width;
    }

    // Items are laid out one a row whatever the mode
    public void setItems(int mode, Widget[] items) {
        // Old items are taken out of the children first, so a new array leaves no stale rows; mode
        // is not read.
        if (this.items != null) {
            for (int i = 0; i < this.items.length; i++) removeChild(this.items[i]);
        }
        this.items = items;
        if (items != null) {
            for (int i = 0; i < items.length; i++) addChild(items[i]);
        }
        // Layout runs before selecting, because showSelected reads item positions.
        refreshLayout();
        setSelectedIndex(0);
    }

    // One TextLabel per string
    public void setTextItems(int mode, String[] texts) {
        // A null array gives an empty list, so setItems still removes the old items.
        Widget[] list = new Widget[texts == null ? 0 : texts.length];
        for (int i = 0; i < list.length; i++) {
            TextLabel item = new TextLabel(texts[i]);
            item.textColor = textColor;
            list[i] = item;
        }
        setItems(mode, list);
    }

    public void addItem(Widget item, int y) {
        // A positive x already on the widget is kept; otherwise it goes to paddingX.
        item.setPosition(item.getX() > 0 ? item.getX() : paddingX, y);
        addChild(item);
    }

    // The y below the last child
    public int getNextY() {
        // Example: header 20, paddingY 2, rowSpacing 2 and one child at y 22 with height 15 give
        // 22 + 15 + 2 = 39.
        int y = (header != null ? header.getHeight() : 0) + paddingY;
        for (int i = 0; i < getChildCount(); i++) {
            Widget w = getChild(i);
            if (w.getY() + w.getHeight() + rowSpacing > y) y = w.getY() + w.getHeight() + rowSpacing;
        }
        return y;
    }

    // Places a non-selectable widget at {row, column} of the item grid
    public void addAtCell(Widget w, int[] cell) {
        // Row height comes from the first item, or the system font when there are no items; column
        // width is w's own width. Example: cell {1, 2}, w 16 wide, items 14 high, spacing 2 gives
        // x = paddingX + 32 and y = top + 16.
        int row = items != null && items.length > 0 ? items[0].getHeight() + rowSpacing : MainCanvas.systemFont.getHeight() + rowSpacing;
        // Being disabled also keeps it out of the column start that refreshLayout computes.
        w.enabled = false;
        w.setPosition(paddingX + cell[1] * w.getWidth(), (header != null ? header.getHeight() : 0) + paddingY + cell[0] * row);
        addChild(w);
    }

    public void refreshLayout() {
        // isScrollable reads contentHeight from the previous layout.
        viewWidth = width - (isScrollable() ? getScrollBarWidth() : 0);
        if (items == null) {
            contentHeight = 0;
            return;
        }
        int top = (header != null ? header.getHeight() : 0) + paddingY;
        int y = top;
        int first = y;
        // An enabled non-item child at or below the top pushes the column down past its bottom
        // plus rowSpacing.
        for (int i = 0; i < getChildCount(); i++) {
            Widget w = getChild(i);
            if (!isItem(w) && w.enabled && w.getY() + w.getHeight() > first && w.getY() >= top) first = w.getY() + w.getHeight() + rowSpacing;
        }
        y = first;
        for (int i = 0; i < items.length; i++) {
            Widget w = items[i];
            // x never goes left of paddingX plus itemIndent; a larger x already set is kept.
            w.setPosition(Math.max(w.getX(), paddingX + itemIndent()), y);
            y += w.getHeight() + (i < items.length - 1 ? rowSpacing : 0);
        }
        contentHeight = y - first;
        // Clamped at zero, so content shorter than the view stays at the top.
        if (scrollToEnd) scrollOffset = Math.max(0, contentHeight - viewHeight());
    }

    protected int itemIndent() {
        return 0;
    }

    private boolean isItem(Widget w) {
        if (items == null) return false;
        for (int i = 0; i < items.length; i++) if (items[i] == w) return true;
        return false;
    }

    private int viewHeight() {
        return height - (paddingY << 1) - (header != null ? header.getHeight() : 0);
    }

    public boolean isScrollable() {
        return scrollable && contentHeight > viewHeight();
    }

    public int getScrollBarWidth() {
        return 4;
    }

    public void setScrollOffset(int offset) {
        scrollOffset = offset < 0 ? 0 : offset;
    }

    public int getSelectedIndex() {
        Widget w = getFocusedChild();
        // With no focused child, the child at the focus index is tried.
        if (w == null && getFocusIndex() >= 0) w = getChild(getFocusIndex());
        if (items != null) {
            for (int i = 0; i < items.length; i++) if (items[i] == w) return i;
        }
        return -1;
    }

    public Widget getSelectedItem() {
        int i = getSelectedIndex();
        return i >= 0 ? items[i] : null;
    }

    public void setSelectedIndex(int index) {
        if (items == null || index < 0 || index >= items.length) return;
        // The Screen focus index is the item's child slot, not its position in items.
        setFocusIndex(indexOfChild(items[index]));
        showSelected();
    }

    // The next enabled item after the selection (wrapping), or -1
    public int nextEnabledIndex() {
        if (items == null) return -1;
        int start = getSelectedIndex();
        // With no selection start is -1, so the scan begins at item 0; otherwise it wraps and ends
        // on the current item.
        for (int k = 1; k <= items.length; k++) {
            int i = (start + k) % items.length;
            if (i >= 0 && items[i].enabled) return i;
        }
        return -1;
    }

    // Keeps the selected item inside the view
    private void showSelected() {
        Widget w = getSelectedItem();
        if (w == null) return;
        int top = (header != null ? header.getHeight() : 0) + paddingY;
        int view = viewHeight();
        // Example: top 22, view 100, offset 0 and an item at 150 with height 14: 164 > 122, so the
        // offset grows by 42.
        int y = w.getY() - scrollOffset;
        if (y < top) scrollOffset -= top - y;
        else if (y + w.getHeight() > top + view) scrollOffset += y + w.getHeight() - top - view;
        if (scrollOffset < 0) scrollOffset = 0;
    }

    public boolean handleKeyPress(int keyCode, int gameAction) {
        if (getLastPopup() != null) return super.handleKeyPress(keyCode, gameAction);
        if (gameAction == Canvas.FIRE) {
            Widget item = getSelectedItem();
            // getSelectedItem only finds entries of items; this covers widgets added with addItem.
            if (item == null) item = getFocusedChild(); // an addItem'd entry
            if (item != null && item.enabled) {
                fireItem(item);
                return true;
            }
            return false;
        }
        int before = getSelectedIndex();
        boolean handled = super.handleKeyPress(keyCode, gameAction);
        if (!handled && wrapAround && items != null && items.length > 0 && (gameAction == Canvas.UP || gameAction == Canvas.DOWN)) {
            // Nothing changes if the scan reaches the item already selected or finds no enabled
            // one.
            int i = gameAction == Canvas.UP ? items.length - 1 : 0;
            while (i >= 0 && i < items.length && !items[i].enabled) i += gameAction == Canvas.UP ? -1 : 1;
            if (i >= 0 && i < items.length && i != before) {
                setSelectedIndex(i);
                handled = true;
            }
        }
        // Runs after every non-FIRE key, handled or not.
        showSelected();
        return handled;
    }

    protected void fireItem(Widget item) {
        // listener comes first; with neither listener nor owner the item goes nowhere.
        if (listener != null) listener.dispatchEvent(item, this);
        else if (owner != null) owner.dispatchEvent(item, this);
    }

    public boolean handlePointerPress(int x, int y) {
        if (getLastPopup() != null) return super.handlePointerPress(x, y);
        if (items != null) {
            // Tested back to front, so a later item wins where two overlap.
            for (int i = items.length - 1; i >= 0; i--) {
                Widget w = items[i];
                if (w.enabled && w.intersects(x, y + scrollOffset, 0, 0)) {
                    setSelectedIndex(i);
                    fireItem(w);
                    return true;
                }
            }
        }
        if (super.handlePointerPress(x, y)) return true;
        // an addItem'd entry: pickChildAt has focused it
        Widget w = getFocusedChild();
        // The unshifted y is tested here.
        if (w != null && !isItem(w) && w.intersects(x, y, 0, 0)) {
            fireItem(w);
            return true;
        }
        return false;
    }

    public void paintContent(Graphics g) {
        super.paintContent(g);
        if (frameColor >= 0 && bordered) {
            g.setColor(frameColor);
            g.drawRect(0, 0, width - 1, height - 1);
        }
        // The first border colour is drawn over the same rectangle as the frame.
        if (borderColors != null && borderColors.length > 0) {
            g.setColor(borderColors[0]);
            g.drawRect(0, 0, width - 1, height - 1);
        }
    }

    public void paintChildren(Graphics g) {
        int top = (header != null ? header.getHeight() : 0);
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        // Clipped below the header so scrolled rows cannot paint over it.
        g.clipRect(0, top, width, height - top);
        g.translate(0, -scrollOffset);
        Widget sel = getSelectedItem();
        if (sel == null) sel = getFocusedChild();
        // The default highlight only shows while both list and item are selected and the item has
        // no fill colour of its own (negative).
        if (sel != null && isSelected() && sel.isSelected() && sel.selectedFillColor < 0) {
            g.setColor(0xf2c094);
            g.fillRect(sel.getX() - 1, sel.getY() - 1, viewWidth - sel.getX(), sel.getHeight() + 2);
        }
        super.paintChildren(g);
        // Translation and clip are restored first, because the header and bar are drawn in screen
        // coordinates.
        g.translate(0, scrollOffset);
        g.setClip(cx, cy, cw, ch);
        // A header that is also a child was already painted with the children.
        if (header != null && indexOfChild(header) < 0) header.paint(g);
        if (isScrollable() && contentHeight > 0) {
            int view = viewHeight();
            // Thumb size is proportional with a minimum of 6. Example: view 100, content 400 gives
            // 25; offset 150 of the 300 maximum puts it 75 * 150 / 300 = 37 below top + paddingY.
            int barH = Math.max(6, view * view / contentHeight);
            int barY = top + paddingY + (view - barH) * scrollOffset / Math.max(1, contentHeight - view);
            g.setColor(0x8c5a31);
            g.fillRect(width - getScrollBarWidth(), barY, getScrollBarWidth() - 1, barH);
        }
    }
}
