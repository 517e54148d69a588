/*
 * Shows a row of tabs over one content area. The tabs are the screen's children, and `items` holds
 * each tab's content at the same index. The focused child index picks which content is painted,
 * ticked, activated and given key and pointer input. Each added tab re-spreads every tab evenly
 * across the row and sizes its content to fill the space below, down to the bottom padding.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class TabPanel extends Screen {
	private Vector items = new Vector(5);

	public TabPanel() {
		this.setKeys(Canvas.LEFT, Canvas.RIGHT);
		this.setPadding(0, 0);
		this.setMargin(15, 15);
	}

	public final void addItem(Widget tab, Widget item) {
		super.addChild(tab);
		// The tab is added first so that the layout count includes it; the item is appended
		// afterwards, which keeps its index equal to the tab's child index.
		this.layoutItem(tab, item);
		item.setSelected(true);
		this.items.addElement(item);
	}

	private void layoutItem(Widget tab, Widget content) {
		int count = this.getChildCount();
		int totalWidth = 0;

		for (int idx = 0; idx < count; ++idx) {
			totalWidth += this.getChild(idx).getWidth();
		}

		// spread the tabs evenly across the row
		int gap = (this.width - 2 * this.margin - totalWidth) / (count + 1);
		int x = this.margin + gap;
		int y = this.paddingY;

		for (int idx = 0; idx < count; ++idx) {
			Widget child;
			(child = this.getChild(idx)).setPosition(x, y);
			x += gap + child.getWidth();
		}

		// Content starts 4 pixels below the tab and ends at the bottom padding.
		int top = tab.getY() + tab.getHeight() + 4;
		content.setBounds(this.margin, top, this.width - (this.margin << 1), this.height - top - this.paddingY);
	}

	public void setSize(int width, int height) {
		super.setSize(width, height);
		// Screen's constructor calls setSize before this class's field initialisers run, so items
		// is still null on that first call.
		if (this.items != null) {
			for (int idx = this.items.size() - 1; idx >= 0; --idx) {
				this.layoutItem(this.getChild(idx), (Widget) this.items.elementAt(idx));
			}
		}

	}

	private Widget currentItem() {
		return this.items.size() == 0 ? null : (Widget) this.items.elementAt(this.getFocusIndex());
	}

	public final void setItem(int index, Widget item) {
		if (index >= 0 && index < this.items.size()) {
			this.items.setElementAt(item, index);
			this.setSize(this.width, this.height);
		}
	}

	public final void paintChildren(Graphics g) {
		super.paintChildren(g);
		int focus;
		// Only the focused tab's content is painted, and it is drawn over the tabs.
		if ((focus = this.getFocusIndex()) >= 0 && focus < this.items.size()) {
			((Widget) this.items.elementAt(focus)).paint(g);
		}

	}

	public boolean handleKeyPress(int key, int gameAction) {
		// The screen gets the key first (soft keys, then the base handling); only unhandled keys
		// reach the focused content, which is reselected afterwards.
		if (super.handleKeyPress(key, gameAction)) {
			return true;
		} else {
			int focus;
			if ((focus = this.getFocusIndex()) >= 0 && focus < this.items.size()) {
				Widget item = (Widget) this.items.elementAt(focus);
				boolean handled = item.handleKeyPress(key, gameAction);
				item.setSelected(true);
				return handled;
			} else {
				return false;
			}
		}
	}

	public final boolean handlePointerPress(int x, int y) {
		if (super.handlePointerPress(x, y)) {
			return true;
		} else {
			int focus;
			Widget item;
			if ((focus = this.getFocusIndex()) >= 0 && focus < this.items.size()
					&& (item = (Widget) this.items.elementAt(this.getFocusIndex())).enabled
					&& item.intersects(x, y, 0, 0)) {
				// The press is passed on in the content's own coordinates.
				boolean handled = item.handlePointerPress(x - item.getX(), y - item.getY());
				item.setSelected(true);
				return handled;
			} else {
				return false;
			}
		}
	}

	public final void tick() {
		super.tick();
		int focus;
		if ((focus = this.getFocusIndex()) >= 0 && focus < this.items.size()) {
			((Widget) this.items.elementAt(focus)).tick();
		}
	}

	public final boolean handleCommand(int typeId, Object param) {
		int start;
		// For example, with three items and the current one at 2, they are asked in the order 2,
		// 0, 1.
		if ((start = this.items.indexOf(this.currentItem())) == -1) {
			start = 0;
		}

		// offer the command to every item, beginning with the current one
		for (int offset = 0; offset < this.items.size(); ++offset) {
			Widget item;
			if ((item = (Widget) this.items.elementAt((offset + start) % this.items.size()))
					.handleCommand(typeId, param)) {
				return true;
			}
		}

		// If no item takes the command, Screen passes it on to the parent.
		return super.handleCommand(typeId, param);
	}

	public final void activate() {
		super.activate();
		if (this.currentItem() != null) {
			this.currentItem().activate();
		}

	}

	public final void deactivate() {
		super.deactivate();
		if (this.currentItem() != null) {
			this.currentItem().deactivate();
		}

	}
}
