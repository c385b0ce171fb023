/*
 * Lets the user buy credits for the USB device and load authorizations into it. The constructor
 * first opens a USBD, retrying when the user asks, and shows its remaining credits. The amount to
 * order lives in a shared ValueHolder that getCredits reads. An online order goes through the
 * device, and each message the device then yields is posted to an order server; a success reply is
 * fed back into the device. An offline order hands the amount to OfflineCreditsFrame, and an
 * authorization can also be typed in by hand as a tag and message pair.
 */
package ui;

import com.jgoodies.binding.adapter.BasicComponentFactory;
import com.jgoodies.binding.value.ValueHolder;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import usbd.USBD;

public class CreditsFrame extends JFrame {
	/**
	 * Upper bound for an order; both order actions accept only 1 through this value.
	 */
	private static int MAX_CREDITS = 4095;
	USBD usbd;
	/**
	 * The integer field edits this holder and getCredits reads it, so both order actions see what
	 * was typed.
	 */
	ValueHolder credits = new ValueHolder();
	JLabel creditsLabel = new JLabel();
	
	/**
	 * Returns 0 when the holder is empty, e.g. after the field is cleared, because intValue then
	 * throws a NullPointerException; the range check later rejects 0.
	 */
	public int getCredits() {
		try {
			return credits.intValue();
		} catch (NullPointerException e) {
			return 0;
		}
	}
	
	public void setCredits(int credits) {
		this.credits.setValue(credits);
	}

	
	/**
	 * Only changes the label text; the device is not queried here.
	 */
	public void setAvailableCredits(long credits) {
		creditsLabel.setText("You have "+credits+" credits.");
	}
	
	/**
	 * The frame is built and shown only after a device answers. If the user cancels the retry
	 * prompt, the frame is disposed and the constructor returns before any component is added.
	 */
	public CreditsFrame() {
		super("Order Credits");
		
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);

		long creditsAvailable = 0;
		
		// Loops until a USBD opens and its credits can be read; an exception from either call
		// leads to the retry prompt.
		while(true) {
			try {
				usbd = new USBD();
				
				creditsAvailable = usbd.getRemainingCredits();
				
				break;
			} catch(Exception e) {
				int reply = JOptionPane.showConfirmDialog(null,
					"No USB device was found. Retry?",
					"USBD Error",
					JOptionPane.OK_CANCEL_OPTION
				);
				
				// The prompt offers OK and Cancel, and OK shares its value with YES_OPTION, so
				// only OK retries; Cancel or closing the dialog ends here.
				if (reply != JOptionPane.YES_OPTION) {
					dispose();
					return;
				}
				// Clears the failed device so the check below does not end the loop.
				usbd = null;
			}
			if (usbd != null) {
				break;
			}
		}
		
		JPanel top = new JPanel();
		top.setLayout(new BoxLayout(top, BoxLayout.Y_AXIS));
		
		setAvailableCredits(creditsAvailable);
		top.add(creditsLabel);
		
		/* The user enters a number of credits to buy. */
		JPanel creditEntry = new JPanel();
		creditEntry.add(new JLabel("Credits to order: "));
		
		// Default amount shown when the frame opens.
		credits.setValue(10);
		
		JTextField creditField = BasicComponentFactory.createIntegerField(credits);
		creditField.setColumns(4);
		creditEntry.add(creditField);
		top.add(creditEntry);
		
		/*
		 * Places the order through the device and posts it to the order server.
		 */
		top.add(new JButton(new OrderOnlineAction("Order online")));
		/*
		 * Opens the offline ordering frame for the entered number of credits.
		 */
		top.add(new JButton(new AbstractAction("Order offline")
			{
			
				public void actionPerformed(ActionEvent e) {
					final int credits = getCredits();
					// Same 1 to MAX_CREDITS check as the online order.
					if(credits <= 0 || credits > MAX_CREDITS) {
						JOptionPane.showMessageDialog(null, "Please enter a number between 1 and "+MAX_CREDITS+".");
					} else {
						new OfflineCreditsFrame(usbd, credits);
					}
				}
			}));
		top.add(Box.createRigidArea(new Dimension(0, 10)));
		
		top.add(new JButton("Check for credit authorization"));
		
