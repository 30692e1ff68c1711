/*
 * Moves a camera anchor that either glides toward a focused Actor or follows held directions, and
 * also runs a staged result panel, a scrolling flash line and a stepped loading bar. updateScroll
 * is the per-tick camera step: it reads the direction flags, may pick a new Actor through
 * setTarget, and then moves anchorX_/anchorY_ toward pauseFlag_/drawFlags_. enterMode fills the
 * panel data and calls setState(1). advance then moves modeIndex from 1 to 5 on transitions and
 * timers, handleInput2 reacts to keys in stage 3, and render draws whichever stage is current.
 * Positions and speeds are 16.16 fixed point, worked with fixedMul and fixedDiv.
 */
package unnamed;

public final class BfcArchive {
    private static byte[] colorData_;
    private static short tileFlag = 0;
    private static short tileState = 0;
    private static short[][] tableCol;
    private static int[] charWidths_ = {6, 8, 8, 8, 8, 8, 8, 4, 8, 0, 1, 6};
    private static int[] heightTable_ = {4, 5, 5, 5, 5, 5, 5, 3, 5, 0, 2, 4};
    /**
     * Actor the camera follows; set through setTarget, and set to null in updateScroll once free
     * steering moves the anchor.
     */
    public static Actor activeMenu_;
    /**
     * anchorX_/anchorY_ hold the camera position and pauseFlag_/drawFlags_ the position it heads
     * for, all in 16.16 fixed point.
     */
    public static int anchorX_, anchorY_, pauseFlag_, drawFlags_;
    /**
     * True once the anchor has reached its target or while the player steers; frameCount_ adds up
     * milliseconds while it stays true and resets to 0 otherwise.
     */
    private static boolean active_;
    private static int frameCount_;
    public static Menu clipRect;
    /**
     * Milliseconds during which free steering stays blocked after a directional pick; updateScroll
     * counts it down only while an actor is focused, so it can end below zero.
     */
    private static int cooldown;
    /**
     * Mask that an Actor must match through hasFlag to be picked by the directional search;
     * focusDefault sets it to 1.
     */
    public static int flags;
    /**
     * True while the anchor is still gliding toward a focused target; it clears on arrival.
     */
    public static boolean localeReady;
    /**
     * Direction inputs: flagB adds +1 and downHeld adds -1 on x, while flagC adds +1 and flagD
     * adds -1 on y.
     */
    public static boolean downHeld, flagB, flagC, flagD;
    /**
     * Panel stage set by setState: 1 runs the transition, 2 waits 500 ms, 3 waits for a key, 4
     * waits 1000 ms and 5 tears the panel down.
     */
    public static int modeIndex;
    /**
     * Mode passed to enterMode, 0 to 8, which chooses the layout, the sound flag and the icons
     * used by render and drawOptions.
     */
    private static int animFrame;
    /**
     * Text ids for the upper (leftIcon) and lower (cursorRow) text drawn in stage 3; -1 means
     * none.
     */
    private static int leftIcon, cursorRow;
    /**
     * Item index whose text is drawn beside the name in modes 1 to 3; -1 means none.
     */
    public static int cursorX;
    private static int cursorCol;
    /**
     * Focus saved when the panel opens in stage 1 and restored in stage 5.
     */
    public static Actor activeDialog;
    /**
     * Current page of the mode-8 summary, 0 to 3; each confirm press moves to the next page.
     */
    private static int listWidth;
    private static Menu panelA;
    /**
     * Heading text (bufferA) and body text (bufferB) for the current summary page, rebuilt on
     * every render.
     */
    private static Image bufferA = new Image();
    private static Image bufferB = new Image();
    /**
     * Line layout of bufferB returned by layoutSection; element 0 is read as the body's line
     * count.
     */
    private static short[] paletteBuffer;
    /**
     * First visible body line, counted from 1 and kept between 1 and lineCount - visibleRows + 1.
     */
    private static int animPhase;
    private static int visibleRows;
    /**
     * Whether render draws the up marker (cosTable) and the down marker (downArrow) beside the
     * summary list.
     */
    private static boolean dirty;
    private static boolean scrollDownAvail;
    /**
     * Sprite with anim 52, drawn at the top of the list when it can scroll up; downArrow uses anim
     * 51 for the bottom.
     */
    private static Menu cosTable;
    private static Menu downArrow;
    /**
     * Height of anim 52 frame 0, space kept free above the list; downArrowH is the matching height
     * for anim 51.
     */
    private static int fadeLevel;
    private static int downArrowH;
    /**
     * Formatted number texts built in enterMode(8), used as format arguments for summary pages 1,
     * 2 and 3.
     */
    private static Image[] blockGroups, blockRows, blockCols;
    /**
     * After findType2 fills [0..3], read as x offset, y offset, width and height of the summary
     * area; [4] and [5] hold x + width and y + height.
     */
    private static int[] columnSizes = new int[6];
    /**
     * Stage and elapsed time for drawPhaseList; phases 14 to 17 reveal the list step by step, and
     * progress counts 200 per row during phase 16.
     */
    private static int phase, progress;
    private static short[] menuData;
    /**
     * Text index of the flash line, -1 between passes; flashPos is its x in 16.16 and flashLimit
     * its width in pixels.
     */
    private static int flashIndex = 7, flashPos, flashLimit;
    private static int maxSegments = 0;
    public static int hintIndex = 0;
    private static int barPadding = 0;
    private static String[] fontFiles = new String[]{"fnt0.rff", "fnt1.rff", "fnt2.rff", "fnt3.rff"};
    private static Object[] cachedObjects_;
    private static Font[] cachedFonts_;
    private static byte[] glyphOffsets;
    private static byte[] fontMetrics_;
    /**
     * Four parallel 22-entry slot arrays: text id, rendered text, delay in ms and scroll offset.
     */
    private static int[] slotIds = new int[22];
    private static Image[] slotImages = new Image[22];
    private static int[] glyphDelays_ = new int[22];
    private static int[] slotOffsets = new int[22];
    public static int defaultLength;
    private static short[] codeBuffer;
    /**
     * Holds 16 through 30 in order: bit 4 set plus a low 4-bit count from 0 to 14.
     */
    private static int[] keyCodes = new int[]{1 << 4, 1 << 4 | 1, 1 << 4 | 1 << 1, 1 << 4 | 1 << 1 | 1, 1 << 4 | 1 << 2, 1 << 4 | 1 << 2 | 1, 1 << 4 | 1 << 2 | 1 << 1, 1 << 4 | 1 << 2 | 1 << 1 | 1, 1 << 4 | 1 << 3, 1 << 4 | 1 << 3 | 1, 1 << 4 | 1 << 3 | 1 << 1, 1 << 4 | 1 << 3 | 1 << 1 | 1, 1 << 4 | 1 << 3 | 1 << 2, 1 << 4 | 1 << 3 | 1 << 2 | 1, 1 << 4 | 1 << 3 | 1 << 2 | 1 << 1};
    private static boolean dirty2;
    public static Graphics clipper;

