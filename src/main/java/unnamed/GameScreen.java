/*
 * Runs the in-match screen of a cricket game in 16.16 fixed point, where 65536 is 1.0. tick
 * advances the shared CricketBatting match each frame. Depending on match.state, it steers the
 * batter, swings the bowl-power gauge, moves the aim cursor and steps sprite frames, then calls
 * match.update. paint draws the scene back to front, projecting world positions through
 * viewMatrix, which initCamera builds as a look-at matrix times a perspective matrix. The key
 * handlers feed the shot meter, shot curve, bowl power and catches, and open a pause menu that
 * freezes tick. saveState and loadState write and read the same field order.
 */
package unnamed;

import com.slg.j2me.game.GameApp;
import com.slg.j2me.lib.sys.Application;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Nearly all state is static and shared with the rest of the game through match, menu and the
 * flags below, so restart and loadState can reset it without an instance. The instance fields hold
 * the blink, scroll, bowl-power rate, throw timer, score metrics and ground and background
 * tracking.
 */
public final class GameScreen extends InputFlags implements GameListener {
    public static Image backgroundImage;     // background image from bg.png

    /**
     * Indexed by swingKind in the constructor's load order: 0 swing, 1 celebrate, 2 ouch. The tick
     * and draw code checks each slot for null before using it.
     */
    private static Anim[] batterSprites;
    /**
     * Indexed by bowlerAnim, seven entries in the constructor's order: run, stand, run-left,
     * run-right, catch, drop, celebrate.
     */
    private static Anim[] bowlerSprites;

    private static Anim stumpsSprite;
    private static Anim cursorSprite;

    private static Anim ballSprite;
    private static Anim shadowSprite;
    
    private static Anim batSprite;
   
    private static Anim bailIconSprite; // used for ball count display

    public static Anim ssBarSprite;     // bar drawn at the bottom, filled by pressure
    public static Anim sbBarSprite;     // bar drawn at the top, filled by confidence

    public static Font           font;

    public static InfoScreen     statusBox;

    /**
     * During states 2 to 4, tick copies the ball's Y offset from bowlerStart into value. A fire
     * press sets its start, the release sets its target, and currentValue becomes shotPower.
     */
    public static Meter          shotMeter;
    /**
     * Its range is 1.0, and in state 2 its target follows match.bowlPower as that value sweeps.
     */
    public static Meter          bowlPowerBar;  // bowling power bar

    // === Menu Definition ===

    public static Menu         menu          = new Menu();
    /**
     * Only the header, continue, restart, game mode and main menu items are added to menu. Game
     * mode, main menu and view bonus start disabled.
     */
    public static MenuItem     headerItem    = new MenuItem( false );
    public static MenuItem     continueItem  = new MenuItem( true );
    public static MenuItem     restartItem   = new MenuItem( true );
    public static MenuItem     viewBonusItem = new MenuItem( true );
    public static MenuItem     gameModeItem  = new MenuItem( true );
    public static MenuItem     mainMenuItem  = new MenuItem( true );

    /**
     * While true, tick only advances bonusTimer and key presses go to menu.handleInput.
     */
    public static boolean menuOpen = false;

    /**
     * 2.0 in 16.16; it doubles the computer batter's sideways step in tick.
     */
    public static final int batterSpeedScale = FixedMath.parse("2.0");

    /**
     * The match engine shared with other screens; every unfrozen tick ends with match.update, and
     * restart calls startMatch on it.
     */
    public static       CricketBatting     match            = new CricketBatting();

    
    /**
     * Aim cursor velocity in cursorX units per time unit, 16.16. onStateChange zeroes it in state
     * 3, and tick integrates it while side 1 bats.
     */
    private static int cursorVelX   = 0;
    private static int cursorVelY   = 0;
    
    /**
     * Bowl-power sweep rate, 1.5 in 16.16 per time unit. Only its sign changes, at the ends of the
     * 0..1.0 sweep.
     */
    private int        powerRate = 0x18000;
    /**
     * Counts down by timeDelta on each state-2 tick while side 1 bats.
     */
    private int        throwTimer = 0;
    /**
     * tick adds 5.0 per time unit and wraps it to stay within 0..screenWidth in 16.16.
     */
    private int         m_scrollValue = 0;
    
    
    private int    m_blinkTimer         = 0;     //  blink timer in milliseconds
    private int    m_blinkRate          = 500;   //  blink state switches every 500 ms
    private boolean m_blinkState        = false;     //  blink state: visible-invisible
    
    /**
     * Rebuilt on each drawOverlay call from Fonts.titleFont.measure so the score text can be
     * right-aligned.
     */
    private Rect scoreMetrics;    // measured bounds of the score text
    
    /**
     * It must be 0..4 whenever drawFrame falls back to colour fills, because it indexes the
     * five-entry colour tables there.
     */
    public static int            groundType           = -1;                // ground index, selects the background colours
    public static boolean        introPhase           = true;              // set by showIntro(), cleared by restart()
    public static boolean        matchOver            = false;             // match over
    
    public static boolean        bonusView            = false;             // view bonus objects
    /**
     * Accumulates frameTimeFixed while the bonus view or the menu is open; restart and the
     * view-bonus item reset it to 0.
     */
    private static int            bonusTimer           = 0;                // how long the bonus has been viewed
    
    /**
     * Frame within bowlerSprites[bowlerAnim]. It must stay below that strip's frame count and the
     * length of the matching bowlerFrameOffsets row.
     */
    public static int            bowlerFrame          = 0;
    /**
     * Selects the bowlerSprites entry; onStateChange sets 1 (stand) for state 0 and 0 (run) for
     * state 3.
     */
    public static int            bowlerAnim           = 0;
    /**
     * Frame within batterSprites[swingKind]. Frame 0 is the stand frame, and tick clamps swing
     * frames to 1..frameCount-1.
     */
    public static int            swingFrame         = 0;
    /**
     * Selects the batterSprites entry; it becomes 1 for a celebration in state 7 and returns to 0
     * in state 0.
     */
    public static int            swingKind              = 0;
    
    private static int            stumpsFrame          = 0;                 // stumps frame - changes during gameplay
   
    public static boolean        milestoneShown       = false;             // enables the run milestone text

    /**
     * Time since the swing began, in frameTimeFixed units. It is zeroed on entering states 3 and 4
     * and grows while the swing plays.
     */
    private static int m_swingTimer = 0;
    
    
    
    /**
     * The eye sits at (0, 14.75, 3.0) and looks toward (0, 4, 0), that is toward lower Y, so
     * objects with a larger Y are nearer the camera.
     */
    public static final int[] cameraEye = { 0, FixedMath.parse("14.75"), 196608 }; // also the far limit for drawing the ball
    private static int[] stumpsScreenPos    = new int[4];    // screen position of stumps and ball
    private static int[] batterScreenPos   = new int[4];    // screen position of batsman
    private static int[] bowlerScreenPos = new int[4];  // screen position of bowler
    private static int[] cursorScreenPos = new int[4];    // screen position of the aim cursor
   
    
    
    public static  AnimFile     gameAnims;
    public static  AnimFile     ballAnims;
    public static  AnimFile[]   charAnims  = new AnimFile[2]; // 0 = batter, 1 = bowler
    
    
    
    
    /**
       View-projection matrix. Vectors are transformed as row vectors (v * M),
       the matrix is indexed as [row][column].
     */
    
    public static int[][] viewMatrix = new int[4][4];
    
    
    /**
     * Transform a 3D vector (with w = 1) through a 4x4 fixed point matrix
     *
     * @param dst Result vector
     * @param src Input vector
     * @param m Matrix to use
     */
    
    private static void transformVector( int dst[], int src[], int[][] m )
    {
        // Treats src as the row vector (x, y, z, 1) times m. Each output component is three 16.16
        // products, done in long and shifted right 16, plus the row-3 entry. dst needs four slots
        // and must be a different array from src, because dst[0] is written before src[0] is read
        // again for the later components.
        dst[0] =
          (((src[0] ^ m[0][0]) & 0x8000000) == 0 ?
            (int) (((long) src[0] * m[0][0]) >> 16) :
            -(int) (((long) -src[0] * m[0][0]) >> 16)) +

          (((src[1] ^ m[1][0]) & 0x8000000) == 0 ?
            (int) (((long) src[1] * m[1][0]) >> 16) :
            -(int) (((long) -src[1] * m[1][0]) >> 16)) +

          (((src[2] ^ m[2][0]) & 0x8000000) == 0 ?
            (int) (((long) src[2] * m[2][0]) >> 16) :
            -(int) (((long) -src[2] * m[2][0]) >> 16)) +

            m[3][0]; // 1 * m[3][0] = m[3][0]

        dst[1] =
          (((src[0] ^ m[0][1]) & 0x8000000) == 0 ?
            (int) (((long) src[0] * m[0][1]) >> 16) :
            -(int) (((long) -src[0] * m[0][1]) >> 16)) +

          (((src[1] ^ m[1][1]) & 0x8000000) == 0 ?
            (int) (((long) src[1] * m[1][1]) >> 16) :
            -(int) (((long) -src[1] * m[1][1]) >> 16)) +

          (((src[2] ^ m[2][1]) & 0x8000000) == 0 ?
            (int) (((long) src[2] * m[2][1]) >> 16) :
            -(int) (((long) -src[2] * m[2][1]) >> 16)) +

            m[3][1]; // 1 * m[3][1] = m[3][1]

        dst[2] =
          (((src[0] ^ m[0][2]) & 0x8000000) == 0 ?
            (int) (((long) src[0] * m[0][2]) >> 16) :
            -(int) (((long) -src[0] * m[0][2]) >> 16)) +

          (((src[1] ^ m[1][2]) & 0x8000000) == 0 ?
            (int) (((long) src[1] * m[1][2]) >> 16) :
            -(int) (((long) -src[1] * m[1][2]) >> 16)) +

          (((src[2] ^ m[2][2]) & 0x8000000) == 0 ?
            (int) (((long) src[2] * m[2][2]) >> 16) :
            -(int) (((long) -src[2] * m[2][2]) >> 16)) +

            m[3][2]; // 1 * m[3][2] = m[3][2]

        // Column 3 gives w, which projectToScreen divides by.
        dst[3] =
          (((src[0] ^ m[0][3]) & 0x8000000) == 0 ?
            (int) (((long) src[0] * m[0][3]) >> 16) :
            -(int) (((long) -src[0] * m[0][3]) >> 16)) +

          (((src[1] ^ m[1][3]) & 0x8000000) == 0 ?
            (int) (((long) src[1] * m[1][3]) >> 16) :
            -(int) (((long) -src[1] * m[1][3]) >> 16)) +

          (((src[2] ^ m[2][3]) & 0x8000000) == 0 ?
            (int) (((long) src[2] * m[2][3]) >> 16) :
            -(int) (((long) -src[2] * m[2][3]) >> 16)) +

            m[3][3]; // 1 * m[3][3] = m[3][3]
    }


    /**
     * Multiplies two matrices together and stores the result in r
     *
     * @param r 4x4 result matrix
     * @param a 4x4 matrix
     * @param b 4x4 matrix
     */
    
