package unnamed;

/** Camera offset that positioned drawing is relative to */

public final class Viewport {
	
	/**
	 * There is one shared instance, InputFlags.cameraOffset, changed in place.
	 */
	public int x, y;
}
