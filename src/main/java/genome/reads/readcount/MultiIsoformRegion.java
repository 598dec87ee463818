package genome.reads.readcount;

import genome.Gene;
import genome.GenomicRegionVector;
import genome.GenomicUtils;
import genome.Protein;
import genome.Transcript;

import java.util.HashMap;
import java.util.HashSet;

import lmu.utils.MapBuilder;
import lmu.utils.ObjectGetter;
import lmu.utils.Region1D;
import lmu.utils.RegionVector;
import lmu.utils.UPair;

/**
 * A gene (or other annotated region) with its isoforms and coding regions as genomic region
 * vectors, half-open like all region vectors: start is the first base, end one past the last.
 */
public class MultiIsoformRegion
{
	public String id;
	public String name;
	public String biotype;
	public String chr;
	/** null for an unstranded region */
	public Boolean strand;
	public int start, end;
	/** isoform id -> exons */
	public HashMap<String, RegionVector> isoforms = new HashMap<String, RegionVector>();
	/** coding id (protein) -> coding regions */
	public HashMap<String, RegionVector> coding = new HashMap<String, RegionVector>();
	public HashMap<String, String> coding2iso = new HashMap<String, String>();
	public HashMap<String, String> iso2coding = new HashMap<String, String>();
	HashMap<String, String> iso2biotype = new HashMap<String, String>();
	/** the distinct exons of all isoforms */
	public HashSet<Region1D> exons = new HashSet<Region1D>();
	/** the getter this region came from */
	public IsoformRegionGetter factory;
	public String src;
	public String src_version;

	RegionVector merged = null;
	HashMap<UPair<Integer>, HashSet<String>> introns = null;

	MultiIsoformRegion(String id, String name, String biotype, String chr, Boolean strand)
	{
		this.id = id;
		this.name = name;
		this.biotype = biotype;
		this.chr = chr;
		this.strand = strand;
	}

	/** isoforms from the transcripts, coding regions from the proteins, all in genomic coordinates */
	public static MultiIsoformRegion createFromGene(Gene g)
	{
		MultiIsoformRegion m = new MultiIsoformRegion(g.id, g.name, g.biotype, g.chr, g.strand);
		m.start = g.start;
		// The gene end is taken as inclusive and made exclusive here.
		m.end = g.end + 1;
		for (Transcript t : g.transcripts.values()) {
			m.isoforms.put(t.id, t.getRegionVector(true));
			m.iso2biotype.put(t.id, t.biotype);
		}
		for (Protein p : g.proteins.values()) {
			m.coding.put(p.id, p.getCodingRegionVector(true));
			// A transcript with several proteins keeps only the last in iso2coding.
			m.coding2iso.put(p.id, p.parentTranscript.id);
			m.iso2coding.put(p.parentTranscript.id, p.id);
		}
		m.update();
		return m;
	}

	/** bounds from the merged isoforms (kept if there are none) and the exon set */
	void update()
	{
		// Caches are rebuilt from the current isoforms, so this must run after isoforms change.
		merged = null;
		introns = null;
		exons.clear();
		for (RegionVector rv : isoforms.values())
			exons.addAll(rv.getRegions());
		// Without exons, start and end stay as the caller set them.
		if (exons.size() == 0) return;
		start = getMergedTranscript().getX1();
		end = getMergedTranscript().getX2();
	}

	public synchronized RegionVector getMergedTranscript()
	{
		if (merged == null)
			merged = RegionVector.merge(ObjectGetter.toVector(isoforms.values()));
		return merged;
	}

	/** intron (as gap X1,X2 between two exons) -> isoforms with that intron */
	public synchronized HashMap<UPair<Integer>, HashSet<String>> getIntrons()
	{
		if (introns != null) return introns;
		HashMap<UPair<Integer>, HashSet<String>> rv = new HashMap<UPair<Integer>, HashSet<String>>();
		isoforms.forEach((iso, trv) -> {
			// The inverse vector holds the gaps between exons: exons 100-200 and 300-400 give
			// intron (200, 300).
			for (Region1D r : trv.getInverseRegionVector().getRegions())
				MapBuilder.update(rv, UPair.createU(r.getX1(), r.getX2()), iso);
		});
		return introns = rv;
	}

	public int getLength()
	{
		// Half-open, so 100..201 is 101 bases.
		return end - start;
	}

	public String getIsoBioType(String iso)
	{
		return iso2biotype.get(iso);
	}

	public GenomicRegionVector getTrGRV(String iso)
	{
		// iso must be an isoform of this region.
		GenomicRegionVector grv = new GenomicRegionVector(iso, chr, strand, isoforms.get(iso).getRegions());
		grv.gene = id;
		grv.symbol = name;
		grv.src = src;
		grv.type = getIsoBioType(iso);
		return grv;
	}

	/** the name, the id if there is none */
	public String getDisplayName()
	{
		return name == null ? id : name;
	}

	public String getLocationInfo()
	{
		return String.format("%s(%s%c %s %d-%d)", name == null ? id : id + ":" + name, chr, GenomicUtils.getStrand(strand), biotype, start, end);
	}

	@Override
	public String toString()
	{
		return getLocationInfo();
	}
}
