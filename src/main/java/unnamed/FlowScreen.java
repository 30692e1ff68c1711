/*
 * State 3, the boot flow: one load step of GameState per frame under the stepped loading bar. The
 * bar moves on at each step that finished; the last step requests the front end.
 */
package unnamed;

public final class FlowScreen {
    public static void start(int param) {
        BfcArchive.resetBar(0xFFFFFF);
    }

    public static void update() {
        int budget = BfcArchive.loadBudget;
        GameState.runLoadStep();
        if (BfcArchive.repaintRequested && budget == BfcArchive.loadBudget) {
            BfcArchive.drawBar(false);
        }
        BfcArchive.requestRepaint(false);
        BfcArchive.throttleFrame();
    }
}
