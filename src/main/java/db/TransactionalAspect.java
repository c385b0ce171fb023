package db;

import data.EventType;
import data.TestInfo;
import data.TovaEvent;

import java.io.File;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.cfg.Configuration;
import org.hibernate.criterion.Criterion;

import ui.ProgressDialog;

/**
 * Runs every {@link Transactional} method in a Hibernate session and transaction: a call made
 * while one is open on the thread joins it; otherwise a new one is opened, committed when the
 * method returns and rolled back when it throws. Transactions wait until {@link #init} has opened
 * the database.
 */
@Aspect
public class TransactionalAspect {
	/** System property naming the JDBC URL; tests use an in-memory database. */
	public static final String DB_URL = "db.url";

	private static final ThreadLocal<Session> current = new ThreadLocal<Session>();
	private static final CountDownLatch ready = new CountDownLatch(1);
	private static SessionFactory factory;

	@Around("execution(@db.Transactional * *(..))")
	public Object transaction(ProceedingJoinPoint call) throws Throwable {
		// A nested call joins the open session and neither commits nor rolls back; only the
		// outermost call ends the transaction.
		if (current.get() != null)
			return call.proceed();
		// A transaction started before init waits here instead of failing on a null factory.
		ready.await();
		Session session = factory.openSession(SubjectTestModel.getInstance());
		current.set(session);
		Transaction tx = session.beginTransaction();
		try {
			Object result = call.proceed();
			tx.commit();
			return result;
		} catch (Throwable t) {
			// A failed commit may already have ended the transaction, so roll back only while it
			// is active.
			if (tx.isActive())
				tx.rollback();
			throw t;
		} finally {
			// Cleared before closing, so the thread never keeps a closed session, even when close
			// throws.
			current.remove();
			session.close();
		}
	}

	/**
	 * Opens the database (an embedded file database under the user's home folder unless the
	 * db.url property names another), creates or updates its tables, stores the event types on
	 * the first start and loads them.
	 */
	public static synchronized void init(ProgressDialog progress) {
		// Later calls return at once; synchronized keeps two threads from building two factories.
		if (factory != null)
			return;
		progress.setNote("Opening the database...", 1);
		String url = System.getProperty(DB_URL);
		if (url == null)
			url = "jdbc:hsqldb:file:" + new File(System.getProperty("user.home"), ".subjectdb/subjects")
				+ ";hsqldb.tx=mvcc;hsqldb.write_delay=false";
		factory = new Configuration().configure()
			.setProperty("hibernate.connection.url", url)
			.buildSessionFactory();
		progress.setNote("Loading event types...", 2);
		// A session of its own, since aspect transactions wait on ready, which is still closed
		// here.
		Session session = factory.openSession();
		Transaction tx = session.beginTransaction();
		// Stored only into an empty table; a database that holds any types keeps its rows, so
		// constants added later are not stored there.
		if (session.createCriteria(EventType.class).list().isEmpty())
			for (TovaEvent event : TovaEvent.values())
				session.save(new EventType(event));
		tx.commit();
		session.close();
		// Released before TestInfo.loadEventTypes, so transactional calls from here on do not
		// block.
		ready.countDown();
		TestInfo.loadEventTypes();
		progress.done();
	}

	/** The session of the transaction open on this thread. */
	public static Session getCurrentSession() {
		Session session = current.get();
		if (session == null)
			throw new IllegalStateException("no transaction is open");
		return session;
	}

	@Transactional
	public static <T> List<T> query(Class<T> entity) {
		// A null criterion lists every row of the entity.
		return query(entity, null);
	}

	@Transactional
	@SuppressWarnings("unchecked")
	public static <T> List<T> query(Class<T> entity, Criterion criterion) {
		org.hibernate.Criteria c = getCurrentSession().createCriteria(entity);
		if (criterion != null)
			c.add(criterion);
		return c.list();
	}
}
