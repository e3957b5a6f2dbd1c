package unnamed;

import javax.microedition.lcdui.Graphics;

/** Generic base class for layout items that can be inserted into containers */
 
public abstract class Item {
	
	/** Constructor: bounds default to the full screen */
	public Item() {
		// This uses the screen size at construction time; later size changes are not followed.
		this.bounds = new Rect(0, 0, InputFlags.screenWidth, InputFlags.screenHeight);
	}
	
	/** Instructs the object to format its content, usually based on children or text */
	public void layout() {
		//(does nothing)
	}
	
	/** Paint contents into object boundary */
	public abstract void paint(Graphics g);
	
	/** Coordinate information for this control */
	public Rect bounds;
}
