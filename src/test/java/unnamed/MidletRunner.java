package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Assert;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import midlet.YaOnline;

/**
 * Boots a MIDlet in MicroEmulator's headless mode inside the test JVM (in-memory record store,
 * system class loader, so the test sees the MIDlet's own statics) and drives it through
 * GameCanvas. Headless mode never paints, so waiting paints the canvas as a device would.
 * One boot per JVM: surefire forks a fresh JVM for each test class.
 */
final class MidletRunner {
    interface Condition {
        boolean holds();
    }

    private MidletRunner() {
    }

    static void boot(String midletClass) {
        Headless.main(new String[] {"--appclassloader", "system", midletClass});
        waitFor("MIDlet started", new Condition() {
            public boolean holds() {
                return YaOnline.instance != null && GameCanvas.getScreen() != null;
            }
        });
    }

    /** Paints the canvas and checks the condition until it holds; fails after 20 s. */
    static void waitFor(String what, Condition condition) {
        long end = System.currentTimeMillis() + 20000L;
        while (true) {
            paint();
            if (condition.holds()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                Assert.fail("timed out waiting for: " + what + " (screen " + GameCanvas.getScreen() + ")");
            }
            synchronized (MidletRunner.class) {
                try {
                    MidletRunner.class.wait(50L);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    static void waitForScreen(final Class type) {
        waitFor(type.getName(), new Condition() {
            public boolean holds() {
                return type.isInstance(GameCanvas.getScreen());
            }
        });
    }

    static void paint() {
        GameCanvas canvas = GameCanvas.getInstance();
        try {
            Image image = Image.createImage(Math.max(1, canvas.getWidth()), Math.max(1, canvas.getHeight()));
            Graphics g = image.getGraphics();
            canvas.paint(g);
        } catch (RuntimeException e) {
            // a paint racing a screen change; the next round paints again
        }
    }

    static void press(int keyCode) {
        GameCanvas.getInstance().keyPressed(keyCode);
        GameCanvas.getInstance().keyReleased(keyCode);
        paint();
    }

    static boolean midletEnded() {
        return !(MIDletBridge.getCurrentMIDlet() instanceof YaOnline);
    }
}
