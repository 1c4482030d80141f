package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

/**
 * The map a map link opens (DeviceUtil.openUrl): shown as an overlay over the current screen and
 * filled by ImageFormLoader with the caption and the map image. Back closes the overlay.
 */
public final class MapScreen extends Menu {
    private static MapScreen instance;

    public static synchronized MapScreen getInstance() {
        if (instance == null) {
            instance = new MapScreen();
        }
        return instance;
    }

    private MapScreen() {
        super(ResourceStrings.map);
    }

    public void commandAction(Command command, Displayable displayable) {
        if (command == this.backCommand) {
            GameCanvas.getInstance().clearOverlay();
        }
    }
}
