package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import midlet.YaOnline;


public final class AboutForm extends ItemListScreen implements CommandListener {

    public AboutForm() {
        open();

        super.setWrapAround(false);

        sections = new Vector();

        super.setHeaderItem(
                new ListRow(3, new Integer(67), ResourceStrings.about));

        // commands
        addMenuCommand(backCommand);
        addMenuCommand(websiteCommand);

        // logo
        TextFlow block;

        // Each image is wrapped in a TextFlow inside a TextItem sized to the content width, so it
        // can sit in the list like any text row.
        block = new TextFlow(new Icon("/yalogo.png",
                1, 1));
        block.addTag(0);
        TextItem logo = new TextItem(null, "", false, getContentWidth());
        logo.addItem(block);

        // picture
        block = new TextFlow(new Icon("/aboutpic.png",
                1, 1));
        block.addTag(0);

        TextItem text =
                new TextItem(null, "", false, getContentWidth());
        text.addItem(block);
        text.centered = true;

        // info
        StringBuffer info = new StringBuffer(ResourceStrings.versionPrefix);
        info.append("1.10").
                append(ResourceStrings.buildSuffix).
                append("7777").
                append("\n").
                append(ResourceStrings.fromPrefixLower).
                append("29.05.2009").
                append("\n").
                append(ResourceStrings.copyright).
                append("\n");

        TextItem lblBuild =
                new TextItem(null, info.toString(), false, getContentWidth());
        lblBuild.centered = true;

        // finalize form
        sections.addElement(logo);
        sections.addElement(text);
        sections.addElement(lblBuild);

        setMenuListener(this);
    }

    public final void commandAction(Command c, Displayable d) {
        if (c == backCommand) {
            // previousScreen is inherited state, so closing shows whatever screen was stored
            // there.
            GameCanvas.getInstance().setScreen(previousScreen);
        } else if (c == websiteCommand) {
            DeviceUtil.openUrl("", false);
        }
    }

    public final int getItemCount() {
        return sections.size();
    }

    public final Pane getItem(int index) {
        return (Pane) sections.elementAt(index);
    }

    public final void paintBackground(Graphics g, int width, int height) {
        // No setColor is called here, so the fill uses whatever color g already holds.
        g.fillRect(0, 0, width, height);
    }
    /**
     * getItem casts every element to Pane, so only Pane instances may be added.
     */
    private Vector sections;
    /**
     * In MIDP a lower priority number means more important, so the website command (2) ranks above
     * close (100).
     */
    private Command backCommand = new Command(ResourceStrings.close, Command.BACK, 100);
    private Command websiteCommand = new Command(ResourceStrings.website, Command.OK, 2);
}
