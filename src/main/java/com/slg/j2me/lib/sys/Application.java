package com.slg.j2me.lib.sys;

import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/** Base of the MIDlet: its instance, whether it is running, memory helpers and
 ** the frame times. The game logic advances by a fixed step each frame. */

public abstract class Application extends MIDlet {
	
	/** Constructor */
	public Application() {
		// quit and the static helpers reach the MIDlet through this field.
		instance = this;
	}
	
	/** Ends the MIDlet, saving what it saves */
	public static void quit() {
		running = false;
		try {
			// destroyApp saves. notifyDestroyed alone would end the MIDlet without it.
			instance.destroyApp(true);
		}
		catch (MIDletStateChangeException e) { }
		instance.notifyDestroyed();
	}
	
	/** Collects garbage */
	public static void collectGarbage() {
		System.gc();
	}
	
	/** Collects garbage and returns the free memory in bytes */
	public static long freeMemory() {
		collectGarbage();
		return Runtime.getRuntime().freeMemory();
	}
	
	/** Called before resources are read: frees memory for them */
	public static void beforeLoading() {
		collectGarbage();
	}
	
	/** Makes the next frame count as one fixed step, so the time spent loading
	 ** or paused does not jump the game forward */
	public static void resetFrameTime() {
		resetPending = true;
	}
	
	/** Sets the frame times from the milliseconds the last frame took */
	protected static void setFrameTime(int millis) {
		if (resetPending) {
			// The first frame after a reset counts as one step, whatever time passed.
			millis = STEP_MILLIS;
			resetPending = false;
		}
		frameMillis = millis;
		// For example, 50 ms gives (50 << 16) / 1000 = 3276, about 0.05 s. millis << 16 overflows
		// above 32767 ms.
		frameTimeFixed = (millis << 16) / 1000;
	}
	
	/** The MIDlet */
	public static Application instance;
	
	/** Set while the MIDlet runs: started, not paused or ended */
	public static boolean running = false;
	
	/** The fixed step: milliseconds a frame, and the same in 16.16 seconds */
	public static final int STEP_MILLIS = 50;
	/**
	 * With 50 ms this is 3276.
	 */
	public static final int STEP_FIXED = (STEP_MILLIS << 16) / 1000;
	
	/** Time the last frame took, in milliseconds */
	public static int frameMillis;
	
	/** Time the last frame took, in 16.16 seconds */
	public static int frameTimeFixed;
	
	private static boolean resetPending = false;
}
