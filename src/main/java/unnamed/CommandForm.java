package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

/**
 * Message dialog with either a yes/no pair or a single close command.
 */
public final class CommandForm extends DialogScreen {
   private Command defaultCommand;
   private Command confirmCommand;
   private Command dismissCommand;

   /**
    * A non-null listener adds yes and no; a null listener adds only close. This guards the
    * onConfirmed call below.
    */
   public CommandForm(String title, String message, InputListener returnTo, Updatable listener) {
      super(title, message, returnTo);
      this.defaultCommand = new Command(ResourceStrings.close, Command.OK, 1);
      this.confirmCommand = new Command(ResourceStrings.yes, Command.OK, 1);
      this.dismissCommand = new Command(ResourceStrings.no, Command.BACK, 100);
      this.listener = listener;
      if(this.listener != null) {
         this.buttonBar.addCommand(this.confirmCommand);
         this.buttonBar.addCommand(this.dismissCommand);
      } else {
         this.buttonBar.addCommand(this.defaultCommand);
      }

   }

   public final void commandAction(Command command, Displayable displayable) {
      // The parent screen comes back for every command, before the listener is told.
      GameCanvas.getInstance().setScreen(this.parentScreen);
      if(command == this.confirmCommand) {
         this.listener.onConfirmed();
      }

      this.progressMax = 0;
   }
}
