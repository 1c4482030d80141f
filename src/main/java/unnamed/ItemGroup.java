/*
 * Stacks ImageHolder blocks from items vertically, caching the summed height and painting each
 * block below the previous one. computeHeight must be rerun after items or collapsed change,
 * because getItemHeight only recomputes when the cache is negative. Painting can center blocks
 * and, when collapsed with several blocks, draws a marker tile before the first.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * list item that stacks its blocks vertically;
 * when collapsed only the first block is shown
 */
public abstract class ItemGroup implements ListItem {

    /**
     * Sums block heights, or takes only the first when collapsed, e.g. heights 12, 20 and 8 give
     * 40 expanded and 12 collapsed; an empty list gives 0.
     */
    public void computeHeight() {
        cachedHeight = 0;

        Enumeration enumeration = items.elements();

        while (enumeration.hasMoreElements()) {
            ImageHolder item =
                    (ImageHolder) enumeration.nextElement();

            cachedHeight += item.getItemHeight();

            if (collapsed) {
                break;
            }
        }
    }

    public final int getItemHeight() {
        // Until computeHeight runs, cachedHeight is -1, so one medium-font line height is stored
        // and returned.
        if (cachedHeight < 0) {
            cachedHeight = FontCache.getMediumPlain().getHeight();
        }
        return cachedHeight;
    }

    public int getContentWidth() {
        int clipWidth = 0;
        return clipWidth;
    }

    public void paint(Graphics g, int color, boolean pointerMode) {
        int xOrig = g.getTranslateX();
        int yOrig = g.getTranslateY();

        // The one-pixel shift and every later translate are undone by the absolute restore at the
        // end.
        g.translate(1, 0);

        Enumeration enumeration = items.elements();

        while (enumeration.hasMoreElements()) {
            ImageHolder item =
                    (ImageHolder) enumeration.nextElement();

            // An empty block ends painting, so blocks after it are never drawn.
            if (item.isEmpty()) {
                break;
            }

            int height = item.getItemHeight();
            int top = g.getClipY();
            int itemColor = item.color;

            g.setColor(itemColor);

            // The clip is relative to the current block origin, so blocks outside it are skipped
            // but still advance the origin.
            if (top <= height
                    && top + g.getClipHeight() > 0) {
                if (collapsed && items.size() > 1) {
                    ThemeManager.getInstance().drawTile(g, 22, 0, 0);
                    // This 8-pixel shift isn't reversed here, but a collapsed group breaks after
                    // its first block.
                    g.translate(8, 0);
                }

                int translate = 0;
                if (centered) {
                    int holderWidth = item.getContentWidth();
                    // Centering example: clip width 120 and block width 80 give a 20-pixel shift,
                    // which is reversed after painting.
                    translate = ((g.getClipWidth() - holderWidth) / 2);
                    g.translate(translate, 0);
                }

                item.paint(g, 0, pointerMode);
                if (centered) {
                    g.translate(-translate, 0);
                }
            }

            g.translate(0, height);

            if (collapsed) {
                break;
            }
        }

        g.translate(xOrig - g.getTranslateX(), yOrig - g.getTranslateY());
    }

    public abstract int getBackgroundColor();
    public abstract int getPaddingLeft();
    public boolean hidden = false;
    public Vector items;
    public boolean collapsed, focused, centered = false;
    /**
     * -1 marks a height that has not been computed yet.
     */
    public int cachedHeight = -1;
}
