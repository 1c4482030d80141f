package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.Headless;
import org.microemu.device.j2se.J2SEDevice;

/**
 * The mail jobs through the MIDlet, logged in as test@ya.ru against prosody (stubs/prosody) and
 * the mail component (stubs/mail, started here with a fresh copy of its seed mailbox). Commands
 * are given as the menu gives them (commandAction), pop-ups and dialogs are answered with keys.
 */
public class MailSessionTest {
    private static Process component;
    private static MailList list;
    private static File root;

    /** The headless device, counting the vibrations asked of it. */
    public static class Phone extends J2SEDevice {
        static int vibrations;

        public boolean vibrate(int duration) {
            vibrations++;
            return true;
        }
    }

    @BeforeClass
    public static void boot() throws Exception {
        component = MidletRunner.startServers();
        // the JSR-75 file system, with one root "card/", for saving attachments
        root = Files.createTempDirectory("fs").toFile();
        new File(root, "card").mkdir();
        HashMap config = new HashMap();
        config.put("fsRoot", root.getPath());
        new org.microemu.cldc.file.FileSystem().registerImplementation(config);
        Headless.main(new String[] {"--appclassloader", "system", "--device", Phone.class.getName(), "midlet.YaOnline"});
        // The start has settled (no stored account) before the test logs in.
        MidletRunner.waitForScreen(WelcomeForm.class);
        Account account = new Account();
        account.login = "test";
        account.password = "secret";
        AppState.account = account;
        AppState.getInstance();
        MidletRunner.logIn();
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
        waitFor("page " + p + " of folder " + folder, new MidletRunner.Condition() {
            public boolean holds() {
                FolderNode node = AccountInfo.getInstance().getSelectedFolder();
                return node != null && folder.equals(node.id) && list.page == p && list.getItemCount() > 0
                        && (p > 1 ? list.getItem(0) instanceof CounterItem : list.getItem(0) instanceof MailListItem);
            }
        });
    }

    private static void openFolder(String id) {
        GameCanvas.getInstance().setScreen(list);
        list.clearItems();
        list.setFolder(id);
        waitForPage(id, 1);
    }

    private static MailListItem mail(String subject) {
        for (int i = 0; i < list.getItemCount(); i++) {
            if (list.getItem(i) instanceof MailListItem && subject.equals(((MailListItem) list.getItem(i)).name)) {
                return (MailListItem) list.getItem(i);
            }
        }
        return null;
    }

