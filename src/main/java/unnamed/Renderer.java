/*
 * The character's colours: per option group, the colour choices (each a pair of replacement
 * colours for the recoloured images) and the frames that show them in the option strip.
 */
package unnamed;

public final class Renderer {
    public boolean cacheValid;
    private static final int[][] colors = {
        { 0xF0C8A0, 0xC09070 }, { 0xC08050, 0x905030 }, { 0x805030, 0x503010 },
        { 0x202020, 0x101010 }, { 0xE0C060, 0xB09040 }, { 0xA03020, 0x702010 },
    };
    private static final byte[] frames = { 0, 1, 2, 3, 4, 5 };

    public void setPalette(int group, int[] from, int[] to) {
        int[] chosen = colors[GameState.cityState.getValue(0, group) % colors.length];
        for (int i = 0; i < from.length && i < chosen.length; i++) {
            to[i] = chosen[i];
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
