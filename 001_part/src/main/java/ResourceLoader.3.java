/*
 * Holds the game's shared static state on a Canvas and drives three jobs from it: key input, race
 * loading and unloading, and camera setup. Key callbacks gather bits into pending masks. Once per
 * frame, pollInput turns these into heldKeys, keyState (new presses) and keyBits2 (held keys), and
 * handlePlayerInput maps those onto the player's input bits. updateState and updateLoading each
 * run one numbered step per call through menuIndex, so loading spreads over many frames and each
 * step relies on the earlier ones, such as an archive opened earlier or data read before it is
 * freed. setupPerspective fills the projection values that applyCameraRotation then uses.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.media.PlayerListener;

public final class ResourceLoader extends Canvas implements Runnable, Offsets, PlayerListener {

	static boolean boostActive = false;
	static int state;

	static final int[][] carSpriteIds = {
		{0x3d, 0x3d, 0x1e, 0x67},
		{0x3e, 0x3e, 0x22, 0x6a},
		{0x3f, 0x3f, 0x1f, 0x68},
		{0x40, 0x40, 0x20, 0x69},
		{0x41, 0x41, 0x21, 0x6b}
	};
	/**
	 * One row per track, picked by altTrack or bestTime; column 0 is the text id placed between
	 * texts 0x168 and 0x169 in the loading message.
	 */
	static final int[][] carRatings = {
		{0xb8, 0xc0, 0x34, -80, 0x13},
		{0xbc, 0xc0, 0x35, -58, 0x12},
		{0xb9, 0xc0, 0x34, -52, 0x18},
		{0xba, 0xc1, 0x35, 7, 0x0f},
		{0xbb, 0xc2, 0x35, 11, 5},
		{0xbe, 0xc4, 0x35, 36, 0x1c},
		{0xbf, 0xc5, 0x35, 67, 0x15}
	};
	/**
	 * Progress bits per track: the first loading step sets bit 0 of saveData[altTrack] for the
	 * alternate track, otherwise bit bestScore of saveData[bestTime], then syncSaveRecord(true)
	 * stores it.
	 */
	static byte[] saveData;
	/**
	 * Read in pairs per track: index trackIndex*2 gives TrackRenderer.sectorStart and the next
	 * index gives sectorEnd, so track 1 gets 6 and 20.
	 */
	static final int[] translationToSectors = {6, 50, 6, 20, 6, 50, 6, 50, 6, 50, 6, 50, 6, 50};
	/**
	 * Also paired per track, giving countdownFrames and countdownMax. Only track 0 has values
	 * (103, 27); the -1 on other tracks also keeps backgroundImage2 from loading.
	 */
	static final int[] countdownSpeed = {103, 27, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
	static final int[] menuTextIds = {314, 315, 316};
	static final int[] iconIds = {42, 43, 45};
	static final int[] altIconIds = {42, 43, 45};
	static int lastKey2 = 0;
	static int fieldOfView;
	static int viewRange;
	static int menuPhase2;
	static int targetFps = 20;
	static int maxDrawDistance = 5000;
	static int lodLevel = 5;
	static int cullDistance = 250;
	static int gameState = -1;
	static int bestLap;
	static int localBestLap;
	static int configFlags;
	static int screenMode;
	static int dialogType;
	static int raceType;
	static int pendingShift;
	static int localRaceCount;
	/**
	 * Bits as produced by mapKeyCode: 524288 for the pound key, then 2, 8, 128 and 512 for number
	 * keys 1, 3, 7 and 9.
	 */
	static final int[] actionKeyMasks = {524288, 2, 8, 128, 512};
	static Graphics graphics = null;
	static Graphics3D graphics3D = null;
	static Camera camera;
	static Background background;
	static Vehicle player;
	static Vehicle cameraNode;
	static Vehicle opponentCarB;
	static Vehicle opponentCarC;
	static MeshModel hudSpriteA;
	static MeshModel bigSprite;
	static MeshModel activeSprite;
	static float scaleX;
	static float scaleY;
	static MeshModel menuSpriteA;
	static MeshModel menuSpriteB;
	static int frameCounter;
	static int hudOffset;
	static ScrollLayer textFont;
	static ScrollLayer labelFont;
	static ScrollLayer logoSprite2;
	static boolean busy = false;
	static ScrollLayer fontSmall;
	static ScrollLayer smallFont;
	static ScrollLayer digitFont;
	static ScrollLayer bgSprites;
	static ScrollLayer bannerFont;
	static ScrollLayer buttonSprites;
	static Image backgroundImage3;
	static Image backgroundImage2;
	static int activeSpriteIndex;
	public static ParticleEmitter sceneCache = null;
	static ScrollLayer[] fonts = new ScrollLayer[3];
	/**
	 * Step counter shared by updateState and updateLoading; each call runs one case and then
	 * advances the counter unless advanceState was cleared.
	 */
	static int menuIndex;
	static boolean advanceState;
	static int screenWidth;
	static int carVariant;
	static byte[] archiveBuffer;
	static int currentMenu = 0;
	static int menuCursor = -1;
	static byte[] messageBytes;
	/**
	 * Music slot in 0..6, advanced once per race in the first loading step; it selects the sound
	 * loaded by loadSound(0 + cycle) and the one started by onStateChange.
	 */
	static int cycle;
	static boolean hasSave;
	static boolean introDone;
	static int bestTime;
	static int bestScore;
	static boolean altTrackFlag;
	static int altTrack;
	static int timerPos;
	static int dialogState;
	static byte fadeSpeed;
	static long fadeStartTime;
	/**
	 * Top of the drawing band; with clipHeight as its height, clearScreenBand fills exactly this
	 * band and setupPerspective uses clipHeight as the viewport height.
	 */
	static int bandHeight;
	static int clipHeight;
	static int trackIndex;
	static int carIndex;
	/**
	 * Number of polls during which new presses are ignored; set by resetInput and counted down by
	 * pollInput.
	 */
	static int inputLock;
	static int heldKeys;
	/**
	 * Keys that went down at the last poll but were not down at the one before.
	 */
	static int keyState;
	/**
	 * Keys held at the last poll; this is also the previous state for the next edge test.
	 */
	static int keyBits2;
	/**
	 * Presses and releases gathered by the key callbacks between polls; pollInput folds them into
	 * heldKeys.
	 */
	private static int pendingPressed, pendingReleased;
	static int activeCar;
	static int pendingA;
	static int pendingB;
	static int bonusA;
	static int bonusB;
	static int bonusC;
	static int bonusD;
	static int inTutorial;
	static Effect carModel = null;
	static ScrollLayer overlay;
	static boolean pendingPlayerAction = false;
	public static int countdownFrames = -1;
	public static int countdownMax = -1;
	static Image cornerImage;
	public static int cameraScale;
	public static int projW;
	public static int projH;
	public static int screenWidth2;
	public static int screenHeight2;
	static int resultState;

	/**
	 * Turns the held and newly pressed keys into the player's driving inputs.
	 */
	static void handlePlayerInput() {
		// Each frame rebuilds the driving bits. The masks below combine mapKeyCode bits: 0x2040 is
		// 8192 (code 4) with 64 (number key 6), and 0x1010 is 4096 (code 3) with 16 (number key
		// 4).
		player.clearInput(-133);
		// A stopped car has its motion reset and bit 4 dropped, and the steering blocks below skip
		// it.
		if (player.stopped) {
			player.resetMotion(0);
			player.clearInput(4);
		}
		// One-shot request consumed here; it sets bits 4 and 32, as a fresh start press does.
		if (pendingPlayerAction) {
			pendingPlayerAction = false;
			player.setInput(4);
			player.setInput(32);
		}
		// While reversing the two steering bits swap, so held 0x2040 gives 1 instead of 2 and
		// 0x1010 gives 2 instead of 1.
		if ((keyBits2 & 0x2040) != 0 && !player.stopped) {
			player.setInput(player.reversing ? 1 : 2);
		} else if ((keyBits2 & 0x1010) != 0 && !player.stopped) {
			player.setInput(player.reversing ? 2 : 1);
		}
		// Number keys 3 (8) and 1 (2) give the same steering bits plus 0x10, on top of any bits
		// set just above.
		if ((keyBits2 & 8) != 0 && !player.stopped) {
			player.setInput((player.reversing ? 1 : 2) | 0x10);
		} else if ((keyBits2 & 2) != 0 && !player.stopped) {
			player.setInput((player.reversing ? 2 : 1) | 0x10);
		}
		// 0x900 is 256 (number key 8) with 2048 (code 2), checked as both held and newly pressed.
		// When the car is moving forward and not stopped it sets bit 8; otherwise the inner rules
		// decide.
		if ((keyBits2 & 0x900) == 0 && (keyState & 0x900) == 0 || player.reversing || player.stopped) {
			// 0x4020 (code 5 or number key 5) while not reversing clears bit 8, sets bit 4 and
			// marks the car as no longer stopped.
			if ((keyState & 0x4020) == 0 && (keyBits2 & 0x4020) == 0 || player.reversing) {
				// Reverse starts on a fresh 0x900 press while the car is stopped and going
				// forward, or continues while 0x900 is held during reverse; both cases set bit 64.
				if ((keyState & 0x900) != 0 && player.stopped && !player.reversing
						|| (keyBits2 & 0x900) != 0 && player.reversing) {
					player.setInput(64);
					player.reversing = true;
					player.stopped = false;
				}
			} else {
				player.clearInput(8);
				player.setInput(4);
				player.stopped = false;
			}
		} else {
			player.setInput(8);
		}
		// A fresh press in 0x4424 (codes 5 and 1, number keys 5 and 2), with no 0x900 key and not
		// reversing, sets bit 4, plus 32 unless stopped; on menu 27 it also resets menuCursor to
		// 0.
		if ((keyBits2 & 0x900) == 0 && (keyState & 0x900) == 0 && (keyState & 0x4424) != 0 && !player.reversing) {
			if (currentMenu == 27) {
				menuCursor = 0;
			}
			if (player.stopped) {
				player.setInput(4);
			} else {
				player.setInput(4);
				player.setInput(32);
			}
		}
	}

	static void fillScreenRect(int x, int y, int w, int h, int color) {
		fillClipRect(graphics, x, y, w, h, color);
	}

	static void startMenuTransition() {
		drawResults(51, !altTrackFlag, true, altTrackFlag);
	}

	/**
	 * Clears clipHeight rows from bandHeight down, across the full width; the Graphics3D target
	 * stays bound afterwards.
	 */
	static void clearScreenBand(int color) {
		fillScreenRect(0, bandHeight, screenWidth, clipHeight, color);
	}

	static void releaseRenderTarget() {
		graphics3D.releaseTarget();
	}

	/**
	 * Angles use 4096 units per turn, as the conversion in setupPerspective shows, so 1024 - angle
	 * is a quarter turn off angle. Needs projW, projH, screenWidth2 and screenHeight2 from
	 * setupPerspective first.
	 */
	public static void applyCameraRotation(int angle) {
		TrigMath.computeSteering(cameraScale, projW, projH, screenWidth2, screenHeight2, TrigMath.sin(1024 - angle), 0,
				TrigMath.cos(1024 - angle), TrigMath.sin(-angle), 0, TrigMath.cos(-angle), 0, -4096,
				0, 0, 0, Vehicle.depthScale, (Config.highDetail ? 12000 : 8500) * 2, 0, 0);
		// The horizon sits at the middle of the band, shifted by TrigMath.offsetY as read after
		// computeSteering; bandHeight 0, clipHeight 320 and an offset of 40 give 120.
		TrackRenderer.horizonY = bandHeight + (clipHeight >> 1) - TrigMath.offsetY;

	}
	/**
	 * Clears a rectangle by clipping the Graphics and clearing the bound Graphics3D target with
	 * the background colour. bindTarget throws if a target is already bound, so the catch releases
	 * that target and repeats the same steps. The target is left bound, and callers release it
	 * with releaseRenderTarget.
	 */
	static void fillClipRect(Graphics graphics, int x, int y, int w, int h, int color) {
		try {
			graphics.setClip(x, y, w, h);
			graphics3D.bindTarget(graphics, true, 0);
			background.setColor(color);
			graphics3D.clear(background);
		} catch (Exception ex) {
			releaseRenderTarget();
			graphics.setClip(x, y, w, h);
			graphics3D.bindTarget(graphics, true, 0);
			background.setColor(color);
			graphics3D.clear(background);
		}
	}

	/**
	 * Runs one step of the race loading sequence; menuIndex moves on when the step is done.
	 */
	static void updateState() {
		// Defaults to advancing; only the wait step and the texture retry steps clear this.
		// Indices with no case, such as 3 and 49, just move on.
		advanceState = true;
		switch (menuIndex) {
			// Stops the music only when state is 0, records progress, rotates cycle (6 wraps to 0)
			// and writes the save.
			case 0:
				if (isSoundPlaying() && state == 0)
					closePlayer();
				if (altTrackFlag) saveData[altTrack] |= 1;
				else
					saveData[bestTime] |= 1 << bestScore;
				cycle = (cycle + 1) % 7;
				syncSaveRecord(true);
				break;
			case 1:
				releaseState();
				break;
			case 2:
				// While /sound is open, loads this race's music by cycle plus four fixed sounds;
				// the music starts only when Config.musicOff is false.
				onIdle();
				loadArchive("/sound", true);
				loadSound(0 + cycle);
				loadSound(7);
				loadSound(8);
				loadSound(10);
				loadSound(11);
				closeArchive();
				if (!Config.musicOff)
					onStateChange(0 + cycle);
				break;
			case 4:
				// /pngs stays open through steps 5 to 7 and step 7 closes it, so the entry reads
				// in those steps depend on this order.
				loadArchive("/pngs", true);
				break;
			case 5:
				// Race type 3 uses entry 0xa as smallFont; other types use entry 2 as fontSmall.
				// Each layer is configured, has its images built, then drops its decode state.
				if (raceType == 3) {
					smallFont = new ScrollLayer();
					smallFont.configure(readArchiveEntry(0xa, false), 0);
					smallFont.buildImages(0, 0, -1, -1);
					smallFont.releaseDecodeState();
				} else {
					fontSmall = new ScrollLayer();
					fontSmall.configure(readArchiveEntry(2, false), 0);
					fontSmall.buildImages(0, 0, -1, -1);
					fontSmall.releaseDecodeState();
				}
				// Countdown values come from the current track's pair: bestTime 0 gives 103 and
				// 27, while any other track gives -1 and -1.
				if (altTrackFlag) {
					countdownFrames = countdownSpeed[altTrack * 2 + 0];
					countdownMax = countdownSpeed[altTrack * 2 + 1];
					break;
				}
				countdownFrames = countdownSpeed[bestTime * 2 + 0];
				countdownMax = countdownSpeed[bestTime * 2 + 1];
				break;
			case 6:
				// Entries are offset by carVariant: buttons from 11, digits from 3 and background
				// sprites from 7. The banner uses fixed entry 6, with mode 1 and scaling applied
				// before its images are built; timerPos keeps the width of digit frame 27.
				if (raceType == 0 || raceType == 2 || raceType == 4 || raceType == 1) {
					buttonSprites = new ScrollLayer();
					buttonSprites.configure(readArchiveEntry(11 + carVariant, false), 0);
					releaseArchiveEntry(11 + carVariant);
					buttonSprites.buildImages(0, 0, -1, -1);
					buttonSprites.releaseDecodeState();
				}
				digitFont = new ScrollLayer();
				digitFont.configure(readArchiveEntry(3 + carVariant, false), 0);
				releaseArchiveEntry(3 + carVariant);
				digitFont.buildImages(0, 0, -1, -1);
				digitFont.releaseDecodeState();
				timerPos = digitFont.getFrameWidth(27);
				bannerFont = new ScrollLayer();
				bannerFont.setMode(1, false);
				bannerFont.configure(readArchiveEntry(6, false), 0);
				bannerFont.applyScale();
				releaseArchiveEntry(6);
				bannerFont.buildImages(0, 0, -1, -1);
				bannerFont.releaseDecodeState();
				bgSprites = new ScrollLayer();
				bgSprites.configure(readArchiveEntry(7 + carVariant, false), 0);
				releaseArchiveEntry(7 + carVariant);
				bgSprites.buildImages(0, 0, -1, -1);
				bgSprites.releaseDecodeState();
				if (Config.effectsEnabled) {
				}
				break;
			case 7:
				String text;
				if (Config.hasBackground) {
					byte[] buf = readArchiveEntry(0, false);
					backgroundImage3 = Image.createImage(buf, 0, buf.length);
					buf = null;
				}
				// The track image loads only when the track's countdown pair starts non-negative,
				// which in countdownSpeed holds for track 0 alone.
				if (Config.hasTrackImage && countdownSpeed[(altTrackFlag ? altTrack : bestTime) * 2 + 0] >= 0) {
					byte[] buf = readArchiveEntry(1, false);
					backgroundImage2 = Image.createImage(buf, 0, buf.length);
					buf = null;
				}
				// The message joins three texts, is encoded as UTF-8 and is wrapped by textFont to
				// screenWidth - 20; if that throws, messageBytes keeps its old value.
				text = getText(0x168) + getText(carRatings[(altTrackFlag ? altTrack : bestTime)][0]) + getText(0x169);
				try {
					messageBytes = textFont.wrapText(text.getBytes("UTF-8"), screenWidth - 20);
				} catch (Exception ex) {
				}
				closeArchive();
				break;
			case 8:
				// Steps 8 to 12 must stay in order: 8 reads trackData, 9 and 10 use it, 11 frees
				// it and 12 picks the layout and sector range.
				loadTrackSelection();
				break;

			case 9:
				background.setColorClearEnable(Config.clearBackground);
				drawTrack();
				break;
			case 10:
				renderTrack();
				break;
			case 11:
				unloadTrack();
				break;

			case 12:
				initTrackRender();
				break;

			case 13:
				loadCarModels();
				break;
			case 14:
				loadRaceScene();
				// setupPerspective must come before applyCameraRotation, since the rotation uses
				// the projection values it computes.
				setupPerspective(60);
				applyCameraRotation(0);
				break;
			case 15:
				if (Config.effectsEnabled) {
					carModel = new Effect(9, 7);
				}
				break;
			case 16:
				TextureSlot.resetScan();
				// The packed buffer lives until freePackedBuffer runs in step 47.
				allocPackedBuffer();
				break;
			case 17:
			case 18:
			case 19:
			case 20:
			case 21:
			case 22:
			case 23:
			case 24:
			case 25:
			case 26:
				// Steps 17 to 26 call TextureSlot.loadBank(3): each negative result moves on one
				// step, and at 26 the step repeats until it succeeds. A non-negative result jumps
				// to 26, so the increment lands on 27; success at step 19 goes straight to 27.
				int ret = TextureSlot.loadBank(3);
				if (ret >= 0) {
					advanceState = true;
					menuIndex = 26;
					TextureSlot.resetScan();
					break;
				} else if (menuIndex == 26)
					advanceState = false;
				break;
			case 27:
			case 28:
			case 29:
			case 30:
			case 31:
			case 32:
			case 33:
			case 34:
			case 35:
			case 36:
				// Same scheme for PNG textures over steps 27 to 36, ending at 37.
				ret = TextureSlot.loadPngs(3);
				if (ret >= 0) {
					advanceState = true;
					menuIndex = 36;
					TextureSlot.resetScan();
					break;
				} else if (menuIndex == 36)
					advanceState = false;
				break;
			case 37:
			case 38:
			case 39:
			case 40:
			case 41:
			case 42:
			case 43:
			case 44:
			case 45:
			case 46:
				// Same scheme for instances over steps 37 to 46, ending at 47, but without
				// resetting the scan.
				ret = TextureSlot.loadInstances(3);
				if (ret >= 0) {
					advanceState = true;
					menuIndex = 46;
					break;
				} else if (menuIndex == 46)
					advanceState = false;
				break;
			case 47:
				// A negative pendingA means no pending sprite; otherwise TextureSlot gets the
				// label layer chosen by Config.useAltLabels, plus the index and frame.
				if (pendingA >= 0) {
					if (Config.useAltLabels) {
						TextureSlot.pendingSprite = logoSprite2;
					} else {
						TextureSlot.pendingSprite = labelFont;
					}
					TextureSlot.pendingIndex = pendingA;
					TextureSlot.pendingFrame = pendingB;
				}

				player.bodyModel.surface.refresh();
				busy = false;

				freePackedBuffer();
				TextureSlot.releaseSprites();
				break;
			case 48:
				Effect.loadAll();
				break;
			case 50:
				// Waits here until a key shows up as newly pressed at the last pollInput.
				advanceState = false;
				if (keyState != 0)
					advanceState = true;
				break;
			case 51:
				// Either rebuilds only the result font for resultState when its images are gone,
				// or frees all three fonts.
				if (Config.keepResultFonts) {
					if (resultState >= 0 && fonts[resultState].imageCache == null) {
						fonts[resultState].setPalette(0);
						fonts[resultState].buildImages(0, 0, -1, -1);
						fonts[resultState].releaseDecodeState();
					}
				} else {
					for (int i = 0; i < 3; i++)
						if (fonts[i] != null) {
							fonts[i].releaseBuffers();
							fonts[i] = null;
						}
				}
				// Ends the sequence: drops the archive buffer, resets the race and switches
				// screenMode to 2.
				menuIndex = 0;
				archiveBuffer = null;
				resetRace();
				screenMode = 2;
				break;
		}
		if (advanceState)
			menuIndex++;
	}

	/**
	 * Runs one step of unloading the race and returning to the menus.
	 */
	static void updateLoading() {
		// Steps 0 to 7 do nothing, giving eight idle calls before the player is closed at step 8.
		advanceState = true;

		switch (menuIndex) {
			case 0:
				break;
			case 1:
				break;
			case 2:
				break;
			case 3:
				break;
			case 4:
				break;
			case 5:
				break;
			case 6:
				break;
			case 7:
				break;
			case 8:
				closePlayer();
				break;
			case 9:
				// Frees the race scene, every sprite and font layer and the loaded images, then
				// asks for garbage collection before the menus load.
				releaseRaceScene();
				if (buttonSprites != null) {
					buttonSprites.releaseBuffers();
					buttonSprites = null;
				}
				if (smallFont != null) {
					smallFont.releaseBuffers();
					smallFont = null;
				}
				if (fontSmall != null) {
					fontSmall.releaseBuffers();
					fontSmall = null;
				}
				if (bgSprites != null) {
					bgSprites.releaseBuffers();
					bgSprites = null;
				}
				if (digitFont != null) {
					digitFont.releaseBuffers();
					digitFont = null;
				}
				if (bannerFont != null) {
					bannerFont.releaseBuffers();
					bannerFont = null;
				}
				for (int i = 0; i < 3; i++)
					if (fonts[i] != null) {
						fonts[i].releaseBuffers();
						fonts[i] = null;
					}
				onIdle();
				if (Config.hasBackground) {
					backgroundImage3 = null;
				}
				if (Config.hasTrackImage) {
					backgroundImage2 = null;
				}
				messageBytes = null;
				cornerImage = null;

				System.gc();

				break;
			default:
				// From step 10 on, initState gets 0, 1, 2 and so on, one per call. When it returns
				// true, the next screen is chosen. With hasSave, it is menu 26 with setupLevel
				// when findFreeSlot finds no slot, otherwise menu 27 with startStage, then music
				// 9. Without a save, it is menu 12 if the intro is done on a normal track,
				// otherwise a fade into menu 7.
				if (initState(menuIndex - 10)) {
					if (hasSave) {
						startRound();

						boolean noFreeSlot = findFreeSlot() == -1;


						if (noFreeSlot) {
							setCurrentValue(26);
							setupLevel();
						} else {
							setCurrentValue(27);
							startStage();
						}





						playMidi(9, 1);
					} else {
						if (introDone && !altTrackFlag) {
							setCurrentValue(12);
							initSelect();
						} else {
							dialogState = 0;
							fadeSpeed = 0x02;
							fadeStartTime = System.currentTimeMillis();
							openMenu(7, 0);
						}
					}
				}
				break;
		}
		if (advanceState)
			menuIndex++;
	}

	static void openScreen() {
		drawDialog(61, true, false);
	}

	/**
	 * fov is in degrees. At 60, viewRange is 660; with screenWidth 240 and clipHeight 320,
	 * hudOffset is 240*660/320 = 495, halved to 247, minus 110 = 137. The far plane is twice 12000
	 * or 8500, divided by Config.unitScale.
	 */
	public static void setupPerspective(int fov) {
		fieldOfView = fov;
		viewRange = fieldOfView * 11;
		camera.setPerspective(
			fieldOfView, (float) screenWidth / clipHeight, 10.0F / Config.unitScale, (Config.highDetail ? 12000 : 8500) * 2 / Config.unitScale
		);
		hudOffset = screenWidth * viewRange / clipHeight >> 1;
		hudOffset -= 110;
		cameraScale = 10;
		// Converts half the angle to 4096-per-turn units, halving as an integer first: 60 gives
		// 30*4096/360 = 341.
		fov = (int) (fieldOfView / 2 * 4096 / 360.0F);
		screenWidth2 = screenWidth;
		screenHeight2 = clipHeight;
		// projH is twice cameraScale times the tangent, shifted left by 7; projW follows from the
		// width-to-height ratio.
		projH = (TrigMath.sin(fov) * cameraScale * 2 << 7) / TrigMath.cos(fov);
		projW = (int) ((float) (projH * screenWidth2) / screenHeight2);
	}

	/**
	 * Alternate tracks always use carIndex 0. posX[trackIndex][carIndex] holds the track data
	 * entry, the layout and two section arguments.
	 */
	public static void loadTrackSelection() {
		trackIndex = altTrackFlag ? altTrack : bestTime;
		carIndex = altTrackFlag ? 0 : bestScore;
		loadArchive("/track", false);
		TrackRenderer.trackData = readArchiveEntry(posX[trackIndex][carIndex][0], false);
		closeArchive();
		TrackRenderer.trackProgress = 0;
	}

	public static void drawTrack() {
		TrackRenderer.loadSections(TrackRenderer.trackData, posX[trackIndex][carIndex][2],
				posX[trackIndex][carIndex][3]);
		System.gc();
	}

	public static void renderTrack() {
		TrackRenderer.buildGeometry(TrackRenderer.trackData);
	}

	public static void unloadTrack() {
		TrackRenderer.freeData(TrackRenderer.trackData);
		TrackRenderer.trackData = null;
		System.gc();
	}

	public static void initTrackRender() {
		TrackRenderer.selectLayout(posX[trackIndex][carIndex][1]);
		TrackRenderer.sectorStart = translationToSectors[trackIndex * 2 + 0];
		TrackRenderer.sectorEnd = translationToSectors[trackIndex * 2 + 1];
		TrackRenderer.setDetail(2);
	}

	/**
	 * All three entries are read before /carconfig is closed. The player and cameraNode share the
	 * player data, but only the player gets the bonus upgrades; cameraNode and opponentCarC get a
	 * fixed 0x32, 0, 0, 0x1e.
	 */
	public static void loadCarModels() {
		loadArchive("/carconfig", true);
		byte[] playerData = readArchiveEntry(Vehicle.modelTable[activeCar][2], false);
		byte[] ghostData = readArchiveEntry(Vehicle.modelTable[12][2], false);
		byte[] opponentData = readArchiveEntry(Vehicle.modelTable[13][2], false);
		closeArchive();
		player = new Vehicle(1, activeCar);
		player.load(playerData);
		player.applyUpgrade(bonusA, bonusB, bonusC, bonusD);
		player.createModels();
		cameraNode = new Vehicle(2, activeCar);
		cameraNode.load(playerData);
		cameraNode.applyUpgrade(0x32, 0, 0, 0x1e);
		cameraNode.createModels();
		opponentCarC = new Vehicle(4, 12);
		opponentCarC.load(ghostData);
		opponentCarC.applyUpgrade(0x32, 0, 0, 0x1e);
		opponentCarC.createModels();
		// The model id for opponentCarB is 13 plus seed % 3 from the clock, while its data always
		// comes from model 13's entry.
		int seed = (int) System.currentTimeMillis();
		if (seed < 0)
			seed = -seed;
		int rand = seed % 3;
		opponentCarB = new Vehicle(3, 13 + rand);
		opponentCarB.load(opponentData);
		opponentCarB.createModels();
		playerData = null;
		ghostData = null;
		opponentData = null;
		System.gc();
	}

	/**
	 * Needs loadCarModels first. Meshes come from the active car's archive, then model properties
	 * from /meshprop, then effects; each archive is closed before the next opens.
	 */
	static void loadRaceScene() {
		loadArchive(MeshModel.archivePath(Vehicle.modelTable[activeCar][0]), true);
		player.attachMeshes();
		cameraNode.attachMeshes();
		opponentCarC.attachMeshes();
		opponentCarB.attachMeshes();
		if (raceType != 3) {
			menuSpriteA = new MeshModel();
			menuSpriteA.load(0xc3, readArchiveEntry(0xc3, false));
			menuSpriteB = new MeshModel(menuSpriteA);
			menuSpriteB.load(0xc4, readArchiveEntry(0xc4, false));
			// 240 is the M3G clamp wrap mode, set for both directions.
			menuSpriteB.surface.texture.setWrapping(240, 240);
			menuSpriteA.setVisible(false);
			menuSpriteA.setActive(false);
			menuSpriteB.setVisible(false);
			menuSpriteB.setActive(false);
		}
		byte[] buf = null;
		closeArchive();
		loadArchive("/meshprop", true);
		player.ensureModelLoaded();
		cameraNode.ensureModelLoaded();
		opponentCarC.ensureModelLoaded();
		opponentCarB.ensureModelLoaded();
		closeArchive();
		player.createEffects();
		cameraNode.createEffects();
		opponentCarC.createEffects();
		opponentCarB.createEffects();
		// activeSprite is bigSprite when carFlags[activeCar][3] is 1. scaleX and scaleY are the
		// player's table scale over the sprite's, so 200 over 100 gives 2.0.
		activeSprite = carFlags[activeCar][3] == 1 ? bigSprite : hudSpriteA;
		scaleX = (float) MeshModel.scaleTableX[player.bodyModel.modelIndex]
				/ MeshModel.scaleTableX[activeSprite.modelIndex];
		scaleY = (float) MeshModel.scaleTableY[player.bodyModel.modelIndex]
				/ MeshModel.scaleTableY[activeSprite.modelIndex];
	}

	/**
	 * Dereferences all four vehicles without null checks, so it must follow loadCarModels; it sets
	 * them to null, and they stay null until the next load.
	 */
	static void releaseRaceScene() {
		TrackRenderer.release();
		if (carModel != null) {
			carModel.reset();
			carModel = null;
		}
		if (overlay != null) {
			overlay.releaseBuffers();
			overlay = null;
		}
		if (player.bodyModel != null) {
			player.bodyModel.release();
			player.bodyModel = null;
		}
		if (player.detailModel != null) {
			player.detailModel.release();
			player.detailModel = null;
		}
		if (player.interiorModel != null) {
			player.interiorModel.release();
			player.interiorModel = null;
		}
		if (player.exhaustModel != null) {
			player.exhaustModel.release();
			player.exhaustModel = null;
		}
		if (player.trailModel != null) {
			player.trailModel.release();
			player.trailModel = null;
		}
		player.modelData = null;
		player.textureData = null;
		// Each point array has its rows cleared before the outer array is dropped.
		if (player.pointsX != null) {
			for (int i = 0; i < player.pointsX.length; i++)
				player.pointsX[i] = null;
			player.pointsX = (short[][]) null;
		}
		if (player.pointsY != null) {
			for (int i = 0; i < player.pointsY.length; i++)
				player.pointsY[i] = null;
			player.pointsY = (short[][]) null;
		}
		if (player.pointsZ != null) {
			for (int i = 0; i < player.pointsZ.length; i++)
				player.pointsZ[i] = null;
			player.pointsZ = (short[][]) null;
		}
		player.vertexBuffer = null;
		player.indexBuffer = null;
		if (cameraNode.pointsX != null) {
			for (int i = 0; i < cameraNode.pointsX.length; i++)
				cameraNode.pointsX[i] = null;
			cameraNode.pointsX = (short[][]) null;
		}
		if (cameraNode.pointsY != null) {
			for (int i = 0; i < cameraNode.pointsY.length; i++)
				cameraNode.pointsY[i] = null;
			cameraNode.pointsY = (short[][]) null;
		}
		if (cameraNode.pointsZ != null) {
			for (int i = 0; i < cameraNode.pointsZ.length; i++)
				cameraNode.pointsZ[i] = null;
			cameraNode.pointsZ = (short[][]) null;
		}
		cameraNode.vertexBuffer = null;
		cameraNode.indexBuffer = null;
		if (opponentCarC.pointsX != null) {
			for (int i = 0; i < opponentCarC.pointsX.length; i++)
				opponentCarC.pointsX[i] = null;
			opponentCarC.pointsX = (short[][]) null;
		}
		if (opponentCarC.pointsY != null) {
			for (int i = 0; i < opponentCarC.pointsY.length; i++)
				opponentCarC.pointsY[i] = null;
			opponentCarC.pointsY = (short[][]) null;
		}
		if (opponentCarC.pointsZ != null) {
			for (int i = 0; i < opponentCarC.pointsZ.length; i++)
				opponentCarC.pointsZ[i] = null;
			opponentCarC.pointsZ = (short[][]) null;
		}
		opponentCarC.vertexBuffer = null;
		opponentCarC.indexBuffer = null;
		if (opponentCarB.pointsX != null) {
			for (int i = 0; i < opponentCarB.pointsX.length; i++)
				opponentCarB.pointsX[i] = null;
			opponentCarB.pointsX = (short[][]) null;
		}
		if (opponentCarB.pointsY != null) {
			for (int i = 0; i < opponentCarB.pointsY.length; i++)
				opponentCarB.pointsY[i] = null;
			opponentCarB.pointsY = (short[][]) null;
		}
		if (opponentCarB.pointsZ != null) {
			for (int i = 0; i < opponentCarB.pointsZ.length; i++)
				opponentCarB.pointsZ[i] = null;
			opponentCarB.pointsZ = (short[][]) null;
		}
		opponentCarB.vertexBuffer = null;
		opponentCarB.indexBuffer = null;
		for (int i = 0; i < 2; i++) {
			if (player.wheelNodes[i] != null) {
				player.wheelNodes[i].release();
				player.wheelNodes[i] = null;
			}
			if (player.wheelMeshes[i] != null) {
				player.wheelMeshes[i].release();
				player.wheelMeshes[i] = null;
			}
			if (player.wheelTextures[i] != null) {
				player.wheelTextures[i].release();
				player.wheelTextures[i] = null;
			}
		}
		player.wheelNodes = null;
		player.wheelMeshes = null;
		player.wheelTextures = null;
		if (player.frontLight != null) {
			player.frontLight.release();
			player.frontLight = null;
		}
		if (player.rearLight != null) {
			player.rearLight.release();
			player.rearLight = null;
		}
		if (player.brakeModel != null) {
			player.brakeModel.release();
			player.brakeModel = null;
		}
		if (player.smokeModel != null) {
			player.smokeModel.release();
			player.smokeModel = null;
		}
		player = null;
		if (cameraNode.bodyModel != null) {
			cameraNode.bodyModel.release();
			cameraNode.bodyModel = null;
		}
		if (cameraNode.frontLight != null) {
			cameraNode.frontLight.release();
			cameraNode.frontLight = null;
		}
		if (cameraNode.rearLight != null) {
			cameraNode.rearLight.release();
			cameraNode.rearLight = null;
		}
		if (cameraNode.detailModel != null) {
			cameraNode.detailModel.release();
			cameraNode.detailModel = null;
		}
		if (cameraNode.interiorModel != null) {
			cameraNode.interiorModel.release();
			cameraNode.interiorModel = null;
		}
		cameraNode.modelData = null;
		cameraNode.textureData = null;
		cameraNode = null;
		if (opponentCarC.bodyModel != null) {
			opponentCarC.bodyModel.release();
			opponentCarC.bodyModel = null;
		}
		if (opponentCarC.trailModel != null) {
			opponentCarC.trailModel.release();
			opponentCarC.trailModel = null;
		}
		opponentCarC.modelData = null;
		opponentCarC.textureData = null;
		opponentCarC = null;
		if (opponentCarB.bodyModel != null) {
			opponentCarB.bodyModel.release();
			opponentCarB.bodyModel = null;
		}
		if (opponentCarB.shadowModel != null) {
			opponentCarB.shadowModel.release();
			opponentCarB.shadowModel = null;
		}
		opponentCarB.modelData = null;
		opponentCarB.textureData = null;
		opponentCarB = null;
		if (menuSpriteA != null) {

			menuSpriteA.release();
			menuSpriteA = null;
		}
		if (menuSpriteB != null) {
			menuSpriteB.release();
			menuSpriteB = null;
		}
		if (sceneCache != null) {
			sceneCache.release();
			sceneCache = null;
		}
		TextureSlot.releaseSprites();
		TextureSlot.releaseAll();
		System.gc();
	}

	/**
	 * Clears all key state and blocks new presses for cap polls.
	 */
	static void resetInput(int cap) {
		inputLock = cap;
		heldKeys = 0;
		keyState = 0;
		keyBits2 = 0;
		pendingPressed = 0;
		pendingReleased = 0;
	}

	protected void keyPressed(int keyCode) {
		if (inputLock > 0)
			return;
		int code = mapKeyCode(keyCode);
		pendingPressed |= code;
	}

	protected void keyRepeated(int keyCode) {
		if (inputLock > 0)
			return;
		pendingPressed |= mapKeyCode(keyCode);
	}

	/**
	 * Releases are taken even while inputLock is positive, so a key let go during the lock is
	 * still cleared.
	 */
	protected void keyReleased(int keyCode) {
		pendingReleased |= mapKeyCode(keyCode);
	}

	/**
	 * Uses the absolute key code, so negative device codes map like positive ones; code 11 and
	 * unknown codes give 0, which adds no bit.
	 */
	private static int mapKeyCode(int keyCode) {
		int code = keyCode < 0 ? -keyCode : keyCode;
		if (code < 0)
			code = -code;
		switch (code) {
		case 1:
			return 1024;
		case 2:
			return 2048;
		case 5:
			return 0x4000; // 16384
		case 35: // KEY_POUND
			return 0x80000; // 524288
		case 42: // KEY_STAR
			return 0x40000; // 262144
		case 3:
			return 0x1000; // 4096
		case 4:
			return 0x2000; // 8192
		case 21:
			return 0x8000; // 32768
		case 22:
			return 0x10000; // 65536
		case 255:
			return 0x20000; // 131072
		case 49: // KEY_NUM1
			return 2;
		case 50: // KEY_NUM2
			return 4;
		case 51: // KEY_NUM3
			return 8;
		case 52: // KEY_NUM4
			return 16;
		case 53: // KEY_NUM5
			return 32;
		case 54: // KEY_NUM6
			return 64;
		case 55: // KEY_NUM7
			return 128;
		case 56: // KEY_NUM8
			return 256;
		case 57: // KEY_NUM9
			return 512;
		case 48: // KEY_NUM0
			return 1;
		case 11:
			return 0;
		}
		return 0;
	}

	/**
	 * Applies the keys gathered since the last frame; keyState gets the keys newly pressed this frame.
	 */
	static void pollInput() {
		if (inputLock > 0)
			inputLock--;
		// Releases are applied before presses, so a key pressed and released between two polls is
		// still held this frame. Keeping only the releases that match a press this frame carries
		// that release to the next poll, which then clears the key.
		heldKeys &= ~pendingReleased;
		heldKeys |= pendingPressed;
		pendingReleased &= pendingPressed;
		pendingPressed = 0;
		// keyState gets only the keys that are down now but were not at the previous poll: held 6
		// before and 14 now gives 8.
		keyState = heldKeys & ~keyBits2;
		keyBits2 = heldKeys;
	}

	static void stub() {
	}

}
