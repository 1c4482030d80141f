package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Random;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.classloader.MIDletClassLoaderConfig;

/**
 * Each file back-end lists the roots and a folder and writes a file (over a longer one): JSR-75
 * on microemu-jsr-75's file system, Motorola and Siemens on their stand-ins in stubs/device,
 * loaded as MicroEmulator's window loads the MIDlet.
 */
public class FileBackendsTest {
    private static File root;

    @BeforeClass
    public static void setUp() {
        // nanoTime keeps each run's tree apart from earlier runs.
        root = new File(System.getProperty("java.io.tmpdir"), "fs-test-" + System.nanoTime());
        new File(root, "card/docs").mkdirs();
        new File(root, "0/docs").mkdirs();
        System.setProperty("stubs.device.root", root.getPath());
        System.setProperty("stubs.device", "motorola siemens");
    }

    private static void listAndWrite(FileSystem top, String rootName, FileSystem folder,
            FileSystem file, File onDisk) throws Exception {
        assertTrue(top.listWithParent(false).toString(), top.listWithParent(false).contains(rootName));
        Vector entries = folder.listWithParent(false);
        // A folder listing must hold the subfolder with its slash and the parent entry "../".
        assertTrue(entries.toString(), entries.contains("docs/") && entries.contains("../"));
        byte[] data = new byte[5000];
        new Random(1).nextBytes(data);
        // Two passes: 5000 bytes, then 3000 over the same file; the loop stops when size drops to
        // 1000.
        for (int size = 5000; size >= 3000; size -= 2000) {
            OutputStream out = file.openOutputStream();
            out.write(data, 0, size);
            out.close();
            file.close();
            // The whole file is read back, so any bytes left from the longer write would make the
            // arrays differ.
            byte[] written = new byte[(int) onDisk.length()];
            RandomAccessFile in = new RandomAccessFile(onDisk, "r");
            in.readFully(written);
            in.close();
            byte[] expected = new byte[size];
            System.arraycopy(data, 0, expected, 0, size);
            assertArrayEquals(expected, written);
        }
    }

    @Test
    public void jsr75() throws Exception {
        HashMap config = new HashMap();
        config.put("fsRoot", root.getPath());
        // Registers microemu's JSR-75 file system with its root set to the temporary tree.
        new org.microemu.cldc.file.FileSystem().registerImplementation(config);
        listAndWrite(new FileStore(""), "card/", new FileStore("card/"),
                new FileStore("card/docs/a.bin"), new File(root, "card/docs/a.bin"));
    }

    /**
     * Runs the named static method of this class in a MIDlet class loader as MicroEmulator's window
     * makes one: every class but java.* and javax.* loaded anew, System.getProperty calls rewritten.
     */
    private static void inMidletLoader(String method) throws Throwable {
        // Classes outside java.* and javax.* are loaded again here, so the back-ends run as a
        // MIDlet would run them.
        MIDletClassLoader loader = new MIDletClassLoader(FileBackendsTest.class.getClassLoader());
        loader.configure(new MIDletClassLoaderConfig(), false);
        loader.disableClassPreporcessing(org.microemu.Injected.class);
        try {
            loader.loadClass(FileBackendsTest.class.getName()).getMethod(method).invoke(null);
        } catch (InvocationTargetException e) {
            // Unwrapping rethrows the test's own assertion failure instead of the reflection
            // wrapper.
            throw e.getCause();
        }
    }

    @Test
    public void motorola() throws Throwable {
        inMidletLoader("motorolaBackends");
    }

    public static void motorolaBackends() throws Exception {
        File root = new File(System.getProperty("stubs.device.root"));
        listAndWrite(new FileBrowser(""), "card/", new FileBrowser("card/"),
                new FileBrowser("card/docs/b.bin"), new File(root, "card/docs/b.bin"));
        listAndWrite(new FileHandle(""), "card/", new FileHandle("card/"),
                new FileHandle("card/docs/c.bin"), new File(root, "card/docs/c.bin"));
    }

    @Test
    public void siemens() throws Throwable {
        inMidletLoader("siemensBackend");
    }

    public static void siemensBackend() throws Exception {
        File root = new File(System.getProperty("stubs.device.root"));
        // The Siemens root "0:/" maps to the directory "0" under the tree.
        listAndWrite(new FileStorage(""), "0:/", new FileStorage("0:/"),
                new FileStorage("0:/docs/d.bin"), new File(root, "0/docs/d.bin"));
    }
}
