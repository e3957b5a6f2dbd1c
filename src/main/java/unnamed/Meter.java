package unnamed;

import javax.microedition.lcdui.Graphics;

/** Segmented meter for dynamically changing values, interpolated from a
 ** start value to a target value. */
 
public final class Meter {
	
	/** Init */
	public final void setBounds(int x, int y, int w, int h, int segments) {
		/** Set up boundary rectangle */
		this.bounds = new Rect(x, y, w, h);
		// This is integer division, and height is trimmed to a whole number of segments. Example:
		// height 100 and 7 segments give segmentHeight 14 and height 98. Zero segments throws.
		this.segmentHeight = this.bounds.height / segments;
		// Each segment is drawn fillHeight high, leaving a 1-pixel line between segments.
		this.fillHeight = this.segmentHeight - 1;
		this.segments = segments;
		
		this.bounds.height = this.segmentHeight * this.segments;
	}
	
	/** Reset */
	public final void reset() {
		this.mode = 0; // static
		this.value = 0;
		this.startValue = 0;
		this.targetValue = 0;
	}
	
	/** Function to begin interpolation from one value to another */
	public final void setStartValue(int start) {
		this.startValue = start;
		this.mode = 1; // starting
	}
	
	/** Sets the current value, read while the meter is starting */
	public final void setValue(int value) {
		this.value = value;
	}
	
	public final void setTargetValue(int target) {
		this.targetValue = target;
		this.mode = 2; // targeting
	}
	
	/** Function to complete interpolation to a value and display it */
	public final void finish() {
		this.mode = 3; // finished
	}
	
	/** Current value as 16.16 fixed point fraction */
	public final int currentValue() {
		int ret;
		
		// Finished mode always reports 0x4000, a quarter.
		if (this.mode == 3)
			return 0x00004000;
		else if (this.mode == 2) {
			// (target - start) / range in 16.16 is computed in long so the shift cannot overflow,
			// and range must be nonzero. Example: 50 over range 200 gives 0x4000.
			ret = (int)(((long)(this.targetValue - this.startValue) << 16) / this.range);
			// invert test
			if (ret > 0x00010000) {
				// Past 1.0 the fraction folds back downward, so 0x18000 (1.5) becomes 0x8800. It
				// is then clamped to 0..0x10000.
				ret = 0x00020000 - ret + 0x800;
				if (ret < 0) ret = 0;
				else if (ret > 0x00010000) ret = 0x00010000;
			}
			else {
				if (ret < 0) ret = 0;
				else if (ret > 0x00010000) ret = 0x00010000;
			}
			return ret;
		}
		else if (this.mode == 1) {
			ret = (int)(((long)(this.value - this.startValue) << 16) / this.range);
			if (ret > 0x00010000) {
				ret = 0x00020000 - ret + 0x800;
				if (ret < 0) ret = 0;
				else if (ret > 0x00010000) ret = 0x00010000;
			}
			else {
				if (ret < 0) ret = 0;
				else if (ret > 0x00010000) ret = 0x00010000;
			}
			return ret;
		}
		
		// Mode 0, as set by reset, reads as empty.
		return 0;
	}
	
	/** Utility function: blends two colors by a 16.16 fixed point fraction */
	private static final int blendColor(int value, int colorStart, int colorEnd) {
		// Per channel the result is start + (end - start) * value >> 16, truncated toward zero.
		// Example: value 0x8000 from red 0 to 255 gives 127.
		int r = value;    // from source
		int rx = ((colorEnd >> 16) & 0xFF) - ((colorStart >> 16) & 0xFF);
		int gx = ((colorEnd >> 8) & 0xFF) - ((colorStart >> 8) & 0xFF);
		int bx = ((colorEnd >> 0) & 0xFF) - ((colorStart >> 0) & 0xFF);
		int v, w;
		
		rx = (rx < 0) ? -(-rx << 16) : (rx << 16);
		v = ((rx ^ r) & 0x08000000) != 0 ? -(int)(((long)-rx * r) >> 16) : (int)(((long)rx * r) >> 16);
		v = (v < 0) ? -(-v >> 16) : (v >> 16);
		w = ((colorStart >> 16) & 0xFF) + v;
		
		gx = (gx < 0) ? -(-gx << 16) : (gx << 16);
		v = ((gx ^ r) & 0x08000000) != 0 ? -(int)(((long)-gx * r) >> 16) : (int)(((long)gx * r) >> 16);
		v = (v < 0) ? -(-v >> 16) : (v >> 16);
		// Channels are packed as 0xRRGGBB, each masked to 8 bits.
		w = ((w & 0xFF) << 8) | ((((colorStart >> 8) & 0xFF) + v) & 0xFF);
		
		bx = (bx < 0) ? -(-bx << 16) : (bx << 16);
		v = ((bx ^ r) & 0x08000000) != 0 ? -(int)(((long)-bx * r) >> 16) : (int)(((long)bx * r) >> 16);
		v = (v < 0) ? -(-v >> 16) : (v >> 16);
		w = ((w & 0xFFFF) << 8) | (((colorStart & 0xFF) + v) & 0xFF);
		
		return (w & 0x00FFFFFF);
	}
	
