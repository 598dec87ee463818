package lmu.utils;

import java.util.Collections;
import java.util.HashSet;
import java.util.Vector;

/**
 * objects placed on closed boxes [x1,x2] x [y1,y2]; finds the objects whose box overlaps a query
 * box. Boxes are sorted by x1 lazily, recent additions are scanned until the next rebuild.
 */
public class Overlap2DDetector {
	static class Box {
		double x1, x2, y1, y2;
		Object o;

		Box(double x1, double x2, double y1, double y2, Object o) {
			this.x1 = x1;
			this.x2 = x2;
			this.y1 = y1;
			this.y2 = y2;
			this.o = o;
		}

		boolean overlaps(double qx1, double qx2, double qy1, double qy2) {
			return x1 <= qx2 && qx1 <= x2 && y1 <= qy2 && qy1 <= y2;
		}
	}

	Vector<Box> sorted = new Vector<Box>();
	Vector<Box> pending = new Vector<Box>();
	double[] maxx2 = new double[0];

	public void add(double x1, double x2, double y1, double y2, Object o) {
		pending.add(new Box(x1, x2, y1, y2, o));
		// Rebuilds once the unsorted tail outgrows 64 plus the square root of the sorted part,
		// e.g. 164 pending boxes over 10000 sorted ones, which bounds the linear scan in
		// getOverlaps.
		if (pending.size() > 64 + Math.sqrt(sorted.size())) build();
	}

	public void add(Pair<Double, Double> x, Pair<Double, Double> y, Object o) {
		add(x.getFirst(), x.getSecond(), y.getFirst(), y.getSecond(), o);
	}

	void build() {
		sorted.addAll(pending);
		pending.clear();
		// Must come before calcMax, because the implicit tree over sorted relies on x1 order.
		Collections.sort(sorted, (a, b) -> Double.compare(a.x1, b.x1));
		maxx2 = new double[sorted.size()];
		calcMax(0, sorted.size());
	}

	/**
	 * maxx2[mid] becomes the largest x2 in [lo,hi), the subtree rooted at mid; an empty range
	 * gives negative infinity.
	 */
	double calcMax(int lo, int hi) {
		if (lo >= hi) return Double.NEGATIVE_INFINITY;
		int mid = (lo + hi) >>> 1;
		return maxx2[mid] = Math.max(sorted.get(mid).x2, Math.max(calcMax(lo, mid), calcMax(mid + 1, hi)));
	}

	void collect(int lo, int hi, double x1, double x2, double y1, double y2, HashSet rv) {
		if (lo >= hi) return;
		int mid = (lo + hi) >>> 1;
		if (maxx2[mid] < x1) return;
		// The left half starts no later than mid, so it is searched before the x1 > x2 cut-off
		// below.
		collect(lo, mid, x1, x2, y1, y2, rv);
		Box b = sorted.get(mid);
		if (b.x1 > x2) return;
		if (b.overlaps(x1, x2, y1, y2)) rv.add(b.o);
		collect(mid + 1, hi, x1, x2, y1, y2, rv);
	}

	/** the objects whose box overlaps [x1,x2] x [y1,y2], added to rv if it is given */
	public HashSet getOverlaps(double x1, double x2, double y1, double y2, HashSet rv) {
		if (rv == null) rv = new HashSet();
		collect(0, sorted.size(), x1, x2, y1, y2, rv);
		for (Box b : pending)
			if (b.overlaps(x1, x2, y1, y2)) rv.add(b.o);
		return rv;
	}

	/** the objects whose box lies within distance d of the point (x,y) in both dimensions */
	public HashSet getOverlaps(double x, double y, double d) {
		return getOverlaps(x - d, x + d, y - d, y + d, null);
	}
}
