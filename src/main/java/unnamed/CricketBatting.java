/*
 * Plays out each ball of a cricket match as a state machine. setState enters a state and does its
 * setup, and update advances it once per tick: state 0 readies a ball, 2 aims, 3 runs the bowler
 * up, 4 delivers, 5 follows a struck ball, 6 a deflected or missed one, and 7 scores it and may
 * end the innings. In states 4 to 6, update calls updateBatting, which moves the ball with
 * stepBall and handleBounce. When the ball crosses the batter's or the stumps' line, updateBatting
 * hands it to playShot, deflectBall or handleMiss. For a CPU bowler, power, aim zone and the
 * speed, swing and spin factors come from the static bowlerStats and zoneWeights tables, while
 * updateAim and updateTargets turn the cursor and power fields into swing and the batter's aim.
 * The factors, aimError, lastBallY and rng are static and shared by every instance, while ball,
 * score and per-ball flags belong to the instance.
 */
package unnamed;

import com.slg.j2me.game.GameApp;
import com.slg.j2me.lib.sys.Application;

import java.util.Random;

/*
 * Ball flight, shot and delivery logic for one innings of cricket.
 * All positions, velocities and factors are 16.16 fixed point.
 */
public final class CricketBatting
{
    /**
     * Shared by every instance and reseeded from the clock by each constructor call.
     */
    public static Random rng = new Random();
    /**
     * Current phase: 0 readies a ball, 2 aims, 3 runs up, 4 delivers, 5 follows a struck ball, 6 a
     * deflected or missed one, and 7 scores; -1 means no setState call yet.
     */
    public int state = -1;
    /**
     * stateTick grows by Application.STEP_FIXED each update and setState zeroes it; totalTicks is
     * the state's length in the same units, set per state, and for state 4 by setBallVelocity.
     */
    public int stateTick;
    public int totalTicks;
    /**
     * Ball limit per innings, indexed by CricketScreen.gameMode; mode 2 has 999 and addOut counts
     * no outs in it.
     */
    public static final int[] ballsPerInnings = {24, 24, 999};
    public static final int[] stumpsPos = {0, FixedMath.parse("10.6"), 0};
    public static final int[] bowlerPos = {0, FixedMath.parse("-4.95"), 0};
    /**
     * Release point, 0.5 left of and 1.5 above bowlerPos; resetBall starts the ball here and
     * computeSpeed uses its height.
     */
    public static final int[] bowlerStart = {bowlerPos[0] - 32768, bowlerPos[1], bowlerPos[2] + 65536 + 32768};
    public static final int[] batterStart = {FixedMath.parse("0.35"), FixedMath.parse("10.1"), 0};
    /**
     * The run-up covers 4.0 along y, 1.0 left of the bowler, and state 3 slides fielderPos from
     * runUpStart to runUpEnd.
     */
    public static final int[] runUpStart = {bowlerPos[0] - 65536, bowlerPos[1] - 262144, -16384};
    public static final int[] runUpEnd = {bowlerPos[0] - 65536, bowlerPos[1], -16384};
    public static final int pitchSpan = FixedMath.parse("3.152");
    /**
     * 15.05, from the release y of -4.95 to the batter's y of 10.1; setBallVelocity divides it by
     * the forward speed to time state 4.
     */
    public static final int pitchLength = batterStart[1] - bowlerStart[1];
    public static final int batWidth = FixedMath.parse("0.65");
    public static final int reachDistance = FixedMath.parse("0.5");
    public static final int batOffset = FixedMath.parse("0.15");
    public static final int maxHeight = FixedMath.parse("1.25");
    /**
     * The stumps sit at x 0, 0.5 behind the batter. handleMiss counts a ball crossing their line
     * within 0.35 sideways and below stumpsHeight as bowled, within 0.7 as a near miss, and
     * anything else as a wide.
     */
    public static final int bowledRange = FixedMath.parse("0.35");
    public static final int nearMissRange = FixedMath.parse("0.7");
    public static final int stumpsHeight = FixedMath.parse("1.0");
    public static final int batterRangeX = pitchSpan / 2;
    public static final int batterRangeY = FixedMath.parse("0.85");
    public static final int aimRangeX = pitchSpan * 3 / 4;
    public static final int quarterPitchLength = pitchLength / 4;
    public static final int gravity = FixedMath.parse("-9.8");
    /**
     * Bounce damping per GameScreen.groundType, with the index clamped to 0..4; each entry
     * multiplies the rebound speed, so 32768 halves it.
     */
    public static final int[] dragTable = {30427, 37449, 32768, 21065, 37449};
    public static final int jitterStep = FixedMath.parse("0.05");
    /**
     * Random horizontal scatter per ground type, added at each bounce; confidenceMax adds
     * jitterMax on top.
     */
    public static final int[] jitterTable = {jitterStep, 20 * jitterStep, 8 * jitterStep, 12 * jitterStep, 4 * jitterStep};
    public static final int jitterMax = 25 * jitterStep;
    /**
     * Landings within 4.0 of bowlerPos are catch chances; shortRange and longRange split carries
     * from the batter into 0, 4 and 6 runs in handleBounce.
     */
    public static final int catchRadius = FixedMath.parse("4");
    public static final int shortRange = FixedMath.parse("20");
    public static final int longRange = FixedMath.parse("30");
    /**
     * Under doubleRuns with no curve, a shot above this power is sent straight down the pitch.
     */
    public static final int straightShotPower = FixedMath.parse("0.85");
    /**
     * playShot maps power 0..1 onto shot speeds from 8 to 21.5, and lifts the ball by power times
     * liftScale.
     */
    private static final int minShotSpeed = FixedMath.parse("8");
    private static final int maxShotSpeed = FixedMath.parse("21.5");
    private static final int liftScale = FixedMath.parse("8");
    /**
     * A bowlPower at or below 0.5 gets the side kick at the first bounce; above it, the ball
     * drifts in flight in stepBall. updateAim measures swing strength as the distance of bowlPower
     * from this value.
     */
    public static final int sweepThreshold = FixedMath.parse("0.5");
    /**
     * A bowlPower within 0.05 of 0.5 makes a straight ball (ballType 2, nearCenter). aimMargin is
     * 0.001 wider, so computeBowlPower's zones 0 and 1 always fall outside this window.
     */
    public static final int centerWindow = FixedMath.parse("0.05");
    public static final int aimMargin = FixedMath.parse("0.051");
    public static final int straightSpread = FixedMath.parse("0.10");
    /**
     * Delivery speeds are 10 to 14 by power off centre, 18 straight and 20 under confidenceMax,
     * and speedFactor scales all of them.
     */
    private static final int bowlSpeedMin = FixedMath.parse("10");
    private static final int bowlSpeedMax = FixedMath.parse("14");
    private static final int bowlSpeedStraight = FixedMath.parse("18");
    private static final int bowlSpeedFast = FixedMath.parse("20");
    /**
     * turnRate scales sideSpin in state 4; swingRate scales the in-flight drift in stepBall.
     */
    private static final int turnRate = FixedMath.parse("6");
    private static final int swingRate = FixedMath.parse("5");
    /**
     * Largest CPU batter aim error before the run-rate term in rollAimError.
     */
    private static final int aimErrorScale = FixedMath.parse("0.375");
    /**
     * Limits on |off| beyond which a bat contact becomes an edge in updateBatting: 0.25 under
     * confidenceMax, 0.35 on a straight ball, and 0.15 when both hold.
     */
    private static final int sideMin = FixedMath.parse("0.25");
    private static final int sideMax = FixedMath.parse("0.35");
    private static final int sideTight = FixedMath.parse("0.15");
    /**
     * World positions are x, y, z, with y rising from the bowler's end toward the batter and z as
     * height.
     */
    public int[] batterPos = new int[3];
    public int[] fielderPos = new int[3];
    public int[] ballPos = new int[3];
    public int[] ballVel = new int[3];
    /**
     * Recomputed from ballSwing on every state-4 tick, and added to x speed at the first bounce,
     * scaled by spinFactor.
     */
    public int sideSpin;
    /**
     * Landing x and y that playShot predicts; fielderVel steers the fielder there.
     */
    public int[] predictedPos = new int[2];
    public int[] fielderVel = new int[2];
    /**
     * Delivery target: setBallVelocity times the launch so that, before drift, the ball reaches
     * the ground at this x and y.
     */
    public int[] aimPos = new int[3];
    /**
     * Points where the ball crossed the batter's and the stumps' lines, filled by projectToLine.
     */
    public int[] crossingPos = new int[3];
    public int[] stumpsCrossingPos = new int[3];
    /**
     * Bat span and body reach in x, set in updateBatting when the ball reaches the batter.
     */
    public int batLeft = 0;
    public int batRight = 0;
    public int reachRight = 0;
    /**
     * Ground contacts this ball. playShot and deflectBall raise it to at least 1, a value of 2
     * triggers scoring, and anything above 5 ends states 5 and 6.
     */
    public int bounceCount = 0;
    /**
     * -999 means no curve; otherwise -1, 0 or 1 turns the shot by 10 angle units per step in
     * playShot.
     */
    public int curveState = -999;
    /**
     * Set in state 0 from CricketScreen.tabIndex and battingSide.
     */
    public int isBatting = 0;
    public int isFielding = 0;
    /**
     * Reset to 0 when it reaches 3, so it stays within 0..2 as an index into runRateLimits and
     * errorByDifficulty.
     */
    public int outs = 0;
    public int catches = 0;
    public int inningsIndex = 0;
    /**
     * Indexed by batting side, not by innings: state 7 adds to inningsRuns[battingSide].
     */
    public int[] inningsRuns = new int[2];
    /**
     * Raised as each ball is readied in state 0; a wide hands it back.
     */
    public int ballsBowled = 0;
    public boolean cpuBatting = false;
    public boolean cpuBowling = false;
    /**
     * Set in state 3 for some CPU opponents; the aim point is picked again once run-up progress
     * passes randomTarget, which lies between 0.5 and 0.75.
     */
    public boolean rollPending = false;
    public int randomTarget = 0;
    public boolean shotPlayed = false;
    public boolean noSwing = false;
    /**
     * Player feedback flags, all cleared in state 0.
     */
    public boolean needsMorePower = false;
    public boolean catchPressedEarly = false;
    public boolean catchPressedLate = false;
    /**
     * 0 or 1; swapped by startNextInnings except in mode 2.
     */
    public int battingSide = 0;
    /**
     * -1 until the ball is scored.
     */
    public int runsThisBall = 0;
    public int extraRuns = 0;
    /**
     * -1 means not settled, 0 runs, 1 caught, 2 bowled, 3 near miss and 4 wide; state 7 acts on
     * it.
     */
    public int outcome = 0;
    /**
     * Both stay within 0..10; at 10 in state 0 they switch on doubleRuns or confidenceMax for that
     * ball.
     */
    public int pressure = 0;
    public int confidence = 0;
    public boolean edgeHit = false;
    public boolean doubleRuns = false;
    public boolean confidenceMax = false;
    public boolean nearCenter = false;
    public boolean playerTurn = false;
    /**
     * playShot sets catchActive for a landing near the bowler; catchTaken comes from attemptCatch
     * or a CPU roll, and both are read when the ball lands.
     */
    public boolean catchTaken = false;
    public boolean catchActive = false;
    public boolean dropped = false;
    public boolean releasedTooLate = false;
    /**
     * Both count down by Application.STEP_MILLIS per update.
     */
    public int introTimer = 2000;
    public int wicketTimer = 0;
    /**
     * Normalized 0..1 controls, centred at 0.5.
     */
    public int batterX = 32768;
    public int batterY = 32768;
    public int cursorX = 32768;
    public int cursorY = 32768;
    public int ballSwing = 32768;
    /**
     * Delivery choice from 0 to 1: below 0.5 gives ballType 0, above gives 1, and within
     * centerWindow of 0.5 gives 2.
     */
    public int bowlPower = 32768;
    /**
     * Set to -1.0 at state 4 until a shot power is given; a CPU batter uses cpuShotPower instead.
     */
    public int shotPower = 32768;
    public int targetX = 32768;
    public int targetY = 32768;
    public int zoneX = 32768;
    public int zoneY = 32768;
    /**
     * Indices read here: 0 to 2 are zone weights, 4 is accuracy, 5 is catch chance, 6 is CPU shot
     * power and 7 is aim control, each on a 0..100 scale.
     */
    public static int[] bowlerStats;
    /**
     * Nine weights, one for each zone, numbered row * 3 + column.
     */
    public static int[] zoneWeights;
    public static final int maxSpeedFactor = FixedMath.parse("1.25");
    public static final int minSpinFactor = FixedMath.parse("0.20");
    /**
     * Reset to 1.0 for every ball; only computeBowlPower for a CPU bowler changes them.
     */
    public static int speedFactor = 0x10000;
    public static int swingFactor = 0x10000;
    public static int spinFactor = 0x10000;
    /**
     * A ballType 0 delivery at or above this bowlPower may only aim at the middle column in
     * isZoneAllowed.
     */
    public static final int shortZoneLimit = FixedMath.parse("0.25");
    /**
     * Indexed by ballType and read by updateTargets.
     */
    private static final int[] spinScale;
    private static final int[] swingScale;
    private static final int aimBias;
    private static final int edgeMargin;
    /**
     * Static and so shared; rolled by rollAimError and added to targetX in updateTargets.
     */
    public static int aimError;
    /**
     * Indexed [CricketScreen.cupIndex][outs].
     */
    public static int[][] errorByDifficulty;
    /**
     * Run-rate ratios, indexed by outs, that the chasing side must beat before extra aim error
     * applies.
     */
    public static int[] runRateLimits;
    /**
     * Scratch vector for setBallVelocity.
     */
    private static int[] direction;
    public int ballType = 0;
    /**
     * Ball y at the end of the previous updateBatting call; static, so it carries over between
     * deliveries.
     */
    private static int lastBallY;
    /**
     * Set by endInnings; the next setState(0) then starts the next innings.
     */
    public boolean inningsOver = false;

