package usbd;

/**
 * The checksum sent by the device does not match the reply lines received.
 */
public class USBDCRCException extends USBDRetryableException {

	/**
	 * expected is the checksum the device sent; got is the one computed from the lines.
	 */
	public USBDCRCException(long expected, long got) {
		super("CRC mismatch: device sent " + expected + ", received lines give " + got);
	}
}
