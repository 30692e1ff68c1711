/*
 * Moves a pointer across the map in 16.16 fixed-point coordinates, either freely under the
 * direction keys or by gliding to the nearest interactable actor in the held direction. It also
 * runs a phased overlay, opened by startGame and driven each frame by tick, handleInput and draw,
 * including a paged, scrollable statistics panel. A second flow, opened by openScene and driven by
 * processInput, advanceTime and endFrame, runs a scored round whose price and random outcome come
 * from startRound and chooseResult. All state is static and shared between these flows. The rest
 * are helpers for recolouring indexed PNG palettes (initCrcTable must run first), hashed records
 * and memory housekeeping.
 */
package unnamed;

public final class MinigameController {
  public static final short[] ID_TABLE = { 81, 4, -1, 3, 118, 255, 110, 77, 38, 109, 0,
      110, 717, 75, 80, 81, 718, 719, 130, 716, 720, 721, 21, 87, 724, 18,
      86, 722, 12, 93, 2, 723, 11, 108, 92, 90, 128, 748, 116, 117, 116,
      16, 117, 8, 89, 91, 4, 118, 10, 109, 119, 120, 111, 112, 113, 114,
      121, 122, 123, 13, 125, 15, 103, 104, 105, 126, 17, 85, 127, 1, 94,
      120, 128, 20, 129, 8, 131, 22, 95, 96, 99, 100, 97, 98, 64, 68, 129,
      119, 728, 30, 815, 83, 25, 820, 121, 120, 848, 125, 33, 124, 9, 34,
      711, 712, 122, 232, 714, 2, 115, 136, 809, 145, 863, 82, 846, 126,
      810, 127, 849, 124, 132, 818, 847, 123, 133, 817, 131, 23, 24, 137,
      128, 106, 107, 135, 136, 138, 139, 184, 185, 186, 187, 188, 189, 190,
      191, 153, 65, 158, 151, 157, 150, 156, 149, 154, 152, 148, 155, 159,
      160, 161, 162, 163, 164, 165, 166, 147, 146, 143, 145, 144, 167, 66,
      169, 67, 170, 171, 172, 173, 174, 175, 176, 177, 178, 179, 180, 181,
      182, 183, 184, 185, 168, 16553, 16552, 169, 182, 16567, 16566, 183,
      174, 16559, 16558, 175, 171, 16557, 16555, 173, 177, 16563, 16561,
      179, 178, 16562, 16564, 180, 176, 16560, 181, 16565, 151, 16536,
      16535, 152, 165, 16550, 16549, 166, 157, 16542, 16541, 158, 153,
      16539, 16537, 155, 154, 16540, 16538, 156, 161, 16547, 16545, 163,
      162, 16546, 16548, 164, 159, 16543, 74, 75, 73, 76, 78, 79, 77, 80,
      70, 71, 69, 72, 16471, 87, 16470, 86, 16476, 92, 16475, 91, 16477,
      93, 16478, 94, 95, 16481, 16479, 97, 96, 16480, 16482, 98, 16488,
      104, 16489, 105, 16492, 108, 16490, 106, 16491, 107, 16495, 111,
      16494, 110, 16496, 112, 16498, 114, 16497, 113, 16500, 116, 16499,
      115, 16502, 118, 16501, 117, 16505, 121, 123, 16507, 122, 16506,
      16484, 100, 16485, 101, 16487, 103, 16483, 99, 16486, 102, 16473, 89,
      16468, 84, 16472, 88, 16474, 90, 16469, 85, 146, 147, 148, 149, 134,
      135, 36, 35, 130, 131, 26, 27, 28, 29, 124, 125, 126, 127, 128, 129 };

  static {
    int[] values = { 0xC000, 55705, 55705, 55705, 55705 };
  }

  /**
   * Actor the pointer is attached to; moveStep and setTarget keep targetX and targetY in step with
   * its position.
   */
  public static Actor target;
  /**
   * Pointer position in 16.16 fixed point: renderOverlay shifts it right by 16 to get whole units
   * before adding the camera offset.
   */
  public static int playerX;
  public static int playerY;
  /**
   * Point the pointer glides toward while moving is set; it equals the pointer itself when no
   * target is held.
   */
  public static int targetX;
  public static int targetY;
  /**
   * Set once the pointer has reached its target point, or while it moves freely under the keys;
   * handleClick and the label box act only when it is set.
   */
  private static boolean moveActive;
  /**
   * Milliseconds moveActive has been continuously set; the label box in renderOverlay shows only
   * during the first 1000.
   */
  private static int targetTimer;
  public static DrawOp canvasOp;
  /**
   * Milliseconds after snapping to an actor during which free key movement is held off; it counts
   * down only while a target is held.
   */
  private static int retargetDelay;
  private static int drawX;
  private static int drawY;
  /**
   * Mode passed to Actor.canInteract when choosing a snap target; cancelTarget sets it to 1.
   */
  public static int clickState;
  /**
   * True while the pointer glides toward targetX and targetY; cleared on arrival.
   */
  public static boolean moving;
  public static boolean leftHeld;
  public static boolean rightHeld;
  public static boolean downHeld;
  public static boolean upHeld;
  /**
   * Overlay phase set by setPhase: 1 runs Game.update, 2 and 4 wait on Game.timer, 3 takes input,
   * 5 restores the game; isInGame treats 0, 1 and 5 as not in game.
   */
  public static int state;
  /**
   * Panel kind chosen by startGame; it selects the tile, labels, vertical offset and, for kind 8,
   * the paged layout.
   */
  private static int menuKind;
  private static int topIcon;
  private static int bottomIcon;
  /**
   * Item whose resource scene draw shows in the panel, or -1 for none.
   */
  public static int selectedItem;
  private static int frameTime;
  /**
   * Target held before phase 1, so that phase 5 can restore it.
   */
  public static Actor savedTarget;
  /**
   * Page of the kind-8 panel, 0 to 3.
   */
  private static int stage;
  private static DrawOp hudOp;
  private static Scene sceneA = new Scene();
  private static Scene sceneB = new Scene();
  /**
   * Line layout of the current page from Ui.layoutText; element 0 is read as the number of lines.
   */
  private static short[] layoutData;
  /**
   * One-based index of the first visible line of the kind-8 page.
   */
  private static int cursor;
  /**
   * Number of lines that fit in the kind-8 panel between its heading and the two arrows.
   */
  private static int visibleCount;
  private static boolean canScrollUp;
  private static boolean canScrollDown;
  private static DrawOp upArrowOp;
  private static DrawOp downArrowOp;
  private static int upArrowH;
  private static int downArrowH;
  private static Scene[] levelScenes;
  private static Scene[] statScenes;
  private static Scene[] iconScenes;
  /**
   * Panel slot 53 as x, y, width and height, followed by the right and bottom edges computed in
   * startGame.
   */
  private static int[] panelRect = new int[6];
  /**
   * 256-entry CRC table filled by initCrcTable and read by loadRecoloredPng.
   */
  private static int[] crcTable;
  public static boolean hintShown;
  public static boolean pendingExit;
  public static Actor roundActor;
  public static int roundType;
  public static boolean finished;
  /**
   * Current setStage value; processInput and endFrame treat 4 as the paid-entry prompt and 5 as
   * the result screen.
   */
  public static int roundPhase;
  /**
   * Progress track passed to checkLevelUp in stage 1: 1 to 3 for round kinds 0 to 2, and 4 for
   * rounds prepared by startRound.
   */
  private static int roundStep;
  private static boolean timeLimited;
  /**
   * Countdown in milliseconds that advanceTime applies only while timeLimited is set.
   */
  private static int timeLeft;
  /**
   * Set by requestExit; the next processInput consumes it and quits.
   */
  private static boolean inputLocked;
  /**
   * Value from World.nextInt(0, 65536) that chooseResult sorts into three bands split at 21823 and
   * 43712.
   */
  private static int randomRoll = 0;
  public static boolean roundStarted;
  /**
   * Score a paid round costs; set in startRound and deducted in processInput.
   */
  public static int requiredScore;
  private static boolean hardMode;
  private static boolean autoPlay;
  private static int titleA;
  private static int titleB;
  private static int resultA;
  private static int resultB;

