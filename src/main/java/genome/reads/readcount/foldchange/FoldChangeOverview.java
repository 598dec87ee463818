/*
 * Builds per-condition-pair reports of differential expression for genes, non-coding genes,
 * intergenic regions and intronic regions. main reads the result tables and count files for each
 * pair and wraps each row in a DiffResult. It then attaches raw and replicate-sum-normalized
 * counts and links each region to an overlapping antisense or same-strand parent gene. The
 * replicate-level tests from all links of a pair are Benjamini-Hochberg-adjusted together before
 * any link is classified. ClassifiedDiffInfos splits each region set by significance
 * (DiffSigSettings) and by distance to TF peaks. Output goes to volcano plots, histograms, HTML
 * pages, TSV exports or a Swing table, and a second mode reloads exported TSVs for browsing.
 */
package genome.reads.readcount.foldchange;

import config.ConfigManager;

import genome.GTFAnnotation;
import genome.Gene;
import genome.GenomicRegionVector;
import genome.GenomicUtils;
import genome.Organism;
import genome.reads.GediViewer;
import genome.reads.readcount.GTFIsoformRegionGetter;
import genome.reads.readcount.Sample;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.swing.JOptionPane;

import lmu.utils.BufferPrintWriter;
import lmu.utils.ColorManager;
import lmu.utils.DataTable;
import lmu.utils.ExceptionManager;
import lmu.utils.FRuntimeException;
import lmu.utils.FileUtils;
import lmu.utils.HtmlDataTable;
import lmu.utils.ImageUtils;
import lmu.utils.KeyedIntervalForest;
import lmu.utils.MapBuilder;
import lmu.utils.NumUtils;
import lmu.utils.ObjectGetter;
import lmu.utils.OptionParser;
import lmu.utils.Pair;
import lmu.utils.Region1D;
import lmu.utils.RegionVector;
import lmu.utils.Rsession;
import lmu.utils.SimpleOptionParser;
import lmu.utils.StringUtils;
import lmu.utils.UPair;
import lmu.utils.VectorUtils;
import lmu.utils.enrichment.Hypergeometric;
import lmu.utils.fdr.BenjaminiHochberg;
import lmu.utils.plotting.AbstractZoomedMultiPicPlane;
import lmu.utils.plotting.DataPicturePane;
import lmu.utils.plotting.PlotCreator;
import lmu.utils.plotting.RegionPicturePane;
import lmu.utils.plotting.RegionPlot;
import lmu.utils.plotting.ZoomedCoordinateConverter;
import lmu.utils.plotting.ZoomedMultiPicPlaneFrame;
import lmu.utils.swing.HTMLFrame;
import lmu.utils.swing.PagedDataTable;
import lmu.utils.tuple.Tuple3;

import mapping.MappedEntity;
import mapping.OrganismMapping;

/**
 * Holds only static helpers and nested types; no method here creates an instance of it.
 */
public class FoldChangeOverview {
	/**
	 * Fold-change numbers for one replicate pairing, read from one result row. The prefix is a
	 * column stem that has .pval, .adjpval, .fc_lower, .fc and .fc_upper columns in the same
	 * table.
	 */
	static class ReplicateInfo {
		double pval;
		double adj_pval;
		Tuple3<Double, Double, Double> fcinfo;

		public ReplicateInfo(String prefix, ObjectGetter og) {
			pval = og.getDouble(prefix + ".pval");
			adj_pval = og.getDouble(prefix + ".adjpval");
			// Stored in the order lower bound, point estimate, upper bound.
			fcinfo = Tuple3.create(og.getDouble(prefix + ".fc_lower"), og.getDouble(prefix + ".fc"),
					og.getDouble(prefix + ".fc_upper"));
		}

	}

	/**
	 * One tested object (gene, region or non-coding gene) with its significance flag, raw and
	 * adjusted p-values, mean log2 fold change and per-replicate values. linked points to the
	 * corrected copy that IGInfo.recheck builds from it.
	 */
	public static class DiffResult<A> {
		A obj;
		/**
		 * True only when the result table wrote exactly "yes" in its signif column;
		 * DiffSigSettings and the exported tables treat this as the consistency flag.
		 */
		boolean signif = false;
		double pval;
		double adj_pval;
		double mean_fc;
		DiffResult<A> linked = null;
		/**
		 * Larger of the two conditions' mean raw counts. It is set in setDetailInfos and stays 0
		 * until then, so filterToExpressed drops any row whose counts were never attached whenever
		 * min_expr_level is above 0.
		 */
		double higher_mean_read_num = 0;
		public DiffResult(A obj) {
			this.obj = obj;
		}

		/**
		 * Copies every value field except linked, so the copy starts unlinked. The replicate
		 * vectors are assigned, not copied, so the copy and the source share them and a later
		 * change to one shows in both.
		 */
		public static <A, B> DiffResult<A> convert(DiffResult<B> dr, A obj) {
			DiffResult<A> rv = new DiffResult<A>(obj);
			rv.signif = dr.signif;
			rv.pval = dr.pval;
			rv.adj_pval = dr.adj_pval;
			rv.mean_fc = dr.mean_fc;
			rv.higher_mean_read_num = dr.higher_mean_read_num;
			rv.repl_infos = dr.repl_infos;
			rv.normed_values = dr.normed_values;
			rv.raw_values=dr.raw_values;

			return rv;
		}

		public String toString() {
			return String.format("%s cons: %s pval: %g adj: %g mean_fc: %2.3f linked: %s", obj, signif, pval,
					adj_pval, mean_fc, linked);
		}

		/**
		 * Returns the corrected copy once recheck has run, otherwise this object. The corr-* table
		 * columns therefore show the uncorrected values for rows that were never rechecked.
		 */
		public DiffResult<A> getLinked() {
			return linked == null ? this : linked;
		}

		/**
		 * Per-replicate fold-change infos, one per prefix found by readDiffResult.
		 */
		Vector<ReplicateInfo> repl_infos = null;
		/**
		 * Two inner vectors, index 0 for the first condition and 1 for the second, each in
		 * replicate-name order; set by setDetailInfos.
		 */
		Vector<Vector<Double>> normed_values = null;
		Vector<Vector<Double>> raw_values=null;
	}

	/**
	 * Reads one tab-separated result file for the pair cond1/cond2. Column names are built as
	 * cond1.cond2.<stat>, so a table written for the reversed pair does not match. og2a turns each
	 * row into the tested object; the gene lambda in main returns null for a gene id missing from
	 * the organism mapping.
	 */
	public static <A> Vector<DiffResult<A>> readDiffResult(File f, String cond1, String cond2,
			ObjectGetter.MapGetter<ObjectGetter, A> og2a) {

		String pval = String.format("%s.%s.diffreg_pval", cond1, cond2);
		String adjpval = String.format("%s.%s.adj_pval", cond1, cond2);
		String signif = String.format("%s.%s.signif", cond1, cond2);
		String meanfc = String.format("%s.%s.meanfc", cond1, cond2);

		DataTable dt = DataTable.readFile(f, "\t");

		// Replicate column stems are found by the .fc_lower suffix. A header "A.1.B.2.fc_lower"
		// yields the prefix "A.1.B.2", whose .pval, .adjpval, .fc and .fc_upper columns
		// ReplicateInfo then reads.
		Vector<String> prefixes = ObjectGetter.filter_and_map(dt.header.getHeaderNames(), _n -> _n.endsWith(".fc_lower"),
				_n -> {
					int idx = _n.indexOf(".fc_lower");

					return _n.substring(0, idx);

				});

		System.out.printf("%s prefixes: %s\nheaders: %s\n", f, prefixes, dt.header.getHeaderNames());
		// Rows keep the file order, one DiffResult per table row.
		Vector<DiffResult<A>> rv = new Vector<DiffResult<A>>();
		for (int i = 0; i < dt.getSize(); i++) {
			ObjectGetter og = dt.getDataAt(i);
			DiffResult<A> dr = new DiffResult<A>(og2a.get(og));
			rv.add(dr);
			// Any value other than the exact string "yes", such as "Yes" or "no", counts as not
			// significant.
			dr.signif = og.getString(signif).equals("yes");
			dr.adj_pval = og.getDouble(adjpval);
			dr.pval = og.getDouble(pval);
			dr.mean_fc = og.getDouble(meanfc);
			// Each row gets one ReplicateInfo per prefix, in header order.
			dr.repl_infos = ObjectGetter.map(prefixes, _p -> new ReplicateInfo(_p, og));
		}

		return rv;
	}

	/**
	 * Expects one file per pair named <first>.<second>.tsv in dir. The returned map is keyed by
	 * the pair itself, so lookups must use the same order of conditions.
	 */
	public static <A> HashMap<UPair<String>, Vector<DiffResult<A>>> readDiffResults(File dir,
			Vector<UPair<String>> condpairs, ObjectGetter.MapGetter<ObjectGetter, A> og2a) {

		HashMap<UPair<String>, Vector<DiffResult<A>>> rv = new HashMap<UPair<String>, Vector<DiffResult<A>>>();

		for (UPair<String> cp : condpairs) {
			// The file name is built from the pair, so a pair listed twice reads the same file
			// twice and the second read replaces the first in the map.
			File f = new File(dir, String.format("%s.%s.tsv", cp.getFirst(), cp.getSecond()));

			rv.put(cp, readDiffResult(f, cp.getFirst(), cp.getSecond(), og2a));
		}

		return rv;
	}

	/**
	 * Wraps a non-coding gene as a region so it can go through the same classification as
	 * intergenic regions. Its region is the gene's merged transcript, and igname becomes "symbol :
	 * biotype", which is the name used in logs and tables.
	 */
	public static class NCRNAInfo extends IGInfo {
		Gene gene;

		public NCRNAInfo(Gene g) {
			super(new GenomicRegionVector(g.id, g.chr, g.strand, g.getMergedTranscript(true)));

			igname = g.getSymbol() + " : " + g.biotype;
			gene = g;
		}
	}

	/**
	 * Compares a target's raw replicate counts with those of a related gene, a parent or an
	 * antisense gene, for every pair of conditions and every replicate pairing. With two
	 * conditions of three replicates each the constructor creates 1 × 3 × 3 = 9 DiffObjects. The
	 * caller must BH-adjust those DiffObjects' p-values before classify runs, because classify
	 * reads adjusted_pval.
	 */
	static class ParentDiffExpressionCheck {
		DiffResult target;
		DiffResult parent;

		Vector<DiffObject> diffs = new Vector<>();
		boolean consistent = false;
		double pval = 1;
		double meanfc = 0;
		UPair<String> up;
		/**
		 * Both results must already carry raw_values from setDetailInfos, with the same number of
		 * conditions and replicates, since the target's indexes are used on the parent too.
		 */
		public ParentDiffExpressionCheck(UPair<String> up, DiffResult target, DiffResult parent) {
			this.up=up;
			System.out.printf("%s will test: %s with parent: %s\n", up, target, parent);
			this.target = target;
			this.parent = parent;

			// ci and cj walk each unordered pair of conditions. raw_values holds two entries, so
			// only the pair (0, 1) runs.
			for (int ci = 0; ci < target.raw_values.size(); ci++) {
				Vector<Double> target_c1 = (Vector<Double>) target.raw_values.get(ci);
				Vector<Double> parent_c1 = (Vector<Double>) parent.raw_values.get(ci);

				for (int cj = ci + 1; cj < target.raw_values.size(); cj++) {
					Vector<Double> target_c2 = (Vector<Double>) target.raw_values.get(cj);
					Vector<Double> parent_c2 = (Vector<Double>) parent.raw_values.get(cj);

					for (int ri = 0; ri < target_c1.size(); ri++) {

						for (int rj = 0; rj < target_c2.size(); rj++) {
							// Each DiffObject pairs the target's counts for replicate ri of the
							// first condition and rj of the second. The parent's counts for the
							// same two replicates travel in the DiffSrc.
							DiffSrc src = new DiffSrc<>("c" + ci, "r" + ri, "c" + cj, "r" + rj, parent_c1.get(ri),
									parent_c2.get(rj));
							DiffObject diffo = new DiffObject(src, null, target_c1.get(ri), target_c2.get(rj));
							diffs.add(diffo);
						}
					}
				}
			}
			System.out.printf("check %s with %s diff infos: %s\n", target, parent, diffs);
		}

		/**
		 * The single credibility level passed to getCredibilities; classify reads indexes 0 and 1
		 * of each returned vector.
		 */
		static Vector<Double> TOTEST = ObjectGetter.toVector(new Double[] { 0.75 });

		/**
		 * pval becomes the largest adjusted p-value over all replicate pairings, so one weak
		 * pairing makes the whole check weak; with no diffs it stays 1.0. The check counts as
		 * consistent when every pairing has entry 0 above zero or every pairing has entry 1 below
		 * zero. With no diffs both counts equal zero, so such a check is marked consistent.
		 */
		public void classify() {

			pval = NumUtils.max(diffs, _do -> _do.adjusted_pval, 1.0);

			Vector<Vector<Double>> data = ObjectGetter.map(diffs, _do -> _do.getCredibilities(TOTEST));

			boolean pos_cons = ObjectGetter.filteredSize(data, _do -> _do.get(0) > 0.0) == diffs.size();
			boolean neg_cons = ObjectGetter.filteredSize(data, _do -> _do.get(1) < 0.0) == diffs.size();

			System.out.printf("%s will test: %s with parent: %s pos cons: %s neg cons: %s\n", up, target, parent, pos_cons, neg_cons);
			if (!(pos_cons || neg_cons))
				return;

			consistent = true;

			// meanfc is the average midpoint of the two entries. Example: pairings with (0.4, 1.2)
			// and (0.6, 1.0) give midpoints 0.8 and 0.8, so meanfc is 0.8. An inconsistent check
			// keeps meanfc at 0.
			meanfc = NumUtils.mean(data, _do -> 0.5 * (_do.get(0) + _do.get(1)));

		}

	}

	/**
	 * A region under test plus its peak proximity and its links to antisense and parent checks.
	 * next_peak_dist stays -1 until addNearestPeaks finds a candidate peak, and rows at -1 are
	 * left out of both the close and the distant classes.
	 */
	public static class IGInfo extends FoldChangeCalculator.IntergenicInfo {
		/**
		 * Set by checkParentGene when no parent intron contains the region; clean drops such rows.
		 */
		boolean invalid = false;
		Region1D region;
		Vector<TFPeak> nearest_peaks = new Vector<>();
		int next_peak_dist = -1;

		DiffResult<MappedEntity> parent_diff;

		DiffResult<MappedEntity> antisense_diff;

		ParentDiffExpressionCheck parent_diffe = null;
		ParentDiffExpressionCheck antisense_diffe = null;

		/**
		 * The region vector itself serves as the Region1D used for peak distances.
		 */
		IGInfo(GenomicRegionVector grv) {
			super(grv);
			region = grv;
		}

		/**
		 * start and end arrive as text from the parsed row; Integer.parseInt throws
		 * NumberFormatException if either is not a plain integer.
		 */
		public IGInfo(ObjectGetter og) {
			super(og);
			region = new Region1D<>(Integer.parseInt(start), Integer.parseInt(end));
		}

		public String toString() {
			return igname;
		}

		/**
		 * Builds a corrected copy of dr. Each check present that is not consistent clears the
		 * significance flag. The fold change becomes whichever of the current value and the
		 * check's meanfc has the smaller magnitude, and the adjusted p-value becomes the larger of
		 * the two. Example: mean_fc 2.0, parent meanfc -0.5 and antisense meanfc 1.0 give -0.5
		 * after the parent step, and it stays -0.5. An inconsistent check still has meanfc 0, so
		 * it pulls the copy's fold change to 0.
		 */
		public <A> DiffResult<A> recheck(DiffResult<A> dr, A obj) {

			DiffResult<A> rv = DiffResult.convert(dr, obj);

			for (int i = 0; i < 2; i++) {
				ParentDiffExpressionCheck src = i == 0 ? parent_diffe : antisense_diffe;
				if (src != null) {

					if (!src.consistent)
						rv.signif = false;
					rv.mean_fc = Math.abs(rv.mean_fc) < Math.abs(src.meanfc) ? rv.mean_fc : src.meanfc;

					rv.adj_pval = Math.max(rv.adj_pval, src.pval);
				}

			}
			// The copy is stored as dr.linked, so table columns read it through getLinked; calling
			// again replaces the earlier copy.
			dr.linked = rv;

			return rv;
		}

