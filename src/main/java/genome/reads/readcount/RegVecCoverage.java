/*
 * Turns weighted RegionVectors into per-position coverage over start..end using a difference
 * array. Each region adds its weight where it begins and subtracts it where it ends, and summarize
 * then takes running sums. The three getCoverage variants differ only in how vectors and weights
 * are supplied.
 */
package genome.reads.readcount;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import lmu.utils.Pair;
import lmu.utils.Region1D;
import lmu.utils.RegionVector;

public class RegVecCoverage {
	/**
	 * Prefix sum done in place, so [1,0,-1] becomes [1,1,0].
	 */
	public static int[] summarize(int[] cov) {
		if (cov == null) return null;
		for (int j = 1; j < cov.length; j++)
			cov[j] += cov[j - 1];
		return cov;
	}

	public static double[] summarize(double[] cov) {
		if (cov == null) return null;
		for (int j = 1; j < cov.length; j++)
			cov[j] += cov[j - 1];
		return cov;
	}

	public static int[] getCoverage(int start, int end, Map<RegionVector, Integer> regvecs, int[] data) {
		int L = end + 1 - start;
		final int OFFSET = start;
		int[] rv = (data != null) ? data : new int[L];
		for (Map.Entry<RegionVector, Integer> e : regvecs.entrySet())
			for (Region1D r : e.getKey().getRegions()) {
				// Regions are half-open. With start 100 and region 103-106 of weight 2, index 3
				// gets +2 and index 6 gets -2, which leaves 2 at positions 103 to 105. A region
				// beginning before start is clipped to index 0, and one reaching end or beyond
				// gets no subtraction, so it runs to the last index.
				if (r.getX2() > start && r.getX1() < end) rv[Math.max(start, r.getX1()) - OFFSET] += e.getValue();
				else continue;
				if (r.getX2() >= end) continue;
				rv[r.getX2() - OFFSET] -= e.getValue();
			}
		return summarize(rv);
	}

	public static int[] getCoverage(int start, int end, Vector<Pair<RegionVector, Integer>> regvecs, int[] data) {
		int L = end + 1 - start;
		final int OFFSET = start;
		int[] rv = (data != null) ? data : new int[L];
		for (Pair<RegionVector, Integer> e : regvecs)
			for (Region1D r : e.getFirst().getRegions()) {
				if (r.getX2() > start && r.getX1() < end) rv[Math.max(start, r.getX1()) - OFFSET] += e.getSecond();
				else continue;
				if (r.getX2() >= end) continue;
				rv[r.getX2() - OFFSET] -= e.getSecond();
			}
		return summarize(rv);
	}

	public static double[] getCoverage(int start, int end, HashMap<RegionVector, Double> regvecs, double[] data) {
		int L = end + 1 - start;
		final int OFFSET = start;
		double[] rv = (data != null) ? data : new double[L];
		for (Map.Entry<RegionVector, Double> e : regvecs.entrySet())
			for (Region1D r : e.getKey().getRegions()) {
				if (r.getX2() > start && r.getX1() < end) rv[Math.max(start, r.getX1()) - OFFSET] += e.getValue();
				else continue;
				if (r.getX2() >= end) continue;
				rv[r.getX2() - OFFSET] -= e.getValue();
			}
		return summarize(rv);
	}

}
