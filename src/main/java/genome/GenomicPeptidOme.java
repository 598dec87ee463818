/*
 * Indexes tryptic peptides placed on the genome, either digested from annotated coding regions and
 * genome sequence or read back from a TSV. Each placement is keyed by gene id plus region vector;
 * g2peps, pep2prots, pep2gp and pep2regs are filled together for a key the first time it is seen.
 * After loading, initConflicts records same-gene placements that overlap yet share no protein, and
 * getSplicedPairs filters these into peptide pairs. write dumps every placement with its protein
 * ids.
 */
package genome;

import genome.reads.readcount.GFFBasedIsoformRegionGetter;
import genome.reads.readcount.IsoformRegionGetter;

import java.io.File;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

import lmu.utils.LIntervalTree;
import lmu.utils.LogConfig;
import lmu.utils.Logger;
import lmu.utils.MapBuilder;
import lmu.utils.ObjectGetter;
import lmu.utils.OptionParser;
import lmu.utils.Pair;
import lmu.utils.RegionVector;
import lmu.utils.SetInfo;
import lmu.utils.SimpleOptionParser;
import lmu.utils.tuple.Tuple3;

import protein.DigeUtils;

public class GenomicPeptidOme {
	HashMap<String, TreeSet<Pair<String, RegionVector>>> g2peps = new HashMap<String, TreeSet<Pair<String, RegionVector>>>();
	/**
	 * Coding ids that produce each placement; its key set always matches pep2gp's, since both
	 * constructors fill them together.
	 */
	TreeMap<Pair<String, RegionVector>, HashSet<String>> pep2prots = new TreeMap<Pair<String, RegionVector>, HashSet<String>>();
	public TreeMap<Pair<String, RegionVector>, GenomicPeptide> pep2gp = new TreeMap<Pair<String, RegionVector>, GenomicPeptide>();
	/**
	 * One peptide sequence can have several placements, in one gene or several.
	 */
	public HashMap<String, HashSet<GenomicPeptide>> pep2regs = new HashMap<String, HashSet<GenomicPeptide>>();
	/**
	 * True when all placements of a sequence lie in a single gene id.
	 */
	HashMap<String, Boolean> is_gene_uniq = new HashMap<String, Boolean>();
	/**
	 * Per placement, the other overlapping placements of the same gene that share no protein with
	 * it.
	 */
	TreeMap<Pair<String, RegionVector>, Vector<Pair<String, RegionVector>>> gp2conflictgp = new TreeMap<Pair<String, RegionVector>, Vector<Pair<String, RegionVector>>>();

	int MINPEPLENGTH = 6;
	int MISSED_CLEAVAGES = 1;
	Logger log = LogConfig.getLogger();
	
	/**
	 * The same peptide at the same location in one gene collapses to one key, however many
	 * proteins produce it.
	 */
	static Pair<String, RegionVector> toK(GenomicPeptide gp) {
		return Pair.create(gp.gene, gp.getRegionVector(true));
	}

	public GenomicPeptidOme(IsoformRegionGetter annot, GenomeSequenceExtractor gex) {
		// Defaults: no transcript conversion, peptide length 6 to 30, one missed cleavage.
		this(annot, gex, false, 6, 30, 1);
	}
	public GenomicPeptide getGPeptide(Pair<String, RegionVector> loc) {
		return pep2gp.get(loc);
	}
	/**
	 * 20 residues, so an inferred CDS must cover at least 60 bases to be kept.
	 */
	int MIN_CONVERTED_PROT_LENGTH = 20; 
	static final String START_CODON = "ATG";

