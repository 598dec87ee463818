package lmu.utils;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;
import java.util.function.Function;

import org.apache.commons.math3.stat.correlation.PearsonsCorrelation;
import org.apache.commons.math3.stat.correlation.SpearmansCorrelation;
import org.apache.commons.math3.stat.inference.TTest;

/**
 * Numeric helpers on collections of numbers: sums, means, extrema, sorting by a numeric key,
 * distribution summaries (BasicNumberInfo), correlations and t-tests.
 * Sums, minima and maxima keep the number type of their input (Integer data give an Integer).
 */
public class NumUtils {

	/** maps an object to a number */
	public interface NumberGetter<A, B extends Number> extends Function<A, B> {
		/**
		 * get is the only abstract method. apply delegates to it, so a NumberGetter also works as
		 * a Function.
		 */
		B get(A a);

		default B apply(A a) {
			return get(a);
		}
	}

	public enum AGGREGATE {
		MIN, MAX, AVG, SUM;

		/** by name, case-insensitive; "mean" gives AVG */
		public static AGGREGATE get(String name) {
			if (name == null)
				return null;
			// "mean" is checked before valueOf. Any other name must match a constant ignoring
			// case, or valueOf throws IllegalArgumentException.
			if (name.equalsIgnoreCase("mean"))
				return AVG;
			return valueOf(name.trim().toUpperCase());
		}
	}

	/** the probabilities of BasicNumberInfo.quantiles */
	public static final double[] quantiles = { 0.05, 0.25, 0.5, 0.75, 0.95 };
	/**
	 * Matches quantiles by index.
	 */
	public static final String[] quantiles_names = { "5%", "25%", "median", "75%", "95%" };

	/** summary of a distribution; min, max, median and quantiles have the type of the data */
	public static class BasicNumberInfo<A extends Number> {
		public int num_elems;
		public double mean = Double.NaN, variance = Double.NaN, SD = Double.NaN;
		public A min, max, median;
		public Vector<A> quantiles = new Vector<>();

		BasicNumberInfo(Vector<A> data) {
			Vector<A> v = new Vector<>();
			// Nulls are dropped, so num_elems counts only non-null values.
			for (A a : data)
				if (a != null)
					v.add(a);
			int n = num_elems = v.size();
			// For empty data, mean and SD stay NaN, min, max and median stay null, and quantiles
			// stays empty.
			if (n == 0)
				return;
			// Sorted with compare, so integral values are compared exactly as longs.
			Collections.sort(v, NumUtils::compare);
			double[] d = toDoubleArray(v);
			double sum = 0;
			for (double x : d)
				sum += x;
			mean = sum / n;
			double ss = 0;
			for (double x : d)
				ss += (x - mean) * (x - mean);
			// Sample variance (divided by n-1). A single value gives 0 instead of dividing by
			// zero.
			variance = n > 1 ? ss / (n - 1) : 0.0;
			SD = Math.sqrt(variance);
			min = v.firstElement();
			max = v.lastElement();
			// Converted back to the data's type, so Integer data round: the median of 1,2 is 1.5,
			// which gives 2. The class of min is used for every value.
			median = convert(quantile(d, 0.5), min.getClass());
			for (double q : NumUtils.quantiles)
				quantiles.add(convert(quantile(d, q), min.getClass()));
		}

		/** (x-mean)/SD */
		public double getZScore(double x) {
			// SD 0 gives an infinite score, or NaN when x equals mean.
			return (x - mean) / SD;
		}

		public String getInfoWithQ() {
			StringBuilder sb = new StringBuilder(toString());
			for (int i = 0; i < quantiles.size(); i++)
				sb.append(" " + quantiles_names[i] + ": " + fmt(quantiles.get(i)));
			return sb.toString();
		}

		@Override
		public String toString() {
			return String.format("n: %d mean: %.4g SD: %.4g median: %s min: %s max: %s", num_elems, mean, SD, fmt(median), fmt(min), fmt(max));
		}

		static String fmt(Number n) {
			// Float and Double are written with 4 significant digits, other numbers as they are.
			return n instanceof Double || n instanceof Float ? String.format("%.4g", n.doubleValue()) : String.valueOf(n);
		}
	}

	/** the n-th root of x */
	public static double rootN(double x, double n) {
		return Math.pow(x, 1.0 / n);
	}

