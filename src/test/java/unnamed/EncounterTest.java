/*
 * Runs BfcArchive's private battle, loot and panel steps by reflection and checks the static
 * fields they leave behind. setUp gives just enough for those steps: one font built from a
 * five-byte stream, line heights, the wrap caches, the text pools, a new game, and a target of
 * level 2. The expected prices for that target come from row 0, column 2 of Tables.prices.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;

// The price of an encounter, who may pay it, the loot bands and the result panel's stage timing.
public class EncounterTest {
    private static Object get(String name) throws Exception {
        Field field = BfcArchive.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    private static void set(String name, Object value) throws Exception {
        Field field = BfcArchive.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /**
     * Invokes the first declared method that matches the name and argument count. When none
     * matches, nothing is called.
     */
    private static void call(String name, Object... args) throws Exception {
        for (Method m : BfcArchive.class.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                m.invoke(null, args);
                return;
            }
        }
    }

    @Before
    public void setUp() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream rff = new DataOutputStream(bytes);
        rff.write(new byte[] { 10, 2, 1, 0, 0 });
        set("fontObjects", new Object[] { Archive.createFont(null, bytes.toByteArray()), null, null, null });
        set("lineHeights", new byte[] { 10, 10, 10, 10 });
        BfcArchive.initWrapCaches();
        BfcArchive.rotatingTexts = new TextBuffer[10];
        TextBuffer[] pool = new TextBuffer[25];
        // All 25 pool entries get new texts. rotatingTexts has only 10 slots, so i % 10 fills each
        // of them more than once.
        for (int i = 0; i < 25; i++) {
            pool[i] = new TextBuffer();
            BfcArchive.rotatingTexts[i % 10] = new TextBuffer();
        }
        set("textPool", pool);
        GameState.cityState = new CityState();
        GameState.cityState.startNewGame();
        BfcArchive.activeTarget = new Actor(0, 0, 1, 50);
        BfcArchive.activeTarget.level = 2;
    }

    private static int price(boolean boss, boolean discounted) throws Exception {
        GameState.cityState.discounted = discounted;
        call("startBattle", boss, false);
        return BfcArchive.encounterPrice;
    }

    @Test
    public void thePriceComesFromTheTableWithTheBossMarkupAndTheDiscount() throws Exception {
        // With a base of 150, the boss pays 150 * 14 / 10 = 210, and with the discount 210 / 2 =
        // 105.
        int base = Tables.prices[0][2];
        assertEquals(base, price(false, false));
        assertEquals(base * 14 / 10, price(true, false));
        assertEquals(base * 14 / 10 / 2, price(true, true));
    }

    @Test
    public void onlyCashAboveThePriceIsOfferedThePayment() throws Exception {
        // Cash set to exactly the price still gets text 744 and no right command. One unit more
        // gets text 733 and right command 512, so paying needs cash above the price.
        GameState.cityState.addCash(Tables.prices[0][2] - GameState.cityState.getCash(), false);
        price(false, false);
        assertEquals(744, get("offerTextId"));
        assertEquals(0, GameState.rightCommand);
        GameState.cityState.addCash(1, false);
        price(false, false);
        assertEquals(733, get("offerTextId"));
        assertEquals(512, GameState.rightCommand);
    }

    /**
     * Maps the outcome text to a band: ids from 742 up are band 0, 740 and 741 are band 1, and
     * anything lower is band 2.
     */
    private static int band(int roll) throws Exception {
        set("randomRoll", roll);
        call("selectLootTier");
        int id = (Integer) get("outcomeTextId");
        return id >= 742 ? 0 : id >= 740 ? 1 : 2;
    }

    @Test
    public void theRollPicksItsLootBand() throws Exception {
        // The edges: 0 to 21822 fall in band 0, 21823 to 43711 in band 1, and 43712 up to 65536 in
        // band 2.
        assertEquals(0, band(0));
        assertEquals(0, band(21822));
        assertEquals(1, band(21823));
        assertEquals(1, band(43711));
        assertEquals(2, band(43712));
        assertEquals(2, band(65536));
    }

    @Test
    public void theRollSpansTheWholeRange() {
        int high = 0;
        for (int i = 0; i < 200; i++) {
            high = Math.max(high, GameState.randomRange(0, 65536));
        }
        assertTrue(high > 43712);
    }

    @Test
    public void thePanelWaitsHalfASecondBeforeItTakesAKey() throws Exception {
        // At stage 2, a timer of 500 keeps the stage. A timer of 501 moves it to 3 and resets the
        // timer to 0.
        Engine.promptAnim = new Animator();
        set("panelStage", 2);
        Engine.stateTimer = 500;
        BfcArchive.updatePanel(40);
        assertEquals(2, get("panelStage"));
        Engine.stateTimer = 501;
        BfcArchive.updatePanel(40);
        assertEquals(3, get("panelStage"));
        assertEquals(0, Engine.stateTimer);
    }
}
