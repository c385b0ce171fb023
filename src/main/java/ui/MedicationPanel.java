/*
 * Shows a table whose model reads and writes the Medication objects of the given list directly, so
 * edits, additions and removals change that list with no separate save step. The column names and
 * types arrays are indexed by column, and getValueAt and setValueAt follow the same order. Add
 * appends an empty medication, and Remove deletes the selected rows.
 */
package ui;

import data.Medication;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

/**
 * Edits the given list of medications in place: a table row per medication, with buttons to add
 * a row and to remove the selected rows.
 */
public class MedicationPanel extends JPanel {
	private static final String[] COLUMNS = { "Medication", "Dosage", "Interval", "Challenge" };
	/**
	 * Double for dosage and interval makes JTable use its number editor and right-aligned
	 * renderer, and Boolean gives a check box for Challenge.
	 */
	private static final Class<?>[] TYPES = { String.class, Double.class, Double.class, Boolean.class };

	public MedicationPanel(final List<Medication> meds) {
		super(new BorderLayout());

		final AbstractTableModel model = new AbstractTableModel() {
			public int getRowCount() {
				return meds.size();
			}

			public int getColumnCount() {
				return COLUMNS.length;
			}

			@Override
			public String getColumnName(int column) {
				return COLUMNS[column];
			}

			@Override
			public Class<?> getColumnClass(int column) {
				return TYPES[column];
			}

			@Override
			public boolean isCellEditable(int row, int column) {
				return true;
			}

			public Object getValueAt(int row, int column) {
				Medication med = meds.get(row);
				switch (column) {
				case 0: return med.getName();
				case 1: return med.getDosage();
				case 2: return med.getInterval();
				// Index 3, the last of the four columns in COLUMNS, reaches default here and in
				// setValueAt.
				default: return med.isChallenge();
				}
			}

			@Override
			public void setValueAt(Object value, int row, int column) {
				Medication med = meds.get(row);
				switch (column) {
				case 0: med.setName((String) value); break;
				// a cleared number cell gives null
				case 1: med.setDosage(value == null ? 0 : (Double) value); break;
				case 2: med.setInterval(value == null ? 0 : (Double) value); break;
				default: med.setChallenge((Boolean) value);
				}
			}
		};

		final JTable table = new JTable(model);
		// an edit still open when Save is pressed is kept
		table.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
		// The viewport is 400 pixels wide and four row heights tall, so about four rows show
		// before the table scrolls.
		table.setPreferredScrollableViewportSize(new Dimension(400, 4 * table.getRowHeight()));
		add(new JScrollPane(table), BorderLayout.CENTER);

		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		buttons.add(new JButton(new AbstractAction("Add") {
			public void actionPerformed(ActionEvent e) {
				meds.add(new Medication("", 0, 0, false));
				// The new row is the last one; for example, a list that reaches size 3 reports row
				// 2 as inserted.
				model.fireTableRowsInserted(meds.size() - 1, meds.size() - 1);
			}
		}));
		buttons.add(new JButton(new AbstractAction("Remove") {
			public void actionPerformed(ActionEvent e) {
				// An open edit is cancelled first, so the editor cannot write its value into a row
				// index that, after removal, belongs to another medication or no longer exists.
				if (table.isEditing())
					table.getCellEditor().cancelCellEditing();
				int[] rows = table.getSelectedRows();
				// getSelectedRows is in ascending order, so removal runs from the highest index
				// down. With rows 1 and 3 selected, 3 goes first and index 1 is still the right
				// item; in forward order, the old row 3 would shift to index 2 and the wrong one
				// would be removed.
				for (int i = rows.length - 1; i >= 0; i--)
					meds.remove(rows[i]);
				// The whole table is refreshed because the removed rows need not be next to each
				// other.
				model.fireTableDataChanged();
			}
		}));
		add(buttons, BorderLayout.SOUTH);
	}
}
