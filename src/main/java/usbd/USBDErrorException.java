package usbd;

/**
 * The device answered a command with an "Error: " line; not retried.
 */
public class USBDErrorException extends Exception {

	public USBDErrorException(String message) {
		super(message);
	}
}
