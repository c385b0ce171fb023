/*
 * Draws a button cell by letting the RowAction set up one reused button for each row being
 * painted. The table only paints it as an image, so presses are handled by CellActionEditor.
 */
package ui;

import java.awt.Component;

import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * Draws a row's button as its RowAction configures it.
 */
public class CellActionRenderer implements TableCellRenderer {
	private final RowAction action;
	private final JButton button = new JButton();

	public CellActionRenderer(RowAction action) {
		this.action = action;
	}

	public Component getTableCellRendererComponent(JTable table, Object value,
			boolean isSelected, boolean hasFocus, int row, int column) {
		action.configure(row, button);
		return button;
	}
}
