/*
 * Fonts and texts. An Archive object is one font: a strip of glyph images with the metrics of its
 * .rff file (u8 line height, u8 line gap, s8 glyph offset, u16 glyph count, then per glyph u16 char,
 * u16 x in the strip, u8 width). The static side holds the selected font, the system texts of each
 * language from "hdr" (u8 language count, then four UTF strings per language) and the text bank
 * of the current language, resource "txt<language>_<bank>" (u16 count, then that many UTF strings).
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Archive {
    private static Archive font;
    private static String[][] systemTexts = new String[0][];
    private static String[] texts = new String[0];
    private static int language;

    private final Image strip;
    private final int lineHeight;
    private final int lineGap;
    private final int glyphOffset;
    private final char[] glyphChars;
    private final short[] glyphX;
    private final byte[] glyphWidths;

    private Archive(Image strip, DataInputStream in) throws IOException {
        this.strip = strip;
        lineHeight = in.readUnsignedByte();
        lineGap = in.readUnsignedByte();
        glyphOffset = in.readByte();
        int count = in.readUnsignedShort();
        glyphChars = new char[count];
        glyphX = new short[count];
        glyphWidths = new byte[count];
        for (int i = 0; i < count; i++) {
            glyphChars[i] = (char) in.readUnsignedShort();
            glyphX[i] = (short) in.readUnsignedShort();
            glyphWidths[i] = (byte) in.readUnsignedByte();
        }
    }

    private static DataInputStream reader(byte[] data) {
        return new DataInputStream(new ByteArrayInputStream(data));
    }

    public static Object createFont(Image strip, byte[] metrics) {
        try {
            return new Archive(strip, reader(metrics));
        } catch (IOException e) {
            return null;
        }
    }

    public static void selectFont(Object selected) {
        font = (Archive) selected;
    }

    public static int getLineHeight() {
        return font.lineHeight;
    }

    public static int getLineGap() {
        return font.lineGap;
    }

    public static int getGlyphOffset() {
        return font.glyphOffset;
    }

    private int glyphOf(char c) {
        for (int i = glyphChars.length; --i >= 0;) {
            if (glyphChars[i] == c) {
                return i;
            }
        }
        return -1;
    }

    private int advance(char c) {
        int glyph = glyphOf(c);
        return glyph < 0 ? 0 : glyphWidths[glyph];
    }

    public static int measureRange(TextBuffer text, int start, int count) {
        int width = 0;
        for (int i = start; i < start + count; i++) {
            width += font.advance(text.charAt(i));
        }
        return width;
    }

    public static int getTextWidth(TextBuffer text) {
        return measureRange(text, 0, text.length());
    }

    // Draws characters start..end-1 of text with the lcdui anchor bits (HCENTER, RIGHT, BOTTOM, BASELINE).
    private static void drawRange(TextBuffer text, int start, int end, int x, int y, int anchor) {
        int width = measureRange(text, start, end - start);
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= width >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= width;
        }
        if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) {
            y -= font.lineHeight;
        }
        Graphics g = BfcArchive.drawTarget;
        int height = font.strip.getHeight();
        for (int i = start; i < end; i++) {
            int glyph = font.glyphOf(text.charAt(i));
            if (glyph >= 0) {
                int w = font.glyphWidths[glyph];
                if (w > 0) {
                    g.drawRegion(font.strip, font.glyphX[glyph], 0, w, height, 0, x, y, Graphics.TOP | Graphics.LEFT);
                }
                x += w;
            }
        }
    }

    public static void drawText(TextBuffer text, int x, int y, int anchor) {
        drawRange(text, 0, text.length(), x, y, anchor);
    }

    /*
     * Breaks text into lines no wider than maxWidth, at spaces where it can and always at the
     * forced break character, which is not drawn. The result holds the line count at [0] and then
     * each line's start and end; dest is used when it is large enough.
     */
    public static short[] wrapText(TextBuffer text, short[] dest, int maxWidth, short forcedBreak) {
        short[] lines = dest != null && dest.length >= 3 ? dest : new short[9];
        int count = 0;
        int length = text.length();
        int start = 0;
        while (start < length) {
            int end = start;
            int lastSpace = -1;
            int width = 0;
            while (end < length && text.charAt(end) != forcedBreak) {
                width += font.advance(text.charAt(end));
                if (width > maxWidth && end > start) {
                    break;
                }
                if (text.charAt(end) == ' ') {
                    lastSpace = end;
                }
                end++;
            }
            int next = end;
            if (end < length && text.charAt(end) != forcedBreak && lastSpace > start) {
                end = lastSpace;
                next = lastSpace + 1;
            } else if (end < length && text.charAt(end) == forcedBreak) {
                next = end + 1;
            }
            if (2 * count + 3 > lines.length) {
                short[] grown = new short[lines.length * 2 + 1];
                System.arraycopy(lines, 0, grown, 0, lines.length);
                lines = grown;
            }
            lines[2 * count + 1] = (short) start;
            lines[2 * count + 2] = (short) end;
            count++;
            start = next;
        }
        lines[0] = (short) count;
        return lines;
    }

    // Draws count lines of a wrapText result from line first (1-based), one line height apart.
    public static void drawWrappedText(TextBuffer text, short[] lines, int first, int count, int x, int y, int anchor) {
        for (int line = first; line < first + count && line <= lines[0]; line++) {
            drawRange(text, lines[2 * line - 1], lines[2 * line], x, y, anchor);
            y += font.lineHeight;
        }
    }

    public static int readHeader(byte[] header) {
        try {
            DataInputStream in = reader(header);
            systemTexts = new String[in.readUnsignedByte()][4];
            for (int langNo = 0; langNo < systemTexts.length; langNo++) {
                for (int i = 0; i < 4; i++) {
                    systemTexts[langNo][i] = in.readUTF();
                }
            }
        } catch (Exception e) {
            systemTexts = new String[0][];
        }
        return systemTexts.length;
    }

    public static void setLanguage(int index) {
        language = index;
    }

    public static void loadTexts(int textBank) {
        try {
            DataInputStream in = reader(BfcArchive.loadResource("txt" + language + "_" + textBank));
            String[] loaded = new String[in.readUnsignedShort()];
            for (int i = 0; i < loaded.length; i++) {
                loaded[i] = in.readUTF();
            }
            texts = loaded;
        } catch (Exception e) {
            texts = new String[0];
        }
    }

    // The dialog's bank replaces the current one until close.
    public static void open(int textBank) {
        loadTexts(textBank);
    }

    public static void close() {
        loadTexts(1);
    }

    private static TextBuffer fill(String text, TextBuffer dest) {
        if (dest == null) {
            return new TextBuffer(text);
        }
        dest.setLength(0);
        return dest.append(new TextBuffer(text));
    }

    public static TextBuffer getText(int id, TextBuffer dest) {
        return fill(id >= 0 && id < texts.length ? texts[id] : "", dest);
    }

    public static Object getSystemTexts() {
        return systemTexts.length > 0 ? systemTexts[Math.min(Math.max(language, 0), systemTexts.length - 1)] : new String[4];
    }

    public static void copySystemText(Object languageTexts, int id, TextBuffer dest) {
        String[] system = (String[]) languageTexts;
        fill(id >= 0 && system[id] != null ? system[id] : "", dest);
    }

    public static TextBuffer createText(int languageIndex, int id, TextBuffer dest) {
        return fill(systemTexts[languageIndex][id], dest);
    }
}
