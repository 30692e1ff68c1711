package unnamed;

// The frame drawn over the world while a scene runs; draw(true) also clears the play area first.
public final class Overlay {
    public boolean shown;

    public void draw(boolean clear) {
        shown = true;
        if (clear) {
            BfcArchive.clearScreen();
        }
    }
}