    static
    {
        // Index 2, the straight ball, gets the widest aim spread; the low-cursor type 0 aim also
        // borrows it.
        spinScale = new int[]{FixedMath.parse("1.0"), FixedMath.parse("1.0"), FixedMath.parse("1.5")};
        swingScale = new int[]{FixedMath.parse("1.5"), FixedMath.parse("1.4"), 0};
        aimBias = FixedMath.parse("-0.05");
        edgeMargin = FixedMath.parse("0.10");
        aimError = 0;
        errorByDifficulty = new int[][]{{FixedMath.parse("0.4"), FixedMath.parse("0.2"), FixedMath.parse("0.1")},
            {FixedMath.parse("0.3"), FixedMath.parse("0.15"), FixedMath.parse("0.1")},
            {FixedMath.parse("0.2"), FixedMath.parse("0.1"), FixedMath.parse("0.05")}};
        // Entries run 1.0, 1.25 and 1.5 by outs, so each out lets the chase run faster before
        // extra error applies.
        runRateLimits = new int[]{65536, FixedMath.parse("1.25"), FixedMath.parse("1.5")};
        direction = new int[2];
        lastBallY = 0;
    }

    // Fraction of the current state's duration that has elapsed.
    public final int stateProgress()
    {
        // Example: a stateTick of 1.25 against a totalTicks of 2.5 gives 32768. A totalTicks of 0,
        // as state 2 sets for battingSide 0, reports 1.0 instead of dividing.
        if (totalTicks > 0)
        {
            return (int)(((long)stateTick << 16) / totalTicks);
        }
        return 65536;
    }

    // Animation frame index for the current state's progress, clamped to [0, frames - 1].
    public final int progressFrame(int frames)
    {
        int progress = stateProgress();
        // frames times progress as a 16.16 product; the two branches differ only in rounding
        // direction. Example: 8 frames at progress 0.5 give 4.0, frame 4, while progress 1.0 gives
        // 8, which is clamped to 7.
        int scaled = ((frames << 16 ^ progress) & 0x8000000) != 0 ? -(int)((long)-(frames << 16) * progress >> 16)
            : (int)((long)(frames << 16) * progress >> 16);
        int frame = scaled < 0 ? -(-scaled >> 16) : scaled >> 16;
        if (frame < 0)
        {
            return 0;
        }
        if (frame > frames - 1)
        {
            return frames - 1;
        }
        return frame;
    }

    /**
     * CPU batter's shot power: a roll from bowlerStats[6] - 5 up to 95, as a fraction of 100.
     * Example: a stat of 60 gives 0.55 to 0.95.
     */
    private static int cpuShotPower()
    {
        int skill = 100 - randRange(0, 100 - bowlerStats[6]);
        skill -= 5;
        return (skill < 0 ? -(-skill << 16) : skill << 16) / 100;
    }

    /**
     * Picks zone 0, 1 or 2 by the weights bowlerStats[0..2]; the roll runs from 0 to their sum
     * inclusive, and ties go to the lower zone. Example: weights 30, 50 and 20 give zone 0 for
     * rolls 0-30, 1 for 31-80 and 2 for 81-100.
     */
    private int chooseZone()
    {
        // With confidenceMax on, opponent 12 always bowls zone 2, the straight ball; no other
        // index passes this test.
        if (confidenceMax && CricketScreen.opponentIndex > 5 && CricketScreen.opponentIndex == 12)
        {
            return 2;
        }
        int roll;
        if ((roll = randRange(0, bowlerStats[0] + bowlerStats[1] + bowlerStats[2])) <= bowlerStats[0])
        {
            return 0;
        }
        if (roll <= bowlerStats[0] + bowlerStats[1])
        {
            return 1;
        }
        return 2;
    }

