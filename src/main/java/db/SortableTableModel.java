/*
 * Lets a table model reorder its rows by one column.
 */
package db;

public interface SortableTableModel {
	void sort(int column);
}
