package unnamed;

/** A screen of the menu system: it is shown by its owner and takes the keys
 ** while it is current. */

public abstract class MenuListener extends Item {
	
	/** Called before the screen is first shown */
	public void prepare() {
		//(does nothing)
	}
	
	/** Called when the screen becomes the current one */
	public void show() {
		// Layout runs on every show, not only the first.
		layout();
	}
	
	/** Called when the screen stops being the current one */
	public void hide() {
		//(does nothing)
	}
	
	/** Key events and held keys, as InputFlags bits */
	public void handleInput(int events, int held) {
		//(does nothing)
	}
	
	/** Menu system showing this screen */
	public Fonts owner;
	
	/** Receives chosen items; when null the items close themselves */
	public GameListener listener;
}
