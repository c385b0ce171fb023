/*
 * Shows a throwable to the user in a two-tab dialog and writes it to the log. The first tab holds
 * the caller's context line and the exception message. The second tab holds the class name, the
 * message and one line per stack frame. addTab builds the body of each tab, and each tab has its
 * own Ok button that closes the dialog.
 */
package ui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;

import org.apache.log4j.Logger;

public class ExceptionDialog extends JDialog implements ActionListener
{
	/**
	 * Shared by every dialog. The constructor logs each exception here after the dialog is shown.
	 */
	static Logger logger = Logger.getLogger(ExceptionDialog.class);
	
	public ExceptionDialog(Throwable t)
	{
		this(t, "");
	}
	
	/**
	 * The dialog is made visible inside the constructor, so creating it is enough to show it.
	 * Callers keep no reference.
	 */
	public ExceptionDialog(Throwable t, String context)
	{
		setTitle("Exception Occurred");
		setSize(650, 375);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		
		String msg = t.getMessage();
		// A missing message and the literal text "null" are both replaced, so the first tab never
		// shows the bare word null.
		if ((msg == null) || msg.equals("null"))
			msg = "There was no message associated with this error.";
		// An empty context, as passed by the one-argument constructor, still leaves two blank
		// lines above the message.
		msg = context + "\n\n" + msg;
		
		// Add tab for exception message.
		Box messageBox = addTab("Exception Message:", msg);

		// Add tab for exception details.
		StringBuilder fullst = new StringBuilder();
		// Uses the raw message, unlike the first tab, so a null message prints here as "null".
		fullst.append(t.getClass().getName() + ": " + t.getMessage() + "\n");
		// Only this throwable's own frames are listed; any cause chain is not walked.
		for (StackTraceElement ste : t.getStackTrace())
		{
			fullst.append("\t" + ste.toString() + "\n");
		}
		Box detailsBox = addTab("Exception Details:", fullst.toString());
		
		JTabbedPane tabbedPane = new JTabbedPane();
		tabbedPane.addTab("Exception Message", messageBox);
		tabbedPane.addTab("Details", detailsBox);
		add(tabbedPane);
		
		setVisible(true);
		// Runs after setVisible. It passes context and throwable so the full trace also reaches
		// the log.
		logger.error(context, t);
	}
	
	/**
	 * Builds one tab body from top to bottom: spacer, centered heading, scrolling read-only text,
	 * spacer, Ok button, smaller bottom spacer.
	 */
	private Box addTab(String shortmsg, String longmsg)
	{
		Box box = Box.createVerticalBox();
		box.add(Box.createRigidArea(new Dimension(0, 20)));
		
		JLabel label = new JLabel(shortmsg);
		label.setAlignmentX(Component.CENTER_ALIGNMENT);
		box.add(label);
		
		box.add(Box.createRigidArea(new Dimension(0, 20)));
		
		JTextArea longMsgLabel = new JTextArea(longmsg);
		longMsgLabel.setEditable(false);
		// Both scrollbars are always shown, so long stack lines scroll sideways instead of
		// wrapping.
		box.add(new JScrollPane(longMsgLabel,
				JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
				JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS));
		
		box.add(Box.createRigidArea(new Dimension(0, 20)));
		
		JButton okButton = new JButton("Ok");
		// Each tab's Ok button reports to this dialog's actionPerformed.
		okButton.addActionListener(this);
		okButton.setAlignmentX(Component.CENTER_ALIGNMENT);
		box.add(okButton);
		
		box.add(Box.createRigidArea(new Dimension(0, 10)));
		
		return box;
	}

	/**
	 * Every Ok button ends up here, whichever tab it is on.
	 */
	public void actionPerformed(ActionEvent ae)
	{
		dispose();
	}

}
