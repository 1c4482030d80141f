package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class CollapsibleItem extends CompositeItem
    implements ToggleListener
{

    public final int getTextColor()
    {
        return 0;
    }

    public final int getBackgroundColor()
    {
        return 0xffffff;
    }

    /**
     * Toggles collapsed only for expandable items. A non-expandable item keeps its state and is
     * not rebuilt.
     */
    public final void activate()
    {
        if(collapsed)
        {
            if(expandable)
            {
                collapsed = false;
                rebuildChildren();
            }
        } else
        if(expandable)
        {
            collapsed = true;
            rebuildChildren();
        }
    }

    /**
     * Rebuilds the child list from scratch. The body text is laid out only while collapsed is
     * false, and the header is inserted at index 0 afterwards so it always comes first.
     */
    private void rebuildChildren()
    {
        super.items = new Vector();
        SmileParser parser = SmileParser.getInstance();
        // The parser is a shared singleton, so maxWidth must be set before layoutText runs.
        parser.maxWidth = maxWidth;
        TextFlow header = new TextFlow(Icons.getInstance());
        header.addBoldToggle();
        if(expandable)
            header.addTag(collapsed ? 36 : 35);
        header.addElement(label);
        if(!collapsed)
        {
            StringBuffer prefixed = new StringBuffer();
            prefixed.append((char)4);
            prefixed.append(ColorUtil.toHex6(0));
            prefixed.append(target);
            SmileParser.getInstance().layoutText(prefixed.toString(), 0xa00000, false, true, false, super.items, this, null);
        }
        super.items.insertElementAt(header, 0);
        recalcHeight();
    }

    public final void paint(Graphics g, int scrollX, boolean highlighted)
    {
        // While collapsed only the header line is drawn here. Otherwise painting is left to the
        // composite children.
        if(collapsed)
        {
            Icon icon = Icons.getInstance();
            int iconWidth = expandable ? icon.tileWidth : 0;
            Font font = FontCache.getFont(true, false);
            g.setFont(font);
            if(expandable && icon != null)
            {
                int arrowX = 2;
                int arrowY = (getHeight() - icon.tileHeight) / 2;
                icon.drawFrame(g, 36, arrowX, arrowY);
            }
            // Text is clipped to the right of the icon plus a 4-pixel gap, and scrollX shifts it
            // left inside that clip.
            g.clipRect(iconWidth + 4, 0, g.getClipWidth(), getHeight());
            int textX = (iconWidth + 4) - scrollX;
            int textY = (getHeight() - font.getHeight()) / 2;
            g.drawString(label, textX, textY, Graphics.LEFT | Graphics.TOP);
        } else
        {
            super.paint(g, scrollX, highlighted);
        }
    }

    /**
     * Always counts the icon width, even for non-expandable items. Any exception yields a width of
     * 0.
     */
    public final int getWidth()
    {
        try
        {
            Font font = FontCache.getFont(true, false);
            Icon icon = Icons.getInstance();
            return font.stringWidth(label) + icon.tileWidth + 4;
        }
        catch(Exception e)
        {
            return 0;
        }
    }

    public final void onChanged(boolean gained)
    {
        recalcHeight();
    }

    private String label;
    private String target;
    private int maxWidth;
    private boolean collapsed;
    private boolean expandable;

    public CollapsibleItem(String label, String target, int maxWidth, boolean expandable)
    {
        this.label = label;
        this.target = target;
        this.maxWidth = maxWidth;
        // Starts with collapsed true, so the first build holds only the header.
        collapsed = true;
        this.expandable = expandable;
        rebuildChildren();
    }
}
