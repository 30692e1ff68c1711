/*
 * Builds a small world by hand before each test, then drives updateScroll and handleConfirm to
 * check camera clamping, arrow focus and player moves. Positions carry 16 fractional bits, hence
 * the << 16 and >> 16.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;

// The camera and cursor rules of the world, on a 16 by 32 map whose tile (2, 3) is blocked.
public class WorldTest {
    private Actor player = new Actor(20 << 16, 20 << 16, 0, 50);

    private static void set(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    @Before
    public void world() throws Exception {
        byte[] tiles = new byte[16 * 32];
        // Tiles are stored row by row: column 2, row 3 is index 3*16+2 = 50.
        tiles[3 * 16 + 2] = 1;
        GameState.map = new Geometry(16, 32, tiles);
        set(Engine.class, "player", player);
        BfcArchive.cursorAnim = new Animator();
        set(BfcArchive.class, "frameDurations", new short[323][1]);
        BfcArchive.clearKeys();
        BfcArchive.setTarget((Actor) null);
        BfcArchive.focusDefault();
        set(BfcArchive.class, "cooldown", 0);
        set(BfcArchive.class, "panelStage", 0);
    }

    private static void steer(boolean right, int ms) throws Exception {
        set(BfcArchive.class, "steerRight", right);
        BfcArchive.updateScroll(ms);
        set(BfcArchive.class, "steerRight", false);
    }

    @Test
    public void steeringStopsFifteenPixelsInsideTheMap() throws Exception {
        BfcArchive.anchorX = 100 << 16;
        BfcArchive.anchorY = 40 << 16;
        steer(true, 1000);
        // The map is 16 tiles of 8 pixels, 128 wide; 1000 ms of steering from 100 would pass the
        // edge, so x stops at 128-15 = 113.
        assertEquals((16 * 8 - 15) << 16, BfcArchive.anchorX);
    }

    @Test
    public void anArrowFocusesTheNearestActorInItsDirectionWithinRange() throws Exception {
        Actor near = new Actor(60 << 16, 40 << 16, 1, 50);
        Actor behind = new Actor(30 << 16, 40 << 16, 1, 50);
        // Right of the anchor at 45 lie 60 and 90; 30 is behind it. far is listed first, so list
        // order does not pick near.
        Actor far = new Actor(90 << 16, 40 << 16, 1, 50);
        set(Engine.class, "actors", new Actor[] { far, behind, near });
        BfcArchive.anchorX = 45 << 16;
        BfcArchive.anchorY = 40 << 16;
        steer(true, 10);
        Field focus = BfcArchive.class.getDeclaredField("cameraTarget");
        focus.setAccessible(true);
        assertEquals(near, focus.get(null));
    }

    @Test
    public void confirmMovesThePlayerOnlyToAFreeTile() throws Exception {
        Engine.changeMode(5);
        set(BfcArchive.class, "anchorSettled", true);
        // Pixel (19, 13) falls in tile (19/8, 13/4) = (2, 3), the blocked one, so confirm leaves
        // the player at x 20.
        BfcArchive.anchorX = (2 * 8 + 3) << 16;
        BfcArchive.anchorY = (3 * 4 + 1) << 16;
        BfcArchive.handleConfirm();
        assertEquals(20 << 16, player.x);
        BfcArchive.anchorY = (5 * 4 + 1) << 16;
        BfcArchive.handleConfirm();
        // Row 21/4 = 5 is free; the player lands on the tile's centre, its origin plus half of 8
        // and half of 4.
        assertEquals(2 * 8 + 4, player.x >> 16);
        assertEquals(5 * 4 + 2, player.y >> 16);
        assertNull(Engine.selected);
    }
}
