/*
 * Static helpers for a mass-spec differential analysis. They cover encoding condition-pair names,
 * regrouping peptides under the single gene they map to, and computing median fold changes and
 * sorting by them. Same-replicate fold changes are gathered through get_n_m → get_samerep_infos,
 * and filter_samerep_fcpeps then prunes the caller's peptide vectors in place. The rest draws
 * p-value, intensity, boxplot and volcano plots and prints summary counts. The colour fields are
 * shared state: subset2col is built from them and colours boxes by subset name.
 */
package ms.MS_EmpiReS1_0;

import empiRe.EmpiRe;
import empiRe.Measurement;

import genome.GenomicPeptidOme;
import genome.GenomicPeptide;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Vector;

import lmu.utils.FileUtils;
import lmu.utils.ImageUtils;
import lmu.utils.MapBuilder;
import lmu.utils.NumUtils;
import lmu.utils.ObjectGetter;
import lmu.utils.Pair;
import lmu.utils.RegionVector;
import lmu.utils.UPair;
import lmu.utils.VectorUtils;
import lmu.utils.plotting.ColorPalettes;
import lmu.utils.plotting.Line;
import lmu.utils.plotting.PlotCreator;
import lmu.utils.plotting.Points;

import nlEmpiRe.DoubleDiffResult;
import nlEmpiRe.FeatureInfo;

import org.apache.commons.math3.distribution.NormalDistribution;
import org.apache.commons.math3.distribution.UniformRealDistribution;

public class HelpFuns_MS_EmpiReS {

	/**
	 * Shared RGB plot colours; blue, yellow and red back the entries of subset2col.
	 */
	public static Color red_papercolor = new Color(214,130,107);
	public static Color blue_papercolor = new Color(148,181,199);
	public static Color yellow_papercolor = new Color(238, 205, 101);
	public static Color green_papercolor = new Color(155,199,148);
	public static Color purple_papercolor = new Color(192,148,199);

