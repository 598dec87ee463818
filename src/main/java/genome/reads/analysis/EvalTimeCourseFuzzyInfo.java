/*
 * Reads per-gene fold changes and fuzzy change-region probabilities for pairs of conditions. It
 * groups genes by the pattern of regions they fall into across each system's time course, then
 * writes HTML pages with line plots, volcano plots, bar plots and heatmaps. The read methods fill
 * shared maps keyed by condition pairs, and main calls them in a fixed order because
 * readTcNameMapping needs tcnames and readFuzzyRegions needs timecourses. Each eval method clears
 * and rebuilds condcats, comb2count and comb2genes for one choice of reference condition, so it
 * must run right before the page writer that reads that state. The first time course read serves
 * as the reference system throughout.
 */
package genome.reads.analysis;

import genome.reads.readcount.foldchange.FCRegionProbCalculator;
import genome.reads.readcount.foldchange.FCRegionProbCalculator.FuzzyElement;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import lmu.utils.ColorManager;
import lmu.utils.EnumGetter;
import lmu.utils.FileUtils;
import lmu.utils.FileUtils.HeaderedReader;
import lmu.utils.ImageUtils;
import lmu.utils.IncrementableVector;
import lmu.utils.IteratorUtils;
import lmu.utils.LogConfig;
import lmu.utils.Logger;
import lmu.utils.MapBuilder;
import lmu.utils.NumUtils;
import lmu.utils.ObjectGetter;
import lmu.utils.ObjectGetter.MapGetter;
import lmu.utils.OptionParser;
import lmu.utils.Pair;
import lmu.utils.Rsession;
import lmu.utils.SetInfo;
import lmu.utils.SimpleOptionParser;
import lmu.utils.StringUtils;
import lmu.utils.Tuple;
import lmu.utils.UPair;
import lmu.utils.VectorUtils;
import lmu.utils.plotting.PlotCreator;

import static lmu.utils.FileUtils.getHeaderedReader;
import static lmu.utils.FileUtils.getHrIterator;
import static lmu.utils.FileUtils.getWriter;
import static lmu.utils.FileUtils.readMap;
import static lmu.utils.ImageUtils.saveImage;
import static lmu.utils.ObjectGetter.apply;
import static lmu.utils.ObjectGetter.buildMap;
import static lmu.utils.ObjectGetter.filter;
import static lmu.utils.ObjectGetter.filteredSize;
import static lmu.utils.ObjectGetter.first;
import static lmu.utils.ObjectGetter.getPairs;
import static lmu.utils.ObjectGetter.map;
import static lmu.utils.ObjectGetter.mapIndex;
import static lmu.utils.ObjectGetter.reverseMapMulti;
import static lmu.utils.ObjectGetter.toVector;
import static lmu.utils.plotting.PlotCreator.getHeatMapBuilder;

public class EvalTimeCourseFuzzyInfo{
	Logger log = LogConfig.getLogger();
	/**
	 * Fuzzy region definitions; a FuzzyGeneInfo state is an index into this vector, and
	 * toFuzzyTCKey turns that index into the region name.
	 */
	Vector<FuzzyElement> ftable;
	/**
	 * One probability per region, each 1/N for N regions; with 4 regions every entry is 0.25.
	 */
	Vector<Double> UNDEFINED_PROBS;

	/**
	 * Time course names in file order; index 0 is the reference system used by every eval and
	 * page.
	 */
	Vector<String> tcnames = null;
	Vector<UPair<String>> tcdiffs = null;
	/**
	 * Time course name to its condition names in file order; the second underscore-separated field
	 * of a condition name is used as its time point label.
	 */
	HashMap<String, Vector<String>> timecourses = null;
	/**
	 * Time course name to the display name used in headings, plot labels and the keys of diff2reg.
	 */
	HashMap<String, String> tcnamemapping = null;
	/**
	 * Filled on first use by getGeneSetFCHeatMap from the first time course.
	 */
	Vector<String> timepointlabels = null;
	/**
	 * Unlike readTcNameMapping, this always reads the given file and has no identity fallback.
	 */
	public void readTimeCourseMapping(File tcmapping){
		tcnamemapping = FileUtils.readMap(tcmapping, "\t", 0, 1);
	}
	public Vector<String> getTimeCourseNames(){
		return tcnames;
	}
	
	/**
	 * A region only becomes a gene's state when its probability is more than this factor times the
	 * runner-up's.
	 */
	double MIN_PROB_DIFF2SECOND = 2.0;
	