		/**
		 * Needs each chromosome's peak list sorted by start, as readPeaks leaves it. The peak at
		 * the searched index for the region start and the peak after it become candidates. The
		 * distance is 0 if any candidate overlaps the region. Otherwise it is the smallest gap
		 * between any candidate edge and any region edge.
		 */
		public void addNearestPeaks(PeakInfo peaks) {

			Vector<TFPeak> v = peaks.chr2peaks.get(chr);
			if (v == null || v.size() == 0)
				return;

			// The comparator orders peaks by start against the region's first coordinate.
			Pair<Boolean, Integer> hit = VectorUtils.binarySearch(v, region.getX1(), (_tf, _i) -> Integer.compare(_tf.start, _i));

			for (int i = hit.getSecond() - 1; i <= hit.getSecond() + 1; i++) {
				if (i < 0)
					continue;
				if (i >= v.size())
					continue;

			}

			// The searched index can fall outside the list, so it is range-checked before use; the
			// following peak needs only the upper check.
			if (hit.getSecond() >= 0 && hit.getSecond() < v.size())
				nearest_peaks.add(v.get(hit.getSecond()));
			if (hit.getSecond() < v.size() - 1)
				nearest_peaks.add(v.get(hit.getSecond() + 1));

			// Candidates accumulate over calls, so with several PeakInfo sets the overlap test and
			// the distance cover every set seen so far.
			if (ObjectGetter.filteredSize(nearest_peaks, _t -> region.getOverlap(_t.start, _t.end) > 0) > 0) {
				next_peak_dist = 0;
				return;
			}

			if (nearest_peaks.size() == 0)
				return;

			// Example: region 1000–2000 and the only candidate peak at 2300–2500 give min(1300,
			// 1500, 300, 500) = 300.
			next_peak_dist = NumUtils.min(nearest_peaks, _t -> NumUtils.min(Math.abs(_t.start - region.getX1()),
					Math.abs(_t.end - region.getX1()), Math.abs(_t.start - region.getX2()),

					Math.abs(_t.end - region.getX2())));

		}
	}

	/**
	 * An intronic region that also records the id of its single same-strand overlapping gene.
	 */
	public static class IntronInfo extends IGInfo {
		String gene;

		/**
		 * Strand is parsed with GenomicUtils.getStrand, so "+" or "true" means the plus strand.
		 * gene is set only when exactly one same-strand gene overlaps;
		 * otherwise it stays null.
		 */
		public IntronInfo(ObjectGetter og, GTFAnnotation gtf) {
			super(og);
			// Boolean.TRUE.equals counts a null strand result as the minus strand instead of
			// failing on unboxing.
			boolean rs = Boolean.TRUE.equals(GenomicUtils.getStrand(strand));
			Vector<GTFAnnotation.GeneLookupInfo> ovgenes = ObjectGetter
					.toVector(gtf.getOverlappingGeneInfos(chr, region.getX1(), region.getX2()));
			// Only genes on the region's own strand count; antisense genes are handled later by
			// checkAntisense.
			Vector<GTFAnnotation.GeneLookupInfo> sovgenes = ObjectGetter.filter(ovgenes, _g -> _g.strand == rs);
			if (sovgenes.size() == 1) {
				gene = sovgenes.get(0).gene;

			}
		}

	}

	/**
	 * Draws one scatter series per non-empty SignifInfo class, with x the mean log2 fold change
	 * and y the negative log10 adjusted p-value; a p-value of 0.001 plots at y = 3. Each legend
	 * shows the class size and the counts of positive and negative fold changes. Returns null when
	 * every class is empty, so callers must handle a null image.
	 */
	public static <A> BufferedImage getVulcano(PlotCreator pc, SignifInfo si, String title, Object... format) {
		int nplotted = 0;
		for (Pair<String, Vector<UPair<Double>>> info : si.getInfos()) {
			if (info.getSecond().size() == 0)
				continue;

			int nup = ObjectGetter.filteredSize(info.getSecond(), _p -> _p.getSecond() > 0.0);
			int ndn = ObjectGetter.filteredSize(info.getSecond(), _p -> _p.getSecond() < 0.0);

			pc.scatter(String.format("%s (%d) up:%d dn: %d", info.getFirst(), info.getSecond().size(), nup, ndn),
					info.getSecond(), _p -> _p.getSecond(), _p -> -NumUtils.logN(_p.getFirst(), 10));

			nplotted++;
		}

		if (nplotted == 0)
			return null;

		pc.setTitle(title, format);
		pc.setLabels("log2(meanfc)", "-log10(adjpval)", "top");

		return pc.getImage();
	}

	/**
	 * Same plot as the SignifInfo overload, but it classifies the data itself with SIGFILTER and
	 * caps the y axis. The cap is the largest negative log10 p-value plus 1.5, so a smallest
	 * p-value of 1e-4 gives a limit of 5.5.
	 */
	public static <A> BufferedImage getVulcano(PlotCreator pc, Vector<DiffResult<A>> data, DiffSigSettings SIGFILTER,
			String title, Object... format) {
		int nwritten = 0;

		SignifInfo si = SIGFILTER.getSignifInfo(data);

		double maxp = 0;
		for (Pair<String, Vector<UPair<Double>>> p : si.getInfos()) {
			if (p.getSecond().size() == 0)
				continue;

			nwritten++;

			maxp = Math.max(maxp,
					NumUtils.max(p.getSecond(), _dr -> -NumUtils.logN(_dr.getFirst(), 10.0)));

			pc.scatter(String.format("%s (%d) up: %d dn: %d", p.getFirst(), p.getSecond().size(),
					ObjectGetter.filteredSize(p.getSecond(), _d -> _d.getSecond() > 0),
					ObjectGetter.filteredSize(p.getSecond(), _d -> _d.getSecond() < 0)), p.getSecond(),
					_dr -> _dr.getSecond(), _dr -> -NumUtils.logN(_dr.getFirst(), 10.0));
		}

		// The margin is added even when nothing was drawn; that case still returns null below.
		maxp += 1.5;

		if (nwritten == 0)
			return null;

		pc.setTitle(title, format);
		pc.setLabels("log2(meanfc)", "-log10(adjpval)", "top");
		pc.setLimits(null, null, 0.0, maxp);

		return pc.getImage();
	}

	/**
	 * One peak row. Column 0 is the chromosome with its first three characters removed, so "chr1"
	 * becomes "1". Columns 1 to 3 hold start, end and an integer signal.
	 */
	public static class TFPeak {
		public String TF;
		public String chr;
		public int start;
		public int end;
		public int signal;

		public TFPeak(String TF, FileUtils.Converter c) {
			this.TF = TF;
			chr = c.toString(0).substring(3);
			start = c.toInt(1);
			end = c.toInt(2);
			signal = c.toInt(3);
		}

		public String toString() {
			return String.format("%s:%s (%d-%d) signal: %d", TF, chr, start, end, signal);
		}
	}

	/**
	 * readPeaks fills and sorts chr2peaks. lookup is built from it on the first overlap query and
	 * is never rebuilt, so peaks added after that query are not found.
	 */
	public static class PeakInfo {
		public HashMap<String, Vector<TFPeak>> chr2peaks = new HashMap<String, Vector<TFPeak>>();
		KeyedIntervalForest<TFPeak, String> lookup;

		/**
		 * synchronized so two first calls cannot both build the forest at the same time.
		 */
		public synchronized Vector<TFPeak> getOverlapping(String chr, int start, int end) {

			if (lookup == null) {

				lookup = new KeyedIntervalForest<>(_t -> _t.chr, _t -> _t.start, _t -> _t.end);

				for (Vector<TFPeak> v : chr2peaks.values()) {
					ObjectGetter.apply(v, _t -> lookup.add(_t));
				}
			}

			return lookup.getIntersecting(chr, start, end);
		}
	}

	/**
	 * Reads a whole tab-separated peak file, groups the peaks by chromosome and sorts each list by
	 * start, the order that addNearestPeaks' binary search relies on.
	 */
	public static PeakInfo readPeaks(String TF, File f) {

		FileUtils.StringSplitter SP = FileUtils.getRecordSplitter("\t");
		// One Converter is reused for every line, so each TFPeak copies its fields out in its
		// constructor before the next line overwrites them.
		FileUtils.Converter C = new FileUtils.Converter();
		Vector<TFPeak> peaks = ObjectGetter.map(FileUtils.getLineIterator(f), _l -> {
			C.set(SP.split(_l));

			return new TFPeak(TF, C);

		});

		PeakInfo pks = new PeakInfo();

		// updateV appends each peak to its chromosome's list, creating the list on first use.
		ObjectGetter.apply(peaks, _p -> MapBuilder.updateV(pks.chr2peaks, _p.chr, _p));

		ObjectGetter.apply(pks.chr2peaks.values(), _v -> NumUtils.sort(_v, _t -> _t.start, false));

		return pks;
	}

	static void peaks2gedi(PeakInfo pi) {

	}

	/**
	 * Plots a cumulative histogram of peak distances for rows that have one, with the x axis fixed
	 * at 0–10000 bp. Returns false without plotting when no row has a distance.
	 */
	static boolean addPeakHist(String name, Vector<DiffResult> d, PlotCreator pc) {
		Vector<DiffResult> fdata = ObjectGetter.filter(d, _d -> ((IGInfo) _d.obj).next_peak_dist >= 0);
		if (fdata.size() == 0)
			return false;

		pc.cumhist(String.format("%s (%d)", name, fdata.size()), fdata, _d -> ((IGInfo) _d.obj).next_peak_dist,
				fdata.size(), false, true);
		pc.setLimits(0.0, 10000.0, null, null);
		pc.setLabels("distance", "freq", "topleft");
		return true;
	}

	/**
	 * Splits rows that have a peak distance at max_dist, with max_dist itself counting as close,
	 * and plots a cumulative fold-change distribution for each non-empty side. Returns the close
	 * rows.
	 */
	static Vector<DiffResult> addPeakFCHist(Vector<DiffResult> d, int max_dist, PlotCreator pc) {
		Vector<DiffResult> fdata = ObjectGetter.filter(d, _d -> ((IGInfo) _d.obj).next_peak_dist >= 0);
		Vector<DiffResult> sig = ObjectGetter.filter(fdata, _d -> ((IGInfo) _d.obj).next_peak_dist <= max_dist);
		Vector<DiffResult> bg = ObjectGetter.filter(fdata, _d -> ((IGInfo) _d.obj).next_peak_dist > max_dist);

		if (bg.size() > 0)
			pc.cumhist(String.format("bg (%d)", bg.size()), bg, _d -> _d.mean_fc, bg.size(), false, true);

		if (sig.size() > 0)
			pc.cumhist(String.format("close (<=%d bp) (%d)", max_dist, sig.size()), sig, _d -> _d.mean_fc, sig.size(),
					false, true);

		pc.setLabels("log2(FC)", "freq", "topleft");
		return sig;
	}

	/**
	 * Pixel width the zoomed region plot is scaled to; frames are 100 pixels wider.
	 */
	static int target_width = 1200;
	static RegionPlot.RegionDecorator pos_strand = new RegionPlot.RegionDecorator(new Color(0, 0, 255), true);
	static RegionPlot.RegionDecorator neg_strand = new RegionPlot.RegionDecorator(new Color(185, 0, 0), true);
	static RegionPlot.RegionDecorator pos_strand_tr = new RegionPlot.RegionDecorator(new Color(0, 0, 100), true);
	static RegionPlot.RegionDecorator neg_strand_tr = new RegionPlot.RegionDecorator(new Color(100, 0, 0), true);
	static RegionPlot.RegionDecorator tf_decorator = new RegionPlot.RegionDecorator(new Color(100, 100, 100), true);
	/**
	 * Category key for ZoomedCoordinateConverter. Target exons, peaks and gene transcripts are all
	 * added under it, so they get exon_zoom instead of the background zoom.
	 */
	static Object EXON = new Object();
	static double exon_zoom = 0.3;
	static double default_zoom = 0.001;

	/**
	 * Draws the coverage of one condition pair's samples around a region, together with gene
	 * models and TF peaks, with each sample scaled by its size factor.
	 */
	static class CondPairViewer {

		UPair<String> condition;
		HashSet<PeakInfo> peaks;

		Vector<Sample> samples1 = new Vector<Sample>();
		Vector<Sample> samples2 = new Vector<Sample>();
		HashMap<String, GenomicRegionVector> IG_VECTORS = new HashMap<String, GenomicRegionVector>();
		HashMap<String, GenomicRegionVector> Intron_VECTORS = new HashMap<String, GenomicRegionVector>();

		GTFAnnotation annot;

		HashMap<Sample, Double> sample2norm = new HashMap<Sample, Double>();

		/**
		 * Each sample's scale is the largest size factor among the pair's samples divided by its
		 * own, so factors 200 and 100 give 1.0 and 2.0. A sample whose name has no size factor
		 * makes the unboxing in NumUtils.max fail.
		 */
		public CondPairViewer(UPair<String> condition, GTFAnnotation annot,
				HashMap<String, Vector<Sample>> cond2s, HashSet<PeakInfo> peaks,
				HashMap<String, Integer> sizefactors) {

			this.peaks=peaks;
			this.annot = annot;
			this.condition = condition;
			
			Vector<Pair<Sample, Integer>> s2sf = new Vector<>();

			for (Map.Entry<String, Vector<Sample>> e : cond2s.entrySet()) {

				String cn = e.getKey();
				// Conditions outside the pair are skipped, so cond2s may hold every condition.
				if (!condition.getFirst().equals(cn) && !condition.getSecond().equals(cn))
					continue;

				boolean cond1 = condition.getFirst().equals(cn);
				Vector<Sample> s = cond1 ? samples1 : samples2;
				
				for (Sample sample : e.getValue()) {
					s2sf.add(Pair.create(sample, sizefactors.get(sample.getName())));
				}

				s.addAll(e.getValue());

			}

			int maxsf = NumUtils.max(s2sf, _p -> _p.getSecond());

			for (Pair<Sample, Integer> p : s2sf) {
				
				// Adding 0.0 forces floating-point division; plain int division would turn 200 /
				// 300 into 0.
				double norm = maxsf / (p.getSecond() + 0.0);				
				
				sample2norm.put(p.getFirst(), norm);
			}
		}

