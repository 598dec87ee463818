/*
 * Scores differential-expression calls against a known set of true genes. SignifSelectionStrategy
 * runs InData's calculations on the real data and on a paired decoy result set. It walks genes by
 * p-value to pick a significance threshold, and offers a detail table and cumulative-histogram
 * plots. testTable opens a tab-separated table of simulation settings, and its "details" menu
 * simulates an InData and shows that strategy. evalDir reads one result directory, fixes the
 * library-size correction and the true genes, and returns one MEval per evaluated method.
 */
package genome.diffexp;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;
import java.util.function.Function;
import lmu.utils.DataTable;
import lmu.utils.EnumGetter;
import lmu.utils.FRuntimeException;
import lmu.utils.FileUtils;
import lmu.utils.ImageUtils;
import lmu.utils.LogConfig;
import lmu.utils.Logger;
import lmu.utils.NumUtils;
import lmu.utils.ObjectGetter;
import lmu.utils.Pair;
import lmu.utils.SetInfo;
import lmu.utils.SimpleOptionParser;
import lmu.utils.StringUtils;
import lmu.utils.UPair;
import lmu.utils.VectorUtils;
import lmu.utils.fdr.RocInfo;
import lmu.utils.plotting.PlotCreator;
import lmu.utils.swing.PagedDataTable;
import lmu.utils.tuple.Tuple3;
import org.apache.commons.math3.distribution.NormalDistribution;

public class DiffExpEval {

	/**
	 * Library-size correction modes. Each constant registers its short name with EnumGetter in the
	 * constructor, so get looks a mode up by that name, such as "deseq" rather than "DESEQ".
	 */
	enum LIBRARY_SIZE_CORR {
		STRONGERHALF("sh"), STRONGERHALF_MEDIAN("shmedian"), ALL("all"), DESEQ("deseq"), TOTAL("total");
		String name;
		LIBRARY_SIZE_CORR(String name)
		{
			this.name = name;
			EnumGetter.add(name, this);
		}

		public static LIBRARY_SIZE_CORR get(String n)
		{
			return (LIBRARY_SIZE_CORR) EnumGetter.get(n);
		}
	}

	/**
	 * Floor applied to p-values before taking log10, so a p-value of 0 scores 25 instead of
	 * infinity.
	 */
	static final double LOWP = Math.pow(10, -25);

	/**
	 * r holds the calc2 result at shift 0, with real genes first and decoys second; r5 holds the
	 * result at shift 0.5. T is the chosen p-value threshold, and called holds the genes below T
	 * whose absolute fold change exceeds 0.5.
	 */
	static class SignifSelectionStrategy {
		InData ind;
		UPair<Vector<DiffG>> r;
		UPair<Vector<DiffG>> r5;
		Vector<DiffG> called;
		Vector<DiffG> odv;
		HashSet<String> called_ids;
		Function<DiffG,Double> pg;
		double T;
		Vector<InData.SingleDiff> bgdiffs = new Vector<>();
		Vector<InData.SingleDiff> realdiffs = new Vector<>();


