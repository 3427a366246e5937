/*
 * Holds the game's shared state as static fields and drives MIDI playback through one MMAPI Player
 * at a time. loadSound fetches a sound's bytes once into soundData. playMidi then closes any
 * previous player, builds a new one from those bytes, records the start time and the index in
 * state, and starts it. isSoundPlaying later compares elapsedTime against soundLengths, and
 * closePlayer tears the player down and resets state to -1. playerUpdate pauses and resumes that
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

/**
 * Almost everything here is static, so the whole program reads and writes one shared set of
 * values. The PlayerListener part is what playerUpdate serves.
 */
public final class ResourceLoader extends Canvas implements Runnable, Offsets, PlayerListener {
  static int cheatStage = -1;

  static int cheatLevel = 0;

  static boolean paused = false;

  /**
   * The only player in use; playMidi replaces it, and stopPlayer, startPlayer and closePlayer all
   * check it for null before touching it.
   */
  static Player player2;

  /**
   * Sound bytes per index, filled lazily by loadSound; its 12 slots line up with soundStartTimes
   * and soundLengths, so valid sound indices run from 0 to 11.
   */
  static byte[][] soundData = new byte[12][];

  static boolean loaded = false;

  /**
   * Index of the sound last started by playMidi, or -1 when none; isSoundPlaying uses it to index
   * soundStartTimes and soundLengths, so it must stay below 12.
   */
  static int state;

  /**
   * The loop count given to playMidi; 0 marks endless looping, and closePlayer sets -1.
   */
  static int loopCount;

  static boolean playerStarted = false;

  static int pendingSoundId = -1;

  /**
   * The value of elapsedTime at the moment playMidi last started each sound.
   */
  static long[] soundStartTimes = new long[12];

