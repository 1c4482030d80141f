package unnamed;

import java.util.Vector;


/**
 * Callbacks that XmlParser fires for each tag, text and whitespace event.
 */
public interface XmlListener {
    public boolean startTag(String name, Vector attrs);
    public void endTag(String name) throws XmlException;
    public void text(String str);
    public void whitespace(byte[] ws);
}
