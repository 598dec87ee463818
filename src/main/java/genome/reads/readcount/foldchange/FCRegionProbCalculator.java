/*
 * Turns read count pairs into distributions over log2 fold changes and tests differences between
 * them. A count pair c1, c2 becomes the beta distribution B(c1+1, c2+1) over a fraction v, which
 * is read as log2(v/(1-v)). FCRegionProbCalculator gives credible intervals and region
 * probabilities on that scale. Static helpers bin these distributions on a step grid, subtract two
 * of them, pool replicate pairs and summarize the pool in DiffChangeInfo, whose tail mass beyond
 * zero becomes a p-value. main first sets shared static parameters such as BGND, then runs
 * simulations, plots, or an evaluation of simpler beta-overlap scores on record files that contain
 * decoys.
 */
package genome.reads.readcount.foldchange;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import lmu.utils.DataTable;
import lmu.utils.FRuntimeException;
import lmu.utils.FileUtils;
import lmu.utils.ImageUtils;
import lmu.utils.IteratorUtils;
import lmu.utils.MapBuilder;
import lmu.utils.NumUtils;
import lmu.utils.ObjectGetter;
import lmu.utils.OptionParser;
import lmu.utils.Pair;
import lmu.utils.PeakableIterator;
import lmu.utils.SimpleOptionParser;
import lmu.utils.ThreadUtils;
import lmu.utils.UPair;
import lmu.utils.VectorUtils;
import lmu.utils.fdr.BenjaminiHochberg;
import lmu.utils.fdr.RocInfo;
import lmu.utils.plotting.PlotCreator;
import lmu.utils.swing.PagedDataTable;
import lmu.utils.tuple.Tuple3;

import org.apache.commons.math3.distribution.BetaDistribution;
import org.apache.commons.math3.distribution.ChiSquaredDistribution;
import org.apache.commons.math3.distribution.NormalDistribution;

/**
 * Holds one count pair as Beta(alpha+1, beta+1) together with an expected log2 fold change.
 * Interval ends from getCredFC come back relative to that expectation, and region bounds passed to
 * getRegionProbability are shifted back by it, so both work on the same corrected scale.
 */
public class FCRegionProbCalculator {

	static double ND_AT = 0;

	double expected_fc; // expected log fold change

	/**
	 * Beta over the fraction v. Adding 1 to each parameter keeps zero counts usable, because
	 * BetaDistribution requires positive shape parameters.
	 */
	BetaDistribution bd;

	/**
	 * The expected fold change mapped into beta space by calcBetaDValue; plot draws it as the
	 * reference line.
	 */
	double exp_beta; // expected beta value
	double alpha, beta; // distribution parameters

	/**
	 * Replaced in main from the bgfactor option and kept as shared static state.
	 */
	static double BGFACTOR = 2.5;
	/**
	 * Background normal for log2 differences. main replaces it with the sd from the bgsd option
	 * before any record is processed, and the DiffChangeInfo constructor evaluates it for each
	 * bin.
	 */
	static NormalDistribution BGND = new NormalDistribution(0, 0.5);
	/**
	 * Magnitude that correct_inf substitutes for infinite log2 fold changes, so an interval that
	 * touches v = 0 or v = 1 ends at -100 or +100.
	 */
	static final double MAX_FC = 100;

	/**
	 * Stores the counts as alpha and beta and precomputes exp_beta. Example: exp_fc = 1 gives
	 * exp_beta = 2/3.
	 */
	public FCRegionProbCalculator(double exp_fc, double alpha, double beta) {
		this.alpha = alpha;
		this.beta = beta;

		bd = new BetaDistribution(alpha + 1, beta + 1);

		expected_fc = exp_fc;

		exp_beta = calcBetaDValue(exp_fc);

	}

	/**
	 * Builds five values from three nested credible intervals, running from outer to inner and
	 * back. getCredFC(0.01) uses beta quantiles 0.005 and 0.995, getCredFC(0.25) uses 0.125 and
	 * 0.875, and getCredFC(0.5) contributes only its lower end, the 0.25 quantile. The result is
	 * the 0.005, 0.125, 0.25, 0.875 and 0.995 quantiles on the log2 scale, each minus expected.
	 */
	public Vector<Double> getFCQuantiles(double expected) {
		// first is left, second is right
		UPair<Double> q1 = getCredFC(0.01, expected);
		UPair<Double> q2 = getCredFC(0.25, expected);
		UPair<Double> q3 = getCredFC(0.5, expected);
		return ObjectGetter.toVector(new Double[] { q1.getFirst(), q2.getFirst(), q3.getFirst(), q2.getSecond(),
				q1.getSecond() });
	}

	/**
	 * return the credibility interval (lower and higher) of the log2 fold
	 * change
	 * 
	 * @param cred
	 * @return
	 */
	public UPair<Double> getCredFC(double cred) {
		// cred is the total tail mass left outside the interval, split evenly between the two
		// tails, so cred 0.01 yields a 99% interval; no expected shift is subtracted here.
		return getCredFC(cred, 0.);
	}

	/**
	 * Clamps only infinities: -Infinity becomes -MAX_FC and +Infinity becomes MAX_FC, while finite
	 * values and NaN pass through unchanged.
	 */
	static public double correct_inf(double value) {
		if (!Double.isInfinite(value)) {
			return value;
		}
		return value > 0 ? MAX_FC : -MAX_FC;
	}

	public UPair<Double> getCredFC(double cred, double expected) {
		// Quantiles are taken in beta space and only then converted. This works because v ->
		// log2(v/(1-v)) is increasing, so the order of the two ends is kept.
		double lower = bd.inverseCumulativeProbability(cred / 2.);
		double upper = bd.inverseCumulativeProbability(1 - cred / 2.);

		// A lower quantile of 0 gives 1/0 - 1 = Infinity and a log2 fold change of -Infinity. An
		// upper quantile of 1 gives the log of 0 and then +Infinity. correct_inf turns both into
		// -100 or +100 before expected is subtracted.
		lower = correct_inf(-NumUtils.logN(1. / lower - 1., 2.0));
		upper = correct_inf(-NumUtils.logN(1. / upper - 1., 2.0));
		return UPair.createU(lower - expected, upper - expected);
	}

	@Override
	public String toString() {
		// (alpha+1)/(beta+1) equals v/(1-v) at the mean of the beta, v = (alpha+1)/(alpha+beta+2).
		// logv is therefore the log2 fold change at the distribution mean, and corr is its
		// distance from the expectation.
		double logv = NumUtils.logN((alpha + 1) / (beta + 1), 2);
		return String.format(" B(%2.2f, %2.2f) ~ %2.2f, exp: %2.2f corr: %2.2f", alpha, beta, logv, expected_fc,
				logv - expected_fc);
	}

	public double getFC(double value) {
		// Inverse of calcBetaDValue. v = 2/3 gives (1/3)/(2/3) = 0.5 and -log2(0.5) = 1; v = 0.5
		// gives 0.
		return -NumUtils.logN((1 - value) / value, 2.0);
	}

	/**
	 * Maps a log2 fold change to the fraction v = 2^fc/(1+2^fc): fc 0 gives 0.5, fc 1 gives 2/3
	 * and fc -1 gives 1/3. Infinite inputs are handled first, so the open ends of fuzzy classes
	 * map exactly to 0 and 1. Finite values above about 1024 overflow pow to Infinity and yield
	 * NaN.
	 */
	public static double calcBetaDValue(double log2fc) {
		if (Double.isInfinite(log2fc)) {
			return log2fc < 0 ? 0 : 1;
		}
		double val = Math.pow(2, log2fc);
		return val / (1 + val);
	}

	public double getRegionProbability(UPair<Double> r) {
		return getRegionProbability(r, false);
	}

	public double getRegionProbability(UPair<Double> r, boolean verbose) {
		return getRegionProbability(r.getFirst(), r.getSecond(), verbose);
	}

	/**
	 * Moves a region bound from the corrected scale back to the absolute scale by adding
	 * expected_fc; infinite bounds are returned as they are.
	 */
	public double shift(double d) {
		if (Double.isInfinite(d)) {
			return d;
		}
		return d + expected_fc;
	}

	public double getRegionProbability(FuzzyElement fe) {
		return getRegionProbability(fe.region);
	}

	public double getRegionProbability(double lower, double higher) {
		return getRegionProbability(lower, higher, false);
	}

	/**
	 * Returns the beta mass between the two shifted bounds using cumulativeProbability(beta1,
	 * beta2), which counts beta1 < X <= beta2. Example with alpha = beta = 0 (a uniform beta) and
	 * expected 0: region [0, 1] maps to [0.5, 2/3] and gives about 0.167. Adjacent regions that
	 * share a bound therefore add up without overlap.
	 */
	public double getRegionProbability(double lower, double higher, boolean verbose) {
		double shifted_lower = shift(lower);
		double shifted_higher = shift(higher);
		double beta1 = calcBetaDValue(shifted_lower);
		double beta2 = calcBetaDValue(shifted_higher);

		// A region given with lower above higher would make the library throw, because x0 > x1.
		// Instead the bounds are collapsed to a width of 1e-11 just below beta2, so the result is
		// close to zero.
		if (beta1 > beta2) {
			if (beta1 == 0) {
				beta2 = 1e-13;
			} else {
				beta1 = Math.max(0, beta2 - 1e-11);
			}
		}
		double res = bd.cumulativeProbability(beta1, beta2);
		if (verbose) {
			System.out.printf("\t\t%s::  %2.2f - %2.2f  will test: %2.5f %2.5f RES: %g\n", this, lower, higher, beta1,
					beta2, res);
		}
		return res;
	}

	/**
	 * Floor that correct substitutes for an infinite value.
	 */
	static double lowest_p = Math.pow(10, -50);
	static double correct(double value) { 
		if (!Double.isInfinite(value)) {
			return value;
		}
		return lowest_p;
	}

	/**
	 * Maps 1000 times P(0 < Z < k), truncated to an int, to the percentage 100k for a standard
	 * normal Z. For example, k = 1 gives 0.3413 and key 341. When several k share a key, the last
	 * and largest k wins.
	 */
	static HashMap<Integer, Integer> prob2percsd = new HashMap<Integer, Integer>();
	/**
	 * The same table with the untruncated probability and k itself; getPercSD runs its binary
	 * search on it.
	 */
	static Vector<UPair<Double>> prob2percsdv = new Vector<UPair<Double>>();

	static {
		double mean = 0.0;
		double sd = 1.0;
		double sd2 = 2.7*10;
		NormalDistribution nd = new NormalDistribution(mean, sd);
		NormalDistribution nd2 = new NormalDistribution(mean, sd2);

		// k runs from 0.01 to 3.99 standard deviations, so getPercSD never returns more than 3.99.
		for (int perc = 1; perc < 400; perc++) {
			double p1 = nd.cumulativeProbability(mean, perc * 0.01 * sd);
			int prob = (int) (1000 * p1);
			prob2percsd.put(prob, perc);
			prob2percsdv.add(UPair.createU(p1, perc / 100.));
			
			double p2 = nd2.cumulativeProbability(0, perc * 0.01 * sd2);
		}
		// getPercSD searches on the first component, so the vector has to be ordered by that
		// probability before any lookup.
		NumUtils.sort(prob2percsdv, _p -> _p.getFirst(), false);
	}

	

	/**
	 * When set, ctransform returns p-values unchanged instead of raising them to the power 1.56.
	 */
	public static boolean NOCTRANSFORM;
	/**
	 * Cumulative levels at which the DiffChangeInfo constructor records a bin's lower edge into
	 * quantiles.
	 */
	public static Vector<Double> QLIST = ObjectGetter.toVector(new Double[] {0.05,0.25,0.5,0.75,0.95});
	/**
	 * Cumulative levels of a normal at the mean and at plus or minus one standard deviation;
	 * DiffChangeInfo records the matching bins in a local list.
	 */
	static Vector<Double> SDLIST = ObjectGetter.toVector(new Double[] {0.16,0.5,0.84});
	// if this is true all samples are compared in a one to one fashion
	public static boolean LINEAR_MANY;
	/**
	 * With LINEAR_MANY set, getToCheck sorts both replicate lists by count before pairing them by
	 * position, and the second list is sorted with this flag as its direction argument.
	 * calcDiffChangesToBg passes the flag on to getToCheck.
	 */
	public static boolean REVERSE_LINEAR;

	/**
	 * Lock guarding the ntests progress counter, so increments from several threads are not lost.
	 */
	static Object obj = new Object();
	static int ntests = 0;
	/**
	 * Switches calcDiffChanges to a sampling estimate; the smaller directional mass from sampling
	 * replaces the tail p-value of the pooled distribution.
	 */
	static boolean USE_SAMPLING = false;
	// beta d-values in [0, 1) used as x axis for plotting
	static Vector<Double> x = ObjectGetter.mapIndex(1000, _i -> _i / 1000.);
	/**
	 * Inverts the table: a binary search finds where prob falls among the table's probabilities.
	 * On an exact hit it uses that entry; otherwise it takes the index after the returned
	 * position, clamped into the table, and returns that entry's k. getPercSD(0.495) comes out
	 * near 2.58, since P(0 < Z < 2.58) is about 0.4951.
	 */
	static double getPercSD(double prob) {
		Pair<Boolean, Integer> hit = VectorUtils.binarySearch(prob2percsdv, prob,
				(VectorUtils.Comparator2<UPair<Double>, Double>) (_p, _d) -> Double.compare(_p.getFirst(), prob));
		int idx = hit.getFirst() ? hit.getSecond()
				: Math.min(Math.max(0, hit.getSecond() + 1), prob2percsdv.size() - 1);
		return prob2percsdv.get(idx).getSecond();
	}

	/**
	 * Raises a p-value to the power 1.56 unless NOCTRANSFORM is set, which shrinks small values:
	 * 0.05 becomes about 0.0093 and 0.01 about 0.00076.
	 */
	static double ctransform(double prob) {
		return NOCTRANSFORM ? prob : Math.pow(prob, 1.56);
	}

	/**
	 * maps prob to the lower tail probability of a normal distribution whose
	 * sd is derived from prob and scaled by factor
	 * 
	 * @param prob
	 * @param factor
	 * @return
	 */
	static double transform(double prob, double factor) {
		// 0.5 - prob is the normal mass between the mean and the point whose lower tail is prob,
		// so probsd is that point's z. The normal N(1, factor/z) then puts mass Phi(-z/factor)
		// below 0. Example: prob 0.025 gives z near 1.96, and with factor 1 the result is back at
		// about 0.025. Larger factors raise it.
		double probsd = getPercSD(0.5 - prob);  
		NormalDistribution nd = new NormalDistribution(1, factor * Math.max(0.001, 1. / probsd));
		return nd.cumulativeProbability(Double.NEGATIVE_INFINITY, 0);
	}

	/**
	 * Summary of a binned distribution of log2 fold change differences. Bin i covers [fcmin +
	 * i*step, fcmin + (i+1)*step), and every producer in this class normalizes diffs to sum 1. The
	 * constructor derives the mean, spread, quantiles, tail masses beyond each multiple of step,
	 * and a one-sided p-value for the sign of the mean. pair2dci can keep the per-pair summaries
	 * that went into a pool.
	 */
	static public class DiffChangeInfo {

