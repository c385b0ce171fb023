package usbd;

/**
 * A reply line that does not fit the protocol, such as a checksum line that is not a number;
 * treated like a garbled reply and retried.
 */
public class USBDUnexpectedResponseException extends USBDRetryableException {

	public USBDUnexpectedResponseException(String message) {
		super(message);
	}
}
