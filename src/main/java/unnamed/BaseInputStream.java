package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Base of the input streams that read through another stream (CLDC has no FilterInputStream).
 */
public abstract class BaseInputStream extends InputStream {
    protected InputStream in;

    protected BaseInputStream(InputStream in) {
        this.in = in;
    }

    public int read(byte[] b) throws IOException {
        return read(b, 0, b.length);
    }
}
