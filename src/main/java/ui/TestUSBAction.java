/*
 * Swing action that runs a loopback check between FTDI USB serial devices at 115200 baud, 8N1,
 * with no flow control. With two or more devices, a receiver thread reads from the second device
 * while a sender thread writes to the first. The sender writes a 20000-character pattern line four
 * times, then a short marker line, and stores each line's CRC32 in a shared field. The receiver
 * checks every line against that field and stops at the marker, reporting on the event thread how
 * many lines mismatched.
 */
package ui;

import com.ftdichip.ftd2xx.DataBits;
import com.ftdichip.ftd2xx.Device;
import com.ftdichip.ftd2xx.FTD2xxException;
import com.ftdichip.ftd2xx.FlowControl;
import com.ftdichip.ftd2xx.Parity;
import com.ftdichip.ftd2xx.Port;
import com.ftdichip.ftd2xx.Service;
import com.ftdichip.ftd2xx.StopBits;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.zip.CRC32;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

public class TestUSBAction extends AbstractAction {
	static Logger logger = Logger.getLogger(TestUSBAction.class);

	private final Component parent;
	
	/**
	 * Filled in the constructor up to its capacity of 20000 with character codes 32 to 127,
	 * repeating every 96 characters.
	 */
	StringBuffer big = new StringBuffer(20000);
	
	public TestUSBAction(Component parent, String label) {
		putValue(NAME, label);
		this.parent = parent;	
		
		int cap = big.capacity();
		for (int i=0;i<cap;i++){
			big.append((char)((i%96)+32));
		}
	}

	public void actionPerformed(ActionEvent ev) {
	  try {
		  Device[] devs = Service.listDevices();
		  // The receiver is started before the sender; with a single device only the send runs,
		  // and with none the exception ends up in the dialog.
		  if (devs.length > 1)
			  suck(devs[1]);
		  if (devs.length > 0)
			  spew(devs[0]);
		  else throw new Exception("No FTDI devices found.");
	  } catch (UnsatisfiedLinkError ule) {
		  // A link error means the native driver library could not be loaded, so the library path
		  // and working directory are shown to help locate it.
		  new ExceptionDialog(ule,
				  System.getProperty("java.library.path")
				  + "\n" + System.getProperty("user.dir"));
	  } catch (Throwable t) {
		  new ExceptionDialog(t);
	  } 
	}
	
	void open(Device d) throws FTD2xxException {
		d.open();
		// Purging clears stale bytes from earlier runs so they are not counted as received lines.
		d.setUSBParameters(4096, 4096);
		d.purgeTransmitBuffer();
		d.purgeReceiveBuffer();
		
		Port port = d.getPort();
		port.setBaudRate(115200);
		port.setDataCharacteristics(DataBits.DATA_BITS_8, StopBits.STOP_BITS_1, Parity.NONE);
		port.setFlowControl(FlowControl.NONE);
	}
	
	final String data = "Hello, World!";
	/**
	 * CRC32 of the line most recently sent, which the receiver compares against each line it
	 * completes.
	 */
	long sentCRC;
	
	void spew(final Device send) {
		new Thread(new Runnable() {
			public void run() {
				String desc = "";
				try {
					open(send);
					desc = send.getDeviceDescriptor().getProductDescription();
					
					Thread.sleep(250);
					PrintWriter p = new PrintWriter(send.getOutputStream());
					
					String s = big.toString();
					// The CRC covers the pattern plus CR (0xd) and LF (0xa), the same bytes as
					// each line sent with "\r\n"; it is computed once because all four lines are
					// identical.
					CRC32 crc = new CRC32();
					crc.update(s.getBytes());
					crc.update(0xd);
					crc.update(0xa);
					sentCRC = crc.getValue();
					
					for (int i=0; i< 4; i++) {
	logger.debug("sent CRC = " + sentCRC);						
						p.print(big.toString() + "\r\n");
						p.flush();
					}
					Thread.sleep(250);
					
					// Send the short string followed by CRLF
					crc.reset();
						// The marker is 13 characters plus CR LF, 15 bytes in all, which is the
						// length the receiver looks for.
						crc.update((data + "\r\n").getBytes());
					sentCRC = crc.getValue();
logger.debug("sent CRC = " + sentCRC);					
					p.print(data + "\r\n");
					p.flush();
					// PrintWriter keeps the device's write errors to itself until asked.
					if (p.checkError())
						throw new IOException("Writing to " + desc + " failed.");

					send.close();
					showMessage(desc + " was successfully tested.");
				} catch (Throwable t) {
					try {
						send.close();
					} catch (FTD2xxException e) {
						// never opened, or closed already
					}
					new ExceptionDialog(t);
				} 
			}
		}).start();
	}
	
	void suck(final Device recv) {
		new Thread(new Runnable() {
			public void run() {
				try {
					int failures = 0;
					StringBuffer b = new StringBuffer(80);
					CRC32 crc = new CRC32();
					logger.debug("Trying loopback test...");
					open(recv);
					while (true) {
						// Polls the receive queue in a tight loop without sleeping until bytes
						// arrive.
						if (recv.getReceiveQueueStatus() <= 0)
							continue;
						int c = recv.read();
						// Zero or negative reads are skipped; the pattern contains no zero bytes.
						if (c <= 0)
							continue;
						b.append((char)c);
						crc.update(c);
						// At LF the line so far, including its CR LF, is complete and is checked
						// against the last sent CRC.
						if (c == 0xa) {   // Look for LF's
							if (crc.getValue() != sentCRC)
								failures++;
							logger.debug("recv CRC = " + crc.getValue());
							// For example, "Hello, World!\r\n" has length 15 and its first 13
							// characters equal data, so receiving ends; a longer pattern line only
							// resets the buffer and CRC.
							if (b.length() == 15 && b.substring(0, 13).equals(data)) {
								recv.close();
								if (failures == 0)
									showMessage("Loopback succeeded.");
								else showMessage("Loopback had " + failures + " failures.");
								return;
							}
							b.setLength(0);  // Reset
							crc.reset();
						}
					}
				} catch (Throwable t) {
					try {
						recv.close();
					} catch (FTD2xxException e) {
						// never opened, or closed already
					}
					new ExceptionDialog(t);
				} 
			}
		}).start();	
	}
	
	/**
	 * Both worker threads report through this, so the dialog is posted to the event thread.
	 */
	void showMessage(final String message) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				JOptionPane.showMessageDialog(parent, message);
			}
		});
	}
}
