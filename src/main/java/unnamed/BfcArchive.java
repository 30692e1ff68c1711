/*
 * Holds static state shared across the program and the loaders that fill it from packaged
 * resources. loadSpriteCells and loadAnimFrames are stage machines: the caller invokes each one
 * repeatedly until it returns true. Each call reads a bounded number of entries through
 * readUnsignedByte, readShort and readByte, after a first-stage call to openResourceAt. Their counters
 * are never reset, so each loader runs only once per process. loadColorTable fills the RGB table
 * that applyColor turns into the drawing colour of drawTarget. ensureSprite and releaseSprite cache
 * images in two banks, with each image stored at the position of its id in ImageIds.ids.
 */
package unnamed;

import com.ea.sdk.SDKMIDlet;
import java.io.DataInputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class BfcArchive {

    /**
     * RGB triplets, three bytes per colour index, read by applyColor; stays null until
     * loadColorTable assigns it.
     */
    private static byte[] colorData;

    /**
     * Five parallel rows of 654 entries, filled by loadSpriteCells. Row 0 holds an unsigned byte per
     * entry. Rows 1 to 4 hold readShort results.
     */
    private static short[][] spriteCells;

    /**
     * Selects the row of spriteBanks used for drawing; setBank only ever stores 0 or 1.
     */
    private static int bank;

    // Two banks of 47 image slots, indexed like ImageIds.ids
    private static Image[][] spriteBanks = new Image[2][47];

    /**
     * Stage of loadSpriteCells: 0 means the table is not allocated yet, and any other value means
     * rows are being read.
     */
    private static short cellLoadStage = 0;

    /**
     * Next entry index loadSpriteCells will read; it ends at 654 and is never reset.
     */
    private static int cellLoadNext = 0;

    /**
     * Last entry index loadSpriteCells may read in the current call; it grows by 20 per call and is
     * capped at 653.
     */
    private static int cellLoadLast = 0;

    /**
     * Stage of loadAnimFrames: 0 allocates, 1 runs the sizing pass, 2 rewinds, and 3 runs the
     * filling pass.
     */
    private static short animLoadStage = 0;

    /**
     * Next entry index for loadAnimFrames; it is reset to 0 between its two passes.
     */
    private static int animLoadNext = 0;

    /**
     * Last entry index loadAnimFrames may handle in the current call; it grows by 10 per call and
     * is capped at 322.
     */
    private static int animLoadLast = 0;

    /**
     * Per entry of loadAnimFrames, one short per sub-item, which is the first value read for that
     * sub-item.
     */
    private static short[][] frameDurations;

    /**
     * Per entry, the start offset in frameCommands of each sub-item's commands; getNextOffset derives
     * each sub-item's end from it.
     */
    private static short[][] commandOffsets;

    /**
     * Per entry, all command records of all sub-items laid end to end. Each record is a type slot
     * followed by its operands.
     */
    private static short[][] frameCommands;

    /**
     * Indexed by command type 0 to 11: how many bytes of operands the sizing pass skips. The
     * filling pass reads the same amounts, since it reads 6 for type 0 and 11, 8 for types 1 to 6
     * and 8, 4 for type 7, 1 for type 10 and 0 for type 9, assuming two-byte shorts. A type byte
     * above 11 throws here.
     */
    private static int[] operandBytes = new int[] { 6, 8, 8, 8, 8, 8, 8, 4, 8, 0, 1, 6 };

    /**
     * Indexed by command type: how many frameCommands slots a record occupies, counting its type slot.
     * For example, type 7 takes 3 slots: the type plus two operands.
     */
    private static int[] commandSlots = new int[] { 4, 5, 5, 5, 5, 5, 5, 3, 5, 0, 2, 4 };

    public static int anchorX;

    public static int anchorY;

    public static int goalX;

    /**
     * anchorX/anchorY hold the camera position and goalX/goalY the position it heads
     * for, all in 16.16 fixed point.
     */
    public static int goalY;

    /**
     * True once the anchor has reached its target or while the player steers; settledTime adds up
     * milliseconds while it stays true and resets to 0 otherwise.
     */
    private static boolean anchorSettled;

    private static int settledTime;

    /**
     * Milliseconds during which free steering stays blocked after a directional pick; updateScroll
     * counts it down only while an actor is focused, so it can end below zero.
     */
    private static int cooldown;

    private static int cursorScreenX;

    private static int cursorScreenY;

    /**
     * Mask that an Actor must match through hasFlag to be picked by the directional search;
     * focusDefault sets it to 1.
     */
    public static int focusMask;

    /**
     * True while the anchor is still gliding toward a focused target; it clears on arrival.
     */
    public static boolean glideActive;

    public static boolean steerLeft;

    public static boolean steerRight;

    public static boolean steerDown;

    /**
     * Direction inputs: steerRight adds +1 and steerLeft adds -1 on x, while steerDown adds +1 and steerUp
     * adds -1 on y.
     */
    public static boolean steerUp;

    /**
     * Panel stage set by setPanelStage: 1 runs the transition, 2 waits 500 ms, 3 waits for a key, 4
     * waits 1000 ms and 5 tears the panel down.
     */
    public static int panelStage;

    /**
     * Mode passed to openPanel, 0 to 8, which chooses the layout, the sound flag and the icons
     * used by renderPanel and drawPanelLayout.
     */
    private static int panelMode;

    private static int upperTextId;

    /**
     * Text ids for the upper (upperTextId) and lower (lowerTextId) text drawn in stage 3; -1 means
     * none.
     */
    private static int lowerTextId;

    /**
     * Item index whose text is drawn beside the name in modes 1 to 3; -1 means none.
     */
    public static int panelItem;

    private static int panelTime;

    /**
     * Focus saved when the panel opens in stage 1 and restored in stage 5.
     */
    public static Actor savedFocus;

    /**
     * Current page of the mode-8 summary, 0 to 3; each confirm press moves to the next page.
     */
    private static int summaryPage;

    public static Animator panelAnim;

    /**
     * Heading text (headingText) and body text (bodyText) for the current summary page, rebuilt on
     * every renderPanel call.
     */
    private static TextBuffer headingText = new TextBuffer();

    private static TextBuffer bodyText = new TextBuffer();

    /**
     * Line layout of bodyText returned by wrapLines; element 0 is read as the body's line
     * count.
     */
    private static short[] bodyLines;

    /**
     * First visible body line, counted from 1 and kept between 1 and lineCount - visibleRows + 1.
     */
    private static int firstBodyLine;

    private static int lastTicks;

    /**
     * Whether renderPanel draws the up marker (upArrow) and the down marker (downArrow) beside the
     * summary list.
     */
    public static boolean scrollUpAvail;

    private static boolean scrollDownAvail;

    /**
     * Sprite with anim 52, drawn at the top of the list when it can scroll up; downArrow uses anim
     * 51 for the bottom.
     */
    private static Animator upArrow;

    private static Animator downArrow;

    /**
     * Height of anim 52 frame 0, space kept free above the list; downArrowHeight is the matching height
     * for anim 51.
     */
    private static int upArrowHeight;

    private static int downArrowHeight;

    private static TextBuffer[] scoreTexts;

    private static TextBuffer[] statTexts;

    /**
     * Formatted number texts built in openPanel(8), used as format arguments for summary pages 1,
     * 2 and 3.
     */
    private static TextBuffer[] recordTexts;

    /**
     * After findRect fills [0..3], read as x offset, y offset, width and height of the summary
     * area; [4] and [5] hold x + width and y + height.
     */
    private static int[] summaryArea = new int[6];

  /**
   * Drawing stage of the intro on screen 6; steps 8 to 13 add layers in turn.
   */
    private static int phase;

    /**
     * Stage and elapsed time for drawPhaseList; phases 14 to 17 reveal the list step by step, and
     * progress counts 200 per row during phase 16.
     */
    private static int progress;

    private static TextBuffer promptText;

    private static short[] promptLines;

    private static int flashIndex = 7;

    private static int refreshTimer;

    private static int flashWidth;

    private static int barX = 0;

    private static int barY = 0;

    private static int barWidth = 0;

    private static int barHeight = 0;

    private static int barBorderColor = 0;

    private static int barOffset = 0;

    private static int segmentWidth = 0;

    private static int barBorder = 0;

    public static int barStep = 0;

    private static int barLastStep = 0;

    public static int barFraction = 0;

    private static final int[] rangeBases = new int[]{205525, 205375, 205260, 205163, 205077};

    private static final int[] rangeScales = new int[]{270, 512, 627, 724, 809};

    // 256 * sqrt(n) for n = 0..47
    private static final int[] sqrtTable = new int[]{0, 256, 362, 443, 512, 572, 627, 677, 724, 768, 810, 849, 887, 923, 958, 991, 1024, 1056, 1086, 1116, 1145, 1173, 1201, 1227, 1254, 1280, 1305, 1330, 1355, 1378, 1402, 1425, 1448, 1471, 1493, 1515, 1536, 1557, 1578, 1599, 1619, 1639, 1659, 1679, 1698, 1717, 1736, 1755};

    private static final int sqrtTableLength = sqrtTable.length;

    /**
     * Last table value, 1755, which is 256 times the square root of 47.
     */
    private static final int sqrtTableMax = sqrtTable[sqrtTableLength - 1];

    private static int[] levelTable;

    private static String[] fontDataFiles = new String[]{"fnt0.rff", "fnt1.rff", "fnt2.rff", "fnt3.rff"};

    private static String[] fontImageFiles = new String[]{"fnt0.png", "fnt1.png", "fnt2.png", "fnt3.png"};

    private static Object[] fontCache;

    private static Image[] fontImages;

    private static int fontCount;

    private static byte[] fontWidths;

    private static byte[] fontHeights;

    private static int fontIndex;

    private static TextBuffer[] iconSprites = new TextBuffer[10];

    private static TextBuffer[] arrowSprites = new TextBuffer[2];

    private static TextBuffer[] frameSprites = new TextBuffer[3];

    public static TextBuffer[] panelSprites;

    private static int panelCount;

    private static short[] panelIds;

    private static TextBuffer overlaySprite;

    private static short[][] layoutTable;

    private static TextBuffer[] layerSprites;

    private static short[] layerXs;

    private static short[] layerYs;

    /**
     * The slot arrays below are parallel and share one index, 0 to 21.
     */
    private static int[] slotIds = new int[22];

    private static TextBuffer[] slotSprites = new TextBuffer[22];

    private static int[] slotXs = new int[22];

    private static int[] slotYs = new int[22];

    private static int[] slotStates = new int[22];

    private static int[] rectValues = new int[4];

    private static int slotCount;

    private static int slotCursor;

    private static int slotScroll;

    private static int slotTimer;

    private static int slotLimit;

    public static int viewX;

    public static int viewY;

    public static int viewWidth;

    private static int[] statValues = new int[6];

    private static short[] statIds = new short[11];

    public static Animator titleBar;

    public static Animator statusBar;

    public static Animator infoBar;

    private static int scrollX;

    private static int scrollY;

    private static int scrollMax;

    private static int scrollStep;

    private static int scrollTimer;

    public static int selectedItem;

    public static int hintDelay = 0;

  /**
   * Reset to -1 at the start of every menu update.
   */
    public static int menuScreenId = -1;

    private static short[] queueIds;

    private static short[] queueTimes;

    private static short[] queueSlots;

    private static short[] queueModes;

    private static int queueLength;

    private static short queueHead;

    private static int messageX = 0;

    private static int messageY = 0;

    private static int messageWidth;

    private static short[] messageIds;

    private static long messageTime;

    private static int messageCount;

    private static int[] needLevels = new int[4];

    private static int[] needIconsOn = new int[]{73, 86, 90, 88, 82, 80, 84, 78};

    private static int[] needIconsOff = new int[]{72, 85, 89, 87, 81, 79, 83, 77};

    private static int needIndex;

    private static short[] moodIds;

    private static TextBuffer[] moodSprites;

    private static Animator moodPanel;

    private static int moodCount;

    private static short[] cityIconIds = new short[]{578, 579, 580, 581, 582, 583, 584, 585, 586, 587, 588, 589, 590};

    private static int[] pointXs = new int[32];

    private static int[] pointYs = new int[32];

    private static Animator mapPanel;

    private static Animator mapFrame;

    private static int mapX;

    private static int mapY;

    private static int mapWidth;

    private static int mapHeight;

    private static int mapScrollX;

    private static int mapScrollY;

    private static int mapCursorX;

    private static int mapCursorY;

    private static int mapTimer;

    private static int mapZoom;

    private static int mapTarget;

    private static int mapSource;

    private static int mapDistance;

    private static boolean mapVisible;

    private static boolean mapMoving;

    private static boolean mapReady;

    private static int[] pulseFrames = new int[]{11, 12, 13, 14, 15, 14, 13, 12, 11};

    private static int[] sparkleFrames = new int[]{16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30};

    private static int[] glowFrames = new int[]{31, 32, 33, 34, 35, 36, 37, 38, 39};

    public static final char[] alphabet = new char[]{'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z'};

    private static int nameCursor;

    private static int nameLength;

    private static int nameScroll;

    public static TextBuffer backgroundImage;

    private static Display dialog = null;

    private static Object[] dialogFonts = new Object[5];

    private static boolean dialogPending = true;

    private static boolean showMoreGames = false;

    private static boolean menuShown = false;

    public static boolean bonusUnlocked;

  /**
   * Set when a boss encounter has been paid for.
   */
    public static boolean gameOver;

    public static int levelType;

    public static boolean isWaiting;

  /**
   * Encounter step: 4 is the price offer and 5 is the outcome message.
   */
    public static int currentPhase;

    private static int waitTimer;

    private static boolean waitDone;

    private static int waitCount;

    private static boolean pendingExit;

    private static int exitTimer;

    public static boolean inCombat;

  /**
   * Price of the current encounter, set by startBattle.
   */
    public static int encounterPrice;

    private static boolean menuLocked;

    private static boolean menuChanged;

    private static int menuX;

    private static int menuY;

    private static int menuWidth;

    private static int menuHeight;

    public static final short[] actionOrder;

    public static final short[] featuredItems;

    private static String[] imageFileNames;

    public static final short[] frameIndexTable;

    public static final short[] animIndexTable;

    public static final short[] objectIndexTable;

    public static final short[] stringIndexTable;

    private static long lastFrameTime;

    private static boolean firstUpdate;

    public static int keyCode;

    private static int lastKeyCode;

    public static int keyState;

    private static int keyRepeat;

    public static boolean paused;

    private static long pauseTime;

    private static long resumeTime;

	/**
	 * soundEnabled and vibrationEnabled are true when record bytes 10 and 11 are zero, or when
	 * option 0 is picked for entries 585 and 588.
	 */
    public static boolean soundEnabled;

    public static Canvas canvas;

    private static DataInputStream resourceStream;

    private static int resourcePosition;

    private static int openResourceIndex;

    private static int openResourceOffset;

    private static short[] shortBuffer;

    private static byte[] byteBuffer;

    private static int[] intBuffer;

    private static byte[] packedBuffer;

    private static int[] pixelBuffer;

    private static int bufferLength;

    private static int crcPolynomial;

    private static int[] nameCrcTable;

    private static int crcValue;

    private static int crcLength;

    public static int checksum;

    private static int checksumCount;


  /**
   * The row index is the bit number: a key code listed in keyMasks[g] maps to 1 << g.
   */
    private static int[][] keyMasks;


    static {
        exitTimer = 0;
        actionOrder = new short[]{40, 41, 17, 3, 42, 71, 67, 72, 59, 60, 44, 46, 43, 45, 66, 69, 36, 37, 38, 35, 64, 61, 62, 39, 63, 65, 56, 58, 57, 52, 53, 54, 55, 70, 47, 51, 50, 49, 48, 2, 4};
        featuredItems = new short[]{31, 32, 143, 144, 146, 149};
        // loadColorTable reads entry 55 of this list, color.bin.
        imageFileNames = new String[]{"airport.png", "effects_ui.png", "furniture_beijing.png", "furniture_cairo.png", "furniture_paris.png", "furniture_sanfrancisco.png", "furniture_simsville.png", "hud_icons.png", "hud_icons_action_queue.png", "hud_icons_small.png", "inventory_food_icons.png", "inventory_hobby_icons.png", "inventory_misc_icons.png", "macromap_cars.png", "macromap_houses.png", "macromap_sims.png", "menu_create_sim.png", "objects_beijing.png", "objects_cairo.png", "objects_mop.png", "objects_paris.png", "objects_sanfran.png", "objects_tourists.png", "object_doors.png", "object_fence.png", "sims_effects_ui.png", "sims_f_1_1_cas.png", "sims_f_1_1_nw.png", "sims_f_1_1_portrait.png", "sims_f_1_1_sw.png", "sims_f_hair01.png", "sims_f_hair02.png", "sims_f_hair03.png", "sims_f_hair04.png", "sims_m_1_1_cas.png", "sims_m_1_1_nw.png", "sims_m_1_1_portrait.png", "sims_m_1_1_sw.png", "sims_m_hair01.png", "sims_m_hair02.png", "sims_m_hair03.png", "sims_m_hair04.png", "splash_ea.png", "splash_sims3.png", "tileset_beijing.png", "tileset_cairo.png", "tileset_macromap.png", "tileset_paris.png", "tileset_sanfran.png", "tileset_streetside.png", "tileset_wall_styles.png", "title_sims3.png", "ui_cas.png", "ui_elements.png", "animdata.bin", "color.bin", "image.bin", "map_beijing.bin", "map_cairo.bin", "map_macromap.bin", "map_paris.bin", "map_sanfran.bin", "map_streetside.bin", "simscolors.bin", "simsdata.bin", "simshouses.bin", "simsui.bin", "simsworld.bin"};
        frameIndexTable = new short[]{597, 466, 87, 592, 461, 593, 462, 594, 463, 595, 464, 596, 465, 386, 387, 388, 389, 390, 391, 392, 393, 394, 395, 62, -1, 524, 2, 0, 525, 526, 527, 528, 523, 652, 653, 529, 63, 531, 5, 4, 532, 533, 534, 535, 530, 650, 651, 536, 61, 538, 539, 540, 541, 542, 537, 654, 655, 543, 64, 545, 1, 546, 547, 548, 549, 544, 656, 657, 550, 65, 552, 3, 553, 554, 555, 556, 551, 658, 659, 557, 334, 335, 336, 337, 338, 339, 340, 341, 342, 343, 344, 345, 346, 347, 348, 349, 350, 351, 352, 353, 354, 355, 455, 250, 257, 456, 252, 259, 457, 247, 254, 458, 251, 258, 459, 253, 260, 460, 249, 256, 357, 356, 358, 359, 372, 44, 373, 374, 375, 376, 377, 360, 42, 361, 362, 363, 364, 365, 366, 43, 367, 368, 369, 371, 370, 379, 378, 381, 380, 382, 383, 384, 385, 417, 420, 421, 418, 419, 422, 423, 424, 427, 428, 425, 426, 429, 430, 431, 434, 435, 432, 433, 436, 437, 438, 441, 442, 439, 440, 443, 444, 445, 448, 449, 446, 447, 450, 451, 766, 767, 765, 768, 773, 772, 774, 775, 771, 776, 770, 769, 778, 779, 782, 781, 780, 784, 785, 786, 787, 857, 858, 859, 860, 861, 862, 788, 789, 790, 791, 807, 806, 802, 803, 800, 801, 799, 798, 797, 796, 794, 793, 792, 4, 0, 197, -2, 40, 41, 2, 3, 51, 52, -3, 12, -4, 28, 46, 47, 54, 256, 186, 5, 257, 258, 6, 302, 303, 270, 271, 262, 188, 304, 268, 280, 283, 284, 285, 286, 287, 288, 289, 290, 291, 292, 264, 189, 265, 266, 298, 267, 192, 273, 299, 300, 301, 274, 275, 296, 191, 297, 272, 263, 190, 293, 11, 295, 294, 26, 269, 193, 276, 277, 278, 279, 281, 282, 259, 187, 260, 261, 305, 306, 307, 198, 247, 200, 201, 725, 726, 814, 816, 203, 212, 213, 214, 215, 216, 217, 218, 220, 223, 32, 224, 225, 226, 227, 228, 31, 229, 231, 249, 232, 237, 42, 238, 239, 240, 43, 241, 715, 763, 764, 250, 251, 252, 253, 850, 851, 852, 853, 854, 855, 246, 248, 749, 819, 0, 396, 397, 398, 399, 400, 401, 402, 403, 404, 3, 405, 406, 1, 407, 408, 2, 409, 410, 411, 412, 413, 414, 415, 416, 320, 0, 321, 322, 323, 1, 2, 3, 324, 325, 327, 328, 329, 330, 331, 332};
        animIndexTable = new short[]{35, 0, 2, 2, 3, 1, 19, 32, 29, 18, 28, 4, 22, 26, 27, 31, 30, 20, 3, 21, 33, 1, 2, 3, 2, 0, 0, 1, 36, 37, 38, 5, 10, 8, 11, 15, 13, 12, 14, 16, 17, 24, 9, 39};
        objectIndexTable = new short[]{53, 9, 52, 42, 43, 51, 34, 26, 1, 10, 11, 12, 22, 2, 3, 4, 6, 5, 0, 23, 19, 24, 29, 27, 30, 31, 32, 33, 37, 35, 38, 39, 40, 41, 25, 14, 15, 13, 17, 18, 20, 21, 7, 8, 14, 0, 10, 13, -13, 4, 4, 40, 2, 3, -14, -15, 105, 522, 7, 1, 507, -20, 516, -21, 518, -22, 501, 502, -16, 504, -17, 505, -18, 506, -19, 9, 103, 5, 452, -5, 3, 453, 454, 102, 472, 8, 473, 77, 2, 106, 5, 168, 6, 100, 7, -10, 104, 4, 101, 3, 0, 1, 2, 3, 4, 0, 598, 1, 9, 564, 565, 568, 569, 567, 230, 10, 469, 468};
        stringIndexTable = new short[]{87, 4, -1, 3, 118, 261, 110, 77, 38, 109, 0, 110, 717, 75, 80, 81, 718, 719, 130, 716, 720, 721, 21, 87, 724, 18, 86, 722, 12, 93, 2, 723, 11, 108, 92, 90, 128, 748, 116, 117, 116, 16, 117, 8, 89, 91, 4, 118, 10, 109, 119, 120, 111, 112, 113, 114, 121, 122, 123, 13, 125, 15, 103, 104, 105, 126, 17, 85, 127, 1, 94, 126, 128, 20, 129, 8, 131, 22, 95, 96, 99, 100, 97, 98, 64, 74, 129, 119, 728, 30, 815, 83, 25, 820, 121, 120, 848, 125, 33, 124, 9, 34, 711, 712, 122, 238, 714, 2, 115, 142, 809, 151, 863, 82, 846, 126, 810, 127, 849, 124, 138, 818, 847, 123, 139, 817, 131, 23, 24, 137, 128, 106, 107, 135, 136, 138, 139, 190, 191, 192, 193, 194, 195, 196, 197, 153, 65, 158, 151, 157, 150, 156, 149, 154, 152, 148, 155, 159, 160, 161, 162, 163, 164, 165, 166, 147, 146, 143, 145, 144, 167, 72, 169, 73, 170, 171, 172, 173, 174, 175, 176, 177, 178, 179, 180, 181, 182, 183, 184, 185, 174, 16559, 16558, 175, 188, 16573, 16572, 189, 180, 16565, 16564, 181, 177, 16563, 16561, 179, 183, 16569, 16567, 185, 184, 16568, 16570, 186, 182, 16566, 187, 16571, 157, 16542, 16541, 158, 171, 16556, 16555, 172, 163, 16548, 16547, 164, 159, 16545, 16543, 161, 160, 16546, 16544, 162, 167, 16553, 16551, 169, 168, 16552, 16554, 170, 165, 16549, 80, 81, 79, 82, 84, 85, 83, 86, 76, 77, 75, 78, 16477, 93, 16476, 92, 16482, 98, 16481, 97, 16483, 99, 16484, 100, 101, 16487, 16485, 103, 102, 16486, 16488, 104, 16494, 110, 16495, 111, 16498, 114, 16496, 112, 16497, 113, 115, 16499, 16501, 117, 16500, 116, 16502, 118, 16504, 120, 16503, 119, 16506, 122, 16505, 121, 16508, 124, 16507, 123, 16511, 127, 129, 16513, 128, 16512, 16490, 106, 16491, 107, 16493, 109, 16489, 105, 16492, 108, 16479, 95, 16474, 90, 16478, 94, 16480, 96, 16475, 91, 152, 153, 154, 155, 140, 141, 36, 35, 136, 137, 26, 27, 28, 29, 130, 131, 132, 133, 134, 135};
        firstUpdate = true;
        lastKeyCode = -2;
        soundEnabled = true;
        resourceStream = null;
        openResourceIndex = -1;
        openResourceOffset = -1;
        crcPolynomial = 4129;
        nameCrcTable = new int[256];
        crcValue = 0;
        crcLength = 0;
        checksum = 0;
        checksumCount = 0;
        // Thirteen rows, each holding one or two single-bit masks.
        keyMasks = new int[][]{{4096, 16}, {128}, {524288}, {2048, 4}, {8192, 8}, {512, 1}, {32768, 2}, {256}, {1024}, {16384}, {65536}, {32}, {64}};
    }


    /**
     * Returns true whatever loadBytes produced, so success says nothing about the data. applyColor
     * guards against colorData still being null.
     */
    public static final boolean loadColorTable() {
        colorData = loadResource(imageFileNames[55]);
        return true;
    }


    /**
     * Does nothing until colorData is loaded. Otherwise the index selects a three-byte triplet:
     * index 2 reads bytes 6, 7 and 8, and bytes 0x12, 0x34 and 0x56 yield 0xRRGGBB colour 0x123456
     * on drawTarget. An index past the table throws, and drawTarget must already be assigned.
     */
    public static final void applyColor(int index) {
        if (colorData != null) {
            // Each colour occupies three consecutive bytes, so the index becomes a byte offset.
            index *= 3;
            int r = colorData[index] & 0xFF;
            int g = colorData[index + 1] & 0xFF;
            int b = colorData[index + 2] & 0xFF;
            drawTarget.setColor((( r & 0xFF ) << 16 ) | ( ( g & 0xFF ) << 8 ) | ( b & 0xFF ));
        }
    }


    // Reads the 654-entry table in steps of 20 entries per call; returns true once complete
    public static final boolean loadSpriteCells() {
        // The first call only allocates and calls openResourceAt(56), then returns false. No entries
        // are read until the next call.
        if (cellLoadStage == (short)0) {
            spriteCells = new short[5][654];
            openResourceAt(56);
            ++cellLoadStage;
            return false;
        }
        // Calls after the first read up to 20 more entries. The first reading call covers 0
        // through 20, which is 21 entries, and later calls read 20 each. The total is 33 reading
        // calls before the cap at 653 is hit.
        cellLoadLast += 20;
        if (cellLoadLast > 653) {
            cellLoadLast = 653;
        }
        // The loop bound is inclusive, so the entry at the capped index 653 is also read. Once
        // cellLoadNext reaches 654, further calls read nothing and keep returning true.
        while (cellLoadNext <= cellLoadLast) {
            final int cellEntry = cellLoadNext;
            // Each entry consumes one unsigned byte and then four shorts, in this exact order.
            // Reordering these reads would shift every following entry in the stream.
            spriteCells[0][cellEntry] = (short)readUnsignedByte();
            spriteCells[1][cellEntry] = readShort();
            spriteCells[2][cellEntry] = readShort();
            spriteCells[3][cellEntry] = readShort();
            spriteCells[4][cellEntry] = readShort();
            ++cellLoadNext;
        }
        // True only after the entry at index 653 has been read.
        return cellLoadLast == 653;
    }


    // Two passes over the same data: the first sizes the arrays, the second fills them
    public static final boolean loadAnimFrames() {
        // Stage 0 calls openResourceAt(54) and allocates 323 slots per table. The row arrays themselves
        // are created later, once their sizes are known.
        if (animLoadStage == 0) {
            openResourceAt(54);
            frameDurations = new short[323][];
            commandOffsets = new short[323][];
            frameCommands = new short[323][];
            animLoadStage = 1;
            return false;
        }
        else if (animLoadStage == 1) {
            // Sizing pass: about 10 entries per call, inclusive, capped at index 322, so 33 calls
            // in all. It only counts values to size the arrays.
            animLoadLast += 10;
            if (animLoadLast > 322) {
                animLoadLast = 322;
            }
            while (animLoadNext <= animLoadLast) {
                final int animIndex = BfcArchive.animLoadNext;
                int neededSlots = 0;
                // Entry layout: a sub-item count, and per sub-item one short, a command count, and
                // per command a type byte followed by its operand bytes.
                int frameTotal = readUnsignedByte();
                for (int n2 = 0; n2 < frameTotal; ++n2) {
                    readShort();
                    for (int commandCount = readUnsignedByte(), j = 0; j < commandCount; ++j) {
                        final int commandType = readUnsignedByte();
                        // Operands are skipped by byte count from operandBytes. Meanwhile neededSlots totals
                        // the frameCommands slots from commandSlots. For example, a type 0 and a type 7
                        // command give 4 + 3 = 7 slots.
                        for (int k = 0; k < BfcArchive.operandBytes[commandType]; ++k) {
                            readByte();
                        }
                        neededSlots += BfcArchive.commandSlots[commandType];
                    }
                }
                frameDurations[animIndex] = new short[frameTotal];
                commandOffsets[animIndex] = new short[frameTotal];
                frameCommands[animIndex] = new short[neededSlots];
                ++BfcArchive.animLoadNext;
            }
            // The pass continues on later calls until the entry at index 322 has been sized.
            if (animLoadLast != 322) {
                return false;
            }
            // Even when sizing finishes, this call returns false. The rewind happens in the next
            // stage.
            animLoadStage = 2;
            return false;
        }
        else if (animLoadStage == 2) {
            // Calls openResourceAt(54) again and zeroes both counters, so the filling pass starts from
            // the first entry. It relies on the stream yielding the same bytes as in the sizing
            // pass.
            openResourceAt(54);
            animLoadNext = 0;
            animLoadLast = 0;
            animLoadStage = 3;
            return false;
        }
        else if (animLoadStage == 3) {
            animLoadLast += 10;
            if (animLoadLast > 322) {
                animLoadLast = 322;
            }
            // Filling pass: it reads the same layout, now storing values into the arrays sized in
            // stage 1. Each record is placed at the running offset writeOffset.
            while (animLoadNext <= animLoadLast) {
                int writeOffset = 0;
                final short[] animCommands = frameCommands[animLoadNext];
                final short[] durationsRow = frameDurations[animLoadNext];
                final short[] frameStarts = commandOffsets[animLoadNext];
                final int frameTotal = readUnsignedByte();
                for (int l = 0; l < frameTotal; ++l) {
                    durationsRow[l] = readShort();
                    // Records the start of this sub-item's records. For example, if the previous
                    // sub-item held a type 1 and a type 7 command, the next one starts at 5 + 3 =
                    // 8.
                    frameStarts[l] = (short)writeOffset;
                    for (int commandCount = readUnsignedByte(), n5 = 0; n5 < commandCount; ++n5) {
                        final int commandType;
                        switch (commandType = readUnsignedByte()) {
                            case 0:
                            case 11: {
                                // For types 0 and 11 the first value read lands in the third
                                // operand slot, and the next two fill slots one and two.
                                animCommands[writeOffset + 3] = readShort();
                                animCommands[writeOffset + 1] = readShort();
                                animCommands[writeOffset + 2] = readShort();
                                break;
                            }
                            case 1:
                            case 2:
                            case 3:
                            case 4:
                            case 5:
                            case 6:
                            case 8: {
                                animCommands[writeOffset + 1] = readShort();
                                animCommands[writeOffset + 2] = readShort();
                                animCommands[writeOffset + 3] = readShort();
                                animCommands[writeOffset + 4] = readShort();
                                break;
                            }
                            case 7: {
                                animCommands[writeOffset + 1] = readShort();
                                animCommands[writeOffset + 2] = readShort();
                                break;
                            }
                            case 10: {
                                animCommands[writeOffset + 1] = (short)readByte();
                                break;
                            }
                        }
                        // The type is written after the operands. The offset then advances by
                        // commandSlots, which for type 9 is 0, so the next record starts in the
                        // same slot.
                        animCommands[writeOffset] = (short)commandType;
                        writeOffset += BfcArchive.commandSlots[commandType];
                    }
                }
                ++animLoadNext;
            }
            // Returns false until index 322 is filled. After that, calls stay in stage 3, read
            // nothing, and return true.
            if (animLoadLast != 322) {
                return false;
            }
        }
        return true;
    }


    /**
     * Gives the exclusive end in frameCommands of sub-item frameNumber of entry animHandle. That is the next sub-item's
     * start, or the row length for the last one. With offsets {0, 9} and a row of length 14,
     * sub-item 0 spans 0 to 9 and sub-item 1 spans 9 to 14.
     */
    private static final int getNextOffset(final int animHandle, final int frameNumber) {
        final short[] frameStarts = commandOffsets[animHandle];
        if (frameNumber < frameStarts.length - 1) {
            return frameStarts[frameNumber + 1];
        }
        return frameCommands[animHandle].length;
    }


    /**
     * Makes sure the image with id spriteImageId is loaded into bank bankNumber, at the position of
     * spriteImageId among the first 47 ids in ImageIds.ids. An unknown id returns false. When swapFrom
     * is non-null the image is loaded recoloured with swapFrom and swapTo; otherwise it is loaded plainly.
     */
    public static final boolean ensureSprite(final int spriteImageId, final int[] swapFrom, final int[] swapTo, final int bankNumber) {
        int bankSlot;
        for (bankSlot = 0; 47 > bankSlot && spriteImageId != ImageIds.ids[bankSlot]; ++bankSlot) {}
        if (47 == bankSlot) {
            return false;
        }
        final Image[] bankSlots = spriteBanks[bankNumber];
        // A filled slot is returned as-is, so a later call with different recolour arrays does not
        // reload it. Call releaseSprite first to change the colours.
        if (bankSlots[bankSlot] == null) {
            Image im;
            if (swapFrom != null) {
                im = loadRecoloredImage(spriteImageId, swapFrom, swapTo);
            } else {
                im = loadImageAt(spriteImageId);
            }
            // The result is stored even when null, which leaves the slot empty so a later call
            // tries again.
            bankSlots[bankSlot] = im;
            if (im == null) {
                return false;
            }
        }
        return true;
    }


    /**
     * Clears bank bankNumber's image for id spriteImageId and calls collectGarbage only when a slot was actually
     * filled. Returns true for any known id, even if nothing was loaded, and false for an id
     * outside the table.
     */
    public static final boolean releaseSprite(final int spriteImageId, final int bankNumber) {
        int i = 47;
        // Scans from index 46 down to 0; the loop leaves i at -1 when no id matches.
        while (--i >= 0 && spriteImageId != ImageIds.ids[i]) {}
        if (i < 0) {
            return false;
        }
        if (spriteBanks[bankNumber][i] != null) {
            spriteBanks[bankNumber][i] = null;
            collectGarbage();
        }
        return true;
    }

    /*
     * Draws animation frames stored as per-handle command lists. It also offers measurements and
     * marker lookups over those lists, small array search and fill helpers, and cursor and hint
     * drawing driven by static input state. A handle indexes frameCommands for its commands and
     * commandOffsets for where each frame starts, and getNextOffset bounds the frame. Setting bit
     * 0x4000 in a handle mirrors the frame horizontally. Commands of type 0 and 11 are sprite cells
     * whose five spriteCells rows select an image in the current spriteBanks bank and its source
     * rectangle, while the other types go to drawShape. Every walk steps through a frame by the
     * commandSlots size of each command type.
     */

    /**
     * Actor the camera follows; set through setTarget, and set to null in updateScroll once free
     * steering moves the anchor.
     */
    public static Actor cameraTarget;

    public static Animator cursorAnim;

    private static byte[] lineHeights;

    public static Animator altDecoration;

    /**
     * Colour indexes 16 through 30, in order, of the background stripes.
     */
    private static int[] stripeColors = {16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30};

  /**
   * Set by requestExit; handleEncounterInput sends the next input pass to the pause handler and clears it.
   */
    public static boolean pauseRequested;


    /**
     * Draws frame idx of a handle at (x, y). It walks the frame's commands from its start offset
     * up to getNextOffset and advances by commandSlots each step. A negative handle draws nothing.
     */
    public static final void drawCommands(int handle, int idx, int x, int y) {
        int commandType;
        int commandAt;
        int end;
        if (handle < 0) return;
        // The mirror bit is removed before the handle is used as an array index, because it would
        // otherwise point far past the tables.
        boolean hFlip = (handle & 0x4000) != 0;
        if (hFlip) handle &= ~0x4000;

        Image[] bankImages = spriteBanks[bank];

        // mirrorSign negates every x operand, so a mirrored frame grows leftward from x while y is
        // unchanged.
        int mirrorSign = hFlip ? -1 : 1;
        commandAt = commandOffsets[handle][idx];
        end = getNextOffset(handle, idx);
        short[] commands = frameCommands[handle];
        while (commandAt < end) {
            boolean isCell;
            Image cellImage;
            // Types 0 and 11 are sprite cells; every other type is a vector shape or a data entry.
            isCell = (commandType = commands[commandAt]) == 0 || commandType == 11;

            if (!isCell) {
                // types 2 and 7 only carry data and are not drawn
                if (commandType != 2 && commandType != 7)
                    drawShape(x, y, commands, commandAt, mirrorSign);
                commandAt += commandSlots[commandType];
                continue;
            }

            short cellIndex = commands[commandAt + 3];

            short sheetIndex = spriteCells[0][cellIndex];

            short sourceX = spriteCells[1][cellIndex];

            short sourceY = spriteCells[2][cellIndex];

            short cellW = spriteCells[3][cellIndex];

            short cellH = spriteCells[4][cellIndex];

            // A missing image skips the draw but still lets the cursor advance, so the commands
            // after it stay aligned.
            if ((cellImage = bankImages[sheetIndex & 0xffff]) != null) {
                int screenX = x + mirrorSign * commands[commandAt + 1];
                int screenY = y + commands[commandAt + 2];
                // Mirroring also shifts the cell left by its width so that it lands at the mirror
                // of its unmirrored position. With x=100, an offset of 10 and a width of 16, the
                // unmirrored cell spans 110..126 and the mirrored one spans 74..90.
                if (hFlip) screenX -= cellW;

                int cellTransform = 0;

                // Transform 2 is chosen when exactly one of mirroring and type 11 applies. A type
                // 11 cell is therefore drawn unflipped when the frame is mirrored, because the two
                // flips cancel.
                if (mirrorSign > 0) {
                    if (commandType == 11)
                        cellTransform = 2;
                } else if (commandType == 0)
                    cellTransform = 2;

                drawImageRegion(cellImage, sourceX, sourceY, cellW, cellH, cellTransform, screenX, screenY);
            }
            commandAt += commandSlots[commandType];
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

        Image[] bankImages = spriteBanks[bank];
        short[][] tex = spriteCells;
        boolean found = false;
        short[] commands = frameCommands[handle];
        int i = commandOffsets[handle][idx];
        int end = getNextOffset(handle, idx);
        // A negative attachHandle turns off the attachment search, and the frame is drawn alone.
        short[] attachCommands = (attachHandle >= 0) ? frameCommands[attachHandle] : null;
        int direction = mirror ? -1 : 1;
        while (i < end) {
            int commandType = commands[i];
            if (commandType == 0 || commandType == 11) {
                int atlasIndex = commands[i + 3];
                short imageIndex = tex[0][atlasIndex];
                short srcX = tex[1][atlasIndex];
                short srcY = tex[2][atlasIndex];
                short width = tex[3][atlasIndex];
                short height = tex[4][atlasIndex];
                int drawX = x + direction * commands[i + 1];
                int drawY = y + commands[i + 2];
                if (mirror) drawX -= width;

                Image img = bankImages[imageIndex & 0xffff];
                if (img != null) {
                    int flip = 0;
                    if (direction > 0) {
                        if (commandType == 11) flip = 2;
                    } else if (commandType == 0) flip = 2;

                    drawImageRegion(img, srcX, srcY, width, height, flip, drawX, drawY);
                }

                if (attachCommands != null) {
                    int attachFrames = getFrameCount(attachHandle);
                    for (int attachFrame = 0; attachFrame < attachFrames; attachFrame++) {
                        int pos = commandOffsets[attachHandle][attachFrame];
                        // Only a frame's first command is compared. A frame matches when that
                        // command references the same atlas index as the host cell.
                        if (atlasIndex == (attachCommands[pos + 3] & 0xffff)) {
                            int attachFrameEnd = getNextOffset(attachHandle, attachFrame);
                            short baseX = attachCommands[pos + 1];
                            short baseY = attachCommands[pos + 2];

                            // skip forward to the requested attachment slot
                            int count = 0;
                            // The do-while always moves past the opening command at least once,
                            // and it counts only the type 0 commands reached after it. With slot 1
                            // and a frame [type 0 A][type 7][type 0 B], it moves 4 shorts onto the
                            // marker (count 0) and then 3 more onto B (count 1), where it stops.
                            // With slot 0 it stops after one step, on whatever command follows.
                            do {
                                pos += commandSlots[attachCommands[pos]];
                                if ((pos < attachFrameEnd) && (attachCommands[pos] == 0)) count++;
                            } while ((count < slot) && (pos < attachFrameEnd));

                            if (out != null) {
                                found = true;
                                // The last three shorts of the matched frame are read as a type 7
                                // entry. Its position relative to the opening command, added to
                                // the host's draw position, is reported in out.
                                int endCmd = attachFrameEnd - commandSlots[7];
                                out[0] = drawX + attachCommands[endCmd + 1] - baseX;
                                out[1] = drawY + attachCommands[endCmd + 2] - baseY;
                            }
                            // When the walk ran off the frame's end, no attached sprite is drawn,
                            // but out has already been filled.
                            if (pos < attachFrameEnd) {
                                int dx = attachCommands[pos + 1] - baseX;
                                int dy = attachCommands[pos + 2] - baseY;
                                short otherAtlasIndex = attachCommands[pos + 3];
                                short otherAtlas = tex[0][otherAtlasIndex];
                                short otherTx = tex[1][otherAtlasIndex];
                                short otherTy = tex[2][otherAtlasIndex];
                                short otherTw = tex[3][otherAtlasIndex];
                                short otherTh = tex[4][otherAtlasIndex];
                                Image otherImg = bankImages[otherAtlas & 0xffff];
                                if (otherImg != null) {
                                    int otherRot;
                                    if (direction > 0 && commandType == 11 || direction < 0 && commandType == 0) {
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
                                    drawImageRegion(otherImg, otherTx, otherTy, otherTw, otherTh, otherRot, dx + drawX, dy + drawY);
                                }
                            }
                            // Only the first matching frame is used for each host cell.
                            break;
                        }
                    }
                }
            } else drawShape(x, y, commands, i, direction);
            i += commandSlots[commandType];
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
                        fillBox(drawX, drawY, w, h);
                        return;
                    case 4:
                        drawBox(drawX, drawY, w, h);
                        return;
                    case 5:
                        // A 0..360 degree arc covers the whole bounding box, which makes this a
                        // filled ellipse and the next case an outlined one.
                        drawTarget.fillArc(drawX, drawY, w, h, 0, 360);
                        return;
                    case 6:
                        drawTarget.drawArc(drawX, drawY, w, h, 0, 360);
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
                drawTarget.drawLine(x1, y1, x2, y2);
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
    public static final int getFrameCount(int handle) {
        return frameDurations[handle & ~0x4000].length;
    }


    public static final short getFrameDuration(int handle, int idx) {
        return frameDurations[handle & ~0x4000][idx];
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
        int commandAt = (commandOffsets[handle])[idx];
        int end = getNextOffset(handle, idx);
        if (commandAt == end)
            return 0;

        while (commandAt < end) {
            int commandType;
            int s, i, j, k;
            // Color commands (type 10) carry no position and are left out of the bounds.
            if ((commandType = (frameCommands)[handle][commandAt]) != 10) {
                short lowEdge = 0;
                switch ((frameCommands)[handle][commandAt]) {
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
                        lowEdge = ((frameCommands)[handle][commandAt + 1]);
                        break;
                    case 8:
                        // A line's left edge is the smaller of its two x endpoints, and its extent
                        // is the distance between them.
                        s = ((frameCommands)[handle][commandAt + 1]);
                        i = ((frameCommands)[handle][commandAt + 3]);
                        if (s < i)
                            lowEdge = (short) s;
                        else
                            lowEdge = (short) i;
                        break;
                }
                // Types without a case here, such as 7, keep an extent of 0 and only widen the
                // bounds to include their point.
                int extent = 0;
                switch ((frameCommands)[handle][commandAt]) {
                    case 0:
                    case 11:
                        j = (((frameCommands)[handle][commandAt + 3]) & 0xffff);
                        // A sprite cell's width comes from spriteCells row 3 rather than from the
                        // command itself.
                        extent = spriteCells[3][j];
                        break;
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                        extent = ((frameCommands)[handle][commandAt + 3]);
                        break;
                    case 8:
                        k = Math.abs(((frameCommands)[handle][commandAt + 1]) - ((frameCommands)[handle][commandAt + 3]));
                        extent = k;
                        break;
                    case 9:
                        extent = 0;
                        break;
                }
                k = lowEdge + extent;
                if (lowEdge < left)
                    left = lowEdge;
                if (k > right)
                    right = k;
            }
            commandAt += commandSlots[commandType];
        }
        return right - left;
    }


    /**
     * Gives the vertical version of getExtentX. It uses the y operands at +2 and +4, the second
     * line endpoint's y, and spriteCells row 4 for sprite height, so the same sprite-and-rectangle
     * reasoning applies to heights.
     */
    public static final int getExtentY(int handle, int idx) {
        handle &= ~0x4000;
        int topMost = Integer.MAX_VALUE;
        int bottomMost = Integer.MIN_VALUE;
        int commandAt = (commandOffsets[handle])[idx];
        int end = getNextOffset(handle, idx);
        if (commandAt == end)
            return 0;

        while (commandAt < end) {
            int commandType;
            int s, i, j, k;
            if ((commandType = (frameCommands)[handle][commandAt]) == 10) {
                commandAt += commandSlots[commandType];
                continue;
            }

            short lowEdge = 0;
            switch ((frameCommands)[handle][commandAt]) {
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
                    lowEdge = ((frameCommands)[handle][commandAt + 2]);
                    break;
                case 8:
                    s = ((frameCommands)[handle][commandAt + 2]);
                    i = ((frameCommands)[handle][commandAt + 4]);
                    if (s < i)
                        lowEdge = (short) s;
                    else
                        lowEdge = (short) i;
                    break;
            }
            int extent = 0;
            switch ((frameCommands)[handle][commandAt]) {
                case 0:
                case 11:
                    j = (((frameCommands)[handle][commandAt + 3]) & 0xffff);
                    extent = spriteCells[4][j];
                    break;
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                    extent = ((frameCommands)[handle][commandAt + 4]);
                    break;
                case 8:
                    k = Math.abs(((frameCommands)[handle][commandAt + 2]) - ((frameCommands)[handle][commandAt + 4]));
                    extent = k;
                    break;
                case 9:
                    extent = 0;
                    break;
            }
            k = lowEdge + extent;
            if (lowEdge < topMost)
                topMost = lowEdge;
            if (k > bottomMost)
                bottomMost = k;
            commandAt += commandSlots[commandType];
        }
        return bottomMost - topMost;
    }


    /**
     * Counts the type 7 marker entries in one frame; findMarker accepts indexes from 0 up to one
     * less than this count.
     */
    public static final int countMarkers(int handle, int idx) {
        handle &= ~0x4000;
        int num = 0;
        int commandAt = (commandOffsets[handle])[idx];
        int end = getNextOffset(handle, idx);
        while (commandAt < end) {
            int commandType;
            if ((commandType = (frameCommands)[handle][commandAt]) == 7)
                num++;
            commandAt += commandSlots[commandType];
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
        int commandAt = (commandOffsets[handle])[idx];
        int end = getNextOffset(handle, idx);
        while (commandAt < end) {
            int commandType;
            if ((commandType = (frameCommands)[handle][commandAt]) == 7) {
                if (num == index) {
                    out[0] = (frameCommands)[handle][commandAt + 1];
                    out[1] = (frameCommands)[handle][commandAt + 2];
                    if (mirror)
                        out[0] = -out[0];
                    return true;
                }
                num++;
            }
            commandAt += commandSlots[commandType];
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
    public static final boolean findRect(int[] out, int handle, int idx, int index) {
        if ((handle & 0x4000) != 0) {
            handle &= ~0x4000;
        }
        int num = 0;
        int commandAt = (commandOffsets[handle])[0];
        int end = getNextOffset(handle, 0);
        while (commandAt < end) {
            int commandType;
            if ((commandType = (frameCommands)[handle][commandAt]) == 2) {
                if (num == index) {
                    out[0] = (frameCommands)[handle][commandAt + 1];
                    out[1] = (frameCommands)[handle][commandAt + 2];
                    out[2] = (frameCommands)[handle][commandAt + 3];
                    out[3] = (frameCommands)[handle][commandAt + 4];
                    return true;
                }
                num++;
            }
            commandAt += commandSlots[commandType];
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
    public static final void drawAt(Animator view, int x, int y) {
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
    private static void clearSlots(TextBuffer[] slots, TextBuffer sprite) {
        for (int i = slots.length; --i >= 0; )
            slots[i] = null;
    }


    /**
     * Sets every entry to null; the second argument is not read.
     */
    public static final void clearObjects(Actor[] targets, Actor target) {
        for (int i = targets.length; --i >= 0; )
            targets[i] = null;
    }


    public static final void fillBytes(byte[] values, int value) {
        for (int i = values.length; --i >= 0; )
            values[i] = (byte) value;
    }


    public static final void fillShorts(short[] values, int value) {
        for (int i = values.length; --i >= 0; )
            values[i] = (short) value;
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
    public static final int indexOfObject(Actor target, Actor[] targets) {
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
        steerLeft = false;
        steerRight = false;
        steerDown = false;
        steerUp = false;
    }


    /**
     * Samples each flag from its own isHeld mask. Any held direction also resets the engine's idle
     * timer.
     */
    public static void updateFlags() {
        steerLeft = isKeyDown(648);
        steerRight = isKeyDown(1296);
        steerUp = isKeyDown(416);
        steerDown = isKeyDown(1600);
        boolean moved = (isKeyDown(648))
                || (isKeyDown(1296))
                || (isKeyDown(416))
                || (isKeyDown(1600));

        if (moved)
            Engine.resetIdle();
    }


    /**
     * Handles a confirm press. When the camera has a target and the anchor has settled, the first press selects it and a
     * second press on the already selected target activates it. Otherwise, in engine state 5, the
     * anchor point is converted to map tile coordinates, and command 76 is posted only when that
     * tile is valid.
     */
    public static void handleConfirm() {
        Engine.resetIdle();
        Actor currentTarget = cameraTarget;
        if ((currentTarget != null) && (anchorSettled)) {
            if ((currentTarget == null) || (!currentTarget.equals(Engine.selected)))
                Engine.select(currentTarget);
            else
                Engine.activateSelected();
        } else if ((Engine.state == 5) && (anchorSettled)) {
            int cursorTileX = GameState.map.tileX(anchorX, anchorY);
            int cursorTileY = GameState.map.tileY(anchorX, anchorY);
            if (GameState.map.isValidTile(cursorTileX, cursorTileY))
                Engine.postCommand(76, null, cursorTileX, cursorTileY);
        }
    }


    /**
     * Recomputes the cursor's screen position, then draws either the follow cursor or cursorAnim's
     * decoration. Nothing is done when panelStage is 1.
     */
    public static void drawMapCursor() {
        if ((panelStage == 1))
            return;
        int sx = anchorX;
        int sy = anchorY;
        // In follow mode with a camera target, goalX and goalY give the position to show
        // instead of the anchor.
        if ((Engine.followMode)
                && (cameraTarget != null)) {
            sx = goalX;
            sy = goalY;
        }
        // positions are 16.16 fixed point
        cursorScreenX = (sx >> 16) + GameState.map.offsetX();
        cursorScreenY = (sy >> 16) + GameState.map.offsetY();
        if (Engine.followMode) {
            Engine.drawFollowCursor(cursorScreenX, cursorScreenY);
        } else {
            drawAt(cursorAnim, cursorScreenX, cursorScreenY);
            // A hint box for the hovered target is shown while settledTime is below 1000, and never
            // for hintText 4.
            if ((anchorSettled) && (cameraTarget != null) &&
                    (settledTime < 1000)) {
                int hintTextId = cameraTarget.getHintText();
                if (hintTextId != 4) {
                    int hintWidth = textWidthAt(hintTextId, 0);
                    int hintH = lineHeights[0] - 2;
                    // The box pads the text by 3 pixels on each side and 2 above and below, and
                    // sits 5 pixels left of and above the cursor. With a text width of 40, a font
                    // height of 12 and the cursor at (100, 80), the box is 46 by 14 at (49, 61).
                    int boxW = hintWidth + 3 + 3;
                    int boxH = hintH + 2 + 2;
                    // The left edge is clamped at 0 so that a cursor near the left border keeps
                    // the box on screen; the top is not clamped.
                    int boxX = Math.max(0, cursorScreenX - 5 - boxW);
                    int boxY = cursorScreenY - 5 - boxH;
                    applyColor(77);
                    fillBox(boxX, boxY, boxW, boxH);
                    applyColor(76);
                    // The outline is inset by one pixel so it is drawn inside the filled
                    // background.
                    drawBox(boxX + 1, boxY + 1, boxW - 1, boxH - 1);
                    // The icon's x is the horizontal center of the text area, boxX + 3 plus half
                    // the text width.
                    drawTextAt(hintTextId, 0, boxX + 3 + (hintWidth >> 1), boxY + 2, 17);
                }
            }
        }
    }

    /*
     * Moves a camera anchor that either glides toward a focused Actor or follows held directions, and
     * also runs a staged result panel, a scrolling flash line and a stepped loading bar. updateScroll
     * is the per-tick camera step: it reads the direction flags, may pick a new Actor through
     * setTarget, and then moves anchorX/anchorY toward goalX/goalY. openPanel fills the
     * panel data and calls setPanelStage(1). updatePanel then moves panelStage from 1 to 5 on transitions and
     * timers, handlePanelInput reacts to keys in stage 3, and renderPanel draws whichever stage is current.
     * Positions and speeds are 16.16 fixed point, worked with fixedMul and fixedDiv.
     */

    private static short tileFlag = 0;

    private static short tileState = 0;

    private static short[][] tableCol;

    private static int visibleRows;

    private static short[] menuData;

    /**
     * Text index of the flash line, -1 between passes; flashPos is its x in 16.16 and flashWidth
     * its width in pixels.
     */
    private static int flashPos;

    /**
     * Indexed by font id in parallel with fontImageNames; initFonts never loads entry 1.
     */
    private static String[] fontFiles = new String[]{"fnt0.rff", "fnt1.rff", "fnt2.rff", "fnt3.rff"};

    /**
     * Font objects by font id, passed to Archive.selectFont; slot 1 stays null because initFonts
     * skips it.
     */
    private static Object[] fontObjects;

    private static byte[] glyphOffsets;

    private static int[] slotTimers = new int[22];

    private static int[] slotShifts = new int[22];

    public static int defaultWrapWidth;

    private static short[] mainMenu;


    /**
     * Moves the camera by the elapsed milliseconds. While no glide is running, a held direction
     * first searches for an actor to focus. A glide moves toward the target at 9830 per ms;
     * otherwise held directions steer freely at 6553 per ms, once cooldown has run out. The cursor
     * anim is then set to 206 when focused and settled or highlighted, and to 205 otherwise, and
     * is advanced.
     */
    public static void updateScroll(int elapsed) {
        // Neither the camera nor the cursor changes while the engine reports inactive.
        if (isInactive()) {
            return;
        }
        // While Engine.anchorLocked is set the anchor stays where it is, but cooldown and the cursor
        // still update.
        if (!Engine.anchorLocked) {
            if (!glideActive) {
                // Each axis becomes +1.0, -1.0 or 0 in 16.16; opposite keys cancel to 0, and the
                // search is then skipped.
                int dirX = (steerRight ? 65536 : 0) + (steerLeft ? -65536 : 0);
                int dirY = (steerDown ? 65536 : 0) + (steerUp ? -65536 : 0);
                if (dirX != 0 || dirY != 0) {
                    // pick the nearest actor in range that lies in the pressed direction
                    int baseAngle = arcTan2(dirY, dirX);
                    // Candidates must lie within the view range on both axes, converted here to
                    // 16.16.
                    int rangeX = Engine.viewRangeX << 16;
                    int rangeY = Engine.viewRangeY << 16;
                    Actor best = null;
                    // Distances are compared in 8.8 (coordinates shifted right by 8), so 5632 is
                    // 22.0 and only actors closer than that radius can win.
                    long bestDist = 5632 * 5632;
                    int baseX = anchorX;
                    int baseY = anchorY;
                    int alignAngle = normalizeAngle(baseAngle);
                    int flagsCopy;
                    Actor[] actors;
                    int count = (actors = Engine.getActors()).length;
                    flagsCopy = focusMask;
                    for (int idx = 0; idx < count; idx++) {
                        Actor candidate;
                        (candidate = actors[idx]).getPosition(Engine.tmpPos);
                        int cx = Engine.tmpPos[0];
                        int cy = Engine.tmpPos[1];
                        // The currently focused actor is skipped, so the search always moves focus
                        // to a different actor.
                        if (candidate == null || !candidate.equals(cameraTarget)) {
                            if (candidate.hasFlag(flagsCopy)) {
                                int absX = Math.abs(baseX - cx);
                                int absY = Math.abs(baseY - cy);
                                if (absX <= rangeX && absY <= rangeY) {
                                    // An actor exactly on the anchor has no bearing and is
                                    // skipped.
                                    if (absX != 0 || absY != 0) {
                                        // Only actors whose bearing from the anchor is within
                                        // 51472 (about 0.785 in 16.16) of the pressed direction
                                        // qualify.
                                        if (Math.abs(normalizeAngle(alignAngle - arcTan2(cy - baseY, cx - baseX))) < 51472) {
                                            long dyl;
                                            long dxl;
                                            // The squared 8.8 distance is built in long; for
                                            // example an offset of (10.0, 0) gives 2560 squared,
                                            // 6553600, which is under the cap of 31719424.
                                            long distSq; if ((distSq = (dxl = baseX - cx >> 8) * dxl + (dyl = baseY - cy >> 8) * dyl) < bestDist) {
                                                best = candidate;
                                                bestDist = distSq;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    if (best != null) {
                        // Focusing starts a glide and blocks free steering for 200 ms, counted
                        // even after the glide ends.
                        setTarget(best);
                        cooldown = 200;
                    }
                }
            }
            if (glideActive) {
                // The target position is read again each tick, so a moving actor keeps being
                // followed.
                if (cameraTarget != null) {
                    cameraTarget.getPosition(Engine.tmpPos);
                    goalX = Engine.tmpPos[0];
                    goalY = Engine.tmpPos[1];
                }
                // This tick's step is 9830 per ms in 16.16; for example 16 ms gives 157280, about
                // 2.4 units.
                int stepX = elapsed * 9830;
                // Offsets are taken in 8.8 before distanceFixed squares them.
                int dx = goalX - anchorX >> 8;
                int dy = goalY - anchorY >> 8;
                int dist = distanceFixed(dx, dy);
                // If the step reaches the remaining distance (scaled back up by 8 bits), the
                // anchor lands exactly on the target instead of overshooting. Otherwise it moves
                // along (dx, dy) by stepX / dist, so each move is stepX long.
                if (stepX >= dist << 8) {
                    anchorX = goalX;
                    anchorY = goalY;
                } else {
                    int speed = fixedDiv(stepX, dist);
                    anchorX += fixedMul(dx, speed);
                    anchorY += fixedMul(dy, speed);
                }
                // Arrival sets anchorSettled and ends the glide; glideActive stays false until setTarget
                // is called again.
                anchorSettled = anchorX == goalX && anchorY == goalY;
                glideActive = glideActive && !anchorSettled;
            } else if (cooldown <= 0) {
                // Free steering moves 6553 per ms on each held axis, and opposite keys cancel.
                int stepX = elapsed * ((steerRight ? 6553 : 0) + (steerLeft ? -6553 : 0));
                int stepY = elapsed * ((steerDown ? 6553 : 0) + (steerUp ? -6553 : 0));
                anchorX += stepX;
                anchorY += stepY;
                if (stepX == 0 && stepY == 0) {
                    // With no key held and a settled focus, the anchor follows the focused actor
                    // directly.
                    if (cameraTarget != null && anchorSettled) {
                        cameraTarget.getPosition(Engine.tmpPos);
                        goalX = Engine.tmpPos[0];
                        goalY = Engine.tmpPos[1];
                        anchorX = Engine.tmpPos[0];
                        anchorY = Engine.tmpPos[1];
                    }
                } else {
                    // Manual movement drops focus and keeps the anchor at least 15.0 (983040)
                    // inside the map, whose size is cols * 8 by rows * 4 units.
                    cameraTarget = null;
                    cooldown = 0;
                    Geometry geo;
                    int maxX = ((geo = GameState.map).cols << 3 << 16) - 983040;
                    int maxY = (geo.rows << 2 << 16) - 983040;
                    anchorX = clamp(anchorX, 983040, maxX);
                    anchorY = clamp(anchorY, 983040, maxY);
                    // The target is set equal to the anchor, so no glide is pending after
                    // steering.
                    goalX = anchorX;
                    goalY = anchorY;
                    anchorSettled = true;
                    settledTime = 0;
                }
            }
            if (anchorSettled) {
                settledTime += elapsed;
            } else {
                settledTime = 0;
            }
        }
        // The cooldown counts down only while an actor is focused.
        if (cameraTarget != null && cooldown > 0) {
            cooldown -= elapsed;
        }
        int icon = anchorSettled && cameraTarget != null || Engine.cursorHighlight ? 206 : 205;
        cursorAnim.play(icon, 4);
        cursorAnim.update(elapsed);
    }


    /**
     * Sets the focus actor. A non-null target starts a glide toward its current position and
     * resets settledTime. Null makes the current anchor the target and ends any glide, so the
     * camera stays where it is.
     */
    public static void setTarget(Actor target) {
        cameraTarget = target;
        if (target != null) {
            target.getPosition(Engine.tmpPos);
            goalX = Engine.tmpPos[0];
            goalY = Engine.tmpPos[1];
            glideActive = true;
            settledTime = 0;
        } else {
            goalX = anchorX;
            goalY = anchorY;
            glideActive = false;
        }
    }


    /**
     * Resets the search mask to 1 and drops focus unless the focused actor already matches that
     * mask.
     */
    public static void focusDefault() {
        focusMask = 1;
        if (cameraTarget == null || !cameraTarget.hasFlag(1)) {
            setTarget((Actor) null);
        }
    }


    /**
     * Returns true for panel stages 2, 3 and 4 and for any value other than 0, 1 and 5.
     */
    public static boolean isInactive() {
        if (panelStage == 0 || panelStage == 1 || panelStage == 5) {
            return false;
        }
        return true;
    }


    /**
     * Opens the result panel for a mode from 0 to 8. It pauses the stats timer, switches the
     * engine to mode 19 and saves focus through setPanelStage(1). It then picks the upper text id, the
     * lower text id and a sound flag for the mode. arg is the upper id in mode 0 and the lower id
     * in modes 4 to 6, and itemIndex becomes panelItem.
     */
    public static void openPanel(int mode, int arg, int itemIndex) {
        GameState.stats.pauseTimer();
        vibrateIfEnabled(945);
        panelMode = mode;
        Engine.switchMode(19);
        setPanelStage(1);
        int imageMask = 0;
        int newUpperId = -1;
        int newLowerId = -1;
        // Modes outside 0 to 8 keep imageMask at 0 and both ids at -1.
        switch (mode) {
            case 0 -> {
                newUpperId = arg;
                imageMask = 262144;
            }
            case 1 -> {
                newUpperId = 635;
                imageMask = 524288;
            }
            case 2 -> {
                newUpperId = 634;
                imageMask = 1048576;
            }
            case 3 -> {
                newUpperId = 636;
                imageMask = 2097152;
            }
            case 4 -> {
                newUpperId = 637;
                newLowerId = arg;
                imageMask = 4194304;
            }
            case 5 -> {
                newUpperId = 639;
                newLowerId = arg;
                imageMask = 8388608;
            }
            case 6 -> {
                newUpperId = 641;
                newLowerId = arg;
                imageMask = 8388608;
            }
            case 7 -> {
                newUpperId = GameState.stats.getNameId(GameState.stats.getCurrentId());
                newLowerId = 643;
                imageMask = 16777216;
            }
            case 8 -> {
                // The scroll marker sprites are created once and reused until stage 5 clears them.
                if (upArrow == null) {
                    (upArrow = new Animator()).play(52, 4);
                }
                if (downArrow == null) {
                    (downArrow = new Animator()).play(51, 4);
                }
                // Measures the summary area of anim 53, then stores its right and bottom edges.
                findRect(summaryArea, 53, 0, 0);
                summaryArea[4] = summaryArea[0] + summaryArea[2];
                summaryArea[5] = summaryArea[1] + summaryArea[3];
                Archive.selectFont(fontObjects[0]);
                int textH1 = Archive.getLineHeight();
                Archive.selectFont(fontObjects[0]);
                int textH2 = Archive.getLineHeight();
                upArrowHeight = getExtentY(52, 0);
                downArrowHeight = getExtentY(51, 0);
                // Rows that fit are the area height minus the heading line and both markers,
                // divided by the line height; for example (120 - 12 - 8 - 8) / 12 gives 7.
                visibleRows = (summaryArea[3] - textH1 - upArrowHeight - downArrowHeight) / textH2;
                summaryPage = 0;
                firstBodyLine = 1;
                (scoreTexts = new TextBuffer[3])[0] = intToText(GameState.stats.score);
                scoreTexts[1] = intToText(GameState.stats.getTime());
                scoreTexts[2] = intToText(GameState.stats.getBonus());
                (statTexts = new TextBuffer[7])[0] = intToText(GameState.stats.total);
                statTexts[1] = intToText(GameState.stats.lost);
                statTexts[2] = intToText(GameState.stats.total - GameState.stats.lost);
                statTexts[3] = intToText(GameState.stats.kills);
                statTexts[4] = intToText(GameState.stats.items);
                statTexts[5] = intToText(GameState.stats.secrets);
                statTexts[6] = intToText(GameState.stats.steps);
                recordTexts = new TextBuffer[4];
                int[] recordValues = GameState.stats.getRecordValues();
                // The loop requires getRecordValues to return at least four values.
                for (int idx = 0; idx < recordTexts.length; idx++) {
                    recordTexts[idx] = intToText(recordValues[idx]);
                }
                GameState.stats.award(2000, false);
            }
        }
        GameState.loadAllImagesFor(imageMask);
        (panelAnim = new Animator()).play(225, 4);
        upperTextId = newUpperId;
        lowerTextId = newLowerId;
        panelItem = itemIndex;
    }


    /**
     * Records the stage, resets the engine stage timer, runs the entry actions and then notifies
     * the engine. Stage 1 saves the current focus and focuses the engine's focus actor. Stage 5
     * restores the saved focus, stops a sound, returns the engine to a mode and drops all panel
     * data.
     */
    private static void setPanelStage(int state) {
        panelStage = state;
        Engine.stateTimer = 0;
        switch (state) {
            case 1:
                savedFocus = cameraTarget;
                setTarget(Engine.getFocusActor());
                break;
            case 5:
                setTarget(savedFocus);
                savedFocus = null;
                GameState.releaseImagesMask(33292288, -1);
                // Mode 0 resumes engine mode 1. Mode 3 with a new record shows message 648 and
                // restarts from stage 2 instead of switching the engine to mode 5, but the fields
                // below are still cleared afterwards.
                switch (panelMode) {
                    case 0 -> {
                        Engine.resumeMode(1);
                    }
                    case 3 -> {
                        if (GameState.stats.hasNewRecord()) {
                            Engine.showMessage(648);
                            setPanelStage(2);
                            break;
                        }
                        Engine.switchMode(5);
                    }
                    default -> Engine.switchMode(5);
                }
                panelAnim = null;
                upArrow = null;
                downArrow = null;
                scoreTexts = null;
                statTexts = null;
                recordTexts = null;
                scrollUpAvail = false;
                scrollDownAvail = false;
                firstBodyLine = 1;
                headingText = null;
                bodyText = null;
                bodyLines = null;
                break;
            default:
                break;
        }
        Engine.onStateChanged();
    }


    /**
     * Per-tick update. Advances panelTime and the panel sprites by delta, then moves the stage
     * along: stage 1 waits for the engine transition, stage 2 for 500 ms and stage 4 for 1000 ms.
     * Stage 3 refreshes the summary scroll markers and the prompt anim.
     */
    public static void updatePanel(int delta) {
        panelTime += delta;
        if (panelAnim != null) {
            panelAnim.update(delta);
        }
        if (upArrow != null) {
            upArrow.update(delta);
        }
        if (downArrow != null) {
            downArrow.update(delta);
        }
        switch (panelStage) {
            case 1:
                Engine.updateTransition(delta);
                // Focus is cleared when the transition finishes, before the panel's stage 2
                // starts.
                if (Engine.transitionDone) {
                    setTarget((Actor) null);
                    setPanelStage(2);
                    return;
                }
                break;
            case 2:
                if (Engine.stateTimer > 500) {
                    setPanelStage(3);
                    return;
                }
                break;
            case 3:
                // Markers apply only on the summary when the body has more lines than fit. For
                // example, 10 lines and 7 rows allow firstBodyLine 1 to 4: up shows at 2 to 4, down at
                // 1 to 3.
                if (panelMode == 8 && bodyLines != null && bodyLines[0] > visibleRows) {
                    if (firstBodyLine > 1) {
                        scrollUpAvail = true;
                    } else {
                        scrollUpAvail = false;
                    }
                    if (firstBodyLine < bodyLines[0] - visibleRows + 1) {
                        scrollDownAvail = true;
                    } else {
                        scrollDownAvail = false;
                    }
                }
                Engine.promptAnim.update(delta);
                break;
            case 4:
                if (Engine.stateTimer > 1000) {
                    setPanelStage(5);
                    return;
                }
                break;
            default:
                return;
        }
    }


    /**
     * In stage 3, confirm (key 1) or a tap closes the panel. On the summary it instead moves to
     * the next page, resets scrolling and layout, and closes only after page 3. Keys 32 and 64
     * scroll the summary body by one line, within range.
     */
    public static void handlePanelInput() {
        switch (panelStage) {
            case 3:
                if (isKeyPressed(1) || GameState.isLeftCommandPressed()) {
                    if (panelMode == 8) {
                        scrollUpAvail = false;
                        scrollDownAvail = false;
                        firstBodyLine = 1;
                        // Clearing the layout makes renderPanel lay out the new page from scratch,
                        // since it passes bodyLines back into wrapLines.
                        headingText = null;
                        bodyText = null;
                        bodyLines = null;
                        // The page counter stops at 3, so renderPanel still has a valid page during
                        // stage 4.
                        if (++summaryPage > 3) {
                            summaryPage = 3;
                            setPanelStage(4);
                        }
                    } else {
                        setPanelStage(4);
                    }
                }
                if (bodyLines != null && bodyLines[0] > visibleRows) {
                    if (isKeyPressed(32)) {
                        firstBodyLine = Math.max(1, firstBodyLine - 1);
                    }
                    if (isKeyPressed(64)) {
                        firstBodyLine = Math.min(bodyLines[0] - visibleRows + 1, firstBodyLine + 1);
                    }
                }
            default:
                return;
        }
    }


    /**
     * Draws the current stage. Stage 1 shows the engine transition. Stages 2 to 4 show the panel
     * background (anim 50), the mode's layout and, in mode 8, the current summary page, and then
     * the engine overlay. Any other stage draws nothing and skips the overlay.
     */
    public static void renderPanel() {
        overlay: {
            switch (panelStage) {
                case 1:
                    Engine.drawTransition();
                    break;
                case 2:
                case 3:
                case 4:
                    drawCommands(50, 0, 104, 96);
                    TextBuffer itemLabel = null;
                    if (panelItem != -1) {
                        itemLabel = textSlot(GameState.stats.getItemTextId(panelItem));
                    }
                    switch (panelMode) {
                        case 0 -> drawPanelLayout(54, GameState.getSelectedSlotName(), textSlot(644));
                        case 1 -> drawPanelLayout(58, GameState.getSelectedSlotName(), itemLabel);
                        case 2 -> drawPanelLayout(57, GameState.getSelectedSlotName(), itemLabel);
                        case 3 -> drawPanelLayout(60, GameState.getSelectedSlotName(), itemLabel);
                        case 4 -> drawPanelLayout(59, (TextBuffer) null, (TextBuffer) null);
                        case 5 -> drawPanelLayout(55, (TextBuffer) null, (TextBuffer) null);
                        case 6 -> drawPanelLayout(56, (TextBuffer) null, (TextBuffer) null);
                        case 7 -> drawPanelLayout(59, (TextBuffer) null, (TextBuffer) null);
                        case 8 -> {
                            drawCommands(53, 0, 104, 96);
                            Archive.selectFont(fontObjects[0]);
                            // The heading sits one line below the top of the summary area.
                            int textY = 96 + summaryArea[1] + Archive.getLineHeight();
                            // Saves the current clip so setClipRect can limit drawing to the
                            // summary area and then restore the saved rectangle.
                            int[] savedClip = {drawTarget.getClipX(), drawTarget.getClipY(), drawTarget.getClipWidth(), drawTarget.getClipHeight()};
                            setClipRect(104 + summaryArea[0], 96 + summaryArea[1], summaryArea[2], summaryArea[3]);
                            int textId = 0;
                            // Each page pairs a heading id with a body id; pages 1 to 3 fill the
                            // body's placeholders with the number texts built in openPanel.
                            switch (summaryPage) {
                                case 0 -> {
                                    textId = 838;
                                    bodyText = Archive.getText(839, (TextBuffer) null);
                                }
                                case 1 -> {
                                    textId = 840;
                                    bodyText = (bodyText = Archive.getText(841, (TextBuffer) null)).formatAll(scoreTexts);
                                }
                                case 2 -> {
                                    textId = 842;
                                    bodyText = (bodyText = Archive.getText(843, (TextBuffer) null)).formatAll(statTexts);
                                }
                                case 3 -> {
                                    textId = 844;
                                    bodyText = (bodyText = Archive.getText(845, (TextBuffer) null)).formatAll(recordTexts);
                                }
                            }
                            headingText = Archive.getText(textId, (TextBuffer) null);
                            Archive.selectFont(fontObjects[0]);
                            Archive.drawText(headingText, 104, textY, 33);
                            Archive.selectFont(fontObjects[0]);
                            // Lays the body out to the area width; element 0 of the result is the
                            // line count used for scrolling.
                            bodyLines = wrapLines(bodyText, bodyLines, summaryArea[2]);
                            drawWrappedLines(bodyText, bodyLines, firstBodyLine, Math.min(visibleRows, bodyLines[0] - firstBodyLine + 1), 104, textY + upArrowHeight, 17);
                            setClipRect(savedClip[0], savedClip[1], savedClip[2], savedClip[3]);
                            if (scrollUpAvail) {
                                upArrow.draw(104, textY);
                            }
                            if (scrollDownAvail) {
                                downArrow.draw(104, 96 + summaryArea[1] + summaryArea[3] - downArrowHeight);
                            }
                        }
                    }
                    break;
                default:
                    break overlay;
            }
            Engine.drawOverlay();
        }
        if (panelStage == 2) {
            Math.min(Engine.stateTimer * 255 / 500, 255);
        } else if (panelStage == 4) {
            Math.min(Engine.stateTimer * 255 / 1000, 255);
        }
    }


    /**
     * Draws one mode's panel. It fills a 208 by 208 area after applyColor(77) and draws the layout
     * at (104, baseY). Optional left and right images go at markers 0 and 1, the button frame at
     * marker 2 and the prompt anim at marker 3. In stage 3 it adds the upper text, which is wavy
     * and scrolling in modes 3 and 6 and a plain slot otherwise, and the lower text.
     */
    private static void drawPanelLayout(int layoutHandle, TextBuffer leftImg, TextBuffer rightImg) {
        int offY = 0;
        // Modes 4 and 7 raise the layout by 20 pixels.
        if (panelMode == 4 || panelMode == 7) {
            offY -= 20;
        }
        applyColor(77);
        fillBox(0, 0, 1 << 7 | 1 << 6 | 1 << 4, 1 << 7 | 1 << 6 | 1 << 4);
        int baseY = offY + 104;
        drawCommands(layoutHandle, 0, 104, baseY);
        if (leftImg != null) {
            findMarker(Engine.tmpPos, layoutHandle, 0, 0);
            drawSpriteAt(leftImg, 0, 104 + Engine.tmpPos[0], baseY + 1 + Engine.tmpPos[1], 17);
        }
        if (rightImg != null) {
            findMarker(Engine.tmpPos, layoutHandle, 0, 1);
            drawSpriteAt(rightImg, 0, 104 + Engine.tmpPos[0], baseY + 1 + Engine.tmpPos[1], 17);
        }
        findMarker(Engine.tmpPos, layoutHandle, 0, 2);
        Animator buttonAnim = Engine.buttonSprites.getAnim(0);
        Engine.buttonSprites.drawFrame(buttonAnim.handle, buttonAnim.frame, 104 + Engine.tmpPos[0], baseY + Engine.tmpPos[1]);
        findMarker(Engine.tmpPos, layoutHandle, 0, 3);
        Engine.promptAnim.draw(104 + Engine.tmpPos[0], baseY + Engine.tmpPos[1]);
        if (panelStage == 3) {
            if (upperTextId != -1) {
                int slotX;
                // The upper text is placed halfway between the top and the layout's vertical
                // centre; for example baseY 104 and extent 80 give (104 - 40) >> 1 = 32.
                int iconY = baseY - (getExtentY(layoutHandle, 0) >> 1) >> 1;
                if (panelMode != 0) {
                    offY = 0;
                }
                if (panelMode == 3 || panelMode == 6) {
                    // Slot 0 is rendered again only when the text id changes; its delay is then
                    // reset to 1500.
                    if (slotIds[0] != upperTextId) {
                        setSlot(0, 0, Archive.getText(upperTextId, (TextBuffer) null));
                        slotIds[0] = upperTextId;
                        slotTimers[0] = 1500;
                    }
                    TextBuffer slotImg;
                    int slotW = widthOf(slotImg = slotTexts[0], 0);
                    slotX = 104 - (slotW >> 1);
                    TextBuffer oneChar;
                    (oneChar = nextTextBuffer()).setLength(1);
                    int charCount = slotImg.length();
                    int scrollPos;
                    int k;
                    // scrollPos is twice the slot offset; once it passes the text width plus 20,
                    // the pass restarts from 0.
                    if ((scrollPos = slotShifts[0] << 1) > slotW + 20) {
                        slotTimers[0] = 1500;
                        slotShifts[0] = 0;
                        scrollPos = 0;
                    }
                    int wrapStart;
                    // The lift window is 20 pixels wide and runs from scrollPos - 30 to scrollPos
                    // - 10, so it enters from the left of the first character.
                    int wrapEnd = (wrapStart = scrollPos - 10 - 20) + 20;
                    int drawX = 0;
                    // Characters are drawn one at a time through a one-character buffer, so each
                    // can get its own y.
                    for (k = 0; k < charCount; k++) {
                        oneChar.setCharAt(0, slotImg.charAt(k));
                        if (drawX >= wrapStart && drawX <= wrapEnd) {
                            // lift the characters inside the moving window along a polynomial cosine wave
                            int wrapFixed;
                            int wrapAngle;
                            // Maps the character's place in the window to an angle, takes its
                            // magnitude so the wave is symmetric about the window centre, scales
                            // it, wraps it to 0x3ffff and keeps the 2-bit quadrant from bits 16
                            // and 17.
                            int wrapIdx = (wrapAngle = fixedMul(((wrapFixed = fixedMul(411775, fixedDiv(drawX - wrapStart << 16, 1310720)) - 205887) >= 0 ? 1 : -1) * wrapFixed << 1, 20861) & 0x3ffff) >> 16 & 3;
                            int wrapLow = wrapAngle & 0xffff;
                            int wrapSign = 1;
                            // Odd quadrants mirror the fraction and negate the sign; quadrants 2
                            // and 3 flip the sign again.
                            if ((wrapIdx & 1) != 0) {
                                wrapSign = -1;
                                wrapLow = 65536 - wrapLow;
                            }
                            if ((wrapIdx & 2) != 0) {
                                wrapSign = -wrapSign;
                            }
                            // Evaluates an even polynomial of the halved value with coefficients
                            // 5461, 2185 and 1170 in 16.16, on a base of 4.0 (1 << 18); the shift
                            // right by 2 returns the wave to 16.16.
                            int sinHalf = fixedMul(wrapLow, 205887) >> 1;
                            int one = 1 << 18;
                            int t2;
                            int t3;
                            int sq;
                            int twoSq = (sq = fixedMul(sinHalf, sinHalf)) << 1;
                            int part = one - twoSq;
                            int partSum = part + (t2 = fixedMul(fixedMul(sq, twoSq), 5461));
                            int wave = partSum - (t3 = fixedMul(fixedMul(sq, t2), 2185)) + fixedMul(fixedMul(sq, t3), 1170);
                            int wrapOffset = wave * wrapSign >> 2;
                            // Characters in the window rise by wave * 6 pixels plus a fixed 6;
                            // those outside stay on iconY.
                            drawSpriteAt(oneChar, 0, slotX + drawX, iconY - (wrapOffset * 6 >> 16) - 6, 6);
                        } else {
                            drawSpriteAt(oneChar, 0, slotX + drawX, iconY, 6);
                        }
                        drawX += widthOf(oneChar, 0);
                    }
                } else {
                    drawMessage(0, upperTextId, 0, defaultWrapWidth, 104, iconY + offY, 3);
                }
            }
            if (lowerTextId != -1) {
                // The lower text sits midway between the layout's centre and y 193; for example a
                // centre of 144 gives 193 - (49 >> 1) = 169.
                int rowY = 193 - (193 - (baseY + (getExtentY(layoutHandle, 0) >> 1)) >> 1);
                if (panelMode == 4) {
                    rowY -= lineHeights[0];
                }
                drawMessage(0, lowerTextId, 0, defaultWrapWidth, 104, rowY, 3);
            }
        }
    }


    private static void lerpUnused(int a1, int b1) {
        Math.min(a1 * 255 / 0, 255);
    }


    /**
     * Fills the 208 by 208 area after applyColor(colorIndex).
     */
    private static void fillBackground(int colorIndex) {
        applyColor(colorIndex);
        fillBox(0, 0, 1 << 7 | 1 << 6 | 1 << 4, 1 << 7 | 1 << 6 | 1 << 4);
    }


    private static void drawFrame() {
        drawCommands(89, 8, 104, 104);
    }


    /**
     * Draws a boxed list of text codes that is revealed by phase. Phase 14 sizes the frame through
     * lerpScaled, phase 15 adds element 9 of anim 89, phase 16 reveals one row per 200 of progress
     * and phase 17 brings in the softkeys. mainMenu[0] is the row count, [2] the highlighted
     * row, and entries from [5] on are text ids.
     */
    private static void drawPhaseList() {
        short menuRowCount = mainMenu[0];
        short highlightedRow = mainMenu[2];
        // The frame is 22 pixels per row plus 6; for example 3 rows give 72, starting at (193 -
        // 72) >> 1 = 60.
        int listBoxHeight = menuRowCount * 22 - 2 + 8;
        int startY = 193 - listBoxHeight >> 1;
        int startX = 21;
        int revealFraction = 0;
        int rowY = startY;
        int rowH = listBoxHeight;
        if (phase == 14) {
            rowH = lerpScaled(0, listBoxHeight, 0);
            rowY = (208 - rowH >> 1) + 2;
        }
        drawButtonFrame(startX, rowY, 172 - 7, rowH, -1, 7 + 8 + 24);
        if (phase >= 15) {
            // From phase 15 on, font slots 2 and 3 are released.
            for (int k = 2; k < 4; k++) {
                fontGlyphImages[k] = null;
                fontObjects[k] = null;
            }
            drawAtTop(89, 9);
            if (phase == 15) {
                lerpScaled(-getExtentY(89, 9), startY, 0);
            }
        }
        if (phase >= 16) {
            int limit = menuRowCount;
            if (phase == 16) {
                // In phase 16, progress picks the row being revealed (200 per row) and its
                // fraction in 16.16; for example progress 450 gives row 2 at 16384 (0.25).
                limit = progress / 200;
                revealFraction = fixedDiv(progress % 200, 200);
            }
            int yPos = startY + 3 + 1;
            for (int i = 0; i < menuRowCount; i++) {
                int rowPos = yPos;
                // Earlier rows sit in place, the revealing row is offset by lerpScaled(-3, 0,
                // fraction), and later rows are not drawn yet.
                if (i == limit) {
                    rowPos = yPos + lerpScaled(-3, 0, revealFraction);
                } else if (i > limit) {
                    break;
                }
                short code2 = mainMenu[i + 5];
                // The highlighted row gets a box 2 pixels larger (anims 217 and 218), and code 44
                // uses its own box style in both cases.
                int isHighlighted = i == highlightedRow ? 1 : 0;
                TextBuffer glyphImg = textSlot(code2);
                int isSpecial = code2 == 44 ? 1 : 0;
                int yCur = rowPos;
                if (isHighlighted != 0) {
                    if (isSpecial != 0) {
                        drawTiledBox(startX + 3, yCur - 1, 159, 22, 218, 36 + 30 + 36);
                    } else {
                        drawTiledBox(startX + 3, yCur - 1, 159, 22, 217, 36 + 30 + 32);
                    }
                } else if (isSpecial != 0) {
                    drawTiledBox(startX + 4, yCur, 157, 20, 219, 36 + 30 + 28);
                } else {
                    drawTiledBox(startX + 4, yCur, 157, 20, 220, 36 + 30 + 24);
                }
                byte mA = lineHeights[0];
                byte mB = lineHeights[0];
                if (isHighlighted != 0 && mA != mB) {
                    yCur--;
                }
                drawSpriteAt(glyphImg, 0, 103, yCur + 10 + 2, 3);
                yPos += 22;
            }
        }
        if (phase >= 17) {
            int pos = 0;
            if (phase == 17) {
                // In phase 17 the softkeys are offset by 15 minus an eased fraction; later phases
                // draw them at 0.
                pos = 15 - lerpScaled(0, 15, revealFraction);
            }
            GameState.drawSoftKeyBarAt(pos);
        }
    }


    public static void showFlash() {
        drawFlashFrame(true);
    }


    /**
     * Scrolls the flash text left at 9830 per ms, starting from x 208. Once it has fully left,
     * flashIndex becomes -1, and the next call restarts it with text 7 from the right edge, so
     * each pass is followed by one update with no text.
     */
    public static void updateFlash(int elapsed) {
        if (flashIndex == -1) {
            flashIndex = 7;
            flashWidth = textWidthAt(7, 0);
            flashPos = 208 << 16;
            return;
        }
        if ((flashPos -= elapsed * 9830) < -(flashWidth << 16)) {
            flashIndex = -1;
        }
    }


    /**
     * With hidden set, only the background fill is drawn. Otherwise the section art and the flash
     * text are drawn too, at flashPos rounded down from 16.16.
     */
    public static void drawFlashFrame(boolean hidden) {
        if (hidden) {
            applyColor(77);
            fillBox(0, 0, 1 << 7 | 1 << 6 | 1 << 4, 1 << 7 | 1 << 6 | 1 << 4);
            return;
        }
        applyColor(77);
        fillBox(0, 0, 1 << 7 | 1 << 6 | 1 << 4, 1 << 7 | 1 << 6 | 1 << 4);
        drawSection(0, 0, 0, 1 << 7 | 1 << 6 | 1 << 4, 168);
        if (flashIndex != -1) {
            drawTextAt(flashIndex, 0, flashPos >> 16, 168, 1 << 4 | 1 << 2);
        }
    }


    /**
     * Sets up a 104 by 17 bar at (52, 95) with a 3-pixel border, 9-pixel steps and 11 as the last
     * step index; borderRgb becomes the border colour in barBorderColor.
     */
    public static void resetBar(int borderRgb) {
        barLastStep = 11;
        barX = 52;
        barY = 95;
        barWidth = 104;
        barHeight = 17;
        segmentWidth = 9;
        barStep = 0;
        barBorder = 3;
        barBorderColor = borderRgb;
        barOffset = 0;
        barFraction = 0;
    }


    /**
     * Each call, until barStep passes barLastStep, clears the screen, draws the border box in
     * barBorderColor grown by barBorder on every side, then fills barStep steps plus barFraction/32 of
     * a step in colour 0 and moves barStep on. For example, barStep 4 and barFraction 16 fill 36
     * + 4 = 40 pixels.
     */
    public static void drawBar(boolean invert) {
        if (barStep <= barLastStep) {
            clearScreen();
            drawTarget.setColor(barBorderColor);
            fillBox(barX - barBorder, barY - barBorder, barWidth + (barBorder + barBorder), barHeight + (barBorder + barBorder));
            drawTarget.setColor(0);
            int fillW = barStep * segmentWidth + segmentWidth * barFraction / 32;
            fillBox(barX, barY, fillW, barHeight);
            barStep++;
        }
    }


    /**
     * Fills the 208 by 208 area with one fixed background colour.
     */
    public static void clearScreen() {
        int color = 8428412;
        drawTarget.setColor(color);
        fillBox(0, 0, 1 << 7 | 1 << 6 | 1 << 4, 1 << 7 | 1 << 6 | 1 << 4);
    }


    public static int signum(int v) {
        if (v > 0) {
            return 1;
        }
        if (v < 0) {
            return -1;
        }
        return 0;
    }


    /**
     * Bounds v to the range lo to hi; if lo is greater than hi, lo is returned.
     */
    public static int clamp(int v, int lo, int hi) {
        return Math.max(lo, Math.min(hi, v));
    }


    /**
     * 16.16 multiply through a long, so the full product cannot overflow before the shift; for
     * example 98304 (1.5) times 131072 (2.0) gives 196608 (3.0).
     */
    public static int fixedMul(int a, int b) {
        return (int) ((long) a * (long) b >> 16);
    }


    /**
     * 16.16 divide with a widened and shifted dividend, which keeps the fraction; for example
     * 65536 / 262144 gives 16384 (0.25). A zero b throws ArithmeticException.
     */
    public static int fixedDiv(int a, int b) {
        return (int) (((long) a << 16) / (long) b);
    }


    /**
     * Squares the components in long and passes their sum, shifted down 16 bits, to fixedSqrt;
     * updateScroll uses the result as the length of (x, y).
     */
    private static int distanceFixed(int x, int y) {
        long xx = x;
        long yy = y;
        return fixedSqrt((int) (xx * xx + yy * yy >> 16));
    }

    /*
     * Provides 16.16 fixed-point math helpers, loads fonts and images (including recolouring the
     * palette of indexed PNG data), picks the UI language, and builds and draws localized text. Text
     * is fetched by numeric slot through textSlot. Negative ids return one of ten stored arrow slots.
     * Other ids fill the next of ten rotating buffers, so the returned text only stays intact until
     * ten more fetches. Composite strings are built in a 25-entry pool through nextTextBuffer and the
     * append methods, which all write into appendTarget. Wrapped text for drawMessage is cached per line
     * index in arrays made by initWrapCaches, and applyLocale invalidates that cache; initFonts loads
     * the font objects that every drawing method selects.
     */


    private static byte[] rawData;

    private static int scratchValue;

    private static short stateFlags = 0;

    public static int selectedCount;

    public static int displayMode;

    private static int drawMode;

    public static int eventCode;

    public static boolean soundOn;

    public static boolean vibrationOn;

    private static Animator panelB;

    private static Animator panelC;

    private static TextBuffer[] labelTexts;

    private static short[] lineBreaks;

    public static int counter = 0;

    /**
     * Exact results for the lowest inputs: arcCos reads arcCosLowEnd[x + 65535] for x from -65535
     * to -65531.
     */
    private static final int[] arcCosLowEnd = {205525, 205375, 205260, 205163, 205077};

    /**
     * Exact results for the highest inputs: arcCos reads arcCosHighEnd[65535 - x] for x from 65535
     * down to 65531.
     */
    private static final int[] arcCosHighEnd = {270, 512, 627, 724, 809};

    /**
     * CRC lookup table filled by buildCrcTable and read when loadRecoloredImage rewrites a palette
     * chunk's checksum.
     */
    private static int[] pngCrcTable;

    private static String[] fontImageNames = {"fnt0.png", "fnt1.png", "fnt2.png", "fnt3.png"};

    private static Image[] fontGlyphImages;

    private static int languageCount;

    /**
     * Position (0..9) of the next rotating buffer that textSlot hands out from rotatingTexts.
     */
    private static int bufferCursor;

    /**
     * Rotating text buffers used by textSlot; the modulo 10 there requires at least ten entries.
     */
    public static TextBuffer[] rotatingTexts;

    /**
     * Slots read by textSlot for ids -12..-3 (id + 12 gives index 0..9), written by concatSlots,
     * storeSlot and the build methods.
     */
    private static TextBuffer[] storedTexts = new TextBuffer[10];

    /**
     * Two-element scratch array handed to formatAll; buildHudSlot and buildArrowPair share it and
     * fill it just before each use.
     */
    private static TextBuffer[] twoFormatArgs = new TextBuffer[2];

    private static TextBuffer[] threeFormatArgs = new TextBuffer[3];

    /**
     * Buffer that appendSlot, appendSprite, appendInt and appendTime write into; nextTextBuffer
     * sets it.
     */
    private static TextBuffer appendTarget;

    public static TextBuffer[] textPool;

    private static int poolCursor;

    /**
     * Wrap result of layoutMessage; element 0 is the value layoutMessage returns.
     */
    private static short[] messageLayout;

    private static TextBuffer messageText;

    /**
     * Per line index wrap results for drawMessage; element 0 of each row is treated as the line count
     * when centring vertically.
     */
    private static short[][] lineLayouts;

    private static TextBuffer[] lineTexts;

    /**
     * Cache keys for drawMessage: the message id and wrap width last wrapped for each line index,
     * reset to -1 by applyLocale.
     */
    private static short[] lineMessageIds;

    private static short[] lineWrapWidths;

	/**
	 * Per-slot caches for drawSlot and setSlot: slot 0 is the list title and slot n is visible row
	 * n - 1, so row + 1 must stay below 22.
	 */
    private static TextBuffer[] slotTexts = new TextBuffer[22];

    private static int[] indexTable = {16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30};

    public static Actor activeFont;

    private static int activeState;


    /**
     * Folds the angle back by whole multiples of 411775 once it leaves -205887..205887, always
     * removing at least one multiple; e.g. 300000 / 411775 is 0, so max gives 1 and the result is
     * 300000 - 411775 = -111775.
     */
    private static int normalizeAngle(int angle) {
        if (angle > 205887) {
            angle -= Math.max(1, angle / 411775) * 411775;
        } else if (angle < -205887) {
            angle += Math.max(1, -angle / 411775) * 411775;
        }
        return angle;
    }


    /**
     * Inputs at or beyond ±65536 return fixed ends (205887 or 0), the five inputs nearest each end
     * come from tables, and everything else is computed.
     */
    private static int arcCos(int x) {
        int smallAngleCorrection;
        if (x <= -65536) {
            return 205887;
        } else if (x + 65535 < arcCosLowEnd.length) {
            return arcCosLowEnd[x + 65535];
        } else if (x >= 65536) {
            return 0;
        } else if (65535 - x < arcCosHighEnd.length) {
            return arcCosHighEnd[65535 - x];
        } else {
            long xSquared = (long) x * (long) x;
            // For large |x| the series converges poorly, so the input is rewritten as (65536² -
            // x²) >> 16 with rounding, passed through fixedSqrt, and the recursive result is
            // subtracted from or added to 102944.
            if (x > 46661) {
                return 102944 - arcCos(fixedSqrt((int) (4294967296L - xSquared + 32768L >> 16)));
            }
            if (x < -46661) {
                return 102944 + arcCos(fixedSqrt((int) (4294967296L - xSquared + 32768L >> 16)));
            }
            // odd power series in 16.16 fixed point
            int squared = (int) (xSquared + 32768L >> 16);
            int cube = fixedMul(x, squared);
            // Sum of -x and the x³, x⁵ and x⁷ terms, each scaled by its fixed coefficient; 102944
            // is added at the end.
            smallAngleCorrection = -x - fixedMul(10923, cube);
            int fifth = fixedMul(cube, squared);
            smallAngleCorrection = smallAngleCorrection - fixedMul(4915, fifth) - fixedMul(2926, fixedMul(fifth, squared));
            return smallAngleCorrection + 102944;
        }
    }


    /**
     * Returns fixed answers on the axes and otherwise feeds |xComponent| divided by
     * distanceFixed(yComponent, xComponent) to arcCos, then fixes the sign or offset by quadrant. For
     * example, yComponent = 0 and xComponent < 0 gives 205887, and xComponent = 0 and yComponent < 0
     * gives -102944.
     */
    private static int arcTan2(int yComponent, int xComponent) {
        if (yComponent == 0) {
            if (xComponent < 0) {
                return 205887;
            } else {
                return 0;
            }
        }
        if (xComponent == 0) {
            if (yComponent < 0) {
                return -102944;
            } else {
                return 102944;
            }
        }
        int distance;

        distance = distanceFixed(yComponent, xComponent);
        int absXComponent = xComponent < 0 ? -xComponent : xComponent;
        // A zero distance skips the division so fixedDiv is never called with a zero divisor.
        int value = arcCos(distance > 0 ? fixedDiv(absXComponent, distance) : absXComponent);
        if (yComponent < 0 && xComponent < 0) {
            value -= 205887;
        } else if (yComponent < 0 && xComponent > 0) {
            value = -value;
        } else if (yComponent > 0 && xComponent < 0) {
            value = 205887 - value;
        }

        return value;
    }


    /**
     * Computes the value whose fixed-point square matches the input. Negative
     * input gives 0, small input is read from sqrtTable, and the rest is found by bisection.
     */
    private static int fixedSqrt(int value) {
        if (value < 0) {
            return 0;
        }
        if (value < sqrtTableLength) {
            return sqrtTable[value];
        }
        int clipped = value;
        // Pre-scaling keeps the bisection in a workable range: small inputs are multiplied by 4
        // and huge ones divided by 4, and the result is halved or doubled afterwards to match.
        if (value < sqrtTableMax) {
            clipped = value << 2;
        } else if (value > 4194304) {
            clipped = value >> 2;
        }
        int high;

        int result;
        // Inputs just around 65536 skip bisection and use the average of the input and 65536 as
        // the answer.
        if (clipped > 65200 && clipped < 65800) {
            result = clipped + 65536 >> 1;
        } else {
            high = (clipped >> 3) + 131072;
            // The upper bound is capped at 8388608 so fixedMul(result, result) stays within int
            // range during the search.
            if (high > 8388608) {
                high = 8388608;
            }
            int low = sqrtTableMax;
            result = high + low >> 1;
            // bisection on result * result
            for (int k = 0; k < 13; k++) {
                if (fixedMul(result, result) > clipped) {
                    high = result;
                } else {
                    low = result;
                }
                result = high + low >> 1;
            }
        }
        if (value < sqrtTableMax) {
            result >>= 1;
        } else if (value > 4194304) {
            result <<= 1;
        }

        return result;
    }


    /**
     * Returns 0 below edge1, 65536 (1.0) from edge2 on, and 3t² - 2t³ for the normalized t in
     * between. For example, a midpoint x gives t = 32768, t² = 16384, so 49152 - 2 * 8192 = 32768.
     */
    public static int smoothStep(int edge1, int edge2, int x) {
        if (x < edge1) {
            return 0;
        }
        if (x >= edge2) {
            return 65536;
        }

        x = fixedDiv(x - edge1, edge2 - edge1);
        int x2 = fixedMul(x, x);

        // Both products use fixedMul on the 16.16 value t, so no extra shift is needed.
        return (3 * x2) + (-2 * fixedMul(x2, x));
    }


    /**
     * Moves value toward scale by factor (16.16) of the distance, clamping the step to between 0
     * and the full range.
     */
    private static int lerpScaled(int value, int scale, int factor) {
        int range = scale - value;
        return value + clamp(fixedMul(factor, range), 0, range);
    }


    /**
     * Builds the 256-entry reflected CRC-32 table with polynomial 0xedb88320, the checksum PNG
     * chunks use; it must run before loadRecoloredImage, which reads pngCrcTable without checking it.
     */
    public static void buildCrcTable() {
        pngCrcTable = new int[256];
        for (int i = 0; i <= 255; i++) {
            int r = i;
            for (int j = 8; j > 0; j--) {
                if ((r & 1) != 0) {
                    r = (r >>> 1) ^ 0xedb88320;
                } else {
                    r >>>= 1;
                }
            }
            pngCrcTable[i] = r;
        }
    }


    /**
     * Loads the image named at imageFileNames[index]; any Throwable, including missing files or
     * out-of-memory, yields null instead.
     */
    public static Image loadImageAt(int index) {
        Image sprite;
        try {
            sprite = loadImage(imageFileNames[index], "");
        } catch (Throwable e) {
            return null;
        }
        return sprite;
    }


    public static boolean openResourceAt(int index) {
        boolean hasSprite;
        hasSprite = openResource(imageFileNames[index]);
        return hasSprite;
    }


    /**
     * Recolours an indexed PNG by editing its palette bytes before decoding: each from[i] colour
     * found in the palette is replaced by to[i]. It returns null if the signature is wrong, the
     * image is not 4- or 8-bit indexed, or decoding fails.
     */
    private static Image loadRecoloredImage(int index, int[] from, int[] to) {
        byte[] data = loadResource(imageFileNames[index]);
        // Compares the eight-byte PNG file signature; any mismatch rejects the data.
        if (((0xff & data[0]) != 137) || ((0xff & data[1]) != 80) || ((0xff & data[2]) != 78) || ((0xff & data[3]) != 71) || ((0xff & data[4]) != 13) || ((0xff & data[5]) != 10) || ((0xff & data[6]) != 26) || ((0xff & data[7]) != 10)) {
            return null;
        }
        int ihdrLength = (((int) data[8] & 0xff) << 24) |
                        (((int) data[9] & 0xff) << 16) |
                        (((int) data[10] & 0xff) << 8) |
                        (((int) data[11] & 0xff));
        int ihdrType = (((int) data[12] & 0xff) << 24) |
                        (((int) data[13] & 0xff) << 16) |
                        (((int) data[14] & 0xff) << 8) |
                        (((int) data[15] & 0xff));
        byte bitDepth = 0;
        byte colourType = 0;
        if (ihdrLength > 0 && ihdrType == 1229472850) { // IHDR chunk
            // Offsets 24 and 25 are the IHDR bit depth and colour type: the 8-byte signature and
            // 8-byte chunk header come first, followed by 4-byte width and 4-byte height.
            bitDepth = data[24];
            colourType = data[25];
        }
        if (!(bitDepth == 4 || bitDepth == 8) || colourType != 3) { // only indexed-colour images
            return null;
        }

        int offset = 0;
        int length = 0;
        int idx = 8;
        int size = data.length;
        int chunkLength;
        // Walks chunks starting after the signature; each chunk takes its data length plus 12
        // bytes for length, type and CRC. If no palette is found, offset and length stay 0, so
        // nothing is recoloured and no CRC is written.
        do {
            chunkLength = (((int) data[idx] & 0xff) << 24) |
                     (((int) data[idx + 1] & 0xff) << 16) |
                     (((int) data[idx + 2] & 0xff) << 8) |
                     (((int) data[idx + 3] & 0xff));
            if (((((int) data[idx + 4] & 0xff) << 24) |
                    (((int) data[idx + 5] & 0xff) << 16) |
                    (((int) data[idx + 6] & 0xff) << 8) |
                    (((int) data[idx + 7] & 0xff)))
                    == 1347179589) { // look for palette PNG chunk
                offset = idx;
                length = chunkLength;
                break;
            }
        } while ((idx += chunkLength + 12) < size);

        int entries = length / 3;
        for (int i = 0; i < from.length; i++) {
            // 0xff00ff entries in from are skipped and never matched. Later from entries can match
            // palette colours that earlier entries already rewrote, because replacements happen in
            // place.
            if (from[i] != 0xff00ff) {
                // For example, from[i] = 0x336699 splits into r 0x33, g 0x66, b 0x99 and is
                // compared against each 3-byte palette entry.
                int cR = (from[i] >> 16) & 0xff;
                int cG = (from[i] >> 8) & 0xff;
                int cB = from[i] & 0xff;
                int pos = offset + 8;
                for (int j = 0; j < entries; j++) {
                    int r = ((int) data[pos] & 0xff);
                    int g = ((int) data[pos + 1] & 0xff);
                    int b = ((int) data[pos + 2] & 0xff);
                    if ((r == cR) && (g == cG) && (b == cB)) {
                        int nR = (to[i] >> 16) & 0xff;
                        int nG = (to[i] >> 8) & 0xff;
                        int nB = to[i] & 0xff;
                        data[pos] = (byte) nR;
                        data[pos + 1] = (byte) nG;
                        data[pos + 2] = (byte) nB;
                    }
                    pos += 3; // next palette entry
                }
            }
        }
        if (offset > 0) {
            // recompute the palette chunk's CRC over its type and data
            int crcStart = offset + 4;
            int crc = 0xffffffff;
            // The CRC covers the 4 type bytes plus the chunk data (length + 4 bytes from offset +
            // 4), and is stored big-endian right after the data; without this the edited chunk
            // would fail its checksum.
            for (int i = crcStart; i < crcStart + length + 4; i++) {
                crc = (crc >>> 8) ^ pngCrcTable[(0xff & data[i]) ^ (crc & 0xff)];
            }
            crc = ~crc;
            idx = offset + length + 8;
            data[idx + 0] = (byte) (crc >> 24);
            data[idx + 1] = (byte) (crc >>> 16);
            data[idx + 2] = (byte) (crc >>> 8);
            data[idx + 3] = (byte) (crc);
        }
        try {
            Image build = Image.createImage(data, 0, size);
            if (build == null) {
                return null;
            }
            return build;
        } catch (Exception e) {
            return null;
        }
    }


    /**
     * Wraps the decimal form of i in a new TextBuffer.
     */
    public static TextBuffer intToText(int i) {
        return new TextBuffer(Integer.toString(i));
    }


    private static short[] wrapLines(TextBuffer source, short[] dest, int maxLineWidth) {
        // Delegates wrapping to Archive.wrapText with 124 as the last argument; callers store the
        // returned array because it may differ from dest.
        return Archive.wrapText(source, dest, maxLineWidth, (short) 124);
    }


    private static void drawWrappedLines(TextBuffer text, short[] wrapLayout, int firstShownLine, int shownLineCount, int textLeft, int topY,    int textAnchor) {
        // Passes every argument straight through in order to Archive.drawWrappedText.
        Archive.drawWrappedText(text, wrapLayout, firstShownLine, shownLineCount, textLeft, topY, textAnchor);
    }


    public static TextBuffer textOf(String source) {
        return new TextBuffer(source);
    }


    /**
     * Maps a lowercase two-letter language code to locale index 0..4, or -1 if unknown; callers
     * lowercase and trim before calling.
     */
    private static int localeIndexOf(String code) {
        if (code.equals("en")) return 0;
        if (code.equals("fr")) return 1;
        if (code.equals("de")) return 2;
        if (code.equals("es")) return 3;
        if (code.equals("it")) return 4;
        return -1;
    }


    /**
     * A native locale of 0..4 wins outright. Otherwise the Force-Locale property decides: "menu"
     * returns -1, "auto-xx" prefers the device language when it is known and falls back to xx, and
     * a plain code is used as given. With no usable forced value, the device language from
     * microedition.locale (first two letters) is used.
     */
    private static int resolveLocale(int nativeLocale) {
        if (nativeLocale >= 0 && nativeLocale <= 4) {
            return nativeLocale;
        }
        int forcedLocale = -1;
        int userLocale = -1;
        try {
            String forced = ((MIDlet) SDKMIDlet.a).getAppProperty("Force-Locale");
            if (forced != null) {
                forced = forced.toLowerCase().trim();
            }
            if (forced == null || forced.length() < 2) {
                forcedLocale = -1;
            } else if (forced.equals("menu")) {
                return -1;
            } else if (forced.startsWith("auto-")) {
                // For example, Force-Locale "auto-de" with microedition.locale "fr-FR" gives
                // userLocale 2 and carrierLocale 1, so the device's 1 is chosen below.
                userLocale = localeIndexOf(forced.substring(5).toLowerCase().trim());
            } else {
                forcedLocale = localeIndexOf(forced);
            }
            String carrier = System.getProperty("microedition.locale");
            if (carrier != null) {
                carrier = carrier.toLowerCase().trim();
            }
            if (carrier != null && carrier.length() > 2) {
                carrier = carrier.substring(0, 2);
            }
            int carrierLocale;
            if (carrier == null) {
                carrierLocale = -1;
            } else {
                carrierLocale = localeIndexOf(carrier);
            }
            if (userLocale >= 0) {
                if (carrierLocale == -1) {
                    forcedLocale = userLocale;
                } else {
                    forcedLocale = carrierLocale;
                }
            }
            if (forcedLocale == -1) {
                forcedLocale = carrierLocale;
            }
        } catch (Exception ignore) {
        }
        return forcedLocale;
    }


    /**
     * Reads the header, resolves the language, loads font images and font objects for ids 0, 2 and
     * 3, then applies the locale and caches per-font metrics. A negative resolved locale still
     * loads texts for index 0, but GameState.savedLanguage is set back to the negative value afterwards.
     */
    public static void initFonts() {
        languageCount = Archive.readHeader(loadResource("hdr"));
        int locale;
        int resolvedLocale = locale = resolveLocale(GameState.savedLanguage);
        if (locale < 0) {
            locale = 0;
        }
        fontObjects = new Object[4];
        fontGlyphImages = new Image[4];
        for (int i = 0; i < 4; i++) {
            if (i == 1) {
                continue;
            }
            fontGlyphImages[i] = loadImage(fontImageNames[i], "");
        }
        for (int i = 0; i < 4; i++) {
            if (i == 1) {
                continue;
            }
            byte[] code = loadResource(fontFiles[i]);
            fontObjects[i] = Archive.createFont(fontGlyphImages[i], code);
        }
        // Called after all font images and objects are built, before the locale texts are loaded.
        collectGarbage();
        applyLocale(locale);
        GameState.savedLanguage = resolvedLocale;
        glyphOffsets = new byte[4];
        lineHeights = new byte[4];
        // Counts down from 3 to 0 and skips the null slot 1; each metric is truncated to a byte.
        for (int i = 4; --i >= 0;) {
            if (fontObjects[i] != null) {
                Archive.selectFont(fontObjects[i]);
                glyphOffsets[i] = (byte) Archive.getGlyphOffset();
                lineHeights[i] = (byte) Archive.getLineHeight();
            }
        }
    }


    /**
     * Switches the language and reloads texts, then resets every text cache so stale translations
     * are rebuilt. lineMessageIds and lineWrapWidths become -1, so the next drawMessage for any index wraps
     * again; slotIds and slotTexts are cleared as well.
     */
    private static void applyLocale(int localeIndex) {
        GameState.savedLanguage = localeIndex;
        Archive.setLanguage(localeIndex);
        Archive.loadTexts(1);
        fillShorts(lineMessageIds, -1);
        fillShorts(lineWrapWidths, -1);
        clearSlots(lineTexts, null);
        messageText = null;
        fillInts(slotIds, -1);
        clearSlots(slotTexts, null);
    }


    /**
     * Slot -1 means no text, and nothing is drawn.
     */
    public static void drawTextAt(int textSlot, int fontId, int x, int y, int alignment) {
        if (textSlot == -1) {
            return;
        }
        TextBuffer text = textSlot(textSlot);
        Archive.selectFont(fontObjects[fontId]);
        drawSpriteAt(text, fontId, x, y, alignment);
    }


    /**
     * If alignment has bit 2 set, y is moved up by half of (line height minus line gap), and bit 2
     * is swapped for 0x10 before drawing. For example, line height 14 and gap 2 move y up by 6.
     */
    public static void drawSpriteAt(TextBuffer sprite, int fontId, int x, int y, int alignment) {
        if (sprite == null) {
            return;
        }
        Archive.selectFont(fontObjects[fontId]);
        if ((alignment & 2) != 0) {
            y -= Archive.getLineHeight() - Archive.getLineGap() >> 1;
            alignment = alignment ^ 2 | 0x10;
        }
        Archive.drawText(sprite, x, y, alignment);
    }


    /**
     * Ids below -2 return the stored arrow slot (id + 12, so -12 gives index 0 and -3 gives index
     * 9) without copying. All other ids fill the next rotating buffer, using system texts for ids
     * up to 3 and Archive.copyText above that. Callers that keep the result must copy it before
     * ten more calls.
     */
    public static TextBuffer textSlot(int textSlot) {
        TextBuffer slot;
        if (textSlot < -2) {
            slot = storedTexts[textSlot + 12];
        } else {
            slot = rotatingTexts[bufferCursor];
            bufferCursor = (bufferCursor + 1) % 10;
            if (textSlot <= 3) {
                Archive.copySystemText(Archive.getSystemTexts(), textSlot, slot);
            } else {
                Archive.getText(textSlot, slot);
            }
        }
        return slot;
    }


    public static int textWidthAt(int textSlot, int fontId) {
        Archive.selectFont(fontObjects[fontId]);
        return Archive.getTextWidth(textSlot(textSlot));
    }


    public static int widthOf(TextBuffer text, int fontId) {
        Archive.selectFont(fontObjects[fontId]);
        return Archive.getTextWidth(text);
    }


    /**
     * Stores srcA formatted with srcB into the arrow slot that textSlot(destIndex) later returns,
     * so destIndex must be in -12..-3.
     */
    public static void concatSlots(int destIndex, int srcA, int srcB) {
        TextBuffer text = textSlot(srcA);
        storedTexts[destIndex + 12] = text.format(textSlot(srcB));
    }


    public static void buildHudSlot(int destIndex, int uiId, int srcA, int srcB) {
        // Text 333 is fetched first and the two arguments after it; each fetch takes a different
        // rotating buffer, so none overwrites another. The result always goes to storedTexts[0],
        // which textSlot(-12) returns.
        TextBuffer base = textSlot(333);
        twoFormatArgs[0] = textSlot(srcA);
        twoFormatArgs[1] = textSlot(srcB);
        storedTexts[0] = base.formatAll(twoFormatArgs);
    }


    public static void mergeArrowSlot(int uiId, int textSlot, TextBuffer image) {
        TextBuffer text = textSlot(textSlot);
        storedTexts[uiId + 12] = text.format(image);
    }


    public static void buildArrowPair(int uiId, int textSlot, TextBuffer imageA, TextBuffer imageB) {
        // Formats text 134 with both images and always stores the result in storedTexts[2], which
        // textSlot(-10) returns.
        TextBuffer label = textSlot(134);
        twoFormatArgs[0] = imageA;
        twoFormatArgs[1] = imageB;
        storedTexts[2] = label.formatAll(twoFormatArgs);
    }


    /**
     * Uses the three-element threeFormatArgs as scratch for formatAll and always stores the result in
     * storedTexts[1], which textSlot(-11) returns.
     */
    public static void buildArrowTriple(int uiId, int textSlot, TextBuffer imageA, TextBuffer imageB, TextBuffer imageC) {
        TextBuffer text = textSlot(textSlot);
        threeFormatArgs[0] = imageA;
        threeFormatArgs[1] = imageB;
        threeFormatArgs[2] = imageC;
        storedTexts[1] = text.formatAll(threeFormatArgs);
    }


    public static void storeSlot(int uiId, TextBuffer image) {
        // Stores the reference as-is, so later changes to image show through textSlot(uiId).
        storedTexts[uiId + 12] = image;
    }


    /**
     * Pre-increments the cursor, so starting from 0 the first call hands out entry 1. After 25
     * calls a buffer is cleared and reused.
     */
    public static TextBuffer nextTextBuffer() {
        if (++poolCursor >= 25) {
            poolCursor = 0;
        }
        appendTarget = textPool[poolCursor];
        appendTarget.setLength(0);
        return appendTarget;
    }


    public static void appendSlot(int textSlot) {
        appendTarget.append(textSlot(textSlot));
    }


    public static void appendSprite(TextBuffer image) {
        appendTarget.append(image);
    }


    /**
     * Appends value in decimal to appendTarget, adding '-' for negatives. It divides by powers of
     * ten from 10⁹ down and skips leading zeros. For example, 407 produces nothing until div 100
     * gives '4', then div 10 gives '0' (kept because leading is set) and div 1 gives '7'.
     */
    public static void appendInt(int value) {
        int len = appendTarget.length();
        if (value == 0) {
            appendTarget.setLength(len + 1);
            appendTarget.setCharAt(len, '0');
        } else {
            if (value < 0) {
                appendTarget.setLength(len + 1);
                appendTarget.setCharAt(len++, '-');
                value = -value;
            }
            int div = 1000000000;
            boolean leading = false;
            while (div > 0) {
                int quot = value / div;
                if (quot != 0 || leading) {
                    leading = true;
                    appendTarget.setLength(len + 1);
                    appendTarget.setCharAt(len++, (char) (quot + 48));
                }
                value -= quot * div;
                div /= 10;
            }
        }
    }


    /**
     * Builds the magnitude with separators in a fresh pool buffer, wraps it with format text 11,
     * and appends an optional "-" and the result to the caller's buffer. It then restores
     * appendTarget and poolCursor, so the next nextTextBuffer hands out the same pool entry again.
     */
    public static void appendSigned(int value) {
        int savedCursor = poolCursor;
        TextBuffer savedBuffer = appendTarget;
        TextBuffer digits = nextTextBuffer();
        int magnitude = Math.abs(value);
        int len = appendTarget.length();
        if (magnitude == 0) {
            appendTarget.setLength(len + 1);
            appendTarget.setCharAt(len, '0');
        } else {
            // Math.abs leaves Integer.MIN_VALUE negative, and that is the only input that reaches
            // this branch.
            if (magnitude < 0) {
                appendTarget.setLength(len + 1);
                appendTarget.setCharAt(len++, '-');
                magnitude = -magnitude;
            }
            int div = 1000000000;
            boolean leading = false;
            while (div > 0) {
                int quot = magnitude / div;
                if (quot != 0 || leading) {
                    leading = true;
                    appendTarget.setLength(len + 1);
                    appendTarget.setCharAt(len++, (char) (quot + 48));
                    // thousands separator
                    if (div == 1000000000 || div == 1000000 || div == 1000) {
                        appendTarget.append(textSlot(12));
                        len = appendTarget.length();
                    }
                }
                magnitude -= quot * div;
                div /= 10;
            }
        }
        TextBuffer group = textSlot(11);
        TextBuffer combined = group.format(digits);
        if (value < 0) {
            savedBuffer.append(textOf("-"));
        }
        savedBuffer.append(combined);
        appendTarget = savedBuffer;
        poolCursor = savedCursor;
    }


    /**
     * Appends mm:ss as exactly five characters; e.g. 125 gives 2 minutes 5 seconds, so "02:05".
     * Two minute digits only hold inputs below 6000 seconds.
     */
    public static void appendTime(int seconds) {
        int mins = seconds / 60;
        int secs = seconds % 60;
        int len = appendTarget.length();
        appendTarget.setLength(len + 5);
        appendTarget.setCharAt(len, (char) (48 + mins / 10));
        appendTarget.setCharAt(len + 1, (char) (48 + mins % 10));
        appendTarget.setCharAt(len + 2, ':');
        appendTarget.setCharAt(len + 3, (char) (48 + secs / 10));
        appendTarget.setCharAt(len + 4, (char) (48 + secs % 10));
    }


    /**
     * Allocates the wrap caches: drawMessage line indexes must be below 20, and applyLocale resets
     * these arrays.
     */
    public static void initWrapCaches() {
        messageLayout = new short[255];
        messageLayout[0] = 0;
        lineLayouts = new short[20][10];
        for (int i = 0; i < 20; i++) {
            lineLayouts[i][0] = 0;
        }
        lineTexts = new TextBuffer[20];
        lineMessageIds = new short[20];
        lineWrapWidths = new short[20];
    }


    /**
     * Formats message messageIndex and wraps it to maxWidth in font 0 without drawing, returning
     * element 0 of the wrap result. Font 0 is selected before the -1 check, so it stays selected
     * even when 0 is returned.
     */
    public static int layoutMessage(int messageIndex, int centeredX, int maxWidth) {
        Archive.selectFont(fontObjects[0]);
        if (messageIndex == -1) {
            return 0;
        }
        // The copy keeps the message stable while further textSlot calls rotate through the shared
        // buffers during formatting.
        messageText = textSlot(messageIndex).copy();
        if (messageIndex == 71) {
            messageText = messageText.formatWithString(SDKMIDlet.a("MIDlet-Version"));
        }
        if (activeState == 0) {
            if (Engine.isRecordShown() && GameState.getRoundState() == 60) {
                if (messageIndex == 826) {
                    TextBuffer[] currentRecordTexts = new TextBuffer[2];
                    currentRecordTexts[0] = GameState.currentRecord.getPrimaryText();
                    currentRecordTexts[1] = GameState.currentRecord.getSecondaryText();
                    messageText = messageText.formatAll(currentRecordTexts);
                } else if (messageIndex == 827) {
                    messageText = messageText.format(GameState.currentRecord.getPrimaryText());
                } else if (messageIndex == 828) {
                    messageText = messageText.format(GameState.currentRecord.getSecondaryText());
                }
            }
            if (Engine.isSceneShown()) {
                int opponentVariant;
                // With no opponent the variant defaults to 8. Variants other than 8, 9, 11 and
                // 12 leave the message unformatted.
                if (activeTarget != null) {
                    opponentVariant = activeTarget.getVariant();
                } else {
                    opponentVariant = 8;
                }
                if (messageIndex != 733 && messageIndex != 734) {
                    // Messages 738 to 743 take only the variant text (8 to 822, 9 to 823, 11 to
                    // 821, 12 to 824). Messages 733 and 734 also get encounterPrice as the second
                    // argument.
                    if (messageIndex == 738 || messageIndex == 739 || messageIndex == 740 || messageIndex == 741 || messageIndex == 742 || messageIndex == 743) {
                        switch (opponentVariant) {
                            case 8:
                                messageText = messageText.format(textSlot(822));
                                break;
                            case 9:
                                messageText = messageText.format(textSlot(823));
                                break;
                            case 11:
                                messageText = messageText.format(textSlot(821));
                                break;
                            case 12:
                                messageText = messageText.format(textSlot(824));
                                break;
                            default:
                                break;
                        }
                    }
                } else {
                    TextBuffer[] variantArgs = new TextBuffer[2];
                    variantArgs[1] = intToText(encounterPrice);
                    switch (opponentVariant) {
                        case 8:
                            variantArgs[0] = textSlot(822);
                            messageText = messageText.formatAll(variantArgs);
                            break;
                        case 9:
                            variantArgs[0] = textSlot(823);
                            messageText = messageText.formatAll(variantArgs);
                            break;
                        case 11:
                            variantArgs[0] = textSlot(821);
                            messageText = messageText.formatAll(variantArgs);
                            break;
                        case 12:
                            variantArgs[0] = textSlot(824);
                            messageText = messageText.formatAll(variantArgs);
                            break;
                        default:
                            break;
                    }
                }
            }
        }
        messageLayout = wrapLines(messageText, messageLayout, maxWidth);
        return messageLayout[0];
    }


    /**
     * Keeps one wrapped message per line index and wraps again only when the message id or width
     * differs from the cached key. If bit 2 of alignment is set, y moves up by half the block
     * height; e.g. line height 12 and 3 lines move it up 18.
     */
    public static void drawMessage(int index, int messageIndex, int centeredX, int maxLineWidth, int x, int y, int alignment) {
        if (messageIndex != lineMessageIds[index] || maxLineWidth != lineWrapWidths[index]) {
            Archive.selectFont(fontObjects[0]);
            lineMessageIds[index] = (short) messageIndex;
            lineWrapWidths[index] = (short) maxLineWidth;
            if (messageIndex != -1) {
                // The copy keeps the cached text intact after textSlot's rotating buffer is
                // reused.
                lineTexts[index] = textSlot(messageIndex).copy();
                lineLayouts[index] = wrapLines(lineTexts[index], lineLayouts[index], maxLineWidth);
            }
            lineMessageIds[index] = (short) messageIndex;
            lineWrapWidths[index] = (short) maxLineWidth;
        }
        Archive.selectFont(fontObjects[0]);
        if ((alignment & 2) > 0) {
            y -= (Archive.getLineHeight() * lineLayouts[index][0] >> 1);
            alignment = alignment ^ 2 | 0x10;
        }
        drawWrappedLines(lineTexts[index], lineLayouts[index], 1, lineLayouts[index][0], x, y, alignment);
    }


    public static void drawCentered(int textSlot, int x, int y, int width) {
        // Draws the slot's text in font 0 within width starting at x.
        drawTruncated(textSlot(textSlot), 0, x, y, width, 17);
    }


    /**
     * Text that fits is centred at x + width / 2. Wider text is drawn left-aligned inside a clip
     * narrowed by the width of text 7, and text 7 is then drawn right-aligned at x + width. For
     * example, width 100 with text 7 12 wide clips the main text to 88.
     */
    private static void drawTruncated(TextBuffer text, int paddingX, int x, int y, int width, int alignment) {
        int textWidth = widthOf(text, 0);
        if (textWidth <= width) {
            drawSpriteAt(text, 0, x + (width >> 1), y, 17);
            return;
        }
        // too wide: clip the text and draw text 7 at the right edge
        int prevRefX = drawTarget.getClipX();
        int prevRefY = drawTarget.getClipY();
        int prevWidth = drawTarget.getClipWidth();
        int prevHeight = drawTarget.getClipHeight();
        int suffixWidth = textWidthAt(7, 0);
        // Only the horizontal extent changes; the previous clip's top and height are kept, and the
        // clip is restored right after so later drawing is not cut off.
        setClipRect(x, prevRefY, width - suffixWidth, prevHeight);
        drawSpriteAt(text, 0, x, y, 20);
        setClipRect(prevRefX, prevRefY, prevWidth, prevHeight);
        drawTextAt(7, 0, x + width, y, 24);
    }

    /*
     * Lays out and draws screen content in a 208-pixel-wide area from sections, which are flat arrays
     * of (type, value) pairs fetched through GameState.sectionData. It also runs up to 22 slots of text
     * that scrolls sideways when too wide. drawSection first measures a section, then draws it, giving
     * weighted items (spacers, lists, nested sections) whatever height the fixed items leave free.
     * layoutItem handles one pair and passes the running position to the next one through the shared
     * bounds array. initLayout must run after lineHeights is loaded and before any layout or
     * scroll-arrow call. advanceSlotTimers moves the slot timers forward each frame, and drawSlot
     * reads them.
     */

   private static TextBuffer blockText;

   private static short[] textBuffer;

   private static short[] auxValues;

   /**
    * Shared bounds for the layout code: indices 0 to 3 hold x, y, width and height, and index 4
    * holds the current item's value. Nested sections (type 29) write through this same array, so
    * layoutItem copies every input into locals before it changes anything.
    */
   private static int[] layoutScratch = new int[6];

	/**
	 * Entry k is what resolveLabel returns for id -13 - k, so ids -13 to -23 map onto it.
	 */
   private static short[] choiceValues = new short[11];

   private static short stateCode = 0;

   private static int[] slotTextWidths = new int[22];

   private static int contentWidth;

   private static int textBoxLines;

   private static int rowPitch;

   private static int fixedPanelWidth;

   public static int wideTextWidth;

   public static int itemSpacing;

   public static Animator leftArrow;

   public static Animator rightArrow;

   private static int itemCount;

   private static int listRowHeight;

   private static int firstVisible;

   private static int pageRows;

   public static int scrollPosition;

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
         slotTexts[slot] = null;
      }

   }


   /**
    * Binds a sprite in place of a text id. Slot numbers of 22 or more are ignored. With a null
    * sprite the cached width and shift keep their old values.
    */
   private static void setSlot(int slot, int reserved, TextBuffer sprite) {
      if(slot < 22) {
         slotTimers[slot] = 0;
         slotIds[slot] = -1;
         slotTexts[slot] = sprite;
         if(sprite != null) {
            slotTextWidths[slot] = widthOf(sprite, 0);
            slotShifts[slot] = 0;
         }
      }

   }


   // Text that stays in a slot for more than 1500 ms starts scrolling.
   public static void advanceSlotTimers(int elapsed) {
      for(int slot = 0; slot < 22; ++slot) {
         if(slotIds[slot] != -1 || slotTexts[slot] != null) {
            slotTimers[slot] += elapsed;
            if(slotTimers[slot] > 1500) {
               long overdue = slotTimers[slot] - 1500;
               // The scroll speed is 20 pixels per 1024 ms. With slotTimers at 2524 the overdue
               // time is 1024, so the shift is 20 px.
               slotShifts[slot] = (int)(overdue * 20L >> 10);
               // One cycle covers the text width plus the 20-pixel gap that drawSlot leaves
               // between the two copies.
               int wrapWidth = slotTextWidths[slot] + 20;
               if(slotShifts[slot] >= wrapWidth) {
                  // Past a full cycle, the shift and the timer are both wound back by one cycle so
                  // they stay small. For text 80 px wide the cycle is 100 px and 5120 ms are
                  // removed.
                  slotShifts[slot] -= wrapWidth;
                  slotTimers[slot] -= (wrapWidth << 10) / 20;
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
      if((slotIds[slot] != textId || slotTextWidths[slot] != textWidthAt(textId, 0)) && slot < 22) {
         slotTimers[slot] = 0;
         slotIds[slot] = textId;
         slotTexts[slot] = null;
         if(textId != -1) {
            slotTextWidths[slot] = textWidthAt(textId, 0);
            slotShifts[slot] = 0;
         }
      }

      if(slotTextWidths[slot] <= width) {
         // For text that fits, bit 1 of anchor moves x to the middle of the box and bit 8 moves it
         // to the right edge, so the anchor passed on refers to a point inside the box.
         if((anchor & 1) != 0) {
            x += width >> 1;
         } else if((anchor & 8) != 0) {
            x += width;
         }

         drawTextAt(textId, 0, x, y, anchor);
      } else {
         // Too wide: draw the text twice inside a clip so it wraps while scrolling.
         int clipX = drawTarget.getClipX();
         int clipY = drawTarget.getClipY();
         int clipWidth = drawTarget.getClipWidth();
         int clipHeight = drawTarget.getClipHeight();
         setClipRect(x, clipY, width, clipHeight);
         // -10 clears bits 1 and 8 and sets bit 4, so x is treated as the text's left edge
         // whatever horizontal anchor the caller asked for.
         int scrollAnchor = anchor & -10 | 4;
         drawTextAt(textId, 0, x - slotShifts[slot], y, scrollAnchor);
         // The second copy starts the text width plus 20 px after the first. This matches the
         // cycle in advanceSlotTimers, so the loop has no jump when the shift wraps.
         drawTextAt(textId, 0, x - slotShifts[slot] + slotTextWidths[slot] + 20, y, scrollAnchor);
         setClipRect(clipX, clipY, clipWidth, clipHeight);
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
      // Every size here comes from the first byte of lineHeights. If that byte is zero, the
      // division for textBoxLines throws.
      rowPitch = lineHeights[0];
      fixedPanelWidth = 187;
      defaultWrapWidth = 149;
      // 187 * 17 / 20 is 158 under integer division, less the scroll bar width.
      contentWidth = fixedPanelWidth * 17 / 20 - getScrollBarWidth();
      wideTextWidth = 166;
      // This is the number of text lines that fit in 124 px, for example 10 with a 12-pixel font.
      // Type 28 boxes show at most this many lines at once.
      textBoxLines = 124 / lineHeights[0];
      itemSpacing = lineHeights[0] + 2;
      leftArrow = new Animator();
      rightArrow = new Animator();
      // The arrows are created only here, so the scroll-arrow methods need initLayout to have run
      // first.
      leftArrow.play(199, 4);
      rightArrow.play(201, 4);
   }


   public static void showLeftScroll() {
      leftArrow.play(198, 16);
   }


   public static void showRightScroll() {
      rightArrow.play(200, 16);
   }


   /**
    * Whenever an arrow stops being active it is shown again with 199 or 201 and 20. An arrow
    * started by showLeftScroll or showRightScroll therefore returns to this state when it ends.
    */
   public static void updateScrolls(int elapsed) {
      leftArrow.update(elapsed);
      rightArrow.update(elapsed);
      if(!leftArrow.isPlaying()) {
         leftArrow.play(199, 20);
      }

      if(!rightArrow.isPlaying()) {
         rightArrow.play(201, 20);
      }

   }


   /**
    * index must lie in 0 to 10. value is cast to short, so anything outside that range wraps.
    */
   public static void setChoiceValue(int index, int value) {
      choiceValues[index] = (short)value;
   }


   private static void drawSection(int sectionId, int ignoredX, int top, int ignoredWidth, int height) {
      short[] items = GameState.sectionData(sectionId);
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
         weight = totalWeight(GameState.sectionData(value));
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
         total += sectionWeight(items[index], items[index + 1]);
         index += 2;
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
            fillBox(x, y, width, height);
         }
         break;
      case 1:
      case 2:
      case 3:
      case 4:
         if(type == 4) {
            // Type 4 is fixed at fixedPanelWidth wide and centred: (208 - 187) >> 1 gives x = 10.
            width = fixedPanelWidth;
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
            setClipRect(0, 0, 208, 208);
            applyColor(77);
            fillBox(x, y, width, 6);
            fillBox(x, y + height - 6, width, 6);
            fillBox(x, y + 6, 6, height - 12);
            fillBox(x + width - 6, y + 6, 6, height - 12);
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
            TextBuffer icon = resolveLabel(param);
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

               drawSpriteAt(icon, 0, iconX, iconY, anchor);
            }
         }
         break;
      case 15:
         // A blank row one font height tall.
         used = lineHeights[0];
         y += used;
         break;
      case 16:
      case 17:
         // messageLayout[0] holds the line count, and the lines start at index 1. The block is at
         // least param rows tall: param 3, 2 lines and rowPitch 12 give 36 px. When drawing, type
         // 17 takes the whole allotted height instead.
         used = Math.max(param, messageLayout[0]) * rowPitch;
         if(!measureOnly) {
            if(type == 17) {
               used = height;
            }

            int centerY = y + (used >> 1);
            int centerX = x + (width >> 1);
            // The text is centred vertically inside the used height and horizontally on the box.
            Archive.selectFont(fontObjects[0]);
            int textTop = centerY - (Archive.getLineHeight() * messageLayout[0] >> 1);
            drawWrappedLines(messageText, messageLayout, 1, messageLayout[0], centerX, textTop, 17);
         }

         y += used;
         break;
      case 18:
         // A 1-pixel rule in colour param, running from x + 1 across width - 3.
         used = 1;
         if(!measureOnly) {
            applyColor(param);
            fillBox(x + 1, y, width - 3, 1);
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
            fillBox(0, y, 208, 3);
            applyColor(76);
            fillBox(0, bodyTop, 208, bodyHeight);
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
            // When menuScreenId is 9 the bar is fixed at y = 163 and 11 px tall. Otherwise it sits at
            // the current y and is itemSpacing + 2 tall. Either way it takes no height.
            if(menuScreenId == 9) {
               barY = 163;
               barHeight = 11;
            } else {
               barY = y;
               barHeight = itemSpacing + 2;
            }

            applyColor(77);
            fillBox(0, barY, 208, 1);
            fillBox(0, barY + barHeight - 1, 208, 1);
            applyColor(1);
            fillBox(0, barY + 1, 208, barHeight - 2);
            // Icon 269 is drawn at x + width - 22 and icon 268 at x + width + 3.
            int leftX = x + width - 25 + 3;
            int rightX = x + width + 3;
            int iconY;
            if(menuScreenId == 9) {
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
            drawSpriteAt(resolveLabel(param), 0, boxX + (boxWidth >> 1), y + (boxHeight >> 1) + 2, 3);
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
            // listRowHeight serves as the row height and must be non-zero. The result is kept in
            // pageRows.
            int rows = innerHeight / listRowHeight;
            int total = itemCount;
            pageRows = rows;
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
            int clipX = drawTarget.getClipX();
            int clipY = drawTarget.getClipY();
            int clipWidth = drawTarget.getClipWidth();
            int clipHeight = drawTarget.getClipHeight();
            setClipRect(innerX, innerY, innerWidth, innerHeight);
            switch(listType) {
            case 0: {
               int centerX = innerX + (innerWidth >> 1);
               int rowY = innerY;
               int index = firstVisible;
               int selected = selectedIndex;

               // Rows are 15 px tall. Drawing stops at the bottom of the inner area or at the end
               // of the list, and the last row may be clipped.
               while(rowY < innerY + innerHeight && index < itemCount) {
                  short name = GameState.cityState.getLevelName(index);
                  int highlight = -1;
                  // The current entry gets colour 75. The selected row's 82 is set afterwards, so
                  // it wins.
                  if(index == GameState.cityState.getSelected()) {
                     highlight = 75;
                  }

                  if(index == selected) {
                     highlight = 82;
                  }

                  if(highlight != -1) {
                     drawRowEntry(innerX, rowY, innerWidth, 15, innerY + innerHeight, highlight, index);
                  }

                  drawTextAt(name, 0, centerX, rowY + 3, 17);
                  rowY += 15;
                  ++index;
                  drawRowDivider(innerX, rowY, innerWidth);
               }
               break;
            }
            case 1: {
               int centerX = innerX + (innerWidth >> 1);
               int rowY = innerY;
               int index = firstVisible;
               int selected = selectedIndex;

               while(rowY < innerY + innerHeight && index < itemCount) {
                  short name = GameState.cityState.getItemName(index);
                  int highlight = -1;
                  // In this list, entries with a slot in group 0 get colour 75.
                  if(GameState.cityState.indexOf(0, index) != -1) {
                     highlight = 75;
                  }

                  if(index == selected) {
                     highlight = 82;
                  }

                  if(highlight != -1) {
                     drawRowEntry(innerX, rowY, innerWidth, 15, innerY + innerHeight, highlight, index);
                  }

                  drawTextAt(name, 0, centerX, rowY + 3, 17);
                  rowY += 15;
                  ++index;
                  drawRowDivider(innerX, rowY, innerWidth);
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
               fillBox(dividerX, innerY, 1, innerHeight);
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
                     int count = GameState.cityState.getTotalCount();
                     int limit = GameState.countCompleted();
                     int offset = GameState.countStarred();
                     int primaryIndex = 0;
                     int secondaryIndex = 0;
                     int found = -1;

                     // Listed primary candidates are counted from 0 and matched against entry.
                     // Listed secondary candidates are matched against entry - offset, so with
                     // offset 3, entry 4 picks the second secondary. Once entry reaches limit, the
                     // first unlisted candidate is taken. If nothing matches, found stays -1 and
                     // goes to isListed unchanged.
                     for(int candidate = 0; candidate < count; ++candidate) {
                        if(!GameState.isCompleted(candidate) && entry >= limit) {
                           found = candidate;
                           break;
                        }

                        if(!GameState.isCompleted(candidate)) {
                           continue;
                        }

                        if(GameState.isStarred(candidate)) {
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
                     if(GameState.isCompleted(found)) {
                        titleId = GameState.cityState.titleOf(found);
                        iconId = 204;
                        if(GameState.isStarred(found)) {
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
                     int linked = GameState.cityState.linkedEntry(entry);
                     titleId = GameState.cityState.titleOf(linked);
                     iconId = 230;
                     // A link of -1 switches the icon to 87, but titleOf is still called with -1.
                     if(linked == -1) {
                        iconId = 87;
                     }
                  } else {
                     int listed = GameState.cityState.entryAt(entry);
                     titleId = GameState.cityState.titleOf(listed);
                     iconId = 204;
                     // Marked entries use frame 1.
                     if(GameState.cityState.isMarked(entry)) {
                        iconFrame = 1;
                     } else {
                        iconFrame = 0;
                     }
                  }

                  // row counts from 0 at firstVisible rather than being the entry index.
                  drawMessage(row, titleId, 0, textWidth, textX, rowY + 19, 6);
                  drawCommands(iconId, iconFrame, iconX, rowY + iconOffsetY);
                  ++row;
                  rowY += 38;
                  ++index;
                  drawRowDivider(innerX, rowY, innerWidth);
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

            setClipRect(clipX, clipY, clipWidth, clipHeight);
            // The list consumes the whole allotted height.
            used = height;
            y += height;
         }
         break;
      case 28: {
         // The line count is clamped between 5 and textBoxLines, and 5 wins if textBoxLines is
         // smaller. The extra 16 px covers the 8-pixel margins. For example, 12-pixel lines, 3
         // lines of text and textBoxLines 10 give 76.
         int boxHeight = lineHeights[0] * Math.max(5, Math.min(messageLayout[0], textBoxLines)) + 16;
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
            int visible = textBoxLines;
            Archive.selectFont(fontObjects[0]);
            // Lines are read from scrollPosition + 1 because index 0 holds the count. At most
            // textBoxLines lines are drawn.
            int lines = Math.min(messageLayout[0] - first, visible);
            drawWrappedLines(messageText, messageLayout, first + 1, lines, textX, textY, 20);
            drawScrollBar(barX, boxY, boxHeight, scrollPosition, textBoxLines, messageLayout[0], true);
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
         layoutSection(measureOnly, GameState.sectionData(param), bounds);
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
         for(int option = 0; option < GameState.cityState.optionCount(); ++option) {
            short[] breaks = new short[10];
            short[] result;
            if((result = wrapLines(textSlot(GameState.cityState.optionText(option)), breaks, textWidth))[0] + 1 > lineCount) {
               lineCount = result[0] + 1;
               boxHeight = 8 + lineCount * rowPitch;
            }
         }

         if(!measureOnly) {
            drawOutlineBox(x, y, width, boxHeight);
            int textX = x + 4;
            int titleY = y + 4;
            int bodyY = titleY + rowPitch;
            drawTextAt(577, 0, textX, titleY, 20);
            // selectedIndex is used here as the option index.
            drawMessage(0, GameState.cityState.optionText(selectedIndex), 0, textWidth, textX, bodyY, 20);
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
            slotTotal = GameState.cityState.slotCount(Engine.currentGroup()) + 1;
         } else {
            slotTotal = 6;
         }

         int boxHeight = 8 + slotTotal * rowPitch;
         if(!measureOnly) {
            int group = 0;
            int slots = 5;
            if(type == 36) {
               group = Engine.currentGroup();
               slots = GameState.cityState.slotCount(group);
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

            drawTextAt(titleId, 0, labelX, titleY, 20);
            // The buffer returned here is not drawn. Each row then takes a fresh one holding slot
            // + 1 followed by appendSlot(10).
            nextTextBuffer();
            int rowY = firstRowY;

            for(int slot = 0; slot < slots; ++slot) {
               TextBuffer label = nextTextBuffer();
               appendInt(slot + 1);
               appendSlot(10);
               drawSpriteAt(label, 0, labelX, rowY, 20);
               int entry = GameState.cityState.getItemId(group, slot);
               // For type 36, entries that fail isSlotValid are shown as empty.
               if(type == 36 && !GameState.cityState.isSlotValid(group, entry)) {
                  entry = -1;
               }

               if(entry != -1) {
                  drawTextAt(GameState.cityState.getItemName(entry), 0, nameX, rowY, 20);
               } else {
                  applyColor(0);
                  // An empty slot gets a colour-0 underline width - halfWidth long, rowPitch - 2
                  // below the row top.
                  fillBox(nameX, rowY + underlineOffset, width - halfWidth, 1);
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

    /*
     * Draws framed menu widgets (tiled boxes, caption bars, and scrolling item lists with a scroll
     * bar) and runs a small menu state machine from key input. Scroll state (itemCount, firstVisible,
     * selectedIndex, holdTimer) is shared static state. initScroll sets it, and updateScroll or
     * handleScrollInput advance it once per frame using the same press-then-hold auto-repeat rule on
     * key mask 96, where mask 32 picks the backward direction. initMenuData must run before
     * setMenuMode, which picks the current item array and the mode to fall back to. drawMenuOverlay
     * then draws the active mode, and handleMenuKeys consumes confirm and back presses. Drawing routines
     * often narrow the clip with setClipRect and pass the saved clip rectangle back afterwards.
     */

	private static int[] sideBox = new int[4];

	/**
	 * First item index drawn by drawScrollList; setMenuMode resets it to 0 and drawScrollList
	 * moves it so the selected item stays visible.
	 */
	private static int topIndex;

	public static Animator frameSideSprite;

	public static int selectedIndex;

	/**
	 * -1 disables auto-repeat until the next press; otherwise it counts elapsed frameDelta while
	 * the key is held.
	 */
	public static int holdTimer = 0;

  /**
   * The value -1 means no overlay; while it holds any other value, the overlay takes input and
   * drawing before the screen below it.
   */
	public static int activeMode;

	private static short[] optionsMenu;

	private static short[] pauseOptionsMenu;

	private static short[] helpMenu;

	private static short[] currentItems;

	/**
	 * Mode that setMenuMode switches to when the back key (mask 4) is pressed.
	 */
	private static int backMode;

	private static short menuVisibleRows;

	private static int ticks;

	/**
	 * Paired by index with helpTopicIds: a chosen entry equal to helpTopicIds[i] shows the text
	 * helpPageIds[i].
	 */
	private static int[] helpPageIds = new int[]{73, 86, 90, 88, 82, 80, 84, 78};

	private static int[] helpTopicIds = new int[]{72, 85, 89, 87, 81, 79, 83, 77};

	private static short[] languageMenu;

	public static boolean vibrateEnabled;

	
	/**
	 * style 39 draws only the border frame, and style 4 draws the border frame plus the cap strip.
	 * Other styles draw the cap strip with a colour 0 outline and a colour 76 fill below it.
	 * Styles 2 and 3 also place the arrow or frameSideSprite decorations.
	 */
	private static void drawButtonFrame(int x, int y, int width, int height, int captionId, int style) {
		int frameOnly = style == 39?1:0;
		if(style == 4 || frameOnly != 0) {
			drawBorderFrame(x, y, width, height);
		}

		int clipX = drawTarget.getClipX();
		int clipY = drawTarget.getClipY();
		int clipW = drawTarget.getClipWidth();
		int clipH = drawTarget.getClipHeight();
		int capWidth = getExtentX(223, 0);
		int capHeight = getExtentY(223, 0);
		if(frameOnly == 0) {
			drawCommands(223, 0, x, y);
			drawCommands(223, 2, x + width - capWidth, y);
			// Clips to the gap between the two caps so the middle piece cannot paint over them;
			// for width 100 and capWidth 8 the gap starts at x + 8 and is 84 wide.
			setClipRect(x + capWidth, clipY, width - (capWidth << 1), clipH);
			drawCommands(223, 1, x + capWidth, y);
			// Passing the saved clip values back restores the clip for everything drawn later.
			setClipRect(clipX, clipY, clipW, clipH);
		}

		if(style != 4 && frameOnly == 0) {
			applyColor(0);
			fillBox(x, y + capHeight, 1, height - capHeight);
			fillBox(x + width - 1, y + capHeight, 1, height - capHeight);
			fillBox(x, y + height - 1, width, 1);
			applyColor(76);
			fillBox(x + 1, y + capHeight, width - 2, height - capHeight - 1);
		}

		if(captionId != -1) {
			int iconX = x + (width >> 1);
			// Subtraction binds before the shift, so this is (capHeight - font height) / 2;
			// capHeight 20 and height 10 place the icon 5 below y.
			int iconY = y + (capHeight - lineHeights[0] >> 1);
			drawSpriteAt(resolveLabel(captionId), 0, iconX, iconY, 17);
		}

		if(style == 2) {
			int arrowY = y + 3;
			int leftX = x + 4;
			int rightX = x + width - 4;
			leftArrow.draw(leftX, arrowY);
			rightArrow.draw(rightX, arrowY);
		}

		if(style == 3) {
			int[] border;
			// The four entries are read afterwards as x offset, y offset, width and height of the
			// side box, once for the left side and mirrored for the right.
			findRect(border = sideBox, 275, 0, 0);
			setClipRect(x + border[0], y + border[1], border[2], border[3]);
			frameSideSprite.draw(x, y);
			setClipRect(x + width - border[2] + border[0], y + border[1], border[2], border[3]);
			frameSideSprite.draw(x + width - border[2], y);
			setClipRect(clipX, clipY, clipW, clipH);
		}

	}

	
	/**
	 * Frame pieces are placed as corners 0, 2, 6, 4 and edges 1 (top), 3 (right), 5 (bottom), 7
	 * (left); corner size comes from piece 0, so all corners are treated as that size. fillColor
	 * -1 leaves the interior unpainted.
	 */
	public static void drawTiledBox(int x, int y, int width, int height, int frameId, int fillColor) {
		int clipX = drawTarget.getClipX();
		int clipY = drawTarget.getClipY();
		int clipW = drawTarget.getClipWidth();
		int clipH = drawTarget.getClipHeight();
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
		setClipRect(clipX, innerY, clipW, innerHeight);
		drawCommands(frameId, 7, x, innerY);
		drawCommands(frameId, 3, rightX, innerY);
		// Clips to the band between left and right corners so the top and bottom pieces stop
		// before the right corners.
		setClipRect(innerX, clipY, innerWidth, clipH);
		drawCommands(frameId, 1, innerX, y);
		drawCommands(frameId, 5, innerX, bottomY);
		setClipRect(clipX, clipY, clipW, clipH);
		if(fillColor != -1) {
			applyColor(fillColor);
			fillBox(innerX, innerY, innerWidth, innerHeight);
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
		drawBox(x, y, width - 1, height - 1);
		applyColor(73);
		fillBox(x + 1, y + 1, width - 2, 1);
		fillBox(x + 1, y + 2, 1, height - 3);
		applyColor(74);
		fillBox(x + 2, y + 2, width - 3, height - 3);
	}


	public static int drawTitleBar(int x, int y, int titleId) {
		// The frame spans y -3 to -3 + 28 = 25, the height returned to the caller.
		drawBorderFrame(4, -3, 200, 28);
		drawHeaderBar(7, 194, 19);
		drawTextAt(titleId, 0, 104, 14, 3);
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
		drawTextAt(titleId, 0, x + (innerWidth >> 1), 14, 3);
		drawSmallFrame(x, 25, innerWidth, 16);
		if(subtitleId != -1) {
			drawTextAt(subtitleId, 0, x + (innerWidth >> 1), 34, 3);
		}

		return 44;
	}


	// ids below -12 refer to an entry of choiceValues; the value 4 there means no icon
	private static TextBuffer resolveLabel(int id) {
		if(id >= -12) {
			return textSlot(id);
		} else {
			short mapped;
			// For id -13 this reads choiceValues[0], the value stored by setMessage or
			// setScrollMessage.
			if((mapped = choiceValues[-13 - id]) == 4) {
				return null;
			} else {
				return textSlot(mapped);
			}
		}
	}

	
	/**
	 * selected -1 makes updateScroll move the window (firstVisible) instead of a selection.
	 * pageRows -1 keeps updateScroll returning false until the list is drawn.
	 */
	public static void initScroll(int count, int rowHeightPx, int selected) {
		itemCount = count;
		listRowHeight = rowHeightPx;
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

			int elapsed = ticks;
			boolean backward = false;
			boolean step = false;
			// A fresh press steps once at once and restarts the hold timer; a release sets the
			// timer to -1 so holding does not repeat until the next press.
			if(isKeyPressed(96)) {
				holdTimer = 0;
				step = true;
				backward = isKeyPressed(32);
			} else if(isKeyReleased(96)) {
				holdTimer = -1;
			}

			// auto-repeat once the key has been held long enough
			if(isKeyDown(96) && holdTimer >= 0) {
				// After 250 units of accumulated frameDelta, every further held frame steps once.
				if(holdTimer >= 250) {
					step = true;
					backward = isKeyDown(32);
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


	public static int getListItemCount() {
		return itemCount;
	}


	public static int getScrollOffset() {
		return firstVisible;
	}


	public static int getSelectedRow() {
		return selectedIndex;
	}

	
	public static void drawRowDivider(int x, int y, int width) {
		applyColor(75);
		fillBox(x, y, width, 1);
	}


	/**
	 * The first visible row has a top line inset by one pixel on each side. A row reaching bottom
	 * is cut off there and its last line is inset instead. Other rows fill from y + 1.
	 */
	public static void drawRowEntry(int x, int y, int width, int height, int bottom, int color, int row) {
		if(row == firstVisible) {
			applyColor(color);
			fillBox(x + 1, y, width - 2, 1);
			fillBox(x, y + 1, width, height - 1);
		} else if(y + height >= bottom) {
			applyColor(color);
			// The fill ends at bottom - 2 so the inset line drawn next lands on bottom - 1.
			fillBox(x, y + 1, width, bottom - y - 1 - 1);
			fillBox(x + 1, y + bottom - y - 1, width - 2, 1);
		} else {
			applyColor(color);
			fillBox(x, y + 1, width, height - 1);
		}

	}


	public static void setMessage(int textId, int captionTextId) {
		// captionTextId becomes choiceValues[0], which resolveLabel returns for id -13.
		choiceValues[0] = (short)captionTextId;
		layoutMessage(textId, 0, defaultWrapWidth);
	}


	public static void drawPromptBox() {
		drawFullSection(1);
	}


	public static void setScrollMessage(int textId, int captionTextId, boolean resetScroll) {
		choiceValues[0] = (short)captionTextId;
		layoutMessage(textId, 0, contentWidth);
		if(resetScroll) {
			scrollPosition = 0;
		}
	}


	public static void drawMessagePage() {
		drawFullSection(2);
	}


	public static void handleScrollInput() {
		// Scrolling only happens when messageLayout[0] exceeds textBoxLines; scrollPosition then stays
		// in 0..messageLayout[0] - textBoxLines, for example 0..18 for 30 and 12.
		if(messageLayout[0] > textBoxLines) {
			int elapsed = ticks;
			boolean backward = false;
			boolean step = false;
			// Same press and hold repeat rule as updateScroll, sharing holdTimer.
			if(isKeyPressed(96)) {
				holdTimer = 0;
				step = true;
				backward = isKeyPressed(32);
			} else if(isKeyReleased(96)) {
				holdTimer = -1;
			}

			if(isKeyDown(96) && holdTimer >= 0) {
				if(holdTimer >= 250) {
					step = true;
					backward = isKeyDown(32);
				}

				holdTimer += elapsed;
			}

			if(step) {
				if(backward) {
					scrollPosition = Math.max(0, scrollPosition - 1);
				} else {
					scrollPosition = Math.min(scrollPosition + 1, messageLayout[0] - textBoxLines);
				}
			}

		}
	}


	public static void drawItemList(short[] items, int options) {
		drawScrollList(items, options, null);
	}


	/**
	 * items[0] is the count, items[1] the title text, items[2] the selected index, and entries
	 * start at items[5]. Option bits: 1 adds a 4 px border, 2 and 4 dock left or right inside
	 * the clip area, 8 places the box at x 3, 16 removes the header, and 32 switches border and
	 * highlight colours. With labels the rows draw those sprites instead of text.
	 */
	private static void drawScrollList(short[] items, int options, TextBuffer[] labels) {
		byte fontHeight = lineHeights[0];
		byte selectedHeight = fontHeight;
		// Rows are 1.25 font heights; a height of 12 gives 15.
		int rowHeight = fontHeight + (fontHeight >> 2);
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
			boxX = getClipRectX() + 3;
		} else if((options & 4) != 0) {
			boxX = getClipRectX() + getClipRectWidth() - boxWidth - 3;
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
			drawBox(boxX, boxY, boxWidth, boxHeight);
			applyColor(borderColor);
			int thickness = border - 1;
			int innerHeight = boxHeight - 1;
			int innerWidth = boxWidth - 1;
			int innerY = boxY + 1;
			int innerX = boxX + 1;
			int sideHeight = innerHeight - thickness - thickness;
			fillBox(innerX, innerY, innerWidth, thickness);
			fillBox(innerX, innerY + innerHeight - thickness, innerWidth, thickness);
			fillBox(innerX, innerY + thickness, thickness, sideHeight);
			fillBox(innerX + innerWidth - thickness, innerY + thickness, thickness, sideHeight);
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
		fillBox(boxX, boxY, boxWidth, boxHeight);
		applyColor(77);
		drawBox(boxX, boxY, boxWidth, boxHeight);
		if((options & 16) == 0) {
			int lineY = boxY + headerHeight;
			int titleY = (headerHeight - selectedHeight >> 1) + boxY;
			if(fontHeight == selectedHeight) {
				++titleY;
			} else {
				--titleY;
			}

			fillBox(boxX, lineY, boxWidth, 1);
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
					fillBox(textX, highlightY, textWidth, rowHeight);
				} else if(docked != 0) {
					applyColor(77);
					fillBox(textX, highlightY + 1, textWidth, rowHeight);
				} else {
					applyColor(62);
					fillBox(textX, highlightY, textWidth, 1);
					applyColor(63);
					fillBox(textX, highlightY + 1, textWidth, rowHeight - 2);
					applyColor(64);
					fillBox(textX, highlightY + rowHeight - 1, textWidth, 1);
				}
			}

			int lineTop = rowY;
			if(docked != 0) {
				++lineTop;
			}

			int pairedId;
			if((pairedId = GameState.onOffTextId(textId)) != -1) {
				// two texts drawn side by side, centred together in the row
				int firstWidth = textWidthAt(textId, 0) + glyphOffsets[0];
				int firstX = centerX - (firstWidth + textWidthAt(pairedId, 0) >> 1);
				int secondX = firstX + firstWidth;
				drawTextAt(textId, 0, firstX, lineTop + textOffset, 20);
				drawTextAt(pairedId, 0, secondX, lineTop + textOffset, 20);
			} else if(textId != -1) {
				if(selected == index) {
					// Only the selected row goes through drawSlot, using slot row + 1 since slot 0
					// holds the title.
					drawSlot(row + 1, textId, 0, textX, lineTop + textOffset, textWidth, 17);
				} else {
					drawCentered(textId, textX, lineTop + textOffset, textWidth);
				}
			} else {
				TextBuffer label = labels[index];
				if(selected == index) {
					int labelY = lineTop + textOffset;
					int slot = row + 1;
					if(slotTexts[slot] != null && !slotTexts[slot].equals(label) && slotTextWidths[slot] != widthOf(label, 0)) {
						setSlot(slot, 0, label);
					}

					// Rebuilds the slot cache when it is empty or its cached width no longer
					// matches the label's width.
					if(slotTexts[slot] == null || slotTextWidths[slot] != widthOf(label, 0)) {
						setSlot(slot, 0, label);
					}

					if(slotTextWidths[slot] <= textWidth) {
						drawSpriteAt(label, 0, textX + (textWidth >> 1), labelY, 17);
					} else {
						// too wide for the row: draw it twice, shifted by the slot offset, inside a clip
						int clipX = drawTarget.getClipX();
						int clipY = drawTarget.getClipY();
						int clipW = drawTarget.getClipWidth();
						int clipH = drawTarget.getClipHeight();
						setClipRect(textX, clipY, textWidth, clipH);
						drawSpriteAt(label, 0, textX - slotShifts[slot], labelY, 20);
						// The second copy follows the first after a 20 px gap; a label 150 wide
						// with offset 30 is drawn at textX - 30 and textX + 140.
						drawSpriteAt(label, 0, textX - slotShifts[slot] + slotTextWidths[slot] + 20, labelY, 20);
						setClipRect(clipX, clipY, clipW, clipH);
					}
				} else {
					drawTruncated(label, 0, textX, lineTop + textOffset, textWidth, 17);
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
			fillBox(x, y, frameWidth, 1);
			fillBox(x, y + height - 1, frameWidth, 1);
			fillBox(x + frameWidth, y, 1, height);
		}

	}


	/**
	 * The top and bottom caps come from pieces 242 and 241, and piece 243 is clipped to the space
	 * between them. The first clip keeps the caps inside y..y + height.
	 */
	private static void drawSliderTrack(int x, int y, int height, int frame) {
		int topHeight = getExtentY(242, frame);
		int bottomHeight = getExtentY(241, frame);
		int clipX = drawTarget.getClipX();
		int clipY = drawTarget.getClipY();
		int clipW = drawTarget.getClipWidth();
		int clipH = drawTarget.getClipHeight();
		setClipRect(clipX, y, clipW, height);
		drawCommands(242, frame, x, y);
		drawCommands(241, frame, x, y + height - bottomHeight);
		setClipRect(clipX, y + topHeight, clipW, height - (topHeight + bottomHeight));
		drawCommands(243, frame, x, y + topHeight);
		setClipRect(clipX, clipY, clipW, clipH);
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


	public static int getMenuVisibleRows() {
		return menuVisibleRows;
	}


	/**
	 * Must run before setMenuMode or handleMenuKeys, which read these arrays. pauseOptionsMenu is copied
	 * after the first four entries, so it is optionsMenu without the later entries 3 and 67. Its
	 * length, mainItems[0] + 5, is the count plus the five header entries.
	 */
	public static void initMenuData() {
		menuVisibleRows = 13;
		short[] optionsItems = new short[12];
		GameState.initMenuWithWindow(optionsItems, 41, menuVisibleRows);
		GameState.addMenuItem(optionsItems, 61);
		GameState.addMenuItem(optionsItems, 63);
		GameState.addMenuItem(optionsItems, 64);
		GameState.addMenuItem(optionsItems, 65);
		pauseOptionsMenu = new short[optionsItems[0] + 5];
		GameState.copyMenu(pauseOptionsMenu, optionsItems);
		GameState.addMenuItem(optionsItems, 3);
		GameState.addMenuItem(optionsItems, 67);
		optionsMenu = optionsItems;
		short[] helpItems = new short[15];
		GameState.initMenuWithWindow(helpItems, 42, menuVisibleRows);
		GameState.addMenuItem(helpItems, 72);
		GameState.addMenuItem(helpItems, 85);
		GameState.addMenuItem(helpItems, 89);
		GameState.addMenuItem(helpItems, 87);
		helpMenu = helpItems;
		// -1 makes the next setMenuMode reset the selected index of the list it opens.
		activeMode = -1;
	}


	/**
	 * Picks the list drawn and read by handleMenuKeys, the back target (backMode) and the soft-key
	 * commands passed to GameState.setSoftKeyCommands. Unknown modes, including -1, clear the list and the back
	 * target.
	 */
	public static void setMenuMode(int mode) {
		short[] items = null;
		int nextMode = -1;
		int rightCommandBit = 4;
		int leftCommandBit = 16;
		topIndex = 0;
		switch(mode) {
		case 0:
			items = optionsMenu;
			break;
		case 1:
			items = pauseOptionsMenu;
			break;
		case 2:
			leftCommandBit = 256;
			rightCommandBit = 512;
			nextMode = 0;
			// Mode 2 shows text 68 with caption 67 and goes back to mode 0.
			setMessage(68, 67);
			break;
		case 3:
			items = helpMenu;
			break;
		case 4:
			leftCommandBit = 0;
			nextMode = 3;
			break;
		case 5:
			leftCommandBit = 0;
			nextMode = -1;
			break;
		case 6:
			rightCommandBit = 32768;
			leftCommandBit = 16384;
			languageMenu[2] = (short)GameState.getSavedLanguage();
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
		backMode = nextMode;
		GameState.setSoftKeyCommands(rightCommandBit, leftCommandBit);
		activeMode = mode;
	}


	/**
	 * All lists are drawn with option 1, a bordered box centred on screen; modes 4 and 5 draw
	 * message 2 instead, and mode 2 draws message 1.
	 */
	public static void drawMenuOverlay() {
		switch(activeMode) {
		case -1:
			return;
		case 0:
			drawScrollList(optionsMenu, 1, null);
			return;
		case 1:
			drawScrollList(pauseOptionsMenu, 1, null);
			return;
		case 2:
			drawPromptBox();
			return;
		case 3:
			drawScrollList(helpMenu, 1, null);
			return;
		case 4:
		case 5:
			drawMessagePage();
			return;
		default:
			return;
		}

	}


	public static void handleMenuKeys() {
		if(activeMode != 4 && activeMode != 5) {
			// In mode 2, a select press erases all progress, rebuilds the main menu and closes
			// the menu. The list is then null, so the confirm block below is skipped.
			if(activeMode == 2 && GameState.isLeftCommandPressed()) {
				GameState.resetAllSlots();
				GameState.resetSavedBits();
				GameState.saveSettings();
				GameState.resetProgress();
				GameState.saveProgress();
				buildMainMenu(41);
				setMenuMode(-1);
			}
		} else {
			handleScrollInput();
		}

		if(currentItems != null) {
			if(isKeyPressed(1) || GameState.isLeftCommandPressed()) {
				// The chosen entry is read from items[5 + selected].
				int entry = 5 + currentItems[2];
				short choice = currentItems[entry];
				int index = 0;
				int length = helpTopicIds.length;

				while(true) {
					if(index >= length) {
						switch(choice) {
						case 3:
							setMenuMode(6);
							break;
						case 61:
							if(!InputHandler.soundOn) {
								InputHandler.soundOn = true;
								InputHandler.reset();
								if(activeState == 1) {
									InputHandler.playSound(0, 1);
								} else {
									InputHandler.playSound(0, 1);
								}
							} else {
								GameState.switchSound(-1);
								InputHandler.soundOn = false;
							}
							break;
						case 62:
							vibrateEnabled = !vibrateEnabled;
							vibrateIfEnabled(420);
							GameState.saveSettings();
							break;
						case 63:
							GameState.showGrid = !GameState.showGrid;
							GameState.saveSettings();
							break;
						case 64:
							GameState.showHud = !GameState.showHud;
							GameState.saveSettings();
							break;
						case 65:
							GameState.showPath = !GameState.showPath;
							GameState.saveSettings();
							break;
						case 67:
							setMenuMode(2);
							break;
						default:
							break;
						}
						break;
					}

					// Entries found in helpTopicIds (such as 85 from helpMenu) show the paired
					// helpPageIds text (86) with the entry as its value, then enter mode 4, whose
					// back target is mode 3.
					if(choice == helpTopicIds[index]) {
						setScrollMessage(helpPageIds[index], helpTopicIds[index], true);
						setMenuMode(4);
						break;
					}

					++index;
				}

				// Key state is reset after any confirm, so the same press is not handled twice.
				clearKeys();
				updateKeys();
			} else {
				GameState.moveMenuCursor(currentItems);
			}
		}

		// Key 4 or the right soft key returns to backMode, which is -1 (closed) for the
		// top menus.
		if(isKeyPressed(4) || GameState.isRightCommandPressed()) {
			setMenuMode(backMode);
		}

	}

    /*
     * Runs a menu scene's state machine and draws its screens. changeState does per-state setup
     * whenever currentState changes. selectCreationEntry and setOptionIndex turn the selected list entry and its
     * option into archive values and 16.16 scroll targets, and drawItemList renders the list, the
     * option strip and the cursor preview from that shared static state. selectPreset copies a stored
     * record into archive slots 0 to 9 and sets the two flags that make selectCreationEntry skip entries and
     * drawItemList grey them out. enter and setPhase start a level or battle, and advancePlaceProgress compares
     * progress before and after an update to choose unlocks and a message.
     */

	private static int arrowOffset2 = 0;

	/**
	 * Only values 0 and 6 are compared in the code here; mode 6 is reset to 0 after one forwarded
	 * key in handleLanguageInput.
	 */
	public static int menuValue = 0;

	private static byte[] inputStates;

	private static TextBuffer[] spriteSlots = new TextBuffer[10];

	private static short[][] textRows;

	/**
	 * The state id last passed to changeState; the previous value drives the choice of setup in
	 * cases 10 and 13.
	 */
	private static int currentState = 0;

	/**
	 * Set to 5 when a confirming key in handleLanguageInput does not just close mode 6.
	 */
	private static int pendingState = 0;

	private static int[] boundsBuffer = new int[4];

	private static TextBuffer[] languageNames;

	private static Animator characterSprite;

	private static int characterOverlayId;

	/**
	 * Menu entry ids, in list order. Rows are laid out by index into this array, and 583, 586 and
	 * 589 are the entries that can be disabled.
	 */
	private static short[] itemIds = {578, 579, 580, 581, 582, 583, 584, 585, 586, 587, 588, 589, 590};

	private static int[] redLevels = new int[32];

	private static int[] greenLevels = new int[32];

	private static Animator listUpArrow;

	private static Animator listDownArrow;

	private static int itemSelection;

	/**
	 * listScroll and listScrollTarget are 16.16 fixed-point vertical offsets of the entry list;
	 * drawing uses only the integer part (>> 16).
	 */
	private static int listScroll;

	private static int listScrollTarget;

	/**
	 * Archive slot written by setOptionIndex for the current entry, or -1 when the entry stores no
	 * value.
	 */
	private static int optionValueSlot;

	/**
	 * Renderer sprite-frame slot whose colors fill the option strip, or -1 when the strip shows
	 * image frames instead.
	 */
	private static int optionColorSlot;

	/**
	 * optionScroll and optionScrollTarget are 16.16 horizontal offsets of the option strip.
	 */
	private static int optionScroll;

	private static int optionScrollTarget;

	private static int selectionImage;

	private static int selectedImageId;

	private static int unselectedImageId;

	private static int optionIndex;

	/**
	 * Inclusive index range drawn in the option strip; firstVisibleIndex is 1 for entries 586 and
	 * 589, so their option 0 is never shown.
	 */
	private static int firstVisibleIndex;

	private static int lastVisibleIndex;

	private static boolean vibrationEnabled;

	private static boolean extraEnabled;

	private static int[] listStripeColors = {11, 12, 13, 14, 15, 14, 13, 12, 11};

	private static int[] bandStripeColors = {31, 32, 33, 34, 35, 36, 37, 38, 39};

	private static int caretIndex;

	/**
	 * Compared against 750 ms periods in drawNameScreen to blink the caret.
	 */
	private static int caretTimer;

	private static int caretMove;

	public static TextBuffer editText;

	public static Actor activeTarget;

	private static int progressPlace;

	private static boolean outcomeShown;

  /**
   * Countdown in milliseconds, reduced by updateEncounter once the outcome has played.
   */
	private static int outcomeDelay;


	/**
	 * The previous state is kept because cases 10 and 13 change their setup depending on where the
	 * scene came from.
	 */
	private static void changeState(int state) {
		int prev = currentState;
		currentState = state;
		switch (state) {
			case 1:
				GameState.setSoftKeyCommands(0, 0);
				return;
			case 2:
				return;
			case 3:
				requestState(-1, 0);
				return;
			case 4:
				GameState.setSoftKeyCommands(0, 16384);
				return;
			case 5:
				GameState.setSoftKeyCommands(512, 256);
				setMessage(60, 61);
				return;
			case 6:
				GameState.loadAllImagesFor(2);
				GameState.setSoftKeyCommands(0, 0);
				phase = 13;
				progress = 0;
				Archive.selectFont(fontObjects[0]);
				// Font 0 must be selected before the text is laid out, since wrapLines
				// measures text 15 with it, passing 192.
				promptLines = wrapLines(promptText = Archive.getText(15, (TextBuffer) null), null, 192);
				return;
			case 7:
				// This reset runs only on the first entry into state 7; entering state 7 again
				// while phase is already 18 just sets the flags.
				if (phase != 18) {
					phase = 18;
					promptText = null;
					promptLines = null;
					GameState.releaseImagesMask(2, 0);
				}
				GameState.setSoftKeyCommands(0, 16);
				return;
			case 8:
				initScroll(GameState.cityState.getTotalCount(), 38, -1);
				GameState.setSoftKeyCommands(4, 0);
				return;
			case 10:
				listUpArrow.play(287, 20);
				listDownArrow.play(285, 20);
				// Returning from 11 or 17 keeps the current list layout; only a fresh entry resets
				// selection to row 0 with a snap (direction 0).
				if (prev != 11 && prev != 17) {
					selectCreationEntry(0, 0);
				} else if (prev == 11) {
					selectCharacterSprite(false);
				}
				GameState.setSoftKeyCommands(4, 2);
				return;
			case 11:
				initScroll(GameState.cityState.getChoiceCount(), 15, 0);
				selectCharacterSprite(true);
				layoutMessage(591, 0, wideTextWidth);
				// The second flag value is 2 only when the archive has a selection (getSelected is
				// not -1).
				GameState.setSoftKeyCommands(4, GameState.cityState.getSelected() != -1 ? 2 : 0);
				return;
			case 12:
				initScroll(17, 15, 0);
				selectCharacterSprite(true);
				layoutMessage(599, 0, wideTextWidth);
				GameState.setSoftKeyCommands(4, (5 == GameState.cityState.count() ? 1 : 0) != 0 ? 2 : 0);
				return;
			case 13:
				// Coming back from state 18 keeps the caret where it was; any other entry puts it
				// on the last character of editText.
				if (prev != 18) {
					caretIndex = editText.length() - 1;
					caretTimer = 0;
					caretMove = 0;
				}
				GameState.setSoftKeyCommands(4, GameState.getBufferLength() != 0 ? 2 : 0);
				return;
			case 17:
				setMessage(38, 37);
				GameState.setSoftKeyCommands(512, 256);
				return;
			case 18:
				setMessage(39, 33);
				GameState.setSoftKeyCommands(512, 256);
				return;
			case 19:
				setMessage(50, 23);
				GameState.setSoftKeyCommands(512, 256);
				return;
			default:
				return;
		}
	}


	private static void buildMainMenu(int param) {
		GameState.initMenuWithWindow(mainMenu, 31, menuVisibleRows);
		GameState.addMenuItem(mainMenu, 33);
		if (GameState.isSlotSaved()) {
			GameState.addMenuItem(mainMenu, 34);
		}

		// The dialog is built once, on the first call. Font 1 is loaded lazily if absent, every
		// content slot gets font 0, and slot 2 is then replaced with font 1. Whether it finished
		// is cached in showMoreGames for later frames.
		if (dialogPending) {
			dialogPending = false;
			dialog = new Display(208, 208);
			if (fontObjects[1] == null) {
				fontGlyphImages[1] = loadImage(fontImageNames[1], "");
				fontObjects[1] = Archive.createFont(fontGlyphImages[1], loadResource(fontFiles[1]));
			}

			for (int i = 0; i < 5; ++i) {
				dialogFonts[i] = fontObjects[0];
			}

			dialogFonts[2] = fontObjects[1];
			dialog.setItems(dialogFonts);
			dialog.loadData(loadResourceOrFile("moregames"));
			showMoreGames = dialog.isReady();
		}

		if (showMoreGames) {
			GameState.addMenuItem(mainMenu, 44);
		}

		GameState.addMenuItem(mainMenu, 40);
		GameState.addMenuItem(mainMenu, 41);
		GameState.addMenuItem(mainMenu, 42);
		GameState.addMenuItem(mainMenu, 43);
		GameState.addMenuItem(mainMenu, 23);
	}


	private static void drawLanguageMenu() {
		drawScrollList(languageMenu, 1, languageNames);
		GameState.drawSoftKeyBar();
	}


	private static void handleLanguageInput() {
		// The selected language is saved before polling so that applyLocale runs only when polling
		// changes languageMenu[2].
		short prev = languageMenu[2];
		// While button 1 is not pressed and no transition runs, the cursor just moves through the language menu. A
		// pointer press is used only in mode 6, and otherwise does nothing.
		if (!isKeyPressed(1) && !GameState.isLeftCommandPressed()) {
			if (GameState.isRightCommandPressed()) {
				if (activeMode == 6) {
					applyLocale(GameState.getSavedLanguage());
					setMenuMode(0);
					return;
				}
			} else {
				GameState.moveMenuCursor(languageMenu);
				short chosenLanguage;
				if ((chosenLanguage = languageMenu[2]) != prev) {
					applyLocale(chosenLanguage);
				}
			}
			return;
		}

		// Confirm path: the pre-poll key is handled, input is flushed, and either mode 6 is closed
		// or pendingState is set to 5.
		applyLocale(prev);
		GameState.saveSettings();
		if (activeMode == 6) {
			setMenuMode(0);
			return;
		}
		pendingState = 5;
	}


	private static void reloadCharacterImages(boolean param) {
		selectCharacterSprite(false);
		GameState.renderer.setPalette(0, redLevels, greenLevels);
		// Archive value (0, 0) picks the fill: 2048 when it is 0, otherwise 1024.
		int fill = GameState.cityState.getValue(0, 0) == 0 ? 2048 : 1024;
		GameState.releaseImagesMask(3072, -1);
		GameState.loadAllImages(fill, redLevels, greenLevels, 0);
	}


	private static void drawCharacter(int x, int y, boolean alignToMarker) {
		int spriteId = characterSprite.handle;
		// With alignToMarker, marker 1 of the character sprite is subtracted so that marker, not the sprite
		// origin, lands on (x, y).
		if (alignToMarker) {
			findMarker(boundsBuffer, spriteId, 0, 1);
			x -= boundsBuffer[0];
			y -= boundsBuffer[1];
		}

		characterSprite.draw(x, y);
		characterSprite.getPosition(boundsBuffer, 0);
		// The overlay animation frame comes from archive value (0, 2) and is drawn at the character's
		// reported position. A second overlay (314 for sprite 313, else 318) appears only while
		// value (0, 8) is nonzero.
		int animFrame = GameState.cityState.getValue(0, 2);
		drawCommands(characterOverlayId, animFrame, x + boundsBuffer[0], y + boundsBuffer[1]);
		if (GameState.cityState.getValue(0, 8) != 0) {
			drawCommands(spriteId == 313 ? 314 : 318, 0, x, y);
		}
	}


	private static void selectCharacterSprite(boolean preview) {
		int spriteId;
		int animId;
		// The result depends only on archive value (0, 0): 0 gives sprite 317 with animation 321,
		// anything else gives 313 with 316.
		if (GameState.cityState.getValue(0, 0) == 0) {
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

		characterSprite.play(spriteId, 4);
		characterOverlayId = animId;
	}


	private static void animateCharacter(int frameMs, boolean preview) {
		// The character sprite is set up on demand, so advancing it works even before any other
		// call prepared it.
		if (!characterSprite.isPlaying()) {
			selectCharacterSprite(preview);
		}

		characterSprite.update(frameMs);
	}


	private static void selectPreset(int index) {
		int count = GameState.cityState.getPresetCount();
		// Index wraps at both ends: -1 becomes count - 1 and count becomes 0, so stepping past
		// either end cycles through the records.
		if (index < 0) {
			index = count - 1;
		} else if (index >= count) {
			index = 0;
		}

		optionIndex = index;
		byte[] record = GameState.cityState.getPreset(index);
		// Bytes 0 to 9 of the record become archive slots 0 to 9; bytes 10 and 11 set the two
		// enable flags, so each record must hold at least 12 bytes.
		for (int i = 0; i < 10; ++i) {
			GameState.cityState.setValue(i, record[i]);
		}

		soundEnabled = record[10] == 0;
		vibrationEnabled = record[11] == 0;
		reloadCharacterImages(false);
	}


	private static void selectCreationEntry(int targetEntry, int direction) {
		// disabled entries are skipped in the direction of movement
		if (!soundEnabled && itemIds[targetEntry] == 586) {
			targetEntry += direction;
		}

		if (!vibrationEnabled && itemIds[targetEntry] == 589) {
			targetEntry += direction;
		}

		if (!extraEnabled && itemIds[targetEntry] == 583) {
			targetEntry += direction;
		}

		int panelHeight = 193 - (getExtentY(305, 0) << 1);
		int entryRows = getFrameCount(293);
		int rowHeight = getExtentY(294, 0);
		int scroll;
		// The unclamped value centres the selected row: with panelHeight 153, rowHeight 10 and
		// selection 3 it is 76 + 2 - 30 - 5 = 43. clamp is given 2 and the offset that puts the
		// last row at the panel bottom, and the result is stored shifted into 16.16.
		listScrollTarget = (scroll = clamp((panelHeight >> 1) + 2 - rowHeight * targetEntry - (rowHeight >> 1), panelHeight - 2 - rowHeight * entryRows, 2)) << 16;
		// Direction 0 snaps the visible scroll to the target; a step changes only the target and
		// leaves listScroll at its old value.
		if (direction == 0) {
			listScroll = scroll << 16;
		}

		itemSelection = targetEntry;
		int selectedImage = 87;
		int unselectedImage = 87;
		int valueSlot = -1;
		int colorSlot = -1;
		// Set to 1 for entries 586 and 589 and becomes firstVisibleIndex, hiding their option 0.
		int firstOption = 0;
		switch (itemIds[targetEntry]) {
			case 579:
				unselectedImage = 297;
				selectedImage = 296;
				valueSlot = 0;
				break;
			case 580:
				colorSlot = 0;
				valueSlot = 1;
				break;
			case 581:
				if (GameState.cityState.getValue(0, 0) == 1) {
					selectedImage = 299;
					unselectedImage = 300;
				} else {
					selectedImage = 302;
					unselectedImage = 303;
				}
				valueSlot = 2;
				break;
			case 582:
				colorSlot = 1;
				valueSlot = 3;
				break;
			case 583:
				colorSlot = 2;
				valueSlot = 4;
				break;
			case 584:
				colorSlot = 3;
				valueSlot = 5;
				break;
			case 585:
				selectedImage = 310;
				unselectedImage = 311;
				optionIndex = soundEnabled ? 0 : 1;
				break;
			case 586:
				colorSlot = 4;
				valueSlot = 6;
				firstOption = 1;
				break;
			case 587:
				colorSlot = 5;
				valueSlot = 7;
				break;
			case 588:
				selectedImage = 307;
				unselectedImage = 308;
				optionIndex = vibrationEnabled ? 0 : 1;
				break;
			case 589:
				colorSlot = 6;
				valueSlot = 8;
				firstOption = 1;
				break;
			case 590:
				colorSlot = 7;
				valueSlot = 9;
				break;
			default:
				break;
		}

		optionValueSlot = valueSlot;
		optionColorSlot = colorSlot;
		selectionImage = 295;
		selectedImageId = selectedImage;
		unselectedImageId = unselectedImage;
		firstVisibleIndex = firstOption;
		// The last option index comes from the color palette length when the strip shows colors,
		// otherwise from the number of shapes in the active image.
		if (colorSlot != -1) {
			lastVisibleIndex = GameState.renderer.getSpriteFrames(colorSlot).length - 1;
		} else {
			lastVisibleIndex = getFrameCount(selectedImage) - 1;
		}

		// Entries tied to an archive slot start on the stored value; the others start on optionIndex,
		// which cases 585 and 588 set from the current flag.
		if (valueSlot != -1) {
			setOptionIndex(GameState.cityState.getValue(0, valueSlot), true);
			return;
		}
		setOptionIndex(optionIndex, true);
	}


	private static boolean isFlagSet(int bit) {
		// 1 << bit uses only the low five bits of bit. When archive value (0, 0) is 0 the bit
		// moves into the upper half, so mask 0xc000d accepts bits 0, 2 and 3 in one mode and only
		// bits 2 and 3 in the other; bit 1 is false in both.
		int bitMask = 1 << bit;
		if (GameState.cityState.getValue(0, 0) == 0) {
			bitMask <<= 16;
		}

		if ((bitMask & 0xc000d) != 0) {
			return true;
		}
		return false;
	}


	private static void setOptionIndex(int index, boolean snap) {
		optionIndex = index;
		if (optionValueSlot != -1) {
			GameState.cityState.setValue(optionValueSlot, index);
		}

		short itemId;
		// For 585 and 588, option 0 turns the flag on and stores the neighbouring slot value plus
		// one (slot 5 into 6, slot 7 into 8); option 1 stores 0. Entries 579 and 581 recompute
		// extraEnabled from slot 2.
		if ((itemId = itemIds[itemSelection]) == 585) {
			int value;
			if (index == 0) {
				soundEnabled = true;
				value = GameState.cityState.getValue(0, 5) + 1;
			} else {
				soundEnabled = false;
				value = 0;
			}
			GameState.cityState.setValue(6, value);
		} else if (itemId == 588) {
			int value;
			if (index == 0) {
				vibrationEnabled = true;
				value = GameState.cityState.getValue(0, 7) + 1;
			} else {
				vibrationEnabled = false;
				value = 0;
			}
			GameState.cityState.setValue(8, value);
		} else if (itemId == 579 || itemId == 581) {
			extraEnabled = isFlagSet(GameState.cityState.getValue(0, 2));
		}

		findRect(boundsBuffer, 295, 0, 0);
		int stripWidth = boundsBuffer[2];
		int itemSpan = lastVisibleIndex - firstVisibleIndex + 1;
		int optionCellWidth = getExtentX(289, 0);
		// When all options fit in the frame, the spare width offsets the strip; when they do not,
		// visibleWidth is the frame width and spare is 0.
		int visibleWidth = Math.min(itemSpan * optionCellWidth, stripWidth);
		int spare = stripWidth - visibleWidth;
		int scroll;
		// Example: frame width 100, cell width 20, three options, index 1 gives visibleWidth 60,
		// spare 40, and first argument 30 - 20 - 10 + 40 = 40.
		optionScrollTarget = (scroll = clamp((visibleWidth >> 1) - optionCellWidth * index - (optionCellWidth >> 1) + spare, visibleWidth - optionCellWidth * itemSpan + (spare >> 1), 0)) << 16;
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
			fillBox(x, y + top, w, bottom - top);
			top = bottom;
		}
	}


	private static void drawPanel(int x, int y) {
		int height = fixedMul(17902, 193);
		int top = 193 - height;
		// The whole 208 by 193 area gets the stripeColors stripes, then the bottom band of the
		// computed height is redrawn with the bandStripeColors stripes.
		drawSegments(false, stripeColors, 0, 0, 208, 193);
		drawSegments(false, bandStripeColors, 0, top, 208, height);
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
		int clipX = drawTarget.getClipX();
		int clipY = drawTarget.getClipY();
		int clipWidth = drawTarget.getClipWidth();
		int clipHeight = drawTarget.getClipHeight();
		applyColor(60);
		fillBox(2, 0, 1, 193);
		fillBox(right + 2 - 1, 0, 1, 193);
		applyColor(77);
		fillBox(3, 0, 1, 193);
		fillBox(right + 2 - 2, 0, 1, 193);
		applyColor(76);
		fillBox(4, frameHeight, 2, listHeight);
		fillBox(right + 2 - 2 - 2, frameHeight, 2, listHeight);
		drawSegments(false, listStripeColors, 6, listTop, innerWidth, listHeight);
		drawCommands(305, 0, 4, 0);
		drawCommands(304, 0, 4, 193);
		int textX = 6 + (innerWidth >> 1);
		int entryRows = getFrameCount(293);
		int rowHeight = getExtentY(294, 0);
		int arrowWidth = getExtentX(287, 0);
		int arrowTop = frameHeight - getExtentY(287, 0) >> 1;
		int arrowBottom = 193 - arrowTop;
		int arrowX = 2 + (right - arrowWidth >> 1) + (arrowWidth >> 1);
		// The up arrow is shown only when an entry exists above the selection, and the down arrow
		// only when one exists below.
		if (itemSelection > 0) {
			listUpArrow.draw(arrowX, arrowTop);
		}

		if (itemSelection < entryRows - 1) {
			listDownArrow.draw(arrowX, arrowBottom);
		}

		setClipRect(6, listTop, innerWidth, listHeight);
		// Rows start at the integer part of the 16.16 list scroll and are clipped to the list
		// area, so rows scrolled outside it are cut off.
		int rowY = listTop + (listScroll >> 16);
		for (int i = 0; i < entryRows; ++i) {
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

		setClipRect(clipX, clipY, clipWidth, clipHeight);
		int cursorOffset = fixedMul(12179, bottomHeight);
		drawCommands(312, 0, centerX, bottomCenterY + cursorOffset);
		drawCharacter(centerX, bottomCenterY + cursorOffset, false);
		short itemId = itemIds[itemSelection];
		drawCaptionBar(right + 2 + 4, 208 - right - 2 - 8, 574, itemId);
		int imageId;
		if ((imageId = selectionImage) != 87) {
			int optionY = 44 + fixedMul(193 - bottomHeight - 44, 12179);
			drawCommands(imageId, 0, centerX, optionY);
			findRect(boundsBuffer, imageId, 0, 0);
			boolean colorList = optionColorSlot != -1;
			int areaX = centerX + boundsBuffer[0];
			int areaY = optionY + boundsBuffer[1];
			int areaWidth = boundsBuffer[2];
			int areaHeight = boundsBuffer[3];
			int cellY = areaY + (areaHeight >> 1);
			int cellWidth = getExtentX(289, 0);
			setClipRect(areaX, areaY, areaWidth, areaHeight);
			// Image cells are drawn from their centre, so the x position is moved by half a cell;
			// color boxes use their own frame-288 bounds instead.
			int cellX = areaX + (optionScroll >> 16) + (colorList ? 0 : cellWidth >> 1);
			for (int index = firstVisibleIndex; index <= lastVisibleIndex; ++index) {
				if (colorList) {
					byte[] frames = GameState.renderer.getSpriteFrames(optionColorSlot);
					int[] colors = GameState.renderer.getColors(frames[index]);
					boolean selected = index == optionIndex;
					findRect(boundsBuffer, 288, 0, 0);
					int boxX = cellX + boundsBuffer[0];
					int boxY = cellY + boundsBuffer[1];
					int boxSize = boundsBuffer[2];
					if (selected) {
						// The selected box gets two frames: color 76 drawn 6 pixels larger, then
						// color 77 drawn 4 pixels larger, leaving a 1-pixel rim of each.
						int frameSize = boxSize + 6;
						applyColor(76);
						fillBox(boxX - 3, boxY - 3, frameSize, frameSize);
						frameSize -= 2;
						applyColor(77);
						fillBox(boxX - 2, boxY - 2, frameSize, frameSize);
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

					drawTarget.setColor(60);
					fillBox(boxX - 1, boxY - 1, boxSize + 2, boxSize + 2);
					drawTarget.setColor(colors[1]);
					fillBox(boxX, boxY, boxSize, boxSize);
					drawTarget.setColor(colors[2]);
					fillBox(boxX + 1, boxY + 1, inner, fillHeight);
					if (shineHeight > 0) {
						drawTarget.setColor(colors[3]);
						fillBox(boxX + 1, boxY + 1, inner, shineHeight);
					}
				} else {
					drawCommands(index == optionIndex ? selectedImageId : unselectedImageId, index, cellX, cellY);
				}

				cellX += cellWidth;
			}

			setClipRect(clipX, clipY, clipWidth, clipHeight);
			// Entry 578 always shows both arrows; other entries hide an arrow at the matching end
			// of the option range.
			if (optionIndex > firstVisibleIndex || itemId == 578) {
				findMarker(boundsBuffer, imageId, 0, 0);
				leftArrow.draw(centerX + boundsBuffer[0], optionY + boundsBuffer[1]);
			}

			if (optionIndex < lastVisibleIndex || itemId == 578) {
				findMarker(boundsBuffer, imageId, 0, 1);
				rightArrow.draw(centerX + boundsBuffer[0], optionY + boundsBuffer[1]);
			}
		}

		GameState.drawSoftKeyBar();
	}


	private static void drawNameScreen() {
		drawPanel(0, 0);
		// Example: itemSpacing 12 gives a box 103 pixels tall whose top is 94, 4 pixels lower than
		// a box flush with the 193-pixel bottom.
		int boxHeight = itemSpacing * 6 + 6 + 21 + 4;
		int boxY = 193 - boxHeight + 4;
		drawCaptionBar(21, 166, 601, -1);
		TextBuffer text = editText;
		int x = 21 + (166 - widthOf(text, 0) >> 1);
		int regionY = lineHeights[0] - 2;
		drawSpriteAt(text, 0, x, 28, 20);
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
				caretX = x + Archive.measureRange(text, 0, caret);
				if (caret != GameState.getBufferLength()) {
					caretWidth = Archive.measureRange(text, caret, 1);
				}
			}

			int caretY = regionY + 28;
			applyColor(0);
			fillBox(caretX, caretY, caretWidth, 1);
		}

		drawButtonFrame(21, boxY, 166, boxHeight, GameState.cityState.getLevelName(GameState.cityState.getSelected()), 1);
		int listY = boxY + 21;
		drawOutlineBox(24, listY, 160, itemSpacing * 5 + 6);
		int rowY = listY + 3 + 1;
		// Five item names are listed, centred at x 104 and spaced itemSpacing apart.
		for (int i = 0; i < 5; ++i) {
			int itemId = GameState.cityState.getItemId(0, i);
			drawTextAt(GameState.cityState.getItemName(itemId), 0, 104, rowY, 17);
			rowY += itemSpacing;
		}

		GameState.drawSoftKeyBar();
	}


	public static boolean isEngineReady() {
		if (Engine.state == 16) {
			return true;
		}
		return false;
	}


	public static void enter(int levelId, Actor target) {
		clearScreen();
		GameState.cityState.reset();
		activeTarget = target;
		levelType = levelId;
		outcomeDelay = 4000;
		outcomeShown = false;
		boolean startNow = false;
		// Levels 0 to 2 set progressPlace to 1 to 3 and begin at once. Id 3 starts a battle, and id
		// 4 starts one with both flags set and is then treated as id 3.
		switch (levelId) {
			case 0:
				progressPlace = 1;
				startNow = true;
				break;
			case 1:
				progressPlace = 2;
				startNow = true;
				break;
			case 2:
				progressPlace = 3;
				startNow = true;
				break;
			case 3:
				startBattle(false, false);
				break;
			case 4:
				levelType = 3;
				startBattle(true, true);
				break;
			default:
				break;
		}

		pauseRequested = false;
		Engine.sceneIndex = 0;
		Engine.requestPhase(16);
		// setPhase(0) always runs before setPhase(1), so the phase-0 setup happens even for levels
		// that start at once.
		if (levelType == 3 && activeTarget != null) {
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
				switch (levelType) {
					case 3:
						// Only battle mode without a target sets the flags here.
						if (activeTarget == null) {
							GameState.setSoftKeyCommands(0, 8);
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
					// Progress of place progressPlace is advanced only when a target exists.
					advancePlaceProgress(progressPlace);
				}

				if (levelType == 3) {
					int kind;
					if (activeTarget != null) {
						kind = activeTarget.getHintText();
					} else {
						// Kind 8 is the fallback when there is no target, so a battle always picks
						// a track.
						kind = 8;
					}

					Engine.busy = true;
					switch (kind) {
						case 8:
							GameState.switchSound(6);
							break;
						case 9:
							GameState.switchSound(4);
							break;
						case 11:
							GameState.switchSound(7);
							break;
						case 12:
							GameState.switchSound(5);
							break;
						default:
							break;
					}

					Engine.setCursor(0);
				} else if (levelType == 1) {
					GameState.cityState.unlock(29);
					GameState.cityState.unlock(14);
				} else if (levelType == 2) {
					GameState.cityState.unlock(30);
					GameState.cityState.unlock(15);
				} else if (levelType == 0) {
					GameState.cityState.unlock(27);
					GameState.cityState.unlock(16);
				}

				Engine.overlay.draw(false);
				return;
			case 4:
				Engine.timer = 0;
				// A score above scoreThreshold sets the 512/256 flags; otherwise the break falls
				// through to the 0/8 flags after the switch.
				if (GameState.cityState.getCash() > encounterPrice) {
					GameState.setSoftKeyCommands(512, 256);
					return;
				}
				break;
			case 5:
				return;
			default:
				return;
		}
		GameState.setSoftKeyCommands(0, 8);
	}


	public static void advancePlaceProgress(int placeIndex) {
		// Progress is read before and after the update. Message 615 means unchanged, 616 means
		// changed, and 617 means it just reached 5.
		int oldValue = GameState.cityState.getProgress(placeIndex);
		GameState.cityState.updateProgress(placeIndex);
		int item = GameState.cityState.getProgress(placeIndex);
		int message = 615;
		if (oldValue != item) {
			message = item == 5 ? 617 : 616;
			// Reaching 5 unlocks one entry per place; place 4 also sets bonusUnlocked.
			if (item == 5) {
				switch (placeIndex) {
					case 1:
						GameState.cityState.unlock(31);
						break;
					case 2:
						GameState.cityState.unlock(40);
						break;
					case 3:
						GameState.cityState.unlock(37);
						break;
					case 4:
						GameState.cityState.unlock(34);
						bonusUnlocked = true;
						break;
					default:
						break;
				}
			}

			if (placeIndex == 2 || placeIndex == 1 || placeIndex == 3) {
				GameState.renderer.cacheValid = false;
			}
		}

		// On just reaching 5, places other than 4 show a message line and queue an event, while place 4
		// shows nothing. Otherwise a message is shown only if progress was not already 5 before
		// the update.
		if (oldValue != item && item == 5) {
			if (placeIndex != 4) {
				mergeArrowSlot(-11, 638, intToText(GameState.cityState.getSlotScore(placeIndex)));
				queueEvent(4, -11, placeIndex);
				return;
			}
		} else if (oldValue != 5) {
			Engine.showMessage(message, GameState.cityState.getSlotScore(placeIndex));
		}
	}

    /*
     * Loads packed resources and tracks key and drawing state, all through static members. loadIndex
     * reads an index file into parallel arrays keyed by a CRC-16 of each resource name. seekResource
     * then moves the single shared dataStream to a resource's offset inside a numbered archive file,
     * and the read helpers consume it while keeping streamPos in step. Key events arrive through
     * pressKey and queueKey and are latched once per frame by updateKeys, which the isKey methods
     * compare. Every drawing call goes to drawTarget, which setTarget chooses.
     */


  private static short shortState = 0;


  private static short[][] shortTables;


  public static int draw;


  private static int storedInt;


  private static Actor menu;


  private static int storedCount;


  private static int storedLimit;


  private static int[] intTable;


  private static byte[] byteTable;


  private static Image[] images = new Image[3];


  private static short[] shortValues;


  private static Image image;


  private static Image[] imageSlots = new Image[22];


  private static int[] slotValues = new int[22];


  private static int[] codes = { 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30 };


  public static Image currentImage;


  private static boolean dialogResult = false;


  public static short[] keyCodesA;


  public static short[] keyTable;


  public static boolean interruptActive;


  private static DataInputStream dataStream;


  private static int resourceSize;


  /**
   * Byte position of dataStream inside the open archive file, which lets seekResource skip forward
   * instead of reopening the file.
   */
  private static int streamPos;


  /**
   * Number of the archive file dataStream is reading, or -1 after loadIndex or after a stream is
   * closed.
   */
  private static int streamFile;


  /**
   * Parallel arrays indexed by entry number, filled by loadIndex and searched by seekResource.
   */
  private static short[] resourceKeys;


  private static byte[] resourceTypes;


  private static int[] resourceOffsets;


  private static byte[] resourceFiles;


  private static int[] resourceLengths;


  private static int resourceCount;


  /**
   * Key bits latched at the last updateKeys call; previousKeys holds those from the call before
   * it.
   */
  private static int currentKeys;


  private static int previousKeys;


  public static int pressedKeys;


  private static int releasedKeys;


  public static Graphics defaultTarget;


  public static Graphics drawTarget;


  public static void vibrateIfEnabled(int durationMs) {
    if (!vibrateEnabled) {
      return;
    }
    AudioPlayer.instance.vibrateFor(durationMs);
  }


  public static void loadIndex() {
    streamFile = -1;
    streamPos = 0;
    // Build the CRC-16 lookup table used to hash resource names
    for (int i = 0; i < 256; i++) {
      int crc = 0;
      int bits = i << 8;
      for (int bit = 0; bit < 8; bit++) {
        // Most-significant-bit-first step: when the top bit of crc xor data is set, shift left and
        // xor in crcPolynomial, then keep 16 bits.
        int next = ((crc ^ bits) & 0x8000) != 0 ? (crc << 1) ^ crcPolynomial : crc << 1;
        bits <<= 1;
        crc = next & 0xffff;
      }
      nameCrcTable[i] = crc;
    }
    // Any read failure is swallowed, so resourceCount keeps whatever value was last read and the
    // lookup arrays may be null or partly filled.
    try {
      String resource = "/head.bfc";
      int count;
      // Index layout: an unsigned 16-bit entry count, then 9 bytes per entry: 16-bit name hash,
      // type byte, 24-bit big-endian offset, file number byte and 24-bit length.
      resourceCount = count = (dataStream = new DataInputStream(resource.getClass().getResourceAsStream(resource)))
          .readUnsignedShort();
      resourceKeys = new short[count];
      resourceTypes = new byte[count];
      resourceOffsets = new int[count];
      resourceFiles = new byte[count];
      resourceLengths = new int[count];
      for (int i = 0; i < count; i++) {
        resourceKeys[i] = (short) dataStream.readUnsignedShort();
        resourceTypes[i] = dataStream.readByte();
        // Three bytes are joined big-endian, so 0x01 0x02 0x03 gives 0x010203, which is 66051.
        resourceOffsets[i] = (dataStream.readUnsignedByte() << 16) | (dataStream.readUnsignedByte() << 8) | dataStream.readUnsignedByte();
        resourceFiles[i] = (byte) dataStream.readUnsignedByte();
        resourceLengths[i] = resourceSize = (dataStream.readUnsignedByte() << 16) | (dataStream.readUnsignedByte() << 8) | dataStream.readUnsignedByte();
      }
    } catch (Exception ex) {
    }
  }


  /**
   * Table-driven CRC-16 that feeds each char's high byte and then its low byte, starting from
   * 0xFFFF; an empty name returns (short) 0xFFFF, which is -1.
   */
  private static short hashName(String name) {
    int crc = 65535;
    for (int i = 0; i < name.length(); i++) {
      char ch;
      byte high = (byte) ((ch = name.charAt(i)) >> 8);
      int partial = (nameCrcTable[(high ^ crc >> 8) & 0xff] ^ crc << 8) & 0xffff;
      crc = (nameCrcTable[((byte) ch ^ partial >> 8) & 0xff] ^ partial << 8) & 0xffff;
    }
    return (short) crc;
  }


  /**
   * Reads at most 2048 bytes from wherever openResource left dataStream; a longer resource comes
   * back as exactly its first 2048 bytes.
   */
  private static byte[] loadFromStream(String name) {
    if (!openResource(name)) {
      return null;
    }
    byte[] buffer = new byte[2048];
    int count = 0;
    byte[] result;
    try {
      for (count = 0; count < 2048; count++) {
        buffer[count] = dataStream.readByte();
      }
      result = buffer;
    } catch (Exception ex) {
      // Stream ended early: keep only the bytes read so far
      result = new byte[count];
      for (int i = 0; i < count; i++) {
        result[i] = buffer[i];
      }
    }
    return result;
  }


  /**
   * Tries the archive index first and falls back to a plain classpath resource.
   */
  private static byte[] loadResourceOrFile(String name) {
    byte[] data;
    if ((data = loadByKey(hashName(name))) == null) {
      return loadFromStream(name);
    }
    return data;
  }


  /**
   * Returns null when the key is absent. The result of readFully is ignored, so after a short read
   * a partly filled array is still returned.
   */
  private static byte[] loadByKey(short key) {
    if (!seekResource(key)) {
      return null;
    }
    byte[] data;
    readFully(data = new byte[resourceSize], 0, resourceSize);
    return data;
  }


  public static byte[] loadResource(String name) {
    return loadByKey(hashName(name));
  }


  /**
   * On success dataStream is positioned at the data, either inside an archive or at the start of
   * the standalone resource "/" + name.
   */
  private static boolean openResource(String resourceName) {
    if (seekResource(hashName(resourceName))) {
      return true;
    }
    try {
      InputStream stream;
      if ((stream = resourceName.getClass().getResourceAsStream("/" + resourceName)) == null) {
        return false;
      }
      finishLoading();
      dataStream = new DataInputStream(stream);
      return true;
    } catch (Exception ex) {
      return false;
    }
  }


  /**
   * Linear search over resourceKeys; on a hit, resourceSize is set to the entry's length for the
   * caller to read.
   */
  private static boolean seekResource(short key) {
    int index = 0;
    int found;
    while (true) {
      if (index >= resourceCount) {
        found = -1;
        break;
      }
      if (resourceKeys[index] == key) {
        found = index;
        break;
      }
      index++;
    }
    if (found != -1) {
      resourceSize = resourceLengths[found];
      // Same archive file and still ahead of the current position: skip forward
      if (streamFile == resourceFiles[found] && streamPos <= resourceOffsets[found]) {
        int remaining = resourceOffsets[found] - streamPos;
        streamPos += remaining;
        try {
          while (remaining > 0) {
            remaining = (int) (remaining - dataStream.skip(remaining));
          }
        } catch (Exception ex) {
        }
        return true;
      }
      try {
        if (dataStream != null) {
          try {
            dataStream.close();
            streamFile = -1;
          } catch (Exception ex) {
          }
          dataStream = null;
        }
        (dataStream = new DataInputStream(canvas.getClass().getResourceAsStream("/" + resourceFiles[found] + ".bfc")))
            .skipBytes(resourceOffsets[found]);
        streamFile = resourceFiles[found];
        streamPos = resourceOffsets[found];
        return true;
      } catch (Exception ex) {
        return false;
      }
    }
    return false;
  }


  /**
   * Advances streamPos by length before reading, so it counts the bytes asked for even when the
   * read fails and null is returned.
   */
  private static byte[] readFully(byte[] buffer, int offset, int length) {
    streamPos += length;
    try {
      while (length > 0) {
        int read = dataStream.read(buffer, offset, length);
        if (read < 0) {
          return null;
        }
        length -= read;
        offset += read;
      }
      return buffer;
    } catch (Exception ex) {
      return null;
    }
  }


  /**
   * Like the other read helpers, moves streamPos by the value's size first and returns -1 on any
   * failure.
   */
  public static short readShort() {
    streamPos += 2;
    try {
      return dataStream.readShort();
    } catch (Exception ex) {
      return -1;
    }
  }


  public static int readUnsignedByte() {
    streamPos++;
    try {
      return dataStream.readUnsignedByte();
    } catch (Exception ex) {
      return -1;
    }
  }


  public static byte readByte() {
    streamPos++;
    try {
      return dataStream.readByte();
    } catch (Exception ex) {
      return -1;
    }
  }


  public static int readInt() {
    streamPos += 4;
    try {
      return dataStream.readInt();
    } catch (Exception ex) {
      return -1;
    }
  }


  /**
   * The record key is the absolute value of the name hash widened to int, so -32768 becomes 32768
   * and the key is never negative.
   */
  public static void storeRecord(byte[] buffer, String recordName) {
    Loader.save(Math.abs(hashName(recordName)), buffer);
  }


  public static byte[] readRecord(String recordName) {
    return Loader.load(Math.abs(hashName(recordName)));
  }


  /**
   * If a key is pressed and released between two calls, its bit still reaches currentKeys for one
   * frame before leaving pressedKeys. The next call then clears it, so isKeyPressed sees the tap
   * once.
   */
  private static void updateKeys() {
    try {
      Thread.sleep(5L);
    } catch (Exception ex) {
    }
    previousKeys = currentKeys;
    currentKeys = pressedKeys;
    pressedKeys &= ~releasedKeys;
    releasedKeys = 0;
  }


  // Maps a key code to its bit in the key state masks
  private static int keyMask(int keyCode) {
    // The first group that lists the code wins; for example, a code found in keyMasks[2] returns 4.
    // An unmapped code returns bit 20.
    for (int group = 0; group < keyMasks.length; group++) {
      for (int i = 0; i < keyMasks[group].length; i++) {
        if (keyCode == keyMasks[group][i]) {
          return 1 << group;
        }
      }
    }
    return 1048576;
  }


  /**
   * While activeState is 2 and no interrupt screen is showing, the key is also passed to dialog, and a getLevel
   * result of 1 stores the dialog's result. The key bit is set either way.
   */
  public static void pressKey(int key) {
    if (activeState == 2 && !interruptActive && dialog.getLevel(key) == 1) {
      dialogResult = dialog.isReady();
    }
    pressedKeys |= keyMask(key);
  }


  /**
   * The release is only queued; the bit leaves pressedKeys at the next updateKeys, after that
   * frame has seen it down.
   */
  public static void queueKey(int key) {
    releasedKeys |= keyMask(key);
  }


  private static boolean isKeyDown(int mask) {
    if ((currentKeys & mask) > 0) {
      return true;
    }
    return false;
  }


  /**
   * True only on the frame where the bit turns on, by comparing the two latched snapshots.
   */
  public static boolean isKeyPressed(int mask) {
    if ((currentKeys & mask) > 0 && (previousKeys & mask) == 0) {
      return true;
    }
    return false;
  }


  private static boolean isKeyReleased(int mask) {
    if ((previousKeys & mask) > 0 && (currentKeys & mask) == 0) {
      return true;
    }
    return false;
  }


  public static void clearKeys() {
    currentKeys = 0;
    previousKeys = 0;
    pressedKeys = 0;
    releasedKeys = 0;
  }


  /**
   * A null targetImage restores defaultTarget. Otherwise drawing goes to targetImage's own graphics.
   */
  public static void setTarget(Image targetImage) {
    if (targetImage == null) {
      drawTarget = defaultTarget;
      return;
    }
    drawTarget = targetImage.getGraphics();
  }


  public static void setDrawColor(int value) {
    drawTarget.setColor(value);
  }


  public static void drawBox(int x, int y, int width, int height) {
    drawTarget.drawRect(x, y, width, height);
  }


  public static void fillBox(int x, int y, int width, int height) {
    drawTarget.fillRect(x, y, width, height);
  }


  public static void drawImage(Image font, int x, int y) {
    drawTarget.drawImage(font, x, y, 0);
  }


  /**
   * Sets the clip rectangle on drawTarget, which getClipRectWidth, getClipRectHeight, getClipRectX and getClipRectY then
   * report.
   */
  public static void setClipRect(int x, int y, int width, int height) {
    drawTarget.setClip(x, y, width, height);
  }


  public static int getClipRectWidth() {
    return drawTarget.getClipWidth();
  }


  public static int getClipRectHeight() {
    return drawTarget.getClipHeight();
  }


  public static int getClipRectX() {
    return drawTarget.getClipX();
  }


  public static int getClipRectY() {
    return drawTarget.getClipY();
  }


  private static void drawImageRegion(Image sheet, int srcX, int srcY, int width, int height, int transform, int x, int y) {
    drawTarget.drawRegion(sheet, srcX, srcY, width, height, transform, x, y, 20);
  }


  /**
   * Only the hash of name selects the data. After the Image is built, a garbage collection is
   * requested and the thread pauses 10 ms.
   */
  private static Image loadImage(String name, String secondName) {
    short key = hashName(name);
    hashName(secondName);
    byte[] data;
    if ((data = loadByKey(key)) == null) {
      return null;
    }
    Image picture = Image.createImage(data, 0, data.length);
    System.gc();
    try {
      Thread.sleep(10L);
    } catch (Exception ex) {
    }
    return picture;
  }

    /*
     * Runs the program's top-level flow through a queued state machine whose states 0 to 3 each get an
     * enter, update and leave call. State 1 is a front-end menu split into numbered screens, with a
     * loading screen in front of them. A separate set of methods runs a paid encounter with random
     * outcomes, keyed on currentPhase and levelType. requestState only queues a change;
     * updateStateMachine applies it on its next call by running the old state's leave step and then
     * the new state's enter step, so a state always gets its enter step before any update. Every
     * update ends in throttleFrame, which polls input, advances key state and paces frames.
     */


  private static byte resourceBytes[];

  private static int layoutWidth;

  private static int scrollOffset = 0;

  /**
   * Target that scrollOffset moves toward.
   */
  private static int scrollTarget = 0;

  private static short textColor = 0;

  private static int textPosX = 0;

  private static int textPosY = 0;

  private static short animTable[][];

  private static int clipX;

  private static int clipY;

  private static int clipWidth;

  private static int clipHeight;

  private static int barMax;

  private static boolean barVisible;

  private static int cellWidth;

  private static int cellHeight;

  /**
   * Milliseconds spent on screen 6, added from ticks each frame; the intro's fades and the
   * key-accept gate read it.
   */
  private static int introTime;

  public static int rfMarker = 0;


  private static byte fontData[];

  public static TextBuffer textSlots[];

  private static TextBuffer titleText;

  private static short extraData[];

  public static Animator flashAnim;

  /**
   * Screen the loading screen switches to once loading is done.
   */
  private static int returnState;

  private static long currentTime;

  private static int markerPos[] = new int[4];

  /**
   * Loading-screen step: 0 allocates mainMenu and starts loading, 1 waits for loading, 2 leaves.
   */
  private static int loadingStep;

  private static int editColumn;

  private static int nameEntryTime;

  private static int editLetter;

  public static boolean offerShown;

  private static int randomRoll;

  private static boolean isBossFight;

  private static boolean isAmbush;

  private static int offerTextId;

  private static int offerCaptionId;

  private static int outcomeTextId;

  private static int outcomeCaptionId;

  private static long randomState;

  /**
   * Set by requestState and cleared by updateStateMachine once the change has been applied.
   */
  private static boolean stateChangePending;

  public static int priorState;

  /**
   * Only the last request in a frame counts, because each requestState call overwrites this field
   * and queuedParameter.
   */
  public static int queuedState;

  private static int queuedParameter;

  private static long frameStartTime;

  private static long frameEndTime;

  public static Widget dialogScript;


  public static void drawEncounter()
  {
    // Draws the encounter overlay for the current step and then flushes
    // the screen.
    switch(levelType)
    {
      case 3:
        // Offer step: the offer text is redrawn unless the pause menu covers it.
        if(currentPhase == 4)
        {
          offerShown = true;
          if(!Engine.pauseMenuOpen)
            setScrollMessage(offerTextId, offerCaptionId, false);
          drawFullSection(2);
          break;
        }
        // Outcome step after a non-boss payment: the outcome text is drawn over a filled 208 by
        // 193 area.
        if(inCombat && !isBossFight && currentPhase == 5)
        {
          if(!Engine.pauseMenuOpen)
            setScrollMessage(outcomeTextId, outcomeCaptionId, false);
          applyColor(77);
          fillBox(0, 0, 208, 193);
          drawFullSection(2);
        }
        break;
    }
    if(Engine.messageShowing)
      drawFullSection(2);
    if(Engine.pauseMenuOpen)
      Engine.drawPauseMenu();
    Engine.flushScreen();
  }


  public static void handleEncounterInput()
  {
    // Right command 1, key 4 or a pending requestExit all send this pass to the pause handler
    // instead of the encounter.
    if(!GameState.isRightCommandPressedFor(1) && !isKeyPressed(4) && !pauseRequested)
    {
      if(GameState.isLeftCommandPressedFor(64))
      {
        setPhase(3);
        return;
      }
      switch(levelType)
      {
        case 3:
          if(currentPhase == 4)
          {
            // The check is strict, so cash equal to the price is not enough: with 100 cash and a
            // price of 100, key 1 leads to the decline branch.
            boolean affordable = GameState.cityState.getCash() > encounterPrice;
            if(GameState.isLeftCommandPressedFor(8) || GameState.isRightCommandPressedFor(512) || !affordable && isKeyPressed(1))
            {
              // Declining, or pressing key 1 when the price can't be paid, closes the encounter
              // and leaves the scene through changeMode(5).
              endEncounter(activeTarget);
              Engine.playerActor.setActive(false);
              Engine.changeMode(5);
            } else
            if(affordable && (GameState.isLeftCommandPressedFor(256) || isKeyPressed(1)))
            {
              GameState.cityState.addCash(-encounterPrice, true);
              inCombat = true;
              GameState.cityState.paymentCount++;
              // A boss payment ends the game path at once, with no loot roll.
              if(isBossFight)
              {
                gameOver = true;
                setPhase(1);
                GameState.cityState.bossPayments++;
                return;
              }
              if(isAmbush)
              {
                setPhase(0);
              } else
              {
                // Any other non-ambush payment rolls 0 to 65536 and picks an outcome band in
                // selectLootTier before showing the outcome step.
                randomRoll = GameState.randomRange(0, 65536);
                selectLootTier();
                setPhase(5);
              }
            }
            return;
          }
          // Outcome step: confirm moves on to phase 1.
          if(currentPhase == 5 && (isKeyPressed(1) || GameState.isLeftCommandPressed()))
            setPhase(1);
          break;
      }
      return;
    }
    pauseRequested = false;
    Engine.handlePauseInput();
  }


  public static void updateEncounter(int elapsedMs)
  {
    // While the pause menu or a message is showing, the player, the opponent and the entities are
    // all left untouched.
    if(Engine.pauseMenuOpen || Engine.messageShowing)
      return;
    Engine.getPlayer().update(elapsedMs);
    if(activeTarget != null)
      activeTarget.update(elapsedMs);
    Engine.updateEntities(elapsedMs, 5);
    switch(levelType)
    {
      case 3:
        if(outcomeShown)
        {
          // Counts down only after the outcome has been shown; selectLootTier zeroes the counter,
          // so a first update of 42 ms takes it to -42 and moves to phase 5 with commands (0, 8).
          if((outcomeDelay -= elapsedMs) < 0)
          {
            setPhase(5);
            GameState.setSoftKeyCommands(0, 8);
          }
        }
        break;
    }
  }


  public static void requestExit()
  {
    // Ignored during the offer and outcome steps and while paused.
    if(currentPhase != 4 && currentPhase != 5 && !Engine.pauseMenuOpen)
    {
      pauseRequested = true;
    }
  }


  private static void startBattle(boolean bossFight, boolean ambushFight)
  {
    progressPlace = 4;
    isAmbush = ambushFight;
    isBossFight = bossFight;
    inCombat = true;
    if(activeTarget != null)
    {
      // The base price is looked up by location region and opponent rank.
      int regionRow = GameState.regionIndex(GameState.cityState.getId());
      int rankColumn = GameState.rankIndex(activeTarget.getLevel());
      encounterPrice = Tables.prices[regionRow][rankColumn];
      // The boss markup is done in integer steps: a base of 250 becomes 3500 / 10 = 350, and a
      // discount then halves it to 175.
      if(isBossFight)
        encounterPrice = (encounterPrice * 14) / 10;
      if(GameState.cityState.discounted)
        encounterPrice /= 2;
      // As in handleEncounterInput, cash must be strictly above the price for the pay commands (512, 256);
      // otherwise only command 8 is offered.
      if(GameState.cityState.getCash() > encounterPrice)
      {
        offerTextId = isBossFight ? 734 : 733;
        offerCaptionId = 735;
        GameState.setSoftKeyCommands(512, 256);
      } else
      {
        offerTextId = 744;
        offerCaptionId = 745;
        GameState.setSoftKeyCommands(0, 8);
      }
      setScrollMessage(offerTextId, offerCaptionId, true);
    } else
    {
      inCombat = true;
      GameState.cityState.paymentCount++;
    }
    // With no opponent there is no offer: the payment is counted and the loot roll and outcome
    // step follow at once.
    if(activeTarget == null)
    {
      randomRoll = GameState.randomRange(0, 65536);
      selectLootTier();
      setPhase(5);
    }
    outcomeDelay = 0;
  }


  private static void selectLootTier()
  {
    // The three bands cover every non-negative roll; a roll of 30000 lands in the middle band and
    // sets attributes 2, 1 and 5 to 80.
    if(randomRoll >= 0 && randomRoll < 21823)
    {
      // Each band picks one of two message ids with a coin flip on randomPercent.
      outcomeTextId = GameState.randomPercent() > 50 ? 742 : 743;
      outcomeCaptionId = 737;
    } else
    if(randomRoll >= 21823 && randomRoll < 43712)
    {
      outcomeTextId = GameState.randomPercent() > 50 ? 740 : 741;
      outcomeCaptionId = 736;
      GameState.cityState.setAttribute(2, 80);
      GameState.cityState.setAttribute(1, 80);
      GameState.cityState.setAttribute(5, 80);
      outcomeDelay = 0;
    } else
    if(randomRoll >= 43712)
    {
      outcomeTextId = GameState.randomPercent() > 50 ? 738 : 739;
      outcomeCaptionId = 736;
      GameState.cityState.setAttribute(2, 66);
      GameState.cityState.setAttribute(1, 66);
      GameState.cityState.setAttribute(5, 66);
      outcomeDelay = 0;
    }
    setScrollMessage(outcomeTextId, outcomeCaptionId, true);
    // Marks the outcome as played, which lets updateEncounter start its countdown.
    outcomeShown = true;
  }


  public static final void resetRandomSeed()
  {
    // A zero seed makes nextRandom repeat the same sequence after each reset.
    randomState = 0L;
  }


  // 48-bit linear congruential generator, returns the top 8 bits
  public static final int nextRandom()
  {
    randomState = (randomState * 0x5deece66dL + 11L) & 0xffffffffffffL;
    return (int)(randomState >>> 40);
  }


  public static void updateStateMachine()
  {
    // The interrupt screen takes priority over any queued change; it stays until key 1 or key bit 11
    // is released.
    if(interruptActive)
    {
      GameState.drawInterruptScreen();
      updateKeys();
      if(isKeyReleased(1) || isKeyReleased(1 << 11))
      {
        clearKeys();
        interruptActive = false;
      }
    } else
    if(stateChangePending)
    {
      // The old state leaves before priorState is recorded and the new state enters, so the
      // enter step can read where the change came from.
      runState(activeState, 2);
      priorState = activeState;
      stateChangePending = false;
      runState(activeState = queuedState, 0);
      clearKeys();
    } else
    {
      runState(activeState, 1);
    }
    // State -1 has no handler in runState; reaching it shuts input down and calls SDKMIDlet.c.
    if(activeState == -1)
    {
      InputHandler.shutdown();
      InputHandler.poll();
      SDKMIDlet.c();
    }
  }


  public static void cancelLoad()
  {
    GameState.resetInterruptScreen();
    interruptActive = false;
  }


  public static void requestState(int state, int stateArg)
  {
    new StringBuffer().append("StateManager.set(): State: ").append(state).append("   parameter: ").append(stateArg)
        .toString();
    // Only queues the change; it takes effect on the next updateStateMachine call.
    queuedState = state;
    queuedParameter = stateArg;
    stateChangePending = true;
  }


  // subState: 0 = enter, 1 = update, 2 = leave
  private static void runState(int state, int subState)
  {
    // Negative states, including -1, do nothing here.
    if(state < 0)
      return;
    switch(state)
    {
        case 0:
            switch(subState)
            {
                case 0:
                    // The engine starts with the parameter that came with the request; this is why
                    // queuedParameter must be set before the change is applied.
                    Engine.start(queuedParameter);
                    return;

                case 1:
                    Engine.update();
                    return;

                case 2:
                    Engine.stop();
                    return;
            }
            break;

        case 1:
            switch(subState)
            {
                case 0:
                    enterFrontEnd();
                    return;

                case 1:
                    updateFrontEnd();
                    return;

                case 2:
                    // Leaving the menu frees its resources and stops music by playing track -1.
                    GameState.releaseImagesMask(3076, -1);
                    GameState.switchSound(-1);
                    return;
            }
            break;

        case 2:
            switch(subState)
            {
                case 0:
                    Archive.open(2);
                    // If the dialog isn't ready, the menu is queued instead; the next update still
                    // runs before that change is applied.
                    if(!dialog.isReady())
                    {
                        requestState(1, 7);
                        return;
                    } else
                    {
                        dialog.setTitle("MAIN_MENU");
                        return;
                    }

                case 1:
                    dialog.repaint();
                    if(dialog.isActive())
                    {
                        dialog.addWidget(dialogScript);
                    }
                    // Checked again after handle, so a dialog closed during this frame queues the
                    // return to the menu in the same frame.
                    if(!dialog.isActive())
                    {
                        requestState(1, 7);
                    }
                    throttleFrame();
                    return;

                case 2:
                    Archive.close();
                    return;
            }
            break;

        case 3:
            switch(subState)
            {
                case 0:
                    FlowScreen.start(queuedParameter);
                    return;

                case 1:
                    FlowScreen.update();
                    return;
            }
            break;
    }
  }


  private static void enterFrontEnd()
  {
    // The request parameter picks the first screen; -1 means the main menu, screen 7.
    int firstScreen = queuedParameter;
    listUpArrow = new Animator();
    listDownArrow = new Animator();
    characterSprite = new Animator();
    characterSprite.start();
    currentTime = getTimestamp();
    initLayout();
    initMenuData();
    // Entries are read and their texts built only once; later entries into this state reuse them,
    // and a saved selection is written into slot 2.
    if(languageMenu == null)
    {
      // Five extra slots are allocated past the header count; the data is read starting at index
      // 3.
      languageMenu = new short[languageCount + 5];
      GameState.initMenuWithWindow(languageMenu, 3, menuVisibleRows);
      languageNames = new TextBuffer[languageCount + 1];
      for(int langIndex = 0; langIndex < languageCount; langIndex++)
      {
        GameState.addMenuItem(languageMenu, langIndex);
        languageNames[langIndex] = Archive.createText(langIndex, 0, null);
      }

      int savedIndex = GameState.getSavedLanguage();
      if(savedIndex != -1)
        languageMenu[2] = (short)savedIndex;
    }
    if(firstScreen == -1)
      firstScreen = 7;

    returnState = firstScreen;
    // Screens 4 and 5 open directly and come back to 6 later; every other request passes through
    // the loading screen, which then opens returnState.
    switch(firstScreen)
    {
        case 4:
        case 5:
            returnState = 6;
            changeState(firstScreen);
            break;

        default:
            changeState(1);
            break;
    }
    loadingStep = 0;
    Engine.pendingLevel = null;
  }


  private static void updateFrontEnd()
  {
    menuScreenId = -1;
    Engine.frameEvents = 0;
    long timeNow = getTimestamp();
    // Elapsed time is capped so that one long pause doesn't push animations far ahead: a 400 ms
    // gap counts as 150.
    ticks = (int)(timeNow - currentTime);
    currentTime = timeNow;
    if(ticks > 150)
        ticks = 150;
    if(currentState == 1)
    {
        clearKeys();
    } else
    {
      // A deferred switch is applied here, before any input is read for this frame.
      if(pendingState != 0)
      {
        changeState(pendingState);
        pendingState = 0;
      } else if(activeMode != -1)
      {
        // While an overlay is active it alone takes input, and when it returns to -1 the current
        // screen is opened again.
        if(activeMode == 6)
          handleLanguageInput();
        else
          handleMenuKeys();
        if(activeMode == -1)
          changeState(currentState);
      } else
      {
        switch(currentState)
        {
            case 4:
                handleLanguageInput();
                break;

            case 5:
                // Confirm turns sound on; key bit 0x1000 turns it off, but only when rightCommand
                // is non-zero; either way screen 1 follows one frame later.
                if(isKeyPressed(1) || GameState.isLeftCommandPressed())
                {
                    InputHandler.soundOn = true;
                    pendingState = 1;
                } else
                if(isKeyPressed(0x1000) && GameState.rightCommand != 0)
                {
                    InputHandler.soundOn = false;
                    pendingState = 1;
                }
                break;

            case 6:
                // Input is accepted only after more than 2000 ms on this screen.
                if(isKeyPressed(1) && introTime > 2000)
                    changeState(7);
                break;

            case 7:
                if(isKeyPressed(1) || GameState.isLeftCommandPressed())
                {
                    // The chosen id is read at index 5 plus the value stored in slot 2 of
                    // mainMenu.
                    switch(mainMenu[5 + mainMenu[2]])
                    {
                        case 23:
                            changeState(19);
                            break;

                        case 33:
                            GameState.cityState = new CityState();
                            // Starting a new setup reads three profile flags and begins name entry
                            // with a single-letter buffer set to 'A'.
                            soundEnabled = GameState.cityState.getValue(0, 6) != 0;
                            vibrationEnabled = GameState.cityState.getValue(0, 8) != 0;
                            extraEnabled = isFlagSet(GameState.cityState.getValue(0, 2));
                            editColumn = 0;
                            changeState(10);
                            reloadCharacterImages(false);
                            editText = new TextBuffer(8);
                            editText.setLength(1);
                            editText.setCharAt(0, alphabet[0]);
                            break;

                        case 34:
                            GameState.saveProgress();
                            requestState(0, -1);
                            break;

                        case 40:
                            changeState(8);
                            break;

                        case 41:
                            setMenuMode(0);
                            break;

                        case 42:
                            setMenuMode(3);
                            break;

                        case 43:
                            setScrollMessage(71, 43, true);
                            setMenuMode(5);
                            break;

                        case 44:
                            requestState(2, 0);
                            break;

                        default:
                            break;
                    }
                    break;
                }
                if(GameState.isRightCommandPressed())
                    changeState(19);
                else
                    GameState.moveMenuCursor(mainMenu);
                break;

            case 8:
                updateScroll();
                if(GameState.isRightCommandPressed())
                    changeState(7);
                break;

            case 10:
                if(GameState.isRightCommandPressed())
                {
                    changeState(17);
                    break;
                }
                if(GameState.isLeftCommandPressed())
                {
                    pendingState = 11;
                    break;
                }
                if(isKeyPressed(32) && itemSelection > 0)
                {
                    listUpArrow.play(286, 16);
                    selectCreationEntry(itemSelection - 1, -1);
                    break;
                }
                if(isKeyPressed(64) && itemSelection < itemIds.length - 1)
                {
                    listDownArrow.play(284, 16);
                    selectCreationEntry(itemSelection + 1, 1);
                    break;
                }

                // Entry 578 steps left and right through selectPreset with no bounds check here;
                // other entries stay between firstVisibleIndex and lastVisibleIndex.
                if(itemIds[itemSelection] == 578)
                {
                    if(isKeyPressed(8))
                    {
                        selectPreset(optionIndex - 1);
                        showLeftScroll();
                        break;
                    }
                    if(isKeyPressed(16))
                    {
                        selectPreset(optionIndex + 1);
                        showRightScroll();
                    }
                    break;
                }
                if(isKeyPressed(8) && optionIndex > firstVisibleIndex)
                {
                    setOptionIndex(optionIndex - 1, false);
                    showLeftScroll();
                    reloadCharacterImages(false);
                } else
                if(isKeyPressed(16) && optionIndex < lastVisibleIndex)
                {
                    setOptionIndex(optionIndex + 1, false);
                    showRightScroll();
                    reloadCharacterImages(false);
                }
                break;

            case 11:
                updateScroll();
                if(GameState.isRightCommandPressedFor(4) || isKeyPressed(4))
                    changeState(10);
                else
                if(GameState.isLeftCommandPressedFor(2))
                    changeState(12);
                else
                if(isKeyPressed(1) && !isKeyPressed(2048))
                {
                    // Confirm selects the entry; key bit 2048 held with key 1 blocks this.
                    GameState.cityState.select(selectedIndex);
                    GameState.setSoftKeyCommands(4, 2);
                }
                break;

            case 12:
                updateScroll();
                if(!GameState.isRightCommandPressedFor(4) && !isKeyPressed(4))
                {
                    if(GameState.isLeftCommandPressedFor(2))
                    {
                        changeState(13);
                    } else if(isKeyPressed(1) && !isKeyPressed(2048))
                    {
                        // Confirm toggles the entry in or out of the profile; the forward command
                        // 2 is offered only when the count is exactly 5.
                        if(GameState.cityState.indexOf(0, selectedIndex) == -1)
                        {
                            GameState.cityState.add(selectedIndex);
                        } else
                        {
                            GameState.cityState.remove(selectedIndex);
                        }
                        GameState.setSoftKeyCommands(4, GameState.cityState.count() == 5 ? 2 : 0);
                    }
                } else
                {
                    changeState(11);
                }
                break;

            case 13:
                boolean goBack = false;
                if(GameState.isLeftCommandPressed())
                {
                    if(GameState.getBufferLength() != 0)
                        changeState(18);
                } else
                if(isKeyPressed(4))
                {
                    int oldColumn = editColumn;
                    // Going back from column 0, row 0 returns to screen 12; from column 0 on
                    // another row it resets the row to 0 instead.
                    if((goBack = oldColumn == 0 && editLetter == 0) == false)
                    {
                        if(editColumn != 0)
                            editColumn--;
                        editLetter = GameState.findLetterIndex(editColumn);
                        if(editColumn == 0 && oldColumn == 0)
                        {
                            editLetter = 0;
                            GameState.setLetter(0, 0);
                        }
                        GameState.setBufferLength(editColumn + 1);
                    }
                } else
                if(GameState.isRightCommandPressed())
                {
                    goBack = true;
                } else
                if(isKeyPressed(8))
                {
                    if(editColumn != 0)
                        editColumn--;
                    editLetter = GameState.findLetterIndex(editColumn);
                    GameState.setBufferLength(editColumn + 1);
                } else
                if(isKeyPressed(17))
                {
                    // Columns stop at 7, so eight positions in all; moving right starts the new
                    // column at row 0.
                    if(editColumn < 7)
                    {
                        editColumn++;
                        editLetter = 0;
                    }
                    GameState.setLetter(editColumn, editLetter);
                } else
                if(isKeyPressed(32))
                {
                    editLetter++;
                    GameState.setLetter(editColumn, editLetter);
                } else
                if(isKeyPressed(64))
                {
                    editLetter--;
                    GameState.setLetter(editColumn, editLetter);
                }
                if(goBack)
                    changeState(12);
                break;

            case 17:
                if(isKeyPressed(1) || GameState.isLeftCommandPressed())
                    changeState(7);
                else
                if(GameState.isRightCommandPressed())
                    changeState(10);
                break;

            default:
                break;

            case 18:
                if(isKeyPressed(1) || GameState.isLeftCommandPressed())
                {
                    // Confirm stores the entered name, applies and saves the profile, then queues
                    // state 0 with parameter -1.
                    GameState.slotNames[0] = editText;
                    GameState.commitSlot();
                    GameState.saveProgress();
                    requestState(0, -1);
                } else
                if(GameState.isRightCommandPressed())
                    changeState(13);
                break;

            case 19:
                if(isKeyPressed(1) || GameState.isLeftCommandPressed())
                    changeState(3);
                else
                if(GameState.isRightCommandPressed())
                    changeState(7);
                break;
        }
      }
    }
    // Shared timers advance by the capped ticks every frame, on every screen.
    GameState.advanceTimers(ticks);
    if(currentState == 1)
    {
      updateFlash(ticks);
      switch(loadingStep)
      {
          case 0:
              mainMenu = new short[15];
              buildMainMenu(-1);
              loadingStep++;
              GameState.resetImageIndex();
              break;

          case 1:
              // Loading goes on across frames until GameState.loadImagesMask(4) reports that it is done.
              if(GameState.loadImagesMask(4))
                  loadingStep++;
              break;

          case 2:
              changeState(returnState);
              break;
      }
    } else
    {
      advanceSlotTimers(ticks);
      if(currentState != 5 && currentState != 4)
      {
        // Music track 1 is started on menu screens other than 4 and 5 when sound is on and it
        // isn't already playing.
        if(InputHandler.soundOn && GameState.currentSound != 1)
          GameState.switchSound(1);
      }
      switch(currentState)
      {
          case 6:
              introTime += ticks;
              break;

          case 10:
              animateCharacter(ticks, false);
              listUpArrow.update(ticks);
              // Each arrow animation goes back to its idle clip once its press clip ends.
              if(!listUpArrow.isPlaying())
                  listUpArrow.play(287, 20);
              listDownArrow.update(ticks);
              if(!listDownArrow.isPlaying())
                  listDownArrow.play(285, 20);
              updateScrolls(ticks);
              listScroll = approachValue(listScroll, listScrollTarget, ticks, 8);
              optionScroll = approachValue(optionScroll, optionScrollTarget, ticks, 8);
              // Once within 32768 units of the target, a value snaps to it so the approach ends
              // instead of creeping.
              if(Math.abs(listScroll - listScrollTarget) < 32768)
                  listScroll = listScrollTarget;
              if(Math.abs(optionScroll - optionScrollTarget) < 32768)
                  optionScroll = optionScrollTarget;
              break;

          case 11:
              animateCharacter(ticks, true);
              break;

          case 12:
              animateCharacter(ticks, true);
              advanceSlotTimers(ticks);
              break;

          default:
              break;

          case 13:
              nameEntryTime += ticks;
              break;
      }
    }
    // Overlay frames draw their own content and skip the screen drawing below, but are still paced
    // by throttleFrame.
    if(activeMode != -1)
    {
      if(activeMode == 6)
      {
        if(currentState == 4)
          fillBackground(77);
        else
          drawFrame();
        drawLanguageMenu();
      } else
      {
        drawFrame();
        drawMenuOverlay();
        GameState.drawSoftKeyBar();
      }
      throttleFrame();
      return;
    }
    switch(currentState)
    {
        case 1:
            drawFlashFrame(false);
            break;

        case 4:
            fillBackground(77);
            drawLanguageMenu();
            break;

        case 5:
            fillBackground(77);
            drawFullSection(1);
            GameState.drawSoftKeyBar();
            break;

        case 6:
            // For the first 2000 ms only the opening image is drawn; after that the layers for
            // each phase up to the current one are drawn in order.
            if(introTime < 2000)
            {
                fillBackground(60);
                drawCommands(88, 0, 104, 104);
                break;
            }
            fillBackground(77);
            drawFrame();
            if(phase >= 12)
            {
                drawCommands(89, 8, 104, 104);
            }
            if(phase >= 11)
            {
                drawCommands(89, 6, 104, 104);
            }
            drawCommands(89, 0, 104, 104);
            int slideX = 104;
            if(phase == 10)
                slideX = lerpScaled(208, 104, 0);
            // slideLeft is the part of the sliding offset that reaches left of 104, never positive, so
            // slot 6 and slot 5 follow that slide.
            int slideLeft = Math.min(0, slideX - 104);
            if(phase >= 8)
            {
                int hiddenY = -getExtentY(89, 1);
                int dropY = 104;
                if(phase == 8)
                    dropY = lerpScaled(hiddenY, 104, 0);
                if(dropY >= 104)
                    drawCommands(89, 2, 104, 104);
                drawCommands(89, 1, slideLeft + 104, dropY);
                findMarker(markerPos, 89, 9, 1);
                int slot6X = slideLeft + 104 + markerPos[0];
                int slot6Y = dropY + markerPos[1];
                drawSpriteAt(textSlot(6), 3, slot6X, slot6Y, 3);
            }
            if(phase >= 9)
            {
                int sweepX = 104;
                if(phase == 9)
                    sweepX = lerpScaled(0, 104, 0);
                findMarker(markerPos, 89, 3, 0);
                int slot5X = sweepX + slideLeft + markerPos[0];
                int slot5Y = 104 + markerPos[1];
                drawSpriteAt(textSlot(5), 2, slot5X, slot5Y, 3);
            }
            if(phase >= 10)
            {
                drawCommands(89, 4, slideX, 104);
                if(slideX <= 104)
                    drawCommands(89, 5, slideX, 104);
            }
            // The prompt blinks: it shows for the first 375 ms of each 750 ms cycle, so at 1900 ms
            // (1900 % 750 = 400) it is hidden.
            if(phase == 13 && introTime % 750 < 375)
            {
                findMarker(markerPos, 89, 7, 0);
                Archive.selectFont(fontObjects[0]);
                drawWrappedLines(promptText, promptLines, 1, promptLines[0], 104 + markerPos[0], 104 + markerPos[1], 17);
            }
            break;

        case 7:
            drawFrame();
            drawPhaseList();
            break;

        case 10:
            drawItemList();
            break;

        case 8:
            // The two count lines are rebuilt every frame into slots -9 and -8 and linked into
            // choiceValues before section 3 is drawn.
            TextBuffer starredLine = nextTextBuffer();
            appendSlot(481);
            appendInt(GameState.countStarred());
            appendSlot(8);
            appendInt(GameState.cityState.getTotalCount());
            storeSlot(-9, starredLine);
            choiceValues[1] = -9;
            TextBuffer completedLine = nextTextBuffer();
            appendSlot(480);
            appendInt(GameState.countCompleted());
            appendSlot(8);
            appendInt(GameState.cityState.getTotalCount());
            storeSlot(-8, completedLine);
            choiceValues[2] = -8;
            drawFullSection(3);
            GameState.drawSoftKeyBar();
            break;

        case 11:
            drawFullSection(18);
            drawCharacter(208, 193, true);
            GameState.drawSoftKeyBar();
            break;

        case 12:
            drawFullSection(19);
            drawCharacter(208, 193, true);
            GameState.drawSoftKeyBar();
            break;

        case 13:
            drawNameScreen();
            break;

        default:
            break;

        case 17:
            drawItemList();
            drawFullSection(1);
            GameState.drawSoftKeyBar();
            break;

        case 18:
            drawNameScreen();
            drawFullSection(1);
            GameState.drawSoftKeyBar();
            break;

        case 19:
            drawFrame();
            drawPhaseList();
            drawFullSection(1);
            GameState.drawSoftKeyBar();
            break;
    }
    throttleFrame();
  }


  // Keeps each frame at least 42 ms long
  public static void throttleFrame()
  {
    InputHandler.poll();
    updateKeys();
    // A frame that took 30 ms sleeps the remaining 12 ms; a frame of 42 ms or more doesn't sleep.
    frameEndTime = getTimestamp();
    if(frameEndTime - frameStartTime < 42L)
    {
      long sleepTime = 42L - (frameEndTime - frameStartTime);
      try
      {
        Thread.sleep(sleepTime);
      }
      catch(Exception exception) { }
    }
    // The start time is taken after the sleep, so the next measurement covers everything up to the
    // next call.
    frameStartTime = getTimestamp();
  }


  public static void collectGarbage()
  {
    long freeBefore = Runtime.getRuntime().freeMemory();
    System.gc();
    // Yields at most ten times after the collection, stopping early once free memory is below the
    // value taken before it.
    for(int i = 0; i < 10; i++)
    {
      Thread.yield();
      if(Runtime.getRuntime().freeMemory() < freeBefore)
        break;
    }
  }


  public static long getTimestamp()
  {
      return Clock.now();
  }

    /*
     * What GameState's boot steps and interrupt screen call on the program besides the members
     * above.
     */
    public static boolean repaintRequested;
    public static int loadAttempts;
    // Counts down once for each staged-loader call that has not finished its table.
    public static int loadBudget;
    public static boolean canResume = true;
    public static int lastKey = -1;

    public static void requestRepaint(boolean repaint) {
        repaintRequested = repaint;
    }

    public static void initDisplay() {
        drawTarget = defaultTarget;
        initWrapCaches();
    }

    public static void initInput() {
        clearKeys();
    }

    // Recoloured images need the PNG checksum table.
    public static void initPngCrc() {
        buildCrcTable();
    }

    public static void initCamera() {
        anchorX = anchorY = goalX = goalY = 0;
    }

    // The staged loaders are done with the shared stream.
    public static void finishLoading() {
        try {
            if (dataStream != null) {
                dataStream.close();
            }
        } catch (Exception ex) {
        }
        dataStream = null;
        streamFile = -1;
    }

    public static void onLoadComplete() {
        collectGarbage();
    }

    // Uses the saved language, or before any choice the one resolveLocale finds; the saved choice
    // itself stays as it was, so that a first run still asks.
    public static void applyLanguage() {
        int saved = GameState.savedLanguage;
        int locale = resolveLocale(saved);
        applyLocale(locale < 0 ? 0 : locale);
        GameState.savedLanguage = saved;
    }

    // Time spent on the interrupt screen does not count as a frame.
    public static void advanceTime(int ms) {
        currentTime += ms;
    }

    public static void resetTransitions() {
        Engine.transitionDone = false;
    }

    public static boolean isHudHidden() {
        return !GameState.showHud;
    }

    public static void drawImageHolder(ImageHolder holder, int x, int y) {
        drawTarget.drawImage(holder.image, x, y, Graphics.BOTTOM | Graphics.LEFT);
    }

    // Sine and cosine of an angle in 16.16 radians, in 16.16.
    public static int fixedSin(int angle) {
        return (int) (Math.sin(angle / 65536.0) * 65536.0);
    }

    public static int fixedCos(int angle) {
        return (int) (Math.cos(angle / 65536.0) * 65536.0);
    }

    // Draws element `frame` of anim `handle` at the top centre, above the list.
    private static void drawAtTop(int handle, int frame) {
        drawCommands(handle, frame, 104, 0);
    }

    // Queues an event of `kind` for text slot `slot` and progress id `id`.
    private static void queueEvent(int kind, int slot, int id) {
        if (queueIds == null) {
            queueIds = new short[8];
            queueTimes = new short[8];
            queueSlots = new short[8];
            queueModes = new short[8];
        }
        if (queueLength < queueIds.length) {
            int at = (queueHead + queueLength) % queueIds.length;
            queueModes[at] = (short) kind;
            queueSlots[at] = (short) slot;
            queueIds[at] = (short) id;
            queueTimes[at] = 0;
            queueLength++;
        }
    }

    // Shows the oldest queued event as the result panel of its kind, with its text slot and id;
    // false when none is queued.
    public static boolean showQueuedEvent() {
        if (queueLength == 0) {
            return false;
        }
        int at = queueHead;
        queueHead = (short) ((queueHead + 1) % queueIds.length);
        queueLength--;
        openPanel(queueModes[at], queueSlots[at], queueIds[at]);
        return true;
    }

    // Ends the encounter with the opponent without a payment.
    private static void endEncounter(Actor opponent) {
        inCombat = false;
        activeTarget = null;
        levelType = 0;
    }
}