	/**
	 * Region probabilities of one gene for one condition pair; state holds the chosen region
	 * index, or -1 when no region is clear enough.
	 */
	class FuzzyGeneInfo{
		String id;
		double[] values;
		int state = -1;
		/**
		 * Entry for a condition compared with itself: all probability goes to the middle index,
		 * (int)(5*0.5)=2 for 5 regions and (int)(4*0.5)=2 for 4.
		 */
		public FuzzyGeneInfo(String id, int nregs){
			this.id = id;
			this.values = new double[nregs];
			int middle_idx = (int) (nregs * 0.5);
			values[middle_idx] = 1.0;
			state = middle_idx;
		}
		//assume simpel(tsv) fuzzyness
		public FuzzyGeneInfo(HeaderedReader hr, int nregs){
			this.id = hr.getString("geneid");
			this.values = new double[nregs];
			// Region columns are read under the short names 0..nregs-1, which readFuzzyRegions
			// registers as aliases of the fuzzyregion_i columns.
			ObjectGetter.applyIndex(nregs, i -> {
				values[i] = hr.getDbl(""+i);
			});
			// NaN probabilities are dropped; if none remain, state stays -1, and a single
			// remaining region becomes the state without the ratio test.
			Vector<Pair<Integer, Double>> v = filter(mapIndex(nregs, i -> Pair.create(i, values[i])), p -> !Double.isNaN(p.getSecond()));
			if (v.size() == 0) return;
			if (v.size() == 1){
				this.state = v.get(0).getFirst();
				return;
			}
			v = NumUtils.sort(v, p -> p.getSecond(), true);
			// Ratio test on the first two entries after sorting: with 0.6 and 0.25, 0.25*2=0.5 <
			// 0.6 so the first entry's index becomes the state; with 0.5 and 0.3, 0.6 >= 0.5 and
			// state stays -1.
			if (v.get(1).getSecond() * MIN_PROB_DIFF2SECOND >= v.get(0).getSecond()){
				return;
			}
			this.state = v.get(0).getFirst();
		}
		public String toString(){
			return String.format("%s : %s\n", id, map(values, v -> String.format("%2.2f", v)));
		}
	}
	/**
	 * Each tab-separated line holds a time course name followed by its condition names; a null
	 * file leaves every time course field null.
	 */
	public void readTimeCourses(File f){
		if (f == null) return;
		Vector<Pair<String, Vector<String>>> tcs = map(FileUtils.getFieldSets(f ,"\t"), fields -> Pair.create(fields[0], StringUtils.slice(fields, 1)));
		tcnames = map(tcs, p -> p.getFirst());
		timecourses = ObjectGetter.buildMap(tcs, p -> p.getFirst(), p -> p.getSecond());
		tcdiffs = ObjectGetter.getPairs(tcnames, true);
	}
	/**
	 * Category key of region names, one per comparison in the given order, with <undef> for a null
	 * info or a negative state.
	 */
	Tuple toFuzzyTCKey(Vector<FuzzyGeneInfo> v){
		return Tuple.tupleFromCollection(map(v, f -> f != null && f.state >= 0? ftable.get(f.state).name: "<undef>"));
	}
	/**
	 * Union of gene ids over all fuzzy files; getFuzzy and getFC use it to build self-comparison
	 * entries.
	 */
	HashSet<String> genes = new HashSet<>();
	/**
	 * Keyed by the (case, control) pair taken from the file name; a comparison without a file has
	 * no entry, so later lookups return null.
	 */
	HashMap<UPair<String>, HashMap<String, FuzzyGeneInfo>> condpair2fuzzy = new HashMap<>();
	HashMap<UPair<String>, HashMap<String, BaseRInfoWithQ>> condpair2basefc = new HashMap<>();
	/**
	 * The fdr column is stored in the pval field, so every later significance cut works on FDR
	 * values.
	 */
	public void readSimpleFC(UPair<String> cp, File f){
		condpair2basefc.put(cp, ObjectGetter.buildMap(getHrIterator(f, FileUtils.getHeaderedReader("\t").add("id", "fc", "fdr")), 
				hr -> hr.getString("id"), hr -> {
					BaseRInfoWithQ bi = new BaseRInfoWithQ();
					bi.id = hr.getString("id");
					bi.fc = hr.getDbl("fc");
					bi.pval = hr.getDbl("fdr");
					return bi;
		}));
	}
	/**
	 * Needs readTimeCourses first, since the replicate list comes from timecourses. Each unordered
	 * pair of conditions across all systems is tried in both orientations, so for conditions a and
	 * b both a.b.* and b.a.* are looked for in fcdir.
	 */
	public void readFuzzyRegions(File fuzzytable, File fcdir){
		log.info("reads fuzzy tables: %s", fuzzytable);
		this.ftable = FCRegionProbCalculator.readFuzzyTable(fuzzytable);
		double uniform = 1.0/ftable.size();
		this.UNDEFINED_PROBS = ObjectGetter.mapIndex(ftable.size(), idx -> uniform);
		int N = ftable.size();
		Vector<String> replicates = new Vector<>();
		ObjectGetter.apply(timecourses.values(), v -> replicates.addAll(v));
		for (UPair<String> s: getPairs(replicates, false)){
			UPair<String> rs = UPair.swapU(s);
			for (int i = 0; i < 2; i++){
				UPair<String> condpair = i == 0? s: rs;
				File fctsv = new File(fcdir, String.format("%s.%s.fcinfos", condpair.getFirst(), condpair.getSecond()));
				if (fctsv.exists()){
					log.info("read: %s", fctsv);
					readSimpleFC(condpair, fctsv);
				}
				File fuzzyf = new File(fcdir, String.format("%s.%s.fuzzytsv", condpair.getFirst(), condpair.getSecond()));
				if (fuzzyf.exists()){
					HeaderedReader hr = getHeaderedReader("\t").add("geneid");
					// Maps each fuzzyregion_i column to the alias i that the HeaderedReader
					// constructor of FuzzyGeneInfo looks up.
					ObjectGetter.applyIndex(N, idx -> hr.add("fuzzyregion_"+idx, ""+idx));
					log.info("%s read: %s\n", condpair, fuzzyf);
					// Genes are keyed by id within this comparison, while genes collects the union
					// over all comparisons.
					HashMap<String, FuzzyGeneInfo> fgmap = ObjectGetter.buildReverseMap(map(getHrIterator(fuzzyf, hr), r -> new FuzzyGeneInfo(r, N)), 
							t -> t.id);
					genes.addAll(fgmap.keySet());
					condpair2fuzzy.put(condpair, fgmap);
				}
			}
		}
	}
	
