package empiRe.test;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Vector;

import org.junit.jupiter.api.Test;

import empiRe.DoubleDiffSparseDistribution;
import empiRe.IntFcInfos;
import empiRe.Measurement;
import empiRe.MeasurementBackGroundDistribution;
import lmu.utils.ObjectGetter;
import lmu.utils.Pair;
import lmu.utils.UPair;

/** OverlapTest's steps on 300 instead of 10,000 measurement pairs (its main always takes 10,000 and opens a window) */
class OverlapTestTest {

	static Vector<UPair<Double>> compare(IntFcInfos bg1, double fc1, IntFcInfos bg2, double fc2) {
		// Each side is a single (background, fold change) pair.
		return new DoubleDiffSparseDistribution(new IntFcInfos(ObjectGetter.toVector(Pair.create(bg1, fc1))), new IntFcInfos(ObjectGetter.toVector(Pair.create(bg2, fc2)))).jointOverlapInfos;
	}

	static double fc(Measurement m) {
		// log2 of replicate 2 over replicate 1 of condition 1: a replicate fold change with no
		// true change.
		return Math.log(m.getData().getFirst().get(1) / m.getData().getFirst().get(0)) / Math.log(2);
	}

	@Test
	void unchangedPairsGiveUniformPvaluesShiftedOnesSmall() {
		double sd1 = 0.3, sd2 = 0.6;
		Vector<Measurement> m1 = ObjectGetter.mapIndex(300, i -> DoubleDiffEmpireTest.sampleMeasurement(i, 1000.0, sd1, 3, 3));
		Vector<Measurement> m2 = ObjectGetter.mapIndex(300, i -> DoubleDiffEmpireTest.sampleMeasurement(i, 1000.0, sd2, 3, 3));
		// Both backgrounds are built at signal 1000 in both conditions, from the same 300
		// measurements that are tested.
		IntFcInfos bg1 = new MeasurementBackGroundDistribution(UPair.createU(1000.0, 1000.0), m1).combined_fcinfo;
		IntFcInfos bg2 = new MeasurementBackGroundDistribution(UPair.createU(1000.0, 1000.0), m2).combined_fcinfo;
		int n = DoubleDiffSparseDistribution.PERCENT_DISTRIBUTION_COVERED_TESTS.length;
		int[] below = new int[n];
		for (int i = 0; i < 300; i++) {
			// a single replicate pair's fold change varies as the background does
			Vector<UPair<Double>> ov = compare(bg1, fc(m1.get(i)), bg2, fc(m2.get(i)));
			assertEquals(n, ov.size());
			for (int k = 0; k < n; k++) {
				// Each entry is an overlap and a p-value, both within [0, 1]. The counts use the
				// p-value.
				assertTrue(ov.get(k).getFirst() >= 0 && ov.get(k).getFirst() <= 1 && ov.get(k).getSecond() >= 0 && ov.get(k).getSecond() <= 1);
				if (ov.get(k).getSecond() < 0.1) below[k]++;
			}
		}
		// the whole distributions (last entry): about 10% below 0.1; narrower central parts give smaller p-values
		assertEquals(30, below[n - 1], 18);
		// Index 0 is the narrowest central part.
		assertTrue(below[0] >= below[n - 1]);

		// same fold change: full overlap on the same background, p 1; 3 log2 units apart: no overlap, tiny p
		assertEquals(1, compare(bg1, 0.5, bg1, 0.5).get(n - 1).getFirst(), 1e-9);
		Vector<UPair<Double>> same = compare(bg1, 0.5, bg2, 0.5);
		// Different widths lower the overlap but keep p close to 1.
		assertTrue(same.get(n - 1).getFirst() < 0.9);
		assertEquals(1, same.get(n - 1).getSecond(), 0.02);
		Vector<UPair<Double>> apart = compare(bg1, -1.5, bg2, 1.5);
		// Entry n-2 is checked because at 3 log2 units apart that part no longer overlaps at all.
		assertEquals(0, apart.get(n - 2).getFirst(), 1e-9);
		assertTrue(apart.get(n - 1).getSecond() < 1e-3);
	}
}
