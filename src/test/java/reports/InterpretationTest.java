/*
 * Runs Interpretation over analysed sessions and checks its validity label, normal rating and
 * notes. Each case builds a visual test of a 30 year old at a chosen hour and analyses its
 * responses with Analysis.analyze at 150, then calls interpret. Any norms given are built so that
 * every group shares one norm per measure. Responses start from AnalysisTest.clean, with a few
 * trials changed to bring on one rule.
 */
package reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import data.Norms;
import data.Response;
import data.SubjectInfo;
import data.TestInfo;
import data.TestPattern;

import java.util.Collections;
import java.util.EnumMap;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

import util.MeanVariance;

import org.junit.Test;

public class InterpretationTest {
	/** A visual test of a 30 year old taken at the given hour. */
	static TestInfo test(int format, int hour) {
		SubjectInfo s = new SubjectInfo();
		s.setBirthDate(new GregorianCalendar(1980, 0, 1));
		TestInfo t = new TestInfo();
		t.setSubject(s);
		// Month 5 is June, so the subject born 1 January 1980 is 30, and the time is always half
		// past the given hour.
		t.setDate(new GregorianCalendar(2010, 5, 1, hour, 30));
		t.setFormat(format);
		t.setVisual(true);
		return t;
	}

	static Interpretation interpret(TestInfo test, List<Response> responses) {
		return interpret(test, responses, null);
	}

	static Interpretation interpret(TestInfo test, List<Response> responses, Map<Norms, MeanVariance[]> norms) {
		TestPattern p = TestPattern.getForTest(test);
		Interpretation i = new Interpretation(test, norms, Analysis.analyze(p, responses, 150));
		i.interpret();
		return i;
	}

	/** The same norm for every group: a mean and a deviation for each measure, in Norms order. */
	static Map<Norms, MeanVariance[]> norms(double... m) {
		Map<Norms, MeanVariance[]> norms = new EnumMap<Norms, MeanVariance[]>(Norms.class);
		for (Norms n : Norms.values())
			norms.put(n, Collections.nCopies(7, new MeanVariance(-1, m[2 * n.ordinal()], m[2 * n.ordinal() + 1]))
				.toArray(new MeanVariance[7]));
		return norms;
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
		assertEquals("Valid", interpret(test(1, 12)).getValidity());
		// 12:30 is still Valid, while 13:30 gives Caution.
		assertEquals("Caution", interpret(test(1, 13)).getValidity());
	}

	@Test
	public void interrupted() {
		TestInfo t = test(1, 9);
		List<Response> s = AnalysisTest.clean(AnalysisTest.STANDARD, 648);
		// Trial 200 lies in Q2, which runs from trial 162 to 323, and the first Response flag
		// marks it as interrupted.
		s.set(200, new Response(true, false, Collections.<Integer>emptyList()));
		Interpretation i = interpret(t, s);
		assertEquals("Caution", i.getValidity());
		assertTrue(noted(i, "quarter Q2 because of a user interrupt"));

		// Cutting the list right after the interrupted trial turns the note into one about
		// stopping.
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

	/** 7 omissions and response times of 200 and 600 ms: variability 200 ms, 4.4 deviations past a norm of 90 */
	@Test
	public void variableAdult() {
		List<Response> s = AnalysisTest.clean(AnalysisTest.STANDARD, 648);
		for (int i = 0, k = 0; i < 648; i++)
			if (AnalysisTest.STANDARD.isTarget(i))
				s.set(i, AnalysisTest.r(k++ < 7 ? new Integer[0] : new Integer[] { k % 2 == 0 ? 200 : 600 }));
		Interpretation i = interpret(test(1, 9), s, norms(400, 80, 90, 25, 5, 5, 5, 5, 5, 1));
		assertTrue(noted(i, "a deliberate effort to exaggerate symptoms should be considered"));
		assertTrue(String.join("", i.getNormNotes()).contains("the TOVA's most sensitive measure"));
	}

	/** normal scores with an attention index of -0.75 - 1.14 + 0, and 11% anticipatory responses in Q1 */
	@Test
	public void normalWithAttentionIndexUnderWarning() {
		List<Response> s = AnalysisTest.clean(AnalysisTest.STANDARD, 648);
		for (int i = 0; i < 20; i++)
			if (!AnalysisTest.STANDARD.isTarget(i))
				s.set(i, AnalysisTest.r(100));
		Interpretation i = interpret(test(1, 9), s, norms(385, 20, 0, 1, 0, 1, 0, 1, 9.1, 0.5));
		assertEquals("Warning", i.getValidity());
		assertEquals("Normal", i.getNormal());
		assertTrue(i.matchesADHD());
		assertNull(i.getSummary());
	}
}
