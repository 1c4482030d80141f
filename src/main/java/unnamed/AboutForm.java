package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import midlet.YaOnline;

public final class AboutForm extends BaseScreen implements CommandListener {

    public AboutForm() {
        initLayout();

        super.scrollable = false;

        sections = new Vector();

        super.tabBar =
                new TabBar(3, new Integer(67), UiStrings.aboutProgram);

        // commands
        addCommand(backCommand);
        addCommand(websiteCommand);

        // logo
        ImageHolder block;

        block = new ImageHolder(new TiledImage("/images/yalogo.png",
                1, 1));
        block.setAlignment(0);
        ContentView.PickerItem logo = new ContentView.PickerItem(null, "", false, getContentHolder());
        logo.addBlock(block);

        // picture
        block = new ImageHolder(new TiledImage("/images/aboutpic.png",
                1, 1));
        block.setAlignment(0);

        ContentView.PickerItem text =
                new ContentView.PickerItem(null, "", false, getContentHolder());
        text.addBlock(block);
        text.centered = true;

        // info
        StringBuffer info = new StringBuffer(UiStrings.versionPrefix);
        info.append(VersionInfo.getSpecVersion()).
                append(UiStrings.buildSuffix).
                append(VersionInfo.getBuildNumber()).
                append("\n").
                append(UiStrings.fromLower).
                append(VersionInfo.getBuildDate()).
                append("\n").
                append(UiStrings.copyright).
                append("\n");

        ContentView.PickerItem lblBuild =
                new ContentView.PickerItem(null, info.toString(), false, getContentHolder());
        lblBuild.centered = true;

        // finalize form
        sections.addElement(logo);
        sections.addElement(text);
        sections.addElement(lblBuild);

        setCommandListener(this);
    }

    public final void commandAction(Command c, Displayable d) {
        if (c == backCommand) {
            Navigator.getInstance().show(previousScreen);
        } else if (c == websiteCommand) {
            YaOnline.goToUrl("", false);
        }
    }

    public final int getItemCount() {
        return sections.size();
    }

    public final ListItem getItem(int index) {
        return (ListItem) sections.elementAt(index);
    }

    public final void paintBackground(Graphics g, int width, int height) {
        g.fillRect(0, 0, width, height);
    }
    private Vector sections;
    private Command backCommand = new Command(UiStrings.close, Command.BACK, 100);
    private Command websiteCommand = new Command(UiStrings.website, Command.OK, 2);
}
