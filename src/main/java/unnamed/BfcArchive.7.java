/*
 * Runs a menu scene's state machine and draws its screens. changeState does per-state setup
 * whenever currentState changes. layoutItems and setItemIndex turn the selected list entry and its
 * option into archive values and 16.16 scroll targets, and drawItemList renders the list, the
 * option strip and the cursor preview from that shared static state. selectItem copies a stored
 * record into archive slots 0 to 9 and sets the two flags that make layoutItems skip entries and
 * drawItemList grey them out. enter and setPhase start a level or battle, and refreshSlot compares
 * progress before and after an update to choose unlocks and a message.
 */
package unnamed;

public final class BfcArchive {
	private static byte[] colorData;
	private static byte[][] shapeTables;
	private static int bank;
	/**
	 * Two values are checked in changeState: case 6 sets this to 13, and case 7 sets it to 18 and
	 * uses 18 to tell whether its reset has already run.
	 */
	private static short blockLoadStage = 0;
	private static int arrowOffset2 = 0;
	private static int menuIndex2 = 0;
	private static short cursorRow2 = 0;
	private static int cursorIndex = 0;
	private static int frameCounter = 0;
	private static short[][] glyphRows;
	private static int[] charWidths = {6, 8, 8, 8, 8, 8, 8, 4, 8, 0, 1, 6};
	public static int drawFlags;
	public static boolean downHeld;
	private static int cursorRow;
	private static int cursorCol;
	private static int listWidth;
	private static Sprite bufferA = new Sprite();
	private static short[] paletteBuffer;
	private static int animPhase;
	private static Sprite[] blockGroups;
	private static int phase;
	private static int progress;
	private static Sprite blockBase;
	private static short[] cellWidths;
	/**
	 * Only values 0 and 6 are compared in the code here; mode 6 is reset to 0 after one forwarded
	 * key in handleInput.
	 */
	public static int menuValue = 0;
	private static final int[] layoutTable;
	private static String[] fontFiles = {"fnt0.rff", "fnt1.rff", "fnt2.rff", "fnt3.rff"};
	private static String[] fontImageNames = {"fnt0.png", "fnt1.png", "fnt2.png", "fnt3.png"};
	private static Object[] cachedObjects;
	private static FontImage[] cachedFonts;
	private static byte[] inputStates;
	private static byte[] frameTable;
	private static Sprite[] spriteSlots = new Sprite[10];
	private static short[][] textRows;
	public static int footerY;
	public static int itemSpacing;
	public static Decoration leftArrow;
	public static Decoration rightArrow;
	public static int menuMode;
	private static short bufferSize;
	/**
	 * The state id last passed to changeState; the previous value drives the choice of setup in
	 * cases 10 and 13.
	 */
	private static int currentState = 0;
	/**
	 * Set to 5 when a confirming key in handleInput does not just close mode 6.
	 */
	private static int exitCountdown = 0;
	private static short[] codeBuffer;
	private static int[] boundsBuffer = new int[4];
	private static short[] frameIndex;
	private static Sprite[] frameBlocks;
	private static Decoration cursorSprite;
	private static int cursorAnimId;
	/**
	 * Menu entry ids, in list order. Rows are laid out by index into this array, and 583, 586 and
	 * 589 are the entries that can be disabled.
	 */
	private static short[] itemIds = {578, 579, 580, 581, 582, 583, 584, 585, 586, 587, 588, 589, 590};
	private static int[] redLevels = new int[32];
	private static int[] greenLevels = new int[32];
	private static Decoration listMenu;
	private static Decoration listView;
	private static int itemSelection;
	/**
	 * listScroll and listScrollTarget are 16.16 fixed-point vertical offsets of the entry list;
	 * drawing uses only the integer part (>> 16).
	 */
	private static int listScroll;
	private static int listScrollTarget;
	/**
	 * Archive slot written by setItemIndex for the current entry, or -1 when the entry stores no
	 * value.
	 */
	private static int activeIndexSlot;
	/**
	 * Renderer sprite-frame slot whose colors fill the option strip, or -1 when the strip shows
	 * image frames instead.
	 */
	private static int activeItemSlot;
	/**
	 * optionScroll and optionScrollTarget are 16.16 horizontal offsets of the option strip.
	 */
	private static int optionScroll;
	private static int optionScrollTarget;
	private static int selectionImage;
	private static int selectedImageId;
	private static int unselectedImageId;
	private static int rowIndex;
	/**
	 * Inclusive index range drawn in the option strip; firstVisibleIndex is 1 for entries 586 and
	 * 589, so their option 0 is never shown.
	 */
	private static int firstVisibleIndex;
	private static int lastVisibleIndex;
	/**
	 * soundEnabled and vibrationEnabled are true when record bytes 10 and 11 are zero, or when
	 * option 0 is picked for entries 585 and 588.
	 */
	private static boolean soundEnabled;
	private static boolean vibrationEnabled;
	private static boolean extraEnabled;
	private static int[] bounceTable = {11, 12, 13, 14, 15, 14, 13, 12, 11};
	private static int[] keyCodes = {16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30};
	private static int[] colTable = {31, 32, 33, 34, 35, 36, 37, 38, 39};
	private static int caretIndex;
	/**
	 * Compared against 750 ms periods in drawStatus to blink the caret.
	 */
	private static int caretTimer;
	private static int caretMove;
	public static Sprite editText;
	private static Dialog currentScreenState = null;
	private static Object[] dialogContent = new Object[5];
	private static boolean firstFrame = true;
	private static boolean showMoreGames = false;
	public static boolean bonusUnlocked;
	public static Target activeTarget;
	public static int phase2;
	public static int currentPhase;
	private static int startLevel;
	private static boolean introPlayed;
	private static int penaltyCounter;
	private static boolean dirty2;
	public static int scoreThreshold;
	public static ClipContext clipper;

