package empiRe;

import java.util.Vector;

import lmu.utils.UPair;

/**
 * Compares two fold change distributions through the distribution of their difference. For each
 * share of the distributions covered (their central part), jointOverlapInfos holds the overlap of
 * the two covered intervals (length of the intersection over that of the union) and the two-sided
 * p-value of a difference of 0.
 */
public class DoubleDiffSparseDistribution {
	/**
	 * Ascending shares; 1.0 compares the whole distributions.
	 */
	public static final double[] PERCENT_DISTRIBUTION_COVERED_TESTS = { 0.5, 0.68, 0.8, 0.9, 0.95, 0.99, 1.0 };

	public Vector<UPair<Double>> jointOverlapInfos = new Vector<>();

	public DoubleDiffSparseDistribution(IntFcInfos a, IntFcInfos b) {
		for (double q : PERCENT_DISTRIBUTION_COVERED_TESTS) {
			IntFcInfos ca = a.getCentral(q), cb = b.getCentral(q);
			// Negative for disjoint intervals. Adding RES counts both bounds on the RES grid, and
			// max(0, …) clamps disjoint intervals to overlap 0.
			double inter = Math.min(ca.getHigh(), cb.getHigh()) - Math.max(ca.getLow(), cb.getLow());
			double union = Math.max(ca.getHigh(), cb.getHigh()) - Math.min(ca.getLow(), cb.getLow()) + IntFcInfos.RES;
			double f0 = IntFcInfos.getDiffInfo(ca, cb).getMidCumulative(0);
			// Two-sided p-value of 0 under the difference distribution, capped at 1.
			jointOverlapInfos.add(UPair.createU(Math.max(0, inter + IntFcInfos.RES) / union, Math.min(1, 2 * Math.min(f0, 1 - f0))));
		}
	}
}