	public GenomicPeptidOme(IsoformRegionGetter annot, GenomeSequenceExtractor gex, boolean convert_transcripts, int min_peplength, int max_peplength, int missed_cleaveges) {
		MINPEPLENGTH = min_peplength;
		MISSED_CLEAVAGES = missed_cleaveges;
		final int []count = new int[1];
		ObjectGetter.apply(annot.getRegions(),_g -> {
			// Genes on chromosomes the sequence extractor lacks are skipped entirely.
			if (!gex.gotChr(_g.chr))
				return;
			// Adds an inferred CDS per isoform as "conv."+isoform id into the gene's own coding
			// and coding2iso maps, so the gene objects from annot are changed.
			if(convert_transcripts) {
				for(Map.Entry<String, RegionVector> e : _g.isoforms.entrySet()) {
					RegionVector cds  =inferCDS(gex,_g.chr, _g.strand, e.getValue());
					if(cds!=null && cds.getCoveredLength()>=3*MIN_CONVERTED_PROT_LENGTH) {
						String cdsid = "conv."+e.getKey();
						_g.coding.put(cdsid, cds);
						_g.coding2iso.put(cdsid, e.getKey());
					}
				}
			}
			if(_g.coding.size() ==0)  return;
			// Results are keyed by coding id; these keys become the protein ids stored in
			// pep2prots.
			HashMap<String, Vector<GenomicPeptide>> res = GenomicPeptide.dige(_g, gex, true, MISSED_CLEAVAGES, DigeUtils.TRYPTIC_SITES);
			if(res.size()==0) 
				return;
			
			
			for(Map.Entry<String, Vector<GenomicPeptide>> e: res.entrySet()) {
				// Terminal X is trimmed first, so only peptides with an interior X are dropped by
				// the filter below.
				ObjectGetter.apply(e.getValue(), _gp -> _gp.removeTerminalX());
				
				for(GenomicPeptide gp : ObjectGetter.filter(e.getValue(), _gp -> _gp.getPeptide().indexOf('X')< 0 &&  _gp.getPeptide().length()>=MINPEPLENGTH && _gp.getPeptide().length()<=max_peplength)) {
					Pair<String, RegionVector> key = toK(gp);
					HashSet<String> ps =pep2prots.get(key);
					// First sight of a key registers it everywhere and keeps this GenomicPeptide;
					// later proteins with the same key only add their id to ps.
					if(ps==null) {
						MapBuilder.updateTS(g2peps, _g.id, key);
						pep2prots.put(key, (ps = new HashSet<String>()));
						pep2gp.put(key, gp);
						MapBuilder.update(pep2regs,gp.getPeptide(), gp);
					}
					
					ps.add(e.getKey());
				}
			}
			// Counts only genes that yielded peptides and logs every 100th.
			if(++count[0] %100!= 0) return;
			log.info("after %s (%d-th) got %d distinct region vectors", _g.id, count[0], pep2gp.size());
		});
		

		log.info("start initalizing conflicts");
		
		// Must run after all placements are loaded, since it compares every pair within each gene.
		initConflicts();
	}
	/**
	 * Returns null for a gene id with no peptides.
	 */
	public Collection<Pair<String, RegionVector>> getPeptidesForGeneId(String geneid ) {
		return g2peps.get(geneid);
	}
	public Collection<String> getPeptideSequencesForGeneId(String geneid ) {
		return ObjectGetter.map(g2peps.get(geneid), p -> pep2gp.get(p).getPeptide());
	}
	