		/**
		 * The window is the region widened by around on both sides, clamped at 0, then stretched
		 * to cover every overlapping peak in full. All drawn coordinates are shifted so the window
		 * starts at 0. A first zoom pass measures the zoomed length. Its exon zoom is then
		 * rescaled so the zoomed length comes close to target_width, and a second converter is
		 * built with that zoom. The method throws when the first pass exceeds 25000.
		 */
		public <A> ZoomedMultiPicPlaneFrame plotData(
				String chr , int start, int end, boolean strand,
					String name, GenomicRegionVector target, int around ) {

			
			int s_start = Math.max(0, start - around);
			int s_end = end + around ;
			
			Vector<TFPeak> peaks2show = new Vector<TFPeak>();
			// peaks is a set of the two conditions' PeakInfos, so one shared PeakInfo is scanned
			// only once.
			for (PeakInfo pi : peaks) {
				// A condition without peaks gives a null entry.
				if (pi == null)
					continue;
				Vector<TFPeak> v = pi.chr2peaks.get(chr);

				if (v == null)
					continue;

				// Copies into effectively final locals so the lambda can read them.
				int S = s_start;
				int E = s_end;
				peaks2show.addAll(ObjectGetter.filter(v, _t -> Region1D.getOverlap(_t.start, _t.end, S, E) > 0));
				
			}
			
			if (peaks2show.size() > 0) {
				int tf_start = NumUtils.min(peaks2show, _t -> _t.start);
				int tf_end = NumUtils.max(peaks2show, _t -> _t.end);
				
				s_start=Math.min(s_start,tf_start);
				s_end=Math.max(s_end, tf_end);
				
			}

			
			// TRANS shifts genomic coordinates to window coordinates: with s_start 10000, base
			// 10250 maps to 250.
			final int TRANS = -s_start;
			final int R1=s_start;
			final int R2=s_end+1;

			Vector<Pair<Gene, RegionVector>> genes = ObjectGetter
					.map(annot.getOverlappingGeneInfos(chr, s_start, s_end), _gli -> {
						Gene g = annot.getGene(_gli.gene);
						// Each gene's merged transcript is cut to the window and shifted to window
						// coordinates; R2 is one past s_end so the end base is kept.
						return Pair.create(g, g.getMergedTranscript(true).cut(R1,R2).translate(TRANS));
					});

		
			
			
			
			
			// The window length is inclusive of both ends, so 100–199 has length 100.
			int length = s_end + 1 - s_start;

			final double IG_ZOOM = 0.01;

			ZoomedCoordinateConverter zooming = new ZoomedCoordinateConverter(length, IG_ZOOM, null);

			zooming.addCategory(EXON, exon_zoom, null);

			int rv_offset = -s_start;
			RegionVector rv_toshow = target.translate(rv_offset);

			// Groups peaks by TF name so each TF gets its own annotation track; name2peaks holds
			// the same peaks already shifted to window coordinates.
			HashMap<String, HashSet<TFPeak>> name2tf = ObjectGetter.buildReverseMultiMap(peaks2show, (ObjectGetter.MapGetter<TFPeak, String>) _t -> _t.TF);
			final int S = rv_offset;
			HashMap<String, HashSet<Region1D>> name2peaks = ObjectGetter.buildMultiMap(peaks2show, _t -> _t.TF,
					_t -> new Region1D<>(_t.start + S, _t.end + S));
					
			System.out.printf("toshow : %s in %d,%d peaks: %s L: %d around: %d\n",rv_toshow,s_start,s_end,name2tf,length,around);
			System.out.printf("genes: %s\n",ObjectGetter.map(genes, _g -> _g.getSecond() ));
			// Regions must be added under the category before update for them to get the exon
			// zoom.
			ObjectGetter.apply(rv_toshow.getRegions(), _r -> zooming.addRegion(_r, EXON));
			
			
			
			
			for (HashSet<Region1D> v : name2peaks.values()) {
				ObjectGetter.apply(v, _r -> zooming.addRegion(_r, EXON));
			}
			
			for (Pair<Gene, RegionVector> gr : genes) {
				ObjectGetter.apply(gr.getSecond().getRegions(), _r -> zooming.addRegion(_r, EXON));
			}

			zooming.update();

			int zl = zooming.getZoomedLength();
			System.out.printf("zooming length: %d (l: %d orig: %d) target: %d\n", zl, length, zooming.getOriginalLength(), target_width);
			
			
			if ( zl > 25000 )
				throw new FRuntimeException("invalid length :%d at %s orig: %d\n",zl,name,length);

			// Example: a zoomed length of 3000 with target width 1200 gives correct 0.4, so exon
			// zoom 0.3 becomes 0.12.
			double correct = (double) (target_width) / zl;

			double c_def = correct * default_zoom;
			double c_ex = correct * exon_zoom;

			System.out.printf("zooming: default: %2.5f, exon:  %2.5f\n", c_def, c_ex);

			// The second converter keeps IG_ZOOM for the background and uses the rescaled exon
			// zoom. It needs the same regions added again before its own update.
			ZoomedCoordinateConverter czooming = new ZoomedCoordinateConverter(length, IG_ZOOM, null);
			czooming.addCategory(EXON, c_ex, null);
			ObjectGetter.apply(rv_toshow.getRegions(), _r -> czooming.addRegion(_r, EXON));
			
			for (HashSet<Region1D> v : name2peaks.values()) {
				ObjectGetter.apply(v, _r -> czooming.addRegion(_r, EXON));
			}
			
			for (Pair<Gene, RegionVector> gr : genes) {
				ObjectGetter.apply(gr.getSecond().getRegions(), _r -> czooming.addRegion(_r, EXON));
			}

			czooming.update();

			System.out.printf("czoooming widht: %d mapping of %d,%d -> %d,%d\n",czooming.getZoomedLength(),rv_toshow.getX1(),rv_toshow.getX2(), 
					
					czooming.getConvertedCoordinate(rv_toshow.getX1()),czooming.getConvertedCoordinate(rv_toshow.getX2()));
					
			
			
			AbstractZoomedMultiPicPlane _plot = new AbstractZoomedMultiPicPlane(null, null, czooming.getOriginalLength());

			_plot.setZoomedConverter(czooming);

			RegionPicturePane rpp = _plot.createRegionPane("annotation");
			rpp.addRegion(name + ":" + target.getType(), null, rv_toshow)
					.setDefaultDecorator(strand ? pos_strand_tr : neg_strand_tr);

			for (Pair<Gene, RegionVector> gr : genes) {
				// The whole gene span as one region, its end made exclusive by the +1, then cut
				// and shifted like the transcripts.
				RegionVector grv = new RegionVector(
						ObjectGetter.toVector(new Region1D[] { new Region1D(gr.getFirst().start, gr.getFirst().end + 1) }),
						true).cut(s_start, s_end).translate(-s_start);
				rpp.addRegion(gr.getFirst().name + ":" + gr.getFirst().biotype, null, grv)
						.setDefaultDecorator(gr.getFirst().strand ? pos_strand_tr : neg_strand_tr);

				rpp.addRegion(gr.getFirst().name + ":tr", null, gr.getSecond())
						.setDefaultDecorator(gr.getFirst().strand ? pos_strand_tr : neg_strand_tr);
			}

			for (String tfname : name2tf.keySet()) {
				rpp.addRegion(tfname, null, ObjectGetter.toVector(name2peaks.get(tfname))).setDefaultDecorator(tf_decorator);

			}

			ZoomedMultiPicPlaneFrame zmppf = new ZoomedMultiPicPlaneFrame(_plot);
			zmppf.setAutoSize(target_width + 100, 600);
			zmppf.setSize(target_width + 100, 600);
			zmppf.setTitle(name + " " + condition);

			DataPicturePane dpp = _plot.createDataPane("data");

			double maxv = 0;

			// Each sample gets two tracks, labeled + and - for the first and second coverage
			// arrays. The color pairs tell the two conditions apart.
			for (int i = 0; i < 2; i++) {

				Vector<Sample> sv = i == 0 ? samples1 : samples2;
				String n = condition.get(i == 0);
				Color sc = i == 0 ? Color.BLUE : Color.GREEN;
				Color asc = i == 0 ? Color.RED : Color.BLACK;

				for (Sample s : sv) {
					Pair<int[], int[]> cov = s.get_coverage(chr, s_start, s_end);

					double[] d1 = norm(cov.getFirst(), sample2norm.get(s));
					double[] d2 = norm(cov.getSecond(), sample2norm.get(s));

					maxv = Math.max(maxv, NumUtils.maxDouble(d1));
					maxv = Math.max(maxv, NumUtils.maxDouble(d2));

					dpp.addData(s.getName() + "+", sc, null).setDenseData(d1);

					dpp.addData(s.getName() + "-", asc, null).setDenseData(d2);

				}

			}

			System.out.printf("will add dpp with maxv: %2.5f\n", maxv);
			// One maximum shared by every track keeps all tracks on the same log scale starting at
			// 0.
			dpp.getHeader().setLogScale(true);
			dpp.getHeader().setMaxValue(maxv);
			dpp.getHeader().setMinValue(0.0);
			dpp.update();

			_plot.update(true);

			return zmppf;
		}
		
		/**
		 * Fills the locus from an IGInfo-derived object. NCRNAInfo uses its own region vector.
		 * IntronInfo is looked up in Intron_VECTORS and a plain IGInfo in IG_VECTORS, both by
		 * igname.
		 */
		public <A> ZoomedMultiPicPlaneFrame plotData(DiffResult<A> dr, int around) {
			
			String name=null;
			String chr=null;
			int start=0;
			int end=0;
			
			GenomicRegionVector target=null;
			boolean strand=true;
			if ((dr.obj instanceof NCRNAInfo) || (dr.obj instanceof IGInfo) || (dr.obj instanceof IntronInfo) ) {
				
				IGInfo ig=(IGInfo) dr.obj;

				// Looked up before the NCRNAInfo override, so for a non-coding gene this lookup
				// result is replaced.
				target = (dr.obj instanceof IntronInfo) ? Intron_VECTORS.get(ig.igname) : IG_VECTORS.get(ig.igname);

				if (dr.obj instanceof NCRNAInfo)
					target = ig.regvec;
				
				chr=ig.chr;
				start=Integer.parseInt(ig.start);
				end=Integer.parseInt(ig.end);
				strand=GenomicUtils.getStrand(ig.strand);
				name=ig.igname;
			} 
			
		
			return plotData(chr,start, end, strand, name,target, around);
			
			
		}

		/**
		 * Multiplies each count by f into a new array and leaves d unchanged.
		 */
		public double[] norm(int[] d, double f) {
			double[] rv = new double[d.length];
			for (int i = 0; i < d.length; i++)
				rv[i] = f * d[i];

			return rv;
		}
	}
	
	public static <A> void showGenomicData(DiffResult<A> dr, int around, 
			HashMap<String,Vector<Sample>> cond2ds, 
			HashSet<PeakInfo> peaks) {
		
		
	}
	
	/**
	 * Partitions one region type's results for a condition pair into significant and not
	 * significant. It also splits them into close and distant at the CLOSE peak-distance
	 * threshold, and keeps the significant part of each. When only_consistent is set, significance
	 * needs the table's consistency flag and ignores the p-value cutoff. classify derives every
	 * subset from data.
	 */
	static class ClassifiedDiffInfos<A extends IGInfo> {
		boolean only_consistent = false;
		UPair<String> condition;
		String typename;
		Vector<DiffResult<A>> data;

		Vector<DiffResult<A>> signif_data;
		Vector<DiffResult<A>> unsignif_data;

		Vector<DiffResult<A>> close_data;
		Vector<DiffResult<A>> unclose_data;

		Vector<DiffResult<A>> signif_and_distant_data;

		Vector<DiffResult<A>> signif_and_close_data;
		DiffSigSettings SIGFILTER;
		/**
		 * Cache for getNormed, built on first use.
		 */
		ClassifiedDiffInfos<A> normed=null;
		int CLOSE=0;

		public ClassifiedDiffInfos(UPair<String> condition, String typename, Vector<DiffResult<A>> data, DiffSigSettings SIGFILTER,
				int CLOSE, Collection<PeakInfo> peakinfos) {
			this(condition, typename, data, SIGFILTER, CLOSE, peakinfos, false);
		}

		/**
		 * With null data nothing is classified and every subset stays null. Each non-null PeakInfo
		 * is applied to every row, so peak distances accumulate across sets.
		 */
		public ClassifiedDiffInfos(UPair<String> condition, String typename, Vector<DiffResult<A>> data, DiffSigSettings SIGFILTER,
				int CLOSE, Collection<PeakInfo> peakinfos, boolean only_consistent) {
			this.only_consistent=only_consistent;
			this.CLOSE=CLOSE;
			this.SIGFILTER = SIGFILTER;
			this.condition = condition;
			this.typename = typename;
			this.data = data;

			if (this.data == null)
				return;

			if (peakinfos != null)
				for (PeakInfo pi : peakinfos) {
					
					if (pi == null)
						continue;
					
					ObjectGetter.apply(data, _d -> ((IGInfo) _d.obj).addNearestPeaks(pi));
				}

			classify();

		}

		public void filterToExpressed() {
			
			// Keeps rows whose higher condition mean of raw counts reaches min_expr_level: means 4
			// and 12 pass a cutoff of 10.
			data=ObjectGetter.filter(data, _d -> _d.higher_mean_read_num >= SIGFILTER.min_expr_level);
			
		}
		
		/**
		 * Built once and cached. Each row is rechecked against its parent and antisense checks,
		 * and the corrected rows are classified with only_consistent set. Must not run before the
		 * checks are classified, since the cache is never rebuilt.
		 */
		ClassifiedDiffInfos<A> getNormed() {
			if (normed!=null)
				return normed;
			
			Vector<DiffResult<A>> nd = new Vector<>();
			for(DiffResult<A> d : data) {
				IGInfo igi=(IGInfo) d.obj;
				
				nd.add(igi.recheck(d, d.obj));
				
			}
			
			// Peak infos are passed as null because the converted rows keep the same region
			// objects, whose distances are already set; applying the peaks again would add
			// duplicate candidates.
			return normed=new ClassifiedDiffInfos<>(condition, typename, nd, SIGFILTER,CLOSE,null, true);
		}
				
				
				

		/**
		 * Close means a distance of at most CLOSE, and rows without a distance fall into neither
		 * the close nor the distant class.
		 */
		void classify() {
			signif_data = SIGFILTER.getSignificants(data, false, only_consistent);
			unsignif_data = SIGFILTER.getSignificants(data, true, only_consistent);

			Vector<DiffResult<A>> with_dist = ObjectGetter.filter(data, _d -> ((IGInfo) _d.obj).next_peak_dist >= 0);

			close_data = ObjectGetter.filter(with_dist, _d -> ((IGInfo) _d.obj).next_peak_dist <= CLOSE);
			unclose_data = ObjectGetter.filter(with_dist, _d -> ((IGInfo) _d.obj).next_peak_dist > CLOSE);

			signif_and_close_data = SIGFILTER.getSignificants(close_data, false, only_consistent);

			signif_and_distant_data = SIGFILTER.getSignificants(unclose_data, false, only_consistent);

		}

		/**
		 * Drops rows that checkParentGene marked invalid and rebuilds every subset.
		 */
		void clean() {
			data = ObjectGetter.filter(data, _d -> !((IGInfo) _d.obj).invalid);
			classify();
		}

		/**
		 * Plots the significant distant and significant close fold-change distributions, each only
		 * when it holds at least two rows. Returns null when neither was drawn, though the title
		 * and labels are already set on pc by then.
		 */
		public BufferedImage getFCCumHist(PlotCreator pc) {

			int nplots = 0;

			if (signif_and_distant_data.size() > 1) {
				pc.cumhist(String.format("distant (>%d bp) (%d)", CLOSE, signif_and_distant_data.size()),
						signif_and_distant_data, _d -> _d.mean_fc, signif_and_distant_data.size(), false, true);

				nplots++;
			}

			if (signif_and_close_data.size() > 1) {
				pc.cumhist(String.format("close (<=%d bp) (%d)", CLOSE, close_data.size()), signif_and_close_data,
						_d -> _d.mean_fc, signif_and_close_data.size(), false, true);

				nplots++;
			}
			
			// The product is zero when any of the four counts is zero, and the enrichment test is
			// skipped in that case.
			int mult=data.size()*signif_data.size()*close_data.size()*signif_and_close_data.size();
			if (mult==0) {
				pc.setTitle(String.format("%s %s", condition, typename));
			} else {
				// Hypergeometric test of significant rows among close ones: for example 1000 rows,
				// 100 significant, 50 close and 20 both.
				double hypo_pval = Hypergeometric.getHypergeomEnrichmentPvalue(data.size(), signif_data.size(),
						close_data.size(), signif_and_close_data.size());
				pc.setTitle(String.format("%s %s\nHG-pval: %g", condition, typename, hypo_pval));
			}
			
			pc.setLabels("log2(FC)", "freq", "bottomright");

			if (nplots == 0)
				return null;

			return pc.getImage();
		}

		/**
		 * Draws the non-significant rows as "bg" and the significant rows as "sig". Each is drawn
		 * only when the other set is non-empty and its own rows include one with a peak distance.
		 * Returns null when neither was drawn.
		 */
		public BufferedImage getDistancePlot(PlotCreator pc) {

			if (data == null)
				return null;
			// has peak distance plot

			int npeaks = 0;
			if (ObjectGetter.csize(signif_data) > 0 && addPeakHist("bg", ObjectGetter.convert(unsignif_data), pc))
				npeaks++;

			if (ObjectGetter.csize(unsignif_data) > 0 && addPeakHist("sig", ObjectGetter.convert(signif_data), pc))
				npeaks++;

			if (npeaks == 0)
				return null;

			pc.setTitle(condition + " " + typename);

			return pc.getImage();
		}

