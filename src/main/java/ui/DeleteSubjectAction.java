/*
 * Action that passes each subject selected in the list, as resolved by SelectionAction from the
 * selection model and rows, to DeleteSubjectInfo.confirm one at a time.
 */
package ui;

import data.SubjectInfo;

import db.Rows;

import java.awt.event.ActionEvent;

import javax.swing.ListSelectionModel;

public class DeleteSubjectAction extends SelectionAction<SubjectInfo> {

	public DeleteSubjectAction(String name, ListSelectionModel selections,
	                           Rows<? extends SubjectInfo> rows) {
		super(name, selections, rows);
	}

	public void actionPerformed(ActionEvent event) {
		for(SubjectInfo subject : getSelections()) {
			DeleteSubjectInfo.confirm(subject);
		}
	}

}
