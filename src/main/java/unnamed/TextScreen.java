package unnamed;

import javax.microedition.lcdui.Graphics;

/** A screen of text taller than its bounds, with a meter showing how far it is
 ** scrolled */

public final class TextScreen extends MenuListener {
	
	/** Fits the text and the scroll meter to the bounds */
	public final void layout() {
		info.bounds.y = this.bounds.y;
		info.bounds.height = this.bounds.height;
		info.layout();
		
		// The meter is 4 pixels wide, 2 in from the right edge, with 2 pixels free above and
		// below.
		scrollMeter.setBounds(this.bounds.x + this.bounds.width - 6, this.bounds.y + 2, 4, this.bounds.height - 4, 16);
		// This is how far the text scrolls, in 16.16. It is zero or negative when the text fits,
		// and then no meter is drawn.
		scrollMeter.range = (info.textHeight - this.bounds.height) << 16;
		scrollMeter.setStartValue(0);
	}
	
	/** Draws the text, and the meter where the text scrolls */
	public final void paint(Graphics g) {
		info.paint(g);
		if (scrollMeter.range > 0)
			scrollMeter.paintSegments(g);
	}
	
	/** The text */
	public InfoScreen info = new InfoScreen();
	
	/** How far the text is scrolled */
	public Meter scrollMeter = new Meter();
}
