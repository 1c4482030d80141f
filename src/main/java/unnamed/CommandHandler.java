package unnamed;

import javax.microedition.lcdui.Command;

/**
 * Common command handling interface used for processing
 * commands selected from popup menu.
 *
 */
public interface CommandHandler {
    /**
     * Handles command.
     *
     * @param c user selected command
     */
    void onCommand(Command c);
}
