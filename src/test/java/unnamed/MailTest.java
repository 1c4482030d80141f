package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * The mail list, the mail view and the search form fed with the mail component's replies
 * (notes D section E): a folder page with paging, mark/delete replies, a mail body, the search
 * form and its submit.
 */
public class MailTest {
    private static final String NS = "yandex:mail";

    @BeforeClass
    public static void setUpDevice() throws Exception {
        Field context = Headless.class.getDeclaredField("context");
        context.setAccessible(true);
        DeviceFactory.setDevice(DeviceImpl.create((EmulatorContext) context.get(new Headless()),
                MailTest.class.getClassLoader(), DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class));
        if (MIDletBridge.getRecordStoreManager() == null) {
            // record stores in memory, as the emulator keeps them for a MIDlet
            ((Common) MIDletBridge.getMicroEmulator()).setRecordStoreManager(new MemoryRecordStoreManager());
        }
        if (GameCanvas.getDisplay() == null) {
            Constructor display = Display.class.getDeclaredConstructor();
            display.setAccessible(true);
            GameCanvas.setDisplay((Display) display.newInstance());
        }
        AppState.getInstance();
    }

    /** Parses one stanza the way the session's reader does (iq, message typed by XmlBuilder). */
    static XmlElement stanza(String xml) throws Exception {
        final Vector out = new Vector();
        XmlBuilder builder = new XmlBuilder() {
            protected void onElement(XmlElement element) {
                out.addElement(element);
            }
        };
        byte[] data = xml.getBytes("UTF-8");
        new XmlParser(builder).parse(data, data.length);
        return (XmlElement) out.elementAt(0);
    }

    static String mail(String node, String subject, boolean unread) {
        return "<item node='" + node + "' name='" + subject + "'><x xmlns='" + NS + "'>"
                + "<from title='Peer'>peer@ya.ru</from><to>test@ya.ru</to>" + (unread ? "<unread/>" : "")
                + "</x><delay xmlns='urn:xmpp:delay' stamp='2026-12-01T10:00:00Z'/></item>";
    }

    static String folder(String name, String type, int unread, int total) {
        return "<x xmlns='" + NS + ":folder'><name>" + name + "</name><type>" + type + "</type><unread>" + unread
                + "</unread><messages>" + total + "</messages><bytes>100</bytes></x>";
    }

    /** Loads folder list and inbox page 1 (two mails of 12, two pages) into the mail list. */
    static MailList loadInbox() throws Exception {
        MailList list = MailList.getInstance();
        GameCanvas.getInstance().setScreen(list);
        list.compare(stanza("<iq type='result' id='disco1'><query xmlns='http://jabber.org/protocol/disco#items'>"
                + "<item node='1'>" + folder("Inbox", "inbox", 1, 12) + "</item>"
                + "<item node='5'>" + folder("Trash", "trash", 0, 0) + "</item></query></iq>"));
        list.setFolder("1");
        list.compare(stanza("<iq type='result' id='disco2'><query xmlns='http://jabber.org/protocol/disco#items' node='1'>"
                + folder("Inbox", "inbox", 1, 12) + "<set xmlns='" + NS + ":rsm'><page>1</page><pages>2</pages>"
                + "<items>10</items></set>" + mail("1/7", "Hello", true) + mail("1/6", "Report", false)
                + "</query></iq>"));
        return list;
    }

    @Test
    public void folderPageFillsTheListWithMailsAndPager() throws Exception {
        MailList list = loadInbox();
        assertEquals(3, list.getItemCount());
        MailListItem first = (MailListItem) list.getItem(0);
        assertEquals("Hello", first.name);
        assertEquals("peer@ya.ru", first.from);
        assertTrue(first.unread);
        assertFalse(((MailListItem) list.getItem(1)).unread);
        assertTrue(list.getItem(2) instanceof CounterItem);
        FolderNode inbox = AccountInfo.getInstance().getSelectedFolder();
        assertEquals("Inbox", inbox.name);
        assertEquals(12, inbox.totalCount);
    }

    @Test
    public void markAndDeleteRepliesUpdateRowsAndCounters() throws Exception {
        MailList list = loadInbox();
        list.compare(stanza("<iq type='result' id='mark-mark_read-1/7'/>"));
        assertFalse(((MailListItem) list.getItem(0)).unread);
        assertEquals(0, AccountInfo.getInstance().getSelectedFolder().unreadCount);
        list.compare(stanza("<iq type='result' id='delete_1/6'/>"));
        assertEquals(2, list.getItemCount());
        assertEquals(11, AccountInfo.getInstance().getSelectedFolder().totalCount);
    }

