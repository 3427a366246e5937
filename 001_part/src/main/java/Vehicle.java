/*
 * Simulates, steers and draws one car on a segmented road, with vehicleType selecting the player
 * (1) or a computer-driven car run by updateAI (2), updateFlyby (3) or updateFollow (4). Set-up
 * must follow a fixed order: load reads stats from a data buffer, applyUpgrade rescales them,
 * computeSpeedTable builds the 1024-slot speed curve and the box geometry, createModels and
 * createEffects build meshes and emitters, and initRace places the car. Each frame, update turns
 * input bits in flags (the AI writes the same bits) into headings and speed, and updateMotion
 * moves the car and resolves edges, jumps, collisions and laps. updateEffects, drawAll, drawTrail
 * and drawHighlights then render the car. State is shared through ResourceLoader statics such as
 * the player car and frameDelta in milliseconds, and angles use 4096 units per turn with sine and
 * cosine scaled by 4096.
 */
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Transform;

/**
 * A car on the track. The player's car and the computer-driven cars share
 * this class; vehicleType tells them apart (1 is the player).
 */
public class Vehicle {

    // ── Model frame lookup tables ────────────────────────────────────
    static final int[] variant2ExtraFrames = new int[] { 2, 1, 4 };
    /**
     * Both extra-frame tables are indexed by the main model's texture frame divided by 2 in
     * createModels. Main frame 3 gives index 1, so with three entries the main frame must stay
     * below 6.
     */
    static final int[] variant6ExtraFrames = new int[] { 3, 1, 4 };
    static final int[] fallbackSlots = new int[] { 5 };

    // variantTable[variant] = {model resource, second model resource (-1 = none), index, uses extra models 182/183}
    static final int[][] variantTable = new int[][] {
        { 164, 178,  7, 0 },  // variant 0
        { 166, 179,  8, 0 },  // variant 1
        { 172, 174,  2, 1 },  // variant 2
        { 170, 181,  9, 0 },  // variant 3
        { 184, 186,  0, 0 },  // variant 4
        { 158, 175,  1, 0 },  // variant 5
        { 190, 191,  3, 1 },  // variant 6
        { 160, 176,  5, 0 },  // variant 7
        { 153, 154, 11, 0 },  // variant 8
        { 168, 180, 10, 0 },  // variant 9
        { 162, 177,  6, 0 },  // variant 10
        { 188, 189,  4, 1 },  // variant 11
        { 155,  -1, 12, 0 },  // variant 12
        { 150,  -1, 13, 0 },  // variant 13
        { 151,  -1, 13, 0 },  // variant 14
        { 152,  -1, 13, 0 },  // variant 15
    };

    // ── Values read from the data file ───────────────────────────────
    static int cameraDistance;
    /**
     * These camera values are static, so every Vehicle shares the set read by the most recent
     * load. load returns before them for type 3 and skips them for type 4, so only types 1 and 2
     * write them.
     */
    static int introDistance;
    static int cameraHeight;
    static int chaseHeight;
    static int farDistance;
    static int baseCameraDistance;
    static int depthScale;

    // ── Identity ─────────────────────────────────────────────────────
    int width;
    /**
     * width and height are the first two ints of every data file. computeSpeedTable halves them
     * into halfWidth and halfHeight and derives the corner geometry from those halves.
     */
    int height;
    int halfWidth;
    int halfHeight;
    /**
     * viewAngle is the angle of each corner off the heading and viewRadius the distance from the
     * centre to each corner. updateCorners, cornerBand and the bounding tests all depend on them.
     */
    int viewAngle;
    int viewRadius;

    // ── Stats from data file ─────────────────────────────────────────
    int power;
    int weight;
    int accelTime;
    int brakeStat;
    int handling;
    /**
     * Number of entries used in every per-band array. load and applyUpgrade touch only this many
     * entries. currentSpeedBand reads bandStartSpeeds[1], so at least two bands are needed.
     */
    int bandCount;
    /**
     * In internal speed units after load's conversion. It caps setSpeed and is the end speed of
     * the last band on the speed table.
     */
    int topSpeed;
    /**
     * brakeRate and dragRate are speed lost per 1024 ms, applied as rate*frameDelta>>10. For
     * example, brakeRate 5000 at 66 ms removes 330000>>10 = 322 per update.
     */
    int brakeRate;
    /**
     * Largest reverse speed: update clamps speed at -slowRate, and progressPercent maps -slowRate
     * to 7000.
     */
    int slowRate;
    int dragRate;
    int accelPitchLimit;  // max body pitch while accelerating
    int brakePitchLimit;  // max body pitch while braking
    int steerLimit;       // max lean angle

    // ── Speed band data ──────────────────────────────────────────────
    int[] bandDurations;
    /**
     * bandDurations are the milliseconds each band takes on the speed table, and their sum is
     * totalBandTime. bandStartSpeeds give each band's opening speed, and the next band's start is
     * the current band's target. They must rise from band to band for currentSpeedBand and
     * findSpeedSlot to work.
     */
    int[] bandStartSpeeds;
    /**
     * Turn per 1024 ms for each band when not sliding, in angle units after load multiplies it by
     * 11.
     */
    int[] bandTurnRates;
    /**
     * Row 0 holds, per band, the steerTime at which a slide starts; row 1 holds the steerTime at
     * which the slide reaches its second stage.
     */
    int[][] slideThresholds;
    int[] bandSlideFactors;
    /**
     * Turn rates while sliding, with the row chosen by slideStage (0 or 1) and the column by band.
     */
    int[][] slideTurnRates;
    /**
     * Per band, out of 256: how much of the path turn rate the body follows while sliding. 256
     * means equal; more makes the body turn faster than the path.
     */
    int[] lateralGrip;
    /**
     * Largest gap, per band, allowed between the body heading and the travel heading while
     * sliding.
     */
    int[] edgeLimit;
    /**
     * Speed a drift needs in order to start and to continue in phase 2. It also gates the drift
     * hint for the player.
     */
    int slideThreshold;
    /**
     * startDelay and endDelay are the lengths of drift entry and exit. They are compared with
     * driftTime, which grows by the distance moved each frame rather than by time.
     */
    int startDelay;
    int endDelay;
    /**
     * While drifting, reverseFactor lowers driftSteerAngle when the steer bit matches driftDir.
     * throttleFactor raises it when steering the other way. Both are applied per 1024 ms of
     * frameDelta.
     */
    int reverseFactor;
    int throttleFactor;
    /**
     * The four boost arrays are indexed by boostLevel, 0 or 1. They hold the percent of speed
     * added, the full-phase length and fade length in ms after load scales them, and the energy
     * drained over the full phase, which is also required to start it.
     */
    int[] boostRates;
    int[] boostFullTimes;
    int[] boostFadeTimes;
    int[] boostCosts;
    int laps;

    int vehicleType;
    int variant;
    /**
     * Set by computeSpeedTable from variantTable column 3 (variants 2, 6 and 11). It enables the
     * extra models, skips drift handling, changes the trail slots and flips the lean sign.
     */
    boolean hasRamp = false;
    /**
     * flags holds the current input bits. update copies flags into prevFlags only at its end, so
     * hasNewFlag and lostFlag detect edges between one update and the next.
     */
    int prevFlags = 0;
    int flags = 0;

    // ── Physics state ────────────────────────────────────────────────
    int speed;
    /**
     * Speed at the start of update. updateMotion compares against it to pitch the body under
     * acceleration or braking.
     */
    int lastSpeed;
    int displaySpeed;       // current speed in km/h or mph (for HUD display)
    /**
     * Sum of bandDurations in ms; 1024 table slots span this time.
     */
    int totalBandTime;
    /**
     * 1024 speeds along the acceleration curve. The table never decreases when bandStartSpeeds
     * rise toward topSpeed, and findSpeedSlot relies on that.
     */
    int[] speedTable;
    /**
     * Exclusive end slot of each band; the last entry is always 1024.
     */
    int[] bandEndSlots;
    /**
     * Largest rise between neighbouring table slots. The accelerate and brake pitch are scaled by
     * it, so the steepest step gives the full pitch limit.
     */
    int maxSpeedStep;

    // ── Boolean state ────────────────────────────────────────────────
    boolean offTrack;
    /**
     * True when the travel direction is more than a quarter turn from the road heading, set by
     * updateSteer. It swaps edge sides, drift direction and lap counting.
     */
    boolean reversed;
    /**
     * True while airborne after the ground falls away. updateMotion then applies gravity to
     * bounceSpeed until landing.
     */
    boolean crashed;
    /**
     * Set to 10 on landing and decremented each updateMotion. While positive it drives dust, spray
     * and trails.
     */
    int crashTimer;
    /**
     * Vertical speed while airborne or wrecked, added to posZ per 66 ms frame.
     */
    int bounceSpeed;
    int groundY;
    /**
     * Position at the start of updateMotion. cornerBand measures the other party's approach from
     * these values.
     */
    int prevX, prevY, prevZ;
    int posX, posY, posZ;
    /**
     * Distance moved forward this frame: (speed + boostBonus) * frameDelta >> 13.
     */
    int stepAmount;
    int distanceTravelled;
    /**
     * Position across the road as RoadRenderer.lateralOffset measures it for the player.
     * Computer-driven cars overwrite it with their own target offset beside the player.
     */
    int lateralPos;

    // ── Segment tracking ─────────────────────────────────────────────
    int[] cornerX = new int[4];
    /**
     * The four corners of the car's outline in world x/y, filled by updateCorners. cornerHeights
     * holds the road height under each corner, with -999999 marking a corner off the road.
     */
    int[] cornerY = new int[4];
    int[] cornerHeights = new int[4];
    int segmentIndex;
    /**
     * Strip index from RoadRenderer.currentStrip after setPosition. prevSegmentIdx keeps the
     * previous call's value, so a difference marks a strip change.
     */
    int lastSegment;
    int prevSegmentIdx;
    /**
     * Furthest segment reached on this lap. Lap counting uses it to notice the wrap from the last
     * segments to the first.
     */
    int lastRecordSegment;
    /**
     * segmentIndex + lapCount * segmentCount, so cars on different laps compare in one number.
     */
    int lapProgress;

    // ── Drift ────────────────────────────────────────────────────────
    boolean drifting;
    /**
     * Target position across the road during a drift, kept between 100 and roadWidth - 100 by
     * update.
     */
    int driftRadius;
    /**
     * After an edge hit while drifting it starts at 150 and moves driftRadius toward the road
     * centre, halving each update.
     */
    int driftSlide;
    /**
     * Advanced by stepAmount in updateMotion and compared with startDelay and endDelay.
     */
    int driftTime;
    /**
     * Body offset from smoothHeading at the start of drift entry or exit; the phase blends from
     * this value.
     */
    int driftStartSpeed;
    /**
     * Drift phase: 1 is entry, 2 is held, 3 is exit.
     */
    int driftPhase;
    /**
     * +1 or -1 from RoadRenderer.turnSign for the current strip, negated when reversed.
     */
    int driftDir;
    /**
     * Counts consecutive strips of sector type 1, and resets to 0 on any other strip.
     */
    int straightCount;
    /**
     * driftStepMax is read from RoadRenderer.driftSteps when a drift starts. It lowers
     * driftSteerAngle when no steer bit is set.
     */
    int driftStepMax;
    /**
     * driftCenter stays at 1024 and driftSteerAngle moves within 0..2048. Their difference sets
     * the sideways drift and the body angle.
     */
    int driftCenter;
    int driftSteerAngle;

    // ── Orientation ──────────────────────────────────────────────────
    int heading;
    /**
     * heading, roll and pitch are the angles the main model is drawn with. updateMotion copies
     * targetHeading into heading each frame.
     */
    int roll;
    int pitch;
    /**
     * Body heading. During slides and drifts it differs from steerHeading, the direction the car
     * actually moves in.
     */
    int targetHeading;
    int steerHeading;
    /**
     * steerHeading blended halfway each update, so drift targets follow the path smoothly.
     */
    int smoothHeading;
    int displayHeading;
    /**
     * Knock-back direction and speed. updateMotion moves jumpImpulse*frameDelta>>13 along
     * jumpHeading and then cuts jumpImpulse to 15/32.
     */
    int jumpHeading;
    int jumpImpulse;

    // ── Hit / collision ──────────────────────────────────────────────
    int collisionSide;
    /**
     * collisionSide is the side code from cornerBand: 1 front, 2 and 4 the sides, 8 back.
     * bumpCount counts onVehicleHit calls since the last actual contact, and contact only deals
     * damage once it exceeds 20.
     */
    int bumpCount;
    /**
     * Updates left during which update forces steering away from the struck side.
     */
    int bumpTimer;
    /**
     * The car this one last collided with, set on both cars. updateDestroyed and edge damage check
     * whether it is the player.
     */
    Vehicle rival;
    MeshModel hitBy;

    // ── Steering / slide ─────────────────────────────────────────────
    int targetTurnRate;
    /**
     * targetTurnRate is the per-update turn the band allows, and updateMotion divides by it to
     * scale the lean. pathTurnRate turns steerHeading and bodyTurnRate turns targetHeading.
     */
    int pathTurnRate;
    int bodyTurnRate;
    /**
     * +1 for steer bit 1 and -1 for bit 2.
     */
    int steerDir;
    /**
     * Accumulated pathTurnRate since the last fresh steer press, compared with slideThresholds.
     */
    int steerTime;
    /**
     * True when any corner is off the road this frame, set by updateWheelsAndTilt.
     */
    boolean bouncing;
    boolean hitThisFrame;
    boolean sliding;
    /**
     * 0 or 1, selecting the slideTurnRates row. Stage 1 also cancels boost.
     */
    int slideStage;
    /**
     * Body pitch from accelerating (positive) and braking (negative). prev* values are last
     * frame's values for smoothing.
     */
    int accelPitch;
    int prevAccelPitch;
    int brakePitch;
    int prevBrakePitch;
    /**
     * Lean toward the turn, kept within ±steerLimit; updateMotion copies it into pitch.
     */
    int yawRate;
    /**
     * Body slope along the car from the corner heights, smoothed against prevTilt.
     */
    int prevTilt;
    int tilt;
    /**
     * Heading of the road segment under the car.
     */
    int carHeading;
    /**
     * Milliseconds accumulated since the last setSpeed; update converts them into table slots.
     */
    long timeAccum;
    /**
     * Table slot matching the speed at the last setSpeed, the base for stepping up the curve.
     */
    int speedSlot;
    int sampleIndex;
    /**
     * Player within edgeMargin + halfWidth of a road edge this frame. The pair is named relative
     * to the car, so reversing swaps them.
     */
    boolean hitLeft;
    boolean hitRight;

    // ── Status ───────────────────────────────────────────────────────
    boolean active;
    /**
     * While finished is set the car is stopped or brakes to a stop, and currentSpeedBand returns
     * -1. update needs a new press of bit 4 to clear it.
     */
    boolean finished;
    boolean destroyed;
    /**
     * Frames the wreck tumbles before active goes false, set to 20 by updateDestroyed.
     */
    int destroyTimer;
    int speedBand;
    /**
     * Band from the previous update, used for band-change flags and messages.
     */
    int prevSpeedBand;
    /**
     * update sets isDecelerating when the band rose this update and isBoosting when it fell. Both
     * are false when the band is unchanged.
     */
    boolean isDecelerating;
    boolean isBoosting;
    /**
     * Damage budget. Zero or below makes updateMotion wreck the car, and -1 is written for instant
     * wrecks.
     */
    int lifeTime;
    /**
     * Starting-side value. When both this car and the player have a nonzero value, updateAI treats
     * the pair as not hostile.
     */
    int playerSide;
    int lapCount;
    /**
     * Accumulated texture rotation for the second model, in angle units.
     */
    int fuelRotation;

    // ── Models and effects ───────────────────────────────────────────
    MeshModel model;
    /**
     * The main model's meshIndex selects the point lists in MeshModel.coordX/Y/Z. Slot 0 is used
     * for skid, 1 for glow, 2 for highlights, 3 for trails, 4 for boost and 5 for the hitbox.
     * shadow is the second model from variantTable column 1, and stays null when that entry is -1.
     */
    MeshModel shadow;
    /**
     * extraModel and sparkModel are the extra meshes for hasRamp variants (182 and 183), with
     * extraModel also used for variant 7. pickupModel (187) is built only for the player in
     * raceType 3.
     */
    MeshModel extraModel;
    MeshModel sparkModel;
    MeshModel pickupModel;
    Effect effectA;
    Effect effectB;
    Effect effectC;
    ParticleEmitter sprayA;
    /**
     * Boost emitters, one per slot-4 point. With only two, slot 4 can have at most two points.
     */
    ParticleEmitter[] wheelParticlesA = new ParticleEmitter[2];
    /**
     * Side spray emitters, created only when GameConfig.enableSideLayers is set.
     */
    ParticleEmitter[] wheelParticlesB = new ParticleEmitter[2];
    ParticleEmitter skidMark;
    ParticleEmitter[] dustParticles = new ParticleEmitter[2];

    // ── Effect timers ────────────────────────────────────────────────
    public int effectTimer = 0;
    /**
     * Frame countdowns: each is set on a trigger and counted down to 0. The matching Reset flag
     * marks that the effect is starting again, so its trail or emitter is restarted before new
     * points are added.
     */
    public int sideSprayTimer = 0;
    public int frontTrailTimer = 0;
    public int rearTrailTimer = 0;
    public int skidTimer = 0;
    public int glowTimer = 0;
    public int extraTimer = 0;
    public boolean extraFlag = true;
    public boolean sideSprayReset = true;
    public boolean frontTrailReset = true;
    public boolean rearTrailReset = true;
    /**
     * Previous frame's trailing, steering and braking states, used to detect when each starts.
     */
    public boolean wasTrailing = false;
    public boolean wasSteering = false;
    public boolean wasBraking = false;

    /**
     * Position copied at the end of updateMotion for all types except 3.
     */
    int renderX;
    int renderY;
    int renderZ;

    // ── AI ───────────────────────────────────────────────────────────
    int aiMode;
    /**
     * For type 2, aiMode is chosen each update from the gap to the player (0 to 3). For type 4 it
     * counts down the updates of a direct chase. cameraTimer is updateFollow's counter toward the
     * next chase.
     */
    int cameraTimer;
    /**
     * Heading error the AI tolerates before steering, redrawn between 66 and 176 every 50 ticks.
     */
    int turnThreshold;
    long lastThinkTime;
    /**
     * Lane index passed to RoadRenderer.pickX/Y/Z.
     */
    int lane;

    // ── Trails ───────────────────────────────────────────────────────
    public short[][] smokeX = new short[4][20];
    /**
     * Four ring buffers of 20 points, one per trail slot. smokeHead is the oldest point and
     * smokeTail the next write position, and coordinates are stored as shorts.
     */
    public short[][] smokeY = new short[4][20];
    public short[][] smokeZ = new short[4][20];
    public int[] smokeTail = { 1, 1, 1, 1 };
    public int[] smokeHead = { 0, 0, 0, 0 };

    // ── Boost ────────────────────────────────────────────────────────
    int boostLevel;
    /**
     * boostLevel is -1 when not boosting, otherwise 0 or 1. boostElapsed counts ms since the
     * current boost started.
     */
    int boostElapsed;
    int boostStartEnergy;
    boolean boosting;
    /**
     * Out of 1000000.
     */
    int boostEnergy;
    /**
     * boostScaled and boostCap are boostEnergy and boostMax scaled to boostBarWidth pixels.
     */
    int boostCap;
    int boostPrev;
    /**
     * Extra speed from boost this frame, added to speed only for movement and the speed display.
     */
    int boostBonus;
    /**
     * Shown energy level. It climbs toward boostEnergy by boostDelta when energy is added and
     * drops to it at once when energy falls.
     */
    int boostMax;
    int boostDelta;
    int boostScaled;
    /**
     * Set to 20 when a boost starts, counted down in updateMotion.
     */
    int boostTimer;

    // ── Binary search state for findSpeedSlot ────────────────────────
    int searchLo;
    /**
     * Working state of findSpeedSlot's binary search, kept in fields.
     */
    int searchHi;
    int searchMid;
    int searchResult;

    /**
     * Set while the player is more than 50 above the ground in the air. The next grounded update
     * fires stage event 17 once and clears it.
     */
    boolean warned;
    /**
     * Last point tested by collidesWithModel. These are static, so all cars share them.
     */
    static int hitPointX;
    static int hitPointY;

