/*
 * Tests Cipher three ways. Its main works as a filter from System.in to System.out, and -e then -d
 * must give back the input byte for byte. Its encipher and decipher streams must carry the perm in
 * the header, and their keystream must change with perm, key number and offset. The Checksum
 * stream pair must strip a matching checksum and leave anything else as it is.
 */
package file;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Arrays;

import org.junit.Test;

public class CipherTest {
	private static final byte[] TEXT = "Line one\nzweite Zeile ~{}|\n\n".getBytes();

	/** Every byte value, plus lone '\r', "\r\n" and "\r\r\n" in the plaintext. */
	private static byte[] binary() {
		byte[] b = new byte[256 + 8];
		for (int i = 0; i < 256; i++)
			b[i] = (byte) i;
		// Bytes 256 to 262 take the seven bytes of this string, and b[263] then ends the input on
		// a lone '\r'.
		System.arraycopy("\rx\r\n\r\r\n".getBytes(), 0, b, 256, 7);
		b[263] = '\r';
		return b;
	}

	private static byte[] runMain(byte[] input, String... args) throws IOException {
		InputStream oldIn = System.in;
		PrintStream oldOut = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			System.setIn(new ByteArrayInputStream(input));
			System.setOut(new PrintStream(out));
			Cipher.main(args);
		} finally {
			System.setIn(oldIn);
			System.setOut(oldOut);
		}
		return out.toByteArray();
	}

	private static void assertMainRoundTrip(String... key) throws IOException {
		byte[] input = binary();
		// The direction flag goes last: with no key the arguments are just {"-e"} and {"-d"}, and
		// with the four key arguments each array has five.
		String[] e = Arrays.copyOf(key, key.length + 1), d = Arrays.copyOf(key, key.length + 1);
		e[key.length] = "-e";
		d[key.length] = "-d";
		byte[] enciphered = runMain(input, e);
		assertFalse(Arrays.equals(input, enciphered));
		assertArrayEquals(input, runMain(enciphered, d));
	}

	@Test
	public void mainRoundTrip() throws IOException {
		assertMainRoundTrip();
	}

	@Test
	public void mainRoundTripWithExplicitKey() throws IOException {
		assertMainRoundTrip("-k", "AbCdEfGhIj", "31", "-1234567890");
		assertMainRoundTrip("-k", "AbCdEfGhIj", "0", "4000000000");
	}

	private static byte[] encipher(int offset, int keyNumber, int perm) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		OutputStream enc = Cipher.encipher(out, offset, keyNumber, perm);
		enc.write(TEXT);
		enc.close();
		return out.toByteArray();
	}

	@Test
	public void headerCarriesPermOfAnySign() throws IOException {
		for (int perm : new int[] {Integer.MIN_VALUE, -1234567890, -1, 0, 7, Integer.MAX_VALUE}) {
			// decipher is given only the offset 5, so key number 3 and the perm must come back out
			// of the enciphered bytes.
			InputStream in = Cipher.decipher(new ByteArrayInputStream(encipher(5, 3, perm)), 5);
			assertArrayEquals("perm " + perm, TEXT, in.readAllBytes());
		}
	}

	@Test
	public void keystreamDependsOnPermKeyAndOffset() throws IOException {
		// Each comparison changes one input: the perm's sign, then the key number, then the
		// offset.
		byte[] base = body(encipher(5, 3, -7));
		assertFalse(Arrays.equals(base, body(encipher(5, 3, 7))));
		assertFalse(Arrays.equals(base, body(encipher(5, 4, -7))));
		assertFalse(Arrays.equals(base, body(encipher(6, 3, -7))));
		// Lines survive: the newlines are not enciphered.
		assertEquals(TEXT[8], base[8]);
	}

	private static byte[] body(byte[] file) {
		// Drops the first 12 bytes, taken here as the header, so only the enciphered text is
		// compared.
		return Arrays.copyOfRange(file, 12, file.length);
	}

	private static byte[] withChecksum(byte[] data) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		OutputStream cs = new ChecksumOutputStream(out);
		cs.write(data);
		cs.close();
		return out.toByteArray();
	}

	private static String readChecked(byte[] file) throws IOException {
		return new String(new ChecksumInputStream(new ByteArrayInputStream(file)).readAllBytes());
	}

	@Test
	public void goodChecksumIsStrippedBadOneStays() throws IOException {
		byte[] file = withChecksum(TEXT);
		assertEquals(new String(TEXT), readChecked(file));

		// Flipping the low bit of the third byte makes the checksum fail, and the reader then
		// returns the whole file, checksum included.
		file[2] ^= 1;
		assertEquals(new String(file), readChecked(file));

		// Input that never had a checksum also passes through unchanged.
		assertEquals(new String(TEXT), readChecked(TEXT));
	}
}