    private static void multiplyMatrices( int[][] r, int[][] a, int[][] b )
    {
        // Computes r = a × b in 16.16, row by row: r[row][col] is the dot product of row a[row]
        // with column col of b. r must be neither a nor b, because r entries are overwritten while
        // a's row and b's columns are still being read.
        for ( int row = 0; row < 4; ++row )
        {
            r[row][0] =
              (((a[row][0] ^ b[0][0]) & 0x8000000) == 0 ?
                (int) (((long) a[row][0] * b[0][0]) >> 16) :
                -(int) (((long) -a[row][0] * b[0][0]) >> 16)) +

              (((a[row][1] ^ b[1][0]) & 0x8000000) == 0 ?
                (int) (((long) a[row][1] * b[1][0]) >> 16) :
                -(int) (((long) -a[row][1] * b[1][0]) >> 16)) +

              (((a[row][2] ^ b[2][0]) & 0x8000000) == 0 ?
                (int) (((long) a[row][2] * b[2][0]) >> 16) :
                -(int) (((long) -a[row][2] * b[2][0]) >> 16)) +

              (((a[row][3] ^ b[3][0]) & 0x8000000) == 0 ?
                (int) (((long) a[row][3] * b[3][0]) >> 16) :
                -(int) (((long) -a[row][3] * b[3][0]) >> 16));

            r[row][1] =
              (((a[row][0] ^ b[0][1]) & 0x8000000) == 0 ?
                (int) (((long) a[row][0] * b[0][1]) >> 16) :
                -(int) (((long) -a[row][0] * b[0][1]) >> 16)) +

              (((a[row][1] ^ b[1][1]) & 0x8000000) == 0 ?
                (int) (((long) a[row][1] * b[1][1]) >> 16) :
                -(int) (((long) -a[row][1] * b[1][1]) >> 16)) +

              (((a[row][2] ^ b[2][1]) & 0x8000000) == 0 ?
                (int) (((long) a[row][2] * b[2][1]) >> 16) :
                -(int) (((long) -a[row][2] * b[2][1]) >> 16)) +

              (((a[row][3] ^ b[3][1]) & 0x8000000) == 0 ?
                (int) (((long) a[row][3] * b[3][1]) >> 16) :
                -(int) (((long) -a[row][3] * b[3][1]) >> 16));

            r[row][2] =
              (((a[row][0] ^ b[0][2]) & 0x8000000) == 0 ?
                (int) (((long) a[row][0] * b[0][2]) >> 16) :
                -(int) (((long) -a[row][0] * b[0][2]) >> 16)) +

              (((a[row][1] ^ b[1][2]) & 0x8000000) == 0 ?
                (int) (((long) a[row][1] * b[1][2]) >> 16) :
                -(int) (((long) -a[row][1] * b[1][2]) >> 16)) +

              (((a[row][2] ^ b[2][2]) & 0x8000000) == 0 ?
                (int) (((long) a[row][2] * b[2][2]) >> 16) :
                -(int) (((long) -a[row][2] * b[2][2]) >> 16)) +

              (((a[row][3] ^ b[3][2]) & 0x8000000) == 0 ?
                (int) (((long) a[row][3] * b[3][2]) >> 16) :
                -(int) (((long) -a[row][3] * b[3][2]) >> 16));

            r[row][3] =
              (((a[row][0] ^ b[0][3]) & 0x8000000) == 0 ?
                (int) (((long) a[row][0] * b[0][3]) >> 16) :
                -(int) (((long) -a[row][0] * b[0][3]) >> 16)) +

              (((a[row][1] ^ b[1][3]) & 0x8000000) == 0 ?
                (int) (((long) a[row][1] * b[1][3]) >> 16) :
                -(int) (((long) -a[row][1] * b[1][3]) >> 16)) +

              (((a[row][2] ^ b[2][3]) & 0x8000000) == 0 ?
                (int) (((long) a[row][2] * b[2][3]) >> 16) :
                -(int) (((long) -a[row][2] * b[2][3]) >> 16)) +

              (((a[row][3] ^ b[3][3]) & 0x8000000) == 0 ?
                (int) (((long) a[row][3] * b[3][3]) >> 16) :
                -(int) (((long) -a[row][3] * b[3][3]) >> 16));
        }
    }

    /**
     * Constructs a view transform, suitable for use with projectToScreen().
     *
     * Resulting matrix transforms from world space to projective screen space
     *
     * worldPos - World eye position
     * lookAt - Look at position
     * upVec - Up vector
     * zNear - Near Z render limit
     * zFar - Far Z render limit
     * fov - Field of view
     * aspectRatio - Aspect ratio
     */
    
    private static void buildViewTransform( int[] worldPos, int[] lookAt, int[] upVec, int zNear, int zFar, int fov, int aspectRatio )
    {
        // Row vectors multiply left to right, so viewMatrix = lookAt × projection first moves a
        // point into camera space and then projects it. Both temporaries are fresh arrays, which
        // keeps them apart from viewMatrix as multiplyMatrices requires.
        int vt[][] = new int[4][4], vp[][] = new int[4][4];

        buildLookAt( vt, worldPos, lookAt, upVec );
        buildProjection( vp, zNear, zFar, fov, aspectRatio );
        multiplyMatrices( viewMatrix, vt, vp );
    }


    /**
     * Constructs a lookAt matrix
     *
     * m - Resulting world transform matrix
     * eye - Eye position
     * pAt - Look at position
     * up - Up vector
     */
    
    private static void buildLookAt( int[][] m, int[] eye, int[] pAt, int[] up )
    {
        // Forward is the unit vector from eye to target. The side axis is up × forward, and the
        // corrected up is forward × side; both are normalised afterwards. An up vector parallel to
        // forward leaves the side vector at zero before normalising.
        int[] u = new int[3], s = new int[3], f = new int[3];

        /* Calculate forward vector */
        f[0] = pAt[0] - eye[0];
        f[1] = pAt[1] - eye[1];
        f[2] = pAt[2] - eye[2];
        // Normalising forward before the cross products keeps their 16.16 results near 1.0 in
        // magnitude.
        VectorMath.normalize( f, f );

        /* Calculate side vector */
        s[0] =
          (((up[1] ^ f[2]) & 0x8000000) == 0 ?
            (int) (((long) up[1] * f[2]) >> 16) :
            -(int) (((long) -up[1] * f[2]) >> 16)) -
          (((up[2] ^ f[1]) & 0x8000000) == 0 ?
            (int) (((long) up[2] * f[1]) >> 16) :
            -(int) (((long) -up[2] * f[1]) >> 16));

        s[1] =
          (((up[2] ^ f[0]) & 0x8000000) == 0 ?
            (int) (((long) up[2] * f[0]) >> 16) :
            -(int) (((long) -up[2] * f[0]) >> 16)) -
          (((up[0] ^ f[2]) & 0x8000000) == 0 ?
            (int) (((long) up[0] * f[2]) >> 16) :
            -(int) (((long) -up[0] * f[2]) >> 16));

        s[2] =
          (((up[0] ^ f[1]) & 0x8000000) == 0 ?
            (int) (((long) up[0] * f[1]) >> 16) :
            -(int) (((long) -up[0] * f[1]) >> 16)) -
          (((up[1] ^ f[0]) & 0x8000000) == 0 ?
            (int) (((long) up[1] * f[0]) >> 16) :
            -(int) (((long) -up[1] * f[0]) >> 16));

        /* Recalculate up vector */
        u[0] =
          (((f[1] ^ s[2]) & 0x8000000) == 0 ?
            (int) (((long) f[1] * s[2]) >> 16) :
            -(int) (((long) -f[1] * s[2]) >> 16)) -
          (((f[2] ^ s[1]) & 0x8000000) == 0 ?
            (int) (((long) f[2] * s[1]) >> 16) :
            -(int) (((long) -f[2] * s[1]) >> 16));

        u[1] =
          (((f[2] ^ s[0]) & 0x8000000) == 0 ?
            (int) (((long) f[2] * s[0]) >> 16) :
            -(int) (((long) -f[2] * s[0]) >> 16)) -
          (((f[0] ^ s[2]) & 0x8000000) == 0 ?
            (int) (((long) f[0] * s[2]) >> 16) :
            -(int) (((long) -f[0] * s[2]) >> 16));

        u[2] =
          (((f[0] ^ s[1]) & 0x8000000) == 0 ?
            (int) (((long) f[0] * s[1]) >> 16) :
            -(int) (((long) -f[0] * s[1]) >> 16)) -
          (((f[1] ^ s[0]) & 0x8000000) == 0 ?
            (int) (((long) f[1] * s[0]) >> 16) :
            -(int) (((long) -f[1] * s[0]) >> 16));

        /* Normalize side and up vectors */
        VectorMath.normalize( s, s );
        VectorMath.normalize( u, u );

        /* Build camera world matrix */
        buildCameraMatrix( m, eye, s, u, f );
    }


    /**
     * Constructs a camera world matrix.
     *
     * Resulting matrix transforms from world space to camera space
     *
     * m - Resulting camera world matrix
     * pos - Position
     * left - Left vector
     * up - Up vector
     * forward - Forward vector
     */
    
    private static void buildCameraMatrix( int[][]m, int[] pos, int[] left, int[] up, int[] forward )
    {
        // Columns 0 to 2 hold the side, up and forward axes, so a row vector times this matrix
        // gives its component along each axis. Row 3 holds the negated dot product of each axis
        // with the eye position, which moves the eye to the origin; m[3][3] is 1.0.
        for ( int i = 0; i < 3; ++i )
        {
            m[i][0] = left[i];
            m[i][1] = up[i];
            m[i][2] = forward[i];
            m[i][3] = 0;
        }

        m[3][0] = -(
          (((left[0] ^ pos[0]) & 0x8000000) == 0 ?
            (int) (((long) left[0] * pos[0]) >> 16) :
            -(int) (((long) -left[0] * pos[0]) >> 16)) +

          (((left[1] ^ pos[1]) & 0x8000000) == 0 ?
            (int) (((long) left[1] * pos[1]) >> 16) :
            -(int) (((long) -left[1] * pos[1]) >> 16)) +

          (((left[2] ^ pos[2]) & 0x8000000) == 0 ?
            (int) (((long) left[2] * pos[2]) >> 16) :
            -(int) (((long) -left[2] * pos[2]) >> 16)));

        m[3][1] = -(
          (((up[0] ^ pos[0]) & 0x8000000) == 0 ?
            (int) (((long) up[0] * pos[0]) >> 16) :
            -(int) (((long) -up[0] * pos[0]) >> 16)) +

          (((up[1] ^ pos[1]) & 0x8000000) == 0 ?
            (int) (((long) up[1] * pos[1]) >> 16) :
            -(int) (((long) -up[1] * pos[1]) >> 16)) +

          (((up[2] ^ pos[2]) & 0x8000000) == 0 ?
            (int) (((long) up[2] * pos[2]) >> 16) :
            -(int) (((long) -up[2] * pos[2]) >> 16)));

        m[3][2] = -(
          (((forward[0] ^ pos[0]) & 0x8000000) == 0 ?
            (int) (((long) forward[0] * pos[0]) >> 16) :
            -(int) (((long) -forward[0] * pos[0]) >> 16)) +

          (((forward[1] ^ pos[1]) & 0x8000000) == 0 ?
            (int) (((long) forward[1] * pos[1]) >> 16) :
            -(int) (((long) -forward[1] * pos[1]) >> 16)) +

          (((forward[2] ^ pos[2]) & 0x8000000) == 0 ?
            (int) (((long) forward[2] * pos[2]) >> 16) :
            -(int) (((long) -forward[2] * pos[2]) >> 16)));

        m[3][3] = 65536;
    }


    /**
     * Constructs a projection matrix, suitable for use with buildViewTransform()
     *
     * m - Resulting world transform matrix
     * zNear - Near Z render limit
     * zFar - Far Z render limit
     * fov - Field of view
     * aspectRatio - Aspect ratio
     */
    
    private static void buildProjection( int[][] m, int zNear, int zFar, int fov, int aspectRatio )
    {
        int f;
        int zRange;

        // f is the vertical scale in 16.16: FixedMath.sin of half the fov plus the fixed offset,
        // divided by FixedMath.sin of half the fov.
        f = (int) (((long) FixedMath.sin( (int) (fov * 32768L >> 16) + 4194304 ) << 16) / FixedMath.sin( (int) (fov * 32768L >> 16) ));
        // Example with initCamera's values: zFar 16.0 and zNear 3.0 give zRange = 16 / 13 ≈ 1.23.
        zRange = (int) (((long) zFar << 16) / (zFar - zNear));

        // X is scaled by f / aspect, so initCamera's 0.8 makes the X factor 1.25 times the Y
        // factor.
        m[0][0] = (int) (((long) f << 16) / aspectRatio);
        m[0][1] = 0;
        m[0][2] = 0;
        m[0][3] = 0;

        m[1][0] = 0;
        m[1][1] = f;
        m[1][2] = 0;
        m[1][3] = 0;

        m[2][0] = 0;
        m[2][1] = 0;
        m[2][2] = zRange;
        // Setting m[2][3] to 1.0 copies camera-space depth into w, which projectToScreen then
        // divides by.
        m[2][3] = 65536;

        m[3][0] = 0;
        m[3][1] = 0;
        // With zRange ≈ 1.23 and zNear 3.0 this entry is ≈ -3.69. Depth after the divide is zRange
        // × (1 - zNear / z), which is 0 at zNear and 1.0 at zFar.
        m[3][2] = -(((zRange ^ zNear) & 0x8000000) == 0 ? (int) (((long) zRange * zNear) >> 16) :
                   -(int) (((long) -zRange * zNear) >> 16));
        m[3][3] = 0;
    }


    /**
     * Project a vector into 2D screen space using the view matrix built by
     *      buildViewTransform
     *
     * out - Output coordinates; pass in an input value pointer if you do not want
     *       to mangle the original vector!
     * in - input vector
     */
    
