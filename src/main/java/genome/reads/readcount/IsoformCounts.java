/*
 * Holds one isoform's id, chromosome, strand and region vector together with its fragment counts,
 * kept separately for intronic fragments, and distinct fragment and read totals, all of which
 * toString summarizes.
 */
package genome.reads.readcount;

import lmu.utils.RegionVector;

public class IsoformCounts{
	public String id;
	public String chr;
	public Boolean strand;
	public RegionVector rv;
	public RVHolder fr2counts=new RVHolder();
	public RVHolder intron_fr2counts=new RVHolder();
	public RVHolder distinct_fraginfos=null;
	public int distinct_frags=0;
	public int distinct_reads=0;
	
	public IsoformCounts(String id, String chr, Boolean strand,	RegionVector rv) {
		this.id=id;
		this.chr=chr;
		this.strand=strand;
		this.rv=rv;	
	}
	
	
	@Override
	public String toString() {
		return String.format("%s frags/reads: %d/%d intronic: %d/%d distinct: %d/%d",id,fr2counts.getNfrags(true),fr2counts.getSumCounts(),intron_fr2counts.getNfrags(true),intron_fr2counts.getSumCounts(),distinct_frags,distinct_reads);
	}
	
}
