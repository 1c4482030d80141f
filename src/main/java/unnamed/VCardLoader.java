/*
 * Reads UTF-8 text resources line by line, skips lines beginning with //, and splits the rest on
 * tabs, either into one Vector per column or into a key-to-value Hashtable. readLine accepts LF,
 * CR or CRLF endings and keeps in pending a character read past a lone CR; both readers reset
 * pending so a new stream starts clean.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

public final class VCardLoader {

    public int pending;

    public VCardLoader() { 
    }

    public final Vector[] readColumns(String resourceName, int columnCount) {
        return readColumns(getClass().getResourceAsStream(resourceName), columnCount);
    }

    /**
     * Each data line adds exactly one element to every column, null for an empty or missing field:
     * with 3 columns, the line a, tab, tab, c gives a, null, c.
     */
    private Vector[] readColumns(InputStream is, int columnCount) {
        String s;
        Vector[] vectors = new Vector[columnCount];

        for (int i = 0; i < columnCount; ++i) {
            vectors[i] = new Vector();
        }

        pending = 0;

        try {
            while (true) {
                s = readLine(is);
                if (s == null) {
                    break;
                }
                if (s.startsWith("//")) {
                    continue;
                }
                int i = 0;
                for (int j = 0; j < columnCount; ++j) {
                    String str = null;

                    try {
                        int k;

                        // Without another tab the field runs to the end of the line; once i passes
                        // the end, later fields come out null.
                        if ((k = s.indexOf('\t', i)) < 0) {
                            k = s.length();
                        }
                        if (i < k) {
                            str = s.substring(i, k);
                        }
                        i = k + 1;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    vectors[j].addElement(str);
                }
            }

            is.close();
        } catch (Exception v) {
            v.printStackTrace();
        }

        return vectors;
    }

    public final Hashtable readMap(String resourceName) {
        return readMap(getClass().getResourceAsStream(resourceName));
    }

    private Hashtable readMap(InputStream is) { 
        Hashtable h = new Hashtable();

        pending = 0;

        try {
            while (true) {
                String s = readLine(is);
                if (s == null) {
                    break;
                }
                if (s.startsWith("//")) {
                    continue;
                }

                try {
                    int i;

                    // Lines with no tab, or with a tab first, are skipped; the value is everything
                    // after the first tab.
                    if ((i = s.indexOf('\t')) <= 0) {
                        continue;
                    }

                    h.put(s.substring(0, i), s.substring(i + 1, s.length()));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            is.close();
        } catch (Exception e) {
        }

        return h;
    }

    private String readLine(InputStream is) throws IOException {
        StringBuffer sb = new StringBuffer();
        
        // character read past the end of the previous line
        if (pending > 0) {
            sb.append((char)pending);
            pending = 0;
        }

        boolean afterCr = false;
        while (true) {
            int i;

            // At end of stream an empty buffer yields null, and a non-empty one is returned as the
            // last line.
            if ((i = readUtf8Char(is)) < 0) {
                if (sb.length() == 0) {
                    return null;
                }
            } else if (i != 13 && i != 10) {
                if (!afterCr) {
                    sb.append((char)i);
                    continue;
                }
                // a lone CR ended the line; keep this character for the next one
                pending = i;
            } else {
                // CR waits to see the next character; LF, alone or after CR, ends the line.
                afterCr = true;
                if (i != 10) {
                    continue;
                }
            }

            return sb.toString();
        }
    }

    /**
     * Decodes one UTF-8 sequence of up to three bytes; e.g. C3 A9 gives (3 << 6) | 0x29 = 233. End
     * of stream, a 255 byte and four-byte lead bytes return -1, and a stray or missing
     * continuation byte throws.
     */
    private static int readUtf8Char(InputStream is) throws IOException { 
        int b1 = is.read();
        if (b1 == 255) {
            return -1;
        }

        if (b1 < 128) {
            return b1;
        }

        if ((b1 & 0xc0) == 0x80) {
            throw new IOException("Bad UTF-8 Encoding encountered");
        }
        
        // Masking turns an end-of-stream -1 into 255, which the next check catches.
        int b2 = is.read() & 0xff;
        if (b2 == 255) {
            return -1;
        }

        if ((b2 & 0x80) != 0x80) {
            throw new IOException("Bad UTF-8 Encoding encountered");
        }
        
        if ((b1 & 0xe0) == 0xc0) {
            return (b1 & 0x1f) << 6 | b2 & 0x3f;
        }

        if ((b1 & 0xf0) == 0xe0) {
            int b3 = is.read() & 0xff;
            if (b3 == 255) {
                return -1;
            }

            if ((b3 & 0x80) != 0x80) {
                throw new IOException("Bad UTF-8 Encoding encountered");
            }
            
            return ((b1 & 0xf) << 12) | ((b2 & 0x3f) << 6) | b3 & 0x3f;
        }
        
        return -1;
    }
}
