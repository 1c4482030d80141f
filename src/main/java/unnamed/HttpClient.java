/*
 * Performs one blocking HTTP exchange per request call and returns the response body bytes. When
 * posting, a multipart body is built first; the connection is then opened and written inside a try
 * that swallows failures. The response is read either up to the announced length or chunk by chunk
 * until end of stream. responseCode records the outcome of the latest call, and both streams and
 * the connection are closed before request returns.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class HttpClient
{
    private int responseCode = 0;

    /**
     * Method 1 posts data as the multipart field "data". Other methods open the connection without
     * writing a body. The body is returned only on HTTP 200 and whole, otherwise null. responseCode
     * is -1 when the connection could not be opened.
     */
    public final byte[] request(String uri, byte[] data, int method)
    {
        HttpConnection conn = null;

        InputStream in = null;

        try {
            if (method == 1) {
                // The body is wrapped before connecting, so data.length below is the length of the
                // multipart form, not of the raw payload.
                data = buildMultipart("data", data);
            }

            // The third argument asks for timeout exceptions. Any failure here or while writing is
            // swallowed, and only a null conn is treated as a failed connection.
            conn = (HttpConnection) Connector.open(uri, Connector.READ_WRITE, true);

            if (method == 1) {
                conn.setRequestMethod(HttpConnection.POST);

                conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + MULTIPART_BOUNDARY);
                conn.setRequestProperty("Content-Length", Integer.toString(data.length));

                OutputStream out = conn.openOutputStream();
                out.write(data);
                out.close();
            }
        }
        catch (Exception ce) {
            // do nothing
        }

        if (conn == null) {
            responseCode = -1;
            return null;
        }

        try {
            responseCode = conn.getResponseCode();
            if (responseCode != HttpConnection.HTTP_OK) {
                return null;
            }

            // Yields around the blocking steps so other threads can run between them.
            Thread.yield();
            in = conn.openInputStream();

            if (in == null) {
                return null;
            }

            Thread.yield();

            int contentLength = (int) conn.getLength();

            byte[] result;

            // With a known length, the array is filled by repeated reads until it is full or the
            // stream ends; a body shorter than announced returns null.
            if (contentLength > 0) {
                result = new byte[contentLength];

                int actual = 0;
                int bytesRead = 0;

                while ((actual != contentLength) && (bytesRead != -1)) {
                    bytesRead = in.read(result, actual, contentLength - actual);
                    actual += bytesRead;
                }
                if (actual != contentLength) {
                    return null;
                }
            }
            else {
                // When the length is unknown (getLength gives -1), each read of up to 1024 bytes
                // makes a new array one chunk larger. For example, reads of 1024, 1024 and 452
                // bytes give arrays of 1024, 2048 and 2500 bytes.
                result = new byte[0];

                byte[] buf = new byte[1024];
                int bytesRead = in.read(buf);

                while (bytesRead != -1) {
                    byte[] tmp = new byte[result.length + bytesRead];

                    System.arraycopy(result, 0, tmp, 0, result.length);
                    System.arraycopy(buf, 0, tmp, result.length, bytesRead);

                    result = tmp;

                    bytesRead = in.read(buf);
                }
            }

            return result;
        }
        catch (Exception e) {
            return null;
        }
        finally {
            // Runs on every return path, including the null returns above, and closes the input
            // stream before the connection.
            if (in != null) {
                try {
                    in.close();
                }
                catch (Exception ce) {
                    // ignore
                }
            }

            if (conn != null) {
                try {
                    conn.close();
                }
                catch (Exception ce) {
                    // ignore
                }
            }
        }
    }

    private static final String MULTIPART_BOUNDARY = "1BEF0A57BE110FD467A";

    /**
     * Lays out one form-data part: --boundary, CRLF, the Content-Disposition header naming key, a
     * blank line, the bytes, CRLF, then --boundary-- and CRLF. Returns null for null data or if
     * any write or encoding fails.
     */
    private static byte[] buildMultipart(String key, byte[] data)
    {
        if (data == null) {
            return null;
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream();

        byte[] result = null;

        try {
            out.write("--".getBytes("UTF-8"));
            out.write(MULTIPART_BOUNDARY.getBytes("UTF-8"));

            out.write("\r\nContent-Disposition: form-data; name=\"".getBytes("UTF-8"));
            out.write(key.getBytes("UTF-8"));
            out.write("\"".getBytes("UTF-8"));
            out.write("\r\n".getBytes("UTF-8"));

            out.write("\r\n".getBytes("UTF-8"));
            out.write(data);
            out.write("\r\n".getBytes("UTF-8"));

            out.write("--".getBytes("UTF-8"));
            out.write(MULTIPART_BOUNDARY.getBytes("UTF-8"));
            out.write("--\r\n".getBytes("UTF-8"));

            result = out.toByteArray();
        }
        catch (Exception e) {
            // ignore
        }

        return result;
    }
}
