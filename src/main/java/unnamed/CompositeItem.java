/*
 * Base for a pane that stacks TextFlow lines vertically and paints them into a Graphics clip.
 * recalcHeight and paint walk items the same way, and singleMode limits both to the first flow.
 * Subclasses supply the colors and activation.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Text line with multiple stylistic items.
 */
public abstract class CompositeItem implements Pane {

    /**
     * Holds TextFlow objects; recalcHeight and paint cast each element to that type.
     */
    public Vector items;
    /**
     * -1 means not measured yet. getHeight then falls back to the medium font height.
     */
    protected int height = -1;
    public boolean centered = false;

    public abstract int getBackgroundColor();

    /**
     * Color used when painting the item.
     *
     * @return color
     */
    public abstract int getTextColor();

    public abstract void activate();

    /**
     * Height of this item.
     *
     * @return height
     */
    public final int getHeight() {
        if (height < 0) {
            height = FontCache.getMediumPlainFont().getHeight();
        }
        return height;
    }

    /**
     * Get width of this item.
     *
     * @return width
     */
    public int getWidth() {
        return 0;
    }

    protected boolean focused = false;
    protected boolean expanded;
    protected boolean singleMode;

    protected final boolean isExpanded() {
        return expanded;
    }

    /**
     * Sums the flow heights; e.g. flows of 14 and 16 give 30, or 14 in singleMode.
     */
    public void recalcHeight() {
        int total = 0;
        for (Enumeration i = items.elements(); i.hasMoreElements();) {
            TextFlow flow = (TextFlow) i.nextElement();
            total += flow.getHeight();
            if (singleMode) {
                break;
            }
        }
        height = total;
    }

    public void paint(Graphics g, int offset, boolean focused) {
        int originalX = g.getTranslateX();
        int originalY = g.getTranslateY();

        g.translate(1, 0);
        for (Enumeration i = items.elements(); i.hasMoreElements();) {
            TextFlow flow = (TextFlow) i.nextElement();
            // The first empty flow ends painting, so later flows are skipped.
            if (flow.isEmpty()) {
                break;
            }
            int flowHeight = flow.getHeight();
            {
                int flowY = g.getClipY();
                g.setColor(flow.getTextColor());
                // Draws only when the clip overlaps this flow's band from 0 to flowHeight in the
                // current translated space.
                if (flowY <= flowHeight && flowY + g.getClipHeight() > 0) {
                    if ((singleMode) && items.size() > 1) {
                        Icons.getInstance().drawFrame(g, 22, 0, 0);
                        // This 8-pixel shift after the frame is not undone here; the final restore
                        // covers it.
                        g.translate(8, 0);
                    }
                    {
                        int dx = 0;
                        if (centered) {
                            int flowWidth = flow.getWidth();
                            // Example: a clip width of 176 and a flow width of 100 give dx 38.
                            dx = (g.getClipWidth() - flowWidth) / 2;
                            g.translate(dx, 0);
                        }
                        flow.paint(g, 0, focused);
                        if (centered) {
                            g.translate(-dx, 0);
                        }
                    }
                }
                // Moves the origin to the next flow's top even when the clip test skipped drawing
                // this one.
                g.translate(0, flowHeight);
                if (singleMode) {
                    break;
                }
            }
        }

        // Undoes every translation made above so the caller's origin is left unchanged.
        g.translate(originalX - g.getTranslateX(), originalY - g.getTranslateY());
    }
}
