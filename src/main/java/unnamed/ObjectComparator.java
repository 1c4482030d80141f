package unnamed;

/**
 * An element VectorSorter can order: compare gives below 0, 0 or above 0 as this sorts before, with
 * or after the other element.
 */
public interface ObjectComparator {
    public int compare(Object other);
}
