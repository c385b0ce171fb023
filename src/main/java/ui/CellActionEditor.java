/*
 * A button cell editor. When the table starts editing a cell, it records the row and lets the
 * RowAction set up the one shared button; a press ends editing and then runs the action for that
 * row.
 */
package ui;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractCellEditor;
import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

/**
 * A row's button that runs its RowAction when pressed.
 */
public class CellActionEditor extends AbstractCellEditor implements TableCellEditor, ActionListener {
	private final RowAction action;
	private final JButton button = new JButton();
	/**
	 * The row of the cell last handed to the table, which actionPerformed reports to the action.
	 */
	private int row;

	public CellActionEditor(RowAction action) {
		this.action = action;
		button.addActionListener(this);
	}

	public Component getTableCellEditorComponent(JTable table, Object value,
			boolean isSelected, int row, int column) {
		this.row = row;
		action.configure(row, button);
		return button;
	}

	public Object getCellEditorValue() {
		return null;
	}

	public void actionPerformed(ActionEvent e) {
		// Editing is stopped first, so the table is no longer in edit mode when the row action
		// runs.
		fireEditingStopped();
		action.actionPerformed(row);
	}
}
