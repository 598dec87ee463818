/*
 * Models a protein as the coding part of its parent transcript, defined by a start exon, an end
 * exon and translation offsets into them. init walks the transcript's exons in order and clips the
 * first and last coding exons by those offsets on the side that matches the strand. It fills both
 * the raw genomic pairs in v and the CodingExon list. That list feeds the CDS length, exon access
 * and the coding region vector, which getUTRs subtracts from the transcript's region vector to
 * split the 5' and 3' UTRs.
 */
package genome;

import java.util.Vector;

import lmu.utils.LogConfig;
import lmu.utils.Logger;
import lmu.utils.ObjectGetter;
import lmu.utils.Pair;
import lmu.utils.Region1D;
import lmu.utils.RegionVector;
import lmu.utils.UPair;

public class Protein {
	
	static Logger log = null;
	/**
	 * Creates the shared logger on first use; because the method is synchronized, concurrent first
	 * calls create only one logger.
	 */
	static synchronized Logger getLogger() {
		if (log!=null)
			return log;
		return log = LogConfig.getLogger();
	}
	
	public String id;
	public Transcript parentTranscript = null;
	public int transl_start, transl_end;
	public String start_exon=null;
	public String end_exon = null;
	
	
	/**
	 * Genomic start/end pairs for every exon from the start exon to the end exon after clipping,
	 * including pairs whose coding exon had zero length.
	 */
	Vector<Pair<Integer,Integer>> v;
	
	public int getCDSLength() {
		int l = 0;
		for (CodingExon ce : coding_exons)
			l+=ce.length;
		return l;
	}
	public CodingExon getExon(int i) {
		return coding_exons.get(i);
	}
	public int getNumExons() {
		return coding_exons.size();
	}
	
	/**
	 * Stays null until init runs, so the two-argument constructor leaves it unset.
	 */
	public Vector<CodingExon> coding_exons = null;
	
	
	/**
	 * Copies field by field: coding_exons becomes a new list holding the same CodingExon objects,
	 * while v and the parent transcript are shared with the source protein.
	 */
	public Protein(Protein p) {
		this.id = p.id;
		this.parentTranscript=p.parentTranscript;
		this.transl_start=p.transl_start;
		this.transl_end=p.transl_end;
		this.start_exon=p.start_exon;
		this.end_exon=p.end_exon;
		this.v = p.v;
		this.sequence = p.sequence;
		if (p.coding_exons != null) {
			coding_exons = new Vector<>();
			coding_exons.addAll(p.coding_exons);
		}
	}	

	/**
	 * get UTRs as pair (UTR_5,UTR_3)
	 */
	public UPair<RegionVector> getUTRs() {
		
		RegionVector pvec = getCodingRegionVector(true);
		RegionVector tvec = parentTranscript.getRegionVector(true);
		
		RegionVector utrs = tvec.substract(pvec);
		
		boolean strand = parentTranscript.parentGene.strand;
		// On the plus strand the 5' UTR lies left of the coding start; on the minus strand it lies
		// right of the coding end. The 3' UTR is the reverse in each case.
		ObjectGetter.Filterer<Region1D> before = _r->strand?_r.getX1()<pvec.getX1():_r.getX2()>pvec.getX2();
		ObjectGetter.Filterer<Region1D> after = _r->strand?_r.getX2()>pvec.getX2():_r.getX1()<pvec.getX1();
		
		RegionVector utr5 = new RegionVector(ObjectGetter.filter(utrs.getRegions(), before),true);
		RegionVector utr3 = new RegionVector(ObjectGetter.filter(utrs.getRegions(), after),true);
		return UPair.createU(utr5,utr3);
	}
	
	/**
	 * 
	 * @param global if true, the absolute genomic position is returned, otherwise it is relative to the gene
	 * @return vector with <start,end> pairs
	 */
	public RegionVector getCodingRegionVector(boolean global) {
		
		RegionVector l = new RegionVector();
		for (CodingExon ce : coding_exons) {
			l.addRegion(ce.start_in_gene,ce.end_in_gene+1);
		}
		return global?GenomicUtils.toGlobal(l, parentTranscript.parentGene):l;
	}

	public Vector<Pair<Integer,Integer>> getGenomeRegion() {
		return v;
	}
	public void init() {
		
		v = new Vector<>();
		coding_exons = new Vector<>();
		
		boolean rev = !parentTranscript.parentGene.strand;

		boolean gotfirst = false;
		// trpos is the transcript offset just past the current exon, so trpos minus the exon
		// length is where that exon starts; prot_pos counts the coding bases already assigned.
		int trpos = 0;
		int prot_pos = 0;
		for (Exon ex : parentTranscript.getExons()) {
			
			boolean f = ex.id.equals(start_exon);
			boolean e = ex.id.equals(end_exon);
			
			Pair<Integer, Integer> p = new Pair<Integer,Integer>(ex.abs_start, ex.abs_end);
			
			// clip start/end exons by the translation offsets, counted from the exon's 5' end
			if (f) {
				// Example: for exon 100-200 with transl_start 30, coding starts at 130 on the plus
				// strand; on the minus strand it ends at 170, measured from abs_end.
				if (rev) 	p.setSecond(ex.abs_end-transl_start);
				else 		p.setFirst(ex.abs_start+transl_start);
			}
			if (e) {
				if (rev) 	p.setFirst(ex.abs_end-transl_end);
				else 		p.setSecond(ex.abs_start+transl_end);
			}
			// Exons before the start exon are skipped; if start_exon never matches, v and
			// coding_exons stay empty.
			if (f)
				gotfirst=true;
			trpos+=ex.getLength();
			if (gotfirst) {
				
				CodingExon ce = new CodingExon(p,this,parentTranscript,ex,trpos-ex.getLength(),prot_pos);
				v.add(p);
				// Zero-length coding exons stay in v but neither enter coding_exons nor advance
				// prot_pos.
				if (ce.length>0) {
					prot_pos+=ce.length;
					coding_exons.add(ce);
				}
				// Stops after the end exon; when the start and end exon are the same, both clips
				// apply to one pair.
				if (e) {
					break;
				}
			}
			
		}
		
	}
	
	public Organism getOrganism() {
		return parentTranscript.parentGene.getOrganism();
	}
	public String sequence = null;

	public Protein(Transcript t, String id) {
		this.id = id;
		this.parentTranscript = t;
	}

	public Protein(Transcript t, String id, String start_exon, String end_exon, int transl_start, int transl_end) {
		this.id = id;
		this.parentTranscript = t;
		this.start_exon = start_exon;
		this.end_exon = end_exon;
		this.transl_start = transl_start;
		this.transl_end = transl_end;

		init();
	}

	@Override
	public int hashCode() {
		// Hashes only the id, as equals compares only ids.
		return id.hashCode();
	}
	@Override
	public boolean equals(Object o) {
		if(o instanceof Protein && ((Protein)o).id.equals(id))
			return true;
		return false;
	}
	@Override
	public String toString() {

		return String.format("%s (t: %s g: %s) from %s (%d) to %s (%d)", id, parentTranscript.id, parentTranscript.parentGene.id, start_exon, transl_start, end_exon, transl_end);
	}

}
