/*
 * Interns RegionVectors: getCached returns the first stored instance equal to its argument, so
 * equal vectors seen later share one object. Entries are grouped by X1 and then X2. The method is
 * synchronized, so concurrent callers share one cache.
 */
package genome.reads.readcount;

import java.util.HashMap;
import java.util.Vector;

import lmu.utils.LogConfig;
import lmu.utils.Logger;
import lmu.utils.ObjectGetter;
import lmu.utils.RegionVector;

/** cache for regionvector creation in readcounter */
public class RegionRVCacher {
	MultiIsoformRegion g;
	Vector<MultiIsoformRegion> overlapping;
	HashMap<Integer, HashMap<Integer, HashMap<RegionVector, RegionVector>>> cache = new HashMap<>();
	Logger log = LogConfig.getLogger();
	int nelems = 0;

	public RegionRVCacher(MultiIsoformRegion g, Vector<MultiIsoformRegion> v) {
		this.g = g;
		overlapping = v;
	}

	/**
	 * Stores the annotation regions that overlap r's chromosome span as overlapping.
	 */
	public static RegionRVCacher get(IsoformRegionGetter annot, MultiIsoformRegion r) {
		return new RegionRVCacher(r, ObjectGetter.toVector(annot.getRegions(r.chr, r.start, r.end)));
	}

	public static RegionRVCacher get(IsoformRegionGetter annot, String gn) {
		return get(annot, annot.getRegionById(gn));
	}

	public synchronized RegionVector getCached(RegionVector rv) {
		HashMap<Integer, HashMap<RegionVector, RegionVector>> m = cache.get(rv.getX1());
		if (m == null) cache.put(rv.getX1(), m = new HashMap<>());
		HashMap<RegionVector, RegionVector> m2 = m.get(rv.getX2());
		if (m2 == null) m.put(rv.getX2(), m2 = new HashMap<>());
		RegionVector cached = m2.get(rv);
		if (cached != null) return cached;
		m2.put(rv, rv);
		nelems++;
		// Traces progress once every 10000 newly cached vectors; cache hits are not counted.
		if (nelems % 10000 == 0) log.trace("%s cached %d vectors", g, nelems);
		return rv;
	}
}
