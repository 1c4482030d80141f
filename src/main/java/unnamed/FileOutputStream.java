/*
 * Adapts an OutputStream onto an open handle of the imported File class, forwarding every write
 * together with the stored file id. A single-byte write is wrapped in a one-byte array first.
 */
package unnamed;

import com.siemens.mp.io.File;

import java.io.IOException;
import java.io.OutputStream;

final class FileOutputStream extends OutputStream {
  private int fileId;
  private File file;

  public FileOutputStream(File file, int fileId) {
    super();
    this.file = file;
    this.fileId = fileId;
  }

  public final void write(int value) throws IOException {
    byte[] buffer = new byte[1];
    buffer[0] = (byte)value;
    this.file.write(this.fileId, buffer, 0, 1);
  }

  public final void write(byte[] buffer, int offset, int length) throws IOException {
    this.file.write(this.fileId, buffer, offset, length);
  }

  public final void write(byte[] buffer) throws IOException {
    this.file.write(this.fileId, buffer, 0, buffer.length);
  }
}
