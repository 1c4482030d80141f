/*
 * Models a checkbox list entry that shows its label, picks one of two icon ids by its checked
 * state, and flips that state when activated.
 */
package unnamed;

/**
 * A checkbox entry.
 */
public final class CheckItem extends IconLabelItem {
    /**
     * Returns the label.
     */
    public final String toString() {
        return label;
    }
    
    public final int getIconId() {
        // The icon id depends only on the current checked value.
        return (checked ? 54 : 55);
    }
    
    public final int getTextColor() {
        return 0;
    }
    
    public final void activate() {
        checked = !checked;
    }
    
    public boolean checked;
    private String label;
    public CheckItem(String s, boolean state) {
        super(Icons.getInstance());
        
        checked = state;
        label = s;
    }
}
