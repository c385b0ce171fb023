/*
 * Drives the main window's Import end to end. Sessions are written to temp files, which are then
 * chosen in the ImportAction's file chooser on the Swing thread. The results are read back by
 * polling the database. Near-duplicate subjects are settled by pressing buttons in the Resolve
 * Duplicates window. All tests share the one database opened in openDatabase, so each test uses
 * its own subject numbers. Device.setMissing is true for the whole class and is reset in attach.
 */
package reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ftdichip.ftd2xx.Device;

import data.TestInfo;

import db.Transactional;
import db.TransactionalAspect;

import file.Tova7File;

import java.awt.Component;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.hibernate.criterion.Restrictions;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import ui.Dialogs;
import ui.ImportAction;
import ui.ProgressDialog;
import ui.RowActionTableModel;

/** The main window's Import of data files, XML and zipped XML, against an in-memory database. */
public class ImportTest {
	@BeforeClass
	public static void openDatabase() {
		TransactionalAspect.init(new ProgressDialog(null));
		TestInfo.loadEventTypes();
		Device.setMissing(true);
	}

	@AfterClass
	public static void attach() {
		Device.setMissing(false);
	}

	static TestInfo session(int number, String name, int day) {
		// Borrows ReportRunnerTest's session, with the number as its random seed, then gives it
		// its own subject number and name.
		TestInfo t = ReportRunnerTest.session(1, day, number);
		t.getSubject().setSubject(number);
		t.getSubject().setName(name);
		return t;
	}

	static File file(byte[] content) throws Exception {
		File f = File.createTempFile("import", ".dat");
		f.deleteOnExit();
		FileOutputStream out = new FileOutputStream(f);
		out.write(content);
		out.close();
		return f;
	}

	static File dump(TestInfo t) throws Exception {
		// Creates an empty temp file, deleted on exit, which the dump then overwrites.
		File f = file(new byte[0]);
		FileOutputStream out = new FileOutputStream(f);
		new Tova7File(t, null, null).dump(out);
		out.close();
		return f;
	}

	static File export(TestInfo t, String... flags) throws Exception {
		File f = file(new byte[0]);
		AnalysisXMLReader report = new AnalysisXMLReader();
		for (String flag : flags)
			report.setFlag(flag);
		report.runReport(Arrays.asList(t), null, new FileOutputStream(f));
		return f;
	}

	/** Import as the user does: the button, then the files chosen in its file chooser. */
	static void importFiles(final File... files) throws Exception {
		final ImportAction action = new ImportAction("Import", null);
		// invokeLater rather than invokeAndWait, so this thread can go on to find the chooser
		// while the action is showing it.
		SwingUtilities.invokeLater(new Runnable() { public void run() { action.actionPerformed(null); } });
		final JFileChooser chooser = (JFileChooser)Dialogs.find(JFileChooser.class, null);
		// Selection and approval run on the Swing thread and finish before importFiles returns.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				chooser.setSelectedFiles(files);
				chooser.approveSelection();
			}
		});
	}

	@Transactional
	@SuppressWarnings("unchecked")
	static List<TestInfo> stored(int subject) {
		// Must run inside @Transactional, because getCurrentSession throws outside a transaction.
		// The alias joins the subject so the criterion can filter on its number.
		return TransactionalAspect.getCurrentSession().createCriteria(TestInfo.class)
			.createAlias("subject", "s").add(Restrictions.eq("s.subject", subject)).list();
	}

	static List<TestInfo> waitFor(int subject, int count) throws Exception {
		// Polls up to 100 times, 100 ms apart, so about 10 seconds. It returns the list even when
		// it is short, so the caller's size check reports the shortfall.
		for (int i = 0; i < 100 && stored(subject).size() < count; i++)
			Thread.sleep(100);
		return stored(subject);
	}

	/** Presses the button of the first match in the open Resolve Duplicates window, or the named one. */
	static void resolve(String button) throws Exception {
		final JFrame frame = (JFrame)Dialogs.find(JFrame.class, "Resolve Duplicates");
		final JButton press;
		if (button != null) {
			press = (JButton)Dialogs.find(frame, JButton.class, button);
		} else {
			final JTable others = findMatches(frame);
			// Starting an edit on cell (0,0) puts the first row's button in place as the editor,
			// and that button is then clicked.
			SwingUtilities.invokeAndWait(new Runnable() { public void run() { others.editCellAt(0, 0); } });
			press = (JButton)others.getEditorComponent();
		}
		SwingUtilities.invokeAndWait(new Runnable() { public void run() { press.doClick(); } });
	}

	/** The table of candidate subjects, the one with a button column. */
	static JTable findMatches(JFrame frame) {
		for (Component c : Dialogs.all(frame.getContentPane()))
			if (c instanceof JTable && ((JTable)c).getModel() instanceof RowActionTableModel)
				return (JTable)c;
		throw new AssertionError("no matches table");
	}

	@Test
	public void dataFileImportsOnceAndNearMatchesAreResolved() throws Exception {
		TestInfo first = session(61, "Imp Ort", 3);
		importFiles(dump(first));
		assertEquals(1, waitFor(61, 1).size());
		assertEquals(first.getResponses().size(), stored(61).get(0).getResponses().size());

		// Importing the same file again adds nothing, and with nothing to wait for, the test
		// sleeps 2 s before checking that the count stays at 1.
		importFiles(dump(first));
		Thread.sleep(2000);
		assertEquals(1, stored(61).size());

		importFiles(dump(session(62, "Ima Ort", 4)));
		// Taking the first match files subject 62's test under subject 61, which leaves 62 with
		// none.
		resolve(null);
		assertEquals(2, waitFor(61, 2).size());
		assertEquals(0, stored(62).size());

		importFiles(dump(session(63, "Ivy Ort", 5)));
		resolve("Different Subject");
		assertEquals(1, waitFor(63, 1).size());
	}

	@Test
	public void xmlAndZippedXmlImportBack() throws Exception {
		TestInfo t = session(71, "Xavier Emel", 6);
		t.getMedications().get(0).setName("Ritalin & Co");
		importFiles(export(t, "export"),
			export(session(72, "Zed Ipp", 7), "export", "zip"));
		assertEquals(1, waitFor(71, 1).size());
		assertEquals(1, waitFor(72, 1).size());
		assertEquals(648, stored(72).get(0).getResponses().size());
		// The ampersand must survive XML escaping on export and on import.
		assertEquals("Ritalin & Co", stored(71).get(0).getMedications().get(0).getName());
	}

	@Test
	public void fileThatIsNotDataShowsError() throws Exception {
		importFiles(file("TOTALLY not a data file\n".getBytes("US-ASCII")));
		JDialog error = (JDialog)Dialogs.find(JDialog.class, "Exception Occurred");
		assertTrue(error.isShowing());
		// Disposed so the dialog does not stay open for later tests.
		error.dispose();
	}
}
