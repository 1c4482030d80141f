/*
 * Text-only heading row drawn with text color 0; isSkippable is true exactly when the
 * constructor's priority is negative, such as -1.
 */
package unnamed;

public final class SectionItem extends ListItem implements Skippable {
    private int priority;
    private String label;

    public SectionItem(String label, int priority) {
        super(null);
        this.priority = priority;
        this.label = label;
    }

    protected final int getIconFrame() {
        // The icon is null, so this frame is never drawn.
        return -1;
    }

    public final int getTextColor() {
        return 0;
    }

    public final String toString() {
        return label;
    }

    public final boolean isSkippable() {
        return priority < 0;
    }
}
