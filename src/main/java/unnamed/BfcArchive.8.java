/*
 * Loads packed resources and tracks key and drawing state, all through static members. loadIndex
 * reads an index file into parallel arrays keyed by a CRC-16 of each resource name. seekResource
 * then moves the single shared dataStream to a resource's offset inside a numbered archive file,
 * and the read helpers consume it while keeping streamPos in step. Key events arrive through
 * pressKey and queueKey and are latched once per frame by updateKeys, which the isKey methods
 * compare. Every drawing call goes to clipper, which setTarget chooses.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;

public final class BfcArchive {

  private static byte[] byteBuffer;

  private static short shortState = 0;

  private static short[][] shortTables;

  public static int draw;

  private static int storedInt;

  public static int flags;

  private static Menu menu;

  private static int storedCount;

  private static int storedLimit;

  private static int[] intTable;

  private static byte[] byteTable;

  private static Image[] images = new Image[3];

  private static short[] shortValues;

  private static Image image;

  private static Image[] imageSlots = new Image[22];

  private static int[] slotValues = new int[22];

  public static Menu activeMenu;

  private static short[] shortBuffer;

  private static int[] codes = { 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30 };

  public static final char[] alphabet = { 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P',
      'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z' };

  public static Image currentImage;

  private static Dialog dialog = null;

  private static boolean dialogResult = false;

  public static short[] keyCodesA;

  public static short[] keyTable;

  private static int loadMode;

  public static boolean isLoading;

  public static boolean debugEnabled;

  public static Canvas canvas;

  private static DataInputStream dataStream;

  private static int resourceSize;

  /**
   * Byte position of dataStream inside the open archive file, which lets seekResource skip forward
   * instead of reopening the file.
   */
  private static int streamPos;

  /**
   * Number of the archive file dataStream is reading, or -1 after loadIndex or after a stream is
   * closed.
   */
  private static int loadedIndex;

  /**
   * Parallel arrays indexed by entry number, filled by loadIndex and searched by seekResource.
   */
  private static short[] resourceKeys;

  private static byte[] resourceTypes;

  private static int[] resourceOffsets;

  private static byte[] resourceFiles;

  private static int[] resourceLengths;

  private static int resourceCount;

  private static int crcPolynomial;

  private static int[] crcTable;

  /**
   * Key bits latched at the last updateKeys call; previousKeys holds those from the call before
   * it.
   */
  private static int currentKeys;

  private static int previousKeys;

  public static int pressedKeys;

  private static int releasedKeys;

  /**
   * The row index is the bit number: a key code listed in keyMap[g] maps to 1 << g.
   */
  private static int[][] keyMap;

  public static Graphics defaultTarget;

  public static Graphics clipper;

  public static void debugPrint(int value) {
    if (!debugEnabled) {
      return;
    }
    AudioPlayer.instance.play(value);
  }

  public static void loadIndex() {
    loadedIndex = -1;
    streamPos = 0;
    // Build the CRC-16 lookup table used to hash resource names
    for (int i = 0; i < 256; i++) {
      int crc = 0;
      int bits = i << 8;
      for (int bit = 0; bit < 8; bit++) {
        // Most-significant-bit-first step: when the top bit of crc xor data is set, shift left and
        // xor in crcPolynomial, then keep 16 bits.
        int next = ((crc ^ bits) & 0x8000) != 0 ? (crc << 1) ^ crcPolynomial : crc << 1;
        bits <<= 1;
        crc = next & 0xffff;
      }
      crcTable[i] = crc;
    }
    // Any read failure is swallowed, so resourceCount keeps whatever value was last read and the
    // lookup arrays may be null or partly filled.
    try {
      String resource = "/head.bfc";
      int count;
      // Index layout: an unsigned 16-bit entry count, then 9 bytes per entry: 16-bit name hash,
      // type byte, 24-bit big-endian offset, file number byte and 24-bit length.
      resourceCount = count = (dataStream = new DataInputStream(resource.getClass().getResourceAsStream(resource)))
          .readUnsignedShort();
      resourceKeys = new short[count];
      resourceTypes = new byte[count];
      resourceOffsets = new int[count];
      resourceFiles = new byte[count];
      resourceLengths = new int[count];
      for (int i = 0; i < count; i++) {
        resourceKeys[i] = (short) dataStream.readUnsignedShort();
        resourceTypes[i] = dataStream.readByte();
        // Three bytes are joined big-endian, so 0x01 0x02 0x03 gives 0x010203, which is 66051.
        resourceOffsets[i] = (dataStream.readUnsignedByte() << 16) | (dataStream.readUnsignedByte() << 8) | dataStream.readUnsignedByte();
        resourceFiles[i] = (byte) dataStream.readUnsignedByte();
        resourceLengths[i] = resourceSize = (dataStream.readUnsignedByte() << 16) | (dataStream.readUnsignedByte() << 8) | dataStream.readUnsignedByte();
      }
    } catch (Exception ex) {
    }
  }

  /**
   * Table-driven CRC-16 that feeds each char's high byte and then its low byte, starting from
   * 0xFFFF; an empty name returns (short) 0xFFFF, which is -1.
   */
  private static short hashName(String name) {
    int crc = 65535;
    for (int i = 0; i < name.length(); i++) {
      char ch;
      byte high = (byte) ((ch = name.charAt(i)) >> 8);
      int partial = (crcTable[(high ^ crc >> 8) & 0xff] ^ crc << 8) & 0xffff;
      crc = (crcTable[((byte) ch ^ partial >> 8) & 0xff] ^ partial << 8) & 0xffff;
    }
    return (short) crc;
  }

  /**
   * Reads at most 2048 bytes from wherever openResource left dataStream; a longer resource comes
   * back as exactly its first 2048 bytes.
   */
  private static byte[] loadFromStream(String name) {
    if (!openResource(name)) {
      return null;
    }
    byte[] buffer = new byte[2048];
    int count = 0;
    byte[] result;
    try {
      for (count = 0; count < 2048; count++) {
        buffer[count] = dataStream.readByte();
      }
      result = buffer;
    } catch (Exception ex) {
      // Stream ended early: keep only the bytes read so far
      result = new byte[count];
      for (int i = 0; i < count; i++) {
        result[i] = buffer[i];
      }
    }
    return result;
  }

  /**
   * Tries the archive index first and falls back to a plain classpath resource.
   */
  private static byte[] loadResourceOrFile(String name) {
    byte[] data;
    if ((data = loadByKey(hashName(name))) == null) {
      return loadFromStream(name);
    }
    return data;
  }

  /**
   * Returns null when the key is absent. The result of readFully is ignored, so after a short read
   * a partly filled array is still returned.
   */
  private static byte[] loadByKey(short key) {
    if (!seekResource(key)) {
      return null;
    }
    byte[] data;
    readFully(data = new byte[resourceSize], 0, resourceSize);
    return data;
  }

  public static byte[] loadResource(String name) {
    return loadByKey(hashName(name));
  }

  /**
   * On success dataStream is positioned at the data, either inside an archive or at the start of
   * the standalone resource "/" + name.
   */
  private static boolean openResource(String resourceName) {
    if (seekResource(hashName(resourceName))) {
      return true;
    }
    try {
      InputStream stream;
      if ((stream = resourceName.getClass().getResourceAsStream("/" + resourceName)) == null) {
        return false;
      }
      dataStream = new DataInputStream(stream);
      return true;
    } catch (Exception ex) {
      return false;
    }
  }

  /**
   * Linear search over resourceKeys; on a hit, resourceSize is set to the entry's length for the
   * caller to read.
   */
  private static boolean seekResource(short key) {
    int index = 0;
    int found;
    while (true) {
      if (index >= resourceCount) {
        found = -1;
        break;
      }
      if (resourceKeys[index] == key) {
        found = index;
        break;
      }
      index++;
    }
    if (found != -1) {
      resourceSize = resourceLengths[found];
      // Same archive file and still ahead of the current position: skip forward
      if (loadedIndex == resourceFiles[found] && streamPos <= resourceOffsets[found]) {
        int remaining = resourceOffsets[found] - streamPos;
        streamPos += remaining;
        try {
          while (remaining > 0) {
            remaining = (int) (remaining - dataStream.skip(remaining));
          }
        } catch (Exception ex) {
        }
        return true;
      }
      try {
        if (dataStream != null) {
          try {
            dataStream.close();
            loadedIndex = -1;
          } catch (Exception ex) {
          }
          dataStream = null;
        }
        (dataStream = new DataInputStream(canvas.getClass().getResourceAsStream("/" + resourceFiles[found] + ".bfc")))
            .skip(resourceOffsets[found]);
        loadedIndex = resourceFiles[found];
        streamPos = resourceOffsets[found];
        return true;
      } catch (Exception ex) {
        return false;
      }
    }
    return false;
  }

  /**
   * Advances streamPos by length before reading, so it counts the bytes asked for even when the
   * read fails and null is returned.
   */
  private static byte[] readFully(byte[] buffer, int offset, int length) {
    streamPos += length;
    try {
      while (length > 0) {
        int read = dataStream.read(buffer, offset, length);
        if (read < 0) {
          return null;
        }
        length -= read;
        offset += read;
      }
      return buffer;
    } catch (Exception ex) {
      return null;
    }
  }

  /**
   * Like the other read helpers, moves streamPos by the value's size first and returns -1 on any
   * failure.
   */
  public static short readShort() {
    streamPos += 2;
    try {
      return dataStream.readShort();
    } catch (Exception ex) {
      return -1;
    }
  }

  public static int readUnsignedByte() {
    streamPos++;
    try {
      return dataStream.readUnsignedByte();
    } catch (Exception ex) {
      return -1;
    }
  }

  public static byte readByte() {
    streamPos++;
    try {
      return dataStream.readByte();
    } catch (Exception ex) {
      return -1;
    }
  }

  public static int readInt() {
    streamPos += 4;
    try {
      return dataStream.readInt();
    } catch (Exception ex) {
      return -1;
    }
  }

  /**
   * The record key is the absolute value of the name hash widened to int, so -32768 becomes 32768
   * and the key is never negative.
   */
  public static void loadInto(byte[] buffer, String resourceName) {
    Loader.save(Math.abs(hashName(resourceName)), buffer);
  }

  public static byte[] loadRaw(String resourceName) {
    return Loader.load(Math.abs(hashName(resourceName)));
  }

  /**
   * If a key is pressed and released between two calls, its bit still reaches currentKeys for one
   * frame before leaving pressedKeys. The next call then clears it, so isKeyPressed sees the tap
   * once.
   */
  private static void updateKeys() {
    try {
      Thread.sleep(5L);
    } catch (Exception ex) {
    }
    previousKeys = currentKeys;
    currentKeys = pressedKeys;
    pressedKeys &= ~releasedKeys;
    releasedKeys = 0;
  }

  // Maps a key code to its bit in the key state masks
  private static int keyMask(int keyCode) {
    // The first group that lists the code wins; for example, a code found in keyMap[2] returns 4.
    // An unmapped code returns bit 20.
    for (int group = 0; group < keyMap.length; group++) {
      for (int i = 0; i < keyMap[group].length; i++) {
        if (keyCode == keyMap[group][i]) {
          return 1 << group;
        }
      }
    }
    return 1048576;
  }

  /**
   * While loadMode is 2 and nothing is loading, the key is also passed to dialog, and a handleKey
   * result of 1 stores the dialog's result. The key bit is set either way.
   */
  public static void pressKey(int key) {
    if (loadMode == 2 && !isLoading && dialog.handleKey(key) == 1) {
      dialogResult = dialog.getResult();
    }
    pressedKeys |= keyMask(key);
  }

  /**
   * The release is only queued; the bit leaves pressedKeys at the next updateKeys, after that
   * frame has seen it down.
   */
  public static void queueKey(int key) {
    releasedKeys |= keyMask(key);
  }

  private static boolean isKeyDown(int mask) {
    if ((currentKeys & mask) > 0) {
      return true;
    }
    return false;
  }

  /**
   * True only on the frame where the bit turns on, by comparing the two latched snapshots.
   */
  public static boolean isKeyPressed(int mask) {
    if ((currentKeys & mask) > 0 && (previousKeys & mask) == 0) {
      return true;
    }
    return false;
  }

  private static boolean isKeyReleased(int mask) {
    if ((previousKeys & mask) > 0 && (currentKeys & mask) == 0) {
      return true;
    }
    return false;
  }

  private static void clearKeys() {
    currentKeys = 0;
    previousKeys = 0;
    pressedKeys = 0;
    releasedKeys = 0;
  }

  /**
   * A null font restores defaultTarget. Otherwise drawing goes to the font's own graphics after
   * prepare and reset are called on it.
   */
  public static void setTarget(Font font) {
    if (font == null) {
      clipper = defaultTarget;
      return;
    }
    clipper = font.getGraphics();
    font.prepare();
    font.reset();
  }

  public static void setMode(int value) {
    clipper.setColor(value);
  }

  public static void drawPrimitive(int x, int y, int width, int height) {
    clipper.drawRect(x, y, width, height);
  }

  public static void fillPrimitive(int x, int y, int width, int height) {
    clipper.fillRect(x, y, width, height);
  }

  public static void drawImage(Font font, int x, int y) {
    clipper.drawImage(font, x, y, 0);
  }

  /**
   * Sets the clip rectangle on clipper, which getWidth, getHeight, getOffsetX and getOffsetY then
   * report.
   */
  public static void drawRegion(int x, int y, int width, int height) {
    clipper.setClip(x, y, width, height);
  }

  public static int getWidth() {
    return clipper.getClipWidth();
  }

  public static int getHeight() {
    return clipper.getClipHeight();
  }

  public static int getOffsetX() {
    return clipper.getClipX();
  }

  public static int getOffsetY() {
    return clipper.getClipY();
  }

  private static void drawImageRegion(Font font, int srcX, int srcY, int width, int height, int transform, int x, int y) {
    clipper.drawRegion(font, srcX, srcY, width, height, transform, x, y, 20);
  }

  /**
   * Only the hash of name selects the data. After the Font is built, a garbage collection is
   * requested and the thread pauses 10 ms.
   */
  private static Font loadFont(String name, String secondName) {
    short key = hashName(name);
    hashName(secondName);
    byte[] data;
    if ((data = loadByKey(key)) == null) {
      return null;
    }
    Font font = Loader.createFont(data, 0, data.length);
    System.gc();
    try {
      Thread.sleep(10L);
    } catch (Exception ex) {
    }
    return font;
  }
}
