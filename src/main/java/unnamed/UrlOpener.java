/*
 * Hands one URL to the midlet's platformRequest on its own thread, ignoring any exception.
 */
package unnamed;

import midlet.YaOnline;

final class UrlOpener extends Thread {
    private final String url;

    UrlOpener(String url) {
        this.url = url;
    }

    public void run() {
        try {
            YaOnline.instance.platformRequest(url);
        } catch (Exception ignored) {
        }
    }
}
