/*
 * Reads a tab-separated peptide table and a map from column header to condition, and builds one
 * peptide Measurement per row and condition pair. It then reassigns those peptides to genes
 * through a GenomicPeptidOme and runs EmpiRe per pair. Both constructors set minrep before calling
 * read_table, which fills the public maps and ends in init_empire; filter_repcons depends on
 * minrep already being set.
 */
package ms.MS_EmpiReS1_0.PrepareDataSets;

import empiRe.EmpiRe;
import empiRe.EmpiReConfig;
import empiRe.Measurement;
import empiRe.PlotsAndTables;

import genome.GenomicPeptidOme;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

import lmu.utils.FileUtils;
import lmu.utils.FileUtils.HeaderedReader;
import lmu.utils.MapBuilder;
import lmu.utils.NumUtils;
import lmu.utils.ObjectGetter;
import lmu.utils.SetInfo;
import lmu.utils.UPair;

import ms.MS_EmpiReS1_0.HelpFuns_MS_EmpiReS;

public class TableReader {

	public HashMap<String, EmpiRe> condpair2empire = new HashMap<String, EmpiRe>();
	/** 
	 * Peptide sequences read per condition pair
	 **/
	public HashMap<String, HashSet<String>> condpair2peptides = new HashMap<String, HashSet<String>>();
	/**
	 * Gene ids per pair, recorded before replicate filtering, so genes later dropped by
	 * filter_repcons are still listed here.
	 */
	public HashMap<String, HashSet<String>> condpair2genes = new HashMap<String, HashSet<String>>();
	/**
	 * Header to its intensity on each kept row, in row order, aligned index by index with
	 * features.
	 */
	public HashMap<String, Vector<Double>> sample2intensities = new HashMap<String, Vector<Double>>();	
	public HashMap<String, Vector<String>> cond2replicates = new HashMap<String, Vector<String>>();
	public Vector<String> features = new Vector<String>();
	public Vector<String> all_peptides = new Vector<String>();
	public GenomicPeptidOme gpo;
	/**
	 * Minimum number of intensities above zero each condition needs for a peptide to be kept.
	 */
	int minrep;
	
	public TableReader(File peptides, File labelmap_tsv, int minrep, Vector<UPair<String>> condpairs, File gpofile, File outdir_diffeval) {			
		this.minrep = minrep;
		read_table(peptides, labelmap_tsv, condpairs, gpofile, outdir_diffeval);
	}
	
	public TableReader(File peptides, File labelmap_tsv, int minrep, File gpofile, File outdir_diffeval) {
		this.minrep = minrep;
		read_table(peptides, labelmap_tsv, null, gpofile, outdir_diffeval);		
	}

	/**
	 * Endpoint of the read->calculate->filter workflow, from input table with all necessary information to an arranged
	 * map with differential expression information supplied by EmpiRe
	 **/
	public void read_table(File peptide_input_table, File labelmap_tsv, Vector<UPair<String>> condpairs, File gpofile, File outdir_diffeval) {
		/**
		 * all non-reassigned peptides
		 */
		HashSet<String> allpeps = new HashSet<String>();
		HashMap<String, Vector<Measurement>> condpair2pepmeasv = new HashMap<String, Vector<Measurement>>();
		// Column 0 of the label map is a table header and column 1 its condition. Only headers
		// also present in the table are used, and their sorted order fixes the replicate order in
		// every intensity vector.
		HashMap<String, String> h2l_nofilt = ObjectGetter.buildMap(FileUtils.readMap(labelmap_tsv, "\t", 0, 1).entrySet(), elem -> elem.getKey(), elem -> elem.getValue());		
		HashSet<String> headers = ObjectGetter.toSet(FileUtils.getHeaders(peptide_input_table));
		Vector<String> sorted_reduced_headers = ObjectGetter.sort(ObjectGetter.toVector(SetInfo.intersect(h2l_nofilt.keySet(), headers)));
		HashMap<String, String> h2l = ObjectGetter.buildMap(sorted_reduced_headers, elem -> elem, elem -> h2l_nofilt.get(elem));
		ObjectGetter.apply(sorted_reduced_headers, elem -> MapBuilder.updateV(cond2replicates, h2l.get(elem), elem));
		
		/** sorted condnames from different time points */
		Vector<UPair<String>> condpairs_sorted = condpairs != null ? condpairs : ObjectGetter.getPairs(ObjectGetter.sort(ObjectGetter.toVector(ObjectGetter.toSet(h2l.values()))), true);
		Vector<String> headers_sorted = ObjectGetter.sort(ObjectGetter.toVector(h2l.keySet()), elem -> elem);
		// With a "charge" column the feature id becomes sequence and charge joined by "_", so
		// "PEPTIDE" with charge 2 gives "PEPTIDE_2" and charge states stay separate measurements.
		boolean with_charge = headers.contains("charge");
						
		if (! headers.contains("peptide")) throw new RuntimeException("peptide header not found, check input table!");
		HeaderedReader hr_init = new HeaderedReader("\t").add("peptide");
		if (with_charge) hr_init.add("charge");		
		ObjectGetter.apply(h2l.keySet(), elem -> hr_init.add(elem));
		
		Iterator<HeaderedReader> hr = FileUtils.getHrIterator(peptide_input_table, hr_init);
		while (hr.hasNext()) {
			HeaderedReader hread = hr.next();						
			String pepch = with_charge ? String.format("%s_%s", hread.getString("peptide"), hread.getString("charge")) : hread.getString("peptide");
			HashMap<String, Vector<Double>> label2intens = new HashMap<String, Vector<Double>>();
			double max_val_over_all_cond = NumUtils.max(headers_sorted, elem -> hread.getDbl(elem));  
			// Rows whose largest intensity over all used columns is zero are skipped before
			// anything is recorded.
			if (max_val_over_all_cond == 0) continue;			
			for (String sample : headers_sorted) {
				double intens = hread.getDbl(sample);
				MapBuilder.updateV(label2intens, h2l.get(sample), intens);
				MapBuilder.updateV(sample2intensities, sample, intens);
			}				
			features.add(pepch);
			for (UPair<String> condpair : condpairs_sorted) {
				String condpairname = HelpFuns_MS_EmpiReS.get_pairname(condpair);
				// Peptide sets and allpeps hold the sequence from get_sequence, while the
				// Measurement keeps the full feature id.
				MapBuilder.update(condpair2peptides, condpairname, HelpFuns_MS_EmpiReS.get_sequence(pepch));
				allpeps.add(HelpFuns_MS_EmpiReS.get_sequence(pepch));
				MapBuilder.updateV(condpair2pepmeasv, condpairname, new Measurement(pepch, label2intens.get(condpair.getFirst()), 
					label2intens.get(condpair.getSecond())));										
			}						
		}
		// Built only after all rows are read, from every sequence collected, and then used to
		// group each pair's peptides by gene.
		this.gpo = new GenomicPeptidOme(gpofile, allpeps);
		HashMap<String, HashMap<Measurement, Vector<Measurement>>> condpair2gene2meas = get_condpair2gene2meas(condpair2pepmeasv, gpo);		
		HelpFuns_MS_EmpiReS.print_basic_stats(condpair2gene2meas);
		init_empire(condpair2gene2meas, outdir_diffeval);		
	}	