    /**
     * Position when each trail slot last received a point. drawTrail skips a trail more than 1000
     * units away, and the starting z of 10000 puts unused trails far off in height.
     */
    public int[] trailX = { 0, 0, 0, 0 };
    public int[] trailY = { 0, 0, 0, 0 };
    public int[] trailZ = { 10000, 10000, 10000, 10000 };
    /**
     * Highlight pulse between 0 and 500, moved by frameDelta per update in direction pulseDir (+1
     * or -1).
     */
    public int pulse = 0;
    public int pulseDir = 1;

    // ── Base constructor ─────────────────────────────────────────────
    Vehicle(int vehicleTypeIn, int variantIn) {
        // Only records identity. load, computeSpeedTable, createModels, createEffects and initRace
        // must follow before the car can run.
        vehicleType = vehicleTypeIn;
        variant = variantIn;
    }

    // ── Read six summary values from a data file ─────────────────────
    static int[] readSummary(byte[] data) {
        // Skips nine ints and returns the next six, unscaled. In load's layout for a type other
        // than 3 and 4, the nine are width, height and the seven camera values, and the six are
        // power, weight, handling, accelTime, brakeStat and the stored top speed.
        int[] stats = new int[6];
        ResourceLoader.setReadBuffer(data);
        // skip the leading values
        for (int i = 0; i < 9; i++) {
            ResourceLoader.readInt();
        }
        for (int i = 0; i < 6; i++) {
            stats[i] = ResourceLoader.readInt();
        }
        ResourceLoader.clearReadBuffer();
        return stats;
    }

