package genome.reads.readcount;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Vector;

import lmu.utils.ObjectGetter;
import lmu.utils.Pair;
import lmu.utils.Region1D;
import lmu.utils.RegionVector;
import lmu.utils.tuple.Tuple3;

/**
 * Source of MultiIsoformRegions. The region infos (chr, strand, region with the id as object) are
 * indexed per chromosome and strand for location queries; a query start..end is inclusive, the
 * regions are half-open. The map based defaults serve getters that hold their regions in memory.
 */
public abstract class IsoformRegionGetter
{
	/** id -> region, for getters holding their regions */
	LinkedHashMap<String, MultiIsoformRegion> regions = new LinkedHashMap<String, MultiIsoformRegion>();
	HashMap<String, String> iso2region = new HashMap<String, String>();
	HashMap<String, String> coding2region = new HashMap<String, String>();

	/** chr + '\t' + strand ('+', '-' or '.' for both) -> index */
	HashMap<String, Index> index = null;

	/**
	 * A later region with the same isoform or coding id takes over that id's mapping.
	 */
	void add(MultiIsoformRegion m)
	{
		m.factory = this;
		regions.put(m.id, m);
		for (String iso : m.isoforms.keySet())
			iso2region.put(iso, m.id);
		for (String c : m.coding.keySet())
			coding2region.put(c, m.id);
	}

	public Vector<Tuple3<String, Boolean, Region1D<String>>> getRegionInfos()
	{
		return ObjectGetter.map(regions.values(), m -> Tuple3.create(m.chr, m.strand, new Region1D<String>(m.start, m.end, m.id)));
	}

	public MultiIsoformRegion getRegionById(String id)
	{
		return regions.get(id);
	}

	public Iterator<MultiIsoformRegion> getRegions()
	{
		return regions.values().iterator();
	}

	/** the region of an isoform with the isoform's exons, null for an unknown id */
	public Pair<MultiIsoformRegion, RegionVector> getIsoform(String id)
	{
		MultiIsoformRegion m = regions.get(iso2region.get(id));
		return m == null ? null : Pair.create(m, m.isoforms.get(id));
	}

	public Pair<MultiIsoformRegion, RegionVector> getCoding(String id)
	{
		MultiIsoformRegion m = regions.get(coding2region.get(id));
		return m == null ? null : Pair.create(m, m.coding.get(id));
	}

	public void clearCache()
	{
	}

	/**
	 * Built once; regions added after the first query are not indexed. index is assigned only
	 * after every Index is compiled, so other threads never see a partial one.
	 */
	synchronized void init()
	{
		if (index != null) return;
		HashMap<String, Index> idx = new HashMap<String, Index>();
		for (Tuple3<String, Boolean, Region1D<String>> t : getRegionInfos()) {
			// Every region goes to the "." index and stranded ones also to their strand, so a
			// null-strand query sees both strands.
			idx.computeIfAbsent(t.get0() + "\t.", k -> new Index()).v.add(t);
			if (t.get1() != null)
				idx.computeIfAbsent(t.get0() + "\t" + (t.get1() ? '+' : '-'), k -> new Index()).v.add(t);
		}
		for (Index i : idx.values())
			i.compile();
		index = idx;
	}

	Index getIndex(String chr, Boolean strand)
	{
		init();
		// Null when the chromosome (on that strand) has no regions.
		return index.get(chr + "\t" + (strand == null ? '.' : strand ? '+' : '-'));
	}

	/** infos overlapping start..end on chr (both strands), all infos for a null chr; null bounds are open */
	public Vector<Tuple3<String, Boolean, Region1D<String>>> getRegionInfos(String chr, Integer start, Integer end)
	{
		if (chr == null) return getRegionInfos();
		Vector<Tuple3<String, Boolean, Region1D<String>>> rv = new Vector<Tuple3<String, Boolean, Region1D<String>>>();
		Index i = getIndex(chr, null);
		if (i != null)
			i.overlapping(start == null ? Integer.MIN_VALUE : start, end == null ? Integer.MAX_VALUE : end, rv);
		return rv;
	}