		public BufferedImage getVulcano(PlotCreator pc) {
			return FoldChangeOverview.getVulcano(pc, data, SIGFILTER, "%s " + typename, condition);
		}
	}

	/**
	 * Everything computed for one condition pair: gene results, the three classified region sets,
	 * the peak sets and the viewer. In main, SIGFILTER and peakinfos are set first. Then come
	 * setGeneData, setGeneDetailInfos (which builds ncrna), the intergenic and intronic setters
	 * and their detail infos, and last the antisense and parent checks.
	 */
	public static class DiffInfos {
		UPair<String> condition;
		CondPairViewer viewer;

		Vector<DiffResult<MappedEntity>> gene_data;

		Vector<DiffResult<MappedEntity>> signif_gene_data;

		ClassifiedDiffInfos<NCRNAInfo> ncrna = null;
		ClassifiedDiffInfos<IGInfo> intergenic = null;
		ClassifiedDiffInfos<IntronInfo> intronic = null;

		int CLOSE;
		HashSet<PeakInfo> peakinfos;

		DiffSigSettings SIGFILTER;

		public DiffInfos(UPair<String> cond, int CLOSE) {
			condition = cond;
			this.CLOSE = CLOSE;
		}

		/**
		 * For each row, collects overlapping genes on the other strand that have gene results and
		 * picks the one whose fold change is closest to the row's. Row fc 1.2 with candidates 0.8
		 * and -2.0 picks the 0.8 gene. Both sides need raw_values for the check. The check's
		 * DiffObjects are returned so the caller can adjust all p-values of the pair together.
		 */
		public <A extends IGInfo> Vector<DiffObject> checkAntisense(ClassifiedDiffInfos<A> cdi, GTFAnnotation gtf) {
			Vector<DiffObject> rv = new Vector<DiffObject>();

			// Gene results keyed by stable id; a later duplicate id replaces an earlier one.
			HashMap<String, DiffResult<MappedEntity>> genelookup = ObjectGetter.buildReverseMap(gene_data,
					_dr -> _dr.obj.getStableId());

			for (DiffResult<A> dr : cdi.data) {

				IGInfo igi = dr.obj;

				Vector<GTFAnnotation.GeneLookupInfo> v = ObjectGetter
						.filter(gtf.getOverlappingGeneInfos(igi.chr, igi.regvec.getX1(), igi.regvec.getX2()),
								_gli -> _gli.strand != igi.regvec.getStrand());

				if (v.size() == 0)
					continue;

				Vector<DiffResult<MappedEntity>> vdr = ObjectGetter.map_and_filter(v,
						_gli -> genelookup.get(_gli.gene), _dr -> _dr != null);
				if (vdr.size() == 0)
					continue;

				DiffResult<MappedEntity> antisense = NumUtils.minObj(vdr, _dr -> Math.abs(_dr.mean_fc - dr.mean_fc))
						.getSecond();

				igi.antisense_diff = antisense;

				igi.antisense_diffe = new ParentDiffExpressionCheck(condition, dr, antisense);

				rv.addAll(igi.antisense_diffe.diffs);
			}

			return rv;
		}

		/**
		 * A same-strand overlapping gene with results qualifies as parent only when exactly one
		 * region of the inverse of its merged transcript contains the whole intronic region. When
		 * no gene qualifies, the row is marked invalid and its candidates are logged. After the
		 * loop, clean drops those rows and reclassifies.
		 */
		public Vector<DiffObject> checkParentGene(ClassifiedDiffInfos<IntronInfo> cdi, GTFAnnotation gtf) {
			int ninvalid = 0;

			Vector<DiffObject> rv = new Vector<DiffObject>();

			HashMap<String, DiffResult<MappedEntity>> genelookup = ObjectGetter.buildReverseMap(gene_data,
					_dr -> _dr.obj.getStableId());

			for (DiffResult<IntronInfo> dr : cdi.data) {

				IntronInfo igi = dr.obj;

				Vector<GTFAnnotation.GeneLookupInfo> v = ObjectGetter.filter(
						gtf.getOverlappingGeneInfos(igi.chr, igi.regvec.getX1(), igi.regvec.getX2()),
						_gli -> _gli.strand == igi.regvec.getStrand());
				if (v.size() == 0)
					continue;

				Vector<DiffResult<MappedEntity>> vdr = ObjectGetter.map_and_filter(v,
						_gli -> genelookup.get(_gli.gene), _dr -> _dr != null);
				if (vdr.size() == 0)
					continue;

				Vector<DiffResult<MappedEntity>> parents = new Vector<>();

				// check if contained in a single intron of the parent
				Vector<Gene> checks = new Vector<>();
				// Collects the reason for every rejected candidate so the log shows all of them
				// when the row ends up without a parent.
				BufferPrintWriter errbuff = new BufferPrintWriter();
				for (DiffResult<MappedEntity> _dr : vdr) {

					Gene g = gtf.getGene(_dr.obj.getStableId());
					checks.add(g);

					if (1 != ObjectGetter.filteredSize(g.getMergedTranscript(true).getInverseRegionVector().getRegions(),
							_r -> _r.getX1() <= igi.regvec.getX1() && _r.getX2() >= igi.regvec.getX2()
									)) {
						errbuff.printf("%s: %s merged: %s check: %s\n", g.id, g.getLocationInfo(),
								g.getMergedTranscript(true), igi.regvec);
						continue;
					}

					parents.add(_dr);
				}
				if (parents.size() == 0) {
					igi.invalid = true;

					System.err.printf(
							"could not find parent gene to intronic region: %s : %s  candidates: %d\n%s\n",
							igi.igname, igi.regvec, checks.size(), errbuff.getBuffer());
					ninvalid++;
					continue;
				}

				// Among valid parents, the one with the fold change closest to the row's is
				// linked, as in checkAntisense.
				DiffResult<MappedEntity> parentgene = NumUtils.minObj(parents, _dr -> Math.abs(_dr.mean_fc - dr.mean_fc))
						.getSecond();
				igi.parent_diff = parentgene;
				igi.parent_diffe = new ParentDiffExpressionCheck(condition, dr, parentgene);
				rv.addAll(igi.parent_diffe.diffs);
			}

			if (ninvalid > 0) {
				System.err.printf("found %d/%d invalid introns\n", ninvalid, cdi.data.size());
				cdi.clean();

			}

			return rv;
		}

		public String toString() {

			return String.format(
					"%s got %d genes, %d diff, intergenic: %d/%d signif, close: %d signif and close: %d interonic: %d/%d signif, close: %d signif and close: %d ",
					condition, gene_data.size(), signif_gene_data.size(), intergenic == null ? 0 : intergenic.signif_data.size(),intergenic == null ? 0 : intergenic.data.size(),
					intergenic == null ? 0 : intergenic.close_data.size(), intergenic == null ? 0 : intergenic.signif_and_close_data.size(), 
					intronic == null ? 0 : intronic.signif_data.size(), intronic == null ? 0 : intronic.data.size(),
					intronic == null ? 0 : intronic.close_data.size(),

					intronic == null ? 0 : intronic.signif_and_close_data.size());

		}

		/**
		 * One row per pair built from the normed, rechecked sets, so building the table triggers
		 * and caches getNormed and must come after every check is classified. The ncrna columns
		 * assume setGeneDetailInfos has run.
		 */
		public static DataTable toTable(Vector<DiffInfos> vdi) {

			return DataTable.buildTable(vdi,
					DataTable.buildHeader("cond1", (DiffInfos di) -> di.condition.getFirst())

							.add("cond2", di -> di.condition.getSecond())

							.add("diff genes", di -> di.signif_gene_data.size())

							.add("n_intergenic", di -> di.intergenic == null ? 0 : di.intergenic.getNormed().data.size())

							.add("diff_intergenic", di -> di.intergenic == null ? 0 : di.intergenic.getNormed().signif_data.size())

							.add("pp_intergenic", di -> di.intergenic == null ? 0 : di.intergenic.getNormed().close_data.size())

							.add("diff_pp_intergenic", di -> di.intergenic == null ? 0 : di.intergenic.getNormed().signif_and_close_data.size())

							.add("n_intronic", di -> di.intronic == null ? 0 : di.intronic.getNormed().data.size())

							.add("pp_intronic", di -> di.intronic == null ? 0 : di.intronic.getNormed().close_data.size())

							.add("diff_intronic", di -> di.intronic == null ? 0 : di.intronic.getNormed().signif_data.size())

							.add("diff_pp_intronic", di -> di.intronic == null ? 0 : di.intronic.getNormed().signif_and_close_data.size())
							.add("n_ncrna", di -> di.ncrna.getNormed().data.size())

							.add("pp_ncrna", di -> di.ncrna.getNormed().close_data.size())

							.add("diff_ncrna", di -> di.ncrna.getNormed().signif_data.size())

							.add("diff_pp_ncrna", di -> di.ncrna.getNormed().signif_and_close_data.size()));

		}

		/**
		 * SIGFILTER must be set before this call, since the significant subset is computed here.
		 */
		public void setGeneData(Vector<DiffResult<MappedEntity>> data) {
			this.gene_data = data;
			signif_gene_data = SIGFILTER.getSignificants(this.gene_data, false);
		}

		<A,B> void setDetailInfos(Vector<DiffSrc<A>> data, Vector<DiffResult<B>> diffresults, ObjectGetter.MapGetter<B, String> idgetter) {
			
			
			

			// For each result, looks up its id in every replicate's raw and normalized maps.
			// raw_values and normed_values each get two vectors, first condition then second, in
			// replicate-name order.
			UPair<Vector<ReplicateInfo>> rinfo = toReplicateInfos(data);

			for (DiffResult<B> dr : diffresults) {

				dr.raw_values = ObjectGetter.toVector(
						new Vector[] { ObjectGetter.map(rinfo.getFirst(), _ri -> _ri.raw_obj2value.get(idgetter.get(dr.obj))),
							ObjectGetter.map(rinfo.getSecond(), _ri -> _ri.raw_obj2value.get(idgetter.get(dr.obj))) });

				if (dr.obj instanceof MappedEntity) {
					MappedEntity me=(MappedEntity) dr.obj;
					
					if (me.getSymbol().equals("MYC")) {
						
					}
					
				}
				
				// Example: raw counts [10, 14] and [30, 26] give means 12 and 28, so 28.
				dr.higher_mean_read_num = Math.max(NumUtils.mean(dr.raw_values.get(0)), NumUtils.mean(dr.raw_values.get(1)));

				Vector<Double> r1 = ObjectGetter.map(rinfo.getFirst(),
						_ri -> _ri.obj2value.get(idgetter.get(dr.obj)));
				Vector<Double> r2 = ObjectGetter.map(rinfo.getSecond(),
						_ri -> _ri.obj2value.get(idgetter.get(dr.obj)));

				dr.normed_values = new Vector<>();
				dr.normed_values.add(r1);
				dr.normed_values.add(r2);

			}

		}
		
		/**
		 * Attaches counts to every gene first, then converts each gene whose biotype is in the
		 * lncRNA set into an NCRNAInfo result that shares the gene's count vectors. These are
		 * classified against the pair's peaks, and weakly expressed ones are dropped.
		 */
		public void setGeneDetailInfos(Vector<DiffSrc<MappedEntity>> data, HashMap<String,String> gene2biotype,GTFAnnotation annot) {
			setDetailInfos(data, gene_data, _obj -> _obj.getStableId());


			Vector<DiffResult<NCRNAInfo>> ncrna_data = new Vector<>();
			
			for (DiffResult<MappedEntity> dr : ObjectGetter.filter(this.gene_data, 
					_d -> GTFAnnotation.LNCRNA_TYPES.contains( gene2biotype.get(_d.obj.getStableId())  ) 
					)) {
				DiffResult<NCRNAInfo> ninfo = 
						DiffResult.convert(dr, new NCRNAInfo(annot.getGene(dr.obj.getStableId())) );
				ncrna_data.add(ninfo);
				
			}
			
			ncrna = new ClassifiedDiffInfos<NCRNAInfo>(condition, "NCRNA", ncrna_data, SIGFILTER, CLOSE, peakinfos);
			ncrna.filterToExpressed();
			
			
			
		}

		

		/**
		 * Counts of one replicate. After toReplicateInfos finishes, obj2value holds raw_obj2value
		 * scaled by norm.
		 */
		static class ReplicateInfo {
			String cond;
			String replname;
			double sum;
			double norm;

			HashMap<String, Double> raw_obj2value = new HashMap<String, Double>();
			HashMap<String, Double> obj2value = new HashMap<String, Double>();
		}

		/**
		 * Collects each replicate name once across all DiffSrcs, taking its sum and per-id counts
		 * from the first DiffSrc that names it. Because replicates are keyed by name alone, a name
		 * seen under both conditions is kept only on the side seen first. norm is the largest sum
		 * over both conditions divided by the replicate's own, so sums 2e6 and 1e6 give 1.0 and
		 * 2.0.
		 */
		protected <A> UPair<Vector<ReplicateInfo>> toReplicateInfos(Vector<DiffSrc<A>> data) {

			Vector<ReplicateInfo> repl1 = new Vector<ReplicateInfo>();
			Vector<ReplicateInfo> repl2 = new Vector<ReplicateInfo>();

			HashMap<String, ReplicateInfo> repinfo = new HashMap<String, ReplicateInfo>();

			for (DiffSrc<A> dsrc : data) {

				for (int i = 0; i < 2; i++) {

					String rep = i == 0 ? dsrc.repl1 : dsrc.repl2;

					if (repinfo.get(rep) == null) {
						ReplicateInfo ri = new ReplicateInfo();
						ri.cond = i == 0 ? dsrc.cond1 : dsrc.cond2;
						ri.replname = rep;
						Vector<ReplicateInfo> t = i == 0 ? repl1 : repl2;
						t.add(ri);
						repinfo.put(rep, ri);

						ri.sum = i == 0 ? dsrc.sum1 : dsrc.sum2;

						for (Map.Entry<String, DiffObject<A>> e : dsrc.id2obj.entrySet()) {
							DiffObject<A> difo = e.getValue();
							double value = i == 0 ? difo.c1 : difo.c2;

							ri.obj2value.put(e.getKey(), value);
							// Both maps start with the same raw value; only obj2value is rescaled
							// later.
							ri.raw_obj2value.put(e.getKey(), value);

						}
					}
				}

			}

			double m1 = NumUtils.max(ObjectGetter.map(repl1, _r -> _r.sum));
			double m2 = NumUtils.max(ObjectGetter.map(repl2, _r -> _r.sum));
			double max = Math.max(m1, m2);

			for (int i = 0; i < 2; i++) {

				Vector<ReplicateInfo> t = i == 0 ? repl1 : repl2;
				for (ReplicateInfo ri : t) {
					ri.norm = max / ri.sum;
					System.out.printf("%s sum: %2.6f norm: %2.7f\n", ri.replname, ri.sum, ri.norm);

					ri.obj2value = ObjectGetter.buildMap(ri.raw_obj2value.entrySet(), _e -> _e.getKey(),
							_e -> _e.getValue() * ri.norm);

				}
			}

			// Sorting by name fixes the replicate order that raw_values and normed_values follow.
			ObjectGetter.sort(repl1, _r -> _r.replname, true);
			ObjectGetter.sort(repl2, _r -> _r.replname, true);

			return UPair.createU(repl1, repl2);
		}

