package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

// The items the player holds, as a count per item kind; saved with the slot.
public final class Inventory {
    private final int[] counts = new int[16];

    public void reset() {
        for (int i = 0; i < counts.length; i++) {
            counts[i] = 0;
        }
    }

    public void read(DataInputStream in) throws IOException {
        for (int i = 0; i < counts.length; i++) {
            counts[i] = in.readInt();
        }
    }

    public void write(DataOutputStream out) throws IOException {
        for (int i = 0; i < counts.length; i++) {
            out.writeInt(counts[i]);
        }
    }
}
