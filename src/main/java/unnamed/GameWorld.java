/*
 * Loads packed resources, decodes sprite frames and vector tiles, draws them through a shared
 * renderer, and runs a small screen state machine. Resources are found by CRC-16 name hash in an
 * index read by initResourceIndex; seekResource then opens the numbered pack and skips to the
 * entry, and readResource falls back to a plain classpath file when the hash is absent. loadFrames
 * and loadTiles are called repeatedly until they return true, each reading a batch from the shared
 * resourceStream per call. Each tile is stored as one flat short array of opcode records with
 * per-frame start offsets, and drawTile, the measuring methods and the anchor and slot lookups all
 * walk it by stepping opcodeLengths[opcode]. updateState drives runState through enter, update and
 * exit phases, while drawHud and drawMenu animate from state and timer.
 */
package unnamed;

import com.ea.sdk.SDKMIDlet;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;

public final class GameWorld {
    /**
     * Three bytes per color index, in red, green, blue order.
     */
    private static byte[] palette;
    /**
     * Filled by loadFrames for 659 frames, ids 0 to 658, and read as frameData[row][frameId].
     */
    private static short[][] frameData;
    /**
     * Picks which of the three sprite sets drawTile and drawTileAttached draw from; setLayer keeps
     * it within 0 to 2.
     */
    private static int currentLayer;
    /**
     * Three layers of 46 slots; a slot's index is the position of its resource id in
     * Layout.resourceIds.
     */
    private static Sprite[][] spriteSets = new Sprite[3][46];
    /**
     * 0 before frameData is allocated, 1 afterwards; counters are never reset, so calls after
     * completion return true at once.
     */
    private static short frameLoadStep = 0;
    /**
     * Next frame id to read.
     */
    private static int frameLoadIndex = 0;
    /**
     * Last frame id, inclusive, to read in the current call.
     */
    private static int frameLoadLimit = 0;
    /**
     * Step of loadTiles: 0 allocate, 1 measure, 2 rewind, 3 decode.
     */
    private static short tileLoadStep = 0;
    /**
     * Next tile to read in the current pass.
     */
    private static int tileLoadIndex = 0;
    /**
     * Last tile, inclusive, to read in the current call.
     */
    private static int tileLoadLimit = 0;
    /**
     * Per tile, one short per frame, read at the start of each frame record.
     */
    private static short[][] tileValues;
    /**
     * Per tile, the start index in tileOpcodes of each frame's records.
     */
    private static short[][] frameOffsets;
    /**
     * Per tile, every frame's records back to back: the opcode at [i], its arguments at [i+1]
     * onward, and the next record at i + opcodeLengths[opcode].
     */
    private static short[][] tileOpcodes;
    // bytes stored in the data file for each opcode's arguments
    private static int[] opcodeByteSizes = {6, 8, 8, 8, 8, 8, 8, 4, 8, 0, 1, 6};
    // shorts taken by each opcode in the decoded tile data
    private static int[] opcodeLengths = {4, 5, 5, 5, 5, 5, 5, 3, 5, 0, 2, 4};
    /**
     * Animation step for the title and menu screens; startGame sets 13, drawHud adds layers as it
     * passes 8 to 13, and drawMenu uses 14 to 17.
     */
    public static int state;
    /**
     * Ticks added by addTicks; drawHud and checkTimeout compare it to 2000, and drawMenu reveals
     * one item per 200.
     */
    private static int timer;
    /**
     * Set by startGame, cleared by stopGame; titleLines is its layout at 160 wide.
     */
    private static Scene titleText;
    private static short[] titleLines;
    /**
     * Created once by initMenu; runState state 2 and onKeyPressed use it.
     */
    private static Menu menu = null;
    /**
     * Five font slots handed to the menu; initMenu fills every one with fonts[0] except slot 2.
     */
    private static Object[] menuFonts = new Object[5];
    /**
     * Cleared on the first initMenu so the menu is built only once.
     */
    private static boolean menuNeedsInit = true;
    /**
     * Last value of menu.isAvailable(), cached for initMenu's later calls.
     */
    private static boolean menuAvailable = false;
    private static boolean spareFlag = false;
    /**
     * Looked up by position; loadPalette, for example, reads entry 54, "color.bin".
     */
    public static final String[] resourceNames = {"airport.png", "effects_ui.png", "furniture_beijing.png",
            "furniture_cairo.png", "furniture_paris.png", "furniture_sanfrancisco.png", "furniture_simsville.png",
            "hud_icons.png", "hud_icons_action_queue.png", "hud_icons_small.png", "inventory_food_icons.png",
            "inventory_misc_icons.png", "macromap_cars.png", "macromap_houses.png", "macromap_sims.png",
            "menu_create_sim.png", "objects_beijing.png", "objects_cairo.png", "objects_mop.png", "objects_paris.png",
            "objects_sanfran.png", "objects_tourists.png", "object_doors.png", "object_fence.png",
            "sims_effects_ui.png", "sims_f_1_1_cas.png", "sims_f_1_1_nw.png", "sims_f_1_1_portrait.png",
            "sims_f_1_1_sw.png", "sims_f_hair01.png", "sims_f_hair02.png", "sims_f_hair03.png", "sims_f_hair04.png",
            "sims_m_1_1_cas.png", "sims_m_1_1_nw.png", "sims_m_1_1_portrait.png", "sims_m_1_1_sw.png",
            "sims_m_hair01.png", "sims_m_hair02.png", "sims_m_hair03.png", "sims_m_hair04.png", "splash_ea.png",
            "splash_sims3.png", "tileset_beijing.png", "tileset_cairo.png", "tileset_macromap.png", "tileset_paris.png",
            "tileset_sanfran.png", "tileset_streetside.png", "tileset_wall_styles.png", "title_sims3.png", "ui_cas.png",
            "ui_elements.png", "animdata.bin", "color.bin", "image.bin", "map_beijing.bin", "map_cairo.bin",
            "map_macromap.bin", "map_paris.bin", "map_sanfran.bin", "map_streetside.bin", "simscolors.bin",
            "simsdata.bin", "simshouses.bin", "simsui.bin", "simsworld.bin"};
    public static final short[] layoutData = {52, 9, 51, 41, 42, 50, 33, 25, 1, 10, 11, 21, 2, 3, 4, 6, 5, 0, 22, 18, 28, 26,
            29, 30, 31, 32, 36, 34, 37, 38, 39, 40, 24, 13, 14, 12, 16, 17, 19, 20, 7, 8, 14, 0, 10, 13, -13, 4, 4, 40,
            2, 3, -14, -15, 105, 522, 7, 1, 507, -20, 516, -21, 518, -22, 501, 502, -16, 504, -17, 505, -18, 506, -19,
            9, 103, 5, 452, -5, 3, 453, 454, 102, 472, 8, 473, 77, 2, 106, 5, 168, 6, 100, 7, -10, 104, 4, 101, 3, 0, 1,
            2, 3, 4, 0, 598, 1, 9, 564, 565, 568, 569, 567, 230, 10, 469, 468};
    /**
     * Starts true so the first updateState moves from currentState -2 into nextState.
     */
    private static boolean stateChangePending = true;
    /**
     * State left by the latest transition.
     */
    public static int previousState;
    /**
     * Starts at -2, a negative state that runState ignores, so the first exit phase does nothing.
     */
    public static int currentState = -2;
    public static int nextState;
    /**
     * Passed to the enter phase of the new state.
     */
    private static int nextStateParam;
    /**
     * Used by seekResource only to reach getResourceAsStream for the pack files.
     */
    public static Canvas canvas;
    /**
     * One stream shared by every reader; opening a resource replaces it, so only one resource can
     * be read at a time.
     */
    private static DataInputStream resourceStream = null;
    /**
     * Size of the last entry found by seekResource; readResourceById reads exactly this many
     * bytes.
     */
    private static int resourceSize;
    /**
     * Parallel per-entry arrays filled by initResourceIndex: name hash, flag byte, offset in the
     * pack, pack number and size.
     */
    private static short[] resourceHashes;
    private static byte[] resourceFlags;
    private static int[] resourceOffsets;
    private static byte[] resourceFiles;
    private static int[] resourceSizes;
    private static int resourceCount;
    /**
     * 4129 is 0x1021, the generator used to build crcTable.
     */
    private static int crcPolynomial = 4129;
    private static int[] crcTable = new int[256];
    /**
     * Screen renderer that setRenderer(null) restores.
     */
    public static Renderer defaultRenderer;
    /**
     * Target of every draw call; setRenderer swaps it between the screen and a sprite's own
     * graphics.
     */
    public static Renderer renderer;

