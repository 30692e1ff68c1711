/*
 * Draws animation frames stored as per-handle command lists. It also offers measurements and
 * marker lookups over those lists, small array search and fill helpers, and cursor and hint
 * drawing driven by static input state. A handle indexes glyphRows for its commands and
 * commandOffsets for where each frame starts, and getNextOffset bounds the frame. Setting bit
 * 0x4000 in a handle mirrors the frame horizontally. Commands of type 0 and 11 are sprite cells
 * whose five shapeTables rows select an image in the current spriteBanks bank and its source
 * rectangle, while the other types go to drawShape. Every walk steps through a frame by the
 * heightTable size of each command type.
 */
package unnamed;

/**
 * Draws shape command lists (sprites, rectangles, arcs and lines) and holds
 * small array helpers and cursor drawing.
 */
public final class BfcArchive {
    private static byte[] colorData;
    /**
     * Five parallel rows indexed by a sprite cell's atlas index: row 0 picks the image in the
     * active bank, and rows 1 to 4 are passed to drawSprite as source x, source y, width and
     * height. getExtentX and getExtentY reuse rows 3 and 4 as the cell's size.
     */
    private static byte[][] shapeTables;
    /**
     * Selects the row of spriteBanks used for drawing; setBank only ever stores 0 or 1.
     */
    private static int bank;
    private static Image[][] spriteBanks = new Image[2][47];
    private static short blockLoadStage = 0;
    private static short cursorRow2 = 0;
    /**
     * Per-handle arrays whose length getShapeCount reports; attachAt uses that length as the
     * number of frames to scan.
     */
    private static short[][] shapeData;
    /**
     * For each handle, the offset into its glyphRows list at which each frame's commands begin.
     */
    private static short[][] commandOffsets;
    /**
     * For each handle, the flat list of commands: a type code followed by its operands, packed
     * back to back.
     */
    private static short[][] glyphRows;
    // Number of shorts each command type occupies in a command list
    private static int[] heightTable = {4, 5, 5, 5, 5, 5, 5, 3, 5, 0, 2, 4};
    public static Target activeMenu;
    public static int anchorX;
    public static int anchorY;
    public static int pauseFlag;
    public static int drawFlags;
    private static boolean active;
    private static int frameCount;
    public static Decoration clipRect;
    private static int bonusTimer;
    private static int drawY;
    public static int flags;
    public static boolean downHeld;
    public static boolean flagB;
    public static boolean flagC;
    public static boolean flagD;
    public static int modeIndex;
    private static byte[] fontMetrics;
    public static Decoration altDecoration;
    private static int[] keyCodes = {16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30};
    private static boolean dirty2;
    public static Canvas2 clipper;

    /**
     * Draws frame idx of a handle at (x, y). It walks the frame's commands from its start offset
     * up to getNextOffset and advances by heightTable each step. A negative handle draws nothing.
     */
    public static final void drawCommands(int handle, int idx, int x, int y) {
        int flipped;
        int gi;
        int end;
        if (handle < 0) return;
        // The mirror bit is removed before the handle is used as an array index, because it would
        // otherwise point far past the tables.
        boolean hFlip = (handle & 0x4000) != 0;
        if (hFlip) handle &= ~0x4000;

        Image[] pg = spriteBanks[bank];
        byte[][] atlas = shapeTables;

        // M negates every x operand, so a mirrored frame grows leftward from x while y is
        // unchanged.
        int M = hFlip ? -1 : 1;
        gi = commandOffsets[handle][idx];
        end = getNextOffset(handle, idx);
        short[] commands = glyphRows[handle];
        while (gi < end) {
            boolean hasImage;
            Image o;
            // Types 0 and 11 are sprite cells; every other type is a vector shape or a data entry.
            hasImage = (flipped = commands[gi]) == 0 || flipped == 11;

            if (!hasImage) {
                // types 2 and 7 only carry data and are not drawn
                if (flipped != 2 && flipped != 7)
                    drawShape(x, y, commands, gi, M);
                gi += heightTable[flipped];
                continue;
            }

            Image[] surfaces = pg;
            short atlas_index = commands[gi + 3];
            byte[][] atlases = atlas;

            int sx = atlases[0][atlas_index];
            short atlak_index = (short) sx;

            int warped = atlases[1][atlas_index];
            short x1 = (short) warped;

            int texture_height = atlases[2][atlas_index];
            short x2 = (short) texture_height;

            int tex_w = atlases[3][atlas_index];
            short tex_h = (short) tex_w;

            int texture_h = atlases[4][atlas_index];
            short x3 = (short) texture_h;

            // A missing image skips the draw but still lets the cursor advance, so the commands
            // after it stay aligned.
            if ((o = surfaces[atlak_index & 0xffff]) != null) {
                int draw_x = x + M * commands[gi + 1];
                int draw_y = y + commands[gi + 2];
                // Mirroring also shifts the cell left by its width so that it lands at the mirror
                // of its unmirrored position. With x=100, an offset of 10 and a width of 16, the
                // unmirrored cell spans 110..126 and the mirrored one spans 74..90.
                if (hFlip) draw_x -= tex_h;

                int rotImage = 0;

                // Transform 2 is chosen when exactly one of mirroring and type 11 applies. A type
                // 11 cell is therefore drawn unflipped when the frame is mirrored, because the two
                // flips cancel.
                if (M > 0) {
                    if (flipped == 11)
                        rotImage = 2;
                } else if (flipped == 0)
                    rotImage = 2;

                drawSprite(o, x1, x2, tex_h, x3, rotImage, draw_x, draw_y);
            }
            gi += heightTable[flipped];
        }
    }

