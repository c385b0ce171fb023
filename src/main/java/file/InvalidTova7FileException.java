/*
 * Checked exception that carries either a message or a wrapped cause.
 */
package file;

public class InvalidTova7FileException extends Exception {
	public InvalidTova7FileException(String message) {
		super(message);
	}
	
	public InvalidTova7FileException(Throwable cause) {
		super(cause);
	}
}
