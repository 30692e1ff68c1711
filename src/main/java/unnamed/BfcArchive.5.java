/*
 * Lays out and draws screen content in a 208-pixel-wide area from sections, which are flat arrays
 * of (type, value) pairs fetched through Engine2.sectionData. It also runs up to 22 slots of text
 * that scrolls sideways when too wide. drawSection first measures a section, then draws it, giving
 * weighted items (spacers, lists, nested sections) whatever height the fixed items leave free.
 * layoutItem handles one pair and passes the running position to the next one through the shared
 * bounds array. initLayout must run after fontMetrics is loaded and before any layout or
 * scroll-arrow call. advanceSlotTimers moves the slot timers forward each frame, and drawSlot
 * reads them.
 */
package unnamed;

public final class BfcArchive {
   public static int anchorY;
   private static short[] cellWidths;
   private static String[] fontFiles = new String[]{"fnt0.rff", "fnt1.rff", "fnt2.rff", "fnt3.rff"};
   private static byte[] fontMetrics;
   private static byte[] colorData;
   private static short[][] blockRows;
   private static Object[] fontPool;
   private static Sprite blockBase;
   public static int activeMode = 0;
   public static Canvas2 clipper;
   private static Sprite blockText;
   private static short[] textBuffer;
   private static short[] charCache;
   private static short[] auxValues;
   public static int drawFlags;
   public static int flags;
   public static Target activeDialog;
   /**
    * Shared bounds for the layout code: indices 0 to 3 hold x, y, width and height, and index 4
    * holds the current item's value. Nested sections (type 29) write through this same array, so
    * layoutItem copies every input into locals before it changes anything.
    */
   private static int[] layoutScratch = new int[6];
   private static short[] choiceValues = new short[11];
   private static boolean dirty;
   private static Sprite bufferB = new Sprite();
   private static int selectedIndex;
   private static short stateCode = 0;
   /**
    * The five 22-element arrays are parallel and indexed by slot: slotIds holds the text id or -1,
    * clipSlots a sprite bound by setSlot, slotHeightsCache the measured text width in pixels,
    * slotOffsets the milliseconds since the content was set, and glyphDelays the current scroll
    * shift in pixels.
    */
   private static int[] slotIds = new int[22];
   private static Sprite[] clipSlots = new Sprite[22];
   private static int[] slotHeightsCache = new int[22];
   private static int[] slotOffsets = new int[22];
   private static int[] glyphDelays = new int[22];
   private static int[] rectValues = new int[4];
   private static int contentWidth;
   private static int listBottom;
   private static int rowPitch;
   private static int panelHeight;
   public static int defaultLength;
   public static int footerY;
   public static int itemSpacing;
   public static Menu leftArrow;
   public static Menu rightArrow;
   private static int itemCount;
   private static int viewStart;
   private static int firstVisible;
   private static int visibleRows;
   public static int scrollPosition;
   public static int activeTab = -1;
   public static int stateValue;
   private static int[] typeCodes = {16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30};
   private static boolean flagSet;

   /**
    * advanceSlotTimers skips a slot only when its id is -1 and its sprite is null, so this stops
    * every timer. Offsets and shifts keep their values until a slot gets new content.
    */
   public static void reset() {
      for(int slot = 0; slot < 22; ++slot) {
         slotIds[slot] = -1;
         clipSlots[slot] = null;
      }

   }

   /**
    * Binds a sprite in place of a text id. Slot numbers of 22 or more are ignored. With a null
    * sprite the cached width and shift keep their old values.
    */
   private static void setSlot(int slot, int reserved, Sprite sprite) {
      if(slot < 22) {
         slotOffsets[slot] = 0;
         slotIds[slot] = -1;
         clipSlots[slot] = sprite;
         if(sprite != null) {
            slotHeightsCache[slot] = widthOf(sprite, 0);
            glyphDelays[slot] = 0;
         }
      }

   }

