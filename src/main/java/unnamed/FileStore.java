package unnamed;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

/**
 * Wraps one JSR-75 FileConnection on the path given at construction; the connection stays open
 * between calls until close.
 */
final class FileStore extends FileSystem {
    private FileConnection connection;

    public FileStore(String path) {
        this.path = path;
    }

    private void openConnection() throws IOException {
        this.connection = (FileConnection) Connector.open(new StringBuffer().append("file:///").append(this.path).toString());
    }

    public final OutputStream openOutputStream() throws IOException {
        if (this.connection == null)openConnection();
        // An existing file is deleted and created again, so the stream writes into an empty file
        // rather than over old content.
        if (!this.connection.exists()) this.connection.create();
        else {
            this.connection.delete();
            this.connection.create();
        }
        return this.connection.openOutputStream();
    }

    public final void close() throws IOException {
        if (this.connection != null) this.connection.close();
        // Clearing the field makes the next openOutputStream open a fresh connection.
        this.connection = null;
    }

    public final Vector listRoots() {
        Vector vector = new Vector();
        // When implType is 4, two fixed roots are returned and FileSystemRegistry is not queried.
        if (implType == 4) {
            vector.addElement("0:/");
            vector.addElement("4:/");
            return vector;
        }
        Enumeration enumeration = FileSystemRegistry.listRoots();
        while (enumeration.hasMoreElements())
            vector.addElement((String) enumeration.nextElement());
        return vector;
    }

    public final Vector listEntries(boolean dirsOnly) throws IOException {
        openConnection();
        Enumeration entries = this.connection.list();
        close();
        Vector vector = new Vector();
        while (entries.hasMoreElements()) vector.addElement((String) entries.nextElement());
        return vector;
    }
}
