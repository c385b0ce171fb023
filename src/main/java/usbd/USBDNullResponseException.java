package usbd;

/**
 * The device sent no complete line before the read timed out.
 */
public class USBDNullResponseException extends USBDRetryableException {

	public USBDNullResponseException() {
		super("No response from the USB device");
	}
}
