final class Crc32 {

	// the lookup table
	private static final int[] crcTable = new int[256];

	// the current check sum
	private int crc = 0xFFFFFFFF;

	// setup a lookup table
	static {
		// Builds the table for the reflected CRC-32 polynomial 0xEDB88320, with one entry per byte
		// value.
		for (short index = 0; index < 256; index++) {
			int temp = index;
			for (byte bit = 1; bit < 9; bit++) {
				if ((temp & 1) == 1)
					temp = (temp >>> 1) ^ 0xEDB88320;
				else
					temp >>>= 1;
			}
			crcTable[index] = temp;
		}
	}

	// reset checksum
	final void reset() {
		crc = 0xFFFFFFFF;
	}

	// perform checksum on some bytes
	final void update(byte abyte[], int start, int end) {
		// end is a count, so update(b, 4, 3) processes b[4] to b[6].
		for (int k = start; k < start + end; k++)
			crc = (((crc >>> 8) & 0x00FFFFFF) ^ (crcTable[(crc ^ abyte[k])
					& 0xFF]));
	}

	// return current checksum value
	final int getValue() {
		// Applies the final inversion. reset restores the all-ones start.
		return ~crc;
	}
}