    /**
     * Returns a bowlPower for the zone and sets the static speed, swing and spin factors from
     * bowlerStats[4]. Zone 0 stays below 0.5 - aimMargin and zone 1 above 0.5 + aimMargin, with
     * more accuracy pushing them toward the ends; zone 2 stays near 0.5.
     */
    private int computeBowlPower(int zone)
    {
        int skill = (bowlerStats[4] < 0 ? -(-bowlerStats[4] << 16) : bowlerStats[4] << 16) / 100;
        // speedFactor runs from 0.5 at skill 0 to 0.5 + 0.75 = 1.25 at skill 1.0. It scales the
        // delivery speed in setBallVelocity.
        speedFactor = (((skill ^ maxSpeedFactor - 32768) & 0x8000000) != 0
            ? -(int)((long)-skill * (maxSpeedFactor - 32768) >> 16)
            : (int)((long)skill * (maxSpeedFactor - 32768) >> 16)) + 32768;
        // swingFactor is skill times 2, ranging from 0 to 2. It scales the sideways drift in
        // stepBall.
        swingFactor = ((skill ^ 0x20000) & 0x8000000) != 0
            ? -(int)(-skill * 131072L >> 16)
            : (int)(skill * 131072L >> 16);
        // spinFactor runs from minSpinFactor (0.20) at skill 0 up to 1.0 at skill 1.0. It scales the
        // first-bounce side kick.
        spinFactor = (((skill ^ 65536 - minSpinFactor) & 0x8000000) != 0
            ? -(int)((long)-skill * (65536 - minSpinFactor) >> 16)
            : (int)((long)skill * (65536 - minSpinFactor) >> 16)) + minSpinFactor;
        // hit rolls between bowlerStats[4] and 100, and under a stat of 80 it is also capped at
        // stat + 20. Example: a stat of 50 rolls 50 to 100, capped at 70.
        int hit = 100 - randRange(0, 100 - bowlerStats[4]);
        if (bowlerStats[4] < 80)
        {
            hit = hit < bowlerStats[4] + 20 ? hit : bowlerStats[4] + 20;
        }
        // Opponent 1 eases in over its first 12 balls; ballsBowled already counts this ball, so
        // ball 3 keeps 3/12 of hit.
        if (CricketScreen.opponentIndex == 1 && ballsBowled < 12)
        {
            hit = hit * ballsBowled / 12;
        }
        int accuracy = (hit < 0 ? -(-hit << 16) : hit << 16) / 100;
        int aim = 0;
        switch (zone)
        {
            case 0:
            {
                // Example: accuracy 0.9 gives 0.05, while accuracy 0.2 gives 0.4, closer to the
                // centre.
                int value = (65536 - accuracy) / 2;
                aim = value < 0 ? 0 : value > 32768 - aimMargin ? 32768 - aimMargin : value;
                break;
            }
            case 1:
            {
                // Example: accuracy 0.9 gives 0.95, while accuracy 0.05 would give 0.525 and is
                // lifted to 0.551.
                int value = accuracy / 2 + 32768;
                aim = value < 32768 + aimMargin ? 32768 + aimMargin : value > 65536 ? 65536 : value;
                break;
            }
            case 2:
                // 0.5 minus 0.1 times the miss fraction, so accuracy 0.8 gives 0.48. Above
                // accuracy 0.5 the result stays inside centerWindow, which makes a straight ball.
                aim = (((straightSpread ^ -(65536 - accuracy)) & 0x8000000) != 0
                    ? -(int)((long)-straightSpread * -(65536 - accuracy) >> 16)
                    : (int)((long)straightSpread * -(65536 - accuracy) >> 16)) + 32768;
                break;
            default:
                break;
        }
        return aim;
    }

    /**
     * zone % 3 is the column and zone / 3 the row. A straight ball keeps only the middle column,
     * ballType 0 loses row 0, ballType 1 loses the middle column, and ballType 0 at a bowlPower of
     * 0.25 or more also loses the side columns.
     */
    private boolean isZoneAllowed(int zone)
    {
        if (nearCenter && zone % 3 != 1 || ballType == 0 && zone <= 2 || ballType == 1 && zone % 3 == 1
            || ballType == 0 && zone % 3 != 1 && bowlPower >= shortZoneLimit)
        {
            return false;
        }
        return true;
    }

    // Picks one of the 3x3 target zones by weight and a random point inside it.
    private void pickAimPoint()
    {
        // Only allowed zones add to the total, so the roll below spans just them.
        int total = 0;
        for (int zone = 0; zone < 9; zone++)
        {
            if (isZoneAllowed(zone))
            {
                total += zoneWeights[zone];
            }
        }
        // Subtracts allowed weights in zone order until the roll is used up. Example: allowed
        // weights 10, 0 and 30 with a roll of 25 pass the first two zones and stop in the third.
        int roll = randRange(0, total);
        int zone;
        for (zone = 0; zone < 9; zone++)
        {
            if (isZoneAllowed(zone))
            {
                roll -= zoneWeights[zone];
            }
            if (roll <= 0)
            {
                break;
            }
        }
        // 21845 is a third of 1.0, so each zone spans a third of each axis. Example: zone 5
        // (column 2, row 1) gives zoneX 0.667 to 1.0 and zoneY 0.333 to 0.667.
        zoneX = randRange(0, 21845) + zone % 3 * 21845;
        zoneY = randRange(0, 21845) + zone / 3 * 21845;
        // A bowler under 75 accuracy has zoneX scaled toward 0.5 by (stat + 25) / 100. Example: a
        // stat of 50 scales by 0.75, so 0.9 becomes 0.8.
        if (bowlerStats[4] < 75)
        {
            int spread = (bowlerStats[4] + 25 < 0 ? -(-(bowlerStats[4] + 25) << 16) : bowlerStats[4] + 25 << 16) / 100;
            zoneX -= 32768;
            zoneX = ((zoneX ^ spread) & 0x8000000) != 0 ? -(int)((long)-zoneX * spread >> 16)
                : (int)((long)zoneX * spread >> 16);
            zoneX += 32768;
        }
    }

    /**
     * Returns the same -999 that curveState uses for no curve, so state 4 always goes on to the
     * nearCenter curve roll.
     */
    private static int noCurve()
    {
        return -999;
    }

