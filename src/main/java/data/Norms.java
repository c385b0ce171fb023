/*
 * Loads reference norms for five measures from text resources as mean and deviation pairs, chosen
 * by modality, test format, age and sex. The public getNorms calls the private one once per
 * constant. That call builds a file name from the constant's base name and finds the first row
 * whose age range holds the age. It then reads seven pairs for the chosen sex.
 */
package data;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StreamTokenizer;
import java.util.EnumMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import ui.ExceptionDialog;

import util.MeanVariance;

public enum Norms {
	RESPONSE("resp"), //$NON-NLS-1$
	VARIANCE("var"), //$NON-NLS-1$
	COMMISSION("comm"), //$NON-NLS-1$
	OMISSION("omis"), //$NON-NLS-1$
	DPRIME("dprime"); //$NON-NLS-1$
	
	private final String basename;
	
	Norms (String basename) {
		this.basename = basename;
	}
	
	private static MeanVariance nextNorm(StreamTokenizer tok) throws IOException {
		tok.nextToken();
		final double mean = tok.nval;
		tok.nextToken();
		final double stddev = tok.nval;
		return new MeanVariance(-1L, mean, stddev);
	}
	
	/**
	 * Consumes two numbers as a range whose lower bound is inclusive and upper bound exclusive, so
	 * age 10 matches 10 to 14 but not 6 to 10.
	 */
	private static boolean ageInRange(double age, StreamTokenizer tok) throws IOException {
		tok.nextToken();
		final double lo = tok.nval;
		tok.nextToken();
		final double hi = tok.nval;
		if (age >= lo && age < hi)
			return true;

		return false;
	}
	
	/**
	 * Only formats 1 and 6 have norms; any other format yields null.
	 */
	private static MeanVariance[] getNorms(Norms type, boolean visual, int format, double age, boolean male) throws IOException {
		if (!(format == 1 || format == 6))
			return null;
		
		// A visual test for RESPONSE reads "vresp.nrm", an auditory one "aresp.nrm".
		String normFileName = (visual ? "v" : "a") + type.basename + ".nrm"; //$NON-NLS-1$ //$NON-NLS-2$
		InputStream instream;
		try {
			// A missing resource or a failed open shows an error dialog and yields null for this
			// measure instead of throwing.
			instream = ClassLoader.getSystemResource(normFileName).openStream();
		} catch (Exception e) {
			new ExceptionDialog(e, "Error reading norm file '" + normFileName + "'.");
			return null;
		}
		Reader in = new BufferedReader(new InputStreamReader(instream, "US-ASCII")); //$NON-NLS-1$
		StreamTokenizer tok = new StreamTokenizer(in);
		tok.commentChar('#');
		
		tok.nextToken();
		// Skip the rest of each row whose age range doesn't match
		while (!ageInRange(age, tok)) {
			for (int i = 0; i < 28; i++)
				tok.nextToken();
			// Reaching the end of the data without a matching row yields null for this measure.
			if (tok.ttype == StreamTokenizer.TT_EOF) {
				in.close();
				return null;
			}
		}
		
		// Female values follow the male pair
		if (!male) {
			tok.nextToken();
			tok.nextToken();
		}
		
		List<MeanVariance> ret = new LinkedList<MeanVariance>();
		
		ret.add(nextNorm(tok));
		// Each later pair lies two numbers past the last one read. Counting the values after the
		// age range, a male row takes values 1-2, 5-6, 9-10 and so on, and a female row takes 3-4,
		// 7-8.
		for (int i = 1; i < 7; i++) {
			tok.nextToken();
			tok.nextToken();
			ret.add(nextNorm(tok));
		}
		in.close();
		
		if (format == 6) {
			// Removes indices 2 to 5, keeping only the first, second and seventh pairs.
			ret.subList(2, 6).clear();
		}
		
		return ret.toArray(new MeanVariance[ret.size()]);
	}
	
	public static Map<Norms, MeanVariance[]> getNorms(boolean visual, int format, double age, boolean male) throws IOException {
		Map<Norms, MeanVariance[]> norms = new EnumMap<Norms, MeanVariance[]>(Norms.class);
		for (Norms type : Norms.values())
			norms.put(type, getNorms(type, visual, format, age, male));
		return norms;
	}
}