    /**
     * Returns true even when the read fails; palette then stays null and setColorFromPalette does
     * nothing.
     */
    public static final boolean loadPalette() {
        palette = readResource(resourceNames[54]);
        return true;
    }

    /**
     * Index i picks bytes 3i to 3i+2, so i = 2 reads bytes 6, 7 and 8; each is masked to 0..255
     * and packed as 0xRRGGBB.
     */
    public static final void setColorFromPalette(int i) {
        if (palette != null) {
            int colorOffset = i * 3;
            int r = 255 & palette[colorOffset];
            int g = 255 & palette[colorOffset + 1];
            int b = 255 & palette[colorOffset + 2];
            renderer.setColor(((r & 255) << 16) | ((g & 255) << 8) | (b & 255));
        }
    }

    /**
     * The first call only allocates and returns false; every later call reads one batch and
     * returns true once frame 658 is read. Each frame takes nine bytes: one unsigned byte, then
     * four shorts.
     */
    public static final boolean loadFrames() {
        if (frameLoadStep == 0) {
            // Rows hold, for each frame, the sprite slot, then source x, y, width and height.
            frameData = new short[5][659];
            // The result is ignored; the reads below come from whatever resourceStream holds after
            // this call.
            MinigameController.hasSprite(55);
            frameLoadStep = (short) (frameLoadStep + 1);
            return false;
        }
        short[][] bArr = frameData;
        // The loop bound is inclusive, so the second call reads frames 0 to 20, 21 of them, and
        // each later call reads 20, until the limit is clamped to 658.
        frameLoadLimit += 20;
        if (frameLoadLimit > 658) {
            frameLoadLimit = 658;
        }
        while (frameLoadIndex <= frameLoadLimit) {
            int i2 = frameLoadIndex;
            bArr[0][i2] = (short) readUByte();
            bArr[1][i2] = readShortValue();
            bArr[2][i2] = readShortValue();
            bArr[3][i2] = readShortValue();
            bArr[4][i2] = readShortValue();
            frameLoadIndex++;
        }
        return frameLoadLimit == 658;
    }

