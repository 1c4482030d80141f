/*
 * Lays out and draws a list row made of one icon tile followed by a text label. The constructor
 * fixes the row height and the vertical offsets of icon and text from the tile size and the small
 * plain font. paint draws the frame picked by getIconId, then the toString label clipped to the
 * area right of the icon. getFont follows getStyle, so setStyle or an overriding getStyle switches
 * between small plain and small bold, and getWidth measures with that font.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Abstract list item.
 */
public abstract class IconLabelItem implements Pane {
    public Icon icon;
    public int style = Font.STYLE_PLAIN;
    public int rowHeight;
    public int textX;
    public int textY;
    public int iconY;
    
    /**
     * Toggles the item; does nothing by default.
     */
    public void activate() {
    }
    
    /**
     * Indicates the width of the item.
     */
    public int getWidth() {
        // Width is label width plus the icon column plus 4; any exception while measuring gives 0.
        try {
            return this.getFont().stringWidth(this.toString()) + textX + 4;
        } catch (Exception e) {
            return 0;
        }
    }
    
    /**
     * Indicates the icon index.
     */
    public abstract int getIconId();
    public IconLabelItem(Icon resource) {
        int iconHeight = 0;
        icon = resource;
        int baseline = FontCache.getSmallPlainFont().getHeight();
        
        if (resource != null) {
            iconHeight = resource.tileHeight;
            textX = resource.tileWidth;
        }
        
        // Row height is the larger of tile and font height, and the smaller one is centred: a
        // 16-pixel tile with a 12-pixel font gives rowHeight 16, iconY 0, textY 2.
        rowHeight = (iconHeight > baseline) ? iconHeight : baseline;
        iconY = (rowHeight - iconHeight) / 2;
        textY = (rowHeight - baseline) / 2;
    }
    
    public int getHeight() {
        return rowHeight;
    }
    
    /**
     * Indicates the background color.
     */
    public final int getBackgroundColor() {
        // 0xFFFFFF, white in RGB.
        return 16777215;
    }
    
    public int compareTo(IconLabelItem key) {
        return 0;
    }
    
    /**
     * Draws the icon and the label.
     */
    public void paint(Graphics g, int alpha, boolean selected) {
        String label = this.toString();
        
        g.setFont(this.getFont());
        
        if (icon != null) {
            icon.drawFrame(g, this.getIconId(), 0, iconY);
        }
        
        // The label starts 2 pixels past the icon; alpha shifts it left inside this clip, so long
        // labels can scroll without covering the icon.
        g.clipRect(2 + textX, 0, g.getClipWidth(), rowHeight);
        g.drawString(label, 2 + textX - alpha, textY, Graphics.LEFT
                | Graphics.TOP);
    }
    
    public final void setStyle(boolean bold) {
        style = bold ? Font.STYLE_BOLD : Font.STYLE_PLAIN;
    }
    
    public int getStyle() {
        return style;
    }
    
    public Font getFont() {
        // Any style other than plain, not only bold, selects the bold font.
        if (this.getStyle() == Font.STYLE_PLAIN) {
            return FontCache.getSmallPlainFont();
        }
        
        return FontCache.getSmallBoldFont();
    }
}
