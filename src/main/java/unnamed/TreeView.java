package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Lays out a tree of TreeNodes into rectangles in tree coordinates, with (0,0) at the top left of
 * the content, and paints the part inside the viewport. It also moves the selection through
 * document.focusableNodes, which layout refills with every selectable node in pre-order. scrollX and
 * scrollY are zero or negative when scrolled: screen = tree + scroll + bounds.
 */
public final class TreeView {

	private ShortRect bounds = new ShortRect();

	private short contentHeight = 0;

	private short contentWidth = 0;

	private int rootHeight = 0;

	private boolean expandAll = true;

	private boolean hadFocus = false;

	private boolean highlightSelection = true;

	private int fontSize = Font.SIZE_MEDIUM;

	private int linkColor = 0xff;

	private int focusColor = 0x800000;

	private int textColor = 0;

	private int highlightColor = 0xff;

	private int highlightTextColor = 0xffffff;

	private Document document = null;

	private boolean needsRescale = false;

	private int previousRootHeight = 0;

	private short scrollX = 0;

	private short scrollY = 0;

	private static Font defaultFont;

	/**
	 * Line height is the font height plus 4 px padding; it is shared by all instances.
	 */
	private static short lineHeight = (short) ((defaultFont = Font.getDefaultFont()).getHeight() + 4);

	private ShortRect viewport = new ShortRect();

	private ShortPoint origin = new ShortPoint();

	private int backgroundColor = 0xe0e8eb;

	private int thumbColor = 0x4cb6f2;

	private int trackColor = 0xcccccc;

	private boolean showImages = true;

	private boolean scrollbarEnabled = true;

	private Image loadingImage = null;

	private boolean selectable = false;

	public int pendingSelectedIndex = -1;

	public Vector pendingFoldStates = null;

	public ShortPoint pendingScroll = null;

	private int forwardStep = 1;

	private int backwardStep = 1;

	private int recursionDepth = 0;

	private int charOffset = 0;

	private int charsRemaining = 0;

	private int thumbTop = 0;

	private int thumbHeight = 0;

	public boolean selectedNodeTapped = false;

	private boolean hitFound = false;

	private TreeNode hitNode = null;

	public TreeView(short x, short y, short width, short height) {
		setBounds(x, y, width, height);
	}

	/**
	 * Keeps a 1 px border: right = left + width - 2, and 4 px more go to the scrollbar. Example: x
	 * 0, width 240 gives left 1, right 235, contentWidth 234.
	 */
	public final void setBounds(short x, short y, short width, short height) {

		if (x < 0 || y < 0 || height < 0 || width < 0) {
			throw new IllegalArgumentException();
		}

		bounds.left = (short) (x + 1);
		bounds.top = (short) (y + 1);
		bounds.right = (short) (bounds.left + width - 1 - 1);
		bounds.bottom = (short) (bounds.top + height - 1 - 1);
		if (scrollbarEnabled) {
			bounds.right -= 4;
		}
		// Content size is computed only here; setScrollbarEnabled moves bounds.right alone.
		this.contentHeight = (short) (bounds.bottom - bounds.top);
		this.contentWidth = (short) (bounds.right - bounds.left);
	}

	public final void setScrollOffset(short x, short y) {
		scrollX = x;
		scrollY = y;
	}

	public final ShortPoint getScrollOffset() {
		return new ShortPoint(scrollX, scrollY);
	}

	public final void setBackgroundColor(int color) {
		backgroundColor = color;
	}

	public final void setShowImages(boolean showImages) {
		this.showImages = showImages;
	}

	public final boolean isShowImages() {
		return showImages;
	}

	/**
	 * The old height is kept so the next layout can rescale scrollY.
	 */
	public final void setFontSize(int size, int textColor) {

		if (size != fontSize) {
			needsRescale = true;
			previousRootHeight = rootHeight;
		}
		fontSize = size;
		this.textColor = textColor;
		// defaultFont and lineHeight are static, so this affects every TreeView.
		defaultFont = Font.getFont(defaultFont.getFace(), defaultFont.getStyle(), size);
		lineHeight = (short) (defaultFont.getHeight() + 4);
	}

	public final int getFontSize() {
		return fontSize;
	}

	public final void setLinkColors(int linkColor, int focusColor) {
		this.linkColor = linkColor;
		this.focusColor = focusColor;
	}

	public final void setHighlightColors(int highlightColor, int highlightTextColor) {
		this.highlightColor = highlightColor;
		this.highlightTextColor = highlightTextColor;
	}

	public final void setScrollbarEnabled(boolean scrollbarEnabled) {

		// Adjusting only on a change keeps repeated calls from moving bounds.right again.
		if (scrollbarEnabled && !this.scrollbarEnabled) {
			bounds.right -= 4;
		}
		if (!scrollbarEnabled && this.scrollbarEnabled) {
			bounds.right += 4;
		}
		this.scrollbarEnabled = scrollbarEnabled;
	}

	public final boolean isScrollbarEnabled() {
		return scrollbarEnabled;
	}

	public final void setThumbColor(int thumbColor) {
		this.thumbColor = thumbColor;
	}

	public final void setTrackColor(int trackColor) {
		this.trackColor = trackColor;
	}

	/**
	 * When relayout is true, the view is laid out again: focusableNodes and folds are refilled,
	 * any pendingScroll is applied once, and a default selection is picked. The view always
	 * paints. The caller's colour and font size are restored at the end.
	 */
	final void paintTree(Graphics graphics, Document document, boolean relayout) {
		int size = graphics.getFont().getSize();
		int color = graphics.getColor();
		graphics.setFont(Font.getFont(graphics.getFont().getFace(), graphics.getFont().getStyle(), fontSize));

		if (relayout) {
			this.document = document;
			this.document.focusableNodes.removeAllElements();
			this.document.folds.removeAllElements();

			Font font = graphics.getFont();

			try {
				TreeNode root = document.rootNode;
				// document.hasFocus is used here as the flag that a selection exists; it is set true
				// whenever focusedNode gets a node.
				expandAll = document.expandAll;
				hadFocus = document.hasFocus;
				recursionDepth = 0;

				// Layout starts from an empty rectangle at 0,0, so rootHeight equals the height of
				// the root's bounds.
				layoutNode(font, new ShortRect((short) 0, (short) 0, (short) 0, (short) 0), root);
				ShortRect rootRect = root.bounds;
				rootHeight = rootRect.bottom - rootRect.top;
				document.hasFocus = hadFocus;

			} catch (Exception ex) {
				ex.printStackTrace();
			}

			/*
			 * restore a saved selection and scroll position
			 */
			if (pendingScroll != null) {

				// An index of -1 or one outside focusableNodes leaves nothing selected; pendingScroll
				// is dropped in every case.
				if (pendingSelectedIndex == -1) {

					if (this.document.focusedNode != null) {
						this.document.focusedNode.focused = false;
					}
					this.document.hasFocus = false;

				} else if (pendingSelectedIndex >= 0 && pendingSelectedIndex < this.document.focusableNodes.size()) {

					if (this.document.focusedNode != null) {
						this.document.focusedNode.focused = false;
					}

					TreeNode selected = (TreeNode) this.document.focusableNodes.elementAt(pendingSelectedIndex);
					this.document.hasFocus = true;
					this.document.focusedNode = selected;
					this.document.selectedIndex = pendingSelectedIndex;
					this.document.focusedNode.focused = true;

					setScrollOffset(pendingScroll.x, pendingScroll.y);

					// Fold flags are restored only when the saved count matches the type-301
					// nodes found by this layout. paintFold applies the change because it acts
					// whenever expanded differs from appliedExpanded.
					if (pendingFoldStates.size() == this.document.folds.size()) {
						for (int i = 0; i < this.document.folds.size(); i++) {
							((MoreElement) this.document.folds.elementAt(i)).expanded =
								((Integer) pendingFoldStates.elementAt(i)).intValue() != 0;
						}
					}

				} else {

					this.document.hasFocus = false;
					if (this.document.focusedNode != null) {
						this.document.focusedNode.focused = false;
					}
				}
				pendingScroll = null;
			}
			/*
			 * select the first selectable node that is not an image
			 */
			if (!this.document.hasFocus) {
				for (int i = 0; i < this.document.focusableNodes.size(); i++) {
					TreeNode node = (TreeNode) this.document.focusableNodes.elementAt(i);
					// The default selection is the first entry that is not type 206.
					if (node.type != 206) {
						node.focused = true;
						this.document.hasFocus = true;
						this.document.focusedNode = node;
						this.document.selectedIndex = i;
						break;
					}
				}
			}
			/*
			 * keep the relative scroll position after a font size change
			 */
			if (needsRescale) {

				if (rootHeight > 0 && previousRootHeight > 0) {
					// Keeps the same relative position. Example: scrollY -100 with height 800
					// becoming 1000 gives -125.
					scrollY = (short) (scrollY * rootHeight / previousRootHeight);
				}
				needsRescale = false;
			}

		}

		/*
		 * compute the visible region in tree coordinates
		 */
		viewport.left = (short) (0 - scrollX);
		// viewport is the visible area in tree coordinates. Example: scrollY -120 gives a viewport
		// top of 120.
		viewport.top = (short) (0 - scrollY);
		viewport.right = (short) (viewport.left + contentWidth);
		viewport.bottom = (short) (viewport.top + contentHeight);

		// origin converts tree coordinates to screen coordinates for every paint call.
		origin.x = (short) (scrollX + bounds.left);
		origin.y = (short) (scrollY + bounds.top);

		TreeNode root = document.rootNode;

		graphics.setColor(textColor);

		paintNode(graphics, root);

		if (scrollbarEnabled) {
			drawScrollbar(graphics, bounds.right, bounds.top, 4, contentHeight, rootHeight, -scrollY);
		}

		graphics.setColor(color);
		graphics.setFont(Font.getFont(graphics.getFont().getFace(), graphics.getFont().getStyle(), size));
	}

