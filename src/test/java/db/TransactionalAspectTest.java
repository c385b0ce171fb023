/*
 * Checks that methods marked @Transactional commit when they return and roll back when they throw,
 * with a nested annotated call joining its caller's transaction, and that TransactionalAspect
 * hands out a session only inside such a call. The database is opened once, before any test.
 */
package db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import data.SubjectInfo;

import java.util.GregorianCalendar;

import org.hibernate.criterion.Restrictions;
import org.junit.BeforeClass;
import org.junit.Test;

import ui.ProgressDialog;

public class TransactionalAspectTest {
	@BeforeClass
	public static void openDatabase() {
		TransactionalAspect.init(new ProgressDialog(null));
	}

	static SubjectInfo subject(String name) {
		SubjectInfo s = new SubjectInfo();
		s.setSubject(9000);
		s.setName(name);
		s.setBirthDate(new GregorianCalendar(1990, 0, 1));
		return s;
	}

	/**
	 * Called directly by a test, this runs in a transaction of its own that commits on return.
	 */
	@Transactional
	static void save(SubjectInfo s) {
		TransactionalAspect.getCurrentSession().save(s);
	}

	/** The inner call joins this transaction, so the throw undoes both saves. */
	@Transactional
	static void saveTwiceThenThrow(String name) {
		save(subject(name));
		save(subject(name));
		throw new IllegalStateException("undo");
	}

	/**
	 * count matches on lastName, so the tests look up the last word of each name given to subject.
	 */
	static int count(String lastName) {
		return TransactionalAspect.query(SubjectInfo.class, Restrictions.eq("lastName", lastName)).size();
	}

	@Test
	public void commitOnReturnRollbackOnThrow() {
		save(subject("Kept Commit"));
		assertEquals(1, count("Commit"));
		try {
			saveTwiceThenThrow("Rolled Back");
			fail();
		} catch (IllegalStateException e) {
			assertEquals("undo", e.getMessage());
		}
		assertEquals(0, count("Back"));
	}

	@Test
	public void noSessionOutsideATransaction() {
		try {
			TransactionalAspect.getCurrentSession();
			fail();
		} catch (IllegalStateException e) {
			assertTrue(e.getMessage().contains("no transaction"));
		}
	}
}
