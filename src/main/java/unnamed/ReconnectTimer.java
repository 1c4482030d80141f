package unnamed;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Reconnects the contact list once, after the given number of seconds.
 */
final class ReconnectTimer extends TimerTask {
    private final Timer timer = new Timer();

    public ReconnectTimer(int seconds) {
        timer.schedule(this, seconds * 1000L);
    }

    public final void run() {
        timer.cancel();
        MainForm.getInstance().reconnect();
    }
}
