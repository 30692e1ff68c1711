/*
 * Saved data: one record store per key, holding the data as its first record.
 */
package unnamed;

import javax.microedition.rms.RecordStore;

public final class Loader {
    /**
     * The first save creates the store named "r" plus the key and adds the data, which becomes
     * record 1 of the new store. Each later save overwrites record 1. Any failure is swallowed,
     * and the store is closed either way.
     */
    public static void save(int key, byte[] data) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("r" + key, true);
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
        } catch (Exception e) {
        }
        close(store);
    }

    public static byte[] load(int key) {
        RecordStore store = null;
        byte[] data = null;
        try {
            // The store is opened without create, so a key that was never saved yields null, as
            // does any failed read.
            store = RecordStore.openRecordStore("r" + key, false);
            data = store.getRecord(1);
        } catch (Exception e) {
        }
        close(store);
        return data;
    }

    private static void close(RecordStore store) {
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }
}
