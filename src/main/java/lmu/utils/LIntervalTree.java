/*
 * Keeps elements in two parts: sorted, whose parallel start, end and maxend arrays form an
 * implicit balanced tree, and pending, which add appends to and queries scan one by one. build
 * merges pending into sorted and rebuilds the arrays once pending outgrows 64 plus the square root
 * of the sorted size. Each query joins a pruned walk of the tree with the scan of pending.
 */
package lmu.utils;

import java.util.Collections;
import java.util.Vector;
import java.util.function.Function;

/**
 * interval tree over elements with half-open intervals [start,end) taken from the getters;
 * elements are sorted lazily, recent additions are scanned until the next rebuild
 */
public class LIntervalTree<A> {
	Function<A, Integer> start_getter, end_getter;
	Vector<A> sorted = new Vector<A>();
	Vector<A> pending = new Vector<A>();
	int[] starts = new int[0], ends = new int[0], maxend = new int[0];

	public LIntervalTree(Function<A, Integer> start_getter, Function<A, Integer> end_getter) {
		this.start_getter = start_getter;
		this.end_getter = end_getter;
	}

	public void add(A a) {
		pending.add(a);
		// With 10000 sorted elements, for example, the rebuild comes when pending reaches 165,
		// since 165 > 64 + 100.
		if (pending.size() > 64 + Math.sqrt(sorted.size())) build();
	}

	public void clear() {
		sorted.clear();
		pending.clear();
		starts = ends = maxend = new int[0];
	}

	void build() {
		sorted.addAll(pending);
		pending.clear();
		Collections.sort(sorted, (a, b) -> Integer.compare(start_getter.apply(a), start_getter.apply(b)));
		int n = sorted.size();
		starts = new int[n];
		ends = new int[n];
		maxend = new int[n];
		for (int i = 0; i < n; i++) {
			starts[i] = start_getter.apply(sorted.get(i));
			ends[i] = end_getter.apply(sorted.get(i));
		}
		calcMax(0, n);
	}

	/** maxend of the implicit subtree [lo,hi) rooted at its middle */
	int calcMax(int lo, int hi) {
		if (lo >= hi) return Integer.MIN_VALUE;
		int mid = (lo + hi) >>> 1;
		return maxend[mid] = Math.max(ends[mid], Math.max(calcMax(lo, mid), calcMax(mid + 1, hi)));
	}

	void collect(int lo, int hi, int start, int end, Vector<A> rv) {
		if (lo >= hi) return;
		int mid = (lo + hi) >>> 1;
		// Nothing in this subtree ends after start, so none of it can overlap.
		if (maxend[mid] <= start) return;
		collect(lo, mid, start, end, rv);
		// Starts are sorted, so mid and everything right of it begin at or after end; the left
		// half was already visited.
		if (starts[mid] >= end) return;
		if (ends[mid] > start) rv.add(sorted.get(mid));
		collect(mid + 1, hi, start, end, rv);
	}

	/** the elements whose interval overlaps [start,end) */
	public Vector<A> getIntersecting(int start, int end) {
		Vector<A> rv = new Vector<A>();
		collect(0, sorted.size(), start, end, rv);
		for (A a : pending)
			if (start_getter.apply(a) < end && end_getter.apply(a) > start) rv.add(a);
		return rv;
	}

	public Vector<A> getIntersecting(A a) {
		return getIntersecting(start_getter.apply(a), end_getter.apply(a));
	}
}