	/**
	 * Draws the open drop-down of a selected type-216 list. It opens below the list, or above
	 * when there is more room there, and drops rows until it fits; it draws nothing if no row
	 * fits.
	 */
	final void paintDropDown(Graphics graphics, Document document, int index) {

		if (document.focusedNode.type != 216) {
			return;
		}
		SelectElement list = (SelectElement) document.focusedNode;
		Font font = graphics.getFont();
		Font listFont = Font.getFont(graphics.getFont().getFace(), graphics.getFont().getStyle(), fontSize);
		graphics.setFont(listFont);
		int count = list.children.size();
		int rowHeight;
		// Example: rows 16 px tall, 10 items: 16 * 10 + 4 = 164.
		int listHeight = ((rowHeight = listFont.getHeight() + 4) * count) + 4;
		ShortRect listRect = list.bounds;
		int spaceBelow = contentHeight - (listRect.bottom + scrollY);
		int openDown = 1;
		if ((listRect.top + scrollY) > spaceBelow) {

			spaceBelow = listRect.top + scrollY;
			openDown = 0;
		}

		// Example: 100 px of space with 16 px rows leaves 6 items, since 6 * 16 + 4 = 100.
		for (; listHeight > spaceBelow; listHeight = (rowHeight * count) + 4) {

			if (count <= 0) {
				return;
			}
			count--;
		}
		int visibleCount = count;

		if (graphics != null && list != null) {

			ShortRect menuRect = new ShortRect();
			menuRect.left = (short) (list.bounds.left + origin.x);
			menuRect.right = (short) (list.bounds.right + origin.x);
			short itemHeight = (short) (graphics.getFont().getHeight() + 4);

			if (openDown != 0) {
				menuRect.top = (short) (list.bounds.bottom + origin.y);
				menuRect.bottom = (short) (menuRect.top + ((itemHeight * visibleCount) + 4));
			} else {
				menuRect.bottom = (short) (list.bounds.top + origin.y);
				menuRect.top = (short) (menuRect.bottom - ((itemHeight * visibleCount) + 4));
			}

			int color = graphics.getColor();
			graphics.setColor(backgroundColor);
			graphics.fillRect(menuRect.left, menuRect.top, menuRect.right - menuRect.left, menuRect.bottom - menuRect.top);
			graphics.setColor(color);
			drawBox(graphics, menuRect, false);

			/*
			 * compute the first visible item
			 */
			int firstVisible;
			// list.firstVisibleRow keeps the first visible row between paints, and a negative value
			// means unset. Unset centres on the chosen option; otherwise the window moves only far
			// enough to show it. Example: 5 visible, firstVisibleRow 3, selectedIndex 9 gives first
			// row 5.
			if (visibleCount == list.children.size()) {

				firstVisible = 0;
			} else {
				if (list.firstVisibleRow < 0) {

					if ((firstVisible = list.selectedIndex - (visibleCount / 2)) < 0) {
						firstVisible = 0;
					} else {
						if (firstVisible + visibleCount > list.children.size()) {
							firstVisible = list.children.size() - visibleCount;
						}
					}
				} else if (list.firstVisibleRow > list.selectedIndex) {

					firstVisible = list.selectedIndex;
				} else if (list.firstVisibleRow <= list.selectedIndex - visibleCount) {

					firstVisible = list.selectedIndex - visibleCount + 1;
				} else {
					firstVisible = list.firstVisibleRow;
				}
				list.firstVisibleRow = firstVisible;
			}
			graphics.setColor(highlightColor);
			for (int row = firstVisible; row < firstVisible + visibleCount; row++) {
				if (row > list.children.size() - 1) {

					break;
				}
				String label = "";
				TreeNode item = list.getChild(row);
				if (item.type != 218) {
					if (item != null) {
						if (item.children.size() > 0 && item.getChild(0) != null
								&& item.getChild(0).type == 218) {
							label = ((TextElement) item.getChild(0)).text;
						}
					}
					if (label != null && label.length() > 0) {
						ShortRect itemRect;
						(itemRect = new ShortRect()).left = menuRect.left;
						itemRect.right = menuRect.right;
						// Rows keep their slot even when an item has no label, so skipped items
						// leave an empty row.
						itemRect.top = (short) (menuRect.top + (itemHeight * (row - firstVisible)));
						itemRect.bottom = (short) (itemRect.top + itemHeight);
						char[] cs = label.toCharArray();
						if (list.selectedIndex == row) {
							int inset = 0;
							// The highlight stops 4 px short when a scrollbar is drawn.
							if (visibleCount < list.children.size()) {

								inset = 4;
							}
							graphics.fillRect(itemRect.left + 1, itemRect.top + 1, (itemRect.right - itemRect.left) - 2 - inset,
											   (itemRect.bottom - itemRect.top) - 2);
							drawText(graphics, itemRect, cs, true);
						} else {

							drawText(graphics, itemRect, cs, false);
						}
					}
				}
			}
			if (visibleCount < list.children.size()) {

				int barX = menuRect.right - 4;
				int barY = menuRect.top + 1;
				int barHeight = (menuRect.bottom - menuRect.top) - 1;
				drawScrollbar(graphics, barX, barY, 4, barHeight, itemHeight * list.children.size(), itemHeight * firstVisible);
			}
			// Only the size is restored; face and style come from the current font.
			graphics.setFont(Font.getFont(graphics.getFont().getFace(), graphics.getFont().getStyle(), font.getSize()));
			return;
		}
		throw new NullPointerException();
	}

	/**
	 * Returns the focusableNodes entry after the selection and stores in forwardStep its distance in
	 * the list. When the next entry sits under a closed type-301 ancestor, the scan skips every
	 * following entry that has any type-301 ancestor. Example: selectedIndex 3, entries 4 and 5
	 * inside, 6 outside, gives entry 6 with forwardStep 3. Returns null at the end of the list.
	 * Callers must read forwardStep right after the call.
	 */
	private TreeNode findNextNode() {
		forwardStep = 1;

		if (document == null) {
			return null;
		}
		TreeNode next;

		if (document.focusedNode == null) {
			next = null;
		} else if (document.selectedIndex >= document.focusableNodes.size() - 1) {
			next = null;
		} else {

			MoreElement fold;
			if ((fold = findFoldAncestor(next = (TreeNode) document.focusableNodes.elementAt(document.selectedIndex + 1))) != null &&
				!fold.expanded) {
				forwardStep++;
				while (document.selectedIndex + forwardStep <= document.focusableNodes.size() - 1 &&
					   findFoldAncestor(next = (TreeNode) document.focusableNodes.elementAt(document.selectedIndex +
						 forwardStep)) != null) {
					forwardStep++;
				}

				if (document.selectedIndex + forwardStep == document.focusableNodes.size()) {
					next = null;
				}

			}

		}
		return next;
	}

	/**
	 * Same scan as findNextNode, but starting after index i instead of the selection; it does not
	 * require a selected node.
	 */
	private TreeNode findNextNodeFrom(int i) {
		forwardStep = 1;

		if (document == null) {
			return null;
		}
		TreeNode next;

		if (i >= document.focusableNodes.size() - 1) {
			next = null;
		} else {
			MoreElement fold;
			if ((fold = findFoldAncestor(next = (TreeNode) document.focusableNodes.elementAt(i + 1))) != null && !fold.expanded) {
				forwardStep++;
				while (i + forwardStep <= document.focusableNodes.size() - 1 &&
					   findFoldAncestor(next = (TreeNode) document.focusableNodes.elementAt(i + forwardStep)) != null) {
					forwardStep++;
				}

				if (i + forwardStep == document.focusableNodes.size()) {
					next = null;
				}

			}

		}
		return next;
	}

	/**
	 * Mirror of findNextNode going backwards; backwardStep holds the distance.
	 */
	private TreeNode findPrevNode() {
		backwardStep = 1;

		if (document == null) {
			return null;
		}
		TreeNode prev;

		if (document.focusedNode == null) {
			prev = null;
		} else if (document.selectedIndex <= 0) {
			prev = null;
		} else {
			MoreElement fold;
			if ((fold = findFoldAncestor(prev = (TreeNode) document.focusableNodes.elementAt(document.selectedIndex - 1))) != null &&
				!fold.expanded) {
				backwardStep++;
				while (document.selectedIndex - backwardStep >= 0 &&
					   findFoldAncestor(prev = (TreeNode) document.focusableNodes.elementAt(document.selectedIndex -
						 backwardStep)) != null) {
					backwardStep++;
				}

				if (document.selectedIndex - backwardStep == -1) {
					prev = null;
				}

			}

		}
		return prev;
	}

	private TreeNode findPrevNodeFrom(int i) {
		backwardStep = 1;

		if (document == null) {
			return null;
		}
		TreeNode prev;

		if (i <= 0) {
			prev = null;
		} else {
			MoreElement fold;
			if ((fold = findFoldAncestor(prev = (TreeNode) document.focusableNodes.elementAt(i - 1))) != null && !fold.expanded) {
				backwardStep++;
				while (i - backwardStep >= 0 &&
					   findFoldAncestor(prev = (TreeNode) document.focusableNodes.elementAt(i - backwardStep)) != null) {
					backwardStep++;
				}

				if (i - backwardStep == -1) {
					prev = null;
				}

			}

		}
		return prev;
	}

