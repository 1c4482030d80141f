package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public final class ItemSelectForm extends ItemListScreen implements CommandListener {
	private Vector items;
	private Command backCommand = new Command(ResourceStrings.back, Command.BACK, 100);
	private Command okCommand = new Command(ResourceStrings.choose, Command.SCREEN, 1);

	private TextItem callback;

	/**
	 * Lists only contacts that ContactFilter accepts, sorted. If none pass, the constructor
	 * returns before any header, commands or listener are set and the screen is never shown.
	 */
	public ItemSelectForm(TextItem callingForm) {
		this.callback = callingForm;
		this.items = new Vector();

		Enumeration filteredContacts = AppController.getInstance().getContacts().elements();
		ContactItem cur;

		while (filteredContacts.hasMoreElements()) {
			cur = (ContactItem)filteredContacts.nextElement();

			if (!ContactFilter.accepts(cur.address)) {
				continue;
			}

			SortableEntry entry = new SortableEntry(cur);
			this.items.addElement(entry);
		}

		if (this.items.size() == 0) {
			return;
		}

		VectorSorter.sortVector(this.items);

		ListRow groupNode;
		groupNode = new ListRow(3, new Integer(64), " ");
		groupNode.addElement(ResourceStrings.addressPicker);

		((ItemListScreen)this).setHeaderItem(groupNode);
		((ItemListScreen)this).addMenuCommand(okCommand);
		((ItemListScreen)this).addMenuCommand(backCommand);
		((ItemListScreen)this).setMenuListener(this);
		((ItemListScreen)this).show2();
	}

	protected final int getItemCount() {
		return this.items.size();
	}

	protected final MenuItem getItem(int index) {
		return (MenuItem)this.items.elementAt(index);
	}

	/**
	 * Hands the chosen address to the calling item, then calls openCurrentItem.
	 */
	public final void selectItem() {
		ContactItem c = (ContactItem)((ItemListScreen)this).getCurrentItem();

		this.callback.onSelected(c.address);
		((ItemListScreen)this).openCurrentItem();
	}

	public final void commandAction(Command c, Displayable d) {
		if (c == backCommand) {
			((ItemListScreen)this).openCurrentItem();

		} else if (c == okCommand) {
			selectItem();
		}
	}

	public final void onKeyPressed(int keyCode) {
		// Key code 51, the '3' key, acts like Back; any other key gets the default handling.
		if (keyCode == 51) {
			((ItemListScreen)this).openCurrentItem();
		} else {
			super.onKeyPressed(keyCode);
		}
	}
}
