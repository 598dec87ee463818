/*
 * Holds one gene's annotation, with exons, transcripts and proteins keyed by id. Its main job is
 * converting exon coordinates from genomic positions to gene-local ones, measured from start on
 * the plus strand and from end on the minus strand. compile() must run after all parts are added:
 * it widens the gene to cover its exons, converts coordinates and initializes proteins. If coding
 * exons reach outside the gene, it widens again and repeats. Merged transcripts, introns and exon
 * regions are computed on first request and cached, so they reflect the state at that moment. Two
 * greedy methods pick protein isoforms that add coverage or introns beyond a lead protein.
 */
package genome;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Vector;

import lmu.utils.ExceptionManager;
import lmu.utils.LogConfig;
import lmu.utils.Logger;
import lmu.utils.MapBuilder;
import lmu.utils.NumUtils;
import lmu.utils.ObjectGetter;
import lmu.utils.Pair;
import lmu.utils.Region1D;
import lmu.utils.RegionVector;
import lmu.utils.UPair;

public class Gene  {    
    public Organism organism;
    public String id;
    public String biotype = null;
    public boolean strand = true;
    public String chr;  
    //used for output filtering! - usually corresponding to gene dimensions of used annotation
    public int annotated_start;
    public int annotated_end;
    public int start;
    public int end;
    public int length;
    public String name;

    public HashSet<String> syns = new HashSet<String>();
    
    public HashMap<String, Exon> exons = new HashMap<String, Exon>();
    public HashMap<String, Transcript> transcripts = new HashMap<String, Transcript>();
    public HashMap<String, Protein> proteins = new HashMap<String, Protein>();
    
    
    public Organism getOrganism() { return organism;}

    /**
     * Unlinks transcripts and their proteins from their parents and empties all three maps. The
     * gene is unusable for annotation queries afterwards.
     */
    public void finalize() { 
	for (Transcript t: transcripts.values()) {
	    t.parentGene = null;
	    if (t.protein != null) 
		t.protein.parentTranscript = null;
	}
	
	exons.clear();
	proteins.clear();
	transcripts.clear();
    }

    //relative exon regions 
    Vector<Region1D> exon_regions = null;
  

    public String getSymbol() { return name != null ? name : id;}
    public String toString() { 
	if (organism != null)
	    return String.format("%s (%s)", id,  organism.getSymbol());
	return String.format("gene: %s",id);
    }

    /**
     * Identity is the id alone, consistent with equals, so genes from different organisms sharing
     * an id compare equal.
     */
    public int hashCode() {return id.hashCode();}

    public boolean equals(Object o) {
	if (o instanceof Gene && ((Gene)o).id.equals(id)) return true;
	return false;
    }

    public String getBriefInfo() { return String.format("%s(%s%c %s)", id, chr, GenomicUtils.getStrand(strand), biotype);}
    public  String getLocationInfo() {
	return String.format("%s(%s%c %s %d-%d)", id, chr, GenomicUtils.getStrand(strand), biotype, start, end);
    }   
    
    RegionVector merged_tr_global =  null;
    RegionVector merged_tr_local =  null;

    /**
     * Global and local results are cached in separate fields, so each coordinate system is merged
     * at most once per gene.
     */
    public synchronized RegionVector getMergedTranscript(boolean global) {
	RegionVector src = global ? merged_tr_global : merged_tr_local;
	if (src!= null) return src;
	RegionVector rv = RegionVector.merge(ObjectGetter.map(transcripts.values(), t ->  t.getRegionVector(global)));
	ObjectGetter.decide(global, () -> merged_tr_global = rv, () ->  merged_tr_local = rv);
	return rv;
    }
    
    public Vector<Region1D> getExonRegions() {
	// The result is cached after the first call; exons added later are not picked up.
	if (exon_regions != null) return exon_regions;
	exon_regions = new Vector<Region1D>();
	Vector<Exon> exvec = new Vector<Exon>();
	exvec.addAll(exons.values());
	Collections.sort(exvec);
	int laststart = -1;
	int lastend = 0;
	Exon last_e = null;
	HashSet<Exon> current_exons = new HashSet<Exon>();
	System.out.println("gene " + id + " exon regions: " );
	// Sorted exons are merged into overlapping clusters. For example, exons 0-10, 5-20 and 25-30
	// give regions 0-20 and 25-30. An exon whose start is less than or equal to the current
	// region's end joins that region.
	for (Exon e: exvec) {
	    System.out.println("\t next exon: " + e );
	    if (laststart < 0) {
		laststart =e.start;
		lastend = e.end;
		current_exons.add(e);
	    }else if (e.start <= lastend) {
		current_exons.add(e);
		lastend = Math.max(lastend, e.end);
		continue;
	    } else {
		// A gap was found, so the finished region is stored with the set of exons that formed it,
		// and a new region starts at e.
		exon_regions.add(new Region1D(laststart,  lastend, current_exons));
		current_exons = new HashSet<Exon>();
		current_exons.add(e);
		laststart =e.start;
		lastend = e.end;
	    }
	}
	//close the last open region
	if (laststart >= 0)
	    exon_regions.add(new Region1D(laststart,  lastend, current_exons));
	for (int i =0; i < exon_regions.size(); i++) {
	    Region1D r = exon_regions.get(i);
	    System.out.printf("\t region %d/%d: %s\n", i+1, exon_regions.size(), ""+ r);
	}
	return exon_regions;
    }

