/*
 * Stand-in for the Siemens phones' file API class com.siemens.mp.io.File, working on a folder of
 * this machine: the system property "stubs.device.root" names it, by default
 * <java.io.tmpdir>/device-fs; drive "0:\" is the folder <root>/0, "0:\a\b.txt" is <root>/0/a/b.txt.
 * Only the members FileStorage and FileOutputStream call (DeviceUtil only looks the class up). The
 * class is present only when the run names it: the system property "stubs.device" must contain
 * "siemens" (otherwise loading it fails, as on a phone without this API).
 */
package com.siemens.mp.io;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Hashtable;

public class File {

    static {
        // one-argument getProperty: MicroEmulator rewrites the calls of the MIDlet's classes to that form
        String device = System.getProperty("stubs.device");
        if (device == null || device.indexOf("siemens") < 0) {
            throw new RuntimeException("com.siemens.mp.io is not on this device");
        }
    }

    private static int lastDescriptor;

    private final Hashtable open = new Hashtable();

    private static java.io.File local(String name) {
        String rootName = System.getProperty("stubs.device.root");
        java.io.File root = new java.io.File(rootName != null ? rootName
                : System.getProperty("java.io.tmpdir") + java.io.File.separator + "device-fs");
        String path = name.replace('\\', '/');
        int colon = path.indexOf(':');
        if (colon > 0) {
            path = path.substring(0, colon) + path.substring(colon + 1);
        }
        return new java.io.File(root, path);
    }

    /** Opens the file for writing, creating it when missing; returns its descriptor. */
    public int open(String fileName) throws IOException {
        java.io.File f = local(fileName);
        f.getParentFile().mkdirs();
        int fd = ++lastDescriptor;
        open.put(new Integer(fd), new RandomAccessFile(f, "rw"));
        return fd;
    }

    private RandomAccessFile get(int fd) throws IOException {
        RandomAccessFile raf = (RandomAccessFile) open.get(new Integer(fd));
        if (raf == null) {
            throw new IOException("bad descriptor " + fd);
        }
        return raf;
    }

    public int write(int fd, byte[] buf, int offset, int numBytes) throws IOException {
        get(fd).write(buf, offset, numBytes);
        return numBytes;
    }

    public int truncate(int fd, int size) throws IOException {
        get(fd).setLength(size);
        return 0;
    }

    public int close(int fd) throws IOException {
        get(fd).close();
        open.remove(new Integer(fd));
        return 0;
    }

    /** Names of the folder's entries (no paths, no trailing "/"). */
    public static String[] list(String pathName) throws IOException {
        String[] names = local(pathName).list();
        if (names == null) {
            throw new IOException("not a folder: " + pathName);
        }
        return names;
    }

    public static boolean isDirectory(String pathName) throws IOException {
        return local(pathName).isDirectory();
    }
}