		/**
		 * step is the bin width; maxfctest bounds the fold changes for which getProb has
		 * precomputed tail masses.
		 */
		double step, maxfctest;
		double fcmin, fcmax;
		double[] diffs; // diff distrib for every logfoldchange step
		double[] tresholds;

		double[] probs_up, probs_dn; // up/dn prob for every logfoldchange step
		public boolean up;
		/**
		 * difffc and sd are the mean and standard deviation of the binned distribution, taken at
		 * each bin's lower edge. raw_pval is the tail mass beyond zero or its normal substitute,
		 * and pval is its ctransform.
		 */
		public double difffc, sd, pval, raw_pval;
		public HashMap<UPair<Integer>, DiffChangeInfo> pair2dci;
		public Vector<Double> quantiles = new Vector<Double>();

		public DiffChangeInfo() {
		}

		public DiffChangeInfo(double[] diffs, double fcmin, double fcmax, double maxfctest,
				double step) {
			this(diffs, fcmin, fcmax, maxfctest, step, Double.NaN);
		}

		@Override
		public String toString() {
			return String.format("%2.2f-%2.2f raw pval: %g", fcmin, fcmax, raw_pval);
		}

		/**
		 * Walks inward from the outermost bin on the mean's side, adding whole bins while the
		 * running mass stays within covered_percentage. It keeps the bins whose lower edge lies
		 * from the lower end edge up to, but not including, the higher end edge, then
		 * renormalizes. Example: step 0.5, fcmin 0, diffs 0.1, 0.2, 0.3, 0.4 (mean 1.0) and a
		 * limit of 0.75 take bins 3 and 2 with edges 1.5 and 1.0, so only bin 2 survives, with
		 * mass 1. If the outermost bin alone exceeds the limit, the new array is empty.
		 */
		public DiffChangeInfo shrink(double covered_percentage) {
			int start = difffc > 0 ? diffs.length - 1 : 0;
			int step = difffc > 0 ? -1 : 1;
			double sump = 0;
			int endp = start;
			for (int i = start; i >= 0 && i < diffs.length; i += step) {
				if (sump + diffs[i] > covered_percentage) {
					break;
				}
				sump += diffs[i];
				endp = i;
			}
			double nfc1 = this.fcmin + this.step * start;
			double nfc2 = this.fcmin + this.step * endp;
			double nfcmin = Math.min(nfc1, nfc2);
			double nfcmax = Math.max(nfc1, nfc2);
			double[] ndiffs = new double[(int) ((nfcmax - nfcmin) / this.step)];
			for (int i = 0; i < diffs.length; i++) {
				double fc = this.fcmin + this.step * i;
				if (fc < nfcmin)
					continue;
				if (fc >= nfcmax)
					continue;
				int nidx = (int) ((fc - nfcmin) / this.step);
				if (nidx < 0 || nidx >= ndiffs.length) {
					continue;
				}
				ndiffs[nidx] = diffs[i];
			}
			double nsum = NumUtils.sum(ndiffs);
			ObjectGetter.applyIndex(ndiffs.length, _i -> ndiffs[_i] /= nsum);
			return new DiffChangeInfo(ndiffs, nfcmin, nfcmax, this.maxfctest, this.step, Double.NaN);
		}

		/**
		 * fixed_pval, when it is not NaN, replaces the tail mass computed below; the small-value
		 * substitution and ctransform still apply after it. The shorter constructor passes NaN.
		 */
		public DiffChangeInfo(double[] diffs, double fcmin, double fcmax, double maxfctest,
				double step, double fixed_pval) {
			this.diffs = diffs;
			this.fcmin = fcmin;
			this.fcmax = fcmax;
			this.maxfctest = maxfctest;
			this.step = step;
			// One tail slot per multiple of step up to |maxfctest|: maxfctest 1.5 gives 3 slots
			// with step 0.5 and 6 slots with step 0.25.
			int l = (int) Math.ceil(Math.abs(maxfctest) / step);
			tresholds = new double[l];
			probs_up = new double[l];
			probs_dn = new double[l];
			double cump = 0;
			double norm = 0;
			int cumidx = 0;
			int sdidx = 0;
			Vector<Double> sdinfo = new Vector<Double>();
			// A single pass accumulates the tail masses, the quantile and sd-level bins, and the
			// mean.
			for (int i = 0; i < diffs.length; i++) {
				double lo = fcmin + i * step;
				double hi = lo + step;
				BGND.cumulativeProbability(lo, hi);
				cump += diffs[i];
				// The mass at or beyond +-(k+1)*step: with its lower edge at b steps, bin i counts
				// up for k < b and down for k < -b-1.
				long b = Math.round(lo / step);
				// Rounding lo/step absorbs floating error in the lower edge. Example with step 0.5
				// and 3 slots: a bin with lower edge 1.0 has b 2 and adds to probs_up[0] and [1].
				// A bin on [-1.5, -1.0) has b -3 and adds to probs_dn[0] and [1], because its
				// upper edge lies at or beyond -0.5 and -1.0 but not beyond -1.5.
				for (int k = 0; k < l; k++) {
					if (b > k)
						probs_up[k] += diffs[i];
					if (b < -k - 1)
						probs_dn[k] += diffs[i];
				}
				// Records at most one level per bin: the lowest level not yet reached, at the
				// bin's lower edge. A bin that crosses several levels advances only one, and the
				// following bins pick up the rest.
				if (cumidx < QLIST.size() && cump >= QLIST.get(cumidx)) {
					quantiles.add(lo);
					cumidx++;
				}
				if (sdidx < SDLIST.size() && cump >= SDLIST.get(sdidx)) {
					sdinfo.add(lo);
					sdidx++;
				}
				// Weights each bin by its lower edge, so for normalized masses the mean lies half
				// a step below the mean of the bin midpoints.
				difffc += diffs[i] * (fcmin + i * step);
			}
			// Only one fcmax is appended, so the list stays shorter than QLIST when more than one
			// level was never recorded.
			if (quantiles.size() < QLIST.size()) {
				quantiles.add(fcmax);
			}
			// The direction of the change follows the sign of the mean.
			up = difffc > 0;
			// The spread of the differences around that mean, floored like corrsd below.
			for (int i = 0; i < diffs.length; i++)
				sd += diffs[i] * Math.pow(fcmin + i * step - difffc, 2);
			// The floor keeps a single-bin distribution from producing sd 0, which the
			// NormalDistribution in plot would reject.
			sd = Math.max(0.00001, Math.sqrt(sd));
			// Index of the bin holding fold change 0. The walk below sums from that bin toward the
			// end opposite the mean, zero bin included, giving the mass on the wrong side of zero.
			// Example: step 0.5, fcmin -1 and diffs 0.05, 0.15, 0.3, 0.5 give mean 0.125, start
			// index 2, and a downward walk summing 0.3 + 0.15 + 0.05 = 0.5.
			int diffcpos = (int) ((0 - fcmin) / step);
			double prob2zero = 0;
			int zstep = difffc > 0 ? -1 : 1;
			int startpos = diffcpos + (0 * zstep);
			// Clamping keeps the start inside the walk's range when zero lies outside the
			// distribution; a start of diffs.length ends the walk at once with mass 0.
			startpos = Math.min(diffs.length, Math.max(0, startpos));
			for (int st = startpos;; st += zstep) {
				if (st < 0 || st >= diffs.length) {
					break;
				}
				double val = fcmin + st * step;
				prob2zero += diffs[st];
			}
			if (!Double.isNaN(fixed_pval)) {
				prob2zero = fixed_pval;
			}

			double tpval1 = prob2zero;
			// Below 1e-4 the binned tail is replaced by a normal centred on the mean, with sd
			// chosen so that the support edge toward zero sits about 2.58 sd away, its 0.5% point.
			// Example: mean 2 and fcmin -0.5 give range 2.5, sd about 0.97, and a tail P(X < 0) of
			// about 0.02.
			if (prob2zero < 0.0001) {
				double base = difffc > 0 ? fcmin : fcmax;
				double range = difffc > 0 ? (difffc - base) : (base - difffc);
				double probsd = getPercSD(0.495);
				double corrsd = Math.max(0.00001, range / probsd);
				NormalDistribution nd = new NormalDistribution(difffc, corrsd);
				double tpval2 = difffc > 0 ? nd.cumulativeProbability(Double.NEGATIVE_INFINITY, 0)
						: nd.cumulativeProbability(0, Double.POSITIVE_INFINITY);
				tpval1 = tpval2;
				tpval1 = Math.min(tpval1, tpval2);
			}
			// raw_pval keeps the untransformed value; pval is the value callers sort by and
			// report.
			this.raw_pval = tpval1;
			this.pval = ctransform(tpval1);

		}

		/**
		 * Tail mass one step away in the direction of the mean, which is probs_up[0] or
		 * probs_dn[0].
		 */
		public double getProb() {
			return getProb((up ? step : -step));
		}

		/**
		 * Looks up a precomputed up or down probability at a fold change that is a whole multiple
		 * of step. Bin k covers |fc| equal to (k+1)*step, so |fc| below step is an error. probs_up
		 * and probs_dn hold the mass at or beyond +-(k+1)*step, filled by the constructor.
		 */
		public double getProb(double fc) {
			if (Math.abs(fc) > this.maxfctest) {
				throw new FRuntimeException("prob was only calculated for max %2.2f diff, requested %2.2f ",
						this.maxfctest, fc);
			}
			// Example: step 0.5 and fc 1.0 give idx 1, the mass with lower edge at or beyond 1.0.
			// fc -0.5 gives probs_dn[0], and fc 0 gives idx -1 and throws.
			int idx = ((int) (Math.abs(fc) / this.step)) - 1;
			double[] proba = fc > 0 ? this.probs_up : this.probs_dn;
			if (idx < 0 || idx >= proba.length)
				throw new FRuntimeException("fc: %2.2f resulted in fc idx: %d (min: %2.2f) got %d", fc, idx, fcmin,
						proba.length);
			return proba[idx];
		}

		public double getDiffFC() {
			return difffc;
		}

		/**
		 * Draws the binned distribution next to a normal with the same mean and sd, then the up
		 * and down tail masses for steps 1 to nsteps. nsteps = (int)(maxfctest/step) - 1 keeps
		 * every getProb call inside the precomputed range. The two images are concatenated.
		 */
		public BufferedImage plot(PlotCreator pc) {
			System.out.printf("start plotting diff signals\n");

			NormalDistribution nd = new NormalDistribution(difffc, sd);
			pc.line("raw prob", IteratorUtils.rangev(diffs.length), _i -> fcmin + _i * step, _i -> diffs[_i]);
			pc.line("fitted normal", IteratorUtils.rangev(diffs.length), _i -> fcmin + _i * step,
					_i -> nd.density(fcmin + _i * step));
			pc.setTitle("nd prob: %g dn: %g up: %g", pval, nd.cumulativeProbability(0),
					nd.cumulativeProbability(0.0000000000001, fcmax + 10));

			int nsteps = (int) (maxfctest / step) - 1;
			System.out.printf("%2.2f with step: %2.2f got %d steps\n", maxfctest, step, nsteps);

			Vector<BufferedImage> vim = new Vector<BufferedImage>();

			pc.setLabels("log2(FC)", "prob", "topright");
			vim.add(pc.getImage());

			pc.line("+ prob", IteratorUtils.rangev(nsteps), _i -> (1 + _i) * step, _i -> getProb((1 + _i) * step));
			pc.line("- prob", IteratorUtils.rangev(nsteps), _i -> -(1 + _i) * step, _i -> getProb(-(1 + _i) * step));
			pc.setTitle("pval: %g", pval);
			pc.setLabels("log2(FC)", "prob", "topright");

			vim.add(pc.getImage());

			return ImageUtils.concat(vim);
		}
	}

	/**
	 * Pools several binned distributions on a common grid starting at the smallest lower bound.
	 * Each input bin adds its mass at index (fc - min) / step, and the total is renormalized, so
	 * inputs that each sum to 1 carry equal weight. The two extra bins give room at the upper end.
	 * All inputs must use the same step.
	 */
	public static Tuple3<Double, Double, double[]> joinDiffDistribs(Vector<Tuple3<Double, Double, double[]>> diffs,
			double step) {
		double min = NumUtils.min(diffs, _t -> _t.get0());
		double max = NumUtils.max(diffs, _t -> _t.get1());
		double base = max - min;
		double[] odiffs = new double[2 + (int) (base / step)];

		for (Tuple3<Double, Double, double[]> t : diffs) {
			for (int i = 0; i < t.get2().length; i++) {
				double fc = t.get0() + i * step;
				int idx = (int) ((fc - min) / step);
				odiffs[idx] += t.get2()[i];
			}
		}
		double sum = NumUtils.sum(odiffs);
		ObjectGetter.applyIndex(odiffs.length, _i -> odiffs[_i] /= sum);
		return Tuple3.create(min, max, odiffs);
	}

	/**
	 * Distribution of X1 - X2 for independent X1 from t1 and X2 from t2: every pair of bins adds
	 * prob1 * prob2 at the bin of fc1 - fc2, using lower edges. Example with step 0.5: t1 on [0,
	 * 1] with masses 0.5, 0.5 and t2 on [0, 0.5] with mass 1 give fcmin -0.5, four bins, and
	 * masses 0, 0.5, 0.5, 0.
	 */
	public static Tuple3<Double, Double, double[]> getDiffDistrib(Tuple3<Double, Double, double[]> t1,
			Tuple3<Double, Double, double[]> t2, double step, boolean verbose) {

		// reference, compare
		double min = Math.min(t1.get0(), t2.get0());
		double max = Math.max(t2.get1(), t2.get1());
		double fcmin = t1.get0() - t2.get1();
		double fcmax = t1.get1() - t2.get0();
		double base = (fcmax - fcmin); // max range of distrib diff
		double[] diffs = new double[1 + (int) (base / step)];

		for (int i = 0; i < t1.get2().length; i++) {
			double fc1 = t1.get0() + i * step;
			double prob1 = t1.get2()[i];
			for (int j = 0; j < t2.get2().length; j++) {
				double fc2 = t2.get0() + j * step;
				double prob2 = t2.get2()[j];
				double diff = fc1 - fc2;

				int idx = (int) ((diff - fcmin) / step);
				diffs[idx] += prob1 * prob2;
				if (verbose) {
					System.out.printf("%2.2f vs %2.2f diff: %2.2f += (%2.4f x %2.4f = %g) updated: %g\n", fc1, fc2,
							diff, prob1, prob2, prob1 * prob2, diffs[idx]);
				}
			}
		}
		double sum = NumUtils.sum(diffs);
		if (verbose)
			System.out.printf("sum: %2.2f\n", sum);
		ObjectGetter.applyIndex(diffs.length, _i -> diffs[_i] /= sum);
		return Tuple3.create(fcmin, fcmax, diffs);
	}

