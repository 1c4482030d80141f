/*
 * A file-browser list row whose name decides both its icon frame and its sort position, with names
 * ending in a slash ordered ahead of all others.
 */
package unnamed;

final class FileEntry
    extends ListItem
    implements ObjectComparator
{
    public String name;

    private int typeOrder;

    public FileEntry(String name)
    {
        super(Icons.getInstance());

        this.name = name;

        // folders end with a slash and sort before files
        this.typeOrder = name.endsWith("/")
            ? 36
            : 70;
    }

    protected final int getIconFrame()
    {
        return typeOrder;
    }

    public final int getTextColor()
    {
        return 0;
    }

    public final String toString()
    {
        return name;
    }

    /**
     * Orders by typeOrder first, 36 before 70, so "a/" sorts before "0.txt"; equal types fall back
     * to String.compareTo on the name, which is case-sensitive.
     */
    public final int compare(Object o)
    {
        FileEntry other = (FileEntry)o;

        int result = (typeOrder - other.typeOrder);

        if (result == 0) {
            result = name.compareTo(other.name);
        }

        return result;
    }
}