	/**
	 * Static initializers run in textual order, so this map must stay below the colour fields;
	 * placed above them it would store null colours.
	 */
	public static HashMap<String, Color> subset2col = get_subset2col();
	public static HashMap<String, Color> get_subset2col(){
		HashMap<String, Color> hm = new HashMap<String, Color>();
		hm.put("excl1", blue_papercolor);
		hm.put("excl2", yellow_papercolor);
		hm.put( "union", red_papercolor);
		return(hm);
	}
	/**
	 * Joins the two names around the literal "AND", e.g. "ctrl" and "treat" give "ctrlANDtreat";
	 * get_pairs_from_name reverses this.
	 */
	public static String get_pairname(String cond1, String cond2) {
		return(String.format("%sAND%s", cond1, cond2));
	}
	public static String get_pairname(UPair<String> condpair) {
		return(get_pairname(condpair.getFirst(), condpair.getSecond()));
	}
	/**
	 * Splits on every "AND" and keeps the first two parts, so "ctrlANDtreat" gives (ctrl, treat).
	 * A name without "AND" throws ArrayIndexOutOfBoundsException.
	 */
	public static UPair<String> get_pairs_from_name(String condpair) {
		String[] pairs = condpair.split("AND");
		return(UPair.createU(pairs[0], pairs[1]));
	}
	/**
	 * Takes the text before the first underscore of the id, e.g. "PEPTIDEK_2" gives "PEPTIDEK"; an
	 * id without an underscore is returned whole.
	 */
	public static String get_sequence(Measurement m) {
		return(m.getId().split("\\_")[0]);
	}
	public static String get_sequence(String pepid) {
		return(pepid.split("\\_")[0]);
	}
	/**
	 * A value counts as usable only when finite and strictly positive, so zero intensities are
	 * treated like missing ones.
	 */
	static boolean isOK(double d) {
		return(!Double.isNaN(d) && !Double.isInfinite(d) && d>0);
	}
	/**
	 * Two-sided p-value from a z-score under the given distribution; with a standard normal,
	 * z=1.96 gives 2*(1-0.975)=0.05.
	 */
	public static double convert_zscore_to_pval(NormalDistribution nd, double zscore) {
		return(2*(1-nd.cumulativeProbability(Math.abs(zscore))));
	}
	/**
	 * Groups peptides by the one gene their regions name, and makes one new data-less Measurement
	 * per gene as the key. gene2meas makes every peptide of a gene land under the same key object.
	 */
	public static HashMap<Measurement, Vector<Measurement>> re_assign_peptides(Vector<Measurement> allpeps, GenomicPeptidOme gpo){
		
		HashMap<Measurement, Vector<Measurement>> res = new HashMap<Measurement, Vector<Measurement>>();
		HashMap<String, Measurement> gene2meas = new HashMap<String, Measurement>();
		int noncontained_peps=0;
		for(Measurement pep:allpeps) {
			String peptide = HelpFuns_MS_EmpiReS.get_sequence(pep);
			
			HashSet<String> genes = ObjectGetter.mapToSet(gpo.pep2regs.get(peptide), reg->reg.gene);
			
			// Peptides with no gene are counted and reported. Peptides naming several genes are
			// dropped without being counted in the printed total.
			if(genes==null || genes.size()==0) {
				System.out.printf("peptide %s not contained in gpo!\n", peptide);
				noncontained_peps++;
				continue;
			}
			// peptides shared by several genes are skipped
			if(genes.size()>1) {
				continue;
			}
			String gene = genes.iterator().next();
			
			if(!gene2meas.containsKey(gene)) {
				gene2meas.put(gene, new Measurement(gene, null, null));
			}
			MapBuilder.updateV(res, gene2meas.get(gene), pep);
		}
		System.out.printf("%d of %d peps excluded\n", noncontained_peps, allpeps.size());
		return(res);
	}
	/**
	 * Without an output directory the plot is only shown, not written.
	 */
	public static void plot_pval_dists(HashMap<String, Vector<Double>> cond2pvals, String name, Boolean zoom_in) {
		plot_pval_dists(cond2pvals, name, zoom_in, null);
	}
	public static void plot_pval_dists(HashMap<String, Vector<Double>> cond2pvals, String name, Boolean zoom_in, File outdir) {
		PlotCreator pc = new PlotCreator();
		pc.setTitle(name);
		// Conditions cycle through the joined palettes; colindex wraps to 0, so beyond the
		// combined palette size colours repeat.
		Vector<Color> colvec = VectorUtils.join(
				ObjectGetter.toVector(ColorPalettes.Set1),
				ObjectGetter.toVector(ColorPalettes.Set2),
				ObjectGetter.toVector(ColorPalettes.Set3));
		int colindex = 0;
		for(String cond:cond2pvals.keySet()) {
			// Values are sorted before being passed to the cumulative histogram.
			Vector<Double> pvals = ObjectGetter.sort(cond2pvals.get(cond));
			pc.cumhist(cond, pvals, true).setColor(colvec.get(colindex));
			colindex++;
			if(colindex>= colvec.size()) colindex=0;
		}
		pc.setLabels("score", "rel freq", "bottomright");
		// Zooming limits the x axis to 0–0.2 and moves the legend to the top left; the same dashed
		// black reference line is drawn in both branches.
		if(zoom_in) {
			pc.abline("",  null, null, 0.0, 100.0).setStyle(Line.STYLE.DASHED).setColor(Color.black);
			pc.setLimits(0.0, 0.2, null, null);
			
			pc.setLabels("score", "rel freq", "topleft");
		} else {
			pc.abline("",  null, null, 0.0, 100.0).setStyle(Line.STYLE.DASHED).setColor(Color.black);
		}
		// The file name appends the boolean, e.g. name "pvals" with zoom gives "pvalstrue".
		if(outdir !=null) pc.writeInMultipleFormats(new File(outdir, name+zoom_in));
		BufferedImage bim = pc.getImage();
		ImageUtils.showImage("", bim, false);
		// The image is taken before destroy, so the returned and shown image outlives the plot
		// object.
		pc.destroy();
	}
	
