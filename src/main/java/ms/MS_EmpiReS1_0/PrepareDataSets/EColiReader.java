/*
 * Reads a tab-separated peptide intensity table and a map from column header to condition, groups
 * each uniquely assigned peptide under its protein, and builds one EmpiRe run per pair of
 * conditions. The constructor drives the whole chain. read_mqpeps parses rows into per-pair
 * protein-to-peptide maps, filter_repcons drops peptides with too few values, and init_empire runs
 * EmpiRe, removes non-unique peptides and sorts the results. The public maps filled along the way
 * are read afterwards by collect_pepstats and print_conpair2numreg.
 */
package ms.MS_EmpiReS1_0.PrepareDataSets;

import empiRe.EmpiRe;
import empiRe.EmpiReConfig;
import empiRe.Measurement;
import empiRe.PlotsAndTables;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

import lmu.utils.FileUtils;
import lmu.utils.FileUtils.HeaderedReader;
import lmu.utils.MapBuilder;
import lmu.utils.NumUtils;
import lmu.utils.NumUtils.BasicNumberInfo;
import lmu.utils.ObjectGetter;
import lmu.utils.SetInfo;
import lmu.utils.UPair;
import lmu.utils.VectorUtils;

import ms.MS_EmpiReS1_0.HelpFuns_MS_EmpiReS;

public class EColiReader {

	/**
	 * Keyed by the name HelpFuns_MS_EmpiReS.get_pairname gives a condition pair; filled in
	 * init_empire.
	 */
	public HashMap<String, EmpiRe> condpair2empire = new HashMap<String, EmpiRe>();	
	/**
	 * Protein id to one Measurement whose intensity vectors stay empty; the same object is the
	 * protein key under every condition pair.
	 */
	public HashMap<String, Measurement> prot2meas = new HashMap<String, Measurement>();
	public Vector<String> all_peptides = new Vector<String>();
	File outdir;
	/**
	 * Header to its intensity on each accepted row, in row order, so index i of every vector
	 * belongs to the peptide at features.get(i).
	 */
	public HashMap<String, Vector<Double>> sample2intensities = new HashMap<String, Vector<Double>>();
	/**
	 * Condition label to its replicate headers in sorted order, limited to headers found both in
	 * the table and in the label map.
	 */
	public HashMap<String, Vector<String>> cond2replicates = new HashMap<String, Vector<String>>();
	/**
	 * Stores all  features supplied by maxquant
	 */
	public Vector<String> features = new Vector<String>(); 
	
	public EColiReader(File peptides, File labelmap, File outdir, Integer condsubset_idx) {
		this.outdir = outdir;
		read_mqpeps(peptides, labelmap, condsubset_idx);	
	}