	public Collection<String> getGenesWithProteins() {
		return g2peps.keySet();
	}
	/**
	 * Takes the spliced transcript, starts at the first ATG and ends at the first X of its
	 * translation; ATG at 10 and X at residue 50 give local range 10-160, and with no X it runs to
	 * the transcript end. Returns null when no ATG exists.
	 */
	public static RegionVector inferCDS(GenomeSequenceExtractor gex, String chr, boolean strand, RegionVector tr_rv) {
		String tr = GenomicUtils.getSplicedSeq(chr, strand, tr_rv, gex, true);
		
		int start = tr.indexOf(START_CODON);
		if(start<0) return null;
		
			String prot = GenomicUtils.translate(tr.substring(start));
				
			int xpos = prot.indexOf('X');
			int end = xpos<0  ? tr.length() : start+3*xpos;
			
		return tr_rv.cutLocal(start, end, !strand);
	}
	public Collection<String> getPeptides() {
		return pep2regs.keySet();
	}
	//involves an explicit conflict test
	void initConflicts() {
		// Intervals use each region vector's overall span X1 to X2, so gaps between its parts
		// still count as overlap.
		LIntervalTree<Pair<String, RegionVector>> itree = new LIntervalTree<Pair<String, RegionVector>>(p2 -> p2.getSecond().getX1(), p2-> p2.getSecond().getX2());
		// Filled before the conflict scan so isGeneUniq answers for every loaded sequence.
		ObjectGetter.apply(pep2regs.entrySet(), e -> {Boolean b= is_gene_uniq.put(e.getKey(), ObjectGetter.mapToSet(e.getValue(),_gp ->_gp.gene).size()==1);
		});
		for(String g : g2peps.keySet()) {
			TreeSet<Pair<String, RegionVector>> h = g2peps.get(g);
			// Cleared per gene, so only placements within one gene are compared.
			itree.clear();
			ObjectGetter.apply(h, _p-> itree.add(_p));
			for(Pair<String, RegionVector> p : h) {
				Vector<Pair<String, RegionVector>> v = ObjectGetter.filter(itree.getIntersecting(p), _gp -> ! _gp.equals(p));
				if(v.size()==0) continue;
				HashSet<String> p1 = pep2prots.get(p);
				// A neighbour conflicts only when it shares no protein id with p: if placements A
				// and B overlap and both come from protein P1, no conflict is recorded.
				Vector<Pair<String, RegionVector>> v2 = ObjectGetter.filter(v,_p  -> SetInfo.getIntersectionSize(pep2prots.get(_p), p1) == 0);
				if(v2.size()==0) continue;
				
				gp2conflictgp.put(p, v2);
			}
		}
		
		log.info("got %d GRV-s to peptides, %d with conflicts (possible splice peptides) %d splitted, %d with split vs split", pep2gp.size(), gp2conflictgp.size(), 
				ObjectGetter.filteredSize(gp2conflictgp.keySet(),splitF),
				ObjectGetter.filteredSize(gp2conflictgp.entrySet(),_e-> splitF.filter(_e.getKey()) && ObjectGetter.filteredSize(_e.getValue(),splitF)>1)
				);
		
	}
	/**
	 * True for placements made of more than one region, i.e. crossing a splice junction.
	 */
	static  ObjectGetter.Filterer<Pair<String, RegionVector>> splitF = _k -> _k.getSecond().getNumRegions()>1;
	
	
	public HashSet<GenomicPeptide> getGenomicInfo(String pep) {
		return pep2regs.get(pep);
	}
	/**
	 * Unknown peptides count as not gene-unique.
	 */
	public boolean isGeneUniq(String p) {
		Boolean b = is_gene_uniq.get(p);
		return b!=null && b;
	}
	/**
	 * Gene id to coding ids producing the peptide; unknown peptides give an empty map.
	 */
	public HashMap<String, HashSet<String>> getSrc(String pep) {
		HashMap<String, HashSet<String>> rv = new HashMap<>();
		HashSet<GenomicPeptide> h = pep2regs.get(pep);
		if(h==null) return rv;
		ObjectGetter.apply(h, 
				gp-> ObjectGetter.apply(pep2prots.get(toK(gp)),
						_p-> MapBuilder.update(rv,gp.gene,_p))); 

		return rv;
		
	}
	/** 
	 * spliced peptide (in gene 1, in chr.... location), spliced to spliced into gene 2 (location)*/
	public HashMap<Tuple3<String, String, RegionVector>, Vector<Tuple3<String, String, RegionVector>>> getSplicedPairs(Collection<String> peps, boolean gene_uniq, boolean uniq) {
		// Either flag keeps only gene-unique sequences; with both off all given peptides are used.
		HashSet<String> uniqs =(!gene_uniq && ! uniq) ? ObjectGetter.toSet(peps) : ObjectGetter.filterToSet(peps, _p->isGeneUniq(_p)); 
		log.info("got %d uniq from %d input peps", uniqs.size(), peps.size());
				
		HashMap<Pair<String, RegionVector>, Vector<Pair<String, RegionVector>>> rv = new HashMap<>();
		/* for every uniq peptide - look at its location to see if it there are any conflicts with other uniqs */
		{ int num_with_conf_potential = 0;
		for(final String p : uniqs) {
			if(!pep2regs.containsKey(p)) continue;
			Vector<Pair<String, RegionVector>> v = ObjectGetter.map( pep2regs.get(p), g-> toK(g));
			// uniq additionally demands a single placement for the peptide itself and, further
			// down, for each partner.
			if(uniq && v.size()>1) {
				continue;
			}
			boolean got_conflict_cand =false;
			for(Pair<String, RegionVector>_k : v) {
				Vector<Pair<String, RegionVector>> c = gp2conflictgp.get(_k);
				if(c==null) continue;
				got_conflict_cand  = true;
				// Partners must themselves be among the selected peptides.
				c = ObjectGetter.filter(c, _p-> uniqs.contains(pep2gp.get(_p).getPeptide()));
				
				
				
				
				if(c.size()==0) continue;
				if(uniq) {
					c = ObjectGetter.filter(c, _p -> pep2regs.get(pep2gp.get(_p).getPeptide()).size()==1);
					if(c.size()==0) continue;
				}
				rv.put(_k, c);
			}
			if(got_conflict_cand) num_with_conf_potential++;
		}
		System.out.printf("got %d peps with conf potential, %d with conflicts, %d spliced, %d spliced vs spliced\n", 
				num_with_conf_potential, rv.size(), 
				ObjectGetter.filteredSize(rv.keySet(), splitF),
				ObjectGetter.filteredSize(rv.entrySet(), _e -> splitF.filter(_e.getKey()) && ObjectGetter.filteredSize(_e.getValue(), splitF)>=1)
				);
		}
		
		// Keys and partners are turned into (peptide, gene, region vector) tuples.
		return ObjectGetter.buildMap(rv.entrySet(),e -> toT(e.getKey()),
				e -> ObjectGetter.map(e.getValue(), _k -> toT(_k))
				);
				
				
	}
	Tuple3<String, String, RegionVector> toT(Pair<String, RegionVector>p ){
		return Tuple3.create(pep2gp.get(p).getPeptide(), p.getFirst(),p.getSecond());
	}
	public GenomicPeptidOme(File tsv) {
		this(tsv,null);
	}
	/**
	 * @param peps2read - read only peptides given in pep2read
	 */
	public GenomicPeptidOme(File tsv, Set<String> peps2read) {
		log.info("will read from %s", tsv.getAbsolutePath());
		/* read entries */
		final int [] c = new int[1];
		 ObjectGetter.apply(GenomicPeptide.read(tsv),gp -> {
			 if(peps2read!=null && !peps2read.contains(gp.getPeptide())) return;
			Pair<String, RegionVector> key = toK(gp);
			// The stored protein ids come from the record's comma-separated protid field.
			HashSet<String> ps =ObjectGetter.toSet(gp.protid.split(","));
			pep2prots.put(key, ps);
			pep2gp.put(key, gp);
			MapBuilder.updateTS(g2peps, gp.gene, key);
			MapBuilder.update(pep2regs,gp.getPeptide(), gp);
			if(++c[0]%100000!=0) return;
			
			log.info("read %d genomic peptides",c[0]);
		 });
		 
		log.info("reading %s done got %d genomic peptides.", tsv.getAbsolutePath(),c[0]);

		initConflicts();
	}

