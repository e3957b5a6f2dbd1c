package unnamed;

import javax.microedition.lcdui.Graphics;

/** Label which draws a string on a font. */
 
public final class Label extends Item {
	
	/** Constructor: create a label with a string load */
	public Label(Font font, String text) {
		this.font = font;
		setText(text);
	}
	
	/** Constructor: create a label with a string load and a fixed width */
	public Label(Font font, String text, int width) {
		this.font = font;
		this.width = width;
		setText(text);
	}
	
	/** Set text for label and resize to fit it */
	public final void setText(String text) {
		this.text = text;
		Rect dim = this.font.measure(this.text);
		// Width comes from the measured text and height from the font's line height.
		this.bounds.width = dim.width;
		this.bounds.height = this.font.getHeight();
	}
	
	/** Paint: draw the string at the item's coordinates inside the boundary space */
	public final void paint(Graphics g) {
		if (this.visible) {
			// This widens a clip that Anim drawing may have narrowed, which would otherwise cut
			// the text.
			if (Anim.clipDirty) {
				g.setClip(0, 0, InputFlags.screenWidth * 2, InputFlags.screenHeight * 2);
				Anim.clipDirty = false;
			}
			// Text is drawn relative to the camera offset.
			font.drawText(g, this.text, this.bounds.x - InputFlags.cameraOffset.x, this.bounds.y - InputFlags.cameraOffset.y, InputFlags.textAnchor);
		}
	}
	
	/** Fixed width for label */
	public int width = 0;
	
	/** Text string to display */
	public String text;
	
	/** Visibility */
	public boolean visible = true;
	
	/** Handle to font to use */
	private Font font;
}