    @Test
    public void mailBodyReplyFillsTheView() throws Exception {
        MailList list = loadInbox();
        MailListItem item = (MailListItem) list.getItem(0);
        MessageView view = MessageView.open(item, false, list, 2, 0);
        assertEquals(1, view.compare(stanza("<message id='mailrq' from='mail.ya.ru'>"
                + "<body type='text/plain'>Call me back\nBye</body><x xmlns='" + NS + "' node='1/7'/></message>")));
        assertEquals("Call me back\nBye", item.body);
        TextItem body = (TextItem) view.getItem(view.getItemCount() - 1);
        assertTrue(body.label.indexOf("Call me back") >= 0);
        // a body for another mail is not taken
        assertEquals(0, view.compare(stanza("<message id='mailrq'><body type='text/plain'>x</body>"
                + "<x xmlns='" + NS + "' node='1/6'/></message>")));
    }

    /** Counts and drops the queued image requests. */
    static int imageRequests() throws Exception {
        Field outbox = StanzaDispatcher.class.getDeclaredField("outbox");
        outbox.setAccessible(true);
        Vector queued = (Vector) outbox.get(StanzaDispatcher.getInstance());
        int n = 0;
        for (int i = 0; i < queued.size(); i++) {
            if ("attach-partial".equals(((XmlElement) queued.elementAt(i)).getAttribute("id"))) {
                n++;
            }
        }
        queued.removeAllElements();
        return n;
    }

    static MessageView openWithImage(MailList list, int row) throws Exception {
        MailListItem item = (MailListItem) list.getItem(row);
        MessageView view = MessageView.open(item, false, list, 0, 0);
        view.compare(stanza("<message id='mailrq'><body type='text/plain'>See the photo</body><x xmlns='" + NS
                + "' node='" + item.node + "'/><x xmlns='" + NS + ":attach' attach='a1'><name>p.png</name>"
                + "<type>image/png</type><content_id>c1</content_id><bytes>70</bytes></x></message>"));
        return view;
    }

    @Test
    public void inlineImageLoadsOnlyWhenTheSettingIsOn() throws Exception {
        MainForm.getInstance().connection = new AccountInfo2(null, null);
        MailList list = loadInbox();
        imageRequests();
        AppSettings.getInstance().enableLog = false;
        openWithImage(list, 1);
        assertEquals(0, imageRequests());
        AppSettings.getInstance().enableLog = true;
        MessageView view = openWithImage(list, 0);
        assertEquals(1, imageRequests());
        view.compare(stanza("<iq type='result' id='attach-partial'><query xmlns='" + NS + ":attach' attach='a1'>"
                + "<data>iVBORw0KGgoAAAANSUhEUgAAAAIAAAACCAIAAAD91JpzAAAAEElEQVR4nGP4z8AARAwQCgAf7gP9i18U1AAAAABJRU5ErkJggg==</data>"
                + "</query></iq>"));
        TextItem body = (TextItem) view.getItem(view.getItemCount() - 1);
        assertEquals(1, body.pendingItems.size());
        MainForm.getInstance().connection = null;
    }

    @Test
    public void withoutConnectionThePageComesFromTheCache() throws Exception {
        MailList list = loadInbox();
        list.clearItems();
        list.setFolder("1");
        assertEquals(3, list.getItemCount());
        assertEquals("Report", ((MailListItem) list.getItem(1)).name);
    }

    @Test
    public void searchFormSubmitsTheTypedText() throws Exception {
        final Vector sent = new Vector();
        DataFormScreen form = new DataFormScreen(stanza("<iq type='result' id='discosrch' from='mail.ya.ru'>"
                + "<query xmlns='" + NS + ":search' node='search' sessionid='s1'><x xmlns='jabber:x:data' type='form'>"
                + "<instructions>Find</instructions><field var='text' type='text-single' label='Text'/></x></query></iq>"),
                new StanzaSink() {
                    public void send(XmlElement stanza) {
                        sent.addElement(stanza.toString());
                    }
                }, "discoRSearch", "query");
        MultiTapInputField text = (MultiTapInputField) form.getItem(1);
        text.setText("report");
        form.commandAction(form.okCommand, null);
        String iq = (String) sent.elementAt(0);
        assertTrue(iq, iq.indexOf("id=\"discoRSearch\"") > 0 && iq.indexOf("to=\"mail.ya.ru\"") > 0);
        assertTrue(iq, iq.indexOf("sessionid=\"s1\"") > 0 && iq.indexOf("<value>report</value>") > 0);
    }
}
