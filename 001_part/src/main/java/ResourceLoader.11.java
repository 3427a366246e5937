/*
 * Keeps the game's shared state in static fields on a Canvas and drives several screens from them:
 * a car preview that fades in a car's palette or texture frames, an options menu with a layout
 * picker, a sliding banner that shows betAmounts[betIndex], and the in-race camera. Each screen
 * has an update method that reads the keyState bit mask once per tick and a draw method that
 * paints either through bufferGraphics or straight to graphics. syncSaveRecord packs most progress
 * fields into one fixed-layout record, and resetGameData restores their defaults. The camera
 * methods share arrowX, camX/camY/camZ, camDist and the configIndex countdown, so one of them must
 * run every frame for their per-call easing to advance.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Image2D;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class ResourceLoader extends Canvas implements Runnable, GameInputListener, PlayerListener {

	static boolean paused = false;

	static boolean loaded = false;
	static int state;

	/**
	 * One row of four sprite ids per entry, five rows in all.
	 */
	static final int[][] carSpriteIds = { {61, 61, 30, 103}, {62, 62, 34, 106},
			{63, 63, 31, 104}, {64, 64, 32, 105}, {65, 65, 33, 107}};
	static byte[] saveData;
	static final int[] palette = { 16185000, 10656903, 9073002, 13355911,
			12171705, 12691600, 10330267 };
	static int frameDelta = 0;

	static int menuPhase, menuPhase2;
	/**
	 * Indexed by betIndex when drawHud builds the banner text.
	 */
	static final int[] betAmounts = {5, 10, 25, 50, 100, 250, 500, 1000,
			2000, 3000, 5000, 10000, 15000, 20000, 30000, 50000};

	static Graphics graphics = null;

	static Car player;
	static Car cameraNode;
	static Car opponentCarC;
	static boolean chasing;
	static int camPitch;

	static int bandHeight;
	static int clipHeight;
	/**
	 * Bit mask of the keys for the current tick; update methods test it against masks such as
	 * 0xc020 and 0x10000.
	 */
	static int keyState;
	static SceneObject[] carBodies;
	static SceneObject[] carNodesB;
	static int panelFrame;
	static Image2D fadeImage;
	static int panelStyle;
	static int activeCar;
	static short bonusPoints;
	static int panelTop;
	static byte[][] carStats;
	static short[] flagBits;
	static int extraState;
	/**
	 * In the palette fade it counts 0..8 as the blend weight; in the frame fade it is the next
	 * frame of sheet frame 0 to render.
	 */
	static int fadeStep;
	/**
	 * carTexA receives the blend of carBackA towards carBufA, and bigHeader receives the blend of
	 * bigTrack towards carBufB; releaseCarResources puts carBackA and bigTrack back into the
	 * meshes' palette slots.
	 */
	static int[] carTexA;
	static int[] bigHeader;
	static int[] carBackA;
	static int[] bigTrack;
	static int[] carBufA;
	static int[] carBufB;
	/**
	 * True only while syncSaveRecord has the record store open.
	 */
	static boolean saving = false;
	static int betIndex;
	static int activeSpriteIndex;
	static short bonusTimer;

	/**
	 * Undoes the preview fade for activeCar. The original palettes are written back into the sheet
	 * slots before the fields holding them are nulled, so the order of each pair of lines matters.
	 * Both meshes are then rebuilt at 0, so the car is drawn from the restored palette.
	 */
	static void releaseCarResources() {
		if (DeviceConfig.paletteFade) {
			carBodies[activeCar].mesh.sheet.palettes[carBodies[activeCar].mesh.paletteIndex] = carBackA;
			carBufA =  (carTexA =  (carBackA = null));
			carNodesB[activeCar].mesh.sheet.palettes[carNodesB[activeCar].mesh.paletteIndex] = bigTrack;
			carBufB =  (bigHeader =  (bigTrack = null));
			carBodies[activeCar].mesh.rebuild(0);
			carNodesB[activeCar].mesh.rebuild(0);
		}
		if (DeviceConfig.frameFade) {
			carBodies[activeCar].mesh.rebuild(0);
			carNodesB[activeCar].mesh.rebuild(0);
		}
	}

	// Blends src towards overlay per channel by alpha / 2^shift into dst
	static void blendColors(int[] dst, int[] src, int[] overlay,
			int alpha, int shift) {
		// Each channel moves (overlay - src) * alpha >> shift from src, and alpha is forced
		// opaque. With shift 3, alpha 4 gives src R 100 and overlay R 200 a result of 100 + (100 *
		// 4 >> 3) = 150. Alpha 8 yields the overlay exactly. All three arrays must be at least
		// dst.length long.
		for (int index = 0; index < dst.length; index++) {
			int srcPixel = src[index];
			int overPixel = overlay[index];
			int srcB = srcPixel & 0xff;
			int srcG = (srcPixel >> 8) & 0xff;
			int srcR = (srcPixel >> 16) & 0xff;
			dst[index] = 0xff000000 | ((((((overPixel >> 16) & 0xff) - srcR)
					* alpha >> shift)
					+ srcR) & 0xff) << 16
					| ((((((overPixel >> 8) & 0xff) - srcG) * alpha >> shift)
							+ srcG) & 0xff) << 8
					| (((((overPixel) & 0xff) - srcB) * alpha >> shift)
							+ srcB) & 0xff;
		}
	}

	static void updateCarPreview() {
		// On a 0xc020 key a save with no pending purchase, or no save at all, leaves through
		// screen 26 and releases the fade buffers. A pending purchase goes to screen 27, applies
		// it and writes the record at once.
		if ((keyState & 0xc020) != 0) {
			if (hasSave) {
				if (pendingPurchaseIndex() == -1) {
					selectScreen(26);
					releaseCarResources();
					exitCarScreen();
				} else {
					selectScreen(27);
					applyPurchase();
					syncSaveRecord(true);
				}
			} else {
				selectScreen(26);
				releaseCarResources();
				exitCarScreen();
			}
		} else {
			// Eight ticks of weight fadeStep/8 take both palettes fully from carBackA/bigTrack to
			// carBufA/carBufB, and the textures are rebuilt each tick.
			if (DeviceConfig.paletteFade && fadeStep < 8) {
				fadeStep++;
				blendColors(carTexA, carBackA, carBufA, fadeStep, 3);
				blendColors(bigHeader, bigTrack, carBufB, fadeStep, 3);
				updateBodyTexture(activeCar, 0, true);
				updateDetailTexture(activeCar, 0, true);
			}
			if (DeviceConfig.frameFade) {
				SpriteSheet sheet = carBodies[activeCar].mesh.sheet;
				// advances one fade frame every other tick
				if ((startTime & 1L) == 1L && fadeStep < sheet.getFrameCount(0)) {
					// The frame is rendered into the shared fadeImage, which then becomes both the
					// texture image and the mesh's image. At the final frame the detail texture is
					// switched with false.
					carBodies[activeCar].mesh.renderFrame(fadeImage, fadeStep, 0, false);
					carBodies[activeCar].mesh.texture.setImage(fadeImage);
					carBodies[activeCar].mesh.image = fadeImage;
					fadeStep++;
					if (fadeStep == sheet.getFrameCount(0)) {
						updateDetailTexture(activeCar, 0, false);
					}
				}
			}
		}
	}

	static void drawCarPreview() {
		// With directRender everything goes straight to the screen and clearFlag is forced on, so
		// the static part is redrawn every frame. Otherwise it is drawn once into the buffer and
		// blitted on later frames.
		Graphics target = bufferGraphics;
		if (DeviceConfig.directRender) {
			target = graphics;
			clearFlag = true;
		}
		if (clearFlag) {
			clearFlag = false;
			drawBackground(target, 132);
			fontSmall2.setFontStyle(0);
			int lineStep = fontSmall2.getLineHeight() + fontSmall2.getSpacing();
			int top = panelTop + fontSmall2.getSpacing();
			// The title frame is centred at top and lifted by its own frame offset. The two
			// description lines follow below it, one lineStep apart.
			buttonFont.drawFrame(target, carDescriptions[activeCar][0], screenWidth >> 1,
					top - buttonFont.getFrameOffset(carDescriptions[activeCar][0], 0), 0);
			int textY = top + (buttonFont.getFrameHeight(carDescriptions[activeCar][0]) + fontSmall2.getSpacing());
			fontSmall2.drawText(target, carDescriptions[activeCar][1], screenWidth >> 1, textY, 17,
					16777215, layoutMode == 0);
			fontSmall2.drawText(target, carDescriptions[activeCar][2], screenWidth >> 1, textY + lineStep, 17,
					16777215, layoutMode == 0);
			fontSmall2.restoreStyle();
			if (!DeviceConfig.directRender) {
				drawPanel(target, clipX2, clipY2, clipWidth, clipHeight2, panelStyle, -110, panelFrame, 0, true,
						false, true);
			}
			drawSoftkeys(target);
		}
		if (!DeviceConfig.directRender) {
			blitBuffer();
		}
		// The panel is painted onto the live screen on every call, after the buffer blit, so it
		// stays on top of the cached background.
		drawPanel(graphics, clipX2, clipY2, clipWidth, clipHeight2, panelStyle, -110, panelFrame, 0,
				DeviceConfig.directRender, true, true);
	}

	static int currentRow;
	static int arrowX;
	static int camX, camZ;
	static int camY, camDist, camLag, angleStep, cursorY2, configIndex,
			selectedItem;

	static int currentMenu = 1;

	static Graphics bufferGraphics;

	static long startTime;
	static long elapsedTime3;
	static SpriteSheet fontSmall;
	static SpriteSheet fontSmall2;
	static SpriteSheet buttonFont;

	static SpriteSheet bgSprites;
	static Image backgroundImage3;
	static Image backgroundImage2;
	static int barLeftWidth;
	static int barRightWidth;
	static int cursorIndex;
	static int columnCount;
	static int rowCount;
	static int menuStyle;
	static int pageIndex;
	static int alignFlags;
	static int hudX;
	static int hudY;
	static int hudWidth;
	static int currentLevel;

	static short[] heightMap;
	static byte[] tileMap;
	static int layoutMode = -1;

	static boolean clearFlag;
	static int screenWidth;
	static boolean showHint;
	static boolean metricFlag;
	static int[] actionTable;
	static int cycle;
	static boolean hasSave;
	static int bestTime;
	static int bestScore;
	static int money;
	static int clipX2;
	static int clipHeight2;
	static int clipY2;
	static int clipWidth;
	static int[] bestScores;
	static byte[] carOwned;
	static int dropRow;
	static int musicVolume;
	static int dialogState;
	static byte fadeSpeed;
	static long fadeStartTime;

	static boolean tutorialDone = false;

	// Saves to or loads from a single 417-byte record that starts with the marker '$'
	static boolean syncSaveRecord(boolean save) {
		RecordStore recordStore = null;
		RecordEnumeration recordEnumeration = null;
		saving = true;
		try {
			byte buffer[] = new byte[417];
			recordStore = RecordStore.openRecordStore("Asphalt33D", true);
			recordEnumeration = recordStore.enumerateRecords(null, null, false);
			if (save) {
				buffer[0] = '$';
				buffer[1] = (byte) layoutMode;
				buffer[2] = (byte) (metricFlag ? 1 : 0);
				buffer[3] = (byte) (showHint ? 1 : 0);
				buffer[4] = (byte) musicVolume;
				buffer[5] = (byte) (bestTime >>> 24);
				buffer[6] = (byte) (bestTime >>> 16);
				buffer[7] = (byte) (bestTime >>> 8);
				buffer[8] = (byte) bestTime;
				buffer[9] = (byte) (bestScore >>> 24);
				buffer[10] = (byte) (bestScore >>> 16);
				buffer[11] = (byte) (bestScore >>> 8);
				buffer[12] = (byte) bestScore;
				buffer[13] = (byte) (activeCar >>> 24);
				buffer[14] = (byte) (activeCar >>> 16);
				buffer[15] = (byte) (activeCar >>> 8);
				buffer[16] = (byte) activeCar;
				for (int slot = 0; slot < 12; slot++) {
					System.arraycopy(carStats[slot], 0, buffer, 17 + slot * 17,
							17);
				}
				for (int slot = 0; slot < 17; slot++) {
					buffer[221 + (slot << 1)] = (byte) (flagBits[slot] >>> 8);
					buffer[221 + (slot << 1) + 1] = (byte) flagBits[slot];
				}
				buffer[255] = (byte) (activeSpriteIndex >>> 24);
				buffer[256] = (byte) (activeSpriteIndex >>> 16);
				buffer[257] = (byte) (activeSpriteIndex >>> 8);
				buffer[258] = (byte) activeSpriteIndex;
				System.arraycopy(saveData, 0, buffer, 259, 7);
				buffer[266] = (byte) (bonusPoints >>> 8);
				buffer[267] = (byte) bonusPoints;
				buffer[268] = (byte) (bonusTimer >>> 8);
				buffer[269] = (byte) bonusTimer;
				buffer[270] = (byte) (money >>> 24);
				buffer[271] = (byte) (money >>> 16);
				buffer[272] = (byte) (money >>> 8);
				buffer[273] = (byte) money;
				for (int slot = 0; slot < 28; slot++) {
					buffer[274 + (slot << 2)] = (byte) (bestScores[slot] >>> 24);
					buffer[274 + (slot << 2) + 1] = (byte) (bestScores[slot] >>> 16);
					buffer[274 + (slot << 2) + 2] = (byte) (bestScores[slot] >>> 8);
					buffer[274 + (slot << 2) + 3] = (byte) bestScores[slot];
				}
				System.arraycopy(carOwned, 0, buffer, 386, 28);
				buffer[414] = (byte) (tutorialDone ? 1 : 0);
				buffer[415] = (byte) cycle;
				buffer[416] = (byte) dropRow;
				// Only the first enumerated record is ever rewritten, and a new one is added only
				// when the store is empty.
				if (recordEnumeration.hasNextElement()) {
					recordStore.setRecord(recordEnumeration.nextRecordId(),
							buffer, 0, buffer.length);
				} else {
					recordStore.addRecord(buffer, 0, buffer.length);
				}
			} else {
				try {
					// With no record, nextRecordId throws InvalidRecordIDException, so an empty
					// store makes the load return false.
					buffer = recordStore.getRecord(recordEnumeration
							.nextRecordId());
					// A first byte other than '$' returns true and leaves every field as it was.
					if (buffer[0] != '$') {
						System.out.println("!!!!!!!!!!! DELETE THE "
								+ "RECORDSTORE !!!!!!!!!!!!!!");
						return true;
					}
					// Bytes read back sign-extended, so a stored layoutMode or dropRow of -1
					// (0xff) loads as -1.
					layoutMode = buffer[1];
					metricFlag = buffer[2] != 0;
					showHint = buffer[3] != 0;
					musicVolume = buffer[4];
					bestTime = (buffer[5] & 0xff) << 24
							| (buffer[6] & 0xff) << 16
							| (buffer[7] & 0xff) << 8 | buffer[8] & 0xff;
					bestScore = (buffer[9] & 0xff) << 24
							| (buffer[10] & 0xff) << 16
							| (buffer[11] & 0xff) << 8 | buffer[12] & 0xff;
					activeCar = (buffer[13] & 0xff) << 24
							| (buffer[14] & 0xff) << 16
							| (buffer[15] & 0xff) << 8 | buffer[16] & 0xff;
					for (int slot = 0; slot < 12; slot++) {
						System.arraycopy(buffer, 17 + slot * 17,
								carStats[slot], 0, 17);
					}
					for (int slot = 0; slot < 17; slot++) {
						flagBits[slot] = (short) ((buffer[221 + (slot << 1)] & 0xff) << 8 | buffer[221 + (slot << 1) + 1]
								& 0xff);
					}
					activeSpriteIndex = (buffer[255] & 0xff) << 24
							| (buffer[256] & 0xff) << 16
							| (buffer[257] & 0xff) << 8 | buffer[258] & 0xff;
					System.arraycopy(buffer, 259, saveData, 0, 7);
					bonusPoints = (short) ((buffer[266] & 0xff) << 8 | buffer[267] & 0xff);
					bonusTimer = (short) ((buffer[268] & 0xff) << 8 | buffer[269] & 0xff);
					money = (buffer[270] & 0xff) << 24
							| (buffer[271] & 0xff) << 16
							| (buffer[272] & 0xff) << 8 | buffer[273] & 0xff;
					// currentRow is not stored in the record; it is derived again from the loaded
					// money.
					currentRow = levelFor(money);
					for (int slot = 0; slot < 28; slot++) {
						bestScores[slot] = (buffer[274 + (slot << 2)] & 0xff) << 24
								| (buffer[274 + (slot << 2) + 1] & 0xff) << 16
								| (buffer[274 + (slot << 2) + 2] & 0xff) << 8
								| buffer[274 + (slot << 2) + 3] & 0xff;
					}
					System.arraycopy(buffer, 386, carOwned, 0, 28);
					tutorialDone = buffer[414] != 0;
					cycle = buffer[415];
					dropRow = buffer[416];
					return true;
				} catch (InvalidRecordIDException invalidrecordidexception) {
					recordEnumeration.reset();
					return false;
				}
			}
		} catch (RecordStoreException recordstoreexception) {
			return false;
		} finally {
			// Runs on every path, including the early returns, so the enumeration is destroyed,
			// the store closed and saving cleared even after a failed load.
			if (recordEnumeration != null) {
				recordEnumeration.destroy();
				recordEnumeration = null;
			}
			if (recordStore != null) {
				try {
					recordStore.closeRecordStore();
				} catch (RecordStoreException recordstoreexception) {
				}
				recordStore = null;
			}
			System.gc();
			saving = false;
		}
		return true;
	}

	/**
	 * Resets the same fields syncSaveRecord stores. showHint, tutorialDone and cycle are left
	 * unchanged.
	 */
	static void resetGameData() {
		bonusPoints = 0;
		bonusTimer = 0;
		money = 0;
		bestTime = 0;
		bestScore = 0;
		activeCar = 1;
		activeSpriteIndex = -1;
		dropRow = -1;
		musicVolume = 0;
		for (int i = 0; i < 12; i++) {
			for (int l = 0; l < 17; l++) {
				carStats[i][l] = 0;
			}
		}
		for (int j = 0; j < 28; j++) {
			carOwned[j] = 0;
		}
		for (int k = 0; k < 28; k++) {
			bestScores[k] = 0;
		}
		for (int i1 = 0; i1 < 7; i1++) {
			saveData[i1] = 0;
		}
		for (int j1 = 0; j1 < 17; j1++) {
			// flagBits[0] starts with all 16 bits set (-1); every other slot starts at 1.
			if (j1 == 0) {
				flagBits[j1] = -1;
			} else {
				flagBits[j1] = 1;
			}
		}

		currentRow = levelFor(money);

		metricFlag = true;

		layoutMode = -1;
	}

	static boolean inMenu = false;

	public static void handleMenuSelect() {
		// The scroll strip and cursor move every tick, before any key is handled.
		advanceScrollStrip(currentLevel);
		moveCursor();
		if ((keyState & 0x10000) != 0) {
			dialogState = 0;
			fadeSpeed = 2;
			fadeStartTime = System.currentTimeMillis();
			openMenu(7, 2);
		}
		if ((keyState & 0xc020) != 0) {
			// actionTable maps the cursor row to an action. 45 and 44 open other menus, and
			// anything else toggles the item in place. Sound 10 plays only when nothing is already
			// playing.
			if (actionTable[cursorIndex] == 45) {
				openMenu(11, 1);
				menuPhase2 = 8;
			} else if (actionTable[cursorIndex] == 44) {
				openMenu(30, layoutMode);
				inMenu = false;
			} else {
				toggleMenuItem();
			}
			if (!isSoundPlaying()) {
				playMidi(10, 1);
			}
		}
		// Masks 0x1010 and 0x2040 also toggle the item. This check is separate from the one above,
		// so a tick with bits from both masks toggles twice.
		if (((keyState & 0x1010) != 0) || ((keyState & 0x2040) != 0)) {
			toggleMenuItem();
			if (!isSoundPlaying()) {
				playMidi(10, 1);
			}
		}
	}

	public static void refreshScreen() {
		drawMenu();
		drawScrollStrip();
	}

	public static void clearOverlay() {
		drawMenu();
	}

	public static void confirmLayoutSelection() {
		// Works over two calls. The call that reads the 0xc020 key only stores cursorIndex as
		// layoutMode and sets inMenu; the next call does the reload.
		if (!inMenu) {
			moveCursor();
			if ((keyState & 0xc020) != 0) {
				layoutMode = cursorIndex;
				inMenu = true;
			} else if ((keyState & 0x10000) != 0) {
				openMenu(8, 2);
			}
		} else {
			inMenu = false;
			// The old maps are released and collected before loadLayout, so they can be reclaimed
			// before the new layout is loaded.
			heightMap = null;
			tileMap = null;
			System.gc();
			loadLayout(layoutMode);
			// LayoutSetup.apply runs only for layouts above 0, so layout 0 keeps the data
			// loadLayout gives it.
			if (layoutMode > 0) {
				LayoutSetup.apply();
			}
			reloadResources();
			openMenu(8, 2);
		}
	}

	static void resetCameraMode() {
		menuPhase = 4;
	}

	static Image cornerImage;
	static int bannerTimer;

	static void drawHud(Graphics g) {
		int boxX = ResourceLoader.scaleX(88);
		int boxY = ResourceLoader.scaleY(38);
		int offX = 0;
		int offY = 0;
		// Drawing is clipped to the band from bandHeight down clipHeight pixels.
		g.setClip(0, bandHeight, screenWidth, clipHeight);
		// slides in from the right, then out to the top
		if (bannerTimer < 4096) {
			// Over 0..4096 offX falls from screenWidth - boxX to 0, so at 0 the box's left edge
			// sits at screenWidth. Between 4096 and 12288 it stays in place. From 12288 to 16384
			// offY grows to boxY - bandHeight + 74, lifting the box's top to bandHeight - 74.
			offX = ((4096 - bannerTimer) * ((0 + screenWidth) - boxX)) / 4096;
		} else if (bannerTimer > 12288) {
			offY = ((bannerTimer - 12288) * ((boxY - bandHeight) + 70 + 4)) / 4096;
		}
		graphics.setColor(16777215);
		g.fillRect(boxX + offX, boxY - offY, cornerImage.getWidth() + 4, 74);
		// Anchor 20 is Graphics TOP|LEFT, so the image sits 2 pixels inside the white box.
		graphics.drawImage(cornerImage, boxX + 2 + offX, (boxY + 2) - offY, 20);
		g.fillRect(boxX + offX, (boxY - offY) + 70 + 4, 84, 12);
		fontSmall.setFontStyle(1);
		fontSmall.drawString(g, betAmounts[betIndex] + getText(80), boxX + 42
				+ offX, ((boxY + 70) + 2) - offY + 12, 33, 0xffffff, true);
	}

	static void updateCameraFromTrack() {
		chasing = false;
		elapsedTime3 += (long) frameDelta;
		// Over 5000 ms of elapsedTime3 the angle goes from heading - 2048 to heading, with the
		// elapsed share passed to lerpAngle as 0..100. At 2500 ms that is 50, and camDist is the
		// mean of introDistance and cameraDistance.
		arrowX = FixedMath.lerpAngle(player.heading - 2048, player.heading,
				(int) elapsedTime3 * 100 / 5000);
		camDist = (int) ((5000L - elapsedTime3) * Car.introDistance + elapsedTime3 * Car.cameraDistance) / 5000;
		camX = player.posX + ((camDist * FixedMath.cos(arrowX - 2048)) >> 12);
		camZ = player.posZ + ((camDist * FixedMath.sin(arrowX - 2048)) >> 12);
		camY = Car.cameraHeight + player.posY;
	}

	static void updateCamera(Car lp) {
		// With segmentCount 100 and segmentIndex 99, nextSegment wraps from 100 to 0.
		int segment = lp.segmentIndex;
		int nextSegment;
		// wraps the following segment index into the track's range
		for (nextSegment = lp.segmentIndex + 1; nextSegment >= Track.segmentCount; nextSegment -= Track.segmentCount) {

		}
		for (; nextSegment < 0; nextSegment += Track.segmentCount) {

		}
		Track.prepareSegment(segment);
		if (chasing) {
			arrowX = FixedMath.lerpAngle(Track.segmentAngles[lp.segmentIndex], arrowX, 66);
			camPitch = -832;
			int x0 = Track.getSegmentX(segment);
			int y0 = Track.getSegmentZ(segment);
			int dx = Track.getSegmentX(nextSegment) - x0;
			int dy = Track.getSegmentZ(nextSegment) - y0;
			// Projects the car onto the line between the two segment points. t is the projection
			// parameter in 12-bit fixed point, so (ax, ay) is the nearest point on that line.
			int t = (((lp.posX - x0) * dx + (lp.posZ - y0) * dy) << 12)
					/ (dx * dx + dy * dy);
			int ax = x0 + ((t * dx) >> 12);
			int ay = y0 + ((t * dy) >> 12);
			int cosA = FixedMath.cos(arrowX - 1024);
			int sinA = FixedMath.sin(arrowX - 1024);
			// Signed offset of the car from (ax, ay) along the direction arrowX - 1024. The sign
			// is kept separately so the shift below uses the magnitude.
			int dist = (((cosA * (lp.posX - ax)) >> 12) + ((sinA * (lp.posZ - ay)) >> 12));
			int distSign = dist >= 0 ? 1 : -1;
			if (dist < 0) {
				dist = -dist;
			}
			int camTargetH = lp.viewY + Car.chaseHeight;
			// Camera height moves a quarter of the way to viewY + chaseHeight per call.
			camY = ((camY * 12) + (camTargetH * 4)) >> 4;
			int excessY = 0;
			if (camY > lp.viewY) {
				// The higher the camera sits above the car, the less of the sideways offset it
				// follows. With chaseHeight 600, each unit of height cancels one unit of offset.
				excessY = (600 * (camY - lp.viewY)) / Car.chaseHeight;
			}
			if (dist > excessY) {
				ax += ((distSign * cosA) * (dist - excessY)) >> 12;
				ay += ((distSign * sinA) * (dist - excessY)) >> 12;
			}
			// Camera position moves 10/16 of the way to the shifted anchor per call.
			camX = ((camX * 6) + (ax * 10)) >> 4;
			camZ = ((camZ * 6) + (ay * 10)) >> 4;
		} else if (player.crashed) {
			// Each crash branch eases arrowX 30 towards its own angle and orbits at camDist around
			// the car's view point. Only a non-kind-3 object also eases the height, 11/16 towards
			// viewY plus half cameraHeight.
			if (player.hitObject != null && player.hitObject.kind == 3) {
				int ax = lp.heading;
				arrowX = FixedMath.lerpAngle(arrowX, ax + 1024, 30);
				camX = lp.viewX + ((camDist * FixedMath.cos(arrowX - 2048)) >> 12);
				camZ = lp.viewZ + ((camDist * FixedMath.sin(arrowX - 2048)) >> 12);
			} else if (player.hitObject != null) {
				int ax = lp.heading + 1024;
				if (player.side == 2) {
					ax = lp.heading - 1024;
				}
				arrowX = FixedMath.lerpAngle(arrowX, ax, 30);
				camX = lp.viewX + ((camDist * FixedMath.cos(arrowX - 2048)) >> 12);
				camZ = lp.viewZ + ((camDist * FixedMath.sin(arrowX - 2048)) >> 12);
				camY = ((camY * 5) + ((lp.viewY + (Car.cameraHeight >> 1)) * 11)) >> 4;
			} else if (player.hitObject == null && player.hitCar != null) {
				int ax = lp.heading;
				arrowX = FixedMath.lerpAngle(arrowX, ax + 1024, 30);
				camX = lp.viewX + ((camDist * FixedMath.cos(arrowX - 2048)) >> 12);
				camZ = lp.viewZ + ((camDist * FixedMath.sin(arrowX - 2048)) >> 12);
			} else {
				// With nothing hit, the camera drifts along travelAngle at half of speed *
				// frameDelta >> 13 per call.
				int ax = lp.travelAngle;
				arrowX = FixedMath.lerpAngle(arrowX, ax, 30);
				int v = (player.speed * frameDelta >> 13) >> 1;
				camX += (v * FixedMath.cos(arrowX)) >> 12;
				camZ += (v * FixedMath.sin(arrowX)) >> 12;
			}
		} else {
			updateChaseCamera(lp);
		}
		// configIndex counts down the settle time that updateChaseCamera set in state 9, and stops
		// at 0.
		configIndex--;
		if (configIndex < 0) {
			configIndex = 0;
		}
	}

	static void updateChaseCamera(Car lp) {
		int dist = Car.cameraDistance;
		int smoothing = 27;
		// In the air the follow rate starts at 10 and ramps to 50 over riseTime in phase 1, then
		// falls back towards 10 over fallTime in phase 3. Other phases use 50.
		if (lp.airborne) {
			int speedMod = 50;
			if (lp.airPhase == 1) {
				speedMod = 10 + (40 * lp.airTimer) / lp.riseTime;
			}
			if (lp.airPhase == 3) {
				speedMod = 50 - (40 * lp.airTimer) / lp.fallTime;
			}
			int ax = FixedMath.lerpAngle(lp.angleStart, lp.angleEnd, 60);
			arrowX = FixedMath.lerpAngle(arrowX, ax, speedMod);
		} else {
			int ax = lp.travelAngle;
			// While cameraNode is crashed and active, the angle is skewed 300 towards player.side.
			// Otherwise it aims 60 of the way from angleStart to angleEnd.
			if (cameraNode.crashed && cameraNode.active
					&& (cameraNode.hitObject == null || cameraNode.hitObject.kind == 1)) {
				if (player.side == 4) {
					ax = FixedMath.addAngle(ax, 300);
				} else if (player.side == 2) {
					ax = FixedMath.subAngle(ax, 300);
				}
			} else {
				ax = FixedMath.lerpAngle(lp.angleStart, lp.angleEnd, 60);
			}
			if (lp.fastFollow) {
				arrowX = FixedMath.lerpAngle(ax, arrowX, 90);
			} else {
				arrowX = FixedMath.lerpAngle(ax, arrowX, 66);
			}
		}
		// Distance choice in priority order: a crash gives 7/4 cameraDistance with smoothing 5; a
		// crashState 2 or an opponent within -2..+1 of trackProgress gives 5/4 with smoothing 30;
		// speed over 536 without flag 8 gives farDistance.
		if (cameraNode.crashed
				&& cameraNode.active
				&& (cameraNode.hitObject == null || cameraNode.hitObject.kind == 1)) {
			dist = (Car.cameraDistance * 7) >> 2;
			smoothing = 5;
		} else if (((!cameraNode.crashed) && cameraNode.active && cameraNode.crashState == 2)
				|| ((!opponentCarC.crashed) && opponentCarC.active
						&& opponentCarC.trackProgress >= player.trackProgress - 2
						&& opponentCarC.trackProgress <= player.trackProgress + 1)) {
			dist = (Car.cameraDistance * 5) >> 2;
			smoothing = 30;
		} else if ((lp.speed > 536) && !lp.hasFlag(8)) {
			dist = Car.farDistance;
		}
		// Keeps smoothing/32 of the old distance. With smoothing 5 and camDist 100 easing to 200,
		// one call gives (500 + 5400) >> 5 = 184.
		camDist = ((camDist * smoothing) + (dist * (32 - smoothing))) >> 5;
		camX = lp.viewX + ((camDist * FixedMath.cos(arrowX - 2048)) >> 12);
		camZ = lp.viewZ + ((camDist * FixedMath.sin(arrowX - 2048)) >> 12);
		int rx = camLag;
		int rz = 0;
		angleStep = 0;
		cursorY2 = 0;
		if (configIndex > 0) {
			// angleStep shrinks with the configIndex countdown, and selectedItem holds the count
			// it started from. cursorY2 is half of shakeTimer, for example 4 at shakeTimer 8. Both
			// are scaled by currentMenu.
			angleStep = (configIndex * 32) / selectedItem;
			angleStep *= currentMenu;
		}
		if (lp.shakeTimer > 0 && lp.shaking) {
			cursorY2 = (lp.shakeTimer * 10) / 20;
			cursorY2 *= currentMenu;
		}
		if (menuPhase != 1) {
			// While falling, camLag follows the roll-based offset at 1/16 per call. menuPhase 1
			// zeroes both camLag and camPitch.
			if (lp.verticalSpeed < 0 && lp.active && !lp.crashed) {
				rx = (camDist * FixedMath.sin(lp.roll - 2048)) >> 12;
				rz = FixedMath.lerpAngle(lp.roll, 0, 50);
			}
			camLag = ((camLag * 15) + rx) >> 4;
			camPitch = FixedMath.lerpAngle(camPitch, rz, 7);
		} else {
			camLag = 0;
			camPitch = 0;
		}
		int targetY = lp.viewY + Car.cameraHeight + camLag;
		int lag = 0;
		if (lp.state == 9) {
			// counts the frames the height needs to settle near the target
			int predictedY = camY;
			configIndex = 0;
			// Repeats the 13/32 easing step until the height is within 5. From 100 above the
			// target: 59, 35, 20, 11, 6, 3. That is seven passes, so configIndex and selectedItem
			// end at 8.
			do {
				configIndex++;
				int diff = predictedY - targetY;
				if (diff < 0) {
					diff = -diff;
				}
				if (diff < 5) {
					selectedItem = ++configIndex;
					break;
				}
				predictedY = ((predictedY * 19) + (targetY * 13)) >> 5;
			} while (true);
		}
		// Without landing or a running countdown, lag is 0 and camY snaps to targetY. Otherwise it
		// moves 13/32 of the way per call.
		if (lp.landing || configIndex > 0) {
			lag = 19;
		}
		camY = ((camY * lag) + (targetY * (32 - lag))) >> 5;
	}

	static void initCameraFollow() {
		// The angle turns from heading to heading + 1024 over 10000 ms of elapsedTime3. The
		// distance blends from the camDist already held to cameraDistance. elapsedTime3 is not
		// advanced here, so its caller must advance it.
		arrowX = FixedMath.lerpAngle(player.heading, player.heading + 1024,
				(int) elapsedTime3 * 100 / 10000);
		int distance = (int) (((10000L - elapsedTime3) * camDist) + (elapsedTime3 * Car.cameraDistance)) / 10000;
		camX = player.posX + ((distance * FixedMath.cos(arrowX - 2048)) >> 12);
		camZ = player.posZ + ((distance * FixedMath.sin(arrowX - 2048)) >> 12);
		camY = Car.cameraHeight + player.posY;
	}

}
