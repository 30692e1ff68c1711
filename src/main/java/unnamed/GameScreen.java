/*
 * Draws the game's screens and keeps the input and list state they depend on, all through static
 * methods and fields. Panels come from GameData as flat arrays of (type, argument) pairs, and
 * drawItemGroup lays them out in two passes. The first pass only measures, and the second draws,
 * with both passes passing one shared int[] cursor through layoutItems and layoutElement. Lists,
 * scrolling text and menus read key state that flushKeys builds once per frame from pressKey and
 * releaseKey. initLayout must run before any panel is drawn, because it sets the line metrics and
 * creates the arrow animations that the layout code uses.
 */
package unnamed;

import com.ea.sdk.SDKMIDlet;

public final class GameScreen {

    /**
     * Number of text lines that fit in 124 pixels, set by initLayout; with a line height of 16 it
     * is 7. It limits the scrolling text box and scrollText.
     */
    private static int visibleLines;
    /**
     * Passes true, so this only clears the screen to palette colour 77 and draws no panel.
     */
    public static void drawAll() {
        drawFrame(true);
    }

    /**
     * Icon shown by the scrolling ticker, or -1 once it has left the screen. It starts at 7 with
     * tickerX at 0, so the first pass scrolls left from the screen's left edge.
     */
    private static int tickerIcon = 7;
    /**
     * Ticker x position in 16.16 fixed point; drawFrame shifts it right by 16 to get pixels.
     */
    private static int tickerX;
    private static int tickerWidth;
    /**
     * Moves the ticker left by step * 9830 fixed-point units, about 0.15 pixel per unit of step,
     * so a step of 20 moves it 196600 units, about 3 pixels. When its x drops below minus its
     * width, the icon is marked -1. The next call restarts it at the right edge and measures its
     * width again, so the ticker stays hidden for exactly one call per cycle.
     */
    public static void tickTimer(int step) {
        if (tickerIcon == -1) {
            tickerIcon = 7;
            tickerWidth = Renderer.getMetric(7, 0);
            // starts at the right screen edge (176 in 16.16 fixed point)
            tickerX = 11534336;
        } else if ((tickerX -= step * 9830) < -(tickerWidth << 16)) {
            tickerIcon = -1;
        }

    }

    /**
     * With clearOnly false, this also lays out panel 0 over the top 168 rows and draws the ticker
     * on the row below them.
     */
    public static void drawFrame(boolean clearOnly) {
        if (clearOnly) {
            Painter.setColorFromPalette(77);
            Painter.fillRectangle(0, 0, 176, 208);
        } else {
            Painter.setColorFromPalette(77);
            Painter.fillRectangle(0, 0, 176, 208);
            // drawItemGroup always starts at x 0 with width 176 on its own, so only the top (0)
            // and height (168) given here take effect.
            drawItemGroup(0, 0, 0, 176, 168);
            if (tickerIcon != -1) {
                // The anchor 20 is the MIDP TOP|LEFT combination, so tickerX is the icon's left
                // edge.
                Renderer.drawIconAt(tickerIcon, 0, tickerX >> 16, 168, 20);
            }
        }

    }

    /**
     * Pixels added to the progress bar per step, set to 6 by resetProgress.
     */
    private static int progressStep = 0;
    private static int progressMax = 0;
    /**
     * Completed steps; drawProgress raises it by one on each call that draws.
     */
    public static int progressValue = 0;
    /**
     * Sub-step progress in 32nds of a step; 16 adds half a step, 3 pixels.
     */
    public static int progressFraction = 0;
    /**
     * Must be called before drawProgress, because both limits start at 0 and would let only one
     * frame draw.
     */
    public static void resetProgress() {
        progressMax = 13;
        progressStep = 6;
        progressValue = 0;
        progressFraction = 0;
    }

    /**
     * Draws only while progressValue is at most 13, so after resetProgress it draws 14 frames for
     * values 0 to 13 and then does nothing. Each frame repaints the whole background, then the
     * outer box at 41,94, then the fill at 44,97. For example, value 5 with fraction 0 gives a
     * 30-pixel bar, and value 13 with fraction 16 gives 78 + 3 = 81 pixels.
     */
    public static void drawProgress(boolean force) {
        if (progressValue <= progressMax) {
            drawBackground();
            Painter.drawFrame(13421772);
            Painter.fillRectangle(41, 94, 94, 20);
            Painter.drawFrame(0);
            Painter.fillRectangle(44, 97, progressValue * progressStep + progressStep * progressFraction / 32, 14);
            ++progressValue;
        }

    }

    /**
     * Repaints the full 176 by 208 screen after setting up the painter with Painter.drawFrame.
     */
    public static void drawBackground() {
        Painter.drawFrame(8428412);
        Painter.fillRectangle(0, 0, 176, 208);
    }

    public static Scene joinText(Scene text, Scene[] parts) {
        return text.join(parts);
    }

    public static Scene appendText(Scene text, Scene other) {
        return text.append(other);
    }

    public static Scene appendString(Scene text, String value) {
        return text.appendString(value);
    }

    /**
     * Wraps the decimal digits of the value, for example "-42" for -42, as a Scene for the text
     * helpers.
     */
    public static Scene intText(int value) {
        return new Scene(Integer.toString(value));
    }

    /**
     * Always passes 124 as the final layout argument to TextUtil.layoutTextWith.
     */
    public static short[] layoutText(Scene text, short[] layout, int width) {
        return TextUtil.layoutTextWith(text, layout, width, (short)124);
    }

    public static void drawText(Scene text, short[] layout, int first, int count, int x, int y, int anchor) {
        TextUtil.drawTextAt(text, layout, first, count, x, y, anchor);
    }

    public static void drawObject(Object value) {
        TextUtil.drawObject(value);
    }

    public static Scene textOf(String value) {
        return new Scene(value);
    }

    public static Object decodeObject(Sprite sprite, byte[] data) {
        return TextUtil.decodeObject(sprite, data);
    }

    public static int checksum(byte[] data) {
        return TextUtil.checksum(data);
    }

    public static int lookupCode(int code) {
        return TextUtil.lookupCode(code);
    }

    /**
     * Hands the string to the SDK midlet's lookup and returns whatever it gives back.
     */
    public static String resolveString(String value) {
        return SDKMIDlet.a(value);
    }

    /**
     * Returns the same array reference it was given; the 2D and 3D variants below do the same.
     */
    public static short[][] wrapShorts2D(short[][] values) {
        return values;
    }

    public static byte[][] wrapBytes2D(byte[][] values) {
        return values;
    }

    public static int[][] wrapInts2D(int[][] values) {
        return values;
    }

    public static byte[][][] wrapBytes3D(byte[][][] values) {
        return values;
    }

    /**
     * Lays out a panel from y 0 down to y 193.
     */
    public static void drawSection(int panel) {
        drawItemGroup(panel, 0, 0, 176, 193);
    }

    /**
     * Keeps the bottom edge at 193 by shrinking the height by top; a top of 25 leaves 168 pixels.
     */
    public static void drawSectionAt(int panel, int top) {
        drawItemGroup(panel, 0, top, 176, 193 - top);
    }

    public static void showFirstPanel() {
        drawSection(1);
    }

    public static void showSecondPanel() {
        drawSection(2);
    }

