package unnamed;

/**
 * Where a finished stanza is handed to be written to the server.
 */
public interface StanzaSink {
    void send(XmlElement stanza);
}
