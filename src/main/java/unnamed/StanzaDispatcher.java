/*
 * Runs one worker thread that routes incoming stanzas to registered handlers and the controller,
 * and writes queued outgoing stanzas to an XmppConnection. Each pass sleeps 100 ms, queues a tick
 * stanza every 201 passes, drains inbox oldest first, then flushes outbox while the session is
 * marked ready. connect supplies the connection and starts the thread, markReady enables writing,
 * and stop or a write failure ends the loop and clears readiness. An iq get or set that no one
 * handles is answered with an error stanza.
 */
package unnamed;

import java.util.Vector;

public final class StanzaDispatcher implements Runnable, StanzaSink {

    public MainForm controller;
    private Vector handlers;
    /**
     * Drained from index 0 by run, so stanzas are handled in arrival order.
     */
    Vector inbox;
    private Vector outbox;
    /**
     * Set by connect and run, cleared by stop; the loop checks it once per pass.
     */
    boolean running;
    public boolean ready;
    public XmppConnection sink;
    private static StanzaDispatcher instance;
    private int tickCount;
    /**
     * One element is reused for every tick rather than built each time.
     */
    private final XmlElement tickStanza;

    public static synchronized StanzaDispatcher getInstance() {
        if (instance == null) instance = new StanzaDispatcher();
        return instance;
    }

    private StanzaDispatcher() {
        this.controller = null;
        this.handlers = new Vector();
        this.tickCount = 0;
        this.tickStanza = new XmlElement("tick", null, null);
        this.inbox = new Vector();
        this.outbox = new Vector();
    }

    public final void replaceHandler(StanzaHandler handler) {
        Class handlerClass = handler.getClass();
        synchronized (this.handlers) {
            // Removes every handler whose runtime class is exactly the new one's; i-- keeps the
            // index on the element that shifted down after a removal.
            for (int i = 0; i < this.handlers.size(); i++)
                if (this.handlers.elementAt(i).getClass().equals(handlerClass)) {
                    this.handlers.removeElementAt(i);
                    i--;
                }
        }
        addHandler(handler);
    }

    public final void addHandler(StanzaHandler handler) {
        synchronized (this.handlers) {
            // A handler already present by equals is not added a second time.
            int i = this.handlers.indexOf(handler);
            if (i >= 0) return;
            this.handlers.addElement(handler);
        }
    }

    public final void removeHandler(StanzaHandler handler) {
        synchronized (this.handlers) {
            try {
                this.handlers.removeElement(handler);
            } catch (Exception ignored) {
            }
        }
    }