	/**
	 * Background test with the pairing chosen by the static flags, no per-pair background fold
	 * changes and no explicit pairs.
	 */
	public static DiffChangeInfo calcDiffChangesToBg(UPair<Vector<Double>> obj1_counts,
			UPair<Vector<Double>> total_counts, double maxfctest, double step, boolean on_min, Double DOWNSCALE_FACTOR,
			boolean verbose) {
		return calcDiffChangesToBg(obj1_counts, total_counts, maxfctest, null, step, on_min, DOWNSCALE_FACTOR, verbose);
	}

	/**
	 * Like calcDiffChangesToBg, but each element of paired_counts is its own sample pair with its
	 * own totals at the same index. No pairing is chosen and no per-pair summaries are kept.
	 */
	public static DiffChangeInfo calcPairedChanges(Vector<UPair<Double>> paired_counts,
			Vector<UPair<Double>> paired_total_counts, Double shift_background_fc, double maxfctest, double step,
			boolean on_min, Double DOWNSCALE_FACTOR, boolean verbose) {

		Vector<Tuple3<Double, Double, double[]>> diffs = new Vector<Tuple3<Double, Double, double[]>>();
		for (int i = 0; i < paired_counts.size(); i++) {
			UPair<Double> up = paired_counts.get(i);
			// With DOWNSCALE_FACTOR set, a count c becomes factor * (c + 1); factor 0.5 turns 9
			// into 5. Smaller counts give wider beta distributions.
			double c1 = DOWNSCALE_FACTOR == null ? up.getFirst() : DOWNSCALE_FACTOR * (up.getFirst() + 1);
			double c2 = DOWNSCALE_FACTOR == null ? up.getSecond() : DOWNSCALE_FACTOR * (up.getSecond() + 1);

			UPair<Double> bg = paired_total_counts.get(i);

			double t1 = bg.getFirst();
			double t2 = bg.getSecond();

			// Ratio of the second total to the first, the fold change expected without any real
			// change. shift_background_fc is added in log2 space, so ratio 2 shifted by 1 gives 4.
			double bg_fc = t2 / t1;

			if (shift_background_fc != null) {
				double logbg = NumUtils.logN(bg_fc, 2.);
				logbg += shift_background_fc;
				bg_fc = Math.pow(2, logbg);
			}

			// Builds the count pair that would be seen if only the background ratio applied. It is
			// anchored on c1, or on c2 when the branch below applies, as in the SamplePairInfo
			// version.
			double check_c1 = Math.max(1, c1);
			double check_c2 = bg_fc * c1;

			if (on_min && c2 < c1 || !on_min && c2 > c1) {
				check_c1 = Math.max(c2, 1) / bg_fc;
				check_c2 = Math.max(c2, 1);
			}

			if (verbose) {
				System.out.printf("next check %2.2f vs %2.2f bg fc: %2.2f onmin: %s check: %2.2f, %2.2f\n", c1, c2,
						NumUtils.logN(bg_fc, 2.), on_min, check_c1, check_c2);
			}

			diffs.add(getDiffDistrib(
					getJoinedDistrib(ObjectGetter.toVector(new Double[] { c1 }), ObjectGetter.toVector(new Double[] {
							c2 }), step),
					getJoinedDistrib(ObjectGetter.toVector(new Double[] { check_c1 }),
							ObjectGetter.toVector(new Double[] { check_c2 }), step),
					step, false));
		}
		Tuple3<Double, Double, double[]> t = FCRegionProbCalculator.joinDiffDistribs(diffs, step);
		// Pooled summary with tail masses precomputed up to 1.5 log2 units.
		return new DiffChangeInfo(t.get2(), t.get0(), t.get1(), 1.5, step);
	}

	/**
	 * Chooses which replicate of the first side is compared with which replicate of the second, as
	 * (first index, second index) pairs. Without LINEAR_MANY every combination is returned, so 3
	 * and 2 replicates give 6 pairs. With it, each replicate is used at most once. Equal sizes
	 * pair by position. Otherwise a random subset of the larger side, as large as the smaller side
	 * and in ascending order, is paired by position, so the result can change between runs.
	 */
	static Vector<UPair<Integer>> getToCheck(UPair<Vector<Double>> obj1_counts, boolean LINEAR_MANY,
			boolean REVERSE_LINEAR) {
		int rep1 = obj1_counts.getFirst().size();
		int rep2 = obj1_counts.getSecond().size();

		Vector<Pair<Double, Integer>> reps1 = ObjectGetter.mapIndex(rep1,
				_i -> Pair.create(obj1_counts.getFirst().get(_i), _i));
		Vector<Pair<Double, Integer>> reps2 = ObjectGetter.mapIndex(rep2,
				_i -> Pair.create(obj1_counts.getSecond().get(_i), _i));

		Vector<UPair<Integer>> tocheck = null;
		if (LINEAR_MANY) {
			// sort repl1 vs repl2
			if (REVERSE_LINEAR) {
				// Sorting reorders only the value-index pairs, and the returned pairs hold the
				// original indices, so positions are matched by count order instead of input
				// order.
				NumUtils.sort(reps1, _p -> _p.getFirst(), false);
				NumUtils.sort(reps2, _p -> _p.getFirst(), REVERSE_LINEAR);
			}

			if (reps1.size() == reps2.size()) {
				tocheck = ObjectGetter.mapIndex(reps1.size(),
						_i -> UPair.createU(reps1.get(_i).getSecond(), reps2.get(_i).getSecond()));
			}

			if (reps1.size() < reps2.size()) {
				Vector<Integer> rep2idx = ObjectGetter.toSortedVector(
						VectorUtils.slice(ObjectGetter.shuffle(IteratorUtils.rangev(reps2.size()), false), 0,
								reps1.size()),
						true);
				tocheck = ObjectGetter.mapIndex(reps1.size(), _i -> UPair.createU(reps1.get(_i).getSecond(),
						reps2.get(rep2idx.get(_i)).getSecond()));
			}

			if (reps1.size() > reps2.size()) {
				Vector<Integer> rep1idx = ObjectGetter.toSortedVector(
						VectorUtils.slice(ObjectGetter.shuffle(IteratorUtils.rangev(reps1.size()), false), 0,
								reps2.size()),
						true);
				tocheck = ObjectGetter.mapIndex(reps2.size(), _i -> UPair.createU(reps1.get(rep1idx.get(_i)).getSecond(),
						reps2.get(_i).getSecond()));
			}
		} else {
			tocheck = new Vector<UPair<Integer>>();
			for (int i = 0; i < rep1; i++) {
				for (int j = 0; j < rep2; j++) {
					tocheck.add(UPair.createU(i, j));
				}
			}
		}
		return tocheck;
	}

	/**
	 * Overload without per-pair background fold changes or explicit pairs.
	 */
	public static DiffChangeInfo calcDiffChangesToBg(UPair<Vector<Double>> obj1_counts,
			UPair<Vector<Double>> total_counts, double maxfctest, Double shift_background_fc, double step,
			boolean on_min, Double DOWNSCALE_FACTOR, boolean verbose) {
		return calcDiffChangesToBg(obj1_counts, total_counts, null, maxfctest, shift_background_fc, step, on_min,
				DOWNSCALE_FACTOR, null, verbose);
	}

	/**
	 * One tested pair, given as indices into the count and total vectors passed to
	 * calcDiffChangesToBg, plus optional per-pair background settings.
	 */
	public static class SamplePairInfo {
		int i; // index 1 for paired test
		int j; // index 2 for paired test
		Double bg_fc = null; // if not null, this is the background fc for the
								// two samples
		Double shift_bg_fc; // a shift of the background fc in log2 space
		String label;
		/**
		 * Per-pair count scaling factor; null leaves the counts unchanged.
		 */
		Double DOWNSCALE_FACTOR;
	}

	/**
	 * calculates the differential expression by testing for each sample pair
	 * the sample vs. its background vs. the other sample and its background.
	 * 
	 * @param obj_counts
	 * @param total_counts
	 * @param infos
	 * @param maxfctest
	 * @param step
	 * @param on_min
	 * @param verbose
	 * @return
	 */
	public static DiffChangeInfo calcDiffChangesToBg(Vector<Double> obj_counts, Vector<Double> total_counts,
			Vector<SamplePairInfo> infos, double maxfctest, double step, boolean on_min, // consider
																							// upper
																							// or
																							// lower
																							// values
																							// as
																							// critical
			boolean verbose) {

		// Each pair contributes one difference distribution: the observed log2 fold change of c1
		// versus c2 minus that of the background-only check pair. All of them are pooled into the
		// returned summary, and each pair's own summary is kept in pair2dci.
		Vector<Tuple3<Double, Double, double[]>> diffs = new Vector<Tuple3<Double, Double, double[]>>();

		HashMap<SamplePairInfo, DiffChangeInfo> pair2dci = new HashMap<SamplePairInfo, DiffChangeInfo>();

		Vector<Double> diffpvals = new Vector<Double>();
		Vector<Double> diffsd = new Vector<Double>();

		for (SamplePairInfo spi : infos) {

			int i = spi.i;
			int j = spi.j;
			double c1 = obj_counts.get(i);
			double c2 = obj_counts.get(j);
			
			c1 = spi.DOWNSCALE_FACTOR == null ? c1 : spi.DOWNSCALE_FACTOR * (c1 + 1);
			c2 = spi.DOWNSCALE_FACTOR == null ? c2 : spi.DOWNSCALE_FACTOR * (c2 + 1);

			double t1 = total_counts.get(i);
			double t2 = total_counts.get(j);

			double bg_fc = t2 / t1;
			// A fixed bg_fc on the pair overrides the ratio of totals; the log2 shift is applied
			// after either one.
			bg_fc = spi.bg_fc != null ? spi.bg_fc : bg_fc;

			if (spi.shift_bg_fc != null) {
				double logbg = NumUtils.logN(bg_fc, 2.);
				logbg += spi.shift_bg_fc;
				bg_fc = Math.pow(2, logbg);
			}

			// The check pair follows the background ratio exactly and is anchored on one observed
			// count. Example: c1 100, c2 300 and totals 1e6 and 2e6 give bg_fc 2. With on_min
			// false, c2 > c1 moves the anchor to c2 and gives the check pair (150, 300); with
			// on_min true it stays on c1 and gives (100, 200). check_c1 uses max(1, c1), but
			// check_c2 scales the unraised c1.
			double check_c1 = Math.max(1, c1);
			double check_c2 = bg_fc * c1;

			// The anchor moves to c2 when c2 is the smaller count and on_min is set, or when c2 is
			// the larger count and on_min is not set. on_min thus decides whether the lower or the
			// higher count fixes the check pair.
			if (on_min && c2 < c1 || !on_min && c2 > c1) {
				check_c1 = Math.max(c2, 1) / bg_fc;
				check_c2 = Math.max(c2, 1);
			}

			if (verbose) {
				System.out.printf("next check %2.2f vs %2.2f bg fc: %2.2f onmin: %s check: %2.2f, %2.2f\n", c1, c2,
						NumUtils.logN(bg_fc, 2.), on_min, check_c1, check_c2);
			}

			// Each side is a single-count distribution from getJoinedDistrib on the shared step
			// grid, so getDiffDistrib can map fold change differences straight to bin indices.
			Tuple3<Double, Double, double[]> dt = getDiffDistrib(
					getJoinedDistrib(ObjectGetter.toVector(new Double[] { c1 }), ObjectGetter.toVector(new Double[] {
							c2 }), step),
					getJoinedDistrib(ObjectGetter.toVector(new Double[] { check_c1 }),
							ObjectGetter.toVector(new Double[] { check_c2 }), step),
					step, false);
			// Per-pair summary with its own tail masses up to 1.5, kept for callers that need the
			// individual results.
			pair2dci.put(spi, new DiffChangeInfo(dt.get2(), dt.get0(), dt.get1(), 1.5, step));

			diffs.add(dt);
		}

		Tuple3<Double, Double, double[]> t = FCRegionProbCalculator.joinDiffDistribs(diffs, step);
		DiffChangeInfo dci = new DiffChangeInfo(t.get2(), t.get0(), t.get1(), 1.5, step);

		// Rekeys the per-pair summaries by their index pair, because SamplePairInfo has no equals
		// of its own and callers hold only indices.
		dci.pair2dci = new HashMap<UPair<Integer>, DiffChangeInfo>();
		for (Map.Entry<SamplePairInfo, DiffChangeInfo> e : pair2dci.entrySet()) {
			SamplePairInfo spi = e.getKey();
			dci.pair2dci.put(UPair.createU(spi.i, spi.j), e.getValue());
		}

		return dci;
	}

	/**
	 * Adapts two per-condition count vectors to the index-based version. Counts and totals of both
	 * conditions are concatenated, so indices of the second condition are offset by rep1; with
	 * rep1 3, the pair (1, 0) becomes i 1 and j 3. bg_fcs is looked up with the unoffset pair, and
	 * tocheck_pairs replaces getToCheck's pairing when it is given.
	 */
	public static DiffChangeInfo calcDiffChangesToBg(UPair<Vector<Double>> obj1_counts,
			UPair<Vector<Double>> total_counts, HashMap<UPair<Integer>, Double> bg_fcs, double maxfctest,
			Double shift_background_fc, double step, boolean on_min, // consider
																		// upper
																		// or
																		// lower
																		// values
																		// as
																		// critical
			Double DOWNSCALE_FACTOR, Vector<UPair<Integer>> tocheck_pairs, boolean verbose) {

		Vector<Double> diffpvals = new Vector<Double>();

		int rep1 = obj1_counts.getFirst().size();
		int rep2 = obj1_counts.getSecond().size();

		Vector<Pair<Double, Integer>> reps1 = ObjectGetter.mapIndex(rep1,
				_i -> Pair.create(obj1_counts.getFirst().get(_i), _i));
		Vector<Pair<Double, Integer>> reps2 = ObjectGetter.mapIndex(rep2,
				_i -> Pair.create(obj1_counts.getSecond().get(_i), _i));

		NumUtils.sort(reps1, _p -> _p.getFirst(), false);
		NumUtils.sort(reps2, _p -> _p.getFirst(), REVERSE_LINEAR);

		Vector<UPair<Integer>> tocheck = tocheck_pairs != null ? tocheck_pairs
				: getToCheck(obj1_counts, LINEAR_MANY, REVERSE_LINEAR);

		Vector<Double> obj_counts_all = VectorUtils.join(obj1_counts.getFirst(), obj1_counts.getSecond());
		Vector<Double> total_counts_all = VectorUtils.join(total_counts.getFirst(), total_counts.getSecond());
		Vector<SamplePairInfo> spairs = new Vector<SamplePairInfo>();

		HashMap<SamplePairInfo, DiffChangeInfo> pair2dci = new HashMap<SamplePairInfo, DiffChangeInfo>();

		for (UPair<Integer> p : tocheck) {
			SamplePairInfo spi = new SamplePairInfo();
			spi.i = p.getFirst();
			spi.j = rep1 + p.getSecond();
			spi.DOWNSCALE_FACTOR = DOWNSCALE_FACTOR;
			spi.shift_bg_fc = shift_background_fc;
			spi.bg_fc = bg_fcs == null ? null : bg_fcs.get(p);
			spairs.add(spi);
		}

		return calcDiffChangesToBg(obj_counts_all, total_counts_all, spairs, maxfctest, step, on_min, verbose);

	}

