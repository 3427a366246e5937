/*
 * Draws the in-race status overlay onto a shared static Graphics, and loads, lays out and releases
 * the mesh resources used by the garage and race scenes. drawStatusBar is the entry point for the
 * overlay: it picks one of three exclusive band layouts (bonus countdown, warning, normal HUD) and
 * calls the smaller draw helpers, which all read the same static screen size, timers and fonts.
 * The loaders must run in order: createBaseMeshes first, since car, prop, sign and decor meshes
 * are built from baseModel, then createCarMeshes, then loadMeshes, which loads property data into
 * the car bodies. initGarageLayout needs those meshes plus carFrames and the fonts, and
 * releaseMeshes tears all of it down again.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Transform;
import javax.microedition.media.PlayerListener;

/**
 * All fields and helpers are static, so every drawing and loading routine shares one set of
 * screen, timer and mesh state whichever instance is running.
 */
public final class ResourceLoader extends Canvas implements Runnable, Offsets, PlayerListener {

        static boolean paused = false;
        static boolean loaded = false;
        static int state, menuPhase, bestLap, raceType, lapCount, endIndex;

        /**
         * prizeMoney is drawn with a leading "$"; when raceType is 2, lapScore and checkpointA - 1
         * replace the player's place and lapCount in the place readout.
         */
        static int checkpointA, prizeMoney, lapScore;

        /**
         * Must be set before any draw helper runs, since every one of them draws through it and
         * resets its clip.
         */
        static Graphics graphics = null;
        static Transform cameraTransform;
        static Vehicle player;
        /**
         * The three sprites are loaded once by loadMeshes; activeSprite is later pointed at either
         * bigSprite or hudSpriteA by initGarageLayout.
         */
        static MeshModel hudSpriteA, hudSpriteB, bigSprite, activeSprite;
        /**
         * Ratios of the active car's scale-table entries to activeSprite's, set in
         * initGarageLayout.
         */
        static float scaleX, scaleY;
        static boolean isPlaying;

        static MeshModel menuSpriteA, menuSpriteB;
        static int damageFlashTicks;
        static long lastFlashTime, lastTime, frameTime;

        static int configIndex, selectedItem;
        /**
         * Its low bits drive blinking: startTime & 0xF > 8 holds for 9..15, so 7 of every 16
         * ticks; & 3 > 1 holds half the time; & 7 < 3 holds 3 of every 8.
         */
        static long startTime;

        static ScrollLayer fontSmall, fontSmall2, hudFont, iconFont, bigFont, buttonFont, digitFont, bgSprites, bannerFont, buttonSprites;
        static int barLeftWidth, barRightWidth, hudY, hudWidth, baseY;

        static ScrollLayer[] fonts = new ScrollLayer[3];
        static int frameDelta;
        /**
         * 0 is passed as the last option flag of text drawing; 1 makes the overlay paint a black
         * strip with two horizontal lines behind centred text.
         */
        static int layoutMode = -1;
        static int screenWidth, screenHeight, currentLevel;

        static boolean metricFlag;

        /**
         * lastSkidIndex is the text id shown in the top band while iconTimer runs, with 345
         * selecting the animated position bar instead; pendingKey > 0 hides the normal HUD and
         * blinks lastKey2.
         */
        static int bottomMargin, lastSkidIndex = -1, iconTimer = 0, lastKey2 = 0, pendingKey = -1;

        /**
         * Message state managed by showMessage; messageTimer > 0 means a message is showing.
         */
        static int messageId = -1, messageFrame = 0, messageTimer = 0;
        static byte[] messageBytes;
        static int countdownText = -1, countdownTimer = 0;
        static boolean introDone;
        static boolean finishFlag;
        /**
         * finishFrames counts frames on which the finish text was drawn; the clip fields describe
         * the garage viewport set by initGarageLayout.
         */
        static int finishFrames, clipX2, clipHeight2, clipY2, clipWidth, warningTimer, pauseTimer;
       /**
        * Defaults only; initGarageLayout overwrites both with projected values.
        */
       static int minOffsetX = -140, minOffsetY = -110;
       /**
        * bandHeight is the top band height; bottomBandHeight and barHeightAux are the two bottom
        * band heights the layouts choose between.
        */
       static int bandHeight, bottomBandHeight, barHeightAux;

       static MeshModel baseModel, overlayModel;
       static MeshModel[] carBodies, carNodesB;
       static int sceneAngle;
       static Image2D bodyTexture, envImageSmall;
       static int cameraDist, cameraTilt, animStep;

       static boolean gridReady;
       static int gridWidth, activeCar, bodyFrame, frameLimit, infoW, infoH;

