package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/** A screen of text. '\n' starts a new line and long lines wrap at word
 ** breaks to the width of the bounds. The text is aligned within the bounds as
 ** align says and can be scrolled. */

public class InfoScreen extends Panel {
	
	/** Removes all text */
	public final void clear() {
		lines.removeAllElements();
		fonts.removeAllElements();
		scroll = 0;
		textHeight = 0;
	}
	
	/** Adds text in the given font, continuing the last line */
	public final void addText(Font font, String text) {
		int start = 0;
		
		if (lines.isEmpty())
			newLine(font);
		
		// i runs to text.length() inclusive, so the text after the last '\n' is appended too. A
		// trailing '\n' leaves an empty new line.
		for (int i = 0; i <= text.length(); i++) {
			if (i == text.length() || text.charAt(i) == '\n') {
				append(font, text.substring(start, i));
				if (i < text.length())
					newLine(font);
				// The '\n' itself is skipped.
				start = i + 1;
			}
		}
		layout();
	}
	
	/** Scrolls by a 16.16 number of pixels, within the text */
	public final void scrollBy(int delta) {
		// min is how far up the text can go: text 300 high in bounds 200 gives -(100 << 16). When
		// the text fits, min is positive, and the clamp to 0 below keeps it unscrolled.
		int min = -((textHeight - this.bounds.height) << 16);
		scroll += delta;
		if (scroll < min) scroll = min;
		if (scroll > 0) scroll = 0;
	}
	
	/** Measures the text */
	public void layout() {
		textHeight = 0;
		for (int i = 0; i < lines.size(); i++)
			textHeight += rowHeight(i);
	}
	
	/** Draws the text, clipped to the bounds */
	public void paint(Graphics g) {
		int y = this.bounds.y + (scroll >> 16);
		
		// The text is centred down the bounds only when it fits. Taller text starts at the top and
		// scrolls.
		if ((align & Graphics.VCENTER) != 0 && textHeight < this.bounds.height)
			y += (this.bounds.height - textHeight) / 2;
		
		for (int i = 0; i < lines.size(); i++) {
			Font font = (Font)fonts.elementAt(i);
			String line = (String)lines.elementAt(i);
			int x = this.bounds.x + margin;
			
			if ((align & Graphics.HCENTER) != 0)
				x = this.bounds.x + (this.bounds.width - font.measure(line).width) / 2;
			
			// An empty line draws nothing but still takes its row.
			if (line.length() > 0)
				font.drawString(g, line, x, y, this.bounds);
			y += rowHeight(i);
		}
	}
	
	/** Height of a row: lineHeight where set, else the line's font height */
	private int rowHeight(int i) {
		return (lineHeight > 0) ? lineHeight : ((Font)fonts.elementAt(i)).getHeight();
	}
	
	private void newLine(Font font) {
		lines.addElement("");
		fonts.addElement(font);
	}
	
	/** Appends to the last line, wrapping at the last word break that fits */
	private void append(Font font, String text) {
		int last = lines.size() - 1;
		int room = this.bounds.width - 2 * margin;
		String line = (String)lines.elementAt(last);
		
		// An empty line takes the font of the first text put on it.
		if (line.length() == 0)
			fonts.setElementAt(font, last);
		line += text;
		
		while (font.measure(line).width > room) {
			int cut = line.lastIndexOf(' ');
			// The cut steps back to earlier spaces until the head fits.
			while (cut > 0 && font.measure(line.substring(0, cut)).width > room)
				cut = line.lastIndexOf(' ', cut - 1);
			// When no space past the first character gives a fitting head, the line stays wider
			// than room rather than being split mid-word.
			if (cut <= 0)
				break;
			
			lines.setElementAt(line.substring(0, cut), last);
			newLine(font);
			last++;
			// The space at the cut is dropped.
			line = line.substring(cut + 1);
		}
		lines.setElementAt(line, last);
	}
	
	/** Alignment of the text, as Graphics anchor bits */
	public int align = Graphics.HCENTER | Graphics.VCENTER;
	
	/** Row height; 0 takes each line's font height */
	public int lineHeight = 0;
	
	/** Scroll offset in 16.16 pixels, 0 at the top and negative further down */
	public int scroll = 0;
	
	/** Height of all the text */
	public int textHeight = 0;
	
	/** Space left and right of the text */
	private static final int margin = 8;
	
	private Vector lines = new Vector();
	private Vector fonts = new Vector();
}
