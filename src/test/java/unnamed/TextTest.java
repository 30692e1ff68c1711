/*
 * Registers a font built in memory, with no image: space and a to z, each 5 pixels wide and laid
 * side by side in the strip. It then checks wrapText's line breaks and TextBuffer's {n}
 * formatting.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

// Wrapping and formatting of texts, with a font whose every glyph is 5 pixels wide.
public class TextTest {
    @BeforeClass
    public static void font() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream rff = new DataOutputStream(bytes);
        String chars = " abcdefghijklmnopqrstuvwxyz";
        // The header is in the order MakeData.font writes it: height 10, descent 2, a third byte
        // of 1, then the glyph count.
        rff.writeByte(10);
        rff.writeByte(2);
        rff.writeByte(1);
        rff.writeShort(chars.length());
        for (int i = 0; i < chars.length(); i++) {
            rff.writeShort(chars.charAt(i));
            rff.writeShort(i * 5);
            rff.writeByte(5);
        }
        Archive.selectFont(Archive.createFont(null, bytes.toByteArray()));
    }

    private static String[] lines(String text, int width) {
        TextBuffer t = new TextBuffer(text);
        short[] lines = Archive.wrapText(t, null, width, (short) '|');
        // wrapText returns the line count at [0], then each line's start and end index, with the
        // end exclusive.
        String[] out = new String[lines[0]];
        for (int i = 0; i < out.length; i++) {
            out[i] = text.substring(lines[2 * i + 1], lines[2 * i + 2]);
        }
        return out;
    }

    @Test
    public void wrapsAtTheLastSpaceThatFitsTheWidth() {
        // 'aaa bbb' is 7 glyphs, 35 pixels, within 40; adding ' ccc' would make 55, so the break
        // falls on the second space, which neither line keeps.
        String[] lines = lines("aaa bbb ccc", 40);
        assertEquals(2, lines.length);
        assertEquals("aaa bbb", lines[0]);
        assertEquals("ccc", lines[1]);
    }

    @Test
    public void breaksAtTheForcedBreakEvenWhenTheLineFits() {
        String[] lines = lines("aa|bb", 100);
        assertEquals(2, lines.length);
        assertEquals("aa", lines[0]);
        assertEquals("bb", lines[1]);
    }

    @Test
    public void cutsAWordLongerThanTheWidth() {
        String[] lines = lines("abcdefgh", 20);
        // Four letters fill the 20 pixels exactly, so the word is cut after d.
        assertEquals("abcd", lines[0]);
        assertEquals("efgh", lines[1]);
    }

    @Test
    public void formatsValuesIntoTheirMarkers() {
        TextBuffer text = new TextBuffer("{1} of {0}");
        assertEquals("3 of 17", text.formatAll(new TextBuffer[] { new TextBuffer("17"), new TextBuffer("3") }).toString());
        // formatAll returns a new buffer and leaves the template as it was.
        assertEquals("{1} of {0}", text.toString());
        assertEquals("Version 1.0", new TextBuffer("Version {0}").formatWithString("1.0").toString());
    }
}
