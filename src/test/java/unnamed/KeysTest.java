/*
 * Drives BfcArchive's private per-frame key update by reflection and checks its edge rules. A
 * press reads as pressed for exactly one frame, then as held until its queued release has been
 * latched, and a press and release queued before one frame still count once. It also checks the
 * key-code-to-mask table, and that a requested state becomes active only on the next state-machine
 * update. Key state is static, so it is cleared before each test.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;

// Key latching and the queued state change of the program's state machine.
public class KeysTest {
    /**
     * Looks up a static method by its exact parameter types and invokes it with no receiver; a
     * renamed or re-typed method fails here with NoSuchMethodException.
     */
    private static Object call(String name, Class<?>[] types, Object... args) throws Exception {
        Method m = BfcArchive.class.getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(null, args);
    }

    /**
     * One game tick; each expectation below depends on how many ticks have run.
     */
    private static void frame() throws Exception {
        call("updateKeys", new Class<?>[0]);
    }

    private static boolean held(int mask) throws Exception {
        return (Boolean) call("isKeyDown", new Class<?>[] { int.class }, mask);
    }

    private static boolean released(int mask) throws Exception {
        return (Boolean) call("isKeyReleased", new Class<?>[] { int.class }, mask);
    }

    @Before
    public void clear() {
        BfcArchive.clearKeys();
    }

    @Test
    public void aPressIsSeenOnceThenHeldUntilItsReleaseIsLatched() throws Exception {
        BfcArchive.pressKey(16);
        frame();
        assertTrue(BfcArchive.isKeyPressed(1));
        frame();
        assertFalse(BfcArchive.isKeyPressed(1));
        assertTrue(held(1));
        // This only queues the release, so the key still reads as held until ticks latch it.
        BfcArchive.queueKey(16);
        assertTrue(held(1));
        frame();
        frame();
        assertFalse(held(1));
        assertTrue(released(1));
    }

    @Test
    public void aTapWithinOneFrameIsStillSeenOnce() throws Exception {
        BfcArchive.pressKey(4096);
        BfcArchive.queueKey(4096);
        frame();
        assertTrue(BfcArchive.isKeyPressed(1));
        frame();
        assertFalse(BfcArchive.isKeyPressed(1));
    }

    @Test
    public void keyCodesMapToTheGameMasks() throws Exception {
        int[][] pairs = { { 2048, 8 }, { 4, 8 }, { 512, 32 }, { 32768, 64 }, { 32, 2048 }, { 64, 4096 }, { 524288, 4 }, { 1 << 17, 1 << 20 } };
        for (int[] pair : pairs) {
            assertEquals(pair[1], call("keyMask", new Class<?>[] { int.class }, pair[0]));
        }
    }

    @Test
    public void aRequestedStateTakesEffectOnTheNextFrame() throws Exception {
        Field mode = BfcArchive.class.getDeclaredField("activeState");
        mode.setAccessible(true);
        int before = mode.getInt(null);
        BfcArchive.requestState(3, 0);
        assertEquals(before, mode.getInt(null));
        BfcArchive.updateStateMachine();
        assertEquals(3, mode.getInt(null));
    }
}
