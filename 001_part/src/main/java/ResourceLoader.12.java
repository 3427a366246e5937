/*
 * Runs the game canvas's race camera, chase camera, car-select screen, opponent and traffic
 * control, text menus, credits scroll, loading steps and message screen, all through shared static
 * fields. Input arrives as bit masks in keyState. Screens draw in two layers: costly parts go to
 * bufferGraphics only when clearFlag or listDirty is set, and per-frame overlays go to graphics.
 * Angles use 4096 units per turn, and sin/cos products are scaled back with >> 12. placeCamera
 * needs camera, cameraTransform and graphics3D set beforehand, and initCarSelect must run before
 * the car-select input and draw methods.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.Transformable;
import javax.microedition.media.PlayerListener;

public final class ResourceLoader extends Canvas
  implements Runnable, Offsets, PlayerListener
{
  /**
   * drawSelectedInfo reads these two. When cheatStage is 3 and cheatLevel is 2, the car picture is
   * pushed 10 pixels lower.
   */
  static int cheatStage = -1;
  static int cheatLevel;
  static boolean paused;
  static boolean loaded;
  static int state;
  /**
   * One row per raceType from 0 to 4. Only column 3 is read here, as the text id handleMenuInput
   * cycles to after 96.
   */
  static final int[][] carSpriteIds = { { 61, 61, 30, 103 }, { 62, 62, 34, 106 }, 
    { 63, 63, 31, 104 }, { 64, 64, 32, 105 }, { 65, 65, 33, 
    107 } };

  /**
   * Indexed by menuItemTable column 3. For example, car 1 has column value 10 and shows
   * carPrices[10] = 180000 followed by text 80.
   */
  static final int[] carPrices = { 0, 8000, 20000, 40000, 60000, 80000, 100000, 120000, 
    140000, 160000, 180000, 200000, 220000, 240000, 260000, 280000, 
    300000, 350000, 400000, 450000, 500000, 550000, 600000, 650000, 
    700000, 750000, 800000, 850000, 900000, 950000, 1000000 };

  /**
   * One row per selectable car. Column 1 is the name text id, column 2 the description text id,
   * and column 3 is both the currentRow needed to unlock the car and the carPrices index.
   */
  static final int[][] menuItemTable = { { 12, 87, 90, 1 }, { 10, 88, 91, 10 }, 
    { 11, 89, 92, 17 } };

  static final int[] delayTable = { 6, 50, 6, 20, 6, 50, 6, 50, 6, 
    50, 6, 50, 6, 50 };

  static final int[] itemIcons = { 103, 27, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 
    -1, -1 };

  static final int[] softKeyItemsA = { 7, 8 };

  static final int[] softKeyItemsB = { 1, 0 };

  static final int[] textIds = { 310, 314, 42, 43, 315, 316 };

  static int viewRange;
  static int lodLevel = 5;

  /**
   * Value 22 makes renderBonusCar spin menuSpriteB's texture.
   */
  static int gameState = -1;

  static int menuPhase;

  static int parentMenu;

  static int raceType;

  static int lapCount;
  static int endIndex;
  static boolean hasMusic;
  static Graphics graphics = null;

  static Graphics3D graphics3D = null;

  static Camera camera;

  static Transform cameraTransform;

  static Car player;

  static Car cameraNode;

  static Car opponentCarB;

  static Car opponentCarC;

  static boolean isPlaying;

  static Model menuSpriteA;

  static Model menuSpriteB;

  static int damageFlashTicks;
  static long lastFlashTime;
  static long frameTime;
  static long trafficSpawnCount;
  static boolean chasing;
  static int camPitch;
  static int arrowX;
  static int camX;
  static int camZ;
  static int camY;
  static int bonusCamX;
  static int bonusCamY;
  static int bonusCamZ;
  static int bonusCamYaw;
  static int bonusCamPitch;
  static int bonusCamRoll;
  static int hudOffset;
  static Graphics bufferGraphics;
  static long elapsedTime;
  static long startTime;
  static Sprite fontSmall;
  static Sprite fontSmall2;
  static Sprite hudFont;
  static Sprite cardFont;
  static Sprite bigFont;
  static Sprite buttonFont;
  static int barLeftWidth;
  static int barRightWidth;
  static int cursorIndex;
  static int hudWidth;
  static int baseY;
  static int panelHeight;
  static boolean dirty;
  static int bannerWidth;
  public static SceneCache sceneCache = null;

  public static long lastTick = 0L;

  public static long timeSnapshot = 0L;

  public static long[] timestamps = new long[8];

  static final String[] debugLabels = { "Boost:", "Smoke:", "Lights:", "SkidMarks:", 
    "BackLights:", "GetScr:", "CountDown:", "Scale:" };

  public static long musicPosition = 0L;
  static Sprite[] carImages = new Sprite[3];
  static Sprite cursorSprite;
  static Sprite progressBar;
  static int transitionTimer;
  static int mapWidth;
  static int mapHeight;
  static int dstWidth;
  static int dstHeight;
  static int dstX;
  static long animTime = 0L;
  static int blinkCounter = 0;

  static int currentLevel;
  static int layoutMode = -1;

  static boolean needsRedraw2 = false;

  static boolean clearFlag;
  static boolean listDirty;
  static int clipX;
  static int clipY;
  static int clipW;
  static int screenWidth;
  static int screenHeight;
  static byte[] archiveBuffer;
  static int bottomMargin;
  static boolean altTrackFlag;
  static int currentRow;
  static int warningTimer;
  static int pauseTimer;
  static int prevPauseTimer;
  static long lastEventTime;
  static int footerHeight;
  static int introOffset;
  static int dialogState;
  static byte fadeSpeed;
  static long fadeStartTime;
  static String appVersion;
  static int keyState;
  static int headerHeight;
  public static int cameraPosX;
  public static int cameraPosY;
  public static int cameraPosZ;
  public static int camFwdX;
  public static int camFwdZ;
  public static int camSinPitch;
  public static int camSinYaw;
  public static int camNegCosYaw;
  public static int camZero;
  public static int camUpX;
  public static int camUpY;
  public static int camUpZ;
  public static boolean hasBonus;
  public static int finishCountdown = 0;
  public static boolean cameraFixed = false;

  static int activeSpriteIndex;
  static short bonusTimer;
  static boolean selectedUnlocked;
  static int cellWidth;
  static int cellHeight;
  static int listStartX;
  static int listStartY;
  static int cellGap;
  static int creditIndex;
  static int creditOffset = 0;

  /**
   * Stores the world position unscaled for other code, then builds the camera matrix from a
   * position divided by worldScale and angles converted at 11.37 units per degree (4096 / 360).
   * The trailing fields hold a fixed-point forward vector and an up vector, the latter being the
   * cross product of the side vector (camSinYaw, camNegCosYaw, camZero) with (camFwdX, camFwdZ,
   * camSinPitch).
   */
  static void placeCamera(int yaw, int pitch, int roll, int x, int y, int z)
  {
    cameraPosX = x;
    cameraPosY = y;
    cameraPosZ = z;
    cameraTransform.setIdentity();
    cameraTransform.postTranslate(x / GameConfig.worldScale, y / GameConfig.worldScale, z / GameConfig.worldScale);

    // angles use 4096 units per full turn
    cameraTransform.postRotate(yaw / 11.37F - 90.0F, 0.0F, 0.0F, 1.0F);

    if (pitch != 0)
      cameraTransform.postRotate(pitch / 11.37F, 1.0F, 0.0F, 0.0F);

    if (roll != 0) {
      cameraTransform.postRotate(roll / 11.37F, 0.0F, 1.0F, 0.0F);
    }

    // Because it is post-multiplied last, this rotation acts first on camera-space vectors, before
    // roll, pitch and yaw.
    cameraTransform.postRotate(90.0F, 1.0F, 0.0F, 0.0F);
    graphics3D.setCamera(camera, cameraTransform);
    // If sin and cos return 4096 for 1.0, as the shifts imply, then yaw 0 and pitch 0 give forward
    // (4096, 0), side (0, -4096, 0) and up (0, 0, 4096).
    int i = TrigMath.cos(pitch);
    int j = TrigMath.sin(yaw);
    int k = TrigMath.cos(yaw);
    camFwdX = (k * i >> 12);
    camFwdZ = (j * i >> 12);
    camSinPitch = TrigMath.sin(pitch);
    camSinYaw = j;
    camNegCosYaw = (-k);
    camZero = 0;
    camUpX = (camNegCosYaw * camSinPitch >> 12) - (camZero * camFwdZ >> 12);
    camUpY = (camZero * camFwdX >> 12) - (camSinYaw * camSinPitch >> 12);
    camUpZ = (camSinYaw * camFwdZ >> 12) - (camNegCosYaw * camFwdX >> 12);
  }

  /**
   * Only the first call while no bonus is active arms the 80-tick countdown. Repeated calls do not
   * restart it.
   */
  static void startBonus()
  {
    if (!hasBonus) {
      hasBonus = true;
      finishCountdown = 80;
    }
  }

  static void stopBonus()
  {
    hasBonus = false;
    finishCountdown = 0;
  }

  /**
   * The countdown drops only while positive, so the seeding block below runs exactly once. Setting
   * -1 marks the chase model as live for updateBonusCamera and renderBonusCar.
   */
  static void tickBonus() {
    if (hasBonus) {
      if (finishCountdown > 0) {
        finishCountdown -= 1;
      }

      if (finishCountdown == 0) {
        finishCountdown = -1;
        // bonusCamY takes camZ and bonusCamZ takes camY plus 5000, the same axis order setPose
        // later receives.
        bonusCamX = camX;
        bonusCamY = camZ;
        bonusCamZ = (5000 + camY);
        cameraFixed = false;
        updateBonusCamera();
      }
    }
  }

  /**
   * The heading is eased between arrowX + hudOffset and the car heading, which is turned by a half
   * turn (2048) when the car is reversed. The target sits 6000 units out along that heading, and
   * the position lerps toward it at factor 30.
   */
  static void updateBonusCamera() {
    if (hasBonus && finishCountdown == -1) {
      int i = TrigMath.interpolateAngle(arrowX + hudOffset, player.reversed ? 
        TrigMath.wrapAngle(player.carHeading - 2048) : player.carHeading, 20);

      int j = 5000 + camY;
      bonusCamX = TrigMath.lerp(bonusCamX, camX + (6000 * TrigMath.cos(i) >> 12), 30);

      bonusCamY = TrigMath.lerp(bonusCamY, camZ + (6000 * TrigMath.sin(i) >> 12), 30);

      // With cameraFixed, the height target stays at 5000 above camY. Otherwise it swings with
      // camPitch plus half the viewRange.
      if (!cameraFixed) {
        j = camY + (6000 * TrigMath.sin(camPitch + (viewRange >> 1)) >> 12);
      }

      bonusCamZ = TrigMath.lerp(bonusCamZ, j, 30);

      // Yaw trails a heading a quarter turn (1024) behind i. The remaining lag m tilts the model:
      // a lag of 100 gives pitch -200 and roll 400, and both settle to 0 as the yaw catches up.
      int k = TrigMath.subtractAngles(i, 1024);
      bonusCamYaw = TrigMath.interpolateAngle(bonusCamYaw, k, 50);
      int m = TrigMath.subtractAngles(k, bonusCamYaw);
      bonusCamPitch = (-TrigMath.wrapAngle(m << 1));
      bonusCamRoll = TrigMath.wrapAngle(m << 2);
    }
  }

  /**
   * Draws only after the countdown has reached -1. menuSpriteB renders before menuSpriteA.
   */
  static void renderBonusCar() {
    if (hasBonus && finishCountdown == -1) {
      if (gameState == 22)
      {
        // The translate, rotate and translate-back sequence spins the texture about its centre
        // (0.5, 0.5, 0.5) instead of its corner. The angle grows with startTime * 121.
        int i = TrigMath.wrapAngle((int)(startTime * 11L * 11L));
        TrigMath.tempTransformB.setIdentity();

        TrigMath.tempTransformB.postTranslate(0.5F, 0.5F, 0.5F);

        TrigMath.tempTransformB.postRotate(-i, 0.0F, 0.0F, 1.0F);

        TrigMath.tempTransformB.postTranslate(-0.5F, -0.5F, -0.5F);

        ((Transformable)menuSpriteB.material.texture).setTransform(TrigMath.tempTransformB);
      }

      // The model faces a half turn (2048) away from bonusCamYaw.
      menuSpriteA.setPose(bonusCamX, bonusCamY, bonusCamZ, TrigMath.subtractAngles(bonusCamYaw, 2048), 
        bonusCamPitch, bonusCamRoll);

      menuSpriteB.render(graphics3D);
      menuSpriteA.render(graphics3D);
    }
  }

  /**
   * Restores the cursor to the last confirmed car, or to 0 if none has been chosen yet. Then it
   * lays out three cells beside room for the widest car picture.
   */
  static void initCarSelect()
  {
    if (activeSpriteIndex >= 0) {
      cursorIndex = activeSpriteIndex;
    }
    else {
      cursorIndex = 0;
    }

    cellGap = 10;
    cellWidth = bigFont.frameWidth(35);
    cellHeight = bigFont.frameHeight(35);
    int i = 0;
    for (int j = 0; j < 3; j++) {
      if (i < carImages[j].frameWidth(0)) {
        i = carImages[j].frameWidth(0);
      }
    }
    // Uses headerHeight as it stands before the reassignment below.
    listStartY = (headerHeight + 10);

    // The whole sum is shifted because >> binds looser than + and -. With screenWidth 320, widest
    // picture 100, cell 30 and gap 10, this gives (320 - 100 - 120 + 10) >> 1 = 55.
    listStartX = (screenWidth - i - (cellWidth + cellGap) * 3 + cellGap >> 1);

    selectedUnlocked = isUnlocked(cursorIndex);
    headerHeight = bigFont.tileHeight(0);

    baseY = (screenHeight - bottomMargin - headerHeight);

    // The bottom edge of the cell row, which serves as the cursor y and the top of the info text.
    clipY = (listStartY + cellHeight);
  }

  /**
   * Only the first matching mask acts each call. Confirm on a locked car does nothing, and back
   * leaves activeSpriteIndex unchanged. Left and right wrap within 0..2 and refresh the cached
   * info panel through listDirty.
   */
  static void handleCarInput()
  {
    if ((keyState & 0xC020) != 0)
    {
      if (isUnlocked(cursorIndex)) {
        if (!isSoundPlaying()) {
          playMidi(10, 1);
        }
        activeSpriteIndex = cursorIndex;
        openMenu(19, 2);
      }
    }
    else if ((keyState & 0x10000) != 0)
    {
      if (!isSoundPlaying()) {
        playMidi(11, 1);
      }
      openMenu(19, 2);
    }
    else if ((keyState & 0x1010) != 0)
    {
      cursorIndex -= 1;
      if (cursorIndex < 0) {
        cursorIndex = 2;
      }

      needsRedraw2 = true;
      listDirty = true;
      selectedUnlocked = isUnlocked(cursorIndex);
    }
    else if ((keyState & 0x2040) != 0)
    {
      cursorIndex += 1;
      if (cursorIndex > 2) {
        cursorIndex = 0;
      }

      needsRedraw2 = true;
      listDirty = true;
      selectedUnlocked = isUnlocked(cursorIndex);
    }
  }

  static void drawSelectedInfo()
  {
    // The name sits just below the cells. j is the midpoint between that line and baseY.
    int i = clipY + 2 + footerHeight;

    fontSmall.setPalette(0);
    fontSmall.drawString(bufferGraphics, getText(menuItemTable[cursorIndex][1]), 10, 
      i, 20, 16777215, layoutMode == 0);
    int j = baseY + i >> 1;
    if (selectedUnlocked) {
      int k = carImages[cursorIndex].frameWidth(0);
      // The description wraps to a width that leaves the car picture plus 20 pixels free. If
      // encoding throws, the description is skipped silently.
      int m = Math.min(screenWidth - k - 20, screenWidth * 3 >> 1);
      try
      {
        byte[] arrayOfByte = fontSmall2.wrapText(getText(menuItemTable[cursorIndex][2]).getBytes("UTF-8"), 
          m);
        fontSmall2.setPalette(0);
        fontSmall2.drawBytes(bufferGraphics, arrayOfByte, 10, j, 6, 16777215, layoutMode == 0);
      }
      catch (Exception localException)
      {
      }
      carImages[cursorIndex].setPalette(0);
    }
    else
    {
      // A locked car shows a button frame, text 71 and the price in palette 1. For cursor 2,
      // column 3 is 17, so the price is carPrices[17] = 350000. The picture is also switched to
      // palette 1.
      int n = scaleX(60);
      buttonFont.drawFrame(bufferGraphics, 10, n, j - buttonFont.frameHeight(10) / 2 - fontSmall.lineHeight() / 2 - 2 - 8, 0);

      j += 2;
      fontSmall.setPalette(0);
      fontSmall.drawText(bufferGraphics, 71, n, j - 4, 3, 16777215, layoutMode == 0);

      fontSmall.setPalette(1);
      fontSmall.drawString(bufferGraphics, new StringBuffer().append(carPrices[menuItemTable[cursorIndex][3]]).append(getText(80)).toString(), n, j + fontSmall.lineHeight() + 2, 
        3, 16777215, true);

      carImages[cursorIndex].setPalette(1);
    }
    if ((cheatStage == 3) && (cheatLevel == 2)) {
      introOffset = 10;
    }
    // The clip at baseY keeps the bottom-aligned picture from spilling into the footer when
    // introOffset pushes it down. The full-screen clip is restored afterwards.
    bufferGraphics.setClip(0, 0, screenWidth, baseY);
    carImages[cursorIndex].drawFrame(bufferGraphics, 0, screenWidth - carImages[cursorIndex].frameWidth(0), baseY - carImages[cursorIndex].frameHeight(0) + introOffset, 0);

    bufferGraphics.setClip(0, 0, screenWidth, screenHeight);
    if (cheatLevel == 2)
    {
      introOffset = 0;
    }
  }

  /**
   * The cached layer on bufferGraphics is rebuilt only on clearFlag or listDirty. Every call then
   * layers the background, blinking lock marks, gauges for unseen unlocks, the menu overlay and
   * the cursor onto graphics.
   */
  static void drawCarSelectFrame() {
    if (clearFlag) {
      clearFlag = false;
      drawFrameBackground(bufferGraphics, 40);
      drawCarIcons(bufferGraphics, listStartY, false);
    }
    if (listDirty) {
      listDirty = false;
      bufferGraphics.setColor(0);
      // Clears only the band between the header and the footer, so header and footer art survive.
      bufferGraphics.fillRect(0, headerHeight, screenWidth, screenHeight - (bottomMargin + 2 * headerHeight));

      drawCarIcons(bufferGraphics, listStartY, false);
      drawSelectedInfo();
    }
    drawBackground();
    drawCarIcons(graphics, listStartY, true);
    for (int i = 0; i < 3; i++) {
      int j = listStartX + i * (cellWidth + cellGap);
      if ((isUnlocked(i)) && (isNewUnlock(i))) {
        drawLeftGauge(j + (cellWidth >> 1), listStartY);
      }
    }
    if (!selectedUnlocked) {
      barLeftWidth = -1;
    }
    drawMenuOverlay();
    // The cursor is centred on the selected cell and sits at its bottom edge.
    clipX = (listStartX + cursorIndex * (cellWidth + cellGap) + (cellWidth >> 1));

    drawCursor(clipX, clipY, false, 0);
  }

  // overlayOnly draws just the blinking lock marks on top of an already drawn list
  static void drawCarIcons(Graphics g, int y, boolean overlayOnly)
  {
    // Cells step by cellWidth + cellGap. Locked cells show frame 0 in the full pass and frame 1 on
    // odd blinkCounter values in the overlay pass. Unlocked cars draw two layers clipped 2 pixels
    // inside the cell, and the clip is then restored to full screen for later drawing.
    for (int i = 0; i < 3; i++) {
      int j = listStartX + i * (cellWidth + cellGap);

      if (!overlayOnly) {
        bigFont.drawFrame(g, 35, j, y, 0);
      }

      if (!isUnlocked(i)) {
        if (!overlayOnly) {
          cardFont.drawAnimFrame(g, 1, 0, j, y, 0);
        } else if ((blinkCounter & 0x1) == 1) {
          cardFont.drawAnimFrame(g, 1, 1, j, y, 0);
        }
      }
      else if (!overlayOnly) {
        carImages[i].setPalette(0);

        g.setClip(j + 2, y + 2, cellWidth - 4, cellHeight - 4);

        carImages[i].drawAnimLayer(g, 0, 0, j - 8, 
          y - 3, 0);

        carImages[i].drawAnimLayer(g, 0, 1, j - 8, 
          y - 3, 0);

        g.setClip(0, 0, screenWidth, screenHeight);
      }
    }
  }

  /**
   * With currentRow 10, cars 0 and 1 (thresholds 1 and 10) are unlocked and car 2 (threshold 17)
   * is not.
   */
  static boolean isUnlocked(int index)
  {
    return currentRow >= menuItemTable[index][3];
  }

  /**
   * Bit index of bonusTimer marks an unlocked car as already seen. With bonusTimer 1, car 0 is no
   * longer new.
   */
  static boolean isNewUnlock(int index)
  {
    return (isUnlocked(index)) & (bonusTimer >> index & 0x1) == 0;
  }

  /**
   * The same test as isNewUnlock, across all three cars.
   */
  static boolean hasNewUnlock() {
    for (int i = 0; i < 3; i++) {
      if ((isUnlocked(i)) & (bonusTimer >> i & 0x1) == 0) {
        return true;
      }
    }
    return false;
  }

  /**
   * Maintains the rival (cameraNode) and the two traffic cars around the player. Cars too far away
   * are dropped or respawned near the player, and the player is put back on track after being
   * knocked out.
   */
  static void updateRaceAi() {
    // playerSide acts as a running order. When lap progress and order disagree, the player and
    // rival swap by one slot. A rival at -1 is out of play.
    if (cameraNode.playerSide != -1) {
      if ((player.lapProgress > cameraNode.lapProgress) && (player.playerSide > cameraNode.playerSide))
      {
        player.playerSide -= 1;
        cameraNode.playerSide += 1;
      }
      if ((player.lapProgress < cameraNode.lapProgress) && (player.playerSide < cameraNode.playerSide))
      {
        player.playerSide += 1;
        cameraNode.playerSide -= 1;
      }
    }
    int i = TrackMath.distance(player.segmentIndex, cameraNode.segmentIndex);
    // 12000 with extendedRange, otherwise 8500. The same cutoff governs opponentCarB below.
    if ((cameraNode.active) && (i >= (GameConfig.extendedRange ? 12000 : 8500)))
    {
      if (player.playerSide == 0) {
        // trackLength * 90 >> 7 is about 70 percent of trackLength; for example, 10000 gives 7031.
        // Speeds above it count as fast.
        if (player.speed > player.trackLength * 90 >> 7)
        {
          cameraNode.active = false;
          cameraNode.playerSide = -1;
        }
      }
      else if ((player.lapCounter >= 0) && (player.playerSide != 0) && (player.playerSide < cameraNode.playerSide)) {
        cameraNode.respawn(player.playerSide - 1, true);
      }
      else if ((player.lapCounter >= 0) && (player.playerSide < lapCount) && (player.playerSide > cameraNode.playerSide))
      {
        cameraNode.respawn(player.playerSide + 1, false);
      }
      else if ((player.playerSide == lapCount) && (player.speed < player.trackLength * 90 >> 7))
      {
        cameraNode.active = false;
        cameraNode.playerSide = -1;
      }
    }
    else if ((player.lapCounter >= 0) && (!cameraNode.active)) {
      // The absolute gap in lap progress between rival and player.
      int j = cameraNode.lapProgress - player.lapProgress < 0 ? -(cameraNode.lapProgress - player.lapProgress) : cameraNode.lapProgress - player.lapProgress;

      // In raceType 1, the rival is placed one slot ahead once after the first lap. hasMusic
      // latches so this happens only once.
      if ((raceType == 1) && (!hasMusic)) {
        if (player.lapCounter >= 1) {
          cameraNode.respawn(player.playerSide - 1, true);
          hasMusic = true;
        }

      }
      else if ((j > 5) && (elapsedTime - lastEventTime > 9000L)) {
        if ((player.playerSide < lapCount) && (player.speed < player.trackLength * 90 >> 7))
        {
          cameraNode.respawn(player.playerSide + 1, false);
        }
        else if ((player.playerSide > 0) && (player.speed > player.trackLength * 90 >> 7))
        {
          cameraNode.respawn(player.playerSide - 1, true);
        }
      }
    }

    // A distant opponentCarB is dropped if opponentCarC is active, the player is at 9080 or
    // slower, or driving reversed. Otherwise it respawns as traffic in lane k.
    if (TrackMath.distance(player.segmentIndex, opponentCarB.segmentIndex) >= (GameConfig.extendedRange ? 12000 : 8500)) {
      if (opponentCarC.active) {
        opponentCarB.active = false;
      }
      else if (player.speed <= 9080) {
        opponentCarB.active = false;
      } else if (!player.reversed) {
        int k = TrigMath.randomRange(2, 4);

        // After isPlaying is set, any later roll is forced false, so this alternate spawn happens
        // at most once while isPlaying stays true. It is also barred in raceType 3 when either car
        // holds slot 0, and on the final lap.
        boolean bool = TrigMath.randomRange(0, 100) < 20;
        if (bool) {
          if (isPlaying) {
            bool = false;
          }
          isPlaying = true;
        }
        if (((raceType == 3) && ((cameraNode.playerSide == 0) || (player.playerSide == 0))) || (player.lapCounter >= endIndex - 1))
        {
          bool = false;
        }
        if (bool) {
          // The alternate spawn mirrors the lane; for example, 3 becomes 5.
          k = 8 - k;
        }
        opponentCarB.spawnTraffic(k, bool);
      } else {
        opponentCarB.active = false;
      }
    }
    // opponentCarC needs pauseTimer at least 84, more than 660 since frameTime, no chase, no
    // reversal and a raceType other than 3. Lane 2 or 6 is picked by an even split of the roll.
    if ((pauseTimer >= 84) && (!opponentCarC.active) && (startTime - frameTime > 660L) && (raceType != 3) && (!chasing) && (!player.reversed))
    {
      int m = TrigMath.randomRange(0, 10000) < 5000 ? 2 : 6;

      // Bit 1 of the counter alternates in pairs: spawns 0 and 1 go far, spawns 2 and 3 go behind,
      // and so on.
      if ((trafficSpawnCount & 2L) == 2L)
        opponentCarC.respawnBehind(m);
      else {
        opponentCarC.respawnFar(m);
      }

      trafficSpawnCount += 1L;
    }
    // A knocked-out player is released from whatever was holding it and restarts the damage flash
    // at lodLevel ticks. It respawns one segment back in its old slot, while both traffic cars are
    // cleared and the rival is placed one slot behind when possible.
    if (!player.active) {
      if (player.hitBy != null) {
        player.hitBy.attached = false;
      }
      damageFlashTicks = lodLevel;
      lastFlashTime = elapsedTime;
      int n = player.playerSide;
      player.spawnOnTrack(player.segmentIndex - 1);
      player.playerSide = n;
      opponentCarC.active = false;
      opponentCarB.active = false;

      if (player.playerSide < lapCount) {
        cameraNode.respawn(player.playerSide + 1, false);
      }

    }

    // i is reused here for lap-progress distance. Standing still within 1000 of active traffic
    // destroys the player and raises stage event 25.
    i = TrackMath.distance(player.lapProgress, opponentCarC.lapProgress);
    if ((player.speed == 0) && (opponentCarC.active) && (i < 1000)) {
      player.destroyed = true;
      player.bounceSpeed = 0;
      player.destroyTimer = 20;
      player.lifeTime = 0;
      pauseTimer = 0;
      warningTimer = 60;
      onStageEvent(25);
    }
  }

  static void updateRaceTimers()
  {
    // A drop in pauseTimer resets the previous value, so the crossing test below fires once per
    // upward pass. For example, with car 0, going from 68 to 70 crosses 69 and starts the bonus.
    if (pauseTimer < prevPauseTimer) {
      prevPauseTimer = pauseTimer;
    }
    int i = activeSpriteIndex == 2 ? 49 : 69;

    if ((raceType != 3) && (pauseTimer >= i) && (prevPauseTimer < i) && (!player.reversed))
    {
      startBonus();
    }

    tickBonus();

    // chasing mirrors a running countdown, and camPitch is zeroed once when the countdown ends.
    if (finishCountdown > 0)
      chasing = true;
    else {
      if (chasing) {
        camPitch = 0;
      }
      chasing = false;
    }

    warningTimer -= 1;
    if (warningTimer < 0) {
      warningTimer = 0;
    }

    prevPauseTimer = pauseTimer;
  }

  /**
   * In menu 7, the keys step cursorIndex through text ids 93..102 with wraparound, so 102 + 1
   * gives 93. Only the 0x2040 mask steps backward. Elsewhere, confirm cycles 327, 96, then the
   * raceType text, then back to 327. Any other starting value jumps to 327.
   */
  public static void handleMenuInput()
  {
    if ((parentMenu == 7) && (((keyState & 0x1010) != 0) || ((keyState & 0x2040) != 0) || ((keyState & 0xC020) != 0)))
    {
      listDirty = true;
      if (((keyState & 0x1010) == 0) && ((keyState & 0xC020) == 0))
        cursorIndex -= 1;
      else {
        cursorIndex += 1;
      }

      if (cursorIndex > 102) {
        cursorIndex = 93;
      }
      if (cursorIndex < 93) {
        cursorIndex = 102;
      }
      if (!isSoundPlaying()) {
        playMidi(10, 1);
      }
    }
    if ((parentMenu != 7) && ((keyState & 0xC020) != 0)) {
      listDirty = true;

      if (cursorIndex == 327)
        cursorIndex = 96;
      else if (cursorIndex == 96)
        cursorIndex = carSpriteIds[raceType][3];
      else {
        cursorIndex = 327;
      }
      if (!isSoundPlaying()) {
        playMidi(10, 1);
      }
    }
    // The text is re-encoded only when it changed. Layout mode 0 wraps it to clipW, and hudWidth
    // takes the height left by the most recent wrapText.
    if (listDirty) {
      try {
        if (layoutMode == 0)
          archiveBuffer = fontSmall.wrapText(getText(cursorIndex).getBytes("UTF-8"), clipW);
        else
          archiveBuffer = getText(cursorIndex).getBytes("UTF-8");
      }
      catch (Exception localException) {
      }
      hudWidth = Sprite.wrappedHeight;
    }

    if ((keyState & 0x10000) != 0) {
      if (!isSoundPlaying()) {
        playMidi(11, 1);
      }
      // Back from menu 7 starts a fade and reopens menu 7 with argument 3. Back from anywhere else
      // returns to parentMenu. The encoded text is always released.
      if (parentMenu == 7) {
        dialogState = 0;
        fadeSpeed = 2;
        fadeStartTime = System.currentTimeMillis();
        openMenu(7, 3);
      } else {
        openMenu(parentMenu, 0);
      }
      archiveBuffer = null;
    }
  }

  public static void drawMenuFrame() {
    graphics.setClip(0, 0, screenWidth, screenHeight);
    // Menu 7 redraws the panel and two sliding labels every frame, with progress animTime & 0x1FF
    // out of 512. It then forces listDirty so the text is redrawn on top.
    if (parentMenu == 7) {
      headerHeight = bigFont.tileHeight(0);
      baseY = (screenHeight - bottomMargin - headerHeight);
      if (needsRedraw2) {
        needsRedraw2 = false;
        drawSplash(graphics);
        fontSmall.setPalette(1);
        fontSmall.drawText(graphics, 35, 1, bigFont.tileHeight(0) / 2, 6, 16777215, layoutMode == 0);
      }

      graphics.setClip(0, headerHeight, screenWidth, baseY - headerHeight);

      drawPanel(graphics, headerHeight, true, true);

      graphics.setClip(0, 0, screenWidth, screenHeight);
      drawLabelFitted(cardFont, 0, screenWidth, screenHeight >> 1, 0, (int)(animTime & 0x1FF), 
        512);

      drawLabelFitted(cardFont, 0, 0, screenHeight >> 1, 1, (int)(animTime & 0x1FF), 512);

      listDirty = true;
    }
    else if (listDirty) {
      redrawMenu();
    }

    if (listDirty) {
      listDirty = false;
      fontSmall.setPalette(0);
      // The text is centred on screen, and the two HUD frames go at the bottom corner coordinates.
      fontSmall.drawLines(graphics, archiveBuffer, screenWidth >> 1, screenHeight >> 1, 3);
      hudFont.drawFrame(graphics, 2, screenWidth, screenHeight, 0);
      hudFont.drawFrame(graphics, 3, 0, screenHeight, 0);
    }
  }

  /**
   * Credits start at text 392, with the first line entering just above the footer.
   */
  public static void initCredits() {
    if (state == 0) {
      closePlayer();
    }
    creditIndex = 392;
    creditOffset = (screenHeight - bottomMargin);
  }

  /**
   * Scrolls 2 pixels per call. wrapText runs here only to measure the top entry. Once that entry's
   * bottom reaches the header, the index advances and its height is added back, so the next entry
   * continues from the same spot.
   */
  public static void updateCredits() {
    creditOffset -= 2;
    try {
      fontSmall2.wrapText(getText(creditIndex).getBytes("UTF-8"), screenWidth - 10);
    }
    catch (Exception localException) {
    }
    int i = Sprite.wrappedHeight;
    // For example, with header 20 and entry height 24, an offset of -4 gives 20 <= 20, so the
    // offset becomes 20 and the index moves on.
    if (creditOffset + i <= bigFont.tileHeight(0)) {
      creditOffset += i;
      creditIndex += 1;
    }

    // Leaves after the last entry (487) or on back, fading to menu 7 with argument 4.
    if ((creditIndex == 488) || ((keyState & 0x10000) != 0)) {
      archiveBuffer = null;
      dialogState = 0;
      fadeSpeed = 2;
      fadeStartTime = System.currentTimeMillis();
      openMenu(7, 4);
    }
  }

  public static void drawCredits() {
    headerHeight = bigFont.tileHeight(0);
    baseY = (screenHeight - bottomMargin - headerHeight);
    // The header and overlay are drawn once per needsRedraw2. The text band is cleared and clipped
    // every frame.
    if (needsRedraw2) {
      needsRedraw2 = false;
      drawSplash(graphics);
      fontSmall.setPalette(1);
      fontSmall.drawText(graphics, 36, 1, headerHeight >> 1, 6, 16777215, layoutMode == 0);
      barLeftWidth = -1;
      barRightWidth = 323;
      drawMenuOverlay();
    }
    graphics.setColor(0);
    graphics.setClip(0, headerHeight, screenWidth, baseY - headerHeight);
    graphics.fillRect(0, headerHeight, screenWidth, baseY - headerHeight);

    fontSmall2.setPalette(0);
    int i = creditOffset;

    // Entries are drawn from creditIndex downward until past 487 or until y passes baseY. Each
    // entry advances y by its wrapped height.
    for (int j = creditIndex; (j <= 487) && (i <= baseY); j++) {
      // the second credits line carries the version string
      if (j == 393)
        try {
          archiveBuffer = new StringBuffer().append(getText(j)).append(appVersion).toString().getBytes("UTF-8");
        }
        catch (Exception localException1) {
        }
      else {
        try {
          archiveBuffer = getText(j).getBytes("UTF-8");
        }
        catch (Exception localException2) {
        }
      }
      archiveBuffer = fontSmall2.wrapText(archiveBuffer, screenWidth - 10);
      fontSmall2.drawLines(graphics, archiveBuffer, screenWidth >> 1, i, 17);

      i += (Sprite.wrappedHeight);
    }
  }

  /**
   * Resets particles, the loading phase and the bar widths. clearFlag forces the next screen to
   * redraw its cached layer.
   */
  public static void resetScreen()
  {
    initParticles(0, screenHeight, 81920);
    menuPhase = 0;
    barLeftWidth = 1;
    barRightWidth = -1;
    clearFlag = true;
  }

  /**
   * Advances one phase per call. Phase 0 preloads the level on every call until confirm, phase 1
   * writes the save record, and phase 2 routes either to menu 7 with a fade or to menu 12 with
   * music 0 restarted.
   */
  public static void updateLoadingStep() {
    if (menuPhase == 0) {
      preloadLevel(currentLevel);
    }
    if (menuPhase == 0) {
      if ((keyState & 0xC020) != 0)
        menuPhase = 1;
    }
    else if (menuPhase == 1) {
      syncSaveRecord(true);
      menuPhase = 2;
    }
    else if (altTrackFlag) {
      dialogState = 0;
      fadeSpeed = 2;
      fadeStartTime = System.currentTimeMillis();
      openMenu(7, 0);
    } else {
      openMenu(12, 0);
      closePlayer();
      playMidi(0, 1);
      initSelect();
    }
  }

  public static void drawMessageScreen(int textId) {
    // Text wraps to 80 percent of the width at x = 40 percent and y = 55 percent; for example, 240
    // × 320 gives width 192, x 96 and y 176.
    int i = 80 * screenWidth / 100;
    int j = i >> 1;
    int k = 55 * screenHeight / 100;
    int m = screenHeight;

    fontSmall2.resetText();
    // The panel and text are cached on bufferGraphics once per clearFlag. Background, overlay and
    // particles redraw every frame.
    if (clearFlag) {
      clearFlag = false;
      bufferGraphics.setClip(0, 0, screenWidth, screenHeight);

      drawPanel(bufferGraphics, 0, true, false);

      fontSmall2.setPalette(0);
      if (layoutMode == 0) {
        // Layout mode 0 encodes with the platform default charset, while other modes use UTF-8.
        fontSmall2.drawLines(bufferGraphics, fontSmall2.wrapText(getText(textId).getBytes(), i), j, k, 
          3);
      }
      else
        try {
          fontSmall2.drawLines(bufferGraphics, 
            fontSmall2.wrapText(
            getText(textId).getBytes("UTF-8"), i), 
            j, k, 3);
        }
        catch (Exception localException)
        {
        }
    }
    graphics.setClip(0, 0, screenWidth, screenHeight);
    drawBackground();
    drawMenuOverlay();
    drawParticles(graphics);
  }

}
