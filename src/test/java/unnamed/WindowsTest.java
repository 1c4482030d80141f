package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

import midlet.YaOnline;

/** The window ring (mail list, contact list, chats), the windows list, and minimise. */
public class WindowsTest {

    /** The MIDlet with test@ya.ru's password stored: it logs in by itself. */
    public static class LoggedIn extends YaOnline {
        public LoggedIn() {
            Account account = new Account();
            account.login = "test";
            account.password = "secret";
            // Saved in the constructor, before the MIDlet starts, so start-up finds the stored
            // password.
            account.save();
        }
    }

    /**
     * Server process from startServers; logOut destroys it.
     */
    private static Process mail;

    @BeforeClass
    public static void boot() throws Exception {
        mail = MidletRunner.startServers();
        MidletRunner.boot(LoggedIn.class.getName());
        LoginTest.waitForSession(null);
        MidletRunner.waitForScreen(MailList.class);
    }

    @AfterClass
    public static void logOut() {
        MainForm.getInstance().shutdown();
        mail.destroy();
    }

    /**
     * Presses the key for a game action and blocks until a screen of the given class is shown.
     */
    private static void press(int gameAction, Class screen) {
        MidletRunner.press(MidletRunner.key(gameAction));
        MidletRunner.waitForScreen(screen);
    }

    @Test
    public void ringStepsBetweenMailContactsAndChatsAndWindowsListOpensOne() throws Exception {
        // From the mail list, RIGHT moves to the contact list on the main form.
        press(Canvas.RIGHT, MainForm.class);
        MainForm form = MainForm.getInstance();
        for (int i = 0; i < 20 && !(form.getCurrentItem() instanceof BaseEntry
                && "peer@ya.ru".equals(((BaseEntry) form.getCurrentItem()).jid)); i++) {
            MidletRunner.press(MidletRunner.key(Canvas.DOWN));
        }
        press(Canvas.FIRE, ChatScreen.class);
        ChatScreen chat = (ChatScreen) GameCanvas.getScreen();
        // RIGHT from the chat goes round to the mail list; LEFT then retraces the chat and the
        // main form.
        press(Canvas.RIGHT, MailList.class);
        press(Canvas.LEFT, ChatScreen.class);
        press(Canvas.LEFT, MainForm.class);

        MidletRunner.choose(ResourceStrings.windows);
        MidletRunner.waitForScreen(FolderListScreen.class);
        // Three windows: mail list, contact list and the one chat.
        assertEquals(3, ((ItemListScreen) GameCanvas.getScreen()).getItemCount());
        MidletRunner.press(MidletRunner.key(Canvas.DOWN));
        MidletRunner.press(MenuCanvas.KEY_SOFT_LEFT);
        MidletRunner.waitForScreen(ChatScreen.class);
        assertSame(chat, GameCanvas.getScreen());

        // Minimise hands the display over (MicroEmulator keeps showing it, as MIDP allows for
        // setCurrent(null)); the next start shows the same screen.
        MidletRunner.choose(ResourceStrings.minimize);
        MidletRunner.waitFor("suspended", new MidletRunner.Condition() {
            public boolean holds() {
                return YaOnline.instance.suspended;
            }
        });
        // Calling startApp through MIDletBridge resumes the MIDlet the way the platform would.
        MIDletBridge.getMIDletAccess().startApp();
        MidletRunner.waitFor("shown again", new MidletRunner.Condition() {
            public boolean holds() {
                return !YaOnline.instance.suspended && GameCanvas.getDisplay().getCurrent() == GameCanvas.getInstance();
            }
        });
        assertSame(chat, GameCanvas.getScreen());

        // Closing the first window (the mail list) shows the one that followed it.
        ScreenRing.getInstance().showScreen(MailList.getInstance());
        MailList.getInstance().goBack();
        assertSame(MainForm.getInstance(), GameCanvas.getScreen());
    }
}