       static Image previewImage = null;
       static int[] shadeMask = null;
       static int[][] carConfigs;
       static int nameColumnWidth = 0;
       static int labelWidth = 0;
       static int headerHeight;
       /**
        * Archive entry ids; the loops in loadMeshes and releaseMeshes use fixed counts 6, 5 and 11
        * that must match these three arrays' lengths.
        */
       static final int[] propMeshIds = {256, 258, 260, 262, 255, 248};
       static MeshModel[] propMeshes;
       static final int[] signMeshIds = {264, 266, 268, 270, 272};
       static MeshModel[] signMeshes;
       static final int[] decorMeshIds = {237, 238, 239, 240, 241, 242, 243, 244, 245, 246, 247};
       static MeshModel[] decorMeshes;
       /**
        * Per-car frame counts: index 0 for the body and index 2 for the secondary node, each
        * doubled when used as a frame count or frame index.
        */
       static byte[][] carFrames;
       static byte[] extraFrames;
       static int nitro = 0;
       static int bannerTimer;
       public static boolean hasBonus;
       public static int finishCountdown = 0;

       /**
        * Accepting a message resets messageFrame so the text starts from its first frame. With
        * messageTimer at 0 any id is taken; a running id 300 is replaced by 310 but not by 300
        * again, so repeating the same id does not extend its duration.
        */
       static void showMessage(int textId, int duration) {
           // a running message is only replaced by one with a higher id
           if (messageTimer <= 0 || textId > messageId) {
               messageTimer = duration;
               messageId = textId;
               messageFrame = 0;
           }
       }

