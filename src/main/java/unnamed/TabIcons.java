/*
 * Lazily creates one shared tile sheet from /images/tabicons.png under a synchronized getter;
 * drawTile passes straight through to TiledImage.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class TabIcons extends TiledImage {
    private static TabIcons instance;

    public static synchronized TabIcons getInstance() {
        if (instance == null) {
            instance = new TabIcons();
        }
        return instance;
    }

    private TabIcons() {
        super("/images/tabicons.png", 3, 3);
    }

    public final void drawTile(Graphics g, int index, int x, int y) {
        super.drawTile(g, index, x, y);
    }

}
