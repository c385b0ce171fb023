/*
 * Stand-in for the FTDI D2XX Java driver (not served by any registry): a failed driver call.
 */
package com.ftdichip.ftd2xx;

import java.io.IOException;

public class FTD2xxException extends IOException {

	public FTD2xxException(String message) {
		super(message);
	}
}
