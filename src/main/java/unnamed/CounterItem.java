package unnamed;

import java.util.Vector;

/**
 * Two-line item. Kind 70 loads the previous mail page and 71 the next one. Other kinds do nothing
 * when adjusted.
 */
public final class CounterItem
    extends TextItem
{
    private String label;

    private int kind;

    boolean highlighted;

    boolean selected;

    public CounterItem(int img1, String txt1, String txt2)
    {
        super(null, null, false, DeviceUtil.getScreenWidth());

        highlighted = true;

        super.items = new Vector();

        TextFlow f1 = new TextFlow(Icons.getInstance());
        f1.addTag(img1);
        f1.addInvertToggle();
        f1.addElement(txt1);

        TextFlow f2 = new TextFlow();
        f2.addInvertToggle();
        f2.addElement(txt2);

        addItem(f1);
        addItem(f2);

        // Runs after both flows are added, so the height covers both lines.
        recalcHeight();

        kind = img1;

        // toString returns "txt1 txt2", joined with a single space.
        label = new StringBuffer().append(txt1).append(" ").append(txt2).toString();
    }

    public final int getY()
    {
        return 0;
    }

    public final String toString()
    {
        return label;
    }

    public final void show()
    {
        MailList ml;

        switch (kind) {
        case 70: {
            ml = MailList.getInstance();
            // The page number changes before loading, so loadPage receives the new value.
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
