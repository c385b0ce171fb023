package ui;

import data.TestInfo;

import db.Rows;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.ListSelectionModel;

/**
 * Opens one window with the comparison report of the selected sessions.
 */
public class CompareSessionAction extends SelectionAction<TestInfo> {
	public CompareSessionAction(String name, ListSelectionModel selection, Rows<TestInfo> rows) {
		super(name, selection, rows);
	}

	public void actionPerformed(ActionEvent e) {
		// As in ViewSessionAction, sessions with no test taken are passed over.
		List<TestInfo> tests = new ArrayList<TestInfo>();
		for (TestInfo test : getSelections()) {
			if (test.tookTest())
				tests.add(test);
		}
		// Nothing opens when no selected session has a test.
		if (tests.isEmpty())
			return;

		JFrame frame = new JFrame("Compare Sessions");
		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		// All remaining sessions go to one report, in the row order of the selection.
		frame.add(new ReportPanel(tests));
		frame.setSize(1000, 760);
		frame.setLocationRelativeTo(null);
		frame.setVisible(true);
	}
}