  public static boolean skipFrame;

  /**
   * Clears all four held-direction flags, so the next moveStep neither moves freely nor picks a
   * snap target.
   */
  public static void resetKeys() {
    leftHeld = false;
    rightHeld = false;
    downHeld = false;
    upHeld = false;
  }

  /**
   * Reads the four direction keys into the held flags; Game.poll runs only when at least one of
   * them is down.
   */
  public static void updateKeys() {
    leftHeld = Ui.isDown(648);
    rightHeld = Ui.isDown(1296);
    upHeld = Ui.isDown(416);
    downHeld = Ui.isDown(1600);
    if (Ui.isDown(648) || Ui.isDown(1296) || Ui.isDown(416)
        || Ui.isDown(1600)) {
      Game.poll();
    }
  }

  /**
   * Once the pointer has arrived on a target, opens the menu if that target is Game.cursor and
   * selects it otherwise; with no arrived target on screen 5, it sends command 76 for the grid
   * cell under the pointer if the camera reports a hit there.
   */
  public static void handleClick() {
    Actor a1;
    Game.poll();
    if ((a1 = target) != null && moveActive) {
      if (a1 != null && a1.equals(Game.cursor)) {
        Game.showMenu();
      } else {
        Game.select(a1);
      }
    } else if (Game.screenId == 5 && moveActive) {
      // Both cell coordinates are computed from the full 16.16 pointer position.
      int e1 = Grid.toCellX(playerX, playerY);
      int f1 = Grid.toCellY(playerX, playerY);
      if (World.camera.isHit(e1, f1))
        Game.sendCommand(76, null, e1, f1);
    }
  }

  /**
   * Draws the pointer at its screen position, or during a drag passes that position to Game.dragTo
   * and draws nothing; in state 1 nothing happens.
   */
  public static void renderOverlay() {
    int e1;
    if (state == 1)
      return;
    MinigameController.drawX = playerX;
    MinigameController.drawY = playerY;
    // While dragging, the held target's position is used in place of the pointer's own.
    if (Game.dragging && target != null) {
      MinigameController.drawX = targetX;
      MinigameController.drawY = targetY;
    }
    // Drops the 16 fraction bits, then adds the camera offset.
    MinigameController.drawX = (MinigameController.drawX >> 16) + World.camera.getOffsetX();
    MinigameController.drawY = (MinigameController.drawY >> 16) + World.camera.getOffsetY();
    if (Game.dragging) {
      Game.dragTo(MinigameController.drawX, MinigameController.drawY);
      return;
    }
    Display.drawAt(canvasOp, MinigameController.drawX, MinigameController.drawY);
    // The label box appears only after arrival, only for the first 1000 ms, and not for actors of
    // type 4.
    if (moveActive && target != null && targetTimer < 1000) {
      int g1 = target.getType();
      if (g1 != 4) {
        e1 = Render.textWidth(g1, 0);
        int i1 = Render.lineHeight() - 2;
        // The box is the text width plus 3 on each side, and the line height minus 2 plus 2 on
        // each side; a 20-wide text gives a box 26 wide placed 31 left of the pointer, clamped at
        // x 0.
        int i2 = e1 + 3 + 3;
        int i3 = i1 + 2 + 2;
        int i4 = Math.max(0, MinigameController.drawX - 5 - i2);
        int i5 = MinigameController.drawY - 5 - i3;
        Display.setColorFromPalette(77);
        Display.drawRectangle(i4, i5, i2, i3);
        Display.setColorFromPalette(76);
        // The fill is inset by one inside the palette-77 outline.
        Display.fillRectangle(i4 + 1, i5 + 1, i2 - 1, i3 - 1);
        // The icon is centred horizontally on the text width.
        Render.drawIcon(g1, 0, i4 + 3 + (e1 >> 1), i5 + 2, 17);
      }
    }
  }

