/*
 * Shows a three-by-three grid of menu icons over a tiled bar background. The player moves a cursor
 * between enabled slots with the direction keys, picks a slot by digit key or tap, and confirms
 * with the select soft key. The key and pointer handlers update cursor and then call
 * dispatchEvent, which reads cursor to decide what happens. Slot 1 may first warn about unfinished
 * games, and slots 3, 4 and 5 open a yes/no ConfirmDialog carrying actions[slot]. Other slots pass
 * actions[cursor] to the owner, and every path through the select branch closes the menu.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ChessMenu extends MessageBox {
	/**
	 * Slots are numbered row by row from 0 to 8, so slot = row * 3 + column. Disabled slots are
	 * drawn from imgBlank and are skipped by navigation, digit keys and taps. The cursor starts at
	 * 0, which this array enables.
	 */
	boolean[] slotEnabled = {true, true, true, false, false, false,
								true, true, true};

	private int cursor = 0;
	
	private Widget backKey;
	/**
	 * Compared by identity in dispatchEvent, and only an event equal to selectKey fires the slot
	 * under the cursor.
	 */
	private Widget selectKey;

	private Image imgBlank; // 不可用的菜单图标
	private Image imgBar; // 顶部横条
	private Image imgBarCap; // 底部横条
	private Image imgBg; // 背景填充块
	private Image imgBgDot; // 背景网格交点
	private Image imgCursor; // 选中光标
	private Image imgIcons; // 可用的菜单图标
	private Game game;
	/**
	 * Indexed by slot. dispatchEvent reads actions[cursor], so it needs an entry for every slot
	 * that can be chosen.
	 */
	Widget[] actions; // 各菜单项对应的事件

	public ChessMenu(Widget owner, int x, int y, int width, int height,
			Game game) {
		super(owner, null);
		System.gc();
		this.offsetX = 0;
		this.offsetY = 0;
		this.setLayoutMode(0);
		this.setHeader(null, null);
		this.content = null;
		this.setStyle(this.style);
		this.game = game;

		// Position and size are fixed here, and this 240 by 100 area is what paintContent and
		// handlePointerPress divide into thirds.
		this.setPosition(0, 205);
		this.width = 240;
		this.height = 100;

		// The key order must match the assignments below: imgs[0] becomes imgBlank and imgs[6]
		// becomes imgIcons.
		int[] imgKeys = new int[] { 9, 0, 10, 11, 12, 23, 2 };
		Image[] imgs = SafeBrowserView.loadImages(imgKeys, "/five.pak");
		this.imgBlank = imgs[0];
		this.imgBar = imgs[1];
		this.imgBarCap = imgs[2];
		this.imgBg = imgs[3];
		this.imgBgDot = imgs[4];
		this.imgCursor = imgs[5];
		this.imgIcons = imgs[6];
		this.selectKey = game.okButton;
		this.backKey = game.backButton;
		
		// Goes through the override below, which stores the keys again and resets focusIndex.
		this.setSoftKeys(this.selectKey, this.backKey);
	}

	public final void paintContent(Graphics g) {
		super.paintContent(g);
		System.gc();
		int sx = g.getClipX();
		int sy = g.getClipY();
		int sw = g.getClipWidth();
		int sh = g.getClipHeight();
		int barHeight = this.imgBar.getHeight();
		int barWidth = this.imgBar.getWidth();
		int barCapHeight = this.imgBarCap.getHeight();
		int barCapWidth = this.imgBarCap.getWidth();
		int barBlockHeight = this.imgBg.getHeight();// 背景填充块
		int barBlockWidth = this.imgBg.getWidth();
		// The middle band lies between the top bar and the bottom cap: with both 10 pixels high it
		// is 100 - 10 - 10 = 80.
		int bgHeight = this.height - barHeight - barCapHeight; // 黑板高度
		int bgWidth = this.width; // 黑板宽度
		int baseX;
		int baseY;

		// ================ 背景渲染 =========================================
		g.setClip(0, 0, this.width, barHeight);
		// One tile more than fits, so a partial last tile covers the rest: with a 50-pixel bar,
		// 240 / 50 + 1 = 5 tiles span 250 pixels and the clip trims the excess.
		baseX = this.width / barWidth + 1;

		for (int i = 0; i < baseX; i++) {
			int gx = i * barWidth;
			int gy = 0;
			g.drawImage(this.imgBar, gx, gy, Graphics.LEFT | Graphics.TOP);
		}

		// ------------------------------------------------------------
		g.setClip(0, this.height - barCapHeight, this.width, barCapHeight);
		baseX = this.width / barCapWidth + 1;

		for (int i = 0; i < baseX; i++) {
			int gx = i * barCapWidth;
			int gy = this.height;
			// The BOTTOM anchor hangs each tile upward from y = height, so the cap ends flush with
			// the lower edge whatever its height.
			g.drawImage(this.imgBarCap, gx, gy, Graphics.LEFT | Graphics.BOTTOM);
		}

		// ------------------------------------------------------------
		g.setClip(0, barHeight, bgWidth, bgHeight);
		// Counts one extra tile per row and column in the same way, and the clip set above keeps
		// these tiles out of both bars.
		baseX = bgWidth / barBlockWidth + 1;
		for (int i = 0; i < baseX; i++) {
			baseY = bgHeight / barBlockHeight + 1;

			for (int j = 0; j < baseY; j++) {
				int gx = i * barBlockWidth;
				int gy = barHeight + j * barBlockHeight;
				g.drawImage(this.imgBg, gx, gy, Graphics.LEFT | Graphics.TOP);
			}
		}

		// ------------------------------------------------------------
		baseX = this.width / 3;
		// From here baseX and baseY hold the cell size, 240 / 3 = 80 by 100 / 3 = 33, which the
		// menu loop below reuses.
		baseY = this.height / 3;
		// Dots go only on the four inner grid crossings: (80, 33), (160, 33), (80, 66) and (160,
		// 66).
		for (int x = 1; x < 3; x++) {
			for (int y = 1; y < 3; y++) {
				int gx = x * baseX;
				int gy = y * baseY;
				g.drawImage(this.imgBgDot, gx, gy, Graphics.HCENTER | Graphics.VCENTER);
			}
		}
		
		// 重置绘制区域
		g.setClip(0, 0, this.width, this.height);

		// ================ 菜单渲染 ========================================
		for (int y = 0; y < 3; y++) {
			for (int x = 0; x < 3; x++){
				// The cursor is drawn before the icon of the same cell, so the icon appears on top
				// of it.
				if (y * 3 + x == this.cursor){
					int gx = baseX * x + baseX / 2;
					int gy = baseY * y + baseY / 2;
					g.drawImage(this.imgCursor, gx, gy, Graphics.HCENTER
							| Graphics.VCENTER);
				} 
				
				// Cell centres: column 1 gives 80 + 40 = 120, and row 2 gives 66 + 16 = 82.
				int bgX = baseX * x + baseX / 2;
				int bgY = baseY * y + baseY / 2;
				this.paintIcon(
					g,
					bgX, 
					bgY, 
					y * 3 + x);
			}
		}
		
		// 恢复绘制区域
		g.setClip(sx, sy, sw, sh);
	}

	/**
	 * imgIcons is a vertical strip of nine equal frames, and frame pos starts at ph * pos.
	 * Disabled slots take the same region from imgBlank, so it must share that layout.
	 */
	protected void paintIcon(Graphics g, int x, int y, int pos) {
		boolean isEnable = this.slotEnabled[pos];
		int anchor = Graphics.HCENTER | Graphics.VCENTER;
		// Example: a strip 360 pixels high gives ph = 40, so slot 4 is read from y = 160.
		int ph = this.imgIcons.getHeight() / 9;
		int pw = this.imgIcons.getWidth();

		if (isEnable) {
			RegionRenderer.drawRegion(
				this.imgIcons, 
				x, y, 
				0, ph * pos, 
				pw, ph, 
				anchor, 
				g);
		} else {
			RegionRenderer.drawRegion(
				this.imgBlank, 
				x, y, 
				0, ph * pos, 
				pw, ph, 
				anchor,
				g);
		}
	}

	/**
	 * 绑定两个目标控件
	 * 
	 */
	public final void setSoftKeys(Widget selectKey, Widget backKey) {
		super.setSoftKeys(selectKey, backKey);
		this.backKey = backKey;
		this.selectKey = selectKey;
		focusIndex = 0;
	}

	/**处理按键
	 * 
	 */
	public final boolean handleKeyPress(int keyCode, int gameAction) {
		// ----- 屏蔽按键
		if (keyCode == Canvas.KEY_NUM2 || keyCode == Canvas.KEY_NUM4
				|| keyCode == Canvas.KEY_NUM5 || keyCode == Canvas.KEY_NUM6
				|| keyCode == Canvas.KEY_NUM8)
			gameAction = 0;
		// ------

		// 先交给父类处理
		if (super.handleKeyPress(keyCode, gameAction))
			return true;

		/**清除Menu
		 * 
		 */
		if (keyCode == 0) {
			this.close();
			return true;
		}

		// With gameAction cleared for keys 2, 4, 5, 6 and 8, those digits skip the direction cases
		// and reach default. There they pick slots 1, 3, 4, 5 and 7 directly instead of moving the
		// cursor.
		switch (gameAction) {
		case Canvas.LEFT:
			// LEFT moves through the numbering, not within a row, so from 3 it lands on 2. From 0
			// it wraps to the highest enabled slot, and with no enabled slot in reach the cursor
			// stays where it is.
			if (this.cursor == 0) {
				for (int i = 8; i > this.cursor; i--) {
					if (this.slotEnabled[i]) {
						this.cursor = i;
						break;
					}
				}
			} else {
				for (int i = this.cursor - 1; i >= 0; i--) {
					if (this.slotEnabled[i]) {
						this.cursor = i;
						break;
					}
				}
			}
			break;
		case Canvas.RIGHT:
			// RIGHT mirrors LEFT: from 8 it wraps to the lowest enabled slot, otherwise it takes
			// the next enabled slot after cursor.
			if (this.cursor == 8) {
				for (int i = 0; i < this.cursor; i++) {
					if (this.slotEnabled[i]) {
						this.cursor = i;
						break;
					}
				}
			} else {
				for (int i = this.cursor + 1; i < 9; i++) {
					if (this.slotEnabled[i]) {
						this.cursor = i;
						break;
					}
				}
			}
			break;
		case Canvas.UP:
			// UP from the top row wraps within the same column, trying the bottom row before the
			// middle one: cursor 1 goes to 7 when slot 7 is enabled.
			if (this.cursor < 3) {
				if (this.slotEnabled[this.cursor + 6])
					this.cursor += 6;
				else if (this.slotEnabled[this.cursor + 3])
					this.cursor += 3;
			} else {
				// Other rows try one row up, then two, and stay put if neither slot is enabled:
				// from 7 with slot 4 disabled the cursor goes to 1.
				if ((this.cursor - 3) >= 0) {
					if (this.slotEnabled[this.cursor - 3])
						this.cursor -= 3;
					else if ((this.cursor - 6) >= 0) {
						if (this.slotEnabled[this.cursor - 6])
							this.cursor -= 6;
					}
				}
			}
			break;
		case Canvas.DOWN:
			// DOWN from the bottom row wraps upward, preferring the top row over the middle one:
			// cursor 8 goes to 2 when slot 2 is enabled.
			if (this.cursor >= 6) {
				if (this.slotEnabled[this.cursor - 6])
					this.cursor -= 6;
				else if (this.slotEnabled[this.cursor - 3])
					this.cursor -= 3;
			} else {
				// Other rows try one row down, then two: from 0 with slot 3 disabled the cursor
				// goes to 6.
				if ((this.cursor + 3) < 9) {
					if (this.slotEnabled[this.cursor + 3])
						this.cursor += 3;
					else if ((this.cursor + 6) < 9) {
						if (this.slotEnabled[this.cursor + 6])
							this.cursor += 6;
					}
				}
			}
			break;
		default:
			// KEY_NUM1 to KEY_NUM9 are the digits 1 to 9. Digit n picks slot n - 1 and fires it at
			// once if that slot is enabled.
			if (keyCode - Canvas.KEY_NUM1 >= 0 && keyCode - Canvas.KEY_NUM1 < 9) {
				if (this.slotEnabled[keyCode - Canvas.KEY_NUM1]) {
					this.cursor = keyCode - Canvas.KEY_NUM1;
					this.dispatchEvent(this.selectKey, this);
				}
			}
			break;
		}
		return true;
	}

	public final boolean handlePointerPress(int x, int y) {
		int baseX = this.width / 3;
		int baseY = this.height / 3;
		// Example: a tap at (130, 50) gives 130 / 80 + (50 / 33) * 3 = 1 + 3 = 4. At y = 99, 99 /
		// 33 = 3 pushes the index to 9 or more, which the check below rejects.
		int index = x / baseX + y / baseY * 3;

		if ((index >= 0) && (index < this.slotEnabled.length)) {
			if (this.slotEnabled[index]) {
				this.cursor = index;
				this.dispatchEvent(this.selectKey, this);
			}
		}

		// The superclass still receives the press, whether or not a slot was fired.
		return super.handlePointerPress(x, y);
	}

	/**
	 * 事件Handler
	 * 
	 */
	public final boolean dispatchEvent(Object event, Widget source) {
		// Only the select key fires the slot under the cursor; other events go to MessageBox.dispatchEvent.
		if (this.selectKey == event) {
			switch (this.cursor) {
			
			// 换桌	
			case 1:
				// When games are unfinished, a MessageBox built with actions[1] shows the count
				// and asks first, and the owner is not sent the action directly.
				if (this.game.unfinishedGames > 0) {
					MessageBox changeTableBox = new MessageBox(this.game, this.actions[this.cursor]);
					changeTableBox.setText("你还有" + this.game.unfinishedGames + "盘棋未下，是否强行换桌？");
					changeTableBox.show();
				} else if (this.owner != null) {
					this.owner.dispatchEvent(this.actions[this.cursor], source);
				}
				
				close();
				break;
			// -------------------------------------------------
			
			// 认输
			case 5:
				// Slots 5, 3 and 4 share one pattern: a 240 by 52 ConfirmDialog at (0, 248) with
				// yes and no labels, whose setActions receives actions[slot] and two nulls.
				ConfirmDialog resignBox = new ConfirmDialog(
						this.owner, 
						0, 248, 240, 52, 
						"您确定要认输吗?", 
						this.game);
				
				TextLabel yesItem = new TextLabel("是");
				yesItem.textColor = 11698796;
				TextLabel noItem = new TextLabel("否");
				noItem.textColor = 11698796;
				
				resignBox.setSoftKeys(yesItem, noItem);
				resignBox.setActions(this.actions[5], null, null);
				resignBox.show();
				// Because setPosition runs after show, the dialog ends at (0, 248) even if show
				// moves it.
				resignBox.setPosition(0, 248);
				close();
				break;
			// -------------------------------------------------
			
			// 悔棋
			case 3:
				ConfirmDialog undoBox = new ConfirmDialog(this.owner, 0, 248, 240, 52, "您确定要悔棋吗?", this.game);
				TextLabel yesItem1 = new TextLabel("是");
				yesItem1.textColor = 11698796;
				TextLabel noItem1 = new TextLabel("否");
				noItem1.textColor = 11698796;
				
				undoBox.setSoftKeys(yesItem1, noItem1);
				undoBox.setActions(this.actions[3], null, null);
				undoBox.show();
				undoBox.setPosition(0, 248);
				close();

				break;
			// -------------------------------------------------

			// 和棋
			case 4:
				ConfirmDialog drawBox = new ConfirmDialog(this.owner, 0, 248, 240, 52, "您确定要和棋吗?", this.game);
				TextLabel yesItem2 = new TextLabel("是");
				yesItem2.textColor = 11698796;
				TextLabel noItem2 = new TextLabel("否");
				noItem2.textColor = 11698796;
				
				drawBox.setSoftKeys(yesItem2, noItem2);
				drawBox.setActions(this.actions[4], null, null);
				drawBox.show();
				drawBox.setPosition(0, 248);
				close();
				
				break;
			// -------------------------------------------------

			case 8:
				if (this.owner != null) {
					this.owner.dispatchEvent(
						this.actions[8],
						source);
				}

				// Unlike the default case, slot 8 sends its action before the menu closes.
				close();

				break;
			// -------------------------------------------------
				
			default:
				// owner is copied to a local before close, so the action still goes to the widget
				// that owned the menu.
				Widget o = this.owner;
				close();
				
				if (o != null)
					o.dispatchEvent(this.actions[this.cursor], source);
			}
		} else {
			if (super.dispatchEvent(event, source))
				return true;
		}

		// Returns true even when neither this class nor MessageBox handled the event.
		return true;
	}
}