	/**
	 * The previous state is kept because cases 10 and 13 change their setup depending on where the
	 * scene came from.
	 */
	private static void changeState(int state) {
		new StringBuffer().append("SceneMenu.stateTransition: ").append(state).toString();
		int prev = currentState;
		currentState = state;
		switch (state) {
			case 1:
				Engine2.setFlags(0, 0);
				return;
			case 2:
				return;
			case 3:
				scrollTo(-1, 0);
				return;
			case 4:
				Engine2.setFlags(0, 16384);
				return;
			case 5:
				Engine2.setFlags(512, 256);
				drawTextLine(60, 61);
				return;
			case 6:
				Engine2.resetFlag(2);
				Engine2.setFlags(0, 0);
				phase = 13;
				progress = 0;
				Font.select(cachedObjects[0]);
				// Font 0 must be selected before the sprite is created, since buildCellWidths
				// measures sprite 15 with it, passing 192.
				cellWidths = buildCellWidths(blockBase = Font.createSprite(15, (Sprite) null), null, 192);
				return;
			case 7:
				// This reset runs only on the first entry into state 7; entering state 7 again
				// while phase is already 18 just sets the flags.
				if (phase != 18) {
					phase = 18;
					blockBase = null;
					cellWidths = null;
					Engine2.setOption(2, 0);
				}
				Engine2.setFlags(0, 16);
				return;
			case 8:
				initScroll(Engine2.archive.getStage(), 38, -1);
				Engine2.setFlags(4, 0);
				return;
			case 10:
				listMenu.setAnimation(287, 20);
				listView.setAnimation(285, 20);
				// Returning from 11 or 17 keeps the current list layout; only a fresh entry resets
				// selection to row 0 with a snap (direction 0).
				if (prev != 11 && prev != 17) {
					layoutItems(0, 0);
				} else if (prev == 11) {
					selectCursorSprite(false);
				}
				Engine2.setFlags(4, 2);
				return;
			case 11:
				initScroll(Engine2.archive.getCurrent(), 15, 0);
				selectCursorSprite(true);
				measureOrDraw(591, 0, footerY);
				// The second flag value is 2 only when the archive has a selection (getSelected is
				// not -1).
				Engine2.setFlags(4, Engine2.archive.getSelected() != -1 ? 2 : 0);
				return;
			case 12:
				initScroll(17, 15, 0);
				selectCursorSprite(true);
				measureOrDraw(599, 0, footerY);
				Engine2.setFlags(4, (5 == Engine2.archive.getLevel() ? 1 : 0) != 0 ? 2 : 0);
				return;
			case 13:
				// Coming back from state 18 keeps the caret where it was; any other entry puts it
				// on the last character of editText.
				if (prev != 18) {
					caretIndex = editText.getLength() - 1;
					caretTimer = 0;
					caretMove = 0;
				}
				Engine2.setFlags(4, Engine2.getInputLength() != 0 ? 2 : 0);
				return;
			case 17:
				drawTextLine(38, 37);
				Engine2.setFlags(512, 256);
				return;
			case 18:
				drawTextLine(39, 33);
				Engine2.setFlags(512, 256);
				return;
			case 19:
				drawTextLine(50, 23);
				Engine2.setFlags(512, 256);
				return;
			default:
				return;
		}
	}