    /** Puts the cursor on the mail with this subject. */
    private static MailListItem select(String subject) {
        MailListItem item = mail(subject);
        assertTrue(subject + " in " + names(), item != null);
        list.cursor = 0;
        while (list.getItem(list.cursor) != item) {
            list.cursor++;
        }
        return item;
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

    /** Waits until the mail with this subject has left the shown page of mails. */
    private static void waitGone(String what, final String subject) {
        waitFor(what, new MidletRunner.Condition() {
            public boolean holds() {
                return mail(subject) == null && list.getItem(0) instanceof MailListItem;
            }
        });
    }

    /** Gives one of the screen's menu commands (a private Command field) as the menu does. */
    private static void command(Object screen, String name) throws Exception {
        ((javax.microedition.lcdui.CommandListener) screen).commandAction((Command) MidletRunner.field(screen, name), null);
    }

    /** Picks entry n of the open pop-up menu: n times down, then fire. */
    private static void pick(int n) {
        MidletRunner.paint();
        for (int i = 0; i < n; i++) {
            MidletRunner.press(MidletRunner.key(Canvas.DOWN));
        }
        MidletRunner.press(MidletRunner.key(Canvas.FIRE));
    }

    /** Answers yes in the confirmation dialog on screen. */
    private static void yes() {
        MidletRunner.waitForScreen(CommandForm.class);
        MidletRunner.press(MenuCanvas.KEY_SOFT_LEFT);
    }

    private static MessageView compose(String to, String subject) {
        MessageView view = MessageView.getInstance();
        ((TextItem) view.getItem(0)).onTextChanged(subject);
        ((TextItem) view.getItem(1)).onTextChanged(to);
        ((TextItem) view.getItem(view.getItemCount() - 1)).onTextChanged("Text of " + subject);
        return view;
    }

    /** True when the mail view shows the picture of its first image. */
    private static boolean picture() {
        try {
            MessageView v = MessageView.getInstance();
            return ((ChunkedImage) ((java.util.Vector) MidletRunner.field(v, "imageAttachments")).elementAt(0)).getImage() != null;
        } catch (Exception e) {
            return false;
        }
    }

    /** Opens the mail with this subject from the list and waits until it shows the text. */
    private static MessageView open(String subject, String text) {
        GameCanvas.getInstance().setScreen(list);
        select(subject);
        list.selectItem();
        return waitForBody(text);
    }

    private static MessageView waitForBody(final String text) {
        waitFor("a mail view showing " + text, new MidletRunner.Condition() {
            public boolean holds() {
                MessageView view = MessageView.getInstance();
                return view != null && GameCanvas.getScreen() == view && body(view).indexOf(text) >= 0;
            }
        });
        return MessageView.getInstance();
    }

    /** In the folder browser the save offers: into the root "card/", then Save. */
    private static void saveIntoCard() throws Exception {
        MidletRunner.waitForScreen(FileBrowserScreen.class);
        final FileBrowserScreen browser = (FileBrowserScreen) GameCanvas.getScreen();
        MidletRunner.press(MidletRunner.key(Canvas.FIRE));
        waitFor("card/", new MidletRunner.Condition() {
            public boolean holds() {
                return "card/".equals(browser.getHeaderItem().elementAt(0));
            }
        });
        command(browser, "selectCommand");
    }

    /** The target of the link selected in the body ("" when none). */
    private static String link(MessageView view) throws Exception {
        int line = ((Integer) MidletRunner.field(view, "selectedLineIndex")).intValue();
        if (line < 0) {
            return "";
        }
        java.util.Vector flow = (java.util.Vector) ((TextItem) view.getItem(view.getItemCount() - 1)).items.elementAt(line);
        for (int j = ((Integer) MidletRunner.field(view, "selectedPosition")).intValue(); j < flow.size() - 1; j++) {
            Object o = flow.elementAt(j);
            if (o instanceof Integer && (((Integer) o).intValue() & 0xff000000) == 0x0A000000) {
                return (String) flow.elementAt(j + 1);
            }
        }
        return "";
    }

    private static String body(MessageView view) {
        return String.valueOf(((TextItem) view.getItem(view.getItemCount() - 1)).body);
    }

    @Test
    public void foldersPagesAndTheFolderMenu() throws Exception {
        openFolder("1");
        // 10 mails a page, then the pager row that loads page 2; page 2's top pager goes back
        assertTrue(list.getItem(list.getItemCount() - 1) instanceof CounterItem);
        list.cursor = list.getItemCount() - 1;
        // reply and forward keys on the pager row do nothing
        list.onKeyPressed(Canvas.KEY_NUM5);
        list.onKeyPressed(Canvas.KEY_NUM6);
        list.selectItem();
        waitForPage("1", 2);
        list.cursor = 0;
        list.selectItem();
        waitForPage("1", 1);
        // the menu's folder command: the pop-up lists Inbox, Sent, Drafts, Spam, Trash
        command(list, "foldersCommand");
        list.clearItems();
        pick(2);
        waitForPage("3", 1);
        assertTrue(names(), mail("Unfinished letter") != null);
        // the folder key
        MidletRunner.press(Canvas.KEY_POUND);
        list.clearItems();
        pick(3);
        waitForPage("4", 1);
        assertTrue(names(), mail("You won!") != null && mail("Unfinished letter") == null);
    }

    @Test
    public void readPlainAndHtmlMailsWithPreviousNextAndLinks() throws Exception {
        openFolder("1");
        select("Welcome to the mail box");
        command(list, "viewCommand");
        MessageView view = waitForBody("first mail");
        // previous mail: the HTML one, shown as text with its link
        view.pageUp();
        view = waitForBody("Weekly news");
        assertTrue(body(view), body(view).indexOf("the news site") >= 0 && body(view).indexOf("<p>") < 0);
        view.pageDown();
        view = waitForBody("first mail");
        // the links of the body: down goes to the body, then from link to link (the phone, the
        // address); fire on the address writes to it
        for (int i = 0; i < 10 && !link(view).startsWith("mailto:"); i++) {
            MidletRunner.press(MidletRunner.key(Canvas.DOWN));
        }
        assertEquals("mailto:peer@ya.ru", link(view));
        MidletRunner.press(MidletRunner.key(Canvas.FIRE));
        waitFor("a new mail to the linked address", new MidletRunner.Condition() {
            public boolean holds() {
                MessageView v = MessageView.getInstance();
                return v != null && "peer@ya.ru".equals(((TextItem) v.getItem(1)).body);
            }
        });
    }

    @Test
    public void writeSendReplyForwardAndDrafts() throws Exception {
        openFolder("1");
        final int vibrations = Phone.vibrations;
        AppSettings.getInstance().mailNotification = 1; // new mail: vibrate
        // a mail with no recipient is not sent; the next one arrives with the new-mail headline
        MidletRunner.press(Canvas.KEY_NUM4);
        command(compose("", "Nobody"), "sendCommand");
        MidletRunner.press(Canvas.KEY_NUM4);
        MessageView view = compose("", "To myself");
        command(view, "pickAddressCommand"); // the address picker lists peer; the test's own address is typed
        MidletRunner.waitForScreen(ItemSelectForm.class);
        MidletRunner.press(MidletRunner.key(Canvas.FIRE));
        assertEquals("peer@ya.ru", ((TextItem) view.getItem(1)).body);
        ((TextItem) view.getItem(1)).onTextChanged("test@ya.ru");
        command(view, "sendCommand");
        waitFor("the headline's reload", new MidletRunner.Condition() {
            public boolean holds() {
                return mail("To myself") != null && mail("To myself").unread;
            }
        });
        waitFor("the vibration", new MidletRunner.Condition() {
            public boolean holds() {
                return Phone.vibrations > vibrations;
            }
        });
        // reply and forward take the body and the subject
        select("Welcome to the mail box");
        MidletRunner.press(Canvas.KEY_NUM5);
        view = waitForBody(">This is the first mail");
        assertEquals("Re: Welcome to the mail box", ((TextItem) view.getItem(0)).body);
        assertEquals("peer@ya.ru", ((TextItem) view.getItem(1)).body);
        GameCanvas.getInstance().setScreen(list);
        select("Report attached");
        command(list, "forwardCommand");
        view = waitForBody("The report is attached.");
        assertEquals("Fwd: Report attached", ((TextItem) view.getItem(0)).body);
        // a draft is kept; opening it edits it, and saving again replaces it
        command(compose("peer@ya.ru", "Later"), "saveDraftCommand");
        openFolder("2");
        assertTrue(names(), mail("To myself") != null && mail("Nobody") == null);
        openFolder("3");
        waitFor("the draft", new MidletRunner.Condition() {
            public boolean holds() {
                return mail("Later") != null;
            }
        });
        select("Unfinished letter");
        list.selectItem();
        view = waitForBody("Dear peer,");
        ((TextItem) view.getItem(view.getItemCount() - 1)).onTextChanged("Dear peer, see you.");
        command(view, "saveDraftCommand");
        openFolder("3");
        select("Unfinished letter");
        list.selectItem();
        waitForBody("see you.");
        GameCanvas.getInstance().setScreen(list);
        assertEquals(names(), 2, list.getItemCount());
    }

    @Test
    public void deleteMarkSpamAndMove() throws Exception {
        openFolder("1");
        // mark read from the mark pop-up, unread again with key 8
        final FolderNode inbox = AccountInfo.getInstance().getSelectedFolder();
        final int unread = inbox.unreadCount, total = inbox.totalCount;
        final MailListItem note9 = select("Note 9");
        assertTrue(note9.unread);
        command(list, "markCommand");
        pick(0);
        waitFor("marked read", new MidletRunner.Condition() {
            public boolean holds() {
                return !note9.unread;
            }
        });
        assertEquals(unread - 1, inbox.unreadCount);
        MidletRunner.press(Canvas.KEY_NUM8);
        waitFor("marked unread", new MidletRunner.Condition() {
            public boolean holds() {
                return note9.unread;
            }
        });
        // delete from the mail view, after the confirmation
        select("Note 7");
        list.selectItem();
        command(waitForBody("number 7"), "deleteCommand");
        yes();
        waitGone("deleted", "Note 7");
        assertEquals(total - 1, inbox.totalCount);
        // spam (key 9, confirmed) moves it to Spam
        select("Note 8");
        MidletRunner.press(Canvas.KEY_NUM9);
        yes();
        waitGone("gone to spam", "Note 8");
        // move: the pop-up lists the other folders (Sent, Drafts, Spam, Trash)
        select("Note 10");
        command(list, "moveCommand");
        pick(2);
        waitGone("moved", "Note 10");
        openFolder("4");
        assertTrue(names(), mail("Note 8") != null && mail("Note 10") != null);
        // not spam: back to the inbox
        select("Note 8");
        MidletRunner.press(Canvas.KEY_NUM9);
        yes();
        waitGone("gone from spam", "Note 8");
        openFolder("5");
        assertTrue(names(), mail("Note 7") != null);
        openFolder("1");
        assertTrue(names(), mail("Note 8") != null);
    }

    @Test
    public void searchAndBackToTheFolder() throws Exception {
        // a form with a multiple-choice field and one of the default type (text-single) is sent back too
        final Vector sent = new Vector();
        XmlParserTest.Collector reply = new XmlParserTest.Collector();
        byte[] b = ("<iq type='result' from='mail.ya.ru' id='discosrch1'><query xmlns='ya:mail:search'><x xmlns='jabber:x:data' type='form'>"
                + "<field var='in' type='list-multi' label='In'><value>1</value><option label='Inbox'><value>1</value></option></field>"
                + "<field var='text' label='Text'><value>news</value></field>"
                + "</x></query></iq>").getBytes("UTF-8");
        new XmlParser(reply).parse(b, b.length);
        DataFormScreen multi = new DataFormScreen((XmlElement) reply.stanzas.elementAt(0), new StanzaSink() {
            public void send(XmlElement stanza) {
                sent.addElement(stanza);
            }
        }, "discoRSearch", "query");
        multi.commandAction(multi.okCommand, null);
        assertEquals(1, sent.size());
        assertTrue(sent.elementAt(0).toString(), sent.elementAt(0).toString().indexOf("<value>news</value>") > 0);

        openFolder("1");
        command(list, "searchCommand");
        MidletRunner.waitForScreen(DataFormScreen.class);
        DataFormScreen form = (DataFormScreen) GameCanvas.getScreen();
        ((MultiTapInputField) form.getItem(1)).setText("news");
        form.commandAction(form.okCommand, null);
        waitFor("search results", new MidletRunner.Condition() {
            public boolean holds() {
                return "search".equals(AccountInfo.getInstance().getSelectedFolder().type) && mail("Weekly news") != null;
            }
        });
        assertEquals(names(), 1, list.getItemCount());
        command(list, "backCommand");
        waitFor("the inbox again", new MidletRunner.Condition() {
            public boolean holds() {
                return mail("Welcome to the mail box") != null;
            }
        });
    }

    /** Offline, the pages and mails read before come from the cache. Back online, acting on a mail
     * the cache still shows but the mailbox no longer has gives the component's error texts. While
     * the server is down, the picture an HTML mail asks for arrives once the program is logged in
     * again, and a mail opened, marked or deleted meanwhile is marked or deleted on the server then. */
    @Test
    public void offlineCacheThenErrorReplies() throws Exception {
        AppSettings.getInstance().loadImages = true;
        openFolder("1");
        open("Weekly news", "Weekly news");
        open("Minutes of the meeting", "The minutes are attached.");
        // deleted from the inbox, then from the trash
        for (int i = 1; i <= 5; i += 4) {
            openFolder("" + i);
            select("Minutes of the meeting");
            command(list, "deleteCommand");
            yes();
            waitFor("deleted", new MidletRunner.Condition() {
                public boolean holds() {
                    return mail("Minutes of the meeting") == null;
                }
            });
        }
        XmppConnection connection = MainForm.getInstance().connection;
        connection.connected = false;
        MessageView view;
        try {
            list.clearItems();
            list.setFolder("1");
            view = open("Minutes of the meeting", "The minutes are attached.");
        } finally {
            connection.connected = true;
        }
        command(view, "attachmentsCommand");
        MidletRunner.waitForScreen(AttachSender.class);
        command(GameCanvas.getScreen(), "cmdSave");
        saveIntoCard();
        MidletRunner.waitForScreen(CommandForm.class);
        assertEquals(ResourceStrings.saveAttachmentFailed, MidletRunner.field(GameCanvas.getScreen(), "message"));
        GameCanvas.getInstance().setScreen(list);
        select("Minutes of the meeting");
        MidletRunner.press(Canvas.KEY_NUM8);
        MidletRunner.waitForScreen(CommandForm.class);
        String text = String.valueOf(MidletRunner.field(GameCanvas.getScreen(), "message"));
        assertTrue(text, text.indexOf("No such mail") >= 0);

        // Note 11 marked unread, for opening it while the server is down
        GameCanvas.getInstance().setScreen(list);
        final MailListItem note11 = select("Note 11");
        MidletRunner.press(Canvas.KEY_NUM8);
        waitFor("marked unread", new MidletRunner.Condition() {
            public boolean holds() {
                return note11.unread;
            }
        });

        // the server stops: the HTML mail opens from the cache after another one, and opens again
        final MainForm form = MainForm.getInstance();
        MidletRunner.stopProsody();
        waitFor("connection lost", new MidletRunner.Condition() {
            public boolean holds() {
                return form.connection == null;
            }
        });
        list.clearItems();
        list.setFolder("1");
        // opening a mail, marking one and deleting one go out once the program is logged in again
        select("Note 11");
        list.selectItem();
        GameCanvas.getInstance().setScreen(list);
        final boolean welcomeUnread = select("Welcome to the mail box").unread;
        MidletRunner.press(Canvas.KEY_NUM8);
        GameCanvas.getInstance().setScreen(list);
        final MailListItem toMyself = select("To myself");
        command(list, "deleteCommand");
        yes();
        assertTrue(toMyself.special);
        open("Weekly news", "Weekly news");
        final MessageView weekly = open("Weekly news", "Weekly news");
        final Object page = MidletRunner.field(list, "items");
        // back online, the list reloads and the mail on screen gets its picture
        assertEquals(0, new ProcessBuilder("bash", "stubs/prosody/start.sh").inheritIO().start().waitFor());
        waitFor("the picture and the marks after the login", new MidletRunner.Condition() {
            public boolean holds() {
                return MidletRunner.field(list, "items") != page && GameCanvas.getScreen() == weekly && picture()
                        && !mail("Note 11").unread && mail("Welcome to the mail box").unread != welcomeUnread;
            }
        });
        waitGone("deleted after the login", "To myself");
    }

    @Test
    public void attachmentsAreSavedAndImagesShownAsTheSettingSays() throws Exception {
        openFolder("1");
        // images off: the HTML mail comes without its picture; on: with it
        AppSettings.getInstance().loadImages = false;
        select("Weekly news");
        list.selectItem();
        MessageView view = waitForBody("Weekly news");
        assertNull(((ChunkedImage) ((java.util.Vector) MidletRunner.field(view, "imageAttachments")).elementAt(0)).getImage());
        // a picture request's error reply that carries no query (the server's bounce) ends the loading
        IqStanza bounce = new IqStanza("test@ya.ru", 2, "attach-partial");
        bounce.setAttribute("type", "error");
        bounce.setAttribute("from", "mail.ya.ru");
        bounce.addChild("error", null).addChildNs("service-unavailable", "urn:ietf:params:xml:ns:xmpp-stanzas");
        assertEquals(2, view.handleStanza(bounce));
        AppSettings.getInstance().loadImages = true;
        view.pageUp();
        view.pageDown();
        waitFor("the picture", new MidletRunner.Condition() {
            public boolean holds() {
                return picture();
            }
        });
        // the two files of "Report attached" (5400 and 8192 bytes) saved into card/
        GameCanvas.getInstance().setScreen(list);
        select("Report attached");
        list.selectItem();
        view = waitForBody("The report is attached.");
        // closed and opened again, the mail still offers its attachments
        command(view, "closeCommand");
        select("Report attached");
        list.selectItem();
        view = waitForBody("The report is attached.");
        String seed = new String(Files.readAllBytes(new File("stubs/mail/seed.txt").toPath()), "UTF-8");
        for (int n = 0; n < 2; n++) {
            command(view, "attachmentsCommand");
            MidletRunner.waitForScreen(AttachSender.class);
            final AttachSender sender = (AttachSender) GameCanvas.getScreen();
            sender.cursor = n;
            if (n == 0) {
                // report.txt: a save cancelled just before its first chunk is handled, then saved again
                // from the same list
                StanzaHandler cancel = new StanzaHandler() {
                    public int handleStanza(XmlElement m) {
                        if ("attach-partial_1".equals(m.getAttribute("id")) && GameCanvas.getScreen() instanceof BackCommandScreen) {
                            ((BackCommandScreen) GameCanvas.getScreen()).commandAction((Command) MidletRunner.field(GameCanvas.getScreen(), "backCommand"), null);
                        }
                        return 0;
                    }
                };
                StanzaDispatcher.getInstance().addHandler(cancel);
                command(sender, "cmdSave");
                saveIntoCard();
                final java.util.Vector handlers = (java.util.Vector) MidletRunner.field(StanzaDispatcher.getInstance(), "handlers");
                waitFor("the chunk after the cancel", new MidletRunner.Condition() {
                    public boolean holds() {
                        return !handlers.contains(sender);
                    }
                });
                StanzaDispatcher.getInstance().removeHandler(cancel);
            }
            command(sender, "cmdSave");
            saveIntoCard();
            String name = n == 0 ? "report.txt" : "figures.txt";
            int at = seed.indexOf("attach: " + name + " text/plain ") + name.length() + 20;
            final File saved = new File(root, "card/" + name);
            final byte[] expected = Base64.getDecoder().decode(seed.substring(at, seed.indexOf('\n', at)));
            waitFor(saved.getPath(), new MidletRunner.Condition() {
                public boolean holds() {
                    return saved.length() == expected.length;
                }
            });
            assertArrayEquals(expected, Files.readAllBytes(saved.toPath()));
            MidletRunner.waitForScreen(AttachSender.class);
            GameCanvas.getInstance().setScreen(view);
        }
    }
}
