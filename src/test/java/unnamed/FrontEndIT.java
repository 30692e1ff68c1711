/*
 * Each test works the front end through the canvas's own key handlers and then watches the game's
 * static fields. Those fields are reached through the MIDlet's class loader. Progress is judged by
 * polling: waitFor checks an Integer field of BfcArchive until it lies in a range, and other
 * helpers read GameState, Engine and actor fields the same way. State carries from test to test:
 * the character made in i is the one continued in j, j records gameStart for n3, and the talk in m
 * counts toward ma.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/*
 * Starts the packaged MIDlet from its JAD in MicroEmulator, with an in-memory record store, and
 * plays the front end with keys fed to its canvas as the emulator feeds them. The tests run in
 * name order on the one running MIDlet; each after the first starts and ends on the main menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FrontEndIT {
    /**
     * Raw key codes as the canvas receives them. The arrows and select resolve through
     * getGameAction, and -6, -7 and -8 are the codes GameCanvas turns into the left soft key, the
     * right soft key and clear.
     */
    private static final int UP = -1;
    private static final int DOWN = -2;
    private static final int RIGHT = -4;
    private static final int SELECT = -5;
    private static final int LEFT_SOFT = -6;
    private static final int RIGHT_SOFT = -7;
    private static final int CLEAR = -8;
    /**
     * The game's classes come from the emulator's loader, so every lookup goes through it. Copies
     * loaded by the test's own loader would hold separate statics.
     */
    private static ClassLoader loader;
    /**
     * Read by the boss test as the upper bound of the reported play time.
     */
    private static long gameStart;
    private static Object canvas;

    @BeforeClass
    public static void start() throws Exception {
        // In-memory records, and a 208 by 208 device to match the canvas's back buffer.
        Headless.main(new String[] { "--rms", "memory", "--resizableDevice", "208", "208", "target/game.jad" });
        long end = System.currentTimeMillis() + 20000;
        MIDlet midlet;
        // Polls for up to 20 seconds until a MIDlet is running and has put up a screen; that
        // screen is the game canvas.
        while ((midlet = MIDletBridge.getCurrentMIDlet()) == null || Display.getDisplay(midlet).getCurrent() == null) {
            assertTrue(System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
        canvas = Display.getDisplay(midlet).getCurrent();
        loader = midlet.getClass().getClassLoader();
    }

    private static Field field(String type, String name) throws Exception {
        // Initializes the class on the game's loader if it is not yet initialized.
        Field field = Class.forName("unnamed." + type, true, loader).getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private static Object get(String name) throws Exception {
        return field("BfcArchive", name).get(null);
    }

    private static Object call(String name, Class<?> type, Object arg) throws Exception {
        // Looks up a one-argument static method of BfcArchive by its exact parameter type.
        Method m = Class.forName("unnamed.BfcArchive", true, loader).getDeclaredMethod(name, type);
        m.setAccessible(true);
        return m.invoke(null, arg);
    }

    private static String text(int id) throws Exception {
        return call("textSlot", int.class, id).toString();
    }

    private static void waitFor(String name, int value) throws Exception {
        waitFor(name, value, value);
    }

    /**
     * Polls every 20 ms, for up to 20 seconds, until the value lies within low..high inclusive. On
     * timeout it fails and reports the last value read.
     */
    private static void waitFor(String name, int low, int high) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        int value;
        while ((value = (Integer) get(name)) < low || value > high) {
            assertTrue(name + " stayed " + value, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    private static void key(int code) throws Exception {
        hold(code, 120);
    }

    /**
     * Presses, holds for the given time and releases, then waits 200 ms so the frame loop has run
     * before the next step reads or sends anything.
     */
    private static void hold(int code, int ms) throws Exception {
        Method press = canvas.getClass().getDeclaredMethod("keyPressed", int.class);
        Method release = canvas.getClass().getDeclaredMethod("keyReleased", int.class);
        press.setAccessible(true);
        release.setAccessible(true);
        press.invoke(canvas, code);
        Thread.sleep(ms);
        release.invoke(canvas, code);
        Thread.sleep(200);
    }

    // Moves the main menu's highlight to the entry and confirms it.
    private static void open(int entry) throws Exception {
        // As read here, entries[0] is the count, entries[2] the highlighted index, and the entry
        // ids start at entries[5]. The loop presses DOWN at most count times, and the assert fails
        // if the entry was never reached.
        short[] entries = (short[]) get("mainMenu");
        for (int i = 0; i < entries[0] && entries[5 + entries[2]] != entry; i++) {
            key(DOWN);
        }
        assertEquals(entry, entries[5 + entries[2]]);
        key(SELECT);
    }

    private static void back() throws Exception {
        key(RIGHT_SOFT);
    }

    @Test
    public void a_firstRunAsksTheLanguageAndSoundThenShowsTheMainMenu() throws Exception {
        // State 4 is the language choice. The header resource loads, and text slot 3 follows the
        // highlighted language, changing from Language to Langue after one DOWN.
        waitFor("currentState", 4);
        assertNotNull(call("loadResource", String.class, "hdr"));
        assertEquals("Language", text(3));
        key(DOWN);
        assertEquals("Langue", text(3));
        key(SELECT);
        // Confirming saves language 1 and moves to state 5, where SELECT turns sound on.
        waitFor("currentState", 5);
        assertEquals(1, field("GameState", "savedLanguage").getInt(null));
        key(SELECT);
        assertTrue(field("InputHandler", "soundOn").getBoolean(null));
        waitFor("currentState", 6);
        // The title takes a key after two seconds.
        waitFor("introTime", 2100, Integer.MAX_VALUE);
        key(SELECT);
        waitFor("currentState", 7);
        // The main menu now lists entry 33 first.
        assertEquals(33, ((short[]) get("mainMenu"))[5]);
    }

    @Test
    public void b_theSavedLanguageWinsOverTheDeviceLocale() throws Exception {
        // A saved language of 3 is kept, and -1 resolves to 0 here.
        assertEquals(3, call("resolveLocale", int.class, 3));
        assertEquals(0, call("resolveLocale", int.class, -1));
    }

    @Test
    public void c_helpListsTopicsAndOpensAPage() throws Exception {
        // Entry 42 opens the topic list in mode 3, and SELECT opens a page in mode 4. Each right
        // soft key goes back one level, ending at mode -1.
        open(42);
        waitFor("activeMode", 3);
        key(SELECT);
        waitFor("activeMode", 4);
        assertTrue(get("messageText").toString().startsWith("Move with the arrows"));
        back();
        waitFor("activeMode", 3);
        back();
        waitFor("activeMode", -1);
    }

    @Test
    public void d_aboutShowsTheVersionFromTheJad() throws Exception {
        open(43);
        waitFor("activeMode", 5);
        // The version shown is the one the JAD gives.
        assertEquals("Version 1.0.0", get("messageText").toString());
        back();
        waitFor("activeMode", -1);
    }

    @Test
    public void e_optionsTurnSoundOff() throws Exception {
        open(41);
        waitFor("activeMode", 0);
        // SELECT on the first option toggles sound, and text slot 70 shows the new value.
        key(SELECT);
        assertFalse(field("InputHandler", "soundOn").getBoolean(null));
        assertEquals("Off", text(70));
        back();
        waitFor("activeMode", -1);
    }

    @Test
    public void e2_optionsChangeTheLanguage() throws Exception {
        open(41);
        waitFor("activeMode", 0);
        // The fifth option opens the language list in mode 6. UP returns to the first language,
        // which confirming saves as 0.
        for (int i = 0; i < 4; i++) {
            key(DOWN);
        }
        key(SELECT);
        waitFor("activeMode", 6);
        key(UP);
        assertEquals("Language", text(3));
        key(SELECT);
        waitFor("activeMode", 0);
        assertEquals(0, field("GameState", "savedLanguage").getInt(null));
        back();
        waitFor("activeMode", -1);
    }

    @Test
    public void f_recordsShowTheCounts() throws Exception {
        open(40);
        waitFor("currentState", 8);
        Thread.sleep(200);
        assertEquals("Completed: 0 of 41", text(-9));
        back();
        waitFor("currentState", 7);
    }

    @Test
    public void g_moreGamesShowsTheDialogUntilAKey() throws Exception {
        open(44);
        waitFor("activeState", 2);
        key(SELECT);
        waitFor("activeState", 1);
        waitFor("currentState", 7);
    }

    // The settings record: int 100, int 3, then the flags; the one of option 63 is the second.
    private static byte[] settingsRecord(String[] store) throws Exception {
        // Bytes 3 and 7 are the low bytes of the two big-endian header ints. The matching store's
        // name goes back through store[0], and null means no store matched.
        for (String name : RecordStore.listRecordStores()) {
            RecordStore records = RecordStore.openRecordStore(name, false);
            byte[] data = records.getRecord(1);
            records.closeRecordStore();
            if (data.length > 8 && data[3] == 100 && data[7] == 3) {
                store[0] = name;
                return data;
            }
        }
        return null;
    }

    @Test
    public void h_aSettingIsSavedAndACorruptRecordFallsBackToTheDefaults() throws Exception {
        open(41);
        waitFor("activeMode", 0);
        // Toggling the second option leaves its saved flag at 0.
        key(DOWN);
        key(SELECT);
        back();
        waitFor("activeMode", -1);
        String[] store = new String[1];
        assertEquals(0, settingsRecord(store)[9]);
        RecordStore records = RecordStore.openRecordStore(store[0], false);
        // The record is replaced by three bytes. After the settings step runs again, showGrid is
        // back on and the rewritten record holds 1 in that flag, so the defaults were both applied
        // and saved.
        records.setRecord(1, new byte[] { 1, 2, 3 }, 0, 3);
        records.closeRecordStore();
        // The boot step that reads the settings, run again.
        field("GameState", "loadStep").setInt(null, 10);
        Class.forName("unnamed.GameState", true, loader).getMethod("runLoadStep").invoke(null);
        assertTrue(field("GameState", "showGrid").getBoolean(null));
        assertEquals(1, settingsRecord(store)[9]);
    }

    private static Object profile(String member) throws Exception {
        // Calls a public no-argument method on the current GameState.cityState.
        Object profile = field("GameState", "cityState").get(null);
        return profile.getClass().getMethod(member).invoke(profile);
    }

    // The pause menu's last entry leaves for the main menu.
    private static void leaveTheGame() throws Exception {
        key(CLEAR);
        assertTrue(field("Engine", "pauseMenuOpen").getBoolean(null));
        // UP from the pause menu's first entry wraps to its last.
        key(UP);
        key(SELECT);
        waitFor("activeState", 1);
        waitFor("currentState", 7);
    }

    @Test
    public void h2_aNewCharacterCanBeAbandoned() throws Exception {
        open(33);
        waitFor("currentState", 10);
        // The right soft key in state 10 asks for confirmation in state 17. The right soft key
        // there returns to 10, while SELECT confirms and leaves for the main menu.
        key(RIGHT_SOFT);
        waitFor("currentState", 17);
        key(RIGHT_SOFT);
        waitFor("currentState", 10);
        key(RIGHT_SOFT);
        waitFor("currentState", 17);
        key(SELECT);
        waitFor("currentState", 7);
    }

    @Test
    public void i_aNewCharacterIsMadeNamedAndPlayed() throws Exception {
        open(33);
        waitFor("currentState", 10);
        // Entry 583 is off for a new character, so the highlight passes over it both ways.
        for (int i = 0; i < 5; i++) {
            key(DOWN);
        }
        // Five DOWN presses from 0 end at 6, not 5, and one UP from 6 gives 4, so the skipped
        // entry sits at index 5.
        assertEquals(6, get("itemSelection"));
        key(UP);
        assertEquals(4, get("itemSelection"));
        key(LEFT_SOFT);
        waitFor("currentState", 11);
        // One choice is confirmed in state 11, and five in state 12, each followed by DOWN. The
        // left soft key moves on after each state.
        key(SELECT);
        key(LEFT_SOFT);
        waitFor("currentState", 12);
        for (int i = 0; i < 5; i++) {
            key(SELECT);
            key(DOWN);
        }
        key(LEFT_SOFT);
        waitFor("currentState", 13);
        // UP turns the first letter to B, and nine RIGHT presses still leave only eight letters.
        key(UP);
        // The name takes eight letters at most; each new one starts at A.
        for (int i = 0; i < 9; i++) {
            key(RIGHT);
        }
        assertEquals("BAAAAAAA", get("editText").toString());
        key(LEFT_SOFT);
        waitFor("currentState", 18);
        // Confirming in state 18 enters play in slot 0. The profile count is 5, and the typed name
        // becomes slot 0's name.
        key(SELECT);
        waitFor("activeState", 0);
        assertEquals(0, profile("getSelected"));
        assertEquals(5, profile("count"));
        assertEquals("BAAAAAAA", ((Object[]) field("GameState", "slotNames").get(null))[0].toString());
        leaveTheGame();
    }

    @Test
    public void j_continueEntersTheSavedGame() throws Exception {
        gameStart = System.currentTimeMillis();
        open(34);
        waitFor("activeState", 0);
        assertEquals(5, profile("count"));
    }

    private static int actorX(int index) throws Exception {
        Object[] actors = (Object[]) field("Engine", "actors").get(null);
        return actors[index].getClass().getField("x").getInt(actors[index]);
    }

    private static int actorY(int index) throws Exception {
        Object[] actors = (Object[]) field("Engine", "actors").get(null);
        return actors[index].getClass().getField("y").getInt(actors[index]);
    }

    @Test
    public void k_heldArrowsMoveTheCursorAndTheCameraFollows() throws Exception {
        int x = (Integer) get("anchorX");
        hold(RIGHT, 600);
        // Holding the arrow for 600 ms must move the cursor more than 40 pixels and scroll the map
        // past 0.
        assertTrue((Integer) get("anchorX") > x + (40 << 16));
        Object map = field("GameState", "map").get(null);
        assertTrue(map.getClass().getField("scrollX").getInt(map) > 0);
    }

    @Test
    public void l_confirmOnAFreeTileMovesThePlayerThere() throws Exception {
        key(SELECT);
        // The player lands at the centre of the cursor's 8-pixel-wide tile. For example, a cursor
        // at pixel 53 gives 48 + 4 = 52.
        assertEquals((((Integer) get("anchorX") >> 16) & ~7) + 4, actorX(0) >> 16);
    }

    // The back buffer's colour at a point of the view, seen within a few frames.
    private static boolean shows(int x, int y, int rgb) throws Exception {
        // Reads one pixel of the back buffer up to 20 times, 20 ms apart, and compares its RGB
        // without the alpha byte.
        Object back = field("GameCanvas", "back").get(canvas);
        int[] pixel = new int[1];
        for (int i = 0; i < 20; i++) {
            ((javax.microedition.lcdui.Image) back).getRGB(pixel, 0, 1, x, y, 1, 1);
            if ((pixel[0] & 0xFFFFFF) == rgb) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    @Test
    public void la_theGridAndThePathOptionsChangeTheMap() throws Exception {
        // The cursor 40 pixels right of the player: the path runs along the player's row, and a
        // column of the grid passes 20 pixels right of the player.
        field("BfcArchive", "anchorX").setInt(null, actorX(0) + (40 << 16));
        field("BfcArchive", "anchorY").setInt(null, actorY(0));
        Thread.sleep(200);
        Object map = field("GameState", "map").get(null);
        // World pixels minus the map's scroll give the point in the view.
        int x = (actorX(0) >> 16) - map.getClass().getField("scrollX").getInt(map);
        int y = (actorY(0) >> 16) - map.getClass().getField("scrollY").getInt(map);
        // The path colour appears 18 pixels right on the player's row, and the grid colour 20
        // pixels right, one row down.
        assertTrue(shows(x + 18, y, 0xFFD050));
        assertTrue(shows(x + 20, y + 1, 0x4B4B4B));
        // Off from the pause menu's options: show grid, then show path.
        key(CLEAR);
        // DOWN and SELECT in the pause menu open its options in mode 1. The first toggle is the
        // second entry, the next is the fourth.
        key(DOWN);
        key(SELECT);
        waitFor("activeMode", 1);
        key(DOWN);
        key(SELECT);
        key(DOWN);
        key(DOWN);
        key(SELECT);
        back();
        waitFor("activeMode", -1);
        // UP then SELECT in the still-open pause menu returns to play, where neither colour shows
        // any more.
        key(UP);
        key(SELECT);
        assertFalse(shows(x + 18, y, 0xFFD050));
        assertFalse(shows(x + 20, y + 1, 0x4B4B4B));
    }

    // The cursor is put just left of the actor, which then lies to its right: the arrow focuses
    // it, a confirm selects it and a second one activates it.
    private static void activate(int index) throws Exception {
        // A message left open by an earlier test is dismissed first.
        if (field("Engine", "messageShowing").getBoolean(null)) {
            key(SELECT);
        }
        Object[] actors = (Object[]) field("Engine", "actors").get(null);
        Class<?> program = Class.forName("unnamed.BfcArchive", true, loader);
        // setTarget is found by the actors' element type. Passing null clears any current target
        // before the cursor is placed.
        program.getMethod("setTarget", actors.getClass().getComponentType()).invoke(null, (Object) null);
        field("BfcArchive", "anchorX").setInt(null, actorX(index) - (12 << 16));
        field("BfcArchive", "anchorY").setInt(null, actors[index].getClass().getField("y").getInt(actors[index]));
        key(RIGHT);
        // Gives the camera time to take the focused actor.
        Thread.sleep(300);
        assertEquals(actors[index], get("cameraTarget"));
        key(SELECT);
        assertEquals(actors[index], field("Engine", "selected").get(null));
        key(SELECT);
        assertEquals(null, field("Engine", "selected").get(null));
    }

    @Test
    public void m_anActorInTheArrowsDirectionIsFocusedThenSelectedAndActivated() throws Exception {
        activate(1);
        Object profile = field("GameState", "cityState").get(null);
        // One talk with actor 1 marks 27 in the profile.
        assertEquals(Boolean.TRUE, profile.getClass().getMethod("isMarked", int.class).invoke(profile, 27));
    }

    private static int engineMode() throws Exception {
        return field("Engine", "state").getInt(null);
    }

    private static void waitForMode(int mode) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (engineMode() != mode) {
            assertTrue(System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    @Test
    public void ma_talkingUntilThePlaceIsCompleteOpensItsResultPanel() throws Exception {
        // Four more talks after the one in m make five in all. The place completes, and its result
        // panel opens in mode 19. The panel takes a key at stage 3 and then returns to mode 5.
        for (int talk = 2; talk <= 5; talk++) {
            activate(1);
        }
        waitForMode(19);
        waitFor("panelStage", 3);
        assertEquals(637, get("upperTextId"));
        assertEquals("Place complete: 5", text(-11));
        key(SELECT);
        waitForMode(5);
    }

    @Test
    public void n1_anEncounterOffersItsPriceAndPayingTakesTheCash() throws Exception {
        int cash = (Integer) profile("getCash");
        activate(2);
        // Mode 16 is the price offer. SELECT pays 100, and the next SELECT returns to mode 5.
        assertEquals(16, engineMode());
        assertEquals("Opponent A asks 100. Pay?", get("messageText").toString());
        key(SELECT);
        assertEquals(cash - 100, profile("getCash"));
        key(SELECT);
        assertEquals(5, engineMode());
        // The place's progress is shown with its new level.
        assertTrue(field("Engine", "messageShowing").getBoolean(null));
        assertEquals("Progress 1", get("messageText").toString());
    }

    @Test
    public void n2_decliningAnEncounterReturnsToFreePlay() throws Exception {
        int cash = (Integer) profile("getCash");
        activate(2);
        assertEquals(16, engineMode());
        // The right soft key declines: the mode returns to 5 and the cash is unchanged.
        key(RIGHT_SOFT);
        assertEquals(5, engineMode());
        assertEquals(cash, profile("getCash"));
    }

    @Test
    public void n3_payingTheBossEndsThePathWithItsSummaryThenTheMainMenu() throws Exception {
        int cash = (Integer) profile("getCash");
        activate(3);
        assertEquals("Opponent D demands 350. Pay?", get("messageText").toString());
        key(SELECT);
        assertEquals(cash - 350, profile("getCash"));
        // Paying the boss sets gameOver. Messages shown on the way are dismissed until the result
        // panel, mode 19, opens.
        assertTrue(field("BfcArchive", "gameOver").getBoolean(null));
        long end = System.currentTimeMillis() + 10000;
        while (engineMode() != 19) {
            if (field("Engine", "messageShowing").getBoolean(null)) {
                key(SELECT);
            }
            assertTrue(System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
        // The path's two payments, one of them the boss's, and the time since the game started.
        waitFor("panelStage", 3);
        Object[] counts = (Object[]) get("statTexts");
        assertEquals("2", counts[0].toString());
        assertEquals("1", counts[1].toString());
        // scoreTexts[1] holds the play time in seconds, which must not exceed the time since
        // gameStart.
        int time = Integer.parseInt(((Object[]) get("scoreTexts"))[1].toString());
        assertTrue(time <= (System.currentTimeMillis() - gameStart) / 1000);
        // The summary's four pages, one confirm each.
        for (int page = 0; page < 4; page++) {
            waitFor("panelStage", 3);
            assertEquals(page, get("summaryPage"));
            key(SELECT);
        }
        waitFor("activeState", 1);
        waitFor("currentState", 7);
        // Continue still enters the game after the path has ended.
        open(34);
        waitFor("activeState", 0);
    }

    @Test
    public void n_thePausedWorldStandsStillAndThePauseMenuLeadsToTheMainMenu() throws Exception {
        if (field("Engine", "messageShowing").getBoolean(null)) {
            key(SELECT);
        }
        // An interrupt: its screen until a key, then the game waits in the pause menu.
        Method hide = canvas.getClass().getDeclaredMethod("hideNotify");
        hide.setAccessible(true);
        // Invoked directly, as the platform would do on an interrupt.
        hide.invoke(canvas);
        Thread.sleep(200);
        key(SELECT);
        // The key dismisses only the interrupt screen, and the pause menu stays open behind it.
        assertFalse((Boolean) get("interruptActive"));
        Thread.sleep(100);
        assertTrue(field("Engine", "pauseMenuOpen").getBoolean(null));
        int x = (Integer) get("anchorX");
        hold(RIGHT, 400);
        // A held arrow must not move the cursor while paused.
        assertEquals(x, get("anchorX"));
        key(UP);
        key(SELECT);
        waitFor("activeState", 1);
        waitFor("currentState", 7);
    }

    // The settings record keeps the completed bits as a long from byte 12.
    private static long savedBits() throws Exception {
        byte[] data = settingsRecord(new String[1]);
        long bits = 0;
        for (int i = 12; i < 20; i++) {
            // Shift binds tighter than &, and & tighter than |. So each byte goes in unsigned,
            // below the earlier ones, giving a big-endian read.
            bits = bits << 8 | data[i] & 0xFF;
        }
        return bits;
    }

    @Test
    public void o0_recordsCountWhatTheGameUnlockedAndItIsSaved() throws Exception {
        // Talks unlock 16 and 27, the place's completion 31.
        assertEquals(1L << 16 | 1L << 27 | 1L << 31, savedBits());
        // Three bits are set, so the records screen counts 3 of 41 in slot -8.
        open(40);
        waitFor("currentState", 8);
        Thread.sleep(200);
        assertEquals("Unlocked: 3 of 41", text(-8));
        back();
        waitFor("currentState", 7);
    }

    @Test
    public void o_resettingTheProgressRemovesContinue() throws Exception {
        short[] entries = (short[]) get("mainMenu");
        assertTrue(listed(entries, 34));
        open(41);
        waitFor("activeMode", 0);
        // UP wraps from the first option to the last, the reset. Mode 2 asks for confirmation, and
        // the left soft key confirms.
        key(UP);
        key(SELECT);
        waitFor("activeMode", 2);
        key(LEFT_SOFT);
        waitFor("activeMode", -1);
        waitFor("currentState", 7);
        assertFalse(listed((short[]) get("mainMenu"), 34));
        // The reset also clears every completed bit in the saved record.
        assertEquals(0L, savedBits());
    }

    private static boolean listed(short[] entries, int entry) {
        for (int i = 0; i < entries[0]; i++) {
            if (entries[5 + i] == entry) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void z_exitEndsTheMidlet() throws Exception {
        open(23);
        // Entry 23 asks for confirmation in state 19, and confirming ends the MIDlet with
        // activeState -1.
        waitFor("currentState", 19);
        key(SELECT);
        waitFor("activeState", -1);
    }
}