    /**
     * Text wrap width for scrolling text: 158 * 17 / 20 = 134, minus the scroll bar width, so the
     * bar fits beside the text.
     */
    private static int scrollTextWidth;
    private static int panelWidth;
    /**
     * Renderer line height, cached by initLayout and used for list rows and slot tables.
     */
    public static int lineHeight;
    public static int textWidth;
    public static int contentWidth;
    /**
     * Height of the bar drawn by element type 20 and base height of the type 21 box; it is one
     * line plus 2.
     */
    public static int barHeight;
    // layout cursor shared by the layout passes: x, y, width, height, element argument
    private static int[] layoutState = new int[6];
    /**
     * Label codes that iconFor looks up for ids -13 to -23 (index = -13 - id). showText fills
     * index 0, initSoftKeys fills 1 and 2, and setItemCode writes any index.
     */
    private static short[] labelCodes = new short[11];
    public static DrawOp leftArrow;
    public static DrawOp rightArrow;
    public static DrawOp slotAnim;
    /**
     * Scratch rectangle (x, y, width, height) that Painter.getSlot fills for slot style 3.
     */
    private static int[] slotRect = new int[4];
    /**
     * Must run before drawing any panel or list. For example, a line height of 16 gives
     * visibleLines 7 and barHeight 18. panelWidth is set before scrollTextWidth because the width
     * formula reads it.
     */
    public static void initLayout() {
        lineHeight = Renderer.getLineHeight();
        panelWidth = 158;
        textWidth = 126;
        scrollTextWidth = panelWidth * 17 / 20 - getBarWidth();
        contentWidth = 140;
        visibleLines = 124 / Renderer.getLineHeight();
        barHeight = Renderer.getLineHeight() + 2;
        leftArrow = new DrawOp();
        rightArrow = new DrawOp();
        // Both arrows start on animations 193 and 195 with argument 4. updateBars returns them to
        // this pair, with argument 20, whenever the animation switched in by updateLeftBar or
        // updateRightBar finishes.
        leftArrow.setAnim(193, 4);
        rightArrow.setAnim(195, 4);
    }

    /**
     * Switches the left arrow to animation 192; updateBars switches it back to 193 once the
     * animation reports finished.
     */
    public static void updateLeftBar() {
        leftArrow.setAnim(192, 16);
    }

    public static void updateRightBar() {
        rightArrow.setAnim(194, 16);
    }

    /**
     * Advances both arrows. An arrow that has finished is switched to animation 193/195 with
     * argument 20.
     */
    public static void updateBars(int step) {
        leftArrow.advance(step);
        rightArrow.advance(step);

        if (leftArrow.isFinished()) {
            leftArrow.setAnim(193, 20);
        }

        if (rightArrow.isFinished()) {
            rightArrow.setAnim(195, 20);
        }

    }

    /**
     * Stores the code as a short so that panel label id -13 - index resolves to it. A code of 4
     * hides that label.
     */
    public static void setItemCode(int index, int code) {
        labelCodes[index] = (short)code;
    }

    /**
     * Measures the panel first, then draws it. If the panel has any weighted element (types 22 and
     * 27, or a nested panel containing one), it is drawn from the top and the unused height is
     * handed out by weight. Otherwise it is centred vertically in the area: a height of 168 with
     * 100 pixels measured starts drawing 34 pixels below top. The x and width parameters are not
     * read; the cursor always spans 0 to 176.
     */
    private static void drawItemGroup(int panel, int x, int y, int width, int height) {
        short[] items = GameData.getPanel(panel);
        int top = y;
        int[] state = layoutState;
        state[0] = 0;
        state[1] = top;
        state[2] = 176;
        state[3] = 0;
        // first pass only measures, second pass draws
        layoutItems(true, items, state);
        state[0] = 0;
        state[2] = 176;
        // After the measuring pass, slot 3 holds the summed height of every element.
        int used = state[3];
        if (sumItems(items) != 0) {
            state[1] = top;
            // In the drawing pass, slot 3 carries the spare height that weighted elements share,
            // not the full height.
            state[3] = height - used;
        } else {
            state[1] = top + (height - used >> 1);
            state[3] = used;
        }

        layoutItems(false, items, state);
    }

    /**
     * The first loop always runs in measuring mode, even when drawing, to total the measured
     * heights and weights. Because that loop moves the cursor, the drawing branch must restore x,
     * y and width before its second loop.
     */
    private static void layoutItems(boolean measure, short[] items, int[] state) {
        int x = state[0];
        int y = state[1];
        int width = state[2];
        int height = state[3];
        int totalHeight = 0;
        int totalWeight = 0;

        for (int index = 0; index < items.length; index += 2) {
            short type = items[index];
            short arg = items[index + 1];
            // Slot 4 carries each element's argument into layoutElement.
            state[4] = arg;
            layoutElement(true, type, state);
            int elementHeight = state[3];
            totalWeight += countItems(type, arg);
            totalHeight += elementHeight;
        }

        if (!measure) {
            int remaining = height;
            // With weights present, remaining is spare plus measured height, which is the full
            // area. Unweighted elements then get whatever is left after those drawn before them.
            if (totalWeight > 0) {
                remaining = height + totalHeight;
            }

            state[0] = x;
            state[1] = y;
            state[2] = width;
            int consumed = 0;

            for (int index = 0; index < items.length; index += 2) {
                short type = items[index];
                short arg = items[index + 1];
                state[4] = arg;
                int weight;
                if ((weight = countItems(type, arg)) != 0) {
                    // Splits the spare height by weight: 60 spare pixels over two type 22 elements
                    // with arguments 1 and 2 gives them 20 and 40 pixels.
                    state[3] = height * weight / totalWeight;
                    layoutElement(measure, type, state);
                } else {
                    state[3] = remaining - consumed;
                    layoutElement(measure, type, state);
                }

                // Counts the height each element reports using, so later unweighted elements see
                // less room.
                consumed += state[3];
            }
        }

        // The drawing pass reports the spare plus measured height, so a nested panel (type 29)
        // advances by the whole area it filled.
        state[3] = measure ? totalHeight : height + totalHeight;
    }

    /**
     * Returns the share of spare height an element claims: a type 22 spacer claims its argument, a
     * type 27 list claims 1, a nested panel (type 29) claims the total of its own elements, and
     * everything else claims 0.
     */
    private static int countItems(int type, int arg) {
        int count = 0;
        if (type == 22) {
            count = arg;
        } else if (type == 27) {
            count = 1;
        } else if (type == 29) {
            count = sumItems(GameData.getPanel(arg));
        }

        return count;
    }

    private static int sumItems(short[] items) {
        int total = 0;

        for (int index = 0; index < items.length; index += 2) {
            total += countItems(items[index], items[index + 1]);
        }

        return total;
    }

