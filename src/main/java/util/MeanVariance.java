package util;

import java.util.Iterator;

/**
 * The count, mean and standard deviation of a set of values. The deviation of counted values
 * divides by the count; no values give count, mean and deviation 0.
 */
public class MeanVariance {
	private final long count;
	private final double mean;
	private final double stddev;

	/** Given figures, e.g. a norm, whose count may be unknown (-1). */
	public MeanVariance(long count, double mean, double stddev) {
		this.count = count;
		this.mean = mean;
		this.stddev = stddev;
	}

	/**
	 * Welford's one-pass update, e.g. values 2, 4: mean 2 then 3, squares 0 then 2, deviation
	 * sqrt(2/2) = 1.
	 */
	public MeanVariance(Iterator<Integer> values) {
		long n = 0;
		double mean = 0, squares = 0;
		while (values.hasNext()) {
			// A null element throws a NullPointerException on unboxing.
			double x = values.next();
			n++;
			double d = x - mean;
			mean += d / n;
			// Using the new mean here avoids the cancellation of summing raw squares.
			squares += d * (x - mean);
		}
		count = n;
		this.mean = mean;
		// Divides by n, not n - 1.
		stddev = n == 0 ? 0 : Math.sqrt(squares / n);
	}

	/**
	 * For figures from the three-argument constructor this may be -1.
	 */
	public long getResponseCount() {
		return count;
	}

	public double getMean() {
		return mean;
	}

	public double getStddev() {
		return stddev;
	}

	public double getVariance() {
		return stddev * stddev;
	}
}
