/*
 * Reads per-replicate-pair differential splicing result tables for every pair of conditions,
 * groups the transcript-pair results by gene across replicate pairs, and scores each gene three
 * ways: by p-value selectors, by a t-test on fold-change bounds, and by a within-condition
 * shuffled control. Rows flow from RepPairReader into DiffGene, then into MultiDiffGene, which
 * builds MultiDiffTr and TrPairCounts; MethInfo turns the gene scores into AUROC and FDR curves.
 * main compares these scores with random, RV and optional DEXSEQ rankings against the simulated
 * truth from ASBenchmark.DiffAsSetup. It can then open tables of false positives or missed genes,
 * with recount and plot actions. The static PSEL is shared by tables and predictions and must be
 * set before they are used; main sets it from the options.
 */
package genome.reads.readcount.asbenchmark;

import config.ConfigManager;

import genome.GTFAnnotation;
import genome.GenomicRegionVector;
import genome.reads.readcount.CountViewer;
import genome.reads.readcount.DataViewConfig;
import genome.reads.readcount.DiffAltSplicProbCalculator;
import genome.reads.readcount.DownSampleInfo;
import genome.reads.readcount.GTFIsoformRegionGetter;
import genome.reads.readcount.IsoformRegionGetter;
import genome.reads.readcount.MultiIsoformRegion;
import genome.reads.readcount.MultiIsoformRegionCount;
import genome.reads.readcount.ReadCountDownSampler;
import genome.reads.readcount.RegionRVCacher;
import genome.reads.readcount.Sample;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import javax.swing.JOptionPane;

import lmu.utils.BufferPrintWriter;
import lmu.utils.DataTable;
import lmu.utils.EnumGetter;
import lmu.utils.FRuntimeException;
import lmu.utils.FileUtils;
import lmu.utils.ImageUtils;
import lmu.utils.IteratorUtils;
import lmu.utils.LogConfig;
import lmu.utils.Logger;
import lmu.utils.MapBuilder;
import lmu.utils.MergeSortIterator;
import lmu.utils.NumUtils;
import lmu.utils.ObjectGetter;
import lmu.utils.OptionParser;
import lmu.utils.Pair;
import lmu.utils.Region1D;
import lmu.utils.RegionVector;
import lmu.utils.SetInfo;
import lmu.utils.SimpleOptionParser;
import lmu.utils.ThreadUtils;
import lmu.utils.UPair;
import lmu.utils.VectorUtils;
import lmu.utils.fdr.BenjaminiHochberg;
import lmu.utils.fdr.RocInfo;
import lmu.utils.plotting.PlotCreator;
import lmu.utils.plotting.ZoomedMultiPicPlaneFrame;
import lmu.utils.swing.PagedDataTable;
import lmu.utils.tuple.Tuple3;
import lmu.utils.tuple.UTuple4;

import org.jdom.Element;

public class PairwiseResultReader {

	/**
	 * Result file names take rep1, rep2 and the type tag in that order, e.g. replicates "A", "B"
	 * with T2T give "A_B_t2t_diffsplic.tsv".
	 */
	final static String diff_pattern = "%s_%s_%s_diffsplic.tsv";

	/**
	 * Each constant carries the lowercase tag n used in result file names; only T2T is read by
	 * this code.
	 */
	static enum STYPES {
		T2T("t2t"), T2N("t2n"), N2N("n2n");

		;

		String n;

		STYPES(String n) {
			this.n = n;
		}
	}

	/**
	 * Tries the rep1_rep2 name first, then rep2_rep1; the Boolean is true only when the swapped
	 * file was found, so readers must mirror alpha/beta and the fold changes. When neither file
	 * exists, it throws with both absolute paths.
	 */
	public static Pair<File, Boolean> getRepPair(File dir, String rep1, String rep2, STYPES s) {
		File f = new File(dir, String.format(diff_pattern, rep1, rep2, s.n));
		if (f.exists())
			return Pair.create(f, false);
		File f2 = new File(dir, String.format(diff_pattern, rep2, rep1, s.n));
		if (f2.exists())
			return Pair.create(f2, true);
		throw new FRuntimeException(
				"cannot find diffspclic ffile for replicates %s,%s type: %s in %s\nf1: %s\nf2: %s\n", rep1, rep2, s, dir,
				f.getAbsolutePath(), f2.getAbsolutePath());
	}

	/**
	 * Reads the columns prefix+"alpha", "beta", "lower_fc", "fc" and "upper_fc". With reverse,
	 * alpha and beta trade places and the triple is mirrored, e.g. (-1, 0.5, 2) read reversed
	 * becomes (-2, -0.5, 1), so the lower bound stays first.
	 */
	static DiffAltSplicProbCalculator.FCInfo getFCInfos(ObjectGetter og, String prefix, boolean reverse) {
		DiffAltSplicProbCalculator.FCInfo info = new DiffAltSplicProbCalculator.FCInfo();
		info.alpha = og.getDouble(prefix + (reverse ? "beta" : "alpha"));
		info.beta = og.getDouble(prefix + (reverse ? "alpha" : "beta"));
		// a file of the swapped replicates holds the negated fold changes, bounds swapped
		info.fc_infos = reverse ? Tuple3.create(-og.getDouble(prefix + "upper_fc"), -og.getDouble(prefix + "fc"), -og.getDouble(prefix + "lower_fc"))
				: Tuple3.create(og.getDouble(prefix + "lower_fc"), og.getDouble(prefix + "fc"),
				og.getDouble(prefix + "upper_fc"));
		return info;
	}

	/**
	 * Packs lower bound, point fold change and upper bound, in that order, into a Double vector.
	 */
	static Vector<Double> toDV(DiffAltSplicProbCalculator.FCInfo info) {
		return ObjectGetter
				.toVector(new Double[] { info.fc_infos.get0(), info.fc_infos.get1(), info.fc_infos.get2() });
	}

	/**
	 * Result of one transcript pair for one replicate pair: the two transcripts' fold-change
	 * infos, kept in the order given by NumUtils.sort on the point fold change, plus the merged
	 * info and the p-value.
	 */
	public static class TPairInfo {
		public String rep1, rep2;
		public String tr1, tr2; // transcript ids
		public double diff_fc; // difference in FC

		public double pval;
		public Vector<DiffAltSplicProbCalculator.FCInfo> fc_infos;
		public DiffAltSplicProbCalculator.FCInfo merged_fcinfo;

		/**
		 * Built from a calculator result; rep1 and rep2 are not set here and stay null.
		 */
		public TPairInfo(DiffAltSplicProbCalculator.DiffAltSplicSrc<String, String> das) {
			this.tr1 = das.src1;
			this.tr2 = das.src2;
			// ensure sorting of fc infos
			fc_infos = NumUtils.sort(
					ObjectGetter.toVector(new DiffAltSplicProbCalculator.FCInfo[] { das.fc_src1, das.fc_src2 }),
					v -> v.fc_infos.get1(), false);
			this.merged_fcinfo = das.merged;
			this.pval = das.pval;
			// Point fold change of the second sorted entry minus the upper bound of the first,
			// e.g. first (0.1, 0.5, 0.9) and second point 1.2 give 0.3.
			diff_fc = fc_infos.get(1).fc_infos.get1() - fc_infos.get(0).fc_infos.get2();
		}

		/**
		 * Built from one table row; reverse must match the file orientation found by getRepPair so
		 * that the values read as rep1 versus rep2.
		 */
		public TPairInfo(String rep1, String rep2, ObjectGetter og, boolean reverse) {
			this.rep1 = rep1;
			this.rep2 = rep2;
			tr1 = og.getString("transcript1");
			tr2 = og.getString("transcript2");
			fc_infos = NumUtils.sort(
					ObjectGetter.toVector(new DiffAltSplicProbCalculator.FCInfo[] { getFCInfos(og, "src1", reverse),
							getFCInfos(og, "src2", reverse) }),
					v -> v.fc_infos.get1(), false);
			this.merged_fcinfo = getFCInfos(og, "merged", reverse);
			this.pval = og.getDouble("pval");
			// Same rule as the other constructor: fc_infos index 1 point value minus index 0 upper
			// bound.
			diff_fc = fc_infos.get(1).fc_infos.get1() - fc_infos.get(0).fc_infos.get2();
		}