       /**
        * Draws one frame of overlay. The first branch chosen among bonus countdown, warning and
        * normal HUD decides what fills the bands; the finish, reverse and turn overlays in
        * menuPhase 2, the banner, the sound queue and the corner graphic are then drawn over that
        * result.
        */
       static void drawStatusBar() {
           graphics.setClip(0, 0, screenWidth, screenHeight);
           if (introDone) {
               // Once the intro is done, all four timers are zeroed, so icons, messages,
               // countdowns and pending keys never show.
               iconTimer = messageTimer = pendingKey = countdownTimer = 0;
           }
           // Blink phase shared by the finish text, the reverse text and the turn arrow, so all
           // three flash in step.
           boolean showWarning = (startTime & 0xFL) > 8L;
           // Bonus layout: black bands, a countdown bar over 80 ticks and the raw messageBytes
           // text near the bottom.
           if (hasBonus && finishCountdown > 0) {
               drawBands(0, barHeightAux);
               drawCountdownBar(finishCountdown, 80);
               drawTextBytes(messageBytes, screenHeight - barHeightAux / 2 - 2, 0);
           } else if (warningTimer > 0) {
               drawBands(0, barHeightAux);
               drawCountdownBar(warningTimer, 60);
               drawIconText(359, screenHeight - barHeightAux / 2 - 2, 0);
           } else {
               if (iconTimer > 0 && !player.reversed) {
                   // On the last lap within 15 segments of the end the icon is dropped at once
                   // rather than drawn.
                   if (player.lapCounter >= endIndex - 1 && player.segmentIndex > RoadRenderer.segmentCount - 15) {
                       iconTimer = 0;
                   } else {
                       drawBands(0, bottomBandHeight);
                       if (lastSkidIndex == 345) {
                           drawPositionBar(iconTimer, 70);
                       } else {
                           drawIconText(lastSkidIndex, bandHeight / 2, 0);
                       }
                   }
               }
               // The full HUD is drawn only when no icon and no pending key is using the bands.
               if (iconTimer <= 0 && pendingKey <= 0) {
                   // A negative colour makes drawBands use the road's ambient and ground colours
                   // instead of one solid colour.
                   drawBands(-1, bottomBandHeight);

                   fontSmall.setPalette(0);
                   // The money text is centred on part 0 of digitFont group 5: half of the screen
                   // width plus the part width, plus the part's x offset.
                   int moneyX = digitFont.getPartDx(5, 0X0) + (screenWidth + digitFont.getPartWidth(5, 0X0) >> 1);
                   int moneyY = digitFont.getPartDy(5, 0X0) + 6 >> 1;

                   fontSmall.drawStringOption(graphics, new StringBuffer().append("$").append(prizeMoney).toString(), moneyX, moneyY, 0X3, 0XFFFFFF, true);

                   // bestLap keeps the highest lap reached, so the lap readout never goes
                   // backwards when lapCounter drops.
                   if (player.lapCounter > bestLap) {
                       bestLap = player.lapCounter;
                   }
                   // Clamped to 0..endIndex - 1 and used as the group index; with endIndex 3 and
                   // bestLap 5 group 2 is drawn.
                   int lap = bestLap < endIndex - 1 ? bestLap : endIndex - 1;
                   int lapFrame = 0 > lap ? 0 : lap;
                   digitFont.drawGroup(graphics, 0X0 + lapFrame, screenWidth >> 1, 6, 0X0);
                   if (endIndex == 2) {
                       digitFont.drawGroup(graphics, 3, screenWidth >> 1, 6, 0X0);
                   } else {
                       digitFont.drawGroup(graphics, 4, screenWidth >> 1, 6, 0X0);
                   }
                   int place = player.playerSide;
                   int total = lapCount;
                   int placeBase = 18;
                   // Race type 2 shows lapScore out of checkpointA - 1 using groups from 52; other
                   // types show playerSide out of lapCount using groups from 18.
                   if (raceType == 2) {
                       place = lapScore;
                       total = checkpointA - 1;
                       placeBase = 52;
                   }
                   digitFont.drawGroup(graphics, 9, screenWidth >> 1, 6, 0X0);
                   digitFont.drawGroup(graphics, placeBase + place, screenWidth >> 1, 6, 0X0);
                   digitFont.drawGroup(graphics, 10 + total, screenWidth >> 1, 6, 0X0);

                   if (raceType != 3) {
                       // At 100 the bar is drawn whole and alternates between groups 7 and 8 every
                       // two ticks.
                       if (pauseTimer == 100) {
                           digitFont.drawGroup(graphics, 7 + ((startTime & 3L) > 1L ? 1 : 0), screenWidth >> 1, 6, 0X0);
                       } else {
                           // partially filled bar, clipped to the current percentage
                           int w2 = digitFont.getPartWidth(5, 0);
                           int dx = digitFont.getPartDx(5, 0);
                           digitFont.drawGroup(graphics, 5, screenWidth >> 1, 6, 0X0);
                           // The fill group is clipped to pauseTimer percent of part 0's width
                           // past its left edge; with a width of 80 and pauseTimer 25 the fill
                           // ends 20 pixels in.
                           graphics.setClip(0, 0, (screenWidth >> 1) + dx + pauseTimer * w2 / 100, screenHeight);
                           digitFont.drawGroup(graphics, 6, screenWidth >> 1, 6, 0X0);
                           // Restores the full clip, since later draws assume the whole screen is
                           // drawable.
                           graphics.setClip(0, 0, screenWidth, screenHeight);
                       }
                   }
                   // While finishing, messages wait until the finish text has been drawn on 6
                   // frames; from then on a running message takes that slot and the finish text
                   // steps aside.
                   if (messageTimer > 0 && (!finishFlag || finishFrames >= 6) && !player.reversed) {
                       // Black strip 15 pixels high from offset - 2, with lines at offset - 4 and
                       // offset + 14 (18 apart).
                       if (layoutMode == 1) {
                           graphics.setColor(0);
                           graphics.fillRect(0, offset - 2, screenWidth, 15);
                           int i2 = offset - 4;
                           for (int j3 = 0; j3 < 2; j3++) {
                               graphics.drawLine(0, i2, screenWidth, i2);
                               i2 += 18;
                           }
                       }
                       fontSmall.setPalette(0);

                       fontSmall.drawTextOption(graphics, messageId, messageFrame, offset, 0X11, 0XFFFFFF, layoutMode == 0);
                   }
                   drawSpeedDial();
               }
               // Countdown banner: group 1 of bannerFont with countdownText centred on it at the
               // scaled height for 100.
               if (countdownTimer > 0 && !player.reversed) {
                   graphics.setClip(0, 0, screenWidth, screenHeight);
                   bannerFont.drawGroup(graphics, 1, screenWidth >> 1, scaleToHeight(100), 0);
                   fontSmall.setPalette(0);
                   int yOffset = 0;
                   // On level 0 the countdown text is raised by one pixel.
                   if (currentLevel == 0) {
                       yOffset = -1;
                   }
                   fontSmall.drawTextOption(graphics, countdownText, screenWidth >> 1, scaleToHeight(100) + yOffset, 0X3, 0XFFFFFF, layoutMode == 0);
               }
               drawLapIcons();
               // A pending key clears the bands to black and blinks text lastKey2 in palette 1 on
               // 3 of every 8 ticks.
               if (pendingKey > 0 && !player.reversed) {
                   drawBands(0, barHeightAux);
                   if ((startTime & 7L) < 3L) {
                       drawIconText(lastKey2, screenHeight - barHeightAux / 2 - 2, 1);
                   }
               }
           }
           // menuPhase 2 adds the finish text, the wrong-way text and the turn arrow on top of
           // whichever layout was drawn.
           if (menuPhase == 2) {
               graphics.setClip(0, 0, screenWidth, screenHeight);
               if (finishFlag && !player.reversed) {
                   // finishFrames increments only on frames where text 325 is actually drawn, so
                   // the 6-frame hold counts visible frames.
                   if (showWarning && (messageTimer <= 0 || finishFrames < 6)) {
                       if (layoutMode == 1) {
                           graphics.setColor(0);
                           graphics.fillRect(0, offset - 2, screenWidth, 15);
                           int i2 = offset - 4;
                           for (int j3 = 0; j3 < 2; j3++) {
                               graphics.drawLine(0, i2, screenWidth, i2);
                               i2 += 18;
                           }
                       }
                       finishFrames++;
                       fontSmall.setPalette(1);
                       fontSmall.drawTextOption(graphics, 325, screenWidth >> 1, offset, 0X11, 0XFFFFFF, layoutMode == 0);
                   }
               } else {
                   // Leaving the finish state resets the count so the next finish starts its
                   // 6-frame hold again.
                   finishFrames = 0;
               }
               if (player.reversed && showWarning) {
                   if (layoutMode == 1) {
                       graphics.setColor(0);
                       graphics.fillRect(0, offset - 2, screenWidth, 15);
                       int i2 = offset - 4;
                       for (int j3 = 0; j3 < 2; j3++) {
                           graphics.drawLine(0, i2, screenWidth, i2);
                           i2 += 18;
                       }
                   }
                   fontSmall.setPalette(1);
                   fontSmall.drawTextOption(graphics, 326, screenWidth >> 1, offset, 0X11, 0XFFFFFF, layoutMode == 0);
               }
               // The turn value of the last segment, negated when driving in reverse so the arrow
               // points the way the player faces.
               int dir = RoadRenderer.turnTable[player.lastSegment];
               if (player.reversed) {
                   dir *= -1;
               }
               // Only values 1..3 and -1..-3 draw; positive d uses frame d - 1 (0..2) and negative
               // d uses 2 + |d| (3..5), so -2 gives frame 4.
               if (showWarning && dir != 0 && dir >= -3 && dir <= 3) {
                   int frame = 0;
                   if (dir > 0) {
                       frame = dir - 1;
                   } else {
                       frame = 2 + (dir < 0 ? -dir : dir);
                   }
                   bgSprites.drawGroup(graphics, frame, screenWidth >> 1, offset + fontSmall.getFirstFrameHeight() + 5, 0X0);
               }
           }
           // bannerTimer counts down by the frame delta on each draw and the HUD banner shows
           // while it stays positive.
           if (bannerTimer > 0) {
               bannerTimer -= frameDelta;
               drawHud(graphics);
           }
           if (menuPhase != 4) {
               drawSoundQueue(screenWidth >> 1, screenHeight - scaleToHeight(110));
           }
           // Drawn last, so the corner graphic sits on top of everything else.
           hudFont.drawGroup(graphics, 0X0, 0, screenHeight, 0X0);
       }

