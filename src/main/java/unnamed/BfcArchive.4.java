/*
 * Provides 16.16 fixed-point math helpers, loads fonts and images (including recolouring the
 * palette of indexed PNG data), picks the UI language, and builds and draws localized text. Text
 * is fetched by numeric slot through textSlot. Negative ids return one of ten stored arrow slots.
 * Other ids fill the next of ten rotating buffers, so the returned text only stays intact until
 * ten more fetches. Composite strings are built in a 25-entry pool through nextTextBuffer and the
 * append methods, which all write into blockCursor. Wrapped text for drawLine is cached per line
 * index in arrays made by initCharCache, and applyLocale invalidates that cache; initFonts loads
 * the font objects that every drawing method selects.
 */
package unnamed;

import com.ea.sdk.SDKMIDlet;
import javax.microedition.midlet.MIDlet;

// Fixed-point math, font and image loading, locale selection and the text building and drawing helpers.
public final class BfcArchive {

    private static byte[] rawData;
    private static int scratchValue;
    private static short stateFlags = 0;
    private static short[][] glyphRows;
    private static int[] charWidths = {6, 8, 8, 8, 8, 8, 8, 4, 8, 0, 1, 6};
    public static Profile currentProfile;
    public static int selectedIndex;
    public static int selectedCount;
    public static int displayMode;
    public static Menu panelA;
    private static int drawMode;
    public static int eventCode;
    public static boolean paused;
    public static boolean soundOn;
    public static boolean vibrationOn;
    public static boolean dirty;
    private static Menu panelB;
    private static Menu panelC;
    private static TextBuffer[] labelTexts;
    private static short[] lineBreaks;
    public static int counter = 0;
    /**
     * Exact results for the lowest inputs: sinLookup reads sinValues[x + 65535] for x from -65535
     * to -65531.
     */
    private static final int[] sinValues = {205525, 205375, 205260, 205163, 205077};
    /**
     * Exact results for the highest inputs: sinLookup reads cosValues[65535 - x] for x from 65535
     * down to 65531.
     */
    private static final int[] cosValues = {270, 512, 627, 724, 809};
    /**
     * Direct answers for asinLookup when the input is below asinTableSize.
     */
    private static final int[] asinTable;
    /**
     * Last table entry; asinLookup uses it as the threshold below which inputs are scaled up by 4
     * before bisection, and as the bisection's lower bound.
     */
    private static final int asinLimit = BfcArchive.asinTable[BfcArchive.asinTableSize - 1];
    /**
     * CRC lookup table filled by buildCrcTable and read when loadRecoloredImage rewrites a palette
     * chunk's checksum.
     */
    private static int[] crcTable;
    /**
     * Indexed by font id in parallel with fontImageNames; initFonts never loads entry 1.
     */
    private static String[] fontFiles = {"fnt0.rff", "fnt1.rff", "fnt2.rff", "fnt3.rff"};
    private static String[] fontImageNames = {"fnt0.png", "fnt1.png", "fnt2.png", "fnt3.png"};
    /**
     * Font objects by font id, passed to Archive.selectFont; slot 1 stays null because initFonts
     * skips it.
     */
    private static Object[] cachedObjects;
    private static Bitmap[] cachedFonts;
    private static int headerValue;
    private static byte[] glyphOffsets;
    private static byte[] fontMetrics;
    /**
     * Position (0..9) of the next rotating buffer that textSlot hands out from fontBitmaps.
     */
    private static int bufferCursor;
    /**
     * Rotating text buffers used by textSlot; the modulo 10 there requires at least ten entries.
     */
    public static TextBuffer[] fontBitmaps;
    /**
     * Slots read by textSlot for ids -12..-3 (id + 12 gives index 0..9), written by concatSlots,
     * storeSlot and the build methods.
     */
    private static TextBuffer[] arrowBuffers = new TextBuffer[10];
    /**
     * Two-element scratch array handed to formatAll; buildHudSlot and buildArrowPair share it and
     * fill it just before each use.
     */
    private static TextBuffer[] hudPool = new TextBuffer[2];
    private static TextBuffer[] fontTables = new TextBuffer[3];
    /**
     * Buffer that appendSlot, appendSprite, appendInt and appendTime write into; nextTextBuffer
     * sets it.
     */
    private static TextBuffer blockCursor;
    public static TextBuffer[] publicBlockList;
    private static int poolCursor;
    /**
     * Wrap result of measureOrDraw; element 0 is the value measureOrDraw returns.
     */
    private static short[] charCache;
    private static TextBuffer blockTarget;
    /**
     * Per line index wrap results for drawLine; element 0 of each row is treated as the line count
     * when centring vertically.
     */
    private static short[][] frameTable;
    private static TextBuffer[] blockExtras;
    /**
     * Cache keys for drawLine: the message id and wrap width last wrapped for each line index,
     * reset to -1 by applyLocale.
     */
    private static short[] itemText;
    private static short[] itemList;
    private static int[] slotIds = new int[22];
    private static TextBuffer[] clipSlots = new TextBuffer[22];
    private static int[] indexTable = {16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30};
    private static Handler handler = null;
    public static Profile activeFont;
    public static int menuIndex;
    private static String[] imageFileNames;
    private static int loadMode;
    public static ClipArea clipper;

