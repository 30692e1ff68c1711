/*
 * Runs the program's top-level flow through a queued state machine whose states 0 to 3 each get an
 * enter, update and leave call. State 1 is a front-end menu split into numbered screens, with a
 * loading screen in front of them. A separate set of methods runs a paid encounter with random
 * outcomes, keyed on currentPhase and previousState. requestState only queues a change;
 * updateStateMachine applies it on its next call by running the old state's leave step and then
 * the new state's enter step, so a state always gets its enter step before any update. Every
 * update ends in throttleFrame, which polls input, advances key state and paces frames.
 */
package unnamed;

import com.ea.sdk.SDKMIDlet;

public final class StateManager
{

  private static byte resourceBytes[];
  private static int layoutWidth;
  private static int scrollOffset = 0;
  /**
   * Target that scrollOffset moves toward.
   */
  private static int scrollTarget = 0;
  private static short textColor = 0;
  private static int textPosX = 0;
  private static int textPosY = 0;
  private static short animTable[][];
  public static int viewX;
  public static int viewY;
  private static int clipX;
  private static int clipY;
  private static int clipWidth;
  public static int frameIndex;
  private static int clipHeight;
  private static int barX;
  private static int barY;
  private static int barWidth;
  private static int barHeight;
  private static int barValue;
  private static int barMax;
  private static boolean barVisible;
  private static int cellWidth;
  private static int cellHeight;
  /**
   * Drawing stage of the intro on screen 6; steps 8 to 13 add layers in turn.
   */
  private static int introStep;
  /**
   * Milliseconds spent on screen 6, added from ticks each frame; the intro's fades and the
   * key-accept gate read it.
   */
  private static int mFadeSpeed;
  private static TextBuffer blockBase;
  private static short headerFrames[];
  public static int rfMarker = 0;
  /**
   * The following array is 48 bits wide after masking, so nextRandom's shift by 40 leaves an 8-bit
   * result from 0 to 255.
   */
  private static final int cosValues[] =
  {
      270, 512, 627, 724, 809
  };
  private static final int asinTable[];
  private static String fontFiles[] =
  {
      "fnt0.rff", "fnt1.rff", "fnt2.rff", "fnt3.rff"
  };
  private static Object bufferData[];
  private static int headerValue;
  private static byte fontData[];
  public static TextBuffer textSlots[];
  private static TextBuffer titleText;
  private static short frameTable[][];
  private static short extraData[];
  /**
   * Slot ids passed to drawCellAt; screen 8 fills slots 1 and 2 with the ids of text it builds
   * each frame.
   */
  private static short result[] = new short[11];
  public static Animator flashAnim;
  private static int selectedIndex;
  /**
   * Reset to -1 at the start of every menu update.
   */
  public static int activeTab = -1;
  /**
   * The value -1 means no overlay; while it holds any other value, the overlay takes input and
   * drawing before the screen below it.
   */
  public static int phase;
  private static short bufferSize;
  /**
   * Current menu screen; 1 is the loading screen, which leads on to returnState.
   */
  private static int screen = 0;
  /**
   * A non-zero value is a screen to switch to at the start of the next update, so the switch waits
   * one frame.
   */
  private static int exitCountdown = 0;
  /**
   * Screen the loading screen switches to once loading is done.
   */
  private static int returnState;
  private static short menuItems[];
  private static long currentTime;
  private static int ticks;
  private static int list[] = new int[4];
  /**
   * Loading-screen step: 0 allocates menuItems and starts loading, 1 waits for loading, 2 leaves.
   */
  private static int subStep;
  private static short entryIds[];
  private static TextBuffer entryTexts[];
  private static Animator cursorSprite;
  /**
   * The thirteen entries that screen 10 steps through with itemSelection; entry 578 has its own
   * left and right handling.
   */
  private static short itemList[] =
  {
      578, 579, 580, 581, 582, 583, 584, 585, 586, 587,
      588, 589, 590
  };
  private static Animator listMenu;
  private static Animator listView;
  private static int itemSelection;
  private static int scrollX;
  private static int selectionX;
  private static int itemBaseX;
  private static int itemX;
  private static int rowIndex;
  private static int firstVisibleIndex;
  private static int lastVisibleIndex;
  private static boolean profileFlag6;
  private static boolean profileFlag8;
  private static boolean profileFlag2;
  private static int keyTable[] =
  {
      16, 17, 18, 19, 20, 21, 22, 23, 24, 25,
      26, 27, 28, 29, 30
  };
  public static final char LETTERS[] =
  {
      'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P',
      'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z'
  };
  private static int columnIndex;
  private static int accumMove;
  private static int menuRow;
  public static TextBuffer cachedSprite;
  private static DialogBox dialog = null;
  /**
   * Set when a boss encounter has been paid for.
   */
  public static boolean gameOver;
  public static Enemy opponent;
  public static int currentPhase;
  public static boolean resultShown;
  /**
   * Encounter step: 4 is the price offer and 5 is the outcome message.
   */
  public static int previousState;
  private static int startLevel;
  private static boolean introPlayed;
  /**
   * Countdown in milliseconds, reduced by applyScrollDelta once the outcome has played.
   */
  private static int penaltyCounter;
  /**
   * Set by requestExit; handleInput3 sends the next input pass to the pause handler and clears it.
   */
  private static boolean dirty2;
  private static int randomRoll;
  public static boolean inCombat;
  /**
   * Price of the current encounter, set by startBattle.
   */
  public static int menuIndex;
  private static boolean isBossFight;
  private static boolean isAmbush;
  private static int startAnimId;
  private static int startAnimCue;
  private static int resultAnimId;
  private static int resultAnimCue;
  public static final short keyCodes[];
  private static long randomState;
  /**
   * Set by requestState and cleared by updateStateMachine once the change has been applied.
   */
  private static boolean stateChangePending;
  public static int previousState2;
  private static int currentState;
  /**
   * Only the last request in a frame counts, because each requestState call overwrites this field
   * and queuedParameter.
   */
  public static int queuedState;
  private static int queuedParameter;
  public static boolean isLoading;
  private static long frameStartTime;
  private static long frameEndTime;
  public static DialogScript dialogScript;

