package reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import data.Response;
import data.TestInfo;
import data.TestPattern;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class AnalysisTest {
	/**
	 * The anonymous subclass sets format 1 in its instance initializer.
	 */
	static final TestPattern STANDARD = TestPattern.getForTest(new TestInfo() {{ setFormat(1); }});

	static Response r(Integer... times) {
		return new Response(false, false, Arrays.asList(times));
	}

	/** n trials answered perfectly: every target at 400 ms, no press on nontargets. */
	static List<Response> clean(TestPattern p, int n) {
		List<Response> l = new ArrayList<Response>();
		for (int i = 0; i < n; i++)
			l.add(p.isTarget(i) ? r(400) : r());
		return l;
	}

	/** Targets are every 9th trial in Q1 and Q2 (8, 17, ...) and N T T T N T T T T in Q3 and Q4. */
	@Test
	public void pattern() {
		// 648 trials make 4 sections of 162.
		assertEquals(648, STANDARD.size());
		assertEquals(4, STANDARD.sections());
		assertEquals(162, STANDARD.sectionSize());
		assertTrue(STANDARD.isTarget(8) && !STANDARD.isTarget(9) && STANDARD.isTarget(161));
		// Q3 starts at trial 324 with a nontarget, followed by targets at 325 to 327.
		assertTrue(!STANDARD.isTarget(324) && STANDARD.isTarget(325) && !STANDARD.isTarget(328));
		// Quarter counts: 162 / 9 = 18 targets in Q1 and Q2, and 162 * 7 / 9 = 126 in Q3 and Q4.
		// Indexes 4 to 6 give the halves and the total: 36, 252 and 288.
		assertEquals(Arrays.asList(18, 18, 126, 126, 36, 252, 288),
				Arrays.asList(STANDARD.targets(0), STANDARD.targets(1), STANDARD.targets(2), STANDARD.targets(3),
						STANDARD.targets(4), STANDARD.targets(5), STANDARD.targets(6)));
	}

	@Test
	public void countsPerGroup() {
		List<Response> s = clean(STANDARD, 648);
		s.set(8, r());            // omission
		s.set(9, r(300));         // commission
		s.set(17, r(450));        // post-commission: nontargets 10..16 left unpressed keep it pending
		s.set(20, r(100));        // anticipatory nontarget
		s.set(26, r(400, 600));   // multiple
		s.set(35, r(120));        // anticipatory target
		s.set(160, r(350));       // commission, still pending at the end of Q1 ...
		s.set(161, r());          // ... through this omission
		s.set(170, r(500));       // ... so Q2's first target is a post-commission response
		s.set(325, r());          // three omissions in a row
		s.set(326, r());
		s.set(327, r());
		s.set(500, new Response(false, true, Collections.<Integer>emptyList())); // hardware error on a target
		// With a 150 ms threshold, the presses at 100 and 120 ms count as anticipatory.
		Map<Group, Analysis> a = Analysis.analyze(STANDARD, s, 150);

		Analysis q1 = a.get(Group.Q1);
		assertEquals(18, q1.getTarget());
		assertEquals(144, q1.getNontarget());
		// There are two omissions, trials 8 and 161, and two commissions, trials 9 and 160.
		assertEquals(2, q1.getOmission());
		assertEquals(2, q1.getCommissionTimes().getResponseCount());
		assertEquals(1, q1.getAnticipatoryTarget());
		assertEquals(1, q1.getAnticipatoryNontarget());
		assertEquals(1, q1.getMultiple());
		// Correct responses: 18 targets - 2 omissions - 1 anticipatory target = 15. Trial 26
		// contributes its first press, 400.
		assertEquals(15, q1.getCorrectResponse().getResponseCount());
		assertEquals((14 * 400 + 450) / 15.0, q1.getCorrectResponse().getMean(), 1e-9);
		// Correct nonresponses: 144 nontargets - 2 commissions - 1 anticipatory nontarget = 141.
		assertEquals(141, q1.getCorrectNonresponse());
		assertEquals(1, q1.getPostCommission().getResponseCount());
		assertEquals(450, q1.getPostCommission().getMean(), 1e-9);
		assertEquals(0, q1.getOmissionBlocks());
		// d' = z(141/144) - z(2/18)
		assertEquals(2.0368341 + 1.2206403, q1.getDPrime(), 1e-6);

		Analysis q2 = a.get(Group.Q2);
		// Trial 170 counts both as a correct response and as a post-commission response.
		assertEquals(18, q2.getCorrectResponse().getResponseCount());
		assertEquals(1, q2.getPostCommission().getResponseCount());
		assertEquals(0, q2.getCommissionTimes().getResponseCount());
		// no errors: the rates are clipped to 0.99999 and 0.00001
		assertEquals(2 * 4.2648908, q2.getDPrime(), 1e-6);

		Analysis h1 = a.get(Group.H1);
		assertEquals(36, h1.getTarget());
		// H1 is Q1 plus Q2: 15 + 18 = 33 correct and 1 + 1 = 2 post-commission.
		assertEquals(33, h1.getCorrectResponse().getResponseCount());
		assertEquals(2, h1.getPostCommission().getResponseCount());

		Analysis q3 = a.get(Group.Q3);
		assertEquals(126, q3.getTarget());
		assertEquals(3, q3.getOmission());
		// Three omissions in a row make one omission block.
		assertEquals(1, q3.getOmissionBlocks());
		assertEquals(0, q3.getPostCommission().getResponseCount());

		Analysis q4 = a.get(Group.Q4);
		assertEquals(1, q4.getError());
		// The target with a hardware error is left out of the count: 126 - 1.
		assertEquals(125, q4.getTarget());
		assertEquals(36, q4.getNontarget());
		assertTrue(q4.isUsable());
		assertFalse(q4.isValid());

		Analysis t = a.get(Group.T);
		// Totals: 288 - 1 = 287 targets and 648 - 288 = 360 nontargets. Commission mean is (300 +
		// 350) / 2 = 325. Correct responses are 287 - 5 - 1 = 281.
		assertEquals(287, t.getTarget());
		assertEquals(360, t.getNontarget());
		assertEquals(5, t.getOmission());
		assertEquals(325, t.getCommissionTimes().getMean(), 1e-9);
		assertEquals(281, t.getCorrectResponse().getResponseCount());
		assertEquals(2, t.getPostCommission().getResponseCount());
		assertEquals(475, t.getPostCommission().getMean(), 1e-9);
		assertEquals(1, t.getMultiple());
		assertEquals(1, t.getOmissionBlocks());
		for (Group g : Group.values())
			assertTrue(g.name(), a.get(g).isUsable());
		for (Group g : new Group[] { Group.Q1, Group.Q2, Group.Q3, Group.H1 })
			assertTrue(g.name(), a.get(g).isValid());
		// H2 and T include Q4, which is not valid.
		assertFalse(a.get(Group.H2).isValid());
		assertFalse(t.isValid());
	}

	/**
	 * A test stopped after 300 trials: Q2 holds 138 of 162 trials, Q3 and Q4 none. One stopped in
	 * Q3's third target after two omissions: the interrupted trial is no omission.
	 */
	@Test
	public void stoppedEarly() {
		// Only 300 - 162 = 138 trials reach Q2.
		Map<Group, Analysis> a = Analysis.analyze(STANDARD, clean(STANDARD, 300), 150);
		assertTrue(a.get(Group.Q2).isUsable());
		assertFalse(a.get(Group.Q2).isValid());
		assertFalse(a.get(Group.Q3).isUsable());
		assertEquals(0, a.get(Group.Q3).getTarget());
		assertEquals(0, a.get(Group.Q3).getCorrectResponse().getMean(), 0);
		assertTrue(a.get(Group.H1).isUsable());
		assertFalse(a.get(Group.H2).isUsable());
		assertFalse(a.get(Group.T).isUsable());

		List<Response> s = clean(STANDARD, 328);
		s.set(325, r());
		s.set(326, r());
		// The interrupted trial at 327 is neither a target nor an omission. Two omissions alone
		// make no block.
		s.set(327, new Response(true, false, Collections.<Integer>emptyList()));
		Analysis q3 = Analysis.analyze(STANDARD, s, 150).get(Group.Q3);
		assertEquals(2, q3.getTarget());
		assertEquals(2, q3.getOmission());
		assertEquals(0, q3.getOmissionBlocks());
	}

	/** Format 6 is analysed as two halves and a total. */
	@Test
	public void shortFormat() {
		TestPattern p = TestPattern.getForTest(new TestInfo() {{ setFormat(6); }});
		Map<Group, Analysis> a = Analysis.analyze(p, clean(p, p.size()), 150);
		// The keys come in the order H1, H2, T, and T has 18 + 126 = 144 targets.
		assertEquals(Arrays.asList(Group.H1, Group.H2, Group.T), new ArrayList<Group>(a.keySet()));
		assertEquals(18, a.get(Group.H1).getTarget());
		assertEquals(126, a.get(Group.H2).getTarget());
		assertEquals(144, p.targets(2));
		assertTrue(a.get(Group.T).isUsable() && a.get(Group.T).isValid());
	}
}
