/*
 * Checks CityState as the new-game profile: at most five picks are kept, a removal closes the gap,
 * and a write and read back through data streams over a byte array restores it. It also checks
 * GameState's letter setter, which edits BfcArchive's private static name buffer with letter
 * indices wrapping around 26.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;

import org.junit.Test;

// The profile made on the new-game screens: the five picks, the name's letters, and saving it.
public class ProfileTest {
    @Test
    public void atMostFivePicksAreKeptAndARemovedPickFreesItsPlace() {
        CityState profile = new CityState();
        for (int entry = 0; entry < 6; entry++) {
            profile.add(entry);
        }
        assertEquals(5, profile.count());
        // The sixth add, of 5, is dropped, so 5 is not found.
        assertEquals(-1, profile.indexOf(0, 5));
        profile.remove(1);
        assertEquals(4, profile.count());
        // Slot 1 now holds 2: the picks after the removed one moved down one place.
        assertEquals(2, profile.getItemId(0, 1));
    }

    @Test
    public void nameLettersWrapAroundTheAlphabet() throws Exception {
        Field name = BfcArchive.class.getDeclaredField("editText");
        name.setAccessible(true);
        name.set(null, new TextBuffer("A"));
        GameState.setLetter(0, -1);
        GameState.setLetter(1, 27);
        // -1 wraps to 25 ('Z') and 27 to 1 ('B'); setting index 1 lengthens the one-letter buffer.
        assertEquals("ZB", name.get(null).toString());
        assertEquals(25, GameState.findLetterIndex(0));
    }

    @Test
    public void theProfileReadsBackAsItWasWritten() throws Exception {
        CityState profile = new CityState();
        profile.startNewGame();
        profile.select(3);
        profile.add(7);
        profile.setValue(2, 4);
        profile.addCash(-250, true);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        profile.write(new DataOutputStream(bytes));
        CityState read = new CityState();
        read.read(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        assertEquals(3, read.getSelected());
        // 7 is expected at position 0, so it is the first pick after startNewGame.
        assertEquals(0, read.indexOf(0, 7));
        assertEquals(4, read.getValue(0, 2));
        // 750 is the new game's cash after the -250 change.
        assertEquals(750, read.getCash());
    }
}
