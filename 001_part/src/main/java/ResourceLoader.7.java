/*
 * Runs the game's pre-race screens on a shared canvas: a main menu showing the current car, track
 * and mode over a turning 3D car, a garage for choosing paint and parts, and an animated 3D map of
 * locations and roads. All state is held in static fields, and each screen follows the same
 * pattern: a key handler reads keyState and changes selection, garageMode or the camera fields,
 * then a draw method repaints. The fullRedraw, backgroundDirty, listDirty and panelsDirty flags
 * set by the handlers decide how much each draw call repaints. initLayout or initSubMenu must run
 * first so that the header, panel and viewport sizes exist before drawing.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;

public final class ResourceLoader extends Canvas implements Runnable, GameHost, PlayerListener {
   static boolean paused = false;
   static int state;
   /**
    * Rows are picked by modeIndex; drawMainMenu uses column 0 of the row as the text id for the
    * mode name.
    */
   static final int[][] modeTable = new int[][]{{61, 61, 30, 103}, {62, 62, 34, 106}, {63, 63, 31, 104}, {64, 64, 32, 105}, {65, 65, 33, 107}};
   /**
    * Rows are picked by trackIndex; drawMainMenu uses column 0 as the text id for the track name.
    */
   static final int[][] trackTable = new int[][]{{184, 192, 52, -80, 19}, {188, 192, 53, -58, 18}, {185, 192, 52, -52, 24}, {186, 193, 53, 7, 15}, {187, 194, 53, 11, 5}, {190, 196, 53, 36, 28}, {191, 197, 53, 67, 21}};
   static byte[] dataBytes;
   /**
    * Elapsed time for the frame, used to scale the automatic turn of the car so its speed does not
    * depend on frame rate.
    */
   static int frameDelta = 0;
   /**
    * Garage sub-state: 1 means the category wheel is being browsed and 2 means the option list of
    * the selected category is open.
    */
   static int garageMode;
   static int modeIndex;
   static Graphics graphics = null;
   static long lastTick;
   static int sceneWidth;
   static int sceneHeight;
   static int sceneLeft;
   static int sceneTop;
   static int tickCount;
   static int tickRate;
   static int lastKey;
   static int heldKey;
   static int pointerX;
   static int pointerY;
   static int pointerState;
   static Graphics backGraphics;
   static ScrollLayer titleFont;
   static ScrollLayer menuFont;
   static ScrollLayer iconSprites;
   static ScrollLayer frameSprites;
   static ScrollLayer markerSprites;
   /**
    * Current index on the active screen: main menu item, map location, or garage category in the
    * range 0 to 16.
    */
   static int selection;
   static int panelBottom;
   static int panelHeight;
   static boolean raceStarting;
   public static long drawDeltaMs = 0L;
   static ScrollLayer labelSprites;
   static long animTime = 0L;
   static int startCounter;
   static int fontMode = -1;
   static boolean fullRedraw;
   static boolean backgroundDirty;
   static boolean listDirty;
   static int cursorX;
   static int cursorY;
   static int screenWidth;
   static int screenHeight;
   static int cursorFrame;
   static int softKeyHeight;
   static int trackIndex;
   static int viewX;
   static int viewHeight;
   static int viewY;
   static int viewWidth;
   static int keyState;
   /**
    * Indexed by carIndex; the body model's modelIndex selects the vertex and color arrays that
    * updateAnimation reads and tints.
    */
   static MeshModel[] bodyModels;
   static MeshModel[] wheelModels;
   static int viewYaw;
   static int carIndex;
   static int colorCode;
   /**
    * Map geometry: rows 0 to 6 hold location markers at element 0, and later rows are road
    * polylines drawn point by point.
    */
   static short[][] nodeX;
   static short[][] nodeY;
   static short[][] nodeZ;
   static int mapYaw;
   static int mapPitch;
   static int mapDistance;
   static int mapTravel;
   static int mapYawStep;
   static int mapPitchStep;
   static int mapBounceFreq;
   static int mapAnimFrame;
   static int mapTarget;
   static int headerHeight;
   static int mapWidth;
   static int mapHeight;
   static int mapClipX;
   static int mapClipY;
   static int mapClipWidth;
   static int mapClipHeight;
   /**
    * One row per garage category, holding the group and vertex index in the body model for the
    * camera to turn toward; -1 in either slot means no point, so the camera orbits freely.
    */
   static final short[][] partCameraTargets = new short[][]{{-1, -1}, {3, 2}, {3, 0}, {4, 1}, {1, 0}, {1, 1}, {3, 0}, {4, 0}, {3, 0}, {1, 0}, {3, 0}, {1, 0}, {1, 0}, {1, 0}, {1, 0}, {1, 0}, {-1, -1}};
   /**
    * Categories whose focus point can be hidden inside the body, so the car fades while the camera
    * moves toward them.
    */
   static final boolean[] partTransparent = new boolean[]{false, false, false, false, true, true, false, true, false, true, false, true, true, true, true, true, false};
   static short[][][] partOptions;
   /**
    * Stored choice per car and category; category 0 holds the paint index, which is half of
    * colorCode.
    */
   static byte[][] partChoice;
   /**
    * Bit i of entry c is set once option i of category c has been shown in a confirmed or
    * cancelled list.
    */
   static short[] seenOptions;
   static byte[] bodyLevelCap;
   static byte[][] styleParamX;
   static byte[][] styleParamY;
   static byte[] wheelLevelCap;
   static int selectedParamX;
   static int selectedParamY;
   /**
    * Per category, how many options from index 0 onward are unlocked without a gap, filled by
    * initSubMenu.
    */
   static byte[] unlockedCount;
   static int wheelHeight;
   static int labelWidth;
   static int listX;
   static int listCursorY;
   /**
    * The option highlighted in the open list; it is written to partChoice only on confirm.
    */
   static int pendingChoice;
   static int optionCount;
   /**
    * listFirst and listEnd form the half-open range of option rows shown in the list box.
    */
   static int listFirst;
   static int listEnd;
   static boolean previewPending;
   static boolean panelsDirty;
   static int cameraDistance;
   static int cameraPitch;
   static int markerHeight;
   /**
    * Camera distance when the current camera move began, used as the starting point for opacity
    * blending.
    */
   static int savedDistance = 0;
   /**
    * Percentage from 0 to 100; values below 95 make updateAnimation draw the car models
    * translucent.
    */
   static int modelOpacity = 100;

   /**
    * Draws one frame of the map: over the first 13 frames after mapAnimFrame is reset it turns the
    * camera toward the selected location and bounces the zoom, then projects every node and draws
    * roads, markers and the cursor.
    */
   public static void drawRotatedModel(int tick) {
      Matrix3x4 matrix3x4 = TrigMath.matrix;
      graphics.setClip(mapClipX, mapClipY, mapClipWidth, mapClipHeight);
      drawBackground();
      // On the first frame, works out the travel distance between the first points of the two
      // locations, and yaw and pitch steps that cover the angle gap in 12 parts.
      if (mapAnimFrame == 0) {
         short x1 = nodeX[selection][0];
         short y1 = nodeY[selection][0];
         short z1 = nodeZ[selection][0];
         short x2 = nodeX[mapTarget][0];
         short y2 = nodeY[mapTarget][0];
         short z2 = nodeZ[mapTarget][0];
         mapTravel = TrigMath.intSqrt((x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1) + (z2 - z1) * (z2 - z1));
         mapYawStep = TrigMath.angleDistance(TrigMath.atan2(x1, y1), mapYaw) / 12;
         mapPitchStep = TrigMath.angleDistance(TrigMath.atan2(TrigMath.intSqrt(x1 * x1 + y1 * y1), z1), mapPitch) / 12;
         mapBounceFreq = 170;
      }

      int x = 0;
      int y = 100;
      int z = 0;
      // The zoom starts at 750 and moves away from it by an amount that grows with sin(170 *
      // frame) times the travel distance, so longer trips bounce further.
      if (mapAnimFrame <= 12) {
         mapYaw = TrigMath.interpolateAngle(mapYaw, mapYawStep);
         mapDistance = TrigMath.sin(mapBounceFreq * mapAnimFrame) * mapTravel >> 12;
         mapDistance = -100 * mapDistance >> 12;
         mapDistance += 750;
         mapAnimFrame++;
      }

      matrix3x4.setTranslation(x, y, z);
      matrix3x4.rotateX(mapPitch);
      matrix3x4.scale(256, 400, 256);
      matrix3x4.rotateY(4096 - mapYaw - 1024);
      int m00 = matrix3x4.m00;
      int m10 = matrix3x4.m10;
      int m20 = matrix3x4.m20;
      int m01 = matrix3x4.m01;
      int m11 = matrix3x4.m11;
      int m21 = matrix3x4.m21;
      int m02 = matrix3x4.m02;
      int m12 = matrix3x4.m12;
      int m22 = matrix3x4.m22;
      int m03 = matrix3x4.tx;
      int m13 = matrix3x4.ty;
      int m23 = matrix3x4.tz;
      int centerX = screenWidth - mapWidth / 2;
      int centerY = headerHeight + mapHeight / 2;
      // Example: mapDistance 750 on a 220-pixel-high screen gives 750, and the 5/4 factor makes it
      // 937; a closer camera gives a smaller scale.
      int scale = mapDistance * screenHeight / 220;
      scale = scale * 5 >> 2;
      // Roads are thinned as the camera zooms in: a mapDistance of 750 gives step 1 and every
      // point is drawn, while 430 gives (750 - 430) / 80 = 4 and every fourth point is drawn.
      int rawStep = (750 - mapDistance) / 80;
      int step = rawStep > 1 ? rawStep : 1;
      int totalVerts = nodeX.length;

      // nodes from index 7 on are road polylines, the first seven are location markers
      for(int i = totalVerts - 1; i >= 0; --i) {
         int x3 = nodeX[i][0];
         int y3 = nodeY[i][0];
         int z3 = nodeZ[i][0];
         // Row 0 of the matrix gives screen x, row 2 gives screen y with the sign flipped because
         // screen y grows downward, and row 1 gives the depth used for fading and culling.
         int tx = x3 * m00 + y3 * m01 + z3 * m02;
         tx >>= 8;
         tx += m03;
         tx *= scale;
         tx >>= 20;
         tx += centerX;
         int ty = x3 * m20 + y3 * m21 + z3 * m22;
         ty >>= 8;
         ty += m23;
         ty *= scale;
         ty = -ty;
         ty >>= 20;
         ty += centerY;
         int tz = x3 * m10 + y3 * m11 + z3 * m12;
         tz >>= 8;
         tz += m13;
         int sx = tx;
         int sy = ty;
         int sz = tz;
         if (i >= 7) {
            // Walks the polyline from the first point in jumps of step, clamping to the last point
            // so the end of the road is always reached. With length 10 and step 4 it visits 4, 8
            // and 9 and then stops.
            int start = step;

            while(true) {
               if (start >= nodeX[i].length) {
                  start = nodeX[i].length - 1;
               }

               x3 = nodeX[i][start];
               y3 = nodeY[i][start];
               z3 = nodeZ[i][start];
               tx = x3 * m00 + y3 * m01 + z3 * m02;
               tx >>= 8;
               tx += m03;
               tx *= scale;
               tx >>= 20;
               tx += centerX;
               ty = x3 * m20 + y3 * m21 + z3 * m22;
               ty >>= 8;
               ty += m23;
               ty *= scale;
               ty = -ty;
               ty >>= 20;
               ty += centerY;
               tz = x3 * m10 + y3 * m11 + z3 * m12;
               tz >>= 8;
               tz += m13;
               // fade distant segments out
               int shade = 255;
               if (sz > 1600) {
                  // Depth beyond 1600 lowers the green level by 3 per unit, so at depth 1650 shade
                  // is 105, and from 1685 onward shade is 0 or below and the segment is skipped.
                  // The fade is based on the depth of the segment's start point.
                  shade = 255 - (sz - 1600) * 3;
               }

               if (shade > 0) {
                  graphics.setColor(shade << 8);
                  graphics.drawLine(sx, sy, tx, ty);
               }

               sx = tx;
               sy = ty;
               sz = tz;
               if (start == nodeX[i].length - 1) {
                  break;
               }

               start += step;
            }
         } else if (sz > 1600) {
            if (i == selection) {
               cursorX = -1;
               cursorY = -1;
            }
         } else {
            // Locked locations use group 0, new open ones pulse group 2 on a 512-tick cycle taken
            // from animTime, and other open ones use group 1.
            if (!isLocationOpen(i)) {
               markerSprites.drawGroup(graphics, 0, sx, sy, 0);
            } else if (isLocationNew(i)) {
               drawPulsingGroup(markerSprites, 2, sx, sy, 0, (int)(animTime & 511L), 512);
            } else {
               markerSprites.drawGroup(graphics, 1, sx, sy, 0);
            }

            if (i == selection) {
               cursorX = sx;
               cursorY = sy;
            }
         }
      }

      if (cursorX >= 0 && cursorY >= 0) {
         drawAnimatedSprite(cursorX, cursorY, false, 0);
      }

      // Resets the clip so that later drawing is not limited to the map area.
      graphics.setClip(0, 0, screenWidth, screenHeight);
   }

   /**
    * Sizes the main menu: a header strip at the top, a panel three text lines tall above the soft
    * keys, and the 3D view filling the space between them.
    */
   public static void initLayout() {
      headerHeight = frameSprites.getScaledHeight(0);
      panelBottom = screenHeight - softKeyHeight - headerHeight;
      panelHeight = menuFont.getFirstFrameHeight() * 3 + menuFont.getLineSpacing() * 2 + 16;
      viewX = 0;
      viewWidth = screenWidth;
      viewY = headerHeight;
      viewHeight = panelBottom - panelHeight - viewY;
      setViewport(viewWidth, viewHeight);
   }

   public static void drawMainMenu() {
      // The static parts (background image, panel, left labels and right values) are drawn only
      // when fullRedraw is set. The 3D car and title below are drawn on every call.
      if (fullRedraw) {
         fullRedraw = false;
         initLayout();
         drawScreenImage(graphics, 58);
         graphics.setColor(1118481);
         graphics.fillRect(0, panelBottom - panelHeight, screenWidth, panelHeight);
         drawMenuOverlay();
         frameSprites.drawGroup(graphics, 7, screenWidth >> 1, panelBottom - panelHeight, 0);
         menuFont.setPalette(2);
         int yo = panelBottom - panelHeight + 8;
         int offset = menuFont.getFirstFrameHeight() + menuFont.getLineSpacing();
         // In fontMode other than 0, lines start 4 pixels higher and are spaced 2 pixels further
         // apart; the value column repeats the same shift so both columns stay level.
         if (fontMode != 0) {
            yo = panelBottom - panelHeight + 8 - 4;
            offset = menuFont.getFirstFrameHeight() + menuFont.getLineSpacing() + 2;
         }

         menuFont.drawOption(graphics, 72, 4, yo, 20, 16777215, fontMode == 0);
         yo += offset;
         menuFont.drawOption(graphics, 73, 4, yo, 20, 16777215, fontMode == 0);
         yo += offset;
         menuFont.drawOption(graphics, 74, 4, yo, 20, 16777215, fontMode == 0);
         menuFont.setPalette(0);
         yo = panelBottom - panelHeight + 8;
         if (fontMode != 0) {
            yo -= 4;
         }

         menuFont.drawOption(graphics, carSpecs[carIndex][2], screenWidth - 4, yo, 24, 16777215, fontMode == 0);
         yo += offset;
         menuFont.drawOption(graphics, trackTable[trackIndex][0], screenWidth - 4, yo, 24, 16777215, fontMode == 0);
         yo += offset;
         menuFont.drawOption(graphics, modeTable[modeIndex][0], screenWidth - 4, yo, 24, 16777215, fontMode == 0);
      }

      graphics.setClip(viewX, viewY, viewWidth, viewHeight);
      // A car whose spec column 3 is 1 is viewed from distance 800 and all others from 1000;
      // initSubMenu and updateAnimation use the same rule.
      render3D(graphics, viewX, viewY, viewWidth, viewHeight, carSpecs[carIndex][3] == 1 ? 800 : 1000, -110, viewYaw, 0, true, true, true);
      graphics.setClip(0, 0, screenWidth, screenHeight);
      titleFont.setPalette(1);
      if (fontMode == 0) {
         titleFont.drawOption(graphics, 59, 1, panelBottom - panelHeight, 6, 16777215, fontMode == 0);
      } else {
         titleFont.drawOption(graphics, 59, 1, panelBottom - panelHeight - 7, 6, 16777215, fontMode == 0);
      }

      // The flag is set again before drawMenu runs, so a full redraw is pending for whatever reads
      // it next.
      fullRedraw = true;
      drawMenu();
   }

   /**
    * Main menu input: keeps the car turning, then on a confirm key acts on the selected item, and
    * on the back key returns to state 15.
    */
   public static void handleInput() {
      moveCursor();
      // The turn per frame is 440 * frameDelta / 1024, so a frameDelta of 50 turns the car by 21
      // units.
      viewYaw = TrigMath.interpolateAngle(viewYaw, 440 * frameDelta >> 10);
      if ((keyState & 49184) != 0) {
         if (!isSoundOff()) {
            playSound(10, 1);
         }

         // Item 0 starts the race, item 1 opens the garage with category 0 selected, and item 2
         // switches to screen 18.
         switch(selection) {
            case 0:
               if (state != 10) {
                  closePlayer();
               }

               startCounter = 0;
               raceStarting = true;
               changeState(20);
               computeAllStats(false);
               // partChoice column 1 is the style choice, stored one above its index into the
               // style tables; a value of 0 means no style, so both parameters become -1.
               int styleIndex = partChoice[carIndex][1] - 1;
               if (styleIndex >= 0) {
                  selectedParamX = styleParamX[carIndex][styleIndex];
                  selectedParamY = styleParamY[carIndex][styleIndex];
               } else {
                  selectedParamX = -1;
                  selectedParamY = -1;
               }
               break;
            case 1:
               changeState(16);
               initSubMenu();
               garageMode = 1;
               selection = 0;
               break;
            case 2:
               switchScreen(18, 0);
               prepareScreen();
               break;
            default:
               break;
         }
      } else if ((keyState & 65536) != 0) {
         if (!isSoundOff()) {
            playSound(11, 1);
         }

         changeState(15);
         initRace();
         garageMode = 1;
      }

   }

   /**
    * Prepares the garage: sizes a four-line panel, the category wheel strip and the 3D view below
    * it, measures the label column, and resets the camera to the car's default distance.
    */
   public static void initSubMenu() {
      headerHeight = frameSprites.getScaledHeight(0);
      panelBottom = screenHeight - softKeyHeight - headerHeight;
      panelHeight = 4 * menuFont.getFirstFrameHeight() + 3 * menuFont.getLineSpacing() + 16;
      wheelHeight = frameSprites.getFrameHeight(8);
      labelWidth = -1;
      // The width is read from ScrollLayer.maxLineWidth after each drawText call, and labelWidth
      // keeps the widest of the four texts plus 2. In fontMode other than 0 it is then fixed at
      // 60.
      menuFont.drawText(159);
      if (ScrollLayer.maxLineWidth > labelWidth) {
         labelWidth = ScrollLayer.maxLineWidth + 2;
      }

      menuFont.drawText(160);
      if (ScrollLayer.maxLineWidth > labelWidth) {
         labelWidth = ScrollLayer.maxLineWidth + 2;
      }

      menuFont.drawText(161);
      if (ScrollLayer.maxLineWidth > labelWidth) {
         labelWidth = ScrollLayer.maxLineWidth + 2;
      }

      menuFont.drawText(162);
      if (ScrollLayer.maxLineWidth > labelWidth) {
         labelWidth = ScrollLayer.maxLineWidth + 2;
      }

      if (fontMode != 0) {
         labelWidth = 60;
      }

      listX = screenWidth / 2 + 20;
      viewX = 0;
      viewY = headerHeight + panelHeight + wheelHeight;
      viewHeight = screenHeight - viewY - headerHeight - softKeyHeight;
      viewWidth = screenWidth;
      setViewport(viewWidth, viewHeight);
      computeAllStats(true);

      // count the leading unlocked options of each part category
      for(int i = 0; i < 17; ++i) {
         if (partOptions[i] != null) {
            int j = 0;

            while(j < partOptions[i].length && isItemUnlocked(i, j)) {
               ++j;
            }

            unlockedCount[i] = (byte)j;
         }
      }

      cameraDistance = carSpecs[carIndex][3] == 1 ? 800 : 1000;
      cameraPitch = -110;
      // Sets the start of the first camera move to the current distance so the first opacity blend
      // has no jump.
      savedDistance = cameraDistance;
   }

   /**
    * Moves the garage camera each frame and sets the car's opacity from how far the camera has
    * gone between its start distance and its target.
    */
   public static void updateAnimation() {
      int offsetX = 0;
      int offsetY = 0;
      // While browsing, the car turns and the camera eases back to its default distance and pitch.
      if (garageMode == 1) {
         viewYaw = TrigMath.interpolateAngle(viewYaw, 440 * frameDelta >> 10);
         int it = carSpecs[carIndex][3] == 1 ? 800 : 1000;
         cameraDistance = TrigMath.lerp(cameraDistance, it, 50);
         cameraPitch = TrigMath.approachAngle(cameraPitch, -110, 50);
         int gb = cameraDistance < it ? cameraDistance : it;
         int ga = cameraDistance > it ? cameraDistance : it;
         int ge = it < savedDistance ? it : savedDistance;
         int gf = it > savedDistance ? it : savedDistance;
         if (partTransparent[selection]) {
            // Within 1% of the start distance the car stays opaque, which also avoids dividing by
            // zero when the target equals savedDistance. Example: target 1000, start 800, current
            // 900 gives 100 - 100 * 70 / 200 = 65.
            if (it > savedDistance * 99 / 100 && it < savedDistance * 101 / 100) {
               modelOpacity = 100;
            } else {
               modelOpacity = 100 - (ga - gb) * 70 / (gf - ge);
            }
         } else {
            modelOpacity = 100;
         }
      } else {
         // In the option list the camera turns toward the category's focus vertex, provided the
         // body model has that vertex group.
         short i0 = partCameraTargets[selection][0];
         short i1 = partCameraTargets[selection][1];
         if (i0 >= 0 && i1 >= 0 && (MeshModel.vertexX[bodyModels[carIndex].modelIndex] == null ? 0 : MeshModel.vertexX[bodyModels[carIndex].modelIndex][i0] == null ? 0 : MeshModel.vertexX[bodyModels[carIndex].modelIndex][i0].length) != 0) {
            short x = MeshModel.vertexX[bodyModels[carIndex].modelIndex][i0][i1];
            short y = MeshModel.vertexY[bodyModels[carIndex].modelIndex][i0][i1];
            short z = MeshModel.vertexZ[bodyModels[carIndex].modelIndex][i0][i1];
            int dm = TrigMath.atan2(x, y);
            viewYaw = TrigMath.approachAngle(viewYaw, dm, 20);
            int dist = TrigMath.intSqrt(x * x + y * y);
            // The distance closes one eighth of the gap each frame, so it slows as it gets near.
            cameraDistance += dist - cameraDistance >> 3;
            int pitch = -TrigMath.atan2(dist, z);
            cameraPitch = TrigMath.approachAngle(cameraPitch, pitch, 20);
            if (partTransparent[selection]) {
               if (cameraDistance == dist) {
                  modelOpacity = 30;
               } else {
                  int gb = cameraDistance < dist ? cameraDistance : dist;
                  int ga = cameraDistance > dist ? cameraDistance : dist;
                  int ge = dist < savedDistance ? dist : savedDistance;
                  int gf = dist > savedDistance ? dist : savedDistance;
                  // Opacity rises from 30 toward 100 as the camera gets further from the vertex
                  // distance; equal distances return 30 directly, which keeps gf - ge from being
                  // zero.
                  if (dist == savedDistance) {
                     modelOpacity = 30;
                  } else {
                     modelOpacity = 30 + (ga - gb) * 70 / (gf - ge);
                  }
               }
            } else {
               modelOpacity = 100;
            }
         } else {
            viewYaw = TrigMath.interpolateAngle(viewYaw, 440 * frameDelta >> 10);
            int it = carSpecs[carIndex][3] == 1 ? 800 : 1000;
            cameraDistance += it - cameraDistance >> 3;
            cameraPitch = TrigMath.approachAngle(cameraPitch, -110, 20);
            modelOpacity = 100;
         }
      }

      // Opacity becomes the alpha byte of the default color: 65% gives 255 * 65 / 100 = 165 in the
      // top 8 bits. The models are switched to animation 64 for translucent drawing and back to 68
      // when opaque.
      int transparency;
      if (modelOpacity < 95) {
         transparency = 255 * modelOpacity / 100 << 24;
         bodyModels[carIndex].setAnimation(64);
         MeshModel.colorModels[bodyModels[carIndex].modelIndex].setDefaultColor(transparency);
         wheelModels[carIndex].setAnimation(64);
         MeshModel.colorModels[wheelModels[carIndex].modelIndex].setDefaultColor(transparency);
      } else {
         bodyModels[carIndex].setAnimation(68);
         wheelModels[carIndex].setAnimation(68);
      }

   }

   /**
    * Garage input. In wheel mode it moves between the 17 categories, opens a category's list,
    * starts the race from category 16, or leaves. In list mode it confirms or cancels and previews
    * the highlighted option.
    */
   public static void handleMenuKeys() {
      updateAnimation();
      if (garageMode == 1) {
         if ((keyState & 49184) != 0) {
            if (!isSoundOff()) {
               playSound(10, 1);
            }

            if (selection == 16) {
               if (state != 10) {
                  closePlayer();
               }

               startCounter = 0;
               raceStarting = true;
               changeState(20);
               computeAllStats(false);
               int styleIndex = partChoice[carIndex][1] - 1;
               if (styleIndex >= 0) {
                  selectedParamX = styleParamX[carIndex][styleIndex];
                  selectedParamY = styleParamY[carIndex][styleIndex];
               } else {
                  selectedParamX = -1;
                  selectedParamY = -1;
               }
            } else {
               // Opening a list records the camera distance as the start of the camera move and
               // seeds the highlighted row with the stored choice. Paint stores colorCode, which
               // is twice the list index, so a colorCode of 6 highlights row 3.
               savedDistance = cameraDistance;
               garageMode = 2;
               listDirty = true;
               if (selection == 0) {
                  optionCount = carColors[carIndex].length;
                  pendingChoice = colorCode / 2;
               } else {
                  pendingChoice = partChoice[carIndex][selection];
                  if (selection == 1) {
                     // Body and wheel lists are capped at the car's level cap plus one. Example: 5
                     // unlocked options with a cap of 2 list only 3.
                     optionCount = unlockedCount[selection] < bodyLevelCap[carIndex] + 1 ? unlockedCount[selection] : bodyLevelCap[carIndex] + 1;
                  } else if (selection == 2) {
                     optionCount = unlockedCount[selection] < wheelLevelCap[carIndex] + 1 ? unlockedCount[selection] : wheelLevelCap[carIndex] + 1;
                  } else {
                     optionCount = unlockedCount[selection];
                  }
               }

               layoutPage();
            }
         } else if ((keyState & 65536) != 0) {
            if (!isSoundOff()) {
               playSound(11, 1);
            }

            switchScreen(19, 1);
            bodyModels[carIndex].setAnimation(68);
            wheelModels[carIndex].setAnimation(68);
         } else if ((keyState & 4112) != 0) {
            // Both arrow cases wrap the category index into the range 0 to 16 and mark the wheel
            // for redraw.
            selection--;

            while(selection >= 17) {
               selection -= 17;
            }

            while(selection < 0) {
               selection += 17;
            }

            listDirty = true;
         } else if ((keyState & 8256) != 0) {
            selection++;

            while(selection >= 17) {
               selection -= 17;
            }

            while(selection < 0) {
               selection += 17;
            }

            listDirty = true;
         }

      } else {
         // Confirm copies the highlighted option into partChoice. Cancel rebuilds the paint, body
         // or wheel from the stored choice, which undoes the preview applied below.
         if ((keyState & 65536) != 0 || (keyState & 49184) != 0) {
            if ((keyState & 49184) != 0) {
               partChoice[carIndex][selection] = (byte)pendingChoice;
               if (selection == 0) {
                  colorCode = pendingChoice * 2;
               }
            } else {
               if (selection == 0 || selection == 1) {
                  applyModel(carIndex, colorCode, false);
               }

               if (selection == 2) {
                  setWheelFrame(carIndex, 2 * partChoice[carIndex][2], false);
               }
            }

            computeAllStats(true);

            // Marks every listed option as seen, so that hasUnlocked can stop reporting new items
            // for this category.
            for(int i = 0; i < optionCount; ++i) {
               seenOptions[selection] = (short)(seenOptions[selection] | 1 << i);
            }

            if (!isSoundOff()) {
               if ((keyState & 49184) != 0) {
                  playSound(10, 1);
               } else if ((keyState & 65536) != 0) {
                  playSound(11, 1);
               }
            }

            garageMode = 1;
            savedDistance = cameraDistance;
            fullRedraw = true;
         }

         if ((keyState & 1028) != 0) {
            doPageUp();
         }

         if ((keyState & 2304) != 0) {
            doPageDown();
         }

         if (previewPending) {
            // Places the cursor on the highlighted row, counting rows from listFirst at the same
            // pitch that drawOptionList uses.
            listCursorY = headerHeight + 8 + (menuFont.getFirstFrameHeight() >> 1) + (pendingChoice - listFirst) * (menuFont.getFirstFrameHeight() + menuFont.getLineSpacing() + 2);
            previewPending = false;
            // preview the highlighted option, then restore the stored choice
            byte storedChoice = partChoice[carIndex][selection];
            partChoice[carIndex][selection] = (byte)pendingChoice;
            if (selection != 0 && selection != 1) {
               if (selection == 2) {
                  setWheelFrame(carIndex, 2 * pendingChoice, false);
               } else {
                  computeAllStats(false);
               }
            } else {
               int unusedIndex = 0;
               int frame;
               if (selection == 0) {
                  frame = pendingChoice * 2;
               } else {
                  frame = colorCode;
               }

               applyModel(carIndex, frame, false);
            }

            partChoice[carIndex][selection] = storedChoice;
         }

      }
   }

   /**
    * Draws the garage. It rebuilds the off-screen background when backgroundDirty is set, repaints
    * the static layers on fullRedraw, then draws either the category wheel or the option list with
    * its cursor, and finally the 3D car and its labels.
    */
   public static void renderFrame() {
      if (backgroundDirty) {
         backgroundDirty = false;
         fullRedraw = true;
         drawScreenImage(backGraphics, 41);
         int wheelY = headerHeight + panelHeight;
         frameSprites.drawGroup(backGraphics, 8, screenWidth >> 1, wheelY, 0);
         int frameWidth = frameSprites.getFrameWidth(8);
         // When the wheel frame is narrower than the screen, tile 39 fills the strip at both sides
         // of it.
         if (frameWidth < screenWidth) {
            int width = frameSprites.getFrameWidth(39);
            int x = (screenWidth - frameWidth) / 2;
            drawTiledRow(backGraphics, 39, frameWidth, width, x, wheelY);
         }
      }

      if (fullRedraw) {
         fullRedraw = false;
         listDirty = true;
         panelsDirty = true;
         graphics.setClip(0, 0, screenWidth, screenHeight);
         drawBackground();
         drawItemWheel(true);
         drawMenuOverlay();
      }

      if (garageMode == 1) {
         if (panelsDirty) {
            panelsDirty = false;
            drawPanels(true, true, true);
         }

         drawItemWheel(true);
      } else {
         if (panelsDirty) {
            panelsDirty = false;
            drawPanels(true, true, true);
         }

         if (listDirty) {
            listDirty = false;
            drawPanels(true, true, true);
            drawOptionList();
         } else {
            // When the list itself is unchanged, only the 20 by 16 box around the cursor is
            // repainted before the cursor is drawn again, which erases its previous bob position.
            drawOptionList();
            graphics.setClip(listX - 15, listCursorY - 8, 20, 16);
            drawPanels(false, false, true);
            graphics.setClip(0, 0, screenWidth, screenHeight);
         }

         int bob = 0;
         // The cursor is lifted one pixel on animation frame 0, so it bobs.
         if (cursorFrame == 0) {
            bob = -1;
         }

         drawAnimatedSprite(listX + 4, listCursorY + bob, true, 0);
      }

      graphics.setClip(viewX, viewY, viewWidth, viewHeight);
      render3D(graphics, viewX, viewY, viewWidth, viewHeight, cameraDistance, cameraPitch, viewYaw, 0, true, true, false);
      titleFont.setPalette(1);
      titleFont.drawOption(graphics, carSpecs[carIndex][2], screenWidth - 5, viewY + viewHeight - 5, 40, 16777215, fontMode == 0);
      if (garageMode == 1) {
         drawAnimatedSprite(30, viewY, false, 0);
      }

      titleFont.setPalette(1);
      // Category names are text ids 165 onward, one per category index.
      titleFont.drawOption(graphics, 165 + selection, 15, viewY + labelSprites.getFrameHeight(4) + 5, 20, 16777215, fontMode == 0);
   }

   /**
    * Draws the category wheel: the selected icon sits at x = 30 and neighbours are laid out to
    * both sides until they pass the screen edges. Indices wrap modulo 17, so the wheel reads as a
    * loop.
    */
   static void drawItemWheel(boolean showMarkers) {
      int top = headerHeight + panelHeight;
      graphics.setClip(0, top, screenWidth, wheelHeight);
      drawBackground();
      graphics.setClip(0, 0, screenWidth, screenHeight);
      int posX = 30;
      int posY = top + (wheelHeight >> 1);
      int frame = 9 + selection;
      int unusedA = 0;
      int left = selection;
      int unusedB = 0;
      iconSprites.drawGroup(graphics, frame, posX, posY, 0);
      // The gauge marker is drawn on any category for which hasUnlocked reports true, when markers
      // are requested.
      if (showMarkers && hasUnlocked(left)) {
         drawRightGauge(posX - markerSprites.getFrameWidth(6) / 2, posY - markerHeight / 2);
      }

      posX -= 2;

      // icons to the left of the selected one
      while(posX > 0) {
         --left;

         int category;
         for(category = left; category >= 17; category -= 17) {
         }

         while(category < 0) {
            category += 17;
         }

         int leftFrame = 9 + category;
         // Each neighbour moves a further 5 pixels plus its own width, so icons of different
         // widths never overlap.
         posX -= 5 + iconSprites.getPartWidth(leftFrame, 0);
         iconSprites.drawGroup(graphics, leftFrame, posX, posY, 0);
         if (showMarkers && hasUnlocked(category)) {
            drawRightGauge(posX - markerSprites.getFrameWidth(6) / 2, posY - markerHeight / 2);
         }
      }

      int rightX = 30;
      int right = selection;

      // icons to the right of the selected one
      while(rightX < screenWidth) {
         ++right;

         int category;
         for(category = right; category >= 17; category -= 17) {
         }

         while(category < 0) {
            category += 17;
         }

         int rightFrame = 9 + category;
         rightX += 5 + iconSprites.getPartWidth(rightFrame, 0);
         iconSprites.drawGroup(graphics, rightFrame, rightX, posY, 0);
         if (showMarkers && hasUnlocked(category)) {
            drawRightGauge(rightX - markerSprites.getFrameWidth(6) / 2, posY - markerHeight / 2);
         }
      }

   }

   /**
    * Draws the open list as a bordered box on the right half of the screen, with paint swatches
    * for category 0 and option names for the others. The stored choice is outlined or printed in a
    * different palette, and arrows appear when rows lie above or below the visible range.
    */
   public static void drawOptionList() {
      int x0 = listX;
      int y0;
      if (fontMode == 1) {
         y0 = headerHeight - iconSprites.getFrameHeight(27) - 2;
      } else {
         y0 = headerHeight - iconSprites.getFrameHeight(27);
      }

      int boxHeight;
      if (fontMode == 1) {
         boxHeight = panelHeight + 2 * iconSprites.getFrameHeight(27) + 10;
      } else {
         boxHeight = panelHeight + 2 * iconSprites.getFrameHeight(27);
      }

      int x1 = screenWidth - x0;
      int boxWidth = screenWidth / 2 - 30;
      graphics.setColor(0);
      graphics.fillRect(x0, y0, boxWidth, boxHeight);
      graphics.setColor(15914541);
      graphics.drawRect(x0, y0, boxWidth - 1, boxHeight - 1);
      // The top arrow shows when rows lie above listFirst, and the bottom arrow, drawn with flag
      // 2, shows when rows remain from listEnd onward.
      if (listFirst > 0) {
         iconSprites.drawGroup(graphics, 27, x0 + (boxWidth >> 1), y0 + 2, 0);
      }

      if (listEnd < optionCount) {
         iconSprites.drawGroup(graphics, 27, x0 + (boxWidth >> 1), y0 + boxHeight - 2, 2);
      }

      x0 += 2;
      y0 += iconSprites.getFrameHeight(27) + 8;
      int lineH = menuFont.getFirstFrameHeight();
      int spacing = menuFont.getLineSpacing();
      if (selection == 0) {
         x0 += 2;
         int swatchWidth = boxWidth - 8;

         for(int row = listFirst; row < listEnd; ++row) {
            graphics.setColor(carColors[carIndex][row]);
            graphics.fillRect(x0, y0, swatchWidth, lineH);
            // The outline marks the stored paint, not the highlighted row; the cursor drawn by
            // renderFrame marks the highlight.
            if (row == partChoice[carIndex][selection]) {
               graphics.setColor(16777215);
               graphics.drawRect(x0 - 2, y0 - 2, swatchWidth + 3, lineH + 3);
            }

            y0 += lineH + spacing + 2;
         }
      } else {
         for(int row = listFirst; row < listEnd; ++row) {
            if (row == partChoice[carIndex][selection]) {
               menuFont.setPalette(0);
            } else {
               menuFont.setPalette(2);
            }

            menuFont.drawOption(graphics, partOptions[selection][row][0], x0, y0, 20, 16777215, fontMode == 0);
            // The gauge goes just after the name, using the width the name left in maxLineWidth,
            // and is pulled left if it would cross screenWidth - 2. Example: with screenWidth 240,
            // markX 230 and width 16, it moves left by 8 to 222.
            if (isAvailable(selection, row)) {
               int markX = x0 + 1 + ScrollLayer.maxLineWidth;
               int markWidth = markerSprites.getFrameWidth(6);
               if (markX + markWidth > screenWidth - 2) {
                  markX -= markX + markWidth - (screenWidth - 2);
               }

               drawRightGauge(markX, y0 + menuFont.getFirstFrameHeight() / 2);
            }

            // The row pitch matches the one renderFrame and handleMenuKeys use to place the
            // cursor.
            y0 += lineH + spacing + 2;
         }
      }

   }
}
