/*
 * Scores a run of responses against a target/non-target pattern, and also splits the run into
 * quarters and halves. The constructor walks a PostCommissionIterator once, sorting each response
 * into counts and first-time lists that become MeanVariance summaries, then sets coverage flags
 * from how many positions it saw. The static analyze methods slice responses and pattern into
 * blocks through put, feeding each block's end commission flag into the next block. They then
 * override the usable flags of halves and total. d' and beta are derived on demand from the stored
 * counts.
 */
package reports;

import data.PostCommissionIterator;
import data.Response;
import data.TestInfo;
import data.TestPattern;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import util.MeanVariance;
import util.ZTransform;

public class Analysis {
	/**
	 * First times of scored responses, excluding errors, interrupts and anticipatory ones: target
	 * hits, the post-commission subset of them, and non-target commissions.
	 */
	private final MeanVariance correctResponse;
	private final MeanVariance postCommission;
	private final MeanVariance commissionTimes;
	private final int correctNonresponse;
	private final int omission;
	private final int error;
	private final int target;
	private final int nontarget;
	private final int anticipatoryTarget;
	private final int anticipatoryNontarget;
	private final int multiple;
	private final int interrupt;
	private final int omissionBlocks;
	private final boolean commissionAtEnd;

	/**
	 * Start false; analyze may later overwrite usable for half and total groups through setUsable.
	 */
	private boolean usable = false;
	private boolean valid = false;

	Analysis(final Iterator<Response> responses,
			final TestPattern pattern,
			final int anticipatoryTime,
			boolean lastCommission)
	{
		final List<Integer> correctResponse = new ArrayList<Integer>();
		final PostCommissionIterator pci = new PostCommissionIterator(responses,
				pattern, anticipatoryTime, lastCommission);
		final List<Integer> postCommission = new ArrayList<Integer>();
		final List<Integer> commission = new ArrayList<Integer>();
		int correctNonresponse = 0;
		int omission = 0;
		int error = 0;
		int target = 0;
		int nontarget = 0;
		int anticipatoryTarget = 0;
		int anticipatoryNontarget = 0;
		int multiple = 0;
		int interrupt = 0;
		int omissionBlocks = 0;
		int omissionRun = 0;
		// Pattern index, advanced for every response including errors and interrupts, so at the
		// end it equals the number of responses seen.
		int isi = 0;

		while (pci.hasNext())
		{
			final Response response = pci.next();
			if (response.isError())
				++error;
			else if (!response.isInterrupt() && !response.isAnticipatory(anticipatoryTime))
			{
				if (pattern.isTarget(isi))
				{
					if (response.getTime().isEmpty())
					{
						// The check is for exactly 3, so a run of five omissions adds one block;
						// another block needs the run reset first.
						++omission;
						// a run of three consecutive omissions counts as one omission block
						if (++omissionRun == 3)
							++omissionBlocks;
					}
					else
					{
						correctResponse.add(response.getTime().get(0));
						if (pci.isPostCommission())
							postCommission.add(response.getTime().get(0));
					}
				}
				else
				{
					if (response.getTime().isEmpty())
						++correctNonresponse;
					else
						commission.add(response.getTime().get(0));
				}
			}
			// Counted for every response, errors and interrupts included.
			if (response.getTime().size() > 1)
				++multiple;
			if (response.isInterrupt())
				++interrupt;
			// Only a timed response, an interrupt or an error ends a run; a silence at a
			// non-target does not, so omissions on either side of it join one run.
			if (!response.getTime().isEmpty() || response.isInterrupt() || response.isError())
				omissionRun = 0;
			if (!response.isInterrupt() && !response.isError())
			{
				// These totals include anticipatory responses that scoring skipped, so target
				// equals omission plus hits plus anticipatoryTarget.
				if (pattern.isTarget(isi))
				{
					++target;
					if (response.isAnticipatory(anticipatoryTime))
						++anticipatoryTarget;
				}
				else
				{
					++nontarget;
					if (response.isAnticipatory(anticipatoryTime))
						++anticipatoryNontarget;
				}
			}
			++isi;
		}

		// put returns this so the next block's iterator starts from it.
		commissionAtEnd = pci.getCommission();
		this.correctResponse = new MeanVariance(correctResponse.iterator());
		this.postCommission = new MeanVariance(postCommission.iterator());
		this.commissionTimes = new MeanVariance(commission.iterator());
		this.correctNonresponse = correctNonresponse;
		this.omission = omission;
		this.error = error;
		this.target = target;
		this.nontarget = nontarget;
		this.anticipatoryTarget = anticipatoryTarget;
		this.anticipatoryNontarget = anticipatoryNontarget;
		this.multiple = multiple;
		this.interrupt = interrupt;
		this.omissionBlocks = omissionBlocks;
		// usable when more than half the pattern was covered
		if (isi > pattern.size()/2)
			usable = true;
		// Valid needs every position answered with no errors or interrupts; the usable test above
		// halves with integer division, so a 7-position pattern needs 4 responses.
		if (isi == pattern.size() && error == 0 && interrupt == 0)
			valid = true;
	}

	public MeanVariance getCorrectResponse() {
		return correctResponse;
	}

	public MeanVariance getPostCommission() {
		return postCommission;
	}

	public MeanVariance getCommissionTimes() {
		return commissionTimes;
	}

	public int getCorrectNonresponse() {
		return correctNonresponse;
	}

	public int getOmission() {
		return omission;
	}

	public int getError() {
		return error;
	}

	public int getTarget() {
		return target;
	}

	public int getNontarget() {
		return nontarget;
	}

	public int getAnticipatoryTarget() {
		return anticipatoryTarget;
	}

	public int getAnticipatoryNontarget() {
		return anticipatoryNontarget;
	}

