/*
 * Holds priority, availability, key and text; the constructors leave every field at its default.
 * compareTo orders by lower priority first, then higher availability first.
 */
package unnamed;

public final class PendingState {

    public int priority;

    public int availability;

    public String key;
    public String text;

    private PendingState(Message message) {
    }

    public final int compareTo(PendingState other) {
        int n;

        if ((n = priority - other.priority) != 0) {
            return n;
        }

        if ((n = availability - other.availability) != 0) {
            return -n;
        }

        return n;
    }

    public PendingState(Message message, MessageAccess access) {
        this(message);
    }
}
