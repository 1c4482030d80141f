package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * A message box with one cancel command that returns to the parent screen. If the parent is an
 * upload screen, it first calls finishDownload. setTotal and setProgress store inherited counters
 * and repaint.
 */
public final class ClosableForm extends MessageBox {

    public ClosableForm(String title, String text, InputListener form) {
        super(title, text, form);

        backCommand = new Command(ResourceStrings.cancel, Command.OK, 1);
        menu.addCommand(backCommand);
    }

    public final void paintContent(Graphics g) {
        super.paintContent(g);
    }

    public final void commandAction(Command c, Displayable d) {
        if (c == backCommand) {
            if (parent instanceof AttachmentUploadScreen) {
                ((AttachmentUploadScreen) parent).finishDownload();
            }
            close();
        }
    }

    public final void setTotal(int total) {
        // Both setters repaint the whole canvas right away, so the drawn progress follows each
        // update.
        this.total = total;
        GameCanvas.getInstance().repaint();
    }

    public final void setProgress(int progress) {
        this.progress = progress;
        GameCanvas.getInstance().repaint();
    }

    public final void close() {
        GameCanvas.getInstance().setScreen(parent);
        // Callers can read closed to learn that the form was dismissed.
        closed = true;
    }
    public Command backCommand;
    public boolean closed = false;
}
