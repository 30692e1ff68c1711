/*
 * Draws framed menu widgets (tiled boxes, caption bars, and scrolling item lists with a scroll
 * bar) and runs a small menu state machine from key input. Scroll state (itemCount, firstVisible,
 * selectedIndex, holdTimer) is shared static state. initScroll sets it, and updateScroll or
 * handleScrollInput advance it once per frame using the same press-then-hold auto-repeat rule on
 * key mask 96, where mask 32 picks the backward direction. initMenuData must run before
 * setMenuMode, which picks the current item array and the mode to fall back to. updateMenuInput
 * then draws the active mode, and updateFrame consumes confirm and back presses. Drawing routines
 * often narrow the clip with drawRegion and pass the saved clip rectangle back afterwards.
 */
package unnamed;

public final class BfcArchive {

	private static byte[] colorData;
	private static short blockLoadStage = 0;
	
	private static int frameCounter2 = 0;
	private static short cursorRow2 = 0;
	private static short[][] glyphRows;
	private static int[] heightTable = new int[]{4, 5, 5, 5, 5, 5, 5, 3, 5, 0, 2, 4};
	public static int anchorY;
	public static int drawFlags;
	public static int flags;
	private static Sprite bufferA = new Sprite();
	private static Sprite bufferB = new Sprite();
	private static int fadeLevel;
	private static int downArrowH;
	private static Sprite[] blockGroups;
	private static Sprite[] blockCols;
	private static int[] columnSizes = new int[6];
	private static Sprite blockBase;
	private static short[] cellWidths;
	public static int animTick = 0;
	private static final int[] sinValues = new int[]{205525, 205375, 205260, 205163, 205077};
	private static final int[] cosValues = new int[]{270, 512, 627, 724, 809};
	private static String[] fontImageNames = new String[]{"fnt0.png","fnt1.png","fnt2.png","fnt3.png"};
	private static Image[] cachedFonts;
	private static byte[] glyphOffsets;
	private static byte[] fontMetrics;
	public static Sprite[] fontBitmaps;
	private static short[] charCache;
	private static short[] itemText;
	/**
	 * Per-slot caches for drawSlot and setSlot: slot 0 is the list title and slot n is visible row
	 * n - 1, so row + 1 must stay below 22.
	 */
	private static Sprite[] clipSlots = new Sprite[22];
	private static int[] slotHeightsCache = new int[22];
	private static int[] slotOffsets = new int[22];
	private static int[] borderSizes = new int[4];
	/**
	 * First item index drawn by drawScrollList; setMenuMode resets it to 0 and drawScrollList
	 * moves it so the selected item stays visible.
	 */
	private static int topIndex;
	private static int defaultStyle;
	private static int listBottom;
	public static int defaultLength;
	/**
	 * Entry k is what lookupIcon returns for id -13 - k, so ids -13 to -23 map onto it.
	 */
	private static short[] choiceValues = new short[11];
	public static Decoration leftArrow;
	public static Decoration rightArrow;
	public static Decoration cameraPos;
	private static int itemCount;
	private static int viewStart;
	private static int firstVisible;
	private static int pageRows;
	private static int selectedIndex;
	public static int scrollPosition;
	/**
	 * -1 disables auto-repeat until the next press; otherwise it counts elapsed frameDelta while
	 * the key is held.
	 */
	public static int holdTimer = 0;
	public static int activeMode;
	private static short[] menuItemsA;
	private static short[] menuItemsB;
	private static short[] menuItemsC;
	private static short[] currentItems;
	/**
	 * Mode that setMenuMode switches to when the back key (mask 4) is pressed.
	 */
	private static int pendingMode;
	private static short bufferSize;
	private static short[] codeBuffer;
	private static int frameDelta;
	/**
	 * Paired by index with iconIdsDown: a chosen entry equal to iconIdsDown[i] shows the text
	 * iconIdsUp[i].
	 */
	private static int[] iconIdsUp = new int[]{73, 86, 90, 88, 82, 80, 84, 78};
	private static int[] iconIdsDown = new int[]{72, 85, 89, 87, 81, 79, 83, 77};
	private static short[] frameIndex;
	private static int[] keyCodes = new int[]{16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30};
	private static boolean dirty2;
	public static final short[] keyTable;
	private static int loadMode;
	public static boolean debugEnabled;
	public static Canvas2 clipper;
	
