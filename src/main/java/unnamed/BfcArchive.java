/*
 * Holds static state shared across the program and the loaders that fill it from packaged
 * resources. loadTileRows and loadTileTypes are stage machines: the caller invokes each one
 * repeatedly until it returns true. Each call reads a bounded number of entries through
 * readUnsignedByte, readShort and readByte, after a first-stage call to hasFontAt. Their counters
 * are never reset, so each loader runs only once per process. loadColorTable fills the RGB table
 * that applyColor turns into the drawing colour of clipper. ensureSprite and releaseSprite cache
 * images in two banks, with each image stored at the position of its id in ImageIds.ids.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;

public final class BfcArchive {
    /**
     * RGB triplets, three bytes per colour index, read by applyColor; stays null until
     * loadColorTable assigns it.
     */
    private static byte[] colorData;
    /**
     * Five parallel rows of 654 entries, filled by loadTileRows. Row 0 holds an unsigned byte per
     * entry. Rows 1 to 4 hold readShort results narrowed to their low 8 bits by the byte cast.
     */
    private static byte[][] shapeTables;

    private static int bank;
    // Two banks of 47 image slots, indexed like ImageIds.ids
    private static Image[][] spriteBanks = new Image[2][47];
    /**
     * Stage of loadTileRows: 0 means the table is not allocated yet, and any other value means
     * rows are being read.
     */
    private static short blockLoadStage = 0;
    /**
     * Next entry index loadTileRows will read; it ends at 654 and is never reset.
     */
    private static int menuIndex2 = 0;
    /**
     * Last entry index loadTileRows may read in the current call; it grows by 20 per call and is
     * capped at 653.
     */
    private static int frameCounter2 = 0;
    /**
     * Stage of loadTileTypes: 0 allocates, 1 runs the sizing pass, 2 rewinds, and 3 runs the
     * filling pass.
     */
    private static short cursorRow2 = 0;
    /**
     * Next entry index for loadTileTypes; it is reset to 0 between its two passes.
     */
    private static int cursorIndex = 0;
    /**
     * Last entry index loadTileTypes may handle in the current call; it grows by 10 per call and
     * is capped at 322.
     */
    private static int frameCounter = 0;
    /**
     * Per entry of loadTileTypes, one short per sub-item, which is the first value read for that
     * sub-item.
     */
    private static short[][] shapeData;
    /**
     * Per entry, the start offset in glyphRows of each sub-item's commands; getNextOffset derives
     * each sub-item's end from it.
     */
    private static short[][] commandOffsets;
    /**
     * Per entry, all command records of all sub-items laid end to end. Each record is a type slot
     * followed by its operands.
     */
    private static short[][] glyphRows;
    /**
     * Indexed by command type 0 to 11: how many bytes of operands the sizing pass skips. The
     * filling pass reads the same amounts, since it reads 6 for type 0 and 11, 8 for types 1 to 6
     * and 8, 4 for type 7, 1 for type 10 and 0 for type 9, assuming two-byte shorts. A type byte
     * above 11 throws here.
     */
    private static int[] charWidths = new int[] { 6, 8, 8, 8, 8, 8, 8, 4, 8, 0, 1, 6 };
    /**
     * Indexed by command type: how many glyphRows slots a record occupies, counting its type slot.
     * For example, type 7 takes 3 slots: the type plus two operands.
     */
    private static int[] heightTable = new int[] { 4, 5, 5, 5, 5, 5, 5, 3, 5, 0, 2, 4 };
    
    public static Target activeMenu;
    public static int anchorX;
    public static int anchorY;
    public static int pauseFlag;
    public static int drawFlags;
    private static boolean active;
    private static int frameCount;
    public static Decoration clipRect;
    private static int cooldown;
    private static int bonusTimer;
    private static int drawY;
    public static int flags;
    public static boolean localeReady;
    public static boolean downHeld;
    public static boolean flagB;
    public static boolean flagC;
    public static boolean flagD;
    public static int modeIndex;
    private static int animFrame;
    private static int leftIcon;
    private static int cursorRow;
    public static int cursorX;
    private static int cursorCol;
    public static Target activeDialog;
    private static int listWidth;
    private static Decoration panelA;
    private static Sprite bufferA = new Sprite();
    private static Sprite bufferB = new Sprite();
    private static short[] paletteBuffer;
    private static int animPhase;
    private static int lastTicks;
    private static boolean dirty;
    private static boolean scrollDownAvail;
    private static Decoration cosTable;
    private static Decoration downArrow;
    private static int fadeLevel;
    private static int downArrowH;
    private static Sprite[] blockGroups;
    private static Sprite[] blockRows;
    private static Sprite[] blockCols;
    private static int[] columnSizes = new int[6];
    private static int phase;
    private static int progress;
    private static Sprite blockBase;
    private static short[] cellWidths;
    private static int flashIndex = 7;
    private static int refreshTimer;
    private static int flashLimit;
    private static int barX = 0;
    private static int barY = 0;
    private static int barWidth = 0;
    private static int barHeight = 0;
    private static int barValue = 0;
    private static int barOffset = 0;
    private static int segmentWidth = 0;
    private static int maxSegments = 0;
    public static int hintIndex = 0;
    private static int barPadding = 0;
    public static int animTick = 0;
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
    public static Sprite[] fontBitmaps;
    private static Sprite[] iconSprites = new Sprite[10];
    private static Sprite[] arrowSprites = new Sprite[2];
    private static Sprite[] frameSprites = new Sprite[3];
    private static Sprite cursorSprite;
    public static Sprite[] panelSprites;
    private static int panelCount;
    private static short[] panelIds;
    private static Sprite overlaySprite;
    private static short[][] layoutTable;
    private static Sprite[] layerSprites;
    private static short[] layerXs;
    private static short[] layerYs;
    /**
     * The slot arrays below are parallel and share one index, 0 to 21.
     */
    private static int[] slotIds = new int[22];
    private static Sprite[] slotSprites = new Sprite[22];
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
    public static Decoration titleBar;
    public static Decoration statusBar;
    public static Decoration infoBar;
    private static int scrollX;
    private static int scrollY;
    private static int scrollMax;
    private static int scrollStep;
    private static int scrollTimer;
    public static int selectedItem;
    public static int hintDelay = 0;
    public static int activeTab = -1;
    public static int activeMode;
    private static short[] queueIds;
    private static short[] queueTimes;
    private static short[] queueTargets;
    private static short[] queueStates;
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
    private static Sprite[] moodSprites;
    private static Decoration moodPanel;
    private static int moodCount;
    private static short[] cityIconIds = new short[]{578, 579, 580, 581, 582, 583, 584, 585, 586, 587, 588, 589, 590};
    private static int[] pointXs = new int[32];
    private static int[] pointYs = new int[32];
    private static Decoration mapPanel;
    private static Decoration mapFrame;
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
    public static Sprite backgroundImage;
    private static Dialog currentScreenState = null;
    private static Object[] dialogContent = new Object[5];
    private static boolean firstFrame = true;
    private static boolean showMoreGames = false;
    private static boolean menuShown = false;
    public static boolean bonusUnlocked;
    public static boolean gameOver;
    public static Target activeFont;
    public static int phase2;
    public static boolean isWaiting;
    public static int currentPhase;
    private static int waitTimer;
    private static boolean waitDone;
    private static int waitCount;
    private static boolean pendingExit;
    private static int exitTimer;
    public static boolean inCombat;
    public static int menuIndex;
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
    private static int[] crcTable;
    private static int crcValue;
    private static int crcLength;
    public static int checksum;
    private static int checksumCount;
    private static int[][] keyMasks;
    public static Canvas2 defaultTarget;
    public static Canvas2 clipper;

    static {
        int[] defaultLevels = {49152, 55705, 55705, 55705, 55705};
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
        crcTable = new int[256];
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
        colorData = loadBytes(imageFileNames[55]);
        return true;
    }

    /**
     * Does nothing until colorData is loaded. Otherwise the index selects a three-byte triplet:
     * index 2 reads bytes 6, 7 and 8, and bytes 0x12, 0x34 and 0x56 yield 0xRRGGBB colour 0x123456
     * on clipper. An index past the table throws, and clipper must already be assigned.
     */
    public static final void applyColor(int index) {
        if (colorData != null) {
            // Each colour occupies three consecutive bytes, so the index becomes a byte offset.
            index *= 3;
            int r = colorData[index] & 0xFF;
            int g = colorData[index + 1] & 0xFF;
            int b = colorData[index + 2] & 0xFF;
            clipper.setColor((( r & 0xFF ) << 16 ) | ( ( g & 0xFF ) << 8 ) | ( b & 0xFF ));
        }
    }

    // Reads the 654-entry table in steps of 20 entries per call; returns true once complete
    public static final boolean loadTileRows() {
        // The first call only allocates and calls hasFontAt(56), then returns false. No entries
        // are read until the next call.
        if (blockLoadStage == (short)0) {
            shapeTables = new byte[5][654];
            hasFontAt(56);
            ++blockLoadStage;
            return false;
        }
        final byte[][] array = shapeTables;
        // Calls after the first read up to 20 more entries. The first reading call covers 0
        // through 20, which is 21 entries, and later calls read 20 each. The total is 33 reading
        // calls before the cap at 653 is hit.
        frameCounter2 += 20;
        if (frameCounter2 > 653) {
            frameCounter2 = 653;
        }
        // The loop bound is inclusive, so the entry at the capped index 653 is also read. Once
        // menuIndex2 reaches 654, further calls read nothing and keep returning true.
        while (menuIndex2 <= frameCounter2) {
            final int n = menuIndex2;
            // Each entry consumes one unsigned byte and then four shorts, in this exact order.
            // Reordering these reads would shift every following entry in the stream.
            array[0][n] = (byte)readUnsignedByte();
            array[1][n] = (byte)readShort();
            array[2][n] = (byte)readShort();
            array[3][n] = (byte)readShort();
            array[4][n] = (byte)readShort();
            ++menuIndex2;
        }
        // True only after the entry at index 653 has been read.
        return frameCounter2 == 653;
    }

    // Two passes over the same data: the first sizes the arrays, the second fills them
    public static final boolean loadTileTypes() {
        // Stage 0 calls hasFontAt(54) and allocates 323 slots per table. The row arrays themselves
        // are created later, once their sizes are known.
        if (cursorRow2 == 0) {
            hasFontAt(54);
            shapeData = new short[323][];
            commandOffsets = new short[323][];
            glyphRows = new short[323][];
            cursorRow2 = 1;
            return false;
        }
        else if (cursorRow2 == 1) {
            final short[][] array = shapeData;
            final short[][] array2 = commandOffsets;
            final short[][] array3 = glyphRows;
            // Sizing pass: about 10 entries per call, inclusive, capped at index 322, so 33 calls
            // in all. It only counts values to size the arrays.
            frameCounter += 10;
            if (frameCounter > 322) {
                frameCounter = 322;
            }
            while (cursorIndex <= frameCounter) {
                final int cursorIndex = BfcArchive.cursorIndex;
                int n = 0;
                // Entry layout: a sub-item count, and per sub-item one short, a command count, and
                // per command a type byte followed by its operand bytes.
                int i = readUnsignedByte();
                for (int n2 = 0; n2 < i; ++n2) {
                    readShort();
                    for (int n3 = readUnsignedByte(), j = 0; j < n3; ++j) {
                        final int unsignedByte = readUnsignedByte();
                        // Operands are skipped by byte count from charWidths. Meanwhile n totals
                        // the glyphRows slots from heightTable. For example, a type 0 and a type 7
                        // command give 4 + 3 = 7 slots.
                        for (int k = 0; k < BfcArchive.charWidths[unsignedByte]; ++k) {
                            readByte();
                        }
                        n += BfcArchive.heightTable[unsignedByte];
                    }
                }
                array[cursorIndex] = new short[i];
                array2[cursorIndex] = new short[i];
                array3[cursorIndex] = new short[n];
                ++BfcArchive.cursorIndex;
            }
            // The pass continues on later calls until the entry at index 322 has been sized.
            if (frameCounter != 322) {
                return false;
            }
            // Even when sizing finishes, this call returns false. The rewind happens in the next
            // stage.
            cursorRow2 = 2;
            return false;
        }
        else if (cursorRow2 == 2) {
            // Calls hasFontAt(54) again and zeroes both counters, so the filling pass starts from
            // the first entry. It relies on the stream yielding the same bytes as in the sizing
            // pass.
            hasFontAt(54);
            cursorIndex = 0;
            frameCounter = 0;
            cursorRow2 = 3;
            return false;
        }
        else if (cursorRow2 == 3) {
            frameCounter += 10;
            if (frameCounter > 322) {
                frameCounter = 322;
            }
            // Filling pass: it reads the same layout, now storing values into the arrays sized in
            // stage 1. Each record is placed at the running offset n4.
            while (cursorIndex <= frameCounter) {
                int n4 = 0;
                final int cursorIndex2 = cursorIndex;
                final short[] array4 = glyphRows[cursorIndex2];
                final short[] array5 = shapeData[cursorIndex2];
                final short[] array6 = commandOffsets[cursorIndex2];
                final int unsignedByte2 = readUnsignedByte();
                for (int l = 0; l < unsignedByte2; ++l) {
                    array5[l] = readShort();
                    // Records the start of this sub-item's records. For example, if the previous
                    // sub-item held a type 1 and a type 7 command, the next one starts at 5 + 3 =
                    // 8.
                    array6[l] = (short)n4;
                    for (int unsignedByte3 = readUnsignedByte(), n5 = 0; n5 < unsignedByte3; ++n5) {
                        final int unsignedByte4;
                        switch (unsignedByte4 = readUnsignedByte()) {
                            case 0:
                            case 11: {
                                // For types 0 and 11 the first value read lands in the third
                                // operand slot, and the next two fill slots one and two.
                                array4[n4 + 3] = readShort();
                                array4[n4 + 1] = readShort();
                                array4[n4 + 2] = readShort();
                                break;
                            }
                            case 1:
                            case 2:
                            case 3:
                            case 4:
                            case 5:
                            case 6:
                            case 8: {
                                array4[n4 + 1] = readShort();
                                array4[n4 + 2] = readShort();
                                array4[n4 + 3] = readShort();
                                array4[n4 + 4] = readShort();
                                break;
                            }
                            case 7: {
                                array4[n4 + 1] = readShort();
                                array4[n4 + 2] = readShort();
                                break;
                            }
                            case 10: {
                                array4[n4 + 1] = (short)readByte();
                                break;
                            }
                        }
                        // The type is written after the operands. The offset then advances by
                        // heightTable, which for type 9 is 0, so the next record starts in the
                        // same slot.
                        array4[n4] = (short)unsignedByte4;
                        n4 += BfcArchive.heightTable[unsignedByte4];
                    }
                }
                ++cursorIndex;
            }
            // Returns false until index 322 is filled. After that, calls stay in stage 3, read
            // nothing, and return true.
            if (frameCounter != 322) {
                return false;
            }
        }
        return true;
    }

    /**
     * Gives the exclusive end in glyphRows of sub-item n2 of entry n. That is the next sub-item's
     * start, or the row length for the last one. With offsets {0, 9} and a row of length 14,
     * sub-item 0 spans 0 to 9 and sub-item 1 spans 9 to 14.
     */
    private static final int getNextOffset(final int n, final int n2) {
        final short[] array = commandOffsets[n];
        if (n2 < array.length - 1) {
            return array[n2 + 1];
        }
        return glyphRows[n].length;
    }

    /**
     * Makes sure the image with id n is loaded into bank n2, at the position of n among the first
     * 47 ids in ImageIds.ids. An unknown id returns false. When array is non-null the image is
     * loaded recoloured with array and array2; otherwise it is loaded plainly.
     */
    public static final boolean ensureSprite(final int n, final int[] array, final int[] array2, final int n2) {
        int n3;
        for (n3 = 0; 47 > n3 && n != ImageIds.ids[n3]; ++n3) {}
        if (47 == n3) {
            return false;
        }
        final Image[] array3 = spriteBanks[n2];
        // A filled slot is returned as-is, so a later call with different recolour arrays does not
        // reload it. Call releaseSprite first to change the colours.
        if (array3[n3] == null) {
            Image im;
            if (array != null) {
                im = loadRecoloredImage(n, array, array2);
            } else {
                im = loadImage(n);
            }
            // The result is stored even when null, which leaves the slot empty so a later call
            // tries again.
            array3[n3] = im;
            if (im == null) {
                return false;
            }
        }
        return true;
    }

    /**
     * Clears bank n2's image for id n and calls collectGarbage only when a slot was actually
     * filled. Returns true for any known id, even if nothing was loaded, and false for an id
     * outside the table.
     */
    public static final boolean releaseSprite(final int n, final int n2) {
        int i = 47;
        // Scans from index 46 down to 0; the loop leaves i at -1 when no id matches.
        while (--i >= 0 && n != ImageIds.ids[i]) {}
        if (i < 0) {
            return false;
        }
        if (spriteBanks[n2][i] != null) {
            spriteBanks[n2][i] = null;
            collectGarbage();
        }
        return true;
    }
}