	public int getMultiple() {
		return multiple;
	}

	public int getInterrupt() {
		return interrupt;
	}

	public int getOmissionBlocks() {
		return omissionBlocks;
	}

	public boolean isUsable() {
		return usable;
	}

	private void setUsable(boolean usable) {
		this.usable = usable;
	}

	public boolean isValid() {
		return valid;
	}

	private static double clip(final double v, final double lo, final double hi)
	{
		return Math.min(Math.max(v, lo), hi);
	}

	/**
	 * Clamps the ratio into [1e-5, 0.99999] so z never gets 0 or 1; for example 0 omissions over
	 * 20 targets gives 0, used as 1e-5. A zero denominator gives NaN for 0/0, which Math.max and
	 * Math.min pass through.
	 */
	private static double getZ(final double num, final double denom)
	{
		return ZTransform.z(clip(num / denom, 1e-5, 0.99999));
	}

	private double getZF()
	{
		return getZ(correctNonresponse, nontarget);
	}

	private double getZH()
	{
		return getZ(omission, target);
	}

	/**
	 * z of the correct-nonresponse rate minus z of the omission rate, both from the clipped
	 * ratios.
	 */
	public double getDPrime()
	{
		return getZF()-getZH();
	}

	/**
	 * Standard normal height without its constant, which cancels in getBeta; z=0 gives 1, z=1
	 * gives about 0.607.
	 */
	private static double getY(double z)
	{
		return Math.exp(z*z/-2.0);
	}

	private double getYH()
	{
		return getY(getZH());
	}

	private double getYF()
	{
		return getY(getZF());
	}

	public double getBeta()
	{
		return getYH()/getYF();
	}

	/**
	 * Builds one block's Analysis for positions offset to next, stores it under group and returns
	 * its end commission flag.
	 */
	private static boolean put(final Group group,
			final Map<Group, Analysis> map,
			final List<Response> total,
			final TestPattern pattern,
			final int offset,
			final int next,
			final int anticipatoryTime,
			final boolean lastCommission)
	{
		// Both ends are clamped to the responses present, so a short run gives a shorter or empty
		// block while the pattern slice still spans next - offset positions.
		final int hi = Math.min(total.size(), next);
		final int lo = Math.min(hi, offset);
		final List<Response> block = total.subList(lo, hi);
		final TestPattern cur = new TestPattern(pattern, offset, next - offset);
		final Analysis analysis = new Analysis(block.iterator(), cur, anticipatoryTime, lastCommission);
		map.put(group, analysis);
		return analysis.commissionAtEnd;
	}

	public static Map<Group,Analysis> analyze(final TestInfo test, final int anticipatoryTime)
	{
		final TestPattern pattern = TestPattern.getForTest(test);
		final List<Response> responses = test.getResponses();
		return analyze(pattern, responses, anticipatoryTime);
	}

	public static Map<Group,Analysis> analyze(final TestPattern pattern, final List<Response> responses, final int anticipatoryTime)
	{
		final Map<Group,Analysis> analysis = new TreeMap<Group,Analysis>();
		final int blockLength = pattern.sectionSize();
		final int midpoint = pattern.size() / 2;

		if (pattern.sections() == 4)
		{
			// Quarters chain the flag from Q1 to Q4; H1 restarts from false and H2 takes H1's, so
			// Q4's returned flag is dropped.
			boolean lastCommission = put(Group.Q1, analysis, responses, pattern, 0, blockLength, anticipatoryTime, false);
			lastCommission = put(Group.Q2, analysis, responses, pattern, blockLength, blockLength * 2, anticipatoryTime, lastCommission);
			lastCommission = put(Group.Q3, analysis, responses, pattern, blockLength * 2, blockLength * 3, anticipatoryTime, lastCommission);
			lastCommission = put(Group.Q4, analysis, responses, pattern, blockLength * 3, blockLength * 4, anticipatoryTime, lastCommission);
			lastCommission = put(Group.H1, analysis, responses, pattern, 0, midpoint, anticipatoryTime, false);
			lastCommission = put(Group.H2, analysis, responses, pattern, midpoint, pattern.size(), anticipatoryTime, lastCommission);
			// Replaces the coverage rule: a half is usable only when both its quarters are.
			analysis.get(Group.H1).setUsable(analysis.get(Group.Q1).isUsable() && analysis.get(Group.Q2).isUsable());
			analysis.get(Group.H2).setUsable(analysis.get(Group.Q3).isUsable() && analysis.get(Group.Q4).isUsable());
			analysis.put(Group.T, new Analysis(responses.iterator(), pattern, anticipatoryTime, false));
			int nUsable = 0;
			if (analysis.get(Group.Q1).isUsable())
				++nUsable;
			if (analysis.get(Group.Q2).isUsable())
				++nUsable;
			if (analysis.get(Group.Q3).isUsable())
				++nUsable;
			if (analysis.get(Group.Q4).isUsable())
				++nUsable;
			// The total needs at least three usable quarters.
			analysis.get(Group.T).setUsable(nUsable >= 3);
		}
		else if (pattern.sections() == 2)
		{
			boolean lastCommission = put(Group.H1, analysis, responses, pattern, 0, midpoint, anticipatoryTime, false);
			lastCommission = put(Group.H2, analysis, responses, pattern, midpoint, pattern.size(), anticipatoryTime, lastCommission);
			analysis.put(Group.T, new Analysis(responses.iterator(), pattern, anticipatoryTime, false));
			analysis.get(Group.T).setUsable(analysis.get(Group.H1).isUsable() && analysis.get(Group.H2).isUsable());
		}
		else
			analysis.put(Group.T, new Analysis(responses.iterator(), pattern, anticipatoryTime, false));
		return analysis;
	}
}
