/*
 * Adapts a BaseEntry to a list row: icon frame, text colour and painting are delegated to the
 * entry, and the row's text is drawn in bold.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class EntryRow extends ListItem {

    public BaseEntry model;

    public EntryRow(BaseEntry entry) {
        super(Icons.getInstance());
        this.model = entry;
    }

    protected final int getIconFrame() {
        return this.model.getIconFrame();
    }

    public final int getTextColor() {
        return this.model.getTextColor();
    }

    public final String toString() {
        // The label is the entry's name, or its jid when the name is null, so an unnamed entry
        // still shows an identifier.
        if (this.model.name == null) return this.model.jid;
        return this.model.name;
    }

    public final void paint(Graphics g, int position, boolean selected) {
        this.model.paint(g, toString(), position, selected);
    }

    public final int getFontStyle() {
        return Font.STYLE_BOLD;
    }

    public final int getWidth() {
        return super.getWidth() + 4;
    }
}
