package ui;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.EmptyBorder;

/**
 * Shows the licence of a downloaded update. Accepting runs the update (when there is one for this
 * system) and closes the window; declining only closes it. Constructing it shows it.
 */
public class LicenseFrame extends JFrame {

	/**
	 * update may be null, and then accepting only closes the window. version appears in the title
	 * and in the prompt.
	 */
	public LicenseFrame(String text, final Runnable update, String version) {
		super("License Agreement for version " + version);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);

		JLabel label = new JLabel("Please read the license agreement for version " + version + ".");
		label.setBorder(new EmptyBorder(6, 6, 6, 6));

		JTextArea ta = new JTextArea(text, 25, 70);
		ta.setEditable(false);
		ta.setLineWrap(true);
		ta.setWrapStyleWord(true);
		// With the caret at 0, the scroll pane opens at the top of the text.
		ta.setCaretPosition(0);

		JPanel buttons = new JPanel();
		buttons.add(new JButton(new AbstractAction("I Accept") {
			public void actionPerformed(ActionEvent e) {
				// The window is disposed before the update starts.
				dispose();
				// The update may wait on an installer or the service, so it runs off the event
				// thread.
				if (update != null) {
					new Thread(update).start();
				}
			}
		}));
		buttons.add(new JButton(new DisposeAction(this, "I Decline")));

		add(label, BorderLayout.NORTH);
		add(new JScrollPane(ta), BorderLayout.CENTER);
		add(buttons, BorderLayout.SOUTH);
		pack();
		setLocationRelativeTo(null);
		setVisible(true);
	}
}
