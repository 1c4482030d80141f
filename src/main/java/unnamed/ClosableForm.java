package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class ClosableForm extends PopupForm {

    public ClosableForm(String title, String text, ViewBase form) {
        super(title, text, form);

        backCommand = new Command(UiStrings.cancel, Command.OK, 1);
        commandHost.addCommand(backCommand);
    }

    public final void paint(Graphics g) {
        super.paint(g);
    }

    public final void commandAction(Command c, Displayable d) {
        if (c == backCommand) {
            if (content instanceof AttachmentUploadScreen) {
                ((AttachmentUploadScreen) content).finishUpload();
            }
            close();
        }
    }

    public final void setTopOffset(int topOffset) {
        this.topOffset = topOffset;
        Navigator.getInstance().repaint();
    }

    public final void setLeftOffset(int leftOffset) {
        this.leftOffset = leftOffset;
        Navigator.getInstance().repaint();
    }

    public final void close() {
        Navigator.getInstance().show(content);
        closed = true;
    }
    public Command backCommand;
    public boolean closed = false;
}
