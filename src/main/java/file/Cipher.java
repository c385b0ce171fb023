package file;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StreamCorruptedException;
import java.util.Random;

public class Cipher {
	/**
	 * Index 5 of each header tells the formats apart: '7' here, 'D' in the old one. The trailing
	 * newline counts toward the keystream offset.
	 */
	private static final String version = "TOVA_7_2_Data_File\n";
	private static final String oldversion = "TOVA_Data_File\n";
	
	// Record keys; each must be exactly 10 characters long.
	private static final String[] keys = new String[]
			{"PLACEHOLD0",
			"PLACEHOLD1",
			"PLACEHOLD2",
			"PLACEHOLD3",
			"PLACEHOLD4",
			"PLACEHOLD5",
			"PLACEHOLD6",
			"PLACEHOLD7",
			"PLACEHOLD8",
			"PLACEHOLD9",
			"PLACEHOLDX"};
	
	private static final Random random = new Random();
	
	/**
	 * Added with 48 ('0') to the key number, so key 3 is written as byte 73.
	 */
	private static final int KEY_VALUE_ADDON = 22;
	private static final int KEYORDERING_ADDON = 14;
	
	
	/**
	 * Create an encrypted OutputStream with a given offset (how much things will be shifted down by, effectively)
	 * using a raw int12341234 perm value and KeyInputStream key.
	 * @param out The OutputStream to wrap.
	 * @param offset The offset for the keystream.
	 * @param key The key for the key stream as a String with length 10.
	 * @param perm The permutation value for the key stream.
	 * @return An OutputStream that will encrypt all data from it with the given key+perm and write it to
	 *  out.
	 */
	public static OutputStream encipher(OutputStream out, int offset, String key, int perm) {
		return new Encipher(out, new KeyInputStream(key, offset, perm));
	}
	
	/**
	 * Create an encrypted OutputStream with a given offset (how much things will be shifted down by, effectively)
	 * using a raw int12341234 perm value and a record key.
	 * @param out The OutputStream to wrap.
	 * @param offset The offset for the keystream.
	 * @param keyNumber An integer between 0 and 9 inclusive representing which record key to use.
	 * @param perm The permutation value for the key stream.
	 * @return An OutputStream that will encrypt all data from it with the given key+perm and write it to
	 *  out.
	 * @throws IOException If there is an error writing the header data to the OutputStream.
	 */
	public static OutputStream encipher(OutputStream out, int offset, int keyNumber, int perm) throws IOException {
		// Decipher accepts only bytes 70 through 79 here, which are key numbers 0 to 9.
		out.write(keyNumber+KEY_VALUE_ADDON+48);
		byte[] digits = new byte[10];
		KeyInputStream.getDigits(digits, perm);
		// Byte addition wraps modulo 256. Decipher's matching subtraction wraps back, so every
		// digit survives the round trip.
		for(int i = 0; i < digits.length; i++)
			digits[i] += keys[keyNumber].charAt(i)+KEYORDERING_ADDON+48;
		out.write(digits);
		out.write('\n');
		// The header is 1 key byte, 10 digit bytes and a newline, so the keystream starts 12 bytes
		// further on.
		return encipher(out, offset+digits.length + 2, keys[keyNumber], perm);
	}
	
	/**
	 * Create an encrypted OutputStream with a given offset (how much things will be shifted down by, effectively)
	 * using a randomly-generated key and permutation value.
	 * @param out The OutputStream to wrap.
	 * @param offset The offset for the keystream.
	 * @return An OutputStream that will encrypt all data from it using a randomly generated key+perm and write it to
	 *  out.
	 * @throws IOException If there is an error writing the header data to the OutputStream.
	 */
	public static OutputStream encipher(OutputStream out, int offset) throws IOException {
		// Only keys 0 to 9 are ever picked, because decipher rejects any key number above 9.
		return encipher(out, offset, random.nextInt(10), random.nextInt());
	}
	/**
	 * Create an encrypted OutputStream with using a randomly-generated key.
	 * @param out The OutputStream to wrap.
	 * @return An OutputStream that will encrypt all data from it using a randomly generated key+perm and write it to
	 *  out.
	 * @throws IOException If there is an error writing the header data to the OutputStream.
	 */
	public static OutputStream encipher(OutputStream out) throws IOException {
		// The header goes through the line-ending wrapper too, just as decipher reads its header
		// through LineEndingInputStream.
		out = new LineEndingOutputStream(out);
		
		out.write(version.getBytes("US-ASCII"));
		
		// The version string is ASCII, so its length is also the number of bytes written.
		return encipher(out, version.length());
	}
	
	/**
	 * Create a decrypting InputStream with a given offset (how much things will be shifted down by, effectively)
	 * using a raw int12341234 perm value and KeyInputStream key.
	 * @param in The InputStream to wrap.
	 * @param offset The offset for the keystream.
	 * @param key The key for the key stream as a String with length 10.
	 * @param perm The permutation value for the key stream.
	 * @return An InputStream that will decrypt any data from in using the given key+perm.
	 */
	public static InputStream decipher(InputStream in, int offset, String key, int perm) {
		return new Decipher(in, new KeyInputStream(key, offset, perm));
	}
	
