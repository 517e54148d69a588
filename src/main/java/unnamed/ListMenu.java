package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Pop-up list shown as a message box with select and cancel soft keys. Items get a "n." prefix so
 * keys 1-9 can pick them directly.
 */
public final class ListMenu extends MessageBox {
	private ListBox panel;
	private Widget cancelItem, selectItem;
	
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
        setHeader((ImageWidget)null, (String)null);
		setSoftKeys(selectItem, cancelItem);
		// Soft keys and content are set before this, because setItems lays out and sizes this box.
		setItems(items);
		decoration = null;
	}
	
	public final void setSoftKeys(Widget select, Widget cancel) {
		super.setSoftKeys(select, cancel);
		cancelItem = cancel;
		selectItem = select;
		softKeyIndex = 0;
	}
	
	public final void setItems(Widget[] items) {
		// The old panel is detached before the null check, so passing null leaves the menu with no
		// list.
		removeChild(panel);
		if(items == null) return;
		
		panel = new ListBox();
		panel.setPadding(3, 3);
		int numItems;
		int itemSize = 0;
		
		for(numItems = 0; numItems < items.length; ++numItems) {
			items[numItems].textColor = 7246013;

			if(items[numItems] instanceof TextLabel) {
				TextLabel x = (TextLabel)items[numItems];
				x.textColor = 3085072;
	            x.focusColor = 3085072;

				String n = (numItems + 1) + ".";
				// The prefix is added only if it is missing, so calling setItems again on the same
				// items does not number them twice. For example, the third item "Save" becomes
				// "3.Save".
				if(!x.getText().startsWith(n)) x.setText(n + x.getText());
				
				// 去掉"(…键)"形式的按键提示
				String val;
				int i, i2; 
				// Cut only when "(" is after the first character and "键)" also occurs. Text is cut
				// at the first "(" and a space is added, so "2.Save(5键)" becomes "2.Save ".
				if((i2 = (val =  x.getText()).indexOf("(")) > 0) {
					if((i = val.indexOf("键)")) > 0) {
						x.setText(val.substring(0, i2) + " ");
					}
				}
			}
			// The width is measured after the prefix and the cut, since both change the text.
			if(items[numItems].getWidth() > itemSize) 
				itemSize = items[numItems].getWidth();
		}
		
		for(numItems = 0; numItems < items.length; ++numItems) {
			// Every item gets the widest width, so the focus highlight spans the same for all
			// rows.
			items[numItems].setSize(itemSize, items[numItems].getHeight());
		}
		
		panel.decoration = null;
		(panel).wrapAround = true;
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
		
		if(items.length > 0)
			focusBar.setCrop(panel.getY() + items[0].getY() + items[0].getHeight() - 1, items[0].getHeight());
	}
	
	public final void close() {
		// In a nested menu, the parent chain is closed first, then this menu.
		if(parent != null && parent instanceof ListMenu) {
			((ListMenu)parent).close();
		}
		super.close();
	}
	
	private void layoutItems() {
		int itemSize = 0;
		ListBox clickarea;
		Widget[] items;
		if((items = (clickarea = panel).items) != null) {
			for(int i = 0; i < items.length; ++i) {
				if(items[i] != null) {
					int w;
					if((w = items[i].getWidth()) > itemSize) itemSize = w;
				}
			}
		}
		
		// 列表高度最多占屏幕高度的4/5，按整行截断
		int listHeight = (clickarea = panel).contentHeight + (clickarea.paddingY << 1);
		int screenHeight;
		// screenHeight holds four times the screen height here, so screenHeight / 5 is the 4/5
		// limit. For example, with a 320 px screen and 20 px rows, 12 rows (240 px) plus padding
		// are kept.
		if(listHeight > (screenHeight = MainCanvas.manager.getHeight() << 2) / 5) {
			int itemHeight = panel.contentHeight / panel.items.length;
			listHeight = (screenHeight / 5 / itemHeight) * itemHeight + (panel.paddingY << 1);
		}
		int listWidth = itemSize + (panel.borderWidth << 1) + (panel.paddingX << 1);
		panel.setBounds(1, 1, listWidth, listHeight);
		
		// When the list scrolls, 3 px of padding is added above and below and the scroll bar
		// widens the box, then the panel is laid out again.
		if(panel.isScrollable()) {
			panel.setPadding(panel.paddingX, panel.paddingY + 3);
			listHeight += 6;
			listWidth += panel.getScrollBarWidth();
			panel.setBounds(1, 1, listWidth, listHeight);
			panel.refreshLayout();
		}
		
		// The extra 2 px matches the 1 px offset of the panel on each side.
		setBounds(getX(), getY(), listWidth + 2, listHeight + 2);
		focusBar.setSize(width, height);
	}
	
	public final void paintContent(Graphics g) {
        super.paintContent(g);
    }
	
	public final boolean handleKeyPress(int keyCode, int action) {
		// Digit keys get action 0 so the superclass does not act on them as game actions.
		if(keyCode >= 48 && keyCode <= 57) {
			action = 0;
		}
		if(super.handleKeyPress(keyCode, action)) return true;
		if(keyCode == 0)
		{
			close();
			return true;
		}
		if(action == 5)
			panel.getSelectedItem();
		// Action 2 closes only this level of a nested menu, and it always consumes the key.
		if(action == 2)
		{
			if(parent != null && parent instanceof ListMenu)
				super.close();
			return true;
		}
		
		// 数字键1-9直接选中对应的菜单项
		if(keyCode >= 49 && keyCode <= 57) {

			// Key '1' (49) maps to index 0. Disabled or out-of-range items are ignored. A valid
			// pick fires key (0, 8), the same key the select soft key sends.
			int numberKey = keyCode - 49;
			if(panel.items != null && numberKey < panel.items.length 
					&& panel.items[numberKey].enabled)
			{
				panel.setSelectedIndex(numberKey);
				panel.handleKeyPress(0, 8);
				return true;
			}
		}
		return false;
	}
	
	public final boolean dispatchEvent(Object keyCode, Widget item) {
		if(selectItem == keyCode)
		{
			return panel.handleKeyPress(0, 8);
		}
		if(super.dispatchEvent(keyCode, item)) return true;
		// owner is read before close, and the command is passed on to it after the menu closes.
		Widget y = owner;
		close();
		if(y != null) y.dispatchEvent(keyCode, item);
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
