/*
 * Stand-in for the FTDI D2XX Java driver (not served by any registry): the USB descriptor strings
 * of a device.
 */
package com.ftdichip.ftd2xx;

public class DeviceDescriptor {
	private final String manufacturer;
	private final String serialNumber;
	private final String productDescription;

	DeviceDescriptor(String manufacturer, String serialNumber, String productDescription) {
		this.manufacturer = manufacturer;
		this.serialNumber = serialNumber;
		this.productDescription = productDescription;
	}

	public String getManufacturer() {
		return manufacturer;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public String getProductDescription() {
		return productDescription;
	}
}