	/**
	 * Monte Carlo estimate of the distribution of fc1 - fc2 for two count pairs. Each of 10000
	 * draws takes one sample from each beta, converts both to log2 fold changes, and adds the
	 * product of their 0.01-wide region probabilities under the key (int)(100 * (fc1 - fc2)),
	 * which is hundredths truncated toward zero. The weights are normalized to sum 1, and the
	 * intervals and summaries are printed to stderr.
	 */
	public static HashMap<Integer, Double> sampleFCDiff(double x1, double x2, double y1, double y2) {

		double step = 0.01;
		FCRegionProbCalculator f1 = new FCRegionProbCalculator(0, x1, x2);
		FCRegionProbCalculator f2 = new FCRegionProbCalculator(0, y1, y2);
		System.err.printf("%s vs %s\n", f1.getCredFC(0.99), f2.getCredFC(0.99));
		HashMap<Integer, Double> fc100 = new HashMap<Integer, Double>();
		Vector<Double> fc1v = new Vector<Double>();
		Vector<Double> fc2v = new Vector<Double>();
		for (int k = 0; k < 10000; k++) {
			double fc1 = f1.getFC(f1.bd.sample());
			double fc2 = f2.getFC(f2.bd.sample());
			fc1v.add(fc1);
			fc2v.add(fc2);
			MapBuilder.<Integer, Double>update(fc100, (int) (100 * (fc1 - fc2)),
					f1.getRegionProbability(fc1, fc1 + step) * f2.getRegionProbability(fc2, fc2 + step));
		}
		System.err.printf("%s :  %s\n\tvs\n", f1.getCredFC(0.99), NumUtils.getNumInfo(fc1v));
		System.err.printf("%s :  %s\n\n\n", f2.getCredFC(0.99), NumUtils.getNumInfo(fc2v));
		double s = NumUtils.sum(fc100.values());
		return ObjectGetter.buildMap(fc100.entrySet(), _e -> _e.getKey(), _e -> _e.getValue() / s);

	}

	/**
	 * Runs the same sampling as sampleFCDiff for the fixed pairs 100 vs 300 and 100 vs 50, also
	 * keeping each side's own weights. It shows the three normalized curves, with the masses on
	 * either side of zero in the title.
	 */
	public static void showSFCD() {
		double x1 = 100.;
		double x2 = 300.;
		double y1 = 100.;
		double y2 = 50.;
		double step = 0.01;
		FCRegionProbCalculator f1 = new FCRegionProbCalculator(0, x1, x2);
		FCRegionProbCalculator f2 = new FCRegionProbCalculator(0, y1, y2);
		System.err.printf("%s vs %s\n", f1.getCredFC(0.99), f2.getCredFC(0.99));
		HashMap<Integer, Double> fc100 = new HashMap<Integer, Double>();
		HashMap<Integer, Double> fc1m = new HashMap<Integer, Double>();
		HashMap<Integer, Double> fc2m = new HashMap<Integer, Double>();
		Vector<Double> fc1v = new Vector<Double>();
		Vector<Double> fc2v = new Vector<Double>();
		for (int k = 0; k < 10000; k++) {
			double fc1 = f1.getFC(f1.bd.sample());
			double fc2 = f2.getFC(f2.bd.sample());
			fc1v.add(fc1);
			fc2v.add(fc2);
			fc1m.put((int) (100 * fc1), f1.getRegionProbability(fc1, fc1 + step));
			fc2m.put((int) (100 * fc2), f2.getRegionProbability(fc2, fc2 + step));
			MapBuilder.<Integer, Double>update(fc100, (int) (100 * (fc1 - fc2)),
					f1.getRegionProbability(fc1, fc1 + step) * f2.getRegionProbability(fc2, fc2 + step));
		}
		System.err.printf("%s :  %s\n\tvs\n", f1.getCredFC(0.99), NumUtils.getNumInfo(fc1v));
		System.err.printf("%s :  %s\n\n\n", f2.getCredFC(0.99), NumUtils.getNumInfo(fc2v));
		double s = NumUtils.sum(fc100.values());
		HashMap<Integer, Double> m = ObjectGetter.buildMap(fc100.entrySet(), _e -> _e.getKey(),
				_e -> _e.getValue() / s);

		PlotCreator pc = new PlotCreator();
		{

			Vector<Integer> v = ObjectGetter.toSortedVector(m.keySet(), true);
			pc.line("diff", v, _i -> _i / 100., _i -> m.get(_i));
		}

		{
			Vector<Integer> v = ObjectGetter.toSortedVector(fc1m.keySet(), true);
			double ms = NumUtils.sum(fc1m.values());
			pc.line("f1", v, _i -> _i / 100., _i -> fc1m.get(_i) / ms);
		}

		{
			Vector<Integer> v = ObjectGetter.toSortedVector(fc2m.keySet(), true);
			double ms = NumUtils.sum(fc2m.values());
			pc.line("f2", v, _i -> _i / 100., _i -> fc2m.get(_i) / ms);
		}

		// Sums the mass over keys above zero and below zero; key 0, for differences smaller than
		// 0.01 in size, belongs to neither sum.
		double p1 = NumUtils.sum(ObjectGetter.filter(m.keySet(), _k -> _k > 0), _k -> m.get(_k), 0.000001);

		double p2 = NumUtils.sum(ObjectGetter.filter(m.keySet(), _k -> _k < 0), _k -> m.get(_k), 0.000001);
		pc.setTitle("dn: %g up: %g", p1, p2);
		ImageUtils.showImage("test", pc.getImage(true));
	}

	public static DiffChangeInfo calcDiffChanges(UPair<Vector<Double>> obj1_counts, UPair<Vector<Double>> obj2_counts,
			double maxfctest, double step, boolean verbose) {
		return calcDiffChanges(false, obj1_counts, obj2_counts, maxfctest, step, verbose);
	}

	/**
	 * Compares two objects across replicates. For every pair (i, j) from getToCheck, it takes the
	 * log2 fold change distribution of obj1 (first[i] vs second[j]) minus that of obj2 at the same
	 * indices, then pools all of them. obj2 is read with obj1's indices, so it needs at least as
	 * many replicates on each side. The summary is built with maxfctest 1.5.
	 */
	public static DiffChangeInfo calcDiffChanges(boolean inherent_perturb, UPair<Vector<Double>> obj1_counts,
			UPair<Vector<Double>> obj2_counts, double maxfctest, double step, boolean verbose) {

		// Only false is accepted; true throws.
		if (inherent_perturb) {
			throw new FRuntimeException("not yet implemented!");
		}

		int rep1 = obj1_counts.getFirst().size();
		int rep2 = obj1_counts.getSecond().size();

		Vector<UPair<Integer>> tocheck = getToCheck(obj1_counts, LINEAR_MANY, REVERSE_LINEAR);

		Vector<Tuple3<Double, Double, double[]>> diffs = new Vector<Tuple3<Double, Double, double[]>>();
		for (UPair<Integer> up : tocheck) {

			int i = up.getFirst();
			int j = up.getSecond();
			if (verbose) {
				System.out.printf("next diff alt splic t1: %2.2f -> %2.2f , t2 : %2.2f -> %2.2f\n",
						obj1_counts.getFirst().get(i), obj1_counts.getSecond().get(j), obj2_counts.getFirst().get(i),
						obj2_counts.getSecond().get(j));
			}

			if (obj2_counts.getSecond().get(j) < 0.1) {
				System.out.printf("wat");
			}

			diffs.add(getDiffDistrib(
					getJoinedDistrib(ObjectGetter.toVector(new Double[] { obj1_counts.getFirst().get(i) }),
							ObjectGetter.toVector(new Double[] { obj1_counts.getSecond().get(j) }), step),
					getJoinedDistrib(ObjectGetter.toVector(new Double[] { obj2_counts.getFirst().get(i) }),
							ObjectGetter.toVector(new Double[] { obj2_counts.getSecond().get(j) }), step),
					step, verbose));
		}

		// In sampling mode each pair gets 20 draws per side. Each pair's weights are scaled to sum
		// to 1/(number of pairs), so pairs count equally in jfc100. The smaller of the masses
		// above and below zero, floored at 1e-5, then replaces the pooled distribution's tail
		// p-value.
		if (USE_SAMPLING) {
			HashMap<Integer, Double> jfc100 = new HashMap<Integer, Double>();
			for (UPair<Integer> up : tocheck) {
				int i = up.getFirst();
				int j = up.getSecond();
				FCRegionProbCalculator f1 = new FCRegionProbCalculator(0, obj1_counts.getFirst().get(i),
						obj1_counts.getSecond().get(j));
				FCRegionProbCalculator f2 = new FCRegionProbCalculator(0, obj2_counts.getFirst().get(i),
						obj2_counts.getSecond().get(j));
				HashMap<Integer, Double> fc100 = new HashMap<Integer, Double>();
				Vector<Double> fc1v = new Vector<Double>();
				Vector<Double> fc2v = new Vector<Double>();
				for (int k = 0; k < 20; k++) {
					double fc1 = f1.getFC(f1.bd.sample());
					double fc2 = f2.getFC(f2.bd.sample());
					fc1v.add(fc1);
					fc2v.add(fc2);
					MapBuilder.<Integer, Double>update(fc100, (int) (100 * (fc1 - fc2)),
							f1.getRegionProbability(fc1, fc1 + step) * f2.getRegionProbability(fc2, fc2 + step));
				}
				double s = tocheck.size() * NumUtils.sum(fc100.values());
				ObjectGetter.apply(fc100.entrySet(),
						_e -> MapBuilder.<Integer, Double>update(jfc100, _e.getKey(), _e.getValue() / s));
			}

			double p1 = NumUtils.sum(ObjectGetter.filter(jfc100.keySet(), _k -> _k > 0), _k -> jfc100.get(_k), 0.000001);
			double p2 = NumUtils.sum(ObjectGetter.filter(jfc100.keySet(), _k -> _k < 0), _k -> jfc100.get(_k), 0.000001);
			// Shared progress counter; the lock keeps increments from concurrent calls intact, and
			// a line is printed every 100 tests.
			synchronized (obj) {
				ntests++;
				if (ntests % 100 == 0)
					System.err.printf("ntests: %d\n", ntests);
			}
			Tuple3<Double, Double, double[]> t = joinDiffDistribs(diffs, step);
			return new DiffChangeInfo(t.get2(), t.get0(), t.get1(), 1.5, step, Math.max(0.00001, Math.min(p1, p2)));
		}

		Tuple3<Double, Double, double[]> t = joinDiffDistribs(diffs, step);
		return new DiffChangeInfo(t.get2(), t.get0(), t.get1(), 1.5, step);
	}

	/**
	 * Draws the beta density over v in [0, 0.999] with the expected beta value as a vertical line.
	 * Each fuzzy region appears as a horizontal segment at y = -0.1, -0.2 and so on, its ends
	 * shifted by the expected fold change and mapped to beta space, with the region's probability
	 * in the legend.
	 */
	static BufferedImage plot(PlotCreator pc, FCRegionProbCalculator fcpr, Vector<FuzzyElement> v) {

		pc.line(String.format("Beta(%2.2f, %2.2f)", fcpr.alpha, fcpr.beta), x, _v -> _v, _v -> fcpr.bd.density(_v));
		pc.abline("exp", fcpr.exp_beta, null, null, null);

		double y = -.1;
		for (FuzzyElement up : v) {
			Vector<Double> v1 = ObjectGetter
					.toVector(new Double[] { calcBetaDValue(fcpr.shift(up.region.getFirst())),
							calcBetaDValue(fcpr.shift(up.region.getSecond())) });
			double Y = y;
			pc.line(String.format("%2.2f - %2.2f p: %g", up.region.getFirst(), up.region.getSecond(),
					fcpr.getRegionProbability(up)), v1, _v -> _v, _v -> Y);
			y -= 0.1;
		}
		return pc.getImage();
	}

	/**
	 * Simulates replicates through ReplInfo, builds all views, and releases the plot creator
	 * afterwards.
	 */
	public static BufferedImage showRepl(double fc, int basecount, int nrep1, int nrep2) {
		PlotCreator pc = new PlotCreator();
		BufferedImage img = showRepl(pc, fc, basecount, nrep1, nrep2);
		pc.destroy();
		return img;
	}

	/**
	 * Simulated replicate counts for two conditions with a given log2 fold change, plus plots of
	 * how the beta-based views see them. lib1 and lib2 are library sizes in millions, passed to
	 * getData.
	 */
	static class ReplInfo {
		double fc;
		int basecount;
		int c2;
		double lib1 = 17;
		double lib2 = 17;
		Vector<Double> n1, n2;

		public ReplInfo(int basecount, double fc, int nrep1, int nrep2) {
			this.fc = fc;
			this.basecount = basecount;
			// c2 = basecount / 2^fc, at least 1, so basecount 200 and fc 1 give 100. Replicates
			// are drawn from normals with sd equal to 20% of the mean (at least 1) and clipped at
			// 0, which gives sd 40 and 20 for that example.
			this.c2 = Math.max(1, (int) (basecount / Math.pow(2, fc)));

			NormalDistribution nd1 = new NormalDistribution(basecount, Math.max(1, basecount * 0.2));
			NormalDistribution nd2 = new NormalDistribution(c2, Math.max(1, c2 * 0.2));

			n1 = ObjectGetter.mapIndex(nrep1, _i -> Math.max(0, nd1.sample()));
			n2 = ObjectGetter.mapIndex(nrep2, _i -> Math.max(0, nd2.sample()));
		}

