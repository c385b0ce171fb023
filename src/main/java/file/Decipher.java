/*
 * Reverses Encipher byte by byte, drawing one keystream value per byte so both streams stay in
 * step.
 */
package file;

import java.io.IOException;
import java.io.InputStream;

/**
 * Undoes {@link Encipher}: rotates each printable ASCII byte back by the keystream value.
 */
public class Decipher extends InputStream {
	private final InputStream in;
	private final KeyInputStream key;

	public Decipher(InputStream in, KeyInputStream key) {
		this.in = in;
		this.key = key;
	}

	private int decipher(int c) {
		// The key is read before the range check, as Encipher does, so unchanged bytes still
		// advance the keystream.
		int k = key.read();
		if (c >= 32 && c <= 126)
			c = 32 + Math.floorMod(c - 32 - k, 95);
		return c;
	}

	@Override
	public int read() throws IOException {
		int c = in.read();
		return c < 0 ? c : decipher(c);
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		int n = in.read(b, off, len);
		for (int i = 0; i < n; i++)
			b[off + i] = (byte) decipher(b[off + i] & 0xff);
		return n;
	}

	@Override
	public void close() throws IOException {
		in.close();
	}
}
