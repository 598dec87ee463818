/*
 * Loads differential-expression results of several methods from one directory, compares them, and
 * writes an HTML report there with the plots and tables it needs. The constructor reads each
 * method's result file, if present, into method2results, keyed by method and then by gene id.
 * getNormalized supplies normalized replicate counts, and getMultiDiffGenes joins them with the
 * per-method results; both cache what they build in fields. writeDiffInfo uses both to produce
 * replicate scatter plots, Venn diagrams, volcano plots and pairwise method comparisons at several
 * fold-change thresholds. main either reports on one directory or collects the genes that the
 * methods of many directories agree on.
 */
package genome.reads.readcount;

import genome.GeneInfo;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;
import java.util.function.Function;
import java.util.regex.Pattern;

import lmu.utils.DataTable;
import lmu.utils.FRuntimeException;
import lmu.utils.FileUtils;
import lmu.utils.ImageUtils;
import lmu.utils.IteratorUtils;
import lmu.utils.MapBuilder;
import lmu.utils.NumUtils;
import lmu.utils.ObjectGetter;
import lmu.utils.OptionParser;
import lmu.utils.Pair;
import lmu.utils.SetInfo;
import lmu.utils.SimpleOptionParser;
import lmu.utils.StringUtils;
import lmu.utils.UPair;
import lmu.utils.VectorUtils;
import lmu.utils.plotting.PlotCreator;
import lmu.utils.plotting.VennDiagramm;
import lmu.utils.tuple.Tuple3;

import ms.diffexp.ConditionNormalization;
import ms.diffexp.LFCRNASeq;
import empiRe.Measurement;

//class to evaluate and compare differential expression multiple methods in one directory (output dir / input fpkm)
public class DiffDiffCheck {
	/**
	 * Keys are the method names found on disk ("limma", "DESeq", "edgeR", "a2a"). Each tuple holds
	 * the gene id, the FDR column and the fold-change column of that method's file.
	 */
	public HashMap<String,HashMap<String,Tuple3<String,Double,Double>>> method2results = new HashMap<>();	//method gene t(id_geneid2,pvalue,log2fcfchange);
	File indir;
	String label;
	HashMap<String, GeneInfo> ginfo;
	
	// path components from the last one back to the first one containing "_VS_", in path order
	public static String getLabel(File indir) {
		// Empty components are dropped, including the one before the leading separator, as are "."
		// components. For /data/A_VS_B/run1/out, the loop collects out, run1 and A_VS_B and then
		// stops. If no component contains "_VS_", every component is collected.
		Vector<String> paths = ObjectGetter.filter(indir.getAbsolutePath().split(Pattern.quote(File.separator)), _s -> !_s.equals(".") && _s.length() != 0);
		Vector<String> labels = new Vector<>();
		for (int i=paths.size()-1; i>=0; i--) {
			labels.add(paths.get(i));
			if (paths.get(i).indexOf("_VS_") >= 0) break;
		}
		return "" + ObjectGetter.reverse(labels, false);
	}
	public String getLabel() { return label;}
	
	public DiffDiffCheck(File indir, HashMap<String, GeneInfo> ginfo, String label) {
		// A null label falls back to the path-derived label, so directories given without a label
		// are named after their condition-pair folder.
		this.label = label != null ? label : getLabel(indir);
		this.ginfo = ginfo;
		this.indir = indir;
		// Missing method files are skipped silently, so method2results holds only the methods
		// whose files exist.
		for (String n : ObjectGetter.toVector("limma", "DESeq", "edgeR")) {
			File f = new File(indir, n+".out");
			if (!f.exists()) continue;
			// Each row becomes a tuple (gene id, adjusted p-value, log2FC), and the gene id is
			// used as the key of the per-method map.
			Vector<Tuple3<String, Double, Double>> res = ObjectGetter.map(FileUtils.getHrIterator(f, FileUtils.getHeaderedReader("\t")
					.add("GENE.ID", "g").add("ADJ.PVAL", "fdr").add("log2FC", "fc")
			), _hr -> Tuple3.create(_hr.getString("g"), _hr.getDbl("fdr"), _hr.getDbl("fc")));
			method2results.put(n, ObjectGetter.buildReverseMap(res, _t -> _t.get0()));
		}
		File a2a = new File(indir, "a2a.tsv");
		// The early return only skips the a2a results. Every other method has already been loaded
		// at this point.
		if (!a2a.exists()) return;
		// a2a uses its own column names, with zdiffpval in the FDR slot and FC in the fold-change
		// slot, so all methods share one tuple layout.
		method2results.put("a2a", ObjectGetter.buildReverseMap(ObjectGetter.map(FileUtils.getHrIterator(a2a, FileUtils.getHeaderedReader("\t")
				.add("id", "g").add("zdiffpval", "fdr").add("FC", "fc")
		), _hr -> Tuple3.create(_hr.getString("g"), _hr.getDbl("fdr"), _hr.getDbl("fc"))), _t -> _t.get0()));
	}
	
