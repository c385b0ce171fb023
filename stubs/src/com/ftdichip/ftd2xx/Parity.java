/*
 * Stand-in for the FTDI D2XX Java driver (not served by any registry): the serial line's parity
 * setting, with only the value usbd.USBD and ui.TestUSBAction use.
 */
package com.ftdichip.ftd2xx;

public enum Parity {
	NONE
}
