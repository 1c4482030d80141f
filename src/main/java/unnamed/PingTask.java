/*
 * Keeps an XMPP connection alive by running on its own timer at a fixed period set at
 * construction. type picks the probe: 1 sends a single space, 2 an empty iq, and 3 an XMPP ping
 * that marks the connection as waiting for a reply. Any failure goes to the dispatcher's error
 * handler.
 */
package unnamed;

import java.util.Timer;
import java.util.TimerTask;

public final class PingTask extends TimerTask {
  private final XmppConnection connection;
  Timer timer;
  private int type;

  public PingTask(XmppConnection connection, int intervalSeconds, int type) {
    super();
    this.connection = connection;
    this.timer = new Timer();
    this.type = type;
    long interval = intervalSeconds * 1000;
    // Delay and period are the same, so 30 seconds gives 30000 ms for both.
    this.timer.schedule(this, interval, interval);
  }

  public final void run() {
    try {
      XmppConnection connection = this.connection;
      switch(this.type) {
        case 1: {
          connection.sendRaw(" ");
          break;
        }
        case 2: {
          connection.sendRaw("<iq/>");
          return;
        }
        case 3: {
          // This class only ever sets the flag; if it is still true at the next run, a timeout is
          // reported instead of sending another ping.
          if (connection.pingOutstanding) {
            StanzaDispatcher.getInstance().onError(new Exception("Ping Timeout"));
            return;
          }

          IqStanza ping = new IqStanza(AppState.getInstance().account.getBareJid(), 1, "ping");
          ping.addChildNs("ping", "urn:xmpp:ping");
          connection.pingOutstanding = true;
          connection.send(ping);
        }
      }
    }
    catch(Exception e) {
      StanzaDispatcher.getInstance().onError(e);
    }
  }

}
