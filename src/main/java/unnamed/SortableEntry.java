package unnamed;

/**
 * A copy of a roster entry for the address picker, ordered by address (the roster order puts
 * online contacts first).
 */
final class SortableEntry extends BaseEntry {
    SortableEntry(BaseEntry entry) {
        super(entry.name, entry.jid, entry.status, entry.subscription);
    }

    public int compare(Object other) {
        return jid.compareTo(((BaseEntry) other).jid);
    }
}
