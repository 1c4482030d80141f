/*
 * Builds a fixed about screen from three display items kept in a Vector: a logo image, a centred
 * picture and centred version text. The base list screen reads the rows through getItemCount and
 * getItem, draws the header row, and passes menu commands to commandAction. That method either
 * returns to the stored previous screen or asks the device to open a web address.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * About screen with a logo, a picture and version text. Close returns to the previous screen, and
 * the website command opens the portal.
 */
public final class AboutScreen
    extends ItemListScreen
    implements CommandListener
{
    private Vector items = new Vector();

    private Command backCommand = new Command(ResourceStrings.close, Command.BACK, 100);

    private Command websiteCommand = new Command(ResourceStrings.website, Command.OK, 2);

    public AboutScreen()
    {
        super.open();
        super.setWrapAround(false);

        items = new Vector();

        super.setHeaderItem(new ListRow(3, new Integer(67), ResourceStrings.about));

        super.addMenuCommand(backCommand);
        super.addMenuCommand(websiteCommand);

        TextFlow logoFlow = new TextFlow(new Icon("/yalogo.png", 1, 1));
        logoFlow.addTag(0);

        TextItem logoItem = new TextItem(null, "", false, getContentWidth());
        logoItem.addItem(logoFlow);

        TextFlow aboutFlow = new TextFlow(new Icon("/aboutpic.png", 1, 1));
        aboutFlow.addTag(0);

        TextItem aboutTextItem = new TextItem(null, "", false, getContentWidth());
        aboutTextItem.addItem(aboutFlow);
        aboutTextItem.centered = true;

        StringBuffer text = new StringBuffer(ResourceStrings.versionPrefix);

        text.append("1.10").append(ResourceStrings.buildSuffix).append("7777").append("\n")
            .append(ResourceStrings.fromPrefixLower).append("29.05.2009").append("\n")
            .append(ResourceStrings.copyright).append("\n");

        TextItem textItem = new TextItem(null, text.toString(), false, getContentWidth());
        textItem.centered = true;

        // Display order follows insertion order, and getItem indexes into this list.
        items.addElement(logoItem);
        items.addElement(aboutTextItem);
        items.addElement(textItem);

        super.setMenuListener(this);
    }

    public final void commandAction(Command c, Displayable d)
    {
        if (c == backCommand) {
            // previousScreen is inherited from the base screen, and this screen keeps no other
            // navigation state.
            GameCanvas.getInstance().setScreen(previousScreen);
        }
        else if (c == websiteCommand) {
            DeviceUtil.openUrl("http://m.portal.example", false);
        }
    }

    protected final int getItemCount()
    {
        return items.size();
    }

    protected final Pane getItem(int index)
    {
        // Valid indexes are 0 to 2, one for each added item. elementAt throws outside that range.
        return (Pane) items.elementAt(index);
    }

    public final void paintBackground(Graphics g, int width, int height)
    {
        // Fills with whatever colour g currently holds. No colour is set here.
        g.fillRect(0, 0, width, height);
    }
}
