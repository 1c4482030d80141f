package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * List screen of messages: row i is a MessageItem for getMessage(i), made when the row is first
 * needed and kept in items. The shared commands go to CommandRouter first.
 */
public abstract class TextListScreen extends ItemListScreen implements CommandListener {
    /** The rows made so far, one MessageItem per message index. */
    public Vector items = new Vector();

    public abstract int getMessageCount();

    public abstract Message getMessage(int i);

    /** Fire on a message; called before the message is opened or closed. */
    protected void onFire() {
    }

    public TextListScreen() {
        CommandRouter.getInstance().register(this);
    }

    protected int getItemCount() {
        return getMessageCount();
    }

    protected Pane getItem(int i) {
        Message message = getMessage(i);
        while (items.size() <= i) {
            items.addElement(null);
        }
        MessageItem item = (MessageItem) items.elementAt(i);
        if (item == null || item.message != message) {
            item = new MessageItem(message, this, false);
            items.setElementAt(item, i);
        }
        return item;
    }

    /**
     * Shows the messages added since the last call. A screen that is not on screen is left as it
     * is: laying out its rows would fetch its messages (a chat marks itself read then).
     */
    public void show() {
        if (GameCanvas.getScreen() != this) return;
        layoutItems();
        repaintScreen();
    }

    /** Drops the rows and moves to the top. */
    public void clear() {
        items = new Vector();
        cursor = 0;
        scrollY = 0;
    }

    public void selectItem() {
        onFire();
        super.selectItem();
    }

    public void commandAction(Command command, Displayable d) {
        CommandRouter.getInstance().commandAction(command, d);
    }
}
