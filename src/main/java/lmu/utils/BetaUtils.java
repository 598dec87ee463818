package lmu.utils;

import org.apache.commons.math3.distribution.BetaDistribution;

/**
 * log2 fold changes of an unchanged signal: counts s and s give Beta(s, s), whose central
 * credibility interval (cred split on both tails) narrows as s grows
 */
public class BetaUtils {

	/** the log2 fold change at the upper bound of the interval of Beta(signal, signal) */
	public static double signal2UnchangedFc(double signal, double cred) {
		// With cred 0.05 this is the 0.975 quantile. q/(1-q) is the ratio of the two shares, so
		// its log2 is the fold change that still counts as unchanged.
		double q = new BetaDistribution(signal, signal).inverseCumulativeProbability(1 - cred / 2);
		return NumUtils.logN(q / (1 - q), 2);
	}

	/** the signal whose unchanged fold change (signal2UnchangedFc) is fc, by bisection on a log scale */
	public static double getUnchangedBetaSignalLevel(double cred, double fc) {
		double lo = 1e-3, hi = 1e9;
		for (int i = 0; i < 100; i++) {
			// The geometric mean halves the range on a log scale. 100 halvings narrow 1e-3..1e9
			// far below any useful precision.
			double mid = Math.sqrt(lo * hi);
			// The unchanged fold change falls as the signal grows, so a fold change above fc means
			// the signal has to be larger.
			if (signal2UnchangedFc(mid, cred) > fc)
				lo = mid;
			else
				hi = mid;
		}
		return Math.sqrt(lo * hi);
	}
}
