/*
 * Tests whether the numbers attached to a DAG entry's members differ in distribution from the
 * numbers of all other items, using the Apache Commons Math two-sample Kolmogorov–Smirnov test.
 * calcEnrich and calcMappedEnrich split a universe into the entry's members and the rest, and look
 * up each member's number through a NumberGetter. They drop nulls and wrap the p-value in a
 * ScoredSet. _rankDAG runs this over many entries, reports progress and partial results to an
 * optional handler, and sorts the outcome by p-value. A separate signed statistic gives the
 * direction of the largest CDF gap.
 */
package lmu.utils.enrichment;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import lmu.utils.ExceptionManager;
import lmu.utils.LogConfig;
import lmu.utils.Logger;
import lmu.utils.NonBlockingHandler;
import lmu.utils.NumUtils;
import lmu.utils.ObjectGetter;
import lmu.utils.SetInfo;
import lmu.utils.dag.DAGEntry;
import lmu.utils.dag.DAGEntryMapper;

import org.apache.commons.math3.stat.inference.KolmogorovSmirnovTest;
import org.apache.commons.math3.util.MathArrays;

public class KolmogorowSmirnov {

	public static double getKSPvalue(Vector<? extends Number> in_set,
			Vector<? extends Number> bg) {
		return getKSPvalue(in_set, bg, false);
	}

	public static double getSignedKSStat(Vector<Double> x, Vector<Double> y, boolean verbose) {
		return getSignedKSStat(NumUtils.toDoubleArray(x),
				NumUtils.toDoubleArray(y), verbose);
	}

	public static double getSignedKSStat(Vector<Double> x, Vector<Double> y) {
		return getSignedKSStat(NumUtils.toDoubleArray(x),
				NumUtils.toDoubleArray(y), false);
	}

	/**
	 * Walks the sorted x values and compares x's empirical CDF at each value with y's CDF at the
	 * same point, then returns the largest signed gap. Sorting happens on copies, so the callers'
	 * arrays keep their order.
	 */
	public static double getSignedKSStat(double[] x, double[] y, boolean verbose) {
		double[] sx = MathArrays.copyOf(x);
		double[] sy = MathArrays.copyOf(y);
		Arrays.sort(sx);
		Arrays.sort(sy);
		int n = sx.length;
		int m = sy.length;
		double val;
		double cdf_x;
		double cdf_y;
		double supD = 0.0;
		double xdiff1 = 0.0;
		double xdiff2 = 0.0;
		double curD;
		for (int i = 0; i < n; i++) {
			val = sx[i];
			cdf_x = (((double) (i + 1)) / (double) n);
			// binarySearch returns a match index or -(insertion point)-1: for sy = [1,3,5], val 3
			// gives index 1 and cdf_y 2/3, while val 2 gives -2, insertion point 1 and cdf_y 1/3.
			// With repeated values a match may land on any copy.
			int xIndex = Arrays.binarySearch(sy, sx[i]);
			cdf_y = (xIndex >= 0) ? ((double) (xIndex + 1) / (double) m)
					: ((-((double) xIndex) - 1) / (double) m);
			// The sign flips for negative values: with cdf_x 0.5 and cdf_y 0.2, val -1 gives 0.3
			// while val 1 gives -0.3.
			curD = val < 0 ? cdf_x - cdf_y : cdf_y - cdf_x;
			if (verbose)
				System.out.printf("i: %d : %2.2f y: %.2f x: %.2f curd: %.2f\n",
						i, sx[i], cdf_y, cdf_x, curD);
			// The largest positive difference is kept in xdiff1 and the most negative in xdiff2;
			// the one with the larger magnitude is returned.
			if (curD > xdiff1) {
				xdiff1 = curD;
				if (verbose)
					System.out.printf("MAX\n");
			}
			if (curD < xdiff2) {
				xdiff2 = curD;
			}
		}

		// When both extremes have equal magnitude the negative one is returned; with no gap at all
		// the result is 0.0.
		return Math.abs(xdiff1) > Math.abs(xdiff2) ? xdiff1 : xdiff2;
	}