	/**
	 * style 39 draws only the border frame, and style 4 draws the border frame plus the cap strip.
	 * Other styles draw the cap strip with a colour 0 outline and a colour 76 fill below it.
	 * Styles 2 and 3 also place the arrow or cameraPos decorations.
	 */
	private static void drawButtonFrame(int x, int y, int width, int height, int iconId, int style) {
		int frameOnly = style == 39?1:0;
		if(style == 4 || frameOnly != 0) {
			drawBorderFrame(x, y, width, height);
		}

		int clipX = clipper.getClipX();
		int clipY = clipper.getClipY();
		int clipW = clipper.getClipW();
		int clipH = clipper.getClipH();
		int capWidth = getExtentX(223, 0);
		int capHeight = getExtentY(223, 0);
		if(frameOnly == 0) {
			drawCommands(223, 0, x, y);
			drawCommands(223, 2, x + width - capWidth, y);
			// Clips to the gap between the two caps so the middle piece cannot paint over them;
			// for width 100 and capWidth 8 the gap starts at x + 8 and is 84 wide.
			drawRegion(x + capWidth, clipY, width - (capWidth << 1), clipH);
			drawCommands(223, 1, x + capWidth, y);
			// Passing the saved clip values back restores the clip for everything drawn later.
			drawRegion(clipX, clipY, clipW, clipH);
		}

		if(style != 4 && frameOnly == 0) {
			applyColor(0);
			drawPrimitive(x, y + capHeight, 1, height - capHeight);
			drawPrimitive(x + width - 1, y + capHeight, 1, height - capHeight);
			drawPrimitive(x, y + height - 1, width, 1);
			applyColor(76);
			drawPrimitive(x + 1, y + capHeight, width - 2, height - capHeight - 1);
		}

		if(iconId != -1) {
			int iconX = x + (width >> 1);
			// Subtraction binds before the shift, so this is (capHeight - font height) / 2;
			// capHeight 20 and height 10 place the icon 5 below y.
			int iconY = y + (capHeight - fontMetrics[0] >> 1);
			drawSpriteAt(lookupIcon(iconId), 0, iconX, iconY, 17);
		}

		if(style == 2) {
			int arrowY = y + 3;
			int leftX = x + 4;
			int rightX = x + width - 4;
			leftArrow.setPosition(leftX, arrowY);
			rightArrow.setPosition(rightX, arrowY);
		}

		if(style == 3) {
			int[] border;
			// The four entries are read afterwards as x offset, y offset, width and height of the
			// side box, once for the left side and mirrored for the right.
			findType2(border = borderSizes, 275, 0, 0);
			drawRegion(x + border[0], y + border[1], border[2], border[3]);
			cameraPos.setPosition(x, y);
			drawRegion(x + width - border[2] + border[0], y + border[1], border[2], border[3]);
			cameraPos.setPosition(x + width - border[2], y);
			drawRegion(clipX, clipY, clipW, clipH);
		}

	}
	
	/**
	 * Frame pieces are placed as corners 0, 2, 6, 4 and edges 1 (top), 3 (right), 5 (bottom), 7
	 * (left); corner size comes from piece 0, so all corners are treated as that size. fillColor
	 * -1 leaves the interior unpainted.
	 */
	public static void drawTiledBox(int x, int y, int width, int height, int frameId, int fillColor) {
		int clipX = clipper.getClipX();
		int clipY = clipper.getClipY();
		int clipW = clipper.getClipW();
		int clipH = clipper.getClipH();
		int edgeWidth = getExtentX(frameId, 0);
		int edgeHeight = getExtentY(frameId, 0);
		int innerX = x + edgeWidth;
		int rightX = x + width - edgeWidth;
		int innerWidth = width - (edgeWidth << 1);
		int innerY = y + edgeHeight;
		int bottomY = y + height - edgeHeight;
		int innerHeight = height - (edgeHeight << 1);
		drawCommands(frameId, 0, x, y);
		drawCommands(frameId, 2, rightX, y);
		drawCommands(frameId, 6, x, bottomY);
		drawCommands(frameId, 4, rightX, bottomY);
		// Clips to the band between top and bottom corners so the side pieces stop before the
		// lower corners.
		drawRegion(clipX, innerY, clipW, innerHeight);
		drawCommands(frameId, 7, x, innerY);
		drawCommands(frameId, 3, rightX, innerY);
		// Clips to the band between left and right corners so the top and bottom pieces stop
		// before the right corners.
		drawRegion(innerX, clipY, innerWidth, clipH);
		drawCommands(frameId, 1, innerX, y);
		drawCommands(frameId, 5, innerX, bottomY);
		drawRegion(clipX, clipY, clipW, clipH);
		if(fillColor != -1) {
			applyColor(fillColor);
			drawPrimitive(innerX, innerY, innerWidth, innerHeight);
		}

	}