	/**
	 * Create a decrypting InputStream with a given offset (how much things will be shifted down by, effectively),
	 * using the raw key data from the current position and within in.
	 * @param in The InputStream to wrap.
	 * @param offset The offset for the keystream.
	 * @return An InputStream that will decrypt any data from it with the key+perm specified within the data.
	 * @throws IOException If there is an error reading the InputStream.
	 * @throws StreamCorruptedException If the stream does not contain valid key data.
	 */
	public static InputStream decipher(InputStream in, int offset) throws IOException {
		int keyNumber = in.read() - KEY_VALUE_ADDON - 48;
		byte[] digits = new byte[10];
		int perm = 0;
		// Short-circuit order stops reading at the first invalid field, so nothing past it is
		// consumed.
		if(keyNumber < 0 || keyNumber > 9 || in.read(digits) < digits.length || in.read() != '\n')
			throw new StreamCorruptedException();
		for(int i = 0; i < digits.length; i++) {
			// Rebuilds perm in base 10, most significant digit first. Ten digits can overflow int,
			// and the overflow wraps.
			perm *= digits.length;
			digits[i] -= keys[keyNumber].charAt(i)+KEYORDERING_ADDON+48;
			if(digits[i] < 0 || digits[i] > 9)
				throw new StreamCorruptedException();
			perm += digits[i];
		}
		return decipher(in, offset+digits.length + 2, keys[keyNumber], perm);
	}
	
	/**
	 * Create a decrypting InputStream using the raw key data from the current position and within in.
	 * @param in The InputStream to wrap.
	 * @return An InputStream that will decrypt any data from it with the key+perm specified within the data.
	 * @throws IOException If there is an error reading the InputStream.
	 * @throws IllegalArgumentException If the stream does not start with a known TOVA data file header.
	 */
	public static InputStream decipher(InputStream in) throws IOException {
		in = new LineEndingInputStream(in);
		
		int i;
		for(i = 0; i < "TOVA_".length(); i++)
			if(in.read() != "TOVA_".charAt(i))
				throw new IllegalArgumentException("Not a T.O.V.A. 7 file.");
		
		String thisversion;
		int versionChar = in.read();
		if(versionChar == '7')
			thisversion = version;
		else if (versionChar == 'D')
			thisversion = oldversion;
		else
			throw new IllegalArgumentException("Not a T.O.V.A. 7 file.");
		
		// Skips index 5, the version character already read, so checking resumes at index 6.
		i++;
		for(; i < thisversion.length(); i++) {
			if(in.read() != thisversion.charAt(i))
				throw new IllegalArgumentException("Not a T.O.V.A. 7 file.");
		}
		
		// After the loop, i equals the full header length, which is the keystream offset.
		return decipher(in, i);
	}
	/**
	 * Encrypts or Decrypts an InputStream and writes it to an OutputStream. 
	 * @param args The arguments, which must contain -e for encrypt or -d for decrypt, and optionally an input
	 *  filename (stdin if omitted or "-") and a key. The optional key may be given by -k
	 *  followed by three arguments: the key string, and two numbers: the offset and the
	 *  permutation values. This option allows you to explicitly choose the key, but this should only be needed
	 *  for debugging purposes.
	 * @throws IOException If there is an error reading or writing.
	 */
	public static void main(String[] args) throws IOException {
		String filename = null;
		// Null means neither -d nor -e was given. If both appear, the last one wins.
		Boolean decipher = null;
		KeyInputStream key = null;
		
		for(int i = 0; i < args.length; i++) {
			if(args[i].equals("-e"))
				decipher = false;
			else if(args[i].equals("-d"))
				decipher = true;
			else if(args[i].equals("-k")) {
				// -k consumes the next three arguments. The perm is parsed as a long and cast, so
				// 4294967295 becomes -1. With -k no header is written or read.
				key = new KeyInputStream(args[i+1], Integer.parseInt(args[i+2]), (int)Long.parseLong(args[i+3]));
				i += 3;
			}
			else
				filename = args[i];
		}
		
		if(decipher == null) {
			System.err.println("Usage: must have -d or -e");
			System.exit(1);
		}
		
		InputStream in = System.in;
		OutputStream out = System.out;
		
		if(filename != null && !filename.equals("-"))
			in = new FileInputStream(filename);
		
		if(decipher) {
			in = new BufferedInputStream(in);
			if(key == null)
				in = decipher(in);
			else
				in = new Decipher(new LineEndingInputStream(in), key);
		}
		else {
			out = new BufferedOutputStream(out);
			if(key == null)
				out = encipher(out);
			else
				out = new Encipher(new LineEndingOutputStream(out), key);
		}
		
		byte[] buf = new byte[1024];
		
		// Stops when read returns -1 or 0.
		for(int len; (len = in.read(buf)) > 0;)
			out.write(buf, 0, len);
		
		// Closing flushes the buffered output. The input is left open.
		out.close();
	}
}