		/**
		 * One row per TPairInfo; fc1 and fc2 columns follow the sorted fc_infos order, not the
		 * tr1/tr2 order, and the m columns hold the merged info.
		 */
		public static DataTable toTable(Vector<TPairInfo> v) {
			return DataTable.buildTable(v, DataTable.buildHeader("tr1", (TPairInfo p) -> p.tr1).add("tr2", p -> p.tr2)
					.add("diff_fc", p -> p.diff_fc).add("pval", p -> p.pval)

					.add("fc1_low", p -> p.fc_infos.get(0).fc_infos.get0()).add("fc1", p -> p.fc_infos.get(0).fc_infos.get1())
					.add("fc1_high", p -> p.fc_infos.get(0).fc_infos.get2()).add("a.1", p -> p.fc_infos.get(0).alpha)
					.add("b.1", p -> p.fc_infos.get(0).beta)

					.add("fc2_low", p -> p.fc_infos.get(1).fc_infos.get0()).add("fc2", p -> p.fc_infos.get(1).fc_infos.get1())
					.add("fc2_high", p -> p.fc_infos.get(1).fc_infos.get2()).add("a.2", p -> p.fc_infos.get(1).alpha)
					.add("b.2", p -> p.fc_infos.get(1).beta)

					.add("mfc_low", p -> p.merged_fcinfo.fc_infos.get0())
					.add("mfc", p -> p.merged_fcinfo.fc_infos.get1()).add("mfc_high", p -> p.merged_fcinfo.fc_infos.get2())
					.add("a.m", p -> p.merged_fcinfo.alpha).add("b.m", p -> p.merged_fcinfo.beta));
		}
	}

	/**
	 * All tested transcript pairs of one gene for one replicate pair.
	 */
	public static class DiffGene {
		public String gene;
		public double best_pval = 1;
		public double best_diff_fc = 0; // most different FC
		String rep1, rep2;

		/**
		 * Keyed by a sorted UPair, so (a,b) and (b,a) share an entry. A later pair with the same
		 * key replaces the stored TPairInfo, while best_pval and best_diff_fc still keep the
		 * minimum over both.
		 */
		public HashMap<UPair<String>, TPairInfo> diff_trs = new HashMap<>();

		public DiffGene(String g, String rep1, String rep2) {
			this.gene = g;
			this.rep1 = rep1;
			this.rep2 = rep2;
		}

		public void add(ObjectGetter og, boolean reverse) {
			add(new TPairInfo(rep1, rep2, og, reverse));
		}

		public void add(TPairInfo tpi) {
			diff_trs.put(UPair.createUSorted(tpi.tr1, tpi.tr2), tpi);
			best_pval = Math.min(best_pval, tpi.pval);
			// Starts at 0 and only takes minima, so best_diff_fc is never above 0; a gene whose
			// pairs all have positive diff_fc keeps 0.
			best_diff_fc = Math.min(best_diff_fc, tpi.diff_fc);
		}

	}

	/**
	 * Chooses one p-value from the values of a transcript pair over all replicate pairs. The
	 * constructor registers each constant with EnumGetter under its lowercase name, which get then
	 * uses to turn option values such as "median" into a constant.
	 */
	public static enum PVAL_SELECTOR {
		// select which pvalue to use among transcript vectors of a gene
		MIN("min"), MEDIAN("median"), MAX("max"), ;
		String n;

		private PVAL_SELECTOR(String n) {
			this.n = n;
			EnumGetter.add(n, this);
		}

		public double selectFromTP(Vector<TPairInfo> pvals) {
			return select(ObjectGetter.map(pvals, t -> t.pval));
		}

		/**
		 * Reduces the vector through NumUtils.getNumInfo and returns its min, median or max; the
		 * default branch falls back to min.
		 */
		public double select(Vector<Double> pvals) {
			NumUtils.BasicNumberInfo<Double> bni = NumUtils.getNumInfo(pvals);
			switch (this) {
			case MIN:
				return bni.min;
			case MEDIAN:
				return bni.median;
			case MAX:
				return bni.max;
			default:
				return bni.min;
			}
		}

		public static PVAL_SELECTOR get(String n) {
			return EnumGetter.get(n);
		}
	}

	/**
	 * Shared selector for MultiDiffGene.toTable, the single-gene test and the prediction filter in
	 * main; main replaces it from the "pselect" option, which defaults to "min".
	 */
	static PVAL_SELECTOR PSEL = PVAL_SELECTOR.MIN;

	/**
	 * Combines one transcript pair over all replicate pairs of a condition pair: p-value
	 * summaries, the spread of diff_fc, and a t-test of each transcript's fold-change bounds
	 * against those of the merged version.
	 */
	public static class MultiDiffTr {
		// collects diff gene information for one transcript pair
		public String tr1, tr2;
		public Vector<TPairInfo> v;

		public double best_pval;
		HashMap<PVAL_SELECTOR, Double> sel_pval = new HashMap<>();
		public double min_fc, max_fc;
		NumUtils.BasicNumberInfo<Double> pval_infos;

		public double ttest_stat = 0;
		public double ttest_pval = 1;
		public double corr_ttest_pval = 1;

		// per replicate counts of a transcript and of the merged version
		// for cond1 and cond2
		UTuple4<Vector<Double>> t1_to_merged;
		UTuple4<Vector<Double>> t2_to_merged;

		public MultiDiffTr(UPair<String> key, Vector<TPairInfo> v) {
			this.tr1 = key.getFirst();
			this.tr2 = key.getSecond();
			this.v = v;
			this.pval_infos = NumUtils.getNumInfo(v, t -> t.pval);
			this.best_pval = NumUtils.min(v, t -> t.pval);
			for (PVAL_SELECTOR p : PVAL_SELECTOR.values())
				this.sel_pval.put(p, p.selectFromTP(v));
			min_fc = NumUtils.min(v, t -> t.diff_fc);
			max_fc = NumUtils.max(v, t -> t.diff_fc);
			// collect the fold change infos of t1 / t2 / merged over all
			// replicate pairs for the ttest
			Vector<Double> fc_t1 = new Vector<>();
			Vector<Double> fc_t2 = new Vector<>();
			Vector<Double> fc_merged = new Vector<>();
			// remember the transcript cond1/cond2 maps
			Vector<HashMap<String, Double>> cond1_countinfos = ObjectGetter.mapIndex(3, idx -> new HashMap<>());
			Vector<HashMap<String, Double>> cond2_countinfos = ObjectGetter.mapIndex(3, idx -> new HashMap<>());
			for (TPairInfo tpi : v) {
				for (int i = 0; i < 3; i++) {
					Vector<Double> target = i == 0 ? fc_t1 : i == 1 ? fc_t2 : fc_merged;
					DiffAltSplicProbCalculator.FCInfo info = i < 2 ? tpi.fc_infos.get(i) : tpi.merged_fcinfo;
					// Stores alpha minus one under the cond1 replicate and beta minus one under
					// the cond2 replicate, e.g. alpha 11 is stored as 10.
					cond1_countinfos.get(i).put(tpi.rep1, info.alpha - 1);
					cond2_countinfos.get(i).put(tpi.rep2, info.beta - 1);
					// Each TPairInfo adds lower, point and upper values, so with k replicate pairs
					// each vector holds 3k numbers.
					for (int j = 0; j < 3; j++) {
						target.add((Double) info.fc_infos.get(j));
					}
				}
			}
			// Order is cond1 tr1, cond1 merged, cond2 tr1, cond2 merged; t2_to_merged below has
			// the same layout for tr2. main passes both to ASBenchmark.RCalculator.
			t1_to_merged = UTuple4.createU(ObjectGetter.toVector(cond1_countinfos.get(0).values()),
					ObjectGetter.toVector(cond1_countinfos.get(2).values()),
					ObjectGetter.toVector(cond2_countinfos.get(0).values()),
					ObjectGetter.toVector(cond2_countinfos.get(2).values()));
			t2_to_merged = UTuple4.createU(ObjectGetter.toVector(cond1_countinfos.get(1).values()),
					ObjectGetter.toVector(cond1_countinfos.get(2).values()),
					ObjectGetter.toVector(cond2_countinfos.get(1).values()),
					ObjectGetter.toVector(cond2_countinfos.get(2).values()));

			// Two t-tests, one per transcript against merged; the smaller p wins and the stat is
			// its complement, e.g. 0.02 and 0.3 give ttest_pval 0.02 and ttest_stat 0.98.
			double tp1 = NumUtils.getTTestPvalue(fc_t1, fc_merged);
			double tp2 = NumUtils.getTTestPvalue(fc_t2, fc_merged);
			// min p-val => max stat
			this.ttest_pval = Math.min(tp1, tp2);
			ttest_stat = 1 - ttest_pval;
		}