	public void read_mqpeps(File peptides, File labelmap, Integer condsubset_idx) {
		HashMap<String, HashMap<Measurement, Vector<Measurement>>> condpair2prot2diffexp = new HashMap<String, HashMap<Measurement, Vector<Measurement>>>();
		// Column 0 of the label map is a table header and column 1 its condition, so headers
		// sharing a condition become that condition's replicates.
		HashMap<String, String> h2l_nofilt = ObjectGetter.buildMap(FileUtils.readMap(labelmap, "\t", 0, 1).entrySet(), elem -> elem.getKey(), elem -> elem.getValue());
		HashSet<String> headers = ObjectGetter.toSet(FileUtils.getHeaders(peptides));		
		// Only headers present in both sources are kept, and they are sorted so every intensity
		// vector lists replicates in the same order.
		Vector<String> sorted_reduced_headers = ObjectGetter.sort(ObjectGetter.toVector(SetInfo.intersect(h2l_nofilt.keySet(), headers)));
		HashMap<String, String> h2l = ObjectGetter.buildMap(sorted_reduced_headers, elem -> elem, elem -> h2l_nofilt.get(elem));		
		ObjectGetter.apply(sorted_reduced_headers, elem -> MapBuilder.updateV(cond2replicates, h2l.get(elem), elem));		
		/** sorted condnames from different time points */ 
		Vector<String> condnames_sorted = ObjectGetter.sort(ObjectGetter.toVector(ObjectGetter.toSet(h2l.values())), false); 
		Vector<UPair<String>> condpairs = ObjectGetter.getPairs(condnames_sorted, true);				
		// With an index, only a block of 12 consecutive pairs is kept; index 2, for example,
		// passes 24 and 36 to the slice.
		if (condsubset_idx != null) condpairs = select_condition_subset(condpairs, condsubset_idx,12);				
		
		// read data from maxquantOutput
		HeaderedReader hr_init = new HeaderedReader("\t").add("Sequence").add("Leading razor protein").add("Unique (Proteins)"); 
		ObjectGetter.apply(h2l.keySet(), elem -> hr_init.add(elem));
		
		HashSet<String> peps_to_exclude = new HashSet<String>();
		HashSet<String> peps_total = new HashSet<String>();
		
		Iterator<HeaderedReader> hr = FileUtils.getHrIterator(peptides, hr_init);
		while (hr.hasNext()) {
			HeaderedReader hread = hr.next();						
			String protstring = hread.getString("Leading razor protein");
			if (protstring == null || protstring.length() == 0) continue;
			peps_total.add(hread.getString("Sequence"));
			// Rows not marked "yes" are skipped but their sequence is remembered, so init_empire
			// also removes any accepted row with that same sequence.
			if (! hread.getString("Unique (Proteins)").equals("yes")) {
				peps_to_exclude.add(hread.getString("Sequence"));
				continue;
			}
			String[] prots = protstring.split("\\|");
			// At least three "|"-separated fields are needed and the second is the id, so "a|B|c"
			// yields "B".
			if (prots.length < 3) continue;
			String prot = prots[1];
			if (! prot2meas.containsKey(prot)) prot2meas.put(prot, new Measurement(prot, new Vector<Double>(), new Vector<Double>()));
			HashMap<String, Vector<Double>> label2intens = new HashMap<String, Vector<Double>>();
			String peptide = hread.getString("Sequence");
			features.add(peptide);
			// Per condition label, the replicate intensities in sorted header order; these become
			// the two vectors of each peptide Measurement.
			for (String header : sorted_reduced_headers) {
				MapBuilder.updateV(label2intens, h2l.get(header), hread.getDbl(header));	
				MapBuilder.updateV(sample2intensities, header, hread.getDbl(header));				
			}				
			// Each pair gets its own peptide Measurement, but all of them sit under the shared
			// protein key from prot2meas.
			for (UPair<String> condpair : condpairs) {
				String condpairname = HelpFuns_MS_EmpiReS.get_pairname(condpair);
				MapBuilder.updateMMV(condpair2prot2diffexp, condpairname, prot2meas.get(prot), new Measurement(peptide, label2intens.get(condpair.getFirst()), 
					label2intens.get(condpair.getSecond())));								
			}						
		}			
		HashSet<Measurement> keys_condhm = new HashSet<Measurement>();
		ObjectGetter.apply(condpair2prot2diffexp.values(), elem -> ObjectGetter.apply(elem.keySet(), value -> keys_condhm.add(value)));
		SetInfo.intersect(keys_condhm, ObjectGetter.toSet(prot2meas.values()));
		// The protein spread filter is off here, so only the replicate-count rule is applied
		// before EmpiRe runs.
		init_empire(filter_repcons(condpair2prot2diffexp, false), peps_to_exclude);		
	}
	
	/**
	 * Keeps peptides with at least two non-null values in both conditions; optionally excludes proteins
	 * whose peptide median fcs differ by more than 1.5
	 */
	private HashMap<String, HashMap<Measurement, Vector<Measurement>>> filter_repcons(HashMap<String, HashMap<Measurement, Vector<Measurement>>> condpair2prot2diffexp, boolean exclude_highsd_proteins) {
		HashMap<String, HashMap<Measurement, Vector<Measurement>>> res = new HashMap<String, HashMap<Measurement, Vector<Measurement>>>();
		HashMap<String, Double> condpair2sd = new HashMap<String, Double>(); 
		for (String condpair : condpair2prot2diffexp.keySet()) {
			for (Measurement prot : condpair2prot2diffexp.get(condpair).keySet()) {
				if (exclude_highsd_proteins) {
					// Each peptide is reduced to the median of its fold changes; medians 0.2, 1.0
					// and 2.0 span 1.8, so that protein is skipped for this pair.
					Vector<Double> median_pepfcs = ObjectGetter.map(condpair2prot2diffexp.get(condpair).get(prot), elem -> NumUtils.median(elem.getFCs(false), value -> value));
					BasicNumberInfo bni = NumUtils.getNumInfo(median_pepfcs);
					if (Math.abs((Double) bni.max - (Double) bni.min) > 1.5) continue;
				}								
				for (Measurement pep : condpair2prot2diffexp.get(condpair).get(prot)) {						
					// A peptide needs at least two non-null values in each condition; proteins
					// left without peptides never get an entry in res.
					if (pep.getNumNotNull(true) >= 2 && pep.getNumNotNull(false) >= 2) MapBuilder.updateMMV(res, condpair, prot, pep);					
				}
			}
		}
		return res;
	}
	
