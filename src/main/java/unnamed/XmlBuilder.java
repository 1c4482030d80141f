/*
 * Builds an XmlElement tree from parser callbacks. startTag opens a child of the current element,
 * and endTag attaches the finished element to its parent and moves up. A finished element with no
 * parent goes to onElement. Top-level message, iq and presence tags get stanza subclasses.
 */
package unnamed;

import java.util.Vector;

public abstract class XmlBuilder
        implements XmlListener {

    public XmlElement current;

    public void endTag(String name) throws XmlException {
        Vector v;
        // The child list is trimmed once the element is complete, since no more children are added
        // to it.
        if ((v = this.current.children) != null) v.trimToSize();
        XmlElement parent;
        if ((parent = this.current.parent) == null) onElement(this.current);
        else parent.addContent(this.current);
        this.current = parent;
    }

    public boolean startTag(String name, Vector attributes) {
        if (this.current != null) {
            this.current = new XmlElement(name, this.current, attributes);
            // startTag returns true only for a nested BINVAL element.
            if ((name.equals("BINVAL"))) return true;
        } else if (name.equals("message")) this.current = new SendRequest(this.current, attributes);
        else if (name.equals("iq")) this.current = new IqStanza(this.current, attributes);
        else if (name.equals("presence")) this.current = new PresenceStanza(this.current, attributes);
        else if (name.equals("xml")) return false;
        else this.current = new XmlElement(name, null, attributes);
        return false;
    }

    protected abstract void onElement(XmlElement element);

    public final void text(String text) {
        if (this.current != null) this.current.text = text;
    }

    public final void binaryData(byte[] data) {
        if (this.current != null) this.current.addContent(data);
    }
}
