package unnamed;

import java.lang.reflect.Field;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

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
        boot(midletClass, "memory");
    }

    /** rms "file" keeps the record store in user.home/.microemulator, so a later boot reads it. */
    static void boot(String midletClass, String rms) {
        Headless.main(new String[] {"--appclassloader", "system", "--rms", rms, midletClass});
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
                Object screen = GameCanvas.getScreen();
                Assert.fail("timed out waiting for: " + what + " (screen " + screen
                        + (screen instanceof DialogScreen ? ": " + field(screen, "message") : "") + ")");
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

    /** Logs the main form in with AppState.account and waits until its session is bound. */
    static MainForm logIn() {
        final MainForm form = MainForm.getInstance();
        form.applyAccount();
        form.login(0);
        waitFor("session bound", new Condition() {
            public boolean holds() {
                return form.connection != null && form.connection.connected;
            }
        });
        return form;
    }

    /**
     * Starts prosody (if not running) and the mail component stub with a fresh mailbox, as the
     * program's servers; returns the component's process for the caller to destroy.
     */
    static Process startServers() throws Exception {
        Assert.assertEquals(0, new ProcessBuilder("bash", "stubs/prosody/start.sh").inheritIO().start().waitFor());
        java.io.File box = java.io.File.createTempFile("mailbox", ".txt");
        box.delete();
        java.io.File log = java.io.File.createTempFile("mail", ".log");
        box.deleteOnExit();
        log.deleteOnExit();
        Process mail = null;
        // While another test's component still holds mail.ya.ru, ours is refused and ends: start it again.
        for (long end = System.currentTimeMillis() + 60000L; !new String(java.nio.file.Files.readAllBytes(
                log.toPath())).contains("mail.ya.ru connected"); Thread.sleep(50L)) {
            Assert.assertTrue("mail component did not connect", System.currentTimeMillis() < end);
            if (mail == null || !mail.isAlive()) {
                mail = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/mail/MailComponent.java",
                        "mail.ya.ru", "stubsecret", "stubs/mail/seed.txt", box.getPath())
                        .redirectErrorStream(true).redirectOutput(log).start();
            }
        }
        // A test class may end with the MIDlet's exit, before its @AfterClass: the component goes with the JVM.
        final Process component = mail;
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                component.destroy();
            }
        });
        return mail;
    }

    /** Stops prosody (started by stubs/prosody/start.sh) and waits until it is gone. */
    static void stopProsody() throws Exception {
        final java.io.File pidFile = new java.io.File("/tmp/prosody-test/prosody.pid");
        String pid = new String(java.nio.file.Files.readAllBytes(pidFile.toPath())).trim();
        Assert.assertEquals(0, new ProcessBuilder("kill", pid).start().waitFor());
        waitFor("server stopped", new Condition() {
            public boolean holds() {
                return !pidFile.exists();
            }
        });
    }

    static void waitForScreen(final Class type) {
        waitFor(type.getName(), new Condition() {
            public boolean holds() {
                return type.isInstance(GameCanvas.getScreen());
            }
        });
    }

    /** The picture the last paint made. */
    static Image frame;

    /** Paints the canvas on the display's event thread, where key events and the device's paints run. */
    static void paint() {
        onEventThread(new Runnable() {
            public void run() {
                GameCanvas canvas = GameCanvas.getInstance();
                try {
                    Image image = Image.createImage(Math.max(1, canvas.getWidth()), Math.max(1, canvas.getHeight()));
                    canvas.paint(image.getGraphics());
                    frame = image;
                } catch (RuntimeException e) {
                    // a paint racing a screen change on another thread; the next round paints again
                }
            }
        });
    }

    /** A key press and release as the device delivers them, then a paint. */
    static void press(final int keyCode) {
        onEventThread(new Runnable() {
            public void run() {
                GameCanvas.getInstance().keyPressed(keyCode);
                GameCanvas.getInstance().keyReleased(keyCode);
            }
        });
        paint();
    }

    /** Runs r through Display.callSerially and waits (at most 5 s, none once the MIDlet ended) until it has run. */
    private static void onEventThread(final Runnable r) {
        if (midletEnded()) {
            return;
        }
        final CountDownLatch done = new CountDownLatch(1);
        GameCanvas.getDisplay().callSerially(new Runnable() {
            public void run() {
                try {
                    r.run();
                } finally {
                    done.countDown();
                }
            }
        });
        try {
            done.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** The device's key code of a game action (Canvas.UP, DOWN, LEFT, RIGHT, FIRE). */
    static int key(int gameAction) {
        return new Canvas() {
            protected void paint(Graphics g) {
            }
        }.getKeyCode(gameAction);
    }

    /** Types text into the text box the display shows and presses its command of the given type. */
    static void type(String text, int commandType) {
        final org.microemu.DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        waitFor("text box", new Condition() {
            public boolean holds() {
                return display.getCurrent() instanceof TextBox;
            }
        });
        final TextBox box = (TextBox) display.getCurrent();
        box.setString(text);
        Vector commands = display.getCurrentUI().getCommandsUI();
        for (int i = 0; i < commands.size(); i++) {
            Command c = ((org.microemu.device.ui.CommandUI) commands.elementAt(i)).getCommand();
            if (c.getCommandType() == commandType) {
                display.commandAction(c, box);
                waitFor("text box closed", new Condition() {
                    public boolean holds() {
                        return display.getCurrent() != box;
                    }
                });
                return;
            }
        }
        Assert.fail("no command of type " + commandType);
    }

    /** Opens the screen's left menu and picks the entry with this label. */
    static void choose(String label) {
        press(MenuCanvas.KEY_SOFT_LEFT);
        CommandList menu = (CommandList) field(((ItemListScreen) GameCanvas.getScreen()).commands, "activeMenu");
        for (int i = 0; i < menu.commands.size(); i++) {
            if (((Command) menu.commands.elementAt(i)).getLabel().equals(label)) {
                for (int j = menu.selected; j != i; j = (j + 1) % menu.commands.size()) {
                    press(key(Canvas.DOWN));
                }
                press(key(Canvas.FIRE));
                return;
            }
        }
        Assert.fail("no menu entry " + label);
    }

    /** Reads a private field, for results the user sees but the class does not expose. */
    static Object field(Object o, String name) {
        for (Class c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
        throw new IllegalArgumentException(name);
    }

    static boolean midletEnded() {
        return !(MIDletBridge.getCurrentMIDlet() instanceof YaOnline);
    }
}
