package unnamed;

import com.slg.j2me.lib.sys.Application;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** This library defines the majority of functionality of a menu system.
 **/

public abstract class Fonts extends InputFlags implements GameListener {
	
	/** Constructor */
	public Fonts() {
		// The last constructed instance receives every timer callback from updateTimers.
		instance = this;
		screenStack = new Vector();
	}
	
	/** Shows the initial menu */
	public abstract void initScreen();
	
	/** Called when a screen is about to become the current one */
	public abstract void onScreenChange(MenuListener screen);
	
	/** Called when an item of a screen is closed */
	public abstract void onItemSelected(MenuListener screen, MenuItem item);
	
	/** Add a background image to the menu system */
	public final void setBackground(String path) {
		background = AnimFile.loadImage(path);
		
		repaintNeeded = true;
		if (background != null) requestRepaint();
	}
	
	/** Clear the menu stack and show a new menu */
	public final void pushScreen(MenuListener given) {
		/** Set next menu for display */
		screenStack.setSize(0);
		// The stack was emptied above, so popping this screen leads to initScreen.
		pending = given;
		// prepare runs before showCurrent hides the old screen and shows this one.
		pending.prepare(); // prepare the item
		showCurrent();
	}
	
	/** Close the current menu and return to the one behind it */
	public final boolean goBack() {
		popScreen();
		return true;
	}
	
	/** Close the current menu and return to the one behind it */
	public final boolean popScreen() {
		/** Clear any Application level events active on this event to prevent
		 ** it from moving on. The problem is events which can exit the current
		 ** menu causing the calling menu's events to be received as well */
		eventFlags = 0;
			
		if (current != null) {
			current.hide(); // let the current know we're removing it
			current.owner = null; // break circular referencing
			
			// removeElement drops only the first occurrence of current.
			screenStack.removeElement(current);
			
			/** See if we're even still in this list of menus */
			if (screenStack.size() > 0) {
				/** We have menu to jump back to */
				current = (MenuListener)screenStack.elementAt(screenStack.size() - 1);
				this.onScreenChange(current);
				current.show();
			}
			else {
				/** It was our only menu, so we have no current anymore */
				current = null;
			}
		}
		
		// A pending refresh rebuilds the initial screen even when an older screen is left on the
		// stack.
		if (refreshPending)
			initScreen();
		else if (current == null) {
			/** No menu left on the stack, so show the initial one */
			initScreen();
		}
			
		/** Clear refresh flag so that holding down a button to pass through a
		 ** menu doesn't flicker */
		refreshPending = false;
		
		// This reflects current after initScreen, which may have put up a screen.
		return current != null;
	}
	
	/** Replace this menu with another */
	public final void replaceScreen(MenuListener given) {
		// The old screen is hidden but stays on the stack below the new one, so popping returns to
		// it.
		pending = given;
		showCurrent();
	}
	
	/** Makes the pending screen the current one and pushes it on the stack */
	public final void showCurrent() {
		/** Reset input for the new screen */
		menuFlags = 0;
		
		/** Make sure we're ready to show this item by managing stack values */
		this.onScreenChange(pending);
		
		/** Clear all input for this event */
		eventFlags = 0;
		
		/** Hide and show items */
		if (current != null) current.hide();
		// menuFlags is cleared before onScreenChange so the handler can set flags for the new
		// screen. eventFlags is cleared after it so no event from the old screen reaches the new
		// one.
		current = pending;
		current.owner = this;
		
		current.show();
		
		/** Push on stack */
		screenStack.addElement(pending);
	}
	
	/** Prompts for the specified dialog type, with the specified caption, and
	 ** optional OK and Cancel buttons */
	public final void showDialog(String text, int ok, int cancel, boolean dismiss) {
		okKey = ok;
		cancelKey = cancel;
		dialog.clear();
		dialog.align = Graphics.HCENTER | Graphics.VCENTER;
		// The dialog spans the full screen height, set before setup receives the text.
		dialog.bounds.height = InputFlags.screenHeight;
		dialog.addText(font, text);
		
		if (dismiss) {
			pending = dialog;
			showCurrent();
		}
		else this.replaceScreen(dialog);
	}
	
	/** Callback for dialog results and expired timers */
	public void onCommand(int which) {
		//(does nothing)
	}
	
	/** Draws a title bar on the given side, with its text and button */
	public static void drawSoftKey(Graphics g, int side, String text, int top, int button) {
		Rect coords;
		int tx, ty, bx, by;
		// Title text is clipped only to the screen.
		Rect cf = new Rect(0, 0, InputFlags.screenWidth, InputFlags.screenHeight);
		
		/** Determine drawing locations */
		ty = top + (frame.frames[1].height - titleFont.getHeight()) / 2;
		by = top + (frame.frames[1].height - buttons.frames[button].height) / 2;
		
		// ty and by center text and button vertically in the title frame. Example: frame height 20
		// and font height 10 give ty = top + 5.
		int ws = frame.frames[1].width;
		
		if (side == 0) {
			/** Frame graphic */
			frame.draw(g, 0, 0, top);
			
			/** Text */
			// On the left, text starts right after the button strip of width ws, and the button is
			// centered in that strip.
			titleFont.drawString(g, text, ws, ty, cf);
			
			/** Button */
			bx = (ws - buttons.frames[button].width) / 2;
			buttons.draw(g, button, bx, by);
		}
		else {
			/** Frame graphic */
			tx = InputFlags.screenWidth - ws;
			frame.draw(g, 1, tx, top);
			
			/** Text */
			coords = titleFont.measure(text);

			// On the right, text ends where the strip begins. Example: screen 176, ws 24 and text
			// 60 wide give tx 92.
			tx = InputFlags.screenWidth - coords.width - ws;
			titleFont.drawString(g, text, tx, ty, cf);
			
			/** Button */
			bx = InputFlags.screenWidth - ws + (ws - buttons.frames[button].width) / 2;
			buttons.draw(g, button, bx, by);
		}
	}
	
