package ui;

import data.TestInfo;

import javax.swing.JFrame;
import javax.swing.JTabbedPane;

/**
 * The window for one stored test: its report, its test information and its raw data, one tab
 * each. Saving the test information regenerates the report in the first tab.
 */
public class ViewTestFrame extends JFrame {
	public ViewTestFrame(TestInfo test) {
		super("Session " + test.getSession() + " - " + test.getSubject().getName());
		// Closing disposes only this window, not the program.
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);

		// The report panel comes first so the test information panel can regenerate it after a
		// save.
		ReportPanel reportPanel = new ReportPanel(test);
		JTabbedPane tabs = new JTabbedPane();
		tabs.addTab("Report", reportPanel);
		tabs.addTab("Test Information", new TestInfoPanel(test, reportPanel));
		tabs.addTab("Raw Data", new RawDataPanel(test));
		add(tabs);

		setSize(1000, 760);
		// A null component centres the window on the screen.
		setLocationRelativeTo(null);
		setVisible(true);
	}
}
