/*
 * Models an XMPP iq element, either built from parsed attributes under a parent or created for
 * sending with to, type and id attributes.
 */
package unnamed;

import java.util.Vector;

public class IqStanza extends XmlElement {
	public IqStanza(final XmlElement parent, final Vector attributes) {
		super(parent, attributes);
	}

	public IqStanza(final String to, final int type, final String id) {
		this.setAttribute("to", to);
		String typeName = null;
		// Type 1 gives "get" and 0 gives "set". Any other value, such as 2, gives "result".
		switch (type) {
		case 1: {
			typeName = "get";
			break;
		}
		case 0: {
			typeName = "set";
			break;
		}
		default: {
			typeName = "result";
			break;
		}
		}
		this.setAttribute("type", typeName);
		this.setAttribute("id", id);
	}

	public final String getName() {
		return "iq";
	}
}