  /**
   * Per-frame pointer update: picks a snap target from the held keys, glides toward the target or
   * moves freely, then updates the timers and the draw layer. Nothing happens while Game is busy,
   * and while paused only the retarget countdown and the draw op advance.
   */
  public static void moveStep(int elapsed) {
    if (Game.isBusy())
      return;
    if (!Game.paused) {
      // The snap search runs only when no glide is already under way.
      if (!moving) {
        // Direction vector from the held keys, one whole unit per axis; opposite keys cancel to
        // zero.
        int i2 = (rightHeld ? 65536 : 0) + (leftHeld ? -65536 : 0);
        int i3 = (downHeld ? 65536 : 0) + (upHeld ? -65536 : 0);
        if (i2 != 0 || i3 != 0) {
          int d1 = Render.angleOf(i3, i2);
          int i4 = Game.mapWidth << 16;
          int i5 = Game.mapHeight << 16;
          Actor b1 = null;
          Actor[] actors;
          // Best squared distance so far, in units with 8 fraction bits; 5632 >> 8 is 22, so only
          // actors closer than 22 whole units can be chosen.
          long l1 = 5632 * 5632;
          int startX = playerX;
          int startY = playerY;
          int b3 = Render.wrapAngle(d1);
          Actor[] arr2 = actors = Game.getActors();
          int length = arr2.length;
          int e1 = MinigameController.clickState;
          for (int i6 = 0; i6 < length; i6++) {
            Actor b4;
            (b4 = arr2[i6]).getPosition(Game.pointBuf);
            int i7 = Game.pointBuf[0];
            int i8 = Game.pointBuf[1];
            // The current target and actors that refuse interaction in clickState mode are
            // skipped.
            if ((b4 != null && b4.equals(MinigameController.target))
                || !b4.canInteract(e1))
              continue;
            int abs = Math.abs(startX - i7);
            int abs1 = Math.abs(startY - i8);
            // A candidate must lie within the map size on each axis and must not sit exactly on
            // the pointer.
            if (abs <= i4 && abs1 <= i5 && (abs != 0 || abs1 != 0)) {
              // Wrapped angle between the held direction and the direction to the actor; only
              // actors within 51472 of the held direction qualify.
              int f1 = Render.wrapAngle(b3 - Render.angleOf(i8 - startY, i7 - startX));
              if (Math.abs(f1) < 51472) {
                // Shifting right by 8 before squaring keeps the squares small; the strict
                // comparison keeps the first of equally distant actors.
                long l2 = startX - i7 >> 8;
                long l3 = startY - i8 >> 8;
                long l4;
                if ((l4 = l2 * l2 + l3 * l3) < l1) {
                  b1 = b4;
                  l1 = l4;
                }
              }
            }
          }
          Actor b4 = b1;
          if (b1 != null) {
            // Snapping starts a glide and holds off free movement for 200 ms.
            MinigameController.setTarget(b4);
            MinigameController.retargetDelay = 200;
          }
        }
      }
      if (moving) {
        // The target may move, so its position is re-read each frame before stepping.
        if (target != null) {
          target.getPosition(Game.pointBuf);
          MinigameController.targetX = Game.pointBuf[0];
          MinigameController.targetY = Game.pointBuf[1];
        }
        // Step length in 16.16 is 9830 per ms; 50 ms gives 491500, about 7.5 units.
        int i2 = elapsed * 9830;
        int i3 = targetX - playerX >> 8;
        int i4 = targetY - playerY >> 8;
        int c1 = Render.hypot(i3, i4);
        // c1 is the distance with 8 fraction bits, so shifting it left by 8 compares it on the
        // same 16.16 scale as the step; a step that reaches the target snaps onto it exactly.
        if (i2 >= c1 << 8) {
          MinigameController.playerX = MinigameController.targetX;
          MinigameController.playerY = MinigameController.targetY;
        } else {
          // Otherwise each delta is scaled by the factor Render.angleStep derives from the step
          // and the distance.
          int b1 = Render.angleStep(i2, c1);
          MinigameController.playerX += Render.scale(i3, b1);
          MinigameController.playerY += Render.scale(i4, b1);
        }
        // Exact equality ends the glide, which is why the overshoot case assigns the target
        // coordinates directly.
        MinigameController.moveActive = MinigameController.playerX == MinigameController.targetX
            && MinigameController.playerY == MinigameController.targetY;
        MinigameController.moving = MinigameController.moving && !MinigameController.moveActive;
      } else if (retargetDelay <= 0) {
        // Free movement is 6553 per ms on each held axis, about 0.1 unit per ms.
        int i2 = elapsed * ((rightHeld ? 6553 : 0) + (leftHeld ? -6553 : 0));
        int i3 = elapsed * ((downHeld ? 6553 : 0) + (upHeld ? -6553 : 0));
        MinigameController.playerX += i2;
        MinigameController.playerY += i3;
        // With no key held, a pointer already resting on an actor follows that actor.
        if (i2 == 0 && i3 == 0) {
          if (target != null && moveActive) {
            target.getPosition(Game.pointBuf);
            MinigameController.targetX = Game.pointBuf[0];
            MinigameController.targetY = Game.pointBuf[1];
            MinigameController.playerX = Game.pointBuf[0];
            MinigameController.playerY = Game.pointBuf[1];
          }
        } else {
          // Any key movement drops the target and makes the pointer its own target.
          MinigameController.target = null;
          MinigameController.retargetDelay = 0;
          Point focus;
          // Bounds sit 15 units (983040 = 15 << 16) in from each edge; the upper limits come from
          // the camera focus scaled by 8 in x and by 4 in y, so a focus x of 20 allows up to 145
          // units.
          int i4 = ((focus = World.camera.getFocus()).x << 3 << 16) - 983040;
          int i5 = (focus.y << 2 << 16) - 983040;
          MinigameController.playerX = Render.clamp(MinigameController.playerX, 983040, i4);
          MinigameController.playerY = Render.clamp(MinigameController.playerY, 983040, i5);
          MinigameController.targetX = MinigameController.playerX;
          MinigameController.targetY = MinigameController.playerY;
          MinigameController.moveActive = true;
          MinigameController.targetTimer = 0;
        }
      }
      if (MinigameController.moveActive)
        MinigameController.targetTimer += elapsed;
      else
        MinigameController.targetTimer = 0;
    }
    // The countdown runs only while a target is held.
    if (target != null && retargetDelay > 0)
      MinigameController.retargetDelay -= elapsed;
    // The pointer draws on layer 200 while resting on a target or while an action is pending, and
    // on 199 otherwise.
    int i2 = ((MinigameController.moveActive && MinigameController.target != null)
        || Game.pendingAction)
            ? 200
            : 199;
    MinigameController.canvasOp.setLayer(i2, 4);
    MinigameController.canvasOp.advance(elapsed);
  }

  /**
   * Attaching an actor copies its position into the target point and starts a glide; passing null
   * makes the pointer's current position the target and stops any glide.
   */
  public static void setTarget(Actor actor) {
    MinigameController.target = actor;
    if (actor != null) {
      target.getPosition(Game.pointBuf);
      MinigameController.targetX = Game.pointBuf[0];
      MinigameController.targetY = Game.pointBuf[1];
      MinigameController.moving = true;
      MinigameController.targetTimer = 0;
    } else {
      MinigameController.targetX = playerX;
      MinigameController.targetY = playerY;
      MinigameController.moving = false;
    }
  }

  /**
   * Sets interaction mode 1 and drops the target unless the current one accepts that mode.
   */
  public static void cancelTarget() {
    MinigameController.clickState = 1;
    if (target == null || !target.canInteract(1))
      MinigameController.setTarget(null);
  }

  public static boolean isInGame() {
    if (state == 0 || state == 1 || state == 5)
      return false;
    return true;
  }

