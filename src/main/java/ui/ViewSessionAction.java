/*
 * Opens a ViewTestFrame for each selected session whose tookTest() is true, skipping the rest.
 */
package ui;

import data.TestInfo;

import db.Rows;

import java.awt.event.ActionEvent;

import javax.swing.ListSelectionModel;

public class ViewSessionAction extends SelectionAction<TestInfo> {
	public ViewSessionAction(String label, ListSelectionModel selection, Rows<TestInfo> model) {
		super(label, selection, model);
	}
	
	public void actionPerformed(ActionEvent e) {
		for (TestInfo session : getSelections())	{
			if (session.tookTest()) {
				new ViewTestFrame(session);
			}
		}
	}
}
