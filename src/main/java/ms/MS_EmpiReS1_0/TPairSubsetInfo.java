/*
 * Holds one transcript-pair test: the two peptide measurement groups compared, the comma-joined id
 * lists per side, fold-change summaries, and p-values, FDRs and z-values keyed by method name.
 */
package ms.MS_EmpiReS1_0;

import empiRe.Measurement;

import java.util.HashMap;
import java.util.Vector;

import lmu.utils.ObjectGetter;
import lmu.utils.UPair;

//store which peptides were used for the calculation and the pval here
public class TPairSubsetInfo {
	
	String gene;
	
	String condpair;
	
	String t1;
	String t2;
	String t3;
	
	String sub1;
	String sub2;
	String sub3;
	
	Double frac_maxclust1;
	Double median_fcfc_maxclust1;

	//the second, equally constructed cluster
	Double frac_maxclust2;
	Double median_fcfc_maxclust2;

	Double mean_fcfc;
	Boolean true_positive = false;
	
	UPair<Integer> distinct_pepnums;
	
	Boolean pairwise = false;
	
	/**
	 * The native key is the one that entries are ranked on and corrected under elsewhere.
	 */
	HashMap<String, Double> method2pval = new HashMap<>();
	HashMap<String, Double> method2FDR = new HashMap<>();
	HashMap<String, Double> method2zval = new HashMap<>();
	
	Vector<Double> zscores;
	
	
	public UPair<Vector<Measurement>> pepmeas_t1t2;

	
	/**
	 * Starts empty, so it is non-null when no third group is attached.
	 */
	Vector<Measurement> remaining_eqclass_peps = new Vector<>();
	/**
	 * Null marks an entry without splice peptides.
	 */
	Vector<UPair<String>> splicpeps;
	
	/**
	 * Concatenates getFCs(false) of every measurement on each side into one list per side.
	 */
	public UPair<Vector<Double>> get_fcpairs() {
		Vector<Double> fcs_s1 = new Vector<>();
		
		ObjectGetter.apply(this.pepmeas_t1t2.getFirst(), meas-> fcs_s1.addAll(meas.getFCs(false)));
		
		Vector<Double> fcs_s2 = new Vector<>();
		ObjectGetter.apply(this.pepmeas_t1t2.getSecond(), meas-> fcs_s2.addAll(meas.getFCs(false)));
		
		return UPair.createU(fcs_s1, fcs_s2);
	}
	
}
