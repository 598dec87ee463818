package lmu.utils;

import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;

/**
 * helpers on vectors; a negative index counts from the end (-1 is the last element)
 */
public class VectorUtils
{
	public static interface Comparator2<A,B>{
		public int compare(A a, B b);
	}

	static int index(int idx, int size) {
		// Only one wrap is applied. With size 5, -1 gives 4, but -6 stays negative.
		return idx<0?idx+size:idx;
	}

	public static<A> A get(List<A> v, int idx) {
		return v.get(index(idx, v.size()));
	}

	/**
	 * elements start up to end (exclusive); the bounds are cut to the vector
	 */
	public static<A> Vector<A> slice(List<A> v, int start, int end) {
		int n = v.size();
		// With size 5, slice(v, 1, -1) gives the elements at 1 to 3. An end past the size is cut
		// to the size.
		end = Math.max(0, Math.min(n, index(end, n)));
		// A start at or beyond end gives an empty vector.
		start = Math.max(0, Math.min(end, index(start, n)));
		return new Vector<>(v.subList(start, end));
	}

	public static<A> Vector<A> slice(A[] v, int start, int end) {
		return slice(Arrays.asList(v), start, end);
	}

	@SafeVarargs
	public static<A> Vector<A> join(Collection<A>... vs) {
		return join(Arrays.asList(vs));
	}

	public static<A> Vector<A> join(Collection<? extends Collection<A>> vs) {
		Vector<A> rv = new Vector<>();
		for (Collection<A> c : vs)
			rv.addAll(c);
		return rv;
	}

	/**
	 * splits v into consecutive parts of n elements (the last one may be smaller)
	 */
	public static<A> Vector<Vector<A>> pack(List<A> v, int n) {
		Vector<Vector<A>> rv = new Vector<>();
		// n must be at least 1, because with 0 the loop never advances. Five elements with n 2
		// give parts of 2, 2 and 1.
		for (int i=0;i<v.size();i+=n)
			rv.add(slice(v, i, i+n));
		return rv;
	}

	/**
	 * adds d to v element by element
	 */
	public static void inc(List<Double> v, List<Double> d) {
		// v must be at least as long as d. Elements of v past d stay unchanged.
		for (int i=0;i<d.size();i++)
			v.set(i, v.get(i)+d.get(i));
	}

	@SafeVarargs
	public static<A> Vector<A> add(Vector<A> v, A... a) {
		// v itself is changed and returned.
		v.addAll(Arrays.asList(a));
		return v;
	}

	/**
	 * inserts a into the sorted v behind all elements not greater than it and returns its index
	 */
	public static<A> int insertSorted(Vector<A> v, A a, Comparator<? super A> c) {
		int lo = 0, hi = v.size();
		while (lo<hi) {
			// >>> keeps the midpoint correct when lo+hi overflows int.
			int mid = (lo+hi)>>>1;
			// <= moves past equal elements, so equal elements keep their insertion order.
			if (c.compare(v.get(mid), a)<=0)
				lo = mid+1;
			else
				hi = mid;
		}
		v.add(lo, a);
		return lo;
	}

	@SuppressWarnings("unchecked")
	public static<A extends Comparable> int insertSorted(Vector<A> v, A a) {
		return insertSorted(v, a, (x, y)->x.compareTo(y));
	}

	/**
	 * binary search in the sorted part from..to (exclusive) of v: (found, index of the first element
	 * not below key)
	 */
	static<A,B> Pair<Boolean, Integer> binarySearch(List<A> v, B key, int from, int to, Comparator2<A,B> c) {
		int lo = from, hi = to;
		while (lo<hi) {
			int mid = (lo+hi)>>>1;
			if (c.compare(v.get(mid), key)<0)
				lo = mid+1;
			else
				hi = mid;
		}
		// lo is the insertion point. found is true only if the element there compares equal to
		// key.
		return Pair.create(lo<to && c.compare(v.get(lo), key)==0, lo);
	}

	public static<A,B> Pair<Boolean, Integer> binarySearch(List<A> v, B key, Comparator2<A,B> c) {
		return binarySearch(v, key, 0, v.size(), c);
	}

	public static<A extends Comparable> Pair<Boolean, Integer> binarySearch(List<A> v, A key) {
		return binarySearch(v, key, 0, v.size());
	}

	@SuppressWarnings("unchecked")
	public static<A extends Comparable> Pair<Boolean, Integer> binarySearch(List<A> v, A key, int from, int to) {
		return binarySearch(v, key, from, to, (x, y)->x.compareTo(y));
	}

	/**
	 * the first and last index of the sorted v whose elements lie within low..up, searched outwards
	 * from center; if none lies within, the first index is above the last
	 */
	public static<A,B> Pair<Integer, Integer> getRange(List<A> v, B center, Comparator2<A,B> c, B low, B up) {
		// Example: v [1, 3, 5, 7], center 4, low 2, up 6 gives pos 2 and the result (1, 2).
		int pos = binarySearch(v, center, c).getSecond();
		// last starts below first, so if nothing lies within the range the result is first = last
		// + 1.
		int first = pos, last = pos-1;
		while (first>0 && c.compare(v.get(first-1), low)>=0)
			first--;
		while (last+1<v.size() && c.compare(v.get(last+1), up)<=0)
			last++;
		return Pair.create(first, last);
	}
}