	/**
	 * Needs tcnames; when no file is given or it does not exist, each time course name maps to
	 * itself.
	 */
	void readTcNameMapping(File f){
		if (f == null || !f.exists()){
			 tcnamemapping = ObjectGetter.buildMap(tcnames, n -> n);
			 return;
		}
		tcnamemapping = FileUtils.readMap(f, "\t", 0, 1);
	}
	/**
	 * Genes of one system grouped by their category key across that system's comparisons, with
	 * counts for the page tables.
	 */
	class CondCats{
		String name;
		int num_testable = 0;
		int num_defined = 0;
		Vector<Pair<Tuple, Integer>> cats;
		Vector<Pair<Tuple, Integer>> f_cats;
		HashMap<String, Tuple> g2cat;
		HashMap<Tuple, HashSet<String>> cat2genes;
		Vector<String> statenames;
		Vector<UPair<String>> statecondpairs;
		/**
		 * ntests counts genes present in every comparison, while the callers put only genes with a
		 * defined state in each comparison into g2cat, so num_defined/num_testable is the
		 * categorized share.
		 */
		public CondCats(int ntests, String name, HashMap<String, Tuple> g2cat, Vector<String> statenames, Vector<UPair<String>> statecondpairs){
			this.name = name;
			this.num_testable = ntests;
			this.g2cat = g2cat;
			log.info("%s g2cat tuples: %s\n", name, ObjectGetter.toSet(g2cat.values()));
			this.cat2genes = reverseMapMulti(g2cat);
			this.num_defined = g2cat.size();
			// Categories paired with their gene counts and sorted by count; f_cats below is what
			// the pages and combinations use.
			this.cats = NumUtils.sort(map(this.cat2genes.entrySet(), e -> Pair.create(e.getKey(), e.getValue().size())), p -> p.getSecond(), true);
			//some categories have too few genes we ignore them
			f_cats = ObjectGetter.filter(cats, p -> p.getSecond() > 1);
			// Without explicit labels the x axis uses the time field of each reference condition,
			// e.g. wt_t2 becomes t2.
			this.statenames = statenames != null? statenames: map(timecourses.get(tcnames.get(0)), c -> c.split("_")[1]);
			Vector<String> refconds = timecourses.get(tcnames.get(0));
			Vector<String> conds = timecourses.get(name);
			// The default pairs position idx of this system with position idx of the reference
			// system, so this system needs at least as many conditions as the reference.
			this.statecondpairs = statecondpairs != null? statecondpairs: mapIndex(refconds.size(), idx -> UPair.createU(conds.get(idx), refconds.get(idx)));
		}
		/**
		 * Returns one fold-change vector per gene of the category, one entry per state pair; a
		 * pair of two equal conditions gives 0.0, and every other pair needs a condpair2basefc map
		 * that contains the gene.
		 */
		public Vector<Pair<String, Vector<Double>>> getGeneValues(Tuple t){
			HashSet<String> genes = this.cat2genes.get(t);
			System.out.printf("statecondpairs: %s : check: %s\n", statecondpairs, map(statecondpairs, statePair -> condpair2basefc.get(statePair) != null));
			System.out.flush();
			return map(genes, gene -> Pair.create(gene, 
					map(statecondpairs, cond -> cond.getFirst().equals(cond.getSecond())? 0.0: condpair2basefc.get(cond).get(gene).fc)));
		}
		public String toString(){
			return String.format("%s categorized %d/%d got %d (%d > 1) categories %s\n", name, num_defined, num_testable, cats.size(), f_cats.size(), cats);
		}
	}
	/**
	 * Rebuilt by evalFirstT and evalVersusDef; writeTimePattern plots whatever the last eval left
	 * here.
	 */
	Vector<CondCats> condcats = new Vector<>();
	/**
	 * Keys are tuples of (system name, category key) pairs, one element per CondCats in condcats
	 * order; values are gene counts.
	 */
	HashMap<Tuple, Integer> comb2count = new HashMap<>();
	HashMap<Tuple, Set<String>> comb2genes = new HashMap<>();
	HashMap<String, String> id2symbol = new HashMap<>();
	/**
	 * Each eval runs right before the page that plots it, because every eval clears the shared
	 * category state. With a single time course only the page against each system's own first
	 * condition is written; tp.html links to every page written.
	 */
	void writeTimePattern(File od){
		PrintWriter pw = getWriter(new File(od, "tp.html"));
		if (timecourses.size() > 1){
			evalFirstT();
			String refsys = tcnamemapping.get(tcnames.get(0));
			pw.printf("<h2> ref. timepoint changes versus  %s </h2>\n", refsys);
			File of = writeTimePattern(od, "refsys0", " normalized versus first timepoint of "+refsys);
			pw.flush();
			pw.printf("<a href='%s'>link</a>\n", of.getName());
			pw.flush();
			evalVersusTimePointCorrespondent();
			pw.printf("<h2> referenced versus respective timepoint </h2>\n");
			of = writeTimePattern(od, "refresp", " normalized versus respective timepoint");
			pw.printf("<a href='%s'>link</a>\n", of.getName());
			pw.flush();
			evalVersusTimeRef0();
			pw.printf("<h2> referenced versus  %s:%s </h2>\n", tcnamemapping.get(tcnames.get(0)), timecourses.get(tcnames.get(0)).get(0));
			of = writeTimePattern(od, "ref0", String.format(" normalized versus %s:%s ", tcnamemapping.get(tcnames.get(0)), timecourses.get(tcnames.get(0)).get(0)));
			pw.printf("<a href='%s'>link</a>\n", of.getName());
			pw.flush();
		}
		evalVersusTime0();
		pw.printf("<h2> referenced versus  respective time 0 </h2>\n");
		File of = writeTimePattern(od, "tm0", " normalized versus respective 0 timepoint");
		pw.printf("<a href='%s'>link</a>\n", of.getName());
		pw.close();
	}
	/**
	 * Writes prefix.html with one table per CondCats, plotting its filtered categories in rows,
	 * followed by one plot per category combination in comb2count. img_idx and cii keep the png
	 * and sub-page names unique within the prefix.
	 */
	File writeTimePattern(File od, String prefix, String refinfo){
		File owf = new File(od, prefix+".html");
		PrintWriter pw = getWriter(owf);
		PlotCreator pc = new PlotCreator();
		PlotCreator pch = new PlotCreator();
		String refsystem =  tcnamemapping.get(tcnames.get(0));
		Vector<String> timenames = map(timecourses.get(tcnames.get(0)), c -> c.split("_")[1]);
		
		Iterator<Color> it = ColorManager.getColorIterator();
		// Three colors from the color iterator, one per plot position within a row.
		Vector<Color> colorv = mapIndex(3,  idx -> it.next());
		int img_idx = 0;
		int cii = 0;
		//first handle the individual sets
		for (CondCats cc: condcats){
			String system = tcnamemapping.get(cc.name);
			system = system != null ? system: cc.name;
			pw.printf("<h1>%s  (%s)</h1>\n", system, refsystem, refinfo);
			//group the categories into rows of colorv.size() plots
			Vector<Vector<Tuple>> pcats = VectorUtils.pack(map(cc.f_cats, p -> p.getFirst()), colorv.size());
			pw.printf("<table border=1><tr>");
			for (int i = 0; i < pcats.size(); i++){
				double maxfc = 0.0;
				double minfc = 0.0;
				Vector<String> infos = new Vector<String>();
				for (int j = 0; j < pcats.get(i).size(); j++){
					Color c = colorv.get(j);
					Tuple t = pcats.get(i).get(j);
					//find gene within cat
					String changeinfo = StringUtils.joinObjects(",", map(mapIndex(t.cardinality(), k -> t.getAsString(k)), tv -> tv.equals("nochange")? "o": tv));
					String cn = String.format("<%s>", changeinfo);
					Vector<Pair<String, Vector<Double>>> v = cc.getGeneValues(t);
					// X positions are the indices of the first gene's vector; all genes of a
					// category have one entry per state pair, so they share that length.
					Vector<Integer> R = IteratorUtils.rangev(v.get(0).getSecond());
					// Heatmap sub-pages are only made for categories of 2 to 399 genes.
					if (v.size() > 1 && v.size() < 400){
						File owvf = new File(od, prefix + "_ov_"+(++cii)+".html");
						PrintWriter pw2 = getWriter(owvf);
						pw2.printf("<h2> %s (%d genes) </h2>\n", cn, v.size());
						File imo = new File(od, String.format("%s_tcov_hm_%03d.png", prefix, img_idx++));
						saveImage(getSampleHeatmap(pch, map(v, vp -> vp.getFirst())), imo);
						pw2.printf("<img src='%s'/>", imo.getName());
						pw2.close();
						infos.add(String.format("<a href='%s'>heatmap: %s : %d genes</a>", owvf.getName(), changeinfo, v.size()));
					}
					// Limits start at 0.0, so the y range always includes zero, and the upper
					// limit set below is the largest fold change plus 2.0.
					maxfc = Math.max(maxfc, (double) NumUtils.max(map(v, vp -> NumUtils.max(vp.getSecond()))));
					minfc = Math.min(minfc, (double) NumUtils.min(map(v, vp -> NumUtils.min(vp.getSecond()))));
					// The first gene's line carries the legend label; apply then draws every
					// gene's line unlabeled in the same color.
					pc.line(cn+" ("+v.size()+")" , R, idx -> idx, idx -> v.get(0).getSecond().get(idx)).setColor(c);
					apply(v, p -> pc.line(null , R, idx -> idx, idx -> p.getSecond().get(idx)).setColor(c));
				}
				pc.setXTics(mapIndex(cc.statenames.size(), idx -> Pair.create(idx+0.0, cc.statenames.get(idx))));
				pc.setLabels("", "log2(FC)", "topleft");
				pc.setLimits(null, null, minfc, maxfc+2.0);
				File of = new File(od, String.format("%s_tcov_%03d.png", prefix, img_idx++));
				pc.writeImage(of);
				pw.printf("<td>%s<br><img src='%s'></td>", StringUtils.join("<br>", infos), of.getName());
				pw.flush();
			}
			pw.printf("</table>\n");
		}
		pw.printf("<h1> combined system patterns (%s for %s)</h2>\n", refsystem, refinfo);
		Iterator<Color> it2 = ColorManager.getColorIterator();
		Vector<Color> syscolor = mapIndex(tcnames.size(), idx -> it2.next());
		// Each key element is a Pair of system name and category tuple, and element i belongs to
		// condcats.get(i), since evalVersusDef built each key in condcats order.
		for (Pair<Integer, Tuple> p: Pair.convert_reverse_sorted(comb2count, false)){
			System.out.printf("next: %s\n", p);
			pw.printf("<li> num genes: %d<ul>", p.getFirst());
			for (int i = 0; i < p.getSecond().cardinality(); i++){
				String system = tcnamemapping.get(((Pair) p.getSecond().get(i)).getFirst());			
				pw.printf("<li>%s: %s</li>\n", system, p.getSecond().get(i));
			}
			pw.printf("</ul>");
			double maxfc = 0.0;
			double minfc = 0.0;
			Set<String> ids = comb2genes.get(p.getSecond());
			for (int i = 0; i < p.getSecond().cardinality(); i++){
				Color c = syscolor.get(i);
				String system = tcnamemapping.get(((Pair) p.getSecond().get(i)).getFirst());
				Tuple t = (Tuple) ((Pair) p.getSecond().get(i)).getSecond();
				String cn = String.format("<%s>", StringUtils.joinObjects(",", map(mapIndex(t.cardinality(), k -> t.getAsString(k)), tv -> tv.equals("nochange")? "o": tv)));
				//find gene within cat
				Vector<Pair<String, Vector<Double>>> v = condcats.get(i).getGeneValues(t);
				Vector<Integer> R = IteratorUtils.rangev(v.get(0).getSecond());
				maxfc = Math.max(maxfc, (double) NumUtils.max(map(v, vp -> NumUtils.max(vp.getSecond()))));
				minfc = Math.min(minfc, (double) NumUtils.min(map(v, vp -> NumUtils.min(vp.getSecond()))));
				pc.line(system+" : " +cn , R, idx -> idx, idx -> v.get(0).getSecond().get(idx)).setColor(c);
				apply(v, p2 -> pc.line(null , R, idx -> idx, idx -> p2.getSecond().get(idx)).setColor(c));
			}
			pc.setXTics(mapIndex(timenames.size(), i -> Pair.create(i+0.0, timenames.get(i))));
			pc.setLabels("", "log2(FC)", "topleft");
			// The title lists the symbols of up to five genes taken from the set in its iteration
			// order.
			pc.setTitle("%d genes (examples: %s)", p.getFirst(), VectorUtils.slice( map(comb2genes.get(p.getSecond()), id -> id2symbol.get(id)), 0, 5));
			pc.setLimits(null, null, minfc, maxfc+2.0);
			File of = new File(od, String.format("%s_tcov_%03d.png", prefix, img_idx++));
			pc.writeImage(of);
			pw.printf("<img src='%s'>", of.getName());
			// Combined heatmaps are only made for 2 to 299 genes.
			if (ids.size() > 1 && ids.size() < 300){  //generate an overview heatmap
				File owvf = new File(od, prefix + "_ov_"+(++cii)+".html");
				PrintWriter pw2 = getWriter(owvf);
				File imo = new File(od, String.format("%s_tcov_hm_%03d.png", prefix, img_idx++));
				saveImage(getSampleHeatmap(pch, ids), imo);
				pw2.printf("<img src='%s'/>", imo.getName());
				pw2.close();
				pw.printf("<a href='%s'>heatmap </a>", owvf.getName());
			}
			pw.printf("</li>");
			pw.flush();
			System.out.println("\t" +p);
		}
		pc.destroy();
		pch.destroy();
		pw.close();
		return owf;
	}
	/**
	 * -log10(pval) capped at 10: p=0.001 gives 3 and p=1e-15 gives 10.
	 */
	double getP(double pval){
		return Math.min(10.0, -NumUtils.logN(pval, 10.0));
	}
	/**
	 * Columns are every replicate of every condition, taken from the first id's entry in
	 * gene2info, so every id needs an entry with the same conditions. Each value is the log2 ratio
	 * to the gene's mean over all replicates, after flooring at 1e-5: replicates 2, 4 and 6 have
	 * mean 4 and give -1, 0 and about 0.58.
	 */
	BufferedImage getSampleHeatmap(PlotCreator pc, Collection<String> ids){
		final double MINFPKM = Math.pow(10.0, -5.0);
		PlotCreator.HeatMapBuilder<Double> hmb = getHeatMapBuilder(0.0);
		Vector<Integer> colcols = new Vector<>();
		String fgn = ObjectGetter.first(ids);
		GeneFPKMInfo fgi = gene2info.get(fgn);
		Vector<String> condv = toVector(fgi.cond2infos.keySet());
		for (int ci = 0; ci < condv.size(); ci++){
			final int idx = ci;
			// Column colors number the conditions from 1, with one entry per replicate so they
			// line up with the columns.
			colcols.addAll(map(fgi.cond2infos.get(condv.get(idx)), v -> 1+idx));
		}
		Vector<Vector<Pair<String, Double>>> sigvals = new Vector<>();
		for (String id: ids){
			GeneFPKMInfo gi = gene2info.get(id);
			HashMap<String, Vector<Double>> values = buildMap(condv, s -> gi.cond2infos.get(s));
			Vector<Double> all = new Vector<>();
			ObjectGetter.apply(values.values(),  n -> all.addAll(n));
			double mean = (double) NumUtils.mean(all);
			Vector<Pair<String, Double>> gv = new Vector<>();
			sigvals.add(gv);
			for (String cond: condv){
				Vector<Double> vals = ObjectGetter.map(values.get(cond), d -> NumUtils.logN(Math.max(d, MINFPKM)/mean, 2.0));
				ObjectGetter.mapIndex(vals.size(), ri -> gv.add(Pair.create(cond+".rep"+(ri+1), vals.get(ri))));
			}
		}
		Vector<Double> allvals = new Vector<>();
		ObjectGetter.apply(sigvals, v -> allvals.addAll(map(v, p -> p.getSecond())));
		Collections.sort(allvals);
		// Values are clipped to the 10th and 90th percentile of all cells: with 50 cells, sorted
		// positions 5 and 45 become the bounds.
		double mincut = allvals.get((int) (0.1*allvals.size()));
		double maxcut = allvals.get((int) (0.9*allvals.size()));
		for (int gi = 0; gi < sigvals.size(); gi++){
			// Rows are named g0, g1, ... in the iteration order of ids, not by gene id.
			String n = "g"+gi;
			ObjectGetter.apply(sigvals.get(gi), p -> hmb.addValue(n, p.getFirst(), Math.min(maxcut, Math.max(mincut, p.getSecond())), false));
		}
		hmb.setLabels(true, false);
		hmb.setColColors(colcols);
		return hmb.getImage();
	}
		
