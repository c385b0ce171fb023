package ui;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import usbd.USBD;

/**
 * Ordering credits without a connection: the order is placed on the device, its pending messages
 * are shown for the user to send by other means, and the authorization received is entered here.
 */
public class OfflineCreditsFrame extends JFrame {
	/**
	 * Empty until an authorization is accepted, then shows the remaining credits.
	 */
	JLabel creditsLabel = new JLabel();

	public OfflineCreditsFrame(final USBD usbd, int credits) {
		super("Order Credits Offline");
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);

		StringBuilder order = new StringBuilder();
		try {
			order.append("Serial number: ").append(usbd.getSerialNumber()).append("\n");
			order.append("Credits ordered: ").append(credits).append("\n");
			usbd.normalOrder(credits);
			// Each pending message is "tag message"; all of them are sent, older ones included.
			Vector<String> msgs = usbd.getMessages(0);
			for (String msg : msgs) {
				order.append("Message: ").append(msg).append("\n");
			}
		} catch (Exception e) {
			// Any failure while placing the order closes the frame before it is shown.
			new ExceptionDialog(e, "Could not place the order on the USB device.");
			dispose();
			return;
		}

		JPanel top = new JPanel(new BorderLayout(5, 5));
		top.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		top.add(new JLabel("<html>Send the lines below to your distributor (by e-mail, fax or phone).<br>"
				+ "Enter the authorization you receive, as \"tag,message\", with the button below.</html>"), BorderLayout.NORTH);
		JTextArea orderText = new JTextArea(order.toString(), 8, 40);
		orderText.setEditable(false);
		top.add(new JScrollPane(orderText), BorderLayout.CENTER);
		top.add(creditsLabel, BorderLayout.SOUTH);
		add(top, BorderLayout.CENTER);

		JPanel bottom = new JPanel();
		bottom.add(new JButton(new AbstractAction("Enter credit authorization") {
			public void actionPerformed(ActionEvent e) {
				// As in CreditsFrame: two integers separated by a comma; Cancel leaves the loop.
				while (true) {
					// Cancel gives null, which ends the loop without a message.
					final String authStr = JOptionPane.showInputDialog(OfflineCreditsFrame.this, "Enter credit authorization:");
					if (authStr == null) {
						break;
					}
					// Input such as "12,345" splits at the comma. Each part is trimmed and parsed
					// as an int, and any other count of parts is invalid.
					final String[] parts = authStr.split(",");
					if (parts.length == 2) {
						// A parse or device failure falls through to the retry prompt below.
						try {
							usbd.acceptMessage(Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()));
							// The label is updated only after the device accepts the message.
							creditsLabel.setText("You have " + usbd.getRemainingCredits() + " credits.");
							break;
						} catch (Exception e2) {
						}
					}
					// Only Yes asks again; No, Cancel or closing the prompt ends the loop.
					int result = JOptionPane.showConfirmDialog(OfflineCreditsFrame.this, "Invalid authorization. Try again?");
					if (result != JOptionPane.YES_OPTION) {
						break;
					}
				}
			}
		}));
		bottom.add(new JButton(new DisposeAction(this, "Close")));
		add(bottom, BorderLayout.SOUTH);

		pack();
		setLocationRelativeTo(null);
		setVisible(true);
	}
}
