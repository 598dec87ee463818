/*
 * A Region1D that also carries a chromosome name and a strand, built either directly or from a SAM
 * alignment.
 */
package genome.reads;

import lmu.utils.Region1D;

import net.sf.samtools.SAMRecord;

public class ChrRegion extends Region1D{
	String chr; boolean strand = true;
	public ChrRegion(String chr,int start, int end, boolean strand) {
		super(start, end, null);
		this.chr  = chr;
		this.strand=strand;
	}
	public ChrRegion(SAMRecord sr) {
		// SAM alignment ends are 1-based and inclusive, so adding 1 makes the end exclusive;
		// strand is true unless the read is on the negative strand.
		super(sr.getAlignmentStart(), sr.getAlignmentEnd()+1, null);
		this.chr = sr.getReferenceName();
		this.strand = !sr.getReadNegativeStrandFlag();
	}
	public String getChr(){
		return chr;
	}
	
	@Override
	public String toString(){
		return String.format("%s(%c) %d-%d",chr,strand ? '+' : '-', this.getX1(), this.getX2());
	}

}