		public static DataTable toTable(Vector<MultiDiffTr> v) {
			return DataTable.buildTable(v,
					DataTable.buildHeader("tr1", (MultiDiffTr mdt) -> mdt.tr1).add("tr2", mdt -> mdt.tr2)
							.add("pval quantiles", mdt -> mdt.pval_infos.quantiles + "").add("min fc", mdt -> mdt.min_fc)
							.add("max fc", mdt -> mdt.max_fc));

		}

	}

	/**
	 * Per transcript pair, raw alpha values per cond1 replicate (first map) and beta values per
	 * cond2 replicate (second map), for tr1, tr2 and merged. MultiDiffGene fills the maps; compile
	 * must run before scrambled_ttest_stat or toString reports a computed value.
	 */
	static class TrPairCounts {
		UPair<String> key;

		public TrPairCounts(String n1, String n2) {
			key = UPair.createUSorted(n1, n2);
		}

		UPair<HashMap<String, Double>> tr1 = UPair.createU(new HashMap<>(), new HashMap<>());
		UPair<HashMap<String, Double>> tr2 = UPair.createU(new HashMap<>(), new HashMap<>());
		UPair<HashMap<String, Double>> merged = UPair.createU(new HashMap<>(), new HashMap<>());

		@Override
		public String toString() {
			// Prints a header with both transcript names and the scrambled stat, then one line per
			// source (0 tr1, 1 tr2, 2 merged) with both maps' values.
			BufferPrintWriter bpw = new BufferPrintWriter();
			bpw.printf(">%s vs %s bestStat: %2.3f\n", key.getFirst(), key.getSecond(), scrambled_ttest_stat);
			for (int i = 0; i < 3; i++) {
				UPair<HashMap<String, Double>> src = i == 0 ? tr1 : i == 1 ? tr2 : merged;
				bpw.printf("\t%d : %s vs %s\n", i, src.getFirst().values(), src.getSecond().values());
			}
			return bpw.getBuffer();
		}

		/**
		 * Compares replicates within one condition instead of across conditions. Within each
		 * condition, every value is paired with itself and with each later one (k starts at j), so
		 * m replicates give m(m+1)/2 pairs, e.g. 3 give 6 pairs and 18 numbers per condition. The
		 * result is 1 minus the smaller t-test p of tr1 or tr2 against merged.
		 */
		public void compile() {
			scrambled_ttest_stat = 0;
			Vector<Vector<Double>> within_conds = new Vector<>();
			for (int i = 0; i < 3; i++) {
				UPair<HashMap<String, Double>> src = i == 0 ? tr1 : i == 1 ? tr2 : merged;
				Vector<Double> t_within = new Vector<>();
				within_conds.add(t_within);
				for (int vi = 0; vi < 2; vi++) {
					HashMap<String, Double> m = vi == 0 ? src.getFirst() : src.getSecond();
					Vector<Double> v = ObjectGetter.toVector(m.values());
					for (int j = 0; j < v.size(); j++) {
						for (int k = j; k < v.size(); k++) {
							Tuple3<Double, Double, Double> fc_infos = DiffAltSplicProbCalculator
									.getCredibilityFC(v.get(j), v.get(k), 0.05);
							for (int ti = 0; ti < 3; ti++)
								t_within.add(fc_infos.getAsDouble(ti));
						}
					}
				}
			}
			scrambled_ttest_stat = 1 - Math.min(NumUtils.getTTestPvalue(within_conds.get(0), within_conds.get(2)),
					NumUtils.getTTestPvalue(within_conds.get(1), within_conds.get(2)));
		}

		public double scrambled_ttest_stat;
	}

	/**
	 * One gene for one condition pair, merging the DiffGene of every replicate pair into
	 * per-transcript-pair summaries and gene-level statistics.
	 */
	public static class MultiDiffGene {

		public String gene; // gene id
		public Vector<DiffGene> v;
		public double best_pval;
		public double worst_pval;
		public double min_fc, max_fc;

		ASBenchmark.DiffGene simul = null;
		boolean real_diff = false;

		public Vector<MultiDiffTr> multi_tr_infos;
		public HashMap<PVAL_SELECTOR, MultiDiffTr> best = new HashMap<>();
		public HashMap<PVAL_SELECTOR, Double> corr_pvals = new HashMap<>();

		public MultiDiffTr best_ttest;
		double corr_pval = 0;
		double ttest_stat = 0;
		double sc_ttest_stat = 0;
		
		HashMap<UPair<String>, TrPairCounts> trcount_lookup = new HashMap<>();

		public MultiDiffGene(String gn, Vector<DiffGene> v) {
			this.gene = gn;
			this.v = v;
			// best_pval and worst_pval are the minimum and maximum of the per-replicate-pair best
			// p-values; min_fc and max_fc do the same for best_diff_fc.
			this.best_pval = NumUtils.min(v, dg -> dg.best_pval);
			this.worst_pval = NumUtils.max(v, dg -> dg.best_pval);
			this.min_fc = NumUtils.min(v, dg -> dg.best_diff_fc);
			this.max_fc = NumUtils.max(v, dg -> dg.best_diff_fc);
			HashMap<UPair<String>, Vector<TPairInfo>> tr_infos = new HashMap<>();
			// Groups TPairInfo entries by sorted transcript pair across all replicate pairs; each
			// DiffGene holds at least one entry, so multi_tr_infos is never empty here.
			ObjectGetter.apply(v, dg -> ObjectGetter.apply(dg.diff_trs.entrySet(),
					e -> MapBuilder.updateV(tr_infos, e.getKey(), e.getValue())));
			multi_tr_infos = ObjectGetter.map(tr_infos.entrySet(), e -> new MultiDiffTr(e.getKey(), e.getValue()));
			// Sorts the shared vector in place once per selector and keeps element 0. Since MAX is
			// sorted last, multi_tr_infos ends up ordered by the MAX selector, which is the order
			// DiffSplicClass relies on when it takes element 0.
			for (PVAL_SELECTOR p : PVAL_SELECTOR.values()) {
				NumUtils.sort(multi_tr_infos, t -> t.sel_pval.get(p), false);
				best.put(p, multi_tr_infos.get(0));
			}
			// best_ttest is the pair with the smallest t-test p-value; ttest_stat is the largest
			// stat, which belongs to that same pair.
			this.best_ttest = NumUtils.minObj(multi_tr_infos, t -> t.ttest_pval).getSecond();

			ttest_stat = NumUtils.max(multi_tr_infos, t -> t.ttest_stat);
			for (DiffGene dg : v) {
				for (TPairInfo tpi : dg.diff_trs.values()) {
					UPair<String> key = UPair.createUSorted(tpi.tr1, tpi.tr2);
					TrPairCounts tpc = trcount_lookup.get(key);
					if (tpc == null)
						trcount_lookup.put(key, tpc = new TrPairCounts(tpi.tr1, tpi.tr2));
					// Unlike MultiDiffTr, alpha and beta are stored unchanged here, under the
					// DiffGene's rep1 and rep2 names.
					for (int i = 0; i < 3; i++) {
						UPair<HashMap<String, Double>> target = i == 0 ? tpc.tr1 : i == 1 ? tpc.tr2 : tpc.merged;
						DiffAltSplicProbCalculator.FCInfo fi = i < 2 ? tpi.fc_infos.get(i) : tpi.merged_fcinfo;
						target.getFirst().put(dg.rep1, fi.alpha);
						target.getSecond().put(dg.rep2, fi.beta);
					}
				}
			}
			// Every TrPairCounts is compiled before its scrambled stat is read, and the gene takes
			// the largest one.
			ObjectGetter.apply(trcount_lookup.values(), tc -> tc.compile());
			sc_ttest_stat = NumUtils.maxObj(trcount_lookup.values(), t -> t.scrambled_ttest_stat).getFirst();
		}

