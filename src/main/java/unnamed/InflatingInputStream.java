/*
 * Inflates compressed data from a wrapped stream on demand. The inflater is fed through a 512-byte
 * buffer that is refilled only after all its input is consumed. The block read drives everything,
 * and the single-byte read and skip are built on it.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import com.jcraft.jzlib.JZlib;

public final class InflatingInputStream extends BaseInputStream {
    public ZStream zstream = new ZStream();
    private int bufferSize = 512;
    private byte[] inBuffer = new byte[bufferSize];
    private byte[] singleByte = new byte[1];
    private InputStream source = null;
    private boolean eof = false;

    /**
     * The byte argument is ignored.
     */
    public InflatingInputStream(InputStream innerStream, byte other) {
        this(innerStream);
    }

    private InflatingInputStream(InputStream stream) {
        super(stream);
        source = stream;
        zstream.inflateState = new InflateState();
        zstream.inflateState.init(zstream);
        // The inflater reads straight from inBuffer; availIn of 0 forces a refill on the first
        // read.
        zstream.nextIn = inBuffer;
        zstream.nextInIndex = 0;
        zstream.availIn = 0;
    }

    public final int read() throws IOException {
        if (read(singleByte, 0, 1) == -1) {
            return -1;
        }
        // Masking gives 0 to 255, so a data byte 0xff is not mistaken for -1.
        return singleByte[0] & 0xff;
    }

    public final int read(byte[] dest, int offset, int length) throws IOException {
        if (length == 0) {
            return 0;
        }
        zstream.nextOut = dest;
        zstream.nextOutIndex = offset;
        zstream.availOut = length;

        int result;
        while (true) {
            if (zstream.availIn == 0 && !eof) {
                zstream.nextInIndex = 0;

                int available = source.available();
                // With none reported, read blocks for one byte, so the source's end is seen.
                if (available == 0) {
                    available = 1;
                }

                // The read size is capped at the buffer: with 2000 bytes available, at most 512
                // are read.
                zstream.availIn = source.read(inBuffer, 0, available < bufferSize ? available : bufferSize);
                if (zstream.availIn == -1) {
                    zstream.availIn = 0;
                    eof = true;
                }
            }

            result = zstream.inflate(JZlib.Z_NO_FLUSH);

            // A Z_BUF_ERROR after the input has ended means no further progress is possible, so it
            // is reported as end of stream.
            if (eof && result == JZlib.Z_BUF_ERROR) {
                return -1;
            }
            if (result != JZlib.Z_OK && result != JZlib.Z_STREAM_END) {
                throw new ZStreamException("in" + "flating: " + zstream.msg);
            }
            if ((eof || result == JZlib.Z_STREAM_END) && zstream.availOut == length) {
                return -1;
            }
            // Keeps feeding input until at least one byte is produced or the status is no longer
            // Z_OK.
            if (zstream.availOut != length || result != JZlib.Z_OK) {
                break;
            }
        }
        // Returns the bytes produced: with length 100 and availOut 40 left, 60 are returned.
        return length - zstream.availOut;
    }

    /**
     * Skips at most 512 bytes per call and returns the read count, which is -1 at the end of data.
     */
    public final long skip(long bytesToSkip) throws IOException {
        int skipAmount = 512;
        if (bytesToSkip < 512) {
            skipAmount = (int) bytesToSkip;
        }
        return read(new byte[skipAmount]);
    }

    /**
     * Always reports 512, whether or not data is ready.
     */
    public final int available() {
        return bufferSize;
    }

    public final void close() throws IOException {
        source.close();
    }
}
