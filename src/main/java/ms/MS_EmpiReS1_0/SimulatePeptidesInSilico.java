/*
 * Builds a null-model peptide dataset in which nothing changes between conditions, then tests it.
 * Every simulated protein gets two groups of peptides whose replicate intensities are drawn
 * independently from one log-normal distribution. An EmpiRe instance is built over these peptides,
 * and each protein's two groups are compared with a double-differential test. The constructor runs
 * the whole pipeline and leaves the results in condpair2empire and in tpivec, with native p-values
 * and their Benjamini-Hochberg FDRs.
 */
package ms.MS_EmpiReS1_0;

import empiRe.DoubleDiffResult;
import empiRe.EmpiRe;
import empiRe.Measurement;

import java.util.HashMap;
import java.util.Vector;
import java.util.function.Function;
import java.util.function.Supplier;

import lmu.utils.IteratorUtils;
import lmu.utils.MapBuilder;
import lmu.utils.ObjectGetter;
import lmu.utils.UPair;

import org.apache.commons.math3.distribution.NormalDistribution;

public class SimulatePeptidesInSilico {
	
	public HashMap<String, EmpiRe> condpair2empire = new HashMap<>();
	
	Vector<TPairSubsetInfo> tpivec = new Vector<>();
	

	SimulatePeptidesInSilico(int peps_iso_1, int peps_iso_2, int num_prots, int num_rep1, int num_rep2 ) {

		simulate_nondiffsplice_proteins_all_in_silico(peps_iso_1, peps_iso_2,  num_prots, num_rep1, num_rep2);
		
	}
	
	public void simulate_nondiffsplice_proteins_all_in_silico(int peps_iso1, int peps_iso2, int num_prots, int num_rep1, int num_rep2) {
		
		// E.g. 3 and 4 peptides with 2 and 3 replicates give the key pep3vs4_rep2vs3.
		String condpair = String.format("pep%dvs%d_rep%dvs%d", peps_iso1, peps_iso2, num_rep1, num_rep2);
		HashMap<Measurement, Vector<Measurement>> gene2meas;
		
		gene2meas = simulate_nonch_proteins_simple(num_rep1, num_rep2, peps_iso1, peps_iso2, num_prots);
		
		init_empire(condpair, gene2meas);
		
		int count_genes = 0;
		
		EmpiRe empire = condpair2empire.get(condpair);
		
		for(Vector<Measurement> peps : condpair2empire.get(condpair).data.values()) {
			
			// Ids end in the group digit written by simulate_nonch_proteins_simple; e.g. 7_4_1 is
			// protein 7, peptide 4, group 1, so the suffix splits the two peptide groups.
			Vector<Measurement> isovec1 = ObjectGetter.filter(peps, meas-> meas.getId().endsWith("0"));
			Vector<Measurement> isovec2 = ObjectGetter.filter(peps, meas-> meas.getId().endsWith("1"));
			
			TPairSubsetInfo tpi = new TPairSubsetInfo();
			
			//order peptide measurements by fold change
			isovec1 = ObjectGetter.sort(isovec1, meas -> meas.fc);
			isovec2 = ObjectGetter.sort(isovec2, meas -> meas.fc);
			
			tpi.pepmeas_t1t2 = UPair.createU(isovec1, isovec2);
			tpi.t1 = peps_iso1 + "iso 1";
			tpi.t2 = peps_iso2 + "iso 2";
			tpi.sub1 = "t1";
			tpi.sub2 = "t2";
			tpi.condpair = condpair;
			tpivec.add(tpi);
			
			DoubleDiffResult ddr = 
					empire.getDoubleDiffResult(
							ObjectGetter.map(tpi.pepmeas_t1t2.getFirst(), meas-> meas.getId()), 
							ObjectGetter.map(tpi.pepmeas_t1t2.getSecond(), meas-> meas.getId()));
			
			// Turns the absolute log2 difference into a linear ratio, e.g. a meanFC of -1 gives 2.
			tpi.mean_fcfc = Math.pow(2, Math.abs(ddr.meanFC));
			
			double pval = ddr.pval;
			tpi.method2pval.put("native", pval);	
			
			System.out.printf("gene %d of %d\n", count_genes, gene2meas.size());
			count_genes++;
		}
		
		// Correction runs once over all genes, after every native p-value has been stored.
		TMapHelpFuns.mt_correction(tpivec);
	}
	
	//simple simulation without changes
	public HashMap<Measurement, Vector<Measurement>> simulate_nonch_proteins_simple(int nrep1, int nrep2, int npep1, int npep2, int nprot) {
		HashMap<Measurement, Vector<Measurement>> gene2meas = new HashMap<>();
		

		NormalDistribution nd1 = new NormalDistribution(0, 2);
		
		// Intensity is 1000 times 2 raised to a normal draw with standard deviation 2, so log2
		// intensities centre on log2(1000) and replicates share no peptide-level effect.
		Supplier<Double> sup = ()-> 1000*Math.pow(2, nd1.sample());
		
		// Returns n independent intensities, one per replicate.
		Function<Integer, Vector<Double>> repgen1 = n-> ObjectGetter.mapIndex(n, idx-> sup.get());
		
		for(int prot : IteratorUtils.rangev(nprot)) {
			
			// Value-less measurement used only as the map key that groups a protein's peptides.
			Measurement gene = new Measurement("gene"+prot, null, null);
			
			double fc = 0;
			
			for(int isonum : IteratorUtils.rangev(npep1+npep2)) {
				
				// The first npep1 peptides form group 0 and the rest group 1; e.g. npep1=3 and
				// npep2=2 give groups 0,0,0,1,1.
				int isogroup = isonum < npep1 ? 0 : 1;
				
				Vector<Double> v1 = repgen1.apply(nrep1);
				Vector<Double> v2 = repgen1.apply(nrep2);
				
				
				Measurement pepmes = new Measurement(String.format("%d_%d_%d", prot, isonum, isogroup), v1, v2);
				MapBuilder.updateV(gene2meas, gene, pepmes);
				
			}
		}
		
		return gene2meas;
		
	}
	
	public void init_empire(String condpair, HashMap<Measurement, Vector<Measurement>> gene2meas) {
		
		EmpiRe e = new EmpiRe(gene2meas, 12, false);
		
		condpair2empire.put(condpair, e);
		
	}



}
