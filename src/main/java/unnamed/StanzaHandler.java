package unnamed;

/**
 * Single-method check applied to an XmlElement that returns an int result.
 */
public interface StanzaHandler {
    public int handleStanza(XmlElement item);
}
