/*
 * Builds roster IQ stanzas: the no-argument form queries the roster, the other adds a single item
 * with jid, name, subscription and an optional group child.
 */
package unnamed;

public final class RosterIq extends IqStanza {
    public RosterIq() {
        super(null, 1, "getros");
        addChildNs("query", "jabber:iq:roster");
    }

    public RosterIq(String jid, String name, String group, String subscription) {
        super(null, 0, "addros");
        XmlElement query = addChildNs("query", "jabber:iq:roster");
        XmlElement item;
        (item = query.addChild("item", null)).setAttribute("jid", jid);
        item.setAttribute("name", name);
        item.setAttribute("subscription", subscription);
        if (group != null) {
            item.addChild("group", group);
        }
    }
}
