package unnamed;

// ===========================================================================
/** A responder for jabber:iq:last queries, answering with the uptime */
public final class LastActivityResponder implements StanzaHandler {

	public final int handleStanza(XmlElement iq) {
		// Returns 0 when the stanza is not handled here, 1 when it was answered.
		if (!(iq instanceof IqStanza)) return 0;

		if (!iq.getAttribute("type").equals("get")) {
			return 0;
		}

		XmlElement query = iq.findChild("query", "jabber:iq:last");
		if (query == null) return 0;

		/* build response */
		long uptime = (TimeUtil.currentTime()
			- MainForm.getInstance().startTime) / 1000;
		// Addressed back to the sender with the request's id so the reply can be matched.
		IqStanza ping = new IqStanza(
			iq.getAttribute("from"), 2,
			iq.getAttribute("id")
		);
		// The request's own query element is reused in the reply.
		ping.addContent(query);
		query.setAttribute("seconds", String.valueOf(uptime));

		/* deliver */
		MainForm.getInstance().connection.send(ping);
		return 1;
	}

} // LastActivityResponder
