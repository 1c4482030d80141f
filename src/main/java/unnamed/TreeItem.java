package unnamed;

/**
 * A list row that stands for one disco item: its node and the name it is shown under.
 */
public abstract class TreeItem extends ListItem {
    public String node;
    public String name;

    public TreeItem(XmlElement item) {
        this(item.getAttribute("node"));
        name = item.getAttribute("name");
    }

    public TreeItem(String node) {
        super(Icons.getInstance());
        this.node = node;
    }

    public int getTextColor() {
        return 0;
    }

    public String toString() {
        return name;
    }
}
