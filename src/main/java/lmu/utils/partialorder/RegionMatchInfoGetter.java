package lmu.utils.partialorder;

import java.util.HashSet;
import java.util.Vector;

import lmu.utils.Pair;
import lmu.utils.Region1D;
import lmu.utils.UPair;

/**
 * answers which regions of two region sources are matched to each other and which stretches
 * between them are still unmatched (regions with inclusive ends).
 */
public interface RegionMatchInfoGetter<A> {
	/** matched regions of a1 (first) and a2 (second), ordered by their position in a1 */
	public Vector<UPair<Region1D>> getMatchedRegions(A a1, A a2);

	/** the unmatched stretches of a1 and a2 between the matched regions */
	public Vector<UPair<Region1D>> getUnMatchedRegions(A a1, A a2);

	/** rank of a node (a set of matched source positions) in the order of the graph */
	public int getOrder(HashSet<Pair<A, Integer>> node);
}