    /**
     * Handles one element at the cursor in state and writes the moved cursor back. Frame types (1
     * to 4, 6 and 7) move x, y and width inward and stay moved, so the elements after them are
     * placed inside the frame. Their advance counts only the frame's own top and bottom margins.
     * Elements that draw only in drawing mode report no height while measuring unless a case sets
     * it.
     */
    private static void layoutElement(boolean measure, int type, int[] state) {
        int x = state[0];
        int y = state[1];
        int width = state[2];
        int height = state[3];
        int arg = state[4];
        int advance = 0;
        switch (type) {
            case 0:
                if (!measure) {
                    Painter.setColorFromPalette(0);
                    Painter.drawRectangle(x, y, width, height);
                }
                break;
            case 1:
            case 2:
            case 3:
            case 4:
                // Type 4 ignores the given width and centres a panelWidth box: x = (176 - 158) / 2
                // = 9.
                if (type == 4) {
                    width = panelWidth;
                    x = 176 - width >> 1;
                }

                if (!measure) {
                    drawItemSlot(x, y, width, height, arg, type);
                }

                // Content inside a slot starts 21 pixels down and 4 pixels in, and 25 pixels are
                // counted for the slot's top and bottom margins.
                x += 4;
                y += 21;
                width -= 8;
                advance = 25;
                break;
            case 5:
                if (!measure) {
                    // Draws a 6-pixel border in colour 77 around the element's rectangle, after
                    // calling fillArc with the full screen rectangle.
                    Painter.fillArc(0, 0, 176, 208);
                    Painter.setColorFromPalette(77);
                    Painter.fillRectangle(x, y, width, 6);
                    Painter.fillRectangle(x, y + height - 6, width, 6);
                    Painter.fillRectangle(x, y + 6, 6, height - 12);
                    Painter.fillRectangle(x + width - 6, y + 6, 6, height - 12);
                }
                break;
            case 6:
                if (!measure) {
                    drawRoundBox(x, y, width, height);
                }

                // The round box reserves 8 pixels on every side, so its advance is 8 above plus 8
                // below.
                x += 8;
                y += 8;
                width -= 16;
                advance = 16;
                break;
            case 7:
                if (!measure) {
                    drawFrameBox(x, y, width, height);
                }

                x += 4;
                y += 4;
                width -= 8;
                advance = 8;
                break;
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14: {
                Scene label;
                // Labels report no advance, so the next element starts at the same y. iconFor
                // returns null for label code 4, and such labels are skipped.
                if (!measure && (label = iconFor(arg)) != null) {
                    int labelX = x;
                    int labelY = y + 1;
                    int anchor = 20;
                    // Types 9 and 12 anchor left at x (MIDP TOP|LEFT, 20), 10 and 13 anchor right
                    // at x + width (24), and 11 and 14 are centred on the width (17).
                    if (type != 10 && type != 13) {
                        if (type == 11 || type == 14) {
                            labelX = x + (width >> 1);
                            anchor = 17;
                        }
                    } else {
                        labelX = x + width;
                        anchor = 24;
                    }

                    Renderer.drawLabel(label, 0, labelX, labelY, anchor);
                }
                break;
            }
            case 15:
                advance = Renderer.getLineHeight();
                y += advance;
                break;
            case 16:
            case 17:
                // Reserves at least arg lines: arg 3 with a list length of 5 and 16-pixel lines
                // gives 80 pixels.
                advance = Math.max(arg, Renderer.getListLength()) * lineHeight;
                if (!measure) {
                    if (type == 17) {
                        // When drawing, type 17 uses the height it was given, so its icon is
                        // centred in that area rather than in the measured one.
                        advance = height;
                    }
                    Renderer.drawIcon(0, x + (width >> 1), y + (advance >> 1));
                }

                y += advance;
                break;
            case 18:
                advance = 1;
                if (!measure) {
                    Painter.setColorFromPalette(arg);
                    // A one-pixel rule in palette colour arg, inset 1 pixel on the left and 2 on
                    // the right.
                    Painter.fillRectangle(x + 1, y, width - 3, 1);
                }

                ++y;
                break;
            case 19: {
                int bodyTop = y + 3;
                // The body always reaches y 190; starting at y 25, it begins at 28 and is 162
                // pixels tall.
                int bodyHeight = 190 - bodyTop;
                if (!measure) {
                    Painter.setColorFromPalette(77);
                    Painter.fillRectangle(0, y, 176, 3);
                    Painter.setColorFromPalette(76);
                    Painter.fillRectangle(0, bodyTop, 176, bodyHeight);
                    y = bodyTop;
                    // Only the strip above the body is counted when drawing, while measuring
                    // counts the whole given height. x and width are then reset to the full screen
                    // width.
                    advance = height - bodyHeight;
                } else {
                    advance = height;
                    y = bodyTop;
                }

                x = 0;
                width = 176;
                break;
            }
            case 20:
                if (!measure) {
                    int barTop;
                    int barSize;
                    // Screen 9 puts the bar at the fixed position 163 with height 11; other
                    // screens put it at the cursor with height barHeight + 2.
                    if (Renderer.screenId == 9) {
                        barTop = 163;
                        barSize = 11;
                    } else {
                        barTop = y;
                        barSize = barHeight + 2;
                    }

                    Painter.setColorFromPalette(77);
                    Painter.fillRectangle(0, barTop, 176, 1);
                    Painter.fillRectangle(0, barTop + barSize - 1, 176, 1);
                    Painter.setColorFromPalette(1);
                    Painter.fillRectangle(0, barTop + 1, 176, barSize - 2);
                    // The two bar icons sit at the right of the element, 25 pixels apart.
                    int leftX = x + width - 25 + 3;
                    int rightX = x + width + 3;
                    int iconY = Renderer.screenId == 9 ? barTop + 1 : y + 4;
                    Painter.drawTile(263, 0, leftX, iconY);
                    Painter.drawTile(262, 0, rightX, iconY);
                }
                break;
            case 21: {
                int boxHeight = barHeight + 8;
                if (!measure) {
                    // The box is four fifths of the width and centred: a width of 168 gives a box
                    // 134 wide starting 17 pixels in. Its label is centred with anchor 3.
                    int boxWidth = (width << 2) / 5;
                    int boxX = x + (width - boxWidth >> 1);
                    drawRoundBox(boxX, y, boxWidth, boxHeight);
                    Renderer.drawLabel(iconFor(arg), 0, boxX + (boxWidth >> 1), y + (boxHeight >> 1) + 2, 3);
                }

                advance = boxHeight;
                y += boxHeight;
                break;
            }
            case 22:
                if (!measure) {
                    // A flexible spacer: it measures as 0, and when drawing it takes the share
                    // drawItemGroup gave it.
                    advance = height;
                    y += height;
                }
                break;
            case 23:
                // Insets by arg on all sides; the advance counts the top and bottom margins, 2 *
                // arg.
                x += arg;
                width -= arg << 1;
                y += arg;
                advance = arg << 1;
                break;
            case 24:
                // Horizontal inset only; y and the advance are left alone.
                x += arg;
                width -= arg << 1;
                break;
            case 25:
                // Top margin of arg, with twice arg counted so the bottom margin is reserved too.
                y += arg;
                advance = arg << 1;
                break;
            case 26:
                advance = arg;
                y += arg;
                break;
            // Scrolling list box. It only draws in drawing mode and measures as 0, taking its
            // height from its weight of 1.
            case 27:
                if (!measure) {
                    int listType = arg;
                    int boxWidth = width - getBarWidth();
                    int innerX = x + 2;
                    int innerY = y + 2;
                    int innerWidth = boxWidth - 2 - 1;
                    int innerHeight = height - 2 - 1;
                    drawRoundBox(x, y, boxWidth, height);
                    // rowHeight comes from setListState; with a 120-pixel element, the inner
                    // height is 117, so 38-pixel rows give 3 visible rows.
                    int rows = innerHeight / rowHeight;
                    int count = itemCount;
                    // Setting visibleRows also lets updateSelection start handling keys.
                    visibleRows = rows;
                    // keep the selected row inside the visible window
                    if (selectedIndex != -1) {
                        int selected = selectedIndex;
                        int offset = scrollOffset;
                        if (selected < offset) {
                            offset = selected;
                        } else if (selected >= offset + rows) {
                            // Scrolls just far enough to show the selection at the bottom:
                            // selected 5, offset 0 and 3 rows give offset 3.
                            offset = Math.max(0, selected - rows + 1);
                        }

                        scrollOffset = offset;
                    }

                    drawScrollBar(x + boxWidth, y, height, scrollOffset, rows, count, true);
                    // These four values are passed back to fillArc after the list body, undoing
                    // what the fillArc call on the inner rectangle changed.
                    int clipX = Painter.getTranslateX();
                    int clipY = Painter.getTranslateY();
                    int clipWidth = Painter.getClipWidth();
                    int clipHeight = Painter.getClipHeight();
                    Painter.fillArc(innerX, innerY, innerWidth, innerHeight);
                    switch (listType) {
                        case 0:
                            Renderer.drawPanelFill(innerX, innerY, innerWidth, innerHeight);
                            break;
                        case 1:
                            Renderer.drawPanelFrame(innerX, innerY, innerWidth, innerHeight);
                            break;
                        case 2:
                        case 4:
                        case 8: {
                            int iconX = innerX + 3;
                            int tileHeight = Painter.getTileHeight(198, 0);
                            int dividerX = innerX + tileHeight + 6;
                            // Centres the tile in a 38-pixel row and places the text's vertical
                            // centre 19 pixels down, using anchor 6 (VCENTER|LEFT).
                            int iconOffset = 19 - (tileHeight >> 1);
                            int textX = dividerX + 3;
                            int cellWidth = innerX + innerWidth - textX - 3;
                            Painter.setColorFromPalette(75);
                            Painter.fillRectangle(dividerX, innerY, 1, innerHeight);
                            int rowY = innerY;
                            int row = 0;
                            int entry = scrollOffset;
                            // Draws rows until the box is full or the entries run out, with a
                            // separator line under each row.
                            while (rowY < innerY + innerHeight && entry < itemCount) {
                                int frame = 0;
                                int code;
                                int tile;
                                if (listType == 2) {
                                    int slotCount = GameData.items.count();
                                    int cursorStart = GameData.getCursorStart();
                                    int cursorEnd = GameData.getCursorEnd();
                                    int specialCount = 0;
                                    int normalCount = 0;
                                    int found = -1;
                                    // Entries below cursorEnd map to the filled special slots in
                                    // slot order, and entries from cursorEnd on map to the filled
                                    // normal slots counted from cursorEnd. If an empty slot is
                                    // reached while entry is at least cursorStart, that empty slot
                                    // is used instead.
                                    for (int slot = 0; slot < slotCount; slot++) {
                                        if (!GameData.isFilled(slot) && entry >= cursorStart) {
                                            found = slot;
                                            break;
                                        }
                                        if (!GameData.isFilled(slot)) {
                                            continue;
                                        }
                                        if (GameData.isSpecial(slot)) {
                                            if (specialCount == entry) {
                                                found = slot;
                                                break;
                                            }
                                            specialCount++;
                                        } else {
                                            if (normalCount == entry - cursorEnd && entry >= cursorEnd) {
                                                found = slot;
                                                break;
                                            }
                                            normalCount++;
                                        }
                                    }

                                    if (GameData.isFilled(found)) {
                                        code = GameData.items.codeAt(found);
                                        tile = 198;
                                        frame = GameData.isSpecial(found) ? 1 : 0;
                                    } else {
                                        // An empty slot shows code 479 with frame 2 of the same
                                        // tile.
                                        code = 479;
                                        tile = 198;
                                        frame = 2;
                                    }
                                } else if (listType == 8) {
                                    int slot = GameData.items.findSlot(entry);
                                    code = GameData.items.codeAt(slot);
                                    tile = 224;
                                    // Entries with no slot show tile 81 instead of 224.
                                    if (slot == -1) {
                                        tile = 81;
                                    }
                                } else {
                                    int slot = GameData.items.slotOf(entry);
                                    code = GameData.items.codeAt(slot);
                                    tile = 198;
                                    // Frame 1 marks entries the item set reports as selected.
                                    frame = GameData.items.isSelected(entry) ? 1 : 0;
                                }

                                Renderer.drawCellRow(row, code, 0, cellWidth, textX, rowY + 19, 6);
                                Painter.drawTile(tile, frame, iconX, rowY + iconOffset);
                                ++row;
                                rowY += 38;
                                ++entry;
                                drawMarker(innerX, rowY, innerWidth);
                            }
                            break;
                        }
                        case 3:
                            PanelPainter.drawPanelBorder(innerX, innerY, innerWidth, innerHeight);
                            break;
                        case 5:
                        case 6:
                        case 9:
                            PanelPainter.drawPanelTile(innerX, innerY, innerWidth, innerHeight, listType);
                            break;
                        case 7:
                            PanelPainter.drawPanelFrame(innerX, innerY, innerWidth, innerHeight);
                            break;
                        default:
                            break;
                    }

                    Painter.fillArc(clipX, clipY, clipWidth, clipHeight);
                    advance = height;
                    y += height;
                }
                break;
            case 28: {
                // The box shows between 5 and visibleLines lines plus 16 pixels of padding: a list
                // length of 3 with 7 visible lines and 16-pixel lines gives 96.
                int boxHeight = Renderer.getLineHeight() * Math.max(5, Math.min(Renderer.getListLength(), visibleLines)) + 16;
                if (measure) {
                    state[3] = boxHeight;
                } else {
                    int boxX = state[0];
                    int boxWidth = state[2] - getBarWidth();
                    int boxY = state[1];
                    int textX = boxX + 8;
                    int textY = boxY + 8;
                    int barX = boxX + boxWidth;
                    drawRoundBox(boxX, boxY, boxWidth, boxHeight);
                    Renderer.drawRange(textX, textY, textScroll, visibleLines);
                    drawScrollBar(barX, boxY, boxHeight, textScroll, visibleLines, Renderer.getListLength(), true);
                }

                // While measuring, this is the box height written above. When drawing, it is the
                // height the layout passed in.
                advance = state[3];
                y += advance;
                break;
            }
            case 29:
                // Recurses with the same cursor, so the nested panel continues from here and its
                // total becomes this element's advance.
                layoutItems(measure, GameData.getPanel(arg), state);
                advance = state[3];
                y += advance;
                break;
            case 30:
                advance = Renderer.layoutTextBlock(measure, x, y, width);
                y += advance;
                break;
            case 31:
            case 33:
            case 36: {
                int rows;
                if (type == 36) {
                    // One row for the header plus one per slot of the focused owner; types 31 and
                    // 33 always use 6 rows, a header and 5 slots.
                    rows = GameData.items.getSlotCount(PanelPainter.getFocusIndex()) + 1;
                } else {
                    rows = 6;
                }

                // With 16-pixel lines, 6 rows give a 104-pixel box.
                int boxHeight = 8 + rows * lineHeight;
                if (!measure) {
                    int owner = 0;
                    int slots = 5;
                    if (type == 36) {
                        owner = PanelPainter.getFocusIndex();
                        slots = GameData.items.getSlotCount(owner);
                    }

                    drawFrameBox(x, y, width, boxHeight);
                    int left = x + 4;
                    int top = y + 4;
                    int iconX = left + 12;
                    int rowY = top + lineHeight + 2;
                    int underlineOffset = lineHeight - 2;
                    int halfWidth = width >> 1;
                    int headerIcon = 499;
                    if (type == 31) {
                        headerIcon = 600;
                    }

                    Renderer.drawIconAt(headerIcon, 0, left, top, 20);
                    Renderer.newLabel();

                    // Each row shows its 1-based number, then the item's icon 12 pixels to the
                    // right. A row with no item, or an inactive one for type 36, gets a one-pixel
                    // underline covering half the width.
                    for (int slot = 0; slot < slots; ++slot) {
                        Scene number = Renderer.newLabel();
                        Renderer.setLabelIndex(slot + 1);
                        Renderer.setLabelKind(10);
                        Renderer.drawLabel(number, 0, left, rowY, 20);
                        int item = GameData.items.slotAt(owner, slot);
                        if (type == 36 && !GameData.items.isSlotActive(owner, item)) {
                            item = -1;
                        }

                        if (item != -1) {
                            Renderer.drawIconAt(GameData.items.iconAt(item), 0, iconX, rowY, 20);
                        } else {
                            Painter.setColorFromPalette(0);
                            Painter.fillRectangle(iconX, rowY + underlineOffset, width - halfWidth, 1);
                        }

                        rowY += lineHeight;
                    }
                }

                advance = boxHeight;
                y += advance;
                break;
            }
            case 32:
                // The row reports its own advance, but the cursor always moves a fixed 41 pixels;
                // types 35 and 38 below do the same with 40 and 18.
                advance = PanelPainter.layoutRow(measure, x, y + 1, width);
                y += 41;
                break;
            case 34:
                advance = PanelPainter.layoutRow5(measure, x, y, width, arg);
                y += advance;
                break;
            case 35:
                advance = PanelPainter.layoutSpacer(measure, x, y, width);
                y += 40;
                break;
            case 38:
                advance = PanelPainter.layoutFooter(measure, x, y, width);
                y += 18;
                break;
            default:
                break;
        }

        state[0] = x;
        state[1] = y;
        state[2] = width;
        state[3] = advance;
    }

