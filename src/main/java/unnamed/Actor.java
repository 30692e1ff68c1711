/*
 * A thing in the world: the player, a person or an object. Its position is in 16.16 pixels; hintText
 * is the text id of its hover hint (4 for none), variant the kind of encounter it starts (8, 9, 11
 * or 12), level its rank and scene the level it starts when activated (BfcArchive.enter). An
 * animation shows it.
 */
package unnamed;

public final class Actor {
    public int x;
    public int y;
    public int flags;
    public int hintText = 4;
    public int variant;
    public int level;
    public int scene;
    public boolean active = true;
    public final Animator anim = new Animator();

    public Actor(int x, int y, int flags, int anim) {
        this.x = x;
        this.y = y;
        this.flags = flags;
        this.anim.play(anim, 4);
    }

    public void getPosition(int[] out) {
        out[0] = x;
        out[1] = y;
    }

    public boolean hasFlag(int mask) {
        return (flags & mask) != 0;
    }

    public int getHintText() {
        return hintText;
    }

    public int getVariant() {
        return variant;
    }

    public int getLevel() {
        return level;
    }

    public void setActive(boolean on) {
        active = on;
    }

    public void update(int ms) {
        anim.update(ms);
    }
}
