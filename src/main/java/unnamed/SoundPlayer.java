/*
 * Plays a notification sound and triggers vibration on a single background thread. getInstance
 * picks the first entry of MIME_TYPES the device reports as supported, creates the singleton and
 * starts its thread. signal only sets request flags and wakes that thread, and run performs the
 * vibration and then the sound, pausing after each. playSound replaces any previous Player and
 * falls back to a plain tone when no listed format is supported.
 */
package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

import midlet.YaOnline;

/**
 * Sound and vibration playback.
 */
public final class SoundPlayer implements Runnable, PlayerListener {
    private static final String[] MIME_TYPES = { "audio/amr", "audio/midi" };
    private static final String[] SOUND_PATHS = { "/notify.amr", "/notify.mid" };

    private static SoundPlayer instance;
    private static boolean supported = true;
    /**
     * Index into both MIME_TYPES and SOUND_PATHS. It stays 0 when nothing matches, so the first
     * pair is passed in, but playSound then plays a tone instead.
     */
    private static int typeIndex = 0;
    private String soundPath;
    private String contentType;
    private boolean playRequested;
    private Player player;
    /**
     * Set to 500 ms by the constructor; it is both the vibration length and the pause after each
     * action.
     */
    private int vibrateDuration;
    private boolean vibrateRequested;

    private SoundPlayer(String contentType, String soundPath) {
        this.soundPath = soundPath;
        this.contentType = contentType;
        this.vibrateDuration = 500;
    }

    private SoundPlayer() {
    }

    public synchronized static SoundPlayer getInstance() {
        if (instance == null) {
            boolean supported_content_found = false;
            String[] supported_types = Manager.getSupportedContentTypes(null);
            // The outer loop follows MIME_TYPES order, so audio/amr wins over audio/midi when both
            // are supported.
            content_type_loop: for (int i = 0; i < MIME_TYPES.length; i++) {
                for (int j = 0; j < supported_types.length; j++) {
                    if (MIME_TYPES[i].equals(supported_types[j])) {
                        typeIndex = i;
                        supported_content_found = true;
                        break content_type_loop;
                    }
                }
            }

            if (!supported_content_found) {
                supported = false;
            }
            instance = new SoundPlayer(MIME_TYPES[typeIndex], SOUND_PATHS[typeIndex]);
            new Thread(instance).start();
        }
        return instance;
    }

    /**
     * Start melody and/or vibration.
     *
     * @param type: 2 to play the sound, 1 to vibrate, or both combined.
     */
    public synchronized void signal(int type) {
        // type 3 requests both actions; other bits are ignored.
        if ((type & 2) != 0) {
            playRequested = true;
        }
        if ((type & 1) != 0) {
            vibrateRequested = true;
        }
        notifyAll();
    }

    public void run() {
        for (;;) {
            try {
                // Flags may be set again during a pass, so the loop repeats until both are clear.
                while (vibrateRequested || playRequested) {
                    if (vibrateRequested) {
                        // While the app is suspended on platform 2, a MIDI vibration sound is
                        // played in place of Display.vibrate.
                        if (YaOnline.instance.suspended
                                && DeviceUtil.getPlatform() == 2) {
                            playSound("/vib.mid", "audio/midi");
                        } else {
                            try {
                                if (vibrateDuration > 0) {
                                    GameCanvas.getInstance();
                                    GameCanvas.getDisplay().vibrate(vibrateDuration);
                                }
                            } catch (Throwable ignored) {}
                        }
                        vibrateRequested = false;
                        try {
                            Thread.sleep(vibrateDuration);
                        } catch (Exception ignored) {}
                    }
                    if (playRequested) {
                        playSound(soundPath, contentType);
                        playRequested = false;
                        try {
                            Thread.sleep(vibrateDuration);
                        } catch (Exception ignored) {}
                    }
                }
                // wait() requires holding the monitor
                synchronized (instance) {
                    // Woken by notifyAll in signal, which synchronizes on this same instance. The
                    // flags are checked again under the lock, so a signal meanwhile is not missed.
                    if (!vibrateRequested && !playRequested) wait();
                }
            } catch (Throwable ignored) {}
        }
    }

    /**
     * Play the given sound resource.
     */
    private void playSound(String soundPath, String type) {
        if (!supported) {
            try {
                // Plays tone 75 for 300 ms at volume 100 through MIDP Manager.playTone.
                Manager.playTone(75, 300, 100);
            } catch (Exception ignored) {}
            return;
        }
        // Releases the previous player first, so only one is alive at a time.
        stopPlayer();
        if (soundPath == null) {
            return;
        }
        try {
            player = Manager.createPlayer(getClass().getResourceAsStream(soundPath), type);
            player.addPlayerListener(this);
            player.realize();
            player.prefetch();
            player.start();
        } catch (Exception ignored) {
        }
    }

    /**
     * Listener events are ignored; players are released only by the next stopPlayer.
     */
    public void playerUpdate(Player player, String event, Object eventData) {
    }

    /**
     * Stop and release player.
     */
    private synchronized void stopPlayer() {
        if (player != null) {
            try {
                player.stop();
            } catch (Exception ignored) {}
            player.removePlayerListener(this);
            player.deallocate();
            player.close();
            player = null;
        }
    }
}
