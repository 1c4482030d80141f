package unnamed;

/**
 * CRC-32 checksum of a byte array.
 */
public final class Crc32 {
    
    /**
     * The table is filled on the first call to compute and shared by all later calls.
     */
    private static int[] table = new int[256];
    
    /**
     * Computes checksum
     */
    public static final int compute(byte[] data) {
        final int[] crcTable = table;

        int idx;
        int crc32Value;
        final int len = data.length;

        // Fill lookup table if it is empty
        // Due to 0 is valid crc table value, check the 3rd instead of 1st element
        if (crcTable[2] == 0) {
            for (int i = 0; i < 256; i++) {
                crc32Value = i;
                for (int j = 0; j < 8; j++) {
                    if ((crc32Value & 1) == 1) {
                        // The polynomial is in reflected form, so bits are processed
                        // least-significant first.
                        crc32Value = polynomial ^ (crc32Value >>> 1);

                    } else {
                        crc32Value = crc32Value >>> 1;
                    }
                }
                crcTable[i] = crc32Value;
            }
        }

        // Calculate CRC using lookup table
        crc32Value = 0xFFFFFFFF;
        for (int i = 0; i < len; i++) {
            // The mask drops the sign extension of the byte and keeps the index in 0..255.
            idx = (crc32Value ^ data[i]) & 0x000000FF;
            crc32Value = crcTable[idx] ^ (crc32Value >>> 8);
        }
        crc32Value = crc32Value ^ 0xFFFFFFFF;
        return crc32Value;
    }
    
    /**
     * Crc 32 polynomial
     */
    private static final int polynomial = 0xEDB88320;
    
}