	/**
	 * Writes one section of index.html for one reference choice and fold-change cut. get_ref maps
	 * a condition to a (label, reference condition) pair. img_idx is a one-element array so the
	 * image counter carries across calls and file names stay unique.
	 */
	void writeOverview(File od, PrintWriter pw, PlotCreator pc, String refinfo, MapGetter<String, UPair<String>> get_ref, int img_idx[], double FC_CUT){
		Vector<String> timenames = map(timecourses.get(tcnames.get(0)), c -> c.split("_")[1]);
		pw.printf("<h1> %s </h1>\n", refinfo);
		pw.printf("<table border=1><tr><th>system</th>%s</tr>\n", StringUtils.joinObjects(" ", timenames, h -> "<th>"+h+"</th>"));
		HashMap<UPair<String>, UPair<Integer>> diff2reg = new HashMap<>();
		final double FDR_CUT = 0.05;
		final double MIN_FPKM = Math.pow(10, -5.0);
		// Time point labels come from the first time course, so position j in every system is
		// treated as the same time point.
		for (int i = 0; i < tcnames.size(); i++){
			String system = tcnamemapping.get(tcnames.get(i));
			Vector<String> conds = timecourses.get(tcnames.get(i));
			pw.printf("<th>%s</th>", system);
			for (int j = 0; j < conds.size(); j++){
				UPair<String> ref = get_ref.get(conds.get(j));
				String refsystem = ref.getFirst();
				String refname = ref.getSecond();
				if (conds.get(j).equals(refname)){
					pw.printf("<td>-</td>\n");
				}else{
					System.out.printf("check: %s vs %s : %s\n", conds.get(j), refname, condpair2basefc.get(UPair.createU(conds.get(j), refname)) != null);
					HashMap<String, BaseRInfoWithQ> m = condpair2basefc.get(UPair.createU(conds.get(j), refname));
					if (m == null){
						pw.printf("<td>-</td>\n");
					}else{
						// The counter is read before and after its increment: at 7 the volcano
						// plot is img_0007.png, while the sub-page is vulc00008.html and its
						// heatmap hm_img_0008.png.
						File of = new File(od, String.format("img_%04d.png", img_idx[0]++));
						File subhtml = new File(od, String.format("vulc%05d.html", img_idx[0]));
						PrintWriter vpw = getWriter(subhtml);
						//vulcanoplot and significant heatmaps
						Vector<BaseRInfoWithQ> sigs = filter(m.values(), bi -> bi.pval < FDR_CUT && Math.abs(bi.fc) >= FC_CUT);
						pc.scatter("all ( "+m.size()+")", m.values(), bi -> bi.fc, bi -> getP(bi.pval));
						pc.scatter("sig ( "+sigs.size()+")", sigs, bi -> bi.fc, bi -> getP(bi.pval));
						pc.setLabels("log2(FC)","-log10(pval)", "left");
						pc.setTitle("%s : %s vs %s %s", system, timenames.get(j), refsystem, timenames.get(0));
						pc.writeImage(of);
						int nup = filteredSize(sigs, bi -> bi.fc > 0.0);
						int ndn = filteredSize(sigs, bi -> bi.fc < 0.0);
						// Keyed by display name and time label and holding (down, up) counts for
						// the heatmaps and barplot below.
						diff2reg.put(UPair.createU(system, timenames.get(j)), UPair.createU(ndn, nup));
						pw.printf("<td><a href='%s'>+: %d -: %d</a></td>", subhtml.getName(), nup, ndn);
						//build heatmap
						vpw.printf("<h2>%s : %s vs %s %s, up: %d down: %d</h2>", system, timenames.get(j), refsystem, timenames.get(0), nup, ndn);
						vpw.printf("<img src='%s'><br>\n", of.getName());
						if (sigs.size() > 0){
							if (sigs.size() > 300){
								vpw.printf("<h2> heatmap restricted to the 300 most changing genes</h2>\n");
								// Over 300 significant genes, the heatmap keeps the first 300
								// after sorting by absolute fold change.
								sigs = VectorUtils.slice(NumUtils.sort(sigs, bi -> Math.abs(bi.fc), true), 0, 300);
							}
							BufferedImage bim = getSampleHeatmap( pc,  map(sigs, bi -> bi.id));
							of = new File(od, String.format("hm_img_%04d.png", img_idx[0]));
							saveImage(bim, of);
							vpw.printf("<img src='%s'><br>\n", of.getName());
						}
						vpw.close();
					}
				}
			}
			pw.printf("</tr>\n");
		}
		pw.printf("</table>\n");
		pw.flush();
		UPair<Integer> DEF = UPair.createU(0, 0);
		// Two heatmaps, one per member of each count pair; comparisons without an entry in
		// diff2reg count as 0 through DEF.
		if (timecourses.size() > 1){
			pw.printf("<h2> heatmap of significant regulation pval<= %2.2f abs(log2(FC)) >= %2.2f</h2>\n", FDR_CUT, FC_CUT);
			pw.printf("<table border=1><tr><th>dn-regulation</th><th>up-regulation</th></tr>\n");
			pw.printf("<tr>");
			for (int k = 0; k < 2; k++){
				PlotCreator.HeatMapBuilder<Integer> hmp = getHeatMapBuilder(0);
				hmp.setSize(800, 800);
				for (int i = 0; i < tcnames.size(); i++){
					String system = tcnamemapping.get(tcnames.get(i));
					for (int j = 0; j < timenames.size(); j++){
						hmp.addValue(system, timenames.get(j), diff2reg.getOrDefault(UPair.createU(system, timenames.get(j)), DEF).get(k == 0), false);
					}
				}
				hmp.setRownames(map(tcnames, n -> tcnamemapping.get(n)));
				hmp.setColnames(timenames);
				hmp.setCluster(false);
				File of = new File(od, String.format("img_%04d.png", img_idx[0]++));		
				saveImage(hmp.getImage(), of);
				pw.printf("<td><img src='%s'/></td>", of.getName());
			}
			pw.printf("</tr></table>\n");
		}
		{
			// Barplot grouped by time point, with a down bar and an up bar per system; the y limit
			// is 1.5 times the largest count.
			PlotCreator.BarPlotBuilder<Integer> bpb = pc.barplot("", 0);
			int maxval = 0;
			for (int j = 0; j < timenames.size(); j++){
				for (int i = 0; i < tcnames.size(); i++){
					String system = tcnamemapping.get(tcnames.get(i));
					UPair<Integer> up = diff2reg.getOrDefault(UPair.createU(system, timenames.get(j)), DEF);
					maxval = Math.max(maxval, Math.max(up.getFirst(), up.getSecond()));
					bpb.add(timenames.get(j), system + " -", up.getFirst());
					bpb.add(timenames.get(j), system + " +", up.getSecond());
				}
			}
			pc.setLimits(null,null, 0.0, 1.5*maxval);
			bpb.compile("topleft");
			File of = new File(od, String.format("img_%04d.png", img_idx[0]++));
			pc.writeImage(of);
			pw.printf("<h2> barplot of significant regulation reference: %s pval<= %2.2f abs(log2(FC)) >= %2.2f</h2>\n", refinfo, FDR_CUT, FC_CUT);
			pw.printf("<img src='%s'/>\n", of.getName());
		}
	}
	/**
	 * Writes index.html with ten sections: five fold-change cuts, each computed against the
	 * reference's first condition and against the reference condition with the same time field.
	 * With reference prefix wt, condition ko_t3 is compared with wt_t3.
	 */
	public void writeOverview(File od){
		PlotCreator pc = new PlotCreator();
		PrintWriter pw = getWriter(od, "index.html");
		String refname = timecourses.get(tcnames.get(0)).get(0);
		int img_idx[] = new int[1];
		String refsystem =  tcnamemapping.get(tcnames.get(0));
		Vector<String> timenames = map(timecourses.get(tcnames.get(0)), c -> c.split("_")[1]);
		String wt_pref = timecourses.get(tcnames.get(0)).get(0).split("_")[0];
		for (double fccut: toVector(0.5, 0.75, 1.0, 1.25, 1.5)){
			writeOverview(od, pw, pc, String.format("ref on %s %s", refsystem, timenames.get(0)), s -> UPair.createU(refsystem, refname), img_idx, fccut);
			writeOverview(od, pw, pc, String.format("relative to the respective timepoint in %s", refsystem), s -> UPair.createU(refsystem, wt_pref+"_"+s.split("_")[1]), img_idx, fccut);
		}
		pw.close();
		pc.destroy();
	}
	/**
	 * Heatmap of fold changes of each non-reference system's first condition against the
	 * reference's first condition. Only genes with a value in every such comparison and an
	 * absolute fold change above 0.5 in at least one of them are kept; rows are labeled by symbol.
	 */
	public void getT0HeatMap(File od){
		Rsession.default_timeout = 60000000;
		String ref = timecourses.get(tcnames.get(0)).get(0);
		HashMap<String, Vector<Double>> fcs = new HashMap<>();
		for (int i = 1; i < tcnames.size(); i++){
			HashMap<String, BaseRInfoWithQ> m = condpair2basefc.get(UPair.createU(timecourses.get(tcnames.get(i)).get(0), ref));
			apply(m.entrySet(), e -> MapBuilder.updateV(fcs, e.getKey(), e.getValue().fc));
		}
		Vector<String> genes = filter(fcs.keySet(), s -> fcs.get(s).size() == tcnames.size()-1 && NumUtils.max(fcs.get(s), d -> Math.abs(d)) > 0.5);
		System.out.printf("cluster of %d genes\n", genes.size());
		PlotCreator pc = new PlotCreator();
		PlotCreator.HeatMapBuilder<Double> hmp = getHeatMapBuilder(1.0);
		for (String g: genes){
			Vector<Double> v = fcs.get(g);
			for (int i = 1; i < tcnames.size(); i++){
				String n = tcnamemapping.get(tcnames.get(i));
				hmp.addValue(this.id2symbol.get(g), n, v.get(i-1), false);
			}
		}
		saveImage(hmp.getImage(), new File(od, "ko_heatmap.png"));
	}
	/**
	 * Reference choices for getGeneSetFCHeatMap, looked up by name through EnumGetter.
	 */
	public static enum NORMALIZATION_MODE{
		REFTIME("reftime"),
		REF0("ref0");
		String name;
		/**
		 * Cached on the enum constant, so after the first getRef call later calls return the same
		 * getter whatever arguments they pass.
		 */
		MapGetter<String, String> getref;
		NORMALIZATION_MODE(String n){
			name = n;
			EnumGetter.add(n, this);
		}
		public static NORMALIZATION_MODE get(String n){
			return (NORMALIZATION_MODE) EnumGetter.get(n);
		}
		/**
		 * Conditions absent from refmap map to null.
		 */
		static MapGetter<String, String> getGetter(HashMap<String, String> refmap){
			return name -> refmap.get(name);
		}
		static MapGetter<String, String> getRefTimeRef(Vector<String> tcnames, HashMap<String, Vector<String>> timecourses){
			HashMap<String, String> refmap = new HashMap<>();
			Vector<String> refs = timecourses.get(tcnames.get(0));
			for (int i = 0; i < tcnames.size(); i++){
				String n = tcnames.get(i);
				Vector<String> cond = timecourses.get(n);
				// Every condition of each system maps to the first condition of its own
				// time course.
				mapIndex(cond.size(), idx -> refmap.put(cond.get(idx), cond.get(0)));
			}
			return getGetter(refmap);
		}
		public MapGetter<String, String> getRef(Vector<String> tcnames, HashMap<String, Vector<String>> timecourses){
			if (getref != null) return getref;
			String ref0 = timecourses.get(tcnames.get(0)).get(0);
			switch(this){
			case REFTIME: {
				return getref = getRefTimeRef(tcnames, timecourses);
			}
			case REF0: {
				// Every condition maps to the reference system's first condition.
				return getref = (MapGetter<String, String>) (u -> ref0);
			}
			default: return null;
			}
		}
	}
	/**
	 * Compares each condition of every non-reference system with its own first condition; the
	 * reference system's conditions get no entry in refmap.
	 */
	void evalVersusTime0(){
		HashMap<String, String> refmap = new HashMap<>();
		Vector<String> refs = timecourses.get(tcnames.get(0));
		for (int i = 1; i < tcnames.size(); i++){
			String n = tcnames.get(i);
			Vector<String> cond = timecourses.get(n);
			mapIndex(cond.size(), idx -> refmap.put(cond.get(idx), cond.get(0)));
		}
		evalVersusDef(refmap);
	}
	/**
	 * Compares every condition of every system with the reference system's first condition.
	 */
	void evalVersusTimeRef0(){
		String ref = timecourses.get(tcnames.get(0)).get(0);
		evalVersusDef(u -> ref);
	}
	/**
	 * Pairs position idx of each non-reference system with position idx of the reference system,
	 * which therefore must be at least as long.
	 */
	void evalVersusTimePointCorrespondent(){
		//references for wt
		HashMap<String, String> refmap = new HashMap<>();
		Vector<String> refs = timecourses.get(tcnames.get(0));
		for (int i = 1; i < tcnames.size(); i++){
			String n = tcnames.get(i);
			Vector<String> cond = timecourses.get(n);
			mapIndex(cond.size(), idx -> refmap.put(cond.get(idx), refs.get(idx)));
		}
		evalVersusDef(refmap);
	}
	void evalVersusDef(HashMap<String, String> refmap){
		evalVersusDef(name -> refmap.get(name));
	}
	/**
	 * A condition compared with itself gets new middle-region infos for every known gene; any
	 * other pair returns the stored map, or null when its file was missing.
	 */
	HashMap<String, FuzzyGeneInfo> getFuzzy(String case_sample, String control){
		if (case_sample.equals(control)){
			return ObjectGetter.buildMap(genes, gene -> new FuzzyGeneInfo(gene, ftable.size()));
		}
		return condpair2fuzzy.get(UPair.createU(case_sample, control));
	}
	/**
	 * For a self comparison every gene maps to the same instance with fc 0 and pval 0; its id
	 * stays unset.
	 */
	HashMap<String, BaseRInfoWithQ> getFC(String case_sample, String control){
		BaseRInfoWithQ nochange = new BaseRInfoWithQ();
		nochange.fc = 0.0;
		nochange.pval = 0.0;
		if (case_sample.equals(control)){
			return ObjectGetter.buildMap(genes, gene -> nochange);
		}
		return condpair2basefc.get(UPair.createU(case_sample, control));
	}
	/**
	 * Builds one CondCats over the first conditions of all systems against the reference's first
	 * condition; the reference system is compared with itself and so gets middle-region states. If
	 * any of these comparisons has no fuzzy file, condcats stays empty.
	 */
	void evalFirstT(){
		condcats.clear();
		comb2genes.clear();
		comb2count.clear();
		String ref = timecourses.get(tcnames.get(0)).get(0);
		Vector<HashMap<String, FuzzyGeneInfo>> changes = map(tcnames, name -> getFuzzy(timecourses.get(name).get(0), ref));
		if (0 < filteredSize(changes, c -> c == null)) return;
		Set<String> is = SetInfo.intersect(map(changes, c -> c.keySet()));
		String test = first(is);
		// Only genes with a defined state in every comparison are categorized.
		Vector<String> catgenes = filter(is,
				gene -> 0 == filteredSize(changes, c -> c.get(gene).state < 0));
		Vector<String> systems = map(tcnames, name -> tcnamemapping.get(name));
		condcats.add(new CondCats(is.size(), "time 0 changes", buildMap(catgenes, gene -> toFuzzyTCKey(map(changes, m -> m.get(gene)))), 
				systems, map(tcnames, name -> UPair.createU(timecourses.get(name).get(0), ref))));
	}
	/**
	 * Builds one CondCats per system whose comparisons all have fuzzy files, comparing each
	 * condition with the reference getref gives for it.
	 */
	void evalVersusDef(MapGetter<String, String> getref){
		Vector<String> refs = timecourses.get(tcnames.get(0));
		condcats.clear();
		comb2genes.clear();
		comb2count.clear();
		for (int i = 0; i < tcnames.size(); i++){
			String n = tcnames.get(i);
			Vector<String> cond = timecourses.get(n);
			HashMap<String, String> refmap = new HashMap<>();
			Vector<String> versus = mapIndex(cond.size(), idx -> getref.get(cond.get(idx)));
			System.out.printf("%s: %s\n", cond, versus);
			Vector<UPair<String>> condpairs = mapIndex(cond.size(), idx -> UPair.createU(cond.get(idx), getref.get(cond.get(idx))));
			Vector<HashMap<String, FuzzyGeneInfo>> changes = mapIndex(cond.size(), idx -> getFuzzy(cond.get(idx), getref.get(cond.get(idx))));
			log.info("%s vs %s : %s", cond, versus, ObjectGetter.map(changes, c -> c != null));
			// Systems with any missing comparison file are skipped, so condcats need not line up
			// with tcnames; combined keys carry the system's own name.
			if (0 < filteredSize(changes, c -> c == null)) continue;
			Set<String> is = SetInfo.intersect(map(changes, c -> c.keySet()));
			String test = first(is);
			Vector<String> catgenes = filter(is,
					gene -> 0 == filteredSize(changes, c -> c.get(gene).state < 0));
			System.out.printf("%s : %d genes to check defined categories for %d\n", n, is.size(), catgenes.size());
			condcats.add(new CondCats(is.size(), n, buildMap(catgenes, gene -> toFuzzyTCKey(map(changes, m -> m.get(gene)))), null, condpairs));
		}	
		//also handle the overall distribution for all pairs of conditions
		if (condcats.size() <= 1) return;
		System.out.println(condcats);
		// Walks index vectors with one position per CondCats, each index below that entry's f_cats
		// size, so two systems with 3 and 4 filtered categories give 12 combinations; a
		// combination is kept only if some gene lies in every chosen category.
		IncrementableVector iv = new IncrementableVector(map(condcats, c -> c.f_cats.size()));
		while (iv.hasNext()){
			Vector<Integer> idx = iv.next();
			Set<String> genes = SetInfo.intersect(mapIndex(idx.size(), ti -> condcats.get(ti).cat2genes.get(condcats.get(ti).f_cats.get(idx.get(ti)).getFirst())));
			if (genes.size() == 0) continue;
			Tuple tk = Tuple.tupleFromCollection(mapIndex(idx.size(), ti -> Pair.create(condcats.get(ti).name, condcats.get(ti).f_cats.get(idx.get(ti)).getFirst()))); 
			comb2count.put(tk, genes.size());
			comb2genes.put(tk, genes);
		}
		for (Pair<Integer, Tuple> p: Pair.convert_reverse_sorted(comb2count, false)){
			System.out.println("\t" +p);
		}
	}
	void readId2Symbol(File f){
		id2symbol = readMap(f, "\t", 0, 1);
	}
	HashMap<String, GeneFPKMInfo> gene2info = null;
	/**
	 * Per-gene replicate values per condition, read by getSampleHeatmap.
	 */
	public void readGeneInfos(File gtsv){
		gene2info = GeneFPKMInfo.readGeneInfos(gtsv, null);	
	}
	/**
	 * Heatmap of fold changes for the given ids, one column per system and time point, each
	 * against the reference chosen by nm and clipped to [-1, 1]. Every comparison needs a
	 * fold-change map that contains each id.
	 */
	public BufferedImage getGeneSetFCHeatMap(Collection<String> ids, NORMALIZATION_MODE nm){
		if (timepointlabels == null){
			timepointlabels = map(timecourses.get(tcnames.get(0)), label -> label.split("_")[1]); 
		}
		System.out.printf("got %d ids\n", ids.size());
		PlotCreator pc = new PlotCreator();
		PlotCreator.HeatMapBuilder hmb = getHeatMapBuilder(1.0);
		hmb.setCluster(false);
		hmb.setLabels(true, false);
		//get reference mapping
		double MAXFC = 1.0;
		MapGetter<String, String> mg = nm.getRef(tcnames, timecourses);
		for (String tc: tcnames){
			String sys = tcnamemapping.get(tc);
			Vector<String> reps = timecourses.get(tc); //replicates
			System.out.printf("%s got: %s\n", sys, reps);
			for (int i = 0; i < reps.size(); i++){ //for each replicate
				String tn = timepointlabels.get(i);
				HashMap<String, BaseRInfoWithQ> m = getFC( reps.get(i),  mg.get(reps.get(i)));
				System.out.printf("%s: got map of %d elems\n", reps.get(i), m.size());
				apply(ids, id -> hmb.addValue(id, sys + " " + tn, Math.max(-MAXFC, Math.min(MAXFC, m.get(id).fc)), false));
			}
		}
		BufferedImage bim = hmb.getImage();
		pc.destroy();
		return bim;
	}
	/**
	 * Reads the inputs in dependency order; when fcheatmap is given, only that heatmap is shown
	 * and no pages are written. normmode defaults to ref0, and the nooverview switch skips
	 * index.html.
	 */
	public static void main(String []args){
		SimpleOptionParser cmd = new SimpleOptionParser(
				"fuzzytable", "fcdir", "timecourse", "od", "tcnamemapping","id2symbol", "genetsv", "nooverview", "normmode", "fcheatmap");
		cmd.setFile("fuzzytable", "timecourse", "tcnamemapping","id2symbol", "genetsv",  "fcheatmap");
		cmd.setDefault("normmode", "ref0");
		cmd.setDir("fcdir");
		cmd.setOptional("fcheatmap");
		cmd.setSwitches("nooverview");
		if (!OptionParser.parseParams(args, true, false, true, cmd)) return;
		NORMALIZATION_MODE nm = NORMALIZATION_MODE.get(cmd.getValue("normmode"));;
		EvalTimeCourseFuzzyInfo tcfi= new EvalTimeCourseFuzzyInfo();
		tcfi.readGeneInfos(cmd.getFile("genetsv"));
		tcfi.readTimeCourses(cmd.getFile("timecourse"));
		tcfi.readTcNameMapping(cmd.getOptionalFile("tcnamemapping"));
		tcfi.readFuzzyRegions(cmd.getFile("fuzzytable"), cmd.getFile("fcdir"));
		tcfi.readId2Symbol(cmd.getFile("id2symbol"));
		File ids = cmd.getOptionalFile("fcheatmap");
		if (ids != null){
			ImageUtils.showImage("test", tcfi.getGeneSetFCHeatMap(FileUtils.readSet(ids), nm));
			return;
		}
		File od = cmd.getFile("od");
		if (!cmd.isSet("nooverview"))
				tcfi.writeOverview(od);
		tcfi.writeTimePattern(od);
	}
}
