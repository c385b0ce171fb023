/*
 * Runs each report class through ReportRunner.main as the command line would, catching what it
 * writes to System.out and checking the text, XML, zipped XML, spreadsheet or PDF. dump builds two
 * seeded sessions and writes them to temp data files. It keeps both in the static lists that every
 * test reads, registers the event types and sets Device.setMissing for the class. Some tests build
 * an extra session, write it with file and pass it alone or ahead of the shared files. pdfText
 * calls TovaPDFReport directly.
 */
package reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ftdichip.ftd2xx.Device;

import data.EventType;
import data.FieldDef;
import data.Medication;
import data.Prefs;
import data.Response;
import data.SubjectInfo;
import data.TestInfo;
import data.TestPattern;
import data.TovaEvent;

import file.Tova7File;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.transform.stream.StreamSource;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Each report through ReportRunner's own path, over two made-up sessions in data files. */
public class ReportRunnerTest {
	static final String NAME = "Jane Q Sample";
	static List<TestInfo> sessions = new ArrayList<TestInfo>();
	static List<String> files = new ArrayList<String>();

	/** a morning session of format 1: mostly correct, with some omissions, commissions and an anticipatory and a multiple press */
	static TestInfo session(int number, int day, long seed) {
		SubjectInfo subject = new SubjectInfo();
		subject.setSubject(42);
		subject.setName(NAME);
		subject.setBirthDate(new GregorianCalendar(2000, 2, 4));
		TestInfo test = new TestInfo();
		test.setSubject(subject);
		test.setSession(number);
		// Calendar months count from 0, so sessions fall in May at 9:30 and the birth date is 4
		// March 2000.
		test.setDate(new GregorianCalendar(2024, 4, day, 9, 30, 0));
		test.setFormat(1);
		test.setVisual(true);
		test.setTester("Tester");
		test.setSerial("SN1");
		test.setVersion("8.0");
		test.setComments("made up");
		test.setMedications(Arrays.asList(new Medication("Placebo", 5, 2, false)));
		TestPattern pattern = TestPattern.getForTest(test);
		Random random = new Random(seed);
		List<Response> responses = new ArrayList<Response>();
		for (int i = 0; i < pattern.size(); i++) {
			List<Integer> times = new ArrayList<Integer>();
			double p = random.nextDouble();
			// Trial 100 always gets a 90 ms press, whatever p is.
			if (i == 100) times.add(90);
			else if (pattern.isTarget(i) ? p > 0.05 : p < 0.04) times.add(300 + random.nextInt(250));
			// If trial 200 was pressed, a second press 300 ms after the first gives it two
			// presses.
			if (i == 200 && !times.isEmpty()) times.add(times.get(0) + 300);
			responses.add(new Response(false, false, times));
		}
		test.setResponses(responses);
		return test;
	}

	@BeforeClass
	public static void dump() throws Exception {
		Device.setMissing(true);
		List<EventType> types = new ArrayList<EventType>();
		for (TovaEvent event : TovaEvent.values()) types.add(new EventType(event));
		TestInfo.setEventTypes(types);
		for (int i = 1; i <= 2; i++) {
			// Sessions 1 and 2 fall on days 10 and 20 and use their number as the seed.
			TestInfo test = session(i, 10 * i, i);
			sessions.add(test);
			files.add(file(test));
		}
	}

	static String file(TestInfo test) throws Exception {
		File file = File.createTempFile("session", ".dat");
		file.deleteOnExit();
		FileOutputStream out = new FileOutputStream(file);
		new Tova7File(test, new FieldDef("Weight"), new FieldDef("Height")).dump(out);
		out.close();
		return file.getPath();
	}

	@AfterClass
	public static void attach() {
		Device.setMissing(false);
	}

	/** ReportRunner.main over both files, returning what it writes to System.out */
	static byte[] run(String report, String... flags) throws Exception {
		// Arguments go in the order report class, flags, then the shared file paths, so a path
		// passed as a flag comes ahead of the shared ones.
		List<String> args = new ArrayList<String>();
		args.add(report);
		args.addAll(Arrays.asList(flags));
		args.addAll(files);
		return main(args.toArray(new String[0]));
	}

	/** ReportRunner.main with the arguments, returning what it writes to System.out */
	static byte[] main(String... args) throws Exception {
		PrintStream stdout = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Autoflush is on, and the stream is flushed again in finally before System.out is
		// restored, so no output is left behind in it.
		System.setOut(new PrintStream(out, true));
		try {
			ReportRunner.main(args);
		} finally {
			System.out.flush();
			System.setOut(stdout);
		}
		return out.toByteArray();
	}

	@Test
	public void importCheckPrintsNames() throws Exception {
		String out = new String(run("reports.ImportCheck"));
		assertTrue(out.contains(files.get(0)) && out.contains(files.get(1)));
	}

	@Test
	public void interpretedXML() throws Exception {
		String xml = new String(run("reports.AnalysisXMLReader"), "UTF-8");
		assertTrue(xml.contains("name=\"" + NAME + "\""));
		// split yields one piece more than the number of matches, so each count is one per
		// session.
		assertEquals(2, xml.split("<group name=\"T\"").length - 1);
		assertEquals(2, xml.split("<header class=\"validity\"").length - 1);
	}

	@Test
	public void exportReadsBack() throws Exception {
		byte[] xml = run("reports.AnalysisXMLReader", "-export");
		List<TestInfo> read = new ImportTova8Handler().importSource(
			new StreamSource(new ByteArrayInputStream(xml)));
		assertEquals(2, read.size());
		for (int i = 0; i < 2; i++) {
			TestInfo a = sessions.get(i), b = read.get(i);
			assertEquals(NAME, b.getSubject().getName());
			assertEquals(a.getSession(), b.getSession());
			assertEquals(a.getDate().getTime(), b.getDate().getTime());
			assertEquals(a.getResponses().size(), b.getResponses().size());
			for (int r = 0; r < a.getResponses().size(); r++)
				assertEquals(a.getResponses().get(r).getTime(), b.getResponses().get(r).getTime());
		}
	}