    /**
     * Draws a frame like drawCommands. For each sprite cell it also looks for the first frame of
     * attachHandle whose opening command uses the same atlas index. It then draws the slot-th type
     * 0 cell after that command, offset from the host cell by its distance from the opening
     * command. It returns true only when such a match was found and out was given.
     */
    public static final boolean attachAt(int handle, int idx, int x, int y, int attachHandle, int slot, int[] out) {
        if (handle < 0) return false;
        boolean mirror = (handle & 0x4000) != 0;
        if (mirror) handle &= ~0x4000;

        Image[] bitmap = spriteBanks[bank];
        byte[][] tex = shapeTables;
        boolean found = false;
        short[] commands = glyphRows[handle];
        int i = commandOffsets[handle][idx];
        int end = getNextOffset(handle, idx);
        // A negative attachHandle turns off the attachment search, and the frame is drawn alone.
        short[] other = (attachHandle >= 0) ? glyphRows[attachHandle] : null;
        int direction = mirror ? -1 : 1;
        while (i < end) {
            int flipped = commands[i];
            if (flipped == 0 || flipped == 11) {
                int atlasIndex = commands[i + 3];
                short imageIndex = (short) tex[0][atlasIndex];
                short srcX = (short) tex[1][atlasIndex];
                short srcY = (short) tex[2][atlasIndex];
                short width = (short) tex[3][atlasIndex];
                short height = (short) tex[4][atlasIndex];
                int drawX = x + direction * commands[i + 1];
                int drawY = y + commands[i + 2];
                if (mirror) drawX -= width;

                Image img = bitmap[imageIndex & 0xffff];
                if (img != null) {
                    int flip = 0;
                    if (direction > 0) {
                        if (flipped == 11) flip = 2;
                    } else if (flipped == 0) flip = 2;

                    drawSprite(img, srcX, srcY, width, height, flip, drawX, drawY);
                }

                if (other != null) {
                    int shapeCount = getShapeCount(attachHandle);
                    for (int shape = 0; shape < shapeCount; shape++) {
                        int pos = commandOffsets[attachHandle][shape];
                        // Only a frame's first command is compared. A frame matches when that
                        // command references the same atlas index as the host cell.
                        if (atlasIndex == (other[pos + 3] & 0xffff)) {
                            int shapeEnd = getNextOffset(attachHandle, shape);
                            short baseX = other[pos + 1];
                            short baseY = other[pos + 2];

                            // skip forward to the requested attachment slot
                            int count = 0;
                            // The do-while always moves past the opening command at least once,
                            // and it counts only the type 0 commands reached after it. With slot 1
                            // and a frame [type 0 A][type 7][type 0 B], it moves 4 shorts onto the
                            // marker (count 0) and then 3 more onto B (count 1), where it stops.
                            // With slot 0 it stops after one step, on whatever command follows.
                            do {
                                pos += heightTable[other[pos]];
                                if ((pos < shapeEnd) && (other[pos] == 0)) count++;
                            } while ((count < slot) && (pos < shapeEnd));

                            if (out != null) {
                                found = true;
                                // The last three shorts of the matched frame are read as a type 7
                                // entry. Its position relative to the opening command, added to
                                // the host's draw position, is reported in out.
                                int endCmd = shapeEnd - heightTable[7];
                                out[0] = drawX + other[endCmd + 1] - baseX;
                                out[1] = drawY + other[endCmd + 2] - baseY;
                            }
                            // When the walk ran off the frame's end, no attached sprite is drawn,
                            // but out has already been filled.
                            if (pos < shapeEnd) {
                                int dx = other[pos + 1] - baseX;
                                int dy = other[pos + 2] - baseY;
                                short otherAtlasIndex = other[pos + 3];
                                short otherAtlas = (short) tex[0][otherAtlasIndex];
                                short otherTx = (short) tex[1][otherAtlasIndex];
                                short otherTy = (short) tex[2][otherAtlasIndex];
                                short otherTw = (short) tex[3][otherAtlasIndex];
                                short otherTh = (short) tex[4][otherAtlasIndex];
                                Image otherImg = bitmap[otherAtlas & 0xffff];
                                if (img != null) {
                                    int otherRot;
                                    if (direction > 0 && flipped == 11 || direction < 0 && flipped == 0) {
                                        otherRot = 2;
                                        // In the flipped case the offset is mirrored inside the
                                        // host cell. With dx=4, an attached width of 8 and a host
                                        // width of 16, dx becomes -4 - (8 - 16) = 4, which puts
                                        // the attached right edge 4 pixels in from the host's
                                        // right edge, just as its left edge sat 4 pixels in from
                                        // the host's left edge before the flip.
                                        dx = -dx - (otherTw - width);
                                    } else {
                                        otherRot = 0;
                                    }
                                    drawSprite(otherImg, otherTx, otherTy, otherTw, otherTh, otherRot, dx + drawX, dy + drawY);
                                }
                            }
                            // Only the first matching frame is used for each host cell.
                            break;
                        }
                    }
                }
            } else drawShape(x, y, commands, i, direction);
            i += heightTable[flipped];
        }
        return found;
    }