    /**
     * Style 4 and style 39 get an inset background, and every style except 39 gets a cap made of
     * three frames of tile 217 (left, right, and middle between them). The fillArc calls around
     * the middle frame are undone with the saved values before continuing.
     */
    public static void drawItemSlot(int x, int y, int width, int height, int label, int style) {
        boolean plain = style == 39;
        if (style == 4 || plain) {
            drawInset(x, y, width, height);
        }

        int clipX = Painter.getTranslateX();
        int clipY = Painter.getTranslateY();
        int clipWidth = Painter.getClipWidth();
        int clipHeight = Painter.getClipHeight();
        int capWidth = Painter.getTileWidth(217, 0);
        int capHeight = Painter.getTileHeight(217, 0);
        if (!plain) {
            Painter.drawTile(217, 0, x, y);
            Painter.drawTile(217, 2, x + width - capWidth, y);
            Painter.fillArc(x + capWidth, clipY, width - (capWidth << 1), clipHeight);
            Painter.drawTile(217, 1, x + capWidth, y);
            Painter.fillArc(clipX, clipY, clipWidth, clipHeight);
        }

        // Styles other than 4 and 39 get a one-pixel outline below the cap, in colour 0, and a
        // body in colour 76.
        if (style != 4 && !plain) {
            Painter.setColorFromPalette(0);
            Painter.fillRectangle(x, y + capHeight, 1, height - capHeight);
            Painter.fillRectangle(x + width - 1, y + capHeight, 1, height - capHeight);
            Painter.fillRectangle(x, y + height - 1, width, 1);
            Painter.setColorFromPalette(76);
            Painter.fillRectangle(x + 1, y + capHeight, width - 2, height - capHeight - 1);
        }

        if (label != -1) {
            int labelX = x + (width >> 1);
            // The label is centred horizontally and vertically within the cap's height.
            int labelY = y + (capHeight - Renderer.getLineHeight() >> 1);
            Renderer.drawLabel(iconFor(label), 0, labelX, labelY, 17);
        }

        // Style 2 places the two arrows 4 pixels inside each end of the cap.
        if (style == 2) {
            int arrowY = y + 3;
            int leftX = x + 4;
            int rightX = x + width - 4;
            leftArrow.setPosition(leftX, arrowY);
            rightArrow.setPosition(rightX, arrowY);
        }

        if (style == 3) {
            int[] rect = slotRect;
            Painter.getSlot(rect, 269, 0, 0);
            Painter.fillArc(x + rect[0], y + rect[1], rect[2], rect[3]);
            slotAnim.setPosition(x, y);
            Painter.fillArc(x + width - rect[2] + rect[0], y + rect[1], rect[2], rect[3]);
            slotAnim.setPosition(x + width - rect[2], y);
            Painter.fillArc(clipX, clipY, clipWidth, clipHeight);
        }

    }