    /**
     * Folds the angle back by whole multiples of 411775 once it leaves -205887..205887, always
     * removing at least one multiple; e.g. 300000 / 411775 is 0, so max gives 1 and the result is
     * 300000 - 411775 = -111775.
     */
    private static int clampAngle(int angle) {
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
    private static int sinLookup(int x) {
        int smallAngleCorrection;
        if (x <= -65536) {
            return 205887;
        } else if (x + 65535 < sinValues.length) {
            return sinValues[x + 65535];
        } else if (x >= 65536) {
            return 0;
        } else if (65535 - x < cosValues.length) {
            return cosValues[65535 - x];
        } else {
            long xSquared = (long) x * (long) x;
            // For large |x| the series converges poorly, so the input is rewritten as (65536² -
            // x²) >> 16 with rounding, passed through asinLookup, and the recursive result is
            // subtracted from or added to 102944.
            if (x > 46661) {
                return 102944 - sinLookup(asinLookup((int) (4294967296L - xSquared + 32768L >> 16)));
            }
            if (x < -46661) {
                return 102944 + sinLookup(asinLookup((int) (4294967296L - xSquared + 32768L >> 16)));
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
     * Returns fixed answers on the axes and otherwise feeds |y| divided by distanceFixed(x, y) to
     * sinLookup, then fixes the sign or offset by quadrant. For example, x = 0 and y < 0 gives
     * 205887, and y = 0 and x < 0 gives -102944.
     */
    private static int angleDelta(int x, int y) {
        if (x == 0) {
            if (y < 0) {
                return 205887;
            } else {
                return 0;
            }
        }
        if (y == 0) {
            if (x < 0) {
                return -102944;
            } else {
                return 102944;
            }
        }
        int distance;

        distance = distanceFixed(x, y);
        int absY = y < 0 ? -y : y;
        // A zero distance skips the division so fixedDiv is never called with a zero divisor.
        int value = sinLookup(distance > 0 ? fixedDiv(absY, distance) : absY);
        if (x < 0 && y < 0) {
            value -= 205887;
        } else if (x < 0 && y > 0) {
            value = -value;
        } else if (x > 0 && y < 0) {
            value = 205887 - value;
        }

        return value;
    }

    /**
     * Despite the name, it computes the value whose fixed-point square matches the input. Negative
     * input gives 0, small input is read from asinTable, and the rest is found by bisection.
     */
    private static int asinLookup(int value) {
        if (value < 0) {
            return 0;
        }
        if (value < asinTableSize) {
            return asinTable[value];
        }
        int clipped = value;
        // Pre-scaling keeps the bisection in a workable range: small inputs are multiplied by 4
        // and huge ones divided by 4, and the result is halved or doubled afterwards to match.
        if (value < asinLimit) {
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
            int low = asinLimit;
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
        if (value < asinLimit) {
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
     * chunks use; it must run before loadRecoloredImage, which reads crcTable without checking it.
     */
    public static void buildCrcTable() {
        crcTable = new int[256];
        for (int i = 0; i <= 255; i++) {
            int r = i;
            for (int j = 8; j > 0; j--) {
                if ((r & 1) != 0) {
                    r = (r >>> 1) ^ 0xedb88320;
                } else {
                    r >>>= 1;
                }
            }
            crcTable[i] = r;
        }
    }

    /**
     * Loads the image named at imageFileNames[index]; any Throwable, including missing files or
     * out-of-memory, yields null instead.
     */
    public static Bitmap loadFontAt(int index) {
        Bitmap sprite;
        try {
            sprite = loadSprite(imageFileNames[index], "");
        } catch (Throwable e) {
            return null;
        }
        return sprite;
    }

    public static boolean hasFontAt(int index) {
        boolean hasSprite;
        hasSprite = hasResource(imageFileNames[index]);
        return hasSprite;
    }

    /**
     * Recolours an indexed PNG by editing its palette bytes before decoding: each from[i] colour
     * found in the palette is replaced by to[i]. It returns null if the signature is wrong, the
     * image is not 4- or 8-bit indexed, or decoding fails.
     */
    private static Bitmap loadRecoloredImage(int index, int[] from, int[] to) {
        byte[] data = loadBytes(imageFileNames[index]);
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
            int[] calcCRCZone = crcTable;
            int crc = 0xffffffff;
            // The CRC covers the 4 type bytes plus the chunk data (length + 4 bytes from offset +
            // 4), and is stored big-endian right after the data; without this the edited chunk
            // would fail its checksum.
            for (int i = crcStart; i < crcStart + length + 4; i++) {
                crc = (crc >>> 8) ^ calcCRCZone[(0xff & data[i]) ^ (crc & 0xff)];
            }
            crc = ~crc;
            idx = offset + length + 8;
            data[idx + 0] = (byte) (crc >> 24);
            data[idx + 1] = (byte) (crc >>> 16);
            data[idx + 2] = (byte) (crc >>> 8);
            data[idx + 3] = (byte) (crc);
        }
        try {
            Bitmap build = Archive.createBitmap(data, 0, size);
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

    private static short[] glyphsOf(TextBuffer source, short[] dest, int length) {
        // Delegates wrapping to Archive.wrapText with 124 as the last argument; callers store the
        // returned array because it may differ from dest.
        return Archive.wrapText(source, dest, length, (short) 124);
    }

    private static void drawGlyphs(TextBuffer text, short[] p, int posX, int posY, int width, int top,    int callerFont) {
        // Passes every argument straight through in order to Archive.drawWrappedText.
        Archive.drawWrappedText(text, p, posX, posY, width, top, callerFont);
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
     * loads texts for index 0, but Canvas2.language is set back to the negative value afterwards.
     */
    public static void initFonts() {
        headerValue = Archive.readHeader(loadBytes("hdr"));
        int locale;
        int resolvedLocale = locale = resolveLocale(Canvas2.language);
        if (locale < 0) {
            locale = 0;
        }
        cachedObjects = new Object[4];
        cachedFonts = new Bitmap[4];
        for (int i = 0; i < 4; i++) {
            if (i == 1) {
                continue;
            }
            cachedFonts[i] = loadSprite(fontImageNames[i], "");
        }
        for (int i = 0; i < 4; i++) {
            if (i == 1) {
                continue;
            }
            byte[] code = loadBytes(fontFiles[i]);
            cachedObjects[i] = Archive.createFont(cachedFonts[i], code);
        }
        // Called after all font images and objects are built, before the locale texts are loaded.
        collectGarbage();
        applyLocale(locale);
        Canvas2.language = resolvedLocale;
        glyphOffsets = new byte[4];
        fontMetrics = new byte[4];
        // Counts down from 3 to 0 and skips the null slot 1; each metric is truncated to a byte.
        for (int i = 4; --i >= 0;) {
            if (cachedObjects[i] != null) {
                Archive.selectFont(cachedObjects[i]);
                glyphOffsets[i] = (byte) Archive.getGlyphOffset();
                fontMetrics[i] = (byte) Archive.getLineHeight();
            }
        }
    }

    /**
     * Switches the language and reloads texts, then resets every text cache so stale translations
     * are rebuilt. itemText and itemList become -1, so the next drawLine for any index wraps
     * again; slotIds and clipSlots are cleared as well.
     */
    private static void applyLocale(int localeIndex) {
        Canvas2.language = localeIndex;
        Archive.setLanguage(localeIndex);
        Archive.loadTexts(1);
        fillShorts(itemText, -1);
        fillShorts(itemList, -1);
        clearSlots(blockExtras, null);
        blockTarget = null;
        fillInts(slotIds, -1);
        clearSlots(clipSlots, null);
    }

    /**
     * Slot -1 means no text, and nothing is drawn.
     */
    public static void drawTextAt(int textSlot, int fontId, int x, int y, int alignment) {
        if (textSlot == -1) {
            return;
        }
        TextBuffer text = textSlot(textSlot);
        Archive.selectFont(cachedObjects[fontId]);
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
        Archive.selectFont(cachedObjects[fontId]);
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
            slot = arrowBuffers[textSlot + 12];
        } else {
            slot = fontBitmaps[bufferCursor];
            bufferCursor = (bufferCursor + 1) % 10;
            if (textSlot <= 3) {
                Archive.copySystemText(Archive.getSystemTexts(), textSlot, slot);
            } else {
                Archive.copyText(textSlot, slot);
            }
        }
        return slot;
    }

    public static int textWidthAt(int textSlot, int fontId) {
        Archive.selectFont(cachedObjects[fontId]);
        return Archive.getTextWidth(textSlot(textSlot));
    }

    public static int widthOf(TextBuffer text, int fontId) {
        Archive.selectFont(cachedObjects[fontId]);
        return Archive.getTextWidth(text);
    }

    /**
     * Stores srcA formatted with srcB into the arrow slot that textSlot(destIndex) later returns,
     * so destIndex must be in -12..-3.
     */
    public static void concatSlots(int destIndex, int srcA, int srcB) {
        TextBuffer text = textSlot(srcA);
        arrowBuffers[destIndex + 12] = text.format(textSlot(srcB));
    }

    public static void buildHudSlot(int destIndex, int uiId, int srcA, int srcB) {
        // Text 333 is fetched first and the two arguments after it; each fetch takes a different
        // rotating buffer, so none overwrites another. The result always goes to arrowBuffers[0],
        // which textSlot(-12) returns.
        TextBuffer base = textSlot(333);
        hudPool[0] = textSlot(srcA);
        hudPool[1] = textSlot(srcB);
        arrowBuffers[0] = base.formatAll(hudPool);
    }

    public static void mergeArrowSlot(int uiId, int textSlot, TextBuffer image) {
        TextBuffer text = textSlot(textSlot);
        arrowBuffers[uiId + 12] = text.format(image);
    }

    public static void buildArrowPair(int uiId, int textSlot, TextBuffer imageA, TextBuffer imageB) {
        // Formats text 134 with both images and always stores the result in arrowBuffers[2], which
        // textSlot(-10) returns.
        TextBuffer label = textSlot(134);
        hudPool[0] = imageA;
        hudPool[1] = imageB;
        arrowBuffers[2] = label.formatAll(hudPool);
    }

    /**
     * Uses the three-element fontTables as scratch for formatAll and always stores the result in
     * arrowBuffers[1], which textSlot(-11) returns.
     */
    public static void buildArrowTriple(int uiId, int textSlot, TextBuffer imageA, TextBuffer imageB, TextBuffer imageC) {
        TextBuffer text = textSlot(textSlot);
        fontTables[0] = imageA;
        fontTables[1] = imageB;
        fontTables[2] = imageC;
        arrowBuffers[1] = text.formatAll(fontTables);
    }

    public static void storeSlot(int uiId, TextBuffer image) {
        // Stores the reference as-is, so later changes to image show through textSlot(uiId).
        arrowBuffers[uiId + 12] = image;
    }

    /**
     * Pre-increments the cursor, so starting from 0 the first call hands out entry 1. After 25
     * calls a buffer is cleared and reused.
     */
    public static TextBuffer nextTextBuffer() {
        if (++poolCursor >= 25) {
            poolCursor = 0;
        }
        blockCursor = publicBlockList[poolCursor];
        blockCursor.setLength(0);
        return blockCursor;
    }

    public static void appendSlot(int textSlot) {
        blockCursor.append(textSlot(textSlot));
    }

    public static void appendSprite(TextBuffer image) {
        blockCursor.append(image);
    }

    /**
     * Appends value in decimal to blockCursor, adding '-' for negatives. It divides by powers of
     * ten from 10⁹ down and skips leading zeros. For example, 407 produces nothing until div 100
     * gives '4', then div 10 gives '0' (kept because leading is set) and div 1 gives '7'.
     */
    public static void appendInt(int value) {
        int len = blockCursor.length();
        if (value == 0) {
            blockCursor.setLength(len + 1);
            blockCursor.setCharAt(len, '0');
        } else {
            if (value < 0) {
                blockCursor.setLength(len + 1);
                blockCursor.setCharAt(len++, '-');
                value = -value;
            }
            int div = 1000000000;
            boolean leading = false;
            while (div > 0) {
                int quot = value / div;
                if (quot != 0 || leading) {
                    leading = true;
                    blockCursor.setLength(len + 1);
                    blockCursor.setCharAt(len++, (char) (quot + 48));
                }
                value -= quot * div;
                div /= 10;
            }
        }
    }

    /**
     * Builds the magnitude with separators in a fresh pool buffer, wraps it with format text 11,
     * and appends an optional "-" and the result to the caller's buffer. It then restores
     * blockCursor and poolCursor, so the next nextTextBuffer hands out the same pool entry again.
     */
    public static void appendSigned(int value) {
        int savedCursor = poolCursor;
        TextBuffer savedBuffer = blockCursor;
        TextBuffer digits = nextTextBuffer();
        int magnitude = Math.abs(value);
        int len = blockCursor.length();
        if (magnitude == 0) {
            blockCursor.setLength(len + 1);
            blockCursor.setCharAt(len, '0');
        } else {
            // Math.abs leaves Integer.MIN_VALUE negative, and that is the only input that reaches
            // this branch.
            if (magnitude < 0) {
                blockCursor.setLength(len + 1);
                blockCursor.setCharAt(len++, '-');
                magnitude = -magnitude;
            }
            int div = 1000000000;
            boolean leading = false;
            while (div > 0) {
                int quot = magnitude / div;
                if (quot != 0 || leading) {
                    leading = true;
                    blockCursor.setLength(len + 1);
                    blockCursor.setCharAt(len++, (char) (quot + 48));
                    // thousands separator
                    if (div == 1000000000 || div == 1000000 || div == 1000) {
                        blockCursor.append(textSlot(12));
                        len = blockCursor.length();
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
        blockCursor = savedBuffer;
        poolCursor = savedCursor;
    }

    /**
     * Appends mm:ss as exactly five characters; e.g. 125 gives 2 minutes 5 seconds, so "02:05".
     * Two minute digits only hold inputs below 6000 seconds.
     */
    public static void appendTime(int seconds) {
        int mins = seconds / 60;
        int secs = seconds % 60;
        int len = blockCursor.length();
        blockCursor.setLength(len + 5);
        blockCursor.setCharAt(len, (char) (48 + mins / 10));
        blockCursor.setCharAt(len + 1, (char) (48 + mins % 10));
        blockCursor.setCharAt(len + 2, ':');
        blockCursor.setCharAt(len + 3, (char) (48 + secs / 10));
        blockCursor.setCharAt(len + 4, (char) (48 + secs % 10));
    }

    /**
     * Allocates the wrap caches: drawLine line indexes must be below 20, and applyLocale resets
     * these arrays.
     */
    public static void initCharCache() {
        charCache = new short[255];
        charCache[0] = 0;
        frameTable = new short[20][10];
        for (int i = 0; i < 20; i++) {
            frameTable[i][0] = 0;
        }
        blockExtras = new TextBuffer[20];
        itemText = new short[20];
        itemList = new short[20];
    }

    /**
     * Formats message messageIndex and wraps it to maxWidth in font 0 without drawing, returning
     * element 0 of the wrap result. Font 0 is selected before the -1 check, so it stays selected
     * even when 0 is returned.
     */
    public static int measureOrDraw(int messageIndex, int centeredX, int maxWidth) {
        Archive.selectFont(cachedObjects[0]);
        if (messageIndex == -1) {
            return 0;
        }
        // The copy keeps the message stable while further textSlot calls rotate through the shared
        // buffers during formatting.
        blockTarget = textSlot(messageIndex).copy();
        if (messageIndex == 71) {
            blockTarget = blockTarget.formatWithString(SDKMIDlet.a("MIDlet-Version"));
        }
        if (loadMode == 0) {
            if (Engine.isRecordShown() && Canvas2.state == 60) {
                if (messageIndex == 826) {
                    TextBuffer[] shadow = new TextBuffer[2];
                    shadow[0] = Canvas2.currentRecord.getPrimaryText();
                    shadow[1] = Canvas2.currentRecord.getSecondaryText();
                    blockTarget = blockTarget.formatAll(shadow);
                } else if (messageIndex == 827) {
                    blockTarget = blockTarget.format(Canvas2.currentRecord.getPrimaryText());
                } else if (messageIndex == 828) {
                    blockTarget = blockTarget.format(Canvas2.currentRecord.getSecondaryText());
                }
            }
            if (Engine.isVariantShown()) {
                int activeSize;
                // With no activeFont the variant defaults to 8. Variants other than 8, 9, 11 and
                // 12 leave the message unformatted.
                if (activeFont != null) {
                    activeSize = activeFont.getVariant();
                } else {
                    activeSize = 8;
                }
                if (messageIndex != 733 && messageIndex != 734) {
                    // Messages 738 to 743 take only the variant text (8 to 822, 9 to 823, 11 to
                    // 821, 12 to 824). Messages 733 and 734 also get menuIndex as the second
                    // argument.
                    if (messageIndex == 738 || messageIndex == 739 || messageIndex == 740 || messageIndex == 741 || messageIndex == 742 || messageIndex == 743) {
                        switch (activeSize) {
                            case 8:
                                blockTarget = blockTarget.format(textSlot(822));
                                break;
                            case 9:
                                blockTarget = blockTarget.format(textSlot(823));
                                break;
                            case 11:
                                blockTarget = blockTarget.format(textSlot(821));
                                break;
                            case 12:
                                blockTarget = blockTarget.format(textSlot(824));
                                break;
                            default:
                                break;
                        }
                    }
                } else {
                    TextBuffer[] overlay = new TextBuffer[2];
                    overlay[1] = intToText(menuIndex);
                    switch (activeSize) {
                        case 8:
                            overlay[0] = textSlot(822);
                            blockTarget = blockTarget.formatAll(overlay);
                            break;
                        case 9:
                            overlay[0] = textSlot(823);
                            blockTarget = blockTarget.formatAll(overlay);
                            break;
                        case 11:
                            overlay[0] = textSlot(821);
                            blockTarget = blockTarget.formatAll(overlay);
                            break;
                        case 12:
                            overlay[0] = textSlot(824);
                            blockTarget = blockTarget.formatAll(overlay);
                            break;
                        default:
                            break;
                    }
                }
            }
        }
        charCache = glyphsOf(blockTarget, charCache, maxWidth);
        return charCache[0];
    }

    /**
     * Keeps one wrapped message per line index and wraps again only when the message id or width
     * differs from the cached key. If bit 2 of alignment is set, y moves up by half the block
     * height; e.g. line height 12 and 3 lines move it up 18.
     */
    public static void drawLine(int index, int messageIndex, int centeredX, int size, int x, int y, int alignment) {
        if (messageIndex != itemText[index] || size != itemList[index]) {
            Archive.selectFont(cachedObjects[0]);
            itemText[index] = (short) messageIndex;
            itemList[index] = (short) size;
            if (messageIndex != -1) {
                // The copy keeps the cached text intact after textSlot's rotating buffer is
                // reused.
                blockExtras[index] = textSlot(messageIndex).copy();
                frameTable[index] = glyphsOf(blockExtras[index], frameTable[index], size);
            }
            itemText[index] = (short) messageIndex;
            itemList[index] = (short) size;
        }
        if ((alignment & 2) > 0) {
            y -= (Archive.getLineHeight() * frameTable[index][0] >> 1);
            alignment = alignment ^ 2 | 0x10;
        }
        Archive.selectFont(cachedObjects[0]);
        drawGlyphs(blockExtras[index], frameTable[index], 1, frameTable[index][0], x, y, alignment);
    }

    public static void drawCentered(int textSlot, int x, int y, int width) {
        // Draws the slot's text in font 0 within width starting at x.
        drawWrapped(textSlot(textSlot), 0, x, y, width, 17);
    }

    /**
     * Text that fits is centred at x + width / 2. Wider text is drawn left-aligned inside a clip
     * narrowed by the width of text 7, and text 7 is then drawn right-aligned at x + width. For
     * example, width 100 with text 7 12 wide clips the main text to 88.
     */
    private static void drawWrapped(TextBuffer text, int paddingX, int x, int y, int width, int alignment) {
        int textWidth = widthOf(text, 0);
        if (textWidth <= width) {
            drawSpriteAt(text, 0, x + (width >> 1), y, 17);
            return;
        }
        // too wide: clip the text and draw text 7 at the right edge
        int prevRefX = clipper.getClipX();
        int prevRefY = clipper.getClipY();
        int prevWidth = clipper.getClipWidth();
        int prevHeight = clipper.getClipHeight();
        int prefixWidth = textWidthAt(7, 0);
        // Only the horizontal extent changes; the previous clip's top and height are kept, and the
        // clip is restored right after so later drawing is not cut off.
        drawRegion(x, prevRefY, width - prefixWidth, prevHeight);
        drawSpriteAt(text, 0, x, y, 20);
        drawRegion(prevRefX, prevRefY, prevWidth, prevHeight);
        drawTextAt(7, 0, x + width, y, 24);
    }

}
