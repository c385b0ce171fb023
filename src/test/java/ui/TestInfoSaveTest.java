/*
 * Checks that editing a test's tester name and medication list in the view window and pressing
 * Save writes both to the database. Setup points TransactionalAspect at an in-memory HSQLDB unless
 * a URL is already set, loads the event types, and builds a second Hibernate factory on the same
 * URL. The test stores a record through that factory, reads it back through TransactionalAspect,
 * drives the panel on the Swing thread, then reloads and compares. Teardown closes the factory and
 * disposes every open frame.
 */
package ui;

import static org.junit.Assert.assertEquals;

import data.EventType;
import data.Medication;
import data.TestInfo;

import db.TransactionalAspect;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.cfg.Configuration;
import org.hibernate.criterion.Restrictions;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Saves edited test information through the session window. Needs the AspectJ weaving of the
 * Maven build: run it with mvn test.
 */
public class TestInfoSaveTest {
	private static SessionFactory store;

	@BeforeClass
	public static void database() {
		// A database URL set from outside wins; otherwise the run gets a private in-memory
		// database.
		if (System.getProperty(TransactionalAspect.DB_URL) == null)
			System.setProperty(TransactionalAspect.DB_URL, "jdbc:hsqldb:mem:testinfosave");
		TransactionalAspect.init(new ProgressDialog(null));
		// The event types TestInfo holds come from the database the aspect now serves.
		TestInfo.setEventTypes(TransactionalAspect.query(EventType.class));
		// a second factory on the same database stores the test the window opens
		store = new Configuration().configure()
			.setProperty("hibernate.connection.url", System.getProperty(TransactionalAspect.DB_URL))
			.buildSessionFactory();
	}

	@AfterClass
	public static void close() throws Exception {
		store.close();
		SwingUtilities.invokeAndWait(() -> {
			for (Frame frame : Frame.getFrames())
				frame.dispose();
		});
	}

	@Test
	public void saveStoresTesterAndMedications() throws Exception {
		// One medication is stored up front, so the saved list must keep an existing entry as well
		// as gain the new one.
		TestInfo test = SessionWindowsTest.test(7, 1, 648);
		test.getMedications().add(new Medication("First", 10, 2, false));
		// The subject is saved before the test that refers to it, in one committed transaction, so
		// the load below sees both.
		Session session = store.openSession();
		Transaction tx = session.beginTransaction();
		session.save(test.getSubject());
		session.save(test);
		tx.commit();
		session.close();
		// The window gets an object read through TransactionalAspect, not the instance just saved.
		final TestInfo stored = load(test.getId());

		SwingUtilities.invokeAndWait(() -> {
			TestInfoPanel panel = SessionWindowsTest.find(new ViewTestFrame(stored), TestInfoPanel.class);
			JTextField tester = SessionWindowsTest.find(panel, JTextField.class);
			tester.setText("Someone Else");
			// leaving the field hands its text to the panel's buffer
			for (FocusListener listener : tester.getFocusListeners())
				listener.focusLost(new FocusEvent(tester, FocusEvent.FOCUS_LOST));

			MedicationPanel meds = SessionWindowsTest.find(panel, MedicationPanel.class);
			// Add appends a row; with one medication already present it is row 1, and columns 0 to
			// 3 take the name, two numbers and the flag in the order the Medication constructor
			// takes them.
			button(meds, "Add").doClick();
			JTable table = SessionWindowsTest.find(meds, JTable.class);
			table.setValueAt("Second", 1, 0);
			table.setValueAt(5.0, 1, 1);
			table.setValueAt(4.0, 1, 2);
			table.setValueAt(true, 1, 3);
			// The reload below runs only after the whole Swing task, Save click included, has
			// returned.
			button(panel, "Save").doClick();
		});

		TestInfo saved = load(test.getId());
		assertEquals("Someone Else", saved.getTester());
		// The list must equal, in order, the original entry followed by the added one.
		assertEquals(Arrays.asList(new Medication("First", 10, 2, false), new Medication("Second", 5, 4, true)),
				saved.getMedications());
	}

	/**
	 * Reads the test back by primary key through TransactionalAspect and takes the first result.
	 */
	private static TestInfo load(Long id) {
		return TransactionalAspect.query(TestInfo.class, Restrictions.idEq(id)).get(0);
	}

	/**
	 * Depth-first search below c for the first JButton labelled text, or null when there is none.
	 */
	private static JButton button(Container c, String text) {
		for (Component child : c.getComponents()) {
			if (child instanceof JButton && text.equals(((JButton) child).getText()))
				return (JButton) child;
			if (child instanceof Container) {
				JButton found = button((Container) child, text);
				if (found != null)
					return found;
			}
		}
		return null;
	}
}
