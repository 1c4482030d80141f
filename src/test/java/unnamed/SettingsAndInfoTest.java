package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Display;

import midlet.YaOnline;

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

/** Settings kept in the "config" record, notification signals, help topics, traffic statistics. */
public class SettingsAndInfoTest {
    /** The headless device, counting the vibrations asked of it. */
    public static class Phone extends J2SEDevice {
        static int vibrations;

        public boolean vibrate(int duration) {
            vibrations++;
            return true;
        }
    }

    @BeforeClass
    public static void setUp() throws Exception {
        Field context = Headless.class.getDeclaredField("context");
        context.setAccessible(true);
        DeviceFactory.setDevice(DeviceImpl.create((EmulatorContext) context.get(new Headless()),
                SettingsAndInfoTest.class.getClassLoader(), DeviceImpl.DEFAULT_LOCATION, Phone.class));
        if (MIDletBridge.getRecordStoreManager() == null) {
            // record stores in memory, as the emulator keeps them for a MIDlet
            ((Common) MIDletBridge.getMicroEmulator()).setRecordStoreManager(new MemoryRecordStoreManager());
        }
        if (YaOnline.instance == null) new YaOnline();
        if (GameCanvas.getDisplay() == null) {
            Constructor<Display> display = Display.class.getDeclaredConstructor();
            display.setAccessible(true);
            GameCanvas.setDisplay(display.newInstance());
        }
    }

    /** A restart of the program: the settings are read again from the "config" record. */
    private static AppSettings restart() throws Exception {
        Field instance = AppSettings.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        return AppSettings.getInstance();
    }

    @Test
    public void settingsSurviveARestart() throws Exception {
        AppSettings settings = AppSettings.getInstance();
        boolean[] kept = {settings.showGroups, settings.autoLogin, settings.soundEnabled, settings.enableLog};
        int mail = settings.colorScheme, chat = settings.fontFace;
        try {
            settings.showGroups = false;
            settings.autoLogin = false;
            settings.soundEnabled = false;
            settings.enableLog = false;
            settings.colorScheme = 1;
            settings.fontFace = 0;
            settings.save();
            settings = restart();
            assertFalse(settings.showGroups);
            assertFalse(settings.autoLogin);
            assertFalse(settings.soundEnabled);
            assertFalse(settings.enableLog);
            assertEquals(1, settings.colorScheme);
            assertEquals(0, settings.fontFace);
            settings.showGroups = true;
            settings.save();
            assertTrue(restart().showGroups);
        } finally {
            // the other tests of this JVM keep the settings they started with
            settings = AppSettings.getInstance();
            settings.showGroups = kept[0];
            settings.autoLogin = kept[1];
            settings.soundEnabled = kept[2];
            settings.enableLog = kept[3];
            settings.colorScheme = mail;
            settings.fontFace = chat;
            settings.save();
        }
    }

    private static void signalAndWait(int flags) throws Exception {
        SoundPlayer player = SoundPlayer.getInstance();
        player.signal(flags);
        Field play = SoundPlayer.class.getDeclaredField("playRequested");
        Field vibrate = SoundPlayer.class.getDeclaredField("vibrateRequested");
        play.setAccessible(true);
        vibrate.setAccessible(true);
        long end = System.currentTimeMillis() + 10000;
        while ((play.getBoolean(player) || vibrate.getBoolean(player)) && System.currentTimeMillis() < end) {
            Thread.yield();
        }
        assertFalse(play.getBoolean(player) || vibrate.getBoolean(player));
    }

    @Test
    public void notificationChoiceDecidesSoundOrVibration() throws Exception {
        int before = Phone.vibrations;
        int mail = AppSettings.getInstance().colorScheme;
        // "sound" for mail: no vibration
        AppSettings.getInstance().colorScheme = 2;
        signalAndWait(AppSettings.getInstance().colorScheme);
        assertEquals(before, Phone.vibrations);
        // "vibration"
        AppSettings.getInstance().colorScheme = 1;
        signalAndWait(AppSettings.getInstance().colorScheme);
        assertEquals(before + 1, Phone.vibrations);
        AppSettings.getInstance().colorScheme = mail;
    }

    @Test
    public void helpShowsItsTopics() {
        HelpScreen help = new HelpScreen();
        assertEquals(5, help.getItemCount());
        assertTrue(help.getItem(0) instanceof CollapsibleItem);
    }

    @Test
    public void statisticsCountTheBytesSent() throws Exception {
        final ByteArrayOutputStream wire = new ByteArrayOutputStream();
        StreamConnection connection = new StreamConnection() {
            public InputStream openInputStream() { return new ByteArrayInputStream(new byte[0]); }
            public DataInputStream openDataInputStream() { return new DataInputStream(openInputStream()); }
            public OutputStream openOutputStream() { return wire; }
            public DataOutputStream openDataOutputStream() { return new DataOutputStream(wire); }
            public void close() { }
        };
        TrafficStats stats = TrafficStats.getInstance();
        int session = stats.sentSession;
        int total = stats.sentTotal;
        new SocketStream(connection).send(new StringBuffer("<presence/>\u00e9"));
        assertEquals(wire.size(), stats.sentSession - session);
        assertEquals(13, stats.sentTotal - total);
        DetailsScreen details = new DetailsScreen();
        assertTrue(((TextItem) details.getItem(2)).label.indexOf(StringUtils.formatSize(stats.sentSession)) >= 0);
    }
}