	private static void drawSmallFrame(int x, int y, int width, int height) {
		drawTiledBox(x, y, width, height, 215, 1);
	}

	private static void drawHeaderBar(int x, int width, int height) {
		drawTiledBox(x, 3, width, 19, 221, 81);
	}

	private static void drawBorderFrame(int x, int y, int width, int height) {
		drawTiledBox(x, y, width, height, 216, 76);
	}

	private static void drawOutlineBox(int x, int y, int width, int height) {
		applyColor(77);
		drawRect(x, y, width - 1, height - 1);
		applyColor(73);
		drawPrimitive(x + 1, y + 1, width - 2, 1);
		drawPrimitive(x + 1, y + 2, 1, height - 3);
		applyColor(74);
		drawPrimitive(x + 2, y + 2, width - 3, height - 3);
	}

	public static int drawSeparator(int x, int y, int titleId) {
		// The frame spans y -3 to -3 + 28 = 25, the height returned to the caller.
		drawBorderFrame(4, -3, 200, 28);
		drawHeaderBar(7, 194, 19);
		drawIconAt(titleId, 0, 104, 14, 3);
		return 25;
	}

	private static int drawCaptionBar(int x, int width, int titleId, int subtitleId) {
		// The frame spans y -3 to -3 + 47 = 44, which is returned.
		drawBorderFrame(x, -3, width, 47);
		int innerWidth = width - 6;
		// Shift binds after subtraction, so the inner bar is centred: (width - innerWidth) >> 1 is
		// 3.
		x += width - innerWidth >> 1;
		drawHeaderBar(x, innerWidth, 19);
		drawIconAt(titleId, 0, x + (innerWidth >> 1), 14, 3);
		drawSmallFrame(x, 25, innerWidth, 16);
		if(subtitleId != -1) {
			drawIconAt(subtitleId, 0, x + (innerWidth >> 1), 34, 3);
		}

		return 44;
	}

	// ids below -12 refer to an entry of choiceValues; the value 4 there means no icon
	private static Sprite lookupIcon(int id) {
		if(id >= -12) {
			return textSlot(id);
		} else {
			short mapped;
			// For id -13 this reads choiceValues[0], the value stored by drawTextLine or
			// showMessageLine.
			if((mapped = choiceValues[-13 - id]) == 4) {
				return null;
			} else {
				return textSlot(mapped);
			}
		}
	}
	
	/**
	 * selected -1 makes updateScroll move the window (firstVisible) instead of a selection.
	 * pageRows -1 keeps updateScroll returning false.
	 */
	public static void initScroll(int count, int start, int selected) {
		itemCount = count;
		viewStart = start;
		firstVisible = 0;
		pageRows = -1;
		selectedIndex = selected;
	}

	/**
	 * Returns true only when selectedIndex changes, so in window mode (selectedIndex -1) it stays
	 * false even when firstVisible moves.
	 */
	public static boolean updateScroll() {
		if(pageRows == -1) {
			return false;
		} else {
			int previous = selectedIndex;
			int position;
			if(selectedIndex == -1) {
				position = firstVisible;
			} else {
				position = selectedIndex;
			}

			int elapsed = frameDelta;
			boolean backward = false;
			boolean step = false;
			// A fresh press steps once at once and restarts the hold timer; a release sets the
			// timer to -1 so holding does not repeat until the next press.
			if(isPressed(96)) {
				holdTimer = 0;
				step = true;
				backward = isPressed(32);
			} else if(isReleased(96)) {
				holdTimer = -1;
			}

			// auto-repeat once the key has been held long enough
			if(isHeld(96) && holdTimer >= 0) {
				// After 250 units of accumulated frameDelta, every further held frame steps once.
				if(holdTimer >= 250) {
					step = true;
					backward = isHeld(32);
				}

				holdTimer += elapsed;
			}

			if(step) {
				position += backward ? -1 : 1;
			}

			if(selectedIndex == -1) {
				// Keeps the window inside the list: with 10 items and 4 rows firstVisible stays in
				// 0..6. The outer max gives 0 when there are fewer items than rows.
				firstVisible = Math.max(0, Math.min(position, itemCount - pageRows));
			} else {
				// Selection wraps: with 5 items, stepping back from 0 gives -1, then 4.
				if(position < 0) {
					position += itemCount;
				} else if(position >= itemCount) {
					position -= itemCount;
				}

				selectedIndex = Math.max(0, Math.min(position, itemCount - 1));
			}

			if(previous != selectedIndex) {
				return true;
			} else {
				return false;
			}
		}
	}

