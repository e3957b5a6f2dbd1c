package unnamed;

/** Receives the item chosen on a menu */

public interface GameListener {
	
	/** Called when an item of a screen is selected */
	public void onItemSelected(MenuListener screen, MenuItem item);
}
