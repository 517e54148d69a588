package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// Base UI widget class
public class Widget {

    // Default width and height
    protected static int defaultWidth, defaultHeight;

    // Position coordinates
    protected int posX = 0, posY = 0;

    // Width and height
    protected int width = defaultWidth, height = defaultHeight;

    // Colors for background and border (selected/default)
    public int selectedFillColor = -1, selectedBorderColor = -1;
    public int fillColor = -1, borderColor = -1;

    public int[] ints, spareInts;

    // Corner radius
    public int cornerRadius;

    // Text color
    public int textColor;

    // Visibility flag
    public boolean visible = true;

    // Enabled flag
    public boolean enabled = true;

    // Selected flag
    private boolean selected;

    // Clipping flag
    private boolean clipping;

    // Vector of child widgets
    private Vector children;

    // Currently focused child index
    protected int focusIndex;

    // Vector of popup widgets
    private Vector popups;

    // Game actions that move focus to the previous/next child (up/down)
    private int prevKey = Canvas.UP;
    /**
     * Setting either key to 0 through setKeys turns off that direction.
     */
    private int nextKey = Canvas.DOWN;

    // Parent widget reference
    protected Widget parent;

    // Owner widget reference
    protected Widget owner;

    // Bubbles events to owner
    public boolean bubbles = false;

    // Storage for integer and object slots
    private static int[] emptyInts = new int[0];
    /**
     * These shared empty arrays mean a widget that never stores slots allocates nothing. The first
     * write replaces the shared array with a private one.
     */
    private static Object[] emptyObjects = new Object[0];

    private int[] intSlots = emptyInts;

    private Object[] objectSlots = emptyObjects;

    // Set position and size
    public final void setBounds(int x, int y, int w, int h) {
        setPosition(x, y);
        setSize(w, h);
    }

    // Set position
    public final void setPosition(int x, int y) {
        posX = x; posY = y;
    }

    // Set size
    public void setSize(int w, int h) {
        width = w; height = h;
    }

    // Get X position
    public final int getX() {
        return posX;
    }

    // Get Y position
    public final int getY() {
        return posY;
    }

    // Get width
    public int getWidth() {
        return width;
    }

    // Get height
    public int getHeight() {
        return height;
    }

    // Add child widget
    public final void addChild(Widget child) {
        if (child == null) return;
        if (children == null) children = new Vector();
        children.addElement(child);
        // Focus is re-checked so that the first enabled child becomes focused once the list
        // changes.
        refreshFocus();
    }

    // Remove child widget
    public final void removeChild(Widget child) {
        if (child == null || children == null) return;
        children.removeElement(child);
        refreshFocus();
    }

    // Set child at index
    public final void setChild(Widget child, int index) {
        if (child == null) return;
        // An index at or past the end appends the child instead of replacing one.
        if (children == null || index >= getChildCount()) {
            addChild(child); return;
        }
        children.setElementAt(child, index);
        refreshFocus();
    }

    // Remove all children
    public final void removeAllChildren() {
        if (children == null) return;
        children.removeAllElements();
        refreshFocus();
    }

    // Get number of children
    public final int getChildCount() {
        return children == null ? 0 : children.size();
    }

    // Get child at index
    public final Widget getChild(int index) {
        if (index < 0 || index >= getChildCount()) return null;
        return (Widget)children.elementAt(index);
    }

    // Find index of child
    public final int indexOfChild(Widget child) {
        return (getChildCount() > 0 && child != null) ? children.indexOf(child) : -1;
    }

    // Add popup widget
    public final void addPopup(Widget popup) {
        if (popup == null) return;
        if (popups == null) popups = new Vector(1);
        popups.addElement(popup);
        // A popup starts selected, so its focused child is selected and it paints with the
        // selected styling.
        popup.setSelected(true);
    }

    // Remove popup widget
    public void removePopup(Widget popup) {
        if (popup == null || popups == null) return;
        popups.removeElement(popup);
    }

    // Remove all popups
    public final void clearPopups() {
        if (popups == null) return;
        popups.removeAllElements();
    }

    // Get last popup
    public final Widget getLastPopup() {
        return (popups != null && popups.size() > 0) ? (Widget)popups.lastElement() : null;
    }

    // Get number of popups
    public final int getPopupCount() {
        return popups == null ? 0 : popups.size();
    }

    // Get popup at index
    public final Widget getPopup(int index) {
        return (popups != null && index >= 0 && index < popups.size()) ? (Widget)popups.elementAt(index) : null;
    }

    // Set clipping enabled
    public final void setClipping(boolean clipping) {
        this.clipping = clipping;
    }

