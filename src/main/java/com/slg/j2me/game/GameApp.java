package com.slg.j2me.game;

import com.slg.j2me.lib.sys.Application;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

import unnamed.CricketScreen;
import unnamed.Fonts;
import unnamed.GameScreen;
import unnamed.InputFlags;
import unnamed.Rect;

/** The MIDlet. It makes the full-screen canvas and the two screens, runs the
 ** frame loop and hands paint, keys and ticks to the screen of its state:
 ** 0 title, 1 menu, 2 match. The match and the unlocks are kept in RMS. */

public final class GameApp extends Application implements Runnable {
	
	protected void startApp() {
		// Holds the same lock as frame, paint and the key callbacks, so none of them runs while
		// the screens are made or resumed.
		synchronized (GameApp.class) {
			// The first start makes everything; any later start follows pauseApp, which put the
			// current screen to sleep, so that screen is resumed instead.
			if (canvas == null)
				start();
			else if (state == 2)
				gameScreen.onResume();
			else
				menuScreen.onResume();
			
			Display.getDisplay(this).setCurrent(canvas);
			running = true;
			// Without this the time spent paused or loading would count as the first frame's
			// length.
			resetFrameTime();
			// Each start makes a new loop thread; an older loop stops by itself once thread no
			// longer names it.
			thread = new Thread(this);
			thread.start();
		}
	}
	
	protected void pauseApp() {
		synchronized (GameApp.class) {
			running = false;
			// Clearing thread is what stops the loop: run tests it under this lock before every
			// frame, so no frame runs after pauseApp returns.
			thread = null;
			if (state == 2)
				gameScreen.onPause();
			else
				menuScreen.onHide();
		}
	}
	
	protected void destroyApp(boolean unconditional) {
		synchronized (GameApp.class) {
			running = false;
			thread = null;
			// Saving under the lock means no frame changes the match while it is written.
			save();
		}
	}
	
	/** Sets the screen size, then makes the screens, reads the saved game and shows the title */
	private static void start() {
		// The sizes go into InputFlags before any screen is made, since scaleX and scaleY divide
		// by them.
		canvas = new View();
		canvas.setFullScreenMode(true);
		InputFlags.canvas = canvas;
		InputFlags.screenWidth = canvas.getWidth();
		InputFlags.screenHeight = canvas.getHeight();
		InputFlags.screenRect = new Rect(0, 0, InputFlags.screenWidth, InputFlags.screenHeight);
		
		menuScreen = new CricketScreen();
		menuScreen.loadResources();
		gameScreen = new GameScreen();
		// Loading comes after both screens exist, because it fills the match and the unlocks.
		load();
		
		menuScreen.onShow();
		menuScreen.setBackground("/title.png");
	}
	
	/** The frame loop: one frame every fixed step */
	public void run() {
		long last = System.currentTimeMillis();
		
		while (thread == Thread.currentThread()) {
			long now = System.currentTimeMillis();
			synchronized (GameApp.class) {
				// pauseApp may have cleared thread while this loop waited for the lock.
				if (thread != Thread.currentThread())
					break;
				// The real time since the last frame, sleep included.
				frame((int)(now - last));
			}
			// This runs outside the lock. serviceRepaints waits for paint, and paint takes the
			// same lock, so holding it here would deadlock.
			canvas.serviceRepaints();
			last = now;
			
			// The loop sleeps for the rest of the step, at least 1 ms, so it yields even after a
			// long frame. For example, a frame that took 30 ms sleeps 20.
			long wait = STEP_MILLIS - (System.currentTimeMillis() - now);
			try {
				Thread.sleep(wait > 1 ? wait : 1);
			}
			catch (InterruptedException e) { }
		}
	}
	
	/** One frame: ticks the screen of the state and asks for a repaint */
	static void frame(int millis) {
		setFrameTime(millis);
		
		if (state == 0)
			menuScreen.onIdle();
		else if (state == 1)
			menuScreen.onTick();
		else
			gameScreen.tick();
		
		// A state change is done once the frame that made it is over.
		transitioning = false;
		inputLocked = false;
		
		// The match repaints every frame; the title and the menu repaint only when asked to.
		if (state == 2 || InputFlags.repaintNeeded) {
			InputFlags.repaintNeeded = false;
			canvas.repaint();
		}
	}
	
