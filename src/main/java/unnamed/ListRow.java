/*
 * Builds small-font text rows from up to two elements, with a switch to white before the second.
 * The Icon constructor gives an empty row in the same font that uses the given icon set.
 */
package unnamed;

public final class ListRow extends TextFlow
{

    public ListRow(int size, Object left, Object right)
    {
        this(size);
        font = FontCache.getSmallPlainFont();
        if(left != null)
            addElement(left);
        if(right != null)
        {
            addColor(0xffffff);
            addElement(right);
        }
    }

    public ListRow(Object text)
    {
        this(1, text, null);
    }

    private ListRow(int size)
    {
        super(Icons.getInstance());
        setSize(size);
    }

    public ListRow(Icon icon)
    {
        super(icon);
        font = FontCache.getSmallPlainFont();
    }
}
