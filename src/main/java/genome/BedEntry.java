/*
 * Holds one BED-style region: chromosome, a strand that is null when unstranded, id, type,
 * optional raw fields and a region vector of blocks. Equality compares chromosome, strand and
 * regions but ignores id and type.
 */
package genome;

import lmu.utils.RegionVector;

public class BedEntry {
	public String chr;
	public Boolean strand;
	public String id;
	public String type;
	public String[] sp;
	public RegionVector regvec = new RegionVector();
	
	
	@Override
	public String toString() {
		// The Boolean strand is turned into a character by GenomicUtils.getStrand.
		return String.format("%s t: %s %s:%c:%s", id,type,chr,GenomicUtils.getStrand(strand), regvec.getSimpleRepresentation());
	}
	
	public BedEntry() {}
	
	public BedEntry(String chr, int start, int end, Boolean strand) {
		this.chr = chr;
		this.strand = strand;
		regvec = new RegionVector(start,end);
	}
	
	
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof BedEntry)) return false;
		if (o==null) return false;
		BedEntry other = (BedEntry)o;
		// entries with and without strand are never equal
		if ((strand==null && other.strand!=null)||((BedEntry)o).strand==null && strand!=null) return false;
		// When both strands are null, only chromosome and regions are compared.
		if (strand==null && other.strand==null) return other.chr.equals(chr) && other.regvec.equals(regvec);
		return other.chr.equals(chr) && other.strand.equals(strand) && other.regvec.equals(regvec);
	}
	
	@Override
	public int hashCode() {
		// Strand is left out of the hash. Equal entries still share chromosome and regions, so
		// their hashes match.
		return chr.hashCode()+17*regvec.hashCode();
	}
}