		/**
		 * Box plots of credibility quantiles of the log2 fold change for every replicate pairing.
		 * The first block uses infos[0]'s counts and subtracts an expected fold change taken from
		 * the size factors of replicates named <cond>.<i+1>. Each later block keeps the same
		 * target counts but subtracts the log2 ratio of the related gene's counts for the same
		 * replicates. Those blocks show the target's change relative to that gene.
		 */
		public static BufferedImage getFoldChangeInfos(PlotCreator pc, HashMap<String, Integer> sizefactors,
				Vector<Pair<UPair<String>, UPair<Vector<Double>>>> infos, UPair<String> condition) {

			Vector<Double> creds = ObjectGetter
					.toVector(new Double[] { 0.05, 0.25, 0.5, 0.75, 0.95 });
			PlotCreator.BoxPlotBuilder bp = pc.buildBoxPlot();
			bp.setLabelRotated(true);

			Iterator<Color> it = ColorManager.getColorIterator();
			BufferPrintWriter bpw = new BufferPrintWriter();
			// Skips the first color, so the first block uses the iterator's second color.
			it.next();

			for (Pair<UPair<String>, UPair<Vector<Double>>> p : infos) {

				Vector<Double> repl1 = p.getSecond().getFirst();
				Vector<Double> repl2 = p.getSecond().getSecond();

				update_t(bpw, p);

				Color c = it.next();

				int total = repl1.size() * repl2.size();
				// Example: 3 × 3 pairings give total 9 and middle 4, so only the fifth box of a
				// block is labeled.
				int middle = (int) (0.5 * total);

				int x = 0;
				for (int i = 0; i < repl1.size(); i++) {

					for (int j = 0; j < repl2.size(); j++, x++) {

						Integer sf1 = sizefactors.get(condition.getFirst() + "." + (i + 1));
						Integer sf2 = sizefactors.get(condition.getSecond() + "." + (j + 1));

						// Example: size factors 300 and 149 give log2(301 / 150), about 1.0, which
						// is subtracted from every quantile.
						double exp_logfc = NumUtils.logN((sf1 + 1.0) / (sf2 + 1.0), 2.0);

						Vector<Double> data = ObjectGetter.map(
								DiffObject.getCredibilities(repl1.get(i), repl2.get(j), creds), _d -> _d - exp_logfc);

						String n = x != middle ? "" : "" + p.getFirst().getSecond();
						bp.addBox(n, data, c);

					}
				}

			}

			// infos must be non-empty; entry 0 is the target itself, and its counts are reused in
			// every later block.
			Vector<Double> repl1 = infos.get(0).getSecond().getFirst();
			Vector<Double> repl2 = infos.get(0).getSecond().getSecond();

			int total = repl1.size() * repl2.size();
			int middle = (int) (0.5 * total);

			for (int di = 1; di < infos.size(); di++) {

				Vector<Double> src1 = infos.get(di).getSecond().getFirst();
				Vector<Double> src2 = infos.get(di).getSecond().getSecond();

				Color c = it.next();
				int x = 0;
				for (int i = 0; i < repl1.size(); i++) {

					for (int j = 0; j < repl2.size(); j++, x++) {

						double exp_logfc = NumUtils.logN((src1.get(i) + 1.0) / (src2.get(j) + 1.0), 2.0);

						Vector<Double> data = ObjectGetter.map(
								DiffObject.getCredibilities(repl1.get(i), repl2.get(j), creds), _d -> _d - exp_logfc);

						String n = x != middle ? "" : "t vs " + infos.get(di).getFirst().getSecond();

						bp.addBox(n, data, c);
					}
				}
			}

			pc.setTitle(bpw.getBuffer());

			pc.setLabels("", "log2-fc", null);

			return bp.plot();

		}

		/**
		 * Appends a legend line for the role codes t, as and p; lines after the first start with a
		 * newline, and any other code adds nothing more.
		 */
		static void update_t(BufferPrintWriter bpw, Pair<UPair<String>, UPair<Vector<Double>>> p) {
			
			String tn = p.getFirst().getSecond();
			String d = p.getFirst().getFirst();
			
			if (bpw.length() > 0)
				bpw.printf("\n");

			if (tn.equals("t"))
				bpw.printf("t (target) = %s", d);

			if (tn.equals("as"))
				bpw.printf("as (antisense) = %s", d);

			if (tn.equals("p"))
				bpw.printf("p (parent gene) = %s", d);

		}

		/**
		 * Lays each entry's replicates out left to right, first condition then second, leaving one
		 * empty slot after each condition, with the x tick at the block's middle. With 3 and 3
		 * replicates starting at x = 1, points land at 1–3 and 5–7, the tick at 5, and the next
		 * block starts at 9. The y axis runs to 1.2 times the largest value.
		 */
		public static BufferedImage getDiffInfo(PlotCreator pc, Vector<Pair<UPair<String>, UPair<Vector<Double>>>> infos,
				UPair<String> condition) {

			Vector<Pair<Double, String>> xtics = new Vector<>();

			Vector<UPair<Double>> r1points = new Vector<>();
			Vector<UPair<Double>> r2points = new Vector<>();

			double x = 1;

			BufferPrintWriter bpw = new BufferPrintWriter();

			for (Pair<UPair<String>, UPair<Vector<Double>>> p : infos) {

				update_t(bpw, p);

				String n = p.getFirst().getSecond();

				Vector<Double> repl1 = p.getSecond().getFirst();
				Vector<Double> repl2 = p.getSecond().getSecond();

				int ns = repl1.size() + repl2.size() + 2;

				xtics.add(Pair.create(x + ns * 0.5, n));

				for (int ri = 0; ri < 2; ri++) {
					Vector<Double> s = ri == 0 ? repl1 : repl2;
					Vector<UPair<Double>> t = ri == 0 ? r1points : r2points;

					for (int i = 0; i < s.size(); i++) {
						t.add(UPair.createU(x + i, s.get(i)));

					}

					x += (s.size() + 1);
				}

			}

			System.out.printf("xtics: %s\n", xtics);
			double m1 = NumUtils.max(r1points, _p -> _p.getSecond());
			double maxy = Math.max(m1, NumUtils.max(r2points, _p -> _p.getSecond()));

			pc.setXticsVertical(true);
			pc.setLimits(null, null, 0.0, maxy * 1.2);
			pc.setXTics(xtics);
			pc.points(condition.getFirst(), r1points);
			pc.points(condition.getSecond(), r2points);

			pc.setLabels("", "normalized expr.", "top");

			pc.setTitle(bpw.getBuffer());

			return pc.getImage();
		}

		/**
		 * Example: 3 and 2 replicates put points at 1–3 and 5–6, with ticks at 2.5 and 4.5.
		 */
		public static BufferedImage getDiffInfo(PlotCreator pc, Vector<Double> repl1, Vector<Double> repl2, String title,
				UPair<String> condition) {

			double xt1 = 1 + repl1.size() * 0.5;
			double xt2 = xt1 + (1 + repl2.size() * 0.5);

			Vector<Pair<Double, String>> xtics = ObjectGetter
					.toVector(new Pair[] { Pair.create(xt1, condition.getFirst()), Pair.create(xt2, condition.getSecond()) });

			Vector<UPair<Double>> r1points = new Vector<>();

			for (int i = 0; i < repl1.size(); i++) {
				r1points.add(UPair.createU(1.0 + i, repl1.get(i)));

			}
			Vector<UPair<Double>> r2points = new Vector<>();

			double offset = 2 + repl1.size();
			for (int i = 0; i < repl2.size(); i++) {
				r2points.add(UPair.createU(offset + i, repl2.get(i)));
			}

			pc.setXTics(xtics);
			pc.points(condition.getFirst(), r1points);
			pc.points(condition.getSecond(), r2points);

			pc.setLabels("", "normalized expr.", null);

			pc.setTitle(title);
			return pc.getImage();
		}

		public BufferedImage getDiffInfo(PlotCreator pc, DiffResult d, String title) {

			Vector<Double> repl1 = (Vector<Double>) d.normed_values.get(0);
			Vector<Double> repl2 = (Vector<Double>) d.normed_values.get(1);

			return getDiffInfo(pc, repl1, repl2, title, condition);
		}

		/**
		 * setIntergenicData must run first; rows are matched to counts by igname.
		 */
		public void setIntergenicDetailInfos(Vector<DiffSrc<FoldChangeCalculator.IntergenicInfo>> data) {

			setDetailInfos(data, intergenic.data, _obj -> _obj.igname);
			intergenic.filterToExpressed();
		}
		public void setIntergenicData(Vector<DiffResult<IGInfo>> igdata) {
			intergenic = new ClassifiedDiffInfos<>(condition, "INTERGENIC", igdata, SIGFILTER, CLOSE, peakinfos);

		}

		/**
		 * "consistent" is the table's own flag. "signif" applies the consistency-only test to the
		 * linked copy. as-log2fc falls back to the row's own fold change when no antisense gene is
		 * linked.
		 */
		public DataTable getIntergenicTable(boolean renormed) {
			return DataTable.buildTable((renormed ? intergenic.getNormed().data : intergenic.data),
					DataTable.<DiffResult<IGInfo>>buildHeader("name", d -> d.obj.igname)

							.add("chr", d -> d.obj.chr)

							.add("start", d -> d.obj.start)

							.add("end", d -> d.obj.end)

							.add("strand", d -> GenomicUtils.getStrand(d.obj.strand))

							.add("consistent", d -> d.signif)

							.add("pval", d -> d.adj_pval)

							.add("log2fc", d -> d.mean_fc)

							.add("as-gene", d -> d.obj.antisense_diff == null ? "" : d.obj.antisense_diff.obj.getSymbol())

							.add("as-log2fc", d -> d.obj.antisense_diff == null ? d.mean_fc : d.obj.antisense_diff.mean_fc)

							.add("corr-cons", d -> d.getLinked().signif)

							.add("corr-log2fc", d -> d.getLinked().mean_fc)

							.add("corr-pval", d -> d.getLinked().adj_pval)

							.add("signif", d -> SIGFILTER.is_signif(d.getLinked(),true))

							.add("peak dist", d -> d.obj.next_peak_dist)
							.add("normed1", d ->  (d.normed_values.get(0)))
							.add("normed2", d ->  (d.normed_values.get(1)))
							.add("raw1", d ->  (d.raw_values.get(0)))
							.add("raw2", d ->  (d.raw_values.get(1)))

			);
		}
		/**
		 * Builds the intronic set and applies the pair's peak infos to every row.
		 */
		public void setIntronicData(Vector<DiffResult<IntronInfo>> introndata) {
			intronic = new ClassifiedDiffInfos<>(condition, "INTRONIC", introndata, SIGFILTER, CLOSE, peakinfos);

		}

		/**
		 * Same columns as the intergenic table, plus the parent gene's symbol and fold change;
		 * parent-log2fc falls back to the row's own value when no parent is linked.
		 */
		public DataTable getIntronicData(boolean renormed) {
			return DataTable.buildTable((renormed ? intronic.getNormed().data : intronic.data),
					DataTable.<DiffResult<IntronInfo>>buildHeader("name", d -> d.obj.igname)

							.add("chr", d -> d.obj.chr)

							.add("start", d -> d.obj.start)

							.add("end", d -> d.obj.end)

							.add("strand", d -> GenomicUtils.getStrand(d.obj.strand))

							.add("consistent", d -> d.signif)

							.add("pval", d -> d.adj_pval)

							.add("log2fc", d -> d.mean_fc)

							.add("as-gene", d -> d.obj.antisense_diff == null ? "" : d.obj.antisense_diff.obj.getSymbol())

							.add("as-log2fc", d -> d.obj.antisense_diff == null ? d.mean_fc : d.obj.antisense_diff.mean_fc)

							.add("parent-gene",
									d -> d.obj.parent_diff == null ? "" : d.obj.parent_diff.obj.getSymbol())

							.add("parent-log2fc",
									d -> d.obj.parent_diff == null ? d.mean_fc : d.obj.parent_diff.mean_fc)

							.add("corr-cons", d -> d.getLinked().signif)

							.add("corr-log2fc", d -> d.getLinked().mean_fc)

							.add("corr-pval", d -> d.getLinked().adj_pval)

							.add("signif", d -> SIGFILTER.is_signif(d.getLinked(),true))

							.add("peak dist", d -> d.obj.next_peak_dist)
							.add("normed1", d ->  (d.normed_values.get(0)))
							.add("normed2", d ->  (d.normed_values.get(1)))
							.add("raw1", d ->  (d.raw_values.get(0)))
							.add("raw2", d ->  (d.raw_values.get(1)))
			);
							

		}
		/**
		 * setIntronicData must run first; rows are matched to counts by igname.
		 */
		public void setIntronicDetailInfos(Vector<DiffSrc<FoldChangeCalculator.IntergenicInfo>> data) {
			setDetailInfos(data, intronic.data, _obj -> _obj.igname);
			intronic.filterToExpressed();
		}
		

		/**
		 * Unlike the region tables, "signif" here also accepts a row whose adjusted p-value meets
		 * the cutoff without the consistency flag.
		 */
		public DataTable getNCData(GTFAnnotation gtf, boolean norm ) {
			return DataTable.buildTable((norm ? ncrna.getNormed().data : ncrna.data),
					DataTable.<DiffResult<NCRNAInfo>>buildHeader("symbol", d -> d.obj.gene.getSymbol())

							.add("id", d -> d.obj.gene.id)

							.add("biotype", d -> d.obj.gene.biotype)

							.add("mtype", d -> {
									String bt = d.obj.gene.biotype;
								return GTFAnnotation.PROTCODING_TYPES.contains(bt) ? "p.coding" :
										GTFAnnotation.LNCRNA_TYPES.contains(bt) ? "ncrna" : "other";
								
							})

							.add("chr", d -> d.obj.gene.chr)

							.add("start", d -> d.obj.gene.start)

							.add("end", d -> d.obj.gene.end)

							.add("strand", d -> GenomicUtils.getStrand(d.obj.gene.strand)

									)

							.add("consistent", d -> d.signif)

							.add("pval", d -> d.adj_pval)

							.add("log2fc", d -> d.mean_fc)

							.add("as-gene", d -> d.obj.antisense_diff == null ? "" : d.obj.antisense_diff.obj.getSymbol())

							.add("as-log2fc", d -> d.obj.antisense_diff == null ? d.mean_fc : d.obj.antisense_diff.mean_fc)

							.add("corr-cons", d -> d.getLinked().signif)

							.add("corr-log2fc", d -> d.getLinked().mean_fc)

							.add("corr-pval", d -> d.getLinked().adj_pval)
							.add("signif", d -> SIGFILTER.is_signif(d.getLinked())
							)
							.add("normed1", d ->  (d.normed_values.get(0)))
							.add("normed2", d ->  (d.normed_values.get(1)))
							.add("raw1", d ->  (d.raw_values.get(0)))
							.add("raw2", d ->  (d.raw_values.get(1)))

			);
		}
		
		/**
		 * Gene locus columns are looked up in the annotation for every row. "signif" accepts
		 * either the consistency flag or the p-value cutoff.
		 */
		public DataTable getGenesTable(HashMap<String, String> id2biotype, GTFAnnotation gtf) {

			return DataTable.buildTable(gene_data,

					DataTable.<DiffResult<MappedEntity>>buildHeader("symbol", d -> d.obj.getSymbol())

							.add("id", d -> d.obj.getStableId())

							.add("biotype", d -> id2biotype.get(d.obj.getStableId()))

							.add("mtype", d -> {
									String bt = id2biotype.get(d.obj.getStableId());
								return GTFAnnotation.PROTCODING_TYPES.contains(bt) ? "p.coding" :
										GTFAnnotation.LNCRNA_TYPES.contains(bt) ? "ncrna" : "other";
								
							})

							.add("chr", d -> gtf.getGeneInfo(d.obj.getStableId()).chr)

							.add("start", d -> gtf.getGeneInfo(d.obj.getStableId()).start)

							.add("end", d -> gtf.getGeneInfo(d.obj.getStableId()).end)

							.add("strand", d -> GenomicUtils.getStrand(gtf.getGeneInfo(d.obj.getStableId()).strand)

									)

							.add("consistent", d -> d.signif)

							.add("pval", d -> d.adj_pval)

							.add("log2fc", d -> d.mean_fc)

							.add("signif", d -> SIGFILTER.is_signif(d)
						
							)
							.add("normed1", d ->  (d.normed_values.get(0)))
							.add("normed2", d ->  (d.normed_values.get(1)))
							.add("raw1", d ->  (d.raw_values.get(0)))
							.add("raw2", d ->  (d.raw_values.get(1)))

			);

		}