		/**
		 * Builds up to four images chosen by the flags: raw region curves per replicate pair,
		 * confidence boxes from DiffObject, all curves pooled on a 0.1 grid, and the fuzzy-class
		 * probabilities summed over pairs and normalized.
		 */
		BufferedImage plot(PlotCreator pc, boolean show_raw, boolean showboxplots, boolean show_joined,
				boolean showfuzzy) {
			Vector<BufferedImage> img = new Vector<BufferedImage>();

			pc.setTitle("c1: %d, c2: %d, fc: %2.2f)\n%s vs %s\n", basecount, c2, fc,
					ObjectGetter.map(n1, _d -> _d.intValue()), ObjectGetter.map(n2, _d -> _d.intValue()));

			Vector<Vector<UPair<Double>>> repl = new Vector<Vector<UPair<Double>>>();
			Vector<UPair<Double>> rd = new Vector<UPair<Double>>();

			double step = 0.1;

			// One slot per DEFAULT_TABLE class. For each pair the five class probabilities add up
			// to 1, so before normalization the slots together hold the number of pairs.
			double[] fuzzy = new double[DEFAULT_TABLE.size()];

			for (double d1 : n1) {
				for (double d2 : n2) {
					FCRegionProbCalculator fpc = new FCRegionProbCalculator(0, d1, d2);
					for (int i = 0; i < DEFAULT_TABLE.size(); i++) {
						System.out.printf("%2.2f vs %2.2f %s prob: %2.4f\n", d1, d2, DEFAULT_TABLE.get(i),
								fpc.getRegionProbability(DEFAULT_TABLE.get(i)));
						fuzzy[i] += fpc.getRegionProbability(DEFAULT_TABLE.get(i));
					}
					Vector<UPair<Double>> d3 = getData(lib1, lib2, d1, d2);
					repl.add(d3);
					if (show_raw) {
						pc.line("", d3, _p -> _p.getFirst(), _p -> _p.getSecond());
					}
				}
			}

			System.out.printf("fuzzy sum; %s\n", ObjectGetter.mapIndex(fuzzy.length,
					_i -> String.format("%2.3f", fuzzy[_i])));

			// l and u bound all the curves: l is the smallest first x, and u is the largest last x
			// plus one step.
			double l = NumUtils.min(ObjectGetter.map(repl, _r -> _r.get(0).getFirst()));
			double u = step + NumUtils.max(ObjectGetter.map(repl, _r -> _r.get(_r.size() - 1).getFirst()));

			if (show_raw) {
				pc.setLabels("log2(FC)", "prob", null);
				img.add(pc.getImage());
			}

			System.out.printf("get image for fuzzy prob...\n");

			if (showboxplots) {
				System.out.printf("get image for raw prob ready!\n");
				PlotCreator.BoxPlotBuilder bpb = pc.buildBoxPlot();
				DiffSrc ds = new DiffSrc(null, null, null, null, lib1, lib2);
				for (double d1 : n1) {
					for (double d2 : n2) {
						DiffObject do1 = new DiffObject(ds, null, d1, d2);
						bpb.addBox("r", ObjectGetter.toVector(new Double[] { do1.corr_lower, do1.corr_lower,
								do1.corr_logfc, do1.corr_upper, do1.corr_upper }));
					}
				}
				System.out.printf("diff objects ready\n");
				pc.setTitle("95 perc confidence intervalls");
				pc.setLabels("replicate pairs", "log2(FC)", null);
				System.out.printf("get image diff objects...\n");

				img.add(bpb.plot());
				System.out.printf("get image diff objects ready!\n");
			}

			if (show_joined) {
				double[] data = new double[(int) ((u - l) / step)];

				// Points are assigned to bins by truncation from l, and the bounds check drops
				// points that fall outside the array.
				for (Vector<UPair<Double>> v : repl) {
					for (UPair<Double> pt : v) {
						int idx = (int) ((pt.getFirst() - l) / step);
						if (idx >= 0 && idx < data.length) {
							data[idx] += pt.getSecond();
						}
					}
				}

				double sum = NumUtils.sum(data);
				System.out.printf("data sum: %2.2f\n", sum);
				ObjectGetter.applyIndex(data.length, _i -> data[_i] /= sum);

				pc.line("joined", IteratorUtils.rangev(data.length), _i -> l + _i * step, _i -> data[_i]);
				pc.setTitle("joined");
				pc.setLabels("log2(FC)", "prob", null);
				img.add(pc.getImage());
			}

			if (showfuzzy) {
				double s2 = NumUtils.sum(fuzzy);
				System.out.printf("s2: %s\n", s2);
				ObjectGetter.applyIndex(fuzzy.length, _i -> fuzzy[_i] /= s2);
				System.out.printf("fuzzy normed; %s\n", ObjectGetter.mapIndex(fuzzy.length,
						_i -> String.format("%2.3f", fuzzy[_i])));

				pc.simple_barplot("", IteratorUtils.rangev(fuzzy.length), _i -> "f" + _i + ":" + DEFAULT_TABLE.get(_i).name,
						_i -> {
							System.out.printf("will plot: %d %s: %2.4f\n", _i, DEFAULT_TABLE.get(_i).name, fuzzy[_i]);
							return fuzzy[_i];
						});
				pc.setLabels("", "prob", null);
				img.add(pc.getImage());

				System.out.printf("replinfo with fc: %2.2f %s, %s plot ready\n", fc, n1, n2);

			}

			return ImageUtils.concat(img);
		}
	}

	/**
	 * Uses the caller's PlotCreator and leaves it open; all four views are enabled.
	 */
	public static BufferedImage showRepl(PlotCreator pc, double fc, int basecount, int nrep1, int nrep2) {
		ReplInfo ri = new ReplInfo(basecount, fc, nrep1, nrep2);
		return ri.plot(pc, true, true, true, true);
	}

	/**
	 * Pools the region curves of every n1 x n2 count pair onto a grid aligned to multiples of
	 * step. getData gives points (x, P in (x, x + 0.1]) across each pair's 99% interval with
	 * libraries of 1 Mio each, and each point's probability goes to the bin containing x. The
	 * result is (lower bound, upper bound, masses summing to 1), the form getDiffDistrib and
	 * joinDiffDistribs expect.
	 */
	public static Tuple3<Double, Double, double[]> getJoinedDistrib(Vector<Double> n1, Vector<Double> n2, double step) {
		Vector<Vector<UPair<Double>>> repl = new Vector<Vector<UPair<Double>>>();

		for (double d1 : n1) {
			for (double d2 : n2) {
				FCRegionProbCalculator fpc = new FCRegionProbCalculator(0, d1, d2);
				Vector<UPair<Double>> d3 = getData(1, 1, d1, d2); // just get
																	// probs and
																	// combine
																	// them
				repl.add(d3);
			}
		}
		// l,u always lay on step
		double l = NumUtils.min(ObjectGetter.map(repl, _r -> _r.get(0).getFirst()));
		// Snapping l down and u up to multiples of step keeps every grid built with the same step
		// aligned, so bins from different pairs and sides land on matching indices. Example with
		// step 0.5: l -1.37 becomes -1.5 and u 2.13 becomes 2.5, giving 8 bins.
		l = (Math.floor(l / step)) * step; 
		double u = step + NumUtils.max(ObjectGetter.map(repl, _r -> _r.get(_r.size() - 1).getFirst()));
		u = (Math.ceil(u / step)) * step; 

		// getData spaces its points by 0.1, so a larger step puts several points into one bin, and
		// a smaller step leaves some bins empty.
		double[] data = new double[(int) ((u - l) / step)];

		for (Vector<UPair<Double>> v : repl) {
			for (UPair<Double> pt : v) {
				int idx = (int) ((pt.getFirst() - l) / step); // min: 0
														// last: data.length
														// -1
				if (idx >= 0 && idx < data.length) {
					data[idx] += pt.getSecond();
				}
			}
		}

		// data: prob to be l + step * i < x < l +step*(1+i)
		double sum = NumUtils.sum(data);
		// Dividing by the total makes the masses sum to 1, although the 99% intervals leave out
		// some tail mass.
		for (int i = 0; i < data.length; i++) {
			data[i] /= sum;
		}
		return Tuple3.create(l, u, data);
	}

	/**
	 * One simulated comparison of two objects. Object 1 gets a fold change fc1 drawn uniformly
	 * from [0, 3), object 2 gets fc1 - fcdiff, each has three replicates per side, and dci is the
	 * calcDiffChanges result for them.
	 */
	static class Simul {

		int c1, c2;
		double fcdiff;
		double fc1, fc2;
		ReplInfo ri1, ri2;
		DiffChangeInfo dci;

		public Simul(int c1, int c2, double step, double fcdiff) {
			this.c1 = c1;
			this.c2 = c2;
			this.fcdiff = fcdiff;
			this.fc1 = Math.random() * 3;
			this.fc2 = this.fc1 - fcdiff;
			this.ri1 = new ReplInfo(c1, fc1, 3, 3);
			this.ri2 = new ReplInfo(c2, fc2, 3, 3);

			dci = FCRegionProbCalculator.calcDiffChanges(UPair.createU(ri1.n1, ri1.n2), UPair.createU(ri2.n1, ri2.n2), 1.3,
					step, false);

		}

		/**
		 * Builds a table of the inputs and results of each simulation; prob is getProb at plus or
		 * minus step, in the direction of the mean.
		 */
		public static DataTable toTable(Vector<Simul> v, double step) {
			return DataTable.buildTable(v,
					DataTable.buildHeader("fcdiff", (Simul s) -> s.fcdiff).add("c1", _s -> _s.c1).add("c2", _s -> _s.c2)
							.add("fc1", _s -> _s.fc1).add("fc2", _s -> _s.fc2).add("difffc", _s -> _s.dci.difffc)
							.add("pval", _s -> _s.dci.pval).add("sd", _s -> _s.dci.sd)
							.add("prob", _s -> _s.dci.getProb(_s.dci.up ? step : -step)).add("up", _s -> _s.dci.up)
							.add("n11", _s -> _s.ri1.n1).add("n12", _s -> _s.ri1.n2).add("n21", _s -> _s.ri2.n1)
							.add("n22", _s -> _s.ri2.n2));
		}

		/**
		 * Reruns calcDiffChanges with step 0.1 only for its verbose console trace. The plots then
		 * show both replicate sets, the stored summary, and its cumulative distribution.
		 */
		public BufferedImage plot(PlotCreator pc) {
			double step = 0.1;
			FCRegionProbCalculator.calcDiffChanges(UPair.createU(ri1.n1, ri1.n2), UPair.createU(ri2.n1, ri2.n2), 1.3,
					step, true);

			// Running sum of the stored masses, which ends near 1.
			double[] cumhist = new double[dci.diffs.length];
			cumhist[0] = dci.diffs[0];
			for (int i = 1; i < cumhist.length; i++) {
				cumhist[i] = cumhist[i - 1] + dci.diffs[i];

			}
			pc.line("", IteratorUtils.rangev(cumhist.length), _i -> dci.fcmin + _i * step, _i -> cumhist[_i]);

			BufferedImage bim = pc.getImage();
			return ImageUtils.vconcat(ri1.plot(pc, true, false, true, false), ri2.plot(pc, true, false, true, false),
					dci.plot(pc), bim);
		}
	}

	/**
	 * Grid of 64 simulations: counts from 10 to 2000, the second object at half the count, and
	 * eight fold change differences between -2 and 2.2, all with step 0.01.
	 */
	public static Vector<Simul> explain_diffaltsplic() {

		Vector<Simul> sv = new Vector<Simul>();

		int idx = 0;
		double step = 0.01;
		for (int c : ObjectGetter.toVector(new Integer[] { 10, 20, 50, 100, 200, 500, 1000, 2000 })) {
			int c2 = (int) (0.5 * c);
			for (double fcdiff : ObjectGetter.toVector(new Double[] { -2., -1.5, -1., -0.3, 0.5, 1.2, 1.7, 2.2 })) {
				sv.add(new Simul(c, c2, step, fcdiff));
			}
		}
		System.out.printf("got %d simul\n", sv.size());
		return sv;
	}

	/**
	 * Shows the simulations in a paged table whose menu entry plots the selected simulation.
	 */
	public static void showSimulTable(Vector<Simul> data) {
		DataTable dt = Simul.toTable(data, 0.1);
		PagedDataTable.getDetailViewFrame(dt, null, null).addMenu("show plot", _og -> {
			PlotCreator pc = new PlotCreator();
			ImageUtils.showImage("test", ((Simul) _og.getInData()).plot(pc), false);
			pc.destroy();
		});
	}

	/**
	 * Writes seven numbered PNG files into od. The first four are getFCPlot views for libraries of
	 * 1.7 vs 1.7 and 1.7 vs 1.92 Mio at log2 fold change 0 and 1. The last three are showRepl at
	 * base counts 50, 200 and 2000, with fold change 1 and four replicates each.
	 */
	public static void explain(File od) {
		PlotCreator pc = new PlotCreator();
		int img_idx = 0;

		File img = new File(od, String.format("img_%03d.png", img_idx++));
		ImageUtils.saveImage(
				getFCPlot(pc, 1.7, 1.7, 0, ObjectGetter.toVector(new Integer[] { 10, 50, 200 })),
				img);

		img = new File(od, String.format("img_%03d.png", img_idx++));
		ImageUtils.saveImage(
				getFCPlot(pc, 1.7, 1.7, 1, ObjectGetter.toVector(new Integer[] { 10, 50, 200 })),
				img);

		img = new File(od, String.format("img_%03d.png", img_idx++));
		ImageUtils.saveImage(
				getFCPlot(pc, 1.7, 1.92, 0, ObjectGetter.toVector(new Integer[] { 10, 50, 200 })),
				img);

		img = new File(od, String.format("img_%03d.png", img_idx++));
		ImageUtils.saveImage(
				getFCPlot(pc, 1.7, 1.92, 1, ObjectGetter.toVector(new Integer[] { 10, 50, 200 })),
				img);

		img = new File(od, String.format("img_%03d.png", img_idx++));
		ImageUtils.saveImage(showRepl(pc, 1, 50, 4, 4), img);

		img = new File(od, String.format("img_%03d.png", img_idx++));
		ImageUtils.saveImage(showRepl(pc, 1, 200, 4, 4), img);

		img = new File(od, String.format("img_%03d.png", img_idx++));
		ImageUtils.saveImage(showRepl(pc, 1, 2000, 4, 4), img);

		pc.destroy();

	}

	/**
	 * where fc is in log2 form
	 * 
	 * @param pc
	 * @param lib1
	 * @param lib2
	 * @param fc
	 * @param counts
	 * @return
	 */
	public static BufferedImage getFCPlot(PlotCreator pc, double lib1, double lib2, double fc,
			Vector<Integer> counts) {
		// The title shows the library log2 ratio and the requested fold change. Each count c gets
		// one curve comparing c * 2^fc with c, so fc 1 and c 10 give 20 vs 10.
		pc.setTitle("library: %2.2f vs %2.2f Mio (fc: %2.2f)\n(fc: %2.2f)", lib1, lib2,
				NumUtils.logN(lib1 / lib2, 2.), fc);

		double rfc = Math.pow(2, fc);

		for (int c : counts) {
			Vector<UPair<Double>> d = getData(lib1, lib2, c * rfc, c * 1.);
			pc.line(String.format("%d vs %2.0f", c, c * rfc), d, _p -> _p.getFirst(), _p -> _p.getSecond());
		}
		pc.setLabels("log2(FC)", "prob", "topleft");

		return pc.getImage();
	}

	/**
	 * Samples P in (x, x + 0.1] at 0.1 steps from the lower to the upper end of the 99% credible
	 * interval. It works on the scale corrected by the expected fold change from DiffSrc:
	 * getCredFC subtracts it and getRegionProbability adds it back, so x and the region agree.
	 * lib1 and lib2 are in millions. An interval narrower than 0.1 still yields one point.
	 */
	public static Vector<UPair<Double>> getData(double lib1, double lib2, double c1, double c2) {
		double Mio = Math.pow(10, 6);
		DiffSrc ds = new DiffSrc("", "", "", "", lib1 * Mio, lib2 * Mio);
		FCRegionProbCalculator fpc = new FCRegionProbCalculator(ds.exp_logfc, c1, c2);
		UPair<Double> CRED = fpc.getCredFC(0.01);
		double step = 0.1;

		Vector<UPair<Double>> data = new Vector<UPair<Double>>();
		for (double x = CRED.getFirst(); x < CRED.getSecond(); x += step) {
			
			data.add(UPair.createU(x, fpc.getRegionProbability(x, x + step)));
		}
		return data;
	}

