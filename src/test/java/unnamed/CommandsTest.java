/*
 * Checks BfcArchive's key handling through GameState's queries, one simulated frame at a time, and
 * each test starts from cleared keys.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;

// The soft-key commands of GameState and the wrapping selection of its menu lists.
public class CommandsTest {
    /**
     * A full tap queues both press and release before the private per-frame updateKeys step runs
     * by reflection, so that one frame sees the key. Codes follow GameCanvas's encoding: 32 left
     * soft, 64 right soft, 1 << 19 clear.
     */
    private static void tap(int code) throws Exception {
        Method frame = BfcArchive.class.getDeclaredMethod("updateKeys");
        frame.setAccessible(true);
        BfcArchive.pressKey(code);
        BfcArchive.queueKey(code);
        frame.invoke(null);
    }

    @Before
    public void clear() {
        BfcArchive.clearKeys();
    }

    @Test
    public void theLeftSoftKeyTakesTheSecondCommandAndTheRightOneTheFirst() throws Exception {
        GameState.setSoftKeyCommands(4, 16);
        tap(32);
        assertTrue(GameState.isLeftCommandPressed());
        assertTrue(GameState.isLeftCommandPressedFor(16));
        assertFalse(GameState.isRightCommandPressed());
        tap(64);
        assertTrue(GameState.isRightCommandPressedFor(4));
        assertTrue(GameState.isRightCommandPressed());
        assertFalse(GameState.isLeftCommandPressed());
    }

    @Test
    public void aSoftKeyWithoutACommandDoesNothingButClearStillGoesBack() throws Exception {
        GameState.setSoftKeyCommands(0, 0);
        tap(32);
        assertFalse(GameState.isLeftCommandPressed());
        tap(64);
        assertFalse(GameState.isRightCommandPressed());
        // Clear still reports as the right command when no command is set.
        tap(1 << 19);
        assertTrue(GameState.isRightCommandPressed());
    }

    @Test
    public void theListSelectionWrapsAtBothEnds() throws Exception {
        short[] menu = new short[8];
        GameState.initMenuWithWindow(menu, 31, -1);
        GameState.addMenuItem(menu, 33);
        GameState.addMenuItem(menu, 40);
        GameState.addMenuItem(menu, 23);
        // Three items with the selection read from menu[2], starting at 0. UP wraps to the last
        // item, 2, and DOWN from there wraps back to 0.
        tap(1);
        GameState.moveMenuCursor(menu);
        assertEquals(2, menu[2]);
        tap(2);
        GameState.moveMenuCursor(menu);
        assertEquals(0, menu[2]);
    }
}
