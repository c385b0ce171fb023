package ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Test helper: answers the option dialogs and finds the windows the program opens.
 */
public class Dialogs {
	/**
	 * Starts a thread that waits for the next option dialog, types the text into it (when not
	 * null) and presses the named button. get() on the result waits for the dialog's message.
	 */
	public static Answer answer(final String button, final String text) {
		// The option dialog is modal, so the call that opens it does not return until the dialog
		// closes. The answering thread must therefore start before that call and find the dialog
		// on its own.
		Answer answer = new Answer();
		answer.thread = new Thread() {
			public void run() {
				try {
					final JOptionPane pane = (JOptionPane)find(JOptionPane.class, null);
					SwingUtilities.invokeAndWait(new Runnable() {
						public void run() {
							// The message is read before the button is pressed, because the click
							// closes the dialog.
							answer.message.set(String.valueOf(pane.getMessage()));
							if (text != null)
								((JTextField)find(pane, JTextField.class, null)).setText(text);
							((AbstractButton)find(pane, AbstractButton.class, button)).doClick();
						}
					});
				} catch (Exception e) {
					// A failure becomes the message, so get() returns text starting "failed:"
					// rather than throwing. The test's own assertion then reports it.
					answer.message.set("failed: " + e);
				}
			}
		};
		answer.thread.start();
		return answer;
	}

	public static class Answer {
		Thread thread;
		final AtomicReference<String> message = new AtomicReference<String>();

		public String get() throws InterruptedException {
			// If the thread is still waiting after 20 s, get() returns whatever has been set so
			// far, possibly null.
			thread.join(20000);
			return message.get();
		}
	}

	/** Waits up to 20 s for a showing component of the class (with the text, when not null). */
	public static Component find(Class<?> type, String text) throws InterruptedException {
		// 200 tries 100 ms apart give the 20 s limit.
		for (int i = 0; i < 200; i++) {
			for (Window w : Window.getWindows())
				if (w.isShowing()) {
					// Only JFrame and JDialog have a title here; any other window matches only
					// when text is null.
					if (type.isInstance(w) && (text == null || text.equals(title(w))))
						return w;
					Component c = find(w, type, text);
					if (c != null)
						return c;
				}
			Thread.sleep(100);
		}
		throw new AssertionError("no " + type.getSimpleName() + " " + text);
	}

	private static String title(Window w) {
		return w instanceof JFrame ? ((JFrame)w).getTitle() : w instanceof JDialog ? ((JDialog)w).getTitle() : null;
	}

	/** The first component of the class inside the container (with the text, when not null). */
	public static Component find(Container in, Class<?> type, String text) {
		// A non-null text is compared only with a button's text, so other component types match
		// only when text is null.
		for (Component c : all(in))
			if (type.isInstance(c) && (text == null
					|| (c instanceof AbstractButton && text.equals(((AbstractButton)c).getText()))))
				return c;
		return null;
	}

	public static List<Component> all(Container in) {
		List<Component> found = new ArrayList<Component>();
		// Depth first, each parent before its children, so the outermost match comes first.
		for (Component c : in.getComponents()) {
			found.add(c);
			if (c instanceof Container)
				found.addAll(all((Container)c));
		}
		return found;
	}
}