    /**
     * True when a roll of 0 to 100 falls below bowlerStats[5]; a stat of 50 wins on 50 of the 101
     * outcomes.
     */
    private static boolean rollChance()
    {
        if (randRange(0, 100) < bowlerStats[5])
        {
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Turns cursorX, cursorY, ballSwing and ballType into the batter's aim in targetX and targetY,
     * then adds aimError and clamps to 0..1. State 3 runs it every tick, and state 4 once more for
     * a CPU batter.
     */
    private void updateTargets()
    {
        // The aim starts mirrored around 0.5 from cursorX and is scaled by the spin factor for
        // the ball type.
        targetX = -(((cursorX - 32768 ^ spinScale[ballType]) & 0x8000000) != 0
            ? -(int)((long)-(cursorX - 32768) * spinScale[ballType] >> 16)
            : (int)((long)(cursorX - 32768) * spinScale[ballType] >> 16)) + 32768;
        // swing mirrors ballSwing around 0.5 with swingScale, and type 2 has a scale of 0 and so
        // no swing. Example for targetX above: cursorX 0.7 at type 2's scale of 1.5 gives 0.5 -
        // 0.3 = 0.2.
        int swing = -(((ballSwing - 32768 ^ swingScale[ballType]) & 0x8000000) != 0
            ? -(int)((long)-(ballSwing - 32768) * swingScale[ballType] >> 16)
            : (int)((long)(ballSwing - 32768) * swingScale[ballType] >> 16));
        if (ballType == 0)
        {
            // Type 0 swing grows with how far short of the batter aimPos lies, reaching full
            // strength at a quarter of the pitch or more. Example: an aimPos 1.88 short, about
            // half of 3.76, halves the swing.
            int length = batterPos[1] - aimPos[1] < 0 ? 0
                : batterPos[1] - aimPos[1] > quarterPitchLength ? quarterPitchLength : batterPos[1] - aimPos[1];
            int scale = (int)(((long)length << 16) / quarterPitchLength);
            swing = ((swing ^ scale) & 0x8000000) != 0 ? -(int)((long)-swing * scale >> 16)
                : (int)((long)swing * scale >> 16);
        }
        if (ballType == 1)
        {
            // Type 1 swing is damped to between 0.7 at cursorY 1.0 and 1.0 at cursorY 0.
            int damp = (((65536 - cursorY ^ FixedMath.parse("0.3")) & 0x8000000) != 0
                ? -(int)((long)-(65536 - cursorY) * FixedMath.parse("0.3") >> 16)
                : (int)((long)(65536 - cursorY) * FixedMath.parse("0.3") >> 16)) + FixedMath.parse("0.7");
            swing = ((swing ^ damp) & 0x8000000) != 0 ? -(int)((long)-swing * damp >> 16)
                : (int)((long)swing * damp >> 16);
        }
        targetX += swing;
        targetX += aimBias;
        if (ballType == 0)
        {
            // Type 0 height target from cursorY: above 0.5 gives 0.5, above 0.3 gives 1.0, and 0.3
            // or less gives 0.
            if (cursorY > FixedMath.parse("0.5"))
            {
                targetY = 32768;
            } else if (cursorY > FixedMath.parse("0.3"))
            {
                targetY = 65536;
            } else
            {
                targetY = 0;
                // For low cursorY on type 0, the swing and bias computed above are thrown away and
                // the aim is rebuilt with the larger spinScale[2].
                targetX = -(((cursorX - 32768 ^ spinScale[2]) & 0x8000000) != 0
                    ? -(int)((long)-(cursorX - 32768) * spinScale[2] >> 16)
                    : (int)((long)(cursorX - 32768) * spinScale[2] >> 16)) + 32768;
            }
        } else
        {
            targetY = 32768;
        }
        // aimError is rolled in state 3 for a CPU batter; otherwise it keeps whatever the last
        // roll left.
        targetX += aimError;
        targetX = targetX < 0 ? 0 : targetX > 65536 ? 65536 : targetX;
        // From opponent 6 up, a non-type-0 aim within 0.1 of either edge is moved back to the
        // centre.
        if (CricketScreen.opponentIndex >= 6 && ballType != 0 && (targetX < edgeMargin || targetX > 65536 - edgeMargin))
        {
            targetX = 32768;
        }
    }

    /**
     * Rolls the CPU batter's aim error: the bound is 0.375 times (1 - bowlerStats[7] / 100), and
     * the result is uniform between minus and plus that bound. Example: a stat of 60 gives a bound
     * of 0.15.
     */
    private void rollAimError()
    {
        int control = 65536 - (bowlerStats[7] < 0 ? -(-bowlerStats[7] << 16) : bowlerStats[7] << 16) / 100;
        aimError = ((aimErrorScale ^ control) & 0x8000000) != 0 ? -(int)((long)-aimErrorScale * control >> 16)
            : (int)((long)aimErrorScale * control >> 16);
        // A chasing side ahead of the required rate makes the aim less accurate. A chase of no
        // runs has no rate to be ahead of.
        if (ballsBowled > 6 && CricketScreen.gameMode != 2 && inningsRuns[0] > 0
            && (int)(((long)(inningsRuns[1] * ballsPerInnings[CricketScreen.gameMode] / ballsBowled) << 16) / inningsRuns[0])
                > runRateLimits[outs])
        {
            // Example: inningsRuns[1] of 20 after 12 of 24 balls projects 40; against
            // inningsRuns[0] of 30 that is a ratio of 1.33, above the 0-out limit of 1.0, so cup 0
            // adds 0.375 * 0.4 = 0.15.
            int difficultyError = errorByDifficulty[CricketScreen.cupIndex][outs];
            aimError += ((aimErrorScale ^ difficultyError) & 0x8000000) != 0
                ? -(int)((long)-aimErrorScale * difficultyError >> 16)
                : (int)((long)aimErrorScale * difficultyError >> 16);
        }
        aimError = randRange(-aimError, aimError);
    }

    /**
     * Reseeds the shared static rng from the low 32 bits of the clock.
     */
    public CricketBatting()
    {
        rng.setSeed((int)System.currentTimeMillis());
    }

    /**
     * Integer from a to b inclusive, since the modulus has b - a + 1 values. Example: randRange(0,
     * 2) yields 0, 1 or 2.
     */
    private static int randRange(int a, int b)
    {
        return Math.abs(rng.nextInt()) % ((b - a) + 1) + a;
    }

    /**
     * Puts the ball back at the release point with no motion, spin or bounces; state 4 calls it
     * before startDelivery.
     */
    public final void resetBall()
    {
        ballPos[0] = bowlerStart[0];
        ballPos[1] = bowlerStart[1];
        ballPos[2] = bowlerStart[2];
        ballVel[0] = 0;
        ballVel[1] = 0;
        ballVel[2] = 0;
        sideSpin = 0;
        bounceCount = 0;
    }

    // Vertical launch speed that lands the ball after the given flight time.
    private static int computeSpeed(int flightTime)
    {
        // Solves height + v t + g t^2 / 2 = 0 for v. Example: a release height of 1.5 and a flight
        // time of 1.0 give -(1.5 - 4.9) = 3.4 upward.
        int height = bowlerStart[2];
        int g = gravity;
        int drop = ((g ^ flightTime) & 0x8000000) != 0 ? -(int)((long)-g * flightTime >> 16) : (int)((long)g * flightTime >> 16);
        return -((int)(((long)height << 16) / flightTime)
            + (((drop ^ 0x8000) & 0x8000000) != 0 ? -(int)(-drop * 32768L >> 16) : (int)(drop * 32768L >> 16)));
    }

    // Time until the ball reaches the ground from its current height and vertical speed.
    private int timeToGround()
    {
        // Takes the later root of s + v t + g t^2 / 2 = 0; with g negative and s at or above 0,
        // the square root's argument is never negative. Example: s 0 and v 8 give 16 / 9.8, about
        // 1.63.
        int s = ballPos[2];
        int g = gravity;
        int v = ballVel[2];
        int vSquared = (int)((long)v * v >> 16);
        int twoGs = 2 * (((g ^ s) & 0x8000000) != 0 ? -(int)((long)-g * s >> 16) : (int)((long)g * s >> 16));
        return (int)(((long)(-v - FixedMath.sqrt(vSquared - twoGs)) << 16) / g);
    }

    /**
     * Launches the delivery at aimPos. The horizontal speed comes from power or the straight or
     * fast preset, times speedFactor; the vertical speed comes from computeSpeed so the ball comes
     * down at aimPos; and totalTicks becomes the time the forward speed takes to cover
     * pitchLength.
     */
    private void setBallVelocity(int power)
    {
        int speed;
        if (nearCenter)
        {
            speed = bowlSpeedStraight;
        } else
        {
            // Off-centre deliveries interpolate from 10 to 14 by power. Example: power = 0.5 gives 12.
            speed = bowlSpeedMin + (((power ^ bowlSpeedMax - bowlSpeedMin) & 0x8000000) != 0
                ? -(int)((long)-power * (bowlSpeedMax - bowlSpeedMin) >> 16)
                : (int)((long)power * (bowlSpeedMax - bowlSpeedMin) >> 16));
        }

        if (confidenceMax)
        {
            speed = bowlSpeedFast;
        }

        speed = ((speedFactor ^ speed) & 0x8000000) != 0 ? -(int)((long)-speedFactor * speed >> 16)
            : (int)((long)speedFactor * speed >> 16);

        // Only x and y enter the direction, so speed is horizontal and the drop is solved
        // separately.
        direction[0] = aimPos[0] - bowlerStart[0];
        direction[1] = aimPos[1] - bowlerStart[1];

        // normalize is expected to return the original length, so flightTime is distance divided by
        // speed, the flight time passed to computeSpeed.
        int flightTime = (int)(((long)VectorMath.normalize(direction, direction) << 16) / speed);

        ballVel[0] = ((direction[0] ^ speed) & 0x8000000) != 0 ? -(int)((long)-direction[0] * speed >> 16)
            : (int)((long)direction[0] * speed >> 16);
        ballVel[1] = ((direction[1] ^ speed) & 0x8000000) != 0 ? -(int)((long)-direction[1] * speed >> 16)
            : (int)((long)direction[1] * speed >> 16);
        ballVel[2] = computeSpeed(flightTime);

        // This is state 4's length, since setState(4) sets none of its own. Example: a straight 18
        // at speedFactor 1.0 gives about 15.05 / 18 = 0.84.
        totalTicks = (int)(((long)pitchLength << 16) / ballVel[1]);
    }

    private void startDelivery()
    {
        // Bowling speed is derived from bowlPower, chosen in state 2.
        setBallVelocity(bowlPower);
        // A still fielder stays put until playShot predicts a catchable landing.
        fielderVel[0] = 0;
        fielderVel[1] = 0;
    }

    /**
     * Uses only horizontal distance, ignoring height; the 3.5 reach (0x38000) is tighter than
     * catchRadius.
     */
    private boolean isInCatchReach()
    {
        int dx = ballPos[0] - fielderPos[0];
        int dy = ballPos[1] - fielderPos[1];
        int dist = FixedMath.sqrt((int)((long)dx * dx >> 16) + (int)((long)dy * dy >> 16));
        int radius = 0x38000;
        if (dist < radius)
        {
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * A press within reach sets catchTaken, which handleBounce passes to resolveCatch when the
     * ball lands. A press out of reach only sets catchPressedEarly, so a catchActive ball is then
     * dropped.
     */
    public final void attemptCatch()
    {
        if (isInCatchReach())
        {
            catchTaken = true;
            return;
        }
        catchPressedEarly = true;
    }

    /**
     * Settles a catchable landing: a catch is outcome 1 and starts the wicket pause, while a drop
     * is a dot ball with outcome 0 that costs 2 confidence.
     */
    private void resolveCatch(boolean caught)
    {
        if (caught)
        {
            outcome = 1;
            // A wicket freezes the ball. bounceCount 6 makes state 5 or 6 exit to state 7 once
            // wicketTimer runs out.
            ballVel[0] = ballVel[1] = ballVel[2] = 0;
            wicketTimer = 2000;
            bounceCount = 6;
            GameScreen.bowlerAnim = 6;
            GameScreen.bowlerFrame = randRange(0, 2);
            catches++;
        } else
        {
            dropped = true;
            GameScreen.bowlerAnim = 5;
            GameScreen.bowlerFrame = 0;
            outcome = 0;
            runsThisBall = 0;
        }
        if (dropped)
        {
            // dropped is cleared in state 0 and set only in the branch above, so only a drop
            // lowers confidence, floored at 0.
            confidence = confidence - 2 < 0 ? 0 : confidence - 2 > 10 ? 10 : confidence - 2;
        }
        // Clearing it keeps any later landing from being judged as a catch again.
        catchActive = false;
    }

    /**
     * Keeps pressure within 0..10. A CPU batter against opponent 11 or higher gets half the amount
     * again, rounded down, so +2 becomes +3 and +1 stays +1.
     */
    private void addPressure(int amount)
    {
        pressure = pressure + amount < 0 ? 0 : pressure + amount > 10 ? 10 : pressure + amount;
        if (cpuBatting && CricketScreen.opponentIndex >= 11)
        {
            pressure = pressure + amount / 2 < 0 ? 0 : pressure + amount / 2 > 10 ? 10 : pressure + amount / 2;
        }
    }

    // Handles the ball hitting the ground: bounce damping, scatter and scoring on the second bounce.
    private boolean handleBounce()
    {
        // Acts only when the ball is below ground or its y is below -50; in the second case it is
        // bounced from height 0 even if still in the air.
        if (ballPos[2] >= 0 && ballPos[1] >= -(50 << 16))
        {
            return false;
        }

        int groundType = GameScreen.groundType;
        // Out-of-range ground types use the end entries.
        int damping = dragTable[groundType < 0 ? 0 : groundType > 4 ? 4 : groundType];
        bounceCount++;
        // A caught ball stops dead at each later contact instead of bouncing.
        if (outcome == 1)
        {
            ballVel[0] = 0;
            ballVel[1] = 0;
            ballVel[2] = 0;
            ballPos[2] = 0;
            return true;
        }
        // Reflects upward and damps. Example: landing at -6.0 on ground type 2 rebounds at 3.0.
        ballVel[2] = ballVel[2] < 0 ? -ballVel[2] : ballVel[2];
        ballVel[2] = ((ballVel[2] ^ damping) & 0x8000000) != 0 ? -(int)((long)-ballVel[2] * damping >> 16)
            : (int)((long)ballVel[2] * damping >> 16);
        ballPos[2] = 0;
        // Example: ground type 1 scatters each horizontal component by up to 1.0, or by 2.25 under
        // confidenceMax.
        int jitter = jitterTable[GameScreen.groundType < 0 ? 0 : GameScreen.groundType > 4 ? 4 : GameScreen.groundType];
        if (confidenceMax)
        {
            jitter += jitterMax;
        }
        ballVel[0] += randRange(-jitter, jitter);
        ballVel[1] += randRange(-jitter, jitter);

        if (bounceCount == 1)
        {
            // Only the first bounce of a sweep-side shot gets the sideways kick scaled by
            // spinFactor.
            if (bowlPower <= sweepThreshold)
            {
                if (confidenceMax)
                {
                    ballVel[0] += ((spinFactor ^ sideSpin * 2) & 0x8000000) != 0
                        ? -(int)((long)-spinFactor * (sideSpin * 2) >> 16)
                        : (int)((long)spinFactor * (sideSpin * 2) >> 16);
                } else
                {
                    ballVel[0] += ((spinFactor ^ sideSpin) & 0x8000000) != 0
                        ? -(int)((long)-spinFactor * sideSpin >> 16)
                        : (int)((long)spinFactor * sideSpin >> 16);
                }
            }
        } else if (bounceCount > 1)
        {
            // From the second contact on, each bounce keeps three quarters of the horizontal
            // speed.
            ballVel[0] = ballVel[0] * 3 / 4;
            ballVel[1] = ballVel[1] * 3 / 4;
        }
        // Scoring is settled once, on the second bounce of a struck ball, by distance from
        // batterPos.
        if (bounceCount == 2 && state == 5)
        {
            // carry is the horizontal distance from the batter's position to this landing.
            int tx = batterPos[0] - ballPos[0];
            int ty = batterPos[1] - ballPos[1];
            int carry = FixedMath.sqrt((int)((long)tx * tx >> 16) + (int)((long)ty * ty >> 16));
            // The landing halves the horizontal speed and stops the fielder, whose run only served
            // the catch.
            ballVel[0] = ((ballVel[0] ^ 0x8000) & 0x8000000) != 0 ? -(int)(-ballVel[0] * 32768L >> 16)
                : (int)(ballVel[0] * 32768L >> 16);
            ballVel[1] = ((ballVel[1] ^ 0x8000) & 0x8000000) != 0 ? -(int)(-ballVel[1] * 32768L >> 16)
                : (int)(ballVel[1] * 32768L >> 16);
            fielderVel[0] = 0;
            fielderVel[1] = 0;

            // Only a ball landing in front of the batter, toward the bowler, can score or be
            // caught; one landing behind is a dot ball.
            if (ballPos[1] < batterPos[1])
            {
                int bx = bowlerPos[0] - ballPos[0];
                int by = bowlerPos[1] - ballPos[1];
                int dist = FixedMath.sqrt((int)((long)bx * bx >> 16) + (int)((long)by * by >> 16));
                // A ball landing within catchRadius of the bowler while catchActive
                // can be caught or missed.
                if (dist < catchRadius && catchActive)
                {
                    // A CPU fielder holds the ball with the bowlerStats[5] chance, even without
                    // attemptCatch.
                    if (cpuBowling && rollChance())
                    {
                        catchTaken = true;
                    }
                    resolveCatch(catchTaken);
                } else
                {
                    // Example: a carry of 25 scores 4 and adds 1 pressure, while 31 scores 6 and
                    // adds 2.
                    if (carry < shortRange)
                    {
                        runsThisBall = 0;
                    } else if (carry < longRange)
                    {
                        runsThisBall = 4;
                        addPressure(1);
                    } else
                    {
                        runsThisBall = 6;
                        addPressure(2);
                    }
                    outcome = 0;
                }
            } else
            {
                runsThisBall = 0;
                outcome = 0;
            }
        }
        return true;
    }

    /**
     * Sends the ball off the bat edge or the body at a third of its speed, toward +y past the
     * batter, in the given direction, with 1.0 added upward. A body hit also cancels runs and
     * lowers pressure by 3.
     */
    private void deflectBall(int angle, boolean hitBody)
    {
        int power = VectorMath.length(ballVel) / 3;
        // wrap the angle into one full turn
        for (; angle < 0; angle += 16777217)
        {
            ;
        }
        for (; angle > 16777216; angle -= 16777217)
        {
            ;
        }
        ballVel[0] = -FixedMath.sin(angle);
        // Adding 4194304, a quarter of the 16777216 turn, turns sin into cos, so angle 0 heads
        // straight along +y.
        ballVel[1] = FixedMath.sin(angle + 4194304);
        // The lift is added before the power scaling below, so it is not scaled.
        ballVel[2] += 0x10000;
        ballVel[0] = ((ballVel[0] ^ power) & 0x8000000) != 0 ? -(int)((long)-ballVel[0] * power >> 16)
            : (int)((long)ballVel[0] * power >> 16);
        ballVel[1] = ((ballVel[1] ^ power) & 0x8000000) != 0 ? -(int)((long)-ballVel[1] * power >> 16)
            : (int)((long)ballVel[1] * power >> 16);
        if (hitBody)
        {
            pressure = pressure - 3 < 0 ? 0 : pressure - 3 > 10 ? 10 : pressure - 3;
            runsThisBall = 0;
            GameScreen.swingKind = 2;
            GameScreen.swingFrame = 0;
        }
        // Raising the count to 1 makes the next landing bounce 2 or later, so it never gets the
        // first-bounce side kick.
        if (bounceCount == 0)
        {
            bounceCount++;
        }
    }

    /**
     * Hits the ball back toward the bowler. The angle plus any curve sets the direction, power
     * sets the speed (8 to 21.5) and the lift, doubleRuns reshapes the shot, and the predicted
     * landing decides whether the fielder runs for a catch.
     */
    private void playShot(int angle)
    {
        int shotSpeed = 0;
        int power;
        if (!cpuBatting)
        {
            power = shotPower;
        } else
        {
            power = cpuShotPower();
        }
        int shotAngle = angle;
        if (curveState != -999)
        {
            // Each curve step turns the shot by 10 angle units, 10/256 of a turn.
            shotAngle += curveState * 0x140000 / 2;
        }
        // wrap the angle into one full turn
        for (; shotAngle < 0; shotAngle += 16777217)
        {
            ;
        }
        for (; shotAngle > 16777216; shotAngle -= 16777217)
        {
            ;
        }
        // A straight delivery costs a quarter of the power unless doubleRuns is on.
        if (nearCenter && !doubleRuns)
        {
            power = power * 3 / 4;
        }
        // Example: power 0.6 gives 8 + 0.6 * 13.5 = 16.1.
        shotSpeed = (((power ^ maxShotSpeed - minShotSpeed) & 0x8000000) != 0
            ? -(int)((long)-power * (maxShotSpeed - minShotSpeed) >> 16)
            : (int)((long)power * (maxShotSpeed - minShotSpeed) >> 16)) + minShotSpeed;
        shotPlayed = true;
        ballVel[0] = -FixedMath.sin(shotAngle);
        // With -sin and -cos, angle 0 heads straight along -y toward the bowler, the reverse of
        // deflectBall.
        ballVel[1] = -FixedMath.sin(shotAngle + 4194304);
        // Lift is power times 8, so power 0.6 rises at 4.8; shotSpeed does not scale it.
        ballVel[2] = ((power ^ liftScale) & 0x8000000) != 0 ? -(int)((long)-power * liftScale >> 16)
            : (int)((long)power * liftScale >> 16);
        ballVel[0] = ((ballVel[0] ^ shotSpeed) & 0x8000000) != 0 ? -(int)((long)-ballVel[0] * shotSpeed >> 16)
            : (int)((long)ballVel[0] * shotSpeed >> 16);
        ballVel[1] = ((ballVel[1] ^ shotSpeed) & 0x8000000) != 0 ? -(int)((long)-ballVel[1] * shotSpeed >> 16)
            : (int)((long)ballVel[1] * shotSpeed >> 16);
        // With no curve, doubleRuns adds 6.0 of lift, and a power above 0.85 is sent straight up
        // the pitch at the full shotSpeed. With a curve, horizontal speed grows by half and lift
        // falls by a quarter.
        if (doubleRuns)
        {
            if (curveState == -999)
            {
                ballVel[2] += 0x60000;
                if (power > straightShotPower)
                {
                    ballVel[0] = 0;
                    ballVel[1] = -shotSpeed;
                }
            } else
            {
                ballVel[0] = ballVel[0] * 3 / 2;
                ballVel[1] = ballVel[1] * 3 / 2;
                ballVel[2] = ballVel[2] * 3 / 4;
            }
        }
        // In state 5 only gravity acts, so this straight-line landing matches the flight up to the
        // step size.
        int flightTime = timeToGround();
        predictedPos[0] = ballPos[0] + (((ballVel[0] ^ flightTime) & 0x8000000) != 0
            ? -(int)((long)-ballVel[0] * flightTime >> 16)
            : (int)((long)ballVel[0] * flightTime >> 16));
        predictedPos[1] = ballPos[1] + (((ballVel[1] ^ flightTime) & 0x8000000) != 0
            ? -(int)((long)-ballVel[1] * flightTime >> 16)
            : (int)((long)ballVel[1] * flightTime >> 16));
        int px = bowlerPos[0] - predictedPos[0];
        int py = bowlerPos[1] - predictedPos[1];
        int d = FixedMath.sqrt((int)((long)px * px >> 16) + (int)((long)py * py >> 16));
        // A landing within 4.0 of bowlerPos is a catch chance.
        if (d < catchRadius)
        {
            // Divided by flight time, this gives the per-second speed the fielder moves at in
            // states 5 and 6.
            fielderVel[0] = (int)(((long)(predictedPos[0] - fielderPos[0]) << 16) / flightTime);
            fielderVel[1] = (int)(((long)(predictedPos[1] - fielderPos[1]) << 16) / flightTime);
            catchActive = true;
            // A sideways fielder speed over 1.0 either way picks the run animation; slower leaves
            // the animation as it was.
            if (fielderVel[0] > 0x10000)
            {
                GameScreen.bowlerAnim = 2;
                GameScreen.bowlerFrame = 0;
            } else if (fielderVel[0] < -0x10000)
            {
                GameScreen.bowlerAnim = 3;
                GameScreen.bowlerFrame = 0;
            }
        } else
        {
            fielderVel[0] = 0;
            fielderVel[1] = 0;
        }
        // A full toss is raised to 1, so its first landing after the shot is bounce 2, the same as
        // for a ball that pitched once.
        if (bounceCount == 0)
        {
            bounceCount++;
        }
    }

    /**
     * Advances the ball by dt: drift in state 4 only, then gravity, then position from the updated
     * velocity.
     */
    private void stepBall(int dt)
    {
        // Before contact in state 4, the ball drifts sideways in proportion to swing, aim strength
        // and swingFactor.
        if (bowlPower > sweepThreshold && state == 4)
        {
            // Example: ballSwing 0.8, bowlPower 0.9 and swingFactor 1.0 give 0.3 * 5 * 0.9 = 1.35
            // of sideways acceleration.
            int drift = ((ballSwing - 32768 ^ swingRate) & 0x8000000) != 0
                ? -(int)((long)-(ballSwing - 32768) * swingRate >> 16)
                : (int)((long)(ballSwing - 32768) * swingRate >> 16);
            drift = ((drift ^ bowlPower) & 0x8000000) != 0 ? -(int)((long)-drift * bowlPower >> 16)
                : (int)((long)drift * bowlPower >> 16);
            drift = ((drift ^ swingFactor) & 0x8000000) != 0 ? -(int)((long)-drift * swingFactor >> 16)
                : (int)((long)drift * swingFactor >> 16);
            if (confidenceMax)
            {
                drift *= 2;
            }
            ballVel[0] += ((dt ^ drift) & 0x8000000) != 0 ? -(int)((long)-dt * drift >> 16) : (int)((long)dt * drift >> 16);
        }
        // Velocity changes before position, so each step moves at the new velocity.
        ballVel[2] += ((dt ^ gravity) & 0x8000000) != 0 ? -(int)((long)-dt * gravity >> 16) : (int)((long)dt * gravity >> 16);
        ballPos[0] = ballPos[0] + (((ballVel[0] ^ dt) & 0x8000000) != 0 ? -(int)((long)-ballVel[0] * dt >> 16)
            : (int)((long)ballVel[0] * dt >> 16));
        ballPos[1] = ballPos[1] + (((ballVel[1] ^ dt) & 0x8000000) != 0 ? -(int)((long)-ballVel[1] * dt >> 16)
            : (int)((long)ballVel[1] * dt >> 16));
        ballPos[2] = ballPos[2] + (((ballVel[2] ^ dt) & 0x8000000) != 0 ? -(int)((long)-ballVel[2] * dt >> 16)
            : (int)((long)ballVel[2] * dt >> 16));
    }

    // Where the ball crossed the given y line, traced back along its velocity.
    private void projectToLine(int[] out, int line)
    {
        out[0] = ballPos[0];
        out[1] = line;
        out[2] = ballPos[2];
        // Time since the crossing is the distance past the line over the forward speed; ballVel[1]
        // must be nonzero. Example: 0.2 past the line at 10 gives 0.02 back.
        int backTime = (int)(((long)(ballPos[1] - line) << 16) / ballVel[1]);
        out[0] -= ((ballVel[0] ^ backTime) & 0x8000000) != 0 ? -(int)((long)-ballVel[0] * backTime >> 16)
            : (int)((long)ballVel[0] * backTime >> 16);
        out[2] -= ((ballVel[2] ^ backTime) & 0x8000000) != 0 ? -(int)((long)-ballVel[2] * backTime >> 16)
            : (int)((long)ballVel[2] * backTime >> 16);
        // A crossing traced below ground is mirrored to a positive height, so the height tests see
        // its distance from the ground.
        out[2] = out[2] < 0 ? -out[2] : out[2];
    }

    /**
     * One tick of ball play for states 4 to 6. It steps and bounces the ball, then checks whether
     * this step carried it past the batter's line (bat, body or miss) or the stumps' line (miss
     * only).
     */
    private void updateBatting()
    {
        // lastBallY holds where the previous call left the ball, even from the last delivery, so
        // each test needs the ball to go from behind a line to past it within one step.
        boolean swingWasBehind = lastBallY < batterPos[1];
        boolean creaseWasBehind = lastBallY < stumpsPos[1];
        stepBall(Application.STEP_FIXED);
        handleBounce();
        boolean swingNow = ballPos[1] > batterPos[1];
        boolean creaseNow = ballPos[1] > stumpsPos[1];
        if (swingWasBehind && swingNow)
        {
            // Meter mode 0 at the crossing means no swing was started; mode 1 means it was still
            // running, so the meter is reset.
            if (!cpuBatting)
            {
                if (GameScreen.shotMeter.mode == 0)
                {
                    noSwing = true;
                }
                if (GameScreen.shotMeter.mode == 1)
                {
                    releasedTooLate = true;
                    GameScreen.shotMeter.reset();
                }
            }
            // This check also applies to a CPU batter; 16384 is 0.25.
            if (GameScreen.shotMeter.mode == 2 && shotPower < 16384)
            {
                needsMorePower = true;
            }
            batLeft = batterPos[0] - batOffset;
            batRight = batterPos[0] - batOffset - batWidth;
            projectToLine(crossingPos, batterPos[1]);
            int off = 0;
            // The bat spans from batRight to batLeft, batOffset to the left of the target. A human
            // batter also needs shotPower above 0, which is reset to -1 at state 4.
            if (crossingPos[0] > batRight && crossingPos[0] < batLeft && crossingPos[2] < maxHeight && (shotPower > 0 || cpuBatting))
            {
                // off is the contact point from the bat centre in bat widths, from -0.5 at
                // batRight to 0.5 at batLeft. Example: 0.1 toward batLeft on the 0.65 bat gives
                // about 0.15.
                off = (int)(((long)(crossingPos[0] - (batLeft + batRight) / 2) << 16) / batWidth);
                // Moving the ball back onto the crossing point makes the shot or deflection start
                // from the bat.
                for (int i = 0; i < 3; i++)
                {
                    ballPos[i] = crossingPos[i];
                }
                // An edge sends the ball behind with deflectBall and state 6, using the sideMin,
                // sideMax and sideTight limits.
                if (confidenceMax && Math.abs(off) > sideMin || nearCenter && Math.abs(off) > sideMax
                    || confidenceMax && nearCenter && Math.abs(off) > sideTight)
                {
                    // The edge angle is off times 32 units, so an off of 0.3 goes 9.6 units, about
                    // 13.5 degrees, off straight behind.
                    deflectBall(-(((off ^ 0xffe00000) & 0x8000000) != 0 ? -(int)(-off * -2097152L >> 16)
                        : (int)(off * -2097152L >> 16)), false);
                    setState(6);
                } else
                {
                    // The shot angle is off times -32 units, or -20 with a curve, so an off of
                    // 0.25 sends the ball 8 units off straight toward the bowler.
                    int shotAngle = 0;
                    if (curveState == -999)
                    {
                        shotAngle = ((off ^ 0xffe00000) & 0x8000000) != 0 ? -(int)(-off * -2097152L >> 16)
                            : (int)(off * -2097152L >> 16);
                    } else
                    {
                        shotAngle = ((off ^ 0xffec0000) & 0x8000000) != 0 ? -(int)(-off * -1310720L >> 16)
                            : (int)(off * -1310720L >> 16);
                    }
                    playShot(shotAngle);
                    setState(5);
                }
            } else
            {
                // Missed the bat: a crossing between batLeft and batterPos[0] + reachDistance in
                // x, below maxHeight, hits the body.
                reachRight = batterPos[0] + reachDistance;
                if (crossingPos[0] > batLeft && crossingPos[0] < reachRight && crossingPos[2] < maxHeight)
                {
                    // Here off is measured in reachDistance units around the middle of that band.
                    off = (int)(((long)(crossingPos[0] - (batLeft + reachRight) / 2) << 16) / reachDistance);
                    int deflectAngle = ((off ^ 0xffe00000) & 0x8000000) != 0 ? -(int)(-off * -2097152L >> 16)
                        : (int)(off * -2097152L >> 16);
                    for (int i = 0; i < 3; i++)
                    {
                        ballPos[i] = crossingPos[i];
                    }
                    deflectBall(deflectAngle, true);
                    setState(6);
                }
                // If the same step also crossed the stumps' line with no shot played, the ball is
                // judged as a miss.
                if (creaseWasBehind && creaseNow && !shotPlayed)
                {
                    handleMiss();
                }
            }
        } else if (creaseWasBehind && creaseNow && !shotPlayed)
        {
            // deflectBall never sets shotPlayed, so a ball knocked behind in state 6 is still
            // judged here and can still be bowled.
            handleMiss();
        }
        // Saved after any state change above, so the next call compares from here.
        lastBallY = ballPos[1];
    }

    /**
     * Judges a ball passing the stumps with no shot; every branch ends in state 6.
     */
    private void handleMiss()
    {
        projectToLine(stumpsCrossingPos, stumpsPos[1]);
        // Hitting close to the stump centre and below stumpsHeight in height counts as bowled.
        if (Math.abs(stumpsCrossingPos[0]) < bowledRange && stumpsCrossingPos[2] < stumpsHeight)
        {
            // Bowled is outcome 2, with the stumps broken; the return skips the final setState(6),
            // which has already run.
            outcome = 2;
            GameScreen.bowlerAnim = 6;
            GameScreen.bowlerFrame = randRange(0, 2);
            setState(6);
            GameScreen.breakStumps();
            return;
        } else if (Math.abs(stumpsCrossingPos[0]) < nearMissRange)
        {
            outcome = 3;
        } else
        {
            outcome = 4;
        }
        setState(6);
    }

    /**
     * Resets both innings and the scoreboard, picks the batting side, places batter and bowler,
     * and starts state 0 with the intro timer at 3000.
     */
    public final void startMatch()
    {
        outs = 0;
        catches = 0;
        inningsIndex = 0;
        inningsRuns[0] = 0;
        inningsRuns[1] = 0;
        ballsBowled = 0;
        // Mode 2 uses the chosen side; otherwise tab 2 makes side 1 bat and every other tab side
        // 0.
        if (CricketScreen.gameMode == 2)
        {
            battingSide = CricketScreen.battingChoice;
        } else if (CricketScreen.tabIndex == 2)
        {
            battingSide = 1;
        } else
        {
            battingSide = 0;
        }
        introTimer = 3000;
        inningsOver = false;
        cursorX = 32768;
        cursorY = 32768;
        ballSwing = 32768;
        batterX = 32768;
        batterY = 32768;
        batterPos[0] = batterStart[0];
        batterPos[1] = batterStart[1];
        batterPos[2] = batterStart[2];
        fielderPos[0] = runUpStart[0];
        fielderPos[1] = runUpStart[1];
        fielderPos[2] = runUpStart[2];
        playerTurn = CricketScreen.tabIndex == 0;
        pressure = 0;
        confidence = 0;
        setState(0);
    }

    /**
     * Mode 2 counts no outs. Three outs end the innings and reset the count to 0.
     */
    private void addOut()
    {
        if (CricketScreen.gameMode != 2)
        {
            outs++;
            playerTurn = CricketScreen.tabIndex == 0;
            if (outs == 3)
            {
                endInnings();
                outs = 0;
            }
        }
    }

    private void endInnings()
    {
        if (ballsBowled == 0)
        {
            ballsBowled = 1;
        }
        // After the second innings, or in mode 2, the intro is shown again with introTimer at 3000
        // for update's countdown to endMatch.
        if (inningsIndex >= 1 || CricketScreen.gameMode == 2)
        {
            GameScreen.showIntro();
            introTimer = 3000;
        }
        // The next setState(0) sees this flag and calls startNextInnings.
        inningsOver = true;
        playerTurn = CricketScreen.tabIndex == 0;
    }

    /**
     * Clears the per-innings counters and bonuses and swaps the batting side, except in mode 2,
     * where one side keeps batting.
     */
    private void startNextInnings()
    {
        // Resets per-innings counters.
        outs = catches = ballsBowled = pressure = confidence = 0;
        doubleRuns = confidenceMax = false;
        inningsIndex++;
        inningsOver = false;
        if (CricketScreen.gameMode != 2)
        {
            if (battingSide == 1)
            {
                battingSide = 0;
            } else
            {
                battingSide = 1;
            }
        }
    }

    /**
     * Enters state s: each case sets totalTicks and the state's setup, then
     * GameScreen.onStateChange(s) is told. Every change clears input bit 16.
     */
    public final void setState(int s)
    {
        InputFlags.keyState &= ~16;
        // Entering state 7 again would score the ball twice, so the call is ignored.
        if (state == 7 && s == 7)
        {
            return;
        }
        state = s;
        stateTick = 0;
        switch (state)
        {
            // New ball: resets cursors and per-ball flags, counts the ball, and arms doubleRuns or
            // confidenceMax when pressure or confidence stands at 10.
            case 0:
                totalTicks = 0x10000;
                batterX = 32768;
                batterY = 32768;
                cursorX = 32768;
                cursorY = 32768;
                if (inningsOver)
                {
                    startNextInnings();
                }
                // Outside tab 0 both flags stay 0; in tab 0, side 0 sets isFielding and side 1
                // sets isBatting.
                if (CricketScreen.tabIndex != 0)
                {
                    isBatting = 0;
                    isFielding = 0;
                } else if (battingSide == 0)
                {
                    isBatting = 0;
                    isFielding = 1;
                } else
                {
                    isBatting = 1;
                    isFielding = 0;
                }
                ballsBowled++;
                runsThisBall = -1;
                extraRuns = 0;
                outcome = -1;
                edgeHit = false;
                releasedTooLate = false;
                noSwing = false;
                needsMorePower = false;
                catchPressedEarly = false;
                catchPressedLate = false;
                // A value at the 10 cap switches on this ball's bonus.
                doubleRuns = pressure == 10;
                confidenceMax = confidence == 10;
                catchTaken = false;
                catchActive = false;
                dropped = false;
                shotPlayed = false;
                fielderPos[0] = runUpStart[0];
                fielderPos[1] = runUpStart[1];
                fielderPos[2] = runUpStart[2];
                // Back to 1.0; only computeBowlPower for a CPU bowler changes them.
                speedFactor = 0x10000;
                swingFactor = 0x10000;
                spinFactor = 0x10000;
                curveState = -999;
                // In tab 0 the CPU bowls when side 0 bats and bats for side 1; once matchOver, the
                // CPU does both.
                cpuBatting = (CricketScreen.tabIndex == 0 && battingSide == 1) || GameScreen.matchOver;
                cpuBowling = (CricketScreen.tabIndex == 0 && battingSide == 0) || GameScreen.matchOver;
                GameScreen.resetStumpsFrame();
                // When it is not the player's turn, state 0 is reported and play jumps on to
                // aiming; the return stops a second onStateChange(0) after the nested call.
                if (!playerTurn && !GameScreen.matchOver && CricketScreen.tabIndex == 0)
                {
                    GameScreen.onStateChange(s);
                    setState(2);
                    return;
                }
                break;
            case 2:
                // A totalTicks of 0 sends a CPU bowler on battingSide 0 on to state 3 at its first
                // update, as stateTick then exceeds 0; battingSide 1 aims for 4.0.
                totalTicks = battingSide == 0 ? 0 : 0x40000;
                if (cpuBowling)
                {
                    // A CPU bowler fixes its power now, while a human starts from the centre.
                    bowlPower = computeBowlPower(chooseZone());
                } else
                {
                    bowlPower = 0x8000;
                }
                nearCenter = false;
                break;
            case 3:
                // The run-up lasts 2.5; ballType follows bowlPower.
                totalTicks = 0x28000;
                ballSwing = 0x8000;
                if (Math.abs(bowlPower - 32768) < centerWindow)
                {
                    ballType = 2;
                } else
                {
                    ballType = bowlPower < 0x8000 ? 0 : 1;
                }
                if (cpuBowling)
                {
                    pickAimPoint();
                    if (CricketScreen.opponentIndex >= 10)
                    {
                        int r = 15 - CricketScreen.opponentIndex;
                        // Higher opponents re-pick the aim point partway through the run-up. For
                        // example, opponent 14 has a half chance (roll under 0.5 out of 0 to 1).
                        if (randRange(0, r << 16) < 32768)
                        {
                            rollPending = true;
                            // The re-pick fires once progress passes a point between 0.5 and 0.75
                            // of the run-up. Opponent 10 has an r of 5, which gives about a
                            // one-in-ten chance.
                            randomTarget = randRange(0x8000, 49152);
                        }
                    }
                }
                if (cpuBatting)
                {
                    rollAimError();
                    updateTargets();
                }
                break;
            case 4:
                // Starts the ball from the release point at its launch velocity, which also sets
                // totalTicks.
                resetBall();
                startDelivery();
                shotPower = -65536;
                if (cpuBatting)
                {
                    updateTargets();
                    // noCurve always returns -999, so a straight ball against an opponent above 5
                    // always rolls a curve: 1 about half the time, otherwise -1 or 0 about evenly.
                    curveState = noCurve();
                    if (curveState == -999 || curveState == 0)
                    {
                        if (nearCenter && CricketScreen.opponentIndex > 5)
                        {
                            curveState = randRange(-65536, 65536) > 0 ? 1 : (randRange(-65536, 65536) < 0 ? -1 : 0);
                        }
                    }
                }
                break;
            case 5:
                // States 5 and 6 end on bounces in update, not on time.
                totalTicks = 65536;
                break;
            case 6:
                totalTicks = 65536;
                break;
            case 7:
                // Scoring: applies the outcome to runs, outs, pressure and confidence, posts the
                // status message, and ends the innings on a passed target, on the ball limit, or
                // after 3 balls once matchOver.
                totalTicks = 0x30000;
                catchTaken = false;
                catchActive = false;
                playerTurn = false;
                // A used confidence bonus is spent and confidence drops back to 0.
                if (confidenceMax)
                {
                    confidenceMax = false;
                    confidence = 0;
                }
                // Compared again after scoring, to spot the total passing a multiple of 50.
                int fiftiesBefore = inningsRuns[battingSide] / 50;
                String message = "";
                switch (outcome)
                {
                    case 0:
                        message = "RUNS: " + runsThisBall;
                        if (doubleRuns)
                        {
                            // doubleRuns doubles only the batted runs, not extraRuns; a 4 becomes
                            // 8.
                            runsThisBall *= 2;
                            message += "X2";
                        }
                        inningsRuns[battingSide] += runsThisBall + extraRuns;
                        // A dot ball without a drop raises confidence by 2, or by 3 for a CPU
                        // bowler at opponent 9 or higher.
                        if (runsThisBall == 0 && extraRuns == 0 && !dropped)
                        {
                            confidence = confidence + 2 < 0 ? 0 : confidence + 2 > 10 ? 10 : confidence + 2;
                            if (cpuBowling && CricketScreen.opponentIndex >= 9)
                            {
                                confidence = confidence + 1 < 0 ? 0 : confidence + 1 > 10 ? 10 : confidence + 1;
                            }
                        }
                        break;
                    case 1:
                        message = "HOWZAT!";
                        extraRuns = 0;
                        addOut();
                        break;
                    case 2:
                        message = "BOWLED OUT!";
                        extraRuns = 0;
                        addOut();
                        break;
                    case 3:
                        message = "NEAR MISS!";
                        extraRuns = 0;
                        confidence = confidence + 3 < 0 ? 0 : confidence + 3 > 10 ? 10 : confidence + 3;
                        if (cpuBowling && CricketScreen.opponentIndex >= 8)
                        {
                            confidence = confidence + 1 < 0 ? 0 : confidence + 1 > 10 ? 10 : confidence + 1;
                        }
                        break;
                    case 4:
                        message = "WIDE BALL!";
                        extraRuns = 0;
                        // A wide gives 1 run and, unless matchOver, does not count as a ball.
                        inningsRuns[battingSide]++;
                        if (!GameScreen.matchOver)
                        {
                            ballsBowled--;
                        }
                        addPressure(1);
                        break;
                    default:
                        break;
                }
                GameScreen.setStatusMessage(message);
                if (fiftiesBefore != inningsRuns[battingSide] / 50)
                {
                    GameScreen.milestoneShown = true;
                }
                if (doubleRuns)
                {
                    // The pressure bonus is spent unless the ball was a wide or an edge hit.
                    if (outcome != 4 && pressure == 10 && !edgeHit)
                    {
                        pressure = 0;
                    }
                    doubleRuns = false;
                }
                // In the second innings, the batting side ends it as soon as its total passes the
                // other side's.
                if (inningsIndex == 1 && inningsRuns[battingSide] > inningsRuns[1 - battingSide])
                {
                    endInnings();
                } else if (ballsBowled >= ballsPerInnings[CricketScreen.gameMode])
                {
                    endInnings();
                } else if (GameScreen.matchOver && ballsBowled >= 3)
                {
                    endInnings();
                }
                break;
            default:
                break;
        }
        GameScreen.onStateChange(s);
    }

    private void updateAim()
    {
        // A CPU bowler with bowlPower more than 0.125 from 0.5 takes swing from cursorX, mirrored
        // and pushed at least 0.125 away from 0. Otherwise swing is a full 0.5 to one side, chosen
        // by which half cursorX is in.
        if (cpuBowling && Math.abs(bowlPower - 32768) > 8192)
        {
            ballSwing = (65536 - cursorX) - 32768;
            if (ballSwing < 0)
            {
                ballSwing = (ballSwing * 7) / 8 - 8192;
            } else
            {
                ballSwing = (ballSwing * 7) / 8 + 8192;
            }
        } else if (cursorX < 32768)
        {
            ballSwing = 32768;
        } else
        {
            ballSwing = -32768;
        }
        int swingDuration;
        if (bowlPower > sweepThreshold)
        {
            // Swing strength is how far bowlPower sits from 0.5, as a fraction of the 0.5 range on
            // that side.
            swingDuration = (int)(((long)(bowlPower - sweepThreshold) << 16) / (65536 - sweepThreshold));
        } else
        {
            swingDuration = (int)(((long)(sweepThreshold - bowlPower) << 16) / sweepThreshold);
        }

        swingDuration = swingDuration < 0 ? 0 : swingDuration > 65536 ? 65536 : swingDuration;
        // Example: bowlPower 0.9 gives a strength of 0.8; with cursorX 0.2 on a CPU bowler the raw
        // swing is 0.3875, so ballSwing = 0.31 + 0.5 = 0.81.
        ballSwing = (((swingDuration ^ ballSwing) & 0x8000000) != 0
            ? -(int)((long)-swingDuration * ballSwing >> 16)
            : (int)((long)swingDuration * ballSwing >> 16)) + 32768;
        // Refreshed every tick of aiming and run-up, and read by isZoneAllowed and the
        // straight-ball branches.
        nearCenter = Math.abs(bowlPower - 32768) < centerWindow;
    }

    /**
     * Ends the game and passes control to the cricket screen's post-match step.
     */
    private static void endMatch()
    {
        GameApp.endGame();
        CricketScreen.instance.advanceAfterMatch();
    }

    /**
     * Per-tick driver: advances stateTick and counts down the wicket pause. While the intro shows
     * it runs only the intro countdown; otherwise it runs the current state's step.
     */
    public final void update()
    {
        int frameStep = Application.STEP_FIXED;
        stateTick += frameStep;
        // wicketTimer falls for as long as the outcome stands as a catch.
        if (outcome == 1)
        {
            wicketTimer -= Application.STEP_MILLIS;
        }
        if (GameScreen.introPhase)
        { // counting intro down
            introTimer -= Application.STEP_MILLIS;
            // When the intro time runs out the match ends; no play state runs during the intro.
            if (introTimer < 0)
            {
                endMatch();
            }
            return;
        }

        switch (state)
        {
            case 2:
                updateAim();
                // Only a CPU bowler leaves aiming on time; a human bowler's aiming has no timeout
                // here.
                if (cpuBowling && stateTick > totalTicks)
                {
                    setState(3);
                    return;
                }
                break;
            case 3:
                // Moves the bowler along the run-up, from runUpStart to runUpEnd, over the state's
                // duration.
                int progress = (int)(((long)stateTick << 16) / totalTicks);
                fielderPos[0] = runUpStart[0] + (((progress ^ runUpEnd[0] - runUpStart[0]) & 0x8000000) != 0
                    ? -(int)((long)-progress * (runUpEnd[0] - runUpStart[0]) >> 16)
                    : (int)((long)progress * (runUpEnd[0] - runUpStart[0]) >> 16));
                fielderPos[1] = runUpStart[1] + (((progress ^ runUpEnd[1] - runUpStart[1]) & 0x8000000) != 0
                    ? -(int)((long)-progress * (runUpEnd[1] - runUpStart[1]) >> 16)
                    : (int)((long)progress * (runUpEnd[1] - runUpStart[1]) >> 16));
                // Swing and the batter's aim follow the cursors on every run-up tick.
                updateAim();
                updateTargets();
                // The pending re-pick happens once, partway through the run-up.
                if (rollPending && progress > randomTarget)
                {
                    pickAimPoint();
                    rollPending = false;
                }
                // A stateTick past 2.5 releases the ball.
                if (stateTick > totalTicks)
                {
                    setState(4);
                    return;
                }
                break;
            case 4:
                // Maps ballSwing from 0..1 to -1..1, then scales it by turnRate into the side
                // spin used at the first bounce.
                sideSpin = (ballSwing * 2) - 65536;
                sideSpin = ((turnRate ^ sideSpin) & 0x8000000) != 0 ? -(int)((long)-turnRate * sideSpin >> 16)
                    : (int)((long)turnRate * sideSpin >> 16);
                // Returns before the fielder update, so the fielder stays at the run-up end during
                // the delivery.
                updateBatting();
                return;
            case 5:
            case 6:
                updateBatting();
                if (state < 7)
                {
                    // A catch waits until wicketTimer goes negative before scoring, so the wicket
                    // pause plays out in full.
                    if (bounceCount > 5 && !(outcome == 1 && wicketTimer >= 0))
                    {
                        setState(7);
                    }
                }
                // Moves the fielder toward the predicted landing spot at the speed set in
                // playShot.
                fielderPos[0] = fielderPos[0] + (((fielderVel[0] ^ frameStep) & 0x8000000) != 0
                    ? -(int)((long)-fielderVel[0] * frameStep >> 16)
                    : (int)((long)fielderVel[0] * frameStep >> 16));
                fielderPos[1] = fielderPos[1] + (((fielderVel[1] ^ frameStep) & 0x8000000) != 0
                    ? -(int)((long)-fielderVel[1] * frameStep >> 16)
                    : (int)((long)fielderVel[1] * frameStep >> 16));
                break;
            default:
                break;
        }
    }
}
