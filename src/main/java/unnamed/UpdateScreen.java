/*
 * Shows an update offer as an overlay on the canvas: a centered logo row and a centered text row
 * with the new-version notice, the user's version, the new version and any non-blank changelog.
 * The force flag picks the command pair, download and exit or yes and no. commandAction opens the
 * stored url for either accept command, ends the MIDlet on exit, and removes the overlay on no.
 * The two rows are built once in the constructor and handed to the list by index.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import midlet.YaOnline;

/**
 * Component offering an application update.
 *
 */
public final class UpdateScreen extends ItemListScreen implements CommandListener {
    /** Rendered items. */
    private Vector items = new Vector();

    /**
     * The pair used when the update is optional: yes opens the url, no just closes this screen.
     */
    private Command cmdUpdate = new Command(ResourceStrings.yes, Command.OK, 1);
    private Command cmdClose = new Command(ResourceStrings.no, Command.BACK, 100);

    /**
     * The pair used when the update is forced: ok opens the url, exit ends the application.
     */
    private Command cmdDownload = new Command(ResourceStrings.ok, Command.OK, 1);
    private Command cmdExit = new Command(ResourceStrings.exit, Command.OK, 100);

    private String url;

    /** Creates update screen component. */
    UpdateScreen(String curVersion, String version, String changelog, String url, boolean force) {
        this.url = url;

        // Installed as the canvas overlay first, so it draws over the current screen until
        // clearOverlay is called on close.
        GameCanvas.getInstance().setOverlay(this);

        this.setWrapAround(false);

        items = new Vector();

        setHeaderItem(new ListRow(3, new Integer(19), ResourceStrings.update));

        // A forced update gets download and exit instead of yes and no, so it has no command that
        // returns to the application.
        if(force) {
            this.addMenuCommand(cmdDownload);
            this.addMenuCommand(cmdExit);
        } else {
            this.addMenuCommand(cmdUpdate);
            this.addMenuCommand(cmdClose);
        }

        TextFlow logoFlow = new TextFlow(new Icon("/aboutpic.png", 1, 1));
        logoFlow.addTag(0);
        TextItem logo = new TextItem(null, "", false, getContentWidth());
        logo.addItem(logoFlow);
        logo.centered = true;

        StringBuffer sb = new StringBuffer(ResourceStrings.newVersionAvailable).append("\n");
        // The second line differs by mode: forced updates state the update is required, optional
        // ones ask the question.
        if(force)
            sb.append(ResourceStrings.updateRequiredMessage).append("\n");
        else
            sb.append(ResourceStrings.updateQuestion).append("\n");

        sb.append(ResourceStrings.yourVersion).append(" ").append(curVersion).append("\n");
        sb.append(ResourceStrings.newVersion).append(" ").append(version).append("\n");

        // A null, empty or whitespace-only changelog adds no line at all.
        if(changelog != null && !changelog.trim().equals(""))
            sb.append(changelog).append("\n");

        TextItem about = new TextItem(null, sb.toString(), false, getContentWidth());
        about.centered = true;

        items.addElement(logo);
        items.addElement(about);

        this.setMenuListener(this);
    }

    public void commandAction(Command c, Displayable d) {
        if(c == cmdDownload || c == cmdUpdate) {
            DeviceUtil.openUrl(url, true);
        } else if(c == cmdExit) {
            YaOnline.instance.notifyDestroyed();
        } else if(c == cmdClose) {
            GameCanvas.getInstance().clearOverlay();
        }
    }

    protected int getItemCount() {
        return items.size();
    }

    protected Pane getItem(int index) {
        return (Pane)items.elementAt(index);
    }

    /**
     * Fills the whole area with whatever color g currently holds.
     */
    public void paintBackground(Graphics g, int w, int h) {
        g.fillRect(0, 0, w, h);
    }

    public void paintContent(Graphics g) {
        ItemListScreen.showToast(null);
        super.paintContent(g);
    }
}
