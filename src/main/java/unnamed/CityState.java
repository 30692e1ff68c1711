/*
 * The player's saved progress and profile: the appearance values of the character (slots 0-9),
 * the one choice of screen 11, the five picks of screen 12, cash and attributes and the progress
 * of each place; the entries it unlocks are GameState's completed bits. It is saved with the slot
 * through read and write; a new game starts from a new one.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class CityState {
    // Preset appearance records: values for slots 0-9, then two flag bytes.
    private static final byte[][] presets = {
        { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
        { 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0 },
    };
    /**
     * How many choices getChoiceCount reports; getLevelName maps choice 3 to text 605.
     */
    private static final int choices = 8;
    /**
     * isSlotValid accepts entries 0 to 16 only.
     */
    private static final int entries = 17;
    // The records list: every entry that the game unlocks (14-16, 27, 29-31, 34, 37 and 40).
    private static final int records = 41;
    /**
     * Length of progress; each place counts from 0 up to at most 5.
     */
    private static final int places = 5;

    public boolean active;
    public boolean discounted;
    /**
     * Engine copies these two counts into the summary panel when the path ends.
     */
    public int paymentCount;
    public int bossPayments;
    /**
     * Engine loads world file 57 plus this id, so a new game (id 0) starts in world 57.
     */
    private int id;
    private int cash;
    /**
     * -1 until a choice is made; saved with the slot.
     */
    private int selected = -1;
    private final int[] values = new int[12];
    /**
     * Set through setAttribute only; read and write do not include these values.
     */
    private final int[] attributes = new int[8];
    /**
     * Up to five entries in the order added; only the first pickCount slots count for the getters.
     */
    private final int[] picks = new int[5];
    private int pickCount;
    private final int[] progress = new int[places];

    // Each level or encounter starts without the discount of the last one.
    public void reset() {
        discounted = false;
    }

    /**
     * Resets id, cash, payments and progress; values, picks and the selection stay as they are.
     */
    public void startNewGame() {
        active = true;
        id = 0;
        cash = 1000;
        paymentCount = 0;
        bossPayments = 0;
        for (int i = 0; i < places; i++) {
            progress[i] = 0;
        }
    }

    /**
     * Must read in exactly the order write uses: a boolean, then 26 ints (id, cash, selected, 12
     * values, pickCount, 5 picks, 5 progress), 105 bytes in all.
     */
    public void read(DataInputStream in) throws IOException {
        active = in.readBoolean();
        id = in.readInt();
        cash = in.readInt();
        selected = in.readInt();
        for (int i = 0; i < values.length; i++) {
            values[i] = in.readInt();
        }
        pickCount = in.readInt();
        for (int i = 0; i < picks.length; i++) {
            picks[i] = in.readInt();
        }
        for (int i = 0; i < places; i++) {
            progress[i] = in.readInt();
        }
    }

    /**
     * Any change to this layout must be matched in read, or older saves will load shifted.
     */
    public void write(DataOutputStream out) throws IOException {
        out.writeBoolean(active);
        out.writeInt(id);
        out.writeInt(cash);
        out.writeInt(selected);
        for (int i = 0; i < values.length; i++) {
            out.writeInt(values[i]);
        }
        out.writeInt(pickCount);
        for (int i = 0; i < picks.length; i++) {
            out.writeInt(picks[i]);
        }
        for (int i = 0; i < places; i++) {
            out.writeInt(progress[i]);
        }
    }

    public int getId() {
        return id;
    }

    public int getCash() {
        return cash;
    }

    /**
     * delta may be negative to take cash away.
     */
    public void addCash(int delta, boolean spent) {
        cash += delta;
    }

    public void setAttribute(int attribute, int value) {
        attributes[attribute] = value;
    }

    public int getValue(int character, int slot) {
        return values[slot];
    }

    public void setValue(int slot, int value) {
        values[slot] = value;
    }

    public int getPresetCount() {
        return presets.length;
    }

    public byte[] getPreset(int index) {
        return presets[index];
    }

    public void select(int choice) {
        selected = choice;
    }

    public int getSelected() {
        return selected;
    }

    public int getChoiceCount() {
        return choices;
    }

    public short getLevelName(int choice) {
        return (short) (602 + choice);
    }

    /**
     * Linear search that ignores group and returns the first matching slot, or -1 if the entry is
     * not picked.
     */
    public int indexOf(int group, int entry) {
        for (int i = 0; i < pickCount; i++) {
            if (picks[i] == entry) {
                return i;
            }
        }
        return -1;
    }

    /**
     * When five picks are held the entry is dropped; duplicates are not checked.
     */
    public void add(int entry) {
        if (pickCount < picks.length) {
            picks[pickCount++] = entry;
        }
    }

    public void remove(int entry) {
        int at = indexOf(0, entry);
        if (at >= 0) {
            // Shifts later picks down one: [3, 7, 9] without 7 gives pickCount 2 and [3, 9].
            System.arraycopy(picks, at + 1, picks, at, --pickCount - at);
        }
    }

    public int count() {
        return pickCount;
    }

    /**
     * Slots at or past pickCount give -1.
     */
    public int getItemId(int group, int slot) {
        return slot < pickCount ? picks[slot] : -1;
    }

    public short getItemName(int entry) {
        return (short) (660 + entry);
    }

    public int slotCount(int group) {
        return pickCount;
    }

    public boolean isSlotValid(int group, int entry) {
        return entry >= 0 && entry < entries;
    }

    public int optionCount() {
        return pickCount;
    }

    /**
     * option must be below five; pick 2 gives text 662.
     */
    public int optionText(int option) {
        return getItemName(picks[option]);
    }

    public int getTotalCount() {
        return records;
    }

    // A record's title is text 864 onwards.
    public int titleOf(int entry) {
        // For example, entry 5 has title 869; a negative entry gives -1.
        return entry < 0 ? -1 : 864 + entry;
    }

    public int entryAt(int index) {
        return index < pickCount ? picks[index] : -1;
    }

    public boolean isMarked(int entry) {
        return GameState.isCompleted(entry);
    }

    public int linkedEntry(int entry) {
        return entry;
    }

    /**
     * Unlocking sets the entry's completed bit in GameState, which isMarked reads back.
     */
    public void unlock(int entry) {
        GameState.markCompleted(entry);
    }

    public int getProgress(int place) {
        return progress[place];
    }

    /**
     * Progress stops at 5: 4 becomes 5, and 5 stays 5.
     */
    public void updateProgress(int place) {
        if (progress[place] < 5) {
            progress[place]++;
        }
    }

    public int getSlotScore(int place) {
        return progress[place];
    }
}