	/**
	 * Draws a single curve for one count pair, with the library and count log2 ratios in the
	 * title.
	 */
	public static BufferedImage getFCPlot(PlotCreator pc, double lib1, double lib2, double c1, double c2) {
		pc.setTitle("library: %2.2f vs %2.2f Mio (fc: %2.2f)\ncounts: %2.0f vs %2.0f (fc: %2.2f)", lib1, lib2,
				NumUtils.logN(lib1 / lib2, 2.), c1, c2, NumUtils.logN(c1 / c2, 2.));
		pc.line("", getData(lib1, lib2, c1, c2), _p -> _p.getFirst(), _p -> _p.getSecond());
		pc.setLabels("log2(FC)", "prob", null);
		return pc.getImage();
	}

	/**
	 * Writes index.html in od. For 4 count levels x 13 observed x 13 expected log2 fold changes
	 * (676 calculators), it lists each region's probability, and with doplot each calculator also
	 * gets an image from plot. The second count is 2^obs_fc times the first, so level 10 and
	 * obs_fc 1 give 10 vs 20.
	 */
	public static void writeTest(File od, Vector<FuzzyElement> regions, boolean doplot) {

		Vector<FCRegionProbCalculator> tests = new Vector<FCRegionProbCalculator>();
		Vector<Integer> countlevels = ObjectGetter.toVector(new Integer[] { 10, 100, 1000, 10000 });
		Vector<Double> logfcs = ObjectGetter.toVector(
				new Double[] { -3., -2.5, -2., -1.5, -1., -0.5, 0., 0.5, 1., 1.5, 2., 2.5, 3. });
		for (int c : countlevels) {
			for (double obs_fc : logfcs) {
				double nonlog = Math.pow(2., obs_fc);
				double c1 = c + 0.;
				double c2 = nonlog * c1;
				for (double exp_fc : logfcs) {
					tests.add(new FCRegionProbCalculator(exp_fc, c1, c2));
				}
			}
		}

		for (FCRegionProbCalculator f : tests) {
			System.out.println(f);
		}

		PrintWriter pw = FileUtils.getWriter(od, "index.html");
		BetaDistribution test = new BetaDistribution(10, 10);

		int imgidx = 0;

		// pc exists only when doplot is set, and it is destroyed only in that case.
		PlotCreator pc = !doplot ? null : new PlotCreator();

		for (FCRegionProbCalculator f : tests) {
			pw.printf("<h2> %s </h2>\n", f);
			pw.printf("<ul>\n");
			System.out.println(f);
			for (FuzzyElement up : regions) {
				pw.printf("\t<li>%s : p: %g</li>\n", up.region, f.getRegionProbability(up));
			}
			pw.printf("</ul>\n");

			if (doplot) {
				File imgf = new File(od, String.format("img_%05d.png", imgidx++));
				ImageUtils.saveImage(plot(pc, f, regions), imgf);
				pw.printf("<img src='%s'>\n", imgf.getName());
			}
			// Flushing after each calculator writes the page out as the run goes.
			pw.flush();
		}

		pw.close();
		if (doplot) {
			pc.destroy();
		}
	}

	/**
	 * A named log2 fold change class [first, second] on the corrected scale that
	 * getRegionProbability uses; either bound may be infinite.
	 */
	public static class FuzzyElement {
		public String name;
		public UPair<Double> region;

		/**
		 * Takes the name and the lower and upper bounds from the first three tab fields of a table
		 * line.
		 */
		FuzzyElement(String[] sp, FileUtils.Converter c) {
			c.set(sp);
			this.name = sp[0];
			region = UPair.createU(c.toDbl(1), c.toDbl(2));
		}

		FuzzyElement(String n, double d1, double d2) {
			this.name = n;
			region = UPair.createU(d1, d2);
		}

		@Override
		public String toString() {
			return String.format("%s: <%2.2f - %2.2f>", name, region.getFirst(), region.getSecond());
		}
	}

	/**
	 * Returns null for a null file, so main can fall back to DEFAULT_TABLE; otherwise every line
	 * of the file becomes one element.
	 */
	public static Vector<FuzzyElement> readFuzzyTable(File f) {
		if (f == null) {
			return null;
		}
		FileUtils.Converter c = new FileUtils.Converter();
		return ObjectGetter.map(FileUtils.getFieldSetIterator(f, "\t"), _sp -> new FuzzyElement(_sp, c));
	}

	/**
	 * Five classes that cover the whole line, with neighbours sharing bounds: below -1, -1 to
	 * -0.5, -0.5 to 0.5, 0.5 to 1, and above 1. Because region probabilities count (lower, upper],
	 * the five add up to 1 for any calculator.
	 */
	static Vector<FuzzyElement> DEFAULT_TABLE = ObjectGetter.toVector(
			new FuzzyElement[] { new FuzzyElement("--", Double.NEGATIVE_INFINITY, -1),
					new FuzzyElement("-", -1, -0.5), new FuzzyElement("no change", -0.5, 0.5),
					new FuzzyElement("+", 0.5, 1), new FuzzyElement("++", 1, Double.POSITIVE_INFINITY) });

	public static void main2(String[] args) {
		showSFCD();
	}
	
	static double PROB_AT = 0.1;
	static double LOWEST_P = Math.pow(10, -300); // minimum p-value used in
													// corrections

	static double getExpFC(BetaDistribution bd, double cred) {

		// Midpoint on the log2 scale of the central credible interval; with cred 0.05 it uses the
		// 2.5% and 97.5% beta quantiles. Unlike getCredFC, no clamping is applied, so infinite
		// ends pass straight into the midpoint.
		double lower = bd.inverseCumulativeProbability(cred / 2.);
		double upper = bd.inverseCumulativeProbability(1 - cred / 2.);

		double fc_lower = -NumUtils.logN(1. / lower - 1., 2.0);
		double fc_upper = -NumUtils.logN(1. / upper - 1., 2.0);
		return 0.5 * (fc_lower + fc_upper);
	}

	/**
	 * Fisher-style combination: -2 times the sum of the natural logs of the p-values, each floored
	 * at 1e-300, evaluated with the chi-squared cumulative probability at n^2 degrees of freedom
	 * for n values. Two p-values of 0.05 give a statistic of about 11.98 with 4 degrees of
	 * freedom. Empty input gives 0 degrees of freedom, which ChiSquaredDistribution rejects.
	 */
	static double combinePvalFisher(Vector<Double> pvals) {
		double value = -2. * NumUtils.sum(ObjectGetter.map(pvals, _p -> NumUtils.logN(Math.max(LOWEST_P, _p), Math.E)));
		ChiSquaredDistribution csd = new ChiSquaredDistribution(Math.pow(pvals.size(), 2));
		return csd.cumulativeProbability(value);
	}

	/**
	 * Scores whether obj1's count ratio differs from obj2's over replicate index pairs. For each
	 * pair, the narrower of the two 50% credible intervals marks the tested distribution and the
	 * wider one serves as reference. The tested mass below the reference's lower quartile and
	 * above its upper quartile measures a shift down or up. Returns the mean difference of
	 * interval midpoints and one minus the stronger mean directional mass.
	 */
	public static UPair<Double> calcSimpleDiffExp(UPair<Vector<Double>> obj1, UPair<Vector<Double>> obj2,
			boolean is_true) {

		int nrep1 = obj1.getFirst().size();
		// The second range takes its size from obj2's second side, while both objects are read
		// with the same indices, so both sides of both objects need at least this many replicates.
		int nrep2 = obj2.getSecond().size();
		double cred = 0.5;
		double FC_SHIFT = 0.;

		Vector<Double> lv = new Vector<Double>();
		Vector<Double> hv = new Vector<Double>();
		Vector<Double> fcs = new Vector<Double>();

		double weighted_p_up = 0., weighted_p_dh = 0., weight = 0.;

		Vector<UPair<Integer>> pairs = ObjectGetter.getPairs(IteratorUtils.rangev(nrep1),
				IteratorUtils.rangev(nrep2));

		for (UPair<Integer> up : pairs) {

			int i = up.getFirst(), j = up.getSecond();

			double count1 = obj1.getFirst().get(i);
			double count2 = obj1.getSecond().get(j);
			// Adding 1 to every count gives valid beta parameters when a count is 0.
			double alpha = count1 + 1;
			double beta = count2 + 1;
			double bgc1 = obj2.getFirst().get(i) + 1;
			double bgc2 = obj2.getSecond().get(j) + 1;

			BetaDistribution bd1 = new BetaDistribution(alpha, beta);
			BetaDistribution bd2 = new BetaDistribution(bgc1, bgc2);

			// convert to logFC space and get the cred
			UPair<Double> r1 = DiffObject.getCredFC(bd1, 0.5, 0.);
			UPair<Double> r2 = DiffObject.getCredFC(bd2, 0.5, 0.);

			double mfc1 = 0.5 * (r1.getFirst() + r1.getSecond());
			double mfc2 = 0.5 * (r2.getFirst() + r2.getSecond());
			double fcr1 = (r1.getSecond() - r1.getFirst());
			double fcr2 = (r2.getSecond() - r2.getFirst());

			// swap is true when obj1's interval is narrower. Then bd is obj1's beta and bgd is
			// obj2's, otherwise the reverse, so bd is always the narrower of the two.
			boolean swap = fcr1 < fcr2;
			BetaDistribution bd = swap ? bd1 : bd2;
			BetaDistribution bgd = swap ? bd2 : bd1;

			// With cred 0.5 the reference interval spans the 25% and 75% quantiles; FC_SHIFT 0
			// leaves it unchanged across the round trip to log2 and back.
			double lower = bgd.inverseCumulativeProbability(cred / 2.);
			double upper = bgd.inverseCumulativeProbability(1 - cred / 2.);

			double fc_lower = -NumUtils.logN(1. / lower - 1., 2.0) - FC_SHIFT;
			double fc_upper = -NumUtils.logN(1. / upper - 1., 2.0) + FC_SHIFT;

			lower = FCRegionProbCalculator.calcBetaDValue(fc_lower);
			upper = FCRegionProbCalculator.calcBetaDValue(fc_upper);

			// l is the tested mass below the reference interval, and h is the mass above it.
			double l = bd.cumulativeProbability(lower);
			double h = 1 - bd.cumulativeProbability(upper);

			lower = bd.inverseCumulativeProbability(0.025);
			upper = bd.inverseCumulativeProbability(0.975);
			fc_lower = -NumUtils.logN(1. / lower - 1., 2.0);
			fc_upper = -NumUtils.logN(1. / upper - 1., 2.0);

			// The entries are stored so that lv always measures obj1 lying below obj2 and hv obj1
			// lying above. When obj2 is the tested distribution, its mass above obj1's interval
			// goes into lv.
			if (swap) {
				lv.add(l);

				hv.add(h);
				fcs.add(mfc1 - mfc2);
			} else {
				lv.add(h);
				hv.add(l);
				fcs.add(mfc1 - mfc2);
			}
		}

		Collections.sort(lv);
		Collections.reverse(lv);

		Collections.sort(hv);
		Collections.reverse(hv);
		int ntest = Math.max(0, (nrep1 - 1) * (nrep2 - 1) - 1);
		ntest = (int) (lv.size() * 0.5);

		// ntest is half the list size, so the lists must not be empty; empty replicate lists make
		// get throw.
		double lp = lv.get(ntest);
		double hp = hv.get(ntest);
		double lpm = NumUtils.mean(lv);
		double hpm = NumUtils.mean(hv);
		double p = Math.max(lp, hp);
		// The final p is the larger of the two mean masses, and the returned second value is 1 -
		// p, so strong one-sided evidence gives a small value.
		p = Math.max(lpm, hpm);

		return UPair.createU(NumUtils.mean(fcs), 1. - p);

	}

	/**
	 * Overlap-based variant. For each replicate index pair, the two betas are ordered by the
	 * midpoint of their 95% intervals. p_higher is the lower beta's mass above the higher beta's
	 * 25% quantile, and p_lower is the higher beta's mass below the lower beta's 75% quantile;
	 * both shrink as the distributions separate.
	 */
	public static UPair<Double> calcSimpleDiffAltSplicLFC(UPair<Vector<Double>> obj1, UPair<Vector<Double>> obj2,
			boolean is_true) {

		int nrep1 = obj1.getFirst().size();
		int nrep2 = obj1.getSecond().size();
		double cred = 0.5;
		double FC_SHIFT = 0.1;

		Vector<Double> lv = new Vector<Double>();
		Vector<Double> hv = new Vector<Double>();
		Vector<Double> fcs = new Vector<Double>();

		double weighted_p_up = 0., weighted_p_dh = 0., weight = 0.;

		Vector<UPair<Integer>> pairs = ObjectGetter.getPairs(IteratorUtils.rangev(nrep1),
				IteratorUtils.rangev(nrep2));

		for (UPair<Integer> up : pairs) {

			int i = up.getFirst(), j = up.getSecond();

			BetaDistribution o1_bd = new BetaDistribution(obj1.getFirst().get(i) + 1, obj1.getSecond().get(j) + 1);
			double o1_fc = getExpFC(o1_bd, 0.05);

			BetaDistribution o2_bd = new BetaDistribution(obj2.getFirst().get(i) + 1, obj2.getSecond().get(j) + 1);
			double o2_fc = getExpFC(o2_bd, 0.05);

			BetaDistribution bd_lower = o1_fc < o2_fc ? o1_bd : o2_bd; 

			BetaDistribution bd_higher = o1_fc < o2_fc ? o2_bd : o1_bd;

			double p_higher = 1 - bd_lower.cumulativeProbability(bd_higher.inverseCumulativeProbability(cred / 2.));

			double p_lower = bd_higher.cumulativeProbability(bd_lower.inverseCumulativeProbability(1 - cred / 2.));

			lv.add(p_lower);
			hv.add(p_higher);
			fcs.add(o2_fc - o1_fc); // positive for up!

		}

		Collections.sort(lv);
		Collections.reverse(lv);
		Collections.sort(hv);
		Collections.reverse(hv);
		int ntest = Math.max(0, (nrep1 - 1) * (nrep2 - 1) - 1);
		// After the descending sort the last entry is each list's minimum. p is the larger of the
		// two minima, so the returned 1 - p is high only when both lists contain a small overlap.
		ntest = lv.size() - 1;

		double lp = lv.get(ntest);
		double hp = hv.get(ntest);

		double p = Math.max(lp, hp);
		return UPair.createU(NumUtils.mean(fcs), 1. - p);

	}

	/**
	 * Result of one gene or decoy comparison. getHitSimple fills gene, is_true, decoy, difffc and
	 * pval, and eval adds decoy_perc, decoy_perc_score and score to the first hit.
	 */
	static class DiffAltSplicHitInfo {
		String gene;
		boolean is_true;
		double score, score_raw;
		boolean decoy; // random counts!
		double difffc;
		double decoy_perc, decoy_perc_score;
		double prob, prob01;
		double prob_bg, prob_nd;
		double prob_bg_centered;
		double fdr, fdr_nd, fdr_bg;
		double pval;