		/**
		 * p-value, under selector p, of the transcript pair that ranked first for p.
		 */
		public double getBestConsistentTrPval(PVAL_SELECTOR p) {
			return best.get(p).sel_pval.get(p);
		}

		/**
		 * dg is null for genes absent from the simulation; toTable checks simul for null in every
		 * simulation column.
		 */
		public void addSimulInfo(ASBenchmark.DiffGene dg, boolean r) {
			this.simul = dg;
			this.real_diff = r;
		}

		/**
		 * The pval, t1, t2, minfc and maxfc columns come from the pair chosen by the shared PSEL,
		 * so PSEL must be set first.
		 */
		public static DataTable toTable(Vector<MultiDiffGene> v) {
			return DataTable.buildTable(v, DataTable.buildHeader("gene", (MultiDiffGene mdg) -> mdg.gene)
					.add("pval", mdg -> mdg.best.get(PSEL).sel_pval.get(PSEL)).add("t1", mdg -> mdg.best.get(PSEL).tr1)
					.add("t2", mdg -> mdg.best.get(PSEL).tr2).add("minfc", mdg -> mdg.best.get(PSEL).min_fc)
					.add("maxfc", mdg -> mdg.best.get(PSEL).max_fc)

					.add("diff", mdg -> mdg.real_diff).add("sim.tr1", mdg -> mdg.simul == null ? "" : mdg.simul.src1.trname)
					.add("sim.tr2", mdg -> mdg.simul == null ? "" : mdg.simul.src2.trname)
					.add("biggestfc", mdg -> mdg.simul == null ? 0 : mdg.simul.biggest_fcdiff)

					.add("t1_c1", mdg -> mdg.simul == null ? "" : mdg.simul.src1.cond1)
					.add("t1_c2", mdg -> mdg.simul == null ? "" : mdg.simul.src1.cond2)
					.add("t2_c1", mdg -> mdg.simul == null ? "" : mdg.simul.src2.cond1)
					.add("t2_c2", mdg -> mdg.simul == null ? "" : mdg.simul.src2.cond2)

			);
		}
	}

	/**
	 * Each tab-separated line holds a condition name followed by replicate names; repeated
	 * condition lines append, and a line with only a name adds nothing.
	 */
	public static HashMap<String, Vector<String>> readCondMap(File condinfos) {
		FileUtils.StringSplitter SP = FileUtils.getRecordSplitter("\t");
		HashMap<String, Vector<String>> cond2reps = new HashMap<>();
		for (String l : FileUtils.getLines(condinfos)) {
			String[] sp = SP.split(l);
			for (int i = 1; i < sp.length; i++)
				MapBuilder.updateV(cond2reps, sp[0], sp[i]);
		}
		return cond2reps;
	}

	/**
	 * Conditions are sorted, and each pair i<j is keyed by UPair(cond_i, cond_j) with the smaller
	 * name first. Every replicate of one condition is read against every replicate of the other,
	 * e.g. 2 and 3 replicates need 6 files, and any missing file throws. All DiffGene entries of a
	 * gene are combined into one MultiDiffGene.
	 */
	public static HashMap<UPair<String>, Vector<MultiDiffGene>> readSplicInfos(File splicdir, File condinfos) {
		FileUtils.StringSplitter SP = FileUtils.getRecordSplitter("\t");
		HashMap<String, Vector<String>> cond2reps = readCondMap(condinfos);
		HashMap<UPair<String>, Vector<MultiDiffGene>> rv = new HashMap<>();
		Vector<String> conds = ObjectGetter.toSortedVector(cond2reps.keySet(), true);
		for (int i = 0; i < conds.size(); i++) {
			Vector<String> r1 = cond2reps.get(conds.get(i));
			for (int j = i + 1; j < conds.size(); j++) {
				Vector<String> r2 = cond2reps.get(conds.get(j));
				HashMap<String, Vector<DiffGene>> data = new HashMap<>();
				for (int ri = 0; ri < r1.size(); ri++)
					for (int rj = 0; rj < r2.size(); rj++) {
						RepPairReader rpr = new RepPairReader(splicdir, r1.get(ri), r2.get(rj));
						ObjectGetter.apply(rpr.genes.entrySet(),
								e -> MapBuilder.updateV(data, e.getKey(), e.getValue()));
					}
				rv.put(UPair.createU(conds.get(i), conds.get(j)),
						ObjectGetter.map(data.entrySet(), e -> new MultiDiffGene(e.getKey(), e.getValue())));
			}
		}
		return rv;
	}

	/**
	 * Reads the T2T file of one replicate pair into one DiffGene per gene; rows of the same gene
	 * are added to the same DiffGene.
	 */
	public static class RepPairReader {
		boolean reverse = false;
		File infile;
		HashMap<String, DiffGene> genes = new HashMap<>();

		public RepPairReader(File dir, String rep1, String rep2) {
			Pair<File, Boolean> p = getRepPair(dir, rep1, rep2, STYPES.T2T);
			infile = p.getFirst();
			reverse = p.getSecond();
			DataTable dt = DataTable.readFile(infile, "\t");
			for (int i = 0; i < dt.getSize(); i++) {
				ObjectGetter og = dt.getDataAt(i);
				String gn = og.getString("gene");
				DiffGene dg = genes.get(gn);
				if (dg == null)
					genes.put(gn, dg = new DiffGene(gn, rep1, rep2));
				// reverse comes from getRepPair, so values from a swapped file still read as rep1
				// versus rep2.
				dg.add(og, reverse);
			}
			System.out.printf("read %d genes from %s\n", genes.size(), infile);
		}
	}

	/**
	 * Sets the viewer to the gene's annotated span, plots it, and opens the zoomable frame at
	 * 1000x8000.
	 */
	static void showData(String gene, IsoformRegionGetter annot, CountViewer cv) {
		MultiIsoformRegion g = annot.getRegionById(gene);
		CountViewer.RegionInfoPlot rip =  cv.setRegion(g.chr, g.start, g.end);
		rip.plot();
		ZoomedMultiPicPlaneFrame zmmp = cv.plot();
		zmmp.setSize(new Dimension(1000, 8000));
		zmmp.setVisible(true);
	}

