package empiRe;

import java.util.Arrays;
import java.util.Collection;
import java.util.Vector;

import org.apache.commons.math3.distribution.NormalDistribution;

import lmu.utils.FRuntimeException;
import lmu.utils.Pair;

/**
 * A distribution of log2 fold changes on integer bins of width RES: bin k holds the fold changes
 * closest to k*RES.
 */
public class IntFcInfos {
	/**
	 * Bin width in log2 units: a fold change of 0.123 lies in bin 12, as 12.3 rounds to 12.
	 */
	static final double RES = 0.01;
	/**
	 * Keeps z() away from probabilities 0 and 1, whose normal quantiles are infinite.
	 */
	static final double EPS = 1e-15;
	static final NormalDistribution N01 = new NormalDistribution(0, 1);

	/** bin of p[0] */
	int min;
	/** probability per bin and cumulated up to and including the bin */
	double[] p, cum;
	double mean, sd;

	/** the empirical distribution of the given fold changes */
	public IntFcInfos(Collection<Double> fcs) {
		if (fcs.size() == 0) throw new FRuntimeException("no fold changes for a distribution");
		int lo = Integer.MAX_VALUE, hi = Integer.MIN_VALUE;
		for (double d : fcs) { lo = Math.min(lo, bin(d)); hi = Math.max(hi, bin(d)); }
		double[] w = new double[hi - lo + 1];
		for (double d : fcs) w[bin(d) - lo]++;
		init(lo, w);
	}

	/**
	 * The distribution of the mean of the given distributions, each shifted by its value. A single
	 * one is just shifted.
	 */
	public IntFcInfos(Vector<Pair<IntFcInfos, Double>> parts) {
		IntFcInfos acc = parts.get(0).getFirst().shifted(parts.get(0).getSecond());
		for (int k = 1; k < parts.size(); k++)
			acc = combine(acc, parts.get(k).getFirst().shifted(parts.get(k).getSecond()), k / (k + 1d), 1d / (k + 1));
		init(acc.min, acc.p);
	}

	IntFcInfos(int min, double[] w) {
		init(min, w);
	}

	static int bin(double fc) {
		return (int) Math.round(fc / RES);
	}

	/** drops empty end bins, normalizes, cumulates */
	void init(int lo, double[] w) {
		double total = 0;
		for (double d : w) total += d;
		// End bins holding at most 1e-14 of the total mass count as empty. The a < b tests always
		// keep at least one bin.
		int a = 0, b = w.length - 1;
		while (a < b && w[a] <= 1e-14 * total) a++;
		while (b > a && w[b] <= 1e-14 * total) b--;
		min = lo + a;
		p = new double[b - a + 1];
		cum = new double[p.length];
		double c = 0, s = 0, s2 = 0;
		for (int i = 0; i < p.length; i++) {
			p[i] = w[a + i] / total;
			cum[i] = (c += p[i]);
			double x = (min + i) * RES;
			s += p[i] * x;
			s2 += p[i] * x * x;
		}
		mean = s;
		// The max(0, ..) absorbs a slightly negative variance from rounding.
		sd = Math.sqrt(Math.max(0, s2 - s * s));
	}

	IntFcInfos shifted(double shift) {
		// The shift is rounded to whole bins, so a shift of 0.004 moves nothing.
		return new IntFcInfos(min + bin(shift), p);
	}

	/** distribution of wa*A + wb*B for independent A and B */
	static IntFcInfos combine(IntFcInfos a, IntFcInfos b, double wa, double wb) {
		int amax = a.min + a.p.length - 1, bmax = b.min + b.p.length - 1;
		// Bounds span the extremes of wa*A + wb*B plus one bin on each side, so every rounded sum
		// below indexes inside w.
		int lo = (int) Math.floor(Math.min(wa * a.min, wa * amax) + Math.min(wb * b.min, wb * bmax)) - 1;
		int hi = (int) Math.ceil(Math.max(wa * a.min, wa * amax) + Math.max(wb * b.min, wb * bmax)) + 1;
		double[] w = new double[hi - lo + 1];
		for (int i = 0; i < a.p.length; i++) {
			if (a.p[i] == 0) continue;
			for (int j = 0; j < b.p.length; j++)
				w[(int) Math.round(wa * (a.min + i) + wb * (b.min + j)) - lo] += a.p[i] * b.p[j];
		}
		return new IntFcInfos(lo, w);
	}

	/** the distribution of A - B for independent A and B */
	public static IntFcInfos getDiffInfo(IntFcInfos a, IntFcInfos b) {
		return combine(a, b, 1, -1);
	}

	/** P(X < fc) + P(X = fc)/2 */
	double getMidCumulative(double fc) {
		int k = bin(fc) - min;
		if (k < 0) return 0;
		if (k >= p.length) return 1;
		// Half of the own bin counts, so a fold change on the only bin gets 0.5.
		return cum[k] - 0.5 * p[k];
	}

	/**
	 * The standard normal quantile of fc's cumulative probability. Beyond the outermost bins it
	 * goes on linearly with slope 1/SD, so it stays finite and increasing.
	 */
	public double getConvertedZscore(double fc) {
		int k = bin(fc) - min;
		// A zero SD (a single bin) falls back to RES so the slope stays finite.
		double s = sd > 0 ? sd : RES;
		if (k < 0) return z(0.5 * p[0]) + (fc - min * RES) / s;
		if (k >= p.length) return z(1 - 0.5 * p[p.length - 1]) + (fc - (min + p.length - 1) * RES) / s;
		return z(cum[k] - 0.5 * p[k]);
	}

	static double z(double f) {
		return N01.inverseCumulativeProbability(Math.max(EPS, Math.min(1 - EPS, f)));
	}

	public double getSD() {
		return sd;
	}

	/** the bins that hold the central share q of the mass */
	IntFcInfos getCentral(double q) {
		double out = 0.5 * (1 - q);
		// Drops end bins whose cumulative mass stays within (1-q)/2 on each side; q = 0.9 trims up
		// to 5% per side.
		int a = 0, b = p.length - 1;
		while (a < b && cum[a] <= out) a++;
		while (b > a && cum[b - 1] >= 1 - out) b--;
		// init renormalizes the kept bins to sum to 1.
		return new IntFcInfos(min + a, Arrays.copyOfRange(p, a, b + 1));
	}

	double getLow() {
		return min * RES;
	}

	double getHigh() {
		return (min + p.length - 1) * RES;
	}
}
