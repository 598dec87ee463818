/*
 * Finds, for each condition pair, peptides whose genomic placement conflicts with other observed
 * peptides, using the peptide-to-region index held in the GenomicPeptidOme. The constructor keeps
 * only peptides that gpo lists and immediately runs the search. The search writes one
 * tab-separated line per conflict key to splicpeps.out in the output directory. It also fills the
 * per-condition-pair maps of genes, conflict counts and conflicting peptide pairs.
 * get_splice_overview_hm later reads those maps alongside quantified results to compare gene sets.
 */
package ms.MS_EmpiReS1_0;

import genome.GenomicPeptidOme;
import genome.GenomicPeptide;

import java.io.File;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Vector;

import lmu.utils.FileUtils;
import lmu.utils.MapBuilder;
import lmu.utils.ObjectGetter;
import lmu.utils.RegionVector;
import lmu.utils.StringUtils;
import lmu.utils.tuple.Tuple3;

public class SearchIDsplicePeps {
	
	/**
	 * After construction it holds only peptides that gpo.getPeptides() lists, so the search never
	 * looks up an unknown peptide.
	 */
	HashMap<String, HashSet<String>> condpair2peptides = new HashMap<>();
	//condpair --> genes with splicepeps
	public HashMap<String, HashSet<String>> condpair2splicegenes = new HashMap<>();
	//condpair--> genes of all peptides
	HashMap<String, HashSet<String>> condpair2genes = new HashMap<>();
	
	//condpair --> gene --> amount of spliced conflicts
	HashMap<String, HashMap<String, Integer>> condpair2gene2spliceconflicts  = new HashMap<>();
	
	/**
	 * Condition pair to peptide to the peptides it conflicts with, leaving out pairs where one
	 * sequence contains the other.
	 */
	HashMap<String, HashMap<String, HashSet<String>>> condpair2pep2conflictpeps = new HashMap<>();
	
	/**
	 * Condition pair to gene to conflicting peptide pairs; each pair is stored sorted, so A,B and
	 * B,A collapse into one set entry.
	 */
	HashMap<String, HashMap<String, HashSet<Vector<String>>>> condpair2gene2conflictpairs = new HashMap<>();

	//condpair--> number of spliced pairs
	HashMap<String, Integer> condpair2spliceevents = new HashMap<>();
	
	GenomicPeptidOme gpo;
	
	File outdir;
	
	public SearchIDsplicePeps(GenomicPeptidOme gpo,
			HashMap<String, HashSet<String>> condpair2peptides, 
			File outdir) {
		
		HashSet<String> allpeps = ObjectGetter.toSet(gpo.getPeptides());
		this.gpo = gpo;
		this.outdir = outdir;

		this.condpair2peptides = ObjectGetter.buildMap(condpair2peptides.entrySet(), entry -> entry.getKey(), 
				entry -> ObjectGetter.filterToSet(entry.getValue(), pep -> allpeps.contains(pep)));
			
		// Runs last because it writes into outdir and reads the filtered peptide map assigned just
		// above.
		search_conflicts();

	}
	
