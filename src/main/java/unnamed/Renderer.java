/*
 * The character's colours: for each colour choice the replacement colours of the recoloured
 * images, which the option strip also shows as a box (outline, fill and shine, entries 1 to 3).
 */
package unnamed;

public final class Renderer {
    public boolean cacheValid;
    private static final int[][] colors = {
        { 0xF0C8A0, 0x806040, 0xF0C8A0, 0xFFE8D0 }, { 0xC08050, 0x604020, 0xC08050, 0xE0A070 },
        { 0x805030, 0x402010, 0x805030, 0xA07050 }, { 0x202020, 0x000000, 0x202020, 0x505050 },
        { 0xE0C060, 0x806020, 0xE0C060, 0xFFE890 }, { 0xA03020, 0x501008, 0xA03020, 0xD06050 },
    };
    private static final byte[] frames = { 0, 1, 2, 3, 4, 5 };

    // The chosen colour of the group goes into `to` in place of the colours in `from`.
    public void setPalette(int group, int[] from, int[] to) {
        int[] chosen = colors[GameState.cityState.getValue(0, group) % colors.length];
        for (int i = 0; i < from.length && i < to.length; i++) {
            to[i] = chosen[i % chosen.length];
        }
        cacheValid = true;
    }

    public byte[] getSpriteFrames(int group) {
        return frames;
    }

    public int[] getColors(int frame) {
        return colors[frame];
    }
}
