//Adler32校检
final class Adler32 {
   private int value = 1;

   final void update(byte[] bytes, int off, int len) {
      // s1 is the low 16 bits and s2 the high 16 bits of the packed checksum; a fresh value of 1
      // gives s1 = 1, s2 = 0.
      int s1 = this.value & 0xffff;
      int s2 = this.value >> 16 & 0xffff;

      while (len > 0) {
         // Work in chunks of at most 5552 bytes, the largest count whose running sums stay within
         // an int before the modulo brings both back below 65521.
         int chunk = len < 5552 ? len : 5552;
         len -= chunk;

         while (chunk-- > 0) {
            s1 += bytes[off++] & 255;
            s2 += s1;
         }

         s1 %= 65521;
         s2 %= 65521;
      }

      this.value = s2 << 16 | s1;
   }

   final void reset() {
      this.value = 1;
   }

   final long getValue() {
      return this.value & ~0L;
   }
}
