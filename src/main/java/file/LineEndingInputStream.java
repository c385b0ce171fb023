package file;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads each "\r\n" as '\n'; every other byte, a lone '\r' included, passes unchanged, so this
 * undoes {@link LineEndingOutputStream} for any bytes.
 */
public class LineEndingInputStream extends InputStream {
	/**
	 * -2, since -1 is the end of input and 0..255 are bytes.
	 */
	private static final int NONE = -2;

	private final InputStream in;
	/** A byte read ahead after a '\r', or NONE. */
	private int next = NONE;

	public LineEndingInputStream(InputStream in) {
		this.in = in;
	}

	@Override
	public int read() throws IOException {
		int c = next != NONE ? next : in.read();
		next = NONE;
		if (c == '\r') {
			// One byte read ahead to see whether the '\r' starts a pair; at the end of input next
			// holds -1, so the following read returns the end.
			next = in.read();
			if (next == '\n') {
				next = NONE;
				return '\n';
			}
		}
		return c;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		int n = 0;
		// Byte by byte, so a pair split across reads of the source is still joined.
		for (; n < len; n++) {
			int c = read();
			if (c < 0)
				return n == 0 ? -1 : n;
			b[off + n] = (byte) c;
		}
		return n;
	}

	@Override
	public void close() throws IOException {
		in.close();
	}
}
