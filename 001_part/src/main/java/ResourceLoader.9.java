/*
 * A Canvas holds the game's state in static fields: menu cursors, race setup, a four-car
 * animation, a nitro meter, race results and money. Key handlers read the keyState bit masks, move
 * cursorIndex, and pass the chosen action to playMidi, openMenu and setCurrentValue. The car
 * animation runs in order: initRace resets the per-car arrays, updateCars or updateFinish advance
 * them by frameDelta each frame, and drawCars renders the carPositions they leave behind. After a
 * race, checkRaceResult must run before awardScore, because awardScore relies on the hasSave and
 * lastPlace values it sets; addReward adds to prizeMoney during the race.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.media.PlayerListener;

public final class ResourceLoader extends Canvas
  implements Runnable, GameCallbacks, PlayerListener
{
  /**
   * 12-bit fixed-point factors, where 4096 means 1.0, used by drawTouchEffect to place each ring
   * along the line from its anchor to the touch point; 2129 puts a ring about halfway and negative
   * values put it on the far side of the anchor.
   */
  public static final int[] ringX = { 2129, 1638, 1228, 409, -1638, -1884, -3276 };
  /**
   * Picks the regionOffsets strip for each ring; an entry may be at most regionOffsets.length - 2,
   * because the following offset is also read.
   */
  public static final int[] ringIndex = { 1, 0, 4, 3, 2, 3, 4 };
  /**
   * Each pair of neighbouring entries bounds one strip of backgroundImage2, and its width doubles
   * as its height, so strip 4 is a 23-pixel square (52 - 29).
   */
  public static int[] regionOffsets = { 0, 11, 15, 25, 29, 52 };
  static boolean paused;
  static int state;
  /**
   * Rows are indexed by the race type from categoryItems column 5; drawCategoryMenu uses column 0
   * as a text id and drawRows uses column 2 as a bigFont group.
   */
  static final int[][] carSpriteIds = { { 61, 61, 30, 103 }, { 62, 62, 34, 106 }, { 63, 63, 31, 104 }, { 64, 64, 32, 105 }, { 65, 65, 33, 107 } };

  /**
   * Indexed by categoryItems column 7 and shown as the price of a category entry that fails
   * meetsTrackCost.
   */
  static final int[] carPrices = { 0, 8000, 20000, 40000, 60000, 80000, 100000, 120000, 140000, 160000, 180000, 200000, 220000, 240000, 260000, 280000, 300000, 350000, 400000, 450000, 500000, 550000, 600000, 650000, 700000, 750000, 800000, 850000, 900000, 950000, 1000000 };

  /**
   * Prize for raceType 0 by lastPlace 0 to 2; awardScore adds nothing for a later place.
   */
  static final int[] bonusScores = { 8000, 4000, 2000 };

  /**
   * Only column 0 of the row chosen by bestTime is read, as the title id in drawCategoryMenu, so
   * bestTime must stay below 7.
   */
  static final int[][] carRatings = { { 184, 192, 52, -80, 19 }, { 188, 192, 53, -58, 18 }, { 185, 192, 52, -52, 24 }, { 186, 193, 53, 7, 15 }, { 187, 194, 53, 11, 5 }, { 190, 196, 53, 36, 28 }, { 191, 197, 53, 67, 21 } };

  /**
   * addReward turns its first int argument into an amount through this table, so that argument
   * must lie between 0 and 15.
   */
  static final int[] betAmounts = { 5, 10, 25, 50, 100, 250, 500, 1000, 2000, 3000, 5000, 10000, 15000, 20000, 30000, 50000 };

  static byte[] saveData = null;
  static final int[] menuIds = { 314, 315, 316 };
  static int frameDelta = 0;
  static int gameState = -1;
  static int menuPhase;
  static int cursorY;
  static int menuPhase2;
  static int pendingAction;
  static int raceType;
  static int gridRows;
  static int checkpointA;
  static int checkpointB;
  static int bronzeThreshold;
  static boolean endingFlag;
  static int prizeMoney;
  static int lapScore;
  static Graphics graphics = null;
  static Vehicle player;
  static long lastTime;
  static int arrowX;
  static Graphics bufferGraphics;
  static long startTime;
  static long elapsedTime3;
  static ScrollLayer hudSprite;
  static ScrollLayer fontSmall;
  static ScrollLayer fontSmall2;
  static ScrollLayer hudFont;
  static ScrollLayer menuBackground;
  static int iconCount;
  static ScrollLayer iconFont;
  static ScrollLayer cardFont;
  static ScrollLayer bigFont;
  static ScrollLayer badgeFont;
  static ScrollLayer buttonFont;
  static ScrollLayer labelFont;
  static ScrollLayer logoSprite2;
  static boolean busy = false;

  static ScrollLayer smallFont;

  static Image backgroundImage2;

  static int barLeftWidth;

  static int barRightWidth;

  static int cursorIndex;

  static int columnCount;

  static int hudY;

  static int baseY;

  static ScrollLayer[] fonts = new ScrollLayer[3];

  static int blinkCounter = 0;

  static int menuIndex;

  static int layoutMode = -1;

  static boolean needsRedraw2;

  static boolean clearFlag;

  static int clipX;

  static int clipY;

  static int screenWidth;

  static int screenHeight;

  static boolean metricFlag;

  /**
   * Action ids, one per cursor slot, that handleKeys switches on.
   */
  static int[] actionTable;

  static int bottomMargin;

  static int cycle;

  static boolean hasSave;

  static boolean introDone;

  static boolean menuDirty;

  static int bestTime;

  static int bestScore;

  static int money;

  static int clipX2;

  static int clipHeight2;

  static int clipY2;

  static int clipWidth;

  /**
   * Best prizeMoney per category slot, stored at bestTime * 4 + item index.
   */
  static int[] bestScores;

  /**
   * Best medal rank plus one per slot, so 1 to 3 marks a medal and 0 means none.
   */
  static byte[] carOwned;

  static boolean altTrackFlag;

  static int altTrack;

  static int pauseTimer;

  static int lastPlace;

  static int footerHeight;

  static int headerHeight;
  static int bandHeight;
  static int keyState;
  static int keyBits2;
  static int animStep;
  static boolean gridReady;
  static int gridWidth;
  /**
   * Bit flags per car: bit value 2 means the car is still moving along its arc, and bit value 1
   * means drawCars draws it.
   */
  static byte[] trackStates = { 2, 2, 2, 2 };
  /**
   * Four phases 16384 apart; initRace restores them, and updateCars raises each one to 16384.
   */
  static int[] trackOffsets = { 0, -16384, -32768, -49152 };

  static int baseAngle = 0;
  static int[][] carPositions = { { 0, 0, 0 }, { 0, 0, 0 }, { 0, 0, 0 }, { 0, 0, 0 } };

  static int[] spinDistance = { 0, 0, 0, 0 };
  static int originX = 0;
  static int originY = 0;
  static int originZ = 0;
  static int scrollOffset = 0;
  /**
   * Pause counter: while it is below 250, updateCars and updateFinish only add frameDelta to it
   * and skip the rest of the step.
   */
  static int coastCounter = 250;
  static boolean finished = false;
  static boolean controlsVisible = true;
  static Effect carModel = null;
  static int speedFactor = 4;
  /**
   * Meter kept between 0 and 7000 by updateNitro.
   */
  static int nitro = 0;
  static boolean boostActive = false;
  public static int touchX = 0;
  public static int touchYCurrent = 0;

  /**
   * Counters indexed by addReward's callers; index 0 also collects prizes, 14 collects the
   * hasBonus extra, and 17 receives the final prizeMoney.
   */
  static int[] bonusTimers = new int[23];
  static int bonusType = -1;
  public static boolean hasBonus;
  static int activeSpriteIndex;
  static int cellWidth;
  static int cellHeight;
  static int listStartX;
  static int listStartY;
  static int cellGap;

  static void handleKeys()
  {
    moveCursor();

    // With barRightWidth non-negative, the 0x10000 bit sets gameState 25, the same result as
    // choosing entry 310, but the sound is skipped when the entry is 310.
    if ((barRightWidth >= 0) && ((keyState & 0x10000) != 0))
    {
      if (actionTable[cursorIndex] != 310)
      {
        playMidi(11, 1);
      }
      gameState = 25;
    }

    if (((keyState & 0xC020) != 0) || ((keyState & 0x8000) != 0))
    {
      // Entries 310, 43 and 42 get no click sound here, and case 316 plays its own after toggling.
      if ((actionTable[cursorIndex] != 310) && (actionTable[cursorIndex] != 43) && (actionTable[cursorIndex] != 42))
      {
        playMidi(10, 1);
      }
      switch (actionTable[cursorIndex])
      {
      case 310:
        gameState = 25;
        break;
      case 314:
        openMenu(11, 1);
        menuPhase2 = 22;
        break;
      case 315:
        openMenu(11, 1);
        menuPhase2 = 21;
        menuIndex = 0;
        break;
      case 316:
        openMenu(11, 1);
        menuPhase2 = 28;
        toggleMenuItem();
        playMidi(10, 1);
        break;
      case 35:
        openMenu(9, 327);
        menuPhase2 = 22;
        break;
      default:
        toggleMenuItem();
        playMidi(10, 1);
      }

    }

    // Both 0x1010 and 0x2040, which handleCategoryInput uses to step the cursor down and up, just
    // toggle the current item here, whichever direction is pressed.
    if (((keyState & 0x1010) != 0) || ((keyState & 0x2040) != 0))
    {
      toggleMenuItem();
      playMidi(10, 1);
    }
  }

  static void advance()
  {
    drawMenu();
  }

  /**
   * While introDone is set, the track follows hasSave (7 or 8), the same choice checkRaceResult
   * makes; otherwise music starts only in menuPhase 1 or 2, with track cycle and a second argument
   * of 0. Both paths then call setCurrentValue(22) and clear menuDirty.
   */
  static void closeRaceMenu()
  {
    if (introDone)
    {
      playMidi(hasSave ? 7 : 8, 1);
    }
    else if ((menuPhase == 1) || (menuPhase == 2))
    {
      playMidi(0 + cycle, 0);
    }

    setCurrentValue(22);
    menuDirty = false;
  }

  /**
   * Sets the arc centre and base angle, then puts all four cars back to moving (state 2) with
   * staggered offsets and no spin. speedFactor is recomputed only when activeSpriteIndex is
   * non-negative; otherwise it keeps its last value.
   */
  static void initRace(int paramInt1, int paramInt2, int paramInt3, int paramInt4)
  {
    baseAngle = paramInt1;
    originX = paramInt2;
    originY = paramInt3;
    originZ = paramInt4;
    for (int i = 0; i < 4; i++)
    {
      trackStates[i] = 2;
      spinDistance[i] = 0;
    }
    trackOffsets[0] = 0;
    trackOffsets[1] = -16384;
    trackOffsets[2] = -32768;
    trackOffsets[3] = -49152;
    coastCounter = 250;
    scrollOffset = 0;
    if (activeSpriteIndex >= 0)
    {
      speedFactor = (fonts[activeSpriteIndex].getFrameHeight(0) >> 5);
    }
    finished = false;
    controlsVisible = true;
  }

  static void updateCars()
  {
    // Once scrollOffset has gone negative, it keeps falling by speedFactor on every call.
    if (scrollOffset < 0)
    {
      scrollOffset -= speedFactor;
    }
    for (int i = 0; i < 4; i++)
    {
      // The break ends the whole car loop for this frame, so during a pause no car moves or spins.
      if (coastCounter < 250)
      {
        coastCounter += frameDelta;
        break;
      }
      // scrollOffset starts falling only after car 2 has stopped moving.
      if (((trackStates[2] & 0x2) == 0) && (scrollOffset >= 0))
      {
        scrollOffset -= speedFactor;
      }
      if ((trackStates[i] & 0x2) != 0)
      {
        // With frameDelta 50 a car gains 1400 per frame, so car 1, starting at -16384, reaches 0
        // after about 12 frames and stops after about 24.
        trackOffsets[i] += 28 * frameDelta;
        if (trackOffsets[i] >= 0)
        {
          // Reaching 0 sets bit value 1, so the car becomes drawable while its moving bit stays
          // set.
          trackStates[i] = 3;
        }
        if (trackOffsets[i] >= 16384)
        {
          trackStates[i] &= ~2;
          trackOffsets[i] = 16384;
          coastCounter = 0;
          // At most one car stops per frame; the cars after it skip this frame, and the 250 pause
          // begins.
          break;
        }
      }
      if ((trackStates[i] & 0x2) == 0)
      {
        // A stopped car spins 200 per frame and is hidden once the total exceeds 800, which is
        // after the fifth frame.
        spinDistance[i] += 200;
      }
      if (spinDistance[i] > 800)
      {
        trackStates[i] &= ~1;
      }
    }

    // sin/cos return 12-bit fixed-point values
    for (int j = 0; j < 4; j++)
    {
      // Offsets are scaled down by 16, so a full 16384 adds 1024 to the angle. Each position is
      // the point (1000, 1000) rotated by that angle around the origin; when cos is 4096 and sin
      // is 0 the car sits at originX + 1000, originY + 1000.
      int k = baseAngle + (trackOffsets[j] >> 4);
      carPositions[j][0] = (originX + ((FixedMath.cos(k) * 1000 >> 12) - (FixedMath.sin(k) * 1000 >> 12)));

      carPositions[j][1] = (originY + ((FixedMath.sin(k) * 1000 >> 12) + (FixedMath.cos(k) * 1000 >> 12)));

      carPositions[j][2] = originZ;
    }
    // The animation counts as finished once car 3 has stopped.
    if ((trackStates[3] & 0x2) == 0)
    {
      finished = true;
    }
  }

  /**
   * Finishing phase that moves only car 3: after the same 250 pause, its spin grows by 200 per
   * frame, and controlsVisible is cleared once the spin passes 1200.
   */
  static void updateFinish()
  {
    if (scrollOffset < 0)
    {
      scrollOffset -= speedFactor;
    }
    if (coastCounter < 250)
    {
      coastCounter += frameDelta;
      return;
    }
    spinDistance[3] += 200;
    if (spinDistance[3] > 1200)
    {
      controlsVisible = false;
    }
  }

  /**
   * Cars are drawn from 3 down to 0, skipping those without bit value 1. Each is placed at its
   * position, turned about z by arrowX - 2048 scaled into postRotate's degrees, then pushed along
   * its local y by spinDistance. The third render argument is the car index for cars past offset
   * 8192, and 4 plus the index otherwise.
   */
  static void drawCars(Graphics3D paramGraphics3D)
  {
    for (int i = 3; i >= 0; i--)
    {
      if ((trackStates[i] & 0x1) == 0)
        continue;
      int j = arrowX - 2048;
      carModel.transform.setIdentity();
      carModel.transform.postTranslate(carPositions[i][0] / Scene3D.fixedScale, carPositions[i][1] / Scene3D.fixedScale, carPositions[i][2] / Scene3D.fixedScale);

      carModel.transform.postRotate(j / 11.37F, 0.0F, 0.0F, 1.0F);
      carModel.transform.postTranslate(0.0F, spinDistance[i] / Scene3D.fixedScale, 0.0F);
      if (trackOffsets[i] > 8192)
      {
        carModel.render(paramGraphics3D, 0, i);
      }
      else
      {
        carModel.render(paramGraphics3D, 0, 4 + i);
      }
    }
  }

  /**
   * The meter rises by frameDelta * 8000 / 1024 while any 0x4424 bit in keyBits2 is held, and
   * falls by frameDelta * 7000 / 1024 otherwise. With frameDelta 64 that is +500 or -437 per
   * frame, clamped to 0 to 7000.
   */
  static void updateNitro()
  {
    if ((keyBits2 & 0x4424) != 0)
    {
      nitro += ((frameDelta * 8000) >> 10);
    }
    else
    {
      nitro -= (frameDelta * 7000 >> 10);
    }
    if (nitro < 0)
    {
      nitro = 0;
    }
    if (nitro >= 7000)
    {
      nitro = 7000;
    }
  }

  /**
   * Only the 4500 to 6499 window sets player.boostLevel. Holding at +500 per frame reaches it on
   * frame 9 and leaves it on frame 13. Outside the window only boostActive is cleared, and
   * boostLevel is left untouched.
   */
  static void updateBoost()
  {
    if ((nitro >= 4500) && (nitro < 6500))
    {
      player.boostLevel = 1000000;
      boostActive = true;
    }
    else
    {
      boostActive = false;
    }
  }

  /**
   * The 0x10000 bit reopens menu cursorY. Confirming a non-zero cursorIndex does the same, while
   * confirming entry 0 acts on menuPhase2 unless cursorY is 8.
   */
  public static void handleSelect()
  {
    moveCursor();

    if ((keyState & 0x10000) != 0)
    {
      if (!isSoundPlaying())
      {
        playMidi(11, 1);
      }
      openMenu(cursorY, 0);
    }

    if ((keyState & 0xC020) != 0)
    {
      if (!isSoundPlaying())
      {
        playMidi(10, 1);
      }
      if (cursorIndex == 0)
      {
        menuPhase = 0;
        if (cursorY == 8)
        {
          // layoutMode is saved and restored around resetGameData, so the reset leaves it as it
          // was; the save record is synced before menu 8 opens.
          int i = layoutMode;
          resetGameData();
          layoutMode = i;
          syncSaveRecord(true);
          openMenu(8, 2);
        }
        else if (menuPhase2 == 22)
        {
          resetRace();
          pendingAction = 2;
        }
        else
        {
          if (menuPhase2 == 21)
          {
            // Target 21 also clears hasSave before switching.
            hasSave = false;
          }
          setCurrentValue(menuPhase2);
        }
      }
      else
      {
        openMenu(cursorY, 0);
      }
    }
  }

  public static void restartGame()
  {
    drawMenu();
  }

  /**
   * Moves one phase per call: phase 0 closes the player when state is below 10, and phase 1 syncs
   * the save record. Phase 2 is undone by the decrement while sound plays, so it repeats until the
   * sound stops. Any later phase calls setCurrentValue(-1) and keeps counting up.
   */
  public static void runStateMachine()
  {
    if (menuPhase == 0)
    {
      if (state < 10)
      {
        closePlayer();
      }
    }
    else if (menuPhase == 1)
    {
      syncSaveRecord(true);
    }
    else if (menuPhase == 2)
    {
      if (isSoundPlaying())
      {
        menuPhase -= 1;
      }
    }
    else {
      setCurrentValue(-1);
    }
    menuPhase += 1;
  }

  public static void clearScreen()
  {
    // Black fill happens only on frames flagged for a full redraw.
    if (needsRedraw2)
    {
      graphics.setColor(0);
      graphics.fillRect(0, 0, screenWidth, screenHeight);
    }
  }

  public static void drawTouchEffect(Graphics paramGraphics, int paramInt1, int paramInt2, int paramInt3)
  {
    // Nothing is drawn within 40 pixels of the left or right edge, above bandHeight, or before
    // backgroundImage2 exists.
    if ((touchX < 40) || (touchX > screenWidth - 40) || (touchYCurrent < bandHeight) || (backgroundImage2 == null))
      return;

    int i = touchX - paramInt1;
    int j = touchYCurrent - paramInt2;

    for (int k = 0; k < ringX.length; k++)
    {
      // With the anchor at (100, 100), the touch at (200, 100) and factor 2129, m = 100 + (100 *
      // 2129 >> 12) = 151.
      int m = paramInt1 + (i * ringX[k] >> 12);
      int n = paramInt2 + (j * ringX[k] >> 12);
      int i1 = regionOffsets[ringIndex[k]];
      int i2 = regionOffsets[(ringIndex[k] + 1)] - regionOffsets[ringIndex[k]];
      // Each strip is taken from the bottom of the image, and its four transformed copies tile a
      // square twice the strip size, centred on (m, n).
      int i3 = backgroundImage2.getHeight() - i2;
      graphics.drawRegion(backgroundImage2, i1, i3, i2, i2, ScrollLayer.transformTable[0], m - i2, n - i2, 0);

      graphics.drawRegion(backgroundImage2, i1, i3, i2, i2, ScrollLayer.transformTable[1], m, n - i2, 0);

      graphics.drawRegion(backgroundImage2, i1, i3, i2, i2, ScrollLayer.transformTable[2], m - i2, n, 0);

      graphics.drawRegion(backgroundImage2, i1, i3, i2, i2, ScrollLayer.transformTable[3], m, n, 0);
    }
  }

  public static void initCategoryMenu()
  {
    animStep = 9;
    gridReady = true;
    gridWidth = fonts[2].getFrameWidth(0);
    cursorIndex = 0;
    barRightWidth = 1;
    // barLeftWidth works as a flag: 1 when the selected entry passes meetsTrackCost, -1 when it
    // does not.
    barLeftWidth = meetsTrackCost(bestTime, cursorIndex) ? 1 : -1;
    headerHeight = bigFont.getScaledHeight(0);
    baseY = screenHeight - bottomMargin - headerHeight;
    clipX2 = 0;
    clipWidth = screenWidth;
    clipY2 = headerHeight;
    clipHeight2 = (screenHeight - clipY2 - bottomMargin - headerHeight);

    setViewport(clipWidth, clipHeight2);
    cellWidth = bigFont.getFrameWidth(35);
    cellHeight = bigFont.getFrameHeight(35);
    cellGap = 1;
    // Centres the row of cells in the space right of gridWidth, then shifts it 10 left. With width
    // 240, gridWidth 40, cell 30, gap 1 and 4 items: 40 + (240 - 40 - 124 + 1) / 2 - 10 = 68.
    listStartX = gridWidth + (screenWidth - gridWidth - (cellWidth + cellGap) * categoryItems[bestTime].length + cellGap) / 2 - 10;

    listStartY = (headerHeight + 8);
  }

  public static void handleCategoryInput()
  {
    if ((keyState & 0x1010) != 0)
    {
      // Moving left from 0 wraps to the last entry, and moving right past the end wraps back to 0.
      cursorIndex -= 1;
      if (cursorIndex < 0)
      {
        cursorIndex = (categoryItems[bestTime].length - 1);
      }
      needsRedraw2 = true;
      barLeftWidth = meetsTrackCost(bestTime, cursorIndex) ? 1 : -1;
    }
    if ((keyState & 0x2040) != 0)
    {
      cursorIndex += 1;
      if (cursorIndex > categoryItems[bestTime].length - 1)
      {
        cursorIndex = 0;
      }
      barLeftWidth = meetsTrackCost(bestTime, cursorIndex) ? 1 : -1;
      needsRedraw2 = true;
    }
    if ((keyState & 0x10000) != 0)
    {
      if (!isSoundPlaying())
      {
        playMidi(11, 1);
      }
      setCurrentValue(12);
      initSelect();
    }
    // Confirming is ignored for entries that fail meetsTrackCost. Race types 2 and 4 read their
    // three thresholds from columns 9 to 11; other types keep the previous values.
    if (((keyState & 0xC020) != 0) && (meetsTrackCost(bestTime, cursorIndex)))
    {
      if (!isSoundPlaying())
      {
        playMidi(10, 1);
      }

      bestScore = cursorIndex;
      raceType = categoryItems[bestTime][cursorIndex][5];
      if ((raceType == 2) || (raceType == 4))
      {
        checkpointA = categoryItems[bestTime][cursorIndex][11];
        checkpointB = categoryItems[bestTime][cursorIndex][10];
        bronzeThreshold = categoryItems[bestTime][cursorIndex][9];
      }
      gridRows = categoryItems[bestTime][cursorIndex][4];

      // Marks the entry in the category's save byte, so choosing entry 2 sets the bit value 4.
      saveData[bestTime] = ((byte)(saveData[bestTime] | 1 << bestScore));

      setCurrentValue(15);
      startRace();

      menuPhase = 1;
    }
  }

  public static void drawCategoryMenu()
  {
    // The static layer is drawn into bufferGraphics once per clearFlag.
    if (clearFlag)
    {
      clearFlag = false;
      drawTitleCard(bufferGraphics, 57);

      render3D(bufferGraphics, clipX2, clipY2, clipWidth, clipHeight2, 800, -55, -583, 0, true, false, true);

      drawBanner(bufferGraphics, 2, baseY);
      drawRows(bufferGraphics, listStartY, true);
    }

    // A full redraw repaints the text block; other frames repaint only the list strip.
    if (needsRedraw2)
    {
      needsRedraw2 = false;
      drawBackground();
      fontSmall.setPalette(0);
      fontSmall.drawOption(graphics, carRatings[bestTime][0], scaleX(120) - 4, scaleY(125), 3, 16777215, layoutMode == 0);

      int i = fontSmall.getFirstFrameHeight() + 2;
      fontSmall2.setPalette(0);
      fontSmall2.drawOption(graphics, carSpriteIds[categoryItems[bestTime][cursorIndex][5]][0], scaleX(120), scaleY(125) + i + 2, 3, 16777215, layoutMode == 0);

      int j = scaleX(120);
      int k = baseY - clipHeight2 / 2;
      if (meetsTrackCost(bestTime, cursorIndex))
      {
        fontSmall2.drawOption(graphics, 66, j, baseY - i - 2 - 2, 33, 16777215, layoutMode == 0);

        // bestScores and carOwned hold four slots per category, so category 2, entry 1 uses slot
        // 9.
        int m = bestTime * 4 + cursorIndex;
        fontSmall.setPalette(1);
        fontSmall.drawStringOption(graphics, new StringBuffer().append(bestScores[m]).append(" ").append(getText(80)).toString(), j, baseY - 2, 33, 16777215, layoutMode == 0);

        int i1 = bestTime * 4 + cursorIndex;
        if (carOwned[i1] != 0)
        {
          // A rank of 1 to 3 maps to cardFont groups 4 to 6.
          cardFont.drawGroup(graphics, 4 + carOwned[i1] - 1, screenWidth - 5, baseY - 2 - cardFont.getFrameHeight(4 + carOwned[i1] - 1), 0);
        }

        int n = scaleX(120);
        // The distance from column 8 uses text 85. When metricFlag is false it is scaled by 1000 /
        // 914 and uses text 86, so 500 becomes 547.
        int i2 = categoryItems[bestTime][cursorIndex][8];
        int i3 = 85;
        if (!metricFlag)
        {
          // meters to yards
          i2 = i2 * 1000 / 914; i3 = 86; }
        fontSmall2.drawStringOption(graphics, new StringBuffer().append(i2).append(" ").append(getText(i3)).toString(), n, scaleY(147) + 2, 3, 16777215, layoutMode == 0);
      }
      else {
        int i4 = screenWidth - 5;
        fontSmall.measureString(71);
        ScrollLayer localScrollLayer = fontSmall2;
        // i5 is screenWidth - 5 minus half of ScrollLayer.maxLineWidth, read right after
        // measureString(71).
        int i5 = i4 - ScrollLayer.maxLineWidth / 2; int i6 = layoutMode;
        if (i6 == 0)
        {
          buttonFont.drawGroup(graphics, 10, i5, baseY - 2 * i - buttonFont.getFrameHeight(10) / 2 - 2, 0);

          fontSmall.setPalette(1);
          fontSmall.drawStringOption(graphics, new StringBuffer().append(carPrices[categoryItems[bestTime][cursorIndex][7]]).append(" ").append(getText(80)).toString(), i5, baseY - 2, 33, 16777215, true);

          fontSmall.setPalette(0);
          fontSmall.drawOption(graphics, 71, i5, baseY - i - 2, 33, 16777215, layoutMode == 0);
        }
        else
        {
          // Layout 1 lifts the button 8 pixels and the label 4 pixels higher than layout 0.
          buttonFont.drawGroup(graphics, 10, i5, baseY - 2 * i - buttonFont.getFrameHeight(10) / 2 - 2 - 8, 0);

          fontSmall.setPalette(1);
          fontSmall.drawStringOption(graphics, new StringBuffer().append(carPrices[categoryItems[bestTime][cursorIndex][7]]).append(" ").append(getText(80)).toString(), i5, baseY - 2, 33, 16777215, true);

          fontSmall.setPalette(0);
          fontSmall.drawOption(graphics, 71, i5, baseY - i - 2 - 4, 33, 16777215, layoutMode == 0);
        }
      }
    }
    else
    {
      // The clip limits the repaint to the list strip and is reset afterwards, so later drawing is
      // not cut off.
      graphics.setClip(0, headerHeight, screenWidth, listStartY + cellHeight + footerHeight);

      drawBackground();

      graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    drawRows(graphics, listStartY, false);

    // clipX and clipY here hold the cursor anchor: the centre of the selected cell and the bottom
    // edge of the row.
    clipX = (listStartX + cursorIndex * (cellWidth + cellGap) + cellWidth / 2);
    clipY = (listStartY + cellHeight);
    drawAnimatedSprite(clipX, clipY, false, 0);

    for (int i7 = 0; i7 < categoryItems[bestTime].length; i7++)
    {
      if ((meetsTrackCost(bestTime, i7)) && (isTrackFree(bestTime, i7)))
      {
        drawLeftGauge(listStartX + i7 * (cellWidth + cellGap) + cellWidth / 2, listStartY);
      }

    }

    drawMenuOverlay();
  }

  /**
   * The true pass builds the static layer: base frame 35, lock part 0 for entries that fail
   * meetsTrackCost, and the race-type icon for the rest. The false pass runs each frame: cardFont
   * 36 over entries with rank 1, and lock part 1 only on odd blinkCounter values.
   */
  static void drawRows(Graphics paramGraphics, int paramInt, boolean paramBoolean)
  {
    for (int i = 0; i < categoryItems[bestTime].length; i++)
    {
      int j = listStartX + i * (cellWidth + cellGap);
      int k = bestTime * 4 + i;
      if ((carOwned[k] == 1) && (!paramBoolean))
      {
        cardFont.drawGroup(paramGraphics, 36, j, paramInt, 0);
      }
      else if (paramBoolean)
      {
        bigFont.drawGroup(paramGraphics, 35, j, paramInt, 0);
      }
      if (!meetsTrackCost(bestTime, i))
      {
        if (paramBoolean)
        {
          cardFont.drawGroupPart(paramGraphics, 1, 0, j, paramInt, 0);
        }
        else
        {
          if ((blinkCounter & 0x1) != 1)
            continue;
          cardFont.drawGroupPart(paramGraphics, 1, 1, j, paramInt, 0);
        }
      }
      else if (paramBoolean)
      {
        bigFont.drawGroup(paramGraphics, carSpriteIds[categoryItems[bestTime][i][5]][2], j, paramInt, 0);
      }
    }
  }

  /**
   * Win rules: raceType 1 needs playerSide 0, raceType 0 needs playerSide 2 or less, types 2 and 4
   * need lapScore or prizeMoney at least bronzeThreshold, and type 3 uses endingFlag. After a win,
   * types 2 and 4 get tier 0 to 2. For example, with thresholds 900, 600 and 300, a lapScore of
   * 650 gives 1. Type 3 leaves bonusType at -1.
   */
  public static void checkRaceResult()
  {
    hasSave = false;
    introDone = true;
    bonusType = -1;
    if (raceType == 1)
    {
      hasSave = (player.playerSide == 0);
    }
    else if (raceType == 2)
    {
      hasSave = (lapScore >= bronzeThreshold);
    }
    else if (raceType == 0)
    {
      hasSave = (player.playerSide <= 2);
    }
    else if (raceType == 3)
    {
      hasSave = endingFlag;
    }
    else if (raceType == 4)
    {
      hasSave = (prizeMoney >= bronzeThreshold);
    }
    if ((hasSave) && (raceType != 3))
    {
      bonusType = player.playerSide;
      if (raceType == 2)
      {
        if (lapScore >= checkpointA)
        {
          bonusType = 0;
        }
        else if (lapScore >= checkpointB)
        {
          bonusType = 1;
        }
        else if (lapScore >= bronzeThreshold)
        {
          bonusType = 2;
        }
      }
      else if (raceType == 4)
      {
        if (prizeMoney >= checkpointA)
        {
          bonusType = 0;
        }
        else if (prizeMoney >= checkpointB)
        {
          bonusType = 1;
        }
        else if (prizeMoney >= bronzeThreshold)
        {
          bonusType = 2;
        }
      }
    }
    lastPlace = player.playerSide;

    int i = hasSave ? 7 : 8;

    // The track changes only when menuDirty is clear and it differs from state, with any player
    // that is sounding closed first.
    if ((!menuDirty) && (state != i))
    {
      if (isSoundPlaying())
      {
        closePlayer();
      }
      playMidi(i, 1);
    }
  }

  public static void drawBackdrop()
  {
    int i = screenHeight / 2 - 10;
    graphics.setColor(0);
    if (layoutMode == 1)
    {
      graphics.fillRect(131, 114, 54, 13);
    }
    for (int j = 0; j < 11; j++)
    {
      graphics.drawLine(0, i, screenWidth, i);
      i += 2;
    }

    // Text 352 shows a win, 355 a lost raceType 1 race, and 353 any other loss.
    int k = hasSave ? 352 : raceType == 1 ? 355 : 353;

    if (layoutMode == 1)
    {
      fontSmall.setPalette(1);
      fontSmall.drawOption(graphics, k, (screenWidth >> 1) + 1, (screenHeight >> 1) + 1, 3, 16777215, layoutMode == 0);
    }
    else
    {
      // Layout 0 draws a 1-pixel shadow in palette 0 under the palette 1 text.
      fontSmall.setPalette(0);
      fontSmall.drawOption(graphics, k, (screenWidth >> 1) + 1, (screenHeight >> 1) + 1, 3, 16777215, layoutMode == 0);

      fontSmall.setPalette(1);
      fontSmall.drawOption(graphics, k, screenWidth >> 1, screenHeight >> 1, 3, 16777215, layoutMode == 0);
    }
  }

  /**
   * Does nothing unless checkRaceResult set hasSave. k becomes the medal rank from 0 to 2, or 3
   * for none, and each prize is also added to bonusTimers[0]. Type 4 adds no prize and only ranks
   * the prizeMoney it already holds.
   */
  public static void awardScore()
  {
    if (hasSave)
    {
      int k = 0;
      if (raceType == 1)
      {
        prizeMoney += 0;
        bonusTimers[0] += 0;
        k = lastPlace;
      }
      else if (raceType == 2)
      {
        k = 3;
        if (lapScore >= checkpointA)
        {
          prizeMoney += 10000;
          bonusTimers[0] += 10000;
          k = 0;
        }
        else if (lapScore >= checkpointB)
        {
          prizeMoney += 5000;
          bonusTimers[0] += 5000;
          k = 1;
        }
        else if (lapScore >= bronzeThreshold)
        {
          prizeMoney += 2500;
          bonusTimers[0] += 2500;
          k = 2;
        }
      }
      else if (raceType == 0)
      {
        if (lastPlace < 3)
        {
          prizeMoney += bonusScores[lastPlace];
          bonusTimers[0] += bonusScores[lastPlace];
        }
        k = lastPlace;
      }
      else if (raceType == 3)
      {
        prizeMoney += 20000;
        bonusTimers[0] += 20000;
        k = 0;
      }
      else if (raceType == 4)
      {
        k = 3;
        if (prizeMoney >= checkpointA)
        {
          k = 0;
        }
        else if (prizeMoney >= checkpointB)
        {
          k = 1;
        }
        else if (prizeMoney >= bronzeThreshold)
        {
          k = 2;
        }
      }
      bonusTimers[17] = prizeMoney;
      money += prizeMoney;
      // Money is capped at 99999999.
      if (money > 99999999)
      {
        money = 99999999;
      }
      int j;
      if (altTrackFlag)
      {
        j = altTrack * 4 + 0;
      }
      else
      {
        j = bestTime * 4 + bestScore;
      }
      // Each slot keeps the largest prizeMoney; altTrackFlag redirects to slot altTrack * 4.
      if (bestScores[j] < prizeMoney)
      {
        bestScores[j] = prizeMoney;
      }
      if (k <= 2)
      {
        int m;
        if (altTrackFlag)
        {
          m = altTrack * 4 + 0;
        }
        else
        {
          m = bestTime * 4 + bestScore;
        }
        // Only a better rank replaces the stored one: 3 becomes 2 for a new k of 1, but a stored 1
        // stays when k is 2.
        if ((carOwned[m] == 0) || (carOwned[m] > k + 1))
        {
          carOwned[m] = (byte)(k + 1);
        }
      }
    }
  }

  static void addReward(boolean paramBoolean1, int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5, boolean paramBoolean2)
  {
    int i = betAmounts[paramInt1];
    // hasBonus is read once at the start, so the doubling and the sound use the same value.
    boolean bool = hasBonus;
    pauseTimer += paramInt2;
    if (paramInt3 > 0)
    {
      player.addBoost(paramInt3);
    }
    if ((raceType == 3) && (paramBoolean1))
    {
      // In raceType 3 a penalty never takes more than prizeMoney holds; index 4 (100) against a
      // prizeMoney of 60 removes 60.
      if (i > prizeMoney)
      {
        i = prizeMoney;
      }
      prizeMoney -= i;
      bonusTimers[paramInt4] -= i;
      if (paramInt5 >= 0)
      {
        bonusTimers[paramInt5] += 1;
      }
    }
    else
    {
      prizeMoney += i;
      bonusTimers[paramInt4] += i;
      // With hasBonus, index 4 adds 200 to prizeMoney and 100 each to bonusTimers[paramInt4] and
      // bonusTimers[14].
      if (bool)
      {
        prizeMoney += i;
        bonusTimers[14] += i;
      }
      if (paramInt5 >= 0)
      {
        bonusTimers[paramInt5] += 1;
      }

      if (paramBoolean2)
      {
        queueSound(paramInt1, bool);
      }
    }
    // pauseTimer is capped at 100 after every reward, penalties included.
    if (pauseTimer > 100)
    {
      pauseTimer = 100;
    }
  }
}