	private static void drawMenuFrame(int param) {
		Engine2.writeSlot(codeBuffer, 31, bufferSize);
		Engine2.setTile(codeBuffer, 33);
		if (Engine2.isBusy()) {
			Engine2.setTile(codeBuffer, 34);
		}

		// The dialog is built once, on the first call. Font 1 is loaded lazily if absent, every
		// content slot gets font 0, and slot 2 is then replaced with font 1. Whether it finished
		// is cached in showMoreGames for later frames.
		if (firstFrame) {
			firstFrame = false;
			currentScreenState = new MoreGamesDialog();
			if (cachedObjects[1] == null) {
				cachedFonts[1] = loadImage(fontImageNames[1], "");
				cachedObjects[1] = Font.createFont(cachedFonts[1], loadBytes(fontFiles[1]));
			}

			for (int i = 0; i < 5; ++i) {
				dialogContent[i] = cachedObjects[0];
			}

			dialogContent[2] = cachedObjects[1];
			currentScreenState.setItems(dialogContent);
			currentScreenState.addItem(readBlock("moregames"));
			showMoreGames = currentScreenState.finished();
		}

		if (showMoreGames) {
			Engine2.setTile(codeBuffer, 44);
		}

		Engine2.setTile(codeBuffer, 40);
		Engine2.setTile(codeBuffer, 41);
		Engine2.setTile(codeBuffer, 42);
		Engine2.setTile(codeBuffer, 43);
		Engine2.setTile(codeBuffer, 23);
	}

	private static void drawHeader() {
		drawScrollList(frameIndex, 1, frameBlocks);
		Engine2.flush();
	}

	private static void handleInput() {
		// The key value is saved before polling so that a key is forwarded only when polling
		// changes frameIndex[2].
		short prev = frameIndex[2];
		// While button 1 is not pressed and no transition runs, keys are just forwarded to Font. A
		// pointer press is used only in mode 6, and otherwise does nothing.
		if (!isPressed(1) && !Engine2.isTransitioning()) {
			if (Engine2.isPointerDown()) {
				if (menuMode == 6) {
					Font.pressKey(Engine2.readKey());
					setMenuMode(0);
					return;
				}
			} else {
				Engine2.pollKeys(frameIndex);
				short key;
				if ((key = frameIndex[2]) != prev) {
					Font.pressKey(key);
				}
			}
			return;
		}

		// Confirm path: the pre-poll key is handled, input is flushed, and either mode 6 is closed
		// or the exit countdown starts at 5.
		handleKey(prev);
		Engine2.flushInput();
		if (menuMode == 6) {
			setMenuMode(0);
			return;
		}
		exitCountdown = 5;
	}

	private static void drawBackdrop(boolean param) {
		selectCursorSprite(false);
		Engine2.renderer.setPalette(0, redLevels, greenLevels);
		// Archive value (0, 0) picks the fill: 2048 when it is 0, otherwise 1024.
		int fill = Engine2.archive.getValue(0, 0) == 0 ? 2048 : 1024;
		Engine2.setOption(3072, -1);
		Engine2.fillPalette(fill, redLevels, greenLevels, 0);
	}

	private static void moveCursor(int x, int y, boolean hasBounds) {
		int spriteId = cursorSprite.frameId;
		// With bounds, marker 1 of the cursor sprite is subtracted so that marker, not the sprite
		// origin, lands on (x, y).
		if (hasBounds) {
			findMarker(boundsBuffer, spriteId, 0, 1);
			x -= boundsBuffer[0];
			y -= boundsBuffer[1];
		}

		cursorSprite.draw(x, y);
		cursorSprite.getPosition(boundsBuffer, 0);
		// The overlay animation frame comes from archive value (0, 2) and is drawn at the cursor's
		// reported position. A second overlay (314 for sprite 313, else 318) appears only while
		// value (0, 8) is nonzero.
		int animFrame = Engine2.archive.getValue(0, 2);
		drawCommands(cursorAnimId, animFrame, x + boundsBuffer[0], y + boundsBuffer[1]);
		if (Engine2.archive.getValue(0, 8) != 0) {
			drawCommands(spriteId == 313 ? 314 : 318, 0, x, y);
		}
	}

	private static void selectCursorSprite(boolean preview) {
		int spriteId;
		int animId;
		// The result depends only on archive value (0, 0): 0 gives sprite 317 with animation 321,
		// anything else gives 313 with 316.
		if (Engine2.archive.getValue(0, 0) == 0) {
			if (preview) {
				spriteId = 317;
				animId = 321;
			} else {
				spriteId = 317;
				animId = 321;
			}
		} else {
			spriteId = 313;
			animId = 316;
		}

		cursorSprite.setAnimation(spriteId, 4);
		cursorAnimId = animId;
	}

