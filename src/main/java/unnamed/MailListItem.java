/*
 * A two-line mail row for a tree list, built either from a parsed XML stanza or from plain text.
 * The first line shows the sender or recipient with a compact date on the right, and the second
 * shows the item's own text. The unread and attachment flags pick the icon frame, and unread also
 * sets bold.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class MailListItem
    extends TreeItem
{
    String from;

    String to;

    String fromTitle;

    private String toTitle;

    String body;

    public boolean unread;

    boolean attached;

    boolean special;

    long timestamp;

    /**
     * When true, the first line names the recipient instead of the sender.
     */
    boolean showRecipient;

    /**
     * Cached formatted date, filled on the first paint and not changed by any method shown here
     * afterwards.
     */
    private String timeText;

    public MailListItem(XmlElement xml)
    {
        super(xml);

        unread = false;
        attached = false;
        special = false;
        timeText = null;

        // Requires the mail child with both from and to children; the title attributes may be
        // absent, and then the bare address is shown.
        XmlElement mail = xml.findChild("x", "yandex:mail");
        XmlElement addr = mail.findChildByName("from");

        from = addr.getText();
        fromTitle = addr.getAttribute("title");

        addr = mail.findChildByName("to");
        to = addr.getText();
        toTitle = addr.getAttribute("title");

        unread = (mail.findChildByName("unread") != null);
        super.setBold(unread);

        attached = (mail.findChildByName("attach") != null);

        // A missing delay element or an unparsable stamp leaves timestamp at 0.
        try {
            timestamp = TimeUtil.parseTimestamp(xml.findChild("delay", "urn:xmpp:delay")
                                                .getAttribute("stamp"));
        }
        catch (Exception e) {
        }
    }

    public MailListItem(String text)
    {
        super(text);
        timeText = null;
    }

    /**
     * special takes precedence over the flags; otherwise each of the four unread/attached
     * combinations maps to its own frame.
     */
    public final int getIconFrame()
    {
        if (special) {
            return 18;
        }
        else if (unread && attached) {
            return 69;
        }
        else if (!unread && !attached) {
            return 66;
        }
        else if (unread && !attached) {
            return 67;
        }
        else if(!unread && attached) {
            return 68;
        }
        else {
            return 69;
        }
    }

    public final int getHeight()
    {
        // Twice the base line height: one line for name and date, one for the text.
        return super.getHeight() << 1;
    }

    public final void paint(Graphics g, int scrollX, boolean selected)
    {
        int w = g.getClipWidth();
        Font font = getFont();

        g.setFont(font);

        if (icon != null) {
            icon.drawFrame(g, getIconFrame(), 0, iconOffset);
        }

        StringBuffer sb = new StringBuffer();

        if (showRecipient) {
            sb.append((toTitle == null ? to : toTitle));
        }
        else {
            sb.append((fromTitle == null ? from : fromTitle));
        }

        if (timeText == null) {
            timeText = TimeUtil.formatSmartDate(timestamp);
        }

        // Space left for the name after the date. For example, a clip width of 176, an indent of
        // 10 and a date plus space 40 pixels wide give 176 - 2 - 10 - 40 = 124 pixels.
        int nameWidth = w - 2 - indent - font.stringWidth(new StringBuffer().append(timeText).append(" ").toString());

        g.drawString(StringUtils.truncate(sb.toString(), nameWidth, font), 2 + indent, 0, Graphics.LEFT | Graphics.TOP);
        g.drawString(timeText, w, 0, Graphics.RIGHT | Graphics.TOP);

        // The second line starts one base height down and is shifted left by scrollX.
        g.drawString(toString(), 2 + indent - scrollX, super.getHeight(), Graphics.LEFT | Graphics.TOP);
    }

    public final void setSender(String title, String addr)
    {
        from = addr;
        fromTitle = title;
    }

    /**
     * Keeps the bold style in step with the flag.
     */
    public final void setUnread(boolean value)
    {
        unread = value;
        setBold(unread);
    }
}