  /**
   * Opens an overlay: resets the session, switches to screen 19 and enters phase 1, then picks the
   * top and bottom label ids and the World.setDelay value for the kind. i1 supplies a label for
   * kinds 0 and 4 to 6, and g1 becomes selectedItem.
   */
  public static void startGame(int o1, int i1, int g1) {
    World.session.reset();
    menuKind = o1;
    Game.setScreen(19);
    setPhase(1);
    int i2 = 0;
    // -1 means no label is drawn in that slot.
    int i3 = -1;
    int i4 = -1;
    switch (o1) {
      case 1:
        i3 = 635;
        i2 = 524288;
        break;
      case 2:
        i3 = 634;
        i2 = 1048576;
        break;
      case 3:
        i3 = 636;
        i2 = 2097152;
        break;
      case 5:
        i3 = 639;
        i4 = i1;
        i2 = 8388608;
        break;
      case 6:
        i3 = 641;
        i4 = i1;
        i2 = 8388608;
        break;
      case 4:
        i3 = 637;
        i4 = i1;
        i2 = 4194304;
        break;
      case 0:
        i3 = i1;
        i2 = 262144;
        break;
      case 7:
        i3 = World.session.iconAt(World.session.currentLevel());
        i4 = 643;
        i2 = 16777216;
        break;
      case 8: {
        // Kind 8 builds the paged statistics panel; the arrow ops are created once and kept until
        // phase 5 clears them.
        if (upArrowOp == null) {
          upArrowOp = new DrawOp();
          upArrowOp.setLayer(52, 4);
        }
        if (downArrowOp == null) {
          downArrowOp = new DrawOp();
          downArrowOp.setLayer(51, 4);
        }
        Display.getSlot(panelRect, 53, 0, 0);
        // The right and bottom edges are stored after the four slot values.
        panelRect[4] = panelRect[0] + panelRect[2];
        panelRect[5] = panelRect[1] + panelRect[3];
        Assets.setFont(Render.fonts[0]);
        int c1 = Assets.fontHeight();
        Assets.setFont(Render.fonts[0]);
        int c2 = Assets.fontHeight();
        upArrowH = Display.getTileHeight(52, 0);
        downArrowH = Display.getTileHeight(51, 0);
        Display.getTileWidth(52, 0);
        // Lines that fit are the panel height minus the heading and both arrows, divided by the
        // line height; a 100-high panel with 12-high text and 8-high arrows gives (100 - 12 - 16)
        // / 12 = 6.
        visibleCount = (panelRect[3] - c1 - upArrowH - downArrowH) / c2;
        stage = 0;
        cursor = 1;
        levelScenes = new Scene[3];
        levelScenes[0] = Ui.intText(World.session.stock);
        levelScenes[1] = Ui.intText(World.session.getHint());
        levelScenes[2] = Ui.intText(World.session.getCost());
        statScenes = new Scene[7];
        statScenes[0] = Ui.intText(World.session.attempts);
        statScenes[1] = Ui.intText(World.session.wins);
        // The third stat is attempts minus wins, so it is derived here rather than stored.
        statScenes[2] = Ui.intText(World.session.attempts - World.session.wins);
        statScenes[3] = Ui.intText(World.session.speed);
        statScenes[4] = Ui.intText(World.session.power);
        statScenes[5] = Ui.intText(World.session.luck);
        statScenes[6] = Ui.intText(World.session.bonus);
        iconScenes = new Scene[4];
        int[] is = World.session.iconIds();
        // The loop reads four icon ids, so iconIds must return at least four.
        for (int i5 = 0; i5 < iconScenes.length; i5++)
          iconScenes[i5] = Ui.intText(is[i5]);
        // Kind 8 also adds 2000 to the session score.
        World.session.addScore(2000, false);
        break;
      }
      default:
        break;
    }
    World.setDelay(i2);
    // A fresh HUD op is made for every kind, and tick advances it until phase 5 clears it.
    hudOp = new DrawOp();
    hudOp.setLayer(219, 4);
    MinigameController.topIcon = i3;
    MinigameController.bottomIcon = i4;
    MinigameController.selectedItem = g1;
  }

  /**
   * Enters a phase and resets Game.timer, so the timed phases count from this point; Game.rebuild
   * runs last in every case.
   */
  private static void setPhase(int f1) {
    state = f1;
    Game.timer = 0;
    switch (f1) {
      case 1:
        // Phase 1 remembers the current target and attaches the pointer to the hero.
        savedTarget = target;
        setTarget(Game.getHero());
        break;
      case 5:
        // Phase 5 puts back the remembered target and chooses the next screen by menuKind.
        setTarget(savedTarget);
        savedTarget = null;
        World.setMask(0x1FC0000, -1);
        switch (menuKind) {
          case 3:
            // Kind 3 with a complete session presses key 648 and re-enters phase 2 instead of
            // going to screen 5.
            if (World.session.isComplete()) {
              Game.press(648);
              setPhase(2);
              break;
            }
            Game.setScreen(5);
            break;
          case 0:
            Game.setPanel(1);
            break;
          default:
            Game.setScreen(5);
            break;
        }
        // Drops all overlay resources and puts kind-8 scrolling back to its start.
        hudOp = null;
        upArrowOp = null;
        downArrowOp = null;
        levelScenes = null;
        statScenes = null;
        iconScenes = null;
        canScrollUp = false;
        canScrollDown = false;
        cursor = 1;
        sceneA = null;
        sceneB = null;
        layoutData = null;
      default:
        break;
    }
    Game.rebuild();
  }

  /**
   * Advances the overlay each frame: phase 1 updates Game until it reports finished, phase 2 waits
   * past 500 ms of Game.timer, phase 4 past 1000 ms, and phase 3 advances the dialog and refreshes
   * the scroll arrows.
   */
  public static void tick(int elapsed) {
    frameTime += elapsed;
    if (hudOp != null)
      hudOp.advance(elapsed);
    if (upArrowOp != null)
      upArrowOp.advance(elapsed);
    if (downArrowOp != null)
      downArrowOp.advance(elapsed);
    switch (state) {
      case 1:
        Game.update(elapsed);
        if (Game.finished) {
          setTarget(null);
          setPhase(2);
          return;
        }
        break;
      case 2:
        if (Game.timer > 500) {
          setPhase(3);
          return;
        }
        break;
      case 3: {
        // The arrows apply only when the page has more lines than fit; with 10 lines and 6 visible
        // the cursor spans 1 to 5, so up shows above 1 and down below 5.
        if (menuKind == 8 && layoutData != null && layoutData[0] > visibleCount) {
          if (cursor > 1)
            canScrollUp = true;
          else
            canScrollUp = false;
          if (cursor < layoutData[0] - visibleCount + 1)
            canScrollDown = true;
          else
            canScrollDown = false;
        }
        Game.dialog.advance(elapsed);
        break;
      }
      case 4:
        if (Game.timer > 1000) {
          setPhase(5);
          return;
        }
        break;
      default:
        return;
    }
  }