    // Find next focusable child index
    public int nextFocusableIndex() {
        Widget w;
        // The search starts just after the current focus and skips disabled children. It returns
        // -1 when none is found.
        for (int i = focusIndex + 1; i < getChildCount(); i++) {
            w = getChild(i);
            if (w != null && w.enabled) return i;
        }
        return -1;
    }

    // Find previous focusable child index
    public int previousFocusableIndex() {
        Widget w;
        for (int i = focusIndex - 1; i >= 0; i--) {
            w = getChild(i);
            if (w != null && w.enabled) return i;
        }
        return -1;
    }

    // Handle key press event
    public boolean handleKeyPress(int keyCode, int gameAction) {
        // While a popup is open, the topmost popup takes every key and the key always counts as
        // handled. Children never see it.
        Widget lastPopup = getLastPopup();
        if (lastPopup != null) {
            lastPopup.setSelected(true);
            lastPopup.handleKeyPress(keyCode, gameAction);
            return true;
        } else {
            boolean handled = false;
            int idx = focusIndex;
            Widget child;
            if (idx >= 0 && idx < getChildCount()) {
                child = getChild(idx);
                if (child.enabled) {
                    child.setSelected(true);
                    handled = child.handleKeyPress(keyCode, gameAction);
                }
                // The focused child gets the key first. The key stops here only if that child
                // handled it and is still selected. Otherwise it becomes focus navigation.
                if (child.selected && handled) {
                    return true;
                }
                int nextIdx;
                if (gameAction == prevKey && prevKey != 0) {
                    nextIdx = previousFocusableIndex();
                    if (nextIdx != -1) {
                        setFocusIndex(nextIdx);
                    } else {
                        // At either end, focus is re-asserted rather than wrapped. Returning false
                        // lets the enclosing widget move its own focus instead.
                        refreshFocus();
                    }
                    handled = nextIdx != -1;
                } else if (gameAction == nextKey && nextKey != 0) {
                    nextIdx = nextFocusableIndex();
                    if (nextIdx != -1) {
                        setFocusIndex(nextIdx);
                    } else {
                        refreshFocus();
                    }
                    handled = nextIdx != -1;
                }
            }
            // Unhandled fire goes to the owner
            if (!handled && gameAction == Canvas.FIRE && bubbles && owner != null) {
                return owner.dispatchEvent(this, null);
            }
            return handled;
        }
    }
    // Handle pointer press event
    public boolean handlePointerPress(int x, int y) {
        Widget lastPopup = getLastPopup();
        if (lastPopup != null) {
            // Popup coordinates are made relative to the popup's own origin.
            lastPopup.handlePointerPress(x - lastPopup.posX, y - lastPopup.posY);
            return true;
        }
        boolean handled = pickChildAt(x, y);
        if (!handled && bubbles && owner != null) {
            // Treat as a fire action
            return handleKeyPress(0, Canvas.FIRE);
        }
        return handled;
    }

    // Pick child at point and dispatch pointer press
    public boolean pickChildAt(int x, int y) {
        Widget child;
        // Children are tested last to first, so the child painted on top wins the hit.
        for (int i = getChildCount() - 1; i >= 0; i--) {
            child = getChild(i);
            // A zero-size rectangle makes the hit test strict on all sides. With posX 10 and width
            // 20, x from 11 to 29 hits, while 10 and 30 miss.
            if (child.enabled && child.intersects(x, y, 0, 0)) {
                // Tapping moves focus to the tapped child before the child receives the press.
                if (focusIndex != i) setFocusIndex(i);
                return child.handlePointerPress(x - child.posX, y - child.posY);
            }
        }
        return false;
    }

    // Returns true if widget is interactive
    public boolean isInteractive() {
        return false;
    }

    // Handle pointer drag event
    public boolean handlePointerDrag(int x, int y) {
        Widget lastPopup = getLastPopup();
        if (lastPopup != null) {
            lastPopup.handlePointerDrag(x - lastPopup.posX, y - lastPopup.posY);
            return true;
        }
        Widget child;
        // Unlike a press, a drag never changes focus.
        for (int i = getChildCount() - 1; i >= 0; i--) {
            child = getChild(i);
            if (child.enabled && child.intersects(x, y, 0, 0)) {
                return child.handlePointerDrag(x - child.posX, y - child.posY);
            }
        }
        return false;
    }

    // Set navigation keys
    public final void setKeys(int prevKey, int nextKey) {
        this.prevKey = prevKey;
        this.nextKey = nextKey;
    }