	@Test
	public void zipHoldsXML() throws Exception {
		ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(
			run("reports.AnalysisXMLReader", "-zip")));
		ZipEntry entry = zip.getNextEntry();
		assertEquals("tova.xml", entry.getName());
		String xml = new String(readAll(zip), "UTF-8");
		assertTrue(xml.contains("<sessions") && xml.contains(NAME));
	}

	@Test
	public void spreadsheetRowsMatchHeader() throws Exception {
		String[] lines = new String(run("reports.Spreadsheet"), "UTF-8").split("\n");
		// One header row plus one row per session.
		assertEquals(3, lines.length);
		// The -1 limit keeps trailing empty cells, so rows whose last columns are empty still
		// count the same.
		int cells = lines[0].split(",", -1).length;
		assertTrue(cells > 100);
		assertEquals(cells, lines[1].split(",", -1).length);
		assertEquals(cells, lines[2].split(",", -1).length);
		// born 4 March 2000, tested 10 May 2024: 24 years, 2 months and 6 days
		int day = Arrays.asList(lines[0].split(",")).indexOf("AGEDAY");
		assertEquals("6", lines[1].split(",", -1)[day]);
	}

	/** normal in every quarter, with an attention index under -1.8: the report is made, without a summary */
	@Test
	public void normalWithAttentionIndex() throws Exception {
		TestInfo test = session(4, 12, 4);
		List<Response> s = AnalysisTest.clean(AnalysisTest.STANDARD, 648);
		for (int i = 0, k = 0; i < 648; i++)
			if (AnalysisTest.STANDARD.isTarget(i))
				s.set(i, AnalysisTest.r(k++ % 2 == 0 ? 350 : 550));
		for (int i : new int[] { 325, 401, 487, 520, 560, 600 })
			s.set(i, AnalysisTest.r());
		for (int i : new int[] { 324, 328, 333, 337, 486, 490, 495, 499, 504 })
			s.set(i, AnalysisTest.r(400));
		test.setResponses(s);
		// Only this session's file is passed, without the shared ones.
		String xml = new String(main("reports.AnalysisXMLReader", file(test)), "UTF-8");
		assertTrue(xml, xml.contains("result=\"Valid\"") && xml.contains("result=\"Normal\""));
		assertTrue(xml.contains("<header class=\"summary\"") && !xml.contains("<note class=\"summary\""));
	}

	/** the text of each page of the PDF */
	static List<String> pages(byte[] pdf) throws Exception {
		List<String> pages = new ArrayList<String>();
		try (PDDocument document = PDDocument.load(pdf)) {
			PDFTextStripper stripper = new PDFTextStripper();
			// Pages count from 1, and setting the start and end page to the same number makes
			// getText return that page alone.
			for (int page = 1; page <= document.getNumberOfPages(); page++) {
				stripper.setStartPage(page);
				stripper.setEndPage(page);
				pages.add(stripper.getText(document));
			}
		}
		return pages;
	}

	/** with a session stopped at trial 400: its scores are drawn for the groups it has, and no session adds a blank page */
	@Test
	public void pdfNamesTheSubject() throws Exception {
		TestInfo test = session(3, 30, 3);
		// 400 trials cover Q1 and Q2, which are trials 0 to 323, and part of Q3, but none of Q4.
		test.setResponses(test.getResponses().subList(0, 400));
		String stopped = file(test);
		// stopped is passed as a flag, so its pages come first, ahead of both shared sessions.
		List<String> all = pages(run("reports.TovaPDFReport", stopped));
		assertTrue(all.get(0).contains(NAME));
		List<String> alone = pages(main("reports.TovaPDFReport", stopped));
		int full = pages(main("reports.TovaPDFReport", files.get(0))).size();
		// Uses the first shared file's page count for both shared sessions.
		assertEquals(alone.size() + 2 * full, all.size());
		String scores = alone.stream().filter(page -> page.contains("Standard scores")).findFirst().get();
		assertTrue(scores, scores.contains("Q3") && scores.contains("H2") && !scores.contains("Q4"));
		// a session without a single press has no scores to chart, and its report is still made
		test.setResponses(Collections.nCopies(648, new Response(false, false, new ArrayList<Integer>())));
		assertTrue(pages(main("reports.TovaPDFReport", file(test))).get(1).contains("Standard scores"));
	}

	static String pdfText(TovaPDFReport report) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		report.generatePDF(sessions, out);
		PDDocument pdf = PDDocument.load(out.toByteArray());
		try {
			return new PDFTextStripper().getText(pdf);
		} finally {
			pdf.close();
		}
	}

	@Test
	public void pagesAndComparison() throws Exception {
		TovaPDFReport report = new TovaPDFReport();
		// Only the Tabulated page is asked for, so the raw data and response pattern pages must be
		// absent.
		report.setPages(EnumSet.of(Prefs.Page.Tabulated));
		String text = pdfText(report);
		assertTrue(text.contains("Tabulated data"));
		assertFalse(text.contains("Raw data") || text.contains("Response patterns"));
		text = pdfText(new TovaPDFReport(TovaPDFReport.COMPARE_REPORT));
		assertTrue(text.contains("Session comparison") && text.contains("#2"));
	}

	static byte[] readAll(ZipInputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		// Reads until read returns 0 or -1. On a ZipInputStream that ends at the end of the
		// current entry, tova.xml.
		for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
		return out.toByteArray();
	}
}