       /**
        * The value on the dial is nitro in menuPhase 1 and race progress otherwise.
        */
       static void drawSpeedDial() {
           int v = (menuPhase == 1)
               ? nitro
               : player.progressPercent();
           graphics.setClip(0, 0, screenWidth, screenHeight);
           int cx = screenWidth - 2;
           int cy = screenHeight - 6;
           // metricFlag picks dial face group 0 or 1; both share frame 0's size for the needle
           // geometry below.
           if (metricFlag) {
               iconFont.drawGroup(graphics, 0x0, cx, cy, 0);
           } else {
               iconFont.drawGroup(graphics, 0x1, cx, cy, 0);
           }
           int dx = cx - (iconFont.getFrameWidth(0) >> 1);
           int dy = cy - (iconFont.getFrameHeight(0) >> 1) + 3;
           int r = (iconFont.getFrameWidth(0) >> 1) - 7;
           // Needle angle in TrigMath units, with the sine and cosine results scaled so >> 12
           // yields pixels; v 0 gives 2048, v 3500 gives 3172 and v 7000 gives 4296.
           int angle = 2048 + v * 2248 / 7000;
           int ex = dx + (TrigMath.cos(angle) * r >> 12);
           int ey = dy + (TrigMath.sin(angle) * r >> 12);
           // thick outline of the needle, then its bright centre line
           graphics.setColor(15599365);
           // Nine offset copies of the line, one pixel apart in each direction, form a
           // 3-pixel-thick outline under the thin centre line.
           for (int i1 = -1; i1 <= 1; i1++) {
               for (int j1 = -1; j1 <= 1; j1++) {
                   graphics.drawLine(dx + i1, dy + j1, ex + i1, ey + j1);
               }
           }
           graphics.setColor(16700191);
           graphics.drawLine(dx, dy, ex, ey);
           // The speed text is placed against the last part of dial group 0, one row below it, and
           // moved 4 pixels lower in non-zero layouts.
           int l2 = (iconFont.partCounts[0x0] & 0xff) - 1;
           int sx = cx + iconFont.getPartDx(0x0, l2) - 2;
           int sy = cy + iconFont.getPartDy(0x0, l2) + iconFont.getScaledHeight(0x0);
           fontSmall.setPalette(1);
           if (layoutMode != 0) {
               sy += 4;
           }
           fontSmall.drawStringOption(graphics, new StringBuffer().append("").append(player.displaySpeed).toString(), sx, sy, 0x28, 0xFFFFFF, layoutMode == 0);
       }