    int[] getMappingTable(double intron_factor, double exon_factor, int minlength) {
	//relative coordinates
	int length = end - start + 1;
	System.out.println("gene: " + id + " start: " + start + " end: " + end + " length: " + length);
	boolean[] exon = new boolean[length];
	// Relative exon positions index directly into exon[], so every exon must lie within 0 to
	// length-1 after compile.
	for (Exon e: exons.values()) 
	    for (int i= e.start; i <= e.end;i++) 
		exon[i] = true;
	int laststart = 0;
	int mapped_pos = 0;
	boolean inexon = false;
	int rv[] = new int[length];
	for (int i = 0; i < length; i++) {
	    if (exon[i] != inexon) {
		double current_factor = inexon ? exon_factor : intron_factor;
		int current_length = i - laststart; 
		int mapped_length = (int) (current_factor * current_length);			
		if (mapped_length < minlength) 
		    mapped_length = minlength;
		inexon = exon[i];
		laststart = i;
		if (exon[i]) inexon = true;
	    }
	}
	
	return rv;
    }

    public void convertGlobalToLocalPosition(Exon e, int start, int end) {
	//update exon positions at same time
	e.abs_start = start; e.abs_end = end;
	// On the minus strand the genomic end becomes the local start. For example, in a gene from
	// 1000 to 2000, an exon from 1500 to 1600 maps to local 400-500, so local start is never
	// greater than local end.
	if (strand) {
	    e.start = convertGlobalToLocalPosition(start); 
	    e.end = convertGlobalToLocalPosition(end);
	} else {
	    e.start = convertGlobalToLocalPosition(end);
	    if (end == this.end) {
	    } 
	    e.end = convertGlobalToLocalPosition(start);
	}
	e.length = e.end - e.start + 1; 
    }
    
    //assume that right coordinate = end of gene always the same
    int convertGlobalToLocalPosition(int pos) {
	// Plus-strand positions are measured from the gene start and minus-strand ones from the gene
	// end, so both need the gene bounds to be final.
	if (strand) return pos - start;
	return end-pos;
    }
  

    public Gene(String id, String chr, boolean strand, int start, int end) { 	
	this(id, chr, strand,start, end, null);
    }	
    public Gene(String id, String chr, boolean strand, int start, int end, String biotype) { 	
	this.id = id;
	this.chr = chr;
	this.strand = strand;
	this.start = start;
	this.end = end;
	this.length = end - start +1 ;
	this.biotype =  biotype;
    }	

    //correct intron / exon positions in order to be starting/ending with coding exon
    //correct gene if coding start is outside of the annotated exons
    public void compile() {	    
	//correct exons positions starting with smallest coord
	Logger log = LogConfig.getLogger();
	log.debug("will compile gene: " + id);	
	log.debug(ExceptionManager.logCallerStack());	
	//exons are given by abs position
	annotated_start = start;
	annotated_end = end;	
	// Transcript exons are ordered by absolute start, descending on the minus strand, so the list
	// follows transcription order.
	for (Transcript t: transcripts.values()) 
	    NumUtils.sort(t.exons, _e -> _e.abs_start,!strand);
	
	for (Exon e: exons.values()) {
	    // Gene bounds grow to enclose every exon before conversion, which keeps local positions
	    // non-negative.
	    start = Math.min(start, e.abs_start);
	    end = Math.max(end, e.abs_end);
	}
	for (Exon e: exons.values()) {
	    convertGlobalToLocalPosition(e, e.abs_start, e.abs_end);
	}
	int corr_start = start;
	int corr_end = end;
	for (Protein p: proteins.values())  {
	    //get coding exons first
	    p.init();
	    log.debug("after initing protein %s coding exons: %d\n", p.id, p.getNumExons());
	    //correct positions if outside of annotated exons 	    
	    for (CodingExon ce : p.coding_exons) {
		corr_start = Math.min(corr_start, ce.abs_start);
		corr_end = Math.max(corr_end, ce.abs_end);
	    }	  
	}
	this.length = end - start + 1 ;
	//correction of gene dimensions necessary?
	if (corr_start == start && corr_end == end ) return;	
	log.debug(String.format("correct gene: %s %s (%c) %d-%d to %d-%d\n", id,  chr, strand? '+' :'-', start, end, 
			    corr_start, corr_end));
	// Widening shifts the local origin, so every exon is converted again and every protein
	// initialized again below.
	start = corr_start;
	end = corr_end;
	this.length = end - start + 1 ;
	for (Exon e: exons.values()) {
	    convertGlobalToLocalPosition(e, e.abs_start, e.abs_end);
	}
	for (Protein p: proteins.values())  p.init();
    }
    
