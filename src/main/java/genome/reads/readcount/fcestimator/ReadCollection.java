/*
 * Holds a region and, for each sample key, integer counts per RegionVector.
 */
package genome.reads.readcount.fcestimator;

import genome.reads.readcount.MultiIsoformRegion;

import java.util.HashMap;

import lmu.utils.RegionVector;

public class ReadCollection<A> {
	
	MultiIsoformRegion region;
	HashMap<A,HashMap<RegionVector,Integer>> reads = new HashMap<A,HashMap<RegionVector,Integer>>();
	
}
