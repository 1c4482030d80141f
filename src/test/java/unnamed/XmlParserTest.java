/*
 * Feeds an XMPP stream through XmlParser in 7-byte chunks into a builder that keeps each finished
 * top-level stanza, then checks the resulting trees. The checks cover namespaced child lookup and
 * the message and iq stanzas built as SendRequest and IqStanza. They also cover entity and
 * character references decoded in text, and base64 BINVAL text stored as bytes.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

public class XmlParserTest {
    /** Keeps each top-level stanza; the stream header opens no element, as the session does. */
    static class Collector extends XmlBuilder {
        /**
         * Completed stanzas in arrival order.
         */
        Vector stanzas = new Vector();

        public boolean startTag(String name, Vector attributes) {
            // The check on current limits this to the outermost level; any other stream:stream
            // goes to the base builder.
            if (current == null && name.equals("stream:stream")) return false;
            return super.startTag(name, attributes);
        }

        /**
         * Called per completed top-level element: features, the message and two iq stanzas give
         * four.
         */
        protected void onElement(XmlElement element) {
            stanzas.addElement(element);
        }
    }

    @Test
    public void streamInChunksYieldsStanzaTree() throws Exception {
        String stream = "<?xml version='1.0'?><stream:stream xmlns='jabber:client'"
                + " xmlns:stream='http://etherx.jabber.org/streams' id='s1' from='example.com' version='1.0'>"
                + "<stream:features><mechanisms xmlns='urn:ietf:params:xml:ns:xmpp-sasl'>"
                + "<mechanism>PLAIN</mechanism></mechanisms></stream:features>"
                + "<message from=\"a@example.com/r\" to='b@example.com' type='chat' id='m1'>"
                + "<body>Fish &amp; chips &lt;3 \u043f\u0440\u0438\u0432\u0435\u0442 &#x263A; a=1&amp;#top</body></message>"
                + "<iq type='result' id='getros'><query xmlns='jabber:iq:roster'>"
                + "<item jid='c@example.com' subscription='both' name='C'><group>Friends</group></item>"
                + "</query></iq>"
                + "<iq type='result' id='v1'><vCard xmlns='vcard-temp'><PHOTO><BINVAL>aGVs\nbG8=</BINVAL>"
                + "</PHOTO></vCard></iq>";
        byte[] bytes = stream.getBytes("UTF-8");
        Collector builder = new Collector();
        XmlParser parser = new XmlParser(builder);
        // Seven-byte chunks can split tags, attribute values, entities and the two-byte UTF-8
        // Cyrillic letters across calls, so the parser must carry partial input between parse
        // calls.
        byte[] chunk = new byte[7];
        for (int pos = 0; pos < bytes.length; pos += 7) {
            // The last chunk is shorter; n tells parse how many bytes are valid, since stale bytes
            // from the previous chunk follow them.
            int n = Math.min(7, bytes.length - pos);
            System.arraycopy(bytes, pos, chunk, 0, n);
            parser.parse(chunk, n);
        }

        // Neither the XML declaration nor the unclosed stream header adds an entry.
        assertEquals(4, builder.stanzas.size());
        XmlElement features = (XmlElement) builder.stanzas.elementAt(0);
        assertEquals("PLAIN", features.findChild("mechanisms", "urn:ietf:params:xml:ns:xmpp-sasl")
                .getChildText("mechanism"));

        XmlElement message = (XmlElement) builder.stanzas.elementAt(1);
        assertTrue(message instanceof SendRequest);
        assertEquals("a@example.com/r", message.getAttribute("from"));
        // &amp;, &lt; and &#x263A; are decoded. The second &amp; becomes a plain ampersand, so
        // #top stays literal text rather than starting a reference.
        assertEquals("Fish & chips <3 \u043f\u0440\u0438\u0432\u0435\u0442 \u263A a=1&#top", message.getChildText("body"));

        XmlElement roster = (XmlElement) builder.stanzas.elementAt(2);
        assertTrue(roster instanceof IqStanza);
        XmlElement item = roster.findChild("query", "jabber:iq:roster").findChildByName("item");
        assertEquals("c@example.com", item.getAttribute("jid"));
        assertEquals("Friends", item.getChildText("group"));

        XmlElement photo = ((XmlElement) builder.stanzas.elementAt(3)).findChild("vCard", "vcard-temp")
                .findChildByName("PHOTO").findChildByName("BINVAL");
        // BINVAL's first child is a byte array: the base64 text, split by a newline, decodes to
        // the bytes of hello.
        assertEquals("hello", new String((byte[]) photo.children.elementAt(0), "UTF-8"));
    }
}
