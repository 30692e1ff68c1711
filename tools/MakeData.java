/*
 * Builds the resource archive that the game reads, src/main/resources/head.bfc and 0.bfc, from the
 * plain sources in data/: run it from the project's root as `java tools/MakeData.java`.
 *
 * head.bfc holds a u16 entry count, then per entry the CRC-16 of its name (u16), a type byte, a
 * u24 offset into 0.bfc, the file number 0 and a u24 length. The content is placeholder data:
 * blank images, plain shapes where a box, bar or cursor must show, the fonts rendered from the
 * DejaVu Sans font of Debian's fonts-dejavu-core, and one short label per text id.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import javax.imageio.ImageIO;

public class MakeData {
    static final String FONT = "/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf";
    static final String[] LANGUAGES = { "en", "fr", "de", "es", "it" };
    static final int TEXT_COUNT = 905;
    static final int HANDLES = 323;

    // The file names of BfcArchive.imageFileNames: 0-53 images, 54 animdata, 55 colours, 56 image
    // cells, 57-67 other tables (66 is GameState's image-group table).
    static List<String> fileNames() throws IOException {
        String source = new String(Files.readAllBytes(new File("src/main/java/unnamed/BfcArchive.java").toPath()), StandardCharsets.UTF_8);
        int start = source.indexOf("imageFileNames = new String[]{") + 30;
        List<String> names = new ArrayList<>();
        for (String part : source.substring(start, source.indexOf('}', start)).split(",")) {
            names.add(part.trim().replace("\"", ""));
        }
        return names;
    }

    public static void main(String[] args) throws Exception {
        Map<String, byte[]> entries = new LinkedHashMap<>();
        List<String> names = fileNames();
        entries.put("hdr", header());
        byte[][] banks = texts();
        for (int l = 0; l < LANGUAGES.length; l++) {
            entries.put("txt" + l + "_1", banks[0]);
            entries.put("txt" + l + "_2", banks[1]);
        }
        int[] sizes = { 11, 11, 16, 13 };
        for (int f = 0; f < 4; f++) {
            byte[][] font = font(sizes[f], f == 2 ? new Color(255, 220, 90) : Color.WHITE);
            entries.put("fnt" + f + ".png", font[0]);
            entries.put("fnt" + f + ".rff", font[1]);
        }
        entries.put(names.get(55), colours());
        entries.put(names.get(56), new byte[654 * 9]);
        entries.put(names.get(54), animations());
        byte[] blank = blankPng();
        for (int i = 0; i < 54; i++) {
            entries.put(names.get(i), blank);
        }
        for (int i = 58; i < 68; i++) {
            entries.put(names.get(i), new byte[] { 0, 0 });
        }
        entries.put(names.get(57), world());
        entries.put("moregames", Files.readAllBytes(new File("data/moregames.txt").toPath()));
        entries.put("sections", sections());
        write(entries);
    }

    static void write(Map<String, byte[]> entries) throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        ByteArrayOutputStream index = new ByteArrayOutputStream();
        DataOutputStream head = new DataOutputStream(index);
        Map<byte[], Integer> offsets = new java.util.IdentityHashMap<>();
        head.writeShort(entries.size());
        for (Map.Entry<String, byte[]> e : entries.entrySet()) {
            Integer offset = offsets.get(e.getValue());
            if (offset == null) {
                offset = data.size();
                offsets.put(e.getValue(), offset);
                data.write(e.getValue());
            }
            head.writeShort(crc16(e.getKey()));
            head.writeByte(0);
            writeU24(head, offset);
            head.writeByte(0);
            writeU24(head, e.getValue().length);
        }
        Files.write(new File("src/main/resources/head.bfc").toPath(), index.toByteArray());
        Files.write(new File("src/main/resources/0.bfc").toPath(), data.toByteArray());
    }

    static void writeU24(DataOutputStream out, int v) throws IOException {
        out.writeByte(v >> 16);
        out.writeByte(v >> 8);
        out.writeByte(v);
    }

    // The name hash of BfcArchive.hashName: CRC-16, polynomial 0x1021, from 0xFFFF, over each
    // character's high and then low byte.
    static int crc16(String name) {
        int crc = 0xFFFF;
        for (byte b : name.getBytes(StandardCharsets.UTF_16BE)) {
            crc ^= (b & 0xFF) << 8;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1 ^ 0x1021) & 0xFFFF : crc << 1 & 0xFFFF;
            }
        }
        return crc;
    }

    // data/languages.txt: per language its own name and the three other system texts.
    static byte[] header() throws IOException {
        List<String> lines = Files.readAllLines(new File("data/languages.txt").toPath(), StandardCharsets.UTF_8);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(lines.size());
        for (String line : lines) {
            String[] texts = line.split("\\|");
            for (int i = 1; i <= 4; i++) {
                out.writeUTF(texts[i]);
            }
        }
        return bytes.toByteArray();
    }

    // data/texts.txt: "id|label" for bank 1 (all languages share the labels); bank 2, the dialog's,
    // is empty. A text id with no label gets its number in brackets.
    static byte[][] texts() throws IOException {
        String[] labels = new String[TEXT_COUNT];
        for (String line : Files.readAllLines(new File("data/texts.txt").toPath(), StandardCharsets.UTF_8)) {
            if (!line.isEmpty() && !line.startsWith("#")) {
                int bar = line.indexOf('|');
                labels[Integer.parseInt(line.substring(0, bar))] = line.substring(bar + 1);
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(TEXT_COUNT);
        for (int i = 0; i < TEXT_COUNT; i++) {
            out.writeUTF(labels[i] != null ? labels[i] : "[" + i + "]");
        }
        return new byte[][] { bytes.toByteArray(), { 0, 0 } };
    }

    // A glyph strip of the printable Latin-1 characters and its .rff metrics.
    static byte[][] font(int size, Color colour) throws Exception {
        Font font = Font.createFont(Font.TRUETYPE_FONT, new File(FONT)).deriveFont((float) size);
        Graphics2D probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
        FontMetrics metrics = probe.getFontMetrics(font);
        StringBuilder chars = new StringBuilder();
        for (char c = 32; c < 256; c++) {
            if (c < 127 || c >= 160) {
                chars.append(c);
            }
        }
        int width = 0;
        for (int i = 0; i < chars.length(); i++) {
            width += metrics.charWidth(chars.charAt(i));
        }
        int height = metrics.getAscent() + metrics.getDescent();
        BufferedImage strip = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = strip.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setFont(font);
        g.setColor(colour);
        ByteArrayOutputStream rff = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(rff);
        out.writeByte(height);
        out.writeByte(metrics.getDescent());
        out.writeByte(size / 4);
        out.writeShort(chars.length());
        int x = 0;
        for (int i = 0; i < chars.length(); i++) {
            char c = chars.charAt(i);
            g.drawString(String.valueOf(c), x, metrics.getAscent());
            out.writeShort(c);
            out.writeShort(x);
            out.writeByte(metrics.charWidth(c));
            x += metrics.charWidth(c);
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(strip, "png", png);
        return new byte[][] { png.toByteArray(), rff.toByteArray() };
    }

    // 256 RGB colours: a grey ramp, with the menu's own colours set apart.
    static byte[] colours() {
        int[] rgb = new int[256];
        for (int i = 0; i < 256; i++) {
            rgb[i] = i * 0x010101;
        }
        rgb[0] = 0x000000;
        rgb[1] = 0x304880;
        rgb[127] = 0xFFFFFF;
        rgb[60] = 0x000000;
        rgb[76] = 0x203870;
        rgb[77] = 0x102040;
        rgb[81] = 0xFFD050;
        rgb[90] = 0x4060B0;
        rgb[94] = 0x3050A0;
        rgb[98] = 0x6080D0;
        rgb[102] = 0x5070C0;
        byte[] out = new byte[256 * 3];
        for (int i = 0; i < 256; i++) {
            out[3 * i] = (byte) (rgb[i] >> 16);
            out[3 * i + 1] = (byte) (rgb[i] >> 8);
            out[3 * i + 2] = (byte) rgb[i];
        }
        return out;
    }

    /*
     * 323 animations of 13 frames, 100 ms each, empty unless set below. A frame's commands are
     * short lists: {10, colour} sets the colour, {3, x, y, w, h} fills a rectangle, {4, x, y, w, h}
     * outlines one, {7, x, y} places a marker.
     */
    static byte[] animations() throws IOException {
        int[][][][] frames = new int[HANDLES][13][][];
        int[] box = { 215, 216, 217, 218, 219, 220, 221 };
        for (int h : box) {
            int colour = h >= 217 && h <= 220 ? 127 : 81;
            for (int f = 0; f < 8; f++) {
                boolean side = f == 3 || f == 7;
                boolean edge = f == 1 || f == 5;
                frames[h][f] = new int[][] { { 10, colour }, { 3, 0, 0, edge ? 208 : 2, side ? 208 : 2 } };
            }
        }
        frames[223][0] = new int[][] { { 10, 90 }, { 3, 0, 0, 8, 16 } };
        frames[223][1] = new int[][] { { 10, 90 }, { 3, 0, 0, 208, 16 } };
        frames[223][2] = new int[][] { { 10, 90 }, { 3, 0, 0, 8, 16 } };
        for (int h = 239; h <= 243; h++) {
            for (int f = 0; f < 3; f++) {
                frames[h][f] = new int[][] { { 10, 127 }, { 3, 0, 0, 4, 4 } };
            }
        }
        for (int h = 198; h <= 201; h++) {
            frames[h][0] = new int[][] { { 10, 127 }, { 3, -2, -2, 4, 4 } };
        }
        frames[88][0] = new int[][] { { 10, 127 }, { 4, -30, -20, 60, 40 } };
        frames[89][8] = new int[][] { { 10, 77 }, { 3, -104, -104, 208, 208 } };
        frames[89][0] = new int[][] { { 10, 76 }, { 3, -100, -60, 200, 80 } };
        frames[89][1] = new int[][] { { 7, 0, 0 }, { 10, 90 }, { 3, -80, -10, 160, 20 } };
        frames[89][3] = new int[][] { { 7, 0, -40 } };
        frames[89][7] = new int[][] { { 7, 0, 50 } };
        frames[89][9] = new int[][] { { 7, 0, -40 }, { 7, 0, 0 }, { 10, 76 }, { 3, -60, 0, 120, 10 } };
        for (int f = 0; f < 13; f++) {
            frames[294][f] = new int[][] { { 10, 98 }, { 3, -80, f * 12, 160, 12 } };
        }
        for (int h = 284; h <= 287; h++) {
            frames[h][0] = new int[][] { { 10, 127 }, { 3, -3, -3, 6, 6 } };
        }
        // The world's looping animations (map cursor, people) show the same shape in every frame.
        for (int f = 0; f < 13; f++) {
            frames[205][f] = new int[][] { { 10, 127 }, { 4, -4, -4, 8, 8 } };
            frames[206][f] = new int[][] { { 10, 81 }, { 4, -5, -5, 10, 10 } };
            frames[50][f] = new int[][] { { 10, 127 }, { 3, -3, -6, 6, 12 } };
        }
        // The result panel's background (50 holds it too, as the player's figure in the world) and
        // the summary's text area (53, a type-2 box) with its scroll markers (52, 51).
        frames[53][0] = new int[][] { { 2, -90, -70, 180, 140 } };
        frames[52][0] = new int[][] { { 10, 127 }, { 3, -3, 0, 6, 4 } };
        frames[51][0] = new int[][] { { 10, 127 }, { 3, -3, 0, 6, 4 } };
        // The soft-key bar (244) and the label panel's caps (245, 247) and middle (246), drawn
        // upwards from the bottom edge.
        frames[244][0] = new int[][] { { 10, 77 }, { 3, 0, -15, 16, 15 } };
        frames[245][0] = new int[][] { { 10, 90 }, { 3, 0, -15, 2, 15 } };
        frames[247][0] = new int[][] { { 10, 90 }, { 3, -2, -15, 2, 15 } };
        frames[246][0] = new int[][] { { 10, 90 }, { 3, 0, -15, 208, 15 } };
        frames[246][1] = new int[][] { { 10, 98 }, { 3, 0, -15, 208, 15 } };
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (int h = 0; h < HANDLES; h++) {
            out.writeByte(13);
            for (int f = 0; f < 13; f++) {
                out.writeShort(100);
                int[][] commands = frames[h][f] != null ? frames[h][f] : new int[0][];
                out.writeByte(commands.length);
                for (int[] c : commands) {
                    out.writeByte(c[0]);
                    if (c[0] == 10) {
                        out.writeByte(c[1]);
                    } else {
                        for (int i = 1; i < c.length; i++) {
                            out.writeShort(c[i]);
                        }
                    }
                }
            }
        }
        return bytes.toByteArray();
    }

    /*
     * The world (file 57) from data/world.txt: a map of tiles 8 pixels wide and 4 tall, as text ('#' blocked,
     * '.' free), then one line per actor, the player first: x y flags hint type rank scene anim,
     * where flags 1 lets the cursor pick it, hint 4 shows no hint, and scene 0-2 starts a scene, 3
     * an encounter and 4 a boss encounter. Written as u8 columns, u8 rows, a byte
     * per tile (1 blocked), u8 actor count, then per actor s16 x, s16 y (pixels), u8 flags,
     * s16 hint text, u8 encounter type, u8 rank, u8 scene it starts, s16 animation.
     */
    static byte[] world() throws IOException {
        List<String> map = new ArrayList<>();
        List<String> actors = new ArrayList<>();
        for (String line : Files.readAllLines(new File("data/world.txt").toPath(), StandardCharsets.UTF_8)) {
            if (line.matches("[#.]+")) {
                map.add(line);
            } else if (!line.isEmpty()) {
                actors.add(line);
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(map.get(0).length());
        out.writeByte(map.size());
        for (String row : map) {
            for (int i = 0; i < row.length(); i++) {
                out.writeByte(row.charAt(i) == '#' ? 1 : 0);
            }
        }
        out.writeByte(actors.size());
        for (String actor : actors) {
            String[] v = actor.trim().split("\\s+");
            out.writeShort(Integer.parseInt(v[0]));
            out.writeShort(Integer.parseInt(v[1]));
            out.writeByte(Integer.parseInt(v[2]));
            out.writeShort(Integer.parseInt(v[3]));
            out.writeByte(Integer.parseInt(v[4]));
            out.writeByte(Integer.parseInt(v[5]));
            out.writeByte(Integer.parseInt(v[6]));
            out.writeShort(Integer.parseInt(v[7]));
        }
        return bytes.toByteArray();
    }

    // data/sections.txt: "id|type value type value ..." per section of the 20 (ids 0-19); a
    // section not listed is empty. Written as u8 count, then per section a u16 pair count and the
    // pairs as s16.
    static byte[] sections() throws IOException {
        String[] pairs = new String[20];
        for (String line : Files.readAllLines(new File("data/sections.txt").toPath(), StandardCharsets.UTF_8)) {
            if (!line.isEmpty() && !line.startsWith("#")) {
                int bar = line.indexOf('|');
                pairs[Integer.parseInt(line.substring(0, bar))] = line.substring(bar + 1).trim();
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(pairs.length);
        for (String section : pairs) {
            String[] values = section == null ? new String[0] : section.split("\\s+");
            out.writeShort(values.length / 2);
            for (String v : values) {
                out.writeShort(Integer.parseInt(v));
            }
        }
        return bytes.toByteArray();
    }

    // A 1x1 PNG with an 8-bit palette of one colour, the form the recolouring loader reads.
    static byte[] blankPng() throws IOException {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10 });
        chunk(png, "IHDR", new byte[] { 0, 0, 0, 1, 0, 0, 0, 1, 8, 3, 0, 0, 0 });
        chunk(png, "PLTE", new byte[] { 0, 0, 0 });
        chunk(png, "tRNS", new byte[] { 0 });
        Deflater deflater = new Deflater();
        deflater.setInput(new byte[] { 0, 0 });
        deflater.finish();
        byte[] packed = new byte[64];
        int n = deflater.deflate(packed);
        chunk(png, "IDAT", java.util.Arrays.copyOf(packed, n));
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    static void chunk(ByteArrayOutputStream png, String type, byte[] data) throws IOException {
        DataOutputStream out = new DataOutputStream(png);
        out.writeInt(data.length);
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        out.write(t);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        out.writeInt((int) crc.getValue());
    }
}
