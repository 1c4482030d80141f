/*
 * A list row drawn as a single image, whose size sets the row's width and height. Its label is
 * offered as hint text, and both of its colours are fixed at 0.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageListItem implements HintProvider, Pane {
  private Image image;
  private String label;
  private boolean selected;

  public ImageListItem(Image image, String label) {
    super();
    this.image = image;
    this.label = label;
  }

  public final void paint(Graphics graphics, int x, boolean highlighted) {
    graphics.drawImage(this.image, x, 0, Graphics.TOP | Graphics.LEFT);
    if (highlighted) {
      int color = graphics.getColor();
      graphics.setColor(0xFF0000);
      // When highlighted, a red block covers the image's top-left quarter: a 20x16 image gets a
      // 10x8 block. The previous drawing colour is restored afterwards.
      graphics.fillRect(x, 0, this.getWidth() / 2, this.image.getHeight() / 2);
      graphics.setColor(color);
    }

  }

  public final int getTextColor() {
    return 0;
  }

  public final int getBackgroundColor() {
    return 0;
  }

  public final String getHintText() {
    return this.label;
  }

  public final int getHeight() {
    return this.image.getHeight();
  }

  public final int getWidth() {
    return this.image.getWidth();
  }

  public final void activate() {
    this.selected = !this.selected;
  }
}