	/** the n with rootN(x, n) == level */
	public static double calcRootLevel(double x, double level) {
		// rootN(x, n) == level means x^(1/n) == level, so n = ln x / ln level. For x = 1000 and
		// level = 10 that gives 3.
		return Math.log(x) / Math.log(level);
	}

	// ---- conversion and small helpers

	/** converts numbers and numeric strings to the given number class, null if not convertible */
	@SuppressWarnings("unchecked")
	public static <A> A convertNumber(Object o, Class<A> c) {
		// A null value or class gives null.
		if (o == null || c == null)
			return null;
		// A value already of the target class is returned as it is.
		if (c.isInstance(o))
			return (A) o;
		Number n = null;
		// Boolean counts as 1 or 0.
		if (o instanceof Number)
			n = (Number) o;
		else if (o instanceof Boolean)
			n = ((Boolean) o) ? 1 : 0;
		else {
			String s = o.toString().trim();
			try {
				// Long is tried first so integer strings stay exact. "3.5" falls through to
				// Double, and a non-numeric string gives null.
				n = Long.parseLong(s);
			} catch (NumberFormatException e) {
				try {
					n = Double.parseDouble(s);
				} catch (NumberFormatException e2) {
					return null;
				}
			}
		}
		return (A) convert(n, c);
	}

	@SuppressWarnings("unchecked")
	static <A extends Number> A convert(Number n, Class<?> c) {
		if (n == null)
			return null;
		// Anything other than Double or Float is read through longValue/intValue as an integral
		// value.
		boolean integral = !(n instanceof Double || n instanceof Float);
		if (c == Integer.class)
			return (A) Integer.valueOf(integral ? n.intValue() : (int) Math.round(n.doubleValue()));
		if (c == Long.class)
			return (A) Long.valueOf(integral ? n.longValue() : Math.round(n.doubleValue()));
		// The narrowing casts wrap: 300 becomes the byte 44.
		if (c == Short.class)
			return (A) Short.valueOf((short) (integral ? n.longValue() : Math.round(n.doubleValue())));
		if (c == Byte.class)
			return (A) Byte.valueOf((byte) (integral ? n.longValue() : Math.round(n.doubleValue())));
		if (c == Float.class)
			return (A) Float.valueOf(n.floatValue());
		// Number.class is served as Double.
		if (c == Double.class || c == Number.class)
			return (A) Double.valueOf(n.doubleValue());
		// Any other class gives n only if it already is one, otherwise null.
		return c.isInstance(n) ? (A) n : null;
	}

	static int compare(Number a, Number b) {
		// Two integral values compare as longs, which stays exact above 2^53 where doubles lose
		// precision.
		if (isIntegral(a) && isIntegral(b))
			return Long.compare(a.longValue(), b.longValue());
		// Double.compare orders NaN above everything and -0.0 below 0.0.
		return Double.compare(a.doubleValue(), b.doubleValue());
	}

	static boolean isIntegral(Number n) {
		return n instanceof Integer || n instanceof Long || n instanceof Short || n instanceof Byte;
	}

	/** a+b in the type of the first non-null of the two */
	@SuppressWarnings("unchecked")
	static <A extends Number> A add(A a, Number b) {
		// A null start returns b unchanged, even when b is of another type; sum relies on this for
		// its first element.
		if (a == null)
			return (A) b;
		// A null b is skipped, so sum ignores null elements.
		if (b == null)
			return a;
		// The result takes a's type and b is narrowed to it: Integer 1 plus Double 2.7 gives 3.
		// Short and Byte sums wrap.
		if (a instanceof Integer)
			return (A) Integer.valueOf(a.intValue() + b.intValue());
		if (a instanceof Long)
			return (A) Long.valueOf(a.longValue() + b.longValue());
		if (a instanceof Short)
			return (A) Short.valueOf((short) (a.shortValue() + b.shortValue()));
		if (a instanceof Byte)
			return (A) Byte.valueOf((byte) (a.byteValue() + b.byteValue()));
		if (a instanceof Float)
			return (A) Float.valueOf(a.floatValue() + b.floatValue());
		return (A) Double.valueOf(a.doubleValue() + b.doubleValue());
	}

	static <A, B> Vector<B> mapAll(Collection<A> c, Function<? super A, B> f) {
		Vector<B> rv = new Vector<>(c.size());
		for (A a : c)
			rv.add(f.apply(a));
		return rv;
	}