  /**
   * Handles phase 3 only: confirm leaves the panel, except that kind 8 first steps through pages 0
   * to 3 and resets scrolling each time; keys 32 and 64 scroll between 1 and the last start line.
   */
  public static void handleInput() {
    switch (state) {
      case 3:
        if (Ui.isPressed(1) || World.isActive()) {
          if (menuKind == 8) {
            canScrollUp = false;
            canScrollDown = false;
            cursor = 1;
            sceneA = null;
            sceneB = null;
            layoutData = null;
            ++stage;
            // Confirm on page 3 keeps the stage at 3 and starts phase 4.
            if (stage > 3) {
              stage = 3;
              setPhase(4);
            }
          } else {
            setPhase(4);
          }
        }
        if (layoutData != null && layoutData[0] > visibleCount) {
          if (Ui.isPressed(32))
            cursor = Math.max(1, cursor - 1);
          if (Ui.isPressed(64))
            cursor = Math.min(layoutData[0] - visibleCount + 1, cursor + 1);
        }
      default:
        break;
    }
  }

  /**
   * Draws the loading view in phase 1, or the backdrop and the kind-specific panel in phases 2 to
   * 4, then ends the frame; any other phase draws nothing.
   */
  public static void draw() {
    drawing: {
      switch (state) {
        case 1:
          Game.drawLoading();
          break;
        case 2:
        case 3:
        case 4: {
          int i1;
          Display.drawTile(50, 0, 88, 96);
          Scene c1 = null;
          // The item scene is used only by kinds 1 to 3.
          if (selectedItem != -1)
            c1 = Render.sceneFor(World.session.resourceFor(selectedItem));
          switch (menuKind) {
            case 0:
              drawPanel(54, World.getBanner(), Render.sceneFor(644));
              break;
            case 1:
              drawPanel(58, World.getBanner(), c1);
              break;
            case 2:
              drawPanel(57, World.getBanner(), c1);
              break;
            case 3:
              drawPanel(60, World.getBanner(), c1);
              break;
            case 4:
              drawPanel(59, null, null);
              break;
            case 5:
              drawPanel(55, null, null);
              break;
            case 6:
              drawPanel(56, null, null);
              break;
            case 7:
              drawPanel(59, null, null);
              break;
            case 8: {
              Display.drawTile(53, 0, 88, 96);
              Assets.setFont(Render.fonts[0]);
              int i6 = 96 + panelRect[1] + Assets.fontHeight();
              // Translate and clip are saved here and handed back to Display.fillArc after the
              // text, mirroring the call made with the panel rectangle.
              int[] is = { Display.getTranslateX(), Display.getTranslateY(), Display.getClipWidth(),
                  Display.getClipHeight() };
              Display.fillArc(88 + panelRect[0], 96 + panelRect[1], panelRect[2], panelRect[3]);
              i1 = 0;
              // Each page has its own heading id and body id; pages 1 to 3 fill their body with
              // the number texts built in startGame.
              switch (stage) {
                case 0:
                  i1 = 838;
                  sceneB = Assets.getScene(839, null);
                  break;
                case 1: {
                  i1 = 840;
                  sceneB = Assets.getScene(841, null);
                  Scene e1 = sceneB;
                  sceneB = Ui.joinText(e1, levelScenes);
                  break;
                }
                case 2: {
                  i1 = 842;
                  sceneB = Assets.getScene(843, null);
                  Scene e1 = sceneB;
                  sceneB = Ui.joinText(e1, statScenes);
                  break;
                }
                case 3: {
                  i1 = 844;
                  sceneB = Assets.getScene(845, null);
                  Scene e1 = sceneB;
                  sceneB = Ui.joinText(e1, iconScenes);
                  break;
                }
                default:
                  break;
              }
              sceneA = Assets.getScene(i1, null);
              Assets.setFont(Render.fonts[0]);
              Assets.drawScene(sceneA, 88, i6, 33);
              Assets.setFont(Render.fonts[0]);
              // The page is laid out again every frame, reusing the previous layout array.
              layoutData = Ui.layoutText(sceneB, layoutData, panelRect[2]);
              // Draws at most visibleCount lines from line cursor on; with 10 lines and cursor 5
              // that is min(6, 6) = 6.
              Ui.drawText(sceneB, layoutData, cursor, Math.min(visibleCount, layoutData[0] - cursor + 1), 88,
                  i6 + upArrowH, 17);
              Display.fillArc(is[0], is[1], is[2], is[3]);
              // The arrow ops are only positioned here; tick decides when they are wanted.
              if (canScrollUp) {
                int i3 = i6 + upArrowH;
                upArrowOp.setPosition(88, i3);
              }
              if (canScrollDown) {
                int i3 = 96 + panelRect[1] + panelRect[3] - downArrowH;
                downArrowOp.setPosition(88, i3);
              }
              break;
            }
            default:
              break;
          }
          break;
        }
        default:
          break drawing;
      }
      Game.endFrame();
    }
    if (state == 2) {
      int progress = Math.min(Game.timer * 255 / 500, 255);
      return;
    }
    if (state == 4) {
      int progress = Math.min(Game.timer * 255 / 1000, 255);
      return;
    }
  }

  /**
   * Draws a full panel: backdrop fill, tile i1 centred at x 88, then the two optional scenes, the
   * cursor sprite and the dialog at the tile's anchors 0 to 3, and in phase 3 the top and bottom
   * labels.
   */
  private static void drawPanel(int i1, Scene c1, Scene c2) {
    int i2 = 0;
    // Kinds 4 and 7 raise the panel by 20 pixels.
    if (menuKind == 4 || menuKind == 7)
      i2 = -20;
    Display.setColorFromPalette(77);
    Display.fillRectangle(0, 0, 176, 208);
    i2 += 104;
    Display.drawTile(i1, 0, 88, i2);
    if (c1 != null) {
      Display.getAnchor(Game.pointBuf, i1, 0, 0);
      Render.drawScene(c1, 0, 88 + Game.pointBuf[0], i2 + 1 + Game.pointBuf[1], 17);
    }
    if (c2 != null) {
      Display.getAnchor(Game.pointBuf, i1, 0, 1);
      Render.drawScene(c2, 0, 88 + Game.pointBuf[0], i2 + 1 + Game.pointBuf[1], 17);
    }
    Display.getAnchor(Game.pointBuf, i1, 0, 2);
    DrawOp y1 = Game.cursor.getFrame(0);
    Game.cursor.draw(y1.offsetX, y1.offsetY, 88 + Game.pointBuf[0], i2 + Game.pointBuf[1]);
    Display.getAnchor(Game.pointBuf, i1, 0, 3);
    Game.dialog.setPosition(88 + Game.pointBuf[0], i2 + Game.pointBuf[1]);
    if (state == 3) {
      if (topIcon != -1) {
        // The top label goes halfway between y 0 and the tile's top edge; with i2 at 104 and a
        // tile height of 80, that is (104 - 40) >> 1 = 32.
        int i3 = i2 - (Display.getTileHeight(i1, 0) >> 1) >> 1;
        if (menuKind == 3 || menuKind == 6)
          Render.drawLabelAt(0, topIcon, 0, 88, i3, 3);
        else
          Render.drawLabel(0, topIcon, 0, Ui.footerY, 88, i3, 3);
      }
      if (bottomIcon != -1) {
        // The bottom label goes halfway between the tile's bottom edge and y 193; with i2 at 104
        // and a tile height of 80, that is 193 - (49 >> 1) = 169.
        int i3 = 193 - (193 - (i2 + (Display.getTileHeight(i1, 0) >> 1)) >> 1);
        if (menuKind == 4)
          i3 -= Render.lineHeight();
        Render.drawLabel(0, bottomIcon, 0, Ui.footerY, 88, i3, 3);
      }
    }
  }