    // Set focus to child at index
    public void setFocusIndex(int index) {
        Widget child;
        Widget oldFocus;
        if (children == null) return;
        // The index is clamped to the range 0 to count-1. For example, -1 becomes 0, and 7 with 5
        // children becomes 4. A widget with no children leaves focus alone.
        if (index < 0) index = 0;
        if (index >= getChildCount()) index = getChildCount() - 1;
        if (index < 0 || index >= getChildCount()) return;
        child = getChild(index);
        // A disabled target leaves the current focus unchanged.
        if (!child.enabled) return;
        oldFocus = getFocusedChild();
        // The old child is deselected before the new one is selected. setSelected also walks down
        // each child's own focus path.
        if (oldFocus != null) oldFocus.setSelected(false);
        child.setSelected(true);
        focusIndex = index;
        // The callback fires only on a real change and is passed up the parent chain. The parent
        // != this check stops a self-parented widget from looping.
        if (oldFocus != child) onFocusChanged(oldFocus, child);
    }

    // Called when focus changes
    public void onFocusChanged(Widget oldFocus, Widget newFocus) {
        if (parent != null && parent != this) {
            parent.onFocusChanged(oldFocus, newFocus);
        }
    }

    // Set focus to item object
    public void setFocusedItem(Object item) {
        // An item that is not a child gives -1. That is clamped to 0, so focus then goes to the
        // first child.
        setFocusIndex(children != null ? children.indexOf(item) : -1);
    }

    // Refresh focus state
    public final void refreshFocus() {
        // This first re-clamps the stored index after the child list changed. If that leaves
        // nothing focused, it searches forward for an enabled child.
        setFocusIndex(focusIndex);
        int nextIdx;
        if (getFocusedChild() == null || !getFocusedChild().enabled) {
            nextIdx = nextFocusableIndex();
            if (nextIdx != -1) setFocusIndex(nextIdx);
        }
    }

    // Get currently focused child
    public Widget getFocusedChild() {
        Widget child;
        int idx = focusIndex;
        if (children == null || idx < 0 || idx >= getChildCount()) return null;
        child = getChild(idx);
        // A child counts as focused only while it is selected, so a deselected container reports
        // no focused child.
        return child.selected ? child : null;
    }

    // Get current focus index
    public final int getFocusIndex() {
        return focusIndex;
    }

    // Returns true if selected
    public final boolean isSelected() {
        return selected;
    }

    // Set selected state
    public void setSelected(boolean selected) {
        // A disabled widget ignores selection changes and keeps its previous state.
        if (!enabled) return;
        this.selected = selected;
        Widget child;
        if (children != null && focusIndex >= 0 && focusIndex < getChildCount()) {
            child = getChild(focusIndex);
            if (child != null)
                child.setSelected(selected);
        }
    }

    // Set owner widget
    public void setOwner(Widget owner) {
        this.owner = owner;
    }

    // Activate widget and children
    public void activate() {
        Widget lastPopup = getLastPopup();
        if (lastPopup != null) lastPopup.activate();
        for (int i = getChildCount() - 1; i >= 0; i--) {
            getChild(i).activate();
        }
    }

    // Deactivate widget and children
    public void deactivate() {
        Widget lastPopup = getLastPopup();
        if (lastPopup != null) lastPopup.deactivate();
        for (int i = getChildCount() - 1; i >= 0; i--) {
            getChild(i).deactivate();
        }
    }

    // Release widget and children
    public void tick() {
        Widget lastPopup = getLastPopup();
        if (lastPopup != null) lastPopup.tick();
        for (int i = getChildCount() - 1; i >= 0; i--) {
            getChild(i).tick();
        }
    }
    // Paint widget and children
    public final void paint(Graphics g) {
        if (!visible) return;
        int oldX, oldY, oldWidth, oldHeight;
        // The clip is taken in parent coordinates before the translate, and it is restored exactly
        // afterwards.
        int px = posX, py = posY;
        oldX = 0; oldY = 0; oldWidth = 0; oldHeight = 0;
        if (clipping) {
            oldX = g.getClipX();
            oldY = g.getClipY();
            oldWidth = g.getClipWidth();
            oldHeight = g.getClipHeight();
            g.clipRect(px, py, getWidth(), getHeight());
        }
        g.translate(px, py);
        paintContent(g);
        // The selected border is two pixels thick and drawn under the children. With width 40, the
        // outer rectangle spans 0 to 39 and the inner one 1 to 38.
        if (selected && selectedBorderColor >= 0) {
            g.setColor(selectedBorderColor);
            if (cornerRadius > 0) {
                g.drawRoundRect(0, 0, width - 1, height - 1, cornerRadius, cornerRadius);
                g.drawRoundRect(1, 1, width - 3, height - 3, cornerRadius, cornerRadius);
            } else {
                g.drawRect(0, 0, width - 1, height - 1);
                g.drawRect(1, 1, width - 3, height - 3);
            }
        }
        paintChildren(g);
        // The overlay comes after the children, so the plain border and the topmost popup always
        // cover them.
        paintOverlay(g);
        g.translate(-px, -py);
        if (clipping) g.setClip(oldX, oldY, oldWidth, oldHeight);
    }

