package db;

/**
 * Table rows that stand for stored objects.
 */
public interface Rows<E> {
	/**
	 * The stored object shown in the given table row.
	 */
	E getRow(int row);
}
