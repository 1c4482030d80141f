package unnamed;

/**
 * A list item that can ask the cursor to pass over it.
 */
public interface Skippable {
    boolean isSkippable();
}