	public static int getViewLength() {
		return itemCount;
	}

	public static int getScrollOffset() {
		return firstVisible;
	}

	public static int getSelectedRow() {
		return selectedIndex;
	}
	
	public static void drawCursorAt(int x, int y, int width) {
		applyColor(75);
		drawPrimitive(x, y, width, 1);
	}

	/**
	 * The first visible row has a top line inset by one pixel on each side. A row reaching bottom
	 * is cut off there and its last line is inset instead. Other rows fill from y + 1.
	 */
	public static void drawRowEntry(int x, int y, int width, int height, int bottom, int color, int row) {
		if(row == firstVisible) {
			applyColor(color);
			drawPrimitive(x + 1, y, width - 2, 1);
			drawPrimitive(x, y + 1, width, height - 1);
		} else if(y + height >= bottom) {
			applyColor(color);
			// The fill ends at bottom - 2 so the inset line drawn next lands on bottom - 1.
			drawPrimitive(x, y + 1, width, bottom - y - 1 - 1);
			drawPrimitive(x + 1, y + bottom - y - 1, width - 2, 1);
		} else {
			applyColor(color);
			drawPrimitive(x, y + 1, width, height - 1);
		}

	}

	public static void drawTextLine(int textId, int value) {
		// The value becomes choiceValues[0], which lookupIcon returns for id -13.
		choiceValues[0] = (short)value;
		measureOrDraw(textId, 0, defaultLength);
	}

	public static void selectFirstMenu() {
		drawMessage(1);
	}

	public static void showMessageLine(int textId, int value, boolean resetScroll) {
		choiceValues[0] = (short)value;
		measureOrDraw(textId, 0, defaultStyle);
		if(resetScroll) {
			scrollPosition = 0;
		}
	}

	public static void selectSecondMenu() {
		drawMessage(2);
	}

	public static void handleScrollInput() {
		// Scrolling only happens when charCache[0] exceeds listBottom; scrollPosition then stays
		// in 0..charCache[0] - listBottom, for example 0..18 for 30 and 12.
		if(charCache[0] > listBottom) {
			int elapsed = frameDelta;
			boolean backward = false;
			boolean step = false;
			// Same press and hold repeat rule as updateScroll, sharing holdTimer.
			if(isPressed(96)) {
				holdTimer = 0;
				step = true;
				backward = isPressed(32);
			} else if(isReleased(96)) {
				holdTimer = -1;
			}

			if(isHeld(96) && holdTimer >= 0) {
				if(holdTimer >= 250) {
					step = true;
					backward = isHeld(32);
				}

				holdTimer += elapsed;
			}

			if(step) {
				if(backward) {
					scrollPosition = Math.max(0, scrollPosition - 1);
				} else {
					scrollPosition = Math.min(scrollPosition + 1, charCache[0] - listBottom);
				}
			}

		}
	}

	public static void drawItemList(short[] items, int options) {
		drawScrollList(items, options, (Sprite[])null);
	}

