/*
 * Lazily created shared icon sheet loaded from "/tabicons.png"; drawTile passes a tile index and
 * position on to the base class frame drawing.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class TabIconSheet extends Icon {
  private static TabIconSheet instance;

  public static synchronized TabIconSheet getInstance() {
    if (TabIconSheet.instance == null) {
      TabIconSheet.instance = new TabIconSheet();
    }

    return TabIconSheet.instance;
  }

  private TabIconSheet() {
    super("/tabicons.png", 3, 3);
  }

  public final void drawTile(Graphics graphics, int index, int x, int y) {
    super.drawFrame(graphics, index, x, y);
  }
}
