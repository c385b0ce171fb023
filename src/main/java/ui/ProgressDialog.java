/*
 * A small dialog whose label and three-step bar are only touched on the event thread. setNote and
 * done queue their work with invokeLater, so a background task can report each step. The dialog
 * first appears on the first note, not at construction.
 */
package ui;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/**
 * Shows the steps of opening the database; it may be told of them from any thread.
 */
public class ProgressDialog extends JDialog {
	private final JLabel note = new JLabel(" ");
	/**
	 * With a range of 0 to 3, a step of 3 fills the bar.
	 */
	private final JProgressBar bar = new JProgressBar(0, 3);

	public ProgressDialog(JFrame owner) {
		super(owner, "Starting");
		note.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
		add(note, BorderLayout.NORTH);
		add(bar, BorderLayout.SOUTH);
		setSize(320, 90);
		setLocationRelativeTo(owner);
	}

	public void setNote(final String text, final int step) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				note.setText(text);
				bar.setValue(step);
				setVisible(true);
			}
		});
	}

	/**
	 * done is queued the same way, so it runs after every note queued before it, and none of those
	 * can show the dialog again.
	 */
	public void done() {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				dispose();
			}
		});
	}
}
