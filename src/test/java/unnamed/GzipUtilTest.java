/*
 * Checks that GzipUtil.compress output unpacks through the JDK's GZIPInputStream to the same
 * bytes, for random and for repetitive input, and that repetitive text packs to under a quarter of
 * its size. A DeflateOutputStream whose target throws must report the failure from close.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Random;
import java.util.zip.GZIPInputStream;

import midlet.YaOnline;

import org.junit.Test;

public class GzipUtilTest {
    private static byte[] gunzip(byte[] gz) throws Exception {
        GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(gz));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        // Copies until read returns end of stream; the buffer is never empty, so a zero count
        // cannot occur.
        for (int n; (n = in.read(buf)) > 0;) out.write(buf, 0, n);
        return out.toByteArray();
    }

    @Test
    public void gzipReadsBackAsInput() throws Exception {
        // ResourceReader loads the deflate code tables through the MIDlet's class
        if (YaOnline.instance == null) new YaOnline();
        Random random = new Random(7);
        // 70000 random bytes give deflate little to reduce.
        byte[] noise = new byte[70000];
        random.nextBytes(noise);
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < 3000; i++) {
            // 3000 nearly identical lines leave deflate long repeats to replace.
            text.append("<i t=\"20261217").append(i % 97).append("\" c=\"9\">SCR_W=240;SCR_H=").append(random.nextInt(400)).append("</i>\n");
        }
        byte[] repeats = text.toString().getBytes("UTF-8");

        assertArrayEquals(noise, gunzip(GzipUtil.compress(noise)));
        byte[] packed = GzipUtil.compress(repeats);
        assertArrayEquals(repeats, gunzip(packed));
        assertTrue(packed.length < repeats.length / 4);

        // the target fails while the stream is finished: close reports it
        DeflateOutputStream broken = new DeflateOutputStream(new OutputStream() {
            public void write(int b) throws IOException {
                throw new IOException("disk full");
            }
        }, true);
        // This write must not throw; the target's failure is expected only once close finishes the
        // stream.
        broken.write("abc".getBytes("UTF-8"));
        try {
            broken.close();
            fail("close hid the failed write");
        } catch (IOException expected) {
        }
    }
}
