package unnamed;

/**
 * An item of a list screen.
 */
public interface MenuItem extends Pane {
}