  /**
   * Per-sound length in the same units as elapsedTime; isSoundPlaying treats a non-looping sound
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

  static final int[][] carSpriteIds = {
    { 61, 61, 30, 103 },
    { 62, 62, 34, 106 },
    { 63, 63, 31, 104 },
    { 64, 64, 32, 105 },
    { 65, 65, 33, 107 }
  };

  /**
   * 31 ascending values, the first of them 0.
   */
  static final int[] carPrices = {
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

  static final int[] bonusScores = { 8000, 4000, 2000 };

  static final int[] upgradeCosts = { 5000, 10000, 25000 };

  static final int[][] menuEntries = { { 12, 87, 90, 1 }, { 10, 88, 91, 10 }, { 11, 89, 92, 17 } };

  static final int[][] carRatings = {
    { 184, 192, 52, -80, 19 },
    { 188, 192, 53, -58, 18 },
    { 185, 192, 52, -52, 24 },
    { 186, 193, 53, 7, 15 },
    { 187, 194, 53, 11, 5 },
    { 190, 196, 53, 36, 28 },
    { 191, 197, 53, 67, 21 }
  };

  static byte[] saveData;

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
   * Fourteen entries, the same count as itemIcons.
   */
  static final int[] delayTable = { 6, 50, 6, 20, 6, 50, 6, 50, 6, 50, 6, 50, 6, 50 };

  static final int[] itemIcons = { 103, 27, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 };

  static final int[] keyCodes2 = { 30, 31, 34, 35, 36, 38 };

  static final int[] softKeyItemsA = { 7, 8 };

  static final int[] softKeyItemsB = { 1, 0 };

  static final int[] keyCodes = { 310, 314, 42, 43, 315, 316 };

  static final int[] menuIds = { 314, 315, 316 };

  static final int[] menuItemsAlt = { 39, 41, 40 };

  static final int[] menuItemsExtra = { 42, 43, 45 };

  static final int[] menuSoundIdsAlt = { 42, 43, 45 };

  static int frameDelta = 0;

  static int fieldOfView;

  static int viewRange;

  static int frameCounter;

  static int targetFps = 20;

  static int maxDrawDistance = 5000;

  static int lodLevel = 5;

  static int cullDistance = 250;

  /**
   * Starts at -1, so the first setCurrentValue call records -1 as the previous state in cursorY.
   */
  static int gameState = -1;

  static int menuPhase;

  /**
   * setCurrentValue writes the gameState being left into this field.
   */
  static int cursorY;

  static int menuPhase2;

  static int pendingCount;

  static int bestLap;

  static int raceType;

  static int lapCount;

  static int endIndex;

  static int gridRows;

  static int checkpointA;

  static int checkpointB;

  static int bronzeThreshold;

  static boolean endingFlag;

  static boolean hasMusic;

  static int prizeMoney;

  static int lapScore;

  static final int[] betAmounts = { 5, 10, 25, 50, 100, 250, 500, 1000, 2000, 3000, 5000, 10000, 15000, 20000, 30000, 50000 };

  static final int[] fadeSteps = { 524288, 2, 8, 128, 512 };

  static Graphics graphics = null;

  static Graphics3D graphics3D = null;

  static Camera camera;

  static Transform cameraTransform;

  static Background background;

  static Vehicle player;

  static Vehicle cameraNode;

  static Vehicle opponentCarB;

  static Vehicle opponentCarC;

  static MeshModel hudSpriteA;

  static MeshModel hudSpriteB;

  static MeshModel bigSprite;

  static MeshModel activeSprite;

  static float scaleX;

  static float scaleY;

  static boolean isPlaying;

  static MeshModel menuSpriteA;

  static MeshModel menuSpriteB;

  static int damageFlashTicks;

  static long lastFlashTime;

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

  static int layoutC;

  static int layoutD;

  static int layoutE;

  static int layoutF;

  static int layoutG;

  static int layoutH;

  static int hudOffset;

  static int angleStep;

  static int cursorY2;

  static int configIndex;

  static int selectedItem;

  static int currentMenu = 1;

  static Image backgroundImage;

  static Graphics bufferGraphics;

  static int lastKey;

  static long elapsedTime;

  static long pauseStartTime;

  static long elapsedTime2;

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

  static ScrollLayer footerFont;

  static ScrollLayer digitFont;

  static ScrollLayer bgSprites;

  static ScrollLayer bannerFont;

  static ScrollLayer buttonSprites;

  static Image backgroundImage3;

  static Image backgroundImage2;

  static int barLeftWidth;

  static int barRightWidth;

  static int cursorIndex;

  static int columnCount;

  static int menuStyle;

  static int pageIndex;

  static int alignFlags;

  static int hudX;

  static int hudY;

  static int hudWidth;

  static int hudHeight;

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

  static ScrollLayer[] scrollLayers = new ScrollLayer[3];

  static ScrollLayer cursorSprite;

  static ScrollLayer progressBar;

  static int transitionTimer;

  static int mapWidth;

  static int mapHeight;

  static int dstWidth;

  static int dstHeight;

  static int dstX;

  static int dstY;

  static int dstYOffset;

  static int[] pixelBuffer;

  static int[] colorBuffer;

  static int[] paletteIndexBuffer;

  static int[] paletteMap;

  static int paletteCount;

  static int[] paletteR;

  static int[] paletteG;

  static int[] paletteOut;

  static int frameDeltaMs = 0;

  static long animTime = 0L;

  static int blinkCounter = 0;

  static int currentLevel;

  static int menuIndex;

  static boolean advanceState;

  static short[] heightMap;

  static byte[] tileMap;

  static int layoutMode = -1;

  static boolean needsRedraw;

  static boolean needsRedraw2;

  static boolean clearFlag;

  static boolean listDirty;

  static int clipX;

  static int clipY;

  static int clipW;

  static int clipH;

  static int clipCount;

  static int clipFlags;

  static int clipOrigin;

  /**
   * Written by updateScreenSize; initScreenLayout reads the width from here, so the size must be
   * read first.
   */
  static int screenWidth;

  static int screenHeight;

  static int carVariant;

  /**
   * playMidi starts nothing unless this is true.
   */
  static boolean showHint;

  static boolean metricFlag;

  static int[] actionTable;

  static int[] menuLabelSuffix;

  static byte[] archiveBuffer;

  static int bottomMargin;

  static int lastSkidIndex = -1;

  static int iconTimer = 0;

  static int lastKey2 = 0;

  static int pendingKey = -1;

  static int messageId = -1;

  static int messageFrame = 0;

  static int messageTimer = 0;

  static byte[] messageBytes;

  static int countdownText = -1;

  static int countdownTimer = 0;

  static int scrollIndex;

  static int scrollX;

  static int scrollCount;

  static int[] scrollMetrics;

  static int cycle;

  static boolean hasSave;

  static boolean introDone;

  static boolean suspended;

  static int hideTimer;

  static boolean menuDirty;

  static int bestTime;

  static int bestScore;

  static int money;

  static boolean finishFlag;

  static int finishFrames;

  static int clipX2;

  static int clipHeight2;

  static int clipY2;

  static int clipWidth;

  static int[] bestScores;

  static byte[] carOwned;

  static boolean altTrackFlag;

  static int altTrack;

  static int currentRow;

  static int dropRow;

  static int musicVolume;

  static boolean overlayShown = false;

  static int popupX;

  static int popupY;

  static int popupWidth;

  static int popupHeight;

  static int popupStep;

  static long popupTime;

  static int slideX;

  static int slideY;

  static int slideStep;

  static int slideStartX = -140;

  static int slideStartY = -110;

  static int slideTargetX;

  static int slideTargetY;

  static byte slideDirection;

  static long slideStartTime;

  static long slideEndTime;

  /**
   * The only per-instance field; everything else lives at class level.
   */
  int frameIndex;

  static int textX;

  static int textY;

  static int textWidth;

  static int textHeight;

  static String messageText;

  static boolean messageShown = false;

  static boolean firstRun = true;

  static int loadStep;

  static int loadTotal;

  static int loadProgress;

  static int loadStage;

  static int loadIndex;

  static int loadCount;

  private static int keyState;

  private static int keyBits2;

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

  static final int[][] menuLayouts = {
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

  static MeshModel[] carNodesB;

  static int sceneAngle;

  static Image2D bodyTexture;

  static Image2D envImageSmall;

  static int cameraDist;

  static int cameraTilt;

  static int animStep;

  static boolean gridReady;

  static int[] tempSlots = new int[4];

  static int gridWidth;

  static int activeCar;

  static int carWidth;

  static int carHeight;

  static int infoW;

  static int infoH;

  static int bottomBarOffset;

  static short bonusPoints;

  static Image backgroundImage4 = null;

  static int[] gradientPixels = null;

  static int[][] carMeshData;

  static int maxTextWidth = 0;

  static int maxTextHeight = 0;

  static short[][] partTypes;

  static short[][] partArgs;

  static short[][] partExtra;

  static int limitX;

  static int rotationX;

  static int limitY;

  static int radius;

  static int angleStepA;

  static int angleStepB;

  static int stepSpeed;

  static int animStep2;

  static int prevSel;

  static int headerHeight;

  static int hudW;

  static int hudH;

  static int hudX2;

  static int hudY2;

  static int hudEndX;

  static int hudEndH;

  /**
   * Seventeen rows, the same count as scalable, hudRows and unlockedItems, so an index valid for
   * one of them is valid for all.
   */
  static final short[][] actionTable2 = {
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

  static final int[][] hudRows = {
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

  static short[][][] cardData;

  static byte[] bonusPercents;

  static byte[][] carStats;

  static short[] flagBits;

  static byte[] countLimits;

  static byte[][] optionIndexA;

  static byte[][] optionIndexB;

  static byte[] carWheelCounts;

  static int pendingA;

  static int pendingB;

  static byte[] optionCounts;

  static int footerHeight2;

  static int leftX;

  static int listX;

  static int listY;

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

  static int animX;

  static int animY;

  static int iconSize;

  static int prevScroll = 0;

  static int alpha = 100;

  static int keyStep = 0;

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
   * Seven entries, matching ringIndex, whose values stay in the range 0 to 4.
   */
  public static final int[] ringX = {
    2129,
    1638,
    1228,
    409,
    -1638,
    -1884,
    -3276
  };

  public static final int[] ringIndex = {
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
  public static int[] regionOffsets = {
    0,
    11,
    15,
    25,
    29,
    52
  };

  public static int countdownFrames = -1;

  public static int countdownMax = -1;

  public static int touchX = 0;

  public static int touchYCurrent = 0;

  static int[] bonusTimers = new int[23];

  static final int[][] menuRows = {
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

  static int queueHead;

  static int[] slotValuesA;

  static int[] slotValuesB;

  static boolean[] slotFlags;

  static int elapsedSec = 0;

  static int lastSec = -1;

  static int frameTimer = 0;

  static int activeCount = 0;

  static int[] activeIds = new int[3];

  static int labelX;

  static boolean[] collected = new boolean[5];

  static boolean[] unlockedItems = new boolean[17];

  static boolean[] unlockedBadges = new boolean[3];

  static int rowHeight;

  static int[] rowX = new int[3];

  static int spawnTimer = 0;

  static int spawnIndex = 0;

  static int effectTimer;

  static int[] sectorTimes;

  static int[] sectorBest;

  static int[] sectorFlags;

  static int[] sectorMarks;

  static int[] sectorLimits;

  static int[] sectorCounts;

  static int effectTop;

  static int effectBottom;

  static int effectSlope;

  static int fadeIn;

  static int[] carBufA;

  static int[] carBufB;

  static int[] carBackA;

  static int[] bigTrack;

  static int[] carTexA;

  static int[] bigHeader;

  static boolean saving = false;

  static boolean inMenu = false;

  static boolean snapshotPending;

  static Image cornerImage;

  static int bannerTimer;

  static int viewX;

  public static int viewY;

  public static int viewWidth;

  public static int cameraScale;

  public static int viewHeight;

  public static int viewOffsetX;

  public static int viewOffsetY;

  public static int viewDepth;

  public static int viewTilt;

  public static int viewPitch;

  public static int viewYaw;

  public static int viewRoll;

  public static int viewScale;

  public static int projW;

  public static int projH;

  public static int projDepth;

  public static int projOffsetX;

  public static int projOffsetY;

  public static boolean hasBonus;

  public static int finishCountdown = 0;

  public static boolean hasFinish = false;

  static int resultIndex;

  static short resultValue;

  static boolean resultShown;

  static int resultX;

  static int resultY;

  static int resultWidth;

  static int resultHeight;

  static int resultStep;

  static int resultTimer;

  static int dialogIndex = 0;

  /**
   * Reads the size from GloftASR3.gameCanvas rather than from this object.
   */
  static void updateScreenSize() {
    screenWidth = GloftASR3.gameCanvas.getWidth();
    screenHeight = GloftASR3.gameCanvas.getHeight();
  }

  static void initScreenLayout() {
    carVariant = 0;
    // Width above 210 selects 2, above 140 selects 1, and anything narrower keeps 0; a 176-pixel
    // screen, for example, falls in the middle band.
    if (screenWidth > 210) {
      carVariant = 2;
    } else if (screenWidth > 140) {
      carVariant = 1;
    }
    carVariant = 1;
    ScrollLayer.defaultOrientation = 4;
    allocateBuffers();
  }

  /**
   * Empty body; processStartup still calls it between the layout and the state change.
   */
  static void initDisplay() {}

  // Re-reads the screen size for the first few ticks, then sets up the layout once.
  static void processStartup() {
    // Below 5 only the size is refreshed. From 5 on, the one-time setup runs and startTime is
    // zeroed, so any later call begins polling the size again.
    if (startTime < 5L) {
      updateScreenSize();
    } else {
      initScreenLayout();
      initDisplay();
      // Enters state 0 only after the layout exists, and raises the redraw flags through
      // setCurrentValue.
      setCurrentValue(0);
      startTime = 0L;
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
   * Forgets the current index without touching player2, so isSoundPlaying reports false even if
   * the player keeps running.
   */
  static void clearCurrentSound() {
    state = -1;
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
   * Leaves state and loopCount untouched, so isSoundPlaying can still report true while the player
   * is stopped.
   */
  static void stopPlayer() {
    try {
      if (player2 != null) {
        player2.stop();
      }
    } catch (Exception ex) {
    }
  }

  /**
   * Resumes the existing player from where it stopped; does nothing after closePlayer has cleared
   * player2.
   */
  static void startPlayer() {
    try {
      if (player2 != null) {
        player2.start();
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
    // Both the showHint flag and a non-negative index are required; otherwise nothing plays and
    // the call still returns true.
    if (showHint && soundIndex >= 0) {
      try {
        // The previous player is released first, so only one player ever exists and state is
        // cleared before it is set again.
        closePlayer();
        // If soundData has no bytes for this index, creation throws inside the try, nothing plays,
        // and player2 stays null from closePlayer.
        player2 = Manager.createPlayer(new ByteArrayInputStream(soundData[soundIndex]), "audio/midi");
        // Registering the canvas routes device loss and return to playerUpdate.
        player2.addPlayerListener(GloftASR3.gameCanvas);
        // isSoundPlaying measures playing time from this stored start value.
        soundStartTimes[soundIndex] = elapsedTime;
        loopCount = loops;
        // The player API takes -1 as endless, so a 0 here becomes -1, while a 3, for example, is
        // passed on unchanged as three plays.
        if (loops == 0) {
          player2.setLoopCount(-1);
        } else {
          player2.setLoopCount(loops);
        }
        state = soundIndex;
        // Prefetching realizes the player, which the API requires before controls such as
        // VolumeControl can be fetched, so this call must come before the volume line.
        player2.prefetch();
        ((VolumeControl) ((Controllable) player2).getControl("VolumeControl")).setLevel(GameConfig.volume);
        player2.start();
      } catch (Exception ex) {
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
   * Both paths return false and leave state at -1. If an error occurs, player2 is still set to
   * null, so the next playMidi creates a fresh player.
   */
  static boolean closePlayer() {
    try {
      if (player2 != null) {
        state = -1;
        loopCount = -1;
        if (player2.getState() == Player.STARTED) {
          player2.stop();
        }
        player2.deallocate();
        player2.close();
        player2 = null;
      }
      return false;
    } catch (Exception ex) {
      state = -1;
      player2 = null;
      return false;
    }
  }

  /**
   * With state -1 the answer is false, and endless looping gives true. Otherwise a sound counts as
   * playing until its length has elapsed: sound 7, started at elapsedTime 1000, is playing at
   * 10000 (9000 < 9450) but not at 10500.
   */
  static boolean isSoundPlaying() {
    if (state < 0) {
      return false;
    }
    return loopCount == 0 ? true : elapsedTime - soundStartTimes[state] < soundLengths[state];
  }

  /**
   * Keeps the outgoing state in cursorY and flags a full redraw. Going from -1 to 0, for example,
   * leaves cursorY at -1 and gameState at 0. Returns its argument so callers can chain it.
   */
  public static int setCurrentValue(int value) {
    cursorY = gameState;
    gameState = value;
    needsRedraw2 = true;
    clearFlag = true;
    return value;
  }
}