  /**
   * Fills crcTable with the reflected CRC-32 table for polynomial 0xEDB88320, as used for PNG
   * chunk CRCs; loadRecoloredPng reads it, so this must run first.
   */
  public static void initCrcTable() {
    crcTable = new int[256];
    for (int i1 = 0; i1 <= 255; i1++) {
      int i2 = i1;
      for (int i3 = 8; i3 > 0; i3--)
        if ((i2 & 1) == 1)
          i2 = Ui.unsignedShift(i2, 1) ^ 0xEDB88320;
        else
          i2 = Ui.unsignedShift(i2, 1);
      crcTable[i1] = i2;
    }
  }

  /**
   * Loads a sprite by resource index; any failure, including an out-of-range index, yields null.
   */
  public static Sprite loadSprite(int i1) {
    try {
      return loadSpriteByName(Display.resourceNames[i1], "");
    } catch (Throwable error) {
      return null;
    }
  }

  public static boolean hasSprite(int i1) {
    return Display.openResource(Display.resourceNames[i1]);
  }

  /**
   * Reads four bytes big-endian; masking with 0xFF stops negative bytes from spreading their sign,
   * so bytes 0, 0, 0x01, 0xFF give 511.
   */
  private static int readInt(byte[] bs, int i1) {
    return (bs[i1] & 0xFF) << 24 | (bs[i1 + 1] & 0xFF) << 16 | (bs[i1 + 2] & 0xFF) << 8
        | bs[i1 + 3] & 0xFF;
  }

  // Replaces palette colors of an indexed PNG and recomputes the PLTE chunk CRC before decoding.
  public static Sprite loadRecoloredPng(int index, int[] fromColors, int[] toColors) {
    byte[] bs;
    // Accepts only data that starts with the eight-byte PNG signature; anything else returns null.
    if ((0xFF & (bs = Display.readResource(Display.resourceNames[index]))[0]) == 137
        && (0xFF & bs[1]) == 80
        && (0xFF & bs[2]) == 78
        && (0xFF & bs[3]) == 71
        && (0xFF & bs[4]) == 13
        && (0xFF & bs[5]) == 10
        && (0xFF & bs[6]) == 26
        && (0xFF & bs[7]) == 10) {
      int chunkLen = readInt(bs, 8);
      int chunkType = readInt(bs, 12);
      int bitDepth = 0;
      int colorType = 0;
      // The first chunk must be IHDR; byte 24 is the bit depth and byte 25 the colour type.
      if (chunkLen > 0 && chunkType == 0x49484452) {
        bitDepth = bs[24];
        colorType = bs[25];
      }
      // Only indexed images (colour type 3) of bit depth 4 or 8 are recoloured; all others return
      // null.
      if ((bitDepth == 4 || bitDepth == 8) && colorType == 3) {
        int paletteOffset = 0;
        int paletteLen = 0;
        int pos = 8;
        int length = bs.length;
        // Walks the chunks from offset 8, each taking length + 12 bytes, until PLTE or the end;
        // without PLTE the offset and length stay 0, so no entry is compared and the CRC step is
        // skipped.
        while (true) {
          int len = readInt(bs, pos);
          if (readInt(bs, pos + 4) == 0x504C5445) {
            paletteOffset = pos;
            paletteLen = len;
            break;
          }
          if ((pos += len + 12) >= length) {
            break;
          }
        }
        int[] toPal = toColors;
        int[] fromPal = fromColors;
        int palLen = paletteLen;
        // Palette data starts after the 4-byte length and the 4-byte type.
        int dataStart = paletteOffset + 4 + 4;
        byte[] bs1 = bs;
        int length1 = fromPal.length;
        // Each entry is 3 bytes, so a 48-byte palette has 16 entries.
        int entries = palLen / 3;
        for (int i8 = 0; i8 < length1; i8++) {
          int from;
          // Colours are 0xRRGGBB; entries of 0xFF00FF in fromColors are skipped, and toColors is
          // read at the same index.
          if (fromPal[i8] != 0xFF00FF) {
            int fr = (from = fromPal[i8]) >> 16 & 0xFF;
            int fg = from >> 8 & 0xFF;
            int fb = from & 0xFF;
            int to;
            int tr = (to = toPal[i8]) >> 16 & 0xFF;
            int tg = to >> 8 & 0xFF;
            int tb = to & 0xFF;
            int off = dataStart;
            for (int i18 = 0; i18 < entries; i18++) {
              int pr = bs1[off] & 0xFF;
              int pg = bs1[off + 1] & 0xFF;
              int pb = bs1[off + 2] & 0xFF;
              // Every palette entry equal to the source colour is replaced, not just the first.
              if (pr == fr && pg == fg && pb == fb) {
                bs1[off] = (byte) tr;
                bs1[off + 1] = (byte) tg;
                bs1[off + 2] = (byte) tb;
              }
              off += 3;
            }
          }
        }
        if (paletteOffset > 0) {
          // The CRC covers the chunk type and data, paletteLen + 4 bytes; a 48-byte palette gives
          // 52 bytes.
          int i8 = paletteLen + 4;
          int i9 = paletteOffset + 4;
          byte[] bs2 = bs;
          int crc = -1;
          for (int i11 = i9; i11 < i9 + i8; i11++) {
            int i12 = 0xFF & bs2[i11] ^ crc & 0xFF;
            crc = Ui.unsignedShift(crc, 8) ^ crcTable[i12];
          }
          int crcValue = ~crc;
          // The result is written big-endian right after the palette data, where PNG keeps the
          // chunk CRC.
          int i12 = paletteOffset + 4 + 4 + paletteLen;
          bs[i12] = (byte) Ui.unsignedShift(crcValue & 0xFF000000, 24);
          bs[i12 + 1] = (byte) Ui.unsignedShift(crcValue & 0xFF0000, 16);
          bs[i12 + 2] = (byte) Ui.unsignedShift(crcValue & 0xFF00, 8);
          bs[i12 + 3] = (byte) crcValue;
        }
        try {
          Sprite sprite;
          // Decodes the whole modified buffer; a decode failure or an exception yields null.
          if ((sprite = Assets.decodeImage(bs, 0, length)) == null) {
            return null;
          }
          return sprite;
        } catch (Exception error) {
          return null;
        }
      }
      return null;
    }
    return null;
  }