	/** Paints the current value onto a graphics context */
	public final void paintSegments(Graphics g) {
		/** Draw background */
		if (Anim.clipDirty) {
			// This widens a clip that Anim drawing may have narrowed.
			g.setClip(0, 0, InputFlags.screenWidth * 2, InputFlags.screenHeight * 2);
			Anim.clipDirty = false;
		}
		
		g.setColor(0x00000000);
		// A black fill one pixel larger on every side forms the border and the lines between
		// segments.
		g.fillRect(bounds.x - 1, bounds.y - 1, bounds.width + 2, bounds.height + 2);
		
		/** Scale the current value to a segment count (16.16 fixed point) */
		int value = this.currentValue();
		int fixedSegments = (this.segments < 0) ? -(-this.segments << 16) : (this.segments << 16);
		int scaled = ((value ^ fixedSegments) & 0x08000000) != 0
		 ? -(int)(((long)-value * fixedSegments) >> 16) : (int)(((long)value * fixedSegments) >> 16);
		// litSegments = value * segments >> 16. Example: 0x8000 with 10 segments lights 5.
		int litSegments = (scaled < 0) ? -(-scaled >> 16) : (scaled >> 16);
		
		if (litSegments < 0) litSegments = 0;
		else if (litSegments > this.segments) litSegments = this.segments;
		
		for (int i = 0; i < this.segments; i++) {
			// The segment's 16.16 position runs from bottom (0) to top (0x10000); a single segment
			// divides by zero. Example: 5 segments and i=2 give 0x8000.
			int ratio = (i << 16) / (this.segments - 1);
			int color;
			
			if (this.mode == 3)
				color = 0x00FF0000;
			else if (i < litSegments) {
				// The lower half uses the first color pair and the upper half the second, each
				// over its full 0..0x10000 range.
				if (ratio < (0x10000 / 2))
					color = blendColor(ratio * 2, 0x007f, 0x007fff);
				else
					color = blendColor((ratio - (0x10000 / 2)) * 2, 0x007fff, 0xAFCFFF);
			}
			else
				color = 0x003F3F3F;
			
			/** Decrement row # to flip image */
			g.setColor(color);
			// Segment 0 is drawn at the bottom.
			g.fillRect(bounds.x, bounds.y + (this.segments - i - 1) * this.segmentHeight, bounds.width, this.fillHeight);
		}
	}
	
	/** Paints the range over the value on the given Graphics context, used to show
	 ** a sliding scale. The address of the last drawn cell is maintained between
	 ** calls and the previously selected cell is drawn brighter than the others */
	public final void paintHighlight(Graphics g) {
		/** Draw background */
		if (Anim.clipDirty) {
			g.setClip(0, 0, InputFlags.screenWidth * 2, InputFlags.screenHeight * 2);
			Anim.clipDirty = false;
		}
		
		g.setColor(0x00000000); // black
		g.fillRect(bounds.x - 1, bounds.y - 1, bounds.width + 2, bounds.height + 2);
		
		/** Scale the current value to a segment index (16.16 fixed point) */
		int value = this.currentValue();
		int fixedSegments = (this.segments < 0) ? -(-this.segments << 16) : (this.segments << 16);
		int scaled = ((value ^ fixedSegments) & 0x08000000) != 0
		 ? -(int)(((long)-value * fixedSegments) >> 16) : (int)(((long)value * fixedSegments) >> 16);
		int selectedIndex = (scaled < 0) ? -(-scaled >> 16) : (scaled >> 16);
		
		if (selectedIndex < 0) selectedIndex = 0;
		else if (selectedIndex > this.segments - 1) selectedIndex = this.segments - 1;
		
		// prevIndex keeps the last different selection, so it stays brighter until the selection
		// moves again.
		if (this.lastIndex != selectedIndex)
			this.prevIndex = this.lastIndex;
		
		this.lastIndex = selectedIndex;
			
		for (int i = 0; i < this.segments; i++) {
			int ratio = (i << 16) / (this.segments - 1);
			if (ratio < 0)
				ratio = 0;
			else if (ratio > (1 << 16))
				ratio = (1 << 16);
				
			int color;
			
			// The middle segment has its own color. Below it the blend runs downward from the
			// middle.
			if (i == this.segments / 2) // middle
				color = 0xFFCD06;
			else if (i < this.segments / 2) {
				color = blendColor((0x10000 / 2 - ratio) * 2, 0x002F9F, 0x7FAFFF);
			}
			else {
				color = blendColor((ratio - 0x10000 / 2) * 2, 0x004F00, 0x3FFF3F);
			}
			
			if (i != selectedIndex) {
				// Unselected segments are blended toward 0x2F2F2F, keeping half of their own color
				// normally and three quarters for the previous selection.
				color = blendColor((i == this.prevIndex) ? 0xC000 : 0x8000, 0x2F2F2F, color);
			}
			
			g.setColor(color);
			g.fillRect(bounds.x, bounds.y + (this.segments - i - 1) * this.segmentHeight, bounds.width, this.fillHeight);
		}
	}
	
	/** Target value */
	private int targetValue;
	
	/** Starting value */
	private int startValue;
	
	/** Max interpolation distance from start to target */
	public int range;
	
	/** Current value, state, boundary */
	public int mode = 0;
	public int value;
	
	/** Shaded bar position */
	public Rect bounds;
	
	/** Shaded bar settings */
	public int segmentHeight;
	public int segments;
	public int fillHeight;
	private int lastIndex = -1, prevIndex = -1;
	
}