	/**
	 * Negates the fold change of every tuple in place, which reverses the direction of the
	 * comparison; calling it twice restores the values. Each MultiDiffExpGene takes the boxed
	 * values when it is built, so call this before getMultiDiffGenes fills its cache.
	 */
	public void flipFC() { ObjectGetter.apply(method2results.values(), _m -> ObjectGetter.apply(_m.values(), _t -> _t.set2(-_t.get2())));}

	public File getDir() { return indir;}
	
	/**
	 * Joins, for one gene, its normalized measurement (null when absent) with an (FDR, fold
	 * change) pair per method. A method appears in the map only if it reported that gene.
	 */
	public static class MultiDiffExpGene { public Measurement mes; String id; public HashMap<String, UPair<Double>> m2pval2fc = new HashMap<>();
		public MultiDiffExpGene() {}
		public MultiDiffExpGene(String id,Measurement m, HashMap<String,HashMap<String, Tuple3<String, Double, Double>>> method2results) {
			this.id=id;
			mes=m;			
			for (String method : method2results.keySet()) {
				Tuple3<String,Double,Double> t = method2results.get(method).get(id);
				if (t == null) continue;
				// A result row with a null FDR or fold change aborts the whole construction with
				// an exception, rather than leaving a partial entry.
				if (t.get1() == null || t.get2() == null) 
					throw new FRuntimeException("error at %s method: %s got t: %s\n", id, m, t);
				m2pval2fc.put(method, UPair.createU(t.get1(),t.get2()));
			}
		}
	}
	
	public DataTable getMultiDiffTable(Collection<String> genes) {
		// Formats replicate values sorted and with one decimal, for example [12.46, 3.0] gives
		// "3.0,12.5".
		Function<Vector<Double>, String> vfmt = _v -> StringUtils.joinObjects(",", ObjectGetter.toSortedVector(_v, true), _d -> String.format("%.1f", _d));
		// The symbol column falls back to the gene id when there is no gene info table or the gene
		// is not in it. The replicate columns are empty when the gene has no measurement.
		DataTable.HeaderGetterManager<MultiDiffExpGene> hgm = DataTable.buildHeader("id", (MultiDiffExpGene md) -> md.id)
				.add("symbol", md -> {
					if (ginfo == null) return md.id;
					GeneInfo gi = ginfo.get(md.id);
					return gi == null ? md.id : gi.getSymbol();
				})
				.add("c1.reps", md -> md.mes == null ? "" : vfmt.apply(md.mes.getData().getFirst()))
				.add("c2.reps", md -> md.mes == null ? "" : vfmt.apply(md.mes.getData().getSecond()))
				;
		// Genes a method did not report are shown as FDR 1.0 and fold change 0.0, that is not
		// significant and unchanged, so every cell of the table is filled.
		UPair<Double> DEF = UPair.createU(1.0,0.0);
		// Columns follow the key order of the HashMap, not a sorted order. Each lambda captures
		// its own loop value m.
		for (String m : method2results.keySet()) {
			hgm.add(m + ".FDR", md -> md.m2pval2fc.getOrDefault(m, DEF).getFirst());
			hgm.add(m + ".log2fc", md -> md.m2pval2fc.getOrDefault(m, DEF).getSecond());
		}
		HashMap<String, MultiDiffExpGene> lookup = getMultiDiffGenes();
		// A gene absent from the lookup was reported by no method, so its fresh MultiDiffExpGene
		// has an empty map and every method column takes the defaults.
		return DataTable.buildTable(ObjectGetter.map(genes, _g->lookup.containsKey(_g) ? lookup.get(_g) : new MultiDiffExpGene(_g, null, method2results)), hgm);
	}
	