  /**
   * True on screen 16, the screen openScene switches to.
   */
  public static boolean isLoading() {
    if (Game.screenId == 16)
      return true;
    return false;
  }

  /**
   * Starts a scored round: kinds 0 to 2 set the progress track and go straight through stage 0 to
   * stage 1, kind 4 becomes type 3 in hard and auto mode, and kind 3 starts a normal type-3 round.
   */
  public static void openScene(int roundKind, Actor actor) {
    Game.clearSelection();
    World.session.reset();
    roundActor = actor;
    roundType = roundKind;
    // timeLeft starts at 4000 but is counted down only once chooseResult sets timeLimited.
    timeLeft = 4000;
    timeLimited = false;
    int i1 = 0;
    switch (roundKind) {
      case 0:
        roundStep = 1;
        i1 = 1;
        break;
      case 1:
        roundStep = 2;
        i1 = 1;
        break;
      case 2:
        roundStep = 3;
        i1 = 1;
        break;
      case 4:
        roundType = 3;
        startRound(true, true);
        break;
      case 3:
        startRound(false, false);
        break;
      default:
        break;
    }
    inputLocked = false;
    Game.lastValue = 0;
    Game.setScreen(16);
    // A type-3 round with an actor opens at stage 4; every other case starts at stage 0.
    if (roundType == 3 && roundActor != null)
      setStage(4);
    else
      setStage(0);
    if (i1 != 0)
      setStage(1);
  }

  /**
   * Applies a round stage: stage 0 ends an actor-less type-3 round with a transition, stage 1
   * applies the round's effects, and stage 4 resets Game.timer and plays the affordable or
   * unaffordable transition.
   */
  private static void setStage(int stageId) {
    roundPhase = stageId;
    switch (stageId) {
      case 0:
        switch (roundType) {
          case 3:
            if (roundActor == null)
              World.transition(0, 8);
            break;
          default:
            break;
        }
        break;
      case 1:
        // Stage 1 attaches the pointer to the actor and records progress only when there is an
        // actor; it returns to screen 5 in both cases.
        if (roundActor != null)
          setTarget(roundActor);
        Game.setScreen(5);
        if (roundActor != null)
          checkLevelUp(roundStep);
        if (roundType == 3) {
          int tier;
          // Without an actor the tier defaults to 8, which selects icon 6.
          if (roundActor != null)
            tier = roundActor.getTier();
          else
            tier = 8;
          Game.transitioning = true;
          switch (tier) {
            case 8:
              World.setIcon(6);
              break;
            case 11:
              World.setIcon(7);
              break;
            case 9:
              World.setIcon(4);
              break;
            case 12:
              World.setIcon(5);
              break;
            default:
              break;
          }
          Game.setPanel(0);
        } else if (roundType == 1) {
          World.session.unlock(29);
          World.session.unlock(14);
        } else if (roundType == 2) {
          World.session.unlock(30);
          World.session.unlock(15);
        } else if (roundType == 0) {
          World.session.unlock(27);
          World.session.unlock(16);
        }
        Game.cursor.setVisible(false);
        break;
      case 4:
        Game.timer = 0;
        // The same strict comparison that startRound uses for affordability picks the transition
        // here.
        if (World.session.getScore() > requiredScore) {
          World.transition(512, 256);
          break;
        }
        World.transition(0, 8);
        break;
      case 5:
        break;
      default:
        break;
    }
  }

  /**
   * Advances progress track i1 and reports the change: id 615 when the level stayed the same, 616
   * when it rose, and 617 when it reached 5.
   */
  public static void checkLevelUp(int i1) {
    int h1 = World.session.getLevel(i1);
    World.session.advance(i1);
    int h2 = World.session.getLevel(i1);
    int i2 = 615;
    if (h1 != h2) {
      i2 = h2 == 5 ? 617 : 616;
      // Reaching level 5 unlocks one id per track; track 4 also sets hintShown.
      if (h2 == 5) {
        switch (i1) {
          case 1:
            World.session.unlock(31);
            break;
          case 2:
            World.session.unlock(40);
            break;
          case 3:
            World.session.unlock(37);
            break;
          case 4:
            World.session.unlock(34);
            hintShown = true;
            break;
          default:
            break;
        }
      }
      // A level change on tracks 1 to 3 turns off camera tapping.
      if (i1 == 2 || i1 == 1 || i1 == 3)
        World.camera.tapEnabled = false;
    }
    // Reaching 5 on any track but 4 opens a kind-4 overlay showing the track value instead of the
    // level message; track 4 gets neither, and a track already at 5 shows nothing.
    if (h1 != h2 && h2 == 5) {
      if (i1 != 4) {
        Render.drawValue(-11, 638, World.session.getValue(i1));
        startGame(4, -11, i1);
      }
    } else if (h1 != 5) {
      Game.showLevel(i2, World.session.getValue(i1));
    }
  }

  /**
   * Draws the round's closing prompts before ending the frame: the title prompt at stage 4, or the
   * result prompt over a filled area at stage 5 after a started round that is not in hard mode.
   */
  public static void endFrame() {
    switch (roundType) {
      case 3:
        if (roundPhase == 4) {
          // finished is set whenever a type-3 round draws at stage 4.
          finished = true;
          if (!Game.paused)
            Ui.setRightKeyAt(titleA, titleB, false);
          Ui.showSecondPanel();
        } else if (roundStarted && !hardMode && roundPhase == 5) {
          if (!Game.paused)
            Ui.setRightKeyAt(resultA, resultB, false);
          Display.setColorFromPalette(77);
          Display.fillRectangle(0, 0, 176, 193);
          Ui.showSecondPanel();
        }
        break;
      default:
        break;
    }
    if (Game.exiting)
      Ui.showSecondPanel();
    if (Game.paused)
      Game.exit();
    Game.endFrame();
  }

