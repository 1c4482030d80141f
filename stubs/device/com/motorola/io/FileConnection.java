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

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

public class FileConnection implements StreamConnection {

    static {
        // one-argument getProperty: MicroEmulator rewrites the calls of the MIDlet's classes to that form
        String device = System.getProperty("stubs.device");
        if (device == null || device.indexOf("motorola") < 0) {
            throw new RuntimeException("com.motorola.io is not on this device");
        }
        // Connector asks the ImplFactory of its own class loader, which MicroEmulator's MIDlet class
        // loader (that loads this class) copies: the "file" connector is registered in Connector's.
        try {
            ClassLoader host = Connector.class.getClassLoader();
            Object opener = Proxy.newProxyInstance(host,
                    new Class[] {Class.forName("org.microemu.microedition.io.ConnectorDelegate", true, host)},
                    new InvocationHandler() {
                        public Object invoke(Object proxy, Method method, Object[] args) throws IOException {
                            if (!method.getName().equals("open")) {
                                throw new IOException(method.getName() + " is not served");
                            }
                            return new FileConnection(((String) args[0]).substring("file:///".length()));
                        }
                    });
            Class.forName("org.microemu.microedition.ImplFactory", true, host)
                    .getMethod("registerGCF", new Class[] {String.class, Object.class})
                    .invoke(null, new Object[] {"file", opener});
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
    }

    static File root() {
        String name = System.getProperty("stubs.device.root");
        File root = new File(name != null ? name : System.getProperty("java.io.tmpdir") + File.separator + "device-fs");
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
