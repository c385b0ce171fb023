/*
 * Builds a vertical panel of labels describing the attached device: user type, device versions,
 * serial number, remaining credits and the lines returned by its "getstatus" terminal command. All
 * queries run once in the constructor. A missing device yields a single notice label; any other
 * failure shows an ExceptionDialog and a failure label.
 */
package ui;

import java.util.Vector;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;

import usbd.USBD;
import usbd.USBDDeviceMissingException;

/**Panel displaying information about the device, if available.*/
public class DeviceInfoPanel extends JPanel {
	
	boolean detected = false;
	
	public DeviceInfoPanel() {
		super();
		
		setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));

		setAlignmentX(0);
		
		try {
			final USBD usbd = new USBD();
			final String serial = usbd.getSerialNumber();
			final USBD.UserType type = usbd.getUserType();
			final Vector<USBD.DeviceVersion> device = usbd.getAttachedDeviceList();
		
			final StringBuilder html = new StringBuilder();
			
		  html.append("<html>Device version(s): <br>");
			for(int i=0;i<device.size();i++) html.append(device.get(i).toString()+"<br>");
			final long credits = usbd.getRemainingCredits();
			
			// Set once serial, type, versions and credits have all been read, so it stays true
			// even if the later status query fails.
			detected = true;
			
			add(new JLabel("User type: " + type.toString()));
			add(new JLabel(html.toString()));
			add(new JLabel("Serial number:" + serial));
			add(new JLabel(credits + " credits remaining"));
			
			// Empties the builder so it can be reused for the status lines.
			html.setLength(0);
			
			html.append("<html>");
			Vector<String> stati = usbd.sendTerminalCommand("getstatus");
			for(int i=0;i<stati.size();i++) html.append(stati.get(i)+"<br>");
			
			add(new JLabel(html.toString()));
		} catch(USBDDeviceMissingException ex) {
			add(new JLabel("No T.O.V.A. device detected."));
		} catch(Exception ex) {
			new ExceptionDialog(ex, "");
			add(new JLabel("Failed to reach USB device."));
		}
	}
	
	public boolean isDetected() {
		return detected;
	}
	
}