    /**
     * Each call does one step and returns false until the second pass ends, so callers loop until
     * true. Both passes read all 317 tiles, 0 to 316, ten per call, because the sizes of the
     * per-tile arrays are only known once every record of a tile has been read.
     */
    public static final boolean loadTiles() {
        if (tileLoadStep == 0) {
            MinigameController.hasSprite(53);
            // Rows are filled per tile in the first pass.
            tileValues = new short[317][];
            frameOffsets = new short[317][];
            tileOpcodes = new short[317][];
            tileLoadStep = 1;
            return false;
        }
        if (tileLoadStep == 1) {
            // first pass: only measure the tile data to size the arrays
            short[][] values = tileValues;
            short[][] offsets = frameOffsets;
            short[][] opcodes = tileOpcodes;
            // First batch 0 to 9, then 10 to 19 and so on; the last batch is clamped to 316.
            tileLoadLimit += 9;
            if (tileLoadLimit > 316) {
                tileLoadLimit = 316;
            }
            while (tileLoadIndex <= tileLoadLimit) {
                int tile = tileLoadIndex;
                int size = 0;
                // A tile record is a frame-count byte; each frame has a short, an op-count byte,
                // then for each op an opcode byte and opcodeByteSizes[opcode] argument bytes.
                int frameCount = readUByte();
                for (int frame = 0; frame < frameCount; frame++) {
                    readShortValue();
                    int opCount = readUByte();
                    for (int op = 0; op < opCount; op++) {
                        int opcode = readUByte();
                        int byteCount = opcodeByteSizes[opcode];
                        for (int b = 0; b < byteCount; b++) {
                            readSignedByte();
                        }
                        // Size counts decoded shorts, not file bytes: a frame holding one opcode 0
                        // and one opcode 7 needs 4 + 3 = 7 shorts.
                        size += opcodeLengths[opcode];
                    }
                }
                values[tile] = new short[frameCount];
                offsets[tile] = new short[frameCount];
                opcodes[tile] = new short[size];
                tileLoadIndex++;
            }
            // Returns false even after the last tile so that the rewind runs on the next call.
            if (tileLoadLimit != 316) {
                return false;
            }
            tileLoadStep = 2;
            return false;
        }
        // The second pass must read the same tile data again from the start, so the stream is
        // closed, reopened by the same call as step 0, and both counters return to 0.
        if (tileLoadStep == 2) {
            closeResource();
            MinigameController.hasSprite(53);
            tileLoadIndex = 0;
            tileLoadLimit = 0;
            tileLoadStep = 3;
            return false;
        }
        if (tileLoadStep == 3) {
            tileLoadLimit += 9;
            if (tileLoadLimit > 316) {
                tileLoadLimit = 316;
            }
            while (tileLoadIndex <= tileLoadLimit) {
                int i2 = tileLoadIndex;
                int i = 0;
                short[] sArr = tileOpcodes[i2];
                short[] sArr2 = tileValues[i2];
                short[] sArr3 = frameOffsets[i2];
                // Frame count, equal to the length allocated for this tile in the first pass.
                int readUByte = readUByte();
                for (int i3 = 0; i3 < readUByte; i3++) {
                    sArr2[i3] = readShortValue();
                    // Records the frame's start before its ops are decoded, so a frame's records
                    // run from this value up to the next frame's start.
                    sArr3[i3] = (short) i;
                    int readUByte2 = readUByte();
                    for (int i4 = 0; i4 < readUByte2; i4++) {
                        int s;
                        // The file stores arguments before the opcode slot is written; the opcode
                        // goes into sArr[i] only after its arguments are read.
                        switch (s = readUByte()) {
                            case 0:
                            case 11:
                                // For opcodes 0 and 11 the file order is frame id, x, y, but the
                                // frame id goes into slot 3 and x, y into slots 1 and 2.
                                sArr[i + 3] = readShortValue();
                                sArr[i + 1] = readShortValue();
                                sArr[i + 2] = readShortValue();
                                break;
                            case 1:
                            case 2:
                            case 3:
                            case 4:
                            case 5:
                            case 6:
                            case 8:
                                // Four shorts, stored as x, y then width, height for the shapes or
                                // x2, y2 for the line.
                                sArr[i + 1] = readShortValue();
                                sArr[i + 2] = readShortValue();
                                sArr[i + 3] = readShortValue();
                                sArr[i + 4] = readShortValue();
                                break;
                            case 7:
                                // Two shorts, an x, y point.
                                sArr[i + 1] = readShortValue();
                                sArr[i + 2] = readShortValue();
                                break;
                            // One signed byte, a palette index.
                            case 10:
                                sArr[i + 1] = (short) readSignedByte();
                                break;
                            default:
                                break;
                        }
                        sArr[i] = (short) s;
                        i += opcodeLengths[s];
                    }
                }
                tileLoadIndex++;
            }
            if (tileLoadLimit != 316) {
                return false;
            }
        }
        // Runs in the same call as the final batch of the second pass, so the true return means
        // every tile is decoded.
        closeResource();
        tileValues = GameScreen.compactArrays(tileValues);
        frameOffsets = GameScreen.compactArrays(frameOffsets);
        tileOpcodes = GameScreen.compactArrays(tileOpcodes);
        return true;
    }

    /**
     * Exclusive end in tileOpcodes of a frame's records: offsets {0, 7, 12} in a 20-short array
     * give 12 for frame 1 and 20 for frame 2, the last.
     */
    private static final int getTileEnd(int tileIndex, int frameIndex) {
        short[] sArr = frameOffsets[tileIndex];
        if (frameIndex < sArr.length - 1) {
            return sArr[frameIndex + 1];
        }
        return tileOpcodes[tileIndex].length;
    }