       /**
        * Boost gauge at x 5: a backdrop, then a layer clipped to boostScaled when it exceeds
        * boostCap, then a blinking layer clipped to boostCap on top. Each clip is 5 + value wide
        * because the gauge starts at x 5.
        */
       static void drawLapIcons() {
           graphics.setClip(0, 0, screenWidth, screenHeight);
           digitFont.drawGroup(graphics, 0x1B, 5, screenHeight - 6, 0X0);
           if (player.boostScaled > player.boostCap) {
               graphics.setClip(0, 0, 5 + player.boostScaled, screenHeight);
               digitFont.drawGroup(graphics, 0x1C, 5, screenHeight - 6, 0X0);
           }
           graphics.setClip(0, 0, 5 + player.boostCap, screenHeight);
           digitFont.drawGroup(graphics, 0x1D + ((startTime & 3L) > 1L ? 1 : 0), 5, screenHeight - 6, 0X0);
           graphics.setClip(0, 0, screenWidth, screenHeight);
       }

       /**
        * The top band is always bandHeight tall and the bottom one heightBottom tall; a colorTop
        * of 0 or more paints both in that colour.
        */
       static void drawBands(int colorTop, int heightBottom) {
           int colT = RoadRenderer.ambientColor;
           int colB = RoadRenderer.groundColor;
           if (colorTop >= 0) {
               colT = colorTop;
               colB = colorTop;
           }
           graphics.setColor(colT);
           graphics.fillRect(0, 0, screenWidth, bandHeight);
           graphics.setColor(colB);
           graphics.fillRect(0, screenHeight - heightBottom, screenWidth, heightBottom);
       }

       /**
        * Animates over outOf ticks: while remaining > outOf - 10 it slides in with progress outOf
        * - remaining of 10, below 10 it slides out with 10 - remaining of 10, and in between it
        * shows static groups and text 345. With outOf 70 and remaining 65 the slide-in is at 5 of
        * 10.
        */
       static void drawPositionBar(int remaining, int outOf) {
           if (remaining > outOf - 10) {
               drawLabelFitted(buttonSprites,1, screenWidth >> 1, 0, 0, outOf - remaining, 10);
               drawLabelFitted(buttonSprites,3, screenWidth >> 1, screenHeight - bottomBandHeight, 0, outOf - remaining, 10);
           } else if (remaining < 10) {
               drawLabelFitted(buttonSprites,2, screenWidth >> 1, 0, 0, 10 - remaining, 10);
               drawLabelFitted(buttonSprites,5, screenWidth >> 1, screenHeight - bottomBandHeight, 0, 10 - remaining, 10);
           } else {
               buttonSprites.drawGroup(graphics, 0x1b, (screenWidth >> 1) - 2, 0, 0);
               buttonSprites.drawGroup(graphics, 14, screenWidth >> 1, screenHeight - bottomBandHeight, 0X0);
               int tmp_W = buttonSprites.getPartDy(27, 12) + buttonSprites.getPartHeight(27, 12);
               if (layoutMode == 1) {
                   graphics.setColor(0);
                   // Same black strip as in drawStatusBar, placed around the scaled height for
                   // 100.
                   graphics.fillRect(0, scaleToHeight(100) - 8, screenWidth, 15);
                   int i2 = scaleToHeight(100) - 10;
                   for (int j3 = 0; j3 < 2; j3++) {
                       graphics.drawLine(0, i2, screenWidth, i2);
                       i2 += 18;
                   }
               }
               fontSmall.setPalette(0);
               fontSmall.drawTextOption(graphics, 345, screenWidth / 2, scaleToHeight(100), 0X3, 0XFFFFFF, layoutMode == 0);
           }
       }

       /**
        * Same in/hold/out phases as drawPositionBar, with the bottom bar at barHeightAux.
        */
       static void drawCountdownBar(int remaining, int outOf) {
           if (remaining > outOf - 10) {
               drawLabelFitted(buttonSprites, 0x0, screenWidth >> 1, 0, 0, outOf - remaining, 10);
               drawLabelFitted(buttonSprites, 0x3, screenWidth >> 1, screenHeight - barHeightAux, 0, outOf - remaining, 10);
           } else if (remaining < 10) {
               drawLabelFitted(buttonSprites, 0x4, screenWidth >> 1, 0, 0, 10 - remaining, 10);
               drawLabelFitted(buttonSprites, 0x5, screenWidth >> 1, screenHeight - barHeightAux, 0, 10 - remaining, 10);
           } else {
               buttonSprites.drawGroup(graphics, 0x8, screenWidth >> 1, 0, 0);
               buttonSprites.drawGroup(graphics, 14, screenWidth >> 1, screenHeight - barHeightAux, 0X0);
               // The hold phase cycles group 6 through a 2500 period: with outOf 80 and remaining
               // 40 the progress is 30 * 66 = 1980, and it wraps after every 38 ticks (38 * 66 =
               // 2508, leaving 8).
               drawLabelFitted(buttonSprites, 0x6, screenWidth >> 1, 0, 0, (outOf - remaining - 10) * 66 % 2500, 2500);
           }
       }

