/*
 * Holds the game's shared state as static fields and drives MIDI playback through one MMAPI Player
 * at a time. loadSound fetches a sound's bytes once into soundData. playMidi then closes any
 * previous player, builds a new one from those bytes, records the start time and the index in
 * currentSound, and starts it. isSoundPlaying later compares currentTime against soundLengths, and
 * closePlayer tears the player down and resets currentSound to -1. playerUpdate pauses and resumes that
 * same player when the audio device goes away or comes back, while processStartup polls the screen
 * size before fixing the layout and entering game state 0.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Transform;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Almost everything here is static, so the whole program reads and writes one shared set of
 * values. The PlayerListener part is what playerUpdate serves.
 */
public final class ResourceLoader extends Canvas implements Runnable, Offsets, PlayerListener {
  /**
   * The top band height, set with bandHeight when the layout is computed; Offsets.offset reads it.
   */
  static int baseOffset;

  // Lowered with each lapScore++ in race type 2 (onStageEvent case 5); nothing reads it.
  static int ambientColor;

  /**
   * run() skips its Thread.yield between logic steps only when platformId is 1 and
   * platformVariant is 14.
   */
  static int platformId = -1;

  static int platformVariant = 0;

  static boolean paused = false;

  /**
   * The only player in use; playMidi replaces it, and stopPlayer, startPlayer and closePlayer all
   * check it for null before touching it.
   */
  static Player midiPlayer;

  /**
   * Sound bytes per index, filled lazily by loadSound; its 12 slots line up with soundStartTimes
   * and soundLengths, so valid sound indices run from 0 to 11.
   */
  static byte[][] soundData = new byte[12][];

  static boolean loaded = false;

  /**
   * Index of the sound last started by playMidi, or -1 when none; isSoundPlaying uses it to index
   * soundStartTimes and soundLengths, so it must stay below 12.
   * Compared with 0 and with 10 before the player is closed; pauseGame sets it to -1.
   */
  static int currentSound;

  /**
   * The loop count given to playMidi; 0 marks endless looping, and closePlayer sets -1.
   */
  static int loopCount;

  static boolean playerStarted = false;

  static int pendingSoundId = -1;

  /**
   * The value of currentTime at the moment playMidi last started each sound.
   */
  static long[] soundStartTimes = new long[12];

  /**
   * Per-sound length in the same units as currentTime; isSoundPlaying treats a non-looping sound
   * as finished once this much time has passed since its start.
   */
  static final int[] soundLengths = {
    44726,
    58378,
    32000,
    48000,
    55168,
    50084,
    43130,
    9450,
    7271,
    19253,
    346,
    288
  };

  static final int[][] raceTypeInfo = {
    { 61, 61, 30, 103 },
    { 62, 62, 34, 106 },
    { 63, 63, 31, 104 },
    { 64, 64, 32, 105 },
    { 65, 65, 33, 107 }
  };

  /**
   * 31 ascending values, the first of them 0.
   */
  static final int[] levelMoney = {
    0,
    8000,
    20000,
    40000,
    60000,
    80000,
    100000,
    120000,
    140000,
    160000,
    180000,
    200000,
    220000,
    240000,
    260000,
    280000,
    300000,
    350000,
    400000,
    450000,
    500000,
    550000,
    600000,
    650000,
    700000,
    750000,
    800000,
    850000,
    900000,
    950000,
    1000000
  };

  static final int[] placePrizes = { 8000, 4000, 2000 };

  static final int[] upgradeCosts = { 5000, 10000, 25000 };

  static final int[][] driverInfo = { { 12, 87, 90, 1 }, { 10, 88, 91, 10 }, { 11, 89, 92, 17 } };

  static final int[][] trackInfo = {
    { 184, 192, 52, -80, 19 },
    { 188, 192, 53, -58, 18 },
    { 185, 192, 52, -52, 24 },
    { 186, 193, 53, 7, 15 },
    { 187, 194, 53, 11, 5 },
    { 190, 196, 53, 36, 28 },
    { 191, 197, 53, 67, 21 }
  };

  static byte[] eventsWon;

  /**
   * Seven groups of four rows. A row holds nine values, and twelve when its sixth value is 2 or 4,
   * so code reading this table must check the row length before using indices 9 to 11.
   */
  static final int[][][] trackConfigs = {
    {
      { 2, 0, 0, 1, 0, 0, 50, 0, 3156 },
      { 2, 0, 0, 1, 0, 2, 40, 1, 5208, 2, 3, 5 },
      { 3, 0, 0, 1, 0, 0, 90, 5, 4731 },
      { 3, 0, 0, 1, 0, 4, 120, 23, 4723, 10000, 15000, 20000 }
    },
    {
      { 6, 1, 4, 5, 0, 0, 100, 10, 3301 },
      { 6, 1, 4, 5, 0, 3, 90, 12, 4342 },
      { 6, 1, 4, 5, 0, 1, 130, 17, 4235 },
      { 6, 1, 4, 5, 0, 3, 140, 22, 3653 }
    },
    {
      { 10, 2, 8, 9, 1, 0, 64, 0, 4622 },
      { 10, 2, 8, 9, 1, 2, 45, 2, 4580, 2, 3, 5 },
      { 11, 2, 8, 9, 1, 3, 64, 6, 3629 },
      { 11, 2, 8, 9, 1, 1, 64, 28, 3784 }
    },
    {
      { 14, 3, 12, 13, 0, 0, 60, 3, 3263 },
      { 14, 3, 12, 13, 0, 2, 40, 4, 4916, 3, 4, 6 },
      { 15, 3, 12, 13, 0, 0, 80, 9, 3148 },
      { 15, 3, 12, 13, 0, 3, 40, 13, 4708 }
    },
    {
      { 18, 4, 16, 17, 0, 0, 70, 7, 4235 },
      { 18, 4, 16, 17, 0, 2, 80, 8, 4108, 2, 3, 5 },
      { 19, 4, 16, 17, 0, 3, 80, 11, 4708 },
      { 19, 4, 16, 17, 0, 2, 130, 27, 5031, 3, 4, 6 }
    },
    {
      { 22, 5, 20, 21, 0, 0, 100, 16, 4306 },
      { 22, 5, 20, 21, 0, 1, 135, 20, 4924 },
      { 23, 5, 20, 21, 0, 4, 110, 25, 3422, 10000, 15000, 20000 },
      { 23, 5, 20, 21, 0, 1, 140, 29, 4640 }
    },
    {
      { 26, 6, 24, 25, 1, 0, 100, 18, 4921 },
      { 26, 6, 24, 25, 1, 4, 100, 21, 3504, 10000, 15000, 20000 },
      { 27, 6, 24, 25, 1, 3, 100, 26, 4483 },
      { 27, 6, 24, 25, 1, 2, 100, 30, 3563, 4, 5, 7 }
    }
  };

  static final int[] palette = { 16185000, 10656903, 9073002, 13355911, 12171705, 12691600, 10330267 };

  /**
   * Fourteen entries, the same count as sunPositions.
   */
  static final int[] layerSpeeds = { 6, 50, 6, 20, 6, 50, 6, 50, 6, 50, 6, 50, 6, 50 };

  static final int[] sunPositions = { 103, 27, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 };

  /**
   * Each of these arrays can become actionTable in openMenu; every entry is a text id drawn as
   * one row, and the ids 42 and 43 mark the rows that updateMenuLabels and toggleMenuItem treat
   * as toggles.
   */
  static final int[] mainMenuItems = { 30, 31, 34, 35, 36, 38 };

  static final int[] languageItems = { 7, 8 };

  static final int[] yesNoItems = { 1, 0 };

  static final int[] pauseMenuItems = { 310, 314, 42, 43, 315, 316 };

  static final int[] menuIds = { 314, 315, 316 };

  static final int[] preRaceItems = { 39, 41, 40 };

  static final int[] optionsItems = { 42, 43, 45 };

  static final int[] menuSoundIdsAlt = { 42, 43, 45 };

  /**
   * Set on every loop iteration by updateFrameDelta, to 4, to 66 - 3 * slowMotionTicks, to 45 or to 66.
   * Time step per tick, added to wrongWayTime and phaseTime in updateRace.
   */
  static int frameDelta = 0;

  static int fieldOfView;

  static int viewRange;

  /**
   * Grows by 4 each racing tick while player.boostTimer is positive and falls by 1 otherwise,
   * clamped to 0..boostZoomMax; drawRace maps it onto a field of view from 60 to 80.
   */
  static int boostZoom;

  static int boostZoomMax = 20;

  /**
   * Threshold for the wrongWayTime accumulator; when wrongWayTime reaches it, the player is respawned
   * one segment back.
   */
  static int wrongWayLimit = 5000;

  /**
   * Number of flash ticks set on a respawn; drawRace hides the player on even tick counts.
   */
  static int respawnFlashTicks = 5;

  /**
   * Gap in currentTime between two decrements of damageFlashTicks.
   */
  static int flashInterval = 250;

  /**
   * Starts at -1, so the first setGameState call records -1 in previousState.
   * A value of -1 ends the run loop, and 22 switches it to fixed 66 ms logic steps.
   * Selects the case in both update() and render(); -1 matches no case, so nothing runs until a
   * state is set.
   */
  static int gameState = -1;

  /**
   * Phase within the current game state. In the race (updateRace, drawRace): 0 intro, 1 start,
   * 2 racing, 3 finish, 4 snapshot frame.
   */
  static int statePhase;

  /**
   * setGameState writes the gameState being left into this field.
   */
  static int previousState;

  static int nextState;

  /**
   * Lowered by one per logic step; repaint is skipped while it is still positive.
   */
  static int skipFrames;

  static int highestLap;

  /**
   * Read from the chosen track: 1 gives a two-lap race from position 1 without boost; 2 ends
   * when lapScore reaches goldThreshold; 3 can end on endingFlag and starts with prize money.
   */
  static int raceType;

  static int startPosition;

  static int totalLaps;

  static int nightTrack;

  static int goldThreshold;

  static int silverThreshold;

  static int bronzeThreshold;

  static boolean endingFlag;

  static boolean rivalPlaced;

  static int prizeMoney;

  static int lapScore;

  static final int[] betAmounts = { 5, 10, 25, 50, 100, 250, 500, 1000, 2000, 3000, 5000, 10000, 15000, 20000, 30000, 50000 };

  static final int[] comboKeys = { 524288, 2, 8, 128, 512 };

  static Graphics graphics = null;

  static Graphics3D graphics3D = null;

  static Camera camera;

  static Transform cameraTransform;

  static Background background;

  static Vehicle player;

  static Vehicle rivalCar;

  static Vehicle trafficCar;

  static Vehicle followerCar;

  static MeshModel shadowMesh;

  static MeshModel hudSpriteB;

  static MeshModel bigShadowMesh;

  static MeshModel carShadow;

  static float shadowScaleX;

  static float shadowScaleY;

  static boolean altSpawnUsed;

  static MeshModel menuSpriteA;

  static MeshModel menuSpriteB;

  static int damageFlashTicks;

  static long lastFlashTime;

  /**
   * Accumulator that grows by frameDelta while the player is reversed and shrinks while moving
   * forward, never below 0.
   */
  static long wrongWayTime;

  static long lastFollowerTick;

  static long trafficSpawnCount;

  static boolean chasing;

  static int camPitch;

  static int camYaw;

  static int camX;

  static int camZ;

  static int camY;

  static int camDist;

  static int camLag;

  static int bonusCamX;

  static int bonusCamY;

  static int bonusCamZ;

  static int bonusCamYaw;

  static int bonusCamPitch;

  static int bonusCamRoll;

  static int hudOffset;

  static int angleStep;

  static int bumpLift;

  static int settleTicks;

  static int settleLength;

  static int shakeSign = 1;

  static Image bufferImage;

  static Graphics bufferGraphics;

  static int slowMotionTicks;

  static long currentTime;

  static long lastAwardTime;

  static long paintCount;

  static long tickCount;

  static long phaseTime;

  static ScrollLayer mapFrame;

  static ScrollLayer mainFont;

  static ScrollLayer detailFont;

  static ScrollLayer cornerSprites;

  static ScrollLayer menuBackground;

  static int iconCount;

  static ScrollLayer dialSprites;

  static ScrollLayer cardFont;

  static ScrollLayer bigFont;

  static ScrollLayer badgeFont;

  static ScrollLayer buttonFont;

  static ScrollLayer labelFont;

  static ScrollLayer decalSprites;

  static boolean busy = false;

  static ScrollLayer smallFont;

  static ScrollLayer footerFont;

  static ScrollLayer digitFont;

  static ScrollLayer bgSprites;

  static ScrollLayer bannerFont;

  static ScrollLayer buttonSprites;

  static Image particleImage;

  static Image flareImage;

  static int leftSoftKey;

  static int rightSoftKey;

  /**
   * Row index of the highlighted menu entry, always kept within 0..menuRowCount-1 by moveCursor.
   */
  static int cursorIndex;

  /**
   * Number of rows in the open menu; openMenu sets it to actionTable.length, or to 1 for the
   * text dialog.
   */
  static int menuRowCount;

  static int menuStyle;

  static int menuTitle;

  static int alignFlags;

  static int menuX;

  static int menuY;

  /**
   * The vertical pitch between menu rows: row i is drawn at menuY + i * rowPitch.
   */
  static int rowPitch;

  static int listHeight;

  static int baseY;

  static int panelHeight;

  static boolean dirty;

  static int bannerWidth;

  public static ParticleEmitter sceneCache = null;

  public static long lastTick = 0L;

  public static long prevTick = 0L;

  public static long[] tickHistory = new long[8];

  static final String[] debugLabels = { "Boost:", "Smoke:", "Lights:", "SkidMarks:", "BackLights:", "GetScr:", "CountDown:", "Scale:" };

  public static long musicPosition = 0L;

  static ScrollLayer[] portraits = new ScrollLayer[3];

  static ScrollLayer cursorSprite;

  static ScrollLayer pointerSprite;

  static int transitionTimer;

  static int splashWidth;

  static int splashHeight;

  static int revealWidth;

  static int revealHeight;

  static int revealOffset;

  static int revealX;

  static int revealY;

  static int[] splashPixels;

  static int[] maskPixels;

  static int[] mainPixels;

  static int[] pairIndex;

  static int pairCount;

  static int[] pairMask;

  static int[] pairMain;

  static int[] pairBlend;

  /**
   * Wall-clock milliseconds of the last full loop iteration, paint included.
   */
  static int frameDeltaMs = 0;

  static long animTime = 0L;

  static int blinkCounter = 0;

  /**
   * frameDeltaMs as a 1/4096-second fixed-point value: a 66 ms frame gives (66 << 12) / 1000 =
   * 270.
   */
  static int frameDeltaFixed;

  static int loadStep;

  static boolean advanceState;

  static short[] textOffsets;

  static byte[] textData;

  /**
   * -1 until loadText has run; afterwards it holds the loaded bank number.
   */
  static int languageIndex = -1;

  static boolean needsRedraw;

  static boolean fullRedraw;

  static boolean clearFlag;

  static boolean listDirty;

  static int highlightX;

  static int highlightY;

  static int highlightW;

  static int highlightH;

  static int startHeading;

  static int startSpeed;

  static int rampProgress;

  /**
   * Written by updateScreenSize; initScreenLayout reads the width from here, so the size must be
   * read first.
   */
  static int screenWidth;

  static int screenHeight;

  static int sizeClass;

  /**
   * playMidi starts nothing unless this is true.
   */
  static boolean soundEnabled;

  static boolean metricFlag;

  static int[] actionTable;

  static int[] menuLabelSuffix;

  static byte[] archiveBuffer;

  static int bottomMargin;

  static int topTextId = -1;

  static int topTextTimer = 0;

  static int hintText = 0;

  static int hintTimer = -1;

  static int messageId = -1;

  static int messageX = 0;

  static int messageTimer = 0;

  static byte[] messageBytes;

  /**
   * Holds the section label shown last; a new label restarts countdownTimer at 30 ticks.
   */
  static int countdownText = -1;

  static int countdownTimer = 0;

  static int scrollIndex;

  static int scrollX;

  static int scrollCount;

  static int[] scrollMetrics;

  static int raceMusic;

  static boolean raceWon;

  static boolean raceOver;

  static boolean suspended;

  static int forcedRedrawTicks;

  static boolean menuDirty;

  static int selectedTrack;

  static int selectedEvent;

  static int money;

  static boolean driftChance;

  static int driftTextFrames;

  // Cleared by the player's Vehicle on every lap; nothing sets it.
  static boolean flybyActive;

  // RoadRenderer.renderBackground draws the background layers only while this is false; nothing
  // sets it.
  static boolean skipBackground;

  static int sceneX;

  static int sceneHeight;

  static int sceneY;

  static int sceneWidth;

  static int[] bestScores;

  static byte[] eventMedals;

  static boolean quickRace;

  static int quickRaceTrack;

  static int playerLevel;

  static int newestTrack;

  static int endingsShown;

  static boolean inPaint = false;

  static int warningTimer;

  static int rewardMeter;

  static int prevRewardMeter;

  static int lastPlace;

  static int boostBarWidth;

  static long lastEventTime;

  static int pointerWidth;

  static int pointerHeight;

  static int softKeyHeight;

  static int minOffsetX = -140;

  static int minOffsetY = -110;

  static int introOffset;

  static int noticeHeight;

  static byte noticeStep;

  static long noticeTime;

  static long frameDuration;

  /**
   * The only per-instance field; everything else lives at class level.
   * Logic steps run in the current loop iteration; run() caps it at 4.
   */
  int framesThisTick;

  static int bandHeight;

  static int bottomBandHeight;

  static int barHeightAux;

  static int view3DHeight;

  static String appVersion;

  static boolean tutorialDone = false;

  static boolean firstRun = true;

  static int trackIndex;

  static int eventIndex;

  static int inputLock;

  static int liveKeys;

  /**
   * Bits 0x404 move the menu cursor back and bits 0x900 move it forward in moveCursor.
   */
  static int keysPressed;

  static int keysHeld;

  private static int pendingPressed;

  private static int pendingReleased;

  static String archiveName;

  static int archiveEntryCount;

  static int[] archiveOffsets;

  static byte[][] archiveEntries;

  static InputStream archiveStream;

  static int archivePos;

  static byte[] readBuffer;

  static int readPos;

  static byte[] packedBuffer = null;

  static int packedLength;

  static final int[][] carInfo = {
    { 0, 136, 147, 0, 265, 278, 0 },
    { 2, 137, 148, 0, 267, 279, 0 },
    { 6, 146, 157, 1, 273, 274, 0 },
    { 8, 141, 152, 0, 271, 281, 1 },
    { 7, 143, 154, 0, 285, 286, 3 },
    { 3, 140, 151, 0, 259, 275, 4 },
    { 6, 146, 158, 1, 290, 291, 6 },
    { 4, 139, 153, 0, 261, 276, 8 },
    { 1, 138, 149, 0, 257, 254, 10 },
    { 9, 144, 155, 0, 269, 280, 13 },
    { 4, 139, 150, 0, 263, 277, 16 },
    { 5, 145, 156, 1, 288, 289, 19 }
  };

  static final int[][] colorPalettes = {
    { 3057126, 6780803, 12982308, 2251054 },
    { 16768256, 5279954, 14812178, 2894375 },
    { 41727, 4342338, 10591128 },
    { 10791106, 14605824, 15532032, 2717093 },
    { 1656882, 8619662, 7541533, 16773888 },
    { 16239636, 342648, 3689804, 13050119 },
    { 6601022, 1052688, 10199213 },
    { 16508952, 16777215, 2895151, 4842279 },
    { 16572164, 11579606, 16265216 },
    { 14277081, 13041664, 3157036 },
    { 11524957, 15963190, 16514891, 12170682 },
    { 16711680 }
  };

  static MeshModel menuModelA;

  static MeshModel menuModelB;

  static MeshModel[] carBodies;

  static MeshModel[] carWheels;

  static int sceneAngle;

  static Image2D bodyTexture;

  static Image2D wheelTexture;

  static int cameraDist;

  static int cameraTilt;

  static int slideStep;

  static boolean gridReady;

  static int[] tempSlots = new int[4];

  static int gridWidth;

  static int activeCar;

  static int colorFrame;

  static int colorFrameCount;

  static int nameWidth;

  static int descWidth;

  static int buttonHeight;

  static short seenCars;

  static Image backgroundImage4 = null;

  static int[] gradientPixels = null;

  static int[][] carMeshData;

  static int infoBlockWidth = 0;

  static int labelColumnWidth = 0;

  static short[][] mapPointX;

  static short[][] mapPointY;

  static short[][] mapPointZ;

  static int mapYaw;

  static int mapPitch;

  static int mapZoom;

  static int mapTravel;

  static int mapYawStep;

  static int mapPitchStep;

  static int mapBounceStep;

  static int mapMoveStep;

  static int prevTrack;

  static int headerHeight;

  static int mapFrameW;

  static int mapFrameH;

  static int mapClipX;

  static int mapClipY;

  static int mapClipW;

  static int mapClipH;

  /**
   * Seventeen rows, the same count as scalable, partModelIndex and unlockedItems, so an index valid for
   * one of them is valid for all.
   */
  static final short[][] partFocusVertex = {
    { -1, -1 },
    { 3, 2 },
    { 3, 0 },
    { 4, 1 },
    { 1, 0 },
    { 1, 1 },
    { 3, 0 },
    { 4, 0 },
    { 3, 0 },
    { 1, 0 },
    { 3, 0 },
    { 1, 0 },
    { 1, 0 },
    { 1, 0 },
    { 1, 0 },
    { 1, 0 },
    { -1, -1 }
  };

  static final boolean[] scalable = {
    false,
    false,
    false,
    false,
    true,
    true,
    false,
    true,
    false,
    true,
    false,
    true,
    true,
    true,
    true,
    true,
    false
  };

  static final int[] menuSpriteIds = { 256, 258, 260, 262, 255, 248 };

  static MeshModel[] menuModels;

  static final int[] hudSpriteIds = { 264, 266, 268, 270, 272 };

  static MeshModel[] altSprites;

  static final int[] iconSpriteIds = { 237, 238, 239, 240, 241, 242, 243, 244, 245, 246, 247 };

  static MeshModel[] bonusSprites;

  static final int[][] partModelIndex = {
    null,
    null,
    null,
    null,
    { 1, 0, 4, 0, 0, 3, 4, 2, 5, 2, 2, 4 },
    { 1, 0, 4, 0, 0, 3, 4, 2, 5, 2, 2, 4 },
    null,
    { 5, 6, 10, 9, 0, 1, 2, 3, 8, 7, 4, 2 },
    null,
    { 1, 0, 4, 0, 0, 3, 4, 2, 4, 2, 2, 4 },
    null,
    { 1, 0, 4, 0, 0, 3, 4, 2, 5, 2, 2, 4 },
    { 1, 0, 4, 0, 0, 3, 4, 2, 5, 2, 2, 4 },
    { 1, 0, 4, 0, 0, 3, 4, 2, 5, 2, 2, 4 },
    { 1, 0, 4, 0, 0, 3, 4, 2, 5, 2, 2, 4 },
    { 1, 0, 4, 0, 0, 3, 4, 2, 5, 2, 2, 4 },
    null
  };

  static short[][][] partLevels;

  static byte[] bonusPercents;

  static byte[][] carStats;

  static short[] boughtLevels;

  static byte[] styleCounts;

  static byte[][] styleIndices;

  static byte[][] styleFrames;

  static byte[] carWheelCounts;

  static int pendingStyleIndex;

  static int pendingStyleFrame;

  static byte[] optionCounts;

  static int wheelHeight;

  static int leftX;

  static int listX;

  static int listY;

  static int optionRow;

  static int optionCount;

  static int firstVisible;

  static int scrollEnd;

  static boolean needsRepaint;

  static boolean pageDirty;

  static int topSpeedNow;

  static int topSpeedOld;

  static int rateNow;

  static int rateOld;

  static int ratingNow;

  static int ratingOld;

  static int costNow;

  static int costOld;

  static int speedBonus;

  static int bonusB;

  static int bonusC;

  static int bonusD;

  static int garageCamDist;

  static int garageCamPitch;

  static int markerHeight;

  static int camMoveStart = 0;

  static int carOpacity = 100;

  static int comboStep = 0;

  /**
   * trackStates, trackOffsets, carPositions and spinDistance each hold four entries; trackOffsets
   * steps down by 16384 per entry.
   */
  static byte[] trackStates = { 2, 2, 2, 2 };

  static int[] trackOffsets = { 0, -16384, -32768, -49152 };

  static int baseAngle = 0;

  static int[][] carPositions = { { 0, 0, 0 }, { 0, 0, 0 }, { 0, 0, 0 }, { 0, 0, 0 } };

  static int[] spinDistance = { 0, 0, 0, 0 };

  static int originX = 0;

  static int originY = 0;

  static int originZ = 0;

  static int scrollOffset = 0;

  static int coastCounter = 250;

  static boolean finished = false;

  static boolean controlsVisible = true;

  static Effect carModel = null;

  static int speedFactor = 4;

  static ScrollLayer overlay;

  static int nitro = 0;

  static boolean boostActive = false;

  /**
   * Seven entries, matching flareStrips, whose values stay in the range 0 to 4.
   */
  public static final int[] flareDistances = {
    2129,
    1638,
    1228,
    409,
    -1638,
    -1884,
    -3276
  };

  public static final int[] flareStrips = {
    1,
    0,
    4,
    3,
    2,
    3,
    4
  };

  /**
   * Ascending values, starting at 0.
   */
  public static int[] flareStripOffsets = {
    0,
    11,
    15,
    25,
    29,
    52
  };

  public static int sunBackdropX = -1;

  public static int sunBackdropY = -1;

  public static int sunScreenX = 0;

  public static int sunScreenY = 0;

  /**
   * Per-race counters, all zeroed by resetRace; slot 14 is credited 30000 at the start of mode
   * 3.
   */
  static int[] raceCounters = new int[23];

  static final int[][] tallyRows = {
    {
      116,
      -1,
      0
    },
    {
      117,
      2,
      1
    },
    {
      118,
      4,
      3
    },
    {
      119,
      6,
      5
    },
    {
      120,
      8,
      7
    },
    {
      121,
      11,
      9
    },
    {
      122,
      13,
      12
    },
    {
      123,
      16,
      15
    },
    {
      124,
      -1,
      14
    }
  };

  static int bonusType = -1;

  static int popupHead;

  static int[] popupGroups;

  static int[] popupTimers;

  static boolean[] popupFlags;

  static int elapsedSec = 0;

  static int lastSec = -1;

  static int countUpTimer = 0;

  static int summaryRowCount = 0;

  static int[] summaryRows = new int[3];

  static int labelX;

  static boolean[] collected = new boolean[5];

  static boolean[] unlockedItems = new boolean[17];

  static boolean[] unlockedBadges = new boolean[3];

  static int rowHeight;

  static int[] rowX = new int[3];

  static int spawnTimer = 0;

  static int spawnIndex = 0;

  static int effectTimer;

  static int[] particleX;

  static int[] particleY;

  static int[] particleVx;

  static int[] particleVy;

  static int[] particleAge;

  static int[] particleLife;

  static int effectTop;

  static int effectBottom;

  static int effectSlope;

  static int fadeIn;

  static int[] bodyPaletteTarget;

  static int[] wheelPaletteTarget;

  static int[] bodyPaletteSaved;

  static int[] wheelPaletteSaved;

  static int[] bodyPaletteBlend;

  static int[] wheelPaletteBlend;

  static boolean saving = false;

  static boolean inMenu = false;

  /**
   * Set at the end of a statePhase 4 frame; the next drawRace consumes it.
   */
  static boolean snapshotPending;

  static Image snapshotImage;

  static int bannerTimer;

  static int bannerAmountIndex;

  public static int viewportWidth;

  public static int viewportHeight;

  public static int cameraScale;

  public static int cameraPosX;

  public static int cameraPosY;

  public static int cameraPosZ;

  public static int camFwdX;

  public static int camFwdZ;

  public static int camSinPitch;

  public static int camSinYaw;

  public static int camNegCosYaw;

  public static int camZero;

  public static int projW;

  public static int projH;

  public static int camUpX;

  public static int camUpY;

  public static int camUpZ;

  public static boolean hasBonus;

  public static int bonusCountdown = 0;

  public static boolean cameraFixed = false;

  static int selectedDriver;

  static short seenDrivers;

  static boolean selectedUnlocked;

  static int cellWidth;

  static int cellHeight;

  static int listStartX;

  static int listStartY;

  static int cellGap;

  static int creditIndex;

  static int creditOffset = 0;

  /**
   * Reads the size from GloftASR3.gameCanvas rather than from this object.
   */
  static void updateScreenSize() {
    screenWidth = GloftASR3.gameCanvas.getWidth();
    screenHeight = GloftASR3.gameCanvas.getHeight();
  }

  static void initScreenLayout() {
    sizeClass = 0;
    // Width above 210 selects 2, above 140 selects 1, and anything narrower keeps 0; a 176-pixel
    // screen, for example, falls in the middle band.
    if (screenWidth > 210) {
      sizeClass = 2;
    } else if (screenWidth > 140) {
      sizeClass = 1;
    }
    sizeClass = 1;
    ScrollLayer.defaultOrientation = 4;
    allocateBuffers();
  }

  /**
   * Empty body; processStartup still calls it between the layout and the state change.
   */
  static void initDisplay() {}

  // Re-reads the screen size for the first few ticks, then sets up the layout once.
  static void processStartup() {
    // Below 5 only the size is refreshed. From 5 on, the one-time setup runs and tickCount is
    // zeroed, so any later call begins polling the size again.
    if (tickCount < 5L) {
      updateScreenSize();
    } else {
      initScreenLayout();
      initDisplay();
      // Enters state 0 only after the layout exists, and raises the redraw flags through
      // setGameState.
      setGameState(0);
      tickCount = 0L;
    }
  }

  static void clearScreen() {
    // The clip is reset first so that an earlier clip cannot shrink the fill; the black area
    // covers pixels 0 to 499 in each direction.
    graphics.setClip(0, 0, 500, 500);
    graphics.setColor(0);
    graphics.fillRect(0, 0, 500, 500);
  }

  /**
   * Synchronized so that device events cannot interleave with each other. Events are compared by
   * identity with the API constants, other events are ignored, and any exception is swallowed so
   * that the listener never throws back into the player.
   */
  @Override
  public synchronized void playerUpdate(Player player, String eventName, Object data) {
    try {
      if (eventName == PlayerListener.DEVICE_UNAVAILABLE) {
        stopPlayer();
      } else if (eventName == PlayerListener.DEVICE_AVAILABLE) {
        startPlayer();
      }
    } catch (Exception ex) {
    }
  }

  /**
   * Forgets the current index without touching midiPlayer, so isSoundPlaying reports false even if
   * the player keeps running.
   */
  static void clearCurrentSound() {
    currentSound = -1;
  }

  /**
   * Empty body; calls do nothing.
   */
  static void unloadSound(int soundIndex) {}

  /**
   * Empty body; calls do nothing.
   */
  static void updateSound() {}

  /**
   * Leaves currentSound and loopCount untouched, so isSoundPlaying can still report true while the player
   * is stopped.
   */
  static void stopPlayer() {
    try {
      if (midiPlayer != null) {
        midiPlayer.stop();
      }
    } catch (Exception ex) {
    }
  }

  /**
   * Resumes the existing player from where it stopped; does nothing after closePlayer has cleared
   * midiPlayer.
   */
  static void startPlayer() {
    try {
      if (midiPlayer != null) {
        midiPlayer.start();
      }
    } catch (Exception ex) {
    }
  }

  /**
   * Reads an entry only the first time; later calls reuse the cached bytes. playMidi needs this to
   * have run for the same index, because it builds its player from soundData.
   */
  static void loadSound(int soundIndex) {
    if (soundData[soundIndex] == null) {
      soundData[soundIndex] = readArchiveEntry(soundIndex, false);
    }
  }

  // A loop count of 0 means the track repeats forever.
  static boolean playMidi(int soundIndex, int loops) {
    // Both the soundEnabled flag and a non-negative index are required; otherwise nothing plays and
    // the call still returns true.
    if (soundEnabled && soundIndex >= 0) {
      try {
        // The previous player is released first, so only one player ever exists and currentSound is
        // cleared before it is set again.
        closePlayer();
        // If soundData has no bytes for this index, creation throws inside the try, nothing plays,
        // and midiPlayer stays null from closePlayer.
        midiPlayer = Manager.createPlayer(new ByteArrayInputStream(soundData[soundIndex]), "audio/midi");
        // Registering the canvas routes device loss and return to playerUpdate.
        midiPlayer.addPlayerListener(GloftASR3.gameCanvas);
        // isSoundPlaying measures playing time from this stored start value.
        soundStartTimes[soundIndex] = currentTime;
        loopCount = loops;
        // The player API takes -1 as endless, so a 0 here becomes -1, while a 3, for example, is
        // passed on unchanged as three plays.
        if (loops == 0) {
          midiPlayer.setLoopCount(-1);
        } else {
          midiPlayer.setLoopCount(loops);
        }
        currentSound = soundIndex;
        // Prefetching realizes the player, which the API requires before controls such as
        // VolumeControl can be fetched, so this call must come before the volume line.
        midiPlayer.prefetch();
        ((VolumeControl) ((Controllable) midiPlayer).getControl("VolumeControl")).setLevel(GameConfig.volume);
        midiPlayer.start();
      } catch (Exception ex) {
        // A player that failed to start is closed, so isSoundPlaying reports no sound.
        closePlayer();
      }
      // True is returned whether or not playback actually started, because errors are caught
      // above.
      return true;
    } else {
      return true;
    }
  }

  /**
   * A started player is stopped first, then deallocated and closed, and the reference is dropped.
   * Both paths return false and leave currentSound at -1. If an error occurs, midiPlayer is still set to
   * null, so the next playMidi creates a fresh player.
   */
  static boolean closePlayer() {
    try {
      if (midiPlayer != null) {
        currentSound = -1;
        loopCount = -1;
        if (midiPlayer.getState() == Player.STARTED) {
          midiPlayer.stop();
        }
        midiPlayer.deallocate();
        midiPlayer.close();
        midiPlayer = null;
      }
      return false;
    } catch (Exception ex) {
      currentSound = -1;
      midiPlayer = null;
      return false;
    }
  }

  /**
   * With currentSound -1 the answer is false, and endless looping gives true. Otherwise a sound counts as
   * playing until its length has elapsed: sound 7, started at currentTime 1000, is playing at
   * 10000 (9000 < 9450) but not at 10500.
   */
  static boolean isSoundPlaying() {
    if (currentSound < 0) {
      return false;
    }
    return loopCount == 0 ? true : currentTime - soundStartTimes[currentSound] < soundLengths[currentSound];
  }

  /**
   * Keeps the outgoing state in previousState and flags a full redraw. Going from -1 to 0, for example,
   * leaves previousState at -1 and gameState at 0. Returns its argument so callers can chain it.
   */
  public static int setGameState(int value) {
    previousState = gameState;
    gameState = value;
    fullRedraw = true;
    clearFlag = true;
    return value;
  }

  /**
   * Closes the player and drops every cached sound, so that the next loadSound reads the new set.
   */
  static void releaseSounds() {
    closePlayer();
    for (int i = 0; i < soundData.length; i++) {
      soundData[i] = null;
    }
  }

  /**
   * Called right after a batch of loadSound with the music to come; playMidi starts it later, so
   * nothing is prepared here.
   */
  static void playTheme(int soundIndex) {}

  /**
   * Sets or clears every full-redraw flag at once.
   */
  static void setFullRedraw(boolean redraw) {
    fullRedraw = redraw;
    clearFlag = redraw;
    listDirty = redraw;
    needsRedraw = redraw;
  }

  /**
   * Progress tick inside one loader step; the gauge follows loadStep, so nothing is drawn here.
   */
  static void advanceLoading() {}

  /**
   * Measures a text in detailFont; the result is not used.
   */
  static void prepareText(int textId) {
    detailFont.drawText(textId);
  }

  /**
   * Second half of the main-menu quick race after chooseQuickRaceTrack, which already sets the
   * track, the race type, the stat bonuses and the style; race loading does the rest.
   */
  static void prepareRace() {}


    /*
     * Drives the game as a full-screen canvas: one instance runs as the loop thread and receives paint
     * and visibility callbacks, while all game and layout state lives in static fields. run() repeats
     * input polling, update() and updateSound() until gameState becomes -1, then repaints and blocks
     * until paint, which hands drawing to render, is done. openMenu fills the shared layout
     * fields (actionTable, menuRowCount, menuX/menuY, rowPitch and the highlight rectangle
     * highlightX/highlightY/highlightW/highlightH), which moveCursor, toggleMenuItem and drawMenu then read. The listDirty
     * and fullRedraw flags decide how much drawMenu repaints. loadStartupResources must run before any
     * menu is opened, because menus use mainFont and menuLabelSuffix, which it creates.
     */

    /**
     * Resets the layout to defaults (centred x, menuY -1 meaning "compute it", highlight height
     * pointerHeight), applies the overrides for menuType, then positions the rows vertically
     * whenever an actionTable was chosen, and returns setGameState(menuType).
     */
    public static int openMenu(int menuType, int cursor) {
        cursorIndex = cursor;
        actionTable = null;
        menuRowCount = 0;
        leftSoftKey = 324;
        rightSoftKey = 323;
        menuStyle = 1;
        menuTitle = -1;
        alignFlags = 6;
        menuX = screenWidth >> 1;
        menuY = -1;
        listDirty = true;
        highlightH = pointerHeight;
        // Only case 11 sets this, and rowPitch is not reset above, so it takes the row pitch left
        // over from the previous menu.
        int extraOffset = 0;

        switch (menuType) {
            case 4:
                actionTable = languageItems;
                rightSoftKey = -1;
                menuStyle = 0;
                menuX = scaleX(17);
                menuTitle = 44;
                break;
            case 5:
                actionTable = yesNoItems;
                rightSoftKey = -1;
                menuStyle = 0;
                alignFlags = 3;
                menuTitle = 135;
                break;
            case 7:
                actionTable = mainMenuItems;
                rightSoftKey = -1;
                menuX = scaleX(17);
                // Starts track 0 when nothing plays; if something plays with currentSound not 0 it is
                // restarted, and with currentSound 0 it is left playing.
                if (!isSoundPlaying()) {
                    playMidi(0, 1);
                } else if (currentSound != 0) {
                    closePlayer();
                    playMidi(0, 1);
                }
                break;
            case 8:
                if (currentSound == 0) {
                    closePlayer();
                }
                actionTable = optionsItems;
                menuTitle = 34;
                menuX = scaleX(17);
                break;
            case 9:
                if (currentSound == 0) {
                    closePlayer();
                }
                menuDirty = true;
                menuStyle = 3;
                menuRowCount = 1;
                highlightW = screenWidth - 2 * scaleX(10);
                // Case 9 shows wrapped text rather than a list, so it sets no actionTable and the
                // layout block below is skipped; on an exception archiveBuffer keeps its previous
                // contents.
                try {
                    archiveBuffer = mainFont.wrapText(getText(cursorIndex).getBytes("UTF-8"), highlightW);
                } catch (Exception ex) {
                }

                rowPitch = ScrollLayer.textHeight;
                break;
            case 11:
                actionTable = yesNoItems;
                menuTitle = 3;
                extraOffset = rowPitch;
                alignFlags = 3;
                // Outside gameState 7 and 8 this menu is drawn as a dialog box with explicit side
                // margins.
                if ((gameState != 7) && (gameState != 8)) {
                    menuStyle = 3;
                    highlightH = mainFont.getFirstFrameHeight();
                    highlightX = scaleX(10);
                    highlightW = screenWidth - 2 * highlightX;
                }
                break;
            case 19:
                // Style -1 makes drawMenu paint no backdrop, and the fixed menuY skips the centring
                // below; slideStep restarts the drawBanner slide.
                menuStyle = -1;
                actionTable = preRaceItems;
                menuX = scaleX(17);
                menuY = scaleY(20);
                slideStep = 0;
                break;
            case 23:
                menuDirty = true;
                actionTable = pauseMenuItems;
                menuStyle = 3;
                highlightH = mainFont.getFirstFrameHeight();
                if ((isSoundPlaying()) && (currentSound < 10)) {
                    closePlayer();
                }
                alignFlags = 3;
                highlightX = scaleX(10);
                menuX = screenWidth >> 1;
                highlightW = screenWidth - 2 * highlightX;
                break;
            case 30:
                actionTable = languageItems;
                menuStyle = 1;
                menuX = scaleX(17);
                // Same entries and title as case 4, but both soft-key bars stay visible and the
                // background image is drawn.
                menuTitle = 44;
        }
        int freeTop;
        int rowGap;
        int extraHeight;
        // Layout runs only for list menus; the case 9 dialog keeps the rowPitch and menuRowCount it
        // set itself.
        if (actionTable != null) {
            if (menuY == -1) {
                // The return value is dropped; ScrollLayer.bounds[3], read right after, is taken
                // as the top of the free area, and the rows are centred between it and the bottom
                // bar at a pitch of highlight height plus 2.
                if (menuBackground != null) {
                    menuBackground.getFrameHeight(1);
                    freeTop = ScrollLayer.bounds[3];
                    int lineH = mainFont.getLineSpacing();
                    rowGap = screenHeight - softKeyHeight - buttonHeight - lineH - freeTop;
                    menuRowCount = actionTable.length;
                    extraHeight = rowGap / menuRowCount;
                    rowPitch = highlightH + 2;
                    listHeight = rowPitch * menuRowCount;
                    menuY = freeTop + rowGap / 2 - listHeight / 2;
                } else {
                    // Without a menu background the rows are centred on the whole screen: with
                    // highlightH 16 and line spacing 4 the pitch is 20, three rows span 56, and on a
                    // 220 px screen menuY = (220 - 56) / 2 = 82 plus extraOffset.
                    int lineH = mainFont.getLineSpacing();
                    rowPitch = highlightH + lineH;
                    menuRowCount = actionTable.length;
                    listHeight = rowPitch * menuRowCount - lineH;
                    menuY = (screenHeight - listHeight) / 2 + extraOffset;
                }
            } else {
                int lineH = mainFont.getLineSpacing();
                rowPitch = highlightH + lineH;
                menuRowCount = actionTable.length;
                listHeight = rowPitch * menuRowCount - lineH;
            }
            // Bit 2 lowers the rows by half a highlight and bit 0x20 by a full one; drawMenu
            // subtracts the same amounts when it places the highlight box.
            if ((alignFlags & 2) != 0) {
                menuY += highlightH / 2;
            }
            if ((alignFlags & 0x20) != 0) {
                menuY += highlightH;
            }
            // Needs menuLabelSuffix, allocated with 10 entries in loadStartupResources, so menuRowCount
            // must not exceed 10.
            updateMenuLabels();
        }


        return setGameState(menuType);
    }

    /**
     * Wraps at both ends: with 3 rows, moving back from 0 gives 2. If both bit groups are set in
     * one tick, both moves apply, so index 1 goes to 0 and back to 1.
     */
    static void moveCursor() {
        if ((keysPressed & 0x404) != 0) {
            if (cursorIndex > 0) {
                cursorIndex -= 1;
            } else {
                cursorIndex = (menuRowCount - 1);
            }
            listDirty = true;
        }
        if ((keysPressed & 0x900) != 0) {
            if (cursorIndex < menuRowCount - 1) {
                cursorIndex += 1;
            } else {
                cursorIndex = 0;
            }
            listDirty = true;
        }
    }

    /**
     * Scales from a 176-wide layout with integer division: on a 240 px screen scaleX(17) = 4080 /
     * 176 = 23.
     */
    static int scaleX(int value) {
        return value * screenWidth / 176;
    }

    /**
     * Scales from a 220-high layout: on a 320 px screen scaleY(20) = 6400 / 220 = 29.
     */
    static int scaleY(int value) {
        return value * screenHeight / 220;
    }

    static void drawBackground() {
        // Anchor 0x14 is Graphics.TOP | Graphics.LEFT, so the image covers the screen from the
        // origin.
        graphics.drawImage(bufferImage, 0, 0, 0x14);
    }

    /**
     * Repaints in three levels: fullRedraw redraws title, soft keys and every row; listDirty
     * moves the highlight after a cursor change; otherwise only the selected row and the animated
     * cursor sprite are redrawn each frame.
     */
    static void drawMenu() {
        boolean cursorVisible = true;
        // Outside a full redraw, the backdrop is restored only inside the last highlight
        // rectangle, which erases the old highlight and cursor sprite.
        if (!fullRedraw) {
            graphics.setClip(highlightX, highlightY, highlightW, highlightH);
        }
        int i;
        if (menuStyle == 0) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
        }
        if (menuStyle == 1) {
            drawBackground();
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        if (menuStyle == 3) {
            cursorVisible = false;
            drawDialogBox();
        }
        if (fullRedraw) {
            fullRedraw = false;
            if (menuTitle >= 0) {
                mainFont.setPalette(0);
                // The title sits two row pitches above the first row.
                mainFont.drawOption(graphics, menuTitle, menuX, menuY - 2 * rowPitch, alignFlags, 0xffffff, (languageIndex == 0));
            }
            drawMenuOverlay();
            for (i = 0; i < menuRowCount; i++) {
                drawMenuItem(i, menuX, menuY + i * rowPitch, alignFlags, mainFont, 0);
            }
        }
        if (listDirty) {
            listDirty = false;
            highlightY = menuY + cursorIndex * rowPitch;
            if (cursorVisible) {
                // redraw the neighbours (with wrap-around) and the selected row
                int prev = cursorIndex - 1;
                if (cursorIndex == 0) {
                    prev = menuRowCount - 1;
                }
                drawMenuItem(prev, menuX, menuY + prev * rowPitch, alignFlags, mainFont, 0);
                int next = cursorIndex + 1;
                if (cursorIndex == menuRowCount - 1) {
                    next = 0;
                }
                drawMenuItem(next, menuX, menuY + next * rowPitch, alignFlags, mainFont, 0);

                drawMenuItem(cursorIndex, menuX, highlightY, alignFlags, mainFont, 0);
                if (languageIndex != 0) {
                    // For a languageIndex other than 0 a non-positive measured width falls back to 12 so
                    // the highlight keeps some width.
                    if (ScrollLayer.maxLineWidth <= 0) {
                        ScrollLayer.maxLineWidth = 12;
                    }
                }
                // Builds the new highlight box from the measured label: with menuX 88, pointerWidth
                // 6 and a 40 px label, highlightX is 82 and highlightW 46; alignment bit 1 moves highlightX back
                // by half the label to 62, and bits 2 and 0x20 undo the row shift from openMenu.
                highlightX = menuX - pointerWidth;
                highlightY += ScrollLayer.textHeight / 2 - pointerHeight / 2;
                highlightW = pointerWidth + ScrollLayer.maxLineWidth;
                if ((alignFlags & 1) != 0) {
                    highlightX -= ScrollLayer.maxLineWidth / 2;
                }
                if ((alignFlags & 2) != 0) {
                    highlightY -= ScrollLayer.textHeight / 2;
                }
                if ((alignFlags & 0x20) != 0) {
                    highlightY -= ScrollLayer.textHeight;
                }
            } else {
                graphics.setColor(0x305050);
                int extraGap = 0;
                if (sizeClass == 0) {
                    extraGap = 1;
                }
                int textH = mainFont.getFirstFrameHeight() / 4;
                int fillY = highlightY - textH / 2 - extraGap;
                if ((alignFlags & 2) != 0) {
                    fillY -= ScrollLayer.textHeight / 2;
                }
                if ((alignFlags & 0x20) != 0) {
                    fillY -= ScrollLayer.textHeight;
                }
                if (languageIndex != 0) {
                    extraGap += 2;
                }
                graphics.fillRect(highlightX, fillY, highlightW, highlightH + textH + extraGap);
                drawMenuItem(cursorIndex, menuX, highlightY, alignFlags, mainFont, 0);
            }
        } else if (cursorVisible) {
            // Idle frames redraw the selected row and the cursor sprite at the left edge of the
            // highlight, centred on pointerHeight.
            drawMenuItem(cursorIndex, menuX, menuY + cursorIndex * rowPitch, alignFlags, mainFont, 0);
            drawPointer(highlightX + pointerWidth, highlightY + (pointerHeight >> 1), true, 0);
        }
        // In gameState 19, rows 1 and 2 get a gauge when their unlock check passes; the gauge x is
        // taken from ScrollLayer.maxLineWidth read after drawing the label, plus half the icon
        // width.
        if (gameState == 19) {
            for (int row = 0; row < menuRowCount; row++) {
                if ((row == 1) && (hasAnyUnlock()) || ((row == 2) && (hasNewUnlock()))) {
                    mainFont.drawText(actionTable[row]);
                    drawLeftGauge(menuX + ScrollLayer.maxLineWidth + 1 + badgeFont.getScaledWidth(2) / 2, menuY + row * rowPitch - mainFont.getFirstFrameHeight() / 2);
                }
            }
        }
    }

    /**
     * Draws the frame behind a dialog-style menu; called from drawMenu before its fullRedraw
     * check.
     */
    static void drawDialogBox() {
        // A full redraw repaints the race scene and then the top and bottom bands over it.
        if (fullRedraw) {
            drawRace();
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(RoadRenderer.hazeColor);
            graphics.fillRect(0, 0, screenWidth, bandHeight);
            graphics.setColor(RoadRenderer.fogColor);
            graphics.fillRect(0, screenHeight - bottomBandHeight, screenWidth, bottomBandHeight);
        }
        // Setting fullRedraw here makes drawMenu, further on in the same call, redraw the title
        // and all rows on top of the fresh box.
        if (listDirty) {
            fullRedraw = true;
            scaleY(2);
            // Box height covers every row plus 10, and two more pitches for a title: 3 rows at
            // pitch 20 with a title give 60 + 10 + 40 = 110, centred at y 55 on a 220 px screen.
            int boxH = rowPitch * menuRowCount + 10;
            if (menuTitle >= 0) {
                boxH += 2 * rowPitch;
            }
            int boxW = highlightW + 10;
            int boxX = (screenWidth - boxW) / 2;
            int boxY = (screenHeight - boxH) / 2;
            graphics.setColor(RoadRenderer.fogColor);
            graphics.fillRect(boxX, boxY, boxW, boxH);
            graphics.setColor(0xffffff);
            graphics.drawRect(boxX + 1, boxY + 1, boxW - 3, boxH - 3);
        }
    }

    /**
     * A row with a suffix draws its label text joined with the suffix text; other rows draw the
     * label by id. The last argument is true only in languageIndex 0.
     */
    static void drawMenuItem(int index, int x, int y, int align, ScrollLayer layer, int palette) {
        layer.setPalette(palette);
        if (menuLabelSuffix[index] >= 0) {
            mainFont.drawStringOption(graphics, getText(actionTable[index]) + getText(menuLabelSuffix[index]), x, y, align, 0xffffff, (languageIndex == 0));
        } else {
            mainFont.drawOption(graphics, actionTable[index], x, y, align, 0xffffff, (languageIndex == 0));
        }
    }

    static void drawMenuOverlay() {
        drawSoftKeys(graphics);
    }

    /**
     * Draws soft-key groups 1 and 2 at the bottom-left and bottom-right corners, each only while
     * its field is positive; openMenu sets rightSoftKey to -1 to hide the right one.
     */
    static void drawSoftKeys(Graphics graphics) {
        if (leftSoftKey > 0) {
            cornerSprites.drawGroup(graphics, 1, 0, screenHeight, 0);
        }
        if (rightSoftKey > 0) {
            cornerSprites.drawGroup(graphics, 2, screenWidth, screenHeight, 0);
        }
    }

    /**
     * The frame advances every second loop iteration: with 4 frames and blinkCounter 9, frame 4 %
     * 4 = 0 is shown.
     */
    static void drawPointer(int x, int y, boolean flip, int palette) {
        int group = flip ? 0 : 1;
        int frames = pointerSprite.getGroupCount(group);
        pointerSprite.drawGroupPart(graphics, group, blinkCounter / 2 % frames, x, y, palette);
    }

    /**
     * scrollMetrics[0] and [2] serve as an item's left and right bounds; starting scrollX at left
     * minus right puts the first item exactly one width off the left edge.
     */
    static void initScrollStrip() {
        scrollIndex = 0;
        scrollMetrics = new int[4];
        scrollCount = carInfo.length;
        buttonFont.computeBounds(scrollMetrics, carInfo[scrollIndex][0], 0, 0, 0, 0, 0);
        scrollX = scrollMetrics[0] - scrollMetrics[2];
    }

    /**
     * Deltas above 819 are ignored. The strip moves 30 * delta / 4096 pixels, so a delta of 270
     * moves it 1 px.
     */
    static void advanceScrollStrip(int delta) {
        if (delta > 819) {
            return;
        }
        fullRedraw = true;
        int step = 30 * delta >> 12;
        scrollX += step;
        // Once the first item is more than 10 px in, the item before it in carInfo, wrapping
        // to the end, is put in front at its width plus a 10 px gap; scrollCount never goes past
        // the item count.
        if ( scrollX > 10 ) {
            scrollIndex -= 1;
            if (scrollIndex < 0) {
                scrollIndex += carInfo.length;
            }
            buttonFont.computeBounds(scrollMetrics, carInfo[scrollIndex][0], 0, 0, 0, 0, 0);
            scrollX -= (scrollMetrics[2] - scrollMetrics[0] + 10);
            if (scrollCount < carInfo.length) {
                scrollCount += 1;
            }
        }
    }

    /**
     * Draws items left to right from scrollIndex, wrapping through carInfo, until scrollCount
     * items are drawn or x passes the right edge; spacing matches advanceScrollStrip.
     */
    static void drawScrollStrip() {
        int x = scrollX;
        int index = scrollIndex;
        int count = scrollCount;
        graphics.setClip(0, 0, screenWidth, screenHeight);
        while ((count > 0) && (x < screenWidth)) {
            int item = carInfo[index][0];
            buttonFont.computeBounds(scrollMetrics, item, 0, 0, 0, 0, 0);
            buttonFont.drawGroup(graphics, item, x - scrollMetrics[0], screenHeight - softKeyHeight - buttonHeight / 2 - 1, 0);
            x += (scrollMetrics[2] - scrollMetrics[0] + 10);
            index = (index + 1) % carInfo.length;
            count--;
        }
    }

    /**
     * Slides the banner in from the left over slideStep 0..9: with gridWidth 180 and slideStep 3 the
     * offset is -180 + 60 = -120, and it reaches 0 at step 9.
     */
    static void drawBanner(Graphics graphics, int fontIndex, int bannerHeight) {
        int offset = -gridWidth + gridWidth * slideStep / 9;
        portraits[fontIndex].setPalette(0);
        graphics.setClip(0, 0, screenWidth, bannerHeight);
        // Nothing is drawn while the banner lies fully left of the screen; the clip is restored
        // afterwards so later drawing is not cut to the banner height.
        if (offset + gridWidth >= 0) {
            portraits[fontIndex].drawGroup(graphics, 0, offset, bannerHeight - portraits[fontIndex].getFrameHeight(0) + introOffset, 0);
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Clears to black and centres title groups 0 and 1 at the top and at baseY; when the logo is
     * narrower than the screen, the side gaps are tiled with groups 37 and 38, stepped by the
     * width of group 16.
     */
    static void drawSplash(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        bigFont.drawGroup(graphics, 0, screenWidth >> 1, 0, 0);
        bigFont.drawGroup(graphics, 1, screenWidth >> 1, baseY, 0);
        int logoWidth = bigFont.getScaledWidth(0);
        if (logoWidth < screenWidth) {
            int tileStep = bigFont.getScaledWidth(16);
            int startX = (screenWidth - logoWidth) / 2;
            drawTiledRow(graphics, 37, logoWidth, tileStep, startX, 0);
            drawTiledRow(graphics, 38, logoWidth, tileStep, startX, baseY);
        }
    }

    static void drawTitleCard(Graphics graphics, int titleIndex) {
        drawSplash(graphics);
        drawScoreBoard(graphics);
        mainFont.setPalette(1);
        mainFont.drawOption(graphics, titleIndex, 1, (headerHeight >> 1) - 1, 6, 0xffffff, (languageIndex == 0));
    }

    /**
     * Tiles out from both ends of the span: with screen 240, span 176, step 16 and startX 32,
     * tiles go left at 16 and 0, then right at 208, 224 and 240.
     */
    static void drawTiledRow(Graphics graphics, int index, int span, int step, int startX, int y) {
        int x = startX;
        while (x > 0) {
            bigFont.drawGroup(graphics, index, x - step, y, 0);
            x -= step;
        }
        x = startX + span;
        while (x <= screenWidth) {
            bigFont.drawGroup(graphics, index, x, y, 0);
            x += step;
        }
    }

    /**
     * The completion figure adds up to 90 from money and up to 10 from owned cars: money 500000
     * gives 45, 14 of 28 cars give 5, for a total of 50.
     */
    static void drawScoreBoard(Graphics graphics) {
        int rowY = baseY + (headerHeight >> 1);
        mainFont.setPalette(1);
        mainFont.drawStringOption(graphics, money + " " + getText(80), 1, rowY, 6, 0xffffff, true);
        detailFont.setPalette(0);
        // completion: up to 90 from money, up to 10 from owned cars
        int pct = money * 90 / 1000000;
        if (pct > 90) {
            pct = 90;
        }
        int owned = 0;
        for (int i = 0; i < 28; i++) {
            if (eventMedals[i] == 1) {
                owned++;
            }
        }
        int total = pct + owned * 10 / 28;
        // Shows at least 1 whenever playerLevel is positive, so some progress is never shown as 0.
        if ((total == 0) && (playerLevel > 0)) {
            total = 1;
        }
        detailFont.drawStringOption(graphics, getText(55) + total + getText(83), screenWidth - 1, rowY, 10, 0xffffff, (languageIndex == 0));
    }

    /**
     * animTime masked to 0..511 sweeps the gauge through all frames every 512 ms.
     */
    static void drawLeftGauge(int x, int y) {
        drawLabelFitted(badgeFont, 0, x, y, 0, (int) (animTime & 0x1ffL), 512);
    }

    /**
     * (animTime & 0xfff) >> 5 lies in 0..127, so this gauge runs its frames over 4096 ms.
     */
    static void drawRightGauge(int x, int y) {
        drawLabelFitted(badgeFont, 1, x, y, 0, (int) (animTime & 0xfffL) >> 5, 128);
    }

    /**
     * Maps value in 0..max to a frame index value * frameCount / max: 8 frames, value 300, max 512
     * give frame 4. Values at or above max clamp to the last frame and return true.
     */
    static boolean drawLabelFitted(ScrollLayer layer, int index, int x, int y, int align, int value, int max) {
        boolean clipped = false;
        int width = layer.getGroupCount(index);
        int pos = value * width / max;
        if (pos > width - 1) {
            pos = width - 1;
            clipped = true;
        }
        layer.drawGroupPart(graphics, index, pos, x, y, align);
        return clipped;
    }

    /**
     * Fills menuLabelSuffix for each row: row 42 gets 50 or 51 from soundEnabled, row 43 gets 76 or 77
     * from metricFlag, and -1 makes drawMenuItem draw the plain label.
     */
    static void updateMenuLabels() {
        for (int row = 0; row < menuRowCount; row++) {
            if (actionTable[row] == 42) {
                menuLabelSuffix[row] = soundEnabled ? 50 : 51;
            } else if (actionTable[row] == 43) {
                menuLabelSuffix[row] = metricFlag ? 76 : 77;
            } else {
                menuLabelSuffix[row] = -1;
            }
        }
    }

    /**
     * Flips the setting behind the selected toggle row and updates its suffix; other rows are
     * ignored. In gameState 8 it also asks for a full redraw, and turning row 42 there starts
     * track 10 if nothing is playing.
     */
    static void toggleMenuItem() {
        if (actionTable[cursorIndex] == 42) {
            soundEnabled = !soundEnabled;
            menuLabelSuffix[cursorIndex] = soundEnabled ? 50 : 51;
            if (gameState == 8) {
                if (!isSoundPlaying()) {
                    playMidi(10, 1);
                }
                fullRedraw = true;
            }
            listDirty = true;
        } else if (actionTable[cursorIndex] == 43) {
            metricFlag = !metricFlag;
            menuLabelSuffix[cursorIndex] = metricFlag ? 76 : 77;
            if (gameState == 8) {
                fullRedraw = true;
            }
            listDirty = true;
        }
    }

    /**
     * Clears to black and draws groups 0 to 2 at y; group 2 keeps the palette chosen by
     * rightSelected.
     */
    static void drawToggleMenu(Graphics graphics, int y, boolean leftSelected, boolean rightSelected) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        menuBackground.setPalette(leftSelected ? 1 : 0);
        menuBackground.drawGroup(graphics, 0, 0, y, 0);
        menuBackground.setPalette(rightSelected ? 1 : 0);
        menuBackground.drawGroup(graphics, 1, 0, y, 0);
        menuBackground.drawGroup(graphics, 2, 0, y, 0);
    }

    /**
     * While slowMotionTicks counts down, frameDelta is 4 for values above 15 and then climbs, 21 at 15 and
     * 63 at 1, before settling at 66; in gameState 22 while chasing it is 45.
     */
    static void updateFrameDelta() {
        if (slowMotionTicks > 0) {
            if (slowMotionTicks > 15) {
                frameDelta = 4;
            } else {
                frameDelta = 66 - slowMotionTicks * 3;
            }
            slowMotionTicks -= 1;
        } else if ((gameState == 22) && (chasing)) {
            frameDelta = 45;
        } else {
            frameDelta = 66;
        }
    }

    /**
     * Starts without a timestamp and with setGameState(100); the loop thread is started
     * elsewhere.
     */
    ResourceLoader() {
        super.setFullScreenMode(true);
        tickCount = 0L;
        setGameState(100);
        statePhase = 0;
        suspended = false;
    }

    public void hideNotify() {
        pauseGame();
    }

    public void showNotify() {
        resumeGame();
    }

    /**
     * Returns at once when already suspended, so repeated hide notices do nothing; the player is
     * closed and suspended set even if an exception is thrown.
     */
    static void pauseGame() {
        try {
            if (suspended) {
                return;
            }
            currentTime = System.currentTimeMillis();
            suspended = true;
            closePlayer();
            currentSound = -1;
        } catch (Exception ex) {
            suspended = true;
            closePlayer();
        }
    }

    /**
     * Runs only after pauseGame. It redraws everything, extends a pending fade in gameState 6 or 7
     * by 3 s, and opens menu 23 in gameState 22 or 25; suspended is cleared last, so the loop
     * resumes only once this state is in place.
     */
    void resumeGame() {
        if (!suspended) {
            return;
        }
        resetInput(0);
        // Restarting the clock stops the fixed-step loop from trying to catch up on the time spent
        // hidden.
        currentTime = System.currentTimeMillis();
        fullRedraw = true;
        listDirty = true;
        menuDirty = true;
        forcedRedrawTicks = 10;
        if (((gameState == 6) || (gameState == 7)) && (noticeHeight == 50)) {
            noticeTime = System.currentTimeMillis() + 3000L;
        }
        if (gameState == 22) {
            currentTime = System.currentTimeMillis();
        }
        if ((gameState == 22) || (gameState == 25)) {
            openMenu(23, 0);
        }
        if ((gameState == 11) || (gameState == 5)) {
            cursorIndex = 1;
        }
        suspended = false;
    }

    /**
     * Yields while suspended. Each iteration runs the logic, repaints unless skipFrames is
     * positive, then updates frameDeltaMs, the fixed-point delta, animTime and blinkCounter.
     */
    public void run() {
        try {
            currentTime = System.currentTimeMillis();
            while (gameState != -1) {
                if (suspended) {
                    Thread.yield();
                    continue;
                }

                long elapsedBefore = currentTime;
                updateFrameDelta ();
                framesThisTick = 0;
                frameDuration = System.currentTimeMillis();
                if (gameState == 22) {
                    // fixed 66 ms logic steps, at most 4 per rendered frame
                    long now = System.currentTimeMillis();
                    // Catch-up is capped at 4 steps: at 400 ms behind, steps run at 400, 334, 268
                    // and 202 ms, and the remaining 136 ms are dropped by snapping currentTime to
                    // now.
                    while ((now - currentTime) >= 66L) {
                        if (framesThisTick >= 4) {
                            currentTime = now;
                            break;
                        }
                        if (skipFrames > 0) {
                            skipFrames--;
                        }
                        if ((platformId != 1) || (platformVariant != 14)) {
                            Thread.yield();
                        }

                        pollInput();
                        update();
                        updateSound();
                        currentTime += 66L;
                        framesThisTick++;


                    }
                } else {
                    if (skipFrames > 0) {
                        skipFrames--;
                    }
                    // Other states wait until at least 71 ms (0x47) have passed since the last
                    // step, then run exactly one step.
                    while ((System.currentTimeMillis() - currentTime) < 0x47) {
                        Thread.yield();
                    }

                    pollInput();
                    update();
                    updateSound();
                    currentTime = System.currentTimeMillis();
                }
                frameDuration = System.currentTimeMillis() - frameDuration;
                if (skipFrames <= 0) {
                    // serviceRepaints blocks until paint has run, so drawing finishes before the
                    // next logic step.
                    repaint();
                    serviceRepaints();
                }
                if (elapsedBefore != 0L) {
                    frameDeltaMs = (int) (System.currentTimeMillis() - elapsedBefore);
                }
                frameDeltaFixed = (frameDeltaMs << 12) / 1000;
                System.currentTimeMillis();
                animTime += frameDeltaMs;
                blinkCounter++;

            }
        } catch (Exception ex) {
        }
        
        // Reached when gameState becomes -1 or an exception leaves the loop; either way the MIDlet
        // is destroyed.
        GloftASR3.instance.destroyApp(true);
        GloftASR3.instance = null;
    }

    public void paint(Graphics graphics) {
        // inPaint is true only while render runs.
        inPaint = true;
        render(graphics);
        inPaint = false;
    }

    /**
     * Loads the two startup images from "/init", entries 0 and 2, or 1 and 3 when sizeClass is
     * above 0, into pixel buffers sized to the main image. It then loads the character index and
     * both fonts from "/font", allocates the save and menu tables, reads the version property and
     * loads the saved record and the track.
     */
    public static void loadStartupResources() {
        ScrollLayer.initCrcTable();
        introOffset = 0;
        loadArchive("/init", true);
        int langOffset = sizeClass > 0 ? 1 : 0;
        final int LANG_INIT_PRM = 0;
        final int LANG_INIT_MSK = 2;
        byte[] firstBytes = readArchiveEntry(LANG_INIT_PRM + langOffset, false);
        Image mainImage = Image.createImage(firstBytes, 0, firstBytes.length);
        byte[] secondBytes = readArchiveEntry(LANG_INIT_MSK + langOffset, false);
        Image maskImage  = Image.createImage(secondBytes, 0, secondBytes.length);
        closeArchive();
        splashWidth = mainImage.getWidth();
        splashHeight = mainImage.getHeight();
        maskPixels = new int[splashWidth * splashHeight];
        mainPixels = new int[splashWidth * splashHeight];
        // The map size comes from the main image, so its offset is 0; a smaller mask is centred,
        // so a 100x50 mask in 120x60 starts at 10 + 5 * 120 = 610.
        int offsetX = splashWidth - mainImage.getWidth() >> 1;
        int offsetY = splashHeight - mainImage.getHeight() >> 1;
        ResourceLoader.copyImageRegion(mainImage, mainPixels, offsetX + offsetY * splashWidth, splashWidth, 0, 0, mainImage.getWidth(), mainImage.getHeight());
        splashPixels = mainPixels;
        int maskX = splashWidth - maskImage.getWidth() >> 1;
        int maskY = splashHeight - maskImage.getHeight() >> 1;
        ResourceLoader.copyImageRegion(maskImage, maskPixels, maskX + maskY * splashWidth, splashWidth, 0, 0, maskImage.getWidth(), maskImage.getHeight());
        pairIndex = new int[splashWidth * splashHeight];
        pairCount = 0;
        pairMask = new int[256];
        pairMain = new int[256];
        pairBlend = new int[256];
        forcedRedrawTicks = 0;
        loadArchive("/font", true);
        ScrollLayer.charIndex = readArchiveEntry(6, false);
        mainFont = new ScrollLayer();
        final int LANG_INIT_PRM1 = 0;
        final int LANG_INIT_PRM2 = 3;
        // mainFont uses entry sizeClass and detailFont entry 3 + sizeClass of the font archive.
        mainFont.loadData(readArchiveEntry(LANG_INIT_PRM1 + sizeClass, false), 0);
        detailFont = new ScrollLayer();
        detailFont.loadData(readArchiveEntry(LANG_INIT_PRM2 + sizeClass, false), 0);
        closeArchive();
        popupGroups = new int[2];
        popupTimers = new int[2];
        popupFlags = new boolean[2];
        carStats = new byte[12][17];
        optionCounts = new byte[17];
        boughtLevels = new short[17];
        eventsWon = new byte[7];
        eventsWon = new byte[7];
        eventMedals = new byte[28];
        bestScores = new int[28];
        menuLabelSuffix = new int[10];
        clearCurrentSound();
        appVersion = ((MIDlet) GloftASR3.instance).getAppProperty("MIDlet-Version");
        // A missing or empty version property is replaced with "0.0.0".
        if ((appVersion == null) || (appVersion.length() == 0)) {
            appVersion = "0.0.0";
        }
        resetGameData();
        syncSaveRecord(false);
        languageIndex = 0;
        loadText(languageIndex);
        if (languageIndex > 0) {
            BitmapFont.loadCurrentFont();
        }
    }

    /**
     * Picks the ScrollLayer buffer size and band heights for sizeClass 0, 1 or any other value;
     * view3DHeight is what the two bands leave, 220 - 24 - 18 = 178 for variant 0 on a 220 px
     * screen.
     */
    static void allocateBuffers() {
        if (sizeClass == 0) {
            ScrollLayer.pixelBuffer = new int[5120];
            bandHeight = 24;
            bottomBandHeight = 18;
            barHeightAux = 22;
            view3DHeight = screenHeight - bandHeight - bottomBandHeight;
        } else if (sizeClass == 1) {
            ScrollLayer.pixelBuffer = new int[16384];
            bandHeight = 30;
            bottomBandHeight = 20;
            barHeightAux = 24;
            view3DHeight = screenHeight - bandHeight - bottomBandHeight;
        } else {
            ScrollLayer.pixelBuffer = new int[10240];
            bandHeight = 40;
            bottomBandHeight = 26;
            barHeightAux = 36;
            view3DHeight = screenHeight - bandHeight - bottomBandHeight;
        }
        baseOffset = bandHeight;
    }

    // reads the image packed at the start of pixels, then shifts its rows into place at dstOffset with dstStride
    static void copyImageRegion(Image image, int[] pixels, int dstOffset, int dstStride, int srcX, int srcY, int width, int height) {
        // getRGB writes the rows packed at stride width from index 0; rows, and the pixels of each
        // row, then move from last to first, because each destination lies after its source and a
        // forward copy would overwrite pixels not yet read.
        image.getRGB(pixels, 0, width, srcX, srcY, width, height);
        int gap = dstStride - width;
        // For row r, pos ends as gap * r + dstOffset, so the row lands at r * dstStride +
        // dstOffset: width 100, stride 120, offset 610 puts row 49 at 6490.
        int pos = gap * height + dstOffset;
        // A zero total shift means the packed rows already sit in place.
        if (pos == 0) {
            return;
        }
        for (int row = height - 1; row >= 0; row--) {
            pos -= gap;
            int srcRow = row * width;
            for (int col = width - 1; col >= 0; col--) {
                pixels[srcRow + pos + col] = pixels[srcRow + col];
                // The source pixel is cleared after copying, so cells outside the placed image end
                // up 0.
                pixels[srcRow + col] = 0;
            }
        }
    }



	/*
	 * Holds the game's shared static state on a Canvas and drives three jobs from it: key input, race
	 * loading and unloading, and camera setup. Key callbacks gather bits into pending masks. Once per
	 * frame, pollInput turns these into liveKeys, keysPressed (new presses) and keysHeld (held keys), and
	 * handlePlayerInput maps those onto the player's input bits. updateRaceLoading and updateRaceUnloading each
	 * run one numbered step per call through loadStep, so loading spreads over many frames and each
	 * step relies on the earlier ones, such as an archive opened earlier or data read before it is
	 * freed. setupPerspective fills the projection values that applyCameraRotation then uses.
	 */

	/**
	 * Turns the held and newly pressed keys into the player's driving inputs.
	 */
	static void handlePlayerInput() {
		// Each frame rebuilds the driving bits. The masks below combine mapKeyCode bits: 0x2040 is
		// 8192 (code 4) with 64 (number key 6), and 0x1010 is 4096 (code 3) with 16 (number key
		// 4).
		player.clearFlag(-133);
		// A stopped car has its motion reset and bit 4 dropped, and the steering blocks below skip
		// it.
		if (player.finished) {
			player.setSpeed(0);
			player.clearFlag(4);
		}
		// One-shot request consumed here; it sets bits 4 and 32, as a fresh start press does.
		if (boostActive) {
			boostActive = false;
			player.setFlag(4);
			player.setFlag(32);
		}
		// While reversing the two steering bits swap, so held 0x2040 gives 1 instead of 2 and
		// 0x1010 gives 2 instead of 1.
		if ((keysHeld & 0x2040) != 0 && !player.finished) {
			player.setFlag(player.offTrack ? 1 : 2);
		} else if ((keysHeld & 0x1010) != 0 && !player.finished) {
			player.setFlag(player.offTrack ? 2 : 1);
		}
		// Number keys 3 (8) and 1 (2) give the same steering bits plus 0x10, on top of any bits
		// set just above.
		if ((keysHeld & 8) != 0 && !player.finished) {
			player.setFlag((player.offTrack ? 1 : 2) | 0x10);
		} else if ((keysHeld & 2) != 0 && !player.finished) {
			player.setFlag((player.offTrack ? 2 : 1) | 0x10);
		}
		// 0x900 is 256 (number key 8) with 2048 (code 2), checked as both held and newly pressed.
		// When the car is moving forward and not stopped it sets bit 8; otherwise the inner rules
		// decide.
		if ((keysHeld & 0x900) == 0 && (keysPressed & 0x900) == 0 || player.offTrack || player.finished) {
			// 0x4020 (code 5 or number key 5) while not reversing clears bit 8, sets bit 4 and
			// marks the car as no longer stopped.
			if ((keysPressed & 0x4020) == 0 && (keysHeld & 0x4020) == 0 || player.offTrack) {
				// Reverse starts on a fresh 0x900 press while the car is stopped and going
				// forward, or continues while 0x900 is held during reverse; both cases set bit 64.
				if ((keysPressed & 0x900) != 0 && player.finished && !player.offTrack
						|| (keysHeld & 0x900) != 0 && player.offTrack) {
					player.setFlag(64);
					player.offTrack = true;
					player.finished = false;
				}
			} else {
				player.clearFlag(8);
				player.setFlag(4);
				player.finished = false;
			}
		} else {
			player.setFlag(8);
		}
		// A fresh press in 0x4424 (codes 5 and 1, number keys 5 and 2), with no 0x900 key and not
		// reversing, sets bit 4, plus 32 unless stopped; while hint text 27 shows it also resets
		// hintTimer to 0.
		if ((keysHeld & 0x900) == 0 && (keysPressed & 0x900) == 0 && (keysPressed & 0x4424) != 0 && !player.offTrack) {
			if (hintText == 27) {
				hintTimer = 0;
			}
			if (player.finished) {
				player.setFlag(4);
			} else {
				player.setFlag(4);
				player.setFlag(32);
			}
		}
	}

	static void fillScreenRect(int x, int y, int w, int h, int color) {
		fillClipRect(graphics, x, y, w, h, color);
	}

	static void paintRaceLoading() {
		drawResults(51, !quickRace, true, quickRace);
	}

	/**
	 * Clears view3DHeight rows from bandHeight down, across the full width; the Graphics3D target
	 * stays bound afterwards.
	 */
	static void clearScreenBand(int color) {
		fillScreenRect(0, bandHeight, screenWidth, view3DHeight, color);
	}

	static void releaseRenderTarget() {
		graphics3D.releaseTarget();
	}

	/**
	 * Angles use 4096 units per turn, as the conversion in setupPerspective shows, so 1024 - angle
	 * is a quarter turn off angle. Needs projW, projH, viewportWidth and viewportHeight from
	 * setupPerspective first.
	 */
	public static void applyCameraRotation(int angle) {
		TrigMath.computeSteering(cameraScale, projW, projH, viewportWidth, viewportHeight, TrigMath.sin(1024 - angle), 0,
				TrigMath.cos(1024 - angle), TrigMath.sin(-angle), 0, TrigMath.cos(-angle), 0, -4096,
				0, 0, 0, Vehicle.depthScale, (GameConfig.highDetail ? 12000 : 8500) * 2, 0, 0);
		// The horizon sits at the middle of the band, shifted by TrigMath.offsetY as read after
		// computeSteering; bandHeight 0, view3DHeight 320 and an offset of 40 give 120.
		RoadRenderer.horizonY = bandHeight + (view3DHeight >> 1) - TrigMath.offsetY;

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
	 * Runs one step of the race loading sequence; loadStep moves on when the step is done.
	 */
	static void updateRaceLoading() {
		// Defaults to advancing; only the wait step and the texture retry steps clear this.
		// Indices with no case, such as 3 and 49, just move on.
		advanceState = true;
		switch (loadStep) {
			// Stops the music only when currentSound is 0, records progress, rotates raceMusic (6 wraps to 0)
			// and writes the save.
			case 0:
				if (isSoundPlaying() && currentSound == 0)
					closePlayer();
				if (quickRace) eventsWon[quickRaceTrack] |= 1;
				else
					eventsWon[selectedTrack] |= 1 << selectedEvent;
				raceMusic = (raceMusic + 1) % 7;
				syncSaveRecord(true);
				break;
			case 1:
				releaseMenuResources();
				break;
			case 2:
				// While /sound is open, loads this race's music by raceMusic plus four fixed sounds;
				// the music starts only when GameConfig.musicOff is false.
				releaseSounds();
				loadArchive("/sound", true);
				loadSound(0 + raceMusic);
				loadSound(7);
				loadSound(8);
				loadSound(10);
				loadSound(11);
				closeArchive();
				if (!GameConfig.musicOff)
					playTheme(0 + raceMusic);
				break;
			case 4:
				// /pngs stays open through steps 5 to 7 and step 7 closes it, so the entry reads
				// in those steps depend on this order.
				loadArchive("/pngs", true);
				break;
			case 5:
				// Race type 3 uses entry 0xa as footerFont; other types use entry 2 as smallFont.
				// Each layer is loaded, has its images built, then drops its decode state.
				if (raceType == 3) {
					footerFont = new ScrollLayer();
					footerFont.loadData(readArchiveEntry(0xa, false), 0);
					footerFont.buildImages(0, 0, -1, -1);
					footerFont.releaseDecodeState();
				} else {
					smallFont = new ScrollLayer();
					smallFont.loadData(readArchiveEntry(2, false), 0);
					smallFont.buildImages(0, 0, -1, -1);
					smallFont.releaseDecodeState();
				}
				// The sun position comes from the current track's pair: selectedTrack 0 gives 103 and
				// 27, while any other track gives -1 and -1.
				if (quickRace) {
					sunBackdropX = sunPositions[quickRaceTrack * 2 + 0];
					sunBackdropY = sunPositions[quickRaceTrack * 2 + 1];
					break;
				}
				sunBackdropX = sunPositions[selectedTrack * 2 + 0];
				sunBackdropY = sunPositions[selectedTrack * 2 + 1];
				break;
			case 6:
				// Entries are offset by sizeClass: buttons from 11, digits from 3 and background
				// sprites from 7. The banner uses fixed entry 6, with mode 1 and scaling applied
				// before its images are built; boostBarWidth keeps the width of digit frame 27.
				if (raceType == 0 || raceType == 2 || raceType == 4 || raceType == 1) {
					buttonSprites = new ScrollLayer();
					buttonSprites.loadData(readArchiveEntry(11 + sizeClass, false), 0);
					releaseArchiveEntry(11 + sizeClass);
					buttonSprites.buildImages(0, 0, -1, -1);
					buttonSprites.releaseDecodeState();
				}
				digitFont = new ScrollLayer();
				digitFont.loadData(readArchiveEntry(3 + sizeClass, false), 0);
				releaseArchiveEntry(3 + sizeClass);
				digitFont.buildImages(0, 0, -1, -1);
				digitFont.releaseDecodeState();
				boostBarWidth = digitFont.getFrameWidth(27);
				bannerFont = new ScrollLayer();
				bannerFont.configure(1, false);
				bannerFont.loadData(readArchiveEntry(6, false), 0);
				bannerFont.applyScale();
				releaseArchiveEntry(6);
				bannerFont.buildImages(0, 0, -1, -1);
				bannerFont.releaseDecodeState();
				bgSprites = new ScrollLayer();
				bgSprites.loadData(readArchiveEntry(7 + sizeClass, false), 0);
				releaseArchiveEntry(7 + sizeClass);
				bgSprites.buildImages(0, 0, -1, -1);
				bgSprites.releaseDecodeState();
				if (GameConfig.effectsEnabled) {
					// The speed-bonus snapshot is drawn into this image; drawSnapshotBanner frames it in an
					// 84 by 74 box, so it is 80 by 70.
					snapshotImage = Image.createImage(80, 70);
				}
				break;
			case 7:
				String text;
				if (GameConfig.hasBackground) {
					byte[] buf = readArchiveEntry(0, false);
					particleImage = Image.createImage(buf, 0, buf.length);
					buf = null;
				}
				// The flare image loads only when the track's sun pair starts non-negative,
				// which in sunPositions holds for track 0 alone.
				if (GameConfig.hasTrackImage && sunPositions[(quickRace ? quickRaceTrack : selectedTrack) * 2 + 0] >= 0) {
					byte[] buf = readArchiveEntry(1, false);
					flareImage = Image.createImage(buf, 0, buf.length);
					buf = null;
				}
				// The message joins three texts, is encoded as UTF-8 and is wrapped by mainFont to
				// screenWidth - 20; if that throws, messageBytes keeps its old value.
				text = getText(0x168) + getText(trackInfo[(quickRace ? quickRaceTrack : selectedTrack)][0]) + getText(0x169);
				try {
					messageBytes = mainFont.wrapText(text.getBytes("UTF-8"), screenWidth - 20);
				} catch (Exception ex) {
				}
				closeArchive();
				break;
			case 8:
				// Steps 8 to 12 must stay in order: 8 reads trackData, 9 to 11 load the background,
				// the road and the objects from it, 11 frees it, and 12 sets the appearance, the
				// background speeds and the start segment.
				readTrackData();
				break;

			case 9:
				background.setColorClearEnable(GameConfig.clearBackground);
				loadTrackBackground();
				break;
			case 10:
				loadTrackRoad();
				break;
			case 11:
				loadTrackObjects();
				break;

			case 12:
				initTrackAppearance();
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
				if (GameConfig.effectsEnabled) {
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
					loadStep = 26;
					TextureSlot.resetScan();
					break;
				} else if (loadStep == 26)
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
					loadStep = 36;
					TextureSlot.resetScan();
					break;
				} else if (loadStep == 36)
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
					loadStep = 46;
					break;
				} else if (loadStep == 46)
					advanceState = false;
				break;
			case 47:
				// A negative pendingStyleIndex means no pending sprite; otherwise TextureSlot gets the
				// label layer chosen by GameConfig.useAltLabels, plus the index and frame.
				if (pendingStyleIndex >= 0) {
					if (GameConfig.useAltLabels) {
						TextureSlot.pendingSprite = decalSprites;
					} else {
						TextureSlot.pendingSprite = labelFont;
					}
					TextureSlot.pendingIndex = pendingStyleIndex;
					TextureSlot.pendingFrame = pendingStyleFrame;
				}

				player.model.texSlot.refresh();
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
				if (keysPressed != 0)
					advanceState = true;
				break;
			case 51:
				// Either rebuilds only the portrait of selectedDriver when its images are
				// gone, or frees all three portraits.
				if (GameConfig.keepResultFonts) {
					if (selectedDriver >= 0 && portraits[selectedDriver].imageCache == null) {
						portraits[selectedDriver].setPalette(0);
						portraits[selectedDriver].buildImages(0, 0, -1, -1);
						portraits[selectedDriver].releaseDecodeState();
					}
				} else {
					for (int i = 0; i < 3; i++)
						if (portraits[i] != null) {
							portraits[i].releaseBuffers();
							portraits[i] = null;
						}
				}
				// Ends the sequence: drops the archive buffer, resets the race and switches
				// skipFrames to 2.
				loadStep = 0;
				archiveBuffer = null;
				resetRace();
				skipFrames = 2;
				break;
		}
		if (advanceState)
			loadStep++;
	}

	/**
	 * Runs one step of unloading the race and returning to the menus.
	 */
	static void updateRaceUnloading() {
		// Steps 0 to 7 do nothing, giving eight idle calls before the player is closed at step 8.
		advanceState = true;

		switch (loadStep) {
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
				if (footerFont != null) {
					footerFont.releaseBuffers();
					footerFont = null;
				}
				if (smallFont != null) {
					smallFont.releaseBuffers();
					smallFont = null;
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
					if (portraits[i] != null) {
						portraits[i].releaseBuffers();
						portraits[i] = null;
					}
				releaseSounds();
				if (GameConfig.hasBackground) {
					particleImage = null;
				}
				if (GameConfig.hasTrackImage) {
					flareImage = null;
				}
				messageBytes = null;
				snapshotImage = null;

				System.gc();

				break;
			default:
				// From step 10 on, loadMenuStep gets 0, 1, 2 and so on, one per call. When it
				// returns true, the next screen is chosen. With raceWon, it is menu 26 with
				// initSummary when findNewCar finds no slot, otherwise menu 27 with showNewCar,
				// then music 9. Without a win, it is menu 12 if the intro is done on a normal
				// track, otherwise a fade into menu 7.
				if (loadMenuStep(loadStep - 10)) {
					if (raceWon) {
						checkQualification();

						boolean noFreeSlot = findNewCar() == -1;


						if (noFreeSlot) {
							setGameState(26);
							initSummary();
						} else {
							setGameState(27);
							showNewCar();
						}





						playMidi(9, 1);
					} else {
						if (raceOver && !quickRace) {
							setGameState(12);
							initTrackSelect();
						} else {
							noticeHeight = 0;
							noticeStep = 0x02;
							noticeTime = System.currentTimeMillis();
							openMenu(7, 0);
						}
					}
				}
				break;
		}
		if (advanceState)
			loadStep++;
	}

	static void paintRaceUnloading() {
		drawDialog(61, true, false);
	}

	/**
	 * fov is in degrees. At 60, viewRange is 660; with screenWidth 240 and view3DHeight 320,
	 * hudOffset is 240*660/320 = 495, halved to 247, minus 110 = 137. The far plane is twice 12000
	 * or 8500, divided by GameConfig.unitScale.
	 */
	public static void setupPerspective(int fov) {
		fieldOfView = fov;
		viewRange = fieldOfView * 11;
		camera.setPerspective(
			fieldOfView, (float) screenWidth / view3DHeight, 10.0F / GameConfig.unitScale, (GameConfig.highDetail ? 12000 : 8500) * 2 / GameConfig.unitScale
		);
		hudOffset = screenWidth * viewRange / view3DHeight >> 1;
		hudOffset -= 110;
		cameraScale = 10;
		// Converts half the angle to 4096-per-turn units, halving as an integer first: 60 gives
		// 30*4096/360 = 341.
		fov = (int) (fieldOfView / 2 * 4096 / 360.0F);
		viewportWidth = screenWidth;
		viewportHeight = view3DHeight;
		// projH is twice cameraScale times the tangent, shifted left by 7; projW follows from the
		// width-to-height ratio.
		projH = (TrigMath.sin(fov) * cameraScale * 2 << 7) / TrigMath.cos(fov);
		projW = (int) ((float) (projH * viewportWidth) / viewportHeight);
	}

	/**
	 * Alternate tracks always use eventIndex 0. trackConfigs[trackIndex][eventIndex] holds the track
	 * data entry, the layout and two section arguments.
	 */
	public static void readTrackData() {
		trackIndex = quickRace ? quickRaceTrack : selectedTrack;
		eventIndex = quickRace ? 0 : selectedEvent;
		loadArchive("/track", false);
		RoadRenderer.trackData = readArchiveEntry(trackConfigs[trackIndex][eventIndex][0], false);
		closeArchive();
		RoadRenderer.readPos = 0;
	}

	public static void loadTrackBackground() {
		RoadRenderer.loadBackground(RoadRenderer.trackData, trackConfigs[trackIndex][eventIndex][2],
				trackConfigs[trackIndex][eventIndex][3]);
		System.gc();
	}

	public static void loadTrackRoad() {
		RoadRenderer.loadRoad(RoadRenderer.trackData);
	}

	public static void loadTrackObjects() {
		RoadRenderer.loadObjects(RoadRenderer.trackData);
		RoadRenderer.trackData = null;
		System.gc();
	}

	public static void initTrackAppearance() {
		RoadRenderer.initAppearance(trackConfigs[trackIndex][eventIndex][1]);
		RoadRenderer.nearSpeed = layerSpeeds[trackIndex * 2 + 0];
		RoadRenderer.farSpeed = layerSpeeds[trackIndex * 2 + 1];
		RoadRenderer.setPosition(2);
	}

	/**
	 * All three entries are read before /carconfig is closed. The player and rivalCar share the
	 * player data, but only the player gets the bonus upgrades; rivalCar and followerCar get a
	 * fixed 0x32, 0, 0, 0x1e.
	 */
	public static void loadCarModels() {
		loadArchive("/carconfig", true);
		byte[] playerData = readArchiveEntry(Vehicle.variantTable[activeCar][2], false);
		byte[] ghostData = readArchiveEntry(Vehicle.variantTable[12][2], false);
		byte[] opponentData = readArchiveEntry(Vehicle.variantTable[13][2], false);
		closeArchive();
		player = new Vehicle(1, activeCar);
		player.load(playerData);
		player.applyUpgrade(speedBonus, bonusB, bonusC, bonusD);
		player.computeSpeedTable();
		rivalCar = new Vehicle(2, activeCar);
		rivalCar.load(playerData);
		rivalCar.applyUpgrade(0x32, 0, 0, 0x1e);
		rivalCar.computeSpeedTable();
		followerCar = new Vehicle(4, 12);
		followerCar.load(ghostData);
		followerCar.applyUpgrade(0x32, 0, 0, 0x1e);
		followerCar.computeSpeedTable();
		// The model id for trafficCar is 13 plus seed % 3 from the clock, while its data always
		// comes from model 13's entry.
		int seed = (int) System.currentTimeMillis();
		if (seed < 0)
			seed = -seed;
		int rand = seed % 3;
		trafficCar = new Vehicle(3, 13 + rand);
		trafficCar.load(opponentData);
		trafficCar.computeSpeedTable();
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
		loadArchive(MeshModel.meshPath(Vehicle.variantTable[activeCar][0]), true);
		player.createModels();
		rivalCar.createModels();
		followerCar.createModels();
		trafficCar.createModels();
		if (raceType != 3) {
			menuSpriteA = new MeshModel();
			menuSpriteA.setMeshData(0xc3, readArchiveEntry(0xc3, false));
			menuSpriteB = new MeshModel(menuSpriteA);
			menuSpriteB.setMeshData(0xc4, readArchiveEntry(0xc4, false));
			// 240 is the M3G clamp wrap mode, set for both directions.
			menuSpriteB.texSlot.texture.setWrapping(240, 240);
			menuSpriteA.setMirrored(false);
			menuSpriteA.setPerspectiveCorrect(false);
			menuSpriteB.setMirrored(false);
			menuSpriteB.setPerspectiveCorrect(false);
		}
		byte[] buf = null;
		closeArchive();
		loadArchive("/meshprop", true);
		player.ensureModelLoaded();
		rivalCar.ensureModelLoaded();
		followerCar.ensureModelLoaded();
		trafficCar.ensureModelLoaded();
		closeArchive();
		player.createEffects();
		rivalCar.createEffects();
		followerCar.createEffects();
		trafficCar.createEffects();
		// carShadow is bigShadowMesh when carInfo[activeCar][3] is 1. shadowScaleX and shadowScaleY are the
		// player's table scale over the sprite's, so 200 over 100 gives 2.0.
		carShadow = carInfo[activeCar][3] == 1 ? bigShadowMesh : shadowMesh;
		shadowScaleX = (float) MeshModel.extentX[player.model.meshIndex]
				/ MeshModel.extentX[carShadow.meshIndex];
		shadowScaleY = (float) MeshModel.extentZ[player.model.meshIndex]
				/ MeshModel.extentZ[carShadow.meshIndex];
	}

	/**
	 * Dereferences all four vehicles without null checks, so it must follow loadCarModels; it sets
	 * them to null, and they stay null until the next load.
	 */
	static void releaseRaceScene() {
		RoadRenderer.unload();
		if (carModel != null) {
			carModel.dispose();
			carModel = null;
		}
		if (overlay != null) {
			overlay.releaseBuffers();
			overlay = null;
		}
		if (player.model != null) {
			player.model.dispose();
			player.model = null;
		}
		if (player.shadow != null) {
			player.shadow.dispose();
			player.shadow = null;
		}
		if (player.extraModel != null) {
			player.extraModel.dispose();
			player.extraModel = null;
		}
		if (player.pickupModel != null) {
			player.pickupModel.dispose();
			player.pickupModel = null;
		}
		if (player.effectC != null) {
			player.effectC.dispose();
			player.effectC = null;
		}
		player.trailX = null;
		player.trailY = null;
		// Each point array has its rows cleared before the outer array is dropped.
		if (player.smokeX != null) {
			for (int i = 0; i < player.smokeX.length; i++)
				player.smokeX[i] = null;
			player.smokeX = null;
		}
		if (player.smokeY != null) {
			for (int i = 0; i < player.smokeY.length; i++)
				player.smokeY[i] = null;
			player.smokeY = null;
		}
		if (player.smokeZ != null) {
			for (int i = 0; i < player.smokeZ.length; i++)
				player.smokeZ[i] = null;
			player.smokeZ = null;
		}
		player.smokeTail = null;
		player.smokeHead = null;
		if (rivalCar.smokeX != null) {
			for (int i = 0; i < rivalCar.smokeX.length; i++)
				rivalCar.smokeX[i] = null;
			rivalCar.smokeX = null;
		}
		if (rivalCar.smokeY != null) {
			for (int i = 0; i < rivalCar.smokeY.length; i++)
				rivalCar.smokeY[i] = null;
			rivalCar.smokeY = null;
		}
		if (rivalCar.smokeZ != null) {
			for (int i = 0; i < rivalCar.smokeZ.length; i++)
				rivalCar.smokeZ[i] = null;
			rivalCar.smokeZ = null;
		}
		rivalCar.smokeTail = null;
		rivalCar.smokeHead = null;
		if (followerCar.smokeX != null) {
			for (int i = 0; i < followerCar.smokeX.length; i++)
				followerCar.smokeX[i] = null;
			followerCar.smokeX = null;
		}
		if (followerCar.smokeY != null) {
			for (int i = 0; i < followerCar.smokeY.length; i++)
				followerCar.smokeY[i] = null;
			followerCar.smokeY = null;
		}
		if (followerCar.smokeZ != null) {
			for (int i = 0; i < followerCar.smokeZ.length; i++)
				followerCar.smokeZ[i] = null;
			followerCar.smokeZ = null;
		}
		followerCar.smokeTail = null;
		followerCar.smokeHead = null;
		if (trafficCar.smokeX != null) {
			for (int i = 0; i < trafficCar.smokeX.length; i++)
				trafficCar.smokeX[i] = null;
			trafficCar.smokeX = null;
		}
		if (trafficCar.smokeY != null) {
			for (int i = 0; i < trafficCar.smokeY.length; i++)
				trafficCar.smokeY[i] = null;
			trafficCar.smokeY = null;
		}
		if (trafficCar.smokeZ != null) {
			for (int i = 0; i < trafficCar.smokeZ.length; i++)
				trafficCar.smokeZ[i] = null;
			trafficCar.smokeZ = null;
		}
		trafficCar.smokeTail = null;
		trafficCar.smokeHead = null;
		for (int i = 0; i < 2; i++) {
			if (player.wheelParticlesA[i] != null) {
				player.wheelParticlesA[i].dispose();
				player.wheelParticlesA[i] = null;
			}
			if (player.wheelParticlesB[i] != null) {
				player.wheelParticlesB[i].dispose();
				player.wheelParticlesB[i] = null;
			}
			if (player.dustParticles[i] != null) {
				player.dustParticles[i].dispose();
				player.dustParticles[i] = null;
			}
		}
		player.wheelParticlesA = null;
		player.wheelParticlesB = null;
		player.dustParticles = null;
		if (player.effectA != null) {
			player.effectA.dispose();
			player.effectA = null;
		}
		if (player.sparkModel != null) {
			player.sparkModel.dispose();
			player.sparkModel = null;
		}
		if (player.sprayA != null) {
			player.sprayA.dispose();
			player.sprayA = null;
		}
		if (player.skidMark != null) {
			player.skidMark.dispose();
			player.skidMark = null;
		}
		player = null;
		if (rivalCar.model != null) {
			rivalCar.model.dispose();
			rivalCar.model = null;
		}
		if (rivalCar.effectA != null) {
			rivalCar.effectA.dispose();
			rivalCar.effectA = null;
		}
		if (rivalCar.sparkModel != null) {
			rivalCar.sparkModel.dispose();
			rivalCar.sparkModel = null;
		}
		if (rivalCar.shadow != null) {
			rivalCar.shadow.dispose();
			rivalCar.shadow = null;
		}
		if (rivalCar.extraModel != null) {
			rivalCar.extraModel.dispose();
			rivalCar.extraModel = null;
		}
		rivalCar.trailX = null;
		rivalCar.trailY = null;
		rivalCar = null;
		if (followerCar.model != null) {
			followerCar.model.dispose();
			followerCar.model = null;
		}
		if (followerCar.effectC != null) {
			followerCar.effectC.dispose();
			followerCar.effectC = null;
		}
		followerCar.trailX = null;
		followerCar.trailY = null;
		followerCar = null;
		if (trafficCar.model != null) {
			trafficCar.model.dispose();
			trafficCar.model = null;
		}
		if (trafficCar.effectB != null) {
			trafficCar.effectB.dispose();
			trafficCar.effectB = null;
		}
		trafficCar.trailX = null;
		trafficCar.trailY = null;
		trafficCar = null;
		if (menuSpriteA != null) {

			menuSpriteA.dispose();
			menuSpriteA = null;
		}
		if (menuSpriteB != null) {
			menuSpriteB.dispose();
			menuSpriteB = null;
		}
		if (sceneCache != null) {
			sceneCache.dispose();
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
		liveKeys = 0;
		keysPressed = 0;
		keysHeld = 0;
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
		case 6: // left soft key (-6 on MicroEmulator)
		case 21:
			return 0x8000; // 32768
		case 7: // right soft key (-7 on MicroEmulator)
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
	 * Applies the keys gathered since the last frame; keysPressed gets the keys newly pressed this frame.
	 */
	static void pollInput() {
		if (inputLock > 0)
			inputLock--;
		// Releases are applied before presses, so a key pressed and released between two polls is
		// still held this frame. Keeping only the releases that match a press this frame carries
		// that release to the next poll, which then clears the key.
		liveKeys &= ~pendingReleased;
		liveKeys |= pendingPressed;
		pendingReleased &= pendingPressed;
		pendingPressed = 0;
		// keysPressed gets only the keys that are down now but were not at the previous poll: held 6
		// before and 14 now gives 8.
		keysPressed = liveKeys & ~keysHeld;
		keysHeld = liveKeys;
	}

	static void stub() {
	}



   /*
    * Loads and stages every resource the game needs and drives the startup screens, keeping all state
    * in static fields shared across the class. loadArchive opens an archive, and readArchiveEntry
    * then fetches its entries either from memory or by reading forward through the stream. The
    * little-endian read helpers parse whatever byte array was handed to setReadBuffer. updateIntro
    * reveals and cross-fades a splash image and then does one loading step per call. loadGameStep and
    * loadMenuStep split slow work across frames the same way, sharing the loadStep counter, while the
    * menu methods poll keys, dispatch on the selected item and paint onto an off-screen buffer.
    */

   /**
    * Opens an archive: a 16-bit entry count followed by 32-bit entry offsets.
    * With {@code preload} all entries are read into memory and the stream is closed.
    */
   static boolean loadArchive(String name, boolean preload) {
      // Any previous archive is dropped first, so only one archive is open at a time and its
      // entries become unreachable.
      closeArchive();
      archiveName = name;

      try {
         System.gc();
         archiveStream = "a".getClass().getResourceAsStream(name);
         System.gc();
         archivePos = 0;
         // Header values are little-endian: bytes 5 and 0 give 5 entries, which makes the header 2
         // + 4 * 5 = 22 bytes long before the data starts.
         archiveEntryCount = archiveStream.read() & 255;
         archiveEntryCount += (archiveStream.read() & 255) << 8;
         archivePos += 2;
         archiveOffsets = new int[archiveEntryCount];

         int index;
         for(index = 0; index < archiveEntryCount; ++index) {
            archiveOffsets[index] = archiveStream.read() & 255;
            archiveOffsets[index] += (archiveStream.read() & 255) << 8;
            archiveOffsets[index] += (archiveStream.read() & 255) << 16;
            archiveOffsets[index] += (archiveStream.read() & 255) << 24;
            archivePos += 4;
         }

         // Entries are read back to back because each one starts where the previous ended; the
         // final offset has no entry after it, so the loop stops one short.
         if(preload) {
            archiveEntries = new byte[archiveEntryCount][];

            for(index = 0; index < archiveEntryCount - 1; ++index) {
               int size = archiveOffsets[index + 1] - archiveOffsets[index];
               // Zero-length entries stay null in archiveEntries.
               if(size > 0) {
                  archiveEntries[index] = new byte[size];
                  archiveStream.read(archiveEntries[index]);
               }
            }

            // With everything in memory the stream is no longer needed, and readArchiveEntry then
            // serves entries from archiveEntries.
            archiveStream.close();
            archiveStream = null;
         }

         System.gc();
         return true;
      } catch (Exception ex) {
         return false;
      }
   }

   /**
    * Resets every archive field, so readArchiveEntry returns null for any index until loadArchive
    * runs again; errors from close are ignored.
    */
   static void closeArchive() {
      if(archiveStream != null) {
         try {
            archiveStream.close();
         } catch (Exception ex) {
            ;
         }
      }

      archiveStream = null;
      archiveName = null;
      archiveOffsets = null;
      if(archiveEntries != null) {
         for(int index = 0; index < archiveEntryCount; ++index) {
            archiveEntries[index] = null;
         }

         archiveEntries = null;
      }

      archiveEntryCount = 0;
      archivePos = 0;
      System.gc();
   }

   /**
    * Drops the in-memory copy of one entry once it has been parsed, which only matters for a
    * preloaded archive; out-of-range indices are ignored. A reference the caller still holds stays
    * usable.
    */
   static void releaseArchiveEntry(int index) {
      if(index >= 0 && index < archiveEntryCount - 1 && archiveEntries != null) {
         archiveEntries[index] = null;
         return;
      }
   }

   /** Returns an entry from memory, or reads it forward from the open stream. */
   static byte[] readArchiveEntry(int index, boolean copy) {
      // Valid indices run from 0 to archiveEntryCount - 2, because each entry's size is the distance
      // to the next offset.
      if(index >= 0 && index < archiveEntryCount - 1) {
         int size = archiveOffsets[index + 1] - archiveOffsets[index];
         if(size == 0) {
            return null;
         } else if(archiveEntries != null) {
            // Without copy the caller gets the shared array, so changes to it are seen by later
            // readers until the entry is released, after which this path returns null.
            if(copy) {
               byte[] data = new byte[size];
               System.arraycopy(archiveEntries[index], 0, data, 0, size);
               return data;
            } else {
               return archiveEntries[index];
            }
         } else {
            byte[] data = null;

            try {
               // Streaming mode needs the stream that a non-preloaded loadArchive leaves open.
               if(archiveStream == null) {
                  return null;
               }

               // The stream only moves forward, so entries must be requested in ascending offset
               // order. Example: with 5 entries (a 22-byte header) and archivePos 22, entry 1
               // at offset 100 skips 100 bytes; asking for entry 0 afterwards gives a negative
               // skip and null.
               int skip = 2 + 4 * archiveEntryCount + archiveOffsets[index] - archivePos;
               if(skip < 0) {
                  return null;
               }

               archiveStream.skip(skip);
               data = new byte[size];
               archiveStream.read(data);

               // The position is set to the end of this entry, so the next request skips from
               // there.
               archivePos = 2 + 4 * archiveEntryCount + archiveOffsets[index] + size;
            } catch (Exception ex) {
               // If reading fails after the array was created, that array is still returned.
               ;
            }

            System.gc();
            return data;
         }
      } else {
         return null;
      }
   }

   /**
    * Starts parsing a new array from its first byte; the read helpers below advance readPos
    * as they go.
    */
   static void setReadBuffer(byte[] data) {
      readBuffer = data;
      readPos = 0;
   }

   static void clearReadBuffer() {
      readBuffer = null;
      readPos = 0;
   }

   /**
    * Reinterprets the next four little-endian bytes as IEEE-754 float bits.
    */
   static float readFloat() {
      return Float.intBitsToFloat(readInt());
   }

   /**
    * Little-endian 32-bit read: bytes 0x10 0x00 0x00 0x00 give 16, and a top byte of 0xFF yields a
    * negative result.
    */
   static int readInt() {
      return (readBuffer[readPos++] & 255) + ((readBuffer[readPos++] & 255) << 8)
            + ((readBuffer[readPos++] & 255) << 16) + ((readBuffer[readPos++] & 255) << 24);
   }

   /**
    * Unsigned 16-bit little-endian value from 0 to 65535.
    */
   static int readShort() {
      return (readBuffer[readPos++] & 255) + ((readBuffer[readPos++] & 255) << 8);
   }

   /**
    * Unsigned, from 0 to 255.
    */
   static int readByte() {
      return readBuffer[readPos++] & 255;
   }

   /**
    * Layout is a 32-bit row count, then each row as a count-prefixed int array, so rows may differ
    * in length.
    */
   static int[][] readIntMatrix() {
      int[][] values = new int[readInt()][];

      for(int index = 0; index < values.length; ++index) {
         values[index] = readIntArray();
      }

      return values;
   }

   /**
    * Layout is a 32-bit count followed by that many 32-bit values.
    */
   static int[] readIntArray() {
      int[] values = new int[readInt()];

      for(int index = 0; index < values.length; ++index) {
         values[index] = readInt();
      }

      return values;
   }

   /**
    * The cast to short wraps values above 32767 to negatives; for example 0xFFFF becomes -1.
    */
   static short[] readShortArray() {
      short[] values = new short[readInt()];

      for(int index = 0; index < values.length; ++index) {
         values[index] = (short)readShort();
      }

      return values;
   }

   /**
    * Same layout as readIntMatrix, but with rows of 16-bit values.
    */
   static short[][] readShortMatrix() {
      short[][] values = new short[readInt()][];

      for(int index = 0; index < values.length; ++index) {
         values[index] = readShortArray();
      }

      return values;
   }

   /**
    * Layout is a 32-bit count followed by that many raw bytes.
    */
   static byte[] readByteArray() {
      byte[] values = new byte[readInt()];

      for(int index = 0; index < values.length; ++index) {
         values[index] = (byte)readByte();
      }

      return values;
   }

   /** Reads a resource prefixed by its 16-bit length into the shared packed buffer. */
   public static void loadPackedBuffer(String name) {
      Object pending = null;

      try {
         // The first two bytes give the data length, little-endian, and the data is read into
         // packedBuffer, so allocPackedBuffer must run first.
         InputStream stream = "".getClass().getResourceAsStream(name);
         packedLength = stream.read() & 255 | (stream.read() & 255) << 8;
         if(packedLength > 32768) {
         }

         stream.read(packedBuffer, 0, packedLength);
         stream.close();
         Object released = null;
         System.gc();
      } catch (Exception ex) {
         // Errors are only printed and not rethrown, so callers get no signal that the load
         // failed.
         ex.printStackTrace();
      }

   }

   /**
    * Allocates only once; repeated calls reuse the same buffer.
    */
   public static void allocPackedBuffer() {
      if(packedBuffer == null) {
         packedBuffer = new byte[32768];
      }

   }

   /**
    * allocPackedBuffer must run again before the next loadPackedBuffer.
    */
   public static void freePackedBuffer() {
      packedBuffer = null;
      System.gc();
   }

   public static Image loadImage(String name) {
      loadPackedBuffer(name);
      // Decodes only the first packedLength bytes, so leftover bytes from a longer earlier load
      // are ignored.
      return Image.createImage(packedBuffer, 0, packedLength);
   }

   /** Runs the intro: reveal the image band by band, fade its colours, then load the base layers. */
   static void updateIntro() {
      // Phase 0 only resets the timer and turns blitting on, so the band reveal starts on the next
      // call.
      if(statePhase == 0) {
         transitionTimer = 0;
         statePhase++;
         listDirty = true;
      } else if(statePhase <= 3) {
         // bands are revealed from alternating sides
         int fromLeft = (statePhase & 1) == 0 ? 1 : 0;
         int bandHeight = splashHeight / 3;
         int left = screenWidth - splashWidth >> 1;
         int top = screenHeight - splashHeight >> 1;
         transitionTimer += frameDeltaFixed;
         // Progress is fixed point, with 4096 meaning full width after 1228 time units:
         // transitionTimer 614 gives 2048, which is half the image width.
         int progress = (transitionTimer << 12) / 1228;
         if(progress > 4096) {
            progress = 4096;
         }

         // Each phase covers a third of the height and the last band takes the remainder minus one
         // row; splashHeight 100 gives bands starting at rows 0, 33 and 66, the last one 33 rows
         // high.
         int bandTop = (statePhase - 1) * bandHeight;
         int height = bandHeight;
         if(statePhase == 3) {
            height = splashHeight - 1 - bandTop;
         }

         int width = progress * splashWidth >> 12;
         int skipped = splashWidth - width;
         // On odd phases the drawn part is the right end of the band, growing leftwards; on phase
         // 2 it starts at the left edge and grows to the right.
         if(fromLeft != 0) {
            skipped = 0;
         }

         // revealOffset indexes splashPixels row-major, so the band's top row times splashWidth,
         // plus the skipped columns, locates its first drawn pixel.
         revealOffset = bandTop * splashWidth + skipped;
         revealX = left + skipped;
         revealY = top + bandTop;
         revealWidth = width;
         revealHeight = height;
         if(transitionTimer > 1228) {
            statePhase++;
            transitionTimer = 0;
         }
      } else if(statePhase == 4) {
         // Without the fade setting no palette is built and the code moves straight on to phase 5.
         if(!GameConfig.fadeIntro) {
            statePhase++;
            return;
         }

         // The palette is built only on the first call of this phase, while transitionTimer is still
         // 0; the palette arrays must hold as many entries as there are distinct pairs, up to one per
         // pixel.
         if(transitionTimer == 0) {
            // collect the distinct colour pairs so each pair is blended only once per frame
            for(int pixel = 0; pixel < splashWidth * splashHeight; pixel++) {
               int entry = 0;
               int found = 0;
               // A linear search: on a match, found ends the loop with entry pointing at the
               // matching slot.
               while(entry < pairCount && found == 0) {
                  if(pairMask[entry] == maskPixels[pixel] && pairMain[entry] == mainPixels[pixel]) {
                     found = 1;
                     continue;
                  }

                  entry++;
               }

               if(found != 0) {
                  pairIndex[pixel] = entry;
               } else {
                  pairMask[pairCount] = maskPixels[pixel];
                  pairMain[pairCount] = mainPixels[pixel];
                  pairIndex[pixel] = pairCount;
                  pairCount++;
               }
            }
         }

         transitionTimer += frameDeltaFixed;
         // After the palette is built, this phase holds the revealed image for 2048 time units.
         if(transitionTimer > 2048) {
            transitionTimer = 0;
            statePhase++;
         }
      } else if(statePhase == 5) {
         int pixelCount = splashHeight * splashWidth;
         if(transitionTimer == 0) {
            splashPixels = new int[pixelCount];
         }

         // The blend amount runs from 0 to 256 over 3276 time units; transitionTimer 1638 gives
         // 128.
         int amount = (transitionTimer << 8) / 3276;
         if(amount > 256) {
            amount = 256;
         }

         // Blending once per distinct pair and then copying by index avoids a blend call for every
         // pixel.
         for(int entry = 0; entry < pairCount; entry++) {
            pairBlend[entry] = blendColor(pairMask[entry], pairMain[entry], amount);
         }

         for(int pixel = 0; pixel < pixelCount; pixel++) {
            splashPixels[pixel] = pairBlend[pairIndex[pixel]];
         }

         revealOffset = 0;
         revealX = screenWidth - splashWidth >> 1;
         revealY = screenHeight - splashHeight >> 1;
         revealWidth = splashWidth;
         revealHeight = splashHeight;
         transitionTimer += frameDeltaFixed;
         // When the fade ends the fade buffers are dropped and splashPixels points at
         // maskPixels, so later repaints show the unblended image.
         if(transitionTimer >= 3276) {
            statePhase++;
            mainPixels = null;
            splashPixels = maskPixels;
            pairIndex = null;
            pairMask = null;
            pairMain = null;
            pairBlend = null;
            transitionTimer = 0;
            System.gc();
         }
      } else {
         // From here on each call performs one loading step, and fullRedraw asks paintIntro to
         // repaint the whole frame.
         listDirty = false;
         fullRedraw = true;
         // Post-increment: the case that runs uses the old value, so the next call moves on; steps
         // 0 and 3 only leave a frame free for painting.
         switch(loadStep++) {
            case 0:
            case 3:
               break;
            case 1:
               Pose.count = 0;
               if(Effect.matrixScratch != null) {
                  Effect.matrixScratch[0] = 0.0F;
                  Effect.matrixScratch[1] = Effect.matrixScratch[0];
               }

               if(BillboardMesh.matrixScratch != null) {
                  BillboardMesh.matrixScratch[0] = 0.0F;
                  BillboardMesh.matrixScratch[1] = BillboardMesh.matrixScratch[0];
               }

               if(ScrollLayer.scratch != null) {
                  ScrollLayer.scratch[0] = 0;
                  ScrollLayer.scratch[1] = ScrollLayer.scratch[0];
               }

               TrigMath.loadTables();
               break;
            case 2:
               if(MeshModel.matrixBuf != null) {
                  MeshModel.matrixBuf[0] = 0.0F;
                  MeshModel.matrixBuf[1] = MeshModel.matrixBuf[0];
               }

               // These lines always leave TextRenderer.counter at 2: 0, then 1, then doubled.
               TextRenderer.counter = 0;
               TextRenderer.counter++;
               TextRenderer.counter = 2 * TextRenderer.counter;
               if(TextRenderer.counter < 2) {
                  TextRenderer.counter++;
               }

               if(ParticleEmitter.matrixBuffer != null) {
                  ParticleEmitter.matrixBuffer[0] = 0.0F;
                  ParticleEmitter.matrixBuffer[1] = ParticleEmitter.matrixBuffer[0];
               }

               Replay.frame = 0;
               TextureSlot.scanIndex = 0;
               break;
            case 4:
               mainFont.buildImages(0, 0, -1, -1);
               mainFont.finishBuild();
               detailFont.buildImages(2, 0, -1, -1);
               detailFont.finishBuild();
               break;
            case 5:
               {
                  // The menu archive is preloaded here and stays open through steps 6 and 7, which
                  // read further entries before step 7 closes it.
                  allocPackedBuffer();
                  loadArchive("/menu", true);
                  for(int layer = 0; layer < 3; layer++) {
                     int entry = driverInfo[layer][0];
                     portraits[layer] = new ScrollLayer();
                     portraits[layer].configure(1, true);
                     portraits[layer].loadData(readArchiveEntry(entry, false), 0);
                     releaseArchiveEntry(entry);
                     portraits[layer].applyScale();
                     // Only the first menu layer gets its images built now; the others are only
                     // loaded and scaled.
                     if(layer == 0) {
                        portraits[layer].buildImages(0, 0, -1, -1);
                     }
                  }

                  break;
               }
            case 6:
               pointerSprite = new ScrollLayer();
               pointerSprite.loadData(readArchiveEntry(13 + sizeClass, false), 0);
               pointerSprite.buildImages(0, 0, -1, -1);
               pointerSprite.releaseDecodeState();
               pointerWidth = pointerSprite.getFrameWidth(0);
               pointerHeight = pointerSprite.getFrameHeight(0);
               dialSprites = new ScrollLayer();
               dialSprites.loadData(readArchiveEntry(21 + sizeClass, false), 0);
               dialSprites.buildImages(0, 0, -1, -1);
               dialSprites.releaseDecodeState();
               break;
            case 7:
               cornerSprites = new ScrollLayer();
               cornerSprites.loadData(readArchiveEntry(0 + sizeClass, false), 0);
               cornerSprites.buildImages(0, 0, -1, -1);
               cornerSprites.releaseDecodeState();
               bottomMargin = 0;
               for(int frame = 0; frame < cornerSprites.getEntryCount(); frame++) {
                  int width = cornerSprites.getFrameWidth(frame);
                  if(width > bottomMargin) {
                     bottomMargin = width;
                  }
               }

               // Adds two pixels of padding to the widest glyph frame.
               bottomMargin += 2;
               closeArchive();
               break;
            default:
               {
                  // After the last step loadStep is set to 1 on the language-chosen path, or reset
                  // to 0 before the state switch.
                  loadStep = 1;
                  if(needsRedraw) {
                     openMenu(4, languageIndex);
                     break;
                  }

                  loadStep = 0;
                  setGameState(2);
                  break;
               }
         }
      }
   }

   public static void paintIntro() {
      if(fullRedraw) {
         graphics.setColor(0);
         graphics.fillRect(0, 0, screenWidth, screenHeight);
      }

      // Pixels are drawn on a clearing frame or while blitting; the scan length is splashWidth, so
      // revealOffset can pick out any sub-rectangle of the image.
      if((fullRedraw || listDirty) && splashPixels != null) {
         graphics.drawRGB(splashPixels, revealOffset, splashWidth, revealX, revealY, revealWidth, revealHeight, false);
      }

      // The clear happens once only; updateIntro sets it again for each loading step.
      fullRedraw = false;
   }

   public static void updateLanguageSelect() {
      moveCursor();
      // Tests bits of keysPressed filled by moveCursor; any of them confirms the highlighted entry.
      if((keysPressed & 0xc020) != 0) {
         if(cursorIndex != languageIndex) {
            languageIndex = cursorIndex;
            loadText(languageIndex);
            // The glyph font is loaded only for non-zero language indices.
            if(languageIndex > 0) {
               BitmapFont.loadCurrentFont();
            }
         }

         // loadStep is reset so the next state starts its steps from the beginning.
         loadStep = 0;
         setFullRedraw(true);
         dirty = true;
         setGameState(2);
      }
   }

   public static void paintLanguageSelect() {
      drawMenu();
   }

   /**
    * Leaves the /menu archive open and preloaded after returning, since nothing here closes it.
    */
   static void reloadTitleLayer() {
      if(menuBackground == null) {
         menuBackground = new ScrollLayer();
      }

      loadArchive("/menu", true);
      menuBackground.configure(3, true, 4);
      // Title entries are ordered by language, starting at entry 3.
      menuBackground.loadData(readArchiveEntry(3 + languageIndex, false), 0);
      menuBackground.applyScale();
      releaseArchiveEntry(3 + languageIndex);
      drawToggleMenu(bufferGraphics, 0, true, false);
   }

   /** One step of preparing the 3D game screen; the step counter advances every call. */
   static void loadGameStep() {
      // Steps 0, 2 and 6 do nothing, leaving frames for painting between the heavier steps.
      switch(loadStep) {
      case 1:
         // The background created here is required by step 1 of loadMenuStep.
         graphics3D = Graphics3D.getInstance();
         camera = new Camera();
         cameraTransform = new Transform();
         background = new Background();
         TextureSlot.initBlank();
         break;
      case 3:
         {
            setFullRedraw(true);
            break;
         }
      case 4:
         mainFont.buildImages(1, 0, -1, -1);
         mainFont.releaseDecodeState();
         mainFont.finishBuild();
         break;
      case 5:
         detailFont.buildImages(0, 0, -1, -1);
         detailFont.buildImages(1, 15, 24, -1);
         detailFont.buildImages(1, 11, 13, -1);
         detailFont.buildImages(3, 15, 24, -1);
         detailFont.buildImages(3, 11, 13, -1);
         detailFont.finishBuild();
         break;
      case 7:
         {
            archiveBuffer = null;
            // openMenu runs before the increment below, so loadStep is 8 once this step returns.
            openMenu(5, 1);
            break;
         }
      default:
         break;
      }

      ++loadStep;
   }

   public static void paintGameLoading() {
      // 7 is the last case of loadGameStep.
      drawDialog(7, false, true);
   }

   public static void paintMenuLoading() {
      // 51 is the final step of loadMenuStep, the one that returns true.
      drawDialog(51, false, true);
   }

   /** One step of loading the menu resources; returns true once every step is done. */
   public static boolean loadMenuStep(int step) {
      // Steps 2 to 12 read the preloaded /menu archive, which step 12 closes; running a later step
      // without its predecessors leaves those reads returning null.
      switch(step) {
      case 1:
         {
            setFullRedraw(true);
            if(bufferImage == null) {
               bufferImage = Image.createImage(screenWidth, screenHeight);
               bufferGraphics = bufferImage.getGraphics();
            }

            // Needs the background created by step 1 of loadGameStep.
            background.setColorClearEnable(GameConfig.clearBackground);
            break;
         }
      case 2:
         {
            // The intro pixel arrays are dropped to free memory before the menu art loads.
            splashPixels = null;
            maskPixels = null;
            allocPackedBuffer();
            loadArchive("/menu", true);

            for(int layer = 0; layer < 3; ++layer) {
               int entry = driverInfo[layer][0];
               portraits[layer] = new ScrollLayer();
               portraits[layer].configure(1, true);
               portraits[layer].loadData(readArchiveEntry(entry, false), 0);
               portraits[layer].applyScale();
               releaseArchiveEntry(entry);
               if(layer == 0) {
                  // Unlike the intro loader, this one selects palette 0 before building the first
                  // layer's images.
                  portraits[layer].setPalette(0);
                  portraits[layer].buildImages(0, 0, -1, -1);
               }
            }
            break;
         }
      case 3:
         menuBackground = new ScrollLayer();
         menuBackground.configure(3, true, 4);
         menuBackground.loadData(readArchiveEntry(3 + languageIndex, false), 0);
         menuBackground.applyScale();
         releaseArchiveEntry(3 + languageIndex);
         break;
      case 4:
         iconCount = 53;
         break;
      case 5:
         cardFont = new ScrollLayer();
         bigFont = new ScrollLayer();
         cardFont.configure(1, false);
         cardFont.loadData(readArchiveEntry(16, false), 0);
         cardFont.applyScale();
         releaseArchiveEntry(16);
         bigFont.configure(1, false);
         bigFont.loadData(readArchiveEntry(17, false), 0);
         bigFont.applyScale();
         releaseArchiveEntry(17);
         cardFont.buildImages(0, 0, -1, -1);
         cardFont.releaseDecodeState();

         // Only frames 9 to 25 count towards the tallest menu item; markerHeight only ever
         // grows, so a reload keeps any larger earlier value.
         for(int frame = 9; frame < 26; ++frame) {
            markerHeight = Math.max(cardFont.getFrameHeight(frame), markerHeight);
         }

         mapFrame = new ScrollLayer();
         // One platform and variant pair passes an extra configure argument for the HUD layer.
         if(platformId == 3 && platformVariant == 2) {
            mapFrame.configure(3, false, 6);
         } else {
            mapFrame.configure(3, false);
         }

         mapFrame.loadData(readArchiveEntry(24, false), 0);
         mapFrame.applyScale();
         releaseArchiveEntry(24);
         break;
      case 6:
         {
            buttonFont = new ScrollLayer();
            buttonFont.loadData(readArchiveEntry(6 + sizeClass, false), 0);
            buttonFont.buildImages(0, 0, -1, -1);
            buttonFont.releaseDecodeState();
            int count = buttonFont.getEntryCount();

            // buttonHeight only ever grows across reloads, like the other maximum heights.
            for(int frame = 0; frame < count; ++frame) {
               buttonHeight = Math.max(buttonFont.getFrameHeight(frame), buttonHeight);
            }
            break;
         }
      case 7:
         {
            // The corner sprites may already exist from the intro loader; their frame heights are
            // measured either way.
            if(cornerSprites == null) {
               cornerSprites = new ScrollLayer();
               cornerSprites.loadData(readArchiveEntry(0 + sizeClass, false), 0);
               cornerSprites.buildImages(0, 0, -1, -1);
               cornerSprites.releaseDecodeState();
            }

            int count = cornerSprites.getEntryCount();

            for(int frame = 0; frame < count; ++frame) {
               softKeyHeight = Math.max(cornerSprites.getFrameHeight(frame), softKeyHeight);
            }
            break;
         }
      case 8:
         cursorSprite = new ScrollLayer();
         cursorSprite.configure(1, false);
         cursorSprite.loadData(readArchiveEntry(9, false), 0);
         cursorSprite.applyScale();
         releaseArchiveEntry(9);
         cursorSprite.buildImages(0, 0, -1, -1);
         cursorSprite.releaseDecodeState();
         break;
      case 9:
         // Reused if the intro loader already built it; pointerWidth and pointerHeight are only set
         // there.
         if(pointerSprite == null) {
            pointerSprite = new ScrollLayer();
            pointerSprite.loadData(readArchiveEntry(13 + sizeClass, false), 0);
            pointerSprite.buildImages(0, 0, -1, -1);
            pointerSprite.releaseDecodeState();
         }
         break;
      case 10:
         badgeFont = new ScrollLayer();
         badgeFont.loadData(readArchiveEntry(18 + sizeClass, false), 0);
         releaseArchiveEntry(18 + sizeClass);
         badgeFont.buildImages(0, 0, -1, -1);
         badgeFont.releaseDecodeState();
         break;
      case 11:
         // The digit layers are built once and kept across menu reloads, since
         // releaseMenuResources does not clear them.
         if(labelFont == null) {
            labelFont = new ScrollLayer();
            labelFont.loadData(readArchiveEntry(25, false), 0);
            recolorPalette(labelFont);
            decalSprites = new ScrollLayer();
            decalSprites.loadData(readArchiveEntry(26, false), 0);
            recolorPalette(decalSprites);
         }
         break;
      case 12:
         loadMapPoints();
         closeArchive();
         break;
      case 13:
         {
            // The sound archive is opened and closed within this one step.
            loadArchive("/sound", true);
            loadSound(0);
            loadSound(9);
            loadSound(10);
            loadSound(11);
            closeArchive();
            break;
         }
      case 14:
         if(raceWon) {
            playTheme(9);
            break;
         }

         playTheme(0);
         break;
      case 15:
         loadCarConfigs();
         break;
      case 16:
         {
            // The mesh archive opened here is read by steps 17 to 19.
            loadArchive("/mesh7", true);
            break;
         }
      case 17:
         createBaseMeshes();
         break;
      case 18:
         createCarMeshes();
         break;
      case 19:
         loadMeshes();
         break;
      case 20:
         TextureSlot.resetScan();
         break;
      case 21:
      case 22:
      case 23:
      case 24:
      case 25:
      case 26:
      case 27:
      case 28:
      case 29:
         // Up to nine calls spread the texture loader's work. advanceState is set while a call
         // returns a non-negative value, and it is cleared only if the last call of the range
         // returns a negative one.
         if(TextureSlot.loadBank(3) >= 0) {
            advanceState = true;
            break;
         }

         if(step == 29) {
            advanceState = false;
         }
         break;
      case 30:
         // Each texture range starts with resetScan so that its loader begins from the first slot.
         TextureSlot.resetScan();
         break;
      case 31:
      case 32:
      case 33:
      case 34:
      case 35:
      case 36:
      case 37:
      case 38:
      case 39:
         if(TextureSlot.loadPngs(3) >= 0) {
            advanceState = true;
            break;
         }

         if(step == 39) {
            advanceState = false;
         }
         break;
      case 40:
         TextureSlot.resetScan();
         break;
      case 41:
      case 42:
      case 43:
      case 44:
      case 45:
      case 46:
      case 47:
      case 48:
      case 49:
         if(TextureSlot.loadInstances(3) >= 0) {
            advanceState = true;
            break;
         }

         if(step == 49) {
            advanceState = false;
         }
         break;
      case 50:
         // The item arrays have 26 slots, filled by the results screen; the menu strip is set up here.
         particleX = new int[26];
         particleY = new int[26];
         particleVx = new int[26];
         particleVy = new int[26];
         particleAge = new int[26];
         particleLife = new int[26];
         initScrollStrip();
         break;
      case 51:
         // The final step resets loadStep and drops archiveBuffer before reporting completion.
         System.gc();
         loadStep = 0;
         archiveBuffer = null;
         return true;
      default:
         break;
      }

      return false;
   }

   /**
    * Frees what loadMenuStep built, then calls releaseMeshes and releaseSounds; the digit, font,
    * icon, header, logo and small-font layers are left untouched.
    */
   public static void releaseMenuResources() {
      bufferImage = null;
      bufferGraphics = null;
      if(menuBackground != null) {
         menuBackground.releaseBuffers();
         menuBackground = null;
      }

      for(int layer = 0; layer < 3; ++layer) {
         // Trace: with selectedDriver -1 and dirty true, layer 0 is kept and layers 1 and 2 are
         // freed; with dirty false all three are freed; with selectedDriver 2, bit 4 is set in
         // seenDrivers and layers 0 and 1 are freed.
         if(selectedDriver == layer) {
            seenDrivers |= 1 << selectedDriver;
         } else if((!dirty || (selectedDriver >= 0 ? layer != selectedDriver + 0 : layer != 0)) && portraits[layer] != null) {
            portraits[layer].releaseBuffers();
            portraits[layer] = null;
         }
      }

      if(mapFrame != null) {
         mapFrame.releaseBuffers();
         mapFrame = null;
      }

      if(cardFont != null) {
         cardFont.releaseBuffers();
         cardFont = null;
      }

      if(bigFont != null) {
         bigFont.releaseBuffers();
         bigFont = null;
      }

      if(badgeFont != null) {
         badgeFont.releaseBuffers();
         badgeFont = null;
      }

      if(buttonFont != null) {
         buttonFont.releaseBuffers();
         buttonFont = null;
      }

      if(cursorSprite != null) {
         cursorSprite.releaseBuffers();
         cursorSprite = null;
      }

      particleX = null;
      particleY = null;
      particleVx = null;
      particleVy = null;
      particleAge = null;
      particleLife = null;
      releaseMeshes();
      releaseSounds();
      System.gc();
   }

   public static void updateMainMenu() {
      advanceScrollStrip(frameDeltaFixed);
      moveCursor();
      // Uses the same confirm bits as the language screen; the switch acts on the item id stored
      // at cursorIndex, not on its position.
      if((keysPressed & 0xc020) != 0) {
         switch(actionTable[cursorIndex]) {
         case 30:
            {
               // The race is set up before loadStep is reset, so the race loading state starts
               // from step 0.
               chooseQuickRaceTrack();
               prepareRace();
               loadStep = 0;
               dirty = true;
               setGameState(20);
               break;
            }
         case 31:
            {
               setGameState(12);
               // Music 10 starts only if nothing is playing, so a track already playing continues.
               if(!isSoundPlaying()) {
                  playMidi(10, 1);
               }

               initTrackSelect();
               break;
            }
         case 34:
            {
               openMenu(8, 0);
               // Repaints the top-right 100 by 50 area, the notice panel's area, which erases the
               // panel from the back buffer.
               bufferGraphics.setClip(screenWidth - 100, 0, 100, 50);
               drawToggleMenu(bufferGraphics, 0, false, false);
               bufferGraphics.setClip(0, 0, screenWidth, screenHeight);
               break;
            }
         case 35:
            {
               openMenu(9, 93);
               break;
            }
         case 36:
            {
               setGameState(10);
               initCredits();
               break;
            }
         case 38:
            {
               openMenu(11, 1);
               nextState = 28;
               break;
            }
         default:
            break;
         }
      }
   }

   public static void paintMainMenu() {
      // The full background is redrawn only on request, and never while previousState is 8.
      if(clearFlag) {
         clearFlag = false;
         if(previousState != 8) {
            drawToggleMenu(bufferGraphics, 0, true, false);
         }
      }

      // notice panel sliding in at the top right corner
      if(soundEnabled && noticeHeight >= 0 && System.currentTimeMillis() - noticeTime > 500L) {
         // A noticeStep of 0 means the panel is resting; after the wait it starts shrinking by 2
         // pixels per frame, and it stops being drawn once noticeHeight drops below 0.
         if(noticeStep == 0) {
            noticeStep = -2;
         }

         noticeHeight += noticeStep;
         bufferGraphics.setClip(screenWidth - 100, 0, 100, 50);
         // Reaching full height stops the movement and sets noticeTime 2500 ms ahead, so
         // together with the 500 ms check the panel rests for 3000 ms.
         if(noticeHeight >= 50) {
            noticeHeight = 50;
            noticeStep = 0;
            noticeTime = System.currentTimeMillis() + 3000L - 500L;
         }

         // While shrinking, the background inside the clip is repainted first, so rows the panel
         // leaves behind are erased.
         if(noticeStep < 0) {
            drawToggleMenu(bufferGraphics, 0, false, false);
         }

         bufferGraphics.setColor(255, 255, 255);
         bufferGraphics.fillRect(screenWidth - 100, 0, 100, noticeHeight);
         bufferGraphics.setColor(24, 104, 8);
         // At full height the white shows as a one-pixel border all round; while moving, only the
         // left, right and bottom edges show white.
         if(noticeHeight == 50) {
            bufferGraphics.fillRect(screenWidth - 100 + 1, 1, 98, 48);
         } else {
            bufferGraphics.fillRect(screenWidth - 100 + 1, 0, 98, noticeHeight - 1);
         }

         // Both text lines are placed relative to noticeHeight, so they slide with the panel.
         mainFont.drawOption(bufferGraphics, 28, screenWidth - 50, noticeHeight - (25 + mainFont.getFirstFrameHeight() + 5), 17, 16777215, languageIndex == 0);
         mainFont.drawOption(bufferGraphics, 29, screenWidth - 50, noticeHeight - 20, 17, 16777215, languageIndex == 0);
         bufferGraphics.setClip(0, 0, screenWidth, screenHeight);
      }

      // The menu and soft keys are drawn every frame, after the panel.
      drawMenu();
      drawScrollStrip();
   }


       /*
        * Draws the in-race status overlay onto a shared static Graphics, and loads, lays out and releases
        * the mesh resources used by the garage and race scenes. drawStatusBar is the entry point for the
        * overlay: it picks one of three exclusive band layouts (bonus countdown, warning, normal HUD) and
        * calls the smaller draw helpers, which all read the same static screen size, timers and fonts.
        * The loaders must run in order: createBaseMeshes first, since car, prop, sign and decor meshes
        * are built from menuModelA, then createCarMeshes, then loadMeshes, which loads property data into
        * the car bodies. initGarageLayout needs those meshes plus carStats and the fonts, and
        * releaseMeshes tears all of it down again.
        */

       /**
        * Accepting a message resets messageX so the text slides in from the start. With
        * messageTimer at 0 any id is taken; a running id 300 is replaced by 310 but not by 300
        * again, so repeating the same id does not extend its duration.
        */
       static void showMessage(int textId, int duration) {
           // a running message is only replaced by one with a higher id
           if (messageTimer <= 0 || textId > messageId) {
               messageTimer = duration;
               messageId = textId;
               messageX = 0;
           }
       }

       /**
        * Draws one frame of overlay. The first branch chosen among bonus countdown, warning and
        * normal HUD decides what fills the bands; the drift, reverse and turn overlays in
        * statePhase 2, the banner, the popups and the corner graphic are then drawn over that
        * result.
        */
       static void drawStatusBar() {
           graphics.setClip(0, 0, screenWidth, screenHeight);
           if (raceOver) {
               // Once the intro is done, all four timers are zeroed, so top texts, messages,
               // countdowns and hints never show.
               topTextTimer = messageTimer = hintTimer = countdownTimer = 0;
           }
           // Blink phase shared by the drift text, the reverse text and the turn arrow, so all
           // three flash in step.
           boolean showWarning = (tickCount & 0xFL) > 8L;
           // Bonus layout: black bands, a countdown bar over 80 ticks and the raw messageBytes
           // text near the bottom.
           if (hasBonus && bonusCountdown > 0) {
               drawBands(0, barHeightAux);
               drawCountdownBar(bonusCountdown, 80);
               drawTextBytes(messageBytes, screenHeight - barHeightAux / 2 - 2, 0);
           } else if (warningTimer > 0) {
               drawBands(0, barHeightAux);
               drawCountdownBar(warningTimer, 60);
               drawIconText(359, screenHeight - barHeightAux / 2 - 2, 0);
           } else {
               if (topTextTimer > 0 && !player.reversed) {
                   // On the last lap within 15 segments of the end the icon is dropped at once
                   // rather than drawn.
                   if (player.lapCount >= totalLaps - 1 && player.segmentIndex > RoadRenderer.segmentCount - 15) {
                       topTextTimer = 0;
                   } else {
                       drawBands(0, bottomBandHeight);
                       if (topTextId == 345) {
                           drawPositionBar(topTextTimer, 70);
                       } else {
                           drawIconText(topTextId, bandHeight / 2, 0);
                       }
                   }
               }
               // The full HUD is drawn only when no top text and no hint is using the bands.
               if (topTextTimer <= 0 && hintTimer <= 0) {
                   // A negative colour makes drawBands use the road's ambient and ground colours
                   // instead of one solid colour.
                   drawBands(-1, bottomBandHeight);

                   mainFont.setPalette(0);
                   // The money text is centred on part 0 of digitFont group 5: half of the screen
                   // width plus the part width, plus the part's x offset.
                   int moneyX = digitFont.getPartDx(5, 0X0) + (screenWidth + digitFont.getPartWidth(5, 0X0) >> 1);
                   int moneyY = digitFont.getPartDy(5, 0X0) + 6 >> 1;

                   mainFont.drawStringOption(graphics, new StringBuffer().append("$").append(prizeMoney).toString(), moneyX, moneyY, 0X3, 0XFFFFFF, true);

                   // highestLap keeps the highest lap reached, so the lap readout never goes
                   // backwards when the player's lapCount drops.
                   if (player.lapCount > highestLap) {
                       highestLap = player.lapCount;
                   }
                   // Clamped to 0..totalLaps - 1 and used as the group index; with totalLaps 3 and
                   // highestLap 5 group 2 is drawn.
                   int lap = highestLap < totalLaps - 1 ? highestLap : totalLaps - 1;
                   int lapFrame = 0 > lap ? 0 : lap;
                   digitFont.drawGroup(graphics, 0X0 + lapFrame, screenWidth >> 1, 6, 0X0);
                   if (totalLaps == 2) {
                       digitFont.drawGroup(graphics, 3, screenWidth >> 1, 6, 0X0);
                   } else {
                       digitFont.drawGroup(graphics, 4, screenWidth >> 1, 6, 0X0);
                   }
                   int place = player.playerSide;
                   int total = startPosition;
                   int placeBase = 18;
                   // Race type 2 shows lapScore out of goldThreshold - 1 using groups from 52; other
                   // types show playerSide out of startPosition using groups from 18.
                   if (raceType == 2) {
                       place = lapScore;
                       total = goldThreshold - 1;
                       placeBase = 52;
                   }
                   digitFont.drawGroup(graphics, 9, screenWidth >> 1, 6, 0X0);
                   digitFont.drawGroup(graphics, placeBase + place, screenWidth >> 1, 6, 0X0);
                   digitFont.drawGroup(graphics, 10 + total, screenWidth >> 1, 6, 0X0);

                   if (raceType != 3) {
                       // At 100 the bar is drawn whole and alternates between groups 7 and 8 every
                       // two ticks.
                       if (rewardMeter == 100) {
                           digitFont.drawGroup(graphics, 7 + ((tickCount & 3L) > 1L ? 1 : 0), screenWidth >> 1, 6, 0X0);
                       } else {
                           // partially filled bar, clipped to the current percentage
                           int partWidth = digitFont.getPartWidth(5, 0);
                           int dx = digitFont.getPartDx(5, 0);
                           digitFont.drawGroup(graphics, 5, screenWidth >> 1, 6, 0X0);
                           // The fill group is clipped to rewardMeter percent of part 0's width
                           // past its left edge; with a width of 80 and rewardMeter 25 the fill
                           // ends 20 pixels in.
                           graphics.setClip(0, 0, (screenWidth >> 1) + dx + rewardMeter * partWidth / 100, screenHeight);
                           digitFont.drawGroup(graphics, 6, screenWidth >> 1, 6, 0X0);
                           // Restores the full clip, since later draws assume the whole screen is
                           // drawable.
                           graphics.setClip(0, 0, screenWidth, screenHeight);
                       }
                   }
                   // While finishing, messages wait until the finish text has been drawn on 6
                   // frames; from then on a running message takes that slot and the finish text
                   // steps aside.
                   if (messageTimer > 0 && (!driftChance || driftTextFrames >= 6) && !player.reversed) {
                       // Black strip 15 pixels high from offset - 2, with lines at offset - 4 and
                       // offset + 14 (18 apart).
                       if (languageIndex == 1) {
                           graphics.setColor(0);
                           graphics.fillRect(0, offset - 2, screenWidth, 15);
                           int lineY = offset - 4;
                           for (int line = 0; line < 2; line++) {
                               graphics.drawLine(0, lineY, screenWidth, lineY);
                               lineY += 18;
                           }
                       }
                       mainFont.setPalette(0);

                       mainFont.drawOption(graphics, messageId, messageX, offset, 0X11, 0XFFFFFF, languageIndex == 0);
                   }
                   drawSpeedDial();
               }
               // Countdown banner: group 1 of bannerFont with countdownText centred on it at the
               // scaled height for 100.
               if (countdownTimer > 0 && !player.reversed) {
                   graphics.setClip(0, 0, screenWidth, screenHeight);
                   bannerFont.drawGroup(graphics, 1, screenWidth >> 1, scaleY(100), 0);
                   mainFont.setPalette(0);
                   int yOffset = 0;
                   // On level 0 the countdown text is raised by one pixel.
                   if (sizeClass == 0) {
                       yOffset = -1;
                   }
                   mainFont.drawOption(graphics, countdownText, screenWidth >> 1, scaleY(100) + yOffset, 0X3, 0XFFFFFF, languageIndex == 0);
               }
               drawLapIcons();
               // A running hint clears the bands to black and blinks text hintText in palette 1 on
               // 3 of every 8 ticks.
               if (hintTimer > 0 && !player.reversed) {
                   drawBands(0, barHeightAux);
                   if ((tickCount & 7L) < 3L) {
                       drawIconText(hintText, screenHeight - barHeightAux / 2 - 2, 1);
                   }
               }
           }
           // statePhase 2 adds the drift text, the wrong-way text and the turn arrow on top of
           // whichever layout was drawn.
           if (statePhase == 2) {
               graphics.setClip(0, 0, screenWidth, screenHeight);
               if (driftChance && !player.reversed) {
                   // driftTextFrames increments only on frames where text 325 is actually drawn, so
                   // the 6-frame hold counts visible frames.
                   if (showWarning && (messageTimer <= 0 || driftTextFrames < 6)) {
                       if (languageIndex == 1) {
                           graphics.setColor(0);
                           graphics.fillRect(0, offset - 2, screenWidth, 15);
                           int lineY = offset - 4;
                           for (int line = 0; line < 2; line++) {
                               graphics.drawLine(0, lineY, screenWidth, lineY);
                               lineY += 18;
                           }
                       }
                       driftTextFrames++;
                       mainFont.setPalette(1);
                       mainFont.drawOption(graphics, 325, screenWidth >> 1, offset, 0X11, 0XFFFFFF, languageIndex == 0);
                   }
               } else {
                   // Losing the drift chance resets the count so the next chance starts its
                   // 6-frame hold again.
                   driftTextFrames = 0;
               }
               if (player.reversed && showWarning) {
                   if (languageIndex == 1) {
                       graphics.setColor(0);
                       graphics.fillRect(0, offset - 2, screenWidth, 15);
                       int lineY = offset - 4;
                       for (int line = 0; line < 2; line++) {
                           graphics.drawLine(0, lineY, screenWidth, lineY);
                           lineY += 18;
                       }
                   }
                   mainFont.setPalette(1);
                   mainFont.drawOption(graphics, 326, screenWidth >> 1, offset, 0X11, 0XFFFFFF, languageIndex == 0);
               }
               // The turn value of the last segment, negated when driving in reverse so the arrow
               // points the way the player faces.
               int dir = RoadRenderer.turnSign[player.lastSegment];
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
                   bgSprites.drawGroup(graphics, frame, screenWidth >> 1, offset + mainFont.getFirstFrameHeight() + 5, 0X0);
               }
           }
           // bannerTimer counts down by the frame delta on each draw and the HUD banner shows
           // while it stays positive.
           if (bannerTimer > 0) {
               bannerTimer -= frameDeltaFixed;
               drawSnapshotBanner(graphics);
           }
           if (statePhase != 4) {
               drawPopups(screenWidth >> 1, screenHeight - scaleY(110));
           }
           // Drawn last, so the corner graphic sits on top of everything else.
           cornerSprites.drawGroup(graphics, 0X0, 0, screenHeight, 0X0);
       }

       /**
        * The value on the dial is nitro in statePhase 1 and race progress otherwise.
        */
       static void drawSpeedDial() {
           int v = (statePhase == 1)
               ? nitro
               : player.progressPercent();
           graphics.setClip(0, 0, screenWidth, screenHeight);
           int cx = screenWidth - 2;
           int cy = screenHeight - 6;
           // metricFlag picks dial face group 0 or 1; both share frame 0's size for the needle
           // geometry below.
           if (metricFlag) {
               dialSprites.drawGroup(graphics, 0x0, cx, cy, 0);
           } else {
               dialSprites.drawGroup(graphics, 0x1, cx, cy, 0);
           }
           int dx = cx - (dialSprites.getFrameWidth(0) >> 1);
           int dy = cy - (dialSprites.getFrameHeight(0) >> 1) + 3;
           int r = (dialSprites.getFrameWidth(0) >> 1) - 7;
           // Needle angle in TrigMath units, with the sine and cosine results scaled so >> 12
           // yields pixels; v 0 gives 2048, v 3500 gives 3172 and v 7000 gives 4296.
           int angle = 2048 + v * 2248 / 7000;
           int ex = dx + (TrigMath.cos(angle) * r >> 12);
           int ey = dy + (TrigMath.sin(angle) * r >> 12);
           // thick outline of the needle, then its bright centre line
           graphics.setColor(15599365);
           // Nine offset copies of the line, one pixel apart in each direction, form a
           // 3-pixel-thick outline under the thin centre line.
           for (int ox = -1; ox <= 1; ox++) {
               for (int oy = -1; oy <= 1; oy++) {
                   graphics.drawLine(dx + ox, dy + oy, ex + ox, ey + oy);
               }
           }
           graphics.setColor(16700191);
           graphics.drawLine(dx, dy, ex, ey);
           // The speed text is placed against the last part of dial group 0, one row below it, and
           // moved 4 pixels lower in non-zero layouts.
           int lastPart = (dialSprites.partCounts[0x0] & 0xff) - 1;
           int sx = cx + dialSprites.getPartDx(0x0, lastPart) - 2;
           int sy = cy + dialSprites.getPartDy(0x0, lastPart) + dialSprites.getScaledHeight(0x0);
           mainFont.setPalette(1);
           if (languageIndex != 0) {
               sy += 4;
           }
           mainFont.drawStringOption(graphics, new StringBuffer().append("").append(player.displaySpeed).toString(), sx, sy, 0x28, 0xFFFFFF, languageIndex == 0);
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
           digitFont.drawGroup(graphics, 0x1D + ((tickCount & 3L) > 1L ? 1 : 0), 5, screenHeight - 6, 0X0);
           graphics.setClip(0, 0, screenWidth, screenHeight);
       }

       /**
        * The top band is always bandHeight tall and the bottom one heightBottom tall; a colorTop
        * of 0 or more paints both in that colour.
        */
       static void drawBands(int colorTop, int heightBottom) {
           int colT = RoadRenderer.hazeColor;
           int colB = RoadRenderer.fogColor;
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
               if (languageIndex == 1) {
                   graphics.setColor(0);
                   // Same black strip as in drawStatusBar, placed around the scaled height for
                   // 100.
                   graphics.fillRect(0, scaleY(100) - 8, screenWidth, 15);
                   int lineY = scaleY(100) - 10;
                   for (int line = 0; line < 2; line++) {
                       graphics.drawLine(0, lineY, screenWidth, lineY);
                       lineY += 18;
                   }
               }
               mainFont.setPalette(0);
               mainFont.drawOption(graphics, 345, screenWidth / 2, scaleY(100), 0X3, 0XFFFFFF, languageIndex == 0);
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
        * A negative id draws nothing. Line spacing and palette are put back to their
        * defaults and palette 0 afterwards, because other callers of mainFont expect those.
        */
       static void drawIconText(int textId, int y, int pal) {
           if (textId >= 0) {
               mainFont.setLineSpacing(1);
               mainFont.setPalette(pal);
               mainFont.drawOption(graphics, textId, screenWidth >> 1, y, 0X3, 0XFFFFFF, languageIndex == 0);
               mainFont.setPalette(0);
               mainFont.resetLineSpacing();
           }
       }

       /**
        * Like drawIconText, but for raw bytes and with no check that the text is present.
        */
       static void drawTextBytes(byte[] text, int y, int pal) {
           mainFont.setLineSpacing(1);
           mainFont.setPalette(pal);
           mainFont.drawBytesOption(graphics, text, screenWidth >> 1, y, 0X3, 0XFFFFFF, languageIndex == 0);
           mainFont.setPalette(0);
           mainFont.resetLineSpacing();
       }

       /**
        * Opens the config archive and parses the entry named by index 2 of each car's resource ids
        * into carMeshData, for all 12 cars, before setting up the garage and advancing the loading
        * progress.
        */
       public static void loadCarConfigs() {
           loadArchive("/carconfig", true);
           carMeshData = null;
           carMeshData = new int[12][];
           for (int car = 0; car < 12; car++) {
               byte[] data = readArchiveEntry(Vehicle.variantTable[car][2], false);
               carMeshData[car] = Vehicle.readSummary(data);
           }
           loadPartTables();
           advanceLoading();
       }

       /**
        * Must run before createCarMeshes and loadMeshes, which construct every other model from
        * menuModelA; menuModelB also gets flags 65.
        */
       public static void createBaseMeshes() {
           menuModelA = new MeshModel();
           menuModelA.setMeshData(252, readArchiveEntry(252, false));
           menuModelB = new MeshModel(menuModelA);
           menuModelB.setMeshData(253, readArchiveEntry(253, false));
           menuModelB.setBlendMode(65);
       }

       /**
        * Entries 4 and 5 of carInfo name each car's body and secondary mesh. Frame counts come
        * from carStats for affordable cars; otherwise the body gets twice the slot count (3 slots
        * give 6 frames) and the secondary node 1 + carWheelCounts.
        */
       public static void createCarMeshes() {
           carBodies = new MeshModel[12];
           carWheels = new MeshModel[12];
           for (int car = 0; car < 12; car++) {
               carBodies[car] = new MeshModel(menuModelA);
               carBodies[car].setMeshData(carInfo[car][4], readArchiveEntry(carInfo[car][4], false));
               carWheels[car] = new MeshModel(menuModelA);
               carWheels[car].setMeshData(carInfo[car][5], readArchiveEntry(carInfo[car][5], false));
               if (meetsCourseCost(car)) {
                   carBodies[car].texSlot.setFrame(carStats[car][0] * 2);
                   carWheels[car].texSlot.setFrame(carStats[car][2] * 2);
               } else {
                   int frames = colorPalettes[car].length * 2;
                   carBodies[car].texSlot.setFrame(frames);
                   carWheels[car].texSlot.setFrame(1 + carWheelCounts[car]);
               }
               carBodies[car].texSlot.flags |= 2;
               carWheels[car].texSlot.flags |= 2;
           }
       }

       /**
        * The three shadow meshes are built only while shadowMesh is null, so later calls keep them;
        * prop, sign and decor meshes are rebuilt on every call.
        */
       public static void loadMeshes() {
           if (shadowMesh == null) {
               shadowMesh = new MeshModel();
               shadowMesh.setMeshData(249, readArchiveEntry(249, false));
               // With simple lighting the sprites are unlit; otherwise they are lit but unshaded
               // and offset by (-2, -200).
               if (GameConfig.simpleLighting) {
                   shadowMesh.setDepthTest(false);
               } else {
                   shadowMesh.setDepthTest(true);
                   shadowMesh.setDepthWrite(false);
                   shadowMesh.setDepthOffset(-2, -200);
               }
               shadowMesh.setBlendMode(64);
               hudSpriteB = new MeshModel();
               hudSpriteB.setMeshData(250, readArchiveEntry(250, false));
               if (GameConfig.simpleLighting) {
                   hudSpriteB.setDepthTest(false);
               } else {
                   hudSpriteB.setDepthTest(true);
                   hudSpriteB.setDepthWrite(false);
                   hudSpriteB.setDepthOffset(-2, -200);
               }
               hudSpriteB.setBlendMode(64);
               bigShadowMesh = new MeshModel();
               bigShadowMesh.setMeshData(251, readArchiveEntry(251, false));
               if (GameConfig.simpleLighting) {
                   bigShadowMesh.setDepthTest(false);
               } else {
                   bigShadowMesh.setDepthTest(true);
                   bigShadowMesh.setDepthWrite(false);
                   bigShadowMesh.setDepthOffset(-2, -200);
               }
               bigShadowMesh.setBlendMode(64);
           }
           menuModels = new MeshModel[6];
           for (int n = 0; n < 6; n++) {
               menuModels[n] = new MeshModel(menuModelA);
               menuModels[n].setMeshData(menuSpriteIds[n], readArchiveEntry(menuSpriteIds[n], false));
           }
           altSprites = new MeshModel[5];
           for (int n = 0; n < 5; n++) {
               altSprites[n] = new MeshModel(menuModelA);
               altSprites[n].setMeshData(hudSpriteIds[n], readArchiveEntry(hudSpriteIds[n], false));
           }
           bonusSprites = new MeshModel[11];
           for (int n = 0; n < 11; n++) {
               bonusSprites[n] = new MeshModel(menuModelA);
               bonusSprites[n].setMeshData(iconSpriteIds[n], readArchiveEntry(iconSpriteIds[n], false));
           }
           advanceLoading();
           // Entries read after this come from the property archive, so each car body's mesh id
           // now fetches its properties; createCarMeshes must already have filled carBodies.
           loadArchive("/meshprop", true);
           for (int car = 0; car < 12; car++) {
               carBodies[car].loadIndices(carInfo[car][4], readArchiveEntry(carInfo[car][4], false));
           }
           advanceLoading();
           if (GameConfig.texturesEnabled) {
               bodyTexture = new Image2D(99, 256, 128);
               wheelTexture = new Image2D(99, 32, 32);
           }
           // 20x10 mask whose alpha fades out from top to bottom
           gradientPixels = new int[200];
           for (int col = 0; col < 20; col++) {
               for (int row = 0; row < 10; row++) {
                   // Only the alpha byte is set, and it falls by rows from 254 at row 0 to 127 at
                   // row 5 and 25 at row 9; the mask keeps the alpha and leaves the colour bytes
                   // at zero.
                   gradientPixels[col + row * 20] = 254 * (10 - row) / 10 << 24 & ~0xfefefe;
               }
           }
       }

       /**
        * Expects carBodies, carWheels, carMeshData and the prop, sign and decor arrays to exist,
        * since each is indexed without a null check on the array itself. It then releases the
        * garage, clears the cache and asks the VM to collect.
        */
       public static void releaseMeshes() {
           backgroundImage4 = null;
           gradientPixels = null;
           bodyTexture = null;
           wheelTexture = null;
           for (int car = 0; car < 12; car++) {
               if (carBodies[car] != null) {
                   carBodies[car].dispose();
                   carBodies[car] = null;
               }
               if (carWheels[car] != null) {
                   carWheels[car].dispose();
                   carWheels[car] = null;
               }
               carMeshData[car] = null;
           }
           carBodies = null;
           carMeshData = null;
           carWheels = null;
           for (int n = 0; n < 6; n++) {
               if (menuModels[n] != null) {
                   menuModels[n].dispose();
                   menuModels[n] = null;
               }
           }
           menuModels = null;
           for (int n = 0; n < 5; n++) {
               if (altSprites[n] != null) {
                   altSprites[n].dispose();
                   altSprites[n] = null;
               }
           }
           altSprites = null;
           for (int n = 0; n < 11; n++) {
               if (bonusSprites[n] != null) {
                   bonusSprites[n].dispose();
                   bonusSprites[n] = null;
               }
           }
           bonusSprites = null;
           if (menuModelA != null) {
               menuModelA.dispose();
               menuModelA = null;
           }
           if (menuModelB != null) {
               menuModelB.dispose();
               menuModelB = null;
           }
           unloadPartTables();
           TextureSlot.releaseAll();
           System.gc();
       }

       /**
        * Lays out the garage for activeCar and must follow the mesh loaders, because it reads
        * carBodies, carStats and the fonts. It then fills the width fields for the name and label
        * columns.
        */
       public static void initGarageLayout() {
           headerHeight = bigFont.getScaledHeight(0);
           baseY = screenHeight - bottomMargin - headerHeight;
           sceneWidth = screenWidth;
           sceneX = 0;
           // Viewport top sits below the header, 4 pixels of gap and five text rows of height + 2;
           // with a header of 30 and rows of 12 it starts at 104, and with screenHeight 320 and
           // bottomMargin 20 it runs down to baseY 270, giving 166.
           sceneY = headerHeight + 4 + 5 * (mainFont.getFirstFrameHeight() + 2);
           sceneHeight = baseY - sceneY;
           setViewport(sceneWidth, sceneHeight);
           sceneAngle = -583;
           slideStep = 9;
           gridReady = true;
           gridWidth = portraits[0].getFrameWidth(0);
           // The x used is the centre of the area right of the grid, measured from screen centre;
           // with sceneWidth 240 and gridWidth 40 it is 42 + 98 - 120 = 20, projected at distances
           // 1000 and 800.
           minOffsetX = projectY(gridWidth + 2 + (sceneWidth - gridWidth - 4 >> 1) - (sceneWidth >> 1), 1000, 0, -400);
           minOffsetY = projectY(gridWidth + 2 + (sceneWidth - gridWidth - 4 >> 1) - (sceneWidth >> 1), 800, 0, -400);
           // The body frame comes from carStats even for cars that are not affordable.
           colorFrame = carStats[activeCar][0] * 2;
           colorFrameCount = carBodies[activeCar].texSlot.sprite.paletteCount - 1;
           rightSoftKey = 1;
           // -1 for cars that are not affordable and 1 for affordable ones.
           leftSoftKey = meetsCourseCost(activeCar) ? 1 : -1;
           // When carInfo entry 3 is 1 the car uses the closer 800 distance, the minOffsetY tilt
           // and bigShadowMesh; other cars use 1000, minOffsetX and shadowMesh.
           int distance = carInfo[activeCar][3] == 1 ? 800 : 1000;
           int altDistance = carInfo[activeCar][3] == 1 ? 650 : 800;
           cameraDist = distance;
           cameraTilt = carInfo[activeCar][3] == 1 ? minOffsetY : minOffsetX;
           carShadow = carInfo[activeCar][3] == 1 ? bigShadowMesh : shadowMesh;
           shadowScaleX = (float) MeshModel.extentX[carBodies[activeCar].meshIndex] / MeshModel.extentX[carShadow.meshIndex];
           shadowScaleY = (float) MeshModel.extentZ[carBodies[activeCar].meshIndex] / MeshModel.extentZ[carShadow.meshIndex];
           // widest name plus description over all cars
           infoBlockWidth = 0;
           for (int car = 0; car < 12; car++) {
               // drawText(int) measures through the static ScrollLayer.maxLineWidth, so each result
               // must be read before the next measure call. descWidth is the wider of the two
               // descriptions, or fixed at 90 in layout 1.
               nameWidth = buttonFont.getFrameWidth(carInfo[car][0]);
               detailFont.drawText(carInfo[car][1]);
               descWidth = ScrollLayer.maxLineWidth;
               detailFont.drawText(carInfo[car][2]);
               if (languageIndex == 1) {
                   descWidth = 90;
               } else {
                   descWidth = ScrollLayer.maxLineWidth > descWidth ? ScrollLayer.maxLineWidth : descWidth;
               }
               // infoBlockWidth ends as the largest name width plus description width plus 6
               // across all 12 cars.
               if (descWidth + nameWidth + 6 > infoBlockWidth) {
                   infoBlockWidth = descWidth + nameWidth + 6;
               }
           }
           // Widest of texts 163, 164, 160 and 159, doubled.
           labelColumnWidth = 0;
           detailFont.drawText(163);
           labelColumnWidth = ScrollLayer.maxLineWidth;
           detailFont.drawText(164);
           labelColumnWidth = ScrollLayer.maxLineWidth > labelColumnWidth ? ScrollLayer.maxLineWidth : labelColumnWidth;
           detailFont.drawText(160);
           labelColumnWidth = ScrollLayer.maxLineWidth > labelColumnWidth ? ScrollLayer.maxLineWidth : labelColumnWidth;
           detailFont.drawText(159);
           labelColumnWidth = ScrollLayer.maxLineWidth > labelColumnWidth ? ScrollLayer.maxLineWidth : labelColumnWidth;
           labelColumnWidth *= 2;
           // nameWidth and descWidth, used as scratch in the loop above, are recomputed for the active car
           // alone, without the layout-1 override.
           nameWidth = buttonFont.getFrameWidth(carInfo[activeCar][0]);
           detailFont.drawText(carInfo[activeCar][1]);
           descWidth = ScrollLayer.maxLineWidth;
           detailFont.drawText(carInfo[activeCar][2]);
           descWidth = ScrollLayer.maxLineWidth > descWidth ? ScrollLayer.maxLineWidth : descWidth;
           // The last argument is true for cars that are not affordable; the secondary node starts
           // at twice its carStats entry 2.
           applyModel(activeCar, colorFrame, !meetsCourseCost(activeCar));
           setWheelFrame(activeCar, 2 * carStats[activeCar][2], !meetsCourseCost(activeCar));
       }


    /*
     * Runs a car-selection screen and a track-selection screen on a Canvas. Each one shows an M3G 3D
     * view of a car on a turning platform beside 2D text panels. On each frame an input handler tests
     * bit masks in keysPressed, moves the selection and raises the dirty flags clearFlag, listDirty and
     * fullRedraw. The paint methods then redraw only the flagged panels, while the 3D view is
     * rendered every frame. The car screen has two strips: strip 1 browses cars and strip 2 picks a
     * colour, and the zoom counter slideStep both moves the camera and gates input. The map points read by
     * loadMapPoints must be present before initTrackSelect runs, and freeMapPoints releases them.
     */

    public static void updateCarSelect() {
        // Turns the platform a little every frame, scaled by frameDelta; for example a frameDelta
        // of 50 gives 440 * 50 >> 10 = 21 angle units.
        sceneAngle = TrigMath.addAngles(sceneAngle, 440 * frameDelta >> 10);
        // input is only accepted while the zoom animation is at either end
        int canInteract = slideStep == 0 || slideStep == 9 ? 1 : 0;

        if (statePhase == 1) {
            // The 0x10000 bit leaves car browsing and goes back to the category menu; the sound
            // starts only if nothing is already playing.
            if ((keysPressed & 0x10000) != 0) {
                if (!isSoundPlaying()) {
                    playMidi(11, 1);
                }
                setGameState(13);
                initEventSelect();

            } else if ((keysPressed & 0xc020) != 0
                    && meetsCourseCost(activeCar) && canInteract != 0) {
                if (!isSoundPlaying()) {
                    playMidi(10, 1);
                }
                statePhase = 2;
                ResourceLoader.gridReady = false;
            } else if (((keysPressed & 0x1010) != 0 || (keysPressed & 0x2040) != 0) && canInteract != 0) {
                // Unless GameConfig.keepTextures is set, the outgoing car's body and wheel
                // textures are swapped for TextureSlot.blankImage and their images dropped before
                // System.gc, so only one car's textures stay loaded.
                if (!GameConfig.keepTextures) {
                    carBodies[activeCar].texSlot.texture.setImage(TextureSlot.blankImage);
                    carBodies[activeCar].texSlot.image = null;
                    carWheels[activeCar].texSlot.texture.setImage(TextureSlot.blankImage);
                    carWheels[activeCar].texSlot.image = null;
                    System.gc();
                }
                if ((keysPressed & 0x1010) != 0) {
                    activeCar--;
                } else {
                    activeCar++;
                }
                // Wraps the index into 0..11 whichever way it moved; for example 11 + 1 becomes 0
                // and 0 - 1 becomes 11.
                while (activeCar >= 12) {
                    activeCar -= 12;
                }
                while (activeCar < 0) {
                    activeCar += 12;
                }
                // The colour stored for the car in carStats is doubled to get the sprite frame,
                // and a locked car is shown with its special frames through the third argument.
                colorFrame = carStats[activeCar][0] * 2;
                colorFrameCount = carBodies[activeCar].texSlot.sprite.paletteCount - 1;
                applyModel(activeCar, colorFrame, !meetsCourseCost(activeCar));
                setWheelFrame(activeCar, 2 * carStats[activeCar][2], !meetsCourseCost(activeCar));
                leftSoftKey = meetsCourseCost(activeCar) ? 1 : -1;
                carShadow = carInfo[activeCar][3] == 1 ? bigShadowMesh : shadowMesh;
                // Scale factors stretch the shared shadow to the car's mesh size, using the
                // ratio of MeshModel.extentX and MeshModel.extentZ for the two meshes.
                shadowScaleX = (float) MeshModel.extentX[carBodies[activeCar].meshIndex]
                        / MeshModel.extentX[carShadow.meshIndex];
                shadowScaleY = (float) MeshModel.extentZ[carBodies[activeCar].meshIndex]
                        / MeshModel.extentZ[carShadow.meshIndex];
                // nameWidth is the width of the car's name graphic, and descWidth ends up as the wider of
                // the two text lines; drawText is called only so that ScrollLayer.maxLineWidth can
                // be read afterwards. drawCarInfo uses both values to centre the block.
                nameWidth = buttonFont.getFrameWidth(carInfo[activeCar][0]);
                detailFont.drawText(carInfo[activeCar][1]);
                descWidth = ScrollLayer.maxLineWidth;
                detailFont.drawText(carInfo[activeCar][2]);
                int maxWidth;
                if (ScrollLayer.maxLineWidth > descWidth) {
                    maxWidth = ScrollLayer.maxLineWidth;
                } else {
                    maxWidth = descWidth;
                }
                descWidth = maxWidth;
                fullRedraw = true;
                listDirty = true;
            }

        } else {
            // In the colour strip the 0x10000 bit returns to strip 1, and setting gridReady makes
            // slideStep climb back to 9 so the camera zooms out.
            if ((keysPressed & 0x10000) != 0) {
                if (!isSoundPlaying()) {
                    playMidi(11, 1);
                }
                statePhase = 1;
                gridReady = true;
            }

            // Confirming a colour opens menu 19, again only while the zoom is at rest.
            if ((keysPressed & 0xc020) != 0 && canInteract != 0) {
                if (!isSoundPlaying()) {
                    playMidi(10, 1);
                }
                openMenu(19, 0);
            }

            if (((keysPressed & 0x900) != 0 || (keysPressed & 0x404) != 0) && canInteract != 0) {

                // Steps through the colour frames in pairs. With colorFrameCount 8, colorFrame goes 0, 2,
                // 4, 6 and then wraps to 0, and stepping down from 0 gives 6.
                if ((keysPressed & 0x900) != 0) {
                    if (colorFrame < colorFrameCount - 2) {
                        colorFrame += 2;
                    } else {

                        colorFrame = 0;
                    }
                } else if (colorFrame > 0) {
                    colorFrame -= 2;
                } else {
                    colorFrame = colorFrameCount - 2;
                }
                // Stores the colour index (colorFrame / 2) back in the car's stats, so the choice is
                // still there the next time this car is shown.
                carStats[activeCar][0] = (byte) (colorFrame / 2);
                applyModel(activeCar, colorFrame, false);

            }
        }
        if (gridReady && slideStep < 9) {
            slideStep++;
            fullRedraw = true;
        }
        if (!gridReady && slideStep > 0) {
            slideStep--;
            fullRedraw = true;
        }

        // The camera distance runs from cameraFar at slideStep 0 to cameraNear at slideStep 9. For a
        // type-1 car at slideStep 3: 800 + 6 * (650 - 800) / 9 = 700.
        int cameraNear = carInfo[activeCar][3] == 1 ? 800 : 1000;
        if (statePhase == 1) {
            // In strip 1 the near distance is blended through TrigMath.lerp from the current
            // cameraDist instead of jumping, which smooths the change between car types.
            cameraNear = TrigMath.lerp(cameraDist, cameraNear, 50);
        }
        int cameraFar = carInfo[activeCar][3] == 1 ? 650 : 800;
        cameraDist = cameraNear + (9 - slideStep) * (cameraFar - cameraNear) / 9;
        // Tilt scales linearly with slideStep; for a type-other car at slideStep 3 it is -140 * 3 /
        // 9 = -46, because Java division truncates toward zero.
        cameraTilt = (carInfo[activeCar][3] == 1 ? minOffsetY : minOffsetX) * slideStep / 9;
    }

    static void drawCarInfo(Graphics graphics) {
        // Spacing between rows is the main font's height plus 2 pixels; the stats column places
        // four rows at multiples of this step.
        int lineStep = mainFont.getFirstFrameHeight()+2;
        int baseX;
        if (languageIndex == 1) {
            baseX = 70;
        } else {
            // Outside layout 1, this first centres the whole text block on screen, then centres
            // the name graphic plus the widest info line (nameWidth + descWidth + 6) within infoBlockWidth,
            // and finally adds half of nameWidth because the graphic is anchored at its centre.
            baseX = (screenWidth - infoBlockWidth - labelColumnWidth >> 1) + (infoBlockWidth - nameWidth - descWidth - 6 >> 1) + (nameWidth >> 1);
        }

        int rowY = headerHeight + 5 * (mainFont.getFirstFrameHeight()+2) / 2 + 2;

        buttonFont.drawGroup(graphics, carInfo[activeCar][0], baseX, rowY, 0);
        // The two info lines start 6 pixels to the right of the name graphic's right edge and are
        // placed half a line spacing above and below its centre row.
        int valueX = baseX + ((nameWidth >> 1) + 6);

        detailFont.drawOption(graphics, carInfo[activeCar][1], valueX, rowY - (detailFont.getLineSpacing() >> 1), 36, 16777215, languageIndex == 0);
        detailFont.drawOption(graphics, carInfo[activeCar][2], valueX, rowY + (detailFont.getLineSpacing() >> 1), 20, 16777215, languageIndex == 0);
        prepareText(44);

        detailFont.setPalette(2);
        int rowTop = headerHeight + 2;
        int colX = (screenWidth - infoBlockWidth - labelColumnWidth >> 1) + infoBlockWidth + labelColumnWidth / 2 + 6;

        // Labels in palette 2 are aligned to the right of colX - 1 and their values in palette 0
        // to the left of colX + 1, so the two columns meet with a 2-pixel gap.
        detailFont.drawOption(graphics, 163, colX - 1, rowTop + lineStep, 8, 16777215, languageIndex == 0);
        detailFont.drawOption(graphics, 164, colX - 1, rowTop + 2 * lineStep, 8, 16777215, languageIndex == 0);
        detailFont.drawOption(graphics, 160, colX - 1, rowTop + 3 * lineStep, 8, 16777215, languageIndex == 0);
        detailFont.drawOption(graphics, 159, colX - 1, rowTop + 4 * lineStep, 8, 16777215, languageIndex == 0);
        detailFont.setPalette(0);
        detailFont.drawStringOption(graphics, carMeshData[activeCar][0] + " " + getText(81), colX + 1, rowTop + lineStep, 0, 16777215, languageIndex == 0);
        detailFont.drawStringOption(graphics, carMeshData[activeCar][1] + " " + getText(82), colX + 1, rowTop + 2 * lineStep, 0, 16777215, languageIndex == 0);
        // Prints the value in thousandths as one decimal place; for example 4500 gives 4500 / 1000
        // = 4 and (4500 / 100) % 10 = 5, which shows as "4.5".
        detailFont.drawStringOption(graphics, ("" + carMeshData[activeCar][3] / 1000 + "." + (carMeshData[activeCar][3] / 100) % 10 + " " + getText(78)), colX + 1, rowTop + 3 * lineStep, 0, 16777215, languageIndex == 0);
        int speedValue = carMeshData[activeCar][5];
        if (metricFlag) {
            detailFont.drawStringOption(graphics, speedValue + " " + getText(76), colX + 1, rowTop + 4 * lineStep, 0, 16777215, languageIndex == 0);
        } else {
            // kilometres to miles
            detailFont.drawStringOption(graphics, speedValue * 1000 / 1609 + " " + getText(77), colX + 1, rowTop + 4 * lineStep, 0, 16777215, languageIndex == 0);
        }
    }

    public static void paintCarSelect() {
        // clearFlag repaints the whole off-screen panel, while listDirty only blanks the text band
        // under the header and redraws the car info.
        if (clearFlag) {
            ResourceLoader.clearFlag = false;
            drawTitleCard(bufferGraphics, 60);
            drawCarInfo(bufferGraphics);
        } else if (listDirty) {
            listDirty = false;
            bufferGraphics.setColor(0);
            bufferGraphics.fillRect(0, headerHeight, screenWidth, sceneY);
            drawCarInfo(bufferGraphics);
        }

        if (fullRedraw) {
            fullRedraw = false;

            drawBackground();

        }
        drawMenuOverlay();
        // The 3D view is drawn inside the clip rectangle set by initTrackSelect, and the clip is reset
        // to the full screen afterwards so that later 2D drawing is not cut off.
        graphics.setClip(sceneX, sceneY, sceneWidth, sceneHeight);
        render3D(graphics, sceneX, sceneY, sceneWidth, sceneHeight, cameraDist, -110, sceneAngle, cameraTilt, true, true, true);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        drawBanner(graphics, 0, baseY);
        // The arrows and the lock icon appear only in strip 1 when fully zoomed out (slideStep 9),
        // and the colour picker only in strip 2 when fully zoomed in (slideStep 0).
        if (statePhase == 1 && slideStep == 9) {
            cardFont.drawGroup(graphics, 26, gridWidth + 2, sceneY + sceneHeight / 2, 1);
            cardFont.drawGroup(graphics, 26, sceneX + sceneWidth - 2, sceneY + sceneHeight / 2, 0);
            if (!meetsCourseCost(activeCar)) {
                buttonFont.drawGroup(graphics, 10, (sceneX + sceneWidth + gridWidth) / 2, sceneY + sceneHeight / 2, 0);
            }
        }
        if (statePhase == 2 && slideStep == 0) {
            drawColorPicker(screenWidth - 15);
        }
    }

    public static void setViewport(int viewW, int viewH) {
        // Near and far planes are divided by GameConfig.worldScale, so changing that scale changes
        // the depth range instead of the 45-degree field of view.
        camera.setPerspective(45.0F, (float) viewW / viewH, 10.0F / GameConfig.worldScale, 5000.0F / GameConfig.worldScale);
        cameraScale = 10;
        int fovAngle = 250;
        viewportWidth = viewW;
        viewportHeight = viewH;
        // projH comes from the sine over cosine of the fixed angle 250 times twice cameraScale,
        // shifted left by 7 bits; projW then scales it by the viewport aspect ratio, so projW /
        // projH follows viewW / viewH.
        projH = (TrigMath.sin(fovAngle) * cameraScale * 2 << 7) / TrigMath.cos(fovAngle);
        projW = (int) ((float) (projH * viewportWidth) / viewportHeight);
    }

    public static void render3D(Graphics graphics,
                                int viewX,
                                int viewY,
                                int viewW,
                                int viewH,
                                int dist,
                                int angle,
                                int heading,
                                int tilt,
                                boolean drawModels,
                                boolean drawCars,
                                boolean drawWater) {
        int tiltValue = tilt;
        // The camera sits at a distance dist along the direction given by angle; the cos and sin
        // products are shifted right by 12 bits to bring them back into world units.
        int offX = -(TrigMath.cos(angle) * dist >> 12);
        int offY = -(TrigMath.sin(angle) * dist >> 12);
        fillClipRect(graphics, viewX, viewY, viewW, viewH, 0);
        placeCamera(1024, angle, 0, tiltValue, offX, offY);
        // The platform model's transform is set even when drawModels is false, so its heading
        // always follows the argument.
        menuModelA.placeAt(0, -400, 0, heading, 0, 0);

        if (drawModels) {
            menuModelA.render(graphics3D);
            menuModelB.render(graphics3D);
        }

        if (drawCars) {
            // The shadow is drawn with the same position and heading as the platform, using
            // the shadowScaleX and shadowScaleY set in updateCarSelect.
            carShadow.renderScaled(graphics3D, 0, -400, 0, heading, 0, 300, 300, shadowScaleX, shadowScaleY, 1.0F, -1727855869);
            if (gameState == 16) {
                renderPartModel();
            }
            // The wheel node is rendered before the body, and both depend on activeCar indexing
            // loaded models.
            carWheels[activeCar].render(graphics3D);
            carBodies[activeCar].render(graphics3D);
        }
        releaseRenderTarget();

        // The gradient strip is drawn after the 3D pass, so it appears on top of the view along
        // the top of the clip, in 20-pixel tiles across the full screen width (the last one cut
        // to the screen edge).
        if (drawWater) {
            for (int x = 0; x < screenWidth; x += 20) {
                graphics.drawRGB(gradientPixels, 0, 20, x, viewY, Math.min(20, screenWidth - x), 10, true);
            }
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    static void drawColorPicker(int x) {
        int titleHeight = cardFont.getFrameHeight(27);
        // The column height is one 12-pixel row per colour plus 4 plus the top and bottom caps;
        // for example 4 colours and a 10-pixel cap give 48 + 4 + 20 = 72. The column is centred
        // vertically in the 3D clip.
        int totalHeight = colorPalettes[activeCar].length * 12 + 4 + 2 * titleHeight;
        int startY = sceneY + sceneHeight / 2 - totalHeight / 2;
        cardFont.drawGroup(graphics, 27, x + 3, startY, 0);
        int y = startY + (titleHeight + 2 + 2);
        for (int i = 0; i < colorPalettes[activeCar].length; i++) {
            graphics.setColor(colorPalettes[activeCar][i]);
            graphics.fillRect(x, y, 8, 8);
            // The highlight rectangle starts 2 pixels before the 8-pixel swatch and is 11 wide, so
            // it surrounds the selected colour.
            if (i == colorFrame / 2) {
                graphics.setColor(16772863);
                graphics.drawRect(x - 2, y - 2, 11, 11);
            }
            y += 12;
        }
        // Removes the spacing after the last swatch before the closing cap is drawn below the
        // list.
        y -= 2;

        cardFont.drawGroup(graphics, 27, x + 3, y + 2 + titleHeight, 2);
    }

    static void applyModel(int index, int frames, boolean useSegments) {
        // A locked car uses the frame just past all the colour pairs (colours count * 2);
        // otherwise the requested colour frame is used.
        int frame = useSegments ? colorPalettes[index].length * 2 : frames;

        carBodies[index].texSlot.setFrame(frame);

        // When the car has an option count and its stats select option n greater than 0, slot n -
        // 1 chooses the sprite index and frame placed in the TextureSlot pending fields before the
        // body texture is refreshed.
        if ((styleCounts[index] > 0) && (carStats[activeCar][1] > 0)) {
            int slot = carStats[activeCar][1] - 1;
            TextureSlot.pendingSprite = decalSprites;
            TextureSlot.pendingIndex = styleIndices[activeCar][slot];
            TextureSlot.pendingFrame = styleFrames[activeCar][slot];
        }

        carBodies[index].texSlot.image = bodyTexture;
        carBodies[index].texSlot.refresh();
    }

    static void setWheelFrame(int index, int frames, boolean full) {
        // A locked car uses wheel frame 2 + 2 * carWheelCounts; otherwise the given frame.
        int frame = full ? 2 + 2 * carWheelCounts[activeCar] : frames;

        carWheels[index].texSlot.setFrame(frame);

        carWheels[index].texSlot.image = wheelTexture;
        carWheels[index].texSlot.refresh();
    }

    static int projectY(int a1, int a2, int a3, int a4) {

        // computeOffsets leaves its results in resultX and resultY, which the next line reads; a1
        // is the only caller value passed to it.
        TrigMath.computeOffsets(cameraScale, projW, projH, viewportWidth, viewportHeight, 0, 4096, 0, 0, 0, 4096, 4096, 0, 0, 0, 0, 0, a1, 0);
        int scaled = TrigMath.resultX * a2 / TrigMath.resultY;

        // Works out to a3 - scaled + scaled * (-a4) / a2. For example resultX 100, resultY 50 and
        // a2 10 give scaled 20, and with a3 5 and a4 2 the result is -(20 - (5 - 4)) = -19. Both
        // resultY and a2 must be non-zero.
        return -(scaled - (a3 + (scaled * -a4 / a2)));
    }

    public static void loadMapPoints() {
        loadArchive("/misc", true);
        // Entry 0 is copied into the read buffer before the archive is closed, so the reads below
        // come from that buffer.
        setReadBuffer(readArchiveEntry(0, false));
        closeArchive();

        // The data starts with a row count; each row is a length followed by that many (x, y,
        // z) short triples.
        short rows = (short) readShort();
        mapPointX = new short[rows][];
        mapPointY = new short[rows][];
        mapPointZ = new short[rows][];

        for (int row = 0; row < rows; row++) {
            short len = (short) readShort();

            mapPointX[row] = new short[len];
            mapPointY[row] = new short[len];
            mapPointZ[row] = new short[len];

            for (int col = 0; col < len; col++) {
                short typeVal = (short) readShort();
                short argVal = (short) readShort();
                short extraVal = (short) readShort();

                mapPointX[row][col] = typeVal;
                mapPointY[row][col] = argVal;
                mapPointZ[row][col] = extraVal;
            }
        }
        // The read buffer is cleared only after every row has been read.
        clearReadBuffer();
    }

    public static void freeMapPoints() {
        // Each table is checked for null separately, so calling this twice, or before loadMapPoints,
        // does nothing harmful.
        if (mapPointX != null) {
            for (int idx = 0; idx < mapPointX.length; idx++) {
                mapPointX[idx] = null;
            }
            mapPointX = null;
        }

        if (mapPointY != null) {
            for (int idx = 0; idx < mapPointY.length; idx++) {
                mapPointY[idx] = null;
            }
            mapPointY = null;
        }

        if (mapPointZ != null) {
            for (int idx = 0; idx < mapPointZ.length; idx++) {
                mapPointZ[idx] = null;
            }
            mapPointZ = null;
        }
    }

    public static void initTrackSelect() {
        quickRace = false;
        slideStep = 9;
        gridReady = true;
        // The cursor starts on the last confirmed track, unless newestTrack is positive, in which case
        // newestTrack wins.
        cursorIndex = selectedTrack;
        if (newestTrack > 0) {
            cursorIndex = newestTrack;
        }
        prevTrack = 0;
        mapMoveStep = 12;
        // Reads the first point of the selected row, so loadMapPoints must have run and every row needs
        // at least one point.
        short x0 = mapPointX[cursorIndex][0];
        short y0 = mapPointY[cursorIndex][0];
        short z0 = mapPointZ[cursorIndex][0];
        mapYaw = TrigMath.atan2(x0, y0);
        mapZoom = 750;
        gridWidth = portraits[2].getFrameWidth(0);
        rightSoftKey = 1;
        leftSoftKey = meetsBaseTrackCost(cursorIndex) ? 1 : -1;
        headerHeight = bigFont.getScaledHeight(0);
        // baseY is the top of the bottom banner. For example a screen height of 320, bottom margin
        // of 20 and header of 30 give 270.
        baseY = screenHeight - bottomMargin - headerHeight;
        mapFrameW = mapFrame.getFrameWidth(0);
        mapFrameH = mapFrame.getFrameHeight(0);
        // The map frame is anchored to the right screen edge; the inner area leaves out the first
        // and last frame sizes, matching the rectangle drawGradient fills.
        mapClipX = screenWidth - mapFrameW + mapFrame.getScaledWidth(0);
        mapClipY = headerHeight + mapFrame.getScaledHeight(0);
        mapClipW = mapFrameW - mapFrame.getScaledWidth(0) - mapFrame.getScaledWidth(mapFrame.getFrameCount() - 1);
        mapClipH = mapFrameH - mapFrame.getScaledHeight(0) - mapFrame.getScaledHeight(mapFrame.getFrameCount() - 1);
        sceneX = 0;
        sceneWidth = screenWidth;
        sceneY = headerHeight;
        // The 3D clip spans the full width and the height left after the header, the bottom margin
        // and the banner height, so the same example gives 320 - 30 - 20 - 30 = 240.
        sceneHeight = screenHeight - sceneY - bottomMargin - headerHeight;
        setViewport(sceneWidth, sceneHeight);
    }

    public static void updateTrackSelect() {
        if ((ResourceLoader.keysPressed & 0x1010) != 0) {
            prevTrack = cursorIndex;
            // The cursor wraps over 7 tracks, 0..6, which matches the rows of trackInfo it
            // indexes; prevTrack keeps the old index and mapMoveStep is reset for the transition.
            cursorIndex--;
            mapMoveStep = 0;
            if (cursorIndex < 0) {
                cursorIndex = 6;
            }
            leftSoftKey = meetsBaseTrackCost(cursorIndex) ? 1 : -1;

            fullRedraw = true;
        }
        if ((ResourceLoader.keysPressed & 0x2040) != 0) {
            prevTrack = cursorIndex;
            cursorIndex++;
            mapMoveStep = 0;
            if (cursorIndex > 6) {
                cursorIndex = 0;
            }
            leftSoftKey = meetsBaseTrackCost(cursorIndex) ? 1 : -1;

            fullRedraw = true;
        }
        if ((ResourceLoader.keysPressed & 0x10000) != 0) {
            if (!isSoundPlaying()) {
                playMidi(11, 1);
            }
            selectedTrack = 0;
            // select the last car in the unbroken run of affordable ones
            for (int idx = 1; idx < 12; idx++) {
                if (meetsCourseCost(idx)) {
                    activeCar = idx;
                } else {
                    break;
                }
            }

            // Going back starts a fade (speed 2, timed from now) and opens menu 7.
            noticeHeight = 0;
            noticeStep = 2;
            noticeTime = System.currentTimeMillis();
            openMenu(7, 1);
        }
        // Confirming needs the track to pass meetsBaseTrackCost; it records the track in selectedTrack
        // and moves on to the category menu.
        if ((ResourceLoader.keysPressed & 0xc020) != 0
                && meetsBaseTrackCost(cursorIndex)) {
            if (!isSoundPlaying()) {
                playMidi(10, 1);
            }
            selectedTrack = cursorIndex;
            setGameState(13);
            initEventSelect();
        }
    }

    public static void paintTrackSelect() {
        if (ResourceLoader.clearFlag) {
            ResourceLoader.clearFlag = false;
            drawTitleCard(bufferGraphics, 56);

            // The static background view is drawn once into the off-screen buffer with a fixed
            // distance, angle and heading, and without car models.
            render3D(bufferGraphics, sceneX, sceneY, sceneWidth, sceneHeight, 800, -55, -583, 0, true, false, true);

            drawGradient();
            mapFrame.drawGroup(bufferGraphics, 0, ResourceLoader.screenWidth - mapFrameW, headerHeight, 0);
            bigFont.drawGroup(bufferGraphics, 44, ResourceLoader.screenWidth - mapFrameW + mapFrame.getScaledWidth(0), mapClipY, 0);

            drawBanner(bufferGraphics, 2, baseY);

        }

        if (fullRedraw) {
            fullRedraw = false;

            drawBackground();
            int lineHeight = mainFont.getFirstFrameHeight()+2;
            int textX;
            // For an available track, two labels are right-aligned so that their widest line ends
            // at screenWidth - 5; the widths are measured through drawText and
            // ScrollLayer.maxLineWidth before anything is drawn.
            if (meetsBaseTrackCost(cursorIndex)) {
                int rightX = (ResourceLoader.screenWidth - 5);
                detailFont.drawText(182);
                int firstWidth = ScrollLayer.maxLineWidth;
                detailFont.drawText(183);
                int widerWidth;
                if (ScrollLayer.maxLineWidth > firstWidth) {
                    widerWidth = ScrollLayer.maxLineWidth;
                } else {
                    widerWidth = firstWidth;
                }
                textX = (rightX - widerWidth);
                detailFont.setPalette(2);
                detailFont.drawOption(ResourceLoader.graphics, 182, textX, (baseY - 3 * lineHeight) - 2 - 3, 36, 16777215, languageIndex == 0);
                detailFont.drawOption(ResourceLoader.graphics, 183, textX, (baseY - lineHeight) - 2, 36, 16777215, languageIndex == 0);
                detailFont.setPalette(0);
                detailFont.drawOption(ResourceLoader.graphics, trackInfo[cursorIndex][1], rightX, (baseY - 2 * lineHeight) - 2 - 2, 40, 16777215, languageIndex == 0);
                detailFont.drawOption(ResourceLoader.graphics, trackInfo[cursorIndex][2], rightX, (baseY - 2) + 1, 40, 16777215, languageIndex == 0);

            } else {
                // For a locked track, a lock icon, the price from levelMoney (indexed through the
                // track's trackConfigs entry) and label 71 are centred on a point half the measured
                // text width inside the right margin. Layout 1 shifts the icon up 8 pixels and the
                // label up 4.
                int rightX = (ResourceLoader.screenWidth - 5);
                mainFont.drawText(71);
                textX = (rightX - ScrollLayer.maxLineWidth / 2);
                if (languageIndex == 0) {
                    buttonFont.drawGroup(ResourceLoader.graphics, 10, textX, (((baseY - 2 * lineHeight) - buttonFont.getFrameHeight(10) / 2)) - 2, 0);
                    mainFont.setPalette(1);
                    mainFont.drawStringOption(ResourceLoader.graphics, levelMoney[trackConfigs[cursorIndex][0][7]] + " " + getText(80), textX, baseY - 2, 33, 16777215, true);
                    mainFont.setPalette(0);
                    mainFont.drawOption(ResourceLoader.graphics, 71, textX, (baseY - lineHeight) - 2, 33, 16777215, languageIndex == 0);
                } else {
                    buttonFont.drawGroup(ResourceLoader.graphics, 10, textX, (((baseY - 2 * lineHeight) - buttonFont.getFrameHeight(10) / 2)) - 2 - 8, 0);
                    mainFont.setPalette(1);
                    mainFont.drawStringOption(ResourceLoader.graphics, levelMoney[trackConfigs[cursorIndex][0][7]] + " " + getText(80), textX, baseY - 2, 33, 16777215, true);
                    mainFont.setPalette(0);
                    mainFont.drawOption(ResourceLoader.graphics, 71, textX, (baseY - lineHeight) - 2 - 4, 33, 16777215, languageIndex == 0);
                }

            }
            mainFont.setPalette(0);
            // The track title is centred between gridWidth and textX, since + binds tighter than
            // >>, and placed vertically midway between the banner and the map frame.
            mainFont.drawOption(ResourceLoader.graphics, trackInfo[cursorIndex][0], textX + gridWidth >> 1, ((baseY + mapFrame.getFrameHeight(0) + headerHeight >> 1))
                    - mainFont.getFirstFrameHeight(), 3, 16777215, languageIndex == 0);

        }
        drawMenuOverlay();
        // The rotating model is drawn on every frame, whether or not any panel was dirty.
        drawWorldMap(sceneY);
        ResourceLoader.graphics.setClip(0, 0, ResourceLoader.screenWidth, ResourceLoader.screenHeight);
    }

    public static void drawGradient() {
        int originX = ResourceLoader.screenWidth - mapFrameW + mapFrame.getScaledWidth(0);
        int originY = headerHeight + mapFrame.getScaledHeight(0);
        int innerW = mapFrameW - mapFrame.getScaledWidth(0) - mapFrame.getScaledWidth(mapFrame.getFrameCount() - 1);
        int innerH = mapFrameH - mapFrame.getScaledHeight(0) - mapFrame.getScaledHeight(mapFrame.getFrameCount() - 1);
        int halfW = innerW >> 1;
        int colorTop = 66049;
        int colorMid = 2969126;
        int colorBot = 8949903;
        int topR = colorTop >> 16 & 0xFF;
        int topG = colorTop >> 8 & 0xFF;
        int topB = colorTop & 0xFF;
        int midR = colorMid >> 16 & 0xFF;
        int midG = colorMid >> 8 & 0xFF;
        int midB = colorMid & 0xFF;
        int botR = colorBot >> 16 & 0xFF;
        int botG = colorBot >> 8 & 0xFF;
        int botB = colorBot & 0xFF;
        int alpha = 60;
        int stripStep = 5;

        // vertical gradient; even rows are tinted towards the edge colour from the centre outwards
        for (int row = 0; row < innerH; row++) {
            // frac maps the row to 0..1024 through the inner height, so the colour moves from the
            // top colour to the middle colour; for example row 50 of 100 gives frac 512, halfway.
            int frac = row * 1024 / innerH;
            int blendR = topR + ((midR - topR) * frac >> 10);
            int blendG = topG + ((midG - topG) * frac >> 10);
            int blendB = topB + ((midB - topB) * frac >> 10);
            if ((row & 1) == 1) {
                bufferGraphics.setColor(blendR << 16 | blendG << 8 | blendB);
                bufferGraphics.fillRect(originX, originY + row, halfW * 2 + stripStep, 1);
            } else {
                for (int x = 0; x < halfW + stripStep; x += stripStep) {
                    // The tint weight grows with the distance from the centre and is divided by
                    // 256. At the edge (x equal to halfW) with alpha 60 it is 60, about 23 percent
                    // of the way to the bottom colour.
                    int tint = alpha * x / halfW;
                    bufferGraphics.setColor((blendR + ((botR - blendR) * tint >> 8)) << 16
                            | (blendG + ((botG - blendG) * tint >> 8)) << 8
                            | (blendB + ((botB - blendB) * tint >> 8)));
                    // Each strip is drawn in mirror image on both sides of the centre, so one loop
                    // over half the width covers the full row.
                    bufferGraphics.fillRect(originX + halfW - x, originY + row, stripStep, 1);
                    bufferGraphics.fillRect(originX + halfW + x, originY + row, stripStep, 1);
                }
            }
            // alpha rises by 1 per row, so lower rows are tinted more strongly toward the edge
            // colour.
            alpha++;
        }
    }


   /*
    * Runs the game's pre-race screens on a shared canvas: a main menu showing the current car, track
    * and mode over a turning 3D car, a garage for choosing paint and parts, and an animated 3D map of
    * locations and roads. All state is held in static fields, and each screen follows the same
    * pattern: a key handler reads keysPressed and changes cursorIndex, statePhase or the camera fields,
    * then a draw method repaints. The fullRedraw, clearFlag, listDirty and pageDirty flags
    * set by the handlers decide how much each draw call repaints. initPreRaceMenu or initGarage must run
    * first so that the header, panel and viewport sizes exist before drawing.
    */

   /**
    * Draws one frame of the map: over the first 13 frames after mapMoveStep is reset it turns the
    * camera toward the selected location and bounces the zoom, then projects every node and draws
    * roads, markers and the cursor.
    */
   public static void drawWorldMap(int tick) {
      Matrix3x4 matrix3x4 = TrigMath.matrix;
      graphics.setClip(mapClipX, mapClipY, mapClipW, mapClipH);
      drawBackground();
      // On the first frame, works out the travel distance between the first points of the two
      // locations, and yaw and pitch steps that cover the angle gap in 12 parts.
      if (mapMoveStep == 0) {
         short x1 = mapPointX[cursorIndex][0];
         short y1 = mapPointY[cursorIndex][0];
         short z1 = mapPointZ[cursorIndex][0];
         short x2 = mapPointX[prevTrack][0];
         short y2 = mapPointY[prevTrack][0];
         short z2 = mapPointZ[prevTrack][0];
         mapTravel = TrigMath.intSqrt((x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1) + (z2 - z1) * (z2 - z1));
         mapYawStep = TrigMath.angleDistance(TrigMath.atan2(x1, y1), mapYaw) / 12;
         mapPitchStep = TrigMath.angleDistance(TrigMath.atan2(TrigMath.intSqrt(x1 * x1 + y1 * y1), z1), mapPitch) / 12;
         mapBounceStep = 170;
      }

      int x = 0;
      int y = 100;
      int z = 0;
      // The zoom starts at 750 and moves away from it by an amount that grows with sin(170 *
      // frame) times the travel distance, so longer trips bounce further.
      if (mapMoveStep <= 12) {
         mapYaw = TrigMath.addAngles(mapYaw, mapYawStep);
         mapZoom = TrigMath.sin(mapBounceStep * mapMoveStep) * mapTravel >> 12;
         mapZoom = -100 * mapZoom >> 12;
         mapZoom += 750;
         mapMoveStep++;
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
      int centerX = screenWidth - mapFrameW / 2;
      int centerY = headerHeight + mapFrameH / 2;
      // Example: mapZoom 750 on a 220-pixel-high screen gives 750, and the 5/4 factor makes it
      // 937; a closer camera gives a smaller scale.
      int scale = mapZoom * screenHeight / 220;
      scale = scale * 5 >> 2;
      // Roads are thinned as the camera zooms in: a mapZoom of 750 gives step 1 and every
      // point is drawn, while 430 gives (750 - 430) / 80 = 4 and every fourth point is drawn.
      int rawStep = (750 - mapZoom) / 80;
      int step = rawStep > 1 ? rawStep : 1;
      int totalVerts = mapPointX.length;

      // nodes from index 7 on are road polylines, the first seven are location markers
      for(int i = totalVerts - 1; i >= 0; --i) {
         int px = mapPointX[i][0];
         int py = mapPointY[i][0];
         int pz = mapPointZ[i][0];
         // Row 0 of the matrix gives screen x, row 2 gives screen y with the sign flipped because
         // screen y grows downward, and row 1 gives the depth used for fading and culling.
         int tx = px * m00 + py * m01 + pz * m02;
         tx >>= 8;
         tx += m03;
         tx *= scale;
         tx >>= 20;
         tx += centerX;
         int ty = px * m20 + py * m21 + pz * m22;
         ty >>= 8;
         ty += m23;
         ty *= scale;
         ty = -ty;
         ty >>= 20;
         ty += centerY;
         int tz = px * m10 + py * m11 + pz * m12;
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
               if (start >= mapPointX[i].length) {
                  start = mapPointX[i].length - 1;
               }

               px = mapPointX[i][start];
               py = mapPointY[i][start];
               pz = mapPointZ[i][start];
               tx = px * m00 + py * m01 + pz * m02;
               tx >>= 8;
               tx += m03;
               tx *= scale;
               tx >>= 20;
               tx += centerX;
               ty = px * m20 + py * m21 + pz * m22;
               ty >>= 8;
               ty += m23;
               ty *= scale;
               ty = -ty;
               ty >>= 20;
               ty += centerY;
               tz = px * m10 + py * m11 + pz * m12;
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
               if (start == mapPointX[i].length - 1) {
                  break;
               }

               start += step;
            }
         } else if (sz > 1600) {
            if (i == cursorIndex) {
               highlightX = -1;
               highlightY = -1;
            }
         } else {
            // Locked locations use group 0, new open ones pulse group 2 on a 512-tick cycle taken
            // from animTime, and other open ones use group 1.
            if (!meetsBaseTrackCost(i)) {
               badgeFont.drawGroup(graphics, 0, sx, sy, 0);
            } else if (hasFreeTrack(i)) {
               drawLabelFitted(badgeFont, 2, sx, sy, 0, (int)(animTime & 511L), 512);
            } else {
               badgeFont.drawGroup(graphics, 1, sx, sy, 0);
            }

            if (i == cursorIndex) {
               highlightX = sx;
               highlightY = sy;
            }
         }
      }

      if (highlightX >= 0 && highlightY >= 0) {
         drawPointer(highlightX, highlightY, false, 0);
      }

      // Resets the clip so that later drawing is not limited to the map area.
      graphics.setClip(0, 0, screenWidth, screenHeight);
   }

   /**
    * Sizes the pre-race menu: a header strip at the top, a panel three text lines tall above the soft
    * keys, and the 3D view filling the space between them.
    */
   public static void initPreRaceMenu() {
      headerHeight = bigFont.getScaledHeight(0);
      baseY = screenHeight - bottomMargin - headerHeight;
      panelHeight = detailFont.getFirstFrameHeight() * 3 + detailFont.getLineSpacing() * 2 + 16;
      sceneX = 0;
      sceneWidth = screenWidth;
      sceneY = headerHeight;
      sceneHeight = baseY - panelHeight - sceneY;
      setViewport(sceneWidth, sceneHeight);
   }

   public static void drawPreRaceMenu() {
      // The static parts (background image, panel, left labels and right values) are drawn only
      // when fullRedraw is set. The 3D car and title below are drawn on every call.
      if (fullRedraw) {
         fullRedraw = false;
         initPreRaceMenu();
         drawTitleCard(graphics, 58);
         graphics.setColor(1118481);
         graphics.fillRect(0, baseY - panelHeight, screenWidth, panelHeight);
         drawMenuOverlay();
         bigFont.drawGroup(graphics, 7, screenWidth >> 1, baseY - panelHeight, 0);
         detailFont.setPalette(2);
         int rowY = baseY - panelHeight + 8;
         int rowStep = detailFont.getFirstFrameHeight() + detailFont.getLineSpacing();
         // For a languageIndex other than 0, lines start 4 pixels higher and are spaced 2 pixels further
         // apart; the value column repeats the same shift so both columns stay level.
         if (languageIndex != 0) {
            rowY = baseY - panelHeight + 8 - 4;
            rowStep = detailFont.getFirstFrameHeight() + detailFont.getLineSpacing() + 2;
         }

         detailFont.drawOption(graphics, 72, 4, rowY, 20, 16777215, languageIndex == 0);
         rowY += rowStep;
         detailFont.drawOption(graphics, 73, 4, rowY, 20, 16777215, languageIndex == 0);
         rowY += rowStep;
         detailFont.drawOption(graphics, 74, 4, rowY, 20, 16777215, languageIndex == 0);
         detailFont.setPalette(0);
         rowY = baseY - panelHeight + 8;
         if (languageIndex != 0) {
            rowY -= 4;
         }

         detailFont.drawOption(graphics, carInfo[activeCar][2], screenWidth - 4, rowY, 24, 16777215, languageIndex == 0);
         rowY += rowStep;
         detailFont.drawOption(graphics, trackInfo[selectedTrack][0], screenWidth - 4, rowY, 24, 16777215, languageIndex == 0);
         rowY += rowStep;
         detailFont.drawOption(graphics, raceTypeInfo[raceType][0], screenWidth - 4, rowY, 24, 16777215, languageIndex == 0);
      }

      graphics.setClip(sceneX, sceneY, sceneWidth, sceneHeight);
      // A car whose spec column 3 is 1 is viewed from distance 800 and all others from 1000;
      // initGarage and updateGarageCamera use the same rule.
      render3D(graphics, sceneX, sceneY, sceneWidth, sceneHeight, carInfo[activeCar][3] == 1 ? 800 : 1000, -110, sceneAngle, 0, true, true, true);
      graphics.setClip(0, 0, screenWidth, screenHeight);
      mainFont.setPalette(1);
      if (languageIndex == 0) {
         mainFont.drawOption(graphics, 59, 1, baseY - panelHeight, 6, 16777215, languageIndex == 0);
      } else {
         mainFont.drawOption(graphics, 59, 1, baseY - panelHeight - 7, 6, 16777215, languageIndex == 0);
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
   public static void updatePreRaceMenu() {
      moveCursor();
      // The turn per frame is 440 * frameDelta / 1024, so a frameDelta of 50 turns the car by 21
      // units.
      sceneAngle = TrigMath.addAngles(sceneAngle, 440 * frameDelta >> 10);
      if ((keysPressed & 49184) != 0) {
         if (!isSoundPlaying()) {
            playMidi(10, 1);
         }

         // Item 0 starts the race, item 1 opens the garage with category 0 selected, and item 2
         // switches to screen 18.
         switch(cursorIndex) {
            case 0:
               if (currentSound != 10) {
                  closePlayer();
               }

               loadStep = 0;
               dirty = true;
               setGameState(20);
               recomputeStats(false);
               // carStats column 1 is the style choice, stored one above its index into the
               // style tables; a value of 0 means no style, so both parameters become -1.
               int styleIndex = carStats[activeCar][1] - 1;
               if (styleIndex >= 0) {
                  pendingStyleIndex = styleIndices[activeCar][styleIndex];
                  pendingStyleFrame = styleFrames[activeCar][styleIndex];
               } else {
                  pendingStyleIndex = -1;
                  pendingStyleFrame = -1;
               }
               break;
            case 1:
               setGameState(16);
               initGarage();
               statePhase = 1;
               cursorIndex = 0;
               break;
            case 2:
               openMenu(18, 0);
               initDriverSelect();
               break;
            default:
               break;
         }
      } else if ((keysPressed & 65536) != 0) {
         if (!isSoundPlaying()) {
            playMidi(11, 1);
         }

         setGameState(15);
         initGarageLayout();
         statePhase = 1;
      }

   }

   /**
    * Prepares the garage: sizes a four-line panel, the category wheel strip and the 3D view below
    * it, measures the label column, and resets the camera to the car's default distance.
    */
   public static void initGarage() {
      headerHeight = bigFont.getScaledHeight(0);
      baseY = screenHeight - bottomMargin - headerHeight;
      panelHeight = 4 * detailFont.getFirstFrameHeight() + 3 * detailFont.getLineSpacing() + 16;
      wheelHeight = bigFont.getFrameHeight(8);
      leftX = -1;
      // The width is read from ScrollLayer.maxLineWidth after each drawText call, and leftX
      // keeps the widest of the four texts plus 2. For a languageIndex other than 0 it is then fixed at
      // 60.
      detailFont.drawText(159);
      if (ScrollLayer.maxLineWidth > leftX) {
         leftX = ScrollLayer.maxLineWidth + 2;
      }

      detailFont.drawText(160);
      if (ScrollLayer.maxLineWidth > leftX) {
         leftX = ScrollLayer.maxLineWidth + 2;
      }

      detailFont.drawText(161);
      if (ScrollLayer.maxLineWidth > leftX) {
         leftX = ScrollLayer.maxLineWidth + 2;
      }

      detailFont.drawText(162);
      if (ScrollLayer.maxLineWidth > leftX) {
         leftX = ScrollLayer.maxLineWidth + 2;
      }

      if (languageIndex != 0) {
         leftX = 60;
      }

      listX = screenWidth / 2 + 20;
      sceneX = 0;
      sceneY = headerHeight + panelHeight + wheelHeight;
      sceneHeight = screenHeight - sceneY - headerHeight - bottomMargin;
      sceneWidth = screenWidth;
      setViewport(sceneWidth, sceneHeight);
      recomputeStats(true);

      // count the leading unlocked options of each part category
      for(int i = 0; i < 17; ++i) {
         if (partLevels[i] != null) {
            int j = 0;

            while(j < partLevels[i].length && meetsCost(i, j)) {
               ++j;
            }

            optionCounts[i] = (byte)j;
         }
      }

      garageCamDist = carInfo[activeCar][3] == 1 ? 800 : 1000;
      garageCamPitch = -110;
      // Sets the start of the first camera move to the current distance so the first opacity blend
      // has no jump.
      camMoveStart = garageCamDist;
   }

   /**
    * Moves the garage camera each frame and sets the car's opacity from how far the camera has
    * gone between its start distance and its target.
    */
   public static void updateGarageCamera() {
      // While browsing, the car turns and the camera eases back to its default distance and pitch.
      if (statePhase == 1) {
         sceneAngle = TrigMath.addAngles(sceneAngle, 440 * frameDelta >> 10);
         int targetDistance = carInfo[activeCar][3] == 1 ? 800 : 1000;
         garageCamDist = TrigMath.lerp(garageCamDist, targetDistance, 50);
         garageCamPitch = TrigMath.interpolateAngle(garageCamPitch, -110, 50);
         int gapLow = garageCamDist < targetDistance ? garageCamDist : targetDistance;
         int gapHigh = garageCamDist > targetDistance ? garageCamDist : targetDistance;
         int spanLow = targetDistance < camMoveStart ? targetDistance : camMoveStart;
         int spanHigh = targetDistance > camMoveStart ? targetDistance : camMoveStart;
         if (scalable[cursorIndex]) {
            // Within 1% of the start distance the car stays opaque, which also avoids dividing by
            // zero when the target equals camMoveStart. Example: target 1000, start 800, current
            // 900 gives 100 - 100 * 70 / 200 = 65.
            if (targetDistance > camMoveStart * 99 / 100 && targetDistance < camMoveStart * 101 / 100) {
               carOpacity = 100;
            } else {
               carOpacity = 100 - (gapHigh - gapLow) * 70 / (spanHigh - spanLow);
            }
         } else {
            carOpacity = 100;
         }
      } else {
         // In the option list the camera turns toward the category's focus vertex, provided the
         // body model has that vertex group.
         short group = partFocusVertex[cursorIndex][0];
         short vertex = partFocusVertex[cursorIndex][1];
         if (group >= 0 && vertex >= 0 && (MeshModel.coordX[carBodies[activeCar].meshIndex] == null ? 0 : MeshModel.coordX[carBodies[activeCar].meshIndex][group] == null ? 0 : MeshModel.coordX[carBodies[activeCar].meshIndex][group].length) != 0) {
            short x = MeshModel.coordX[carBodies[activeCar].meshIndex][group][vertex];
            short y = MeshModel.coordY[carBodies[activeCar].meshIndex][group][vertex];
            short z = MeshModel.coordZ[carBodies[activeCar].meshIndex][group][vertex];
            int targetAngle = TrigMath.atan2(x, y);
            sceneAngle = TrigMath.interpolateAngle(sceneAngle, targetAngle, 20);
            int dist = TrigMath.intSqrt(x * x + y * y);
            // The distance closes one eighth of the gap each frame, so it slows as it gets near.
            garageCamDist += dist - garageCamDist >> 3;
            int pitch = -TrigMath.atan2(dist, z);
            garageCamPitch = TrigMath.interpolateAngle(garageCamPitch, pitch, 20);
            if (scalable[cursorIndex]) {
               if (garageCamDist == dist) {
                  carOpacity = 30;
               } else {
                  int gapLow = garageCamDist < dist ? garageCamDist : dist;
                  int gapHigh = garageCamDist > dist ? garageCamDist : dist;
                  int spanLow = dist < camMoveStart ? dist : camMoveStart;
                  int spanHigh = dist > camMoveStart ? dist : camMoveStart;
                  // Opacity rises from 30 toward 100 as the camera gets further from the vertex
                  // distance; equal distances return 30 directly, which keeps spanHigh - spanLow from being
                  // zero.
                  if (dist == camMoveStart) {
                     carOpacity = 30;
                  } else {
                     carOpacity = 30 + (gapHigh - gapLow) * 70 / (spanHigh - spanLow);
                  }
               }
            } else {
               carOpacity = 100;
            }
         } else {
            sceneAngle = TrigMath.addAngles(sceneAngle, 440 * frameDelta >> 10);
            int targetDistance = carInfo[activeCar][3] == 1 ? 800 : 1000;
            garageCamDist += targetDistance - garageCamDist >> 3;
            garageCamPitch = TrigMath.interpolateAngle(garageCamPitch, -110, 20);
            carOpacity = 100;
         }
      }

      // Opacity becomes the alpha byte of the default color: 65% gives 255 * 65 / 100 = 165 in the
      // top 8 bits. The models are switched to animation 64 for translucent drawing and back to 68
      // when opaque.
      int transparency;
      if (carOpacity < 95) {
         transparency = 255 * carOpacity / 100 << 24;
         carBodies[activeCar].setBlendMode(64);
         MeshModel.vertexBuffers[carBodies[activeCar].meshIndex].setDefaultColor(transparency);
         carWheels[activeCar].setBlendMode(64);
         MeshModel.vertexBuffers[carWheels[activeCar].meshIndex].setDefaultColor(transparency);
      } else {
         carBodies[activeCar].setBlendMode(68);
         carWheels[activeCar].setBlendMode(68);
      }

   }

   /**
    * Garage input. In wheel mode it moves between the 17 categories, opens a category's list,
    * starts the race from category 16, or leaves. In list mode it confirms or cancels and previews
    * the highlighted option.
    */
   public static void updateGarage() {
      updateGarageCamera();
      if (statePhase == 1) {
         if ((keysPressed & 49184) != 0) {
            if (!isSoundPlaying()) {
               playMidi(10, 1);
            }

            if (cursorIndex == 16) {
               if (currentSound != 10) {
                  closePlayer();
               }

               loadStep = 0;
               dirty = true;
               setGameState(20);
               recomputeStats(false);
               int styleIndex = carStats[activeCar][1] - 1;
               if (styleIndex >= 0) {
                  pendingStyleIndex = styleIndices[activeCar][styleIndex];
                  pendingStyleFrame = styleFrames[activeCar][styleIndex];
               } else {
                  pendingStyleIndex = -1;
                  pendingStyleFrame = -1;
               }
            } else {
               // Opening a list records the camera distance as the start of the camera move and
               // seeds the highlighted row with the stored choice. Paint stores colorFrame, which
               // is twice the list index, so a colorFrame of 6 highlights row 3.
               camMoveStart = garageCamDist;
               statePhase = 2;
               listDirty = true;
               if (cursorIndex == 0) {
                  optionCount = colorPalettes[activeCar].length;
                  optionRow = colorFrame / 2;
               } else {
                  optionRow = carStats[activeCar][cursorIndex];
                  if (cursorIndex == 1) {
                     // Body and wheel lists are capped at the car's level cap plus one. Example: 5
                     // unlocked options with a cap of 2 list only 3.
                     optionCount = optionCounts[cursorIndex] < styleCounts[activeCar] + 1 ? optionCounts[cursorIndex] : styleCounts[activeCar] + 1;
                  } else if (cursorIndex == 2) {
                     optionCount = optionCounts[cursorIndex] < carWheelCounts[activeCar] + 1 ? optionCounts[cursorIndex] : carWheelCounts[activeCar] + 1;
                  } else {
                     optionCount = optionCounts[cursorIndex];
                  }
               }

               layoutPage();
            }
         } else if ((keysPressed & 65536) != 0) {
            if (!isSoundPlaying()) {
               playMidi(11, 1);
            }

            openMenu(19, 1);
            carBodies[activeCar].setBlendMode(68);
            carWheels[activeCar].setBlendMode(68);
         } else if ((keysPressed & 4112) != 0) {
            // Both arrow cases wrap the category index into the range 0 to 16 and mark the wheel
            // for redraw.
            cursorIndex--;

            while(cursorIndex >= 17) {
               cursorIndex -= 17;
            }

            while(cursorIndex < 0) {
               cursorIndex += 17;
            }

            listDirty = true;
         } else if ((keysPressed & 8256) != 0) {
            cursorIndex++;

            while(cursorIndex >= 17) {
               cursorIndex -= 17;
            }

            while(cursorIndex < 0) {
               cursorIndex += 17;
            }

            listDirty = true;
         }

      } else {
         // Confirm copies the highlighted option into carStats. Cancel rebuilds the paint, body
         // or wheel from the stored choice, which undoes the preview applied below.
         if ((keysPressed & 65536) != 0 || (keysPressed & 49184) != 0) {
            if ((keysPressed & 49184) != 0) {
               carStats[activeCar][cursorIndex] = (byte)optionRow;
               if (cursorIndex == 0) {
                  colorFrame = optionRow * 2;
               }
            } else {
               if (cursorIndex == 0 || cursorIndex == 1) {
                  applyModel(activeCar, colorFrame, false);
               }

               if (cursorIndex == 2) {
                  setWheelFrame(activeCar, 2 * carStats[activeCar][2], false);
               }
            }

            recomputeStats(true);

            // Marks every listed option as seen, so that hasUnlocked can stop reporting new items
            // for this category.
            for(int i = 0; i < optionCount; ++i) {
               boughtLevels[cursorIndex] = (short)(boughtLevels[cursorIndex] | 1 << i);
            }

            if (!isSoundPlaying()) {
               if ((keysPressed & 49184) != 0) {
                  playMidi(10, 1);
               } else if ((keysPressed & 65536) != 0) {
                  playMidi(11, 1);
               }
            }

            statePhase = 1;
            camMoveStart = garageCamDist;
            fullRedraw = true;
         }

         if ((keysPressed & 1028) != 0) {
            pageUp();
         }

         if ((keysPressed & 2304) != 0) {
            pageDown();
         }

         if (needsRepaint) {
            // Places the cursor on the highlighted row, counting rows from firstVisible at the same
            // pitch that drawOptionList uses.
            listY = headerHeight + 8 + (detailFont.getFirstFrameHeight() >> 1) + (optionRow - firstVisible) * (detailFont.getFirstFrameHeight() + detailFont.getLineSpacing() + 2);
            needsRepaint = false;
            // preview the highlighted option, then restore the stored choice
            byte storedChoice = carStats[activeCar][cursorIndex];
            carStats[activeCar][cursorIndex] = (byte)optionRow;
            if (cursorIndex != 0 && cursorIndex != 1) {
               if (cursorIndex == 2) {
                  setWheelFrame(activeCar, 2 * optionRow, false);
               } else {
                  recomputeStats(false);
               }
            } else {
               int frame;
               if (cursorIndex == 0) {
                  frame = optionRow * 2;
               } else {
                  frame = colorFrame;
               }

               applyModel(activeCar, frame, false);
            }

            carStats[activeCar][cursorIndex] = storedChoice;
         }

      }
   }

   /**
    * Draws the garage. It rebuilds the off-screen background when clearFlag is set, repaints
    * the static layers on fullRedraw, then draws either the category wheel or the option list with
    * its cursor, and finally the 3D car and its labels.
    */
   public static void paintGarage() {
      if (clearFlag) {
         clearFlag = false;
         fullRedraw = true;
         drawTitleCard(bufferGraphics, 41);
         int wheelY = headerHeight + panelHeight;
         bigFont.drawGroup(bufferGraphics, 8, screenWidth >> 1, wheelY, 0);
         int frameWidth = bigFont.getFrameWidth(8);
         // When the wheel frame is narrower than the screen, tile 39 fills the strip at both sides
         // of it.
         if (frameWidth < screenWidth) {
            int width = bigFont.getFrameWidth(39);
            int x = (screenWidth - frameWidth) / 2;
            drawTiledRow(bufferGraphics, 39, frameWidth, width, x, wheelY);
         }
      }

      if (fullRedraw) {
         fullRedraw = false;
         listDirty = true;
         pageDirty = true;
         graphics.setClip(0, 0, screenWidth, screenHeight);
         drawBackground();
         drawItemWheel(true);
         drawMenuOverlay();
      }

      if (statePhase == 1) {
         if (pageDirty) {
            pageDirty = false;
            drawStatPanel(true, true, true);
         }

         drawItemWheel(true);
      } else {
         if (pageDirty) {
            pageDirty = false;
            drawStatPanel(true, true, true);
         }

         if (listDirty) {
            listDirty = false;
            drawStatPanel(true, true, true);
            drawOptionList();
         } else {
            // When the list itself is unchanged, only the 20 by 16 box around the cursor is
            // repainted before the cursor is drawn again, which erases its previous bob position.
            drawOptionList();
            graphics.setClip(listX - 15, listY - 8, 20, 16);
            drawStatPanel(false, false, true);
            graphics.setClip(0, 0, screenWidth, screenHeight);
         }

         int bob = 0;
         // The cursor is lifted one pixel when sizeClass is 0.
         if (sizeClass == 0) {
            bob = -1;
         }

         drawPointer(listX + 4, listY + bob, true, 0);
      }

      graphics.setClip(sceneX, sceneY, sceneWidth, sceneHeight);
      render3D(graphics, sceneX, sceneY, sceneWidth, sceneHeight, garageCamDist, garageCamPitch, sceneAngle, 0, true, true, false);
      mainFont.setPalette(1);
      mainFont.drawOption(graphics, carInfo[activeCar][2], screenWidth - 5, sceneY + sceneHeight - 5, 40, 16777215, languageIndex == 0);
      if (statePhase == 1) {
         drawPointer(30, sceneY, false, 0);
      }

      mainFont.setPalette(1);
      // Category names are text ids 165 onward, one per category index.
      mainFont.drawOption(graphics, 165 + cursorIndex, 15, sceneY + cursorSprite.getFrameHeight(4) + 5, 20, 16777215, languageIndex == 0);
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
      int frame = 9 + cursorIndex;
      int left = cursorIndex;
      cardFont.drawGroup(graphics, frame, posX, posY, 0);
      // The gauge marker is drawn on any category for which hasUnlocked reports true, when markers
      // are requested.
      if (showMarkers && hasUnlocked(left)) {
         drawRightGauge(posX - badgeFont.getFrameWidth(6) / 2, posY - markerHeight / 2);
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
         posX -= 5 + cardFont.getPartWidth(leftFrame, 0);
         cardFont.drawGroup(graphics, leftFrame, posX, posY, 0);
         if (showMarkers && hasUnlocked(category)) {
            drawRightGauge(posX - badgeFont.getFrameWidth(6) / 2, posY - markerHeight / 2);
         }
      }

      int rightX = 30;
      int right = cursorIndex;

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
         rightX += 5 + cardFont.getPartWidth(rightFrame, 0);
         cardFont.drawGroup(graphics, rightFrame, rightX, posY, 0);
         if (showMarkers && hasUnlocked(category)) {
            drawRightGauge(rightX - badgeFont.getFrameWidth(6) / 2, posY - markerHeight / 2);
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
      if (languageIndex == 1) {
         y0 = headerHeight - cardFont.getFrameHeight(27) - 2;
      } else {
         y0 = headerHeight - cardFont.getFrameHeight(27);
      }

      int boxHeight;
      if (languageIndex == 1) {
         boxHeight = panelHeight + 2 * cardFont.getFrameHeight(27) + 10;
      } else {
         boxHeight = panelHeight + 2 * cardFont.getFrameHeight(27);
      }

      int boxWidth = screenWidth / 2 - 30;
      graphics.setColor(0);
      graphics.fillRect(x0, y0, boxWidth, boxHeight);
      graphics.setColor(15914541);
      graphics.drawRect(x0, y0, boxWidth - 1, boxHeight - 1);
      // The top arrow shows when rows lie above firstVisible, and the bottom arrow, drawn with flag
      // 2, shows when rows remain from scrollEnd onward.
      if (firstVisible > 0) {
         cardFont.drawGroup(graphics, 27, x0 + (boxWidth >> 1), y0 + 2, 0);
      }

      if (scrollEnd < optionCount) {
         cardFont.drawGroup(graphics, 27, x0 + (boxWidth >> 1), y0 + boxHeight - 2, 2);
      }

      x0 += 2;
      y0 += cardFont.getFrameHeight(27) + 8;
      int lineH = detailFont.getFirstFrameHeight();
      int spacing = detailFont.getLineSpacing();
      if (cursorIndex == 0) {
         x0 += 2;
         int swatchWidth = boxWidth - 8;

         for(int row = firstVisible; row < scrollEnd; ++row) {
            graphics.setColor(colorPalettes[activeCar][row]);
            graphics.fillRect(x0, y0, swatchWidth, lineH);
            // The outline marks the stored paint, not the highlighted row; the cursor drawn by
            // paintGarage marks the highlight.
            if (row == carStats[activeCar][cursorIndex]) {
               graphics.setColor(16777215);
               graphics.drawRect(x0 - 2, y0 - 2, swatchWidth + 3, lineH + 3);
            }

            y0 += lineH + spacing + 2;
         }
      } else {
         for(int row = firstVisible; row < scrollEnd; ++row) {
            if (row == carStats[activeCar][cursorIndex]) {
               detailFont.setPalette(0);
            } else {
               detailFont.setPalette(2);
            }

            detailFont.drawOption(graphics, partLevels[cursorIndex][row][0], x0, y0, 20, 16777215, languageIndex == 0);
            // The gauge goes just after the name, using the width the name left in maxLineWidth,
            // and is pulled left if it would cross screenWidth - 2. Example: with screenWidth 240,
            // markX 230 and width 16, it moves left by 8 to 222.
            if (isAvailable(cursorIndex, row)) {
               int markX = x0 + 1 + ScrollLayer.maxLineWidth;
               int markWidth = badgeFont.getFrameWidth(6);
               if (markX + markWidth > screenWidth - 2) {
                  markX -= markX + markWidth - (screenWidth - 2);
               }

               drawRightGauge(markX, y0 + detailFont.getFirstFrameHeight() / 2);
            }

            // The row pitch matches the one paintGarage and updateGarage use to place the
            // cursor.
            y0 += lineH + spacing + 2;
         }
      }

   }


   /*
    * Drives car and part selection screens and loading or result screens on a MIDP canvas, with
    * nearly all state kept in static fields that the methods share. loadPartTables reads the part tables
    * from an archive entry, recomputeStats turns the active car's chosen part levels into four stats,
    * and drawStatPanel paints those stats coloured by how they compare with the previous values. Price
    * checks such as isAvailable, isTrackFree and levelFor all compare money against the shared
    * levelMoney table. drawDialog and drawResults share the cached wrapped text in archiveBuffer and
    * both end with the drawGauge dial, while paintTitle animates a sliding hint box that updateTitle
    * starts.
    */

   /**
    * Rebuilds the window of at most four rows from scratch, sliding it down until the selected row
    * is its last visible row, then places listY at the middle of that row.
    */
   static void layoutPage() {
      firstVisible = 0;
      scrollEnd = optionCount < 4 ? optionCount : 4;

      // With optionCount 10 and optionRow 6, scrollEnd starts at 4 and the loop runs three times,
      // giving rows 3 to 6.
      while(optionRow >= scrollEnd) {
         ++firstVisible;
         ++scrollEnd;
      }

      needsRepaint = false;
      // Row offset is optionRow - firstVisible, 3 in that example, times the row pitch of frame
      // height plus spacing plus 2.
      listY = headerHeight + 8 + (detailFont.getFirstFrameHeight() >> 1) + (optionRow - firstVisible) * (detailFont.getFirstFrameHeight() + detailFont.getLineSpacing() + 2);
   }

   /**
    * Moves the selection up one row and does nothing at row 0. listDirty marks that the visible
    * window scrolled, while pageDirty and needsRepaint mark only a moved selection.
    */
   static void pageUp() {
      if (optionRow > 0) {
         pageDirty = true;
         needsRepaint = true;
         --optionRow;
         if (optionRow < firstVisible) {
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
      if (optionRow < optionCount - 1) {
         pageDirty = true;
         ++optionRow;
         needsRepaint = true;
         if (optionRow >= scrollEnd) {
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
   public static void drawStatPanel(boolean drawLabels, boolean drawValues, boolean drawUnits) {
      int valueX = 15 + leftX + detailFont.getSpaceAdvance() * 4;
      int rowY = headerHeight + 8;
      int rowStep = detailFont.getFirstFrameHeight() + detailFont.getLineSpacing();
      // Any layout other than 0 starts the rows 4 pixels higher and spaces them 2 pixels further
      // apart.
      if (languageIndex != 0) {
         rowY = headerHeight + 8 - 4;
         rowStep = detailFont.getFirstFrameHeight() + detailFont.getLineSpacing() + 2;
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

      detailFont.setPalette(2);
      if (drawLabels) {
         detailFont.drawOption(graphics, 159, 15, rowY, 20, 16777215, languageIndex == 0);
         detailFont.drawOption(graphics, 160, 15, rowY + rowStep, 20, 16777215, languageIndex == 0);
         detailFont.drawOption(graphics, 161, 15, rowY + 2 * rowStep, 20, 16777215, languageIndex == 0);
         detailFont.drawOption(graphics, 162, 15, rowY + 3 * rowStep, 20, 16777215, languageIndex == 0);
      }

      if (drawValues) {
         // Each value is compared with its Old partner, so it shows palette 3 or 1 depending on
         // which direction counts as better for that stat.
         detailFont.setPalette(trendOf(topSpeedNow, topSpeedOld, false, 1));
         detailFont.drawStringOption(graphics, "" + topSpeedNow, valueX, rowY, 24, 16777215, languageIndex == 0);
         detailFont.setPalette(trendOf(rateNow, rateOld, true, 100));
         // rateNow holds thousandths, so 12345 prints as 12.3: integer division gives the whole
         // part, and the hundreds digit gives the tenths, with no rounding.
         detailFont.drawStringOption(graphics, "" + rateNow / 1000 + "." + rateNow / 100 % 10, valueX, rowY + rowStep, 24, 16777215, languageIndex == 0);
         detailFont.setPalette(trendOf(ratingNow, ratingOld, true, 100));
         detailFont.drawStringOption(graphics, "" + ratingNow / 1000 + "." + ratingNow / 100 % 10, valueX, rowY + 2 * rowStep, 24, 16777215, languageIndex == 0);
         detailFont.setPalette(trendOf(costNow, costOld, false, 1));
         detailFont.drawStringOption(graphics, "" + costNow, valueX, rowY + 3 * rowStep, 24, 16777215, languageIndex == 0);
      }

      ++valueX;
      if (drawUnits) {
         if (languageIndex == 0) {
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
         int buttonX = (screenWidth >> 1) - (buttonFont.getFrameWidth(carInfo[activeCar][0]) >> 1);
         buttonFont.drawGroup(graphics, carInfo[activeCar][0], buttonX, headerHeight + panelHeight / 2, 0);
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
    * Derives the four stats for activeCar from its chosen part levels. It needs loadPartTables to have
    * run, and each carStats[activeCar][part] must be a level that exists in partLevels[part]; null
    * slots add nothing.
    */
   static void recomputeStats(boolean resetPrevious) {
      speedBonus = 0;
      bonusB = 0;
      bonusC = 0;
      bonusD = 0;

      for(int part = 0; part < 17; ++part) {
         if (partLevels[part] != null) {
            speedBonus += partLevels[part][carStats[activeCar][part]][2];
            bonusB += partLevels[part][carStats[activeCar][part]][3];
            bonusC += partLevels[part][carStats[activeCar][part]][4];
            bonusD += partLevels[part][carStats[activeCar][part]][5];
         }
      }

      // Each sum is scaled by its percent and then applied as a percent change to the car's base
      // value from carMeshData. For example, a sum of 40 at 50 percent gives 20, and a base of 200
      // becomes 240. Division truncates toward zero, so -1 at 50 percent gives 0.
      speedBonus = speedBonus * bonusPercents[0] / 100;
      bonusB = bonusB * bonusPercents[1] / 100;
      bonusC = bonusC * bonusPercents[2] / 100;
      bonusD = bonusD * bonusPercents[3] / 100;
      topSpeedNow = (100 + speedBonus) * carMeshData[activeCar][5] / 100;
      // With metricFlag off, the example value 240 becomes 240 * 1000 / 1609 = 149.
      if (!metricFlag) {
         // kilometres to miles
         topSpeedNow = topSpeedNow * 1000 / 1609;
      }

      rateNow = (100 + bonusB) * carMeshData[activeCar][3] / 100;
      ratingNow = (100 + bonusC) * carMeshData[activeCar][4] / 100;
      costNow = (100 + bonusD) * carMeshData[activeCar][2] / 100;
      // Passing true makes every trendOf comparison equal, so drawStatPanel shows all values in palette
      // 0 until a later call with false.
      if (resetPrevious) {
         rateOld = rateNow;
         topSpeedOld = topSpeedNow;
         ratingOld = ratingNow;
         costOld = costNow;
      }

   }

   /**
    * Parses archive entry 14 through the shared read buffer, field by field in a fixed order:
    * percents, fifteen part records, count limits, wheel counts. Reordering these reads would
    * misalign every later field.
    */
   public static void loadPartTables() {
      partLevels = new short[17][][];
      setReadBuffer(readArchiveEntry(14, false));
      bonusPercents = readByteArray();
      int index = 0;

      // Each record names its own slot, so the fifteen records fill 15 of the 17 slots; a repeated
      // slot would replace the earlier record and leave another slot null.
      for(index = 1; index < 16; ++index) {
         int slot = readByte();
         partLevels[slot] = readShortMatrix();

         for(int level = 0; level < partLevels[slot].length; ++level) {
            // Columns 3 and 4 are stored with the opposite sign. Negated here, they feed bonusB
            // and bonusC, and drawStatPanel treats those stats as lower-is-better.
            partLevels[slot][level][3] = (short)(partLevels[slot][level][3] * -1);
            partLevels[slot][level][4] = (short)(partLevels[slot][level][4] * -1);
         }
      }

      styleCounts = readByteArray();
      carWheelCounts = readByteArray();
      styleIndices = new byte[12][];
      styleFrames = new byte[12][];

      for(index = 0; index < 12; ++index) {
         if (styleCounts[index] > 0) {
            styleFrames[index] = new byte[styleCounts[index]];
            styleIndices[index] = new byte[styleCounts[index]];
         } else {
            styleFrames[index] = null;
            styleIndices[index] = null;
         }
      }

      // These fixed stores need styleCounts of at least 1, 4, 4, 4 and 3 for rows 0, 1, 5, 9 and
      // 10. A smaller count leaves the row null or too short, and the store throws.
      styleIndices[0][0] = 16;
      styleFrames[0][0] = 4;
      styleIndices[1][0] = 8;
      styleFrames[1][0] = 0;
      styleIndices[1][1] = 9;
      styleFrames[1][1] = 2;
      styleIndices[1][2] = 10;
      styleFrames[1][2] = 4;
      styleIndices[1][3] = 11;
      styleFrames[1][3] = 5;
      styleIndices[5][0] = 0;
      styleFrames[5][0] = 0;
      styleIndices[5][1] = 1;
      styleFrames[5][1] = 3;
      styleIndices[5][2] = 2;
      styleFrames[5][2] = 4;
      styleIndices[5][3] = 3;
      styleFrames[5][3] = 5;
      styleIndices[9][0] = 12;
      styleFrames[9][0] = 0;
      styleIndices[9][1] = 13;
      styleFrames[9][1] = 1;
      styleIndices[9][2] = 14;
      styleFrames[9][2] = 4;
      styleIndices[9][3] = 15;
      styleFrames[9][3] = 5;
      styleIndices[10][0] = 4;
      styleFrames[10][0] = 0;
      styleIndices[10][1] = 5;
      styleFrames[10][1] = 1;
      styleIndices[10][2] = 6;
      styleFrames[10][2] = 4;
      clearReadBuffer();
   }

   /**
    * Drops every table that loadPartTables built. Each array is checked for null first, so this may run
    * before loadPartTables or twice in a row. recomputeStats and the availability checks need loadPartTables
    * again afterwards.
    */
   public static void unloadPartTables() {
      bonusPercents = null;
      int index;
      if (partLevels != null) {
         for(index = 0; index < partLevels.length; ++index) {
            if (partLevels[index] != null) {
               for(int level = 0; level < partLevels[index].length; ++level) {
                  partLevels[index][level] = null;
               }

               partLevels[index] = null;
            }
         }

         partLevels = null;
      }

      styleCounts = null;
      carWheelCounts = null;
      if (styleIndices != null) {
         for(index = 0; index < styleIndices.length; ++index) {
            styleIndices[index] = null;
         }

         styleIndices = null;
      }

      if (styleFrames != null) {
         for(index = 0; index < styleFrames.length; ++index) {
            styleFrames[index] = null;
         }

         styleFrames = null;
      }

   }

   /**
    * Draws the 3D model for the highlighted cursor row and the active car. It does so only while
    * carOpacity is below 95 and partModelIndex holds an index other than -1 for that pair.
    */
   public static void renderPartModel() {
      boolean hasModel = partModelIndex[cursorIndex] != null && partModelIndex[cursorIndex][activeCar] != -1;
      if (carOpacity < 95 && hasModel) {
         MeshModel[] models;
         // The cursor row selects the model set to index into. Row 9 uses altSprites unless column
         // 3 of the car's carInfo row is 1, and rows without a case draw nothing.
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
            if (carInfo[activeCar][3] != 1) {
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

         models[partModelIndex[cursorIndex][activeCar]].render(graphics3D);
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
            } else if ((layer.palettes[paletteIndex][entry] & 16777215) == 0xff00) {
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
    * Moves the cursor, then confirms when keysPressed has any bit of the mask set. The hint box is
    * enabled only when row 0 was chosen, and loadStep restarts at 0.
    */
   public static void updateSoundPrompt() {
      moveCursor();
      if ((keysPressed & 49184) != 0) {
         soundEnabled = cursorIndex == 0;
         setGameState(3);
         loadStep = 0;
      }
   }

   public static void paintSoundPrompt() {
      drawMenu();
   }

   /**
    * Any key press resets the hint box to height 0, growing by 2 per frame. It also records the
    * time that paintTitle waits 500 ms from, and opens menu 7.
    */
   public static void updateTitle() {
      if (keysPressed != 0) {
         noticeHeight = 0;
         noticeStep = 2;
         noticeTime = System.currentTimeMillis();
         openMenu(7, 0);
      }
   }

   /**
    * Runs each frame of the title screen: an optional menu redraw, the hint box animation, the
    * background, and a prompt that blinks with blinkCounter.
    */
   public static void paintTitle() {
      if (clearFlag) {
         clearFlag = false;
         drawToggleMenu(bufferGraphics, 0, false, false);
      }

      // Slide the hint box in at the top right, hold it, then slide it out.
      if (soundEnabled && noticeHeight >= 0 && System.currentTimeMillis() - noticeTime > 500L) {
         // A zero speed here means the hold period is over, so the box starts shrinking.
         if (noticeStep == 0) {
            noticeStep = -2;
         }

         noticeHeight += noticeStep;
         bufferGraphics.setClip(screenWidth - 100, 0, 100, 50);
         // At full height the box stops, and noticeTime is pushed 2500 ms ahead so that the 500
         // ms check above next passes 3000 ms from now. Opening from 0 takes 25 frames; after the
         // hold, the box shrinks by 2 per frame and stops once noticeHeight drops below 0.
         if (noticeHeight >= 50) {
            noticeHeight = 50;
            noticeStep = 0;
            noticeTime = System.currentTimeMillis() + 3000L - 500L;
         }

         // While the box is shrinking, the menu is first redrawn inside the clip, which restores
         // the rows the box leaves.
         if (noticeStep < 0) {
            drawToggleMenu(bufferGraphics, 0, false, false);
         }

         bufferGraphics.setColor(255, 255, 255);
         bufferGraphics.fillRect(screenWidth - 100, 0, 100, noticeHeight);
         bufferGraphics.setColor(24, 104, 8);
         if (noticeHeight == 50) {
            bufferGraphics.fillRect(screenWidth - 100 + 1, 1, 98, 48);
         } else {
            bufferGraphics.fillRect(screenWidth - 100 + 1, 0, 98, noticeHeight - 1);
         }

         // Both text lines are positioned from noticeHeight, so they slide with the box's lower
         // edge.
         mainFont.drawOption(bufferGraphics, 28, screenWidth - 50, noticeHeight - (25 + mainFont.getFirstFrameHeight() + 5), 17, 16777215, languageIndex == 0);
         mainFont.drawOption(bufferGraphics, 29, screenWidth - 50, noticeHeight - 20, 17, 16777215, languageIndex == 0);
         bufferGraphics.setClip(0, 0, screenWidth, screenHeight);
      }

      drawBackground();
      // fullRedraw forces one draw. Otherwise the prompt shows on 8 of every 14 counter values,
      // which makes it blink.
      if (fullRedraw || blinkCounter % 14 <= 7) {
         fullRedraw = false;
         int titleY = scaleY(197);
         if (languageIndex == 1) {
            mainFont.setPalette(1);
            bigFont.drawGroup(bufferGraphics, 1, screenWidth >> 1, 200, 0);
            drawTiledRow(bufferGraphics, 38, bigFont.getScaledWidth(0), bigFont.getScaledWidth(16), 0, 200);
            drawTiledRow(bufferGraphics, 38, bigFont.getScaledWidth(0), bigFont.getScaledWidth(16), 40, 200);
         }

         mainFont.drawOption(graphics, 26, screenWidth >> 1, titleY + 2, 33, 16777215, languageIndex == 0);
         highlightY = titleY - mainFont.getFirstFrameHeight();
      }

   }

   static final void drawTitle(int x, int y) {
      mainFont.setPalette(0);
      mainFont.drawOption(graphics, 13 + languageIndex, x, y, 33, 16777215, languageIndex == 0);
   }

   // Draws a dial whose needle shows progress of value out of maxValue.
   static final void drawGauge(int centerX, int top, int value, int maxValue) {
      int frameWidth = dialSprites.getFrameWidth(2);
      int frameHeight = dialSprites.getFrameHeight(2);
      int gaugeTop = top + mainFont.getFirstFrameHeight();
      graphics.setColor(0);
      graphics.fillRect(centerX - (frameWidth >> 1), gaugeTop, frameWidth + 1, frameHeight + 1);
      int pivotY = gaugeTop + ((frameHeight >> 1) + 4);
      dialSprites.drawGroup(graphics, 2, screenWidth >> 1, pivotY, 0);
      int needleLength = (dialSprites.getFrameWidth(0) >> 1) - 7;
      // The angle grows linearly with value: 0 gives 2048 and maxValue gives 4296. maxValue must
      // not be zero. The >> 12 removes the fixed-point scale of the TrigMath results.
      int angle = 2048 + value * 2248 / maxValue;
      int tipX = centerX + (TrigMath.cos(angle) * needleLength >> 12);
      int tipY = pivotY + (TrigMath.sin(angle) * needleLength >> 12);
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
    * Static parts are painted only when fullRedraw is set, but the gauge is redrawn on every
    * call. showPortrait is kept in dirty, which drawResults reads later.
    */
   public static void drawDialog(int maxValue, boolean showText, boolean showPortrait) {
      if (fullRedraw) {
         fullRedraw = false;
         graphics.setColor(0);
         graphics.fillRect(0, 0, screenWidth, screenHeight);
         dirty = showPortrait;
         int portraitIndex = 0;
         if (dirty && selectedDriver >= 0) {
            portraitIndex = selectedDriver;
         }

         if (showText) {
            // A text is chosen at random from ids 108 to 114 only when nothing is cached. An
            // exception during wrapping is swallowed, and archiveBuffer stays null.
            if (archiveBuffer == null) {
               int textId = 108 + TrigMath.nextRandom() % 7;
               int wrapWidth = screenWidth - 10;

               try {
                  archiveBuffer = detailFont.wrapText(getText(textId).getBytes("UTF-8"), wrapWidth);
               } catch (Exception ignored) {
               }
            }

            detailFont.setPalette(0);
            detailFont.drawWrapped(graphics, archiveBuffer, screenWidth - 5, screenHeight - 5, 40);
         }

         if (dirty && portraits[portraitIndex] != null) {
            portraits[portraitIndex].setPalette(0);
            portraits[portraitIndex].drawGroup(graphics, 0, 0, screenHeight - portraits[portraitIndex].getFrameHeight(0), 0);
         }

         drawTitle(screenWidth >> 1, screenHeight / 4);
      }

      drawGauge(screenWidth >> 1, screenHeight / 4, loadStep, maxValue);
   }

   /**
    * Unlike drawDialog, this repaints the whole screen on every call. It reuses dirty from
    * drawDialog to decide whether the portrait is shown.
    */
   public static void drawResults(int maxValue, boolean showText, boolean showExtra, boolean showDetails) {
      fullRedraw = false;
      graphics.setColor(0);
      graphics.fillRect(0, 0, screenWidth, screenHeight);
      int portraitIndex = 0;
      if (dirty && selectedDriver >= 0) {
         portraitIndex = selectedDriver;
      }

      if (portraits[portraitIndex] != null) {
         bannerWidth = portraits[portraitIndex].getFrameWidth(0);
      }

      if (showText) {
         if (archiveBuffer == null) {
            // The text id comes from raceTypeInfo for the race type, except type 0, which picks
            // a random id as drawDialog does.
            int textId = raceTypeInfo[raceType][3];
            if (raceType == 0) {
               textId = 108 + TrigMath.nextRandom() % 7;
            }

            int wrapWidth = screenWidth - 10;
            if (dirty) {
               wrapWidth = screenWidth - bannerWidth - 5;
            }

            try {
               archiveBuffer = detailFont.wrapText(getText(textId).getBytes("UTF-8"), wrapWidth);
            } catch (Exception ignored) {
            }

            // Not enough room beside the portrait: wrap to full width and hide the portrait.
            int textTop = screenHeight - 24 - ScrollLayer.textHeight;
            if (dirty && textTop < screenHeight / 4 + dialSprites.getFrameHeight(2)) {
               int fullWidth = screenWidth - 10;

               try {
                  archiveBuffer = detailFont.wrapText(getText(textId).getBytes("UTF-8"), fullWidth);
               } catch (Exception ignored) {
               }

               dirty = false;
            }
         }

         detailFont.setPalette(0);
         detailFont.drawWrapped(graphics, archiveBuffer, screenWidth - 5, screenHeight - 5, 40);
      }

      if (dirty && portraits[portraitIndex] != null) {
         portraits[portraitIndex].setPalette(0);
         portraits[portraitIndex].drawGroup(graphics, 0, 0, screenHeight - portraits[portraitIndex].getFrameHeight(0), 0);
      }

      if (showDetails) {
         detailFont.setPalette(0);
         int nameText = carInfo[activeCar][1];
         int makeText = carInfo[activeCar][2];
         int ratingText;
         if (quickRace) {
            ratingText = trackInfo[quickRaceTrack][0];
         } else {
            ratingText = trackInfo[selectedTrack][0];
         }

         // Detail rows start seven rows above the bottom: a label, the car's make, then its name,
         // one skipped row, a second label, and the rating text.
         int firstRowY = screenHeight - 7 * (detailFont.getFirstFrameHeight() + detailFont.getLineSpacing()) - 8;
         int rowStep = detailFont.getFirstFrameHeight() + detailFont.getLineSpacing() + 2;
         detailFont.drawOption(graphics, 72, screenWidth - 70, firstRowY, 4, 16777215, languageIndex == 0);
         int rowY = firstRowY + rowStep;
         detailFont.drawOption(graphics, makeText, screenWidth - 10, rowY, 8, 16777215, languageIndex == 0);
         rowY += rowStep;
         detailFont.drawOption(graphics, nameText, screenWidth - 10 + detailFont.getFirstFrameWidth() + detailFont.partData[1], rowY, 8, 16777215, languageIndex == 0);
         rowY += 2 * rowStep;
         detailFont.drawOption(graphics, 73, screenWidth - 70, rowY, 4, 16777215, languageIndex == 0);
         rowY += rowStep;
         detailFont.drawOption(graphics, ratingText, screenWidth - 10, rowY, 8, 16777215, languageIndex == 0);
      }

      if (loadStep >= 50) {
         if (blinkCounter % 14 <= 7) {
            mainFont.drawOption(graphics, 26, screenWidth >> 1, screenHeight / 4, 33, 16777215, languageIndex == 0);
         }
      } else {
         mainFont.drawOption(graphics, 13 + languageIndex, screenWidth >> 1, screenHeight / 4, 33, 16777215, languageIndex == 0);
      }

      drawGauge(screenWidth >> 1, screenHeight / 4, loadStep, maxValue);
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
         // Part 1 is capped at styleCounts[activeCar] levels and part 2 at
         // carWheelCounts[activeCar] + 1. For example, with 5 levels and a wheel count of 2, only
         // levels 0 to 2 are checked.
         int length = partLevels[part].length;
         if (part == 1) {
            length = length < styleCounts[activeCar] ? length : styleCounts[activeCar];
         }

         if (part == 2) {
            length = length < carWheelCounts[activeCar] + 1 ? length : carWheelCounts[activeCar] + 1;
         }

         if (partLevels[part] != null) {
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
    * A level counts only if it is affordable and its bit in boughtLevels[part] is clear.
    */
   public static boolean isAvailable(int part, int level) {
      return meetsCost(part, level) && (boughtLevels[part] >> level & 1) == 0;
   }

   /**
    * Column 1 is a levelMoney index, not an amount, so a value of 3 requires money of 40000.
    */
   public static boolean meetsCost(int part, int level) {
      return money >= levelMoney[partLevels[part][level][1]];
   }

   /**
    * Column 6 of the car's carInfo row, and column 7 of each trackConfigs variant below, are
    * levelMoney indices in the same way.
    */
   public static boolean meetsCourseCost(int car) {
      return money >= levelMoney[carInfo[car][6]];
   }

   public static boolean meetsBaseTrackCost(int track) {
      return money >= levelMoney[trackConfigs[track][0][7]];
   }

   public static boolean meetsTrackCost(int track, int variant) {
      return money >= levelMoney[trackConfigs[track][variant][7]];
   }

   public static boolean hasFreeTrack(int track) {
      for(int variant = 0; variant < trackConfigs[track].length; ++variant) {
         if (isTrackFree(track, variant)) {
            return true;
         }
      }

      return false;
   }

   /**
    * One eventsWon byte per track holds the variant bits, so only variants 0 to 7 can be marked.
    */
   public static boolean isTrackFree(int track, int variant) {
      return meetsTrackCost(track, variant) && (eventsWon[track] >> variant & 1) == 0;
   }

   /**
    * Returns the highest index whose price is at most amount. For example, 45000 gives 3, anything
    * below 8000 (negatives included) gives 0, and 1000000 or more gives 30.
    */
   public static int levelFor(int amount) {
      int level;
      for(level = 0; level < levelMoney.length - 1 && amount >= levelMoney[level + 1]; ++level) {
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
      // Before the sequence completes, a press containing the expected bit advances comboStep and
      // any other press restarts it. Frames with no key leave comboStep unchanged.
      if (comboStep < comboKeys.length) {
         if ((keysPressed & comboKeys[comboStep]) != 0) {
            ++comboStep;
         } else if (keysPressed != 0) {
            comboStep = 0;
         }
      } else if ((keysPressed & 2) != 0) {
         money = 99999999;
         playerLevel = levelFor(money);
         comboStep = 0;
         seenCars = -1;
         syncSaveRecord(true);
      } else if ((keysPressed & 4) != 0) {
         playerLevel = levelFor(money);
         if (playerLevel < levelMoney.length - 1) {
            ++playerLevel;
            money = levelMoney[playerLevel];
            playerLevel = levelFor(money);
            syncSaveRecord(true);
         }

         comboStep = 0;
      } else if (keysPressed != 0) {
         comboStep = 0;
      }

   }


  /*
   * A Canvas holds the game's state in static fields: menu cursors, race setup, a four-car
   * animation, a nitro meter, race results and money. Key handlers read the keysPressed bit masks, move
   * cursorIndex, and pass the chosen action to playMidi, openMenu and setGameState. The car
   * animation runs in order: initRace resets the per-car arrays, updateCars or updateFinish advance
   * them by frameDelta each frame, and drawCars renders the carPositions they leave behind. After a
   * race, checkRaceResult must run before awardScore, because awardScore relies on the raceWon and
   * lastPlace values it sets; addReward adds to prizeMoney during the race.
   */

  static void updatePauseMenu()
  {
    moveCursor();

    // With rightSoftKey non-negative, the 0x10000 bit sets gameState 25, the same result as
    // choosing entry 310, but the sound is skipped when the entry is 310.
    if ((rightSoftKey >= 0) && ((keysPressed & 0x10000) != 0))
    {
      if (actionTable[cursorIndex] != 310)
      {
        playMidi(11, 1);
      }
      gameState = 25;
    }

    if (((keysPressed & 0xC020) != 0) || ((keysPressed & 0x8000) != 0))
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
        nextState = 22;
        break;
      case 315:
        openMenu(11, 1);
        nextState = 21;
        loadStep = 0;
        break;
      case 316:
        openMenu(11, 1);
        nextState = 28;
        toggleMenuItem();
        playMidi(10, 1);
        break;
      case 35:
        openMenu(9, 327);
        nextState = 22;
        break;
      default:
        toggleMenuItem();
        playMidi(10, 1);
      }

    }

    // Both 0x1010 and 0x2040, which updateEventSelect uses to step the cursor down and up, just
    // toggle the current item here, whichever direction is pressed.
    if (((keysPressed & 0x1010) != 0) || ((keysPressed & 0x2040) != 0))
    {
      toggleMenuItem();
      playMidi(10, 1);
    }
  }

  static void paintPauseMenu()
  {
    drawMenu();
  }

  /**
   * While raceOver is set, the track follows raceWon (7 or 8), the same choice checkRaceResult
   * makes; otherwise music starts only in statePhase 1 or 2, with track raceMusic and a second argument
   * of 0. Both paths then call setGameState(22) and clear menuDirty.
   */
  static void closeRaceMenu()
  {
    if (raceOver)
    {
      playMidi(raceWon ? 7 : 8, 1);
    }
    else if ((statePhase == 1) || (statePhase == 2))
    {
      playMidi(raceMusic, 0);
    }

    setGameState(22);
    menuDirty = false;
  }

  /**
   * Sets the arc centre and base angle, then puts all four cars back to moving (state 2) with
   * staggered offsets and no spin. speedFactor is recomputed only when selectedDriver is
   * non-negative; otherwise it keeps its last value.
   */
  static void initRace(int angle, int x, int y, int z)
  {
    baseAngle = angle;
    originX = x;
    originY = y;
    originZ = z;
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
    if (selectedDriver >= 0)
    {
      speedFactor = (portraits[selectedDriver].getFrameHeight(0) >> 5);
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
      int angle = baseAngle + (trackOffsets[j] >> 4);
      carPositions[j][0] = (originX + ((TrigMath.cos(angle) * 1000 >> 12) - (TrigMath.sin(angle) * 1000 >> 12)));

      carPositions[j][1] = (originY + ((TrigMath.sin(angle) * 1000 >> 12) + (TrigMath.cos(angle) * 1000 >> 12)));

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
   * position, turned about z by camYaw - 2048 scaled into postRotate's degrees, then pushed along
   * its local y by spinDistance. The third render argument is the car index for cars past offset
   * 8192, and 4 plus the index otherwise.
   */
  static void drawCars(Graphics3D g3d)
  {
    for (int i = 3; i >= 0; i--)
    {
      if ((trackStates[i] & 0x1) == 0)
        continue;
      int angle = camYaw - 2048;
      carModel.transform.setIdentity();
      carModel.transform.postTranslate(carPositions[i][0] / GameConfig.worldScale, carPositions[i][1] / GameConfig.worldScale, carPositions[i][2] / GameConfig.worldScale);

      carModel.transform.postRotate(angle / 11.37F, 0.0F, 0.0F, 1.0F);
      carModel.transform.postTranslate(0.0F, spinDistance[i] / GameConfig.worldScale, 0.0F);
      if (trackOffsets[i] > 8192)
      {
        carModel.renderSequence(g3d, 0, i);
      }
      else
      {
        carModel.renderSequence(g3d, 0, 4 + i);
      }
    }
  }

  /**
   * The meter rises by frameDelta * 8000 / 1024 while any 0x4424 bit in keysHeld is held, and
   * falls by frameDelta * 7000 / 1024 otherwise. With frameDelta 64 that is +500 or -437 per
   * frame, clamped to 0 to 7000.
   */
  static void updateNitro()
  {
    if ((keysHeld & 0x4424) != 0)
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
   * Only the 4500 to 6499 window sets player.boostEnergy. Holding at +500 per frame reaches it on
   * frame 9 and leaves it on frame 13. Outside the window only boostActive is cleared, and
   * boostEnergy is left untouched.
   */
  static void updateBoost()
  {
    if ((nitro >= 4500) && (nitro < 6500))
    {
      player.boostEnergy = 1000000;
      boostActive = true;
    }
    else
    {
      boostActive = false;
    }
  }

  /**
   * The 0x10000 bit reopens menu previousState. Confirming a non-zero cursorIndex does the same, while
   * confirming entry 0 acts on nextState unless previousState is 8.
   */
  public static void updateConfirmMenu()
  {
    moveCursor();

    if ((keysPressed & 0x10000) != 0)
    {
      if (!isSoundPlaying())
      {
        playMidi(11, 1);
      }
      openMenu(previousState, 0);
    }

    if ((keysPressed & 0xC020) != 0)
    {
      if (!isSoundPlaying())
      {
        playMidi(10, 1);
      }
      if (cursorIndex == 0)
      {
        statePhase = 0;
        if (previousState == 8)
        {
          // languageIndex is saved and restored around resetGameData, so the reset leaves it as it
          // was; the save record is synced before menu 8 opens.
          int savedLayout = languageIndex;
          resetGameData();
          languageIndex = savedLayout;
          syncSaveRecord(true);
          openMenu(8, 2);
        }
        else if (nextState == 22)
        {
          resetRace();
          skipFrames = 2;
        }
        else
        {
          if (nextState == 21)
          {
            // Target 21 also clears raceWon before switching.
            raceWon = false;
          }
          setGameState(nextState);
        }
      }
      else
      {
        openMenu(previousState, 0);
      }
    }
  }

  public static void paintConfirmMenu()
  {
    drawMenu();
  }

  /**
   * Moves one phase per call: phase 0 closes the player when currentSound is below 10, and phase 1 syncs
   * the save record. Phase 2 is undone by the decrement while sound plays, so it repeats until the
   * sound stops. Any later phase calls setGameState(-1) and keeps counting up.
   */
  public static void updateQuit()
  {
    if (statePhase == 0)
    {
      if (currentSound < 10)
      {
        closePlayer();
      }
    }
    else if (statePhase == 1)
    {
      syncSaveRecord(true);
    }
    else if (statePhase == 2)
    {
      if (isSoundPlaying())
      {
        statePhase -= 1;
      }
    }
    else {
      setGameState(-1);
    }
    statePhase += 1;
  }

  public static void paintQuit()
  {
    // Black fill happens only on frames flagged for a full redraw.
    if (fullRedraw)
    {
      graphics.setColor(0);
      graphics.fillRect(0, 0, screenWidth, screenHeight);
    }
  }

  public static void drawLensFlare(Graphics g, int centerX, int centerY, int unused)
  {
    // Nothing is drawn within 40 pixels of the left or right edge, above bandHeight, or before
    // flareImage exists.
    if ((sunScreenX < 40) || (sunScreenX > screenWidth - 40) || (sunScreenY < bandHeight) || (flareImage == null))
      return;

    int dx = sunScreenX - centerX;
    int dy = sunScreenY - centerY;

    for (int k = 0; k < flareDistances.length; k++)
    {
      // With the anchor at (100, 100), the sun at (200, 100) and factor 2129, x = 100 + (100 *
      // 2129 >> 12) = 151.
      int x = centerX + (dx * flareDistances[k] >> 12);
      int y = centerY + (dy * flareDistances[k] >> 12);
      int srcX = flareStripOffsets[flareStrips[k]];
      int size = flareStripOffsets[(flareStrips[k] + 1)] - flareStripOffsets[flareStrips[k]];
      // Each strip is taken from the bottom of the image, and its four transformed copies tile a
      // square twice the strip size, centred on (x, y).
      int srcY = flareImage.getHeight() - size;
      graphics.drawRegion(flareImage, srcX, srcY, size, size, ScrollLayer.transformTable[0], x - size, y - size, 0);

      graphics.drawRegion(flareImage, srcX, srcY, size, size, ScrollLayer.transformTable[1], x, y - size, 0);

      graphics.drawRegion(flareImage, srcX, srcY, size, size, ScrollLayer.transformTable[2], x - size, y, 0);

      graphics.drawRegion(flareImage, srcX, srcY, size, size, ScrollLayer.transformTable[3], x, y, 0);
    }
  }

  public static void initEventSelect()
  {
    slideStep = 9;
    gridReady = true;
    gridWidth = portraits[2].getFrameWidth(0);
    cursorIndex = 0;
    rightSoftKey = 1;
    // leftSoftKey works as a flag: 1 when the selected entry passes meetsTrackCost, -1 when it
    // does not.
    leftSoftKey = meetsTrackCost(selectedTrack, cursorIndex) ? 1 : -1;
    headerHeight = bigFont.getScaledHeight(0);
    baseY = screenHeight - bottomMargin - headerHeight;
    sceneX = 0;
    sceneWidth = screenWidth;
    sceneY = headerHeight;
    sceneHeight = (screenHeight - sceneY - bottomMargin - headerHeight);

    setViewport(sceneWidth, sceneHeight);
    cellWidth = bigFont.getFrameWidth(35);
    cellHeight = bigFont.getFrameHeight(35);
    cellGap = 1;
    // Centres the row of cells in the space right of gridWidth, then shifts it 10 left. With width
    // 240, gridWidth 40, cell 30, gap 1 and 4 items: 40 + (240 - 40 - 124 + 1) / 2 - 10 = 68.
    listStartX = gridWidth + (screenWidth - gridWidth - (cellWidth + cellGap) * trackConfigs[selectedTrack].length + cellGap) / 2 - 10;

    listStartY = (headerHeight + 8);
  }

  public static void updateEventSelect()
  {
    if ((keysPressed & 0x1010) != 0)
    {
      // Moving left from 0 wraps to the last entry, and moving right past the end wraps back to 0.
      cursorIndex -= 1;
      if (cursorIndex < 0)
      {
        cursorIndex = (trackConfigs[selectedTrack].length - 1);
      }
      fullRedraw = true;
      leftSoftKey = meetsTrackCost(selectedTrack, cursorIndex) ? 1 : -1;
    }
    if ((keysPressed & 0x2040) != 0)
    {
      cursorIndex += 1;
      if (cursorIndex > trackConfigs[selectedTrack].length - 1)
      {
        cursorIndex = 0;
      }
      leftSoftKey = meetsTrackCost(selectedTrack, cursorIndex) ? 1 : -1;
      fullRedraw = true;
    }
    if ((keysPressed & 0x10000) != 0)
    {
      if (!isSoundPlaying())
      {
        playMidi(11, 1);
      }
      setGameState(12);
      initTrackSelect();
    }
    // Confirming is ignored for entries that fail meetsTrackCost. Race types 2 and 4 read their
    // three thresholds from columns 9 to 11; other types keep the previous values.
    if (((keysPressed & 0xC020) != 0) && (meetsTrackCost(selectedTrack, cursorIndex)))
    {
      if (!isSoundPlaying())
      {
        playMidi(10, 1);
      }

      selectedEvent = cursorIndex;
      raceType = trackConfigs[selectedTrack][cursorIndex][5];
      if ((raceType == 2) || (raceType == 4))
      {
        goldThreshold = trackConfigs[selectedTrack][cursorIndex][11];
        silverThreshold = trackConfigs[selectedTrack][cursorIndex][10];
        bronzeThreshold = trackConfigs[selectedTrack][cursorIndex][9];
      }
      nightTrack = trackConfigs[selectedTrack][cursorIndex][4];

      // Marks the entry in the category's save byte, so choosing entry 2 sets the bit value 4.
      eventsWon[selectedTrack] = ((byte)(eventsWon[selectedTrack] | 1 << selectedEvent));

      setGameState(15);
      initGarageLayout();

      statePhase = 1;
    }
  }

  public static void paintEventSelect()
  {
    // The static layer is drawn into bufferGraphics once per clearFlag.
    if (clearFlag)
    {
      clearFlag = false;
      drawTitleCard(bufferGraphics, 57);

      render3D(bufferGraphics, sceneX, sceneY, sceneWidth, sceneHeight, 800, -55, -583, 0, true, false, true);

      drawBanner(bufferGraphics, 2, baseY);
      drawRows(bufferGraphics, listStartY, true);
    }

    // A full redraw repaints the text block; other frames repaint only the list strip.
    if (fullRedraw)
    {
      fullRedraw = false;
      drawBackground();
      mainFont.setPalette(0);
      mainFont.drawOption(graphics, trackInfo[selectedTrack][0], scaleX(120) - 4, scaleY(125), 3, 16777215, languageIndex == 0);

      int lineHeight = mainFont.getFirstFrameHeight() + 2;
      detailFont.setPalette(0);
      detailFont.drawOption(graphics, raceTypeInfo[trackConfigs[selectedTrack][cursorIndex][5]][0], scaleX(120), scaleY(125) + lineHeight + 2, 3, 16777215, languageIndex == 0);

      int textX = scaleX(120);
      if (meetsTrackCost(selectedTrack, cursorIndex))
      {
        detailFont.drawOption(graphics, 66, textX, baseY - lineHeight - 2 - 2, 33, 16777215, languageIndex == 0);

        // bestScores and eventMedals hold four slots per category, so category 2, entry 1 uses slot
        // 9.
        int slot = selectedTrack * 4 + cursorIndex;
        mainFont.setPalette(1);
        mainFont.drawStringOption(graphics, new StringBuffer().append(bestScores[slot]).append(" ").append(getText(80)).toString(), textX, baseY - 2, 33, 16777215, languageIndex == 0);

        if (eventMedals[slot] != 0)
        {
          // A rank of 1 to 3 maps to cardFont groups 4 to 6.
          cardFont.drawGroup(graphics, 4 + eventMedals[slot] - 1, screenWidth - 5, baseY - 2 - cardFont.getFrameHeight(4 + eventMedals[slot] - 1), 0);
        }

        // The distance from column 8 uses text 85. When metricFlag is false it is scaled by 1000 /
        // 914 and uses text 86, so 500 becomes 547.
        int distance = trackConfigs[selectedTrack][cursorIndex][8];
        int unitText = 85;
        if (!metricFlag)
        {
          // meters to yards
          distance = distance * 1000 / 914; unitText = 86; }
        detailFont.drawStringOption(graphics, new StringBuffer().append(distance).append(" ").append(getText(unitText)).toString(), textX, scaleY(147) + 2, 3, 16777215, languageIndex == 0);
      }
      else {
        int rightX = screenWidth - 5;
        mainFont.drawText(71);
        // lockX is screenWidth - 5 minus half of ScrollLayer.maxLineWidth, read right after
        // drawText(71).
        int lockX = rightX - ScrollLayer.maxLineWidth / 2;
        if (languageIndex == 0)
        {
          buttonFont.drawGroup(graphics, 10, lockX, baseY - 2 * lineHeight - buttonFont.getFrameHeight(10) / 2 - 2, 0);

          mainFont.setPalette(1);
          mainFont.drawStringOption(graphics, new StringBuffer().append(levelMoney[trackConfigs[selectedTrack][cursorIndex][7]]).append(" ").append(getText(80)).toString(), lockX, baseY - 2, 33, 16777215, true);

          mainFont.setPalette(0);
          mainFont.drawOption(graphics, 71, lockX, baseY - lineHeight - 2, 33, 16777215, languageIndex == 0);
        }
        else
        {
          // Layout 1 lifts the button 8 pixels and the label 4 pixels higher than layout 0.
          buttonFont.drawGroup(graphics, 10, lockX, baseY - 2 * lineHeight - buttonFont.getFrameHeight(10) / 2 - 2 - 8, 0);

          mainFont.setPalette(1);
          mainFont.drawStringOption(graphics, new StringBuffer().append(levelMoney[trackConfigs[selectedTrack][cursorIndex][7]]).append(" ").append(getText(80)).toString(), lockX, baseY - 2, 33, 16777215, true);

          mainFont.setPalette(0);
          mainFont.drawOption(graphics, 71, lockX, baseY - lineHeight - 2 - 4, 33, 16777215, languageIndex == 0);
        }
      }
    }
    else
    {
      // The clip limits the repaint to the list strip and is reset afterwards, so later drawing is
      // not cut off.
      graphics.setClip(0, headerHeight, screenWidth, listStartY + cellHeight + pointerHeight);

      drawBackground();

      graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    drawRows(graphics, listStartY, false);

    // highlightX and highlightY here hold the cursor anchor: the centre of the selected cell and the bottom
    // edge of the row.
    highlightX = (listStartX + cursorIndex * (cellWidth + cellGap) + cellWidth / 2);
    highlightY = (listStartY + cellHeight);
    drawPointer(highlightX, highlightY, false, 0);

    for (int i = 0; i < trackConfigs[selectedTrack].length; i++)
    {
      if ((meetsTrackCost(selectedTrack, i)) && (isTrackFree(selectedTrack, i)))
      {
        drawLeftGauge(listStartX + i * (cellWidth + cellGap) + cellWidth / 2, listStartY);
      }

    }

    drawMenuOverlay();
  }

  /**
   * The true pass builds the static layer: base frame 35, lock part 0 for entries that fail
   * meetsTrackCost, and the race-type icon for the rest. The false pass runs each frame: cardFont
   * 36 over entries with rank 1, and lock part 1 only on odd blinkCounter values.
   */
  static void drawRows(Graphics g, int y, boolean staticLayer)
  {
    for (int i = 0; i < trackConfigs[selectedTrack].length; i++)
    {
      int cellX = listStartX + i * (cellWidth + cellGap);
      int slot = selectedTrack * 4 + i;
      if ((eventMedals[slot] == 1) && (!staticLayer))
      {
        cardFont.drawGroup(g, 36, cellX, y, 0);
      }
      else if (staticLayer)
      {
        bigFont.drawGroup(g, 35, cellX, y, 0);
      }
      if (!meetsTrackCost(selectedTrack, i))
      {
        if (staticLayer)
        {
          cardFont.drawGroupPart(g, 1, 0, cellX, y, 0);
        }
        else
        {
          if ((blinkCounter & 0x1) != 1)
            continue;
          cardFont.drawGroupPart(g, 1, 1, cellX, y, 0);
        }
      }
      else if (staticLayer)
      {
        bigFont.drawGroup(g, raceTypeInfo[trackConfigs[selectedTrack][i][5]][2], cellX, y, 0);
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
    raceWon = false;
    raceOver = true;
    bonusType = -1;
    if (raceType == 1)
    {
      raceWon = (player.playerSide == 0);
    }
    else if (raceType == 2)
    {
      raceWon = (lapScore >= bronzeThreshold);
    }
    else if (raceType == 0)
    {
      raceWon = (player.playerSide <= 2);
    }
    else if (raceType == 3)
    {
      raceWon = endingFlag;
    }
    else if (raceType == 4)
    {
      raceWon = (prizeMoney >= bronzeThreshold);
    }
    if ((raceWon) && (raceType != 3))
    {
      bonusType = player.playerSide;
      if (raceType == 2)
      {
        if (lapScore >= goldThreshold)
        {
          bonusType = 0;
        }
        else if (lapScore >= silverThreshold)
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
        if (prizeMoney >= goldThreshold)
        {
          bonusType = 0;
        }
        else if (prizeMoney >= silverThreshold)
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

    int track = raceWon ? 7 : 8;

    // The track changes only when menuDirty is clear and it differs from currentSound, with any player
    // that is sounding closed first.
    if ((!menuDirty) && (currentSound != track))
    {
      if (isSoundPlaying())
      {
        closePlayer();
      }
      playMidi(track, 1);
    }
  }

  public static void drawBackdrop()
  {
    int lineY = screenHeight / 2 - 10;
    graphics.setColor(0);
    if (languageIndex == 1)
    {
      graphics.fillRect(131, 114, 54, 13);
    }
    for (int j = 0; j < 11; j++)
    {
      graphics.drawLine(0, lineY, screenWidth, lineY);
      lineY += 2;
    }

    // Text 352 shows a win, 355 a lost raceType 1 race, and 353 any other loss.
    int textId = raceWon ? 352 : raceType == 1 ? 355 : 353;

    if (languageIndex == 1)
    {
      mainFont.setPalette(1);
      mainFont.drawOption(graphics, textId, (screenWidth >> 1) + 1, (screenHeight >> 1) + 1, 3, 16777215, languageIndex == 0);
    }
    else
    {
      // Layout 0 draws a 1-pixel shadow in palette 0 under the palette 1 text.
      mainFont.setPalette(0);
      mainFont.drawOption(graphics, textId, (screenWidth >> 1) + 1, (screenHeight >> 1) + 1, 3, 16777215, languageIndex == 0);

      mainFont.setPalette(1);
      mainFont.drawOption(graphics, textId, screenWidth >> 1, screenHeight >> 1, 3, 16777215, languageIndex == 0);
    }
  }

  /**
   * Does nothing unless checkRaceResult set raceWon. rank holds the medal rank from 0 to 2, or 3
   * for none, and each prize is also added to raceCounters[0]. Type 4 adds no prize and only ranks
   * the prizeMoney it already holds.
   */
  public static void awardScore()
  {
    if (raceWon)
    {
      int rank = 0;
      if (raceType == 1)
      {
        prizeMoney += 0;
        raceCounters[0] += 0;
        rank = lastPlace;
      }
      else if (raceType == 2)
      {
        rank = 3;
        if (lapScore >= goldThreshold)
        {
          prizeMoney += 10000;
          raceCounters[0] += 10000;
          rank = 0;
        }
        else if (lapScore >= silverThreshold)
        {
          prizeMoney += 5000;
          raceCounters[0] += 5000;
          rank = 1;
        }
        else if (lapScore >= bronzeThreshold)
        {
          prizeMoney += 2500;
          raceCounters[0] += 2500;
          rank = 2;
        }
      }
      else if (raceType == 0)
      {
        if (lastPlace < 3)
        {
          prizeMoney += placePrizes[lastPlace];
          raceCounters[0] += placePrizes[lastPlace];
        }
        rank = lastPlace;
      }
      else if (raceType == 3)
      {
        prizeMoney += 20000;
        raceCounters[0] += 20000;
        rank = 0;
      }
      else if (raceType == 4)
      {
        rank = 3;
        if (prizeMoney >= goldThreshold)
        {
          rank = 0;
        }
        else if (prizeMoney >= silverThreshold)
        {
          rank = 1;
        }
        else if (prizeMoney >= bronzeThreshold)
        {
          rank = 2;
        }
      }
      raceCounters[17] = prizeMoney;
      money += prizeMoney;
      // Money is capped at 99999999.
      if (money > 99999999)
      {
        money = 99999999;
      }
      int slot;
      if (quickRace)
      {
        slot = quickRaceTrack * 4;
      }
      else
      {
        slot = selectedTrack * 4 + selectedEvent;
      }
      // Each slot keeps the largest prizeMoney; quickRace redirects to slot quickRaceTrack * 4.
      if (bestScores[slot] < prizeMoney)
      {
        bestScores[slot] = prizeMoney;
      }
      if (rank <= 2)
      {
        // Only a better rank replaces the stored one: 3 becomes 2 for a new rank of 1, but a stored 1
        // stays when rank is 2.
        if ((eventMedals[slot] == 0) || (eventMedals[slot] > rank + 1))
        {
          eventMedals[slot] = (byte)(rank + 1);
        }
      }
    }
  }

  static void addReward(boolean penaltyInType3, int amountIndex, int pause, int boost, int amountRow, int countRow, boolean showPopup)
  {
    int amount = betAmounts[amountIndex];
    // hasBonus is read once at the start, so the doubling and the sound use the same value.
    boolean withBonus = hasBonus;
    rewardMeter += pause;
    if (boost > 0)
    {
      player.addBoost(boost);
    }
    if ((raceType == 3) && (penaltyInType3))
    {
      // In raceType 3 a penalty never takes more than prizeMoney holds; index 4 (100) against a
      // prizeMoney of 60 removes 60.
      if (amount > prizeMoney)
      {
        amount = prizeMoney;
      }
      prizeMoney -= amount;
      raceCounters[amountRow] -= amount;
      if (countRow >= 0)
      {
        raceCounters[countRow] += 1;
      }
    }
    else
    {
      prizeMoney += amount;
      raceCounters[amountRow] += amount;
      // With hasBonus, index 4 adds 200 to prizeMoney and 100 each to raceCounters[amountRow] and
      // raceCounters[14].
      if (withBonus)
      {
        prizeMoney += amount;
        raceCounters[14] += amount;
      }
      if (countRow >= 0)
      {
        raceCounters[countRow] += 1;
      }

      if (showPopup)
      {
        queuePopup(amountIndex, withBonus);
      }
    }
    // rewardMeter is capped at 100 after every reward, penalties included.
    if (rewardMeter > 100)
    {
      rewardMeter = 100;
    }
  }


    /*
     * Runs the results and unlock screens that follow a race, along with their effects. onStageEvent
     * turns numbered race events into calls to addReward. queuePopup and drawPopups keep two
     * rising popup slots. checkQualification compares the level before and after this race's earnings
     * (raceCounters[17]) and records what became available. initSummary, updateSummary and paintSummary then show a
     * two-strip screen: first a tally that reveals one row per second, then the unlock summary, with
     * falling particles drawn over both. All state is static and shared, and timers count in units
     * where 4096 is one second, as the tally's elapsedSec shows.
     */

    
    /**
     * Dispatches a numbered event to a reward or a state change. Codes with no case do nothing.
     * Every case except 21 and 25 calls addReward, and the first argument of some of those calls
     * depends on raceType or on the racers' playerSide.
     */
    static void onStageEvent(int event) {
        switch (event) {
            case 21:
                if (rewardMeter > 0) {
                    rewardMeter = 0;
                }
                break;

            case 22:
                addReward(false, 8, 0, 0, 14, -1, true);
                break;

            case 23:
                addReward(false, 11, 0, 0, 14, -1, true);
                break;

            case 24:
                // The speed bonus applies only when raceType is not 1 or 3 and displaySpeed
                // is above 50.
                if (raceType != 1 && raceType != 3 && player.displaySpeed > 50) {
                    int speedWeight;
                    // speedWeight is a fixed-point fraction from 0 to 4096 that is used as the blend weight
                    // for TrigMath.lerpFixed. Speeds from 300 upward are clamped to 4096. For
                    // example, a speed of 175 gives ((175-50)<<12)/250 = 2048, which is halfway.
                    if (player.displaySpeed >= 300) {
                        speedWeight = 4096;
                    } else {
                        speedWeight = ((player.displaySpeed - 50) << 12) / 250;
                    }
                    // bannerAmountIndex is kept in a static field and the same value is also passed to
                    // addReward.
                    bannerAmountIndex = TrigMath.lerpFixed(4, 10, speedWeight);
                    addReward
                            (true,
                                    bannerAmountIndex,
                                    TrigMath.lerpFixed(2, 10, speedWeight),
                                    TrigMath.lerpFixed(512, 1024, speedWeight),
                                    14, -1, false);
                    startSnapshot();
                }
                break;

            case 3:
                addReward(true, 3, 5, 5000, 3, 4, false);
                break;

            case 5:
                // In the raceType == 2 variant, this event also raises lapScore and lowers
                // ambientColor, clamped at zero.
                if (raceType == 2) {
                    lapScore++;
                    ambientColor--;
                    if (ambientColor < 0) {
                        ambientColor = 0;
                    }
                    addReward
                            (false, 8, 15,
                                    1000000, 1, 2, true);
                    break;
                }
                if (raceType == 3) {
                    // When raceType is 3, the reward's first argument is false if either
                    // racer has playerSide 0, and endingFlag is set. Otherwise it is true.
                    if (player.playerSide == 0 || rivalCar.playerSide == 0) {
                        endingFlag = true;
                        addReward
                                (false, 8, 15,
                                        1000000, 1, 2, true);
                        break;
                    } else {
                        addReward(true, 8, 15, 1000000, 1, 2, true);
                        break;
                    }
                } else {
                    addReward(false, 8, 15, 1000000, 1, 2, true);
                    break;
                }

            case 25:
                {
                    int loss;
                    // Takes a quarter of prizeMoney when selectedDriver is 1 and half
                    // otherwise, using a right shift that rounds down. For example, 1000 loses 250
                    // or 500. raceCounters[15] drops by the same amount and raceCounters[16] counts how many
                    // times this happened.
                    if (selectedDriver == 1) {
                        loss = prizeMoney >> 2;
                    } else {
                        loss = prizeMoney >> 1;
                    }
                    prizeMoney -= loss;
                    raceCounters[15] -= loss;
                    raceCounters[16]++;
                }
                break;

            case 6:
                if (raceType == 2) {
                    lapScore++;
                }
                addReward(true, 9, 20, 400000, 1, 2, true);
                break;

            case 4:
                addReward(true, 5, 5, 20000, 3, 4, true);
                break;

            case 19:
                addReward(false, 0, 0, 220000, 14, -1, false);
                queuePopup(16, false);
                break;

            case 20:
                addReward(false, 0, 0, 500000, 14, -1, false);
                queuePopup(16, false);
                break;

            case 18:
                addReward(false, 3, 2, 5000, 9, 11, true);
                break;

            case 17:
                addReward(false, 3, 3, 15000, 12, 13, false);
                break;

            case 16:
                addReward(false, 1, 2, 1000, 14, -1, false);
                break;

            case 15:
                addReward(false, 3, 3, 8000, 7, 8, false);
                break;

            case 14:
                addReward(false, 2, 2, 3000, 5, 6, false);
                break;

            case 7:
                addReward(true, 3, 15, 120000, 1, 2, true);
                break;
            case 1:
                addReward
                        (player.playerSide > 0 &&
                                        rivalCar.playerSide > 0,
                                5, 5, 10000, 3, 4, true);
                break;
        }
    }

    /**
     * Empties both popup slots and points the write head back at slot 0.
     */
    static void resetPopups() {
        popupHead = 0;
        for (int i = 0; i < 2; i++) {
            popupGroups[i] = 0;
            popupTimers[i] = 0;
            popupFlags[i] = false;
        }

    }

    /**
     * Fills the slot at popupHead with popup group popup + 34 for 6144 time units, which is 1.5
     * seconds. If that slot is still counting down, the request is dropped, so at most two popups
     * are visible at once.
     */
    static void queuePopup(int popup, boolean withBonus) {
        if (popupTimers[popupHead] > 0) {
            return;
        }
        // The other slot is shortened so that the new entry takes over quickly.
        int other = popupHead - 1 >= 0 ? popupHead - 1 : 1;
        // 3072 is half the lifetime, so an older popup that is still shown jumps to its second
        // half and rises out of the way.
        if (popupTimers[other] > 3072) {
            popupTimers[other] = 3072;
        }
        popupGroups[popupHead] = popup + 34;
        popupTimers[popupHead] = 6144;
        popupFlags[popupHead] = withBonus;
        // The head alternates between slots 0 and 1.
        popupHead++;
        if (popupHead == 2) {
            popupHead = 0;
        }
    }

    /**
     * Draws every live popup at (x, y) and advances its timer. Because the timer is reduced here,
     * popups age only while this method is called each frame.
     */
    static void drawPopups(int x, int y) {
        for (int k = 0; k < 2; k++) {
            if (popupTimers[k] > 0) {
                // Entries rise by up to 40 pixels over their lifetime.
                int rise = (6144 - popupTimers[k]) * 40 / 6144;
                // A flagged entry first gets popup group 51 drawn beneath it at the same spot.
                if (popupFlags[k]) {
                    digitFont.drawGroup(graphics, 51, x, y - rise, 0);
                }
                digitFont.drawGroup(graphics, popupGroups[k], x, y - rise, 0);
                // The slot timer falls by the time that passed this frame.
                popupTimers[k] -= frameDeltaFixed;
            }
        }

    }

    /**
     * Works out which level thresholds the latest earnings crossed and fills raceCounters[19] to
     * raceCounters[22] and the new-item flags for the summary screen. It must run after awardScore,
     * because everything else depends on the updated money.
     */
    static void checkQualification() {
        awardScore();
        playerLevel = levelFor(money);
        // previousLevel is the level money gave before this race's earnings (raceCounters[17]) were added.
        int previousLevel = levelFor(money - raceCounters[17]);
        raceCounters[20] = 0;
        raceCounters[19] = 0;
        raceCounters[21] = 0;
        raceCounters[22] = 0;
        // The new-item flags are cleared so that only items unlocked by this race are marked.
        for (int i = 0; i < collected.length; i++) {
            collected[i] = false;
        }

        for (int j = 0; j < unlockedBadges.length; j++) {
            unlockedBadges[j] = false;
        }

        for (int k = 0; k < unlockedItems.length; k++) {
            unlockedItems[k] = false;
        }

        int prevRow = playerLevel;
        int originalMoney = money;
        newestTrack = -1;
        // For each of the 7 tracks, checks meetsBaseTrackCost with the earlier money and then with
        // the current money. The method reads the global money and playerLevel, so both are
        // rewritten temporarily and restored each time. newestTrack ends as the highest track that
        // only the new earnings made affordable, or -1.
        for (int track = 0; track < 7; track++) {
            money -= raceCounters[17];
            playerLevel = levelFor(money);
            boolean wasAffordable = meetsBaseTrackCost(track);
            money = originalMoney;
            playerLevel = prevRow;
            boolean isAffordable = meetsBaseTrackCost(track);
            if (!wasAffordable && isAffordable) {
                newestTrack = track;
            }
        }

        money = originalMoney;
        playerLevel = prevRow;
        // Walks each level crossed, from previousLevel+1 to playerLevel inclusive. For example, going
        // from level 2 to level 4 checks levels 3 and 4. If the level did not change, the loop
        // does not run and all counts stay zero.
        for (int level = previousLevel + 1; level <= playerLevel; level++) {
            for (int car = 0; car < carInfo.length; car++) {
                if (carInfo[car][6] == level) {
                    raceCounters[20]++;
                }
            }

            for (int track = 0; track < trackConfigs.length; track++) {
                for (int variant = 0; variant < trackConfigs[track].length; variant++) {
                    if (trackConfigs[track][variant][7] == level) {
                        raceCounters[19]++;
                        // Column 5 of a car row gives its index into collected, and column 7
                        // gives the level that unlocks it.
                        collected[trackConfigs[track][variant][5]] = true;
                    }
                }

            }

            for (int entry = 0; entry < 3; entry++) {
                if (driverInfo[entry][3] == level) {
                    raceCounters[22]++;
                    unlockedBadges[entry] = true;
                }
            }

            // Upgrade group 0 is skipped and so are null groups. A group is flagged once, but
            // raceCounters[21] counts every one of its entries that matches.
            for (int part = 1; part < partLevels.length; part++) {
                if (partLevels[part] != null) {
                    for (int option = 0; option < partLevels[part].length; option++) {
                        if (partLevels[part][option][1] == level) {
                            raceCounters[21]++;
                            unlockedItems[part] = true;
                        }
                    }

                }
            }

        }

        // At most two summary rows are listed: new cars, and then either new menu items or new
        // upgrades, with menu items taking precedence.
        summaryRowCount = 0;
        if (raceCounters[19] > 0) {
            summaryRows[summaryRowCount++] = 19;
        }
        if (raceCounters[22] > 0) {
            summaryRows[summaryRowCount++] = 22;
        } else if (raceCounters[21] > 0) {
            summaryRows[summaryRowCount++] = 21;
        }
        // The unlock results are saved straight away.
        syncSaveRecord(true);
    }

    /**
     * Prepares the unlock summary screen. It sets up the cell layout, starts the particle band
     * below the header for 22528 units (5.5 seconds), resets the tally timers, and chooses which
     * menu will follow (nextState).
     */
    static void initSummary() {
        // One summary row holds a text line plus a 35-group cell, with two line spacings of
        // padding.
        rowHeight = bigFont.getFrameHeight(35) + mainFont.getFirstFrameHeight() + 2 * mainFont.getLineSpacing();
        headerHeight = bigFont.getScaledHeight(0);
        int bottom = screenHeight - bottomMargin - headerHeight;
        initParticles(headerHeight, bottom, 22528);
        cellWidth = bigFont.getFrameWidth(35);
        cellHeight = bigFont.getFrameHeight(35);
        cellGap = 5;
        statePhase = 0;
        phaseTime = 0L;
        elapsedSec = 0;
        lastSec = -1;
        leftSoftKey = 1;
        rightSoftKey = -1;
        boolean allRanked = true;
        boolean allFirst = true;
        // allRanked is true when no entry of eventMedals is zero. allFirst is true when every entry is
        // exactly 1. An empty eventMedals leaves both true.
        for (int i = 0; i < eventMedals.length; i++) {
            allRanked = allRanked && eventMedals[i] != 0;
            allFirst = allFirst && eventMedals[i] == 1;
        }

        // allFirstAtTopLevel also requires playerLevel to be at the last index of levelMoney, which is 30.
        boolean allFirstAtTopLevel = allFirst && playerLevel >= levelMoney.length - 1;
        if (quickRace) {
            nextState = 7;
        } else {
            nextState = 12;
        }
        // endingsShown is a bit mask. Bit 2 makes mode 32 appear once, and setting
        // both bits also stops mode 31 from appearing afterwards. Bit 1 makes mode 31 appear once.
        // If allFirstAtTopLevel holds but bit 2 is already set, the mode-31 branch is not tried.
        if (allFirstAtTopLevel) {
            if ((endingsShown & 2) == 0) {
                nextState = 32;
                endingsShown |= 3;
            }
        } else if (allRanked && (endingsShown & 1) == 0) {
            nextState = 31;
            endingsShown |= 1;
        }
    }

    /**
     * Advances the summary screen once per frame. Strip 0 reveals one tally row per second and
     * plays a count-up. A key matching mask 0xC020 (or the timeout) switches to strip 1. In strip
     * 1, such a key leaves for the menu chosen in initSummary.
     */
    public static void updateSummary() {
        updateParticles(frameDeltaFixed);
        if (statePhase == 0) {
            phaseTime += frameDeltaFixed;
            elapsedSec = (int) phaseTime / 4096;
            // Strip 0 ends when a masked key is pressed or two seconds after the last row appears.
            if ((keysPressed & 0xC020) != 0 || elapsedSec >= tallyRows.length + 2) {
                if ((keysPressed & 0xC020) != 0 && !isSoundPlaying()) {
                    playMidi(10, 1);
                }
                // clearFlag makes paintSummary rebuild the static buffer for the new strip.
                clearFlag = true;
                statePhase = 1;
                phaseTime = 0L;
                elapsedSec = 0;
                lastSec = -1;
            }
            // Each newly revealed row starts a 2048-unit, half-second count-up.
            if (elapsedSec != lastSec && elapsedSec < tallyRows.length) {
                countUpTimer = 2048;
                lastSec = elapsedSec;
            }
            countUpTimer -= frameDeltaFixed;
            if (countUpTimer < 0) {
                countUpTimer = 0;
            }
        } else if (statePhase == 1 && (keysPressed & 0xC020) != 0) {
            openMenu(nextState, 0);
            // Only modes 12, 31 and 32 change music and start a next stage here. Mode 7 just opens
            // its menu.
            if (nextState == 12) {
                closePlayer();
                playMidi(0, 1);
                initTrackSelect();
            } else if (nextState == 31 || nextState == 32) {
                closePlayer();
                playMidi(10, 1);
                initEnding();
            }
        }
    }

    /**
     * Draws the summary. Static content is rebuilt into bufferGraphics only when clearFlag is set.
     * The background, overlay, the revealed tally rows or row gauges, and the particles are drawn
     * onto graphics every frame.
     */
    public static void paintSummary() {
        headerHeight = bigFont.getScaledHeight(0);
        baseY = screenHeight - bottomMargin - headerHeight;
        if (clearFlag) {
            clearFlag = false;
            if (statePhase == 0) {
                drawTitleCard(bufferGraphics, 115);
                // Clipping the toggle menu to the content band keeps it off the header and footer,
                // and the full clip is restored right after.
                bufferGraphics.setClip(0, headerHeight, screenWidth, baseY - headerHeight);
                drawToggleMenu(bufferGraphics, headerHeight, true, true);
                bufferGraphics.setClip(0, 0, screenWidth, screenHeight);
            } else {
                drawTitleCard(bufferGraphics, 115);
                bufferGraphics.setClip(0, headerHeight, screenWidth, baseY - headerHeight);
                drawToggleMenu(bufferGraphics, headerHeight, true, true);
                bufferGraphics.setClip(0, 0, screenWidth, screenHeight);
                int earningsY;
                // With nothing unlocked, message 131 is centred lower down. Otherwise message 126
                // sits at the top so that the rows fit. Either way, the earnings line is placed
                // relative to the chosen position.
                if (raceCounters[19] <= 0 && raceCounters[21] <= 0 && raceCounters[22] <= 0) {
                    mainFont.setPalette(0);
                    mainFont.drawOption(bufferGraphics, 131, screenWidth >> 1, headerHeight + scaleY(65), 17, 0xffffff, languageIndex == 0);
                    earningsY = baseY + scaleY(-45);
                } else {
                    mainFont.setPalette(0);
                    mainFont.drawOption(bufferGraphics, 126, screenWidth >> 1, headerHeight + scaleY(4), 17, 0xffffff, languageIndex == 0);
                    earningsY = baseY + scaleY(-15);
                }
                mainFont.setPalette(0);
                mainFont.drawOption(bufferGraphics, 125, screenWidth >> 1, earningsY, 24, 0xffffff, languageIndex == 0);
                int earnings = raceCounters[17];
                mainFont.setPalette(1);
                mainFont.drawStringOption(bufferGraphics, earnings + getText(80), screenWidth >> 1, earningsY, 20, 0xffffff, true);
                for (int row = 0; row < summaryRowCount; row++) {
                    int rowId = summaryRows[row];
                    int rowY = headerHeight + scaleY(18) + row * rowHeight;
                    // Text ids 127, 129 and 130 label rows 19, 21 and 22.
                    mainFont.drawText(127 + (rowId - 19));
                    // The width is read from ScrollLayer.maxLineWidth right after each measuring
                    // call, so the label width has to be saved before measureText replaces it with
                    // the width of the number.
                    int labelWidth = ScrollLayer.maxLineWidth + mainFont.getSpaceAdvance();
                    try {
                        mainFont.measureText(("" + raceCounters[rowId]).getBytes("UTF-8"));
                    } catch (Exception ignored) {
                    }
                    // The row (icon, number, space, label) is centred. rowX keeps its left edge so
                    // that strip 1 can draw the gauge there every frame without measuring again.
                    int totalWidth = labelWidth + (ScrollLayer.maxLineWidth + badgeFont.getFrameWidth(4));
                    int startX = (screenWidth - totalWidth) / 2;
                    rowX[row] = startX + 2;
                    int numberX = startX + badgeFont.getFrameWidth(4);
                    mainFont.setPalette(0);
                    mainFont.drawStringOption(bufferGraphics, "" + raceCounters[rowId], numberX, rowY, 20, 0xffffff, languageIndex == 0);
                    // Here maxLineWidth holds the number's width, so the label starts just after
                    // the number.
                    mainFont.drawOption(bufferGraphics, 127 + (rowId - 19), numberX + ScrollLayer.maxLineWidth + mainFont.getSpaceAdvance(), rowY, 20, 0xffffff, languageIndex == 0);
                    int spacing = mainFont.getLineSpacing();
                    if (sizeClass == 0) {
                        spacing = 2;
                    }
                    int cellY = rowY + (mainFont.getFirstFrameHeight() + spacing);
                    switch (rowId) {
                        default:
                            break;

                        case 19:
                            // Centres the new-car cells. The total is n*(cellWidth+cellGap) -
                            // cellGap. For example, two 30-pixel cells with a gap of 5 need 65
                            // pixels, starting at (240-65)/2 = 87 on a 240-pixel screen.
                            int cellsWidth = 0;
                            for (int i = 0; i < collected.length; i++) {
                                if (collected[i]) {
                                    cellsWidth += cellWidth + cellGap;
                                }
                            }

                            cellsWidth -= cellGap;
                            int carX = (screenWidth - cellsWidth) / 2;
                            for (int i = 0; i < collected.length; i++) {
                                if (collected[i]) {
                                    // Column 2 of raceTypeInfo is the race type's picture, and group 35 is
                                    // drawn over it as the cell frame.
                                    bigFont.drawGroup(bufferGraphics, raceTypeInfo[i][2], carX, cellY, 0);
                                    bigFont.drawGroup(bufferGraphics, 35, carX, cellY, 0);
                                    carX += cellWidth + cellGap;
                                }
                            }

                            break;

                        case 22:
                            cellsWidth = 0;
                            for (int i = 0; i < unlockedBadges.length; i++) {
                                if (unlockedBadges[i]) {
                                    cellsWidth += cellWidth + cellGap;
                                }
                            }

                            cellsWidth -= cellGap;
                            int badgeX = (screenWidth - cellsWidth) / 2;
                            for (int i = 0; i < unlockedBadges.length; i++) {
                                if (unlockedBadges[i]) {
                                    // Each preview is clipped to the cell's inner area, inset by 2
                                    // pixels, on a black fill. The clip is then restored before
                                    // the frame is drawn.
                                    bufferGraphics.setClip(badgeX + 2, cellY + 2, cellWidth - 4, cellHeight - 4);
                                    bufferGraphics.setColor(0);
                                    bufferGraphics.fillRect(badgeX + 2, cellY + 2, cellWidth - 4, cellHeight - 4);
                                    portraits[i].drawPart(bufferGraphics, 0, 0, badgeX - 8, cellY - 3, 0);
                                    portraits[i].drawPart(bufferGraphics, 0, 1, badgeX - 8, cellY - 3, 0);
                                    bufferGraphics.setClip(0, 0, screenWidth, screenHeight);
                                    bigFont.drawGroup(bufferGraphics, 35, badgeX, cellY, 0);
                                    badgeX += cellWidth + cellGap;
                                }
                            }

                            break;

                        case 21:
                            // Shrinks the gap between icons until the row fits the screen.
                            int gap = 12;
                            int rowWidth;
                            do {
                                gap -= 2;
                                int width = 0;
                                for (int i = 0; i < unlockedItems.length; i++) {
                                    if (unlockedItems[i]) {
                                        width += cardFont.getFrameWidth(9 + i) + gap;
                                    }
                                }
                                rowWidth = width - gap;
                            } while (rowWidth >= screenWidth - 2 * gap && gap > 0);
                            int rowStartX = (screenWidth - rowWidth) / 2;
                            // A row that is wider than the screen is left-aligned at x = 2 instead
                            // of being centred off-screen.
                            if (rowStartX <= 2) {
                                rowStartX = 2;
                            }
                            int edgeMargin = 0;
                            if (sizeClass == 0) {
                                edgeMargin = 10;
                            }
                            int firstIconX = rowStartX - cardFont.getPartDx(9, 1);
                            int iconY = cellY - cardFont.getPartDy(9, 0);
                            int iconX = firstIconX + edgeMargin / 2;
                            // Upgrade icons are drawn only if there is room for the icon and two
                            // text lines above the HUD frame.
                            if (iconY + cardFont.getFrameHeight(9) / 2 + 2 * mainFont.getFirstFrameHeight() + 2 * (sizeClass == 0 ? 2 : mainFont.getLineSpacing()) < screenHeight - cornerSprites.getFrameHeight(1)) {
                                for (int i = 0; i < unlockedItems.length; i++) {
                                    if (unlockedItems[i]) {
                                        // In this mode an icon that would cross the right edge is
                                        // not drawn. In the other branch the row stops after the
                                        // icon that passes screenWidth - edgeMargin, so that icon is still
                                        // drawn.
                                        if (platformId == 1 && sizeClass == 1) {
                                            int iconWidth = cardFont.getFrameWidth(9 + i);
                                            if (iconX + iconWidth >= screenWidth) {
                                                break;
                                            }
                                            cardFont.drawGroup(bufferGraphics, 9 + i, iconX, iconY, 0);
                                            iconX += iconWidth + gap;
                                        } else {
                                            cardFont.drawGroup(bufferGraphics, 9 + i, iconX, iconY, 0);
                                            iconX += cardFont.getFrameWidth(9 + i) + gap;
                                            if (iconX >= screenWidth - edgeMargin) {
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                            break;
                    }
                }
            }
        }
        drawBackground();
        drawMenuOverlay();
        int drawn = 0;
        if (statePhase == 0) {
            // Rows are shown up to the current second. drawn counts the rows actually drawn, so the
            // row skipped when raceType is 3 leaves no gap.
            for (int row = 0; row <= elapsedSec && row < tallyRows.length; row++) {
                if (raceType == 3 && tallyRows[row][0] == 123) {
                    continue;
                }
                mainFont.setPalette(0);
                mainFont.drawOption(graphics, tallyRows[row][0], 10, 21 + drawn * scaleY(17), 20, 0xffffff, languageIndex == 0);
                // tallyRows column 1 names a raceCounters entry shown as an extra count after text 84. -1
                // hides it.
                if (tallyRows[row][1] > 0) {
                    int countX = 10 + ScrollLayer.maxLineWidth + (mainFont.getSpaceAdvance() >> 1);
                    if (languageIndex != 0) {
                        countX = 50;
                    }
                    mainFont.setPalette(1);
                    mainFont.drawOption(graphics, 84, countX, 21 + drawn * scaleY(17), 20, 0xffffff, languageIndex == 0);
                    if (languageIndex == 0) {
                        countX += ScrollLayer.maxLineWidth;
                    } else {
                        countX += 15;
                    }
                    mainFont.drawStringOption(graphics, "" + raceCounters[tallyRows[row][1]], countX, 21 + drawn * scaleY(17), 20, 0xffffff, languageIndex == 0);
                }
                // The newest row counts up while its timer runs.
                int value = row != elapsedSec ? raceCounters[tallyRows[row][2]] : countUpTimer <= 0 ? raceCounters[tallyRows[row][2]] : (2048 - countUpTimer) * raceCounters[tallyRows[row][2]] / 2048;
                mainFont.setPalette(1);
                if (languageIndex == 0) {
                    // labelX is set only for layout modes 0 and 1. Any other mode reuses the last
                    // value.
                    labelX = screenWidth - 10;
                } else if (languageIndex == 1) {
                    labelX = (screenWidth - 10) - 35;
                }
                mainFont.drawStringOption(graphics, value + getText(80), labelX, 21 + drawn * scaleY(17), 24, 0xffffff, true);
                drawn++;
            }

        } else if (statePhase == 1) {
            for (int row = 0; row < summaryRowCount; row++) {
                int rowY = headerHeight + scaleY(18) + row * rowHeight;
                int gaugeX = rowX[row];
                drawLeftGauge(gaugeX, rowY);
            }
        }
        drawParticles(graphics);
    }

    /**
     * Sets the vertical band (top, bottom) and how long new particles may spawn (duration). Every
     * particle is parked at the bottom edge, which marks it inactive.
     */
    static void initParticles(int top, int bottom, int duration) {
        spawnIndex = 0;
        spawnTimer = 0;
        effectTimer = duration;
        effectTop = top;
        effectBottom = bottom;
        // effectSlope is the fall speed in pixels per time unit, in fixed point. 0x5000 is five
        // seconds, so a particle drifts the full band height in five seconds on top of its swing.
        effectSlope = ((effectBottom - effectTop) << 12) / 0x5000;
        for (int i = 0; i < 26; i++) {
            particleY[i] = effectBottom;
        }

    }

    /**
     * Spawns at most one particle per 819 units (about 0.2 s) while effectTimer lasts, reusing
     * slots in turn. A slot is reused only once its particle has reached the bottom.
     */
    static void updateParticles(int elapsed) {
        if (effectTimer > 0) {
            spawnTimer -= elapsed;
            effectTimer -= elapsed;
            if (spawnTimer <= 0 && particleY[spawnIndex] >= effectBottom) {
                particleX[spawnIndex] = TrigMath.randomRange(0, screenWidth);
                particleY[spawnIndex] = effectTop;
                particleAge[spawnIndex] = 0;
                spawnTimer = 819;
                spawnIndex = (spawnIndex + 1) % 26;
            }
        }
        for (int j = 0; j < 26; j++) {
            if (particleY[j] < effectBottom) {
                // When a swing finishes, its end offset and fall are folded into the base position
                // and a new swing is chosen. The new swing lasts between 1 and 3 seconds, with a
                // horizontal span made even by clearing the low bit.
                particleAge[j] += elapsed;
                if (particleAge[j] > particleLife[j]) {
                    particleX[j] += particleVx[j];
                    particleY[j] += (effectSlope * particleLife[j]) >> 12;
                    particleLife[j] = TrigMath.randomRange(4096, 12288);
                    particleAge[j] = 0;
                    particleVx[j] = TrigMath.randomRange(screenWidth / 10, screenWidth >> 1);
                    particleVx[j] &= 0xfffffffe;
                    particleVy[j] = TrigMath.randomRange(screenHeight / 15, screenHeight / 7);
                    // Particles in the right half swing left, so the drift heads back toward the
                    // middle.
                    if (particleX[j] > screenWidth >> 1) {
                        particleVx[j] *= -1;
                    }
                }
            }
        }

    }

    /**
     * Draws active particles, clipped to the effect band on graphics.
     */
    static void drawParticles(Graphics graphics) {
        graphics.setClip(0, effectTop, screenWidth, effectBottom - effectTop);
        for (int i = 0; i < 26; i++) {
            if (particleY[i] < effectBottom) {
                // progress runs from 0 to 4096 over the swing, and angle is half of it, which is passed as
                // the angle to TrigMath.
                int progress = (particleAge[i] << 12) / particleLife[i];
                int angle = progress * 2048;
                angle >>= 12;
                // The x position eases by ((4096 - cos(angle))/2)*vx in fixed point. The y position
                // adds sin(angle)*|vy| plus the steady fall effectSlope*age.
                int x = particleX[i] + (((4096 - TrigMath.cos(angle)) >> 1) * particleVx[i] >> 12);
                int y = particleY[i] + (TrigMath.sin(angle) * (particleVy[i] >= 0 ? particleVy[i] : -particleVy[i]) >> 12) + ((effectSlope * particleAge[i]) >> 12);
                int frameValue = particleAge[i];
                // The value passed with the life runs up with age for particles moving left and
                // down for particles moving right.
                if (particleVx[i] > 0) {
                    frameValue = particleLife[i] - particleAge[i];
                }
                drawLabelFitted(cursorSprite, 0, x, y, 0, frameValue, particleLife[i]);
            }
        }

    }

    /**
     * A car is new when it is available and bit car of seenCars is clear. Both sides are
     * always evaluated because of the non-short-circuit &.
     */
    static boolean isNewCar(int car) {
        return meetsCourseCost(car) & (seenCars >> car & 1) == 0;
    }

    // Returns the first car from 3 to 11 that is available and not yet shown, or -1.
    static int findNewCar() {
        int found = -1;
        for (int i = 3; i < 12; i++) {
            if (isNewCar(i)) {
                found = i;
                break;
            }
        }
        return found;
    }

    /**
     * Shows the first new car, marks it seen, lays out a view below its header, and loads its
     * model and detail actors.
     */
    static void showNewCar() {
        activeCar = findNewCar();
        seenCars |= 1 << activeCar;
        headerHeight = bigFont.getScaledHeight(0);
        baseY = screenHeight - bottomMargin - headerHeight;
        detailFont.setLineSpacing(2 * detailFont.getLineSpacing());
        sceneWidth = screenWidth;
        sceneX = 0;
        // The view starts below the header sprite plus two small-font lines and four spacings, and
        // fills the content band down to baseY.
        sceneY = headerHeight + 2 * detailFont.getFirstFrameHeight() + 4 * detailFont.getLineSpacing() + buttonFont.getFrameHeight(carInfo[activeCar][0]);
        sceneHeight = baseY - sceneY;
        setViewport(sceneWidth, sceneHeight);
        // sceneAngle starts at -440 and selection is reset, so the entry begins off its resting
        // position.
        sceneAngle = -440;
        rightSoftKey = -1;
        leftSoftKey = 1;
        cameraDist = carInfo[activeCar][3] == 1 ? 710 : 900;
        carShadow = carInfo[activeCar][3] == 1 ? bigShadowMesh : shadowMesh;
        // The size ratios compare the entry's actor type with the chosen reference actor's type,
        // for width and height separately.
        shadowScaleX = (float) MeshModel.extentX[carBodies[activeCar].meshIndex] / MeshModel.extentX[carShadow.meshIndex];
        shadowScaleY = (float) MeshModel.extentZ[carBodies[activeCar].meshIndex] / MeshModel.extentZ[carShadow.meshIndex];
        if (!GameConfig.paletteEffects && !GameConfig.extraEffects) {
            applyModel(activeCar, 0, false);
            setWheelFrame(activeCar, 0, false);
        } else {
            applyModel(activeCar, 0, true);
            setWheelFrame(activeCar, 0, true);
        }
        fadeIn = 0;
        if (GameConfig.paletteEffects) {
            // Each sprite gets a writable copy of its active palette; the original is kept.
            ScrollLayer modelSprite = carBodies[activeCar].texSlot.sprite;
            TextureSlot modelInstance = carBodies[activeCar].texSlot;
            // Work palettes replace the live palette slot and the originals are kept in fields, so
            // fadeIn can blend into the work copies. Palette 0 of each sprite is kept as a
            // base.
            bodyPaletteSaved = modelSprite.palettes[modelInstance.frame];
            bodyPaletteBlend = new int[bodyPaletteSaved.length];
            modelSprite.palettes[modelInstance.frame] = bodyPaletteBlend;
            bodyPaletteTarget = modelSprite.palettes[0];
            ScrollLayer detailSprite = carWheels[activeCar].texSlot.sprite;
            TextureSlot detailInstance = carWheels[activeCar].texSlot;
            wheelPaletteSaved = detailSprite.palettes[detailInstance.frame];
            wheelPaletteBlend = new int[wheelPaletteSaved.length];
            detailSprite.palettes[detailInstance.frame] = wheelPaletteBlend;
            wheelPaletteTarget = detailSprite.palettes[0];
        }
    }


	/*
	 * Keeps the game's shared state in static fields on a Canvas and drives several screens from them:
	 * a car preview that fades in a car's palette or texture frames, an options menu with a layout
	 * picker, a sliding banner that shows betAmounts[bannerAmountIndex], and the in-race camera. Each screen
	 * has an update method that reads the keysPressed bit mask once per tick and a draw method that
	 * paints either through bufferGraphics or straight to graphics. syncSaveRecord packs most progress
	 * fields into one fixed-layout record, and resetGameData restores their defaults. The camera
	 * methods share camYaw, camX/camY/camZ, camDist and the settleTicks countdown, so one of them must
	 * run every frame for their per-call easing to advance.
	 */

	/**
	 * Undoes the preview fade for activeCar. The original palettes are written back into the sheet
	 * slots before the fields holding them are nulled, so the order of each pair of lines matters.
	 * Both meshes are then rebuilt at 0, so the car is drawn from the restored palette.
	 */
	static void releaseCarResources() {
		if (GameConfig.paletteFade) {
			carBodies[activeCar].texSlot.sprite.palettes[carBodies[activeCar].texSlot.frame] = bodyPaletteSaved;
			bodyPaletteTarget =  (bodyPaletteBlend =  (bodyPaletteSaved = null));
			carWheels[activeCar].texSlot.sprite.palettes[carWheels[activeCar].texSlot.frame] = wheelPaletteSaved;
			wheelPaletteTarget =  (wheelPaletteBlend =  (wheelPaletteSaved = null));
			carBodies[activeCar].texSlot.setFrame(0);
			carWheels[activeCar].texSlot.setFrame(0);
		}
		if (GameConfig.frameFade) {
			carBodies[activeCar].texSlot.setFrame(0);
			carWheels[activeCar].texSlot.setFrame(0);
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
		// On a 0xc020 key a won race with no new entry, or a lost race, leaves through
		// screen 26 and releases the fade buffers. A new entry goes to screen 27, shows it
		// and writes the record at once.
		if ((keysPressed & 0xc020) != 0) {
			if (raceWon) {
				if (findNewCar() == -1) {
					setGameState(26);
					releaseCarResources();
					initSummary();
				} else {
					setGameState(27);
					showNewCar();
					syncSaveRecord(true);
				}
			} else {
				setGameState(26);
				releaseCarResources();
				initSummary();
			}
		} else {
			// Eight ticks of weight fadeIn/8 take both palettes fully from bodyPaletteSaved/wheelPaletteSaved to
			// bodyPaletteTarget/wheelPaletteTarget, and the textures are rebuilt each tick.
			if (GameConfig.paletteFade && fadeIn < 8) {
				fadeIn++;
				blendColors(bodyPaletteBlend, bodyPaletteSaved, bodyPaletteTarget, fadeIn, 3);
				blendColors(wheelPaletteBlend, wheelPaletteSaved, wheelPaletteTarget, fadeIn, 3);
				applyModel(activeCar, 0, true);
				setWheelFrame(activeCar, 0, true);
			}
			if (GameConfig.frameFade) {
				ScrollLayer sheet = carBodies[activeCar].texSlot.sprite;
				// advances one fade frame every other tick
				if ((tickCount & 1L) == 1L && fadeIn < sheet.getFrameCount()) {
					// The frame is rendered into the shared bodyTexture, which then becomes both the
					// texture image and the mesh's image. At the final frame the detail texture is
					// switched with false.
					carBodies[activeCar].texSlot.drawSlotTo(bodyTexture, fadeIn, 0, false);
					carBodies[activeCar].texSlot.texture.setImage(bodyTexture);
					carBodies[activeCar].texSlot.image = bodyTexture;
					fadeIn++;
					if (fadeIn == sheet.getFrameCount()) {
						setWheelFrame(activeCar, 0, false);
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
		if (GameConfig.directRender) {
			target = graphics;
			clearFlag = true;
		}
		if (clearFlag) {
			clearFlag = false;
			drawTitleCard(target, 132);
			detailFont.setPalette(0);
			int lineStep = detailFont.getFirstFrameHeight() + detailFont.getLineSpacing();
			int top = headerHeight + detailFont.getLineSpacing();
			// The title frame is centred at top and lifted by its own frame offset. The two
			// description lines follow below it, one lineStep apart.
			buttonFont.drawGroup(target, carInfo[activeCar][0], screenWidth >> 1,
					top - buttonFont.getPartDy(carInfo[activeCar][0], 0), 0);
			int textY = top + (buttonFont.getFrameHeight(carInfo[activeCar][0]) + detailFont.getLineSpacing());
			detailFont.drawOption(target, carInfo[activeCar][1], screenWidth >> 1, textY, 17,
					16777215, languageIndex == 0);
			detailFont.drawOption(target, carInfo[activeCar][2], screenWidth >> 1, textY + lineStep, 17,
					16777215, languageIndex == 0);
			detailFont.resetLineSpacing();
			if (!GameConfig.directRender) {
				render3D(target, sceneX, sceneY, sceneWidth, sceneHeight, cameraDist, -110, sceneAngle, 0, true,
						false, true);
			}
			drawSoftKeys(target);
		}
		if (!GameConfig.directRender) {
			drawBackground();
		}
		// The panel is painted onto the live screen on every call, after the buffer blit, so it
		// stays on top of the cached background.
		render3D(graphics, sceneX, sceneY, sceneWidth, sceneHeight, cameraDist, -110, sceneAngle, 0,
				GameConfig.directRender, true, true);
	}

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
				buffer[1] = (byte) languageIndex;
				buffer[2] = (byte) (metricFlag ? 1 : 0);
				buffer[3] = (byte) (soundEnabled ? 1 : 0);
				buffer[4] = (byte) endingsShown;
				buffer[5] = (byte) (selectedTrack >>> 24);
				buffer[6] = (byte) (selectedTrack >>> 16);
				buffer[7] = (byte) (selectedTrack >>> 8);
				buffer[8] = (byte) selectedTrack;
				buffer[9] = (byte) (selectedEvent >>> 24);
				buffer[10] = (byte) (selectedEvent >>> 16);
				buffer[11] = (byte) (selectedEvent >>> 8);
				buffer[12] = (byte) selectedEvent;
				buffer[13] = (byte) (activeCar >>> 24);
				buffer[14] = (byte) (activeCar >>> 16);
				buffer[15] = (byte) (activeCar >>> 8);
				buffer[16] = (byte) activeCar;
				for (int slot = 0; slot < 12; slot++) {
					System.arraycopy(carStats[slot], 0, buffer, 17 + slot * 17,
							17);
				}
				for (int slot = 0; slot < 17; slot++) {
					buffer[221 + (slot << 1)] = (byte) (boughtLevels[slot] >>> 8);
					buffer[221 + (slot << 1) + 1] = (byte) boughtLevels[slot];
				}
				buffer[255] = (byte) (selectedDriver >>> 24);
				buffer[256] = (byte) (selectedDriver >>> 16);
				buffer[257] = (byte) (selectedDriver >>> 8);
				buffer[258] = (byte) selectedDriver;
				System.arraycopy(eventsWon, 0, buffer, 259, 7);
				buffer[266] = (byte) (seenCars >>> 8);
				buffer[267] = (byte) seenCars;
				buffer[268] = (byte) (seenDrivers >>> 8);
				buffer[269] = (byte) seenDrivers;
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
				System.arraycopy(eventMedals, 0, buffer, 386, 28);
				buffer[414] = (byte) (tutorialDone ? 1 : 0);
				buffer[415] = (byte) raceMusic;
				buffer[416] = (byte) newestTrack;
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
					// Bytes read back sign-extended, so a stored languageIndex or newestTrack of -1
					// (0xff) loads as -1.
					languageIndex = buffer[1];
					metricFlag = buffer[2] != 0;
					soundEnabled = buffer[3] != 0;
					endingsShown = buffer[4];
					selectedTrack = (buffer[5] & 0xff) << 24
							| (buffer[6] & 0xff) << 16
							| (buffer[7] & 0xff) << 8 | buffer[8] & 0xff;
					selectedEvent = (buffer[9] & 0xff) << 24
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
						boughtLevels[slot] = (short) ((buffer[221 + (slot << 1)] & 0xff) << 8 | buffer[221 + (slot << 1) + 1]
								& 0xff);
					}
					selectedDriver = (buffer[255] & 0xff) << 24
							| (buffer[256] & 0xff) << 16
							| (buffer[257] & 0xff) << 8 | buffer[258] & 0xff;
					System.arraycopy(buffer, 259, eventsWon, 0, 7);
					seenCars = (short) ((buffer[266] & 0xff) << 8 | buffer[267] & 0xff);
					seenDrivers = (short) ((buffer[268] & 0xff) << 8 | buffer[269] & 0xff);
					money = (buffer[270] & 0xff) << 24
							| (buffer[271] & 0xff) << 16
							| (buffer[272] & 0xff) << 8 | buffer[273] & 0xff;
					// playerLevel is not stored in the record; it is derived again from the loaded
					// money.
					playerLevel = levelFor(money);
					for (int slot = 0; slot < 28; slot++) {
						bestScores[slot] = (buffer[274 + (slot << 2)] & 0xff) << 24
								| (buffer[274 + (slot << 2) + 1] & 0xff) << 16
								| (buffer[274 + (slot << 2) + 2] & 0xff) << 8
								| buffer[274 + (slot << 2) + 3] & 0xff;
					}
					System.arraycopy(buffer, 386, eventMedals, 0, 28);
					tutorialDone = buffer[414] != 0;
					raceMusic = buffer[415];
					newestTrack = buffer[416];
					return true;
				} catch (InvalidRecordIDException ignored) {
					recordEnumeration.reset();
					return false;
				}
			}
		} catch (RecordStoreException ignored) {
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
				} catch (RecordStoreException ignored) {
				}
				recordStore = null;
			}
			System.gc();
			saving = false;
		}
		return true;
	}

	/**
	 * Resets the same fields syncSaveRecord stores. soundEnabled, tutorialDone and raceMusic are left
	 * unchanged.
	 */
	static void resetGameData() {
		seenCars = 0;
		seenDrivers = 0;
		money = 0;
		selectedTrack = 0;
		selectedEvent = 0;
		activeCar = 1;
		selectedDriver = -1;
		newestTrack = -1;
		endingsShown = 0;
		for (int i = 0; i < 12; i++) {
			for (int j = 0; j < 17; j++) {
				carStats[i][j] = 0;
			}
		}
		for (int j = 0; j < 28; j++) {
			eventMedals[j] = 0;
		}
		for (int k = 0; k < 28; k++) {
			bestScores[k] = 0;
		}
		for (int i = 0; i < 7; i++) {
			eventsWon[i] = 0;
		}
		for (int i = 0; i < 17; i++) {
			// boughtLevels[0] starts with all 16 bits set (-1); every other slot starts at 1.
			if (i == 0) {
				boughtLevels[i] = -1;
			} else {
				boughtLevels[i] = 1;
			}
		}

		playerLevel = levelFor(money);

		metricFlag = true;

		languageIndex = -1;
	}

	public static void updateOptions() {
		// The scroll strip and cursor move every tick, before any key is handled.
		advanceScrollStrip(frameDeltaFixed);
		moveCursor();
		if ((keysPressed & 0x10000) != 0) {
			noticeHeight = 0;
			noticeStep = 2;
			noticeTime = System.currentTimeMillis();
			openMenu(7, 2);
		}
		if ((keysPressed & 0xc020) != 0) {
			// actionTable maps the cursor row to an action. 45 and 44 open other menus, and
			// anything else toggles the item in place. Sound 10 plays only when nothing is already
			// playing.
			if (actionTable[cursorIndex] == 45) {
				openMenu(11, 1);
				nextState = 8;
			} else if (actionTable[cursorIndex] == 44) {
				openMenu(30, languageIndex);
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
		if (((keysPressed & 0x1010) != 0) || ((keysPressed & 0x2040) != 0)) {
			toggleMenuItem();
			if (!isSoundPlaying()) {
				playMidi(10, 1);
			}
		}
	}

	public static void paintOptions() {
		drawMenu();
		drawScrollStrip();
	}

	public static void paintLanguageOptions() {
		drawMenu();
	}

	public static void updateLanguageOptions() {
		// Works over two calls. The call that reads the 0xc020 key only stores cursorIndex as
		// languageIndex and sets inMenu; the next call does the reload.
		if (!inMenu) {
			moveCursor();
			if ((keysPressed & 0xc020) != 0) {
				languageIndex = cursorIndex;
				inMenu = true;
			} else if ((keysPressed & 0x10000) != 0) {
				openMenu(8, 2);
			}
		} else {
			inMenu = false;
			// The old maps are released and collected before loadText, so they can be reclaimed
			// before the new layout is loaded.
			textOffsets = null;
			textData = null;
			System.gc();
			loadText(languageIndex);
			// BitmapFont.loadCurrentFont runs only for layouts above 0, so layout 0 keeps the data
			// loadText gives it.
			if (languageIndex > 0) {
				BitmapFont.loadCurrentFont();
			}
			reloadTitleLayer();
			openMenu(8, 2);
		}
	}

	static void startSnapshot() {
		statePhase = 4;
	}

	static void drawSnapshotBanner(Graphics g) {
		int boxX = ResourceLoader.scaleX(88);
		int boxY = ResourceLoader.scaleY(38);
		int offX = 0;
		int offY = 0;
		// Drawing is clipped to the band from bandHeight down view3DHeight pixels.
		g.setClip(0, bandHeight, screenWidth, view3DHeight);
		// slides in from the right, then out to the top
		if (bannerTimer < 4096) {
			// Over 0..4096 offX falls from screenWidth - boxX to 0, so at 0 the box's left edge
			// sits at screenWidth. Between 4096 and 12288 it stays in place. From 12288 to 16384
			// offY grows to boxY - bandHeight + 74, lifting the box's top to bandHeight - 74.
			offX = ((4096 - bannerTimer) * (screenWidth - boxX)) / 4096;
		} else if (bannerTimer > 12288) {
			offY = ((bannerTimer - 12288) * ((boxY - bandHeight) + 70 + 4)) / 4096;
		}
		graphics.setColor(16777215);
		g.fillRect(boxX + offX, boxY - offY, snapshotImage.getWidth() + 4, 74);
		// Anchor 20 is Graphics TOP|LEFT, so the image sits 2 pixels inside the white box.
		graphics.drawImage(snapshotImage, boxX + 2 + offX, (boxY + 2) - offY, 20);
		g.fillRect(boxX + offX, (boxY - offY) + 70 + 4, 84, 12);
		mainFont.setPalette(1);
		mainFont.drawStringOption(g, betAmounts[bannerAmountIndex] + getText(80), boxX + 42
				+ offX, ((boxY + 70) + 2) - offY + 12, 33, 0xffffff, true);
	}

	static void updateCameraFromTrack() {
		chasing = false;
		phaseTime += frameDelta;
		// Over 5000 ms of phaseTime the angle goes from heading - 2048 to heading, with the
		// elapsed share passed to lerpAngle as 0..100. At 2500 ms that is 50, and camDist is the
		// mean of introDistance and cameraDistance.
		camYaw = TrigMath.interpolateAngle(player.heading - 2048, player.heading,
				(int) phaseTime * 100 / 5000);
		camDist = (int) ((5000L - phaseTime) * Vehicle.introDistance + phaseTime * Vehicle.cameraDistance) / 5000;
		camX = player.posX + ((camDist * TrigMath.cos(camYaw - 2048)) >> 12);
		camZ = player.posY + ((camDist * TrigMath.sin(camYaw - 2048)) >> 12);
		camY = Vehicle.cameraHeight + player.posZ;
	}

	static void updateCamera(Vehicle car) {
		// With segmentCount 100 and segmentIndex 99, nextSegment wraps from 100 to 0.
		int segment = car.segmentIndex;
		int nextSegment;
		// wraps the following segment index into the track's range
		for (nextSegment = car.segmentIndex + 1; nextSegment >= RoadRenderer.segmentCount; nextSegment -= RoadRenderer.segmentCount) {

		}
		for (; nextSegment < 0; nextSegment += RoadRenderer.segmentCount) {

		}
		RoadRenderer.setPosition(segment);
		if (chasing) {
			camYaw = TrigMath.interpolateAngle(RoadRenderer.segHeadings[car.segmentIndex], camYaw, 66);
			camPitch = -832;
			int x0 = RoadRenderer.midX(segment);
			int y0 = RoadRenderer.midY(segment);
			int dx = RoadRenderer.midX(nextSegment) - x0;
			int dy = RoadRenderer.midY(nextSegment) - y0;
			// Projects the car onto the line between the two segment points. t is the projection
			// parameter in 12-bit fixed point, so (ax, ay) is the nearest point on that line.
			int t = (((car.posX - x0) * dx + (car.posY - y0) * dy) << 12)
					/ (dx * dx + dy * dy);
			int ax = x0 + ((t * dx) >> 12);
			int ay = y0 + ((t * dy) >> 12);
			int cosA = TrigMath.cos(camYaw - 1024);
			int sinA = TrigMath.sin(camYaw - 1024);
			// Signed offset of the car from (ax, ay) along the direction camYaw - 1024. The sign
			// is kept separately so the shift below uses the magnitude.
			int dist = (((cosA * (car.posX - ax)) >> 12) + ((sinA * (car.posY - ay)) >> 12));
			int distSign = dist >= 0 ? 1 : -1;
			if (dist < 0) {
				dist = -dist;
			}
			int camTargetH = car.renderZ + Vehicle.chaseHeight;
			// Camera height moves a quarter of the way to renderZ + chaseHeight per call.
			camY = ((camY * 12) + (camTargetH * 4)) >> 4;
			int excessY = 0;
			if (camY > car.renderZ) {
				// The higher the camera sits above the car, the less of the sideways offset it
				// follows. With chaseHeight 600, each unit of height cancels one unit of offset.
				excessY = (600 * (camY - car.renderZ)) / Vehicle.chaseHeight;
			}
			if (dist > excessY) {
				ax += ((distSign * cosA) * (dist - excessY)) >> 12;
				ay += ((distSign * sinA) * (dist - excessY)) >> 12;
			}
			// Camera position moves 10/16 of the way to the shifted anchor per call.
			camX = ((camX * 6) + (ax * 10)) >> 4;
			camZ = ((camZ * 6) + (ay * 10)) >> 4;
		} else if (player.crashed) {
			// Each crash branch eases camYaw 30 towards its own angle and orbits at camDist around
			// the car's view point. Only a non-kind-3 object also eases the height, 11/16 towards
			// renderZ plus half cameraHeight.
			if (player.hitBy != null && player.hitBy.getLayer() == 3) {
				int targetAngle = car.heading;
				camYaw = TrigMath.interpolateAngle(camYaw, targetAngle + 1024, 30);
				camX = car.renderX + ((camDist * TrigMath.cos(camYaw - 2048)) >> 12);
				camZ = car.renderY + ((camDist * TrigMath.sin(camYaw - 2048)) >> 12);
			} else if (player.hitBy != null) {
				int targetAngle = car.heading + 1024;
				if (player.collisionSide == 2) {
					targetAngle = car.heading - 1024;
				}
				camYaw = TrigMath.interpolateAngle(camYaw, targetAngle, 30);
				camX = car.renderX + ((camDist * TrigMath.cos(camYaw - 2048)) >> 12);
				camZ = car.renderY + ((camDist * TrigMath.sin(camYaw - 2048)) >> 12);
				camY = ((camY * 5) + ((car.renderZ + (Vehicle.cameraHeight >> 1)) * 11)) >> 4;
			} else if (player.hitBy == null && player.rival != null) {
				int targetAngle = car.heading;
				camYaw = TrigMath.interpolateAngle(camYaw, targetAngle + 1024, 30);
				camX = car.renderX + ((camDist * TrigMath.cos(camYaw - 2048)) >> 12);
				camZ = car.renderY + ((camDist * TrigMath.sin(camYaw - 2048)) >> 12);
			} else {
				// With nothing hit, the camera drifts along steerHeading at half of speed *
				// frameDelta >> 13 per call.
				int targetAngle = car.steerHeading;
				camYaw = TrigMath.interpolateAngle(camYaw, targetAngle, 30);
				int drift = (player.speed * frameDelta >> 13) >> 1;
				camX += (drift * TrigMath.cos(camYaw)) >> 12;
				camZ += (drift * TrigMath.sin(camYaw)) >> 12;
			}
		} else {
			updateChaseCamera(car);
		}
		// settleTicks counts down the settle time that updateChaseCamera set in state 9, and stops
		// at 0.
		settleTicks--;
		if (settleTicks < 0) {
			settleTicks = 0;
		}
	}

	static void updateChaseCamera(Vehicle car) {
		int dist = Vehicle.cameraDistance;
		int smoothing = 27;
		// While drifting the follow rate starts at 10 and ramps to 50 over startDelay in phase 1,
		// then falls back towards 10 over endDelay in phase 3. Other phases use 50.
		if (car.drifting) {
			int speedMod = 50;
			if (car.driftPhase == 1) {
				speedMod = 10 + (40 * car.driftTime) / car.startDelay;
			}
			if (car.driftPhase == 3) {
				speedMod = 50 - (40 * car.driftTime) / car.endDelay;
			}
			int targetAngle = TrigMath.interpolateAngle(car.smoothHeading, car.targetHeading, 60);
			camYaw = TrigMath.interpolateAngle(camYaw, targetAngle, speedMod);
		} else {
			int targetAngle = car.steerHeading;
			// While rivalCar is crashed and active, the angle is skewed 300 towards player.side.
			// Otherwise it aims 60 of the way from smoothHeading to targetHeading.
			if (rivalCar.crashed && rivalCar.active
					&& (rivalCar.hitBy == null || rivalCar.hitBy.getLayer() == 1)) {
				if (player.collisionSide == 4) {
					targetAngle = TrigMath.addAngles(targetAngle, 300);
				} else if (player.collisionSide == 2) {
					targetAngle = TrigMath.subtractAngles(targetAngle, 300);
				}
			} else {
				targetAngle = TrigMath.interpolateAngle(car.smoothHeading, car.targetHeading, 60);
			}
			if (car.hasRamp) {
				camYaw = TrigMath.interpolateAngle(targetAngle, camYaw, 90);
			} else {
				camYaw = TrigMath.interpolateAngle(targetAngle, camYaw, 66);
			}
		}
		// Distance choice in priority order: a crash gives 7/4 cameraDistance with smoothing 5; a
		// aiMode 2 or an opponent within -2..+1 of lapProgress gives 5/4 with smoothing 30;
		// speed over 536 without flag 8 gives farDistance.
		if (rivalCar.crashed
				&& rivalCar.active
				&& (rivalCar.hitBy == null || rivalCar.hitBy.getLayer() == 1)) {
			dist = (Vehicle.cameraDistance * 7) >> 2;
			smoothing = 5;
		} else if (((!rivalCar.crashed) && rivalCar.active && rivalCar.aiMode == 2)
				|| ((!followerCar.crashed) && followerCar.active
						&& followerCar.lapProgress >= player.lapProgress - 2
						&& followerCar.lapProgress <= player.lapProgress + 1)) {
			dist = (Vehicle.cameraDistance * 5) >> 2;
			smoothing = 30;
		} else if ((car.speed > 536) && !car.hasFlag(8)) {
			dist = Vehicle.farDistance;
		}
		// Keeps smoothing/32 of the old distance. With smoothing 5 and camDist 100 easing to 200,
		// one call gives (500 + 5400) >> 5 = 184.
		camDist = ((camDist * smoothing) + (dist * (32 - smoothing))) >> 5;
		camX = car.renderX + ((camDist * TrigMath.cos(camYaw - 2048)) >> 12);
		camZ = car.renderY + ((camDist * TrigMath.sin(camYaw - 2048)) >> 12);
		int lagTarget = camLag;
		int pitchTarget = 0;
		angleStep = 0;
		bumpLift = 0;
		if (settleTicks > 0) {
			// angleStep shrinks with the settleTicks countdown, and settleLength holds the count
			// it started from. bumpLift is half of bumpTimer, for example 4 at bumpTimer 8. Both
			// are scaled by shakeSign.
			angleStep = (settleTicks * 32) / settleLength;
			angleStep *= shakeSign;
		}
		if (car.bumpTimer > 0 && car.hitThisFrame) {
			bumpLift = (car.bumpTimer * 10) / 20;
			bumpLift *= shakeSign;
		}
		if (statePhase != 1) {
			// While falling, camLag follows the roll-based offset at 1/16 per call. statePhase 1
			// zeroes both camLag and camPitch.
			if (car.bounceSpeed < 0 && car.active && !car.crashed) {
				lagTarget = (camDist * TrigMath.sin(car.roll - 2048)) >> 12;
				pitchTarget = TrigMath.interpolateAngle(car.roll, 0, 50);
			}
			camLag = ((camLag * 15) + lagTarget) >> 4;
			camPitch = TrigMath.interpolateAngle(camPitch, pitchTarget, 7);
		} else {
			camLag = 0;
			camPitch = 0;
		}
		int targetY = car.renderZ + Vehicle.cameraHeight + camLag;
		int lag = 0;
		if (car.crashTimer == 9) {
			// counts the frames the height needs to settle near the target
			int predictedY = camY;
			settleTicks = 0;
			// Repeats the 13/32 easing step until the height is within 5. From 100 above the
			// target: 59, 35, 20, 11, 6, 3. That is seven passes, so settleTicks and settleLength
			// end at 8.
			do {
				settleTicks++;
				int diff = predictedY - targetY;
				if (diff < 0) {
					diff = -diff;
				}
				if (diff < 5) {
					settleLength = ++settleTicks;
					break;
				}
				predictedY = ((predictedY * 19) + (targetY * 13)) >> 5;
			} while (true);
		}
		// Without landing or a running countdown, lag is 0 and camY snaps to targetY. Otherwise it
		// moves 13/32 of the way per call.
		if (car.warned || settleTicks > 0) {
			lag = 19;
		}
		camY = ((camY * lag) + (targetY * (32 - lag))) >> 5;
	}

	static void initCameraFollow() {
		// The angle turns from heading to heading + 1024 over 10000 ms of phaseTime. The
		// distance blends from the camDist already held to cameraDistance. phaseTime is not
		// advanced here, so its caller must advance it.
		camYaw = TrigMath.interpolateAngle(player.heading, player.heading + 1024,
				(int) phaseTime * 100 / 10000);
		int distance = (int) (((10000L - phaseTime) * camDist) + (phaseTime * Vehicle.cameraDistance)) / 10000;
		camX = player.posX + ((distance * TrigMath.cos(camYaw - 2048)) >> 12);
		camZ = player.posY + ((distance * TrigMath.sin(camYaw - 2048)) >> 12);
		camY = Vehicle.cameraHeight + player.posZ;
	}


  /*
   * Runs the game canvas's race camera, chase camera, car-select screen, opponent and traffic
   * control, text menus, credits scroll, loading steps and message screen, all through shared static
   * fields. Input arrives as bit masks in keysPressed. Screens draw in two layers: costly parts go to
   * bufferGraphics only when clearFlag or listDirty is set, and per-frame overlays go to graphics.
   * Angles use 4096 units per turn, and sin/cos products are scaled back with >> 12. placeCamera
   * needs camera, cameraTransform and graphics3D set beforehand, and initDriverSelect must run before
   * the car-select input and draw methods.
   */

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
    int cosPitch = TrigMath.cos(pitch);
    int sinYaw = TrigMath.sin(yaw);
    int cosYaw = TrigMath.cos(yaw);
    camFwdX = (cosYaw * cosPitch >> 12);
    camFwdZ = (sinYaw * cosPitch >> 12);
    camSinPitch = TrigMath.sin(pitch);
    camSinYaw = sinYaw;
    camNegCosYaw = (-cosYaw);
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
      bonusCountdown = 80;
    }
  }

  static void stopBonus()
  {
    hasBonus = false;
    bonusCountdown = 0;
  }

  /**
   * The countdown drops only while positive, so the seeding block below runs exactly once. Setting
   * -1 marks the chase model as live for updateBonusCamera and renderBonusCar.
   */
  static void tickBonus() {
    if (hasBonus) {
      if (bonusCountdown > 0) {
        bonusCountdown -= 1;
      }

      if (bonusCountdown == 0) {
        bonusCountdown = -1;
        // bonusCamY takes camZ and bonusCamZ takes camY plus 5000, the same axis order placeAt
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
   * The heading is eased between camYaw + hudOffset and the car heading, which is turned by a half
   * turn (2048) when the car is reversed. The target sits 6000 units out along that heading, and
   * the position lerps toward it at factor 30.
   */
  static void updateBonusCamera() {
    if (hasBonus && bonusCountdown == -1) {
      int heading = TrigMath.interpolateAngle(camYaw + hudOffset, player.reversed ? 
        TrigMath.wrapAngle(player.carHeading - 2048) : player.carHeading, 20);

      int targetZ = 5000 + camY;
      bonusCamX = TrigMath.lerp(bonusCamX, camX + (6000 * TrigMath.cos(heading) >> 12), 30);

      bonusCamY = TrigMath.lerp(bonusCamY, camZ + (6000 * TrigMath.sin(heading) >> 12), 30);

      // With cameraFixed, the height target stays at 5000 above camY. Otherwise it swings with
      // camPitch plus half the viewRange.
      if (!cameraFixed) {
        targetZ = camY + (6000 * TrigMath.sin(camPitch + (viewRange >> 1)) >> 12);
      }

      bonusCamZ = TrigMath.lerp(bonusCamZ, targetZ, 30);

      // Yaw trails a quarter turn (1024) behind heading. The remaining lag tilts the model:
      // a lag of 100 gives pitch -200 and roll 400, and both settle to 0 as the yaw catches up.
      int targetYaw = TrigMath.subtractAngles(heading, 1024);
      bonusCamYaw = TrigMath.interpolateAngle(bonusCamYaw, targetYaw, 50);
      int lag = TrigMath.subtractAngles(targetYaw, bonusCamYaw);
      bonusCamPitch = (-TrigMath.wrapAngle(lag << 1));
      bonusCamRoll = TrigMath.wrapAngle(lag << 2);
    }
  }

  /**
   * Draws only after the countdown has reached -1. menuSpriteB renders before menuSpriteA.
   */
  static void renderBonusCar() {
    if (hasBonus && bonusCountdown == -1) {
      if (gameState == 22)
      {
        // The translate, rotate and translate-back sequence spins the texture about its centre
        // (0.5, 0.5, 0.5) instead of its corner. The angle grows with tickCount * 121.
        int angle = TrigMath.wrapAngle((int)(tickCount * 11L * 11L));
        TrigMath.tempTransformB.setIdentity();

        TrigMath.tempTransformB.postTranslate(0.5F, 0.5F, 0.5F);

        TrigMath.tempTransformB.postRotate(-angle, 0.0F, 0.0F, 1.0F);

        TrigMath.tempTransformB.postTranslate(-0.5F, -0.5F, -0.5F);

        menuSpriteB.texSlot.texture.setTransform(TrigMath.tempTransformB);
      }

      // The model faces a half turn (2048) away from bonusCamYaw.
      menuSpriteA.placeAt(bonusCamX, bonusCamY, bonusCamZ, TrigMath.subtractAngles(bonusCamYaw, 2048), 
        bonusCamPitch, bonusCamRoll);

      menuSpriteB.render(graphics3D);
      menuSpriteA.render(graphics3D);
    }
  }

  /**
   * Restores the cursor to the last confirmed driver, or to 0 if none has been chosen yet. Then it
   * lays out three cells beside room for the widest portrait.
   */
  static void initDriverSelect()
  {
    if (selectedDriver >= 0) {
      cursorIndex = selectedDriver;
    }
    else {
      cursorIndex = 0;
    }

    cellGap = 10;
    cellWidth = bigFont.getFrameWidth(35);
    cellHeight = bigFont.getFrameHeight(35);
    int widest = 0;
    for (int j = 0; j < 3; j++) {
      if (widest < portraits[j].getFrameWidth(0)) {
        widest = portraits[j].getFrameWidth(0);
      }
    }
    // Uses headerHeight as it stands before the reassignment below.
    listStartY = (headerHeight + 10);

    // The whole sum is shifted because >> binds looser than + and -. With screenWidth 320, widest
    // picture 100, cell 30 and gap 10, this gives (320 - 100 - 120 + 10) >> 1 = 55.
    listStartX = (screenWidth - widest - (cellWidth + cellGap) * 3 + cellGap >> 1);

    selectedUnlocked = isUnlocked(cursorIndex);
    headerHeight = bigFont.getScaledHeight(0);

    baseY = (screenHeight - bottomMargin - headerHeight);

    // The bottom edge of the cell row, which serves as the cursor y and the top of the info text.
    highlightY = (listStartY + cellHeight);
  }

  /**
   * Only the first matching mask acts each call. Confirm on a locked driver does nothing, and back
   * leaves selectedDriver unchanged. Left and right wrap within 0..2 and refresh the cached
   * info panel through listDirty.
   */
  static void updateDriverSelect()
  {
    if ((keysPressed & 0xC020) != 0)
    {
      if (isUnlocked(cursorIndex)) {
        if (!isSoundPlaying()) {
          playMidi(10, 1);
        }
        selectedDriver = cursorIndex;
        openMenu(19, 2);
      }
    }
    else if ((keysPressed & 0x10000) != 0)
    {
      if (!isSoundPlaying()) {
        playMidi(11, 1);
      }
      openMenu(19, 2);
    }
    else if ((keysPressed & 0x1010) != 0)
    {
      cursorIndex -= 1;
      if (cursorIndex < 0) {
        cursorIndex = 2;
      }

      fullRedraw = true;
      listDirty = true;
      selectedUnlocked = isUnlocked(cursorIndex);
    }
    else if ((keysPressed & 0x2040) != 0)
    {
      cursorIndex += 1;
      if (cursorIndex > 2) {
        cursorIndex = 0;
      }

      fullRedraw = true;
      listDirty = true;
      selectedUnlocked = isUnlocked(cursorIndex);
    }
  }

  static void drawSelectedInfo()
  {
    // The name sits just below the cells. textY is the midpoint between that line and baseY.
    int nameY = highlightY + 2 + pointerHeight;

    mainFont.setPalette(0);
    mainFont.drawStringOption(bufferGraphics, getText(driverInfo[cursorIndex][1]), 10, 
      nameY, 20, 16777215, languageIndex == 0);
    int textY = baseY + nameY >> 1;
    if (selectedUnlocked) {
      int pictureWidth = portraits[cursorIndex].getFrameWidth(0);
      // The description wraps to a width that leaves the car picture plus 20 pixels free. If
      // encoding throws, the description is skipped silently.
      int wrapWidth = Math.min(screenWidth - pictureWidth - 20, screenWidth * 3 >> 1);
      try
      {
        byte[] lines = detailFont.wrapText(getText(driverInfo[cursorIndex][2]).getBytes("UTF-8"), 
          wrapWidth);
        detailFont.setPalette(0);
        detailFont.drawBytesOption(bufferGraphics, lines, 10, textY, 6, 16777215, languageIndex == 0);
      }
      catch (Exception ignored)
      {
      }
      portraits[cursorIndex].setPalette(0);
    }
    else
    {
      // A locked car shows a button frame, text 71 and the price in palette 1. For cursor 2,
      // column 3 is 17, so the price is levelMoney[17] = 350000. The picture is also switched to
      // palette 1.
      int lockX = scaleX(60);
      buttonFont.drawGroup(bufferGraphics, 10, lockX, textY - buttonFont.getFrameHeight(10) / 2 - mainFont.getFirstFrameHeight() / 2 - 2 - 8, 0);

      textY += 2;
      mainFont.setPalette(0);
      mainFont.drawOption(bufferGraphics, 71, lockX, textY - 4, 3, 16777215, languageIndex == 0);

      mainFont.setPalette(1);
      mainFont.drawStringOption(bufferGraphics, new StringBuffer().append(levelMoney[driverInfo[cursorIndex][3]]).append(getText(80)).toString(), lockX, textY + mainFont.getFirstFrameHeight() + 2, 
        3, 16777215, true);

      portraits[cursorIndex].setPalette(1);
    }
    if ((platformId == 3) && (platformVariant == 2)) {
      introOffset = 10;
    }
    // The clip at baseY keeps the bottom-aligned picture from spilling into the footer when
    // introOffset pushes it down. The full-screen clip is restored afterwards.
    bufferGraphics.setClip(0, 0, screenWidth, baseY);
    portraits[cursorIndex].drawGroup(bufferGraphics, 0, screenWidth - portraits[cursorIndex].getFrameWidth(0), baseY - portraits[cursorIndex].getFrameHeight(0) + introOffset, 0);

    bufferGraphics.setClip(0, 0, screenWidth, screenHeight);
    if (platformVariant == 2)
    {
      introOffset = 0;
    }
  }

  /**
   * The cached layer on bufferGraphics is rebuilt only on clearFlag or listDirty. Every call then
   * layers the background, blinking lock marks, gauges for unseen unlocks, the menu overlay and
   * the cursor onto graphics.
   */
  static void paintDriverSelect() {
    if (clearFlag) {
      clearFlag = false;
      drawTitleCard(bufferGraphics, 40);
      drawDriverIcons(bufferGraphics, listStartY, false);
    }
    if (listDirty) {
      listDirty = false;
      bufferGraphics.setColor(0);
      // Clears only the band between the header and the footer, so header and footer art survive.
      bufferGraphics.fillRect(0, headerHeight, screenWidth, screenHeight - (bottomMargin + 2 * headerHeight));

      drawDriverIcons(bufferGraphics, listStartY, false);
      drawSelectedInfo();
    }
    drawBackground();
    drawDriverIcons(graphics, listStartY, true);
    for (int i = 0; i < 3; i++) {
      int cellX = listStartX + i * (cellWidth + cellGap);
      if ((isUnlocked(i)) && (isNewUnlock(i))) {
        drawLeftGauge(cellX + (cellWidth >> 1), listStartY);
      }
    }
    if (!selectedUnlocked) {
      leftSoftKey = -1;
    }
    drawMenuOverlay();
    // The cursor is centred on the selected cell and sits at its bottom edge.
    highlightX = (listStartX + cursorIndex * (cellWidth + cellGap) + (cellWidth >> 1));

    drawPointer(highlightX, highlightY, false, 0);
  }

  // overlayOnly draws just the blinking lock marks on top of an already drawn list
  static void drawDriverIcons(Graphics g, int y, boolean overlayOnly)
  {
    // Cells step by cellWidth + cellGap. Locked cells show frame 0 in the full pass and frame 1 on
    // odd blinkCounter values in the overlay pass. Unlocked cars draw two layers clipped 2 pixels
    // inside the cell, and the clip is then restored to full screen for later drawing.
    for (int i = 0; i < 3; i++) {
      int cellX = listStartX + i * (cellWidth + cellGap);

      if (!overlayOnly) {
        bigFont.drawGroup(g, 35, cellX, y, 0);
      }

      if (!isUnlocked(i)) {
        if (!overlayOnly) {
          cardFont.drawGroupPart(g, 1, 0, cellX, y, 0);
        } else if ((blinkCounter & 0x1) == 1) {
          cardFont.drawGroupPart(g, 1, 1, cellX, y, 0);
        }
      }
      else if (!overlayOnly) {
        portraits[i].setPalette(0);

        g.setClip(cellX + 2, y + 2, cellWidth - 4, cellHeight - 4);

        portraits[i].drawPart(g, 0, 0, cellX - 8, 
          y - 3, 0);

        portraits[i].drawPart(g, 0, 1, cellX - 8, 
          y - 3, 0);

        g.setClip(0, 0, screenWidth, screenHeight);
      }
    }
  }

  /**
   * With playerLevel 10, drivers 0 and 1 (thresholds 1 and 10) are unlocked and driver 2 (threshold 17)
   * is not.
   */
  static boolean isUnlocked(int index)
  {
    return playerLevel >= driverInfo[index][3];
  }

  /**
   * Bit index of seenDrivers marks an unlocked driver as already seen. With seenDrivers 1, driver 0 is no
   * longer new.
   */
  static boolean isNewUnlock(int index)
  {
    return (isUnlocked(index)) & (seenDrivers >> index & 0x1) == 0;
  }

  /**
   * The same test as isNewUnlock, across all three drivers.
   */
  static boolean hasNewUnlock() {
    for (int i = 0; i < 3; i++) {
      if ((isUnlocked(i)) & (seenDrivers >> i & 0x1) == 0) {
        return true;
      }
    }
    return false;
  }

  /**
   * Maintains the rival (rivalCar) and the two traffic cars around the player. Cars too far away
   * are dropped or respawned near the player, and the player is put back on track after being
   * knocked out.
   */
  static void updateRaceAi() {
    // playerSide acts as a running order. When lap progress and order disagree, the player and
    // rival swap by one slot. A rival at -1 is out of play.
    if (rivalCar.playerSide != -1) {
      if ((player.lapProgress > rivalCar.lapProgress) && (player.playerSide > rivalCar.playerSide))
      {
        player.playerSide -= 1;
        rivalCar.playerSide += 1;
      }
      if ((player.lapProgress < rivalCar.lapProgress) && (player.playerSide < rivalCar.playerSide))
      {
        player.playerSide += 1;
        rivalCar.playerSide -= 1;
      }
    }
    int distance = RoadRenderer.minSegmentDistance(player.segmentIndex, rivalCar.segmentIndex);
    // 12000 with extendedRange, otherwise 8500. The same cutoff governs trafficCar below.
    if ((rivalCar.active) && (distance >= (GameConfig.extendedRange ? 12000 : 8500)))
    {
      if (player.playerSide == 0) {
        // topSpeed * 90 >> 7 is about 70 percent of topSpeed; for example, 10000 gives 7031.
        // Speeds above it count as fast.
        if (player.speed > player.topSpeed * 90 >> 7)
        {
          rivalCar.active = false;
          rivalCar.playerSide = -1;
        }
      }
      else if ((player.lapCount >= 0) && (player.playerSide != 0) && (player.playerSide < rivalCar.playerSide)) {
        rivalCar.respawn(player.playerSide - 1, true);
      }
      else if ((player.lapCount >= 0) && (player.playerSide < startPosition) && (player.playerSide > rivalCar.playerSide))
      {
        rivalCar.respawn(player.playerSide + 1, false);
      }
      else if ((player.playerSide == startPosition) && (player.speed < player.topSpeed * 90 >> 7))
      {
        rivalCar.active = false;
        rivalCar.playerSide = -1;
      }
    }
    else if ((player.lapCount >= 0) && (!rivalCar.active)) {
      // The absolute gap in lap progress between rival and player.
      int lapGap = rivalCar.lapProgress - player.lapProgress < 0 ? -(rivalCar.lapProgress - player.lapProgress) : rivalCar.lapProgress - player.lapProgress;

      // In raceType 1, the rival is placed one slot ahead once after the first lap. rivalPlaced
      // latches so this happens only once.
      if ((raceType == 1) && (!rivalPlaced)) {
        if (player.lapCount >= 1) {
          rivalCar.respawn(player.playerSide - 1, true);
          rivalPlaced = true;
        }

      }
      else if ((lapGap > 5) && (currentTime - lastEventTime > 9000L)) {
        if ((player.playerSide < startPosition) && (player.speed < player.topSpeed * 90 >> 7))
        {
          rivalCar.respawn(player.playerSide + 1, false);
        }
        else if ((player.playerSide > 0) && (player.speed > player.topSpeed * 90 >> 7))
        {
          rivalCar.respawn(player.playerSide - 1, true);
        }
      }
    }

    // A distant trafficCar is dropped if followerCar is active, the player is at 9080 or
    // slower, or driving reversed. Otherwise it respawns as traffic in a random lane.
    if (RoadRenderer.minSegmentDistance(player.segmentIndex, trafficCar.segmentIndex) >= (GameConfig.extendedRange ? 12000 : 8500)) {
      if (followerCar.active) {
        trafficCar.active = false;
      }
      else if (player.speed <= 9080) {
        trafficCar.active = false;
      } else if (!player.reversed) {
        int lane = TrigMath.randomRange(2, 4);

        // After altSpawnUsed is set, any later roll is forced false, so this alternate spawn happens
        // at most once while altSpawnUsed stays true. It is also barred in raceType 3 when either car
        // holds slot 0, and on the final lap.
        boolean alternate = TrigMath.randomRange(0, 100) < 20;
        if (alternate) {
          if (altSpawnUsed) {
            alternate = false;
          }
          altSpawnUsed = true;
        }
        if (((raceType == 3) && ((rivalCar.playerSide == 0) || (player.playerSide == 0))) || (player.lapCount >= totalLaps - 1))
        {
          alternate = false;
        }
        if (alternate) {
          // The alternate spawn mirrors the lane; for example, 3 becomes 5.
          lane = 8 - lane;
        }
        trafficCar.spawnFromStart(lane, alternate);
      } else {
        trafficCar.active = false;
      }
    }
    // followerCar needs rewardMeter at least 84, more than 660 since lastFollowerTick, no chase, no
    // reversal and a raceType other than 3. Lane 2 or 6 is picked by an even split of the roll.
    if ((rewardMeter >= 84) && (!followerCar.active) && (tickCount - lastFollowerTick > 660L) && (raceType != 3) && (!chasing) && (!player.reversed))
    {
      int lane = TrigMath.randomRange(0, 10000) < 5000 ? 2 : 6;

      // Bit 1 of the counter alternates in pairs: spawns 0 and 1 go far, spawns 2 and 3 go behind,
      // and so on.
      if ((trafficSpawnCount & 2L) == 2L)
        followerCar.spawnBehindPlayer(lane);
      else {
        followerCar.spawnAheadOfPlayer(lane);
      }

      trafficSpawnCount += 1L;
    }
    // A knocked-out player is released from whatever was holding it and restarts the damage flash
    // at respawnFlashTicks ticks. It respawns one segment back in its old slot, while both traffic cars are
    // cleared and the rival is placed one slot behind when possible.
    if (!player.active) {
      if (player.hitBy != null) {
        player.hitBy.visible = false;
      }
      damageFlashTicks = respawnFlashTicks;
      lastFlashTime = currentTime;
      int savedSide = player.playerSide;
      player.spawnOnTrack(player.segmentIndex - 1);
      player.playerSide = savedSide;
      followerCar.active = false;
      trafficCar.active = false;

      if (player.playerSide < startPosition) {
        rivalCar.respawn(player.playerSide + 1, false);
      }

    }

    // distance is reused here for the lap-progress distance. Standing still within 1000 of active traffic
    // destroys the player and raises stage event 25.
    distance = RoadRenderer.minSegmentDistance(player.lapProgress, followerCar.lapProgress);
    if ((player.speed == 0) && (followerCar.active) && (distance < 1000)) {
      player.destroyed = true;
      player.bounceSpeed = 0;
      player.destroyTimer = 20;
      player.lifeTime = 0;
      rewardMeter = 0;
      warningTimer = 60;
      onStageEvent(25);
    }
  }

  static void updateRaceTimers()
  {
    // A drop in rewardMeter resets the previous value, so the crossing test below fires once per
    // upward pass. For example, with car 0, going from 68 to 70 crosses 69 and starts the bonus.
    if (rewardMeter < prevRewardMeter) {
      prevRewardMeter = rewardMeter;
    }
    int bonusThreshold = selectedDriver == 2 ? 49 : 69;

    if ((raceType != 3) && (rewardMeter >= bonusThreshold) && (prevRewardMeter < bonusThreshold) && (!player.reversed))
    {
      startBonus();
    }

    tickBonus();

    // chasing mirrors a running countdown, and camPitch is zeroed once when the countdown ends.
    if (bonusCountdown > 0)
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

    prevRewardMeter = rewardMeter;
  }

  /**
   * In menu 7, the keys step cursorIndex through text ids 93..102 with wraparound, so 102 + 1
   * gives 93. Only the 0x2040 mask steps backward. Elsewhere, confirm cycles 327, 96, then the
   * raceType text, then back to 327. Any other starting value jumps to 327.
   */
  public static void updateHelp()
  {
    if ((previousState == 7) && (((keysPressed & 0x1010) != 0) || ((keysPressed & 0x2040) != 0) || ((keysPressed & 0xC020) != 0)))
    {
      listDirty = true;
      if (((keysPressed & 0x1010) == 0) && ((keysPressed & 0xC020) == 0))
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
    if ((previousState != 7) && ((keysPressed & 0xC020) != 0)) {
      listDirty = true;

      if (cursorIndex == 327)
        cursorIndex = 96;
      else if (cursorIndex == 96)
        cursorIndex = raceTypeInfo[raceType][3];
      else {
        cursorIndex = 327;
      }
      if (!isSoundPlaying()) {
        playMidi(10, 1);
      }
    }
    // The text is re-encoded only when it changed. Layout mode 0 wraps it to highlightW, and rowPitch
    // takes the height left by the most recent wrapText.
    if (listDirty) {
      try {
        if (languageIndex == 0)
          archiveBuffer = mainFont.wrapText(getText(cursorIndex).getBytes("UTF-8"), highlightW);
        else
          archiveBuffer = getText(cursorIndex).getBytes("UTF-8");
      }
      catch (Exception ignored) {
      }
      rowPitch = ScrollLayer.textHeight;
    }

    if ((keysPressed & 0x10000) != 0) {
      if (!isSoundPlaying()) {
        playMidi(11, 1);
      }
      // Back from menu 7 starts a fade and reopens menu 7 with argument 3. Back from anywhere else
      // returns to previousState. The encoded text is always released.
      if (previousState == 7) {
        noticeHeight = 0;
        noticeStep = 2;
        noticeTime = System.currentTimeMillis();
        openMenu(7, 3);
      } else {
        openMenu(previousState, 0);
      }
      archiveBuffer = null;
    }
  }

  public static void paintHelp() {
    graphics.setClip(0, 0, screenWidth, screenHeight);
    // Menu 7 redraws the panel and two sliding labels every frame, with progress animTime & 0x1FF
    // out of 512. It then forces listDirty so the text is redrawn on top.
    if (previousState == 7) {
      headerHeight = bigFont.getScaledHeight(0);
      baseY = (screenHeight - bottomMargin - headerHeight);
      if (fullRedraw) {
        fullRedraw = false;
        drawSplash(graphics);
        mainFont.setPalette(1);
        mainFont.drawOption(graphics, 35, 1, bigFont.getScaledHeight(0) / 2, 6, 16777215, languageIndex == 0);
      }

      graphics.setClip(0, headerHeight, screenWidth, baseY - headerHeight);

      drawToggleMenu(graphics, headerHeight, true, true);

      graphics.setClip(0, 0, screenWidth, screenHeight);
      drawLabelFitted(cardFont, 0, screenWidth, screenHeight >> 1, 0, (int)(animTime & 0x1FF), 
        512);

      drawLabelFitted(cardFont, 0, 0, screenHeight >> 1, 1, (int)(animTime & 0x1FF), 512);

      listDirty = true;
    }
    else if (listDirty) {
      drawMenu();
    }

    if (listDirty) {
      listDirty = false;
      mainFont.setPalette(0);
      // The text is centred on screen, and the two HUD frames go at the bottom corner coordinates.
      mainFont.drawWrapped(graphics, archiveBuffer, screenWidth >> 1, screenHeight >> 1, 3);
      cornerSprites.drawGroup(graphics, 2, screenWidth, screenHeight, 0);
      cornerSprites.drawGroup(graphics, 3, 0, screenHeight, 0);
    }
  }

  /**
   * Credits start at text 392, with the first line entering just above the footer.
   */
  public static void initCredits() {
    if (currentSound == 0) {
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
      detailFont.wrapText(getText(creditIndex).getBytes("UTF-8"), screenWidth - 10);
    }
    catch (Exception ignored) {
    }
    int entryHeight = ScrollLayer.textHeight;
    // For example, with header 20 and entry height 24, an offset of -4 gives 20 <= 20, so the
    // offset becomes 20 and the index moves on.
    if (creditOffset + entryHeight <= bigFont.getScaledHeight(0)) {
      creditOffset += entryHeight;
      creditIndex += 1;
    }

    // Leaves after the last entry (487) or on back, fading to menu 7 with argument 4.
    if ((creditIndex == 488) || ((keysPressed & 0x10000) != 0)) {
      archiveBuffer = null;
      noticeHeight = 0;
      noticeStep = 2;
      noticeTime = System.currentTimeMillis();
      openMenu(7, 4);
    }
  }

  public static void drawCredits() {
    headerHeight = bigFont.getScaledHeight(0);
    baseY = (screenHeight - bottomMargin - headerHeight);
    // The header and overlay are drawn once per fullRedraw. The text band is cleared and clipped
    // every frame.
    if (fullRedraw) {
      fullRedraw = false;
      drawSplash(graphics);
      mainFont.setPalette(1);
      mainFont.drawOption(graphics, 36, 1, headerHeight >> 1, 6, 16777215, languageIndex == 0);
      leftSoftKey = -1;
      rightSoftKey = 323;
      drawMenuOverlay();
    }
    graphics.setColor(0);
    graphics.setClip(0, headerHeight, screenWidth, baseY - headerHeight);
    graphics.fillRect(0, headerHeight, screenWidth, baseY - headerHeight);

    detailFont.setPalette(0);
    int y = creditOffset;

    // Entries are drawn from creditIndex downward until past 487 or until y passes baseY. Each
    // entry advances y by its wrapped height.
    for (int j = creditIndex; (j <= 487) && (y <= baseY); j++) {
      // the second credits line carries the version string
      if (j == 393)
        try {
          archiveBuffer = new StringBuffer().append(getText(j)).append(appVersion).toString().getBytes("UTF-8");
        }
        catch (Exception ignored) {
        }
      else {
        try {
          archiveBuffer = getText(j).getBytes("UTF-8");
        }
        catch (Exception ignored) {
        }
      }
      archiveBuffer = detailFont.wrapText(archiveBuffer, screenWidth - 10);
      detailFont.drawWrapped(graphics, archiveBuffer, screenWidth >> 1, y, 17);

      y += (ScrollLayer.textHeight);
    }
  }

  /**
   * Resets particles, the loading phase and the bar widths. clearFlag forces the next screen to
   * redraw its cached layer.
   */
  public static void initEnding()
  {
    initParticles(0, screenHeight, 81920);
    statePhase = 0;
    leftSoftKey = 1;
    rightSoftKey = -1;
    clearFlag = true;
  }

  /**
   * Advances one phase per call. Phase 0 preloads the level on every call until confirm, phase 1
   * writes the save record, and phase 2 routes either to menu 7 with a fade or to menu 12 with
   * music 0 restarted.
   */
  public static void updateEnding() {
    if (statePhase == 0) {
      updateParticles(frameDeltaFixed);
    }
    if (statePhase == 0) {
      if ((keysPressed & 0xC020) != 0)
        statePhase = 1;
    }
    else if (statePhase == 1) {
      syncSaveRecord(true);
      statePhase = 2;
    }
    else if (quickRace) {
      noticeHeight = 0;
      noticeStep = 2;
      noticeTime = System.currentTimeMillis();
      openMenu(7, 0);
    } else {
      openMenu(12, 0);
      closePlayer();
      playMidi(0, 1);
      initTrackSelect();
    }
  }

  public static void paintEnding(int textId) {
    // Text wraps to 80 percent of the width at x = 40 percent and y = 55 percent; for example, 240
    // × 320 gives width 192, x 96 and y 176.
    int wrapWidth = 80 * screenWidth / 100;
    int textX = wrapWidth >> 1;
    int textY = 55 * screenHeight / 100;

    ScrollLayer.setTextRange(-1, -1);
    // The panel and text are cached on bufferGraphics once per clearFlag. Background, overlay and
    // particles redraw every frame.
    if (clearFlag) {
      clearFlag = false;
      bufferGraphics.setClip(0, 0, screenWidth, screenHeight);

      drawToggleMenu(bufferGraphics, 0, true, false);

      detailFont.setPalette(0);
      if (languageIndex == 0) {
        // Layout mode 0 encodes with the platform default charset, while other modes use UTF-8.
        detailFont.drawWrapped(bufferGraphics, detailFont.wrapText(getText(textId).getBytes(), wrapWidth), textX, textY, 
          3);
      }
      else
        try {
          detailFont.drawWrapped(bufferGraphics, 
            detailFont.wrapText(
            getText(textId).getBytes("UTF-8"), wrapWidth), 
            textX, textY, 3);
        }
        catch (Exception ignored)
        {
        }
    }
    graphics.setClip(0, 0, screenWidth, screenHeight);
    drawBackground();
    drawMenuOverlay();
    drawParticles(graphics);
  }


	/*
	 * Runs the game as a state machine keyed by gameState: update() advances the logic of the current
	 * state and render() draws it, both through a switch that swallows any exception. Text comes from
	 * per-bank resources, held as one byte buffer plus an offset table and read by id. A race goes
	 * chooseQuickRaceTrack, then resetRace (which enters state 22), then repeated updateRace/drawRace
	 * pairs. Those walk statePhase through intro (0), start (1), racing (2) and finish (3), then hand
	 * off to state 21. Nearly all state is in static fields shared by these methods.
	 */

	/**
	 * Loads the numbered text bank: its data block and offset table.
	 */
	static void loadText(int bank) {
		int pos = 0;
		// Bank 0 maps to resource name /TEXT_1, bank 1 to /TEXT_2, and so on.
		loadArchive(new StringBuffer().append("/TEXT_").append(bank + 1).toString(), true);
		textOffsets = null;
		textData = null;
		languageIndex = bank;
		// Resource entry 0 holds the raw UTF-8 text of all strings, copied into an array owned
		// here.
		byte[] data = readArchiveEntry(0, false);
		int length = data.length;
		textData = new byte[length];
		System.arraycopy(data, 0, textData, 0, length);
		byte[] index = readArchiveEntry(1, false);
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
	 * Returns text number id as UTF-8; on an error, the placeholder character.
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
	 * Draws the screen of the current state.
	 */
	void render(Graphics gfx) {
		try {
			// Counts paint calls, unlike tickCount, which counts update ticks.
			paintCount++;
			graphics = gfx;
			// While forcedRedrawTicks runs down, both redraw flags are forced on each frame. State 1
			// freezes the countdown.
			if ((forcedRedrawTicks > 0) && (gameState != 1)) {
				forcedRedrawTicks--;
				fullRedraw = true;
				listDirty = true;
			}
			// States 0, 24 and 29 draw nothing, and states 23 and 25 share one painter.
			switch (gameState) {
			case 0:
				break;
			case 1:
				paintIntro();
				break;
			case 2:
				paintGameLoading();
				break;
			case 3:
				paintMenuLoading();
				break;
			case 4:
				paintLanguageSelect();
				break;
			case 5:
				paintSoundPrompt();
				break;
			case 6:
				paintTitle();
				break;
			case 7:
				paintMainMenu();
				break;
			case 8:
				paintOptions();
				break;
			case 9:
				paintHelp();
				break;
			case 10:
				drawCredits();
				break;
			case 11:
				paintConfirmMenu();
				break;
			case 12:
				paintTrackSelect();
				break;
			case 13:
				paintEventSelect();
				break;
			case 15:
				paintCarSelect();
				break;
			case 16:
				paintGarage();
				break;
			case 18:
				paintDriverSelect();
				break;
			case 19:
				drawPreRaceMenu();
				break;
			case 20:
				paintRaceLoading();
				break;
			case 21:
				paintRaceUnloading();
				break;
			case 22:
				drawRace();
				break;
			case 23:
			case 25:
				paintPauseMenu();
				break;
			case 26:
				paintSummary();
				break;
			case 27:
				drawCarPreview();
				break;
			case 28:
				paintQuit();
				break;
			case 30:
				paintLanguageOptions();
				break;
			case 31:
				paintEnding(133);
				break;
			case 32:
				paintEnding(134);
				break;
			case 100:
				clearScreen();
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
	 * Blends two colours by alpha (0..256); the result is opaque.
	 */
	static final int blendColor(int front, int back, int alpha) {
		// Starts on the red byte; each pass shifts down to green, then blue, and the loop ends
		// when the mask reaches 0.
		int mask = 16711680;
		// The alpha byte is preset to all ones, so the result is always opaque, whatever alpha the
		// inputs carry.
		int result = -16777216;
		if (alpha <= 0) {
			return back;
		}
		if (alpha >= 256) {
			return front;
		}
		while (mask > 0) {
			// Example: red 0xFF0000 blended with 0 at alpha 128 gives 0x7F800000 >> 8 = 0x7F8000,
			// masked to 0x7F0000. The red sum can pass Integer.MAX_VALUE, but the arithmetic shift
			// plus the mask still keep the correct byte.
			result |= ((front & mask) * alpha + (back & mask) * (256 - alpha) >> 8) & mask;
			mask >>= 8;
		}
		return result;
	}

	/**
	 * Runs the logic of the current state.
	 */
	void update() {
		try {
			switch (gameState) {
			case 0:
				loadStartupResources();
				// Once resources are loaded, state 0 moves straight on to state 1 and restarts the
				// tick count.
				setGameState(1);
				tickCount = 0L;
				break;
			case 1:
				updateIntro();
				break;
			case 2:
				loadGameStep();
				break;
			case 3:
				advanceState = true;
				// Runs one loading step per tick. When loadMenuStep reports completion, music starts,
				// a fade begins and the game goes to state 6. loadStep moves on only if
				// advanceState is still true after loadMenuStep returns.
				if (loadMenuStep(loadStep)) {
					playMidi(0, 1);
					noticeHeight = 0;
					noticeStep = 2;
					noticeTime = System.currentTimeMillis();
					setGameState(6);
				}
				if (advanceState) {
					loadStep++;
				}
				break;
			case 4:
				updateLanguageSelect();
				break;
			case 5:
				updateSoundPrompt();
				break;
			case 6:
				updateTitle();
				break;
			case 7:
				updateMainMenu();
				updateKeyCombo();
				break;
			case 8:
				updateOptions();
				break;
			case 9:
				updateHelp();
				break;
			case 10:
				updateCredits();
				break;
			case 11:
				updateConfirmMenu();
				break;
			case 12:
				updateTrackSelect();
				break;
			case 13:
				updateEventSelect();
				break;
			case 15:
				updateCarSelect();
				break;
			case 16:
				updateGarage();
				break;
			case 18:
				updateDriverSelect();
				break;
			case 19:
				updatePreRaceMenu();
				break;
			case 20:
				updateRaceLoading();
				break;
			case 21:
				updateRaceUnloading();
				break;
			case 22:
				updateRace();
				break;
			case 23:
				updatePauseMenu();
				break;
			case 25:
				closeRaceMenu();
				break;
			case 26:
				updateSummary();
				break;
			case 27:
				updateCarPreview();
				break;
			case 28:
				updateQuit();
				break;
			case 30:
				updateLanguageOptions();
				break;
			case 31:
				updateEnding();
				break;
			case 32:
				updateEnding();
				break;
			case 100:
				processStartup();
				break;
			case 24:
			case 29:
			default:
				break;
			}
		} catch (Exception e) {
		}
		// Runs after the switch, even when a handler threw, so tickCount counts every tick.
		tickCount++;
	}

	static void chooseQuickRaceTrack() {
		// The highest palette index of the active car's body sprite (its last paint colour).
		colorFrameCount = carBodies[activeCar].texSlot.sprite.paletteCount - 1;
		quickRace = true;
		int variantCount = 0;

		// Flags which of the 7 variants pass meetsTrackCost; the random pick is made only among
		// flagged slots.
		int[] eligible = new int[7];
		for (int i = 0; i < 7; i++) {
			if (meetsTrackCost(i, 0)) {
				eligible[i] = 1;
				variantCount++;
			} else {
				eligible[i] = 0;
			}
		}
		TrigMath.seedRandom((int) System.currentTimeMillis());
		// Gives a 1-based rank among the eligible variants. At least one variant must qualify,
		// since a count of 0 makes the modulo throw ArithmeticException.
		int target = (TrigMath.nextRandom() % variantCount) + 1;
		int matches = 0;
		int selected = 0;
		// Scans for the target-th flagged slot and stops one past it. Example: flags 0,1,1 with
		// target 2 leave matches at 3, so quickRaceTrack becomes 2.
		while (target > 0) {
			if (eligible[matches] == 1) {
				target--;
			}
			matches++;
		}
		selected = matches;
		// The very first pick ignores the random result, saves a record and always uses track 0.
		if (tutorialDone) {
			quickRaceTrack = (byte) (selected - 1);
		} else {
			tutorialDone = true;

			syncSaveRecord(true);

			quickRaceTrack = 0;
		}
		// Row 0 of the chosen track supplies the race mode (slot 5) and variant (slot 4), plus
		// target count, time and bonus (slots 11, 10, 9) for modes 2 and 4.
		raceType = trackConfigs[quickRaceTrack][0][5];
		if (raceType == 2 || raceType == 4) {
			goldThreshold = trackConfigs[quickRaceTrack][0][11];
			silverThreshold = trackConfigs[quickRaceTrack][0][10];
			bronzeThreshold = trackConfigs[quickRaceTrack][0][9];
		}
		nightTrack = trackConfigs[quickRaceTrack][0][4];
		speedBonus = bonusB = bonusC = bonusD = 0;
		topSpeedNow = carMeshData[activeCar][5];
		if (!metricFlag) {
			// Kilometres to miles
			topSpeedNow = (topSpeedNow * 1000) / 1609;
		}
		// Slot 1 holds the unlock count, and its last entry is used. A count of 0 leaves both
		// unlock values at -1.
		int count = carStats[activeCar][1];
		count--;
		if (count >= 0) {
			pendingStyleIndex = styleIndices[activeCar][count];
			pendingStyleFrame = styleFrames[activeCar][count];
		} else {
			pendingStyleIndex = -1;
			pendingStyleFrame = -1;
		}
	}

	static void resetRace() {
		resetInput(0);
		// Mode 1 runs two laps from position 1 with boost off; every other mode runs three laps
		// from position 7 and leaves rivalPlaced as it was.
		if (raceType == 1) {
			startPosition = 1;
			totalLaps = 2;
			rivalPlaced = false;
		} else {
			startPosition = 7;
			totalLaps = 3;
		}
		RoadRenderer.setPosition(2);
		player.initRace();

		// Stores four trail slots, or two when the player car has a ramp.
		int trailCount = 4;
		if (player.hasRamp) {
			trailCount = 2;
		}
		for (int i = 0; i < trailCount; i++) {
			player.storeTrail(i);
		}

		rivalCar.initRace();
		trafficCar.initRace();
		followerCar.initRace();

		// Entering state 22 routes the following ticks to updateRace and drawRace; the resets
		// below happen after the switch.
		setGameState(22);

		statePhase = 0;
		phaseTime = 0;
		tickCount = 0;
		topTextId = -1;
		topTextTimer = 0;
		countdownText = -1;
		countdownTimer = 0;
		chasing = false;
		camPitch = 0;
		menuDirty = false;
		driftChance = false;
		lastEventTime = 0;
		raceWon = false;
		raceOver = false;
		prizeMoney = 0;
		for (int i = 0; i < raceCounters.length; i++) {
			raceCounters[i] = 0;
		}
		lastAwardTime = 0;
		lapScore = 0;
		endingFlag = false;
		// Mode 3 starts with 30000 prize money and credits the same amount to bonus slot 14.
		if (raceType == 3) {
			prizeMoney = 30000;
			raceCounters[14] = raceCounters[14] + 30000;
		}
		snapshotPending = false;
		bannerTimer = 0;
		bonusCountdown = 0;
		hasBonus = false;
		warningTimer = rewardMeter = 0;
		prevRewardMeter = 0;
		resetPopups();
		altSpawnUsed = false;
		trafficSpawnCount = lastFollowerTick = 0L;
		TrigMath.seedRandom((int) System.currentTimeMillis());
		// Starts below zero; updateRace clamps it to 0 on the first racing tick.
		messageTimer = -1;
		topTextTimer = 0;
		hintTimer = 0;
		// Resets the field of view so drawRace starts from the base 60 degrees.
		setupPerspective(60);
		boostZoom = 0;
		damageFlashTicks = 0;
		highestLap = 0;
	}

	static void updateRace() {
		// Phase length in phaseTime units. The finish phase lasts 2 of these plus 3000, 13000
		// in all.
		int elapsedTimeChunk = 5000;

		switch (statePhase) {
		case 0:
			scrollOffset = 0;
			if (isSoundPlaying()) {
				closePlayer();
			}
			updateCameraFromTrack();
			// The intro holds until phaseTime reaches the chunk or one of the masked keys is
			// down.
			if (phaseTime < elapsedTimeChunk && (keysPressed & 0xC020) == 0) {
				break;
			}
			tickCount = 0;
			camYaw = player.heading;
			camDist = Vehicle.baseCameraDistance;
			phaseTime = 0;
			playMidi(raceMusic, 0);
			// Places the start camera along the player heading at 700-camDist units ahead, using
			// 12-bit fixed-point cos/sin. It is then shifted by a 1000-unit offset rotated to
			// heading-1024, and set 450 above the player. Example: camDist 200 gives 500 units
			// ahead.
			int centerX = player.posX + ((700 - camDist) * TrigMath.cos(camYaw) >> 12);
			int centerY = player.posY + ((700 - camDist) * TrigMath.sin(camYaw) >> 12);
			int offsetAngle = camYaw - 1024;
			centerX += (TrigMath.cos(offsetAngle) * 1000 >> 12) - (TrigMath.sin(offsetAngle) * 1000 >> 12);
			centerY += (TrigMath.sin(offsetAngle) * 1000 >> 12) + (TrigMath.cos(offsetAngle) * 1000 >> 12);
			int centerZ = player.posZ + 450;
			initRace(camYaw, centerX, centerY, centerZ);
			updateCars();
			statePhase = 1;
			topTextId = -1;
			topTextTimer = 0;
			// Seeds the label with the current section, so the change check in phase 2 does not
			// fire on the first racing tick.
			countdownText = RoadRenderer.stripTextIds[RoadRenderer.currentStrip];
			countdownTimer = 0;
			break;
		case 1:
			// Waits for finished; then the player is released and racing begins with a fresh phase
			// timer.
			if (finished) {
				player.finished = false;

				statePhase = 2;
				camLag = 0;
				camPitch = 0;
				phaseTime = 0;
				updateBoost();
			}
			updateCars();
			updateNitro();
			break;
		case 2:
			// Opponents and rivalCar step before the player, so the player reacts to their
			// positions for this tick.
			updateRaceAi();
			handlePlayerInput();
			trafficCar.update();
			trafficCar.updateMotion();
			trafficCar.updateEffects();
			followerCar.update();
			followerCar.updateMotion();
			followerCar.updateEffects();
			rivalCar.update();
			rivalCar.updateMotion();
			rivalCar.updateEffects();

			player.updateTrackState();
			player.update();
			player.updateMotion();
			player.updateEffects();
			// Moving backwards fills wrongWayTime and moving forward drains it. When it reaches
			// wrongWayLimit, the player respawns one segment back with the same side, flashes
			// for respawnFlashTicks ticks and both opponents are switched off, and the count starts again.
			if (player.active && (!player.destroyed) && player.speed > 0) {
				if (player.reversed) {
					wrongWayTime += frameDelta;
				} else {
					wrongWayTime -= frameDelta;
				}
				if (wrongWayTime >= wrongWayLimit) {
					wrongWayTime = 0;
					damageFlashTicks = respawnFlashTicks;
					lastFlashTime = currentTime;
					int savedSide = player.playerSide;
					player.spawnOnTrack(player.segmentIndex - 1);
					player.playerSide = savedSide;
					followerCar.active = false;
					trafficCar.active = false;

				}
				if (wrongWayTime < 0) {
					wrongWayTime = 0;
				}
			}
			if (player.lifeTime <= 0) {
				stopBonus();
				if (chasing) {
					camPitch = 0;
				}
				chasing = false;
			}
			updateRaceTimers();
			// The race ends when the player is intact and has run enough laps, or mode 3 has set
			// endingFlag, or mode 2 has reached goldThreshold. The heading and speed saved here
			// drive the slowdown in phase 3.
			if ((!player.destroyed) && (player.lapCount >= totalLaps || (raceType == 3 && endingFlag) || (raceType == 2 && lapScore >= goldThreshold))) {
				if (raceType == 3 && endingFlag) {
					player.playerSide = 0;
				}
				statePhase = 3;
				phaseTime = 0;
				startHeading = player.targetHeading;
				startSpeed = player.speed;
				rampProgress = 0;
				topTextTimer = 0;
				stopBonus();
				checkRaceResult();
				rivalCar.active = false;
				followerCar.active = false;
				trafficCar.active = false;
			}
			if (countdownText != RoadRenderer.stripTextIds[RoadRenderer.currentStrip]) {
				countdownTimer = 30;
				countdownText = RoadRenderer.stripTextIds[RoadRenderer.currentStrip];
			}
			countdownTimer--;
			if (countdownTimer < 0) {
				countdownTimer = 0;
			}

			// At most one award every 1000 currentTime units while the segment index is 3 or more:
			// bonus 15 at index 4 and above, otherwise 14, plus 18 when drifting.
			if ((!player.destroyed) && (player.speedBand >= 3) && ((currentTime - lastAwardTime) > 1000)) {
				lastAwardTime = currentTime;
				if (player.speedBand >= 4) {
					onStageEvent(15);
				} else {
					onStageEvent(14);
				}
				if (player.drifting) {
					onStageEvent(18);
				}
			}
			break;
		case 3:
			if (chasing) {
				camPitch = 0;
			}
			chasing = false;
			phaseTime += frameDelta;
			if (phaseTime <= elapsedTimeChunk * 2) {
				initCameraFollow();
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
					player.targetHeading = TrigMath.lerp(startHeading, startHeading + 715, (rampProgress * 100) / 3500);
				} else {
					player.setSpeed(0);
					rampProgress = 3500;
					player.steerHeading = startHeading + 715;
				}
				player.update();
				player.updateMotion();
				player.updateEffects();
			} else {
				player.clearFlag(-1);
				player.setSpeed(0);
				player.update();
				player.updateMotion();
				player.updateEffects();
			}
			// After 13000 units of phaseTime the finish ends and the game moves to state 21.
			if (phaseTime > elapsedTimeChunk * 2 + 3000) {
				if (isSoundPlaying()) {
					closePlayer();
				}
				setGameState(21);
			}
			break;
		}
		// HUD timers that tick only in phases 1, 2 and 4.
		if (statePhase == 2 || statePhase == 1 || statePhase == 4) {
			if (controlsVisible && finished) {
				updateFinish();
			}
			updateCamera(player);
			if (raceType != 3) {
				updateBonusCamera();
			}
			topTextTimer--;
			if (topTextTimer < 0) {
				topTextTimer = 0;
			}
			messageTimer--;
			if (messageTimer < 0) {
				messageTimer = 0;
			}
			// The message slides in by a fifth of half the screen width per tick, capped at half
			// the width, and slides out by a third per tick without a cap once the timer drops
			// below 10. Example: width 240 gives steps of 24 up to 120, then 40.
			if (messageTimer > 10 && messageX < screenWidth >> 1) {
				messageX += (screenWidth >> 1) / 5;
				if (messageX > screenWidth >> 1) {
					messageX = screenWidth >> 1;
				}
			}
			if (messageTimer < 10) {
				messageX += (screenWidth >> 1) / 3;
			}

			hintTimer--;
			if (hintTimer < 0) {
				hintTimer = 0;
			}
			if (player.boostTimer > 0) {
				boostZoom += 4;
			} else {
				boostZoom--;
			}
			if (boostZoom < 0) {
				boostZoom = 0;
			}
			if (boostZoom > boostZoomMax) {
				boostZoom = boostZoomMax;
			}
		}
		// This key bit opens the state 23 menu from any phase.
		if ((keysPressed & 0x8000) != 0) {
			openMenu(23, 0);
		}
	}

	/**
	 * Draws the race; when statePhase is 4 it draws into the snapshot buffer first.
	 */
	static void drawRace() {
		Graphics savedGraphics = graphics;
		// Flips sign every frame, starting from 1.
		shakeSign *= -1;
		if (chasing) {
			if (fieldOfView != 60) {
				setupPerspective(60);
			}
			placeCamera(camYaw, camPitch, 0, camX, camZ, camY);
		} else {
			// Maps the clamped boostZoom onto the field of view: 10 of 20 gives 70. The else
			// branch runs only if boostZoom leaves 0..boostZoomMax.
			if (boostZoom >= 0 && boostZoom <= boostZoomMax) {
				setupPerspective((boostZoom * 20) / boostZoomMax + 60);
			} else {
				if (boostZoom == 0 && fieldOfView != 60) {
					setupPerspective(60);
				}
				if (boostZoom == boostZoomMax && fieldOfView != 80) {
					setupPerspective(80);
				}
			}
			placeCamera(camYaw, TrigMath.addAngles(TrigMath.wrapAngle(camPitch), TrigMath.wrapAngle(angleStep)), 0, camX, camZ, camY + bumpLift);
		}
		applyCameraRotation(camPitch);
		// Runs on the frame after a snapshot: it greys snapshotImage, starts the banner and returns
		// to racing.
		if (snapshotPending) {
			grayscaleImage(snapshotImage, 4096);
			bannerTimer = 16384;
			statePhase = 2;
			snapshotPending = false;
		}
		// In phase 4 the screen is cleared to white and drawing is redirected into snapshotImage.
		// The offset aligns the image with the bottom centre of the 3D band.
		if (statePhase == 4) {
			graphics.setColor(16777215);
			graphics.setClip(0, 0, screenWidth, screenHeight);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			graphics = snapshotImage.getGraphics();
			graphics.translate(-((screenWidth >> 1) - (snapshotImage.getWidth() >> 1)), -(bandHeight + view3DHeight + (-snapshotImage.getHeight())));
		}
		RoadRenderer.setHeading(camYaw);
		// The lateBackground setting moves the background pass after the band clear instead of
		// before it.
		if (!GameConfig.lateBackground) {
			RoadRenderer.renderBackground(graphics, graphics3D, camYaw, camY, false);
		}
		if (statePhase == 4) {
			graphics.translate((screenWidth >> 1) - (snapshotImage.getWidth() >> 1), bandHeight + view3DHeight + (-snapshotImage.getHeight()));
			graphics.setClip(0, 0, snapshotImage.getWidth(), snapshotImage.getHeight());
			graphics3D.bindTarget(graphics, true, 0);
			graphics3D.setViewport(-((screenWidth >> 1) - (snapshotImage.getWidth() >> 1)), -(view3DHeight + (-snapshotImage.getHeight())), screenWidth, view3DHeight);
			graphics3D.clear(background);
		} else {
			clearScreenBand(RoadRenderer.skyColor);
		}
		if (GameConfig.lateBackground) {
			RoadRenderer.renderBackground(graphics, graphics3D, camYaw, camY, true);
		}
		RoadRenderer.updateRoadState();
		RoadRenderer.render(graphics3D, 0);

		if (raceType != 3) {
			renderBonusCar();
		}
		RoadRenderer.render(graphics3D, 1);

		int shadowR = 0;
		int shadowG = 0;
		int shadowAlpha = 153;

		// Flash brightness fades by 30 per frame down to 0.
		RoadRenderer.lastSpriteTimer -= 30;

		if (RoadRenderer.lastSpriteTimer < 0) {
			RoadRenderer.lastSpriteTimer = 0;
		}

		// In the chase view all cars are drawn 100 higher; these saved heights are restored after
		// the car passes.
		final int savedPlayerZ = player.posZ;
		final int savedGroundY = player.groundY;
		final int savedRivalZ = rivalCar.posZ;
		final int savedTrafficBZ = trafficCar.posZ;
		final int savedTrafficCZ = followerCar.posZ;
		if (chasing) {
			player.posZ += 100;
			player.groundY += 100;
			rivalCar.posZ += 100;
			trafficCar.posZ += 100;
			followerCar.posZ += 100;
		}
		// While the damage flash runs, the player's car is hidden every other frame
		if (!(damageFlashTicks > 0 && (damageFlashTicks & 1) != 1) || (gameState != 22)) {
			carShadow.renderScaled(graphics3D, player.posX, player.posY, player.groundY, player.heading, player.tilt, shadowR, shadowG, shadowScaleX, shadowScaleY, 1f, 0x30303 | (shadowAlpha << 24));
		}
		if (GameConfig.opponentShadows) {
			if (trafficCar.active) {
				carShadow.renderScaled(graphics3D, trafficCar.posX, trafficCar.posY, trafficCar.posZ, trafficCar.heading, trafficCar.roll, shadowR, shadowG, shadowScaleX, shadowScaleY, 1f, 0x30303 | (shadowAlpha << 24));
			}
			if (followerCar.active) {
				carShadow.renderScaled(graphics3D, followerCar.posX, followerCar.posY, followerCar.posZ, followerCar.heading, followerCar.roll, shadowR, shadowG, shadowScaleX, shadowScaleY, 1f, 0x30303 | (shadowAlpha << 24));
			}
			if (rivalCar.active) {
				carShadow.renderScaled(graphics3D, rivalCar.posX, rivalCar.posY, rivalCar.groundY, rivalCar.heading, rivalCar.tilt, shadowR, shadowG, shadowScaleX, shadowScaleY, 1f, 0x30303 | (shadowAlpha << 24));
			}
		}
		player.drawTrail(graphics3D);

		trafficCar.drawAll(graphics3D);
		followerCar.drawAll(graphics3D);
		rivalCar.drawAll(graphics3D);
		// During a damage flash the player is hidden on even tick counts, and only in state 22.
		if (!(damageFlashTicks > 0 && (damageFlashTicks & 1) != 1) || (gameState != 22)) {
			player.drawAll(graphics3D);
		}
		if (!(damageFlashTicks > 0 && (damageFlashTicks & 1) != 1) || (gameState != 22)) {
			if (raceType == 3) {
				player.drawHighlights(graphics3D);
			} else {
				followerCar.drawHighlights(graphics3D);
			}
		}
		// The flash counter falls by one each time more than flashInterval currentTime units have
		// passed.
		if ((currentTime - lastFlashTime > flashInterval)) {
			lastFlashTime = currentTime;
			damageFlashTicks--;
			if (damageFlashTicks < 0) {
				damageFlashTicks = 0;
			}
		}
		player.posZ = savedPlayerZ;
		player.groundY = savedGroundY;
		rivalCar.posZ = savedRivalZ;
		trafficCar.posZ = savedTrafficBZ;
		followerCar.posZ = savedTrafficCZ;
		if (GameConfig.effectsEnabled) {
			if (statePhase == 1 || (controlsVisible && statePhase == 2)) {
				drawCars(graphics3D);
			}
			if ((statePhase == 3) && (phaseTime > 10000) && (bonusType >= 0)) {
				carModel.transform.setIdentity();
				// Places the model 500 units ahead of the camera and 50 above it, scaled into
				// world units. bonusType 0..2 picks sequence 2-bonusType.
				carModel.transform.postTranslate((camX + (500 * TrigMath.cos(camYaw) >> 12)) / GameConfig.worldScale, (camZ + (500 * TrigMath.sin(camYaw) >> 12)) / GameConfig.worldScale, (camY + 50) / GameConfig.worldScale);
				carModel.transform.postRotate((camYaw - 2048) / 11.37f, 0.0f, 0.0f, 1.0f);
				if (bonusType <= 2) {
					carModel.renderSequence(graphics3D, 0, 2 - bonusType);
				}
			}
		}
		releaseRenderTarget();
		// Restores the normal band viewport and re-applies the image offset for the 2D overlays of
		// the snapshot.
		if (statePhase == 4) {
			graphics3D.setViewport(0, bandHeight, screenWidth, view3DHeight);
			graphics.translate(-((screenWidth >> 1) - (snapshotImage.getWidth() >> 1)), -(bandHeight + view3DHeight + (-snapshotImage.getHeight())));
		}
		if (!chasing) {
			if (sunBackdropX > 0 && sunBackdropY > 0) {
				if (GameConfig.touchEffect) {
					drawLensFlare(graphics, screenWidth >> 1, bandHeight + (view3DHeight >> 1), 0);
				}
			}
		}

		if (GameConfig.showHints && (selectedDriver >= 0)) {
			int sty = scrollOffset + portraits[selectedDriver].getFrameHeight(0);
			if ((sty > 0) && (statePhase == 1 || statePhase == 0 || (statePhase == 2 && controlsVisible))) {
				portraits[selectedDriver].drawGroup(graphics, 0, scrollOffset, bandHeight + view3DHeight - portraits[selectedDriver].getFrameHeight(0), 0);
			}
		}
		if (GameConfig.wheelParticles) {
			for (int i = 0; i < (player.hasRamp ? 1 : 2); i++) {
				player.wheelParticlesB[i].renderParticles(null);// draws the particles
			}
		}
		if ((statePhase != 1) && (statePhase != 0) && (!rivalCar.destroyed) && (rivalCar.active) && (!controlsVisible)) {
			// Projects a point 250 above rivalCar to screen space; the label is drawn at
			// projectedX/projectedY from the band centre.
			TrigMath.computeSteering(cameraScale, projW, projH, viewportWidth, viewportHeight, camFwdX, camFwdZ, camSinPitch, camUpX, camUpY, camUpZ, camSinYaw, camNegCosYaw, camZero, camX, camZ, camY, rivalCar.posX, rivalCar.posY,
					rivalCar.posZ + 250);
			if (raceType == 3) {
				int hint = 0;
				// Mode 3 shows hint 1 when either car is on side 0; other modes pick the label by
				// rivalCar side.
				if ((player.playerSide == 0) || (rivalCar.playerSide == 0)) {
					hint = 1;
				}
				footerFont.drawGroup(graphics, hint, (screenWidth >> 1) + TrigMath.offsetX, bandHeight + (view3DHeight >> 1) - TrigMath.offsetY, 0);
			} else {
				smallFont.drawGroup(graphics, rivalCar.playerSide, (screenWidth >> 1) + TrigMath.offsetX, bandHeight + (view3DHeight >> 1) - TrigMath.offsetY, 0);
			}
		}
		if ((statePhase == 3) && (phaseTime > 10000)) {
			drawBackdrop();
		}
		if (!menuDirty) {
			drawStatusBar();
		}
		// Adds the speed and unit text (id 76 for metric, 77 otherwise) to the snapshot. It then
		// restores the screen Graphics and flags the snapshot for the next frame.
		if (statePhase == 4) {
			graphics.translate((screenWidth >> 1) - (snapshotImage.getWidth() >> 1), bandHeight + view3DHeight + (-snapshotImage.getHeight()));
			detailFont.setPalette(0);
			detailFont.drawStringOption(graphics, "" + (player.displaySpeed) + " " + (getText(metricFlag ? 76 : 77)), 0, 0, 20, 16777215, true);

			graphics = savedGraphics;
			snapshotPending = true;
		}
	}
}
