package unnamed;

/*
 * Image ids (indices into BfcArchive.imageFileNames) in bank-slot order: an image loaded through
 * ensureSprite goes to the slot of its position here, and only the first 47 have a slot.
 */
public final class ImageIds {
    public static final int[] ids = new int[54];

    static {
        for (int i = 0; i < ids.length; i++) {
            ids[i] = i;
        }
    }
}
