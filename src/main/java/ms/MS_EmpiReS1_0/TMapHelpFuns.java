/*
 * Shared helpers for transcript-pair testing. They apply Benjamini-Hochberg correction to the
 * per-method p-values in TPairSubsetInfo lists. They also collapse comma-joined transcript id
 * groups into per-transcript peptide lists. Finally, they choose a transcript pair ranked by the
 * number of peptides exclusive to each side.
 */
package ms.MS_EmpiReS1_0;

import genome.GenomicPeptide;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Vector;

import lmu.utils.NumUtils;
import lmu.utils.ObjectGetter;
import lmu.utils.SetInfo;
import lmu.utils.UPair;
import lmu.utils.fdr.BenjaminiHochberg;

public class TMapHelpFuns {
	
	
	public static void mt_correction(HashMap<String, Vector<TPairSubsetInfo>> condpair2tpivec) {
		
		// Each condition pair is corrected on its own, so FDRs never mix tests from different
		// pairs.
		for(String condpair : condpair2tpivec.keySet()) {
			
			mt_correction(condpair2tpivec.get(condpair));
			
		}
	}
	
	public static void mt_correction(Vector<TPairSubsetInfo> tpi_local) {
		
		if(tpi_local.isEmpty()) {
			return;
		}
		
		// The method names come from the first entry alone, so every entry is expected to carry
		// p-values for the same methods; the empty check above prevents get(0) on an empty list.
		HashSet<String> all_methods = ObjectGetter.toSet(tpi_local.get(0).method2pval.keySet());

		for(String method : all_methods) {

			// Adjusted values go into method2FDR under the same method name, overwriting any
			// earlier correction.
			BenjaminiHochberg.adjust_pvalues(tpi_local, tpi-> tpi.method2pval.get(method), 
					pair-> pair.getFirst().method2FDR.put(method, pair.getSecond()));
		}
		
	}
	
	//map each single transcript to the peptides of all id groups containing it
	//then keep transcripts with at least two peptides and a peptide list not seen before
	public static HashMap<String, Vector<GenomicPeptide>> get_transcript2peps(HashMap<String, Vector<GenomicPeptide>> transcriptids2peps) {
		
		HashMap<String, HashSet<GenomicPeptide>> transcript2peps = new HashMap<>();
		
		for(String transcriptids : transcriptids2peps.keySet()) {
			
			Vector<GenomicPeptide> peps = transcriptids2peps.get(transcriptids);
			
			// Example: key T1,T2 with peptides A,B and key T2 with peptide C give T1 {A,B} and T2
			// {A,B,C}.
			for(String transcript : transcriptids.split(",")) {
				
				if(!transcript2peps.containsKey(transcript)) {
					transcript2peps.put(transcript, new HashSet<>());
				}
				
				transcript2peps.get(transcript).addAll(peps);
			}
		}
		
		
		HashMap<String, Vector<GenomicPeptide>> res = new HashMap<>();
		
		
		HashSet<Vector<GenomicPeptide>> contained_peps = new HashSet<>();
		
		//process transcripts in sorted order
		Vector<String> sorted_transcripts = ObjectGetter.sort(ObjectGetter.toVector(transcript2peps.keySet()));
		
		// Sorted order makes the result repeatable: among transcripts with identical peptide
		// lists, the alphabetically first is kept.
		for(String transcript : sorted_transcripts) {
			
			Vector<GenomicPeptide> peps_t = ObjectGetter.toVector(transcript2peps.get(transcript));
			
			if(peps_t.size() >= 2 && !(equal_peps(peps_t, contained_peps))) {
				
				contained_peps.add(peps_t);
				res.put(transcript, peps_t);
			}
		}
		
		return res;
		
	}
	
	//see if equal peptide list has been added previously
	public static boolean equal_peps(Vector<GenomicPeptide> peps, HashSet<Vector<GenomicPeptide>> contained_peps) {
		
		// Linear scan using Vector.equals, which compares elements in order.
		for(Vector<GenomicPeptide> gp : contained_peps) {
			if(gp.equals(peps)) {
				return true;
			}
		}
		
		return false;
	}
	
	
	public static UPair<String> chose_maxmap_tpair(HashMap<String, Vector<GenomicPeptide>> transcript2peps) {
		
		HashMap<UPair<String>, Integer> tpair2minexclset = new HashMap<>();
		
		// Example: T1 {A,B,C} and T2 {B,D} have 2 and 1 exclusive peptides, so the pair scores 1.
		for(UPair<String> tpair : ObjectGetter.getPairs(ObjectGetter.toVector(transcript2peps.keySet()), true)) {
		
			SetInfo si = new SetInfo<>(ObjectGetter.toSet(transcript2peps.get(tpair.getFirst())), ObjectGetter.toSet(transcript2peps.get(tpair.getSecond())));
			
			int min = NumUtils.min(si.getNumOnlyInSet1(), si.getNumOnlyInSet2());
			tpair2minexclset.put(tpair, min);
			
		}
		
		// Takes the first pair of the ordering by that score.
		return ObjectGetter.sort(ObjectGetter.toVector(tpair2minexclset.keySet()), tpair -> tpair2minexclset.get(tpair), true).get(0);
	}
}
