/*
 * Models an XMPP presence element on top of XmlElement. One constructor wraps incoming attributes,
 * one builds an addressed presence of a given type, and one builds an outgoing presence from a
 * numeric show code, priority, status and nickname. The readers return child texts and attributes.
 * normalize maps type and show back into statusCode, using the same numbering the outgoing
 * constructor takes.
 */
package unnamed;

import java.util.Vector;

/**
 * Стенза presence.
 */
public final class PresenceStanza extends XmlElement {
    public String label;
    public StringBuffer buffer;
    public int statusCode;

    /**
     * Конструктор для входящих презенсов
     */
    public PresenceStanza(XmlElement parent, Vector attributes) {
        super(parent, attributes);
    }

    /**
     * Для отправки принявшему
     */
    public PresenceStanza(String to, String type) {
        super(null, null);
        setAttribute("to", to);
        setAttribute("type", type);
    }

    /**
     * Исходящие
     */
    public PresenceStanza(int show, int priority, String status, String nick) {
        super(null, null);
        // Codes 1 to 4 become a show child, while 16 and 5 set the type instead; any other code,
        // such as 0, adds neither and gives plain availability.
        switch (show) {
            case 1: {
                addShow("chat");
                break;
            }
            case 2: {
                addShow("away");
                break;
            }
            case 3: { //Расширенный статус. Что то типа "недоступен"
                addShow("xa");
                break;
            }
            case 4: {
                addShow("dnd");
                break;
            }
            case 16: {
                setAttribute("type", "invisible");
                break;
            }
            case 5: {
                setAttribute("type", "unavailable");
                break;
            }
        }

        // Priority 0 is left out, because getPriority reads a missing priority as 0 anyway.
        if (priority != 0) {
            addChild("priority", String.valueOf(priority));
        }
        if (status != null && status.length() > 0) {
            addChild("status", status);
        }
        // An unavailable presence carries no nick, but code 16 still does.
        if (show != 5 && nick != null) {
            XmlElement el = addChildNs("nick", "http://jabber.org/protocol/nick");
            el.text = nick;
        }
    }

    public final String getName() {
        return "presence";
    }

    public final int getPriority() {
        try {
            // A missing or non-numeric priority child makes parseInt throw, so 0 is returned.
            return Integer.parseInt(getChildText("priority"));
        } catch (Exception ignored) {
            return 0; //priority по-умолчанию 0
        }
    }

    public final String getFrom() {
        return getAttribute("from");
    }

    public final void setTo(String to) {
        setAttribute("to", to);
    }

    public final String getShow() {
        return getChildText("show");
    }

    public final String getStatus() {
        return getChildText("status");
    }

    /** The text a presence note shows: the notice of a subscription type, else the status text. */
    public final String getBody() {
        String type = getAttribute("type");
        if ("subscribe".equals(type)) return ResourceStrings.contactRequestedAuth;
        if ("subscribed".equals(type)) return ResourceStrings.contactAuthorizedYou;
        if ("unsubscribed".equals(type)) return ResourceStrings.contactCancelledAuth;
        return getStatus();
    }

    /**
     * Sets statusCode from the type: -2 a subscription request, -1 any other non-availability
     * type, else the availability code as the constructor takes it (0-4, 5 unavailable).
     */
    public final void normalize() {
        String type = getAttribute("type");
        String show = getShow();
        if (type == null) {
            // Without a type the show text decides, so "away" gives 2 and an unknown show gives 0;
            // this branch needs a show child, since equals is called on its text.
            statusCode = show.equals("chat") ? 1 : show.equals("away") ? 2 : show.equals("xa") ? 3 : show.equals("dnd") ? 4 : 0;
        } else if (type.equals("unavailable")) {
            statusCode = 5;
        } else if (type.equals("subscribe")) {
            statusCode = -2;
        } else {
            statusCode = -1;
        }
    }

    private void addShow(String val) {
        addChild("show", val);
    }
}
