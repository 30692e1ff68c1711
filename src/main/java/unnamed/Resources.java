/*
 * Static helpers and shared state for a text and menu layer. It provides array fill and search
 * utilities, 16.16 fixed-point maths, font loading, text composition into reused scratch buffers,
 * scrolling marquee text and a frame-driven menu state machine. init loads font images into
 * screenImages, and most draw and measure calls first select one of them by index. Text ids are
 * resolved through getSprite, which hands out one of ten reused buffers, so callers that keep a
 * result copy it. updateScene is the per-frame entry: it measures the frame delta, applies a
 * deferred nextState, routes input to an open overlay or to the current state's handler, ticks
 * timers and draws, while changeState sets up each state's panel and keys. initTables must run
 * before init, because enterScene fills the arrays it creates, and initMenuItems and loadScene
 * must run before updateScene, which reads the menu arrays, the arrow and cursor animators, and
 * pendingMenuMode, which otherwise starts at 0.
 */
package unnamed;

public final class Resources
{
	/**
	 * Nulls every element, walking from the last index down to 0.
	 */
	private static void clearSprites (final Scene[] array, final Scene scene) {
		int i = array.length;
		while (--i >= 0) {
			array[i] = null;
		}
	}
	
	public static final void clearObjects (final Actor[] array, final Actor actor) {
		int i = array.length;
		while (--i >= 0) {
			array[i] = null;
		}
	}
	
	/**
	 * Stores n truncated to a byte in every element, so 300 is stored as 44.
	 */
	public static final void fillBytes (final byte[] array, final int n) {
		int i = array.length;
		while (--i >= 0) {
			array[i] = (byte)n;
		}
	}
	
	/**
	 * Every element becomes n; enterScene passes -1 to mark all text-slot keys as empty, so the
	 * next drawSlotItem with a real id lays its text out again.
	 */
	public static final void fillShorts (final short[] array, final int n) {
		int i = array.length;
		while (--i >= 0) {
			array[i] = (short)n;
		}
	}
	
	public static final void fillInts (final int[] array, final int n) {
		int i = array.length;
		while (--i >= 0) {
			array[i] = n;
		}
	}
	
