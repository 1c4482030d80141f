/*
 * Abstract byte sink: subclasses consume bytes through write(byte) and may expose a result in
 * bytes, which toHex renders as lowercase hex when hasBytes is set.
 */
package unnamed;

public abstract class HexWriter {

    public byte[] bytes;

    public boolean hasBytes;

    private synchronized void writeRange(byte[] data, int ofs, int len) {
        for (int i = 0; i < len; i++) {
            write(data[ofs + i]);
        }
    }

    public abstract void write(byte w);

    public final synchronized void write(byte[] data) {
        writeRange(data, 0, data.length);
    }

    /**
     * Writes a string in ASCII charset.
     */
    public final void writeString(String str) {
        final int len = str.length();
        for (int i = 0; i < len; i++) {
            // Keeps only the low 8 bits of each char, so text outside ASCII is altered.
            write((byte) str.charAt(i));
        }
    }

    /**
     * Gets the bytes in hex representation
     *
     * @return hex representation or null if there are no bytes
     */
    public final String toHex() {
        if (!hasBytes) {
            return null;
        }
        StringBuffer hexhash = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            char digit = (char) ((bytes[i] >> 4) & 0xf);
            // Example: byte 0x3F gives digits 3 and 15, written as "3f".
            hexhash.append((char) ((digit > 9) ? digit - 10 + 'a' : digit + '0'));
            digit = (char) (bytes[i] & 0xf);
            hexhash.append((char) ((digit > 9) ? digit - 10 + 'a' : digit + '0'));
        }
        return hexhash.toString();
    }
}
