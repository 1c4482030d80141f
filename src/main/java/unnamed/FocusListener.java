package unnamed;

/**
 * Told when the left or right soft-key menu of a screen opens.
 */
public interface FocusListener {
    void onFocusChange();
}