    private static boolean projectToScreen( int[] out, int[] in )
    {
        // Divides by w, then maps x and y from -1..1 to 16.16 pixels as (1 - x/w) × halfWidth and
        // (1 - y/w) × halfHeight, so a value of 0 lands at the screen centre. out must hold four
        // ints and be a different array from in, as transformVector requires. The result is true
        // when depth after the divide is at least 0.
        final int halfWidthFixed = screenWidth << 16 >> 1;
        final int halfHeightFixed = screenHeight << 16 >> 1;
        
        int invW;

        /* Transform input vector by matrix, then divide by W */
        transformVector( out, in, viewMatrix );

        // invW is 1/w in 16.16, computed as 2^32 / w; a w of 0 throws ArithmeticException from the
        // integer division.
        invW = (int) ( 4294967296L / out[3] );
        
        out[0] = (((out[0] ^ -invW) & 0x8000000) == 0 ?
            (int) (((long) out[0] * -invW) >> 16) :
            -(int) (((long) -out[0] * -invW) >> 16)) + 65536;
        
        out[0] = ((out[0] ^ halfWidthFixed) & 0x8000000) == 0 ? (int) (((long) out[0] * halfWidthFixed) >> 16) :
                   -(int) (((long) -out[0] * halfWidthFixed) >> 16);

        out[1] = (((out[1] ^ -invW) & 0x8000000) == 0 ?
            (int) (((long) out[1] * -invW) >> 16) :
            -(int) (((long) -out[1] * -invW) >> 16)) + 65536;

        out[1] = ((out[1] ^ halfHeightFixed) & 0x8000000) == 0 ? (int) (((long) out[1] * halfHeightFixed) >> 16) :
                   -(int) (((long) -out[1] * halfHeightFixed) >> 16);
        
        out[2] =
          ((out[2] ^ invW) & 0x8000000) == 0 ?
            (int) (((long) out[2] * invW) >> 16) :
            -(int) (((long) -out[2] * invW) >> 16);

        // out[3] keeps 1/w, and out[2] is the depth that drawBall scales into a sprite-size frame.
        out[3] = invW;
        
        return out[2] >= 0; //true if in front of camera
    }
    
    
    /**
     * World up is +Z at 1.0; buildLookAt derives the side and corrected up axes from it.
     */
    private static final int[] cameraUp = new int[] { 0, 0, 65536 };

    /**
     * setStatusMessage fills it with up to three lines, and drawMessageAt shows it once
     * match.state reaches 7.
     */
    private static InfoScreen    messageBox           = new InfoScreen();      // used for display of results on ball
    
    /**
     * Indexed by inningsRuns / 50 - 1, so 50 to 99 runs shows the first label and 350 to 399 the
     * last.
     */
    private static final String[] milestoneLabels = {
        "50", "100", "150", "200", "250", "300", "350"
    };

    /**
     * In drawCountdown, indexes 0 and 1 show READY?, 2 to 4 show 3, 2, 1, and GO! appears at the
     * end of state 3 and slides out early in state 4.
     */
    private static final String[] countdownLabels = {
        "READY?", "3", "2", "1", "GO!"
    };

    /**
     * Set by onStateChange in state 0 and shown while side 0 bats during the state-3 countdown or
     * while side 1 is in state 2.
     */
    private static String statusText;

    /**
     * Indexed by match.battingSide, so it must be 0 or 1.
     */
    private static final String[] sideLabels = {
        "BATTING", "BOWLING"
    };

    /**
     * Indexed [match.isBatting][swingKind][swingFrame]. The entries are pixel offsets, scaled by
     * scaleX and subtracted from the projected x. Each inner length bounds the frames that
     * animation may show: four for the swing, and one or two for celebrate and ouch.
     */
    private static final int[][][] batterFrameOffsets = new int[][][]
    {
        { { 11, 33, 19, 25 }, { 34, 31 }, { 31 } },
        { { 11, 33, 19, 25 }, { 26 }, { 31 } }
    };
    /**
     * Indexed [match.isFielding][bowlerAnim][bowlerFrame]. There are seven animation entries to match
     * the seven bowlerSprites, and each length must cover the frames drawn for that animation.
     */
    private static final int[][][] bowlerFrameOffsets = new int[][][]
    {
        { { 5, 5, 5, 5, 5, 5, 5, 5 }, { 5 }, { 6, 6 }, { 5, 8 }, { 5 }, { 7 }, { 10, 8, 8 } },
        { { 5, 5, 5, 5, 5, 5, 5, 5 }, { 5 }, { 6, 6 }, { 5, 8 }, { 5 }, { 7 }, { 6, 6, 6 } }
    };

    /**
     * The ground last handled by checkStageChange; -1 forces the menu reset on the next pause.
     */
    public int lastGroundType = -1;

    /**
     * Index of the loaded background; -1 means none, so the next paint reloads bg.png.
     */
    private int lastBackground = -1;

    /**
     * Aim cursor position in whole screen pixels. drawTarget writes it, and drawCursor and
     * drawAimLine read it later in the same frame.
     */
    private static int cursorScreenX, cursorScreenY;

    /**
     * restart resets it to 0, and each entry into state 3 lowers it by one in onStateChange.
     */
    public static int wicketsLost = 0;

    /**
     * Colours of the top 28-pixel band when no background image is loaded, indexed by groundType.
     */
    private static final int[] groundTopColors = new int[] {
        3964352, 15296331, 16447468, 3176910, 10351615
    };

    /**
     * Colours for everything below that band, indexed the same way.
     */
    private static final int[] groundBottomColors = new int[] {
        9025859, 12764598, 15776097, 15458625, 14714699
    };



/**
 * Loads the game, ball, batter and bowler animation files and binds each sprite by name. It then
 * builds the camera, places the ball, sizes the status box, the two meters and the menu, and marks
 * the screen started. Because the sprite fields are static, a second construction rebinds them for
 * every user.
 */
public GameScreen()
{
    /**
       Loading of sprites (and related).
     */

    gameAnims = new AnimFile("/game.is.anim", false);
    
    stumpsSprite = gameAnims.getAnim("stumps");
    cursorSprite = gameAnims.getAnim("cursor");
    bailIconSprite = gameAnims.getAnim("bail-icon");
    ssBarSprite = gameAnims.getAnim("ss-bar");
    sbBarSprite = gameAnims.getAnim("sb-bar");
    batSprite = gameAnims.getAnim("bataim");

    font = new Font();

    /**
       Ball stuff.
     */

    ballAnims = new AnimFile("/balls.is.anim", false);
    
    ballSprite = ballAnims.getAnim("ball");
    shadowSprite = ballAnims.getAnim("shadow");

    /**
       Character stuff.
     */
    
    batterSprites = new Anim[3]; //swing, celebrate, ouch
    // The batter file fills charAnims[0] and the bowler file charAnims[1]; onPause and onResume
    // unload and reload both.
    bowlerSprites = new Anim[7]; //run, stand, run-left, run-right, catch, drop, celebrate
    
    charAnims[0] = new AnimFile("/batter_cpu.is.anim", false);
    batterSprites[0] = charAnims[0].getAnim("cpu-batting-swing");
    batterSprites[1] = charAnims[0].getAnim("cpu-batting-celebrate");
    batterSprites[2] = charAnims[0].getAnim("cpu-batting-ouch");
    
    charAnims[1] = new AnimFile("/bowler_cpu.is.anim", false);
    bowlerSprites[0] = charAnims[1].getAnim("cpu-bowler-run");
    bowlerSprites[1] = charAnims[1].getAnim("cpu-bowler-stand");
    bowlerSprites[2] = charAnims[1].getAnim("cpu-bowler-run-left");
    bowlerSprites[3] = charAnims[1].getAnim("cpu-bowler-run-right");
    bowlerSprites[4] = charAnims[1].getAnim("cpu-bowler-catch");
    bowlerSprites[5] = charAnims[1].getAnim("cpu-bowler-drop");
    bowlerSprites[6] = charAnims[1].getAnim("cpu-bowler-celebrate");
    
    //==================== loading of sprites ends ====================
    
    // build the camera transform
    initCamera();

    // reset ball position
    match.resetBall();

    
    // One text row, with a line height three pixels taller than the font.
    statusBox = new InfoScreen();
    statusBox.rows = 1;
    statusBox.lineHeight = Fonts.font.getHeight() + 3;

    
    // create the shot meter and the bowling power bar
    shotMeter = new Meter();
    // Left strip, 4 px in and 12 px wide, spanning the middle three fifths of the height; at 320
    // px high it runs from y 64 for 192 px.
    shotMeter.setBounds( 4, screenHeight / 5, 12, screenHeight * 3 / 5, 16 );
    // The shot meter's range is half of pitchLength, to match the offset written in tick (ball Y
    // minus bowler start).
    shotMeter.range = CricketBatting.pitchLength / 2;
    shotMeter.reset();

    bowlPowerBar = new Meter();
    // Right strip, 7 px wide with its right edge 4 px from the screen edge, starting a sixth of
    // the way down for two thirds of the height; at 240 px wide it sits at x 229.
    bowlPowerBar.setBounds( screenWidth - 4 - 7, screenHeight / 6, 7, screenHeight * 2 / 3, 17 );
    // A range of 1.0 matches the 0..1.0 bowlPower fed to it in state 2.
    bowlPowerBar.range = 65536;
    bowlPowerBar.reset();

    
    // create menu items
    
    headerItem.label = new Label( Fonts.titleFont, "GAME MENU" );

    continueItem.label = new Label( Fonts.font, "CONTINUE" );
    restartItem.label = new Label( Fonts.font, "RESTART" );
    gameModeItem.label = new Label( Fonts.font, "GAME MODE" );
    mainMenuItem.label = new Label( Fonts.font, "MAIN MENU" );
    viewBonusItem.label = new Label( Fonts.font, "VIEW BONUS OBJECTS" );

    // create menu
    menu.bounds.width = screenWidth;
    menu.bounds.x = 0;
    // The height of six item rows, centred vertically; checkStageChange repeats this layout when
    // the ground changes.
    menu.bounds.height = 6 * CricketScreen.itemHeight;
    menu.bounds.y = ( screenHeight - menu.bounds.height ) / 2;
    menu.add( headerItem );
    menu.add( continueItem );
    menu.add( restartItem );
    menu.add( gameModeItem );
    menu.add( mainMenuItem );
        
    // These three items start disabled here, and checkStageChange disables them again on each
    // ground change.
    viewBonusItem.enabled = false;
    gameModeItem.enabled = false;
    mainMenuItem.enabled = false;
 
    // Item choices come back through onItemSelected on this screen.
    menu.listener = this;

    menu.layout();

    started = true;
}


/**
 * Each item is tested on its own rather than in an else chain, and at most one can match. Continue
 * closes the menu, and restart replays the current ground. The two navigation items leave through
 * GameApp, and view bonus swaps the menu for the bonus view with its timer reset.
 */
public final void onItemSelected( MenuListener screen, MenuItem item )
{
    if ( item == continueItem )
    {
        menuOpen = false;
    }

    if ( item == restartItem )
    {
        restart( groundType );

        menuOpen = false;
    }

    if ( item == mainMenuItem )
    {
        GameApp.returnToMenu();
    }


    if ( item == gameModeItem )
    {
        GameApp.returnToMenu();
        // It returns to the menu first and then replaces that menu's screen, so the player lands
        // on the game type list.
        GameApp.menuScreen.replaceScreen( CricketScreen.gameTypeMenu );
    }

    if ( item == viewBonusItem )
    {
        bonusView = true;
        bonusTimer = 0;

        menuOpen = false;

        menu.rows = 1;
    }
}


//=========================================================
public final void onPause()
{
    // Input stays locked after pausing. The menu is reset if the ground changed, and then all four
    // animation files release their data. Any exception after the lock is printed and swallowed,
    // so onPause itself does not throw.
    GameApp.inputLocked = true;

    try
    {
        checkStageChange();

        gameAnims.unloadAll();
        ballAnims.unloadAll();

        for (int i = 0; i < 2; ++i)
        {
            charAnims[i].unloadAll();
        }
    
    }
    catch( Exception e )
    {
        e.printStackTrace();
    }
}

/**
 * Locks input and drops the background and ground tracking, so the next paint reloads bg.png and
 * the next pause resets the menu. It then reloads every animation file that onPause unloaded.
 */
public final void onResume()
{
    GameApp.inputLocked = true;

    try
    {
        releaseResources();
        
        gameAnims.reloadAll();
        ballAnims.reloadAll();

        for (int i = 0; i < 2; ++i)
        {
            charAnims[i].reloadAll();
        }
        
    }
    catch( Exception e )
    {
        e.printStackTrace();
    }
}

/**
 * Acts only when groundType differs from the last value it saw. It records the new value, disables
 * the three extra items and recentres the menu at six rows high. lastGroundType starts at -1, so
 * any chosen ground triggers it the first time.
 */
private void checkStageChange() {
    try
    {
        if ( lastGroundType != groundType )
        {
            lastGroundType = groundType;
        
            viewBonusItem.enabled = false;
            gameModeItem.enabled = false;
            mainMenuItem.enabled = false;
        
            menu.bounds.height = 6 * CricketScreen.itemHeight;
        
            menu.bounds.y = ( screenHeight - menu.bounds.height ) / 2;
        
            menu.layout();
        }
    }
    catch( Exception e )
    {
        e.printStackTrace();
    }
}



// === Background Loading: Loads only if the used background image is different ===
// Called by paint()

private void loadBackground( int bgIndex )
{
    // Skips the load when the requested index is already loaded. It records 0 rather than bgIndex,
    // which is the index paint always passes, so bg.png loads once until releaseResources resets
    // the tracker.
    if ( lastBackground == bgIndex )
    {
        return;
    }

    backgroundImage = AnimFile.loadImage( "/bg.png");
    lastBackground  = 0;
}



// === releaseResources: Releases the background and forces a reload on the next checks ===
// Called by onResume()


private void releaseResources()
{
    // Both trackers go to -1 so loadBackground and checkStageChange run in full next time. The
    // image reference is dropped before Application.freeMemory is called.
    lastBackground = -1;
    lastGroundType = -1;

    backgroundImage = null;
    
    Application.freeMemory();
}



// === Restart Method ===
// Also used by the menu's restart item

public static void restart( int groundType )
{
    // Starts a fresh round on the given ground: it leaves the intro, hides the milestone and menu,
    // rebuilds the camera, starts a new match, and sets the sprite frames and wicket counter to 0.
    // Being static, it can be called from the menu handler and loadState.
    GameScreen.groundType = groundType;

    introPhase   = false;
    milestoneShown    = false;
    bonusTimer   = 0;
   
    menuOpen = false;

    // The camera is rebuilt on each restart, which rebuilds viewMatrix.
    initCamera();

    match.startMatch();

    stumpsFrame = 0;
    bowlerFrame = 0;
    swingFrame = 0;

    wicketsLost = 0;

    Application.freeMemory();
}



// === isInPlay: returns true while a match is running or marked as paused ===


public static boolean isInPlay()
{
    // && binds before ||, so the result is true when the match is not over and either play has
    // left the intro on a chosen ground or CricketScreen.newMatch is set. Example: matchOver
    // false, introPhase true and newMatch true give true.
    return !matchOver && ( !introPhase && groundType != -1 || CricketScreen.newMatch );
}



// === showIntro: switches back to the intro phase ===


public static void showIntro()
{
    introPhase   = true;
}

