/*
 * Scores a genomic region by how many reads a base selector counts within it and by its fold
 * change against each named control selector.
 */
package genome.reads;

import java.util.HashMap;
import java.util.Map;

import lmu.utils.Pair;
import lmu.utils.RegionVector;

public class RegionVectorScorer {
	static class GenomicRegionVector extends RegionVector{
		public String name;
		public String chr;
		public boolean strand;
	}
	
	public static class RVScore {
		GenomicRegionVector query;
		int nreads;
		
		public RVScore(GenomicRegionVector grv){
			this.query=grv;
		}
		
		HashMap<String,Pair<Double,Double>> foldchanges=new HashMap<String,Pair<Double,Double>>();
	}
	
	/**
	 * Restricts base_region to reads within grv, which changes that selector's settings, and
	 * updates it over grv's span on its chromosome. It keeps the read count and stores one
	 * FoldChangeCalculator result per control name, passing min_total_reads along.
	 */
	public static RVScore score(GenomicRegionVector grv,ReadSelector
			base_region,int min_total_reads,
			HashMap<String,ReadSelector> controls
			){
		RVScore rvs= new RVScore(grv);
		base_region.setOnlyWithin(true).setRegions(grv);
		base_region.update(grv.chr, grv.getX1(), grv.getX2());
		rvs.nreads=base_region.getNumReads();
		
		for(Map.Entry<String, ReadSelector> e:controls.entrySet()){
			rvs.foldchanges.put(e.getKey(),FoldChangeCalculator.getFC(grv.chr, grv, base_region, e.getValue(), min_total_reads));
		}
		return rvs;
	}
	
	public static void main(String [] argv){
		
	}
}
