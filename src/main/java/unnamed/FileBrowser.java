package unnamed;

import com.motorola.io.FileConnection;
import com.motorola.io.FileSystemRegistry;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;

/**
 * Reads and writes files through one cached connection; listEntries closes it again, so the next
 * openOutputStream opens a fresh one.
 */
final class FileBrowser extends FileSystem {
	private FileConnection connection;
	public FileBrowser(String location) {
		this.path=location;
	}
	
	private void openConnection() throws IOException {		
		connection=(FileConnection) Connector.open("file:///"+path);
	}

	public final OutputStream openOutputStream() throws IOException {
		if (connection==null) openConnection();
		// An existing file is deleted and created again, so new output does not mix with old
		// content.
		if (!connection.exists())
			connection.create();
		else {
			connection.delete();
			connection.create();
		}
		
		return connection.openOutputStream();
	}	
    
    public final void close() throws IOException {
    	if (connection!=null) connection.close();
    	connection=null;
    }
    
    public final Vector listRoots() {    	
    	String[] roots=FileSystemRegistry.listRoots();   	
    	
    	Vector result=new Vector(roots.length);
    	
    	for (int i=0; i<roots.length; i++) {
    		// Drops the first character of each root name returned by the registry.
    		result.addElement(roots[i].substring(1));
    	}
    	
    	return result;    	
    }    

    public final Vector listEntries(boolean dirsOnly) throws IOException {    	
    	openConnection();
    	final String[] names=connection.list();
    	close();
    	
    	final Vector result=new Vector(names.length+1);
    	
    	boolean canReadAll=false;
    	
    	for (int i=0; i<names.length; i++) {
    		// canReadAll is false, so no entry is skipped
    		if (canReadAll && (!names[i].endsWith("/"))) continue;
    		
    		boolean long_=names[i].startsWith("/");    		
    		
    		// Strips the path prefix, plus one more character if the name has a leading slash:
    		// with path "a/", "/a/b" becomes "b".
    		result.addElement(names[i].substring((long_?1:0)+path.length()));
    	}
    	
    	return result;
    }    
}