	/**
	 * Linear scan returning the first matching index, or -1 when nothing matches or the array is
	 * empty.
	 */
	public static final int indexOfInt (final int n, final int[] array) {
		final int n2 = n;
		for (int length = array.length, i = 0; i < length; ++i) {
			if (array[i] == n2) {
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Same search as indexOfShortFrom, starting at index 0.
	 */
	public static final int indexOfShort (final int n, final short[] array) {
		return indexOfShortFrom(n, array, 0);
	}
	
	/**
	 * Elements are sign-extended bytes, so n must be in -128..127 to be found; 200 never matches.
	 */
	public static final int indexOfByte (final int n, final byte[] array) {
		final int n2 = n;
		for (int length = array.length, i = 0; i < length; ++i) {
			if (array[i] == n2) {
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Null elements are skipped before equals is called, so a null entry never throws; the first
	 * element equal to actor wins.
	 */
	public static final int indexOfObject (final Actor actor, final Actor[] array) {
		final Actor actor2 = actor;
		for (int length = array.length, i = 0; i < length; ++i) {
			if (array[i] != null && array[i].equals(actor2)) {
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Scans from index n to the end. An n at or past the length returns -1 at once, and a negative
	 * n throws ArrayIndexOutOfBoundsException on the first read.
	 */
	public static final int indexOfShortFrom (final int i, final short[] array, final int n) {
		for (int length = array.length, n2 = n; n2 < length; ++n2) {
			if (array[n2] == i) {
				return n2;
			}
		}
		return -1;
	}
	
	/**
	 * Circular search for an element equal to exactly 2, starting at index n and wrapping once
	 * round the array: with length 5 and n = 3 it checks 3, 4, 0, 1, 2. n must not be negative,
	 * since the negative remainder would be used as an index. An empty array returns -1.
	 */
	public static final int findFlaggedShortFrom (final int i, final short[] array, final int n) {
		final int length = array.length;
		for (int n2 = n; n2 < length + n; ++n2) {
			final int n3 = n2 % array.length;
			if (array[n3] == 2) {
				return n3;
			}
		}
		return -1;
	}
	
	/**
	 * Returns the first index whose bit 0x2 is set, unlike findFlaggedShortFrom, which needs the
	 * value to be exactly 2.
	 */
	public static final int findFlaggedShort (final int n, final short[] array) {
		for (int length = array.length, i = 0; i < length; ++i) {
			if ((array[i] & 0x2) != 0x0) {
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * n is a zero-based rank among the non-zero elements; because of the short-circuit &&, the
	 * counter is only compared and bumped for non-zero bytes. For {0, 5, 0, 7} and n = 1 the
	 * result is 3, and a rank beyond the count gives -1.
	 */
	public static final int findNthNonZeroByte (final int n, final byte[] array, final int n2) {
		int n3 = 0;
		for (int length = array.length, i = 0; i < length; ++i) {
			if (array[i] != 0 && n3++ == n) {
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Same ranking scheme as findNthNonZeroByte, counting elements that share a bit with mask n2;
	 * a zero mask never matches and gives -1.
	 */
	public static final int findNthMaskedShort (final int n, final short[] array, final int n2) {
		int n3 = 0;
		for (int length = array.length, i = 0; i < length; ++i) {
			if ((array[i] & n2) != 0x0 && n3++ == n) {
				return i;
			}
		}
		return -1;
	}
	
	public static final int findNthMaskedInt (final int n, final int[] array, final int n2) {
		int n3 = 0;
		for (int length = array.length, i = 0; i < length; ++i) {
			if ((array[i] & n2) != 0x0 && n3++ == n) {
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Each byte is sign-extended before the comparison, so a b such as 200 counts nothing.
	 */
	public static final int countByteMatches (final int b, final byte[] array) {
		int n = 0;
		for (final byte b2 : array) {
			if (b2 == b) {
				++n;
			}
		}
		return n;
	}
	
	/**
	 * Counts elements sharing at least one bit with mask n; a zero mask gives 0.
	 */
	public static final int countMaskedInts (final int n, final int[] array) {
		int n2 = 0;
		for (final int n3 : array) {
			if ((n3 & n) != 0x0) {
				++n2;
			}
		}
		return n2;
	}
	
	/**
	 * The shorts are sign-extended before masking, so a mask with bits above 15 still matches
	 * negative elements: -1 matches mask 0x10000.
	 */
	public static final int countMaskedShorts (final int n, final short[] array) {
		int n2 = 0;
		for (final short n3 : array) {
			if ((n3 & n) != 0x0) {
				++n2;
			}
		}
		return n2;
	}
	
	public static int sign (final int n) {
		if (n > 0) {
			return 1;
		}
		return (n < 0) ? -1 : 0;
	}
	
	/**
	 * Argument order is value, lower bound, upper bound. min is applied before max, so when the
	 * lower bound exceeds the upper one the lower bound is returned. clamp(50, 2, 40) gives 40.
	 */
	public static int clamp (final int n, final int n2, final int a) {
		return Math.max(n2, Math.min(a, n));
	}
	
	// 16.16 fixed-point multiplication
	public static int mulFixed (final int n, final int n2) {
		// The product is formed in long and shifted back, so 131072 × 98304 (2.0 × 1.5) gives
		// 196608 without 32-bit overflow; the arithmetic shift rounds toward negative infinity.
		return (int)((long)n * n2 >> 16);
	}
	
	// 16.16 fixed-point division
	public static int divFixed (final int n, final int n2) {
		// n is widened before the shift so its high bits survive: 65536 / 131072 gives 32768. A
		// zero divisor throws ArithmeticException.
		return (int)(((long)n << 16) / n2);
	}
	
	/**
	 * The squares are summed in long and scaled back to 16.16 before the root is taken, and the
	 * sum is cast to int, so it must fit in 31 bits. For 196608 and 262144 the sum is 1638400, and
	 * the root comes out near 327680.
	 */
	public static int hypotFixed (final int n, final int n2) {
		final long n3 = n;
		final long n4 = n2;
		return sqrtFixed((int)(n3 * n3 + n4 * n4 >> 16));
	}
	
	/**
	 * Values above 205887 have whole multiples of 411775 removed, at least one; values below
	 * -205887 have them added. For 300000 the quotient is 0, so one period comes off and the
	 * result is -111775. Values within ±205887 pass through unchanged.
	 */
	public static int wrapAngle (int n) {
		if (n > 205887) {
			n -= Math.max(1, n / 411775) * 411775;
		}
		else if (n < -205887) {
			n += Math.max(1, -n / 411775) * 411775;
		}
		return n;
	}
	
	/**
	 * Maps a 16.16 input onto a decreasing output: 205887 at -65536 and below, 102944 at zero, 0
	 * at 65536 and above. The five inputs nearest each end come from the two offset tables. Beyond
	 * ±46661 the value is derived from the complementary input, the root of 1 - n², and otherwise
	 * a polynomial is used.
	 */
	private static int sinFixed (final int n) {
		if (n <= -65536) {
			return 205887;
		}
		if (n + 65535 < Resources.sinOffsetsLow.length) {
			return Resources.sinOffsetsLow[n + 65535];
		}
		if (n >= 65536) {
			return 0;
		}
		if (65535 - n < Resources.sinOffsetsHigh.length) {
			return Resources.sinOffsetsHigh[65535 - n];
		}
		final long n3 = n;
		final long n4 = n3 * n3;
		if (n > 46661) {
			// 4294967296 is 65536 squared, so after the rounded shift the argument is 1 - n² in
			// 16.16. For inputs past 46661 its root stays below 46661, so the recursion ends in
			// the polynomial branch.
			return 102944 - sinFixed(sqrtFixed((int)(4294967296L - n4 + 32768L >> 16)));
		}
		if (n < -46661) {
			return 102944 + sinFixed(sqrtFixed((int)(4294967296L - n4 + 32768L >> 16)));
		}
		// Polynomial series approximation near zero
		final int n5 = (int)(n4 + 32768L >> 16);
		final int i = -n;
		// fixed is n³ and fixed2 is n⁵, and fixed3 carries n⁷, each weighted by its own constant,
		// with n² taken from the rounded n5.
		final int fixed = mulFixed(n, n5);
		final int n6 = i - mulFixed(10923, fixed);
		final int fixed2 = mulFixed(fixed, n5);
		final int fixed3 = mulFixed(mulFixed(fixed2, n5), 2926);
		final int fixed4 = mulFixed(fixed2, 4915);
		final int n7 = n6 - fixed4 - fixed3;
		// The odd polynomial is subtracted from 102944, so input 0 gives exactly 102944 and
		// positive inputs give smaller results.
		return n7 + 102944;
	}
	
	/**
	 * With n equal to 0 the result is 0, or 205887 when n2 is negative. With n2 equal to 0 it is
	 * 102944, or -102944 when n is negative. Otherwise |n2| divided by the vector length goes
	 * through sinFixed to give a value in 0..102944, and the signs pick the quadrant.
	 */
	public static int atan2Fixed (final int n, final int n2) {
		if (n == 0) {
			if (n2 < 0) {
				return 205887;
			}
			return 0;
		}
		else if (n2 == 0) {
			if (n < 0) {
				return -102944;
			}
			return 102944;
		}
		else {
			final int hypotFixed = hypotFixed(n, n2);
			// When the length rounds to 0, the raw |n2| is used instead, which avoids a zero
			// divisor in divFixed.
			final int n3 = sinFixed((hypotFixed > 0) ? divFixed((n2 < 0) ? (-n2) : n2, hypotFixed) : ((n2 < 0) ? (-n2) : n2));
			// Both negative gives n3 - 205887, n negative alone gives -n3, and n2 negative alone
			// gives 205887 - n3, so results span -205887 to 205887.
			if (n < 0 && n2 < 0) {
				return n3 - 205887;
			}
			if (n < 0 && n2 > 0) {
				return -n3;
			}
			if (n > 0 && n2 < 0) {
				return 205887 - n3;
			}
			return n3;
		}
	}
	
	// Fixed-point square root: table lookup for small values, otherwise binary search
	private static int sqrtFixed (final int n) {
		// Negative input yields 0. Inputs below the 48-entry table length are looked up directly,
		// so 4 gives 512.
		if (n < 0) {
			return 0;
		}
		if (n < Resources.angleStepCount) {
			return Resources.angleSteps[n];
		}
		// Inputs below angleStepLimit (1755) are multiplied by 4 and inputs above 4194304 are
		// divided by 4, so the bisection works on a middle range. The root is halved or doubled at
		// the end to undo this, since the root of 4x is twice the root of x.
		int n2 = n;
		if (n < Resources.angleStepLimit) {
			n2 = n << 2;
		}
		else if (n > 4194304) {
			n2 = n >> 2;
		}
		int root;
		// Inputs within a few hundred of 65536 use (n2 + 65536) / 2 instead of searching, so 65800
		// gives 65668.
		if (n2 > 65200 && n2 < 65800) {
			root = (n2 + 65536 >> 1);
		}
		else {
			int initialUpper;
			// The upper bound is n2/8 + 131072, capped at 8388608, and the lower bound is
			// angleStepLimit. Thirteen halvings then close in on the point where root² stops
			// exceeding n2. For n = 262144 the bounds start at 1755 and 163840, so the final step
			// is about 20 units wide.
			if ((initialUpper = (n2 >> 3) + 131072) > 8388608) {
				initialUpper = 8388608;
			}
			int lower = Resources.angleStepLimit;
			int upper = initialUpper;
			root = (upper + lower >> 1);
			int n3 = 0;
			while (n3 < 13) {
				if (mulFixed(root, root) > n2) {
					upper = root;
				}
				else {
					lower = root;
				}
				root = (lower + upper >> 1);
				++n3;
			}
		}
		if (n < Resources.angleStepLimit) {
			root >>= 1;
		}
		else if (n > 4194304) {
			root <<= 1;
		}
		return root;
	}
	
	/**
	 * Smoothstep 3t² - 2t³ in 16.16 with t = (n3 - n) / (n2 - n). It gives 0 below the lower edge
	 * n and 65536 at or past the upper edge n2. At t = 32768 the result is 49152 - 16384 = 32768.
	 * When n2 equals n the division is never reached, because n3 is then either below n or at
	 * least n2.
	 */
	public static int smoothStep (final int n, final int n2, final int n3) {
		if (n3 < n) {
			return 0;
		}
		if (n3 >= n2) {
			return 65536;
		}
		final int fixed = divFixed(n3 - n, n2 - n);
		final int fixed2 = mulFixed(fixed, fixed);
		return fixed2 * 3 - 2 * mulFixed(fixed2, fixed);
	}
	
	/**
	 * Loads font images 0, 2 and 3 (slot 1 is loaded on demand by ensureImage1), decodes each with
	 * its matching resource into screenImages, enters the scene chosen by the lookup table, then
	 * caches two values per font.
	 */
	public static void init() {
		// headerId is the header count that loadScene uses to size headerBuffer and headerSprites.
		Resources.headerId = GameScreen.readCount(GameWorld.readResource("hdr"));
		final int rawValue;
		int lookupTableValue = rawValue = GameScreen.lookupTableValue(0 + Hud.sceneId);
		// A negative lookup result is entered as scene 0. Hud.sceneId is still set to the raw
		// value afterwards, because enterScene overwrites it.
		if (lookupTableValue < 0) {
			lookupTableValue = 0;
		}
		Resources.screenImages = new Object[4];
		Resources.fontImages = new Sprite[4];
		for (int i = 0; i < 4; ++i) {
			if (i != 1) {
				Resources.fontImages[i] = MinigameController.loadSpriteByName(Resources.fontImageNames[i], "");
			}
		}
		for (int j = 0; j < 4; ++j) {
			if (j != 1) {
				Resources.screenImages[j] = GameScreen.decodeObject(Resources.fontImages[j], GameWorld.readResource(Resources.fontResourceNames[j]));
			}
		}
		MinigameController.waitForGc();
		enterScene(lookupTableValue);
		Hud.sceneId = rawValue;
		Resources.slotAlphas = new byte[4];
		Resources.slotFlags = new byte[4];
		// Walks the slots from 3 down to 0, selecting each loaded image and storing Cache.getAlpha
		// and Cache.getWidth truncated to bytes. Slot 1 is still null here, so it keeps zeros.
		int k = 4;
		while (--k >= 0) {
			if (Resources.screenImages[k] != null) {
				GameScreen.drawObject(Resources.screenImages[k]);
				Resources.slotAlphas[k] = (byte)Cache.getAlpha();
				Resources.slotFlags[k] = (byte)Cache.getWidth();
			}
		}
	}
	
	/**
	 * Nulls font slots 2 and 3; only init allocates and fills them again, while slots 0 and 1 stay
	 * loaded.
	 */
	public static void releaseImages() {
		for (int i = 2; i < 4; ++i) {
			Resources.fontImages[i] = null;
			Resources.screenImages[i] = null;
		}
	}
	
	/**
	 * Loads font slot 1 on first use; repeat calls do nothing while screenImages[1] is set.
	 */
	public static void ensureImage1() {
		if (Resources.screenImages[1] == null) {
			Resources.fontImages[1] = MinigameController.loadSpriteByName(Resources.fontImageNames[1], "");
			Resources.screenImages[1] = GameScreen.decodeObject(Resources.fontImages[1], GameWorld.readResource(Resources.fontResourceNames[1]));
		}
	}
	
	/**
	 * Selects the scene's font and drops every cache keyed on text: slot and timer keys become -1
	 * and slot and timer sprites are nulled, so drawSlotItem and drawTimedSlot rebuild their text
	 * in the new font. slotKeys, slotKeys2 and slotSprites come from initTables and must already
	 * exist.
	 */
	private static void enterScene (final int sceneId) {
		Hud.sceneId = sceneId;
		Cache.selectFont(sceneId);
		Cache.setSpeed(1);
		fillShorts(Resources.slotKeys, -1);
		fillShorts(Resources.slotKeys2, -1);
		clearSprites(Resources.slotSprites, null);
		Resources.currentSprite = null;
		fillInts(Resources.timerKeys, -1);
		clearSprites(Resources.timerSprites, null);
	}
	
	/**
	 * An id of -1 draws nothing. Font n is passed to GameScreen.drawObject before drawing, as
	 * every measure and draw here does.
	 */
	public static void drawSprite (final int id, final int n, final int n2, final int n3, final int n4) {
		if (id != -1) {
			final Scene sprite = getSprite(id);
			GameScreen.drawObject(Resources.screenImages[n]);
			drawSpriteAt(sprite, n, n2, n3, n4);
		}
	}
	
	/**
	 * Anchor bit 0x2 is handled here rather than passed on: y moves up by half the difference of
	 * Cache.getWidth and Cache.getHeight, and the bit is replaced with 0x10, so anchor 6 becomes
	 * 20.
	 */
	public static void drawSpriteAt (final Scene scene, final int n, final int n2, final int n3, final int n4) {
		if (scene != null) {
			Cache.bind(Resources.screenImages[n]);
			int n5 = n3;
			int n6 = n4;
			if ((n4 & 0x2) != 0x0) {
				n5 -= Cache.getWidth() - Cache.getHeight() >> 1;
				n6 = ((n6 ^ 0x2) | 0x10);
			}
			Cache.drawSprite(scene, n2, n5, n6);
		}
	}
	
	public static int getAlphaValue() {
		return Resources.slotAlphas[0];
	}
	
	public static int getFlagValue() {
		return Resources.slotFlags[0];
	}
	
	/**
	 * Ids -12 to -3 return the stored scene spriteSlots[id + 12] itself. Every other id, -2 and -1
	 * included, fills the next of ten textBuffers in turn, through Cache.store with the current
	 * frame for ids up to 3 and Cache.put for larger ones. A returned buffer is therefore
	 * overwritten ten calls later, which is why loadItemInfo and drawSlotItem copy it.
	 */
	public static Scene getSprite (final int n) {
		if (n < -2) {
			return Resources.spriteSlots[n - -12];
		}
		final Scene scene = Resources.textBuffers[Resources.bufferIndex];
		Resources.bufferIndex = (Resources.bufferIndex + 1) % 10;
		if (n <= 3) {
			Cache.store(Cache.getFrame(), n, scene);
		}
		else {
			Cache.put(n, scene);
		}
		return scene;
	}
	
	/**
	 * Measures text id n in font n2; like any getSprite call it uses up one rotating buffer.
	 */
	public static int measureSprite (final int n, final int n2) {
		GameScreen.drawObject(Resources.screenImages[n2]);
		return Cache.measure(getSprite(n));
	}
	
	public static int measureText (final Scene scene, final int n) {
		GameScreen.drawObject(Resources.screenImages[n]);
		return Cache.measure(scene);
	}
	
	/**
	 * Stores text n2 followed by text n3 in the slot for id n (-12 to -3); the two lookups take
	 * separate rotating buffers, so neither overwrites the other.
	 */
	public static void setSpriteSlot (final int n, final int n2, final int n3) {
		final Scene sprite = getSprite(n2);
		Resources.spriteSlots[n - -12] = GameScreen.appendText(sprite, getSprite(n3));
	}
	
	/**
	 * The result always lands in spriteSlots[0], the slot for id -12, built from text 333 and the
	 * two texts. pairSlots is a shared two-element scratch array that the next call overwrites.
	 */
	public static void setPairSlot (final int n, final int n2, final int n3) {
		final Scene sprite = getSprite(333);
		Resources.pairSlots[0] = getSprite(n2);
		Resources.pairSlots[1] = getSprite(n3);
		Resources.spriteSlots[0] = GameScreen.joinText(sprite, Resources.pairSlots);
	}
	
	public static void setSlot (final int n, final int n2, final Scene scene) {
		final Scene sprite = getSprite(n2);
		Resources.spriteSlots[n - -12] = GameScreen.appendText(sprite, scene);
	}
	
	/**
	 * Writes spriteSlots[2], the slot for id -10, from text 134 and the two given scenes.
	 */
	public static void setSlotPair (final int n, final Scene scene, final Scene scene2) {
		final Scene sprite = getSprite(134);
		Resources.pairSlots[0] = scene;
		Resources.pairSlots[1] = scene2;
		Resources.spriteSlots[2] = GameScreen.joinText(sprite, Resources.pairSlots);
	}
	
	/**
	 * Writes spriteSlots[1], the slot for id -11, from text n2 and three scenes passed through the
	 * shared tripleSlots array.
	 */
	public static void setSlotTriple (final int n, final int n2, final Scene scene, final Scene scene2, final Scene scene3) {
		final Scene sprite = getSprite(n2);
		Resources.tripleSlots[0] = scene;
		Resources.tripleSlots[1] = scene2;
		Resources.tripleSlots[2] = scene3;
		Resources.spriteSlots[1] = GameScreen.joinText(sprite, Resources.tripleSlots);
	}
	
	/**
	 * Stores the scene itself in the slot for id n, which getSprite(n) then returns unchanged.
	 */
	public static void setSlotDirect (final int n, final Scene scene) {
		Resources.spriteSlots[n - -12] = scene;
	}
	
	/**
	 * Advances round the ring of 25 panelTextBuffers, empties the chosen one and makes it the
	 * target of the append methods; from index 24 it wraps to 0, and a buffer comes round again 25
	 * calls later.
	 */
	public static Scene nextTextBuffer() {
		if (++Resources.textBufferIndex >= 25) {
			Resources.textBufferIndex = 0;
		}
		(Resources.currentTextBuffer = Resources.panelTextBuffers[Resources.textBufferIndex]).setLength(0);
		return Resources.currentTextBuffer;
	}
	
	public static void appendSprite (final int n) {
		Resources.currentTextBuffer.append(getSprite(n));
	}
	
	public static void appendText (final Scene scene) {
		Resources.currentTextBuffer.append(scene);
	}
	
	/**
	 * Writes decimal digits straight into the current buffer, growing it one character at a time.
	 * Divisors run from 1000000000 down to 1, and digits are written only from the first non-zero
	 * one on, so -305 appends '-', '3', '0', '5'. Zero is handled first because the loop would
	 * write nothing for it.
	 */
	public static void appendInt (int n) {
		final int length = Resources.currentTextBuffer.length();
		if (n == 0) {
			Resources.currentTextBuffer.setLength(length + 1);
			Resources.currentTextBuffer.setCharAt(length, '0');
			return;
		}
		int n2 = length;
		if (n < 0) {
			Resources.currentTextBuffer.setLength(length + 1);
			Resources.currentTextBuffer.setCharAt(n2++, '-');
			n = -n;
		}
		int n3 = 0;
		int n4 = 1000000000;
		while (n4 > 0) {
			final int n5;
			if ((n5 = n / n4) != 0 || n3 != 0) {
				n3 = 1;
				Resources.currentTextBuffer.setLength(n2 + 1);
				Resources.currentTextBuffer.setCharAt(n2++, (char)(n5 + 48));
			}
			n -= n5 * n4;
			n4 /= 10;
		}
	}
	
	// Appends the number with a group separator after each thousands group
	public static void appendSignedInt (final int n) {
		// The caller's buffer and ring index are saved so the digits can be built in a separate
		// scratch buffer, where separators are inserted, and then appended to the caller's buffer.
		final int textBufferIndex = Resources.textBufferIndex;
		final Scene currentTextBuffer = Resources.currentTextBuffer;
		final Scene nextTextBuffer = nextTextBuffer();
		int abs = Math.abs(n);
		final int length = Resources.currentTextBuffer.length();
		if (abs == 0) {
			Resources.currentTextBuffer.setLength(length + 1);
			Resources.currentTextBuffer.setCharAt(length, '0');
		}
		else {
			int n2 = length;
			if (abs < 0) {
				Resources.currentTextBuffer.setLength(length + 1);
				Resources.currentTextBuffer.setCharAt(n2++, '-');
				abs = -abs;
			}
			int n3 = 0;
			int n4 = 1000000000;
			while (n4 > 0) {
				final int n5;
				if ((n5 = abs / n4) != 0 || n3 != 0) {
					n3 = 1;
					Resources.currentTextBuffer.setLength(n2 + 1);
					Resources.currentTextBuffer.setCharAt(n2++, (char)(n5 + 48));
					// After the digit at 1000000000, 1000000 or 1000 the separator text (id 12) is
					// appended, and n2 is re-read because that append moved the end of the buffer.
					// 1234567 yields 1, separator, 234, separator, 567.
					if (n4 == 1000000000 || n4 == 1000000 || n4 == 1000) {
						Resources.currentTextBuffer.append(getSprite(12));
						n2 = Resources.currentTextBuffer.length();
					}
				}
				abs -= n5 * n4;
				n4 /= 10;
			}
		}
		// The digits are wrapped by text 11, and the minus sign for negative n goes before that
		// wrapper rather than inside it.
		final Scene text = GameScreen.appendText(getSprite(11), nextTextBuffer);
		if (n < 0) {
			currentTextBuffer.append(GameScreen.textOf("-"));
		}
		currentTextBuffer.append(text);
		Resources.currentTextBuffer = currentTextBuffer;
		// Rolling the ring index back means the next nextTextBuffer call hands out the same
		// scratch buffer again.
		Resources.textBufferIndex = textBufferIndex;
	}
	
	/**
	 * Formats a count as MM:SS in five characters, using n/60 and n%60, so 125 gives 02:05.
	 */
	public static void appendTime (final int n) {
		final int minutes = n / 60;
		final int seconds = n % 60;
		final int length = Resources.currentTextBuffer.length();
		Resources.currentTextBuffer.setLength(length + 5);
		Resources.currentTextBuffer.setCharAt(length, (char)(48 + minutes / 10));
		Resources.currentTextBuffer.setCharAt(1 + length, (char)(48 + minutes % 10));
		Resources.currentTextBuffer.setCharAt(length + 2, ':');
		Resources.currentTextBuffer.setCharAt(length + 3, (char)(48 + seconds / 10));
		Resources.currentTextBuffer.setCharAt(length + 4, (char)(48 + seconds % 10));
	}
	
	/**
	 * Allocates headerItems (255 entries, count 0 at index 0), 20 slot layouts of 10 entries each
	 * with count 0, and the 20-entry slot key and sprite arrays; enterScene writes into these, so
	 * this must run before init.
	 */
	public static void initTables() {
		(Resources.headerItems = new short[255])[0] = 0;
		Resources.slotItems = new short[20][10];
		for (int i = 0; i < 20; ++i) {
			Resources.slotItems[i][0] = 0;
		}
		Resources.slotSprites = new Scene[20];
		Resources.slotKeys = new short[20];
		Resources.slotKeys2 = new short[20];
	}
	
	/**
	 * Builds the current header text for id n, adds dynamic parts for some ids, and lays it out to
	 * width n3 in headerItems, returning the entry count kept at index 0. An n of -1 returns 0 and
	 * leaves the previous text and layout in place.
	 */
	public static int loadItemInfo (final int n, final int n2, final int n3) {
		GameScreen.drawObject(Resources.screenImages[0]);
		if (n == -1) {
			return 0;
		}
		// Copied because getSprite's buffer is reused ten calls later, while currentSprite has to
		// last until drawItemText or drawHeaderItems runs.
		Resources.currentSprite = getSprite(n).copy();
		if (n == 71) {
			Resources.currentSprite = GameScreen.appendText(Resources.currentSprite, GameScreen.resolveString("MIDlet-Version"));
		}
		if (GameWorld.currentState == 0) {
			if (Game.hasFeatureA() && Hud.sceneKind == 59) {
				if (n == 826) {
					final Scene[] array = new Scene[2];
					array[0] = Hud.menu.getFirstSprite();
					array[1] = Hud.menu.getSecondSprite();
					Resources.currentSprite = GameScreen.joinText(Resources.currentSprite, array);
				}
				else if (n == 827) {
					Resources.currentSprite = GameScreen.appendText(Resources.currentSprite, Hud.menu.getFirstSprite());
				}
				else if (n == 828) {
					Resources.currentSprite = GameScreen.appendText(Resources.currentSprite, Hud.menu.getSecondSprite());
				}
			}
			if (Game.hasFeatureB()) {
				int n4;
				// With no platform object the id defaults to 8. Ids 8, 9, 11 and 12 select texts
				// 822, 823, 821 and 824; any other id leaves the text unchanged.
				if (MinigameController.platform != null) {
					n4 = MinigameController.platform.getPlatformId();
				}
				else {
					n4 = 8;
				}
				// Ids 733 and 734 join the text with the platform text and the current score,
				// while 738 to 743 append only the platform text.
				if (n == 733 || n == 734) {
					final Scene[] array2 = new Scene[2];
					array2[1] = GameScreen.intText(MinigameController.score);
					switch (n4) {
						case 8: {
							array2[0] = getSprite(822);
							Resources.currentSprite = GameScreen.joinText(Resources.currentSprite, array2);
							break;
						}
						case 9: {
							array2[0] = getSprite(823);
							Resources.currentSprite = GameScreen.joinText(Resources.currentSprite, array2);
							break;
						}
						case 11: {
							array2[0] = getSprite(821);
							Resources.currentSprite = GameScreen.joinText(Resources.currentSprite, array2);
							break;
						}
						case 12: {
							array2[0] = getSprite(824);
							Resources.currentSprite = GameScreen.joinText(Resources.currentSprite, array2);
							break;
						}
					}
				}
				else if (n == 738 || n == 739 || n == 740 || n == 741 || n == 742 || n == 743) {
					switch (n4) {
						case 8: {
							Resources.currentSprite = GameScreen.appendText(Resources.currentSprite, getSprite(822));
							break;
						}
						case 9: {
							Resources.currentSprite = GameScreen.appendText(Resources.currentSprite, getSprite(823));
							break;
						}
						case 11: {
							Resources.currentSprite = GameScreen.appendText(Resources.currentSprite, getSprite(821));
							break;
						}
						case 12: {
							Resources.currentSprite = GameScreen.appendText(Resources.currentSprite, getSprite(824));
							break;
						}
					}
				}
			}
		}
		// The returned array replaces headerItems, and its index 0 is the entry count returned.
		Resources.headerItems = GameScreen.layoutText(Resources.currentSprite, Resources.headerItems, n3);
		return Resources.headerItems[0];
	}
	
	public static int getHeaderLength() {
		return Resources.headerItems[0];
	}
	
	/**
	 * Centres the laid-out block vertically on n3: it starts half of count × Cache.getWidth()
	 * above it, so 3 entries at 12 start 18 above. n2 is the x position.
	 */
	public static void drawItemText (final int n, final int n2, final int n3) {
		final int n4 = n3 - (Cache.getWidth() * Resources.headerItems[0] >> 1);
		GameScreen.drawObject(Resources.screenImages[0]);
		GameScreen.drawText(Resources.currentSprite, Resources.headerItems, 1, Resources.headerItems[0], n2, n4, 17);
	}
	
	/**
	 * Draws at most n4 entries, starting after entry n3 of the current layout, at (n, n2). With 10
	 * entries, n3 = 8 and n4 = 5, only entries 9 and 10 are drawn.
	 */
	public static void drawHeaderItems (final int n, final int n2, final int n3, final int n4) {
		GameScreen.drawObject(Resources.screenImages[0]);
		GameScreen.drawText(Resources.currentSprite, Resources.headerItems, 1 + n3, Math.min(Resources.headerItems[0] - n3, n4), n, n2, 20);
	}
	
	/**
	 * Per-slot layout cache: slot n remembers the text id and wrap width it was laid out for, and
	 * copies and re-lays the text only when either changes, so repeat calls each frame skip
	 * getSprite and layoutText.
	 */
	public static void drawSlotItem (final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final int n7) {
		if (n2 != Resources.slotKeys[n] || n4 != Resources.slotKeys2[n]) {
			GameScreen.drawObject(Resources.screenImages[0]);
			Resources.slotKeys[n] = (short)n2;
			Resources.slotKeys2[n] = (short)n4;
			if (n2 != -1) {
				Resources.slotSprites[n] = getSprite(n2).copy();
				Resources.slotItems[n] = GameScreen.layoutText(Resources.slotSprites[n], Resources.slotItems[n], n4);
			}
			Resources.slotKeys[n] = (short)n2;
			Resources.slotKeys2[n] = (short)n4;
		}
		int n8 = n6;
		int n9 = n7;
		GameScreen.drawObject(Resources.screenImages[0]);
		// Anchor bit 0x2 centres the block vertically: y moves up by half of count ×
		// Cache.getWidth(), and the bit becomes 0x10, matching drawSpriteAt.
		if ((n7 & 0x2) > 0) {
			n8 -= Cache.getWidth() * Resources.slotItems[n][0] >> 1;
			n9 = ((n9 ^ 0x2) | 0x10);
		}
		GameScreen.drawText(Resources.slotSprites[n], Resources.slotItems[n], 1, Resources.slotItems[n][0], n5, n8, n9);
	}
	
	public static void drawCentered (final int n, final int n2, final int n3, final int n4) {
		drawFitText(getSprite(n), 0, n2, n3, n4, 17);
	}
	
	/**
	 * Text that fits width n4 is drawn centred at n2 + n4/2. Wider text is drawn left-anchored in
	 * a region narrowed through fillArc to n4 minus the width of text 7. The four saved translate
	 * and clip values are then passed back to fillArc, and text 7 is drawn with anchor 24 at the
	 * box's right edge.
	 */
	public static void drawFitText (final Scene scene, final int n, final int n2, final int n3, final int n4, final int n5) {
		if (measureText(scene, 0) <= n4) {
			drawSpriteAt(scene, 0, n2 + (n4 >> 1), n3, 17);
			return;
		}
		final int translateX = GameWorld.getTranslateX();
		final int translateY = GameWorld.getTranslateY();
		final int clipWidth = GameWorld.getClipWidth();
		final int clipHeight = GameWorld.getClipHeight();
		GameWorld.fillArc(n2, translateY, n4 - measureSprite(7, 0), clipHeight);
		drawSpriteAt(scene, 0, n2, n3, 20);
		GameWorld.fillArc(translateX, translateY, clipWidth, clipHeight);
		drawSprite(7, 0, n2 + n4, n3, 24);
	}
	
	/**
	 * The bound 22 matches the length of every timer array created in the static block.
	 */
	public static void clearSlots() {
		int i = 22;
		while (--i >= 0) {
			Resources.timerKeys[i] = -1;
			Resources.timerSprites[i] = null;
		}
	}
	
	/**
	 * Zeros the scroll state for indices 1 to n2 inclusive, so n2 must be at most 21; index 0,
	 * which drawWave uses, is left alone.
	 */
	public static void resetCounters (final int n, final int n2) {
		for (int i = 1; i < n2 + 1; ++i) {
			Resources.timerOffsets[i] = 0;
			Resources.timerElapsed[i] = 0;
		}
	}
	
	/**
	 * Points timer slot n at a raw scene: key -1 marks it as not coming from a text id, and the
	 * elapsed time restarts so scrolling waits the full delay again. Slots from 22 up are ignored.
	 */
	private static void setSlotTimer (final int n, final int n2, final Scene scene) {
		if (n < 22) {
			Resources.timerElapsed[n] = 0;
			Resources.timerKeys[n] = -1;
			Resources.timerSprites[n] = scene;
			if (scene != null) {
				Resources.timerWidths[n] = measureText(scene, 0);
				Resources.timerOffsets[n] = 0;
			}
		}
	}
	
	// Advances the scroll offset of every text slot after an initial delay
	public static void tickTimers (final int n) {
		// A slot counts as active when it has a text id or a scene. After 1500 units of elapsed
		// time the offset grows by 20 pixels per 1024 units. Once it reaches the text width plus a
		// 20-pixel gap, one full cycle comes off both values: for width 100 the cycle is 120,
		// reached at elapsed 7644, and subtracting 6144 returns elapsed to 1500 and the offset to
		// 0.
		final int[] timerKeys = Resources.timerKeys;
		final Scene[] timerSprites = Resources.timerSprites;
		int i = 22;
		while (--i >= 0) {
			if (timerKeys[i] >= 0 || timerSprites[i] != null) {
				Resources.timerElapsed[i] += n;
				if (Resources.timerElapsed[i] > 1500) {
					final long n2 = Resources.timerElapsed[i] - 1500;
					Resources.timerOffsets[i] = (int)(n2 * 20L >> 10);
					final int n3 = Resources.timerWidths[i] + 20;
					if (Resources.timerOffsets[i] >= n3) {
						final int[] timerOffsets = Resources.timerOffsets;
						final int n4 = i;
						timerOffsets[n4] -= n3;
						final int[] timerElapsed = Resources.timerElapsed;
						final int n5 = i;
						timerElapsed[n5] -= (n3 << 10) / 20;
					}
				}
			}
		}
	}
	
	/**
	 * Shows text id n2 in a box of width n6 at (n4, n5) using timer slot n. The slot restarts when
	 * the id or its measured width changes, for example after a font change. Text that fits
	 * honours anchor bits 0x1 and 0x8 by moving x to the box centre or right edge.
	 */
	public static void drawTimedSlot (final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final int n7) {
		if ((Resources.timerKeys[n] != n2 || Resources.timerWidths[n] != measureSprite(n2, 0)) && n < 22) {
			Resources.timerElapsed[n] = 0;
			Resources.timerKeys[n] = n2;
			Resources.timerSprites[n] = getSprite(n2);
			if (n2 != -1) {
				Resources.timerWidths[n] = measureSprite(n2, 0);
				Resources.timerOffsets[n] = 0;
			}
		}
		if (Resources.timerWidths[n] <= n6) {
			int n8 = n4;
			if ((n7 & 0x1) != 0x0) {
				n8 += n6 >> 1;
			}
			else if ((n7 & 0x8) != 0x0) {
				n8 += n6;
			}
			drawSprite(n2, 0, n8, n5, n7);
		}
		else {
			final int translateX = GameWorld.getTranslateX();
			final int translateY = GameWorld.getTranslateY();
			final int clipWidth = GameWorld.getClipWidth();
			final int clipHeight = GameWorld.getClipHeight();
			GameWorld.fillArc(n4, translateY, n6, clipHeight);
			// Bits 0x1 and 0x8 are cleared and 0x4 set so both copies are left-anchored. The
			// second copy follows the first at its width plus 20, which keeps the loop seamless
			// when tickTimers wraps the offset.
			final int n9 = n7 & 0xFFFFFFF6;
			drawSprite(n2, 0, n4 - Resources.timerOffsets[n], n5, n9 | 0x4);
			drawSprite(n2, 0, n4 - Resources.timerOffsets[n] + Resources.timerWidths[n] + 20, n5, n9 | 0x4);
			GameWorld.fillArc(translateX, translateY, clipWidth, clipHeight);
		}
	}
	
	/**
	 * Marquee for a scene rather than a text id, in slot n. The slot is reset whenever it is empty
	 * or the scene's width differs from the stored one. Text within width n5 is centred; wider
	 * text scrolls in a clipped box as in drawTimedSlot.
	 */
	public static void drawPulse (final int n, final Scene scene, final int n2, final int n3, final int n4, final int n5, final int n6) {
		if (Resources.timerSprites[n] != null && !Resources.timerSprites[n].equals(scene) && Resources.timerWidths[n] != measureText(scene, 0)) {
			setSlotTimer(n, 0, scene);
		}
		if (Resources.timerSprites[n] == null || Resources.timerWidths[n] != measureText(scene, 0)) {
			setSlotTimer(n, 0, scene);
		}
		if (Resources.timerWidths[n] <= n5) {
			drawSpriteAt(scene, 0, n3 + (n5 >> 1), n4, 17);
		}
		else {
			final int translateX = GameWorld.getTranslateX();
			final int translateY = GameWorld.getTranslateY();
			final int clipWidth = GameWorld.getClipWidth();
			final int clipHeight = GameWorld.getClipHeight();
			GameWorld.fillArc(n3, translateY, n5, clipHeight);
			drawSpriteAt(scene, 0, n3 - Resources.timerOffsets[n], n4, 20);
			drawSpriteAt(scene, 0, n3 - Resources.timerOffsets[n] + Resources.timerWidths[n] + 20, n4, 20);
			GameWorld.fillArc(translateX, translateY, clipWidth, clipHeight);
		}
	}
	
	// Draws the text glyph by glyph, lifting the glyphs inside a moving window along a cosine curve
	public static void drawWave (final int n, final int n2, final int n3, final int n4, final int n5, final int n6) {
		// A new text id resets slot 0 with elapsed already at 1500, so the wave starts moving
		// without the usual delay.
		if (Resources.timerKeys[0] != n2) {
			setSlotTimer(0, 0, Cache.put(n2, null));
			Resources.timerKeys[0] = n2;
			Resources.timerElapsed[0] = 1500;
		}
		final Scene scene = Resources.timerSprites[0];
		final int width = measureText(scene, 0);
		// The line is centred on x = 88 and drawn one character at a time through a one-character
		// scratch buffer, so each glyph can get its own y.
		final int n7 = 88 - (width >> 1);
		final Scene nextTextBuffer = nextTextBuffer();
		nextTextBuffer.setLength(1);
		final int length = scene.length();
		int waveStart;
		// The wave front runs at twice the scroll offset and restarts from 0 once it passes the
		// width plus 20.
		if ((waveStart = Resources.timerOffsets[0] << 1) > width + 20) {
			Resources.timerElapsed[0] = 1500;
			Resources.timerOffsets[0] = 0;
			waveStart = 0;
		}
		// Glyphs whose x offset lies from 30 to 10 pixels behind the front, a 20-pixel window, are
		// lifted; all others sit on baseline y n5.
		final int n9 = waveStart - 10 - 20;
		final int n11 = n9 + 20;
		int n10 = 0;
		for (int i = 0; i < length; ++i) {
			nextTextBuffer.setCharAt(0, scene.charAt(i));
			if (n10 >= n9 && n10 <= n11) {
				// Position in the window maps linearly onto an angle from -205887 to 205888:
				// 411775 times the fraction (n10 - n9)/20, minus 205887.
				final int angle = mulFixed(411775, divFixed(n10 - n9 << 16, 1310720)) - 205887;
				// The phase is split into a two-bit quadrant and a 16-bit fraction. Quadrant bit 0
				// mirrors the fraction and flips the sign, and bit 1 flips the sign again.
				final int phase = mulFixed(((angle >= 0) ? 1 : -1) * angle << 1, 20861) & 0x3FFFF;
				final int quadrant = phase >> 16 & 0x3;
				int fraction = phase & 0xFFFF;
				int n16 = 1;
				if ((quadrant & 0x1) != 0x0) {
					n16 = -1;
					fraction = 65536 - fraction;
				}
				if ((quadrant & 0x2) != 0x0) {
					n16 = -n16;
				}
				// fixed3 is the folded fraction scaled by 205887 and halved. The terms built from
				// its square start at 1 << 18, and the signed sum is divided by 4, scaled to 6
				// pixels and subtracted from y along with a further 6.
				final int fixed3 = mulFixed(fraction, 205887) >> 1;
				final int fixed5 = 1 << 18;
				final int fixed4 = mulFixed(fixed3, fixed3);
				final int n18 = fixed4 << 1;
				final int n20 = fixed5 - n18;
				final int n19 = mulFixed(mulFixed(fixed4, n18), 5461);
				final int n21 = n20 + n19;
				final int fixed6 = mulFixed(mulFixed(fixed4, n19), 2185);
				drawSpriteAt(nextTextBuffer, 0, n7 + n10, n5 - (((n21 - fixed6 + mulFixed(mulFixed(fixed4, fixed6), 1170)) * n16 >> 2) * 6 >> 16) - 6, 6);
			}
			else {
				drawSpriteAt(nextTextBuffer, 0, n7 + n10, n5, 6);
			}
			// Each glyph's measured width advances the offset, so proportional glyphs keep the
			// spacing of the full text.
			n10 += measureText(nextTextBuffer, 0);
		}
	}
	
	/**
	 * Sets up a scene: fresh arrow and cursor animators, the frame clock and, on the first call
	 * only, the header list with one entry and one created scene per header id. Requests 4 and 5
	 * enter that state at once, with 6 stored in sceneState. Any other request starts in loading
	 * state 1, which enters sceneState when its steps finish; a request of -1 stands for 7.
	 */
	public static void loadScene (final int n) {
		MinigameController.waitForGc();
		Resources.upArrowSprite = new DrawOp();
		Resources.downArrowSprite = new DrawOp();
		(Resources.cursor = new DrawOp()).reset();
		Resources.lastFrameTime = GameScreen.currentTime();
		GameScreen.initLayout();
		Hud.clearMenu();
		if (Resources.headerBuffer == null) {
			final short[] array = Resources.headerBuffer = new short[Resources.headerId + 5];
			Hud.fill(array, 3, Resources.menuFlags);
			final Scene[] headerSprites = Resources.headerSprites = new Scene[Resources.headerId + 1];
			for (int i = 0; i < Resources.headerId; ++i) {
				Hud.addItem(array, i);
				headerSprites[i] = Cache.create(i, 0, null);
			}
			final int selectedSlot;
			// Index 2 of these item arrays holds the selection, and entries are read from index 5
			// onward, as handleMenuInput and handleSelect do.
			if ((selectedSlot = Hud.getSelectedSlot()) != -1) {
				array[2] = (short)selectedSlot;
			}
		}
		Resources.sceneState = ((n == -1) ? 7 : n);
		if (n == 4 || n == 5) {
			Resources.sceneState = 6;
			changeState(n);
		}
		else {
			changeState(1);
		}
		Resources.subState = 0;
		MinigameController.requestGc();
		Game.pendingLoad = null;
	}
	
	/**
	 * Runs one frame: measure the delta, handle input, tick, then draw. Only one of these handles
	 * input per frame: loading, a deferred state change, the menu overlay, or the state's own
	 * input.
	 */
	public static void updateScene() {
		Resources.menuMode = -1;
		Game.tickCounter = 0;
		final long currentTime;
		Resources.frameDelta = (int)((currentTime = GameScreen.currentTime()) - Resources.lastFrameTime);
		Resources.lastFrameTime = currentTime;
		// Deltas are capped at 150, so after a stall animations and scrolls advance by at most
		// that much.
		if (Resources.frameDelta > 150) {
			Resources.frameDelta = 150;
		}
		if (Resources.currentState == 1) {
			// Input is discarded while loading.
			GameScreen.clearKeys();
		}
		else if (Resources.nextState != 0) {
			// Transitions requested through nextState during a frame take effect at the start of
			// the next frame, before any input is read.
			changeState(Resources.nextState);
			Resources.nextState = 0;
		}
		else if (Resources.pendingMenuMode != -1) {
			if (Resources.pendingMenuMode == 6) {
				handleSelect();
			}
			else {
				handleMenuInput();
			}
			// When the overlay has closed, the current state is entered again so that its panel
			// and soft keys are set once more.
			if (Resources.pendingMenuMode == -1) {
				changeState(Resources.currentState);
			}
		}
		else {
			switch (Resources.currentState) {
				case 6: {
					GameWorld.checkTimeout();
					break;
				}
				case 7: {
					if (GameScreen.isDown(1) || Hud.isBusy()) {
						// The chosen command sits at index 5 plus the selection stored at index 2.
						final int n = 5 + Resources.menuCommands[2];
						switch (Resources.menuCommands[n]) {
							case 33: {
								Hud.loadAll();
								// Command 33 loads the saved data, reads the three option flags
								// from fields 6, 8 and 2, and opens the editor (state 10) with a
								// one-letter title holding hexDigits[0].
								Resources.flagOptionA = (Hud.saveData.getField(0, 6) != 0);
								Resources.flagOptionB = (Hud.saveData.getField(0, 8) != 0);
								Resources.flagOptionC = isFlagSet(Hud.saveData.getField(0, 2));
								Resources.selectedIndex = 0;
								changeState(10);
								showPanel(false);
								(Resources.titleText = new Scene(8)).setLength(1);
								Resources.titleText.setCharAt(0, Resources.hexDigits[0]);
								break;
							}
							case 34: {
								Hud.clear();
								GameWorld.requestState(0, -1);
								break;
							}
							case 40: {
								changeState(8);
								break;
							}
							case 23: {
								changeState(19);
								break;
							}
							case 41: {
								setMenuMode(0);
								break;
							}
							case 42: {
								setMenuMode(3);
								break;
							}
							case 43: {
								GameScreen.setRightKeyAt(71, 43, true);
								setMenuMode(5);
								break;
							}
							case 44: {
								GameWorld.requestState(2, 0);
								break;
							}
						}
					}
					else if (Hud.hasPendingTransition()) {
						changeState(19);
					}
					else {
						Hud.updateMenu(Resources.menuCommands);
					}
					break;
				}
				case 8: {
					GameScreen.updateSelection();
					if (Hud.hasPendingTransition()) {
						changeState(7);
						break;
					}
					break;
				}
				case 4: {
					handleSelect();
					break;
				}
				case 5: {
					// Without confirm, key 4096 with non-zero volume clears Cleaner.flag; confirm
					// or Hud.isBusy sets it instead. Either way nextState becomes 1.
					if (!GameScreen.isDown(1) && !Hud.isBusy()) {
						if (GameScreen.isDown(4096) && Hud.volume != 0) {
							Cleaner.flag = false;
							Resources.nextState = 1;
							break;
						}
						break;
					}
					else {
						Cleaner.flag = true;
						Resources.nextState = 1;
						break;
					}
				}
				case 17: {
					if (!GameScreen.isDown(1) && !Hud.isBusy()) {
						if (Hud.hasPendingTransition()) {
							changeState(10);
							break;
						}
						break;
					}
					else {
						changeState(7);
						break;
					}
				}
				case 19: {
					if (!GameScreen.isDown(1) && !Hud.isBusy()) {
						if (Hud.hasPendingTransition()) {
							changeState(7);
							break;
						}
						break;
					}
					else {
						changeState(3);
						break;
					}
				}
				case 18: {
					if (!GameScreen.isDown(1) && !Hud.isBusy()) {
						if (Hud.hasPendingTransition()) {
							changeState(13);
							break;
						}
						break;
					}
					else {
						Hud.slots[0] = Resources.titleText;
						Hud.finish();
						Hud.clear();
						GameWorld.requestState(0, -1);
						break;
					}
				}
				case 10: {
					if (Hud.hasPendingTransition()) {
						changeState(17);
						break;
					}
					if (Hud.isBusy()) {
						// While Hud.isBusy reports true, state 11 follows on the next frame.
						Resources.nextState = 11;
						break;
					}
					if (GameScreen.isDown(32) && Resources.listIndex > 0) {
						Resources.upArrowSprite.setItem(280, 16);
						moveCursor(Resources.listIndex - 1, -1);
						break;
					}
					if (GameScreen.isDown(64) && Resources.listIndex < Resources.listEntryKinds.length - 1) {
						Resources.downArrowSprite.setItem(278, 16);
						moveCursor(Resources.listIndex + 1, 1);
						break;
					}
					// Entry 578 cycles through saved records with keys 8 and 16, wrapping at both
					// ends. Other entries step currentEntry within minEntry..maxEntry and refresh
					// the option panel.
					if (Resources.listEntryKinds[Resources.listIndex] == 578) {
						if (GameScreen.isDown(8)) {
							selectEntry(Resources.currentEntry - 1);
							GameScreen.updateLeftBar();
							break;
						}
						if (GameScreen.isDown(16)) {
							selectEntry(Resources.currentEntry + 1);
							GameScreen.updateRightBar();
							break;
						}
						break;
					}
					else if (GameScreen.isDown(8) && Resources.currentEntry > Resources.minEntry) {
						setCurrentIndex(Resources.currentEntry - 1, false);
						GameScreen.updateLeftBar();
						showPanel(false);
						break;
					}
					else {
						if (GameScreen.isDown(16) && Resources.currentEntry < Resources.maxEntry) {
							setCurrentIndex(Resources.currentEntry + 1, false);
							GameScreen.updateRightBar();
							showPanel(false);
							break;
						}
						break;
					}
				}
				case 11: {
					GameScreen.updateSelection();
					// Key 4 or Hud flag 4 goes back to state 10. Key 2 moves on to 12, and key 1
					// without 2048 stores the highlighted index as the selection.
					if (!Hud.hasFlag(4) && !GameScreen.isDown(4)) {
						if (Hud.wasPressed(2)) {
							changeState(12);
							break;
						}
						if (GameScreen.isDown(1) && !GameScreen.isDown(2048)) {
							Hud.saveData.setSelected(GameScreen.getSelectedIndex());
							Hud.setPanel(4, 2);
							break;
						}
						break;
					}
					else {
						changeState(10);
						break;
					}
				}
				case 12: {
					GameScreen.updateSelection();
					if (!Hud.hasFlag(4) && !GameScreen.isDown(4)) {
						if (Hud.wasPressed(2)) {
							changeState(13);
							break;
						}
						if (GameScreen.isDown(1) && !GameScreen.isDown(2048)) {
							final int selectedIndex = GameScreen.getSelectedIndex();
							// Toggles membership of the highlighted index in the save data list,
							// then updates the panel.
							if (Hud.saveData.findIndex(0, selectedIndex) == -1) {
								Hud.saveData.addItem(selectedIndex);
							}
							else {
								Hud.saveData.removeItem(selectedIndex);
							}
							Hud.setPanel(4, (5 == Hud.saveData.getLastKind()) ? 2 : 0);
							break;
						}
						break;
					}
					else {
						changeState(11);
						break;
					}
				}
				// Title editing. Key 4 steps back a letter, and returns to state 12 from the first
				// letter once its value is 0. Key 8 moves left, 17 moves right up to index 7
				// starting at value 0, and 32 and 64 raise and lower the value. A pending Hud
				// transition also returns to 12, while Hud.isBusy with a non-zero item index goes
				// to state 18.
				case 13: {
					boolean b = false;
					if (Hud.isBusy()) {
						if (Hud.getItemIndex() != 0) {
							changeState(18);
						}
					}
					else if (GameScreen.isDown(4)) {
						final int selectedIndex2 = Resources.selectedIndex;
						if (!(b = (selectedIndex2 == 0 && Resources.selectedValue == 0))) {
							if (Resources.selectedIndex != 0) {
								--Resources.selectedIndex;
							}
							Resources.selectedValue = Hud.getValue(Resources.selectedIndex);
							if (Resources.selectedIndex == 0 && selectedIndex2 == 0) {
								Hud.setValue(Resources.selectedValue = 0, 0);
							}
							Hud.setSlot(Resources.selectedIndex + 1);
						}
					}
					else if (!Hud.hasPendingTransition()) {
						if (GameScreen.isDown(8)) {
							if (Resources.selectedIndex != 0) {
								--Resources.selectedIndex;
							}
							Resources.selectedValue = Hud.getValue(Resources.selectedIndex);
							Hud.setSlot(Resources.selectedIndex + 1);
						}
						else if (GameScreen.isDown(17)) {
							if (Resources.selectedIndex < 7) {
								Resources.selectedValue = 0;
								++Resources.selectedIndex;
							}
							Hud.setValue(Resources.selectedIndex, Resources.selectedValue);
						}
						else if (GameScreen.isDown(32)) {
							Hud.setValue(Resources.selectedIndex, ++Resources.selectedValue);
						}
						else if (GameScreen.isDown(64)) {
							Hud.setValue(Resources.selectedIndex, --Resources.selectedValue);
						}
					}
					else {
						b = true;
					}
					if (b) {
						changeState(12);
						break;
					}
					break;
				}
			}
		}
		Hud.tick(Resources.frameDelta);
		final int n2 = Resources.frameDelta;
		if (Resources.currentState == 1) {
			GameScreen.tickTimer(n2);
			// Loading takes at least three frames: build the command menu, wait until
			// Hud.isDone(4), then enter sceneState.
			switch (Resources.subState) {
				case 0: {
					Resources.menuCommands = new short[15];
					setupItems();
					++Resources.subState;
					Hud.reset();
					break;
				}
				case 1: {
					if (Hud.isDone(4)) {
						++Resources.subState;
					}
					break;
				}
				case 2: {
					changeState(Resources.sceneState);
					break;
				}
			}
		}
		else {
			tickTimers(n2);
			if (Resources.currentState != 5 && Resources.currentState != 4 && Cleaner.flag && Hud.mode != 1) {
				Hud.setMode(1);
			}
			switch (Resources.currentState) {
				case 10: {
					setPanelEntry(n2, false);
					Resources.upArrowSprite.select(n2);
					if (!Resources.upArrowSprite.isActive()) {
						Resources.upArrowSprite.setItem(281, 20);
					}
					Resources.downArrowSprite.select(n2);
					if (!Resources.downArrowSprite.isActive()) {
						Resources.downArrowSprite.setItem(279, 20);
					}
					GameScreen.updateBars(n2);
					Resources.listScrollX = GameScreen.approach(Resources.listScrollX, Resources.listScrollTarget, n2, 8);
					Resources.listScrollY = GameScreen.approach(Resources.listScrollY, Resources.listScrollYTarget, n2, 8);
					// Scroll positions are 16.16 and snap to their target once within 32768 (half
					// a pixel), which ends the approach.
					if (Math.abs(Resources.listScrollX - Resources.listScrollTarget) < 32768) {
						Resources.listScrollX = Resources.listScrollTarget;
					}
					if (Math.abs(Resources.listScrollY - Resources.listScrollYTarget) < 32768) {
						Resources.listScrollY = Resources.listScrollYTarget;
					}
					break;
				}
				case 11: {
					setPanelEntry(n2, true);
					break;
				}
				case 6: {
					GameWorld.addTicks(n2);
					break;
				}
				case 13: {
					Resources.blinkCounter += n2;
					break;
				}
				case 12: {
					setPanelEntry(n2, true);
					tickTimers(n2);
					break;
				}
			}
		}
		// Drawing follows the same priority as input: an open overlay draws over the header, and
		// mode 6 shows the header list.
		if (Resources.pendingMenuMode != -1) {
			if (Resources.pendingMenuMode == 6) {
				if (Resources.currentState == 4) {
					GameWorld.drawScreen(77);
				}
				else {
					GameWorld.drawHeader();
				}
				drawFrame();
			}
			else {
				GameWorld.drawHeader();
				releaseMenu();
				Hud.refresh();
			}
		}
		else {
			switch (Resources.currentState) {
				case 1: {
					GameScreen.drawFrame(false);
					break;
				}
				case 4: {
					GameWorld.drawScreen(77);
					drawFrame();
					break;
				}
				case 5: {
					GameWorld.drawScreen(77);
					GameScreen.showFirstPanel();
					Hud.refresh();
					break;
				}
				case 6: {
					GameWorld.drawHud();
					break;
				}
				case 7: {
					GameWorld.drawHeader();
					GameWorld.drawMenu();
					break;
				}
				case 8: {
					GameScreen.initSoftKeys(3);
					Hud.refresh();
					break;
				}
				case 17: {
					drawMainPanel();
					GameScreen.showFirstPanel();
					Hud.refresh();
					break;
				}
				case 10: {
					drawMainPanel();
					break;
				}
				case 11: {
					GameScreen.drawSection(18);
					drawCursor(176, 193, true);
					Hud.refresh();
					break;
				}
				case 13: {
					drawStatus();
					break;
				}
				case 12: {
					GameScreen.drawSection(19);
					drawCursor(176, 193, true);
					Hud.refresh();
					break;
				}
				case 18: {
					drawStatus();
					GameScreen.showFirstPanel();
					Hud.refresh();
					break;
				}
				case 19: {
					GameWorld.drawHeader();
					GameWorld.drawMenu();
					GameScreen.showFirstPanel();
					Hud.refresh();
					break;
				}
			}
		}
		MinigameController.shutdown();
	}
	
	public static int getLastSlot() {
		return Resources.menuFlags;
	}
	
	/**
	 * Builds the three option menus. menuItemsB is sized array[0] + 5 and copied before items 3
	 * and 67 are added, so those two reach only menuItemsA. Setting pendingMenuMode to -1 marks
	 * that no overlay is open.
	 */
	public static void initMenuItems() {
		Resources.menuFlags = 13;
		final short[] array = new short[12];
		Hud.fill(array, 41, Resources.menuFlags);
		Hud.addItem(array, 61);
		Hud.addItem(array, 63);
		Hud.addItem(array, 64);
		Hud.addItem(array, 65);
		Hud.copyItems(Resources.menuItemsB = new short[array[0] + 5], array);
		Hud.addItem(array, 3);
		Hud.addItem(array, 67);
		Resources.menuItemsA = array;
		final short[] array2 = new short[15];
		Hud.fill(array2, 42, Resources.menuFlags);
		Hud.addItem(array2, 72);
		Hud.addItem(array2, 85);
		Hud.addItem(array2, 89);
		Hud.addItem(array2, 87);
		Resources.menuItemsC = array2;
		Resources.pendingMenuMode = -1;
	}
	
	/**
	 * Opens overlay mode n. Modes 0, 1 and 3 show item lists, 2 uses panel 512/256 and returns to
	 * mode 0, 4 and 5 are sliders where 4 returns to 3, and 6 is the header list with the current
	 * frame preselected. Any other value, such as -1, closes the overlay, because pendingMenuMode
	 * takes n. The list selection is reset to 0 only when no overlay was open.
	 */
	public static void setMenuMode (final int n) {
		short[] activeMenuItems = null;
		int activeMenuReturn = -1;
		int flag = 4;
		int n2 = 16;
		GameScreen.scrollPos = 0;
		switch (n) {
			case 0: {
				activeMenuItems = Resources.menuItemsA;
				break;
			}
			case 1: {
				activeMenuItems = Resources.menuItemsB;
				break;
			}
			case 3: {
				activeMenuItems = Resources.menuItemsC;
				break;
			}
			case 2: {
				flag = 512;
				n2 = 256;
				activeMenuReturn = 0;
				GameScreen.setLeftKey(68, 67);
				break;
			}
			case 4: {
				n2 = 0;
				activeMenuReturn = 3;
				break;
			}
			case 5: {
				n2 = 0;
				break;
			}
			case 6: {
				flag = 32768;
				n2 = 16384;
				Resources.headerBuffer[2] = (short)Cache.getFrame();
				break;
			}
		}
		if (Resources.pendingMenuMode == -1 && activeMenuItems != null) {
			activeMenuItems[2] = 0;
		}
		Resources.activeMenuItems = activeMenuItems;
		Resources.activeMenuReturn = activeMenuReturn;
		Hud.setPanel(flag, n2);
		Resources.pendingMenuMode = n;
	}
	
	public static void releaseMenu() {
		switch (Resources.pendingMenuMode) {
			case 0: {
				GameScreen.drawItems(Resources.menuItemsA, 1);
				break;
			}
			case 1: {
				GameScreen.drawItems(Resources.menuItemsB, 1);
				break;
			}
			case 3: {
				GameScreen.drawItems(Resources.menuItemsC, 1);
				break;
			}
			case 4:
			case 5: {
				GameScreen.showSecondPanel();
				break;
			}
			case 2: {
				GameScreen.showFirstPanel();
				break;
			}
		}
	}
	
	/**
	 * Input for the open overlay. A confirmed item found in keyCodesB sets the right key from the
	 * keyCodesA entry at the same position and opens slider mode 4; menuItemsC's items 72, 85, 89
	 * and 87 all take this path, so back returns them to mode 3. Keys are cleared afterwards so
	 * the same press is not handled twice. Back, or a pending transition, goes to
	 * activeMenuReturn, where -1 closes.
	 */
	public static void handleMenuInput() {
		if (Resources.pendingMenuMode == 4 || Resources.pendingMenuMode == 5) {
			GameScreen.scrollSlider();
		}
		else if (Resources.pendingMenuMode == 2 && Hud.isBusy()) {
			Hud.resetSlots();
			Hud.resetValues();
			Hud.updateVisuals();
			Hud.loadAll();
			Hud.saveAll();
			setupItems();
			setMenuMode(-1);
		}
		if (Resources.activeMenuItems != null) {
			if (GameScreen.isDown(1) || Hud.isBusy()) {
				final short n = Resources.activeMenuItems[5 + Resources.activeMenuItems[2]];
				int n2 = 0;
				final int length = Resources.keyCodesB.length;
				while (true) {
					if (n2 < length) {
						if (n == Resources.keyCodesB[n2]) {
							GameScreen.setRightKeyAt(Resources.keyCodesA[n2], Resources.keyCodesB[n2], true);
							setMenuMode(4);
							break;
						}
						++n2;
					}
					else {
						switch (n) {
							case 61: {
								// Item 61 toggles Cleaner.flag. Switching it on calls
								// Cleaner.clean, then sets Hud mode 1 when GameWorld is in state
								// 1, or calls Cleaner.run(0, 1) otherwise.
								if (!Cleaner.flag) {
									Cleaner.flag = true;
									Cleaner.clean();
									if (GameWorld.currentState == 1) {
										Hud.setMode(1);
										break;
									}
									Cleaner.run(0, 1);
									break;
								}
								else {
									Hud.setMode(-1);
									Cleaner.flag = false;
									break;
								}
							}
							case 64: {
								Hud.lights = !Hud.lights;
								Hud.updateVisuals();
								break;
							}
							case 63: {
								Hud.vibrate = !Hud.vibrate;
								Hud.updateVisuals();
								break;
							}
							case 65: {
								Hud.invert = !Hud.invert;
								Hud.updateVisuals();
								break;
							}
							case 3: {
								setMenuMode(6);
								break;
							}
							case 67: {
								setMenuMode(2);
								break;
							}
						}
						break;
					}
				}
				GameScreen.clearKeys();
				GameScreen.flushKeys();
			}
			else {
				Hud.updateMenu(Resources.activeMenuItems);
			}
		}
		if (GameScreen.isDown(4) || Hud.hasPendingTransition()) {
			setMenuMode(Resources.activeMenuReturn);
		}
	}
	
	public static void resetMenuState() {
		Hud.select(3076, -1);
		Hud.setMode(-1);
	}
	
	/**
	 * The index wraps: with 3 records, -1 becomes 2 and 3 becomes 0. The record's first ten bytes
	 * go to fields 0 to 9, and bytes 10 and 11 equal to 0 turn options A and B on.
	 */
	private static void selectEntry (final int n) {
		final int entryCount = Hud.saveData.getSlotCount();
		int n2;
		if (n < 0) {
			n2 = entryCount - 1;
		}
		else if (n >= entryCount) {
			n2 = 0;
		}
		else {
			n2 = n;
		}
		Resources.currentEntry = n2;
		final byte[] record = Hud.saveData.getRecord(Resources.currentEntry);
		for (int i = 0; i < 10; ++i) {
			Hud.saveData.setField(i, record[i]);
		}
		Resources.flagOptionA = (record[10] == 0);
		Resources.flagOptionB = (record[11] == 0);
		showPanel(false);
	}
	
	/**
	 * Per-state setup on entry: soft keys, Hud panel and list state. The previous state decides
	 * whether states 13 and 10 keep their position.
	 */
	public static void changeState (final int currentState) {
		new StringBuffer().append("SceneMenu.stateTransition: ").append(currentState).toString();
		final int currentState2 = Resources.currentState;
		Resources.currentState = currentState;
		switch (Resources.currentState) {
			case 1: {
				Hud.setPanel(0, 0);
				break;
			}
			case 19: {
				GameScreen.setLeftKey(50, 23);
				Hud.setPanel(512, 256);
				break;
			}
			case 18: {
				GameScreen.setLeftKey(39, 33);
				Hud.setPanel(512, 256);
				break;
			}
			case 13: {
				// Coming back from 18 keeps the cursor; otherwise editing starts on the title's
				// last letter with value 0.
				if (currentState2 != 18) {
					Resources.selectedIndex = Resources.titleText.length() - 1;
					Resources.blinkCounter = 0;
					Resources.selectedValue = 0;
				}
				Hud.setPanel(4, (Hud.getItemIndex() != 0) ? 2 : 0);
				break;
			}
			case 8: {
				GameScreen.resetList();
				Hud.setPanel(4, 0);
				break;
			}
			case 17: {
				GameScreen.setLeftKey(38, 37);
				Hud.setPanel(512, 256);
				break;
			}
			case 12: {
				GameScreen.setListState(17, 15, 0);
				setupPanelKind(true);
				loadItemInfo(599, 0, GameScreen.buttonY);
				Hud.setPanel(4, (5 == Hud.saveData.getLastKind()) ? 2 : 0);
				break;
			}
			case 2: {
				break;
			}
			case 3: {
				GameWorld.requestState(-1, 0);
				break;
			}
			case 4: {
				Hud.setPanel(0, 16384);
				break;
			}
			case 5: {
				Hud.setPanel(512, 256);
				GameScreen.setLeftKey(60, 61);
				break;
			}
			case 6: {
				Hud.setMode(1);
				Hud.setLayer(2);
				Hud.setPanel(0, 0);
				GameWorld.startGame();
				break;
			}
			case 7: {
				if (GameWorld.screenState != 18) {
					GameWorld.screenState = 18;
					GameWorld.stopGame();
					Hud.select(2, 0);
				}
				Hud.setPanel(0, 16);
				break;
			}
			case 11: {
				GameScreen.setListState(Hud.saveData.getEntryCount(), 15, 0);
				setupPanelKind(true);
				loadItemInfo(591, 0, GameScreen.buttonY);
				Hud.setPanel(4, Hud.saveData.getSelected() != -1 ? 2 : 0);
				break;
			}
			case 10: {
				Resources.upArrowSprite.setItem(281, 20);
				Resources.downArrowSprite.setItem(279, 20);
				// Returning from 11 or 17 keeps the list position, and from 11 the cursor
				// animation is also reset. Any other entry moves to entry 0 and snaps the scroll.
				if (currentState2 == 11 || currentState2 == 17) {
					if (currentState2 == 11) {
						setupPanelKind(false);
					}
				}
				else {
					moveCursor(0, 0);
				}
				Hud.setPanel(4, 2);
				break;
			}
		}
	}
	
	/**
	 * Command menu rows in order, with 34 and 44 only when Hud.hasExtra or GameWorld.initMenu
	 * returns true; state 7 in updateScene dispatches on these ids.
	 */
	private static void setupItems() {
		Hud.fill(Resources.menuCommands, 31, Resources.menuFlags);
		Hud.addItem(Resources.menuCommands, 33);
		if (Hud.hasExtra()) {
			Hud.addItem(Resources.menuCommands, 34);
		}
		if (GameWorld.initMenu()) {
			Hud.addItem(Resources.menuCommands, 44);
		}
		Hud.addItem(Resources.menuCommands, 40);
		Hud.addItem(Resources.menuCommands, 41);
		Hud.addItem(Resources.menuCommands, 42);
		Hud.addItem(Resources.menuCommands, 43);
		Hud.addItem(Resources.menuCommands, 23);
	}
	
	private static void drawFrame() {
		GameScreen.drawItemsWithText(Resources.headerBuffer, 1, Resources.headerSprites);
		Hud.refresh();
	}
	
	/**
	 * Header list input. Confirm enters the highlighted scene and either returns to overlay mode 0
	 * or, outside the overlay, leaves through state 5. Moving the highlight previews its font, and
	 * back in overlay mode 6 restores the font of Hud's selected slot.
	 */
	private static void handleSelect() {
		// Selection before this frame's movement, so a change can be detected.
		final short n = Resources.headerBuffer[2];
		if (!GameScreen.isDown(1) && !Hud.isBusy()) {
			if (Hud.hasPendingTransition()) {
				if (Resources.pendingMenuMode == 6) {
					Cache.selectFont(Hud.getSelectedSlot());
					setMenuMode(0);
				}
			}
			else {
				Hud.updateMenu(Resources.headerBuffer);
				final short n2;
				if ((n2 = Resources.headerBuffer[2]) != n) {
					Cache.selectFont(n2);
				}
			}
		}
		else {
			enterScene(n);
			Hud.updateVisuals();
			if (Resources.pendingMenuMode == 6) {
				setMenuMode(0);
			}
			else {
				Resources.nextState = 5;
			}
		}
	}
	
	/**
	 * With b set, (n, n2) is shifted by the cursor tile's anchor so that the anchor lands there.
	 * The animator's current offset is added before drawing panelKind with frame field 2; a
	 * non-zero field 8 adds overlay tile 308 or 312, depending on the anchor id.
	 */
	private static void drawCursor (int n, int n2, final boolean b) {
		final int anchor = Resources.cursor.anchor;
		if (b) {
			GameWorld.getAnchor(Resources.tempPoint, anchor, 0, 1);
			n -= Resources.tempPoint[0];
			n2 -= Resources.tempPoint[1];
		}
		Resources.cursor.moveTo(n, n2);
		Resources.cursor.apply(Resources.tempPoint, 0);
		final int field = Hud.saveData.getField(0, 2);
		GameWorld.drawTile(Resources.panelKind, field, n + Resources.tempPoint[0], n2 + Resources.tempPoint[1]);
		if (Hud.saveData.getField(0, 8) != 0) {
			GameWorld.drawTile((anchor == 307) ? 308 : 312, 0, n, n2);
		}
	}
	
	/**
	 * A zero field 0 picks cursor item 311 and panel 315; otherwise 307 and 310 are used.
	 */
	private static void setupPanelKind (final boolean b) {
		int item;
		int panelKind;
		if (Hud.saveData.getField(0, 0) == 0) {
			if (b) {
				item = 311;
				panelKind = 315;
			}
			else {
				item = 311;
				panelKind = 315;
			}
		}
		else {
			item = 307;
			panelKind = 310;
		}
		Resources.cursor.setItem(item, 4);
		Resources.panelKind = panelKind;
	}
	
	/**
	 * Restarts the cursor animation once it has finished, then advances it by n.
	 */
	private static void setPanelEntry (final int n, final boolean b) {
		if (!Resources.cursor.isActive()) {
			setupPanelKind(b);
		}
		Resources.cursor.select(n);
	}
	
	private static void showPanel (final boolean b) {
		setupPanelKind(false);
		Hud.menu.fill(0, Resources.optionValues, Resources.optionLabels);
		final int n = (Hud.saveData.getField(0, 0) == 0) ? 2048 : 1024;
		Hud.select(3072, -1);
		Hud.setOptions(n, Resources.optionValues, Resources.optionLabels, 0);
	}
	
	/**
	 * Height of the detail box: at least 4 rows, or one more than the longest wrapped entry, at
	 * GameScreen.rowHeight each plus 8. Text wraps to n3 - 23, so five wrapped lines give 6 rows,
	 * 8 + 6 × rowHeight. With b false the box, heading 577 and the selected entry are also drawn.
	 */
	public static int computeListHeight (final boolean b, final int n, final int n2, final int n3) {
		final int n4 = n3 - 8 - 15;
		int lineCount = 4;
		int n5 = 8 + 4 * GameScreen.rowHeight;
		for (int i = 0; i < Hud.saveData.getEntryCount(); ++i) {
			final short[] array = new short[10];
			final short[] layoutText = GameScreen.layoutText(getSprite(Hud.saveData.entryAt(i)), array, n4);
			if (layoutText[0] + 1 > lineCount) {
				lineCount = layoutText[0] + 1;
				n5 = 8 + lineCount * GameScreen.rowHeight;
			}
		}
		if (!b) {
			GameScreen.drawFrameBox(n, n2, n3, n5);
			final int n7 = n + 4;
			final int n6 = n2 + 4;
			drawSprite(577, 0, n7, n6, 20);
			drawSlotItem(0, Hud.saveData.entryAt(GameScreen.getSelectedIndex()), 0, n4, n7, n6 + GameScreen.rowHeight, 20);
		}
		return n5;
	}
	
	// Fills the area with horizontal bands, one per palette entry
	private static void drawBars (final boolean b, final int[] array, final int n, final int y, final int n2, final int n3) {
		// Band height is computed in 16.16 and each boundary rounded, so bands differ by at most
		// one pixel and end exactly at n3: 193 over 15 bands gives boundaries 13, 26, and so on up
		// to 193.
		final int length = array.length;
		final int n4 = (n3 << 16) / length;
		int n5 = 0;
		for (int i = 0; i < length; ++i) {
			GameWorld.setColorFromPalette(array[i]);
			final int n6 = (i + 1) * n4 + 32768 >> 16;
			GameWorld.fillRectangle(n, y + n5, n2, n6 - n5);
			n5 = n6;
		}
	}
	
	private static void drawBackground (final int n, final int n2) {
		// mulFixed(17902, 193) is 52, so the 15 right-panel bands fill the whole 176 × 193 area,
		// and the 9 bottom bands then repaint its lowest 52 rows from y 141.
		final int fixed = mulFixed(17902, 193);
		final int n3 = 193 - fixed;
		drawBars(false, Resources.rightPanelIds, 0, 0, 176, 193);
		drawBars(false, Resources.bottomPanelIds, 0, n3, 176, fixed);
	}
	
	/**
	 * Moves the editor list to entry listIndex, coming from direction n (-1, 1, or 0 for a jump).
	 * Disabled entries are skipped by one more step in that direction, and n = 0 never skips. The
	 * scroll target centres the entry, clamped between 2 and the offset that shows the last row at
	 * the bottom, and n = 0 snaps instead of easing. The entry kind then picks the tiles, the save
	 * field and value list it edits, and the allowed range.
	 */
	private static void moveCursor (int listIndex, final int n) {
		if (!Resources.flagOptionA && Resources.listEntryKinds[listIndex] == 586) {
			listIndex += n;
		}
		if (!Resources.flagOptionB && Resources.listEntryKinds[listIndex] == 589) {
			listIndex += n;
		}
		if (!Resources.flagOptionC && Resources.listEntryKinds[listIndex] == 583) {
			listIndex += n;
		}
		// n3 is the viewport height between the top and bottom tiles, n4 the row count and n5 the
		// row height.
		final int n3 = 193 - (GameWorld.getTileHeight(299, 0) << 1);
		final int n4 = GameWorld.getTileCount(287);
		final int n5 = GameWorld.getTileHeight(288, 0);
		final int clamp = clamp((n3 >> 1) + 2 - n5 * listIndex - (n5 >> 1), n3 - 2 - n5 * n4, 2);
		Resources.listScrollTarget = clamp << 16;
		if (n == 0) {
			Resources.listScrollX = clamp << 16;
		}
		Resources.listIndex = listIndex;
		int n6 = 81;
		int n7 = 81;
		int selectedFieldIndex = -1;
		int selectedValueIndex = -1;
		int select = 0;
		switch (Resources.listEntryKinds[listIndex]) {
			case 579: {
				n6 = 290;
				n7 = 291;
				selectedFieldIndex = 0;
				break;
			}
			case 580: {
				selectedValueIndex = 0;
				selectedFieldIndex = 1;
				break;
			}
			case 581: {
				if (Hud.saveData.getField(0, 0) == 1) {
					n6 = 293;
					n7 = 294;
				}
				else {
					n6 = 296;
					n7 = 297;
				}
				selectedFieldIndex = 2;
				break;
			}
			case 582: {
				selectedValueIndex = 1;
				selectedFieldIndex = 3;
				break;
			}
			case 583: {
				selectedValueIndex = 2;
				selectedFieldIndex = 4;
				break;
			}
			case 584: {
				selectedValueIndex = 3;
				selectedFieldIndex = 5;
				break;
			}
			case 585: {
				n6 = 304;
				n7 = 305;
				Resources.currentEntry = (Resources.flagOptionA ? 0 : 1);
				break;
			}
			case 586: {
				selectedValueIndex = 4;
				selectedFieldIndex = 6;
				// Kinds 586 and 589 start at index 1, so value 0 cannot be chosen for them.
				select = 1;
				break;
			}
			case 587: {
				selectedValueIndex = 5;
				selectedFieldIndex = 7;
				break;
			}
			case 588: {
				n6 = 301;
				n7 = 302;
				Resources.currentEntry = (Resources.flagOptionB ? 0 : 1);
				break;
			}
			case 589: {
				selectedValueIndex = 6;
				selectedFieldIndex = 8;
				select = 1;
				break;
			}
			case 590: {
				selectedValueIndex = 7;
				selectedFieldIndex = 9;
				break;
			}
		}
		Resources.selectedFieldIndex = selectedFieldIndex;
		Resources.selectedValueIndex = selectedValueIndex;
		final int listTitleId = 289;
		final int n8 = n7;
		Resources.listTitleId = listTitleId;
		Resources.listItemIdA = n6;
		Resources.listItemIdB = n8;
		Resources.minEntry = select;
		// maxEntry is the last index of the entry's code list, or of its tile frames when it has
		// no list.
		if (selectedValueIndex != -1) {
			Resources.maxEntry = Hud.menu.getCodes(selectedValueIndex).length - 1;
		}
		else {
			Resources.maxEntry = GameWorld.getTileCount(n6) - 1;
		}
		if (selectedFieldIndex != -1) {
			setCurrentIndex(Hud.saveData.getField(0, selectedFieldIndex), true);
		}
		else {
			setCurrentIndex(Resources.currentEntry, true);
		}
	}
	
	/**
	 * Bit n is tested against mask 0xC000D, moved to the upper half when field 0 is zero. With
	 * field 0 non-zero, n of 0, 2 or 3 gives true and 1 gives false; with field 0 zero, only n of
	 * 2 or 3 gives true.
	 */
	private static boolean isFlagSet (final int n) {
		int n2 = 1 << n;
		if (Hud.saveData.getField(0, 0) == 0) {
			n2 <<= 16;
		}
		if ((n2 & 0xC000D) != 0x0) {
			return true;
		}
		return false;
	}
	
	/**
	 * Stores the new value in the edited save field, keeps the on/off entries 585 and 588 in step
	 * with their flags and count fields, and recomputes option C when field 2 may have changed.
	 * The horizontal scroll target centres the entry within the title slot's width, and b snaps
	 * the scroll there.
	 */
	private static void setCurrentIndex (final int currentEntry, final boolean b) {
		Resources.currentEntry = currentEntry;
		if (Resources.selectedFieldIndex != -1) {
			Hud.saveData.setField(Resources.selectedFieldIndex, currentEntry);
		}
		final int n;
		if ((n = Resources.listEntryKinds[Resources.listIndex]) == 585) {
			int field;
			// Value 0 turns option A on and sets field 6 to field 5 + 1; value 1 turns it off and
			// sets field 6 to 0.
			if (currentEntry == 0) {
				Resources.flagOptionA = true;
				field = Hud.saveData.getField(0, 5) + 1;
			}
			else {
				Resources.flagOptionA = false;
				field = 0;
			}
			Hud.saveData.setField(6, field);
		}
		else if (n == 588) {
			int field2;
			if (currentEntry == 0) {
				Resources.flagOptionB = true;
				field2 = Hud.saveData.getField(0, 7) + 1;
			}
			else {
				Resources.flagOptionB = false;
				field2 = 0;
			}
			Hud.saveData.setField(8, field2);
		}
		else if (n == 579 || n == 581) {
			Resources.flagOptionC = isFlagSet(Hud.saveData.getField(0, 2));
		}
		GameWorld.getSlot(Resources.tempPoint, 289, 0, 0);
		final int n2 = Resources.tempPoint[2];
		final int n3 = Resources.maxEntry - Resources.minEntry + 1;
		final int n5 = GameWorld.getTileHeight(283, 0);
		final int min = Math.min(n3 * n5, n2);
		final int clamp = clamp((min >> 1) - n5 * currentEntry - (n5 >> 1) + (n2 - min), min - n5 * n3 + (n2 - min >> 1), 0);
		Resources.listScrollYTarget = clamp << 16;
		if (b) {
			Resources.listScrollY = clamp << 16;
		}
	}
	
	/**
	 * Draws the editor: background bands, frame lines, the list of entry kinds clipped to the
	 * viewport, the cursor preview, the current entry's title and its value strip.
	 */
	private static void drawMainPanel() {
		drawBackground(0, 0);
		final int tileHeight;
		final int n = tileHeight = GameWorld.getTileHeight(299, 0);
		int n2 = 0 + GameWorld.getTileWidth(299, 0);
		final int n3 = n2 + 4;
		final int n4 = n;
		n2 -= 4;
		final int n5 = 193 - (tileHeight << 1);
		final int n6 = n3 + 178 >> 1;
		final int fixed = mulFixed(17902, 193);
		final int n7 = 193 - (fixed >> 1);
		final int translateX = GameWorld.getTranslateX();
		final int translateY = GameWorld.getTranslateY();
		final int clipWidth = GameWorld.getClipWidth();
		final int clipHeight = GameWorld.getClipHeight();
		GameWorld.setColorFromPalette(60);
		GameWorld.fillRectangle(2, 0, 1, 193);
		GameWorld.fillRectangle(n3 + 2 - 1, 0, 1, 193);
		GameWorld.setColorFromPalette(77);
		GameWorld.fillRectangle(3, 0, 1, 193);
		GameWorld.fillRectangle(n3 + 2 - 2, 0, 1, 193);
		GameWorld.setColorFromPalette(76);
		GameWorld.fillRectangle(4, tileHeight, 2, n5);
		GameWorld.fillRectangle(n3 + 2 - 2 - 2, tileHeight, 2, n5);
		drawBars(false, Resources.leftPanelIds, 6, n4, n2, n5);
		GameWorld.drawTile(299, 0, 4, 0);
		GameWorld.drawTile(298, 0, 4, 193);
		final int n8 = 6 + (n2 >> 1);
		final int n9 = GameWorld.getTileCount(287);
		final int n10 = GameWorld.getTileHeight(288, 0);
		final int n11 = GameWorld.getTileWidth(281, 0);
		final int n12 = tileHeight - GameWorld.getTileHeight(281, 0) >> 1;
		final int n13 = 193 - n12;
		final int n14 = 2 + (n3 - n11 >> 1) + (n11 >> 1);
		// Arrows are positioned only when there are rows above or below the current one.
		if (Resources.listIndex > 0) {
			Resources.upArrowSprite.moveTo(n14, n12);
		}
		if (Resources.listIndex < n9 - 1) {
			Resources.downArrowSprite.moveTo(n14, n13);
		}
		GameWorld.fillArc(6, n4, n2, n5);
		// Rows start at the viewport top plus the integer part of the 16.16 vertical scroll held
		// in listScrollX.
		int n15 = n4 + (Resources.listScrollX >> 16);
		for (int i = 0; i < n9; ++i) {
			int n16 = (i == Resources.listIndex) ? 288 : 287;
			int n17 = i;
			// Disabled entries draw their own tile (286, 285 or 284) at frame 0 instead of the row
			// tile.
			if (Resources.listEntryKinds[i] == 586 && !Resources.flagOptionA) {
				n16 = 286;
				n17 = 0;
			}
			if (Resources.listEntryKinds[i] == 589 && !Resources.flagOptionB) {
				n16 = 285;
				n17 = 0;
			}
			if (Resources.listEntryKinds[i] == 583 && !Resources.flagOptionC) {
				n16 = 284;
				n17 = 0;
			}
			GameWorld.drawTile(n16, n17, n8, n15);
			n15 += n10;
		}
		GameWorld.fillArc(translateX, translateY, clipWidth, clipHeight);
		final int cursorOffset = mulFixed(12179, fixed);
		GameWorld.drawTile(306, 0, n6, n7 + cursorOffset);
		drawCursor(n6, n7 + cursorOffset, false);
		final short n18 = Resources.listEntryKinds[Resources.listIndex];
		GameScreen.drawCenteredTitle(n3 + 2 + 4, 176 - n3 - 2 - 8, 574, n18);
		final int listTitleId;
		if ((listTitleId = Resources.listTitleId) == 81) {
			Hud.refresh();
			return;
		}
		// The value strip sits at y 44 plus 12179/65536 of the space down to the bottom band.
		final int titleY = 44 + mulFixed(193 - fixed - 44, 12179);
		GameWorld.drawTile(listTitleId, 0, n6, titleY);
		GameWorld.getSlot(Resources.tempPoint, listTitleId, 0, 0);
		final int selectedValueIndex = Resources.selectedValueIndex;
		final boolean b = selectedValueIndex != -1;
		final int n19 = n6 + Resources.tempPoint[0];
		final int n20 = titleY + Resources.tempPoint[1];
		final int n21 = Resources.tempPoint[2];
		final int n22 = Resources.tempPoint[3];
		final int n23 = n20 + (n22 >> 1);
		final int tileWidth2 = GameWorld.getTileWidth(283, 0);
		GameWorld.fillArc(n19, n20, n21, n22);
		int n24 = n23;
		// Swatch lists start at the horizontal scroll offset; tile lists add half a tile width.
		int n25 = n19 + (Resources.listScrollY >> 16) + (b ? 0 : (tileWidth2 >> 1));
		for (int j = Resources.minEntry; j <= Resources.maxEntry; ++j) {
			if (b) {
				// Colour swatch with frame, body and highlight
				final byte[] codes = Hud.menu.getCodes(selectedValueIndex);
				final int[] iconSet = Hud.menu.getIconSet(codes[j]);
				final boolean b2 = j == Resources.currentEntry;
				GameWorld.getSlot(Resources.tempPoint, 282, 0, 0);
				final int n26 = n25 + Resources.tempPoint[0];
				final int n27 = n24 + Resources.tempPoint[1];
				final int n28 = Resources.tempPoint[2];
				if (b2) {
					GameWorld.setColorFromPalette(76);
					GameWorld.fillRectangle(n26 - 3, n27 - 3, n28 + 6, n28 + 6);
					GameWorld.setColorFromPalette(77);
					GameWorld.fillRectangle(n26 - 2, n27 - 2, n28 + 6 - 2, n28 + 6 - 2);
				}
				// The body band is 80% of the inner size, plus one pixel when the size is odd, and
				// the top band is 30%, at least 1 when the inner size exceeds 2. Size 10 gives
				// inner 8, body 6, top 2; size 9 gives inner 7, body 6, top 2.
				final boolean b3 = n28 % 2 == 0;
				final int n29 = n28 - 2;
				int n30 = n29 * 80 / 100;
				int n31;
				if ((n31 = n29 * 30 / 100) == 0 && n29 > 2) {
					n31 = 1;
				}
				if (!b3) {
					++n30;
				}
				GameWorld.drawFrame(60);
				GameWorld.fillRectangle(n26 - 1, n27 - 1, n28 + 2, n28 + 2);
				GameWorld.drawFrame(iconSet[1]);
				GameWorld.fillRectangle(n26, n27, n28, n28);
				GameWorld.drawFrame(iconSet[2]);
				GameWorld.fillRectangle(n26 + 1, n27 + 1, n29, n30);
				if (n31 > 0) {
					GameWorld.drawFrame(iconSet[3]);
					GameWorld.fillRectangle(n26 + 1, n27 + 1, n29, n31);
				}
			}
			else {
				GameWorld.drawTile((j == Resources.currentEntry) ? Resources.listItemIdA : Resources.listItemIdB, j, n25, n24);
			}
			n25 += tileWidth2;
		}
		GameWorld.fillArc(translateX, translateY, clipWidth, clipHeight);
		// Left and right markers appear only when the value can move that way, or always for entry
		// 578, whose records wrap.
		if (Resources.currentEntry > Resources.minEntry || n18 == 578) {
			GameWorld.getAnchor(Resources.tempPoint, listTitleId, 0, 0);
			GameScreen.leftBar.moveTo(n6 + Resources.tempPoint[0], titleY + Resources.tempPoint[1]);
		}
		if (Resources.currentEntry < Resources.maxEntry || n18 == 578) {
			GameWorld.getAnchor(Resources.tempPoint, listTitleId, 0, 1);
			GameScreen.rightBar.moveTo(n6 + Resources.tempPoint[0], titleY + Resources.tempPoint[1]);
		}
		Hud.refresh();
	}
	
	/**
	 * Screen for states 13 and 18: the title centred in 140 pixels from x 18, a blinking
	 * underline, the selected item slot and five item entries in a framed box.
	 */
	private static void drawStatus() {
		drawBackground(0, 0);
		final int n = GameScreen.itemHeight * 6 + 6 + 25;
		GameScreen.drawCenteredTitle(18, 140, 601, -1);
		final int n3 = 193 - n + 4;
		final Scene titleText;
		final int n5 = 18 + (140 - measureText(titleText = Resources.titleText, 0) >> 1);
		final int n6 = Resources.slotFlags[0] - 2;
		drawSpriteAt(titleText, 0, n5, 28, 20);
		// Blinking underline below the selected letter
		int selectedIndex = -1;
		// The underline shows while blinkCounter / 750 is odd, so 800 shows it and 1600 hides it.
		if (Resources.blinkCounter / 750 % 2 == 1) {
			selectedIndex = Resources.selectedIndex;
		}
		if (selectedIndex != -1) {
			int measureText = n5;
			int n7 = 5;
			if (titleText != null) {
				measureText = n5 + Cache.measureChar(titleText, 0, selectedIndex);
				// At the position Hud.getItemIndex() reports, the underline keeps its default
				// width of 5; elsewhere it spans the selected glyph.
				if (selectedIndex != Hud.getItemIndex()) {
					n7 = Cache.measureChar(titleText, selectedIndex, 1);
				}
			}
			final int n8 = n6 + 28;
			GameWorld.setColorFromPalette(0);
			GameWorld.fillRectangle(measureText, n8, n7, 1);
		}
		GameScreen.drawItemSlot(18, n3, 140, n, Hud.saveData.getItemCode(Hud.saveData.getSelected()), 1);
		final int n9 = n3 + 21;
		GameScreen.drawFrameBox(21, n9, 134, GameScreen.itemHeight * 5 + 6);
		int n10 = n9 + 3 + 1;
		for (int i = 0; i < 5; ++i) {
			drawSprite(Hud.saveData.getItemId(Hud.saveData.entryIndex(0, i)), 0, 88, n10, 17);
			n10 += GameScreen.itemHeight;
		}
		Hud.refresh();
	}
	
	/**
	 * Draws 15-pixel rows from the scroll offset until height n4 or the item count runs out, with
	 * texts centred in width n3. The stored selection is highlighted with palette 75 and the
	 * cursor row with 82, which wins when both apply.
	 */
	public static void drawSaveList (final int n, final int n2, final int n3, final int n4) {
		final int n5 = n + (n3 >> 1);
		int i = n2;
		int n6;
		int selectedIndex;
		for (n6 = GameScreen.getScrollOffset(), selectedIndex = GameScreen.getSelectedIndex(); i < n2 + n4 && n6 < GameScreen.getItemCount(); ++n6) {
			final short itemCode = Hud.saveData.getItemCode(n6);
			int n7 = -1;
			if (n6 == Hud.saveData.getSelected()) {
				n7 = 75;
			}
			if (n6 == selectedIndex) {
				n7 = 82;
			}
			if (n7 != -1) {
				GameScreen.drawHighlight(n, i, n3, 15, n2 + n4, n7, n6);
			}
			drawSprite(itemCode, 0, n5, i + 3, 17);
			i += 15;
			GameScreen.drawMarker(n, i, n3);
		}
	}
	
	/**
	 * Same row layout as drawSaveList, but rows that are members of the save data list get palette
	 * 75.
	 */
	public static void drawDetailList (final int n, final int n2, final int n3, final int n4) {
		final int n5 = n + (n3 >> 1);
		int i = n2;
		int n6;
		int selectedIndex;
		for (n6 = GameScreen.getScrollOffset(), selectedIndex = GameScreen.getSelectedIndex(); i < n2 + n4 && n6 < GameScreen.getItemCount(); ++n6) {
			final short itemId = Hud.saveData.getItemId(n6);
			int n7 = -1;
			if (Hud.saveData.findIndex(0, n6) != -1) {
				n7 = 75;
			}
			if (n6 == selectedIndex) {
				n7 = 82;
			}
			if (n7 != -1) {
				GameScreen.drawHighlight(n, i, n3, 15, n2 + n4, n7, n6);
			}
			drawSprite(itemId, 0, n5, i + 3, 17);
			i += 15;
			GameScreen.drawMarker(n, i, n3);
		}
	}
	
	/**
	 * A zero seed makes nextRandomValue repeat the same sequence from its start.
	 */
	public static final void resetRandomSeed() {
		Resources.randomSeed = 0L;
	}
	
	// 48-bit linear congruential generator, returns the top 8 bits
	public static final int nextRandomValue() {
		// Only bits 40 to 47 of the state are returned, so values run from 0 to 255; from seed 0
		// the state becomes 11 and the first value is 0.
		return (int)((Resources.randomSeed = ((Resources.randomSeed * 25214903917L + 11L) & 0xFFFFFFFFFFFFL)) >>> 40);
	}
	
	/**
	 * Results for the five inputs just above -65536; sinOffsetsHigh covers the five just below
	 * 65536.
	 */
	private static final int[] sinOffsetsLow;
	private static final int[] sinOffsetsHigh;
	/**
	 * Direct sqrtFixed results for inputs 0 to 47.
	 */
	private static final int[] angleSteps;
	private static final int angleStepCount;
	/**
	 * The table's last entry, 1755: the bisection's lower bound and the threshold below which
	 * inputs are scaled up.
	 */
	private static final int angleStepLimit;
	private static String[] fontResourceNames;
	private static String[] fontImageNames;
	/**
	 * Decoded font images for slots 0 to 3, chosen by index in every draw and measure call; only
	 * ensureImage1 fills slot 1.
	 */
	public static Object[] screenImages;
	private static Sprite[] fontImages;
	private static int headerId;
	/**
	 * Per-font bytes from Cache.getAlpha and Cache.getWidth, taken in init; drawStatus uses
	 * slotFlags[0] for the underline's y.
	 */
	private static byte[] slotAlphas;
	private static byte[] slotFlags;
	private static int bufferIndex;
	/**
	 * Ten buffers that getSprite hands out in turn, indexed by bufferIndex.
	 */
	public static Scene[] textBuffers;
	/**
	 * Ten scenes served by getSprite for ids -12 to -3.
	 */
	private static Scene[] spriteSlots;
	private static Scene[] pairSlots;
	private static Scene[] tripleSlots;
	private static Scene currentTextBuffer;
	/**
	 * Ring of 25 buffers for composed text; currentTextBuffer is the one being appended to.
	 */
	public static Scene[] panelTextBuffers;
	private static int textBufferIndex;
	/**
	 * Layout of the current header text: entry count at index 0, entries from index 1.
	 */
	private static short[] headerItems;
	private static Scene currentSprite;
	private static short[][] slotItems;
	private static Scene[] slotSprites;
	/**
	 * Per-slot text id and wrap width that slotItems and slotSprites were built for; -1 means
	 * nothing is cached.
	 */
	private static short[] slotKeys;
	private static short[] slotKeys2;
	/**
	 * Marquee slots, 22 of each array: text id (-1 for a raw scene), scene, width, elapsed time
	 * and scroll offset.
	 */
	private static int[] timerKeys;
	private static Scene[] timerSprites;
	private static int[] timerWidths;
	private static int[] timerElapsed;
	private static int[] timerOffsets;
	public static int menuMode;
	/**
	 * Open overlay mode, or -1 for none.
	 */
	public static int pendingMenuMode;
	private static short[] menuItemsA;
	private static short[] menuItemsB;
	private static short[] menuItemsC;
	private static short[] activeMenuItems;
	private static int activeMenuReturn;
	private static short menuFlags;
	/**
	 * currentState runs now, nextState (0 for none) is applied at the start of the next frame, and
	 * sceneState is entered when loading finishes.
	 */
	private static int currentState;
	private static int nextState;
	private static int sceneState;
	public static short[] menuCommands;
	private static long lastFrameTime;
	public static int frameDelta;
	public static int[] tempPoint;
	/**
	 * Parallel arrays: keyCodesB holds menu item ids, and keyCodesA the id passed to setRightKeyAt
	 * for the same position.
	 */
	private static int[] keyCodesA;
	private static int[] keyCodesB;
	private static int subState;
	/**
	 * Header list with the selection at index 2 and items from index 5; headerSprites holds one
	 * created scene per header id.
	 */
	private static short[] headerBuffer;
	private static Scene[] headerSprites;
	private static DrawOp cursor;
	private static int panelKind;
	/**
	 * Editor entry kinds in list order; listIndex points into this array.
	 */
	private static short[] listEntryKinds;
	private static int[] optionValues;
	private static int[] optionLabels;
	private static DrawOp upArrowSprite;
	private static DrawOp downArrowSprite;
	private static int listIndex;
	/**
	 * Scroll positions and targets in 16.16: listScrollX offsets the list rows vertically, and
	 * listScrollY offsets the value strip horizontally.
	 */
	private static int listScrollX;
	private static int listScrollTarget;
	private static int selectedFieldIndex;
	private static int selectedValueIndex;
	private static int listScrollY;
	private static int listScrollYTarget;
	private static int listTitleId;
	private static int listItemIdA;
	private static int listItemIdB;
	/**
	 * Current value index of the edited entry and its allowed range.
	 */
	private static int currentEntry;
	private static int minEntry;
	private static int maxEntry;
	/**
	 * Options A and B and the derived option C; when one is false, entry 586, 589 or 583
	 * respectively is drawn disabled and skipped.
	 */
	private static boolean flagOptionA;
	private static boolean flagOptionB;
	private static boolean flagOptionC;
	/**
	 * Palette indices for the bands, one band per entry; leftPanelIds rises and falls
	 * symmetrically.
	 */
	private static int[] leftPanelIds;
	private static int[] rightPanelIds;
	private static int[] bottomPanelIds;
	public static final char[] hexDigits;
	/**
	 * Title editing state: letter position, blink time and current value.
	 */
	private static int selectedIndex;
	private static int blinkCounter;
	private static int selectedValue;
	public static Scene titleText;
	public static final short[] menuIconTable;
	private static long randomSeed;
	public static boolean debugFlag;
	
	static {
		sinOffsetsLow = new int[] { 205525, 205375, 205260, 205163, 205077 };
		sinOffsetsHigh = new int[] { 270, 512, 627, 724, 809 };
		angleSteps = new int[] { 0, 256, 362, 443, 512, 572, 627, 677, 724, 768, 810, 849, 887, 923, 958, 991, 1024, 1056, 1086, 1116, 1145, 1173, 1201, 1227, 1254, 1280, 1305, 1330, 1355, 1378, 1402, 1425, 1448, 1471, 1493, 1515, 1536, 1557, 1578, 1599, 1619, 1639, 1659, 1679, 1698, 1717, 1736, 1755 };
		// Both values are derived from the table, so they follow any change to it.
		angleStepCount = Resources.angleSteps.length;
		angleStepLimit = Resources.angleSteps[Resources.angleStepCount - 1];
		Resources.fontResourceNames = new String[] { "fnt0.rff", "fnt1.rff", "fnt2.rff", "fnt3.rff" };
		Resources.fontImageNames = new String[] { "fnt0.png", "fnt1.png", "fnt2.png", "fnt3.png" };
		Resources.spriteSlots = new Scene[10];
		Resources.pairSlots = new Scene[2];
		Resources.tripleSlots = new Scene[3];
		Resources.timerKeys = new int[22];
		Resources.timerSprites = new Scene[22];
		Resources.timerWidths = new int[22];
		Resources.timerElapsed = new int[22];
		Resources.timerOffsets = new int[22];
		Resources.menuMode = -1;
		Resources.currentState = 0;
		Resources.nextState = 0;
		Resources.tempPoint = new int[4];
		Resources.keyCodesA = new int[] { 73, 86, 90, 88, 82, 80, 84, 78 };
		Resources.keyCodesB = new int[] { 72, 85, 89, 87, 81, 79, 83, 77 };
		Resources.listEntryKinds = new short[] { 578, 579, 580, 581, 582, 583, 584, 585, 586, 587, 588, 589, 590 };
		Resources.optionValues = new int[32];
		Resources.optionLabels = new int[32];
		Resources.leftPanelIds = new int[] { 11, 12, 13, 14, 15, 14, 13, 12, 11 };
		Resources.rightPanelIds = new int[] { 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30 };
		Resources.bottomPanelIds = new int[] { 31, 32, 33, 34, 35, 36, 37, 38, 39 };
		hexDigits = new char[] { 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z' };
		menuIconTable = new short[] { 34, 0, 2, 2, 3, 1, 19, 31, 28, 18, 27, 4, 22, 25, 26, 30, 29, 20, 3, 21, 32, 1, 2, 3, 2, 0, 0, 1, 35, 36, 37, 5, 10, 8, 11, 15, 13, 12, 14, 16, 17, 24, 9, 38 };
		Resources.debugFlag = false;
	}
}
