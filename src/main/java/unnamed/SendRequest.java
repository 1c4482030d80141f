package unnamed;

import java.util.Vector;

/**
 * The message stanza, incoming (built by the reader) or outgoing.
 */
public final class SendRequest extends XmlElement {

    public SendRequest(XmlElement parent, Vector attributes) {
        super(parent, attributes);
    }

    public SendRequest(String to) {
        super(null, null);
        setAttribute("to", to);
    }

    /**
     * A chat message; with service set (a service contact) it goes out as a normal message. Null body
     * or subject is left out.
     */
    public SendRequest(String to, String body, String subject, boolean service) {
        this(to);
        setAttribute("type", service ? "normal" : "chat");
        if (body != null) {
            setBody(body);
        }
        if (subject != null) {
            setField("subject", subject);
        }
    }

    public final String getName() {
        return "message";
    }

    public final void setBody(String body) {
        setField("body", body);
    }

    public final void setField(String name, String text) {
        addChild(name, text);
    }

    public final String getFrom() {
        return getAttribute("from");
    }

    public final String getTo() {
        return getAttribute("to");
    }

    public final String getType() {
        return getAttribute("type");
    }

    /** "" when there is no body. */
    public final String getBody() {
        return getChildText("body");
    }

    /** "" when there is no subject. */
    public final String getSubject() {
        return getChildText("subject");
    }

    /** null when there is no thread. */
    public final String getThread() {
        XmlElement thread = findChildByName("thread");
        return thread == null ? null : thread.getText();
    }

    /** The delay stamp in ms, or the current time for a live message. */
    public final long getStampMillis() {
        try {
            return TimeUtil.parseTimestamp(findChild("delay", "urn:xmpp:delay").getAttribute("stamp"));
        } catch (Exception e) {
            return TimeUtil.currentTime();
        }
    }
}
