/*
 * A dialog with one cancel command that returns to its parent screen and sets navigatedBack so
 * callers can tell the user left. setTotal and setProgress store the progress bounds and repaint.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

public final class BackCommandScreen extends DialogScreen {
    private Command backCommand = new Command(ResourceStrings.cancel, Command.OK, 1);
    public boolean navigatedBack = false;

    public BackCommandScreen(String title, String message, InputListener parent) {
        super(title, message, parent);
        super.buttonBar.addCommand(backCommand);
    }

    public final void commandAction(Command cmd, Displayable d) {
        if (cmd == backCommand) {
            // When the parent is an AttachSender, its download is reset before the return.
            if (super.parentScreen instanceof AttachSender) {
                ((AttachSender) super.parentScreen).resetDownload();
            }
            goBack();
        }
    }

    public final void setTotal(int total) {
        super.progressMax = total;
        GameCanvas.getInstance().repaint();
    }

    public final void setProgress(int progress) {
        super.progress = progress;
        GameCanvas.getInstance().repaint();
    }

    public final void goBack() {
        GameCanvas.getInstance().setScreen(super.parentScreen);
        navigatedBack = true;
    }
}