		@Override
		public String toString() {
			return String.format("%s:%c : %2.2f decoy: %s", gene, (is_true ? 'T' : 'N'), score, decoy);
		}
	}

	// test two counts, one for iso1, one for iso2 - score is the better of both

	static DiffAltSplicHitInfo getHit(String gene, double step, boolean is_true, boolean decoy,
			HashMap<String, UPair<Vector<Double>>> objcounts, String m, String t1, String t2) {
		// Delegates with check_add_up false.
		return getHit(gene, step, is_true, decoy, objcounts, m, t1, t2, false);
	}

	/**
	 * Brings both objects to a comparable depth: the object whose larger side mean is higher is
	 * scaled down to the other object's larger side mean, and the other keeps factor 1. Example:
	 * obj1 side means 100 and 50 with obj2 means 20 and 40 give obj1 scale 0.4. If both maxima are
	 * 0 the inputs are returned as they are; if only one is 0, the other object is scaled to 0.
	 */
	public static UPair<UPair<Vector<Double>>> scale_counts(UPair<Vector<Double>> obj1_counts,
			UPair<Vector<Double>> obj2_counts) {

		UPair<Vector<Double>> scaled_counts_obj1 = UPair.createU(new Vector<Double>(), new Vector<Double>());
		UPair<Vector<Double>> scaled_counts_obj2 = UPair.createU(new Vector<Double>(), new Vector<Double>());

		double obj1_c1mean = NumUtils.mean(obj1_counts.get(true));
		double obj1_c2mean = NumUtils.mean(obj1_counts.get(false));

		double obj1_maxmean = Math.max(obj1_c1mean, obj1_c2mean);

		double obj2_c1mean = NumUtils.mean(obj2_counts.get(true));
		double obj2_c2mean = NumUtils.mean(obj2_counts.get(false));

		double obj2_maxmean = Math.max(obj2_c1mean, obj2_c2mean);

		double mm = Math.max(obj1_maxmean, obj2_maxmean);
		if (mm == 0) {
			return UPair.createU(obj1_counts, obj2_counts);
		}

		double obj1_scale = obj1_maxmean < obj2_maxmean ? 1 : obj2_maxmean / obj1_maxmean;

		double obj2_scale = obj1_maxmean < obj2_maxmean ? obj1_maxmean / obj2_maxmean : 1;

		// Loops over both sides, selected with get(true) and get(false), and writes the scaled
		// values into the new vectors created above.
		for (int i = 0; i < 2; i++) {
			scaled_counts_obj1.get(i == 0).addAll(ObjectGetter.map(obj1_counts.get(i == 0), _r -> obj1_scale * _r));
			scaled_counts_obj2.get(i == 0).addAll(ObjectGetter.map(obj2_counts.get(i == 0), _r -> obj2_scale * _r));
		}
		return UPair.createU(scaled_counts_obj1, scaled_counts_obj2);
	}

	/**
	 * Tests m against t1 and m against t2, each after scale_counts, and keeps the stronger result.
	 * pval is the smaller of the two scores, and difffc comes from that same comparison (from the
	 * second one on a tie). Decoy hits are never marked true.
	 */
	static DiffAltSplicHitInfo getHitSimple(String gene, double step, boolean is_true, boolean decoy,
			HashMap<String, UPair<Vector<Double>>> objcounts, String m, String t1, String t2, boolean check_add_up) {

		UPair<UPair<Vector<Double>>> scaled = scale_counts(objcounts.get(m), objcounts.get(t1));
		UPair<Double> res1 = calcSimpleDiffExp(scaled.getFirst(), scaled.getSecond(), false);
		scaled = scale_counts(objcounts.get(m), objcounts.get(t2));
		UPair<Double> res2 = calcSimpleDiffExp(scaled.getFirst(), scaled.getSecond(), false);

		DiffAltSplicHitInfo dashi = new DiffAltSplicHitInfo();
		dashi.gene = gene;

		dashi.difffc = res1.getSecond() < res2.getSecond() ? res1.getFirst() : res2.getFirst();
		dashi.is_true = is_true && !decoy;
		dashi.decoy = decoy;
		dashi.pval = Math.min(res1.getSecond(), res2.getSecond());

		return dashi;
	}

	/**
	 * test for samples to be different or not
	 * 
	 * first sample is cl, second tested
	 * 
	 * @param gene
	 * @param step
	 * @param is_true
	 * @param decoy
	 * @param objcounts
	 * @param m
	 * @param t1
	 * @param t2
	 * @param check_add_up
	 * @return
	 */
	static DiffAltSplicHitInfo getHit(String gene, double step, boolean is_true, boolean decoy,
			HashMap<String, UPair<Vector<Double>>> objcounts, String m, String t1, String t2, boolean check_add_up) {
		// Hits always take the simple beta-interval path.
		return getHitSimple(gene, step, is_true, decoy, objcounts, m, t1, t2, check_add_up);
	}

	/** the count lines after the header: key, then the comma separated counts of each condition */
	static HashMap<String, UPair<Vector<Double>>> readCounts(String[] lines) {
		HashMap<String, UPair<Vector<Double>>> rv = new HashMap<String, UPair<Vector<Double>>>();
		for (int i = 1; i < lines.length; i++) {
			if (lines[i].length() == 0)
				continue;
			String[] sp = lines[i].split("\t");
			rv.put(sp[0], UPair.createU(ObjectGetter.map(sp[1].split(","), _s -> Double.parseDouble(_s)),
					ObjectGetter.map(sp[2].split(","), _s -> Double.parseDouble(_s))));
		}
		return rv;
	}

	/**
	 * Scores one record. The first hit compares the real sets m, t1 and t2, and each random set
	 * prefix adds four decoy hits that mix random and real counts. nrandtotake limits how many
	 * prefixes are used: a negative value means all, in the map's key order, and 0 returns the
	 * real hit alone. Otherwise the real hit also gets the fraction of all hits at least as good
	 * by prob and by score, and a new score.
	 */
	static Vector<DiffAltSplicHitInfo> eval(String[] lines, int nrandtotake, double step, boolean checkaddup) {
		String[] sp = lines[0].split("\t");
		// Dropping the header's first character gives the gene; the last tab field is parsed as
		// the true/false class.
		String gene = sp[0].substring(1);
		boolean cl = Boolean.parseBoolean(sp[sp.length - 1]);

		HashMap<String, UPair<Vector<Double>>> objcounts = readCounts(lines);

		Vector<DiffAltSplicHitInfo> rv = ObjectGetter.toVector(new DiffAltSplicHitInfo[] {
				getHit(gene, step, cl, false, objcounts, "m", "t1", "t2", checkaddup) });

		// A key such as random3.t1 yields the prefix random3, whose .m, .t1 and .t2 sets are then
		// used.
		Vector<String> randomkeys = ObjectGetter.filter_and_map(objcounts.keySet(),
				_s -> _s.startsWith("random") && _s.endsWith(".t1"), _s -> _s.substring(0, _s.length() - 3));

		int nrand = 0;
		for (String r : randomkeys) {

			if (nrandtotake >= 0 && ++nrand > nrandtotake) {
				break;
			}

			rv.add(getHit(gene, step, cl, true, objcounts, r + ".m", r + ".t1", r + ".t1"));
			rv.add(getHit(gene, step, cl, true, objcounts, r + ".m", r + ".t2", r + ".t2"));
			rv.add(getHit(gene, step, cl, true, objcounts, r + ".m", "t1", "t2"));
			rv.add(getHit(gene, step, cl, true, objcounts, "m", r + ".t1", r + ".t2"));
		}
		if (nrandtotake == 0) {
			return rv;
		}
		NumUtils.max(ObjectGetter.filter(rv, _t -> _t.decoy), _t -> _t.score);
		double bestdecoyprob = NumUtils.min(ObjectGetter.filter(rv, _t -> _t.decoy), _t -> _t.prob);

		// Both fractions count the real hit itself. They are computed before score is reassigned,
		// so the score comparison uses the earlier value; the new score is the lowest decoy prob
		// minus the real hit's prob.
		int better_decoy = ObjectGetter.filteredSize(rv, _t -> _t.prob <= rv.get(0).prob);
		rv.get(0).decoy_perc = ((double) better_decoy) / (double) rv.size();
		better_decoy = ObjectGetter.filteredSize(rv, _t -> _t.score >= rv.get(0).score);
		rv.get(0).decoy_perc_score = ((double) better_decoy) / (double) rv.size();

		rv.get(0).score = bestdecoyprob - rv.get(0).prob;
		return rv;
	}

	/**
	 * Selects predictions whose getter value is at most F and returns recall and precision in
	 * percent. With 50 trues overall and 40 selected, 30 of them true, the result is 60 and 75. An
	 * empty selection makes precision 0/0, which is NaN.
	 */
	public static UPair<Double> getQual(int numtrues, Vector<DiffAltSplicHitInfo> predictions, final double F,
			ObjectGetter.MapGetter<DiffAltSplicHitInfo, Double> getter) {
		Vector<Boolean> sel = ObjectGetter.filter_and_map(predictions, _t -> getter.get(_t) <= F, _p -> _p.is_true);
		int ntruehit = ObjectGetter.filteredSize(sel, _p -> _p);
		return UPair.createU((100. * ntruehit / numtrues), (100. * ntruehit / sel.size()));
	}

	/**
	 * Formats getQual's recall and precision for one cutoff.
	 */
	static String getQInfo(String name, int ntruehit, Vector<DiffAltSplicHitInfo> predictions, final double F,
			ObjectGetter.MapGetter<DiffAltSplicHitInfo, Double> getter) {
		UPair<Double> q = getQual(ntruehit, predictions, F, getter);
		return String.format("%s: cut: %2.2f recall: %2.2f prec. %2.2f", name, F, q.getFirst(), q.getSecond());
	}

	/**
	 * Reduces each gene's hits to a single prediction, the first after sorting them by score, and
	 * then evaluates those predictions.
	 */
	public static Vector<DiffAltSplicHitInfo> doPlots(String n, PlotCreator pc,
			HashMap<String, Vector<DiffAltSplicHitInfo>> g2scores,
			ObjectGetter.MapGetter<DiffAltSplicHitInfo, Double> scoregetter, String name, File od,
			boolean correct_multiple) {
		Vector<DiffAltSplicHitInfo> predictions = ObjectGetter.map(g2scores.values(),
				_v -> NumUtils.sort(_v, _t -> scoregetter.get(_t), true).get(0));
		doPlots(n, pc, predictions, scoregetter, name, od, correct_multiple);
		return predictions;
	}

	/**
	 * Evaluates ranked predictions. After sorting by score, precision and recall are recorded at
	 * each false prediction and optionally adjusted with Benjamini-Hochberg. When pc is set, they
	 * are plotted together with score histograms. Recall and precision are printed for a range of
	 * cutoffs, and an ROC curve with its AUROC summarizes the ranking.
	 */
	public static void doPlots(String n, PlotCreator pc, Vector<DiffAltSplicHitInfo> predictions,
			ObjectGetter.MapGetter<DiffAltSplicHitInfo, Double> scoregetter, String name, File od,
			boolean correct_multiple) {
		int numtrues = ObjectGetter.filteredSize(predictions, _p -> _p.is_true);

		int nfp = 0;

		NumUtils.sort(predictions, _d -> scoregetter.get(_d), true);
		Vector<Tuple3<Double, Double, Double>> score2info_raw = new Vector<Tuple3<Double, Double, Double>>();
		Vector<Tuple3<Double, Double, Double>> score2info_fdr = new Vector<Tuple3<Double, Double, Double>>();

		// Example for the order T, T, F, T, F with 3 trues: at i 2, ntp 2 gives recall and
		// precision of 66.7; at i 4, ntp 3 gives recall 100 and precision 60. Only false entries
		// produce points.
		for (int i = 0; i < predictions.size(); i++) {

			if (!predictions.get(i).is_true) {
				nfp++;
				int ntp = i + 1 - nfp;
				double rec = (100. * ntp / numtrues);
				double prec = (100. * ntp / ((i + 1.)));
				score2info_raw.add(Tuple3.create(scoregetter.get(predictions.get(i)), prec, rec));
				score2info_fdr.add(Tuple3.create(scoregetter.get(predictions.get(i)), prec, rec));
			}
		}

		// Treats 1 - score as a p-value, adjusts it, and stores 1 - adjusted back as the score
		// coordinate, so the plots stay on the score scale.
		if (correct_multiple) {
			BenjaminiHochberg.adjust_pvalues(score2info_fdr, _p -> 1. - _p.get0(),
					_p -> _p.getFirst().set0(1. - _p.getSecond()));
		}

		Vector<Tuple3<Double, Double, Double>> score2info = correct_multiple ? score2info_fdr : score2info_raw;

		if (pc != null)

		{

			pc.line("prec", score2info, _i -> _i.get0(), _i -> _i.get1());
			pc.line("rec", score2info, _i -> _i.get0(), _i -> _i.get2());
			pc.setTitle("%d pred (%d T , %d N)", predictions.size(), numtrues, predictions.size() - numtrues);
			pc.setLabels(name, "qual", "bottomright");
			pc.writeImage(new File(od, n + "_q_ " + (name) + ".png"));

			if (correct_multiple) {
				pc.line("prec", score2info, _i -> _i.get0(), _i -> _i.get1());
				pc.line("rec", score2info, _i -> _i.get0(), _i -> _i.get2());
				pc.setLimits(0., 0.2, 80., 100.);
			} else {
				pc.line("prec", score2info, _i -> _i.get0(), _i -> _i.get1());
				pc.line("rec", score2info, _i -> _i.get0(), _i -> _i.get2());
				pc.setLimits(0.8, 1., 80., 100.);
			}
			pc.setTitle("%d pred (%d T , %d N)", predictions.size(), numtrues, predictions.size() - numtrues);
			pc.setLabels(name, "qual", "topleft");
			pc.writeImage(new File(od, n + "_q10_ " + (name) + ".png"));

			Vector<DiffAltSplicHitInfo> trues = ObjectGetter.filter(predictions, _t -> _t.is_true);
			Vector<DiffAltSplicHitInfo> negatives = ObjectGetter.filter(predictions, _t -> !_t.is_true);

			pc.hist("T", ObjectGetter.map(trues, _t -> scoregetter.get(_t)), 50, false, true);
			pc.hist("N", ObjectGetter.map(negatives, _t -> scoregetter.get(_t)), 50, false, true);
			pc.setTitle("%d pred (%d T , %d N)", predictions.size(), numtrues, predictions.size() - numtrues);
			pc.setLabels(name, "freq", "topright");
			pc.writeImage(new File(od, n + "_hist_ " + (name) + ".png"));
		}

		// The cutoffs run from 0.05 to 0.5 on 1 - score, which means scores of at least 0.95 down
		// to at least 0.5.
		for (double f = 0.05; f <= 0.5; f += 0.01) {
			System.out.printf("%s: %s\n", n, getQInfo(name, numtrues, predictions, f, _t -> 1. - scoregetter.get(_t)));
		}
		// The ROC input is (score, is_true) in sorted order, and the AUROC is printed in percent.
		RocInfo ri = new RocInfo();
		Vector<Pair<Double, Boolean>> result = ObjectGetter.map(predictions,
				_t -> Pair.create(scoregetter.get(_t), _t.is_true));

		NumUtils.sort(result, _p -> _p.getFirst(), true);
		ri.calc_roc(result, false);
		System.out.printf("%s %s(%d pred) AUROC: %2.2f\n", n, name, predictions.size(), 100 * ri.getAUROC());

		if (pc != null)

		{
			pc.line(String.format("%s AUROC: %2.2f", name, 100 * ri.getAUROC()), ri.getData(), _p -> _p.getFirst(),
					_p -> _p.getSecond());
			pc.setTitle("%d pred (%d T , %d N)", predictions.size(), numtrues, predictions.size() - numtrues);
			pc.setLabels("FPR", "TPR", "bottomright");
			pc.writeImage(new File(od, n + "_" + name + "_roc_.png"));
		}
	}

