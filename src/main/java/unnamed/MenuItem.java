package unnamed;

import javax.microedition.lcdui.Graphics;

/** Generic holder for menu items, in the form of a popup that closes itself
 ** when done, and/or performs a callback. The contents can be any Item. */
 
public final class MenuItem extends Item {
	
	/** Constructor: create item with "close on done", optional */
	public MenuItem(boolean closeDone) {
		this.closeOnDone = closeDone;
	}
	
	/** Constructor: set up screen to jump to on done */
	public MenuItem(MenuListener next) {
		super();
		this.nextScreen = next;
		this.closeOnDone = true;
	}
	
	/** Layed out: copy wrapped item dimensions */
	public final void layout() {
		// Content is laid out first so its size is final before it is copied.
		this.content.layout();
		this.bounds.width = this.content.bounds.width;
		this.bounds.height = this.content.bounds.height;
	}
	
	/** Paint. Preserves content's bounds while it is drawn clipped to this item */
	public final void paint(Graphics g) {
		// savedClip holds the content's own bounds. During paint the content sees clipRect, then
		// gets its bounds back, so its layout is unchanged.
		savedClip = ((Item)this.content).bounds;
		clipRect.x = this.bounds.x + this.content.bounds.x;
		clipRect.y = this.bounds.y + this.content.bounds.y;
		// clipRect is the content rectangle offset by this item's origin and cut at this item's
		// right and bottom edges. Example: this x=10 width 50 and content x=5 width 60 give x 15,
		// width 45.
		clipRect.width = ((clipRect.x + this.content.bounds.width < this.bounds.x + this.bounds.width) ? clipRect.x + this.content.bounds.width : this.bounds.x + this.bounds.width) - clipRect.x;
		clipRect.height = ((clipRect.y + this.content.bounds.height < this.bounds.y + this.bounds.height) ? clipRect.y + this.content.bounds.height : this.bounds.y + this.bounds.height) - clipRect.y;
		((Item)this.content).bounds = clipRect;
		this.content.paint(g);
		((Item)this.content).bounds = savedClip;
	}
	
	/** Close set item or dialog */
	public final void onClose() {
		// owner must be set and its owner must be a Fonts. The event fires before the screen is
		// replaced.
		if (this.closeOnDone) {
			((MenuListener)this.owner).owner.onScreenEvent((MenuListener)this.owner, this);
			
			/** If there's a next screen, replace the current one with it */
			if (this.nextScreen != null) {
				((Fonts)((MenuListener)this.owner).owner).replaceScreen(this.nextScreen);
			}
		}
	}
	
	/** Referencing object (if any) */
	public MenuListener owner;
	
	/** Wrapped free-floating item */
	public Item content;
	
	/** Current menu index */
	public int index = 0;
	
	/** Active? */
	public boolean active = false;
	
	/** Set to indicate that this item should close when done and fire its
	 ** callback */
	public boolean closeOnDone = false;
	
	/** Next screen object for the menu stack after this item has been closed */
	public MenuListener nextScreen = null;
	
	/** Root clipping coordinates */
	public Rect savedClip;
	
	/** Calculated clipping coordinates */
	public Rect clipRect = new Rect(0, 0, 0, 0);
	
}
