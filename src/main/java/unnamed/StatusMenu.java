/*
 * Pops up four presence choices on a given screen. When one is picked, its code is passed to
 * MainForm and logged as a usage event whose name ends in that code, such as SUB_STATUS_SELECTED_2
 * for away.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;

public final class StatusMenu
    implements CommandHandler
{

    public final void onCommand(Command cmd)
    {
        // The status code travels in the Command priority, which addStatus fills with statusCode.
        int status = cmd.getPriority();
        MainForm.getInstance().setStatus(status);
        AppUsageStats.getInstance().recordEvent(4, new StringBuffer().append("SUB_STATUS_SELECTED_").append(status).toString());
    }

    private void addStatus(int statusCode, String statusName)
    {
        items.addElement(new Command(ResourceStrings.getStatusText(statusName), Command.SCREEN, statusCode));
    }

    private Vector items;

    public StatusMenu(ItemListScreen screen, boolean useTabAnchor)
    {
        items = new Vector();
        // The codes are 0, 2, 4 and 5, not consecutive, and each is passed to setStatus unchanged.
        addStatus(0, "online");
        addStatus(2, "away");
        addStatus(4, "dnd");
        addStatus(5, "unavailable");
        // With useTabAnchor the tab bar's panel height goes to showPopup as a position argument;
        // otherwise -1 is passed there and the last two arguments differ.
        if(useTabAnchor)
        {
            int panelH = TabBar.getInstance().getPanelHeight();
            screen.showPopup(items, 0, 4, panelH, this, 3, 16);
        } else
        {
            screen.showPopup(items, 0, -1, -1, this, 4, 32);
        }
    }
}
