/*
 * Base row for the scrollable lists. The constructor sizes the row to the taller of the icon tile
 * and the small font and centres both vertically. paint draws the icon frame chosen by the
 * subclass, then the text shifted left by offsetX inside a clip that starts after the icon.
 * Subclasses supply the frame, the text color and the label through toString.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public abstract class ListItem implements Pane {
    public int rowHeight;
    public int iconOffset;
    public int textOffset;
    public int indent;
    public Icon icon;
    private int fontStyle = Font.STYLE_PLAIN;

    protected abstract int getIconFrame();

    public abstract int getTextColor();

    public int getFontStyle() {
        return fontStyle;
    }

    public Font getFont() {
        return getFontStyle() == Font.STYLE_PLAIN ? FontCache.getSmallPlainFont() : FontCache.getSmallBoldFont();
    }

    public void paint(Graphics g, int offsetX, boolean selected) {
        String text = toString();
        g.setFont(getFont());
        if (icon != null) {
            icon.drawFrame(g, getIconFrame(), 0, iconOffset);
        }
        // The clip is intersected with the current one, so scrolled text cannot draw over the icon
        // column.
        g.clipRect(2 + indent, 0, g.getClipWidth(), rowHeight);
        g.drawString(text, 2 + indent - offsetX, textOffset, Graphics.TOP | Graphics.LEFT);
    }

    public final int getBackgroundColor() {
        return 0xFFFFFF;
    }

    public void activate() {}

    public final void setBold(boolean bold) {
        fontStyle = bold ? Font.STYLE_BOLD : Font.STYLE_PLAIN;
    }

    public int getWidth() {
        try {
            // Text width plus the indent and 2 px on each side; any exception, such as from a null
            // label, gives 0.
            return getFont().stringWidth(toString()) + indent + 4;
        } catch (Exception e) {
            return 0;
        }
    }

    public int getHeight() {
        return rowHeight;
    }

    public ListItem(Icon icon) {
        this.icon = icon;
        int fh = FontCache.getSmallPlainFont().getHeight();
        int ih = 0;
        if (icon != null) {
            ih = icon.tileHeight;
            indent = icon.tileWidth;
        }
        // A 16 px icon and a 12 px font give rowHeight 16, iconOffset 0 and textOffset 2; with no
        // icon the indent stays 0.
        rowHeight = ih > fh ? ih : fh;
        iconOffset = (rowHeight - ih) / 2;
        textOffset = (rowHeight - fh) / 2;
    }
}
