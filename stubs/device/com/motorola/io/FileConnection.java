/*
 * Stand-in for the Motorola phones' file API class com.motorola.io.FileConnection, working on a
 * folder of this machine: the system property "stubs.device.root" names it, by default
 * <java.io.tmpdir>/device-fs; "file:///a/b.txt" is <root>/a/b.txt. Only the members FileBrowser
 * and FileHandle call. The class is present only when the run names it: the system property
 * "stubs.device" must contain "motorola" (otherwise loading it fails, as on a phone without this
 * API). Once loaded it serves Connector.open("file:///...") with itself.
 */
package com.motorola.io;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.StreamConnection;

import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.io.ConnectorAdapter;

public class FileConnection implements StreamConnection {

    static {
        if (System.getProperty("stubs.device", "").indexOf("motorola") < 0) {
            throw new RuntimeException("com.motorola.io is not on this device");
        }
        ImplFactory.registerGCF("file", new ConnectorAdapter() {
            public Connection open(String url, int mode, boolean timeouts) {
                return new FileConnection(url.substring("file:///".length()));
            }
        });
    }

    static File root() {
        File root = new File(System.getProperty("stubs.device.root",
                System.getProperty("java.io.tmpdir") + File.separator + "device-fs"));
        root.mkdirs();
        return root;
    }

    private final String path;
    private final File file;

    FileConnection(String path) {
        this.path = path;
        this.file = new File(root(), path);
    }

    public boolean exists() {
        return file.exists();
    }

    public boolean create() throws IOException {
        return file.createNewFile();
    }

    public boolean delete() {
        return file.delete();
    }

    public long fileSize() throws IOException {
        return file.length();
    }

    /** Full paths of the folder's entries, "/a/b/name", folders ending in "/". */
    public String[] list() throws IOException {
        File[] files = file.listFiles();
        if (files == null) {
            throw new IOException("not a folder: " + path);
        }
        String dir = "/" + (path.endsWith("/") || path.length() == 0 ? path : path + "/");
        String[] names = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            names[i] = dir + files[i].getName() + (files[i].isDirectory() ? "/" : "");
        }
        return names;
    }

    public InputStream openInputStream() throws IOException {
        return new FileInputStream(file);
    }

    public DataInputStream openDataInputStream() throws IOException {
        return new DataInputStream(openInputStream());
    }

    public OutputStream openOutputStream() throws IOException {
        return new java.io.FileOutputStream(file);
    }

    public DataOutputStream openDataOutputStream() throws IOException {
        return new DataOutputStream(openOutputStream());
    }

    public void close() throws IOException {
    }
}
