package genome;

import java.util.Objects;

/** a stranded region on a chromosome; x1 and x2 are both inclusive (GTF style) */
public class GenomicRegion
{
	String chr;
	Boolean strand;
	int x1, x2;

	public GenomicRegion(String chr, Boolean strand, int x1, int x2)
	{
		this.chr = chr;
		this.strand = strand;
		this.x1 = x1;
		this.x2 = x2;
	}

	public String getChr() { return chr; }
	public Boolean getStrand() { return strand; }
	public int getX1() { return x1; }
	public int getX2() { return x2; }
	/**
	 * Both ends are inclusive, so x1=5 and x2=7 give a length of 3.
	 */
	public int getLength() { return x2 - x1 + 1; }

	@Override
	public boolean equals(Object o)
	{
		if (!(o instanceof GenomicRegion)) return false;
		GenomicRegion g = (GenomicRegion) o;
		// strand may be null (unknown) and is compared null-safely; chr must not be null here, or
		// this throws.
		return x1 == g.x1 && x2 == g.x2 && chr.equals(g.chr) && Objects.equals(strand, g.strand);
	}

	@Override
	public int hashCode() { return Objects.hash(chr, strand, x1, x2); }

	/** chr:x1-x2:strand, as read back by GenomicUtils.parseStrandedChrRegion */
	@Override
	public String toString() { return String.format("%s:%d-%d:%c", chr, x1, x2, GenomicUtils.getStrand(strand)); }
}
