/*
 * Stand-in for the FTDI D2XX Java driver (not served by any registry): the serial settings of an
 * open device. The simulated device only understands 115200 baud, 8 data bits, 1 stop bit, no parity.
 */
package com.ftdichip.ftd2xx;

public class Port {
	private final Device device;
	private int baudRate;
	private DataBits dataBits;
	private StopBits stopBits;
	private Parity parity;

	Port(Device device) {
		this.device = device;
	}

	/** The driver's defaults, set again on every open. */
	void defaults() {
		baudRate = 9600;
		dataBits = null;
		stopBits = null;
		parity = null;
	}

	/** Whether bytes sent with these settings reach the device intact. */
	boolean matchesDevice() {
		return baudRate == 115200 && dataBits == DataBits.DATA_BITS_8 && stopBits == StopBits.STOP_BITS_1
				&& parity == Parity.NONE;
	}

	public void setBaudRate(int baudRate) throws FTD2xxException {
		device.checkOpen();
		this.baudRate = baudRate;
	}

	public void setDataCharacteristics(DataBits dataBits, StopBits stopBits, Parity parity) throws FTD2xxException {
		device.checkOpen();
		this.dataBits = dataBits;
		this.stopBits = stopBits;
		this.parity = parity;
	}

	// The simulated line has no handshake: flow control, RTS and DTR change nothing.

	public void setFlowControl(FlowControl flowControl) throws FTD2xxException {
		device.checkOpen();
	}

	public void setRTS(boolean rts) throws FTD2xxException {
		device.checkOpen();
	}

	public void setDTR(boolean dtr) throws FTD2xxException {
		device.checkOpen();
	}
}