	/**
	 * Moves the selection to the next visual row, choosing the node whose horizontal centre is
	 * closest to the current one. When no node is left, or the target row is below the view, it
	 * scrolls one line instead. Returns false only when nothing changed.
	 */
	public final boolean moveRowDown() {

		if (document == null) {
			return false;
		}
		TreeNode node = findNextNode();
		int step = forwardStep;

		if (node == null) {

			// The tree still extends below the view. Example: contentHeight 300, scrollY -100,
			// rootHeight 450: 450 > 400, so scroll.
			if (rootHeight > contentHeight - scrollY) {
				scrollY -= lineHeight;
				return true;
			}
			return false;
		}
		ShortRect currentRect = document.focusedNode.bounds;
		// For type-301 nodes the icon row iconRowBounds is compared, since bounds may include the
		// open content below it.
		if (document.focusedNode.type == 301) {

			currentRect = ((MoreElement) document.focusedNode).iconRowBounds;
		}
		// Entries whose top is above the current bottom, with 1 px tolerance, are on the same row
		// and are skipped; step keeps the total distance in focusableNodes.
		ShortRect nodeRect = node.bounds;
		if (node.type == 301) {

			nodeRect = ((MoreElement) node).iconRowBounds;
		}

		/*
		 * skip the nodes on the current row
		 */
		while (nodeRect.top < currentRect.bottom - 1) {
			node = findNextNodeFrom(document.selectedIndex + step);
			step += forwardStep;

			if (node == null) {

				if (rootHeight > contentHeight - scrollY) {
					scrollY -= lineHeight;
					return true;
				}
				return false;
			}

			nodeRect = node.bounds;
			if (node.type == 301) {

				nodeRect = ((MoreElement) node).iconRowBounds;
			}

		}
		if (nodeRect.top + scrollY <= contentHeight - lineHeight) {
			short rowBottom = nodeRect.bottom;
			int currentCenter = (currentRect.right + currentRect.left) / 2;
			int distance;
			if ((distance = (nodeRect.right + nodeRect.left) / 2 - currentCenter) < 0) {
				distance = -distance;
			}

			/*
			 * pick the node of the next row that is closest horizontally
			 */
			TreeNode best;
			int bestStep;
			ShortRect candidateRect;
			// Walks along the next row while candidates get strictly closer. A tie keeps the
			// earlier node, and the walk stops at a candidate whose bottom is a full line below
			// the row's bottom.
			do {
				best = node;
				node = findNextNodeFrom(document.selectedIndex + step);
				bestStep = step;
				step += forwardStep;

				if (node == null) {
					break;
				}

				candidateRect = node.bounds;
				if (node.type == 301) {

					candidateRect = ((MoreElement) node).iconRowBounds;
				}
				int candidateDistance;
				if ((candidateDistance = (candidateRect.right + candidateRect.left) / 2 - currentCenter) < 0) {
					candidateDistance = -candidateDistance;
				}

				if (distance <= candidateDistance) {
					break;
				}

				distance = candidateDistance;
			} while (candidateRect.bottom - rowBottom < lineHeight);

			document.focusedNode.focused = false;
			document.focusedNode = best;
			document.selectedIndex += bestStep;
			document.focusedNode.focused = true;

			// When the old selection was already in the last line of the view, scroll so the new
			// row becomes visible.
			if (currentRect.bottom + scrollY >= contentHeight - lineHeight) {

				scrollY -= lineHeight;
			}

			return true;
		}
		scrollY -= lineHeight;
		return true;
	}

	/**
	 * Moves to the next entry in list order without row logic. Returns false at the end of the
	 * list even when it scrolled a line.
	 */
	final boolean stepDown() {

		if (document == null) {

			return false;
		}
		TreeNode node = findNextNode();

		int step = forwardStep;
		if (node == null) {

			if (rootHeight > contentHeight - scrollY) {

				scrollY -= lineHeight;
			}

			return false;
		}
		if (node.bounds.top + scrollY <= contentHeight - lineHeight) {

			document.focusedNode.focused = false;
			node.focused = true;
			document.focusedNode = node;

			document.selectedIndex += step;

		} else {

			scrollY -= lineHeight;
		}
		return true;
	}

	/**
	 * Mirror of moveRowDown moving up; scrolls up a line when nothing is left above or the target
	 * row is above the view.
	 */
	public final boolean moveRowUp() {

		if (document == null) {
			return false;
		}
		TreeNode node = findPrevNode();
		int step = backwardStep;

		if (node == null) {

			if (scrollY < 0) {
				scrollY += lineHeight;
				return true;
			}
			return false;
		}
		ShortRect currentRect = document.focusedNode.bounds;
		if (document.focusedNode.type == 301) {

			currentRect = ((MoreElement) document.focusedNode).iconRowBounds;
		}
		ShortRect nodeRect = node.bounds;

		if (node.type == 301) {

			nodeRect = ((MoreElement) node).iconRowBounds;
		}

		/*
		 * skip the nodes on the current row
		 */
		while (nodeRect.bottom > currentRect.top + 1) {

			node = findPrevNodeFrom(document.selectedIndex - step);
			step += backwardStep;

			if (node == null) {

				if (scrollY < 0) {
					scrollY += lineHeight;
					return true;
				}
				return false;
			}

			nodeRect = node.bounds;
			if (node.type == 301) {

				nodeRect = ((MoreElement) node).iconRowBounds;
			}

		}
		if (nodeRect.bottom + scrollY >= lineHeight) {

			short rowBottom = nodeRect.bottom;
			int currentCenter = (currentRect.right + currentRect.left) / 2;
			int distance;
			if ((distance = (nodeRect.right + nodeRect.left) / 2 - currentCenter) < 0) {
				distance = -distance;
			}

			/*
			 * pick the node of the previous row that is closest horizontally
			 */
			TreeNode best;
			int bestStep;
			ShortRect candidateRect;
			do {
				best = node;
				node = findPrevNodeFrom(document.selectedIndex - step);
				bestStep = step;
				step += backwardStep;

				if (node == null) {
					break;
				}

				candidateRect = node.bounds;
				if (node.type == 301) {

					candidateRect = ((MoreElement) node).iconRowBounds;
				}
				int candidateDistance;
				if ((candidateDistance = (candidateRect.right + candidateRect.left) / 2 - currentCenter) < 0) {
					candidateDistance = -candidateDistance;
				}

				if (distance <= candidateDistance) {
					break;
				}

				distance = candidateDistance;
			} while (rowBottom - candidateRect.bottom < lineHeight);

			document.focusedNode.focused = false;
			document.focusedNode = best;
			document.selectedIndex -= bestStep;
			document.focusedNode.focused = true;

			if (currentRect.top + scrollY < lineHeight) {

				scrollY += lineHeight;
			}

			return true;
		}
		scrollY += lineHeight;
		return true;
	}

	final boolean stepUp() {

		if (document == null) {

			return false;
		}
		TreeNode node = findPrevNode();

		int step = backwardStep;
		if (node == null) {
			if (scrollY < 0) {
				scrollY += lineHeight;
			}

			return false;
		}
		ShortRect currentRect = document.focusedNode.bounds;
		// currentRect was taken before the selection changed. The view scrolls only when the old
		// selection was within the top line.
		if (node.bounds.bottom + scrollY >= lineHeight) {

			document.focusedNode.focused = false;
			node.focused = true;
			document.focusedNode = node;

			document.selectedIndex -= step;

			if (currentRect.top + scrollY >= lineHeight) {

				return true;
			}

		}
		scrollY += lineHeight;
		return true;
	}

	/**
	 * When already at the bottom, it falls back to two moveRowDown calls that move the selection.
	 * Otherwise it scrolls one screen less one line, no further than contentHeight - rootHeight
	 * (0 for content shorter than the view), and selects the first node starting below the new
	 * view top. Example: scrollY 0, contentHeight 300, lineHeight 20 gives target -280; with
	 * rootHeight 400 the limit -100 applies.
	 */
	final boolean scrollPageDown() {

		if (document == null) {

			return false;
		}
		int bottom = Math.min(0, contentHeight - rootHeight);
		if (scrollY == bottom) {

			if (!moveRowDown()) {
				return false;
			}
			moveRowDown();
			return true;

		}
		int target;

		if ((target = (scrollY - contentHeight + lineHeight)) < bottom) {

			target = bottom;
		}
		TreeNode node = findNextNode();
		int step = forwardStep;

		while (node != null) {
			// -target is the tree y of the new view top.
			if (node.bounds.top > -target) {
				break;
			}

			node = findNextNodeFrom(document.selectedIndex + step);
			step += forwardStep;
		}

		if (node != null) {

			document.focusedNode.focused = false;
			node.focused = true;
			document.focusedNode = node;

			document.selectedIndex += step;
		}

		scrollY = (short) target;

		if (scrollY < bottom) {

			scrollY = (short) bottom;
		}

		return true;
	}

	/**
	 * Mirror of scrollPageDown: scrolls up one screen less a line, no higher than 0. It walks back
	 * to the last node above the new top and selects the entry after it, so the selection lands
	 * inside the view.
	 */
	final boolean scrollPageUp() {

		if (document == null) {

			return false;
		}
		if (scrollY == 0) {

			if (!moveRowUp()) {
				return false;
			}
			moveRowUp();
			return true;

		}
		int target;

		if ((target = (scrollY + contentHeight - lineHeight)) > 0) {

			target = 0;
		}
		TreeNode node = findPrevNode();
		int step = backwardStep;

		while (node != null) {
			if (node.bounds.top <= -target) {
				break;
			}

			node = findPrevNodeFrom(document.selectedIndex - step);
			step += backwardStep;
		}

		// Take the entry after the node found, which is the first node below the new top.
		TreeNode next = findNextNodeFrom(document.selectedIndex - step);
		int back = step - forwardStep;

		if (next != null) {

			document.focusedNode.focused = false;
			document.focusedNode = next;
			document.selectedIndex -= back;
			document.focusedNode.focused = true;
		}

		scrollY = (short) target;
		if (scrollY > 0) {

			scrollY = 0;
		}

		return true;
	}

