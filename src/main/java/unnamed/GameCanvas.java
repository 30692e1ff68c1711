/*
 * The screen: a 208x208 back buffer that the program draws into through BfcArchive.drawTarget, and
 * the keys, encoded for BfcArchive.pressKey and queueKey (1 up, 2 down, 4 left, 8 right, 16 fire,
 * 32 and 64 the left and right soft keys, 1 << (7 + d) digit d, 1 << 19 clear).
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas {
    private final Image back = Image.createImage(208, 208);
    private boolean booted;

    public GameCanvas() {
        setFullScreenMode(true);
    }

    // Opens the archive and takes the first boot step, which requests the boot state.
    public void boot() {
        BfcArchive.canvas = this;
        BfcArchive.defaultTarget = back.getGraphics();
        BfcArchive.drawTarget = BfcArchive.defaultTarget;
        BfcArchive.loadIndex();
        GameState.runLoadStep();
        booted = true;
    }

    protected void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.drawImage(back, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    private int encode(int keyCode) {
        if (keyCode >= '0' && keyCode <= '9') {
            return 1 << (7 + keyCode - '0');
        }
        if (keyCode == -6) {
            return 32;
        }
        if (keyCode == -7) {
            return 64;
        }
        if (keyCode == -8) {
            return 1 << 19;
        }
        switch (getGameAction(keyCode)) {
            case UP:
                return 1;
            case DOWN:
                return 2;
            case LEFT:
                return 4;
            case RIGHT:
                return 8;
            case FIRE:
                return 16;
        }
        return 0;
    }

    protected void keyPressed(int keyCode) {
        BfcArchive.pressKey(encode(keyCode));
    }

    protected void keyReleased(int keyCode) {
        BfcArchive.queueKey(encode(keyCode));
    }

    // An interrupt halts the game and shows the interrupt screen until a key dismisses it; a game
    // in play then waits in its pause menu.
    protected void hideNotify() {
        if (booted) {
            GameState.pause();
            BfcArchive.requestExit();
            BfcArchive.interruptActive = true;
        }
    }
}