  public static void clearCaches()
  {
    // Despite the method's name, draws the encounter overlay for the current step and then flushes
    // the screen.
    switch(currentPhase)
    {
      case 3:
        // Offer step: the offer text is redrawn unless the pause menu covers it.
        if(previousState == 4)
        {
          resultShown = true;
          if(!Engine.pauseMenuOpen)
            showMessageLine(startAnimId, startAnimCue, false);
          drawCellAt(2);
          break;
        }
        // Outcome step after a non-boss payment: the outcome text is drawn over a filled 208 by
        // 193 area.
        if(inCombat && !isBossFight && previousState == 5)
        {
          if(!Engine.pauseMenuOpen)
            showMessageLine(resultAnimId, resultAnimCue, false);
          applyColor(77);
          drawPrimitive(0, 0, 208, 193);
          drawCellAt(2);
        }
        break;
    }
    if(Engine.messageShowing)
      drawCellAt(2);
    if(Engine.pauseMenuOpen)
      Engine.drawPauseMenu();
    Engine.flushScreen();
  }

  public static void handleInput3()
  {
    // Left command 1, key 4 or a pending requestExit all send this pass to the pause handler
    // instead of the encounter.
    if(!Engine2.isLeftCommand(1) && !isKeyPressed(4) && !dirty2)
    {
      if(Engine2.isRightCommand(64))
      {
        setPhase(3);
        return;
      }
      switch(currentPhase)
      {
        case 3:
          if(previousState == 4)
          {
            // The check is strict, so cash equal to the price is not enough: with 100 cash and a
            // price of 100, key 1 leads to the decline branch.
            boolean affordable = Engine2.profile.getCash() > menuIndex;
            if(Engine2.isRightCommand(8) || Engine2.isLeftCommand(512) || !affordable && isKeyPressed(1))
            {
              // Declining, or pressing key 1 when the price can't be paid, closes the encounter
              // and leaves the scene through changeMode(5).
              endEncounter(opponent);
              Engine.currentScene.setActive(false);
              Engine.changeMode(5);
            } else
            if(affordable && (Engine2.isRightCommand(256) || isKeyPressed(1)))
            {
              Engine2.profile.addCash(-menuIndex, true);
              inCombat = true;
              Engine2.profile.paymentCount++;
              // A boss payment ends the game path at once, with no loot roll.
              if(isBossFight)
              {
                gameOver = true;
                setPhase(1);
                Engine2.profile.bossPayments++;
                return;
              }
              if(isAmbush)
              {
                setPhase(0);
              } else
              {
                // Any other non-ambush payment rolls 0 to 65536 and picks an outcome band in
                // selectLootTier before showing the outcome step.
                randomRoll = Engine2.randomRange(0, 65536);
                selectLootTier();
                setPhase(5);
              }
            }
            return;
          }
          // Outcome step: confirm moves on to phase 1.
          if(previousState == 5 && (isKeyPressed(1) || Engine2.isSelectPressed()))
            setPhase(1);
          break;
      }
      return;
    }
    dirty2 = false;
    Engine.handlePauseInput();
  }

