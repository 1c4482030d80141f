package unnamed;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Logging in through the welcome and login forms against prosody (stubs/prosody/start.sh). */
public class LoginTest {

    private static Process mail;

    @BeforeClass
    public static void boot() throws Exception {
        mail = MidletRunner.startServers();
        // The record store is kept in files, so that a restart in a new JVM finds the account.
        System.setProperty("user.home", Files.createTempDirectory("logintest").toString());
        MidletRunner.boot("midlet.YaOnline", "file");
        MidletRunner.waitForScreen(WelcomeForm.class);
    }

    @AfterClass
    public static void stop() {
        mail.destroy();
    }

    /** The restart: a new JVM with the same record store logs in by itself (exit code 0). */
    public static void main(String[] args) {
        try {
            MidletRunner.boot("midlet.YaOnline", "file");
            waitForSession(null);
            MidletRunner.waitForScreen(MailList.class);
            System.exit(0);
        } catch (Throwable t) {
            t.printStackTrace();
            System.exit(1);
        }
    }

    /** Waits until a session other than the given one is up and the contact list holds peer in "Friends". */
    static void waitForSession(final XmppConnection old) {
        final MainForm form = MainForm.getInstance();
        MidletRunner.waitFor("roster shown", new MidletRunner.Condition() {
            public boolean holds() {
                if (form.connection == null || form.connection == old || !form.connection.connected) {
                    return false;
                }
                for (int i = 0; i < form.getItemCount(); i++) {
                    Pane p = form.getItem(i);
                    if (p instanceof BaseEntry && "peer@ya.ru".equals(((BaseEntry) p).jid)
                            && "Friends".equals(((BaseEntry) p).group.title)) {
                        return true;
                    }
                }
                return false;
            }
        });
    }

    private static void dialogSays(String text) {
        MidletRunner.waitForScreen(CommandForm.class);
        assertEquals(text, MidletRunner.field(GameCanvas.getScreen(), "message"));
        MidletRunner.press(MenuCanvas.KEY_SOFT_LEFT); // Close
        MidletRunner.waitForScreen(LoginForm.class);
    }

    private static void enter(String text) {
        MidletRunner.press(MidletRunner.key(Canvas.FIRE));
        MidletRunner.type(text, Command.OK);
    }

    @Test
    public void formsRefuseBadLoginsThenLogInAndARestartLogsInWithTheSavedPassword() throws Exception {
        MidletRunner.press(MenuCanvas.KEY_SOFT_LEFT); // Log in
        MidletRunner.waitForScreen(LoginForm.class);
        MidletRunner.press(MenuCanvas.KEY_SOFT_LEFT); // OK with an empty login
        dialogSays(ResourceStrings.loginIncorrect);

        enter("test");
        MidletRunner.press(MidletRunner.key(Canvas.FIRE));
        MidletRunner.type("nobody", Command.BACK); // Close keeps "test"
        MidletRunner.press(MidletRunner.key(Canvas.DOWN));
        enter("wrong");
        MidletRunner.press(MenuCanvas.KEY_SOFT_LEFT);
        dialogSays(ResourceStrings.wrongCredentials);

        MidletRunner.press(MidletRunner.key(Canvas.DOWN));
        enter("secret");
        MidletRunner.press(MenuCanvas.KEY_SOFT_LEFT);
        waitForSession(null);

        // Log out and in again from the account form (Settings, Connection).
        XmppConnection first = MainForm.getInstance().connection;
        MidletRunner.choose(ResourceStrings.settings);
        MidletRunner.press(MidletRunner.key(Canvas.FIRE)); // Connection
        MidletRunner.waitForScreen(LoginForm.class);
        MidletRunner.press(MenuCanvas.KEY_SOFT_LEFT);
        waitForSession(first);

        // Exit, and start again in a new JVM: the saved password logs in by itself.
        MidletRunner.choose(ResourceStrings.exit);
        MidletRunner.waitFor("MIDlet destroyed", new MidletRunner.Condition() {
            public boolean holds() {
                return MidletRunner.midletEnded();
            }
        });
        MainForm.getInstance().shutdown(); // on a phone the VM ends with the MIDlet, and the socket with it
        Process restart = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), "-Duser.home=" + System.getProperty("user.home"),
                "-Djdk.net.hosts.file=" + System.getProperty("jdk.net.hosts.file"), "-Djava.awt.headless=true", LoginTest.class.getName())
                .inheritIO().start();
        assertEquals(0, restart.waitFor());
    }
}
