package unnamed;

/** Rectangle: a position and a size */

public final class Rect {
	
	/** Constructor */
	public Rect(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}
	
	/**
	 * The fields change in place, so every holder of a shared Rect sees the change.
	 */
	public int x, y, width, height;
}