    /**
     * Draws a nine-slice box from one tile's frames: 0, 2, 6 and 4 are the top-left, top-right,
     * bottom-left and bottom-right corners, and 7, 3, 1 and 5 are the left, right, top and bottom
     * edges. Each edge pair is drawn after a fillArc call covering just the strip between the
     * corners, and the saved values are passed back afterwards. A fillColor of -1 leaves the
     * centre unpainted; otherwise a 100-pixel-wide box with 8-pixel corners gets an 84-pixel-wide
     * fill.
     */
    public static void drawButton(int x, int y, int width, int height, int tile, int fillColor) {
        int clipX = Painter.getTranslateX();
        int clipY = Painter.getTranslateY();
        int clipWidth = Painter.getClipWidth();
        int clipHeight = Painter.getClipHeight();
        int cornerWidth = Painter.getTileWidth(tile, 0);
        int cornerHeight = Painter.getTileHeight(tile, 0);
        int innerX = x + cornerWidth;
        int rightX = x + width - cornerWidth;
        int innerWidth = width - (cornerWidth << 1);
        int innerY = y + cornerHeight;
        int bottomY = y + height - cornerHeight;
        int innerHeight = height - (cornerHeight << 1);
        Painter.drawTile(tile, 0, x, y);
        Painter.drawTile(tile, 2, rightX, y);
        Painter.drawTile(tile, 6, x, bottomY);
        Painter.drawTile(tile, 4, rightX, bottomY);
        Painter.fillArc(clipX, innerY, clipWidth, innerHeight);
        Painter.drawTile(tile, 7, x, innerY);
        Painter.drawTile(tile, 3, rightX, innerY);
        Painter.fillArc(innerX, clipY, innerWidth, clipHeight);
        Painter.drawTile(tile, 1, innerX, y);
        Painter.drawTile(tile, 5, innerX, bottomY);
        Painter.fillArc(clipX, clipY, clipWidth, clipHeight);
        if (fillColor != -1) {
            Painter.setColorFromPalette(fillColor);
            Painter.fillRectangle(innerX, innerY, innerWidth, innerHeight);
        }

    }

    private static void drawRoundBox(int x, int y, int width, int height) {
        drawButton(x, y, width, height, 209, 1);
    }

    /**
     * The header is always 19 pixels tall at y 3; only x and width vary.
     */
    private static void drawHeader(int x, int width, int height) {
        drawButton(x, 3, width, 19, 215, 81);
    }

    /**
     * Selected boxes are drawn 2 pixels wider and taller (134 by 22 at x 21, one pixel higher)
     * than unselected ones. Label 44 uses its own pair of tiles and colours. The label is centred
     * on x 88, the middle of the 176-pixel screen.
     */
    public static void drawCheckBox(int x, int y, int width, int height, boolean selected, int label) {
        Scene text = Renderer.getLabel(label);
        boolean highlighted = label == 44;
        int top = y;
        if (selected) {
            if (highlighted) {
                drawButton(21, top - 1, 134, 22, 212, 102);
            } else {
                drawButton(21, top - 1, 134, 22, 211, 98);
            }
        } else if (highlighted) {
            drawButton(22, top, 132, 20, 213, 94);
        } else {
            drawButton(22, top, 132, 20, 214, 90);
        }

        int selectedHeight = Renderer.getLineHeight();
        int normalHeight = Renderer.getLineHeight();
        if (selected && selectedHeight != normalHeight) {
            --top;
        }

        Renderer.drawLabel(text, 0, 88, top + 10 + 2, 3);
    }

    private static void drawInset(int x, int y, int width, int height) {
        drawButton(x, y, width, height, 210, 76);
    }

    /**
     * Bevelled box: a colour 77 outline, a one-pixel colour 73 highlight along the top and left,
     * and a colour 74 fill inside.
     */
    public static void drawFrameBox(int x, int y, int width, int height) {
        Painter.setColorFromPalette(77);
        Painter.drawRectangle(x, y, width - 1, height - 1);
        Painter.setColorFromPalette(73);
        Painter.fillRectangle(x + 1, y + 1, width - 2, 1);
        Painter.fillRectangle(x + 1, y + 2, 1, height - 3);
        Painter.setColorFromPalette(74);
        Painter.fillRectangle(x + 2, y + 2, width - 3, height - 3);
    }

    /**
     * The inset starts 3 pixels above the screen, so its visible bottom is at 25, which is
     * returned as the height used.
     */
    public static int drawTopBar(int x, int width, int icon) {
        drawInset(4, -3, 168, 28);
        drawHeader(7, 162, 19);
        Renderer.drawIconAt(icon, 0, 88, 14, 3);
        return 25;
    }

    /**
     * Returns 44, where the 47-pixel inset starting at -3 ends. The header and the 16-pixel
     * sub-box beneath it are inset by 3 pixels on each side.
     */
    public static int drawCenteredTitle(int x, int width, int icon, int subIcon) {
        drawInset(x, -3, width, 47);
        int innerWidth = width - 6;
        int innerX = x + (width - innerWidth >> 1);
        drawHeader(innerX, innerWidth, 19);
        Renderer.drawIconAt(icon, 0, innerX + (innerWidth >> 1), 14, 3);
        drawRoundBox(innerX, 25, innerWidth, 16);
        if (subIcon != -1) {
            Renderer.drawIconAt(subIcon, 0, innerX + (innerWidth >> 1), 34, 3);
        }

        return 44;
    }

    // ids below -12 refer to codes stored in labelCodes; code 4 means no label
    private static Scene iconFor(int id) {
        // For example, id -15 reads labelCodes[2], which initSoftKeys sets to -8; that value is at
        // least -12, so it resolves directly through Renderer.getLabel.
        if (id >= -12) {
            return Renderer.getLabel(id);
        } else {
            short code;
            return (code = labelCodes[-13 - id]) == 4 ? null : Renderer.getLabel(code);
        }
    }

    /**
     * Number of entries in the list drawn by layout type 27.
     */
    private static int itemCount;
    private static int rowHeight;
    private static int scrollOffset;
    /**
     * Rows that fit in the list box; -1 until the box has been drawn, which keeps updateSelection
     * idle.
     */
    private static int visibleRows;
    /**
     * Selected entry, or -1 when the list only scrolls and has no selection.
     */
    private static int selectedIndex;
    public static int textScroll;
    /**
     * Milliseconds the scroll keys have been held, shared by updateSelection and scrollText; -1
     * blocks auto-repeat until the next fresh press.
     */
    public static int repeatTimer = 0;
    /**
     * First menu row shown by drawItemsWithText, kept between calls so the selection stays on
     * screen.
     */
    public static int listScroll;
    /**
     * Resets scrolling and marks the visible row count unknown, so keys have no effect until the
     * list has been drawn again.
     */
    public static void setListState(int count, int height, int selected) {
        itemCount = count;
        rowHeight = height;
        scrollOffset = 0;
        visibleRows = -1;
        selectedIndex = selected;
    }