	/** quantile of sorted data with linear interpolation between the order statistics */
	static double quantile(double[] sorted, double p) {
		// No data gives NaN.
		if (sorted.length == 0)
			return Double.NaN;
		// h = (n-1)p. For {10,20,30,40} and p = 0.25, h is 0.75 and the result is 10 + 0.75 * 10 =
		// 17.5.
		double h = (sorted.length - 1) * p;
		int lo = (int) Math.floor(h);
		// p >= 1 takes the last element, which also keeps lo + 1 inside the array.
		if (lo >= sorted.length - 1)
			return sorted[sorted.length - 1];
		return sorted[lo] + (h - lo) * (sorted[lo + 1] - sorted[lo]);
	}

	public static <A> A getDefault(A value, A default_value) {
		return value == null ? default_value : value;
	}

	public static double logN(double value, double base) {
		return Math.log(value) / Math.log(base);
	}

	public static int[] init_intarray(int size, int value) {
		int[] rv = new int[size];
		Arrays.fill(rv, value);
		return rv;
	}

	/** sets every present element of v to value */
	public static <A> void initVector(Vector<A> v, A value) {
		// Overwrites only existing positions; the size does not change.
		for (int i = 0; i < v.size(); i++)
			v.set(i, value);
	}

	public static double[] toDoubleArray(Collection<? extends Number> c) {
		double[] rv = new double[c.size()];
		int i = 0;
		// Elements must not be null.
		for (Number n : c)
			rv[i++] = n.doubleValue();
		return rv;
	}

	public static double[] toDoubleArray(int[] a) {
		double[] rv = new double[a.length];
		for (int i = 0; i < a.length; i++)
			rv[i] = a[i];
		return rv;
	}

	/** numbers or numeric strings as doubles (null where not convertible) */
	public static Vector<Double> toDoubles(Collection<?> c) {
		// Unconvertible entries become null and keep their position.
		return mapAll(c, o -> convertNumber(o, Double.class));
	}

	/** scaled to euclidean length 1 */
	public static Vector<Double> toUnitVector(Collection<? extends Number> c) {
		double l = 0;
		for (Number n : c)
			l += n.doubleValue() * n.doubleValue();
		// A zero vector gives 0/0, so every entry is NaN.
		double norm = Math.sqrt(l);
		return mapAll(c, n -> n.doubleValue() / norm);
	}

	/** scaled to sum 1 */
	public static Vector<Double> toNormedVector(Collection<? extends Number> c) {
		double s = 0;
		for (Number n : c)
			s += n.doubleValue();
		// An effectively final copy is needed for the lambda. A sum of 0 gives infinite or NaN
		// entries.
		double sum = s;
		return mapAll(c, n -> n.doubleValue() / sum);
	}

	/** dot product */
	public static double getDOTScore(Vector<? extends Number> v1, Vector<? extends Number> v2) {
		double s = 0;
		// Runs over v1's size, so v2 must be at least as long.
		for (int i = 0; i < v1.size(); i++)
			s += v1.get(i).doubleValue() * v2.get(i).doubleValue();
		return s;
	}

	// ---- sums

	public static int sum(int[] a) {
		// The int sum wraps silently on overflow.
		int s = 0;
		for (int x : a)
			s += x;
		return s;
	}

	public static double sum(double[] a) {
		double s = 0;
		for (double x : a)
			s += x;
		return s;
	}

	/** sum in the type of the elements; null for an empty collection (its type is unknown; callers check for null) */
	public static <A extends Number> A sum(Collection<A> c) {
		// Null elements are skipped.
		A rv = null;
		for (A a : c)
			rv = add(rv, a);
		return rv;
	}

	/** sum starting with init */
	public static <A extends Number> A sum(Collection<A> c, A init) {
		// init fixes the result type: sum(v, 0.0) gives a Double even for an empty collection.
		A rv = init;
		for (A a : c)
			rv = add(rv, a);
		return rv;
	}

	public static <A, B extends Number> B sum(Collection<A> c, Function<? super A, B> f) {
		return sum(mapAll(c, f));
	}

	public static <A, B extends Number> B sum(Collection<A> c, Function<? super A, B> f, B init) {
		return sum(mapAll(c, f), init);
	}

	public static <A, B extends Number> B sum(A[] a, Function<? super A, B> f) {
		return sum(Arrays.asList(a), f);
	}

	// ---- means, medians, quantiles

	/** arithmetic mean, NaN for no values */
	public static Double mean(Collection<? extends Number> c) {
		double s = 0;
		int n = 0;
		for (Number x : c) {
			// Nulls are skipped. With no values left, 0/0 gives NaN.
			if (x == null)
				continue;
			s += x.doubleValue();
			n++;
		}
		return s / n;
	}

