package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A roster contact: one row of the contact list and the history of its chat.
 */
public class BaseEntry extends ListItem implements ObjectComparator {
    /** Bare JID. */
    public String jid;
    /** Roster name; null when the roster has none. */
    public String name;
    public EmailAddress address;
    public GroupItem group;
    /** Roster subscription: none, to, from, both (or "self" for the own entry). */
    public String subscription;
    /** Roster ask flag: our subscription request is waiting for an answer. */
    public boolean askPending;
    /** The contact asked for our authorization and is waiting for the answer. */
    public boolean pending;
    /** Presence code; below 5 online, 5 offline, 6 asked, 7 no subscription. */
    public int status;
    /** Presence the roster gives when no presence arrived; -1 once removed from the roster. */
    public int rosterStatus;
    /** 4 while a delete waits for the server. */
    public int state;
    /** 3 for a sender not in the roster, 4 for a service that keeps no history. */
    public int type;
    /** Resource of the last presence, null when none. */
    public String resource;
    public String statusText;
    public Vector messages = new Vector();
    public int firstUnread;
    public boolean supportsChatStates;
    public boolean composing;
    private String searchKey = "";
    /** Presence code of each online resource. */
    private Hashtable states = new Hashtable();

    public BaseEntry(String name, String jid, int status, String subscription) {
        super(Icons.getInstance());
        this.name = name;
        this.jid = jid;
        this.address = new EmailAddress(jid);
        this.status = status;
        this.rosterStatus = status;
        this.subscription = subscription;
        updateSearchKey(name == null ? jid : name);
    }

    protected int getIconFrame() {
        // Status tiles 0..7 (0..4 online kinds, 5 offline, 6 asked, 7 no subscription), 8 unread
        // messages, 9 typing.
        if (getUnreadCount() > 0) return 8;
        if (composing) return 9;
        return status;
    }

    public int getTextColor() {
        return 0;
    }

    /** The group type: 1 own contacts, 2 main, 3 other lists, 5 not in list, 6 services, 8 search. */
    public int getType() {
        return group == null ? 2 : group.type;
    }

    public String toString() {
        return getDisplayName();
    }

    public String getDisplayName() {
        return name == null ? jid : name;
    }

    public String getResourceName() {
        if (resource == null || resource.length() < 2) return null;
        return resource.substring(1);
    }

    public boolean isNameBold() {
        return getUnreadCount() > 0;
    }

    /** The status text shown under the selected row. */
    public String getExtraLine() {
        if (statusText == null || statusText.length() == 0) return null;
        return statusText;
    }

    /** Number of unread messages. */
    public int getUnreadCount() {
        return messages.size() - firstUnread;
    }

    public boolean markRead() {
        boolean had = getUnreadCount() > 0;
        firstUnread = messages.size();
        MainForm.removeUnreadChat(jid);
        return had;
    }

    public void addMessage(Message message) {
        boolean allRead = getUnreadCount() == 0;
        messages.addElement(message);
        if (message.type == 1 && allRead) firstUnread = messages.size();
    }

    public int getCursorPosition() {
        if (firstUnread < messages.size()) return firstUnread;
        return messages.size() - 1;
    }

    public void setAvailability(int status) {
        this.status = status;
        if (status >= 5) {
            resource = null;
            statusText = null;
            composing = false;
        }
    }

    /**
     * A presence of one resource: code below 5 online, 5 gone, -1 no availability change, -2 a
     * subscription request. The entry shows its best online resource, else the roster state.
     */
    public void pushState(String res, String show, int code, String text) {
        if (code == -2) {
            pending = true;
            return;
        }
        if (code < 0) return;
        if (code < 5) {
            states.put(res, new Integer(code));
            resource = res;
            statusText = text;
        } else {
            states.remove(res);
        }
        int best = rosterStatus;
        Enumeration e = states.keys();
        while (e.hasMoreElements()) {
            String r = (String) e.nextElement();
            int c = ((Integer) states.get(r)).intValue();
            if (c < best) {
                best = c;
                if (code >= 5) resource = r;
            }
        }
        setAvailability(best);
    }

    public void clearPendingStates() {
        states.clear();
    }

    public void markDelivered(String id) {
        for (int i = messages.size() - 1; i >= 0; i--) {
            Message m = (Message) messages.elementAt(i);
            if (id != null && id.equals(m.messageId)) {
                // Drawn with the delivered tick.
                m.hasAttachment = true;
                return;
            }
        }
    }

    public void updateSearchKey(String text) {
        StringBuffer sb = new StringBuffer();
        String lower = text.toLowerCase();
        for (int i = 0; i < lower.length(); i++) {
            sb.append(StringUtils.toKeypadDigit(lower.charAt(i)));
        }
        searchKey = sb.toString();
    }

    /** True when the digit string starts the name's keypad digits (or no filter is given). */
    public boolean matches(String digits) {
        if (digits == null) return true;
        return searchKey.startsWith(digits);
    }

    public boolean isInGroup(GroupItem g) {
        return group == g;
    }

    public int compare(Object other) {
        BaseEntry e = (BaseEntry) other;
        if (status != e.status) return status < e.status ? -1 : 1;
        return getDisplayName().toLowerCase().compareTo(e.getDisplayName().toLowerCase());
    }

    public void paint(Graphics g, int offsetX, boolean selected) {
        paint(g, toString(), offsetX, selected);
    }

    public void paint(Graphics g, String text, int offsetX, boolean selected) {
        if (icon != null) {
            icon.drawFrame(g, getIconFrame(), 0, iconOffset);
        }
        g.clipRect(2 + indent, 0, g.getClipWidth(), g.getClipHeight());
        g.translate(2 + indent - offsetX, textOffset);
        drawName(g, text, 0, isNameBold());
        g.translate(offsetX - 2 - indent, -textOffset);
        String extra = selected ? getExtraLine() : null;
        if (extra != null) {
            g.setFont(FontCache.getLargePlainFont());
            g.setColor(0x808080);
            g.drawString(extra, 2 + indent, rowHeight, Graphics.TOP | Graphics.LEFT);
        }
    }

    /** Draws the name at the origin in the given colour. */
    public static void drawName(Graphics g, String text, int color, boolean bold) {
        Font font = bold ? FontCache.getSmallBoldFont() : FontCache.getSmallPlainFont();
        g.setFont(font);
        g.setColor(color);
        g.drawString(text, 0, 0, Graphics.TOP | Graphics.LEFT);
    }
}