	/** Changes state, handing the art over between the menu and the match */
	public static void setState(int next) {
		// The art changes hands only when entering or leaving state 2. A move between 0 and 1
		// changes just the state.
		if (next == 2 && state != 2) {
			menuScreen.onHide();
			gameScreen.onResume();
		}
		else if (next != 2 && state == 2) {
			gameScreen.onPause();
			menuScreen.onShow();
		}
		state = next;
	}
	
	/** Goes to the menu state with no screen up: a key opens the main menu */
	public static void showMenu() {
		setState(1);
		menuScreen.screenStack.setSize(0);
		Fonts.current = null;
		menuScreen.menuFlags = 4;
	}
	
	/** Leaves the match for the main menu */
	public static void returnToMenu() {
		setState(1);
		menuScreen.initScreen();
	}
	
	/** Leaves a finished match for the menu state */
	public static void endGame() {
		setState(1);
	}
	
	/** Reads the saved match and unlocks; an empty or short record starts fresh */
	private static void load() {
		try {
			RecordStore store = RecordStore.openRecordStore(storeName, true);
			// Only record 1 is used, and save writes nothing else.
			if (store.getNumRecords() > 0) {
				Record record = new Record(store.getRecord(1));
				DataInputStream in = new DataInputStream(record);
				gameScreen.loadState(in);
				CricketScreen.loadStages(in);
				// This is set once a single-byte read hit the end of the record.
				if (record.ranOut)
					GameScreen.showIntro();
			}
			store.closeRecordStore();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/** Writes the match and unlocks */
	private static void save() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			GameScreen.saveState(out);
			CricketScreen.saveStages(out);
			byte[] data = bytes.toByteArray();
			
			RecordStore store = RecordStore.openRecordStore(storeName, true);
			// The store holds one record: the first save adds it as id 1 and later saves overwrite
			// it.
			if (store.getNumRecords() == 0)
				store.addRecord(data, 0, data.length);
			else
				store.setRecord(1, data, 0, data.length);
			store.closeRecordStore();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/** The saved record, noting whether reading went past its end */
	private static final class Record extends ByteArrayInputStream {
		Record(byte[] data) {
			// getRecord gives null for a record with no data, so such a record reads as empty.
			super(data == null ? new byte[0] : data);
		}
		
		/**
		 * Only single-byte reads are tracked. DataInputStream reads its numbers byte by byte
		 * through this method.
		 */
		public synchronized int read() {
			int b = super.read();
			if (b < 0)
				ranOut = true;
			return b;
		}
		
		boolean ranOut = false;
	}
	
	/** The full-screen canvas: paint and keys go to the screen of the state */
	private static final class View extends Canvas {
		protected void paint(Graphics g) {
			// Paint and keys take the frame's lock, so they never see a frame half done.
			synchronized (GameApp.class) {
				if (state == 2)
					gameScreen.paint(g);
				else
					menuScreen.paintScreen(g);
			}
		}
		
		protected void keyPressed(int code) {
			synchronized (GameApp.class) {
				if (state == 2)
					gameScreen.onKeyPressed(code);
				else
					menuScreen.onKey(code);
			}
		}
		
		protected void keyReleased(int code) {
			synchronized (GameApp.class) {
				if (state == 2)
					gameScreen.onKeyReleased(code);
				else
					menuScreen.onKeyReleased(code);
			}
		}
	}
	
	/** 0 title, 1 menu, 2 match */
	public static int state = 0;
	
	public static CricketScreen menuScreen;
	public static GameScreen gameScreen;
	
	/** Set while the match screen must ignore keys */
	public static boolean inputLocked = false;
	
	/** Set while the screens change over */
	public static boolean transitioning = false;
	
	private static Canvas canvas;
	private static Thread thread;
	private static final String storeName = "cricket";
}
