package unnamed;

/**
 * Receives the stanzas StanzaDispatcher hands out: 0 passes the stanza on, 1 stops its dispatch,
 * 2 stops it and unregisters this handler.
 */
public interface StanzaHandler {
    public int handleStanza(XmlElement stanza);
}
