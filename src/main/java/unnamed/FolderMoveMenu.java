/*
 * Shows a folder popup over the mail list as soon as it is built. When a command is picked, it
 * maps the command's priority to a folder id, logs the choice and moves the mail there.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

public final class FolderMoveMenu extends CommandMenu implements CommandHandler {
    private MailListItem mail;

    public FolderMoveMenu(ItemListScreen list, MailListItem mail) {
        super(list, true);

        this.mail = mail;
        list.showPopup(this.commands, 0, -1, -1, this, 5, Graphics.BOTTOM);
    }

    public void onCommand(Command command) {
        String fid = this.getFolderId(command.getPriority());

        AppUsageStats.getInstance().recordEvent(4, "SUB_FOLD_MOVE_SELECTED");

        MailList.getInstance().moveMail(this.mail, fid);
    }
}