		SignifSelectionStrategy(InData id, boolean debug)
		{
			this.ind = id;

			// calc2 also fills bgdiffs through the vector passed in, which showSingleDiffPlots
			// later draws.
			r =  id.calc2(id.true_genes, 0, bgdiffs);

			// Replicate counts come from the first gene, so every gene is taken to have the same
			// number of replicates per condition; an empty genes collection leaves nothing to read
			// here.
			int reps1 = ObjectGetter.first(ind.genes).get1().size();
			int reps2 = ObjectGetter.first(ind.genes).get2().size();
			// Constant background of 1e7 per replicate, used as the BG argument of every calcOne
			// call below.
			Vector<Double> FAKE1 = ObjectGetter.mapIndex(reps1, _i -> 1e7);
			Vector<Double> FAKE2 = ObjectGetter.mapIndex(reps2, _i -> 1e7);
			Vector<Double> BG = VectorUtils.join(FAKE1, FAKE2);

			HashMap<String, Tuple3<String, Vector<Double>, Vector<Double>>> tmap = ObjectGetter.buildReverseMap(ind.genes, _t -> _t.get0());
			ObjectGetter.apply(ind.true_genes, _t -> {
				Vector<Double> v1 = tmap.get(_t).get1();
				Vector<Double> v2 = tmap.get(_t).get2();
				int nrep1 = v1.size();
				int nrep2 = v2.size();
				Vector<Double> mdata = VectorUtils.join(v1, v2);
				Vector<UPair<Integer>> real_pairs = new Vector<>();
				// Builds every cross-condition pair, with condition-2 indices offset by nrep1 in
				// the joined vector; nrep1=2 and nrep2=3 give the 6 pairs
				// (0,2),(0,3),(0,4),(1,2),(1,3),(1,4).
				for (int i = 0; i < nrep1; i++)
					for (int j = nrep1; j < nrep1 + nrep2; j++)
						real_pairs.add(UPair.createU(i, j));
				realdiffs.addAll(ObjectGetter.map(real_pairs,
							_up -> ind.calcOne(mdata, BG, _up, 0, true, false)));
				
			});
			
			r5 = ind.calc2(ind.true_genes, 0.5);

			// CUTOFF is the decoy p-value at index (int)(0.05*n) of this ordering, so 200 decoys
			// give index 10; an empty decoy list makes get throw.
			Vector<DiffG> shfl = NumUtils.sort(r.getSecond(), _d -> _d.pval, false);
			double CUTOFF = shfl.get((int)(shfl.size() * 0.05)).pval;

			odv = r.getFirst();
			HashMap<String,DiffG> m1 = ObjectGetter.buildReverseMap(r.getFirst(), _d -> _d.gene);
			HashMap<String,DiffG> m2 = ObjectGetter.buildReverseMap(r.getSecond(), _d -> _d.gene);




			// Score is -log10 of the floored p-value, so p=0.001 scores 3 and p=0 scores 25.
			pg = _d -> -NumUtils.logN(Math.max(_d.pval, LOWP), 10.0);

			Vector<DiffG> sorted = NumUtils.sort(odv, _d -> _d.pval);
			HashMap<String, Tuple3<String, Vector<Double>, Vector<Double>>> rawdata = ObjectGetter.buildReverseMap(ind.genes, _t -> _t.get0());
			int err =0;
			double treshold = 1.0;
			System.out.printf("SHFL cutoff: %f distrib: %s\n", CUTOFF, NumUtils.getNumInfo(shfl, _d -> _d.pval).getInfoWithQ());
			// Genes are only walked up to the smaller of 0.2 and the decoy cutoff.
			double maxp = Math.min(0.2, CUTOFF);

			// walk genes by ascending p-value; stop when decoy scores beat real ones too often
			for (int si = 0; si < sorted.size(); si++)
			{
				// Each gene is compared with its own decoy entry. A decoy that scores higher
				// counts as an error and moves the threshold to the decoy's p-value. Once errors
				// exist, the running rate err/(si+1) is checked, so 3 errors within the first 50
				// genes give 0.06, which is above 0.05, and the walk stops.
				DiffG d = sorted.get(si);
				double score = pg.apply(d);

				DiffG _r = m2.get(sorted.get(si).gene);
				if (r == null)
					continue;
				double r_score = pg.apply(_r);
				boolean skip = score < r_score;
				if (debug && !ind.true_genes.contains(d.gene))
					System.out.printf("false at %d %s vs %s SKIP: %s INDATA: %s\n", si, d, _r, skip, rawdata.get(d.gene));
				// Passing maxp ends the walk with the threshold set to this gene's p-value. If the
				// loop runs out instead, the threshold keeps its last value: 1.0, or the decoy
				// p-value of the last error.
				if (d.pval > maxp)
				{
					treshold = d.pval;
					break;
				}
				if (score < r_score)
				{
					if (debug)
						System.out.printf("next error at %s (r: %s)\n", si, d, r);
					err++;
					treshold = _r.pval;
				}
				if (err > 0)
				{
					double fdr = err / (1.0 + si); 
					if (fdr > 0.05)
					{
						treshold = _r.pval;
						break;
					}
				}
			}
			// Copied into the field T so the filter lambda below can read it.
			T = treshold;
			called = ObjectGetter.filter(odv, _d -> _d.pval < T && Math.abs(_d.fc) > 0.5);
			called_ids = ObjectGetter.mapToSet(called, _g -> _g.gene);



		}

