package unnamed;

import java.util.Vector;

// ===========================================================================
/** 
 A circular array of screens, with methods for accessing them in 
 next/previous order.
*/
public final class ScreenRing {

	public Vector screens;
	public int current;

	private static ScreenRing instance;

	public static synchronized ScreenRing getInstance() {
		if (instance == null) instance = new ScreenRing();
		return instance;
	}

	private ScreenRing() {
		this.reset();
	}


	/** Adds a screen to the end of the ring, possibly making it current */
	public final void addScreen(PaneContainer sc, boolean setAsCurrent) {
		screens.addElement(sc);
		if (setAsCurrent) {
			sc.refresh();
			// The new screen is at the last index.
			current = screens.size() - 1;
		}
	}


	/** Makes the previous screen in the ring current */
	public final void previous() {
		current--;
		// Wraps from the first screen to the last.
		if (current < 0) current = screens.size() - 1;
		getCurrent().refresh();
	}


	/** Makes the next screen in the ring current */
	public final void next() {
		current++;
		// Wraps from the last screen to the first.
		if (current >= screens.size()) current = 0;
		getCurrent().refresh();
	}


	/** 
	 Removes the current screen from the ring. 
	 Sets the screen previous in the ring as current.
	*/
	public final void removeCurrent() {
		// Throws on an empty ring before any state changes.
		getCurrent();
		// The index is kept because current is changed before removal.
		int removeIndex = current;
		// At index 0 current stays 0; after the removal that index holds the screen that followed.
		current = Math.max(0, current - 1);

		screens.removeElementAt(removeIndex);

		getCurrent().refresh();
	}


	/** Gets the current screen */
	public final PaneContainer getCurrent() {
		return (PaneContainer) screens.elementAt(current);
	}

	/** 
	 Makes the first screen that equals the given object current
	 and returns it; returns null if there is none.
	*/
	public final PaneContainer showScreen(Object key) {
		for (int i = 0; i < screens.size(); i++) {
			// Uses the screen's own equals, so the key need not be a screen.
			if (screens.elementAt(i).equals(key)) {
				current = i;
				getCurrent().refresh();
				return getCurrent();
			}
		}
		return null;
	}


	/** Removes all screens from the ring */
	public final void reset() {
		this.screens = null;
		// current is not reset, so a screen must be added before getCurrent() is called again.
		this.screens = new Vector();
	}

} // ScreenRing