  public static void applyScrollDelta(int i)
  {
    // While the pause menu or a message is showing, the player, the opponent and the entities are
    // all left untouched.
    if(Engine.pauseMenuOpen || Engine.messageShowing)
      return;
    Engine.getPlayer().update(i);
    if(opponent != null)
      opponent.update(i);
    Engine.updateEntities(i, 5);
    switch(currentPhase)
    {
      case 3:
        if(introPlayed)
        {
          // Counts down only after the outcome has been shown; selectLootTier zeroes the counter,
          // so a first update of 42 ms takes it to -42 and moves to phase 5 with commands (0, 8).
          if((penaltyCounter -= i) < 0)
          {
            setPhase(5);
            Engine2.setCommands(0, 8);
          }
        }
        break;
    }
  }

  public static void requestExit()
  {
    // Ignored during the offer and outcome steps and while paused.
    if(previousState != 4 && previousState != 5 && !Engine.pauseMenuOpen)
    {
      dirty2 = true;
    }
  }

  private static void startBattle(boolean flag, boolean flag1)
  {
    startLevel = 4;
    isAmbush = flag1;
    isBossFight = flag;
    inCombat = true;
    if(opponent != null)
    {
      // The base price is looked up by location region and opponent rank.
      int i = Engine2.regionIndex(Engine2.location.getId());
      int j = Engine2.rankIndex(opponent.getLevel());
      menuIndex = Tables.prices[i][j];
      // The boss markup is done in integer steps: a base of 250 becomes 3500 / 10 = 350, and a
      // discount then halves it to 175.
      if(isBossFight)
        menuIndex = (menuIndex * 14) / 10;
      if(Engine2.profile.discounted)
        menuIndex /= 2;
      // As in handleInput3, cash must be strictly above the price for the pay commands (512, 256);
      // otherwise only command 8 is offered.
      if(Engine2.profile.getCash() > menuIndex)
      {
        startAnimId = isBossFight ? 734 : 733;
        startAnimCue = 735;
        Engine2.setCommands(512, 256);
      } else
      {
        startAnimId = 744;
        startAnimCue = 745;
        Engine2.setCommands(0, 8);
      }
      showMessageLine(startAnimId, startAnimCue, true);
    } else
    {
      inCombat = true;
      Engine2.profile.paymentCount++;
    }
    // With no opponent there is no offer: the payment is counted and the loot roll and outcome
    // step follow at once.
    if(opponent == null)
    {
      randomRoll = Engine2.randomRange(0, 65536);
      selectLootTier();
      setPhase(5);
    }
    penaltyCounter = 0;
  }

  private static void selectLootTier()
  {
    // The three bands cover every non-negative roll; a roll of 30000 lands in the middle band and
    // sets attributes 2, 1 and 5 to 80.
    if(randomRoll >= 0 && randomRoll < 21823)
    {
      // Each band picks one of two message ids with a coin flip on randomPercent.
      resultAnimId = Engine2.randomPercent() > 50 ? 742 : 743;
      resultAnimCue = 737;
    } else
    if(randomRoll >= 21823 && randomRoll < 43712)
    {
      resultAnimId = Engine2.randomPercent() > 50 ? 740 : 741;
      resultAnimCue = 736;
      Engine2.profile.setAttribute(2, 80);
      Engine2.profile.setAttribute(1, 80);
      Engine2.profile.setAttribute(5, 80);
      penaltyCounter = 0;
    } else
    if(randomRoll >= 43712)
    {
      resultAnimId = Engine2.randomPercent() > 50 ? 738 : 739;
      resultAnimCue = 736;
      Engine2.profile.setAttribute(2, 66);
      Engine2.profile.setAttribute(1, 66);
      Engine2.profile.setAttribute(5, 66);
      penaltyCounter = 0;
    }
    showMessageLine(resultAnimId, resultAnimCue, true);
    // Marks the outcome as played, which lets applyScrollDelta start its countdown.
    introPlayed = true;
  }

