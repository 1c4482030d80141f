/*
 * Shows a popup with three settings commands on the given screen as soon as it is built, and
 * handles the choice. onCommand records a usage event and then opens the matching screen:
 * connection opens a login form, view opens the settings form and notifications opens the
 * notification settings.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;

public final class OptionsMenu implements CommandHandler {
   private Command accountCommand;
   private Command optionsCommand;
   private Command alertCommand;

   public OptionsMenu(ItemListScreen screen) {
      this.accountCommand = new Command(ResourceStrings.connection, Command.SCREEN, 1);
      this.optionsCommand = new Command(ResourceStrings.view, Command.SCREEN, 2);
      this.alertCommand = new Command(ResourceStrings.notifications, Command.SCREEN, 3);
      Vector commands;
      (commands = new Vector(4)).addElement(this.accountCommand);
      commands.addElement(this.optionsCommand);
      commands.addElement(this.alertCommand);
      // Passing this as the handler routes the chosen command back to onCommand.
      screen.showPopup(commands, 0, -1, -1, this, 4, 32);
   }

   public final void onCommand(Command command) {
      if(command == this.optionsCommand) {
         AppUsageStats.getInstance().recordEvent(4, "SUB_OPTIONS_SELECTED");
         // The new screen is not stored here; constructing it is the only step taken.
         new SettingsForm();
      } else if(command == this.alertCommand) {
         AppUsageStats.getInstance().recordEvent(4, "SUB_ALERT_SELECTED");
         new NotificationSettingsScreen();
      } else if(command == this.accountCommand) {
         AppUsageStats.getInstance().recordEvent(4, "SUB_ACCOUNT_SELECTED");
         new LoginForm(false);
      }
   }
}
