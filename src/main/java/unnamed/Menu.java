package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/** A list of menu items stacked down the middle of the bounds. Up and down move
 ** over the items that can be chosen; FIRE or the left soft key chooses. */

public final class Menu extends Panel {
	
	/** Adds an item */
	public final void add(MenuItem item) {
		addItem(item);
	}
	
	/** Adds an item */
	public final void addItem(MenuItem item) {
		// Every item learns the menu it sits in.
		item.owner = this;
		items.addElement(item);
	}
	
	/** Stacks the shown items, one row each, centred in the bounds */
	public final void layout() {
		int count = 0;
		// Each shown item takes one row of this spacing, whatever its own height.
		int row = Fonts.instance.spacing;
		MenuItem item;
		
		for (int i = 0; i < items.size(); i++) {
			item = (MenuItem)items.elementAt(i);
			if (!item.hidden) {
				item.layout();
				count++;
			}
		}
		
		// For example, 3 shown items with rows of 20 in bounds 100 high start 20 below the top.
		int y = this.bounds.y + (this.bounds.height - count * row) / 2;
		for (int i = 0; i < items.size(); i++) {
			item = (MenuItem)items.elementAt(i);
			if (!item.hidden) {
				item.bounds.x = this.bounds.x + (this.bounds.width - item.bounds.width) / 2;
				// Each item is centred in its row.
				item.bounds.y = y + (row - item.bounds.height) / 2;
				y += row;
			}
		}
	}
	
	/** Lays the items out again after their text or visibility changed */
	public final void refresh() {
		layout();
	}
	
	/** Keeps the selection on an item that can be chosen */
	public final void update() {
		// After resetting to -1, move(1) picks the first item that can be chosen. When none can,
		// the selection stays -1.
		if (!isSelectable(selected)) {
			selected = -1;
			move(1);
		}
	}
	
	/** Moves the selection, and chooses the selected item */
	public final void handleInput(int events, int held) {
		if ((events & 1) != 0)
			move(-1);
		if ((events & 8) != 0)
			move(1);
		
		// 0x210 is FIRE or the left soft key.
		if ((events & 0x210) != 0 && isSelectable(selected)) {
			MenuItem item = (MenuItem)items.elementAt(selected);
			if (listener != null)
				listener.onItemSelected(this, item);
			else
				item.onClose();
		}
	}
	
	/** Draws the labels of the shown items */
	public final void paint(Graphics g) {
		for (int i = 0; i < items.size(); i++) {
			MenuItem item = (MenuItem)items.elementAt(i);
			if (!item.hidden)
				item.paint(g);
		}
	}
	
	/** Headers, hidden and disabled items cannot be chosen */
	private boolean isSelectable(int i) {
		if (i < 0 || i >= items.size())
			return false;
		MenuItem item = (MenuItem)items.elementAt(i);
		return !item.hidden && item.enabled && item.closeOnDone;
	}
	
	/** Steps the selection to the next item that can be chosen, wrapping round */
	private void move(int step) {
		int n = items.size();
		// With no selection, the search starts just before the first item or after the last, so
		// the first step lands on item 0 or n - 1.
		int i = (selected < 0) ? ((step > 0) ? -1 : n) : selected;
		
		// The search takes at most n steps. When no item can be chosen, selected is left as it
		// was; an empty menu never reaches the modulo.
		for (int k = 0; k < n; k++) {
			i = (i + step + n) % n;
			if (isSelectable(i)) {
				selected = i;
				return;
			}
		}
	}
	
	/** The menu's items */
	public Vector items = new Vector();
	
	/** Index of the selected item, or -1 */
	public int selected = -1;
}