	/**
	 * items[0] is the count, items[1] the title text, items[2] the selected index, and entries
	 * start at items[5]. Option bits: 1 adds a 4 px border, 2 and 4 dock left or right inside
	 * Engine2.clipRect, 8 places the box at x 3, 16 removes the header, and 32 switches border and
	 * highlight colours. With labels the rows draw those sprites instead of text.
	 */
	private static void drawScrollList(short[] items, int options, Sprite[] labels) {
		byte fontHeight = fontMetrics[0];
		byte lineHeight = fontMetrics[0];
		byte selectedHeight = lineHeight;
		// Rows are 1.25 font heights; a height of 12 gives 15.
		int rowHeight = lineHeight + (lineHeight >> 2);
		short count = items[0];
		short selected = items[2];
		int border = (options & 1) != 0?4:0;
		int docked;
		int boxWidth;
		if((docked = (options & 6) != 0?1:0) != 0) {
			boxWidth = 104;
		} else if((options & 8) != 0) {
			boxWidth = 104;
		} else {
			boxWidth = 197;
		}

		int headerHeight = (options & 16) == 0?rowHeight:0;
		// Example with rowHeight 15 and border 4: headerSpace is 15 + 8 + 2 = 25, so capacity is
		// (191 - 25) / 15 = 11 rows.
		int headerSpace = headerHeight > 0?headerHeight + ((border << 1) + 2):0;
		int viewBottom = Engine.viewHeight - 2;
		int availableHeight = docked != 0 && Engine.viewHeight > 0?viewBottom:191;
		int capacity = (availableHeight - headerSpace) / rowHeight;
		int visibleRows = Math.min(capacity, count);
		// Scrolls just enough to show the selection: selected 14 with capacity 11 and topIndex 0
		// sets topIndex to 4.
		if(selected < topIndex) {
			topIndex = selected;
		} else if(selected >= topIndex + capacity) {
			topIndex = selected + 1 - capacity;
		}

		int firstRow = topIndex;
		int boxHeight = headerHeight + visibleRows * rowHeight + (border << 1) + 2 + 1;
		int boxX;
		if((options & 2) != 0) {
			boxX = Engine2.clipRect.getX() + 3;
		} else if((options & 4) != 0) {
			boxX = Engine2.clipRect.getX() + Engine2.clipRect.getWidth() - boxWidth - 3;
		} else if((options & 8) != 0) {
			boxX = 3;
		} else {
			// Centres the box horizontally within 208; the vertical position below centres it
			// within 193 or the docked height.
			boxX = 208 - boxWidth >> 1;
		}

		int boxY;
		if(docked != 0) {
			boxY = availableHeight - boxHeight >> 1;
		} else {
			boxY = 193 - boxHeight >> 1;
		}

		if(border != 0) {
			int borderColor = 61;
			if((options & 32) != 0) {
				borderColor = 76;
			}

			// The outer rectangle is drawn in colour 77, then four strips of border - 1 thickness
			// inside it. The box then shrinks by the border on every side, so later drawing stays
			// inside.
			applyColor(77);
			drawRect(boxX, boxY, boxWidth, boxHeight);
			applyColor(borderColor);
			int thickness = border - 1;
			int innerHeight = boxHeight - 1;
			int innerWidth = boxWidth - 1;
			int innerY = boxY + 1;
			int innerX = boxX + 1;
			int sideHeight = innerHeight - thickness - thickness;
			drawPrimitive(innerX, innerY, innerWidth, thickness);
			drawPrimitive(innerX, innerY + innerHeight - thickness, innerWidth, thickness);
			drawPrimitive(innerX, innerY + thickness, thickness, sideHeight);
			drawPrimitive(innerX + innerWidth - thickness, innerY + thickness, thickness, sideHeight);
			boxX += border;
			boxY += border;
			boxWidth -= border << 1;
			boxHeight -= border << 1;
		}

		int scrollable = visibleRows != count?1:0;
		int textX = boxX + 3;
		// A scrolling list gives up 9 more pixels for the scroll bar; otherwise the text area
		// widens by 1.
		int textWidth = boxWidth - 6 + (scrollable != 0?-9:1);
		int centerX = textX + (textWidth >> 1);
		applyColor(76);
		drawPrimitive(boxX, boxY, boxWidth, boxHeight);
		applyColor(77);
		drawRect(boxX, boxY, boxWidth, boxHeight);
		if((options & 16) == 0) {
			int lineY = boxY + headerHeight;
			int titleY = (headerHeight - selectedHeight >> 1) + boxY;
			if(fontHeight == selectedHeight) {
				++titleY;
			} else {
				--titleY;
			}

			drawPrimitive(boxX, lineY, boxWidth, 1);
			drawSlot(0, items[1], 0, boxX + 3, titleY, boxWidth - 6, 17);
		}

		if(scrollable != 0) {
			drawScrollBar(boxX + boxWidth - getScrollBarWidth(), boxY + headerHeight + 2, boxHeight - headerHeight - 4, firstRow, visibleRows, count, false);
		}

		// With border 4 rows start 2 below the header line (4 + 1 - 3); with no border they start
		// right at it.
		int rowY = boxY + headerHeight + border + 1 - ((border >> 1) + 1);
		if(docked != 0) {
			++rowY;
		}

		for(int row = 0; row < visibleRows; ++row) {
			int index = firstRow + row;
			int textOffset = (rowHeight - fontHeight >> 1) + 1;
			short textId = -1;
			if(labels == null) {
				// Without labels, row text ids come from items after the five header entries.
				textId = items[index + 5];
			}

			// Text ids 195 and 196 are drawn without a highlight even when selected.
			if(selected == index && textId != 195 && textId != 196) {
				textOffset = (rowHeight - selectedHeight >> 1) + 1;
				if(fontHeight != selectedHeight) {
					textOffset -= selectedHeight - fontHeight + 1;
				}

				int highlightY = rowY;
				// Highlight is a colour 1 block with option 32, a colour 77 block when docked, and
				// otherwise a three-tone bar of 62, 63 and 64.
				if((options & 32) != 0) {
					applyColor(1);
					drawPrimitive(textX, highlightY, textWidth, rowHeight);
				} else if(docked != 0) {
					applyColor(77);
					drawPrimitive(textX, highlightY + 1, textWidth, rowHeight);
				} else {
					applyColor(62);
					drawPrimitive(textX, highlightY, textWidth, 1);
					applyColor(63);
					drawPrimitive(textX, highlightY + 1, textWidth, rowHeight - 2);
					applyColor(64);
					drawPrimitive(textX, highlightY + rowHeight - 1, textWidth, 1);
				}
			}

			int lineTop = rowY;
			if(docked != 0) {
				++lineTop;
			}

			int pairedId;
			if((pairedId = Engine2.lookupBitmap(textId)) != -1) {
				// two texts drawn side by side, centred together in the row
				int firstWidth = stringWidth(textId, 0) + glyphOffsets[0];
				int firstX = centerX - (firstWidth + stringWidth(pairedId, 0) >> 1);
				int secondX = firstX + firstWidth;
				drawIconAt(textId, 0, firstX, lineTop + textOffset, 20);
				drawIconAt(pairedId, 0, secondX, lineTop + textOffset, 20);
			} else if(textId != -1) {
				if(selected == index) {
					// Only the selected row goes through drawSlot, using slot row + 1 since slot 0
					// holds the title.
					drawSlot(row + 1, textId, 0, textX, lineTop + textOffset, textWidth, 17);
				} else {
					drawCentered(textId, textX, lineTop + textOffset, textWidth);
				}
			} else {
				Sprite label = labels[index];
				if(selected == index) {
					int labelY = lineTop + textOffset;
					int slot = row + 1;
					if(clipSlots[slot] != null && !clipSlots[slot].equals(label) && slotHeightsCache[slot] != spriteWidth(label, 0)) {
						setSlot(slot, 0, label);
					}

					// Rebuilds the slot cache when it is empty or its cached width no longer
					// matches the label's width.
					if(clipSlots[slot] == null || slotHeightsCache[slot] != spriteWidth(label, 0)) {
						setSlot(slot, 0, label);
					}

					if(slotHeightsCache[slot] <= textWidth) {
						drawSpriteAt(label, 0, textX + (textWidth >> 1), labelY, 17);
					} else {
						// too wide for the row: draw it twice, shifted by the slot offset, inside a clip
						int clipX = clipper.getClipX();
						int clipY = clipper.getClipY();
						int clipW = clipper.getClipW();
						int clipH = clipper.getClipH();
						drawRegion(textX, clipY, textWidth, clipH);
						drawSpriteAt(label, 0, textX - slotOffsets[slot], labelY, 20);
						// The second copy follows the first after a 20 px gap; a label 150 wide
						// with offset 30 is drawn at textX - 30 and textX + 140.
						drawSpriteAt(label, 0, textX - slotOffsets[slot] + slotHeightsCache[slot] + 20, labelY, 20);
						drawRegion(clipX, clipY, clipW, clipH);
					}
				} else {
					drawSpriteFrame(label, 0, textX, lineTop + textOffset, textWidth, 17);
				}
			}

			rowY += rowHeight;
		}

	}

