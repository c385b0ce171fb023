package file;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.CRC32;

/**
 * Reads what {@link ChecksumOutputStream} wrote. The whole input is read on the first read; when
 * its last line is the CRC32 of everything before it, that line is left out. Otherwise nothing is
 * left out, so a reader finds the bad or missing checksum as an extra line.
 */
public class ChecksumInputStream extends InputStream {
	private final InputStream in;
	private ByteArrayInputStream data;

	public ChecksumInputStream(InputStream in) {
		this.in = in;
	}

	private ByteArrayInputStream data() throws IOException {
		if (data == null) {
			// Read whole, since the checksum line can only be told apart at the end of the input.
			byte[] b = in.readAllBytes();
			int len = b.length;
			if (len > 0 && b[len - 1] == '\n') {
				int start = len - 1;
				// start stops after the previous '\n', or at 0 for one line; content written empty
				// is stored as "0\n" and reads back as nothing.
				while (start > 0 && b[start - 1] != '\n')
					start--;
				CRC32 crc = new CRC32();
				crc.update(b, 0, start);
				// The checksum covers everything before its line, that line's own '\n' excluded.
				if (new String(b, start, len - 1 - start, "US-ASCII").equals(String.valueOf(crc.getValue())))
					len = start;
			}
			data = new ByteArrayInputStream(b, 0, len);
		}
		return data;
	}

	@Override
	public int read() throws IOException {
		return data().read();
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		return data().read(b, off, len);
	}

	@Override
	public void close() throws IOException {
		// Closes the source whether or not anything was read.
		in.close();
	}
}
