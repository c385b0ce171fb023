/*
 * Stand-in for the commercial PDF viewer's exception (com.qoppa.pdf.PDFException), which no
 * registry serves: thrown when a document cannot be read.
 */
package com.qoppa.pdf;

public class PDFException extends Exception {
	public PDFException(String message, Throwable cause) {
		super(message, cause);
	}
}
