package unnamed;

/** A screen laid out in rows within its bounds */

public abstract class Panel extends MenuListener {
	
	/** Number of rows */
	public int rows = 0;
}