		public BufferedImage getGenesVulcano(PlotCreator pc) {
			return getGenesVulcano(pc,null);
		}
		/**
		 * A null set means every gene; otherwise only stable ids in the set are plotted.
		 */
		public BufferedImage getGenesVulcano(PlotCreator pc,HashSet<String> genes) {
			
			Vector<DiffResult<MappedEntity>> fgene_data=genes==null ? gene_data : 
				ObjectGetter.filter(gene_data, _d -> genes.contains(_d.obj.getStableId() ) );
			
			
			return FoldChangeOverview.getVulcano(pc,fgene_data, SIGFILTER, "%s GENES", condition);
		}

	}

	/**
	 * Reads count tables for genes and, when given, for intergenic and intronic regions. Each
	 * DiffSrc is indexed by stable id or igname before setDetailInfos matches results to counts.
	 */
	static class CountInfos {
		DiffExpInfos<MappedEntity> geneinfos;
		DiffExpInfos<FoldChangeCalculator.IntergenicInfo> intergenicinfos;
		DiffExpInfos<FoldChangeCalculator.IntergenicInfo> introninfos;

		public CountInfos(String org, File gene, File intergenic, File intron, HashMap<String, Vector<String>> cond2replicates,
				Vector<UPair<String>> condpairs) {

			OrganismMapping orgmap = ConfigManager.getOrganismMapping(org);
			FoldChangeCalculator.MappedGeneInfo mgi = new FoldChangeCalculator.MappedGeneInfo(orgmap);

			geneinfos = mgi.readDiffExpInfos(gene, null, cond2replicates, condpairs, 0.01, 0.01);
			geneinfos.calc_dirichlet_pval = false;

			for (DiffSrc<MappedEntity> ds : this.geneinfos.sources) {
				ds.buildMap(e -> e.getStableId());
			}
			
			if (intergenic!=null) {
				intergenicinfos = FoldChangeCalculator.IIG.readDiffExpInfos(intergenic, gene, cond2replicates, condpairs, 0.01, 0.01);
				intergenicinfos.calc_dirichlet_pval = false;

				for (DiffSrc<FoldChangeCalculator.IntergenicInfo> ds : this.intergenicinfos.sources) {
					ds.buildMap(e -> e.igname);
				}
			}

			if (intron!=null) {
				introninfos = FoldChangeCalculator.IIG.readDiffExpInfos(intron, gene, cond2replicates, condpairs, 0.01, 0.01);
				introninfos.calc_dirichlet_pval = false;

				for (DiffSrc<FoldChangeCalculator.IntergenicInfo> ds : this.introninfos.sources) {
					ds.buildMap(e -> e.igname);
				}
			}

		}

	}

	/**
	 * Writes one index.html under outdir with a section per pair; images go to outdir/imgs and are
	 * referenced by relative path.
	 */
	public static void writeOverview(File outdir, Vector<DiffInfos> diffinfos, PlotCreator pc,
			HashMap<String, String> gene2biotype) {

		File imgs = new File(outdir, "imgs");
		imgs.mkdirs();
		HTMLFrame html = new HTMLFrame();
		html.setTempDir(imgs);
		html.setRelativePath(imgs.getName());

		for (DiffInfos di : diffinfos) {

			getOverview(di, html, pc, gene2biotype);
		}

		html.writeHTML(new File(outdir, "index.html"));

	}

	/**
	 * A missing image gives an empty string, leaving an empty table cell.
	 */
	static String getRef(String imgname) {
		return imgname == null ? "" : String.format("<img src='%s'/>", imgname);
	}

	public static <A extends IGInfo> Vector<DiffResult<A>> select(Vector<DiffResult<A>> data, int CLOSE, int TOTAKE) {
		// take up to TOTAKE regions by absolute fold change, plus up to TOTAKE of them close to a peak

		Vector<DiffResult<A>> ig = NumUtils.sort(data, _dr -> Math.abs(_dr.mean_fc), true);

		HashSet<DiffResult<A>> sel_signif = new HashSet<>();
		HashSet<DiffResult<A>> sel_close = new HashSet<>();
		Vector<DiffResult<A>> selected = new Vector<>();
		
		// A row is taken while fewer than TOTAKE rows are in the first set, or when it is among
		// the first TOTAKE rows closer than CLOSE to a peak. With TOTAKE 5 the result holds at
		// most 10 rows. Close here means strictly below CLOSE, unlike classify's at-most test.
		for (DiffResult<A> dr : ig) {
			IGInfo igi = dr.obj;
			int dist = igi.next_peak_dist;
			boolean take_close = sel_close.size() < TOTAKE && dist >= 0 && dist < CLOSE;

			boolean to_take = sel_signif.size() < TOTAKE || take_close;

			if (!to_take)
				continue;

			if (sel_signif.size() < TOTAKE)
				sel_signif.add(dr);

			if (take_close)
				sel_close.add(dr);

			selected.add(dr);

		}

		return selected;

	}

	/**
	 * One list item per row, with a locus header, a counts plot and a coverage view over twice
	 * CLOSE around the region; di.viewer must be set. The item is buffered and written only on
	 * success, so a row that throws is logged and left out instead of leaving half an item in the
	 * page.
	 */
	public static <A extends IGInfo> void writeExamples(DiffInfos di, HTMLFrame html, PlotCreator pc,
			Vector<DiffResult<A>> selected) {

		PrintWriter pw = html.getWriter();
		pw.printf("<ol>\n");
		for (DiffResult<A> dr : selected) {
			IGInfo info = dr.obj;

			BufferPrintWriter bpw = new BufferPrintWriter();
			
			try { 
			
			bpw.printf("<li><br>\n");
			bpw.printf(
					"<p><font size+=\"+1\"><b>%s (%s%c %s-%s pval: %g mean log2fc: %2.3f nearest peak distance: %d\n", info.igname,
					info.chr, GenomicUtils.getStrand(GenomicUtils.getStrand(info.strand)), info.start, info.end, dr.adj_pval, dr.mean_fc, info.next_peak_dist);

			bpw.printf("<br>normalized counts:<br></b></font>");

			String dimg = html.writeTmpImage(di.getDiffInfo(pc, dr, info.igname));

			bpw.printf("<img src='%s'/>\n", dimg);

			ZoomedMultiPicPlaneFrame zmpf=di.viewer.plotData(dr,di.CLOSE*2);
			zmpf.update();
			
			bpw.printf("read data:<br>");
			String gimg = html.writeTmpImage(zmpf.getCombinedImage());

			bpw.printf("<img src='%s'/>\n", gimg);

			bpw.printf("</p></li>\n");

			pw.println(bpw.getBuffer());

			} catch (Exception e) {
				System.err.printf("error at writing details for %s: %s\n%s\n",info.igname,e.getMessage(), ExceptionManager.getStackTrace(e));
			}
		
		}
		pw.printf("</ol>\n");
	}

	/**
	 * Assumes ncrna, intergenic and intronic are all set, since their plots and counts are read
	 * without null checks. Sections are written in order: volcano plots, counts per type, distance
	 * plots, fold-change plots, then examples.
	 */
	public static void getOverview(DiffInfos di, HTMLFrame html, PlotCreator pc,
			HashMap<String, String> gene2biotype) {

		PrintWriter pw = html.getWriter();
		pw.printf("<h1>CONDITION PAIR %s vs %s</h1>\n", di.condition.getFirst(), di.condition.getSecond());

		pw.printf("<h2>vulcano plots </h2>\n");
		Vector<UPair<String>> vulcanos = new Vector<UPair<String>>();

		String g_vulc = html.writeTmpImage(di.getGenesVulcano(pc));
		vulcanos.add(UPair.createU("GENES", g_vulc));

		Vector<String> gnames = ObjectGetter.map(di.gene_data, _g -> _g.obj.getStableId() );
		
		// Pass 0 plots protein-coding genes and pass 1 non-coding genes; a class with no genes
		// gets no column.
		for (int i = 0; i < 2; i++) {
			HashSet<String> fgenes =i == 0 ? 
					
					ObjectGetter.filterToSet(gnames, _gn -> GTFAnnotation.PROTCODING_TYPES.contains( gene2biotype.get(_gn)  ) )
				:
					ObjectGetter.filterToSet(gnames, _gn -> GTFAnnotation.LNCRNA_TYPES.contains( gene2biotype.get(_gn) ) );
			
			
			if (fgenes.size()==0)
				continue;
			
			String gtype = i == 0 ? "prot. coding" : "non-coding";
			String gf_vulc = html.writeTmpImage(di.getGenesVulcano(pc,fgenes));
			
			vulcanos.add(UPair.createU(gtype, gf_vulc));
			
		}
		
		String ig_vulc = html.writeTmpImage(di.intergenic.getVulcano(pc));
		vulcanos.add(UPair.createU("INTERGENIC", ig_vulc));

		String i_vulc = html.writeTmpImage(di.intronic.getVulcano(pc));
		vulcanos.add(UPair.createU("INTRONIC", i_vulc));

		pw.printf("<table border=1><tr>%s</tr>\n",
				StringUtils.joinObjects(" ", ObjectGetter.map(vulcanos, _p -> String.format("<th> %s </th>", _p.getFirst()))));

		pw.printf("<tr>%s</tr>\n", StringUtils.joinObjects(" ",
				ObjectGetter.map(vulcanos, _p -> String.format("<td><img src='%s'/> </td>", _p.getSecond()))));
		pw.printf("</table>");

		pw.printf("<h2>Non-coding / Intronic / Intergenic (differentially) expressed regions</h2>");
		pw.printf(
				"<table border=1><tr><th>type</th><th>num regions</th><th>diff. exp</th><th>close to peaks (<= %d bp)</th><th>signif and close</th></tr>\n",
				di.CLOSE);

		Vector<ClassifiedDiffInfos> typeinfos = ObjectGetter.toVector(new ClassifiedDiffInfos[] { di.ncrna, di.intergenic, di.intronic });
		
		for (ClassifiedDiffInfos cdiff : typeinfos) {

			pw.printf("<tr><td>%s</th><th>%d</th><th>%d</th><th>%d</th><th>%d</th></tr>\n", cdiff.typename,
					cdiff.data.size(), cdiff.signif_data.size(), cdiff.close_data.size(), cdiff.signif_and_close_data.size());
		}
		pw.printf("</table>\n");

		pw.printf("<h3> distance to measured TF-binding peaks </h3>\n<br>");
		pw.printf("<table border=1><tr>%s</tr>\n", StringUtils.joinObjects(" ",
				ObjectGetter.map(typeinfos, _cd -> "<th> " + _cd.typename + " </th>")));

		pw.printf("<tr>");
		for (ClassifiedDiffInfos cdiff : typeinfos) {

			String dist = html.writeTmpImage(cdiff.getDistancePlot(pc));

			pw.printf("<td>%s</td> ", getRef(dist));
		}

		pw.printf("\n</tr></table>");

		pw.printf("<h3> foldchange distribution comparison (peak proximal, peak non-proximal) </h3><br>\n");
		pw.printf("<table border=1><tr>%s</tr>\n", StringUtils.joinObjects(" ",
				ObjectGetter.map(typeinfos, _cd -> "<th> " + _cd.typename + " </th>")));

		pw.printf("<tr>");
		for (ClassifiedDiffInfos cdiff : typeinfos) {
			String pfc = html.writeTmpImage(cdiff.getFCCumHist(pc));

			pw.printf("<td>%s</td> ", getRef(pfc));
		}
		pw.printf("\n</tr></table>");

		for (ClassifiedDiffInfos cdiff : typeinfos) {
			if (cdiff.signif_data.size()==0)
				continue;
			// Up to five top and five peak-close significant rows per type become examples.
			Vector<DiffResult<IGInfo>> sel=select(cdiff.signif_data, di.CLOSE, 5);
		
			// break ends the examples for all remaining types.
			if (sel.size()==0)
				break;
			
			pw.printf("<h2>%s vs %s examples for %s</h2>\n",di.condition.getFirst(),di.condition.getSecond(), cdiff.typename);
			
			writeExamples(di, html, pc, sel);
			
		}
				
	}

	/**
	 * A null file gives an empty map. Each row becomes a region keyed by its regionid, with regvec
	 * in the simple text form and regiontype stored as the type.
	 */
	public static HashMap<String, GenomicRegionVector> readRegions(File f) {
		HashMap<String, GenomicRegionVector> rv = new HashMap<String, GenomicRegionVector>();

		if (f == null)
			return rv;

		DataTable dt = DataTable.readFile(f);
		for (int i = 0; i < dt.getSize(); i++) {
			ObjectGetter og = dt.getDataAt(i);
			GenomicRegionVector grv = new GenomicRegionVector(og.getString("regionid"), og.getString("chr"),
					GenomicUtils.getStrand(og.getString("strand")),
					RegionVector.parseSimpleRepresentation(og.getString("regvec")));

			grv.setType(og.getString("regiontype"));

			rv.put(grv.getId(), grv);

		}

		return rv;
	}

	/**
	 * Cuts the first character and the last two, then parses each comma-separated piece as a
	 * double.
	 */
	static Vector<Double> readNormed(ObjectGetter og, String key) {
		String v = og.getString(key);

		return ObjectGetter.map(v.substring(1, v.length() - 2).split(","), _s -> Double.parseDouble(_s));
	}

	/**
	 * Four disjoint point classes of (adjusted p-value, fold change) pairs; "all" holds only the
	 * rows that passed none of the tests.
	 */
	static class SignifInfo {
		Vector<UPair<Double>> sigf_and_cons = new Vector<UPair<Double>>();

		Vector<UPair<Double>> sigf = new Vector<UPair<Double>>();
		Vector<UPair<Double>> cons = new Vector<UPair<Double>>();
		Vector<UPair<Double>> data = new Vector<UPair<Double>>();

		public Vector<Pair<String, Vector<UPair<Double>>>> getInfos() {
			return ObjectGetter.toVector( new Pair[] { Pair.create("all", data), Pair.create("cons.", cons), Pair.create("sig", sigf),
					Pair.create("sig+cons", sigf_and_cons) });

		}
	}

	/**
	 * Cutoffs shared by the classification, the tables and the plots.
	 */
	static class DiffSigSettings {
		int max_peak_dist=500; // only set by gui not cmd line params
		double max_pval;
		double min_fc;
		double min_expr_level=10.0;
		
		public DiffSigSettings() {
			
		}
		public DiffSigSettings(double max_pval,double min_fc) {
			this.max_pval=max_pval;
			this.min_fc=min_fc;			
		}
		
		
		public <A> boolean is_signif(DiffResult<A> dr) {
			return is_signif(dr,false);
		}
		
		/**
		 * Needs |mean_fc| >= min_fc. Then, with only_signif set, the consistency flag must also
		 * hold; otherwise either the flag or adj_pval <= max_pval is enough. With min_fc 1.0 and
		 * max_pval 0.05, fc -1.3, p 0.02 and the flag off passes unless only_signif is set.
		 */
		public <A> boolean is_signif(DiffResult<A> dr, boolean only_signif) {
			
			return ((Math.abs(dr.mean_fc) >= min_fc) &&
						(only_signif ? dr.signif :		 
			
								(dr.signif || dr.adj_pval <= max_pval)
							)			
							);
			
		}

		/**
		 * Each tuple holds the p-value, the flag and the fold change. A row failing the
		 * fold-change cutoff, or neither flagged nor under max_pval, goes to data. The rest go to
		 * sig+cons when flagged and under the cutoff, to sig when only under it, and to cons when
		 * only flagged.
		 */
		public <A> SignifInfo getSignifInfo2(Vector<Tuple3<Double, Boolean, Double>> indata) {

			SignifInfo si = new SignifInfo();

			for (Tuple3<Double, Boolean, Double> info : indata) {
				
				UPair<Double> d = UPair.createU(info.get0(), info.get2());

				if ((!info.get1() && info.get0() > max_pval) || (Math.abs(info.get2()) < min_fc)) {
					si.data.add(d);
					continue;
				}

				if (info.get1() && info.get0() <= max_pval)
					si.sigf_and_cons.add(d);
				else
				// signif
				if (info.get0() <= max_pval)
					si.sigf.add(d);
				else
					si.cons.add(d);

			}

			return si;
		}