	final boolean selectFirst() {

		if (document == null) {
			return false;
		}
		if (document.focusedNode != null) {
			document.focusedNode.focused = false;
		}
		if (document.focusableNodes.size() > 0) {
			document.focusedNode = (TreeNode) document.focusableNodes.elementAt(0);
			document.selectedIndex = 0;
			document.focusedNode.focused = true;
		}

		if (scrollY != 0) {

			scrollY = 0;
			return true;
		}
		return false;
	}

	final boolean selectLast() {

		if (document == null) {

			return false;
		}
		if (document.focusedNode != null) {

			document.focusedNode.focused = false;
		}
		if (document.focusableNodes.size() > 0) {
			document.focusedNode = (TreeNode) document.focusableNodes.elementAt(document.focusableNodes.size() - 1);
			document.selectedIndex = document.focusableNodes.size() - 1;
			document.focusedNode.focused = true;
		}

		if (scrollY != Math.min(0, contentHeight - rootHeight)) {

			scrollY = (short) Math.min(0, contentHeight - rootHeight);
			return true;
		}
		return false;
	}

	/**
	 * document.focusedNode must be a SelectElement, or the cast throws. A selectedIndex of -1 or past
	 * the end becomes the last item; on an empty list this sets -1.
	 */
	final boolean selectNextItem() {

		if (document != null) {
			SelectElement list;
			int slot = (list = (SelectElement) document.focusedNode).selectedIndex;
			if (slot < list.children.size() - 1 && list.selectedIndex >= 0) {

				list.selectedIndex++;
			} else {
				list.selectedIndex = list.children.size() - 1;
			}

			return true;
		}
		return false;
	}

	/**
	 * A selectedIndex of 0 or less, or past the end, becomes 0.
	 */
	final boolean selectPreviousItem() {

		if (document != null) {
			SelectElement list;
			int slot = (list = (SelectElement) document.focusedNode).selectedIndex;
			if (slot <= list.children.size() - 1 && list.selectedIndex > 0) {

				list.selectedIndex--;
			} else {
				list.selectedIndex = 0;
			}

			return true;
		}
		return false;
	}

