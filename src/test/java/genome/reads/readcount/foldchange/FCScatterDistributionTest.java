package genome.reads.readcount.foldchange;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Vector;

import org.junit.jupiter.api.Test;

import lmu.utils.ObjectGetter;

class FCScatterDistributionTest
{
	static Vector<Vector<Double>> counts(Double[] c1, Double[] c2)
	{
		return ObjectGetter.toVector(ObjectGetter.toVector(c1), ObjectGetter.toVector(c2));
	}

	@Test
	void sampleTakesTheNearestLevelOutsideTheRecordedOnes()
	{
		FCScatterDistribution d = new FCScatterDistribution();
		// levels about 4 and about 50, with different spreads of the pairwise fold changes
		d.addSample(counts(new Double[] { 1., 3., 3., 5., 7. }, new Double[] { 2., 4., 2., 4., 6. }));
		d.addSample(counts(new Double[] { 50., 52., 48. }, new Double[] { 20., 90., 45. }));
		double low = d.stats.get(0).sds.get(0), high = d.stats.get(3).sds.get(0);
		assertNotEquals(low, high, 1e-6);
		// no level lies within 10% of 100 or of 1: the nearest one gives the SD
		assertEquals(high, d.sample(counts(new Double[] { 100., 100. }, new Double[] { 100., 100. }), 0.1, 0).getSecond().get(3), 1e-9);
		assertEquals(low, d.sample(counts(new Double[] { 1., 1. }, new Double[] { 1., 1. }), 0.1, 0).getSecond().get(3), 1e-9);
		// within the window the recorded level is used
		assertEquals(high, d.sample(counts(new Double[] { 50., 52. }, new Double[] { 50., 50. }), 0.1, 0).getSecond().get(3), 1e-9);
	}
}
