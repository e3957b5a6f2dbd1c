package unnamed;

import javax.microedition.lcdui.Graphics;

/** Text drawing. No glyph art is handed to it, so it draws with the phone's
 ** system font: white, with a black shadow so it reads on any background. */

public final class Font {
	
	/** Size of a string as drawn */
	public final Rect measure(String text) {
		// The extra pixel is for the shadow, drawn one pixel right and down.
		return new Rect(0, 0, system.stringWidth(text) + 1, getHeight());
	}
	
	/** Line height */
	public final int getHeight() {
		return system.getHeight() + 1;
	}
	
	/** Draws a string with its top left at x, y, limited to the clip rectangle */
	public final void drawString(Graphics g, String text, int x, int y, Rect clip) {
		g.setClip(clip.x, clip.y, clip.width, clip.height);
		// The clip set here stays on g after the call. The flag records that it was changed.
		Anim.clipDirty = true;
		drawText(g, text, x, y, Graphics.LEFT | Graphics.TOP);
	}
	
	/** Draws a string at x, y with the given anchor */
	public final void drawText(Graphics g, String text, int x, int y, int anchor) {
		g.setFont(system);
		g.setColor(0x000000);
		// The shadow is drawn first so the white text lands on top of it.
		g.drawString(text, x + 1, y + 1, anchor);
		g.setColor(0xFFFFFF);
		g.drawString(text, x, y, anchor);
	}
	
	private final javax.microedition.lcdui.Font system = javax.microedition.lcdui.Font.getFont(
	 javax.microedition.lcdui.Font.FACE_PROPORTIONAL, javax.microedition.lcdui.Font.STYLE_BOLD,
	 javax.microedition.lcdui.Font.SIZE_SMALL);
}