	Vector<Measurement> normed = null;
	/**
	 * The first getMultiDiffGenes call fills this map whatever its flag. Later calls return the
	 * cached map even if they pass a different withnormed value.
	 */
	HashMap<String, MultiDiffExpGene> multidiff_lookup = null;
	public HashMap<String,MultiDiffExpGene> getMultiDiffGenes() { return getMultiDiffGenes(true);}
	public HashMap<String,MultiDiffExpGene> getMultiDiffGenes(boolean withnormed) {
		if (multidiff_lookup != null) return multidiff_lookup;
		HashMap<String,Measurement> mlookup = new HashMap<>();
		if (withnormed) mlookup.putAll(ObjectGetter.buildReverseMap(getNormalized(), _m -> _m.getId()));
		// The keys are the union of gene ids over all methods. Genes missing from the normalized
		// data get a null measurement.
		return multidiff_lookup = ObjectGetter.buildMap(SetInfo.union(ObjectGetter.map(method2results.values(), _m -> _m.keySet())), _m -> new MultiDiffExpGene(_m, mlookup.get(_m), method2results));
	}
	
	/**
	 * Looks first in the in-memory cache, then in normed.tsv, and otherwise computes the values
	 * from the raw input and writes normed.tsv. The first call can therefore create a file in
	 * indir.
	 */
	public Vector<Measurement> getNormalized() {
		if (normed != null) return normed;
		
		File normtsv = new File(indir,"normed.tsv");
		if (normtsv.exists()) return normed = Measurement.read(normtsv);
		
		LFCRNASeq.InData ind = new LFCRNASeq.InData(indir);
		// Each merged vector holds one gene's condition-1 replicates followed by its condition-2
		// replicates.
		Vector<Vector<Double>> mergedv = ObjectGetter.map(ind.genes, _d -> _d.getMerged());
		ConditionNormalization cn = new ConditionNormalization(mergedv, 1.0);
		// The loop below slices the normalized values out of mergedv, so this call has to run
		// before it.
		cn.save(mergedv);
		normed = new Vector<>();
		// The replicate counts of the first gene are taken for all genes. An empty gene list makes
		// get(0) throw.
		int nrep1 = ind.genes.get(0).getNumRep(true);
		int nrep2 = ind.genes.get(0).getNumRep(false);
		int totalrep = nrep1 + nrep2;

		for (int i=0; i< ind.genes.size(); i++) {
			Vector<Double> n = mergedv.get(i);			
			// With nrep1=3 and nrep2=2, indices 0 to 2 form condition 1 and indices 3 to 4 form
			// condition 2.
			Measurement nm = new Measurement(ind.genes.get(i).getId(), VectorUtils.slice(n,0,nrep1), VectorUtils.slice(n, nrep1, totalrep), ind.genes.get(i).is_true);
			normed.add(nm);
		}
		Measurement.write(normed, normtsv);
		return normed;
	}
	
