package lmu.utils.partialorder;

import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import lmu.utils.ObjectGetter;
import lmu.utils.Pair;
import lmu.utils.Region1D;
import lmu.utils.UPair;

/**
 * Base of the graphs that match positions and regions of several region sources (sequences of
 * known length) while keeping all matches consistent with one partial order. The nodes of the
 * graph are sets of (source, position) pairs; matched regions are also kept as region mappings.
 */
public abstract class PartialOrderSetGraph<A> {
	protected Vector<A> objects = new Vector<A>();
	/** each matched region to all regions matched to it (closed under matching) */
	protected HashMap<ARegion<A>, HashSet<ARegion<A>>> region_mappings = new HashMap<ARegion<A>, HashSet<ARegion<A>>>();

	public abstract int getNumRegionSources();

	public abstract Collection<A> getRegionSources();

	public abstract void addRegionSource(A obj, int length);

	public abstract boolean match(A a1, int pos1, A a2, int pos2);

	/** matches region r1 (end excluded) of a1 to r2 of a2, false if that contradicts the order */
	public abstract boolean match(A a1, Region1D r1, A a2, Region1D r2);

	public abstract RegionMatchInfoGetter<A> getRegionMatchInfo(boolean basic);

	/** the nodes with matched positions in the order of the graph */
	public abstract Iterator<HashSet<Pair<A, Integer>>> getGraphIterator();

	/** the length of the source (end of its last region, excluded) */
	protected abstract int getLastMatchedPoint(A obj);

	/** records that region from is matched to region to */
	protected void addMapping(ARegion<A> from, ARegion<A> to) {
		// A region is never recorded as matched to itself.
		if (from.equals(to))
			return;
		HashSet<ARegion<A>> h = region_mappings.get(from);
		if (h == null)
			region_mappings.put(from, h = new HashSet<ARegion<A>>());
		h.add(to);
	}

	/** links the regions already mapped to ar1 or ar2 with each other */
	protected void linkMappedRegions(ARegion<A> ar1, ARegion<A> ar2) {
		// Copied first because addMapping may add to the very sets being read.
		HashSet<ARegion<A>> mapped = new HashSet<ARegion<A>>();
		ObjectGetter.apply(region_mappings.get(ar1), mapped::add);
		ObjectGetter.apply(region_mappings.get(ar2), mapped::add);
		// Every two mapped regions are linked both ways, so the mapping among them is symmetric.
		for (ARegion<A> m1 : mapped)
			for (ARegion<A> m2 : mapped)
				addMapping(m1, m2);
	}

	/**
	 * matched regions from the region mappings; the unmatched regions are the stretches between
	 * consecutive matched regions (and before the first and after the last one).
	 */
	public class BasicRegionMatchInfoGetter implements RegionMatchInfoGetter<A> {
		/**
		 * The graph order is computed on the first getOrder call and is not refreshed afterwards.
		 */
		Vector<HashSet<Pair<A, Integer>>> ordered = null;

		@Override
		public Vector<UPair<Region1D>> getMatchedRegions(A a1, A a2) {
			Vector<UPair<Region1D>> rv = new Vector<UPair<Region1D>>();
			for (Map.Entry<ARegion<A>, HashSet<ARegion<A>>> e : region_mappings.entrySet()) {
				// Only mappings from a region of a1 to a region of a2 count; each pair holds the
				// a1 region first.
				if (!e.getKey().get0().equals(a1))
					continue;
				for (ARegion<A> m : e.getValue()) {
					if (m.get0().equals(a2))
						rv.add(UPair.createU(e.getKey().toRegion(), m.toRegion()));
				}
			}
			// a match lying within another match on both sides adds nothing and is left out
			Vector<UPair<Region1D>> all = new Vector<UPair<Region1D>>(rv);
			// Each match is tested against the unfiltered copy, so the result does not depend on
			// the order of removal.
			rv.removeIf(m -> all.stream().anyMatch(o -> o != m && within(m, o)));
			Comparator<UPair<Region1D>> c1 = Comparator.comparingInt(p -> p.getFirst().getX1());
			// Sorted by start in a1, then by start in a2; getUnMatchedRegions walks the matches in
			// this order.
			rv.sort(c1.thenComparingInt(p -> p.getSecond().getX1()));
			return rv;
		}

		boolean within(UPair<Region1D> m, UPair<Region1D> o) {
			// Ends are inclusive; e.g. [2,5] with [10,13] lies within [0,5] with [8,20].
			return o.getFirst().getX1() <= m.getFirst().getX1() && m.getFirst().getX2() <= o.getFirst().getX2()
					&& o.getSecond().getX1() <= m.getSecond().getX1() && m.getSecond().getX2() <= o.getSecond().getX2();
		}

		@Override
		public Vector<UPair<Region1D>> getUnMatchedRegions(A a1, A a2) {
			Vector<UPair<Region1D>> rv = new Vector<UPair<Region1D>>();
			// The next position not yet covered by a match in each source.
			int start1 = 0, start2 = 0;
			for (UPair<Region1D> m : getMatchedRegions(a1, a2)) {
				// Each gap ends just before the match; e.g. start1 = 0 and a match starting at 4
				// give the gap 0..3.
				addGap(rv, start1, m.getFirst().getX1() - 1, start2, m.getSecond().getX1() - 1);
				// max keeps the start from moving back when a match ends before an earlier,
				// overlapping one.
				start1 = Math.max(start1, m.getFirst().getX2() + 1);
				start2 = Math.max(start2, m.getSecond().getX2() + 1);
			}
			// The tail after the last match; getLastMatchedPoint is exclusive, hence the -1.
			addGap(rv, start1, getLastMatchedPoint(a1) - 1, start2, getLastMatchedPoint(a2) - 1);
			return rv;
		}

		void addGap(Vector<UPair<Region1D>> rv, int s1, int e1, int s2, int e2) {
			// Kept only if both sides are non-empty, so a gap on one side alone is dropped.
			if (e1 >= s1 && e2 >= s2)
				rv.add(UPair.createU(new Region1D(s1, e1), new Region1D(s2, e2)));
		}

		@Override
		public int getOrder(HashSet<Pair<A, Integer>> n) {
			if (ordered == null)
				ordered = ObjectGetter.toVector(getGraphIterator());
			// -1 for a node not in the order; nodes are compared as sets.
			return ordered.indexOf(n);
		}
	}
}
