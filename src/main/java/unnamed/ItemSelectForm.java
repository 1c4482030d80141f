package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public final class ItemSelectForm extends ItemListScreen implements CommandListener {
	private Vector items;
	private Command backCommand = new Command(ResourceStrings.back, Command.BACK, 100);
	private Command okCommand = new Command(ResourceStrings.choose, Command.SCREEN, 1);

	private TextItem callback;

	/**
	 * Lists only contacts that EmailValidator accepts, sorted. If none pass, the constructor
	 * returns before any header, commands or listener are set and the screen is never shown.
	 */
	public ItemSelectForm(TextItem callingForm) {
		this.callback = callingForm;
		this.items = new Vector();

		Enumeration filteredContacts = MainForm.getInstance().getContacts().elements();
		BaseEntry cur;

		while (filteredContacts.hasMoreElements()) {
			cur = (BaseEntry)filteredContacts.nextElement();

			if (!EmailValidator.isValidEmail(cur.jid)) {
				continue;
			}

			this.items.addElement(new SortableEntry(cur));
		}

		if (this.items.size() == 0) {
			return;
		}

		VectorSorter.sortVector(this.items);

		ListRow header;
		header = new ListRow(3, new Integer(64), " ");
		header.addElement(ResourceStrings.addressPicker);

		setHeaderItem(header);
		addMenuCommand(okCommand);
		addMenuCommand(backCommand);
		setMenuListener(this);
		open();
	}

	protected final int getItemCount() {
		return this.items.size();
	}

	protected final Pane getItem(int index) {
		return (Pane)this.items.elementAt(index);
	}

	/**
	 * Hands the chosen address to the calling item, then calls goBack.
	 */
	public final void selectItem() {
		BaseEntry c = (BaseEntry)getCurrentItem();

		this.callback.onTextChanged(c.jid);
		goBack();
	}

	public final void commandAction(Command c, Displayable d) {
		if (c == backCommand) {
			goBack();

		} else if (c == okCommand) {
			selectItem();
		}
	}

	public final void onKeyPressed(int keyCode) {
		// The '3' key acts like Back; any other key gets the default handling.
		if (keyCode == Canvas.KEY_NUM3) {
			goBack();
		} else {
			super.onKeyPressed(keyCode);
		}
	}
}