	/**
	 * Name of the per-directory table that writeDiffInfo writes, covering every normalized gene.
	 */
	public static String INTEGRATED_TABLE = "combined_diff.tsv";
	public static String DEPDIFF_TABLE = "diffa2a.tsv";
	/**
	 * Writes index.html into indir. With force false, plots and tables already on disk are reused
	 * and only linked; with force true they are all redrawn.
	 */
	public void writeDiffInfo(boolean force) {
		Vector<String> methods = ObjectGetter.toSortedVector(method2results.keySet(), true);
		Vector<Double> FCTRESHOLDS = ObjectGetter.toVector(1.0, 1.3,1.5,1.75,2.0,2.5);
		// Thresholds are compared on the log2 scale, where 1.0 gives 0 (no fold-change filter),
		// 1.5 gives about 0.585 and 2.0 gives 1.
		Vector<Double> LOGFCTRESHOLD = ObjectGetter.map(FCTRESHOLDS, _f -> NumUtils.logN(_f, 2));
		double FDRTRESHOLD=0.05;
 		// Kept in the sorted order of methods, so index i of data, of met2sig and of methods
 		// refers to the same method throughout.
 		Vector<HashMap<String, Tuple3<String, Double, Double>>> data = ObjectGetter.map(methods, _m -> method2results.get(_m));
		PrintWriter pw = FileUtils.getWriter(indir, "index.html");
		File a2a_shift = new File(indir, "a2a_shiftfc.png");
		
		pw.printf("<h1>%s</h1>\n", label);
		// These a2a images are produced elsewhere; they are only linked here, and only when they
		// exist.
		if (a2a_shift.exists()) {
			pw.printf("<h2>A2A all replicate shift</h2><img src='%s'>\n", a2a_shift.getName());
			File s2e = new File(indir, "a2a_sig2err.png");
			if (s2e.exists()) pw.printf("<br><a href='%s'>signal 2 error</a><br>\n", s2e.getName());			
		}
		
		File a2a_condnorm = new File(indir, "a2a_condnorm.png");
		if (a2a_condnorm.exists())	pw.printf("<h2>A2A condition normalization</h2><img src='%s'>\n", a2a_condnorm.getName());
		
		
		Vector<Measurement> normed = getNormalized();
		PlotCreator pc = new PlotCreator();
		
		// c1 is 0 for condition 1 and 1 for condition 2, which matches getNumRep(true) and
		// getNumRep(false).
		for (int c1=0; c1<2; c1++) {
			pw.printf("<h2>count replicate consistency in condition %d</h2>", c1+1);
			int nr = normed.get(0).getNumRep(c1==0);
			pw.printf("<table border=1><tr>"); for (int i=0; i< nr; i++) pw.printf("<th>rep%d</th>", i+1); pw.printf("</tr>");
			final boolean iscond1=c1==0;
			Vector<Vector<Double>> cdata = ObjectGetter.map(normed, _d->_d.getData().get(iscond1));
			// Fills the upper triangle of the replicate-by-replicate table. With nr=3, row 0 pads
			// one empty cell and then shows pairs (0,1) and (0,2), and row 1 pads two cells and
			// then shows pair (1,2). Every row therefore has nr cells, matching the header.
			for (int i=0; i<nr-1; i++) {
				pw.printf("<tr>");
				for (int j=0; j<=i; j++) pw.printf("<td></td>");
				for (int j=i+1;j<nr; j++) {
					File prefix = new File(indir, String.format("countcons_c%d_r%d_r%d", c1, i,j));
					File c1r = new File(prefix.getAbsolutePath()+".png");
					File ps = new File(prefix.getAbsolutePath() + ".ps");
					if (force || (!c1r.exists() || !ps.exists())) {
						final int IDX1=i, IDX2=j;
						Vector<UPair<Double>> v1 = ObjectGetter.map(cdata, _v -> UPair.createU(_v.get(IDX1), _v.get(IDX2)));
						// The 1 added to each count lets zero counts appear on the log axes.
						pc.scatter("", v1, _p -> 1+_p.getFirst(), _p -> 1+_p.getSecond() );
						pc.abline("", null, null, 0.0, 1.0);
						pc.setLabels("1 + count rep"+(i+1), "1 + count rep"+(j+1),null);
						pc.setLog(true, true);
						pc.writeInMultipleFormats(prefix);
						pc.writeImage(c1r);
					}
					
					pw.printf("<td><img src='%s'><br>%s</td>\n", c1r.getName(), pc.getMultiLink(indir));
				}
				pw.printf("</tr>");
			}
			pw.printf("</table>\n");
			pw.flush();
		}
		
		File diffscatter_dens = new File(indir, "count_between_cond_scatter_dens.png");
		File diffscatter = new File(indir, "count_between_cond_scatter.png");
		// Per gene, every condition-1 replicate is paired with every condition-2 replicate for the
		// between-condition points. Distinct replicates inside each condition are paired in both
		// orders for the within-condition points. With nrep1=2 and nrep2=3, a gene adds 6 between
		// points and 2+6=8 within points.
		if (force || (!diffscatter.exists() || !diffscatter_dens.exists())) {
			Vector<UPair<Double>> points = new Vector<>();
			int nrep1 = normed.get(0).getNumRep(true);
			int nrep2 = normed.get(0).getNumRep(false);
			Vector<UPair<Double>> withinpoints = new Vector<UPair<Double>>();
			
			for (Measurement m : normed) {
				for (int j=0; j<nrep2; j++) {
					double d1 =1.0+m.getData().getSecond().get(j);				
					for (int i=0; i<nrep2; i++) {
						if (i==j) continue;
						double d2 = 1.0+m.getData().getSecond().get(i);				
						withinpoints.add(UPair.createU(d1, d2));
					}
				}
				
				for (int i=0; i<nrep1; i++) {
					double d1 = 1.0 + m.getData().getFirst().get(i);
					for (int j=0; j<nrep1; j++) {
						if (i==j) continue;
						double d2 = 1.0+m.getData().getFirst().get(j);				
						withinpoints.add(UPair.createU(d1, d2));
					}
					for (int j=0; j<nrep2; j++) {
						double d2 = 1.0+m.getData().getSecond().get(j);				
						points.add(UPair.createU(d1, d2));
					}
				}	
			}
			
			// The values already include the added 1, so the log2 stays finite for zero counts.
			pc.dens_scatter2("", points, _p -> NumUtils.logN(_p.getFirst(), 2), _p -> NumUtils.logN(_p.getSecond(), 2));
			pc.abline("", null, null, 0.0, 1.0);
			pc.setLabels("log2(1 + count cond1)", "log2(1 + count cond2)",null );
			pc.writeImage(diffscatter_dens);
			
			pc.scatter("between conditions", points, _p -> _p.getFirst(), _p -> _p.getSecond());
			// The within-condition pairs are drawn in grey as a baseline for the spread that the
			// between-condition pairs show.
			pc.scatter("within conditions", withinpoints, _p -> _p.getFirst(), _p -> _p.getSecond()).setColor(Color.LIGHT_GRAY);
			pc.abline("", null, null, 0.0, 1.0);
			pc.setLabels("1 + count cond1", "1 + count cond2","topleft");
			pc.setLog(true, true);			
			pc.writeImage(diffscatter);
		}
		pw.printf("<h2> density scatter between normed counts of all replicates between the conditions</h2><br>");
		pw.printf("<table><tr><td><img src='%s'/></td>\n", diffscatter.getName() );
		pw.printf("<td><img src='%s'/></td></tr></table><br>\n", diffscatter_dens.getName());
		
		File integrated_table = new File(indir, INTEGRATED_TABLE);
		// Rows follow the order of the normalized genes. Genes that no method reported still get a
		// row with the default values.
		if (force || !integrated_table.exists() ) {
			Vector<String> genes = ObjectGetter.map(getNormalized(), _m -> _m.getId());
			getMultiDiffTable(genes).writeCSV(integrated_table);
		}
		pw.printf("<h2> Integrated differential table: </h2>\n<a href='%s'>tsv</a><br>\n", integrated_table.getName());
		
		// Every file drawn inside this loop carries the index fci in its name, so each threshold
		// keeps its own set of images.
		for (int fci=0; fci<FCTRESHOLDS.size(); fci++) {
		final double logf = LOGFCTRESHOLD.get(fci);
		pw.printf("<h2>considering changes at least %2.2f fold</h2>\n", FCTRESHOLDS.get(fci) );
		// A gene counts as significant for a method when its FDR is at most 0.05 and its |log2FC|
		// reaches the threshold. At 1.5-fold, FDR 0.01 with log2FC -0.7 passes, while log2FC 0.5
		// fails.
		Vector<Set<String>> met2sig = ObjectGetter.map(data, _m -> ObjectGetter.filterToSet(_m.keySet(), _k -> _m.get(_k).get1() <= FDRTRESHOLD && Math.abs(_m.get(_k).get2()) >= logf));
		Set<String> union = SetInfo.union(met2sig);
		Set<String> allis = SetInfo.intersect(met2sig);
		SetInfo.minus(union, allis);
		System.out.printf("FC >= %2.2f union: %d v: %s\n", FCTRESHOLDS.get(fci), union.size(), ObjectGetter.map(met2sig, _s->_s.size()));
		File vdf = new File(indir, "fcvenn"+fci+".png");
		if (!vdf.exists() || force) {
			// Each Venn set is labelled with the method name at the same index.
			VennDiagramm vd = VennDiagramm.build( ObjectGetter.mapIndex(methods.size(), _i -> Pair.create(methods.get(_i), met2sig.get(_i))));
			BufferedImage bim = vd.plot();
			ImageUtils.saveImage(bim, vdf);
		}
		pw.printf("<img src='%s'/>\n", vdf.getName());
		pw.printf("<h3> Vulcanos </h3>");
		pw.printf("<table border=1><tr>%s</tr>\n", StringUtils.join(" ", methods, _m -> String.format("<th>%s</th>",  _m)));
		pw.printf("<tr>\n");
		for (int i=0; i<met2sig.size(); i++) {
			// The volcano plot puts log2FC on x and -log10(FDR) on y, and overlays the significant
			// genes on all genes. An FDR of 0 gives an infinite y.
			Collection<Tuple3<String, Double, Double>> all = method2results.get(methods.get(i)).values();
			Set<String> sigs = met2sig.get(i);			
			Vector<Tuple3<String, Double, Double>> sigdata = ObjectGetter.filter(all, _t -> sigs.contains(_t.get0()));
			File prefix = new File(indir, methods.get(i) + "_vulcano_"+fci);
			File of = new File(prefix+".png");
			File ps = new File(prefix+".ps");
			if (force || !of.exists() || !ps.exists()) {
				pc.scatter("all (" +all.size()+")", all, _p -> _p.get2(), _t -> -NumUtils.logN(_t.get1(), 10));				
				pc.scatter("sig ("+sigs.size()+")", sigdata, _p -> _p.get2(), _t -> -NumUtils.logN(_t.get1(), 10));
				pc.setLabels("log2(FC)", "-log10(FDR)","right");				
				pc.writeInMultipleFormats(prefix);
				pc.writeImage(of);
			}
			pw.printf("<td><img src='%s'><br>%s</td>\n", of.getName(), pc.getMultiLink(indir));
		}
		pw.printf("</tr>\n");
		pw.printf("</table>\n");
		pw.flush();
		
		pw.printf("<h3> Significance comparisons </h3>");
		pw.printf("<table border=1><tr><th></th>%s</tr>\n", StringUtils.join(" ", methods, _m -> String.format("<th>%s</th>",  _m)));
		// Upper triangle of method pairs, as in the replicate table, so each pair is plotted once.
		for (int i=0; i<met2sig.size()-1; i++) {
			pw.printf("<tr><th>%s</th>", methods.get(i));
			for (int j=0;j<=i;j++) pw.printf("<td></td>");
			// Only genes in union are plotted. A gene one method did not report is drawn at FDR
			// 1.0, which is 0 on the -log10 axis.
			HashMap<String, Double> m1m = ObjectGetter.buildMap(ObjectGetter.filter(method2results.get(methods.get(i)).values(), _t -> union.contains(_t.get0())), _t -> _t.get0(), _t -> _t.get1());
			for (int j=i+1; j<met2sig.size(); j++) {
				HashMap<String, Double> m2m = ObjectGetter.buildMap(ObjectGetter.filter(method2results.get(methods.get(j)).values(), _t -> union.contains(_t.get0())), _t -> _t.get0(), _t -> _t.get1());
				File of = new File(indir, String.format("fdrcomp_%s_%s_%d.png", methods.get(i), methods.get(j),fci));
				if (force || !of.exists()) {
					pc.scatter("", union, _s -> -NumUtils.logN(m1m.getOrDefault(_s, 1.0),10), _s -> -NumUtils.logN(m2m.getOrDefault(_s, 1.0),10));
					pc.setLabels(methods.get(i) + " -log10(FDR)", methods.get(j) + " -log10(FDR)",null);
					pc.writeImage(of);
				}
				pw.printf("<td><img src='%s'/></td>", of.getName());
			}
			pw.printf("</tr>\n");
		}
		pw.printf("</table>\n");

		pw.printf("<h3> Foldchange comparisons </h3>");
		pw.printf("<table border=1><tr><th></th>%s</tr>\n", StringUtils.join(" ", methods, _m -> String.format("<th>%s</th>",  _m)));
		for (int i=0; i<met2sig.size()-1; i++) {
			pw.printf("<tr><th>%s</th>", methods.get(i));
			for (int j=0;j<=i;j++) pw.printf("<td></td>");
			SetInfo.union(met2sig.get(i), met2sig.get(i));
			SetInfo.intersect(met2sig.get(i), met2sig.get(i));
			HashMap<String, Double> m1m = ObjectGetter.buildMap(ObjectGetter.filter(method2results.get(methods.get(i)).values(), _t -> union.contains(_t.get0())), _t -> _t.get0(), _t -> _t.get2());
			for (int j=i+1; j<met2sig.size(); j++) {
				HashMap<String, Double> m2m = ObjectGetter.buildMap(ObjectGetter.filter(method2results.get(methods.get(j)).values(), _t -> union.contains(_t.get0())), _t -> _t.get0(), _t -> _t.get2());
				File of = new File(indir, String.format("fccomp_%s_%s_%d.png", methods.get(i), methods.get(j),fci));
				if (force || !of.exists()) {
					// A gene one method did not report is drawn at fold change 0 on that method's
					// axis.
					pc.scatter("", union, _s -> m1m.getOrDefault(_s, 0.0), _s -> m2m.getOrDefault(_s, 0.0));
					pc.setLabels(methods.get(i) + " log2FC", methods.get(j) + " log2FC",null);
					pc.writeImage(of);
				}
				pw.printf("<td><img src='%s'/></td>", of.getName());
			}
			pw.printf("</tr>\n");
		}
		pw.printf("</table>\n");
		}
		
		// One PlotCreator is reused for every plot above and released only here, after the report
		// is complete.
		pc.destroy();
		pw.close();
	}
	
