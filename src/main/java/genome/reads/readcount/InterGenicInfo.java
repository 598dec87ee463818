package genome.reads.readcount;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Vector;

import lmu.utils.MapBuilder;
import lmu.utils.ObjectGetter;
import lmu.utils.RegionVector;
import lmu.utils.UPair;

/**
 * A region outside the annotated genes built from overlapping fragments (see IntergenicUpdater):
 * region is the union of its fragments, counts the reads per fragment.
 */
public class InterGenicInfo {
	public String chr;
	public Boolean strand;
	public RegionVector region;
	public HashMap<RegionVector, Integer> counts = new HashMap<RegionVector, Integer>();
	/**
	 * split -> the fragments that contain it.
	 */
	public HashMap<UPair<Integer>, HashSet<RegionVector>> splits = new HashMap<UPair<Integer>, HashSet<RegionVector>>();
	// as in MultiIsoformRegionCount: map mm holds the split fragments with at most mm mismatches
	public Vector<HashMap<UPair<Integer>, RVHolder>> mm2_split2frags = ObjectGetter.mapIndex(
			MultiIsoformRegionCount.MAX_MISMATCH_TO_SPLIT, _i -> new HashMap<UPair<Integer>, RVHolder>());

	public InterGenicInfo(String chr, Boolean strand) {
		this.chr = chr;
		this.strand = strand;
	}

	void add(int num_mismatches, RegionVector fragment, HashSet<UPair<Integer>> fsplits) {
		// The first fragment becomes the region; later ones are merged in.
		region = region == null ? fragment : RegionVector.merge(region, fragment);
		MapBuilder.update(counts, fragment);
		for (UPair<Integer> sp : fsplits) {
			MapBuilder.update(splits, sp, fragment);
			// A fragment with n mismatches goes into every map mm >= n, so map mm holds fragments
			// with at most mm mismatches. Nothing is added when n is at or beyond the number of
			// maps.
			for (int mm = num_mismatches; mm < mm2_split2frags.size(); mm++) {
				RVHolder rh = mm2_split2frags.get(mm).get(sp);
				if (rh == null) mm2_split2frags.get(mm).put(sp, rh = new RVHolder());
				rh.update(fragment);
			}
		}
	}
}
