package lmu.utils;

import java.util.HashMap;
import java.util.Map.Entry;
import java.util.Vector;

/**
 * Finds one factor per sample such that, for every sample pair, the weighted median log2 ratio of
 * the collected signal pairs becomes the pair's target (0 unless set) once both samples are
 * multiplied by their factors.
 */
public class FoldChangeOptimizer {
	int n;
	HashMap<UPair<Integer>, Vector<double[]>> pair2ratios = new HashMap<>();
	HashMap<UPair<Integer>, Double> targets = new HashMap<>();

	public FoldChangeOptimizer(int n) {
		this.n = n;
	}

	/** adds log2(sj/sk) with its weight to the pair j,k */
	public void addSignals(int j, int k, double sj, double sk, double weight) {
		MapBuilder.updateV(pair2ratios, UPair.createU(j, k), new double[] { NumUtils.logN(sj / sk, 2d), weight });
	}

	/** the log2 ratio j over k wanted after normalization */
	public void setTarget(int j, int k, double target) {
		targets.put(UPair.createU(j, k), target);
	}

	public Vector<Double> optimize() {
		RatioOptimizer ro = new RatioOptimizer(n);
		for (Entry<UPair<Integer>, Vector<double[]>> e : pair2ratios.entrySet()) {
			Vector<double[]> v = NumUtils.sort(e.getValue(), (d) -> d[0], false);
			double total = NumUtils.sum(v, (d) -> d[1]), cum = 0, median = v.get(0)[0];
			for (double[] d : v) {
				median = d[0];
				// The weighted median is the first ratio, in sorted order, at which the summed
				// weight reaches half the total. For example, weights 1, 1, 2 give a total of 4,
				// and the second ratio is taken because 1+1 >= 2.
				if ((cum += d[1]) >= 0.5 * total) break;
			}
			// A pair without a set target is pushed to a log2 ratio of 0, which means equal
			// signals.
			double target = targets.getOrDefault(e.getKey(), 0d);
			// factor_j/factor_k must turn the median ratio into the target
			ro.addPoint(e.getKey().getFirst(), e.getKey().getSecond(), target - median, total);
		}
		return ro.optimize(1000);
	}
}