		/*
		 * Manually enter a confirmation code to spend credits on the device.
		 */
		top.add(new JButton(new AbstractAction("Enter credit authorization") {
			public void actionPerformed(ActionEvent e) {
				// Repeats until an authorization is accepted, the input dialog is cancelled, or
				// the user declines to try again.
				while(true) {
					final String authStr = JOptionPane.showInputDialog("Enter credit authorization:");
					if(authStr == null) {
						break;
					}
					// Expects "tag,message" as two decimal integers; "7,1024" gives
					// acceptMessage(7, 1024). Any other count of parts, a parse error or a device
					// error falls through to the retry question.
					final String[] parts = authStr.split(",");
					if(parts.length == 2) {
						try {
							int tag = Integer.parseInt(parts[0]);
							int msg = Integer.parseInt(parts[1]);
							
							usbd.acceptMessage(tag, msg);
							
							// Re-reads the device so the label includes the credits just
							// authorized.
							setAvailableCredits(usbd.getRemainingCredits());
							
							break;
						}
						catch(Exception e2) {}
					}
					int result = JOptionPane.showConfirmDialog(CreditsFrame.this, "Invalid authorization. Try again?");
					if(result != JOptionPane.YES_OPTION) {
						break;
					}
				}
			}
		}));
		top.add(Box.createRigidArea(new Dimension(0, 10)));
		
		add(top, BorderLayout.NORTH);
		
		/*
		 * The bottom panel.
		 */
		JPanel bottom = new JPanel();
		bottom.add(new JButton(new AbstractAction("Help") {
			public void actionPerformed(ActionEvent e) {
				
				try {
					// Index 0 holds the device offset and index 1 the server offset; if the call
					// or a lookup throws, no dialog is shown.
					Vector<String> offsets = usbd.getKeyspaceOffsets();
					JOptionPane.showMessageDialog(CreditsFrame.this, "Device offset: "+offsets.get(0)+", Server offset: "+offsets.get(1));
				}
				catch(Exception e2) {
				}
			}
		}));
		bottom.add(new JButton(new DisposeAction(this, "Close")));
		add(bottom, BorderLayout.SOUTH);
		
		pack();
		setLocationRelativeTo(null);
		setVisible(true);
	}
	
	/**
	 * Orders credits through the device and posts each message the device produces to the order
	 * server.
	 */
	class OrderOnlineAction extends AbstractAction {

		public OrderOnlineAction(String string) {
			super(string);
		}
		
		public void actionPerformed(ActionEvent e) {
			final int credits = getCredits();
			if(credits <= 0 || credits > MAX_CREDITS) {
				JOptionPane.showMessageDialog(null, "Please enter a number between 1 and "+MAX_CREDITS+".");
			} else {
				try {
					// Read before ordering and sent with every request of this order.
					final String serial = usbd.getSerialNumber();
					
					usbd.normalOrder(credits);
					
					/* Fire a message to the server to get an authorization. */
					final Vector<String> msgs = usbd.getMessages(0);
					// Each message is a tag and a message separated by a space; "12 345" posts tag
					// 12 and message 345. The device's messages are posted one by one.
					for(String msg : msgs) {
						final String[] part = msg.split(" ");
						postRequest(serial, part[0], part[1]);
					}
				}
				catch(Exception e1) {
					// A device error or a message without a space stops the remaining posts and is
					// only printed.
					e1.printStackTrace();
				}
			}
		}
		
		/**
		 * Sends serial, tag and message as a form body and reads the reply. A reply such as
		 * "success: 3 77" is split on spaces and gives acceptMessage(3, 77). Any other outcome
		 * shows a dialog with the collected error text.
		 */
		private void postRequest(String serial, String tag, String msg) {	
			String line = null;
			
			String error = "";
			
			try {
				// Send data
				URL url = new URL("http://localhost/cgi-bin/order-credits");
				URLConnection conn = url.openConnection();
				// Makes the request a POST so the form body can be written.
				conn.setDoOutput(true);
				OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
				wr.write("serial="+serial+"&tag="+tag+"&message="+msg);
				wr.flush();

				// Get the response
				BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				// Only the first line of the reply is used.
				line = rd.readLine();
			
				wr.close();
				rd.close();
			} catch (IOException io) {
				io.printStackTrace();
				
				error += io.getMessage();
			}
			
			if(line != null && line.startsWith("success: ")) {
				try {
					final String[] parts = line.split(" ");
					usbd.acceptMessage(Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
					return ;
				} catch( NumberFormatException e3 ) {
					e3.printStackTrace();
					error += e3.getMessage();
				} catch( Exception e3 ) {
					e3.printStackTrace();
					error += e3.getMessage();
				}
			}
			// Adds the server's reply so a non-success answer is visible to the user.
			if(line!= null) {
				error += " "+line;
			}
			// Reached after an I/O error, a non-success reply, or a failure while parsing or
			// accepting the reply.
			JOptionPane.showMessageDialog(null, error);
		}
	}
}