    /**
     * Searches Layout.resourceIds from slot 45 down to 0 for resource id i; the matching position
     * becomes the slot in layer i2. A slot already filled is kept, so loading happens once per
     * layer, with recoloring only when iArr is given. Returns false when the id is not listed or
     * the load returns null.
     */
    public static final boolean ensureSprite(int i, int[] iArr, int[] iArr2, int i2) {
        int length = 46;
        while (true) {
            length--;
            if (length < 0 || i == Layout.resourceIds[length]) {
                break;
            }
        }
        if (length < 0) {
            return false;
        }
        Sprite[] spriteArr = spriteSets[i2];
        if (spriteArr[length] == null) {
            if (iArr != null) {
                spriteArr[length] = MinigameController.loadRecoloredPng(i, iArr, iArr2);
            } else {
                spriteArr[length] = MinigameController.loadSprite(i);
            }
            if (spriteArr[length] == null) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns true whenever the id is listed, whether or not the slot held a sprite; waitForGc
     * runs only when a sprite was cleared.
     */
    public static final boolean releaseSprite(int resourceId, int layerIndex) {
        int length = 46;
        while (true) {
            length--;
            if (length < 0 || resourceId == Layout.resourceIds[length]) {
                break;
            }
        }
        if (length < 0) {
            return false;
        }
        if (spriteSets[layerIndex][length] != null) {
            spriteSets[layerIndex][length] = null;
            MinigameController.waitForGc();
        }
        return true;
    }

    /**
     * Draws one frame of a tile with its origin at x, y. Opcodes 0 and 11 draw an image region;
     * opcodes 2 and 7 hold slot and anchor data and are not drawn; everything else goes to drawOp.
     */
    public static final void drawTile(int tileIndex, int frameIndex, int x, int y) {
        if (tileIndex < 0) {
            return;
        }
        // bit 0x4000 of the tile index draws the tile mirrored
        int dirFlag = 1;
        // Mirroring negates each x offset and subtracts the width, so at x = 88 with offset 10 and
        // width 20 the image spans 58 to 78 instead of 98 to 118.
        if ((16384 & tileIndex) != 0) {
            tileIndex &= -16385;
            dirFlag = -1;
        }
        Sprite[] spriteArr = spriteSets[currentLayer];
        short[][] frames = frameData;
        short[] opcodes = tileOpcodes[tileIndex];
        int i4 = frameOffsets[tileIndex][frameIndex];
        int end = getTileEnd(tileIndex, frameIndex);
        short opcode;
        // The step uses the record's own opcode, so the walk stays aligned only while every record
        // has its decoded length.
        for (; i4 < end; i4 += opcodeLengths[opcode]) {
            if ((opcode = opcodes[i4]) != 0 && opcode != 11) {
                if (opcode != 2 && opcode != 7) {
                    drawOp(x, y, opcodes, i4, dirFlag);
                }
            } else {
                short frameId = opcodes[i4 + 3];
                // A stored sprite id above 45 falls outside the 46-slot layer array.
                int spriteId = 65535 & frames[0][frameId];
                int sx = frames[1][frameId];
                int sy = frames[2][frameId];
                int sw = frames[3][frameId];
                int sh = frames[4][frameId];
                Sprite sprite;
                if ((sprite = spriteArr[spriteId]) != null) {
                    int dx = x + (dirFlag * opcodes[i4 + 1]);
                    int dy = y + opcodes[i4 + 2];
                    if (dirFlag < 0) {
                        dx -= sw;
                    }
                    int sign = 0;
                    // Mirroring swaps the two image opcodes: transform 2 is used for opcode 11
                    // unmirrored and for opcode 0 mirrored, 0 otherwise.
                    if ((dirFlag > 0 && opcode == 11) || (dirFlag < 0 && opcode == 0)) {
                        sign = 2;
                    }
                    drawImageAnchored(sprite, sx, sy, sw, sh, sign, dx, dy);
                }
            }
        }
    }

    /**
     * Draws a tile frame like drawTile and, for each image record, also draws one record from a
     * second tile that is matched to the same image frame. Opcodes 2 and 7 reach drawOp here,
     * which draws nothing for them. Returns true only when outRect was written.
     */
    public static final boolean drawTileAttached(int tileIndex, int frameIndex, int x, int y, int attachedTileIndex, int attachedFrameIndex, int[] outRect) {
        if (tileIndex < 0) {
            return false;
        }
        int dirFlag = 1;
        if ((16384 & tileIndex) != 0) {
            tileIndex &= -16385;
            dirFlag = -1;
        }
        Sprite[] spriteArr = spriteSets[currentLayer];
        short[][] frames = frameData;
        boolean flag = false;
        short[] opcodes = tileOpcodes[tileIndex];
        int i5 = frameOffsets[tileIndex][frameIndex];
        int end = getTileEnd(tileIndex, frameIndex);
        // A negative attached index turns the attached drawing off.
        short[] opcodes2 = attachedTileIndex >= 0 ? tileOpcodes[attachedTileIndex] : null;
        short opcode;
        for (; i5 < end; i5 += opcodeLengths[opcode]) {
            if ((opcode = opcodes[i5]) != 0 && opcode != 11) {
                drawOp(x, y, opcodes, i5, dirFlag);
            } else {
                short frameId = opcodes[i5 + 3];
                int spriteId = 65535 & frames[0][frameId];
                int sx = frames[1][frameId];
                int sy = frames[2][frameId];
                int sw = frames[3][frameId];
                int sh = frames[4][frameId];
                int dx = x + (dirFlag * opcodes[i5 + 1]);
                int dy = y + opcodes[i5 + 2];
                if (dirFlag < 0) {
                    dx -= sw;
                }
                Sprite sprite;
                if ((sprite = spriteArr[spriteId]) != null) {
                    int sign = 0;
                    if ((dirFlag > 0 && opcode == 11) || (dirFlag < 0 && opcode == 0)) {
                        sign = 2;
                    }
                    drawImageAnchored(sprite, sx, sy, sw, sh, sign, dx, dy);
                }
                if (opcodes2 != null) {
                    int frameCount = getTileCount(attachedTileIndex);
                    // Looks for the attached frame whose first record's argument 3, the frame id
                    // of an image record, equals the frame just drawn.
                    for (int fi = 0; fi < frameCount; fi++) {
                        int ap = frameOffsets[attachedTileIndex][fi];
                        // the attached tile frame that starts with the same image frame
                        if (frameId == (opcodes2[ap + 3] & 65535)) {
                            int ae = getTileEnd(attachedTileIndex, fi);
                            // Offsets from the attached frame's first record become the base, so
                            // the other records are placed relative to it.
                            short baseX = opcodes2[ap + 1];
                            short baseY = opcodes2[ap + 2];
                            int ac = 0;
                            // Always advances at least one record, then keeps going until
                            // attachedFrameIndex opcode 0 records have been counted or the frame
                            // ends. With index 2, ap stops on the second opcode 0 record after the
                            // first.
                            do {
                                if ((ap += opcodeLengths[opcodes2[ap]]) < ae && opcodes2[ap] == 0) {
                                    ac++;
                                }
                            } while (ac < attachedFrameIndex && ap < ae);
                            if (outRect != null) {
                                flag = true;
                                // The last three shorts of the attached frame are read as an
                                // opcode 7 record, and its point, relative to the base, is added
                                // to the drawn position.
                                int off = ae - opcodeLengths[7];
                                outRect[0] = dx + opcodes2[off + 1] - baseX;
                                outRect[1] = dy + opcodes2[off + 2] - baseY;
                            }
                            if (ap < ae) {
                                int attachDx = opcodes2[ap + 1] - baseX;
                                int attachDy = opcodes2[ap + 2] - baseY;
                                short attachFrameId = opcodes2[ap + 3];
                                int attachSpriteId = 65535 & frames[0][attachFrameId];
                                int attachSrcX = frames[1][attachFrameId];
                                int attachSrcY = frames[2][attachFrameId];
                                int attachSrcW = frames[3][attachFrameId];
                                int attachSrcH = frames[4][attachFrameId];
                                Sprite attachSprite = spriteArr[attachSpriteId];
                                if (attachSprite != null) {
                                    int attachSign;
                                    if ((dirFlag > 0 && opcode == 11) || (dirFlag < 0 && opcode == 0)) {
                                        attachSign = 2;
                                        // In the flipped case the offset is mirrored and shifted
                                        // by the width difference: offset 5 with attached width 30
                                        // over a 20-wide image gives -5 - 10 = -15.
                                        attachDx = (-attachDx) - (attachSrcW - sw);
                                    } else {
                                        attachSign = 0;
                                    }
                                    drawImageAnchored(attachSprite, attachSrcX, attachSrcY, attachSrcW, attachSrcH, attachSign, attachDx + dx, attachDy + dy);
                                }
                            }
                            // Only the first matching attached frame is used.
                            break;
                        }
                    }
                }
            }
        }
        return flag;
    }

    /**
     * Draws one shape record: opcodes 3 to 6 are x, y, width, height rectangles and ellipses, 8 is
     * a line, and 10 sets the palette color for the shapes after it. Other opcodes draw nothing.
     */
    private static void drawOp(int originX, int originY, short[] opcodes, int startIdx, int dirFlag) {
        short opcode;
        switch (opcode = opcodes[startIdx]) {
            case 3:
            case 4:
            case 5:
            case 6: {
                short width = opcodes[startIdx + 3];
                short height = opcodes[startIdx + 4];
                // Mirroring matches drawTile: the x offset is negated and the width subtracted.
                int dstLeft = originX + dirFlag * opcodes[startIdx + 1];
                int top = originY + opcodes[startIdx + 2];
                if (dirFlag < 0) {
                    dstLeft -= width;
                }
                switch (opcode) {
                    case 3:
                        drawRectangle(dstLeft, top, width, height);
                        return;
                    case 4:
                        fillRectangle(dstLeft, top, width, height);
                        return;
                    case 5:
                        renderer.drawEllipse(dstLeft, top, width, height, 0, 360);
                        return;
                    case 6:
                        renderer.fillEllipse(dstLeft, top, width, height, 0, 360);
                        return;
                    default:
                        return;
                }
            }
            case 8: {
                // A line has no width, so mirroring only negates both x offsets.
                int x1 = originX + dirFlag * opcodes[startIdx + 1];
                int y1 = originY + opcodes[startIdx + 2];
                int x2 = originX + dirFlag * opcodes[startIdx + 3];
                int y2 = originY + opcodes[startIdx + 4];
                renderer.drawLine(x1, y1, x2, y2);
                return;
            }
            case 10:
                setColorFromPalette(opcodes[startIdx + 1]);
                break;
            default:
                break;
        }
    }

    /**
     * Bit 0x4000, the mirror flag, is masked off so mirrored indexes give the same count.
     */
    public static final int getTileCount(int tileIndex) {
        return tileValues[tileIndex & -16385].length;
    }

    /**
     * Returns the short read at the start of frame i2's record.
     */
    public static final short getTileValue(int i, int i2) {
        return tileValues[i & -16385][i2];
    }

    /**
     * Horizontal extent of a frame's records, palette records excluded. Image records use the
     * frame's stored width, shapes their width argument, and lines the distance between their x
     * values; anchors still widen the range through their x. An image at x -10, 20 wide, plus an
     * anchor at x 15 gives 15 - (-10) = 25. An empty frame returns 0 before the min and max start
     * values are used.
     */
    public static final int getTileWidth(int tileIndex, int frameIndex) {
        tileIndex &= -16385;
        int i5 = Integer.MAX_VALUE;
        int i2 = Integer.MIN_VALUE;
        short[] sArr = tileOpcodes[tileIndex];
        int i = frameOffsets[tileIndex][frameIndex];
        int end = getTileEnd(tileIndex, frameIndex);
        if (i == end) {
            return 0;
        }
        short s;
        for (; i < end; i += opcodeLengths[s]) {
            if ((s = sArr[i]) != 10) {
                short left;
                switch (sArr[i]) {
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
                        left = sArr[i + 1];
                        break;
                    case 8: {
                        short a = sArr[i + 1];
                        short b = sArr[i + 3];
                        left = a < b ? a : b;
                        break;
                    }
                    default:
                        left = 0;
                        break;
                }
                int i4;
                switch (sArr[i]) {
                    case 0:
                    case 11:
                        i4 = frameData[3][sArr[i + 3] & 65535];
                        break;
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                        i4 = sArr[i + 3];
                        break;
                    case 8:
                        i4 = Math.abs(sArr[i + 1] - sArr[i + 3]);
                        break;
                    case 9:
                        i4 = 0;
                        break;
                    default:
                        i4 = 0;
                        break;
                }
                int right = left + i4;
                if (left < i5) {
                    i5 = left;
                }
                if (right > i2) {
                    i2 = right;
                }
            }
        }
        return i2 - i5;
    }

    /**
     * Same walk as getTileWidth over the y values, using frame heights, the fourth shape argument
     * and the line's y distance.
     */
    public static final int getTileHeight(int tileIndex, int frameIndex) {
        tileIndex &= -16385;
        int i2 = Integer.MAX_VALUE;
        int i4 = Integer.MIN_VALUE;
        short[] sArr = tileOpcodes[tileIndex];
        int i = frameOffsets[tileIndex][frameIndex];
        int end = getTileEnd(tileIndex, frameIndex);
        if (i == end) {
            return 0;
        }
        short s;
        for (; i < end; i += opcodeLengths[s]) {
            if ((s = sArr[i]) != 10) {
                short top;
                switch (sArr[i]) {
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
                        top = sArr[i + 2];
                        break;
                    case 8: {
                        short a = sArr[i + 2];
                        short b = sArr[i + 4];
                        top = a < b ? a : b;
                        break;
                    }
                    default:
                        top = 0;
                        break;
                }
                int i5;
                switch (sArr[i]) {
                    case 0:
                    case 11:
                        i5 = frameData[4][sArr[i + 3] & 65535];
                        break;
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                        i5 = sArr[i + 4];
                        break;
                    case 8:
                        i5 = Math.abs(sArr[i + 2] - sArr[i + 4]);
                        break;
                    case 9:
                        i5 = 0;
                        break;
                    default:
                        i5 = 0;
                        break;
                }
                int bottom = top + i5;
                if (top < i2) {
                    i2 = top;
                }
                if (bottom > i4) {
                    i4 = bottom;
                }
            }
        }
        return i4 - i2;
    }

    /**
     * Counts opcode 7 records in frame i2 of tile i, mirror flag masked; getAnchor takes indexes
     * below this count.
     */
    public static final int countAnchors(int i, int i2) {
        i &= -16385;
        int i3 = 0;
        short[] sArr = tileOpcodes[i];
        int i4 = frameOffsets[i][i2];
        int end = getTileEnd(i, i2);
        while (i4 < end) {
            int i5 = sArr[i4];
            if (i5 == 7) {
                i3++;
            }
            i4 += opcodeLengths[i5];
        }
        return i3;
    }

    /**
     * Finds the anchorIndex-th opcode 7 record of the frame and writes its x, y into out. A
     * mirrored tile negates x only, so (12, -30) becomes (-12, -30). With too few anchors out
     * becomes (0, 0) and false is returned.
     */
    public static final boolean getAnchor(int[] out, int tileIndex, int frameIndex, int anchorIndex) {
        int dirFlag = 0;
        if ((tileIndex & 16384) != 0) {
            tileIndex &= -16385;
            dirFlag = 1;
        }
        int i3 = 0;
        short[] sArr = tileOpcodes[tileIndex];
        int opcodeIndex = frameOffsets[tileIndex][frameIndex];
        int opcodeEnd = getTileEnd(tileIndex, frameIndex);
        while (opcodeIndex < opcodeEnd) {
            int opcode = sArr[opcodeIndex];
            if (opcode == 7) {
                if (i3 == anchorIndex) {
                    out[0] = sArr[opcodeIndex + 1];
                    out[1] = sArr[opcodeIndex + 2];
                    if (dirFlag != 0) {
                        out[0] = -out[0];
                    }
                    return true;
                }
                i3++;
            }
            opcodeIndex += opcodeLengths[opcode];
        }
        out[0] = 0;
        out[1] = 0;
        return false;
    }

    /**
     * Reads only frame 0 whatever frameIndex is, and ignores mirroring. The slotIndex-th opcode 2
     * record's four values go into out, or four zeros with false when there is no such record.
     */
    public static final boolean getSlot(int[] out, int tileIndex, int frameIndex, int slotIndex) {
        if ((tileIndex & 16384) != 0) {
            tileIndex &= -16385;
        }
        int i3 = 0;
        short[] sArr = tileOpcodes[tileIndex];
        int opcodeIndex = frameOffsets[tileIndex][0];
        int opcodeEnd = getTileEnd(tileIndex, 0);
        while (opcodeIndex < opcodeEnd) {
            int opcode = sArr[opcodeIndex];
            if (opcode == 2) {
                if (i3 == slotIndex) {
                    out[0] = sArr[opcodeIndex + 1];
                    out[1] = sArr[opcodeIndex + 2];
                    out[2] = sArr[opcodeIndex + 3];
                    out[3] = sArr[opcodeIndex + 4];
                    return true;
                }
                i3++;
            }
            opcodeIndex += opcodeLengths[opcode];
        }
        out[0] = 0;
        out[1] = 0;
        out[2] = 0;
        out[3] = 0;
        return false;
    }

    public static final void drawAt(DrawOp op, int x, int y) {
        drawTile(op.tileIndex, op.frameIndex, x, y);
    }

    /**
     * Values outside 0 to 2 are ignored and the layer is kept.
     */
    public static final void setLayer(int i) {
        if (i >= 0 && i < 3) {
            currentLayer = i;
        }
    }

    /**
     * Jumps straight to state 13, the last step, and lays out string 15 at 160 wide in fonts[0].
     */
    public static void startGame() {
        state = 13;
        timer = 0;
        SceneLoader.setFont(Resources.fonts[0]);
        titleLines = GameScreen.layoutText(titleText = SceneLoader.getString(15, (Scene) null), null, 160);
    }

    public static void stopGame() {
        titleText = null;
        titleLines = null;
    }

    public static void addTicks(int ticks) {
        timer += ticks;
    }

    /**
     * Leaves for screen 7 only when key code 1 is pressed after the timer passes 2000.
     */
    public static void checkTimeout() {
        if (GameScreen.isPressed(1) && timer > 2000) {
            Resources.changeScreen(7);
        }
    }

    /**
     * Before 2000 ticks the screen shows background color 60 and tile 82; afterwards it builds
     * tile 83 frames layer by layer. Each check uses state >= n, so reaching a step also draws
     * every earlier layer, and the state equal to n is the one being animated. Everything is drawn
     * about 88, 104, the center of the 176 by 208 screen.
     */
    public static void drawHud() {
        if (timer < 2000) {
            drawScreen(60);
            drawTile(82, 0, 88, 104);
            return;
        }
        drawScreen(77);
        drawHeader();
        if (state >= 12) {
            drawTile(83, 8, 88, 104);
            if (state == 12) {
                computeBarFill(0 - timer, 0);
            }
        }
        if (state >= 11) {
            drawTile(83, 6, 88, 104);
            if (state == 11) {
                computeBarFill(0 - timer, 0);
            }
        }
        drawTile(83, 0, 88, 104);
        int doorX = 88;
        if (state == 10) {
            // Moves from 176, the right edge, toward 88, the center.
            doorX = clampedOffset(176, 88, 0);
        }
        // How far the door has moved left of center, never positive; it carries the panel and text
        // along.
        int shift = Math.min(0, doorX - 88);
        if (state >= 8) {
            // Starts one frame height above 0, so the panel slides down from above the screen.
            int startY = -getTileHeight(83, 1);
            int i = 104;
            if (state == 8) {
                i = clampedOffset(startY, 104, 0);
            }
            // Frame 2 is drawn only once the panel is at its resting y.
            if (i >= 104) {
                drawTile(83, 2, 88, 104);
            }
            drawTile(83, 1, shift + 88, i);
            // Anchor 1 of frame 9 puts text 6 relative to the moving panel.
            getAnchor(Resources.tmpPoint, 83, 9, 1);
            int i5 = shift + 88 + Resources.tmpPoint[0];
            int i6 = i + Resources.tmpPoint[1];
            Resources.drawText(Resources.getText(6), 3, i5, i6, 3);
        }
        if (state >= 9) {
            int i5 = 88;
            if (state == 9) {
                i5 = clampedOffset(0, 88, 0);
            }
            getAnchor(Resources.tmpPoint, 83, 3, 0);
            int textX = i5 + shift + Resources.tmpPoint[0];
            int textY = 104 + Resources.tmpPoint[1];
            Resources.drawText(Resources.getText(5), 2, textX, textY, 3);
        }
        if (state >= 10) {
            drawTile(83, 4, doorX, 104);
            // Frame 5 is drawn only once the door is at or left of center.
            if (doorX <= 88) {
                drawTile(83, 5, doorX, 104);
            }
        }
        // blinking title text
        if (state == 13 && timer % 750 < 375) {
            // Visible for the first 375 of every 750 ticks, at anchor 0 of frame 7 from the
            // center.
            getAnchor(Resources.tmpPoint, 83, 7, 0);
            SceneLoader.setFont(Resources.fonts[0]);
            GameScreen.drawText(titleText, titleLines, 1, titleLines[0], 88 + Resources.tmpPoint[0], 104 + Resources.tmpPoint[1], 17);
        }
    }

    private static void computeBarFill(int i, int i2) {
        Math.min((i * 255) / 0, 255);
    }

    /**
     * Fills the whole 176 by 208 screen with palette color i.
     */
    public static void drawScreen(int i) {
        setColorFromPalette(i);
        fillRectangle(0, 0, 176, 208);
    }

    public static void drawHeader() {
        drawTile(83, 8, 88, 104);
    }

    /**
     * Item count is menuData[0], the selected index menuData[2], and item ids start at
     * menuData[5]. Four items give a height of 4 * 22 - 2 + 8 = 94 and top (193 - 94) >> 1 = 49.
     * States 14 to 17 grow the box, show the header, reveal items and then bring in the bottom
     * bar.
     */
    public static void drawMenu() {
        short itemCount = Resources.menuData[0];
        short selected = Resources.menuData[2];
        int height = itemCount * 22 - 2 + 8;
        int top = 193 - height >> 1;
        int progress = 0;
        int boxY = top;
        int boxHeight = height;
        if (state == 14) {
            boxHeight = clampedOffset(0, height, 0);
            // The growing box is kept centered, two pixels below center.
            boxY = (208 - boxHeight >> 1) + 2;
        }
        GameScreen.drawItemSlot(18, boxY, 140, boxHeight, -1, 39);
        if (state >= 15) {
            Resources.beginMenu();
            getTileWidth(83, 9);
            if (state == 15) {
                clampedOffset(-getTileHeight(83, 9), top, 0);
            }
        }
        if (state >= 16) {
            int visible = itemCount;
            if (state == 16) {
                // One item per 200 ticks: at 450 ticks items 0 and 1 are in place and item 2 is
                // moving, with progress from 50 out of 200.
                visible = timer / 200;
                progress = Resources.fixedDiv(timer % 200, 200);
            }
            int itemY = top + 4;
            for (int i = 0; i < itemCount; i++) {
                short item = Resources.menuData[i + 5];
                int y = itemY;
                if (i == visible) {
                    y = itemY + clampedOffset(-3, 0, progress);
                } else if (i > visible) {
                    // Items after the moving one are not drawn.
                    break;
                }
                GameScreen.drawCheckBox(22, y, 132, 20, i == selected, item);
                itemY += 22;
            }
        }
        if (state >= 17) {
            int offset = 0;
            if (state == 17) {
                // The bar's offset falls from 15 to 0 as progress rises.
                offset = 15 - clampedOffset(0, 15, progress);
            }
            Hud.drawWithOffset(offset);
        }
    }

    /**
     * Returns i plus the span i2 - i scaled by i3 through Resources.fixedMul, clamped to 0 through
     * that span.
     */
    private static int clampedOffset(int i, int i2, int i3) {
        int i4 = i2 - i;
        return i + Resources.clamp(Resources.fixedMul(i3, i4), 0, i4);
    }

    /**
     * Keys reach the menu only while state 2 is current and the game is not interrupted;
     * availability is refreshed when handleKey returns 1.
     */
    public static void onKeyPressed(int i) {
        if (menu != null) {
            if (currentState == 2) {
                if (!MinigameController.interrupted) {
                    if (menu.handleKey(i) == 1) {
                        menuAvailable = menu.isAvailable();
                    }
                }
            }
        }
    }

    /**
     * Runs once; later calls return the cached availability. Font slot 2 gets fonts[1], the rest
     * fonts[0], and the menu data is the "moregames" resource, capped at 2048 bytes.
     */
    public static boolean initMenu() {
        if (menuNeedsInit) {
            menuNeedsInit = false;
            menu = new MainMenu();
            Resources.initFonts();
            int i = 0;
            while (i < 5) {
                menuFonts[i] = Resources.fonts[0];
                i++;
            }
            menuFonts[2] = Resources.fonts[1];
            menu.setFonts(menuFonts);
            menu.setData(readInlineResource("moregames"));
            menuAvailable = menu.isAvailable();
        }
        return menuAvailable;
    }

    public static void updateState() {
        // While interrupted the pause screen is shown and no state runs until key code 1 or 2048
        // is released.
        if (MinigameController.interrupted) {
            Hud.drawPaused();
            GameScreen.flushKeys();
            if (GameScreen.isReleased(1) || GameScreen.isReleased(2048)) {
                GameScreen.clearKeys();
                MinigameController.interrupted = false;
            }
        } else if (stateChangePending) {
            // Exit must run before currentState changes and enter after it, so each handler sees
            // its own state; enter also reads nextStateParam.
            runState(currentState, 2);
            previousState = currentState;
            stateChangePending = false;
            runState(currentState = nextState, 0);
            GameScreen.clearKeys();
        } else {
            runState(currentState, 1);
        }
        // State -1 shuts the program down after that frame's handler has run.
        if (currentState == -1) {
            Platform.stop();
            Platform.cleanup();
            SDKMIDlet.c();
        }
    }

    public static void resetInput() {
        Hud.reset();
        MinigameController.interrupted = false;
    }

    /**
     * Only queues the change; it happens on the next updateState, and a later request before then
     * replaces this one.
     */
    public static void requestState(int i, int i2) {
        nextState = i;
        nextStateParam = i2;
        stateChangePending = true;
    }

    // phase 0 enters the state, 1 updates it, 2 leaves it
    private static void runState(int i, int i2) {
        // Negative states do nothing. State 3 has no exit phase. State 2 needs menu from initMenu,
        // and it switches to state 1 with parameter 7 when the menu is unavailable or closes.
        if (i >= 0) {
            switch (i) {
                case 0:
                    switch (i2) {
                        case 0:
                            Input.enterState(nextStateParam);
                            return;
                        case 1:
                            Input.updateState();
                            return;
                        case 2:
                            Input.exitState();
                            return;
                        default:
                            return;
                    }
                case 1:
                    switch (i2) {
                        case 0:
                            Resources.enterState(nextStateParam);
                            return;
                        case 1:
                            Resources.updateState();
                            return;
                        case 2:
                            Resources.exitState();
                            return;
                        default:
                            return;
                    }
                case 2:
                    switch (i2) {
                        case 0:
                            SceneLoader.enterState(2);
                            if (!menu.isAvailable()) {
                                requestState(1, 7);
                                return;
                            }
                            menu.show("MAIN_MENU");
                            return;
                        case 1:
                            menu.update();
                            if (menu.isActive()) {
                                menu.paint(renderer);
                            }
                            if (!menu.isActive()) {
                                requestState(1, 7);
                            }
                            MinigameController.flushScreen();
                            return;
                        case 2:
                            SceneLoader.exitState();
                            return;
                        default:
                            return;
                    }
                case 3:
                    switch (i2) {
                        case 0:
                            Music.enterState(nextStateParam);
                            return;
                        case 1:
                            Music.updateState();
                            return;
                        default:
                            return;
                    }
                default:
                    return;
            }
        }
    }

    public static void initResourceIndex() {
        // CRC-16 lookup table
        for (int i2 = 0; i2 < 256; i2++) {
            int i3 = 0;
            int i = i2 << 8;
            for (int bit = 0; bit < 8; bit++) {
                int next;
                if (((i3 ^ i) & 32768) != 0) {
                    next = i3 << 1 ^ crcPolynomial;
                } else {
                    next = i3 << 1;
                }
                i <<= 1;
                i3 = next & 65535;
            }
            crcTable[i2] = i3;
        }
        try {
            // Each index entry is ten bytes: a two-byte hash, a flag byte, a three-byte big-endian
            // offset, a pack-number byte and a three-byte size.
            resourceStream = new DataInputStream("/head.bfc".getClass().getResourceAsStream("/head.bfc"));
            int count;
            // The count is set before the arrays are filled, so a failure partway leaves later
            // entries as zeros; a failure before this line leaves the old count.
            resourceCount = count = resourceStream.readUnsignedShort();
            resourceHashes = new short[count];
            resourceFlags = new byte[count];
            resourceOffsets = new int[count];
            resourceFiles = new byte[count];
            resourceSizes = new int[count];
            for (int i = 0; i < count; i++) {
                resourceHashes[i] = (short) resourceStream.readUnsignedShort();
                resourceFlags[i] = resourceStream.readByte();
                resourceOffsets[i] = resourceStream.readUnsignedByte() << 16 | resourceStream.readUnsignedByte() << 8 | resourceStream.readUnsignedByte();
                resourceFiles[i] = (byte) resourceStream.readUnsignedByte();
                resourceSizes[i] = resourceSize = resourceStream.readUnsignedByte() << 16 | resourceStream.readUnsignedByte() << 8 | resourceStream.readUnsignedByte();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Starts at 0xFFFF and feeds each char's high byte then its low byte through the table; the
     * result is compared with resourceHashes.
     */
    public static short crc16(String s) {
        int i2 = 65535;
        for (int i3 = 0; i3 < s.length(); i3++) {
            char charAt = s.charAt(i3);
            byte b = (byte) (charAt >> 8);
            int i = (crcTable[(b ^ i2 >> 8) & 255] ^ i2 << 8) & 65535;
            i2 = (crcTable[((byte) charAt ^ i >> 8) & 255] ^ i << 8) & 65535;
        }
        return (short) i2;
    }

    /**
     * Reads at most 2048 bytes. A stream that ends earlier throws, and the bytes read so far are
     * copied into an array of exactly that length.
     */
    private static byte[] readInlineResource(String name) {
        if (!openResource(name)) {
            return null;
        }
        byte[] bytes = new byte[2048];
        int off = 0;
        byte[] result;
        try {
            for (off = 0; off < 2048; off++) {
                bytes[off] = resourceStream.readByte();
            }
            result = bytes;
        } catch (Exception e) {
            result = new byte[off];
            for (int i = 0; i < off; i++) {
                result[i] = bytes[i];
            }
        }
        return result;
    }

    /**
     * The hashed index is tried first; only when it misses is a classpath file of that name read,
     * up to 2048 bytes.
     */
    public static byte[] readResource(String name) {
        byte[] result = readResourceById(crc16(name));
        if (result == null) {
            String str = name;
            result = readInlineResource(str);
        }
        return result;
    }

    /**
     * The stream is left open at the end of the entry's data.
     */
    private static byte[] readResourceById(short s) {
        if (!seekResource(s)) {
            return null;
        }
        byte[] bytes = new byte[resourceSize];
        readFully(bytes, 0, resourceSize);
        return bytes;
    }

    public static byte[] readResourceByName(String name) {
        return readResourceById(crc16(name));
    }

    public static byte[] readResourceByHash(short hash) {
        return readResourceById(hash);
    }

    /**
     * On success resourceStream is positioned at the resource's first byte for the read methods
     * below. The old stream is closed on both paths, by seekResource on the first and here on the
     * second.
     */
    public static boolean openResource(String name) {
        if (seekResource(crc16(name))) {
            return true;
        }
        try {
            InputStream is = name.getClass().getResourceAsStream("/" + name);
            if (is == null) {
                return false;
            }
            closeResource();
            resourceStream = new DataInputStream(is);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Linear search for the first matching hash; the pack is the classpath file named by the
     * pack-number byte, such as "/3.bfc" for 3.
     */
    private static boolean seekResource(short hash) {
        int i = 0;
        int matchIndex = -1;
        while (true) {
            if (i >= resourceCount) {
                break;
            }
            if (resourceHashes[i] == hash) {
                matchIndex = i;
                break;
            }
            i++;
        }
        if (matchIndex == -1) {
            return false;
        }
        resourceSize = resourceSizes[matchIndex];
        try {
            if (resourceStream != null) {
                try {
                    resourceStream.close();
                } catch (Exception e) {
                }
                resourceStream = null;
            }
            resourceStream = new DataInputStream(canvas.getClass().getResourceAsStream("/" + resourceFiles[matchIndex] + ".bfc"));
            resourceStream.skipBytes(resourceOffsets[matchIndex]);
            return true;
        } catch (Exception e2) {
            return false;
        }
    }

    /**
     * Loops because one read call may return fewer bytes than requested.
     */
    private static byte[] readFully(byte[] buffer, int offset, int length) {
        byte[] result;
        try {
            while (length > 0) {
                int read = resourceStream.read(buffer, offset, length);
                length -= read;
                offset += read;
            }
            return buffer;
        } catch (Exception e) {
            result = null;
        }
        return result;
    }

    /**
     * Every reader returns -1 on failure or at end of stream, so a failed count read makes the
     * loaders' loops run zero times.
     */
    public static short readShortValue() {
        try {
            return resourceStream.readShort();
        } catch (Exception e) {
            return -1;
        }
    }

    public static int readUByte() {
        try {
            return resourceStream.readUnsignedByte();
        } catch (Exception e) {
            return -1;
        }
    }

    public static byte readSignedByte() {
        try {
            return resourceStream.readByte();
        } catch (Exception e) {
            return (byte) -1;
        }
    }

    public static int readInt() {
        try {
            return resourceStream.readInt();
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Errors are ignored, including a stream that is already null, and the field always ends null.
     */
    public static void closeResource() {
        try {
            resourceStream.close();
        } catch (Exception e) {
        }
        resourceStream = null;
    }

    /**
     * null draws to the screen again; a sprite becomes the target with its clip and origin reset.
     */
    public static void setRenderer(Sprite sprite) {
        if (sprite == null) {
            renderer = defaultRenderer;
            return;
        }
        renderer = sprite.getGraphics();
        sprite.resetClip();
        sprite.resetOrigin();
    }

    public static void setColor(int color) {
        renderer.setColor(color);
    }

    public static void fillRectangle(int x, int y, int width, int height) {
        renderer.fillRect(x, y, width, height);
    }

    public static void drawRectangle(int x, int y, int width, int height) {
        renderer.drawRect(x, y, width, height);
    }

    public static void drawImage(Sprite sprite, int x, int y) {
        renderer.drawImage(sprite, x, y, 0);
    }

    public static void fillArc(int x, int y, int width, int height) {
        renderer.fillArc(x, y, width, height);
    }

    public static int getTranslateX() {
        return renderer.getTranslateX();
    }

    public static int getTranslateY() {
        return renderer.getTranslateY();
    }

    public static int getClipWidth() {
        return renderer.getClipWidth();
    }

    public static int getClipHeight() {
        return renderer.getClipHeight();
    }

    private static void drawImageAnchored(Sprite sprite, int srcX, int srcY, int srcW, int srcH, int transform, int dstX, int dstY) {
        renderer.drawRegion(sprite, srcX, srcY, srcW, srcH, transform, dstX, dstY, 20);
    }
}
