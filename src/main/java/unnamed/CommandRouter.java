/*
 * Adds seven shared commands to a main screen's functions menu and, when one of them is chosen,
 * either opens the matching pop-up menu or folder list or acts on the application object. A single
 * lazily created instance owns the Command objects, and commandAction tells them apart by
 * identity. So a command is recognised only if it came from register on this same instance, and
 * any other command passes through every test without effect. init only makes that instance exist
 * early.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import midlet.YaOnline;

/**
 * The commands every main screen shares (status, windows, settings, help, minimise, exit). A screen
 * registers to get them in its functions menu and hands every command to commandAction first.
 */
public final class CommandRouter {
    private static CommandRouter instance;
    private final Command statusCommand = new Command(ResourceStrings.status, Command.HELP, 20);
    private final Command additionalCommand = new Command(ResourceStrings.additional, Command.HELP, 21);
    private final Command windowsCommand = new Command(ResourceStrings.windows, Command.SCREEN, 22);
    private final Command settingsCommand = new Command(ResourceStrings.settings, Command.HELP, 23);
    private final Command helpCommand = new Command(ResourceStrings.help, Command.HELP, 24);
    private final Command minimizeCommand = new Command(ResourceStrings.minimize, Command.SCREEN, 25);
    private final Command exitCommand = new Command(ResourceStrings.exit, Command.SCREEN, 26);

    public static void init() {
        getInstance();
    }

    /**
     * Synchronized so that two threads asking at once cannot build two instances whose Command
     * objects would never match each other.
     */
    public static synchronized CommandRouter getInstance() {
        if (instance == null) {
            instance = new CommandRouter();
        }
        return instance;
    }

    public final void register(ItemListScreen screen) {
        screen.addMenuCommand(statusCommand);
        screen.addMenuCommand(additionalCommand);
        screen.addMenuCommand(windowsCommand);
        screen.addMenuCommand(settingsCommand);
        screen.addMenuCommand(helpCommand);
        screen.addMenuCommand(minimizeCommand);
        screen.addMenuCommand(exitCommand);
    }

    public final void commandAction(Command command, Displayable displayable) {
        // Pop-up menus open over the screen whose command was chosen, which is the current one.
        ItemListScreen screen = (ItemListScreen) GameCanvas.getScreen();
        if (command == exitCommand) {
            YaOnline.saveAndExit();
        } else if (command == minimizeCommand) {
            YaOnline.instance.setSuspended(true);
        } else if (command == statusCommand) {
            new StatusMenu(screen, false);
        } else if (command == additionalCommand) {
            new AdditionalMenu(screen);
        } else if (command == windowsCommand) {
            new FolderListScreen();
        } else if (command == settingsCommand) {
            new OptionsMenu(screen);
        } else if (command == helpCommand) {
            new HelpMenu(screen);
        }
    }
}
