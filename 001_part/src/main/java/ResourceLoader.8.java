/*
 * Drives car and part selection screens and loading or result screens on a MIDP canvas, with
 * nearly all state kept in static fields that the methods share. loadData2 reads the part tables
 * from an archive entry, recomputeStats turns the active car's chosen part levels into four stats,
 * and drawMenu paints those stats coloured by how they compare with the previous values. Price
 * checks such as isAvailable, isTrackFree and levelFor all compare money against the shared
 * carPrices table. drawDialog and drawResults share the cached wrapped text in archiveBuffer and
 * both end with the drawGauge dial, while drawFrame animates a sliding hint box that startFlash
 * starts.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.media.PlayerListener;

public final class ResourceLoader extends Canvas implements Runnable, Offsets, PlayerListener {
   static boolean paused = false;
   static int state = 0;
   static final int[][] carPlayerColors = new int[][]{{61, 61, 30, 103}, {62, 62, 34, 106}, {63, 63, 31, 104}, {64, 64, 32, 105}, {65, 65, 33, 107}};
   /**
    * Ascending price ladder. Other tables store indices into it rather than amounts, and levelFor
    * maps an amount back to the highest index it reaches.
    */
   static final int[] carPrices = new int[]{0, 8000, 20000, 40000, 60000, 80000, 100000, 120000, 140000, 160000, 180000, 200000, 220000, 240000, 260000, 280000, 300000, 350000, 400000, 450000, 500000, 550000, 600000, 650000, 700000, 750000, 800000, 850000, 900000, 950000, 1000000};
   static final int[][] carRatings = new int[][]{{184, 192, 52, -80, 19}, {188, 192, 53, -58, 18}, {185, 192, 52, -52, 24}, {186, 193, 53, 7, 15}, {187, 194, 53, 11, 5}, {190, 196, 53, 36, 28}, {191, 197, 53, 67, 21}};
   /**
    * One byte per track, where a set bit n marks variant n so that isTrackFree is false for it.
    */
   static byte[] saveData = null;
   static final int[] palette = new int[]{16185000, 10656903, 9073002, 13355911, 12171705, 12691600, 10330267};
   static int raceType = 0;
   static int endIndex = 0;
   static int bronzeThreshold;
   static int lapScore = 0;
   static final int[] betAmounts = new int[]{5, 10, 25, 50, 100, 250, 500, 1000, 2000, 3000, 5000, 10000, 15000, 20000, 30000, 50000};
   /**
    * Key bits that must be pressed in this order to arm updateKeyCombo; keyStep counts how many
    * have matched so far.
    */
   static final int[] fadeSteps = new int[]{524288, 2, 8, 128, 512};
   static Graphics graphics = null;
   static Graphics3D graphics3D = null;
   static int hudOffset;
   static int angleStep;
   static int cursorY2;
   static int configIndex;
   static int selectedItem;
   static int currentMenu = 1;
   static Image backgroundImage;
   static Graphics bufferGraphics;
   static int lastKey;
   static long elapsedTime = 0L;
   static long pauseStartTime = 0L;
   static long elapsedTime2;
   static ScrollLayer fontSmall;
   static ScrollLayer fontSmall2;
   static ScrollLayer iconFont;
   static ScrollLayer bigFont;
   static ScrollLayer badgeFont;
   static ScrollLayer buttonFont;
   static int cursorIndex;
   static int panelHeight;
   static boolean dirty;
   static int bannerWidth;
   static ScrollLayer[] fonts = new ScrollLayer[3];
   static int blinkCounter = 0;
   static int menuIndex;
   static int layoutMode = -1;
   static boolean needsRedraw2 = false;
   static boolean clearFlag = false;
   static boolean listDirty;
   static int clipY;
   static int screenWidth;
   static int screenHeight;
   static boolean showHint;
   static boolean metricFlag;
   /**
    * Wrapped text cached by drawDialog and drawResults. It is kept until something else sets it to
    * null, so repeated draws reuse the first text chosen.
    */
   static byte[] archiveBuffer;
   static int bestTime;
   static int money;
   static boolean altTrackFlag;
   static int altTrack;
   static int currentRow;
   /**
    * dialogState is the hint box's current height in pixels, going negative once it has slid away;
    * fadeSpeed is its change per frame, and fadeStartTime is the moment after which drawFrame may
    * move it.
    */
   static int dialogState = 0;
   static byte fadeSpeed;
   static long fadeStartTime;
   static int keyState;
   static int activeCar = 0;
   static short bonusPoints;
   static int[][] carMeshData;
   static int headerHeight;
   static MeshModel[] menuModels;
   static MeshModel[] altSprites;
   static MeshModel[] bonusSprites;
   /**
    * Indexed [part][level][column]. Column 1 is a carPrices index and columns 2 to 5 add to bonusA
    * to bonusD. Slots that loadData2 never reads stay null.
    */
   static short[][][] cardData;
   static byte[] bonusPercents;
   /**
    * For each car, the chosen level of each of the 17 parts, read by recomputeStats.
    */
   static byte[][] carStats;
   /**
    * For each part, a set bit n blocks level n in isAvailable.
    */
   static short[] flagBits;
   static byte[] countLimits;
   static byte[][] optionIndexA;
   static byte[][] optionIndexB;
   static byte[] carWheelCounts;
   static int leftX;
   static int listX;
   static int listY;
   /**
    * The list shows rows from firstVisible up to but not including scrollEnd, and pageIndex2 is
    * kept inside that window.
    */
   static int pageIndex2;
   static int optionCount;
   static int firstVisible;
   static int scrollEnd;
   static boolean needsRepaint;
   static boolean pageDirty;
   static int priceNow;
   static int priceOld;
   static int rateNow;
   static int rateOld;
   static int ratingNow;
   static int ratingOld;
   static int costNow;
   static int costOld;
   static int bonusA;
   static int bonusB;
   static int bonusC;
   static int bonusD;
   static int alpha = 100;
   static int keyStep = 0;
   static int activeSpriteIndex;

   /**
    * Rebuilds the window of at most four rows from scratch, sliding it down until the selected row
    * is its last visible row, then places listY at the middle of that row.
    */
   static void layoutPage() {
      firstVisible = 0;
      scrollEnd = optionCount < 4 ? optionCount : 4;

      // With optionCount 10 and pageIndex2 6, scrollEnd starts at 4 and the loop runs three times,
      // giving rows 3 to 6.
      while(pageIndex2 >= scrollEnd) {
         ++firstVisible;
         ++scrollEnd;
      }

      needsRepaint = false;
      // Row offset is pageIndex2 - firstVisible, 3 in that example, times the row pitch of frame
      // height plus spacing plus 2.
      listY = headerHeight + 8 + (fontSmall2.getFirstFrameHeight() >> 1) + (pageIndex2 - firstVisible) * (fontSmall2.getFirstFrameHeight() + fontSmall2.getLineSpacing() + 2);
   }

   /**
    * Moves the selection up one row and does nothing at row 0. listDirty marks that the visible
    * window scrolled, while pageDirty and needsRepaint mark only a moved selection.
    */
   static void pageUp() {
      if (pageIndex2 > 0) {
         pageDirty = true;
         needsRepaint = true;
         --pageIndex2;
         if (pageIndex2 < firstVisible) {
            listDirty = true;
            --firstVisible;
            --scrollEnd;
         }
      }
   }

   /**
    * Mirrors pageUp, stopping at optionCount - 1 and scrolling once the selection reaches
    * scrollEnd.
    */
   static void pageDown() {
      if (pageIndex2 < optionCount - 1) {
         pageDirty = true;
         ++pageIndex2;
         needsRepaint = true;
         if (pageIndex2 >= scrollEnd) {
            listDirty = true;
            ++firstVisible;
            ++scrollEnd;
         }
      }
   }

   /**
    * Paints the four stat rows, where the three flags choose which columns are repainted. The fill
    * below clears exactly those columns first, so the other columns are left untouched. Only with
    * all three flags set is the whole panel cleared and the active car's sprite drawn.
    */
   public static void drawMenu(boolean drawLabels, boolean drawValues, boolean drawUnits) {
      int valueX = 15 + leftX + fontSmall2.getSpaceAdvance() * 4;
      int rowY = headerHeight + 8;
      int rowStep = fontSmall2.getFirstFrameHeight() + fontSmall2.getLineSpacing();
      // Any layout other than 0 starts the rows 4 pixels higher and spaces them 2 pixels further
      // apart.
      if (layoutMode != 0) {
         rowY = headerHeight + 8 - 4;
         rowStep = fontSmall2.getFirstFrameHeight() + fontSmall2.getLineSpacing() + 2;
      }

      graphics.setColor(1118481);
      if (drawLabels && drawValues && drawUnits) {
         graphics.fillRect(0, headerHeight, screenWidth, panelHeight);
      } else if (drawValues && drawUnits) {
         graphics.fillRect(15 + leftX, headerHeight, listX - (15 + leftX), panelHeight);
      } else if (drawUnits) {
         graphics.fillRect(valueX, headerHeight, listX - valueX, panelHeight);
      } else if (drawValues) {
         graphics.fillRect(15 + leftX, headerHeight, valueX - (15 + leftX), panelHeight);
      }

      fontSmall2.setPalette(2);
      if (drawLabels) {
         fontSmall2.drawOption(graphics, 159, 15, rowY, 20, 16777215, layoutMode == 0);
         fontSmall2.drawOption(graphics, 160, 15, rowY + rowStep, 20, 16777215, layoutMode == 0);
         fontSmall2.drawOption(graphics, 161, 15, rowY + 2 * rowStep, 20, 16777215, layoutMode == 0);
         fontSmall2.drawOption(graphics, 162, 15, rowY + 3 * rowStep, 20, 16777215, layoutMode == 0);
      }

      if (drawValues) {
         // Each value is compared with its Old partner, so it shows palette 3 or 1 depending on
         // which direction counts as better for that stat.
         fontSmall2.setPalette(trendOf(priceNow, priceOld, false, 1));
         fontSmall2.drawStringOption(graphics, "" + priceNow, valueX, rowY, 24, 16777215, layoutMode == 0);
         fontSmall2.setPalette(trendOf(rateNow, rateOld, true, 100));
         // rateNow holds thousandths, so 12345 prints as 12.3: integer division gives the whole
         // part, and the hundreds digit gives the tenths, with no rounding.
         fontSmall2.drawStringOption(graphics, "" + "" + rateNow / 1000 + "." + rateNow / 100 % 10, valueX, rowY + rowStep, 24, 16777215, layoutMode == 0);
         fontSmall2.setPalette(trendOf(ratingNow, ratingOld, true, 100));
         fontSmall2.drawStringOption(graphics, "" + "" + ratingNow / 1000 + "." + ratingNow / 100 % 10, valueX, rowY + 2 * rowStep, 24, 16777215, layoutMode == 0);
         fontSmall2.setPalette(trendOf(costNow, costOld, false, 1));
         fontSmall2.drawStringOption(graphics, "" + costNow, valueX, rowY + 3 * rowStep, 24, 16777215, layoutMode == 0);
      }

      ++valueX;
      if (drawUnits) {
         if (layoutMode == 0) {
            badgeFont.drawGroup(graphics, metricFlag ? 8 : 7, valueX, rowY, 0);
            badgeFont.drawGroup(graphics, 9, valueX, rowY + rowStep, 0);
            badgeFont.drawGroup(graphics, 9, valueX, rowY + 2 * rowStep, 0);
            badgeFont.drawGroup(graphics, 10, valueX, rowY + 3 * rowStep, 0);
         } else {
            badgeFont.drawGroup(graphics, metricFlag ? 8 : 7, valueX, rowY + 2, 0);
            badgeFont.drawGroup(graphics, 9, valueX, rowY + rowStep + 2, 0);
            badgeFont.drawGroup(graphics, 9, valueX, rowY + 2 * rowStep + 2, 0);
            badgeFont.drawGroup(graphics, 10, valueX, rowY + 3 * rowStep + 2, 0);
         }
      }

      if (drawLabels && drawValues && drawUnits) {
         valueX += badgeFont.getFrameWidth(7);
         int buttonX = (screenWidth >> 1) - (buttonFont.getFrameWidth(carSpriteIds[activeCar][0]) >> 1);
         buttonFont.drawGroup(graphics, carSpriteIds[activeCar][0], buttonX, headerHeight + panelHeight / 2, 0);
      }

   }

   // Returns the palette for a stat: 0 unchanged, 3 improved, 1 worse.
   static int trendOf(int value, int previous, boolean lowerIsBetter, int divisor) {
      // Dividing first compares only at the precision shown, so with divisor 100 the values 12345
      // and 12399 both become 123 and get palette 0.
      value /= divisor;
      previous /= divisor;
      if (value == previous) {
         return 0;
      } else if (lowerIsBetter) {
         return value < previous ? 3 : 1;
      } else {
         return value > previous ? 3 : 1;
      }
   }

   /**
    * Derives the four stats for activeCar from its chosen part levels. It needs loadData2 to have
    * run, and each carStats[activeCar][part] must be a level that exists in cardData[part]; null
    * slots add nothing.
    */
   static void recomputeStats(boolean resetPrevious) {
      bonusA = 0;
      bonusB = 0;
      bonusC = 0;
      bonusD = 0;

      for(int part = 0; part < 17; ++part) {
         if (cardData[part] != null) {
            bonusA += cardData[part][carStats[activeCar][part]][2];
            bonusB += cardData[part][carStats[activeCar][part]][3];
            bonusC += cardData[part][carStats[activeCar][part]][4];
            bonusD += cardData[part][carStats[activeCar][part]][5];
         }
      }

      // Each sum is scaled by its percent and then applied as a percent change to the car's base
      // value from carMeshData. For example, a sum of 40 at 50 percent gives 20, and a base of 200
      // becomes 240. Division truncates toward zero, so -1 at 50 percent gives 0.
      bonusA = bonusA * bonusPercents[0] / 100;
      bonusB = bonusB * bonusPercents[1] / 100;
      bonusC = bonusC * bonusPercents[2] / 100;
      bonusD = bonusD * bonusPercents[3] / 100;
      priceNow = (100 + bonusA) * carMeshData[activeCar][5] / 100;
      // With metricFlag off, the example value 240 becomes 240 * 1000 / 1609 = 149.
      if (!metricFlag) {
         // kilometres to miles
         priceNow = priceNow * 1000 / 1609;
      }

      rateNow = (100 + bonusB) * carMeshData[activeCar][3] / 100;
      ratingNow = (100 + bonusC) * carMeshData[activeCar][4] / 100;
      costNow = (100 + bonusD) * carMeshData[activeCar][2] / 100;
      // Passing true makes every trendOf comparison equal, so drawMenu shows all values in palette
      // 0 until a later call with false.
      if (resetPrevious) {
         rateOld = rateNow;
         priceOld = priceNow;
         ratingOld = ratingNow;
         costOld = costNow;
      }

   }

   /**
    * Parses archive entry 14 through the shared read buffer, field by field in a fixed order:
    * percents, fifteen part records, count limits, wheel counts. Reordering these reads would
    * misalign every later field.
    */
   public static void loadData2() {
      cardData = new short[17][][];
      setReadBuffer(readArchiveEntry(14, false));
      bonusPercents = readByteArray();
      int index = 0;

      // Each record names its own slot, so the fifteen records fill 15 of the 17 slots; a repeated
      // slot would replace the earlier record and leave another slot null.
      for(index = 1; index < 16; ++index) {
         int slot = readByte();
         cardData[slot] = readShortMatrix();

         for(int level = 0; level < cardData[slot].length; ++level) {
            // Columns 3 and 4 are stored with the opposite sign. Negated here, they feed bonusB
            // and bonusC, and drawMenu treats those stats as lower-is-better.
            cardData[slot][level][3] = (short)(cardData[slot][level][3] * -1);
            cardData[slot][level][4] = (short)(cardData[slot][level][4] * -1);
         }
      }

      countLimits = readByteArray();
      carWheelCounts = readByteArray();
      optionIndexA = new byte[12][];
      optionIndexB = new byte[12][];

      for(index = 0; index < 12; ++index) {
         if (countLimits[index] > 0) {
            optionIndexB[index] = new byte[countLimits[index]];
            optionIndexA[index] = new byte[countLimits[index]];
         } else {
            optionIndexB[index] = null;
            optionIndexA[index] = null;
         }
      }

      // These fixed stores need countLimits of at least 1, 4, 4, 4 and 3 for rows 0, 1, 5, 9 and
      // 10. A smaller count leaves the row null or too short, and the store throws.
      optionIndexA[0][0] = 16;
      optionIndexB[0][0] = 4;
      optionIndexA[1][0] = 8;
      optionIndexB[1][0] = 0;
      optionIndexA[1][1] = 9;
      optionIndexB[1][1] = 2;
      optionIndexA[1][2] = 10;
      optionIndexB[1][2] = 4;
      optionIndexA[1][3] = 11;
      optionIndexB[1][3] = 5;
      optionIndexA[5][0] = 0;
      optionIndexB[5][0] = 0;
      optionIndexA[5][1] = 1;
      optionIndexB[5][1] = 3;
      optionIndexA[5][2] = 2;
      optionIndexB[5][2] = 4;
      optionIndexA[5][3] = 3;
      optionIndexB[5][3] = 5;
      optionIndexA[9][0] = 12;
      optionIndexB[9][0] = 0;
      optionIndexA[9][1] = 13;
      optionIndexB[9][1] = 1;
      optionIndexA[9][2] = 14;
      optionIndexB[9][2] = 4;
      optionIndexA[9][3] = 15;
      optionIndexB[9][3] = 5;
      optionIndexA[10][0] = 4;
      optionIndexB[10][0] = 0;
      optionIndexA[10][1] = 5;
      optionIndexB[10][1] = 1;
      optionIndexA[10][2] = 6;
      optionIndexB[10][2] = 4;
      readVoid();
   }

   /**
    * Drops every table that loadData2 built. Each array is checked for null first, so this may run
    * before loadData2 or twice in a row. recomputeStats and the availability checks need loadData2
    * again afterwards.
    */
   public static void unloadData() {
      bonusPercents = null;
      int index;
      if (cardData != null) {
         for(index = 0; index < cardData.length; ++index) {
            if (cardData[index] != null) {
               for(int level = 0; level < cardData[index].length; ++level) {
                  cardData[index][level] = null;
               }

               cardData[index] = (short[][])null;
            }
         }

         cardData = (short[][][])null;
      }

      countLimits = null;
      carWheelCounts = null;
      if (optionIndexA != null) {
         for(index = 0; index < optionIndexA.length; ++index) {
            optionIndexA[index] = null;
         }

         optionIndexA = (byte[][])null;
      }

      if (optionIndexB != null) {
         for(index = 0; index < optionIndexB.length; ++index) {
            optionIndexB[index] = null;
         }

         optionIndexB = (byte[][])null;
      }

   }

   /**
    * Draws the 3D model for the highlighted cursor row and the active car. It does so only while
    * alpha is below 95 and modelIndices holds an index other than -1 for that pair.
    */
   public static void renderSprite3D() {
      boolean hasModel = modelIndices[cursorIndex] != null && modelIndices[cursorIndex][activeCar] != -1;
      if (alpha < 95 && hasModel) {
         MeshModel[] models;
         // The cursor row selects the model set to index into. Row 9 uses altSprites unless column
         // 3 of the car's carSpriteIds row is 1, and rows without a case draw nothing.
         switch(cursorIndex) {
         case 4:
         case 5:
         case 11:
         case 12:
         case 13:
         case 14:
         case 15:
            models = menuModels;
            break;
         case 7:
            models = bonusSprites;
            break;
         case 9:
            if (carSpriteIds[activeCar][3] != 1) {
               models = altSprites;
            } else {
               models = menuModels;
            }
            break;
         default:
            models = null;
            break;
         }

         if (models == null) {
            return;
         }

         models[modelIndices[cursorIndex][activeCar]].render(graphics3D);
      }
   }

   // Magenta entries stay as they are; the green entry becomes a translucent copy of the colour entry.
   public static void recolorPalette(ScrollLayer layer) {
      // Works on each palette separately. Without a magenta or green entry the indices keep their
      // defaults 0, 1 and 2, and colorIndex ends as the last entry that matches neither.
      for(int paletteIndex = 0; paletteIndex < layer.paletteCount; ++paletteIndex) {
         int transparentIndex = 0;
         int outlineIndex = 1;
         int colorIndex = 2;

         for(int entry = 0; entry < layer.palettes[paletteIndex].length; ++entry) {
            if ((layer.palettes[paletteIndex][entry] & 16777215) == 16711935) {
               transparentIndex = entry;
            } else if ((layer.palettes[paletteIndex][entry] & 16777215) == '\uff00') {
               outlineIndex = entry;
            } else {
               colorIndex = entry;
            }
         }

         // Both entries take the RGB of the colour entry and differ only in the fixed alpha byte
         // OR-ed on top.
         layer.palettes[paletteIndex][outlineIndex] = 0x77000000 | layer.palettes[paletteIndex][colorIndex] & 16777215;
         layer.palettes[paletteIndex][colorIndex] = -1426063360 | layer.palettes[paletteIndex][colorIndex] & 16777215;
      }

   }

   /**
    * Moves the cursor, then confirms when keyState has any bit of the mask set. The hint box is
    * enabled only when row 0 was chosen, and menuIndex restarts at 0.
    */
   public static void handleInput2() {
      moveCursor();
      if ((keyState & 49184) != 0) {
         showHint = cursorIndex == 0;
         setCurrentValue(3);
         menuIndex = 0;
      }
   }

   public static void updateGame() {
      drawScreen();
   }

   /**
    * Any key press resets the hint box to height 0, growing by 2 per frame. It also records the
    * time that drawFrame waits 500 ms from, and opens menu 7.
    */
   public static void startFlash() {
      if (keyState != 0) {
         dialogState = 0;
         fadeSpeed = 2;
         fadeStartTime = System.currentTimeMillis();
         openMenu(7, 0);
      }
   }

   /**
    * Runs each frame of the title screen: an optional menu redraw, the hint box animation, the
    * background, and a prompt that blinks with blinkCounter.
    */
   public static void drawFrame() {
      if (clearFlag) {
         clearFlag = false;
         drawToggleMenu(bufferGraphics, 0, false, false);
      }

      // Slide the hint box in at the top right, hold it, then slide it out.
      if (showHint && dialogState >= 0 && System.currentTimeMillis() - fadeStartTime > 500L) {
         // A zero speed here means the hold period is over, so the box starts shrinking.
         if (fadeSpeed == 0) {
            fadeSpeed = -2;
         }

         dialogState += fadeSpeed;
         bufferGraphics.setClip(screenWidth - 100, 0, 100, 50);
         // At full height the box stops, and fadeStartTime is pushed 2500 ms ahead so that the 500
         // ms check above next passes 3000 ms from now. Opening from 0 takes 25 frames; after the
         // hold, the box shrinks by 2 per frame and stops once dialogState drops below 0.
         if (dialogState >= 50) {
            dialogState = 50;
            fadeSpeed = 0;
            fadeStartTime = System.currentTimeMillis() + 3000L - 500L;
         }

         // While the box is shrinking, the menu is first redrawn inside the clip, which restores
         // the rows the box leaves.
         if (fadeSpeed < 0) {
            drawToggleMenu(bufferGraphics, 0, false, false);
         }

         bufferGraphics.setColor(255, 255, 255);
         bufferGraphics.fillRect(screenWidth - 100, 0, 100, dialogState);
         bufferGraphics.setColor(24, 104, 8);
         if (dialogState == 50) {
            bufferGraphics.fillRect(screenWidth - 100 + 1, 1, 98, 48);
         } else {
            bufferGraphics.fillRect(screenWidth - 100 + 1, 0, 98, dialogState - 1);
         }

         // Both text lines are positioned from dialogState, so they slide with the box's lower
         // edge.
         fontSmall.drawOption(bufferGraphics, 28, screenWidth - 50, dialogState - (25 + fontSmall.getFirstFrameHeight() + 5), 17, 16777215, layoutMode == 0);
         fontSmall.drawOption(bufferGraphics, 29, screenWidth - 50, dialogState - 20, 17, 16777215, layoutMode == 0);
         bufferGraphics.setClip(0, 0, screenWidth, screenHeight);
      }

      drawBackground();
      // needsRedraw2 forces one draw. Otherwise the prompt shows on 8 of every 14 counter values,
      // which makes it blink.
      if (needsRedraw2 || blinkCounter % 14 <= 7) {
         needsRedraw2 = false;
         int titleY = scaleY(197);
         if (layoutMode == 1) {
            fontSmall.setPalette(1);
            bigFont.drawGroup(bufferGraphics, 1, screenWidth >> 1, 200, 0);
            drawTiledRow(bufferGraphics, 38, bigFont.getScaledWidth(0), bigFont.getScaledWidth(16), 0, 200);
            drawTiledRow(bufferGraphics, 38, bigFont.getScaledWidth(0), bigFont.getScaledWidth(16), 40, 200);
         }

         fontSmall.drawOption(graphics, 26, screenWidth >> 1, titleY + 2, 33, 16777215, layoutMode == 0);
         clipY = titleY - fontSmall.getFirstFrameHeight();
      }

   }

   static final void drawTitle(int x, int y) {
      fontSmall.setPalette(0);
      fontSmall.drawOption(graphics, 13 + layoutMode, x, y, 33, 16777215, layoutMode == 0);
   }

   // Draws a dial whose needle shows progress of value out of maxValue.
   static final void drawGauge(int centerX, int top, int value, int maxValue) {
      int frameWidth = iconFont.getFrameWidth(2);
      int frameHeight = iconFont.getFrameHeight(2);
      int gaugeTop = top + fontSmall.getFirstFrameHeight();
      graphics.setColor(0);
      graphics.fillRect(centerX - (frameWidth >> 1), gaugeTop, frameWidth + 1, frameHeight + 1);
      int pivotY = gaugeTop + ((frameHeight >> 1) + 4);
      iconFont.drawGroup(graphics, 2, screenWidth >> 1, pivotY, 0);
      int needleLength = (iconFont.getFrameWidth(0) >> 1) - 7;
      // The angle grows linearly with value: 0 gives 2048 and maxValue gives 4296. maxValue must
      // not be zero. The >> 12 removes the fixed-point scale of the FixedMath results.
      int angle = 2048 + value * 2248 / maxValue;
      int tipX = centerX + (FixedMath.cos(angle) * needleLength >> 12);
      int tipY = pivotY + (FixedMath.sin(angle) * needleLength >> 12);
      graphics.setColor(15599365);

      // The 3x3 offsets paint a thick needle in the first colour, and a 1-pixel line in the second
      // colour then runs down its middle.
      for(int offsetX = -1; offsetX <= 1; ++offsetX) {
         for(int offsetY = -1; offsetY <= 1; ++offsetY) {
            graphics.drawLine(centerX + offsetX, pivotY + offsetY, tipX + offsetX, tipY + offsetY);
         }
      }

      graphics.setColor(16700191);
      graphics.drawLine(centerX, pivotY, tipX, tipY);
   }

   /**
    * Static parts are painted only when needsRedraw2 is set, but the gauge is redrawn on every
    * call. showPortrait is kept in dirty, which drawResults reads later.
    */
   public static void drawDialog(int maxValue, boolean showText, boolean showPortrait) {
      if (needsRedraw2) {
         needsRedraw2 = false;
         graphics.setColor(0);
         graphics.fillRect(0, 0, screenWidth, screenHeight);
         dirty = showPortrait;
         int portraitIndex = 0;
         if (dirty && activeSpriteIndex >= 0) {
            portraitIndex = 0 + activeSpriteIndex;
         }

         if (showText) {
            // A text is chosen at random from ids 108 to 114 only when nothing is cached. An
            // exception during wrapping is swallowed, and archiveBuffer stays null.
            if (archiveBuffer == null) {
               int textId = 108 + FixedMath.nextRandom() % 7;
               int wrapWidth = screenWidth - 10;

               try {
                  archiveBuffer = fontSmall2.wrapText(getText(textId).getBytes("UTF-8"), wrapWidth);
               } catch (Exception ignored) {
               }
            }

            fontSmall2.setPalette(0);
            fontSmall2.drawWrapped(graphics, archiveBuffer, screenWidth - 5, screenHeight - 5, 40);
         }

         if (dirty && fonts[portraitIndex] != null) {
            fonts[portraitIndex].setPalette(0);
            fonts[portraitIndex].drawGroup(graphics, 0, 0, screenHeight - fonts[portraitIndex].getFrameHeight(0), 0);
         }

         drawTitle(screenWidth >> 1, screenHeight / 4);
      }

      drawGauge(screenWidth >> 1, screenHeight / 4, menuIndex, maxValue);
   }

   /**
    * Unlike drawDialog, this repaints the whole screen on every call. It reuses dirty from
    * drawDialog to decide whether the portrait is shown.
    */
   public static void drawResults(int maxValue, boolean showText, boolean showExtra, boolean showDetails) {
      needsRedraw2 = false;
      graphics.setColor(0);
      graphics.fillRect(0, 0, screenWidth, screenHeight);
      int portraitIndex = 0;
      if (dirty && activeSpriteIndex >= 0) {
         portraitIndex = 0 + activeSpriteIndex;
      }

      if (fonts[portraitIndex] != null) {
         bannerWidth = fonts[portraitIndex].getFrameWidth(0);
      }

      if (showText) {
         if (archiveBuffer == null) {
            // The text id comes from carPlayerColors for the race type, except type 0, which picks
            // a random id as drawDialog does.
            int textId = carPlayerColors[raceType][3];
            if (raceType == 0) {
               textId = 108 + FixedMath.nextRandom() % 7;
            }

            int wrapWidth = screenWidth - 10;
            if (dirty) {
               wrapWidth = screenWidth - bannerWidth - 5;
            }

            try {
               archiveBuffer = fontSmall2.wrapText(getText(textId).getBytes("UTF-8"), wrapWidth);
            } catch (Exception ignored) {
            }

            // Not enough room beside the portrait: wrap to full width and hide the portrait.
            int textTop = screenHeight - 24 - ScrollLayer.textHeight;
            if (dirty && textTop < screenHeight / 4 + iconFont.getFrameHeight(2)) {
               int fullWidth = screenWidth - 10;

               try {
                  archiveBuffer = fontSmall2.wrapText(getText(textId).getBytes("UTF-8"), fullWidth);
               } catch (Exception ignored) {
               }

               dirty = false;
            }
         }

         fontSmall2.setPalette(0);
         fontSmall2.drawWrapped(graphics, archiveBuffer, screenWidth - 5, screenHeight - 5, 40);
      }

      if (dirty && fonts[portraitIndex] != null) {
         fonts[portraitIndex].setPalette(0);
         fonts[portraitIndex].drawGroup(graphics, 0, 0, screenHeight - fonts[portraitIndex].getFrameHeight(0), 0);
      }

      if (showDetails) {
         fontSmall2.setPalette(0);
         int nameText = carSpriteIds[activeCar][1];
         int makeText = carSpriteIds[activeCar][2];
         int spare = 0;
         int ratingText;
         if (altTrackFlag) {
            ratingText = carRatings[altTrack][0];
         } else {
            ratingText = carRatings[bestTime][0];
         }

         // Detail rows start seven rows above the bottom: a label, the car's make, then its name,
         // one skipped row, a second label, and the rating text.
         int firstRowY = screenHeight - 7 * (fontSmall2.getFirstFrameHeight() + fontSmall2.getLineSpacing()) - 8;
         int rowStep = fontSmall2.getFirstFrameHeight() + fontSmall2.getLineSpacing() + 2;
         fontSmall2.drawOption(graphics, 72, screenWidth - 70, firstRowY, 4, 16777215, layoutMode == 0);
         int rowY = firstRowY + rowStep;
         fontSmall2.drawOption(graphics, makeText, screenWidth - 10, rowY, 8, 16777215, layoutMode == 0);
         rowY += rowStep;
         fontSmall2.drawOption(graphics, nameText, screenWidth - 10 + fontSmall2.getFirstFrameWidth() + fontSmall2.partData[1], rowY, 8, 16777215, layoutMode == 0);
         rowY += 2 * rowStep;
         fontSmall2.drawOption(graphics, 73, screenWidth - 70, rowY, 4, 16777215, layoutMode == 0);
         rowY += rowStep;
         fontSmall2.drawOption(graphics, ratingText, screenWidth - 10, rowY, 8, 16777215, layoutMode == 0);
      }

      if (menuIndex >= 50) {
         if (blinkCounter % 14 <= 7) {
            fontSmall.drawOption(graphics, 26, screenWidth >> 1, screenHeight / 4, 33, 16777215, layoutMode == 0);
         }
      } else {
         fontSmall.drawOption(graphics, 13 + layoutMode, screenWidth >> 1, screenHeight / 4, 33, 16777215, layoutMode == 0);
      }

      drawGauge(screenWidth >> 1, screenHeight / 4, menuIndex, maxValue);
   }

   /**
    * True if any of the 17 parts has a level that can be taken now; parts 0 and 16 always count as
    * having none.
    */
   public static boolean hasAnyUnlock() {
      for(int part = 0; part < 17; ++part) {
         if (hasUnlocked(part)) {
            return true;
         }
      }

      return false;
   }

   public static boolean hasUnlocked(int part) {
      if (part != 16 && part != 0) {
         // Part 1 is capped at countLimits[activeCar] levels and part 2 at
         // carWheelCounts[activeCar] + 1. For example, with 5 levels and a wheel count of 2, only
         // levels 0 to 2 are checked.
         int length = cardData[part].length;
         if (part == 1) {
            length = length < countLimits[activeCar] ? length : countLimits[activeCar];
         }

         if (part == 2) {
            length = length < carWheelCounts[activeCar] + 1 ? length : carWheelCounts[activeCar] + 1;
         }

         if (cardData[part] != null) {
            for(int level = 0; level < length; ++level) {
               if (isAvailable(part, level)) {
                  return true;
               }
            }
         }

         return false;
      } else {
         return false;
      }
   }

   /**
    * A level counts only if it is affordable and its bit in flagBits[part] is clear.
    */
   public static boolean isAvailable(int part, int level) {
      return meetsCost(part, level) && (flagBits[part] >> level & 1) == 0;
   }

   /**
    * Column 1 is a carPrices index, not an amount, so a value of 3 requires money of 40000.
    */
   public static boolean meetsCost(int part, int level) {
      return money >= carPrices[cardData[part][level][1]];
   }

   /**
    * Column 6 of the car's carSpriteIds row, and column 7 of each trackTable variant below, are
    * carPrices indices in the same way.
    */
   public static boolean meetsCourseCost(int car) {
      return money >= carPrices[carSpriteIds[car][6]];
   }

   public static boolean meetsBaseTrackCost(int track) {
      return money >= carPrices[trackTable[track][0][7]];
   }

   public static boolean meetsTrackCost(int track, int variant) {
      return money >= carPrices[trackTable[track][variant][7]];
   }

   public static boolean hasFreeTrack(int track) {
      for(int variant = 0; variant < trackTable[track].length; ++variant) {
         if (isTrackFree(track, variant)) {
            return true;
         }
      }

      return false;
   }

   /**
    * One saveData byte per track holds the variant bits, so only variants 0 to 7 can be marked.
    */
   public static boolean isTrackFree(int track, int variant) {
      return meetsTrackCost(track, variant) && (saveData[track] >> variant & 1) == 0;
   }

   /**
    * Returns the highest index whose price is at most amount. For example, 45000 gives 3, anything
    * below 8000 (negatives included) gives 0, and 1000000 or more gives 30.
    */
   public static int levelFor(int amount) {
      int level;
      for(level = 0; level < carPrices.length - 1 && amount >= carPrices[level + 1]; ++level) {
      }

      return level;
   }

   // Converts the image to grey, a band of rows at a time through the shared pixel buffer.
   static final void grayscaleImage(Image image, int mode) {
      Graphics imageGraphics = image.getGraphics();
      int width = image.getWidth();
      int height = image.getHeight();
      // rowsPerPass is how many whole rows fit in the shared buffer, which must hold at least one
      // row for startRow to advance. The last band is cut to the image height.
      int rowsPerPass = ScrollLayer.pixelBuffer.length / width;
      int startRow = 0;
      int endRow = 0;

      while(startRow < height) {
         endRow += rowsPerPass;
         if (endRow > height) {
            endRow = height;
         }

         copyImageRegion(image, ScrollLayer.pixelBuffer, 0, width, 0, startRow, width, endRow - startRow);
         int pixelCount = width * (endRow - startRow);

         for(int pixelIndex = 0; pixelIndex < pixelCount; ++pixelIndex) {
            int pixel = ScrollLayer.pixelBuffer[pixelIndex];
            // The three channels are summed and multiplied by 10/32 to give one level. White
            // becomes 765 * 10 >> 5 = 239, and r = g = b = 100 becomes 93, so output runs slightly
            // darker.
            int gray = ((pixel & 255) + (pixel >> 8 & 255) + (pixel >> 16 & 255)) * 10 >> 5;
            ScrollLayer.pixelBuffer[pixelIndex] = gray + (gray << 8) + (gray << 16);
         }

         imageGraphics.drawRGB(ScrollLayer.pixelBuffer, 0, width, 0, startRow, width, endRow - startRow, false);
         startRow = endRow;
      }

   }

   // Hidden key sequence; once entered, key 2 grants maximum money and key 4 the next price level.
   static void updateKeyCombo() {
      // Before the sequence completes, a press containing the expected bit advances keyStep and
      // any other press restarts it. Frames with no key leave keyStep unchanged.
      if (keyStep < fadeSteps.length) {
         if ((keyState & fadeSteps[keyStep]) != 0) {
            ++keyStep;
         } else if (keyState != 0) {
            keyStep = 0;
         }
      } else if ((keyState & 2) != 0) {
         money = 99999999;
         currentRow = levelFor(money);
         keyStep = 0;
         bonusPoints = -1;
         syncSaveRecord(true);
      } else if ((keyState & 4) != 0) {
         currentRow = levelFor(money);
         if (currentRow < carPrices.length - 1) {
            ++currentRow;
            money = carPrices[currentRow];
            currentRow = levelFor(money);
            syncSaveRecord(true);
         }

         keyStep = 0;
      } else if (keyState != 0) {
         keyStep = 0;
      }

   }
}