		public void showDetailTable(PlotCreator pc)
		{
			// Lookups below assume every gene in ind.genes appears in all four result sets; a
			// missing gene makes the column lambda dereference null.
			HashMap<String, DiffG> m1 = ObjectGetter.buildReverseMap(r.getFirst(), _d -> _d.gene);
			HashMap<String, DiffG> m2 = ObjectGetter.buildReverseMap(r.getSecond(), _d -> _d.gene);

			HashMap<String, DiffG> m51 = ObjectGetter.buildReverseMap(r5.getFirst(), _d -> _d.gene);
			HashMap<String, DiffG> m52 = ObjectGetter.buildReverseMap(r5.getSecond(), _d -> _d.gene);

			DataTable dt = DataTable.buildTable(
				       ind.genes,
				       DataTable.buildHeader("id", t -> t.get0())
				       .add("counts1", t -> StringUtils.joinObjects(",", t.get1(), _f -> String.format("%2.0f", _f)))
				       .add("counts2", t -> StringUtils.joinObjects(",", t.get2(), _f -> String.format("%2.0f", _f)))
				       .add("istrue", t -> ind.true_genes.contains(t.get0()))
				       .add("pval", t -> m1.get(t.get0()).pval)
				       .add("fc", t -> m1.get(t.get0()).fc)
				       .add("sfl-pval", t -> m2.get(t.get0()).pval)
				       .add("sfl-fc", t -> m2.get(t.get0()).fc)
				       .add("m5pval", t -> m51.get(t.get0()).pval)
				       .add("m5fc", t -> m51.get(t.get0()).fc)
				       .add("m5sfl-pval", t -> m52.get(t.get0()).pval)
				       .add("m5sfl-fc", t -> m52.get(t.get0()).fc)
			);

			PagedDataTable.MJFrame mjf = PagedDataTable.getDetailViewFrame(dt, null, null)
				.addMenu("show plots", og -> showPlots(pc))
				.addMenu("recalc pval", og -> checkSingleGene(og.getString("id"), 0))
				.addMenu("show single diff plots", og -> showSingleDiffPlots(pc));


			// Precision is the share of called genes that are true, and recall is the share of
			// true genes that were called, both in percent; an empty called set divides by zero
			// and gives NaN.
			int ctrues = ObjectGetter.filteredSize(called, _d -> ind.true_genes.contains(_d.gene));
			RocInfo ri = new RocInfo();
			// The ROC input scores each gene by 1-p, labels it by membership in true_genes, and is
			// sorted by score before calc_roc.
			ri.calc_roc(NumUtils.sort(ObjectGetter.map(odv, 
									_dg -> Pair.create(1-_dg.pval, ind.true_genes.contains(_dg.gene))),
								_p->_p.getFirst(), true), false);
			String title = String.format("genes: %d trues: %d AUROC: %2.2f prec: %2.2f rec: %2.2f\n", ind.genes.size(), ind.true_genes.size(), 100d*ri.getAUROC(), ctrues * 100d / called.size(), ctrues * 100d / ind.true_genes.size());
			mjf.setTitle(title);
		}


		//check pval calc on a single gene
		public void checkSingleGene(String gene, double FCSHIFT)
		{
			int reps1 = ObjectGetter.first(ind.genes).get1().size();
			int reps2 = ObjectGetter.first(ind.genes).get2().size();
			Vector<Double> totals1 = ObjectGetter.mapIndex(reps1, 
					_i -> NumUtils.sum(ind.genes, _t -> _t.get1().get(_i)));
			Vector<Double> totals2 = ObjectGetter.mapIndex(reps2, 
					_i -> NumUtils.sum(ind.genes, _t -> _t.get2().get(_i)));
			UPair<Vector<Double>> BG = UPair.createU(totals1, totals2);
			Vector<InData.SingleDiff> realdiffs = new Vector<>();
			Vector<InData.SingleDiff> bgdiffs = new Vector<>();
			DiffG r5 = null;
			r5 = new DiffG(gene);

			Tuple3<String, Vector<Double>, Vector<Double>> t = ObjectGetter.filterOne(ind.genes, 
					_t -> _t.get0().equals(gene));
			ind.test2(UPair.createU(t.get1(), t.get2()),
					BG, ind.true_genes.contains(t.get0()), FCSHIFT, true,
					null);
		}

		/**
		 * Each single difference is scored by -log10 of the smaller of its h and l values, floored
		 * at LOWP, giving one cumulative histogram for the background diffs and one for the
		 * true-gene diffs.
		 */
		public void showSingleDiffPlots(PlotCreator pc)
		{
			pc.cumhist(String.format("bg (%d)", bgdiffs.size()), bgdiffs, _sd -> -NumUtils.logN(Math.max(LOWP, Math.min(_sd.h, _sd.l)), 10), bgdiffs.size(), false, true);
			pc.cumhist(String.format("trues (%d)", realdiffs.size()), realdiffs, _sd -> -NumUtils.logN(Math.max(LOWP, Math.min(_sd.h, _sd.l)), 10), realdiffs.size(), false, true);
			pc.setLabels("-log10(pval)", "freq", "bottomright");
			ImageUtils.showImage("single distribs", pc.getImage(), false);
		}

