/*
 * Runs one race screen on a fixed 66 ms tick: init loads the images, the per-course event streams
 * and the text, getResult advances a state machine kept in the static stateCode, and draw renders
 * whatever that state shows. State 255 builds the race, and resetRaceData must run before
 * loadTrack because loadTrack parses the stream resetRaceData selects. States 20, 10 and 0 lead
 * through intro text and countdown into state 1, where each tick runs input and speed, then
 * stepTrack, updatePhysics and updateEffects in that order. stepTrack interprets the course's
 * byte-coded events to bend the road, place signs and gates and choose roadside scenery.
 * updatePhysics moves both cars and reprojects every sprite that draw, drawCars and drawScenery
 * then paint. Results, records and rival levels go back through GameScreen2 statics and are saved
 * before the screen fades out.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RaceGame implements Screen
{
    /**
     * Screen state shared statically: 255 builds the race, 20 shows the intro, 10 waits before the
     * countdown, 0 counts down, 1 races, 4 shows text after the race, 5 stores results, 30 and 31
     * are menus, 40 to 43 leave or chain races. draw paints nothing while the high nibble is 0xf0,
     * which covers 240 to 255.
     */
    static int stateCode = 255;
    /**
     * Set when the pause key is taken during an open race; state 1 calls playOrRestart on the race
     * music and clears it on a later tick that finds it set.
     */
    static boolean paused = false;

    /**
     * Strings loaded only in race modes 0, 2 and 3; lines are picked through storyTextIds in mode
     * 0, as 20 + raceEntry in mode 2 and 33 + raceEntry in mode 3.
     */
    private String[] charData = null;
    /**
     * 16.16 factor applied to each distance step; getResult sets it to 55453 at the start of every
     * tick, so a car covers about 0.85 of its speed per tick.
     */
    private long frameDelta = 1L;
    /**
     * Tick length in ms; a hard crash lasts (speed >> 8) divided by twice this value, in ticks.
     */
    private int tickRate = 66;
    /**
     * Depth index at which the player's car sits after the start loop places it; the rival's depth
     * is its distance lead added to this value.
     */
    private int startOffset;
    /**
     * Top speed per car in speed units (carSpeed >> 14), taken from the car tables in state 255.
     */
    private int[] maxSpeed = new int[2];
    /**
     * Player steering in 16.16 lateral units, ramped while a key is held and clamped to the
     * speed-dependent steerMax.
     */
    private int steerInput;
    /**
     * Magnitude of steerInput while a key was held; after release steerInput moves back toward
     * zero by an eighth of it per tick, so it settles in about eight ticks.
     */
    private int steerDir;
    /**
     * Key that last steered: 1 for 0x2000, 2 for 0x4000, -1 after a reset. Pressing the other key
     * first sets steerInput to 0 before ramping.
     */
    private int steerLimit;
    /**
     * 1 when the last steering key was 0x4000; decides the drift side when a drift starts.
     */
    private int steerRight;
    /**
     * Per car, a 0 or 1 pixel bob added to the sprite's y. updatePhysics sets it every 15 track
     * units, a drift toggles it every tick, and drawCars clears it after drawing.
     */
    private byte[] crashAnim = new byte[2];
    /**
     * carDistance at which crashAnim was last set.
     */
    private long[] crashAnimTime = new long[2];
    /**
     * Clock in ms, advanced by exactly 66 on every getResult call.
     */
    private long elapsedTime;
    private long lastTickTime;
    private long brakeStartTime;
    private long lastBoostTime = 0L;
    /**
     * Per-car braking flag; drawCars shows brake sparks while it is set.
     */
    private byte[] carBraking = new byte[2];
    /**
     * Player drift: 0 none, 1 sliding and building angle, 2 unwinding, 10 counter-steering; 3
     * moves on to 4, and updatePhysics treats 4 as touching the wall.
     */
    private byte driftState;
    /**
     * Drift angle in steps; drawCars adds driftStep + 1 to the player's frame.
     */
    private byte driftStep;
    /**
     * Upper bound for driftStep, fixed from the speed when the drift starts.
     */
    private byte driftStepLimit;
    /**
     * Drift side: 1 unless the last steering key was 0x4000; 1 also mirrors the player's sprite
     * while drifting.
     */
    private byte driftLeft;
    /**
     * Build-up counter of the current drift: it paces driftStep and scales the curve-following
     * slide, counting as at most 8.
     */
    private byte driftBuildCount;
    private int steerAngleHold;
    /**
     * carDistance at the last drift step; the next step waits until the car is far enough past it.
     */
    private long driftStepDistance;
    /**
     * Number of arrows currently drawn for an arrow sign; grows every third tick and wraps past
     * the arrow count plus one.
     */
    private byte arrowFrame;
    private byte arrowDelay;
    /**
     * 0 on the road, 1 or 2 after leaving the left or right edge in a warning section, 3 while
     * returning to the road.
     */
    private byte offRoadMode;
    /**
     * Speed floor while off road, about 96% of the speed at which the car left the road.
     */
    private int offRoadSpeed;
    /**
     * Frame target of the off-road sequence, capped at 6 and lowered every other tick during
     * recovery.
     */
    private int offRoadLevel;
    private int offRoadTicks;
    /**
     * Frame last drawn for the player; the drift label needs it above 0.
     */
    private int playerFrame = 0;
    /**
     * Frames the drift label has waited; it shows once this passes 5.
     */
    private int flashCount;
    private int boostHold;
    /**
     * Wall scrapes in quick succession; cleared once 400 ms pass after the last one.
     */
    private int wallTouches;
    /**
     * Tick counter that lets counter-steering lower driftStep only every third tick.
     */
    private int counterSteerTicks;
    private long lastHoldTime;
    private long lastEventTime;
    /**
     * Speed behaviour 0 to 3 per car id; updatePhysics picks the rival's rules by its id, and
     * other values leave its speed alone.
     */
    private byte[] rivalBehaviours;
    /**
     * Two smoke animations, slot 0 for the player and slot 1 for the rival. effectPos climbs from
     * 0 by effectStep and wraps to effectFrom past effectTo; effectDuration is in ms, with -1
     * meaning endless.
     */
    private byte[] effectActive;
    private int[] effectPos;
    private int[] effectDuration;
    private int[] effectFrom;
    private int[] effectTo;
    private int[] effectStep;
    private int[] effectElapsed;
    private byte[][] trackSegments;
    /**
     * Banked drift points for the race.
     */
    private int resultPoints;
    /**
     * Points of the current drift streak not yet banked; a wall contact halves them.
     */
    private int pendingPoints;
    /**
     * pendingPoints before this tick's scoring; draw picks a different popup sprite while the
     * value is growing.
     */
    private int prevPending;
    /**
     * Points per drifting tick, fixed from the speed on the first tick of each drift.
     */
    private int pointRate;
    /**
     * Ticks left before pending points are banked; each scoring drift tick sets it back to 15.
     */
    private int bonusTimer;
    /**
     * Ticks before another wall contact may halve the pending points.
     */
    private int penaltyTimer;
    /**
     * Consecutive scoring drift ticks; beyond 10, every tick adds 5 extra points.
     */
    private int comboCount;
    /**
     * Ticks left on the banked-points popup, counting down from 10.
     */
    private int lapBonus;
    /**
     * Amount shown in that popup; drawHud subtracts it from the score until the popup ends.
     */
    private int lapBonusShown;
    /**
     * Whether the previous tick was drifting; points accrue only from the second drift tick on.
     */
    private boolean turboReady;
    /**
     * Set by a wall contact or crash bounce and cleared every racing tick after the points penalty
     * reads it.
     */
    private boolean wreckFlag;
    /**
     * Frames left of the player's wall wobble in drawCars.
     */
    private int wreckTimer;
    /**
     * Acceleration value per car; the rival's is cut according to its stored level.
     */
    private byte[] engineForce;
    private byte[] brakeForce;
    /**
     * Player only, in 16.16: how strongly speed narrows the steering range.
     */
    private int[] gripLimit;
    /**
     * 1 while the brake (or the remapped brake) is down this tick.
     */
    private byte brakeHeld;
    /**
     * ms since state 1 began; after 2000 the start phase ends and the rival uses its race rules.
     */
    private int startTimer;
    /**
     * Half road width in lateral units, 79 or 85 on small screens; bounds both cars.
     */
    private int trackHalfWidth;
    /**
     * raceTime kept from the first tick on which the rival reached the final gate before the
     * player.
     */
    private int stallTime;
    /**
     * Height of the top HUD band, viewHeight / 6 capped at 40; it also sets the progress box size.
     */
    private int hudHeight;
    private byte[] musicCue;
    /**
     * Twelve edge posts, slots 0 to 5 on the left and 6 to 11 on the right; slot n and n + 6
     * always share a depth.
     */
    private Position[] postPositions;
    /**
     * Twelve roadside objects, slots 0 to 5 on the left and 6 to 11 on the right at matching
     * depths.
     */
    private Position[] sceneryPositions;
    /**
     * Up to four signs or banners at once; signKinds marks free slots with -1.
     */
    private Position[] signPositions;
    private Position[] carPositions;
    private IntTriple[] postSprites;
    private IntTriple[] scenerySprites;
    private IntTriple[] signSprites;
    private IntTriple[] carSprites;
    /**
     * Three points along each of the twelve posts, stored at post + dot * 12.
     */
    private int[] postDotX;
    private int[] postDotY;
    /**
     * Per road mark, screen y and height, computed once in state 255; draw uses the first mark
     * below the current row as the edge strip's thickness.
     */
    private int[][] roadMarks;
    /**
     * Left post slot most recently recycled, which is the farthest post.
     */
    private int spriteCursor;
    /**
     * Scenery slot most recently recycled, the farthest one; drawScenery starts there.
     */
    private int frontIndex;
    private int roadHeight;
    /**
     * Screen y of the farthest post, taken as the top of the road.
     */
    private int horizonY;
    /**
     * Number of 2-pixel road lines from the horizon to the bottom bar, rounded up.
     */
    private int lineCount;
    /**
     * Per road line, index 0 at the horizon: width, left offset, curve scale, curve sample in
     * units and the resulting x shift.
     */
    private int[] lineWidths;
    private int[] lineOffsets;
    private int[] lineScales;
    private int[] lineSamples;
    private int[] lineShifts;
    /**
     * Road curve in 16.16, driven by track events and kept within ±70 units; its sign sets the
     * direction of the bend.
     */
    private int steerAngle;
    /**
     * Horizontal sky scroll in 16.16, kept within [0, skyWidth).
     */
    private int skyOffset;
    private int[] lineFlags;
    private int skyHeight;
    private int skyWidth;
    /**
     * Kind per sign slot, -1 when free; kinds from 17 up are banners spanning the road.
     */
    private byte[] signKinds;
    /**
     * Sign slots sorted farthest first, -1 after the last; draw walks it to paint back to front.
     */
    private byte[] signOrder;
    /**
     * 1 while the sign is nearer than depth 250 and was projected this tick.
     */
    private byte[] signVisible;
    /**
     * Low nibble is the object kind (8 and 11 are drawn, anything else ends that side), 0x80 marks
     * right-side slots.
     */
    private byte[] sceneryKinds;
    /**
     * Distance per car with 20 fractional bits; >> 20 gives the track units used by segments,
     * waits and gates.
     */
    private long[] carDistance;
    /**
     * Half-speed accumulator pacing the curve history; cleared each time the history shifts.
     */
    private int scrollAccum;
    /**
     * Draw order for drawCars: bit 0 picks the car and the value shifts right after each car. 1
     * draws the rival then the player, 2 the player first.
     */
    private byte rankOrder;
    /**
     * Kind given to recycled scenery on the right, set by event opcode 4; leftKind does the same
     * for the left.
     */
    private byte rightKind;
    private byte leftKind;
    private byte playerCount;
    /**
     * Curve shift at each car's road line this tick.
     */
    private int[] carShifts;
    /**
     * 1 once the player has been ahead while side by side, 2 once the rival got ahead after that.
     */
    private byte overtakeState;
    /**
     * Rival turning frame, twice the value drawCars uses; 0 unless the curve is sharp.
     */
    private int carFrame;
    /**
     * Index into musicCue, -1 for none; while it is set, braking starts no smoke and releasing the
     * brake keeps boostHold on.
     */
    private int lastRank;
    private int ruleFlag;
    /**
     * Player's lead over the rival, in track units, when the final gate resolves.
     */
    private int finishDelta;
    /**
     * elapsedTime of the last hard crash per car; crashes close together raise crashCount.
     */
    private long[] lastCrashAt;
    /**
     * Per-tick speed change during a crash, negative, sized so speed reaches 0 over the computed
     * crash length.
     */
    private int[] crashKick;
    /**
     * Lateral slide per tick during a crash; crashAccel is its change per tick, and both flip sign
     * when the car hits a road limit.
     */
    private int[] crashVelocity;
    private int[] crashAccel;
    /**
     * Ticks left of a light crash, or -1 for a crash that lasts until the car stops.
     */
    private int[] crashTimer;
    /**
     * Spin position in 16.16, wrapped into [0, 12) by gearPattern's length.
     */
    private int[] crashSpin;
    /**
     * Non-zero while the car is crashing; cleared when it stops or a light crash times out.
     */
    private byte[] crashed;
    private byte[] crashCount;
    /**
     * Only its length, 12, is read: it is the wrap for crashSpin.
     */
    private byte[] gearPattern;
    /**
     * Speed per car with 14 fractional bits: >> 14 gives the speed units shown on the HUD, so
     * 1966080 is 120.
     */
    private int[] carSpeed;
    private int lastSpeedBar;
    /**
     * Time limit in ms, -1 when there is none; the HUD shows timeLeft >> 10, so each shown unit is
     * 1024 ms.
     */
    private int timeLeft;
    private int lastTimeLeft;
    private int bonusDisplay;
    /**
     * ms raced while the race result is still open.
     */
    private int raceTime;
    private int lastRaceTime;
    /**
     * Course rows from courseTracks, two width bytes per row; trackTypes holds the third byte.
     */
    private byte[] trackWidths;
    private byte[] trackTypes;
    /**
     * Number of course rows.
     */
    private int trackCount;
    /**
     * For each row of type 2 or 3, the type with the row number in the upper 16 bits.
     */
    private int[] segmentCodes;
    /**
     * Sum of all wait opcodes, in track units.
     */
    private int totalLength;
    /**
     * Rows between consecutive type 2 or 3 rows, per code entry.
     */
    private int[] segmentRows;
    /**
     * End of each gate segment in track units; segmentLength is its length from the previous end.
     */
    private int[] segmentStarts;
    private int[] segmentLength;
    /**
     * Per car, the segment it is in; segmentIndex holds its current course row for the progress
     * bar.
     */
    private int[] segmentCursor;
    private int segmentTotal;
    /**
     * Course row per car, interpolated by stepTrack.
     */
    private int[] segmentIndex;
    /**
     * Arrow records from opcode 8, with show and hide distances in carDistance scale in
     * eventTimes.
     */
    private int[] eventKinds;
    private long[][] eventTimes;
    /**
     * Next arrow record; eventStep is 0 before it shows and 1 while it shows.
     */
    private int eventCursor;
    private int eventStep;
    private int eventCount;
    /**
     * Gate approach: draw sets 1 while a gate banner is on screen and 2 once it spans 250 pixels;
     * updatePhysics then handles the gate and resets it.
     */
    private byte goalState;
    /**
     * Raised or lowered by opcode 2 within 0 to 120 << 16; starts at 60 << 16.
     */
    private int nitroValue;
    /**
     * Unclamped player frame while drifting, -1 otherwise; the off-road sequence starts from it.
     */
    private int driftFrame;
    /**
     * Rain streaks: first and second are x and y, third 0 asks for a respawn.
     */
    private IntTriple[] particles;
    /**
     * Read position in eventData.
     */
    private int eventIndex;
    /**
     * Byte-coded event stream of the course: an opcode then its arguments, eventSizes giving the
     * record length per opcode.
     */
    private byte[] eventData;
    private byte[] eventSizes;
    /**
     * Distance the running wait still holds, counted from pauseMark; eventAccum sums all waits
     * read so far.
     */
    private long eventTime;
    private long eventAccum;
    /**
     * Remaining track units of a curve change; steerDrift is the change per unit, steerSide 0
     * lowers steerAngle and anything else raises it, and turnAccum gathers speed between units.
     */
    private int turnTimer;
    private int steerDrift;
    private int turnAccum;
    private byte steerSide;
    /**
     * Remaining track units of a nitro change: boostMode 0 lowers nitroValue, anything else raises
     * it, by boostRate per unit.
     */
    private int boostTimer;
    private int boostRate;
    private int boostAccum;
    private byte boostMode;
    /**
     * Warning section: 0 off, 1 armed, 2 once the car passes warnFrom; reaching warnTo ends it.
     * warnKind's low nibble marks the left edge, high nibble the right.
     */
    private int warnTimer;
    private int warnFrom;
    private int warnTo;
    private byte warnKind;
    /**
     * Horn section, timed like the warning: armed, passed hornFrom, ended at hornTo.
     */
    private int hornTimer;
    private int hornFrom;
    private int hornTo;
    private byte hornKind;
    /**
     * Kind of the arrow sign now shown, 0 for none: the low nibble is the arrow count and bit 0x10
     * puts the arrows on the right.
     */
    private byte arrowSignal;
    /**
     * 1 or 2 after a kind-11 run begins on the left or right; the next slot recycled on that side
     * becomes pendingSprite, which drawScenery gives the extra image.
     */
    private byte pendingSide;
    private int pendingSprite;
    /**
     * Curve change still to go, in 16.16; steerTarget is the angle it ends at.
     */
    private int steerTimer;
    private int steerTarget;
    /**
     * Per course group, the base from which gearCount, the rivalProgress step per segment, is
     * derived.
     */
    private int[] gearLimits;
    private int[] rivalProgress;
    private int gearCount;
    /**
     * Set when the final gate is placed; cleared once finishDelta is recorded.
     */
    private byte pendingCrash;
    /**
     * carDistance when the running wait began; 0 when no wait is running.
     */
    private long pauseMark;
    /**
     * Distance of the pending gate for each car; [0] is -1 while no gate is pending.
     */
    private long[] gateDistances;
    /**
     * Time bonus byte per gate in stream order; gateIndex is the next one to use.
     */
    private byte[] gateBonuses;
    private byte gateIndex;
    /**
     * Kind of the last gate placed; 6 marks the finish.
     */
    private byte lastBarrier;
    /**
     * Rival's stored level plus one; each level removes 1/20 of its engine force.
     */
    private int rivalLevel;
    /**
     * Horizontal screen offset from the curve; cameraLeft and cameraRight keep it per curve
     * direction on some screen heights and widen the road limits.
     */
    private int cameraShift;
    private int cameraLeft;
    private int cameraRight;
    /**
     * Rival sprite view latched for a few frames (0 normal, 1 and 2 the other sheets), -1 when
     * free to change.
     */
    private int rivalView;
    /**
     * Frames the latched rival view has been shown.
     */
    private int rivalViewFrames;
    /**
     * Choice in the end, practice and continue menus, toggled by keys 4096 and 32768.
     */
    private int menuCursor;
    /**
     * Set once the practice offer has been answered, so state 10 does not offer it again.
     */
    private int practiceChosen;
    /**
     * Outcome code: 1 time ran out, 2 win, 3 loss, 6 and 7 from missionResult.
     */
    private int resultKind;
    /**
     * Tier 0 to 3 for the race time; rankBonus is the points tier, and their sum picks the final
     * grade.
     */
    private int rankEarned;
    private int rankBonus;
    /**
     * Mode 3 grading: 0 by points, otherwise by time.
     */
    private int missionKind;
    /**
     * Result panel step: 0 message only, 1 revealing the tiers, 2 leaving.
     */
    private int pauseStep;
    /**
     * Ticks in panel step 1; rows appear after 2, 5, 8, 11 and 20.
     */
    private int pauseCount;
    /**
     * 0 after the finish and 100 once a key is pressed; the result panel waits until it is above
     * 50.
     */
    private int menuHold;
    /**
     * Centred message draw shows: 1 countdown, 2 time ran out, 3 win, 4 loss, 5 solo finish, 6 and
     * 7 mission results.
     */
    private int sceneKind;
    /**
     * -1 before the first second, then 0 to 2; reaching 3 starts the race.
     */
    private int countdown;
    /**
     * Gate numbers at which the section starts and ends; passedSegments counts gates placed so
     * far.
     */
    private byte startSegment;
    private byte goalSegment;
    private byte passedSegments;
    /**
     * Course rows of the section's start and goal, used by the progress bar.
     */
    private int startMark;
    private int goalMark;
    /**
     * Race music id, -1 when none; soundState tracks its start-up steps and soundMenuId is the
     * jingle for the countdown or the result.
     */
    private int soundId;
    private int soundState;
    private int soundMenuId;
    private int stripeScroll;
    /**
     * Spark image drawn at the brake points.
     */
    private Image effectImage;

    /**
     * Allocates the per-car arrays with two entries (0 the player, 1 the rival) and the fixed-size
     * tables; screen-dependent geometry arrays are made later in state 255.
     */
    public RaceGame()
    {
        // Initial behaviours by car id; state 255 overwrites them from paramBytes 60 to 66 before
        // every race.
        this.rivalBehaviours = new byte[] { 2, 3, 1, 0, 0, 2, 0 };
        this.effectActive = new byte[2];
        this.effectPos = new int[2];
        this.effectDuration = new int[2];
        this.effectFrom = new int[2];
        this.effectTo = new int[2];
        this.effectStep = new int[2];
        this.effectElapsed = new int[2];
        this.trackSegments = new byte[][] {
            { 13, 0, -13, 0 },
            { 3, 0, -23, 0, 15, -12 },
            { -13, 0, -39, -3, 15, -12 },
            { -23, 0, -49, -3, 9, -8 },
            { -35, 0, -59, -3, 7, -5 },
            { -45, 2, 7, -5 },
            { -49, 0, 3, 0 }
        };
        this.wreckFlag = false;
        this.wreckTimer = 0;
        this.engineForce = new byte[2];
        this.brakeForce = new byte[2];
        this.gripLimit = new int[2];
        this.brakeHeld = 0;
        this.stallTime = 0;
        this.hudHeight = 40;
        this.musicCue = new byte[6];
        this.carPositions = new Position[2];
        this.carSprites = new IntTriple[2];
        this.postDotX = new int[36];
        this.postDotY = new int[36];
        this.signKinds = new byte[4];
        this.signOrder = new byte[4];
        this.signVisible = new byte[4];
        this.sceneryKinds = new byte[12];
        this.carDistance = new long[2];
        this.scrollAccum = 0;
        this.rankOrder = 1;
        this.playerCount = 2;
        this.carShifts = new int[2];
        this.overtakeState = 0;
        this.carFrame = 0;
        this.lastRank = -1;
        this.ruleFlag = 0;
        this.finishDelta = 0;
        this.lastCrashAt = new long[2];
        this.crashKick = new int[2];
        this.crashVelocity = new int[2];
        this.crashAccel = new int[2];
        this.crashTimer = new int[2];
        this.crashSpin = new int[2];
        this.crashed = new byte[2];
        this.crashCount = new byte[2];
        this.gearPattern = new byte[] { 0, 1, 2, 3, 4, 5, 6, 21, 20, 19, 18, 17 };
        this.carSpeed = new int[2];
        this.trackWidths = null;
        this.trackTypes = null;
        // Room for 130 gate segments and 130 code rows; loadTrack fills one entry per gate or code
        // row.
        this.segmentCodes = new int[130];
        this.totalLength = 0;
        this.segmentRows = new int[130];
        this.segmentStarts = new int[130];
        this.segmentLength = new int[130];
        this.segmentCursor = new int[2];
        this.segmentIndex = new int[2];
        // Room for 50 arrow records, each with a show and a hide distance.
        this.eventKinds = new int[50];
        this.eventTimes = new long[50][2];
        this.nitroValue = 0;
        this.particles = new IntTriple[30];
        this.eventIndex = 0;
        this.eventData = null;
        // Record length by opcode: opcode 0 takes 2 bytes, opcode 8 takes 5, opcode 9 takes 2;
        // every scan of eventData steps by these.
        this.eventSizes = new byte[] { 2, 4, 4, 4, 3, 4, 4, 2, 5, 2 };
        this.eventTime = 0L;
        this.eventAccum = 0L;
        this.turnAccum = 0;
        this.steerSide = 0;
        this.boostAccum = 0;
        this.boostMode = 0;
        this.warnKind = 0;
        this.hornKind = 0;
        this.pendingSide = 0;
        this.pendingSprite = -1;
        this.steerTimer = 0;
        // Index 0 serves courses 0 and 1, index 1 the others; loadTrack turns it into gearCount.
        this.gearLimits = new int[] { 61800, 60000 };
        this.rivalProgress = new int[2];
        this.pauseMark = 0L;
        this.gateDistances = new long[2];
        this.rivalLevel = 0;
        this.cameraShift = 0;
        this.rivalView = -1;
        this.soundId = -1;
        this.soundState = 0;
        this.soundMenuId = -1;
        this.effectImage = null;
    }

    // Loads the scene resources.
    public final void init()
    {
        // Only loads data: resource.out is read as byte arrays, the sixth of which is reopened as
        // a pack of per-course event streams for GameScreen2.mapData, then the HUD, sky, car,
        // tree, banner and spark images are loaded while the load bar advances. Setting stateCode
        // to 255 at the end makes the next getResult build the race from this data.
        this.tickRate = 66;
        GameScreen2.setLoadProgress(0, 100);
        SaveStore.openResource("resource.out");
        byte[][] resources = SaveStore.readByteArrays();
        SaveStore.closeStreams();
        // resources[5] is read again as its own list of arrays, so mapData[course] is one course's
        // event stream.
        SaveStore.openBytes(resources[5]);
        GameScreen2.mapData = SaveStore.readByteArrays();
        SaveStore.closeStreams();

        // Text is loaded only for the modes whose intro and after-race states read charData.
        if(GameScreen2.raceMode == 0 || GameScreen2.raceMode == 2 || GameScreen2.raceMode == 3)
        {
            SaveStore.openResource("/charactor_mess.dat");
            this.charData = SaveStore.readStrings();
            SaveStore.closeStreams();
        }

        GameScreen2.setLoadProgress(1, 100);
        System.gc();
        GameScreen2.setLoadProgress(5, 100);
        System.gc();
        GameScreen2.setLoadProgress(10, 100);
        GameScreen2.images[0] = GameScreen2.loadImage("/if0.png");
        GameScreen2.setLoadProgress(11, 100);
        GameScreen2.digitsImage = 1;
        System.gc();
        GameScreen2.images[1] = GameScreen2.loadImage("/if1.png");
        GameScreen2.setLoadProgress(12, 100);
        System.gc();
        GameScreen2.images[2] = GameScreen2.loadImage("/soft.png");
        GameScreen2.setLoadProgress(13, 100);
        GameScreen2.images[5] = GameScreen2.loadImage("/map_obj.png");
        GameScreen2.setLoadProgress(14, 100);
        System.gc();
        // Cleared first so a previous rain course does not carry over.
        GameScreen2.rainCourse = 0;

        // Courses 4 and 5 set rainCourse, which turns on the streaks and the softer brakes.
        if(GameScreen2.raceCourse == 4 || GameScreen2.raceCourse == 5)
        {
            GameScreen2.rainCourse = 1;
        }

        GameScreen2.setLoadProgress(20, 100);
        GameScreen2.images[6] = GameScreen2.loadImage("/sky0.png");
        System.gc();

        // Mode 0 always races the rival; other modes race solo when no rival id is set (-1), and
        // modes 2 and 3 are always solo.
        if(GameScreen2.raceMode == 0)
        {
            GameScreen2.portraitSlot = 10;
            GameScreen2.images[20] = GameScreen2.loadImage("/btlenm00.png");
            GameScreen2.setLoadProgress(21, 100);
            this.playerCount = 2;
        } else {
            this.playerCount = 2;

            if(GameScreen2.flagArray[1] == -1)
            {
                this.playerCount = 1;
            }

            if(GameScreen2.raceMode == 2 || GameScreen2.raceMode == 3)
            {
                GameScreen2.portraitSlot = -1;
                this.playerCount = 1;
            }

            if(GameScreen2.raceMode == 3)
            {
                // missionKind decides how mode 3 is graded at the finish: 0 by points, otherwise
                // by time.
                this.missionKind = GameScreen2.missionStages[GameScreen2.chosenEntry][1];
            }
        }

        GameScreen2.setLoadProgress(25, 100);
        // Player sheet by car id in slot 7; the rival's plain sheet goes to slot 8 and its two
        // other view sheets to slots 29 and 30, which drawCars uses at larger gaps.
        GameScreen2.images[7] = GameScreen2.loadImage("/car" + GameScreen2.flagArray[0] + ".png");
        GameScreen2.setLoadProgress(26, 100);

        if(GameScreen2.flagArray[1] != -1)
        {
            GameScreen2.images[8] = GameScreen2.loadImage("/car" + GameScreen2.flagArray[1] + ".png");
        }

        System.gc();
        GameScreen2.setLoadProgress(30, 100);
        GameScreen2.images[25] = GameScreen2.loadImage("/tree.png");
        GameScreen2.setLoadProgress(31, 100);
        System.gc();
        GameScreen2.images[27] = GameScreen2.loadImage("/fl.png");
        GameScreen2.setLoadProgress(32, 100);
        System.gc();
        GameScreen2.setLoadProgress(40, 100);

        if(GameScreen2.flagArray[1] >= 0)
        {
            GameScreen2.images[29] = GameScreen2.loadImage("/car" + GameScreen2.flagArray[1] + "_180.png");
            GameScreen2.setLoadProgress(41, 100);
            GameScreen2.images[30] = GameScreen2.loadImage("/car" + GameScreen2.flagArray[1] + "_120.png");
            GameScreen2.setLoadProgress(42, 100);
        }

        GameScreen2.setLoadProgress(45, 100);
        this.effectImage = GameScreen2.loadImage("/eff_32.png");
        GameScreen2.setLoadProgress(46, 100);
        GameScreen2.introShown = 0;
        System.gc();
        GameScreen2.setLoadProgress(50, 100);
        GameScreen2.setLoadProgress(60, 100);
        // 255 makes the next getResult build the race; draw paints nothing in this state.
        stateCode = 255;
    }

    /**
     * Drops every course stream and the mapData table; init must run again before another race,
     * since resetRaceData reads mapData.
     */
    public final void dispose()
    {
        for(int n = 0; n < GameScreen2.mapData.length; ++n)
        {
            GameScreen2.mapData[n] = null;
        }

        GameScreen2.mapData = null;
        System.gc();
    }

    /**
     * Starts smoke slot slot. effectPos begins at 0, not at from, and drawCars shows smoke only
     * when effectPos equals from, so the numbers set a flicker: with from 40000, to 160000 and
     * step 61000 the position runs 61000, 122000, wraps to 40000 (shown), 101000, wraps again
     * since 162000 passes 160000, and so shows every second tick.
     */
    private void initEffect(int slot, int from, int to, int step, int duration)
    {
        this.effectActive[slot] = 1;
        this.effectPos[slot] = 0;
        this.effectFrom[slot] = from;
        this.effectTo[slot] = to;
        this.effectStep[slot] = step;
        this.effectDuration[slot] = duration;
        this.effectElapsed[slot] = 0;
    }

    /**
     * Advances both slots once per tick. Duration counts 66 per call regardless of frameDelta, so
     * a duration of 400 ends the effect on the seventh call (462 > 400), while -1 never ends it.
     */
    private void updateEffects()
    {
        for(int slot = 0; slot < 2; ++slot)
        {
            if(this.effectActive[slot] != 0)
            {
                this.effectPos[slot] += this.effectStep[slot];

                // A step past to wraps to from, not to 0, so every later cycle has the same
                // length.
                if(this.effectPos[slot] > this.effectTo[slot])
                {
                    this.effectPos[slot] = this.effectFrom[slot];
                }

                if(this.effectDuration[slot] != -1)
                {
                    this.effectElapsed[slot] += 66;

                    if(this.effectElapsed[slot] > this.effectDuration[slot])
                    {
                        this.effectActive[slot] = 0;
                    }
                }
            }
        }
    }

    /**
     * Integer absolute value; -2147483648 has no positive counterpart in int and comes back
     * unchanged.
     */
    private static int abs(int value)
    {
        if(value < 0)
        {
            value = -value;
        }

        return value;
    }

    /**
     * Perspective projection of a roadside point. Depth is the integer part of index (16.16), with
     * 0 treated as 1 so the division never fails. scale = 2949120 / depth is a 16.16 factor equal
     * to 1.0 at depth 45; at depth 90 it is 32768, so a post at originX -120 lands 60 pixels left
     * of halfWidth. third = scale + 15000 is the size factor callers multiply dimensions by, e.g.
     * 23 * third >> 16 for a post's height.
     */
    private IntTriple project(Position position)
    {
        IntTriple result = new IntTriple(this);
        int depth;

        if((depth = position.index >> 16) == 0)
        {
            depth = 1;
        }

        int scale = 2949120 / depth;
        result.first = GameScreen2.halfWidth + (position.originX * scale >> 16);
        result.second = GameScreen2.halfHeight + (position.originY * scale >> 16);
        result.third = scale + 15000;
        return result;
    }

    // Like project() but the X origin is stored in 16.16 form; used for the cars.
    private IntTriple projectScaled(Position position)
    {
        IntTriple result = new IntTriple(this);
        int depth = position.index >> 16;
        int x = position.originX >> 16;

        if(GameScreen2.viewHeight > 240)
        {
            x = (position.originX >> 15) / 3;
        }

        if(depth == 0)
        {
            depth = 1;
        }

        int scale = 2949120 / depth;
        result.second = GameScreen2.halfHeight + (position.originY * scale >> 16);
        result.first = GameScreen2.halfWidth + (x * scale >> 16);

        if(GameScreen2.smallScreen != 0)
        {
            scale = scale * 180 >> 8;
        }

        result.third = scale + 15000;
        return result;
    }

    // Updates per-frame physics, camera and roadside objects.
    private void updatePhysics()
    {
        this.ruleFlag = 0;

        // Car 0 is the player and moves at its own speed. Car 1 is driven here while the race
        // runs, and rivalBehaviours picks one of four behaviours for the rival's car.
        for(int car = 0; car < this.playerCount; ++car)
        {
            int speed;

            if(car != 0 && GameScreen2.raceResult == 0)
            {
                switch(this.rivalBehaviours[GameScreen2.flagArray[car]])
                {
                case 0:
                    if(GameScreen2.slotIds[20] == 0)
                    {
                        this.carSpeed[1] = (int)(this.carSpeed[1] + (42000L * this.frameDelta >> 16));
                    } else if(abs((int)(this.carDistance[1] - this.carDistance[0]) >> 20) < 30 && abs(this.steerAngle >> 16) < 10)
                    {
                        this.carSpeed[1] = (int)(this.carSpeed[1] + ((this.engineForce[1] << 10) * this.frameDelta >> 16));

                        if(this.carSpeed[0] >> 14 < 115)
                        {
                            if(this.carSpeed[1] >> 14 > 120)
                            {
                                this.carSpeed[1] = 1966080;
                            }
                        } else if(this.carSpeed[1] >> 14 > (this.carSpeed[0] >> 14) + 20)
                        {
                            this.carSpeed[1] = this.carSpeed[0] + 327680;
                        }
                    } else if(this.carSpeed[0] >> 14 > 138)
                    {
                        this.carSpeed[1] = (int)(this.carSpeed[1] + ((this.engineForce[1] << 10) * this.frameDelta >> 16));

                        if(this.carSpeed[1] >> 14 > (this.carSpeed[0] >> 14) + 2)
                        {
                            this.carSpeed[1] = this.carSpeed[0] + 32768;
                        }
                    } else if(this.carSpeed[0] >> 14 > 125)
                    {
                        this.carSpeed[1] = (int)(this.carSpeed[1] + ((this.engineForce[1] << 10) * this.frameDelta >> 16));

                        if(this.carSpeed[1] >> 14 > (this.carSpeed[0] >> 14) + 4)
                        {
                            this.carSpeed[1] = this.carSpeed[0] + 65536;
                        }
                    } else if(this.carSpeed[0] >> 14 > 115)
                    {
                        this.carSpeed[1] = (int)(this.carSpeed[1] + ((this.engineForce[1] << 10) * this.frameDelta >> 16));

                        if(this.carSpeed[1] >> 14 > (this.carSpeed[0] >> 14) + 15)
                        {
                            this.carSpeed[1] = this.carSpeed[0] + 245760;
                        }
                    } else {
                        this.carSpeed[1] = (int)(this.carSpeed[1] + ((this.engineForce[1] << 10) * this.frameDelta >> 16));

                        if(this.carSpeed[1] >> 14 > 120)
                        {
                            this.carSpeed[1] = 1966080;
                        }
                    }
                    break;
                case 1:
                    if(GameScreen2.slotIds[20] == 0)
                    {
                        if(this.carSpeed[0] >> 14 < 20)
                        {
                            this.carSpeed[1] = (int)(this.carSpeed[1] + (38000L * this.frameDelta >> 16));
                        } else if(this.carSpeed[0] >> 14 < 5)
                        {
                            this.carSpeed[1] = 40;
                        } else {
                            this.carSpeed[1] = this.carSpeed[0];
                        }
                    } else if(abs((int)(this.carDistance[1] - this.carDistance[0]) >> 20) < 10 && abs(this.steerAngle >> 16) < 10)
                    {
                        this.carSpeed[1] = (int)(this.carSpeed[1] + ((this.engineForce[1] << 10) * this.frameDelta >> 16));

                        if(this.carSpeed[0] >> 14 < 133)
                        {
                            if(this.carSpeed[1] >> 14 > 133)
                            {
                                this.carSpeed[1] = 2179072;
                            }
                        } else if(this.carSpeed[1] >> 14 > (this.carSpeed[0] >> 14) + 14)
                        {
                            this.carSpeed[1] = this.carSpeed[0] + 229376;
                        }
                    } else if(this.carSpeed[0] >> 14 > 160)
                    {
                        this.carSpeed[1] = (int)(this.carSpeed[1] + ((this.engineForce[1] << 10) * this.frameDelta >> 16));

                        if(this.carSpeed[1] >> 14 > this.carSpeed[0] >> 14)
                        {
                            this.carSpeed[1] = this.carSpeed[0];
                        }
                    } else if(this.carSpeed[0] >> 14 > 145)
                    {
                        this.carSpeed[1] = (int)(this.carSpeed[1] + ((this.engineForce[1] << 10) * this.frameDelta >> 16));

                        if(this.carSpeed[1] >> 14 > (this.carSpeed[0] >> 14) + 1)
                        {
                            this.carSpeed[1] = this.carSpeed[0] + 16384;
                        }
                    } else if(this.carSpeed[0] >> 14 > 133)
                    {
                        this.carSpeed[1] = (int)(this.carSpeed[1] + ((this.engineForce[1] << 10) * this.frameDelta >> 16));

                        if(this.carSpeed[1] >> 14 > (this.carSpeed[0] >> 14) + 15)
                        {
                            this.carSpeed[1] = this.carSpeed[0] + 245760;
                        }
                    } else {
                        this.carSpeed[1] = (int)(this.carSpeed[1] + ((this.engineForce[1] << 10) * this.frameDelta >> 16));

                        if(this.carSpeed[1] >> 14 > 120)
                        {
                            this.carSpeed[1] = 1966080;
                        }
                    }
                    break;
                case 2:
                    if(GameScreen2.slotIds[20] == 0)
                    {
                        if(this.carSpeed[0] >> 14 < 20)
                        {
                            this.carSpeed[1] = (int)(this.carSpeed[1] + (33000L * this.frameDelta >> 16));
                        } else if(this.carSpeed[0] >> 14 < 5)
                        {
                            this.carSpeed[1] = 40;
                        } else {
                            this.carSpeed[1] = this.carSpeed[0];
                        }
                    } else if(abs((int)(this.carDistance[1] - this.carDistance[0]) >> 20) < 30 && abs(this.steerAngle >> 16) < 10 && this.totalLength >> 1 < this.carDistance[car] >> 20)
                    {
                        this.carSpeed[1] = (int)(this.carSpeed[1] + ((this.engineForce[1] << 10) * this.frameDelta >> 16));

                        if(this.carSpeed[0] >> 14 < 130)
                        {
                            if(this.carSpeed[1] >> 14 > 130)
                            {
                                this.carSpeed[1] = 2129920;
                            }
                        } else if(this.carSpeed[1] >> 14 > (this.carSpeed[0] >> 14) + 10)
                        {
                            this.carSpeed[1] = this.carSpeed[0] + 163840;
                        }
                    } else if(this.carSpeed[0] >> 14 > 163)
                    {
                        this.carSpeed[1] = (int)(this.carSpeed[1] + ((this.engineForce[1] << 10) * this.frameDelta >> 16));

                        if(this.carSpeed[1] >> 14 > (this.carSpeed[0] >> 14) + 1)
                        {
                            this.carSpeed[1] = this.carSpeed[0] + 16384;
                        }
                    } else if(this.carSpeed[0] >> 14 > 145)
                    {
                        this.carSpeed[1] = (int)(this.carSpeed[1] + ((this.engineForce[1] << 10) * this.frameDelta >> 16));

                        if(this.carSpeed[1] >> 14 > (this.carSpeed[0] >> 14) + 2)
                        {
                            this.carSpeed[1] = this.carSpeed[0] + 32768;
                        }
                    } else if(this.carSpeed[0] >> 14 > 130)
                    {
                        this.carSpeed[1] = (int)(this.carSpeed[1] + ((this.engineForce[1] << 10) * this.frameDelta >> 16));

                        if(this.carSpeed[1] >> 14 > (this.carSpeed[0] >> 14) + 15)
                        {
                            this.carSpeed[1] = this.carSpeed[0] + 245760;
                        }
                    } else {
                        this.carSpeed[1] = (int)(this.carSpeed[1] + ((this.engineForce[1] << 10) * this.frameDelta >> 16));

                        if(this.carSpeed[1] >> 14 > 120)
                        {
                            this.carSpeed[1] = 1966080;
                        }
                    }
                    break;
                case 3:
                    if(GameScreen2.slotIds[20] == 0)
                    {
                        if(this.carSpeed[0] >> 14 < 20)
                        {
                            this.carSpeed[1] = (int)(this.carSpeed[1] + (33000L * this.frameDelta >> 16));
                        } else if(this.carSpeed[0] >> 14 < 5)
                        {
                            this.carSpeed[1] = 40;
                        } else {
                            this.carSpeed[1] = this.carSpeed[0];
                        }
                    } else {
                        int thresholdShift = 0;
                        int limitShift = 0;

                        if(GameScreen2.raceMode == 2)
                        {
                            thresholdShift = 20;
                            limitShift = -5;
                        }

                        if(this.carSpeed[0] >> 14 > 138 - thresholdShift)
                        {
                            this.carSpeed[1] = (int)(this.carSpeed[1] + ((this.engineForce[1] << 10) * this.frameDelta >> 16));

                            if(this.carSpeed[1] >> 14 > (this.carSpeed[0] >> 14) + (limitShift + 0))
                            {
                                this.carSpeed[1] = this.carSpeed[0] + (limitShift + 0 << 14);
                            }
                        } else if(this.carSpeed[0] >> 14 > 125 - thresholdShift)
                        {
                            this.carSpeed[1] = (int)(this.carSpeed[1] + ((this.engineForce[1] << 10) * this.frameDelta >> 16));

                            if(this.carSpeed[1] >> 14 > (this.carSpeed[0] >> 14) + (limitShift + 1))
                            {
                                this.carSpeed[1] = this.carSpeed[0] + (limitShift + 1 << 14);
                            }
                        } else if(this.carSpeed[0] >> 14 > 115 - thresholdShift)
                        {
                            this.carSpeed[1] = (int)(this.carSpeed[1] + ((this.engineForce[1] << 10) * this.frameDelta >> 16));

                            if(this.carSpeed[1] >> 14 > (this.carSpeed[0] >> 14) + (limitShift + 15))
                            {
                                this.carSpeed[1] = this.carSpeed[0] + (limitShift + 15 << 14);
                            }
                        } else {
                            this.carSpeed[1] = (int)(this.carSpeed[1] + ((this.engineForce[1] << 10) * this.frameDelta >> 16));

                            if(this.carSpeed[1] >> 14 > 120)
                            {
                                this.carSpeed[1] = 1966080;
                            }
                        }
                    }
                    break;
                default:
                    break;
                }

                this.carFrame = 0;
                int pushed = 0;

                if(abs(this.steerAngle >> 16) < 15 && abs((int)(this.carDistance[1] - this.carDistance[0] >> 20)) < 3 && this.carDistance[1] - this.carDistance[0] < 0L && this.crashed[0] == 0)
                {
                    if(this.carPositions[0].originX < 0)
                    {
                        if(abs(this.carPositions[0].originX - this.carPositions[1].originX >> 16) > 50)
                        {
                            this.carPositions[1].originX += 120000;
                        }

                        if(this.carPositions[1].originX >> 16 > this.trackHalfWidth)
                        {
                            this.carPositions[1].originX = this.trackHalfWidth << 16;
                        }

                        pushed = 1;
                    } else {
                        if(abs(this.carPositions[0].originX - this.carPositions[1].originX >> 16) > 50)
                        {
                            this.carPositions[1].originX -= 120000;
                        }

                        if(this.carPositions[1].originX >> 16 < -this.trackHalfWidth)
                        {
                            this.carPositions[1].originX = -this.trackHalfWidth << 16;
                        }

                        pushed = 1;
                    }
                }

                if(abs(this.steerAngle >> 16) > 10 && pushed == 0 && this.carDistance[1] - this.carDistance[0] > 0L)
                {
                    if(this.steerAngle < 0)
                    {
                        if(this.carPositions[1].originX >> 16 < -20)
                        {
                            this.carPositions[1].originX += 786432;
                        }

                        this.carPositions[1].originX += 262144;

                        if(this.carPositions[1].originX >> 16 > 40)
                        {
                            this.carPositions[1].originX = 2621440;
                        }
                    } else {
                        if(this.carPositions[1].originX >> 16 > 20)
                        {
                            this.carPositions[1].originX -= 786432;
                        }

                        this.carPositions[1].originX -= 262144;

                        if(this.carPositions[1].originX >> 16 < -40)
                        {
                            this.carPositions[1].originX = -2621440;
                        }
                    }
                }

                speed = this.carSpeed[1];

                if(GameScreen2.slotIds[20] != 0)
                {
                    if(abs(this.steerAngle >> 16) > 27)
                    {
                        int curve = abs(this.steerAngle);
                        this.carFrame = (curve - (this.carSprites[1].second - 130 << 15) >> 21) + 1 + (curve >> 16) / 10;

                        if(this.effectActive[1] == 0)
                        {
                            this.initEffect(1, 40000, 160000, 61000, -1);
                        }

                        speed = (speed >> 14) * ((this.engineForce[1] & 0xff) * 1000) >> 2;
                    } else if(this.effectActive[1] != 0)
                    {
                        this.effectActive[1] = 0;
                    }
                }

                if(this.offRoadMode != 0)
                {
                    if(this.carSpeed[0] >> 14 > 140)
                    {
                        speed = speed * 200 >> 8;
                    } else if(this.carSpeed[0] >> 14 > 110)
                    {
                        speed = speed * 230 >> 8;
                    } else if(this.carSpeed[0] >> 14 > 80)
                    {
                        speed = speed * 250 >> 8;
                    }
                } else if(this.carDistance[1] - this.carDistance[0] >> 20 > 90L)
                {
                    speed >>= 1;
                } else if(this.carDistance[1] - this.carDistance[0] >> 20 < -60L)
                {
                    speed <<= 1;
                }

                if(this.carDistance[0] + 1966080L < this.carDistance[1])
                {
                    if(this.carPositions[1].originX > 1966080)
                    {
                        this.carPositions[1].originX -= 262144;
                    }

                    if(this.carPositions[1].originX < -1966080)
                    {
                        this.carPositions[1].originX += 262144;
                    }
                }
            } else {
                speed = this.carSpeed[car];
            }

            this.carDistance[car] += speed * this.frameDelta >> 16;

            if((car != 0 || this.driftState == 0) && this.carDistance[car] - this.crashAnimTime[car] >> 20 > 15L)
            {
                this.crashAnimTime[car] = this.carDistance[car];
                this.crashAnim[car] = 1;
            }
        }

        if((int)(this.carDistance[1] - this.carDistance[0] >> 20) < 4 && (int)(this.carDistance[1] - this.carDistance[0] >> 20) > -4 && abs(this.carPositions[0].originX - this.carPositions[1].originX >> 16) < 49
                && this.crashed[0] == 0 && GameScreen2.flagArray[1] != -1)
        {
            if(this.overtakeState != 1)
            {
                if(this.carDistance[0] > this.carDistance[1])
                {
                    this.overtakeState = 1;
                }
            } else if(this.overtakeState != 2 && this.carDistance[0] < this.carDistance[1])
            {
                this.overtakeState = 2;
            }
        }

        // A pending gate is recorded in gateDistances[0]; -1 means none.
        if(this.gateDistances[0] != -1L && GameScreen2.raceResult == 0)
        {
            if(this.pendingCrash != 0 && (this.goalState == 2 || this.carDistance[1] >= this.segmentStarts[this.segmentTotal - 1] + 45L << 20))
            {
                this.finishDelta = (int)(this.carDistance[0] - this.carDistance[1] >> 20);

                if(this.goalState != 2 && this.stallTime == 0)
                {
                    this.stallTime = this.raceTime;
                }

                this.pendingCrash = 0;
            }

            if(this.goalState == 2)
            {
                this.goalState = 0;

                if((GameScreen2.raceMode != 3 || this.missionKind != 1) && GameScreen2.raceMode != 2)
                {
                    if(this.gateIndex < this.gateBonuses.length)
                    {
                        // Each non-final gate adds (gateBonuses[i] + 1) << 10 to the time left; a
                        // byte of 9 adds 10240. Once the total reaches 100000 it is set to 99 <<
                        // 10 = 101376.
                        if(this.lastBarrier != 6)
                        {
                            this.timeLeft += this.gateBonuses[this.gateIndex] + 1 << 10;
                        }

                        if(this.timeLeft / 1000 > 99)
                        {
                            this.timeLeft = 101376;
                        }

                        GameScreen2.raceResult = 0;

                        if(GameScreen2.flagArray[1] != -1)
                        {
                            long gap;

                            if((gap = this.carDistance[0] - this.carDistance[1] >> 20) > 0L)
                            {
                                if(gap > 55L)
                                {
                                    GameScreen2.randomInt(100);
                                } else if((GameScreen2.randomInt(100) & 1) == 0)
                                {
                                    GameScreen2.randomInt(2);
                                } else {
                                    GameScreen2.randomInt(3);
                                }
                            } else if(gap < -55L)
                            {
                                GameScreen2.randomInt(100);
                            } else if((GameScreen2.randomInt(100) & 1) == 0)
                            {
                                GameScreen2.randomInt(3);
                            } else {
                                GameScreen2.randomInt(2);
                            }

                            GameScreen2.finishText();
                        }
                    }

                    ++this.gateIndex;
                }

                this.gateDistances[0] = -1L;

                if(this.lastBarrier == 6)
                {
                    GameScreen2.hudRedraw = 1;
                    GameScreen2.finishText();
                    this.effectActive[0] = 0;
                    this.effectActive[1] = 0;
                    this.driftStep = 0;
                    this.driftState = 0;
                    this.boostHold = 0;
                    this.carBraking[0] = 0;
                    this.driftFrame = -1;

                    if(this.pendingPoints > 0)
                    {
                        this.resultPoints += this.pendingPoints;
                    }

                    this.lapBonusShown = 0;
                    this.pendingPoints = 0;
                    this.lapBonus = 0;
                    this.rankEarned = timeTier(GameScreen2.raceMode, GameScreen2.raceEntry, this.raceTime / 10);
                    this.rankBonus = pointsTier(GameScreen2.raceMode, GameScreen2.raceEntry, this.resultPoints);

                    // raceResult is written only while it is still 0, so a timeout already recorded
                    // is kept. A solo run counts as won (2) unless mode 3 grades it through
                    // missionResult. With two cars, the one further along wins.
                    if(this.playerCount == 1)
                    {
                        if(GameScreen2.raceResult == 0)
                        {
                            GameScreen2.raceResult = 2;
                        }

                        this.sceneKind = 5;
                        this.resultKind = 2;

                        if(GameScreen2.gameMode == 3)
                        {
                            if(this.missionKind == 0)
                            {
                                this.resultKind = missionResult(GameScreen2.chosenEntry, this.missionKind, this.resultPoints);
                            } else {
                                this.resultKind = missionResult(GameScreen2.chosenEntry, this.missionKind, (this.raceTime - this.timeLeft >> 10) * 10);
                            }

                            if(this.resultKind == 6)
                            {
                                this.sceneKind = 6;
                            }

                            if(this.resultKind == 7)
                            {
                                this.sceneKind = 7;
                            }

                            GameScreen2.raceResult = this.resultKind;
                        }
                    } else if(this.carDistance[0] > this.carDistance[1])
                    {
                        if(GameScreen2.raceResult == 0)
                        {
                            GameScreen2.raceResult = 2;
                        }

                        this.sceneKind = 3;
                        this.resultKind = 2;
                    } else {
                        if(GameScreen2.raceResult == 0)
                        {
                            GameScreen2.raceResult = 3;
                        }

                        this.sceneKind = 4;
                        this.resultKind = 3;
                    }

                    GameScreen2.setSideIcons(-1, 3);
                    this.menuHold = 0;
                    SoundManager.stopSoundOnce(this.soundId, false);
                    this.soundId = -1;
                    this.soundMenuId = 8;

                    if(this.resultKind != 3 && this.resultKind != 1 && this.resultKind != 7)
                    {
                        this.soundMenuId = 8;
                    } else {
                        this.soundMenuId = 7;
                    }

                    SoundManager.playOrRestart(this.soundMenuId, 1);
                }
            }
        }

        // Sky scroll follows the curve.
        this.skyOffset += (this.steerAngle >> 16) * (this.carSpeed[0] >> 16) << 5;

        if(this.skyOffset >> 16 >= this.skyWidth)
        {
            this.skyOffset = (this.skyOffset >> 16) - this.skyWidth << 16;
        }

        if(this.skyOffset >> 16 < 0)
        {
            this.skyOffset = this.skyWidth + (this.skyOffset >> 16) << 16;
        }

        this.scrollAccum += this.carSpeed[0] / 2;
        int steps;

        if((steps = this.scrollAccum >> 16) >= this.lineCount)
        {
            steps = this.lineCount - 1;
        }

        if(this.scrollAccum >> 16 >= 2)
        {
            for(int step = 0; step < steps; ++step)
            {
                this.lineSamples[0] = this.steerAngle >> 16;

                for(int line = this.lineCount - 1; line > 0; --line)
                {
                    this.lineSamples[line] = this.lineSamples[line - 1];
                }
            }

            this.scrollAccum = 0;
        }

        for(int line = this.lineCount - 1; line >= 0; --line)
        {
            this.lineShifts[line] = this.lineSamples[line] * this.lineScales[line] >> 16;
        }

        this.carPositions[1].index = (int)(this.carDistance[1] - this.carDistance[0] >> 2) + this.startOffset;

        if(this.carPositions[1].index < 0)
        {
            this.carPositions[1].index = 0;
        }

        this.carSprites[0] = this.projectScaled(this.carPositions[0]);
        this.carSprites[1] = this.projectScaled(this.carPositions[1]);
        int rowOffset = 0;

        if(GameScreen2.viewHeight > 240)
        {
            rowOffset = 60;
        }

        for(int car = this.playerCount - 1; car >= 0; --car)
        {
            int line;

            if((line = (this.carSprites[car].second - rowOffset - this.horizonY) / 2) < 0)
            {
                line = 0;
            }

            if(line >= this.lineCount)
            {
                line = this.lineCount - 1;
            }

            this.carShifts[car] = this.lineShifts[line];
            this.carSprites[car].first += this.lineShifts[line] + this.cameraShift;
        }

        if(this.playerCount == 2)
        {
            this.rankOrder = 1;

            if(this.carSprites[0].second < this.carSprites[1].second)
            {
                this.rankOrder = 2;
            }
        } else {
            this.rankOrder = 2;
        }

        for(int slot = 3; slot >= 0; --slot)
        {
            if(this.signKinds[slot] != -1)
            {
                this.signPositions[slot].index -= this.carSpeed[0];

                if(this.signPositions[slot].index < 0)
                {
                    for(int rank = 3; rank > 0; --rank)
                    {
                        if(this.signOrder[rank] == slot)
                        {
                            this.signOrder[rank] = -1;
                            break;
                        }
                    }

                    this.signKinds[slot] = -1;
                    this.signVisible[slot] = 0;
                }

                if(this.signPositions[slot].index >> 16 >= 250)
                {
                    this.signVisible[slot] = 0;
                } else {
                    this.signVisible[slot] = 1;
                    this.signSprites[slot] = this.project(this.signPositions[slot]);
                    int line;

                    if((line = (this.signSprites[slot].second - this.horizonY) / 2) < 0)
                    {
                        line = 0;
                    }

                    if(line >= this.lineCount)
                    {
                        line = this.lineCount - 1;
                    }

                    this.signSprites[slot].first += this.lineShifts[line] + this.cameraShift;
                }
            }
        }

        for(int slot = 11; slot >= 0; --slot)
        {
            this.sceneryPositions[slot].index -= this.carSpeed[0];

            if(this.sceneryPositions[slot].index < 0)
            {
                this.sceneryPositions[slot].index = 16384000 - (0 - this.sceneryPositions[slot].index);

                if(this.pendingSprite != -1 && this.pendingSprite == slot)
                {
                    this.pendingSprite = -1;
                }

                if(slot < 6)
                {
                    // The wrapped slot is now the farthest. drawScenery starts from frontIndex and
                    // walks nearer.
                    this.frontIndex = slot;
                    this.sceneryKinds[slot] = this.leftKind;

                    if(this.leftKind == 8 && slot <= 3)
                    {
                        this.sceneryKinds[slot] = 11;
                    }

                    if(this.leftKind == 11 && slot <= 1)
                    {
                        this.sceneryKinds[slot] = 8;
                    }

                    this.sceneryPositions[slot].originX = -1;

                    if(this.pendingSide == 1 && this.leftKind == 11)
                    {
                        this.pendingSprite = slot;
                        this.pendingSide = 0;
                    }
                } else {
                    this.sceneryKinds[slot] = (byte)(this.rightKind | 0x80);

                    if(this.rightKind == 8 && slot >= 9)
                    {
                        this.sceneryKinds[slot] = (byte)(11 | 0x80);
                    }

                    if(this.rightKind == 11 && slot >= 11)
                    {
                        this.sceneryKinds[slot] = (byte)(8 | 0x80);
                    }

                    this.sceneryPositions[slot].originX = 1;

                    if(this.pendingSide == 2 && this.rightKind == 11)
                    {
                        this.pendingSprite = slot;
                        this.pendingSide = 0;
                    }
                }

                if((this.sceneryKinds[slot] & 0xf) == 8)
                {
                    this.sceneryPositions[slot].originX *= 220;
                } else if((this.sceneryKinds[slot] & 0xf) == 11)
                {
                    this.sceneryPositions[slot].originX *= 270;
                }
            }

            this.scenerySprites[slot] = this.project(this.sceneryPositions[slot]);
        }

        for(int slot = 5; slot >= 0; --slot)
        {
            int line;

            if((line = (this.scenerySprites[slot].second - this.horizonY) / 2) < 0)
            {
                line = 0;
            }

            if(line >= this.lineCount)
            {
                line = this.lineCount - 1;
            }

            this.scenerySprites[slot].first += this.lineShifts[line] + this.cameraShift;
            this.scenerySprites[slot + 6].first += this.lineShifts[line] + this.cameraShift;
        }

        for(int slot = 11; slot >= 0; --slot)
        {
            this.postPositions[slot].index -= this.carSpeed[0];

            if(this.postPositions[slot].index < 0)
            {
                this.postPositions[slot].index = 19005440 - (0 - this.postPositions[slot].index);

                if(slot < 6)
                {
                    this.spriteCursor = slot;
                }
            }

            this.postSprites[slot] = this.project(this.postPositions[slot]);
        }

        for(int slot = 5; slot >= 0; --slot)
        {
            int line;

            if((line = (this.postSprites[slot].second - this.horizonY) / 2) < 0)
            {
                line = 0;
            }

            if(line >= this.lineCount)
            {
                line = this.lineCount - 1;
            }

            this.postSprites[slot].first += this.lineShifts[line] + this.cameraShift;
            this.postSprites[slot + 6].first += this.lineShifts[line] + this.cameraShift;
        }

        int post = this.spriteCursor;

        for(int n = 0; n < 6; ++n)
        {
            int height = 23 * this.postSprites[post].third >> 16;
            int extra = 4;

            for(int dot = 2; dot >= 0; --dot)
            {
                int offset = this.postSprites[post].third * (extra + 4 + (dot << 2)) >> 16;
                extra = 0;
                this.postDotX[n + dot * 12] = this.postSprites[post].first;
                this.postDotY[n + dot * 12] = this.postSprites[post].second + offset - (height >> 1) + GameScreen2.sceneOffsetY;
                this.postDotX[n + 6 + dot * 12] = this.postSprites[post + 6].first;
                this.postDotY[n + 6 + dot * 12] = this.postSprites[post + 6].second + offset - (height >> 1) + GameScreen2.sceneOffsetY;
            }

            if(++post == 6)
            {
                post = 0;
            }
        }

        if(this.wallTouches != 0 && this.elapsedTime - this.lastEventTime > 400L)
        {
            this.wallTouches = 0;
        }

        // Lateral limits of the road for both cars.
        int leftLimit = -this.trackHalfWidth;
        int rightLimit = this.trackHalfWidth;

        if(GameScreen2.viewHeight > 240)
        {
            if(this.steerAngle < 0)
            {
                rightLimit -= this.cameraShift;
                int narrow;

                if((narrow = abs(this.steerAngle >> 17)) > this.trackHalfWidth)
                {
                    narrow = this.trackHalfWidth;
                }

                leftLimit += narrow;
            } else if(this.steerAngle > 0)
            {
                leftLimit -= this.cameraShift;
                int narrow;

                if((narrow = abs(this.steerAngle >> 17)) > this.trackHalfWidth)
                {
                    narrow = this.trackHalfWidth;
                }

                rightLimit -= narrow;
            }
        } else if(GameScreen2.viewHeight > 200)
        {
            rightLimit += this.cameraRight;
            leftLimit += this.cameraLeft;
        } else if(GameScreen2.viewHeight == 128)
        {
            rightLimit += this.cameraRight;
            leftLimit += this.cameraLeft;
        }

        for(int car = 0; car < this.playerCount; ++car)
        {
            if(this.crashed[car] != 0)
            {
                this.carSpeed[car] += this.crashKick[car];

                if(this.carSpeed[car] <= 40)
                {
                    this.effectActive[car] = 0;
                }

                if(this.carSpeed[car] <= 0)
                {
                    this.carSpeed[car] = 0;
                    this.crashed[car] = 0;
                    this.crashCount[car] = 0;
                } else {
                    this.carPositions[car].originX += this.crashVelocity[car];

                    if(abs(this.crashVelocity[car]) < abs(this.crashAccel[car]))
                    {
                        this.crashAccel[car] = 0;
                        this.crashVelocity[car] = 0;
                    } else {
                        this.crashVelocity[car] += this.crashAccel[car];
                    }

                    if(this.carPositions[car].originX >> 16 > rightLimit || this.carPositions[car].originX >> 16 < leftLimit)
                    {
                        if(this.carPositions[car].originX < 0)
                        {
                            this.carPositions[car].originX = leftLimit << 16;
                        } else {
                            this.carPositions[car].originX = rightLimit << 16;
                        }

                        if(car == 0)
                        {
                            this.wreckFlag = true;
                            this.wreckTimer = 3;
                        }

                        this.crashVelocity[car] = -this.crashVelocity[car];
                        this.crashAccel[car] = -this.crashAccel[car];
                    }

                    if(this.crashVelocity[car] >= 0)
                    {
                        this.crashSpin[car] += this.carSpeed[car] / 10;

                        if(this.crashTimer[car] != -1 && this.crashSpin[car] >> 16 > 2)
                        {
                            this.crashSpin[car] = 131072;
                        }

                        if(this.crashSpin[car] >> 16 >= this.gearPattern.length)
                        {
                            this.crashSpin[car] = this.crashSpin[car] - (this.gearPattern.length << 16);
                        }
                    } else {
                        this.crashSpin[car] -= this.carSpeed[car] / 10;

                        if(this.crashTimer[car] != -1 && this.crashSpin[car] >> 16 < this.gearPattern.length - 2 && this.crashSpin[car] >> 16 > 1)
                        {
                            this.crashSpin[car] = this.gearPattern.length - 2 << 16;
                        }

                        if(this.crashSpin[car] < 0)
                        {
                            this.crashSpin[car] = (this.gearPattern.length << 16) + this.crashSpin[car];
                        }
                    }

                    if(this.crashTimer[car] != -1)
                    {
                        --this.crashTimer[car];

                        if(this.crashTimer[car] == -1)
                        {
                            this.crashed[car] = 0;
                        }
                    }
                }
            } else {
                if(car == 0 && this.offRoadMode == 0 && GameScreen2.raceResult == 0)
                {
                    this.carPositions[car].originX -= (this.steerAngle >> 16) * this.carSpeed[car] >> 8;
                }

                if((this.carPositions[car].originX >> 16 > rightLimit || this.carPositions[car].originX >> 16 < leftLimit || this.driftState == 4 && car == 0) && this.offRoadMode == 0 && GameScreen2.raceResult == 0)
                {
                    if(this.carSpeed[car] >> 14 > 100)
                    {
                        this.crashed[car] = 2;
                        this.wreckTimer = 3;
                        int tolerance = 0;

                        if(this.carSpeed[car] >> 14 < 30)
                        {
                            tolerance = 4;
                        } else if(this.carSpeed[car] >> 14 < 60)
                        {
                            tolerance = 3;
                        } else if(this.carSpeed[car] >> 14 < 90)
                        {
                            tolerance = 2;
                        } else if(this.carSpeed[car] >> 14 < 130)
                        {
                            tolerance = 1;
                        }

                        if(this.driftState == 4)
                        {
                            tolerance = 0;
                        }

                        if(this.elapsedTime - this.lastCrashAt[car] < 1100 - tolerance * 40)
                        {
                            ++this.crashCount[car];
                        } else {
                            this.crashCount[car] = 0;
                        }

                        this.lastCrashAt[car] = this.elapsedTime;
                        this.carBraking[car] = 0;
                        int frames;

                        if((frames = (this.carSpeed[car] >> 8) / (this.tickRate << 1)) == 0)
                        {
                            frames = 1;
                        }

                        this.crashAccel[car] = this.crashVelocity[car] / frames;
                        this.crashVelocity[car] = -this.crashVelocity[car];

                        if(this.carPositions[car].originX > 0)
                        {
                            this.crashVelocity[car] = -this.crashVelocity[car];
                            this.crashAccel[car] = -this.crashAccel[car];
                        }

                        this.crashKick[car] = -this.carSpeed[car] / frames;
                        this.crashSpin[car] = 0;

                        if(car == 0)
                        {
                            this.effectActive[0] = 0;
                        }

                        this.crashTimer[car] = -1;

                        if(this.crashCount[car] >= tolerance && this.carSpeed[car] >> 14 >= 300)
                        {
                            if(car == 0)
                            {
                                this.initEffect(0, 40000, 160000, 61000, -1);
                            }
                        } else {
                            this.crashTimer[car] = frames / 12;

                            if(car == 0 && this.musicCue[3] == 0)
                            {
                                this.ruleFlag = 0;
                            }

                            if(car == 0)
                            {
                                if(this.driftState == 0)
                                {
                                    this.carSpeed[0] -= (GameScreen2.paramBytes[71] & 0xff) << 14;
                                } else {
                                    this.carSpeed[0] -= (GameScreen2.paramBytes[73] & 0xff) << 14;
                                }

                                if(this.carSpeed[0] < 0)
                                {
                                    this.carSpeed[0] = 0;
                                }
                            }
                        }

                        if(car == 0)
                        {
                            this.steerInput = 0;
                            this.steerDir = 0;
                            this.steerLimit = -1;
                            this.boostHold = 0;
                            this.driftState = 0;
                            this.driftStep = 0;
                            this.driftFrame = -1;
                            this.carBraking[0] = 0;
                        }
                    } else {
                        if(this.carPositions[car].originX < 0)
                        {
                            this.carPositions[car].originX = leftLimit + 4 << 16;
                        } else {
                            this.carPositions[car].originX = rightLimit - 4 << 16;
                        }

                        if(this.driftState == 0)
                        {
                            this.carSpeed[car] -= (GameScreen2.paramBytes[71] & 0xff) * 39000 >> 2;
                        } else {
                            this.carSpeed[car] -= (GameScreen2.paramBytes[73] & 0xff) * 15000 >> 2;
                        }

                        if(this.carSpeed[car] < 0)
                        {
                            this.carSpeed[car] = 0;
                        }

                        if(car == 0)
                        {
                            this.wreckFlag = true;
                            this.wreckTimer = 3;
                            this.lastEventTime = this.elapsedTime;
                            ++this.wallTouches;
                        }
                    }
                }
            }
        }
    }

    private void loadTrack()
    {
        this.eventCursor = 0;
        this.eventStep = 0;
        this.eventCount = 0;
        this.segmentIndex[0] = 0;
        this.segmentIndex[1] = 0;
        this.trackWidths = null;
        this.trackTypes = null;
        byte course;

        if((course = GameScreen2.raceCourse) == 4)
        {
            course = 2;
        }

        if(course == 5)
        {
            course = 3;
        }

        this.trackCount = ((GameScreen2.courseTracks[course][0] & 0xff) << 8 | GameScreen2.courseTracks[course][1] & 0xff) / 3;
        this.trackWidths = new byte[this.trackCount << 1];
        this.trackTypes = new byte[this.trackCount];

        for(int n = 0; n < this.trackCount; ++n)
        {
            this.trackWidths[n << 1] = (byte)GameScreen2.courseTracks[course][2 + n * 3];
            this.trackWidths[(n << 1) + 1] = (byte)GameScreen2.courseTracks[course][2 + n * 3 + 1];
            this.trackTypes[n] = (byte)GameScreen2.courseTracks[course][2 + n * 3 + 2];
        }

        int distance = 0;
        int sinceLast = 0;
        int segments = 0;
        int carry = 0;

        for(int pos = 0; pos < this.eventData.length; pos += this.eventSizes[this.eventData[pos]])
        {
            switch(this.eventData[pos])
            {
            case 0:
                distance += (this.eventData[pos + 1] & 0xff) + carry;
                sinceLast += (this.eventData[pos + 1] & 0xff) + carry;
                carry = 0;
                break;
            case 6:
                if(this.eventData[pos + 2] != 5 && this.eventData[pos + 2] != 6)
                {
                    break;
                }

                distance += this.eventData[pos + 3] & 0xff;
                int length = sinceLast + (this.eventData[pos + 3] & 0xff);
                this.segmentStarts[segments] = distance;
                this.segmentLength[segments] = length;
                sinceLast = 0;
                carry = -(this.eventData[pos + 3] & 0xff);
                segments++;
                break;
            case 8:
                this.eventKinds[this.eventCount] = 0x80 | this.eventData[pos + 1] << 4 | this.eventData[pos + 2];
                this.eventTimes[this.eventCount][0] = ((this.eventData[pos + 3] & 0xff) + 10L << 20) + ((long)distance << 20);
                this.eventTimes[this.eventCount][1] = ((this.eventData[pos + 4] & 0xff) + 10L << 20) + ((long)distance << 20);
                this.eventCount++;
                break;
            default:
                break;
            }
        }

        this.segmentTotal = segments;
        int limitIndex;

        if(GameScreen2.raceCourse != 0 && GameScreen2.raceCourse != 1)
        {
            limitIndex = 1;
        } else {
            limitIndex = 0;
        }

        this.rivalProgress[0] = 0;
        this.rivalProgress[1] = 0;
        this.gearCount = (65536 - this.gearLimits[limitIndex]) / this.segmentTotal;
        this.totalLength = distance;
        int rows = 0;
        int codes = 0;

        for(int n = 0; n < this.trackWidths.length >> 1; ++n)
        {
            if(this.trackTypes[n] == 2 || this.trackTypes[n] == 3)
            {
                this.segmentCodes[codes] = this.trackTypes[n] | n << 16;
                this.segmentRows[codes] = rows;
                codes++;
                rows = 0;
            }

            rows++;
        }

        this.segmentCursor[0] = 0;
        this.segmentCursor[1] = 0;
    }

    private void drawProgressBar(Graphics graphics)
    {
        if(GameScreen2.deviceType == 1)
        {
            return;
        }

        int width = this.hudHeight << 1;
        int height = this.hudHeight;
        int left = GameScreen2.viewWidth - width;
        graphics.setClip(left, 0, width, height);
        graphics.setColor(6710886);
        graphics.fillRect(left, 0, width, height);
        graphics.setColor(16776960);
        int start = this.startMark;
        int playerPos = this.segmentIndex[0] - this.startMark;
        int rivalPos = this.segmentIndex[1] - this.startMark;
        int goal = this.goalMark;
        int barX = left + 4;
        int barY = height - 4 >> 1;
        int barWidth = width - 8;
        int playerX = playerPos * barWidth / (goal - start);
        int rivalX = rivalPos * barWidth / (goal - start);

        if(playerX > barWidth)
        {
            playerX = barWidth;
        }

        if(rivalX > barWidth)
        {
            rivalX = barWidth;
        }

        graphics.setColor(16777215);
        graphics.fillRect(barX, barY, barWidth, 4);
        graphics.setColor(16776960);
        graphics.fillRect(barX, barY, playerX, 4);
        GameScreen2.drawSprite(graphics, 0, 18, barX, barY - 2, 33);
        GameScreen2.drawSprite(graphics, 0, 19, barX + barWidth, barY - 2, 33);

        if(this.playerCount == 2)
        {
            GameScreen2.drawSprite(graphics, 0, 17, barX + rivalX, barY - 2, 33);
        }

        GameScreen2.drawSprite(graphics, 0, 16, barX + playerX, barY + 4 + 2, 17);
    }

    // Renders HUD display.
    private void drawHud(Graphics graphics, int offset, int redraw)
    {
        short margin = GameScreen2.frameRects[2][0][2];

        if(GameScreen2.deviceType == 2)
        {
            GameScreen2.deviceType = 0;
            redraw = 1;
            GameScreen2.chosenMode = 0;
            GameScreen2.hudRedraw = 2;
        }

        if(redraw == 1)
        {
            GameScreen2.fillScreen(graphics);
        }

        if(GameScreen2.deviceType != 1)
        {
            int scoreY = ((this.hudHeight >> 1) - GameScreen2.frameRects[0][0][3] >> 1) + (this.hudHeight >> 1);

            if(redraw != 0)
            {
                GameScreen2.drawSprite(graphics, 0, 0, 2, scoreY, 20);
            }

            this.bonusDisplay = this.resultPoints - this.lapBonusShown;
            graphics.setColor(0);
            graphics.fillRect(2 + GameScreen2.frameRects[0][0][2] + 2, scoreY, GameScreen2.frameRects[0][3][2] + 1 << 3, GameScreen2.frameRects[0][3][3]);
            GameScreen2.drawNumber(graphics, 3, GameScreen2.frameRects[0][3][2] + 1, this.bonusDisplay, 2 + GameScreen2.frameRects[0][0][2] + 2, scoreY, 8, 20);
            int timeY = (this.hudHeight >> 1) - GameScreen2.frameRects[0][1][3] >> 1;

            if(redraw != 0)
            {
                GameScreen2.drawSprite(graphics, 0, 1, 2, timeY, 20);
            }

            GameScreen2.drawTime(graphics, GameScreen2.images[0], 2 + GameScreen2.frameRects[0][1][2] + 2, timeY, this.raceTime, this.lastRaceTime + (redraw << 16));
            this.lastRaceTime = this.raceTime;
        }

        int limitX = margin + 2;

        if(this.timeLeft >> 10 != (this.lastTimeLeft >> 10) + redraw)
        {
            int bottom = GameScreen2.viewHeight;

            if(redraw != 0)
            {
                GameScreen2.drawSprite(graphics, 0, 2, limitX, bottom, 36);
            }

            if(this.timeLeft == -1)
            {
                GameScreen2.drawSprite(graphics, 1, 17, limitX + GameScreen2.frameRects[0][2][2] + 2, bottom, 36);
            } else {
                int digitsY = GameScreen2.viewHeight - GameScreen2.frameRects[0][5][3];
                GameScreen2.drawDigits(graphics, GameScreen2.images[0], limitX + GameScreen2.frameRects[0][2][2] + 2, digitsY, GameScreen2.frameRects[0][5][0], GameScreen2.frameRects[0][5][1], GameScreen2.frameRects[0][5][2],
                        GameScreen2.frameRects[0][5][3], this.timeLeft >> 10, 2, 0);
            }

            this.lastTimeLeft = this.timeLeft;
        }

        int speedValue;

        if((speedValue = this.carSpeed[0] << 2) >> 16 != this.lastSpeedBar + redraw)
        {
            int digitsWidth = (GameScreen2.frameRects[0][5][2] + 1 << 1) + (GameScreen2.frameRects[0][5][2] + 1);
            int speedX = GameScreen2.viewWidth - (digitsWidth + GameScreen2.frameRects[0][7][2]) - margin;
            int speedY = GameScreen2.viewHeight - GameScreen2.frameRects[0][5][3];
            GameScreen2.drawDigits(graphics, GameScreen2.images[0], speedX, speedY, GameScreen2.frameRects[0][5][0], GameScreen2.frameRects[0][5][1], GameScreen2.frameRects[0][5][2], GameScreen2.frameRects[0][5][3], speedValue >> 16, 3, 0);

            if(redraw != 0)
            {
                GameScreen2.drawSprite(graphics, 0, 7, speedX + digitsWidth, speedY + GameScreen2.frameRects[0][5][3], 36);
            }

            this.lastSpeedBar = speedValue;
        }
    }

    /**
     * Prepares the event stream for the current course. gateBonuses gathers each opcode 9 byte in
     * order, one per gate, except in mode 2.
     */
    private void resetRaceData()
    {
        this.eventIndex = 0;
        this.turnTimer = 0;
        this.boostTimer = 0;
        this.eventTime = 0L;
        this.eventAccum = 0L;
        this.warnKind = 0;
        this.nitroValue = 3932160;
        this.warnTimer = 0;
        this.hornTimer = 0;
        this.rightKind = 8;
        this.leftKind = 8;
        this.pauseMark = 0L;
        this.goalState = 0;
        byte course;

        if((course = GameScreen2.raceCourse) == 4)
        {
            course = 2;
        }

        if(course == 5)
        {
            course = 3;
        }

        this.eventData = GameScreen2.mapData[course];
        this.arrowSignal = 0;
        this.arrowFrame = 0;
        this.arrowDelay = 0;
        this.pendingSide = 0;
        this.pendingSprite = -1;
        this.steerTimer = 0;

        if(GameScreen2.raceMode != 2)
        {
            int count = 0;

            for(int pos = 0; pos < this.eventData.length; pos += this.eventSizes[this.eventData[pos]])
            {
                switch(this.eventData[pos])
                {
                case 9:
                    count++;
                    break;
                default:
                    break;
                }
            }

            this.gateBonuses = new byte[count];
            int filled = 0;

            for(int pos = 0; pos < this.eventData.length; pos += this.eventSizes[this.eventData[pos]])
            {
                switch(this.eventData[pos])
                {
                case 9:
                    this.gateBonuses[filled] = this.eventData[pos + 1];
                    filled++;
                    break;
                default:
                    break;
                }
            }
        }
    }

    private void stepTrack(int force)
    {
        if(this.trackTypes != null)
        {
            for(int car = 0; car < this.playerCount; ++car)
            {
                if(this.segmentCursor[car] < this.segmentTotal)
                {
                    if(this.segmentStarts[this.segmentCursor[car]] > this.carDistance[car] >> 20)
                    {
                        int start = 0;
                        int baseRow = 0;

                        if(this.segmentCursor[car] > 0)
                        {
                            start = this.segmentStarts[this.segmentCursor[car] - 1];
                            baseRow = this.segmentCodes[this.segmentCursor[car] - 1] >> 16 & 0xffff;
                        }

                        int length;

                        if((length = this.segmentLength[this.segmentCursor[car]]) == 0)
                        {
                            length = 1;
                        }

                        int progress = (int)(((this.carDistance[car] >> 20) - start << 16) / length);
                        this.segmentIndex[car] = baseRow + (this.segmentRows[this.segmentCursor[car]] * progress >> 16);

                        if(this.segmentIndex[car] >= this.trackTypes.length)
                        {
                            this.segmentIndex[car] = this.trackTypes.length - 1;
                        }
                    } else {
                        this.segmentCursor[car]++;
                        this.rivalProgress[car] += this.gearCount;
                    }
                }
            }
        }

        if(this.eventCursor < this.eventCount)
        {
            if(this.carDistance[0] > this.eventTimes[this.eventCursor][this.eventStep])
            {
                if(this.eventStep == 0 && this.carDistance[0] > this.eventTimes[this.eventCursor][this.eventStep + 1])
                {
                    this.eventStep = 1;
                }

                if(this.eventStep == 0)
                {
                    this.arrowSignal = (byte)this.eventKinds[this.eventCursor];
                    this.eventStep++;
                } else {
                    this.eventCursor++;
                    this.arrowSignal = 0;
                    this.eventStep = 0;
                }
            }
        } else {
            this.arrowSignal = 0;
        }

        if(this.carSpeed[0] == 0 && force == 0 && GameScreen2.menuActive == 0)
        {
            return;
        }

        if(this.turnTimer != 0 || this.steerTimer != 0)
        {
            this.turnAccum += this.carSpeed[0];

            if(this.turnAccum >> 20 > 0)
            {
                if(this.steerSide == 0)
                {
                    this.steerAngle -= this.steerDrift * (this.turnAccum >> 20);

                    if(this.steerAngle >> 16 < -70)
                    {
                        this.steerAngle = -4587520;
                    }
                } else {
                    this.steerAngle += this.steerDrift * (this.turnAccum >> 20);

                    if(this.steerAngle >> 16 > 70)
                    {
                        this.steerAngle = 4587520;
                    }
                }

                this.steerTimer -= abs(this.steerDrift * (this.turnAccum >> 20));

                if(this.steerTimer < 0)
                {
                    this.steerTimer = 0;
                    this.steerAngle = this.steerTarget;
                }

                this.turnTimer -= this.turnAccum >> 20;

                if(this.turnTimer <= 0)
                {
                    this.turnTimer = 0;

                    if(this.steerTimer == 0)
                    {
                        this.steerAngle = this.steerTarget;
                    }
                }

                this.turnAccum = 0;
            }
        }

        if(GameScreen2.viewHeight > 240)
        {
            this.cameraShift = (this.steerAngle >> 6) * (GameScreen2.viewWidth >> 2) >> 16;
        } else if(GameScreen2.viewHeight > 200)
        {
            this.cameraShift = (this.steerAngle >> 6) * (GameScreen2.viewWidth >> 2) >> 18;

            if(this.steerAngle > 0)
            {
                this.cameraLeft = this.cameraShift;
            }

            if(this.steerAngle < 0)
            {
                this.cameraRight = this.cameraShift;
            }
        } else if(GameScreen2.viewHeight == 128)
        {
            this.cameraShift = -((this.steerAngle >> 6) * (GameScreen2.viewWidth >> 2) >> 16);
            this.cameraLeft = 0;
            this.cameraRight = 0;

            if(this.steerAngle > 0)
            {
                this.cameraLeft = this.cameraShift;
            }

            if(this.steerAngle < 0)
            {
                this.cameraRight = this.cameraShift;
            }
        }

        if(this.boostTimer != 0)
        {
            this.boostAccum += this.carSpeed[0];

            if(this.boostAccum >> 20 > 0)
            {
                if(this.boostMode == 0)
                {
                    this.nitroValue -= this.boostRate * (this.boostAccum >> 20);

                    if(this.nitroValue < 0)
                    {
                        this.nitroValue = 0;
                    }
                } else {
                    this.nitroValue += this.boostRate * (this.boostAccum >> 20);

                    if(this.nitroValue >> 16 > 120)
                    {
                        this.nitroValue = 7864320;
                    }
                }

                this.boostTimer -= this.boostAccum >> 20;

                if(this.boostTimer <= 0)
                {
                    this.boostTimer = 0;
                }

                this.boostAccum = 0;
            }
        }

        if(this.warnTimer != 0)
        {
            if(this.warnFrom <= this.carDistance[0] >> 20 && this.warnTimer == 1)
            {
                this.warnTimer++;
            }

            if(this.warnTo <= this.carDistance[0] >> 20)
            {
                this.warnTimer = 0;
            }

            if(this.warnTimer == 0)
            {
                if(this.offRoadMode != 0)
                {
                    this.offRoadMode = 3;
                }
            } else {
                int edge = 24;

                if(GameScreen2.viewWidth == 176)
                {
                    edge = 54;
                }

                if(GameScreen2.viewWidth == 128)
                {
                    edge = 46;
                }

                // Leaving the road above 70 speed units on a side the warning marks (low nibble
                // left, high nibble right) starts the off-road sequence. The car is snapped to x
                // -70 or +74 and its speed is floored at offRoadSpeed.
                if(this.offRoadMode == 0 && this.crashed[0] == 0 && this.carSpeed[0] >> 14 > 70
                        && (this.carPositions[0].originX >> 16 <= -edge && (this.warnKind & 0xf) != 0 || this.carPositions[0].originX >> 16 >= edge && (this.warnKind & 0xf0) != 0))
                {
                    if(this.carPositions[0].originX >> 16 <= -edge)
                    {
                        this.offRoadMode = 1;
                        this.carPositions[0].originX = -4587520;
                    } else {
                        this.offRoadMode = 2;
                        this.carPositions[0].originX = 4849664;
                    }

                    this.offRoadSpeed = (this.carSpeed[0] >> 16) * 63000;

                    if(this.driftState == 0)
                    {
                        this.driftFrame = -1;
                    }

                    this.initEffect(0, 40000, 160000, 61000, -1);
                }
            }
        }

        if(this.hornTimer != 0)
        {
            if(this.hornFrom <= this.carDistance[0] >> 20 && this.hornTimer == 1)
            {
                this.hornTimer++;
            }

            if(this.hornTo <= this.carDistance[0] >> 20)
            {
                this.hornTimer = 0;
            }
        }

        if(this.pauseMark != 0L)
        {
            if(this.eventTime > this.carDistance[0] - this.pauseMark)
            {
                return;
            }

            this.pauseMark = 0L;
        }

        if(this.eventIndex >= this.eventData.length)
        {
            return;
        }

        // Timed segment-event interpreter.
        switch(this.eventData[this.eventIndex])
        {
        case 0:
            this.eventTime = (this.eventData[this.eventIndex + 1] & 0xff) << 20;
            this.eventIndex += this.eventSizes[this.eventData[this.eventIndex]];
            this.eventAccum += this.eventTime;
            this.pauseMark = this.carDistance[0];

            if(this.carDistance[0] > this.eventAccum)
            {
                this.eventTime -= this.carDistance[0] - this.eventAccum;
            }
            return;
        case 1:
            this.steerSide = this.eventData[this.eventIndex + 1];
            this.steerTimer = (this.eventData[this.eventIndex + 2] & 0xff) << 16;
            this.turnTimer = this.eventData[this.eventIndex + 3] & 0xff;

            if(this.turnTimer == 0)
            {
                this.turnTimer = 1;
            }

            this.steerDrift = this.steerTimer / this.turnTimer;
            this.turnAccum = 0;

            if(this.steerSide == 0)
            {
                this.steerTarget = this.steerAngle - this.steerTimer;
            } else {
                this.steerTarget = this.steerAngle + this.steerTimer;
            }

            this.steerTimer = abs(this.steerTimer);
            break;
        case 2:
        {
            this.boostMode = this.eventData[this.eventIndex + 1];
            int amount = (this.eventData[this.eventIndex + 2] & 0xff) << 16;
            this.boostTimer = this.eventData[this.eventIndex + 3] & 0xff;

            if(this.boostTimer == 0)
            {
                this.boostTimer = 1;
            }

            this.boostRate = amount / this.boostTimer;
            this.boostAccum = 0;
            break;
        }
        case 3:
            this.warnKind = this.eventData[this.eventIndex + 1];

            if(this.warnKind == 0)
            {
                this.warnKind = 1;
            } else if(this.warnKind == 1)
            {
                this.warnKind = 16;
            } else {
                this.warnKind = 17;
            }

            this.warnFrom = (this.eventData[this.eventIndex + 2] & 0xff) * 10 + (int)(this.carDistance[0] >> 20);
            this.warnTo = (this.eventData[this.eventIndex + 3] & 0xff) * 10 + (int)(this.carDistance[0] >> 20);
            this.warnTimer = 1;
            break;
        case 4:
        {
            int kind = 0;

            // Roadside kind for the side in arg1 (0 is left): 1 gives 8, 2 gives 11, anything else
            // gives 0. drawScenery stops that side at a kind of 0.
            switch(this.eventData[this.eventIndex + 2])
            {
            case 1:
                kind = 8;
                break;
            case 2:
                kind = 11;
                break;
            default:
                break;
            }

            if(this.eventData[this.eventIndex + 1] == 0)
            {
                this.leftKind = (byte)kind;

                // Kind 11 arms pendingSide, so the next recycled slot on that side gets the extra
                // image in drawScenery.
                if(kind == 11)
                {
                    this.pendingSide = 1;
                }
            } else {
                this.rightKind = (byte)kind;

                if(kind == 11)
                {
                    this.pendingSide = 2;
                }
            }

            this.eventIndex += this.eventSizes[this.eventData[this.eventIndex]];
            return;
        }
        case 5:
            this.hornKind = this.eventData[this.eventIndex + 1];

            if(this.hornKind == 0)
            {
                this.hornKind = 32;
            } else if(this.hornKind == 1)
            {
                this.hornKind = 64;
            } else {
                this.hornKind = 96;
            }

            this.hornFrom = (this.eventData[this.eventIndex + 2] & 0xff) * 10 + (int)(this.carDistance[0] >> 20);
            this.hornTo = (this.eventData[this.eventIndex + 3] & 0xff) * 10 + (int)(this.carDistance[0] >> 20);
            this.hornTimer = 1;
            break;
        case 6:
        {
            int placed = 0;

            if(this.eventData[this.eventIndex + 2] == 5 || this.eventData[this.eventIndex + 2] == 6)
            {
                this.passedSegments++;
            }

            int slot = 0;
            int remaining = 3;

            while(remaining >= 0)
            {
                if(this.signKinds[slot] != -1)
                {
                    slot++;
                    remaining--;
                    continue;
                }

                this.signKinds[slot] = this.eventData[this.eventIndex + 2];

                if(this.signKinds[slot] == 5 || this.signKinds[slot] == 6)
                {
                    if(this.signKinds[slot] == 6)
                    {
                        this.gateDistances[0] = this.carDistance[0] + ((this.eventData[this.eventIndex + 3] & 0xff) << 20) + 10485760L;
                        this.gateDistances[1] = this.carDistance[1] + ((this.eventData[this.eventIndex + 3] & 0xff) << 20) + 10485760L;
                        this.pendingCrash = 1;
                    } else {
                        this.gateDistances[0] = this.carDistance[0] + ((this.eventData[this.eventIndex + 3] & 0xff) << 20) + 10485760L;
                        this.gateDistances[1] = this.carDistance[1] + ((this.eventData[this.eventIndex + 3] & 0xff) << 20) + 10485760L;
                    }

                    if(this.passedSegments >= this.goalSegment && this.goalSegment > 0)
                    {
                        this.signKinds[slot] = 6;
                        this.pendingCrash = 1;
                    }

                    this.lastBarrier = this.signKinds[slot];
                }

                switch(this.eventData[this.eventIndex + 1])
                {
                case 0:
                    this.signPositions[slot] = new Position(this, -190, 60, (this.eventData[this.eventIndex + 3] & 0xff) << 20);
                    break;
                case 1:
                    this.signPositions[slot] = new Position(this, 190, 60, (this.eventData[this.eventIndex + 3] & 0xff) << 20);
                    break;
                case 2:
                    this.signPositions[slot] = new Position(this, 0, 60, (this.eventData[this.eventIndex + 3] & 0xff) << 20);
                    break;
                default:
                    break;
                }

                if(this.signKinds[slot] < 8)
                {
                    if(this.signKinds[slot] >= 7)
                    {
                        this.signKinds[slot] += 6;
                    } else if(this.signKinds[slot] >= 4)
                    {
                        this.signKinds[slot] += 13;
                        this.signPositions[slot].originX = -190;
                    }
                }

                placed = 1;
                break;
            }

            // Sort active signs by descending distance into signOrder.
            if(placed != 0)
            {
                int rank = 0;

                for(int n = 3; n >= 0; --n)
                {
                    this.signOrder[rank] = -1;
                    rank++;
                }

                int active = 0;
                int[] depths = new int[4];
                int index = 0;

                for(int n = 3; n >= 0; --n)
                {
                    if(this.signKinds[index] != -1)
                    {
                        depths[active] = this.signPositions[index].index >> 16;
                        this.signOrder[active] = (byte)index;
                        active++;
                    }

                    index++;
                }

                int first = 0;

                for(int n = active - 1; n >= 0; --n)
                {
                    for(int second = first + 1; second < active; ++second)
                    {
                        if(depths[first] < depths[second])
                        {
                            int depth = depths[first];
                            depths[first] = depths[second];
                            depths[second] = depth;
                            byte swap = this.signOrder[first];
                            this.signOrder[first] = this.signOrder[second];
                            this.signOrder[second] = swap;
                        }
                    }

                    first++;
                }
            }

            this.eventIndex += this.eventSizes[this.eventData[this.eventIndex]];
            return;
        }
        case 7:
        {
            int repeat = 0;
            int count = this.eventData[this.eventIndex + 1] & 0xff;
            this.eventIndex += this.eventSizes[this.eventData[this.eventIndex]];

            for(; repeat < count; repeat++)
            {
                this.stepTrack(1);
            }

            return;
        }
        case 8:
            this.eventIndex += this.eventSizes[this.eventData[this.eventIndex]];
            return;
        case 9:
            break;
        default:
            return;
        }

        this.eventIndex += this.eventSizes[this.eventData[this.eventIndex]];
    }

    // Processes one game tick and returns the current screen code.
    public final int getResult()
    {
        int keys = 0;
        this.frameDelta = 55453L;
        this.elapsedTime += 66L;

        if(GameScreen2.pendingRaceState != -1)
        {
            if(GameScreen2.pendingRaceState == 41)
            {
                GameScreen2.setFade(2, 0, 700);
            }

            stateCode = GameScreen2.pendingRaceState;
            GameScreen2.pendingRaceState = -1;
        }

        if(stateCode == 0 || stateCode == 1)
        {
            if(KeyInput.isPressed(262144) && GameScreen2.menuActive == 0)
            {
                if(GameScreen2.raceResult == 0)
                {
                    paused = true;
                    this.soundState = 0;
                    SoundManager.stopSoundOnce(this.soundId, false);
                    SoundManager.stopSoundOnce(this.soundMenuId, false);
                    GameScreen2.resultCode = 1;
                    GameScreen2.hudRedraw = 1;
                    GameScreen2.startMenu(0);
                    return 0;
                }
            } else if(GameScreen2.resultCode != 0)
            {
                GameScreen2.resultCode = 0;
            }

            // While an arrow sign is active the brake key also steers.
            if(((keys = KeyInput.currentKeys) & 0x10000) != 0 && this.arrowSignal != 0 && GameScreen2.raceResult == 0)
            {
                if((this.arrowSignal & 0x10) == 0)
                {
                    keys |= 0x2000;

                    if(this.driftState != 0)
                    {
                        keys &= ~0x10000;
                    }
                } else {
                    keys |= 0x4000;

                    if(this.driftState != 0)
                    {
                        keys &= ~0x10000;
                    }
                }
            }

            if((keys & 0x8000) != 0)
            {
                keys |= 0x10000;
            }
        }

        switch(stateCode)
        {
        case 0:
        {
            GameScreen2.setSideIcons(-1, 1);
            int[] slots = GameScreen2.slotIds;
            // slotIds[10] collects milliseconds, and each full second advances the countdown. From
            // -1, it steps 0, 1, 2, and 3 starts the race.
            slots[10] = (int)(slots[10] + (this.elapsedTime - this.lastTickTime));

            if(GameScreen2.slotIds[10] > 1000)
            {
                GameScreen2.slotIds[10] = 0;

                if(this.countdown == -1)
                {
                    this.countdown = 0;
                } else {
                    this.countdown++;
                }

                if(this.countdown != 3)
                {
                    SoundManager.stopSoundOnce(this.soundMenuId, true);
                }

                if(this.countdown == 3)
                {
                    this.lastTickTime = this.elapsedTime;
                    SoundManager.stopSoundOnce(this.soundMenuId, false);
                    this.soundMenuId = -1;
                    int track;

                    if(GameScreen2.raceCourse != 0 && GameScreen2.raceCourse != 1)
                    {
                        track = 1;
                    } else {
                        track = 0;
                    }

                    this.soundId = track + 3;
                    this.soundState = 0;
                    this.carBraking[0] = 0;
                    this.carBraking[1] = 0;
                    this.initEffect(0, 40000, 160000, 61000, -1);
                    this.initEffect(1, 40000, 160000, 61000, -1);
                    stateCode = 1;
                    this.startTimer = 0;
                    break;
                }

                SoundManager.playOrRestart(this.soundMenuId, 1);
            }

            this.lastTickTime = this.elapsedTime;
            break;
        }
        case 1:
        {
            if(this.soundState == 0)
            {
                SoundManager.play(this.soundId, 0);
                this.soundState = 1;
            } else if(this.soundState == 1)
            {
                SoundManager.playOrRestart(this.soundId, 0);
                this.soundState = 2;
                paused = false;
            } else if(this.soundId >= 0 && GameScreen2.raceResult == 0 && paused)
            {
                SoundManager.playOrRestart(this.soundId, 0);
                paused = false;
            }

            if(GameScreen2.hudRedraw > 0)
            {
                GameScreen2.hudRedraw--;
            }

            if(GameScreen2.slotIds[20] == 0)
            {
                if(this.startTimer > 2000)
                {
                    this.effectActive[0] = 0;
                    this.effectActive[1] = 0;
                    GameScreen2.slotIds[20] = 1;
                } else if(this.brakeHeld == 1)
                {
                    this.effectActive[0] = 0;
                } else if(this.effectActive[0] == 0)
                {
                    this.initEffect(0, 40000, 160000, 61000, -1);
                }
            }

            if(GameScreen2.raceResult != 0)
            {
                this.carSpeed[0] -= 64000;

                if(this.carSpeed[0] >> 16 < 0)
                {
                    this.carSpeed[0] = 0;
                }

                this.carSpeed[1] -= 64000;

                if(this.carSpeed[1] >> 16 < 0)
                {
                    this.carSpeed[1] = 0;
                }

                if(KeyInput.isPressed(262144) || KeyInput.isPressed(131072) || KeyInput.isPressed(65536))
                {
                    this.menuHold = 100;
                    this.carSpeed[0] = 0;
                    this.carSpeed[1] = 0;
                }

                if(this.carSpeed[0] == 0 && this.menuHold > 50 && this.pauseStep == 0)
                {
                    this.pauseStep = 1;

                    if(GameScreen2.raceResult == 1 || GameScreen2.raceResult == 7)
                    {
                        GameScreen2.hudRedraw = 1;
                        this.effectActive[0] = 0;
                        this.effectActive[1] = 0;
                        this.driftStep = 0;
                        this.driftState = 0;
                        this.boostHold = 0;
                        this.carBraking[0] = 0;
                        this.driftFrame = -1;
                        this.pauseStep = 2;
                    }
                } else if(this.pauseStep == 1)
                {
                    this.pauseCount++;

                    if(KeyInput.isPressed(262144) || KeyInput.isPressed(131072) || KeyInput.isPressed(65536))
                    {
                        if(this.pauseCount > 20)
                        {
                            this.pauseStep = 2;
                        } else {
                            this.pauseCount = 20;
                        }
                    }
                } else if(this.pauseStep == 2)
                {
                    switch(GameScreen2.raceResult)
                    {
                    case 1:
                        SoundManager.stopSoundOnce(this.soundMenuId, true);
                        this.soundId = -1;
                        GameScreen2.setSideIcons(-1, -1);

                        if(GameScreen2.raceMode == 0)
                        {
                            this.soundId = 2;
                            SoundManager.play(this.soundId, 0);
                            this.soundState = 0;
                            byte text = GameScreen2.storyTextIds[GameScreen2.raceEntry][3];
                            GameScreen2.startText(this.charData[text], 0, GameScreen2.viewHeight - (GameScreen2.lineHeight * GameScreen2.textBoxLines + 6) - 16, GameScreen2.columns, GameScreen2.textBoxLines, 0, 176, 0);
                            stateCode = 4;
                            GameScreen2.setSideIcons(-1, 3);
                        } else {
                            stateCode = 30;
                        }

                        this.sceneKind = 0;
                        GameScreen2.slotIds[14] = 0;
                        break;
                    case 2:
                    case 6:
                        GameScreen2.setSideIcons(-1, -1);
                        SoundManager.stopSoundOnce(this.soundMenuId, true);
                        this.soundId = -1;

                        if(GameScreen2.raceMode == 0)
                        {
                            this.soundId = 2;
                            SoundManager.play(this.soundId, 0);
                            this.soundState = 0;
                            byte text = GameScreen2.storyTextIds[GameScreen2.raceEntry][1];
                            GameScreen2.startText(this.charData[text], 0, GameScreen2.viewHeight - (GameScreen2.lineHeight * GameScreen2.textBoxLines + 6) - 16, GameScreen2.columns, GameScreen2.textBoxLines, 0, 176, 0);
                            stateCode = 4;
                            GameScreen2.setSideIcons(-1, 3);
                        } else {
                            stateCode = 5;
                        }

                        this.sceneKind = 0;
                        GameScreen2.slotIds[14] = 0;
                        break;
                    case 3:
                    case 7:
                        GameScreen2.setSideIcons(-1, -1);
                        SoundManager.stopSoundOnce(this.soundMenuId, true);
                        this.soundId = -1;

                        if(GameScreen2.raceMode == 0)
                        {
                            this.soundId = 2;
                            SoundManager.play(this.soundId, 0);
                            this.soundState = 0;
                            byte text = GameScreen2.storyTextIds[GameScreen2.raceEntry][2];
                            GameScreen2.startText(this.charData[text], 0, GameScreen2.viewHeight - (GameScreen2.lineHeight * GameScreen2.textBoxLines + 6) - 16, GameScreen2.columns, GameScreen2.textBoxLines, 0, 176, 0);
                            stateCode = 4;
                            GameScreen2.setSideIcons(-1, 3);
                        } else {
                            stateCode = 5;
                        }

                        this.sceneKind = 0;
                        GameScreen2.slotIds[14] = 0;
                        break;
                    default:
                        break;
                    }
                }
            } else {
                this.brakeHeld = 0;

                if((keys & 0x10000) != 0)
                {
                    this.brakeHeld = 1;
                }

                if(GameScreen2.flagArray[0] == 0 && this.carSpeed[0] >> 14 > 105 && this.elapsedTime - this.lastBoostTime > 2000L)
                {
                    this.lastBoostTime = this.elapsedTime;
                }

                // Off-road sequence: modes 1 and 2 keep the drift cleared and bleed speed down to
                // offRoadSpeed. Mode 3 lowers offRoadLevel every other tick until the curve frame
                // reaches it, then returns the car to x ±40.
                if(this.offRoadMode != 0)
                {
                    int curve;
                    int level = (curve = abs(this.steerAngle)) - (this.carSprites[0].second - 130 << 15) >> 21;

                    if(this.offRoadMode == 3)
                    {
                        if(this.offRoadTicks++ > 0)
                        {
                            this.offRoadTicks = 0;
                            this.offRoadLevel--;
                        }

                        if(level >= this.offRoadLevel)
                        {
                            this.offRoadMode = 0;
                            this.effectActive[0] = 0;

                            if(this.carPositions[0].originX < 0)
                            {
                                this.carPositions[0].originX = -2621440;
                            } else {
                                this.carPositions[0].originX = 2621440;
                            }
                        }
                    } else {
                        this.driftStep = 0;
                        this.driftState = 0;
                        this.boostHold = 0;
                        this.carBraking[0] = 0;

                        if(this.driftFrame != -1)
                        {
                            this.offRoadLevel = this.driftFrame;
                        } else {
                            // driftFrame, set by drawCars while drifting, carries the last
                            // drift frame into this sequence. offRoadLevel is capped at 6.
                            this.offRoadLevel = level + 1 + (curve >> 16) / 10;
                        }

                        if(this.offRoadLevel > 6)
                        {
                            this.offRoadLevel = 6;
                        }

                        this.carSpeed[0] -= 48000;

                        if(this.carSpeed[0] < this.offRoadSpeed)
                        {
                            this.carSpeed[0] = this.offRoadSpeed;
                        }

                        this.offRoadTicks = 0;
                    }
                } else if(this.driftState != 0)
                {
                    if(this.driftState == 2)
                    {
                        // Unwinding starts once the car is more than 5 << 14 past the last step;
                        // from then on driftStep drops each tick, and the drift ends with a short
                        // smoke below 0.
                        if(this.carDistance[0] - this.driftStepDistance >> 14 > 5L)
                        {
                            this.driftStep--;

                            if(this.driftStep < 0)
                            {
                                this.effectActive[0] = 0;
                                this.driftStep = 0;
                                this.driftState = 0;
                                this.boostHold = 0;
                                this.carBraking[0] = 0;
                                this.driftFrame = -1;
                                this.initEffect(0, 40000, 160000, 61000, 400);
                            }
                        }
                    } else {
                        int countered = 0;

                        // Steering against the drift side (driftLeft 0 is a right drift)
                        // counter-steers. Every third tick this lowers driftStep, ending at 1.
                        if((keys & 0x2000) != 0)
                        {
                            if(this.driftLeft == 0)
                            {
                                this.driftState = 10;
                                countered = 1;
                            }
                        } else if((keys & 0x4000) != 0 && this.driftLeft != 0)
                        {
                            this.driftState = 10;
                            countered = 1;
                        }

                        if(this.carSpeed[0] >> 14 < 50)
                        {
                            this.driftState = 2;
                        }

                        if(this.driftState == 10)
                        {
                            if(this.counterSteerTicks++ > 1)
                            {
                                this.counterSteerTicks = 0;
                                this.driftStep -= countered;

                                if(this.driftStep <= 1)
                                {
                                    this.driftStep = 1;
                                    this.driftState = 2;
                                }
                            }
                        } else if(this.carDistance[0] - this.driftStepDistance >> 14 > 10L)
                        {
                            if(this.driftState == 3)
                            {
                                this.driftState = 4;
                            } else {
                                // Holding the brake builds the drift angle. Every time the car
                                // gets more than 10 << 14 past the last step, driftBuildCount rises,
                                // and driftStep climbs on odd counts, up to driftStepLimit - 1.
                                if((KeyInput.currentKeys & 0x10000) != 0)
                                {
                                    if(this.driftStep == 0)
                                    {
                                        this.driftBuildCount = 0;
                                    }

                                    this.driftBuildCount++;

                                    if((this.driftBuildCount & 1) > 0)
                                    {
                                        this.driftStep++;
                                    }
                                }

                                if(this.driftStep >= this.driftStepLimit)
                                {
                                    this.driftStep = (byte)(this.driftStepLimit - 1);
                                }

                                this.driftStepDistance = this.carDistance[0];
                            }
                        }

                        this.steerAngleHold = abs(this.steerAngle >> 16) * 95536;

                        if(this.steerInput >> 16 < 0)
                        {
                            this.steerAngleHold = -this.steerAngleHold;
                        }

                        // On a near-straight road the drift slides the car toward its side by
                        // (speed + 20 units) * 20 / 256 per tick. In curves the shift follows the
                        // curve, scaled by driftBuildCount / 8 (at most 1), with slide cut to -1 when
                        // the curve sign and drift side match the test below.
                        int slide = this.carSpeed[0] + 327680;

                        if(abs(this.steerAngle >> 16) < 5)
                        {
                            if(this.driftLeft == 0)
                            {
                                this.carPositions[0].originX += slide * 20 >> 8;
                            } else {
                                this.carPositions[0].originX -= slide * 20 >> 8;
                            }
                        }

                        if(this.steerAngle < 0 && this.driftLeft == 0 || this.steerAngle > 0 && this.driftLeft != 0)
                        {
                            slide = -1;
                        }

                        byte shifts;

                        if((shifts = this.driftBuildCount) > 8)
                        {
                            shifts = 8;
                        }

                        this.carPositions[0].originX += ((this.steerAngle >> 16) * slide >> 8) * shifts >> 3;
                    }

                    this.crashAnim[0] ^= 1;
                    this.carSpeed[0] -= (GameScreen2.paramBytes[72] & 0xff) * 1000;

                    if(this.carSpeed[0] >> 14 < 10)
                    {
                        this.carSpeed[0] = 163840;
                        this.driftStep = 0;
                        this.driftState = 0;
                        this.effectActive[0] = 0;
                        this.boostHold = 0;
                        this.carBraking[0] = 0;
                        this.driftFrame = -1;
                        this.initEffect(0, 40000, 80000, 61000, 400);
                    }
                } else if(this.crashed[0] == 0)
                {
                    int steerMax = 120 - ((this.carSpeed[0] >> 16) * this.gripLimit[0] >> 16);
                    int steerMin = 7 + abs((this.steerAngle >> 16) * 41152 >> 16);

                    if(steerMax < steerMin)
                    {
                        steerMax = steerMin;
                    }

                    if((keys & 0x2000) != 0)
                    {
                        if(this.steerLimit != 1)
                        {
                            this.steerInput = 0;
                        }

                        this.steerLimit = 1;
                        this.steerInput -= 420000;

                        if(this.steerInput >> 16 < -steerMax)
                        {
                            this.steerInput = -steerMax << 16;
                        }

                        this.steerDir = abs(this.steerInput);
                        this.steerRight = 0;
                    } else if((keys & 0x4000) != 0)
                    {
                        if(this.steerLimit != 2)
                        {
                            this.steerInput = 0;
                        }

                        this.steerLimit = 2;
                        this.steerInput += 420000;

                        if(this.steerInput >> 16 > steerMax)
                        {
                            this.steerInput = steerMax << 16;
                        }

                        this.steerDir = abs(this.steerInput);
                        this.steerRight = 1;
                    } else if(this.steerInput != 0)
                    {
                        if(this.steerInput < 0)
                        {
                            this.steerInput += this.steerDir >> 3;

                            if(this.steerInput >> 16 > 0)
                            {
                                this.steerInput = 0;
                            }
                        } else {
                            this.steerInput -= this.steerDir >> 3;

                            if(this.steerInput >> 16 < 0)
                            {
                                this.steerInput = 0;
                            }
                        }
                    }

                    int steerAmount;

                    if(abs(this.steerAngle >> 16) < 10)
                    {
                        steerAmount = (this.steerInput << 1) + this.steerInput;
                    } else {
                        steerAmount = this.steerInput << 1;
                    }

                    this.carPositions[0].originX += (steerAmount >> 16) * this.carSpeed[0] >> 8;

                    if((keys & 0x10000) != 0)
                    {
                        if(this.carBraking[0] == 0)
                        {
                            this.brakeStartTime = this.elapsedTime;
                        }

                        this.carBraking[0] = 1;
                        this.carSpeed[0] -= 48000;

                        if(this.carSpeed[0] >> 16 < 0)
                        {
                            this.carSpeed[0] = 0;
                        }

                        if(this.lastRank == -1)
                        {
                            if(this.carSpeed[0] >> 14 > 120)
                            {
                                this.initEffect(0, 40000, 190000, 91000, 600);
                            } else if(this.carSpeed[0] >> 14 > 60)
                            {
                                this.initEffect(0, 40000, 160000, 61000, 400);
                            } else if(this.carSpeed[0] >> 14 > 30)
                            {
                                this.initEffect(0, 40000, 120000, 61000, 200);
                            }
                        }
                    } else {
                        if((GameScreen2.flagArray[0] == 2 || GameScreen2.flagArray[0] == 4) && this.boostHold != 0 && this.musicCue[4] == 0 && this.elapsedTime - this.lastHoldTime > 400L)
                        {
                            this.boostHold = 0;
                        }

                        if(this.lastRank != -1)
                        {
                            if(this.musicCue[this.lastRank] == 0)
                            {
                                this.lastRank = -1;
                            }

                            this.boostHold = 1;
                            this.lastHoldTime = this.elapsedTime;
                        }

                        this.carBraking[0] = 0;
                        int accel;

                        if((accel = (this.maxSpeed[0] - (this.carSpeed[0] >> 14) << 16) / this.maxSpeed[0]) < 12000)
                        {
                            accel = 12000;
                        }

                        this.carSpeed[0] = (int)(this.carSpeed[0] + ((this.engineForce[0] * accel >> 16) * 1000 * this.frameDelta >> 16));

                        if(this.carSpeed[0] >> 14 > this.maxSpeed[0])
                        {
                            this.carSpeed[0] = this.maxSpeed[0] << 14;
                        }
                    }

                    // Braking while steering starts a drift.
                    if(this.carBraking[0] != 0 && this.driftState == 0 && abs(this.steerInput >> 16) >= 1 && this.elapsedTime - this.brakeStartTime > 0L && this.carSpeed[0] >> 14 > 55)
                    {
                        this.driftState = 1;
                        this.driftStep = 0;
                        this.carBraking[0] = 0;
                        // driftStepLimit bounds the drift angle by speed; for example 120 units gives
                        // 30 / 6 = 5.
                        this.driftStepLimit = (byte)((this.carSpeed[0] >> 16) / 6);
                        this.steerAngleHold = abs(this.steerAngle >> 16) * 95536;
                        this.driftStepDistance = this.carDistance[0];
                        this.driftLeft = 1;

                        if(this.steerRight != 0)
                        {
                            this.driftLeft = 0;
                            this.steerAngleHold = -this.steerAngleHold;
                        }

                        this.boostHold = 0;

                        if(this.carSpeed[0] >> 14 > 130)
                        {
                            if(GameScreen2.rainCourse == 0)
                            {
                                this.initEffect(0, 40000, 160000, 61000, -1);
                            } else {
                                this.initEffect(0, 40000, 160000, 61000, -1);
                            }
                        } else if(this.carSpeed[0] >> 14 > 90)
                        {
                            if(GameScreen2.rainCourse == 0 && GameScreen2.flagArray[0] != 0)
                            {
                                this.initEffect(0, 40000, 160000, 61000, -1);
                            } else {
                                this.initEffect(0, 40000, 160000, 61000, -1);
                            }
                        } else if(this.carSpeed[0] >> 14 > 5)
                        {
                            if(GameScreen2.rainCourse == 0)
                            {
                                byte playerCar = GameScreen2.flagArray[0];
                            }

                            this.initEffect(0, 40000, 160000, 61000, -1);
                        }
                    }
                }

                if(!this.turboReady && this.driftState > 0)
                {
                    this.pointRate = 3;

                    if(this.carSpeed[0] >> 14 > 160)
                    {
                        this.pointRate += 8;
                    } else if(this.carSpeed[0] >> 14 > 140)
                    {
                        this.pointRate += 4;
                    } else if(this.carSpeed[0] >> 14 > 120)
                    {
                        this.pointRate += 2;
                    } else if(this.carSpeed[0] >> 14 > 100)
                    {
                        this.pointRate++;
                    }
                }

                if(this.bonusTimer > 0)
                {
                    this.bonusTimer--;
                }

                this.prevPending = this.pendingPoints;

                if(this.turboReady && this.driftState > 0 && this.raceTime > 200)
                {
                    this.pendingPoints += this.pointRate;
                    this.bonusTimer = 15;
                    this.comboCount++;
                } else {
                    this.comboCount = 0;
                }

                if(this.comboCount > 10)
                {
                    this.pendingPoints += 5;
                }

                // Points are banked 15 ticks after the last drift tick, and the popup shows them
                // for 10 ticks. In mode 3 against missionKind 1 they also buy time: 200 points
                // give (200 << 10) / 50 = 4096.
                if(this.bonusTimer == 0 && this.pendingPoints > 0)
                {
                    this.lapBonus = 10;
                    this.lapBonusShown = this.pendingPoints;
                    this.resultPoints += this.pendingPoints;

                    if(GameScreen2.gameMode == 3 && this.missionKind == 1)
                    {
                        int extraTime = (this.pendingPoints << 10) / 50;
                        this.timeLeft += extraTime;

                        if(this.timeLeft / 1000 > 99)
                        {
                            this.timeLeft = 101376;
                        }
                    }

                    this.pendingPoints = 0;
                    this.comboCount = 0;
                }

                if(this.penaltyTimer > 0)
                {
                    this.penaltyTimer--;
                }

                // A wall hit halves the unbanked points and breaks the streak, at most once every
                // 10 ticks.
                if(this.wreckFlag && this.penaltyTimer <= 0)
                {
                    this.pendingPoints >>= 1;
                    this.penaltyTimer = 10;

                    if(this.pendingPoints < 0)
                    {
                        this.pendingPoints = 0;
                    }

                    this.comboCount = 0;
                }

                this.wreckFlag = false;

                if(this.lapBonus > 0)
                {
                    this.lapBonus--;

                    if(this.lapBonus == 0)
                    {
                        this.lapBonusShown = 0;
                    }
                }

                this.turboReady = this.driftState > 0;
            }

            int passed = (int)(this.elapsedTime - this.lastTickTime);
            this.lastTickTime = this.elapsedTime;

            if(passed > 900)
            {
                passed = 0;
            }

            this.startTimer += passed;

            if(GameScreen2.raceResult == 0)
            {
                this.raceTime += passed;

                if(this.timeLeft != -1)
                {
                    this.timeLeft -= passed;

                    if(this.timeLeft >> 10 <= 0)
                    {
                        this.timeLeft = 0;
                        GameScreen2.raceResult = 1;
                        GameScreen2.setSideIcons(-1, 3);
                        this.carSpeed[1] = 0;
                        this.carSpeed[0] = 0;
                        this.sceneKind = 2;
                        this.menuHold = 0;
                        this.resultKind = 1;
                        SoundManager.stopSoundOnce(this.soundId, false);
                        this.soundId = -1;
                        this.soundMenuId = 7;
                        SoundManager.playOrRestart(this.soundMenuId, 1);
                    }
                }
            }

            if(this.sceneKind == 1 && this.raceTime > 1500)
            {
                this.sceneKind = 0;
            }

            this.stepTrack(0);
            this.updatePhysics();
            this.updateEffects();

            if(this.arrowSignal != 0 && this.arrowDelay++ > 1)
            {
                this.arrowFrame++;

                if(this.arrowFrame > (this.arrowSignal & 0xf) + 1)
                {
                    this.arrowFrame = 0;
                }

                this.arrowDelay = 0;
            }
            break;
        }
        case 4:
            if(KeyInput.isPressed(262144))
            {
                GameScreen2.finishText();
                break;
            }

            if((GameScreen2.textState & 0xf) != 0)
            {
                if(this.soundState == 0)
                {
                    SoundManager.playOrRestart(this.soundId, 0);
                    this.soundState = 1;
                }
                break;
            }

            stateCode = 5;
            this.menuCursor = 1;
            SoundManager.stopSoundOnce(this.soundId, false);
            SoundManager.stopSoundOnce(this.soundMenuId, false);
            this.soundId = -1;
            this.soundMenuId = -1;
            break;
        case 5:
            if(this.resultKind != 1 && this.resultKind != 7)
            {
                int[] records = null;

                switch(GameScreen2.raceMode)
                {
                case 0:
                    records = GameScreen2.storyRecords[GameScreen2.chosenEntry];
                    break;
                case 1:
                    records = GameScreen2.timeAttackRecords[GameScreen2.chosenEntry * 6 + GameScreen2.playerCarId];
                    break;
                default:
                    break;
                }

                if(records != null)
                {
                    int[] merged = { records[0], records[1], records[2], records[3], records[4], records[5], records[6], records[7], records[8], records[9], this.raceTime, this.resultPoints };

                    for(int n = 4; n >= 0; --n)
                    {
                        int upper = n << 1;
                        int lower = n + 1 << 1;

                        if(merged[lower] < merged[upper] || merged[upper] == 0)
                        {
                            int swap = merged[upper];
                            merged[upper] = merged[lower];
                            merged[lower] = swap;
                            upper++;
                            lower++;
                            int swapPoints = merged[upper];
                            merged[upper] = merged[lower];
                            merged[lower] = swapPoints;
                        }
                    }

                    for(int n = 0; n < 5; ++n)
                    {
                        int index = n * 2;
                        records[index] = merged[n << 1];
                        records[index + 1] = merged[(n << 1) + 1];
                    }
                }

                switch(GameScreen2.raceMode)
                {
                case 2:
                {
                    int rank = this.rankEarned + this.rankBonus + 1;

                    if(GameScreen2.trainingRanks[GameScreen2.raceEntry] != 0 && GameScreen2.trainingRanks[GameScreen2.raceEntry] >= rank)
                    {
                        break;
                    }

                    GameScreen2.trainingRanks[GameScreen2.raceEntry] = (byte)rank;
                    break;
                }
                case 3:
                {
                    int rank = this.rankEarned + this.rankBonus + 1;

                    if(GameScreen2.missionRecords[GameScreen2.chosenEntry] != 0 && (GameScreen2.missionRecords[GameScreen2.chosenEntry] & 0xffffff) >= this.resultPoints)
                    {
                        break;
                    }

                    GameScreen2.missionRecords[GameScreen2.chosenEntry] = this.resultPoints;
                    GameScreen2.missionRecords[GameScreen2.chosenEntry] |= rank << 24;
                    break;
                }
                case 4:
                    if(this.resultKind == 2)
                    {
                        GameScreen2.versusWins[GameScreen2.playerCarId] |= 1 << GameScreen2.rivalCarId * GameScreen2.fullCourses.length + GameScreen2.chosenEntry;
                    }
                    break;
                default:
                    break;
                }
            }

            if(GameScreen2.flagArray[1] >= 0)
            {
                if(this.resultKind == 2)
                {
                    GameScreen2.rivalLevels[GameScreen2.flagArray[1]]--;
                } else {
                    GameScreen2.rivalLevels[GameScreen2.flagArray[1]]++;
                }

                if(GameScreen2.rivalLevels[GameScreen2.flagArray[1]] < 0)
                {
                    GameScreen2.rivalLevels[GameScreen2.flagArray[1]] = 0;
                }

                if(GameScreen2.rivalLevels[GameScreen2.flagArray[1]] > 20)
                {
                    GameScreen2.rivalLevels[GameScreen2.flagArray[1]] = 20;
                }
            }

            GameScreen2.saveGameData();
            SaveStore.saveBytes("save.dat", 0, GameScreen2.saveData);
            GameScreen2.setSideIcons(-1, -1);
            stateCode = 30;
            this.menuCursor = 1;

            if(GameScreen2.raceMode == 0 && this.resultKind == 2)
            {
                if(GameScreen2.chosenEntry < 3)
                {
                    GameScreen2.chosenEntry++;
                } else if(GameScreen2.chosenEntry == 3)
                {
                    stateCode = 43;
                    break;
                }

                stateCode = 40;
                GameScreen2.setFade(2, 0, 700);
            }
            break;
        case 10:
        {
            this.pauseStep = 0;
            this.pauseCount = 0;

            if(KeyInput.isPressed(262144))
            {
                GameScreen2.finishText();
            }

            if((GameScreen2.textState & 0xf) != 0)
            {
                if(this.soundState == 0)
                {
                    SoundManager.playOrRestart(this.soundId, 0);
                    this.soundState = 1;
                }
                break;
            }

            // Story stages 0-3 whose trainingRanks entry (through storyTrainingRows) is still 0 offer
            // practice first, in state 31. Once practiceChosen is set, the offer is skipped.
            if(GameScreen2.raceMode == 0 && this.practiceChosen == 0 && GameScreen2.raceEntry < 4 && GameScreen2.trainingRanks[GameScreen2.storyTrainingRows[GameScreen2.raceEntry]] == 0)
            {
                this.menuCursor = 1;

                if(GameScreen2.raceEntry == 0)
                {
                    this.menuCursor = 0;
                }

                stateCode = 31;
                GameScreen2.setSideIcons(-1, -1);
                SoundManager.stopSoundOnce(this.soundId, true);
                this.soundId = -1;
                break;
            }

            SoundManager.stopSoundOnce(this.soundId, false);
            this.brakeStartTime = this.elapsedTime;
            this.lastTickTime = this.elapsedTime;
            this.resultPoints = 0;
            this.pendingPoints = 0;
            this.prevPending = 0;
            this.pointRate = 0;
            this.bonusTimer = 0;
            this.penaltyTimer = 0;
            this.comboCount = 0;
            this.turboReady = false;
            this.lapBonus = 0;
            this.lapBonusShown = 0;
            this.wreckFlag = false;
            this.sceneKind = 1;
            stateCode = 0;
            this.soundId = -1;
            this.soundMenuId = 5;
            SoundManager.playOrRestart(this.soundMenuId, 1);
            this.updatePhysics();
            break;
        }
        case 20:
            if(GameScreen2.getFadeState() == 0)
            {
                if(GameScreen2.introShown == 0)
                {
                    this.soundId = 2;
                    SoundManager.play(this.soundId, 0);
                    this.soundState = 0;

                    if(GameScreen2.raceMode == 0)
                    {
                        byte text = GameScreen2.storyTextIds[GameScreen2.raceEntry][0];
                        GameScreen2.startText(this.charData[text], 0, GameScreen2.viewHeight - (GameScreen2.lineHeight * GameScreen2.textBoxLines + 6) - 16, GameScreen2.columns, GameScreen2.textBoxLines, 0, 176, 0);
                    } else if(GameScreen2.raceMode == 2)
                    {
                        GameScreen2.startText(this.charData[20 + GameScreen2.raceEntry], 0, GameScreen2.viewHeight - (GameScreen2.lineHeight * GameScreen2.textBoxLines + 6) - 16, GameScreen2.columns, GameScreen2.textBoxLines, 0, 176, 0);
                    } else if(GameScreen2.raceMode == 3)
                    {
                        GameScreen2.startText(this.charData[33 + GameScreen2.raceEntry], 0, GameScreen2.viewHeight - (GameScreen2.lineHeight * GameScreen2.textBoxLines + 6) - 16, GameScreen2.columns, GameScreen2.textBoxLines, 0, 176, 0);
                    }

                    GameScreen2.setSideIcons(-1, 3);
                }

                GameScreen2.introShown = 1;
                stateCode = 10;
            }
            break;
        case 30:
            if(KeyInput.isPressed(65536))
            {
                if(this.menuCursor == 0)
                {
                    stateCode = 255;
                    break;
                }

                if(GameScreen2.raceMode == 2 && this.practiceChosen == 1)
                {
                    stateCode = 255;
                    GameScreen2.raceMode = (byte)GameScreen2.gameMode;
                    GameScreen2.raceEntry = (byte)GameScreen2.chosenEntry;
                    GameScreen2.flagArray[1] = (byte)GameScreen2.rivalCarId;
                    this.playerCount = 2;
                    GameScreen2.portraitSlot = 10;
                    break;
                }

                stateCode = 40;
                GameScreen2.setFade(2, 0, 700);
                break;
            }

            if(!KeyInput.isPressed(4096) && !KeyInput.isPressed(32768))
            {
                break;
            }

            this.menuCursor ^= 1;
            break;
        case 31:
            if(KeyInput.isPressed(65536))
            {
                this.practiceChosen = 1;

                if(this.menuCursor == 0)
                {
                    stateCode = 255;
                    GameScreen2.raceEntry = GameScreen2.storyTrainingRows[GameScreen2.chosenEntry];
                    GameScreen2.raceMode = 2;
                    GameScreen2.flagArray[1] = -1;
                    this.playerCount = 1;
                    GameScreen2.introShown = 0;
                    GameScreen2.portraitSlot = -1;
                    break;
                }

                stateCode = 10;
                SoundManager.stopSoundOnce(this.soundId, false);
                break;
            }

            if(!KeyInput.isPressed(4096) && !KeyInput.isPressed(32768))
            {
                break;
            }

            this.menuCursor ^= 1;
            break;
        case 40:
        case 41:
            if(GameScreen2.getFadeState() == 3)
            {
                SoundManager.stopSoundOnce(this.soundId, false);
                SoundManager.stopSoundOnce(this.soundMenuId, false);
                this.soundId = -1;
                this.soundMenuId = -1;
                GameScreen2.finishText();

                if(stateCode == 41)
                {
                    GameScreen2.nextScreen = 0;
                    GameScreen2.activeScreen = 255;
                } else {
                    GameScreen2.nextScreen = 1;
                    GameScreen2.screenResult = 2;
                }

                SaveStore.saveBytes("save.dat", 0, GameScreen2.saveData);
            }
            break;
        case 42:
            if(KeyInput.isPressed(65536))
            {
                if(this.menuCursor == 0)
                {
                    GameScreen2.hudRedraw = 1;

                    // The first continue sets continueBoost and adds 30 top speed, 5 engine and 5 brake;
                    // while continueBoost stays 1, the load in state 255 applies the same upgrade again.
                    // Every continue adds 50 << 10 to the time.
                    if(GameScreen2.continueBoost == 0)
                    {
                        GameScreen2.continueBoost = 1;
                        this.maxSpeed[0] += 30;
                        this.engineForce[0] += 5;
                        this.brakeForce[0] += 5;
                    }

                    GameScreen2.slotIds[10] = 0;
                    this.countdown = -1;
                    this.sceneKind = 0;
                    GameScreen2.raceResult = 0;
                    this.carBraking[0] = 1;
                    this.carBraking[1] = 1;
                    GameScreen2.slotIds[20] = 0;
                    this.pauseStep = 0;
                    this.pauseCount = 0;
                    this.brakeStartTime = this.elapsedTime;
                    this.lastTickTime = this.elapsedTime;
                    this.pendingPoints = 0;
                    this.prevPending = 0;
                    this.pointRate = 0;
                    this.bonusTimer = 0;
                    this.penaltyTimer = 0;
                    this.comboCount = 0;
                    this.turboReady = false;
                    this.lapBonus = 0;
                    this.lapBonusShown = 0;
                    this.timeLeft += 50 << 10;
                    this.carSpeed[0] = 0;
                    this.carSpeed[1] = 0;
                    this.lastSpeedBar = 0;
                    this.carDistance[1] = this.carDistance[0];
                    this.rivalViewFrames = 0;
                    this.rivalView = 0;
                    this.carPositions[1].index = this.carPositions[0].index;
                    this.carPositions[0].originX = -2621440;
                    this.carPositions[1].originX = 2621440;
                    this.carBraking[0] = 0;
                    this.carBraking[1] = 0;
                    this.brakeHeld = 0;
                    this.initEffect(0, 40000, 160000, 61000, -1);
                    this.initEffect(1, 40000, 160000, 61000, -1);
                    this.carSpeed[0] = 0;
                    this.updatePhysics();
                    this.sceneKind = 1;
                    stateCode = 0;
                    break;
                }

                if(GameScreen2.raceMode == 0)
                {
                    this.soundId = 2;
                    SoundManager.play(this.soundId, 0);
                    this.soundState = 0;
                    byte text = GameScreen2.storyTextIds[GameScreen2.raceEntry][3];
                    GameScreen2.startText(this.charData[text], 0, GameScreen2.viewHeight - (GameScreen2.lineHeight * GameScreen2.textBoxLines + 6) - 16, GameScreen2.columns, GameScreen2.textBoxLines, 0, 176, 0);
                    stateCode = 4;
                    GameScreen2.setSideIcons(-1, 3);
                    break;
                }

                stateCode = 30;
                this.menuCursor = 1;
                break;
            }

            if(!KeyInput.isPressed(4096) && !KeyInput.isPressed(32768))
            {
                break;
            }

            this.menuCursor ^= 1;
            break;
        case 43:
            GameScreen2.introShown = 0;
            GameScreen2.chosenEntry = 4;
            stateCode = 255;
            GameScreen2.raceSection = GameScreen2.stageInfo[GameScreen2.chosenEntry][0];
            GameScreen2.rivalCarId = GameScreen2.stageInfo[GameScreen2.chosenEntry][2];
            GameScreen2.raceEntry = (byte)GameScreen2.chosenEntry;
            GameScreen2.flagArray[1] = (byte)GameScreen2.rivalCarId;
            GameScreen2.images[8] = GameScreen2.loadImage("/car" + GameScreen2.flagArray[1] + ".png");

            if(GameScreen2.flagArray[1] >= 0)
            {
                GameScreen2.images[29] = GameScreen2.loadImage("/car" + GameScreen2.flagArray[1] + "_180.png");
                GameScreen2.images[30] = GameScreen2.loadImage("/car" + GameScreen2.flagArray[1] + "_120.png");
            }

            GameScreen2.flagArray[1] = 6;
            break;
        case 255:
        {
            this.soundId = -1;
            paused = false;
            GameScreen2.setLoadProgress(65, 100);
            GameScreen2.sleepMs(10);
            int particle = 0;

            for(int n = this.particles.length - 1; n >= 0; --n)
            {
                this.particles[particle] = new IntTriple(this);
                this.particles[particle].third = 1;
                this.particles[particle].first = GameScreen2.randomInt(GameScreen2.viewWidth);
                this.particles[particle].second = GameScreen2.randomInt(GameScreen2.viewHeight);
                particle++;
            }

            this.effectActive[0] = 0;
            this.effectActive[1] = 0;
            this.stallTime = 0;
            this.lastBoostTime = 0L;
            this.carFrame = 0;
            this.pendingCrash = 0;
            this.brakeHeld = 0;
            this.finishDelta = 0;
            this.trackHalfWidth = 79;

            if(GameScreen2.smallScreen != 0)
            {
                this.trackHalfWidth = 85;
            }

            this.rivalProgress[0] = 0;
            this.rivalProgress[1] = 0;
            this.resetRaceData();
            this.loadTrack();
            this.hudHeight = GameScreen2.viewHeight / 6;

            if(this.hudHeight > 40)
            {
                this.hudHeight = 40;
            }

            GameScreen2.setFade(0, 0, 700);
            this.overtakeState = 0;
            this.driftFrame = -1;
            this.lastRank = -1;
            this.wallTouches = 0;
            this.rivalViewFrames = 0;
            this.rivalView = 0;
            this.carDistance[0] = 0L;
            this.carDistance[1] = 0L;
            this.crashAnim[0] = 0;
            this.crashAnimTime[0] = 0L;
            this.crashAnim[1] = 0;
            this.crashAnimTime[1] = 0L;
            this.crashed[0] = 0;
            this.crashed[1] = 0;

            if(GameScreen2.images[6] != null)
            {
                this.skyHeight = GameScreen2.images[6].getHeight();
                this.skyWidth = GameScreen2.images[6].getWidth();
            }

            GameScreen2.hudRedraw = 1;
            this.bonusDisplay = 0;
            this.carSpeed[0] = 0;
            this.carSpeed[1] = 0;
            this.lastSpeedBar = 0;
            this.gateDistances[0] = -1L;
            this.gateDistances[1] = -1L;
            this.gateIndex = 0;
            this.offRoadMode = 0;
            short[] playerTopSpeeds = { (short)(GameScreen2.paramBytes[0] & 0xff), (short)(GameScreen2.paramBytes[1] & 0xff), (short)(GameScreen2.paramBytes[2] & 0xff),
                    (short)(GameScreen2.paramBytes[3] & 0xff), (short)(GameScreen2.paramBytes[4] & 0xff), (short)(GameScreen2.paramBytes[5] & 0xff),
                    (short)(GameScreen2.paramBytes[6] & 0xff) };
            byte[] playerEngines = { GameScreen2.paramBytes[20], GameScreen2.paramBytes[21], GameScreen2.paramBytes[22], GameScreen2.paramBytes[23], GameScreen2.paramBytes[24], GameScreen2.paramBytes[25], GameScreen2.paramBytes[26] };
            byte[] playerBrakes = { GameScreen2.paramBytes[40], GameScreen2.paramBytes[41], GameScreen2.paramBytes[42], GameScreen2.paramBytes[43], GameScreen2.paramBytes[44], GameScreen2.paramBytes[45], GameScreen2.paramBytes[46] };
            short[] rivalTopSpeeds = { (short)(GameScreen2.paramBytes[10] & 0xff), (short)(GameScreen2.paramBytes[11] & 0xff), (short)(GameScreen2.paramBytes[12] & 0xff),
                    (short)(GameScreen2.paramBytes[13] & 0xff), (short)(GameScreen2.paramBytes[14] & 0xff), (short)(GameScreen2.paramBytes[15] & 0xff),
                    (short)(GameScreen2.paramBytes[16] & 0xff) };
            byte[] rivalEngines = { GameScreen2.paramBytes[30], GameScreen2.paramBytes[31], GameScreen2.paramBytes[32], GameScreen2.paramBytes[33], GameScreen2.paramBytes[34], GameScreen2.paramBytes[35], GameScreen2.paramBytes[36] };
            byte[] rivalBrakes = { GameScreen2.paramBytes[50], GameScreen2.paramBytes[51], GameScreen2.paramBytes[52], GameScreen2.paramBytes[53], GameScreen2.paramBytes[54], GameScreen2.paramBytes[55], GameScreen2.paramBytes[56] };
            int[] grips = { 216608, 216608, 176608, 216608, 216608, 216608, 186608 };

            for(int n = 0; n < this.rivalBehaviours.length; ++n)
            {
                this.rivalBehaviours[n] = (byte)GameScreen2.paramBytes[n + 60];
            }

            this.maxSpeed[0] = playerTopSpeeds[GameScreen2.flagArray[0]];
            this.engineForce[0] = playerEngines[GameScreen2.flagArray[0]];
            this.brakeForce[0] = playerBrakes[GameScreen2.flagArray[0]];
            this.gripLimit[0] = grips[GameScreen2.flagArray[0]];

            if(GameScreen2.continueBoost == 1)
            {
                this.maxSpeed[0] += 30;
                this.engineForce[0] += 5;
                this.brakeForce[0] += 5;
            }

            if(this.playerCount == 2)
            {
                this.maxSpeed[1] = rivalTopSpeeds[GameScreen2.flagArray[1]];
                this.engineForce[1] = rivalEngines[GameScreen2.flagArray[1]];
                this.brakeForce[1] = rivalBrakes[GameScreen2.flagArray[1]];
                this.rivalLevel = (GameScreen2.rivalLevels[GameScreen2.flagArray[1]] & 0xff) + 1;

                if(this.rivalLevel > 0)
                {
                    this.engineForce[1] -= rivalEngines[GameScreen2.flagArray[1]] * this.rivalLevel / 20;

                    if(this.engineForce[1] < 10)
                    {
                        this.engineForce[1] = 10;
                    }
                }
            } else {
                this.maxSpeed[1] = rivalTopSpeeds[0];
                this.engineForce[1] = rivalEngines[0];
                this.brakeForce[1] = rivalBrakes[0];
            }

            if(GameScreen2.rainCourse != 0)
            {
                this.brakeForce[0] = (byte)(this.brakeForce[0] * 40000 >> 16);
            }

            if(GameScreen2.raceMode == 2)
            {
                this.timeLeft = -1;
            } else {
                this.timeLeft = GameScreen2.raceSections[GameScreen2.raceSection][4] << 10;
            }

            this.lastTimeLeft = 0;
            this.raceTime = 0;
            this.lastRaceTime = 0;
            this.postPositions = null;
            this.postSprites = null;
            this.postPositions = new Position[12];
            this.postSprites = new IntTriple[12];

            for(int n = 0; n < 12; ++n)
            {
                this.postSprites[n] = new IntTriple(this);
            }

            for(int n = 0; n < 6; ++n)
            {
                this.postPositions[n] = new Position(this, -120, 60, 290 - n * 48 << 16);
                this.postPositions[n + 6] = new Position(this, 120, 60, 290 - n * 48 << 16);
            }

            this.roadMarks = new int[30][2];
            Position[] markPositions = new Position[30];
            IntTriple[] markSprites = new IntTriple[30];

            for(int n = 0; n < 30; ++n)
            {
                markSprites[n] = new IntTriple(this);
            }

            for(int n = 0; n < 30; ++n)
            {
                markPositions[n] = new Position(this, -120, 60, 290 - n * 9 << 17);
                markSprites[n] = this.project(markPositions[n]);
                int markHeight = 11 * markSprites[n].third >> 16;
                this.roadMarks[n][0] = markSprites[n].second;
                this.roadMarks[n][1] = markHeight;
            }

            this.spriteCursor = 0;
            this.signPositions = null;
            this.signSprites = null;
            this.signPositions = new Position[4];
            this.signSprites = new IntTriple[4];

            for(int n = 0; n < 4; ++n)
            {
                this.signSprites[n] = new IntTriple(this);
            }

            for(int n = 0; n < 4; ++n)
            {
                this.signKinds[n] = -1;
                this.signOrder[n] = -1;
            }

            this.sceneryPositions = null;
            this.scenerySprites = null;
            this.sceneryPositions = new Position[12];
            this.scenerySprites = new IntTriple[12];

            for(int n = 0; n < 6; ++n)
            {
                this.sceneryPositions[n] = new Position(this, -270, 60, 250 - n * 41 << 16);
                this.sceneryKinds[n] = this.leftKind;
                this.sceneryPositions[n + 6] = new Position(this, 220, 60, 250 - n * 41 << 16);
                this.sceneryKinds[n + 6] = (byte)(this.rightKind | 0x80);
            }

            this.frontIndex = 0;
            IntTriple horizon = this.project(this.postPositions[0]);
            this.horizonY = horizon.second;
            short bottomBar = GameScreen2.frameRects[1][17][3];
            this.roadHeight = GameScreen2.viewHeight - bottomBar - this.horizonY;
            this.lineCount = this.roadHeight / 2;

            if(this.roadHeight % 2 != 0)
            {
                this.lineCount++;
            }

            GameScreen2.setLoadProgress(68, 100);
            this.lineWidths = null;
            this.lineOffsets = null;
            this.lineScales = null;
            this.lineSamples = null;
            this.lineShifts = null;
            this.lineFlags = null;
            this.lineWidths = new int[this.lineCount];
            this.lineOffsets = new int[this.lineCount];
            this.lineScales = new int[this.lineCount];
            this.lineSamples = new int[this.lineCount];
            this.lineShifts = new int[this.lineCount];
            this.lineFlags = new int[this.lineCount];
            this.steerAngle = 0;
            this.skyOffset = 0;
            int scale = 65536;
            int scaleStep = 8500;
            int scaleDecay = 850 * (1179648 / this.lineCount) >> 16;

            for(int line = 0; line < this.lineCount; ++line)
            {
                this.lineSamples[line] = 0;
                this.lineFlags[line] = 0;
                this.lineScales[line] = scale;
                scale -= scaleStep;
                scaleStep -= scaleDecay;
            }

            Position probe = new Position(this, this.postPositions[0].originX, this.postPositions[0].originY - 30, this.postPositions[0].index);
            int filled = 0;
            int lastOffset = 255;

            while(filled < this.lineCount)
            {
                IntTriple projected;
                int offset;

                if((offset = (projected = this.project(probe)).second - horizon.second) - lastOffset > 2)
                {
                    offset = offset / 2 << 1;
                }

                if(lastOffset != offset && offset % 2 == 0)
                {
                    lastOffset = offset;
                    this.lineWidths[filled] = 110 * projected.third >> 16;
                    this.lineOffsets[filled] = GameScreen2.viewWidth - this.lineWidths[filled] >> 1;
                    filled++;
                }

                probe.index -= 65536;
            }

            this.steerInput = 0;
            this.steerDir = 0;
            this.steerLimit = -1;
            this.driftState = 0;
            this.boostHold = 0;
            this.driftFrame = -1;
            this.carPositions[0] = new Position(this, -2228224, 60, 9830400);
            this.carPositions[1] = new Position(this, 2228224, 60, 9830400);
            int margin = 0;

            if(GameScreen2.viewWidth == 128)
            {
                margin = 4;

                if(GameScreen2.viewHeight == 128)
                {
                    margin += 4;
                }
            }

            // Move the cars forward until they sit at the bottom of the road view.
            while(true)
            {
                IntTriple placed;

                if((placed = this.projectScaled(this.carPositions[0])).second > GameScreen2.viewHeight - this.hudHeight - GameScreen2.viewHeight / 10 - margin)
                {
                    this.carPositions[1].index = this.carPositions[0].index;
                    this.startOffset = this.carPositions[0].index;
                    this.carSpeed[0] = 1310720;
                    this.carSpeed[1] = 1310720;
                    this.updatePhysics();
                    this.carDistance[0] = 0L;
                    this.carDistance[1] = 0L;
                    this.carSpeed[0] = 0;
                    this.carSpeed[1] = 0;
                    this.stepTrack(1);

                    for(int n = 0; n < 6; ++n)
                    {
                        this.sceneryPositions[n] = new Position(this, -270, 60, 250 - n * 41 << 16);
                        this.sceneryKinds[n] = this.leftKind;

                        if(this.pendingSide == 1)
                        {
                            this.pendingSide = 0;
                        }

                        this.sceneryPositions[n + 6] = new Position(this, 220, 60, 250 - n * 41 << 16);
                        this.sceneryKinds[n + 6] = (byte)(this.rightKind | 0x80);

                        if(this.pendingSide == 2)
                        {
                            this.pendingSide = 0;
                        }
                    }

                    this.frontIndex = 0;
                    this.updatePhysics();

                    if(GameScreen2.raceMode != 0 && GameScreen2.raceMode != 2 && GameScreen2.raceMode != 3)
                    {
                        stateCode = 10;
                    } else {
                        stateCode = 20;
                    }

                    GameScreen2.slotIds[10] = 0;
                    this.countdown = 0;
                    this.sceneKind = 0;
                    GameScreen2.raceResult = 0;
                    this.carBraking[0] = 1;
                    this.carBraking[1] = 1;
                    GameScreen2.slotIds[20] = 0;
                    GameScreen2.setLoadProgress(70, 100);
                    this.resultKind = 0;
                    this.startSegment = -1;
                    this.goalSegment = -1;
                    this.passedSegments = 0;
                    this.carDistance[1] = 0L;
                    this.carDistance[0] = 0L;
                    int course = GameScreen2.raceSection;

                    if(GameScreen2.gameMode == 0 && GameScreen2.raceMode == 2)
                    {
                        course = GameScreen2.trainingStages[GameScreen2.storyTrainingRows[GameScreen2.chosenEntry]][0];
                    }

                    this.startSegment = (byte)GameScreen2.raceSections[course][2];
                    this.goalSegment = (byte)GameScreen2.raceSections[course][3];
                    this.countdown = -1;

                    // Maps the segment numbers from raceSections to track rows; rows of type 4 are
                    // not counted. A number that is never reached keeps its default: row 0 for the
                    // start and trackTypes.length for the goal.
                    try
                    {
                        this.startMark = 0;
                        this.goalMark = this.trackTypes.length;
                        byte startAt = this.startSegment;
                        byte goalAt = this.goalSegment;
                        int segment = 0;

                        for(int row = 0; row < this.trackCount; ++row)
                        {
                            if(this.trackTypes[row] != 4)
                            {
                                if(segment == startAt)
                                {
                                    this.startMark = row;
                                }

                                if(segment == goalAt)
                                {
                                    this.goalMark = row;
                                }

                                segment++;
                            }
                        }
                    } catch(Exception ignored)
                    {
                    }

                    int progress = 75;
                    GameScreen2.setLoadProgress(75, 100);
                    progress++;

                    // Skip forward to the starting segment of the course.
                    if(this.startSegment > 0)
                    {
                        byte seen = this.passedSegments;
                        this.frameDelta = 55453L;

                        while(this.passedSegments != this.startSegment)
                        {
                            this.carSpeed[0] = 2457600;
                            this.stepTrack(0);
                            this.advanceScenery();
                            this.carDistance[0] += this.carSpeed[0] * this.frameDelta >> 16;

                            if(this.passedSegments != seen)
                            {
                                seen = this.passedSegments;
                                GameScreen2.setLoadProgress(progress, 100);
                                progress++;
                            }
                        }

                        this.carSpeed[0] = 0;
                        this.carSpeed[1] = 0;
                        this.lastSpeedBar = 0;
                        this.carDistance[1] = this.carDistance[0];
                        this.carPositions[1].index = this.carPositions[0].index;
                        this.carPositions[0].originX = -2621440;
                        this.carPositions[1].originX = 2621440;
                        this.carBraking[0] = 0;
                        this.carBraking[1] = 0;
                        this.brakeHeld = 0;
                        this.initEffect(0, 40000, 160000, 61000, -1);
                        this.initEffect(1, 40000, 160000, 61000, -1);
                    }

                    this.carSpeed[0] = 0;
                    this.updatePhysics();
                    GameScreen2.setLoadProgress(100, 100);
                    return 0;
                }

                this.carPositions[0].index -= 65536;
            }
        }
        default:
            break;
        }

        return 0;
    }

    // Renders the current screen into the provided graphics.
    public final void draw(Graphics graphics)
    {
        if((stateCode & 0xf0) == 240)
        {
            return;
        }

        int lineY = this.horizonY + GameScreen2.sceneOffsetY;

        if(stateCode == 30)
        {
            GameScreen2.drawSkyGradient(graphics, 0, 0, GameScreen2.viewWidth, GameScreen2.viewHeight, 2097279);
            String[] options = GameScreen2.raceOverPrompt;
            String[] titles = GameScreen2.yesNoLabels;
            GameScreen2.animTick++;
            GameScreen2.drawOptionMenu(graphics, options, titles, this.menuCursor, true);
            return;
        }

        if(stateCode == 31)
        {
            GameScreen2.drawSkyGradient(graphics, 0, 0, GameScreen2.viewWidth, GameScreen2.viewHeight, 2097279);
            String[] options;
            String[] titles;

            if(GameScreen2.raceEntry == 0)
            {
                options = GameScreen2.firstRacePrompt;
                titles = GameScreen2.practiceLabels;
                this.menuCursor = 0;
            } else {
                options = GameScreen2.practicePrompt;
                titles = GameScreen2.yesNoLabels;
            }

            GameScreen2.animTick++;
            GameScreen2.drawOptionMenu(graphics, options, titles, this.menuCursor, true);
            return;
        }

        this.drawHud(graphics, 0, GameScreen2.hudRedraw);
        this.drawProgressBar(graphics);
        graphics.setClip(0, this.hudHeight, GameScreen2.viewWidth, GameScreen2.viewHeight - (this.hudHeight + GameScreen2.frameRects[1][17][3] + 1));
        GameScreen2.fillScreen(graphics);

        if(GameScreen2.images[6] != null)
        {
            int skyBottom = this.horizonY + GameScreen2.sceneOffsetY - 6;
            int top = this.hudHeight;
            int visible;

            if((visible = skyBottom - this.hudHeight) > this.skyHeight)
            {
                visible = this.skyHeight;
            }

            int srcY = this.skyHeight - visible;
            int scroll = this.skyOffset >> 16;
            int firstWidth;

            if((firstWidth = this.skyWidth - scroll) > GameScreen2.viewWidth)
            {
                firstWidth = GameScreen2.viewWidth;
            }

            if(firstWidth > 0 && visible > 0)
            {
                GameScreen2.drawImageRegion(graphics, GameScreen2.images[6], 0, top, scroll, srcY, firstWidth, visible, 0);
            }

            if(scroll > 0 && visible > 0 && GameScreen2.viewWidth + scroll >= this.skyWidth)
            {
                GameScreen2.drawImageRegion(graphics, GameScreen2.images[6], firstWidth, top, 0, srcY, scroll, visible, 0);
            }
        }

        this.drawScenery(graphics, 0);
        this.drawScenery(graphics, 6);

        if(GameScreen2.menuActive == 0 && stateCode == 1)
        {
            // stripeScroll drives the stripe bands below and cycles over 20 units.
            this.stripeScroll += this.carSpeed[0] >> 2;

            if(this.stripeScroll >> 16 > 20)
            {
                this.stripeScroll = 0;
            }
        }

        int[][] stripes = new int[14][2];
        int roadTop = lineY;
        graphics.setColor(65280);
        graphics.setColor(8355711);

        for(int n = stripes.length - 1; n >= 0; --n)
        {
            int top = 4587520 / (332 - n * 20 - (this.stripeScroll >> 16)) * 120 >> 16;
            int height = (4587520 / (332 - n * 20 - 10 - (this.stripeScroll >> 16)) * 120 >> 16) - top + 1;
            stripes[n][0] = top + (GameScreen2.viewHeight >> 2) + GameScreen2.sceneOffsetY;
            stripes[n][1] = stripes[n][0] + height;
        }

        int line = 0;
        int[][] edges = new int[this.lineCount][2];

        for(int row = this.lineCount - 1; row >= 0; --row)
        {
            graphics.setColor(4144959);

            for(int n = stripes.length - 1; n >= 0; --n)
            {
                if(stripes[n][0] < lineY && stripes[n][1] > lineY + 2)
                {
                    graphics.setColor(5197647);
                    break;
                }
            }

            byte lineKind = 0;

            if(this.warnTimer != 0 && this.warnKind != 0)
            {
                lineKind = this.warnKind;
            }

            drawRoadLine(graphics, this.lineOffsets[line] + this.cameraShift + this.lineShifts[line], lineY, this.lineWidths[line], 2, lineKind);
            edges[row][0] = this.lineOffsets[line] + this.lineShifts[line] + this.cameraShift;
            edges[row][1] = edges[row][0] + this.lineWidths[line];
            lineY += 2;
            line++;
        }

        int quarter = lineY - roadTop >> 2;
        int nearLimit = roadTop + quarter;
        int midLimit = roadTop + (quarter << 1);
        int rank = 0;
        int remaining = 3;

        // Signs are drawn in signOrder order, farthest first.
        while(remaining >= 0)
        {
            byte slot;

            if((slot = this.signOrder[rank]) != -1 && this.signKinds[slot] != -1 && this.signVisible[slot] != 0)
            {
                if(this.signKinds[slot] >= 17)
                {
                    byte kind = this.signKinds[slot];
                    int poleWidth = 4 * this.signSprites[slot].third >> 16;
                    int span;
                    int bannerHeight = ((span = (GameScreen2.viewWidth >> 1) - (this.signSprites[slot].first - (poleWidth >> 1)) << 1) << 16) / 120 * 40 >> 16;
                    int poleHeight = (span << 16) / 120 * 66 >> 16;

                    if(this.goalState == 1 && span >= 250)
                    {
                        this.goalState++;
                    }

                    if(span >= 1000)
                    {
                        this.goalState = 0;
                    }

                    if(poleWidth > 0 && poleHeight > 0 && span > 0 && span < 350 && bannerHeight > 0)
                    {
                        if(this.goalState == 0 && kind != 17)
                        {
                            this.goalState = 1;
                        }

                        graphics.setColor(16777215);
                        fillRectSafe(graphics, this.signSprites[slot].first - (poleWidth >> 1), this.signSprites[slot].second - poleHeight + 30 + GameScreen2.sceneOffsetY, poleWidth, poleHeight);
                        graphics.setColor(16777215);
                        fillRectSafe(graphics, GameScreen2.viewWidth - this.signSprites[slot].first - (poleWidth >> 1), this.signSprites[slot].second - poleHeight + 30 + GameScreen2.sceneOffsetY, poleWidth, poleHeight);
                        int bannerRow = 0;

                        if(kind == 18)
                        {
                            bannerRow = 1;
                        }

                        if(kind == 19)
                        {
                            bannerRow = 2;
                        }

                        if(GameScreen2.images[27] != null)
                        {
                            int width = GameScreen2.images[27].getWidth();
                            int rowHeight = GameScreen2.images[27].getHeight() / 3;
                            int centerX = this.signSprites[slot].first - (poleWidth >> 1) + (span >> 1);
                            int centerY = this.signSprites[slot].second - poleHeight + 30 - (poleHeight >> 2) + (bannerHeight >> 1) + GameScreen2.sceneOffsetY;
                            int sideWidth;

                            if((sideWidth = span - width >> 1) > 0)
                            {
                                int leftX = this.signSprites[slot].first - (poleWidth >> 1);
                                int rightX = this.signSprites[slot].first - (poleWidth >> 1) + span;
                                int tiles = sideWidth >> 3;

                                if(sideWidth % 8 != 0)
                                {
                                    tiles++;
                                }

                                for(int n = 0; n < tiles; ++n)
                                {
                                    GameScreen2.drawImageRegion(graphics, GameScreen2.images[27], leftX + (n << 3), centerY - (rowHeight >> 1), 0, 0 + bannerRow * rowHeight, 8,
                                            rowHeight, 0);
                                }

                                for(int n = 0; n < tiles; ++n)
                                {
                                    GameScreen2.drawImageRegion(graphics, GameScreen2.images[27], rightX - (n << 3) - 8, centerY - (rowHeight >> 1), width - 8,
                                            0 + bannerRow * rowHeight, 8, rowHeight, 0);
                                }

                                GameScreen2.drawImageRegion(graphics, GameScreen2.images[27], centerX - (width >> 1), centerY - (rowHeight >> 1), 0, 0 + bannerRow * rowHeight, width,
                                        rowHeight, 0);
                            } else {
                                int srcX = 0;

                                if(span >= width >> 1)
                                {
                                    if(span < width)
                                    {
                                        srcX = width - span >> 1;
                                        width = span;
                                    }

                                    GameScreen2.drawImageRegion(graphics, GameScreen2.images[27], this.signSprites[slot].first - (poleWidth >> 1),
                                            this.signSprites[slot].second - poleHeight + 30 - (poleHeight >> 2) + GameScreen2.sceneOffsetY, srcX, 0 + bannerRow * rowHeight, width, rowHeight, 0);
                                }
                            }
                        }
                    }
                } else if(this.signKinds[slot] >= 8 && this.signKinds[slot] <= 11)
                {
                    int signWidth = 64 * this.signSprites[slot].third >> 16;
                    int signHeight = 32 * this.signSprites[slot].third >> 16;
                } else {
                    int signWidth = 32 * this.signSprites[slot].third >> 16;
                    int signHeight = 80 * this.signSprites[slot].third >> 16;

                    if(signWidth > 0 && signHeight > 0)
                    {
                        int rightSide = 0;

                        if(this.signSprites[slot].first - this.lineShifts[0] > GameScreen2.viewWidth >> 1)
                        {
                            rightSide = 1;
                        }

                        int kind;

                        if(this.signKinds[slot] >= 13)
                        {
                            kind = this.signKinds[slot];
                        } else {
                            kind = this.signKinds[slot] + (rightSide << 2);
                        }

                        int frame = kind;

                        if(kind == 13)
                        {
                            frame = 8;
                        }

                        int sprite = frame + 11;
                        int thickness;

                        if((thickness = (signWidth - 13) / 5) >= 4)
                        {
                            thickness = 4;
                        }

                        int top = this.signSprites[slot].second - (signHeight >> 1) - 10 + GameScreen2.sceneOffsetY;
                        int bottom = this.signSprites[slot].second - (signHeight >> 1) - 10 + GameScreen2.sceneOffsetY + signHeight;

                        if(GameScreen2.images[5] != null)
                        {
                            graphics.setColor(16777215);
                            graphics.drawLine(this.signSprites[slot].first, top, this.signSprites[slot].first, bottom);

                            if(thickness >= 1)
                            {
                                graphics.drawLine(this.signSprites[slot].first - 1, top, this.signSprites[slot].first - 1, bottom);
                            }

                            if(thickness >= 3)
                            {
                                graphics.drawLine(this.signSprites[slot].first + 1, top, this.signSprites[slot].first + 1, bottom);
                            }

                            if(GameScreen2.viewHeight > 240)
                            {
                                if(top + signHeight < nearLimit)
                                {
                                    sprite = frame + 29;
                                } else if(top + signHeight < midLimit)
                                {
                                    sprite = frame + 20;
                                }
                            } else {
                                sprite = frame;
                            }

                            int width = GameScreen2.frameRects[5][sprite][2] * GameScreen2.scaleFactor >> 16;
                            int height = GameScreen2.frameRects[5][sprite][3] * GameScreen2.scaleFactor >> 16;
                            GameScreen2.drawImageRegion(graphics, GameScreen2.images[5], this.signSprites[slot].first - (width >> 1), top, GameScreen2.frameRects[5][sprite][0], GameScreen2.frameRects[5][sprite][1], width,
                                    height, 0);
                        }
                    }
                }
            }

            remaining--;
            rank++;
        }

        graphics.setColor(9342606);
        int post = 0;
        int postsLeft = 11;

        while(postsLeft >= 0)
        {
            int width = 4 * this.postSprites[post].third >> 16;
            int height = 23 * this.postSprites[post].third >> 16;

            if(width > 0 && width <= GameScreen2.viewWidth && height > 0 && height <= GameScreen2.viewHeight)
            {
                graphics.fillRect(this.postSprites[post].first, this.postSprites[post].second - (height >> 1) + GameScreen2.sceneOffsetY, width, height);
            }

            postsLeft--;
            post++;
        }

        graphics.setColor(14671839);
        int edgeY = roadTop - 4;
        int markIndex = 0;
        int markGrowth = 1024;

        for(int row = this.lineCount - 1; row >= 1; --row)
        {
            int leftFrom = edges[row - 1][0];
            int leftTo = edges[row][0];

            if(leftFrom > leftTo)
            {
                leftFrom = edges[row][0];
                leftTo = edges[row - 1][0];
            }

            int leftWidth = leftTo - leftFrom;
            int rightFrom = edges[row][1];
            int rightTo = edges[row - 1][1];

            if(rightFrom > rightTo)
            {
                rightFrom = edges[row - 1][1];
                rightTo = edges[row][1];
            }

            int rightWidth = rightTo - rightFrom;
            int thickness = markGrowth >> 10;
            markGrowth += 768;

            for(int mark = markIndex; mark < this.roadMarks.length; ++mark)
            {
                int markY = this.roadMarks[mark][0] + GameScreen2.sceneOffsetY;
                thickness = this.roadMarks[mark][1];

                if(edgeY < markY)
                {
                    markIndex = mark;
                    break;
                }
            }

            graphics.fillRect(leftFrom, edgeY, leftWidth, thickness);
            graphics.fillRect(rightFrom, edgeY, rightWidth, thickness);
            edgeY += 2;
        }

        graphics.setColor(12632256);
        this.drawCars(graphics);

        if(GameScreen2.rainCourse != 0)
        {
            graphics.setColor(12693737);

            for(int n = 0; n < this.particles.length; ++n)
            {
                if(this.particles[n].third == 0)
                {
                    this.particles[n].third = 1;
                    int spread = GameScreen2.viewWidth - (this.carSpeed[0] >> 16);
                    this.particles[n].first = (GameScreen2.viewWidth >> 1) + (spread >> 1) - GameScreen2.randomInt(spread);
                    this.particles[n].second = GameScreen2.randomInt(GameScreen2.viewHeight >> 2) - (50 * GameScreen2.scaleX >> 16);
                } else {
                    int drift = ((this.particles[n].first - (GameScreen2.viewWidth >> 1) >> 1) + (-this.steerAngle >> 17)) * (this.carSpeed[0] / 40) >> 16;

                    if(GameScreen2.menuActive == 0)
                    {
                        this.particles[n].second += (50 + (this.carSpeed[0] >> 17)) * GameScreen2.scaleX >> 16;
                        this.particles[n].first += drift;
                    }

                    graphics.drawLine(this.particles[n].first, this.particles[n].second, this.particles[n].first + drift,
                            this.particles[n].second + ((64 - (this.carSpeed[0] >> 17)) * GameScreen2.scaleX >> 16));

                    if(this.particles[n].second > GameScreen2.viewHeight)
                    {
                        this.particles[n].third = 0;
                    }
                }
            }

            graphics.setColor(0);
            int bottomLine = GameScreen2.viewHeight - (GameScreen2.frameRects[1][17][3] + 1);
            graphics.drawLine(0, bottomLine, GameScreen2.viewWidth, bottomLine);
        }

        if(this.arrowSignal != 0 && GameScreen2.raceResult == 0)
        {
            if((this.arrowSignal & 0x10) == 0)
            {
                int arrow = this.arrowSignal & 0xf;
                int shown = 0;

                for(; arrow >= 0 && shown < this.arrowFrame; arrow--, shown++)
                {
                    GameScreen2.drawImageRegion(graphics, GameScreen2.images[1], 2 + arrow * GameScreen2.frameRects[1][18][2], GameScreen2.viewHeight - GameScreen2.frameRects[1][18][3] >> 1, GameScreen2.frameRects[1][18][0],
                            GameScreen2.frameRects[1][18][1], GameScreen2.frameRects[1][18][2], GameScreen2.frameRects[1][18][3], 0);
                }
            } else {
                int arrow = this.arrowSignal & 0xf;
                int shown = 0;

                for(; arrow >= 0 && shown < this.arrowFrame; arrow--, shown++)
                {
                    GameScreen2.drawImageRegion(graphics, GameScreen2.images[1], GameScreen2.viewWidth - GameScreen2.frameRects[1][19][2] - 2 - arrow * GameScreen2.frameRects[1][19][2], GameScreen2.viewHeight - GameScreen2.frameRects[1][19][3] >> 1,
                            GameScreen2.frameRects[1][19][0], GameScreen2.frameRects[1][19][1], GameScreen2.frameRects[1][19][2], GameScreen2.frameRects[1][19][3], 0);
                }
            }
        }

        int message = 0;

        switch(this.sceneKind)
        {
        case 1:
            if(this.countdown == -1)
            {
                message = 8;
                break;
            }

            message = 9 + this.countdown;
            break;
        case 2:
            message = 13;
            break;
        case 3:
            message = 15;
            break;
        case 4:
            message = 14;
            break;
        case 5:
            message = 16;
            break;
        case 6:
            message = 42;
            break;
        case 7:
            message = 43;
            break;
        default:
            break;
        }

        if(message > 0)
        {
            if(this.pauseStep == 0)
            {
                GameScreen2.drawSprite(graphics, 1, message, GameScreen2.viewWidth >> 1, GameScreen2.viewHeight >> 1, 3);
            }

            if(this.pauseStep == 1)
            {
                graphics.setColor(0);
                int rowStep;
                int barHeight = (rowStep = GameScreen2.frameRects[1][33][3] + 10) - 4;
                int timeRowY = (GameScreen2.viewHeight >> 1) - rowStep;
                int grade = 23;

                switch(this.rankEarned)
                {
                case 0:
                    grade = 26;
                    break;
                case 1:
                    grade = 25;
                    break;
                case 2:
                    grade = 24;
                    break;
                case 3:
                    grade = 23;
                    break;
                default:
                    break;
                }

                if(this.pauseCount > 2)
                {
                    int labelX = GameScreen2.viewWidth >> 2;
                    GameScreen2.drawGradientBar(graphics, 0, timeRowY - (barHeight >> 1), GameScreen2.viewWidth, barHeight, 1579123);
                    GameScreen2.drawSprite(graphics, 0, 28, labelX, timeRowY, 3);
                    int digitsWidth = (GameScreen2.frameRects[0][3][2] + 1) * 7;
                    short digitHeight = GameScreen2.frameRects[0][3][3];
                    int digitsX = GameScreen2.viewWidth - digitsWidth >> 1;
                    GameScreen2.drawTime(graphics, GameScreen2.images[0], digitsX, timeRowY - (digitHeight >> 1), this.raceTime, -1879048193);
                }

                if(this.pauseCount > 5)
                {
                    GameScreen2.drawSprite(graphics, 1, grade, GameScreen2.viewWidth - GameScreen2.viewWidth / 3, timeRowY, 6);
                }

                switch(this.rankBonus)
                {
                case 0:
                    grade = 26;
                    break;
                case 1:
                    grade = 25;
                    break;
                case 2:
                    grade = 24;
                    break;
                case 3:
                    grade = 23;
                    break;
                default:
                    break;
                }

                int pointsRowY = GameScreen2.viewHeight >> 1;

                if(this.pauseCount > 8)
                {
                    GameScreen2.drawGradientBar(graphics, 0, pointsRowY - (barHeight >> 1), GameScreen2.viewWidth, barHeight, 1579123);
                    GameScreen2.drawSprite(graphics, 0, 29, GameScreen2.viewWidth >> 2, pointsRowY, 3);
                    int digitsX = GameScreen2.viewWidth >> 1;
                    GameScreen2.drawNumber(graphics, 3, GameScreen2.frameRects[0][3][2] + 1, this.resultPoints, digitsX, pointsRowY, 8, 3);
                }

                if(this.pauseCount > 11)
                {
                    GameScreen2.drawSprite(graphics, 1, grade, GameScreen2.viewWidth - GameScreen2.viewWidth / 3, pointsRowY, 6);
                }

                if(grade == 13)
                {
                    GameScreen2.drawSprite(graphics, 1, grade, GameScreen2.viewWidth >> 1, GameScreen2.viewHeight >> 1, 3);
                } else {
                    int totalRowY = (GameScreen2.viewHeight >> 1) + rowStep;
                    int total;

                    switch(total = this.rankEarned + this.rankBonus)
                    {
                    case 0:
                    case 1:
                        grade = 36;
                        break;
                    case 2:
                        grade = 35;
                        break;
                    case 3:
                        grade = 34;
                        break;
                    case 4:
                        grade = 34;
                        break;
                    case 5:
                        grade = 34;
                        break;
                    case 6:
                        grade = 33;
                        break;
                    default:
                        break;
                    }

                    if(this.pauseCount > 20)
                    {
                        GameScreen2.drawGradientBar(graphics, 0, totalRowY - (barHeight >> 1), GameScreen2.viewWidth, barHeight, 1579123);
                        GameScreen2.drawSprite(graphics, 0, 30, 10, totalRowY - (barHeight >> 1) + 3, 20);
                        GameScreen2.drawSprite(graphics, 1, 41, (GameScreen2.viewWidth >> 1) - 3, totalRowY + (barHeight >> 1) - 3, 40);
                        int centerX = GameScreen2.viewWidth - GameScreen2.viewWidth / 3;
                        int width = GameScreen2.frameRects[1][grade][2];

                        if(total == 5)
                        {
                            width += GameScreen2.frameRects[1][38][2] << 1;
                        }

                        if(total == 4)
                        {
                            width += GameScreen2.frameRects[1][38][2];
                        }

                        int x = centerX - (width >> 1);
                        GameScreen2.drawSprite(graphics, 1, grade, x, totalRowY, 6);

                        if(total == 5)
                        {
                            int plusX = x + GameScreen2.frameRects[1][grade][2];
                            GameScreen2.drawSprite(graphics, 1, 38, plusX, totalRowY, 6);
                            x = plusX + GameScreen2.frameRects[1][38][2];
                            GameScreen2.drawSprite(graphics, 1, 38, x, totalRowY, 6);
                        }

                        if(total == 4)
                        {
                            GameScreen2.drawSprite(graphics, 1, 38, x + GameScreen2.frameRects[1][grade][2], totalRowY, 6);
                        }
                    }
                }
            }
        }

        if(this.driftState != 0 && GameScreen2.raceResult == 0 && stateCode == 1 && this.raceTime > 5000 && this.playerFrame > 0)
        {
            this.flashCount++;

            if(this.flashCount > 5)
            {
                int labelHeight = GameScreen2.lineHeight + 4;
                graphics.setColor(14286848);
                graphics.fillRect(GameScreen2.viewWidth - 80 >> 1, this.hudHeight + 4, 80, labelHeight);
                graphics.setColor(16777215);
                graphics.drawString("\u6f02\u79fb", GameScreen2.viewWidth >> 1, this.hudHeight + 6, 17);
            }
        } else {
            this.flashCount = 0;
        }

        if(stateCode == 1)
        {
            if(this.pendingPoints > 0)
            {
                int y = (GameScreen2.viewHeight >> 1) + GameScreen2.frameRects[0][21][3];
                int x = GameScreen2.frameRects[1][40][2] >> 1;
                int digitWidth = GameScreen2.frameRects[0][27][2] + 1;
                int digitOffset = GameScreen2.frameRects[1][39][3] - GameScreen2.frameRects[0][27][3] >> 1;

                if(this.prevPending < this.pendingPoints)
                {
                    GameScreen2.drawSprite(graphics, 1, 39, x, y, 17);
                } else {
                    GameScreen2.drawSprite(graphics, 1, 40, x, y, 17);
                }

                GameScreen2.drawPaddedNumber(graphics, 27, digitWidth, this.pendingPoints, x, y + digitOffset, 5, 17);
            }

            if(this.lapBonus > 0)
            {
                int digitWidth = GameScreen2.frameRects[0][27][2] + 1;
                int x = GameScreen2.frameRects[1][40][2] >> 1;
                int baseY;
                int rise = ((baseY = (GameScreen2.viewHeight >> 1) + GameScreen2.frameRects[0][21][3]) - 20) / 10 * (10 - this.lapBonus);
                int y = baseY - rise;
                int digitOffset = GameScreen2.frameRects[1][39][3] - GameScreen2.frameRects[0][27][3] >> 1;
                GameScreen2.drawSprite(graphics, 1, 40, x, y, 17);
                GameScreen2.drawPaddedNumber(graphics, 27, digitWidth, this.lapBonusShown, x, y + digitOffset, 5, 17);
            }
        }

        graphics.setClip(0, 0, GameScreen2.viewWidth, GameScreen2.viewHeight);
        GameScreen2.drawSideIcons(graphics, false);
    }

    // Draws both cars, back to front, with exhaust sparks and smoke.
    private void drawCars(Graphics graphics)
    {
        int curve = abs(this.steerAngle);
        int order = this.rankOrder;
        int gap = (int)(this.carDistance[1] - this.carDistance[0]) >> 16;
        int remaining = this.playerCount - 1;

        while(remaining >= 0)
        {
            drawCar:
            {
                if((gap <= 420 || order != 1) && (gap >= -200 || order != 1))
                {
                    int car = order & 1;
                    int frame = 0;
                    int drifting = 0;
                    byte driftSide = 0;
                    int shift = 0;

                    if(car != 0)
                    {
                        if((frame = this.carFrame >> 1) < 0)
                        {
                            frame = 0;
                        }

                        if(frame > 5)
                        {
                            frame = 5;
                        }

                        shift = GameScreen2.frameRects[6 + GameScreen2.flagArray[car]][frame][2] - GameScreen2.frameRects[6 + GameScreen2.flagArray[car]][0][2] >> 1;
                    }

                    int mirror = 0;

                    if(car == 0)
                    {
                        frame = curve - (this.carSprites[car].second - 130 << 15) >> 21;

                        if(GameScreen2.viewHeight < 160)
                        {
                            frame = curve - (this.carSprites[car].second - 4 << 15) >> 21;
                        } else if(GameScreen2.viewHeight < 240)
                        {
                            frame = curve - (this.carSprites[car].second - 70 << 15) >> 21;
                        }

                        if(stateCode != 1)
                        {
                            frame = 0;
                        }

                        if(frame < 0)
                        {
                            frame = 0;
                        }

                        // While drifting, driftStep adds to the frame, and the unclamped value is
                        // kept in driftFrame.
                        if(this.driftState != 0)
                        {
                            frame += this.driftStep + 1;
                            this.driftFrame = frame;

                            if(frame > 5)
                            {
                                frame = 5;
                            }

                            driftSide = this.driftLeft;
                            drifting = 1;
                            shift = GameScreen2.frameRects[6 + GameScreen2.flagArray[car]][frame][2] - GameScreen2.frameRects[6 + GameScreen2.flagArray[car]][0][2] >> 1;
                        }
                    }

                    if(this.steerAngle >> 16 < 0 && frame != 0 && this.crashed[car] == 0 && drifting == 0 || driftSide != 0)
                    {
                        mirror = 1;

                        if(GameScreen2.smallScreen != 0 && frame != 0)
                        {
                            shift -= 12 * GameScreen2.scaleX >> 16;
                        }
                    } else {
                        if(frame == 0)
                        {
                            int threshold = 524288;

                            if(car == 0)
                            {
                                if(this.steerAngle > threshold)
                                {
                                    frame = 1;
                                    mirror = 0;
                                } else if(this.steerAngle < -threshold)
                                {
                                    frame = 1;
                                    mirror = 1;
                                }

                                if(stateCode == 1 && GameScreen2.menuActive == 0 && GameScreen2.raceResult == 0)
                                {
                                    if((KeyInput.currentKeys & 0x4000) != 0)
                                    {
                                        frame = 1;
                                        mirror = 0;
                                    } else if((KeyInput.currentKeys & 0x2000) != 0)
                                    {
                                        frame = 1;
                                        mirror = 1;
                                    }
                                }
                            } else if(this.steerAngle > threshold)
                            {
                                frame = 1;
                                mirror = 0;
                            } else if(this.steerAngle < -threshold)
                            {
                                frame = 1;
                                mirror = 1;
                            }
                        }

                        shift = -shift;

                        if(GameScreen2.smallScreen != 0 && frame != 0)
                        {
                            shift += 12 * GameScreen2.scaleX >> 16;
                        }
                    }

                    // Wobble the player car after hitting a wall.
                    if(this.wreckTimer > 0 && car == 0)
                    {
                        this.wreckTimer--;

                        if(this.carPositions[car].originX < 0)
                        {
                            if(mirror == 0)
                            {
                                if(frame < 5)
                                {
                                    frame++;
                                }
                            } else if(frame > 0)
                            {
                                frame--;
                            }
                        }

                        if(this.carPositions[car].originX > 0)
                        {
                            if(mirror == 0)
                            {
                                if(frame > 0)
                                {
                                    frame--;
                                }
                            } else if(frame < 5)
                            {
                                frame++;
                            }
                        }
                    }

                    short frameWidth = GameScreen2.frameRects[6 + GameScreen2.flagArray[car]][frame][2];
                    int scaledHeight = (GameScreen2.frameRects[6 + GameScreen2.flagArray[car]][frame][3] * 45000 >> 16) * this.carSprites[car].third >> 16;
                    int centerY = this.carSprites[car].second - scaledHeight + GameScreen2.sceneOffsetY + 5 + this.crashAnim[car] + 10;

                    if(GameScreen2.deviceType == 2)
                    {
                        centerY -= 5;
                    }

                    int centerX = this.carSprites[car].first + shift;
                    int bank = 6 + GameScreen2.flagArray[car];
                    int view = 0;
                    int left;
                    int right;
                    int top;

                    if(order == 1)
                    {
                        if(gap > 200 && this.rivalView < 0 || this.rivalView == 2)
                        {
                            int zoom = 128;

                            if(gap > 300)
                            {
                                zoom = 118;
                            } else if(gap > 400)
                            {
                                zoom = 108;
                            }

                            view = 2;
                            right = (left = centerX - (GameScreen2.frameRects[bank][frame + 70][2] >> 1)) + GameScreen2.frameRects[bank][frame + 70][2];
                            int lift = GameScreen2.frameRects[bank][frame + 70][3] * (128 - zoom) >> 7;
                            top = centerY - (GameScreen2.frameRects[bank][frame + 70][3] >> 1) - lift;
                            GameScreen2.drawZoomedImage(graphics, GameScreen2.images[30], left, top, GameScreen2.frameRects[bank][frame + 70][0], GameScreen2.frameRects[bank][frame + 70][1],
                                    GameScreen2.frameRects[bank][frame + 70][2], GameScreen2.frameRects[bank][frame + 70][3], mirror, zoom);
                        } else if(gap > 80 && this.rivalView < 0 || this.rivalView == 1)
                        {
                            int zoom = 128;

                            if(gap > 120)
                            {
                                zoom = 118;
                            } else if(gap > 160)
                            {
                                zoom = 108;
                            }

                            view = 1;
                            right = (left = centerX - (GameScreen2.frameRects[bank][frame + 35][2] >> 1)) + GameScreen2.frameRects[bank][frame + 35][2];
                            int lift = GameScreen2.frameRects[bank][frame + 35][3] * (128 - zoom) >> 7;
                            top = centerY - (GameScreen2.frameRects[bank][frame + 35][3] >> 1) - lift;
                            GameScreen2.drawZoomedImage(graphics, GameScreen2.images[29], left, top, GameScreen2.frameRects[bank][frame + 35][0], GameScreen2.frameRects[bank][frame + 35][1],
                                    GameScreen2.frameRects[bank][frame + 35][2], GameScreen2.frameRects[bank][frame + 35][3], mirror, zoom);
                        } else if(gap > 10)
                        {
                            int zoom = 128;

                            if(gap > 30)
                            {
                                zoom = 120;
                            } else if(gap > 50)
                            {
                                zoom = 112;
                            }

                            view = 0;
                            right = (left = centerX - (GameScreen2.frameRects[bank][frame][2] >> 1)) + GameScreen2.frameRects[bank][frame][2];
                            int lift = GameScreen2.frameRects[bank][frame][3] * (128 - zoom) >> 7;
                            top = centerY - (GameScreen2.frameRects[bank][frame][3] >> 1) - lift;
                            GameScreen2.drawZoomedImage(graphics, GameScreen2.images[7 + car], left, top, GameScreen2.frameRects[bank][frame][0], GameScreen2.frameRects[bank][frame][1],
                                    GameScreen2.frameRects[bank][frame][2], GameScreen2.frameRects[bank][frame][3], mirror, zoom);
                        } else {
                            right = (left = centerX - (frameWidth >> 1)) + frameWidth;
                            top = centerY - (GameScreen2.frameRects[bank][frame][3] >> 1);
                            GameScreen2.drawImageRegion(graphics, GameScreen2.images[7 + car], left, top, GameScreen2.frameRects[bank][frame][0], GameScreen2.frameRects[bank][frame][1],
                                    GameScreen2.frameRects[bank][frame][2], GameScreen2.frameRects[bank][frame][3], mirror);
                        }

                        this.rivalViewFrames++;

                        if(view != this.rivalView)
                        {
                            this.rivalViewFrames = 0;
                            this.rivalView = view;
                        }

                        if(this.rivalViewFrames > 3)
                        {
                            this.rivalView = -1;
                        }
                    } else {
                        if(frameWidth <= 0 || scaledHeight <= 0)
                        {
                            break drawCar;
                        }

                        this.playerFrame = frame;

                        if(mirror == 0)
                        {
                            right = (left = centerX - (GameScreen2.frameRects[bank][frame][2] >> 1)) + frameWidth;
                        } else {
                            left = (right = centerX + (GameScreen2.frameRects[bank][frame][2] >> 1)) - frameWidth;
                        }

                        top = centerY - (GameScreen2.frameRects[bank][frame][3] >> 1);
                        GameScreen2.drawImageRegion(graphics, GameScreen2.images[7 + car], left, top, GameScreen2.frameRects[bank][frame][0], GameScreen2.frameRects[bank][frame][1], GameScreen2.frameRects[bank][frame][2],
                                GameScreen2.frameRects[bank][frame][3], mirror);
                    }

                    this.crashAnim[car] = 0;

                    if((this.brakeHeld != 0 && car == 0 || this.carBraking[car] != 0) && this.crashed[car] == 0 && view == 0)
                    {
                        int viewOffset = view * 7 * 5;

                        for(int n = 0; n < 2; ++n)
                        {
                            int sparkX = GameScreen2.frameRects[bank][7 + (frame << 1) + n + viewOffset][0]
                                    + (GameScreen2.frameRects[bank][7 + (frame << 1) + n + viewOffset][2] >> 1) - GameScreen2.frameRects[bank][frame + viewOffset][0];
                            int sparkY = GameScreen2.frameRects[bank][7 + (frame << 1) + n + viewOffset][1]
                                    + (GameScreen2.frameRects[bank][7 + (frame << 1) + n + viewOffset][3] >> 1) - GameScreen2.frameRects[bank][frame + viewOffset][1];
                            int anchorX = left;

                            if(mirror == 1)
                            {
                                anchorX = right;
                                sparkX = -sparkX;
                            }

                            if(this.effectImage == null)
                            {
                                break;
                            }

                            GameScreen2.drawImage(graphics, this.effectImage, anchorX + sparkX - (this.effectImage.getWidth() >> 1), top + sparkY - (this.effectImage.getHeight() >> 1), 0);
                        }
                    }

                    if(this.effectActive[car] != 0 && GameScreen2.raceResult == 0)
                    {
                        short smokeWidth = GameScreen2.frameRects[1][28][2];
                        int smokeHeight = GameScreen2.frameRects[1][28][3];

                        if(view > 0)
                        {
                            smokeHeight -= smokeHeight >> 3 - view;
                        }

                        for(int n = 0; n < 2; ++n)
                        {
                            int viewOffset = 0;

                            if(view == 1)
                            {
                                viewOffset = 35;
                            } else if(view == 2)
                            {
                                viewOffset = 70;
                            }

                            int smokeX = GameScreen2.frameRects[bank][viewOffset + 21 + (frame << 1) + n][0]
                                    + (GameScreen2.frameRects[bank][viewOffset + 21 + (frame << 1) + n][2] >> 1) - GameScreen2.frameRects[bank][viewOffset + frame][0];
                            int smokeY = GameScreen2.frameRects[bank][viewOffset + 21 + (frame << 1) + n][1] + GameScreen2.frameRects[bank][viewOffset + 21 + (frame << 1) + n][3]
                                    - GameScreen2.frameRects[bank][viewOffset + frame][1] - smokeHeight;
                            int anchorX = left;

                            if(mirror == 1)
                            {
                                anchorX = right;
                                smokeX = -smokeX;
                            }

                            int drawX = smokeX - (smokeWidth >> 1);

                            if(this.effectPos[car] == this.effectFrom[car] && smokeHeight > 0)
                            {
                                GameScreen2.drawImageRegion(graphics, GameScreen2.images[1], anchorX + drawX, top + smokeY, GameScreen2.frameRects[1][28][0], GameScreen2.frameRects[1][28][1], smokeWidth, smokeHeight, mirror);
                            }
                        }
                    }
                }
            }

            remaining--;
            order >>= 1;
        }
    }

    // Draws visible roadside objects for the selected side.
    private void drawScenery(Graphics graphics, int side)
    {
        int index = this.frontIndex;
        int drawn = 0;
        int flip = 0;

        if((this.sceneryKinds[index + side] & 0xf) == 11 && side != 0)
        {
            flip = 1;
        }

        graphics.setColor(2763306);

        while(drawn < 6)
        {
            int kind;
            int frame;

            if((kind = this.sceneryKinds[index + side] & 0xf) == 8)
            {
                frame = 9;
            } else {
                if(kind != 11)
                {
                    return;
                }

                frame = 10;
            }

            if(kind != -1)
            {
                short srcX = GameScreen2.frameRects[5][frame][0];
                int width;
                int height;

                if((this.sceneryKinds[index + side] & 0xf) == 11)
                {
                    width = 140 * this.scenerySprites[index + side].third >> 16;
                    height = 300 * this.scenerySprites[index + side].third >> 16;

                    if(width > 0 && height > 0 && height < 300 && this.pendingSprite != -1 && this.pendingSprite == index + side)
                    {
                        int offset;

                        if(side == 0)
                        {
                            offset = -(GameScreen2.viewWidth >> 2);
                        } else {
                            offset = width;
                        }

                        if(GameScreen2.images[5] != null)
                        {
                            GameScreen2.drawImageRegion(graphics, GameScreen2.images[5], this.scenerySprites[index + side].first - (width >> 1) + offset, this.scenerySprites[index + side].second - height + 20 + GameScreen2.sceneOffsetY, srcX,
                                    GameScreen2.frameRects[5][frame][1], GameScreen2.frameRects[5][frame][2] >> 1, GameScreen2.frameRects[5][frame][3], flip);
                        }
                    }
                } else {
                    width = 123 * this.scenerySprites[index + side].third >> 16;
                    height = 190 * this.scenerySprites[index + side].third >> 16;
                }

                if(width <= 0 || height <= 0 || height > 300)
                {
                    if(++index >= 6)
                    {
                        index = 0;
                    }

                    drawn++;
                    continue;
                }

                if(kind == 8 && GameScreen2.images[25] != null)
                {
                    int base = this.scenerySprites[index + side].second - height + 20 + GameScreen2.sceneOffsetY + height;
                    int size = height;
                    int imageWidth = GameScreen2.images[25].getWidth();
                    int imageHeight = GameScreen2.images[25].getHeight();

                    if(size >= 168)
                    {
                        size = 168;
                    }

                    int trunkY;
                    int middleY;
                    int crownY = (middleY = (trunkY = base - size / 2) - size / 8) - size / 2;

                    if(GameScreen2.detailLevel <= 10)
                    {
                        GameScreen2.drawImageRegion(graphics, GameScreen2.images[25], this.scenerySprites[index + side].first - (width >> 1), base - imageHeight, 0, 0, imageWidth, imageHeight, 0);
                    } else {
                        GameScreen2.drawImageRegion(graphics, GameScreen2.images[25], this.scenerySprites[index + side].first - (width >> 1), crownY, 0, 0, imageWidth, size / 2, 0);
                        GameScreen2.drawImageRegion(graphics, GameScreen2.images[25], this.scenerySprites[index + side].first - (width >> 1), middleY, 0, imageHeight / 2 + 10 - size / 8, imageWidth,
                                size / 4, 0);
                        GameScreen2.drawImageRegion(graphics, GameScreen2.images[25], this.scenerySprites[index + side].first - (width >> 1), trunkY, 0, imageHeight - size / 2, imageWidth, size / 2, 0);
                    }
                }

                graphics.setColor(0);
            }

            if(++index >= 6)
            {
                index = 0;
            }

            drawn++;
        }
    }

    private static void fillRectSafe(Graphics graphics, int x, int y, int width, int height)
    {
        try
        {
            graphics.fillRect(x, y, width, height);
            return;
        } catch(Exception ignored)
        {
            return;
        }
    }

    // Draws one road line with its side and centre markings.
    private static void drawRoadLine(Graphics graphics, int x, int y, int width, int height, int kind)
    {
        graphics.fillRect(x, y, width, 2);
        int screenWidth = GameScreen2.viewWidth;

        if(width > screenWidth)
        {
            int ratio = (width << 10) / screenWidth;
            int center = x + (width >> 1);
            width = screenWidth + (width - screenWidth << 10) / ratio;
            x = center - (width >> 1);
        }

        if(kind == 0)
        {
            int leftX = x + (width * 14 >> 7);
            int leftWidth = width * 3;
            graphics.setColor(12566463);

            if(leftWidth > 128)
            {
                graphics.fillRect(leftX, y, leftWidth >> 7, 2);
            }

            int centerX = x + (width * 62 >> 7);
            int centerWidth = width << 2;
            graphics.setColor(16711680);
            graphics.fillRect(centerX, y, centerWidth >> 7, 2);
            int rightX = x + (width * 110 >> 7);
            int rightWidth = width * 3;
            graphics.setColor(12566463);

            if(rightWidth > 128)
            {
                graphics.fillRect(rightX, y, rightWidth >> 7, 2);
                return;
            }
        } else if(kind == 16)
        {
            int leftX = x + (width * 14 >> 7);
            int leftWidth = width * 3;
            graphics.setColor(12566463);

            if(leftWidth > 128)
            {
                graphics.fillRect(leftX, y, leftWidth >> 7, 2);
            }

            int centerX = x + (width * 62 >> 7);
            int centerWidth = width << 2;
            graphics.setColor(16711680);
            graphics.fillRect(centerX, y, centerWidth >> 7, 2);
            int shoulderX = x + (width * 108 >> 7);
            int shoulderWidth = width * 14;
            graphics.setColor(3092271);

            if(shoulderWidth > 128)
            {
                graphics.fillRect(shoulderX, y, shoulderWidth >> 7, 2);
            }

            int lineX = x + (width * 108 >> 7);
            int lineWidth = width << 1;
            graphics.setColor(11513775);

            if(lineWidth > 128)
            {
                graphics.fillRect(lineX, y, lineWidth >> 7, 2);
                return;
            }
        } else if(kind == 1)
        {
            int shoulderX = x + (width * 6 >> 7);
            int shoulderWidth = width * 14;
            graphics.setColor(3092271);

            if(shoulderWidth > 128)
            {
                graphics.fillRect(shoulderX, y, shoulderWidth >> 7, 2);
            }

            int lineX = x + (width * 18 >> 7);
            int lineWidth = width << 1;
            graphics.setColor(11513775);

            if(lineWidth > 128)
            {
                graphics.fillRect(lineX, y, lineWidth >> 7, 2);
            }

            int centerX = x + (width * 62 >> 7);
            int centerWidth = width << 2;
            graphics.setColor(16711680);
            graphics.fillRect(centerX, y, centerWidth >> 7, 2);
            int rightX = x + (width * 110 >> 7);
            int rightWidth = width * 3;
            graphics.setColor(12566463);

            if(rightWidth > 128)
            {
                graphics.fillRect(rightX, y, rightWidth >> 7, 2);
            }
        }
    }

    // Advances the road curve and roadside objects without the car physics.
    private void advanceScenery()
    {
        this.scrollAccum += this.carSpeed[0] / 2;
        int steps;

        if((steps = this.scrollAccum >> 16) >= this.lineCount)
        {
            steps = this.lineCount - 1;
        }

        if(this.scrollAccum >> 16 >= 2)
        {
            for(int step = 0; step < steps; ++step)
            {
                this.lineSamples[0] = this.steerAngle >> 16;

                for(int line = this.lineCount - 1; line > 0; --line)
                {
                    this.lineSamples[line] = this.lineSamples[line - 1];
                }
            }

            this.scrollAccum = 0;
        }

        for(int line = this.lineCount - 1; line >= 0; --line)
        {
            this.lineShifts[line] = this.lineSamples[line] * this.lineScales[line] >> 16;
        }

        for(int slot = 11; slot >= 0; --slot)
        {
            this.sceneryPositions[slot].index -= this.carSpeed[0];

            if(this.sceneryPositions[slot].index < 0)
            {
                this.sceneryPositions[slot].index = 16384000 - (0 - this.sceneryPositions[slot].index);

                if(this.pendingSprite != -1 && this.pendingSprite == slot)
                {
                    this.pendingSprite = -1;
                }

                if(slot < 6)
                {
                    this.frontIndex = slot;
                    this.sceneryKinds[slot] = this.leftKind;
                    this.sceneryPositions[slot].originX = -1;

                    if(this.pendingSide == 1 && this.leftKind == 11)
                    {
                        this.pendingSprite = slot;
                        this.pendingSide = 0;
                    }
                } else {
                    this.sceneryKinds[slot] = (byte)(this.rightKind | 0x80);
                    this.sceneryPositions[slot].originX = 1;

                    if(this.pendingSide == 2 && this.rightKind == 11)
                    {
                        this.pendingSprite = slot;
                        this.pendingSide = 0;
                    }
                }

                if((this.sceneryKinds[slot] & 0xf) == 8)
                {
                    this.sceneryPositions[slot].originX *= 220;
                } else if((this.sceneryKinds[slot] & 0xf) == 11)
                {
                    this.sceneryPositions[slot].originX *= 270;
                }
            }

            this.scenerySprites[slot] = this.project(this.sceneryPositions[slot]);
        }

        for(int slot = 5; slot >= 0; --slot)
        {
            int line;

            if((line = (this.scenerySprites[slot].second - this.horizonY) / 2) < 0)
            {
                line = 0;
            }

            if(line >= this.lineCount)
            {
                line = this.lineCount - 1;
            }

            this.scenerySprites[slot].first += this.lineShifts[line];
            this.scenerySprites[slot + 6].first += this.lineShifts[line];
        }

        for(int slot = 11; slot >= 0; --slot)
        {
            this.postPositions[slot].index -= this.carSpeed[0];

            if(this.postPositions[slot].index < 0)
            {
                this.postPositions[slot].index = 19005440 - (0 - this.postPositions[slot].index);

                if(slot < 6)
                {
                    this.spriteCursor = slot;
                }
            }

            this.postSprites[slot] = this.project(this.postPositions[slot]);
        }

        for(int slot = 5; slot >= 0; --slot)
        {
            int line;

            if((line = (this.postSprites[slot].second - this.horizonY) / 2) < 0)
            {
                line = 0;
            }

            if(line >= this.lineCount)
            {
                line = this.lineCount - 1;
            }

            this.postSprites[slot].first += this.lineShifts[line] + this.cameraShift;
            this.postSprites[slot + 6].first += this.lineShifts[line];
        }

        int post = this.spriteCursor;

        for(int n = 0; n < 6; ++n)
        {
            int height = 23 * this.postSprites[post].third >> 16;
            int extra = 4;

            for(int dot = 2; dot >= 0; --dot)
            {
                int offset = this.postSprites[post].third * (extra + 4 + (dot << 2)) >> 16;
                extra = 0;
                this.postDotX[n + dot * 12] = this.postSprites[post].first;
                this.postDotY[n + dot * 12] = this.postSprites[post].second + offset - (height >> 1) + GameScreen2.sceneOffsetY;
                this.postDotX[n + 6 + dot * 12] = this.postSprites[post + 6].first;
                this.postDotY[n + 6 + dot * 12] = this.postSprites[post + 6].second + offset - (height >> 1) + GameScreen2.sceneOffsetY;
            }

            if(++post == 6)
            {
                post = 0;
            }
        }
    }

    // Picks the result sprite for the finished race.
    private static int missionResult(int stage, int missionKind, int score)
    {
        int result = 6;

        // Only missionKind 0 can give 7, by scoring below missionStages[stage][2].
        if(missionKind == 0 && score < GameScreen2.missionStages[stage][2])
        {
            result = 7;
        }

        return result;
    }

    // Determines which tier (0-3) a time earns; -1 if time == 0.
    private static int timeTier(int mode, int stage, int time)
    {
        if(time == 0)
        {
            return -1;
        }

        short best = 0;
        short worst = 0;

        if(mode == 0)
        {
            best = GameScreen2.stageInfo[stage][3];
            worst = GameScreen2.stageInfo[stage][4];
        } else if(mode != 1 && mode != 4)
        {
            if(mode == 2)
            {
                best = GameScreen2.trainingStages[stage][3];
                worst = GameScreen2.trainingStages[stage][4];
            } else if(mode == 3)
            {
                best = GameScreen2.missionStages[stage][3];
                worst = GameScreen2.missionStages[stage][4];
            }
        } else {
            best = GameScreen2.fullCourses[stage][3];
            worst = GameScreen2.fullCourses[stage][4];
        }

        int step = (worst - best) / 2;
        int tier = 3;

        for(int limit = best; limit <= worst && time > limit; limit += step)
        {
            tier--;
        }

        return tier;
    }

    // Determines which tier (0-3) a score earns using reverse thresholds.
    private static int pointsTier(int mode, int stage, int points)
    {
        int tier = 3;
        short low = 0;
        short high = 0;

        if(mode == 0)
        {
            low = GameScreen2.stageInfo[stage][6];
            high = GameScreen2.stageInfo[stage][5];
        } else if(mode != 1 && mode != 4)
        {
            if(mode == 2)
            {
                low = GameScreen2.trainingStages[stage][6];
                high = GameScreen2.trainingStages[stage][5];
            } else if(mode == 3)
            {
                low = GameScreen2.missionStages[stage][6];
                high = GameScreen2.missionStages[stage][5];
            }
        } else {
            low = GameScreen2.fullCourses[stage][6];
            high = GameScreen2.fullCourses[stage][5];
        }

        int step = (high - low) / 2;

        for(int limit = high; limit >= low && points < limit; limit -= step)
        {
            tier--;
        }

        return tier;
    }
}