	private static void setCursorFrame(int spriteId, boolean preview) {
		// The cursor sprite is set up on demand, so setting a frame works even before any other
		// call prepared it.
		if (!cursorSprite.isReady()) {
			selectCursorSprite(preview);
		}

		cursorSprite.setFrame(spriteId);
	}

	private static void selectItem(int index) {
		int count = Engine2.archive.getCount();
		// Index wraps at both ends: -1 becomes count - 1 and count becomes 0, so stepping past
		// either end cycles through the records.
		if (index < 0) {
			index = count - 1;
		} else if (index >= count) {
			index = 0;
		}

		rowIndex = index;
		byte[] record = Engine2.archive.getRecord(index);
		// Bytes 0 to 9 of the record become archive slots 0 to 9; bytes 10 and 11 set the two
		// enable flags, so each record must hold at least 12 bytes.
		for (int i = 0; i < 10; ++i) {
			Engine2.archive.setValue(i, record[i]);
		}

		soundEnabled = record[10] == 0;
		vibrationEnabled = record[11] == 0;
		drawBackdrop(false);
	}

	private static void layoutItems(int selectedIndex, int direction) {
		// disabled entries are skipped in the direction of movement
		if (!soundEnabled && itemIds[selectedIndex] == 586) {
			selectedIndex += direction;
		}

		if (!vibrationEnabled && itemIds[selectedIndex] == 589) {
			selectedIndex += direction;
		}

		if (!extraEnabled && itemIds[selectedIndex] == 583) {
			selectedIndex += direction;
		}

		int panelHeight = 193 - (getExtentY(305, 0) << 1);
		int itemCount = getShapeCount(293);
		int rowHeight = getExtentY(294, 0);
		int scroll;
		// The unclamped value centres the selected row: with panelHeight 153, rowHeight 10 and
		// selection 3 it is 76 + 2 - 30 - 5 = 43. clamp is given 2 and the offset that puts the
		// last row at the panel bottom, and the result is stored shifted into 16.16.
		listScrollTarget = (scroll = clamp((panelHeight >> 1) + 2 - rowHeight * selectedIndex - (rowHeight >> 1), panelHeight - 2 - rowHeight * itemCount, 2)) << 16;
		// Direction 0 snaps the visible scroll to the target; a step changes only the target and
		// leaves listScroll at its old value.
		if (direction == 0) {
			listScroll = scroll << 16;
		}

		itemSelection = selectedIndex;
		int activeImage = 87;
		int selectImage = 87;
		int activeSlot = -1;
		int selectSlot = -1;
		// Set to 1 for entries 586 and 589 and becomes firstVisibleIndex, hiding their option 0.
		int isItemList = 0;
		switch (itemIds[selectedIndex]) {
			case 579:
				selectImage = 297;
				activeImage = 296;
				activeSlot = 0;
				break;
			case 580:
				selectSlot = 0;
				activeSlot = 1;
				break;
			case 581:
				if (Engine2.archive.getValue(0, 0) == 1) {
					activeImage = 299;
					selectImage = 300;
				} else {
					activeImage = 302;
					selectImage = 303;
				}
				activeSlot = 2;
				break;
			case 582:
				selectSlot = 1;
				activeSlot = 3;
				break;
			case 583:
				selectSlot = 2;
				activeSlot = 4;
				break;
			case 584:
				selectSlot = 3;
				activeSlot = 5;
				break;
			case 585:
				activeImage = 310;
				selectImage = 311;
				rowIndex = soundEnabled ? 0 : 1;
				break;
			case 586:
				selectSlot = 4;
				activeSlot = 6;
				isItemList = 1;
				break;
			case 587:
				selectSlot = 5;
				activeSlot = 7;
				break;
			case 588:
				activeImage = 307;
				selectImage = 308;
				rowIndex = vibrationEnabled ? 0 : 1;
				break;
			case 589:
				selectSlot = 6;
				activeSlot = 8;
				isItemList = 1;
				break;
			case 590:
				selectSlot = 7;
				activeSlot = 9;
				break;
			default:
				break;
		}

		activeIndexSlot = activeSlot;
		activeItemSlot = selectSlot;
		selectionImage = 295;
		selectedImageId = activeImage;
		unselectedImageId = selectImage;
		firstVisibleIndex = isItemList;
		// The last option index comes from the color palette length when the strip shows colors,
		// otherwise from the number of shapes in the active image.
		if (selectSlot != -1) {
			lastVisibleIndex = Engine2.renderer.getSpriteFrames(selectSlot).length - 1;
		} else {
			lastVisibleIndex = getShapeCount(activeImage) - 1;
		}

		// Entries tied to an archive slot start on the stored value; the others start on rowIndex,
		// which cases 585 and 588 set from the current flag.
		if (activeSlot != -1) {
			setItemIndex(Engine2.archive.getValue(0, activeSlot), true);
			return;
		}
		setItemIndex(rowIndex, true);
	}

