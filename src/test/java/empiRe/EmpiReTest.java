package empiRe;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashMap;
import java.util.Random;
import java.util.Vector;

import org.junit.jupiter.api.Test;

import lmu.utils.ObjectGetter;
import ms.diffexp.ZscoreInfo;

class EmpiReTest {

	/** 300 features of 3 peptides, 3+3 replicates, log2 noise 0.2; feature "up" is 2x higher in condition 2 */
	static HashMap<Measurement, Vector<Measurement>> data(double shiftRep2, double shiftCond2) {
		// A fixed seed keeps the counts in the assertions the same on every run.
		Random r = new Random(3);
		HashMap<Measurement, Vector<Measurement>> rv = new HashMap<>();
		for (int f = 0; f < 300; f++) {
			String id = f == 0 ? "up" : "f" + f;
			Vector<Measurement> peps = new Vector<>();
			for (int p = 0; p < 3; p++) {
				// Bases lie between 12 and 22 in log2. fc 1 in log2 makes "up" twice as high.
				double base = 12 + 10 * r.nextDouble(), fc = f == 0 ? 1 : 0;
				Vector<Double> c1 = new Vector<>(), c2 = new Vector<>();
				for (int i = 0; i < 3; i++) {
					// In log2, so shiftRep2 = 2 makes replicate 2 of condition 1 four times
					// higher.
					c1.add(Math.pow(2, base + 0.2 * r.nextGaussian() + (i == 1 ? shiftRep2 : 0)));
					c2.add(Math.pow(2, base + fc + shiftCond2 + 0.2 * r.nextGaussian()));
				}
				peps.add(new Measurement(id + "_" + p, c1, c2));
			}
			// The feature key carries no values. Only its id is used, to find the results.
			rv.put(new Measurement(id, null, null), peps);
		}
		return rv;
	}

	static EmpiRe run(HashMap<Measurement, Vector<Measurement>> d, boolean normalize) {
		EmpiReConfig ec = new EmpiReConfig(1, normalize);
		ec.calc_contexts = false;
		return new EmpiRe(d, ec);
	}

	static ZscoreInfo get(EmpiRe e, String id) {
		for (ZscoreInfo z : e.differentialResults) if (z.mes.getId().equals(id)) return z;
		return null;
	}

	/** share of unchanged features with FDR below 0.05 */
	static double falseHits(EmpiRe e) {
		int n = 0;
		for (ZscoreInfo z : e.differentialResults) if (!z.mes.getId().equals("up") && z.fdr < 0.05) n++;
		// The denominator counts the 299 unchanged features, so "up" must be among the results.
		return n / (double) (e.differentialResults.size() - 1);
	}

	@Test
	void changedFeatureGetsSmallPvalueUnchangedNot() {
		EmpiRe e = run(data(0, 0), false);
		assertEquals(300, e.differentialResults.size());
		ZscoreInfo up = get(e, "up");
		assertTrue(up.getPval() < 1e-8, "" + up.getPval());
		assertTrue(up.fdr < 1e-6);
		assertEquals(1, up.getFC(), 0.15);
		assertEquals(0, falseHits(e));
		int p05 = 0;
		for (ZscoreInfo z : e.differentialResults) if (z.getPval() < 0.05) p05++;
		// about 5% of the unchanged ones by chance
		assertTrue(p05 > 3 && p05 < 35, "" + p05);
	}

	@Test
	void normalizationRemovesReplicateAndConditionShifts() {
		// replicate 2 of condition 1 4x higher, all of condition 2 2x higher
		// unnormalized, the condition shift makes all features differ and the replicate shift
		// widens the background so that the true change is missed
		assertTrue(falseHits(run(data(0, 1), false)) > 0.9);
		// The replicate shift alone is enough to miss "up".
		assertTrue(get(run(data(2, 0), false), "up").fdr > 0.05);

		EmpiRe e = run(data(2, 1), true);
		Vector<Double> rep2 = new Vector<>(), cond = new Vector<>();
		for (Measurement m : e.getAllMeasurements()) {
			// log2 of replicate 2 over replicate 1 of condition 1: the raw shift is 2 here.
			rep2.add(Math.log(m.getData().getFirst().get(1) / m.getData().getFirst().get(0)) / Math.log(2));
			cond.add(m.getMeasurableFoldChange());
		}
		assertEquals(0, median(rep2), 0.1);
		assertEquals(0, median(cond), 0.1);
		assertEquals(0, falseHits(e));
		ZscoreInfo up = get(e, "up");
		assertTrue(up.fdr < 1e-6);
		assertEquals(1, up.getFC(), 0.15);
	}

	/** DESeq factors scale each replicate by the inverse of its median ratio to the row geometric mean */
	@Test
	void deseqNormalizationScalesHighReplicatesDown() {
		Vector<Measurement> mes = new Vector<>();
		for (int i = 1; i <= 5; i++)
			mes.add(new Measurement("m" + i, ObjectGetter.toVector(10.0 * i, 40.0 * i), ObjectGetter.toVector(20.0 * i, 20.0 * i)));
		Measurement.normalize(mes, Measurement.NormalizationType.DESEQ);
		for (Measurement m : mes) {
			assertEquals(m.getData().getFirst().get(0), m.getData().getFirst().get(1), 1e-9);
			assertEquals(m.getData().getFirst().get(0), m.getData().getSecond().get(0), 1e-9);
		}
	}

	static double median(Vector<Double> v) {
		Vector<Double> s = new Vector<>(v);
		java.util.Collections.sort(s);
		// For even sizes this takes the upper of the two middle values.
		return s.get(s.size() / 2);
	}

	/** fold changes are turned into z-scores by their rank in the background, on beyond its ends */
	@Test
	void zscoreFollowsEmpiricalDistribution() {
		Random r = new Random(5);
		Vector<Double> fcs = new Vector<>();
		// With SD 0.5, z is fc/0.5: 0.5 gives 1 and -1 gives -2.
		for (int i = 0; i < 20000; i++) fcs.add(0.5 * r.nextGaussian());
		IntFcInfos bg = new IntFcInfos(fcs);
		assertEquals(0.5, bg.getSD(), 0.01);
		assertEquals(0, bg.getConvertedZscore(0), 0.05);
		assertEquals(1, bg.getConvertedZscore(0.5), 0.05);
		assertEquals(-2, bg.getConvertedZscore(-1), 0.1);
		double far = bg.getConvertedZscore(5), farther = bg.getConvertedZscore(6);
		// Past the largest sample, z keeps growing and stays finite.
		assertTrue(Double.isFinite(farther) && farther > far && far > bg.getConvertedZscore(2));
		// the difference of two backgrounds adds their variances
		IntFcInfos d = IntFcInfos.getDiffInfo(bg, bg);
		// sqrt(0.25 + 0.25) ≈ 0.707.
		assertEquals(0.5 * Math.sqrt(2), d.getSD(), 0.01);
	}
}
