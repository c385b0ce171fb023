/*
 * Action that opens a separate EditSubjectFrame for every subject selected through the given
 * selection model and rows.
 */
package ui;

import data.SubjectInfo;

import db.Rows;

import java.awt.event.ActionEvent;

import javax.swing.ListSelectionModel;

public class EditSubjectAction extends SelectionAction<SubjectInfo> {
	
	public EditSubjectAction(String name, ListSelectionModel selections,
	                         Rows<? extends SubjectInfo> rows) {
		super(name, selections, rows);
	}
	
	public void actionPerformed(ActionEvent e) {
		// Selecting three subjects opens three independent frames.
		for(SubjectInfo subject : getSelections()) {
			new EditSubjectFrame(subject);
		}
	}
	
}
