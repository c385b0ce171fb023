package ui;

import java.awt.Component;

import javax.swing.table.TableModel;

/**
 * A TableModel that displays a Component below each row.
 */
public interface HierarchicalTableModel extends TableModel
{

	/**
	 * Create a Component to display below the row.
	 * @param row Row above the Component.
	 * @return New Component, already populated with data.
	 */
	public Component getChild(int row);

}