	public HashMap<Measurement, Vector<Measurement>> filter_repcons(HashMap<Measurement, Vector<Measurement>> prot2diffexp) {
		HashMap<Measurement, Vector<Measurement>> res = new HashMap<Measurement, Vector<Measurement>>();
		for (Measurement prot : prot2diffexp.keySet()) {								
			for (Measurement pep : prot2diffexp.get(prot)) {
				// Both conditions need at least minrep values above zero. With minrep 2, [0, 5.1,
				// 3.2] passes and [0, 0, 4.0] fails; genes with no surviving peptide get no entry.
				if (ObjectGetter.filter(pep.getData().getFirst(), value -> value > 0).size() >= minrep && ObjectGetter.filter(pep.getData().getSecond(), value -> value > 0).size() >= minrep) MapBuilder.updateV(res, prot, pep);					
			}				
		}
		return res;
	}
	
	/**
	 * Reassignes peptides to genomic identifiers, thus joins peptides that map to the same genes
	 */
	public static HashMap<String, HashMap<Measurement, Vector<Measurement>>> get_condpair2gene2meas(HashMap<String, Vector<Measurement>> condpair2pepmeasv, GenomicPeptidOme gpo) {
		HashMap<String, HashMap<Measurement, Vector<Measurement>>> res = new HashMap<String, HashMap<Measurement, Vector<Measurement>>>();
		for (String condpair : condpair2pepmeasv.keySet()) {
			HashMap<Measurement, Vector<Measurement>> gene2peps = HelpFuns_MS_EmpiReS.re_assign_peptides(condpair2pepmeasv.get(condpair), gpo);
			res.put(condpair, gene2peps);
		}
		return res;
	}
	
	public void init_empire(HashMap<String, HashMap<Measurement, Vector<Measurement>>> condpair2gene2meas, File outdir_diffeval) {		
		for (String condpair : condpair2gene2meas.keySet()) {
			Vector<Measurement> allpeps = new Vector<Measurement>();
			ObjectGetter.apply(condpair2gene2meas.get(condpair).values(), elem -> allpeps.addAll(elem));
			HashMap<Measurement, Vector<Measurement>> gene2peps = condpair2gene2meas.get(condpair);
			condpair2genes.put(condpair, ObjectGetter.mapToSet(gene2peps.keySet(), elem -> elem.getId()));
			// Gene2peps gives a list of genes and their associated peptides in the meas object
			gene2peps = filter_repcons(gene2peps);
			EmpiReConfig ec = new EmpiReConfig(12, false);
			ec.normalize = false;
			ec.calc_contexts = false;				
			EmpiRe e = new EmpiRe(gene2peps, ec);
			condpair2empire.put(condpair, e);
			// Only with an output folder: writes a volcano plot, the result table and the
			// background merge steps into a subfolder named after the pair.
			if (outdir_diffeval != null) {
				File outdir_diffeval_cond = new File(outdir_diffeval, String.format("/%s/", condpair));
				if (! outdir_diffeval_cond.exists()) outdir_diffeval_cond.mkdirs();					
				PlotsAndTables.volcano_plot(e.differentialResults, condpair, outdir_diffeval_cond);					
				PlotsAndTables.toTable(e.differentialResults).writeCSV(new File(outdir_diffeval_cond, condpair + "_diffres.tsv"));
				// These calls read the differential normalization object, so they must stay ahead
				// of clear_diffnormalization at the end of the loop.
				e.getDiffNormalization().cn1.getShiftedFCMergeSteps(outdir_diffeval_cond , "BGdist_c1");
				e.getDiffNormalization().cn2.getShiftedFCMergeSteps(outdir_diffeval_cond , "BGdist_c2");
				Vector<Double> sds_bgdists = ObjectGetter.map(e.backGroundDistributions_sorted_by_SD, elem -> elem.getSD());
				System.out.printf("SDs of BGS:\n%s", sds_bgdists);
			}
			// removes the differential normalization object
			e.clear_diffnormalization();			
		}
		// Runs once, after every pair has its EmpiRe object.
		HelpFuns_MS_EmpiReS.init_fc_and_sort(condpair2empire, null);
	}	

}
