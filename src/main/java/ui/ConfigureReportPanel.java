package ui;

import data.Prefs;
import data.TestInfo;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;

/**
 * The choice of report pages under the viewer's left pane: a check box per page, starting from
 * the pages in the preferences, and a button that regenerates the report with the pages ticked.
 * The choice is also kept in the preferences, so reports opened later start with it.
 */
public class ConfigureReportPanel extends JPanel {
	public ConfigureReportPanel(final TestInfo test, final ReportPanel reportPanel) {
		super(new BorderLayout());
		setBorder(BorderFactory.createTitledBorder("Report pages"));

		final Map<Prefs.Page, JCheckBox> checkBoxes = new EnumMap<Prefs.Page, JCheckBox>(Prefs.Page.class);
		// Every page gets a box, in enum order; only the pages in the saved set start ticked.
		EnumSet<Prefs.Page> shown = Prefs.getPrefs().getPages();
		Box boxes = Box.createVerticalBox();
		for (Prefs.Page page : Prefs.Page.values()) {
			// "RawData" reads "Raw Data"
			JCheckBox checkBox = new JCheckBox(page.name().replaceAll("(?<=[a-z])(?=[A-Z])", " "),
					shown.contains(page));
			checkBoxes.put(page, checkBox);
			boxes.add(checkBox);
		}
		add(boxes, BorderLayout.CENTER);

		add(new JButton(new AbstractAction("Update Report") {
			public void actionPerformed(ActionEvent e) {
				// An empty set is allowed and is saved as such when no box is ticked.
				EnumSet<Prefs.Page> pages = EnumSet.noneOf(Prefs.Page.class);
				for (Map.Entry<Prefs.Page, JCheckBox> entry : checkBoxes.entrySet()) {
					if (entry.getValue().isSelected())
						pages.add(entry.getKey());
				}
				// The preferences are saved before the report is updated, so later reports start
				// with this choice even if the refresh throws.
				Prefs.getPrefs().setPages(pages);
				reportPanel.setPages(pages);
				reportPanel.refresh(test);
			}
		}), BorderLayout.SOUTH);
	}
}