    /**
     * Draws one non-sprite command at offset. Types 3 to 6 read x, y, w, h and give filled or
     * outlined rectangles and ellipses. Type 8 is a line between two points. Type 10 changes the
     * current color. Any other type is ignored.
     */
    private static void drawShape(int x, int y, short[] commands, int offset, int direction) {
        short type;
        switch (type = commands[offset]) {
            case 3:
            case 4:
            case 5:
            case 6: {
                short w = commands[offset + 3];
                short h = commands[offset + 4];
                int drawX = x + direction * commands[offset + 1];
                int drawY = y + commands[offset + 2];
                // A mirrored box is shifted left by its width, the same rule sprite cells follow,
                // so its right edge lands at the mirrored x.
                if (direction < 0)
                    drawX -= w;
                switch (type) {
                    case 3:
                        fillPrimitive(drawX, drawY, w, h);
                        return;
                    case 4:
                        drawPrimitive(drawX, drawY, w, h);
                        return;
                    case 5:
                        // A 0..360 degree arc covers the whole bounding box, which makes this a
                        // filled ellipse and the next case an outlined one.
                        clipper.fillArc(drawX, drawY, w, h, 0, 360);
                        return;
                    case 6:
                        clipper.drawArc(drawX, drawY, w, h, 0, 360);
                        return;
                    default:
                        return;
                }
            }
            case 8: {
                // Both endpoints get the mirror factor. Unlike boxes, a line needs no width
                // correction.
                int x1 = x + direction * commands[offset + 1];
                int y1 = y + commands[offset + 2];
                int x2 = x + direction * commands[offset + 3];
                int y2 = y + commands[offset + 4];
                clipper.drawLine(x1, y1, x2, y2);
                return;
            }
            case 10:
                // Changing the color here affects every command drawn after it in the same frame.
                applyColor((int) commands[offset + 1]);
                break;
            default:
                break;
        }
    }

