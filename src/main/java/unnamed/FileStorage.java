/*
 * Implements the file system abstraction over the com.siemens.mp.io File API. The path is kept
 * with backslash separators, and listings mark folders with a trailing slash. Writing opens the
 * file at path, empties it and wraps the handle in a stream. close uses the file and handle set by
 * openOutputStream, so it must follow that call.
 */
package unnamed;

import com.siemens.mp.io.File;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

public final class FileStorage extends FileSystem {
    private File file;

    private int handle;


    public FileStorage(String root) {
        // For example, "0:/a/b.txt" becomes "0:\a\b.txt".
        path = root.replace('/', '\\');
    }

    public final void close() throws IOException {
        file.close(handle);
        file = null;
    }

    public final Vector listRoots() {
        Vector roots = new Vector();
        roots.addElement("0:/");
        roots.addElement("1:/");
        roots.addElement("2:/");
        roots.addElement("3:/");
        roots.addElement("4:/");

        return roots;
    }

    public final Vector listEntries(boolean dirsOnly) throws IOException {
        final String[] files = File.list(path);
        final Vector list = new Vector();

        if (files == null) {
            return list;
        }

        for (int i = 0; i < files.length; i++) {
            if (!files[i].endsWith("/") && File.isDirectory(path + files[i])) {
                list.addElement(files[i] + "/");
            } else {
                list.addElement(files[i]);
            }
        }


        return list;
    }

    public final OutputStream openOutputStream() throws IOException {
        file = new File();
        handle = file.open(path);
        file.truncate(handle, 0);

        return new FileOutputStream(file, handle);
    }
}
