package unnamed;

import javax.microedition.lcdui.Graphics;

/** Generic holder for menu items, in the form of a popup that closes itself
 ** when done, and/or performs a callback. The contents can be any Item. */
 
public final class MenuItem extends Item {
	
	/** Constructor: create item with "close on done", optional */
	public MenuItem(boolean closeOnDone) {
		this.closeOnDone = closeOnDone;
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
		this.label.layout();
		this.bounds.width = this.label.bounds.width;
		this.bounds.height = this.label.bounds.height;
	}
	
	/** Paint. Preserves label's bounds while it is drawn clipped to this item */
	public final void paint(Graphics g) {
		// During paint the label sees clipRect, then
		// gets its bounds back, so its layout is unchanged.
		savedBounds = this.label.bounds;
		clipRect.x = this.bounds.x + this.label.bounds.x;
		clipRect.y = this.bounds.y + this.label.bounds.y;
		// clipRect is the label rectangle offset by this item's origin and cut at this item's
		// right and bottom edges. Example: this x=10 width 50 and label x=5 width 60 give x 15,
		// width 45.
		clipRect.width = ((clipRect.x + this.label.bounds.width < this.bounds.x + this.bounds.width) ? clipRect.x + this.label.bounds.width : this.bounds.x + this.bounds.width) - clipRect.x;
		clipRect.height = ((clipRect.y + this.label.bounds.height < this.bounds.y + this.bounds.height) ? clipRect.y + this.label.bounds.height : this.bounds.y + this.bounds.height) - clipRect.y;
		this.label.bounds = clipRect;
		this.label.paint(g);
		this.label.bounds = savedBounds;
	}
	
	/** Close set item or dialog */
	public final void onClose() {
		// owner must be set. The event fires before the screen is
		// replaced.
		if (this.closeOnDone) {
			this.owner.owner.onItemSelected(this.owner, this);
			
			/** If there's a next screen, replace the current one with it */
			if (this.nextScreen != null) {
				this.owner.owner.replaceScreen(this.nextScreen);
			}
		}
	}
	
	/** Referencing object (if any) */
	public MenuListener owner;
	
	/** Wrapped free-floating item */
	public Item label;
	
	/** Current menu index */
	public int index = 0;
	
	/** Active? */
	public boolean active = false;
	
	/** Can be chosen? */
	public boolean enabled = true;
	
	/** Left out of the menu? */
	public boolean hidden = false;
	
	/** Set to indicate that this item should close when done and fire its
	 ** callback */
	public boolean closeOnDone = false;
	
	/** Next screen object for the menu stack after this item has been closed */
	public MenuListener nextScreen = null;
	
	/** Root clipping coordinates */
	public Rect savedBounds;
	
	/** Calculated clipping coordinates */
	public Rect clipRect = new Rect(0, 0, 0, 0);
	
}
