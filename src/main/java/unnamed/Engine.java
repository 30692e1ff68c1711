/*
 * The game, state 0 of the state machine. start sets up the world, the camera and the player from
 * the saved profile; update runs one frame of the current mode (5 free play, 16 a scene, 19 the
 * result panel) and ends in throttleFrame; stop frees what start made.
 */
package unnamed;

public final class Engine {
    public static Object pendingLevel;
    public static int frameEvents;
    public static int state;
    public static int stateTimer;
    public static int sceneIndex;
    public static int timer;
    public static boolean busy;
    public static boolean pauseMenuOpen;
    public static boolean messageShowing;
    public static boolean anchorLocked;
    public static boolean cursorHighlight;
    public static boolean followMode;
    public static boolean transitionDone;
    // Actors the cursor may jump to lie within half the view of it.
    public static int viewRangeX = 104;
    public static int viewRangeY = 96;
    public static int viewHeight = 191;
    public static int[] tmpPos = new int[4];
    public static Actor selected;
    public static Actor playerActor;
    public static Animator promptAnim;
    public static SpriteSet buttonSprites;
    public static Overlay overlay;
    private static Actor player;
    private static Actor[] actors = new Actor[0];
    private static long lastTime;
    private static int pauseSelection;
    private static boolean summaryShown;

    public static void start(int param) {
        loadWorld(57 + GameState.cityState.getId());
        player = actors[0];
        playerActor = player;
        BfcArchive.cursorAnim = new Animator();
        promptAnim = new Animator();
        buttonSprites = new SpriteSet(1);
        overlay = new Overlay();
        selected = null;
        pauseMenuOpen = false;
        summaryShown = false;
        BfcArchive.pauseRequested = false;
        messageShowing = false;
        // The camera starts on the player, with nothing in focus.
        BfcArchive.anchorX = player.x;
        BfcArchive.anchorY = player.y;
        BfcArchive.setTarget((Actor) null);
        BfcArchive.focusDefault();
        changeMode(5);
        lastTime = Clock.now();
        GameState.stats.startTimer();
    }

    // Reads the map and its actors from the world file (see tools/MakeData.java).
    private static void loadWorld(int file) {
        BfcArchive.openResourceAt(file);
        int cols = BfcArchive.readUnsignedByte();
        int rows = BfcArchive.readUnsignedByte();
        byte[] tiles = new byte[cols * rows];
        for (int i = 0; i < tiles.length; i++) {
            tiles[i] = BfcArchive.readByte();
        }
        GameState.map = new Geometry(cols, rows, tiles);
        actors = new Actor[BfcArchive.readUnsignedByte()];
        for (int i = 0; i < actors.length; i++) {
            int x = BfcArchive.readShort();
            int y = BfcArchive.readShort();
            Actor a = actors[i] = new Actor(x << 16, y << 16, BfcArchive.readUnsignedByte(), 0);
            a.hintText = BfcArchive.readShort();
            a.variant = BfcArchive.readUnsignedByte();
            a.level = BfcArchive.readUnsignedByte();
            a.scene = BfcArchive.readUnsignedByte();
            a.anim.play(BfcArchive.readShort(), 4);
        }
    }

    // Leaving the game saves its progress, with what it unlocked.
    public static void stop() {
        GameState.saveProgress();
        actors = new Actor[0];
        player = null;
        selected = null;
        playerActor = null;
        GameState.map = null;
    }

    public static void update() {
        frameEvents = 0;
        long now = Clock.now();
        int elapsed = (int) Math.min(150, now - lastTime);
        lastTime = now;
        stateTimer += elapsed;
        GameState.advanceTimers(elapsed);
        if (BfcArchive.activeMode != -1) {
            BfcArchive.handleMenuKeys();
        } else if (pauseMenuOpen) {
            handlePauseInput();
        } else if (state == 16) {
            // A message holds the scene until confirm.
            if (messageShowing && BfcArchive.isKeyPressed(1)) {
                messageShowing = false;
            } else {
                BfcArchive.handleEncounterInput();
            }
            BfcArchive.updateEncounter(elapsed);
        } else if (state == 19) {
            BfcArchive.handlePanelInput();
            BfcArchive.updatePanel(elapsed);
            BfcArchive.updateScroll(elapsed);
        } else if (messageShowing) {
            if (BfcArchive.isKeyPressed(1) || GameState.isLeftCommandPressed()) {
                messageShowing = false;
            }
        } else if (BfcArchive.gameOver) {
            // The path has ended: its summary panel, then the main menu once the panel is closed.
            if (summaryShown) {
                BfcArchive.gameOver = false;
                summaryShown = false;
                BfcArchive.requestState(1, -1);
            } else {
                summaryShown = true;
                // The summary counts the path's payments, the boss's among them.
                GameState.stats.total = GameState.cityState.paymentCount;
                GameState.stats.lost = GameState.cityState.bossPayments;
                BfcArchive.openPanel(8, 0, -1);
            }
        } else if (BfcArchive.isKeyPressed(4) || GameState.isRightCommandPressedFor(1) || BfcArchive.pauseRequested) {
            // As in a scene: the pause command, key 4 or a pending requestExit opens the pause menu.
            BfcArchive.pauseRequested = false;
            handlePauseInput();
        } else {
            BfcArchive.updateFlags();
            BfcArchive.updateScroll(elapsed);
            if (BfcArchive.isKeyPressed(1)) {
                BfcArchive.handleConfirm();
            }
            updateEntities(elapsed, 5);
        }
        if (!messageShowing) {
            BfcArchive.showQueuedEvent();
        }
        drawWorld();
        if (state == 16) {
            BfcArchive.drawEncounter();
        } else {
            if (state == 19) {
                BfcArchive.renderPanel();
            } else {
                BfcArchive.drawMapCursor();
                if (messageShowing) {
                    BfcArchive.drawFullSection(2);
                }
            }
            if (pauseMenuOpen) {
                drawPauseMenu();
            }
            GameState.drawSoftKeyBar();
        }
        BfcArchive.throttleFrame();
    }