	/**
	 * For each subset, plots every replicate pair from getPairs over the first- and
	 * second-condition intensities, on log–log axes. Only subsets named "t1" and "t2" get a colour
	 * (red and blue); axis labels come from splitting condpair. The caller owns pc, which is not
	 * destroyed here.
	 */
	public static BufferedImage get_intpoints(PlotCreator pc, String title, HashMap<String, Vector<Measurement>> subset2peps, String condpair) {
		

		pc.setTitle(title);

		HashMap<String, Color> subset2cols = ObjectGetter.buildMap(ObjectGetter.toVector(
				Pair.create("t1", Color.RED), Pair.create("t2", Color.BLUE)),
				p->p.getFirst(), p->p.getSecond());
		for(String subset:subset2peps.keySet()) {

			Vector<UPair<Double>> reppairs = new Vector<UPair<Double>>();
			ObjectGetter.apply(subset2peps.get(subset), pep->
				reppairs.addAll(ObjectGetter.getPairs(pep.getData().getFirst(), pep.getData().getSecond())));
			pc.points(subset, reppairs, p->p.getFirst(), p->p.getSecond()).setColor(subset2cols.get(subset));
		}
		pc.abline(null, null, null, 0.0, 1.0);
		UPair<String> condpair_split = HelpFuns_MS_EmpiReS.get_pairs_from_name(condpair);
		pc.setLabels(condpair_split.getFirst(), condpair_split.getSecond(), null);
		pc.setLog(true, true);
		return(pc.getImage());
	}
	
	/**
	 * One box per peptide, built from the 5/25/50/75/95% quantiles of its fold changes, coloured
	 * by subset through subset2col. Within a subset, peptides are ordered by the start of their
	 * gene location, so meas2geneloc needs an entry for every peptide.
	 */
	public static BufferedImage get_peptide_boxplot(HashMap<String, Vector<Measurement>> subset2peps,
			HashMap<String, HashSet<String>> pep2patients,
			HashMap<Measurement, UPair<Integer>> meas2geneloc,
			String title, PlotCreator pc, HashMap<Measurement, Vector<Double>> pep2samerep_fcs, File outdir) {
		pc.writeInMultipleFormats(new File(outdir, title));
		PlotCreator.BoxPlotBuilder bpb2 = pc.buildBoxPlot();
		pc.setTitle(title);
		pc.setLabels("", "log2(FC)", null);
		for(String subset:subset2peps.keySet()) {
			Vector<Measurement> peps = subset2peps.get(subset);
			peps = ObjectGetter.sort(peps, m->meas2geneloc.get(m).getFirst());
			for(Measurement pep:peps) {
				// Uses the precomputed same-replicate fold changes when the map is given,
				// otherwise the peptide's own; peptides with no fold changes get no box.
				Vector<Double> fcs = pep2samerep_fcs!=null? ObjectGetter.toVector(pep2samerep_fcs.get(pep)): pep.getFCs( false);
				if(fcs.size()==0) continue;
				Vector<Double> quantiles_filt = NumUtils.getQuantiles(fcs, 
						ObjectGetter.buildVector(0.05,0.25,0.5,0.75,0.95),
						false);
				// Box label is "start-\nend"; with pep2patients it is prefixed by the patient
				// count, e.g. "(3)_120-\n150", looked up by peptide id.
				String geneloc = String.format("%d-\n%d", meas2geneloc.get(pep).getFirst(), meas2geneloc.get(pep).getSecond());
				String name = pep2patients!=null? String.format("(%d)_%s", pep2patients.get(pep.getId()).size(), geneloc): geneloc;
				bpb2.addBox(
						name, 
						quantiles_filt, 
						subset2col.get(subset));
			}
		}
		return(bpb2.plot());
	}

