package unnamed;

// What a scene draws over the world: the soft-key bar with its commands; draw(true) clears the
// play area first.
public final class Overlay {
    public void draw(boolean clear) {
        if (clear) {
            BfcArchive.clearScreen();
        }
        GameState.drawSoftKeyBar();
    }
}
