/*
 * Shows the help text from /help.txt as a list of collapsible topics. loadTopics reads the file's
 * lines and groups them into a title followed by a body that ends at a line "<hr/>". It stores one
 * CollapsibleItem per topic in items, and getItem and getItemCount hand that vector to the list
 * screen.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

// ===========================================================================
/** 
 Help documentation screen.
*/
public final class HelpScreen
	extends ItemListScreen
	implements CommandListener
{

	private Vector items = new Vector();
	private Command backCommand = new Command(ResourceStrings.back, Command.BACK, 100);

	public HelpScreen() {
		this.open();
		this.setWrapAround(false);
		this.setHeaderItem(
			new ListRow(3, new Integer(67), ResourceStrings.help)
		);
		this.addMenuCommand(backCommand);
		this.setMenuListener(this);
		this.loadTopics();
	}

	// -----------------------------------------------------------------------

	protected final Pane getItem(int index) {
		return (Pane) items.elementAt(index);
	}

	protected final int getItemCount() {
		return items.size();
	}

	public final void commandAction(Command cmd, Displayable d) {
		if (cmd == backCommand) {
			GameCanvas.getInstance().setScreen(previousScreen);
		}
	}

	// -------------------------------------------------------------------------

	/** Reads the help topics; each topic ends with a line "<hr/>" */
	private void loadTopics() {
		int width = this.getContentWidth();

		items = new Vector();
		TableReader tr = new TableReader();
		Vector table = tr.loadTable("/help.txt", 1)[0];

		String firstText = (String) table.elementAt(0);
		// The first character of the first line is dropped before parsing.
		firstText = firstText.substring(1, firstText.length());
		table.setElementAt(firstText, 0);

		int i;
		for (i = 0; i < table.size(); i++) {
			String title = (String) table.elementAt(i);
			String body = "";
			body = (String) table.elementAt(i + 1);
			// A title followed directly by "<hr/>" gives a topic with an empty body, created
			// expanded; i++ plus the loop's own increment skip past the separator.
			if (body.trim().equals("<hr/>")) {
				this.addItem(title, "", width, false);
				i++;
				continue;
			}
			else if ((i + 2) < table.size()) {
				if (((String) table.elementAt(i + 2)).trim().equals("<hr/>")) {
					this.addItem(title, body, width, true);
					i += 2;
					continue;
				}
			}

			// Longer bodies join lines with '\n' up to the separator, and setting i to its index
			// lets the loop step past it. For example, title C followed by lines y, z and "<hr/>"
			// gives the body "y\nz".
			for (int j = i + 2; j < table.size(); j++) {
				String line = (String) table.elementAt(j);
				if (line.trim().equals("<hr/>")) {
					i = j;
					break;
				}
				body += '\n' + line;
			}

			this.addItem(title, body, width, true);
		}
	} // method loadTopics

	private void addItem(String title, String text, int width, boolean closed) {
		CollapsibleItem item = new CollapsibleItem(title, text, width, closed);
		items.addElement(item);
	}

} // HelpScreen
