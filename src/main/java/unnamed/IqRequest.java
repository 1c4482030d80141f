package unnamed;

import java.util.Vector;

public class IqRequest extends XmlElement {
    public IqRequest(XmlElement xmlelement, Vector vector) {
        super(xmlelement, vector);
    }

    /**
     * Builds an element addressed to s carrying id s1. Type 1 is "get", 0 is "set", and every
     * other value, 3 included, is "result".
     */
    public IqRequest(String s, int i, String s1) {
        setAttribute("to", s);
        String s2 = null;
        switch(i) {
        case 1: // '\001'
            s2 = "get";
            break;

        case 0: // '\0'
            s2 = "set";
            break;

        case 3: // '\003'
        default: 
        	s2 = "result";
            break;
        }
        setAttribute("type", s2);
        setAttribute("id", s1);
    }

    public final String getType() {
        return "iq";
    }
}