	/**
	 * Runs EmpiRe per condition pair and removes ambiguous peptides afterwards
	 */
	private void init_empire(HashMap<String, HashMap<Measurement, Vector<Measurement>>> condpair2prot2diffexp, HashSet<String> ambigous_peps) {
		int count_condpairs = 0;
		for (String condpair : condpair2prot2diffexp.keySet()) {
			count_condpairs++;
			System.out.printf("condpair %s\n", condpair);
			Vector<Measurement> allpeps = new Vector<Measurement>();
			ObjectGetter.apply(condpair2prot2diffexp.get(condpair).values(), elem -> allpeps.addAll( elem));
			HashMap<Measurement, Vector<Measurement>> res = condpair2prot2diffexp.get(condpair);
			EmpiReConfig ec = new EmpiReConfig();
			ec.diffeval = false; 
			ec.normalize = false; 
			ec.calc_contexts = false;				
			EmpiRe e = new EmpiRe(res, ec);
			if (ec.diffeval) {
				File outdir_diffresults = new File(outdir, "/diffresults/");
				if (! outdir_diffresults.exists()) outdir_diffresults.mkdirs();
				PlotsAndTables.volcano_plot(e.differentialResults, condpair, outdir_diffresults);					
				PlotsAndTables.toTable(e.differentialResults).writeCSV(new File(outdir_diffresults, condpair + "_diffres.tsv"));
			}			
			System.out.printf("condpair %s, %d prots before filt\n", condpair, e.data.size());			
			// Filtering runs after EmpiRe is built and replaces its data map; with false as the
			// last argument, fold-change results do not decide which proteins stay.
			e.data = exclude_peptides_from_meas(e, ambigous_peps, false);
			System.out.printf("condpair %s, %d prots after filt\n", condpair, e.data.size());
			condpair2empire.put(condpair, e);
		}	
		// Runs once after all pairs are stored; the counts of regulated proteins are printed after
		// it.
		HelpFuns_MS_EmpiReS.init_fc_and_sort(condpair2empire, null);
		print_conpair2numreg();
	}
	
	public static Vector<UPair<String>> select_condition_subset(Vector<UPair<String>> sorted_condpairs, Integer samplenum, Integer factor) {
		return VectorUtils.slice(sorted_condpairs, samplenum * factor, (samplenum + 1) * factor);
	}
	
	/**
	 * Keeps, per protein, only peptides whose id is not in ambigous_peps and drops proteins left
	 * with fewer than two. When only_lowfc_proteins is set, it also drops proteins whose
	 * differential result has a fold change above 2.0. For example, a protein with peptides x, y,
	 * z, where y and z are ambiguous, is removed.
	 */
	public HashMap<Measurement, Vector<Measurement>> exclude_peptides_from_meas(EmpiRe e, HashSet<String> ambigous_peps, Boolean only_lowfc_proteins) {
		HashMap<Measurement, Vector<Measurement>> data = e.data;
		HashSet<String> highfc_prots = ObjectGetter.mapToSet(ObjectGetter.filter(e.differentialResults, elem -> elem.getFC() > 2.0), elem -> elem.mes.getId());
		HashMap<Measurement, Vector<Measurement>> res = new HashMap<Measurement, Vector<Measurement>>();
		for (Measurement prot : data.keySet()) {
			Vector<Measurement> mv = data.get(prot);			 
			Vector<Measurement> filt_peptides = ObjectGetter.filter(data.get(prot), elem -> ! ambigous_peps.contains(elem.getId()));
			// TODO check if 2 is good in general!
			if (filt_peptides.size() < 2) continue;
			if (only_lowfc_proteins && highfc_prots.contains(prot.getId())) continue;
			res.put(prot, filt_peptides);
		}
		return res; 		
	}	
	
