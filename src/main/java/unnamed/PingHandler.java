/*
 * Answers incoming XMPP pings and records replies to our own ping on the shared connection.
 * Handled stanzas return 1; anything else, including non-IQ stanzas, returns 0.
 */
package unnamed;

public final class PingHandler implements StanzaHandler {

    public final int handleStanza(XmlElement node) {
        String from;
        String id;
        String type;
        if (!(node instanceof IqStanza)) return 0;
        from = node.getAttribute("from");
        id = node.getAttribute("id");
        if ((type = node.getAttribute("type")).equals("result") || type.equals("error")) {
            // Any result or error for our ping clears the connection's pong wait.
            if (!id.equals("ping")) return 0;
            MainForm.getInstance().connection.pingOutstanding = false;
            return 1;
        } else if (type.equals("get")) {
            // A get with no ping child in the urn:xmpp:ping namespace is not handled. Otherwise a
            // new IqStanza carrying the same id goes back to the sender.
            if (node.findChild("ping", "urn:xmpp:ping") == null) return 0;
            IqStanza response = new IqStanza(from, 2, node.getAttribute("id"));
            MainForm.getInstance().connection.send(response);
            return 1;
        }
        return 0;
    }
}
