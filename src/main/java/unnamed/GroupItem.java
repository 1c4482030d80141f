/*
 * List row for one contact category that collects matching entries and draws its title followed by
 * a dotted line. addItem updates the counters and filters entries into results, and compare orders
 * categories. activate toggles a compact flag that switches the icon frame.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Одна категория.
 */
public final class GroupItem extends ListItem implements ObjectComparator {

    String title;
    public int type;
    public boolean enabled = true;
    int total;
    int online;

    /**
     * getIconFrame returns 35 normally and 36 when compact. activate toggles between the two.
     */
    private int normalIconFrame = 35;
    /**
     * Must be set before addItem, which appends to it without a null check.
     */
    public Vector results;
    public int onlineCount;
    int addCount;
    public int totalSize = 0;
    protected boolean compact;

    public GroupItem(String title) {
        super(Icons.getInstance());
        this.title = title;
    }

    public int getTextColor() {
        return 128;
    }

    public int getIconFrame() {
        return compact ? 36 : normalIconFrame;
    }

    public String toString() {
        return title + " (" + online + '/' + total + ')';
    }

    public void activate() {
        compact = !compact;
    }

    public final void addItem(BaseEntry item, String filterValue) {
        this.addCount += 1;

        // Items with status below 5 count toward onlineCount.
        boolean available = item.status < 5;

        if (available) {
            onlineCount++;
        }
        totalSize += item.getUnreadCount();
        // An entry is shown when it is available, when offline entries are shown, when it has
        // unread items, or always in categories of type 5 or 6.
        boolean selected = (available || AppSettings.getInstance().showOffline || item.getUnreadCount() > 0 || type == 5
                || type == 6);

        // A filter replaces that decision entirely; without one, matches is still called with null
        // and its result is ignored.
        if (filterValue != null) {
            selected = item.matches(filterValue);
        } else {
            item.matches(null);
        }
        if (selected) {
            results.addElement(item);
        }
    }

    /**
     * Sorts categories of type 5 last, the rest by title.
     */
    public int compare(Object o2) {
        final int type2 = ((GroupItem) o2).type;
        // A type 5 category compares after anything, including another type 5.
        if (type == 5) {
            return 1;
        }
        if (type2 == 5) {
            return -1;
        }
        return title.toLowerCase().compareTo(((GroupItem) o2).title.toLowerCase());
    }

    public void paint(Graphics g, int offset, boolean focused) {
        g.setColor(0);
        super.paint(g, offset, focused);
        final int roasterXend = getWidth() + 5;
        int x = g.getClipWidth();
        g.setColor(0x9E9E9E);
        int y = g.getClipHeight() / 2 - 1;
        // Dots run leftwards from the clip's right edge every 5 pixels; e.g. a clip width of 176
        // and a width of 60 stop at 65, giving dots from 176 down to 66.
        for (; x > roasterXend; x -= 5) {
            g.drawRect(x, y, 1, 1);
        }
    }

    public final Font getFont() {
        return FontCache.getSmallBoldFont();
    }

}
