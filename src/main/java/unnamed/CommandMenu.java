package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Command;

public class CommandMenu
{
	protected Vector commands;
	private Vector folderIds;

	protected CommandMenu (ItemListScreen screen, boolean excludeCurrent)
	{
		this.commands = new Vector();
		this.folderIds = new Vector();
		
		int width = 3 * screen.getContentWidth() / 4;
		FolderNode folderSelected = AccountInfo.getInstance().getSelectedFolder();

		int commandId = 0;

		Vector folders = AccountInfo.getInstance().folders;
		for (Enumeration enumer = folders == null ? null : folders.elements(); enumer.hasMoreElements();)
		{
			FolderNode node = (FolderNode) enumer.nextElement();
			if (!(excludeCurrent && folderSelected != null && node.compare (folderSelected) == 0))
			{
					int index = commandId++;
					StringBuffer buf = new StringBuffer (StringUtils.truncate (node.name, width, FontCache.getTinyFont()));
					if (node.starred)
					{
						buf.append ("*");
					}
					if (node.unreadCount > 0)
					{
						buf.append (" (").append (node.unreadCount).append (")");
					}
					this.commands.addElement (new Command( buf.toString(), Command.SCREEN, index ));
					this.folderIds.addElement (node.id);
			}
		}
	}

	protected final String getFolderId (int commandId)
	{
		return (String) this.folderIds.elementAt (commandId);
	}
}