    /**
     * The mirror bit is removed, so a mirrored and an unmirrored handle report the same count.
     */
    public static final int getShapeCount(int handle) {
        return shapeData[handle & ~0x4000].length;
    }

    public static final short getShapeValue(int handle, int idx) {
        return shapeData[handle & ~0x4000][idx];
    }

    /**
     * Returns the horizontal span covered by a frame's commands, from the leftmost x operand to
     * the furthest right edge. Mirroring does not change it, and an empty frame gives 0. For
     * example, a sprite at x=-8 of width 16 and a rectangle at x=4 of width 10 give left -8 and
     * right max(8, 14), so the result is 22.
     */
    public static final int getExtentX(int handle, int idx) {
        handle &= ~0x4000;
        int left = Integer.MAX_VALUE;
        int right = Integer.MIN_VALUE;
        int gi = (commandOffsets[handle])[idx];
        int end = getNextOffset(handle, idx);
        if (gi == end)
            return 0;

        while (gi < end) {
            int flipped;
            int s, i, j, k;
            // Color commands (type 10) carry no position and are left out of the bounds.
            if ((flipped = (glyphRows)[handle][gi]) != 10) {
                short minx = 0;
                switch ((glyphRows)[handle][gi]) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 9:
                    case 11:
                        minx = ((glyphRows)[handle][gi + 1]);
                        break;
                    case 8:
                        // A line's left edge is the smaller of its two x endpoints, and its extent
                        // is the distance between them.
                        s = ((glyphRows)[handle][gi + 1]);
                        i = ((glyphRows)[handle][gi + 3]);
                        if (s < i)
                            minx = (short) s;
                        else
                            minx = (short) i;
                        break;
                }
                // Types without a case here, such as 7, keep an extent of 0 and only widen the
                // bounds to include their point.
                int extent = 0;
                switch ((glyphRows)[handle][gi]) {
                    case 0:
                    case 11:
                        j = (((glyphRows)[handle][gi + 3]) & 0xffff);
                        // A sprite cell's width comes from shapeTables row 3 rather than from the
                        // command itself.
                        extent = shapeTables[3][j];
                        break;
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                        extent = ((glyphRows)[handle][gi + 3]);
                        break;
                    case 8:
                        k = Math.abs(((glyphRows)[handle][gi + 1]) - ((glyphRows)[handle][gi + 3]));
                        extent = k;
                        break;
                    case 9:
                        extent = 0;
                        break;
                }
                k = minx + extent;
                if (minx < left)
                    left = minx;
                if (k > right)
                    right = k;
            }
            gi += heightTable[flipped];
        }
        return right - left;
    }

    /**
     * Gives the vertical version of getExtentX. It uses the y operands at +2 and +4, the second
     * line endpoint's y, and shapeTables row 4 for sprite height, so the same sprite-and-rectangle
     * reasoning applies to heights.
     */
    public static final int getExtentY(int handle, int idx) {
        handle &= ~0x4000;
        int left = Integer.MAX_VALUE;
        int right = Integer.MIN_VALUE;
        int gi = (commandOffsets[handle])[idx];
        int end = getNextOffset(handle, idx);
        if (gi == end)
            return 0;

        while (gi < end) {
            int flipped;
            int s, i, j, k;
            if ((flipped = (glyphRows)[handle][gi]) == 10) {
                gi += heightTable[flipped];
                continue;
            }

            short minx = 0;
            switch ((glyphRows)[handle][gi]) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 9:
                case 11:
                    minx = ((glyphRows)[handle][gi + 2]);
                    break;
                case 8:
                    s = ((glyphRows)[handle][gi + 2]);
                    i = ((glyphRows)[handle][gi + 4]);
                    if (s < i)
                        minx = (short) s;
                    else
                        minx = (short) i;
                    break;
            }
            int extent = 0;
            switch ((glyphRows)[handle][gi]) {
                case 0:
                case 11:
                    j = (((glyphRows)[handle][gi + 3]) & 0xffff);
                    extent = shapeTables[4][j];
                    break;
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                    extent = ((glyphRows)[handle][gi + 4]);
                    break;
                case 8:
                    k = Math.abs(((glyphRows)[handle][gi + 2]) - ((glyphRows)[handle][gi + 4]));
                    extent = k;
                    break;
                case 9:
                    extent = 0;
                    break;
            }
            k = minx + extent;
            if (minx < left)
                left = minx;
            if (k > right)
                right = k;
            gi += heightTable[flipped];
        }
        return right - left;
    }

    /**
     * Counts the type 7 marker entries in one frame; findMarker accepts indexes from 0 up to one
     * less than this count.
     */
    public static final int countMarkers(int handle, int idx) {
        handle &= ~0x4000;
        int num = 0;
        int gi = (commandOffsets[handle])[idx];
        int end = getNextOffset(handle, idx);
        while (gi < end) {
            int flipped;
            if ((flipped = (glyphRows)[handle][gi]) == 7)
                num++;
            gi += heightTable[flipped];
        }
        return num;
    }

    /**
     * Finds the index-th type 7 marker (counting from 0) in a frame and writes its x and y to out.
     * The x is negated when the handle carries the mirror bit. On a miss, out is set to (0, 0) and
     * false is returned.
     */
    public static final boolean findMarker(int[] out, int handle, int idx, int index) {
        boolean mirror = (handle & 0x4000) != 0;
        if (mirror) handle &= ~0x4000;

        int num = 0;
        int gi = (commandOffsets[handle])[idx];
        int end = getNextOffset(handle, idx);
        while (gi < end) {
            int flipped;
            if ((flipped = (glyphRows)[handle][gi]) == 7) {
                if (num == index) {
                    out[0] = (glyphRows)[handle][gi + 1];
                    out[1] = (glyphRows)[handle][gi + 2];
                    if (mirror)
                        out[0] = -out[0];
                    return true;
                }
                num++;
            }
            gi += heightTable[flipped];
        }
        out[0] = 0;
        out[1] = 0;
        return false;
    }

    /**
     * Finds the index-th type 2 entry and copies its four operands to out. It always scans the
     * handle's first frame, whatever idx is. The mirror bit is removed but not applied to the
     * values, and a miss sets all four outputs to 0.
     */
    public static final boolean findType2(int[] out, int handle, int idx, int index) {
        if ((handle & 0x4000) != 0) {
            handle &= ~0x4000;
        }
        int num = 0;
        int gi = (commandOffsets[handle])[0];
        int end = getNextOffset(handle, 0);
        while (gi < end) {
            int flipped;
            if ((flipped = (glyphRows)[handle][gi]) == 2) {
                if (num == index) {
                    out[0] = (glyphRows)[handle][gi + 1];
                    out[1] = (glyphRows)[handle][gi + 2];
                    out[2] = (glyphRows)[handle][gi + 3];
                    out[3] = (glyphRows)[handle][gi + 4];
                    return true;
                }
                num++;
            }
            gi += heightTable[flipped];
        }
        out[0] = 0;
        out[1] = 0;
        out[2] = 0;
        out[3] = 0;
        return false;
    }

    /**
     * Draws the decoration's current frame of its handle at (x, y).
     */
    public static final void drawAt(Decoration view, int x, int y) {
        drawCommands(view.handle, view.frame, x, y);
    }

    /**
     * A value outside 0..1 is ignored and the previous bank stays selected.
     */
    public static final void setBank(int newBank) {
        if ((newBank >= 0) && (newBank < 2))
            bank = newBank;
    }

    /**
     * Sets every entry to null; the second argument is not read.
     */
    private static void clearSlots(Sprite[] slots, Sprite sprite) {
        for (int i = slots.length; --i >= 0; )
            slots[i] = null;
    }

    /**
     * Sets every entry to null; the second argument is not read.
     */
    public static final void clearObjects(Target[] targets, Target target) {
        for (int i = targets.length; --i >= 0; )
            targets[i] = null;
    }

    public static final void fillBytes(byte[] values, int value) {
        for (int i = values.length; --i >= 0; )
            values[i] = (byte) value;
    }

    public static final void fillShorts(short[] values, int value) {
        for (int i = values.length; --i >= 0; )
            values[i] = -1;
    }

    public static final void fillInts(int[] values, int value) {
        for (int i = values.length; --i >= 0; )
            values[i] = value;
    }

    /**
     * Linear search that returns the first index holding c, or -1 if none does.
     */
    public static final int indexOfInt(int c, int[] values) {
        int i = 0;
        int length = values.length;
        while (i < length) {
            if (values[i] == c)
                return i;
            i++;
        }
        return -1;
    }

    public static final int indexOfShort(int c, short[] values) {
        return indexOfShortFrom(c, values, 0);
    }

    public static final int indexOfByte(int c, byte[] values) {
        int i = 0;
        int length = values.length;
        while (i < length) {
            if (values[i] == c)
                return i;
            i++;
        }
        return -1;
    }

    /**
     * Null entries are skipped, and matches use equals rather than identity; the result is the
     * first match or -1.
     */
    public static final int indexOfObject(Target target, Target[] targets) {
        int i = 0;
        int length = targets.length;
        while (i < length) {
            if ((targets[i] != null) && (targets[i].equals(target)))
                return i;
            i++;
        }
        return -1;
    }

    public static final int indexOfShortFrom(int c, short[] values, int start) {
        int i = start;
        int length = values.length;
        while (i < length) {
            if (values[i] == c)
                return i;
            i++;
        }
        return -1;
    }

    /**
     * Returns the first position holding 2, scanning once from start and wrapping around. With
     * length 5 and start 3 it checks 3, 4, 0, 1, 2. An empty array gives -1, and start must not be
     * negative, or the modulo gives a negative index.
     */
    public static final int findCircularTwo(int value, short[] a, int start) {
        int length = a.length;
        int i = start;
        while (i < length + start) {
            int pos = i % a.length;
            if (a[pos] == 2)
                return pos;
            i++;
        }
        return -1;
    }

    /**
     * Returns the first index whose value has bit 2 set, or -1.
     */
    public static final int findFlagTwo(int value, short[] a2) {
        int length = a2.length;
        int i = 0;
        while (i < length) {
            if ((a2[i] & 2) != 0)
                return i;
            i++;
        }
        return -1;
    }

    /**
     * Returns the index of the c-th nonzero byte, counting from 0. For {0, 5, 0, 7} and c=1 it
     * returns 3; with fewer nonzero bytes it returns -1.
     */
    public static final int findNthNonZero(int c, byte[] values, int unused) {
        int i = 0;
        int length = values.length;
        int e = 0;
        while (i < length) {
            if (values[i] != 0)
                if (e++ == c)
                    return i;
            i++;
        }
        return -1;
    }

    /**
     * Same counting as findNthNonZero, but an entry counts when it shares any bit with mask.
     */
    public static final int findNthMaskedShort(int c, short[] a, int mask) {
        int e = 0;
        int length = a.length;
        int i = 0;
        while (i < length) {
            if ((a[i] & mask) != 0)
                if (e++ == c)
                    return i;
            i++;
        }
        return -1;
    }

    public static final int findNthMaskedInt(int c, int[] a, int mask) {
        int e = 0;
        int length = a.length;
        int i = 0;
        while (i < length) {
            if ((a[i] & mask) != 0)
                if (e++ == c)
                    return i;
            i++;
        }
        return -1;
    }

    /**
     * Counts the bytes equal to c. The byte is sign-extended before the comparison, so a c above
     * 127 never matches.
     */
    public static final int countEqualBytes(int c, byte[] values) {
        int num = 0;
        int i = 0;
        int length = values.length;
        while (i < length) {
            byte b = values[i];
            if (b == c)
                num++;
            i++;
        }
        return num;
    }

    /**
     * Counts the entries that share at least one bit with mask.
     */
    public static final int countMaskedInts(int mask, int[] a) {
        int num = 0;
        int i = 0;
        int length = a.length;
        while (i < length) {
            int t = a[i];
            if ((t & mask) != 0)
                num++;
            i++;
        }
        return num;
    }

    public static final int countMaskedShorts(int mask, short[] a) {
        int num = 0;
        int i = 0;
        int length = a.length;
        while (i < length) {
            short t = a[i];
            if ((t & mask) != 0)
                num++;
            i++;
        }
        return num;
    }

    /**
     * Returns the same array reference, unchanged and not copied.
     */
    public static byte[][] identityBytes2D(byte[][] array) {
        return array;
    }

    public static short[][] identityShorts2D(short[][] array) {
        return array;
    }

    public static int[][] identityInts2D(int[][] array) {
        return array;
    }

    public static byte[][][] identityBytes3D(byte[][][] array) {
        return array;
    }

    /**
     * Clears all four directional flags, for example when input should be dropped.
     */
    public static void resetFlags() {
        downHeld = false;
        flagB = false;
        flagC = false;
        flagD = false;
    }

    /**
     * Samples each flag from its own isHeld mask. Any held direction also resets the engine's idle
     * timer.
     */
    public static void updateFlags() {
        downHeld = isHeld(648);
        flagB = isHeld(1296);
        flagD = isHeld(416);
        flagC = isHeld(1600);
        boolean moved = (isHeld(648))
                || (isHeld(1296))
                || (isHeld(416))
                || (isHeld(1600));

        if (moved)
            Engine.resetIdle();
    }

    /**
     * Handles a confirm press. When a menu target is active, the first press selects it and a
     * second press on the already selected target activates it. Otherwise, in engine state 5, the
     * anchor point is converted to map tile coordinates, and command 76 is posted only when that
     * tile is valid.
     */
    public static void refreshSelection() {
        Engine.resetIdle();
        Target l = activeMenu;
        if ((l != null) && (active)) {
            if ((l == null) || (!l.equals(Engine.selected)))
                Engine.select(l);
            else
                Engine.activateSelected();
        } else if ((Engine.state == 5) && (active)) {
            int cursorX = Engine2.map.tileX(anchorX, anchorY);
            int cursorY = Engine2.map.tileY(anchorX, anchorY);
            if (Engine2.map.isValidTile(cursorX, cursorY))
                Engine.postCommand(76, null, cursorX, cursorY);
        }
    }

    /**
     * Recomputes the cursor's screen position, then draws either the follow cursor or clipRect's
     * decoration. Nothing is done when modeIndex is 1.
     */
    public static void updateView() {
        if ((modeIndex == 1))
            return;
        int sx = anchorX;
        int sy = anchorY;
        // In follow mode with a menu target, pauseFlag and drawFlags give the position to show
        // instead of the anchor.
        if ((Engine.followMode)
                && (activeMenu != null)) {
            sx = pauseFlag;
            sy = drawFlags;
        }
        // positions are 16.16 fixed point
        bonusTimer = (sx >> 16) + Engine2.map.offsetX();
        drawY = (sy >> 16) + Engine2.map.offsetY();
        if (Engine.followMode) {
            Engine.drawFollowCursor(bonusTimer, drawY);
        } else {
            drawAt(clipRect, bonusTimer, drawY);
            // A hint box for the hovered target is shown while frameCount is below 1000, and never
            // for kind 4.
            if ((active) && (activeMenu != null) &&
                    (frameCount < 1000)) {
                int kind = activeMenu.getKind();
                if (kind != 4) {
                    int hintWidth = textWidthAt(kind, 0);
                    int hintH = fontMetrics[0] - 2;
                    // The box pads the text by 3 pixels on each side and 2 above and below, and
                    // sits 5 pixels left of and above the cursor. With a text width of 40, a font
                    // height of 12 and the cursor at (100, 80), the box is 46 by 14 at (49, 61).
                    int boxW = hintWidth + 3 + 3;
                    int boxH = hintH + 2 + 2;
                    // The left edge is clamped at 0 so that a cursor near the left border keeps
                    // the box on screen; the top is not clamped.
                    int boxX = Math.max(0, bonusTimer - 5 - boxW);
                    int boxY = drawY - 5 - boxH;
                    applyColor(77);
                    fillPrimitive(boxX, boxY, boxW, boxH);
                    applyColor(76);
                    // The outline is inset by one pixel so it is drawn inside the filled
                    // background.
                    drawPrimitive(boxX + 1, boxY + 1, boxW - 1, boxH - 1);
                    // The icon's x is the horizontal center of the text area, boxX + 3 plus half
                    // the text width.
                    drawIcon(kind, 0, boxX + 3 + (hintWidth >> 1), boxY + 2, 17);
                }
            }
        }
    }
}
