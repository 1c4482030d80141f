package unnamed;

import java.util.Vector;

public class IqRequest extends XmlElement {
    public IqRequest(XmlElement parent, Vector attributes) {
        super(parent, attributes);
    }

    /**
     * Builds an element with the given to and id attributes. Type 1 is "get", 0 is "set", and every
     * other value, 3 included, is "result".
     */
    public IqRequest(String to, int type, String id) {
        setAttribute("to", to);
        String typeName = null;
        switch(type) {
        case 1:
            typeName = "get";
            break;

        case 0:
            typeName = "set";
            break;

        case 3:
        default: 
        	typeName = "result";
            break;
        }
        setAttribute("type", typeName);
        setAttribute("id", id);
    }

    public final String getType() {
        return "iq";
    }
}