   // Text that stays in a slot for more than 1500 ms starts scrolling.
   public static void advanceSlotTimers(int elapsed) {
      for(int slot = 0; slot < 22; ++slot) {
         if(slotIds[slot] != -1 || clipSlots[slot] != null) {
            slotOffsets[slot] += elapsed;
            if(slotOffsets[slot] > 1500) {
               long overdue = slotOffsets[slot] - 1500;
               // The scroll speed is 20 pixels per 1024 ms. With slotOffsets at 2524 the overdue
               // time is 1024, so the shift is 20 px.
               glyphDelays[slot] = (int)(overdue * 20L >> 10);
               // One cycle covers the text width plus the 20-pixel gap that drawSlot leaves
               // between the two copies.
               int wrapWidth = slotHeightsCache[slot] + 20;
               if(glyphDelays[slot] >= wrapWidth) {
                  // Past a full cycle, the shift and the timer are both wound back by one cycle so
                  // they stay small. For text 80 px wide the cycle is 100 px and 5120 ms are
                  // removed.
                  glyphDelays[slot] -= wrapWidth;
                  slotOffsets[slot] -= (wrapWidth << 10) / 20;
               }
            }
         }
      }

   }

   /**
    * slot must lie in 0 to 21.
    */
   public static void drawSlot(int slot, int textId, int reserved, int x, int y, int width, int anchor) {
      // The slot restarts when it shows a different id, or the same id now measures differently.
      // Timer and shift start from zero, so new text waits the full delay before moving. For id -1
      // the cached width is not refreshed.
      if((slotIds[slot] != textId || slotHeightsCache[slot] != textWidthAt(textId, 0)) && slot < 22) {
         slotOffsets[slot] = 0;
         slotIds[slot] = textId;
         clipSlots[slot] = null;
         if(textId != -1) {
            slotHeightsCache[slot] = textWidthAt(textId, 0);
            glyphDelays[slot] = 0;
         }
      }

      if(slotHeightsCache[slot] <= width) {
         // For text that fits, bit 1 of anchor moves x to the middle of the box and bit 8 moves it
         // to the right edge, so the anchor passed on refers to a point inside the box.
         if((anchor & 1) != 0) {
            x += width >> 1;
         } else if((anchor & 8) != 0) {
            x += width;
         }

         drawTextId(textId, 0, x, y, anchor);
      } else {
         // Too wide: draw the text twice inside a clip so it wraps while scrolling.
         int clipX = clipper.getClipX();
         int clipY = clipper.getClipY();
         int clipWidth = clipper.getClipWidth();
         int clipHeight = clipper.getClipHeight();
         drawRegion(x, clipY, width, clipHeight);
         // -10 clears bits 1 and 8 and sets bit 4, so x is treated as the text's left edge
         // whatever horizontal anchor the caller asked for.
         int scrollAnchor = anchor & -10 | 4;
         drawTextId(textId, 0, x - glyphDelays[slot], y, scrollAnchor);
         // The second copy starts the text width plus 20 px after the first. This matches the
         // cycle in advanceSlotTimers, so the loop has no jump when the shift wraps.
         drawTextId(textId, 0, x - glyphDelays[slot] + slotHeightsCache[slot] + 20, y, scrollAnchor);
         drawRegion(clipX, clipY, clipWidth, clipHeight);
      }
   }

   public static void drawFullSection(int sectionId) {
      drawSection(sectionId, 0, 0, 208, 193);
   }

   public static void drawSectionBelow(int sectionId, int top) {
      // top must not exceed 193, or the height given becomes negative.
      drawSection(sectionId, 0, top, 208, 193 - top);
   }

   public static void initLayout() {
      // Every size here comes from the first byte of fontMetrics. If that byte is zero, the
      // division for listBottom throws.
      rowPitch = fontMetrics[0];
      panelHeight = 187;
      defaultLength = 149;
      // 187 * 17 / 20 is 158 under integer division, less the scroll bar width.
      contentWidth = panelHeight * 17 / 20 - getScrollBarWidth();
      footerY = 166;
      // This is the number of text lines that fit in 124 px, for example 10 with a 12-pixel font.
      // Type 28 boxes show at most this many lines at once.
      listBottom = 124 / fontMetrics[0];
      itemSpacing = fontMetrics[0] + 2;
      leftArrow = new Menu();
      rightArrow = new Menu();
      // The arrows are created only here, so the scroll-arrow methods need initLayout to have run
      // first.
      leftArrow.show(199, 4);
      rightArrow.show(201, 4);
   }

   public static void showLeftScroll() {
      leftArrow.show(198, 16);
   }

   public static void showRightScroll() {
      rightArrow.show(200, 16);
   }

