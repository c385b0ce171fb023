package usbd;

/**
 * No USB device is attached.
 */
public class USBDDeviceMissingException extends Exception {

	/**
	 * This extends Exception directly, so it is not retried.
	 */
	public USBDDeviceMissingException(String message) {
		super(message);
	}
}