	public static double getKSPvalue(Vector<? extends Number> in_set,
			Vector<? extends Number> bg, boolean approx) {

		KolmogorovSmirnovTest ks = new KolmogorovSmirnovTest();
		// Fewer than two values on either side returns 1.0 without running the test.
		if ((in_set.size() < 2) || (bg.size() < 2))
			return 1.0;
		else {
			// approx feeds the statistic from getKSStat into the asymptotic p-value. Otherwise the
			// library's default two-sample test works on the raw values.
			if (approx)
				return ks.approximateP(getKSStat(in_set, bg), in_set.size(),
						bg.size());
			else
				return ks.kolmogorovSmirnovTest(NumUtils.toDoubleArray(NumUtils
						.toDoubles(in_set)), NumUtils.toDoubleArray(NumUtils
						.toDoubles(bg)));
		}
	}

	public static double getKSStat(Vector<? extends Number> in_set,
			Vector<? extends Number> bg) {

		KolmogorovSmirnovTest ks = new KolmogorovSmirnovTest();
		// The same size guard as in getKSPvalue applies, so tiny samples report 1.0 here too.
		if ((in_set.size() < 2) || (bg.size() < 2))
			return 1.0;
		else {
			return ks.kolmogorovSmirnovStatistic(NumUtils.toDoubleArray(NumUtils
					.toDoubles(in_set)), NumUtils.toDoubleArray(NumUtils
					.toDoubles(bg)));
		}
	}

	public static <B extends Number> ScoredSet<DAGEntry> calcMappedEnrich(
			DAGEntryMapper dem, DAGEntry de, Set<Integer> all,
			NumUtils.NumberGetter<Integer, B> ng) {
		return calcMappedEnrich(dem, de,
				dem.getEntryIndecesVector(de, false), all, ng);
	}

	/**
	 * calculates the KS p-value of the values of the entry's indices against
	 * the values of the remaining indices
	 */
	public static <B extends Number> ScoredSet<DAGEntry> calcMappedEnrich(
			DAGEntryMapper dem, DAGEntry de, Vector<Integer> de_indeces_vector,
			Set<Integer> all, NumUtils.NumberGetter<Integer, B> ng) {
		// Duplicate indices collapse into one. The background is every index of all that is not in
		// the entry, and entry indices are kept even when all lacks them.
		HashSet<Integer> sel = ObjectGetter.toSet(de_indeces_vector);
		Set<Integer> bg_idx = SetInfo.minus(all, sel);
		// Indices whose getter returns null are dropped, so |set| and |bg| count the values that
		// reached the test, not the indices.
		Vector<B> selected = ObjectGetter.filter(
				ObjectGetter.map(sel, a -> ng.get(a)), n -> n != null);
		Vector<B> background = ObjectGetter.filter(ObjectGetter.map(bg_idx,
				a -> ng.get(a)), n -> n != null);
		double pval = getKSPvalue(selected, background);
		ScoredSet<DAGEntry> ss = new ScoredSet<DAGEntry>(de, pval,
				selected.size());
		ss.setOtherScore("|set|", selected.size());
		ss.setOtherScore("|bg|", background.size());
		return ss;
	}

	public static <A, B extends Number> ScoredSet<DAGEntry> calcEnrich(final DAGEntryMapper<A> dem,
			DAGEntry de, Set<A> all, NumUtils.NumberGetter<A, B> ng) {
		// Works like the mapped variant, but members come from getEntryVector and are looked up
		// directly as objects, not as indices.
		HashSet<A> sel = ObjectGetter.toSet(dem.getEntryVector(de, false));
		Set<A> bg = SetInfo.minus(all, sel);
		Vector<B> selected = ObjectGetter.filter(
				ObjectGetter.map(sel, a -> ng.get(a)), n -> n != null);
		Vector<B> background = ObjectGetter.filter(ObjectGetter.map(bg,
				a -> ng.get(a)), n -> n != null);
		double pval = getKSPvalue(selected, background);
		ScoredSet<DAGEntry> ss = new ScoredSet<DAGEntry>(de, pval,
				selected.size());
		ss.setOtherScore("|set|", selected.size());
		ss.setOtherScore("|bg|", background.size());
		return ss;
	}

	/**
	 * Groups significant items, a set's items, their overlap and the items only in the set, plus a
	 * flag. The no-argument form starts with four empty HashSets and the flag false.
	 */
	public static class OverlapInfos<A> {
		Collection<A> sig;
		Collection<A> set;
		Collection<A> ov;
		Collection<A> setOnly;
		boolean intvec;

