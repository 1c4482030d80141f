package unnamed;

/**
 * Responds to time IQ requests.
 */
public final class TimeIqHandler implements IntExtractor {
    /**
     * Returns an IQ reply to the sender.
     */
    public final int extractInt(XmlElement qry) {
        if (!(qry instanceof IqRequest)) {
            return 0;
        }
        if (!qry.getAttribute("type").equals("get")) {
            return 0;
        }
        
        XmlElement tag;
        
        // Answers both the legacy jabber:iq:time query and the urn:xmpp:time query.
        if ((tag = qry.findChild("query", "jabber:iq:time")) != null) {
            // Legacy time information.
            tag.setAttribute("utc", TimeOffsets.getUtcTime());
            tag.setAttribute("display", TimeOffsets.getDisplayTime());
        } else if ((tag = qry.findChild("time", "urn:xmpp:time")) != null) {
            // Newer time protocol.
            tag.setAttribute("utc", TimeOffsets.getUtcStamp());
            tag.setAttribute("tzo", TimeOffsets.getTimezoneOffset());
        } else {
            return 0;
        }
        
        IqRequest rsp = new IqRequest(qry.getAttribute("from"), 2,
                qry.getAttribute("id"));
        rsp.addChild(tag);
        // Sends the reply.
        AppContext.getInstance().updater.sender.send(rsp);
        return 1;
    }
}
