package usbd;

/**
 * A failed exchange with the device that USBD.commandGeneral tries again, up to its retry limit.
 */
public class USBDRetryableException extends Exception {

	/**
	 * Catching this type catches the CRC, null-response and unexpected-response failures alike.
	 */
	public USBDRetryableException(String message) {
		super(message);
	}
}