	/**
	 * first, visible and total are in rows. The bar sits 3 px right of x, with each arrow set
	 * apart from the track by a 3 px gap. framed adds top, bottom and right lines around it.
	 */
	private static void drawScrollBar(int x, int y, int height, int first, int visible, int total, boolean framed) {
		x += 3;
		int arrowHeight = getExtentY(240, 0);
		int trackY = y + arrowHeight + 1 + 2;
		// Shift binds last, so the track loses (arrowHeight + 3) * 2.
		int trackHeight = height - (arrowHeight + 1 + 2 << 1);
		int upFrame;
		int downFrame;
		int thumbFrame;
		int thumbY;
		int thumbHeight;
		// If everything fits, arrows and thumb use frame 0 and the thumb fills the track.
		if(visible >= total) {
			upFrame = 0;
			downFrame = 0;
			thumbFrame = 0;
			thumbY = trackY;
			thumbHeight = trackHeight;
		} else {
			upFrame = first > 0?1:0;
			downFrame = first + visible < total?1:0;
			thumbFrame = 2;
			// Thumb height follows the visible share with an 18 px minimum. For track 100, visible
			// 10 and total 40 it is 25, and a first row of 15 puts it 75 * 15 / 30 = 37 below the
			// track top. The divisor total - visible is positive in this branch.
			thumbHeight = Math.max(18, trackHeight * visible / total);
			if(trackHeight - 18 <= total / (visible + 1) + 1) {
				thumbHeight /= 2;
			}

			thumbY = trackY + (trackHeight - thumbHeight) * first / (total - visible);
		}

		int upY = y + 2;
		int downY = y + height - 2 - arrowHeight;
		drawCommands(240, upFrame, x, upY);
		drawCommands(239, downFrame, x, downY);
		if(thumbFrame == 2) {
			drawSliderTrack(x, trackY, trackHeight, 1);
		}

		drawSliderTrack(x, thumbY, thumbHeight, thumbFrame);
		if(framed) {
			x -= 2;
			int frameWidth = getExtentX(243, 0) + 4;
			applyColor(77);
			drawPrimitive(x, y, frameWidth, 1);
			drawPrimitive(x, y + height - 1, frameWidth, 1);
			drawPrimitive(x + frameWidth, y, 1, height);
		}

	}

