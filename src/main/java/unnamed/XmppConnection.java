package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * The XMPP connection: socket through SocketStream, stream header, SASL PLAIN, stream restart,
 * resource binding and session. Top-level stanzas read by the reader thread go to the
 * StanzaDispatcher inbox once the stream is negotiated.
 */
public final class XmppConnection extends XmlBuilder implements Runnable, StanzaSink {
    private final Account account;
    private final String url;
    private SocketStream stream;
    private XmlParser parser;
    /** Elements read during negotiation, before the reader thread hands them to the dispatcher. */
    private final Vector received = new Vector();
    private boolean started;
    boolean closed;
    private PingTask pingTask;
    public boolean connected;
    public boolean pingOutstanding;
    /** Set only when the server refused the credentials. */
    public ErrorInfo authError;

    public XmppConnection(Account account, String url) {
        this.account = account;
        this.url = url;
    }

    /** Connects, opens the stream, authenticates with SASL PLAIN and restarts the stream. */
    public final void open() throws Exception {
        this.stream = new SocketStream((StreamConnection) Connector.open(this.url));
        this.parser = new XmlParser(this);
        openStream();
        waitFor();
        XmlElement auth = new XmlElement("auth", null, null);
        auth.setAttribute("xmlns", "urn:ietf:params:xml:ns:xmpp-sasl");
        auth.setAttribute("mechanism", "PLAIN");
        // toUtf8 writes NUL as two bytes, so the separators are added after encoding.
        auth.text = StringUtils.encodeBase64(new StringBuffer().append('\0').append(StringUtils.toUtf8String(this.account.login))
                .append('\0').append(StringUtils.toUtf8String(this.account.password)).toString());
        writeStanza(auth);
        XmlElement reply = waitFor();
        if (!reply.getName().equals("success")) {
            this.authError = ErrorInfo.parse(reply);
            close();
            throw new IOException(this.authError.toString());
        }
        openStream();
        waitFor();
    }

    /** Starts the reader thread and the keep-alive, then lets the controller finish the login. */
    public final void start() {
        synchronized (this.received) {
            this.started = true;
            while (this.received.size() > 0) {
                StanzaDispatcher.getInstance().inbox.addElement(this.received.firstElement());
                this.received.removeElementAt(0);
            }
        }
        new Thread(this).start();
        this.pingTask = new PingTask(this, 60, this.account.keepAlive ? 3 : 1);
        StanzaDispatcher.getInstance().controller.connect();
    }

    /** Binds the account's resource and starts the session. */
    public final void bind() {
        IqStanza iq = new IqStanza(null, 0, "bind");
        iq.addChildNs("bind", "urn:ietf:params:xml:ns:xmpp-bind").addChild("resource", this.account.resource);
        sendStanza(iq);
        iq = new IqStanza(null, 0, "session");
        iq.addChildNs("session", "urn:ietf:params:xml:ns:xmpp-session");
        sendStanza(iq);
    }

    public final void close() {
        this.closed = true;
        this.connected = false;
        if (this.pingTask != null) {
            this.pingTask.timer.cancel();
        }
        try {
            sendRaw("</stream:stream>");
        } catch (Exception ignored) {
        }
        if (this.stream != null) {
            this.stream.close();
        }
    }

    /** Queued in the dispatcher's outbox, written once the session is ready. */
    public final void send(XmlElement stanza) {
        StanzaDispatcher.getInstance().enqueue(stanza, true);
    }

    /** Written at once; a write failure is reported as a lost connection. */
    public final void sendStanza(XmlElement stanza) {
        try {
            writeStanza(stanza);
        } catch (Exception e) {
            StanzaDispatcher.getInstance().onError(e);
        }
    }

    public final void writeStanza(XmlElement stanza) throws Exception {
        StringBuffer out = new StringBuffer();
        stanza.appendTo(out);
        this.stream.send(out);
    }

    public final void sendRaw(String data) throws IOException {
        this.stream.send(new StringBuffer(data));
    }

    private void openStream() throws IOException {
        sendRaw(new StringBuffer().append("<?xml version='1.0'?><stream:stream to='").append(this.account.domain)
                .append("' xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams' version='1.0'>").toString());
    }

    private int read(byte[] buffer) throws Exception {
        int n = this.stream.input.read(buffer);
        if (n < 0) {
            throw new IOException("Connection closed");
        }
        TrafficStats.getInstance().addReceived(n);
        this.parser.parse(buffer, n);
        return n;
    }

    /** Reads until the next top-level element during negotiation. */
    private XmlElement waitFor() throws Exception {
        byte[] buffer = new byte[1024];
        while (this.received.size() == 0) {
            read(buffer);
        }
        XmlElement element = (XmlElement) this.received.firstElement();
        this.received.removeElementAt(0);
        if (element.getName().equals("stream:error")) {
            throw new IOException(ErrorInfo.parse(element).toString());
        }
        return element;
    }

    public final void run() {
        byte[] buffer = new byte[1024];
        try {
            while (true) {
                read(buffer);
            }
        } catch (Exception e) {
            if (!this.closed) {
                this.connected = false;
                StanzaDispatcher.getInstance().onError(e);
            }
        }
    }

    public boolean startTag(String name, Vector attributes) {
        // The stream element stays open for the whole session; stanzas are its children.
        if (this.current == null && name.equals("stream:stream")) {
            return false;
        }
        return super.startTag(name, attributes);
    }

    public void endTag(String name) throws XmlException {
        if (this.current == null) {
            throw new XmlException("Stream closed");
        }
        super.endTag(name);
    }

    protected final void onElement(XmlElement element) {
        synchronized (this.received) {
            if (this.started) {
                StanzaDispatcher.getInstance().inbox.addElement(element);
            } else {
                this.received.addElement(element);
            }
        }
    }
}
