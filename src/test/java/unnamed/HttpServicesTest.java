package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.lcdui.Command;

import midlet.YaOnline;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.EmulatorContext;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;

/**
 * The HTTP services of stubs/http (run as its own process, reached through the JVM's proxy
 * properties): update check, usage-statistics upload, cell location, map image.
 */
public class HttpServicesTest {
    private static Process server;
    private static File dir;

    @BeforeClass
    public static void startServer() throws Exception {
        Field context = Headless.class.getDeclaredField("context");
        context.setAccessible(true);
        DeviceFactory.setDevice(DeviceImpl.create((EmulatorContext) context.get(new Headless()),
                HttpServicesTest.class.getClassLoader(), DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class));
        // ResourceReader loads the deflate code tables (GzipUtil) through the MIDlet's class
        if (YaOnline.instance == null) {
            new YaOnline();
        }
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
        // platform 1: the cell comes from MCC, MNC, LAC and CELLID
        System.setProperty("microedition.platform", "Nokia6300");
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
    }

    private static Object overlay() throws Exception {
        Field f = GameCanvas.class.getDeclaredField("overlayScreen");
        f.setAccessible(true);
        return f.get(null);
    }

    /** The label of the update offer's right soft-key command ("No" or "Exit"), null without one. */
    private static String checkUpdate(String current, String minimum) throws Exception {
        Writer w = new FileWriter(new File(dir, "update.properties"));
        w.write("cur_app_version=" + current + "\nmin_app_version=" + minimum
                + "\nupdate_url=http://localhost/app/client.jad\nui_actions_log=1\nui_actions_log_events=4\n");
        w.close();
        GameCanvas.getInstance().clearOverlay();
        UpdateChecker.instance = null;
        UpdateChecker.getInstance().invoke(null);
        Object screen = overlay();
        if (screen == null) {
            return null;
        }
        Field right = MenuCanvas.class.getDeclaredField("rightMenu");
        right.setAccessible(true);
        CommandList menu = (CommandList) right.get(((AboutScreen) screen).commands);
        return ((Command) menu.commands.elementAt(0)).getLabel();
    }

    @Test
    public void updateOfferedRequiredOrNone() throws Exception {
        assertEquals(ResourceStrings.no, checkUpdate("111", "100"));
        String uuid = AppSettings.getInstance().statusMessage;
        assertTrue(uuid.length() > 0);
        assertEquals(ResourceStrings.exit, checkUpdate("120", "111"));
        assertNull(checkUpdate("110", "100"));
        // the uuid handed out is kept and sent again, so the server keeps it
        assertEquals(uuid, AppSettings.getInstance().statusMessage);
    }

    @Test
    public void usageStatisticsArriveDecoded() throws Exception {
        // 76 events pass the batch size (75), so the batch is gzipped and posted; the program's
        // own events (platform etc.) may take the first places of the batch
        for (int i = 0; i < 76; i++) {
            AppUsageStats.getInstance().recordEvent(4, "EVENT_" + i);
        }
        File log = new File(dir, "uiactions.log");
        for (long end = System.currentTimeMillis() + 30000; !log.exists()
                || !new String(Files.readAllBytes(log.toPath())).contains(">EVENT_70</i>"); Thread.sleep(100)) {
            assertTrue("no statistics upload", System.currentTimeMillis() < end);
        }
        String received = new String(Files.readAllBytes(log.toPath()));
        for (int i = 0; i <= 70; i++) {
            assertTrue(received.contains("c=\"4\">EVENT_" + i + "</i>"));
        }
    }

    @Test
    public void locationOfKnownCellOnly() throws Exception {
        CellLocator locator = CellLocator.getInstance();
        System.setProperty("MCC", "250");
        System.setProperty("MNC", "01");
        System.setProperty("LAC", "6699");
        System.setProperty("CELLID", "12345");
        locator.invoke(null);
        assertEquals("55.7339", locator.latitude);
        assertEquals("37.5880", locator.longitude);

        System.setProperty("CELLID", "99999");
        locator.latitude = null;
        locator.invoke(null);
        assertNull(locator.latitude);
    }

    @Test
    public void mapLinkShowsMapImage() throws Exception {
        String mapsHost = null;
        BufferedReader hosts = new BufferedReader(new FileReader("stubs/hosts"));
        for (String line; (line = hosts.readLine()) != null; ) {
            if (line.indexOf("mobile.maps.") > 0) {
                mapsHost = line.trim().split("\\s+")[1];
            }
        }
        hosts.close();
        assertNotNull("map host in stubs/hosts", mapsHost);
        MapScreen map = MapScreen.getInstance();
        DeviceUtil.openUrl("http://" + mapsHost + "/ylocation/?lat=55.7339&lon=37.5880&desc=me", false);
        assertEquals(map, overlay());
        for (long end = System.currentTimeMillis() + 30000; map.items.size() == 0; Thread.sleep(100)) {
            assertTrue("no map image", System.currentTimeMillis() < end);
        }
        assertNotNull(ImageFormLoader.getInstance().image);
    }
}