  public static final void resetRandomSeed()
  {
    // A zero seed makes nextRandom repeat the same sequence after each reset.
    randomState = 0L;
  }

  // 48-bit linear congruential generator, returns the top 8 bits
  public static final int nextRandom()
  {
    randomState = (randomState * 0x5deece66dL + 11L) & 0xffffffffffffL;
    return (int)(randomState >>> 40);
  }

  public static void updateStateMachine()
  {
    // Loading takes priority over any queued change; the overlay stays until key 1 or key bit 11
    // is released.
    if(isLoading)
    {
      Engine2.updateLoading();
      advanceKeys();
      if(isReleased(1) || isReleased(1 << 11))
      {
        resetKeys();
        isLoading = false;
      }
    } else
    if(stateChangePending)
    {
      // The old state leaves before previousState2 is recorded and the new state enters, so the
      // enter step can read where the change came from.
      runState(currentState, 2);
      previousState2 = currentState;
      stateChangePending = false;
      runState(currentState = queuedState, 0);
      resetKeys();
    } else
    {
      runState(currentState, 1);
    }
    // State -1 has no handler in runState; reaching it shuts input down and calls SDKMIDlet.c.
    if(currentState == -1)
    {
      InputHandler.shutdown();
      InputHandler.poll();
      SDKMIDlet.c();
    }
  }

  public static void cancelLoad()
  {
    Engine2.cancelLoading();
    isLoading = false;
  }

  public static void requestState(int state, int stateArg)
  {
    new StringBuffer().append("StateManager.set(): State: ").append(state).append("   parameter: ").append(stateArg)
        .toString();
    // Only queues the change; it takes effect on the next updateStateMachine call.
    queuedState = state;
    queuedParameter = stateArg;
    stateChangePending = true;
  }

  // subState: 0 = enter, 1 = update, 2 = leave
  private static void runState(int state, int subState)
  {
    // Negative states, including -1, do nothing here.
    if(state < 0)
      return;
    switch(state)
    {
        case 0:
            switch(subState)
            {
                case 0:
                    // The engine starts with the parameter that came with the request; this is why
                    // queuedParameter must be set before the change is applied.
                    Engine.start(queuedParameter);
                    return;

                case 1:
                    Engine.update();
                    return;

                case 2:
                    Engine.stop();
                    return;
            }
            break;

        case 1:
            switch(subState)
            {
                case 0:
                    runStateEntry();
                    return;

                case 1:
                    runStateLogic();
                    return;

                case 2:
                    // Leaving the menu frees its resources and stops music by playing track -1.
                    Engine2.releaseResources(3076, -1);
                    Engine2.playMusic(-1);
                    return;
            }
            break;

        case 2:
            switch(subState)
            {
                case 0:
                    Archive.open(2);
                    // If the dialog isn't ready, the menu is queued instead; the next update still
                    // runs before that change is applied.
                    if(!dialog.isReady())
                    {
                        requestState(1, 7);
                        return;
                    } else
                    {
                        dialog.show("MAIN_MENU");
                        return;
                    }

                case 1:
                    dialog.update();
                    if(dialog.isOpen())
                    {
                        dialog.handle(dialogScript);
                    }
                    // Checked again after handle, so a dialog closed during this frame queues the
                    // return to the menu in the same frame.
                    if(!dialog.isOpen())
                    {
                        requestState(1, 7);
                    }
                    throttleFrame();
                    return;

                case 2:
                    Archive.close();
                    return;
            }
            break;

        case 3:
            switch(subState)
            {
                case 0:
                    FlowScreen.start(queuedParameter);
                    return;

                case 1:
                    FlowScreen.update();
                    return;
            }
            break;
    }
  }

