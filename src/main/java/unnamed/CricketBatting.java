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
    public static Random rng = new Random();
    public int state = -1;
    public int stateTick;
    public int totalTicks;
    public static final int[] ballsPerInnings = {24, 24, 999};
    public static final int[] stumpsPos = {0, FixedMath.parse("10.6"), 0};
    public static final int[] bowlerPos = {0, FixedMath.parse("-4.95"), 0};
    public static final int[] bowlerStart = {bowlerPos[0] - 32768, bowlerPos[1], bowlerPos[2] + 65536 + 32768};
    public static final int[] batterStart = {FixedMath.parse("0.35"), FixedMath.parse("10.1"), 0};
    public static final int[] batterInit = {bowlerPos[0] - 65536, bowlerPos[1] - 262144, -16384};
    public static final int[] batterBackPos = {bowlerPos[0] - 65536, bowlerPos[1], -16384};
    public static final int pitchSpan = FixedMath.parse("3.152");
    public static final int pitchLength = batterStart[1] - bowlerStart[1];
    public static final int batWidth = FixedMath.parse("0.65");
    public static final int reachDistance = FixedMath.parse("0.5");
    public static final int hitWindow = FixedMath.parse("0.15");
    public static final int maxHeight = FixedMath.parse("1.25");
    public static final int edgeRange = FixedMath.parse("0.35");
    public static final int drivingRange = FixedMath.parse("0.7");
    public static final int maxSpeed = FixedMath.parse("1.0");
    public static final int batterRangeX = pitchSpan / 2;
    public static final int batterRangeY = FixedMath.parse("0.85");
    public static final int aimRangeX = pitchSpan * 3 / 4;
    public static final int quarterPitchLength = pitchLength / 4;
    public static final int gravity = FixedMath.parse("-9.8");
    public static final int[] dragTable = {30427, 37449, 32768, 21065, 37449};
    public static final int jitterStep = FixedMath.parse("0.05");
    public static final int[] jitterTable = {jitterStep, 20 * jitterStep, 8 * jitterStep, 12 * jitterStep, 4 * jitterStep};
    public static final int jitterMax = 25 * jitterStep;
    public static final int catchRadius = FixedMath.parse("4");
    public static final int shortRange = FixedMath.parse("20");
    public static final int longRange = FixedMath.parse("30");
    public static final int spinLimit = FixedMath.parse("0.85");
    private static final int minShotSpeed = FixedMath.parse("8");
    private static final int maxShotSpeed = FixedMath.parse("21.5");
    private static final int liftScale = FixedMath.parse("8");
    public static final int sweepThreshold = FixedMath.parse("0.5");
    public static final int centerWindow = FixedMath.parse("0.05");
    public static final int aimMargin = FixedMath.parse("0.051");
    public static final int straightSpread = FixedMath.parse("0.10");
    private static final int bowlSpeedMin = FixedMath.parse("10");
    private static final int bowlSpeedMax = FixedMath.parse("14");
    private static final int bowlSpeedStraight = FixedMath.parse("18");
    private static final int bowlSpeedFast = FixedMath.parse("20");
    private static final int turnRate = FixedMath.parse("6");
    private static final int maxReach = FixedMath.parse("5");
    private static final int aimErrorScale = FixedMath.parse("0.375");
    private static final int sideMin = FixedMath.parse("0.25");
    private static final int sideMax = FixedMath.parse("0.35");
    private static final int sideTight = FixedMath.parse("0.15");
    public int[] targetPos = new int[3];
    public int[] batPos = new int[3];
    public int[] ballPos = new int[3];
    public int[] ballVel = new int[3];
    public int sideAngle;
    public int[] predictedPos = new int[2];
    public int[] lastDelta = new int[2];
    public int[] releasePos = new int[3];
    public int[] catchPos = new int[3];
    public int[] edgePos = new int[3];
    public int batLeft = 0;
    public int batRight = 0;
    public int reachRight = 0;
    public int frameCount = 0;
    public int curveState = -999;
    public int isBatting = 0;
    public int isFielding = 0;
    public int overBalls = 0;
    public int shotsPlayed = 0;
    public int wickets = 0;
    public int[] inningsRuns = new int[2];
    public int ballsBowled = 0;
    public boolean isBowling = false;
    public boolean isBatter = false;
    public boolean rollPending = false;
    public int randomTarget = 0;
    public boolean deliveryStarted = false;
    public boolean tabZeroHit = false;
    public boolean swingRequested = false;
    public boolean missed = false;
    public boolean hintDone = false;
    public int battingSide = 0;
    public int runsThisBall = 0;
    public int extraRuns = 0;
    public int outcome = 0;
    public int pressure = 0;
    public int confidence = 0;
    public boolean edgeHit = false;
    public boolean doubleRuns = false;
    public boolean confidenceMax = false;
    public boolean nearCenter = false;
    public boolean playerTurn = false;
    public boolean contactMade = false;
    public boolean ballNearStumps = false;
    public boolean missedBall = false;
    public boolean tabOneHit = false;
    public int idleTimer = 2000;
    public int wicketTimer = 0;
    public int ballEdge = 32768;
    public int bowlerX = 32768;
    public int batterAngle = 32768;
    public int ballX = 32768;
    public int swingInput = 32768;
    public int shotStrength = 32768;
    public int shotPower = 32768;
    public int aimX = 32768;
    public int aimSpin = 32768;
    public int zoneX = 32768;
    public int zoneY = 32768;
    public static int[] bowlerStats;
    public static int[] zoneWeights;
    public static final int mainFactRange = FixedMath.parse("1.25");
    public static final int minFact3 = FixedMath.parse("0.20");
    public static int mainFact = 0x10000;
    public static int optFact2 = 0x10000;
    public static int optFact3 = 0x10000;
    public static final int shortZoneLimit = FixedMath.parse("0.25");
    private static final int[] spinScale;
    private static final int[] swingScale;
    private static final int aimBias;
    private static final int edgeMargin;
    public static int optFact;
    public static int[][] errorByDifficulty;
    public static int[] runRateLimits;
    private static int[] direction;
    public int ballType = 0;
    private static int lastBallY;
    public boolean inningsOver = false;

    static
    {
        int[] offsets = {0, -65536};
        spinScale = new int[]{FixedMath.parse("1.0"), FixedMath.parse("1.0"), FixedMath.parse("1.5")};
        swingScale = new int[]{FixedMath.parse("1.5"), FixedMath.parse("1.4"), 0};
        aimBias = FixedMath.parse("-0.05");
        edgeMargin = FixedMath.parse("0.10");
        optFact = 0;
        errorByDifficulty = new int[][]{{FixedMath.parse("0.4"), FixedMath.parse("0.2"), FixedMath.parse("0.1")},
            {FixedMath.parse("0.3"), FixedMath.parse("0.15"), FixedMath.parse("0.1")},
            {FixedMath.parse("0.2"), FixedMath.parse("0.1"), FixedMath.parse("0.05")}};
        runRateLimits = new int[]{65536, FixedMath.parse("1.25"), FixedMath.parse("1.5")};
        direction = new int[2];
        lastBallY = 0;
    }

    // Fraction of the current state's duration that has elapsed.
    public final int stateProgress()
    {
        if (totalTicks > 0)
        {
            // The shift is done in long so a stateTick above 32767 in 16.16 terms does not
            // overflow before the division.
            return (int)(((long)stateTick << 16) / totalTicks);
        }
        // With no duration set, the state counts as already complete.
        return 65536;
    }

    // Animation frame index for the current state's progress, clamped to [0, frames - 1].
    public final int progressFrame(int frames)
    {
        int progress = stateProgress();
        // Multiplies two 16.16 values: when the product's sign bit test fires, the magnitude is
        // computed on the negated operand and the result negated. This pattern repeats throughout
        // the class. Example: 3 frames at progress 0.5 gives 1.5, which floors to frame 1.
        int scaled = ((frames << 16 ^ progress) & 0x8000000) != 0 ? -(int)((long)-(frames << 16) * progress >> 16)
            : (int)((long)(frames << 16) * progress >> 16);
        // Truncates toward zero instead of using an arithmetic shift, so a negative scaled value
        // rounds toward zero rather than down.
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

    private static int skillTarget()
    {
        // randRange includes both ends, so skill lies between bowlerStats[6] and 100 before the 5
        // is taken off.
        int skill = 100 - randRange(0, 100 - bowlerStats[6]);
        skill -= 5;
        // Converts a whole percentage to 16.16. Example: 55 gives 55 << 16 / 100 = 36044, about
        // 0.55. Negative values are shifted as a magnitude so the sign survives the shift.
        return (skill < 0 ? -(-skill << 16) : skill << 16) / 100;
    }

    private int chooseZone()
    {
        // The opponentIndex > 5 test adds nothing once opponentIndex == 12 holds. With full
        // confidence only that opponent forces zone 2.
        if (confidenceMax && CricketScreen.opponentIndex > 5 && CricketScreen.opponentIndex == 12)
        {
            return 2;
        }
        int roll;
        // The roll runs from 0 to the sum of the three weights inclusive, so a zero weight can
        // still win on an exact boundary. For example, zone 0 wins on a roll of 0 even when its
        // weight is 0.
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

    private int computeAim(int zone)
    {
        int skill = (bowlerStats[4] < 0 ? -(-bowlerStats[4] << 16) : bowlerStats[4] << 16) / 100;
        // mainFact runs from 0.5 at skill 0 to 0.5 + 0.75 = 1.25 at skill 1.0. It scales the
        // delivery speed in setBallVelocity.
        mainFact = (((skill ^ mainFactRange - 32768) & 0x8000000) != 0
            ? -(int)((long)-skill * (mainFactRange - 32768) >> 16)
            : (int)((long)skill * (mainFactRange - 32768) >> 16)) + 32768;
        // optFact2 is skill times 2, ranging from 0 to 2. It scales the sideways drift in
        // stepBall.
        optFact2 = ((skill ^ 0x20000) & 0x8000000) != 0
            ? -(int)(-skill * 131072L >> 16)
            : (int)(skill * 131072L >> 16);
        // optFact3 runs from minFact3 (0.20) at skill 0 up to 1.0 at skill 1.0. It scales the
        // first-bounce side kick.
        optFact3 = (((skill ^ 65536 - minFact3) & 0x8000000) != 0
            ? -(int)((long)-skill * (65536 - minFact3) >> 16)
            : (int)((long)skill * (65536 - minFact3) >> 16)) + minFact3;
        int hit = 100 - randRange(0, 100 - bowlerStats[4]);
        if (bowlerStats[4] < 80)
        {
            // Below 80 skill, a roll cannot beat the skill by more than 20 points.
            hit = hit < bowlerStats[4] + 20 ? hit : bowlerStats[4] + 20;
        }
        if (CricketScreen.opponentIndex == 1 && ballsBowled < 12)
        {
            // Against opponent 1, accuracy ramps up linearly over the first 12 balls. Example: at
            // ball 6, a hit of 90 becomes 45.
            hit = hit * ballsBowled / 12;
        }
        int accuracy = (hit < 0 ? -(-hit << 16) : hit << 16) / 100;
        int aim = 0;
        switch (zone)
        {
            case 0:
            {
                // Zone 0 aims below the midpoint. Perfect accuracy gives 0, and zero accuracy
                // gives 0.5, clamped to stay at least aimMargin under 0.5.
                int value = (65536 - accuracy) / 2;
                aim = value < 0 ? 0 : value > 32768 - aimMargin ? 32768 - aimMargin : value;
                break;
            }
            case 1:
            {
                // Zone 1 mirrors zone 0 above the midpoint, from 0.5 + aimMargin up to 1.0.
                int value = accuracy / 2 + 32768;
                aim = value < 32768 + aimMargin ? 32768 + aimMargin : value > 65536 ? 65536 : value;
                break;
            }
            case 2:
                // Zone 2 stays near 0.5, pulled below it by up to straightSpread (0.10) as
                // accuracy falls. Example: accuracy 0.6 gives 0.5 - 0.04.
                aim = (((straightSpread ^ -(65536 - accuracy)) & 0x8000000) != 0
                    ? -(int)((long)-straightSpread * -(65536 - accuracy) >> 16)
                    : (int)((long)straightSpread * -(65536 - accuracy) >> 16)) + 32768;
                break;
            default:
                break;
        }
        return aim;
    }

    private boolean isZoneAllowed(int zone)
    {
        // Zones are numbered row-major in a 3x3 grid, so zone % 3 == 1 is the middle column and
        // zone <= 2 is the first row.
        if (nearCenter && zone % 3 != 1 || ballType == 0 && zone <= 2 || ballType == 1 && zone % 3 == 1
            || ballType == 0 && zone % 3 != 1 && shotStrength >= shortZoneLimit)
        {
            return false;
        }
        return true;
    }

    // Picks one of the 3x3 target zones by weight and a random point inside it.
    private void placeFielder()
    {
        // If every zone is disallowed, total is 0, the roll is 0, and zone 0 is picked on the
        // first pass.
        int total = 0;
        for (int zone = 0; zone < 9; zone++)
        {
            if (isZoneAllowed(zone))
            {
                total += zoneWeights[zone];
            }
        }
        int roll = randRange(0, total);
        int zone;
        for (zone = 0; zone < 9; zone++)
        {
            if (isZoneAllowed(zone))
            {
                roll -= zoneWeights[zone];
            }
            // The test runs even for disallowed zones, so a roll that is already 0 stops at the
            // first zone whatever its status.
            if (roll <= 0)
            {
                break;
            }
        }
        // Each cell spans 21845, about a third of 1.0. For example, zone 5 gives x in [0.667, 1.0]
        // and y in [0.333, 0.667].
        zoneX = randRange(0, 21845) + zone % 3 * 21845;
        zoneY = randRange(0, 21845) + zone / 3 * 21845;
        // Below 75 skill, x is squeezed toward 0.5 by a factor of (skill + 25) / 100. Example:
        // skill 50 keeps 75% of the offset.
        if (bowlerStats[4] < 75)
        {
            int spread = (bowlerStats[4] + 25 < 0 ? -(-(bowlerStats[4] + 25) << 16) : bowlerStats[4] + 25 << 16) / 100;
            zoneX -= 32768;
            zoneX = ((zoneX ^ spread) & 0x8000000) != 0 ? -(int)((long)-zoneX * spread >> 16)
                : (int)((long)zoneX * spread >> 16);
            zoneX += 32768;
        }
    }

    private static int noCurve()
    {
        return -999;
    }

    private static boolean rollChance()
    {
        int randNum = randRange(0, 100);
        // bowlerStats[5] acts as a percentage chance. The roll is 0 to 100 inclusive, so even 100
        // fails one time in 101.
        if (randNum < bowlerStats[5])
        {
            return true;
        } else
        {
            return false;
        }
    }

    private void updateTargets()
    {
        // The aim starts mirrored around 0.5 from batterAngle and is scaled by the spin factor for
        // the ball type.
        aimX = -(((batterAngle - 32768 ^ spinScale[ballType]) & 0x8000000) != 0
            ? -(int)((long)-(batterAngle - 32768) * spinScale[ballType] >> 16)
            : (int)((long)(batterAngle - 32768) * spinScale[ballType] >> 16)) + 32768;
        int swing = -(((swingInput - 32768 ^ swingScale[ballType]) & 0x8000000) != 0
            ? -(int)((long)-(swingInput - 32768) * swingScale[ballType] >> 16)
            : (int)((long)(swingInput - 32768) * swingScale[ballType] >> 16));
        if (ballType == 0)
        {
            // Swing on type 0 balls grows with how far the target lies past the release point,
            // capped at a quarter pitch. Example: half that distance gives half the swing.
            int length = targetPos[1] - releasePos[1] < 0 ? 0
                : targetPos[1] - releasePos[1] > quarterPitchLength ? quarterPitchLength : targetPos[1] - releasePos[1];
            int scale = (int)(((long)length << 16) / quarterPitchLength);
            swing = ((swing ^ scale) & 0x8000000) != 0 ? -(int)((long)-swing * scale >> 16)
                : (int)((long)swing * scale >> 16);
        }
        if (ballType == 1)
        {
            // Type 1 swing is damped to between 0.7 at ballX 1.0 and 1.0 at ballX 0.
            int damp = (((65536 - ballX ^ FixedMath.parse("0.3")) & 0x8000000) != 0
                ? -(int)((long)-(65536 - ballX) * FixedMath.parse("0.3") >> 16)
                : (int)((long)(65536 - ballX) * FixedMath.parse("0.3") >> 16)) + FixedMath.parse("0.7");
            swing = ((swing ^ damp) & 0x8000000) != 0 ? -(int)((long)-swing * damp >> 16)
                : (int)((long)swing * damp >> 16);
        }
        aimX += swing;
        aimX += aimBias;
        if (ballType == 0)
        {
            if (ballX > FixedMath.parse("0.5"))
            {
                aimSpin = 32768;
            } else if (ballX > FixedMath.parse("0.3"))
            {
                aimSpin = 65536;
            } else
            {
                aimSpin = 0;
                // For low ballX on type 0, the swing and bias computed above are thrown away and
                // the aim is rebuilt with the larger spinScale[2].
                aimX = -(((batterAngle - 32768 ^ spinScale[2]) & 0x8000000) != 0
                    ? -(int)((long)-(batterAngle - 32768) * spinScale[2] >> 16)
                    : (int)((long)(batterAngle - 32768) * spinScale[2] >> 16)) + 32768;
            }
        } else
        {
            aimSpin = 32768;
        }
        // optFact holds this delivery's random aim error, drawn in updateSpin.
        aimX += optFact;
        aimX = aimX < 0 ? 0 : aimX > 65536 ? 65536 : aimX;
        // From opponent 6 upward, non-type-0 aims that land within edgeMargin of either side snap
        // to the centre.
        if (CricketScreen.opponentIndex >= 6 && ballType != 0 && (aimX < edgeMargin || aimX > 65536 - edgeMargin))
        {
            aimX = 32768;
        }
    }

    private void updateSpin()
    {
        // control is 1 minus bowlerStats[7] as a fraction, so a stat of 100 gives no base error.
        int control = 65536 - (bowlerStats[7] < 0 ? -(-bowlerStats[7] << 16) : bowlerStats[7] << 16) / 100;
        optFact = ((aimErrorScale ^ control) & 0x8000000) != 0 ? -(int)((long)-aimErrorScale * control >> 16)
            : (int)((long)aimErrorScale * control >> 16);
        // A chasing side ahead of the required rate makes the aim less accurate. A chase of no
        // runs has no rate to be ahead of.
        if (ballsBowled > 6 && CricketScreen.gameMode != 2 && inningsRuns[0] > 0
            && (int)(((long)(inningsRuns[1] * ballsPerInnings[CricketScreen.gameMode] / ballsBowled) << 16) / inningsRuns[0])
                > runRateLimits[overBalls])
        {
            int difficultyError = errorByDifficulty[CricketScreen.cupIndex][overBalls];
            optFact += ((aimErrorScale ^ difficultyError) & 0x8000000) != 0
                ? -(int)((long)-aimErrorScale * difficultyError >> 16)
                : (int)((long)aimErrorScale * difficultyError >> 16);
        }
        // The stored value becomes a symmetric random error within the computed bound.
        optFact = randRange(-optFact, optFact);
    }

    public CricketBatting()
    {
        // Seeding from the clock gives every instance a fresh sequence. Since rng is static,
        // constructing an instance reseeds everything.
        int actionSeed = (int)System.currentTimeMillis();
        rng.setSeed(actionSeed);
    }

    private static int randRange(int a, int b)
    {
        // Inclusive on both ends. Math.abs(Integer.MIN_VALUE) stays negative, so the result can
        // very rarely fall below a. The range must not be empty, or the modulus by zero throws.
        return Math.abs(rng.nextInt()) % ((b - a) + 1) + a;
    }

    public final void resetBall()
    {
        ballPos[0] = bowlerStart[0];
        ballPos[1] = bowlerStart[1];
        ballPos[2] = bowlerStart[2];
        ballVel[0] = 0;
        ballVel[1] = 0;
        ballVel[2] = 0;
        sideAngle = 0;
        frameCount = 0;
    }

    // Vertical launch speed that lands the ball after the given flight time.
    private static int computeSpeed(int m)
    {
        int height = bowlerStart[2];
        int g = gravity;
        // drop is g*t, and the result is -(h/t + g*t/2). This is the vertical speed that covers
        // height h under gravity g in time t.
        int drop = ((g ^ m) & 0x8000000) != 0 ? -(int)((long)-g * m >> 16) : (int)((long)g * m >> 16);
        return -((int)(((long)height << 16) / m)
            + (((drop ^ 0x8000) & 0x8000000) != 0 ? -(int)(-drop * 32768L >> 16) : (int)(drop * 32768L >> 16)));
    }

    // Time until the ball reaches the ground from its current height and vertical speed.
    private int computeLaunchFactor()
    {
        int s = ballPos[2];
        int i = gravity;
        int v = ballVel[2];
        int vSquared = (int)((long)v * v >> 16);
        int twoGs = 2 * (((i ^ s) & 0x8000000) != 0 ? -(int)((long)-i * s >> 16) : (int)((long)i * s >> 16));
        // Solves the quadratic for the positive root: with negative gravity, (-v - sqrt(v^2 -
        // 2gs)) / g is the time until z reaches 0. The argument is non-negative while the ball is
        // at or above ground.
        return (int)(((long)(-v - FixedMath.sqrt(vSquared - twoGs)) << 16) / i);
    }

    private void setBallVelocity(int n)
    {
        int speed;
        if (nearCenter)
        {
            speed = bowlSpeedStraight;
        } else
        {
            // Off-centre deliveries interpolate from 10 to 14 by n. Example: n = 0.5 gives 12.
            speed = bowlSpeedMin + (((n ^ bowlSpeedMax - bowlSpeedMin) & 0x8000000) != 0
                ? -(int)((long)-n * (bowlSpeedMax - bowlSpeedMin) >> 16)
                : (int)((long)n * (bowlSpeedMax - bowlSpeedMin) >> 16));
        }

        if (confidenceMax)
        {
            speed = bowlSpeedFast;
        }

        speed = ((mainFact ^ speed) & 0x8000000) != 0 ? -(int)((long)-mainFact * speed >> 16)
            : (int)((long)mainFact * speed >> 16);

        direction[0] = releasePos[0] - bowlerStart[0];
        direction[1] = releasePos[1] - bowlerStart[1];

        // normalize is expected to return the original length, so mag is distance divided by
        // speed, the flight time passed to computeSpeed.
        int mag = (int)(((long)VectorMath.normalize(direction, direction) << 16) / speed);

        ballVel[0] = ((direction[0] ^ speed) & 0x8000000) != 0 ? -(int)((long)-direction[0] * speed >> 16)
            : (int)((long)direction[0] * speed >> 16);
        ballVel[1] = ((direction[1] ^ speed) & 0x8000000) != 0 ? -(int)((long)-direction[1] * speed >> 16)
            : (int)((long)direction[1] * speed >> 16);
        ballVel[2] = computeSpeed(mag);

        // ballVel[1] must be non-zero here. A release point level with the start in y would divide
        // by zero.
        totalTicks = (int)(((long)(batterStart[1] - bowlerStart[1]) << 16) / ballVel[1]);
    }

    private void resetBatPos()
    {
        // Bowling speed is derived from shotStrength, the aim value chosen in state 2.
        setBallVelocity(shotStrength);
        lastDelta[0] = 0;
        lastDelta[1] = 0;
    }

    private boolean isInBatZone()
    {
        int dx = ballPos[0] - batPos[0];
        int dy = ballPos[1] - batPos[1];
        int distSq = (int)((long)dx * dx >> 16) + (int)((long)dy * dy >> 16);
        int dist = FixedMath.sqrt(distSq);
        // The contact radius is 3.5 units.
        int radius = 0x38000;
        if (dist < radius)
        {
            return true;
        } else
        {
            return false;
        }
    }

    public final void checkBallContact()
    {
        if (isInBatZone())
        {
            contactMade = true;
            return;
        }
        missed = true;
    }

    private void handleOutcome(boolean bold)
    {
        if (bold)
        {
            outcome = 1;
            // A wicket freezes the ball. frameCount 6 makes state 5 or 6 exit to state 7 once
            // wicketTimer runs out.
            ballVel[0] = ballVel[1] = ballVel[2] = 0;
            wicketTimer = 2000;
            frameCount = 6;
            GameScreen.bowlerAnim = 6;
            GameScreen.bowlerFrame = randRange(0, 2);
            shotsPlayed++;
        } else
        {
            missedBall = true;
            GameScreen.bowlerAnim = 5;
            GameScreen.bowlerFrame = 0;
            outcome = 0;
            runsThisBall = 0;
        }
        if (missedBall)
        {
            // Confidence always stays within 0 to 10.
            confidence = confidence - 2 < 0 ? 0 : confidence - 2 > 10 ? 10 : confidence - 2;
        }
        ballNearStumps = false;
    }

    private void addPressure(int skillHit)
    {
        pressure = pressure + skillHit < 0 ? 0 : pressure + skillHit > 10 ? 10 : pressure + skillHit;
        if (isBowling && CricketScreen.opponentIndex >= 11)
        {
            pressure = pressure + skillHit / 2 < 0 ? 0 : pressure + skillHit / 2 > 10 ? 10 : pressure + skillHit / 2;
        }
    }

    // Handles the ball hitting the ground: bounce damping, scatter and scoring on the second bounce.
    private boolean updateBallFlight()
    {
        // Grounds the ball only once z is below 0, or once it has travelled more than 50 units
        // back past y = -50.
        if (ballPos[2] >= 0 && ballPos[1] >= -(50 << 16))
        {
            return false;
        }

        int groundType = GameScreen.groundType;
        // Ground types outside 0 to 4 are clamped for the damping and jitter lookups.
        int aggression = dragTable[groundType < 0 ? 0 : groundType > 4 ? 4 : groundType];
        frameCount++;
        if (outcome == 1)
        {
            ballVel[0] = 0;
            ballVel[1] = 0;
            ballVel[2] = 0;
            ballPos[2] = 0;
            return true;
        }
        // The bounce flips the vertical speed upward and scales it by the ground's damping factor.
        ballVel[2] = ballVel[2] < 0 ? -ballVel[2] : ballVel[2];
        ballVel[2] = ((ballVel[2] ^ aggression) & 0x8000000) != 0 ? -(int)((long)-ballVel[2] * aggression >> 16)
            : (int)((long)ballVel[2] * aggression >> 16);
        ballPos[2] = 0;
        int shotAggression = jitterTable[GameScreen.groundType < 0 ? 0 : GameScreen.groundType > 4 ? 4 : GameScreen.groundType];
        if (confidenceMax)
        {
            shotAggression += jitterMax;
        }
        ballVel[0] += randRange(-shotAggression, shotAggression);
        ballVel[1] += randRange(-shotAggression, shotAggression);

        if (frameCount == 1)
        {
            // Only the first bounce of a sweep-side shot gets the sideways kick scaled by
            // optFact3.
            if (shotStrength <= sweepThreshold)
            {
                if (confidenceMax)
                {
                    ballVel[0] += ((optFact3 ^ sideAngle * 2) & 0x8000000) != 0
                        ? -(int)((long)-optFact3 * (sideAngle * 2) >> 16)
                        : (int)((long)optFact3 * (sideAngle * 2) >> 16);
                } else
                {
                    ballVel[0] += ((optFact3 ^ sideAngle) & 0x8000000) != 0
                        ? -(int)((long)-optFact3 * sideAngle >> 16)
                        : (int)((long)optFact3 * sideAngle >> 16);
                }
            }
        } else if (frameCount > 1)
        {
            // From the second bounce on, the horizontal speed keeps three quarters each bounce.
            ballVel[0] = ballVel[0] * 3 / 4;
            ballVel[1] = ballVel[1] * 3 / 4;
        }
        // Scoring is settled once, on the second bounce of a struck ball, by distance from
        // targetPos.
        if (frameCount == 2 && state == 5)
        {
            int tx = targetPos[0] - ballPos[0];
            int ty = targetPos[1] - ballPos[1];
            int cupIndex = FixedMath.sqrt((int)((long)tx * tx >> 16) + (int)((long)ty * ty >> 16));
            ballVel[0] = ((ballVel[0] ^ 0x8000) & 0x8000000) != 0 ? -(int)(-ballVel[0] * 32768L >> 16)
                : (int)(ballVel[0] * 32768L >> 16);
            ballVel[1] = ((ballVel[1] ^ 0x8000) & 0x8000000) != 0 ? -(int)(-ballVel[1] * 32768L >> 16)
                : (int)(ballVel[1] * 32768L >> 16);
            lastDelta[0] = 0;
            lastDelta[1] = 0;

            if (ballPos[1] < targetPos[1])
            {
                int bx = bowlerPos[0] - ballPos[0];
                int by = bowlerPos[1] - ballPos[1];
                int dist = FixedMath.sqrt((int)((long)bx * bx >> 16) + (int)((long)by * by >> 16));
                // A ball landing within catchRadius of the bowler after a near-stumps prediction
                // can be caught or missed.
                if (dist < catchRadius && ballNearStumps)
                {
                    if (isBatter && rollChance())
                    {
                        contactMade = true;
                    }
                    handleOutcome(contactMade);
                } else
                {
                    if (cupIndex < shortRange)
                    {
                        runsThisBall = 0;
                    } else if (cupIndex < longRange)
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

    private void applyAngle(int angle, boolean flag)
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
        // Adding a quarter turn to sin gives cosine.
        ballVel[1] = FixedMath.sin(angle + 4194304);
        // Each deflection adds one unit of upward speed. The horizontal speed keeps a third of the
        // old speed.
        ballVel[2] += 0x10000;
        ballVel[0] = ((ballVel[0] ^ power) & 0x8000000) != 0 ? -(int)((long)-ballVel[0] * power >> 16)
            : (int)((long)ballVel[0] * power >> 16);
        ballVel[1] = ((ballVel[1] ^ power) & 0x8000000) != 0 ? -(int)((long)-ballVel[1] * power >> 16)
            : (int)((long)ballVel[1] * power >> 16);
        if (flag)
        {
            pressure = pressure - 3 < 0 ? 0 : pressure - 3 > 10 ? 10 : pressure - 3;
            runsThisBall = 0;
            GameScreen.swingKind = 2;
            GameScreen.swingFrame = 0;
        }
        if (frameCount == 0)
        {
            frameCount++;
        }
    }

    private void playDelivery(int angle)
    {
        int aggression = 0;
        int power;
        if (!isBowling)
        {
            power = shotPower;
        } else
        {
            power = skillTarget();
        }
        int shotStyle = angle;
        if (curveState != -999)
        {
            // A curve of ±1 shifts the shot by ±10 in 16.16 angle units.
            shotStyle += curveState * 0x140000 / 2;
        }
        // wrap the angle into one full turn
        for (; shotStyle < 0; shotStyle += 16777217)
        {
            ;
        }
        for (; shotStyle > 16777216; shotStyle -= 16777217)
        {
            ;
        }
        if (nearCenter && !doubleRuns)
        {
            // A centred delivery without double runs loses a quarter of its shot power.
            power = power * 3 / 4;
        }
        // Horizontal shot speed maps power 0 to 1 onto 8 to 21.5.
        aggression = (((power ^ maxShotSpeed - minShotSpeed) & 0x8000000) != 0
            ? -(int)((long)-power * (maxShotSpeed - minShotSpeed) >> 16)
            : (int)((long)power * (maxShotSpeed - minShotSpeed) >> 16)) + minShotSpeed;
        deliveryStarted = true;
        ballVel[0] = -FixedMath.sin(shotStyle);
        ballVel[1] = -FixedMath.sin(shotStyle + 4194304);
        ballVel[2] = ((power ^ liftScale) & 0x8000000) != 0 ? -(int)((long)-power * liftScale >> 16)
            : (int)((long)power * liftScale >> 16);
        ballVel[0] = ((ballVel[0] ^ aggression) & 0x8000000) != 0 ? -(int)((long)-ballVel[0] * aggression >> 16)
            : (int)((long)ballVel[0] * aggression >> 16);
        ballVel[1] = ((ballVel[1] ^ aggression) & 0x8000000) != 0 ? -(int)((long)-ballVel[1] * aggression >> 16)
            : (int)((long)ballVel[1] * aggression >> 16);
        if (doubleRuns)
        {
            if (curveState == -999)
            {
                ballVel[2] += 0x60000;
                // Under double runs, a powerful straight shot is sent straight back along -y at
                // full speed.
                if (power > spinLimit)
                {
                    ballVel[0] = 0;
                    ballVel[1] = -aggression;
                }
            } else
            {
                ballVel[0] = ballVel[0] * 3 / 2;
                ballVel[1] = ballVel[1] * 3 / 2;
                ballVel[2] = ballVel[2] * 3 / 4;
            }
        }
        // The landing prediction uses the time to reach the ground so the batter can move toward
        // where the ball lands.
        int crownX = computeLaunchFactor();
        predictedPos[0] = ballPos[0] + (((ballVel[0] ^ crownX) & 0x8000000) != 0
            ? -(int)((long)-ballVel[0] * crownX >> 16)
            : (int)((long)ballVel[0] * crownX >> 16));
        predictedPos[1] = ballPos[1] + (((ballVel[1] ^ crownX) & 0x8000000) != 0
            ? -(int)((long)-ballVel[1] * crownX >> 16)
            : (int)((long)ballVel[1] * crownX >> 16));
        int px = bowlerPos[0] - predictedPos[0];
        int py = bowlerPos[1] - predictedPos[1];
        int d = FixedMath.sqrt((int)((long)px * px >> 16) + (int)((long)py * py >> 16));
        if (d < catchRadius)
        {
            // Divided by flight time, this gives the per-second speed the bat moves at in states 5
            // and 6.
            lastDelta[0] = (int)(((long)(predictedPos[0] - batPos[0]) << 16) / crownX);
            lastDelta[1] = (int)(((long)(predictedPos[1] - batPos[1]) << 16) / crownX);
            ballNearStumps = true;
            if (lastDelta[0] > 0x10000)
            {
                GameScreen.bowlerAnim = 2;
                GameScreen.bowlerFrame = 0;
            } else if (lastDelta[0] < -0x10000)
            {
                GameScreen.bowlerAnim = 3;
                GameScreen.bowlerFrame = 0;
            }
        } else
        {
            lastDelta[0] = 0;
            lastDelta[1] = 0;
        }
        if (frameCount == 0)
        {
            frameCount++;
        }
    }

    private void stepBall(int n)
    {
        // Before contact in state 4, the ball drifts sideways in proportion to swing, aim strength
        // and optFact2.
        if (shotStrength > sweepThreshold && state == 4)
        {
            int speed = ((swingInput - 32768 ^ maxReach) & 0x8000000) != 0
                ? -(int)((long)-(swingInput - 32768) * maxReach >> 16)
                : (int)((long)(swingInput - 32768) * maxReach >> 16);
            speed = ((speed ^ shotStrength) & 0x8000000) != 0 ? -(int)((long)-speed * shotStrength >> 16)
                : (int)((long)speed * shotStrength >> 16);
            speed = ((speed ^ optFact2) & 0x8000000) != 0 ? -(int)((long)-speed * optFact2 >> 16)
                : (int)((long)speed * optFact2 >> 16);
            if (confidenceMax)
            {
                speed *= 2;
            }
            ballVel[0] += ((n ^ speed) & 0x8000000) != 0 ? -(int)((long)-n * speed >> 16) : (int)((long)n * speed >> 16);
        }
        ballVel[2] += ((n ^ gravity) & 0x8000000) != 0 ? -(int)((long)-n * gravity >> 16) : (int)((long)n * gravity >> 16);
        ballPos[0] = ballPos[0] + (((ballVel[0] ^ n) & 0x8000000) != 0 ? -(int)((long)-ballVel[0] * n >> 16)
            : (int)((long)ballVel[0] * n >> 16));
        ballPos[1] = ballPos[1] + (((ballVel[1] ^ n) & 0x8000000) != 0 ? -(int)((long)-ballVel[1] * n >> 16)
            : (int)((long)ballVel[1] * n >> 16));
        ballPos[2] = ballPos[2] + (((ballVel[2] ^ n) & 0x8000000) != 0 ? -(int)((long)-ballVel[2] * n >> 16)
            : (int)((long)ballVel[2] * n >> 16));
    }

    // Where the ball crossed the given y line, traced back along its velocity.
    private void projectToLine(int[] out, int line)
    {
        out[0] = ballPos[0];
        out[1] = line;
        out[2] = ballPos[2];
        // ballVel[1] must be non-zero. The trace steps back by the time taken to travel from the
        // line to the current y.
        int m = (int)(((long)(ballPos[1] - line) << 16) / ballVel[1]);
        out[0] -= ((ballVel[0] ^ m) & 0x8000000) != 0 ? -(int)((long)-ballVel[0] * m >> 16)
            : (int)((long)ballVel[0] * m >> 16);
        out[2] -= ((ballVel[2] ^ m) & 0x8000000) != 0 ? -(int)((long)-ballVel[2] * m >> 16)
            : (int)((long)ballVel[2] * m >> 16);
        // A ball already below ground is reflected to a positive height.
        out[2] = out[2] < 0 ? -out[2] : out[2];
    }

    private void updateBatting()
    {
        int frameStep = Application.STEP_FIXED;
        // The crossing tests compare last frame's y with this frame's y, so each line fires only
        // once per pass.
        boolean swingWasBehind = lastBallY < targetPos[1];
        boolean creaseWasBehind = lastBallY < stumpsPos[1];
        stepBall(frameStep);
        updateBallFlight();
        boolean swingNow = ballPos[1] > targetPos[1];
        boolean creaseNow = ballPos[1] > stumpsPos[1];
        if (swingWasBehind && swingNow)
        {
            if (!isBowling)
            {
                if (GameScreen.shotMeter.mode == 0)
                {
                    tabZeroHit = true;
                }
                if (GameScreen.shotMeter.mode == 1)
                {
                    tabOneHit = true;
                    GameScreen.shotMeter.reset();
                }
            }
            if (GameScreen.shotMeter.mode == 2 && shotPower < 16384)
            {
                swingRequested = true;
            }
            batLeft = targetPos[0] - hitWindow;
            batRight = targetPos[0] - hitWindow - batWidth;
            projectToLine(catchPos, targetPos[1]);
            int off = 0;
            // The bat spans from batRight to batLeft, hitWindow to the left of the target. A human
            // batter also needs shotPower above 0, which is reset to -1 at state 4.
            if (catchPos[0] > batRight && catchPos[0] < batLeft && catchPos[2] < maxHeight && (shotPower > 0 || isBowling))
            {
                // off is -0.5 to 0.5 across the bat. Multiplied by -32, it gives a shot angle in
                // the 24-bit angle unit.
                off = (int)(((long)(catchPos[0] - (batLeft + batRight) / 2) << 16) / batWidth);
                for (int i = 0; i < 3; i++)
                {
                    ballPos[i] = catchPos[i];
                }
                // Off-centre contact under full confidence or a centred delivery becomes a
                // deflection instead of a shot.
                if (confidenceMax && Math.abs(off) > sideMin || nearCenter && Math.abs(off) > sideMax
                    || confidenceMax && nearCenter && Math.abs(off) > sideTight)
                {
                    applyAngle(-(((off ^ 0xffe00000) & 0x8000000) != 0 ? -(int)(-off * -2097152L >> 16)
                        : (int)(off * -2097152L >> 16)), false);
                    setState(6);
                } else
                {
                    int shotStyle = 0;
                    if (curveState == -999)
                    {
                        shotStyle = ((off ^ 0xffe00000) & 0x8000000) != 0 ? -(int)(-off * -2097152L >> 16)
                            : (int)(off * -2097152L >> 16);
                    } else
                    {
                        shotStyle = ((off ^ 0xffec0000) & 0x8000000) != 0 ? -(int)(-off * -1310720L >> 16)
                            : (int)(off * -1310720L >> 16);
                    }
                    playDelivery(shotStyle);
                    setState(5);
                }
            } else
            {
                reachRight = targetPos[0] + reachDistance;
                if (catchPos[0] > batLeft && catchPos[0] < reachRight && catchPos[2] < maxHeight)
                {
                    off = (int)(((long)(catchPos[0] - (batLeft + reachRight) / 2) << 16) / reachDistance);
                    int aggression = ((off ^ 0xffe00000) & 0x8000000) != 0 ? -(int)(-off * -2097152L >> 16)
                        : (int)(off * -2097152L >> 16);
                    for (int i = 0; i < 3; i++)
                    {
                        ballPos[i] = catchPos[i];
                    }
                    applyAngle(aggression, true);
                    setState(6);
                }
                // A ball that passes the stumps line unplayed is judged as bowled, near miss or
                // wide.
                if (creaseWasBehind && creaseNow && !deliveryStarted)
                {
                    handleMiss();
                }
            }
        } else if (creaseWasBehind && creaseNow && !deliveryStarted)
        {
            handleMiss();
        }
        lastBallY = ballPos[1];
    }

    private void handleMiss()
    {
        projectToLine(edgePos, stumpsPos[1]);
        // Hitting close to the stump centre and below maxSpeed in height counts as bowled.
        if (Math.abs(edgePos[0]) < edgeRange && edgePos[2] < maxSpeed)
        {
            outcome = 2;
            GameScreen.bowlerAnim = 6;
            GameScreen.bowlerFrame = randRange(0, 2);
            setState(6);
            GameScreen.breakStumps();
            return;
        } else if (Math.abs(edgePos[0]) < drivingRange)
        {
            outcome = 3;
        } else
        {
            outcome = 4;
        }
        setState(6);
    }

    public final void startInnings()
    {
        overBalls = 0;
        shotsPlayed = 0;
        wickets = 0;
        inningsRuns[0] = 0;
        inningsRuns[1] = 0;
        ballsBowled = 0;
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
        idleTimer = 3000;
        inningsOver = false;
        batterAngle = 32768;
        ballX = 32768;
        swingInput = 32768;
        ballEdge = 32768;
        bowlerX = 32768;
        targetPos[0] = batterStart[0];
        targetPos[1] = batterStart[1];
        targetPos[2] = batterStart[2];
        batPos[0] = batterInit[0];
        batPos[1] = batterInit[1];
        batPos[2] = batterInit[2];
        playerTurn = CricketScreen.tabIndex == 0;
        pressure = 0;
        confidence = 0;
        setState(0);
    }

    private void countBall()
    {
        if (CricketScreen.gameMode != 2)
        {
            overBalls++;
            playerTurn = CricketScreen.tabIndex == 0;
            if (overBalls == 3)
            {
                endOver();
                overBalls = 0;
            }
        }
    }

    private void endOver()
    {
        if (ballsBowled == 0)
        {
            ballsBowled = 1;
        }
        if (wickets >= 1 || CricketScreen.gameMode == 2)
        {
            GameScreen.showIntro();
            idleTimer = 3000;
        }
        inningsOver = true;
        playerTurn = CricketScreen.tabIndex == 0;
    }

    private void startNewOver()
    {
        // Resets per-innings counters. Note that wickets here counts completed innings.
        overBalls = shotsPlayed = ballsBowled = pressure = confidence = 0;
        doubleRuns = confidenceMax = false;
        wickets++;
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

    public final void setState(int s)
    {
        // Clears input bit 16 on every state change so a held key cannot carry into the new state.
        InputFlags.keyState &= ~16;
        // Entering state 7 twice would score the ball twice, so the second entry is ignored.
        if (state == 7 && s == 7)
        {
            return;
        }
        state = s;
        stateTick = 0;
        switch (state)
        {
            case 0:
                totalTicks = 0x10000;
                ballEdge = 32768;
                bowlerX = 32768;
                batterAngle = 32768;
                ballX = 32768;
                if (inningsOver)
                {
                    startNewOver();
                }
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
                tabOneHit = false;
                tabZeroHit = false;
                swingRequested = false;
                missed = false;
                hintDone = false;
                // Double runs and the fast ball arm only when their meters are full at the start
                // of the ball.
                doubleRuns = pressure == 10;
                confidenceMax = confidence == 10;
                contactMade = false;
                ballNearStumps = false;
                missedBall = false;
                deliveryStarted = false;
                batPos[0] = batterInit[0];
                batPos[1] = batterInit[1];
                batPos[2] = batterInit[2];
                mainFact = 0x10000;
                optFact2 = 0x10000;
                optFact3 = 0x10000;
                curveState = -999;
                isBowling = (CricketScreen.tabIndex == 0 && battingSide == 1) || GameScreen.matchOver;
                isBatter = (CricketScreen.tabIndex == 0 && battingSide == 0) || GameScreen.matchOver;
                GameScreen.resetStumpsFrame();
                if (!playerTurn && !GameScreen.matchOver && CricketScreen.tabIndex == 0)
                {
                    GameScreen.onStateChange(s);
                    // On the computer's turn, the aiming screen is skipped and play moves straight
                    // to state 2.
                    setState(2);
                    return;
                }
                break;
            case 2:
                totalTicks = battingSide == 0 ? 0 : 0x40000;
                if (isBatter)
                {
                    shotStrength = computeAim(chooseZone());
                } else
                {
                    shotStrength = 0x8000;
                }
                nearCenter = false;
                break;
            case 3:
                totalTicks = 0x28000;
                swingInput = 0x8000;
                // ballType 2 means centred, 0 means below centre, and 1 means above centre.
                if (Math.abs(shotStrength - 32768) < centerWindow)
                {
                    ballType = 2;
                } else
                {
                    ballType = shotStrength < 0x8000 ? 0 : 1;
                }
                if (isBatter)
                {
                    placeFielder();
                    if (CricketScreen.opponentIndex >= 10)
                    {
                        int r = 15 - CricketScreen.opponentIndex;
                        // Higher opponents re-place the fielder partway through the run-up. For
                        // example, opponent 14 has a half chance (roll under 0.5 out of 0 to 1).
                        int m = randRange(0, r << 16);
                        if (m < 32768)
                        {
                            rollPending = true;
                            randomTarget = randRange(0x8000, 49152);
                        }
                    }
                }
                if (isBowling)
                {
                    updateSpin();
                    updateTargets();
                }
                break;
            case 4:
                resetBall();
                resetBatPos();
                shotPower = -65536;
                if (isBowling)
                {
                    updateTargets();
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
                totalTicks = 65536;
                break;
            case 6:
                totalTicks = 65536;
                break;
            case 7:
                totalTicks = 0x30000;
                contactMade = false;
                ballNearStumps = false;
                playerTurn = false;
                if (confidenceMax)
                {
                    confidenceMax = false;
                    confidence = 0;
                }
                // Used to tell whether this ball carried the score past a multiple of 50.
                int s0 = inningsRuns[battingSide] / 50;
                String um = "";
                switch (outcome)
                {
                    case 0:
                        um = "RUNS: " + runsThisBall;
                        if (doubleRuns)
                        {
                            runsThisBall *= 2;
                            um += "X2";
                        }
                        // Doubling is applied before adding, so a doubled 6 adds 12.
                        inningsRuns[battingSide] += runsThisBall + extraRuns;
                        if (runsThisBall == 0 && extraRuns == 0 && !missedBall)
                        {
                            confidence = confidence + 2 < 0 ? 0 : confidence + 2 > 10 ? 10 : confidence + 2;
                            if (isBatter && CricketScreen.opponentIndex >= 9)
                            {
                                confidence = confidence + 1 < 0 ? 0 : confidence + 1 > 10 ? 10 : confidence + 1;
                            }
                        }
                        if (extraRuns <= 0 && runsThisBall <= 6 && edgeHit)
                        {
                        }
                        break;
                    case 1:
                        um = "HOWZAT!";
                        extraRuns = 0;
                        countBall();
                        break;
                    case 2:
                        um = "BOWLED OUT!";
                        extraRuns = 0;
                        countBall();
                        break;
                    case 3:
                        um = "NEAR MISS!";
                        extraRuns = 0;
                        confidence = confidence + 3 < 0 ? 0 : confidence + 3 > 10 ? 10 : confidence + 3;
                        if (isBatter && CricketScreen.opponentIndex >= 8)
                        {
                            confidence = confidence + 1 < 0 ? 0 : confidence + 1 > 10 ? 10 : confidence + 1;
                        }
                        break;
                    case 4:
                        um = "WIDE BALL!";
                        extraRuns = 0;
                        inningsRuns[battingSide]++;
                        if (!GameScreen.matchOver)
                        {
                            // A wide is not counted as a ball, except once the match is over.
                            ballsBowled--;
                        }
                        addPressure(1);
                        break;
                    default:
                        break;
                }
                GameScreen.setStatusMessage(um);
                if (s0 != inningsRuns[battingSide] / 50)
                {
                    GameScreen.milestoneShown = true;
                }
                if (doubleRuns)
                {
                    if (outcome != 4 && pressure == 10 && !edgeHit)
                    {
                        pressure = 0;
                    }
                    doubleRuns = false;
                }
                // In the second innings, passing the other side's total ends it early.
                if (wickets == 1 && inningsRuns[battingSide] > inningsRuns[1 - battingSide])
                {
                    endOver();
                } else if (ballsBowled >= ballsPerInnings[CricketScreen.gameMode])
                {
                    endOver();
                } else if (GameScreen.matchOver && ballsBowled >= 3)
                {
                    endOver();
                }
                break;
            default:
                break;
        }
        GameScreen.onStateChange(s);
    }

    private void updateAim()
    {
        if (isBatter && Math.abs(shotStrength - 32768) > 8192)
        {
            swingInput = (65536 - batterAngle) - 32768;
            if (swingInput < 0)
            {
                // Strong aims keep at least a quarter swing away from centre, on either side.
                swingInput = (swingInput * 7) / 8 - 8192;
            } else
            {
                swingInput = (swingInput * 7) / 8 + 8192;
            }
        } else if (batterAngle < 32768)
        {
            swingInput = 32768;
        } else
        {
            swingInput = -32768;
        }
        int swingDuration;
        if (shotStrength > sweepThreshold)
        {
            // swingDuration measures distance from sweepThreshold, normalised separately on each
            // side to 0 to 1.
            swingDuration = (int)(((long)(shotStrength - sweepThreshold) << 16) / (65536 - sweepThreshold));
        } else
        {
            swingDuration = (int)(((long)(sweepThreshold - shotStrength) << 16) / sweepThreshold);
        }

        swingDuration = swingDuration < 0 ? 0 : swingDuration > 65536 ? 65536 : swingDuration;
        swingInput = (((swingDuration ^ swingInput) & 0x8000000) != 0
            ? -(int)((long)-swingDuration * swingInput >> 16)
            : (int)((long)swingDuration * swingInput >> 16)) + 32768;
        nearCenter = Math.abs(shotStrength - 32768) < centerWindow;
    }

    private static void endMatch()
    {
        GameApp.endGame();
        CricketScreen.instance.advanceAfterMatch();
    }

    public final void update()
    {
        int frameStep = Application.STEP_FIXED;
        stateTick += frameStep;
        if (outcome == 1)
        {
            // The wicket pause counts down in scaled time, separately from stateTick.
            wicketTimer -= Application.STEP_MILLIS;
        }
        if (GameScreen.introPhase)
        { // counting intro down
            idleTimer -= Application.STEP_MILLIS;
            if (idleTimer < 0)
            {
                endMatch();
            }
            return;
        }

        switch (state)
        {
            case 2:
                updateAim();
                if (isBatter && stateTick > totalTicks)
                {
                    setState(3);
                    return;
                }
                break;
            case 3:
                // Interpolates the bat from its start toward the back position over the state's
                // duration.
                int ct = (int)(((long)stateTick << 16) / totalTicks);
                batPos[0] = batterInit[0] + (((ct ^ batterBackPos[0] - batterInit[0]) & 0x8000000) != 0
                    ? -(int)((long)-ct * (batterBackPos[0] - batterInit[0]) >> 16)
                    : (int)((long)ct * (batterBackPos[0] - batterInit[0]) >> 16));
                batPos[1] = batterInit[1] + (((ct ^ batterBackPos[1] - batterInit[1]) & 0x8000000) != 0
                    ? -(int)((long)-ct * (batterBackPos[1] - batterInit[1]) >> 16)
                    : (int)((long)ct * (batterBackPos[1] - batterInit[1]) >> 16));
                updateAim();
                updateTargets();
                if (rollPending && ct > randomTarget)
                {
                    placeFielder();
                    rollPending = false;
                }
                if (stateTick > totalTicks)
                {
                    setState(4);
                    return;
                }
                break;
            case 4:
                // Maps swingInput from 0..1 to -1..1, then scales it by turnRate into the side
                // spin used at the first bounce.
                sideAngle = (swingInput * 2) - 65536;
                sideAngle = ((turnRate ^ sideAngle) & 0x8000000) != 0 ? -(int)((long)-turnRate * sideAngle >> 16)
                    : (int)((long)turnRate * sideAngle >> 16);
                updateBatting();
                return;
            case 5:
            case 6:
                updateBatting();
                if (state < 7)
                {
                    // Ends the ball after five bounces, but holds a wicket until its timer runs
                    // out.
                    if (frameCount > 5 && !(outcome == 1 && wicketTimer >= 0))
                    {
                        setState(7);
                    }
                }
                // Moves the bat toward the predicted landing spot at the speed set in
                // playDelivery.
                batPos[0] = batPos[0] + (((lastDelta[0] ^ frameStep) & 0x8000000) != 0
                    ? -(int)((long)-lastDelta[0] * frameStep >> 16)
                    : (int)((long)lastDelta[0] * frameStep >> 16));
                batPos[1] = batPos[1] + (((lastDelta[1] ^ frameStep) & 0x8000000) != 0
                    ? -(int)((long)-lastDelta[1] * frameStep >> 16)
                    : (int)((long)lastDelta[1] * frameStep >> 16));
                break;
            default:
                break;
        }
    }
}
