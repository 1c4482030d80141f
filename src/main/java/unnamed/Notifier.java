/*
 * Runs notification sound and vibration on one background thread. getInstance creates the single
 * instance, picks a media type the device supports and starts the thread. request sets flags and
 * wakes the thread, which vibrates and then plays the sound, sleeping duration milliseconds after
 * each, and waits on the instance whenever no flag is set. If neither type is supported, a plain
 * tone is played instead of the file.
 */
package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class Notifier
implements Runnable,
PlayerListener {
    private static Notifier instance;
    private Player player;
    private static final String[] supportedTypes;
    private static boolean mediaSupported;
    private static int typeIndex;
    private int duration;
    private String resourcePath;
    private String mediaType;
    private boolean soundRequested;
    private boolean vibrateRequested;

    private Notifier(String mediaType, String resourcePath, int duration) {
        this.resourcePath = resourcePath;
        this.mediaType = mediaType;
        this.duration = duration;
    }

    private Notifier() {
    }

    /**
     * The first call picks the media type and starts the worker thread;
     * the sound files (/notify.amr, /notify.mid) follow the same index order as supportedTypes.
     */
    public static Notifier getInstance() {
        if (instance == null) {
            Notifier.detectSupportedType();
            // 500 ms is both the vibration length and the pause after each action. If no type
            // matched, typeIndex stays 0, and playSound plays a tone instead of the file.
            instance = new Notifier(supportedTypes[typeIndex], new String[]{"/notify.amr", "/notify.mid"}[typeIndex], 500);
            new Thread(Notifier.instance).start();
        }
        return instance;
    }

    /**
     * Bit value 2 requests sound and 1 vibration, so 3 asks for both; repeated requests before the
     * thread acts merge into one.
     */
    public final synchronized void request(int flags) {
        if ((flags & 2) != 0) {
            this.soundRequested = true;
        }
        if ((flags & 1) != 0) {
            this.vibrateRequested = true;
        }
        // Wakes the worker blocked in wait, which needs this monitor, held by this synchronized
        // method.
        this.notifyAll();
    }

    public final void run() {
        while (true) {
            try {
                while (true) {
                    if (this.vibrateRequested) {
                        this.vibrate();
                        this.vibrateRequested = false;
                        try {
                            Thread.sleep(this.duration);
                        } catch (Exception e) {
                        }
                    }
                    if (this.soundRequested) {
                        this.playSound();
                        this.soundRequested = false;
                        try {
                            Thread.sleep(this.duration);
                        } catch (Exception e) {
                        }
                    }
                    if (!this.soundRequested && !this.vibrateRequested) {
                        // instance is this object, so the lock taken is the monitor that wait
                        // needs; the thread sleeps only when neither flag is set.
                        synchronized (instance) {
                            this.wait();
                        }
                    }
                }
            } catch (Throwable t) {
                // keep the notifier thread alive
            }
        }
    }

    private void vibrate() {
        try {
            if (this.duration > 0) {
                GameCanvas.getInstance();
                GameCanvas.getDisplay().vibrate(this.duration);
            }
        } catch (Throwable t) {
        }
    }

    /**
     * Without a supported media type it plays a tone: note 75 for 300 ms at volume 100.
     */
    private void playSound() {
        if (!mediaSupported) {
            try {
                Manager.playTone(75, 300, 100);
            } catch (Exception e) {
            }
            return;
        }
        // The previous player is released first, so only one player is held at a time.
        this.stopPlayer();
        if (this.resourcePath != null) {
            try {
                this.player = Manager.createPlayer(this.getClass().getResourceAsStream(this.resourcePath), this.mediaType);
                this.player.addPlayerListener(this);
                this.player.realize();
                this.player.prefetch();
                this.player.start();
            } catch (Exception ex) {
            }
        }
    }

    public final void playerUpdate(Player player, String event, Object data) {
    }

    /**
     * A failing stop is ignored so the listener is still removed and the player still released.
     */
    private synchronized void stopPlayer() {
        if (this.player != null) {
            try {
                this.player.stop();
            } catch (Exception e) {
            }
            this.player.removePlayerListener(this);
            this.player.deallocate();
            this.player.close();
        }
        this.player = null;
    }

    /**
     * The first entry of supportedTypes found in the device's list wins, so AMR is preferred over
     * MIDI. A null protocol asks for the types of every protocol.
     */
    private static void detectSupportedType() {
        String[] available = Manager.getSupportedContentTypes(null);
        int i = 0;
        while (i < supportedTypes.length) {
            int j = 0;
            while (j < available.length) {
                if (supportedTypes[i].equals(available[j])) {
                    Notifier.typeIndex = i;
                    mediaSupported = true;
                    return;
                }
                ++j;
            }
            ++i;
        }
        mediaSupported = false;
    }

    static {
        supportedTypes = new String[]{"audio/amr", "audio/midi"};
        // Replaced by the result of detectSupportedType on the first getInstance.
        mediaSupported = true;
        typeIndex = 0;
    }
}
