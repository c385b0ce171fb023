/*
 * Single worker that runs queued table queries one at a time, each in a transaction, and hands
 * results to the Swing event thread.
 */
package db;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.swing.SwingUtilities;

import org.hibernate.ScrollableResults;
import org.hibernate.Session;

import ui.ExceptionDialog;

public class QueryThread extends Thread {

	private final BlockingQueue<QueryResultHandler> queries =
		new LinkedBlockingQueue<QueryResultHandler>();

	public void queue(QueryResultHandler q) {
		queries.offer(q);
	}

	@Override
	public void run() {
		// Loops forever; a failure shows a dialog and the thread goes on to the next query.
		for (;;) {
			try {
				withTx(queries.take());
			} catch (Exception e) {
				new ExceptionDialog(e);
			}
		}
	}

	@Transactional
	private void withTx(final QueryResultHandler q) {
		Session session = TransactionalAspect.getCurrentSession();
		// Posting clear before any add relies on invokeLater's ordering, so old rows are gone
		// before new ones arrive.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				q.clear();
			}
		});
		ScrollableResults results = q.setup(session);
		if (results == null)
			return;
		while (results.next()) {
			final Object[] objects = results.get();
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					q.add(objects);
				}
			});
		}
	}

}