    public static void resetStumpsFrame()
    {
        stumpsFrame = 0;
    }

    /**
     * Picks stumps frame 2 when match.confidenceMax is set and frame 1 otherwise; drawStumps
     * clamps the frame to the strip length.
     */
    public static void breakStumps()
    {
        resetStumpsFrame();
        stumpsFrame = match.confidenceMax ? 2 : 1;
    }

    /**
     * Reacts to the match entering the given state. States 1, 2, 5 and 6 only release the fire
     * bit. State 0 readies the next ball, 3 starts the bowler's run, 4 restarts the swing timer,
     * and 7 may start a celebration.
     */
    public static void onStateChange( int state ) {
        
        // Clearing bit 0x10 makes tick's fire checks see the key as up until it is set again, so
        // one press cannot carry through two states.
        keyState &= ~0x10; // release the fire key

        switch( state )
        {
            case 0:
                bowlerFrame = 0;
                swingFrame = 0;
                stumpsFrame = 0;
                milestoneShown = false;
                swingKind = 0;

                bowlerAnim = 1;

                shotMeter.reset();
                bowlPowerBar.reset();

                // stage indexes ballsPerInnings, so CricketScreen.gameMode must be within that array.
                if ( CricketBatting.ballsPerInnings[CricketScreen.gameMode] == match.ballsBowled )
                {
                   statusText = "LAST BOWL!";
                   return;
                }

                // Counts the ball about to be bowled: with 6 balls per innings and 2 bowled, this
                // reads 5 BOWLS LEFT. When the two counts are equal, the branch above shows LAST
                // BOWL! instead.
                statusText = "" + ( CricketBatting.ballsPerInnings[CricketScreen.gameMode] - match.ballsBowled + 1 ) + " BOWLS LEFT";
                return;
            
            case 1:
                return;

            case 2:
                return;

            case 3:
                // Each entry into state 3 lowers wicketsLost by one and clears the cursor velocity
                // before the aim phase.
                --wicketsLost;
                cursorVelX = 0;
                cursorVelY = 0;
                bowlerFrame = 0;
                swingFrame = 0;
                m_swingTimer = 0;
                // bowlerAnim 0 is the run strip that tick steps through with progressFrame.
                bowlerAnim = 0;
                return;

            case 4:
                swingFrame = 0;
                m_swingTimer = 0;
                return;

            case 5:
                return;

            case 6:
                return;
        
            case 7:
                // Breaks out without celebrating unless the ball earned more than 4 runs, more
                // than 5 extras or an edge, and the celebrate strip exists; && binds before ||.
                if ( match.runsThisBall <= 4 && match.extraRuns <= 5 && !match.edgeHit || batterSprites[1] == null )
                {
                    break;
                }

                // celebrate
                swingKind = 1;

                if ( match.cpuBatting )
                {
                    swingFrame = 0;
                    return;
                }

                // The player's batter starts the celebration at frame 1 when runs plus extras
                // exceed 12, for example 10 runs plus 4 extras, and at frame 0 otherwise. The
                // computer batter always uses frame 0.
                swingFrame = match.runsThisBall + match.extraRuns > 12 ? 1 : 0;
                break;

            default:
                break;
        }
    }

//=========================================================


public final void tick()
{
    // === Blink timer ===

    m_blinkTimer += Application.frameMillis;

    // The remainder carries over. With 480 ms banked and a 40 ms frame, the timer reaches 520, the
    // state flips and 20 ms remain, so the 500 ms rhythm does not drift with frame length.
    if ( m_blinkTimer > m_blinkRate )
    {
        m_blinkState = !m_blinkState;

        m_blinkTimer -= m_blinkRate;
    }


    if ( bonusView || menuOpen ) // if in Bonus View or in Menu, do not update the game
    {
        // Only the bonus timer advances here; match.update is skipped as well, so the whole match
        // stays frozen.
        bonusTimer += Application.frameTimeFixed;

        return;
    }
    
    
    // timeDelta is the frame time in 16.16, and every rate below is multiplied by it so that
    // speeds do not depend on frame rate.
    final int timeDelta = Application.frameTimeFixed;
    
    
    //scroll everything
    m_scrollValue += (int) ( timeDelta * 327680L >> 16 );
    
    
    while ( m_scrollValue < 0 ) m_scrollValue += (screenWidth << 16) + 1;

    while ( m_scrollValue > (screenWidth << 16) ) m_scrollValue -= (screenWidth << 16) + 1;

    
    // Batter movement and the shot meter feed run only in states 2, 3 and 4.
    if ( match.state >= 2 && match.state < 5 )
    {
        
        // accel is 0.5 and accel2 is 2.0 per time unit, so vertical steps are four times the
        // horizontal ones before any scaling.
        final int accel = (int) ( timeDelta * 32768L >> 16 );
        final int accel2 = (int) ( timeDelta * 131072L >> 16 );
        
        if ( match.cpuBatting )
        {
            // move towards the target position at a speed taken from the skill table
            int speedAdjust = ( CricketBatting.bowlerStats[7] < 0 ? -(-CricketBatting.bowlerStats[7] << 16) : CricketBatting.bowlerStats[7] << 16 ) / 100;
            // bowlerStats[7] / 100 in 16.16 is squared. For example, 80 gives 0.8 and then 0.64,
            // so lower stats slow the batter more than in proportion.
            speedAdjust = (int) ( (long) speedAdjust * speedAdjust >> 16 );
            
            // The X step is accel × speedAdjust × batterSpeedScale. Example: a 0.1 delta with 0.64
            // gives 0.05 × 0.64 × 2.0 = 0.064 per tick, while the Y step is accel2 × speedAdjust.
            int batterXAccel = ((accel ^ speedAdjust) & 0x8000000) == 0 ? (int) (((long) accel * speedAdjust) >> 16)
                    : -(int) (((long) -accel * speedAdjust) >> 16);
            
            batterXAccel = ((batterXAccel ^ batterSpeedScale) & 0x8000000) == 0 ? (int) (((long) batterXAccel * batterSpeedScale) >> 16)
                    : -(int) (((long) -batterXAccel * batterSpeedScale) >> 16);
            final int batterYAccel = ((accel2 ^ speedAdjust) & 0x8000000) == 0 ? (int) (((long) accel2 * speedAdjust) >> 16)
                    : -(int) (((long) -accel2 * speedAdjust) >> 16);

            // Snapping to the target when it is within one step stops the batter from oscillating
            // around it. After a snap, both comparisons on that axis are false.
            if ( Math.abs(match.targetX - match.batterX) < batterXAccel ) match.batterX = match.targetX;
            
            if ( match.targetX < match.batterX ) match.batterX -= batterXAccel;

            if ( match.targetX > match.batterX ) match.batterX += batterXAccel;
            
            if ( Math.abs(match.targetY - match.batterY) < batterYAccel ) match.batterY = match.targetY;

            if ( match.targetY < match.batterY ) match.batterY -= batterYAccel;

            if ( match.targetY > match.batterY ) match.batterY += batterYAccel;
            
        }
        else if ( shotMeter.mode == 0 && match.battingSide == 0 )
        {
            // Key bits as used here: 2 and 4 move batterX, 1 and 8 move batterY. The player only
            // steers while the shot meter is idle and side 0 is batting.
            if ( (keyState & 2) != 0 ) match.batterX -= accel;

            if ( (keyState & 4) != 0 ) match.batterX += accel;
            
            if ( (keyState & 1) != 0 ) match.batterY -= accel2;

            if ( (keyState & 8) != 0 ) match.batterY += accel2;
        }
        
        
        //ensure both are within the range...
        match.batterX = match.batterX < 0 ? 0 : match.batterX > 65536 ? 65536 : match.batterX;

        // Both axes are clamped to 0..1.0, the range the position mapping below expects.
        match.batterY = match.batterY < 0 ? 0 : match.batterY > 65536 ? 65536 : match.batterY;

        
        // A batterX of 0.5 puts the batter at batterStart. The ends move it by half of
        // batterRangeX, and the batterX direction is inverted.
        match.batterPos[0] = CricketBatting.batterStart[0] + ((((32768 - match.batterX) ^ CricketBatting.batterRangeX) & 0x8000000) == 0
                ? (int) (((long) (32768 - match.batterX) * CricketBatting.batterRangeX) >> 16)
                : -(int) (((long) -(32768 - match.batterX) * CricketBatting.batterRangeX) >> 16));
        // Worked example: batterY 0.75 places the batter a quarter of batterRangeY past
        // batterStart[1]. batterX 1.0 places it half of batterRangeX below batterStart[0].
        match.batterPos[1] = CricketBatting.batterStart[1] + ((((match.batterY - 32768) ^ CricketBatting.batterRangeY) & 0x8000000) == 0
                ? (int) (((long) (match.batterY - 32768) * CricketBatting.batterRangeY) >> 16)
                : -(int) (((long) -(match.batterY - 32768) * CricketBatting.batterRangeY) >> 16));
            
        // Written every frame of states 2 to 4, so the meter tracks how far the ball has travelled
        // from bowlerStart.
        shotMeter.value = match.ballPos[1] - CricketBatting.bowlerStart[1];
    }
    
    // === Batting States ===


    switch ( match.state )
    {
        case 0:

            // State 0 needs the fire key and more than 1.0 stateTick, so a key still held from
            // the last screen does not skip it.
            if ( (keyState & 0x10) != 0 && match.stateTick > 65536 ) match.setState( 2 );

            break;
        
        
        // Only side 1 batting does anything in state 2 here; while side 0 bats, this case is a
        // no-op.
        case 2:
            
            if ( match.battingSide == 1 )
            {
                throwTimer -= timeDelta;
                
                // The bowl power swings back and forth between 0 and 1.0. At each end the sign of
                // powerRate is set to point back inward, and the value is clamped.
                match.bowlPower += ((powerRate ^ timeDelta) & 0x8000000) == 0 ? (int) (((long) powerRate * timeDelta) >> 16)
                        : -(int) (((long) -powerRate * timeDelta) >> 16);
                
                // Example: power 0.9 with a 0.1 delta adds 1.5 × 0.1, reaching 1.05. That is
                // clamped to 1.0 and the rate turns negative.
                if ( match.bowlPower > 65536 )
                {
                    powerRate = -(powerRate < 0 ? -powerRate : powerRate);
                    match.bowlPower = 65536;
                }
                
                if ( match.bowlPower < 0 )
                {
                    powerRate = powerRate < 0 ? -powerRate : powerRate;
                    match.bowlPower = 0;
                }

                // The bar always spans from 0 to the current power, so it shows the sweep as it
                // moves.
                bowlPowerBar.setStartValue( 0 );
                bowlPowerBar.setTargetValue( match.bowlPower );
             
                // Fire locks in the current power only while the computer does not bowl.
                if ( (keyState & 0x10) != 0 && !match.cpuBowling )
                {
                    match.setState( 3 );
                }
            }

            break;
            

        case 3:
          
            // progressFrame(20) picks a frame index. Values below 16 become 0..3 and higher ones become
            // 4..7.
            if ( bowlerAnim == 0 )
            {
                // Example: a frame of 17 is 16 or more, so it becomes 4 + (17 & 3) = 5, while 6
                // becomes 6 & 3 = 2. The result stays within 0..7, the eight run entries of
                // bowlerFrameOffsets.
                bowlerFrame  = match.progressFrame( 20 );

                if ( bowlerFrame < 16 )
                {
                    bowlerFrame &= 3;
                }
                else
                {
                    bowlerFrame = 4 + ( bowlerFrame & 3 );
                }
            }
            else
            {
                // Any other animation shows its first frame during this state.
                bowlerFrame = 0;
            }
            
            // The aim moves under player control only while bowlerFrame is 0..3, that is before
            // progressFrame reaches 16.
            if ( match.battingSide == 1 && bowlerFrame < 4)
            {
                // Acceleration is 4.0 and deceleration 2.0 per time unit. Deceleration applies
                // first, so once moving, holding a key gains a net 2.0 × delta per tick.
                final int cursorAccel = (int) ( 262144L * timeDelta >> 16 );
                final int cursorDecel = (int) ( 131072L * timeDelta >> 16 );
                
                //decelerate
                if ( Math.abs(cursorVelX) < cursorDecel ) cursorVelX = 0; else cursorVelX -= (cursorVelX > 0 ? 1 : cursorVelX < 0 ? -1 : 0) * cursorDecel;
                
                // Snapping to zero when the speed is below one deceleration step keeps it from
                // crossing into the opposite direction.
                if ( Math.abs(cursorVelY) < cursorDecel ) cursorVelY = 0; else cursorVelY -= (cursorVelY > 0 ? 1 : cursorVelY < 0 ? -1 : 0) * cursorDecel;
                
                
                //accelerate
                if ( (keyState & 2) != 0 ) cursorVelX += cursorAccel;
                
                // Key bits 2 and 4 drive X and bits 1 and 8 drive Y, with signs opposite to the
                // batter controls in the states 2..4 block above.
                if ( (keyState & 4) != 0 ) cursorVelX -= cursorAccel;
                
                if ( (keyState & 1) != 0 ) cursorVelY += cursorAccel;
                
                if ( (keyState & 8) != 0 ) cursorVelY -= cursorAccel;
                
                // The new cursor position is computed up to three times only so it can be clamped to 0..1.0.
                // Keep the three expressions the same.
                match.cursorX = match.cursorX + (((cursorVelX ^ timeDelta) & 0x8000000) == 0 ? (int) (((long) cursorVelX * timeDelta) >> 16) : -(int) (((long) -cursorVelX * timeDelta) >> 16)) < 0 ? 0
                        : match.cursorX + (((cursorVelX ^ timeDelta) & 0x8000000) == 0 ? (int) (((long) cursorVelX * timeDelta) >> 16) : -(int) (((long) -cursorVelX * timeDelta) >> 16)) > 65536 ? 65536
                        : match.cursorX + (((cursorVelX ^ timeDelta) & 0x8000000) == 0 ? (int) (((long) cursorVelX * timeDelta) >> 16) : -(int) (((long) -cursorVelX * timeDelta) >> 16));
                // Example: cursorY 0.98 with velocity 0.5 and a 0.1 delta would reach 1.03, so 1.0
                // is stored instead.
                match.cursorY = match.cursorY + (((cursorVelY ^ timeDelta) & 0x8000000) == 0 ? (int) (((long) cursorVelY * timeDelta) >> 16) : -(int) (((long) -cursorVelY * timeDelta) >> 16)) < 0 ? 0
                        : match.cursorY + (((cursorVelY ^ timeDelta) & 0x8000000) == 0 ? (int) (((long) cursorVelY * timeDelta) >> 16) : -(int) (((long) -cursorVelY * timeDelta) >> 16)) > 65536 ? 65536
                        : match.cursorY + (((cursorVelY ^ timeDelta) & 0x8000000) == 0 ? (int) (((long) cursorVelY * timeDelta) >> 16) : -(int) (((long) -cursorVelY * timeDelta) >> 16));
            }
            
            // When the computer bowls, the aim is pulled toward its aim point at 0.5 × delta, then
            // clamped to 0..1.0.
            if ( match.cpuBowling ) // pull the aim towards the computer's aim point
            {
                final int pullSpeed = (int) ( 32768L * timeDelta >> 16 );
                
                // Snapping first means a cursor within one step lands exactly on the zone, and the
                // moves below then see equal values and do nothing.
                if ( Math.abs(match.cursorX - match.zoneX) < pullSpeed ) match.cursorX =  match.zoneX;
                    
                if ( Math.abs(match.cursorY - match.zoneY) < pullSpeed )  match.cursorY = match.zoneY;
                
                if ( match.cursorX < match.zoneX ) match.cursorX += pullSpeed;                
                
                if ( match.cursorX > match.zoneX ) match.cursorX -= pullSpeed;
                
                if ( match.cursorY < match.zoneY ) match.cursorY += pullSpeed;
                
                if ( match.cursorY > match.zoneY ) match.cursorY -= pullSpeed;
                
                
                match.cursorX = match.cursorX < 0 ? 0 : match.cursorX > 65536 ? 65536 : match.cursorX;
                match.cursorY = match.cursorY < 0 ? 0 : match.cursorY > 65536 ? 65536 : match.cursorY;
            }

            break;
            
        case 4: //batting
            
            // The swing advances only after it has started (or under auto play or aim mode 1 when
            // bowling), and only from 0.125 before totalTicks onward.
            if ( swingFrame <= 0 && !match.cpuBatting && ( CricketScreen.tabIndex == 0 || match.battingSide != 1 ) || match.stateTick < match.totalTicks - 8192 )
            {
                break;
            }

            m_swingTimer += Application.frameTimeFixed;
            
            // Example: m_swingTimer 0.125 gives 0.5 after the division, and a six-frame strip
            // turns that into 3.0, frame 3. From 0.25 onward the product reaches 6 and is clamped
            // to 5.
            if ( batterSprites[swingKind] != null )
            {
                // Time is divided by 0.25 and scaled by frameCount, so the whole swing strip plays
                // over 0.25 seconds.
                swingFrame = (int) ( ( (long) m_swingTimer << 16 ) / 16384L );
                
                //timer * frame count
                swingFrame = ( ( swingFrame ^ (batterSprites[swingKind].frameCount < 0 ? -(-batterSprites[swingKind].frameCount << 16) : batterSprites[swingKind].frameCount << 16) ) & 0x8000000 ) != 0 ? -(int) (((long) -swingFrame * (batterSprites[swingKind].frameCount < 0 ? -(-batterSprites[swingKind].frameCount << 16) : batterSprites[swingKind].frameCount << 16)) >> 16) : (int) (((long) swingFrame * (batterSprites[swingKind].frameCount < 0 ? -(-batterSprites[swingKind].frameCount << 16) : batterSprites[swingKind].frameCount << 16)) >> 16);
                
                // swingFrame >> 16
                swingFrame = swingFrame < 0 ? -(-swingFrame>>16) : swingFrame>>16;
                
                // keep to the swing frames, frame 0 is the stand frame
                swingFrame = swingFrame < 1 ? 1 : swingFrame > batterSprites[swingKind].frameCount -1 ? batterSprites[swingKind].frameCount -1 : swingFrame;
            }

            break;
        
        case 5:
        case 6:
            
            // && binds before ||. The swing keeps playing once started, for the computer batter,
            // or when tabIndex is non-zero while side 1 bats.
            if ( swingFrame > 0 || match.cpuBatting || CricketScreen.tabIndex != 0 && match.battingSide == 1 )
            {
                m_swingTimer += Application.frameTimeFixed;
                
                if ( swingKind == 0 && batterSprites[swingKind] != null )
                {
                    swingFrame = (int) ( ( (long) m_swingTimer << 16 ) / 16384L );
                    
                    //timer * frame count
                    swingFrame = ( ( swingFrame ^ (batterSprites[swingKind].frameCount < 0 ? -(-batterSprites[swingKind].frameCount << 16) : batterSprites[swingKind].frameCount << 16) ) & 0x8000000 ) != 0 ? -(int) (((long) -swingFrame * (batterSprites[swingKind].frameCount < 0 ? -(-batterSprites[swingKind].frameCount << 16) : batterSprites[swingKind].frameCount << 16)) >> 16) : (int) (((long) swingFrame * (batterSprites[swingKind].frameCount < 0 ? -(-batterSprites[swingKind].frameCount << 16) : batterSprites[swingKind].frameCount << 16)) >> 16);
                    
                    // swingFrame >> 16
                    swingFrame = swingFrame < 0 ? -(-swingFrame>>16) : swingFrame>>16;
                    
                    // keep to the swing frames, frame 0 is the stand frame
                    swingFrame = swingFrame < 1 ? 1 : swingFrame > batterSprites[swingKind].frameCount -1 ? batterSprites[swingKind].frameCount -1 : swingFrame;
                }
                else
                {
                    // Any swingKind other than 0, or a missing swing strip, holds the batter on
                    // frame 0.
                    swingFrame = 0;
                }
            }

            // Only the sideways run strips animate here. Example: stateTick 0.75 gives 6.0, frame
            // 6, which a frameCount of 4 masks down to 2.
            if ( bowlerSprites[bowlerAnim] != null && ( bowlerAnim == 2 || bowlerAnim == 3 ) )
            {
                // stateTick × 8 in 16.16 runs the strip at 8 frames per unit. Masking with
                // frameCount - 1 only wraps correctly when frameCount is a power of two.
                bowlerFrame = match.stateTick * 8;
                
                // bowlerFrame >> 16
                bowlerFrame = bowlerFrame < 0 ? -(-bowlerFrame>>16) : bowlerFrame>>16;
                
                // wrap around the frame strip
                bowlerFrame &= bowlerSprites[bowlerAnim].frameCount -1;
            }
            
            break;

        case 7:

            // Fire moves from the result state back to state 0 unless the intro is showing.
            if ( (keyState & 0x10) != 0 && !introPhase ) match.setState( 0 );

            break;

        default:
            break;
    }

    // Runs on every unfrozen tick after this screen's input and animation updates, so the engine
    // sees this frame's batter, cursor and power values.
    match.update(); // update batting engine
}


/**
 * Builds viewMatrix with the eye at cameraEye, looking at (0, 4, 0) with +Z up, an fov of 33 and
 * an aspect of 0.8. Depth after projection covers 3.0 to 16.0.
 */
private static void initCamera()
{
    /**
       Initialize all the parameters for projecting the 3D view to 2D view.
     */

    final int[] lookAt = new int[] { 0, FixedMath.parse("4"), 0 };
    // 196608 is 3.0 and 1048576 is 16.0 in 16.16.
    final int zNear = 196608;
    final int zFar = 1048576;
    final int fov = FixedMath.parse("33");
    final int aspect = FixedMath.parse("0.8");
    
    // The Y of cameraEye also serves as the far limit in drawBall.
    buildViewTransform( cameraEye, lookAt, cameraUp, zNear, zFar, fov, aspect );
}



/**
 * Maps the 0..1.0 cursor onto the pitch. X is centred, so cursorX 0.5 aims at X 0 and the ends
 * reach half of aimRangeX either side. cursorY 0 aims at the stumps' Y, and 1.0 aims
 * quarterPitchLength toward lower Y. aimPos[2] keeps whatever value match holds, and the
 * projection lands in cursorScreenPos.
 */
private static void computeCursorPosition()
{
    // place the aim position on the pitch and project it to the screen

    match.aimPos[0] = (((match.cursorX - 32768) ^ CricketBatting.aimRangeX) & 0x8000000) == 0
            ? (int) (((long) (match.cursorX - 32768) * CricketBatting.aimRangeX) >> 16)
            : -(int) (((long) -(match.cursorX - 32768) * CricketBatting.aimRangeX) >> 16);
    match.aimPos[1] = CricketBatting.stumpsPos[1] - (((match.cursorY ^ CricketBatting.quarterPitchLength) & 0x8000000) == 0
            ? (int) (((long) match.cursorY * CricketBatting.quarterPitchLength) >> 16)
            : -(int) (((long) -match.cursorY * CricketBatting.quarterPitchLength) >> 16));
    
    projectToScreen( cursorScreenPos, match.aimPos );
}


// === drawHud: draws the meters and the two bars ===

private void drawHud( Graphics graphics )
{
    //power and swing meters
    if ( match.state <= 7 && !introPhase )
    {
        // The power bar shows while side 1 bats from state 2 on, and the shot meter while side 0
        // bats from state 3 on. Both are hidden during the intro and after state 7.
        if ( match.battingSide == 1 && match.state >= 2 )
        {
            bowlPowerBar.paintHighlight( graphics );
        }

        if ( match.battingSide == 0 && match.state >= 3 )
        {
            shotMeter.paintSegments( graphics );
        }
    }

    if ( match.state <= 8 )
    {
        // The bottom bar sits 4 px above the screen bottom, and its fill is drawn 20 px across and
        // 9 px down from the frame's position.
        int barYoff = screenHeight - 4 - ssBarSprite.frames[0].height;
        final int fillOffset = 9;

        ssBarSprite.draw( graphics, 0, 4, barYoff );

        barYoff = barYoff + fillOffset;

        if ( match.pressure == 10 && m_blinkState ) ssBarSprite.draw( graphics, 2, 20, barYoff );
        else
        {
            // The fill is clipped to pressure tenths of its width: pressure 5 on a 60 px fill
            // shows 30 px. At pressure 10, the full frame 2 replaces it while the blink is on.
            int [] clip = new int[] { 20, barYoff,
                                      ssBarSprite.frames[1].width * match.pressure / 10,
                                      ssBarSprite.frames[1].height };

            ssBarSprite.drawClipped( graphics, 1, 20, barYoff, clip );
        }
    }

    if ( match.state <= 8 )
    {
        // The top bar sits at y 4 and uses the same 20, 9 fill position, driven by confidence out
        // of 10.
        final int barYoff = 4;
        
        sbBarSprite.draw( graphics, 0, 4, barYoff );

        if ( match.confidence == 10 && m_blinkState )
        {
            sbBarSprite.draw( graphics, 2, 20, 9 );
            return;
        }

        final int[] clip = new int[] {
                                20, 9,
                                sbBarSprite.frames[1].width * match.confidence / 10, sbBarSprite.frames[1].height };
        
        sbBarSprite.drawClipped( graphics, 1, 20, 9, clip );
    }
}



// === draw results
private static void drawResult( Graphics graphics )
{
    // A tie shows YOU WIN, since the check is inningsRuns[0] at least inningsRuns[1].
    if ( match.inningsRuns[0] >= match.inningsRuns[1] )
    {
          drawCenteredText( graphics, font, "YOU WIN", screenHeight >> 1 );
          return;
    }

    drawCenteredText( graphics, font, "YOU LOSE", screenHeight >> 1 );
}



// === setStatusMessage: fills the message box with the result of the ball ===

public static void setStatusMessage(String txt)
{
    // Builds up to three lines: txt, then a bonus line for extra runs, then a supershot line for
    // an edge. When no runs were scored, the earlier text is cleared so the next line starts the
    // box without a leading newline. For example, 0 runs with 3 extras shows only BONUS: +3.
    // Outcomes 3 and 4 use the title font.
    Font fnt = font;

    if ( match.outcome == 3 || match.outcome == 4 )
    {
        fnt = Fonts.titleFont;
    }

    messageBox.rows = 3;
    // The line height is a quarter more than the default font height, even when the title font is
    // chosen.
    messageBox.lineHeight = font.getHeight() * 5 / 4;

    messageBox.clear();
    messageBox.addText( fnt, txt );

    String divider = "\n";

    if ( match.extraRuns > 0 )
    {
        if ( match.runsThisBall == 0 )
        {
            messageBox.clear();

            divider = "";
        }

        messageBox.addText( fnt, divider + "BONUS: " + "+" + match.extraRuns );

        divider = "\n";
    }
    
    if ( match.edgeHit ) {
        if ( match.runsThisBall == 0 && match.extraRuns == 0 ) {
            messageBox.clear();

            divider = "";
        }

        messageBox.addText( fnt, divider + "SUPERSHOT BONUS!" );
    }

    messageBox.layout();
}

/**
 * bounds.y becomes y minus half the screen height, so the overlay's call with screenHeight / 2
 * sets it to 0.
 */
private static void drawMessageAt( Graphics graphics, int y )
{
    messageBox.bounds.y = y - (screenHeight >> 1);

    messageBox.paint( graphics );
}


// === drawCatchResult: draws the catch message ===
private static void drawCatchResult( Graphics graphics )
{
    // outcome 1 takes priority over the drop flag and shows HOWZAT! in the regular font; otherwise
    // the title font shows DROPPED! or CATCH.... Vertical centring uses (screenHeight -
    // fontHeight) / 2, because - binds before >>.
    if ( match.outcome == 1 )
    {
        drawCenteredText( graphics, font, "HOWZAT!", screenHeight - font.getHeight() >> 1 );
        return;
    }

    final String txt = match.dropped ? "DROPPED!" : "CATCH...";

    drawCenteredText( graphics, Fonts.titleFont, txt, screenHeight - Fonts.titleFont.getHeight() >> 1 );
}



/**
 * Example: 120 runs gives 120 / 50 - 1 = 1, the label 100. Under 50 gives -1, and 400 or more
 * gives 7; both draw nothing. The label is centred on the line three quarters down the screen.
 */
private static void drawMilestone( Graphics graphics )
{
    int index = match.inningsRuns[match.battingSide] / 50 - 1;

    if ( index >= milestoneLabels.length || index < 0 ) return;

    drawCenteredText( graphics, font, milestoneLabels[index], ( (screenHeight * 3 ) >> 2 ) - (font.getHeight() >> 1) );
}



// === drawCountdown: draws the countdown text, sliding in from the side ===

private static void drawCountdown( Graphics graphics )
{
    // In state 3, progress from 0 to 1.0 times 5 gives a whole index and a fraction. Index 0
    // slides READY? in from the left, starting three quarters of the screen width off centre;
    // index 1 holds it; 2 to 4 show 3, 2, 1; and index 5, at the very end, shows GO!.
    if ( match.state == 3 )
    {
        final int cntdown = match.stateProgress() * 5;

        // fractional part of the countdown
        final int delta = cntdown < 0 ? -cntdown & 0xffff : cntdown & 0xffff;

        int xPos = 0;

        // cntdown >> 16
        int index = cntdown < 0 ? -(-cntdown>>16) : cntdown>>16;

        // Example: cntdown 0.25 gives an offset of -(0.75 × 0.75 × screenWidth), about -135 px at
        // 240 px wide.
        if ( index == 0 ) xPos = -( ( 65536 - delta ) * ( screenWidth * 3 ) / 4 );

        if ( index > 0 ) --index;

        index = index < 0 ? 0 : index > 4 ? 4 : index;

        drawCenteredText( graphics, font, countdownLabels[index], xPos < 0 ? -(-xPos>>16) : xPos>>16, screenHeight - font.getHeight() >> 1 );
        return;
    }

    // During the first 0.5 of state 4, GO! slides left. stateTick 0.25 doubles to 0.5, placing it
    // 0.375 × screenWidth left of centre.
    if ( match.state == 4 && match.stateTick < 32768 )
    {
        final int delta = match.stateTick * 2 < 0 ? -(match.stateTick * 2) & 0xffff : match.stateTick * 2 & 0xffff;

        final int xPos = -delta * ( screenWidth * 3 ) / 4;

        drawCenteredText( graphics, font, countdownLabels[4], xPos < 0 ? -(-xPos>>16) : xPos>>16, screenHeight - font.getHeight() >> 1 );
    }
}

/**
 * Hints sit 12 px above the three-quarter line, on two title-font lines. Batting hints check
 * releasedTooLate, then noSwing, then needsMorePower, and show only the first that is set; outcome
 * 4 suppresses them.
 */
private static void drawHint( Graphics graphics )
{
    final int hintHeight = ( ( screenHeight * 3 ) >> 2 ) - 12;
    
    if ( match.battingSide == 0 )
    {
        //display batter hint
        if ( !match.cpuBatting && match.state >= 3 && match.outcome != 4 && ( match.releasedTooLate || match.noSwing || match.needsMorePower ) )
        {
            String txt1 = "", txt2 = "";

            if ( match.releasedTooLate )
            {
                txt1 = "RELEASED TOO";
                txt2 = "LATE!";
            } else if ( match.noSwing )
            {
                txt1 = "PRESS 5 OR FIRE";
                txt2 = "TO HIT BALL";
            } else if ( match.needsMorePower )
            {
                txt1 = "HOLD FIRE KEY TO";
                txt2 = "INCREASE POWER!";
            }

            drawCenteredText( graphics, Fonts.titleFont, txt1, hintHeight );
            drawCenteredText( graphics, Fonts.titleFont, txt2, hintHeight + Fonts.titleFont.getHeight() );
        }
    }
    else
    {
        //display bowler hint
        if ( !match.cpuBowling && match.state >= 3 && match.dropped )
        {
            // === pressed too early / late to catch ===
            String txt1 = null, txt2 = null;

            // A late press takes priority over an early one, and a drop with neither flag set
            // shows the press prompt.
            if ( match.catchPressedLate )
            {
                txt1 = "PRESSED TOO";
                txt2 = "LATE TO CATCH!";

            } else if ( match.catchPressedEarly )
            {
                txt1 = "PRESSED TOO";
                txt2 = "EARLY TO CATCH!";

            } else
            {
                txt1 = "PRESS 5 OR FIRE";
                txt2 = "TO CATCH BALL";
            }

            drawCenteredText( graphics, Fonts.titleFont, txt1, hintHeight );
            drawCenteredText( graphics, Fonts.titleFont, txt2, hintHeight + Fonts.titleFont.getHeight() );
        }
        
    }
}


/**
 * Centres BATTING or BOWLING vertically. Once stateTick passes 1.5 (98304), it adds the start
 * prompt two and a half font heights above the bottom, unless the match is over or the menu or
 * bonus view is open.
 */
private static void drawSideLabel(Graphics graphics)
{
    // === draw batting / bowling label ===
    
    int yPos = screenHeight - font.getHeight() >> 1;

    drawCenteredText( graphics, font, sideLabels[match.battingSide], yPos );

    // === draw 'press to start' ===
    
    if ( match.stateTick > 98304 && !matchOver && !menuOpen && !bonusView )
    {
        drawCenteredText( graphics, Fonts.font, "PRESS 5 OR FIRE", screenHeight - ( Fonts.font.getHeight() * 5 >> 1 ) );
    }
}

/**
 * Draws the HUD over the scene in a fixed order: score, bat aid, status and super banners, wicket
 * icons and the bars. Last comes either the end result or the in-play messages and hints.
 */
private void drawOverlay( Graphics graphics )
{
   // === draw scoreboard  ===
   if ( match.state <= 8 )
   {
       // The batting side's runs come first: side 1 batting with 40 runs against 55 reads 40-55.
       final String txt = "" + match.inningsRuns[match.battingSide] + "-" + match.inningsRuns[1 - match.battingSide];
       
       scoreMetrics = Fonts.titleFont.measure( txt );
       // The score is right-aligned 4 px from the screen edge at y 0.
       final int xPos = screenWidth - scoreMetrics.width - 4;

       Fonts.titleFont.drawString( graphics, txt, xPos, 0, screenRect );
   }


   // === draw bat/swing aid ===

   if ( match.state >= 4 && match.state <= 7 ) drawBat( graphics );

   // === draw bowl / num balls ===

   if ( match.battingSide == 0 && match.state == 3 )
   {
       // The ball count waits until the countdown index passes 0, that is after the first fifth of
       // state 3.
       final int progress = match.stateProgress() * 5;

       // progress >> 16
       final int index = progress < 0 ? -(-progress >> 16) : progress >> 16;

       if ( index > 0 )
       {
           final int yPos = ( screenHeight / 6 ) - ( Fonts.font.getHeight() >> 1 );

           drawCenteredText( graphics, Fonts.font, statusText, 0, yPos );

           // SUPER-BALL shows on the blink-on half and SUPER-SHOT on the blink-off half, so both
           // can alternate in the same spot.
           if ( match.confidenceMax && m_blinkState )
           {
               drawCenteredText( graphics, Fonts.titleFont, "SUPER-BALL", screenHeight * 2 / 3 );
           }
           if ( match.doubleRuns && !m_blinkState )
           {
               drawCenteredText( graphics, Fonts.titleFont, "SUPER-SHOT", screenHeight * 2 / 3 );
           }
       }
   }

   if ( match.battingSide == 1 && match.state == 2 )
   {
       // While side 1 is in state 2, the status text sits an eighth of the way down the screen
       // instead of a sixth.
       final int yPos = ( screenHeight >> 3 ) - ( Fonts.font.getHeight() >> 1 );

       drawCenteredText( graphics, Fonts.font, statusText, 0, yPos );

       if ( match.confidenceMax && m_blinkState )
       {
           drawCenteredText( graphics, Fonts.titleFont, "SUPER-BALL", screenHeight * 2 / 3 );
       }
       
       if ( match.doubleRuns && !m_blinkState )
       {
           drawCenteredText( graphics, Fonts.titleFont, "SUPER-SHOT", screenHeight * 2 / 3 );
       }
   }

   // Game mode 2 shows no wicket icons. At two or more outs, the icons blink.
   if ( match.state <= 8 && CricketScreen.gameMode != 2 && !introPhase && ( match.outs < 2 || m_blinkState ) )
   {
       // draw the remaining wickets
       for ( int i = 0; i < 3 - match.outs; ++i )
       {
           // Icons run right to left, 1.5 icon widths apart. With 1 out, two icons are drawn, at
           // screenWidth - 1.5 × iconWidth and screenWidth - 3 × iconWidth, just below the score's
           // line height.
           bailIconSprite.draw( graphics, 0, screenWidth - ( i + 1 ) * bailIconSprite.frames[0].width * 3 / 2, Fonts.titleFont.getHeight() );
       }
   }

   // === display bars, drawn in front of the scene ===

   drawHud(graphics);

   
   // === draw result of the match, or the in-play messages ===

   if ( introPhase )
   {
       // During the intro, the result text shows only while matchOver is false.
       if ( !matchOver ) drawResult( graphics );
   }
   else
   {
       // From state 7 the result message wins. Otherwise the catch text shows when side 1's catch
       // is live and the ball is not rising, on any drop, or on outcome 1; && binds before ||.
       if ( match.state >= 7 ) drawMessageAt( graphics, screenHeight >> 1 );
       else if ( match.battingSide == 1 && match.catchActive && match.ballVel[2] <= 0 || match.dropped || match.outcome == 1 ) drawCatchResult( graphics );

       // === display press key hints ===

       drawHint( graphics );
       
       // The side label and start prompt appear only in state 0.
       if ( match.state == 0 ) drawSideLabel( graphics );

       // === draw run milestone text ===

       if ( milestoneShown && m_blinkState ) drawMilestone( graphics );
   }
}



/**
 * curveState -999 draws frame 0, and -1, 0 and 1 draw frames 1, 2 and 3. The sprite is centred
 * horizontally with its bottom on the screen bottom.
 */
private static void drawBat( Graphics graphics )
{
    final int anim = match.curveState == -999 ? 0 : match.curveState + 2;

    if ( batSprite != null )
    {
        batSprite.draw( graphics, anim, screenWidth - batSprite.frames[0].width >> 1, screenHeight - batSprite.frames[0].height );
    }
}

/**
 * Projects batterPos and stands the sprite's feet on that point: x minus the scaled per-frame
 * offset, y minus the frame height. swingFrame must fit both the strip and the batterFrameOffsets
 * row for swingKind, or the array access throws.
 */
private static void drawBatter( Graphics graphics )
{
    projectToScreen( batterScreenPos, match.batterPos );
    
    if ( batterSprites[swingKind] != null )
    {        
        // Screen coordinates are 16.16, and this shift truncates toward zero for negative values
        // too.
        final int x = batterScreenPos[0] < 0 ? -(-batterScreenPos[0]>>16) : batterScreenPos[0]>>16;
        final int y = batterScreenPos[1] < 0 ? -(-batterScreenPos[1]>>16) : batterScreenPos[1]>>16;
        final int height = batterSprites[swingKind].frames[swingFrame].height;
        final int offset = scaleX( batterFrameOffsets[match.isBatting][swingKind][swingFrame] );
        
        batterSprites[swingKind].draw( graphics, swingFrame, x - offset, y - height );
    }
}

/**
 * Places the bowler the same way drawBatter places the batter, using fielderPos, bowlerAnim,
 * bowlerFrame and the bowlerFrameOffsets row for match.isFielding.
 */
private static void drawBowler( Graphics graphics )
{
    projectToScreen( bowlerScreenPos, match.fielderPos );
    
    if ( bowlerSprites[bowlerAnim] != null )
    {
        bowlerSprites[bowlerAnim].draw( graphics, bowlerFrame, (bowlerScreenPos[0] < 0 ? -(-bowlerScreenPos[0]>>16) : bowlerScreenPos[0]>>16) - scaleX( bowlerFrameOffsets[match.isFielding][bowlerAnim][bowlerFrame] ), (bowlerScreenPos[1] < 0 ? -(-bowlerScreenPos[1]>>16) : bowlerScreenPos[1]>>16) - bowlerSprites[bowlerAnim].frames[bowlerFrame].height );
    }
}

/**
 * The stumps are centred on the projected stumpsPos with their base on it. stumpsFrame is clamped
 * to the strip, so a breakStumps frame beyond the strip shows its last frame.
 */
private static void drawStumps( Graphics graphics )
{
    graphics.setColor( 255 );
    
    projectToScreen( stumpsScreenPos, CricketBatting.stumpsPos );
    
    final int frame = stumpsFrame < 0 ? 0 : stumpsFrame > stumpsSprite.frameCount-1 ? stumpsSprite.frameCount-1 : stumpsFrame;

    stumpsSprite.draw( graphics, frame, (stumpsScreenPos[0] < 0 ? -(-stumpsScreenPos[0]>>16) : stumpsScreenPos[0]>>16) - (stumpsSprite.frames[frame].width >> 1),
            (stumpsScreenPos[1] < 0 ? -(-stumpsScreenPos[1]>>16) : stumpsScreenPos[1]>>16) - stumpsSprite.frames[frame].height );
}


/**
 * Draws nothing once the ball's Y reaches the eye's Y. The shadow is the ball's X and Y on the
 * ground at Z 0, and each sprite is drawn only when projectToScreen reports non-negative depth.
 */
private static void drawBall( Graphics graphics )
{
    if ( match.ballPos[1] < cameraEye[1] )
    {
        // stumpsScreenPos serves as scratch here; drawStumps projects into it again before
        // reading, so the draw order does not disturb it.
        final int[] ballPos = new int[] { match.ballPos[0], match.ballPos[1], 0 };
        
        // draw ball shadow on the ground
        if ( projectToScreen( stumpsScreenPos, ballPos ) )
        {
            final int x = stumpsScreenPos[0] < 0 ? -(-stumpsScreenPos[0]>>16) : stumpsScreenPos[0]>>16;
            final int y = stumpsScreenPos[1] < 0 ? -(-stumpsScreenPos[1]>>16) : stumpsScreenPos[1]>>16;
        
            // The size frame comes from projected depth: depth 0.5 with 4 frames gives 2.0, frame
            // 2, and out-of-range values are clamped to the strip.
            final int scale = stumpsScreenPos[2] * shadowSprite.frameCount;
            
            final int index = scale < 0 ? -(-scale>>16) : scale>>16;
            final int frame = index < 0 ? 0 : index > shadowSprite.frameCount - 1 ? shadowSprite.frameCount - 1 : index;
            
            shadowSprite.draw( graphics, frame,  x - (shadowSprite.frames[frame].width >> 1), y - (shadowSprite.frames[frame].height >> 1) );
        }


        // draw ball
        if ( projectToScreen( stumpsScreenPos, match.ballPos ) )
        {
            final int x = stumpsScreenPos[0] < 0 ? -(-stumpsScreenPos[0]>>16) : stumpsScreenPos[0]>>16;
            final int y = stumpsScreenPos[1] < 0 ? -(-stumpsScreenPos[1]>>16) : stumpsScreenPos[1]>>16;
        
            final int scale = stumpsScreenPos[2] * ballSprite.frameCount;
            
            final int index = scale < 0 ? -(-scale>>16) : scale>>16;
            final int frame = index < 0 ? 0 : index > ballSprite.frameCount - 1 ? ballSprite.frameCount - 1 : index;
            
            ballSprite.draw( graphics, frame, x - (ballSprite.frames[frame].width >> 1), y - (ballSprite.frames[frame].height >> 1) );
        }
    }
}

/**
 * Draws a V under the cursor when match.nearCenter is set. Otherwise it draws a two-line arrowhead
 * whose length and direction follow the swing. The true pass from drawTarget and the false pass
 * from drawCursor use different shades of the same colour.
 */
private static void drawAimLine(Graphics graphics, boolean isShadow)
{
    if ( Anim.clipDirty )
    {
        // Resetting the clip to twice the screen size in each direction undoes any clip flagged by
        // Anim.clipDirty before the lines are drawn.
        graphics.setClip( 0, 0, screenWidth * 2, screenHeight * 2 );
        Anim.clipDirty = false;
    }

    final int x = cursorScreenX;
    final int y = cursorScreenY;

    if ( match.nearCenter )
    {
        graphics.setColor( isShadow ? 0xffff00 : 0xffbf00 );

        final int triX = scaleX( 4 );
        final int triY = scaleY( 12 );

        final int yTop = y + cursorSprite.frames[0].height / 3;
        
        graphics.drawLine( x - triX, yTop, x, yTop + triY );
        graphics.drawLine( x + triX, yTop, x, yTop + triY );
        return;
    }

    // direction is 0.5 - ballSwing. Example: ballSwing 0.25 gives +0.25, so if scaleX(64) is 64
    // the arrow is 16 px long and points right; a ballSwing above 0.5 points it left.
    final int direction = -( match.ballSwing - 32768 );

    int range;

    // Green with the longer 64 reach when bowlPower exceeds sweepThreshold, blue with 48
    // otherwise.
    if ( match.bowlPower > CricketBatting.sweepThreshold )
    {
        graphics.setColor( isShadow ? 0x00ff00 : 0x00df00 );
        range = direction * scaleX( 64 );
    }
    else
    {
        graphics.setColor( isShadow ? 0x0000ff : 0x0000bf );
        range = direction * scaleX( 48 );
    }

    // range >> 16
    final int width = range < 0 ? -(-range >> 16) : range >> 16;

    final int halfHeight = scaleY( 6 );
    final int top = y - halfHeight;
    final int bottom = y + halfHeight;
    // The tip sits two thirds of the way down: with a half height of 6, the top is y - 6, the
    // bottom y + 6 and the tip y + 2.
    final int tipY = ( bottom - top ) * 2 / 3 + top;

    int arrowX;

    // The arrow starts a third of the cursor width out from the cursor centre, on the side it
    // points to.
    if ( width < 0 )
    {
        arrowX = x - cursorSprite.frames[0].width / 3;
    }
    else
    {
        arrowX = x + cursorSprite.frames[0].width / 3;
    }

    // arrow head pointing in the swing direction
    graphics.drawLine( arrowX, top, arrowX + width, tipY );
    graphics.drawLine( arrowX, bottom, arrowX + width, tipY );
}




/**
 * Draws the aim's shadow layer, the aim line and cursor frame 2, in states 1 to 6. drawFrame calls
 * it after the bowler and before the batter and stumps.
 */
private void drawTarget( Graphics graphics )
{    
    if ( match.state >= 1 && match.state < 7 )
    {
        // This sets cursorScreenX and cursorScreenY, which drawCursor reads later in the same frame,
        // so drawTarget must run first.
        computeCursorPosition();
        
        cursorScreenX = cursorScreenPos[0] < 0 ? -(-cursorScreenPos[0]>>16) : cursorScreenPos[0]>>16;
        cursorScreenY = cursorScreenPos[1] < 0 ? -(-cursorScreenPos[1]>>16) : cursorScreenPos[1]>>16;

        drawAimLine( graphics, true );
         
        cursorSprite.draw( graphics, 2, cursorScreenX - (cursorSprite.frames[0].width >> 1), cursorScreenY - (cursorSprite.frames[0].height >> 1) );
    }
}

/**
 * Draws the top cursor layer after the stumps. Frame 1 blinks in while side 1 is in state 3 and
 * bowlerFrame is below 8; otherwise frame 0 is drawn.
 */
private void drawCursor( Graphics graphics )
{    
    if ( match.state >= 1 && match.state < 7 )
    {
        final int frame = match.battingSide == 1 && match.state == 3 && bowlerFrame < 8 && m_blinkState ? 1 : 0;
        
        cursorSprite.draw( graphics, frame, cursorScreenX - (cursorSprite.frames[0].width >> 1), cursorScreenY - (cursorSprite.frames[0].height >> 1) );
         
        drawAimLine( graphics, false );
    }
}

/**
 * Paints back to front: the background, then objects from far to near by Y, since the camera sits
 * at large Y looking toward smaller Y. The ball slots in beyond the fielder, between fielder and
 * batter, between batter and stumps, or past the stumps. The comparisons are strict, so a ball at
 * exactly one of those Y values is not drawn that frame. The overlay comes last in every state.
 */
private void drawFrame( Graphics graphics )
{
    // === Draw Background ===

    if ( backgroundImage != null )
    {
        if ( Anim.clipDirty )
        {
            graphics.setClip( 0, 0, screenWidth * 2, screenHeight * 2 );
            Anim.clipDirty = false;
        }

        graphics.drawImage( backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT );
    }
    else
    {
        if ( Anim.clipDirty )
        {
            graphics.setClip( 0, 0, screenWidth * 2, screenHeight * 2 );
            Anim.clipDirty = false;
        }

        graphics.setColor( groundTopColors[groundType] );
        // Fallback: a 28-pixel top band and the rest of the screen in the ground's two colours;
        // groundType must be 0..4 here.
        graphics.fillRect( 0, 0, screenWidth, 28 );
        graphics.setColor( groundBottomColors[groundType] );
        graphics.fillRect( 0, 28, screenWidth, screenHeight - 28 );
    }
    
    if ( match.state <= 8 )
    {
        // the ball is drawn between the other objects by its depth
        if ( match.state >= 4 && match.ballPos[1] < match.fielderPos[1] ) drawBall( graphics );
        
        drawBowler( graphics );

        drawTarget( graphics );
        
        if ( match.state >= 4 && match.ballPos[1] > match.fielderPos[1] && match.ballPos[1] < match.batterPos[1] ) drawBall( graphics );
        
        drawBatter( graphics );
        
        if ( match.state >= 4 && match.ballPos[1] > match.batterPos[1] && match.ballPos[1] < CricketBatting.stumpsPos[1] ) drawBall( graphics );

        drawStumps( graphics );
        
        drawCursor( graphics );
        
        if ( match.state >= 4 && match.ballPos[1] > CricketBatting.stumpsPos[1] ) drawBall( graphics );

        // The countdown only shows while side 0 bats, in states 3 and 4.
        if ( match.battingSide == 0 && match.state >= 3 && match.state <= 4 ) drawCountdown( graphics );
    }

    drawOverlay( graphics );
}



// === drawCenteredText: draws text centered horizontally ===
    
public static void drawCenteredText(Graphics graphics, Font font, String text, int y )
{
    // x is (screenWidth - width) / 2 because - binds before >>, and the measured rect is moved to
    // that spot and passed to drawString.
    Rect rect = font.measure( text );

    rect.x = screenWidth - rect.width >> 1;
    rect.y = y;

    font.drawString( graphics, text, rect.x, rect.y, rect );
}

// === drawCenteredText: draws text centered horizontally, with an extra x offset ===
    
private static void drawCenteredText(Graphics graphics, Font font, String text, int xOffset, int y ) {
    
    // xOffset is added after centring, so a negative offset slides the text left, as the countdown
    // does.
    Rect rect = font.measure( text );
    
    rect.x = xOffset + ( screenWidth - rect.width >> 1 );
    
    rect.y = y;
    
    font.drawString( graphics, text, rect.x, rect.y, rect );
}



/**
 * Loads the background if needed and draws the scene and overlay. It adds the continue prompt once
 * state 7 has run past totalTicks, and draws the menu last so it covers everything. menu.update
 * runs here rather than in tick, which returns early while the menu is open.
 */
public final void paint(Graphics graphics)
{
    loadBackground( 0 );

    drawFrame( graphics );

    if ( match.state == 7 && match.stateTick > match.totalTicks && !matchOver && !menuOpen && !bonusView && !introPhase )
    {
        drawCenteredText( graphics, Fonts.font, "PRESS 5 OR FIRE", screenHeight - ( Fonts.font.getHeight() * 5 >> 1 ) );
    }

    // === draw menu ===

    if ( menuOpen )
    {
        menu.update();

        CricketScreen.paintMenuItems( graphics, menu );
        
        menu.paint( graphics );
    }
}



// === Key Press Management (keyPressed & keyReleased) ===


public final void onKeyPressed(int keyCode)
{
  // The whole body sits in one try, so a failing handler only prints its trace. Order matters: the
  // input lock and intro timer drop the key, and any key closes the bonus view. Then the key goes
  // to the superclass, the menu keys open the menu, and only after that are game controls read.
  try
  {
    if ( GameApp.inputLocked )
    {
        return;
    }

    // During the intro, keys are ignored while match.introTimer is non-negative.
    if ( introPhase && match.introTimer >= 0 ) return;

    int mappedKey = -9999;

    try
    {
        // A throw from mapKey leaves -9999, which matches no Canvas action, so only the raw key
        // code checks can fire.
        mappedKey = mapKey( keyCode );
    }
    catch( Exception e )
    {
    }

    // Any key only closes the bonus view and is consumed before it reaches super.onKeyPressed.
    if ( bonusView && !menuOpen )
    {
        // leave bonus view and return

        bonusView = false;

        return;
    }

    super.onKeyPressed( keyCode );

    // === Open the menu ===

    if ( ( keyCode == -6 && !matchOver || keyCode == -7 || keyCode == -11 ) && !menuOpen )
    {
        // Key code -6 opens the menu only while the match is not over, -7 and -11 always do, and
        // the opening press is consumed.
        menuOpen = true;

        return;
    }


    // While the menu is open it receives the current keyState, and game controls are skipped.
    if ( menuOpen )
    {
        // pass input to the menu
        
        menu.handleInput( keyState, -1 );
        return;
    }

    // === Batting Controls ===

    if ( match.battingSide == 0 && !match.cpuBatting )
    {
        // Key 5 or FIRE starts the shot meter at the ball's distance from the bowler
        // start.
        if ( match.state >= 4 && match.state < 5 && ( keyCode == Canvas.KEY_NUM5 || mappedKey == Canvas.FIRE ) && shotMeter.mode == 0 )
        {
            // start the shot
            shotMeter.setStartValue( match.ballPos[1] - CricketBatting.bowlerStart[1] );

            // Frame 1 marks the swing as started, which the state-4 check in tick uses to keep it
            // animating. shotPower starts at 0.25 until the release reads the meter.
            swingFrame = 1;
            match.shotPower = 16384;
        }

        // shot direction
        if ( shotMeter.mode > 0 && !match.shotPlayed )
        {
            // Keys 4, 6 and 2 set the shot curve to -1, 1 and 0 while aiming and not locked.
            if ( keyCode == Canvas.KEY_NUM4 || mappedKey == Canvas.LEFT )
            {
                match.curveState = -1;
            }

            if ( keyCode == Canvas.KEY_NUM6 || mappedKey == Canvas.RIGHT )
            {
                match.curveState = 1;
            }

            if ( keyCode == Canvas.KEY_NUM2 || mappedKey == Canvas.UP )
            {
                match.curveState = 0;
            }
        }
    }
    else if ( match.battingSide == 1 && !match.cpuBowling )
    {
        // In state 3, a 5 or fire press records the current stateTick as the power bar's start
        // value.
        if ( match.state == 3 && ( keyCode == Canvas.KEY_NUM5 || mappedKey == Canvas.FIRE ) ) bowlPowerBar.setStartValue( match.stateTick );

        // Fire while a catch is live attempts the catch. Fire after a drop, before state 7, marks
        // the press as late for the catch hint.
        if ( match.catchActive && (keyState & 0x10) != 0 ) match.attemptCatch();

        if ( match.dropped && (keyState & 0x10) != 0 && match.state < 7 )
        {
            match.catchPressedLate = true;
        }
    }
  }
  catch( Exception e )
  {
    e.printStackTrace();
  }
}

/**
 * Only the release of 5 or fire in state 4 matters, while side 0 bats under player control. If the
 * meter is still in mode 1, its target becomes the ball's current offset from bowlerStart, and
 * either way shotPower takes the meter's current value.
 */
public final void onKeyReleased( int key )
{
    try {
        super.onKeyReleased( key );
        
        int mappedKey = -9999;
        
        try {
            mappedKey = mapKey( key );
        } catch (Exception e) {
        }
        
        // Releasing fire fixes the meter and turns the meter result into the shot power.
        if ( match.battingSide == 0 && !match.cpuBatting && match.state >= 4 && match.state < 5 && ( key == Canvas.KEY_NUM5 || mappedKey == Canvas.FIRE ) )
        {
            if ( shotMeter.mode == 1 ) shotMeter.setTargetValue( match.ballPos[1] - CricketBatting.bowlerStart[1] );
            
            match.shotPower = shotMeter.currentValue();
        }
        
    } catch (Exception e) {
        e.printStackTrace();
    }
}


// === State saving/loading ===


public static void saveState(DataOutputStream out)
{
    // Writes a true flag and fourteen values only for a running match on tab 0 in game modes 0 and
    // 1; anything else writes a single false. loadState reads the same order, so the two lists
    // must change together.
    try {
        if ( isInPlay() && CricketScreen.tabIndex == 0 && CricketScreen.gameMode < 2 )
        {
            out.writeBoolean( true );
            out.writeInt( match.pressure );
            out.writeInt( match.confidence );
            out.writeInt( match.inningsRuns[0] );
            out.writeInt( match.inningsRuns[1] );
            out.writeInt( match.outs );
            out.writeInt( match.ballsBowled );
            out.writeInt( match.inningsIndex );
            out.writeInt( match.battingSide );
            out.writeInt( groundType );
            out.writeInt( CricketScreen.opponentIndex );
            out.writeInt( CricketScreen.matchIndex );
            out.writeInt( CricketScreen.cupIndex );
            out.writeInt( CricketScreen.gameMode );
            out.writeBoolean( CricketScreen.newMatch );
        }
        else
        {
            out.writeBoolean( false );
        }
    } catch (Exception e) {
        // A write failure is printed and swallowed, which can leave a partial record in out.
        e.printStackTrace();
    }
}

/**
 * On a true flag it restarts on ground 0, then overwrites the match with the saved values,
 * groundType included, in saveState's order. The opponent index then selects the stats and zone
 * weights before state 0 is entered. newMatch is read last to match its write position.
 */
public final void loadState(DataInputStream in) throws IOException
{
    try {
        if ( in.readBoolean() )
        {
            // restart runs before the reads, so the saved values are the last ones written to the
            // fresh match.
            restart( 0 );
            
            match.pressure = in.readInt();
            match.confidence = in.readInt();
            match.inningsRuns[0] = in.readInt();
            match.inningsRuns[1] = in.readInt();
            match.outs = in.readInt();
            match.ballsBowled = in.readInt();
            match.inningsIndex = in.readInt();
            match.battingSide = in.readInt();
            groundType = in.readInt();
            CricketScreen.opponentIndex = in.readInt();
            CricketScreen.matchIndex = in.readInt();
            CricketScreen.cupIndex = in.readInt();
            CricketScreen.gameMode = in.readInt();
            // opponentIndex is 1-based. A value of 0 or one past the end of the tables throws, which
            // is caught below.
            CricketBatting.bowlerStats = CricketScreen.opponentStats[CricketScreen.opponentIndex - 1];
            CricketBatting.zoneWeights = CricketScreen.opponentZoneWeights[CricketScreen.opponentIndex - 1];

            match.setState( 0 );
            CricketScreen.newMatch = in.readBoolean();
        }
        
    } catch (Exception e) {
        // A short or malformed stream ends in an exception that is printed; values read before it
        // keep their new contents.
        e.printStackTrace();
    }
}

}