	private static boolean isFlagSet(int bit) {
		// 1 << bit uses only the low five bits of bit. When archive value (0, 0) is 0 the bit
		// moves into the upper half, so mask 0xc000d accepts bits 0, 2 and 3 in one mode and only
		// bits 2 and 3 in the other; bit 1 is false in both.
		int prefer = 1 << bit;
		if (Engine2.archive.getValue(0, 0) == 0) {
			prefer <<= 16;
		}

		if ((prefer & 0xc000d) != 0) {
			return true;
		}
		return false;
	}

	private static void setItemIndex(int index, boolean snap) {
		rowIndex = index;
		if (activeIndexSlot != -1) {
			Engine2.archive.setValue(activeIndexSlot, index);
		}

		short itemId;
		// For 585 and 588, option 0 turns the flag on and stores the neighbouring slot value plus
		// one (slot 5 into 6, slot 7 into 8); option 1 stores 0. Entries 579 and 581 recompute
		// extraEnabled from slot 2.
		if ((itemId = itemIds[itemSelection]) == 585) {
			int value;
			if (index == 0) {
				soundEnabled = true;
				value = Engine2.archive.getValue(0, 5) + 1;
			} else {
				soundEnabled = false;
				value = 0;
			}
			Engine2.archive.setValue(6, value);
		} else if (itemId == 588) {
			int value;
			if (index == 0) {
				vibrationEnabled = true;
				value = Engine2.archive.getValue(0, 7) + 1;
			} else {
				vibrationEnabled = false;
				value = 0;
			}
			Engine2.archive.setValue(8, value);
		} else if (itemId == 579 || itemId == 581) {
			extraEnabled = isFlagSet(Engine2.archive.getValue(0, 2));
		}

		getFrameBounds(boundsBuffer, 295, 0, 0);
		int oWidth = boundsBuffer[2];
		int itemSpan = lastVisibleIndex - firstVisibleIndex + 1;
		int sWidth = getExtentY(289, 0);
		// When all options fit in the frame, the spare width offsets the strip; when they do not,
		// visibleWidth is the frame width and spare is 0.
		int visibleWidth = Math.min(itemSpan * sWidth, oWidth);
		int spare = oWidth - visibleWidth;
		int scroll;
		// Example: frame width 100, cell width 20, three options, index 1 gives visibleWidth 60,
		// spare 40, and first argument 30 - 20 - 10 + 40 = 40.
		optionScrollTarget = (scroll = clamp((visibleWidth >> 1) - sWidth * index - (sWidth >> 1) + spare, visibleWidth - sWidth * itemSpan + (spare >> 1), 0)) << 16;
		if (snap) {
			optionScroll = scroll << 16;
		}
	}

	// Fills the area with horizontal stripes, one per color, splitting the height evenly.
	private static void drawSegments(boolean param, int[] values, int x, int y, int w, int h) {
		int count = values.length;
		// The step is 16.16; adding 32768 before the shift rounds each boundary. For h 193 and 9
		// colors, the first stripe ends at 21 and the last exactly at 193, so rounding never
		// leaves a gap. h must stay below 32768 for h << 16 to fit in an int.
		int step = (h << 16) / count;
		int top = 0;
		for (int i = 0; i < count; ++i) {
			applyColor(values[i]);
			int bottom = (i + 1) * step + 32768 >> 16;
			drawPrimitive(x, y + top, w, bottom - top);
			top = bottom;
		}
	}

	private static void drawPanel(int x, int y) {
		int height = fixedMul(17902, 193);
		int top = 193 - height;
		// The whole 208 by 193 area gets the keyCodes stripes, then the bottom band of the
		// computed height is redrawn with the colTable stripes.
		drawSegments(false, keyCodes, 0, 0, 208, 193);
		drawSegments(false, colTable, 0, top, 208, height);
	}