	/**
	 * Transposes per-peptide vectors: element i goes to conditions.get(i). For example, peptide A
	 * with [1.0, 2.0] and conditions [c1, c2] gives c1→A→1.0 and c2→A→2.0. Each vector must be at
	 * least as long as conditions.
	 */
	public static HashMap<String, HashMap<String, Vector<Double>>> get_cond2pep2vals(
			HashMap<String, Vector<Double>> tmtset_merged, Vector<String> conditions) {
		HashMap<String, HashMap<String, Vector<Double>>> res = new HashMap<String, HashMap<String, Vector<Double>>>();
		for(String pep:tmtset_merged.keySet()) {
			for(int i=0;i<conditions.size();i++) {
				MapBuilder.updateMMV(res, conditions.get(i), pep, tmtset_merged.get(pep).get(i));
			}
		}
		return(res);
	}
	/**
	 * Counts replicate indices where both measurements are usable, separately per condition, up to
	 * the smaller replicate count. For example, first-condition values m1 [5,0,3] and m2 [2,4,NaN]
	 * give n=1: index 1 fails on 0 and index 2 on NaN.
	 */
	public static UPair<Integer> get_n_m(Measurement m1, Measurement m2) {
		
		double n_samples = NumUtils.min(m1.getNumRep(true), m2.getNumRep(true));
		double m_samples = NumUtils.min(m1.getNumRep(false), m2.getNumRep(false));
		int n_fin=0;
		int m_fin=0;
		for(int i=0;i<n_samples;i++) {
			if(isOK(m1.getData().getFirst().get(i)) && isOK(m2.getData().getFirst().get(i))) n_fin++;
		}
		for(int i=0;i<m_samples;i++) {
			if(isOK(m1.getData().getSecond().get(i)) && isOK(m2.getData().getSecond().get(i))) m_fin++;
		}
		return(UPair.createU(n_fin, m_fin));
		
	}
	public static void init_fc_and_sort(HashMap<String, EmpiRe> condpair2empire) {
		init_fc_and_sort(condpair2empire, null);
	}
	/**
	 * Replaces each protein's peptide vector with the filtered, median-sorted one. Iterating over
	 * a copied key vector lets the map be modified without a ConcurrentModificationException.
	 */
	public static void init_fc_and_sort(HashMap<String, EmpiRe> condpair2empire, Double repccons_filt) {
		for(String condp:condpair2empire.keySet()) {
			Vector<Measurement> prots = ObjectGetter.toVector(condpair2empire.get(condp).data.keySet());
			for(Measurement prot:prots) {
				Vector<Measurement> sorted_mv = init_fc_and_sort(condpair2empire.get(condp).data.get(prot), repccons_filt);
				condpair2empire.get(condp).data.remove(prot);
				condpair2empire.get(condp).data.put(prot, sorted_mv);
			}
		}
	}
	/**
	 * With a filter, drops measurements whose fold-change spread exceeds it; fcs [0.5,1.5,2.0]
	 * with filter 1.0 has spread 1.5 and is dropped. Kept ones get fc set to their median and are
	 * sorted by it, so fc must be set before the sort.
	 */
	public static Vector<Measurement> init_fc_and_sort(Vector<Measurement> mv, Double repcons_filt) {
		Vector<Measurement> res = new Vector<Measurement>();
		for(Measurement meas:mv) {
			Vector<Double> fcs = meas.getFCs(false);
			if(repcons_filt != null && Math.abs(NumUtils.max(fcs) - NumUtils.min(fcs))>repcons_filt) continue;
			meas.fc = NumUtils.median(fcs,f->f);
			res.add(meas);
		}
		return(ObjectGetter.sort(res, m->m.fc));
	}
	/**
	 * Per-peptide result of get_samerep_infos: log2 fold changes from replicate combinations in
	 * which the partner peptide was also usable, and the replicate indices involved. repcomb_ids
	 * records combinations already used.
	 */
	public static class SameRepInfo{
		
