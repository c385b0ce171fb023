package reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import data.Response;
import data.SubjectInfo;
import data.TestInfo;
import data.TestPattern;

import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.Test;

public class InterpretationTest {
	/** A visual test of a 30 year old taken at the given hour. */
	static TestInfo test(int format, int hour) {
		SubjectInfo s = new SubjectInfo();
		s.setBirthDate(new GregorianCalendar(1980, 0, 1));
		TestInfo t = new TestInfo();
		t.setSubject(s);
		t.setDate(new GregorianCalendar(2010, 5, 1, hour, 30));
		t.setFormat(format);
		t.setVisual(true);
		return t;
	}

	static Interpretation interpret(TestInfo test, List<Response> responses) {
		TestPattern p = TestPattern.getForTest(test);
		Interpretation i = new Interpretation(test, null, Analysis.analyze(p, responses, 150));
		i.interpret();
		return i;
	}

	static Interpretation interpret(TestInfo test) {
		TestPattern p = TestPattern.getForTest(test);
		return interpret(test, AnalysisTest.clean(p, p.size()));
	}

	static boolean noted(Interpretation i, String text) {
		for (Interpretation.ValidityNote n : i.getValidityNotes())
			if (n.note.contains(text))
				return true;
		return false;
	}

	@Test
	public void validAndAborted() {
		assertEquals("Valid", interpret(test(1, 9)).getValidity());
		Interpretation i = interpret(test(2, 9));
		assertEquals("Aborted", i.getValidity());
		assertTrue(noted(i, "Test format 2 was used"));
		// format 6 is for children under 5.5
		assertEquals("Aborted", interpret(test(6, 9)).getValidity());
		TestInfo t = test(1, 9);
		t.setIsi(1000);
		assertEquals("Aborted", interpret(t).getValidity());
	}

	@Test
	public void lateHour() {
		assertEquals("Valid", interpret(test(1, 13)).getValidity());
		assertEquals("Caution", interpret(test(1, 14)).getValidity());
	}

	@Test
	public void interrupted() {
		TestInfo t = test(1, 9);
		List<Response> s = AnalysisTest.clean(AnalysisTest.STANDARD, 648);
		s.set(200, new Response(true, false, Collections.<Integer>emptyList()));
		Interpretation i = interpret(t, s);
		assertEquals("Caution", i.getValidity());
		assertTrue(noted(i, "quarter Q2 because of a user interrupt"));

		i = interpret(t, s.subList(0, 201));
		assertEquals("Caution", i.getValidity());
		assertTrue(noted(i, "stopped in quarter Q2 because of a user interrupt"));

		// fewer than half a section of trials in every quarter
		assertEquals("Aborted", interpret(t, s.subList(0, 80)).getValidity());
	}

	@Test
	public void fewCorrectResponses() {
		List<Response> s = AnalysisTest.clean(AnalysisTest.STANDARD, 648);
		// 4 of Q1's 18 targets answered: 400/18 = 22% < 25%
		for (int i = 8 + 4 * 9; i < 162; i += 9)
			s.set(i, AnalysisTest.r());
		Interpretation i = interpret(test(1, 9), s);
		assertEquals("Warning", i.getValidity());
		assertTrue(noted(i, "less than 25% correct responses in quarter Q1."));
		// 5 of 18 is 27%
		s.set(8 + 4 * 9, AnalysisTest.r(400));
		assertEquals("Valid", interpret(test(1, 9), s).getValidity());
	}
}