    /**
     * Bit 32 scrolls up and bit 64 scrolls down. A fresh press moves once; after the pair has been
     * held 250 ms, every call moves. With a selection, moving wraps around: with 10 items, up from
     * 0 gives 9. Without one, the scroll offset is clamped between 0 and itemCount - visibleRows.
     * Returns true only when the selection changed, so scroll-only lists always return false.
     */
    public static boolean updateSelection() {
        if (visibleRows != -1) {
            int previous = selectedIndex;
            int target;
            if (selectedIndex == -1) {
                target = scrollOffset;
            } else {
                target = selectedIndex;
            }

            int step = Renderer.frameStep;
            boolean move = false;
            boolean up = false;
            if (isPressed(96)) {
                repeatTimer = 0;
                move = true;
                up = isPressed(32);
            } else if (isReleased(96)) {
                repeatTimer = -1;
            }

            // auto-repeat after holding the key for 250 ms
            if (isDown(96) && repeatTimer >= 0) {
                if (repeatTimer >= 250) {
                    move = true;
                    up = isDown(32);
                }

                repeatTimer += step;
            }

            if (move) {
                target += up ? -1 : 1;
            }

            if (selectedIndex == -1) {
                scrollOffset = Math.max(0, Math.min(target, itemCount - visibleRows));
            } else {
                if (target < 0) {
                    target += itemCount;
                } else if (target >= itemCount) {
                    target -= itemCount;
                }

                selectedIndex = Math.max(0, Math.min(target, itemCount - 1));
            }

            if (previous != selectedIndex) {
                return true;
            }
            return false;
        }

        return false;
    }

    public static int getItemCount() {
        return itemCount;
    }

    public static int getScrollOffset() {
        return scrollOffset;
    }

    public static int getSelectedIndex() {
        return selectedIndex;
    }

    public static void drawMarker(int x, int y, int width) {
        Painter.setColorFromPalette(75);
        Painter.fillRectangle(x, y, width, 1);
    }

    /**
     * The row at scrollOffset gets a top edge inset by one pixel at each side. A row reaching the
     * bottom limit is cut short with a bottom edge inset the same way. Other rows skip their top
     * pixel row.
     */
    public static void drawHighlight(int x, int y, int width, int height, int bottom, int color, int index) {
        if (index == scrollOffset) {
            Painter.setColorFromPalette(color);
            Painter.fillRectangle(x + 1, y, width - 2, 1);
            Painter.fillRectangle(x, y + 1, width, height - 1);
        } else if (y + height >= bottom) {
            int clippedHeight = bottom - y;
            Painter.setColorFromPalette(color);
            Painter.fillRectangle(x, y + 1, width, clippedHeight - 1 - 1);
            Painter.fillRectangle(x + 1, y + clippedHeight - 1, width - 2, 1);
        } else {
            Painter.setColorFromPalette(color);
            Painter.fillRectangle(x, y + 1, width, height - 1);
        }

    }

    /**
     * Public constant id tables; the fields are final, but any class can still overwrite their
     * elements.
     */
    public static final short[] ICON_ORDER = {39, 40, 17, 3, 41, 70, 66, 71, 58, 59, 43, 45, 42, 44, 65, 68, 35, 36, 37, 34,
            63, 60, 61, 38, 62, 64, 55, 57, 56, 51, 52, 53, 54, 69, 46, 50, 49, 48, 47, 2, 4};
    public static final short[] HIGHLIGHT_ICONS = {31, 32, 137, 138, 140, 143};
    public static final short[] TEXT_IDS = {597, 466, 81, 592, 461, 593, 462, 594, 463, 595, 464, 596, 465, 386, 387, 388,
            389, 390, 391, 392, 393, 394, 395, 61, -1, 524, 2, 0, 525, 526, 527, 528, 523, 652, 653, 529, 62, 531, 5, 4,
            532, 533, 534, 535, 530, 650, 651, 536, 60, 538, 539, 540, 541, 542, 537, 654, 655, 543, 63, 545, 1, 546,
            547, 548, 549, 544, 656, 657, 550, 64, 552, 3, 553, 554, 555, 556, 551, 658, 659, 557, 334, 335, 336, 337,
            338, 339, 340, 341, 342, 343, 344, 345, 346, 347, 348, 349, 350, 351, 352, 353, 354, 355, 455, 244, 251,
            456, 246, 253, 457, 241, 248, 458, 245, 252, 459, 247, 254, 460, 243, 250, 357, 356, 358, 359, 372, 44, 373,
            374, 375, 376, 377, 360, 42, 361, 362, 363, 364, 365, 366, 43, 367, 368, 369, 371, 370, 379, 378, 381, 380,
            382, 383, 384, 385, 417, 420, 421, 418, 419, 422, 423, 424, 427, 428, 425, 426, 429, 430, 431, 434, 435,
            432, 433, 436, 437, 438, 441, 442, 439, 440, 443, 444, 445, 448, 449, 446, 447, 450, 451, 766, 767, 765,
            768, 773, 772, 774, 775, 771, 776, 770, 769, 778, 779, 782, 781, 780, 784, 785, 786, 787, 857, 858, 859,
            860, 861, 862, 788, 789, 790, 791, 807, 806, 802, 803, 800, 801, 799, 798, 797, 796, 794, 793, 792, 4, 0,
            197, -2, 40, 41, 2, 3, 51, 52, -3, 12, -4, 28, 46, 47, 54, 256, 186, 5, 257, 258, 6, 302, 303, 270, 271,
            262, 188, 304, 268, 280, 283, 284, 285, 286, 287, 288, 289, 290, 291, 292, 264, 189, 265, 266, 298, 267,
            192, 273, 299, 300, 301, 274, 275, 296, 191, 297, 272, 263, 190, 293, 11, 295, 294, 26, 269, 193, 276, 277,
            278, 279, 281, 282, 259, 187, 260, 261, 305, 306, 307, 198, 247, 200, 201, 725, 726, 814, 816, 203, 212,
            213, 214, 215, 216, 217, 218, 220, 223, 32, 224, 225, 226, 227, 228, 31, 229, 231, 249, 232, 237, 42, 238,
            239, 240, 43, 241, 715, 763, 764, 250, 251, 252, 253, 850, 851, 852, 853, 854, 855, 246, 248, 749, 819, 0,
            396, 397, 398, 399, 400, 401, 402, 403, 404, 3, 405, 406, 1, 407, 408, 2, 409, 410, 411, 412, 413, 414, 415,
            416, 320, 0, 321, 322, 323, 1, 2, 3, 324, 325, 327, 328, 329, 330, 331, 332};

    /**
     * Builds two soft-key labels from the cursor end and start positions and the item count, binds
     * them to keys -9 and -8, and stores those ids in labelCodes[1] and [2], where panel label ids
     * -14 and -15 find them. The bindings are made before panel 3 is drawn so that it can show
     * them.
     */
    public static void initSoftKeys(int unused) {
        Scene endLabel = Renderer.newLabel();
        Renderer.setLabelKind(481);
        Renderer.setLabelIndex(GameData.getCursorEnd());
        Renderer.setLabelKind(8);
        Renderer.setLabelIndex(GameData.items.count());
        Renderer.bindSoftKey(-9, endLabel);
        labelCodes[1] = -9;
        Scene startLabel = Renderer.newLabel();
        Renderer.setLabelKind(480);
        Renderer.setLabelIndex(GameData.getCursorStart());
        Renderer.setLabelKind(8);
        Renderer.setLabelIndex(GameData.items.count());
        Renderer.bindSoftKey(-8, startLabel);
        labelCodes[2] = -8;
        drawSection(3);
    }

    public static void resetList() {
        // Uses 38-pixel rows to match the row step of the item list, with no selection, so the
        // list starts in scroll-only mode.
        setListState(GameData.items.count(), 38, -1);
    }

    /**
     * Stores the label for panel label id -13 and wraps the text to the 126-pixel text width.
     */
    public static void showText(int textId, int label) {
        labelCodes[0] = (short)label;
        Renderer.prepareText(textId, 0, textWidth);
    }

    /**
     * Wraps to the narrower scrollTextWidth, which leaves room for the scroll bar. The scroll
     * position is kept unless resetScroll is set.
     */
    public static void showScrollText(int textId, int label, boolean resetScroll) {
        labelCodes[0] = (short)label;
        Renderer.prepareText(textId, 0, scrollTextWidth);
        if (resetScroll) {
            textScroll = 0;
        }
    }