		Vector<Double> samerep_pepfcs = new Vector<Double>();
		HashSet<Integer> samerep_patients = new HashSet<Integer>();
		private HashSet<UPair<Integer>> repcomb_ids = new HashSet<UPair<Integer>>();
		
	}
	/**
	 * Pairs every first-vector peptide with every second-vector one. A pair is used only if
	 * get_n_m finds at least 2 shared usable replicates in each condition. For each usable
	 * first-condition index j and second-condition index k, each peptide gets
	 * log2(second[k]/first[j]); m1 values 4 at j and 16 at k give l1=2.
	 */
	public static HashMap<Measurement, SameRepInfo> get_samerep_infos(
			UPair<Vector<Measurement>> pepmeas_t1t2, Boolean obtain_fcs){

		HashMap<Measurement, SameRepInfo> res = new HashMap<Measurement, SameRepInfo>();
		
		Vector<Measurement> peps1 = pepmeas_t1t2.getFirst();
		Vector<Measurement> peps2 = pepmeas_t1t2.getSecond();
		HashMap<Measurement, Integer> pep2usablefcs = new HashMap<Measurement, Integer>();
		HashMap<Measurement, HashSet<Integer>> pep2patients = new HashMap<Measurement, HashSet<Integer>>();
		
		for(Measurement m1:peps1) {
			for(Measurement m2:peps2) {
				
				UPair<Integer> n_m = HelpFuns_MS_EmpiReS.get_n_m(m1, m2);
				int nrep1 = n_m.getFirst();
				int nrep2 = n_m.getSecond();
				if(nrep1 <2 || nrep2 <2) continue;
				for(int j=0;j<m1.getNumRep(true);j++) {
					double m1v1 = m1.getData().getFirst().get(j);
					double m2v1 = m2.getData().getFirst().get(j);
					if(! HelpFuns_MS_EmpiReS.isOK(m1v1) || ! HelpFuns_MS_EmpiReS.isOK(m2v1)) continue;
					for(int k=0;k<m2.getNumRep(false);k++) {
						double m1v2 = m1.getData().getSecond().get(k);
						double m2v2 = m2.getData().getSecond().get(k);
						if(! HelpFuns_MS_EmpiReS.isOK(m1v2) || ! HelpFuns_MS_EmpiReS.isOK(m2v2)) continue;
						double l1 = NumUtils.logN(
								m1.getData().getSecond().get(k) / m1.getData().getFirst().get(j), 2);
						double l2 = NumUtils.logN(
								m2.getData().getSecond().get(k) / m2.getData().getFirst().get(j), 2);

						// Entries are created only when a usable combination exists, so peptides
						// that never qualify are absent from the result.
						if(!res.containsKey(m1)) res.put(m1, new HelpFuns_MS_EmpiReS.SameRepInfo());
						if(!res.containsKey(m2)) res.put(m2, new HelpFuns_MS_EmpiReS.SameRepInfo());
						
						// With obtain_fcs false only the index sets are filled, which is all
						// filter_samerep_fcpeps needs.
						if(obtain_fcs) {
							// each replicate combination contributes only one fold change per peptide
							UPair<Integer> id = UPair.createU(k, j);
							SameRepInfo sri1 = res.get(m1);
							SameRepInfo sri2 = res.get(m2);
							if(!sri1.repcomb_ids.contains(id)) {
								res.get(m1).samerep_pepfcs.add(l1);
								sri1.repcomb_ids.add(id);
							}
							if(!sri2.repcomb_ids.contains(id)) {
								res.get(m2).samerep_pepfcs.add(l2);
								sri2.repcomb_ids.add(id);
							}
						}
						// j and k go into the same set, so first- and second-condition indices
						// share one number space; j=0 and k=2 add {0,2}.
						res.get(m1).samerep_patients.add(j);
						res.get(m1).samerep_patients.add(k);
						res.get(m2).samerep_patients.add(j);
						res.get(m2).samerep_patients.add(k);
					}
				}
			}
		}
		
		return(res);
	}
	