    // ── Load from stream ─────────────────────────────────────────────
    public void load(byte[] data) {
        // Reads fields in a fixed order, so the order of these calls is the file layout; adding or
        // moving a read shifts every later value.
        ResourceLoader.setReadBuffer(data);
        width = ResourceLoader.readInt();
        height = ResourceLoader.readInt();
        // Type 3 files carry only width and height.
        if (vehicleType == 3) {
            ResourceLoader.clearReadBuffer();
            return;
        }
        // Type 4 files have no camera block, so power follows height directly.
        if (vehicleType != 4) {
            cameraDistance = ResourceLoader.readInt();
            introDistance = ResourceLoader.readInt();
            cameraHeight = ResourceLoader.readInt();
            chaseHeight = ResourceLoader.readInt();
            farDistance = ResourceLoader.readInt();
            baseCameraDistance = ResourceLoader.readInt();
            depthScale = ResourceLoader.readInt();
        }
        power = ResourceLoader.readInt();
        weight = ResourceLoader.readInt();
        handling = ResourceLoader.readInt();
        accelTime = ResourceLoader.readInt();
        brakeStat = ResourceLoader.readInt();
        // speeds are stored in display units
        topSpeed = ResourceLoader.readInt() * 227 * 26 / 55;
        // Each stored speed is multiplied by 227*26/55 in integer math: 200 becomes 1180400/55 =
        // 21461. updateMotion divides by 227 and multiplies by 55/26 to show it again.
        brakeRate = ResourceLoader.readInt() * 227 * 26 / 55;
        slowRate = ResourceLoader.readInt() * 227 * 26 / 55;
        dragRate = ResourceLoader.readInt() * 227 * 26 / 55;
        // Float angles become int angle units by multiplying by 11 and truncating: 2.5 gives 27.
        accelPitchLimit = (int) (ResourceLoader.readFloat() * 11.0F);
        brakePitchLimit = (int) (ResourceLoader.readFloat() * 11.0F);
        steerLimit = (int) (ResourceLoader.readFloat() * 11.0F);
        bandCount = ResourceLoader.readInt();
        bandDurations = ResourceLoader.readIntArray();
        bandStartSpeeds = ResourceLoader.readIntArray();
        // Only the first bandCount entries are rescaled. The stored array must be at least that
        // long or this loop throws.
        for (int i = 0; i < bandCount; i++) {
            bandStartSpeeds[i] = bandStartSpeeds[i] * 227 * 26 / 55;
        }
        bandTurnRates = ResourceLoader.readIntArray();
        for (int i = 0; i < bandCount; i++) {
            // Turn rates get the same factor of 11 as the angle limits above, so turn amounts and
            // angle thresholds share units.
            bandTurnRates[i] = bandTurnRates[i] * 11;
        }
        slideThresholds = ResourceLoader.readIntMatrix();
        // Rows 0 and 1 hold the first and second slide thresholds used by update(). Both rows need
        // at least bandCount columns.
        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < bandCount; j++) {
                slideThresholds[i][j] = slideThresholds[i][j] * 11;
            }
        }
        bandSlideFactors = ResourceLoader.readIntArray();
        slideTurnRates = ResourceLoader.readIntMatrix();
        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < bandCount; j++) {
                slideTurnRates[i][j] = slideTurnRates[i][j] * 11;
            }
        }
        lateralGrip = ResourceLoader.readIntArray();
        edgeLimit = ResourceLoader.readIntArray();
        for (int i = 0; i < bandCount; i++) {
            edgeLimit[i] = edgeLimit[i] * 11;
        }
        slideThreshold = ResourceLoader.readInt() * 227 * 26 / 55;
        // Both drift delays are scaled by 100 after reading.
        startDelay = ResourceLoader.readInt() * 100;
        endDelay = ResourceLoader.readInt() * 100;
        reverseFactor = ResourceLoader.readInt();
        throttleFactor = ResourceLoader.readInt();
        // Only the first two entries of the boost time arrays are scaled below.
        boostRates = ResourceLoader.readIntArray();
        boostFullTimes = ResourceLoader.readIntArray();
        // Only entries 0 and 1 are scaled to milliseconds, since boostLevel never goes above
        // 1.
        for (int i = 0; i < 2; i++) {
            boostFullTimes[i] = boostFullTimes[i] * 1000;
        }
        boostFadeTimes = ResourceLoader.readIntArray();
        for (int i = 0; i < 2; i++) {
            boostFadeTimes[i] = boostFadeTimes[i] * 1000;
        }
        boostCosts = ResourceLoader.readIntArray();
        laps = ResourceLoader.readInt();
        ResourceLoader.clearReadBuffer();
    }

    // ── Apply upgrade scale factors to loaded stats ───────────────────
    public void applyUpgrade(int speedPct, int lengthPct, int wheelPct, int gripPct) {
        // Percentages raise the loaded stats. Must run after load and before computeSpeedTable,
        // since the table is built from these arrays. Example: speedPct 10 makes topSpeed
        // ×110/100, and the last band's start ×105/100.
        topSpeed = topSpeed * (100 + speedPct) / 100;
        // Only the last band's start speed grows, and by half the speed percentage. The band
        // structure stays and the final climb to topSpeed stays steep.
        bandStartSpeeds[bandCount - 1] = bandStartSpeeds[bandCount - 1] * (100 + speedPct / 2) / 100;
        // brakeStat is recomputed from brakeRate, replacing the loaded value, then scaled by
        // wheelPct and turned back into brakeRate. Example: brakeRate 5365 gives brakeStat 2000;
        // wheelPct 20 gives 2400, and brakeRate becomes 10730000/2400 = 4470. A brakeRate of 0
        // divides by zero.
        int brakeBase = 10730;
        brakeStat = brakeBase * 1000 / brakeRate;
        brakeStat = brakeStat * (100 + wheelPct) / 100;
        brakeRate = brakeBase * 1000 / brakeStat;
        for (int i = 0; i < bandCount; i++) {
            // Every band gets longer, so topSpeed takes longer to reach: 1000 ms with lengthPct 20
            // becomes 1200.
            bandDurations[i] = (100 + lengthPct) * bandDurations[i] / 100;
        }
        // Grip uses half the percentage: gripPct 20 raises turn rates, slide thresholds and slide
        // turn rates by 10%, and lowers lateralGrip by 5% (100 - 10/2).
        int gripHalf = gripPct / 2;
        for (int i = 0; i < bandCount; i++) {
            bandTurnRates[i] = (100 + gripHalf) * bandTurnRates[i] / 100;
        }
        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < bandCount; j++) {
                slideThresholds[i][j] = (100 + gripHalf) * slideThresholds[i][j] / 100;
            }
        }
        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < bandCount; j++) {
                slideTurnRates[i][j] = (100 + gripHalf) * slideTurnRates[i][j] / 100;
            }
        }
        for (int i = 0; i < bandCount; i++) {
            lateralGrip[i] = (100 - gripHalf / 2) * lateralGrip[i] / 100;
        }
    }

    // ── Create 3D models for this vehicle ────────────────────────────
    public void createModels() {
        // Uses hasRamp, which computeSpeedTable sets, so it must run after that method.
        int mainModelIdx = variantTable[variant][0];

        // Create and load the main 3D model for this vehicle
        model = new MeshModel();
        // When isLoaded reports the index, null is passed instead of reading the archive entry
        // again.
        if (MeshModel.isLoaded(mainModelIdx)) {
            model.setMeshData(mainModelIdx, null);
        } else {
            byte[] resData = ResourceLoader.readArchiveEntry(mainModelIdx, false);
            model.setMeshData(mainModelIdx, resData);
        }

        // Player vehicle: texture frame from the chosen colour (colorFrame) and the night flag
        if (vehicleType == 1) {
            // Night tracks add 1 to the chosen colour frame.
            int frameIdx = ResourceLoader.colorFrame;
            if (ResourceLoader.nightTrack == 1) frameIdx++;
            model.texSlot.setFrame(frameIdx);
            model.texSlot.flags |= 2;
            if (!GameConfig.useFastPath) {
                model.texSlot.flags |= 4;
            }
        }

        // Type 2 vehicles: texture frame chosen to differ from the player's
        if (vehicleType == 2) {
            // Type 2 cars take the player's colour frame plus 2, or plus 4 when the variant's
            // listed value equals the player's frame, wrapped into 0..colorFrameCount-1. With
            // fewer than 4 frames the frame stays 0. Example: 8 frames, colorFrame 6, variant 3
            // (value 6) gives 10, wrapped to 2.
            int frameIdx = 0;
            int seasonOffset;
            // Variants not listed get -1, which never equals a frame, so they always use +2.
            switch (variant) {
                case 0:  seasonOffset = 0; break;
                case 2:  seasonOffset = 2; break;
                case 3:  seasonOffset = 6; break;
                case 5:  seasonOffset = 2; break;
                case 6:  seasonOffset = 2; break;
                case 7:  seasonOffset = 0; break;
                case 10: seasonOffset = 2; break;
                default: seasonOffset = -1; break;
            }

            if (ResourceLoader.colorFrameCount >= 4) {
                if (seasonOffset != -1 && ResourceLoader.colorFrame == seasonOffset) {
                    frameIdx = ResourceLoader.colorFrame + 4;
                } else {
                    frameIdx = ResourceLoader.colorFrame + 2;
                }
                while (frameIdx >= ResourceLoader.colorFrameCount) frameIdx -= ResourceLoader.colorFrameCount;
                while (frameIdx < 0) frameIdx += ResourceLoader.colorFrameCount;
            }

            // The night offset is added after wrapping.
            if (ResourceLoader.nightTrack == 1) frameIdx++;

            model.texSlot.setFrame(frameIdx);
            if (!GameConfig.useFastPath) {
                model.texSlot.flags |= 4;
            }
        }

        // Second model, if the variant has one
        if (variantTable[variant][1] > 0) {
            // Variants 12 to 15 have -1 in column 1, so the test above skips them.
            int shadowIdx = variantTable[variant][1];
            shadow = new MeshModel(this.model);

            if (MeshModel.isLoaded(shadowIdx)) {
                shadow.setMeshData(shadowIdx, null);
            } else {
                byte[] shadowData = ResourceLoader.readArchiveEntry(shadowIdx, false);
                shadow.setMeshData(shadowIdx, shadowData);
            }

            shadow.texSlot.texture.setWrapping(240, 240);

            if (vehicleType == 1) {
                // Player's second model frame is twice the active car's stat 2, plus 1 on night
                // tracks.
                shadow.texSlot.setFrame(
                    2 * ResourceLoader.carStats[ResourceLoader.activeCar][2] +
                    (ResourceLoader.nightTrack == 1 ? 1 : 0));
            }
        }

        // Extra models for variants 2, 6 and 11
        if (hasRamp) {
            // hasRamp variants get two extra meshes: 182, built on the main model, and 183,
            // sharing extraModel's texture slot. drawAll shows one or the other depending on the
            // lean.
            extraModel = new MeshModel(this.model);
            if (MeshModel.isLoaded(182)) {
                extraModel.setMeshData(182, null);
            } else {
                extraModel.setMeshData(182, ResourceLoader.readArchiveEntry(182, false));
            }

            sparkModel = new MeshModel();
            if (MeshModel.isLoaded(183)) {
                sparkModel.setMeshData(183, null, extraModel.texSlot);
            } else {
                sparkModel.setMeshData(183, ResourceLoader.readArchiveEntry(183, false), extraModel.texSlot);
            }

            // Set the frame on the extra model
            switch (variant) {
                // Variants 2 and 6 take their frame from the main frame pair: main frame 3 gives
                // index 1, which is frame 1 in both tables.
                case 2:
                    extraModel.texSlot.setFrame(variant2ExtraFrames[model.texSlot.getFrame() / 2]);
                    break;
                case 6:
                    extraModel.texSlot.setFrame(variant6ExtraFrames[model.texSlot.getFrame() / 2]);
                    break;
                case 11:
                    if (vehicleType == 1) {
                        extraModel.texSlot.setFrame(5);
                        break;
                    }
                    extraModel.texSlot.setFrame(0);
                    break;
                default:
                    break;
            }
        } else if (variant == 7) {
            // Variant 7 always has an extra model
            extraModel = new MeshModel(this.model);
            if (MeshModel.isLoaded(185)) {
                extraModel.setMeshData(185, null);
            } else {
                extraModel.setMeshData(185, ResourceLoader.readArchiveEntry(185, false));
            }
        } else {
            extraModel = null;
        }

        // Player vehicle at difficulty 3 also loads model 187
        if (vehicleType == 1 && ResourceLoader.raceType == 3) {
            // Only the player in raceType 3 gets mesh 187, which drawHighlights places at each
            // slot-2 point.
            pickupModel = new MeshModel();
            if (MeshModel.isLoaded(187)) {
                pickupModel.setMeshData(187, null);
            } else {
                pickupModel.setMeshData(187, ResourceLoader.readArchiveEntry(187, false));
            }
        }
    }

    public void ensureModelLoaded() {
        // Reads the archive entry only when MeshModel.coordY holds nothing for the main model's
        // index.
        int modelId = variantTable[variant][0];
        if (MeshModel.coordY[modelId] == null) {
            byte[] resourceData = ResourceLoader.readArchiveEntry(modelId, false);
            this.model.loadIndices(modelId, resourceData);
        }
    }

    public void createEffects() {
        // Effects depend on type: effectA for types 1 and 2, effectB for type 3 on night tracks,
        // effectC for type 4 and for the player in raceType 3. Emitters are built only for the
        // player. drawAll checks effectA and effectB for null, but drawHighlights and
        // updateEffects use effectC and the emitters directly.
        if (vehicleType == 2 || vehicleType == 1) {
            effectA = new Effect(8, 0);
            effectA.animating = false;
        }

        if (vehicleType == 3 && ResourceLoader.nightTrack == 1) {
            effectB = new Effect(10, 1);
            effectB.model.setDefaultColor(0xCC000000);
        }

        if (vehicleType == 4) {
            effectC = new Effect(11, 8);
            effectC.model.setDefaultColor(0xCC000000);
        } else if (vehicleType == 1 && ResourceLoader.raceType == 3) {
            effectC = new Effect(12, 0);
            effectC.model.setDefaultColor(0xCC000000);
        }

        // Particle emitters for the player vehicle
        if (vehicleType == 1) {
            sprayA = new ParticleEmitter(1);
            sprayA.startEmission(6);

            skidMark = new ParticleEmitter(3);
            skidMark.startEmission(10);

            for (int i = 0; i < 2; i++) {
                wheelParticlesA[i] = new ParticleEmitter(0);
                wheelParticlesA[i].startEmission(1);
                // Side spray emitters exist only with enableSideLayers. spawnOnTrack checks them
                // for null, and updateEffects checks the same setting before using them.
                if (GameConfig.enableSideLayers) {
                    wheelParticlesB[i] = new ParticleEmitter(2);
                }
                dustParticles[i] = new ParticleEmitter(4);
                dustParticles[i].startEmission(6);
            }
        }
    }

    /**
     * Builds the box geometry and the speed curve. Example: bandDurations {1000, 3000} give
     * totalBandTime 4000; band 0 covers slots 0..255 and band 1 covers 256..1023, so bandEndSlots
     * is {256, 1024}.
     */
    public void computeSpeedTable() {
        // Set before the type 3 return because createModels reads it for every type.
        hasRamp = (variantTable[variant][3] != 0);
        halfWidth = width >> 1;
        halfHeight = height >> 1;
        // Example: halfWidth 30 and halfHeight 40 give viewRadius sqrt(2500) = 50.
        viewAngle = TrigMath.atan2(halfHeight, halfWidth);
        viewRadius = TrigMath.intSqrt(halfHeight * halfHeight + halfWidth * halfWidth);

        // Type 3 cars have no stats, so they get no table.
        if (vehicleType == 3) return;

        // The table maps 1024 time slots to a speed. Slot i is reached after i/1024 of the total
        // band time, with totalBandTime milliseconds in all.
        speedTable = new int[1024];
        bandEndSlots = new int[bandCount];
        totalBandTime = 0;

        for (int i = 0; i < bandCount; i++) {
            totalBandTime += bandDurations[i];
        }

        int bandStart = 0;

        // Speed over 1024 time slots, eased within each band
        for (int band = 0; band < bandCount; band++) {
            if (band == 0) {
                bandStart = 0;
            } else {
                bandStart += bandDurations[band - 1];
            }
            int bandEnd = bandStart + bandDurations[band];
            int startSpeed = bandStartSpeeds[band];
            int endSpeed;
            if (band >= bandCount - 1) {
                endSpeed = topSpeed;
            } else {
                endSpeed = bandStartSpeeds[band + 1];
            }

            // Each band starts where the previous one ended, and the last band's end equals
            // totalBandTime, so the bands cover slots 0..1023 with no overlap. A band shorter than
            // totalBandTime/1024 gets no slots.
            int startSlot = bandStart * 1024 / totalBandTime;
            int endSlot = bandEnd * 1024 / totalBandTime;

            // bandEndSlots holds each band's exclusive end slot. progressPercent uses it to size
            // the band.
            bandEndSlots[band] = endSlot;

            for (int slot = startSlot; slot < endSlot; slot++) {
                // The sine argument runs from -1024 to just under +1024, a quarter turn either
                // side of zero. sin+4096 therefore runs from 0 to nearly 8192, and dist from 0 to
                // nearly the band's rise: slow at both ends and fastest mid-band. At the midpoint,
                // sin(0) gives half the rise.
                int dist = (endSpeed - startSpeed) * (TrigMath.sin((slot - startSlot) * 2048 / (endSlot - startSlot) - 1024) + 4096) / 8192;
                speedTable[slot] = startSpeed + dist;

                // maxSpeedStep only grows and is never reset here, so rebuilding the table keeps
                // the larger of the old and new values.
                if (slot > 0 && speedTable[slot] - speedTable[slot - 1] > maxSpeedStep) {
                    maxSpeedStep = speedTable[slot] - speedTable[slot - 1];
                }
            }
        }
    }

    public void initRace() {
        // Starting at segment 2 matches lastRecordSegment and lapProgress. A type 2 car in
        // raceType 1 then starts inactive and counted one lap ahead.
        lastRecordSegment = 2;
        lapProgress = 2;
        lapCount = 0;
        spawnOnTrack(2);

        if (vehicleType == 2 && ResourceLoader.raceType == 1) {
            active = false;
            lapCount = 1;
            lapProgress = segmentIndex + lapCount * RoadRenderer.segmentCount;
        }
    }

    public void spawnOnTrack(int segIndex) {
        // Resets the car to standing still at a segment, in lane 3 for the player and 5 otherwise.
        // Type 2 then moves via respawn and type 3 via spawnFromStart, replacing the position set
        // here. It reads model and, for the player, shadow, so createModels must have run.
        this.segmentIndex = segIndex;

        if (vehicleType == 1) {
            lane = 3;
        } else if (model.meshIndex == 1) {
            lane = 5;
        } else {
            lane = 5;
        }

        posX = RoadRenderer.pickX(lane, this.segmentIndex);
        posY = RoadRenderer.pickY(lane, this.segmentIndex);
        posZ = RoadRenderer.pickZ(lane, this.segmentIndex);
        groundY = posZ;

        updateCorners();
        checkCornersOut();

        renderX = posX;
        renderY = posY;
        renderZ = posZ;
        steerHeading = RoadRenderer.segHeadings[this.segmentIndex];
        smoothHeading = steerHeading;
        targetHeading = steerHeading;
        displayHeading = targetHeading;

        hitThisFrame = false;
        steerDir = 0;
        pathTurnRate = 0;
        bodyTurnRate = 0;
        heading = steerHeading;
        lifeTime = 350;
        active = true;
        destroyed = false;
        reversed = false;
        offTrack = false;
        // finished marks the car as stopped, so the first accelerate press restarts the speed
        // table from the current slot.
        finished = true;
        speed = 0;
        lastSpeed = 0;
        // speed is 0 here, so the band is -1.
        speedBand = currentSpeedBand();
        prevSpeedBand = speedBand;
        sliding = false;
        slideStage = 0;
        drifting = false;
        flags = 0;
        prevFlags = 0;
        timeAccum = 0L;
        tilt = 0;
        prevTilt = 0;
        accelPitch = 0;
        prevAccelPitch = 0;
        brakePitch = 0;
        prevBrakePitch = 0;
        roll = 0;
        pitch = 0;
        yawRate = 0;

        // The raceType 3 player starts with full energy (1000000); every other car starts with
        // 250000.
        if (vehicleType == 1 && ResourceLoader.raceType == 3) {
            boostEnergy = 1000000;
            boostMax = 1000000;
        } else {
            boostEnergy = 250000;
            boostMax = 250000;
        }

        boostElapsed = 0;
        boostStartEnergy = 0;
        boosting = false;
        // Example: boostBarWidth 80 and 250000 energy give 20 pixels. updatePhysics recomputes
        // both values every update.
        boostScaled = ResourceLoader.boostBarWidth * boostEnergy / 1000000;
        boostCap = ResourceLoader.boostBarWidth * boostMax / 1000000;
        boostBonus = 0;
        boostLevel = -1;
        boostMax = boostEnergy;
        boostDelta = 0;
        boostScaled = -1;
        boostTimer = 0;

        crashed = false;
        crashTimer = 0;
        effectTimer = 0;
        sideSprayTimer = 0;
        frontTrailTimer = 0;
        rearTrailTimer = 0;
        skidTimer = 0;
        extraFlag = true;
        sideSprayReset = true;
        frontTrailReset = true;
        rearTrailReset = true;
        wasTrailing = false;
        wasSteering = false;
        wasBraking = false;

        for (int i = 0; i < 2; i++) {
            if (wheelParticlesB[i] != null) {
                wheelParticlesB[i].startEmission(6);
                wheelParticlesB[i].paused = false;
            }
        }

        displaySpeed = 0;
        prevFlags = 0;

        // -1 has every bit set, so all input bits are cleared.
        clearFlag(-1);

        if (vehicleType == 1) {
            // prevFlags is 0, so the first update sees the accelerate bit as a new press.
            setFlag(4);
        }

        if (vehicleType == 2 || vehicleType == 4) {
            // AI steering tolerance starts random and is redrawn every 50 ticks in updateAI.
            turnThreshold = TrigMath.randomRange(66, 176);
            lastThinkTime = ResourceLoader.tickCount;
        }

        if (vehicleType == 1) {
            ResourceLoader.wrongWayTime = 0L;
            playerSide = ResourceLoader.startPosition;
        } else if (vehicleType == 2) {
            // startPosition - 1 becomes playerSide. respawn places the car 11000 or 7500 units
            // ahead, or a quarter of that at the start.
            respawn(ResourceLoader.startPosition - 1, true);
        } else if (vehicleType == 3) {
            spawnFromStart(6, true);
        } else if (vehicleType == 4) {
            active = false;
        }

        ResourceLoader.nitro = 0;
        rival = null;
        hitBy = null;

        if (vehicleType == 1) {
            shadow.setCullingMode(0x00A0);
        }
    }

    /**
     * Inverse of speedTable: returns the slot whose speed range holds dist. It relies on the table
     * never decreasing and on dist lying strictly between 0 and topSpeed.
     */
    public int findSpeedSlot(int dist) {
        if (dist <= 0) return 0;
        if (dist >= topSpeed) return 1023;

        searchResult = -1;
        searchLo = 0;
        searchHi = 1023;
        searchMid = (searchLo + searchHi) >> 1;

        // Each step keeps the answer between searchLo and searchHi. Because mid stays below
        // searchHi, mid + 1 never exceeds 1023. Example: a table 0, 10, 20, 30, ... with dist 25
        // ends at slot 2, since 20 <= 25 <= 30.
        while (searchResult == -1) {
            if (speedTable[searchMid] <= dist && dist <= speedTable[searchMid + 1]) {
                searchResult = searchMid;
                break;
            } else if (dist < speedTable[searchMid]) {
                searchHi = searchMid;
                searchMid = (searchLo + searchHi) >> 1;
            } else {
                searchLo = searchMid;
                searchMid = (searchLo + searchHi) >> 1;
            }
        }

        return searchResult;
    }

    /**
     * Clamps to topSpeed, restarts timeAccum and records the matching slot, so update climbs the
     * curve from the new speed. Speeds of 0 or below map to slot 0.
     */
    public int setSpeed(int newSpeed) {
        if (newSpeed > topSpeed) {
            newSpeed = topSpeed;
        }
        timeAccum = 0L;
        speedSlot = findSpeedSlot(newSpeed);
        speed = newSpeed;
        return speedSlot;
    }

    /**
     * Returns the speed band, or -1 when stopped, reversing or off the track. Bands are found by
     * start speed, so bandStartSpeeds must rise.
     */
    public int currentSpeedBand() {
        // A negative speed with offTrack false returns band 0 through the next test.
        if (offTrack || finished || speed == 0) return -1;
        if (speed <= bandStartSpeeds[1]) return 0;
        if (speed >= bandStartSpeeds[bandCount - 1]) return bandCount - 1;

        int band = -1;
        // Example: starts {0, 3000, 6000, 9000} and speed 7000 pass both shortcuts, and the loop
        // finds i = 2 (6000 <= 7000 <= 9000). A speed exactly on a boundary, such as 6000, goes to
        // the lower band.
        for (int i = 1; i < bandCount - 1; i++) {
            if (bandStartSpeeds[i] <= speed && bandStartSpeeds[i + 1] >= speed) {
                band = i;
                break;
            }
        }
        return band;
    }

    public int progressPercent() {
        if (finished || speedBand == -1) return 0;
        // Example for the reverse branch: -speed equal to half of slowRate gives 4500.
        if (offTrack || speed < 0) {
            // Negative speed maps to 2000 and above, falling toward 2000 as reversing slows. At
            // -slowRate it gives 7000, the top of the dial.
            return 2000 + (-speed) * 5000 / slowRate;
        }
        // Maps progress within the current band onto 2000..7000. Example: bandEndSlots {256,
        // 1024}, speedBand 1 and slot 640 give 2000 + 384*5000/768 = 4500.
        int bandStartSlot = (speedBand <= 0) ? 0 : bandEndSlots[speedBand - 1];
        int bandSlots = bandEndSlots[speedBand] - bandStartSlot;
        return 2000 + (findSpeedSlot(speed) - bandStartSlot) * 5000 / bandSlots;
    }

    public void setFlag(int flag) {
        flags |= flag;
    }

    public void clearFlag(int flag) {
        flags &= ~flag;
    }

    public boolean hasFlag(int flag) {
        return (flags & flag) != 0;
    }

    /**
     * Edges are tested against prevFlags, which update sets only at its end. Bits that updateAI or
     * updateFollow set in the same update count as new when they were clear in the previous one.
     */
    public boolean hasNewFlag(int flag) {
        return (flags & flag) != 0 && (prevFlags & flag) == 0;
    }

    public boolean lostFlag(int flag) {
        return (flags & flag) == 0 && (prevFlags & flag) != 0;
    }

    /**
     * Caps energy at 1000000 and sets the display step to 1/16 of the gap to the shown level: a
     * gap of 160000 gives steps of 10000.
     */
    public void addBoost(int boost) {
        boostEnergy += boost;
        if (boostEnergy > 1000000) {
            boostEnergy = 1000000;
        }
        boostDelta = (boostEnergy - boostMax) >> 4;
    }

    /**
     * Advances the boost phase and converts it into boostBonus, then moves the shown level
     * boostMax toward boostEnergy and rescales both to bar pixels. update calls it last.
     */
    public void updatePhysics() {
        boostPrev = boostBonus;

        // Active boost in progress
        if (boosting) {
            int currentBoostBonus = 0;

            // A boost has a full phase lasting boostFullTimes, then a fade lasting boostFadeTimes.
            // Both are indexed by boostLevel, which must be 0 or 1 here.
            if (boostElapsed < boostFullTimes[boostLevel] + boostFadeTimes[boostLevel]) {
                int boostPct;

                if (boostElapsed < boostFullTimes[boostLevel]) {
                    boostPct = boostRates[boostLevel];
                    // Energy drains by boostCosts over the full phase, spread across frames by
                    // frameDelta. The activation check requires at least that much energy at the
                    // start.
                    int drain = (boostCosts[boostLevel] * ResourceLoader.frameDelta) / boostFullTimes[boostLevel];
                    // Example: cost 250000, full time 2000 ms and frameDelta 66 drain 8250 per
                    // update, about the whole cost over the full phase.
                    boostEnergy -= drain;

                    // Running dry ends the boost from the next update. This update's bonus below
                    // still uses the boostPct already set.
                    if (boostEnergy < 0) {
                        boosting = false;
                        boostElapsed = 0;
                        boostLevel = -1;
                        currentBoostBonus = 0;
                        boostEnergy = 0;
                    }
                    if (boostEnergy < boostMax) {
                        boostMax = boostEnergy;
                    }
                } else {
                    // Fading boost phase
                    boostPct = boostRates[boostLevel] -
                        (boostRates[boostLevel] * (boostElapsed - boostFullTimes[boostLevel])) /
                        boostFadeTimes[boostLevel];
                }

                // The bonus is a percentage of current speed. Fade example: rate 30, full 2000,
                // fade 1000 and elapsed 2500 give 30 - 30*500/1000 = 15 percent, so speed 20000
                // gains 3000.
                currentBoostBonus = (speed * boostPct) / 100;
            } else {
                boosting = false;
                boostElapsed = 0;
                boostLevel = -1;
                currentBoostBonus = 0;
            }

            boostBonus = currentBoostBonus;
            // Elapsed time advances after use, so the first boosted update runs at elapsed 0.
            boostElapsed += ResourceLoader.frameDelta;
        } else {
            boostElapsed = 0;
            boostLevel = -1;
            boostBonus = 0;
        }

        // Let the shown level catch up with the energy
        if (boostEnergy > boostMax) {
            // When energy was added, boostMax climbs by boostDelta each update. The step is
            // recomputed if addBoost left it at 0 or below.
            if (boostDelta <= 0) {
                boostDelta = (boostEnergy - boostMax) >> 4;
            }
            boostMax += boostDelta;
        }

        // Never show more than the energy
        if (boostEnergy <= boostMax) {
            boostMax = boostEnergy;
            boostDelta = 0;
        }

        boostScaled = (ResourceLoader.boostBarWidth * boostEnergy) / 1000000;
        boostCap = (ResourceLoader.boostBarWidth * boostMax) / 1000000;
    }

    /**
     * Compares the travel heading with the segment heading: a gap of 1500 units counts as
     * reversed, a gap of 1000 does not.
     */
    public void updateSteer() {
        int steerDelta = TrigMath.angleDistance(steerHeading, carHeading);
        reversed = (steerDelta < 0 ? -steerDelta : steerDelta) > 1024;
    }

    /**
     * Points steerHeading at a point three segments ahead (behind when reversed), placed across
     * the road at driftRadius out of roadWidth. With roadWidth 1000 and driftRadius 250, it lies a
     * quarter of the way from the vertex side. smoothHeading then moves halfway toward the new
     * heading.
     */
    public void updateCamera() {
        // Aim at the drift's lateral position a few segments along the road
        int lookDir = reversed ? -1 : 1;
        int lookAhead = lookDir * 3;

        int leftX = RoadRenderer.vertexX(segmentIndex + lookAhead);
        int rightX = RoadRenderer.nextX(segmentIndex + lookAhead);
        int leftZ = RoadRenderer.vertexY(segmentIndex + lookAhead);
        int rightZ = RoadRenderer.nextY(segmentIndex + lookAhead);

        int targetX = leftX + (rightX - leftX) * driftRadius / RoadRenderer.roadWidth;
        int targetZ = leftZ + (rightZ - leftZ) * driftRadius / RoadRenderer.roadWidth;

        steerHeading = TrigMath.atan2(targetX - posX, targetZ - posY);
        steerHeading = TrigMath.wrapAngle(steerHeading);

        smoothHeading = TrigMath.interpolateAngle(steerHeading, smoothHeading, 50);
    }

    /**
     * Tracks strip changes and runs the drift state machine. A drift starts on entering the first
     * type 1 strip, with the steer bit matching driftDir, bit 16 set and speed above
     * slideThreshold. It ends after the exit phase, or when speed falls below slideThreshold in
     * phase 2.
     */
    public void updateTrackState() {
        // setPosition must run before currentStrip is read.
        RoadRenderer.setPosition(segmentIndex);
        prevSegmentIdx = lastSegment;
        lastSegment = RoadRenderer.currentStrip;

        updateSteer();

        // Vehicles with the extra models skip drift handling
        if (hasRamp) return;

        // Update drift direction when crossing segment boundaries
        if ((!drifting && prevSegmentIdx != lastSegment) ||
            (drifting && prevSegmentIdx != lastSegment && RoadRenderer.sectorType[lastSegment] == 1)) {
            // While drifting, driftDir only changes on entering another type 1 strip.
            driftDir = RoadRenderer.turnSign[lastSegment];
            if (reversed) driftDir *= -1;
        }

        // Count consecutive entries into segments of type 1
        if (prevSegmentIdx != lastSegment) {
            // straightCount is 1 only on the first type 1 strip after any other type, so a drift
            // can start only there.
            if (RoadRenderer.sectorType[lastSegment] == 1) {
                straightCount++;
            } else {
                straightCount = 0;
            }
        }

        // The player gets the drift hint on that strip regardless of steering input.
        boolean isStraight = straightCount == 1;
        boolean isDriftDir = ((hasFlag(1) && driftDir == 1) || (hasFlag(2) && driftDir == -1)) && hasFlag(16);
        boolean fastEnough = speed > slideThreshold;

        if (vehicleType == 1 && !drifting && isStraight && fastEnough && !reversed) {
            ResourceLoader.driftChance = true;
        } else {
            ResourceLoader.driftChance = false;
        }

        // Drift start conditions met
        if (!drifting && isStraight && isDriftDir && fastEnough && !reversed) {
            // Starting a drift cancels any boost and slide.
            if (boosting) {
                boosting = false;
                boostElapsed = 0;
                boostLevel = -1;
                boostBonus = 0;
            }
            if (sliding) {
                sliding = false;
                slideStage = 0;
                steerTime = 0;
            }

            ResourceLoader.showMessage(332, 30);

            drifting = true;
            driftTime = 0;
            driftPhase = 1;
            // Both start at 1024, so driftDelta in update starts at 0.
            driftCenter = 1024;
            driftSteerAngle = 1024;
            driftStepMax = RoadRenderer.driftSteps[lastSegment];

            // findHit returns two entries per segment, so it is halved here. A negative result
            // keeps the old segment. lateralOffset still receives it.
            int segIdx = RoadRenderer.findHit(posX, posY);

            if (segIdx >= 0) {
                int segment = segIdx / 2;
                segmentIndex = segment;
                carHeading = RoadRenderer.segHeadings[segment];
            }

            driftRadius = RoadRenderer.lateralOffset(segIdx, posX, posY);
            driftSlide = 0;

            updateCamera();
            // Stores the body's current offset from smoothHeading, so entry turns smoothly from it
            // to driftDir*440.
            driftStartSpeed = TrigMath.subtractAngles(targetHeading, smoothHeading);
        }

        // Leave the drift when entering a segment of type 0
        if (drifting && RoadRenderer.sectorType[RoadRenderer.currentStrip] == 0 && driftPhase != 3) {
            // Exit begins once, on the first type 0 strip; the driftPhase != 3 test keeps
            // driftTime from restarting each update.
            driftPhase = 3;
            driftTime = 0;
            driftStartSpeed = TrigMath.subtractAngles(targetHeading, smoothHeading);
        }

        if (drifting) {
            updateCamera();

            switch (driftPhase) {
                case 1: {
                    // Entry: turn the body into the drift angle
                    int targetAngle;

                    if (driftTime >= startDelay) {
                        targetAngle = driftDir * 440;
                        driftPhase = 2;
                    } else {
                        // interpolateAngle's third argument is progress from 0 to 100. With
                        // startDelay 400 and driftTime 200, the offset lies halfway from
                        // driftStartSpeed to driftDir*440.
                        targetAngle = TrigMath.interpolateAngle(driftStartSpeed, driftDir * 440, (driftTime * 100) / startDelay);
                    }

                    targetHeading = smoothHeading + targetAngle;
                    break;
                }
                case 2: {
                    if (speed < slideThreshold) {
                        // Too slow: end the drift
                        drifting = false;
                        driftTime = 0;
                        steerHeading = targetHeading;
                        pathTurnRate = 0;
                        bodyTurnRate = 0;
                        break;
                    }
                    // After an edge hit driftSlide starts at 150. Steps of 150, 75, 37 and 18 move
                    // driftRadius toward the road centre; then 9 is not above 10, so it is
                    // cleared.
                    if (driftSlide > 10) {
                        // Ease the lateral offset back, halving the step each frame
                        if (driftRadius > (RoadRenderer.roadWidth >> 1)) {
                            driftRadius -= driftSlide;
                        } else {
                            driftRadius += driftSlide;
                        }
                        driftSlide >>= 1;
                        break;
                    }
                    driftSlide = 0;
                    break;
                }
                case 3: {
                    // Exit: turn the body back to the travel direction
                    int targetAngle;

                    // Exit mirrors entry, blending toward zero offset over endDelay, then ends the
                    // drift.
                    if (driftTime >= endDelay) {
                        targetAngle = 0;
                        drifting = false;
                    } else {
                        targetAngle = TrigMath.interpolateAngle(driftStartSpeed, 0, (driftTime * 100) / endDelay);
                    }

                    targetHeading = smoothHeading + targetAngle;
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Runs the input side of one frame. AI types set input bits first. The bits then become
     * heading changes and speed along the table, and braking, reversing, rolling back and boost
     * start are handled in that order. updatePhysics runs last. Type 3 only steers here.
     */
    public void update() {
        if (!active) return;

        // Computer-driven vehicles decide their input first
        if (vehicleType == 2) {
            updateAI();
        } else if (vehicleType == 4) {
            updateFollow();
        } else if (vehicleType == 3) {
            updateFlyby();
            return;
        }

        if (lifeTime <= 0 || destroyed) return;

        // After a hit, push the steering away from the struck side
        if (bumpTimer > 0) {
            // Side 4 forces bit 1 and side 2 forces bit 2, steering away from the hit. When the
            // timer runs out, both turn rates reset.
            if (collisionSide == 4) { clearFlag(2); setFlag(1); }
            if (collisionSide == 2) { clearFlag(1); setFlag(2); }
            bumpTimer--;
            if (bumpTimer <= 0) {
                bodyTurnRate = 0;
                pathTurnRate = 0;
            }
        }

        prevSpeedBand = speedBand;
        speedBand = currentSpeedBand();

        // Compares bands between updates; -1 (stopped) counts as below every band.
        if (speedBand == prevSpeedBand) {
            isDecelerating = false;
            isBoosting = false;
        } else if (speedBand > prevSpeedBand) {
            isDecelerating = true;
            isBoosting = false;
        } else {
            isDecelerating = false;
            isBoosting = true;
        }

        // Band -1 indexes the per-band arrays as band 0.
        int band = (speedBand > 0) ? speedBand : 0;
        lastSpeed = speed;

        // Drift branch: the road sets the direction, not the steering
        if (drifting && !hasRamp) {
            if (driftPhase == 2) {
                // driftSteerAngle falls by driftStepMax with no steering, falls by reverseFactor
                // when steering with driftDir, and rises by throttleFactor when steering against
                // it. Each change is per 1024 ms, kept within 0..2048.
                boolean noSteer = !hasFlag(1) && !hasFlag(2);
                boolean counterSteer = (hasFlag(1) && driftDir == 1) || (hasFlag(2) && driftDir == -1);

                if (noSteer) {
                    // Steering input moves driftSteerAngle between 0 and 2048. Its gap from the
                    // fixed 1024 in driftCenter sets the sideways drift and the body angle.
                    driftSteerAngle -= (driftStepMax * ResourceLoader.frameDelta) >> 10;
                    if (driftSteerAngle < 0) driftSteerAngle = 0;
                } else if (counterSteer) {
                    driftSteerAngle -= (reverseFactor * ResourceLoader.frameDelta) >> 10;
                    if (driftSteerAngle < 0) driftSteerAngle = 0;
                } else {
                    driftSteerAngle += (throttleFactor * ResourceLoader.frameDelta) >> 10;
                    if (driftSteerAngle > 2048) driftSteerAngle = 2048;
                }

                // Example: driftSteerAngle 1324 gives driftDelta 300. At 66 ms driftRadius moves
                // driftDir*60 (sign flipped when reversed), and clampedDiff is 450. The body
                // target then sits driftDir*(440 - 241) = driftDir*199 from smoothHeading before
                // the halfway blend.
                int driftDelta = driftSteerAngle - driftCenter;

                int zAdjust = reversed ? -1 : 1;
                // 66 ms is the reference frame: that step is used as is, and other frame times
                // scale it by frameDelta/66.
                if (ResourceLoader.frameDelta == 66) {
                    driftRadius += zAdjust * (driftDir * (driftDelta / 5));
                } else {
                    driftRadius += zAdjust * (driftDir * (driftDelta / 5) * ResourceLoader.frameDelta / 66);
                }

                if (driftRadius < 100) driftRadius = 100;
                if (driftRadius > RoadRenderer.roadWidth - 100) driftRadius = RoadRenderer.roadWidth - 100;

                int clampedDiff;
                // Only deltas beyond ±512 are clamped; inside that range the value is 1.5 times
                // the delta, so it can reach ±768.
                if (driftDelta < -512) {
                    clampedDiff = -512;
                } else if (driftDelta > 512) {
                    clampedDiff = 512;
                } else {
                    clampedDiff = (3 * driftDelta) / 2;
                }

                targetHeading = TrigMath.interpolateAngle(
                    smoothHeading + driftDir * 440 - driftDir * clampedDiff * 275 / 512,
                    targetHeading, 50);
            }

            displayHeading = TrigMath.interpolateAngle(targetHeading, displayHeading, 50);
        } else {
            // Normal (non-drift) steering branch
            targetTurnRate = 0;

            if (hasFlag(1) || hasFlag(2)) {
                steerDir = hasFlag(1) ? 1 : -1;

                // A fresh press on either side restarts steerTime and slideStage.
                if (hasNewFlag(1) || hasNewFlag(2)) {
                    steerTime = 0;
                    slideStage = 0;
                }

                // steerTime builds up the turn amount, not milliseconds. It is compared with the
                // scaled slideThresholds.
                steerTime += pathTurnRate;

                // Slide onset check
                if (steerTime >= slideThresholds[0][band] && !sliding && !offTrack) {
                    // Example: threshold 2000 and pathTurnRate 100 per update start a slide after
                    // 20 updates of holding the steer.
                    sliding = true;
                    slideStage = 0;
                } else if (sliding && steerTime >= slideThresholds[1][band] && slideStage == 0) {
                    // Second slide stage cancels the boost
                    slideStage = 1;
                    if (boosting) {
                        boosting = false;
                        boostElapsed = 0;
                        boostLevel = -1;
                        boostBonus = 0;
                    }
                }

                if (!sliding) {
                    // Example: bandTurnRates 1100 at 66 ms gives 72600>>10 = 70 units per update.
                    targetTurnRate = (bandTurnRates[band] * ResourceLoader.frameDelta) >> 10;

                    // Computer-driven cars ease 40 percent toward the rate; the player gets it at
                    // once.
                    if (vehicleType != 1) {
                        pathTurnRate = TrigMath.interpolateAngle(pathTurnRate, targetTurnRate, 40);
                        bodyTurnRate = pathTurnRate;
                    } else {
                        pathTurnRate = targetTurnRate;
                        bodyTurnRate = pathTurnRate;
                    }
                } else {
                    targetTurnRate = (slideTurnRates[slideStage][band] * ResourceLoader.frameDelta) >> 10;

                    pathTurnRate = TrigMath.interpolateAngle(pathTurnRate, targetTurnRate, vehicleType != 1 ? 20 : 70);
                    // The body's rate is lateralGrip/256 of the path rate: 384 makes the body turn
                    // 1.5 times as fast as the path.
                    bodyTurnRate = TrigMath.interpolateAngle(bodyTurnRate, (lateralGrip[band] * pathTurnRate) >> 8, vehicleType != 1 ? 20 : 70);

                    int steerDelta = TrigMath.subtractAngles(targetHeading, steerHeading);
                    // When the steering pulls the path away from the side the body points to,
                    // pathTurnRate drops to a quarter.
                    if ((steerDelta > 0 && hasFlag(2)) || (steerDelta < 0 && hasFlag(1))) {
                        pathTurnRate >>= 2;
                    }
                }

                if (speed != 0) {
                    steerHeading = TrigMath.addAngles(steerHeading, steerDir * pathTurnRate);
                    targetHeading = TrigMath.addAngles(targetHeading, steerDir * bodyTurnRate);

                    if (sliding) {
                        int angleDist = TrigMath.subtractAngles(targetHeading, steerHeading);
                        // The body may not lead the path by more than edgeLimit; beyond that it is
                        // set exactly edgeLimit to the steering side.
                        if ((angleDist < 0 ? -angleDist : angleDist) > edgeLimit[band]) {
                            targetHeading = TrigMath.addAngles(steerHeading, steerDir * edgeLimit[band]);
                        }
                    }
                }
            }

            // A standing car cannot turn, and its path heading snaps to the body heading.
            if (speed == 0) {
                pathTurnRate = 0;
                bodyTurnRate = 0;
                steerHeading = targetHeading;
            }
        }

        if (!drifting) {
            if (sliding) {
                if (!hasFlag(1) && !hasFlag(2)) {
                    // Slide recovery: blend back to straight
                    int alignDist = TrigMath.subtractAngles(targetHeading, steerHeading);
                    // Recovery blend: |gap|/11 capped at 20 gives a weight of 5 to 25 percent,
                    // faster for small gaps. A gap of 110 gives 10 and a 15 percent blend. The
                    // slide ends once the gap is under 5.
                    int alignDelta = alignDist / 11;
                    if (alignDelta < 0) alignDelta = -alignDelta;
                    if (alignDelta > 20) alignDelta = 20;

                    targetHeading = TrigMath.interpolateAngle(targetHeading, steerHeading, 5 + (20 - alignDelta));

                    int remaining = TrigMath.angleDistance(steerHeading, targetHeading);
                    if ((remaining < 0 ? -remaining : remaining) < 5) {
                        sliding = false;
                        slideStage = 0;
                        targetHeading = steerHeading;
                    }

                    steerHeading = TrigMath.interpolateAngle(steerHeading, targetHeading, 15);
                }
            } else {
                // Outside slides the body closes 13 percent of its gap to the path each update.
                targetHeading = TrigMath.interpolateAngle(targetHeading, steerHeading, 13);
            }

            displayHeading = targetHeading;
        }

        smoothHeading = TrigMath.interpolateAngle(steerHeading, smoothHeading, 50);

        // Brake (flag 8)
        if (hasFlag(8)) {
            // Braking cancels boost.
            if (boosting) {
                boosting = false;
                boostElapsed = 0;
                boostLevel = -1;
                boostBonus = 0;
            }

            if (speed > 0) {
                speed -= (brakeRate * ResourceLoader.frameDelta) >> 10;
            }

            // Stopping by brake sets finished and drops the accelerate bit, so moving again needs
            // a fresh accelerate press.
            if (speed <= 0) {
                finished = true;
                speed = 0;
                clearFlag(4);
            }
        } else if (lostFlag(8)) {
            // Releasing the brake re-syncs the table slot to the braked speed, so acceleration
            // resumes from there.
            setSpeed(speed);
        } else {
            // No acceleration while the player scrapes the road edge at speed
            boolean speedCap = true;
            // 7/32 of topSpeed is the same threshold updateMotion uses for the edge scrape
            // slowdown.
            if (vehicleType == 1 && (hitLeft || hitRight) && speed > (topSpeed * 7) >> 5) {
                speedCap = false;
            }

            if (hasFlag(4) && speedCap) {
                // The first accelerate press after a stop clears finished and starts the curve
                // from the current speed's slot.
                if (hasNewFlag(4)) {
                    finished = false;
                    setSpeed(speed);
                } else {
                    // Sliding scales the speed by the band's factor
                    if (sliding && speed > bandStartSpeeds[1] >> 1) {
                        // bandSlideFactors is a factor out of 1024, applied every frame while
                        // sliding above half the band-1 start speed.
                        setSpeed((speed * bandSlideFactors[band]) >> 10);
                        lastSpeed = speed;
                    }

                    if (speed < topSpeed) {
                        timeAccum += (long) ResourceLoader.frameDelta;
                        // Elapsed ms are converted to table slots: 1024 slots span
                        // totalBandTime ms. speedSlot is the starting slot from the last
                        // setSpeed.
                        sampleIndex = (int) (timeAccum << 10) / totalBandTime;

                        // Example: totalBandTime 4000 and timeAccum 500 give sampleIndex 128, so
                        // from speedSlot 256 speed becomes speedTable[384]. Past slot 1023 speed
                        // keeps its last value.
                        if (sampleIndex + speedSlot < 1024) {
                            speed = speedTable[sampleIndex + speedSlot];
                        }
                    } else {
                        speed = topSpeed;
                    }
                }
            }
        }

        // Reverse (flag 64)
        if (hasFlag(64)) {
            // Reverse lowers speed by dragRate per 1024 ms down to -slowRate. Releasing it starts
            // the roll back.
            speed -= (dragRate * ResourceLoader.frameDelta) >> 10;
            if (speed < -slowRate) speed = -slowRate;
        } else if (lostFlag(64)) {
            setFlag(128);
        }

        // Roll back to a stop (flag 128)
        if (hasFlag(128)) {
            // Roll back raises a negative speed by brakeRate until 0, then clears itself; a
            // positive speed is set to 0 at once.
            speed += (brakeRate * ResourceLoader.frameDelta) >> 10;
            if (speed >= 0) {
                speed = 0;
                finished = true;
                offTrack = false;
                clearFlag(128);
            }
        }

        // Boost activation (flag 32)
        if (hasFlag(32) && (!drifting || !sliding || sliding && slideStage == 0)
                && boostLevel + 1 < 2 && boostEnergy >= boostCosts[boostLevel + 1]) {
            // A boost starts at level 0, and a second press during it steps to level 1.
            // boostEnergy must reach the next level's cost. It is refused only while drifting and
            // sliding at slideStage 1.
            boostLevel++;
            boosting = true;
            boostStartEnergy = boostEnergy;
            boostElapsed = 0;
            boostBonus = 0;
            boostTimer = 20;
        }

        updatePhysics();
        prevFlags = flags;
    }

    /**
     * Runs once when lifeTime first drops to 0 or below. It starts the 20-frame wreck, raises
     * events and messages by type and rival, sets the first bounce, and gives the wreck the
     * player's current speed.
     */
    void updateDestroyed() {
        destroyTimer = 20;

        if (vehicleType == 1) {
            ResourceLoader.slowMotionTicks = 22;
            shadow.setCullingMode(0x00A2);

            if (ResourceLoader.rivalCar.active && !ResourceLoader.rivalCar.destroyed) {
                ResourceLoader.rewardMeter = 0;
                ResourceLoader.warningTimer = 60;
                ResourceLoader.onStageEvent(25);
            }
        } else {
            // Any non-player wreck restores the player's lifeTime to 350.
            ResourceLoader.player.lifeTime = 350;

            if (vehicleType == 2 && rival == ResourceLoader.player) {
                ResourceLoader.slowMotionTicks = 22;
                if (ResourceLoader.bonusCountdown > 0 || ResourceLoader.hasBonus) {
                    ResourceLoader.stopBonus();
                }
                ResourceLoader.onStageEvent(5);
                if (hasRamp) {
                    jumpHeading = rival.steerHeading;
                }
            } else if (vehicleType == 4) {
                ResourceLoader.onStageEvent(6);
            } else if (vehicleType == 3) {
                ResourceLoader.onStageEvent(7);
            }
        }

        // Starting vertical speed of the tumble: 30 for type 3, 100 for ramp-equipped type 2, 60
        // otherwise.
        if (vehicleType == 3) {
            bounceSpeed = 30;
        } else if (hasRamp && vehicleType == 2) {
            bounceSpeed = 100;
        } else {
            bounceSpeed = 60;
        }

        if (ResourceLoader.raceType == 3 && vehicleType == 2 && rival == ResourceLoader.player) {
            if (playerSide != 0 && ResourceLoader.player.playerSide != 0) {
                ResourceLoader.messageId = 348;
                ResourceLoader.messageTimer = ResourceLoader.slowMotionTicks + 30;
            } else {
                ResourceLoader.messageId = 349;
                ResourceLoader.messageTimer = ResourceLoader.slowMotionTicks + 30;
            }
        } else if (vehicleType != 1 && vehicleType != 3 && rival == ResourceLoader.player) {
            ResourceLoader.messageId = 345;
            ResourceLoader.messageTimer = 70;
        }

        // Front hits keep the body heading. Otherwise the path is blended halfway between the
        // knock-back heading and the body heading.
        if (collisionSide == 1 && (vehicleType != 1 || !bouncing)) {
            speed = ResourceLoader.player.speed;
            steerHeading = targetHeading;
        } else {
            speed = ResourceLoader.player.speed;
            steerHeading = TrigMath.interpolateAngle(jumpHeading, targetHeading, 50);
        }

        // A type 3 vehicle that wrecked the player is finished too
        if (rival != null && rival.vehicleType == 3 && vehicleType == 1) {
            rival.destroyed = true;
        }
    }

    // ── Tumble a wrecked vehicle until it disappears ─────────────────
    void updateWreck() {
        // Moves the wreck along steerHeading and spins it by its speed. bounceSpeed lifts it and
        // then falls each update. The car goes inactive when destroyTimer runs out.
        if (!destroyed) return;

        destroyTimer--;
        if (destroyTimer <= 0) {
            if (vehicleType == 1) {
                shadow.setCullingMode(0x00A0);
            } else if (vehicleType == 2) {
                ResourceLoader.lastEventTime = ResourceLoader.currentTime;
            }
            active = false;
            return;
        }

        // Front hits move at 1/16 of the speed.
        int moveAmt = speed * ResourceLoader.frameDelta >> 13;
        if (collisionSide == 1) {
            moveAmt >>= 4;
        }
        int cosA = TrigMath.cos(steerHeading);
        int sinA = TrigMath.sin(steerHeading);
        posX += moveAmt * cosA >> 12;
        posY += moveAmt * sinA >> 12;

        int ground = RoadRenderer.heightAtPoint(posX, posY);
        // -999999 marks a point off the road; groundY keeps its last value then.
        if (ground != -999999) {
            groundY = ground;
        }

        if (speed > 0) {
            if (vehicleType == 3) {
                // Example at 66 ms: speed 12800 turns a type 3 wreck's heading by 25 and pitch by
                // 12 per update.
                heading += ResourceLoader.frameDelta == 66 ? speed >> 9 : (speed >> 9) * ResourceLoader.frameDelta / 66;
                pitch += ResourceLoader.frameDelta == 66 ? speed >> 10 : (speed >> 10) * ResourceLoader.frameDelta / 66;
                roll -= ResourceLoader.frameDelta == 66 ? speed >> 10 : (speed >> 10) * ResourceLoader.frameDelta / 66;
            } else {
                heading += ResourceLoader.frameDelta == 66 ? speed >> 8 : (speed >> 8) * ResourceLoader.frameDelta / 66;
                pitch += collisionSide == 2
                        ? (ResourceLoader.frameDelta == 66 ? speed >> 7 : (speed >> 7) * ResourceLoader.frameDelta / 66)
                        : -(ResourceLoader.frameDelta == 66 ? speed >> 7 : (speed >> 7) * ResourceLoader.frameDelta / 66);
                roll -= collisionSide == 1
                        ? (ResourceLoader.frameDelta == 66 ? speed >> 7 : (speed >> 7) * ResourceLoader.frameDelta / 66)
                        : (ResourceLoader.frameDelta == 66 ? speed >> 10 : (speed >> 10) * ResourceLoader.frameDelta / 66);
            }
        }

        if (collisionSide == 1) {
            // Keep the tumbling body above the ground
            int lift = (MeshModel.extentZ[model.meshIndex] >> 1) * TrigMath.sin(roll) >> 12;
            // Front-hit wrecks stay on the ground, lifted by half the mesh extents times |sin| of
            // roll and pitch so the tumbling body stays above it.
            posZ = groundY + (lift < 0 ? -lift : lift);
            int sideLift = (MeshModel.extentX[model.meshIndex] >> 1) * TrigMath.sin(pitch) >> 12;
            posZ += sideLift < 0 ? -sideLift : sideLift;
        } else {
            posZ += ResourceLoader.frameDelta == 66 ? bounceSpeed : bounceSpeed * ResourceLoader.frameDelta / 66;
            int lift = (MeshModel.extentZ[model.meshIndex] >> 1) * TrigMath.sin(roll) >> 12;
            int clearance = lift < 0 ? -lift : lift;
            // Touching down below its clearance stops the wreck moving.
            if (posZ - clearance < groundY) {
                posZ = groundY + clearance;
                speed = 0;
            }
        }

        // The player's wreck also lifts its rival by bounceSpeed/8 and rolls it. When the rival
        // drops below its ground, roll returns to its tilt.
        if (rival != null && vehicleType == 1) {
            rival.posZ += ResourceLoader.frameDelta == 66 ? bounceSpeed >> 3 : (bounceSpeed >> 3) * ResourceLoader.frameDelta / 66;
            rival.roll -= ResourceLoader.frameDelta == 66 ? bounceSpeed - 40 : (bounceSpeed - 40) * ResourceLoader.frameDelta / 66;
            if (rival.posZ < rival.groundY) {
                rival.posZ = rival.groundY;
                rival.roll = rival.tilt;
            }
        }

        // At 66 ms, bounceSpeed falls by 4 and speed by 264 per update.
        bounceSpeed -= ResourceLoader.frameDelta >> 4;
        speed -= ResourceLoader.frameDelta * 4;
    }

    // ── Corner position calculation ───────────────────────────────────
    public void updateCorners() {
        // Corners 0 and 1 sit viewRadius out at targetHeading ± viewAngle, and 2 and 3 are their
        // reflections through the centre, forming a rectangle. Corners 0 and 2 lie on the same
        // side of the heading line, one ahead and one behind, which updateMotion uses for tilt.
        int rotAngle = targetHeading + viewAngle;
        int radius = viewRadius;

        cornerX[0] = posX + (TrigMath.cos(rotAngle) * radius >> 12);
        cornerY[0] = posY + (TrigMath.sin(rotAngle) * radius >> 12);

        rotAngle = targetHeading - viewAngle;
        cornerX[1] = posX + (TrigMath.cos(rotAngle) * radius >> 12);
        cornerY[1] = posY + (TrigMath.sin(rotAngle) * radius >> 12);

        // Mirror of corner 1 through the center
        cornerX[2] = posX - (cornerX[1] - posX);
        cornerY[2] = posY - (cornerY[1] - posY);

        // Mirror of corner 0 through the center
        cornerX[3] = posX - (cornerX[0] - posX);
        cornerY[3] = posY - (cornerY[0] - posY);
    }

    // ── Check if any corner has fallen off-road ───────────────────────
    public boolean checkCornersOut() {
        // Fills cornerHeights in order and stops at the first corner off the road. Entries after
        // that corner keep older values, so callers repair them.
        boolean out = false;

        for (int i = 0; i < 4; i++) {
            cornerHeights[i] = RoadRenderer.heightAtPoint(cornerX[i], cornerY[i]);
            if (cornerHeights[i] == -999999) {
                out = true;
                break;
            }
        }

        return out;
    }

    // ── Per-frame physics & movement ─────────────────────────────────
    public void updateMotion() {
        // Moves the car each frame. It handles the wreck states, applies knock-back and forward
        // motion, finds the segment and edge contact, and keeps the car on the road. It then
        // computes slope, height, jumps, pitch and lean, then display speed, player collisions,
        // laps and band messages.
        if (!active) return;

        hitLeft = false;
        hitRight = false;

        RoadRenderer.setPosition(segmentIndex);
        prevX = posX;
        prevY = posY;
        prevZ = posZ;

        // Handle destroyed state
        if (lifeTime <= 0) {
            // The first frame at zero life runs updateDestroyed; later frames tumble in
            // updateWreck.
            if (!destroyed) {
                destroyed = true;
                updateDestroyed();
                return;
            }
            updateWreck();
            return;
        }

        // Knock-back from the last collision
        if (jumpImpulse > 0) {
            // Example: jumpImpulse 4964 at 66 ms moves 39 units and decays to 2326 for the next
            // update.
            int moveAmt = (jumpImpulse * ResourceLoader.frameDelta) >> 13;
            int cosA = TrigMath.cos(jumpHeading);
            int sinA = TrigMath.sin(jumpHeading);
            posX += (moveAmt * cosA >> 12);
            posY += (moveAmt * sinA >> 12);
            jumpImpulse = (jumpImpulse * 15) >> 5;
        } else {
            // hitThisFrame stays set while knock-back is still pending, so the hit spray keeps
            // showing.
            hitThisFrame = false;
        }

        // Forward movement
        stepAmount = (speed + boostBonus) * ResourceLoader.frameDelta >> 13;
        // Example: speed 20000 plus boostBonus 3000 at 66 ms moves 1518000>>13 = 185 units.
        distanceTravelled += stepAmount;

        if (drifting) {
            // driftTime counts distance, so drift entry and exit run faster at higher speed.
            driftTime += stepAmount;
        }

        int cosA = TrigMath.cos(steerHeading);
        int sinA = TrigMath.sin(steerHeading);
        posX += stepAmount * cosA >> 12;
        posY += stepAmount * sinA >> 12;

        if (vehicleType == 3 && destroyed) return;

        // Find current segment
        int segmentIdx = RoadRenderer.findHit(posX, posY);

        if (segmentIdx >= 0) {
            // The player tracks its lateral position against the road edges
            if (vehicleType == 1) {
                lateralPos = RoadRenderer.lateralOffset(segmentIdx, posX, posY);

                // The car touches an edge when within edgeMargin + halfWidth of either side.
                // Reversing swaps the sides, so hitLeft and hitRight stay relative to the car.
                if (lateralPos < RoadRenderer.edgeMargin + halfWidth) {
                    if (reversed) {
                        hitRight = true;
                    } else {
                        hitLeft = true;
                    }
                } else if (lateralPos > RoadRenderer.roadWidth - RoadRenderer.edgeMargin - halfWidth) {
                    if (!reversed) {
                        hitRight = true;
                    } else {
                        hitLeft = true;
                    }
                } else {
                    hitRight = false;
                    hitLeft = false;
                }
            }

            // findHit gives two entries per road segment. Halving gives the segment index.
            segmentIndex = segmentIdx >> 1;
            carHeading = RoadRenderer.segHeadings[segmentIndex];
        }

        // Speed reduction when scraping an edge
        if (hitLeft || hitRight) {
            // Scraping above 7/32 of topSpeed costs 56 speed per update and resets the table slot:
            // topSpeed 21461 gives a threshold of 4694.
            int threshold = (topSpeed * 7) >> 5;
            if (speed > threshold) {
                setSpeed(speed - 56);
            }
        }

        // updateSteer needs the new carHeading, and updateWheelsAndTilt needs fresh corners.
        updateSteer();
        updateCorners();
        updateWheelsAndTilt();

        // Calculate body tilt
        prevTilt = tilt;
        // Slope from the height difference of corners 0 and 2 against the car height. tiltDelta
        // uses the raw value, and tilt is then blended halfway with the previous one.
        tilt = TrigMath.atan2(height, cornerHeights[0] - cornerHeights[2]);
        int tiltDelta = TrigMath.angleDistance(tilt, prevTilt);
        tilt = TrigMath.interpolateAngle(prevTilt, tilt, 50);

        // Calculate vertical position
        groundY = (cornerHeights[0] + cornerHeights[2] + cornerHeights[1] + cornerHeights[3]) >> 2;

        // groundY is the mean of the four corner heights, which updateWheelsAndTilt has already
        // filled where a corner was off the road.
        if (!crashed) {
            posZ = groundY;

            // Leave the ground when the slope drops away sharply
            if (tiltDelta < -55) {
                // A slope change of more than 55 units down in one update launches the car. The
                // last frame's rise becomes its vertical speed, never a downward one.
                crashed = true;
                bounceSpeed = posZ - prevZ;
                if (bounceSpeed < 0) bounceSpeed = 0;
            }

            // An airborne warning from the last jump fires event 17 once on the first grounded
            // update.
            if (warned && vehicleType == 1) {
                ResourceLoader.onStageEvent(17);
            }
            warned = false;
        } else {
            // Apply gravity while in the air
            bounceSpeed -= ResourceLoader.frameDelta >> 3;

            // Gravity is frameDelta/8 per update, 8 at 66 ms.
            if (ResourceLoader.frameDelta == 66) {
                posZ += bounceSpeed;
            } else {
                posZ += bounceSpeed * ResourceLoader.frameDelta / 66;
            }

            // Landing on the way down starts the 10-frame crash timer.
            if (posZ <= groundY && bounceSpeed < 0) {
                crashTimer = 10;
                bounceSpeed = 0;
                posZ = groundY;
                crashed = false;
            }

            if (crashed && posZ - groundY > 50 && vehicleType == 1) {
                ResourceLoader.showMessage(331, 25);
                if (!warned) {
                    warned = true;
                }
            }
        }

        if (posZ <= groundY) {
            posZ = groundY;
        }

        crashTimer--;
        if (crashTimer < 0) crashTimer = 0;

        // Pitch while accelerating
        if (hasFlag(4) && !hasFlag(8) && !sliding && !crashed && !drifting) {
            // Example: accelPitchLimit 55, gain 100 and maxSpeedStep 200 give 27 before the
            // halfway blend, capped at the limit.
            if (speed > lastSpeed) {
                prevAccelPitch = accelPitch;
                // Pitch grows with speed gained this frame relative to maxSpeedStep, so the
                // biggest table step gives the full accelPitchLimit.
                accelPitch = TrigMath.wrapAngle(accelPitchLimit * (speed - lastSpeed) / maxSpeedStep);
                accelPitch = TrigMath.interpolateAngle(accelPitch, prevAccelPitch, 50);

                if (accelPitch > accelPitchLimit) {
                    accelPitch = accelPitchLimit;
                }
            }
        } else if (accelPitch > 3) {
            prevAccelPitch = 0;
            accelPitch = TrigMath.interpolateAngle(accelPitch, 0, 50);
        } else {
            prevAccelPitch = 0;
            accelPitch = 0;
        }

        // Pitch while braking
        if (hasFlag(8) && !crashed) {
            if (speed < lastSpeed) {
                prevBrakePitch = brakePitch;
                // Braking makes the pitch negative, and a magnitude beyond brakePitchLimit snaps
                // to -brakePitchLimit.
                brakePitch = TrigMath.wrapAngle(brakePitchLimit * (speed - lastSpeed) / maxSpeedStep);
                brakePitch = TrigMath.interpolateAngle(brakePitch, prevBrakePitch, 50);

                int bouncePositive = brakePitch < 0 ? -brakePitch : brakePitch;
                if (bouncePositive > brakePitchLimit) {
                    brakePitch = -brakePitchLimit;
                }
            }
        } else {
            int bouncePositive = (brakePitch < 0 ? -brakePitch : brakePitch);
            if (bouncePositive > 3) {
                prevBrakePitch = 0;
                brakePitch = TrigMath.interpolateAngle(brakePitch, 0, 50);
            } else {
                prevBrakePitch = 0;
                brakePitch = 0;
            }
        }

        // Calculate roll angle
        if (!crashed) {
            // On the ground roll adds the slope and both pitches. In the air it decays by 13/16
            // per 66 ms.
            roll = tilt + accelPitch + brakePitch;
        } else {
            roll = roll * (ResourceLoader.frameDelta == 66 ? 13 : 13 * ResourceLoader.frameDelta / 66) >> 4;
        }

        // Type 3 cars stop here; rendering copies, lean, speed display, collisions and laps are
        // skipped.
        if (vehicleType == 3) return;

        renderX = posX;
        renderY = posY;
        renderZ = posZ;
        heading = targetHeading;

        // Lean into the turn
        int steerAmount = (targetTurnRate == 0) ? 0 : steerDir * pathTurnRate * steerLimit / targetTurnRate;

        // Lean is steerLimit scaled by how far pathTurnRate has reached targetTurnRate, so half
        // gives half the lean, and none when the target is 0. hasRamp cars keep 90 percent of the
        // old lean each update (none while bouncing); others keep half.
        if (hasRamp) {
            if (bouncing) {
                yawRate = 0;
            } else {
                yawRate = TrigMath.interpolateAngle(steerAmount, yawRate, 90);
            }
        } else {
            yawRate = TrigMath.interpolateAngle(steerAmount, yawRate, 50);
        }

        // Clamped to ±steerLimit; magnitudes under 2 snap to 0.
        int yawRateAbs = yawRate < 0 ? -yawRate : yawRate;
        if (yawRateAbs > steerLimit) {
            yawRate = (yawRate < 0 ? -1 : 1) * steerLimit;
        } else if (yawRateAbs < 2) {
            yawRate = 0;
        }

        // hasRamp cars apply the lean with the opposite sign.
        if (hasRamp) {
            pitch = -yawRate;
        } else {
            pitch = yawRate;
        }

        // Calculate current speed in km/h or mph
        int speedValue = ((speed + boostBonus) / 227) * 55 / 26;
        // Example: 21461 gives 21461/227 = 94, then 94*55/26 = 198. In miles, 198*1000/1609 = 123.
        speedValue = (speedValue < 0) ? -speedValue : speedValue;

        if (!ResourceLoader.metricFlag) {
            speedValue = speedValue * 1000 / 1609;
        }

        // Round up to the top display speed when just below it
        if (speedValue >= ResourceLoader.topSpeedNow - 2 && speedValue <= ResourceLoader.topSpeedNow) {
            // Integer rounding loses a little, so a value within 2 below topSpeedNow is shown as
            // topSpeedNow.
            speedValue = ResourceLoader.topSpeedNow;
        }

        displaySpeed = speedValue;

        speedBand = currentSpeedBand();

        // Collisions for the player
        if (vehicleType == 1 && active && !destroyed) {
            // The player checks the two menu sprites, the rival car and the scenery listed for its
            // segment. The forward list is used when reversed, and only type 0 objects with a
            // nonzero layer count.
            onModelHit(ResourceLoader.menuSpriteA);
            onModelHit(ResourceLoader.menuSpriteB);
            onVehicleHit(ResourceLoader.rivalCar);

            short[] nearby = reversed ? RoadRenderer.objIndexFwd[segmentIndex] : RoadRenderer.objIndexBack[segmentIndex];
            if (nearby != null) {
                for (int i = 0; i < nearby.length; i++) {
                    Scene object = RoadRenderer.objects[nearby[i]];
                    if (object.getType() == 0 && object.getLayer() != 0) {
                        onModelHit((MeshModel) object);
                    }
                }
            }
        }

        // Collision for a type 2 vehicle just ahead of the player
        if (vehicleType == 2 && active && !destroyed &&
            lapProgress > ResourceLoader.player.lapProgress &&
            lapProgress < ResourceLoader.player.lapProgress + 10) {
            // A type 2 car up to 10 segments ahead of the player also checks menuSpriteB.
            onModelHit(ResourceLoader.menuSpriteB);
        }

        // Lap tracking
        if (segmentIndex > lastRecordSegment && segmentIndex < lastRecordSegment + 20) {
            // lastRecordSegment only advances forward, by fewer than 20 segments at a time.
            lastRecordSegment = segmentIndex;
        }

        // A lap completes when moving forward from the last 20 segments into the first 20. For the
        // player, it also clears flybyActive and shows every object again.
        if (!reversed && segmentIndex < 20 && lastRecordSegment >= RoadRenderer.segmentCount - 20) {
            lastRecordSegment = segmentIndex;
            lapCount++;
            if (vehicleType == 1) {
                ResourceLoader.flybyActive = false;
                for (int i = 0; i < RoadRenderer.objectCount; i++) {
                    if (RoadRenderer.objects[i] != null) {
                        RoadRenderer.objects[i].visible = true;
                    }
                }
            }
        }

        // Backing over the line takes a lap away, but never below -1.
        if (reversed && lastRecordSegment < 20 && segmentIndex >= RoadRenderer.segmentCount - 20) {
            lastRecordSegment = segmentIndex;
            lapCount--;
            if (lapCount < -1) {
                lapCount = -1;
            }
        }

        lapProgress = segmentIndex + lapCount * RoadRenderer.segmentCount;
        boostTimer--;
        if (boostTimer < 0) boostTimer = 0;

        // Messages on reaching speed bands 3 and 4
        if (speedBand == 3 && prevSpeedBand < speedBand) {
            // Messages show only when the band rises into 3 or 4.
            ResourceLoader.showMessage(328, 30);
        }
        if (speedBand == 4 && prevSpeedBand < speedBand) {
            ResourceLoader.showMessage(329, 30);
        }
    }

    // ── Place a type 2 vehicle relative to the player ────────────────
    public void respawn(int side, boolean ahead) {
        // Places a type 2 car 11000 or 7500 units ahead of or behind the player, a quarter of that
        // while the player is at segment 2 on lap 0. Ahead it gets 90/128 of the player's speed,
        // behind 90/128 of the player's top speed. lapCount is fixed so that lapProgress compares
        // correctly across the finish line.
        this.playerSide = side;
        int playerSegment = ResourceLoader.player.segmentIndex;
        int distance = (GameConfig.longSpawnDistance ? 12000 : 8500) - 1000;
        if (ResourceLoader.player.segmentIndex == 2 && ResourceLoader.player.lapCount == 0) {
            distance /= 4;
        }
        int segment = RoadRenderer.findSegmentInDirection(playerSegment, distance, ahead);
        posX = RoadRenderer.midX(segment);
        posY = RoadRenderer.midY(segment);
        posZ = RoadRenderer.midZ(segment);
        groundY = posZ;
        steerHeading = RoadRenderer.segHeadings[segment];
        smoothHeading = steerHeading;
        displayHeading = targetHeading;
        targetHeading = steerHeading;
        heading = steerHeading;
        roll = 0;
        pitch = 0;
        hitThisFrame = false;
        // Non-hostile cars (both sides nonzero) get 150 life, others 450.
        if (this.playerSide != 0 && ResourceLoader.player.playerSide != 0) {
            lifeTime = 150;
        } else {
            lifeTime = 450;
        }
        destroyed = false;
        active = true;
        finished = false;
        crashed = false;
        this.segmentIndex = segment;
        lastRecordSegment = segment;
        if (ahead) {
            setSpeed(ResourceLoader.player.speed * 90 >> 7);
            // A segment index below the player's while ahead means the placement wrapped past the
            // line, so the car counts one lap ahead.
            if (this.segmentIndex < ResourceLoader.player.segmentIndex) {
                lapCount = ResourceLoader.player.lapCount + 1;
            } else {
                lapCount = ResourceLoader.player.lapCount;
            }
        } else {
            setSpeed(ResourceLoader.player.topSpeed * 90 >> 7);
            if (this.segmentIndex > ResourceLoader.player.segmentIndex) {
                lapCount = ResourceLoader.player.lapCount - 1;
            } else {
                lapCount = ResourceLoader.player.lapCount;
            }
        }
    }

    // ── Driving decisions for type 2 vehicles ────────────────────────
    public void updateAI() {
        // Chooses type 2 input each update. It clears the bits, measures the signed gap to the
        // player, and picks aiMode. It then steers with bits 1 and 2, and either sets speed
        // directly through setSpeed or presses bits 4 and 8.
        clearFlag(-1);
        if (lifeTime <= 0) return;

        Vehicle player = ResourceLoader.player;
        int target;
        // findSegmentInDirection may return indices outside the range. These loops wrap the
        // target into 0..segmentCount-1.
        for (target = RoadRenderer.findSegmentInDirection(segmentIndex, 1200, true); target >= RoadRenderer.segmentCount; target -= RoadRenderer.segmentCount) {}
        for (; target < 0; target += RoadRenderer.segmentCount) {}

        // Signed distance of the player along the road
        int gap = RoadRenderer.segmentDistance(player.segmentIndex, segmentIndex);
        int backGap = RoadRenderer.segmentDistance(segmentIndex, player.segmentIndex);
        // gap is positive when this car is ahead of the player along the road, negative when
        // behind. The shorter way round the loop wins.
        if (backGap < gap) {
            gap = -backGap;
        }

        boolean hostile = !(playerSide != 0 && player.playerSide != 0);
        boolean hardHostile = ResourceLoader.raceType == 3 && hostile;
        int oldMode = this.aiMode;
        // engageSpeed is 90/128 of the player's top speed, or 72/128 and 78/128 on tracks 2 and 3;
        // below it the AI cruises in mode 0. A gap above 700 gives mode 1, -400..699 mode 2, and
        // anything else mode 3, so a gap of exactly 700 or 5000 also gives 3.
        int engageSpeed = ResourceLoader.player.topSpeed * 90 >> 7;
        int aiSkill = ResourceLoader.quickRace ? ResourceLoader.quickRaceTrack : ResourceLoader.selectedTrack;
        if (aiSkill == 2) {
            engageSpeed = ResourceLoader.player.topSpeed * 72 >> 7;
        } else if (aiSkill == 3) {
            engageSpeed = ResourceLoader.player.topSpeed * 78 >> 7;
        }

        // While rivalCar is active, this car engages only when more than 400 behind.
        if (player.speed >= engageSpeed && !player.destroyed && (!ResourceLoader.rivalCar.active || gap < -400)) {
            if (gap > 5000) {
                this.aiMode = 1;
            } else if (gap < 5000 && gap > 700) {
                this.aiMode = 1;
            } else if (gap < 700 && gap >= -400) {
                this.aiMode = 2;
            } else {
                this.aiMode = 3;
            }
        } else {
            this.aiMode = 0;
        }

        // In raceType 3 a hostile car runs alongside whenever the player is above engageSpeed.
        if (hardHostile && player.speed > engageSpeed) {
            this.aiMode = 2;
        }

        // A mode change while no rivalCar is active restores the player's life to 350 and clears
        // rival.
        if (oldMode != this.aiMode && player.lifeTime > 0 && !ResourceLoader.rivalCar.active) {
            player.lifeTime = 350;
            rival = null;
        }

        switch (this.aiMode) {
            case 0:
            case 1:
            case 3: {
                // A positive error beyond turnThreshold sets bit 1, and a negative one sets bit 2.
                int angleError = TrigMath.angleDistance(
                    TrigMath.atan2(RoadRenderer.pickX(lane, target) - posX, RoadRenderer.pickY(lane, target) - posY),
                    sliding ? targetHeading : heading);
                if (angleError > turnThreshold) {
                    setFlag(1);
                }
                if (angleError < -turnThreshold) {
                    setFlag(2);
                }
                // Mode 3 sets speed to 3/4 of its own plus 1/4 of the player's, scaled per race
                // type. Example in raceType 1: own 8000 and player 10000 give (24000 + 10000)>>2 =
                // 8500.
                if (this.aiMode == 3) {
                    int targetSpeed;
                    if (ResourceLoader.raceType == 1) {
                        targetSpeed = (this.speed * 3 + (player.speed * 128 >> 7)) >> 2;
                    } else if (ResourceLoader.raceType == 2) {
                        targetSpeed = (this.speed * 3 + (player.speed * 150 >> 7)) >> 2;
                    } else {
                        targetSpeed = (this.speed * 3 + (player.speed * 30 >> 7)) >> 2;
                    }
                    if (targetSpeed > topSpeed) {
                        targetSpeed = topSpeed;
                    }
                    if (targetSpeed < 0) {
                        targetSpeed = 0;
                    }
                    setSpeed(targetSpeed);
                    break;
                }
                // Example for mode 1 in raceType 0 off track 2: own 8000 and player 10000 give
                // (24000 + 7734)>>2 = 7933.
                if (this.aiMode == 1) {
                    int targetSpeed;
                    if (ResourceLoader.raceType == 0) {
                        if (aiSkill == 2) {
                            targetSpeed = (this.speed * 3 + (player.speed * 87 >> 7)) >> 2;
                        } else {
                            targetSpeed = (this.speed * 3 + (player.speed * 99 >> 7)) >> 2;
                        }
                    } else {
                        targetSpeed = (this.speed * 3 + (player.speed * 85 >> 7)) >> 2;
                    }
                    if (targetSpeed > topSpeed) {
                        targetSpeed = topSpeed;
                    }
                    if (targetSpeed < 0) {
                        targetSpeed = 0;
                    }
                    setSpeed(targetSpeed);
                    break;
                }
                // Mode 0 presses accelerate, or brakes above band 3 when the heading error exceeds
                // 330.
                if (speedBand > 3 && (angleError > 330 || angleError < -330)) {
                    setFlag(8);
                    break;
                }
                setFlag(4);
                break;
            }
            case 2: {
                int angleToTarget;
                if (hostile) {
                    // Aim beside the player
                    if (player.lateralPos < RoadRenderer.roadWidth >> 1) {
                        // Hostile cars aim two car widths from the player, on the side toward the
                        // road's middle.
                        lateralPos = player.lateralPos + width * 2;
                    } else {
                        lateralPos = player.lateralPos - width * 2;
                    }
                    int leftX = RoadRenderer.vertexX(target);
                    int rightX = RoadRenderer.nextX(target);
                    int leftZ = RoadRenderer.vertexY(target);
                    int rightZ = RoadRenderer.nextY(target);
                    angleToTarget = TrigMath.wrapAngle(TrigMath.atan2(
                        leftX + (rightX - leftX) * lateralPos / RoadRenderer.roadWidth - posX,
                        leftZ + (rightZ - leftZ) * lateralPos / RoadRenderer.roadWidth - posY));
                } else {
                    angleToTarget = TrigMath.atan2(RoadRenderer.pickX(lane, target) - posX, RoadRenderer.pickY(lane, target) - posY);
                }
                int angleError = TrigMath.angleDistance(angleToTarget, sliding ? targetHeading : heading);
                // No steering during a bump, or while the player drifts or slides.
                if (bumpTimer <= 0 && !player.drifting && !player.sliding) {
                    if (angleError > turnThreshold) {
                        setFlag(1);
                    }
                    if (angleError < -turnThreshold) {
                        setFlag(2);
                    }
                }
                // relativeAngle compares the bearing to the player with the road heading turned a
                // quarter turn, so its sign separates ahead from behind. On the positive side
                // speed becomes the player's plus relativeAbs*300/256, or 114 percent of it in
                // raceType 0. The negative side changes speed only when hardHostile.
                int relativeAngle = TrigMath.angleDistance(
                    TrigMath.addAngles(RoadRenderer.segHeadings[segmentIndex], 1024),
                    TrigMath.wrapAngle(TrigMath.atan2(player.posX - posX, player.posY - posY)));
                int relativeAbs = relativeAngle < 0 ? -relativeAngle : relativeAngle;
                int targetSpeed = this.speed;
                if ((relativeAngle < 0 ? -1 : 1) < 0 && hardHostile) {
                    targetSpeed = player.speed - (relativeAbs * 300 >> 8);
                }
                if ((relativeAngle < 0 ? -1 : 1) > 0) {
                    if (ResourceLoader.raceType == 0) {
                        targetSpeed = player.speed * 114 / 100 + (relativeAbs * 300 >> 8);
                    } else {
                        targetSpeed = player.speed + (relativeAbs * 300 >> 8);
                    }
                }
                setSpeed(targetSpeed);
                break;
            }
            default:
                break;
        }

        // The steering tolerance is redrawn every 50 ticks.
        if (ResourceLoader.tickCount - lastThinkTime >= 50L) {
            turnThreshold = TrigMath.randomRange(66, 176);
            lastThinkTime = ResourceLoader.tickCount;
        }
    }

    // ── Place a type 3 vehicle ahead of the player ───────────────────
    public void spawnFromStart(int laneIndex, boolean facingBack) {
        // Places a type 3 car in the given lane 11000 or 7500 ahead of the player, turned half a
        // turn (2048) when facingBack. It moves at a fixed 9080 and has lifeTime 5.
        int segment = RoadRenderer.findSegmentInDirection(ResourceLoader.player.segmentIndex, (GameConfig.longSpawnDistance ? 12000 : 8500) - 1000, true);
        this.lane = laneIndex;
        posX = RoadRenderer.pickX(this.lane, segment);
        posY = RoadRenderer.pickY(this.lane, segment);
        posZ = RoadRenderer.pickZ(this.lane, segment);
        groundY = posZ;
        steerHeading = RoadRenderer.segHeadings[segment] + (facingBack ? 2048 : 0);
        targetHeading = steerHeading;
        heading = steerHeading;
        roll = 0;
        pitch = 0;
        hitThisFrame = false;
        lifeTime = 5;
        destroyed = false;
        active = true;
        crashed = false;
        this.reversed = facingBack;
        segmentIndex = segment;
        speed = 9080;
    }

    // ── Steering for type 3 vehicles ─────────────────────────────────
    public void updateFlyby() {
        // Steers toward a point 1200 further along its own direction of travel, moving
        // steerHeading 80 percent toward it each update. Body and draw headings copy it, and speed
        // is untouched.
        if (lifeTime <= 0) return;

        int target;
        for (target = RoadRenderer.findSegmentInDirection(segmentIndex, 1200, !reversed); target >= RoadRenderer.segmentCount; target -= RoadRenderer.segmentCount) {}
        for (; target < 0; target += RoadRenderer.segmentCount) {}
        int angleToTarget = TrigMath.atan2(RoadRenderer.pickX(lane, target) - posX, RoadRenderer.pickY(lane, target) - posY);
        steerHeading = TrigMath.interpolateAngle(steerHeading, angleToTarget, 80);
        targetHeading = steerHeading;
        heading = targetHeading;
    }

    // ── Place this vehicle just behind the player ────────────────────
    public void spawnBehindPlayer(int slot) {
        // Places the car 400 behind the player at the player's speed with lifeTime 100. A segment
        // index above the player's means the placement wrapped behind the line, so lapCount is one
        // less.
        int segment = RoadRenderer.findSegmentInDirection(ResourceLoader.player.segmentIndex, 400, false);
        posX = RoadRenderer.midX(segment);
        posY = RoadRenderer.midY(segment);
        posZ = RoadRenderer.midZ(segment);
        groundY = posZ;
        steerHeading = RoadRenderer.segHeadings[segment];
        targetHeading = steerHeading;
        heading = steerHeading;
        roll = 0;
        pitch = 0;
        hitThisFrame = false;
        lifeTime = 100;
        destroyed = false;
        active = true;
        finished = false;
        crashed = false;
        segmentIndex = segment;
        lastRecordSegment = segment;
        if (segmentIndex > ResourceLoader.player.segmentIndex) {
            lapCount = ResourceLoader.player.lapCount - 1;
        } else {
            lapCount = ResourceLoader.player.lapCount;
        }
        setSpeed(ResourceLoader.player.speed);
    }

    // ── Place this vehicle standing ahead of the player ──────────────
    public void spawnAheadOfPlayer(int laneIndex) {
        // A standing car 4000 ahead, turned 682 off the road heading: lanes up to 4 add the offset
        // and higher lanes subtract it. finished keeps it stopped, and updateFollow then hands it
        // to updateEscort.
        int segment = RoadRenderer.findSegmentInDirection(ResourceLoader.player.segmentIndex, 4000, true);
        posX = RoadRenderer.pickX(laneIndex, segment);
        posY = RoadRenderer.pickY(laneIndex, segment);
        posZ = RoadRenderer.pickZ(laneIndex, segment);
        groundY = posZ;
        if (laneIndex <= 4) {
            steerHeading = RoadRenderer.segHeadings[segment] + 682;
        } else {
            steerHeading = RoadRenderer.segHeadings[segment] - 682;
        }
        targetHeading = steerHeading;
        heading = steerHeading;
        roll = 0;
        pitch = 0;
        hitThisFrame = false;
        lifeTime = 100;
        destroyed = false;
        active = true;
        finished = true;
        crashed = false;
        segmentIndex = segment;
        lastRecordSegment = segment;
        setSpeed(0);
    }

    // ── Standing type 4 vehicle: drop out once far behind ────────────
    public void updateEscort() {
        // A standing car only checks distance; it goes inactive once the player is more than 1000
        // past it, measured the shorter way round.
        clearFlag(-1);
        if (lifeTime <= 0) return;

        ResourceLoader.lastFollowerTick = ResourceLoader.tickCount;
        Vehicle player = ResourceLoader.player;
        int distBehind = RoadRenderer.segmentDistance(player.segmentIndex, segmentIndex);
        int distCalc = RoadRenderer.segmentDistance(segmentIndex, player.segmentIndex);
        if (distCalc < distBehind) distBehind = -distCalc;

        if (distBehind < -1000) {
            active = false;
        }
    }

    /**
     * Moving type 4 cars chase the player. Behind or level, they aim 600 beyond the player, two
     * car widths to one side. Ahead, they periodically set aiMode to 50 and drive straight at the
     * player for that many updates. Speed is the player's ±2000 depending on which side of the
     * perpendicular the player lies.
     */
    public void updateFollow() {
        if (finished) {
            updateEscort();
            return;
        }

        clearFlag(-1);
        if (lifeTime <= 0) return;

        ResourceLoader.lastFollowerTick = ResourceLoader.tickCount;
        Vehicle player = ResourceLoader.player;

        int segIdx = RoadRenderer.findSegmentInDirection(segmentIndex, 600, true);

        if (lapProgress <= player.lapProgress) {
            // Behind or level with the player: aim beside the player
            segIdx = RoadRenderer.findSegmentInDirection(player.segmentIndex, 600, true);

            if (player.lateralPos < (RoadRenderer.roadWidth >> 1)) {
                lateralPos = player.lateralPos + width * 2;
            } else {
                lateralPos = player.lateralPos - width * 2;
            }
        } else if (aiMode == 0) {
            // Ahead of the player: every so often head straight for the player
            cameraTimer += 66;

            // cameraTimer grows by a fixed 66 per update, so the chase starts about every 31
            // updates.
            if (cameraTimer >= 2000) {
                cameraTimer = 0;
                aiMode = 50;
            }
        }

        // Wrap segment index
        while (segIdx >= RoadRenderer.segmentCount) segIdx -= RoadRenderer.segmentCount;
        while (segIdx < 0) segIdx += RoadRenderer.segmentCount;

        int targetX, targetY;
        // aiMode counts the chase down; at 0 the car aims at the road point instead.
        aiMode--;

        if (aiMode <= 0) {
            aiMode = 0;

            // Interpolate world position from edge coordinates
            int leftX = RoadRenderer.vertexX(segIdx);
            int rightX = RoadRenderer.nextX(segIdx);
            int leftZ = RoadRenderer.vertexY(segIdx);
            int rightZ = RoadRenderer.nextY(segIdx);

            targetX = leftX + ((rightX - leftX) * lateralPos) / RoadRenderer.roadWidth;
            targetY = leftZ + ((rightZ - leftZ) * lateralPos) / RoadRenderer.roadWidth;
        } else {
            // Direct chase of the player's car
            targetX = player.posX;
            targetY = player.posY;
        }

        // Calculate steering towards target
        int angleToTarget = TrigMath.atan2(targetX - posX, targetY - posY);
        angleToTarget = TrigMath.wrapAngle(angleToTarget);

        int angleError = TrigMath.angleDistance(angleToTarget, sliding ? targetHeading : heading);

        // A bump cancels any direct chase.
        if (bumpTimer <= 0) {
            if (angleError > 100) {
                setFlag(1);
            }

            if (angleError < -100) {
                setFlag(2);
            }
        } else {
            aiMode = 0;
        }

        int relativeAngle = TrigMath.angleDistance(
            TrigMath.addAngles(RoadRenderer.segHeadings[segmentIndex], 1024),
            TrigMath.wrapAngle(TrigMath.atan2(player.posX - posX, player.posY - posY))
        );

        int targetSpeed = speed;

        // Fall back or catch up depending on which side of us the player is
        if ((relativeAngle < 0 ? -1 : 1) < 0 || player.boostLevel >= 1) {
            // The far side, or a player boosting at level 1, gives 2000 below the player's speed.
            // The near side gives 2000 above, which wins when both hold.
            targetSpeed = ResourceLoader.player.speed - 2000;
        }

        if ((relativeAngle < 0 ? -1 : 1) > 0) {
            targetSpeed = ResourceLoader.player.speed + 2000;
        }

        setSpeed(targetSpeed);

        // Drop out once far behind the player
        int distBehind = RoadRenderer.segmentDistance(player.segmentIndex, segmentIndex);
        int distCalc = RoadRenderer.segmentDistance(segmentIndex, player.segmentIndex);
        if (distCalc < distBehind) distBehind = -distCalc;

        // Goes inactive once more than 2000 behind the player.
        if (distBehind < -2000) {
            active = false;
        }
    }

    // ── Collision detection helper ────────────────────────────────────
    public static boolean collidesWithModel(Vehicle veh, MeshModel model) {
        // Quick distance check
        int dx = veh.posX - model.posX;
        // The bounding circle has radius height + 2 * model radius, compared as squares. Example:
        // height 100 and radius 50 give 200, so dx = dy = 150 (45000 > 40000) is rejected. Models
        // with exactly four slot-5 points are tested as quads both ways; others only test the
        // model's centre.
        int dy = veh.posY - model.posY;
        int maxDist = veh.height + model.getRadius() * 2;

        if (dx * dx + dy * dy > maxDist * maxDist) {
            return false;
        }

        // Models with four hitbox points in slot 5 are tested as a quad
        if ((MeshModel.coordY[model.meshIndex] == null ? 0 :
             MeshModel.coordY[model.meshIndex][5] == null ? 0 :
             MeshModel.coordY[model.meshIndex][5].length) == 4) {
            Transform transform = TrigMath.tempTransformB;

            // buildTransform leaves the world point in MeshModel.lastPosX/Y, read right after.
            model.buildTransform(transform, 5, 0, true, false);
            short pointX0 = MeshModel.lastPosX;
            short pointY0 = MeshModel.lastPosY;
            hitPointX = pointX0;
            hitPointY = pointY0;
            if (TrigMath.pointInQuad(pointX0, pointY0, veh.cornerX[0], veh.cornerY[0],
                                            veh.cornerX[1], veh.cornerY[1], veh.cornerX[2], veh.cornerY[2],
                                            veh.cornerX[3], veh.cornerY[3])) {
                return true;
            }

            model.buildTransform(transform, 5, 1, true, false);
            short pointX1 = MeshModel.lastPosX;
            short pointY1 = MeshModel.lastPosY;
            hitPointX = pointX1;
            hitPointY = pointY1;
            if (TrigMath.pointInQuad(pointX1, pointY1, veh.cornerX[0], veh.cornerY[0],
                                            veh.cornerX[1], veh.cornerY[1], veh.cornerX[2], veh.cornerY[2],
                                            veh.cornerX[3], veh.cornerY[3])) {
                return true;
            }

            model.buildTransform(transform, 5, 2, true, false);
            short pointX2 = MeshModel.lastPosX;
            short pointY2 = MeshModel.lastPosY;
            hitPointX = pointX2;
            hitPointY = pointY2;
            if (TrigMath.pointInQuad(pointX2, pointY2, veh.cornerX[0], veh.cornerY[0],
                                            veh.cornerX[1], veh.cornerY[1], veh.cornerX[2], veh.cornerY[2],
                                            veh.cornerX[3], veh.cornerY[3])) {
                return true;
            }

            model.buildTransform(transform, 5, 3, true, false);
            short pointX3 = MeshModel.lastPosX;
            short pointY3 = MeshModel.lastPosY;
            hitPointX = pointX3;
            hitPointY = pointY3;
            if (TrigMath.pointInQuad(pointX3, pointY3, veh.cornerX[0], veh.cornerY[0],
                                            veh.cornerX[1], veh.cornerY[1], veh.cornerX[2], veh.cornerY[2],
                                            veh.cornerX[3], veh.cornerY[3])) {
                return true;
            }

            // Check vehicle corners against this hitbox
            for (int i = 0; i < 4; i++) {
                // The reverse test catches a car whose corners lie inside the hitbox while no
                // hitbox point lies inside the car.
                hitPointX = veh.cornerX[i];
                hitPointY = veh.cornerY[i];
                if (TrigMath.pointInQuad(hitPointX, hitPointY, pointX0, pointY0, pointX1, pointY1,
                                                pointX2, pointY2, pointX3, pointY3)) {
                    return true;
                }
            }
        } else if (TrigMath.pointInQuad(model.posX, model.posY, veh.cornerX[0], veh.cornerY[0],
                                                veh.cornerX[1], veh.cornerY[1], veh.cornerX[2], veh.cornerY[2],
                                                veh.cornerX[3], veh.cornerY[3])) {
            // Standard collision check using model center
            return true;
        }

        return false;
    }

    // ── Vehicle collision detection helper ──────────────────────────────
    public static boolean collidesWithVehicle(Vehicle veh, Vehicle other) {
        // Quick distance check
        int dx = veh.posX - other.posX;
        // Bounding circle of the two heights summed, then any corner of either car inside the
        // other's outline counts as contact.
        int dy = veh.posY - other.posY;
        int maxDist = veh.height + other.height;

        if (dx * dx + dy * dy > maxDist * maxDist) {
            return false;
        }

        // Test this car's corners against the other's outline
        int x0 = other.cornerX[0];
        int y0 = other.cornerY[0];
        int x1 = other.cornerX[1];
        int y1 = other.cornerY[1];
        int x2 = other.cornerX[2];
        int y2 = other.cornerY[2];
        int x3 = other.cornerX[3];
        int y3 = other.cornerY[3];

        for (int i = 0; i < 4; i++) {
            if (TrigMath.pointInQuad(veh.cornerX[i], veh.cornerY[i], x0, y0, x1, y1, x2, y2, x3, y3)) {
                return true;
            }
        }

        // Test the other's corners against this car's outline
        x0 = veh.cornerX[0];
        y0 = veh.cornerY[0];
        x1 = veh.cornerX[1];
        y1 = veh.cornerY[1];
        x2 = veh.cornerX[2];
        y2 = veh.cornerY[2];
        x3 = veh.cornerX[3];
        y3 = veh.cornerY[3];

        for (int i = 0; i < 4; i++) {
            if (TrigMath.pointInQuad(other.cornerX[i], other.cornerY[i], x0, y0, x1, y1, x2, y2, x3, y3)) {
                return true;
            }
        }

        return false;
    }

    // ── Which side of a vehicle faces a point ───────────────────────────
    // Returns: 1 = front, 8 = back, 2 and 4 = the two sides
    static int cornerBand(Vehicle veh, int px, int py) {
        // Returns which side faces the point. Example with viewAngle 400: 300 gives 1, 1000 gives
        // 2, 2100 gives 8, 3000 gives 4.
        int side;

        // Angle from the vehicle's previous position to the point
        int angleToTarget = TrigMath.atan2(px - veh.prevX, py - veh.prevY);
        angleToTarget = TrigMath.wrapAngle(angleToTarget);

        // Relative to the vehicle's body heading
        int relativeAngle = TrigMath.subtractAngles(angleToTarget, veh.targetHeading);
        if (relativeAngle < 0) {
            relativeAngle = 4096 + relativeAngle;
        }

        // A value exactly equal to viewAngle or to 2048 ± viewAngle fails the earlier tests and
        // returns 4.
        if (relativeAngle < veh.viewAngle || relativeAngle > 4096 - veh.viewAngle) {
            side = 1;
        } else if (relativeAngle > veh.viewAngle && relativeAngle < 2048 - veh.viewAngle) {
            side = 2;
        } else if (relativeAngle > 2048 - veh.viewAngle && relativeAngle < 2048 + veh.viewAngle) {
            side = 8;
        } else {
            side = 4;
        }

        return side;
    }

    // ── Sweep along a direction until the overlap is resolved ───────────
    int sweepBack(Vehicle veh, MeshModel model, int dir, boolean checkRoad) {
        // Shifts copies of the corners along dir in steps of 10 until the stop test passes, then
        // restores the corners and returns the distance. posX and posY are not moved here, so
        // callers apply the distance.
        int dirCos = TrigMath.cos(dir);
        int dirSin = TrigMath.sin(dir);

        // Save original corner positions
        int origX0 = cornerX[0];
        int origY0 = cornerY[0];
        int origX1 = cornerX[1];
        int origY1 = cornerY[1];
        int origX2 = cornerX[2];
        int origY2 = cornerY[2];
        int origX3 = cornerX[3];
        int origY3 = cornerY[3];

        int sweepDist = 10;
        int distance = 0;

        while (true) {
            int shiftX = (distance * dirCos) >> 12;
            int shiftY = (distance * dirSin) >> 12;

            cornerX[0] = origX0 + shiftX;
            cornerY[0] = origY0 + shiftY;
            cornerX[1] = origX1 + shiftX;
            cornerY[1] = origY1 + shiftY;
            cornerX[2] = origX2 + shiftX;
            cornerY[2] = origY2 + shiftY;
            cornerX[3] = origX3 + shiftX;
            cornerY[3] = origY3 + shiftY;

            // Stop once clear of the given vehicle or model
            if (veh != null && !collidesWithVehicle(this, veh) || model != null && !collidesWithModel(this, model)) {
                // && binds tighter than ||, so this means clear of veh (when given) or clear of
                // model (when given).
                break;
            }

            // Stop once every corner is back on the road
            if (checkRoad) {
                // Once a findHit result is negative the later calls are skipped, so all four
                // corners must be on the road to stop.
                int segIdx = RoadRenderer.findHit(cornerX[0], cornerY[0]);
                if (segIdx >= 0) segIdx = RoadRenderer.findHit(cornerX[1], cornerY[1]);
                if (segIdx >= 0) segIdx = RoadRenderer.findHit(cornerX[2], cornerY[2]);
                if (segIdx >= 0) segIdx = RoadRenderer.findHit(cornerX[3], cornerY[3]);

                if (segIdx >= 0) {
                    break;
                }
            }

            distance += sweepDist;
        }

        // Restore original corner positions
        cornerX[0] = origX0;
        cornerY[0] = origY0;
        cornerX[1] = origX1;
        cornerY[1] = origY1;
        cornerX[2] = origX2;
        cornerY[2] = origY2;
        cornerX[3] = origX3;
        cornerY[3] = origY3;

        return distance;
    }

    /**
     * The three wrappers pick the stop test: clear of a car, all corners back on the road, or
     * clear of a model.
     */
    int sweepTo(Vehicle veh, int dir) {
        return sweepBack(veh, null, dir, false);
    }

    int sweepDistance(int dir) {
        return sweepBack(null, null, dir, true);
    }

    int sweepModel(MeshModel model, int dir) {
        return sweepBack(null, model, dir, false);
    }

    // ── Handle vehicle-to-vehicle collision ─────────────────────────────
    public void onVehicleHit(Vehicle other) {
        // Resolves contact between this car and other. It finds side codes, push-out directions
        // away from each struck side, and sweep distances that become knock-back. Once more than
        // 20 calls have passed without contact, it also applies damage, sets rival links and
        // raises messages and events by type.
        if (!other.active || other.destroyed) return;

        bumpCount++;

        if (!collidesWithVehicle(this, other)) return;

        hitThisFrame = true;
        other.hitThisFrame = true;

        // Determine which side was hit
        collisionSide = cornerBand(this, other.prevX, other.prevY);
        other.collisionSide = cornerBand(other, prevX, prevY);

        int otherSweepDir = 0;
        int thisSweepDir = 0;

        // Each side code maps to a push direction: back pushes along the heading, front opposite
        // it, and sides 2 and 4 a quarter turn either way.
        if (other.collisionSide == 8) {
            otherSweepDir = other.targetHeading;
        } else if (other.collisionSide == 1) {
            otherSweepDir = TrigMath.addAngles(other.targetHeading, 2048);
        } else if (other.collisionSide == 2) {
            otherSweepDir = TrigMath.subtractAngles(other.targetHeading, 1024);
        } else if (other.collisionSide == 4) {
            otherSweepDir = TrigMath.addAngles(other.targetHeading, 1024);
        }

        if (collisionSide == 8) {
            thisSweepDir = targetHeading;
        } else if (collisionSide == 1) {
            thisSweepDir = TrigMath.addAngles(targetHeading, 2048);
        } else if (collisionSide == 2) {
            thisSweepDir = TrigMath.subtractAngles(targetHeading, 1024);
        } else if (collisionSide == 4) {
            thisSweepDir = TrigMath.addAngles(targetHeading, 1024);
        }

        // Distances needed to push both vehicles apart
        int otherPush = other.sweepTo(this, otherSweepDir);
        int ownPush = sweepTo(other, thisSweepDir);

        // The other car gets 7 updates of forced steering and this one 4.
        other.bumpTimer = 7;
        bumpTimer = 4;

        // When only the other car is against the road edge, it stays put, and this car takes
        // double push and bump time.
        if (other.bouncing && !bouncing) {
            otherPush = 0;
            other.bumpTimer = 0;
            ownPush <<= 1;
            bumpTimer <<= 1;
        } else if (bumpCount > 20) {
            // The counter gate means these consequences apply only on a first contact after at
            // least 20 free calls.
            hitBy = null;
            rival = other;
            other.rival = this;

            // Hit with the front, or steering into the other car
            boolean headOnLive = collisionSide == 2 && hasFlag(1) ||
                                 collisionSide == 4 && hasFlag(2) ||
                                 collisionSide == 1;

            if (headOnLive) {
                if (other.vehicleType == 2) {
                    if (vehicleType == 1 && ResourceLoader.raceType == 3) {
                        if (playerSide != 0 && other.playerSide != 0) {
                            ResourceLoader.showMessage(341, 30);
                        } else {
                            ResourceLoader.showMessage(342, 30);
                        }
                    } else if (vehicleType == 1) {
                        if (other.collisionSide == 8) {
                            if (boosting) {
                                ResourceLoader.showMessage(337, 30);
                            } else {
                                ResourceLoader.showMessage(336, 30);
                            }
                        } else {
                            ResourceLoader.showMessage(338, 30);
                        }
                    }

                    if (vehicleType == 1) {
                        if (boosting) {
                            ResourceLoader.onStageEvent(2);
                        } else {
                            ResourceLoader.onStageEvent(1);
                        }
                    }

                    // Both cars hitting front to front wrecks this car outright. Otherwise the
                    // other loses 150/256 of this car's push: a push of 40 costs 23.
                    if (collisionSide == 1 && other.collisionSide == 1) {
                        lifeTime = -1;
                    } else {
                        other.lifeTime -= (150 * ownPush) >> 8;
                    }
                } else if (other.vehicleType == 3) {
                    // Hitting a type 3 car that travels the other way wrecks this car.
                    if (other.reversed && !reversed || !other.reversed && reversed) {
                        lifeTime = -1;
                    } else if (vehicleType == 1) {
                        if (ResourceLoader.raceType == 3) {
                            ResourceLoader.showMessage(340, 30);
                        } else {
                            ResourceLoader.showMessage(335, 30);
                        }
                        ResourceLoader.onStageEvent(3);
                        other.lifeTime -= (100 * ownPush) >> 8;
                    }
                } else if (other.vehicleType == 4) {
                    if (vehicleType == 1 && !other.finished) {
                        ResourceLoader.showMessage(339, 30);
                        ResourceLoader.onStageEvent(4);
                    }

                    // A moving type 4 car takes damage. A standing one is wrecked only by a level
                    // 1 player boost; otherwise this car is wrecked.
                    if (!other.finished) {
                        other.lifeTime -= (150 * ownPush) >> 8;
                    } else if (vehicleType == 1 && boosting && boostLevel == 1) {
                        other.lifeTime = -1;
                    } else {
                        lifeTime = -1;
                    }
                }
            } else {
                if (other.vehicleType == 4 && other.finished) {
                    if (vehicleType == 1 && boosting && boostLevel == 1) {
                        other.lifeTime = -1;
                    } else {
                        lifeTime = -1;
                    }
                }
                // Without a head-on, this car loses 90/256 of the other's push.
                lifeTime -= (90 * otherPush) >> 8;
            }
        }

        // If this car is against the edge, it stays put and the other takes the doubled push.
        if (bouncing) {
            otherPush <<= 1;
            other.bumpTimer <<= 1;
            ownPush = 0;
            bumpTimer = 0;
        }

        // Convert push distances to knock-back speeds
        other.jumpImpulse = (otherPush << 13) / ResourceLoader.frameDelta;
        // Knock-back is sized so that the next updateMotion moves about the push distance: a push
        // of 40 at 66 ms gives 327680/66 = 4964.
        other.jumpHeading = otherSweepDir;
        jumpImpulse = (ownPush << 13) / ResourceLoader.frameDelta;
        jumpHeading = thisSweepDir;

        bumpCount = 0;
    }

    // ── Handle vehicle-to-model collision ────────────────────────────────
    public void onModelHit(MeshModel pickup) {
        // menuSpriteA/B stay null in race type 3 (loadRaceScene skips them)
        if (pickup == null || !pickup.visible) return;

        // Layers 2 to 6 are collected: each raises its own event (19 to 23) and hides the model.
        // Layer 1 is solid and pushes the car out with knock-back and damage. Other layers do
        // nothing.
        if (!collidesWithModel(this, pickup)) return;

        int objType = pickup.getLayer();

        if (objType >= 2 && objType <= 6) {
            // Pickups (types 2-6)
            switch (objType) {
                case 2:
                    ResourceLoader.onStageEvent(19);
                    break;
                case 3:
                    ResourceLoader.onStageEvent(20);
                    break;
                case 4:
                    ResourceLoader.onStageEvent(21);
                    break;
                case 5:
                    ResourceLoader.onStageEvent(22);
                    break;
                case 6:
                    ResourceLoader.onStageEvent(23);
                    break;
                default:
                    break;
            }
            pickup.visible = false;
        } else if (objType == 1) {
            // Solid obstacle (type 1)
            rival = null;
            // A solid hit replaces any car rival with the model.
            hitBy = pickup;

            collisionSide = cornerBand(this, pickup.posX, pickup.posY);

            int sweepDir = 0;

            if (collisionSide == 8) {
                sweepDir = targetHeading;
            } else if (collisionSide == 1) {
                sweepDir = TrigMath.addAngles(targetHeading, 2048);
            } else if (collisionSide == 2) {
                sweepDir = TrigMath.subtractAngles(targetHeading, 1024);
            } else if (collisionSide == 4) {
                sweepDir = TrigMath.addAngles(targetHeading, 1024);
            }

            // Distance until the car's outline clears the model, moving away from the struck side.
            int sweepDist = sweepModel(pickup, sweepDir);

            bumpTimer = 8;
            jumpImpulse = (sweepDist << 13) / ResourceLoader.frameDelta;
            jumpHeading = sweepDir;

            // Head-on at speed band 3 or above is fatal
            if (speedBand >= 3 && collisionSide == 1) {
                lifeTime = -1;
            } else {
                // Otherwise the damage is 90/256 of the push: a push of 64 costs 22.
                lifeTime -= (90 * sweepDist) >> 8;
            }
        }
    }

    // ── Push the vehicle back onto the road when a corner leaves it ───
    void updateWheelsAndTilt() {
        // When a corner leaves the road, the car slows toward half top speed and loses boost and
        // knock-back. It then either turns along the road (glancing) or, when more than 880 off
        // the road direction, stops dead. Finally it is slid sideways until all corners are back
        // on the road, and heights still off road are repaired.
        bouncing = checkCornersOut();

        if (bouncing && vehicleType != 3) {
            int speedThreshold = topSpeed >> 1;
            if (speed > speedThreshold) {
                // Closes 1/128 of the gap to half top speed: 20000 with threshold 10000 gives
                // 19921.
                setSpeed((speed * 127 + speedThreshold) >> 7);
            }

            hitBy = null;
            if (rival != ResourceLoader.player) {
                rival = null;
            }

            if (vehicleType == 4) {
                aiMode = 0;
            }

            boostBonus = 0;
            boosting = false;
            hitThisFrame = false;
            jumpImpulse = 0;

            // Road direction the car should face, turned half a turn when reversed.
            int forwardDir = carHeading;
            if (reversed) {
                forwardDir = TrigMath.wrapAngle(carHeading - 2048);
            }

            // Scale of the band-based life loss on a dead stop, for types other than the player.
            int lifeLossRate = 0;
            if (vehicleType == 1) {
                lifeLossRate = 350;
            } else if (vehicleType == 2) {
                lifeLossRate = 150;
            } else if (vehicleType == 4) {
                lifeLossRate = 100;
            }

            boolean flipped = false;
            int headingDelta = TrigMath.subtractAngles(steerHeading, forwardDir);

            if (!drifting) {
                int headingDeltaAbs = headingDelta < 0 ? -headingDelta : headingDelta;
                // Glancing contact turns the path halfway to the road and the body halfway to the
                // path.
                if (headingDeltaAbs < 880) {
                    // Glancing contact: turn along the road
                    if (ResourceLoader.statePhase != 3) {
                        steerHeading = TrigMath.interpolateAngle(forwardDir, steerHeading, 50);
                        targetHeading = TrigMath.interpolateAngle(steerHeading, targetHeading, 50);
                        displayHeading = targetHeading;
                    }
                } else {
                    // Hard contact: stop dead
                    flipped = true;

                    // A dead stop sets collisionSide by direction: front when moving forward, back
                    // otherwise.
                    if (speed > 0) {
                        collisionSide = 1;
                    } else {
                        collisionSide = 8;
                    }

                    if (vehicleType != 1) {
                        // AI cars lose life in proportion to their band. bandCount must be 2 or
                        // more, or this divides by zero.
                        lifeTime -= speedBand * lifeLossRate / (bandCount >> 1);
                    }

                    // clearFlag(196) clears bits 4, 64 and 128: accelerate, reverse and roll back.
                    setSpeed(0);
                    clearFlag(196);
                    finished = true;
                    targetHeading = steerHeading;
                    displayHeading = targetHeading;
                    pathTurnRate = 0;
                    bodyTurnRate = 0;
                    brakePitch = -55;
                }
            } else {
                // A drifting car is not stopped; driftSlide 150 eases driftRadius back toward the
                // centre in phase 2, and the drift steering is re-centred.
                driftSlide = 150;
                driftCenter = 1024;
                driftSteerAngle = 1024;
            }

            // Road direction a little further along
            int nextId;
            // A segment 400 further along gives the road's direction slightly ahead.
            for (nextId = RoadRenderer.findSegmentInDirection(segmentIndex, 400, !reversed); nextId >= RoadRenderer.segmentCount; nextId -= RoadRenderer.segmentCount) {}
            for (; nextId < 0; nextId += RoadRenderer.segmentCount) {}

            int centerX = (RoadRenderer.midX(segmentIndex) + RoadRenderer.midX(nextId)) >> 1;
            int centerY = (RoadRenderer.midY(segmentIndex) + RoadRenderer.midY(nextId)) >> 1;
            // recoverH lies halfway between the current road heading and the one further along.
            int recoverH = TrigMath.interpolateAngle(carHeading, RoadRenderer.segHeadings[nextId], 50);

            // The car's bearing from the road centre point, against recoverH, picks the push side;
            // unless the car stopped dead, it also sets collisionSide 2 or 4.
            int alignDiff = TrigMath.angleDistance(TrigMath.atan2(posX - centerX, posY - centerY), recoverH);

            // Decide which side to move the car
            int sweepDir;
            if (alignDiff < 0) {
                if (!flipped) collisionSide = 2;
                sweepDir = TrigMath.addAngles(recoverH, 1024);
            } else {
                if (!flipped) collisionSide = 4;
                sweepDir = TrigMath.subtractAngles(recoverH, 1024);
            }

            // jumpHeading points opposite the push; updateDestroyed blends with it when this car
            // is wrecked.
            jumpHeading = TrigMath.addAngles(sweepDir, 2048);

            int sweepDist = sweepDistance(sweepDir);

            // A type 2 car pushed into the edge by the player loses 10000 life for a push of 70 or
            // more, otherwise push*5*|sin(headingDelta)|/4096. A push of 40 at a quarter-turn gap
            // costs 200.
            if (!flipped && sweepDist > 20 && vehicleType == 2 && rival == ResourceLoader.player) {
                if (sweepDist >= 70) {
                    lifeTime -= 10000;
                } else {
                    int sinRatio = TrigMath.sin(headingDelta) < 0 ? -TrigMath.sin(headingDelta) : TrigMath.sin(headingDelta);
                    lifeTime -= (sweepDist * 5 * sinRatio) >> 12;
                }
            }

            // The car itself moves only now, by the full sweep distance.
            posX += (sweepDist * TrigMath.cos(sweepDir)) >> 12;
            posY += (sweepDist * TrigMath.sin(sweepDir)) >> 12;

            updateCorners();
            checkCornersOut();

            int segIdx = RoadRenderer.findHit(posX, posY);
            int fallbackSegment = 0;

            if (segIdx >= 0) {
                fallbackSegment = segIdx >> 1;
                segmentIndex = fallbackSegment;
                carHeading = RoadRenderer.segHeadings[fallbackSegment];
            }

            // Find height from any valid corner
            int validHeight = -999999;
            // Any corner still on the road supplies the height.
            for (int i = 0; i < 4; i++) {
                if (cornerHeights[i] != -999999) {
                    validHeight = cornerHeights[i];
                    break;
                }
            }

            // Fall back to the segment center if all corners are invalid
            if (validHeight == -999999) {
                // With every corner off the road, the car is moved to the segment's middle and
                // uses its height.
                posX = RoadRenderer.midX(fallbackSegment);
                posY = RoadRenderer.midY(fallbackSegment);
                validHeight = RoadRenderer.heightAtPoint(posX, posY);
            }

            // Repairs off-road heights so the four-corner average in updateMotion uses real
            // values.
            for (int i = 0; i < 4; i++) {
                if (cornerHeights[i] == -999999) {
                    cornerHeights[i] = validHeight;
                }
            }
        }
    }

    // ── Reset a trail to the current corner position ─────────────────
    public void storeTrail(int i) {
        // Fills all 20 points of trail i with the corner's current point, so the ribbon restarts
        // at zero length with head 0 and tail 1. Does nothing when the mesh has no slot-3 points.
        // Values are cast to short, so coordinates beyond ±32767 wrap.
        int trailCount = MeshModel.coordY[model.meshIndex] == null ? 0 :
                         MeshModel.coordY[model.meshIndex][3] == null ? 0 :
                         MeshModel.coordY[model.meshIndex][3].length;

        if (trailCount == 0) return;

        for (int j = 0; j < 20; j++) {
            smokeX[i][j] = (short) cornerX[i];
            smokeY[i][j] = (short) cornerY[i];
            smokeZ[i][j] = (short) cornerHeights[i];
        }

        smokeTail[i] = 1;
        smokeHead[i] = 0;
    }

    // ── Add a new point to a trail ────────────────────────────────────
    public void addTrailPoint(int i) {
        int trailCount = MeshModel.coordY[model.meshIndex] == null ? 0 :
                         MeshModel.coordY[model.meshIndex][3] == null ? 0 :
                         MeshModel.coordY[model.meshIndex][3].length;

        if (trailCount == 0) return;

        // The slot-3 offset, with x negated, is rotated by the body heading and added to the car
        // position.
        int sinH = TrigMath.sin(targetHeading);
        int cosH = TrigMath.cos(targetHeading);

        int trailOffsetX = MeshModel.coordX[model.meshIndex][3][i];
        int trailOffsetY = MeshModel.coordY[model.meshIndex][3][i];

        smokeX[i][smokeTail[i]] = (short) (posX + (((cosH * -trailOffsetX) >> 12) - ((sinH * trailOffsetY) >> 12)));
        smokeY[i][smokeTail[i]] = (short) (posY + (((sinH * -trailOffsetX) >> 12) + ((cosH * trailOffsetY) >> 12)));
        smokeZ[i][smokeTail[i]] = (short) cornerHeights[i];

        // Advance tail pointer with wrap-around
        smokeTail[i]++;
        // The buffer holds 20 entries; when tail catches head, the oldest point is dropped.
        // Example: tail 19 wraps to 0, and if head was 0 it moves to 1.
        if (smokeTail[i] == 20) smokeTail[i] = 0;

        // Advance head pointer if tail catches up
        if (smokeTail[i] == smokeHead[i]) {
            smokeHead[i]++;
            if (smokeHead[i] == 20) smokeHead[i] = 0;
        }
    }

    // ── Render trails ─────────────────────────────────────────────────
    public void drawTrail(Graphics3D g3d) {
        // Draws one ribbon per slot-3 point, skipping trails whose last update was more than 1000
        // units from the car (squared distance over 1000000).
        int trailCount = MeshModel.coordY[model.meshIndex] == null ? 0 :
                         MeshModel.coordY[model.meshIndex][3] == null ? 0 :
                         MeshModel.coordY[model.meshIndex][3].length;

        if (trailCount == 0) return;

        for (int i = 0; i < trailCount; i++) {
            // Cull trails whose last update is far away
            int distX = posX - trailX[i];
            int distY = posY - trailY[i];
            int distZ = posZ - trailZ[i];

            if (distX * distX + distY * distY + distZ * distZ <= 1000000) {
                RibbonRenderer.renderRibbon(g3d, smokeHead[i], smokeTail[i], smokeX[i], smokeY[i], smokeZ[i], 20, 0x444444);
            }
        }
    }

    // ── Skid effect timer ─────────────────────────────────────────────
    public void updateSkidTimer(int angleGap, boolean steering, boolean braking) {
        // Start the skid effect
        if ((steering && !wasSteering) ||
            (braking && !wasBraking && skidTimer == 0) ||
            (hasFlag(8) && (!steering || angleGap < 256 && skidTimer == 0))) {
            // A 20-frame skid restarts on a new slide, on a new brake press while idle, or every
            // frame of braking without a slide. While braking straight it therefore holds at 19
            // after the decrement. Braking in a slide with a gap of 256 or more keeps it at least
            // 2. It is cut to 0 when steering and braking both stop, or when braking ends during a
            // slide.
            skidTimer = 20;
        }

        if (steering && hasFlag(8) && angleGap >= 256 && skidTimer < 2) {
            skidTimer = 2;
        }

        if (skidTimer > 2 && (!steering && !hasFlag(8) || steering && !braking && wasBraking)) {
            skidTimer = 0;
        }

        wasSteering = steering;
        wasBraking = braking;

        skidTimer--;
        if (skidTimer < 0) skidTimer = 0;
    }

    // ── Trails from the rear corners ──────────────────────────────────
    public void updateRearTrails(int angleGap) {
        // Rear trails run for 7 frames after a trigger: a newly started drift or slide above speed
        // 3219, braking above 3219, or a landing. A trail starting from idle is reset to the
        // current point first. The trigger also restarts the side spray timer.
        if (destroyed) {
            rearTrailTimer = 0;
            return;
        }

        // The slide trigger needs an angle gap of 194 to 260, or no steering with a gap under 261.
        boolean driftTrail = drifting && (angleGap > 193 && angleGap < 261 || !hasFlag(2) && !hasFlag(1) && angleGap < 261) && speed > 3219;
        boolean slideTrail = sliding && (angleGap > 193 && angleGap < 261 || !hasFlag(2) && !hasFlag(1) && angleGap < 261) && speed > 3219;
        boolean trailing = driftTrail || slideTrail;

        if (trailing && !wasTrailing || hasFlag(8) && speed > 3219 || crashTimer > 0) {
            if (rearTrailTimer == 0) {
                rearTrailReset = true;
            }
            rearTrailTimer = 7;
            if (sideSprayTimer == 0) {
                sideSprayReset = true;
            }
            sideSprayTimer = 12;
        }

        wasTrailing = trailing;

        if (rearTrailTimer > 0) {
            if (rearTrailReset) {
                if (!hasRamp) {
                    storeTrail(2);
                    storeTrail(3);
                } else {
                    storeTrail(1);
                }
                rearTrailReset = false;
            }
            // Rear trail slots are 2 and 3, or only 1 for hasRamp cars.
            int first = 2;
            int last = 3;
            if (hasRamp) {
                last = 1;
                first = 1;
            }
            for (int i = first; i <= last; i++) {
                trailX[i] = posX;
                trailY[i] = posY;
                trailZ[i] = posZ;
                addTrailPoint(i);
            }
        }

        rearTrailTimer--;
        if (rearTrailTimer < 0) {
            rearTrailTimer = 0;
        }
    }

    // ── Trails from the front corners ─────────────────────────────────
    public void updateFrontTrails(int angleGap) {
        if (destroyed) {
            frontTrailTimer = 0;
            return;
        }

        // Front trails need steering with a body-to-path gap over 341; braking counts only outside
        // slides and drifts.
        boolean driftTrail = drifting && (hasFlag(2) || hasFlag(1)) && angleGap > 341 && speed > 3219;
        boolean slideTrail = sliding && (hasFlag(2) || hasFlag(1)) && angleGap > 341 && speed > 3219;

        if (driftTrail || slideTrail || hasFlag(8) && speed > 3219 && !drifting && !sliding || crashTimer > 0) {
            if (frontTrailTimer == 0) {
                frontTrailReset = true;
            }
            frontTrailTimer = 7;
        }

        if (frontTrailTimer > 0) {
            if (frontTrailReset) {
                if (!hasRamp) {
                    storeTrail(0);
                    storeTrail(1);
                } else {
                    storeTrail(0);
                }
                frontTrailReset = false;
            }
            int first = 0;
            int last = 1;
            if (hasRamp) {
                last = 0;
                first = 0;
            }
            for (int i = first; i <= last; i++) {
                trailX[i] = posX;
                trailY[i] = posY;
                trailZ[i] = posZ;
                addTrailPoint(i);
            }
        }

        frontTrailTimer--;
        if (frontTrailTimer < 0) {
            frontTrailTimer = 0;
        }
    }

    // ── Per-frame effect updates ──────────────────────────────────────
    public void updateEffects() {
        // Updates skid, trails, spray, boost emitters, dust and hit spray for the player, the glow
        // timer for type 3, and the pulse for highlight cars.
        if (!active) return;

        // angleGap is the absolute gap between body and path.
        int angleGap = TrigMath.angleDistance(targetHeading, steerHeading);
        angleGap = angleGap < 0 ? -angleGap : angleGap;
        // The skid counts slides and drifts only for cars without ramps. Braking includes bit 16
        // during such a drift.
        updateSkidTimer(angleGap, (sliding || drifting) && !hasRamp, hasFlag(8) || hasFlag(16) && drifting && !hasRamp);

        if (vehicleType == 1) {
            updateRearTrails(angleGap);
            updateFrontTrails(angleGap);

            if ((hitLeft || hitRight) && speed > 3219 || crashTimer > 0) {
                if (sideSprayTimer == 0) {
                    sideSprayReset = true;
                }
                sideSprayTimer = 12;
            }

            if (crashed) {
                sideSprayTimer = 0;
                frontTrailTimer = 0;
                rearTrailTimer = 0;
            }

            // Side spray uses emitters 0 and 1 for slots first..last, or only emitter 0 for
            // hasRamp cars.
            if (GameConfig.enableSideLayers && (MeshModel.coordY[model.meshIndex] == null ? 0 :
                    MeshModel.coordY[model.meshIndex][3] == null ? 0 :
                    MeshModel.coordY[model.meshIndex][3].length) != 0) {
                int first = 2;
                int last = 3;
                if (hasRamp) {
                    last = 1;
                    first = 1;
                }
                if (sideSprayTimer > 0) {
                    if (sideSprayReset) {
                        for (int i = 0; i < last - first + 1; i++) {
                            wheelParticlesB[i].startEmission(15);
                            wheelParticlesB[i].paused = false;
                        }
                        sideSprayReset = false;
                    }
                } else {
                    for (int i = 0; i < last - first + 1; i++) {
                        wheelParticlesB[i].paused = true;
                    }
                }
                int emitter = 0;
                int slot = first;
                while (slot <= last) {
                    // Each emitter follows one slot-3 point, with x negated as in addTrailPoint.
                    wheelParticlesB[emitter].setOffset(posX, posY, posZ,
                        -MeshModel.coordX[model.meshIndex][3][slot],
                        MeshModel.coordY[model.meshIndex][3][slot],
                        MeshModel.coordZ[model.meshIndex][3][slot]);
                    wheelParticlesB[emitter].setOrientation(targetHeading, roll, 0, -2048, 0);
                    wheelParticlesB[emitter].updateParticles();
                    slot++;
                    emitter++;
                }
                sideSprayTimer--;
                if (sideSprayTimer < 0) {
                    sideSprayTimer = 0;
                }
            }

            // One boost emitter per slot-4 point, updated only while boosting.
            int boostSlotCount = MeshModel.coordY[model.meshIndex] == null ? 0 :
                                 MeshModel.coordY[model.meshIndex][4] == null ? 0 :
                                 MeshModel.coordY[model.meshIndex][4].length;
            if (boostSlotCount != 0 && boosting && !destroyed) {
                for (int i = 0; i < boostSlotCount; i++) {
                    wheelParticlesA[i].setOffset(posX, posY, posZ,
                        -MeshModel.coordX[model.meshIndex][4][i],
                        MeshModel.coordY[model.meshIndex][4][i],
                        MeshModel.coordZ[model.meshIndex][4][i]);
                    wheelParticlesA[i].setOrientation(targetHeading, roll, pitch, -2048, 0);
                    wheelParticlesA[i].updateParticles();
                }
            }

            if (boosting && !destroyed) {
                skidMark.setOffset(posX, posY, posZ, 0, 0, 0);
                skidMark.setOrientation(steerHeading, 0, 0, -2048, 0);
                // The camera distance maps linearly between cameraDistance and farDistance onto
                // sizes 53..101. farDistance must differ from cameraDistance.
                int size = 53 + 48 * (ResourceLoader.camDist - cameraDistance) / (farDistance - cameraDistance);
                // Example: a camera distance halfway between cameraDistance and farDistance gives
                // size 53 + 24 = 77.
                skidMark.setColor(0, size, 79, 79, 175);
                skidMark.setColor(1, size, 199, 158, 183);
                skidMark.updateParticles();
            }

            effectTimer--;
            if (effectTimer < 0) {
                effectTimer = 0;
            }

            if (crashTimer > 0 && !destroyed) {
                for (int i = 0; i < 2; i++) {
                    // Dust comes from both sides at half-width, aimed backward and splayed 128
                    // units outward.
                    dustParticles[i].setOffset(posX, posY, posZ, 0, (i > 0 ? 1 : -1) * halfWidth, 5);
                    dustParticles[i].setOrientation(targetHeading, 0, 0, -2048 - (i > 0 ? 1 : -1) * 128, 16);
                    dustParticles[i].updateParticles();
                }
            }

            if (active && hitThisFrame && !destroyed) {
                // Hit spray comes from the struck side: +1 for side 2, -1 for side 4, centred
                // otherwise.
                int sideSign = 0;
                if (collisionSide == 2) {
                    sideSign = 1;
                } else if (collisionSide == 4) {
                    sideSign = -1;
                }
                sprayA.setOffset(posX, posY, posZ, 0, sideSign * halfWidth, 50);
                sprayA.setOrientation(targetHeading, 0, 0, -2048 - 128 * sideSign, 64);
                sprayA.updateParticles();
            }
        }

        if (vehicleType == 3) {
            // Type 3 cars reset the glow each update, so it stays at 9 after the decrement.
            glowTimer = 10;
        }
        glowTimer--;
        if (glowTimer < 0) {
            glowTimer = 0;
        }

        if (vehicleType == 4 || vehicleType == 1 && ResourceLoader.raceType == 3) {
            updateSpin();
        }
    }

    /**
     * At 66 ms the pulse takes about 8 updates to cross 0..500 each way.
     */
    public void updateSpin() {
        // Animate highlight pulse
        pulse += pulseDir * ResourceLoader.frameDelta;

        // Bounce between 0 and 500
        if (pulse < 0) {
            pulse = 0;
            pulseDir = 1;
        }

        if (pulse > 500) {
            pulse = 500;
            pulseDir = -1;
        }
    }

    /**
     * Draws mesh 187 and the pulsing effectC at each slot-2 point.
     */
    public void drawHighlights(Graphics3D g3d) {
        if (!active) return;

        // Scale from the pulse timer (0-500 range)
        float pulseScale = 20.0F * pulse / 500.0F;

        // Example: pulse 250 gives pulseScale 10, so both slots scale to 10. Pulse 500 gives slot
        // 0 a scale of 0 and slot 1 a scale of 20.
        int highlightCount = MeshModel.coordY[model.meshIndex] == null ? 0 :
                            MeshModel.coordY[model.meshIndex][2] == null ? 0 :
                            MeshModel.coordY[model.meshIndex][2].length;

        for (int i = 0; i < highlightCount; i++) {
            Transform slotTransform = TrigMath.tempTransformB;
            // buildTransform fills slotTransform and MeshModel.lastPos* for this point.
            model.buildTransform(slotTransform, 2, i, true, true);

            if (pickupModel != null) {
                // The mesh is placed at the point, turned half a turn from heading, with roll and
                // pitch negated.
                pickupModel.placeAt(MeshModel.lastPosX, MeshModel.lastPosY, MeshModel.lastPosZ, heading - 2048, -roll, -pitch);
                pickupModel.render(g3d);
            }

            if (!destroyed && ResourceLoader.statePhase == 2) {
                effectC.transform.set(slotTransform);

                // The two slots pulse in opposite phase
                float scaleYZ = i == 0 ? 20.0F - pulseScale : pulseScale;

                // Only y and z scale with the pulse.
                effectC.transform.postScale(1.0F, scaleYZ, scaleYZ);
                effectC.renderSequence(g3d, 0, i);
            }
        }
    }

    /**
     * Draws particles, the main model, extra models, the second model and slot effects, in that
     * order. posZ and pitch are changed temporarily for the countdown shake.
     */
    public void drawAll(Graphics3D g3d) {
        if (!active) return;

        // A type 3 wreck disappears after half of its 20-frame timer.
        if (vehicleType == 3 && destroyed && lifeTime <= 0 && destroyTimer < 10) return;

        if (vehicleType == 1 && !destroyed) {
            if (hitThisFrame && vehicleType == 1) {
                sprayA.renderParticles(g3d);
            }

            if (crashTimer > 0) {
                dustParticles[0].renderParticles(g3d);
                dustParticles[1].renderParticles(g3d);
            }
        }

        // Save Z so the shake can be undone
        int savedZ = posZ;

        // The shake alternates sign with paintCount's parity: nitro 8000 moves the car ±2 each
        // frame.
        if (vehicleType == 1 && ResourceLoader.gameState == 22 && ResourceLoader.statePhase == 1) {
            // In game state 22, during the start countdown (statePhase 1), the car shakes up and
            // down by nitro/4000, switching sign each frame. savedZ undoes it after drawing.
            posZ += (1 - ((int) ResourceLoader.paintCount & 1) * 2) * (ResourceLoader.nitro / 4000);
        }

        // Render main car model
        model.placeAt(posX, posY, posZ, heading, roll, pitch);
        model.render(g3d);

        if (hasRamp) {
            // Lean far enough and the other extra model is shown
            if ((yawRate < 0 ? -yawRate : yawRate) < 220) {
                // A lean under 220 shows extraModel. At 220 or more, sparkModel is placed with the
                // main model's pose and mirrored for a negative lean.
                extraModel.render(g3d);
            } else {
                sparkModel.placeAt(model.posX, model.posY, model.posZ, model.yaw, model.pitch, model.rollAngle);
                if (yawRate < 0) {
                    sparkModel.setMirrored(true);
                } else {
                    sparkModel.setMirrored(false);
                }
                sparkModel.render(g3d);
            }
        } else if (extraModel != null) {
            extraModel.render(g3d);
        }

        // In statePhase 1 the player's shake is undone and pitch is zeroed before the second model
        // is drawn.
        if (vehicleType == 1 && ResourceLoader.statePhase == 1) {
            pitch = 0;
            posZ = savedZ;
            model.placeAt(posX, posY, posZ, heading, roll, pitch);
        }

        if (shadow != null) {
            // Turn the second model's texture with the distance travelled
            if (ResourceLoader.gameState == 22) {
                // Rotation per update is the distance moved times 58/32, tripled when sliding or
                // drifting: a distance of 160 gives 290.
                int rotationSpeed = ((speed * ResourceLoader.frameDelta >> 13) * 58) >> 5;
                if (sliding || drifting) rotationSpeed *= 3;

                fuelRotation += rotationSpeed;
                int rotation = TrigMath.wrapAngle(fuelRotation);

                // Translating to 0.5, rotating and translating back turns the texture coordinates
                // about the texture's centre.
                TrigMath.tempTransformB.setIdentity();
                TrigMath.tempTransformB.postTranslate(0.5F, 0.5F, 0.5F);
                TrigMath.tempTransformB.postRotate(-rotation, 0.0F, 0.0F, 1.0F);
                TrigMath.tempTransformB.postTranslate(-0.5F, -0.5F, -0.5F);
                shadow.texSlot.texture.setTransform(TrigMath.tempTransformB);
            }

            // The main model is re-placed without the accelerate and brake pitch, and without the
            // lean unless hasRamp, before the second model is drawn.
            if ((pitch != 0 || roll != 0) && !destroyed) {
                if (hasRamp) {
                    model.placeAt(posX, posY, posZ, heading, roll - accelPitch - brakePitch, pitch);
                } else {
                    model.placeAt(posX, posY, posZ, heading, roll - accelPitch - brakePitch, pitch - yawRate);
                }
            }

            shadow.render(g3d);
        }

        if (vehicleType == 1 && !destroyed && boosting) {
            skidMark.renderParticles(g3d);
        }

        // Skid effect at slot 0
        int slotCount = MeshModel.coordY[model.meshIndex] == null ? 0 :
                        MeshModel.coordY[model.meshIndex][0] == null ? 0 :
                        MeshModel.coordY[model.meshIndex][0].length;

        // Stretch is 1 below band 2. From band 2 up it grows from 0 to 30 as skidTimer falls from
        // 20: skidTimer 10 gives 15.
        if (skidTimer > 0 && slotCount != 0 && effectA != null) {
            int stretch = 1;
            if (speedBand >= 2) {
                stretch = 30 * (20 - skidTimer) / 20;
            }

            for (int i = 0; i < slotCount; i++) {
                // buildTransform is called for the point it leaves in MeshModel.lastPos*; the
                // transform is then rebuilt from identity, turned with the camera yaw and
                // stretched.
                model.buildTransform(effectA.transform, 0, i, true, false);
                effectA.transform.setIdentity();
                effectA.transform.postTranslate(MeshModel.lastPosX / GameConfig.unitScale,
                                               MeshModel.lastPosY / GameConfig.unitScale,
                                               MeshModel.lastPosZ / GameConfig.unitScale);
                effectA.transform.postRotate(ResourceLoader.camYaw / 11.37F, 0.0F, 0.0F, 1.0F);
                effectA.transform.postScale(stretch, 1.0F, 1.0F);
                effectA.render(g3d);
            }
        }

        // Glow at slot 1
        int wheelCount = MeshModel.coordY[model.meshIndex] == null ? 0 :
                         MeshModel.coordY[model.meshIndex][1] == null ? 0 :
                         MeshModel.coordY[model.meshIndex][1].length;

        // Glow is drawn at every slot-1 point while glowTimer runs.
        if (glowTimer > 0 && effectB != null) {
            for (int i = 0; i < wheelCount; i++) {
                model.buildTransform(effectB.transform, 1, i, false, true);
                effectB.render(g3d);
            }
        }

        // Boost particles at slot 4
        int particleSlotCount = MeshModel.coordY[model.meshIndex] == null ? 0 :
                                MeshModel.coordY[model.meshIndex][4] == null ? 0 :
                                MeshModel.coordY[model.meshIndex][4].length;

        if (vehicleType == 1 && particleSlotCount != 0 && boosting && !destroyed) {
            for (int i = 0; i < particleSlotCount; i++) {
                // boostLevel (0 or 1) selects the sprite, so the two boost levels look different.
                wheelParticlesA[i].setSpriteIndex(boostLevel);
                wheelParticlesA[i].renderParticles(g3d);
            }
        }
    }
}
