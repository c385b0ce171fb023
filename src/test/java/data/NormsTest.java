package data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Map;

import org.junit.Test;

import util.MeanVariance;

public class NormsTest {
	@Test
	public void byAgeSexAndFormat() throws Exception {
		// adult row: seven blocks Q1..Q4, H1, H2, T; female values follow the male ones
		Map<Norms, MeanVariance[]> male = Norms.getNorms(true, 1, 30, true);
		MeanVariance[] resp = male.get(Norms.RESPONSE);
		assertEquals(7, resp.length);
		// Delta 0: the norms are fixed table values, so they must match exactly.
		assertEquals(390, resp[0].getMean(), 0);
		assertEquals(80, resp[0].getStddev(), 0);
		assertEquals(380, resp[6].getMean(), 0);
		assertEquals(395, Norms.getNorms(true, 1, 30, false).get(Norms.RESPONSE)[6].getMean(), 0);
		assertEquals(440, Norms.getNorms(false, 1, 30, true).get(Norms.RESPONSE)[6].getMean(), 0);
		assertEquals(4.5, male.get(Norms.DPRIME)[6].getMean(), 0);

		// format 6, age under 5.5: H1, H2 and T from the first, second and last block of the row
		MeanVariance[] young = Norms.getNorms(true, 6, 5.49, false).get(Norms.RESPONSE);
		// The young format 6 row gives only the three blocks H1, H2 and T.
		assertEquals(3, young.length);
		assertEquals(660, young[0].getMean(), 0);
		assertEquals(575, young[1].getMean(), 0);
		assertEquals(615, young[2].getMean(), 0);
		// the upper bound of a row is exclusive
		assertEquals(410, Norms.getNorms(true, 1, 5.5, false).get(Norms.RESPONSE)[4].getMean(), 0);

		// Format 0 has no omission norms, so the map holds no entry.
		assertNull(Norms.getNorms(true, 0, 30, true).get(Norms.OMISSION));
	}
}
