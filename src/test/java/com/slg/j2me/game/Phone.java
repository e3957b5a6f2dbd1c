package com.slg.j2me.game;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;

import unnamed.InputFlags;

/** Drives the game as the host does: starts, pauses and ends the MIDlet, hands
 ** key codes to its canvas and runs its frames at the fixed step, painting each
 ** one off screen. The test takes the place of the frame loop. */

public final class Phone {
	
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
	
	/** Starts the program with no saved record */
	public static GameApp start() throws Exception {
		try {
			// Deleting the store makes the start read no record. A store that does not exist
			// throws, and that is ignored.
			RecordStore.deleteRecordStore("cricket");
		}
		catch (Exception e) { }
		return startKeepingRecords();
	}
	
	/** Starts the program with the records that are there */
	public static GameApp startKeepingRecords() throws Exception {
		// MicroEmulator needs a context on this thread before a MIDlet is made.
		MIDletBridge.setThreadMIDletContext(new MIDletContext());
		app = new GameApp();
		// Registers the MIDlet with the emulator, where host() later finds it.
		MIDletBridge.setCurrentMIDlet(app);
		resume();
		// The screen size is known only once startApp has made the canvas.
		screen = Image.createImage(InputFlags.screenWidth, InputFlags.screenHeight);
		// One painted frame puts the title up.
		frames(1);
		return app;
	}
	
	/** The host pauses the program */
	public static void pause() {
		host().pauseApp();
	}
	
	/** The host starts the program again after a pause */
	public static void resume() throws Exception {
		// startApp starts the frame loop. Clearing thread under the same lock makes that loop exit
		// before its first frame, so only frames() moves the game on.
		Field loop = GameApp.class.getDeclaredField("thread");
		loop.setAccessible(true);
		synchronized (GameApp.class) {
			host().startApp();
			loop.set(null, null);
		}
	}
	
	/** The host ends the program */
	public static void end() throws Exception {
		host().destroyApp(true);
	}
	
	/** Runs frames of the fixed step, painting each */
	public static Image frames(int count) throws Exception {
		for (int i = 0; i < count; i++) {
			// Every frame counts as exactly one step, so the tests do not depend on real time.
			GameApp.frame(GameApp.STEP_MILLIS);
			// paint is called directly instead of through repaint, so each frame is drawn at once
			// on the off-screen image.
			canvas("paint", Graphics.class, screen.getGraphics());
		}
		return screen;
	}
	
	/** A key goes down */
	public static void press(int code) throws Exception {
		canvas("keyPressed", int.class, Integer.valueOf(code));
	}
	
	/** A key comes up */
	public static void release(int code) throws Exception {
		canvas("keyReleased", int.class, Integer.valueOf(code));
	}
	
	/** A key is pressed and released, a frame apart, and a frame follows */
	public static void key(int code) throws Exception {
		press(code);
		// A frame between press and release lets the screen see the key both as an event and as
		// held.
		frames(1);
		release(code);
		frames(1);
	}
	
	/** Keys in turn */
	public static void keys(int[] codes) throws Exception {
		for (int i = 0; i < codes.length; i++)
			key(codes[i]);
	}
	
	/** Runs frames until the condition holds, at most the given number */
	public static boolean until(Condition condition, int most) throws Exception {
		for (int i = 0; i < most && !condition.holds(); i++)
			frames(1);
		// The condition is tested again, so this is true when it holds after the last frame.
		return condition.holds();
	}
	
	public interface Condition {
		boolean holds();
	}
	
	private static MIDletAccess host() {
		return MIDletBridge.getMIDletAccess(app);
	}
	
	private static void canvas(String name, Class<?> type, Object argument) throws Exception {
		// The canvas field is private and its callbacks are protected, so both are reached by
		// reflection.
		Field field = GameApp.class.getDeclaredField("canvas");
		field.setAccessible(true);
		Method method = Canvas.class.getDeclaredMethod(name, type);
		method.setAccessible(true);
		method.invoke(field.get(null), argument);
	}
	
	public static GameApp app;
	private static Image screen;
}