	public void search_conflicts() {
		
		PrintWriter pw = FileUtils.getWriter(new File(outdir, "splicpeps.out"));
		
		for(String condpair : condpair2peptides.keySet()) {
			
			Vector<String> peptides = ObjectGetter.toVector(condpair2peptides.get(condpair));

			HashMap<Tuple3<String, String, RegionVector>, Vector<Tuple3<String, String, RegionVector>>> conflict_pairs = gpo.getSplicedPairs(peptides, true, true);
			// Keeps only conflict keys whose RegionVector has more than one region; e.g. a key
			// with blocks 100-120 and 300-306 passes, while a key with a single block does not.
			HashMap<Tuple3<String, String, RegionVector>, Vector<Tuple3<String, String, RegionVector>>> splicpairs 
			= ObjectGetter.buildMap(ObjectGetter.filter(conflict_pairs.keySet(), 
					conflict -> conflict.get2().getNumRegions() > 1), 
					conflict -> conflict, conflict-> conflict_pairs.get(conflict));
			
			// Each peptide is attributed to the gene of the first GenomicPeptide returned for it,
			// so a peptide mapped to several genes counts for only one.
			condpair2genes.put(condpair, ObjectGetter.mapToSet(peptides, pep-> 
				ObjectGetter.toVector(gpo.pep2regs.get(pep)).get(0).gene));
			condpair2spliceevents.put(condpair, splicpairs.size());
			
			HashMap<String, Integer> gene2conflicts = new HashMap<>();
			for(Tuple3<String, String, RegionVector> conflict_inf : conflict_pairs.keySet()) {

				// Only multi-region keys are counted per get1() value; single-region keys still
				// feed the pair maps and the output line below.
				if(splicpairs.containsKey(conflict_inf)) {
					MapBuilder.update(gene2conflicts, conflict_inf.get1());	
				}
				for(Tuple3<String, String, RegionVector> conflict_pep : conflict_pairs.get(conflict_inf)) {
					
					String pep1 = conflict_inf.get0();
					String pep2 = conflict_pep.get0();
					
					// Nested sequences, such as PEPTIDE inside PEPTIDEK, are not recorded as
					// conflicts.
					if(!(pep1.contains(pep2) || pep2.contains(pep1))) {
							MapBuilder.updateMM(condpair2pep2conflictpeps, condpair, pep1, pep2);
							MapBuilder.updateMM(condpair2gene2conflictpairs, condpair, get_gp_from_tuple3(conflict_inf).gene,
									ObjectGetter.toSortedVector(true, conflict_inf.get0(), conflict_pep.get0()));
						
					}
				}
				
				//push to structures
				MapBuilder.update(condpair2splicegenes, condpair, ObjectGetter.toVector(gpo.pep2regs.get(conflict_inf.get0())).get(0).gene);
				
				// Columns are the condition pair, the key's second element, the peptide, and its
				// conflicting peptides joined by commas.
				pw.printf("%s\t%s\t%s\t%s\n",
						condpair, conflict_inf.get1(),
						conflict_inf.get0(),
						StringUtils.join(",", (Vector<String>) ObjectGetter.map(conflict_pairs.get(conflict_inf), pep -> pep.get0())));
				
			}
			condpair2gene2spliceconflicts.put(condpair, gene2conflicts);
			
		}
			
		pw.close();
	}

	/**
	 * Returns four labelled gene sets for one condition pair. allgenes and splicegenes are null
	 * when the search never saw that pair, because HashMap.get returns null for unknown keys.
	 * significant applies the caller's filter to the same tpivec used for quantified.
	 */
	public HashMap<String, HashSet<String>> get_splice_overview_hm(Vector<TPairSubsetInfo> tpivec, String condpair, ObjectGetter.Filterer<TPairSubsetInfo> sigquant_filt) {
		
		HashMap<String, HashSet<String>> meth2gene = new HashMap<>();
		meth2gene.put("allgenes", condpair2genes.get(condpair));
		meth2gene.put("quantified", ObjectGetter.mapToSet(tpivec, tpi-> tpi.gene));
		meth2gene.put("significant", ObjectGetter.mapToSet(ObjectGetter.filter(tpivec, sigquant_filt), tpi-> tpi.gene));
		meth2gene.put("splicegenes", condpair2splicegenes.get(condpair));
		
		return meth2gene;
		
	}
	
	/**
	 * Uses the first GenomicPeptide in pep2regs iteration order for the key's peptide, the same
	 * choice the search makes when it picks a gene.
	 */
	public GenomicPeptide get_gp_from_tuple3(Tuple3<String, String, RegionVector> conflict_inf) {

		return gpo.pep2regs.get(conflict_inf.get0()).iterator().next();
	}
	
	
}
