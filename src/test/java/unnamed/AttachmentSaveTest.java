package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;

import midlet.YaOnline;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.EmulatorContext;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Saving an attachment (AttachSender) into a folder of the JSR-75 file system: the chunks the mail
 * component returns for each request end up on disk; an error reply shows the failure text.
 */
public class AttachmentSaveTest {
    private static File root;

    @BeforeClass
    public static void setUp() throws Exception {
        Field context = Headless.class.getDeclaredField("context");
        context.setAccessible(true);
        DeviceFactory.setDevice(DeviceImpl.create((EmulatorContext) context.get(new Headless()),
                AttachmentSaveTest.class.getClassLoader(), DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class));
        // a display already showing the one canvas, so screens can be made current without a MIDlet
        Constructor make = Display.class.getDeclaredConstructor();
        make.setAccessible(true);
        Display display = (Display) make.newInstance();
        Field current = Display.class.getDeclaredField("current");
        current.setAccessible(true);
        current.set(display, GameCanvas.getInstance());
        GameCanvas.setDisplay(display);
        if (YaOnline.instance == null) {
            new YaOnline();
        }
        root = Files.createTempDirectory("fs").toFile();
        new File(root, "card").mkdir();
        HashMap config = new HashMap();
        config.put("fsRoot", root.getPath());
        new org.microemu.cldc.file.FileSystem().registerImplementation(config);
        MainForm.getInstance().connection = new AccountInfo2(null, null);
    }

    private static Vector outbox() throws Exception {
        Field f = StanzaDispatcher.class.getDeclaredField("outbox");
        f.setAccessible(true);
        return (Vector) f.get(StanzaDispatcher.getInstance());
    }

    /** The last request sent; asserts it asks for 4096 bytes at the given offset. */
    private static XmlElement lastRequest(int offset) throws Exception {
        XmlElement query = ((XmlElement) outbox().lastElement()).findChildByName("query");
        assertEquals("" + offset, query.findChildByName("inband").getAttribute("offset"));
        assertEquals("4096", query.findChildByName("inband").getAttribute("size"));
        return query;
    }

    private static IqStanza reply(XmlElement request) {
        IqStanza iq = new IqStanza("me", 2, "attach-partial_1");
        iq.addChildNs("query", request.getAttribute("xmlns"))
                .setAttribute("attach", request.getAttribute("attach"));
        return iq;
    }

    private static AttachSender sender(String name, int size) {
        Vector attachments = new Vector();
        attachments.addElement(new Attachment("att-" + name, name, "application/pdf", "c1", size));
        return new AttachSender(attachments);
    }

    private static void saveAndCompare(String name, int size) throws Exception {
        byte[] content = new byte[size];
        new Random(size).nextBytes(content);
        AttachSender sender = sender(name, size);
        // Save on the list opens the folder browser at the roots; a pick enters "card/", Save saves there
        sender.invoke(null);
        FileBrowserScreen browser = (FileBrowserScreen) GameCanvas.getScreen();
        browser.invoke(null);
        assertEquals("card/", browser.getHeaderItem().elementAt(0));
        int sent = outbox().size();
        Field left = MenuCanvas.class.getDeclaredField("leftMenu");
        left.setAccessible(true);
        Command save = (Command) ((CommandList) left.get(browser.commands)).commands.elementAt(0);
        assertEquals(ResourceStrings.saveAction, save.getLabel());
        browser.commandAction(save, null);
        for (long end = System.currentTimeMillis() + 20000; outbox().size() == sent; Thread.sleep(20)) {
            assertTrue("no chunk request", System.currentTimeMillis() < end);
        }
        for (int offset = 0, n = 4096; n == 4096; offset += n) {
            n = Math.min(4096, size - offset);
            IqStanza iq = reply(lastRequest(offset));
            iq.findChildByName("query").addChild("data",
                    Base64.getEncoder().encodeToString(java.util.Arrays.copyOfRange(content, offset, offset + n)));
            sender.compare(iq);
        }
        assertArrayEquals(content, Files.readAllBytes(new File(root, "card/" + name).toPath()));
    }

    @Test
    public void savedBytesMatchTheComponents() throws Exception {
        saveAndCompare("report.pdf", 10000);
        saveAndCompare("exact.bin", 8192);
    }

    @Test
    public void failedDownloadShowsFailure() throws Exception {
        AttachSender sender = sender("broken.pdf", 5000);
        sender.onTextChanged("card/");
        IqStanza iq = reply(lastRequest(0));
        iq.addChild("error", null);
        assertEquals(2, sender.compare(iq));
        Field message = DialogScreen.class.getDeclaredField("message");
        message.setAccessible(true);
        assertEquals(ResourceStrings.saveAttachmentFailed, message.get(GameCanvas.getScreen()));
    }
}
