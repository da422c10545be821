/**
 * Computes an Adler-32 checksum incrementally: update folds bytes into two sums modulo 65521, with
 * s2 in the high 16 bits and s1 in the low 16 bits, and reset restores the start value 1.
 */
final class AdlerChecksum {

    private int adler = 1;

    final void update(byte[] data, int off, int len) {
        int s1 = adler & 0xffff;
        int s2 = (adler >> 16) & 0xffff;
        while (len > 0) {
            // Blocks of at most 5552 bytes keep s2 from overflowing an int before the modulo; e.g.
            // len 6000 runs one 5552-byte block and then one 448-byte block.
            int k = len < 5552 ? len : 5552;
            len -= k;
            int ak = k;
            do {
                s1 += data[off++] & 0xff;
                s2 += s1;
            } while (--ak > 0); // inner loop executed 5552 times at max
            s1 %= 65521;
            s2 %= 65521;
        }
        adler = (s2 << 16) | s1;
    }

    final void reset() {
        adler = 1;
    }

    final long getValue() {
        return adler & ~0L;
    }
}