    public final void run() {
        try {
            this.running = true;
            while (this.running) {
                try {
                    Thread.sleep(100L);
                } catch (InterruptedException interrupted) {
                }
                // At about 100 ms per pass, 201 passes put a tick into inbox roughly every 20
                // seconds.
                this.tickCount += 1;
                if (this.tickCount > 200) {
                    this.tickCount = 0;
                    this.inbox.addElement(this.tickStanza);
                }
                int j;
                while (this.inbox.size() > 0) {
                    XmlElement stanza = (XmlElement) this.inbox.elementAt(0);
                    this.inbox.removeElementAt(0);
                    try {
                        // trace text is built but never output
                        new StringBuffer().append("[BLOCK ARRIVED]").append(stanza.toString());
                    } catch (Exception ignored) {
                    }
                    j = 0;
                    try {
                        int k = 0;
                        synchronized (this.handlers) {
                            // Handlers are asked in registration order, and k holds the latest
                            // result.
                            for (; j < this.handlers.size(); j++) {
                                try {
                                    // If a handler throws, k keeps the previous handler's result,
                                    // which cannot be 1 or 2 since those end the loop.
                                    k = ((StanzaHandler) this.handlers.elementAt(j)).handleStanza(stanza);
                                } catch (Exception handlerError) {
                                    stanza.toString();
                                }
                                // A result of 1 ends the search; 2 ends it and also removes that
                                // handler; any other value moves on to the next handler.
                                if (k == 1) break;
                                if (k == 2) {
                                    this.handlers.removeElementAt(j);
                                    break;
                                }
                            }
                        }
                        // The controller is asked only when the final result is 0, so a last
                        // handler returning any other value also stops the stanza here.
                        if ((k == 0) && (this.controller != null))
                            k = this.controller.handleStanza(stanza);
                        if ((k == 0) && ((stanza instanceof IqStanza))) {
                            XmlElement errorTag = null;
                            String str;
                            if (((str = stanza.getAttribute("type")).equals("get")) || (str.equals("set"))) {
                                // unanswered get/set requests are bounced back as errors
                                stanza.setAttribute("to", stanza.getAttribute("from"));
                                stanza.setAttribute("from", null);
                                stanza.setAttribute("type", "error");
                                ErrorInfo errorInfo = new ErrorInfo(3, null);
                                // The error child is built only for a nonzero code; its type
                                // number maps to modify, cancel, auth or wait, so type 4 gives
                                // wait, and any unknown number gives cancel.
                                if (errorInfo.code != 0) {
                                    errorTag = new XmlElement("error", null, null);
                                    switch (errorInfo.type) {
                                        case 1:
                                            str = "modify";
                                            break;
                                        case 2:
                                            str = "cancel";
                                            break;
                                        case 3:
                                            str = "auth";
                                            break;
                                        case 4:
                                            str = "wait";
                                            break;
                                        default:
                                            str = "cancel";
                                    }
                                    errorTag.setAttribute("type", str);
                                    errorTag.addChildNs(errorInfo.condition, "urn:ietf:params:xml:ns:xmpp-stanzas");
                                    if (errorInfo.text != null)
                                        errorTag.addChildNs("text", "urn:ietf:params:xml:ns:xmpp-stanzas").text = errorInfo.text;
                                }
                                stanza.addContent(errorTag);
                                // The reply goes straight to the connection through sendStanza,
                                // not through outbox, so it does not wait for ready.
                                this.sink.sendStanza(stanza);
                            }
                        }
                    } catch (Throwable ignored) {
                    }
                }
                // The outbox is flushed once per pass, only after the inbox is empty.
                flushOutbox();
            }
        } catch (Throwable ignored) {
        }
    }

    /** Hands the dispatcher its connection and starts the worker unless it is running. */
    public final void connect(XmppConnection sink) {
        this.sink = sink;
        // A second connect while the thread runs only replaces the sink.
        if (!this.running) {
            this.running = true;
            new Thread(this).start();
        }
    }

    /** The session is ready: the outbox is written from the next pass on. */
    public final void markReady() {
        this.ready = true;
    }

    public final void stop() {
        // The loop ends at its next check of running, and queued outbox elements are kept.
        synchronized (this) {
            this.running = false;
            this.ready = false;
        }
    }

    /**
     * Stops the loop first, then passes the error to the controller if one is set.
     */
    public final void onError(Throwable error) {
        stop();
        if (this.controller != null) this.controller.handleError(error);
    }

    /**
     * Writes queued elements oldest first and removes each one only after writeStanza returns, so
     * a failed element stays first in the queue. Writing stops when the session is not ready or
     * the connection is closed, and a write exception clears ready and calls onError, which ends
     * the loop.
     */
    private void flushOutbox() {
        XmlElement element;
        synchronized (this.outbox) {
            while (this.outbox.size() > 0) {
                if (!this.ready || this.sink.closed) break;
                element = (XmlElement) this.outbox.firstElement();
                try {
                    this.sink.writeStanza(element);
                    this.outbox.removeElement(element);
                } catch (Exception sendError) {
                    this.ready = false;
                    onError(sendError);
                    return;
                }
            }
        }
    }

    public final void send(XmlElement stanza) {
        enqueue(stanza, true);
    }

    public final void enqueue(XmlElement element, boolean flag) {
        // Activity is reported to MainForm on every send, and the element is written later by the
        // worker's next flush.
        MainForm.getInstance().notifyActivity();
        synchronized (this.outbox) {
            this.outbox.addElement(element);
        }
    }
}