	/**
	 * recounts a single gene for specified transcripts; no longer usable,
	 * always throws after counting
	 */
	static MultiDiffGene test(String gene, String tr1, String tr2, IsoformRegionGetter annot, Vector<Sample> samples,
			Vector<UPair<Integer>> pairs) {
		// Sets a static flag, so down-sampling stays switched off for any later counting in this
		// process.
		DownSampleInfo.NODOWNSAMPLE = true;
		Logger log = LogConfig.getLogger();
		MultiIsoformRegion g = annot.getRegionById(gene);
		MultiIsoformRegion gcopy = g;
		Vector<MultiIsoformRegion> overlapping = ObjectGetter.toVector(annot.getRegions(g.chr, g.start, g.end));
		
		RegionRVCacher grvc = new RegionRVCacher(g, overlapping);
		HashMap<Sample, MultiIsoformRegionCount> counts = new HashMap<>();
		// Counts all samples through runLambdas; the result map is filled inside synchronized
		// blocks because callbacks may arrive from several threads.
		ThreadUtils.runLambdas(samples, s -> s.count(grvc, c -> {
			synchronized (counts) {
				counts.put(s, c);
			}
		}), samples.size(), 100, true, 1, null);
		// Maps a count d to floor(log2(d+1)), with null giving 0, e.g. 7 gives 3 and 8 also gives
		// 3 (log2 9 is about 3.17).
		ObjectGetter.MapGetter<Integer, Double> downsampler = d -> d == null ? 0
				: Math.floor(NumUtils.logN(d + 1, 2));
		ReadCountDownSampler.calcTranscriptCounts(log, counts, downsampler, samples);

		UPair<String> trp = UPair.createUSorted(tr1, tr2);
		Vector<String> tvec = ObjectGetter.toVector(g.isoforms.keySet());
		System.out.println("tvec: " + tvec);
		throw new FRuntimeException("invalid after refactoring!");
	}

	/**
	 * Reports a null gene or one without transcript pairs in a dialog. With one pair it shows that
	 * pair's per-replicate table; otherwise it shows the pair summary table with a "details" menu.
	 * In both cases it prints every TrPairCounts to stdout.
	 */
	public static void showDetails(MultiDiffGene mdg) {
		if (mdg == null) {
			JOptionPane.showMessageDialog(null, "no data!");
			return;
		}
		if (mdg.multi_tr_infos.size() < 1) {
			JOptionPane.showMessageDialog(null, "no tr infos!");
			return;
		}
		if (mdg.multi_tr_infos.size() == 1) {
			PagedDataTable.getDetailViewFrame(TPairInfo.toTable(mdg.multi_tr_infos.get(0).v), null, null);
			System.out.printf("Mdg stat: %2.3f\n", mdg.ttest_stat);
			for(TrPairCounts tpc:mdg.trcount_lookup.values())
				System.out.println(tpc);
			return;
		}
		DataTable dt = MultiDiffTr.toTable(mdg.multi_tr_infos);
		PagedDataTable
				.getDetailViewFrame(dt, null, null).addMenu("details", og -> PagedDataTable.getDetailViewFrame(
						TPairInfo.toTable(((MultiDiffTr) og.getInData()).v), null, null));
		for(TrPairCounts tpc:mdg.trcount_lookup.values())
			System.out.println(tpc);
	}

	/**
	 * test single
	 */
	static MultiDiffGene test(MultiDiffGene mdg, IsoformRegionGetter annot, Vector<Sample> samples, Vector<UPair<Integer>> pairs) {
		MultiDiffGene rv = test(mdg.gene, mdg.best.get(PSEL).tr1, mdg.best.get(PSEL).tr2, annot, samples, pairs);
		// DiffSplicClass takes its transcript pair from multi_tr_infos element 0, which can differ
		// from the PSEL pair passed to test above.
		DiffSplicClass dsc = new DiffSplicClass(annot, mdg, null);
		System.out.println("grv1: " +dsc.grv1+" diff "+dsc.diff_rv1);
		System.out.println("grv2: " +dsc.grv2+" diff "+dsc.diff_rv2);
		return rv;
	}

	/**
	 * Variant for a row of the simulated-gene table: the gene, tr1 and tr2 columns drive the
	 * recount, and the row's ASBenchmark.DiffGene drives the classification.
	 */
	static MultiDiffGene test(ObjectGetter<ASBenchmark.DiffGene> og, IsoformRegionGetter annot, Vector<Sample> samples, Vector<UPair<Integer>> pairs) {
		ASBenchmark.DiffGene dg = og.getInData();
		MultiDiffGene rv = test(og.getString("gene"),og.getString("tr1"),og.getString("tr2"), annot, samples, pairs);
		DiffSplicClass dsc = new DiffSplicClass(annot, null, dg);
		System.out.println("simul infos: " + dg.diff_transcripts);
		System.out.println("grv1: " +dsc.grv1+" diff "+dsc.diff_rv1);
		System.out.println("grv2: " +dsc.grv2+" diff "+dsc.diff_rv2);
		return rv;
	}

	/**
	 * Compares two transcripts of one gene by their exclusive introns and exclusive bases. A
	 * simulated gene, when given, takes precedence over the computed one, so at least one of the
	 * two must be non-null.
	 */
	public static class DiffSplicClass {
		// does a splicing prediction class
		MultiIsoformRegion mir;
		UPair<String> trp;
		GenomicRegionVector grv1, grv2;
		Set<Region1D> diff_introns1 = null;
		Set<Region1D> diff_introns2 = null;

		// compile the region excl - regions for each of the two transcripts
		RegionVector diff_rv1, diff_rv2;

		public DiffSplicClass(IsoformRegionGetter annot, MultiDiffGene calc_gene, ASBenchmark.DiffGene simul_gene) {
			String gn = simul_gene != null ? simul_gene.gene : calc_gene.gene;
			this.mir = annot.getRegionById(gn);
			this.trp = simul_gene != null ? UPair.createU(simul_gene.src1.trname, simul_gene.src2.trname)
					: UPair.createU(calc_gene.multi_tr_infos.get(0).tr1, calc_gene.multi_tr_infos.get(0).tr2);
			// The gaps of each transcript's region vector serve as its introns; a gap counts as
			// exclusive when the other transcript lacks the exact same region.
			grv1 = mir.getTrGRV(trp.getFirst());
			grv2 = mir.getTrGRV(trp.getSecond());
			// get exclusive introns 
			HashSet<Region1D> introns1 = ObjectGetter.toSet(grv1.getInverseRegionVector().getRegions());
			HashSet<Region1D> introns2 = ObjectGetter.toSet(grv2.getInverseRegionVector().getRegions());
			diff_introns1 = SetInfo.minus(introns1, introns2);
			diff_introns2 = SetInfo.minus(introns2, introns1);
			// Bases covered by one transcript but not the other, computed in both directions; main
			// reports the smaller covered length as "excl.bases".
			diff_rv1 = grv1.substract(grv2);
			diff_rv2 = grv2.substract(grv1);
		}
	}
	
	/**
	 * Builds a CountViewer at zoom 1 for the default, exon and intron views, with one labeled view
	 * per condition. Each sample is assigned to a condition through its replicate name and shown
	 * as r1, r2 and so on, in sample order, blue for sense and red for antisense. Each condition
	 * needs at least one sample whose name is listed under it.
	 */
	public static CountViewer getViewer(IsoformRegionGetter annot, Vector<Sample> samples, HashMap<String,Vector<String>> cond2reps){
		CountViewer cv = new CountViewer(annot);
		cv.setZoom(1,CountViewer.ZOOM_TYPE.DEFAULT);
		cv.setZoom(1,CountViewer.ZOOM_TYPE.EXON);
		cv.setZoom(1,CountViewer.ZOOM_TYPE.INTRON);
		Element cfg = new Element("dcfg");
		HashMap<String,String> repl2cond = new HashMap<>();
		HashMap<String,Vector<Sample>> cond2samples = new HashMap<>();
		ObjectGetter.apply(cond2reps.entrySet(), e->
		ObjectGetter.apply(e.getValue(), r->{
			// A replicate listed under several conditions stays with the condition visited last.
			String old = repl2cond.put(r, e.getKey());
		}));
		
		ObjectGetter.apply(samples, sample->MapBuilder.updateV(cond2samples, repl2cond.get(sample.name), sample));
		for(String cn : cond2reps.keySet()){
			Vector<Sample> vs = cond2samples.get(cn);
			Element view = new Element("view");
			view.setAttribute("label", cn);
			for(int i=0;i<vs.size();i++){
				Element de = vs.get(i).getViewDataElem("r"+(i+1));
				de.setAttribute("color", "blue");
				de.setAttribute("antisensecolor", "red");
				view.addContent(de);
			}
			cfg.addContent(view);
		}	
		DataViewConfig dvc = new DataViewConfig(annot,cfg);
		cv.setData(dvc);
		return cv;
	}