	/**
	 * The top and bottom caps come from pieces 242 and 241, and piece 243 is clipped to the space
	 * between them. The first clip keeps the caps inside y..y + height.
	 */
	private static void drawSliderTrack(int x, int y, int height, int frame) {
		int topHeight = getExtentY(242, frame);
		int bottomHeight = getExtentY(241, frame);
		int clipX = clipper.getClipX();
		int clipY = clipper.getClipY();
		int clipW = clipper.getClipW();
		int clipH = clipper.getClipH();
		drawRegion(clipX, y, clipW, height);
		drawCommands(242, frame, x, y);
		drawCommands(241, frame, x, y + height - bottomHeight);
		drawRegion(clipX, y + topHeight, clipW, height - (topHeight + bottomHeight));
		drawCommands(243, frame, x, y + topHeight);
		drawRegion(clipX, clipY, clipW, clipH);
	}

	private static int getScrollBarWidth() {
		// The 6 extra pixels cover the 3 px shift drawScrollBar applies plus a matching margin.
		return getExtentX(243, 0) + 6;
	}
	
	// moves current toward target by (distance * factor >> shift), at least one step, never past it
	public static int approachValue(int current, int target, int factor, int shift) {
		// Example with factor 1 and shift 2: 0 toward 100 moves 25, and 99 toward 100 gives a step
		// of 0, replaced by 1. An arithmetic shift makes -3 >> 2 equal -1, so negative steps are
		// not lost. With factor 8 and distance 10 the step of 20 is cut to 10.
		if(current != target) {
			int distance;
			int step;
			if((step = (distance = target - current) * factor >> shift) == 0) {
				step = signum(distance);
			} else if(distance > 0 && current + step > target || distance < 0 && current + step < target) {
				step = distance;
			}

			current += step;
		}

		return current;
	}

	public static int getBufferSize() {
		return bufferSize;
	}

	/**
	 * Must run before setMenuMode or updateFrame, which read these arrays. menuItemsB is copied
	 * after the first four entries, so it is menuItemsA without the later entries 3 and 67. Its
	 * length, mainItems[0] + 5, is the count plus the five header entries.
	 */
	public static void initMenuData() {
		bufferSize = 13;
		short[] mainItems = new short[12];
		Engine2.fillRow(mainItems, 41, bufferSize);
		Engine2.appendItem(mainItems, 61);
		Engine2.appendItem(mainItems, 63);
		Engine2.appendItem(mainItems, 64);
		Engine2.appendItem(mainItems, 65);
		menuItemsB = new short[mainItems[0] + 5];
		Engine2.copyRow(menuItemsB, mainItems);
		Engine2.appendItem(mainItems, 3);
		Engine2.appendItem(mainItems, 67);
		menuItemsA = mainItems;
		short[] optionItems = new short[15];
		Engine2.fillRow(optionItems, 42, bufferSize);
		Engine2.appendItem(optionItems, 72);
		Engine2.appendItem(optionItems, 85);
		Engine2.appendItem(optionItems, 89);
		Engine2.appendItem(optionItems, 87);
		menuItemsC = optionItems;
		// -1 makes the next setMenuMode reset the selected index of the list it opens.
		activeMode = -1;
	}

