/*
 * Builds synthetic visual sessions and opens their windows through ViewSessionAction,
 * CompareSessionAction and ViewTestFrame on the event thread. Each check compares the viewer's
 * page count in a window against a report rendered off-screen into memory and read back with
 * PDFBox. Event types are registered once before all tests, and every frame is disposed after each
 * test, so window lookups by title only see the current test's frames. The await and shownPages
 * helpers poll on the event thread for up to a minute. The remaining tests check RawDataTableModel
 * row counts per block and the block-scaled norms on RawDataPanel.
 */
package ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.qoppa.pdfViewer.PDFViewerBean;

import data.EventType;
import data.Norms;
import data.Prefs;
import data.Response;
import data.SubjectInfo;
import data.TestInfo;
import data.TestPattern;
import data.TovaEvent;

import db.Rows;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.EnumSet;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.swing.DefaultListSelectionModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import reports.Group;
import reports.TovaPDFReport;

import util.MeanVariance;

/**
 * Opens a session's window and a comparison the way SubjectBox's actions do, and checks that the
 * viewer shows the pages of the report.
 */
public class SessionWindowsTest {
	@BeforeClass
	public static void eventTypes() {
		// One EventType per TovaEvent value, set before any test builds a TestInfo.
		List<EventType> types = new ArrayList<EventType>();
		for (TovaEvent event : TovaEvent.values())
			types.add(new EventType(event));
		TestInfo.setEventTypes(types);
	}

	@After
	public void closeWindows() throws Exception {
		// Disposed frames stop showing, so window(title) cannot return a frame left over from an
		// earlier test.
		SwingUtilities.invokeAndWait(() -> {
			for (Frame frame : Frame.getFrames())
				frame.dispose();
		});
	}

	/**
	 * A visual test: a 400 ms press on each target, a double press on the second trial and an
	 * anticipatory press on the third (both nontargets in every format), stopping after trials.
	 */
	static TestInfo test(int session, int format, int trials) {
		SubjectInfo subject = new SubjectInfo();
		subject.setSubject(1);
		subject.setName("Ann Example");
		subject.setBirthDate(new GregorianCalendar(2000, Calendar.MARCH, 1));
		TestInfo test = new TestInfo();
		test.setSubject(subject);
		test.setSession(session);
		test.setDate(new GregorianCalendar(2010, Calendar.JUNE, 1, 10, 0));
		test.setFormat(format);
		test.setVisual(true);
		test.setTester("Tester");
		// The pattern for this session and format decides which trial indexes are targets, so the
		// target presses always land on real targets.
		TestPattern pattern = TestPattern.getForTest(test);
		List<Response> responses = new ArrayList<Response>();
		// Example: a target gets [400]; trial 1, if it is a nontarget, gets [300, 500]; trial 2,
		// if it is a nontarget, gets [100]; every other nontarget gets an empty list.
		for (int i = 0; i < trials; i++) {
			List<Integer> times = new ArrayList<Integer>();
			if (pattern.isTarget(i))
				times.add(400);
			else if (i == 1)
				times.addAll(Arrays.asList(300, 500));
			else if (i == 2)
				times.add(100);
			responses.add(new Response(false, false, times));
		}
		test.setResponses(responses);
		return test;
	}

	private static int pages(String xsl, Collection<TestInfo> tests) throws Exception {
		// The report reads the shared Prefs page set, so the count follows whatever a test last
		// passed to setPages.
		TovaPDFReport report = new TovaPDFReport(xsl);
		report.setPages(Prefs.getPrefs().getPages());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		report.generatePDF(tests, out);
		// try-with-resources closes the loaded document once its pages are counted.
		try (PDDocument document = PDDocument.load(out.toByteArray())) {
			return document.getNumberOfPages();
		}
	}

	/** Waits up to a minute for a non-null answer, asked on the event thread. */
	private static <T> T await(Callable<T> question) throws Exception {
		// 600 polls with 100 ms sleeps, about a minute plus the time spent on the event thread.
		for (int i = 0; i < 600; i++) {
			final Object[] answer = new Object[1];
			SwingUtilities.invokeAndWait(() -> {
				try {
					answer[0] = question.call();
				} catch (Exception e) {
					// Runnable cannot throw checked exceptions, so the failure leaves
					// invokeAndWait wrapped and ends the wait.
					throw new RuntimeException(e);
				}
			});
			// A null answer means not yet; after the last poll await returns null, and callers
			// leave the failure to their assertions.
			if (answer[0] != null)
				return (T) answer[0];
			Thread.sleep(100);
		}
		return null;
	}