	/**
	 * returns a vector showing the FDR curves for a specific tpval vector of a
	 * predictor of T/N etc
	 */
	public static <A> Vector<UPair<Double>> getFDRInfo(Vector<A> v, HashSet<String> real,
			ObjectGetter.MapGetter<A, String> g2n, ObjectGetter.MapGetter<A, Double> g2score, boolean verbose) {
		Vector<UPair<Double>> rv = new Vector<>();
		// Sorts the caller's vector in place by score, so callers see the new order afterwards.
		NumUtils.sort(v, m -> g2score.get(m));
		double num_real_fp = 0;
		int num_seen = 0;
		for (A mdg : v) {
			// The running count of entries not in real is divided by the total size, not by the
			// number seen, e.g. with 10 entries one false entry among the first three gives 0.1.
			num_real_fp += real.contains(g2n.get(mdg)) ? 0 : 1;
			num_seen++;
			rv.add(UPair.createU(num_real_fp / v.size(), g2score.get(mdg)));
		}
		return rv;
	}
	
	/**
	 * Uses transform true, so scores are ranked as 1 minus the value.
	 */
	public static <A> double getAUROC(Vector<A> v, HashSet<String> real, Set<String> all,
			ObjectGetter.MapGetter<A, String> g2n, ObjectGetter.MapGetter<A, Double> g2score, RocInfo ri) {
		return getAUROC(v,real,all,g2n,g2score, ri, true);
	}

	/**
	 * usually the lowest values are the best, but not for ttest stats =>
	 * exclamic
	 */
	public static <A> double getAUROC(Vector<A> v, HashSet<String> real, Set<String> all,
			ObjectGetter.MapGetter<A, String> g2n, ObjectGetter.MapGetter<A, Double> g2score, RocInfo ri, boolean transform) {
		System.err.printf("GET AUROC on %d genes real: %d all: %s\n", v.size(), real.size(), all.size());
		Vector<Pair<Double, Boolean>> data = new Vector<>();
		HashSet<String> c = new HashSet<>();
		for (A mdg : v) {
			c.add(g2n.get(mdg));
			// With transform, lower values rank higher, e.g. 0.01 becomes 0.99.
			data.add(Pair.create(transform ? Double.valueOf(1-g2score.get(mdg))  :g2score.get(mdg) , real.contains(g2n.get(mdg))));
		}
		// readd those missing
		data.addAll(ObjectGetter.map(SetInfo.minus(all, c), id -> Pair.create(0.0,real.contains(id))));
		// Before this call, every gene in all but absent from v has been added with score 0.0, so
		// the ROC covers the whole gene universe and not only the scored genes.
		ri.calc_roc(data, false);
		return ri.getAUROC();
	}

	/**
	 * packages the FDR,ROC etc. Information for a single methods information
	 * signal
	 */
	static class MethInfo<A> {

		/**
		 * Triples of gene name, score and whether the gene is in real; after construction they are
		 * sorted by score.
		 */
		Vector<Tuple3<String, Double, Boolean>> results;
		Vector<UPair<Double>> roc_data = null;
		double auroc, auroc_05;
		Vector<UPair<Double>> fdr_data = new Vector<>();
		String name;
		HashSet<String> real;

		/**
		 * Genes in all that v does not score are added with score 1.0. The shared RocInfo is then
		 * used twice, for the full AUROC and the one at 0.05. The FDR curve pairs the running
		 * share of non-real genes (over all results) with each score, e.g. 5 non-real among the
		 * first 20 of 100 results gives x 0.05.
		 */
		public MethInfo(String name, Vector<A> v, HashSet<String> real, Set<String> all,
				ObjectGetter.MapGetter<A, String> g2n, ObjectGetter.MapGetter<A, Double> g2score, RocInfo ri) {
			this.name = name;
			this.real = real;
			// this directly generates the fdr data
			results = ObjectGetter.map(v, a -> Tuple3.create(g2n.get(a), g2score.get(a), real.contains(g2n.get(a))));
			// add all not addressed results as 1
			results.addAll(ObjectGetter.map(SetInfo.minus(all, ObjectGetter.mapToSet(results, r -> r.get0())),
					g -> Tuple3.create(g, 1.0, real.contains(g))));
			// sort the results
			NumUtils.sort(results, r -> r.get1());
			// The null-threshold call must come first, since only it stores roc_data before the
			// RocInfo is reused for the 0.05 call.
			auroc = getAUROC(ri, null);
			auroc_05 = getAUROC(ri, 0.05);
			double num_real_fp = 0;
			int num_seen = 0;
			for (Tuple3<String, Double, Boolean> t : results) {
				num_real_fp += t.get2() ? 0 : 1;
				num_seen++;

				fdr_data.add(UPair.createU(num_real_fp / results.size(), t.get1()));
			}
		}

		/**
		 * Keeps results whose score is strictly below the threshold (all when null) and ranks them
		 * by 1 minus the score; the rest get 0.0. E.g. at 0.05, p 0.03 ranks as 0.97 while p 0.2
		 * drops to 0.0.
		 */
		double getAUROC(RocInfo ri, Double treshold) {
			System.err.printf("auroc on %s got %d results %d true, %d false\n", name, results.size(),
					ObjectGetter.filteredSize(results, r -> r.get2()), ObjectGetter.filteredSize(results, r -> !r.get2()));
			// select all below (can be 1 )
			Vector<Tuple3<String, Double, Boolean>> fresults = ObjectGetter.filter(results,
					r -> treshold == null || treshold > r.get1());
			HashSet<String> preds = ObjectGetter.mapToSet(fresults, t -> t.get0());
			HashSet<String> all = ObjectGetter.mapToSet(results, t -> t.get0());
			Vector<Pair<Double, Boolean>> info = ObjectGetter.map(fresults, t -> Pair.create(1 - t.get1(), t.get2()));
			info.addAll(ObjectGetter.map(SetInfo.minus(all, preds), s -> Pair.create(0.0, real.contains(s))));
			ri.calc_roc(info, false);
			if (treshold == null)
				roc_data = ri.getData();
			return ri.getAUROC();
		}

		/**
		 * Draws the FDR curve with the real FDR share on x and the score on y, labeled with the
		 * full AUROC and, in parentheses, the one at 0.05.
		 */
		public void addFDRLine(PlotCreator pc) {
			pc.line(String.format("%s:AUROC = %2.4f (%2.4f)", name, auroc, auroc_05), fdr_data, p -> p.getFirst(),
					p -> p.getSecond());
		}
	}

	/**
	 * Sorts by padj and splits groupID at "+". Each gene keeps 1 minus padj from the first row it
	 * appears in, in sorted order.
	 */
	public static Vector<Pair<String, Double>> readDEXSEQ(File f) {
		Vector<Pair<String, Double>> rv = new Vector<>();

		DataTable dex = DataTable.readFile(f);
		dex.sortByHeader("padj", true);
		HashSet<String> seen = new HashSet<>();
		FileUtils.StringSplitter SP = FileUtils.getRecordSplitter("+");
		for (int i = 0; i < dex.getSize(); i++) {
			ObjectGetter og = dex.getDataAt(i);
			String[] gns = SP.split(og.getString("groupID"));
			for (String gn : gns) {
				if (!seen.contains(gn)) {
					rv.add(Pair.create(gn, 1 - og.getDouble("padj")));
					seen.add(gn);
				}
			}
		}
		return rv;
	}