	private static void drawItemList() {
		drawPanel(0, 0);
		int frameHeight = getExtentY(305, 0);
		int innerWidth;
		int right = (innerWidth = 0 + getExtentX(305, 0)) + 4;
		int listTop = frameHeight;
		innerWidth -= 4;
		int listHeight = 193 - (frameHeight << 1);
		int centerX = right + 210 >> 1;
		int bottomHeight = fixedMul(17902, 193);
		int bottomCenterY = 193 - (bottomHeight >> 1);
		// The current clip is saved because the list and the option strip each set their own clip,
		// and both restore this one afterwards.
		int clipX = clipper.getClipX();
		int clipY = clipper.getClipY();
		int clipWidth = clipper.getClipWidth();
		int clipHeight = clipper.getClipHeight();
		applyColor(60);
		drawPrimitive(2, 0, 1, 193);
		drawPrimitive(right + 2 - 1, 0, 1, 193);
		applyColor(77);
		drawPrimitive(3, 0, 1, 193);
		drawPrimitive(right + 2 - 2, 0, 1, 193);
		applyColor(76);
		drawPrimitive(4, frameHeight, 2, listHeight);
		drawPrimitive(right + 2 - 2 - 2, frameHeight, 2, listHeight);
		drawSegments(false, bounceTable, 6, listTop, innerWidth, listHeight);
		drawCommands(305, 0, 4, 0);
		drawCommands(304, 0, 4, 193);
		int textX = 6 + (innerWidth >> 1);
		int itemCount = getShapeCount(293);
		int rowHeight = getExtentY(294, 0);
		int arrowWidth = getExtentX(287, 0);
		int arrowTop = frameHeight - getExtentY(287, 0) >> 1;
		int arrowBottom = 193 - arrowTop;
		int arrowX = 2 + (right - arrowWidth >> 1) + (arrowWidth >> 1);
		// The up arrow is shown only when an entry exists above the selection, and the down arrow
		// only when one exists below.
		if (itemSelection > 0) {
			listMenu.draw(arrowX, arrowTop);
		}

		if (itemSelection < itemCount - 1) {
			listView.draw(arrowX, arrowBottom);
		}

		setClip(6, listTop, innerWidth, listHeight);
		// Rows start at the integer part of the 16.16 list scroll and are clipped to the list
		// area, so rows scrolled outside it are cut off.
		int rowY = listTop + (listScroll >> 16);
		for (int i = 0; i < itemCount; ++i) {
			int imageId = i == itemSelection ? 294 : 293;
			int frame = i;
			// A disabled entry is drawn with its own greyed image at frame 0 instead of frame i of
			// the normal row image.
			if (itemIds[i] == 586 && !soundEnabled) {
				imageId = 292;
				frame = 0;
			}

			if (itemIds[i] == 589 && !vibrationEnabled) {
				imageId = 291;
				frame = 0;
			}

			if (itemIds[i] == 583 && !extraEnabled) {
				imageId = 290;
				frame = 0;
			}

			drawCommands(imageId, frame, textX, rowY);
			rowY += rowHeight;
		}

		setClip(clipX, clipY, clipWidth, clipHeight);
		int cursorOffset = fixedMul(12179, bottomHeight);
		drawCommands(312, 0, centerX, bottomCenterY + cursorOffset);
		moveCursor(centerX, bottomCenterY + cursorOffset, false);
		short itemId = itemIds[itemSelection];
		drawCaptionBar(right + 2 + 4, 208 - right - 2 - 8, 574, itemId);
		int imageId;
		if ((imageId = selectionImage) != 87) {
			int optionY = 44 + fixedMul(193 - bottomHeight - 44, 12179);
			drawCommands(imageId, 0, centerX, optionY);
			getFrameBounds(boundsBuffer, imageId, 0, 0);
			boolean colorList = activeItemSlot != -1;
			int areaX = centerX + boundsBuffer[0];
			int areaY = optionY + boundsBuffer[1];
			int areaWidth = boundsBuffer[2];
			int areaHeight = boundsBuffer[3];
			int cellY = areaY + (areaHeight >> 1);
			int cellWidth = getExtentX(289, 0);
			setClip(areaX, areaY, areaWidth, areaHeight);
			// Image cells are drawn from their centre, so the x position is moved by half a cell;
			// color boxes use their own frame-288 bounds instead.
			int cellX = areaX + (optionScroll >> 16) + (colorList ? 0 : cellWidth >> 1);
			for (int index = firstVisibleIndex; index <= lastVisibleIndex; ++index) {
				if (colorList) {
					byte[] frames = Engine2.renderer.getSpriteFrames(activeItemSlot);
					int[] colors = Engine2.renderer.getColors(frames[index]);
					boolean selected = index == rowIndex;
					getFrameBounds(boundsBuffer, 288, 0, 0);
					int boxX = cellX + boundsBuffer[0];
					int boxY = cellY + boundsBuffer[1];
					int boxSize = boundsBuffer[2];
					if (selected) {
						// The selected box gets two frames: color 76 drawn 6 pixels larger, then
						// color 77 drawn 4 pixels larger, leaving a 1-pixel rim of each.
						int frameSize = boxSize + 6;
						applyColor(76);
						drawPrimitive(boxX - 3, boxY - 3, frameSize, frameSize);
						frameSize -= 2;
						applyColor(77);
						drawPrimitive(boxX - 2, boxY - 2, frameSize, frameSize);
					}

					boolean even = boxSize % 2 == 0;
					int inner = boxSize - 2;
					// Example: a 12-pixel box gives inner 10, fill 8 and shine 3; an 11-pixel box
					// gives inner 9, fill 7 raised to 8, shine 2. The shine is forced to 1 pixel
					// when it would round to 0 for an inner size above 2.
					int fillHeight = inner * 80 / 100;
					int shineHeight;
					if ((shineHeight = inner * 30 / 100) == 0 && inner > 2) {
						shineHeight = 1;
					}

					if (!even) {
						fillHeight++;
					}

					clipper.setColor(60);
					drawPrimitive(boxX - 1, boxY - 1, boxSize + 2, boxSize + 2);
					clipper.setColor(colors[1]);
					drawPrimitive(boxX, boxY, boxSize, boxSize);
					clipper.setColor(colors[2]);
					drawPrimitive(boxX + 1, boxY + 1, inner, fillHeight);
					if (shineHeight > 0) {
						clipper.setColor(colors[3]);
						drawPrimitive(boxX + 1, boxY + 1, inner, shineHeight);
					}
				} else {
					drawCommands(index == rowIndex ? selectedImageId : unselectedImageId, index, cellX, cellY);
				}

				cellX += cellWidth;
			}

			setClip(clipX, clipY, clipWidth, clipHeight);
			// Entry 578 always shows both arrows; other entries hide an arrow at the matching end
			// of the option range.
			if (rowIndex > firstVisibleIndex || itemId == 578) {
				findMarker(boundsBuffer, imageId, 0, 0);
				leftArrow.draw(centerX + boundsBuffer[0], optionY + boundsBuffer[1]);
			}

			if (rowIndex < lastVisibleIndex || itemId == 578) {
				findMarker(boundsBuffer, imageId, 0, 1);
				rightArrow.draw(centerX + boundsBuffer[0], optionY + boundsBuffer[1]);
			}
		}

		Engine2.flush();
	}

