package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/** Screen size and key state shared by the screens, and the base of the
 ** screens that take keys. Key bits: UP 1, LEFT 2, RIGHT 4, DOWN 8, FIRE 0x10,
 ** any other key 0x20, left soft key 0x200, right soft key 0x400. */

public abstract class InputFlags {
	
	/** Game action of a key code */
	public static int toAction(int code) {
		return canvas.getGameAction(code);
	}
	
	/** Game action of a key code */
	public final int mapKey(int code) {
		return toAction(code);
	}
	
	/** Key bit of a key code: keypad 2/4/6/8/5 as the joystick and FIRE */
	private static int keyBit(int code) {
		int action = 0;
		// getGameAction throws on a code that is no valid key; then only the code itself decides.
		try {
			action = toAction(code);
		}
		catch (Exception e) { }
		
		// The soft keys are tested first, so a code that also maps to a game action still counts
		// as a soft key.
		if (code == -6) return 0x200;
		if (code == -7 || code == -11) return 0x400;
		if (code == Canvas.KEY_NUM2 || action == Canvas.UP) return 1;
		if (code == Canvas.KEY_NUM4 || action == Canvas.LEFT) return 2;
		if (code == Canvas.KEY_NUM6 || action == Canvas.RIGHT) return 4;
		if (code == Canvas.KEY_NUM8 || action == Canvas.DOWN) return 8;
		if (code == Canvas.KEY_NUM5 || action == Canvas.FIRE) return 0x10;
		return 0x20;
	}
	
	/** Records a key press */
	public void keyPressed(int code) {
		onKeyPressed(code);
	}
	
	/** Records a key press: the key is held, pressed and an event */
	public void onKeyPressed(int code) {
		int bit = keyBit(code);
		keyState |= bit;
		heldFlags |= bit;
		// eventFlags is not cleared on release, so a press shorter than a frame is still seen.
		eventFlags |= bit;
	}
	
	/** Records a key release */
	public void onKeyReleased(int code) {
		int bit = keyBit(code);
		// eventFlags keeps the bit after the key is released.
		keyState &= ~bit;
		heldFlags &= ~bit;
	}
	
	/** Scales a horizontal distance laid out for a 176 pixel wide screen */
	public static int scaleX(int x) {
		// Integer division rounds down. For example, 88 on a 240 wide screen gives 120.
		return x * screenWidth / 176;
	}
	
	/** Scales a vertical distance laid out for a 208 pixel high screen */
	public static int scaleY(int y) {
		return y * screenHeight / 208;
	}
	
	/** Asks for the screen to be painted again */
	public static void requestRepaint() {
		repaintNeeded = true;
	}
	
	/** Canvas the keys come from */
	public static Canvas canvas;
	
	/** Screen size, set before any screen is made */
	public static int screenWidth, screenHeight;
	public static Rect screenRect;
	
	/** Camera offset for positioned drawing */
	public static Viewport cameraOffset = new Viewport();
	
	/** Anchor for free text */
	public static final int textAnchor = Graphics.LEFT | Graphics.TOP;
	
	/** Keys down, which the game may clear once it has acted on them */
	public static int keyState;
	
	/** Keys of the current key event, cleared when the screen changes */
	public static int eventFlags;
	
	/** Keys physically held down */
	public static int heldFlags;
	
	/** Set when the screen needs painting */
	public static boolean repaintNeeded = false;
	
	/** Set once the screen has everything it needs */
	public boolean started = false;
}