		public OverlapInfos(Collection<A> sig, Collection<A> set,
				Collection<A> ov, Collection<A> setOnly, boolean intvec) {
			super();
			this.sig = sig;
			this.set = set;
			this.ov = ov;
			this.setOnly = setOnly;
			this.intvec = intvec;
		}

		public OverlapInfos() {
			super();
			this.sig = new HashSet<A>();
			this.set = new HashSet<A>();
			this.ov = new HashSet<A>();
			this.setOnly = new HashSet<A>();
		}
	}

	/**
	 * Ranks every annotated entry of the mapper without progress reporting.
	 */
	public static <B extends Number> Vector<ScoredSet<DAGEntry>> rankMappedDAG(
			DAGEntryMapper dem, Collection<Integer> all,
			NumUtils.NumberGetter<Integer, B> ng) {
		return _rankDAG(true, dem, null, all, ng, null);
	}

	public static <B extends Number> Vector<ScoredSet<DAGEntry>> rankMappedDAG(
			DAGEntryMapper dem, Collection<Integer> all,
			NumUtils.NumberGetter<Integer, B> ng,
			NonBlockingHandler<Vector<ScoredSet<DAGEntry>>> handler) {
		return _rankDAG(true, dem, null, all, ng, handler);
	}

	public static <B extends Number> Vector<ScoredSet<DAGEntry>> rankMappedDAG(
			DAGEntryMapper dem, Collection<DAGEntry> todo,
			Collection<Integer> all, NumUtils.NumberGetter<Integer, B> ng,
			NonBlockingHandler<Vector<ScoredSet<DAGEntry>>> handler) {
		return _rankDAG(true, dem, todo, all, ng, handler);
	}

	public static <A, B extends Number> Vector<ScoredSet<DAGEntry>> _rankDAG(
			boolean mapped,
			DAGEntryMapper dem,
			Collection<DAGEntry> todo,
			Collection<A> all, NumUtils.NumberGetter<A, B> ng,
			NonBlockingHandler<Vector<ScoredSet<DAGEntry>>> handler) {
		Logger log = LogConfig.getLogger();
		Vector<ScoredSet<DAGEntry>> ranked = new Vector<ScoredSet<DAGEntry>>();
		log.debug("got %d todo set, check for annotated",
				ObjectGetter.getSize(todo));
		todo = todo == null ? dem.getAnnotatedDAGEntries(false) : todo;
		log.info("after check %d ", ObjectGetter.getSize(todo));
		// all is turned into a set once and shared by every entry's background computation.
		Set<A> allset = ObjectGetter.toSet(all);
		int idx = 0;
		for (DAGEntry de : todo) {
			try {
				log.debug("adding " + de.getName());
				// mapped selects calcMappedEnrich, which works on integer indices; otherwise
				// calcEnrich works on the entries' own objects.
				ranked.add(mapped ? calcMappedEnrich(dem, de,
						(Set<Integer>) allset, (NumUtils.NumberGetter) ng) : calcEnrich(dem, de,
						allset, ng));
				log.debug("finished");
			} catch (Exception ee) {
				// Any failure is logged with the entry's name and rethrown unchecked, which stops
				// the whole ranking.
				log.error("error at enrichment %s: %s\n", de == null ? null
						: de.getName(),
						ExceptionManager.getStackTrace(ee));
				throw new RuntimeException(ee);
			}
			idx++;
			NonBlockingHandler.reportStatus(handler,
					"calculated enrichment for %d/%d sets", idx, todo.size());
			// hand out a sorted snapshot every 20 sets
			if ((idx % 20 == 0) && (NonBlockingHandler.havePartialHandler(handler))) {
				// The list is sorted before each snapshot, so partial results already have the
				// final order.
				Collections.sort(ranked);
				NonBlockingHandler.reportPartialResult(handler,
						ObjectGetter.cloneVector(ranked));
			}
		}
		// Ascending order by score puts the smallest p-values first.
		Collections.sort(ranked);
		return ranked;
	}

	public static <A, B extends Number> Vector<ScoredSet<DAGEntry>> rankDAG(
			DAGEntryMapper dem, Collection<DAGEntry> todo,
			Collection<A> all, NumUtils.NumberGetter<A, B> ng,
			NonBlockingHandler<Vector<ScoredSet<DAGEntry>>> handler) {
		return _rankDAG(false, dem, todo, all, ng, handler);
	}
}