       /**
        * A negative id draws nothing. Line spacing and palette are put back to configure-free
        * defaults and palette 0 afterwards, because other callers of fontSmall expect those.
        */
       static void drawIconText(int textId, int y, int pal) {
           if (textId >= 0) {
               fontSmall.configure(1);
               fontSmall.setPalette(pal);
               fontSmall.drawTextOption(graphics, textId, screenWidth >> 1, y, 0X3, 0XFFFFFF, layoutMode == 0);
               fontSmall.setPalette(0);
               fontSmall.resetLineSpacing();
           }
       }

       /**
        * Like drawIconText, but for raw bytes and with no check that the text is present.
        */
       static void drawTextBytes(byte[] text, int y, int pal) {
           fontSmall.configure(1);
           fontSmall.setPalette(pal);
           fontSmall.drawBytesOption(graphics, text, screenWidth >> 1, y, 0X3, 0XFFFFFF, layoutMode == 0);
           fontSmall.setPalette(0);
           fontSmall.resetLineSpacing();
       }

       /**
        * Opens the config archive and parses the entry named by index 2 of each car's resource ids
        * into carConfigs, for all 12 cars, before setting up the garage and advancing the loading
        * progress.
        */
       public static void loadCarConfigs() {
           openArchive("/carconfig", true);
           carConfigs = (int[][]) null;
           carConfigs = new int[12][];
           for (int car = 0; car < 12; car++) {
               byte[] data = readArchiveEntry(Vehicle.carResourceIds[car][2], false);
               carConfigs[car] = Vehicle.parseConfig(data);
           }
           initGarage();
           advanceLoading();
       }

       /**
        * Must run before createCarMeshes and loadMeshes, which construct every other model from
        * baseModel; overlayModel also gets flags 65.
        */
       public static void createBaseMeshes() {
           baseModel = new MeshModel();
           baseModel.load(252, readArchiveEntry(252, false));
           overlayModel = new MeshModel(baseModel);
           overlayModel.load(253, readArchiveEntry(253, false));
           overlayModel.setFlags(65);
       }

       /**
        * Entries 4 and 5 of carInfo name each car's body and secondary mesh. Frame counts come
        * from carFrames for customized cars; otherwise the body gets twice the slot count (3 slots
        * give 6 frames) and the secondary node 1 + extraFrames.
        */
       public static void createCarMeshes() {
           carBodies = new MeshModel[12];
           carNodesB = new MeshModel[12];
           for (int car = 0; car < 12; car++) {
               carBodies[car] = new MeshModel(baseModel);
               carBodies[car].load(carInfo[car][4], readArchiveEntry(carInfo[car][4], false));
               carNodesB[car] = new MeshModel(baseModel);
               carNodesB[car].load(carInfo[car][5], readArchiveEntry(carInfo[car][5], false));
               if (isCustomized(car)) {
                   carBodies[car].node.setFrameCount(carFrames[car][0] * 2);
                   carNodesB[car].node.setFrameCount(carFrames[car][2] * 2);
               } else {
                   int frames = carSlotIds[car].length * 2;
                   carBodies[car].node.setFrameCount(frames);
                   carNodesB[car].node.setFrameCount(1 + extraFrames[car]);
               }
               carBodies[car].node.flags |= 2;
               carNodesB[car].node.flags |= 2;
           }
       }

