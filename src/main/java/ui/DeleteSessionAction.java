/*
 * Asks once, with the number of selected sessions in the prompt, and on Yes deletes each selected
 * session through the Hibernate session from TransactionalAspect.
 */
package ui;

import data.TestInfo;

import db.Rows;
import db.Transactional;
import db.TransactionalAspect;

import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.ListSelectionModel;

/**
 * Deletes the selected sessions once the user confirms.
 */
public class DeleteSessionAction extends SelectionAction<TestInfo> {
	public DeleteSessionAction(String name, ListSelectionModel selections, Rows<TestInfo> rows) {
		super(name, selections, rows);
	}

	public void actionPerformed(ActionEvent e) {
		List<TestInfo> tests = getSelections();
		// With nothing selected, the prompt still appears and asks to delete 0 sessions.
		int answer = JOptionPane.showConfirmDialog(null,
			"Delete " + tests.size() + " session(s)?", "Delete Session", JOptionPane.YES_NO_OPTION);
		if (answer == JOptionPane.YES_OPTION)
			delete(tests);
	}

	/**
	 * Every selected session is deleted inside this one annotated call, not one call per session.
	 */
	@Transactional
	private static void delete(List<TestInfo> tests) {
		for (TestInfo test : tests)
			TransactionalAspect.getCurrentSession().delete(test);
	}
}