    // Paint widget content (background and text)
    public void paintContent(Graphics g) {
        paintBackground(g);
        paintText(g);
    }

    // Paint overlay (border)
    public void paintOverlay(Graphics g) {
        if (borderColor >= 0) {
            g.setColor(borderColor);
            if (cornerRadius > 0) {
                g.drawRoundRect(0, 0, width - 1, height - 1, cornerRadius, cornerRadius);
            } else {
                g.drawRect(0, 0, width - 1, height - 1);
            }
        }
        Widget lastPopup = getLastPopup();
        if (lastPopup != null) lastPopup.paint(g);
    }

    // Paint children widgets
    public void paintChildren(Graphics g) {
        Widget child;
        for (int i = 0; i < getChildCount(); i++) {
            child = getChild(i);
            child.paint(g);
        }
    }

    // Apply the text color, if one is set
    public void paintText(Graphics g) {
        if (textColor >= 0) g.setColor(textColor);
    }

    // Paint widget background
    public void paintBackground(Graphics g) {
        // The selected fill replaces the normal fill. When no selected fill is set, a selected
        // widget keeps the normal fill.
        boolean selectedFill = selected && selectedFillColor >= 0;
        if (!selectedFill && fillColor >= 0) {
            g.setColor(fillColor);
            if (cornerRadius > 0) {
                g.fillRoundRect(0, 0, width, height, cornerRadius, cornerRadius);
            } else {
                g.fillRect(0, 0, width, height);
            }
        }
        if (selected && selectedFillColor >= 0) {
            g.setColor(selectedFillColor);
            if (cornerRadius > 0) {
                g.fillRoundRect(0, 0, width, height, cornerRadius, cornerRadius);
            } else {
                g.fillRect(0, 0, width, height);
            }
        }
    }

    // Returns true if this widget intersects a rectangle
    public final boolean intersects(int x, int y, int w, int h) {
        return rectanglesIntersect(posX, posY, width, height, x, y, w, h);
    }

    // Returns true if rectangle A intersects rectangle B
    public static boolean rectanglesIntersect(int ax, int ay, int aw, int ah, int bx, int by, int bw, int bh) {
        // The comparisons are strict, so rectangles that only share an edge do not intersect.
        return ax + aw > bx && ay + ah > by && bx + bw > ax && by + bh > ay;
    }

    // Dispatch event (bubbles to owner)
    public boolean dispatchEvent(Object source, Widget child) {
        if (owner != null) {
            // This returns true whenever an owner exists, whatever the owner's own result is.
            owner.dispatchEvent(source, child);
            return true;
        }
        return false;
    }

    // Handle command event
    public boolean handleCommand(int command, Object param) {
        return false;
    }

    // Get integer slot
    public final int getIntSlot(int index) {
        int[] arr = intSlots;
        // Reading past the stored slots yields 0.
        return index < arr.length ? arr[index] : 0;
    }

    // Set integer slot
    public final void setIntSlot(int index, int value) {
        int[] arr = intSlots;
        if (index >= arr.length) {
            // The array grows to index + 4. For example, setIntSlot(5, v) on an empty array gives
            // length 9.
            int[] newArr = new int[index + 4];
            System.arraycopy(arr, 0, newArr, 0, arr.length);
            arr = intSlots = newArr;
        }
        arr[index] = value;
    }

    // Get long slot (packed from int slots 0 and 1; the index is not used)
    public final long getLongSlot(int index) {
        int[] arr = intSlots;
        // The low word is masked so that its sign bit does not spread into the high word. With
        // fewer than two slots the result is 0.
        return 1 < arr.length ? ((long)arr[0] & 4294967295L) | (((long)arr[1] & 4294967295L) << 32) : 0L;
    }

    // Set long slot (packed into int slots 0 and 1; the index is not used)
    public final void setLongSlot(int index, long value) {
        int low = (int)value;
        // The unsigned shift keeps the high word exact for negative values. For example,
        // 0x100000002 is stored as slot 0 = 2 and slot 1 = 1.
        int high = (int)(value >>> 32);
        setIntSlot(0, low);
        setIntSlot(1, high);
    }

    // Get object slot (always slot 0)
    public final Object getObjectSlot(int index) {
        Object[] arr = objectSlots;
        return 0 < arr.length ? arr[0] : null;
    }

    // Set object slot (always slot 0)
    public final void setObjectSlot(int index, Object value) {
        Object[] arr = objectSlots;
        // Only slot 0 is ever used. The array is created with room for 4 the first time.
        if (0 >= arr.length) {
            Object[] newArr = new Object[4];
            System.arraycopy(arr, 0, newArr, 0, arr.length);
            objectSlots = newArr;
        }
        objectSlots[0] = value;
    }
}