	public Iterator<MultiIsoformRegion> getRegions(String chr, Integer start, Integer end)
	{
		return ObjectGetter.getTransformedIterator(getRegionInfos(chr, start, end).iterator(), t -> getRegionById(t.get2().getObject()));
	}

	/** the end of the last region on chr, null if there is none */
	public Integer getChrLength(String chr)
	{
		Index i = getIndex(chr, null);
		// The last running maximum is the largest end on the chromosome.
		return i == null ? null : i.maxend[i.maxend.length - 1];
	}

	/** (distance, region) of the closest region on chr (0 if overlapping) with the given strand (any if null); null if none */
	public Pair<Integer, Region1D<String>> getClosestRegion(String chr, Boolean strand, int start, int end)
	{
		Index i = getIndex(chr, strand);
		return i == null ? null : i.closest(start, end);
	}

	public Pair<Integer, Region1D<String>> getClosestRegion(Boolean strand, String chr, int pos)
	{
		return getClosestRegion(chr, strand, pos, pos);
	}

	public Integer getClosestRegionDistance(String chr, Boolean strand, RegionVector rv)
	{
		Pair<Integer, Region1D<String>> p = getClosestRegion(chr, strand, rv.getX1(), rv.getX2());
		return p == null ? null : p.getFirst();
	}

	/** infos sorted by start with the running maximum of their ends */
	static class Index
	{
		Vector<Tuple3<String, Boolean, Region1D<String>>> v = new Vector<Tuple3<String, Boolean, Region1D<String>>>();
		int[] maxend, argmax;

		void compile()
		{
			v.sort((t1, t2) -> Integer.compare(t1.get2().getX1(), t2.get2().getX1()));
			maxend = new int[v.size()];
			argmax = new int[v.size()];
			for (int i = 0; i < v.size(); i++) {
				int x2 = v.get(i).get2().getX2();
				// Ends 10, 50, 30 give maxend 10, 50, 50 and argmax 0, 1, 1.
				boolean nw = i == 0 || x2 > maxend[i - 1];
				maxend[i] = nw ? x2 : maxend[i - 1];
				argmax[i] = nw ? i : argmax[i - 1];
			}
		}

		/** number of regions starting at or before pos */
		int upto(int pos)
		{
			// Binary search for the first region starting after pos; regions must be sorted by
			// start, as compile does.
			int lo = 0, hi = v.size();
			while (lo < hi) {
				int mid = (lo + hi) >>> 1;
				if (v.get(mid).get2().getX1() <= pos) lo = mid + 1;
				else hi = mid;
			}
			return lo;
		}

		void overlapping(int start, int end, Vector<Tuple3<String, Boolean, Region1D<String>>> rv)
		{
			int n = rv.size();
			// Walks back from the last region starting at or before end. Once the running max end
			// is <= start, no earlier region reaches the query, so the walk stops. A region ending
			// at start does not overlap (half-open); one starting at end does (inclusive).
			for (int i = upto(end) - 1; i >= 0 && maxend[i] > start; i--)
				if (v.get(i).get2().getX2() > start) rv.add(v.get(i));
			// Restores start order for the appended part only, leaving earlier entries of rv as
			// they were.
			Collections.reverse(rv.subList(n, rv.size()));
		}

		Pair<Integer, Region1D<String>> closest(int start, int end)
		{
			Vector<Tuple3<String, Boolean, Region1D<String>>> ov = new Vector<Tuple3<String, Boolean, Region1D<String>>>();
			overlapping(start, end, ov);
			// Overlaps are in start order, so the leftmost overlapping region is returned.
			if (ov.size() > 0) return Pair.create(0, ov.get(0).get2());
			int n = upto(end);
			Region1D<String> best = n < v.size() ? v.get(n).get2() : null;
			// bases between query and region: the query end is inclusive, region ends are not
			int d = best == null ? Integer.MAX_VALUE : best.getX1() - end - 1;
			// A region ending at 90 (last base 89) and query start 100 give 10 bases. On a tie the
			// region to the right is kept.
			if (n > 0 && start - maxend[n - 1] < d) {
				best = v.get(argmax[n - 1]).get2();
				d = start - maxend[n - 1];
			}
			return best == null ? null : Pair.create(Math.max(0, d), best);
		}
	}
}
