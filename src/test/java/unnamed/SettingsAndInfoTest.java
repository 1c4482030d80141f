/*
 * Drives the booted MIDlet through its settings, notification, help, statistics and about screens
 * and checks what each choice changes. Phone and Speaker replace the device and the sound mixer,
 * so the tests can count vibrations and tone lines instead of hearing or feeling them. boot starts
 * the servers and the MIDlet once for the class; form, peer and mail are then shared by every
 * test. Screens are reached through open, pick and activate, which press keys as a user would, and
 * storedSettings reads back what was saved. Because the last test in name order exits the program,
 * the tests depend on that order.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.Headless;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Settings, notifications, help, statistics and about (J22, J23) in the booted MIDlet, logged in
 * as test@ya.ru on prosody with the mail component: each screen is opened with the keys a user
 * presses, from the menus of the shared commands (CommandRouter -> OptionsMenu / HelpMenu).
 * The methods run in name order; the last one ends the program.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SettingsAndInfoTest {
    /** The phone: counts the vibrations asked of it. */
    public static class Phone extends J2SEDevice {
        /**
         * Incremented on the emulator's thread and read on the test thread, hence volatile; tests
         * compare it against a snapshot taken earlier, never against zero, because an earlier test
         * may already have vibrated.
         */
        static volatile int vibrations;

        /**
         * Counts the request and reports success without vibrating.
         */
        public boolean vibrate(int duration) {
            vibrations++;
            return true;
        }
    }

    /** The sound card (src/test/resources/META-INF/services): counts the lines tones are played on. */
    public static class Speaker extends MixerProvider implements InvocationHandler {
        /**
         * Counts every getLine call on any mixer this provider hands out; one getLine call stands
         * for one tone.
         */
        static volatile int tones;
        /**
         * Built as an anonymous subclass because the Mixer.Info constructor is protected; the same
         * instance is returned for every mixer.
         */
        private final Mixer.Info info = new Mixer.Info("test", "test", "counts tones", "1") { };

        public Mixer.Info[] getMixerInfo() {
            return new Mixer.Info[] {info};
        }

        /**
         * Ignores the requested info and returns a new proxy on each call; every proxy calls back
         * into invoke on this same handler.
         */
        public Mixer getMixer(Mixer.Info i) {
            return (Mixer) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {Mixer.class}, this);
        }

        /**
         * Answers calls for both the Mixer proxies and the SourceDataLine proxies. Any method not
         * matched by name returns a default by return type: true for boolean, zero for int, long
         * and float, and null for anything else, including void. For example, isOpen on a line
         * gives true, while write and hashCode give 0.
         */
        public Object invoke(Object proxy, Method m, Object[] args) {
            if (m.getName().equals("getLine")) {
                tones++;
                return Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {SourceDataLine.class}, this);
            }
            if (m.getName().equals("getMixerInfo")) return info;
            // Proxies hold no state of their own, so equality is identity.
            if (m.getName().equals("equals")) return Boolean.valueOf(proxy == args[0]);
            Class t = m.getReturnType();
            return t == boolean.class ? (Object) Boolean.TRUE : t == int.class ? (Object) Integer.valueOf(0)
                    : t == long.class ? (Object) Long.valueOf(0) : t == float.class ? (Object) Float.valueOf(0) : null;
        }
    }

    /**
     * These three fields are set in boot and shared by all tests and by stop.
     */
    private static Process mail;
    private static MainForm form;
    private static XmppPeer peer;

    @BeforeClass
    public static void boot() throws Exception {
        // The servers are started before the MIDlet boots so that the MIDlet's own login can reach
        // them.
        mail = MidletRunner.startServers();
        // --device makes Phone the emulated device, so vibration requests land in Phone.vibrate.
        Headless.main(new String[] {"--appclassloader", "system", "--rms", "memory", "--device", Phone.class.getName(),
                WindowsTest.LoggedIn.class.getName()});
        // Logged in, presence sent (with the roster), the contact list and the inbox shown.
        MidletRunner.waitFor("contacts and mails shown", new MidletRunner.Condition() {
            public boolean holds() {
                // form is assigned inside the condition, so it holds the main form once the wait
                // ends. The inbox needs more than one item before the condition holds.
                return GameCanvas.getScreen() instanceof MailList && (form = MainForm.getInstance()).isOnline()
                        && peerListed() && MailList.getInstance().getItemCount() > 1;
            }
        });
        // The peer connects only after the MIDlet is online and the peer is already in its list.
        peer = new XmppPeer("peer");
    }

    @AfterClass
    public static void stop() throws Exception {
        // The peer closes first, then the main form shuts down, and the mail component process is
        // destroyed last.
        peer.close();
        form.shutdown();
        mail.destroy();
    }

    private static void press(int gameAction) {
        MidletRunner.press(MidletRunner.key(gameAction));
    }

    /** Picks an entry of the open pop-up menu. */
    private static void pick(String label) {
        // Makes at most 20 rounds. Each round reads the private activeMenu again, because the menu
        // may still be null until it opens and its selection moves with every DOWN press.
        for (int i = 0; i < 20; i++) {
            CommandList menu = (CommandList) MidletRunner.field(((ItemListScreen) GameCanvas.getScreen()).commands, "activeMenu");
            if (menu != null && menu.getCommand(menu.selected).getLabel().equals(label)) {
                // The left soft key confirms the entry that is currently selected.
                MidletRunner.press(MenuCanvas.KEY_SOFT_LEFT);
                return;
            }
            press(Canvas.DOWN);
        }
        fail("no pop-up entry " + label);
    }

    /** From the contact list: the shared command, then the entry of its pop-up; returns the screen. */
    private static ItemListScreen open(String command, String entry, Class screen) {
        // The contact list is shown first so that the shared command's menu is the same whatever
        // screen the previous test left open.
        GameCanvas.getInstance().setScreen(form);
        MidletRunner.choose(command);
        pick(entry);
        MidletRunner.waitForScreen(screen);
        return (ItemListScreen) GameCanvas.getScreen();
    }

    /** Moves the cursor onto the item and presses FIRE. */
    private static void activate(Object item) {
        ItemListScreen screen = (ItemListScreen) GameCanvas.getScreen();
        // The cursor searches downward first and then upward, up to 20 presses each, so an item
        // above the cursor is also reached; assertSame fails if neither search lands on the item.
        for (int i = 0; i < 20 && screen.getCurrentItem() != item; i++) press(Canvas.DOWN);
        for (int i = 0; i < 20 && screen.getCurrentItem() != item; i++) press(Canvas.UP);
        assertSame(item, screen.getCurrentItem());
        press(Canvas.FIRE);
    }

    /** The settings as a restart reads them from the "config" record (the running ones stay). */
    private static AppSettings storedSettings() throws Exception {
        // The cached singleton is cleared so that getInstance builds a fresh object from the
        // stored record; the finally block puts the running object back, even if loading throws.
        Field instance = AppSettings.class.getDeclaredField("instance");
        instance.setAccessible(true);
        Object running = instance.get(null);
        instance.set(null, null);
        try {
            return AppSettings.getInstance();
        } finally {
            instance.set(null, running);
        }
    }

    private static boolean peerListed() {
        Vector items = MainForm.getItems(form);
        for (int i = 0; i < items.size(); i++) {
            if (items.elementAt(i) instanceof BaseEntry && "peer@ya.ru".equals(((BaseEntry) items.elementAt(i)).jid)) {
                return true;
            }
        }
        return false;
    }

    private static void waitForPeer(final boolean listed) {
        MidletRunner.waitFor("offline peer " + (listed ? "shown" : "hidden"), new MidletRunner.Condition() {
            public boolean holds() {
                // The peer check counts only while the contact list is the shown screen, so that
                // the list has been refreshed after the settings were saved.
                return GameCanvas.getScreen() == form && peerListed() == listed;
            }
        });
    }

    /** A chat line ":)" as SmileParser lays it out: true if the smiley became a picture. */
    private static boolean smileyDrawn() {
        // Builds a one-line chat message containing ":)" and runs SmileParser over it. If the
        // first TextFlow no longer contains ":)", the text was replaced by a picture.
        MessageItem line = new MessageItem(new Message(2, ":)", null, ":)"), form, false);
        line.items = new Vector();
        SmileParser.getInstance().invoke(line);
        return !((TextFlow) line.items.firstElement()).contains(":)");
    }

    /**
     * Opens a mail from the mail list and waits for its body with that many pictures attached (the
     * first one loaded if asked); returns the first picture.
     */
    private static Image openMail(String subject, final int pictures, final boolean loaded) {
        MailList list = MailList.getInstance();
        GameCanvas.getInstance().setScreen(list);
        // If several items have the same subject, the last one wins.
        Object mail = null;
        for (int i = 0; i < list.getItemCount(); i++) {
            if (list.getItem(i) instanceof MailListItem && subject.equals(((MailListItem) list.getItem(i)).name)) {
                mail = list.getItem(i);
            }
        }
        activate(mail);
        // A one-element array lets the anonymous condition pass the vector it read back out to
        // this method.
        final Vector[] images = {null};
        MidletRunner.waitFor(subject, new MidletRunner.Condition() {
            public boolean holds() {
                // The field is read again in every round, because the view fills it in
                // asynchronously.
                images[0] = (Vector) MidletRunner.field(MessageView.getInstance(), "imageAttachments");
                return images[0] != null && images[0].size() == pictures
                        && (!loaded || ((ChunkedImage) images[0].elementAt(0)).getImage() != null);
            }
        });
        // With pictures 0 this returns null. Otherwise it returns the first image, which stays
        // null when loading was not asked for and image loading is off.
        return pictures == 0 ? null : ((ChunkedImage) images[0].elementAt(0)).getImage();
    }

    @Test
    public void helpAndAboutOpenFromTheHelpMenu() {
        ItemListScreen help = open(ResourceStrings.help, ResourceStrings.assistance, HelpScreen.class);
        // The help screen has five topics, with mail as the first and keys as the last.
        assertEquals(5, help.getItemCount());
        assertTrue(((CollapsibleItem) help.getItem(0)).items.firstElement().toString().indexOf("Почта") >= 0);
        assertTrue(((CollapsibleItem) help.getItem(4)).items.firstElement().toString().indexOf("Кнопки") >= 0);
        activate(help.getItem(1)); // the topic opens
        assertTrue(((CollapsibleItem) help.getItem(1)).items.toString().indexOf("групп") >= 0);
        MidletRunner.press(MenuCanvas.KEY_SOFT_RIGHT); // back
        MidletRunner.waitForScreen(MainForm.class);

        ItemListScreen about = open(ResourceStrings.help, ResourceStrings.about, AboutScreen.class);
        assertEquals(3, about.getItemCount());
        assertTrue(((TextItem) about.getItem(2)).body.indexOf("1.10") >= 0);
    }

    /** peer@ya.ru mails test@ya.ru through the mail component, which then sends the new-mail headline. */
    private static void mailArrives() throws Exception {
        peer.send("<message to='mail.ya.ru'><subject>News</subject><body>Hi</body>"
                + "<x xmlns='yandex:mail'><to>test@ya.ru</to></x></message>");
    }

    private static void chooseMailSignal(String label) {
        ItemListScreen screen = open(ResourceStrings.settings, ResourceStrings.notifications, NotificationSettingsScreen.class);
        activate(screen.getItem(0)); // the mail signal's list
        pick(label);
        MidletRunner.press(MenuCanvas.KEY_SOFT_LEFT); // save
        MidletRunner.waitForScreen(MainForm.class);
    }

    @Test
    public void notificationChoiceDecidesSoundOrVibrationOnNewMail() throws Exception {
        // Choosing vibration is stored as 1 and choosing sound as 2; both counters are snapshot
        // before the first mail arrives.
        chooseMailSignal(ResourceStrings.vibration);
        assertEquals(1, storedSettings().mailNotification);
        final int vibrations = Phone.vibrations, tones = Speaker.tones;
        mailArrives();
        MidletRunner.waitFor("vibration", new MidletRunner.Condition() {
            public boolean holds() {
                return Phone.vibrations > vibrations;
            }
        });
        // No tone may be played while vibration is chosen.
        assertEquals(tones, Speaker.tones);

        chooseMailSignal(ResourceStrings.sound);
        assertEquals(2, storedSettings().mailNotification);
        mailArrives();
        MidletRunner.waitFor("sound", new MidletRunner.Condition() {
            public boolean holds() {
                return Speaker.tones > tones;
            }
        });
        // Exactly one vibration in total across both mails means the mail under sound did not
        // vibrate.
        assertEquals(vibrations + 1, Phone.vibrations);
    }

    @Test
    public void settingsChangedInViewAreKeptAndApplied() throws Exception {
        waitForPeer(true);
        assertTrue(smileyDrawn());
        assertNotNull(openMail("Weekly news", 1, true));
        SettingsForm view = (SettingsForm) open(ResourceStrings.settings, ResourceStrings.view, SettingsForm.class);
        // Items 2, 4 and 5 are the offline, smiley and image toggles; all three start checked.
        ToggleItem offline = (ToggleItem) view.getItem(2), smileys = (ToggleItem) view.getItem(4),
                images = (ToggleItem) view.getItem(5);
        assertEquals(ResourceStrings.showOffline, offline.toString());
        assertTrue(offline.checked && smileys.checked && images.checked);
        activate(offline);
        activate(smileys);
        activate(images);
        MidletRunner.press(MenuCanvas.KEY_SOFT_LEFT); // save
        // After saving, the offline peer disappears, smileys stay text, and Weekly news still
        // lists its one picture but no longer loads it.
        waitForPeer(false);
        assertFalse(smileyDrawn());
        openMail("Welcome to the mail box", 0, false);
        assertNull(openMail("Weekly news", 1, false));
        AppSettings stored = storedSettings();
        assertFalse(stored.showOffline || stored.showSmileys || stored.loadImages);
        // Only the three toggled flags changed; showGroups keeps its value.
        assertTrue(stored.showGroups);

        view = (SettingsForm) open(ResourceStrings.settings, ResourceStrings.view, SettingsForm.class);
        ToggleItem groups = (ToggleItem) view.getItem(1);
        offline = (ToggleItem) view.getItem(2);
        assertFalse(offline.checked);
        activate(groups);
        activate(offline);
        int hour = TimeUtil.currentHour();
        // DOWN moves the clock one hour forward, the first left soft key closes the hour list, and
        // the second saves. For example, hour 23 becomes 0 because of the modulo 24.
        activate(view.getItem(6)); // the clock's hour list, the current hour chosen
        press(Canvas.DOWN);
        MidletRunner.press(MenuCanvas.KEY_SOFT_LEFT);
        MidletRunner.press(MenuCanvas.KEY_SOFT_LEFT); // save
        waitForPeer(true);
        assertEquals((hour + 1) % 24, TimeUtil.currentHour());
        stored = storedSettings();
        assertTrue(stored.showOffline);
        assertFalse(stored.showGroups);
        // The clock's offset is saved, since the running and stored values match.
        assertEquals(AppSettings.getInstance().locOffset, stored.locOffset);

        open(ResourceStrings.settings, ResourceStrings.connection, LoginForm.class);
    }

    /** Runs last: it ends the program through its exit command. */
    @Test
    public void trafficStatisticsCountTheSessionAndSurviveExit() throws Exception {
        final TrafficStats stats = TrafficStats.getInstance();
        // By the time this test runs, the session has already both sent and received bytes.
        assertTrue(stats.sentSession > 0 && stats.receivedSession > 0);
        String before = StringUtils.formatSize(stats.receivedSession);
        ItemListScreen details = open(ResourceStrings.help, ResourceStrings.statistics, DetailsScreen.class);
        // Received bytes may grow between the snapshot and the rendering, so the shown text may
        // hold either the earlier or the later size.
        String session = ((TextItem) details.getItem(2)).body, after = StringUtils.formatSize(stats.receivedSession);
        assertTrue(session, session.indexOf(before) >= 0 || session.indexOf(after) >= 0);
        // from 100 MB sizes are shown in steps of 10 MB, from 1 GB in GB
        assertEquals("500 " + ResourceStrings.megabytes, StringUtils.formatSize(505 << 20));
        // 505 << 20 is 505 MB, shown as 500 in steps of 10; 3 << 29 is 1.5 GB, shown as 1.
        assertEquals("1 " + ResourceStrings.gigabytes, StringUtils.formatSize(3 << 29));
        MidletRunner.press(MenuCanvas.KEY_SOFT_LEFT); // cancel: back to the list
        GameCanvas.getInstance().setScreen(form);
        // The totals are snapshot before exit, and the saved totals must fall between this
        // snapshot and the final counters.
        int sent = stats.sentTotal, received = stats.receivedTotal;
        MidletRunner.choose(ResourceStrings.exit);
        MidletRunner.waitFor("program ended", new MidletRunner.Condition() {
            public boolean holds() {
                return MidletRunner.midletEnded();
            }
        });
        // the totals at exit (the connection may still take bytes after it)
        AppSettings stored = storedSettings();
        assertTrue(stored.trafficSent >= sent && stored.trafficSent <= stats.sentTotal);
        assertTrue(stored.trafficReceived >= received && stored.trafficReceived <= stats.receivedTotal);
    }
}
