/*
 * Reduces transcript-pair test results to one entry per gene and condition pair. Entries are
 * grouped by condition pair and gene, then filtered, ordered by native p-value, and optionally
 * narrowed to those carrying splice peptides; the first remaining entry is kept. That winner then
 * receives a third transcript group taken from its gene's other entries. Benjamini-Hochberg
 * correction is redone over each condition pair's winners, so their FDRs count one test per gene.
 */
package ms.MS_EmpiReS1_0;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Vector;

import lmu.utils.MapBuilder;
import lmu.utils.ObjectGetter;
import lmu.utils.SetInfo;

public class TPIGeneMapping {
	
	public static Vector<TPairSubsetInfo> filter_tpivec_to_singlegene(Vector<TPairSubsetInfo> tpivec, Boolean prefer_splicepeps) {

		// Defaults the third flag to true.
		return filter_tpivec_to_singlegene(tpivec, prefer_splicepeps, true);
		
	}
	
	public static Vector<TPairSubsetInfo> filter_tpivec_to_singlegene(Vector<TPairSubsetInfo> tpivec, Boolean prefer_splicepeps, Boolean consfilt) {
		
		Vector<TPairSubsetInfo> res = new Vector<>();
		
		//keep pairs with a defined fold change and more than one peptide on each side
		ObjectGetter.Filterer<TPairSubsetInfo> filt_cons = tpi-> (!tpi.mean_fcfc.isNaN())
				&& Math.min(tpi.pepmeas_t1t2.getFirst().size(), tpi.pepmeas_t1t2.getSecond().size())>1;
		
		//cond 2 gene
		HashMap<String, HashMap<String, Vector<TPairSubsetInfo>>> cond2gene2tpivec = new HashMap<>();
		
		ObjectGetter.apply(tpivec, tpi -> MapBuilder.updateMMV(cond2gene2tpivec, tpi.condpair, tpi.gene, tpi));
		
		for(String cond : cond2gene2tpivec.keySet()) {
			
			Vector<TPairSubsetInfo> tpiv_local = new Vector<>();
			
			for(String gene : cond2gene2tpivec.get(cond).keySet()) {
				
				Vector<TPairSubsetInfo> tpiv_unfilt = cond2gene2tpivec.get(cond).get(gene);
				
				//sort on pval
				Vector<TPairSubsetInfo> tpiinf = ObjectGetter.sort(ObjectGetter.filter(tpiv_unfilt, filt_cons), tpi-> tpi.method2pval.get("native"), false);

				// A gene with no entry passing the filter contributes nothing and is left out of
				// the correction.
				if(tpiinf.size()==0) {
					continue;
				}
				
				//check splicpeps
				Vector<TPairSubsetInfo> tpinf_splicpep = ObjectGetter.filter(tpiinf, tpi-> tpi.splicpeps!=null);
				// Splice-peptide entries win only if at least one of them passes the filter;
				// prefer_splicepeps is unboxed only in that case, so a null flag throws only then.
				if(tpinf_splicpep.size() > 0 && prefer_splicepeps) {
					tpiinf = tpinf_splicpep;									
				}
				
				TPairSubsetInfo tpi_fin = tpiinf.get(0);
				
				// Passes the grouped list itself, so the chosen entry is removed from the map's
				// list inside add_remaining_eqclass.
				add_remaining_eqclass(tpi_fin, tpiv_unfilt);
				

				
				tpiv_local.add(tpi_fin);
				res.add(tpi_fin);
			}
			
			// Overwrites method2FDR of the chosen entries with values corrected over this
			// condition pair's winners only.
			TMapHelpFuns.mt_correction(tpiv_local);
			
		}
		
		return res;
		
	}
	
	//attach a third transcript group sharing exactly one transcript with the chosen pair,
	//taking the smallest matching protein set
	public static void add_remaining_eqclass(TPairSubsetInfo tpi_fin, Vector<TPairSubsetInfo> tpis_gene) {
		
		// The two groups of the chosen pair as id sets, ordered by size before the union and
		// difference are taken.
		Vector<HashSet<String>> prots_tpi = ObjectGetter.toVector(
				ObjectGetter.toSet(tpi_fin.t1.split(",")), ObjectGetter.toSet(tpi_fin.t2.split(",")));
		prots_tpi = ObjectGetter.sort(prots_tpi, prots-> prots.size(), true);

		HashSet<String> union_eqs = ObjectGetter.toSet(SetInfo.union(prots_tpi.get(0), prots_tpi.get(1)));
		HashSet<String> intersect_eqs = ObjectGetter.toSet(SetInfo.minus(prots_tpi.get(0), prots_tpi.get(1)));

		
		//so, also exclude the original
		tpis_gene.remove(tpi_fin);
		int max_prot_to_compare = Integer.MAX_VALUE;
		
		for(TPairSubsetInfo tpi : tpis_gene) {

			// Group strings are compared whole, so A,B and B,A count as different groups.
			boolean t1_same = tpi.t1.equals(tpi_fin.t1) || tpi.t1.equals(tpi_fin.t2);
			boolean t2_same = tpi.t2.equals(tpi_fin.t1) || tpi.t2.equals(tpi_fin.t2);

			//exactly one transcript group shared
			if((t1_same || t2_same) && !(t1_same && t2_same)) {
				
				// The candidate's group that is not shared with the chosen pair.
				HashSet<String> prots_to_compare = t1_same ? ObjectGetter.toSet(tpi.t2.split(",")) : ObjectGetter.toSet(tpi.t1.split(","));
				
				boolean union_contained = tpi_fin.sub1.equals("union") || tpi_fin.sub2.equals("union");
				
				// Without a union side, the other group must contain every id of both chosen
				// groups; with one, it must equal intersect_eqs. Requiring a strictly smaller size
				// keeps the smallest match, and on ties the first one found.
				if(((!union_contained && prots_to_compare.containsAll(union_eqs)) || (union_contained && prots_to_compare.equals(intersect_eqs)))
						&&  prots_to_compare.size() < max_prot_to_compare) {
					
					max_prot_to_compare = prots_to_compare.size();
					
					// Example: chosen A vs A,B and candidate A vs C share A through t1, so t3
					// becomes C.
					tpi_fin.t3 = !t1_same ? tpi.t1 : tpi.t2;
					tpi_fin.sub3 = union_contained ? "excl2" : "union";
					tpi_fin.remaining_eqclass_peps = tpi.pepmeas_t1t2.get(!t1_same);
				}
			}
		}
		
	}

}
