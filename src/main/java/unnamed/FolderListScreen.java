package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public final class FolderListScreen extends ItemListScreen implements CommandListener
{
	private Command backCommand;
	private Command selectCommand;

	public FolderListScreen()
	{
		this.backCommand = new Command (ResourceStrings.back, Command.BACK, 200);
		this.selectCommand = new Command (ResourceStrings.ok, Command.OK, 1);
		open();
		setHeaderItem (new ListRow (ResourceStrings.windows));
		addMenuCommand (this.backCommand);
		addMenuCommand (this.selectCommand);
		setMenuListener (this);
		ScreenRing ring = ScreenRing.getInstance();
		setCursor (ring.current);
	}

	protected final int getItemCount()
	{
		return ScreenRing.getInstance().screens.size();
	}

	protected final Pane getItem (int index)
	{
		return ((PaneContainer) ScreenRing.getInstance().screens.elementAt (index)).getSecondChild();
	}

	public final void commandAction (Command command, Displayable screen)
	{
		if (command == this.backCommand)
		{
			goBack();
		}
		else
		{
			selectItem();
		}
	}



	public final void selectItem()
	{
		ScreenRing.getInstance().current = super.cursor;
		ScreenRing.getInstance().getCurrent().refresh();
	}
}