	public static <A> Double mean(Collection<A> c, Function<? super A, ? extends Number> f) {
		return mean(mapAll(c, f));
	}

	public static <A> Double median(Collection<A> c, Function<? super A, ? extends Number> f) {
		// Elements of f's result must not be null.
		double[] d = toDoubleArray(mapAll(c, f));
		Arrays.sort(d);
		return quantile(d, 0.5);
	}

	/** the quantiles at the given probabilities; sorted tells that data is sorted ascending already */
	public static <A extends Number> Vector<Double> getQuantiles(Vector<A> data, Vector<Double> probs, boolean sorted) {
		double[] d = toDoubleArray(data);
		if (!sorted)
			Arrays.sort(d);
		return mapAll(probs, p -> quantile(d, p));
	}

	public static <A extends Number> BasicNumberInfo<A> getNumInfo(Collection<A> c) {
		return new BasicNumberInfo<>(new Vector<>(c));
	}

	public static <A, B extends Number> BasicNumberInfo<B> getNumInfo(Collection<A> c, Function<? super A, B> f) {
		return new BasicNumberInfo<>(mapAll(c, f));
	}

	public static <A, B extends Number> BasicNumberInfo<B> getNumInfo(Iterator<A> it, Function<? super A, B> f) {
		Vector<B> v = new Vector<>();
		while (it.hasNext())
			v.add(f.apply(it.next()));
		return new BasicNumberInfo<>(v);
	}

	public static BasicNumberInfo<Integer> getNumInfo(int[] a) {
		return getNumInfo(a, 0, a.length);
	}

	/** of a[from..to) */
	public static BasicNumberInfo<Integer> getNumInfo(int[] a, int from, int to) {
		Vector<Integer> v = new Vector<>();
		for (int i = from; i < to; i++)
			v.add(a[i]);
		return new BasicNumberInfo<>(v);
	}

	/** distribution given as histogram value -> count */
	public static <A extends Number> BasicNumberInfo<A> getNumInfo(Map<A, ? extends Number> hist) {
		Vector<A> v = new Vector<>();
		// Each value is repeated count times: {3:2, 5:1} gives [3, 3, 5]. Memory grows with the
		// total count.
		for (Map.Entry<A, ? extends Number> e : hist.entrySet())
			for (long i = 0; i < e.getValue().longValue(); i++)
				v.add(e.getKey());
		return new BasicNumberInfo<>(v);
	}

	/** min, max, mean or sum of numbers (or numeric strings) */
	public static Number reduce(Collection<?> c, AGGREGATE a) {
		Vector<Double> v = toDoubles(c);
		// Unconvertible entries are dropped first. If none remain, MIN and MAX give null, SUM
		// gives 0.0 and AVG gives NaN.
		v.removeIf(d -> d == null);
		switch (a) {
		case MIN:
			return min(v);
		case MAX:
			return max(v);
		case SUM:
			return sum(v, 0.0);
		default:
			return mean(v);
		}
	}

	// ---- extrema

	static <A extends Number> A extreme(Iterable<A> c, boolean max) {
		A rv = null;
		if (c == null)
			return null;
		// Nulls are skipped, and only a strictly more extreme value replaces rv, so the first of
		// equal extremes is kept.
		for (A a : c)
			if (a != null && (rv == null || (compare(a, rv) > 0) == max && compare(a, rv) != 0))
				rv = a;
		return rv;
	}

	/** largest element, null if empty or null */
	public static <A extends Number> A max(Collection<A> c) {
		return extreme(c, true);
	}

	public static <A extends Number> A min(Collection<A> c) {
		return extreme(c, false);
	}

	public static <A extends Number> A min(A[] a) {
		return extreme(Arrays.asList(a), false);
	}

	/** largest value of f over c, null if empty */
	public static <A, B extends Number> B max(Collection<A> c, Function<? super A, B> f) {
		return extreme(mapAll(c, f), true);
	}

	public static <A, B extends Number> B min(Collection<A> c, Function<? super A, B> f) {
		return extreme(mapAll(c, f), false);
	}

	/** largest value of f over c, value_if_empty if there is none */
	public static <A, B extends Number> B max(Collection<A> c, Function<? super A, B> f, B value_if_empty) {
		return getDefault(max(c, f), value_if_empty);
	}

