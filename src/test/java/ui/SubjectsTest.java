/*
 * Exercises subjects and sessions in the database opened once through TransactionalAspect, using
 * the program's own frames, models and actions. Helpers build subjects and sessions, store, look
 * up and load entities in @Transactional methods, and wait for the query thread or the event
 * thread to catch up before reading results. Option dialogs are answered by Dialogs.answer
 * threads, each started before the click that opens its dialog. The tests cover searching the main
 * window, the age check on save, duplicate resolution, importing, expanded rows of
 * HierarchicalTable, deleting and reassigning sessions, launching tests, a failed USB write,
 * custom session fields and a stored preference. Each test uses its own subject numbers and last
 * names, and most database checks look subjects up by last name.
 */
package ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ftdichip.ftd2xx.Device;
import com.ftdichip.ftd2xx.FTD2xxException;
import com.ftdichip.ftd2xx.Service;
import com.jgoodies.binding.value.ValueHolder;

import data.FieldDef;
import data.Response;
import data.SessionInfo;
import data.SubjectInfo;
import data.TestInfo;

import file.Tova7File;

import db.QueryResultHandler;
import db.QueryThread;
import db.Transactional;
import db.TransactionalAspect;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipOutputStream;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.DefaultTableModel;

import org.hibernate.ScrollableResults;
import org.hibernate.Session;
import org.hibernate.criterion.Restrictions;
import org.junit.BeforeClass;
import org.junit.Test;

import db.Rows;

/**
 * Subjects and sessions in the database, through the program's own classes.
 */
public class SubjectsTest {
	/**
	 * Dates in search terms are written in the default locale's short format.
	 */
	private static final DateFormat SHORT = DateFormat.getDateInstance(DateFormat.SHORT);

	@BeforeClass
	public static void openDatabase() {
		// Runs once before any test stores or queries anything.
		TransactionalAspect.init(new ProgressDialog(null));
	}

	static Calendar date(int year, int month, int day) {
		// Months are passed from 1, so date(1990, 3, 4) is 4 March 1990 in Calendar's 0-based
		// months.
		return new GregorianCalendar(year, month - 1, day);
	}

	static SubjectInfo subject(int number, String name, Calendar birth, boolean male) {
		SubjectInfo s = new SubjectInfo();
		s.setSubject(number);
		s.setName(name);
		s.setBirthDate(birth);
		s.setMale(male);
		return s;
	}

	static TestInfo session(SubjectInfo subject, Calendar date) {
		TestInfo t = new TestInfo();
		t.setSubject(subject);
		t.setDate(date);
		return t;
	}

	@Transactional
	static void store(Object... entities) {
		// Field definitions are saved under the entity name "SubjectFieldDef"; every other object
		// is saved under its own mapping.
		for (Object e : entities)
			if (e instanceof FieldDef)
				TransactionalAspect.getCurrentSession().save("SubjectFieldDef", e);
			else
				TransactionalAspect.getCurrentSession().save(e);
	}

	@Transactional
	static FieldDef field(String entity, String name) {
		// uniqueResult gives null when no definition has the name, which the preference tests use
		// to check a rename or a removal.
		return (FieldDef)TransactionalAspect.getCurrentSession().createCriteria(entity)
			.add(Restrictions.eq("name", name)).uniqueResult();
	}

	@Transactional
	static TestInfo load(TestInfo test) {
		// Reads by id and gives null once the row is gone, as the delete tests assert.
		return (TestInfo)TransactionalAspect.getCurrentSession().get(TestInfo.class, test.getId());
	}

	static List<SubjectInfo> named(String lastName) {
		return TransactionalAspect.query(SubjectInfo.class, Restrictions.eq("lastName", lastName));
	}

