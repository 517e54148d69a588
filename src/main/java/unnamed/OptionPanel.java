/*
 * Check-box list on top of ListBox that keeps one checked flag per item, can lay the items out in
 * a grid, and paints a box with a tick to the left of each item. setItems keeps flags by index,
 * fireItem flips the fired item's flag before passing it on, and paintChildren draws the boxes
 * over the already painted items.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Check-box list: FIRE or a tap toggles the item's box, then the item is dispatched to listener.
 */
public class OptionPanel extends ListBox {
    public boolean[] checked = new boolean[0];
    public int highlightColor = -1;
    private int columns = 1;

    public void setItems(int mode, Widget[] items) {
        boolean[] old = checked;
        // Flags are kept by position, so 3 old flags and 5 new items copy 3 flags and leave the
        // last 2 unchecked.
        checked = new boolean[items == null ? 0 : items.length];
        System.arraycopy(old, 0, checked, 0, Math.min(old.length, checked.length));
        super.setItems(mode, items);
    }

    public void setColumns(int columns) {
        this.columns = columns < 1 ? 1 : columns;
        refreshLayout();
    }

    public void refreshLayout() {
        super.refreshLayout();
        if (items == null || columns <= 1) return;
        // Items fill the rows left to right
        int colW = (width - (paddingX << 1)) / columns;
        int rowH = items.length > 0 ? items[0].getHeight() + rowSpacing : 0;
        int top = paddingY;
        for (int i = 0; i < items.length; i++) {
            items[i].setPosition(paddingX + itemIndent() + (i % columns) * colW, top + (i / columns) * rowH);
        }
        // The row count is rounded up, so 7 items in 3 columns make 3 rows.
        contentHeight = ((items.length + columns - 1) / columns) * rowH;
        setSize(width, contentHeight + (paddingY << 1));
    }

    protected int itemIndent() {
        // The indent leaves room for the box plus a 4-pixel gap, which paintChildren uses to place
        // each box left of its item.
        return boxSize() + 4;
    }

    private int boxSize() {
        return MainCanvas.systemFont.getHeight() - 4;
    }

    public boolean isChecked(int index) {
        return index >= 0 && index < checked.length && checked[index];
    }

    public void setChecked(int index, boolean value) {
        if (index >= 0 && index < checked.length) checked[index] = value;
    }

    protected void fireItem(Widget item) {
        for (int i = 0; i < items.length; i++) {
            // The flag is flipped before super.fireItem runs, so whatever handles the item already
            // sees the new state.
            if (items[i] == item) checked[i] = !checked[i];
        }
        super.fireItem(item);
    }

    public void paintChildren(Graphics g) {
        super.paintChildren(g);
        if (items == null) return;
        int s = boxSize();
        for (int i = 0; i < items.length; i++) {
            Widget w = items[i];
            // scrollOffset is subtracted so the box follows scrolled content, and the box is
            // centred on the item's height.
            int x = w.getX() - s - 4, y = w.getY() - scrollOffset + (w.getHeight() - s) / 2;
            // A negative highlightColor, as the default -1, turns the highlight off.
            if (highlightColor >= 0 && w.isSelected()) {
                g.setColor(highlightColor);
                g.fillRect(x - 1, y - 1, s + 2, s + 2);
            }
            int c = w instanceof TextLabel && ((TextLabel) w).checkBoxColor >= 0 ? ((TextLabel) w).checkBoxColor : w.textColor;
            g.setColor(w.enabled ? c : 0x999999);
            g.drawRect(x, y, s - 1, s - 1);
            if (checked[i]) {
                // The tick is two lines: from the left middle down to near the bottom, then up to
                // the top right.
                g.drawLine(x + 2, y + s / 2, x + s / 2 - 1, y + s - 3);
                g.drawLine(x + s / 2 - 1, y + s - 3, x + s - 3, y + 2);
            }
        }
    }
}
