/*
 * Callbacks QueryThread runs: setup yields results, clear resets, add takes each row.
 */
package db;

import org.hibernate.ScrollableResults;
import org.hibernate.Session;

public interface QueryResultHandler {

	ScrollableResults setup(Session session);
	void clear();
	void add(Object[] row);

}