	static <T> T find(Component c, Class<T> type) {
		// Depth-first search that can return c itself; a null c matches nothing and gives null, so
		// find(window(title), ...) is safe to call before the window opens.
		if (type.isInstance(c))
			return type.cast(c);
		if (c instanceof Container)
			for (Component child : ((Container) c).getComponents()) {
				T found = find(child, type);
				if (found != null)
					return found;
			}
		return null;
	}

	static Frame window(String title) {
		// Only showing frames count, and the first one with an equal title is returned.
		for (Frame frame : Frame.getFrames())
			if (frame.isShowing() && frame.getTitle().equals(title))
				return frame;
		return null;
	}

	/** The number of pages the viewer in the window shows once it shows the expected number, or a minute later. */
	private static int shownPages(String title, int expected) throws Exception {
		// Kept outside the lambda so the last count seen survives a timeout and is returned to the
		// assertion.
		final int[] shown = new int[1];
		await(() -> {
			PDFViewerBean bean = find(window(title), PDFViewerBean.class);
			if (bean != null)
				shown[0] = ((Container) ((JScrollPane) bean.getSplitPane().getRightComponent())
						.getViewport().getView()).getComponentCount();
			// Returning null until the count matches keeps await polling.
			return shown[0] == expected ? shown : null;
		});
		return shown[0];
	}

	private static Rows<TestInfo> rows(final TestInfo... tests) {
		// Row indexes go straight into the array, so row 1 is the second test passed.
		return row -> tests[row];
	}

	@Test
	public void showOpensSessionWindowWithReport() throws Exception {
		final TestInfo test = test(1, 1, 648);
		final DefaultListSelectionModel selection = new DefaultListSelectionModel();
		selection.setSelectionInterval(0, 0);
		SwingUtilities.invokeAndWait(() -> new ViewSessionAction("Show", selection, rows(test)).actionPerformed(null));

		String title = "Session 1 - Ann Example";
		// Rendered independently of the window; the assertion below keeps a zero-page report from
		// passing trivially.
		int expected = pages("report.xsl", Arrays.asList(test));
		assertTrue(expected > 0);
		assertEquals(expected, shownPages(title, expected));
		JTabbedPane tabs = find(window(title), JTabbedPane.class);
		assertEquals("Report", tabs.getTitleAt(0));
		assertEquals("Test Information", tabs.getTitleAt(1));
		assertEquals("Raw Data", tabs.getTitleAt(2));
	}

	@Test
	public void configureReportRegeneratesWithChosenPages() throws Exception {
		// Prefs is shared with pages() and the other tests, so the page set is restored in
		// finally.
		EnumSet<Prefs.Page> saved = Prefs.getPrefs().getPages();
		try {
			final TestInfo test = test(2, 1, 648);
			Prefs.getPrefs().setPages(EnumSet.of(Prefs.Page.Interpretation));
			int one = pages("report.xsl", Arrays.asList(test));
			Prefs.getPrefs().setPages(EnumSet.allOf(Prefs.Page.class));
			int all = pages("report.xsl", Arrays.asList(test));
			// The two counts must differ, or the regenerated viewer could not be told apart from
			// the first one.
			assertTrue(one < all);

			SwingUtilities.invokeAndWait(() -> new ViewTestFrame(test));
			String title = "Session 2 - Ann Example";
			assertEquals(all, shownPages(title, all));
			// The configure panel may appear after the viewer, so it is awaited too.
			final ConfigureReportPanel configure = await(() -> find(window(title), ConfigureReportPanel.class));
			SwingUtilities.invokeAndWait(() -> {
				// Only the Interpretation box stays checked; find then clicks the first JButton
				// met depth-first in the panel.
				for (JCheckBox box : boxes(configure))
					box.setSelected(box.getText().equals("Interpretation"));
				find(configure, JButton.class).doClick();
			});
			assertEquals(one, shownPages(title, one));
			// Regeneration also has to store the chosen pages in Prefs.
			assertEquals(EnumSet.of(Prefs.Page.Interpretation), Prefs.getPrefs().getPages());
		} finally {
			Prefs.getPrefs().setPages(saved);
		}
	}

	/**
	 * Collects check boxes depth-first without descending into a check box itself.
	 */
	private static List<JCheckBox> boxes(Container c) {
		List<JCheckBox> boxes = new ArrayList<JCheckBox>();
		for (Component child : c.getComponents()) {
			if (child instanceof JCheckBox)
				boxes.add((JCheckBox) child);
			else if (child instanceof Container)
				boxes.addAll(boxes((Container) child));
		}
		return boxes;
	}