    // The view keeps the camera anchor in its middle, within the map.
    private static void drawWorld() {
        BfcArchive.applyColor(77);
        BfcArchive.fillBox(0, 0, 208, 208);
        Geometry map = GameState.map;
        map.scrollX = Math.max(0, Math.min((map.cols << 3) - 208, (BfcArchive.anchorX >> 16) - 104));
        map.scrollY = Math.max(0, Math.min((map.rows << 2) - 193, (BfcArchive.anchorY >> 16) - 96));
        BfcArchive.applyColor(90);
        for (int row = 0; row < map.rows; row++) {
            for (int col = 0; col < map.cols; col++) {
                if (!map.isValidTile(col, row)) {
                    BfcArchive.fillBox((col << 3) + map.offsetX(), (row << 2) + map.offsetY(), 8, 4);
                }
            }
        }
        // Option 63 (GameState.showGrid) shows the tile grid over the tiles.
        if (GameState.showGrid) {
            BfcArchive.applyColor(75);
            for (int col = 0; col <= map.cols; col++) {
                BfcArchive.fillBox((col << 3) + map.offsetX(), 0, 1, 208);
            }
            for (int row = 0; row <= map.rows; row++) {
                BfcArchive.fillBox(0, (row << 2) + map.offsetY(), 208, 1);
            }
        }
        // Option 65 (GameState.showPath) shows the move of command 76: from the player to
        // the middle of the cursor's tile.
        int pathX = (map.tileX(BfcArchive.anchorX, BfcArchive.anchorY) << 3) + 4;
        int pathY = (map.tileY(BfcArchive.anchorX, BfcArchive.anchorY) << 2) + 2;
        if (GameState.showPath && (pathX != player.x >> 16 || pathY != player.y >> 16)) {
            BfcArchive.applyColor(81);
            BfcArchive.drawTarget.drawLine((player.x >> 16) + map.offsetX(), (player.y >> 16) + map.offsetY(), pathX + map.offsetX(), pathY + map.offsetY());
        }
        for (int i = 0; i < actors.length; i++) {
            Actor a = actors[i];
            a.anim.draw((a.x >> 16) + map.offsetX(), (a.y >> 16) + map.offsetY());
        }
    }

    // Free play offers the pause command on the right soft key.
    public static void changeMode(int mode) {
        state = mode;
        stateTimer = 0;
        if (mode == 5) {
            GameState.setSoftKeyCommands(1, 0);
        }
    }

    public static void switchMode(int mode) {
        changeMode(mode);
        transitionDone = false;
    }

    public static void resumeMode(int mode) {
        changeMode(mode);
    }

    public static void requestPhase(int mode) {
        changeMode(mode);
    }

    // The panel's stage changed: its transition starts again.
    public static void onStateChanged() {
        transitionDone = false;
    }

    public static void updateTransition(int ms) {
        if (stateTimer >= 300) {
            transitionDone = true;
        }
    }

    public static void drawTransition() {
        BfcArchive.applyColor(77);
        BfcArchive.fillBox(0, 0, 208, Math.min(208, stateTimer * 208 / 300));
    }

    public static void drawOverlay() {
        if (messageShowing) {
            BfcArchive.drawFullSection(2);
        }
    }

    // Cursor 0 is the plain map cursor; any other the highlighted one.
    public static void setCursor(int cursor) {
        cursorHighlight = cursor != 0;
    }

