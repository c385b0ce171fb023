package file;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.CRC32;

/**
 * Passes all bytes through and, on close, appends one line holding the CRC32 of everything written
 * before it, in decimal.
 */
public class ChecksumOutputStream extends OutputStream {
	private final OutputStream out;
	private final CRC32 crc = new CRC32();

	public ChecksumOutputStream(OutputStream out) {
		this.out = out;
	}

	@Override
	public void write(int b) throws IOException {
		crc.update(b);
		out.write(b);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		crc.update(b, off, len);
		out.write(b, off, len);
	}

	@Override
	public void flush() throws IOException {
		out.flush();
	}

	@Override
	public void close() throws IOException {
		// Written straight to out, not through write, so the line is not part of its own CRC.
		// Empty content gives the line "0".
		out.write((crc.getValue() + "\n").getBytes("US-ASCII"));
		out.close();
	}
}