	@Test
	public void compareOpensOneWindowForTheTakenSessions() throws Exception {
		final TestInfo first = test(1, 1, 648), second = test(2, 1, 648), notTaken = new TestInfo();
		final DefaultListSelectionModel selection = new DefaultListSelectionModel();
		// Rows 0 to 2 include the blank, untaken session in the middle, yet the expected report is
		// built from first and second only.
		selection.setSelectionInterval(0, 2);
		SwingUtilities.invokeAndWait(() ->
			new CompareSessionAction("Compare", selection, rows(first, notTaken, second)).actionPerformed(null));

		int expected = pages("compare.xsl", Arrays.asList(first, second));
		assertEquals(expected, shownPages("Compare Sessions", expected));
	}

	@Test
	public void rawDataRowsOfABlock() {
		TestInfo test = test(1, 1, 480);
		RawDataTableModel model = new RawDataTableModel(test, 150);
		assertEquals(480, model.getRowCount());
		// Trial 1 gets two presses, listed in order as "300, 500" and classed as a multiple
		// commission; trial 2's 100 ms press is anticipatory.
		assertEquals("300, 500", model.getValueAt(1, 2));
		assertEquals("Commission, Multiple", model.getValueAt(1, 3));
		assertEquals("Anticipatory", model.getValueAt(2, 3));

		model.setBlock(Group.Q2.ordinal());
		// Q2 covers 162 trials starting at trial 163, counted from 1, so the target flags are
		// checked against pattern indexes 162 to 323.
		assertEquals(162, model.getRowCount());
		assertEquals(163, model.getValueAt(0, 0));
		TestPattern pattern = TestPattern.getForTest(test);
		for (int row = 0; row < 162; row++) {
			boolean target = pattern.isTarget(162 + row);
			assertEquals(target ? "Yes" : "No", model.getValueAt(row, 1));
			assertEquals(target ? "400" : "", model.getValueAt(row, 2));
		}
		model.setBlock(Group.H2.ordinal());
		// H2 starts after 324 trials, so of 480 recorded trials 156 remain.
		assertEquals(480 - 324, model.getRowCount());
		model.setBlock(Group.Q4.ordinal());
		// None of the 480 recorded trials fall in Q4.
		assertEquals(0, model.getRowCount());

		// format 6 numbers its blocks from H1 = 0
		RawDataTableModel shortForm = new RawDataTableModel(test(1, 6, 324), 150);
		// All 324 trials show with no block chosen; H2 then holds 162 rows starting at trial 163.
		assertEquals(324, shortForm.getRowCount());
		shortForm.setBlock(Group.H2.ordinal() - 4);
		assertEquals(162, shortForm.getRowCount());
		assertEquals(163, shortForm.getValueAt(0, 0));
	}

	/** The norm column of a row of the raw data summary, e.g. "Comm:". */
	private static String norm(Container panel, String row) {
		// Finds the label whose text is the row name and returns the text of the label two places
		// after it among its parent's children, e.g. "Comm:" gives the norm cell.
		for (Component c : Dialogs.all(panel))
			if (c instanceof JLabel && row.equals(((JLabel) c).getText())) {
				List<Component> cells = Arrays.asList(c.getParent().getComponents());
				return ((JLabel) cells.get(cells.indexOf(c) + 2)).getText();
			}
		return null;
	}

	@Test
	public void rawDataNormsAreScaledToTheShownBlock() throws Exception {
		final TestInfo test = test(1, 1, 648);
		final RawDataPanel[] panel = new RawDataPanel[1];
		SwingUtilities.invokeAndWait(() -> {
			// Built and switched to Q3 in one event-thread task, so the norms read below are
			// already for Q3.
			panel[0] = new RawDataPanel(test);
			for (Component c : Dialogs.all(panel[0]))
				if (c instanceof JRadioButton && ((JRadioButton) c).getText().equals("Q3"))
					((JRadioButton) c).doClick();
		});
		Map<Norms, MeanVariance[]> norms = Norms.getNorms(true, 1, test.getAge(), test.getSubject().isMale());
		// The number of targets in Q3; the other 162 - targets trials of the block are nontargets.
		int targets = TestPattern.getForTest(test).targets(Group.Q3.ordinal());
		// Expected commission norm: the Q3 mean divided by 100 and multiplied by the block's
		// nontargets, formatted with one decimal; the omission norm uses the targets instead.
		assertEquals(String.format("%.1f", norms.get(Norms.COMMISSION)[Group.Q3.ordinal()].getMean() * (162 - targets) / 100),
				norm(panel[0], "Comm:"));
		assertEquals(String.format("%.1f", norms.get(Norms.OMISSION)[Group.Q3.ordinal()].getMean() * targets / 100),
				norm(panel[0], "Om:"));
	}
}
