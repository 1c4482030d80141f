/*
 * Offers help, statistics and about entries as a popup on a parent list screen and opens the
 * matching screen when one is chosen, logging each choice through AppUsageStats first. The
 * no-argument constructor only creates the commands; the other one also shows the popup with this
 * object as handler.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;

public final class HelpMenu
    implements CommandHandler
{
    private Command helpCommand;

    private Command statCommand;

    private Command aboutCommand;

    public HelpMenu()
    {
        helpCommand = new Command(ResourceStrings.assistance, Command.SCREEN, 1);
        statCommand = new Command(ResourceStrings.statistics, Command.SCREEN, 2);
        aboutCommand = new Command(ResourceStrings.about, Command.SCREEN, 3);
    }

    public HelpMenu(ItemListScreen parent)
    {
        this();

        Vector commands = new Vector(3);
        commands.addElement(helpCommand);
        commands.addElement(statCommand);
        commands.addElement(aboutCommand);

        parent.showPopup(commands, 0, -1, -1, this, 4, 32);
    }

    public final void onCommand(Command cmd)
    {
        // Commands are matched by identity, so only the instances created by this object are
        // recognised.
        if (cmd == helpCommand) {
            AppUsageStats.getInstance().recordEvent(4, "SUB_HELP_SELECTED");
            new HelpScreen();
        }
        else if (cmd == statCommand) {
            AppUsageStats.getInstance().recordEvent(4, "SUB_STAT_SELECTED");
            new DetailsScreen();
        }
        else if (cmd == aboutCommand) {
            AppUsageStats.getInstance().recordEvent(4, "SUB_ABOUT_SELECTED");
            new AboutScreen();
        }
    }
}
