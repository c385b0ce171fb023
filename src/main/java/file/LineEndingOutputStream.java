/*
 * Turns each newline into CRLF on output; LineEndingInputStream undoes it.
 */
package file;

import java.io.IOException;
import java.io.OutputStream;

/** Writes each '\n' as "\r\n"; every other byte passes unchanged. */
public class LineEndingOutputStream extends OutputStream {
	private final OutputStream out;

	public LineEndingOutputStream(OutputStream out) {
		this.out = out;
	}

	@Override
	public void write(int b) throws IOException {
		// Only the low byte counts, as OutputStream.write ignores the high bits; array writes
		// reach here byte by byte through OutputStream's default.
		if ((b & 0xff) == '\n')
			out.write('\r');
		out.write(b);
	}

	@Override
	public void flush() throws IOException {
		out.flush();
	}

	@Override
	public void close() throws IOException {
		out.close();
	}
}
