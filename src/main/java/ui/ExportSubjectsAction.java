package ui;

import data.SubjectInfo;
import data.TestInfo;

import db.Rows;
import db.Transactional;
import db.TransactionalAspect;

import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.ListSelectionModel;

import org.hibernate.criterion.Junction;
import org.hibernate.criterion.Restrictions;

/**
 * Export the tests of the selected subjects.
 */
public class ExportSubjectsAction extends
		SelectionAction<SubjectInfo>
{

	public ExportSubjectsAction(String label, ListSelectionModel selection,
			Rows<? extends SubjectInfo> model)
	{
		super(label, selection, model);
	}

	public void actionPerformed(ActionEvent e)
	{
		// Get the tests for the selected subjects.
		List<TestInfo> tests = this.subjectsTests(this.getSelections());
		
		// Open a dialog to ask how to export the tests.
		new ExportFrame(tests);
	}

	/**
	 * All selected subjects are fetched in one query, as an OR of one equality test per subject.
	 */
	@Transactional
	private List<TestInfo> subjectsTests(List<SubjectInfo> subjects)
	{
		Junction disjunction = Restrictions.disjunction();
		for (SubjectInfo subject : subjects)
		{
			disjunction.add(Restrictions.eq("subject", subject));
		}
		return TransactionalAspect.query(TestInfo.class, disjunction);
	}

}