	private static void drawStatus() {
		drawPanel(0, 0);
		// Example: itemSpacing 12 gives a box 103 pixels tall whose top is 94, 4 pixels lower than
		// a box flush with the 193-pixel bottom.
		int boxHeight = itemSpacing * 6 + 6 + 21 + 4;
		int boxY = 193 - boxHeight + 4;
		drawCaptionBar(21, 166, 601, -1);
		Sprite text = editText;
		int x = 21 + (166 - widthOf(text, 0) >> 1);
		int regionY = frameTable[0] - 2;
		drawText(text, 0, x, 28, 20);
		// the caret blinks every 750 ms
		int caret = -1;
		if (caretTimer / 750 % 2 == 1) {
			caret = caretIndex;
		}

		if (caret != -1) {
			// At the end of the text the caret is 5 pixels wide; inside the text it takes the
			// width of the character under it.
			int caretWidth = 5;
			int caretX = x;
			if (text != null) {
				caretX = x + Font.measureRange(text, 0, caret);
				if (caret != Engine2.getInputLength()) {
					caretWidth = Font.measureRange(text, caret, 1);
				}
			}

			int caretY = regionY + 28;
			applyColor(0);
			drawPrimitive(caretX, caretY, caretWidth, 1);
		}

		drawButtonFrame(21, boxY, 166, boxHeight, Engine2.archive.getLevelName(Engine2.archive.getSelected()), 1);
		int listY = boxY + 21;
		drawOutlineBox(24, listY, 160, itemSpacing * 5 + 6);
		int rowY = listY + 3 + 1;
		// Five item names are listed, centred at x 104 and spaced itemSpacing apart.
		for (int i = 0; i < 5; ++i) {
			int itemId = Engine2.archive.getItemId(0, i);
			drawText(Engine2.archive.getItemName(itemId), 0, 104, rowY, 17);
			rowY += itemSpacing;
		}

		Engine2.flush();
	}

	public static boolean isEngineReady() {
		if (Engine.state == 16) {
			return true;
		}
		return false;
	}

