package ortholog.intron;

import genome.GenomicProteinAlignment;
import genome.RegionAlignment;

import java.util.HashMap;
import java.util.Vector;

import lmu.utils.Region1D;
import lmu.utils.RegionVector;

/**
 * the region alignments of a genomic protein alignment per exon of one side (src or dst); the
 * region alignments keep their src to dst orientation
 */
public class ExonMapping
{
	RegionVector exons;
	HashMap<Region1D, Vector<RegionAlignment>> exon2alis = new HashMap<Region1D, Vector<RegionAlignment>>();

	public ExonMapping(RegionVector exons, GenomicProteinAlignment gpa, boolean src)
	{
		this.exons = exons;
		for (Region1D exon : exons.getRegions()) {
			Vector<RegionAlignment> v = new Vector<RegionAlignment>();
			// Every exon gets an entry, even when no alignment overlaps it.
			for (RegionAlignment ra : gpa.cdnaAli)
				if (exon.getOverlap(src ? ra.src : ra.dst) > 0)
					v.add(ra);
			exon2alis.put(exon, v);
		}
	}

	/** the region alignments overlapping the exon on this side */
	public Vector<RegionAlignment> getAlis(Region1D exon)
	{
		Vector<RegionAlignment> v = exon2alis.get(exon);
		// An exon not given at construction yields a new empty vector, not null.
		return v == null ? new Vector<RegionAlignment>() : v;
	}

	/** the exon of this side with the largest overlap to r, null if none overlaps */
	public Region1D getExon(Region1D r)
	{
		Region1D best = null;
		// max starts at 0, so regions that only touch give null. On ties the first exon in
		// getRegions order wins.
		int max = 0;
		for (Region1D exon : exons.getRegions()) {
			int o = exon.getOverlap(r);
			if (o > max) {
				max = o;
				best = exon;
			}
		}
		return best;
	}
}