       /**
        * The three HUD sprites are built only while hudSpriteA is null, so later calls keep them;
        * prop, sign and decor meshes are rebuilt on every call.
        */
       public static void loadMeshes() {
           if (hudSpriteA == null) {
               hudSpriteA = new MeshModel();
               hudSpriteA.load(249, readArchiveEntry(249, false));
               // With simple lighting the sprites are unlit; otherwise they are lit but unshaded
               // and offset by (-2, -200).
               if (GameConfig.simpleLighting) {
                   hudSpriteA.setLit(false);
               } else {
                   hudSpriteA.setLit(true);
                   hudSpriteA.setShaded(false);
                   hudSpriteA.setOffset(-2, -200);
               }
               hudSpriteA.setFlags(64);
               hudSpriteB = new MeshModel();
               hudSpriteB.load(250, readArchiveEntry(250, false));
               if (GameConfig.simpleLighting) {
                   hudSpriteB.setLit(false);
               } else {
                   hudSpriteB.setLit(true);
                   hudSpriteB.setShaded(false);
                   hudSpriteB.setOffset(-2, -200);
               }
               hudSpriteB.setFlags(64);
               bigSprite = new MeshModel();
               bigSprite.load(251, readArchiveEntry(251, false));
               if (GameConfig.simpleLighting) {
                   bigSprite.setLit(false);
               } else {
                   bigSprite.setLit(true);
                   bigSprite.setShaded(false);
                   bigSprite.setOffset(-2, -200);
               }
               bigSprite.setFlags(64);
           }
           propMeshes = new MeshModel[6];
           for (int n = 0; n < 6; n++) {
               propMeshes[n] = new MeshModel(baseModel);
               propMeshes[n].load(propMeshIds[n], readArchiveEntry(propMeshIds[n], false));
           }
           signMeshes = new MeshModel[5];
           for (int n = 0; n < 5; n++) {
               signMeshes[n] = new MeshModel(baseModel);
               signMeshes[n].load(signMeshIds[n], readArchiveEntry(signMeshIds[n], false));
           }
           decorMeshes = new MeshModel[11];
           for (int n = 0; n < 11; n++) {
               decorMeshes[n] = new MeshModel(baseModel);
               decorMeshes[n].load(decorMeshIds[n], readArchiveEntry(decorMeshIds[n], false));
           }
           advanceLoading();
           // Entries read after this come from the property archive, so each car body's mesh id
           // now fetches its properties; createCarMeshes must already have filled carBodies.
           openArchive("/meshprop", true);
           for (int car = 0; car < 12; car++) {
               carBodies[car].loadProperties(carInfo[car][4], readArchiveEntry(carInfo[car][4], false));
           }
           advanceLoading();
           if (GameConfig.texturesEnabled) {
               bodyTexture = new Image2D(99, 256, 128);
               envImageSmall = new Image2D(99, 32, 32);
           }
           // 20x10 mask whose alpha fades out from top to bottom
           shadeMask = new int[200];
           for (int col = 0; col < 20; col++) {
               for (int row = 0; row < 10; row++) {
                   // Only the alpha byte is set, and it falls by rows from 254 at row 0 to 127 at
                   // row 5 and 25 at row 9; the mask keeps the alpha and leaves the colour bytes
                   // at zero.
                   shadeMask[col + row * 20] = 254 * (10 - row) / 10 << 24 & ~0xfefefe;
               }
           }
       }

       /**
        * Expects carBodies, carNodesB, carConfigs and the prop, sign and decor arrays to exist,
        * since each is indexed without a null check on the array itself. It then releases the
        * garage, clears the cache and asks the VM to collect.
        */
       public static void releaseMeshes() {
           previewImage = null;
           shadeMask = null;
           bodyTexture = null;
           envImageSmall = null;
           for (int car = 0; car < 12; car++) {
               if (carBodies[car] != null) {
                   carBodies[car].release();
                   carBodies[car] = null;
               }
               if (carNodesB[car] != null) {
                   carNodesB[car].release();
                   carNodesB[car] = null;
               }
               carConfigs[car] = null;
           }
           carBodies = null;
           carConfigs = (int[][]) null;
           carNodesB = null;
           for (int n = 0; n < 6; n++) {
               if (propMeshes[n] != null) {
                   propMeshes[n].release();
                   propMeshes[n] = null;
               }
           }
           propMeshes = null;
           for (int n = 0; n < 5; n++) {
               if (signMeshes[n] != null) {
                   signMeshes[n].release();
                   signMeshes[n] = null;
               }
           }
           signMeshes = null;
           for (int n = 0; n < 11; n++) {
               if (decorMeshes[n] != null) {
                   decorMeshes[n].release();
                   decorMeshes[n] = null;
               }
           }
           decorMeshes = null;
           if (baseModel != null) {
               baseModel.release();
               baseModel = null;
           }
           if (overlayModel != null) {
               overlayModel.release();
               overlayModel = null;
           }
           releaseGarage();
           ResourceCache.clear();
           System.gc();
       }

