package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A paintable block that reports its own size and colours.
 */
public interface Pane {
    int getHeight();

    int getWidth();

    void paint(Graphics g, int offsetX, boolean selected);

    void activate();

    /** Row background colour. */
    int getBackgroundColor();

    /** Text colour. */
    int getTextColor();
}
