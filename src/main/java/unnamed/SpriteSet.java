package unnamed;

// The animators of the result panel's buttons, drawn through the program's command lists.
public final class SpriteSet {
    private final Animator[] anims;

    public SpriteSet(int count) {
        anims = new Animator[count];
        for (int i = 0; i < count; i++) {
            anims[i] = new Animator();
        }
    }

    public Animator getAnim(int index) {
        return anims[index];
    }

    public void drawFrame(int handle, int frame, int x, int y) {
        if (handle >= 0) {
            BfcArchive.drawCommands(handle, frame, x, y);
        }
    }
}
