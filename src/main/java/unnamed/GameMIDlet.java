/*
 * The MIDlet: shows the game canvas and runs the frame loop on its own thread. The loop runs the
 * state machine once a frame and then shows the back buffer; it ends when the MIDlet is destroyed.
 */
package unnamed;

import com.ea.sdk.SDKMIDlet;

import javax.microedition.lcdui.Display;

public final class GameMIDlet extends SDKMIDlet implements Runnable {
    private GameCanvas canvas;
    private volatile boolean running;

    protected void startApp() {
        if (canvas == null) {
            canvas = new GameCanvas();
            Display.getDisplay(this).setCurrent(canvas);
            running = true;
            new Thread(this).start();
        }
    }

    protected void pauseApp() {
        canvas.hideNotify();
    }

    protected void destroyApp(boolean unconditional) {
        running = false;
    }

    public void run() {
        canvas.boot();
        while (running) {
            BfcArchive.updateStateMachine();
            canvas.repaint();
            canvas.serviceRepaints();
        }
    }
}
