/*
 * Builds a full-width list row from two text flows, an icon-tagged title and a detail line, and
 * turns activation into page navigation of the shared MailList. The icon number passed in also
 * serves as the action selector stored in kind.
 */
package unnamed;

import java.util.Vector;

public final class CounterItem
    extends TextItem
{
    private String label;

    /**
     * Holds the same value as the icon tag; activate compares it against 70 and 71.
     */
    private int kind;

    boolean highlighted;

    boolean atTop;

    public CounterItem(int icon, String title, String detail)
    {
        super(null, null, false, DeviceUtil.getScreenWidth());

        highlighted = true;

        // The two flows added below become the item's rows in this fresh vector.
        super.items = new Vector();

        TextFlow titleFlow = new TextFlow(Icons.getInstance());
        titleFlow.addTag(icon);
        titleFlow.addBoldToggle();
        titleFlow.addElement(title);

        TextFlow detailFlow = new TextFlow();
        detailFlow.addBoldToggle();
        detailFlow.addElement(detail);

        addItem(titleFlow);
        addItem(detailFlow);

        recalcHeight();

        kind = icon;

        // toString returns "title detail", joined with a single space.
        label = new StringBuffer().append(title).append(" ").append(detail).toString();
    }

    public final int getTextColor()
    {
        return 0;
    }

    public final String toString()
    {
        return label;
    }

    public final void activate()
    {
        MailList ml;

        // The shared page counter is stepped before loadPage reads it; kinds other than 70 and 71
        // do nothing.
        switch (kind) {
        case 70: {
            ml = MailList.getInstance();
            ml.loadPage(--ml.page);
            break;
        }
        case 71: {
            ml = MailList.getInstance();
            ml.loadPage(++ml.page);
            break;
        }
        }
    }
}
