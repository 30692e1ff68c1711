package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;

// The soft-key commands of GameState and the wrapping selection of its menu lists.
public class CommandsTest {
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
        GameState.setTrackAndAmbient(4, 16);
        tap(32);
        assertTrue(GameState.isAmbientSelected());
        assertTrue(GameState.isAmbientEquals(16));
        assertFalse(GameState.isTrackSelected());
        tap(64);
        assertTrue(GameState.isTrackEquals(4));
        assertTrue(GameState.isTrackSelected());
        assertFalse(GameState.isAmbientSelected());
    }

    @Test
    public void aSoftKeyWithoutACommandDoesNothingButClearStillGoesBack() throws Exception {
        GameState.setTrackAndAmbient(0, 0);
        tap(32);
        assertFalse(GameState.isAmbientSelected());
        tap(64);
        assertFalse(GameState.isTrackSelected());
        tap(1 << 19);
        assertTrue(GameState.isTrackSelected());
    }

    @Test
    public void theListSelectionWrapsAtBothEnds() throws Exception {
        short[] menu = new short[8];
        GameState.initMenuWithSelection(menu, 31, -1);
        GameState.addMenuItem(menu, 33);
        GameState.addMenuItem(menu, 40);
        GameState.addMenuItem(menu, 23);
        tap(1);
        GameState.moveMenuCursor(menu);
        assertEquals(2, menu[2]);
        tap(2);
        GameState.moveMenuCursor(menu);
        assertEquals(0, menu[2]);
    }
}