	/**
	 * launches the pw reader
	 */
	public static void main(String[] args) {
		// Input files are the conditions, simulation, samples and optional DEXSEQ tables; splicdir
		// holds the result tables. showmissing, recalc and showfp are switches, and org defaults
		// to "3702".
		SimpleOptionParser cmd = new SimpleOptionParser("conditions", "splicdir", "pselect", "simulconds", "simulgenes",
				"showfp", "showmissing", "samples", "org", "recalc", "dexseq");
		cmd.setDefault("pselect", "min");
		cmd.setFile("conditions", "simulconds", "simulgenes", "samples", "dexseq");
		cmd.setDir("splicdir");
		cmd.setSwitches("showmissing", "recalc", "showfp");
		cmd.setDefault("org", "3702");
		cmd.setOptional(new String[] { "dexseq" });
		if (!OptionParser.parseParams(args, true, false, true, cmd))
			return;

		RocInfo ri = new RocInfo();
		// PSEL must be set before any MultiDiffGene table, test or prediction filter uses it.
		PSEL = PVAL_SELECTOR.get(cmd.getValue("pselect"));
		ASBenchmark.DiffAsSetup s = new ASBenchmark.DiffAsSetup(cmd.getFile("simulconds"), cmd.getFile("simulgenes"));

		HashMap<UPair<String>, Vector<MultiDiffGene>> m = readSplicInfos(cmd.getFile("splicdir"),
				cmd.getFile("conditions"));
		// Only the first condition pair in the map's iteration order is evaluated; genes is its
		// set of truly differential genes and simul maps each simulated gene to its setup.
		Vector<UPair<String>> condpairs = ObjectGetter.toVector(m.keySet());
		UPair<String> CP = condpairs.get(0);
		HashSet<String> genes = s.getReals(CP);
		HashMap<String, ASBenchmark.DiffGene> simul = s.get(CP);

		Vector<Pair<String, Double>> dexseq = new Vector<>();
		// DEXSEQ results are counted only for simulated genes, each at its first row after the
		// padj sort. fp_infos records, after each new gene, the number seen and the percentage not
		// in genes, e.g. 2 of 50 gives 4.0.
		if (cmd.isOptionSet("dexseq")) {
			DataTable dex = DataTable.readFile(cmd.getFile("dexseq"));
			dex.sortByHeader("padj", true);
			HashSet<String> seen = new HashSet<>();
			HashSet<String> tp_genes = new HashSet<>();
			HashSet<String> fp_genes = new HashSet<>();
			Vector<Pair<Double, Boolean>> results = new Vector<>();
			Vector<Pair<Integer, Double>> fp_infos = new Vector<>();
			FileUtils.StringSplitter SP = FileUtils.getRecordSplitter("+");
			for (int i = 0; i < dex.getSize(); i++) {
				ObjectGetter og = dex.getDataAt(i);
				String[] gns = SP.split(og.getString("groupID"));
				for (String gn : gns) {
					if (!seen.contains(gn) && simul.containsKey(gn)) {
						dexseq.add(Pair.create(gn, og.getDouble("padj")));
						seen.add(gn);
						boolean tp = genes.contains(gn);
						results.add(Pair.create(1 - og.getDouble("padj"), tp));
						HashSet<String> t = tp ? tp_genes : fp_genes;
						t.add(gn);
						fp_infos.add(Pair.create(seen.size(), 100.0 * fp_genes.size() / seen.size()));
					}
				}
			}
			int missing = SetInfo.minus(simul.keySet(), seen).size();
			System.out.printf("got %d missing\n", missing);
			results.addAll(ObjectGetter.map(SetInfo.minus(simul.keySet(), seen), g -> Pair.create(1.0, genes.contains(g))));
			// The threshold is fdr + 0.1 percent, e.g. 3 gives 3.1, so an entry at exactly the
			// integer percentage still passes.
			for (int fdr = 1; fdr < 10; fdr++) {
				double T = fdr + .1;
				Pair<Integer, Double> res = VectorUtils.get(ObjectGetter.filter(fp_infos, p -> p.getSecond() < T), -1);
				System.out.printf("%d%% FDR at %d genes (%2.2f %%)\n", fdr, res.getFirst(), res.getSecond());
			}
			ri.calc_roc(results, false);
			System.out.printf("DEXSEQ auroc: %2.2f on %d genes\n", ri.getAUROC(), results.size());
		}
		Vector<MultiDiffGene> calced = m.get(CP);
		// add simul information to calced
		ObjectGetter.apply(calced, mdg -> mdg.addSimulInfo(simul.get(mdg.gene), genes.contains(mdg.gene)));

		HashMap<String, MultiDiffGene> calc_lookup = ObjectGetter.buildReverseMap(calced, mdg -> mdg.gene);

		// The RV score of a gene is the larger RCalculator score of the two transcripts of its
		// best t-test pair, based on the simulated sizes.
		UPair<Vector<Double>> sizes = ReplConsSplicing.getSizes(s.get(CP));
		Vector<Pair<String, Double>> rvalues = new Vector<>();

		for (MultiDiffGene mdg : calced) {
			ASBenchmark.RCalculator r1 = new ASBenchmark.RCalculator(sizes, mdg.best_ttest.t1_to_merged);
			ASBenchmark.RCalculator r2 = new ASBenchmark.RCalculator(sizes, mdg.best_ttest.t2_to_merged);
			rvalues.add(Pair.create(mdg.gene, Math.max(r1.score, r2.score)));
		}

		// Adjusted values are written back by index, so calced must keep its order between the map
		// call and the loop.
		Vector<Double> corr_t = BenjaminiHochberg.getAdjustedPvalues(ObjectGetter.map(calced, c -> c.best_ttest.ttest_pval));
		for (int i = 0; i < corr_t.size(); i++)
			calced.get(i).best_ttest.corr_ttest_pval = corr_t.get(i);

		// Predictions use the raw selector p-value of the PSEL pair, not a corrected one, below
		// 0.05.
		Vector<MultiDiffGene> pred = ObjectGetter.filter(calced, mdg -> mdg.getBestConsistentTrPval(PSEL) < 0.05);
		HashSet<String> predicted_set = ObjectGetter.mapToSet(pred, mdg -> mdg.gene);

		// missing holds real genes not predicted and false_positives holds predicted genes not
		// real; both feed the optional tables below.
		Set<String> missing = SetInfo.minus(genes, predicted_set);
		Set<String> tps = SetInfo.minus(simul.keySet(), predicted_set, missing);
		Set<String> false_positives = SetInfo.minus(predicted_set, genes);
		System.out.printf("got %d missing genes, %d FPs pred: %d/%d real: %d\n", missing.size(), false_positives.size(),
				ObjectGetter.filteredSize(predicted_set, g -> genes.contains(g)), predicted_set.size(), genes.size());

		// show FDR info
		PlotCreator pc = new PlotCreator();
		// generate control FDR curves by merging real&randomized benchmark
		Vector<Pair<MultiDiffGene, Double>> real = Pair
				.sortBySecond(ObjectGetter.map(calced, t -> Pair.create(t, t.ttest_stat)), true);
		Vector<Pair<MultiDiffGene, Double>> shuffled = Pair
				.sortBySecond(ObjectGetter.map(calced, t -> Pair.create(t, t.sc_ttest_stat)), true);
		MergeSortIterator<Pair<MultiDiffGene, Double>, Pair<MultiDiffGene, Double>> msi = new MergeSortIterator<>(real,
				shuffled, (a, b) -> Double.compare(b.getSecond(), a.getSecond()));
		int r_num_fp = 0;
		double r_norm = 1 / (double) shuffled.size();
		while (msi.hasNext()) {
			Pair<Pair<MultiDiffGene, Double>, Pair<MultiDiffGene, Double>> p = msi.next();
			if (p.getFirst() == null) {
				r_num_fp++;
				continue;
			}
			p.getFirst().getFirst().corr_pval = (r_num_fp + 1) * r_norm;
		}

		// Every method is scored against the same universe, the simulated genes; the random
		// baseline draws one Math.random value per gene.
		Vector<MethInfo> meth_infos = new Vector<>();
		meth_infos.add(new MethInfo<>("random", ObjectGetter.map(simul.keySet(), key -> Pair.create(key, Math.random())),
				genes, simul.keySet(), p -> p.getFirst(), p -> p.getSecond(), ri));

		meth_infos.add(new MethInfo<>("RV", rvalues, genes, simul.keySet(), p -> p.getFirst(), p -> p.getSecond(), ri));

		if (dexseq.size() > 0)
			meth_infos.add(new MethInfo<>("dexseq", dexseq, genes, simul.keySet(), entry -> entry.getFirst(),
					entry -> entry.getSecond(), ri));
		// The T-test method ranks genes by the Benjamini-Hochberg adjusted p of the best pair;
		// cT-test ranks them by the shuffled-control value.
		meth_infos.add(new MethInfo<>("T-test", calced, genes, simul.keySet(), mdg -> mdg.gene,
				mdg -> mdg.best_ttest.corr_ttest_pval, ri));
		meth_infos.add(new MethInfo<>("cT-test", calced, genes, simul.keySet(), mdg -> mdg.gene, mdg -> mdg.corr_pval, ri));

		// correct all other tests
		for (PVAL_SELECTOR ps : PVAL_SELECTOR.values()) {
			Vector<Double> cpvals = BenjaminiHochberg
					.getAdjustedPvalues(ObjectGetter.map(calced, mdg -> mdg.best.get(ps).sel_pval.get(ps)));
			for (int i = 0; i < cpvals.size(); i++)
				calced.get(i).corr_pvals.put(ps, cpvals.get(i));
			meth_infos.add(new MethInfo<>(String.format("ML-%s", ps), calced, genes, simul.keySet(), mdg -> mdg.gene,
					mdg -> mdg.corr_pvals.get(ps), ri));
		}

		// All method lines go into the same PlotCreator twice, once unbounded and once with x
		// limited to 0 to 0.05; the two images are shown side by side.
		ObjectGetter.apply(meth_infos, mi -> mi.addFDRLine(pc));
		pc.abline("", null, null, 0., 1.0);
		pc.setLabels("real-FDR", "calc-FDR", "topleft");
		BufferedImage im1 = pc.getImage();

		ObjectGetter.apply(meth_infos, mi -> mi.addFDRLine(pc));
		pc.abline("", null, null, 0., 1.0);
		pc.setLabels("real-FDR", "calc-FDR", "topleft");
		pc.setLimits(0., 0.05, null, null);
		BufferedImage im2 = pc.getImage();
		ImageUtils.showImage("FDR", ImageUtils.concat(im1, im2));
		pc.destroy();

		// The RocInfo is released only after every MethInfo has computed its AUROCs.
		ri.destroy();

		System.out.printf("calced trues: %d / %d\n", SetInfo.intersect(genes, calc_lookup.keySet()).size(),
				calc_lookup.size());

		// Loads the annotation of the organism given by "org" with caching off; it drives the
		// samples, the viewer and the recount actions below.
		GTFAnnotation gtf = ConfigManager.getGenomicOrganism(cmd.getValue("org")).getAnnot();
		gtf.setCaching(false);
		IsoformRegionGetter annot = new GTFIsoformRegionGetter(gtf);
		HashMap<String, Vector<String>> cond2reps = readCondMap(cmd.getFile("conditions"));
		Vector<Sample> samples = Sample.readSamples(cmd.getFile("samples"), null, annot);
		CountViewer cv = getViewer(annot, samples, cond2reps);

		// Maps sample names to their indices; pairs holds every cross combination of the two
		// conditions' samples, e.g. 3 by 3 gives 9.
		HashMap<String, Integer> s2idx = ObjectGetter.buildReverseMap(IteratorUtils.rangev(samples),
				idx -> samples.get(idx).name);
		Vector<Integer> reps1 = ObjectGetter.map(cond2reps.get(CP.getFirst()), r -> s2idx.get(r));
		Vector<Integer> reps2 = ObjectGetter.map(cond2reps.get(CP.getSecond()), r -> s2idx.get(r));
		Vector<UPair<Integer>> pairs = new Vector<>();
		for (int i = 0; i < reps1.size(); i++)
			for (int j = 0; j < reps2.size(); j++)
				pairs.add(UPair.createU(reps1.get(i), reps2.get(j)));

		// Lists the false positives with actions to recount a gene or show its precomputed
		// details.
		if (cmd.isSet("showfp")) {
			// show false positives
			DataTable dt = MultiDiffGene.toTable(ObjectGetter.filter(calced, mdg -> false_positives.contains(mdg.gene)));
			PagedDataTable.getDetailViewFrame(dt, null, null)
					.addMenu("recalc", og1 -> PairwiseResultReader.test((MultiDiffGene) og1.getInData(), annot, samples, pairs))
					.addMenu("precalc-details", og1 -> PairwiseResultReader.showDetails((MultiDiffGene) og1.getInData()));
		}
		// Lists the real genes that were missed, extended with whether each was computed at all,
		// its best t-test p (1 when absent), its exclusive junction count and its smaller
		// exclusive base count. main returns after opening this table.
		if (cmd.isSet("showmissing")) {
			Vector<MultiDiffGene> rmg = new Vector<>();
			DataTable dt = s.getTable(CP, ObjectGetter.filter(simul.values(), sg -> missing.contains(sg.gene)));
			Vector<DiffSplicClass> classif = new Vector<>();
			// Defaults describe a gene missing from calc_lookup: not computed and t-test p 1.
			class PredInfo {
				boolean calced = false;
				double ttest_p = 1;

				PredInfo(MultiDiffGene mdg) {
					if (mdg == null)
						return;
					this.calced = true;
					this.ttest_p = mdg.best_ttest.ttest_pval;
				}
			};
			Vector<PredInfo> is_calced = new Vector<>();
			for (int i = 0; i < dt.getSize(); i++) {
				ObjectGetter<ASBenchmark.DiffGene> og = dt.getDataAt(i);
				ASBenchmark.DiffGene adg = og.getInData();
				classif.add(new DiffSplicClass(annot, null, adg));
				is_calced.add(new PredInfo(calc_lookup.get(adg.gene)));
			}
			dt.extendTable(is_calced, DataTable.<PredInfo>buildHeader("calced", pi -> pi.calced).add("tpval", b -> b.ttest_p));
			dt.extendTable(classif,
					DataTable.buildHeader("excl.junc", (DiffSplicClass dsc) -> dsc.diff_introns1.size()+dsc.diff_introns2.size())
					.add("excl.bases", dsc -> Math.min(dsc.diff_rv1.getCoveredLength(),dsc.diff_rv2.getCoveredLength())));
			
			PagedDataTable.getDetailViewFrame(dt, null, null).addMenu("recalc", og1 -> test(og1, annot, samples, pairs))
					.addMenu("show", og1 -> showData(og1.getString("gene"), annot, cv))
					.addMenu("details", og1 -> showDetails(test(og1, annot, samples, pairs)))
					.addMenu("precalc-details", og1 -> showDetails(calc_lookup.get(og1.getString("gene"))));

			return;
		}
	}

}