    /**
     * Moves the camera by the elapsed milliseconds. While no glide is running, a held direction
     * first searches for an actor to focus. A glide moves toward the target at 9830 per ms;
     * otherwise held directions steer freely at 6553 per ms, once cooldown has run out. The cursor
     * anim is then set to 206 when focused and settled or highlighted, and to 205 otherwise, and
     * is advanced.
     */
    public static void updateScroll(int elapsed) {
        // Neither the camera nor the cursor changes while the engine reports inactive.
        if (Engine.isInactive()) {
            return;
        }
        // While Engine.flagF is set the anchor stays where it is, but cooldown and the cursor
        // still update.
        if (!Engine.flagF) {
            if (!localeReady) {
                // Each axis becomes +1.0, -1.0 or 0 in 16.16; opposite keys cancel to 0, and the
                // search is then skipped.
                int dirX = (flagB ? 65536 : 0) + (downHeld ? -65536 : 0);
                int dirY = (flagC ? 65536 : 0) + (flagD ? -65536 : 0);
                if (dirX != 0 || dirY != 0) {
                    // pick the nearest actor in range that lies in the pressed direction
                    int baseAngle = angleDelta(dirY, dirX);
                    // Candidates must lie within the view range on both axes, converted here to
                    // 16.16.
                    int rangeX = Engine.viewRangeX << 16;
                    int rangeY = Engine.viewRangeY << 16;
                    Actor best = null;
                    // Distances are compared in 8.8 (coordinates shifted right by 8), so 5632 is
                    // 22.0 and only actors closer than that radius can win.
                    long bestDist = 5632 * 5632;
                    int baseX = anchorX_;
                    int baseY = anchorY_;
                    int alignAngle = clampAngle(baseAngle);
                    int flagsCopy;
                    Actor[] actors;
                    int count = (actors = Engine.getActors()).length;
                    flagsCopy = flags;
                    for (int idx = 0; idx < count; idx++) {
                        Actor candidate;
                        (candidate = actors[idx]).getPosition(Engine.tmpPos);
                        int cx = Engine.tmpPos[0];
                        int cy = Engine.tmpPos[1];
                        // The currently focused actor is skipped, so the search always moves focus
                        // to a different actor.
                        if (candidate == null || !candidate.equals(activeMenu_)) {
                            if (candidate.hasFlag(flagsCopy)) {
                                int absX = Math.abs(baseX - cx);
                                int absY = Math.abs(baseY - cy);
                                if (absX <= rangeX && absY <= rangeY) {
                                    // An actor exactly on the anchor has no bearing and is
                                    // skipped.
                                    if (absX != 0 || absY != 0) {
                                        // Only actors whose bearing from the anchor is within
                                        // 51472 (about 0.785 in 16.16) of the pressed direction
                                        // qualify.
                                        if (Math.abs(clampAngle(alignAngle - angleDelta(cy - baseY, cx - baseX))) < 51472) {
                                            long dyl;
                                            long dxl;
                                            // The squared 8.8 distance is built in long; for
                                            // example an offset of (10.0, 0) gives 2560 squared,
                                            // 6553600, which is under the cap of 31719424.
                                            long distSq; if ((distSq = (dxl = baseX - cx >> 8) * dxl + (dyl = baseY - cy >> 8) * dyl) < bestDist) {
                                                best = candidate;
                                                bestDist = distSq;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    Actor chosen = best;
                    if (best != null) {
                        // Focusing starts a glide and blocks free steering for 200 ms, counted
                        // even after the glide ends.
                        setTarget(chosen);
                        cooldown = 200;
                    }
                }
            }
            if (localeReady) {
                // The target position is read again each tick, so a moving actor keeps being
                // followed.
                if (activeMenu_ != null) {
                    activeMenu_.getPosition(Engine.tmpPos);
                    pauseFlag_ = Engine.tmpPos[0];
                    drawFlags_ = Engine.tmpPos[1];
                }
                // This tick's step is 9830 per ms in 16.16; for example 16 ms gives 157280, about
                // 2.4 units.
                int stepX = elapsed * 9830;
                // Offsets are taken in 8.8 before distanceFixed squares them.
                int dx = pauseFlag_ - anchorX_ >> 8;
                int dy = drawFlags_ - anchorY_ >> 8;
                int dist = distanceFixed(dx, dy);
                // If the step reaches the remaining distance (scaled back up by 8 bits), the
                // anchor lands exactly on the target instead of overshooting. Otherwise it moves
                // along (dx, dy) by stepX / dist, so each move is stepX long.
                if (stepX >= dist << 8) {
                    anchorX_ = pauseFlag_;
                    anchorY_ = drawFlags_;
                } else {
                    int speed = fixedDiv(stepX, dist);
                    anchorX_ += fixedMul(dx, speed);
                    anchorY_ += fixedMul(dy, speed);
                }
                // Arrival sets active_ and ends the glide; localeReady stays false until setTarget
                // is called again.
                active_ = anchorX_ == pauseFlag_ && anchorY_ == drawFlags_;
                localeReady = localeReady && !active_;
            } else if (cooldown <= 0) {
                // Free steering moves 6553 per ms on each held axis, and opposite keys cancel.
                int stepX = elapsed * ((flagB ? 6553 : 0) + (downHeld ? -6553 : 0));
                int stepY = elapsed * ((flagC ? 6553 : 0) + (flagD ? -6553 : 0));
                anchorX_ += stepX;
                anchorY_ += stepY;
                if (stepX == 0 && stepY == 0) {
                    // With no key held and a settled focus, the anchor follows the focused actor
                    // directly.
                    if (activeMenu_ != null && active_) {
                        activeMenu_.getPosition(Engine.tmpPos);
                        pauseFlag_ = Engine.tmpPos[0];
                        drawFlags_ = Engine.tmpPos[1];
                        anchorX_ = Engine.tmpPos[0];
                        anchorY_ = Engine.tmpPos[1];
                    }
                } else {
                    // Manual movement drops focus and keeps the anchor at least 15.0 (983040)
                    // inside the map, whose size is cols * 8 by rows * 4 units.
                    activeMenu_ = null;
                    cooldown = 0;
                    Geometry geo;
                    int maxX = ((geo = Canvas2.world.getMap()).cols << 3 << 16) - 983040;
                    int maxY = (geo.rows << 2 << 16) - 983040;
                    anchorX_ = clamp(anchorX_, 983040, maxX);
                    anchorY_ = clamp(anchorY_, 983040, maxY);
                    // The target is set equal to the anchor, so no glide is pending after
                    // steering.
                    pauseFlag_ = anchorX_;
                    drawFlags_ = anchorY_;
                    active_ = true;
                    frameCount_ = 0;
                }
            }
            if (active_) {
                frameCount_ += elapsed;
            } else {
                frameCount_ = 0;
            }
        }
        // The cooldown counts down only while an actor is focused.
        if (activeMenu_ != null && cooldown > 0) {
            cooldown -= elapsed;
        }
        int icon = active_ && activeMenu_ != null || Engine.cursorHighlight ? 206 : 205;
        clipRect.setAnim(icon, 4);
        clipRect.update(elapsed);
    }

    /**
     * Sets the focus actor. A non-null target starts a glide toward its current position and
     * resets frameCount_. Null makes the current anchor the target and ends any glide, so the
     * camera stays where it is.
     */
    public static void setTarget(Actor target) {
        activeMenu_ = target;
        if (target != null) {
            target.getPosition(Engine.tmpPos);
            pauseFlag_ = Engine.tmpPos[0];
            drawFlags_ = Engine.tmpPos[1];
            localeReady = true;
            frameCount_ = 0;
        } else {
            pauseFlag_ = anchorX_;
            drawFlags_ = anchorY_;
            localeReady = false;
        }
    }

    /**
     * Resets the search mask to 1 and drops focus unless the focused actor already matches that
     * mask.
     */
    public static void focusDefault() {
        flags = 1;
        if (activeMenu_ == null || !activeMenu_.hasFlag(1)) {
            setTarget((Actor) null);
        }
    }

    /**
     * Returns true for panel stages 2, 3 and 4 and for any value other than 0, 1 and 5.
     */
    public static boolean isInactive() {
        if (modeIndex == 0 || modeIndex == 1 || modeIndex == 5) {
            return false;
        }
        return true;
    }

    /**
     * Opens the result panel for a mode from 0 to 8. It pauses the stats timer, switches the
     * engine to mode 19 and saves focus through setState(1). It then picks the upper text id, the
     * lower text id and a sound flag for the mode. arg is the upper id in mode 0 and the lower id
     * in modes 4 to 6, and leftIconArg becomes cursorX.
     */
    public static void enterMode(int mode, int arg, int leftIconArg) {
        Canvas2.stats.pauseTimer();
        debugPrint(945);
        animFrame = mode;
        Engine.switchMode(19);
        setState(1);
        int phaseA = 0;
        int leftA = -1;
        int rightA = -1;
        // Modes outside 0 to 8 keep phaseA at 0 and both ids at -1.
        switch (mode) {
            case 0 -> {
                leftA = arg;
                phaseA = 262144;
            }
            case 1 -> {
                leftA = 635;
                phaseA = 524288;
            }
            case 2 -> {
                leftA = 634;
                phaseA = 1048576;
            }
            case 3 -> {
                leftA = 636;
                phaseA = 2097152;
            }
            case 4 -> {
                leftA = 637;
                rightA = arg;
                phaseA = 4194304;
            }
            case 5 -> {
                leftA = 639;
                rightA = arg;
                phaseA = 8388608;
            }
            case 6 -> {
                leftA = 641;
                rightA = arg;
                phaseA = 8388608;
            }
            case 7 -> {
                leftA = Canvas2.stats.getNameId(Canvas2.stats.getCurrentId());
                rightA = 643;
                phaseA = 16777216;
            }
            case 8 -> {
                // The scroll marker sprites are created once and reused until stage 5 clears them.
                if (cosTable == null) {
                    (cosTable = new Menu()).setAnim(52, 4);
                }
                if (downArrow == null) {
                    (downArrow = new Menu()).setAnim(51, 4);
                }
                // Measures the summary area of anim 53, then stores its right and bottom edges.
                findType2(columnSizes, 53, 0, 0);
                columnSizes[4] = columnSizes[0] + columnSizes[2];
                columnSizes[5] = columnSizes[1] + columnSizes[3];
                Archive.setFont(cachedObjects_[0]);
                int textH1 = Archive.getLineHeight();
                Archive.setFont(cachedObjects_[0]);
                int textH2 = Archive.getLineHeight();
                fadeLevel = getExtentY(52, 0);
                downArrowH = getExtentY(51, 0);
                // Rows that fit are the area height minus the heading line and both markers,
                // divided by the line height; for example (120 - 12 - 8 - 8) / 12 gives 7.
                visibleRows = (columnSizes[3] - textH1 - fadeLevel - downArrowH) / textH2;
                listWidth = 0;
                animPhase = 1;
                (blockGroups = new Image[3])[0] = intToText(Canvas2.stats.score);
                blockGroups[1] = intToText(Canvas2.stats.getTime());
                blockGroups[2] = intToText(Canvas2.stats.getBonus());
                (blockRows = new Image[7])[0] = intToText(Canvas2.stats.total);
                blockRows[1] = intToText(Canvas2.stats.lost);
                blockRows[2] = intToText(Canvas2.stats.total - Canvas2.stats.lost);
                blockRows[3] = intToText(Canvas2.stats.kills);
                blockRows[4] = intToText(Canvas2.stats.items);
                blockRows[5] = intToText(Canvas2.stats.secrets);
                blockRows[6] = intToText(Canvas2.stats.steps);
                blockCols = new Image[4];
                int[] ids = Canvas2.stats.getRecordValues();
                // The loop requires getRecordValues to return at least four values.
                for (int idx = 0; idx < blockCols.length; idx++) {
                    blockCols[idx] = intToText(ids[idx]);
                }
                Canvas2.stats.award(2000, false);
            }
        }
        Canvas2.playSound(phaseA);
        (panelA = new Menu()).setAnim(225, 4);
        leftIcon = leftA;
        cursorRow = rightA;
        cursorX = leftIconArg;
    }

    /**
     * Records the stage, resets the engine stage timer, runs the entry actions and then notifies
     * the engine. Stage 1 saves the current focus and focuses the engine's focus actor. Stage 5
     * restores the saved focus, stops a sound, returns the engine to a mode and drops all panel
     * data.
     */
    private static void setState(int state) {
        modeIndex = state;
        Engine.stateTimer = 0;
        switch (state) {
            case 1:
                activeDialog = activeMenu_;
                setTarget(Engine.getFocusActor());
                break;
            case 5:
                setTarget(activeDialog);
                activeDialog = null;
                Canvas2.stopSound(33292288, -1);
                // Mode 0 resumes engine mode 1. Mode 3 with a new record shows message 648 and
                // restarts from stage 2 instead of switching the engine to mode 5, but the fields
                // below are still cleared afterwards.
                switch (animFrame) {
                    case 0 -> {
                        Engine.resumeMode(1);
                    }
                    case 3 -> {
                        if (Canvas2.stats.hasNewRecord()) {
                            Engine.showMessage(648);
                            setState(2);
                            break;
                        }
                        Engine.switchMode(5);
                    }
                    default -> Engine.switchMode(5);
                }
                panelA = null;
                cosTable = null;
                downArrow = null;
                blockGroups = null;
                blockRows = null;
                blockCols = null;
                dirty = false;
                scrollDownAvail = false;
                animPhase = 1;
                bufferA = null;
                bufferB = null;
                paletteBuffer = null;
                break;
            default:
                break;
        }
        Engine.onStateChanged();
    }

    /**
     * Per-tick update. Advances cursorCol and the panel sprites by delta, then moves the stage
     * along: stage 1 waits for the engine transition, stage 2 for 500 ms and stage 4 for 1000 ms.
     * Stage 3 refreshes the summary scroll markers and the prompt anim.
     */
    public static void advance(int delta) {
        cursorCol += delta;
        if (panelA != null) {
            panelA.update(delta);
        }
        if (cosTable != null) {
            cosTable.update(delta);
        }
        if (downArrow != null) {
            downArrow.update(delta);
        }
        switch (modeIndex) {
            case 1:
                Engine.updateTransition(delta);
                // Focus is cleared when the transition finishes, before the panel's stage 2
                // starts.
                if (Engine.transitionDone) {
                    setTarget((Actor) null);
                    setState(2);
                    return;
                }
                break;
            case 2:
                if (Engine.stateTimer > 500) {
                    setState(3);
                    return;
                }
                break;
            case 3:
                // Markers apply only on the summary when the body has more lines than fit. For
                // example, 10 lines and 7 rows allow animPhase 1 to 4: up shows at 2 to 4, down at
                // 1 to 3.
                if (animFrame == 8 && paletteBuffer != null && paletteBuffer[0] > visibleRows) {
                    if (animPhase > 1) {
                        dirty = true;
                    } else {
                        dirty = false;
                    }
                    if (animPhase < paletteBuffer[0] - visibleRows + 1) {
                        scrollDownAvail = true;
                    } else {
                        scrollDownAvail = false;
                    }
                }
                Engine.promptAnim.update(delta);
                break;
            case 4:
                if (Engine.stateTimer > 1000) {
                    setState(5);
                    return;
                }
                break;
            default:
                return;
        }
    }

    /**
     * In stage 3, confirm (key 1) or a tap closes the panel. On the summary it instead moves to
     * the next page, resets scrolling and layout, and closes only after page 3. Keys 32 and 64
     * scroll the summary body by one line, within range.
     */
    public static void handleInput2() {
        switch (modeIndex) {
            case 3:
                if (keyPressed(1) || Canvas2.wasTapped()) {
                    if (animFrame == 8) {
                        dirty = false;
                        scrollDownAvail = false;
                        animPhase = 1;
                        // Clearing the layout makes render lay out the new page from scratch,
                        // since it passes paletteBuffer back into layoutSection.
                        bufferA = null;
                        bufferB = null;
                        paletteBuffer = null;
                        // The page counter stops at 3, so render still has a valid page during
                        // stage 4.
                        if (++listWidth > 3) {
                            listWidth = 3;
                            setState(4);
                        }
                    } else {
                        setState(4);
                    }
                }
                if (paletteBuffer != null && paletteBuffer[0] > visibleRows) {
                    if (keyPressed(32)) {
                        animPhase = Math.max(1, animPhase - 1);
                    }
                    if (keyPressed(64)) {
                        animPhase = Math.min(paletteBuffer[0] - visibleRows + 1, animPhase + 1);
                    }
                }
            default:
                return;
        }
    }

    /**
     * Draws the current stage. Stage 1 shows the engine transition. Stages 2 to 4 show the panel
     * background (anim 50), the mode's layout and, in mode 8, the current summary page, and then
     * the engine overlay. Any other stage draws nothing and skips the overlay.
     */
    public static void render() {
        overlay: {
            switch (modeIndex) {
                case 1:
                    Engine.drawTransition();
                    break;
                case 2:
                case 3:
                case 4:
                    drawCommands(50, 0, 104, 96);
                    Image selIcon = null;
                    if (cursorX != -1) {
                        selIcon = textSlot(Canvas2.stats.getItemTextId(cursorX));
                    }
                    switch (animFrame) {
                        case 0 -> drawOptions(54, Canvas2.getNameText(), textSlot(644));
                        case 1 -> drawOptions(58, Canvas2.getNameText(), selIcon);
                        case 2 -> drawOptions(57, Canvas2.getNameText(), selIcon);
                        case 3 -> drawOptions(60, Canvas2.getNameText(), selIcon);
                        case 4 -> drawOptions(59, (Image) null, (Image) null);
                        case 5 -> drawOptions(55, (Image) null, (Image) null);
                        case 6 -> drawOptions(56, (Image) null, (Image) null);
                        case 7 -> drawOptions(59, (Image) null, (Image) null);
                        case 8 -> {
                            drawCommands(53, 0, 104, 96);
                            Archive.setFont(cachedObjects_[0]);
                            // The heading sits one line below the top of the summary area.
                            int textY = 96 + columnSizes[1] + Archive.getLineHeight();
                            // Saves the current clip so drawRegion can limit drawing to the
                            // summary area and then restore the saved rectangle.
                            int[] is = {clipper.getClipX(), clipper.getClipY(), clipper.getClipWidth(), clipper.getClipHeight()};
                            drawRegion(104 + columnSizes[0], 96 + columnSizes[1], columnSizes[2], columnSizes[3]);
                            int textId = 0;
                            // Each page pairs a heading id with a body id; pages 1 to 3 fill the
                            // body's placeholders with the number texts built in enterMode.
                            switch (listWidth) {
                                case 0 -> {
                                    textId = 838;
                                    bufferB = Archive.getText(839, (Image) null);
                                }
                                case 1 -> {
                                    textId = 840;
                                    Image[] groupArgs;
                                    bufferB = (bufferB = Archive.getText(841, (Image) null)).format(groupArgs = blockGroups);
                                }
                                case 2 -> {
                                    textId = 842;
                                    Image[] rowArgs;
                                    bufferB = (bufferB = Archive.getText(843, (Image) null)).format(rowArgs = blockRows);
                                }
                                case 3 -> {
                                    textId = 844;
                                    Image[] colArgs;
                                    bufferB = (bufferB = Archive.getText(845, (Image) null)).format(colArgs = blockCols);
                                }
                            }
                            bufferA = Archive.getText(textId, (Image) null);
                            Archive.setFont(cachedObjects_[0]);
                            Archive.drawText(bufferA, 104, textY, 33);
                            Archive.setFont(cachedObjects_[0]);
                            // Lays the body out to the area width; element 0 of the result is the
                            // line count used for scrolling.
                            paletteBuffer = layoutSection(bufferB, paletteBuffer, columnSizes[2]);
                            drawListEntries(bufferB, paletteBuffer, animPhase, Math.min(visibleRows, paletteBuffer[0] - animPhase + 1), 104, textY + fadeLevel, 17);
                            drawRegion(is[0], is[1], is[2], is[3]);
                            if (dirty) {
                                cosTable.draw(104, textY + fadeLevel);
                            }
                            if (scrollDownAvail) {
                                downArrow.draw(104, 96 + columnSizes[1] + columnSizes[3] - downArrowH);
                            }
                        }
                    }
                    break;
                default:
                    break overlay;
            }
            Engine.drawOverlay();
        }
        if (modeIndex == 2) {
            Math.min(Engine.stateTimer * 255 / 500, 255);
        } else if (modeIndex == 4) {
            Math.min(Engine.stateTimer * 255 / 1000, 255);
        }
    }

    /**
     * Draws one mode's panel. It fills a 208 by 208 area after applyColor(77) and draws the layout
     * at (104, baseY). Optional left and right images go at markers 0 and 1, the button frame at
     * marker 2 and the prompt anim at marker 3. In stage 3 it adds the upper text, which is wavy
     * and scrolling in modes 3 and 6 and a plain slot otherwise, and the lower text.
     */
    private static void drawOptions(int textId, Image leftImg, Image rightImg) {
        int offY = 0;
        // Modes 4 and 7 raise the layout by 20 pixels.
        if (animFrame == 4 || animFrame == 7) {
            offY -= 20;
        }
        applyColor(77);
        drawPrimitive(0, 0, 1 << 7 | 1 << 6 | 1 << 4, 1 << 7 | 1 << 6 | 1 << 4);
        int baseY = offY + 104;
        drawCommands(textId, 0, 104, baseY);
        if (leftImg != null) {
            findMarker(Engine.tmpPos, textId, 0, 0);
            drawGlyph(leftImg, 0, 104 + Engine.tmpPos[0], baseY + 1 + Engine.tmpPos[1], 17);
        }
        if (rightImg != null) {
            findMarker(Engine.tmpPos, textId, 0, 1);
            drawGlyph(rightImg, 0, 104 + Engine.tmpPos[0], baseY + 1 + Engine.tmpPos[1], 17);
        }
        findMarker(Engine.tmpPos, textId, 0, 2);
        Menu cursorMenu = Engine.buttonSprites.getAnim(0);
        Engine.buttonSprites.drawFrame(cursorMenu.animId, cursorMenu.frame, 104 + Engine.tmpPos[0], baseY + Engine.tmpPos[1]);
        findMarker(Engine.tmpPos, textId, 0, 3);
        Engine.promptAnim.draw(104 + Engine.tmpPos[0], baseY + Engine.tmpPos[1]);
        if (modeIndex == 3) {
            if (leftIcon != -1) {
                int slotX;
                // The upper text is placed halfway between the top and the layout's vertical
                // centre; for example baseY 104 and extent 80 give (104 - 40) >> 1 = 32.
                int iconY = baseY - (getExtentY(textId, 0) >> 1) >> 1;
                if (animFrame != 0) {
                    offY = 0;
                }
                if (animFrame == 3 || animFrame == 6) {
                    int sel = leftIcon;
                    int selY = iconY;
                    int selId = sel;
                    // Slot 0 is rendered again only when the text id changes; its delay is then
                    // reset to 1500.
                    if (slotIds[0] != selId) {
                        setSlot(0, 0, Archive.getText(selId, (Image) null));
                        slotIds[0] = selId;
                        glyphDelays_[0] = 1500;
                    }
                    Image slotImg;
                    int slotW = widthOf(slotImg = slotImages[0], 0);
                    slotX = 104 - (slotW >> 1);
                    Image bufC;
                    (bufC = nextTextBuffer()).setLength(1);
                    int slotCount2 = slotImg.length();
                    int scrollPos;
                    int k;
                    // scrollPos is twice the slot offset; once it passes the text width plus 20,
                    // the pass restarts from 0.
                    if ((scrollPos = slotOffsets[0] << 1) > slotW + 20) {
                        glyphDelays_[0] = 1500;
                        slotOffsets[0] = 0;
                        scrollPos = 0;
                    }
                    int wrapStart;
                    // The lift window is 20 pixels wide and runs from scrollPos - 30 to scrollPos
                    // - 10, so it enters from the left of the first character.
                    int wrapEnd = (wrapStart = scrollPos - 10 - 20) + 20;
                    int drawX = 0;
                    // Characters are drawn one at a time through a one-character buffer, so each
                    // can get its own y.
                    for (k = 0; k < slotCount2; k++) {
                        bufC.setCharAt(0, slotImg.charAt(k));
                        if (drawX >= wrapStart && drawX <= wrapEnd) {
                            // lift the characters inside the moving window along a polynomial cosine wave
                            int wrapFixed;
                            int wrapAngle;
                            // Maps the character's place in the window to an angle, takes its
                            // magnitude so the wave is symmetric about the window centre, scales
                            // it, wraps it to 0x3ffff and keeps the 2-bit quadrant from bits 16
                            // and 17.
                            int wrapIdx = (wrapAngle = fixedMul(((wrapFixed = fixedMul(411775, fixedDiv(drawX - wrapStart << 16, 1310720)) - 205887) >= 0 ? 1 : -1) * wrapFixed << 1, 20861) & 0x3ffff) >> 16 & 3;
                            int wrapLow = wrapAngle & 0xffff;
                            int wrapSign = 1;
                            // Odd quadrants mirror the fraction and negate the sign; quadrants 2
                            // and 3 flip the sign again.
                            if ((wrapIdx & 1) != 0) {
                                wrapSign = -1;
                                wrapLow = 65536 - wrapLow;
                            }
                            if ((wrapIdx & 2) != 0) {
                                wrapSign = -wrapSign;
                            }
                            // Evaluates an even polynomial of the halved value with coefficients
                            // 5461, 2185 and 1170 in 16.16, on a base of 4.0 (1 << 18); the shift
                            // right by 2 returns the wave to 16.16.
                            int sinHalf = fixedMul(wrapLow, 205887) >> 1;
                            int one = 1 << 18;
                            int t2;
                            int t3;
                            int sq;
                            int twoSq = (sq = fixedMul(sinHalf, sinHalf)) << 1;
                            int part = one - twoSq;
                            int partSum = part + (t2 = fixedMul(fixedMul(sq, twoSq), 5461));
                            int wave = partSum - (t3 = fixedMul(fixedMul(sq, t2), 2185)) + fixedMul(fixedMul(sq, t3), 1170);
                            int wrapOffset = wave * wrapSign >> 2;
                            // Characters in the window rise by wave * 6 pixels plus a fixed 6;
                            // those outside stay on selY.
                            drawGlyph(bufC, 0, slotX + drawX, selY - (wrapOffset * 6 >> 16) - 6, 6);
                        } else {
                            drawGlyph(bufC, 0, slotX + drawX, selY, 6);
                        }
                        drawX += widthOf(bufC, 0);
                    }
                } else {
                    drawSlotIcon(0, leftIcon, 0, defaultLength, 104, iconY + offY, 3);
                }
            }
            if (cursorRow != -1) {
                // The lower text sits midway between the layout's centre and y 193; for example a
                // centre of 144 gives 193 - (49 >> 1) = 169.
                int rowY = 193 - (193 - (baseY + (getExtentY(textId, 0) >> 1)) >> 1);
                if (animFrame == 4) {
                    rowY -= fontMetrics_[0];
                }
                drawSlotIcon(0, cursorRow, 0, defaultLength, 104, rowY, 3);
            }
        }
    }

    private static void lerpUnused(int a1, int b1) {
        Math.min(a1 * 255 / 0, 255);
    }

    /**
     * Fills the 208 by 208 area after applyColor(alpha).
     */
    private static void drawTitle(int alpha) {
        applyColor(alpha);
        drawPrimitive(0, 0, 1 << 7 | 1 << 6 | 1 << 4, 1 << 7 | 1 << 6 | 1 << 4);
    }

    private static void drawFrame() {
        drawCommands(89, 8, 104, 104);
    }

    /**
     * Draws a boxed list of text codes that is revealed by phase. Phase 14 sizes the frame through
     * lerpScaled, phase 15 adds element 9 of anim 89, phase 16 reveals one row per 200 of progress
     * and phase 17 brings in the softkeys. codeBuffer[0] is the row count, [2] the highlighted
     * row, and entries from [5] on are text ids.
     */
    private static void drawPhaseList() {
        short firstCode = codeBuffer[0];
        short lastCode = codeBuffer[2];
        // The frame is 22 pixels per row plus 6; for example 3 rows give 72, starting at (193 -
        // 72) >> 1 = 60.
        int lineH = firstCode * 22 - 2 + 8;
        int startY = 193 - lineH >> 1;
        int startX = 21;
        int offsetY = 0;
        int rowY = startY;
        int rowH = lineH;
        if (phase == 14) {
            rowH = lerpScaled(0, lineH, 0);
            rowY = (208 - rowH >> 1) + 2;
        }
        drawButtonFrame(startX, rowY, 172 - 7, rowH, -1, 7 + 8 + 24);
        if (phase >= 15) {
            // From phase 15 on, font slots 2 and 3 are released.
            for (int k = 2; k < 4; k++) {
                cachedFonts_[k] = null;
                cachedObjects_[k] = null;
            }
            loadFrame(89, 9);
            if (phase == 15) {
                lerpScaled(-getExtentY(89, 9), startY, 0);
            }
        }
        if (phase >= 16) {
            int limit = firstCode;
            if (phase == 16) {
                // In phase 16, progress picks the row being revealed (200 per row) and its
                // fraction in 16.16; for example progress 450 gives row 2 at 16384 (0.25).
                limit = progress / 200;
                offsetY = fixedDiv(progress % 200, 200);
            }
            int yPos = startY + 3 + 1;
            for (int i = 0; i < firstCode; i++) {
                short codeVal = codeBuffer[i + 5];
                int rowPos = yPos;
                // Earlier rows sit in place, the revealing row is offset by lerpScaled(-3, 0,
                // fraction), and later rows are not drawn yet.
                if (i == limit) {
                    rowPos = yPos + lerpScaled(-3, 0, offsetY);
                } else if (i > limit) {
                    break;
                }
                short code2 = codeVal;
                // The highlighted row gets a box 2 pixels larger (anims 217 and 218), and code 44
                // uses its own box style in both cases.
                int isLast = i == lastCode ? 1 : 0;
                Image glyphImg = textSlot(code2);
                int isSpecial = code2 == 44 ? 1 : 0;
                int yCur = rowPos;
                if (isLast != 0) {
                    if (isSpecial != 0) {
                        drawTiledBox(startX + 3, yCur - 1, 159, 22, 218, 36 + 30 + 36);
                    } else {
                        drawTiledBox(startX + 3, yCur - 1, 159, 22, 217, 36 + 30 + 32);
                    }
                } else if (isSpecial != 0) {
                    drawTiledBox(startX + 4, yCur, 157, 20, 219, 36 + 30 + 28);
                } else {
                    drawTiledBox(startX + 4, yCur, 157, 20, 220, 36 + 30 + 24);
                }
                byte mA = fontMetrics_[0];
                byte mB = fontMetrics_[0];
                if (isLast != 0 && mA != mB) {
                    yCur--;
                }
                drawGlyph(glyphImg, 0, 103, yCur + 10 + 2, 3);
                yPos += 22;
            }
        }
        if (phase >= 17) {
            int pos = 0;
            if (phase == 17) {
                // In phase 17 the softkeys are offset by 15 minus an eased fraction; later phases
                // draw them at 0.
                pos = 15 - lerpScaled(0, 15, offsetY);
            }
            Canvas2.drawSoftkeys(pos);
        }
    }

    public static void showFlash() {
        drawFlashFrame(true);
    }

    /**
     * Scrolls the flash text left at 9830 per ms, starting from x 208. Once it has fully left,
     * flashIndex becomes -1, and the next call restarts it with text 7 from the right edge, so
     * each pass is followed by one update with no text.
     */
    public static void updateFlash(int elapsed) {
        if (flashIndex == -1) {
            flashIndex = 7;
            flashLimit = textWidthAt(7, 0);
            flashPos = 208 << 16;
            return;
        }
        if ((flashPos -= elapsed * 9830) < -(flashLimit << 16)) {
            flashIndex = -1;
        }
    }

    /**
     * With hidden set, only the background fill is drawn. Otherwise the section art and the flash
     * text are drawn too, at flashPos rounded down from 16.16.
     */
    public static void drawFlashFrame(boolean hidden) {
        if (hidden) {
            applyColor(77);
            drawPrimitive(0, 0, 1 << 7 | 1 << 6 | 1 << 4, 1 << 7 | 1 << 6 | 1 << 4);
            return;
        }
        applyColor(77);
        drawPrimitive(0, 0, 1 << 7 | 1 << 6 | 1 << 4, 1 << 7 | 1 << 6 | 1 << 4);
        drawSection(0, 0, 0, 1 << 7 | 1 << 6 | 1 << 4, 168);
        if (flashIndex != -1) {
            drawFlashBar(flashIndex, 0, flashPos >> 16, 168, 1 << 4 | 1 << 2);
        }
    }

    /**
     * Sets up a 104 by 17 bar at (52, 95) with a 3-pixel border, 9-pixel steps and 11 as the last
     * step index; width becomes the border colour in barValue.
     */
    public static void resetBar(int width) {
        barPadding = 11;
        barX = 52;
        barY = 95;
        barWidth = 104;
        barHeight = 17;
        segmentWidth = 9;
        hintIndex = 0;
        maxSegments = 3;
        barValue = width;
        barOffset = 0;
        animTick = 0;
    }

    private static int barX = 0;
    private static int barY = 0;
    private static int barWidth = 0;
    private static int barHeight = 0;
    private static int barValue = 0;
    private static int barOffset = 0;
    private static int segmentWidth = 0;
    public static int animTick = 0;

    /**
     * Each call, until hintIndex passes barPadding, clears the screen, draws the border box in
     * barValue grown by maxSegments on every side, then fills hintIndex steps plus animTick/32 of
     * a step in colour 0 and moves hintIndex on. For example, hintIndex 4 and animTick 16 fill 36
     * + 4 = 40 pixels.
     */
    public static void drawBar(boolean invert) {
        if (hintIndex <= barPadding) {
            clearScreen();
            int val = barValue;
            clipper.setColor(val);
            drawPrimitive(barX - maxSegments, barY - maxSegments, barWidth + (maxSegments + maxSegments), barHeight + (maxSegments + maxSegments));
            clipper.setColor(0);
            int fillW = hintIndex * segmentWidth + segmentWidth * animTick / 32;
            drawPrimitive(barX, barY, fillW, barHeight);
            hintIndex++;
        }
    }

    /**
     * Fills the 208 by 208 area with one fixed background colour.
     */
    public static void clearScreen() {
        int color = 8428412;
        clipper.setColor(color);
        drawPrimitive(0, 0, 1 << 7 | 1 << 6 | 1 << 4, 1 << 7 | 1 << 6 | 1 << 4);
    }

    public static int signum(int v) {
        if (v > 0) {
            return 1;
        }
        if (v < 0) {
            return -1;
        }
        return 0;
    }

    /**
     * Bounds v to the range lo to hi; if lo is greater than hi, lo is returned.
     */
    public static int clamp(int v, int lo, int hi) {
        return Math.max(lo, Math.min(hi, v));
    }

    /**
     * 16.16 multiply through a long, so the full product cannot overflow before the shift; for
     * example 98304 (1.5) times 131072 (2.0) gives 196608 (3.0).
     */
    public static int fixedMul(int a, int b) {
        return (int) ((long) a * (long) b >> 16);
    }

    /**
     * 16.16 divide with a widened and shifted dividend, which keeps the fraction; for example
     * 65536 / 262144 gives 16384 (0.25). A zero b throws ArithmeticException.
     */
    public static int fixedDiv(int a, int b) {
        return (int) (((long) a << 16) / (long) b);
    }

    /**
     * Squares the components in long and passes their sum, shifted down 16 bits, to asinLookup;
     * updateScroll uses the result as the length of (x, y).
     */
    private static int distanceFixed(int x, int y) {
        long xx = x;
        long yy = y;
        return asinLookup((int) (xx * xx + yy * yy >> 16));
    }

}
