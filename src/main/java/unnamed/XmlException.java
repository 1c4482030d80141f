package unnamed;

/**
 * Thrown by XmlParser and its listeners when the incoming XML cannot be parsed.
 */
public class XmlException extends Exception {
    public XmlException(String message) {
        super(message);
    }
}