	/**
	 * Picks the list drawn and read by updateFrame, the back target (pendingMode) and the palette
	 * range passed to Engine2.setPalette. Unknown modes, including -1, clear the list and the back
	 * target.
	 */
	public static void setMenuMode(int mode) {
		short[] items = null;
		int nextMode = -1;
		int paletteStart = 4;
		int paletteLength = 16;
		topIndex = 0;
		switch(mode) {
		case 0:
			items = menuItemsA;
			break;
		case 1:
			items = menuItemsB;
			break;
		case 2:
			paletteLength = 256;
			paletteStart = 512;
			nextMode = 0;
			// Mode 2 shows text 68 with value 67 and goes back to mode 0.
			drawTextLine(68, 67);
			break;
		case 3:
			items = menuItemsC;
			break;
		case 4:
			paletteLength = 0;
			nextMode = 3;
			break;
		case 5:
			paletteLength = 0;
			nextMode = -1;
			break;
		case 6:
			paletteStart = 32768;
			paletteLength = 16384;
			frameIndex[2] = (short)Engine2.nextSeed();
			break;
		default:
			break;
		}

		// The selection is reset only when entering from no menu, so switching between menus keeps
		// each list's selection.
		if(activeMode == -1 && items != null) {
			items[2] = 0;
		}

		currentItems = items;
		pendingMode = nextMode;
		Engine2.setPalette(paletteStart, paletteLength);
		activeMode = mode;
	}

	/**
	 * All lists are drawn with option 1, a bordered box centred on screen; modes 4 and 5 draw
	 * message 2 instead, and mode 2 draws message 1.
	 */
	public static void updateMenuInput() {
		switch(activeMode) {
		case -1:
			return;
		case 0:
			drawScrollList(menuItemsA, 1, (Sprite[])null);
			return;
		case 1:
			drawScrollList(menuItemsB, 1, (Sprite[])null);
			return;
		case 2:
			selectFirstMenu();
			return;
		case 3:
			drawScrollList(menuItemsC, 1, (Sprite[])null);
			return;
		case 4:
		case 5:
			selectSecondMenu();
			return;
		default:
			return;
		}

	}

	public static void updateFrame() {
		if(activeMode != 4 && activeMode != 5) {
			// In mode 2, a busy Engine2 resets the engine state, draws menu frame 41 and closes
			// the menu. The list is then null, so the confirm block below is skipped.
			if(activeMode == 2 && Engine2.isBusy()) {
				Engine2.resetState();
				Engine2.clearPending();
				Engine2.refreshView();
				Engine2.flushQueue();
				Engine2.resetTimers();
				drawMenuFrame(41);
				setMenuMode(-1);
			}
		} else {
			handleScrollInput();
		}

		if(currentItems != null) {
			if(isPressed(1) || Engine2.isBusy()) {
				// The chosen entry is read from items[5 + selected].
				int entry = 5 + currentItems[2];
				short choice = currentItems[entry];
				int index = 0;
				int length = iconIdsDown.length;

				while(true) {
					if(index >= length) {
						switch(choice) {
						case 3:
							setMenuMode(6);
							break;
						case 61:
							if(!InputHandler.menuOpen) {
								InputHandler.menuOpen = true;
								InputHandler.reset();
								if(loadMode == 1) {
									InputHandler.setKeyState(0, 1);
								} else {
									InputHandler.setKeyState(0, 1);
								}
							} else {
								Engine2.setFocus(-1);
								InputHandler.menuOpen = false;
							}
							break;
						case 62:
							debugEnabled = !debugEnabled;
							debugPrint(420);
							Engine2.refreshView();
							break;
						case 63:
							Engine2.gridVisible = !Engine2.gridVisible;
							Engine2.refreshView();
							break;
						case 64:
							Engine2.hudVisible = !Engine2.hudVisible;
							Engine2.refreshView();
							break;
						case 65:
							Engine2.showPath = !Engine2.showPath;
							Engine2.refreshView();
							break;
						case 67:
							setMenuMode(2);
							break;
						default:
							break;
						}
						break;
					}

					// Entries found in iconIdsDown (such as 85 from menuItemsC) show the paired
					// iconIdsUp text (86) with the entry as its value, then enter mode 4, whose
					// back target is mode 3.
					if(choice == iconIdsDown[index]) {
						showMessageLine(iconIdsUp[index], iconIdsDown[index], true);
						setMenuMode(4);
						break;
					}

					++index;
				}

				// Key state is reset after any confirm, so the same press is not handled twice.
				resetKeys();
				advanceKeys();
			} else {
				Engine2.applyRows(currentItems);
			}
		}

		// Back or a pending Engine2 update returns to pendingMode, which is -1 (closed) for the
		// top menus.
		if(isPressed(4) || Engine2.hasPendingUpdate()) {
			setMenuMode(pendingMode);
		}

	}
}
