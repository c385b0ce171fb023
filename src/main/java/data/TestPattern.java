package data;

import java.util.Arrays;

/**
 * The fixed order of targets and nontargets a test format presents, so a stored test always
 * re-analyses the same. Each section spreads its targets evenly: trial i of a section with k
 * targets in n trials is a target when (i+1)*k/n passes a whole number.
 */
public class TestPattern {
	/** Format 0, the practice session: 20 trials, 8 of them targets. */
	private static final TestPattern PRACTICE = new TestPattern(20, 8);
	/** Format 1: four quarters of 162 trials, targets rare in the first half, frequent in the second. */
	private static final TestPattern STANDARD = new TestPattern(162, 18, 18, 126, 126);
	/** Format 6: the same rare and frequent sections, one each, as two halves. */
	private static final TestPattern SHORT = new TestPattern(162, 18, 126);

	private final boolean[] target;
	private final int sections;

	private TestPattern(int sectionSize, int... targets) {
		sections = targets.length;
		target = new boolean[sectionSize * sections];
		for (int s = 0; s < sections; s++)
			for (int i = 0; i < sectionSize; i++)
				target[s * sectionSize + i] = (i + 1) * targets[s] / sectionSize > i * targets[s] / sectionSize;
	}

	/** The trials offset to offset+length of p, as a single section. */
	public TestPattern(TestPattern p, int offset, int length) {
		sections = 1;
		// A copy of its own; sectionSize then equals the slice length, as there is one section.
		target = Arrays.copyOfRange(p.target, offset, offset + length);
	}

	/** Formats without a pattern of their own are given the standard one. */
	public static TestPattern getForTest(TestInfo test) {
		switch (test.getFormat()) {
		case 0:
			return PRACTICE;
		case 6:
			return SHORT;
		default:
			return STANDARD;
		}
	}

	public int size() {
		return target.length;
	}

	public boolean isTarget(int i) {
		return target[i];
	}

	public int sections() {
		return sections;
	}

	public int sectionSize() {
		return target.length / sections;
	}

	/**
	 * The number of targets in a block, numbered as the report groups are: with four sections
	 * Q1..Q4 are 0..3, H1 and H2 4 and 5 and the whole test 6; with two sections H1, H2 and the
	 * whole test are 0, 1 and 2; with one section 0 is the whole test.
	 */
	public int targets(int block) {
		int from = 0, length = size();
		// With four sections of 162, block 5 gives half 1, the 324 trials from 324; block 6 gives
		// half 2, the whole test. One section always counts the whole test.
		int half = sections == 4 ? block - 4 : block;
		if (sections == 4 && block < 4) {
			length = sectionSize();
			from = block * length;
		} else if (sections > 1 && half < 2) {
			length = size() / 2;
			from = half * length;
		}
		int n = 0;
		for (int i = from; i < from + length; i++)
			if (target[i])
				n++;
		return n;
	}
}
