/*
 * Keeps the game's global state in static fields and supplies the routines around it: the
 * frame-by-frame boot sequence, saving of settings and per-slot progress, soft-key labels with
 * their slide animation, small menu arrays, name editing and key-code mappings. runLoadStep must
 * be called once per frame from step 0 to step 12, and later steps rely on earlier ones. For
 * example, the image table built in step 7 feeds the image loads in step 11, and the inventory and
 * city state created in steps 8 and 9 are reset in step 11. Settings live in one record shared by
 * all slots, while progress lives in one record per slot whose name ends in the slot index.
 * Completion and star bits are kept twice, as saved bits from the settings record and session bits
 * from play, and every query looks at their union.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

// Holds mutable game state and helper routines shared by the engine via static access.
public final class GameState {
    /**
     * Set only when step 12 finishes; pause uses it to forbid resuming before boot is complete.
     */
    private static boolean bootDone = false;

    /**
     * Id of the sound last requested through switchSound, or -1 when none; it stays unchanged
     * while sound is off.
     */
    public static int currentSound = -1;

    /**
     * Index of the next boot step run by runLoadStep; steps 4 and 5 keep the same value until
     * their loader reports success.
     */
    private static int loadStep = 0;
    /**
     * False until drawInterruptScreen runs once after a pause, so that its first draw can clear
     * the last key and the transitions.
     */
    public static boolean interruptShown;
    /**
     * Timestamp of the last pause or pause-screen draw; each draw advances engine time by the gap
     * since this value, then moves it to now.
     */
    private static long lastTickTime;

    public static int rightCommand;
    private static int leftCommand;

    /**
     * Milliseconds since each soft-key command changed; 0 starts the label's slide-in, and values
     * at or past 400 leave the label at rest.
     */
    private static long rightCommandTime;
    private static long leftCommandTime;

    private static ImageHolder leftCapImage;
    private static ImageHolder rightCapImage;

    /**
     * Flat pairs of [frame index, group mask], built in initBootData; imageIndex is the pair where
     * the next loadImageBatch call resumes.
     */
    private static int[] imageTable;
    private static int imageIndex;

    public static boolean showGrid;
    public static boolean showHud;
    public static boolean showPath;
    public static int savedLanguage;

    public static int slotIndex;

    public static TextBuffer[] slotNames = new TextBuffer[3];

    /**
     * Whether each of the three slots holds a saved game; it is stored in the settings record next
     * to the slot's name.
     */
    private static boolean[] slotSaved = new boolean[3];
    private static int achievementBits;
    /**
     * Completion and star bits restored from the settings record; the session pair below collects
     * new bits until saveProgress ORs them in.
     */
    private static long savedCompleted;
    private static long savedStarred;
    private static long sessionCompleted;
    private static long sessionStarred;

    public static CityState cityState;
    public static Inventory inventory;

    private static int roundState;
    public static int selection;
    private static short[][] scriptTable;
    private static int viewX;
    private static int viewY;
    private static int targetX;
    private static int targetY;
    private static int targetIndex;

    /**
     * Looked up by mapKeyCode using the low four bits of a code.
     */
    private static short[] keyMap = {703, 702, 701, 255, 704, 705, 706};

    // Switches the playing sound to the given id; -1 stops all sounds.
    public static void switchSound(int soundId) {
        // With sound off the call returns before touching currentSound, so a request made while
        // muted is dropped, not replayed later.
        if (!InputHandler.soundOn) {
            return;
        }

        // -1 stops everything and frees idle players, then falls through so that currentSound
        // becomes -1.
        if (soundId == -1) {
            Sound.stopAll();
            Sound.releaseIdlePlayers();
        }

        // Asking again for the sound already playing does nothing, so the track is not restarted;
        // e.g. with current 2, a request for 2 skips both stop and play.
        if (currentSound != soundId && soundId != -1) {
            if (currentSound != -1) {
                Sound.stop(currentSound);
            }

            Sound.play(soundId, -1);
        }

        currentSound = soundId;
    }

    // Advances the boot sequence, loading menu assets and slots one step per frame.
    public static void runLoadStep() {
        // Every step ends with requestRepaint(true), so a frame is drawn between steps and the
        // load screen keeps updating.
        switch (loadStep) {
            case 0:
                BfcArchive.requestState(3, 0);
                BfcArchive.initDisplay();
                BfcArchive.initInput();
                BfcArchive.requestRepaint(true);
                loadStep++;
                break;
            case 1:
                BfcArchive.initFonts();
                BfcArchive.requestRepaint(true);
                loadStep++;
                break;
            case 2:
                BfcArchive.initPngCrc();
                BfcArchive.loadColorTable();
                BfcArchive.initCamera();
                BfcArchive.requestRepaint(true);
                loadStep++;
                break;
            case 3:
                Sound.init();
                Sound.register(1, "menu", 1);
                Sound.register(6, "walking", 1);
                Sound.register(17, "male_0", 6);
                Sound.register(18, "female_0", 6);
                Sound.register(24, "female_2", 6);
                Sound.register(0, "ui_toggle", 6);
                Sound.register(22, "amb_birds_chirping_1", 1);
                Sound.register(25, "amb_birds_chirping_2", 1);
                Sound.register(23, "amb_traffic_bkg_1", 1);
                Sound.register(26, "amb_traffic_bkg_2", 1);
                Sound.register(2, "beijing1", 1);
                Sound.register(7, "beijing2", 1);
                Sound.register(11, "beijing3", 1);
                Sound.register(14, "beijing4", 1);
                Sound.register(3, "cairo1", 1);
                Sound.register(8, "cairo2", 1);
                Sound.register(4, "paris1", 1);
                Sound.register(9, "paris2", 1);
                Sound.register(12, "paris3", 1);
                Sound.register(15, "paris4", 1);
                Sound.register(5, "sanfran1", 1);
                Sound.register(10, "sanfran2", 1);
                Sound.register(13, "sanfran3", 1);
                Sound.register(16, "sanfran4", 1);
                Sound.register(19, "sanfran5", 1);
                Sound.register(20, "sanfran6", 1);
                Sound.register(21, "sanfran7", 1);
                BfcArchive.requestRepaint(true);
                loadStep++;
                break;
            case 4:
                // Sprite cells may take several calls. On failure the step repeats next frame,
                // loadBudget drops by one and loadAttempts grows. On success loadAttempts is reset
                // before step 5.
                if (BfcArchive.loadSpriteCells()) {
                    loadStep++;
                    BfcArchive.loadAttempts = 0;
                } else {
                    BfcArchive.loadBudget--;
                    BfcArchive.loadAttempts++;
                }
                BfcArchive.requestRepaint(true);
                break;
            case 5:
                // Same retry scheme as step 4, but success leaves loadAttempts as it is.
                if (BfcArchive.loadAnimFrames()) {
                    loadStep++;
                } else {
                    BfcArchive.loadBudget--;
                    BfcArchive.loadAttempts++;
                }
                BfcArchive.requestRepaint(true);
                break;
            case 6:
                BfcArchive.finishLoading();
                BfcArchive.initLayout();
                BfcArchive.requestRepaint(true);
                loadStep++;
                break;
            case 7:
                // The cap images must exist before drawHud runs, since it calls isReady on
                // leftCapImage.
                leftCapImage = new ImageHolder();
                rightCapImage = new ImageHolder();
                // Part 0 fills imageTable and scriptTable, part 1 creates the inventory and part 2
                // the city state; the three parts are spread over three frames.
                initBootData(0);
                BfcArchive.requestRepaint(true);
                loadStep++;
                break;
            case 8:
                initBootData(1);
                BfcArchive.requestRepaint(true);
                loadStep++;
                break;
            case 9:
                initBootData(2);
                BfcArchive.requestRepaint(true);
                loadStep++;
                break;
            case 10:
                // Every slot first gets a one-letter default name, so a slot whose stored name
                // starts with a space keeps that default.
                for (int index = 0; index < 3; index++) {
                    slotNames[index] = new TextBuffer(8);
                    resetSlotName(index);
                }

                // editText starts as a single letter, the first of the alphabet, for the name
                // editor.
                BfcArchive.editText = new TextBuffer(8);
                BfcArchive.editText.setLength(1);
                BfcArchive.editText.setCharAt(0, BfcArchive.alphabet[0]);

                ByteArrayInputStream input = null;
                DataInputStream dataIn = null;
                byte[] bytes;
                if ((bytes = BfcArchive.readRecord("sims3wtset")) != null) {
                    try {
                        input = new ByteArrayInputStream(bytes);
                        dataIn = new DataInputStream(input);
                        // Layout: int 100, int 3, four booleans, two longs, a signed byte for the
                        // language, then per slot 8 chars padded with spaces and a saved flag. Any
                        // other header, or an exception while reading, falls back to defaults and
                        // rewrites the record.
                        if (dataIn.readInt() == 100 && dataIn.readInt() == 3) {
                            BfcArchive.vibrateEnabled = dataIn.readBoolean();
                            showGrid = dataIn.readBoolean();
                            showHud = dataIn.readBoolean();
                            showPath = dataIn.readBoolean();
                            savedCompleted = dataIn.readLong();
                            savedStarred = dataIn.readLong();
                            // readByte is signed, so the -1 written by resetDefaults comes back as
                            // -1.
                            savedLanguage = dataIn.readByte();
                            for (int slot = 0; slot != 3; slot++) {
                                int ended = 0;
                                TextBuffer buffer = slotNames[slot];
                                for (int i = 0; i < 8; i++) {
                                    char ch;
                                    // The first space ends the name; later chars are still read,
                                    // to keep the stream aligned, but are skipped. E.g. "ANNA    "
                                    // gives length 4, and a name with no space keeps all 8 chars.
                                    if ((ch = dataIn.readChar()) == ' ') {
                                        ended = 1;
                                    } else if (ended == 0) {
                                        buffer.setLength(i + 1);
                                        buffer.setCharAt(i, ch);
                                    }
                                }
                                if (ended == 0) {
                                    buffer.setLength(8);
                                }
                                slotSaved[slot] = dataIn.readBoolean();
                            }
                        } else {
                            resetDefaults();
                            saveSettings();
                        }
                    } catch (Exception ex) {
                        resetDefaults();
                        saveSettings();
                    }

                    // Only reached when a record was found, so both streams were created before
                    // the first readInt.
                    try {
                        dataIn.close();
                        input.close();
                    } catch (Exception ex) {
                    }
                } else {
                    resetDefaults();
                    saveSettings();
                }

                // Runs after either defaults or loaded settings, so savedLanguage is settled at
                // this point.
                BfcArchive.applyLanguage();
                BfcArchive.requestRepaint(true);
                loadStep++;
                break;
            case 11:
                // Rotating texts are kept if already present, while textPool is replaced each time
                // this step runs.
                if (BfcArchive.rotatingTexts == null) {
                    BfcArchive.rotatingTexts = new TextBuffer[10];

                    for (int index = 0; index < 10; index++) {
                        BfcArchive.rotatingTexts[index] = new TextBuffer();
                    }
                }

                BfcArchive.textPool = new TextBuffer[25];

                for (int index = 0; index < 25; index++) {
                    BfcArchive.textPool[index] = new TextBuffer(100);
                }

                // Loads, in one blocking loop, every image whose group mask has bit 0 set.
                loadAllImages(1, null, null, 0);
                // resetProgress clears everything first, so a slot with no record starts from
                // defaults. loadProgress then reads the record for slotIndex, which is 0 unless it
                // was set earlier.
                resetProgress();
                loadProgress();
                BfcArchive.requestRepaint(true);
                loadStep++;
                break;
            case 12:
                BfcArchive.onLoadComplete();
                bootDone = true;
                // Requests state 1 with mode 4 when no language was saved (savedLanguage -1) and
                // with mode 5 otherwise.
                int mode = 5;
                if (savedLanguage == -1) {
                    mode = 4;
                }

                BfcArchive.requestState(1, mode);
                break;
        }
    }

    // Halts the game: clears input, stops all sounds and records the pause time.
    public static void pause() {
        // Before boot completes, resuming is disabled via canResume.
        if (!bootDone) {
            BfcArchive.canResume = false;
        }

        BfcArchive.clearKeys();
        interruptShown = false;
        switchSound(-1);
        // Marks the pause time, so the first pause-screen draw advances engine time by exactly the
        // time spent paused.
        lastTickTime = BfcArchive.getTimestamp();
    }

    // Draws the interrupt screen: the backdrop, a list with text 15 and OK on the left soft key.
    public static void drawInterruptScreen() {
        // The first draw after a pause drops the pending key and restarts transitions; later draws
        // skip this.
        if (!interruptShown) {
            BfcArchive.lastKey = -1;
            BfcArchive.resetTransitions();
        }

        interruptShown = true;
        // Engine time moves by the gap since the previous draw or the pause, so animations keep
        // running while paused.
        BfcArchive.advanceTime((int) (BfcArchive.getTimestamp() - lastTickTime));
        BfcArchive.applyColor(77);
        // Fills the 208 by 208 screen, then tiles graphic 244 across it in strides of its own
        // width.
        BfcArchive.fillBox(0, 0, 208, 208);

        int step = BfcArchive.getExtentX(244, 0);
        for (int stripX = 0; stripX < 208; stripX += step) {
            BfcArchive.drawCommands(244, 0, stripX, 208);
        }

        // Six shorts hold the five header cells plus one item.
        short[] menu = new short[6];
        initMenuWithWindow(menu, 48, -1);
        addMenuItem(menu, 15);
        BfcArchive.drawItemList(menu, 1);
        // The left key shows command 8 (label text 19) only during this draw, and timers of 400
        // draw it at rest. Restoring the previous commands afterwards resets their timers to 0
        // when they differ, so those labels slide in again.
        int previousLeft = leftCommand;
        int previousRight = rightCommand;
        setSoftKeyCommands(0, 8);
        leftCommandTime = 400L;
        rightCommandTime = 400L;
        drawHud(0);
        setSoftKeyCommands(previousRight, previousLeft);
        lastTickTime = BfcArchive.getTimestamp();
    }

    // Renders the pause menu overlay while the simulation is halted.
    public static void drawPausedScreen() {
        // Same backdrop and time handling as drawInterruptScreen, but without the first-draw reset
        // and without soft-key labels.
        BfcArchive.advanceTime((int) (BfcArchive.getTimestamp() - lastTickTime));
        BfcArchive.applyColor(77);
        BfcArchive.fillBox(0, 0, 208, 208);

        int step = BfcArchive.getExtentX(244, 0);
        for (int stripX = 0; stripX < 208; stripX += step) {
            BfcArchive.drawCommands(244, 0, stripX, 208);
        }

        short[] menu = new short[6];
        initMenuWithWindow(menu, 48, -1);
        addMenuItem(menu, 14);
        BfcArchive.drawItemList(menu, 1);
        lastTickTime = BfcArchive.getTimestamp();
    }

    // Reports whether the left soft key was pressed while it carries a command.
    public static boolean isLeftCommandPressed() {
        if (BfcArchive.isKeyPressed(2048) && leftCommand != 0) {
            return true;
        }

        return false;
    }

    // Reports whether the left soft key was pressed while it carries the given command.
    public static boolean isLeftCommandPressedFor(int commandMask) {
        // Compares for equality, so a mask combining several bits matches only that exact
        // combination.
        if (BfcArchive.isKeyPressed(2048) && leftCommand == commandMask) {
            return true;
        }

        return false;
    }

    // Reports whether the right soft key was pressed while it carries a command, or clear was pressed.
    public static boolean isRightCommandPressed() {
        if (BfcArchive.isKeyPressed(4096) && rightCommand != 0 || BfcArchive.isKeyPressed(4)) {
            return true;
        }

        return false;
    }

    // Reports whether the right soft key was pressed while it carries the given command.
    public static boolean isRightCommandPressedFor(int commandMask) {
        if (BfcArchive.isKeyPressed(4096) && rightCommand == commandMask) {
            return true;
        }

        return false;
    }

    // Sets the right and left soft-key commands; a changed command's label slides in again.
    public static void setSoftKeyCommands(int rightMask, int leftMask) {
        // Only a change resets the timer, so setting the same command every frame keeps the label
        // still.
        if (rightMask != rightCommand) {
            rightCommand = rightMask;
            rightCommandTime = 0L;
        }

        if (leftMask != leftCommand) {
            leftCommand = leftMask;
            leftCommandTime = 0L;
        }
    }

    // Maps a soft-key command bit to the text id of its label.
    private static int commandTextId(int mask) {
        // Only the single bits 1 to 32768 have labels; 0 and any combination of bits return -1,
        // and drawHud then draws nothing for that side.
        if (mask == 0) {
            return -1;
        }

        if (mask == 1) {
            return 26;
        }

        if (mask == 2) {
            return 17;
        }

        if (mask == 4) {
            return 18;
        }

        if (mask == 8) {
            return 19;
        }

        if (mask == 16) {
            return 20;
        }

        if (mask == 32) {
            return 21;
        }

        if (mask == 64) {
            return 22;
        }

        if (mask == 128) {
            return 30;
        }

        if (mask == 256) {
            return 24;
        }

        if (mask == 512) {
            return 25;
        }

        if (mask == 1024) {
            return 16;
        }

        if (mask == 2048) {
            return 27;
        }

        if (mask == 4096) {
            return 28;
        }

        if (mask == 8192) {
            return 29;
        }

        if (mask == 16384) {
            return 1;
        }

        if (mask == 32768) {
            return 2;
        }

        return -1;
    }

    // Generates a random integer within an inclusive range using the engine RNG, 24 bits of it,
    // so that a range as wide as 0 to 65536 is covered.
    public static int randomRange(int min, int max) {
        // The modulo is by the range size max - min + 1; e.g. min 3 and max 5 take the packed
        // value modulo 3 and add 3.
        return min + (BfcArchive.nextRandom() << 16 | BfcArchive.nextRandom() << 8 | BfcArchive.nextRandom()) % (max - min + 1);
    }

    // Convenience helper returning a percentage value in [0, 99].
    public static int randomPercent() {
        return randomRange(0, 99);
    }

    // Computes the vertical offset used by HUD slide-in/out animations.
    private static int computeSlideOffset(int from, int to, long elapsed, long duration) {
        // At or past the duration the label rests at offset 0; a negative elapsed time puts it 15
        // down.
        if (elapsed >= duration) {
            return 0;
        }

        if (elapsed < 0L) {
            return 15;
        }

        int result;
        // Values are 16.16 fixed point. The first 200 ms follow a sine curve; after that a cosine
        // is damped by rest = 6554 - 6554*step, where step runs from 0 to 1.0 (65536) between 200
        // and 400 ms.
        if (elapsed < 200L) {
            result = BfcArchive.fixedMul(BfcArchive.fixedSin(BfcArchive.fixedDiv(BfcArchive.fixedMul((int) elapsed, 102944), 200)), 72089);
        } else {
            int step;
            int mixed = BfcArchive.fixedMul(step = BfcArchive.fixedDiv((int) elapsed - 200, 200), 617662);
            int rest = 6554 - BfcArchive.fixedMul(6554, step);
            result = BfcArchive.fixedMul(BfcArchive.fixedCos(mixed), rest) + 0x10000;
        }

        // Maps the result to 15 - result*15/65536, so a result of 0 gives 15 and a result of 65536
        // gives 0. At elapsed 400, step is 1.0, rest is 0 and the result is exactly 0x10000, which
        // matches the resting case above.
        return 15 + (result * -15 >> 16);
    }

    // Updates elapsed transition timers for HUD elements.
    public static void advanceTimers(int delta) {
        // While the HUD is hidden both timers are held at 0, so the labels slide in once it shows
        // again.
        if (BfcArchive.isHudHidden()) {
            leftCommandTime = 0L;
            rightCommandTime = 0L;
            return;
        }

        // Growth stops at 400, the duration drawHud passes in. A larger delta may overshoot, which
        // computeSlideOffset treats as at rest.
        if (leftCommandTime < 400L) {
            leftCommandTime += delta;
        }

        if (rightCommandTime < 400L) {
            rightCommandTime += delta;
        }
    }

    // Draws the soft-key bar and, unless hidden, the soft-key labels.
    public static void drawSoftKeyBar() {
        drawSoftKeyBarAt(0);
    }

    /**
     * Tiles graphic 244 along the bottom edge at y 208 plus offset, then draws the labels at the
     * same offset unless the HUD is hidden.
     */
    public static void drawSoftKeyBarAt(int offset) {
        int step = BfcArchive.getExtentX(244, 0);
        for (int stripX = 0; stripX < 208; stripX += step) {
            BfcArchive.drawCommands(244, 0, stripX, offset + 208);
        }

        if (!BfcArchive.isHudHidden()) {
            drawHud(offset);
        }
    }

    // Draws the left command's label on the left and the right command's label on the right.
    private static void drawHud(int offset) {
        // Each side is drawn only when its command has a label; y is 208 plus slide plus offset,
        // so a timer of 0 places the label 15 lower.
        int leftTextId = commandTextId(leftCommand);
        int rightTextId = commandTextId(rightCommand);
        if (leftTextId >= 0) {
            TextBuffer buffer = BfcArchive.textSlot(leftTextId);
            int slide = computeSlideOffset(1, 15, leftCommandTime, 400L);
            int y = slide + 208 + offset;
            int textY = y - 7;
            // Panels are at least 25 wide; e.g. width 40 gives panelRight 47, text centred at 29
            // and a middle panel from 13 that is 32 wide.
            int width = Math.max(25, BfcArchive.widthOf(buffer, 0));
            int panelRight = width + 11 - 4;
            int textX = (panelRight + 11) >> 1;
            // When the cap images are ready they frame the panel and the middle is drawn
            // highlighted; otherwise graphics 245 and 247 serve as caps.
            if (leftCapImage.isReady()) {
                BfcArchive.drawImageHolder(leftCapImage, 11, y);
                BfcArchive.drawImageHolder(rightCapImage, panelRight, y);
                drawPanel(13, y, panelRight - 11 - 4, true);
                BfcArchive.drawSpriteAt(buffer, 0, textX, textY, 3);
            } else {
                BfcArchive.drawCommands(247, 0, panelRight, y);
                BfcArchive.drawCommands(245, 0, 11, y);
                drawPanel(13, y, panelRight - 11 - 4, false);
                BfcArchive.drawSpriteAt(buffer, 0, textX, textY, 3);
            }
        }

        if (rightTextId >= 0) {
            TextBuffer buffer = BfcArchive.textSlot(rightTextId);
            int slide = computeSlideOffset(1, 15, rightCommandTime, 400L);
            int y = slide + 208 + offset;
            int textY = y - 7;
            int width = Math.max(25, BfcArchive.widthOf(buffer, 0));
            // Mirrors the left layout from x 197; e.g. width 40 gives panelLeft 161, text centred
            // at 179 and a 32-wide panel from 163.
            int panelLeft = 197 - width + 4;
            int textX = (panelLeft + 197) >> 1;
            BfcArchive.drawCommands(247, 0, 197, y);
            BfcArchive.drawCommands(245, 0, panelLeft, y);
            drawPanel(panelLeft + 2, y, 197 - panelLeft - 4, false);
            BfcArchive.drawSpriteAt(buffer, 0, textX, textY, 3);
        }
    }

    /**
     * Narrows the clip to x..x+w while keeping its vertical extent, so graphic 246 is cut to the
     * panel width, then restores the previous clip.
     */
    private static void drawPanel(int x, int y, int w, boolean highlighted) {
        int mode = highlighted ? 1 : 0;
        int savedX = BfcArchive.getClipRectX();
        int savedY = BfcArchive.getClipRectY();
        int savedW = BfcArchive.getClipRectWidth();
        int savedH = BfcArchive.getClipRectHeight();
        BfcArchive.setClipRect(x, savedY, w, savedH);
        BfcArchive.drawCommands(246, mode, x, y);
        BfcArchive.setClipRect(savedX, savedY, savedW, savedH);
    }

    public static void resetImageIndex() {
        imageIndex = 0;
    }

    /**
     * Resumes from imageIndex, so resetImageIndex must be called before a fresh pass over the
     * table.
     */
    public static boolean loadImagesMask(int mask) {
        return loadImageBatch(mask, null, null, 0);
    }

    // Loads up to three matching images per call; returns true once the table is done or loading failed.
    public static boolean loadImageBatch(int mask, int[] recolorFrom, int[] recolorTo, int bankIndex) {
        // Each entry takes two ints, so index << 1 is its offset. The loop stops after three
        // matching images, so one call does bounded work.
        int length = imageTable.length;
        int loaded = 0;
        int index;
        for (index = imageIndex; (index << 1) < length && loaded < 3; index++) {
            if ((imageTable[(index << 1) + 1] & mask) != 0) {
                int attempt = 1;
                // Each image gets two tries with a garbage collection between them. After a second
                // failure attempt becomes 3, and the call returns true at once without advancing
                // imageIndex.
                while (!BfcArchive.ensureSprite(imageTable[index << 1], recolorFrom, recolorTo, bankIndex)) {
                    if (attempt >= 2) {
                        attempt++;
                        break;
                    }

                    attempt++;
                    BfcArchive.collectGarbage();
                }

                if (attempt > 2) {
                    new StringBuffer().append("OOM: failed to load image: ").append(imageTable[index << 1]).toString();
                    return true;
                }

                loaded++;
            }
        }

        // Non-matching entries are skipped without counting, so one call can pass over many
        // entries; it returns true only when index reaches the end.
        imageIndex = index;
        if ((index << 1) == length) {
            return true;
        }

        return false;
    }

    public static void loadAllImagesFor(int mask) {
        loadAllImages(mask, null, null, 0);
    }

    /**
     * Restarts from the first entry and repeats batches until the table is done or a load fails.
     */
    public static void loadAllImages(int mask, int[] recolorFrom, int[] recolorTo, int bankIndex) {
        imageIndex = 0;
        while (!loadImageBatch(mask, recolorFrom, recolorTo, bankIndex)) {
        }
    }

    /**
     * A bankIndex of -1 releases banks 5 down to 0 for every matching image, and any other value
     * releases only that bank; collectGarbage runs once after all releases.
     */
    public static void releaseImagesMask(int mask, int bankIndex) {
        int[] table = imageTable;
        int length = table.length;
        for (int index = 0; (index << 1) < length; index++) {
            if ((table[(index << 1) + 1] & mask) != 0) {
                int image = table[index << 1];
                if (bankIndex == -1) {
                    for (int frame = 6; --frame >= 0;) {
                        BfcArchive.releaseSprite(image, frame);
                    }
                } else {
                    BfcArchive.releaseSprite(image, bankIndex);
                }
            }
        }
        BfcArchive.collectGarbage();
    }

    public static void initMenu(short[] menu, int menuTitle) {
        initMenuWithWindow(menu, menuTitle, -1);
    }

    // Menu layout: [0] item count, [1] title text, [2] cursor, [3] first visible item, [4] visible rows, items from [5].
    public static void initMenuWithWindow(short[] menu, int menuTitle, int windowSize) {
        // Writing the count last resets a reused array to empty. The array must hold 5 cells plus
        // one per item added later.
        menu[1] = (short) menuTitle;
        menu[2] = 0;
        menu[3] = 0;
        menu[4] = (short) windowSize;
        menu[0] = 0;
    }

    /**
     * Stores the item at 5 + count and increments the count; e.g. the first item goes to index 5.
     */
    public static void addMenuItem(short[] menu, int item) {
        short count = menu[0];
        menu[count + 5] = (short) item;
        menu[0] = (short) (count + 1);
    }

    /**
     * Searches only the first count items, so stale values past them are ignored.
     */
    public static boolean containsMenuItem(short[] menu, int item) {
        int end = menu[0] + 5;
        for (int index = 5; index < end; index++) {
            if (item == menu[index]) {
                return true;
            }
        }
        return false;
    }

    public static void copyMenu(short[] dest, short[] src) {
        // Copies the five header cells and the live items only.
        System.arraycopy(src, 0, dest, 0, 5 + src[0]);
    }

    public static void clampMenuScroll(short[] menu) {
        short window;
        // A window of 0 or less, such as initMenu's -1, means all rows show and the scroll top is
        // left alone.
        if ((window = menu[4]) <= 0) {
            return;
        }

        short cursor = menu[2];
        int top = menu[3];
        // Keeps the cursor inside [top, top + window). E.g. with window 4 and top 0, cursor 5
        // gives top 2; moving the cursor back to 1 then gives top 1.
        if (cursor < top) {
            top = cursor;
        } else if (cursor >= top + window) {
            top = Math.max(0, cursor - window + 1);
        }
        menu[3] = (short) top;
    }

    public static boolean moveMenuCursor(short[] menu) {
        short count = menu[0];
        short oldCursor = menu[2];
        // Key 32 moves back and key 64 moves forward, wrapping: with 4 items, cursor 0 goes back
        // to (0 + 4 - 1) % 4 = 3, and 3 goes forward to 0.
        if (BfcArchive.isKeyPressed(32)) {
            menu[2] = (short) ((oldCursor + count - 1) % count);
        }

        if (BfcArchive.isKeyPressed(64)) {
            menu[2] = (short) ((oldCursor + 1) % count);
        }

        if (menu[2] != oldCursor) {
            clampMenuScroll(menu);
            return true;
        }

        return false;
    }

    /**
     * Same wrapping as moveMenuCursor but with keys 8 and 16; after a move it clears pending keys,
     * so one press moves one step.
     */
    public static boolean moveMenuCursorSideways(short[] menu) {
        short count = menu[0];
        short oldCursor = menu[2];
        if (BfcArchive.isKeyPressed(8)) {
            menu[2] = (short) ((oldCursor + count - 1) % count);
        }

        if (BfcArchive.isKeyPressed(16)) {
            menu[2] = (short) ((oldCursor + 1) % count);
        }

        if (menu[2] != oldCursor) {
            clampMenuScroll(menu);
            BfcArchive.clearKeys();
            return true;
        }

        return false;
    }

    public static int getBufferLength() {
        return BfcArchive.editText.length();
    }

    public static void setBufferLength(int length) {
        BfcArchive.editText.setLength(length);
    }

    private static void resetSlotName(int slot) {
        slotNames[slot].setLength(1);
        slotNames[slot].setCharAt(0, BfcArchive.alphabet[0]);
    }

    /**
     * Returns the alphabet position of editText's char at charPos, or -1 when that char is not in
     * the alphabet.
     */
    public static int findLetterIndex(int charPos) {
        int length = BfcArchive.alphabet.length;
        for (int index = 0; index < length; index++) {
            if (BfcArchive.editText.charAt(charPos) == BfcArchive.alphabet[index]) {
                return index;
            }
        }
        return -1;
    }

    public static void setLetter(int index, int letterIndex) {
        int wrappedIndex;
        // Java's % keeps the sign, so negative indexes are shifted up; e.g. with a 26-letter
        // alphabet, -1 becomes 25 and 27 becomes 1.
        if ((wrappedIndex = letterIndex % BfcArchive.alphabet.length) < 0) {
            wrappedIndex += BfcArchive.alphabet.length;
        }

        // Writing past the end first grows editText to index + 1.
        if (index >= BfcArchive.editText.length()) {
            BfcArchive.editText.setLength(index + 1);
        }

        BfcArchive.editText.setCharAt(index, BfcArchive.alphabet[wrappedIndex]);
    }

    public static boolean isHudShown() {
        return showHud;
    }

    public static boolean isGridShown() {
        return showGrid;
    }

    public static boolean isPathShown() {
        return showPath;
    }

    public static int getSavedLanguage() {
        return savedLanguage;
    }

    /**
     * Defaults turn every switch on, clear the saved progress bits and set language -1, which
     * sends boot to mode 4; all slots get one-letter names and are marked unsaved.
     */
    private static void resetDefaults() {
        BfcArchive.vibrateEnabled = true;
        showGrid = true;
        showHud = true;
        showPath = true;
        savedCompleted = 0L;
        savedStarred = 0L;
        savedLanguage = -1;
        resetAllSlots();
    }

    public static boolean saveSettings() {
        // Writes the layout read in runLoadStep step 10; names shorter than 8 are padded with
        // spaces, which is how the reader finds their end.
        int failed = 0;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeInt(100);
            out.writeInt(3);
            out.writeBoolean(BfcArchive.vibrateEnabled);
            out.writeBoolean(showGrid);
            out.writeBoolean(showHud);
            out.writeBoolean(showPath);
            out.writeLong(savedCompleted);
            out.writeLong(savedStarred);
            out.writeByte(savedLanguage);
            for (int i = 0; i != 3; i++) {
                TextBuffer buffer = slotNames[i];
                for (int j = 0; j != 8; j++) {
                    char ch = ' ';
                    if (j < buffer.length()) {
                        ch = buffer.charAt(j);
                    }

                    out.writeChar(ch);
                }

                out.writeBoolean(slotSaved[i]);
            }

            // Any exception while writing, storing or closing makes the method return false.
            BfcArchive.storeRecord(bytes.toByteArray(), "sims3wtset");
        } catch (Exception ex) {
            failed = 1;
        }

        try {
            out.close();
            bytes.close();
        } catch (Exception ex) {
            failed = 1;
        }

        if (failed == 0) {
            return true;
        }

        return false;
    }

    /**
     * Clears the achievement bits, the session bits, and the city and inventory state; the saved
     * bits kept in the settings record are untouched.
     */
    public static void resetProgress() {
        achievementBits = 0;
        resetSessionBits();
        cityState.reset();
        inventory.reset();
    }

    private static void loadProgress() {
        ByteArrayInputStream input = null;
        DataInputStream dataIn = null;
        byte[] data;
        // The record name is "sims3wtdat" plus the slot index, e.g. "sims3wtdat2" for slot 2. The
        // record holds int 100, then the achievement bits, the city state and the inventory.
        if ((data = BfcArchive.readRecord(new StringBuffer().append("sims3wtdat").append(slotIndex).toString())) != null) {
            try {
                input = new ByteArrayInputStream(data);
                dataIn = new DataInputStream(input);
                // A wrong header or an exception while reading resets progress and writes a fresh
                // record at once; roundState is cleared only on a good load.
                if (dataIn.readInt() == 100) {
                    achievementBits = dataIn.readInt();
                    cityState.read(dataIn);
                    inventory.read(dataIn);
                    roundState = 0;
                } else {
                    resetProgress();
                    saveProgress();
                }
            } catch (Exception ex) {
                ex.toString();
                resetProgress();
                saveProgress();
            }

            try {
                dataIn.close();
                input.close();
                return;
            } catch (Exception ex) {
                return;
            }
        }

        resetProgress();
        saveProgress();
    }

    public static boolean saveProgress() {
        // Session bits are merged into the saved bits, and the settings record is written first,
        // so completions persist even when the progress write fails; the return value reflects
        // only the progress record.
        savedCompleted |= sessionCompleted;
        savedStarred |= sessionStarred;
        saveSettings();
        int failed = 0;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeInt(100);
            out.writeInt(achievementBits);
            cityState.write(out);
            inventory.write(out);
            BfcArchive.storeRecord(bytes.toByteArray(), new StringBuffer().append("sims3wtdat").append(slotIndex).toString());
        } catch (Exception ex) {
            failed = 1;
        }
        try {
            out.close();
            bytes.close();
        } catch (Exception ex) {
            failed = 1;
        }

        if (failed == 0) {
            return true;
        }

        return false;
    }

    /**
     * Options 61 to 65 map to text 69 when the matching switch is on and to 70 when it is off;
     * other ids give -1.
     */
    public static int onOffTextId(int optionId) {
        if (optionId == 61) {
            if (InputHandler.soundOn) {
                return 69;
            }
            return 70;
        }

        if (optionId == 62) {
            if (BfcArchive.vibrateEnabled) {
                return 69;
            }
            return 70;
        }

        if (optionId == 63) {
            if (showGrid) {
                return 69;
            }
            return 70;
        }

        if (optionId == 64) {
            if (showHud) {
                return 69;
            }
            return 70;
        }

        if (optionId == 65) {
            if (showPath) {
                return 69;
            }
            return 70;
        }

        return -1;
    }

    public static int getSelectedSlot() {
        return slotIndex;
    }

    /**
     * Progress is loaded only for a saved slot; otherwise the state already in memory stays.
     */
    public static void selectSlot(int slot) {
        slotIndex = slot;
        if (slotSaved[slotIndex]) {
            loadProgress();
        }

    }

    public static TextBuffer getSelectedSlotName() {
        return slotNames[slotIndex];
    }

    public static TextBuffer getSlotName(int slot) {
        return slotNames[slot];
    }

    public static boolean isSlotSaved() {
        return slotSaved[slotIndex];
    }

    public static boolean isSlotSavedAt(int slot) {
        return slotSaved[slot];
    }

    public static void resetAllSlots() {
        for (int slot = 0; slot < 3; slot++) {
            resetSlotAt(slot);
        }

    }

    public static void resetSlotAt(int slot) {
        resetSlotName(slot);
        slotSaved[slot] = false;
    }

    /**
     * Marks the slot saved and clears achievements before saving settings, starts a new game in
     * the city state, then writes the progress record under the current slotIndex.
     */
    public static void commitSlot() {
        slotSaved[slotIndex] = true;
        achievementBits = 0;
        saveSettings();
        cityState.startNewGame();
        saveProgress();
        Engine.pendingLevel = null;
    }

    public static void reloadProgress() {
        // loadProgress clears roundState only after a good read; this call also clears it when the
        // record was missing or bad.
        loadProgress();
        roundState = 0;
    }

    /**
     * Achievement flags sit in an int and use bits 0 to 31.
     */
    public static boolean hasFlag(int bit) {
        if ((1 << bit & achievementBits) != 0) {
            return true;
        }
        return false;
    }

    public static void setFlag(int bit) {
        achievementBits |= 1 << bit;
    }

    /**
     * Clears only the saved bits; session bits from this play remain and are still reported by the
     * queries below.
     */
    public static void resetSavedBits() {
        cityState.active = false;
        savedCompleted = 0L;
        savedStarred = 0L;
    }

    public static void resetSessionBits() {
        sessionCompleted = 0L;
        sessionStarred = 0L;
    }

    public static boolean isCompleted(int bit) {
        // Completion is tested on the union of the saved and session bits, 64 of them.
        if (((savedCompleted | sessionCompleted) & (1L << bit)) != 0L) {
            return true;
        }

        return false;
    }

    public static void markCompleted(int bit) {
        sessionCompleted |= 1L << bit;
    }

    public static int countCompleted() {
        long bits = savedCompleted | sessionCompleted;
        int count = 0;
        // Counts set bits one at a time over all 64 positions; e.g. saved 0b101 with session 0b110
        // counts 3.
        for (int bit = 0; bit < 64; bit++) {
            count += (bits >> bit) & 1L;
        }

        return count;
    }

    public static boolean isStarred(int bit) {
        if (((savedStarred | sessionStarred) & (1L << bit)) != 0L) {
            return true;
        }

        return false;
    }

    /**
     * A star also marks the same bit completed.
     */
    public static void markStarred(int bit) {
        markCompleted(bit);
        sessionStarred |= 1L << bit;
    }

    public static int countStarred() {
        long bits = savedStarred | sessionStarred;
        int count = 0;
        for (int bit = 0; bit < 64; bit++) {
            count += (bits >> bit) & 1L;
        }

        return count;
    }

    private static void initBootData(int bootPart) {
        if (bootPart == 0) {
            // The image-group table is entry 66 of this build's imageFileNames.
            BfcArchive.openResourceAt(66);
            // Layout: a script count, then for each script a row count and that many pairs of a
            // byte and a frame id mapped through frameIndexTable; then a count of image pairs,
            // each a mapped frame id and an int group mask.
            int count = BfcArchive.readByte();
            short[][] scripts = new short[count][];

            for (int i = 0; i < count; i++) {
                int rowCount = BfcArchive.readByte();
                short[] row = new short[rowCount << 1];
                int pos = 0;

                for (int r = 0; r < rowCount; r++) {
                    row[pos] = (short) BfcArchive.readByte();
                    row[pos + 1] = BfcArchive.frameIndexTable[BfcArchive.readShort()];
                    pos += 2;
                }

                scripts[i] = row;
            }

            int pairCount = BfcArchive.readByte();
            int[] images = new int[pairCount << 1];
            int pos = 0;

            for (int r = 0; r < pairCount; r++) {
                images[pos] = BfcArchive.frameIndexTable[BfcArchive.readShort()];
                images[pos + 1] = BfcArchive.readInt();
                pos += 2;
            }

            // Both tables are assigned only after the whole resource has been read.
            imageTable = images;
            scriptTable = scripts;
        } else if (bootPart == 1) {
            inventory = new Inventory();
        } else if (bootPart == 2) {
            cityState = new CityState();
            // Round state, selection and target start empty, with -1 meaning none.
            roundState = 0;
            selection = -1;
            targetIndex = -1;
        }
    }

    public static void setRoundState(int state) {
        // Changing the round state also clears the selection.
        roundState = state;
        selection = -1;
    }

    public static int getRoundState() {
        return roundState;
    }

    public static void setSelection(int sel) {
        selection = sel;
    }

    public static int getSelection() {
        return selection;
    }

    public static int getViewX() {
        return viewX;
    }

    public static int getViewY() {
        return viewY;
    }

    public static int getTargetX() {
        return targetX;
    }

    public static int getTargetY() {
        return targetY;
    }

    public static int getTargetIndex() {
        return targetIndex;
    }

    public static short[] getScriptRow(int row) {
        return scriptTable[row];
    }

    public static boolean isNavKey(int key) {
        // Keys 4 to 7 are arrows, and key 8 also counts as navigation.
        if (isArrowKey(key) || key == 8) {
            return true;
        }

        return false;
    }

    public static boolean isArrowKey(int key) {
        if (key != 7 && key != 6 && key != 4 && key != 5) {
            return false;
        }

        return true;
    }

    public static final short readStringIndex() {
        // Each of these readers takes a short id from the open resource and maps it through the
        // matching index table.
        return BfcArchive.stringIndexTable[BfcArchive.readShort()];
    }

    public static final short readObjectIndex() {
        return BfcArchive.objectIndexTable[BfcArchive.readShort()];
    }

    public static final short readAnimIndex() {
        return BfcArchive.animIndexTable[BfcArchive.readShort()];
    }

    public static int mapKeyCode(int code) {
        return keyMap[code & 15];
    }

    public static int keyToIndex(int key) {
        // Unknown keys give 0, the same as key 81, so the result cannot tell them apart; keyToMask
        // returns 0 for them instead.
        switch (key) {
            case 81:
                return 0;
            case 82:
                return 1;
            case 84:
                return 2;
            case 85:
                return 3;
            default:
                return 0;
        }
    }

    public static int keyToMask(int key) {
        switch (key) {
            case 81:
                return 8;
            case 82:
                return 16;
            case 84:
                return 32;
            case 85:
                return 64;
            default:
                return 0;
        }
    }

    public static int keyToFlag(int key) {
        // The returned masks are the ones tested by moveMenuCursor (32 and 64 for keys 4 and 5)
        // and by moveMenuCursorSideways (8 and 16 for keys 7 and 6).
        switch (key) {
            case 4:
                return 32;
            case 5:
                return 64;
            case 6:
                return 16;
            case 7:
                return 8;
            default:
                return -1;
        }
    }

    public static int keyToDirection(int key) {
        // Arrow keys 7, 6, 4 and 5 give directions 0 to 3, key 8 gives 4, and anything else gives
        // -1.
        switch (key) {
            case 4:
                return 2;
            case 5:
                return 3;
            case 6:
                return 1;
            case 7:
                return 0;
            case 8:
                return 4;
            default:
                return -1;
        }
    }

    public static int keyToSlotIndex(int key) {
        // Keys 25, 22, 23 and 26 map to 0, 1, 2 and 3; anything else gives -1.
        switch (key) {
            case 22:
                return 1;
            case 23:
                return 2;
            case 25:
                return 0;
            case 26:
                return 3;
            default:
                return -1;
        }
    }

    public static Stats stats = new Stats();
    // The record holder's names come with the statistics.
    public static Stats currentRecord = stats;
    public static Renderer renderer = new Renderer();
    public static Geometry map;
    private static short[][] sections;

    // The interrupt screen is drawn afresh next time.
    public static void resetInterruptScreen() {
        interruptShown = false;
    }

    // Regions follow the places of the world in order; a rank past the table takes its last column.
    public static int regionIndex(int place) {
        // E.g. with 4 rows, place 5 gives region 1.
        return place % Tables.prices.length;
    }

    public static int rankIndex(int level) {
        // Negative levels clamp to column 0.
        return Math.min(Math.max(level, 0), Tables.prices[0].length - 1);
    }

    // Section id -> (type, value) pairs, read once from resource "sections": u8 count, then per
    // section u16 pair count and the pairs as s16.
    public static short[] sectionData(int id) {
        // Loaded lazily on first use; on any read failure the table becomes empty, so later calls
        // return empty arrays without retrying.
        if (sections == null) {
            try {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(BfcArchive.loadResource("sections")));
                sections = new short[in.readUnsignedByte()][];
                for (int i = 0; i < sections.length; i++) {
                    sections[i] = new short[in.readUnsignedShort() * 2];
                    for (int j = 0; j < sections[i].length; j++) {
                        sections[i][j] = in.readShort();
                    }
                }
            } catch (Exception e) {
                sections = new short[0][];
            }
        }
        // Ids past the table give a new empty array rather than null.
        return id < sections.length ? sections[id] : new short[0];
    }
}
