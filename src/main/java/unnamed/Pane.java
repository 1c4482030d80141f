package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A paintable block that reports its own size and position.
 */
public interface Pane {
    int getHeight2();

    int getWidth2();

    void paint(Graphics g, int y, boolean f);

    void show();

    int getX();
    int getY();
}