	/**
	 * Reads a file as records, each a header line starting with '>' plus the lines up to the next
	 * header, and hands them out as string arrays. One record is read ahead, so hasNext can answer
	 * from n.
	 */
	static class BIterator implements Iterator<String[]> {
		PeakableIterator<String> it;
		Vector<String> buffer = new Vector<String>();
		String[] n;

		public BIterator(File f) {
			it = new PeakableIterator<String>(FileUtils.getLineIterator(f));
			readNext();
		}

		/**
		 * Reads the next record into n, or leaves n null at the end of the file. The first line
		 * read counts as a header whatever it starts with. Its tab fields 3 and 4, taken after the
		 * first character, must exist, and the returned flag says whether both start with AT.
		 * Empty lines stay inside the current record.
		 */
		boolean readNext() {
			buffer.clear();
			n = null;
			boolean ok = true;
			if (it.hasNext()) {
				buffer.add(it.next());
				String[] sp = buffer.get(0).substring(1).split("\t");
				ok = sp[3].startsWith("AT") && sp[4].startsWith("AT");
			}

			while (it.hasNext() && (it.peak().length() == 0 || it.peak().charAt(0) != '>')) {
				buffer.add(it.next());

			}

			// Nothing was read, so n stays null and hasNext becomes false.
			if (buffer.size() == 0)
				return true;
			n = buffer.toArray(new String[0]);

			return ok;
		}

		@Override
		public boolean hasNext() {
			return n != null;
		}

		/**
		 * Synchronized so that each concurrent caller gets a whole record and the read-ahead moves
		 * on once per call.
		 */
		@Override
		public synchronized String[] next() {
			String[] rv = n;
			readNext();
			return rv;
		}
	}

	/**
	 * Parses the options, sets the shared static background settings, then runs one mode. simul
	 * shows the simulation table and returns. plot writes explanation images into od. predict
	 * ranks genes from a record file and shows summary plots. test evaluates hits and decoys from
	 * a record file and writes quality plots.
	 */
	public static void main(String[] args) {
		SimpleOptionParser cmd = new SimpleOptionParser("od", "ftable", "plot", "simul", "test", "name", "nrand", "checkaddup",
				"pshift", "glists", "predict", "ndat", "bgsd", "bgfactor", "step");
		cmd.setDir("od");
		cmd.setFile("ftable", "predict");
		cmd.setOptional("ftable", "od", "test", "name", "glists", "predict");
		cmd.setSwitches("plot", "simul", "checkaddup");
		cmd.setInt("nrand");
		cmd.setDouble("pshift", "ndat", "bgsd", "bgfactor", "step");
		cmd.setDefault("step", "0.1");
		cmd.setDefault("nrand", "-1");
		cmd.setDefault("ndat", "0.0");
		cmd.setDefault("pshift", "0.1");
		cmd.setDefault("bgsd", "0.5");
		cmd.setDefault("bgfactor", "2.5");

		if (!OptionParser.parseParams(args, true, false, true, true, cmd)) {
			return;
		}

		final double STEP = cmd.getDouble("step");
		
		// Later calculations read these static fields, so they are set before any mode runs.
		BGND = new NormalDistribution(0, cmd.getDouble("bgsd"));
		ND_AT = cmd.getDouble("ndat");
		BGFACTOR = cmd.getDouble("bgfactor");

		double PSHIFT = cmd.getDouble("pshift");
		int nrand = cmd.getInt("nrand");

		Vector<FuzzyElement> ft = readFuzzyTable(cmd.getOptionalFile("ftable"));
		ft = ft == null ? DEFAULT_TABLE : ft;
		boolean checkaddup = cmd.isSet("checkaddup");
		File od = cmd.getOptionalFile("od");

		System.err.printf("ND: %2.2f\n", ND_AT);
		if (cmd.isSet("simul")) {
			showSimulTable(explain_diffaltsplic());
			return;
		}
		if (cmd.isSet("plot")) {
			explain(cmd.getFile("od"));
		}

		if (cmd.isOptionSet("predict")) {
			if (cmd.isOptionSet("glists")) {
				for (String[] sp : FileUtils.getFieldSets(cmd.getFile("glists"), "\t")) {
					HashSet<String> trues = FileUtils.readSet(new File(sp[1]));
					System.out.printf("%s: %d\n", sp[0], trues.size());
				}
			}

			HashMap<String, Vector<DiffAltSplicHitInfo>> g2scores = new HashMap<String, Vector<DiffAltSplicHitInfo>>();
			// eval with 0 random sets returns one hit per record, and the results are merged under
			// a lock on g2scores.
			ThreadUtils.runLambdas(new BIterator(cmd.getFile("predict")), _n -> {
				Vector<DiffAltSplicHitInfo> res = eval(_n, 0, STEP, checkaddup);

				HashMap<String, Vector<DiffAltSplicHitInfo>> cl = null;
				synchronized (g2scores) {
					ObjectGetter.apply(res, _dashi -> MapBuilder.<String, DiffAltSplicHitInfo>updateV(g2scores,
							_dashi.gene, _dashi));
				}
			}, 10, 500, true, 100, null);

			// For each gene the first hit after sorting by pval is kept; Benjamini-Hochberg then
			// writes each adjusted value into fdr.
			Vector<DiffAltSplicHitInfo> predictions = ObjectGetter.map(g2scores.values(),
					_v -> NumUtils.sort(_v, _t -> _t.pval, false).get(0));

			HashMap<String, DiffAltSplicHitInfo> g2d = ObjectGetter.buildReverseMap(predictions, _p -> _p.gene);
			BenjaminiHochberg.adjust_pvalues(predictions, _p -> _p.pval, _p -> _p.getFirst().fdr = _p.getSecond());
			
			NumUtils.sort(predictions, _d -> _d.pval, false);
			System.out.printf("prob distrib: %s, %s\n",
					NumUtils.getNumInfo(predictions, _p -> _p.pval).getInfoWithQ(),
					ObjectGetter.map(VectorUtils.slice(predictions, 0, 20), _t -> _t.pval));

			System.out.printf("preds: %d\n", predictions.size());
			HashMap<String, HashSet<String>> sets = new HashMap<String, HashSet<String>>();
			HashSet<String> inset = new HashSet<String>();

			// Each glists line holds a set name and the path of a file listing that set's genes;
			// inset is the union of all the sets.
			if (cmd.isOptionSet("glists")) {
				for (String[] sp : FileUtils.getFieldSets(cmd.getFile("glists"), "\t")) {
					HashSet<String> trues = FileUtils.readSet(new File(sp[1]));
					sets.put(sp[0], trues);
					inset.addAll(trues);
				}
			}

			// Rank of each gene in the pval-sorted list, used for the boxplots of each set.
			HashMap<String, Integer> p2rank = ObjectGetter.buildIndexMap(predictions, _t -> _t.gene);

			PlotCreator pc = new PlotCreator();
			PlotCreator.BoxPlotBuilder bpb = pc.buildBoxPlot();
			Vector<BufferedImage> v = new Vector<BufferedImage>();
			for (Map.Entry<String, HashSet<String>> e : sets.entrySet()) {
				HashSet<String> trues = e.getValue();
				String n = e.getKey();

				System.out.printf("%s : %s\n", n, ObjectGetter.map(trues, _i -> p2rank.get(_i)));

				bpb.addBox(n,
						NumUtils.getNumInfo(ObjectGetter.map(trues, _i -> p2rank.get(_i))).quantiles);
			}
			bpb.addBox("confirmed", NumUtils.getNumInfo(ObjectGetter.map(inset, _i -> p2rank.get(_i))).quantiles);

			pc.setLabels("", "rank", null);
			pc.setTitle("%d genes considered", predictions.size());
			v.add(bpb.plot());

			Vector<Pair<String, Vector<DiffAltSplicHitInfo>>> plots = ObjectGetter.toVector(
					new Pair[] { Pair.create("confirmed", ObjectGetter.filter(predictions, _t -> inset.contains(_t.gene))),
							Pair.create("unconf.", ObjectGetter.filter(predictions, _t -> !inset.contains(_t.gene))),
							Pair.create("all", predictions), });

			bpb = pc.buildBoxPlot();

			// CALL_T is -log10(0.05), about 1.30. MAXFDR caps the plotted -log10 fdr values at 0.2
			// above the largest value and at most 10, so an fdr of zero does not plot at infinity.
			final double CALL_T = -NumUtils.logN(0.05, 10.);
			final double MAXFDR = Math.min(10, NumUtils.max(predictions, _p->-NumUtils.logN(_p.fdr, 10.)) +0.2); 
			NumUtils.NumberGetter<DiffAltSplicHitInfo, Double> ygetter = _p -> Math.min(MAXFDR, -NumUtils.logN(_p.fdr, 10));
			for (String s : sets.keySet()) {
				final HashSet<String> h = sets.get(s);
				bpb.addBox(s, NumUtils.getNumInfo(ObjectGetter.filter(predictions, _p -> h.contains(_p.gene)), ygetter).quantiles);
			}
			for (int i = 0; i < plots.size(); i++) {
				bpb.addBox(plots.get(i).getFirst(), NumUtils.getNumInfo(plots.get(i).getSecond(), ygetter).quantiles);
			}

			// add threshold

			pc.abline("", null, CALL_T, null, null);
			pc.setLabels("", "-log10(pval)", null);
			pc.setTitle("%d genes considered", predictions.size());

			v.add(bpb.plot());

			for (int i = 0; i < plots.size(); i++) {
				String n = plots.get(i).getFirst();
				Vector<DiffAltSplicHitInfo> uv = plots.get(i).getSecond();

				Vector<DiffAltSplicHitInfo> unconfirmed = ObjectGetter.filter(uv, _i -> !inset.contains(_i.gene));
				if (unconfirmed.size() > 0)
					pc.scatter(
							String.format("unconformed (%d/%d)",
									ObjectGetter.filteredSize(unconfirmed, _p -> ygetter.get(_p) >= CALL_T),
									unconfirmed.size()),
							unconfirmed, _p -> _p.difffc, ygetter);

				for (String s : sets.keySet()) {
					HashSet<String> h = sets.get(s);
					Vector<DiffAltSplicHitInfo> sv = ObjectGetter.filter(uv, _i -> h.contains(_i.gene));
					if (sv.size() == 0)
						continue;
					pc.scatter(
							String.format("%s (%d/%d)", s,
									ObjectGetter.filteredSize(sv, _p -> ygetter.get(_p) >= CALL_T), sv.size()),
							sv, _p -> _p.difffc, ygetter);
				}

				pc.abline("0.05", null, CALL_T, null, null);
				pc.setLabels("log2(diff-fc)", "-log10(adj. pval)", "top");
				pc.setTitle("%s: %d genes", plots.get(i).getFirst(), uv.size());
				pc.setLimits(null, null, 0., 1.1 * MAXFDR);
				v.add(pc.getImage());
			}

			ImageUtils.showImage("test", ImageUtils.concat(v));
			pc.destroy();

			return;
		}

		// Test mode keeps each record's real hit per gene together with its class, and keeps
		// decoys separately. At the end the full set is evaluated with score 1 - pval and
		// Benjamini-Hochberg correction.
		if (cmd.isOptionSet("test")) {

			PlotCreator pc = cmd.isSet("plot") ? new PlotCreator() : null;

			String prefix = cmd.getOptionalValue("name", "distrib");

			// nrand== -1 take all!
			HashMap<String, Boolean> g2cl = new HashMap<String, Boolean>();
			HashMap<String, Vector<DiffAltSplicHitInfo>> g2scores = new HashMap<String, Vector<DiffAltSplicHitInfo>>();
			Vector<DiffAltSplicHitInfo> decoys = new Vector<DiffAltSplicHitInfo>();
			HashMap<String, Vector<DiffAltSplicHitInfo>> decoy2scores = new HashMap<String, Vector<DiffAltSplicHitInfo>>();

			Vector<UPair<Vector<UPair<Integer>>>> permutations = null;

			int nproc = 0;
			Vector<String> toall = new Vector<String>();

			Vector<Tuple3<String, ObjectGetter.MapGetter<DiffAltSplicHitInfo, Double>, Boolean>> scores = ObjectGetter.toVector(
					new Tuple3[] {
							Tuple3.create("fdrfinal",
									(ObjectGetter.MapGetter<DiffAltSplicHitInfo, Double>) _t -> 1. - _t.pval, true), });

			ThreadUtils.runLambdas(new BIterator(cmd.getFile("test")), _n -> {
				Vector<DiffAltSplicHitInfo> res = eval(_n, nrand, STEP, checkaddup);

				HashMap<String, Vector<DiffAltSplicHitInfo>> cl = null;
				synchronized (g2scores) {
					for (DiffAltSplicHitInfo dashi : res) {
						if (!dashi.decoy) {
							g2cl.put(dashi.gene, dashi.is_true);
							MapBuilder.<String, DiffAltSplicHitInfo>updateV(g2scores, dashi.gene, dashi);
						}

						else {
							MapBuilder.<String, DiffAltSplicHitInfo>updateV(decoy2scores, dashi.gene, dashi);
							decoys.add(dashi);
						}
					}

					// A snapshot is taken only when the gene count is a multiple of 100 and random
					// sets are in use. The vectors are cloned under the lock so that plotting can
					// run outside it.
					if (g2scores.size() % 100 != 0)
						return;
					if (nrand == 0)
						return;
					cl = ObjectGetter.buildMap(g2scores.entrySet(), _e -> _e.getKey(),
							_e -> ObjectGetter.cloneVector(_e.getValue()));
				}
				if (cl != null && pc != null) {
					HashMap<String, Vector<DiffAltSplicHitInfo>> CL = cl;
					synchronized (pc) {
						ObjectGetter.apply(scores, _s -> doPlots(prefix, pc, CL, _s.get1(), _s.get0(), od, _s.get2()));
					}
				}

				return;
			}, 10, 500, true, 100, null);
			// pc is null here when plot is off; doPlots then skips its plots but still prints the
			// cutoffs and the AUROC.
			ObjectGetter.apply(scores, _s -> doPlots(prefix, pc, g2scores, _s.get1(), _s.get0(), od, _s.get2()));
			if (pc != null)
				pc.destroy();
		}
	}
}
