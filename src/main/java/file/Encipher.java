package file;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Rotates each printable ASCII byte (32 to 126) within those 95 values by the next keystream
 * value; other bytes pass unchanged. The keystream advances once per byte either way.
 */
public class Encipher extends OutputStream {
	private final OutputStream out;
	private final KeyInputStream key;

	public Encipher(OutputStream out, KeyInputStream key) {
		this.out = out;
		this.key = key;
	}

	@Override
	public void write(int b) throws IOException {
		int c = b & 0xff;
		// Read for every byte, printable or not, so Decipher stays in step.
		int k = key.read();
		if (c >= 32 && c <= 126)
			c = 32 + (c - 32 + k) % 95;
		out.write(c);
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
