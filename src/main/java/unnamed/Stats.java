/*
 * The play statistics that the result panel shows (score, time, bonus and the counts), the best
 * values kept as records, and the names of the record holder.
 */
package unnamed;

public final class Stats {
    public int score;
    public int total;
    public int lost;
    public int kills;
    public int items;
    public int secrets;
    public int steps;
    private int currentId;
    private long startTime = System.currentTimeMillis();
    private long pausedTime = -1;
    private int bonus;
    private final int[] records = new int[4];
    private boolean newRecord;
    private TextBuffer primaryText = new TextBuffer();
    private TextBuffer secondaryText = new TextBuffer();

    // The play time runs from the game's start until a result panel opens.
    public void startTimer() {
        startTime = System.currentTimeMillis();
        pausedTime = -1;
    }

    public void pauseTimer() {
        pausedTime = System.currentTimeMillis();
    }

    public int getCurrentId() {
        return currentId;
    }

    public int getNameId(int id) {
        return 700 + id;
    }

    public int getTime() {
        long end = pausedTime < 0 ? System.currentTimeMillis() : pausedTime;
        return (int) ((end - startTime) / 1000);
    }

    public int getBonus() {
        return bonus;
    }

    public int[] getRecordValues() {
        return records;
    }

    public void award(int points, boolean asBonus) {
        score += points;
        if (asBonus) {
            bonus += points;
        }
        if (score > records[0]) {
            records[0] = score;
            newRecord = true;
        }
    }

    // True once after the score passed the record.
    public boolean hasNewRecord() {
        boolean was = newRecord;
        newRecord = false;
        return was;
    }

    public int getItemTextId(int index) {
        return 680 + index;
    }

    public TextBuffer getPrimaryText() {
        return primaryText;
    }

    public TextBuffer getSecondaryText() {
        return secondaryText;
    }
}
