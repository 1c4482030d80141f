/*
 * Declares update plus accessors for a primary and a secondary ListItem.
 */
package unnamed;

public interface Page {

	void update();

	ListItem getPrimary();

	ListItem getSecondary();
}
