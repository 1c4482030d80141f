package unnamed;

/**
 * Responds to time IQ requests.
 */
public final class TimeIqHandler implements StanzaHandler {
    /**
     * Returns an IQ reply to the sender.
     */
    public final int handleStanza(XmlElement qry) {
        if (!(qry instanceof IqStanza)) {
            return 0;
        }
        if (!qry.getAttribute("type").equals("get")) {
            return 0;
        }
        
        XmlElement tag;
        
        // Answers both the legacy jabber:iq:time query and the urn:xmpp:time query.
        if ((tag = qry.findChild("query", "jabber:iq:time")) != null) {
            // Legacy time information.
            tag.setAttribute("utc", TimeUtil.getUtcTime());
            tag.setAttribute("display", TimeUtil.getDisplayTime());
        } else if ((tag = qry.findChild("time", "urn:xmpp:time")) != null) {
            // Newer time protocol.
            tag.setAttribute("utc", TimeUtil.getUtcStamp());
            tag.setAttribute("tzo", TimeUtil.getTimezoneOffset());
        } else {
            return 0;
        }
        
        IqStanza rsp = new IqStanza(qry.getAttribute("from"), 2,
                qry.getAttribute("id"));
        rsp.addContent(tag);
        // Sends the reply.
        MainForm.getInstance().connection.send(rsp);
        return 1;
    }
}