	/**
	 * When t3 is set, the remaining equivalence-class peptides are added with their full
	 * fold-change vectors, overwriting any entry computed above.
	 */
	public static HashMap<Measurement, SameRepInfo> get_samerep_infos(
			 TPairSubsetInfo tpi, Boolean obtain_fcs){

		HashMap<Measurement, SameRepInfo> res = get_samerep_infos(tpi.pepmeas_t1t2, obtain_fcs);
		if(tpi.t3!=null) {
			for(Measurement meas:tpi.remaining_eqclass_peps) {
				SameRepInfo sri = new SameRepInfo();
				sri.samerep_pepfcs = meas.getFCs(false);
				res.put(meas, sri);
			}
		}
		return(res);
	}
	/**
	 * Keeps only peptides whose index set has more than one element. Peptides absent from the
	 * infos count as 0 and are dropped. The caller's vectors are modified in place through clear
	 * and addAll.
	 */
	public static void filter_samerep_fcpeps(Vector<Measurement> m1, Vector<Measurement> m2) {
		HashMap<Measurement, Integer> pep2usablefcs = ObjectGetter.buildMap(
				HelpFuns_MS_EmpiReS.get_samerep_infos(
						UPair.createU(m1, m2),
						false).entrySet(),
				en->en.getKey(), en->en.getValue().samerep_patients.size());
		Vector<Measurement> m1filt = ObjectGetter.filter(m1, m->pep2usablefcs.getOrDefault(m, 0)>1);
		Vector<Measurement> m2filt = ObjectGetter.filter(m2, m->pep2usablefcs.getOrDefault(m, 0)>1);
		m1.clear();
		m1.addAll(m1filt);
		m2.clear();
		m2.addAll(m2filt);
	}
	/**
	 * Deduplicates by sequence before the region-containment check.
	 */
	public static int get_distinct_peptides(Vector<Measurement> peps, GenomicPeptidOme gpo) {
		return(get_distinct_peptides(ObjectGetter.mapToSet(peps, m->HelpFuns_MS_EmpiReS.get_sequence(m)),
				gpo));
	}
	/**
	 * Without annotation the raw sequence count is returned. Otherwise each pair is compared by
	 * the first region of each peptide, and any peptide whose region is contained in another's is
	 * removed. Every peptide needs an entry in pep2regs, and the cost grows quadratically with the
	 * count.
	 */
	public static int get_distinct_peptides(HashSet<String> peps, GenomicPeptidOme gpo) {
		
		if(gpo==null) {
			System.out.printf("no annotation for pepol check!\n");
			return(peps.size());
		}
		Vector<String> pepv = ObjectGetter.toVector(peps);
		HashSet<String> res = ObjectGetter.mapToSet(peps, p->p);
		// peptides whose genomic region is contained in another peptide's region are not counted
		for(int i=0;i<pepv.size();i++) {
			for(int j=i+1;j<pepv.size();j++) {
				RegionVector rv1 = gpo.pep2regs.get(pepv.get(i)).iterator().next().getRegionVector(true);
				RegionVector rv2 = gpo.pep2regs.get(pepv.get(j)).iterator().next().getRegionVector(true);
				if(rv1.containsRV(rv2)) res.remove(pepv.get(j));
				if(rv2.containsRV(rv1)) res.remove(pepv.get(i));
			}
		}
		
		return(res.size());
	}

	/**
	 * Draws all entries, then the filtered ones in red, then those with splice peptides in green
	 * on top. The y value is -log10 of the "native" FDR floored at 1e-16, so FDR 0.01 gives 2 and
	 * FDR 0 gives 16 instead of infinity.
	 */
	public static BufferedImage volcano_plot(Vector<TPairSubsetInfo> tpivec, ObjectGetter.Filterer<TPairSubsetInfo> tpifilt,
			String title, File outdir) {
		PlotCreator pc = new PlotCreator();
		pc.scatter("",  tpivec, t->t.mean_fcfc, t->-NumUtils.logN(Math.max(1e-16, t.method2FDR.get("native")),10));
		pc.scatter("",  ObjectGetter.filter(tpivec, tpifilt), t->t.mean_fcfc, t->-NumUtils.logN(Math.max(1e-16, t.method2FDR.get("native")),10))
		.setColor(Color.RED);
		
		pc.scatter("",  ObjectGetter.filter(tpivec, t->t.splicpeps!=null), t->t.mean_fcfc, t->-NumUtils.logN(Math.max(1e-16, t.method2FDR.get("native")),10))
		.setColor(Color.GREEN);
		
		pc.setLog(true, false);
		pc.setLabels("FCFC", "-log10(FDR)", null);
		pc.setTitle(title);
		if(outdir!=null)  pc.writeInMultipleFormats(new File(outdir, title+"volcano"));
		
		BufferedImage bim = pc.getImage();
		pc.destroy();
		return(bim);
	}

	/**
	 * Jitters x uniformly within ±width of x_reference and keeps y; each call samples afresh, so
	 * positions differ between runs.
	 */
	public static Vector<UPair<Double>> get_xscattered_ydist(
			Vector<Double> yvals, double width, double x_reference){
		UniformRealDistribution ud = new UniformRealDistribution(-width,width);
		return(ObjectGetter.map(yvals, y->UPair.createU(x_reference+ud.sample(), y)));
	}
	/**
	 * Expects at least five quantiles in 5/25/50/75/95% order, as get_peptide_boxplot produces.
	 * Indices 0 and 4 become crosses at x_reference, and 1–3 become horizontal bars across ±width.
	 */
	public static void add_quantiles(Vector<Double> quantiles, double width, double x_reference, PlotCreator pc) {
		Vector<Double> x_coords = ObjectGetter.toVector(x_reference-width, x_reference+width);
		pc.points("", 
				ObjectGetter.toVector(x_reference, x_reference),
				ObjectGetter.toVector(quantiles.get(0), quantiles.get(4))).setParameter(Color.DARK_GRAY, Points.STYLE.CROSS, 0.8);
		pc.line("", x_coords, ObjectGetter.toVector(quantiles.get(2),quantiles.get(2))).setWidth(2).setColor(Color.DARK_GRAY);
		pc.line("", x_coords, ObjectGetter.toVector(quantiles.get(1),quantiles.get(1))).setWidth(2).setColor(Color.DARK_GRAY);
		pc.line("", x_coords, ObjectGetter.toVector(quantiles.get(3),quantiles.get(3))).setWidth(2).setColor(Color.DARK_GRAY);
	}

