/*
 * Picks a platform file API at runtime and wraps it behind one abstract type. open() runs the
 * class probe in detectImpl, whose result stays in the static implType, and returns the matching
 * subclass for the path, or null when none is found. Subclasses supply roots, listings, streams
 * and close. The base class adds listWithParent and default reading methods that throw
 * IOException.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public abstract class FileSystem {

    /**
     * Types 1 and 4 both map to FileStore; a null result means no file API was detected, so
     * callers must check it.
     */
    public static FileSystem open(String path) {

        detectImpl();

        switch (FileSystem.implType) {
            case 1:
            case 4: {
                return new FileStore(path);
            }
            case 2:
                return new FileBrowser(path);
            case 3:
                return new FileStorage(path);
            default:
                return null;
        }
    }

    /**
     * An empty path means top level, so only the roots are listed with no parent entry; otherwise
     * "../" is appended to the end of the subclass listing.
     */
    public final Vector listWithParent(boolean dirsOnly)
            throws IOException {
        if (path.length() == 0) {
            return listRoots();
        } else {
            Vector list = listEntries(dirsOnly);
            list.addElement("../");
            return list;
        }
    }

    /**
     * Probes run in a fixed order and stop at the first class found. Once implType is nonzero,
     * later calls skip every probe and just return true. Throwable is caught because a missing
     * class can surface as an Error as well as an exception.
     */
    public static boolean detectImpl() {
        // detect JSR-75 FileConnection
        if (implType == 0) {
            try {
                Class.forName("javax.microedition.io.file.FileConnection");
                implType = 1;

                // A JSR-75 platform reporting type 5 is recorded as type 4 instead of 1.
                if (DeviceUtil.getPlatform() == 5) {
                    implType = 4;
                }
            } catch (Throwable e) { /* ignore */

            }
        }
        // detect Motorola RFS FileConnection implementation
        if (implType == 0) {
            try {
                Class.forName("com.motorola.io.FileConnection");
                implType = 2;
            } catch (Throwable e) { /* ignore */

            }
        }
        // detect Siemens FileConnection implementation
        if (implType == 0) {
            try {
                Class.forName("com.siemens.mp.io.File");
                implType = 3;
            } catch (Throwable e) { /* ignore */

            }
        }

        if (implType == 0) {
            return false;
        }
        return true;
    }

    public abstract Vector listRoots();

    public abstract OutputStream openOutputStream() throws IOException;

    public abstract Vector listEntries(boolean dirsOnly)
            throws IOException;

    /**
     * Subclasses that support reading or sizing override these; the base versions always fail.
     */
    public InputStream openInputStream() throws IOException { throw new IOException(); }

    public long getSize() throws IOException { throw new IOException(); }

    public abstract void close() throws IOException;
    /**
     * listWithParent treats an empty string as the top level; a null path throws there.
     */
    public String path;

    // implementation: 0 - none, 1 - JSR-75, 2 - Motorola, 3 - Siemens,
    // 4 - JSR-75 on platform type 5
    public static int implType = 0;
}
