package ui;

import java.awt.BorderLayout;
import java.awt.LayoutManager;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * A panel holding a table with buttons below it.
 */
public class TablePanel extends JPanel {
	public TablePanel(LayoutManager layout) {
		super(layout);
	}

	/** A column showing the given model column under the given header. */
	public static TableColumn column(int modelIndex, String header, TableCellRenderer renderer) {
		// Preferred width 75; a null editor leaves editing to the table's default for the column
		// class.
		TableColumn column = new TableColumn(modelIndex, 75, renderer, null);
		column.setHeaderValue(header);
		return column;
	}

	/** The table in a scroll pane under a titled border, with the buttons below. */
	public static JPanel makeTablePanel(String title, JPanel buttons, JTable table) {
		JPanel panel = new JPanel(new BorderLayout());
		panel.setBorder(BorderFactory.createTitledBorder(title));
		panel.add(new JScrollPane(table), BorderLayout.CENTER);
		panel.add(buttons, BorderLayout.SOUTH);
		return panel;
	}

	/** The Delete key in the table runs the action. */
	public static void addDeleteHandler(JTable table, Action action) {
		// WHEN_ANCESTOR_OF_FOCUSED_COMPONENT fires while the table or a component inside it, such
		// as a cell editor, has focus.
		table.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
			.put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), "delete");
		// The name "delete" links the two maps; another action stored under it in this table
		// replaces this one.
		table.getActionMap().put("delete", action);
	}
}