   /**
    * Whenever an arrow stops being active it is shown again with 199 or 201 and 20. An arrow
    * started by showLeftScroll or showRightScroll therefore returns to this state when it ends.
    */
   public static void updateScrolls(int elapsed) {
      leftArrow.update(elapsed);
      rightArrow.update(elapsed);
      if(!leftArrow.isActive()) {
         leftArrow.show(199, 20);
      }

      if(!rightArrow.isActive()) {
         rightArrow.show(201, 20);
      }

   }

   /**
    * index must lie in 0 to 10. value is cast to short, so anything outside that range wraps.
    */
   public static void setChoiceValue(int index, int value) {
      choiceValues[index] = (short)value;
   }

   private static void drawSection(int sectionId, int ignoredX, int top, int ignoredWidth, int height) {
      short[] items = Engine2.sectionData(sectionId);
      int[] bounds = layoutScratch;
      bounds[0] = 0;
      bounds[1] = top;
      bounds[2] = 208;
      bounds[3] = 0;
      layoutSection(true, items, bounds);
      bounds[0] = 0;
      bounds[2] = 208;
      // The measuring pass leaves the summed height of the fixed items in bounds[3].
      int contentHeight = bounds[3];
      if(totalWeight(items) != 0) {
         // With weights present, only the leftover space is passed as height. layoutSection adds
         // the fixed part back, so the fixed items still see the whole area.
         bounds[1] = top;
         bounds[3] = height - contentHeight;
      } else {
         // Nothing stretches: center the content vertically.
         bounds[1] = top + (height - contentHeight >> 1);
         bounds[3] = contentHeight;
      }

      layoutSection(false, items, bounds);
   }

   // Items come as (type, value) pairs. The first pass measures every item; when drawing,
   // weighted items share the height in proportion to their weight.
   private static void layoutSection(boolean measureOnly, short[] items, int[] bounds) {
      int x = bounds[0];
      int y = bounds[1];
      int width = bounds[2];
      int height = bounds[3];
      int fixedHeight = 0;
      int weightSum = 0;

      // Each measured item writes its end position back into bounds, so padding items such as 23
      // and 24 shift later items just as they do when drawing.
      for(int index = 0; index < items.length; index += 2) {
         short type = items[index];
         short value = items[index + 1];
         bounds[4] = value;
         layoutItem(true, type, bounds);
         int itemHeight = bounds[3];
         weightSum += sectionWeight(type, value);
         fixedHeight += itemHeight;
      }

      if(!measureOnly) {
         int available = height;
         if(weightSum > 0) {
            // For example, with a full height of 193 and 133 px of fixed items, drawSection passes
            // 60, and available becomes 193 again.
            available = height + fixedHeight;
         }

         bounds[0] = x;
         bounds[1] = y;
         bounds[2] = width;
         int consumed = 0;

         for(int index = 0; index < items.length; index += 2) {
            short type = items[index];
            short value = items[index + 1];
            bounds[4] = value;
            int weight;
            if((weight = sectionWeight(type, value)) != 0) {
               // A 60-pixel leftover shared by weights 1 and 2 gives 20 and 40. Any remainder from
               // the integer division is dropped.
               bounds[3] = height * weight / weightSum;
               layoutItem(measureOnly, type, bounds);
            } else {
               // A fixed item is offered all the space not yet consumed. consumed grows only by
               // the height the item reports as used.
               bounds[3] = available - consumed;
               layoutItem(measureOnly, type, bounds);
            }

            consumed += bounds[3];
         }
      }

      // Measuring reports the summed fixed height. Drawing reports height plus fixedHeight, which
      // for a weighted section is the full height drawSection started from.
      if(measureOnly) {
         bounds[3] = fixedHeight;
      } else {
         bounds[3] = height + fixedHeight;
      }

   }

   /**
    * Only type 22 (weight equal to its value), type 27 (weight 1) and type 29 (the nested
    * section's total) stretch. Every other type has weight 0.
    */
   private static int sectionWeight(int type, int value) {
      int weight = 0;
      if(type == 22) {
         weight = value;
      } else if(type == 27) {
         weight = 1;
      } else if(type == 29) {
         weight = totalWeight(Engine2.sectionData(value));
      }

      return weight;
   }

