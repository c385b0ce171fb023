/*
 * Stand-in for the FTDI D2XX Java driver (not served by any registry): the serial line's stop bits
 * setting, with only the value usbd.USBD and ui.TestUSBAction use.
 */
package com.ftdichip.ftd2xx;

public enum StopBits {
	STOP_BITS_1
}
