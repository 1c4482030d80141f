/*
 * Reads a tab-separated UTF-8 resource into one Vector per column, each gaining one entry per data
 * line. readLine decodes bytes by hand and handles CR, LF and CRLF line ends. parseTable splits
 * each line into countCol fields and skips lines that begin with "//". A read or decoding error
 * ends the table quietly with the rows read so far.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * Читает TAB-delimited UTF-8 таблицу.
 */
public final class TableReader {
    /**
     * Holds a character read past a line end so it can start the next line; 0 means none.
     */
    private int pendingByte;

    /**
     * Загружает таблицу.
     *
     * @param resName имя ресурса
     * @return массив из Vector'ов со столбцами файла
     */
    public final Vector[] loadTable(String resName, int countCol) {
        return parseTable(getClass().getResourceAsStream(resName), countCol);
    }

    private Vector[] parseTable(InputStream is, int countCol) {
        Vector[] result = new Vector[countCol];
        for (int i = 0; i < countCol; i++) {
            result[i] = new Vector();
        }
        pendingByte = 0;
        try {
            String s;
            while ((s = readLine(is)) != null) {
                if (s.startsWith("//")) { //Если комментарий.
                    continue;
                }
                int pos = 0;
                for (int col = 0; col < countCol; col++) {
                    String value = null;
                    try {
                        int tabPos = s.indexOf('\t', pos);
                        if (tabPos < 0) {
                            tabPos = s.length();
                        }
                        // Empty fields and fields past the line end are stored as null, so
                        // "a\t\tc" with 4 columns gives a, null, c, null.
                        if (pos < tabPos) {
                            value = s.substring(pos, tabPos);
                        }
                        pos = tabPos + 1;
                    } catch (Exception ignored) {
                    }
                    result[col].addElement(value);
                }
            }
            is.close();
        } catch (Exception ignored) {
        }
        return result;
    }

    /**
     * Читает следующую строку файла.
     *
     * @param is поток. Лучше buffered
     * @return строка файла или null, если поток закончился
     */
    private String readLine(InputStream is) throws IOException {
        StringBuffer line = new StringBuffer();
        if (pendingByte > 0) {
            line.append((char) pendingByte);
            pendingByte = 0;
        }

        boolean pendingRn = false;
        while (true) {
            int i, c, c3;
            if ((c = is.read()) != 255) {
                if (c < 128) {
                    i = c;
                } else if (c < 192) {
                    throw new IOException("Bad UTF-8 Encoding encountered");
                } else if ((i = is.read() & 255) == 255) {
                    i = -1;
                } else if (i < 128) {
                    throw new IOException("Bad UTF-8 Encoding encountered");
                } else if (c < 224) {
                    // The two-byte form takes 5 bits from the lead byte and 6 from the next, so
                    // 0xD0 0xB0 gives (16<<6)|48 = 0x430.
                    i = (c & 31) << 6 | i & 63;
                } else if (c < 240 && (c3 = is.read() & 255) != 255) {
                    if (c3 < 128) {
                        throw new IOException("Bad UTF-8 Encoding encountered");
                    }
                    // The three-byte form takes 4+6+6 bits; lead bytes of 240 and above end the
                    // line as at end of input.
                    i = (c & 15) << 12 | (i & 63) << 6 | c3 & 63;
                } else {
                    i = -1;
                }
            } else {
                i = -1;
            }

            if (i < 0) {
                if (line.length() == 0) {
                    return null;
                }
                break;
            }

            // An LF ends the line at once; after a CR, the next non-break character is kept in
            // pendingByte, so CRLF, LF and a lone CR each end a line.
            if (i == 13 || i == 10) {
                pendingRn = true;
                if (i == 10) {
                    break;
                }
                continue;
            }

            if (!pendingRn) {
                line.append((char) i);
            } else {
                pendingByte = i;
                break;
            }
        }

        return line.toString();
    }
}