  /**
   * Reads round input: flag 1, key 4 or a pending requestExit quits, input 64 moves to stage 3,
   * and a type-3 round otherwise handles the paid prompt at stage 4 and the result screen at stage
   * 5.
   */
  public static void processInput() {
    if (World.hasFlag(1) || Ui.isPressed(4) || inputLocked) {
      inputLocked = false;
      Game.quit();
    } else if (World.hasInput(64)) {
      setStage(3);
    } else {
      switch (roundType) {
        case 3:
          if (roundPhase == 4) {
            boolean isTapInput;
            // Affordable means the score strictly exceeds requiredScore.
            isTapInput = World.session.getScore() > requiredScore;
            // The prompt stays open while the round is affordable or key 1 is not pressed; input
            // 8, flag 512, or key 1 pressed while unaffordable leaves to screen 5 with the actor
            // targeted.
            if (!World.hasInput(8) && !World.hasFlag(512) && (isTapInput || !Ui.isPressed(1))) {
              if (isTapInput && (World.hasInput(256) || Ui.isPressed(1))) {
                // Paying deducts requiredScore and counts an attempt; hard mode then wins at once,
                // auto mode restarts at stage 0, and otherwise the outcome is rolled.
                World.session.addScore(-requiredScore, true);
                roundStarted = true;
                ++World.session.attempts;
                if (hardMode) {
                  pendingExit = true;
                  setStage(1);
                  World.session.wins++;
                } else if (autoPlay) {
                  setStage(0);
                } else {
                  randomRoll = World.nextInt(0, 65536);
                  chooseResult();
                  setStage(5);
                }
              }
              break;
            }
            setTarget(roundActor);
            Game.cursor.setVisible(false);
            Game.setScreen(5);
            break;
          }
          // Confirm on the result screen moves to stage 1.
          if (roundPhase == 5 && (Ui.isPressed(1) || World.isActive())) {
            setStage(1);
          }
        default:
          break;
      }
    }
  }

  /**
   * Unless paused or exiting, advances the hero, the round actor and Game by the elapsed
   * milliseconds, and counts down the result timer of a type-3 round.
   */
  public static void advanceTime(int elapsed) {
    if (Game.paused || Game.exiting)
      return;
    Game.getHero().advance(elapsed);
    if (roundActor != null)
      roundActor.advance(elapsed);
    Game.advance(elapsed, 5);
    switch (roundType) {
      case 3:
        if (timeLimited) {
          timeLeft -= elapsed;
          // Once the countdown drops below zero, the round goes to stage 5 with the closing
          // transition.
          if (timeLeft < 0) {
            setStage(5);
            World.transition(0, 8);
          }
        }
      default:
        break;
    }
  }

  /**
   * Defers a quit to the next processInput, except on the prompt or result stage or while paused.
   */
  public static void requestExit() {
    if (roundPhase != 4 && roundPhase != 5 && !Game.paused)
      inputLocked = true;
  }

  /**
   * Prepares a type-3 round: sets track 4 and the mode flags, prices the round from the zone and
   * the actor's tier, and picks the title ids and transition by affordability; with no actor it
   * counts the attempt and rolls an outcome at once.
   */
  private static void startRound(boolean hard, boolean auto) {
    roundStep = 4;
    autoPlay = auto;
    hardMode = hard;
    roundStarted = true;
    if (roundActor != null) {
      int gLevel = World.zoneOf(World.camera.getZoneId());
      int hLevel = World.levelOf(roundActor.getTier());
      // Grid.levelCosts is indexed first by zone, then by actor level.
      requiredScore = Grid.levelCosts[gLevel][hLevel];
      // Hard mode adds 40% in integer maths, then a hard-mode session halves the price: 250
      // becomes 350, then 175.
      if (hardMode)
        requiredScore = requiredScore * 14 / 10;
      if (World.session.hardMode)
        requiredScore /= 2;
      if (World.session.getScore() > requiredScore) {
        titleA = hardMode ? 734 : 733;
        titleB = 735;
        World.transition(512, 256);
      } else {
        titleA = 744;
        titleB = 745;
        World.transition(0, 8);
      }
      Ui.setRightKeyAt(titleA, titleB, true);
    } else {
      roundStarted = true;
      ++World.session.attempts;
    }
    if (roundActor == null) {
      randomRoll = World.nextInt(0, 65536);
      chooseResult();
      setStage(5);
    }
    timeLeft = 0;
  }

  /**
   * Maps randomRoll to an outcome: below 21823 gives result 737 with no value change, 21823 to
   * 43711 adds 80 to values 1, 2 and 5, and 43712 and above adds 66; each band then picks one of
   * two texts when rollPercent exceeds 50.
   */
  private static void chooseResult() {
    // The bands are 21823, 21889 and 21824 values wide within 0 to 65535.
    if (randomRoll >= 0 && randomRoll < 21823) {
      resultA = World.rollPercent() > 50 ? 742 : 743;
      resultB = 737;
    } else if (randomRoll >= 21823 && randomRoll < 43712) {
      resultA = World.rollPercent() > 50 ? 740 : 741;
      resultB = 736;
      World.session.addValue(2, 80);
      World.session.addValue(1, 80);
      World.session.addValue(5, 80);
      timeLeft = 0;
    } else if (randomRoll >= 43712) {
      resultA = World.rollPercent() > 50 ? 738 : 739;
      resultB = 736;
      World.session.addValue(2, 66);
      World.session.addValue(1, 66);
      World.session.addValue(5, 66);
      timeLeft = 0;
    }
    // Shows the result and starts the countdown that advanceTime runs.
    Ui.setRightKeyAt(resultA, resultB, true);
    timeLimited = true;
  }

  /**
   * Releases media first, then flushes pending keys.
   */
  public static void shutdown() {
    Media.release();
    Ui.flushKeys();
  }

  /**
   * Sleeps, ignoring interruption and any other exception.
   */
  public static void sleep(long millis) {
    try {
      Thread.sleep(millis);
    } catch (Exception error) {
    }
  }

  public static void requestGc() {
    System.gc();
  }

  /**
   * Requests a collection, then yields up to ten times, returning as soon as free memory reads
   * lower than it did before the request.
   */
  public static void waitForGc() {
    long freeMemory = Runtime.getRuntime().freeMemory();
    System.gc();
    for (int i1 = 0; i1 < 10; i1++) {
      Thread.yield();
      if (Runtime.getRuntime().freeMemory() < freeMemory)
        return;
    }
  }

  /**
   * Stores the bytes under the absolute value of the name's CRC-16; loadRecord derives the same
   * key, so a name finds what was saved under it.
   */
  public static void saveRecord(byte[] bs, String name) {
    Assets.store(Math.abs(Display.crc16(name)), bs);
  }

  public static byte[] loadRecord(String name) {
    return Assets.load(Math.abs(Display.crc16(name)));
  }

  /**
   * Loads and decodes a resource by the CRC-16 of its name, returning null when no resource has
   * that key.
   */
  public static Sprite loadSpriteByName(String name, String other) {
    short key = Display.crc16(name);
    Display.crc16(other);
    byte[] bs;
    if ((bs = Display.readResourceByHash(key)) == null)
      return null;
    // After decoding, it requests a collection and pauses 10 ms before returning.
    Sprite sprite = Assets.decodeImage(bs, 0, bs.length);
    System.gc();
    long delay = 10L;
    try {
      Thread.sleep(delay);
    } catch (Exception error) {
    }
    return sprite;
  }
}