	/**
	 * Collects, per condition pair, the peptide sequences from both sides of every gene-level
	 * entry, plus their genes, then prints four counts. Every condition pair in sips must also
	 * exist in the other maps, or get returns null and size() throws.
	 */
	public static void count_genes_and_splicing(SearchIDsplicePeps sips,
			HashMap<String, EmpiRe> condpair2empire, Vector<TPairSubsetInfo> tpivec_genelevel) {
		HashMap<String, HashSet<String>> condpair2tpipeptides = new HashMap<String, HashSet<String>>();
		ObjectGetter.apply(tpivec_genelevel, t->
			ObjectGetter.apply(t.pepmeas_t1t2.getFirst(), pep->
				MapBuilder.update(condpair2tpipeptides, t.condpair, HelpFuns_MS_EmpiReS.get_sequence(pep))));
		ObjectGetter.apply(tpivec_genelevel, t->
			ObjectGetter.apply(t.pepmeas_t1t2.getSecond(), pep->
				MapBuilder.update(condpair2tpipeptides, t.condpair, HelpFuns_MS_EmpiReS.get_sequence(pep))));
		HashMap<String, HashSet<String>> condpair2tpigenes = ObjectGetter.buildMultiMap(tpivec_genelevel, t->t.condpair, t->t.gene);
		for(String condpair:sips.condpair2genes.keySet()) {
			System.out.printf("%d genes\n", sips.condpair2genes.get(condpair).size());
			System.out.printf("%d quantified genes\n", condpair2empire.get(condpair).data.size());
			System.out.printf("%d peptides for quantsplic testing after filtering & gene-level mapping\n", condpair2tpipeptides.get(condpair).size());
			System.out.printf("%d genes for quantsplic testing\n", condpair2tpigenes.get(condpair).size());
		}
		
	}

	

	/**
	 * Location spans from the start of the first region pair to the end of the last one, using the
	 * peptide's first region vector; every sequence needs an entry in pep2regs.
	 */
	public static HashMap<Measurement, UPair<Integer>> get_pep2genelocs(Vector<Measurement> measv, GenomicPeptidOme gpo){
		HashMap<Measurement, UPair<Integer>> res = new HashMap<Measurement, UPair<Integer>>();
		if(gpo!=null) {
			for(Measurement m:measv) {
				Vector<Pair<Integer, Integer>> genecoords_pep = gpo.pep2regs.get(
						get_sequence(m)).iterator().next().getRegionVector(false).getRegionPairs();
				UPair<Integer> generegion_pep = UPair.createU(genecoords_pep.get(0).getFirst(), 
						genecoords_pep.get(genecoords_pep.size()-1).getSecond());
				res.put(m, generegion_pep);
			}
		} else {
			// without annotation the index in measv serves as location
			ObjectGetter.applyIndex(measv.size(), i-> res.put(measv.get(i), UPair.createU(i,i)));
			
		}
		return(res);
	}