   /**
    * An empty array gives 0. items must have even length because each pair reads index + 1. Type
    * 29 is followed recursively, so a section must not refer back to itself.
    */
   private static int totalWeight(short[] items) {
      int total;
      int index = total = 0;

      while(items.length > index) {
         int next = total + sectionWeight(items[index], items[index + 1]);
         index += 2;
         total = next;
      }

      return total;
   }

   // bounds holds x, y, width, height and the item's value; on return it holds the
   // position for the next item and the height this one used.
   private static void layoutItem(boolean measureOnly, int type, int[] bounds) {
      int x = bounds[0];
      int y = bounds[1];
      int width = bounds[2];
      int height = bounds[3];
      int param = bounds[4];
      int used = 0;
      switch(type) {
      // Fills the area with colour 0 and takes no height.
      case 0:
         if(!measureOnly) {
            applyColor(0);
            drawPanel(x, y, width, height);
         }
         break;
      case 1:
      case 2:
      case 3:
      case 4:
         if(type == 4) {
            // Type 4 is fixed at panelHeight wide and centred: (208 - 187) >> 1 gives x = 10.
            width = panelHeight;
            x = 208 - width >> 1;
         }

         if(!measureOnly) {
            drawButtonFrame(x, y, width, height, param, type);
         }

         // Following items are inset 4 px at the sides and 21 px from the top. used is 25, which
         // is 21 + 4.
         x += 4;
         y += 21;
         width -= 8;
         used = 25;
         break;
      case 5:
         // Draws a 6-pixel border in colour 77: full-width strips at top and bottom, and side
         // strips height - 12 tall between them. It takes no height and leaves the position
         // unchanged.
         if(!measureOnly) {
            drawRegion(0, 0, 208, 208);
            applyColor(77);
            drawPrimitive(x, y, width, 6);
            drawPrimitive(x, y + height - 6, width, 6);
            drawPrimitive(x, y + 6, 6, height - 12);
            drawPrimitive(x + width - 6, y + 6, 6, height - 12);
         }
         break;
      case 6:
         if(!measureOnly) {
            drawSmallFrame(x, y, width, height);
         }

         // The frame leaves 8-pixel margins, and used counts both the top and bottom one.
         x += 8;
         y += 8;
         width -= 16;
         used = 16;
         break;
      case 7:
         if(!measureOnly) {
            drawOutlineBox(x, y, width, height);
         }

         // Same as the small frame, with 4-pixel margins.
         x += 4;
         y += 4;
         width -= 8;
         used = 8;
         break;
      case 8:
      default:
         break;
      case 9:
      case 10:
      case 11:
      case 12:
      case 13:
      case 14:
         if(!measureOnly) {
            // Types 9 and 12 draw at the left edge with anchor 20, 10 and 13 at the right edge
            // with anchor 24, and 11 and 14 at the middle with anchor 17. Icons take no height, so
            // the next item overlaps them.
            Sprite icon = lookupIcon(param);
            if(icon != null) {
               int iconX = x;
               int iconY = y + 1;
               int anchor = 20;
               if(type != 10 && type != 13) {
                  if(type == 11 || type == 14) {
                     iconX = x + (width >> 1);
                     anchor = 17;
                  }
               } else {
                  iconX = x + width;
                  anchor = 24;
               }

               drawSprite(icon, 0, iconX, iconY, anchor);
            }
         }
         break;
      case 15:
         // A blank row one font height tall.
         used = fontMetrics[0];
         y += used;
         break;
      case 16:
      case 17:
         // charCache[0] holds the line count, and the lines start at index 1. The block is at
         // least param rows tall: param 3, 2 lines and rowPitch 12 give 36 px. When drawing, type
         // 17 takes the whole allotted height instead.
         used = Math.max(param, charCache[0]) * rowPitch;
         if(!measureOnly) {
            if(type == 17) {
               used = height;
            }

            int centerY = y + (used >> 1);
            int centerX = x + (width >> 1);
            // The text is centred vertically inside the used height and horizontally on the box.
            int textTop = centerY - (Font.lineHeight() * charCache[0] >> 1);
            Font.use(fontPool[0]);
            drawLines(blockBase, charCache, 1, charCache[0], centerX, textTop, 17);
         }

         y += used;
         break;
      case 18:
         // A 1-pixel rule in colour param, running from x + 1 across width - 3.
         used = 1;
         if(!measureOnly) {
            applyColor(param);
            drawPrimitive(x + 1, y, width - 3, 1);
         }

         ++y;
         break;
      case 19: {
         // A 3-pixel band in colour 77 with a colour-76 body that always ends at y = 190, whatever
         // height was allotted. x and width are reset so later items span the full 208 px.
         int bodyTop = y + 3;
         int bodyHeight = 190 - bodyTop;
         if(!measureOnly) {
            applyColor(77);
            drawPrimitive(0, y, 208, 3);
            applyColor(76);
            drawPrimitive(0, bodyTop, 208, bodyHeight);
            y = bodyTop;
            used = height - bodyHeight;
         } else {
            used = height;
            y = bodyTop;
         }

         x = 0;
         width = 208;
         break;
      }
      case 20:
         if(!measureOnly) {
            int barY;
            int barHeight;
            // When activeTab is 9 the bar is fixed at y = 163 and 11 px tall. Otherwise it sits at
            // the current y and is itemSpacing + 2 tall. Either way it takes no height.
            if(activeTab == 9) {
               barY = 163;
               barHeight = 11;
            } else {
               barY = y;
               barHeight = itemSpacing + 2;
            }

            applyColor(77);
            drawPrimitive(0, barY, 208, 1);
            drawPrimitive(0, barY + barHeight - 1, 208, 1);
            applyColor(1);
            drawPrimitive(0, barY + 1, 208, barHeight - 2);
            // Icon 269 is drawn at x + width - 22 and icon 268 at x + width + 3.
            int leftX = x + width - 25 + 3;
            int rightX = x + width + 3;
            int iconY;
            if(activeTab == 9) {
               iconY = barY + 1;
            } else {
               iconY = y + 4;
            }

            drawCommands(269, 0, leftX, iconY);
            drawCommands(268, 0, rightX, iconY);
         }
         break;
      case 21: {
         int boxHeight = itemSpacing + 8;
         if(!measureOnly) {
            // The box is four fifths of the width and centred: width 200 gives a 160-pixel box at
            // x + 20. The icon is centred inside it.
            int boxWidth = (width << 2) / 5;
            int boxX = x + (width - boxWidth >> 1);
            drawSmallFrame(boxX, y, boxWidth, boxHeight);
            drawSprite(lookupIcon(param), 0, boxX + (boxWidth >> 1), y + (boxHeight >> 1) + 2, 3);
         }

         used = boxHeight;
         y += boxHeight;
         break;
      }
      case 22:
         // As a spacer it takes nothing when measured and its weighted share when drawn.
         if(!measureOnly) {
            used = height;
            y += height;
         }
         break;
      case 23:
         // Insets every side by param. used counts both margins, but y moves only past the top
         // one.
         x += param;
         width -= param << 1;
         y += param;
         used = param << 1;
         break;
      case 24:
         // Horizontal inset only; it takes no height.
         x += param;
         width -= param << 1;
         break;
      case 25:
         // Vertical margin, counted the same way as type 23.
         y += param;
         used = param << 1;
         break;
      case 26:
         // A fixed gap of param pixels.
         used = param;
         y += param;
         break;
      case 27:
         // Lists measure as 0 and, having weight 1, are drawn in their share of the leftover
         // space.
         if(!measureOnly) {
            int listType = param;
            // The frame leaves room for the scroll bar on the right. The inner area is inset 2 px
            // at left and top and 1 px at right and bottom.
            int frameWidth = width - getScrollBarWidth();
            int innerX = x + 2;
            int innerY = y + 2;
            int innerWidth = frameWidth - 2 - 1;
            int innerHeight = height - 2 - 1;
            drawSmallFrame(x, y, frameWidth, height);
            // viewStart serves as the row height and must be non-zero. The result is kept in
            // visibleRows.
            int rows = innerHeight / viewStart;
            int total = itemCount;
            visibleRows = rows;
            if(selectedIndex != -1) {
               // Keep the selected row inside the visible window.
               int selected = selectedIndex;
               int first = firstVisible;
               // With 5 rows, firstVisible 0 and selection 7, the window moves to start at 3. With
               // selection 1 and firstVisible 4, it moves to start at 1. A selection of -1 leaves
               // the window as it is.
               if(selected < first) {
                  first = selected;
               } else if(selected >= first + rows) {
                  first = Math.max(0, selected - rows + 1);
               }

               firstVisible = first;
            }

            // The scroll bar is drawn after firstVisible is adjusted, so it matches the rows drawn
            // below.
            drawScrollBar(x + frameWidth, y, height, firstVisible, rows, total, true);
            // The clip is saved and then narrowed to the inner area, so rows are cut at its edge.
            // It is restored after the list is drawn.
            int clipX = clipper.getClipX();
            int clipY = clipper.getClipY();
            int clipWidth = clipper.getClipWidth();
            int clipHeight = clipper.getClipHeight();
            drawRegion(innerX, innerY, innerWidth, innerHeight);
            switch(listType) {
            case 0: {
               int centerX = innerX + (innerWidth >> 1);
               int rowY = innerY;
               int index = firstVisible;
               int selected = selectedIndex;

               // Rows are 15 px tall. Drawing stops at the bottom of the inner area or at the end
               // of the list, and the last row may be clipped.
               while(rowY < innerY + innerHeight && index < itemCount) {
                  short name = Engine2.state.itemName(index);
                  int highlight = -1;
                  // The current entry gets colour 75. The selected row's 82 is set afterwards, so
                  // it wins.
                  if(index == Engine2.state.currentIndex()) {
                     highlight = 75;
                  }

                  if(index == selected) {
                     highlight = 82;
                  }

                  if(highlight != -1) {
                     drawRowEntry(innerX, rowY, innerWidth, 15, innerY + innerHeight, highlight, index);
                  }

                  drawTextId(name, 0, centerX, rowY + 3, 17);
                  rowY += 15;
                  ++index;
                  drawCursorAt(innerX, rowY, innerWidth);
               }
               break;
            }
            case 1: {
               int centerX = innerX + (innerWidth >> 1);
               int rowY = innerY;
               int index = firstVisible;
               int selected = selectedIndex;

               while(rowY < innerY + innerHeight && index < itemCount) {
                  short name = Engine2.state.nameOf(index);
                  int highlight = -1;
                  // In this list, entries with a slot in group 0 get colour 75.
                  if(Engine2.state.slotOf(0, index) != -1) {
                     highlight = 75;
                  }

                  if(index == selected) {
                     highlight = 82;
                  }

                  if(highlight != -1) {
                     drawRowEntry(innerX, rowY, innerWidth, 15, innerY + innerHeight, highlight, index);
                  }

                  drawTextId(name, 0, centerX, rowY + 3, 17);
                  rowY += 15;
                  ++index;
                  drawCursorAt(innerX, rowY, innerWidth);
               }
               break;
            }
            case 2:
            case 4:
            case 8: {
               int kind = listType;
               int iconX = innerX + 3;
               // Rows are 38 px tall: an icon column as wide as getExtentY(204, 0), a 1-pixel
               // divider in colour 75, then the text. An extent of 20 gives an icon offset of 9,
               // centring the icon in the row.
               int iconWidth = getExtentY(204, 0);
               int dividerX = innerX + iconWidth + 6;
               int iconOffsetY = 19 - (iconWidth >> 1);
               int textX = dividerX + 3;
               int textWidth = innerX + innerWidth - textX - 3;
               applyColor(75);
               drawPrimitive(dividerX, innerY, 1, innerHeight);
               int rowY = innerY;
               int row = 0;
               int index = firstVisible;

               while(rowY < innerY + innerHeight && index < itemCount) {
                  int entry = index;
                  int iconFrame = 0;
                  int titleId;
                  int iconId;
                  if(kind == 2) {
                     // Map the row to an entry: primary entries first, secondary ones
                     // from an offset, unlisted ones after the listed rows.
                     int count = Engine2.state.entryCount();
                     int limit = Engine2.listedCount();
                     int offset = Engine2.secondaryStart();
                     int primaryIndex = 0;
                     int secondaryIndex = 0;
                     int found = -1;

                     // Listed primary candidates are counted from 0 and matched against entry.
                     // Listed secondary candidates are matched against entry - offset, so with
                     // offset 3, entry 4 picks the second secondary. Once entry reaches limit, the
                     // first unlisted candidate is taken. If nothing matches, found stays -1 and
                     // goes to isListed unchanged.
                     for(int candidate = 0; candidate < count; ++candidate) {
                        if(!Engine2.isListed(candidate) && entry >= limit) {
                           found = candidate;
                           break;
                        }

                        if(!Engine2.isListed(candidate)) {
                           continue;
                        }

                        if(Engine2.isPrimary(candidate)) {
                           if(primaryIndex == entry) {
                              found = candidate;
                              break;
                           }

                           ++primaryIndex;
                        } else {
                           if(secondaryIndex == entry - offset && entry >= offset) {
                              found = candidate;
                              break;
                           }

                           ++secondaryIndex;
                        }
                     }

                     // A listed primary candidate uses frame 1 and a secondary uses frame 0.
                     // Unlisted rows show title 479 with frame 2.
                     if(Engine2.isListed(found)) {
                        titleId = Engine2.state.titleOf(found);
                        iconId = 204;
                        if(Engine2.isPrimary(found)) {
                           iconFrame = 1;
                        } else {
                           iconFrame = 0;
                        }
                     } else {
                        titleId = 479;
                        iconId = 204;
                        iconFrame = 2;
                     }
                  } else if(kind == 8) {
                     int linked = Engine2.state.linkedEntry(entry);
                     titleId = Engine2.state.titleOf(linked);
                     iconId = 230;
                     // A link of -1 switches the icon to 87, but titleOf is still called with -1.
                     if(linked == -1) {
                        iconId = 87;
                     }
                  } else {
                     int listed = Engine2.state.entryAt(entry);
                     titleId = Engine2.state.titleOf(listed);
                     iconId = 204;
                     // Marked entries use frame 1.
                     if(Engine2.state.isMarked(entry)) {
                        iconFrame = 1;
                     } else {
                        iconFrame = 0;
                     }
                  }

                  // row counts from 0 at firstVisible rather than being the entry index.
                  drawLine(row, titleId, 0, textWidth, textX, rowY + 19, 6);
                  drawCommands(iconId, iconFrame, iconX, rowY + iconOffsetY);
                  ++row;
                  rowY += 38;
                  ++index;
                  drawCursorAt(innerX, rowY, innerWidth);
               }
               break;
            }
            case 3:
               // These list types are drawn by Engine inside the same clip.
               Engine.drawStatusList(innerX, innerY, innerWidth, innerHeight);
               break;
            case 5:
            case 6:
            case 9:
               Engine.drawTypedList(innerX, innerY, innerWidth, innerHeight, listType);
               break;
            case 7:
               Engine.drawSummaryList(innerX, innerY, innerWidth, innerHeight);
               break;
            default:
               break;
            }

            drawRegion(clipX, clipY, clipWidth, clipHeight);
            // The list consumes the whole allotted height.
            used = height;
            y += height;
         }
         break;
      case 28: {
         // The line count is clamped between 5 and listBottom, and 5 wins if listBottom is
         // smaller. The extra 16 px covers the 8-pixel margins. For example, 12-pixel lines, 3
         // lines of text and listBottom 10 give 76.
         int boxHeight = fontMetrics[0] * Math.max(5, Math.min(charCache[0], listBottom)) + 16;
         if(measureOnly) {
            bounds[3] = boxHeight;
         } else {
            int boxX = bounds[0];
            int boxWidth = bounds[2] - getScrollBarWidth();
            int boxY = bounds[1];
            int textX = boxX + 8;
            int textY = boxY + 8;
            int barX = boxX + boxWidth;
            drawSmallFrame(boxX, boxY, boxWidth, boxHeight);
            int first = scrollPosition;
            int visible = listBottom;
            Font.use(fontPool[0]);
            // Lines are read from scrollPosition + 1 because index 0 holds the count. At most
            // listBottom lines are drawn.
            int lines = Math.min(charCache[0] - first, visible);
            drawLines(blockBase, charCache, first + 1, lines, textX, textY, 20);
            drawScrollBar(barX, boxY, boxHeight, scrollPosition, listBottom, charCache[0], true);
         }

         // When drawing, bounds[3] is not changed here, so used equals the allotted height.
         used = bounds[3];
         y += used;
         break;
      }
      case 29:
         // The nested section shares bounds. Afterwards y is set from this item's start plus the
         // reported height. x and width come from locals, so insets inside the nested section do
         // not carry over.
         layoutSection(measureOnly, Engine2.sectionData(param), bounds);
         used = bounds[3];
         y += used;
         break;
      case 30: {
         // The text width leaves 4-pixel margins plus 15 px.
         int textWidth = width - 8 - 15;
         int lineCount = 4;
         int boxHeight = 8 + 4 * rowPitch;

         // The box is sized for the longest option, with a minimum of 4 rows, so its height does
         // not change as the selection moves.
         for(int option = 0; option < Engine2.state.optionCount(); ++option) {
            short[] breaks = new short[10];
            short[] result;
            if((result = indexOfShortFrom(textById(Engine2.state.optionText(option)), breaks, textWidth))[0] + 1 > lineCount) {
               lineCount = result[0] + 1;
               boxHeight = 8 + lineCount * rowPitch;
            }
         }

         if(!measureOnly) {
            drawOutlineBox(x, y, width, boxHeight);
            int textX = x + 4;
            int titleY = y + 4;
            int bodyY = titleY + rowPitch;
            drawTextId(577, 0, textX, titleY, 20);
            // selectedIndex is used here as the option index.
            drawLine(0, Engine2.state.optionText(selectedIndex), 0, textWidth, textX, bodyY, 20);
         }

         used = boxHeight;
         y += used;
         break;
      }
      case 31:
      case 33:
      case 36: {
         int slotTotal;
         // Type 36 shows one row per slot of the current group plus the title row. The others show
         // 6 rows, a title and 5 slots. With 5 slots and rowPitch 12 the box is 80 px.
         if(type == 36) {
            slotTotal = Engine2.state.slotCount(Engine.currentGroup()) + 1;
         } else {
            slotTotal = 6;
         }

         int boxHeight = 8 + slotTotal * rowPitch;
         if(!measureOnly) {
            int group = 0;
            int slots = 5;
            if(type == 36) {
               group = Engine.currentGroup();
               slots = Engine2.state.slotCount(group);
            }

            drawOutlineBox(x, y, width, boxHeight);
            int labelX = x + 4;
            int titleY = y + 4;
            int nameX = labelX + 12;
            int firstRowY = titleY + rowPitch + 2;
            int underlineOffset = rowPitch - 2;
            int halfWidth = width >> 1;
            int titleId = 499;
            if(type == 31) {
               titleId = 600;
            }

            drawTextId(titleId, 0, labelX, titleY, 20);
            // The buffer returned here is not drawn. Each row then takes a fresh one holding slot
            // + 1 followed by appendSlot(10).
            nextTextBuffer();
            int rowY = firstRowY;

            for(int slot = 0; slot < slots; ++slot) {
               Sprite label = nextTextBuffer();
               appendInt(slot + 1);
               appendSlot(10);
               drawSprite(label, 0, labelX, rowY, 20);
               int entry = Engine2.state.slotEntry(group, slot);
               // For type 36, entries that fail isSlotValid are shown as empty.
               if(type == 36 && !Engine2.state.isSlotValid(group, entry)) {
                  entry = -1;
               }

               if(entry != -1) {
                  drawTextId(Engine2.state.nameOf(entry), 0, nameX, rowY, 20);
               } else {
                  applyColor(0);
                  // An empty slot gets a colour-0 underline width - halfWidth long, rowPitch - 2
                  // below the row top.
                  drawPrimitive(nameX, rowY + underlineOffset, width - halfWidth, 1);
               }

               rowY += rowPitch;
            }
         }

         used = boxHeight;
         y += used;
         break;
      }
      case 32:
         // The helper reports the height used, but y always advances by a fixed 41 here. The same
         // holds for types 35 and 38, with 40 and 18.
         used = Engine.layoutHeaderRow(measureOnly, x, y + 1, width);
         y += 41;
         break;
      case 34:
         // Unlike the other helper rows, this one advances y by exactly the height reported.
         used = Engine.layoutParamRow(measureOnly, x, y, width, param);
         y += used;
         break;
      case 35:
         used = Engine.layoutInfoRow(measureOnly, x, y, width);
         y += 40;
         break;
      case 38:
         used = Engine.layoutFooterRow(measureOnly, x, y, width);
         y += 18;
      }

      // The next item starts from this position and width, and the callers add bounds[3] to their
      // height totals.
      bounds[0] = x;
      bounds[1] = y;
      bounds[2] = width;
      bounds[3] = used;
   }
}
