package ui;

import java.awt.BorderLayout;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.border.EmptyBorder;

import org.apache.log4j.Logger;

import util.ServiceConnect;

/**
 * Shows a message while a command goes to the test environment service. On "DONE" the program
 * exits, as the service takes over from there; any other reply is shown as an error.
 */
public class ServiceConnectFrame extends JFrame {
	static Logger logger = Logger.getLogger(ServiceConnectFrame.class);

	public ServiceConnectFrame(final String command, String message) {
		super(message);
		// Closing is ignored, so the window stays until the service replies.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		JLabel label = new JLabel(message);
		label.setBorder(new EmptyBorder(20, 20, 20, 20));
		add(label, BorderLayout.CENTER);
		pack();
		setLocationRelativeTo(null);
		setVisible(true);

		// The command is sent off the event thread so the message gets painted meanwhile.
		new Thread() {
			public void run() {
				String response = new ServiceConnect().SendCommand(command);
				// Only an exact "DONE" counts as success; a null reply is a failure.
				if ("DONE".equals(response)) {
					logger.info("'" + command + "' worked.");
					logger.info("Exiting the UI...");
					// Exits from the worker thread, so nothing after this runs when the command
					// succeeds.
					System.exit(0);
				}
				dispose();
				JOptionPane.showMessageDialog(null,
					NarrowOptionMessage.get("'" + command + "' failed:\n" + response),
					"Service Command Failed", JOptionPane.ERROR_MESSAGE);
				logger.debug("'" + command + "' failed.");
			}
		}.start();
	}
}
