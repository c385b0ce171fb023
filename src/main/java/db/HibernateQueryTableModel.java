/*
 * Swing table model filled asynchronously from a Hibernate criteria query. A new criterion or sort
 * queues this model on the QueryThread, which calls setup for a projected scroll, then clear and
 * add on the event thread to rebuild the cache. Each cached row holds the entity id at index 0
 * followed by one value per column, so table columns are shifted by one.
 */
package db;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

import org.hibernate.Criteria;
import org.hibernate.ScrollMode;
import org.hibernate.ScrollableResults;
import org.hibernate.Session;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.ProjectionList;
import org.hibernate.criterion.Projections;

public abstract class HibernateQueryTableModel<E> extends AbstractTableModel
	implements Rows<E>, SortableTableModel, QueryResultHandler {

	protected final QueryThread queries;
	private final List<Object[]> cache = new ArrayList<Object[]>();
	private final Class<E> entity;
    private final String[] columns;
    private final ProjectionList projections;
    private Criterion criterion;
    private String sortProperty;
    private boolean reverse;

    protected HibernateQueryTableModel(Class<E> entity,
    		QueryThread queryThread, String... columns) {
    	this.entity = entity;
    	queries = queryThread;
    	this.columns = columns;
        projections = Projections.projectionList();
        projections.add(Projections.id());
		for (String column : columns)
			projections.add(Projections.property(column));
    }

    protected void setCriterion(Criterion criterion) {
    	this.criterion = criterion;
    	updateList();
    }

	public void sort(int column) {
		if (column < 0 || column >= columns.length)
			return;
		// Sorting the current column again flips direction; any other column starts ascending.
		String property = columns[column];
		if (property.equals(sortProperty))
			reverse = !reverse;
		else
			reverse = false;
		sortProperty = property;
		updateList();
	}

    protected void updateList() {
    	queries.queue(this);
    }

	@Transactional
	public E getRow(int row) {
		// The full entity is loaded by its cached id from the transaction's session.
		Session session = TransactionalAspect.getCurrentSession();
		Serializable id = (Serializable) cache.get(row)[0];
    	return entity.cast(session.get(entity, id));
	}

	public Object getValueAt(int rowIndex, int columnIndex) {
        // With columns {"name","date"}, cached row [id, name, date] gives column 1 the date.
        return cache.get(rowIndex)[columnIndex+1];
	}

	public int getRowCount() {
		return cache.size();
	}

	public int getColumnCount() {
		return columns.length;
	}

	public ScrollableResults setup(Session session) {
		Criteria c = session.createCriteria(entity);
        if (criterion != null)
        	c.add(criterion);
        if (sortProperty != null)
        	if (reverse)
        		c.addOrder(Order.desc(sortProperty));
        	else
        		c.addOrder(Order.asc(sortProperty));
		// Forward-only scrolling suits QueryThread reading each row once.
		return c.setProjection(projections).scroll(ScrollMode.FORWARD_ONLY);
	}

	public void clear() {
		cache.clear();
		fireTableDataChanged();
	}

	public void add(Object[] row) {
		cache.add(row);
    	int lastRow = cache.size()-1;
		fireTableRowsInserted(lastRow, lastRow);
	}

}
