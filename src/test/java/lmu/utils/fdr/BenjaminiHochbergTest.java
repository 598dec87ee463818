package lmu.utils.fdr;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Vector;

import org.junit.jupiter.api.Test;

import lmu.utils.ObjectGetter;
import testutil.Job;

/**
 * Benjamini-Hochberg cutoffs and adjusted p-values.
 */
class BenjaminiHochbergTest {
	@Test
	void jobPrintsCutoffForFdr() throws Exception {
		Job j = Job.run(BenjaminiHochberg.class, "-i", "src/test/resources/plots/pvalues.txt", "-fdr", "0.05", "-cutoff", "0.05");
		assertEquals(0, j.exit, j.toString());
		// rank 2 (p 0.008 <= 0.05*2/10) is the largest rank that passes
		assertTrue(j.out.contains("corr: 0.0100000 passed: 2"), j.out);
	}

	@Test
	void adjustedValuesKeepInputOrderAndShareTies() {
		Vector<Double> adj = BenjaminiHochberg.getAdjustedPvalues(ObjectGetter.toVector(0.04, 0.01, 0.04, 0.5, Double.NaN));
		// m=5, sorted 0.01 0.04 0.04 0.5 NaN(=1): m*p/r = 0.05 0.1 0.0667 0.625 1, minimum from the top
		double[] exp = { 5 * 0.04 / 3, 0.05, 5 * 0.04 / 3, 0.625, 1 };
		for (int i = 0; i < exp.length; i++)
			assertEquals(exp[i], adj.get(i), 1e-9, "" + i);
		// more tests than values given: every value scaled by 10 instead of 2
		assertEquals(ObjectGetter.toVector(0.2, 0.2), BenjaminiHochberg.getAdjustedPvalues(10, ObjectGetter.toVector(0.02, 0.04).iterator()));
	}

	@Test
	void cutoffIgnoresValuesAtThreshold() {
		Vector<Double> p = ObjectGetter.toVector(0.001, 0.01, 0.02, 0.03);
		// all four pass 0.05*r/4 at rank 4
		assertEquals(0.05, BenjaminiHochberg.getCorrected(0.05, 0.5, 4, p), 1e-12);
		// with threshold 0.03 the last value is dropped before ranking: cutoff of rank 3
		assertEquals(0.0375, BenjaminiHochberg.getCorrected(0.05, 0.03, 4, p), 1e-12);
		// 0.2 > 0.05*1/4 and 0.3 > 0.05*2/4, so no rank passes and the cutoff is 0.
		assertEquals(0, BenjaminiHochberg.getCorrected(0.05, 0.5, 4, ObjectGetter.toVector(0.2, 0.3)));
	}
}