	/**
	 * For thresholds 0–3, counts peptides with at least that many positive values in both
	 * conditions, and proteins having at least 1, 2 or 4 such peptides. A peptide with 3 and 2
	 * positive values counts under 0, 1 and 2; threshold 0 holds for every peptide.
	 */
	public static void print_basic_stats(
			HashMap<String, HashMap<Measurement, Vector<Measurement>>> condpair2prot2diffexp) {
		for(String condpair:condpair2prot2diffexp.keySet()) {
			HashMap<Integer, Integer> numrep2numpeps = new HashMap<Integer, Integer>();
			HashMap<Integer, HashMap<Measurement, Vector<Measurement>>> numrep2prot2peps = 
					new HashMap<Integer, HashMap<Measurement, Vector<Measurement>>>();
			for(Measurement prot:condpair2prot2diffexp.get(condpair).keySet()) {
				for(Measurement pep:condpair2prot2diffexp.get(condpair).get(prot)) {
					
					for(int numrep:ObjectGetter.buildVector(0,1,2,3)){
						if(Math.min(
								ObjectGetter.filteredSize(pep.getData().getFirst(), v->v>0.0),
								ObjectGetter.filteredSize(pep.getData().getSecond(), v->v>0.0))>=numrep) {
							MapBuilder.update(numrep2numpeps, numrep);
							MapBuilder.updateMMV(numrep2prot2peps, numrep, prot, pep);
						}
					}
				}
			}
			for(Integer numrep:numrep2numpeps.keySet()) {
				System.out.printf("condpair %s\tnumrep %d\tnumpep %d\n", condpair, numrep, numrep2numpeps.get(numrep));
				System.out.printf("condpair %s\tnumrep %d\tnumprot 1pep %d\n", condpair, numrep, 
						ObjectGetter.filter(numrep2prot2peps.get(numrep).keySet(), 
								p->numrep2prot2peps.get(numrep).get(p).size()>0).size());
				System.out.printf("condpair %s\tnumrep %d\tnumprot 2pep %d\n", condpair, numrep, 
						ObjectGetter.filter(numrep2prot2peps.get(numrep).keySet(), 
								p->numrep2prot2peps.get(numrep).get(p).size()>1).size());
				System.out.printf("condpair %s\tnumrep %d\tnumprot 4pep %d\n", condpair, numrep, 
						ObjectGetter.filter(numrep2prot2peps.get(numrep).keySet(), 
								p->numrep2prot2peps.get(numrep).get(p).size()>3).size());
			}
		}
	}

	/**
	 * Replaces each matched measurement's data with 2^v of the feature's log values, mapping NaN
	 * to 0 so isOK later treats it as missing; log 3 becomes 8. Measurements are modified in
	 * place. The result follows the feature-info order, and an unmatched feature id yields null
	 * and throws on removeData.
	 */
	public static Vector<Measurement> fill_measurement_with_nlInts(
			Vector<Measurement> mv, boolean first_feature, DoubleDiffResult ddr) {

		Vector<Measurement> res = new Vector<Measurement>();
		HashMap<String, Measurement> id2measurement = ObjectGetter.buildMap(mv, m->m.getId(), m->m);
		Collection<FeatureInfo> fIs = first_feature? ddr.featureInfos1: ddr.featureInfos2;
		System.out.printf("");
		for(FeatureInfo fI:fIs) {
			Vector<Double> intensities1 = 
					ObjectGetter.map(fI.getCond1LogVals(), v->v.isNaN()? 0: Math.pow(2,v));
			Vector<Double> intensities2 = 
					ObjectGetter.map(fI.getCond2LogVals(), v->v.isNaN()? 0: Math.pow(2,v));

			Measurement m = id2measurement.get(fI.feature);
			m.removeData();
			m.addData(intensities1, true);
			m.addData(intensities2, false);
			res.add(m);
		}
		return(res);
	}

	/**
	 * Writes one row per condition pair with its number of tested entries and how many pass the
	 * first filter; any further filters are not used here.
	 */
	public static void print_numsigs_ecoli(Vector<TPairSubsetInfo> tpivec, Vector<ObjectGetter.Filterer<TPairSubsetInfo>> tpifilts, File outdir) {
		PrintWriter pw = FileUtils.getWriter(new File(outdir, "sig_tpis.tsv"));
		HashMap<String, Vector<TPairSubsetInfo>> condpair2tpivec = ObjectGetter.buildMultiMapV(tpivec, t->t.condpair, t->t);
		pw.printf("cond\tnumtest\tnumsig\n");
		for(String condpair:condpair2tpivec.keySet()) {
			Vector<TPairSubsetInfo> tpivec_local = condpair2tpivec.get(condpair);
			int numtest = tpivec_local.size();
			int numsig = ObjectGetter.filter(tpivec_local, tpifilts.get(0)).size();
			pw.printf("%s\t%d\t%d\n", condpair, numtest, numsig);
		}
		pw.close();
	}
	
}