	/**
	 * Returns a list of disjunct condpairs for a set of condition names, used for random selections 
	 */
	public Vector<UPair<String>> get_disjunct_condpairs(Vector<String> vals) {
		HashSet<String> conds_used = new HashSet<String>();
		Vector<UPair<String>> res = new Vector<UPair<String>>();
		// Duplicates are removed and names sorted. Pairs are then taken greedily in getPairs
		// order, skipping any that reuses a condition. If the pairs come as (a,b), (a,c), (a,d),
		// (b,c), (b,d), (c,d), the result is (a,b) and (c,d).
		vals = ObjectGetter.sort(ObjectGetter.toVector(ObjectGetter.toSet(vals)), value -> value);
		for (UPair<String> condpair : ObjectGetter.getPairs(vals, true)) {
			if (conds_used.contains(condpair.getFirst()) || conds_used.contains(condpair.getSecond())) continue;
			res.add(condpair);
			conds_used.addAll(ObjectGetter.toVector(new String[] {condpair.getFirst(), condpair.getSecond()}));
		}
		return res;		
	}
	
	/**
	 * For each condition pair and protein, records the spread of peptide median fold changes as
	 * "SD" and "maxmin". It also records the lower of the two condition means of the middle
	 * peptide in fold-change order as "int". When the spread exceeds 2, the same value is recorded
	 * for the lowest and highest fold-change peptides. Outer keys are pair names.
	 */
	public HashMap<String, HashMap<String, Vector<Double>>> collect_pepstats() {
		HashMap<String, HashMap<String, Vector<Double>>> cond2param2vals = new HashMap<String, HashMap<String, Vector<Double>>>();
		for (String cond : condpair2empire.keySet()) {
			HashMap<Measurement, Vector<Measurement>> prot2peps = condpair2empire.get(cond).data;
			for (Measurement prot : prot2peps.keySet()) {
				Vector<Measurement> fcsorted_peps = ObjectGetter.sort(prot2peps.get(prot), elem -> NumUtils.median(elem.getFCs(false), value -> value));
				Vector<Double> median_pepfcs = ObjectGetter.map(prot2peps.get(prot), elem -> NumUtils.median(elem.getFCs(false), value -> value));
				BasicNumberInfo bni = NumUtils.getNumInfo(median_pepfcs);
				// Integer division picks the upper middle for even counts: both 4 and 5 peptides
				// give index 2.
				int median_idx = fcsorted_peps.size() / 2;
				MapBuilder.updateMMV(cond2param2vals, cond, "SD", bni.SD);
				MapBuilder.updateMMV(cond2param2vals, cond, "int", NumUtils.min(new Double[] {fcsorted_peps.get(median_idx).getMean(true), fcsorted_peps.get(median_idx).getMean(false)}));
				double maxmin = Math.abs((Double) bni.max - (Double) bni.min);
				MapBuilder.updateMMV(cond2param2vals, cond, "maxmin", maxmin);
				if (maxmin > 2) {
					MapBuilder.updateMMV(cond2param2vals, cond, "minfc_int", NumUtils.min(new Double[] {fcsorted_peps.get(0).getMean(true), fcsorted_peps.get(0).getMean(false)}));
					int idx_max = fcsorted_peps.size() - 1;
					MapBuilder.updateMMV(cond2param2vals, cond, "maxfc_int", NumUtils.min(new Double[] {fcsorted_peps.get(idx_max).getMean(true), fcsorted_peps.get(idx_max).getMean(false)}));
				}
			}	
		}
		return cond2param2vals;
	}
	
	/**
	 * Prints, per pair with any differential results, how many of them have an FDR below 0.05.
	 */
	public void print_conpair2numreg() {
		System.out.printf("CONDPAIR 2 NUMBER REGULATED\n");
		for (String condpair : condpair2empire.keySet()) {
			EmpiRe e = condpair2empire.get(condpair);
			if (e.differentialResults.size() > 0) System.out.printf("%s\t%d\n", condpair, ObjectGetter.filter(e.differentialResults, elem -> elem.fdr < 0.05).size());
		}
	}
	
	public void plot_fc_distribs(File outdir) {
		for (String cond : condpair2empire.keySet()) {
			condpair2empire.get(cond).getAllMeasurements();
		}
	}

}