		public <A> SignifInfo getSignifInfo(Vector<DiffResult<A>> indata) {

			return getSignifInfo2(ObjectGetter.map(indata, _d -> Tuple3.create(_d.adj_pval, _d.signif, _d.mean_fc)));
		}

		public <A> Vector<DiffResult<A>> getSignificants(Vector<DiffResult<A>> indata, boolean inverse) {
			return getSignificants(indata,inverse,false);
		}
		/**
		 * inverse returns exactly the rows the plain call would drop.
		 */
		public <A> Vector<DiffResult<A>> getSignificants(Vector<DiffResult<A>> indata, boolean inverse, boolean only_consistents) {
			

			return ObjectGetter.filter(indata, _dr -> !inverse == is_signif(_dr,only_consistents));
		}

	}

	/**
	 * Creates one PlotCreator on first use, setting the session timeout to 60000 before that, and
	 * keeps it in slot 0 so the lambdas can share it.
	 */
	static PlotCreator getPC(PlotCreator[] pcv) {

		if (pcv[0] != null)
			return pcv[0];

		Rsession.default_timeout = 60000;

		return pcv[0] = new PlotCreator();
	}

	/**
	 * Reads the sample sheet and maps each condition to its replicate samples by name.
	 */
	public static class SampleOverview {
		Vector<Sample> samples;
		HashMap<String, Vector<String>> cond2replicates;
		HashMap<String, Sample> name2sample;

		HashMap<String, Vector<Sample>> cond2samples = new HashMap<String, Vector<Sample>>();

		public SampleOverview(File samples, GTFIsoformRegionGetter annot, HashMap<String, Vector<String>> cond2replicates) {

			this.samples = Sample.readSamples(samples, null, annot);
			this.name2sample = ObjectGetter.buildReverseMap(this.samples, _s -> _s.getName());

			for (Map.Entry<String, Vector<String>> e : cond2replicates.entrySet()) {
				cond2samples.put(e.getKey(),
						ObjectGetter.map(e.getValue(), _sn -> name2sample.get(_sn)));

			}

		}
	}
	
	
	/**
	 * Reads a two-column key to file map, where the TF name is the key up to its first dot, so
	 * "tfA.ctrl" gives "tfA". A file listed under several keys is read once and its PeakInfo
	 * shared, keeping the TF name of the first key.
	 */
	public static HashMap<String, PeakInfo> readCond2Peaks(File peaks){


		HashMap<String, PeakInfo> cond2peaks = new HashMap<>();
		
		if (peaks==null)
			return cond2peaks;
		
		HashMap<File,PeakInfo> m=new HashMap<>();
		
		for (Map.Entry<String, String> e : FileUtils.readMap(peaks, "\t", 0, 1).entrySet()) {
			File f=new File(e.getValue());
			
			PeakInfo peakinfo=m.get(f);
			
			String tf=e.getKey().split("\\.")[0];
			
			peakinfo = peakinfo==null ? readPeaks(tf, f) : peakinfo;
			
			cond2peaks.put(e.getKey(),peakinfo);
			m.put(f,peakinfo);
		}
		
		return cond2peaks;
	}
	
	
	
	
	