	public static void enter(int levelId, Target target) {
		Engine.clearScreen();
		Engine2.archive.reset();
		activeTarget = target;
		phase2 = levelId;
		penaltyCounter = 4000;
		introPlayed = false;
		boolean startNow = false;
		// Levels 0 to 2 map to start levels 1 to 3 and begin at once. Id 3 starts a battle, and id
		// 4 starts one with both flags set and is then treated as id 3.
		switch (levelId) {
			case 0:
				startLevel = 1;
				startNow = true;
				break;
			case 1:
				startLevel = 2;
				startNow = true;
				break;
			case 2:
				startLevel = 3;
				startNow = true;
				break;
			case 3:
				startBattle(false, false);
				break;
			case 4:
				phase2 = 3;
				startBattle(true, true);
				break;
			default:
				break;
		}

		dirty2 = false;
		Engine.sceneIndex = 0;
		Engine.requestPhase(16);
		// setPhase(0) always runs before setPhase(1), so the phase-0 setup happens even for levels
		// that start at once.
		if (phase2 == 3 && activeTarget != null) {
			setPhase(4);
		} else {
			setPhase(0);
		}

		if (startNow) {
			setPhase(1);
		}
	}

	private static void setPhase(int newPhase) {
		currentPhase = newPhase;
		switch (newPhase) {
			case 0:
				switch (phase2) {
					case 3:
						// Only battle mode without a target sets the flags here.
						if (activeTarget == null) {
							Engine2.setFlags(0, 8);
							return;
						}
						return;
					default:
						return;
				}
			case 1:
				if (activeTarget != null) {
					setTarget(activeTarget);
				}

				Engine.requestPhase(5);
				if (activeTarget != null) {
					// Progress for the start level is refreshed only when a target exists.
					refreshSlot(startLevel);
				}

				if (phase2 == 3) {
					int kind;
					if (activeTarget != null) {
						kind = activeTarget.getKind();
					} else {
						// Kind 8 is the fallback when there is no target, so a battle always picks
						// a track.
						kind = 8;
					}

					Engine.busy = true;
					switch (kind) {
						case 8:
							Engine2.playTrack(6);
							break;
						case 9:
							Engine2.playTrack(4);
							break;
						case 11:
							Engine2.playTrack(7);
							break;
						case 12:
							Engine2.playTrack(5);
							break;
						default:
							break;
					}

					Engine.setCursor(0);
				} else if (phase2 == 1) {
					Engine2.archive.unlock(29);
					Engine2.archive.unlock(14);
				} else if (phase2 == 2) {
					Engine2.archive.unlock(30);
					Engine2.archive.unlock(15);
				} else if (phase2 == 0) {
					Engine2.archive.unlock(27);
					Engine2.archive.unlock(16);
				}

				Engine.overlay.draw(false);
				return;
			case 4:
				Engine.timer = 0;
				// A score above scoreThreshold sets the 512/256 flags; otherwise the break falls
				// through to the 0/8 flags after the switch.
				if (Engine2.archive.getScore() > scoreThreshold) {
					Engine2.setFlags(512, 256);
					return;
				}
				break;
			case 5:
				return;
			default:
				return;
		}
		Engine2.setFlags(0, 8);
	}

	public static void refreshSlot(int id) {
		// Progress is read before and after the update. Message 615 means unchanged, 616 means
		// changed, and 617 means it just reached 5.
		int oldValue = Engine2.archive.getProgress(id);
		Engine2.archive.updateProgress(id);
		int item = Engine2.archive.getProgress(id);
		int message = 615;
		if (oldValue != item) {
			message = item == 5 ? 617 : 616;
			// Reaching 5 unlocks one entry per slot id; slot 4 also sets bonusUnlocked.
			if (item == 5) {
				switch (id) {
					case 1:
						Engine2.archive.unlock(31);
						break;
					case 2:
						Engine2.archive.unlock(40);
						break;
					case 3:
						Engine2.archive.unlock(37);
						break;
					case 4:
						Engine2.archive.unlock(34);
						bonusUnlocked = true;
						break;
					default:
						break;
				}
			}

			if (id == 2 || id == 1 || id == 3) {
				Engine2.renderer.cacheValid = false;
			}
		}

		// On just reaching 5, ids other than 4 show a message line and queue an event, while id 4
		// shows nothing. Otherwise a message is shown only if progress was not already 5 before
		// the update.
		if (oldValue != item && item == 5) {
			if (id != 4) {
				showMessageLine(-11, 638, Engine2.archive.getSlotScore(id));
				queueEvent(4, -11, id);
				return;
			}
		} else if (oldValue != 5) {
			Engine.showMessage(message, Engine2.archive.getSlotScore(id));
		}
	}
}
