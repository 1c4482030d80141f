package unnamed;

import java.util.Vector;


/**
 * Callbacks that XmlParser fires for each tag, text and decoded base64 body.
 */
public interface XmlListener {
    public boolean startTag(String name, Vector attrs);
    public void endTag(String name) throws XmlException;
    public void text(String str);
    public void binaryData(byte[] data);
}