	/**
	 * With showexported set, main browses exported TSVs in Swing and returns. Otherwise it
	 * computes every pair, then either exports and returns, or writes the HTML overview when od is
	 * given and opens a summary table.
	 */
	public static void main(String[] args) {

		SimpleOptionParser cmd = new SimpleOptionParser("gene", "intergenic", "intronic", "gene_counts", "intergenic_counts", "intronic_counts","conditions",
				"condpairs", "org", "od", "enrichment", "pval_cutoff", "fc_cutoff", "replsig", "peaks", "close", "samples","sizefactors", 
				"intergenic_regions", "intron_regions","test","export","showexported","oml","bamview","min_read_num","bamroot");

		cmd.setFile("conditions","condpairs","peaks","samples","sizefactors");
		cmd.setFile("gene_counts", "intergenic_counts", "intronic_counts","oml","bamview");
		
		cmd.setFile("intergenic_regions", "intron_regions");

		cmd.setOptional("od", "intergenic", "intronic","peaks","intergenic_counts","intronic_counts","test","export","showexported",
				"oml","bamview","bamroot","intron_regions","intergenic_regions","samples");

		cmd.setDir("gene", "intergenic", "intronic", "od", "export","bamroot");

		cmd.setSwitches("enrichment", "replsig");
		cmd.setInt("close");
		cmd.setDefault("close", "500");
		cmd.setDouble("pval_cutoff", "fc_cutoff","min_read_num");
		cmd.setDefault("pval_cutoff", "0.05");
		cmd.setDefault("fc_cutoff", "1.0");
		cmd.setDefault("min_read_num", "10.0");

		// Returns when parsing fails.
		if (!OptionParser.parseParams(args, true, false, true, true, new OptionParser[] { cmd }))
			return;

		DiffSigSettings dss=new DiffSigSettings();
		final int CLOSE = cmd.getInt("close");
		dss.max_pval=cmd.getDouble("pval_cutoff");
		dss.min_fc=cmd.getDouble("fc_cutoff");
		dss.min_expr_level=cmd.getDouble("min_read_num");
		

		cmd.isSet("replsig");

		File od = cmd.getOptionalFile("od");

		GediViewer.GediFrame gf=!cmd.isOptionSet("oml") ? null : 
			GediViewer.getFrame(cmd.getFile("oml"), cmd.getOptionalFile("bamview"),cmd.getOptionalFile("bamroot"));
		
		// Size factors keyed by sample name with integer values, used by the coverage viewer and
		// the fold-change boxes.
		HashMap<String, Integer> sizefactors=FileUtils.readMap(cmd.getFile("sizefactors"), "\t", 0, 1, "string","int");
		
		HashMap<String, GenomicRegionVector> INTRON_RVS = cmd.isOptionSet("intron_regions") ? readRegions(cmd.getFile("intron_regions"))
				: null;

			HashMap<String, GenomicRegionVector> INTERGENIC_RVS = cmd.isOptionSet("intergenic_regions")
				? readRegions(cmd.getFile("intergenic_regions"))
				: null;
				
		HashMap<String, Vector<String>> cond2replicates = FoldChangeCalculator.readConditionMap2(cmd.getFile("conditions"));
		Vector<UPair<String>> condpairs = FoldChangeCalculator.readCondPairs(cmd.getOptionalFile("condpairs"));
		HashMap<String, PeakInfo> cond2peaks= readCond2Peaks(cmd.getOptionalFile("peaks"));
		HashMap<UPair<String>, CondPairViewer> viewers=new HashMap<>();
		

		
		if (cmd.isOptionSet("showexported")) {
			
			SampleOverview soverview=new SampleOverview(cmd.getFile("samples"), null, cond2replicates);
			
			
			Vector<String> types=ObjectGetter.toVector(new String[] {"genes","noncoding-genes","intergenic","intronic"} );
			
			HashMap<String, String> name2fn=MapBuilder.build("noncoding-genes" , "nc_genes");
			PlotCreator[] pcv=new PlotCreator[1];
			// A one-slot vector used as a mutable holder from lambdas; it remembers which pair's
			// BAM tracks are loaded.
			Vector<UPair<String>> current_cond = ObjectGetter.toSingleVector((UPair<String>) null);
			
			
			DiffSigSettings pre_dss=dss;
			
			// One exported table type for one pair, with a name-to-row lookup so related genes'
			// counts can be found across all of the pair's types.
			class CondTInfo {
				UPair<String> cp;
				HashMap<String,CondTInfo> type2infos;
				File f;
				DataTable dt;
				String type;
				String prefix;
				String name_header;
				CondPairViewer viewer;
				HashSet<PeakInfo> peakinfos;
				
				/**
				 * Region tables filter and plot on the corrected columns; the gene table switches
				 * to its plain columns in the constructor.
				 */
				String pval_field="corr-pval";
				String fc_field="corr-log2fc";
				String cons_field="corr-cons";
				Vector<String> symbol_fields;
				
				DiffSigSettings dss=new DiffSigSettings(pre_dss.max_pval, pre_dss.min_fc);
				
				
				HashMap<String, ObjectGetter> name_lookup=new HashMap<String, ObjectGetter>();;
				
				/**
				 * Searches the types in the order genes, noncoding-genes, intergenic, intronic for
				 * a row named lookup and returns its two count vectors. Gives null for a blank
				 * name or when no type has that row. type2infos must hold every type, which the
				 * overview menu fills before showing any.
				 */
				UPair<Vector<Double>> getNormed(String lookup, boolean normed) {
					
					if (lookup==null || lookup.trim().length()==0)
						return null;
					
					String prefix=normed ? "normed" : "raw";
					
					
					for(String t : types) {
						ObjectGetter og = type2infos.get(t).name_lookup.get(lookup);
						if (og==null)
							continue;
						
						System.out.printf("read from %s\n%s\n",t, og);
						

						return UPair.createU(readNormed(og, prefix+"1"), 
													readNormed(og, prefix+"2"));

					}
									
					
					return null;
				}
				
				
				CondTInfo(HashMap<String,CondTInfo> type2infos, File pd, ObjectGetter og, String type) {
					
					this.type2infos=type2infos;
					
					cp = UPair.createU(og.getString("cond1"), og.getString("cond2"));
					
					peakinfos=ObjectGetter.toSet(cond2peaks.get(cp.getFirst()), cond2peaks.get(cp.getSecond()));
					
					this.type=type;
					String fn=name2fn.getOrDefault(type, type);
					// The path follows the export layout, <ed>/<first>.<second>/<name>.tsv, where
					// noncoding-genes maps to nc_genes.
					f=new File(new File( pd, String.format("%s.%s",cp.getFirst(),cp.getSecond())), fn+".tsv");
					
					
					dt=DataTable.readFile(f);
					
					// Count columns are hidden in the view but still read by the detail menus.
					dt.header.findHeader("normed1").setVisible(false);
					dt.header.findHeader("normed2").setVisible(false);
					dt.header.findHeader("raw1").setVisible(false);
					dt.header.findHeader("raw2").setVisible(false);
					
					prefix=cp +"::"+ type;
					
					
				
					// as-gene and parent-gene hold symbols, which match the symbol column of the
					// gene tables.
					name_header=type.equals("genes") || type.equals("noncoding-genes") ? "symbol" : "name";
					
					symbol_fields=ObjectGetter.toVector(new String[] {name_header});
					
					if (type.equals("genes"))
							symbol_fields.add("id");
					
					if (type.equals("genes")) {
						this.pval_field = "pval";
						this.fc_field = "log2fc";
						this.cons_field = "consistent";
					}					
					
					for (int i=0;i<dt.getSize();i++) {
						ObjectGetter _og = dt.getDataAt(i);
					

						// Duplicate names keep the last row.
						name_lookup.put(_og.getString(name_header), _og);
						
					}
					
				}
				
				public void show() {
					

					
					
					PagedDataTable.MJFrame mj=PagedDataTable.getDetailViewFrame(dt, null, null)
						.addMenu("vulcano", _og -> {
						if (dt.getFilteredSize()==0) {
							JOptionPane.showMessageDialog(null, "no data, no vulcano");
							return;
						}
						
							// The plot uses only rows passing the table's current filter, with the
							// dss cutoffs set through the control boxes.
							SignifInfo si=dss.getSignifInfo2(ObjectGetter.map(dt.getFilteredData(), 
																				__og -> Tuple3.create(
																						__og.getDouble(pval_field), 
																						__og.getBoolean(cons_field), 
																						__og.getDouble(fc_field))));
							ImageUtils.showImage("vulcano: " + prefix, FoldChangeOverview.getVulcano(getPC(pcv),si, ""), false);
					})
					.addMenu("raw detail", og1 -> {
						

						Vector<Double> v1=readNormed(og1, "normed1");
						Vector<Double> v2=readNormed(og1, "normed2");
						
						// Related genes' counts are looked up only when the table has the matching
						// column.
						UPair<Vector<Double>> antisense = !dt.header.checkForHeader("as-gene") ? null : getNormed(og1.getString("as-gene"),true);
						UPair<Vector<Double>> parental = !dt.header.checkForHeader("parent-gene") ? null : getNormed(og1.getString("parent-gene"),true);
									
						
						Vector<Pair<UPair<String>, UPair<Vector<Double>>>> data=
								ObjectGetter.toVector(new Pair[] { 	Pair.create(UPair.createU( og1.getString(name_header), "t" ),
																	UPair.createU(v1, v2) 	) });
						
						Vector<Double> r_v1=readNormed(og1, "raw1");
						Vector<Double> r_v2=readNormed(og1, "raw2");
						
						UPair<Vector<Double>> r_antisense = !dt.header.checkForHeader("as-gene") ? 
																			null : getNormed(og1.getString("as-gene"),false);
						UPair<Vector<Double>> r_parental = !dt.header.checkForHeader("parent-gene") ? 
																			null : getNormed(og1.getString("parent-gene"),false);

						Vector<Pair<UPair<String>, UPair<Vector<Double>>>> r_data=
								ObjectGetter.toVector(new Pair[] { 	Pair.create(UPair.createU( og1.getString(name_header), "t" ),
										UPair.createU(r_v1, r_v2) 	) });

						
						
						if (type.equals("intergenic"))
							System.out.printf("as gene: >%s< antisense: %s\n",og1.getString("as-gene"),antisense);
						
						if (antisense!=null) {
							
							data.add(Pair.create(UPair.createU(og1.getString("as-gene"), "as"), antisense));
							r_data.add(Pair.create(UPair.createU(og1.getString("as-gene"), "as"), r_antisense));
							
						}
						if (parental!=null) {
							data.add(Pair.create(UPair.createU(og1.getString("parent-gene"), "p"), parental));
							r_data.add(Pair.create(UPair.createU(og1.getString("parent-gene"), "p"), r_parental));
							
						}
						
						
						

						// The right image shows normalized counts, and the left shows fold-change
						// quantiles from raw counts corrected as in getFoldChangeInfos.
						BufferedImage im2=DiffInfos.getDiffInfo(getPC(pcv), data, cp);
						BufferedImage im1=DiffInfos.getFoldChangeInfos(getPC(pcv), sizefactors, r_data, cp);
						
						ImageUtils.showImage(og1.getString(name_header) + " : " + prefix, ImageUtils.concat(im1,im2),false);
						
						
					});		
					mj.setTitle(prefix);
					// Typed values change this table's own cutoffs, not the ones given on the
					// command line.
					mj.addControlDblBox("min fc", 10, a -> {
						dss.min_fc=a;
					}).setText("1.0");
					
					final boolean got_peak_info=!type.equals("genes") && !type.equals("noncoding-genes");
					
					if (got_peak_info)
						mj.addControlIntBox("max peak_dist.", 10, a -> {
							dss.max_peak_dist=a;
						}).setText("500");
					
					
					mj.addControlBt("filter signif.", a -> {
						// With fc field corr-log2fc and min 1.0 this gives (${corr-log2fc} <=
						// -1.000 || ${corr-log2fc} >= 1.000) && ${corr-cons}, with a peak-distance
						// clause added for region tables.
						String f1=String.format("(${%s} <= -%2.3f || ${%s} >= %2.3f) && ${%s}",fc_field,dss.min_fc, fc_field,dss.min_fc,cons_field);
								
							if (got_peak_info)	
								if (dss.max_peak_dist>=0)
									f1+=String.format("&& (${%s} >= 0 && ${%s} <= %d) ", "peak dist","peak dist",dss.max_peak_dist);
								
								
								mj.getTable().setFilter(f1);
							}); 
					
					// The typed text goes as it stands into one ~ test per symbol field, joined
					// with ||; empty input clears the filter.
					mj.addControlTextBox("search for entry", 40, a-> {
						if (a.trim().length()==0) {
							mj.getTable().setFilter("");
							return;
						}
						StringBuffer sb=new StringBuffer();
						for(String f : symbol_fields) {
							if (sb.length()>0)
								sb.append(" || ");
							sb.append(String.format(" (${%s} ~ %s) ", f, a));
							
						}
						
						mj.getTable().setFilter(sb.toString());
						
					}); 
					
					
					// Without a genome viewer frame the genomic menu is not added.
					if (gf==null)
						return;
					
					mj.addMenu("genomic" , og1 -> {
						
						// Tracks are rebuilt only when the pair changes, so repeated jumps within
						// one pair reuse the loaded BAMs.
						if (current_cond.get(0)==null || !current_cond.get(0).equals(cp)) {
							current_cond.set(0, cp);
							
							GediViewer.BamTrackBuilder btb=gf.buildTracks();
							
							GediViewer.BamTrack bt =btb.addTrack(String.format("%s_vs_%s", cp.getFirst(),cp.getSecond()).replaceAll("\\.", "-"));
							
							System.out.printf("c1: %s\n\nc2: %s\n\n", soverview.cond2samples.get(cp.getFirst()),
									soverview.cond2samples.get(cp.getSecond())
									);
							
							
							for (int ti=0;ti<2;ti++) {
								Color col= ti==0 ? Color.BLUE : Color.RED;
								Vector<Sample> vs=soverview.cond2samples.get(cp.get(ti==0));
								vs.get(0).getStrandness(); 
								ObjectGetter.map(vs, _s -> _s.getBAMFile()  );
								
								for(Sample s : vs) {
									System.out.printf("add %s : %s strand: %s file: %s\n",s.name,col,s.getStrandness(), s.getBAMFile().getAbsolutePath());
									bt.addBam(s.getBAMFile(), s.name, col, s.getStrandness());
									
								}
							}
							
							btb.load();
						}
						
						gf.show();
						gf.goTo(og1.getString("chr"), og1.getInt("start"), og1.getInt("end"));
					});;
					
					
					
				}
			}			
		
			
			// All four CondTInfos of a pair are built together on first request, so getNormed can
			// search every type.
			HashMap<UPair<String>, HashMap<String,CondTInfo>> cache=new HashMap<>();
			
			File ed=cmd.getFile("showexported");
			
			DataTable dt=DataTable.readFile(new File(ed, "overview.tsv"));
			PagedDataTable.MJFrame mj=PagedDataTable.getDetailViewFrame(dt, null, null);
			mj.setTitle("overview");
			mj.setDefaultCloseOperation(javax.swing.JFrame.EXIT_ON_CLOSE);
			
			
			
			
			for (String t : types) {
				
				mj.addMenu(t, og -> {
					UPair<String> cp=UPair.createU(og.getString("cond1"), og.getString("cond2"));
					HashMap<String,CondTInfo> type2info = cache.get(cp);
					
					if (type2info==null) {
						cache.put(cp, type2info=new HashMap<>());
						for (String _t : types) {
							type2info.put(_t, new CondTInfo(type2info, ed, og, _t));
						}
					}
					
					CondTInfo cti=type2info.get(t);
					cti.show();
					
					
				});
			}
			
			
		
			
			return;
		}
		
		
		
		Organism orG = ConfigManager.getGenomicOrganism(cmd.getValue("org"));
		GTFAnnotation gtf = orG.getAnnot();

		// Gene id to biotype, taken from the annotation and used for the protein-coding and
		// non-coding splits.
		HashMap<String, String> gene2biotype = ObjectGetter.buildMap(gtf.getInfos(), _gli -> _gli.gene,
				_gli -> _gli.biotype);
		
		
		

		
		Vector<Sample> samples = !cmd.isOptionSet("samples") ? null : 
			Sample.readSamples(cmd.getFile("samples"), null, new GTFIsoformRegionGetter(gtf));
		
	
		Vector<MappedEntity> entities = ConfigManager.getOrganismMapping(cmd.getValue("org")).getEntities();

		HashMap<String, MappedEntity> id2e = ObjectGetter.buildReverseMap(entities, _e -> _e.getStableId());
		
		HashMap<String, Sample> name2sample = samples==null ? null :  ObjectGetter.buildReverseMap(samples, _s -> _s.getName()); 
		// Condition to its samples; stays null without a sample sheet, and then no viewer is
		// built.
		HashMap<String, Vector<Sample>> cond2samples = name2sample == null ? null
				: ObjectGetter.buildMap(cond2replicates.entrySet(), _e -> _e.getKey(), _e -> ObjectGetter.map(_e.getValue(), _sn -> name2sample.get(_sn)));
		CountInfos cInfos = new CountInfos(cmd.getValue("org"), cmd.getFile("gene_counts"),
				cmd.getOptionalFile("intergenic_counts"),cmd.getOptionalFile("intronic_counts"), cond2replicates, condpairs);

		// Gene rows become mapped entities by the geneid column.
		HashMap<UPair<String>, Vector<DiffResult<MappedEntity>>> geneinfos = readDiffResults(cmd.getFile("gene"),
				condpairs, og -> id2e.get(og.getString("geneid")));;

		HashMap<UPair<String>, Vector<DiffResult<IGInfo>>> iginfos = null;
		HashMap<UPair<String>, Vector<DiffResult<IntronInfo>>> introninfos = null;

		if (cmd.isOptionSet("intergenic"))
			iginfos = readDiffResults(cmd.getFile("intergenic"), condpairs, og -> new IGInfo(og));

		if (cmd.isOptionSet("intronic"))
			introninfos = readDiffResults(cmd.getFile("intronic"), condpairs, og -> new IntronInfo(og, gtf));

		PlotCreator pc = new PlotCreator();

		Vector<DiffInfos> diffinfos = new Vector<DiffInfos>();

		for (UPair<String> condpair : condpairs) {

			DiffInfos di = new DiffInfos(condpair, CLOSE);
			di.SIGFILTER=dss;
			// Peak sets of both conditions; a condition without peaks adds a null, which later
			// users skip.
			di.peakinfos=ObjectGetter.toSet( cond2peaks.get(condpair.getFirst()) , cond2peaks.get(condpair.getSecond()));
			
			// The coverage views of the examples draw the samples of both conditions.
			if (cond2samples != null) {
				di.viewer = new CondPairViewer(condpair, gtf, cond2samples, di.peakinfos, sizefactors);
				if (INTERGENIC_RVS != null)
					di.viewer.IG_VECTORS = INTERGENIC_RVS;
				if (INTRON_RVS != null)
					di.viewer.Intron_VECTORS = INTRON_RVS;
			}
			
			// Gene data must be set before its detail infos, and the detail infos before any
			// check, because the checks read raw_values.
			di.setGeneData(geneinfos.get(condpair));
			di.setGeneDetailInfos(cInfos.geneinfos.cond2info.get(condpair), gene2biotype, gtf);
			
			
			Vector<DiffObject> ndiffs=new Vector<>();
			
			ndiffs.addAll(di.checkAntisense(di.ncrna, gtf));
			
			
			
			if (iginfos != null) {
				di.setIntergenicData(iginfos.get(condpair));
				di.setIntergenicDetailInfos(cInfos.intergenicinfos.cond2info.get(condpair)); // renorm again
				
				ndiffs.addAll(di.checkAntisense(di.intergenic, gtf));
			}
			
			if (introninfos!=null) {
				di.setIntronicData(introninfos.get(condpair));
				di.setIntronicDetailInfos(cInfos.introninfos.cond2info.get(condpair)); // renorm again

				ndiffs.addAll(di.checkAntisense(di.intronic, gtf));
				ndiffs.addAll(di.checkParentGene(di.intronic, gtf));

			}
					
			// All DiffObjects from every check of this pair are adjusted together, and only then
			// are the checks classified, because classify reads adjusted_pval.
			BenjaminiHochberg.adjust_pvalues(ndiffs, _do -> _do.pval, _p -> _p.getFirst().adjusted_pval = _p.getSecond());
			
			ObjectGetter.filter_and_apply(di.ncrna.data, _d -> _d.obj.antisense_diffe!=null , _d -> _d.obj.antisense_diffe.classify());
			
			if (iginfos != null) {
				ObjectGetter.filter_and_apply(di.intergenic.data, _d -> _d.obj.antisense_diffe!=null , _d -> _d.obj.antisense_diffe.classify());
			}

			if (introninfos!=null) {
				ObjectGetter.filter_and_apply(di.intronic.data, _d -> _d.obj.antisense_diffe!=null , _d -> _d.obj.antisense_diffe.classify());

				ObjectGetter.filter_and_apply(di.intronic.data, _d -> _d.obj.parent_diffe!=null , _d -> _d.obj.parent_diffe.classify());
			}
		

			diffinfos.add(di);
			
	
			System.out.println(di);

			// Saves a per-pair gene volcano PNG into od.
			if (od != null) {
				BufferedImage bim = di.getGenesVulcano(pc);
				ImageUtils.saveImage(bim, new File(od, condpair.getFirst() + "." + condpair.getSecond() + ".png"));
			}

		}

		// Builds the summary table after classification, so the getNormed caches it creates see
		// the final checks.
		DataTable dt = DiffInfos.toTable(diffinfos);

		if (cmd.isOptionSet("export")) {

			File ed = cmd.getFile("export");

			// overview.tsv is the table the showexported mode reads back.
			dt.writeCSV(new File(ed, "overview.tsv"));

			HtmlDataTable ohtd = HtmlDataTable.create(dt, ".", true);

			ohtd.addDetailWriter("details", (_pw, _dt, _og) -> {
				DiffInfos di = (DiffInfos) _og.getInData();

				_pw.printf("<a href='%s.%s/index.html'>link</a>", di.condition.getFirst(), di.condition.getSecond());

			});

			ohtd.writeTable(FileUtils.getWriter(ed, "index.html"), true);

			for (int i = 0; i < dt.getSize(); i++) {

				DiffInfos di = (DiffInfos) dt.getDataAt(i).getInData();

				File subd = new File(ed, di.condition.getFirst() + "." + di.condition.getSecond());

				subd.mkdirs();

				PrintWriter dpw = FileUtils.getWriter(subd, "index.html");

				dpw.printf("<html><body>\n");

				dpw.printf("<h2> %s vs %s </h2>\n", di.condition.getFirst(), di.condition.getSecond());

				DataTable gdt = di.getGenesTable(gene2biotype, gtf);
				
				File tsv = new File(subd, "genes.tsv");

				gdt.writeCSV(tsv);

				HtmlDataTable htd = HtmlDataTable.create(gdt, ".", true);
				htd.addFlagFilters("significant", ObjectGetter.toVector(new String[] { "signif" }), "flags", "|", true, true);

				File vulc=new File(subd, "genes_vulcano.png");
						
				ImageUtils.saveImage( getVulcano(pc,di.gene_data,dss,"GENES") , 
						vulc
						);

				dpw.printf("<ul>\n" );
				dpw.printf("<li>GENES details: <a href='%s'>tsv</a> \n<br><img src='%s'/>", tsv.getName(),vulc.getName());

				
				// With the bound at 1 only the plain pass runs. Tables come from the uncorrected
				// rows, whose corr-* columns still hold the corrected values, while plots use the
				// normed sets.
				for (int ni=0;ni<1;ni++) {
					
					String suffix=ni==0 ? "" : "_renormed";
					
					
				gdt = di.getNCData(gtf,ni==1);
				String type = "nc_genes";
				
				tsv = new File(subd, type+suffix+".tsv");

				gdt.writeCSV(tsv);

				htd = HtmlDataTable.create(gdt, ".", true);
				htd.addFlagFilters("significant", ObjectGetter.toVector(new String[] { "signif" }), "flags", "|", true, true);

				String _name=type+ suffix;
				
				vulc=new File(subd, _name +"_vulcano.png");
				
				ImageUtils.saveImage(  getVulcano(pc,di.ncrna.getNormed().data,dss,type),  vulc	);
				
				File distimg=new File(subd, _name+"_dist.png" );
				
				ImageUtils.saveImage(di.ncrna.getNormed().getFCCumHist(pc), 
						distimg 
						);
				
				dpw.printf("<li>%s %s details: <a href='%s'>tsv</a> \n<br><table><tr><td><img src='%s'/></td><td><img src='%s'></td></tr></table><br>\n\n", "non-coding",ni==0 ? "" : " (renormed) ", tsv.getName(),
						vulc.getName(),
						distimg.getName()
						);
				
				
				if (di.intronic!=null) {
					
					gdt=di.getIntronicData(ni==1);
					
					htd = HtmlDataTable.create(gdt, ".", true);
					htd.addFlagFilters("significant", ObjectGetter.toVector(new String[] { "signif" }), "flags", "|", true, true);

					type = "intronic";
					
					

					_name=type+ suffix;

					
					tsv = new File(subd, type + suffix + ".tsv");

					gdt.writeCSV(tsv);
					
					vulc=new File(subd, _name +"_vulcano.png");
					
					ImageUtils.saveImage(getVulcano(pc,di.intronic.getNormed().data,dss,type),
								vulc );
					distimg=new File(subd, _name+"_dist.png" );
					
					ImageUtils.saveImage(di.intronic.getNormed().getFCCumHist(pc), 
							distimg 
							);
					
					dpw.printf("<li>%s %s details: <a href='%s'>tsv</a> \n<br><table><tr><td><img src='%s'/></td><td><img src='%s'></td></tr></table><br>\n\n", "intronic",ni==0 ? "" : " (renormed) ", tsv.getName(),
							vulc.getName(),
							distimg.getName()
							);
				}
				
				
				if (di.intergenic!=null) {

					gdt=di.getIntergenicTable(ni==1);
					
					type = "intergenic";
					tsv = new File(subd, type+ suffix + ".tsv");

					gdt.writeCSV(tsv);

					htd = HtmlDataTable.create(gdt, ".", true);
					htd.addFlagFilters("significant", ObjectGetter.toVector(new String[] { "signif" }), "flags", "|", true, true);

					 _name=type+ suffix;
					
					vulc=new File(subd, _name +"_vulcano.png");
					ImageUtils.saveImage(getVulcano(pc,di.intergenic.getNormed().data,dss,type),
								vulc );
					
					distimg=new File(subd, _name+"_dist.png" );
					
					ImageUtils.saveImage(di.intergenic.getNormed().getFCCumHist(pc), 
							distimg 
							);
					
					dpw.printf("<li>%s %s details: <a href='%s'>tsv</a> \n<br><table><tr><td><img src='%s'/></td><td><img src='%s'></td></tr></table><br>\n\n", "intergenic",ni==0 ? "" : " (renormed) ", tsv.getName(),
							vulc.getName(),
							distimg.getName()
							);
				}
				}
				dpw.printf("</body></html>\n");
				dpw.close();

			}

			// Frees the plot creator before returning, since no frame is opened in export mode.
			pc.destroy();
			return;
		}

		if (cmd.isOptionSet("od"))
			writeOverview(cmd.getFile("od"), diffinfos, pc, gene2biotype);

		PagedDataTable.MJFrame mj = PagedDataTable.getDetailViewFrame(dt, null, null);

		mj.addMenu("vulcano plot", og -> {

			DiffInfos di = (DiffInfos) og.getInData();

			BufferedImage bim = di.getGenesVulcano(pc);
			
			System.out.printf("got pic: %s\n", bim);

		}).addMenu("show intergenics", og -> {

			DiffInfos di = (DiffInfos) og.getInData();

			DataTable igt = di.getIntergenicTable(false);

	

			PagedDataTable.MJFrame igframe = PagedDataTable.getDetailViewFrame(igt, null, null);

			igframe.setTitle(di.condition + " INTERGENIC");

			igframe.addMenu("show read data", og2 -> {

				DiffResult<IGInfo> igd = (DiffResult<IGInfo>) og2.getInData();

				 
						
				di.viewer.plotData(igd, CLOSE*2).setVisible(true);
				
				
				
				
				
			});

		});

		// The plot creator lives as long as the summary frame and is freed when it closes.
		mj.addWindowListener(new java.awt.event.WindowAdapter() {
			@Override
			public void windowClosing(java.awt.event.WindowEvent e) {
				pc.destroy();
			}
		});
	}

}
