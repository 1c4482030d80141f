package unnamed;

// ===========================================================================
/** A responder for jabber:iq:last queries, answering with the seconds since the last activity */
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
		long idleSeconds = (TimeUtil.currentTime()
			- MainForm.getInstance().lastActivityTime) / 1000;
		// Addressed back to the sender with the request's id so the reply can be matched.
		IqStanza reply = new IqStanza(
			iq.getAttribute("from"), 2,
			iq.getAttribute("id")
		);
		// The request's own query element is reused in the reply.
		reply.addContent(query);
		query.setAttribute("seconds", String.valueOf(idleSeconds));

		/* deliver */
		MainForm.getInstance().connection.send(reply);
		return 1;
	}

} // LastActivityResponder