	/**
	 * Lays out a node and its subtree from the pen rectangle rect. It sets the bounds rectangles
	 * and returns where the next sibling starts, or null after an exception. The node is appended
	 * to focusableNodes before its children, which keeps focusableNodes in reading order.
	 */
	private ShortPoint layoutNode(Font font, ShortRect rect, TreeNode node) {

		try {

			boolean recordNode;
			int type;

			// These types are always selectable. Type 206 is selectable only when it has an
			// image and its parent is not type 202; such images are highlighted through the
			// parent instead.
			if ((type = node.type) != 202 && type != 203 && type != 207 && type != 216 && type != 303
					&& type != 301 && type != 304 && type != 306 && type != 309 && type != 307 && type != 308
					&& type != 305) {

				if (type == 206) {

					ImageElement image;
					if ((image = (ImageElement) node).scaledImage != null || image.image != null) {
						if (image.parent.type != 202) {
							recordNode = true;
						} else {
							recordNode = false;
						}
					} else {
						recordNode = false;
					}

				} else {
					recordNode = false;
				}

			} else {

				recordNode = true;

			}
			if (recordNode) {

				document.focusableNodes.addElement(node);
			}

			if (node.type == 301) {

				document.folds.addElement(node);
			}

			ShortRect cursor = new ShortRect(rect.left, rect.top, rect.right, rect.bottom);
			ShortPoint result = new ShortPoint();
			if (node.type == 304) {

				// Children of a type-304 node start with the pen at the right edge, so
				// layoutText puts the first child on a new row.
				cursor.right = contentWidth;
			}

			int size;
			if ((size = node.children.size()) <= 0) {

				if (expandAll) {
					recursionDepth--;
					return layoutLeaf(font, rect, node);

				}

				recursionDepth--;
				return layoutLeaf(font, rect, node);

			}

			/*
			 * select the font for the children
			 */
			Font childFont;

			switch (node.type) {
				case 221:
					childFont = Font.getFont(font.getFace(), Font.STYLE_BOLD, font.getSize());
					break;

				case 222:
					childFont = Font.getFont(font.getFace(), font.getStyle(), Font.SIZE_SMALL);
					break;

				default:
					childFont = font;
					break;
			}

			switch (node.type) {
				case 216: {
					SelectElement list = (SelectElement) node;

					int itemCount = list.children.size();
					ShortPoint listResult = new ShortPoint((short) 0, (short) 0);
					ShortRect listRect;
					(listRect = new ShortRect()).right = cursor.right;
					listRect.bottom = cursor.bottom;
					listRect.left = cursor.left;
					listRect.top = cursor.top;
					int wrapped = 0;

					// Only type-211 children are kept. The list is as wide as its widest
					// type-218 text plus room for the arrow box.
					for (int j = 0; j < itemCount; j++) {
						TreeNode child = list.getChild(j);
						if (child.type != 211) {

							if (child == null) {
								throw new NullPointerException();
							}

							list.children.removeElement(child);
							j--;
							itemCount--;

						} else {

							// An empty item gets a one-space text so it still has a label.
							if (child.children.size() <= 0) {
								TextElement section;
								(section = new TextElement()).setType(218);
								section.text = " ";

								child.addChild(section);

							} else {
								TreeNode first = child.getChild(0);
								if (first.type == 218) {

									listRect.right = (short) (cursor.right + 2);
									char[] cs = ((TextElement) first).text.toCharArray();

									short textWidth;
									// Text width plus padding plus one wide reference char for
									// the arrow box. If it does not fit right of the pen, the list
									// moves to the next row; a text wider than the view clamps
									// the width and ends the scan.
									if ((textWidth = (short) (childFont.charsWidth(cs, 0, cs.length) + 4 +
															  childFont.charWidth('\u56fd') + 4)) >
										contentWidth - listRect.right) {

										listResult.y = listRect.bottom;

										if (textWidth >= contentWidth) {

											listResult.x = contentWidth;
											wrapped = 1;
											break;
										}
										if (wrapped == 0 || wrapped != 0 && textWidth > listResult.x) {

											listResult.x = textWidth;
										}

										wrapped = 1;
									} else if (wrapped == 0 && textWidth > listResult.x - listRect.right) {

										listResult.x = (short) (listRect.right + textWidth);
										listResult.y = listRect.top;
									}

								}

							}

						}

					}

					if (wrapped != 0) {

						listRect.left = 0;
					} else {
						listRect.left = (short) (cursor.right + 2);
					}
					listRect.top = listResult.y;
					// Room for the arrow box is added once more to the final width.
					listRect.right = listResult.x = (short) (listResult.x + childFont.charWidth('\u56fd') + 4);
					listRect.bottom = (short) (listRect.top + childFont.getHeight() + 4 + 4);
					// The list is never shorter than the row it sits on.
					if (listRect.bottom < cursor.bottom) {

						listRect.bottom = cursor.bottom;
					}

					list.setBounds(listRect);

					selectMatchingItem(list);

					result = listResult;
					break;
				}

				case 301:
					result = layoutFold(font, cursor, (MoreElement) node);

					break;

				default: {
					// Starts inverted at 30000/0 so the first union takes the first child's
					// rectangle as it is.
					ShortRect extent = new ShortRect((short) 30000, (short) 30000, (short) 0, (short) 0);

					if (node.type == 212) {
						cursor.right = 0;
						cursor.top = cursor.bottom;
					}

					for (int i = 0; i < size; i++) {

						TreeNode child = node.getChild(i);

						result = layoutNode(childFont, cursor, child);

						extent = unionRect(extent, child.bounds);
						// The pen moves to where the child ended, and the row bottom follows the
						// child so a later wrap goes below it.
						cursor.right = result.x;
						cursor.top = result.y;
						cursor.bottom = child.bounds.bottom;

					}

					/*
					 * a line break ends the row
					 */
					if (node.type == 212) {
						result.x = 0;
						result.y = extent.bottom;
						extent.right = contentWidth;
						extent.bottom = (short) (extent.bottom + font.getHeight() + 4);
					}

					// A type-304 node lays out its children first and then its own text on a new
					// row under them.
					if (node.type == 304) {
						result = layoutLeaf(font, new ShortRect((short) 0, extent.bottom, (short) 0, extent.bottom),
											node);
						extent.right = contentWidth;
						extent.bottom = (short) (extent.bottom + font.getHeight() + 4);
					}

					node.setBounds(extent);
					break;
				}
			}

			recursionDepth--;
			return result;

		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	private ShortPoint layoutLeaf(Font font, ShortRect rect, TreeNode node) {
		ShortRect cursor = new ShortRect();
		ShortPoint result = new ShortPoint();
		short lineH = (short) font.getHeight();

		switch (node.type) {
			case 206: {
				rect.right += 2;
				ImageElement image = (ImageElement) node;
				if (showImages) {

					if (image.image != null) {
						int width = image.image.getWidth();
						int height;
						// Scale is 8.8 fixed point, so 256 means 1:1. Example: a 480x320 image in
						// a 234x300 view gives scaleY 240 and scaleX 124. The smaller, 124, scales
						// it to 232x155.
						int scaleY = (height = image.image.getHeight()) > contentHeight ? (contentHeight << 8) / height :
								 256;
						int scaleX = width > contentWidth ? (contentWidth << 8) / width : 256;
						int scale;
						/*
						 * scale images that do not fit the view
						 */
						if ((scale = scaleY > scaleX ? scaleX : scaleY) < 256) {
							short scaledHeight = (short) ((height * scale) >> 8);
							short scaledWidth = (short) ((width * scale) >> 8);

							image.scaledImage = HttpRequest.scaleImage(image.image, scaledWidth, scaledHeight);
							image.displayHeight = scaledHeight;
							image.displayWidth = scaledWidth;
						} else {
							image.displayHeight = height;
							image.displayWidth = width;
						}

						// An image that does not fit after the pen starts a new row at x = 0.
						if (rect.right + image.displayWidth > contentWidth) {

							cursor.left = 0;
							cursor.top = rect.bottom;
						} else {
							cursor.left = rect.right;
							cursor.top = rect.top;
						}
						result.x = cursor.right = (short) (cursor.left + image.displayWidth);
						cursor.bottom = (short) (cursor.top + image.displayHeight + 4);
						result.y = cursor.top;

					} else if (image.loaded) {
						// An image marked loaded but with no Image reserves an 18x22 box for the
						// loading icon.
						if (rect.right + 18 >= contentWidth) {
							cursor.left = 0;
							cursor.top = rect.bottom;
							cursor.right = contentWidth;
							cursor.bottom = (short) (cursor.top + 22);
							result.x = 0;
							result.y = cursor.bottom;

						} else {
							cursor.left = rect.right;
							result.y = cursor.top = rect.top;
							result.x = cursor.right = (short) (cursor.left + 18);
							cursor.bottom = (short) (cursor.top + 22 + 4);

						}
					} else {
						// With no image yet, reserve the width of the placeholder text.
						short textWidth = (short) font.stringWidth("\u56fe\u7247\u52a0\u8f7d\u4e2d\u2026");
						if (rect.right + textWidth >= contentWidth) {
							cursor.left = 0;
							cursor.top = rect.bottom;
							cursor.right = (short) (textWidth + 4);
							cursor.bottom = (short) (cursor.top + lineH + 4 + 4);
							result.x = 0;
							result.y = cursor.bottom;

						} else {
							cursor.left = rect.right;
							result.y = cursor.top = rect.top;
							result.x = cursor.right = (short) (cursor.left + textWidth + 4);
							cursor.bottom = (short) (cursor.top + lineH + 4 + 4);

						}
					}
				} else if (image.alt != null && image.alt.length() != 0) {
					short textWidth = (short) font.stringWidth(image.alt);
					if (rect.right + textWidth >= contentWidth) {
						cursor.left = 0;
						cursor.top = rect.bottom;
						cursor.right = (short) (textWidth + 4);
						cursor.bottom = (short) (cursor.top + lineH + 4 + 4);
						result.x = 0;
						result.y = cursor.bottom;

					} else {
						cursor.left = rect.right;
						result.y = cursor.top = rect.top;
						result.x = cursor.right = (short) (cursor.left + textWidth + 4);
						cursor.bottom = (short) (cursor.top + lineH + 4 + 4);

					}
				} else {

					// No image and no alt text: a zero-width rectangle at the pen.
					short c = rect.right;
					cursor.right = c;
					cursor.left = c;
					result.x = c;
					result.y = cursor.top = rect.top;
					cursor.bottom = rect.bottom;

				}
				if (cursor.bottom < rect.bottom) {
					cursor.bottom = rect.bottom;
				}
				node.setBounds(cursor);

				// 2 px gap before the next sibling.
				result.x += 2;
				break;
			}

			case 207: {
				rect.right += 2;
				InputNode input;
				// maxChars of 0 or less means 8. The box fits maxChars wide chars plus 4 px, but
				// is at least the hint width and at most contentWidth. Example: 10 chars at 12 px
				// gives 124.
				long maxChars = (input = (InputNode) node).maxChars <= 0L ? 8L : input.maxChars;
				short hintWidth = 0;
				if (input.name != null && input.name.length() > 0) {
					hintWidth = (short) font.charsWidth(input.name.toCharArray(), 0, input.name.length());
				}

				short boxWidth = (short) (maxChars * font.charWidth('\u56fd') + 4L);
				if (hintWidth > boxWidth) {
					boxWidth = hintWidth;
				}
				if (boxWidth > contentWidth) {
					boxWidth = contentWidth;
				}

				if (rect.right + boxWidth > contentWidth) {

					cursor.left = 0;
					cursor.top = rect.bottom;
				} else {
					cursor.left = rect.right;
					cursor.top = rect.top;
				}
				result.x = cursor.right = (short) (cursor.left + boxWidth);
				cursor.bottom = (short) (cursor.top + lineH + 4 + 4);
				result.y = cursor.top;
				if (cursor.bottom < rect.bottom) {
					cursor.bottom = rect.bottom;
				}

				node.setBounds(cursor);

				result.x += 2;
				break;
			}

			case 212:
			case 220:
				// A line break sends the pen to x = 0 under the row. Its rectangle spans from the
				// pen to the right edge and is one line deeper.
				result.x = 0;
				result.y = rect.bottom;
				cursor.left = rect.right;
				cursor.right = contentWidth;
				cursor.top = rect.top;
				cursor.bottom = (short) (rect.bottom + lineH + 4);

				node.setBounds(cursor);

				break;

			case 218:
			case 303:
			case 304:
			case 305:
			case 306:
			case 307:
			case 308:
			case 309: {
				rect.right += 2;
				result = layoutText((TextElement) node, font, rect);
				result.x += 2;

				break;
			}

			default: {

				short c = rect.right;
				cursor.right = c;
				cursor.left = c;
				result.x = c;
				result.y = cursor.top = rect.top;
				cursor.bottom = rect.bottom;
				node.setBounds(cursor);
				break;
			}

		}

		return result;
	}

	/**
	 * If no option is chosen yet and value is set, selects the item whose value equals it; the
	 * last match wins.
	 */
	private static void selectMatchingItem(SelectElement list) {

		int size = list.children.size();
		if (list.selectedIndex < 0 && list.value != null && list.value.length() > 0) {

			for (int i = 0; i < size; i++) {
				TreeNode item = list.getChild(i);

				if (item.type == 211) {

					if (item.children.size() <= 0) {

						list.addChild(new TextElement());

					} else if (item.getChild(0).type == 218 && ((OptionElement) item).value.compareTo(list.value) == 0) {
						list.selectedIndex = i;
					}
				}
			}
		}
	}

	/**
	 * Grows rect1 in place to cover rect2 and returns it.
	 */
	private static ShortRect unionRect(ShortRect rect1, ShortRect rect2) {

		rect1.left = rect1.left > rect2.left ? rect2.left : rect1.left;
		rect1.top = rect1.top > rect2.top ? rect2.top : rect1.top;

		rect1.right = rect1.right < rect2.right ? rect2.right : rect1.right;
		rect1.bottom = rect1.bottom < rect2.bottom ? rect2.bottom : rect1.bottom;

		return rect1;
	}

	/**
	 * Takes the longest run from charOffset that fits maxWidth, starting from an estimate of count
	 * chars, and appends it to lines as a new char[]. It advances the instance fields charOffset
	 * and charsRemaining, so a caller must reset both before wrapping a new string. Returns the
	 * piece width, or 0 when nothing was taken.
	 */
	private short wrapLine(char[] chars, Font font, int count, int maxWidth, Vector lines) {

		while (true) {
			int length = chars.length;
			if (count == 0) {
				return 0;
			}
			if (charOffset >= chars.length) {
				return 0;
			}
			if (count > charsRemaining) {

				count = charsRemaining;
			}

			short fullWidth;
			// If the estimate is too wide, the loop retries with one char fewer. When count
			// reaches 0 the method returns 0 and the caller gets an empty first line.
			if ((fullWidth = (short) font.charsWidth(chars, charOffset, count)) <= maxWidth) {
				int len;
				int end;
				if (count == charsRemaining) {
					len = count;
					end = length;

				} else {
					/*
					 * extend the line while more chars fit
					 */
					int limit = count + charOffset;
					int runWidth = fullWidth;
					int k;
					for (k = limit; k < length && (runWidth += font.charWidth(chars[k])) <= maxWidth; k++) {
					}

					end = k;
					/*
					 * do not break inside an ascii word: go back to the last delimiter
					 */
					char ch;

					// If the break falls before a printable ASCII char, step back to just after
					// the last space or non-ASCII char. Example: in "hello world" with room for 8
					// chars, end starts at 'r' and backs up to after the space, giving "hello ".
					// If no delimiter is found, the word is split at the width limit.
					if (k < length && (ch = chars[end]) > ' ' && ch < '\u007f') {
						for (int m = end - 1; m > charOffset; m--) {
							if (chars[m] <= ' ' || chars[m] >= '\u007f' || m < charOffset) {
								end = m + 1;
								break;
							}

						}

					}

					len = end - charOffset;

				}
				short pieceWidth;
				if (len > 0) {
					char[] piece = new char[len];
					System.arraycopy(chars, charOffset, piece, 0, len);
					pieceWidth = (short) font.charsWidth(chars, charOffset, len);
					charOffset = end;
					lines.addElement(piece);
					charsRemaining -= len;

				} else {
					pieceWidth = 0;
				}
				return pieceWidth;
			}
			count--;
		}
	}

	/**
	 * The first line continues the current row from rect.right using the remaining width; every
	 * further line starts at x = 0 with the full contentWidth. Sets section.origin to the first
	 * line's top left and section.lines to the lines. Returns the pen position for the next
	 * sibling, or null after an exception.
	 */
	private ShortPoint layoutText(TextElement section, Font font, ShortRect rect) {

		int avail = contentWidth - rect.right;
		int height = font.getHeight();
		if (avail <= 0) {
			rect.left = 0;
			rect.right = 0;
			rect.top = rect.bottom;
			rect.bottom = (short) (rect.bottom + height + 4);
			avail = contentWidth - rect.right;
		}

		ShortPoint result = new ShortPoint();
		ShortRect cursor = new ShortRect();

		ShortRect copy = new ShortRect(rect.left, rect.top, rect.right, rect.bottom);

		try {

			char[] chars = section.text.toCharArray();
			Vector lines = new Vector(20);
			int length = chars.length;
			charOffset = 0;
			charsRemaining = length;

			// When the row is taller than one text line, for example after an image, the first
			// line is aligned with the row's bottom line: top = bottom - (height + 4).
			if (copy.bottom > copy.top + height + 4) {

				copy.top = (short) (copy.bottom - (height + 4));
			}

			if (length == 0) {

				short c = copy.right;
				result.x = c;
				cursor.right = c;
				cursor.left = c;
				cursor.top = result.y = copy.top;
				cursor.bottom = copy.bottom;

				section.setBounds(cursor);

				return result;
			}
			int charWidth = font.charWidth('\u56fd');
			// Rough first-line estimate in wide chars; wrapLine trims or extends it. Example: 120
			// px at 12 px per char gives 10.
			int perLine = avail / charWidth;

			if (copy.bottom > copy.top + height + 4) {

				copy.top = (short) (copy.bottom - (height + 4));
			}
			short lineWidth;
			// A width of 0 means not even one char fit after the pen, so the text starts on a new
			// row at x = 0.
			if ((lineWidth = wrapLine(chars, font, perLine, avail, lines)) == 0) {

				result.x = 0;
				cursor.left = 0;
				cursor.right = 0;
				section.origin.x = 0;
				short bottom = copy.bottom;
				result.y = bottom;
				cursor.top = bottom;
				cursor.bottom = bottom;
				section.origin.y = bottom;

				if (result.y == 0) {

					result.y = (short) (height + 4);
				}
			} else if (lineWidth > 0) {

				/*
				 * the first line continues the current row, the rest starts at the left edge
				 */
				if (charOffset < length) {

					// More text remains, so the next sibling starts on a new row.
					cursor.left = 0;
					result.x = 0;
				} else {

					cursor.left = copy.right;
					result.x = (short) (cursor.left + lineWidth);
				}
				if (copy.bottom == 0) {

					result.y = (short) (height + 4);
				} else {

					result.y = (short) (copy.top + height + 4);
				}

				cursor.top = copy.top;
				cursor.right = (short) (copy.right + lineWidth);
				section.origin.x = copy.right;
				section.origin.y = copy.top;

			} else {

				throw new Exception("the lineWidth invalide!");
			}

			/*
			 * then wrap the rest of the text
			 */
			while (charOffset < length) {

				// Each further line is as wide as contentWidth allows. result.x ends as the last
				// line's width.
				result.x = wrapLine(chars, font, contentWidth / charWidth, contentWidth, lines);
				result.y += height + 4;
			}

			// Undo the last advance so result.y is the top of the last line. Example with line
			// height L: first line at T, one wrapped line, so T + L + L - L = T + L.
			result.y -= height + 4;
			cursor.bottom = (short) (result.y + height + 4);
			if (cursor.bottom < copy.bottom) {

				cursor.bottom = copy.bottom;
			}

			section.lines = lines;

			section.setBounds(cursor);

			// For text that stayed on one row, report the row's original top so the next sibling
			// lines up with it, not with the shifted copy.top.
			if (result.y < rect.bottom) {

				result.y = rect.top;
			}

			return result;

		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	/**
	 * Skips any node whose bounds lie fully outside the viewport, including its children.
	 * Exceptions are swallowed, so a failing node just leaves a gap.
	 */
	private void paintNode(Graphics graphics, TreeNode node) {

		try {

			boolean drawChildren = true;

			ShortRect nodeBounds;
			if ((nodeBounds = node.bounds).left > viewport.right || nodeBounds.right < viewport.left ||
				nodeBounds.top > viewport.bottom || nodeBounds.bottom < viewport.top) {

				return;

			}
			switch (node.type) {
				case 206: {
					ImageElement image = (ImageElement) node;
					ShortRect imageRect;
					if (image == null || (imageRect = image.getBounds()) == null) {
						break;
					}
					Image img;
					if (image.scaledImage != null) {
						img = image.scaledImage;
					} else {
						img = image.image;
					}

					if (img == null || !showImages || image.displayHeight == 0 || image.displayWidth == 0) {

						if (!showImages) {

							if (image.alt != null && image.alt.length() > 0) {

								graphics.drawLine(imageRect.left + origin.x,
												  imageRect.top + 2 + origin.y, imageRect.right +
												  origin.x, imageRect.top + 2 +
												  origin.y);
								graphics.drawLine(imageRect.left + origin.x,
												  imageRect.top + 2 + origin.y, imageRect.left +
												  origin.x, imageRect.bottom - 2 +
												  origin.y);

								if (image.alt == null) {
									image.alt = "";
								}

								graphics.drawString(image.alt, imageRect.left + 1 + origin.x,
													imageRect.top + 1 + 2 + origin.y, Graphics.TOP | Graphics.LEFT);
							}
						} else if (image.loaded) {
							if (loadingImage == null) {
								loadingImage = SafeBrowserView.loadImages(new int[] {
																		   6
																	   }, "/local.pak")[0];
							}

							graphics.drawImage(loadingImage, imageRect.left + origin.x + 1,
											   imageRect.top + 2 + origin.y + 1, Graphics.TOP | Graphics.LEFT);
						} else {

							graphics.drawLine(imageRect.left + origin.x,
											  imageRect.top + 2 + origin.y, imageRect.right +
											  origin.x, imageRect.top + 2 +
											  origin.y);
							graphics.drawLine(imageRect.left + origin.x,
											  imageRect.top + 2 + origin.y, imageRect.left +
											  origin.x, imageRect.bottom - 2 +
											  origin.y);

							graphics.drawString("\u56fe\u7247\u52a0\u8f7d\u4e2d\u2026", imageRect.left + 1 + origin.x,
												imageRect.top + 1 + 2 + origin.y, Graphics.TOP | Graphics.LEFT);
						}
					} else {

						TreeNode parentNode = image.getParent();
						// Images under a selected type-202 or 203 parent are highlighted along
						// with it, since layout did not make them selectable.
						if (image.focused && highlightSelection ||
							parentNode != null && (parentNode.getType() == 202 ||
												   parentNode.getType() == 203) &&
							parentNode.focused && highlightSelection) {
							int color = graphics.getColor();
							graphics.setColor(highlightColor);
							graphics.drawRect(imageRect.left + origin.x - 2,
											  imageRect.top + 2 + origin.y - 2,
											  imageRect.right - imageRect.left + 3,
											  (imageRect.bottom - imageRect.top - 4) + 3);
							graphics.setColor(highlightTextColor);
							graphics.drawRect(imageRect.left + origin.x - 1,
											  imageRect.top + 2 + origin.y - 1,
											  imageRect.right - imageRect.left + 1,
											  (imageRect.bottom - imageRect.top - 4) + 1);
							graphics.setColor(color);

						}
						graphics.drawImage(img, imageRect.left + origin.x,
										   imageRect.top + 2 + origin.y, Graphics.TOP | Graphics.LEFT);
					}
					break;
				}

				case 207:
					paintInput(graphics, (InputNode) node);
					break;

				case 216:
					paintList(graphics, (SelectElement) node);

					drawChildren = false;

					break;

				case 218:
				case 303:
				case 304:
				case 305:
				case 306:
				case 307:
				case 308:
				case 309: {
					TextElement section = (TextElement) node;

					if (graphics == null || section == null) {

						throw new NullPointerException();
					}
					if (section.lines == null || section.lines.size() == 0) {

						break;
					}
					int color = graphics.getColor();
					Font font = graphics.getFont();
					int underline = 0;

					// The parent's type decides link colour and underline, or bold or small
					// font, for the text.
					switch (section.parent.type) {
						case 202:
							graphics.setColor(linkColor);
							underline = 1;
							break;

						case 203:
							graphics.setColor(linkColor);
							underline = 1;
							break;

						case 221:
							graphics.setFont(Font.getFont(font.getFace(), Font.STYLE_BOLD, font.getSize()));
							break;

						case 222:
							graphics.setFont(Font.getFont(font.getFace(), font.getStyle(), Font.SIZE_SMALL));
							break;

						default:
							break;
					}
					int isLink = 0;
					if (section.type == 303) {
						isLink = 1;
						graphics.setColor(linkColor);
						underline = 1;
					} else if (section.type == 304) {
						isLink = 1;
						graphics.setColor(linkColor);
						underline = 1;
					} else if (section.type == 306) {
						isLink = 1;
						graphics.setColor(linkColor);
						underline = 1;
					} else if (section.type == 309) {
						isLink = 1;
						graphics.setColor(linkColor);
						underline = 1;
					} else if (section.type == 307 || section.getType() == 308
							|| section.getType() == 305) {
						isLink = 1;
						graphics.setColor(linkColor);
						underline = 1;
					}
					int lineH = graphics.getFont().getHeight() + 4;
					int lineY = section.origin.y + origin.y + 2;

					char[] cs = (char[]) section.lines.elementAt(0);

					int lineX = section.origin.x + origin.x;
					// The underline sits one font height below the text top.
					int underlineY = lineH - 4;
					// Link sections highlight when selected themselves; other underlined text
					// highlights when its parent is selected.
					if (underline != 0 && (isLink != 0 && section.focused || isLink == 0 && section.getParent().focused) &&
						highlightSelection) {

						graphics.setColor(highlightColor);
						graphics.fillRect(lineX - 1, lineY - 2,
										  graphics.getFont().charsWidth(cs, 0, cs.length) + 1, lineH);
						graphics.setColor(highlightTextColor);

						graphics.drawChars(cs, 0, cs.length, lineX, lineY, Graphics.TOP | Graphics.LEFT);
						if (underline != 0) {
							graphics.drawLine(lineX, underlineY + lineY,
											  lineX + graphics.getFont().charsWidth(cs, 0, cs.length),
											  underlineY + lineY);
						}

						// Wrapped lines start at x = 0 in layout, so they are drawn from the
						// content's left edge.
						for (int idx = 1; idx < section.lines.size(); idx++) {
							char[] line = (char[]) section.lines.elementAt(idx);
							lineY += lineH;

							graphics.setColor(highlightColor);
							graphics.fillRect(bounds.left + 1, lineY - 2,
											  graphics.getFont().charsWidth(line, 0, line.length) + 1, lineH);
							graphics.setColor(highlightTextColor);

							graphics.drawChars(line, 0, line.length, bounds.left + 2, lineY, Graphics.TOP | Graphics.LEFT);
						}
					} else {
						graphics.drawChars(cs, 0, cs.length, lineX, lineY, Graphics.TOP | Graphics.LEFT);
						if (underline != 0) {
							graphics.drawLine(lineX, underlineY + lineY,
											  lineX + graphics.getFont().charsWidth(cs, 0, cs.length),
											  underlineY + lineY);
						}

						for (int idx = 1; idx < section.lines.size(); idx++) {
							char[] line = (char[]) section.lines.elementAt(idx);
							lineY += lineH;

							graphics.drawChars(line, 0, line.length, bounds.left, lineY, Graphics.TOP | Graphics.LEFT);
							if (underline != 0) {
								graphics.drawLine(bounds.left, underlineY + lineY,
												  bounds.left + graphics.getFont().charsWidth(line, 0, line.length),
												  underlineY + lineY);
							}
						}
					}

					graphics.setColor(color);
					graphics.setFont(font);
					break;
				}

				case 301:
					paintFold(graphics, (MoreElement) node);

					drawChildren = false;

					break;

				default:
					break;
			}

			/*
			 * draw the child nodes
			 */
			if (!drawChildren) {
				return;
			}
			int childCount = node.getChildCount();
			for (int i = 0; i < childCount; i++) {

				paintNode(graphics, node.getChild(i));
			}

		} catch (Exception ex) {
			// painting errors are ignored
		}
	}

	private void paintInput(Graphics graphics, InputNode input) {
		if (graphics != null && input != null) {

			ShortRect rect = new ShortRect();
			rect.left = (short) (input.bounds.left + origin.x);
			rect.right = (short) (input.bounds.right + origin.x);
			rect.top = (short) (input.bounds.top + origin.y);
			rect.bottom = (short) (input.bounds.bottom + origin.y);
			/*
			 * keep the box left of the scrollbar
			 */
			if (rect.right >= bounds.right) {
				rect.right = (short) (bounds.right - 4 - 1);
			}

			drawBox(graphics, rect, input.focused);

			char[] chars;
			if (input.text != null && input.text.length() != 0) {

				chars = input.text.toCharArray();

			} else if (input.name != null && input.name.length() > 0) {

				chars = input.name.toCharArray();

			} else {

				chars = new char[0];

			}
			// toCharArray returns a new array, so masking leaves input.text unchanged.
			if (input.inputType != null && input.inputType.equals("password") && chars != null && chars.length > 0) {

				for (int i = 0; i < chars.length; i++) {
					chars[i] = '*';
				}
			}
			drawText(graphics, rect, chars, input.focused);

			return;
		}
		throw new NullPointerException();
	}

	/**
	 * Shrinks rect by 2 px at top and bottom in place. A following drawText on the same rect
	 * insets by another 2 px.
	 */
	private void drawBox(Graphics graphics, ShortRect rect, boolean highlighted) {

		rect.top += 2;
		rect.bottom -= 2;

		int color = graphics.getColor();

		if (highlighted && highlightSelection) {

			graphics.setColor(highlightColor);
			graphics.fillRect(rect.left - 1, rect.top - 1,
							  rect.right - rect.left + 3, rect.bottom - rect.top + 3);
			graphics.setColor(highlightTextColor);
		} else {

			graphics.setColor(textColor);
		}
		graphics.drawLine(rect.left, rect.top, rect.left, rect.bottom);
		graphics.drawLine(rect.left, rect.top, rect.right, rect.top);
		graphics.drawLine(rect.right, rect.top, rect.right, rect.bottom);
		graphics.drawLine(rect.left, rect.bottom, rect.right, rect.bottom);

		graphics.setColor(color);
	}

	/**
	 * Shrinks rect by 2 px on each side in place. It draws as many leading chars as fit, with no
	 * ellipsis.
	 */
	private void drawText(Graphics graphics, ShortRect rect, char[] chars, boolean highlighted) {
		rect.left += 2;
		rect.right -= 2;
		rect.top += 2;
		rect.bottom -= 2;
		try {
			if (chars == null || chars.length <= 0) {
				return;
			}
			int color = graphics.getColor();

			if (highlighted && highlightSelection) {
				graphics.setColor(highlightTextColor);
			} else {
				graphics.setColor(textColor);
			}

			Font font = graphics.getFont();
			int avail = rect.right - rect.left;
			// Starts at twice the number of wide reference chars that fit, then drops chars until
			// the run fits. Example: 100 px at 12 px gives 16.
			int visibleCount = (avail << 1) / font.charWidth('\u56fd');
			if (chars.length < visibleCount) {

				visibleCount = chars.length;
			}

			/*
			 * how many chars fit the box
			 */
			while (font.charsWidth(chars, 0, visibleCount) > avail) {
				visibleCount--;
			}

			if (visibleCount > 0 && avail > 0) {

				graphics.drawChars(chars, 0, visibleCount, rect.left, rect.top + 2, Graphics.TOP | Graphics.LEFT);
				graphics.setFont(font);
				graphics.setColor(color);
				return;

			}
			graphics.setFont(font);
			graphics.setColor(color);

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private void paintList(Graphics graphics, SelectElement list) {

		if (graphics != null && list != null) {

			ShortRect rect = new ShortRect();
			rect.left = (short) (list.bounds.left + origin.x);
			rect.right = (short) (list.bounds.right + origin.x);
			rect.top = (short) (list.bounds.top + origin.y);
			rect.bottom = (short) (list.bounds.bottom + origin.y);
			/*
			 * keep the box left of the scrollbar
			 */
			if (rect.right >= bounds.right) {
				rect.right = (short) (bounds.right - 4 - 1);
			}
			// An unset selectedIndex shows the first item.
			if (list.selectedIndex == -1) {

				list.selectedIndex = 0;
			}
			drawBox(graphics, rect, list.focused);

			if (list.selectedIndex >= 0 && list.children.size() > list.selectedIndex) {

				String s = "";
				TreeNode item;
				if ((item = list.getChild(list.selectedIndex)) != null) {
					if (item.children.size() > 0) {
						s = ((TextElement) item.getChild(0)).text;
					}
				}

				if (s != null && s.length() > 0) {
					drawText(graphics, rect, s.toCharArray(), list.focused);
				}
			}

			int color = graphics.getColor();
			ShortRect arrowBox;
			// An 8 px box at the right edge with a downward triangle. The top edge and the tip sit
			// 10/23 of the height from the top and bottom; for a height of 23 that is 10 px.
			int height = (arrowBox = new ShortRect((short) (rect.right - 8), rect.top, rect.right,
							rect.bottom)).bottom - arrowBox.top;
			int width = arrowBox.right - arrowBox.left;

			graphics.setColor(0xc0c0c0);
			graphics.fillRect(arrowBox.left, arrowBox.top, width, height);
			graphics.setColor(0x404040);
			graphics.drawLine(arrowBox.left, arrowBox.top, arrowBox.left, arrowBox.bottom);
			graphics.drawLine(arrowBox.left, arrowBox.top, arrowBox.right, arrowBox.top);
			graphics.drawLine(arrowBox.right, arrowBox.top, arrowBox.right, arrowBox.bottom);
			graphics.drawLine(arrowBox.left, arrowBox.bottom, arrowBox.right, arrowBox.bottom);
			graphics.setColor(0);
			graphics.fillTriangle(arrowBox.left + width / 4, arrowBox.top + ((height * 10) / 23),
								  arrowBox.right - width / 4, arrowBox.top + ((height * 10) / 23),
								  arrowBox.left + width / 2, arrowBox.bottom - ((height * 10) / 23));
			graphics.setColor(color);

			return;
		}
		throw new NullPointerException();
	}

	private void drawScrollbar(Graphics graphics, int x, int y, int width, int height, int total, int offset) {

		// 8.8 fixed point: thumb = height * height / total, at least 8 px. Example: height 300,
		// total 900, offset 300 gives a 99 px thumb at y + 100.
		int thumbLen = total > height ? ((height << 8) / total * height) >> 8 : height;
		int thumbPos = total > height ? y + (((offset * height) << 8) / total >> 8) : y;
		if (thumbLen < 8) {

			thumbLen = 8;
		}

		int color = graphics.getColor();
		graphics.setColor(trackColor);
		graphics.drawLine(x, y, x, y + height);
		graphics.drawLine(x + 4, y, x + 4, y + height);

		graphics.setColor(thumbColor);
		graphics.fillRect(x + 1, thumbPos, 3, thumbLen);
		graphics.setColor(color);

		// handleClick reads these to tell clicks above and below the thumb apart.
		thumbTop = thumbPos;
		thumbHeight = thumbLen;
	}

	public final void setSelectable(boolean selectable) {
		this.selectable = selectable;
	}

	public final boolean isSelectable() {
		return selectable;
	}

	/**
	 * Nearest type-301 ancestor, not counting the node itself; null when there is none.
	 */
	private static MoreElement findFoldAncestor(TreeNode node) {

		if (node == null) {
			return null;
		}
		TreeNode ancestor;

		for (ancestor = node.parent; ancestor != null; ancestor = ancestor.parent) {

			if (ancestor.type == 301) {
				break;
			}
		}

		if (ancestor != null) {

			return (MoreElement) ancestor;
		}
		return null;
	}

	/**
	 * Always starts on a fresh row. iconRowBounds is the icon row, at least lineHeight tall.
	 * expandedBounds is the icon row joined with all children plus 4 px on the right. bounds is set
	 * to one of these depending on expanded. The next sibling starts at x = 0, 4 px below bounds.
	 */
	private ShortPoint layoutFold(Font normalFont, ShortRect r, MoreElement foldNode) {

		ShortRect cursor = new ShortRect(r.left, r.top, r.right, r.bottom);
		ShortPoint result = new ShortPoint();

		/*
		 * if it's not on an empty line, then add a line break
		 */
		if (cursor.right != 0) {

			cursor.right = 0;
			cursor.top = cursor.bottom;
			cursor.bottom += defaultFont.getHeight();
		}

		ShortRect extent;
		(extent = new ShortRect()).left = 0;
		extent.right = (short) (extent.left + MoreElement.collapsedIcon.getWidth() + 2);
		extent.top = cursor.top;
		extent.bottom = (short) (cursor.top + MoreElement.collapsedIcon.getHeight() + 4);

		if (extent.bottom < extent.top + lineHeight) {

			extent.bottom = (short) (extent.top + lineHeight);
		}

		ShortRect selectRect = new ShortRect(extent.left, extent.top, extent.right, extent.bottom);
		foldNode.iconRowBounds = selectRect;
		foldNode.iconRowBounds.left = selectRect.left;
		foldNode.iconRowBounds.right = selectRect.right;

		cursor.left = 0;
		cursor.right = 0;
		cursor.top = extent.bottom;
		cursor.bottom = (short) (extent.bottom + defaultFont.getHeight());

		for (int i = 0; i < foldNode.children.size(); i++) {

			TreeNode child = foldNode.getChild(i);
			result = layoutNode(normalFont, cursor, child);
			extent = unionRect(extent, child.bounds);

			cursor.right = result.x;
			cursor.top = result.y;
			cursor.bottom = child.bounds.bottom;
		}

		// extraHeight is the height added by opening the fold; paintFold shifts by this amount.
		extent.right += 4;
		foldNode.expandedBounds = extent;
		/*
		 * extraHeight stores the height difference between the open and the closed fold
		 */
		foldNode.extraHeight = foldNode.expandedBounds.bottom - foldNode.iconRowBounds.bottom;
		if (foldNode.expanded) {

			foldNode.setBounds(foldNode.expandedBounds);
		} else {

			foldNode.setBounds(foldNode.iconRowBounds);
		}

		result.x = 0;
		result.y = (short) (foldNode.bounds.bottom + 4);

		return result;
	}

	private void paintFold(Graphics graphics, MoreElement fold) {

		graphics.setColor(textColor);

		ShortRect selectRect = fold.iconRowBounds;
		Image icon;
		if (!fold.expanded) {
			icon = MoreElement.collapsedIcon;
		} else {
			icon = MoreElement.expandedIcon;
		}
		if (icon != null) {

			if (fold.focused && highlightSelection) {
				int color = graphics.getColor();
				graphics.setColor(linkColor);
				graphics.drawRect(selectRect.left + origin.x - 2, selectRect.top + 2 + origin.y - 2,
								  selectRect.right - selectRect.left + 3,
								  (selectRect.bottom - selectRect.top - 4) + 3);
				graphics.setColor(highlightTextColor);
				graphics.drawRect(selectRect.left + origin.x - 1, selectRect.top + 2 + origin.y - 1,
								  selectRect.right - selectRect.left + 1,
								  (selectRect.bottom - selectRect.top - 4) + 1);
				graphics.setColor(color);

			}
			graphics.drawImage(icon, selectRect.left + origin.x, selectRect.top + 2 + origin.y, Graphics.TOP | Graphics.LEFT);

		}

		String label;
		if (fold.expanded) {
			label = "\u9690\u85cf\u4fe1\u606f...";
		} else {
			label = "\u67e5\u770b\u66f4\u591a...";
		}
		char[] chars = label.toCharArray();

		ShortRect labelRect;
		(labelRect = new ShortRect()).left = (short) (selectRect.right + 2);
		labelRect.right = (short) (labelRect.left + defaultFont.charsWidth(chars, 0, chars.length));

		labelRect.top = selectRect.top;
		labelRect.bottom = (short) (labelRect.top + defaultFont.getHeight());

		graphics.drawChars(chars, 0, chars.length, labelRect.left + origin.x, labelRect.top + origin.y, Graphics.TOP | Graphics.LEFT);

		if (fold.expanded) {

			int size = fold.children.size();
			for (int i = 0; i < size; i++) {

				paintNode(graphics, fold.getChild(i));
			}

		}
		/*
		 * the fold was opened or closed: move everything below it
		 */
		if (fold.appliedExpanded != fold.expanded) {
			// A fold was opened or closed after layout. Instead of laying everything out again,
			// this grows or shrinks every ancestor by extraHeight and moves all later content.
			// Example: opening a fold with extraHeight 60 moves every following node down 60 and adds
			// 60 to rootHeight. appliedExpanded records the state already applied, so the shift
			// happens once per toggle.
			int shift;
			ShortRect target;

			if (fold.expanded) {
				shift = fold.extraHeight;
				target = fold.expandedBounds;
			} else {
				shift = -fold.extraHeight;
				target = fold.iconRowBounds;
			}

			fold.setBounds(target);

			TreeNode branch = fold;
			// For each ancestor, only the children after the branch that holds the fold are moved;
			// earlier siblings keep their places.
			for (TreeNode node = fold.parent; node != null; node = node.parent) {

				node.bounds.bottom += shift;
				boolean remains = false;
				for (int i = 0; i < node.children.size(); i++) {
					TreeNode child;
					if ((child = node.getChild(i)) == branch) {
						remains = true;
					} else if (remains) {

						shiftNode(child, shift);
					}

				}
				branch = node;
			}

			rootHeight += shift;

			fold.appliedExpanded = fold.expanded;
		}
	}

	/**
	 * Moves a subtree vertically; type-301 nodes move both their icon row and full rectangle.
	 */
	private void shiftNode(TreeNode node, int shift) {

		if (node.type != 301) {
			ShortRect nodeRect;

			if ((nodeRect = node.bounds) != null) {

				nodeRect.top += shift;
				nodeRect.bottom += shift;
			}
		} else {
			MoreElement fold;
			(fold = (MoreElement) node).iconRowBounds.top += shift;
			fold.iconRowBounds.bottom += shift;
			fold.expandedBounds.top += shift;
			fold.expandedBounds.bottom += shift;
		}

		if (node instanceof TextElement) {

			((TextElement) node).origin.y += shift;
		}

		for (int i = 0; i < node.children.size(); i++) {

			shiftNode(node.getChild(i), shift);
		}

	}

	/**
	 * A click in the 12 px strip at the scrollbar pages up above the thumb and down below it.
	 * Otherwise the first selectable node whose box (a fold's icon row, as an open fold's box
	 * holds its content) contains the point is selected. Clicking the node already selected sets
	 * selectedNodeTapped instead.
	 */
	public final boolean handleClick(int x, int y) {
		if (document == null) {
			return false;
		}

		if (HttpRequest.containsPoint(x, y, bounds.right - 4, bounds.top, 12, contentHeight)) {

			if (y >= bounds.top && y <= thumbTop) {

				scrollPageUp();
			} else if (y >= thumbTop + thumbHeight && y <= bounds.top + contentHeight) {

				scrollPageDown();
			}
			return true;

		}

		hitFound = false;
		hitNode = null;
		int hit = -1;

		for (int index = 0; index < document.focusableNodes.size(); index++) {

			TreeNode node = (TreeNode) document.focusableNodes.elementAt(index);
			ShortRect nodeRect = node.bounds;
			if (node.type == 301) {

				nodeRect = ((MoreElement) node).iconRowBounds;
			}

			short left = nodeRect.left;
			int top = nodeRect.top + 20 + scrollY;
			short right = nodeRect.right;
			int width = right - nodeRect.left;
			short bottom = nodeRect.bottom;
			int height = bottom - nodeRect.top;
			if (HttpRequest.containsPoint(x, y, left, top, width, height)) {

				hitNode = node;
				hitFound = true;
				hit = index;
				break;

			}

		}
		if (hitFound && hitNode != null && hit != -1) {

			if (hit == document.selectedIndex) {
				selectedNodeTapped = true;
			} else {
				if (document.focusedNode != null) {
					document.focusedNode.focused = false;
				}
				if (document.focusableNodes.size() > 0) {
					document.focusedNode = hitNode;
					document.selectedIndex = hit;
					document.focusedNode.focused = true;
				}
			}
			return true;
		}
		return false;
	}
}