  private static void runStateEntry()
  {
    // The request parameter picks the first screen; -1 means the main menu, screen 7.
    int i = queuedParameter;
    listMenu = new Animator();
    listView = new Animator();
    cursorSprite = new Animator();
    cursorSprite.start();
    currentTime = getTimestamp();
    initLayout();
    Engine2.loadResources();
    // Entries are read and their texts built only once; later entries into this state reuse them,
    // and a saved selection is written into slot 2.
    if(entryIds == null)
    {
      int k = headerValue;
      // Five extra slots are allocated past the header count; the data is read starting at index
      // 3.
      entryIds = new short[k + 5];
      Engine2.readShorts(entryIds, 3, bufferSize);
      entryTexts = new TextBuffer[k + 1];
      for(int l = 0; l < k; l++)
      {
        Engine2.prepareEntry(entryIds, l);
        entryTexts[l] = Archive.createText(l, 0, null);
      }

      int j = Engine2.getSavedSelection();
      if(j != -1)
        entryIds[2] = (short)j;
    }
    if(i == -1)
      i = 7;

    returnState = i;
    // Screens 4 and 5 open directly and come back to 6 later; every other request passes through
    // the loading screen, which then opens returnState.
    switch(i)
    {
        case 4:
        case 5:
            returnState = 6;
            changeState(i);
            break;

        default:
            changeState(1);
            break;
    }
    subStep = 0;
    Engine.pendingLevel = null;
  }