	/** Draws the active item on the menu stack */
	public final void drawCurrent(Graphics g) {
		// With no screen, the display is cleared with backgroundColor and the background image is
		// drawn centered.
		if (current == null) {
			g.setColor(backgroundColor);
			g.fillRect(0, 0, InputFlags.screenWidth, InputFlags.screenHeight);
		}
		
		/** Draw current item on stack */
		if (current != null)
			current.paint(g);
		else if (background != null)
			g.drawImage(background, (InputFlags.screenWidth - background.getWidth()) / 2,
			 (InputFlags.screenHeight - background.getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
	}
	
	/** Per-frame update: manages timers */
	public void tick() {
		updateTimers();
	}
	
	/** Manage timers */
	public static final void updateTimers() {
		int[] entry;
		// Each entry is int[]{callback value, remaining time}, counted down by Application.frameMillis on
		// every tick.
		for (int i = 0; i < timers.size(); i++) {
			/** Get entry */
			entry = (int[])timers.elementAt(i);
			
			/** Count down */
			entry[1] -= Application.frameMillis;
			
			/** Time over? */
			if (entry[1] <= 0) {
				/** Call back into system */
				instance.onCommand(entry[0]);
				
				/** Remove from list */
				timers.removeElementAt(i);
				// Step back so the entry moved into slot i is not skipped.
				i--;
			}
		}
	}
	
	/** Handles a key press */
	public void keyPressed(int code) {
		/** See if it's a screen-change event */
		if (current != dialog) {
			/** Keys -7 and -11 close the current menu */
			if ((menuFlags & 1) != 0 && (code == -7 || code == -11)) {
				goBack();
				return;
			}
			/** Key -6 is passed straight to the current menu */
			if ((menuFlags & 2) != 0 && code == -6) {
				if (current != null) {
					InputFlags.eventFlags = 512;
					current.handleInput(InputFlags.eventFlags, 0);
				}
				return;
			}
		}
			
		/** Keystroke to input: keys without a logical mapping are skipped */
		int logical = -9999;
		
		// logical stays -9999 when toAction throws, so only KEY_NUM5 can raise 0x10.
		try {
			logical = InputFlags.toAction(code);
		}
		catch(Exception e) { }
		
		// Event flags are rebuilt only when one of the low three input bits is set; otherwise the
		// previous value stays. -6 sets 0x200, -7/-11 set 0x400, and KEY_NUM5 or FIRE set 0x10.
		if ((menuFlags & 7) != 0) {
			InputFlags.eventFlags = 0;
			
			if (code == -6)
				InputFlags.eventFlags |= 0x200;
			else if (code != -7 && code != -11) {
				if (code == Canvas.KEY_NUM5 || logical == Canvas.FIRE)
					InputFlags.eventFlags |= 0x10;
			}
			else
				InputFlags.eventFlags |= 0x400;
		}
		
		/** See if dismissable */
		if (current == dialog) {
			// 0x210 covers both 0x200 (key -6) and 0x10 (select).
			if ((InputFlags.eventFlags & 0x210) != 0) {
				/** Close the menu first, then call OK event. This is so that
				 ** the dialog could possibly be cancelled if something goes wrong */
				popScreen();
				onCommand(okKey);
				return;
			}
			else if ((InputFlags.eventFlags & 0x400) != 0 && cancelKey != -1) {
				popScreen();
				onCommand(cancelKey);
				return;
			}
		}
		
		// Dialog confirm and cancel keys return above, so they never reach the superclass or the
		// screen.
		super.keyPressed(code);
		
		if (current != null)
			current.handleInput(InputFlags.eventFlags, InputFlags.heldFlags);
	}


	/** Screen currently in view */
	public static MenuListener current;
	
	/** Pending screen to be in view next */
	public static MenuListener pending;
	
	/** Set whenever current screen has marked the entire screen contents stale */
	public static boolean refreshPending = false;
	
	/** Corresponding stack vector */
	public Vector screenStack;
	
	/** Background image for menu */
	public Image background = null;
	/**
	 * setColor uses only the low 24 bits, so this clears to white.
	 */
	public int backgroundColor = 0xffffffff;
	
	/** Input handling flags of the current menu */
	public int menuFlags = 0;
	
	public int spacing = 16;
	
	/** Labels the confirm soft key OK rather than SELECT */
	public static boolean okAsSelect = false;
	
	/** Application instance for this interface */
	public static Fonts instance;
	
	/** Opens dialogs */
	public static Dialog dialog = new Dialog();
	
	/** Indicates which return value will constitute an "OK" */
	public static int okKey = 1;
	
	/** Indicates which return value will constitute an "Cancel" or -1 if there
	 ** is none. */
	public static int cancelKey = 2;
	
	/** Primary font for menu text */
	public static Font font;
	
	/** Title font for menu text */
	public static Font titleFont;
	
	/** Title frame graphics */
	public static Anim frame;
	
	/** Title button graphics */
	public static Anim buttons;
	
	/** Timer entries: callback value and remaining time */
	private static Vector timers = new Vector();
	
}
