/*
 * List row that moves PagedMailList one page back or forward: kind 70 steps to the previous page
 * and kind 71 to the next, and kind doubles as the icon id. PagedMailList builds these rows around
 * each listing, flags the previous-page row and leaves the next-page row unflagged. Its moveUp and
 * moveDown check pending and flagged to decide when the row is activated.
 */
package unnamed;

public final class MoreItem extends IconLabelItem {
    public String label;
    public int kind;
    public boolean pending;
    public boolean flagged;

    private final PagedMailList owner;

    public MoreItem(PagedMailList owner, int kind, String text) {
        super(Icons.getInstance());

        this.owner = owner;
        // Starts pending. PagedMailList clears it when a left or right key activates the row, so
        // the step fires once.
        this.pending = true;
        this.kind = kind;
        this.label = text;
    }

    public final int getTextColor() {
        return 128;
    }

    public final int getIconId() {
        return kind;
    }

    public final String toString() {
        return label;
    }

    /**
     * Changes the owner's page first, then requests the new current page without forcing, so a
     * connected account goes to the network and otherwise the cache is tried. For example, page 3
     * becomes 2 and page 2 is requested. Other kinds do nothing.
     */
    public final void activate() {
        switch (kind) {
            case 70:
                PagedMailList.decrementPage(owner);
                PagedMailList.requestPage(owner,
                        "http://jabber.org/protocol/disco#items",
                        "disco2",
                        PagedMailList.currentPage(owner),
                        false,
                        ResourceStrings.loadingMail);
                break;
            case 71:
                PagedMailList.incrementPage(owner);
                PagedMailList.requestPage(owner,
                        "http://jabber.org/protocol/disco#items",
                        "disco2",
                        PagedMailList.currentPage(owner),
                        false,
                        ResourceStrings.loadingMail);
        }
    }

    public final boolean isUnflagged() {
        if (this.flagged == false) {
            return true;
        }
        return false;
    }

    public final void flag() {
        this.flagged = true;
    }

    public final void unflag() {
        this.flagged = false;
    }
}
