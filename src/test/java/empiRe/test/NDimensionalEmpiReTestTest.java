package empiRe.test;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashMap;
import java.util.Vector;

import org.junit.jupiter.api.Test;

import empiRe.DoubleDiffResult;
import empiRe.Measurement;
import lmu.utils.ObjectGetter;
import lmu.utils.UPair;

/**
 * The -submes run on less data: its main takes no sizes (10,000 background measurements, 7x~20 SDs,
 * fold changes -3..3, hours), so its steps run here on 2,000 measurements and two SDs.
 */
class NDimensionalEmpiReTestTest {

	@Test
	void doubleDifferenceIsFoundBetweenPoolsOfOtherFoldChanges() {
		DoubleDiffEmpireTest t = new DoubleDiffEmpireTest(2000, 3, 3);
		HashMap<UPair<Integer>, Vector<Measurement>> prec = NDimensionalEmpiReTest.precalcDiffMeasurements(t, 10, ObjectGetter.toVector(3), -10, 10, "mprec");
		HashMap<UPair<Integer>, Vector<Measurement>> lprec = NDimensionalEmpiReTest.precalcDiffMeasurements(t, 10, ObjectGetter.toVector(7), -10, 10, "lprec");
		// One SD index times the 21 fold changes from -10 to 10. Each pool holds 10 measurements.
		assertEquals(21, prec.size());
		assertEquals(10, prec.get(UPair.createU(3, -10)).size());
		// each pool is changed by its fold change in tenths
		Vector<Measurement> up = prec.get(UPair.createU(3, 10));
		double mean = 0;
		for (Measurement m : up) mean += m.getMeasurableFoldChange() / up.size();
		// fc 10 in tenths is 1.0 in log2.
		assertEquals(1.0, mean, 0.25);

		// same fold change: no difference; 2.0 apart: a clear one, stronger with more sub-measurements
		int sig = 0;
		// Five comparisons (-10, -5, 0, 5, 10). sig ≤ 1 allows one hit by chance.
		for (int fc = -10; fc <= 10; fc += 5) {
			// 4 measurements are drawn from each pool. Both pools have the same fold change but
			// differ in SD index.
			DoubleDiffResult same = t.diffManager.getDoubleDiffResult(ObjectGetter.shuffleN(prec.get(UPair.createU(3, fc)), 4), ObjectGetter.shuffleN(lprec.get(UPair.createU(7, fc)), 4));
			if (same.pval < 0.05) sig++;
			assertEquals(0, same.meanFC, 0.8);
		}
		assertTrue(sig <= 1, "" + sig);
		// 1.0 - (-1.0) gives the expected 2.0 difference.
		DoubleDiffResult d1 = t.diffManager.getDoubleDiffResult(ObjectGetter.shuffleN(prec.get(UPair.createU(3, 10)), 1), ObjectGetter.shuffleN(lprec.get(UPair.createU(7, -10)), 1));
		DoubleDiffResult d7 = t.diffManager.getDoubleDiffResult(ObjectGetter.shuffleN(prec.get(UPair.createU(3, 10)), 7), ObjectGetter.shuffleN(lprec.get(UPair.createU(7, -10)), 7));
		assertEquals(2.0, d7.meanFC, 0.5);
		assertTrue(d7.pval < 1e-6, "" + d7.pval);
		// With more sub-measurements per side, the same difference gives a smaller p.
		assertTrue(d7.pval < d1.pval);
	}
}
