/*
 * Stand-in for the FTDI D2XX Java driver (not served by any registry): lists the attached devices,
 * which here is the one simulated device of Device (none while a test has it missing).
 */
package com.ftdichip.ftd2xx;

public class Service {

	public static Device[] listDevices() throws FTD2xxException {
		return Device.attached();
	}
}