    HashMap<UPair<Integer>, HashSet<Transcript>> introns = null;
    HashMap<UPair<Integer>, HashSet<Transcript>> introns_local = null;
    public synchronized HashMap<UPair<Integer>, HashSet<Transcript>> getIntrons(boolean global) {
	// Each coordinate system is cached separately.
	HashMap<UPair<Integer>, HashSet<Transcript>> cached = global ? introns : introns_local;
	if (cached != null) return cached;
	HashMap<UPair<Integer>, HashSet<Transcript>> rv = new HashMap<UPair<Integer>, HashSet<Transcript>>();
	for (Transcript t: transcripts.values()) {
	    for (Region1D r: t.getRegionVector(global).getInverseRegionVector().getRegions()) {
		// Each gap between a transcript's regions is an intron keyed as an unordered coordinate
		// pair. Transcripts sharing an intron collect in one set.
		MapBuilder.update(rv, UPair.createU(r.getX1(), r.getX2()), t);
	    }
	}
	// Each coordinate system gets its own cache, so global and local results never mix.
	if (global) introns = rv; else introns_local = rv;
	return rv;
    }  
    
    
    /**
     * Greedily collects proteins whose coding regions are not covered by any protein already kept,
     * starting from the lead. Each round adds the one with the longest CDS, and ties keep the
     * first seen. The lead itself is not returned, and a null lead gives an empty list.
     */
    public Vector<Protein> getNonSubProts(Protein lead) {
	HashMap<Protein, RegionVector> known = new HashMap<Protein, RegionVector>();
	Vector<Protein> nnp = new Vector<Protein>();
	if (lead == null) return nnp;
	known.put(lead, lead.getCodingRegionVector(false));
	Protein longest = lead;
	RegionVector lrv = null;
	while (longest != null) {
	    longest = null;
	    for (Protein p: proteins.values()) {
		if (known.containsKey(p)) continue;
		RegionVector rrv = p.getCodingRegionVector(false);
		boolean novel = true;
		for (Map.Entry<Protein, RegionVector> e: known.entrySet()) {
		    // A candidate is dropped as soon as one known protein's region vector reports it as a
		    // sub-vector.
		    if (e.getValue().isSubVector(rrv)) {
			novel = false;
			break;
		    }	    
		}
		if (novel && (longest == null || longest.getCDSLength() < p.getCDSLength())) {
		    longest = p;
		    lrv = rrv;
		}
	    }
	    if (longest != null) {
		nnp.add(longest);
		known.put(longest, lrv);
	    } else break;
	}
	return nnp;
    }
    
    //lead = main protein to find isoforms for
    public Vector<Protein> getNovelIntronIsoforms(Protein lead) { 
	Vector<Protein> nnp = new Vector<Protein>();
	if (lead == null) return nnp;
	RegionVector rv = lead.getCodingRegionVector(false);
	HashSet<Pair<Integer, Integer>> known_introns = new HashSet<Pair<Integer, Integer>>();
	known_introns.addAll(rv.getInverseRegionVector().getRegionPairs());
	// A lead without introns ends the search at once, leaving the result empty.
	boolean gotnew = known_introns.size() > 0 ;
	while (gotnew) {
	    Protein np = null;
	    int num_novel_intron = 0;
	    // Each round picks the protein with the most introns not yet known. Ties keep the first
	    // found, and the lead always scores zero.
	    for (Protein p: proteins.values()) {
		int ni = 0;
		for (Pair<Integer, Integer> i:p.getCodingRegionVector(false).getInverseRegionVector().getRegionPairs()) {
		    if (known_introns.contains(i)) continue;
		    ni++;
		}
		if (ni > num_novel_intron) {
		    np = p;
		    num_novel_intron = ni;
		}
	    }
	    gotnew = np != null;
	    if (!gotnew) break;
	    // The winner's introns become known, so later rounds count only introns it did not add.
	    known_introns.addAll(np.getCodingRegionVector(false).getInverseRegionVector().getRegionPairs());
	    nnp.add(np);
	}
	return nnp;
    }

    public String getName() { return name;}

 
    public String getBasicInfo() { return String.format("%s %s(%c) %d-%d type: %s", id, chr, strand ? '+' : '-', start, end, biotype);}
}
