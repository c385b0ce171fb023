/*
 * Checks that the support request preview leaves out device and log details until the send-logs
 * box is ticked, and includes them once it is. CapturingFrame swaps the display step for a field
 * holding the last text, so each click of Preview can be read back. The button is found by a
 * depth-first search of the component tree. A PteService listener on its port runs for the whole
 * check and is closed even when the Swing work fails.
 */
package ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.net.ServerSocket;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.Test;

import stubs.PteService;

/** Preview of the support request: device and log sections only when "Send error logs" is checked. */
public class TechSupportFrameTest {

	/**
	 * Overrides the display hook so the preview text is stored instead of shown; only the text
	 * from the latest call is kept.
	 */
	static class CapturingFrame extends TechSupportFrame {
		String text;

		@Override
		protected void displayText(String title, String text) {
			this.text = text;
		}
	}

	@Test
	public void previewIncludesDeviceAndLogsOnlyWhenAsked() throws Exception {
		// The frame needs a display, so in a headless run the check is skipped rather than failed.
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		ServerSocket service = PteService.start(PteService.PORT);
		// One-element final arrays carry the two previews out of the anonymous Runnable, which
		// cannot assign to outer locals.
		final String[] plain = new String[1], withLogs = new String[1];
		try {
			// invokeAndWait returns only after run ends, so both arrays are filled before the
			// assertions read them.
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					CapturingFrame f = new CapturingFrame();
					f.textAreas.get("Problem").setText("The screen stays black");
					JButton preview = button(f, "Preview");
					preview.doClick();
					plain[0] = f.text;
					f.sendLogs.setSelected(true);
					preview.doClick();
					withLogs[0] = f.text;
					f.dispose();
				}
			});
		} finally {
			service.close();
		}
		assertTrue(plain[0].contains("Problem=The screen stays black"));
		assertFalse(plain[0].contains("-----------------"));
		assertFalse(plain[0].contains("Logfile"));

		assertTrue(withLogs[0].contains("Problem=The screen stays black"));
		// Any one of the three device phrases is enough; (?s) lets .* cross the line breaks of the
		// multi-line preview.
		assertTrue(withLogs[0].matches("(?s).*(User type: |device detected|Failed to reach USB device).*"));
		assertTrue(withLogs[0].contains("Service Logfile - 'PTESvc"));
		assertTrue(withLogs[0].contains("Received 'GETLOG"));
	}

	/**
	 * Depth-first search of the descendants of c for the first JButton whose label equals text;
	 * returns null when none matches.
	 */
	static JButton button(Container c, String text) {
		for (Component k : c.getComponents()) {
			if (k instanceof JButton && text.equals(((JButton) k).getText())) return (JButton) k;
			if (k instanceof Container) {
				JButton b = button((Container) k, text);
				if (b != null) return b;
			}
		}
		return null;
	}
}
