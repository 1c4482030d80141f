package unnamed;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Logs the contact list in again once, after the given number of seconds.
 */
final class ReconnectTimer extends TimerTask {
    private final Timer timer = new Timer();

    public ReconnectTimer(int seconds) {
        timer.schedule(this, seconds * 1000L);
    }

    public final void run() {
        timer.cancel();
        // The status held before the connection was lost is restored with the login.
        MainForm mainForm = MainForm.getInstance();
        mainForm.login(mainForm.savedPresence);
    }
}
