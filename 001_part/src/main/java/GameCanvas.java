/*
 * Runs the game as a state machine keyed by gameState: update() advances the logic of the current
 * state and render() draws it, both through a switch that swallows any exception. Text comes from
 * per-bank resources, held as one byte buffer plus an offset table and read by id. A race goes
 * chooseTrackVariant, then resetRace (which enters state 22), then repeated updateRace/drawRace
 * pairs. Those walk menuPhase through intro (0), start (1), racing (2) and finish (3), then hand
 * off to state 21. Nearly all state is in static fields shared by these methods.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Transform;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, GameConstants, PlayerListener {

	static boolean initialized = false;
	static int state;
	static final int[][] iconFrames = { { 61, 61, 30, 103 }, { 62, 62, 34, 106 }, { 63, 63, 31, 104 }, { 64, 64, 32, 105 }, { 65, 65, 33, 107 } };
	static final int[] blinkPattern = { 6, 50, 6, 20, 6, 50, 6, 50, 6, 50, 6, 50, 6, 50 };
	static final int[] menuFrames = { 30, 31, 34, 35, 36, 38 };
	static final int[] toggleValues = { 1, 0 };
	static final int[] soundIds = { 310, 314, 42, 43, 315, 316 };
	static final int[] resultSounds = { 314, 315, 316 };
	static final int[] arrowFrames = { 39, 41, 40 };
	static final int[] buttonFrames = { 42, 43, 45 };
	static final int[] buttonFramesAlt = { 42, 43, 45 };
	/**
	 * Time step per tick, added to lastTime and elapsedTime3 in updateRace.
	 */
	static int frameDelta = 0;
	static int fieldOfView;
	static int renderMode;
	/**
	 * Grows by 4 each racing tick while player.boostTimer is positive and falls by 1 otherwise,
	 * clamped to 0..targetFps; drawRace maps it onto a field of view from 60 to 80.
	 */
	static int frameCounter;
	static int targetFps = 20;
	/**
	 * Threshold for the lastTime accumulator; when lastTime reaches it, the player is respawned
	 * one segment back.
	 */
	static int maxDrawDistance = 5000;
	/**
	 * Number of flash ticks set on a respawn; drawRace hides the player on even tick counts.
	 */
	static int lodLevel = 5;
	/**
	 * Gap in elapsedTime between two decrements of damageFlashTicks.
	 */
	static int cullDistance = 250;
	/**
	 * Selects the case in both update() and render(); -1 matches no case, so nothing runs until a
	 * state is set.
	 */
	static int gameState = -1;
	/**
	 * Race sub-phase used by updateRace and drawRace: 0 intro, 1 start, 2 racing, 3 finish, 4
	 * snapshot frame.
	 */
	static int menuPhase;
	static int bestLap;
	/**
	 * Read from the chosen track: 1 gives a two-lap race from position 1 without boost; 2 ends
	 * when lapScore reaches targetCount; 3 can end on endingFlag and starts with prize money.
	 */
	static int raceMode;
	static int startPosition;
	static int lapsToFinish;
	static int trackVariant;
	static int targetCount;
	static int targetTime;
	static int targetBonus;
	static boolean endingFlag;
	static boolean boostAllowed;
	static int prizeMoney;
	static int lapScore;

	static Graphics graphics = null;
	static Graphics3D graphics3D = null;
	static Camera camera;
	static Transform cameraTransform;
	static Background background;
	static Car player;
	static Car cameraNode;
	static Car opponentCarB;
	static Car opponentCarC;
	static SceneObject hudSpriteB;
	static SceneObject bigSprite;
	static SceneObject activeSprite;
	static float scaleX;
	static float scaleY;
	static boolean isPlaying;
	static int damageFlashTicks;
	static long lastFlashTime;
	/**
	 * Accumulator that grows by frameDelta while the player is reversed and shrinks while moving
	 * forward, never below 0.
	 */
	static long lastTime;
	static long frameTime;
	static long frameTime2;
	static boolean chasing;
	static int camPitch;
	static int arrowX;
	static int camX;
	static int camZ;
	static int camY;
	static int camDist;
	static int camLag;
	static int camOffsetX;
	static int camOffsetY;
	static int camOffsetZ;
	static int angleStep;
	static int cursorY2;
	static int currentMenu = 1;
	static Image backBuffer;
	static Graphics bufferGraphics;
	static int scrollPosition;
	static long elapsedTime;
	static long pauseStartTime;
	static long elapsedTime2;
	static long startTime;
	static long elapsedTime3;
	static Sprite titleFont;
	static Sprite menuFont;
	static Sprite bannerFont;
	static Sprite infoFont;
	static Sprite labelFont;
	static int fontHeight;
	static Sprite iconSprite;
	static Sprite arrowSprite;
	static Sprite buttonSprite;
	static Sprite panelSprite;
	static Sprite cursorSprite;
	static Sprite digitSprite;
	static boolean spritesLoaded = false;
	static Sprite smallFont;
	static Sprite footerFont;
	static Sprite hudSprite;
	static Sprite speedoSprite;
	static int menuCursor;
	static int menuTop;
	static int menuCount;
	static int menuScroll;
	static int menuSelection;
	static int dialogChoice;
	static int optionIndex;
	static int optionCount;
	static int pageIndex;
	static int pageCount;
	public static SceneCache sceneCache = null;
	public static long sceneStamp = 0L;

	static final String[] hudLabels = new String[] { "Boost:", "Smoke:", "Lights:", "SkidMarks:", "BackLights:", "GetScr:", "CountDown:", "Scale:" };

	static Sprite[] fonts = new Sprite[3];
	static Sprite loadingSprite;
	static Sprite logoSprite;
	static int loadProgress;
	static int loadStep;
	static int loadTotal;
	static int splashTimer;
	static int menuIndex;
	static boolean advanceState;
	static short[] textOffsets;
	static byte[] textData;
	/**
	 * -1 until loadText has run; afterwards it holds the loaded bank number.
	 */
	static int textBank = -1;
	static boolean needsRedraw2;
	static boolean listDirty;
	static int startHeading;
	static int startSpeed;
	static int rampProgress;
	static int screenWidth;
	static int screenHeight;
	static boolean metricUnits;
	static int lastSkidIndex = -1;
	static int iconTimer = 0;
	static int pendingKey = -1;
	static int messageFrame = 0;
	static int messageTimer = 0;
	/**
	 * Holds the section label shown last; a new label restarts countdownTimer at 30 ticks.
	 */
	static int countdownText = -1;
	static int countdownTimer = 0;
	static int cycle;
	static boolean hasSave;
	static boolean introDone;
	static int hideTimer;
	static boolean menuDirty;
	static boolean finishFlag;
	static boolean trackChosen;
	static int selectedTrack;
	static int warningTimer;
	static int flashTimer;
	static int currentTimeMs;
	static long lastTickTime;
	static int dialogState;
	static byte fadeSpeed;
	static long fadeStartTime;
	static int bandHeight;
	static int clipHeight;
	static boolean firstPickDone = false;
	static int keyState;
	static SceneObject[] stages;
	static int stageIndex;
	static int lastCheckpoint;
	static int[][] stageParams;
	static byte[][] stageUnlocks;
	static byte[][] unlockTypes;
	static byte[][] unlockValues;
	static int unlockType;
	static int unlockValue;
	static int distanceLimit;
	static int bonusCollected;
	static int bonusMissed;
	static int bonusStreak;
	static int bonusTotal;
	static int scrollOffset = 0;
	static boolean finished = false;
	static boolean controlsVisible = true;
	static ModelSequence carModel = null;
	public static int countdownFrames = -1;
	public static int countdownMax = -1;
	/**
	 * Per-race counters, all zeroed by resetRace; slot 14 is credited 30000 at the start of mode
	 * 3.
	 */
	static int[] bonusTimers = new int[23];
	static int bonusType = -1;
	/**
	 * Set at the end of a menuPhase 4 frame; the next drawRace consumes it.
	 */
	static boolean snapshotPending;
	static Image cornerImage;
	static int bannerTimer;
	public static int hudCamA;
	public static int hudCamB;
	public static int hudCamC;
	public static int hudCamD;
	public static int hudCamE;
	public static int hudCamF;
	public static int cameraScale;
	public static int hudCamG;
	public static int hudCamH;
	public static int hudCamI;
	public static int projW;
	public static int projH;
	public static int screenWidth2;
	public static int screenHeight2;
	public static boolean hasBonus;
	public static int finishCountdown = 0;
	static int activeSpriteIndex;

	/**
	 * 加载指定编号的文本资源：数据块与偏移表
	 */
	static void loadText(int bank) {
		int pos = 0;
		// Bank 0 maps to resource name /TEXT_1, bank 1 to /TEXT_2, and so on.
		openResource(new StringBuffer().append("/TEXT_").append(bank + 1).toString(), true);
		textOffsets = null;
		textData = null;
		textBank = bank;
		// Resource entry 0 holds the raw UTF-8 text of all strings, copied into an array owned
		// here.
		byte[] data = readResource(0, false);
		int length = data.length;
		textData = new byte[length];
		System.arraycopy(data, 0, textData, 0, length);
		byte[] index = readResource(1, false);
		// Entry 1 starts with a little-endian 16-bit count; for example bytes 0x05, 0x00 give 5.
		int count = (index[pos++] & 0xff) + ((index[pos++] & 0xff) << 8);
		textOffsets = new short[count];
		// Only count-1 offsets are read from the file. The last slot is set to the total length
		// below, so every string, the last included, has an end offset.
		for (int n = 0; n < count - 1; n++) {
			textOffsets[n] = (short) ((index[pos++] & 0xff) + ((index[pos++] & 0xff) << 8));
		}
		// Offsets are kept in shorts and read back with & 0xffff, so values up to 65535 survive
		// the cast.
		textOffsets[count - 1] = (short) length;
	}

	/**
	 * 按编号取出 UTF-8 文本，出错时返回占位字符
	 */
	public static String getText(int id) {
		try {
			// String id spans offsets[id-1] up to offsets[id], minus one trailing byte. Example:
			// offsets 0 and 6 give bytes 0..4, five bytes. Valid ids run from 1 to count-1.
			return new String(textData, textOffsets[id - 1] & 0xffff, (textOffsets[id] & 0xffff) - (textOffsets[id - 1] & 0xffff) - 1, "UTF-8");
		} catch (Exception e) {
			// Any failure returns this fixed one-character fallback: an id of 0 or past the table,
			// or a call before any bank is loaded.
			return "\u5426";
		}
	}

	/**
	 * 按当前状态绘制画面
	 */
	void render(Graphics gfx) {
		try {
			// Counts paint calls, unlike startTime, which counts update ticks.
			elapsedTime2++;
			graphics = gfx;
			// While hideTimer runs down, both redraw flags are forced on each frame. State 1
			// freezes the countdown.
			if ((hideTimer > 0) && (gameState != 1)) {
				hideTimer--;
				needsRedraw2 = true;
				listDirty = true;
			}
			// States 0, 24 and 29 draw nothing, and states 23 and 25 share one painter.
			switch (gameState) {
			case 0:
				break;
			case 1:
				paintTransition();
				break;
			case 2:
				enterLoadingState();
				break;
			case 3:
				enterExitState();
				break;
			case 4:
				updateMenu();
				break;
			case 5:
				updateGame();
				break;
			case 6:
				drawFrame();
				break;
			case 7:
				paintProgress();
				break;
			case 8:
				refreshScreen();
				break;
			case 9:
				drawLoading();
				break;
			case 10:
				drawPause();
				break;
			case 11:
				restartGame();
				break;
			case 12:
				paintSelect();
				break;
			case 13:
				drawCategoryMenu();
				break;
			case 15:
				paintFrame();
				break;
			case 16:
				renderFrame();
				break;
			case 18:
				drawEnding();
				break;
			case 19:
				drawMainMenu();
				break;
			case 20:
				startMenuTransition();
				break;
			case 21:
				openScreen();
				break;
			case 22:
				drawRace();
				break;
			case 23:
			case 25:
				advance();
				break;
			case 26:
				drawBackdropScreen();
				break;
			case 27:
				drawTitleScreen();
				break;
			case 28:
				clearScreen();
				break;
			case 30:
				clearOverlay();
				break;
			case 31:
				openSubScreen(133);
				break;
			case 32:
				openSubScreen(134);
				break;
			case 100:
				paintFrameTick();
				break;
			case 24:
			case 29:
			default:
				break;
			}
			// Painters reach the canvas only through the static graphics field, which is cleared
			// after a normal pass. An exception skips this line and leaves it set.
			graphics = null;
		} catch (Exception e) {
		}
	}

	/**
	 * 按 alpha（0..256）混合两种颜色，结果为不透明色
	 */
	static final int blendColor(int color1, int color2, int alpha) {
		// Starts on the red byte; each pass shifts down to green, then blue, and the loop ends
		// when the mask reaches 0.
		int mask = 16711680;
		// The alpha byte is preset to all ones, so the result is always opaque, whatever alpha the
		// inputs carry.
		int result = -16777216;
		if (alpha <= 0) {
			return color2;
		}
		if (alpha >= 256) {
			return color1;
		}
		while (mask > 0) {
			// Example: red 0xFF0000 blended with 0 at alpha 128 gives 0x7F800000 >> 8 = 0x7F8000,
			// masked to 0x7F0000. The red sum can pass Integer.MAX_VALUE, but the arithmetic shift
			// plus the mask still keep the correct byte.
			result |= ((color1 & mask) * alpha + (color2 & mask) * (256 - alpha) >> 8) & mask;
			mask >>= 8;
		}
		return result;
	}

	/**
	 * 按当前状态更新逻辑
	 */
	void update() {
		try {
			switch (gameState) {
			case 0:
				loadResources2();
				// Once resources are loaded, state 0 moves straight on to state 1 and restarts the
				// tick count.
				setCurrentValue(1);
				startTime = 0L;
				break;
			case 1:
				updateTransition();
				break;
			case 2:
				enterState();
				break;
			case 3:
				advanceState = true;
				// Runs one loading step per tick. When initState reports completion, music starts,
				// a fade begins and the game goes to state 6. menuIndex moves on only if
				// advanceState is still true after initState returns.
				if (initState(menuIndex)) {
					playMidi(0, 1);
					dialogState = 0;
					fadeSpeed = 2;
					fadeStartTime = System.currentTimeMillis();
					setCurrentValue(6);
				}
				if (advanceState) {
					menuIndex++;
				}
				break;
			case 4:
				handleSelection();
				break;
			case 5:
				handleInput2();
				break;
			case 6:
				startFlash();
				break;
			case 7:
				handleAction();
				updateKeyCombo();
				break;
			case 8:
				handleMenuSelect();
				break;
			case 9:
				updateLoadingScreen();
				break;
			case 10:
				updateTimers();
				break;
			case 11:
				handleSelect();
				break;
			case 12:
				handleSelectInput();
				break;
			case 13:
				handleCategoryInput();
				break;
			case 15:
				handleMenuKeys();
				break;
			case 16:
				renderFrameState();
				break;
			case 18:
				updateEnding();
				break;
			case 19:
				handleInput();
				break;
			case 20:
				updateState();
				break;
			case 21:
				updateLoading();
				break;
			case 22:
				updateRace();
				break;
			case 23:
				handleKeys();
				break;
			case 25:
				closeRaceMenu();
				break;
			case 26:
				updateGame2();
				break;
			case 27:
				updateLoading2();
				break;
			case 28:
				runStateMachine();
				break;
			case 30:
				toggleMenu();
				break;
			case 31:
				updateSpecial();
				break;
			case 32:
				updateSpecial();
				break;
			case 100:
				onFrameTick();
				break;
			case 24:
			case 29:
			default:
				break;
			}
		} catch (Exception e) {
		}
		// Runs after the switch, even when a handler threw, so startTime counts every tick.
		startTime++;
	}

	static void chooseTrackVariant() {
		// Index of the last point of the current stage route.
		lastCheckpoint = stages[stageIndex].track.route.pointCount - 1;
		trackChosen = true;
		int variantCount = 0;

		// Flags which of the 7 variants pass meetsTrackCost; the random pick is made only among
		// flagged slots.
		int[] pickedIndex = new int[7];
		for (int i = 0; i < 7; i++) {
			if (meetsTrackCost(i, 0)) {
				pickedIndex[i] = 1;
				variantCount++;
			} else {
				pickedIndex[i] = 0;
			}
		}
		MathUtil.setSeed((int) System.currentTimeMillis());
		// Gives a 1-based rank among the eligible variants. At least one variant must qualify,
		// since a count of 0 makes the modulo throw ArithmeticException.
		int target = (MathUtil.nextInt() % variantCount) + 1;
		int matches = 0;
		int selected = 0;
		// Scans for the target-th flagged slot and stops one past it. Example: flags 0,1,1 with
		// target 2 leave matches at 3, so selectedTrack becomes 2.
		while (target > 0) {
			if (pickedIndex[matches] == 1) {
				target--;
			}
			matches++;
		}
		selected = matches;
		// The very first pick ignores the random result, saves a record and always uses track 0.
		if (firstPickDone) {
			selectedTrack = (byte) (selected - 1);
		} else {
			firstPickDone = true;

			syncSaveRecord(true);

			selectedTrack = 0;
		}
		// Row 0 of the chosen track supplies the race mode (slot 5) and variant (slot 4), plus
		// target count, time and bonus (slots 11, 10, 9) for modes 2 and 4.
		raceMode = posX[selectedTrack][0][5];
		if (raceMode == 2 || raceMode == 4) {
			targetCount = posX[selectedTrack][0][11];
			targetTime = posX[selectedTrack][0][10];
			targetBonus = posX[selectedTrack][0][9];
		}
		trackVariant = posX[selectedTrack][0][4];
		bonusCollected = bonusMissed = bonusStreak = bonusTotal = 0;
		distanceLimit = stageParams[stageIndex][5];
		if (!metricUnits) {
			// 公里换算为英里
			distanceLimit = (distanceLimit * 1000) / 1609;
		}
		// Slot 1 holds the unlock count, and its last entry is used. A count of 0 leaves both
		// unlock values at -1.
		int count = stageUnlocks[stageIndex][1];
		count--;
		if (count >= 0) {
			unlockType = unlockTypes[stageIndex][count];
			unlockValue = unlockValues[stageIndex][count];
		} else {
			unlockType = -1;
			unlockValue = -1;
		}
	}

	static void resetRace() {
		resetInput(0);
		// Mode 1 runs two laps from position 1 with boost off; every other mode runs three laps
		// from position 7 and leaves boostAllowed as it was.
		if (raceMode == 1) {
			startPosition = 1;
			lapsToFinish = 2;
			boostAllowed = false;
		} else {
			startPosition = 7;
			lapsToFinish = 3;
		}
		Track.setMode(2);
		player.initRace();

		// Stores four trail slots, or two when the player car has a ramp.
		int num = 4;
		if (player.hasRamp) {
			num = 2;
		}
		for (int i = 0; i < num; i++) {
			player.storeTrail(i);
		}

		cameraNode.initRace();
		opponentCarB.initRace();
		opponentCarC.initRace();

		// Entering state 22 routes the following ticks to updateRace and drawRace; the resets
		// below happen after the switch.
		setCurrentValue(22);

		menuPhase = 0;
		elapsedTime3 = 0;
		startTime = 0;
		lastSkidIndex = -1;
		iconTimer = 0;
		countdownText = -1;
		countdownTimer = 0;
		chasing = false;
		camPitch = 0;
		menuDirty = false;
		finishFlag = false;
		lastTickTime = 0;
		hasSave = false;
		introDone = false;
		prizeMoney = 0;
		for (int i = 0; i < bonusTimers.length; i++) {
			bonusTimers[i] = 0;
		}
		pauseStartTime = 0;
		lapScore = 0;
		endingFlag = false;
		// Mode 3 starts with 30000 prize money and credits the same amount to bonus slot 14.
		if (raceMode == 3) {
			prizeMoney = 30000;
			bonusTimers[14] = bonusTimers[14] + 30000;
		}
		snapshotPending = false;
		bannerTimer = 0;
		finishCountdown = 0;
		hasBonus = false;
		warningTimer = flashTimer = 0;
		currentTimeMs = 0;
		resetSoundQueue();
		isPlaying = false;
		frameTime2 = frameTime = 0L;
		MathUtil.setSeed((int) System.currentTimeMillis());
		// Starts below zero; updateRace clamps it to 0 on the first racing tick.
		messageTimer = -1;
		iconTimer = 0;
		pendingKey = 0;
		// Resets the field of view so drawRace starts from the base 60 degrees.
		setupPerspective(60);
		frameCounter = 0;
		damageFlashTicks = 0;
		bestLap = 0;
	}

	static void updateRace() {
		// Phase length in elapsedTime3 units. The finish phase lasts 2 of these plus 3000, 13000
		// in all.
		int elapsedTimeChunk = 5000;

		switch (menuPhase) {
		case 0:
			scrollOffset = 0;
			if (isSoundPlaying()) {
				closePlayer();
			}
			updateCameraFromTrack();
			// The intro holds until elapsedTime3 reaches the chunk or one of the masked keys is
			// down.
			if (elapsedTime3 < elapsedTimeChunk && (keyState & 0xC020) == 0) {
				break;
			}
			startTime = 0;
			arrowX = player.heading;
			camDist = Car.baseCameraDistance;
			elapsedTime3 = 0;
			playMidi(0 + cycle, 0);
			// Places the start camera along the player heading at 700-camDist units ahead, using
			// 12-bit fixed-point cos/sin. It is then shifted by a 1000-unit offset rotated to
			// heading-1024, and set 450 above the player. Example: camDist 200 gives 500 units
			// ahead.
			int nextCamTemp = player.posX + ((700 - camDist) * MathUtil.cos(arrowX) >> 12);
			int nextCamTemp2 = player.posY + ((700 - camDist) * MathUtil.sin(arrowX) >> 12);
			int nextCamTemp3 = arrowX - 1024;
			nextCamTemp += (MathUtil.cos(nextCamTemp3) * 1000 >> 12) - (MathUtil.sin(nextCamTemp3) * 1000 >> 12);
			nextCamTemp2 += (MathUtil.sin(nextCamTemp3) * 1000 >> 12) + (MathUtil.cos(nextCamTemp3) * 1000 >> 12);
			int camHeight = player.posZ + 450;
			initRace(arrowX, nextCamTemp, nextCamTemp2, camHeight);
			updateCars();
			menuPhase = 1;
			lastSkidIndex = -1;
			iconTimer = 0;
			// Seeds the label with the current section, so the change check in phase 2 does not
			// fire on the first racing tick.
			countdownText = Track.sectionLabels[Track.currentSection];
			countdownTimer = 0;
			break;
		case 1:
			// Waits for finished; then the player is released and racing begins with a fresh phase
			// timer.
			if (finished) {
				player.startLocked = false;

				menuPhase = 2;
				camLag = 0;
				camPitch = 0;
				elapsedTime3 = 0;
				updateBoost();
			}
			updateCars();
			updateCountdown();
			break;
		case 2:
			// Opponents and cameraNode step before the player, so the player reacts to their
			// positions for this tick.
			updateObjects();
			applyInput();
			opponentCarB.update();
			opponentCarB.updateMotion();
			opponentCarB.updateVisuals();
			opponentCarC.update();
			opponentCarC.updateMotion();
			opponentCarC.updateVisuals();
			cameraNode.update();
			cameraNode.updateMotion();
			cameraNode.updateVisuals();

			player.updateTrackState();
			player.update();
			player.updateMotion();
			player.updateVisuals();
			// Moving backwards fills lastTime and moving forward drains it. When it reaches
			// maxDrawDistance, the player respawns one segment back with the same side, flashes
			// for lodLevel ticks and both opponents are switched off.
			if (player.active && (!player.destroyed) && player.speed > 0) {
				if (player.reversed) {
					lastTime += frameDelta;
				} else {
					lastTime -= frameDelta;
				}
				if (lastTime >= maxDrawDistance) {
					damageFlashTicks = lodLevel;
					lastFlashTime = elapsedTime;
					int tmpSide = player.playerSide;
					player.spawnOnTrack(player.segmentIndex - 1);
					player.playerSide = tmpSide;
					opponentCarC.active = false;
					opponentCarB.active = false;

				}
				if (lastTime < 0) {
					lastTime = 0;
				}
			}
			if (player.lifeTime <= 0) {
				updatePanel();
				if (chasing) {
					camPitch = 0;
				}
				chasing = false;
			}
			updateRaceFlow();
			// The race ends when the player is intact and has run enough laps, or mode 3 has set
			// endingFlag, or mode 2 has reached targetCount. The heading and speed saved here
			// drive the slowdown in phase 3.
			if ((!player.destroyed) && (player.lapCounter >= lapsToFinish || (raceMode == 3 && endingFlag) || (raceMode == 2 && lapScore >= targetCount))) {
				if (raceMode == 3 && endingFlag) {
					player.playerSide = 0;
				}
				menuPhase = 3;
				elapsedTime3 = 0;
				startHeading = player.targetHeading;
				startSpeed = player.speed;
				rampProgress = 0;
				iconTimer = 0;
				updatePanel();
				checkRaceResult();
				cameraNode.active = false;
				opponentCarC.active = false;
				opponentCarB.active = false;
			}
			if (countdownText != Track.sectionLabels[Track.currentSection]) {
				countdownTimer = 30;
				countdownText = Track.sectionLabels[Track.currentSection];
			}
			countdownTimer--;
			if (countdownTimer < 0) {
				countdownTimer = 0;
			}

			// At most one award every 1000 elapsedTime units while the segment index is 3 or more:
			// bonus 15 at index 4 and above, otherwise 14, plus 18 when drifting.
			if ((!player.destroyed) && (player.currentSegmentIdx >= 3) && ((elapsedTime - pauseStartTime) > 1000)) {
				pauseStartTime = elapsedTime;
				if (player.currentSegmentIdx >= 4) {
					awardBonus(15);
				} else {
					awardBonus(14);
				}
				if (player.drifting) {
					awardBonus(18);
				}
			}
			break;
		case 3:
			if (chasing) {
				camPitch = 0;
			}
			chasing = false;
			elapsedTime3 += frameDelta;
			if (elapsedTime3 <= elapsedTimeChunk * 2) {
				updateBoostFade();
			}
			// Slows the car linearly over 3500 units of rampProgress while turning its heading 715
			// further. Example: startSpeed 2000 at progress 1750 gives 1000. Below speed 1135 it
			// snaps to 0 and ends the ramp.
			rampProgress += player.stepAmount;
			if (rampProgress < 3500) {
				player.clearFlag(-1);
				player.setFlag(8);
				if (player.speed > 1135) {
					player.setSpeed(startSpeed * (3500 - rampProgress) / 3500);
					player.targetHeading = MathUtil.lerp(startHeading, startHeading + 715, (rampProgress * 100) / 3500);
				} else {
					player.setSpeed(0);
					rampProgress = 3500;
					player.steerHeading = startHeading + 715;
				}
				player.update();
				player.updateMotion();
				player.updateVisuals();
			} else {
				player.clearFlag(-1);
				player.setSpeed(0);
				player.update();
				player.updateMotion();
				player.updateVisuals();
			}
			// After 13000 units of elapsedTime3 the finish ends and the game moves to state 21.
			if (elapsedTime3 > elapsedTimeChunk * 2 + 3000) {
				if (isSoundPlaying()) {
					closePlayer();
				}
				setCurrentValue(21);
			}
			break;
		}
		// HUD timers that tick only in phases 1, 2 and 4.
		if (menuPhase == 2 || menuPhase == 1 || menuPhase == 4) {
			Car vehicle = null;
			vehicle = player;
			if (controlsVisible && finished) {
				updateFinish();
			}
			updateCamera(vehicle);
			if (raceMode != 3) {
				updateBanner();
			}
			iconTimer--;
			if (iconTimer < 0) {
				iconTimer = 0;
			}
			messageTimer--;
			if (messageTimer < 0) {
				messageTimer = 0;
			}
			// The message slides in by a fifth of half the screen width per tick, capped at half
			// the width, and slides out by a third per tick without a cap once the timer drops
			// below 10. Example: width 240 gives steps of 24 up to 120, then 40.
			if (messageTimer > 10 && messageFrame < screenWidth >> 1) {
				messageFrame += (screenWidth >> 1) / 5;
				if (messageFrame > screenWidth >> 1) {
					messageFrame = screenWidth >> 1;
				}
			}
			if (messageTimer < 10) {
				messageFrame += (screenWidth >> 1) / 3;
			}

			pendingKey--;
			if (pendingKey < 0) {
				pendingKey = 0;
			}
			if (player.boostTimer > 0) {
				frameCounter += 4;
			} else {
				frameCounter--;
			}
			if (frameCounter < 0) {
				frameCounter = 0;
			}
			if (frameCounter > targetFps) {
				frameCounter = targetFps;
			}
		}
		// This key bit opens the state 23 menu from any phase.
		if ((keyState & 0x8000) != 0) {
			openMenu(23, 0);
		}
	}

	/**
	 * 绘制比赛画面；menuPhase 为 4 时先画到截图缓冲
	 */
	static void drawRace() {
		Graphics savedGraphics = graphics;
		// Flips sign every frame, starting from 1.
		currentMenu *= -1;
		if (chasing) {
			if (fieldOfView != 60) {
				setupPerspective(60);
			}
			drawMenuItem(arrowX, camPitch, 0, camX, camZ, camY);
		} else {
			// Maps the clamped frameCounter onto the field of view: 10 of 20 gives 70. The else
			// branch runs only if frameCounter leaves 0..targetFps.
			if (frameCounter >= 0 && frameCounter <= targetFps) {
				setupPerspective((frameCounter * 20) / targetFps + 60);
			} else {
				if (frameCounter == 0 && fieldOfView != 60) {
					setupPerspective(60);
				}
				if (frameCounter == targetFps && fieldOfView != 80) {
					setupPerspective(80);
				}
			}
			drawMenuItem(arrowX, MathUtil.addAngles(MathUtil.wrapAngle(camPitch), MathUtil.wrapAngle(angleStep)), 0, camX, camZ, camY + cursorY2);
		}
		applyCameraRotation(camPitch);
		// Runs on the frame after a snapshot: it greys cornerImage, starts the banner and returns
		// to racing.
		if (snapshotPending) {
			grayscaleImage(cornerImage, 4096);
			bannerTimer = 16384;
			menuPhase = 2;
			snapshotPending = false;
		}
		// In phase 4 the screen is cleared to white and drawing is redirected into cornerImage.
		// The offset aligns the image with the bottom centre of the 3D band.
		if (menuPhase == 4) {
			graphics.setColor(16777215);
			graphics.setClip(0, 0, screenWidth, screenHeight);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			graphics = cornerImage.getGraphics();
			graphics.translate(-((screenWidth >> 1) - (cornerImage.getWidth() >> 1)), -(bandHeight + clipHeight + (-cornerImage.getHeight())));
		}
		Track.updateSky(arrowX);
		// The lateBackground setting moves the background pass after the band clear instead of
		// before it.
		if (!Settings.lateBackground) {
			Track.drawBackground(graphics, graphics3D, arrowX, camY, false);
		}
		if (menuPhase == 4) {
			graphics.translate((screenWidth >> 1) - (cornerImage.getWidth() >> 1), bandHeight + clipHeight + (-cornerImage.getHeight()));
			graphics.setClip(0, 0, cornerImage.getWidth(), cornerImage.getHeight());
			graphics3D.bindTarget(graphics, true, 0);
			graphics3D.setViewport(-((screenWidth >> 1) - (cornerImage.getWidth() >> 1)), -(clipHeight + (-cornerImage.getHeight())), screenWidth, clipHeight);
			graphics3D.clear(background);
		} else {
			clearScreenBand(Track.skyColor);
		}
		if (Settings.lateBackground) {
			Track.drawBackground(graphics, graphics3D, arrowX, camY, true);
		}
		Track.beginRender();
		Track.renderLayer(graphics3D, 0);

		if (raceMode != 3) {
			renderScene();
		}
		Track.renderLayer(graphics3D, 1);

		int shadowR = 0;
		int shadowG = 0;
		int shadowAlpha = 153;

		// Flash brightness fades by 30 per frame down to 0.
		Track.flashLevel -= 30;

		if (Track.flashLevel < 0) {
			Track.flashLevel = 0;
		}

		// In the chase view all cars are drawn 100 higher; these saved heights are restored after
		// the car passes.
		final int s2 = player.posZ;
		final int s3 = player.groundY;
		final int s4 = cameraNode.posZ;
		final int s5 = opponentCarB.posZ;
		final int s6 = opponentCarC.posZ;
		if (chasing) {
			player.posZ += 100;
			player.groundY += 100;
			cameraNode.posZ += 100;
			opponentCarB.posZ += 100;
			opponentCarC.posZ += 100;
		}
		// 受损闪烁期间隔帧隐藏玩家车辆
		if (!(damageFlashTicks > 0 && (damageFlashTicks & 1) != 1) || (gameState != 22)) {
			activeSprite.drawShadow(graphics3D, player.posX, player.posY, player.groundY, player.heading, player.tilt, shadowR, shadowG, scaleX, scaleY, 1f, 0x30303 | (shadowAlpha << 24));
		}
		if (Settings.opponentShadows) {
			if (opponentCarB.active) {
				activeSprite.drawShadow(graphics3D, opponentCarB.posX, opponentCarB.posY, opponentCarB.posZ, opponentCarB.heading, opponentCarB.roll, shadowR, shadowG, scaleX, scaleY, 1f, 0x30303 | (shadowAlpha << 24));
			}
			if (opponentCarC.active) {
				activeSprite.drawShadow(graphics3D, opponentCarC.posX, opponentCarC.posY, opponentCarC.posZ, opponentCarC.heading, opponentCarC.roll, shadowR, shadowG, scaleX, scaleY, 1f, 0x30303 | (shadowAlpha << 24));
			}
			if (cameraNode.active) {
				activeSprite.drawShadow(graphics3D, cameraNode.posX, cameraNode.posY, cameraNode.groundY, cameraNode.heading, cameraNode.tilt, shadowR, shadowG, scaleX, scaleY, 1f, 0x30303 | (shadowAlpha << 24));
			}
		}
		player.drawTrail(graphics3D);

		opponentCarB.drawAll(graphics3D);
		opponentCarC.drawAll(graphics3D);
		cameraNode.drawAll(graphics3D);
		// During a damage flash the player is hidden on even tick counts, and only in state 22.
		if (!(damageFlashTicks > 0 && (damageFlashTicks & 1) != 1) || (gameState != 22)) {
			player.drawAll(graphics3D);
		}
		if (!(damageFlashTicks > 0 && (damageFlashTicks & 1) != 1) || (gameState != 22)) {
			if (raceMode == 3) {
				player.drawHighlights(graphics3D);
			} else {
				opponentCarC.drawHighlights(graphics3D);
			}
		}
		// The flash counter falls by one each time more than cullDistance elapsedTime units have
		// passed.
		if ((elapsedTime - lastFlashTime > cullDistance)) {
			lastFlashTime = elapsedTime;
			damageFlashTicks--;
			if (damageFlashTicks < 0) {
				damageFlashTicks = 0;
			}
		}
		player.posZ = s2;
		player.groundY = s3;
		cameraNode.posZ = s4;
		opponentCarB.posZ = s5;
		opponentCarC.posZ = s6;
		if (Settings.effectsEnabled) {
			if (menuPhase == 1 || (controlsVisible && menuPhase == 2)) {
				drawCars(graphics3D);
			}
			if ((menuPhase == 3) && (elapsedTime3 > 10000) && (bonusType >= 0)) {
				carModel.transform.setIdentity();
				// Places the model 500 units ahead of the camera and 50 above it, scaled into
				// world units. bonusType 0..2 picks sequence 2-bonusType.
				carModel.transform.postTranslate((camX + (500 * MathUtil.cos(arrowX) >> 12)) / Settings.worldScale, (camZ + (500 * MathUtil.sin(arrowX) >> 12)) / Settings.worldScale, (camY + 50) / Settings.worldScale);
				carModel.transform.postRotate((arrowX - 2048) / 11.37f, 0.0f, 0.0f, 1.0f);
				if (bonusType <= 2) {
					carModel.renderSequence(graphics3D, 0, 2 - bonusType);
				}
			}
		}
		releaseRenderTarget();
		if (Settings.effectsEnabled) {
		}
		// Restores the normal band viewport and re-applies the image offset for the 2D overlays of
		// the snapshot.
		if (menuPhase == 4) {
			graphics3D.setViewport(0, bandHeight, screenWidth, clipHeight);
			graphics.translate(-((screenWidth >> 1) - (cornerImage.getWidth() >> 1)), -(bandHeight + clipHeight + (-cornerImage.getHeight())));
		}
		if (!chasing) {
			if (countdownFrames > 0 && countdownMax > 0) {
				if (Settings.touchEffect) {
					drawTouchEffect(graphics, 0 + (screenWidth >> 1), bandHeight + (clipHeight >> 1), 0);
				}
			}
		}

		if (Settings.showHints && (activeSpriteIndex >= 0)) {
			int sty = scrollOffset + fonts[activeSpriteIndex].getFrameHeight(0);
			if ((sty > 0) && (menuPhase == 1 || menuPhase == 0 || (menuPhase == 2 && controlsVisible))) {
				fonts[activeSpriteIndex].drawGroup(graphics, 0, scrollOffset, bandHeight + clipHeight - fonts[activeSpriteIndex].getFrameHeight(0), 0);
			}
		}
		if (Settings.wheelParticles) {
			for (int i = 0; i < (player.hasRamp ? 1 : 2); i++) {
				player.wheelParticlesB[i].render((Graphics3D) null);// 绘制粒子效果
			}
		}
		if ((menuPhase != 1) && (menuPhase != 0) && (!cameraNode.destroyed) && (cameraNode.active) && (!controlsVisible)) {
			// Projects a point 250 above cameraNode to screen space; the label is drawn at
			// projectedX/projectedY from the band centre.
			MathUtil.project(hudCamA, projW, projH, screenWidth2, screenHeight2, hudCamB, hudCamC, hudCamD, hudCamG, hudCamH, hudCamI, hudCamE, hudCamF, cameraScale, camX, camZ, camY, cameraNode.posX, cameraNode.posY,
					cameraNode.posZ + 250);
			if (raceMode == 3) {
				int hint = 0;
				// Mode 3 shows hint 1 when either car is on side 0; other modes pick the label by
				// cameraNode side.
				if ((player.playerSide == 0) || (cameraNode.playerSide == 0)) {
					hint = 1;
				}
				footerFont.drawGroup(graphics, hint, (screenWidth >> 1) + MathUtil.projectedX, bandHeight + (clipHeight >> 1) - MathUtil.projectedY, 0);
			} else {
				smallFont.drawGroup(graphics, cameraNode.playerSide, (screenWidth >> 1) + MathUtil.projectedX, bandHeight + (clipHeight >> 1) - MathUtil.projectedY, 0);
			}
		}
		if ((menuPhase == 3) && (elapsedTime3 > 10000)) {
			drawBackdrop();
		}
		if (!menuDirty) {
			drawOverlay();
		}
		// Adds the speed and unit text (id 76 for metric, 77 otherwise) to the snapshot. It then
		// restores the screen Graphics and flags the snapshot for the next frame.
		if (menuPhase == 4) {
			graphics.translate((screenWidth >> 1) - (cornerImage.getWidth() >> 1), bandHeight + clipHeight + (-cornerImage.getHeight()));
			bannerFont.setPalette(0);
			bannerFont.drawStringOption(graphics, "" + (player.displaySpeed) + " " + (getText(metricUnits ? 76 : 77)), 0, 0, 20, 16777215, true);

			graphics = savedGraphics;
			snapshotPending = true;
		}
	}

}