		/**
		 * Stacks three panels, each comparing non-true genes, true genes and decoys. The first
		 * uses p-values at shift 0, the second uses p-values at shift 0.5, and the third uses
		 * absolute fold changes. The p-value curves plot -pg, which is log10 of the floored
		 * p-value.
		 */
		public void showPlots(PlotCreator pc)
		{
			SignifSelectionStrategy sss = this;
			RocInfo ri = new RocInfo();
			HashMap<String,DiffG> m1 = ObjectGetter.buildReverseMap(sss.r.getFirst(), _d -> _d.gene);
			HashMap<String,DiffG> m2 = ObjectGetter.buildReverseMap(sss.r.getSecond(), _d -> _d.gene);

			HashSet<String> trues = ind.true_genes;
			Set<String> wrongs = SetInfo.minus(m1.keySet(), trues);
			Set<String> t = SetInfo.intersect(trues, m1.keySet());
			pc.cumhist("all", wrongs, _d -> -sss.pg.apply(m1.get(_d)), sss.odv.size(), false, true);
			pc.cumhist("trues", t, _d -> -sss.pg.apply(m1.get(_d)), t.size(), false, true);
			pc.cumhist("decoys", sss.r.getSecond(), _d -> -sss.pg.apply(_d), sss.r.getSecond().size(), false, true);
			pc.setLabels("-log10(p)", "freq", "bottomleft");
			BufferedImage bim1 = pc.getImage();


			HashMap<String,DiffG> m11 = ObjectGetter.buildReverseMap(sss.r5.getFirst(), _d -> _d.gene);
			pc.cumhist("all", wrongs, _d -> -sss.pg.apply(m11.get(_d)), sss.odv.size(), false, true);
			pc.cumhist("trues", t, _d -> -sss.pg.apply(m11.get(_d)), t.size(), false, true);
			pc.cumhist("decoys", sss.r.getSecond(), _d -> -sss.pg.apply(_d), sss.r.getSecond().size(), false, true);
			pc.setLabels("-log10(p)", "freq", "bottomleft");
			pc.setTitle("0.5 shifted pvals");
			BufferedImage bim2 = pc.getImage();

			pc.cumhist("all", wrongs, _d -> Math.abs(m11.get(_d).fc), sss.odv.size(), false, true);
			pc.cumhist("trues", t, _d -> Math.abs(m11.get(_d).fc), t.size(), false, true);
			pc.cumhist("decoys", sss.r.getSecond(), _d -> Math.abs(_d.fc), sss.r.getSecond().size(), false, true);
			pc.setLabels("-log10(p)", "freq", "bottomleft");
			pc.setTitle("fc distrib");
			BufferedImage bim3 = pc.getImage();
			BufferedImage b = ImageUtils.vconcat(bim1, bim2, bim3);
			ImageUtils.showImage("", b, false);

		}
	}

	/**
	 * Each row of the table file gives simulation settings. Read counts are drawn with mean and
	 * standard deviation both equal to read_mean, count_sd is divided by 100, and fold changes
	 * have a standard deviation of half their mean.
	 */
	static void testTable(File f)
	{
		RocInfo ri = new RocInfo();
		PlotCreator pc = new PlotCreator();
		PagedDataTable.getDetailViewFrame(f, "\t", null, null).addMenu("details", og -> {
			int NGENES = og.getInt("ngenes");
			int ndiff = og.getInt("diffgenes");
			int read_mean = og.getInt("read_mean");
			double fc = og.getDouble("fc_mean");
			double sd = og.getDouble("count_sd");
			int i = og.getInt("nrep1");
			int j = og.getInt("nrep2");
			InData id = new InData(NGENES, ndiff, i, j, new NormalDistribution(read_mean, read_mean), sd/100d, new NormalDistribution(fc, 0.5 * fc));
			SignifSelectionStrategy sss = new SignifSelectionStrategy(id, true);
			sss.showDetailTable(pc);
		});
	}



	static boolean CALC_SUMPROB = false;
	static boolean USE_HELLINGER = false;
	static boolean BGPERSAMPLE = false;

	static Vector<String> methods = ObjectGetter.toVector(new String[]{"DESeq", "edgeR", "limma"});