	/**
	 * With dirlist, main gathers the genes the methods agree on across many directories and can
	 * write plots and a signature list. Without it, main writes the report for the single
	 * directory given as dir.
	 */
	public static void main(String[] args) {
		SimpleOptionParser cmd = new SimpleOptionParser("dir", "force", "ginfos", "dirlist", "writesignature", "nmostdiffgenes", "normcheck", "od", "cp2settings");
		cmd.setDir("dir", "od");
		cmd.setSwitches("force");
		cmd.setInt("nmostdiffgenes");
		cmd.setDefault("nmostdiffgenes", "10");
		cmd.setFile("ginfos", "dirlist", "normcheck", "cp2settings");
		cmd.setOptional("dir", "dirlist", "writesignature", "normcheck", "od", "cp2settings");
		// Parsing stops main when the options are invalid; ginfos is the only required file.
		if (!OptionParser.parseParams(args, true, false, true, true, cmd)) return;
		
		HashMap<String, GeneInfo> ginfo = GeneInfo.readGeneInfos( cmd.getFile("ginfos"));
		File dirlist = cmd.getOptionalFile("dirlist");
		if (dirlist != null) {
			File cp2s = cmd.getOptionalFile("cp2settings");
			HashMap<UPair<String>,CondPairConsistenceSettings> settings = null;
			if (cp2s != null && cp2s.exists()) settings = CondPairConsistenceSettings.read(cp2s);
			HashSet<String> sign = new HashSet<>();
			File normcheck = cmd.getOptionalFile("normcheck");
			HashMap<String, Vector<String>> g2labels = new HashMap<>();
			Vector<SampleClusterHeatmap.SampleInfo> ordered = new Vector<>();
			HashMap<String,Measurement> normedlookup = new HashMap<>();
			HashMap<SampleClusterHeatmap.SampleInfo, String> si2rep = new HashMap<>();
			if (normcheck != null) {
				// Fills ordered with the sample infos of the normalized table, and vd below is
				// indexed by position in ordered.
				normedlookup = ObjectGetter.buildReverseMap(SampleClusterHeatmap.readNormalized(normcheck, ordered, null), _m -> _m.getId());
				si2rep = SampleClusterHeatmap.buildRepName(ordered);
			}
			// Effectively final copy of si2rep, so the plotting lambdas can use it.
			HashMap<SampleClusterHeatmap.SampleInfo,String> SI2REP = si2rep;			
			int ngenes = cmd.getInt("nmostdiffgenes");
			File signout = cmd.getOptionalFile("writesignature");
			
			System.out.printf("will eval on dirlist: %s\n", dirlist.getAbsolutePath());
			for (File f : FileUtils.readPaths( dirlist)) {
				DiffDiffCheck ddc = new DiffDiffCheck(f, ginfo, null);
				HashMap<String, Measurement> lookupnormed = ObjectGetter.buildReverseMap(ddc.getNormalized(), _m -> _m.getId());
				
				// split takes a regex, so the separator is quoted. The condition pair is taken from
				// the third path component counted from the end, which must contain "_VS_". With fewer than three
				// components, or no "_VS_" in that component, the array lookups below fail.
				String[] pathsp = f.getAbsolutePath().split(Pattern.quote(File.separator));
				int BACKIDX=3;
				String[] CPAIR = pathsp[pathsp.length- BACKIDX].split("_VS_");
				UPair<String> cp = UPair.createU(CPAIR[0], CPAIR[1]);				
				System.out.printf("%s -> %s\n", pathsp[pathsp.length- BACKIDX], ObjectGetter.toVector(CPAIR));
				Vector<Pair<String, Vector<Tuple3<String, Double, Double>>>> m2hits = new Vector<>();
				Collection<String> methods = ddc.method2results.keySet();
				// Condition-pair settings, when present for this pair, narrow the methods to its
				// diffmethods list.
				if (settings != null && settings.get(cp) != null) methods = settings.get(cp).diffmethods;				
				// Keeps the hits with FDR strictly below 0.05, ordered by FDR, per method.
				// writeDiffInfo uses <= instead.
				for (String m : methods) m2hits.add(Pair.create(m, NumUtils.sort(ObjectGetter.filter(ddc.method2results.get(m).values(), _t -> _t.get1() < 0.05), _t -> _t.get1(), false)));
				
				HashMap<String, Vector<String>> g2mv = new HashMap<>();				
				// The shortest hit list bounds the walk, so index i exists in every list.
				int maxsize = NumUtils.min(m2hits, _p -> _p.getSecond().size());
				// A gene counts as agreed only if it shows up in the lists of all methods chosen
				// for this directory, which are the methods narrowed by the settings when given.
				int num_meth = m2hits.size();
				// Walks the ranked lists in parallel and records which methods name each gene. It
				// stops at the first rank where at least ngenes genes are named by every method.
				// With ngenes=10, it can stop well before the lists end.
				for (int i=0; i<maxsize; i++) {
					for (int mi=0; mi<m2hits.size(); mi++) MapBuilder.updateV(g2mv, m2hits.get(mi).getSecond().get(i).get0(), m2hits.get(mi).getFirst());
					if (ObjectGetter.filteredSize(g2mv.values(), _v -> _v.size() == num_meth) >= ngenes) break;
				}
				// Each agreed gene goes into the signature and is labelled "label:method" once per
				// method that named it.
				ObjectGetter.filter_and_apply(g2mv.keySet(), _g -> g2mv.get(_g).size() == num_meth, _g -> {sign.add(_g);
					ObjectGetter.apply(g2mv.get(_g), _m -> MapBuilder.updateV(g2labels, _g, ddc.label + ":" + _m));
				});
				System.out.printf("after %s got %d\n", f.getAbsolutePath(), sign.size());				
			}
			File od = cmd.getOptionalFile("od");
			if (od != null) {
				PrintWriter opw = FileUtils.getWriter(od, "selectedgenes.html");
				PlotCreator pc = new PlotCreator();
				opw.printf("<h2> selected %d genes</h2>\n", g2labels.size());
				opw.printf("<ol>\n");
				Vector<Integer> orange = IteratorUtils.rangev(ordered.size());
				ObjectGetter.map(orange, _i -> Pair.create(0.+_i, ""+ordered.get(_i)));
				for (String g : g2labels.keySet()) {
					String symbol = ginfo.get(g) == null ? "" : ginfo.get(g).getSymbol();
					opw.printf("<li>%s : %s selected by: %s", g, symbol, g2labels.get(g));
					Measurement normed = normedlookup.get(g);
					if (normed == null) {
						opw.printf(" <font color='red'>missing normed data</font></li>\n");
						continue;
					}
					// Conditions are sorted, so the box plot and the side-by-side plots appear in
					// the same order.
					Vector<String> conds = ObjectGetter.toSortedVector(ObjectGetter.mapToSet(ordered, _s -> _s.getCondition()), true);
					opw.printf("<table border=1><tr>");
					
					//plot boxplots
					Vector<Double> vd = normed.getData().getFirst();
					// One y limit (maximum plus 1) is shared by all per-condition plots of a gene,
					// so their heights can be compared.
					double MAXV = NumUtils.max(vd);
					Vector<Vector<Double>> conddata = new Vector<>();
					PlotCreator.BoxPlotBuilder bpb = pc.buildBoxPlot();
					for (String cond : conds) {
						Vector<Integer> indeces = ObjectGetter.filter(orange, _i -> ordered.get(_i).getCondition().equals(cond));
						conddata.add(ObjectGetter.map(indeces, _i->vd.get(_i)));
						// Each box is drawn from the quantiles of that condition's samples.
						bpb.addBox(cond, NumUtils.getNumInfo(indeces, _i->vd.get(_i)).quantiles);
					}
					pc.setXticsScale(0.5);
					File bpf = new File(od, g+"_bp.png");
					ImageUtils.saveImage(bpb.plot(), bpf);
					opw.printf("<td><img src='%s'></td>\n", bpf.getName());
					opw.flush();
					//the remaining side by side plots
					for (String cond : conds) {
						Vector<Integer> indeces = ObjectGetter.filter(orange, _i -> ordered.get(_i).getCondition().equals(cond));
						// Tic labels combine the replicate name and the mapper of each sample, at
						// the sample's position in ordered.
						pc.setXTics(ObjectGetter.map(indeces, _i ->  Pair.create(0.0 + _i, SI2REP.get(ordered.get(_i)) + ":" + ordered.get(_i).getMapper())));
						pc.points("", indeces, _i -> 0.+_i, _i -> vd.get(_i));
						pc.setLimits(null, null, 0.0, MAXV+1);
						pc.setTitle("%s : %s", symbol, cond);
						pc.setXticsScale(0.5);
						File of = new File(od,g+"_"+cond+".png");						
						pc.writeImage(of);
						opw.printf("<td><img src='%s'></td>\n", of.getName());
					}
					opw.printf("</tr></table>\n</li>");
					opw.flush();
					
					
				}
				opw.printf("</ol>");
				pc.destroy();
				opw.close();
			}
			// Writes the gene ids of the signature, one per line.
			if (signout != null) {
				PrintWriter pw = FileUtils.getWriter(signout);
				ObjectGetter.apply(sign, _s->pw.println(_s));
				pw.close();
			}
			return;
		}
		
		// Single-directory mode: dir is then required, as getFile is used on it.
		DiffDiffCheck ddc = new DiffDiffCheck(cmd.getFile("dir"), ginfo, null);
		ddc.writeDiffInfo( cmd.isSet("force"));
	}
}
