package lmu.utils;

import java.util.Vector;

/**
 * Fits one level per item from weighted log2 ratios between pairs of items: y minimises
 * sum w*(y_i - y_j - ratio)^2 over the points. The levels come back as 2^y scaled to sum 1, so
 * level_i/level_j follows the ratios.
 */
public class RatioOptimizer {
	int n;
	Vector<int[]> pairs = new Vector<>();
	Vector<double[]> points = new Vector<>();

	public RatioOptimizer(int n) {
		this.n = n;
	}

	/** log2ratio is the wanted log2(level_i/level_j) */
	public void addPoint(int i, int j, double log2ratio, double weight) {
		pairs.add(new int[] { i, j });
		points.add(new double[] { log2ratio, weight });
	}

	/**
	 * Gauss-Seidel sweeps over the normal equations, at most maxiter of them. Items without points
	 * keep level 2^0 before scaling. Null when there is no item.
	 */
	public Vector<Double> optimize(int maxiter) {
		if (n <= 0) return null;
		double[] y = new double[n];
		Vector<Vector<Integer>> item2points = new Vector<>();
		for (int i = 0; i < n; i++) item2points.add(new Vector<>());
		for (int p = 0; p < pairs.size(); p++) {
			item2points.get(pairs.get(p)[0]).add(p);
			item2points.get(pairs.get(p)[1]).add(p);
		}
		for (int it = 0; it < maxiter; it++) {
			double change = 0;
			for (int k = 0; k < n; k++) {
				double wsum = 0, tsum = 0;
				for (int p : item2points.get(k)) {
					int[] ij = pairs.get(p);
					double r = points.get(p)[0], w = points.get(p)[1];
					// A point relating an item to itself would read y_k = y_k + r and is ignored.
					if (ij[0] == ij[1]) continue;
					wsum += w;
					// Given the other levels, the best y_k is the weighted mean of y_j + r (k as
					// i) and y_i - r (k as j).
					tsum += w * (ij[0] == k ? y[ij[1]] + r : y[ij[0]] - r);
				}
				// Items with no usable weight keep their current level.
				if (wsum <= 0) continue;
				change = Math.max(change, Math.abs(tsum / wsum - y[k]));
				y[k] = tsum / wsum;
			}
			if (change < 1e-10) break;
		}
		double sum = 0;
		// The ys are fixed only up to a common shift, which this scaling removes: y = {0,1} gives
		// 1/3 and 2/3.
		for (int k = 0; k < n; k++) sum += Math.pow(2, y[k]);
		Vector<Double> rv = new Vector<>();
		for (int k = 0; k < n; k++) rv.add(Math.pow(2, y[k]) / sum);
		return rv;
	}
}
