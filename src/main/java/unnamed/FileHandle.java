/*
 * Wraps one file connection for a path, opened lazily by the stream methods and released by close.
 * Output streams always start from an empty file because an existing file is deleted and recreated
 * first. listEntries opens and closes its own connection, while listRoots needs none.
 */
package unnamed;

import com.motorola.io.FileConnection;
import com.motorola.io.FileSystemRegistry;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;

/**
 * Holds one file connection for path. It opens lazily on the first stream request and is closed by
 * close.
 */
public final class FileHandle extends FileSystem {

    /**
     * Null until a stream is requested or after close; getSize reads it and reports 0 while it is
     * null.
     */
    private FileConnection connection;

    public FileHandle(String path) {
        this.path = path;
    }

    private void open() throws IOException {
        connection = (FileConnection)Connector.open("file:///" + path);
    }

    public final OutputStream openOutputStream() throws IOException {
        if (connection == null) {
            open();
        }

        if (!connection.exists()) {
            connection.create();
        } else {
            // Deleting then recreating discards the old contents so the new stream writes from
            // scratch.
            connection.delete();
            connection.create();
        }

        return connection.openOutputStream();
    }

    public final InputStream openInputStream() throws IOException {
        if (connection == null) {
            open();
        }

        return connection.openInputStream();
    }

    public final void close() throws IOException {
        if (connection != null) {
            connection.close();
        }
        connection = null;
    }

    public final long getSize() throws IOException {
        if (connection == null) {
            return 0L;
        }
        return connection.fileSize();
    }

    public final Vector listRoots() {
        String[] roots = FileSystemRegistry.listRoots();
        Vector v = new Vector(roots.length);
        for (int i = 0; i < roots.length; i++) {
            // The first character of every root name is dropped.
            v.addElement(roots[i].substring(1));
        }
        return v;
    }

    public final Vector listEntries(boolean dirsOnly) throws IOException {
        open();

        String[] entries = connection.list();

        // The connection is closed right after listing, so a later stream call reopens it.
        close();

        Vector v = new Vector(entries.length + 1);
        for (int i = 0; i < entries.length; i++) {
            // With dirsOnly set, only entries ending in "/" are kept; with it clear, all entries
            // are kept.
            if (!(dirsOnly & (!entries[i].endsWith("/")))) {
                int start = 0;
                if (entries[i].startsWith("/")) {
                    start = 1;
                }
                // Strips the first path.length() characters, plus one more when the entry starts
                // with a slash.
                v.addElement(entries[i].substring(path.length() + start));
            }
        }
        return v;
    }
}
