/*
 * A list row with a fixed label and a checked flag that activate flips; the icon frame follows the
 * flag, and toString supplies the label.
 */
package unnamed;

public final class ToggleItem extends ListItem {
    public boolean checked;
    private String label;

    public ToggleItem(String text, boolean isChecked) {
        super(Icons.getInstance());
        checked = isChecked;
        label = text;
    }

    protected final int getIconFrame() {
        // Frame 0x36 when checked and 0x37 when unchecked.
        return 0x36 + (checked ? 0 : 1);
    }

    public final int getTextColor() {
        return 0;
    }

    public final String toString() {
        return label;
    }

    public final void activate() {
        checked = !checked;
    }
}
