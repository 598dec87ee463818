package ms.diffexp;

import java.util.Vector;
import java.util.function.Function;

import org.apache.commons.math3.distribution.NormalDistribution;

import empiRe.Measurement;

/**
 * Sum of z-scores for one tested feature: zsum and the variance sdsum it has under no change,
 * and the fold changes behind it, each with its conversion to a z-score.
 */
public class ZscoreInfo {
	static final NormalDistribution N01 = new NormalDistribution(0, 1);

	public double zsum = 0, sdsum = 0, fdr = 1;
	/** mean of the added fold changes */
	public double rough_fc = 0;
	/** the feature tested, where there is one */
	public Measurement mes;
	Vector<Double> fcs = new Vector<>();
	Vector<Function<Double, Double>> converters = new Vector<>();
	Double fc = null;

	/** a fold change whose noise is normal with this SD */
	public void addFC(double fc, double sd) {
		// The z-score is fc/sd, so fc 0.6 with sd 0.3 gives 2.
		addFC(fc, (d) -> d / sd);
	}

	public void addFC(double fc, Function<Double, Double> tozscore) {
		fcs.add(fc);
		converters.add(tozscore);
		// Running mean: adding 2 and then 4 gives 2 and then 3.
		rough_fc += (fc - rough_fc) / fcs.size();
	}

	/** two-sided p-value of zsum against N(0, sdsum) */
	public double getPval() {
		// Without variance there is nothing to test, so p is 1 instead of a division by zero.
		if (sdsum <= 0) return 1;
		return Math.min(1, 2 * N01.cumulativeProbability(-Math.abs(zsum / Math.sqrt(sdsum))));
	}

	/**
	 * The shift that makes the z-scores of the shifted fold changes sum to 0, found by bisection;
	 * the mean fold change without any.
	 */
	public synchronized double getFC() {
		// Cached after the first call: fold changes added later do not change it.
		if (fc != null) return fc;
		if (fcs.size() == 0) return fc = rough_fc;
		double lo = fcs.get(0), hi = lo;
		for (double d : fcs) { lo = Math.min(lo, d); hi = Math.max(hi, d); }
		// One unit of margin on each side keeps the root inside the bracket.
		lo -= 1; hi += 1;
		// 50 halvings shrink the bracket width (range + 2) by 2^-50.
		for (int it = 0; it < 50; it++) {
			double mid = 0.5 * (lo + hi), z = 0;
			for (int i = 0; i < fcs.size(); i++) z += converters.get(i).apply(fcs.get(i) - mid);
			// This assumes each converter rises with its argument: a positive sum means mid is
			// still too low.
			if (z > 0) lo = mid; else hi = mid;
		}
		return fc = 0.5 * (lo + hi);
	}
}