	public static <A, B extends Number> B min(Collection<A> c, Function<? super A, B> f, B value_if_empty) {
		return getDefault(min(c, f), value_if_empty);
	}

	public static int max(int... a) {
		// An empty argument list throws NoSuchElementException.
		return Arrays.stream(a).max().getAsInt();
	}

	public static int min(int... a) {
		return Arrays.stream(a).min().getAsInt();
	}

	public static double max(double... a) {
		return Arrays.stream(a).max().getAsDouble();
	}

	static <A, B extends Number> Pair<B, A> extremeObj(Collection<A> c, Function<? super A, B> f, boolean max) {
		Pair<B, A> rv = null;
		for (A a : c) {
			B b = f.apply(a);
			// Nulls are skipped, and on ties the first object is kept.
			if (b != null && (rv == null || compare(b, rv.getFirst()) != 0 && (compare(b, rv.getFirst()) > 0) == max))
				rv = Pair.create(b, a);
		}
		return rv;
	}

	/** (value, object) of the object with the largest value, null if empty */
	public static <A, B extends Number> Pair<B, A> maxObj(Collection<A> c, Function<? super A, B> f) {
		return extremeObj(c, f, true);
	}

	public static <A, B extends Number> Pair<B, A> minObj(Collection<A> c, Function<? super A, B> f) {
		return extremeObj(c, f, false);
	}

	public static int maxInt(int[] a) {
		return maxInt(0, a.length, a);
	}

	public static int minInt(int[] a) {
		return minInt(0, a.length, a);
	}

	/** over a[from..to), the range clipped to the array */
	public static int maxInt(int from, int to, int[] a) {
		// The clipped range must not be empty, or getAsInt throws NoSuchElementException.
		return Arrays.stream(a, Math.max(0, from), Math.min(a.length, to)).max().getAsInt();
	}

	public static int minInt(int from, int to, int[] a) {
		return Arrays.stream(a, Math.max(0, from), Math.min(a.length, to)).min().getAsInt();
	}

	public static double maxDouble(double[] a) {
		return max(a);
	}

	// ---- sorting

	@SuppressWarnings({ "unchecked", "rawtypes" })
	static int compareKeys(Object a, Object b) {
		// Numbers compare by value across types (Integer 2 < Double 2.5). Other keys must be
		// mutually Comparable.
		if (a instanceof Number && b instanceof Number)
			return compare((Number) a, (Number) b);
		return ((Comparable) a).compareTo(b);
	}

	/** sorts v in place by the key (ascending, or descending if reverse; stable) and returns it */
	public static <A> Vector<A> sort(Vector<A> v, Function<? super A, ?> key, boolean reverse) {
		Comparator<A> c = (a, b) -> compareKeys(key.apply(a), key.apply(b));
		// Collections.sort is stable, and with the reversed comparator equal keys also keep their
		// original order.
		Collections.sort(v, reverse ? c.reversed() : c);
		return v;
	}

	public static <A> Vector<A> sort(Vector<A> v, Function<? super A, ?> key) {
		return sort(v, key, false);
	}

	// ---- histograms

	/**
	 * counts per bin of width binsize (bins aligned to multiples of binsize), as (bin centers,
	 * counts); sorted tells that data is sorted ascending already
	 */
	public static Pair<Vector<Double>, Vector<Integer>> calcBins(Vector<Double> data, double binsize, boolean sorted) {
		Vector<Double> x = new Vector<>();
		Vector<Integer> y = new Vector<>();
		double[] d = toDoubleArray(data);
		if (!sorted)
			Arrays.sort(d);
		if (d.length == 0)
			return Pair.create(x, y);
		// The bin index is floor(v / binsize). For binsize 10 and data from 3 to 27, first is 0
		// and there are 3 bins, centered at 5, 15 and 25.
		long first = (long) Math.floor(d[0] / binsize);
		long nbins = (long) Math.floor(d[d.length - 1] / binsize) - first + 1;
		for (long b = 0; b < nbins; b++) {
			x.add((first + b + 0.5) * binsize);
			y.add(0);
		}
		for (double v : d) {
			// Indexes are relative to the first bin, so sorted may be true only when the data
			// really is ascending; otherwise d[0] is not the minimum.
			int b = (int) ((long) Math.floor(v / binsize) - first);
			y.set(b, y.get(b) + 1);
		}
		return Pair.create(x, y);
	}

