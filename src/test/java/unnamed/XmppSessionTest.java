/*
 * Boots the MIDlet against a prosody server started by a shell script and logs the user test in
 * through the main form. A raw client, peer, then sends five iq queries to the program's full JID
 * and checks each reply. Next the test stops and restarts the server and waits until the form
 * holds a new, connected XmppConnection. Peer writes raw XML and reads up to plain string markers,
 * removing each consumed prefix from its buffer, so replies must be read in the order they arrive.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Base64;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The XMPP session against Debian's prosody (stubs/prosody/start.sh, started here if not running;
 * run with -Djdk.net.hosts.file=stubs/hosts): MainForm logs in through XmppConnection, and a second
 * raw client, peer@ya.ru, sends the queries the program must answer.
 */
public class XmppSessionTest {

    @BeforeClass
    public static void boot() throws Exception {
        startServer();
        MidletRunner.boot("midlet.YaOnline");
        MidletRunner.waitForScreen(WelcomeForm.class);
    }

    private static void startServer() throws Exception {
        // inheritIO shows the script's output in the test's console. A non-zero exit status fails
        // this assertion and, through boot, the whole class before any test runs.
        assertEquals(0, new ProcessBuilder("bash", "stubs/prosody/start.sh").inheritIO().start().waitFor());
    }

    private static Account account(String password) {
        Account a = new Account();
        a.login = "test";
        a.password = password;
        return a;
    }

    @Test
    public void sessionAnswersQueriesAndSurvivesServerRestart() throws Exception {
        Account a = account("secret");
        AppState.account = a;
        final MainForm form = MidletRunner.logIn();

        Peer peer = new Peer();
        // Every query is addressed to the full JID that the Account reports.
        String to = a.getFullJid();
        // Each check looks for a marker in the reply text: a result type for ping, utc= for
        // jabber:iq:time, tzo= for urn:xmpp:time and seconds= for jabber:iq:last.
        assertTrue(peer.ask("<iq type='get' id='q1' to='" + to + "'><ping xmlns='urn:xmpp:ping'/></iq>", "q1").contains("type='result'"));
        assertTrue(peer.ask("<iq type='get' id='q2' to='" + to + "'><query xmlns='jabber:iq:time'/></iq>", "q2").contains("utc="));
        assertTrue(peer.ask("<iq type='get' id='q3' to='" + to + "'><time xmlns='urn:xmpp:time'/></iq>", "q3").contains("tzo="));
        assertTrue(peer.ask("<iq type='get' id='q4' to='" + to + "'><query xmlns='jabber:iq:last'/></iq>", "q4").contains("seconds="));
        // jabber:iq:version must come back as an error with feature-not-implemented; the assertion
        // message is the whole reply.
        String bounce = peer.ask("<iq type='get' id='q5' to='" + to + "'><query xmlns='jabber:iq:version'/></iq>", "q5");
        assertTrue(bounce, bounce.contains("type='error'") && bounce.contains("feature-not-implemented"));

        // The server goes down and comes back: the program logs in again by itself.
        final XmppConnection lost = form.connection;
        MidletRunner.stopProsody();
        startServer();
        // Reconnection counts only when the form holds a different XmppConnection object whose
        // connected flag is set, not when the old one comes back.
        MidletRunner.waitFor("reconnected", new MidletRunner.Condition() {
            public boolean holds() {
                return form.connection != null && form.connection != lost && form.connection.connected;
            }
        });
        form.shutdown();
    }

    /** A plain XMPP client logged in as peer@ya.ru. */
    static final class Peer {
        private final InputStream in;
        private final OutputStream out;
        private final StringBuilder buf = new StringBuilder();

        Peer() throws Exception {
            Socket s = new Socket("localhost", 5222);
            // A read that gets no data for 10 s throws SocketTimeoutException, so the test fails
            // instead of hanging.
            s.setSoTimeout(10000);
            in = s.getInputStream();
            out = s.getOutputStream();
            String header = "<stream:stream to='ya.ru' xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams' version='1.0'>";
            write(header);
            read("</stream:features>");
            write("<auth xmlns='urn:ietf:params:xml:ns:xmpp-sasl' mechanism='PLAIN'>"
                    + Base64.getEncoder().encodeToString("\0peer\0secret".getBytes("UTF-8")) + "</auth>");
            read("<success");
            write(header);
            read("</stream:features>");
            // After the second stream header only bind is sent; read("</iq>") consumes its reply.
            write("<iq type='set' id='b'><bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'><resource>t</resource></bind></iq>");
            read("</iq>");
        }

        private void write(String s) throws Exception {
            out.write(s.getBytes("UTF-8"));
            out.flush();
        }

        /** Reads until marker has arrived; returns everything up to it and drops it from the buffer. */
        private String read(String marker) throws Exception {
            byte[] b = new byte[4096];
            int i;
            // The whole buffer is searched on each round, and the marker is plain text, not a
            // pattern.
            while ((i = buf.indexOf(marker)) < 0) {
                int n = in.read(b);
                assertTrue("server closed the stream", n > 0);
                buf.append(new String(b, 0, n, "UTF-8"));
            }
            // Everything up to and including the marker is returned and removed, so any stanzas
            // that arrived before it are dropped.
            String s = buf.substring(0, i + marker.length());
            buf.delete(0, i + marker.length());
            return s;
        }

        /** Sends a query and returns the reply stanza with the same id. */
        String ask(String iq, String id) throws Exception {
            write(iq);
            // Reading up to the id attribute cuts the reply's start tag short, so the stanza
            // starts at the last "<iq" in that text. For example, from "...<iq type='result'
            // id='q1'" the text from "<iq" on is kept, and read(">") adds the rest of the start
            // tag.
            String s = read("id='" + id + "'");
            s = s.substring(s.lastIndexOf("<iq")) + read(">");
            // A start tag ending in "/>" is the whole stanza; otherwise the rest is read up to
            // "</iq>".
            return s.endsWith("/>") ? s : s + read("</iq>");
        }
    }
}