	public void write(PrintWriter pw) {
		// A null writer means no output; otherwise records follow pep2gp key order and the writer
		// is closed at the end.
		if(pw==null) return;
		GenomicPeptide.writeHeader(pw);
		
		
		ObjectGetter.apply(pep2gp.entrySet(), e -> {
			e.getValue().writeRecord(pw,pep2prots.get(e.getKey())) ;
		});
		
		pw.close();
	}
	
	public static void main(String []args) {
		// digeskip, default 2, is passed as the missed cleavage count; the tr switch turns on
		// transcript conversion.
		SimpleOptionParser cmd = new SimpleOptionParser("gtf", "dna", "dnaindex", "minlength", "maxlength", "digeskip", "tr","o");
		cmd.setFile("gtf","dna","dnaindex");
		cmd.setInt("digeskip","minlength","maxlength");
		cmd.setDefault("minlength", "6");
		cmd.setDefault("maxlength", "30");
		cmd.setDefault("digeskip", "2");
		cmd.setSwitches("tr");
		
		if(!OptionParser.parseParams(args, true,false,true,cmd)) return;
		final GenomeSequenceExtractor gex = new GenomeSequenceExtractor(cmd.getFile("dna"), cmd.getFile("dnaindex"));
		
		GFFBasedIsoformRegionGetter annot = new GFFBasedIsoformRegionGetter(cmd.getFile("gtf"),null,null);
		
		 int MAX_DIGE_SKIP = cmd.getInt("digeskip");
		final int MINLENGTH = cmd.getInt("minlength");
		final int MAXLENGTH = cmd.getInt("maxlength");
		
		GenomicPeptidOme gpo = new GenomicPeptidOme(annot, gex, cmd.isSet("tr"), MINLENGTH, MAXLENGTH, MAX_DIGE_SKIP);
		gpo.write(cmd.getOptionalWriter("o"));
	}
	
	
}
