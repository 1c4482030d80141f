package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.Headless;

/**
 * The HTTP services of stubs/http (run as its own process, reached through the JVM's proxy
 * properties) used by the booted MIDlet on a phone naming its platform and cell
 * (stubs/phone/device.xml): update check at start, usage-statistics upload, sending my location
 * in a chat and opening its map link. The update test ends the MIDlet, so it runs last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HttpServicesTest {
    private static Process server;
    private static File dir;

    @BeforeClass
    public static void boot() throws Exception {
        dir = Files.createTempDirectory("http-stub").toFile();
        Files.copy(Paths.get("stubs/http/cells.txt"), new File(dir, "cells.txt").toPath());
        Files.copy(Paths.get("stubs/http/update.properties"), new File(dir, "update.properties").toPath());
        ServerSocket free = new ServerSocket(0);
        int port = free.getLocalPort();
        free.close();
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-Dstubs.http.dir=" + dir, "stubs/http/HttpStub.java", "" + port, dir.getPath())
                .redirectErrorStream(true).redirectOutput(new File(dir, "server.log")).start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + port);
        for (long end = System.currentTimeMillis() + 60000; ; Thread.sleep(100)) {
            try {
                new Socket("127.0.0.1", port).close();
                break;
            } catch (Exception notYet) {
                assertTrue("stub did not start", System.currentTimeMillis() < end);
            }
        }
        Headless.main(new String[] {"--classpath", new File(".").getAbsoluteFile().toURI().toString(),
                "--device", "stubs/phone/device.xml", "--appclassloader", "system", "--rms", "memory", "midlet.YaOnline"});
        // the start's update check finds the newer version of update.properties: Yes or No
        waitForOverlay(UpdateScreen.class);
        assertEquals("[" + ResourceStrings.yes + "]", offered("leftMenu").toString());
        assertEquals("[" + ResourceStrings.no + "]", offered("rightMenu").toString());
        MidletRunner.press(MenuCanvas.KEY_SOFT_RIGHT);
        assertNull(overlay());
        MidletRunner.waitForScreen(WelcomeForm.class);
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
    }

    private static Object overlay() {
        return MidletRunner.field(GameCanvas.getInstance(), "overlayScreen");
    }

    /** Waits for an overlay of this type that is ready for keys (its commands have their listener). */
    private static void waitForOverlay(final Class type) {
        MidletRunner.waitFor(type.getName(), new MidletRunner.Condition() {
            public boolean holds() {
                return type.isInstance(overlay())
                        && MidletRunner.field(((ItemListScreen) overlay()).commands, "listener") != null;
            }
        });
    }

    /** The labels of the offer's left or right soft-key menu. */
    private static Vector offered(String side) {
        CommandList menu = (CommandList) MidletRunner.field(((UpdateScreen) overlay()).commands, side);
        Vector labels = new Vector();
        for (int i = 0; i < menu.commands.size(); i++) {
            labels.addElement(((Command) menu.commands.elementAt(i)).getLabel());
        }
        return labels;
    }

    /** Waits for a dialog whose commands are in place (it shows itself before it adds them). */
    private static DialogScreen waitForDialog() {
        MidletRunner.waitFor("dialog", new MidletRunner.Condition() {
            public boolean holds() {
                return GameCanvas.getScreen() instanceof CommandForm && ((CommandList) MidletRunner.field(
                        MidletRunner.field(GameCanvas.getScreen(), "buttonBar"), "leftMenu")).commands.size() > 0;
            }
        });
        return (DialogScreen) GameCanvas.getScreen();
    }

    private static void writeUpdateData(String current, String minimum, int statistics) throws Exception {
        Writer w = new FileWriter(new File(dir, "update.properties"));
        w.write("cur_app_version=" + current + "\nmin_app_version=" + minimum
                + "\nupdate_url=http://localhost/app/client.jad\nui_actions_log=" + statistics
                + "\nui_actions_log_events=0,1,2,3,4,5,6,7,8,9,10\n");
        w.close();
    }

    private static String uuids() throws Exception {
        return new String(Files.readAllBytes(new File(dir, "uuids.txt").toPath())).trim();
    }

    @Test
    public void locationSentForKnownCellAndOpenedAsMap() throws Exception {
        Account account = new Account();
        account.login = "test";
        AppState.account = account;
        final BaseEntry peer = new BaseEntry("peer", "peer@ya.ru", 0, "both");
        final ChatScreen chat = new ChatScreen(peer);

        // a cell the location service does not know: the failure text, nothing sent
        System.setProperty("CELLID", "99999");
        MidletRunner.choose(ResourceStrings.sendMyLocation);
        assertEquals(ResourceStrings.locationUnknown, MidletRunner.field(waitForDialog(), "message"));
        MidletRunner.press(MenuCanvas.KEY_SOFT_LEFT);
        assertSame(chat, GameCanvas.getScreen());
        assertEquals(0, peer.messages.size());

        // the phone's own cell (stubs/phone/device.xml): confirmation, then the map link is sent
        System.setProperty("CELLID", "12345");
        MidletRunner.choose(ResourceStrings.sendMyLocation);
        waitForDialog();
        MidletRunner.press(MenuCanvas.KEY_SOFT_LEFT);
        assertEquals(1, peer.messages.size());
        String text = ((Message) peer.messages.elementAt(0)).body;
        assertTrue(text, text.endsWith("http://mobile.maps.yandex.net/ylocation/?lat=55.7339&lon=37.5880&desc=test"));
        // handed to the XMPP session (the outbox that a connected session flushes)
        SendRequest sent = (SendRequest) ((Vector) MidletRunner.field(StanzaDispatcher.getInstance(), "outbox")).lastElement();
        assertEquals("peer@ya.ru", sent.getTo());
        assertEquals(text, sent.getBody());

        // the message's link opens the map screen with the map image of the requested size
        MidletRunner.choose(ResourceStrings.followLink);
        MidletRunner.waitForScreen(LinkListScreen.class);
        MidletRunner.press(MidletRunner.key(Canvas.FIRE));
        waitForOverlay(MapScreen.class);
        MidletRunner.waitFor("map image", new MidletRunner.Condition() {
            public boolean holds() {
                return MapScreen.getInstance().items.size() > 0;
            }
        });
        Image map = ImageFormLoader.getInstance().image;
        String url = ImageFormLoader.getInstance().imageUrl;
        assertTrue(url, url.indexOf("ll=37.5880,55.7339&size=" + map.getWidth() + "," + map.getHeight() + "&") > 0);
        MidletRunner.press(MenuCanvas.KEY_SOFT_RIGHT);
        assertNull(overlay());

        // a map link that ends with its latitude or its longitude opens the same map
        String[] links = {"?desc=test&lon=37.5880&lat=55.7339", "?lat=55.7339&desc=test&lon=37.5880"};
        for (int i = 0; i < links.length; i++) {
            MidletRunner.waitFor("a second after the last link", new MidletRunner.Condition() {
                public boolean holds() {
                    return System.currentTimeMillis() - ((Long) MidletRunner.field(new DeviceUtil(), "lastUrlOpenTime")).longValue() > 1000;
                }
            });
            DeviceUtil.openUrl("http://mobile.maps.yandex.net/ylocation/" + links[i], false);
            url = ImageFormLoader.getInstance().imageUrl;
            assertTrue(url, url.indexOf("ll=37.5880,55.7339&") > 0);
            GameCanvas.getInstance().clearOverlay();
        }
    }

    @Test
    public void statisticsUploadedAsRecorded() throws Exception {
        // 40 taps below the screen record 80 events (press, release); 75 events fill a batch
        Vector taps = new Vector();
        for (int i = 0; i < 40; i++) {
            GameCanvas.getInstance().pointerPressed(i, 9999);
            GameCanvas.getInstance().pointerReleased(i, 9999);
            taps.addElement("c=\"2\">x=" + i + ";y=9999</i>");
            taps.addElement("c=\"3\">x=" + i + ";y=9999</i>");
        }
        final File log = new File(dir, "uiactions.log");
        MidletRunner.waitFor("statistics upload", new MidletRunner.Condition() {
            public boolean holds() {
                return log.exists() && log.length() > 0;
            }
        });
        String received = new String(Files.readAllBytes(log.toPath()), "UTF-8");
        assertTrue(received, received.indexOf("uuid=\"" + AppSettings.getInstance().uuid + "\"") > 0);
        // the taps before the batch was full arrive in order, the last of them ends the batch
        int at = 0;
        int i = 0;
        for (; i < taps.size() && received.indexOf((String) taps.elementAt(i), at) >= 0; i++) {
            at = received.indexOf((String) taps.elementAt(i), at);
        }
        assertTrue(received, i > 0 && received.indexOf("<i ", at) < 0);
    }

    @Test
    public void updateRequiredOrNoneAndUuidKept() throws Exception {
        String uuid = AppSettings.getInstance().uuid;
        assertEquals(uuid, uuids());
        // the next start (a new checker reads the kept uuid): a required update offers only the download and exit
        writeUpdateData("120", "111", 1);
        UpdateChecker.instance = null;
        CallbackQueue.getInstance().enqueue(UpdateChecker.getInstance(), null);
        waitForOverlay(UpdateScreen.class);
        assertEquals("[" + ResourceStrings.ok + "]", offered("leftMenu").toString());
        assertEquals("[" + ResourceStrings.exit + "]", offered("rightMenu").toString());
        GameCanvas.getInstance().clearOverlay();
        // the same version: no offer; the reply's switch turns the statistics off
        writeUpdateData("110", "100", 0);
        UpdateChecker.instance = null;
        CallbackQueue.getInstance().enqueue(UpdateChecker.getInstance(), null);
        MidletRunner.waitFor("statistics off", new MidletRunner.Condition() {
            public boolean holds() {
                return !((Boolean) MidletRunner.field(AppUsageStats.getInstance(), "enabled")).booleanValue();
            }
        });
        assertNull(overlay());
        // the uuid handed out at start was sent again and kept
        assertEquals(uuid, uuids());
        assertEquals(uuid, AppSettings.getInstance().uuid);
        // a newer version with more digits (10.00) offered, an older minimum with fewer (0.99) not
        // required: Yes opens the link and ends the MIDlet
        writeUpdateData("1000", "99", 1);
        CallbackQueue.getInstance().enqueue(UpdateChecker.getInstance(), null);
        waitForOverlay(UpdateScreen.class);
        assertEquals("[" + ResourceStrings.yes + "]", offered("leftMenu").toString());
        // (a link opened less than a second after another one is taken for a key bounce)
        MidletRunner.waitFor("a second after the map link", new MidletRunner.Condition() {
            public boolean holds() {
                return System.currentTimeMillis() - ((Long) MidletRunner.field(new DeviceUtil(), "lastUrlOpenTime")).longValue() > 1000;
            }
        });
        MidletRunner.press(MenuCanvas.KEY_SOFT_LEFT);
        MidletRunner.waitFor("MIDlet ended", new MidletRunner.Condition() {
            public boolean holds() {
                return MidletRunner.midletEnded();
            }
        });
    }
}
