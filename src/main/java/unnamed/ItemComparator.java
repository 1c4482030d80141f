package unnamed;

/**
 * Single-method check applied to an XmlElement that returns an int result.
 */
public interface ItemComparator {
    public int compare(XmlElement item);
}