	/**
	 * Expects exprs.txt, f_data.txt and p_data.txt in f; a read failure is rethrown as
	 * FRuntimeException. A trues.txt file in f takes precedence over globaltrues, and having
	 * neither throws.
	 */
	static Vector<MEval> evalDir(File f, LIBRARY_SIZE_CORR lsc, HashSet<String> globaltrues, boolean filtertrues, boolean checkind, double INTERNAL_SD, SimpleOptionParser cmd)
	{
		Logger log = LogConfig.getLogger();
		double FCSHIFT = cmd.getDouble("fcshift");
		InData ind = null;

		try {
			ind = new InData(new File(f, "exprs.txt"),
					new File(f, "f_data.txt"), new File(f, "p_data.txt"));
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw new FRuntimeException("error: %s while reading: %s, skipping\n", e.getMessage(), f.getAbsolutePath());
		}
		ind.libcorr = lsc;
		File tfile = new File(f, "trues.txt");
		if (globaltrues == null && !tfile.exists())
			throw new FRuntimeException("no global trues given (-trues) and no true file in dir (trues.txt), cannot evaluate\n");

		HashSet<String> trues = !tfile.exists() ? globaltrues : FileUtils.readSet(tfile);
		ind.true_genes = trues;
		// filterExpressed runs after true_genes is set, and its result replaces the trues used for
		// every MEval below.
		if (filtertrues)
			trues = ind.filterExpressed();
		HashSet<String> ALLGENES = ind.getInputGenes();
		if (checkind)
			ind.evalScale();

		// For each sample pair with j < i, prints the ratio of total counts next to the DESeq pair
		// factor, for comparison.
		if (lsc == LIBRARY_SIZE_CORR.DESEQ)
		{
			InData.TestSetup ts = ind.getTestSetup();
			for (int i = 0; i < ts.reps2 + ts.reps1; i++)
				for (int j = 0; j < i; j++)
					System.out.printf("sample: %d : %d (rep1: %d): FACTORS: total: %2.3f deseq: %2.3f\n", i, j, ts.reps1, 1.0 * ts.BGV.get(i) / ts.BGV.get(j), ind.deseq_pair2bg.get(UPair.createU(i, j))); 
		}


		log.info("read %s got %d genes first: >%s<\n", f.getAbsolutePath(), ind.genes.size(), ObjectGetter.first(ind.genes));

		// A dotted directory name such as "a.b.c" gives mapper "a" and counttype "b" (second to
		// last), with stype taken from the parent directory's name. A name without dots gives
		// "real" for both and the directory name as stype. The first line of label.txt overrides
		// stype.
		String countt = f.getName();
		String[] sp = countt.split("\\.");
		String stype = (sp.length > 1 && f.getParentFile() != null) ? f.getParentFile().getName() : f.getName();
		File label = new File(f, "label.txt");
		if (label.exists())
			stype = (String) FileUtils.getLines(label).get(0);
		String mapper = sp.length <= 1 ? "real" : sp[0];
		String counttype = sp.length <= 1 ? "real" : sp[sp.length-2];
		Vector<MEval> rv = new Vector<MEval>();

		{
			if (cmd.isSet("ownranksum"))
			{
				// Adds two results from the rank-sum test: genes with fdr below 0.05, and a
				// post-filtered set that also requires own_fdr below 0.05.
				String name = "LFC-ranksum";

				ind.INTERNAL_SD = INTERNAL_SD;
				Vector<DiffG> odv = ind.calcRankTest(FCSHIFT, trues);
				MEval me1 = new MEval(name, odv, ObjectGetter.filter(odv, _d -> _d.fdr < 0.05), trues, ALLGENES, false);
				MEval me2 = new MEval(name+"-postf", odv, ObjectGetter.filter(odv, _d -> _d.fdr < 0.05 && _d.own_fdr < 0.05), trues, ALLGENES, true);
				rv.add(me1);
				rv.add(me2);
				log.info("libcorr: %s %s", ind.libcorr, me1);
				log.info("libcorr: %s %s", ind.libcorr, me2);
			}



			// A method is evaluated only when its .out file exists and is non-empty.
			for (String m : methods)
			{
				File diff = new File(f, m + ".out");
				if (diff.exists() && diff.length() != 0)
				{
					MEval me = new MEval(m, diff, trues, ALLGENES);
					System.out.printf("%s %s %s %s\n", stype, mapper, counttype, me);
					rv.add(me);
				}
			}
		}
		// Effectively final copy so the lambda can attach the same InData to every returned MEval.
		InData IND = ind;
		ObjectGetter.apply(rv, _me -> _me.inData = IND);
		return rv;
	}
}