  private static void runStateLogic()
  {
    activeTab = -1;
    Engine.frameEvents = 0;
    long l = getTimestamp();
    // Elapsed time is capped so that one long pause doesn't push animations far ahead: a 400 ms
    // gap counts as 150.
    ticks = (int)(l - currentTime);
    currentTime = l;
    if(ticks > 150)
        ticks = 150;
    if(screen == 1)
    {
        resetKeys();
    } else
    {
      // A deferred switch is applied here, before any input is read for this frame.
      if(exitCountdown != 0)
      {
        changeState(exitCountdown);
        exitCountdown = 0;
      } else if(phase != -1)
      {
        // While an overlay is active it alone takes input, and when it returns to -1 the current
        // screen is opened again.
        if(phase == 6)
          handleInput();
        else
          updateFrame();
        if(phase == -1)
          changeState(screen);
      } else
      {
        switch(screen)
        {
            case 4:
                handleInput();
                break;

            case 5:
                // Confirm turns sound on; key bit 0x1000 turns it off, but only when pendingCount
                // is non-zero; either way screen 1 follows one frame later.
                if(isKeyPressed(1) || Engine2.isSelectPressed())
                {
                    InputHandler.soundOn = true;
                    exitCountdown = 1;
                } else
                if(isKeyPressed(0x1000) && Engine2.pendingCount != 0)
                {
                    InputHandler.soundOn = false;
                    exitCountdown = 1;
                }
                break;

            case 6:
                // Input is accepted only after more than 2000 ms on this screen.
                if(isKeyPressed(1) && mFadeSpeed > 2000)
                    changeState(7);
                break;

            case 7:
                if(isKeyPressed(1) || Engine2.isSelectPressed())
                {
                    // The chosen id is read at index 5 plus the value stored in slot 2 of
                    // menuItems.
                    switch(menuItems[5 + menuItems[2]])
                    {
                        case 23:
                            changeState(19);
                            break;

                        case 33:
                            Engine2.resetSetup();
                            // Starting a new setup reads three profile flags and begins name entry
                            // with a single-letter buffer set to 'A'.
                            profileFlag6 = Engine2.profile.getValue(0, 6) != 0;
                            profileFlag8 = Engine2.profile.getValue(0, 8) != 0;
                            profileFlag2 = hasFlag(Engine2.profile.getValue(0, 2));
                            columnIndex = 0;
                            changeState(10);
                            drawBackdrop(false);
                            cachedSprite = new TextBuffer(8);
                            cachedSprite.setLength(1);
                            cachedSprite.setChar(0, LETTERS[0]);
                            break;

                        case 34:
                            Engine2.save();
                            requestState(0, -1);
                            break;

                        case 40:
                            changeState(8);
                            break;

                        case 41:
                            setMenuMode(0);
                            break;

                        case 42:
                            setMenuMode(3);
                            break;

                        case 43:
                            showMessageLine(71, 43, true);
                            setMenuMode(5);
                            break;

                        case 44:
                            requestState(2, 0);
                            break;

                        default:
                            break;
                    }
                    break;
                }
                if(Engine2.isBackPressed())
                    changeState(19);
                else
                    Engine2.updateMenu(menuItems);
                break;

            case 8:
                updateScroll();
                if(Engine2.isBackPressed())
                    changeState(7);
                break;

            case 10:
                if(Engine2.isBackPressed())
                {
                    changeState(17);
                    break;
                }
                if(Engine2.isSelectPressed())
                {
                    exitCountdown = 11;
                    break;
                }
                if(isKeyPressed(32) && itemSelection > 0)
                {
                    listMenu.play(286, 16);
                    layoutItems(itemSelection - 1, -1);
                    break;
                }
                if(isKeyPressed(64) && itemSelection < itemList.length - 1)
                {
                    listView.play(284, 16);
                    layoutItems(itemSelection + 1, 1);
                    break;
                }

                // Entry 578 steps left and right through selectItem with no bounds check here;
                // other entries stay between firstVisibleIndex and lastVisibleIndex.
                if(itemList[itemSelection] == 578)
                {
                    if(isKeyPressed(8))
                    {
                        selectItem(rowIndex - 1);
                        showLeftScroll();
                        break;
                    }
                    if(isKeyPressed(16))
                    {
                        selectItem(rowIndex + 1);
                        showRightScroll();
                    }
                    break;
                }
                if(isKeyPressed(8) && rowIndex > firstVisibleIndex)
                {
                    setItemIndex(rowIndex - 1, false);
                    showLeftScroll();
                    drawBackdrop(false);
                } else
                if(isKeyPressed(16) && rowIndex < lastVisibleIndex)
                {
                    setItemIndex(rowIndex + 1, false);
                    showRightScroll();
                    drawBackdrop(false);
                }
                break;

            case 11:
                updateScroll();
                if(Engine2.isLeftCommand(4) || isKeyPressed(4))
                    changeState(10);
                else
                if(Engine2.isRightCommand(2))
                    changeState(12);
                else
                if(isKeyPressed(1) && !isKeyPressed(2048))
                {
                    // Confirm selects the entry; key bit 2048 held with key 1 blocks this.
                    Engine2.profile.select(selectedIndex);
                    Engine2.setCommands(4, 2);
                }
                break;

            case 12:
                updateScroll();
                if(!Engine2.isLeftCommand(4) && !isKeyPressed(4))
                {
                    if(Engine2.isRightCommand(2))
                    {
                        changeState(13);
                    } else if(isKeyPressed(1) && !isKeyPressed(2048))
                    {
                        int j = selectedIndex;
                        // Confirm toggles the entry in or out of the profile; the forward command
                        // 2 is offered only when the count is exactly 5.
                        if(Engine2.profile.indexOf(0, j) == -1)
                        {
                            Engine2.profile.add(j);
                        } else
                        {
                            Engine2.profile.remove(j);
                        }
                        int k = 5 != Engine2.profile.count() ? 0 : 1;

                        Engine2.setCommands(4, ((k == 0) ? 0 : 2));
                    }
                } else
                {
                    changeState(11);
                }
                break;

            case 13:
                boolean flag = false;
                if(Engine2.isSelectPressed())
                {
                    if(Engine2.getConfirmResult() != 0)
                        changeState(18);
                } else
                if(isKeyPressed(4))
                {
                    int i1 = columnIndex;
                    // Going back from column 0, row 0 returns to screen 12; from column 0 on
                    // another row it resets the row to 0 instead.
                    if((flag = i1 == 0 && menuRow == 0) == false)
                    {
                        if(columnIndex != 0)
                            columnIndex--;
                        menuRow = Engine2.getColumnValue(columnIndex);
                        if(columnIndex == 0 && i1 == 0)
                        {
                            menuRow = 0;
                            Engine2.setCell(0, 0);
                        }
                        Engine2.setColumn(columnIndex + 1);
                    }
                } else
                if(Engine2.isBackPressed())
                {
                    flag = true;
                } else
                if(isKeyPressed(8))
                {
                    if(columnIndex != 0)
                        columnIndex--;
                    menuRow = Engine2.getColumnValue(columnIndex);
                    Engine2.setColumn(columnIndex + 1);
                } else
                if(isKeyPressed(17))
                {
                    // Columns stop at 7, so eight positions in all; moving right starts the new
                    // column at row 0.
                    if(columnIndex < 7)
                    {
                        columnIndex++;
                        menuRow = 0;
                    }
                    Engine2.setCell(columnIndex, menuRow);
                } else
                if(isKeyPressed(32))
                {
                    menuRow++;
                    Engine2.setCell(columnIndex, menuRow);
                } else
                if(isKeyPressed(64))
                {
                    menuRow--;
                    Engine2.setCell(columnIndex, menuRow);
                }
                if(flag)
                    changeState(12);
                break;

            case 17:
                if(isKeyPressed(1) || Engine2.isSelectPressed())
                    changeState(7);
                else
                if(Engine2.isBackPressed())
                    changeState(10);
                break;

            default:
                break;

            case 18:
                if(isKeyPressed(1) || Engine2.isSelectPressed())
                {
                    // Confirm stores the entered name, applies and saves the profile, then queues
                    // state 0 with parameter -1.
                    Engine2.names[0] = cachedSprite;
                    Engine2.applyProfile();
                    Engine2.save();
                    requestState(0, -1);
                } else
                if(Engine2.isBackPressed())
                    changeState(13);
                break;

            case 19:
                if(isKeyPressed(1) || Engine2.isSelectPressed())
                    changeState(3);
                else
                if(Engine2.isBackPressed())
                    changeState(7);
                break;
        }
      }
    }
    // Shared timers advance by the capped ticks every frame, on every screen.
    Engine2.tick(ticks);
    int i = ticks;
    if(screen == 1)
    {
      updateFlash(i);
      switch(subStep)
      {
          case 0:
              menuItems = new short[15];
              drawMenuFrame(-1);
              subStep++;
              Engine2.startLoading();
              break;

          case 1:
              // Loading goes on across frames until loadStep(4) reports that it is done.
              if(Engine2.loadStep(4))
                  subStep++;
              break;

          case 2:
              changeState(returnState);
              break;
      }
    } else
    {
      advanceSlotTimers(i);
      if(screen != 5 && screen != 4)
      {
        // Music track 1 is started on menu screens other than 4 and 5 when sound is on and it
        // isn't already playing.
        if(InputHandler.soundOn && Engine2.musicTrack != 1)
          Engine2.playMusic(1);
      }
      switch(screen)
      {
          case 6:
              mFadeSpeed += i;
              break;

          case 10:
              setCursorFrame(i, false);
              listMenu.update(i);
              // Each arrow animation goes back to its idle clip once its press clip ends.
              if(!listMenu.isPlaying())
                  listMenu.play(287, 20);
              listView.update(i);
              if(!listView.isPlaying())
                  listView.play(285, 20);
              updateScrolls(i);
              scrollX = approachValue(scrollX, selectionX, i, 8);
              itemBaseX = approachValue(itemBaseX, itemX, i, 8);
              // Once within 32768 units of the target, a value snaps to it so the approach ends
              // instead of creeping.
              if(Math.abs(scrollX - selectionX) < 32768)
                  scrollX = selectionX;
              if(Math.abs(itemBaseX - itemX) < 32768)
                  itemBaseX = itemX;
              break;

          case 11:
              setCursorFrame(i, true);
              break;

          case 12:
              setCursorFrame(i, true);
              advanceSlotTimers(i);
              break;

          default:
              break;

          case 13:
              accumMove += i;
              break;
      }
    }
    // Overlay frames draw their own content and skip the screen drawing below, but are still paced
    // by throttleFrame.
    if(phase != -1)
    {
      if(phase == 6)
      {
        if(screen == 4)
          drawTitle(77);
        else
          drawFrame();
        drawHeader();
      } else
      {
        drawFrame();
        updateMenuInput();
        Engine2.drawSoftKeys();
      }
      throttleFrame();
      return;
    }
    switch(screen)
    {
        case 1:
            drawFlashFrame(false);
            break;

        case 4:
            drawTitle(77);
            drawHeader();
            break;

        case 5:
            drawTitle(77);
            drawCellAt(1);
            Engine2.drawSoftKeys();
            break;

        case 6:
            // For the first 2000 ms only the opening image is drawn; after that the layers for
            // each introStep up to the current one are drawn in order.
            if(mFadeSpeed < 2000)
            {
                drawTitle(60);
                drawCommands(88, 0, 104, 104);
                break;
            }
            drawTitle(77);
            drawFrame();
            if(introStep >= 12)
            {
                drawCommands(89, 8, 104, 104);
                if(introStep == 12)
                    clampBarFraction(0 - mFadeSpeed, 0);
            }
            if(introStep >= 11)
            {
                drawCommands(89, 6, 104, 104);
                if(introStep == 11)
                    clampBarFraction(0 - mFadeSpeed, 0);
            }
            drawCommands(89, 0, 104, 104);
            int j = 104;
            if(introStep == 10)
                j = lerpScaled(208, 104, 0);
            // k is the part of the sliding offset that reaches left of 104, never positive, so
            // slot 6 and slot 5 follow that slide.
            int k = Math.min(0, j - 104);
            if(introStep >= 8)
            {
                int l0 = -getExtentY(89, 1);
                int i1 = 104;
                if(introStep == 8)
                    i1 = lerpScaled(l0, 104, 0);
                if(i1 >= 104)
                    drawCommands(89, 2, 104, 104);
                drawCommands(89, 1, k + 104, i1);
                findMarker(list, 89, 9, 1);
                int l1 = k + 104 + list[0];
                int i2 = i1 + list[1];
                drawSlotImage(textSlot(6), 3, l1, i2, 3);
            }
            if(introStep >= 9)
            {
                int j1 = 104;
                if(introStep == 9)
                    j1 = lerpScaled(0, 104, 0);
                findMarker(list, 89, 3, 0);
                int k2 = j1 + k + list[0];
                int j2 = 104 + list[1];
                drawSlotImage(textSlot(5), 2, k2, j2, 3);
            }
            if(introStep >= 10)
            {
                drawCommands(89, 4, j, 104);
                if(j <= 104)
                    drawCommands(89, 5, j, 104);
            }
            // The prompt blinks: it shows for the first 375 ms of each 750 ms cycle, so at 1900 ms
            // (1900 % 750 = 400) it is hidden.
            if(introStep == 13 && mFadeSpeed % 750 < 375)
            {
                findMarker(list, 89, 7, 0);
                Archive.use(bufferData[0]);
                drawHeaderSprite(blockBase, headerFrames, 1, headerFrames[0], 104 + list[0], 104 + list[1], 17);
            }
            break;

        case 7:
            drawFrame();
            drawPhaseList();
            break;

        case 10:
            drawItemList();
            break;

        case 8:
            // The two count lines are rebuilt every frame into slots -9 and -8 and linked into
            // result before cell 3 is drawn.
            TextBuffer image = nextTextBuffer();
            appendSlot(481);
            appendInt(Engine2.getCompletedCount());
            appendSlot(8);
            appendInt(Engine2.profile.getTotalCount());
            setImageSlot(-9, image);
            result[1] = -9;
            TextBuffer image1 = nextTextBuffer();
            appendSlot(480);
            appendInt(Engine2.getUnlockedCount());
            appendSlot(8);
            appendInt(Engine2.profile.getTotalCount());
            setImageSlot(-8, image1);
            result[2] = -8;
            drawCellAt(3);
            Engine2.drawSoftKeys();
            break;

        case 11:
            drawCellAt(18);
            moveCursor(208, 193, true);
            Engine2.drawSoftKeys();
            break;

        case 12:
            drawCellAt(19);
            moveCursor(208, 193, true);
            Engine2.drawSoftKeys();
            break;

        case 13:
            drawStatus();
            break;

        default:
            break;

        case 17:
            drawItemList();
            drawCellAt(1);
            Engine2.drawSoftKeys();
            break;

        case 18:
            drawStatus();
            drawCellAt(1);
            Engine2.drawSoftKeys();
            break;

        case 19:
            drawFrame();
            drawPhaseList();
            drawCellAt(1);
            Engine2.drawSoftKeys();
            break;
    }
    throttleFrame();
  }

  // Keeps each frame at least 42 ms long
  public static void throttleFrame()
  {
    InputHandler.poll();
    advanceKeys();
    // A frame that took 30 ms sleeps the remaining 12 ms; a frame of 42 ms or more doesn't sleep.
    frameEndTime = getTimestamp();
    if(frameEndTime - frameStartTime < 42L)
    {
      long l = 42L - (frameEndTime - frameStartTime);
      try
      {
        Thread.sleep(l);
      }
      catch(Exception exception) { }
    }
    // The start time is taken after the sleep, so the next measurement covers everything up to the
    // next call.
    frameStartTime = getTimestamp();
  }

  public static void collectGarbage()
  {
    long l = Runtime.getRuntime().freeMemory();
    System.gc();
    // Yields at most ten times after the collection, stopping early once free memory is below the
    // value taken before it.
    for(int i = 0; i < 10; i++)
    {
      Thread.yield();
      if(Runtime.getRuntime().freeMemory() < l)
        break;
    }
  }

  public static long getTimestamp()
  {
      return Clock.now();
  }
}
