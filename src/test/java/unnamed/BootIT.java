package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/*
 * Starts the packaged MIDlet from its JAD in MicroEmulator, with an in-memory record store, and
 * plays it with keys fed to its canvas as the emulator feeds them.
 */
public class BootIT {
    private static final int UP = -1;
    private static final int SELECT = -5;
    private Class<?> program;
    private Object canvas;

    private Object get(String name) throws Exception {
        Field field = program.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    private int screen() throws Exception {
        return (Integer) get("currentState");
    }

    private void waitFor(String field, int value) throws Exception {
        waitFor(field, value, value);
    }

    private void waitFor(String field, int low, int high) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        int value;
        while ((value = (Integer) get(field)) < low || value > high) {
            assertTrue(field + " stayed " + value, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    private void key(int code) throws Exception {
        Method press = canvas.getClass().getDeclaredMethod("keyPressed", int.class);
        Method release = canvas.getClass().getDeclaredMethod("keyReleased", int.class);
        press.setAccessible(true);
        release.setAccessible(true);
        press.invoke(canvas, code);
        Thread.sleep(120);
        release.invoke(canvas, code);
        Thread.sleep(120);
    }

    @Test
    public void bootsThroughTheFrontEndToTheMainMenuAndQuits() throws Exception {
        Headless.main(new String[] { "--rms", "memory", "--resizableDevice", "208", "208", "target/game.jad" });
        long end = System.currentTimeMillis() + 20000;
        MIDlet midlet;
        while ((midlet = MIDletBridge.getCurrentMIDlet()) == null || Display.getDisplay(midlet).getCurrent() == null) {
            assertTrue(System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
        canvas = Display.getDisplay(midlet).getCurrent();
        program = Class.forName("unnamed.BfcArchive", true, midlet.getClass().getClassLoader());

        // The boot state loads the archive, then a first run asks for the language.
        waitFor("currentState", 4);
        Method load = program.getMethod("loadResource", String.class);
        assertNotNull(load.invoke(null, "hdr"));
        key(SELECT);
        waitFor("currentState", 5);
        key(SELECT);
        waitFor("currentState", 6);
        // The title takes a key after two seconds.
        waitFor("mFadeSpeed", 2100, Integer.MAX_VALUE);
        key(SELECT);
        waitFor("currentState", 7);
        short[] entries = (short[]) get("codeBuffer");
        assertEquals(33, entries[5]);
        // An interrupt shows the interrupt screen until a key dismisses it.
        Method hide = canvas.getClass().getDeclaredMethod("hideNotify");
        hide.setAccessible(true);
        hide.invoke(canvas);
        assertEquals(Boolean.TRUE, get("isLoading"));
        Thread.sleep(200);
        key(SELECT);
        assertEquals(Boolean.FALSE, get("isLoading"));
        key(UP);
        assertEquals(23, entries[5 + entries[2]]);
        key(SELECT);
        waitFor("currentState", 19);
        key(SELECT);
        waitFor("loadMode", -1);
    }
}
