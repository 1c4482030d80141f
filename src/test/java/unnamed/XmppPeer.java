/*
 * Drives a second XMPP party against the local server on localhost: either a client logged in on
 * port 5222 or an accept-mode component on port 5347. Both paths go through the private
 * constructor and then exchange raw XML with send and await. await scans a growing buffer from the
 * end of the previous match, so each expected piece of input is consumed once, in the order the
 * caller asks for it.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The other party: a plain XMPP client logged in to prosody (ya.ru) as the given user. */
final class XmppPeer {
    private final Socket socket;
    private final InputStream in;
    private final OutputStream out;
    private final StringBuilder buf = new StringBuilder();
    /**
     * Offset in buf just past the last match; await never matches text before it.
     */
    private int seen;

    XmppPeer(String user) throws Exception {
        // Client login: stream header, SASL PLAIN with the given user and the password secret, a
        // fresh stream header after success, then bind, session and roster sent in one write.
        this(5222);
        String header = "<stream:stream to='ya.ru' xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams' version='1.0'>";
        send(header);
        await("</stream:features>");
        // The PLAIN payload is authzid, user and password joined by NUL characters, with an empty
        // authzid first.
        send("<auth xmlns='urn:ietf:params:xml:ns:xmpp-sasl' mechanism='PLAIN'>"
                + Base64.getEncoder().encodeToString(("\0" + user + "\0secret").getBytes("UTF-8")) + "</auth>");
        await("<success");
        send(header);
        await("</stream:features>");
        send("<iq type='set' id='b'><bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'><resource>peer</resource></bind></iq>"
                + "<iq type='set' id='s'><session xmlns='urn:ietf:params:xml:ns:xmpp-session'/></iq>"
                + "<iq type='get' id='r'><query xmlns='jabber:iq:roster'/></iq>");
        // id=.r. matches the roster reply's id in either quote style.
        await("id=.r.");
    }

    private XmppPeer(int port) throws Exception {
        socket = new Socket("localhost", port);
        // With a 200 ms timeout, await wakes up regularly and calls MidletRunner.paint while it
        // waits.
        socket.setSoTimeout(200);
        in = socket.getInputStream();
        out = socket.getOutputStream();
    }

    /** A silent service component (XEP-0114) standing for the given domain of prosody's config. */
    static XmppPeer component(String domain) throws Exception {
        XmppPeer c = new XmppPeer(5347);
        c.send("<stream:stream xmlns='jabber:component:accept' xmlns:stream='http://etherx.jabber.org/streams' to='" + domain + "'>");
        // The greedy .* makes the capture the value after the last " id=" in the server's stream
        // header, with either quote.
        String id = c.await("<stream:stream[^>]*>").replaceAll("(?s).* id=.([^'\"]*).*", "$1");
        byte[] h = java.security.MessageDigest.getInstance("SHA-1").digest((id + "stubsecret").getBytes("UTF-8"));
        // %040x restores the leading zero digits that BigInteger drops, so a digest starting with
        // byte 0x0a still gives 40 hex digits.
        c.send("<handshake>" + String.format("%040x", new java.math.BigInteger(1, h)) + "</handshake>");
        c.await("<handshake/>");
        return c;
    }

    void send(String xml) throws Exception {
        out.write(xml.getBytes("UTF-8"));
        out.flush();
    }

    /** Waits (10 s at most) for the regular expression in what arrived since the last match; returns the match. */
    String await(String regex) throws Exception {
        Pattern p = Pattern.compile(regex, Pattern.DOTALL);
        long end = System.currentTimeMillis() + 10000L;
        byte[] b = new byte[4096];
        while (true) {
            Matcher m = p.matcher(buf);
            if (m.find(seen)) {
                seen = m.end();
                return m.group();
            }
            // The deadline is checked before each read, so a read in progress can carry the wait
            // up to about 200 ms past 10 s.
            assertTrue("peer waited for " + regex + " in " + buf.substring(seen), System.currentTimeMillis() < end);
            try {
                int n = in.read(b);
                // A read of -1 at the end of the stream fails here instead of looping until the
                // deadline.
                assertTrue("server closed the stream", n > 0);
                buf.append(new String(b, 0, n, "UTF-8"));
            } catch (SocketTimeoutException e) {
                MidletRunner.paint();
            }
        }
    }

    void close() throws Exception {
        socket.close();
    }
}
