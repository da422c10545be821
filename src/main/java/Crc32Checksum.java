/**
 * Computes the standard CRC-32 using a 256-entry table built once from the reflected polynomial
 * 0xEDB88320. crc starts as all ones, and getValue returns its complement without changing it, so
 * updates can continue after a read.
 */
final class Crc32Checksum {

    private static final int[] crcTable;

    static {
        int i;
        crcTable = new int[256];
        for (short n = 0; n < 256; n++) {
            i = n;
            for (byte k = 1; k < 9; k++) {
                if ((i & 1) == 1) {
                    i = (i >>> 1) ^ 0xedb88320;
                } else {
                    i = i >>> 1;
                }
            }
            crcTable[n] = i;
        }
    }
    private int crc = -1;

    final void reset() {
        crc = -1;
    }

    final void update(byte[] b, int off, int len) {
        for (int i = off; i < len + off; i++) {
            // b[i] is sign-extended, but & 0xff keeps the table index within 0 to 255.
            crc = (crc >>> 8) & 0xffffff ^ crcTable[(crc ^ b[i]) & 0xff];
        }
    }

    final int getValue() {
        return ~(crc);
    }
}
