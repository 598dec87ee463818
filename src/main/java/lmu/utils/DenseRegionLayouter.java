package lmu.utils;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Vector;

/**
 * packs regions into as few rows as possible: each region, in order of start, goes into the first
 * row whose last region ends at least min_space before it
 */
public class DenseRegionLayouter {
	public static <R extends Region1D> Vector<Vector<R>> getDenseLayout(int min_space, Iterator<R> it) {
		Vector<R> v = new Vector<R>();
		while (it.hasNext()) v.add(it.next());
		return getDenseLayout(min_space, v);
	}

	public static <R extends Region1D> Vector<Vector<R>> getDenseLayout(int min_space, Collection<R> regions) {
		Vector<R> v = new Vector<R>(regions);
		Collections.sort(v, (a, b) -> a.compareTo(b));
		Vector<Vector<R>> rows = new Vector<Vector<R>>();
		Vector<Integer> row_ends = new Vector<Integer>();
		for (R r : v) {
			int i = 0;
			while (i < rows.size() && row_ends.get(i) + min_space > r.getX1()) i++;
			if (i == rows.size()) {
				rows.add(new Vector<R>());
				// Placeholder, replaced by the region's end just below.
				row_ends.add(0);
			}
			rows.get(i).add(r);
			row_ends.set(i, r.getX2());
		}
		return rows;
	}
}