    public static void scrollText() {
        // Does nothing when the whole text fits, and otherwise uses the same press and 250 ms
        // repeat timing as updateSelection. The position stays between 0 and the line count minus
        // visibleLines.
        if (Renderer.getListLength() > visibleLines) {
            int step = Renderer.frameStep;
            boolean move = false;
            boolean up = false;
            if (isPressed(96)) {
                repeatTimer = 0;
                move = true;
                up = isPressed(32);
            } else if (isReleased(96)) {
                repeatTimer = -1;
            }

            if (isDown(96) && repeatTimer >= 0) {
                if (repeatTimer >= 250) {
                    move = true;
                    up = isDown(32);
                }

                repeatTimer += step;
            }

            if (move) {
                if (up) {
                    textScroll = Math.max(0, textScroll - 1);
                    return;
                }
                textScroll = Math.min(textScroll + 1, Renderer.getListLength() - visibleLines);
            }
        }

    }

    /**
     * Passing no labels makes every row read its item id from the menu array.
     */
    public static void drawItems(short[] menu, int flags) {
        drawItemsWithText(menu, flags, (Scene[])null);
    }

    // menu layout: [0] item count, [1] title, [2] selected index, items from [5]
    public static void drawItemsWithText(short[] menu, int flags, Scene[] labels) {
        int fontHeight = Renderer.getLineHeight();
        int lineSize = Renderer.getLineHeight();
        // Rows are a quarter taller than a line: 16-pixel lines give 20-pixel rows.
        int itemHeight = lineSize + (lineSize >> 2);
        short count = menu[0];
        short selected = menu[2];
        int border = (flags & 1) != 0 ? 4 : 0;
        boolean docked = (flags & 6) != 0;
        int boxWidth;
        if (docked) {
            boxWidth = 88;
        } else if ((flags & 8) != 0) {
            boxWidth = 88;
        } else {
            boxWidth = 165;
        }

        int titleHeight = (flags & 16) == 0 ? itemHeight : 0;
        int headerHeight = titleHeight > 0 ? titleHeight + ((border << 1) + 2) : 0;
        // This reduces to panelHeight - 2, the limit for docked menus when the panel has height.
        int panelTop = 208 - (208 - PanelPainter.panelHeight) - 2;
        int bottom = docked && PanelPainter.panelHeight > 0 ? panelTop : 191;
        // For example, 20-pixel rows, a 4-pixel border and a title give a 30-pixel header, so a
        // bottom of 191 fits (191 - 30) / 20 = 8 rows.
        int capacity = (bottom - headerHeight) / itemHeight;
        int shown = Math.min(capacity, count);
        if (selected < listScroll) {
            listScroll = selected;
        } else if (selected >= listScroll + capacity) {
            listScroll = selected + 1 - capacity;
        }

        // A listScroll of -1 is treated as starting at the first item.
        int first = listScroll == -1 ? 0 : listScroll;
        // Eight rows with a title and a 4-pixel border give 20 + 160 + 8 + 3 = 191.
        int boxHeight = titleHeight + shown * itemHeight + (border << 1) + 2 + 1;
        int boxX;
        if ((flags & 2) != 0) {
            boxX = GameData.rightPanel.getX() + 3;
        } else if ((flags & 4) != 0) {
            boxX = GameData.rightPanel.getX() + GameData.rightPanel.getWidth() - boxWidth - 3;
        } else if ((flags & 8) != 0) {
            boxX = 3;
        } else {
            // The default box is centred: (176 - 165) / 2 = 5.
            boxX = 176 - boxWidth >> 1;
        }

        int boxY;
        if (docked) {
            // Docked menus are centred between 0 and the bottom limit, others between 0 and 193.
            boxY = bottom - boxHeight >> 1;
        } else {
            boxY = 193 - boxHeight >> 1;
        }

        if (border != 0) {
            int borderColor = 61;
            if ((flags & 32) != 0) {
                borderColor = 76;
            }

            Painter.setColorFromPalette(77);
            Painter.drawRectangle(boxX, boxY, boxWidth, boxHeight);
            Painter.setColorFromPalette(borderColor);
            // The border band is one pixel thinner than the border because the outline takes the
            // outer pixel; the box then shrinks by the full border on every side.
            int thickness = border - 1;
            int innerHeight = boxHeight - 1;
            int innerWidth = boxWidth - 1;
            int innerY = boxY + 1;
            int innerX = boxX + 1;
            int sideHeight = innerHeight - thickness - thickness;
            Painter.fillRectangle(innerX, innerY, innerWidth, thickness);
            Painter.fillRectangle(innerX, innerY + innerHeight - thickness, innerWidth, thickness);
            Painter.fillRectangle(innerX, innerY + thickness, thickness, sideHeight);
            Painter.fillRectangle(innerX + innerWidth - thickness, innerY + thickness, thickness, sideHeight);
            boxX += border;
            boxY += border;
            boxWidth -= border << 1;
            boxHeight -= border << 1;
        }

        boolean scrolls = shown != count;
        int textX = boxX + 3;
        // A scrolling menu gives up 10 pixels of row width to the scroll bar.
        int rowWidth = boxWidth - 6 + (scrolls ? -9 : 1);
        int centerX = textX + (rowWidth >> 1);
        Painter.setColorFromPalette(76);
        Painter.fillRectangle(boxX, boxY, boxWidth, boxHeight);
        Painter.setColorFromPalette(77);
        Painter.drawRectangle(boxX, boxY, boxWidth, boxHeight);
        if ((flags & 16) == 0) {
            int lineY = boxY + titleHeight;
            int titleY = (titleHeight - lineSize >> 1) + boxY;
            if (fontHeight == lineSize) {
                ++titleY;
            } else {
                --titleY;
            }

            Painter.fillRectangle(boxX, lineY, boxWidth, 1);
            Renderer.drawTitleItem(0, menu[1], 0, boxX + 3, titleY, boxWidth - 6, 17);
        }

        if (scrolls) {
            drawScrollBar(boxX + boxWidth - getBarWidth(), boxY + titleHeight + 2, boxHeight - titleHeight - 4, first, shown, count, false);
        }

        // Rows start half a border below the title line: 2 pixels for a 4-pixel border, 0 without
        // one.
        int rowY = boxY + titleHeight + border + 1 - ((border >> 1) + 1);
        if (docked) {
            ++rowY;
        }

        for (int row = 0; row < shown; ++row) {
            int index = first + row;
            int textOffset = (itemHeight - fontHeight >> 1) + 1;
            short item = -1;
            if (labels == null) {
                item = menu[index + 5];
            }

            // Items 195 and 196 are never highlighted. The three highlight styles are a flat
            // colour 1 fill (flag 32), a colour 77 fill one pixel lower when docked, and otherwise
            // a three-tone bar.
            if (selected == index && item != 195 && item != 196) {
                textOffset = (itemHeight - lineSize >> 1) + 1;
                if (fontHeight != lineSize) {
                    textOffset -= lineSize - fontHeight + 1;
                }

                if ((flags & 32) != 0) {
                    Painter.setColorFromPalette(1);
                    Painter.fillRectangle(textX, rowY, rowWidth, itemHeight);
                } else if (docked) {
                    Painter.setColorFromPalette(77);
                    Painter.fillRectangle(textX, rowY + 1, rowWidth, itemHeight);
                } else {
                    Painter.setColorFromPalette(62);
                    Painter.fillRectangle(textX, rowY, rowWidth, 1);
                    Painter.setColorFromPalette(63);
                    Painter.fillRectangle(textX, rowY + 1, rowWidth, itemHeight - 2);
                    Painter.setColorFromPalette(64);
                    Painter.fillRectangle(textX, rowY + itemHeight - 1, rowWidth, 1);
                }
            }

            int itemY = rowY;
            if (docked) {
                ++itemY;
            }

            int pairIcon;
            // Items with a partner icon are drawn as a centred pair. For example, widths 30 and 20
            // with 2 pixels of spacing put the first icon at centerX - 26 and the second 32 pixels
            // to its right.
            if ((pairIcon = GameData.lookUpItem(item)) != -1) {
                int firstWidth = Renderer.getMetric(item, 0) + Renderer.getSpacing();
                int iconX = centerX - (firstWidth + Renderer.getMetric(pairIcon, 0) >> 1);
                int pairX = iconX + firstWidth;
                Renderer.drawIconAt(item, 0, iconX, itemY + textOffset, 20);
                Renderer.drawIconAt(pairIcon, 0, pairX, itemY + textOffset, 20);
            } else if (item != -1) {
                if (selected == index) {
                    Renderer.drawTitleItem(row + 1, item, 0, textX, itemY + textOffset, rowWidth, 17);
                } else {
                    Renderer.drawItemIcon(item, textX, itemY + textOffset, rowWidth);
                }
            } else {
                // Rows with no menu item take their text from the labels array at the same index.
                Scene label = labels[index];
                if (selected == index) {
                    Renderer.drawLabelBox(row + 1, label, 0, textX, itemY + textOffset, rowWidth, 17);
                } else {
                    Renderer.drawLabelRow(label, 0, textX, itemY + textOffset, rowWidth, 17);
                }
            }

            rowY += itemHeight;
        }

    }

