/*
 * Builds and answers the pop-up menu for one mail item. The constructor offers mark read or mark
 * unread according to the mail's unread flag, and adds a spam entry depending on the folder kind.
 * It then shows the list on the given screen with this object as the handler. onCommand logs the
 * choice under event 4 and applies it through MailList.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

public final class SubscriptionMenuListener implements CommandHandler {
  private Command markReadCommand;
  private Command markUnreadCommand;
  private Command markSpamCommand;
  private Command markNotSpamCommand;
  private MailListItem mail;

  public SubscriptionMenuListener(ItemListScreen screen, MailListItem mail) {
    super();
    this.markReadCommand = new Command(ResourceStrings.markRead, Command.SCREEN, 1);
    this.markUnreadCommand = new Command(ResourceStrings.markUnread, Command.SCREEN, 2);
    this.markSpamCommand = new Command(ResourceStrings.markAsSpam, Command.SCREEN, 3);
    this.markNotSpamCommand = new Command(ResourceStrings.markAsNotSpam, Command.SCREEN, 4);
    this.mail = mail;
    int folderKind = AccountInfo.getInstance().getFolderKind();
    // A capacity of 2 fits the most entries added here: one read toggle and at most one spam
    // entry.
    Vector commands = new Vector(2);
    if (this.mail.unread) {
      commands.addElement(this.markReadCommand);
    }
    else {
      commands.addElement(this.markUnreadCommand);
    }

    // Folder kind 1 adds mark-as-spam and kind 2 adds mark-as-not-spam. Any other kind leaves
    // a single entry.
    if(folderKind == 1) {
      commands.addElement(this.markSpamCommand);
    }
    else if (folderKind == 2) {
      commands.addElement(this.markNotSpamCommand);
    }

    // Shown with the first entry selected, in menu state 5 and anchored to the bottom.
    screen.showPopup(commands, 0, -1, -1, this, 5, Graphics.BOTTOM);
  }

  public final void onCommand(Command command) {
    if (command == this.markReadCommand) {
      AppUsageStats.getInstance().recordEvent(4, "SUB_MARK_READ");
      MailList.getInstance().markRead(this.mail);
    }
    else if(command == this.markUnreadCommand) {
      AppUsageStats.getInstance().recordEvent(4, "SUB_MARK_UNREAD");
      MailList.getInstance().markUnread(this.mail);
    }
    else if(command == this.markSpamCommand) {
      AppUsageStats.getInstance().recordEvent(4, "SUB_MARK_SPAM");
      // Both spam choices end in the same confirmSpam call and differ only in the event they
      // log.
      MailList.getInstance().confirmSpam();
    }
    else {
      // Commands other than the four built here are ignored.
      if (command != this.markNotSpamCommand) {
        return;
      }

      AppUsageStats.getInstance().recordEvent(4, "SUB_MARK_NOTSPAM");
      MailList.getInstance().confirmSpam();
    }
  }
}
