/*
 * A popup list menu built on MessageBox. setItems numbers and trims the text items and gives them
 * a common width, then puts them in a wrapping ListBox. layoutItems sizes the box to fit the
 * screen. Keys and the select soft key both act on the list by sending FIRE. Any other command
 * closes the menu and then goes to the owner. Menus can nest, with a ListMenu as parent, so close
 * also closes the parents.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class ListMenu extends MessageBox {
	private ListBox panel;
	private Widget cancelItem, selectItem;
	
	/**
	 * Padding, content and header are cleared, so the box holds only the list, set one pixel
	 * inside it by layoutItems.
	 */
	public ListMenu(Widget[] items, Widget source) 
	{
		super(source, null);
		cancelItem = new TextLabel("取消");
		selectItem = new TextLabel("选择");
		paddingX = 0;
		paddingY = 0;
		setLayoutMode(0);
		offsetX = -1;
		offsetY = -1;
		this.content = null;
        setHeader(null, null);
		setSoftKeys(selectItem, cancelItem);
		setItems(items);
		decoration = null;
	}
	
	/**
	 * softKeyIndex is reset each time, so the left key starts focused. The fields keep the given
	 * widgets because dispatchEvent compares events with selectItem.
	 */
	public final void setSoftKeys(Widget select, Widget cancel) {
		super.setSoftKeys(select, cancel);
		cancelItem = cancel;
		selectItem = select;
		softKeyIndex = 0;
	}
	
	/**
	 * The previous list is removed first, so calling this again replaces the list rather than
	 * stacking a second one. If items is null, the menu is left with no new list.
	 */
	public final void setItems(Widget[] items) {
		removeChild(panel);
		if(items == null) return;
		
		panel = new ListBox();
		panel.setPadding(3, 3);
		int index;
		int maxWidth = 0;
		
		for(index = 0; index < items.length; ++index) {
			items[index].textColor = 7246013;

			if(items[index] instanceof TextLabel) {
				TextLabel label = (TextLabel)items[index];
				label.textColor = 3085072;
	            label.focusColor = 3085072;

				// Text items get their 1-based number as a prefix, unless they already have it.
				// For example, "Save" at index 1 becomes "2.Save", and calling this twice does not
				// add a second prefix.
				String n = (index + 1) + ".";
				if(!label.getText().startsWith(n)) label.setText(n + label.getText());
				
				// 去掉"(…键)"形式的按键提示
				String val;
				int hintEnd, hintStart; 
				// A '(' counts only after the first character. If "键)" also appears, the text is
				// cut at the '(' and a space is added. For example, "2.Save(5键)" becomes "2.Save
				// ".
				if((hintStart = (val =  label.getText()).indexOf("(")) > 0) {
					if((hintEnd = val.indexOf("键)")) > 0) {
						label.setText(val.substring(0, hintStart) + " ");
					}
				}
			}
			if(items[index].getWidth() > maxWidth) 
				maxWidth = items[index].getWidth();
		}
		
		// Every item is widened to the widest one, so the focus highlight covers the same width on
		// each row.
		for(index = 0; index < items.length; ++index) {
			items[index].setSize(maxWidth, items[index].getHeight());
		}
		
		panel.decoration = null;
		panel.wrapAround = true;
		panel.listener = this;
		panel.setItems(0, items);
		panel.backgroundColor = -1;
		panel.setOwner(this);
		panel.setParent(this);
		panel.parent = this;
		panel.scrollOffset = 0;
		
		addChild(panel);
		refreshFocus();
		layoutItems();
		
		// The focus bar crop is only set when there is at least one item, because it reads the
		// first item's position.
		if(items.length > 0)
			focusBar.setCrop(panel.getY() + items[0].getY() + items[0].getHeight() - 1, items[0].getHeight());
	}
	
	/**
	 * Closing goes up the chain first. Each ListMenu parent is closed before this menu closes.
	 */
	public final void close() {
		if(parent != null && parent instanceof ListMenu) {
			((ListMenu)parent).close();
		}
		super.close();
	}
	
	/**
	 * Works out the list size from the widest item and the content height, then grows the menu by
	 * two pixels so the list sits at (1,1) inside a one-pixel frame.
	 */
	private void layoutItems() {
		int maxWidth = 0;
		Widget[] items;
		if((items = panel.items) != null) {
			for(int i = 0; i < items.length; ++i) {
				if(items[i] != null) {
					int w;
					if((w = items[i].getWidth()) > maxWidth) maxWidth = w;
				}
			}
		}
		
		// 列表高度最多占屏幕高度的4/5，按整行截断
		int listHeight = panel.contentHeight + (panel.paddingY << 1);
		int screenHeight;
		// screenHeight holds four times the screen height, so the limit is 4/5 of the screen. For
		// example, on a 320-pixel screen the limit is 256. With 20-pixel rows that allows 12 whole
		// rows, or 240 pixels plus padding.
		if(listHeight > (screenHeight = MainCanvas.manager.getHeight() << 2) / 5) {
			int itemHeight = panel.contentHeight / panel.items.length;
			listHeight = (screenHeight / 5 / itemHeight) * itemHeight + (panel.paddingY << 1);
		}
		int listWidth = maxWidth + (panel.borderWidth << 1) + (panel.paddingX << 1);
		panel.setBounds(1, 1, listWidth, listHeight);
		
		// When the list still scrolls, each vertical padding grows by 3, which adds 6 to the
		// height. The width also grows by the scroll bar, and the list is laid out again with the
		// new bounds.
		if(panel.isScrollable()) {
			panel.setPadding(panel.paddingX, panel.paddingY + 3);
			listHeight += 6;
			listWidth += panel.getScrollBarWidth();
			panel.setBounds(1, 1, listWidth, listHeight);
			panel.refreshLayout();
		}
		
		setBounds(getX(), getY(), listWidth + 2, listHeight + 2);
		focusBar.setSize(width, height);
	}
	
	public final void paintContent(Graphics g) {
        super.paintContent(g);
    }
	
	/**
	 * Number keys get action 0 before the base class sees them, so it does not treat them as
	 * directional or fire actions. Key code 0 closes the whole menu.
	 */
	public final boolean handleKeyPress(int keyCode, int action) {
		if(keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
			action = 0;
		}
		if(super.handleKeyPress(keyCode, action)) return true;
		if(keyCode == 0)
		{
			close();
			return true;
		}
		if(action == Canvas.RIGHT)
			panel.getSelectedItem();
		// LEFT closes only this level of a nested menu, and it always consumes the key.
		if(action == Canvas.LEFT)
		{
			if(parent != null && parent instanceof ListMenu)
				super.close();
			return true;
		}
		
		// 数字键1-9直接选中对应的菜单项
		if(keyCode >= Canvas.KEY_NUM1 && keyCode <= Canvas.KEY_NUM9) {

			// KEY_NUM1 maps to index 0. Disabled or out-of-range items are ignored. A valid
			// pick sends FIRE to the list, as the select soft key does.
			int numberKey = keyCode - Canvas.KEY_NUM1;
			// The key is ignored when it points past the last item. For example, with 3 items,
			// KEY_NUM5 gives index 4.
			if(panel.items != null && numberKey < panel.items.length 
					&& panel.items[numberKey].enabled)
			{
				panel.setSelectedIndex(numberKey);
				panel.handleKeyPress(0, Canvas.FIRE);
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Any event other than the select soft key that the base class does not consume closes the
	 * menu. The event is still reported as handled.
	 */
	public final boolean dispatchEvent(Object event, Widget source) {
		if(selectItem == event)
		{
			return panel.handleKeyPress(0, Canvas.FIRE);
		}
		if(super.dispatchEvent(event, source)) return true;
		// owner is read before close, and the command is passed on to it after the menu closes.
		Widget target = owner;
		close();
		if(target != null) target.dispatchEvent(event, source);
		return true;
	}
	
	/**
	 * Disabling also deselects the item. If the selected item ends up disabled, the
	 * selection moves to the next enabled index.
	 */
	public final void setItemEnabled(Widget item, boolean enabled) {
		if(!enabled) item.setSelected(false);
		item.enabled = enabled;
		if((item = panel.getSelectedItem()) != null && !item.enabled) {
			panel.setSelectedIndex(panel.nextEnabledIndex());
		}
	}
}