    /**
     * Draws up and down arrow tiles at the ends and a track between them. The arrows light up
     * (frame 1) only when there is content in that direction. The thumb is proportional but at
     * least 18 pixels tall, and its position follows offset over total - visible. For example, a
     * 100-pixel track with 5 of 20 rows visible gives a 25-pixel thumb, and offset 15 puts it at
     * the bottom. When everything fits, frame 0 covers the whole track.
     */
    private static void drawScrollBar(int x, int y, int height, int offset, int visible, int total, boolean framed) {
        x += 3;
        int arrowHeight = Painter.getTileHeight(234, 0);
        int trackTop = y + arrowHeight + 1 + 2;
        int trackHeight = height - (arrowHeight + 1 + 2 << 1);
        int upFrame;
        int downFrame;
        int thumbFrame;
        int thumbTop;
        int thumbHeight;
        if (visible >= total) {
            upFrame = 0;
            downFrame = 0;
            thumbFrame = 0;
            thumbTop = trackTop;
            thumbHeight = trackHeight;
        } else {
            upFrame = offset > 0 ? 1 : 0;
            downFrame = offset + visible < total ? 1 : 0;
            thumbFrame = 2;
            thumbHeight = Math.max(18, trackHeight * visible / total);
            if (trackHeight - 18 <= total / (visible + 1) + 1) {
                thumbHeight /= 2;
            }

            // The division is safe here because this branch only runs when visible is less than
            // total.
            thumbTop = trackTop + (trackHeight - thumbHeight) * offset / (total - visible);
        }

        int upY = y + 2;
        int downY = y + height - 2 - arrowHeight;
        Painter.drawTile(234, upFrame, x, upY);
        Painter.drawTile(233, downFrame, x, downY);
        if (thumbFrame == 2) {
            drawPanelBody(x, trackTop, trackHeight, 1);
        }

        drawPanelBody(x, thumbTop, thumbHeight, thumbFrame);
        // The framed variant closes the bar on the top, bottom and right in colour 77. Those lines
        // end exactly at x + tile width + 6, the width getBarWidth reserves.
        if (framed) {
            x -= 2;
            int frameWidth = Painter.getTileWidth(237, 0) + 4;
            Painter.setColorFromPalette(77);
            Painter.fillRectangle(x, y, frameWidth, 1);
            Painter.fillRectangle(x, y + height - 1, frameWidth, 1);
            Painter.fillRectangle(x + frameWidth, y, 1, height);
        }

    }

    /**
     * Draws a vertical three-slice from tiles 236 (top), 235 (bottom) and 237 (middle) in the
     * given frame: 0 for an idle thumb, 1 for the track, 2 for a live thumb. Each piece is drawn
     * after a fillArc call over its band, and the saved values are passed back at the end.
     */
    private static void drawPanelBody(int x, int y, int height, int frame) {
        int topHeight = Painter.getTileHeight(236, frame);
        int bottomHeight = Painter.getTileHeight(235, frame);
        int clipX = Painter.getTranslateX();
        int clipY = Painter.getTranslateY();
        int clipWidth = Painter.getClipWidth();
        int clipHeight = Painter.getClipHeight();
        Painter.fillArc(clipX, y, clipWidth, height);
        Painter.drawTile(236, frame, x, y);
        Painter.drawTile(235, frame, x, y + height - bottomHeight);
        int middleY = y + topHeight;
        Painter.fillArc(clipX, middleY, clipWidth, height - (topHeight + bottomHeight));
        Painter.drawTile(237, frame, x, middleY);
        Painter.fillArc(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Reserved width for a scroll bar: the bar tile plus the 3-pixel offset and the frame lines.
     */
    private static int getBarWidth() {
        return Painter.getTileWidth(237, 0) + 6;
    }

    /**
     * Moves current toward target by (delta * factor) >> shift and clamps overshoot to the exact
     * target. For example, 0 toward 100 with factor 1 and shift 2 gives 25. When the step rounds
     * to 0, as for a delta of 3, Renderer.computeStep supplies it instead, without that clamp.
     */
    public static int approach(int current, int target, int factor, int shift) {
        if (current != target) {
            int delta = target - current;
            int step = delta * factor >> shift;
            if (step == 0) {
                step = Renderer.computeStep(delta);
            } else if (delta > 0 && current + step > target || delta < 0 && current + step < target) {
                step = delta;
            }
            current += step;
        }

        return current;
    }

    /**
     * Zero-fills from the left, unlike >>: -16 >>> 28 gives 15.
     */
    public static final int unsignedShift(int value, int bits) {
        return value >>> bits;
    }

    public static long currentTime() {
        return Clock.now();
    }

    /**
     * Bits held during the current frame, snapshotted from pressedKeys by flushKeys.
     */
    private static int currentKeys = 0;
    private static int previousKeys = 0;
    public static int pressedKeys = 0;
    /**
     * Releases wait here until the next flush, so a key pressed and released between two flushes
     * still reads as down for one frame.
     */
    private static int releasedKeys = 0;
    /**
     * Must run once per frame before any isDown, isPressed or isReleased check. It sleeps 5 ms,
     * moves the current bits to previous, snapshots the presses, and only then drops the bits
     * released since the last flush.
     */
    public static void flushKeys() {
        MinigameController.sleep(5L);
        previousKeys = currentKeys;
        currentKeys = pressedKeys;
        pressedKeys &= ~releasedKeys;
        releasedKeys = 0;
    }

    // each row lists the key codes that map to the bit at that row's index
    private static int[][] keyGroups = new int[][]{{4096, 16}, {128}, {524288}, {2048, 4}, {8192, 8}, {512, 1}, {32768, 2}, {256}, {1024}, {16384}, {65536}, {32}, {64}};
    /**
     * Returns the bit for the first row that lists the code, so code 8 (row 4) gives 16. Codes not
     * listed map to 1048576, which no row bit uses.
     */
    private static int keyMask(int keyCode) {
        for (int group = 0; group < keyGroups.length; ++group) {
            for (int index = 0; index < keyGroups[group].length; ++index) {
                if (keyCode == keyGroups[group][index]) {
                    return 1 << group;
                }
            }
        }

        return 1048576;
    }

    /**
     * Forwards the raw code to Painter before recording its bit, so Painter sees every key,
     * including unmapped ones.
     */
    public static void pressKey(int keyCode) {
        Painter.onKeyPressed(keyCode);
        pressedKeys |= keyMask(keyCode);
    }

    public static void releaseKey(int keyCode) {
        releasedKeys |= keyMask(keyCode);
    }

    /**
     * True if any bit in the mask is held this frame.
     */
    public static boolean isDown(int mask) {
        if ((currentKeys & mask) > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * True when some bit of the mask is held now and none of them was held in the previous frame.
     */
    public static boolean isPressed(int mask) {
        if ((currentKeys & mask) > 0 && (previousKeys & mask) == 0) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isReleased(int mask) {
        if ((previousKeys & mask) > 0 && (currentKeys & mask) == 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Clears all four key fields, so no key reads as down, pressed or released until the next
     * presses are flushed.
     */
    public static void clearKeys() {
        currentKeys = 0;
        previousKeys = 0;
        pressedKeys = 0;
        releasedKeys = 0;
    }
}
