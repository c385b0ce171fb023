package file;

import java.io.InputStream;

/**
 * An endless keystream. Each value comes from the key, the permutation value and the position,
 * so a stream created with an offset gives what a stream from position 0 gives after skipping
 * offset values.
 */
public class KeyInputStream extends InputStream {
	private final int seed;
	private int position;

	public KeyInputStream(String key, int offset, int perm) {
		int s = perm;
		// int overflow wraps, so any key length gives a seed.
		for (int i = 0; i < key.length(); i++)
			s = s * 31 + key.charAt(i);
		seed = s;
		position = offset;
	}

	/**
	 * Fills digits with the ten decimal digits of perm taken as an unsigned value, most significant
	 * first, so that perm = perm*10 + digit over all of them gives perm back in int arithmetic.
	 */
	public static void getDigits(byte[] digits, int perm) {
		// perm -1 is 4294967295, giving 4,2,9,4,9,6,7,2,9,5; a shorter array keeps only the low
		// digits.
		long value = Integer.toUnsignedLong(perm);
		for (int i = digits.length - 1; i >= 0; i--) {
			digits[i] = (byte) (value % 10);
			value /= 10;
		}
	}

	/** The next keystream value, 0 to 255; never the end of the stream. */
	@Override
	public int read() {
		// Depends only on seed and position; position wraps in int arithmetic.
		int x = seed + position++ * 0x9E3779B9;
		x ^= x >>> 16;
		x *= 0x85EBCA6B;
		x ^= x >>> 13;
		x *= 0xC2B2AE35;
		x ^= x >>> 16;
		return x & 0xff;
	}
}
