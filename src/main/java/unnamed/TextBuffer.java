/*
 * The program's text: a growable run of characters that the fonts of Archive measure and draw.
 * A text may hold value markers {0} to {9}; format and formatAll return a new text with the
 * markers replaced and leave this one as it is.
 */
package unnamed;

public final class TextBuffer {
    private char[] chars;
    private int length;

    public TextBuffer() {
        this(16);
    }

    public TextBuffer(int capacity) {
        chars = new char[Math.max(capacity, 1)];
    }

    public TextBuffer(String text) {
        this(text.length());
        text.getChars(0, text.length(), chars, 0);
        length = text.length();
    }

    public int length() {
        return length;
    }

    public char charAt(int index) {
        return chars[index];
    }

    public void setCharAt(int index, char c) {
        chars[index] = c;
    }

    // Grows with spaces, or cuts the text short.
    public void setLength(int newLength) {
        if (newLength > chars.length) {
            char[] grown = new char[Math.max(newLength, chars.length * 2)];
            System.arraycopy(chars, 0, grown, 0, length);
            chars = grown;
        }
        for (int i = length; i < newLength; i++) {
            chars[i] = ' ';
        }
        length = newLength;
    }

    public TextBuffer append(TextBuffer text) {
        int start = length;
        setLength(length + text.length);
        System.arraycopy(text.chars, 0, chars, start, text.length);
        return this;
    }

    public TextBuffer copy() {
        return new TextBuffer(toString());
    }

    public TextBuffer format(TextBuffer value) {
        return formatAll(new TextBuffer[] { value });
    }

    public TextBuffer formatWithString(String value) {
        return format(new TextBuffer(value));
    }

    public TextBuffer formatAll(TextBuffer[] values) {
        StringBuffer out = new StringBuffer(length + 16);
        for (int i = 0; i < length; i++) {
            char c = chars[i];
            if (c == '{' && i + 2 < length && chars[i + 2] == '}' && chars[i + 1] >= '0' && chars[i + 1] <= '9') {
                int index = chars[i + 1] - '0';
                if (index < values.length && values[index] != null) {
                    out.append(values[index].toString());
                    i += 2;
                    continue;
                }
            }
            out.append(c);
        }
        return new TextBuffer(out.toString());
    }

    public String toString() {
        return new String(chars, 0, length);
    }
}