	/** Waits until the query thread has handed on everything queued before. */
	static void settle(QueryThread queries) throws Exception {
		// The latch opens when the queued handler's clear is called; setup returns null and add
		// ignores rows.
		final CountDownLatch done = new CountDownLatch(1);
		queries.queue(new QueryResultHandler() {
			public ScrollableResults setup(Session session) { return null; }
			public void clear() { done.countDown(); }
			public void add(Object[] row) { }
		});
		// Fails if the query thread does not reach the handler within 20 seconds.
		assertTrue(done.await(20, TimeUnit.SECONDS));
		// The empty task runs only after every event-thread task posted before it, so rows already
		// handed to the event thread are in the model.
		SwingUtilities.invokeAndWait(new Runnable() { public void run() { } });
	}

	/** The column's values, read on the event thread that fills the model. */
	static List<Object> column(final SubjectTableModel model, final int column) throws Exception {
		final List<Object> values = new ArrayList<Object>();
		// The model is read on the event thread, where it is filled.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				for (int row = 0; row < model.getRowCount(); row++)
					values.add(model.getValueAt(row, column));
			}
		});
		return values;
	}

	/** Searches and waits for the rows to show the expected values in the column. */
	static void search(SubjectTableModel model, String term, int col, Object... expected) throws Exception {
		model.setSearchTerm(term);
		// Polls up to 100 times, 100 ms apart; the final assertion uses the search term as its
		// message.
		for (int i = 0; i < 100 && !column(model, col).equals(List.of(expected)); i++)
			Thread.sleep(100);
		assertEquals(term, List.of(expected), column(model, col));
	}

	/** The data as a drop hands it on, even inside one program: a serialized-object flavor's through serialization. */
	static Transferable dropped(final Transferable t) {
		// Only the data is replaced; flavors and flavor support are passed through unchanged.
		return new Transferable() {
			public DataFlavor[] getTransferDataFlavors() { return t.getTransferDataFlavors(); }
			public boolean isDataFlavorSupported(DataFlavor flavor) { return t.isDataFlavorSupported(flavor); }
			public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
				Object data = t.getTransferData(flavor);
				// Other flavors return the same object; serialized-object flavors return a copy
				// made by writing and reading it back.
				if (!flavor.isFlavorSerializedObjectType())
					return data;
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				new ObjectOutputStream(bytes).writeObject(data);
				try {
					return new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
				} catch (ClassNotFoundException e) {
					// Wrapped because getTransferData may only throw IOException or
					// UnsupportedFlavorException.
					throw new IOException(e);
				}
			}
		};
	}

	static Component labelled(Container form, String label) {
		for (Component c : Dialogs.all(form))
			if (c instanceof JLabel && label.equals(((JLabel)c).getText()))
				return ((JLabel)c).getLabelFor();
		throw new AssertionError(label);
	}

	static void click(final AbstractButton button) {
		// invokeLater keeps a modal dialog opened by the click from blocking the test thread,
		// which then waits through Dialogs.
		SwingUtilities.invokeLater(new Runnable() { public void run() { button.doClick(); } });
	}

	@Test
	public void mainWindowListsAndSearches() throws Exception {
		store(new FieldDef("Eyes"));
		// Read back after storing so the custom field value is keyed by the stored definition.
		FieldDef eyes = field("SubjectFieldDef", "Eyes");
		SubjectInfo a = subject(7101, "Ann Quirrel", date(1990, 3, 4), false);
		a.getCustomFields().put(eyes, "hazelnut");
		SubjectInfo b = subject(7102, "Bob Q Quimby", date(1985, 6, 7), true);
		SubjectInfo c = subject(7103, "Cy Quist", date(1970, 1, 2), true);
		// GregorianCalendar months count from 0 here, so the session is on 5 May 2020, which the
		// date search below uses.
		store(a, b, c, session(c, new GregorianCalendar(2020, 4, 5, 9, 30)));

		final JFrame[] main = new JFrame[1];
		SwingUtilities.invokeAndWait(new Runnable() { public void run() { main[0] = new SubjectsFrame(); } });
		JTable table = (JTable)Dialogs.find(main[0], HierarchicalTable.class, null);
		SubjectTableModel model = (SubjectTableModel)((HierarchicalTable)table).getHierarchicalModel();
		// The table fills after the frame opens, so all three names are polled for.
		for (int i = 0; i < 100 && !column(model, 1).containsAll(List.of("Quirrel", "Quimby", "Quist")); i++)
			Thread.sleep(100);
		assertTrue(column(model, 1).containsAll(List.of("Quirrel", "Quimby", "Quist")));

		// The searches match a last-name fragment, a subject number, a birth date, a session date
		// and a fragment of the custom field value "hazelnut".
		search(model, "uim", 1, "Quimby");
		search(model, "7103", 1, "Quist");
		search(model, SHORT.format(date(1990, 3, 4).getTime()), 1, "Quirrel");
		search(model, SHORT.format(date(2020, 5, 5).getTime()), 1, "Quist");
		search(model, "zelnu", 1, "Quirrel");
		// A second sort on column 0 reverses the first, as the two expected orders show; both
		// words of the term match, so both subjects stay.
		model.sort(0);
		search(model, "Quirrel Quist", 0, 7101, 7103);
		model.sort(0);
		search(model, "Quirrel Quist", 0, 7103, 7101);
		main[0].dispose();
	}

	@Test
	public void newSubjectIsSavedAndBadAgeRefused() throws Exception {
		final EditSubjectFrame[] frame = new EditSubjectFrame[1];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() { frame[0] = new EditSubjectFrame(new SubjectInfo()); }
		});
		// The Birthdate label points at a container, and the formatted field is looked up inside
		// it.
		final JFormattedTextField birth = (JFormattedTextField)Dialogs.find(
			(Container)labelled(frame[0], "Birthdate:"), JFormattedTextField.class, null);
		final Calendar baby = new GregorianCalendar();
		// A subject one year old falls outside the 2 to 125 age range that the refusal message
		// names.
		baby.add(Calendar.YEAR, -1);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				((JTextField)labelled(frame[0], "Name:")).setText("Dee Newcome");
				birth.setText(DateFormat.getDateInstance(DateFormat.MEDIUM).format(baby.getTime()));
				// commitEdit turns the typed text into the field's value; a parse failure is
				// rethrown to fail the test.
				try { birth.commitEdit(); } catch (Exception e) { throw new RuntimeException(e); }
			}
		});
		AbstractButton save = (AbstractButton)Dialogs.find(frame[0], AbstractButton.class, "Save");
		// Started before the click so the thread is already waiting when the refusal dialog
		// appears.
		Dialogs.Answer refused = Dialogs.answer("OK", null);
		click(save);
		assertTrue(refused.get(), refused.get().contains("between 2 and 125"));
		// The refused subject must not have been stored.
		assertTrue(named("Newcome").isEmpty());

		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				birth.setText(DateFormat.getDateInstance(DateFormat.MEDIUM).format(date(2001, 2, 3).getTime()));
				try { birth.commitEdit(); } catch (Exception e) { throw new RuntimeException(e); }
			}
		});
		click(save);
		// Saving closes the frame, so the test polls until it is no longer displayable before
		// querying.
		for (int i = 0; i < 100 && frame[0].isDisplayable(); i++)
			Thread.sleep(100);
		List<SubjectInfo> saved = named("Newcome");
		assertEquals(1, saved.size());
		assertEquals("Dee", saved.get(0).getFirstName());
		// The saved subject has been given a subject number.
		assertNotNull(saved.get(0).getSubject());
	}

	@Test
	public void nearMatchOpensResolveDuplicates() throws Exception {
		store(subject(7201, "John Dupont", date(1980, 8, 9), true));
		SubjectInfo second = subject(7202, "Jon Dupont", date(1980, 8, 9), true);
		// Same last name, birth date and sex with a different first name gives one candidate;
		// changing only the sex gives none.
		assertEquals(1, ResolveDuplicatesFrame.candidateMatches(second).size());
		second.setMale(false);
		assertTrue(ResolveDuplicatesFrame.candidateMatches(second).isEmpty());
		second.setMale(true);

		final EditSubjectFrame[] frame = new EditSubjectFrame[1];
		final SubjectInfo edited = second;
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() { frame[0] = new EditSubjectFrame(edited); }
		});
		click((AbstractButton)Dialogs.find(frame[0], AbstractButton.class, "Save"));
		JFrame resolve = (JFrame)Dialogs.find(ResolveDuplicatesFrame.class, "Resolve Duplicates");
		// Different Subject stores the entered subject too, so two Duponts exist.
		click((AbstractButton)Dialogs.find(resolve, AbstractButton.class, "Different Subject"));
		for (int i = 0; i < 100 && named("Dupont").size() < 2; i++)
			Thread.sleep(100);
		assertEquals(2, named("Dupont").size());

		// Same As: the existing subject stands for the one entered, and the edit is done
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() { frame[0] = new EditSubjectFrame(subject(7203, "Jan Dupont", date(1980, 8, 9), true)); }
		});
		click((AbstractButton)Dialogs.find(frame[0], AbstractButton.class, "Save"));
		resolve = (JFrame)Dialogs.find(ResolveDuplicatesFrame.class, "Resolve Duplicates");
		// The match table is the one whose model is a RowActionTableModel.
		final JTable matches = (JTable)Dialogs.all(resolve.getContentPane()).stream()
			.filter(c -> c instanceof JTable && ((JTable)c).getModel() instanceof RowActionTableModel).findFirst().get();
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				// Editing cell (0, 0) makes its editor the first match's button, which is then
				// clicked.
				matches.editCellAt(0, 0);
				((AbstractButton)matches.getEditorComponent()).doClick();
			}
		});
		for (int i = 0; i < 100 && frame[0].isDisplayable(); i++)
			Thread.sleep(100);
		// The edit frame closes while the Dupont count stays at two, so Jan Dupont was not stored
		// as a new subject.
		assertFalse(frame[0].isDisplayable());
		assertEquals(2, named("Dupont").size());
	}

	@Test
	public void importGoesOnPastAnEmptyArchive() throws Exception {
		// Event types are loaded before the session's responses are built.
		TestInfo.loadEventTypes();
		final File empty = File.createTempFile("empty", ".zip"), data = File.createTempFile("data", ".dat");
		empty.deleteOnExit();
		data.deleteOnExit();
		// Closing a fresh ZipOutputStream writes an archive with no entries.
		new ZipOutputStream(new FileOutputStream(empty)).close();
		TestInfo test = SessionWindowsTest.test(1, 1, 648);
		// A subject number and name that no other test uses, so the import can be found by last
		// name.
		test.getSubject().setSubject(7601);
		test.getSubject().setName("Zed Zipless");
		test.setSerial("SN1");
		test.setVersion("8.0");
		test.setComments("");
		try (FileOutputStream out = new FileOutputStream(data)) {
			// The session is dumped into the data file that the chooser will select.
			new Tova7File(test, null, null).dump(out);
		}
		final ImportAction action = new ImportAction("Import", null);
		// invokeLater, because the file chooser the action opens blocks until it is approved.
		SwingUtilities.invokeLater(new Runnable() { public void run() { action.actionPerformed(null); } });
		final JFileChooser chooser = (JFileChooser)Dialogs.find(JFileChooser.class, null);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				// The empty archive comes first, so the data file is only imported if the import
				// goes on past it.
				chooser.setSelectedFiles(new File[] { empty, data });
				chooser.approveSelection();
			}
		});
		for (int i = 0; i < 100 && named("Zipless").isEmpty(); i++)
			Thread.sleep(100);
		assertEquals(1, named("Zipless").size());
	}

	@Test
	public void expandedChildStaysWithItsRow() throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				// Three rows, each with a label child naming its row's value.
				class Model extends DefaultTableModel implements HierarchicalTableModel {
					Model() { super(new Object[][] { { "a" }, { "b" }, { "c" } }, new Object[] { "Name" }); }
					public Component getChild(int row) { return new JLabel("under " + getValueAt(row, 0)); }
				}
				Model model = new Model();
				HierarchicalTable table = new HierarchicalTable(model, new DefaultTableColumnModel());
				// Component count with no child shown, compared at the end.
				int bare = table.getComponentCount();
				table.setChildVisible(1, true);
				// Inserting above row 1 moves "b" to row 2, and its expanded child moves with it.
				model.insertRow(0, new Object[] { "z" });
				assertTrue(table.isChildVisible(2));
				assertFalse(table.isChildVisible(1));
				model.removeRow(0);
				assertTrue(table.isChildVisible(1));
				// Removing "b" hides its child and removes the child component from the table.
				model.removeRow(1);
				assertFalse(table.isChildVisible(1));
				assertEquals(bare, table.getComponentCount());
			}
		});
	}

	@Test
	public void deleteSubjectWithSessions() throws Exception {
		final SubjectInfo s = subject(7301, "Del Gone", date(1975, 1, 1), true);
		TestInfo t = session(s, new GregorianCalendar(2021, 0, 2, 10, 0));
		store(s, t);
		ListSelectionModel selection = new javax.swing.DefaultListSelectionModel();
		selection.setSelectionInterval(0, 0);
		// Whatever row is selected, the rows source returns the subject s.
		DeleteSubjectAction delete = new DeleteSubjectAction("Delete", selection, new Rows<SubjectInfo>() {
			public SubjectInfo getRow(int row) { return s; }
		});
		Dialogs.Answer yes = Dialogs.answer("Yes", null);
		delete.actionPerformed(null);
		// The confirmation message names the subject; after Yes the subject and its session are
		// both gone.
		assertTrue(yes.get().contains("Del Gone"));
		assertTrue(named("Gone").isEmpty());
		assertNull(load(t));
	}

	@Test
	public void sessionsListedReassignedAndDeleted() throws Exception {
		SubjectInfo from = subject(7401, "Sam Fromm", date(1960, 1, 1), true);
		SubjectInfo to = subject(7402, "Tia Tooley", date(1961, 1, 1), false);
		TestInfo first = session(from, new GregorianCalendar(2022, 0, 3, 9, 0));
		TestInfo second = session(from, new GregorianCalendar(2022, 0, 4, 9, 0));
		TestInfo.loadEventTypes();
		// One response on the first session, so the events can be compared after it moves to
		// another subject.
		first.setResponses(List.of(new Response(false, false, List.of(400))));
		store(from, to, first, second);

		QueryThread queries = new QueryThread();
		queries.start();
		TestTableModel tests = new TestTableModel(queries, from);
		// Settled before counting, since the model is filled through the query thread.
		settle(queries);
		assertEquals(2, tests.getRowCount());

		SubjectTableModel subjects = new SubjectTableModel(queries);
		subjects.setSearchTerm("Tooley");
		// The subject model fills asynchronously too; row 0 is then the Tooley subject.
		settle(queries);
		HierarchicalTable table = new HierarchicalTable(subjects, new DefaultTableColumnModel());
		table.getSelectionModel().setSelectionInterval(0, 0);
		ReassignSubjectHandler handler = ReassignSubjectHandler.getInstance();
		// The table must accept the flavors a transferred session offers.
		assertTrue(handler.canImport(table, handler.new TransferSession(first).getTransferDataFlavors()));
		Dialogs.Answer yes = Dialogs.answer("Yes", null);
		// The drop carries a serialized copy of row 0, which the assertions below expect to be the
		// first session.
		assertTrue(handler.importData(table, dropped(handler.new TransferSession(tests.getRow(0)))));
		yes.get();
		assertEquals("Tooley", load(first).getSubject().getLastName());
		// The move keeps every event of the session.
		assertEquals(first.getEvents().size(), load(first).getEvents().size());

		// After the refresh only the second session is left under the original subject.
		tests.fireSubjectsChanged();
		settle(queries);
		assertEquals(1, tests.getRowCount());
		ListSelectionModel selection = new javax.swing.DefaultListSelectionModel();
		selection.setSelectionInterval(0, 0);
		Dialogs.Answer delete = Dialogs.answer("Yes", null);
		// Row 0 is now the second session, and Yes deletes it.
		new DeleteSessionAction("Delete", selection, tests).actionPerformed(null);
		delete.get();
		assertNull(load(second));
	}

	@Test
	public void newTestWithBlankTesterAndCommentsStoresItsResponses() throws Exception {
		final SubjectInfo subject = subject(7501, "Nia Blank", date(1990, 5, 6), false);
		store(subject);
		Device.setCredits(1);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() { new NewTestAction("New", new ValueHolder(subject)).actionPerformed(null); }
		});
		final TestEntryFrame frame = (TestEntryFrame)Dialogs.find(TestEntryFrame.class, null);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				frame.lsf.usbTest.setSelected(true);
				((AbstractButton)Dialogs.find(frame, AbstractButton.class, "Launch")).doClick();
			}
		});
		// the practice results come after calibration and the instructions, with the progress monitors closed
		Dialogs.find(AbstractButton.class, "Yes");
		// Answers the practice results dialog, whose message must ask for Yes to continue.
		Dialogs.Answer practice = Dialogs.answer("Yes", null);
		assertTrue(practice.get(), practice.get().contains("Yes to continue"));
		TestInfo stored = null;
		// Polls up to 600 times, 100 ms apart, until the stored session has taken the test.
		for (int i = 0; i < 600 && (stored == null || !stored.tookTest()); i++) {
			Thread.sleep(100);
			stored = load(frame.test);
		}
		// A full stored session keeps all 648 responses.
		assertEquals(648, stored.getResponses().size());
		frame.dispose();
	}

	/**
	 * Stores the subject, runs NewTestAction on the event thread and waits for the test entry
	 * frame it opens.
	 */
	static TestEntryFrame newTestFrame(final SubjectInfo subject) throws Exception {
		store(subject);
		Device.setCredits(1);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() { new NewTestAction("New", new ValueHolder(subject)).actionPerformed(null); }
		});
		return (TestEntryFrame)Dialogs.find(TestEntryFrame.class, null);
	}

	/** A subject of three is refused the auditory test, and nothing is stored. */
	@Test
	public void auditoryTestRefusedUnderSix() throws Exception {
		Calendar birth = Calendar.getInstance();
		// Three years before today.
		birth.add(Calendar.YEAR, -3);
		final TestEntryFrame frame = newTestFrame(subject(7502, "Al Three", birth, true));
		// Started before Launch so the refusal dialog is answered.
		Dialogs.Answer refused = Dialogs.answer("OK", null);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				frame.auditory.setSelected(true);
				((AbstractButton)Dialogs.find(frame, AbstractButton.class, "Launch")).doClick();
			}
		});
		refused.get();
		// The session number stays 0 and the frame stays open, so nothing was started.
		assertEquals(0, frame.test.getSession());
		assertTrue(frame.isShowing());
		frame.dispose();
	}

	/** Cancel on the calibration monitor aborts: no instructions and no practice follow. */
	@Test
	public void cancelledCalibrationGoesNoFurther() throws Exception {
		final TestEntryFrame frame = newTestFrame(subject(7503, "Cy Cancel", date(1990, 5, 6), false));
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				frame.lsf.usbTest.setSelected(true);
				((AbstractButton)Dialogs.find(frame, AbstractButton.class, "Launch")).doClick();
			}
		});
		// The progress monitor dialog is found by its title, the look-and-feel's progress text.
		Container monitor = (Container)Dialogs.find(JDialog.class, UIManager.getString("ProgressMonitor.progressText"));
		click((AbstractButton)Dialogs.find(monitor, AbstractButton.class, "Cancel"));
		// For about four seconds, checking every 100 ms, no MultimediaInstructions window may be
		// showing.
		for (int i = 0; i < 40; i++, Thread.sleep(100))
			for (Window w : Window.getWindows())
				assertTrue(!(w instanceof MultimediaInstructions) || !w.isShowing());
		frame.dispose();
	}

	/** The loopback test fails, not succeeds, when the device stops taking the data. */
	@Test
	public void usbTestReportsAFailedWrite() throws Exception {
		// Old exception dialogs are disposed so the find below can only return the new one.
		for (Window w : Window.getWindows())
			if (w instanceof ExceptionDialog)
				w.dispose();
		Device.factoryReset();
		// The first listed device is the one the action opens.
		Device device = Service.listDevices()[0];
		new TestUSBAction(null, "Test USB").actionPerformed(null);
		// closed while the test sleeps before writing, as any other command on it leaves it
		for (boolean open = false; !open; )
			try { device.getReceiveQueueStatus(); open = true; } catch (FTD2xxException e) { Thread.sleep(5); }
		// Closing the device makes the pending write fail.
		device.close();
		Container failed = (Container)Dialogs.find(ExceptionDialog.class, null);
		// The exception dialog's text must report the failed write.
		assertTrue(((JTextArea)Dialogs.find(failed, JTextArea.class, null)).getText().contains("Writing to USB Test Device failed"));
		((Window)failed).dispose();
	}

	@Test
	public void customFieldsInPreferences() throws Exception {
		final JFrame[] prefs = new JFrame[1];
		SwingUtilities.invokeAndWait(new Runnable() { public void run() { prefs[0] = new PreferencesFrame(); } });
		JPanel panel = null;
		// Takes the panel titled "Custom session fields"; if several matched, the last one found
		// would win.
		for (Component c : Dialogs.all(prefs[0].getContentPane()))
			if (c instanceof JPanel && ((JPanel)c).getBorder() instanceof TitledBorder
					&& "Custom session fields".equals(((TitledBorder)((JPanel)c).getBorder()).getTitle()))
				panel = (JPanel)c;
		final JList<?> list = (JList<?>)Dialogs.find(panel, JList.class, null);

		// Types the name into the dialog the Add button opens and presses OK.
		Dialogs.Answer add = Dialogs.answer("OK", "Shoe size");
		click((AbstractButton)Dialogs.find(panel, AbstractButton.class, "Add"));
		add.get();
		// Lets event-thread work posted by the click finish before querying.
		settleEdt();
		assertNotNull(field("SessionFieldDef", "Shoe size"));

		// Selects the last entry, the one just added, so Edit renames it.
		SwingUtilities.invokeAndWait(new Runnable() { public void run() { list.setSelectedIndex(list.getModel().getSize() - 1); } });
		Dialogs.Answer edit = Dialogs.answer("OK", "Hat size");
		click((AbstractButton)Dialogs.find(panel, AbstractButton.class, "Edit"));
		edit.get();
		settleEdt();
		// After the rename the old name is gone and only the new one is stored.
		assertNull(field("SessionFieldDef", "Shoe size"));
		assertNotNull(field("SessionFieldDef", "Hat size"));

		// Remove acts on the still-selected entry; no dialog is answered here.
		click((AbstractButton)Dialogs.find(panel, AbstractButton.class, "Remove"));
		settleEdt();
		assertNull(field("SessionFieldDef", "Hat size"));
		prefs[0].dispose();
	}

	static void settleEdt() throws Exception {
		// Returns only after every task posted to the event thread before it has run.
		SwingUtilities.invokeAndWait(new Runnable() { public void run() { } });
	}

	@Test
	public void preferenceIsStored() throws Exception {
		data.Prefs prefs = data.Prefs.getPrefs();
		boolean before = prefs.getUniqueIDs();
		try {
			prefs.setUniqueIDs(!before);
			// Reads the value straight from the user preference node of data.Prefs' package; the
			// old value is the default, so an unstored change reads back as the old value.
			assertEquals(!before, java.util.prefs.Preferences.userNodeForPackage(data.Prefs.class)
				.getBoolean("uniqueIDs", before));
		} finally {
			// The original setting is restored even when the assertion fails.
			prefs.setUniqueIDs(before);
		}
	}
}
