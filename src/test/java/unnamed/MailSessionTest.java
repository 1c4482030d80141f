package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.Command;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The mail jobs through the MIDlet, logged in as test@ya.ru against prosody (stubs/prosody) and
 * the mail component (stubs/mail, started here with a fresh copy of its seed mailbox).
 */
public class MailSessionTest {
    private static Process component;
    private static MailList list;

    @BeforeClass
    public static void boot() throws Exception {
        assertEquals(0, new ProcessBuilder("stubs/prosody/start.sh").inheritIO().start().waitFor());
        File dir = Files.createTempDirectory("mail-stub").toFile();
        final File log = new File(dir, "component.log");
        component = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/mail/MailComponent.java",
                "mail.ya.ru", "stubsecret", "stubs/mail/seed.txt", new File(dir, "mailbox.txt").getPath())
                .redirectErrorStream(true).redirectOutput(log).start();
        MidletRunner.boot("midlet.YaOnline");
        MidletRunner.waitFor("mail component connected", new MidletRunner.Condition() {
            public boolean holds() {
                try {
                    return new String(Files.readAllBytes(log.toPath())).indexOf("connected") >= 0;
                } catch (Exception e) {
                    return false;
                }
            }
        });
        Account account = new Account();
        account.login = "test";
        account.password = "secret";
        AppState.account = account;
        AppState.getInstance();
        final MainForm form = MainForm.getInstance();
        form.applyAccount();
        form.login(0);
        MidletRunner.waitFor("session bound", new MidletRunner.Condition() {
            public boolean holds() {
                return form.connection != null && form.connection.connected;
            }
        });
        list = MailList.getInstance();
        list.refresh();
        list.reload();
        waitForPage("1", 1);
    }

    @AfterClass
    public static void stop() {
        component.destroy();
    }

    /** Waits until the list shows page p of folder f: row 0 is a mail on page 1, the pager later. */
    private static void waitForPage(final String folder, final int p) {
        MidletRunner.waitFor("page " + p + " of folder " + folder, new MidletRunner.Condition() {
            public boolean holds() {
                FolderNode node = AccountInfo.getInstance().getSelectedFolder();
                return node != null && folder.equals(node.id) && list.page == p && list.getItemCount() > 0
                        && (p > 1 ? list.getItem(0) instanceof CounterItem : list.getItem(0) instanceof MailListItem);
            }
        });
    }

    private static void openInbox() {
        GameCanvas.getInstance().setScreen(list);
        list.clearItems();
        list.setFolder("1");
        waitForPage("1", 1);
    }

    private static MailListItem mail(String subject) {
        for (int i = 0; i < list.getItemCount(); i++) {
            if (list.getItem(i) instanceof MailListItem && subject.equals(((MailListItem) list.getItem(i)).name)) {
                return (MailListItem) list.getItem(i);
            }
        }
        return null;
    }

    private static String names() {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < list.getItemCount(); i++) {
            sb.append(list.getItem(i)).append('|');
        }
        return sb.toString();
    }

    private static void waitFor(String what, MidletRunner.Condition condition) {
        MidletRunner.waitFor(what, condition);
    }

    private static void send(String to, String subject, String commandField) throws Exception {
        MessageView.composeTo(to);
        MessageView view = MessageView.getInstance();
        ((TextItem) view.getItem(0)).setBody(subject);
        ((TextItem) view.getItem(view.getItemCount() - 1)).setBody("Text of " + subject);
        java.lang.reflect.Field command = MessageView.class.getDeclaredField(commandField);
        command.setAccessible(true);
        view.commandAction((Command) command.get(view), null);
    }

    @Test
    public void foldersAndPages() throws Exception {
        openInbox();
        // 10 mails a page, then the pager row that loads page 2
        assertTrue(list.getItem(list.getItemCount() - 1) instanceof CounterItem);
        list.cursor = list.getItemCount() - 1;
        list.selectItem();
        waitForPage("1", 2);
        // the folder menu opens the drafts
        SubFolderMenu menu = new SubFolderMenu(list, false);
        list.clearItems();
        menu.onCommand((Command) menu.commands.elementAt(2));
        waitForPage("3", 1);
        assertTrue(names(), mail("Unfinished letter") != null);
    }

    @Test
    public void readAMail() throws Exception {
        openInbox();
        list.cursor = 0;
        final MailListItem welcome = mail("Welcome to the mail box");
        while (list.getItem(list.cursor) != welcome) {
            list.cursor++;
        }
        list.selectItem();
        waitFor("mail body", new MidletRunner.Condition() {
            public boolean holds() {
                return welcome.body != null;
            }
        });
        assertTrue(welcome.body.indexOf("first mail") >= 0);
        assertEquals(MessageView.getInstance(), GameCanvas.getScreen());
    }

    @Test
    public void sentMailArrivesWithTheNewMailHeadline() throws Exception {
        openInbox();
        send("test@ya.ru", "To myself", "sendCommand");
        waitFor("the headline's reload", new MidletRunner.Condition() {
            public boolean holds() {
                return mail("To myself") != null && mail("To myself").unread;
            }
        });
        // a draft is kept in the drafts folder
        send("peer@ya.ru", "Later", "saveDraftCommand");
        list.setFolder("3");
        waitFor("the draft", new MidletRunner.Condition() {
            public boolean holds() {
                return mail("Later") != null;
            }
        });
    }

    @Test
    public void markMoveAndDelete() throws Exception {
        openInbox();
        final MailListItem note9 = mail("Note 9");
        assertTrue(note9.unread);
        list.markRead(note9);
        waitFor("marked read", new MidletRunner.Condition() {
            public boolean holds() {
                return !note9.unread;
            }
        });
        list.moveMail(mail("Note 8"), "4");
        waitFor("moved to spam", new MidletRunner.Condition() {
            public boolean holds() {
                return mail("Note 8") == null && list.getItem(0) instanceof MailListItem;
            }
        });
        list.deleteMail(mail("Note 7"));
        waitFor("deleted", new MidletRunner.Condition() {
            public boolean holds() {
                return mail("Note 7") == null;
            }
        });
        list.clearItems();
        list.setFolder("4");
        waitForPage("4", 1);
        assertTrue(mail("Note 8") != null);
    }

    @Test
    public void searchAndBackToTheFolder() throws Exception {
        openInbox();
        list.startSearch();
        MidletRunner.waitForScreen(DataFormScreen.class);
        DataFormScreen form = (DataFormScreen) GameCanvas.getScreen();
        ((MultiTapInputField) form.getItem(1)).setText("weekly");
        form.commandAction(form.okCommand, null);
        waitFor("search results", new MidletRunner.Condition() {
            public boolean holds() {
                return "search".equals(AccountInfo.getInstance().getSelectedFolder().type) && mail("Weekly news") != null;
            }
        });
        assertEquals(1, list.getItemCount());
    }
}
