/*
 * Clicking a column header sorts the table's model by that column. The constructor registers the
 * listener on the header, so creating one is enough to enable sorting.
 */
package ui;

import db.SortableTableModel;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.table.JTableHeader;

/**
 * Sorts the model by the column whose header is clicked.
 */
public class TableSortMouseListener extends MouseAdapter {
	private final JTableHeader header;
	private final SortableTableModel model;

	public TableSortMouseListener(JTableHeader header, SortableTableModel model) {
		this.header = header;
		this.model = model;
		header.addMouseListener(this);
	}

	@Override
	public void mouseClicked(MouseEvent e) {
		int column = header.columnAtPoint(e.getPoint());
		// columnAtPoint returns -1 when the click is past the last column. The view index is
		// mapped to the model index because the column order on screen may differ from the
		// model's.
		if (column >= 0)
			model.sort(header.getColumnModel().getColumn(column).getModelIndex());
	}
}
