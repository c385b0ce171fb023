/*
 * Wraps another table model and forwards each call to it, except for a negative column index, such
 * as the -1 model index of the button column built in ResolveDuplicatesFrame, which reads as
 * editable with a null value, class and name, and which ignores writes.
 */
package ui;

import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

/**
 * a table model that allows for a new, unnamed column (the button column)
 * that is not backed with a column in the underlying model
 */
public class RowActionTableModel implements TableModel {
	
	private final TableModel real;
	
	public RowActionTableModel(TableModel real) {
		this.real = real;
	}
	
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		if (columnIndex >= 0) {
			return real.isCellEditable(rowIndex, columnIndex);
		}
		// Reporting true lets the table start the button column's cell editor, so a click reaches
		// the row action.
		return true;
	}

	public Object getValueAt(int rowIndex, int columnIndex) {
		if (columnIndex >= 0) {
			return real.getValueAt(rowIndex, columnIndex);
		}
		return null;
	}

	public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
		if (columnIndex >= 0) {
			real.setValueAt(aValue, rowIndex, columnIndex);
		}
	}

	/**
	 * The count leaves out the button column, which is added straight to the table's column model.
	 */
	public int getColumnCount() {
		return real.getColumnCount();
	}

	public Class<?> getColumnClass(int columnIndex) {
		if (columnIndex >= 0) {
			return real.getColumnClass(columnIndex);
		}
		return null;
	}

	public String getColumnName(int columnIndex) {
		if (columnIndex >= 0) {
			return real.getColumnName(columnIndex);
		}
		return null;
	}

	public int getRowCount() {
		return real.getRowCount();
	}

	public void addTableModelListener(TableModelListener l) {
		real.addTableModelListener(l);
	}

	public void removeTableModelListener(TableModelListener l) {
		real.removeTableModelListener(l);
	}

}
