/*
 * Shows one Message as an expandable list entry and extracts links from its body. The expanded
 * flag and the measured height are stored on the Message, so a new item for the same message
 * restores both. SmileParser lays out the content on the first paint, and again when expansion is
 * toggled while focused. getLinks scans the raw body for web links first and then for phone
 * numbers.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Message representation as list item.
 *
 */
public final class MessageItem extends CompositeItem implements ToggleListener {
    protected Message message;

    private byte blinkCounter;

    private ItemListScreen parent;

    /**
     * Creates a new message item instance.
     * @param message  message object.
     * @param parent   parent object
     * @param expanded default expanded state
     */
    public MessageItem(Message message, ItemListScreen parent, boolean expanded) {
        this.message = message;
        this.parent = parent;

        this.expanded = expanded;

        singleMode = message.expanded;
        // savedHeight stays -1 until recalcHeight has run once for this message.
        height = message.savedHeight;
    }

    public void activate() {
        singleMode = message.expanded = !message.expanded;

        recalcHeight();

        if(this.focused) {
            this.focused = false;
            SmileParser.getInstance().formatFor(this, getAvailableWidth());
        }
    }

    /**
     * Retrieves list of links within this item.
     * @return vector of links or null
     */
    public Vector getLinks() {
        Vector links = new Vector();
        String body = this.message.body;

        body = collectLinks(body, links, "http://");
        body = collectLinks(body, links, "https://");
        splitLinks(body, links);

        if(links.size() == 0)
            links = null;

        return links;
    }

    private static String collectLinks(String body, Vector links,
                                       String prefix) {
        StringBuffer sb = new StringBuffer(body);
        int index = 0;
        int start;
        int max = body.length();

        while(index < max && (start = body.indexOf(prefix, index)) >= 0) {
            // A link ends at the first whitespace character
            for(index = start; index < max; index++) {
                char c = body.charAt(index);
                if(c == ' ' || c == '\t' || c == '\r' || c == '\n' || c == '\u00a0')
                    break;
            }

            String link = body.substring(start, index);
            links.addElement(link);

            for(int i = start; i < index; i++)
                sb.setCharAt(i, ' ');
        }

        return sb.toString();
    }

    private static void splitLinks(String body, Vector links) {
        for(int[] positions = PhoneNumbers.findPhoneNumber(body, 0);
                positions != null; positions = PhoneNumbers.findPhoneNumber(body, positions[1] + 1)) {
            String link = body.substring(positions[0], positions[1]);
            link = PhoneNumbers.toTelUri(link);
            links.addElement(link);
        }
    }

    public int getTextColor() {
        switch(message.type) {
            case 1: {
                return 0xB00000;
            }
            case 2: {
                return 0x006000;
            }
            case 3: {
                return 0x535353;
            }
            case 10: {
                return 0x0000B0;
            }
            case 11: {
                return 0x0000B0;
            }
            case 12: {
                return 0xA00000;
            }
            case 15: {
                return 0x400040;
            }
            default: {
                return 0x000000;
            }
        }
    }

    public int getBackgroundColor() {
        return 0x00FFFFFF;
    }

    public void paint(Graphics graphics, int y, boolean select) {
        if(items == null) {
            // The first paint only lays out the content and clears the highlight. The entry itself
            // is drawn on a later paint.
            SmileParser.getInstance().formatFor(this, getAvailableWidth());
            message.highlighted = false;

            return;
        }

        super.paint(graphics, y, select);

        try {
            if(this.message.hasAttachment) {
                TextFlow tf = (TextFlow)items.firstElement();
                int ch = tf.getHeight();

                Icons icons = Icons.getInstance();
                // Frame 39 is drawn at the right edge of the clip and centred on the first flow's
                // height; a 30-pixel flow with a 16-pixel tile puts it at y 7. Any error here
                // skips the icon.
                icons.drawFrame(graphics, 39,
                        graphics.getClipX() + graphics.getClipWidth() - icons.tileWidth + 2, (ch - icons.tileHeight) / 2);
            }
        } catch(Exception ignored) {
        }
    }

    public void recalcHeight() {
        super.recalcHeight();
        message.savedHeight = height;
    }

    public void onChanged(boolean focused) {
        recalcHeight();

        this.focused = !focused;
        // blinkCounter starts at 0, so the first unfocused, collapsed call repaints and resets it
        // to 5. The next five such calls count down without repainting, and the sixth repaints
        // again.
        if(focused || message.expanded || (--blinkCounter) < 0) {
            blinkCounter = 5;
            ItemListScreen.repaintScreen();
        }
    }

    private int getAvailableWidth() {
        // One icon tile is held back, leaving room for the attachment icon drawn at the right
        // edge.
        return parent.getContentWidth() - Icons.getInstance().tileWidth;
    }
}
