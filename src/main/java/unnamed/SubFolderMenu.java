package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * Pop-up list of the mail folders; choosing one opens it in the mail list. From the key shortcut
 * the list hangs under the tab bar, from the menu it opens beside the menu like the move pop-up.
 */
public final class SubFolderMenu extends CommandMenu implements CommandHandler {

    public SubFolderMenu(ItemListScreen list, boolean useTabAnchor) {
        super(list, false);
        if (useTabAnchor) {
            list.showPopup(this.commands, 0, 4, TabBar.getInstance().getPanelHeight(), this, 3, Graphics.TOP);
        } else {
            list.showPopup(this.commands, 0, -1, -1, this, 5, Graphics.BOTTOM);
        }
    }

    public void onCommand(Command command) {
        String id = getFolderId(command.getPriority());
        // Opening a folder clears its new-mail star.
        AccountInfo.getInstance().markRead(id);
        MailList.getInstance().setFolder(id);
    }
}