       /**
        * Lays out the garage for activeCar and must follow the mesh loaders, because it reads
        * carBodies, carFrames and the fonts. It then fills the width fields for the name and label
        * columns.
        */
       public static void initGarageLayout() {
           headerHeight = bigFont.getScaledHeight(0);
           baseY = screenHeight - bottomMargin - headerHeight;
           clipWidth = screenWidth;
           clipX2 = 0;
           // Viewport top sits below the header, 4 pixels of gap and five text rows of height + 2;
           // with a header of 30 and rows of 12 it starts at 104, and with screenHeight 320 and
           // bottomMargin 20 it runs down to baseY 270, giving 166.
           clipY2 = headerHeight + 4 + 5 * (fontSmall.getFirstFrameHeight() + 2);
           clipHeight2 = baseY - clipY2;
           setViewport(clipWidth, clipHeight2);
           sceneAngle = -583;
           animStep = 9;
           gridReady = true;
           gridWidth = fonts[0].getFrameWidth(0);
           // The x used is the centre of the area right of the grid, measured from screen centre;
           // with clipWidth 240 and gridWidth 40 it is 42 + 98 - 120 = 20, projected at distances
           // 1000 and 800.
           minOffsetX = projectY(gridWidth + 2 + (clipWidth - gridWidth - 4 >> 1) - (clipWidth >> 1), 1000, 0, -400);
           minOffsetY = projectY(gridWidth + 2 + (clipWidth - gridWidth - 4 >> 1) - (clipWidth >> 1), 800, 0, -400);
           // The body frame comes from carFrames even for cars that are not customized.
           bodyFrame = carFrames[activeCar][0] * 2;
           frameLimit = carBodies[activeCar].node.sequence.frameCount - 1;
           barRightWidth = 1;
           // -1 for cars that are not customized and 1 for customized ones.
           barLeftWidth = isCustomized(activeCar) ? 1 : -1;
           // When carInfo entry 3 is 1 the car uses the closer 800 distance, the minOffsetY tilt
           // and bigSprite; other cars use 1000, minOffsetX and hudSpriteA.
           int distance = carInfo[activeCar][3] == 1 ? 800 : 1000;
           int altDistance = carInfo[activeCar][3] == 1 ? 650 : 800;
           cameraDist = distance;
           cameraTilt = carInfo[activeCar][3] == 1 ? minOffsetY : minOffsetX;
           activeSprite = carInfo[activeCar][3] == 1 ? bigSprite : hudSpriteA;
           scaleX = (float) MeshModel.scaleTableX[carBodies[activeCar].meshIndex] / MeshModel.scaleTableX[activeSprite.meshIndex];
           scaleY = (float) MeshModel.scaleTableY[carBodies[activeCar].meshIndex] / MeshModel.scaleTableY[activeSprite.meshIndex];
           // widest name plus description over all cars
           nameColumnWidth = 0;
           for (int car = 0; car < 12; car++) {
               // measureText reports through the static ScrollLayer.measuredWidth, so each result
               // must be read before the next measure call. infoH is the wider of the two
               // descriptions, or fixed at 90 in layout 1.
               infoW = buttonFont.getFrameWidth(carInfo[car][0]);
               fontSmall2.measureText(carInfo[car][1]);
               infoH = ScrollLayer.measuredWidth;
               fontSmall2.measureText(carInfo[car][2]);
               if (layoutMode == 1) {
                   infoH = 90;
               } else {
                   infoH = ScrollLayer.measuredWidth > infoH ? ScrollLayer.measuredWidth : infoH;
               }
               // nameColumnWidth ends as the largest name width plus description width plus 6
               // across all 12 cars.
               if (infoH + infoW + 6 > nameColumnWidth) {
                   nameColumnWidth = infoH + infoW + 6;
               }
           }
           // Widest of texts 163, 164, 160 and 159, doubled.
           labelWidth = 0;
           fontSmall2.measureText(163);
           labelWidth = ScrollLayer.measuredWidth;
           fontSmall2.measureText(164);
           labelWidth = ScrollLayer.measuredWidth > labelWidth ? ScrollLayer.measuredWidth : labelWidth;
           fontSmall2.measureText(160);
           labelWidth = ScrollLayer.measuredWidth > labelWidth ? ScrollLayer.measuredWidth : labelWidth;
           fontSmall2.measureText(159);
           labelWidth = ScrollLayer.measuredWidth > labelWidth ? ScrollLayer.measuredWidth : labelWidth;
           labelWidth *= 2;
           // infoW and infoH, used as scratch in the loop above, are recomputed for the active car
           // alone, without the layout-1 override.
           infoW = buttonFont.getFrameWidth(carInfo[activeCar][0]);
           fontSmall2.measureText(carInfo[activeCar][1]);
           infoH = ScrollLayer.measuredWidth;
           fontSmall2.measureText(carInfo[activeCar][2]);
           infoH = ScrollLayer.measuredWidth > infoH ? ScrollLayer.measuredWidth : infoH;
           // The last argument is true for cars that are not customized; the secondary node starts
           // at twice its carFrames entry 2.
           setWheelFrame(activeCar, bodyFrame, !isCustomized(activeCar));
           setSecondaryFrame(activeCar, 2 * carFrames[activeCar][2], !isCustomized(activeCar));
       }
}
