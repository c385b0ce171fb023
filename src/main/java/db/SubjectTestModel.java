/*
 * Hibernate interceptor singleton that records which subjects and sessions a transaction saved,
 * flushed or deleted, and after a commit notifies listeners on the Swing event thread. A changed
 * subject means one subjects-changed event; otherwise one tests-changed event goes out per
 * distinct parent subject of changed sessions.
 */
package db;

import data.SessionInfo;
import data.SubjectInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

import javax.swing.SwingUtilities;

import org.hibernate.EmptyInterceptor;
import org.hibernate.Transaction;
import org.hibernate.type.Type;

public class SubjectTestModel extends EmptyInterceptor {

	private static SubjectTestModel instance;

	private SubjectTestModel() {
	}

	public static synchronized SubjectTestModel getInstance() {
		if (instance == null)
			instance = new SubjectTestModel();
		return instance;
	}

	private final Set<SubjectInfo> updatedTests = new HashSet<SubjectInfo>();
	private boolean updatedSubjects;

	/**
	 * Weak keys let a listener be collected without removeListener; the values are unused.
	 */
	private WeakHashMap<SubjectTestListener,Object> listeners =
		new WeakHashMap<SubjectTestListener,Object>();

	public void addListener(SubjectTestListener listener) {
		listeners.put(listener, null);
	}

	public void removeListener(SubjectTestListener listener) {
		listeners.remove(listener);
	}

	protected void fireSubjectsChanged() {
		for (SubjectTestListener l : listeners.keySet())
			l.fireSubjectsChanged();
	}

	protected void fireTestsChanged(SubjectInfo parent) {
		for (SubjectTestListener l : listeners.keySet())
			l.fireTestsChanged(parent);
	}

	@Override
	public void afterTransactionCompletion(Transaction tx) {
		if (tx.wasCommitted()) {
			// Snapshots are needed because the fields are cleared below before the posted task
			// runs.
			final boolean updatedSubjects = this.updatedSubjects;
			final List<SubjectInfo> updatedTests =
				new ArrayList<SubjectInfo>(this.updatedTests);
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					if (!updatedSubjects)
						for (SubjectInfo parent : updatedTests)
							fireTestsChanged(parent);
					else
						fireSubjectsChanged();
				}
			});
		}
		// Reset even after rollback so changes never carry into the next transaction.
		updatedSubjects = false;
		updatedTests.clear();
	}

	private void changed(Object entity) {
		// A subject change wins over session changes, since it triggers the broader refresh.
		if (entity instanceof SubjectInfo) {
			updatedSubjects = true;
			return;
		}
		if (entity instanceof SessionInfo)
			updatedTests.add(((SessionInfo) entity).getSubject());
	}

	@Override
	public void onDelete(Object entity, Serializable id, Object[] state,
			String[] propertyNames, Type[] types) {
		changed(entity);
	}
	
	@Override
	public boolean onSave(Object entity, Serializable id, Object[] state,
			String[] propertyNames, Type[] types) {
		changed(entity);
		// Defers to EmptyInterceptor, which reports the state as unmodified.
		return super.onSave(entity, id, state, propertyNames, types);
	}

	@Override
	public boolean onFlushDirty(Object entity, Serializable id,
			Object[] currentState, Object[] previousState,
			String[] propertyNames, Type[] types) {
		changed(entity);
		return super.onFlushDirty(entity, id, currentState, previousState,
				propertyNames, types);
	}
}
