package lmu.utils;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Vector;

/**
 * overlaps of half-open regions [x1,x2): regions that only touch do not overlap
 */
public class OverlapDetector {
	/** decides whether a target overlapping a query is reported for it */
	public static interface AnnotOverlapFilter {
		public boolean accept(Region1D query, Region1D target);
	}

	/**
	 * splits the covered positions into non-overlapping islands, sorted by start; each island
	 * holds the set of the objects of the regions covering it (a region without object adds none)
	 * and a new island starts wherever a region starts or ends
	 */
	public static Vector<Region1D<HashSet>> getOverlaps(Collection<? extends Region1D> regions) {
		Vector<Region1D> v = new Vector<Region1D>(regions);
		Vector<int[]> events = new Vector<int[]>(); // position, 0 close / 1 open, region index
		for (int i = 0; i < v.size(); i++) {
			if (v.get(i).getX2() <= v.get(i).getX1()) continue; // covers nothing
			events.add(new int[] { v.get(i).getX1(), 1, i });
			events.add(new int[] { v.get(i).getX2(), 0, i });
		}
		// At one position closes sort before opens, so a region ending where another starts never
		// shares an island with it.
		events.sort((a, b) -> a[0] != b[0] ? Integer.compare(a[0], b[0]) : Integer.compare(a[1], b[1]));
		Vector<Region1D<HashSet>> islands = new Vector<Region1D<HashSet>>();
		// Keyed by index, not by region, because regions with equal bounds are equal and would
		// collide.
		HashMap<Integer, Region1D> open = new HashMap<Integer, Region1D>();
		int start = 0;
		for (int k = 0; k < events.size(); k++) {
			int[] ev = events.get(k);
			// The regions open since the last event cover [start,ev[0]); several events at one
			// position give no empty island.
			if (open.size() > 0 && ev[0] > start) {
				HashSet objects = new HashSet();
				for (Region1D r : open.values()) if (r.getObject() != null) objects.add(r.getObject());
				islands.add(new Region1D<HashSet>(start, ev[0], objects));
			}
			start = ev[0];
			if (ev[1] == 1) open.put(ev[2], v.get(ev[2]));
			else open.remove(ev[2]);
		}
		return islands;
	}

	public static Vector<Vector<Region1D>> annotateOverlapping(Collection<? extends Region1D> queries, Collection<? extends Region1D> targets) {
		return annotateOverlapping(queries, targets, null);
	}

	/**
	 * for each query (in order) the targets overlapping it that pass the filter (if given), or
	 * null if there are none
	 */
	public static Vector<Vector<Region1D>> annotateOverlapping(Collection<? extends Region1D> queries, Collection<? extends Region1D> targets, AnnotOverlapFilter of) {
		LIntervalTree<Region1D> tree = new LIntervalTree<Region1D>(r -> r.getX1(), r -> r.getX2());
		for (Region1D t : targets) tree.add(t);
		tree.build();
		Vector<Vector<Region1D>> rv = new Vector<Vector<Region1D>>();
		for (Region1D q : queries) {
			Vector<Region1D> hits = new Vector<Region1D>();
			for (Region1D t : tree.getIntersecting(q.getX1(), q.getX2()))
				if (of == null || of.accept(q, t)) hits.add(t);
			// A query without hits gets null, not an empty vector.
			rv.add(hits.size() == 0 ? null : hits);
		}
		return rv;
	}
}