    // Opens the pause menu, or works it: up and down pick resume, the options or the main menu,
    // confirm takes it, and the pause command or back resumes.
    public static void handlePauseInput() {
        if (!pauseMenuOpen) {
            pauseMenuOpen = true;
            pauseSelection = 0;
            GameState.setSoftKeyCommands(1, 16);
            return;
        }
        if (BfcArchive.isKeyPressed(32)) {
            pauseSelection = (pauseSelection + 2) % 3;
        }
        if (BfcArchive.isKeyPressed(64)) {
            pauseSelection = (pauseSelection + 1) % 3;
        }
        if (BfcArchive.isKeyPressed(1)) {
            if (pauseSelection == 0) {
                resume();
            } else if (pauseSelection == 1) {
                BfcArchive.setMenuMode(1);
            } else {
                pauseMenuOpen = false;
                BfcArchive.requestState(1, -1);
            }
        } else if (BfcArchive.isKeyPressed(4) || GameState.isRightCommandPressedFor(1)) {
            resume();
        }
    }

    private static void resume() {
        pauseMenuOpen = false;
        GameState.setSoftKeyCommands(1, 0);
    }

    public static void drawPauseMenu() {
        if (BfcArchive.activeMode != -1) {
            BfcArchive.drawMenuOverlay();
            return;
        }
        BfcArchive.applyColor(0);
        BfcArchive.fillBox(40, 60, 128, 74);
        BfcArchive.applyColor(76);
        BfcArchive.fillBox(44, 64 + pauseSelection * 22, 120, 22);
        BfcArchive.drawTextAt(14, 0, 104, 68, 17);
        BfcArchive.drawTextAt(41, 0, 104, 90, 17);
        BfcArchive.drawTextAt(31, 0, 104, 112, 17);
    }

    public static void flushScreen() {
        GameState.drawSoftKeyBar();
    }

    // The message box (section 2) shows the text, without an icon, until confirm.
    public static void showMessage(int text) {
        BfcArchive.setScrollMessage(text, 4, true);
        messageShowing = true;
    }

    // The same with the value formatted into the text, which text slot -4 holds.
    public static void showMessage(int text, int value) {
        BfcArchive.mergeArrowSlot(-4, text, BfcArchive.intToText(value));
        showMessage(-4);
    }

    public static Actor getPlayer() {
        return player;
    }

    public static void updateEntities(int ms, int mode) {
        for (int i = 0; i < actors.length; i++) {
            actors[i].update(ms);
        }
    }

    public static Actor[] getActors() {
        return actors;
    }

    public static Actor getFocusActor() {
        return selected != null ? selected : player;
    }

    public static void drawFollowCursor(int x, int y) {
        BfcArchive.drawCommands(205, 0, x, y);
    }

    public static void resetIdle() {
        timer = 0;
    }

    public static void select(Actor actor) {
        selected = actor;
    }

    // The activated actor starts its level; the next confirm on it selects it again.
    public static void activateSelected() {
        Actor actor = selected;
        selected = null;
        BfcArchive.enter(actor.scene, actor);
    }

    // Command 76 moves the player to the tile.
    public static void postCommand(int command, Actor who, int col, int row) {
        if (command == 76) {
            player.x = (col << 3 << 16) + (4 << 16);
            player.y = (row << 2 << 16) + (2 << 16);
        }
    }

    public static boolean isRecordShown() {
        return state == 19;
    }

    public static boolean isSceneShown() {
        return state == 16;
    }

    public static int currentGroup() {
        return 0;
    }

    public static void drawStatusList(int x, int y, int w, int h) {
        drawTypedList(x, y, w, h, 3);
    }

    public static void drawTypedList(int x, int y, int w, int h, int type) {
        for (int i = 0; i < GameState.cityState.count(); i++) {
            BfcArchive.drawTextAt(GameState.cityState.getItemName(GameState.cityState.getItemId(0, i)), 0, x + 4, y + i * 16, 20);
        }
    }

    public static void drawSummaryList(int x, int y, int w, int h) {
        drawTypedList(x, y, w, h, 7);
    }

    public static int layoutHeaderRow(boolean measureOnly, int x, int y, int w) {
        if (!measureOnly) {
            BfcArchive.drawTextAt(GameState.cityState.getLevelName(GameState.cityState.getSelected()), 0, x + (w >> 1), y, 17);
        }
        return 41;
    }

    public static int layoutParamRow(boolean measureOnly, int x, int y, int w, int param) {
        if (!measureOnly) {
            BfcArchive.drawTextAt(param, 0, x, y, 20);
        }
        return 18;
    }

    public static int layoutInfoRow(boolean measureOnly, int x, int y, int w) {
        return 40;
    }

    public static int layoutFooterRow(boolean measureOnly, int x, int y, int w) {
        return 18;
    }
}
