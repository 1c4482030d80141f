package unnamed;

/**
 * Update this pane to reflect its content.
 */
public interface Updatable {
    /**
     * Implementations bring the pane in line with its current content.
     */
    public void refresh2();
}