	/**
	 * nbins equal bins between min and max as (x, y) points: x is the bin center, or for
	 * cumulative counts the bin end (bin start if reverse); y the count (percent of all if percent)
	 */
	public static <A extends Number> Vector<Pair<Double, Double>> getHistogramInfo(Collection<A> data, int nbins,
			boolean cumulative, boolean reverse, boolean percent) {
		Vector<Pair<Double, Double>> rv = new Vector<>();
		double[] d = toDoubleArray(data);
		if (d.length == 0 || nbins < 1)
			return rv;
		Arrays.sort(d);
		// If all values are equal, w is 0, everything goes into bin 0 and every x equals lo.
		double lo = d[0], w = (d[d.length - 1] - lo) / nbins;
		double[] counts = new double[nbins];
		// The maximum lands exactly at index nbins and is clamped into the last bin. For lo 0, max
		// 10 and nbins 5, w is 2 and 10 maps to 5, which becomes 4.
		for (double v : d)
			counts[w == 0 ? 0 : Math.min(nbins - 1, (int) ((v - lo) / w))]++;
		double norm = percent ? 100.0 / d.length : 1.0, acc = 0;
		for (int i = 0; i < nbins; i++) {
			int b = reverse ? nbins - 1 - i : i;
			// With reverse, the counts accumulate from the top bin down, so each point counts the
			// values at or above its bin start.
			acc = cumulative ? acc + counts[b] : counts[b];
			double x = lo + w * (cumulative ? (reverse ? b : b + 1) : b + 0.5);
			rv.add(Pair.create(x, acc * norm));
		}
		// Restores ascending x order.
		if (reverse)
			Collections.reverse(rv);
		return rv;
	}

	// ---- correlations and tests

	/** Pearson correlation of paired values */
	public static double corr(Collection<? extends Number> x, Collection<? extends Number> y) {
		// Fewer than two pairs give NaN.
		if (x.size() < 2)
			return Double.NaN;
		return new PearsonsCorrelation().correlation(toDoubleArray(x), toDoubleArray(y));
	}

	public static <A> double corr(Collection<A> c, Function<? super A, ? extends Number> fx,
			Function<? super A, ? extends Number> fy) {
		return corr(mapAll(c, fx), mapAll(c, fy));
	}

	/**
	 * correlation of paired values, NaN if there are fewer than min_points pairs; rank gives the
	 * Spearman rank correlation instead of Pearson's
	 */
	public static double corr(Iterator<? extends Number> x, Iterator<? extends Number> y, int min_points,
			boolean rank) {
		Vector<Double> vx = new Vector<>(), vy = new Vector<>();
		// Stops at the shorter iterator; the extra elements are ignored.
		while (x.hasNext() && y.hasNext()) {
			vx.add(x.next().doubleValue());
			vy.add(y.next().doubleValue());
		}
		// At least two pairs are always required, whatever min_points is.
		if (vx.size() < Math.max(2, min_points))
			return Double.NaN;
		double[] dx = toDoubleArray(vx), dy = toDoubleArray(vy);
		return rank ? new SpearmansCorrelation().correlation(dx, dy) : new PearsonsCorrelation().correlation(dx, dy);
	}

	public static <A extends Number> double corr(Collection<? extends UPair<A>> pairs, int min_points, boolean rank) {
		return corr(mapAll(pairs, p -> p.getFirst()).iterator(), mapAll(pairs, p -> p.getSecond()).iterator(),
				min_points, rank);
	}

	/** two-sided p-value of Welch's t-test, NaN if a sample has fewer than two values */
	public static double getTTestPvalue(Collection<? extends Number> a, Collection<? extends Number> b) {
		// Fewer than two values in either sample gives NaN instead of calling the library.
		if (a.size() < 2 || b.size() < 2)
			return Double.NaN;
		return new TTest().tTest(toDoubleArray(a), toDoubleArray(b));
	}

	/** Welch's t statistic, NaN if a sample has fewer than two values */
	public static double getTTestStat(Collection<? extends Number> a, Collection<? extends Number> b) {
		if (a.size() < 2 || b.size() < 2)
			return Double.NaN;
		return new TTest().t(toDoubleArray(a), toDoubleArray(b));
	}

	/** two-sided p-value of the t-test with equal variances */
	public static double getHomoscedaticTTest(Collection<? extends Number> a, Collection<? extends Number> b) {
		if (a.size() < 2 || b.size() < 2)
			return Double.NaN;
		return new TTest().homoscedasticTTest(toDoubleArray(a), toDoubleArray(b));
	}
}
