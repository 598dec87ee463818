/*
 * Evaluates differential-expression calls on two-condition replicate count tables against a set of
 * genes known to change, and runs its own beta-distribution tests for comparison. InData holds
 * per-gene counts, read from exprs/f_data/p_data files or simulated, and derives per-replicate
 * library factors. It scores every between-condition replicate pair with calcOne or BetaPair.
 * calcRankTest, calc2 and calcReproducibilityFDR turn those pair scores into per-gene p-values
 * from within-condition or shuffled backgrounds, then into Benjamini-Hochberg FDRs. MEval and
 * PerformanceResult turn per-gene DiffG lists into AUROC, AUPRC, precision and recall, including
 * result files of the external methods named in methods. main chooses between a batch run over
 * directories, a simulation grid and interactive table views; the static switches and InData.cred
 * are shared by every instance, so they must be set before tests run.
 */
package genome.diffexp;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.Vector;
import java.util.function.BiConsumer;
import java.util.function.Function;
import genome.reads.readcount.foldchange.FCRegionProbCalculator;
import genome.reads.readcount.foldchange.ProbFCCalculator;
import lmu.utils.BetaUtils;
import lmu.utils.DataTable;
import lmu.utils.EnumGetter;
import lmu.utils.ExceptionManager;
import lmu.utils.FRuntimeException;
import lmu.utils.FileUtils;
import lmu.utils.ImageUtils;
import lmu.utils.IteratorUtils;
import lmu.utils.LogConfig;
import lmu.utils.Logger;
import lmu.utils.MapBuilder;
import lmu.utils.NumUtils;
import lmu.utils.ObjectGetter;
import lmu.utils.OptionParser;
import lmu.utils.Pair;
import lmu.utils.SetInfo;
import lmu.utils.SimpleOptionParser;
import lmu.utils.StringUtils;
import lmu.utils.ThreadUtils;
import lmu.utils.Tuple;
import lmu.utils.UPair;
import lmu.utils.VectorUtils;
import lmu.utils.bipartitematching.Munkres;
import lmu.utils.exec.ProcessRunner;
import lmu.utils.fdr.BenjaminiHochberg;
import lmu.utils.fdr.PerformanceResult;
import lmu.utils.fdr.RocInfo;
import lmu.utils.plotting.PlotCreator;
import lmu.utils.swing.PagedDataTable;
import lmu.utils.tuple.Tuple3;
import org.apache.commons.math3.distribution.AbstractRealDistribution;
import org.apache.commons.math3.distribution.BetaDistribution;
import org.apache.commons.math3.distribution.NormalDistribution;
import org.apache.commons.math3.special.Beta;

/**
 * Holds static helpers, the data and test classes, and the command-line entry point; nested
 * classes read the static switches CALC_SUMPROB, USE_HELLINGER and BGPERSAMPLE at call time, not
 * at construction.
 */
public class DiffExpEval {
    /**
     * Assigned from the pval switch in main before the batch loop starts.
     */
    static boolean USE_PVAL = false;


    /**
     * Builds up to TARGET_NUM distinct relabelings of the replicates for permutation-style
     * backgrounds. Condition-1 replicates get indices 0..reps1-1 and condition-2 replicates
     * reps1..reps1+reps2-1, the same joint index space the count vectors use after
     * VectorUtils.join. Each split from IteratorUtils.BalancedPermutationIterator becomes the pair
     * list that ObjectGetter.getPairs builds from its two groups. Fewer than TARGET_NUM lists come
     * back when the iterator runs out after skips and duplicates.
     */
    public static Vector<Vector<UPair<Integer>>> getShuffledPhenotypes(int reps1, int reps2, int TARGET_NUM) {
        Vector<Vector<UPair<Integer>>> rv = new Vector<Vector<UPair<Integer>>>();
        
        // Offset that moves condition-2 positions into the joint index space; with reps1 = 3 the
        // second condition's replicates become 3, 4, 5 and so on.
        int C2IDX_OFFSET = reps1;
        // Half of the smaller replicate count, truncated: 3 and 5 replicates give 1, 4 and 4 give
        // 2.
        int TOREPLACE = (int) (0.5 * Math.min(reps1, reps2));

        Vector<Integer> label1 = ObjectGetter.mapIndex(reps1, _i -> _i);
        Vector<Integer> label2 = ObjectGetter.mapIndex(reps2, _i -> (C2IDX_OFFSET + _i));
        // Balance handed to the permutation iterator, never below 1; TOREPLACE 2 gives 1 and
        // TOREPLACE 3 gives 2.
        int balance = Math.max(1, TOREPLACE - 1);
        Vector<UPair<Vector<Integer>>> perms = ObjectGetter.toVector(new IteratorUtils.BalancedPermutationIterator(label1, label2, balance));
        Vector<Vector<UPair<Integer>>> rvs = new Vector<Vector<UPair<Integer>>>();
        HashSet<UPair<Tuple>> permset = new HashSet<UPair<Tuple>>();
        for (UPair<Vector<Integer>> sp : perms) {
            Vector<Integer> k1 = ObjectGetter.toSortedVector(sp.getFirst(), true);
            // skip splits whose first group holds the last replicate of the first condition
            if (k1.get(k1.size() - 1) == (reps1 - 1)) {
                continue;
            }
            Vector<Integer> k2 = ObjectGetter.toSortedVector(sp.getSecond(), true);
            // createUSorted builds a key that does not depend on which group comes first, so a
            // split and its mirror image count as one and only the first of them is kept.
            UPair<Tuple> k = UPair.createUSorted(Tuple.tupleFromCollection(k1), Tuple.tupleFromCollection(k2));
            if (permset.contains(k)) {
                continue;
            }
            permset.add(k);
            rv.add(ObjectGetter.getPairs(k1, k2));
            // Returns as soon as the target count is reached, leaving the remaining permutations
            // unread.
            if (rv.size() >= TARGET_NUM) {
                return rv;
            }
        }
        return rv;
    }

    /**
     * Maps a log2 fold change x to the share 2^x/(1+2^x), the inverse of the -log2(1/p - 1)
     * conversion applied to Beta quantiles elsewhere: x = 1 gives 2/3, x = 0 gives 0.5, x = -1
     * gives 1/3.
     */
    public static double calcBetaDValue(double log2fc) {
        // Infinite inputs are handled first because Math.pow(2, +Infinity)/(1 + Infinity) would
        // give NaN; the limits 0 and 1 are returned instead.
        if (Double.isInfinite(log2fc)) {
            return log2fc < 0 ? 0 : 1;
        }
        double val = Math.pow(2.0, log2fc);
        return val / (1 + val);
    }


    /**
     * Compares one replicate pair, as a Beta distribution over the first count's share, with a
     * background Beta whose shape encodes the expected ratio exp_fc of the two libraries. The
     * constructor already runs updatePval, so l, h, fc and pvals are ready as soon as it returns.
     */
    public static class BetaPair {
        double alpha;
        double beta;
        /**
         * Mean of alpha and beta; used as the first background shape so the background carries the
         * same overall weight as the data.
         */
        double normlevel;
        /**
         * Second background shape, exp_fc times normlevel, so the background centres on a share of
         * about 1/(1+exp_fc).
         */
        double bg_difflevel;

        /**
         * Adds a pseudocount of 1 to each count so zero counts still give valid Beta shapes.
         * Example: count1 = 9, count2 = 19, exp_fc = 2 give alpha 10, beta 20, normlevel 15 and
         * bg_difflevel 30. Inputs from a downsampling function need not be integers. exp_fc must
         * be positive, otherwise the background Beta cannot be built and getPvalFC throws.
         */
        public BetaPair(double count1, double count2, double exp_fc, double FC_SHIFT, double cred) {
            this.alpha = count1 + 1;
            this.beta = count2 + 1;

            this.normlevel = 0.5 * (this.alpha + this.beta);
            this.bg_difflevel = exp_fc * this.normlevel;
            double log2fc = NumUtils.logN(exp_fc, 2.0);

            // Fills pvals and fc, and through getPvalFC also the public l and h, using credibility
            // cred and the log2 widening FC_SHIFT.
            updatePval(cred, FC_SHIFT);
        }

        /**
         * Returns the corrected log2 fold change fc together with normlevel, not the raw alpha and
         * beta.
         */
        public UPair<Double> getBetaParams() {
            return UPair.createU(fc, normlevel);
        }

        public String toString() {
            return String.format("%2.3f vs %2.3f BG: %2.3f vs %2.3f p: %s", alpha, beta, normlevel, bg_difflevel, pvals);
        }

        /**
         * Works in log2 fold-change space through -log2(1/p - 1), which turns a Beta share p into
         * log2(p/(1-p)). The background's central interval gives bg_fc, the log2 ratio the library
         * sizes predict, and the pair's own interval midpoint minus bg_fc is the corrected fc. Any
         * commons-math failure, such as a non-positive shape, is rethrown as FRuntimeException
         * carrying alpha and beta. Writes the public fields l and h as a side effect.
         */
        public Pair<UPair<Double>, Double> getPvalFC(double cred, double FC_SHIFT) {
            try {
                BetaDistribution bd = new BetaDistribution(alpha, beta);
                BetaDistribution bgd = new BetaDistribution(normlevel, bg_difflevel);

                // Quantiles cred/2 and 1 - cred/2 bound the middle 1 - cred of the background
                // mass; with cred 0.5 this is the interquartile range.
                double bg_lower = bgd.inverseCumulativeProbability(cred / 2);
                double bg_upper = bgd.inverseCumulativeProbability(1 - cred / 2);
                double bg_fc_lower = -NumUtils.logN(1 / bg_lower - 1, 2);
                double bg_fc_upper = -NumUtils.logN(1 / bg_upper - 1, 2);
                double bg_fc = 0.5 * (bg_fc_lower + bg_fc_upper);

                // FC_SHIFT widens the background interval by that many log2 units on each side
                // before the bounds go back to share space through calcBetaDValue.
                double lower_b = DiffExpEval.calcBetaDValue((bg_fc_lower - FC_SHIFT));
                double upper_b = DiffExpEval.calcBetaDValue((bg_fc_upper + FC_SHIFT));

                // Tail masses of the pair's Beta outside the widened background interval; both
                // fields are reassigned from bd2 further down before anything returns.
                l = bd.cumulativeProbability(lower_b);
                h = 1 - bd.cumulativeProbability(upper_b);

                double lower = bd.inverseCumulativeProbability(cred / 2);
                double upper = bd.inverseCumulativeProbability(1 - cred / 2);
                double fc_lower = -NumUtils.logN(1 / lower - 1, 2);
                double fc_upper = -NumUtils.logN(1 / upper - 1, 2);

                // Midpoint of the pair's log2 interval minus the background midpoint: a pair whose
                // share sits where the library ratio predicts gets an fc near 0.
                double fc = 0.5 * (fc_lower + fc_upper) - bg_fc;
                // bd2 has first shape normlevel and second shape 2^fc; its mass below 0.499 and
                // above 0.501 become the returned l and h, and these are the values left in the
                // fields.
                BetaDistribution bd2 = new BetaDistribution(normlevel, Math.pow(2.0, fc));
                l = bd2.cumulativeProbability(0.499);
                h = 1 - bd2.cumulativeProbability(0.501);

                return Pair.create(UPair.createU(l, h), fc);
            } catch (Exception e) {
                throw new FRuntimeException("error while calc betas: %s alpha: %g beta: %g", e, e.getMessage(), alpha, beta);
            }

        }

        /**
         * l and h are written inside getPvalFC and fc by updatePval; all three are read directly
         * by the callers in InData.
         */
        public double l, h, fc;
        /**
         * Holds (l, h) from the last updatePval call; getBestP and toString read it.
         */
        UPair<Double> pvals;

        /**
         * Recomputes everything from the stored shapes, so calling it again with another cred or
         * FC_SHIFT replaces l, h, fc and pvals.
         */
        public void updatePval(double cred, double FC_SHIFT) {
            Pair<UPair<Double>, Double> info = getPvalFC(cred, FC_SHIFT);
            this.pvals = info.getFirst();
            this.fc = info.getSecond();
        }

        /**
         * One minus the larger of the two tail values: l = 0.2 and h = 0.9 give 0.1. Background
         * code in calcReproducibilityFDR and getLogNormFactor uses this as a per-pair p-value.
         */
        public double getBestP() {
            return 1 - Math.max(pvals.getFirst(), pvals.getSecond());
        }

    }

    /**
     * One gene's result row: log2 fold change, p-value, FDR, plus own_p and own_fdr from the
     * replicate-level tests and optionally the BetaPair list behind them.
     */
    public static class DiffG {
        /**
         * Placeholder with pval and fdr 1 and fc 0; MEval.init uses it for true genes missing from
         * a result list, so they sit at the bottom of every ranking.
         */
        public DiffG(String g) {
            gene = g;
            this.fdr = 1;
            this.pval = 1;
            fc = 0;
        }

        public String gene;
        public double fc;
        public double pval;
        public double fdr;
        public double own_p;
        public double own_fdr;

        /**
         * Between-condition pair results kept by calcReproducibilityFDR for inspection; null for
         * rows built by the other constructors.
         */
        public Vector<Pair<UPair<Integer>, BetaPair>> beta_params = null;

        public String toString() {
            return String.format("%s fc: %2.3f p: %g", gene, fc, pval);
        }

        /**
         * fdr keeps the Java default 0 here; callers such as calc2 set it afterwards through
         * Benjamini-Hochberg adjustment.
         */
        public DiffG(String g, UPair<Double> fc_pval) {
            gene = g;
            fc = fc_pval.getFirst();
            pval = fc_pval.getSecond();
        }

        /**
         * Reads one row of a tab-separated result file. The id keeps only the text before its
         * first dot, and NaN p-values and adjusted p-values become 1 so untested genes rank last
         * instead of disturbing the sort.
         */
        public DiffG(FileUtils.HeaderedReader hr) {
            gene = hr.getString("GENE.ID").split("\\.")[0];
            fc = hr.getDbl("log2FC");
            pval = hr.getDbl("RAW.PVAL");
            pval = Double.isNaN(pval) ? 1 : pval;
            fdr = hr.getDbl("ADJ.PVAL");
            fdr = Double.isNaN(fdr) ? 1 : fdr;
        }

        /**
         * Copies fc, pval and fdr from a ProbFCCalculator result; own_p and own_fdr stay 0.
         */
        public DiffG(ProbFCCalculator.DiffResult dr) {
            gene = dr.id;
            fc = dr.fc;
            pval = dr.pval;
            fdr = dr.fdr;
        }

        /**
         * Reads a whole result file whose header carries GENE.ID, log2FC, RAW.PVAL and ADJ.PVAL,
         * giving one DiffG per data row.
         */
        public static Vector<DiffG> read(File diff) {
            return ObjectGetter.map(FileUtils.getHrIterator(diff, FileUtils.getHeaderedReader("\t").add("GENE.ID", "log2FC", "RAW.PVAL", "ADJ.PVAL")), hr -> new DiffG(hr));
        }
    }

    /**
     * DiffG extended with values for display: normalized replicate values, t-test results,
     * separation of the two groups, mean signal, ranks from PerformanceResult and the running
     * real_fdr over the prediction list.
     */
    public static class NormedDiffG extends DiffG {
        /**
         * Downsampling function used in showDetail to rescale values; when null the second panel
         * is left out.
         */
        Function<Double, Double> DS;
        int rank;
        int t_rank;
        UPair<Vector<Double>> normed_values;
        public double separation;
        public double siglevel;
        public double tstat;
        public double tpval;
        public double tfdr;
        /**
         * Starts at 100 so rows the running count never reaches read as fully false.
         */
        public double real_fdr = 100.0;

        /**
         * Copies gene, fc, pval, own_p, fdr and the BetaPair list; own_fdr and all display fields
         * keep their defaults until calcReproducibilityFDR fills them.
         */
        NormedDiffG(DiffG dg) {
            super(dg.gene, UPair.createU(dg.fc, dg.pval));
            this.own_p = dg.own_p;
            this.fdr = dg.fdr;
            this.beta_params = dg.beta_params;
        }

        /**
         * Builds a display table; the gene id is cut to its first 10 characters and each
         * condition's normalized values appear sorted, comma-joined with two decimals.
         */
        public static DataTable toTable(Vector<NormedDiffG> v, HashSet<String> trues) {
            Function<Vector<Double>, String> rawfmt = _v -> StringUtils.joinObjects(",", ObjectGetter.toSortedVector(_v, true), _s -> String.format("%.2f", _s));
            return DataTable.buildTable(v,
                    DataTable.buildHeader("gene", (NormedDiffG dg) -> dg.gene.substring(0, Math.min(10, dg.gene.length())))
                            .add("rank", dg -> dg.rank).add("t-rank", dg -> dg.t_rank)
                            .add("is_true", dg -> trues.contains(dg.gene))
                            .add("fc", dg -> dg.fc).add("own-p", dg -> dg.own_p).add("t-stat", dg -> dg.tstat)
                            .add("separation", dg -> dg.separation)
                            .add("pval", dg -> dg.pval).add("t-pval", dg -> dg.tpval).add("FDR", dg -> dg.fdr).add("t-FDR", dg -> dg.tfdr).add("real-FDR", dg -> dg.real_fdr)
                            .add("siglevel", dg -> dg.siglevel)
                            .add("c1", dg -> rawfmt.apply(dg.normed_values.getFirst())).add("c2", dg -> rawfmt.apply(dg.normed_values.getSecond()))
            );
        }

        /**
         * Shows the detail plot in a window through ImageUtils.showImage.
         */
        public void showDetail() {
            showDetail((_t, _i) -> ImageUtils.showImage(_t, _i, false));
        }

        /**
         * Plots each condition's normalized values at x = 1 and x = 2 with mean and SD in the
         * title. With DS set, a second panel scales every value by DS(m)/m, where m is the average
         * of the two condition means: means 100 and 300 give m = 200, and DS(200) = 20 scales each
         * value by 0.1. Both panels are joined and handed to plotter under the gene id.
         */
        public void showDetail(BiConsumer<String, BufferedImage> plotter) {
            PlotCreator pc = new PlotCreator();
            pc.points("c1", normed_values.getFirst(), _x -> 1.0, _x -> _x);
            pc.points("c2", normed_values.getSecond(), _x -> 2.0, _x -> _x);
            NumUtils.BasicNumberInfo<Double> bn1 = NumUtils.getNumInfo(normed_values.getFirst());
            NumUtils.BasicNumberInfo<Double> bn2 = NumUtils.getNumInfo(normed_values.getSecond());
            pc.setTitle("c1: mean: %2.2f SD: %2.2f c2: mean: %2.2f SD: %2.2f", bn1.mean, bn1.SD, bn2.mean, bn2.SD);
            BufferedImage bim = pc.getImage();
            if (DS != null) {
                double rawsig = 0.5 * (bn1.mean + bn2.mean);
                double sigl = DS.apply(rawsig);
                Vector<Double> t1 = ObjectGetter.map(normed_values.getFirst(), _x -> _x / rawsig * sigl);
                Vector<Double> t2 = ObjectGetter.map(normed_values.getSecond(), _x -> _x / rawsig * sigl);
                pc.points("c1", t1, _x -> 1.0, _x -> _x);
                pc.points("c2", t2, _x -> 2.0, _x -> _x);
                NumUtils.BasicNumberInfo<Double> tbn1 = NumUtils.getNumInfo(t1);
                NumUtils.BasicNumberInfo<Double> tbn2 = NumUtils.getNumInfo(t2);
                pc.setTitle("c1: mean: %2.2f SD: %2.2f c2: mean: %2.2f SD: %2.2f", tbn1.mean, tbn1.SD, tbn2.mean, tbn2.SD);
                bim = ImageUtils.concat(bim, pc.getImage());
            }
            // Released only after both images have been taken from the plot.
            pc.destroy();
            plotter.accept(String.format("%s", gene), bim);
        }
    }

    /**
     * Precision, recall, AUROC and AUPRC, all in percent, for one method's gene list against the
     * true set.
     */
    static class MEval {
        /**
         * Set by evalDir after construction; toGeneTable reads raw counts and the true set through
         * it.
         */
        InData inData;
        Vector<DiffG> dv;
        Vector<DiffG> called;
        double prec = 0.0;
        double sens = 0.0;
        double auroc = 0.0;
        double auprc = 0.0;
        String name;
        /**
         * When true, the ranking score also takes own_p into account, not only pval.
         */
        boolean use_own_fdr_as_well = false;

        /**
         * Restricts both the full list and the called list to genes present in the input before
         * init computes the metrics.
         */
        MEval(String name, Vector<DiffG> dv, Vector<DiffG> called, Set<String> trues, Set<String> genes, boolean use_own_fdr_as_well) {
            this.name = name;
            this.dv = ObjectGetter.filter(dv, _d -> genes.contains(_d.gene));
            this.called = ObjectGetter.filter(called, _d -> genes.contains(_d.gene));
            this.use_own_fdr_as_well = use_own_fdr_as_well;
            init(trues);
        }

        /**
         * One row per gene of dv with flags for true genes and, when labels is given, for
         * membership in labels under colname; c1 and c2 show the raw counts from inData.genes.
         */
        DataTable toGeneTable(String colname, HashSet<String> labels) {
            HashMap<String, Tuple3<String, Vector<Double>, Vector<Double>>> gl = ObjectGetter.buildReverseMap(inData.genes, _t -> _t.get0());
            DataTable.HeaderGetterManager<DiffG> hgm = DataTable.buildHeader("gene", (DiffG dg) -> dg.gene)
                    .add("is_true", dg -> inData.true_genes.contains(dg.gene))
                    .add("p_val", dg -> dg.pval)
                    .add("fdr", dg -> dg.fdr)
                    .add("own_fdr", dg -> dg.own_fdr);
            if (labels != null) {
                hgm.add(colname, dg -> labels.contains(dg.gene));
            }
            hgm.add("log2fc", dg -> dg.fc)
                    .add("c1", dg -> StringUtils.joinObjects(",", gl.get(dg.gene).get1(), _d -> String.format("%.2f", _d)))
                    .add("c2", dg -> StringUtils.joinObjects(",", gl.get(dg.gene).get2(), _d -> String.format("%.2f", _d)));
            return DataTable.buildTable(this.dv, hgm);
        }

        /**
         * One row per evaluation with the four percentages.
         */
        static DataTable toTable(Collection<MEval> c) {
            return DataTable.buildTable(ObjectGetter.toVector(c),
                    DataTable.buildHeader("name", (MEval me) -> me.name)
                            .add("prec", me -> me.prec)
                            .add("sens", me -> me.sens)
                            .add("AUROC", me -> me.auroc)
                            .add("AUPRC", me -> me.auprc)
            );
        }

        /**
         * Before ranking, every true gene missing from dv is appended as a placeholder with pval 1
         * and fc 0. Genes are ordered by pval with ties broken by 1/|fc|, where fc 0 gives an
         * Infinity key. Scores are 1 - pval or, with use_own_fdr_as_well, 1 - max(pval, own_p).
         * Recall divides by all trues and precision by the called count; an empty called list
         * gives NaN precision rather than an exception.
         */
        void init(Set<String> trues) {
            int ctrues = ObjectGetter.filteredSize(called, _d -> trues.contains(_d.gene));
            HashSet<String> pred = ObjectGetter.mapToSet(dv, _d -> _d.gene);
            dv.addAll(ObjectGetter.map(SetInfo.minus(trues, pred), _p -> new DiffG(_p)));
            RocInfo ri = new RocInfo();
            Function<DiffG, Double> g2score = !use_own_fdr_as_well ? (_dg -> 1 - _dg.pval) : (_dg -> 1 - Math.max(_dg.pval, _dg.own_p));
            ri.calc_roc(ObjectGetter.map(ObjectGetter.sort(dv, _dg -> Pair.create(_dg.pval, 1 / Math.abs(_dg.fc))), _dg -> Pair.create(g2score.apply(_dg), trues.contains(_dg.gene))), false);
            auroc = ri.getAUROC() * 100;
            auprc = 100.0 * RocInfo.getAUPRC(ObjectGetter.map(ObjectGetter.sort(dv, _dg -> Pair.create(_dg.pval, 1 / Math.abs(_dg.fc))), _dg -> Pair.create(trues.contains(_dg.gene), g2score.apply(_dg))));
            sens = ctrues * 100.0 / trues.size();
            prec = ctrues * 100.0 / this.called.size();
        }

        /**
         * Builds the evaluation from a result file; called genes are those with adjusted p-value
         * at most 0.05. When f is null or missing nothing is read, every metric stays 0 and dv
         * stays null.
         */
        MEval(String name, File f, Set<String> trues, Set<String> genes) {
            this.name = name;
            if (f != null && f.exists()) {
                dv = ObjectGetter.filter(DiffG.read(f), _g -> genes.contains(_g.gene));
                this.called = ObjectGetter.filter(dv, _d -> _d.fdr <= 0.05);
                init(trues);
            }
        }

        @Override
        public String toString() {
            return String.format("%s AUROC: %2.2f AUPRC: %2.2f rec: %2.2f prec: %2.2f", name, auroc, auprc, sens, prec);
        }

    }

    /**
     * Library-size correction modes; each constant registers its short name with EnumGetter in its
     * constructor, so get can resolve command-line text such as the default deseq.
     */
    enum LIBRARY_SIZE_CORR {
        STRONGERHALF("sh"),
        STRONGERHALF_MEDIAN("shmedian"),
        ALL("all"),
        DESEQ("deseq"),
        TOTAL("total");

        String name;

        LIBRARY_SIZE_CORR(String name) {
            this.name = name;
            EnumGetter.add(name, this);
        }

        /**
         * Looks the short name up in EnumGetter and casts the result.
         */
        public static LIBRARY_SIZE_CORR get(String n) {
            return (LIBRARY_SIZE_CORR) EnumGetter.get(n);
        }
    }

    /**
     * Holds one two-condition data set as (gene id, condition-1 counts, condition-2 counts) tuples
     * and every test run on it. Replicate counts are taken from the first tuple, so all tuples
     * need vectors of the same lengths. Per-pair library factors are cached in the pair maps and
     * in the lazily built TestSetup, which later calls reuse.
     */
    public static class InData {

        /**
         * How MatchedReplicatesPval picks at most one pair per replicate: an optimal assignment or
         * a greedy pass.
         */
        enum RELREPLICATEGETTER {
            BESTBIPARTITE,
            GREEDY
        }

        /**
         * Result of calcOne for one replicate pair: mean Beta shape, two one-sided values l and h
         * where small means change, and the corrected log2 fold change.
         */
        static class SingleDiff {
            double meanlevel;
            double l, h, corr_fc;
            Double score = null;

            public Double getMaxProb() {
                return Math.max(l, h);
            }

            /**
             * Caches min(l, h) on the first call; changing l or h afterwards does not update the
             * cached score.
             */
            public Double getScore() {
                if (score != null) {
                    return score;
                }
                score = Math.min(l, h);
                return score;
            }

            @Override
            public String toString() {
                return String.format("<l:%2.3f h: %2.3f corrfc: %2.3f>", l, h, corr_fc);
            }
        }

        /**
         * File names for the three-file layout that writeEBFormat writes and the file-based
         * constructor reads.
         */
        public enum EBROWSER_INPUT {
            PDATA("p_data.txt"), EXPRS("exprs.txt"), FDATA("f_data.txt");
            public String filename;

            EBROWSER_INPUT(String n) {
                this.filename = n;
            }
        }

        Logger log = LogConfig.getLogger();
        /**
         * Each tuple is (id, condition-1 counts, condition-2 counts); filterExpressed replaces the
         * whole vector.
         */
        public Vector<Tuple3<String, Vector<Double>, Vector<Double>>> genes = new Vector<Tuple3<String, Vector<Double>, Vector<Double>>>();
        /**
         * Id index for getGene, built on first use from the genes present at that moment.
         */
        HashMap<String, Tuple3<String, Vector<Double>, Vector<Double>>> gl = null;
        /**
         * Relative spread used for HFACTOR and LFACTOR; values strictly between 0 and 1 also
         * switch calc to the self-versus-scaled background.
         */
        double INTERNAL_SD = 0.10;

        /**
         * Builds the id index once and never rebuilds it, so genes added or filtered afterwards
         * are not reflected; unknown ids give null.
         */
        synchronized Tuple3<String, Vector<Double>, Vector<Double>> getGene(String id) {
            if (gl != null) {
                return gl.get(id);
            }
            gl = ObjectGetter.buildReverseMap(genes, _t -> _t.get0());
            return gl.get(id);
        }

        /**
         * Genes known to change; the tests use membership only as a label in verbose output, while
         * evaluation and plots rely on it.
         */
        public HashSet<String> true_genes = new HashSet<String>();

        /**
         * Per-replicate column sums set by the simulating and file-based constructors; calc reads
         * it, and so does TestSetup when external_totals_set is true.
         */
        UPair<Vector<Double>> total;
        UPair<String> condpair;
        /**
         * Library ratio per replicate pair, filled by calcFactors for the non-DESEQ modes and read
         * by getFactor.
         */
        HashMap<UPair<Integer>, Double> pair2bg = new HashMap<UPair<Integer>, Double>();

        /**
         * Chooses the library correction; TestSetup.normalize supports only DESEQ.
         */
        LIBRARY_SIZE_CORR libcorr = LIBRARY_SIZE_CORR.DESEQ;
        /**
         * Half-width in log2 units around the expected fold change for the bounds logged in
         * calcFactors.
         */
        double tol = 0.35;

        /**
         * Relative scale per replicate index, chained across pairs by calcFactors; the first
         * replicate of a new chain gets 1.0.
         */
        HashMap<Integer, Double> factor = new HashMap<Integer, Double>();
        Vector<UPair<Integer>> between_to_use = new Vector<UPair<Integer>>();

        /**
         * Per-sample DESeq factor written by TestSetup.normalize.
         */
        HashMap<Integer, Double> deseq_factor = new HashMap<Integer, Double>();
        /**
         * Ratio of DESeq factors per replicate pair, read by getFactor in DESEQ mode.
         */
        HashMap<UPair<Integer>, Double> deseq_pair2bg = new HashMap<UPair<Integer>, Double>();

        /**
         * When true, TestSetup takes totals from total as they are and skips normalize.
         */
        boolean external_totals_set = false;
        /**
         * Static, so it is shared by every InData: calcOne and RPInfo.calcFC read it as the tail
         * mass outside the central interval, and evalScale overwrites it with 0.05.
         */
        static double cred = 0.5;
        /**
         * Cache of sorted random rank sums keyed by (maximum rank, sample count), shared across
         * instances.
         */
        static HashMap<UPair<Integer>, Vector<Integer>> ranksum_sample = new HashMap<UPair<Integer>, Vector<Integer>>();
        /**
         * Between-condition pair results per gene from the last calcRankTest.
         */
        HashMap<DiffG, Vector<Pair<UPair<Integer>, SingleDiff>>> dg2rankinfo = new HashMap<DiffG, Vector<Pair<UPair<Integer>, SingleDiff>>>();
        /**
         * Built lazily by getTestSetup; once set, later changes to INTERNAL_SD or genes do not
         * reach it.
         */
        TestSetup _setup;
        RELREPLICATEGETTER REPLGETTER = RELREPLICATEGETTER.GREEDY;

        Vector<Double> sorted_pvals = null;
        /**
         * Background pair results collected by calcRankTest; cleared at the start of each run.
         */
        Vector<SingleDiff> bgdiffs = new Vector<SingleDiff>();
        Vector<Integer> bgranksum;
        double LEVEL_LOGBASE = 10.0;
        /**
         * Highest level getLevel returns: the truncated log of 10000 in base LEVEL_LOGBASE.
         */
        int MAXLEVEL = (int) NumUtils.logN(10000, LEVEL_LOGBASE);
        int MAXRANK = 10000;
        /**
         * Background SingleDiffs grouped by getLevel; filled by calcRankTest and not cleared
         * between runs.
         */
        HashMap<Integer, Vector<SingleDiff>> level2bgdiffs = new HashMap<Integer, Vector<SingleDiff>>();
        /**
         * One BgDistrib per level, built by calcRankTest from both the l and the h values of that
         * level.
         */
        HashMap<Integer, BgDistrib> level2bgdist = new HashMap<Integer, BgDistrib>();
        /**
         * BgDistrib over the pooled values of all levels.
         */
        BgDistrib merged_bg = null;
        Vector<Double> psums = null;
        NormalDistribution N0 = new NormalDistribution(0, 1);
        /**
         * Assigned in calcRankTest: this one with SD min(reps1, reps2), CHI2 below with SD reps1 +
         * reps2.
         */
        NormalDistribution NBIPARTITE = null;
        AbstractRealDistribution CHI2 = null;

        public void setCondPair(UPair<String> cp) {
            condpair = cp;
        }

        /**
         * Writes three files into outdir: exprs.txt with counts rounded to whole numbers,
         * condition-1 columns before condition-2 columns; f_data.txt with each id twice; and
         * p_data.txt with one line per replicate naming the condition and its 0/1 label. Needs
         * condpair and at least one gene, because replicate counts come from the first gene. The
         * file-based constructor reads this layout back.
         */
        public void writeEBFormat(File outdir) {
            PrintWriter pw_expr = FileUtils.getWriter(new File(outdir, EBROWSER_INPUT.EXPRS.filename));
            PrintWriter pw_fdata = FileUtils.getWriter(new File(outdir, EBROWSER_INPUT.FDATA.filename));
            Function<Vector<Double>, String> FMT = _v -> StringUtils.joinObjects("\t", _v, _s -> String.format("%.0f", _s));
            for (int i = 0; i < genes.size(); ++i) {
                String g = genes.get(i).get0();
                pw_fdata.printf("%s\t%s\n", g, g);
                pw_expr.printf("%s\t%s\n", FMT.apply(genes.get(i).get1()), FMT.apply(genes.get(i).get2()));
            }
            pw_expr.close();
            pw_fdata.close();
            PrintWriter pw_pdata = FileUtils.getWriter(new File(outdir, EBROWSER_INPUT.PDATA.filename));
            // Replicate counts come from the first gene; every gene is expected to have the same.
            UPair<Integer> nreps = UPair.createU(ObjectGetter.first(genes).get1().size(), ObjectGetter.first(genes).get2().size());
            // The first pass writes the first condition with label 0, the second the other
            // condition with label 1; the file-based constructor counts label 0 and 1 rows to
            // split the columns.
            for (int i = 0; i < 2; ++i) {
                int nrep = nreps.get(i == 0);
                String c = condpair.get(i == 0);
                for (int j = 0; j < nrep; ++j) {
                    pw_pdata.printf("%s.rep%d\t%d\n", c, j + 1, i);
                }
            }
            pw_pdata.close();
        }

        /**
         * Starts empty; rows are added through addData. total stays null, so calc cannot run on
         * this instance until totals exist.
         */
        public InData(String cond1, String cond2) {
            condpair = UPair.createU(cond1, cond2);
        }

        public void addData(String gene, Vector<Double> v1, Vector<Double> v2) {
            genes.add(Tuple3.create(gene, v1, v2));
        }


        /**
         * Chooses a set of between-condition pairs in which every replicate appears at most once
         * and averages a chosen value over them, so each replicate contributes to at most one pair
         * of the average.
         */
        class MatchedReplicatesPval {
            HashMap<UPair<Integer>, SingleDiff> data;
            HashMap<UPair<Integer>, Double> scores;
            Vector<Pair<Integer, Integer>> used = new Vector<>();
            double score;
            double pval;

            /**
             * Scores each pair as -log10 of the value from pvalgetter, so smaller values weigh
             * more in the assignment. REPLGETTER selects the method; with GREEDY, score keeps its
             * default 0 and only pval is set.
             */
            public MatchedReplicatesPval(Vector<Pair<UPair<Integer>, SingleDiff>> data,
                    Function<SingleDiff, Double> pvalgetter) {
                this.data = ObjectGetter.buildMap(data, _p -> _p.getFirst(), _p -> _p.getSecond());
                scores = ObjectGetter.buildMap(data, _p -> _p.getFirst(),
                        _p -> -NumUtils.logN(pvalgetter.apply(_p.getSecond()).doubleValue(), 10.0));
                switch (REPLGETTER) {
                    case BESTBIPARTITE: {
                        // Munkres over the replicate-by-replicate score table; calculate fills
                        // used with the chosen pairs and its return value is kept as score.
                        Munkres mres = new Munkres();
                        ObjectGetter.apply(data,
                                _p -> mres.add(_p.getFirst().getFirst(), _p.getFirst().getSecond(),
                                        scores.get(_p.getFirst()).doubleValue()));
                        score = mres.calculate(used);
                        pval = NumUtils.mean(used, _p -> pvalgetter.apply(this.data.get(_p)));
                        break;
                    }
                    case GREEDY: {
                        // take pairs in p-value order, each replicate at most once
                        HashSet<Integer> masked = new HashSet<>();
                        for (Pair<UPair<Integer>, SingleDiff> p : NumUtils.sort(data,
                                _p -> pvalgetter.apply(_p.getSecond()), false)) {
                            // Condition-2 indices are already offset into the joint range, so one
                            // masked set covers both conditions. Example with pairs (0,2)=0.01,
                            // (0,3)=0.02, (1,2)=0.03, (1,3)=0.5 visited in that order: (0,2) is
                            // used, (0,3) and (1,2) are blocked, (1,3) is used, and pval becomes
                            // 0.255.
                            if (!masked.contains(p.getFirst().getFirst())
                                    && !masked.contains(p.getFirst().getSecond())) {
                                used.add(Pair.create(p.getFirst().getFirst(), p.getFirst().getSecond()));
                                masked.add(p.getFirst().getFirst());
                                masked.add(p.getFirst().getSecond());
                            }
                        }
                        // Mean over the chosen pairs only, not over all pairs.
                        pval = NumUtils.mean(used, _p -> pvalgetter.apply(this.data.get(_p)));
                        break;
                    }
                    default:
                    break;
                }
            }

            @Override
            public String toString() {
                return String.format("selected: %s values: %s score: %2.3f pval: %g", used,
                        StringUtils.formatDoubleCollection(ObjectGetter.map(used,
                                _p -> scores.get(UPair.createU(_p.getFirst(), _p.getSecond()))), "%2.2f"),
                        score, pval);
            }
        }


        /**
         * Per-data-set setup shared by calcRankTest and calc: replicate counts, per-replicate
         * backgrounds BG and BGV in joint index order, the between- and within-condition pair
         * lists, and the factors around INTERNAL_SD. Built once through getTestSetup.
         */
        public class TestSetup {
            int reps1, reps2;

            public Vector<Double> totals1, totals2;

            /**
             * After normalize these hold DESeq factors, not column sums.
             */
            public UPair<Vector<Double>> BG;
            public Vector<Double> BGV;

            /**
             * First element holds between-condition pairs, second within-condition pairs, as
             * returned by getRealAndBgPairs.
             */
            UPair<Vector<UPair<Integer>>> pairs;
            /**
             * 1 - INTERNAL_SD and 1 + INTERNAL_SD, fixed at construction time.
             */
            double LFACTOR, HFACTOR;

            Vector<UPair<Integer>> getWithinConditionPairs() {
                return pairs.getSecond();
            }

            Vector<UPair<Integer>> getBetweenConitionPairs() {
                return pairs.getFirst();
            }

            /**
             * Reads INTERNAL_SD and the replicate counts of the first gene now. Column sums seed
             * BG and BGV, and normalize then overwrites every entry with the DESeq factor and
             * fills deseq_factor and deseq_pair2bg. With external totals the sums from total are
             * used and no pair factors are created, so getFactor returns null and calcOne falls
             * back to the ratio of the two background values.
             */
            TestSetup() {

                LFACTOR = 1.0 - INTERNAL_SD;
                HFACTOR = 1.0 + INTERNAL_SD;

                reps1 = ObjectGetter.first(genes).get1().size();
                reps2 = ObjectGetter.first(genes).get2().size();
                if (!external_totals_set) {
                    totals1 = ObjectGetter.mapIndex(reps1, _i -> NumUtils.sum(genes, _t -> _t.get1().get(_i)));
                    totals2 = ObjectGetter.mapIndex(reps2, _i -> NumUtils.sum(genes, _t -> _t.get2().get(_i)));
                    BG = UPair.createU(totals1, totals2);

                    // BGV is the two condition vectors joined, so its index matches the joint
                    // replicate index used by the pair lists.
                    BGV = VectorUtils.join(BG.getFirst(), BG.getSecond());
                    normalize();
                } else {
                    totals1 = total.getFirst();
                    totals2 = total.getSecond();
                    BG = UPair.createU(totals1, totals2);
                    BGV = VectorUtils.join(BG.getFirst(), BG.getSecond());
                }

                pairs = getRealAndBgPairs(reps1, reps2);

            }

            /**
             * Computes DESeq-style size factors: each gene's counts are divided by the geometric
             * mean of (pseudo + count) over all replicates, and each sample's factor is the median
             * of those ratios over genes. Any libcorr other than DESEQ throws.
             */
            void normalize() {
                if (libcorr != LIBRARY_SIZE_CORR.DESEQ) {
                    throw new FRuntimeException("normalization for %s not yet implemented!", libcorr);
                }

                Logger log = LogConfig.getLogger();
                // DESeq calculation
                Vector<Double> mins = new Vector<>();
                for (Tuple3<String, Vector<Double>, Vector<Double>> t : genes) {
                    Vector<Double> merged = VectorUtils.join(t.get1(), t.get2());
                    Vector<Double> mv = ObjectGetter.filter(merged, _x -> _x > 0);
                    // skip genes without any positive count
                    if (mv.size() == 0) {
                        continue;
                    }
                    mins.add(NumUtils.min(mv));
                }
                Collections.sort(mins);
                log.info("min distrib: %s", NumUtils.getNumInfo(mins).getInfoWithQ());
                // pseudo is the value at the 10% position of the sorted per-gene minimum positive
                // counts; at least one gene needs a positive count, or get(0) fails on the empty
                // list.
                double pseudo = mins.get((int) (0.1 * mins.size()));
                log.info("psuedo: %2.2f", pseudo);

                TestSetup ts = this;
                Vector<Vector<Double>> normdistribs = ObjectGetter.mapIndex(ts.reps1 + ts.reps2, _i -> new Vector<Double>());
                for (Tuple3<String, Vector<Double>, Vector<Double>> t : genes) {
                    Vector<Double> merged = VectorUtils.join(t.get1(), t.get2());
                    double prod = 1;
                    int i = 0;
                    while (i < merged.size()) {
                        prod *= (pseudo + merged.get(i++));
                    }
                    // Example with two samples, counts 10 and 40 and pseudo 2: the product is 12 *
                    // 42 = 504, the geometric mean about 22.45 and the ratios about 0.45 and 1.78.
                    // The pseudocount enters only the mean, not the numerator.
                    double gnorm = 1.0 / Math.pow(prod, 1.0 / merged.size());
                    ObjectGetter.applyIndex(merged.size(), _i -> normdistribs.get(_i).add(merged.get(_i) * gnorm));
                }
                for (int i = 0; i < normdistribs.size(); i++) {
                    NumUtils.BasicNumberInfo<Double> bni = NumUtils.getNumInfo(normdistribs.get(i));
                    System.out.printf("sample: %d distrib: %s\n", i, bni.getInfoWithQ());

                    // The sample's factor is the median ratio across all genes, zero counts
                    // included.
                    double Fi = bni.median;
                    deseq_factor.put(i, Fi);

                    // Each sample gets a ratio Fi/Fj with every earlier sample, so every pair of
                    // samples has an entry once the loop finishes.
                    for (int j = 0; j < i; j++) {
                        double Fj = deseq_factor.get(j);
                        deseq_pair2bg.put(UPair.createU(i, j), Fi / Fj);
                        deseq_pair2bg.put(UPair.createU(j, i), Fi / Fj);
                    }

                    // Converts the joint index to a per-condition position: with reps1 = 3, sample
                    // 4 becomes position 1 of the second condition.
                    int offset = i >= ts.reps1 ? -ts.reps1 : 0;
                    ts.BG.get(offset == 0).set(i + offset, Fi);
                    ts.BGV.set(i, Fi);
                }
                log.info("BG: %s\n", ts.BG);
            }
        }


        /**
         * Bundle returned by calc(DiffG, boolean) for the interactive views: the gene's result,
         * its between-condition pair results and the background pair results.
         */
        static class GeneInfo {
            DiffG dg;
            Vector<Pair<UPair<Integer>, SingleDiff>> repl_infos;
            Vector<SingleDiff> bgdiffs = null;
        }


        /**
         * Beta view of one replicate pair used by calcFactors: shapes with a pseudocount of 1, and
         * the smaller and larger raw count.
         */
        static class RPInfo {
            double alpha, beta;
            double fc_lower, fc_upper;
            Double fc = null;
            double minsignal, maxsignal;

            /**
             * The cred argument is not stored; calcFC reads the static InData.cred instead.
             */
            RPInfo(double alpha, double beta, double cred) {
                this.alpha = alpha + 1;
                this.beta = beta + 1;
                minsignal = Math.min(alpha, beta);
                maxsignal = Math.max(alpha, beta);
            }

            /**
             * Sets fc to the midpoint, in log2 space, of the central interval that leaves cred/2
             * in each tail; fc stays null until this runs, and STRONGERHALF_MEDIAN reads it.
             */
            void calcFC() {
                BetaDistribution bd = new BetaDistribution(alpha, beta);

                double lower = bd.inverseCumulativeProbability(cred / 2);
                double upper = bd.inverseCumulativeProbability(1 - cred / 2);

                fc_lower = -NumUtils.logN((1.0 / lower) - 1, 2);
                fc_upper = -NumUtils.logN((1.0 / upper) - 1, 2);
                fc = 0.5 * (fc_lower + fc_upper);
            }

            @Override
            public String toString() {
                return String.format("%2.2f vs %2.2f", alpha, beta);
            }

            /**
             * Probability that the share lies between b_lower and b_upper, the band around the
             * expected ratio.
             */
            public double getMinProb(double b_lower, double b_upper) {
                BetaDistribution bd = new BetaDistribution(alpha, beta);
                double pl = bd.cumulativeProbability(b_lower);
                double ph = bd.cumulativeProbability(b_upper);
                return ph - pl;
            }
        }




        /**
         * Per-gene test with a constant background of 10,000,000 for every replicate, so the
         * background ratio is 1 unless getFactor has a stored factor for the pair. Each gene
         * yields a real result from between-condition pairs and a decoy from within-condition
         * pairs, and both lists get Benjamini-Hochberg fdr. sdiffs, when not null, collects the
         * within-condition SingleDiffs of every gene.
         */
        public UPair<Vector<DiffG>> calc2(HashSet<String> trues, double FC_SHIFT, Vector<SingleDiff> sdiffs) {
            int reps1 = ObjectGetter.first(genes).get1().size();
            int reps2 = ObjectGetter.first(genes).get2().size();

            Vector<Double> C1_SUMS = ObjectGetter.mapIndex(reps1,_i -> NumUtils.sum(genes, _t -> _t.get1().get(_i)));
            Vector<Double> C2_SUMS = ObjectGetter.mapIndex(reps2,_i -> NumUtils.sum(genes, _t -> _t.get2().get(_i)));

            // constant pseudo library sizes as background
            Vector<Double> FAKE1 = ObjectGetter.mapIndex(reps1,_i -> 10000000.0);
            Vector<Double> FAKE2 = ObjectGetter.mapIndex(reps2,_i -> 10000000.0);
            UPair<Vector<Double>> BG = UPair.createU(FAKE1, FAKE2);

            Vector<DiffG> real = new Vector<DiffG>();
            Vector<DiffG> shuffled = new Vector<DiffG>();

            ObjectGetter.apply(genes, _t -> {
                DiffG d = new DiffG(_t.get0());
                // test2 returns (real, decoy), each as (mean corrected log2 fold change, p-value).
                UPair<UPair<Double>> r = test2(UPair.createU(_t.get1(),_t.get2()), BG, trues.contains(_t.get0()), FC_SHIFT, false, sdiffs);
                d.fc = r.getFirst().getFirst();
                d.pval = r.getFirst().getSecond();
                real.add(new DiffG(_t.get0(), r.getFirst()));
                shuffled.add(new DiffG(_t.get0(),r.getSecond()));
            });

            // Each list is adjusted on its own, so the decoy FDRs do not depend on the real genes.
            BenjaminiHochberg.adjust_pvalues(real, _d -> _d.pval, _p -> _p.getFirst().fdr = _p.getSecond());
            BenjaminiHochberg.adjust_pvalues(shuffled, _d -> _d.pval, _p -> _p.getFirst().fdr = _p.getSecond());

            return UPair.createU(real, shuffled);
        }




        /**
         * Writes diagnostic images into od: the fold-change distribution of true genes,
         * per-condition replicate scatter plots for true and other genes, library sizes, and the
         * condition means of both groups. Titles carry the names of od and of its parent
         * directory.
         */
        public void plot(File od, HashSet<String> trues) {
            PlotCreator pc = new PlotCreator();
            Vector<Vector<Double>> tr_means = new Vector<Vector<Double>>();
            Vector<Vector<Double>> neg_means = new Vector<Vector<Double>>();

            String on = od.getAbsoluteFile().getParentFile().getName();
            String n = od.getName();


            // plot fc distrib for trues

            HashMap<String,Double> g2c1mean = ObjectGetter.buildMap(genes, _g -> _g.get0(), _g -> NumUtils.mean(_g.get1()));
            HashMap<String,Double> g2c2mean = ObjectGetter.buildMap(genes, _g -> _g.get0(), _g -> NumUtils.mean(_g.get2()));
            Set<String> gtrues = SetInfo.intersect(trues, g2c1mean.keySet());
            // Fold change from condition means with 1 added to each, so genes absent in one
            // condition still get a finite value: means 3 and 7 give log2(4/8) = -1.
            HashMap<String,Double> tg2fc = ObjectGetter.buildMap(gtrues, _t -> NumUtils.logN((g2c1mean.get(_t)+1)/(g2c2mean.get(_t)+1),2.0));
            Vector<Double> tfcs = ObjectGetter.toVector(tg2fc.values());

            pc.cumhist("trues", tfcs, tfcs.size(), false, false);
            // Counts how many true genes go up or down by this estimate, out of the true genes
            // present in the data.
            String title = String.format("got %d/%d of the trues up: %d, dn: %d", gtrues.size(), trues.size(), ObjectGetter.filteredSize(tfcs, _v -> _v > 0), ObjectGetter.filteredSize(tfcs, _v -> _v < 0));
            pc.setTitle(title);
            pc.setLabels("log2(FC)","freq", null);
            pc.writeImage(new File(od,"truefc.png"));


            Vector<Pair<String,Double>> libsizes = new Vector<Pair<String,Double>>();
            for(int i = 0 ; i < 2 ; i++) {
                // Selects the condition-1 or condition-2 vector of each tuple for this pass.
                ObjectGetter.MapGetter<Tuple3<String,Vector<Double>,Vector<Double>>, Vector<Double>> tg = (i == 0 ? _t -> _t.get1() : _t -> _t.get2());
                Vector<Vector<Double>> all = ObjectGetter.map(genes, tg);
                Vector<Vector<Double>> tr = ObjectGetter.filter_and_map(genes, _t -> trues.contains(_t.get0()),tg);
                Vector<Vector<Double>> negs = ObjectGetter.filter_and_map(genes, _t -> !trues.contains(_t.get0()),tg);

                tr_means.add(ObjectGetter.map(tr, _v -> NumUtils.mean(_v)));
                neg_means.add(ObjectGetter.map(negs, _v -> NumUtils.mean(_v)));

                // Replicate count of this condition, taken from the first gene.
                int nrep = all.get(0).size();
                for(int j = 0 ; j < nrep ; j++) {
                    String nn = String.format("%s.%d", i == 0 ? "c1" : "c2", j);
                    final int idx = j;
                    libsizes.add(Pair.create(nn, NumUtils.sum(all, _v -> _v.get(idx))));

                    // Each replicate pair within the condition is drawn twice, once for other
                    // genes and once for true genes; 1 is added before plotting on log axes so
                    // zero counts stay visible.
                    for(int k = j + 1 ; k < nrep ; k++) {
                        final int IDX1 = j;
                        final int IDX2 = k;
                        Vector<Double> v1 = ObjectGetter.map(negs, _v -> _v.get(IDX1));
                        Vector<Double> v2 = ObjectGetter.map(negs, _v -> _v.get(IDX2));
                        Vector<Double> tv1 = ObjectGetter.map(tr, _v -> _v.get(IDX1));
                        Vector<Double> tv2 = ObjectGetter.map(tr, _v -> _v.get(IDX2));
                        double c1 = NumUtils.corr(v1,v2);
                        double c2 = NumUtils.corr(tv1,tv2);
                        System.out.printf("%s:%s cond: %d %d vs %d %2.2f , %2.2f\n", on,n, i,j,k,c1,c2);

                        Vector<Integer> r1 = IteratorUtils.rangev(v1.size());
                        Vector<Integer> r2 = IteratorUtils.rangev(tv1.size());

                        pc.scatter(String.format("neg corr: %2.2f", c1), r1, _i -> 1.0+v1.get(_i), _i -> 1.0+v2.get(_i));
                        pc.abline("", null, null, 0.0, 1.0);
                        pc.setTitle("%s:%s cond: %s %d vs %d\n", on, n, (i == 0 ? "cond1" : "cond2"), j, k);
                        pc.setLog(true,true);
                        pc.setLabels("cond1","cond2","bottomright");
                        BufferedImage bim1 = pc.getImage();

                        pc.scatter(String.format("trues corr: %2.2f", c2), r2, _i -> 1.0+tv1.get(_i), _i -> 1.0+tv2.get(_i));
                        pc.abline("", null, null, 0.0, 1.0);
                        pc.setTitle("%s:%s cond: %s %d vs %d\n", on, n, (i == 0 ? "cond1" : "cond2"), j, k);
                        pc.setLog(true,true);
                        pc.setLabels("cond1","cond2","topleft");
                        BufferedImage bim2 = pc.getImage();

                        // Files are named by condition number and the two replicate positions.
                        ImageUtils.saveImage(ImageUtils.concat(bim1, bim2), new File(od, String.format("cond%d_%d_%d.png", i+1,j,k)));
                    }
                }
            }

            // Library sizes are labelled in millions of reads.
            pc.simple_barplot("", libsizes, _p -> String.format("%s: %2.2f Mio", _p.getFirst(), _p.getSecond()/1000000.0), _p -> _p.getSecond());
            pc.setTitle("libsizes");
            pc.writeImage(new File(od,"libsizes.png"));
            pc.setLabels("","reads", null);

            // Condition means of true genes plotted against each other, +1 for the log axes, next
            // to the same plot for the other genes.
            pc.scatter("trues", IteratorUtils.rangev(tr_means.get(0).size()), _i -> 1.0+tr_means.get(0).get(_i), _i -> 1.0+tr_means.get(1).get(_i));
            pc.setTitle("%s:%s", on, n);
            pc.abline("", null, null, 0.0, 1.0);
            pc.setLog(true,true);
            pc.setLabels("cond1","cond2","topleft");
            BufferedImage bim1 = pc.getImage();

            pc.scatter("negs", IteratorUtils.rangev(neg_means.get(0).size()), _i -> 1.0+neg_means.get(0).get(_i), _i -> 1.0+neg_means.get(1).get(_i));
            pc.setTitle("%s:%s", on, n);
            pc.abline("", null, null, 0.0, 1.0);
            pc.setLog(true,true);
            pc.setLabels("cond1","cond2","topleft");
            BufferedImage bim2 = pc.getImage();

            ImageUtils.saveImage(ImageUtils.concat(bim1, bim2),new File(od,"mean_scatter.png"));
            pc.destroy();
        }


        /**
         * Fills the decoy list for one pack of genes. Every gene adds one value per shuffled
         * pairing in shufflepairs and one for a targeted swap of replicates between conditions;
         * each value is min(mean(1 - l), mean(1 - h)) over the pairs, the statistic
         * calcReproducibilityFDR uses as own_p for real pairs. Results are gathered locally and
         * added to shuffled_ps under its lock once per pack.
         */
        private void reproFdrWorker(HashMap g2meanval, double Q25, Vector shufflepairs, Vector BGV,  Function fn, double init_fc_shift, double CRED_TRESHOLD, double MAXG, UPair BG, int reps1, int TOREPLACE2, int C2IDX_OFFSET, int reps2, int TOREPLACE, Vector shuffled_ps, Vector pgenes ) {
            Vector<Double> sps = new Vector<>();
            for(Tuple3<String, Vector<Double>,Vector<Double>> t : (Vector<Tuple3<String, Vector<Double>,Vector<Double>>>) pgenes) {
                ObjectGetter.apply(shufflepairs, spv -> {
                    // calc all beta probs for all shuffled pairings
                    Vector<Pair<UPair<Integer>,BetaPair>> bps1 = (Vector) calcBetaPairs(t,(Vector<UPair<Integer>>) spv,BGV,fn,init_fc_shift,CRED_TRESHOLD).getSecond();

                    // mean complementary probabilities over all pairings
                    double ml1 = NumUtils.mean(bps1, _p -> 1.0 - _p.getSecond().l);
                    double mh1 = NumUtils.mean(bps1, _p -> 1.0 - _p.getSecond().h);
                    sps.add(Math.min(ml1,mh1));
                });

                // little bit of normalization for 1/2 split                 
                Vector<Double> n1 = ObjectGetter.mapIndex(t.get1().size(), _i -> MAXG*t.get1().get(_i)/(Double)((Vector)BG.getFirst()).get(_i));
                // Like n1, each count is scaled by MAXG over its replicate's factor, putting all
                // replicates on the largest library's scale: MAXG 2 and factor 1 turn a count of 5
                // into 10.
                Vector<Double> n2 = ObjectGetter.mapIndex(t.get2().size(), _i -> MAXG*t.get2().get(_i)/(Double)((Vector)BG.getSecond()).get(_i));

                double m1 = NumUtils.mean(n1);
                double m2 = NumUtils.mean(n2);
                // Replicate positions are paired with their scaled values before sorting, so the
                // original index survives the sort.
                Vector<Pair<Double,Integer>> v2idx1 = NumUtils.sort(ObjectGetter.mapIndex(n1.size(),_i -> Pair.create(n1.get(_i), _i)), _p -> _p.getFirst(),false);
                Vector<Pair<Double,Integer>> v2idx2 = NumUtils.sort(ObjectGetter.mapIndex(n2.size(),_i -> Pair.create(n2.get(_i), _i)), _p -> _p.getFirst(),false);

                // swap replicates between the two conditions
                Vector<Integer> shuffled1 = new Vector<Integer>();
                Vector<Integer> shuffled2 = new Vector<Integer>();

                // Replicates are ordered by normalized level, lowest first. The condition with the
                // lower mean gives up its top TOREPLACE2 replicates. C2IDX_OFFSET moves condition-2
                // indices into the joint index space of BGV.
                if(m1 < m2) {
                    // Example with four replicates per condition and TOREPLACE2 = 1: the first
                    // group keeps condition 1's three lowest replicates and takes condition 2's
                    // lowest; the second keeps condition 2's three highest and takes condition 1's
                    // highest, so both groups keep their sizes.
                    shuffled1.addAll(VectorUtils.slice(ObjectGetter.map(v2idx1,_p -> _p.getSecond()), 0, reps1-TOREPLACE2));
                    shuffled2.addAll(VectorUtils.slice(ObjectGetter.map(v2idx2,_p -> C2IDX_OFFSET+_p.getSecond()), TOREPLACE2,reps2));
                    shuffled1.addAll(VectorUtils.slice(ObjectGetter.map(v2idx2,_p -> C2IDX_OFFSET+_p.getSecond()), 0, TOREPLACE2));
                    shuffled2.addAll(VectorUtils.slice(ObjectGetter.map(v2idx1,_p -> _p.getSecond()),reps1-TOREPLACE2,reps1));
                } else {
                    // Mirror case: condition 1 has the higher mean, so it gives up its lowest
                    // TOREPLACE2 replicates and takes condition 2's highest ones.
                    shuffled1.addAll(VectorUtils.slice(ObjectGetter.map(v2idx1,_p -> _p.getSecond()),TOREPLACE2,reps1));
                    shuffled2.addAll(VectorUtils.slice(ObjectGetter.map(v2idx2,_p -> C2IDX_OFFSET+_p.getSecond()), 0, reps2-TOREPLACE2));
                    shuffled1.addAll(VectorUtils.slice(ObjectGetter.map(v2idx2,_p -> C2IDX_OFFSET+_p.getSecond()),reps2-TOREPLACE2,reps2));
                    shuffled2.addAll(VectorUtils.slice(ObjectGetter.map(v2idx1,_p -> _p.getSecond()), 0, TOREPLACE2));
                }

                Vector<Pair<UPair<Integer>,BetaPair>> bps = (Vector) calcBetaPairs(t,ObjectGetter.getPairs(shuffled1,shuffled2),BGV,fn,init_fc_shift,CRED_TRESHOLD).getSecond();
                double ml = NumUtils.mean(bps,_p -> 1.0 - _p.getSecond().l);
                double mh = NumUtils.mean(bps,_p -> 1.0 - _p.getSecond().h);

                sps.add(Math.min(ml,mh));
            }
            // Synchronizing on the shared vector lets parallel packs append without interleaving;
            // the printout compares values gathered so far with the number of genes.
            synchronized (shuffled_ps) {
                shuffled_ps.addAll(sps);
                System.out.printf("got %d/%d bg calculations\n",shuffled_ps.size(), genes.size());
            }
        }



        /**
         * Result of calcReproducibilityFDR: the downsampling used, performance of the own
         * statistic and of the t-test, and the per-gene rows.
         */
        public static class PerfInfos {
            public ReprConstraint rc;
            public Downsampling downsampling;
            public PerformanceResult lfc;
            public PerformanceResult t;
            public Vector<NormedDiffG> result;
        }



        /**
         * Targets for getLogNormFactor: CRED is the Beta tail mass, incons_entity_perc the
         * position in the sorted per-gene errors that is checked, maxp the bound that error must
         * stay under, and sigpercent the quantile of mean signal below which pairs are ignored.
         */
        public static class ReprConstraint {
            public double CRED = 0.5;
            public double incons_entity_perc = 0.1;
            public double maxp = 0.1;
            public double sigpercent = 0.0;
            public Vector<Tuple3<Double,Double,Double>> sig2fc2pval = null;

            public String toString() {
                return String.format("CRED: %.3f max incons gen: %2.3f incons def p-val < %.4f", CRED, incons_entity_perc, maxp);
            }
        }


        /**
         * Maps a raw count to a smaller Beta shape so that within-condition pairs do not look
         * changed. Either a single function norm is applied or, when logint2beta is set, a root
         * order looked up per signal level.
         */
        public static class Downsampling {
            public Double SIGNAL_LEVEL_LOGBASE = null;
            public DiffExpEval.InData.ReprConstraint constraint;
            public double factor;
            public ObjectGetter.MapGetter<Double,Double> norm;
            public UPair<Vector<Double>> BG;
            public Vector<Double> BGV;
            public Vector<Tuple3<Double,Double,Double>> sig2fc2pval;

            public Downsampling() {}

            /**
             * Uses DESeq factors computed from genes as the backgrounds.
             */
            public Downsampling(Vector<Tuple3<String,Vector<Double>,Vector<Double>>> genes, ObjectGetter.MapGetter<Double, Double> norm) {
                this(InData.getDeSeqFactors(genes), norm);
            }

            /**
             * BGV joins both condition vectors in joint replicate order.
             */
            public Downsampling(UPair<Vector<Double>> BG, ObjectGetter.MapGetter<Double, Double> norm) {
                this.BG = BG;
                this.norm = norm;
                this.BGV = VectorUtils.join(BG.getFirst(), BG.getSecond());
            }

            /**
             * Root order per integer level of the log of the signal in base SIGNAL_LEVEL_LOGBASE;
             * filled by getLogNormFactor.
             */
            HashMap<Integer, Double> logint2beta = null;

            /**
             * Replaces norm by NumUtils.rootN with the given level.
             */
            public void setRootNorm(double level) {
                norm = _x -> NumUtils.rootN(_x,level);
            }

            /**
             * With a level table, the level is the truncated log of v in base SIGNAL_LEVEL_LOGBASE
             * and v goes through NumUtils.rootN with that level's order; a level missing from the
             * table fails when its null entry is unboxed. Otherwise norm alone decides the value.
             */
            public double downSample(double v) {
                if(logint2beta != null) {
                    int lsig = (int)NumUtils.logN(v, SIGNAL_LEVEL_LOGBASE);
                    return NumUtils.rootN(v,logint2beta.get(lsig)); // ROOT-N
                }
                return norm.get(v);
            }

            public String toString() { return String.format("factor: %2.4f", factor); }
        }



        /**
         * Background p-values from within-condition comparisons, kept sorted, with summary
         * statistics in linear and log10 space and an optional Monte Carlo distribution of summed
         * -log10 values.
         */
        static class BgDistrib {
            Vector<Double> pvals;
            NormalDistribution nd;
            double factor = 0;
            NumUtils.BasicNumberInfo<Double> bni, logbni;
            /**
             * Floor of 1e-17 applied before every log10, so zero p-values do not give infinite
             * logs.
             */
            double MINP = Math.pow(10,-17);
            Vector<Double> psums = null;

            /**
             * Sorts the values through NumUtils.sort, fits a normal distribution to their mean and
             * SD for getRank, and keeps log10 statistics for getZscore; factor stays 1.
             */
            public BgDistrib(Vector<Double> pvals) {
                this.pvals = NumUtils.sort(pvals, _p -> _p,false);
                double m95 = this.pvals.get((int)(0.95*this.pvals.size()));
                bni = NumUtils.getNumInfo(pvals);
                logbni = NumUtils.getNumInfo(pvals, _p -> NumUtils.logN(Math.max(MINP,_p),10.0));
                factor = 1.0;
                nd = new NormalDistribution(bni.mean, bni.SD);
            }

            double getZscore(double pval) {
                return logbni.getZScore(NumUtils.logN(Math.max(MINP,pval),10.0));
            }

            /**
             * Draws distrib_depth sums, each of num_samples -log10 values picked uniformly at
             * random with replacement, and sorts them. Runs once per instance: later calls return
             * at once even with a different num_samples.
             */
            synchronized void calcPsums(int num_samples, int distrib_depth) {
                if(psums != null) return;

                Logger log = LogConfig.getLogger();
                log.info("will create a pval distrib from %d entries for sum of %d samples with depth %d", pvals.size(), num_samples, distrib_depth);
                Vector<Double> logp = ObjectGetter.map(pvals, _p -> -NumUtils.logN(Math.max(MINP,_p),10.0));
                Vector<Integer> vr = IteratorUtils.rangev(num_samples);
                psums = new Vector<Double>();
                for(int i = 0 ; i < distrib_depth ; i++) {
                    psums.add(NumUtils.sum(vr, _j -> logp.get((int) (Math.random() * logp.size())), 0.0));
                    if((i+1) % 10000 == 0) log.info("finished %d/%d", psums.size(), distrib_depth);
                }
                Collections.sort(psums);
                log.info("READY");
            }

            /**
             * Compares the summed -log10 of values with the sampled sums and returns (N - position
             * + 1)/(N + 1), the position coming from VectorUtils.binarySearch clamped at 0. With N
             * = 1,000,000 a position of N gives about 1e-6 and a position of 0 gives 1. The first
             * call builds psums for values.size(), and later calls reuse that distribution.
             */
            double getPval(Vector<Double> values, boolean verbose) {
                if(psums == null) calcPsums(values.size(), 1000000);

                double ps = NumUtils.sum(values, _p -> -NumUtils.logN(Math.max(MINP,_p),10.0), 0.0);
                int rank = Math.max(0,VectorUtils.binarySearch(psums, ps).getSecond());
                if(verbose) System.out.printf("BGD.getPval :: got %s dist: %s\nps: %2.3f distrib: %s\nRANK: %d/%d\n", 
                        ObjectGetter.map(ObjectGetter.toSortedVector(values, true),_p -> String.format("%2.3f",_p)),
                        bni.getInfoWithQ(),ps,NumUtils.getNumInfo(psums).getInfoWithQ(), rank, psums.size());
                return (psums.size()-rank+1.0)/(1.0+psums.size());
            }

            /**
             * Normal CDF of the value times maxrank, truncated: maxrank 10000 and a CDF of 0.25
             * give 2500.
             */
            int getRank(double pval, int maxrank) { return (int)(nd.cumulativeProbability(pval)*maxrank*factor); }
        }


        /**
         * Own replicate test with a decoy-based p-value. Within-condition pairs of every gene,
         * after downsampling, give a pool of background BetaPairs; between-condition pairs give
         * each gene's own_p = min(mean(1 - l), mean(1 - h)). reproFdrWorker builds decoy values
         * from shuffled and swapped replicates, and each gene's pval is its position among them.
         * After Benjamini-Hochberg each gene becomes a NormedDiffG with scaled values, a t-test
         * and its separation, and two PerformanceResults compare own_p with the t-test.
         */
        public PerfInfos calcReproducibilityFDR(HashSet<String> trues, Downsampling ds, String prefix) {	
            PerfInfos result = new PerfInfos();
            result.downsampling=ds;


            double init_fc_shift=0;
            // All count downsampling goes through ds, so the background pool, the real pairs and
            // the decoys share one function.
            Function<Double, Double> fn = _x->ds.downSample(_x);
            UPair<Vector<Double>> BG = ds.BG;

            Vector<Double> BGV = VectorUtils.join(BG.getFirst(), BG.getSecond());
            int reps1 = this.genes.get(0).get1().size();
            int reps2 = this.genes.get(0).get2().size();

            // Second element holds within-condition pairs, the ones whose counts should not
            // differ.
            Vector<UPair<Integer>> bgpairs = getRealAndBgPairs(reps1, reps2).getSecond();
            Vector<String> processed = new Vector<>();
            Vector<BetaPair> betaPairs = new Vector<>();


            // Genes are processed in packs from VectorUtils.pack; each pack fills a local list and
            // takes the lock only once.
            ThreadUtils.runLambdas(VectorUtils.pack(this.genes,100), pgenes->{
                Vector<BetaPair> bps = new Vector<>();

                ObjectGetter.apply(pgenes, _t->{

                    Vector<Double> merged = VectorUtils.join(_t.get1(), _t.get2());
                    for (UPair<Integer> b : bgpairs) {
                        double c1 = merged.get(b.getFirst()); 
                        double c2 = merged.get(b.getSecond()); 

                        // The first shape is the downsampled pair mean and the second the
                        // pseudocount ratio times it: counts 9 and 19 give mean 14 and ratio 2,
                        // and DS(14) = 4 gives shapes 4 and 8.
                        double mean = 0.5*(c1+c2);
                        double prop = (c2+1)/(c1+1);

                        double lc1 = fn.apply(mean);
                        double lc2 = prop * lc1;


                        double b1 = BGV.get(b.getFirst());
                        double b2 = BGV.get(b.getSecond());
                        // Expected ratio of the two libraries, the second over the first.
                        double exp_fc = b2/b1;
                        // Fold-change shift 0 and credibility 0.5, so the middle half of the
                        // background forms the interval.
                        BetaPair bp = new BetaPair(lc1,lc2,  exp_fc, init_fc_shift,0.5);
                        bps.add(bp);
                    }

                });
                synchronized (betaPairs) {
                    betaPairs.addAll(bps);
                    processed.addAll(ObjectGetter.map(pgenes, _g->_g.get0()));
                    System.out.printf("next batch of %d genes ready (%d/%d), got %d bpairs so far\n", pgenes.size(), processed.size(), this.genes.size(), betaPairs.size());
                }

            }, 20, 100,true,-1,null);

            System.out.printf("init lead to %d bgpairs\n", betaPairs.size());

            double curr_FDR = 1.0;
            Logger log = LogConfig.getLogger();
            double LB= ds.factor;
            // First element holds between-condition pairs, every pair across the two conditions.
            Vector<UPair<Integer>> cpairs = getRealAndBgPairs(reps1, reps2).getFirst();


            Vector<Pair<DiffG, Vector<Pair<UPair<Integer>, BetaPair>>>> diff = new Vector<>();
            double CRED_TRESHOLD=0.5;
            // One calcBetaPairs call per gene on the between-condition pairs, with the same DS,
            // backgrounds and threshold as the pool.
            ThreadUtils.runLambdas(VectorUtils.pack(genes,500), pgenes->{
                Vector<Pair<DiffG, Vector<Pair<UPair<Integer>, BetaPair>>>> _res=ObjectGetter.map(pgenes, 
                        _t->calcBetaPairs(_t,cpairs, BGV, fn, init_fc_shift, CRED_TRESHOLD)
                        );

                synchronized(diff) {
                    diff.addAll(_res);
                    log.info("finished next pack of size: %d %d/%d ready", pgenes.size(), diff.size(), genes.size());
                }

            },20,100,true,-1,null);


            //sample from all bg dist
            int npairs = reps1 * reps2;
            // Each of the 100,000 samples averages getBestP over reps1 * reps2 randomly picked
            // background pairs; the sorted list is only summarized in the printout.
            int NUM_BP = 100000;
            Vector<Double> bgp = new Vector<>(); 
            for (int i=0;i<NUM_BP;++i) {
                Vector<Double> r = ObjectGetter.mapIndex(npairs, _i->betaPairs.get((int)(Math.random()* betaPairs.size())).getBestP());
                bgp.add(NumUtils.mean(r));
                if (i!=0 && i% 100000 == 0)
                    System.out.printf("got %d sampled bg pvals\n", bgp.size());
            }

            Collections.sort(bgp);

            System.out.printf("BG : %s\n", NumUtils.getNumInfo(bgp).getInfoWithQ());



            // Largest background factor; replicate counts are scaled to it before the swap and the
            // t-test.
            double MAXG = NumUtils.max(BGV);
            int C2IDX_OFFSET = reps1;
            ///create approx shuffled pvals by aggressive shuffling indices but shuffle them around for all genes

            //figure out a nice set of shuffle pairs
            int TOREPLACE = (int) (0.5*Math.min(reps1, reps2));
            Vector<Integer> label1 = ObjectGetter.mapIndex(reps1, _i->_i);
            Vector<Integer> label2 = ObjectGetter.mapIndex(reps2, _i->C2IDX_OFFSET+_i);

            int balance = Math.max(1, TOREPLACE-1);
            Vector<UPair<Vector<Integer>>> perms = ObjectGetter.toVector(new IteratorUtils.BalancedPermutationIterator(label1, label2, balance));
            Vector<Vector<UPair<Integer>>> shufflepairs = new Vector<>();

            HashSet<UPair<Tuple>> permset = new HashSet<>();
            //sample 15 should be enough
            for (UPair<Vector<Integer>> sp : ObjectGetter.shuffleN(perms, 15)) {
                // The key ignores group order; permset only reports in the printout whether a
                // drawn split was seen before, and every drawn split is kept.
                UPair<Tuple> k = UPair.createUSorted(Tuple.tupleFromCollection(ObjectGetter.toSortedVector(sp.getFirst(),true)), Tuple.tupleFromCollection(ObjectGetter.toSortedVector(sp.getSecond(),true)));


                System.out.printf("selected shuffle: %s vs %s key: %s got: %s\n", sp.getFirst(), sp.getSecond(), k, permset.contains(k));
                permset.add(k);
                shufflepairs.add(ObjectGetter.getPairs(sp.getFirst(), sp.getSecond()));
            }




            //shuffle pairs: shuffle only 1/4 of the reps
            int TOREPLACE2 = Math.max(1,(int) (0.25*Math.min(reps1, reps2)));

            // Sum of the two condition means per gene; its quantile at index 1 is passed to the
            // worker as Q25.
            HashMap<String, Double> g2meanval = ObjectGetter.buildMap(this.genes, _t->_t.get0(), _t->  NumUtils.mean(_t.get1())+NumUtils.mean(_t.get2()));
            NumUtils.BasicNumberInfo<Double> meansumdistrib = NumUtils.getNumInfo(g2meanval.values());
            double Q25 = meansumdistrib.quantiles.get(1);

            // Decoy values from reproFdrWorker: per gene one per shuffled split plus one swap of
            // TOREPLACE2 replicates, a quarter of the smaller replicate count but at least 1 (3
            // and 5 replicates give 1, 8 and 8 give 2).
            Vector<Double> shuffled_ps = new Vector<>();

            //collect shuffled p-values for each pack of genes
            ThreadUtils.runLambdas(VectorUtils.pack(genes,500), pgenes->reproFdrWorker(g2meanval, Q25, shufflepairs, BGV, fn, init_fc_shift,
                    CRED_TRESHOLD, MAXG, BG, reps1, TOREPLACE2, C2IDX_OFFSET, reps2, TOREPLACE, shuffled_ps, pgenes),
                    20,100,true,-1,null);

            // Sorted so the binary search below can place each gene's own_p.
            Collections.sort(shuffled_ps);


            // Floor of 1e-300 before taking -log10 of own_p.
            double MINP=Math.pow(10, -300);
            Vector<Double> FDRPs =ObjectGetter.toVector(new Double[]{0.05,0.25,0.5,0.75,0.95});




            System.out.printf("SHUFFLED PS: %s\n", NumUtils.getNumInfo(shuffled_ps).getInfoWithQ());

            final Vector<Double> BGP=shuffled_ps;

            // For each gene: own_p from the means of 1 - l and 1 - h over its pairs, fc as the
            // mean pair fc, and pval as (1 + position)/(1 + N) among the N sorted decoy values;
            // position 10 among 10,000 decoys gives 11/10,001, about 0.0011.
            ThreadUtils.runLambdas(VectorUtils.pack(diff,500), _diff->{

                for (Pair<DiffG, Vector<Pair<UPair<Integer>, BetaPair>>> p : _diff) {
                    Vector<Double> lpvals = ObjectGetter.map(p.getSecond(), _p->1 - _p.getSecond().l);
                    Vector<Double> hpvals = ObjectGetter.map(p.getSecond(), _p->1 - _p.getSecond().h);
                    double ml = NumUtils.mean(lpvals);
                    double mh = NumUtils.mean(hpvals);

                    p.getFirst().own_p = Math.min(ml, mh);
                    p.getFirst().fc = NumUtils.mean(p.getSecond(), _p->_p.getSecond().fc);
                    p.getFirst().beta_params = p.getSecond(); 
                    int rank = VectorUtils.binarySearch(BGP, p.getFirst().own_p).getSecond();
                    p.getFirst().pval = (1.0+rank)/(1+BGP.size());
                }

            }, 20, 100, true, -1,null);


            Vector<DiffG> pred = ObjectGetter.map(diff, _p->_p.getFirst());
            // fdr comes from Benjamini-Hochberg over the decoy-based pvals of all genes.
            BenjaminiHochberg.adjust_pvalues(pred, _d->_d.pval, (_p)->_p.getFirst().fdr=_p.getSecond());

            RocInfo roc  = new RocInfo();


            System.out.printf("BG: %s\n", BG);



            Vector<NormedDiffG> rv = new Vector<>();

            int ntp=0;
            int npred=0;

            // real_fdr is the running percentage of genes outside trues among those seen so far in
            // pred's list order: after 20 genes with 18 true it is 10.
            for (DiffG dg : pred) {
                ntp+= trues.contains(dg.gene) ? 1 : 0;
                npred++;
                NormedDiffG ndg = new NormedDiffG(dg);
                ndg.real_fdr=100.0*(npred-ntp)/npred;
                // own_p becomes -log10 here, so larger now means stronger change; the lfc
                // PerformanceResult passes true for it while the t-test one passes false.
                ndg.own_p= -NumUtils.logN(Math.max(MINP,dg.own_p), 10);
                rv.add(ndg);

                Tuple3<String, Vector<Double>, Vector<Double>> t = getGene(dg.gene);
                // Counts are scaled by MAXG over each replicate's factor, as in reproFdrWorker.
                Vector<Double> n1 = ObjectGetter.mapIndex(t.get1().size(), _i->MAXG*t.get1().get(_i)/BG.getFirst().get(_i));
                Vector<Double> n2 = ObjectGetter.mapIndex(t.get2().size(), _i->MAXG*t.get2().get(_i)/BG.getSecond().get(_i));
                double m1 =NumUtils.mean(n1);
                double m2 = NumUtils.mean(n2);
                Vector<Double> l = m1<m2 ? n1 : n2;
                Vector<Double> h = m1<m2 ? n2 : n1;
                // Smallest value of the higher group minus largest of the lower group; positive
                // only when the groups do not overlap, e.g. {1, 2} against {5, 6} gives 3.
                ndg.separation = NumUtils.min(h) - NumUtils.max(l);
                ndg.DS = fn;
                ndg.tstat = NumUtils.getTTestStat(n1, n2);
                ndg.tpval=NumUtils.getTTestPvalue(n1, n2);
                ndg.normed_values=UPair.createU(n1, n2);
                ndg.siglevel = (double)NumUtils.mean(VectorUtils.join(t.get1(),t.get2()));

            }

            // t-test p-values get their own Benjamini-Hochberg FDR in tfdr.
            BenjaminiHochberg.adjust_pvalues(rv, _d->_d.tpval, (_p)->_p.getFirst().tfdr=_p.getSecond());

            // Genes count as called at fdr <= 0.05 for the own statistic and at tfdr <= 0.05 for
            // the t-test; each result writes its rank back into rank or t_rank.
            result.lfc  = new PerformanceResult(prefix+" LFC", rv, _n->_n.own_p, _n->trues.contains(_n.gene), true, _n->_n.fdr<=0.05, (_n,_r)->_n.rank=_r);
            result.t =     new PerformanceResult(prefix+" T", rv, _n->_n.tpval, _n->trues.contains(_n.gene), false, _n->_n.tfdr<=0.05, (_n,_r)->_n.t_rank=_r);

            System.out.printf("OWN PERF: %s\n", result.lfc);
            System.out.printf("T PERF: %s\n", result.t);


            result.result=rv;
            return result;


        }






        /**
         * Tests the between-condition pairs of every gene with calcOne against per-pair factors
         * from the TestSetup, while calc collects background SingleDiffs per replicate and
         * overall. The background is grouped by level into BgDistribs. Each gene then gets pval
         * either from rank sums against random rank sums (BGPERSAMPLE) or from getMatchedPval.
         * Benjamini-Hochberg sets fdr from pval and own_fdr from own_p. INTERNAL_SD must be set
         * before the first getTestSetup call, since the setup caches its factors.
         */
        public Vector<DiffG> calcRankTest(double FC_SHIFT,  HashSet<String> trues) {
            // Builds the setup on first use; unless external totals are set, that also computes
            // the DESeq factors getFactor hands to calcOne.
            TestSetup setup = getTestSetup();

            //collect the bg diffg to comnpute a bg distribution
            bgdiffs.clear();
            // Per-replicate background lists merged from all packs.
            HashMap<Integer, Vector<SingleDiff>> rep2bg = new HashMap<>();

            Logger log = LogConfig.getLogger();
            log.info("realpairs: %s\nbgpairs: %s\n", setup.getBetweenConitionPairs(), setup.getWithinConditionPairs());

            long t1 = System.currentTimeMillis();

            final double LFACTOR = 1-this.INTERNAL_SD;
            final double HFACTOR = 1+this.INTERNAL_SD;

            Vector<Pair<DiffG, Vector<Pair<UPair<Integer>, SingleDiff>>>> res = new Vector<>();

            //single prep tmps lists
            ThreadUtils.runLambdas(VectorUtils.pack(this.genes,500), pgenes->{

                // Each pack keeps its own background lists and merges them into the shared ones
                // under the lock on res.
                HashMap<Integer, Vector<SingleDiff>> _rep2bg = new HashMap<>();
                Vector<SingleDiff> _bgdiffs = new Vector<>();
                Vector<Pair<DiffG, Vector<Pair<UPair<Integer>, SingleDiff>>>> _res = new Vector<>();

                ObjectGetter.apply(pgenes, _t->{

                    DiffG d = new DiffG(_t.get0());
                    Vector<Pair<UPair<Integer>, SingleDiff>> rres = calc(setup,_t, trues,FC_SHIFT, _rep2bg, _bgdiffs,false)  ;
                    _res.add(Pair.create(d, rres));

                });

                synchronized (res) {
                    res.addAll(_res);
                    bgdiffs.addAll(_bgdiffs);
                    // Merges this pack's per-replicate background lists into rep2bg, appending to
                    // existing entries.
                    ObjectGetter.apply(_rep2bg.entrySet(), _e->MapBuilder.updateVAll(rep2bg, _e.getKey(), _e.getValue()));
                }

            },20,100,true,-1,null);

            long t2 = System.currentTimeMillis();
            log.info("calc raw pvals took %2.2f sec", (t2-t1)/1000.0);


            CHI2 = new NormalDistribution(0, setup.reps1+setup.reps2);
            NBIPARTITE = new NormalDistribution(0, Math.min(setup.reps1, setup.reps2));

            // Groups the background by getLevel; level2bgdiffs keeps entries from earlier calls.
            ObjectGetter.apply(bgdiffs, _sd->{
                MapBuilder.updateV(level2bgdiffs ,this.getLevel(_sd) ,_sd);
            });
            log.info("bg levels: %s\n", ObjectGetter.map(ObjectGetter.toSortedVector(level2bgdiffs.keySet(),true), _i->String.format("level: %d size: %d", _i,level2bgdiffs.get(_i).size())));

            Vector<Double> allpvs = new Vector<>();
            // Each level's BgDistrib pools the l and the h values of its background pairs, so it
            // holds two values per pair.
            ObjectGetter.apply(level2bgdiffs.entrySet(), _e->{
                Vector<Double> pvals = ObjectGetter.map(_e.getValue(), _p->_p.l);
                pvals.addAll(ObjectGetter.map(_e.getValue(), _p->_p.h));
                BgDistrib bgd = new BgDistrib(pvals);
                level2bgdist.put(_e.getKey(), bgd);
                allpvs.addAll(bgd.pvals);
            });
            merged_bg = new BgDistrib(allpvs);


            HashMap<UPair<Integer>, Vector<Double>> rp2bg = new HashMap<>();
            // Background of both replicates of each within-condition pair, merged through a set so
            // a SingleDiff filed under both appears once; the sorted scores go into rp2bg.
            for (UPair<Integer> up : setup.getWithinConditionPairs()) {
                HashSet<SingleDiff> sdiffs = ObjectGetter.toSet(rep2bg.get(up.getFirst()));
                sdiffs.addAll(rep2bg.get(up.getSecond()));

                //shuffle, truncated to a multiple of 10000 if larger
                Vector<SingleDiff> ssbg = ObjectGetter.shuffleN(sdiffs, (sdiffs.size() < 10000 ? sdiffs.size() : 
                sdiffs.size() - (sdiffs.size() % 10000)));
                Vector<Double> bgp = ObjectGetter.map(ssbg, _s->_s.getScore());
                Collections.sort(bgp);
                rp2bg.put(up,bgp);
            }



            // One rank per between-condition pair, reps1 * reps2 in all.
            int tosample = setup.reps1 * setup.reps2;
            int TOSAMPLE =   1000000;

            // Same cut as for rp2bg, applied to the pooled background: 23,456 entries keep 20,000,
            // while 9,000 keep all.
            Vector<SingleDiff> sbg = ObjectGetter.shuffleN(bgdiffs, (bgdiffs.size() < 10000 ? bgdiffs.size() : 
            bgdiffs.size() - (bgdiffs.size() % 10000)));
            // Sorted by score; sorted_pvals below keeps those scores in that order.
            NumUtils.sort(sbg, _b->_b.getScore(),false);
            int rankstart = (int) (sbg.size() * 0.7);

            long TS = System.currentTimeMillis();
            log.info("got %d bg diffs will sample %d with %d pairs\n", sbg.size(), TOSAMPLE, tosample);
            // Random rank sums cached per (MAXRANK, tosample) and shared across instances.
            bgranksum  = getBGRankSum(MAXRANK, tosample, TOSAMPLE);
            sorted_pvals = ObjectGetter.map(sbg, _b->_b.getScore());
            // BGPERSAMPLE is the static switch set in main.
            if (BGPERSAMPLE) {

                //produce approximate per gene prb dist
                int MAXRPRANK = ObjectGetter.first(rp2bg.values()).size();
                // Maximum rank is the background size of the first entry of rp2bg.
                Vector<Integer> RPRANKSUMSAMPLE = getBGRankSum(MAXRPRANK, tosample, TOSAMPLE);

                log.info("calc per sample pair p-values");
                for (int i=0;i<res.size();++i) {
                    boolean real = trues.contains(res.get(i).getFirst().gene);
                    // Medians of l and h over the gene's pairs; own_p takes the one on the side
                    // with the smaller rank sum.
                    double lmean = NumUtils.median(res.get(i).getSecond(), _s->_s.getSecond().l);
                    double hmean = NumUtils.median(res.get(i).getSecond(), _s->_s.getSecond().h);

                    DiffG dg = res.get(i).getFirst();
                    int lranksum=0;
                    int hranksum=0;
                    // Each pair's l and h are placed by binary search in the sorted background
                    // scores stored in rp2bg under that pair, and the positions are summed per
                    // side.
                    for (Pair<UPair<Integer>,SingleDiff> p : res.get(i).getSecond())  {
                        lranksum+=Math.max(0,VectorUtils.binarySearch(rp2bg.get(p.getFirst()),  p.getSecond().l).getSecond());
                        hranksum+=Math.max(0,VectorUtils.binarySearch(rp2bg.get(p.getFirst()),  p.getSecond().h).getSecond());
                    }


                    // The smaller of the two rank sums is placed among the random sums, and p is
                    // (1 + position)/(1 + N).
                    int rankpos = Math.max(0,VectorUtils.binarySearch(RPRANKSUMSAMPLE, Math.min(lranksum,hranksum)).getSecond());
                    double rank_p = (1.0+rankpos)/(1+RPRANKSUMSAMPLE.size());

                    res.get(i).getFirst().own_p=hranksum<lranksum ? hmean : lmean;
                    res.get(i).getFirst().pval=rank_p;


                }

            } else {
                log.info("calc p-values");
                t1 = System.currentTimeMillis();

                // getMatchedPval writes pval and own_p into each gene's DiffG.
                ThreadUtils.runLambdas(res, _r->getMatchedPval(_r,false),20,100,true,-1,null);

                t2 = System.currentTimeMillis();
                log.info("calc p-vals took: %2.3f sec", (t2-t1)/1000.0);
            }

            // DiffG does not override equals or hashCode, so lookups in this map need the same
            // DiffG objects.
            this.dg2rankinfo = ObjectGetter.buildMap(res, _p->_p.getFirst(),_p->_p.getSecond());

            Vector<DiffG> rv =   ObjectGetter.map(res,_d->_d.getFirst());
            BenjaminiHochberg.adjust_pvalues(rv, _d->_d.pval,_p->_p.getFirst().fdr=_p.getSecond());
            // own_fdr is computed over own_p, the mean l or h on the stronger side, separately
            // from pval.
            BenjaminiHochberg.adjust_pvalues(rv, _d->_d.own_p,_p->_p.getFirst().own_fdr=_p.getSecond());
            return  rv;
        }


        /**
         * Estimates how strongly to shrink counts so within-condition replicate pairs look
         * unchanged. First, |log2 ratio| against mean signal for every within-condition pair is
         * binned by signal level and a monotone root order per level is stored in ds.logint2beta;
         * with SIGNAL_LEVEL_LOGBASE given, that table-based result is returned. Otherwise the
         * table is dropped and a bisection over one root order C between 1 and 100 searches for
         * where the error quantile crosses target.maxp. images, when not null, receives diagnostic
         * plots.
         */
        public static Downsampling getLogNormFactor( Vector<Tuple3<String, Vector<Double>, Vector<Double>>> genes, Double SIGNAL_LEVEL_LOGBASE, ReprConstraint target, UPair<Vector<Double>> PREDEF_LIBRARY_FACTORS, Vector<BufferedImage> images ){

            final Logger log = LogConfig.getLogger();
            int reps1 = genes.get(0).get1().size();
            int reps2 = genes.get(0).get2().size();
            // Within-condition pairs only; their fold changes measure replicate noise.
            final Vector<UPair<Integer>> bgpairs = getRealAndBgPairs( reps1, reps2 ).getSecond();

            log.info("start get norm factor reps: %d,%d , %d entities treshold: %s bgpairs: %s", reps1, reps2, genes.size(), target, bgpairs);
            // Mean signal per gene is the average of the two condition means.
            Vector<Double> sigs = ObjectGetter.map(genes, _t -> 0.5*(NumUtils.mean(_t.get1()) + NumUtils.mean(_t.get2())));
            Collections.sort(sigs);
            //signal threshold at the sigpercent quantile of the mean signals
            final double TRESHOLD = sigs.get( (int) (target.sigpercent*sigs.size()));
            double MINLB = 1;
            double MAXLB = 100;
            double current = MINLB;
            double LASTSTEP = 100;
            final Downsampling ds = new Downsampling();

            final Vector<UPair<Double>> sig2fc_p = new Vector<UPair<Double>>();

            ThreadUtils.runLambdas(
                     VectorUtils.pack(genes, 100 ),
                     pgenes -> {
                Vector<UPair<Double>> bps = new Vector<UPair<Double>>();
                ObjectGetter.apply( pgenes, _t -> {
                    Vector<Double> merged  = VectorUtils.join(_t.get1() , _t.get2()  );

                    Vector<UPair<Double>> bs2f = new Vector<UPair<Double>>();
                    for( UPair<Integer> b : bgpairs ){
                        double c1 = merged.get(b.getFirst());
                        double c2 = merged.get(b.getSecond());
                        double sig = 0.5*(c1 + c2);
                        // Absolute log2 ratio of the two counts; a zero count makes it infinite.
                        double fc = Math.abs(NumUtils.logN(c2 / c1, 2));
                        bps.add( UPair.createU(sig, fc) );
                    }


                });
                synchronized( sig2fc_p ){
                    sig2fc_p.addAll(bps);
                }
            },
                20, 100, true, -1, null
                );


            // Signal levels use log base 1.5 unless a base is given.
            final double SLOGBASE = SIGNAL_LEVEL_LOGBASE == null ? 1.5 : SIGNAL_LEVEL_LOGBASE;

            HashMap<Integer, Vector<Double>> sig2errors = new HashMap<Integer, Vector<Double>>();
            // Level is the truncated log of the pair's mean signal: with base 1.5 a mean of 10
            // falls in level 5.
            for( UPair<Double> up : sig2fc_p )
                MapBuilder.updateV(sig2errors, (int)NumUtils.logN(up.getFirst(),SLOGBASE), up.getSecond());

            double maxv = NumUtils.max(sig2fc_p, _s -> _s.getSecond() );
            NumUtils.sort(sig2fc_p, _s -> _s.getFirst(), true);
            // Smallest error among the first 10% of pairs after sorting by signal, but at least
            // 0.1; feeds only suresig, which is logged.
            double besterr = Math.max( 0.1 , NumUtils.min(VectorUtils.slice(sig2fc_p, 0, (int)(0.1*sig2fc_p.size())), _s -> _s.getSecond() ) );
            double suresig = BetaUtils.getUnchangedBetaSignalLevel(0.1, besterr);
            log.info("max signal: %g weigt: %g", Math.pow(maxv, SLOGBASE), suresig);

            Vector<Double> quantiles25_each = ObjectGetter.toVector(0.10, 0.25,0.5, 0.25, 0.1);
            Vector<Double> quantiles75_each = ObjectGetter.toVector(0.1, 0.25, 0.5, 0.75,0.9);
            int idx = 0;


            class SigOv{
                Vector<Integer> sigs = new Vector<Integer>();
                Vector<Double> errs = new Vector<Double>();
                void clear(){
                    sigs.clear();
                    errs.clear();
                }
            }
            SigOv s = new SigOv();
            Vector<UPair<Double>> simple_fit=new Vector<UPair<Double>>();
            //pool log signal levels until at least 500 errors are collected, then take the 75% quantile
            for( int lsig : ObjectGetter.toSortedVector(sig2errors.keySet(), false) ){
                s.sigs.add(lsig);
                s.errs.addAll( sig2errors.get(lsig) );
                if( s.errs.size() < 500 ) continue;
                Collections.sort(s.errs);
                System.out.printf("next estimate: keys: %s distrib: <%2.3f, %2.3f> :: %s \n", s.sigs, 
                     s.errs.get((int)(0.1*s.errs.size())), s.errs.get((int)(0.9*s.errs.size())), NumUtils.getNumInfo(s.errs).getInfoWithQ() );
                // The value at the 75% position of the pooled errors is recorded under the pool's
                // smallest level and the pool is emptied; levels left at the end with fewer than
                // 500 errors add no entry, and at least one full pool is needed for the steps
                // below.
                double median = s.errs.get((int)(0.75*s.errs.size()));
                simple_fit.add(UPair.createU( NumUtils.min(ObjectGetter.map(s.sigs, _x -> _x+0.0)) , median ));
                s.clear();
            }
            ObjectGetter.apply( simple_fit, _p -> System.out.printf("\t%s\n", _p) );


            //monotonic
            double last = simple_fit.get(0).getSecond();
            // Makes the fitted errors non-decreasing along simple_fit: each entry below the
            // running maximum is raised to it, so 0.4, 0.3, 0.5 become 0.4, 0.4, 0.5.
            for( int i = 1; i < simple_fit.size(); i++ ){
                if( simple_fit.get(i).getSecond() > last ) last = simple_fit.get(i).getSecond();       
                else simple_fit.get(i).setSecond(last);
            }


            ds.logint2beta=new HashMap<Integer, Double>();
            ds.SIGNAL_LEVEL_LOGBASE = SLOGBASE;
            for( int i = 0; i < simple_fit.size(); i++ ){
                // bval comes from BetaUtils.getUnchangedBetaSignalLevel for target.CRED and the
                // fitted error, and NumUtils.calcRootLevel gives the root order relating the
                // level's signal SLOGBASE^sig to it.
                double bval = BetaUtils.getUnchangedBetaSignalLevel(target.CRED, simple_fit.get(i).getSecond());
                int sig = simple_fit.get(i).getFirst().intValue();
                double rootl = NumUtils.calcRootLevel(Math.pow(SLOGBASE, sig), bval);
                System.out.printf("i: %d sig: %d bval: %g which root: %g\n", i, sig, bval, rootl);
                ds.logint2beta.put(sig, rootl);
            }
            // The root orders are made monotone again along the sorted keys, each value below the
            // running maximum being raised to it.
            Vector<Integer> keys = ObjectGetter.toSortedVector( ds.logint2beta.keySet(), false );
            last = ds.logint2beta.get(keys.get(0));
            for( int i = 1; i < keys.size(); i++ ){
                double r = ds.logint2beta.get(keys.get(i));
                if( r > last ){
                    last = r;
                    continue;
                } else ds.logint2beta.put(keys.get(i), last);
            }



            // Levels k + 1 to k + 100 after the first fitted level k all take that level's root
            // order, so 100 further levels find an entry.
            int k = simple_fit.get(0).getFirst().intValue();
            double bv = ds.logint2beta.get(k);
            int start = (k + 1);
            for( int i = start; i < start +100; i++ ) ds.logint2beta.put(i, bv); 

            int lastkey = keys.get(keys.size() -1 );
            last = ds.logint2beta.get(lastkey);
            // Every level from lastkey - 1 down to 0 takes the root order at lastkey, and gaps
            // between lastkey and start take the value carried up from the last filled level
            // below.
            for( int i = lastkey-1; i >= 0; i-- )  ds.logint2beta.put(i, last);
            for( int i = lastkey+1; i < start; i++ ) {
                Double v = ds.logint2beta.get(i);
                if( v == null ) ds.logint2beta.put(i, last);
                else last = v;
            }

            System.out.printf("MONOTON:\n");
            ObjectGetter.apply( ObjectGetter.toSortedVector(ds.logint2beta.keySet(), false),  _k -> System.out.printf("\t%d: %s\n", _k, ds.logint2beta.get(_k)) );

            NumUtils.BasicNumberInfo<Double> sigdist = NumUtils.getNumInfo(sig2fc_p, _p -> _p.getFirst());
            if( images != null ){
                PlotCreator pc = new PlotCreator();


                double change = (sigdist.quantiles.get(3) + 1) / (1 + sigdist.quantiles.get(1)); 
                boolean xlog = change > 50;

                pc.scatter("", sig2fc_p, _p -> _p.getFirst(), _p -> _p.getSecond() );
                pc.line("", sig2fc_p, _p -> _p.getFirst(), _p -> BetaUtils.signal2UnchangedFc(ds.downSample( _p.getFirst()), target.CRED) );
                pc.setLabels("signal intensity", "log2(FC)", null);
                pc.setLog(xlog, false);
                pc.setLimits(sigdist.min, sigdist.max, null, null);
                pc.setTitle("input signal vs within replicate foldchange scatter");
                BufferedImage bim1 = pc.getImage();


                pc.dens_scatter("", ObjectGetter.filter( sig2fc_p, _p -> _p.getFirst() >= sigdist.quantiles.get(1) && _p.getFirst() <= sigdist.quantiles.get(3)) , _p -> _p.getFirst(), _p -> _p.getSecond() );
                pc.line("", sig2fc_p, _p -> _p.getFirst(), _p -> BetaUtils.signal2UnchangedFc(ds.downSample( _p.getFirst()), target.CRED) );
                pc.setLabels("signal intensity", "log2(FC)", null);
                pc.setLog(xlog, false);
                pc.setLimits(sigdist.quantiles.get(1), sigdist.quantiles.get(3), null, null);
                pc.setTitle("input signal vs within replicate foldchange scatter 25 - 75 %%");
                BufferedImage bim2 = pc.getImage();

                Vector<Integer> sigk = ObjectGetter.toSortedVector(sig2errors.keySet(), true);
                pc.line("", sigk, _k -> Math.pow(SLOGBASE, _k), _x -> ds.downSample(Math.pow(SLOGBASE, _x)) );
                pc.setLog(xlog, false);
                pc.setLabels("signal intensity", "DS(signal)", null);
                pc.setTitle("estimated downscaling");
                BufferedImage bim3 = pc.getImage();

                images.add( ImageUtils.concat(bim1, bim2, bim3) );
                pc.destroy();
            }
            ds.constraint=target;
            // Backgrounds are the given library factors or DESeq factors computed from genes.
            ds.BG = PREDEF_LIBRARY_FACTORS != null ? PREDEF_LIBRARY_FACTORS : getDeSeqFactors(genes);
            if( SIGNAL_LEVEL_LOGBASE != null ){
                return ds;
            }

            // Drops the level table so downSample goes through norm during the bisection.
            ds.SIGNAL_LEVEL_LOGBASE = null;
            ds.logint2beta = null;

            int iter=0;
            log.info("GOT NORM FACTOR for sigs at %2.4f : %2.3f distrib: %s\n", target.sigpercent, TRESHOLD,  NumUtils.getNumInfo(sigs).getInfoWithQ());
            final UPair<Vector<Double>> BG = PREDEF_LIBRARY_FACTORS != null ? PREDEF_LIBRARY_FACTORS : getDeSeqFactors(genes);


            //bisection on the root level until the step gets small
            while(LASTSTEP > 0.05 ){
                iter++;
                Vector<Double> meansignals = new Vector<Double>();
                Vector<Tuple3<Double,Double,Double>> sig2fc = new Vector<Tuple3<Double,Double,Double>>();

                final double C = current;
                // Counts below 1 and root orders up to 1 pass unchanged; otherwise the count goes
                // through NumUtils.rootN with order C.
                final ObjectGetter.MapGetter<Double, Double> norm =  _x -> _x < 1 ||  C <= 1 ? _x : NumUtils.rootN(_x, C) ;
                ds.factor = C;
                ds.norm = norm;
                final ObjectGetter.MapGetter<Vector<Double>,Vector<Double>> vnorm = _v -> ObjectGetter.map(_v, norm );
                ds.BG = BG;

                final Vector<Double> BGV = VectorUtils.join(  BG.getFirst(), BG.getSecond() );

                ds.BGV = BGV;

                ThreadUtils.runLambdas(
                     VectorUtils.pack(genes, 100 ),
                     pgenes -> {
                    Vector<Double> bs2f_all = new Vector<Double>();
                    Vector<Tuple3<Double,Double,Double>> bs2f = new Vector<Tuple3<Double,Double,Double>>();
                    ObjectGetter.apply( pgenes, _t -> {
                        Vector<Double> merged  = VectorUtils.join(_t.get1() , _t.get2()  );
                        Vector<Tuple3<Double,Double,Double>> bs2f_g = new Vector<Tuple3<Double,Double,Double>>();
                        for( UPair<Integer> b : bgpairs ){
                            double c1 = merged.get(b.getFirst());
                            double c2 = merged.get(b.getSecond());

                            double b1 = BGV.get(b.getFirst());
                            double b2 = BGV.get(b.getSecond());
                            double exp_fc = NumUtils.logN( b2 / b1, 2 );
                            double obs_fc = NumUtils.logN(c2 / c1, 2);
                            double sig = 0.5*(c1 + c2);
                            // Pairs whose mean signal is under the sigpercent threshold are
                            // skipped.
                            if( sig < TRESHOLD ) continue;
                            double ds_sig = norm.get(sig);
                            double prop = (c2+1) / (c1+1);
                            // Shapes are the downsampled mean and the pseudocount ratio times it,
                            // against the library ratio b2/b1 with no shift.
                            BetaPair bp = new BetaPair(ds_sig, prop * ds_sig, b2/b1, 0, target.CRED );
                            double errp = bp.getBestP();
                            bs2f_g.add( Tuple3.create(sig, Math.abs(obs_fc-exp_fc), errp) );
                        }
                        if( bs2f_g.size() == 0 ) return;
                        // Each gene contributes one pair, the one at the middle position of its
                        // pairs sorted by error p-value; genes with no pair above the threshold
                        // contribute none.
                        NumUtils.sort(bs2f_g, _p -> _p.get2(), false);
                        bs2f.add(bs2f_g.get( (int)( 0.5*bs2f_g.size() )));
                    });
                    synchronized( meansignals ){
                        meansignals.addAll( ObjectGetter.map( bs2f, _b -> _b.get0() ));
                        sig2fc.addAll(bs2f);
                    }

                },
                    20, 100, true, -1, null
                    );

                NumUtils.sort( sig2fc, _t -> _t.get2()  ,false );
                ds.sig2fc2pval = sig2fc;
                // Error at the incons_entity_perc position of all genes sorted by that value: 0.1
                // with 2,000 genes reads entry 200.
                double err = sig2fc.get(  (int)(sig2fc.size()*target.incons_entity_perc) ).get2();
                log.info("iter: %d logbase: %g err: %2.3f TRESHOLD: %s\n", iter, current, err, target );
                log.info("iter: %d norming with: %2.4f err at %2.2f%% : %g SIGt: %2.3f at %2.2f%%\n%s",
                        iter, current, target.incons_entity_perc*100.0, err, TRESHOLD, target.sigpercent,  NumUtils.getNumInfo(sig2fc, _t -> _t.get0()).getInfoWithQ() );

                if( images != null ){
                    PlotCreator pc = new PlotCreator();
                    Vector<BufferedImage> bims = new Vector<BufferedImage>();

                    pc.points("", sig2fc, _s -> _s.get0(), _s -> _s.get1()  );
                    pc.setLabels("mean signal", "within-rep foldchange", null);
                    pc.setTitle("norming with: %2.4f err at %2.2f%% : %g SIGt: %2.3f at %2.2f%%\n%s",
                        current, target.incons_entity_perc*100.0, err, TRESHOLD, target.sigpercent,  NumUtils.getNumInfo(sig2fc, _t -> _t.get0()).getInfoWithQ() );

                    NumUtils.BasicNumberInfo<Double> msigdist = NumUtils.getNumInfo( meansignals);
                    double change = (msigdist.quantiles.get(3) + 1) / (1 + msigdist.quantiles.get(1)); 
                    boolean xlog = change > 50;
                    pc.setLog(xlog, false);
                    bims.add( pc.getImage() );


                    pc.points("", sig2fc, _s -> _s.get0(), _s -> _s.get2()  );
                    pc.setLabels("mean signal", "within-rep foldchange p-val", null);
                    pc.setTitle("norming with: %2.4f err at %2.2f%% : %g", current, target.incons_entity_perc*100.0, err );
                    pc.setLog(xlog, false);
                    pc.setLimits(sigdist.min, sigdist.max, null, null);
                    bims.add( pc.getImage() );


                    pc.cumhist("within-rep p-val distrib", sig2fc, _t -> _t.get2()  , sig2fc.size(), false,true);
                    pc.setLabels("within-rep foldchange p-val", "cum. freq", null);
                    pc.setTitle("norming with: %2.4f err at %2.2f%% : %g", current, target.incons_entity_perc*100.0, err );

                    bims.add(pc.getImage());
                    pc.destroy();
                    images.add(ImageUtils.concat(bims));
                }

                // An error below maxp raises the lower bound to the current order; otherwise the
                // upper bound drops to it.
                if( err < target.maxp ){
                    MINLB = current;
                } else MAXLB = current;
                // Example: starting at C = 1 with bounds 1 and 100, an error under maxp keeps the
                // lower bound at 1 and the next C is 50.5; an error at or above maxp there moves
                // the upper bound and the next C is 25.75. The loop stops once a step is 0.05 or
                // less, leaving ds.factor and ds.norm at the last C evaluated, not at the final
                // midpoint.
                double n = 0.5*(MAXLB + MINLB );
                LASTSTEP = Math.abs(current - n);
                current = n;
            }



            return ds;


        }


        /**
         * Default constraint, DESeq factors and no images.
         */
        public PerfInfos calcReproducibilityFDR(HashSet<String> trues ){
            ReprConstraint rc = new ReprConstraint();
            return calcReproducibilityFDR( trues, getLogNormFactor( this.genes, rc, null, null ), "" );
        }


        /**
         * Truncated log base LEVEL_LOGBASE of the mean Beta shape, capped at MAXLEVEL: with base
         * 10 a mean shape of 250 gives 2.
         */
        int getLevel(SingleDiff sd) {
            int l = (int) (NumUtils.logN(sd.meanlevel, LEVEL_LOGBASE));
            return Math.min(l, MAXLEVEL);
        }


        /**
         * Builds one BetaPair per pair in cpairs from the joined count vector. Without DS the
         * counts get 1 added here and BetaPair adds another; with DS the first count is
         * downsampled and the second set to keep the pseudocount ratio, so counts 9 and 19 with
         * DS(9) = 3 give shapes 3 and 6. Failures are rethrown with the counts and shapes.
         */
        Pair<DiffG, Vector<Pair<UPair<Integer>, BetaPair>>> calcBetaPairs(Tuple3<String, Vector<Double>, Vector<Double>> gene,
                Vector<UPair<Integer>> cpairs, Vector<Double> BGV, Function<Double, Double> DS, double fc_shift,
                double cred_treshold) {
            Vector<Double> merged = VectorUtils.join(gene.get1(), gene.get2());
            Vector<Pair<UPair<Integer>, BetaPair>> pairs = new Vector<Pair<UPair<Integer>, BetaPair>>();
            for (UPair<Integer> cpair : cpairs) {
                double c1 = merged.get(cpair.getFirst());
                double c2 = merged.get(cpair.getSecond());
                double prop = (c2 + 1.0) / (c1 + 1.0);
                // with a downsampling function the second count keeps the pseudocount proportion to the first
                double lc1 = DS == null ? c1 + 1.0 : DS.apply(c1);
                double lc2 = DS == null ? c2 + 1.0 : prop * lc1;
                try {
                    double b1 = BGV.get(cpair.getFirst());
                    double b2 = BGV.get(cpair.getSecond());
                    double exp_fc = b2 / b1;
                    BetaPair bp = new BetaPair(lc1, lc2, exp_fc, fc_shift, cred_treshold);
                    pairs.add(Pair.create(cpair, bp));
                } catch (Exception e) {
                    throw new FRuntimeException("error:%s while calc beta pairs from %.3f %.3f proportion: %2.3f(ds: %g, %g)",
                            e, new Object[] { e.getMessage(), c1, c2, prop, lc1, lc2 });
                }
            }
            // The DiffG is fresh, with pval and fdr 1; callers fill in the statistics.
            return Pair.create(new DiffG(gene.get0()), pairs);
        }


        public static Downsampling getLogNormFactor(Vector<Tuple3<String, Vector<Double>, Vector<Double>>> genes,
                ReprConstraint target, UPair<Vector<Double>> PREDEF_LIBRARY_FACTORS, Vector<BufferedImage> images) {
            return getLogNormFactor(genes, null, target, PREDEF_LIBRARY_FACTORS, images);
        }


        /**
         * Compares one replicate pair with a background Beta encoding the expected library ratio
         * bgfactor, taken from pre_bgfactor when given, else bgc2 / bgc1. l is the chance the
         * pair's share lies below the background interval widened by FC_SHIFT and h the chance it
         * lies above; the stored sd.l and sd.h are 1 - h and 1 - l, so a small sd.l marks mass
         * above the interval and a small sd.h mass below. With CALC_SUMPROB they are replaced by
         * calcBetaDiff values.
         */
        static SingleDiff calcOne(double count1, double count2, double bgc1, double bgc2, Double pre_bgfactor, double FC_SHIFT, boolean is_true, boolean verbose){
            SingleDiff sd = new SingleDiff ();

            Double bgfactor = pre_bgfactor!= null? pre_bgfactor : bgc2/bgc1;

            double alpha = count1 + 1.0;
            double beta = count2 + 1.0;
            BetaDistribution bd = new BetaDistribution(alpha, beta);

            // Mean of the two shapes; it weights the background and becomes meanlevel for
            // getLevel.
            double mincount = 0.5*(alpha+beta);
            sd.meanlevel = mincount;

            double _bg_factor = NumUtils.logN(bgfactor,2);
            // The background centres on a share of 1/(1 + bgfactor): bgfactor 2 and mincount 15
            // give Beta(15, 30), whose mean 1/3 maps to log2 fold change -1.
            BetaDistribution bgd = new BetaDistribution(mincount, bgfactor*mincount);
            // Uses the static cred, so the interval width follows whatever InData.cred holds at
            // call time.
            double bg_lower = bgd.inverseCumulativeProbability(cred/2.0);
            double bg_upper = bgd.inverseCumulativeProbability(1.0-cred/2.0);

            double bg_fc_lower = -NumUtils.logN(1.0/bg_lower - 1.0,2) - FC_SHIFT;
            double bg_fc_upper = -NumUtils.logN(1.0/bg_upper- 1.0,2) + FC_SHIFT;

            double lower_b = calcBetaDValue(bg_fc_lower);
            double upper_b = calcBetaDValue(bg_fc_upper);

            double l = bd.cumulativeProbability(lower_b);
            double h = 1.0 - bd.cumulativeProbability(upper_b);

            // The pair's own interval is a fixed 95%, independent of cred.
            double real_lower = bd.inverseCumulativeProbability(0.025);
            double real_upper = bd.inverseCumulativeProbability(0.975);

            double real_fc_lower = -NumUtils.logN(1.0/real_lower - 1.0,2);
            double real_fc_upper = -NumUtils.logN(1.0/real_upper - 1.0,2);

            if (verbose){
                System.out.printf("\tBG %2.2f : %2.2f bgfact: %2.3f count: %2.2f %2.2f\n",bgc1, bgc2, bgfactor, count1, count2);
                System.out.printf("BGD CHECK: %2.2f vs %2.2f (lower,upper:  %2.2f - %2.2f)\n", mincount, bgfactor*mincount, bg_fc_lower, bg_fc_upper);
                System.out.printf("REAL CHECK: %2.2f vs %2.2f (lower,upper:  %2.2f - %2.2f)\n", count1, count2, real_fc_lower, real_fc_upper);
                System.out.printf("\tlabel: %S bg: %2.2f counts: %2.3f, %2.3f l/u: %g / %g probs: %g, %g\n",is_true, NumUtils.logN(bgfactor,2), alpha, beta, lower_b,upper_b,l,h);
            }

            // Midpoint of the pair's 95% interval in log2 minus log2(bgfactor).
            double corr_logfc = 0.5*(real_fc_lower + real_fc_upper) - NumUtils.logN(bgfactor,2);

            sd.l = 1.0-h;
            sd.h = 1.0-l;
            sd.corr_fc = corr_logfc;

            // CALC_SUMPROB is the static switch set in main.
            if (CALC_SUMPROB){
                sd.l = calcBetaDiff(bgd, bd, 0.1);
                sd.h = calcBetaDiff(bd, bgd, 0.1);

            }

            if (USE_HELLINGER){
                double hsum = 0.5*(alpha + mincount);
                double hbog = 0.5*(beta + bgfactor * mincount);

                double CL = Math.pow(Beta.logBeta(hsum, hbog), Math.E);
                double bc = Math.sqrt(Math.pow(Beta.logBeta(alpha, beta) + Beta.logBeta(mincount, bgfactor * mincount), Math.E));
            }

            if (verbose){
                System.out.printf("result: sd: (%g, %g) corr fc: %2.3f (SUMPROB: %s HELLINGER: %s)\n", sd.l, sd.h, sd.corr_fc, CALC_SUMPROB, USE_HELLINGER);
            }

            return sd;
        }



        /**
         * Library ratio for a pair: DESEQ mode reads deseq_pair2bg and every other mode pair2bg;
         * null when the pair has no entry, and calcOne then uses the ratio of the background
         * values.
         */
        Double getFactor(UPair<Integer> p){
            switch (libcorr){
                case DESEQ: return this.deseq_pair2bg.get(p);
                default:
                return this.pair2bg.get(p);
            }
        }


        /**
         * Takes counts and backgrounds at the pair's joint indices.
         */
        SingleDiff calcOne(Vector<Double> data, Vector<Double> bg, UPair<Integer> up, double FC_SHIFT, boolean is_true, boolean verbose){
            return calcOne(data.get(up.getFirst()), data.get(up.getSecond()), bg.get(up.getFirst()), bg.get(up.getSecond()), getFactor(up), FC_SHIFT, is_true, verbose);
        }


        /**
         * Runs calcOne on every pair, optionally collecting results in sdiffs, and returns (mean
         * corrected log2 fold change, 1 - p), where p is the larger of mean sd.l and mean sd.h:
         * means 0.3 and 0.9 give 0.1. pairs must not be empty, since the sorted lists are read at
         * position pairs.size() - 1.
         */
        public UPair<Double> test2(Vector<Double> data, Vector<Double> bg, Vector<UPair<Integer>> pairs, boolean is_true, boolean verbose, double FC_SHIFT,  Vector<SingleDiff> sdiffs)
        {
            Vector<Double> lv = new Vector<>();
            Vector<Double> hv = new Vector<>();
            Vector<Double> fcs = new Vector<>();

            double weighted_p_up = 0.0;
            double weighted_p_dh = 0.0;
            double weight = 0.0;

            for (UPair<Integer> up : pairs){
                SingleDiff sd = calcOne(data, bg, up, FC_SHIFT, is_true,verbose);
                lv.add(sd.l);
                hv.add(sd.h);
                fcs.add(sd.corr_fc);

                if (sdiffs!=null)
                    sdiffs.add(sd);

            }

            Collections.sort(lv); Collections.reverse(lv);
            Collections.sort(hv); Collections.reverse(hv);

            int ntest = pairs.size()-1;
            double p1 = lv.get(ntest).doubleValue();
            double p2 = hv.get(ntest).doubleValue();

            double p = Math.max(NumUtils.mean(lv).doubleValue(), NumUtils.mean(hv).doubleValue());

            if (verbose)
                System.out.printf("RESULT: label: %s lv: %s hv: %s :: %g\n", is_true, lv,hv, p);

            return UPair.createU(NumUtils.mean(fcs), 1.0 - p);
        }


        /**
         * Same test without collecting background SingleDiffs.
         */
        public UPair<Vector<DiffG>> calc2(HashSet<String> trues, double FC_SHIFT){
            return calc2(trues, FC_SHIFT, null);
        }


        /**
         * Draws TOSAMPLE random rank sums, each the sum of tosample uniform values in [0, MAXRANK)
         * truncated to an int after summing, and caches the sorted list per (MAXRANK, tosample);
         * TOSAMPLE is not part of the key. With MAXRANK 10,000 and tosample 9 the sums centre near
         * 45,000. Callers share the cached vector, so they must not change it.
         */
        static synchronized Vector<Integer> getBGRankSum(int MAXRANK, int tosample, int TOSAMPLE){
            synchronized (ranksum_sample){
                Vector<Integer> bgranksum = ranksum_sample.get(UPair.createU(MAXRANK, tosample));
                if (bgranksum!=null)
                    return bgranksum;

                Logger log = LogConfig.getLogger();

                log.info("will sample: %d elems with %d entries maxrank: %d",TOSAMPLE, tosample,MAXRANK);
                bgranksum =  new Vector<>();
                for (int i=0; i< TOSAMPLE; i++)
                    bgranksum.add(NumUtils.sum(ObjectGetter.mapIndex(tosample,_i -> Math.random()*MAXRANK)).intValue());

                Collections.sort(bgranksum);
                ranksum_sample.put(UPair.createU(MAXRANK, tosample),bgranksum);
                log.info("sampling of ranksum ready");
                return bgranksum;
            }
        }


        /**
         * Re-runs one gene for the interactive views: calc with FC shift 0 and no true set, then
         * getMatchedPval, which overwrites dg's pval and own_p. The returned bgdiffs is the
         * instance-wide list from the last calcRankTest, not the fresh vector passed to calc here.
         */
        GeneInfo calc(DiffG dg, boolean verbose){
            Vector<Pair<UPair<Integer>, SingleDiff>> singles = calc(getTestSetup(), getGene(dg.gene), null, 0.0, null, new Vector<>(),verbose);
            getMatchedPval(Pair.create(dg,singles),verbose);

            GeneInfo gi = new GeneInfo();
            gi.dg = dg;
            gi.repl_infos = singles;
            gi.bgdiffs = this.bgdiffs;

            return gi;
        }


        /**
         * Always returns the between-condition pair results. When a background collector is given
         * it also adds background SingleDiffs: with INTERNAL_SD strictly between 0 and 1 each
         * non-zero count is compared with itself times HFACTOR; otherwise the within-condition
         * pairs are tested like real pairs.
         */
        Vector<Pair<UPair<Integer>, SingleDiff>> calc(TestSetup ts,Tuple3<String, Vector<Double>,Vector<Double>> _t, HashSet<String> trues, double FC_SHIFT, HashMap<Integer, Vector<SingleDiff >> _rep2bg, Vector<SingleDiff> _bgdiffs, boolean verbose){
            Vector<Pair<UPair<Integer>, SingleDiff>> rres = new Vector<>();

            Vector<Double> mdata = VectorUtils.join(_t.get1(),_t.get2());
            boolean is_true = trues!=null && trues.contains(_t.get0());

            for (UPair<Integer> up : ts.getBetweenConitionPairs()){
                SingleDiff sd = calcOne(mdata, ts.BGV,  up, FC_SHIFT, is_true, verbose);
                rres.add(Pair.create(up, sd));
            }

            // Without collectors the background part is skipped entirely.
            if (_rep2bg == null && _bgdiffs == null){
                return rres;
            }

            // Verbose output prints a grid of sample index, background in millions and count.
            if (verbose){
                String row = StringUtils.multiply("----------", mdata.size()+1);

                System.out.printf("%s\n",row);
                for (int j = 0; j < 3; j++){
                    System.out.printf("|%s", j==0?"        ":j==1?"      BG":"    DATA");
                    for (int i = 0; i < mdata.size(); i++) {
                        switch(j){
                            case 0:
                            System.out.printf("|%7d", i);
                            break;
                            case 1:
                            System.out.printf("|%7.2f", ts.BGV.get(i)/1e6);
                            break;
                            case 2:
                            System.out.printf("|%7.2f", mdata.get(i));
                            break;
                        }
                    }
                    System.out.printf("|\n%s\n",row);
                }
            }

            if (INTERNAL_SD>0 && INTERNAL_SD < 1){
                // background from each non-zero value against itself scaled by HFACTOR
                UPair<Integer>  pair_prob = UPair.createU(0, 0);
                SingleDiff sd;

                for (int i=0; i< mdata.size(); i++){

                    // Zero counts add no background entry.
                    if (mdata.get(i)==0.0)
                        continue;

                    // Background values of 1 and no stored factor give a ratio of 1; with HFACTOR
                    // 1.1 a count of 100 is compared with 110. rep2bg files the result under the
                    // replicate's joint index.
                    sd = calcOne(mdata.get(i),ts.HFACTOR*mdata.get(i), 1.0,1.0 ,null, FC_SHIFT, is_true, verbose);
                    if (_rep2bg!=null)
                        MapBuilder.updateV(_rep2bg, i, sd);

                    if (_bgdiffs!=null )
                        _bgdiffs.add(sd);
                }

            }
            else
            {
                SingleDiff best = null;

                Vector<SingleDiff> g_bgdiffs = new Vector<>();
                for (UPair<Integer> up : ts.getWithinConditionPairs()){
                    SingleDiff sd = calcOne(mdata, ts.BGV,  up, FC_SHIFT, is_true, verbose);
                    g_bgdiffs.add(sd);

                    if (best == null ||  best.getScore() > sd.getScore()){
                        best = sd;
                    }

                    // Each within-condition result is filed under both replicates of the pair.
                    if (_rep2bg!=null){
                        MapBuilder.updateV(_rep2bg, up.getFirst(), sd);
                        MapBuilder.updateV(_rep2bg, up.getSecond(), sd);
                    }
                }
                // This branch needs _bgdiffs to be non-null, even when only _rep2bg is wanted.
                _bgdiffs.addAll(g_bgdiffs);

            }

            return rres;

        }




        /**
         * Static form of the DESeq computation in TestSetup.normalize: the same pseudocount from
         * the 10% position of per-gene minimum positive counts, the same geometric-mean ratios and
         * per-sample medians, returned as per-condition factor vectors without filling any pair
         * map.
         */
        public static UPair<Vector<Double>> getDeSeqFactors(Vector<Tuple3<String,Vector<Double>,Vector<Double>>> genes){
            Logger log = LogConfig.getLogger();
            Vector<Double> mins = new Vector<>();
            for (Tuple3<String,Vector<Double>,Vector<Double>> t : genes){
                Vector<Double> merged = VectorUtils.join(t.get1(), t.get2());
                Vector<Double> mv = ObjectGetter.filter(merged, x -> x > 0.0);
                if (mv.size() == 0)
                    continue;
                mins.add(NumUtils.min(mv));
            }

            Collections.sort(mins);

            log.info("min distrib: %s", NumUtils.getNumInfo(mins).getInfoWithQ());
            double pseudo = mins.get((int) (0.1 * mins.size()));
            log.info("psuedo: %2.2f", pseudo);

            int reps1 = genes.get(0).get1().size();
            int reps2 = genes.get(0).get2().size();

            // Starts with 1.0 per replicate; every entry is overwritten below.
            UPair<Vector<Double>> BG = UPair.createU(ObjectGetter.mapIndex(reps1, i -> 1.0), ObjectGetter.mapIndex(reps2, i -> 1.0));

            Vector<Vector<Double>> normdistribs = ObjectGetter.mapIndex(reps1+reps2, i-> new Vector<Double>());

            for (Tuple3<String,Vector<Double>,Vector<Double>> t : genes){
                Vector<Double> merged = VectorUtils.join(t.get1(), t.get2());

                double prod = 1.0;

                for (int i=0; i<merged.size(); i++)
                    prod *= pseudo+merged.get(i);

                double gnorm = 1.0 / Math.pow(prod, 1.0 / merged.size());

                ObjectGetter.applyIndex(merged.size(), _i -> normdistribs.get(_i).add(merged.get(_i) * gnorm));
            }

            HashMap<Integer, Double> s2factor = new HashMap<>();
            for (int i=0; i< normdistribs.size(); i++){

                NumUtils.BasicNumberInfo<Double> bni = NumUtils.getNumInfo(normdistribs.get(i));
                log.info("sample: %d distrib: %s\n", i, bni.getInfoWithQ());

                double Fi = bni.median;

                // Joint index to per-condition position: with reps1 = 3, sample 3 is position 0 of
                // the second condition.
                int offset = i >= reps1 ? -reps1 : 0;
                BG.get(offset==0).set((i + offset),Fi);

            }

            log.info("De-seq norm ready got : BG: %s\n", BG);

            return BG;
        }


        /**
         * Builds the TestSetup on the first call and returns the same one afterwards; building it
         * may also compute DESeq factors and pair ratios, so libcorr, INTERNAL_SD and the gene
         * list must be final by then.
         */
        public synchronized TestSetup getTestSetup(){
            if (_setup != null)
                return _setup;
            return _setup = new TestSetup();
        }


        /**
         * pval is the smaller matched mean of the two sides; own_p is the plain mean over all
         * pairs of whichever side gave it, ties going to l. Example: matched h 0.01 and matched l
         * 0.4 give pval 0.01 and own_p equal to the mean of all h values.
         */
        void getMatchedPval(Pair<DiffG,Vector<Pair<UPair<Integer>, SingleDiff>>> _r, boolean verbose){
            Vector<SingleDiff> diffs =ObjectGetter.map(_r.getSecond(), _p -> _p.getSecond());

            double lmean = NumUtils.getNumInfo(diffs, _s -> _s.l).mean;
            double hmean = NumUtils.getNumInfo(diffs, _s -> _s.h).mean;

            MatchedReplicatesPval mr_h = new MatchedReplicatesPval(_r.getSecond(), _sd -> _sd.h);
            MatchedReplicatesPval mr_l = new MatchedReplicatesPval(_r.getSecond(), _sd -> _sd.l);

            if (verbose){
                System.out.printf("HIGH check: %s\n", mr_h);
                System.out.printf("LOW check: %s\n", mr_l);
            }

            _r.getFirst().pval = Math.min(mr_h.pval, mr_l.pval);
            _r.getFirst().own_p = mr_h.pval < mr_l.pval ? hmean : lmean;
        }



        /**
         * Simulates ngenes genes with nrep1 and nrep2 replicates; about ndiff of them
         * get a log2 fold change drawn from diff_distrib, alternating in sign.
         * 
         * @param ngenes
         * @param ndiff
         * @param nrep1
         * @param nrep2
         */
        public InData(int ngenes, int ndiff, int nrep1, int nrep2, NormalDistribution readcount_distrib, double SD_for_readcount, NormalDistribution diff_distrib) {
            // step spaces changed genes through the list: 1,000 genes with 300 changes give step 3
            // and mark genes 0, 3, 6 and so on, 334 in all. When ngenes / ndiff is at least 1 but
            // below 2, step is 1 and exactly ndiff genes are drawn at random instead.
            int step = ndiff == 0 ? (ngenes + 1) : (int)(ngenes / (0.0 + ndiff));

            HashSet<Integer> diffidx = new HashSet<>();
            if(step == 1) {
                diffidx = ObjectGetter.toSet(ObjectGetter.shuffleN(IteratorUtils.rangev(ngenes), ndiff));
            }
            int diffcount = 0;
            for(int i=0; i< ngenes; i++) {
                // Mean count is at least 2 and the spread is SD_for_readcount times the mean, so
                // noise grows with expression.
                double mean = Math.max(2.0, readcount_distrib.sample());
                NormalDistribution nd = new NormalDistribution(mean, SD_for_readcount*mean);
                double factor = 1.0;
                String gn = "gene_"+i;
                if((step == 1 && diffidx.contains(i)) || (step>1 && (i % step) == 0)) {
                    // Changes are at least 0.3 in log2, alternate in sign and multiply only the
                    // condition-2 counts.
                    double logfc = Math.max(0.3, diff_distrib.sample());
                    logfc*= (diffcount % 2 == 0 ? 1.0 : -1.0);
                    factor = Math.pow(2.0, logfc);
                    diffcount++;
                    true_genes.add(gn);
                }
                final double F = factor;
                // Counts are not rounded, and each is at least 1 before the condition-2 factor
                // applies.
                genes.add(Tuple3.create(gn, 
                        ObjectGetter.mapIndex(nrep1, _i ->  Math.max(1.0, nd.sample())), 
                        ObjectGetter.mapIndex(nrep2, _i ->  F * Math.max(1.0, nd.sample()) )));
            }
            // total holds the per-replicate column sums of the simulated counts.
            total = UPair.createU(
                    ObjectGetter.map(IteratorUtils.rangev(nrep1), _i -> NumUtils.sum(genes, _t -> _t.get1().get(_i))),
                    ObjectGetter.map(IteratorUtils.rangev(nrep2), _i -> NumUtils.sum(genes, _t -> _t.get2().get(_i))));
            System.out.printf("%d genes, %d diff got %d diff step: %d\n",
                    ngenes,ndiff,true_genes.size(), step);
        }



        /**
         * Derives per-replicate scales for the non-DESeq modes by chaining pair ratios. Pairs are
         * handled in order of the summed smaller count of their strongerhalf; a pair whose
         * replicates both have scales records f2 / f1, otherwise exp_fc is estimated and sets the
         * missing scale. Example: pair (0,1) with exp_fc 1.2 sets scales 1.0 and 1.2, and a later
         * pair (1,2) with exp_fc 0.9 sets replicate 2 to 1.08. TOTAL returns at once and DESEQ
         * only builds the TestSetup.
         */
        void calcFactors(HashMap<UPair<Integer>,Vector<RPInfo>> p2infos, Vector<UPair<Integer>> pairs, boolean between) {
            if(libcorr == LIBRARY_SIZE_CORR.TOTAL)
                return;
            Vector<Pair<UPair<Integer>,Double>> p2signals = new Vector<>();
            log.info("LIBCORR type: %s\n", libcorr);
            if(libcorr == LIBRARY_SIZE_CORR.DESEQ) {
                getTestSetup();
                return;
            }
            for(UPair<Integer> up:pairs) {
                // The first half after sorting by minsignal is kept as strongerhalf, and its
                // smaller counts are summed as the pair's signal.
                Vector<RPInfo> v = NumUtils.sort(p2infos.get(up), r -> r.minsignal, true);
                Vector<RPInfo> strongerhalf = VectorUtils.slice(v,0,(int)(v.size()*0.5));
                p2signals.add(Pair.create(up, NumUtils.sum(strongerhalf, r -> r.minsignal)));
                double 
                    alpha_sum = NumUtils.sum(strongerhalf, _p -> _p.alpha-1.0),
                    beta_sum = NumUtils.sum(strongerhalf, _p -> _p.beta-1.0);
            }
            for(Pair<UPair<Integer>,Double> p:NumUtils.sort(p2signals, _p -> _p.getSecond(), true)) {
                Double f1 = factor.get(p.getFirst().getFirst());
                Double f2 = factor.get(p.getFirst().getSecond());
                if(f1 != null && f2 != null) {
                    pair2bg.put(p.getFirst(), f2/f1);
                    continue;
                }
                log.info("will calc factor for %s signal: %s with %s",p.getFirst(),p.getSecond(), libcorr);
                Vector<RPInfo> v = NumUtils.sort(p2infos.get(p.getFirst()), r -> r.minsignal, true);
                Vector<RPInfo> strongerhalf = VectorUtils.slice(v,0,(int)(v.size()*0.5));
                ObjectGetter.apply(strongerhalf, _h -> _h.calcFC());

                double exp_fc = 1.0;
                switch(libcorr) {
                    case STRONGERHALF:
                    // Ratio of the summed counts without pseudocounts: a second-replicate sum of
                    // 1,200 over a first of 1,000 gives 1.2.
                    exp_fc = NumUtils.sum(strongerhalf, _p -> _p.beta-1.0) / NumUtils.sum(strongerhalf, _p -> _p.alpha-1.0);
                    break;
                    case STRONGERHALF_MEDIAN:
                    // 2 raised to minus the quantile at index 2 of the strongerhalf fold changes,
                    // which calcFC has filled above.
                    exp_fc = Math.pow(2.0,-NumUtils.getNumInfo(strongerhalf, _s -> _s.fc).quantiles.get(2));
                    break;
                    case ALL:
                    exp_fc =NumUtils.sum(v, _p -> _p.beta-1.0) / NumUtils.sum(v, _p -> _p.alpha-1.0) ;
                    break;
                    default:
                    break;
                }

                // The expected fold change widened by tol in log2 and mapped to Beta shares; the
                // bounds feed only the logged check.
                double logfc = -NumUtils.logN(exp_fc, 2.0);
                double bval_lower = calcBetaDValue(logfc - tol),
                        bval_higher = calcBetaDValue(logfc + tol);
                final double BL = bval_lower,BH=bval_higher;

                Vector<Pair<Double, RPInfo>> data = NumUtils.sort(ObjectGetter.map(strongerhalf, _r -> Pair.create(_r.getMinProb(BL, BH), _r)), _p -> _p.getFirst(), false);
                log.info("%s fccheck: %s",p.getFirst(),NumUtils.getNumInfo(data,_r -> _r.getFirst()).getInfoWithQ());
                log.info("fc: %2.3f at 20%%: %s\n",logfc, data.get((int)(0.2*data.size())));
                // Neither replicate has a scale: the first gets 1.0, starting a new chain.
                if(f1 == null && f2 == null) {
                    factor.put(p.getFirst().getFirst(),1.0);
                    factor.put(p.getFirst().getSecond(),exp_fc);
                    pair2bg.put(p.getFirst(), exp_fc);
                    continue;
                } 
                // Only the first replicate lacks a scale, so it is derived from the second.
                if(f1 == null) {
                    factor.put(p.getFirst().getFirst(), f2/exp_fc);
                    pair2bg.put(p.getFirst(), 1.0/exp_fc);
                    continue;
                }
                factor.put(p.getFirst().getSecond(), f1*exp_fc);
                pair2bg.put(p.getFirst(), exp_fc);

            }
        }


        /**
         * Diagnostic pass: builds an RPInfo for every pair of replicates, then chains scales with
         * calcFactors inside condition 1, inside condition 2 and finally across conditions,
         * logging the scales after each step. factor persists between the passes, so
         * between-condition pairs whose replicates already have scales just record their ratio.
         */
        public void evalScale() {
            int reps1 = ObjectGetter.first(genes).get1().size();
            int reps2 = ObjectGetter.first(genes).get2().size();

            Vector<Double>  total1 = ObjectGetter.mapIndex(reps1, _i -> NumUtils.sum(genes, _t -> _t.get1().get(_i))),
                            total2 = ObjectGetter.mapIndex(reps2, _i -> NumUtils.sum(genes, _t -> _t.get2().get(_i)));
            UPair<Vector<UPair<Integer>>> pairs = getRealAndBgPairs(reps1, reps2);

            HashMap<UPair<Integer>, Vector<RPInfo>> p2infos = new HashMap<UPair<Integer>, Vector<RPInfo>>();

            // Overwrites the static cred for every InData, so later calcOne calls also use a 0.05
            // tail mass.
            cred = 0.05;

            // All pairs over the joint index, in the form ObjectGetter.getPairs returns with its
            // flag set.
            Vector<UPair<Integer>> allpairs = ObjectGetter.getPairs(IteratorUtils.rangev(reps1 + reps2),true);
            log.info("calc beta distribs on %d genes", genes.size());
            ThreadUtils.runLambdas(VectorUtils.pack(genes, 100), pgenes -> {
                HashMap<UPair<Integer>, Vector<RPInfo>> pp2infos = new HashMap<UPair<Integer>, Vector<RPInfo>>();
                ObjectGetter.apply(pgenes,_t -> {
                    Vector<Double> mdata = VectorUtils.join(_t.get1(), _t.get2());
                    for(UPair<Integer> up:allpairs) {
                        MapBuilder.updateV(pp2infos,up, new RPInfo(mdata.get(up.getFirst()),mdata.get(up.getSecond()),cred));
                    }
                } );
                synchronized(p2infos) {
                    ObjectGetter.apply(pp2infos.entrySet(), _e -> ObjectGetter.apply(_e.getValue(),_ee -> MapBuilder.updateV(p2infos, _e.getKey(),_ee)));
                }
            }, 20, 100, true, -1, null);


            Vector<UPair<Integer>> between = pairs.getFirst(); 
            // Pairs with both indices below reps1 lie within condition 1, pairs with both at or
            // above it within condition 2.
            Vector<UPair<Integer>> inc1 = ObjectGetter.filter(p2infos.keySet(), _p -> Math.max(_p.getFirst(),_p.getSecond()) < reps1);
            Vector<UPair<Integer>> inc2 = ObjectGetter.filter(p2infos.keySet(), _p ->  Math.min(_p.getFirst(),_p.getSecond()) >= reps1);

            calcFactors(p2infos, inc1, false);
            log.info("factors: %s", factor);
            calcFactors(p2infos, inc2, false);
            log.info("factors: %s", factor);

            calcFactors(p2infos, between, true);

            log.info("factors: %s", factor);

        }


        /**
         * Reads the three-file layout. p_data's second column gives 0 or 1 per sample; the first
         * nrep1 columns of exprs are taken as condition 0 and the next nrep2 as condition 1, so
         * the label-0 samples must come first. Ids come from f_data's first column cut at the
         * first dot, and exprs rows are read in the same order, one per id.
         */
        public InData(File expr, File f, File p_data) {
            Vector<Integer> conditions = ObjectGetter.map(FileUtils.getFieldSetIterator(p_data, "\t"), sp -> Integer.parseInt(sp[1]));

            int nrep1 = ObjectGetter.filteredSize(conditions, _c -> _c == 0),
                nrep2 = ObjectGetter.filteredSize(conditions, _c -> _c == 1);
            Vector<Integer> r1 = ObjectGetter.toVector(IteratorUtils.getIntIterator(0, nrep1)),
                            r2 = ObjectGetter.toVector(IteratorUtils.getIntIterator(nrep1, nrep1+nrep2));

            Vector<String> ids = ObjectGetter.map(FileUtils.readCol(f, "\t", 0), _s -> _s.split("\\.")[0]);
            FileUtils.Converter c = new FileUtils.Converter();
            Iterator<String[]> it = FileUtils.getFieldSetIterator(expr, "\t"); 
            for(int i=0; i< ids.size();i++) {
                c.set(it.next());
                genes.add(Tuple3.create(ids.get(i),
                        ObjectGetter.map(r1, _i -> c.toDbl(_i)),
                        ObjectGetter.map(r2, _i -> c.toDbl(_i))));
            }
            // Logs how many genes have at most one value below 1 and how many have none.
            log.info("%d/%d genes with max one zero, %d without zero", 
                    ObjectGetter.filteredSize(genes, _t -> 1 >= ObjectGetter.filteredSize(VectorUtils.join(_t.get1(),_t.get2()), _c -> _c < 1.0)),
                    genes.size(),
                    ObjectGetter.filteredSize(genes, _t -> 0 >= ObjectGetter.filteredSize(VectorUtils.join(_t.get1(),_t.get2()), _c -> _c < 1.0)));

            // r2 holds joint indices, so nrep1 is subtracted to address the condition-2 vector.
            total = UPair.createU(
                    ObjectGetter.map(r1, _i -> NumUtils.sum(genes, _t -> _t.get1().get(_i))),
                    ObjectGetter.map(r2, _i -> NumUtils.sum(genes, _t -> _t.get2().get(_i-nrep1))));

        }


        /**
         * Keeps only genes with every count above 0, narrows true_genes to the survivors and
         * returns it. The id index in gl and any TestSetup already built are not refreshed.
         */
        public HashSet<String> filterExpressed() {
            genes = ObjectGetter.filter(genes, _t -> NumUtils.min(VectorUtils.join(_t.get1(), _t.get2())) > 0);
            if(true_genes != null)
                true_genes = ObjectGetter.toSet(SetInfo.intersect(true_genes, ObjectGetter.mapToSet(genes, _t ->_t.get0())));
            return true_genes;
        }


        HashSet<String> getInputGenes() {
            return ObjectGetter.mapToSet(genes, _t ->_t.get0());
        }


        /**
         * Runs ProbFCCalculator with condition keys c and o and the column totals in total, and
         * wraps the first result list as DiffGs; total must already be set.
         */
        public Vector<DiffG> calc() {
            ProbFCCalculator pfc = new ProbFCCalculator(ObjectGetter.buildMap(genes, _t ->_t.get0(), _t -> MapBuilder.build("c",_t.get1()).add("o",_t.get2())),
                    MapBuilder.build("c", total.getFirst()).add("o", total.getSecond()));
            Vector<ProbFCCalculator.DiffResult> rv = (Vector<ProbFCCalculator.DiffResult>) ObjectGetter.first(pfc.calcFC(ObjectGetter.toVector(new UPair[]{UPair.createU("c","o")}), 1.0,null, 10,false, null, null, null).values());
            return ObjectGetter.map(rv, _d -> new DiffG(_d));
        }


        /**
         * No verbose output and no background collection.
         */
        public UPair<UPair<Double>> test2(UPair<Vector<Double>> data, UPair<Vector<Double>> bg,  boolean is_true, double FC_SHIFT) {
            return test2(data, bg, is_true, FC_SHIFT, false, null);
        }


        /**
         * Splits all pairs i < j of the joint index into between-condition and within-condition
         * pairs. With two replicates each: between (0,2), (0,3), (1,2), (1,3) and within (0,1),
         * (2,3).
         */
        public static UPair<Vector<UPair<Integer>>> getRealAndBgPairs(int nrep1,int nrep2) {
            Vector<UPair<Integer>> real_pairs = new Vector<UPair<Integer>>(), 
                    shuffled_pairs = new Vector<UPair<Integer>>();

            for(int i=0;i< nrep1+nrep2;i++)
                for(int j= i+1; j < nrep1+nrep2;j++) {
                Vector<UPair<Integer>> target = (i < nrep1 && j >= nrep1) ? real_pairs : shuffled_pairs;
                target.add(UPair.createU(i, j));
            }

            return UPair.createU(real_pairs, shuffled_pairs);
        }


        /**
         * Tests one gene twice with the vector test2: on its between-condition pairs, and as a
         * decoy on as many within-condition pairs, repeated and shuffled as needed. Returns (real,
         * decoy), each as (mean corrected log2 fold change, p). bgsdiffs, when given, receives
         * calcOne results for every within-condition pair.
         */
        public UPair<UPair<Double>> test2(UPair<Vector<Double>> data, UPair<Vector<Double>> bg,  boolean is_true, double FC_SHIFT, boolean verbose, Vector<SingleDiff> bgsdiffs) {

            int nrep1 = data.getFirst().size(), nrep2 = data.getSecond().size();
            Vector<Double> mdata = VectorUtils.join(data.getFirst(), data.getSecond()),
                    mbg = VectorUtils.join(bg.getFirst(),bg.getSecond());


            UPair<Vector<UPair<Integer>>> pairs = getRealAndBgPairs(nrep1, nrep2);
            if(bgsdiffs != null)
                bgsdiffs.addAll(ObjectGetter.map(pairs.getSecond(),up -> calcOne(mdata, mbg, up, FC_SHIFT, is_true, false)));
            Vector<UPair<Integer>> shfl = ObjectGetter.shuffle(pairs.getSecond(),false);
            // The background pairs are repeated and reshuffled until there are at least as many as
            // real pairs, then cut to that count. With no background pairs the list stays empty.
            while(shfl.size() > 0 && shfl.size() < pairs.getFirst().size()) {
                // Example: two within pairs against six between pairs grow to four, then to six,
                // and are then cut to six.
                int toall  = Math.min(shfl.size(),pairs.getFirst().size() - shfl.size());
                shfl.addAll(VectorUtils.slice(shfl,0,toall));
                shfl = ObjectGetter.shuffle(shfl,false);
            }
            return UPair.createU(
                    test2(mdata, mbg, pairs.getFirst(), is_true, verbose, FC_SHIFT,null),
                    test2(mdata, mbg, VectorUtils.slice(shfl,0,pairs.getFirst().size()), is_true, false,FC_SHIFT,null));
        }


        /**
         * Steps through bd1's 95% interval in log2 fold change and sums, at each step, bd1's mass
         * above the step's share times bd2's mass below it; a zero-width interval returns 0.
         */
        static Double calcBetaDiff(BetaDistribution bd1, BetaDistribution bd2, double fc_step) {

            double cred = 0.95;
            double lower = bd1.inverseCumulativeProbability((1-cred)/2), upper = bd1.inverseCumulativeProbability(1-(1-cred)/2);

            double fc_lower = -NumUtils.logN(1.0/lower - 1.0,2), fc_upper = -NumUtils.logN(1.0/upper - 1.0,2);

            double sumprob = 0;

            // the passed step is ignored; the credible interval is scanned in 15 steps
            fc_step = (fc_upper-fc_lower)/15;
            for(double fc = fc_lower;fc < fc_upper; fc+=fc_step) {
                double bv = DiffExpEval.calcBetaDValue(fc);
                sumprob+=(1.0-bd1.cumulativeProbability(bv)) * bd2.cumulativeProbability(bv);
            }

            return sumprob;
        }
    }


    /**
     * Floor applied before -log10 of p-values in SignifSelectionStrategy, so zero p-values stay
     * finite.
     */
    static final double LOWP = Math.pow(10, -25);


    /**
     * Static switches set from main; calcOne reads CALC_SUMPROB and USE_HELLINGER, calcRankTest
     * reads BGPERSAMPLE.
     */
    static boolean CALC_SUMPROB = false;

    static boolean USE_HELLINGER = false;

    static boolean BGPERSAMPLE=false;

    /**
     * Names of external result files looked for as <name>.out in each data directory.
     */
    static Vector<String> methods = ObjectGetter.toVector(new String[]{"DESeq", "edgeR", "limma"});


    /**
     * With -debug it only sets up interactive table views and returns. Otherwise -testf opens the
     * simulation table, -test runs the simulation grid, and the default mode evaluates each
     * directory from -dir and -dirs, writing one tab-separated record per method to -o.
     */
    public static void main(String[] args) {
        // The UK locale makes formatted numbers use a dot as decimal separator.
        Locale.setDefault(Locale.UK);

        SimpleOptionParser cmd = new SimpleOptionParser("trues","dirs","plot","own","pval","o","own2","test","testf","descript","ownranksum","sumprob","hellinger","bgpersample","dir","checkind",
                "filterexpr","libcorr","internalsd","debug","fcshift");
        cmd.setSwitches("plot","own","pval","own2","test","ownranksum","sumprob","hellinger","bgpersample","checkind","filterexpr");
        cmd.setFile("trues","dirs","debug");
        cmd.setDir("dir");
        cmd.setDouble("internalsd","fcshift");
        cmd.setOptional("testf","trues","dirs","descript","o","dir","debug");;
        cmd.setDefault("libcorr",""+LIBRARY_SIZE_CORR.DESEQ.name);
        cmd.setDefault("internalsd", "0.1");
        cmd.setDefault("fcshift", "0.0");
        if (!OptionParser.parseParams(args, true,false,true, true, cmd))
            return;
        // Copied into ind.INTERNAL_SD only for the ranksum runs.
        double INTERNAL_SD = cmd.getDouble("internalsd");
        CALC_SUMPROB=cmd.isSet("sumprob");
        USE_HELLINGER = cmd.isSet("hellinger");
        BGPERSAMPLE= cmd.isSet("bgpersample");
        boolean checkind = cmd.isSet("checkind");
        boolean filtertrues = cmd.isSet("filterexpr");
        // Resolves the libcorr short name; the default is the DESEQ constant's name.
        LIBRARY_SIZE_CORR lsc = LIBRARY_SIZE_CORR.get(cmd.getValue("libcorr"));
        HashSet<String> globaltrues = !cmd.isOptionSet("trues")?null: FileUtils.readSet(cmd.getFile("trues"));
        File debugf = cmd.getOptionalFile("debug");
        // Each menu works on the path column of the selected row; main returns after building the
        // window.
        if(debugf!=null) {
            PagedDataTable.getDetailViewFrame(debugf, "\t", null, null).addMenu("bg analysis", ctx-> {
                File f3 = ctx.getPath("path");
                InData ind= new InData(new File(f3,"exprs.txt"),new File(f3,"f_data.txt"),new File(f3,"p_data.txt"));
                ind.libcorr = LIBRARY_SIZE_CORR.DESEQ;
                ind.true_genes=FileUtils.readSet(new File(f3,"trues.txt"));
                ind.filterExpressed();
                // Runs the reproducibility test with default constraints and opens its per-gene
                // table.
                InData.PerfInfos perf = ind.calcReproducibilityFDR(ind.true_genes);
                DataTable dt = NormedDiffG.toTable(perf.result, ind.true_genes);
                PagedDataTable.getDetailViewFrame(dt, null, null).addMenu("details", subCtx-> { NormedDiffG g = (NormedDiffG) subCtx.getInData(); g.showDetail();  }).setTitle("own table");
                ;}).addMenu("test own", ctx-> {
                Logger log = LogConfig.getLogger();
                // Evaluates the selected directory and lists one row per method.
                Vector<MEval> res = evalDir(ctx.getPath("path"), lsc, globaltrues, filtertrues, checkind, INTERNAL_SD, cmd);
                MEval deseq = ObjectGetter.filterOne(res, ev-> ev.name.equals("DESeq"));
                // Genes with fdr below 0.05 in the evaluation named after the first entry of
                // methods, used to flag rows in the gene table; null when that evaluation is
                // absent.
                HashSet<String> decalled = deseq==null?null:ObjectGetter.toSet(ObjectGetter.filter_and_map(deseq.dv, g-> g.fdr<0.05, g-> g.gene));
                System.out.printf("names: %s deseq called: %d\n",ObjectGetter.map(res, n-> n.name),ObjectGetter.csize(decalled));
                DataTable dt= MEval.toTable(res);
                PagedDataTable.MJFrame mj = PagedDataTable.getDetailViewFrame(dt, null, null);
                mj.addMenu("show gene table",  ctx2-> {
                    MEval me3 = (MEval) ctx2.getInData();
                    PagedDataTable.MJFrame gj = PagedDataTable.getDetailViewFrame(me3.toGeneTable("DEseq_called", decalled), null, null);
                    // Re-runs the gene verbosely through InData.calc, which prints the matched
                    // pairs.
                    gj.addMenu("do test", ctx3-> { DiffG dg = (DiffG) ctx3.getInData(); System.out.printf("TEST: %s\n",dg); me3.inData.calc(dg, true); } );
                    gj.addMenu("show bg distribs", ctx3-> {
                        PlotCreator pc =new PlotCreator();
                        int bgsize=1000;
                        // Cumulative histograms of the pooled background and of each level's
                        // background, at most 1,000 points each.
                        pc.cumhist(String.format("merged %2.2fk", me3.inData.merged_bg.pvals.size()/1000.0), me3.inData.merged_bg.pvals, bgsize, false, true);
                        for (int l : ObjectGetter.toSortedVector(me3.inData.level2bgdist.keySet(),true)) {
                            InData.BgDistrib bgd = me3.inData.level2bgdist.get(l);
                            pc.cumhist(String.format("L%d: %2.2fk",l,bgd.pvals.size()/1000.0), bgd.pvals, Math.min(bgd.pvals.size(),bgsize), false, true);
                        }	
                        pc.setLabels("p-val", "freq", "bottomright");
                        ImageUtils.showImage("bg distribs", pc.getImage(true), false);
                    });
                    gj.addMenu("show bg vs gene distrib", ctx3-> { 
                        DiffG dg = (DiffG) ctx3.getInData(); System.out.printf("TEST: %s\n",dg); 
                        // Re-runs the gene and plots background scores, l and h against the gene's
                        // own pair values.
                        InData.GeneInfo gi = me3.inData.calc(dg, false); 
                        System.out.printf("GOT bg distrib: %s\n", NumUtils.getNumInfo(gi.bgdiffs, p-> p.getScore()).getInfoWithQ());
                        PlotCreator pc =new PlotCreator();
                        int bgsize=1000;
                        pc.cumhist("bg-score", ObjectGetter.map(gi.bgdiffs, p-> p.getScore()), bgsize, false, true);
                        log.info("bg-score");
                        pc.cumhist("bg-l", ObjectGetter.map(gi.bgdiffs, p-> p.l), bgsize, false, true);
                        log.info("bg-l");
                        pc.cumhist("bg-h", ObjectGetter.map(gi.bgdiffs, p-> p.h), bgsize, false, true);
                        log.info("bg-h");
                        pc.cumhist("tested-l", gi.repl_infos,pair-> pair.getSecond().l, gi.repl_infos.size(), false, true);
                        log.info("tested-l");
                        pc.cumhist("tested-h", gi.repl_infos,pair-> pair.getSecond().h, gi.repl_infos.size(), false, true);
                        log.info("tested-h");
                        pc.setTitle("bg: %d tested: %d", gi.bgdiffs.size(),gi.repl_infos.size());
                        pc.setLabels("p-val", "freq", "topleft");
                        log.info("pc ready");
                        BufferedImage bim4 = pc.getImage();
                        log.info("got image");
                        ImageUtils.showImage("gene:"+dg.gene, bim4, false);
                        pc.destroy();
                        pc =new PlotCreator();
                        HashMap<Integer, Vector<Double>> log2bgdiff = new HashMap<>();
                        // Buckets background entries by the truncated log base 100 of their mean
                        // shape: 250 falls in bucket 1.
                        ObjectGetter.apply(gi.bgdiffs, sd-> MapBuilder.updateV(log2bgdiff, (int)NumUtils.logN(sd.meanlevel, 100), sd.getScore()));
                        Vector<BufferedImage> imgs = new Vector<>();
                        int nadded=0;
                        Vector<Integer> keys = ObjectGetter.toSortedVector(log2bgdiff.keySet(),true);
                        // one image row per five expression levels
                        for (int i1=0;i1<keys.size();i1++) { int l = keys.get(i1);
                            Vector<Double> v = log2bgdiff.get(l);
                            pc.cumhist(String.format("logl: %d (%d)",l,v.size()), v, Math.min(v.size(),1000), false, true);
                            // A row image is closed after every fifth level and after the last
                            // one.
                            if (i1==keys.size()-1 || (i1+1)%5 ==0 ) {
                                pc.setLabels("p-val", "freq", "topleft");
                                imgs.add(pc.getImage(true));
                                pc = new PlotCreator();
                            }
                        }

                        ImageUtils.showImage("bglevels", ImageUtils.vconcat(imgs), false);
                        pc.destroy();
                    });
                });
                mj.setTitle("TEST DETAILS: "+ctx.getString("target"));

            });return;
        }
        File testf = cmd.getOptionalFile("testf");
        if (testf!=null) {
            testTable(testf);return;
        }
        if (cmd.isSet("test")) {
            // Simulation grid written to -o, optionally with external methods run through
            // -descript.
            test(cmd.getFile("o"),cmd.getOptionalFile("descript"));return;
        }
        USE_PVAL = cmd.isSet("pval");
        // Batch mode needs an output file.
        if (!cmd.isOptionSet("o")) {System.out.println("pls set -o <outfile>");return;}
        PrintWriter pw = cmd.getWriter("o");
        PerformanceResult.writeHeader(pw,"\ttarget");
        PlotCreator pc = new PlotCreator();
        Logger log = LogConfig.getLogger();
        int ci=0;
        new RocInfo();
        Vector<File> dirs = new Vector<>();
        if (cmd.isOptionSet("dir")) dirs.add(cmd.getFile("dir"));
        if (cmd.isOptionSet("dirs")) dirs.addAll(FileUtils.readPaths(cmd.getFile("dirs")));
        for (File f : dirs) {
            InData ind = null;
            try {
                // A directory that cannot be read is reported and skipped.
                ind = new InData(new File(f,"exprs.txt"),new File(f,"f_data.txt"),new File(f,"p_data.txt"));
            } catch (Exception e) {
                e.printStackTrace();
                System.err.printf("error: %s while reading: %s, skipping\n",e.getMessage(),f.getAbsolutePath());
                continue;
            }
            ind.libcorr = lsc;
            File tfile = new File(f,"trues.txt");
            // Directories without trues.txt fall back to -trues; with neither they are skipped.
            if (globaltrues==null&&!tfile.exists()) { System.err.printf("no global trues given (-trues) and no true file in dir (trues.txt), cannot evaluate\n"); continue;}
            HashSet<String> trues = !tfile.exists()?globaltrues:FileUtils.readSet(tfile);
            ind.true_genes=trues;
            // With -filterexpr, genes with any zero count are dropped and trues is narrowed to
            // match.
            if (filtertrues) trues=ind.filterExpressed();
            // ALLGENES is taken after filtering, so MEval restricts every method to the genes
            // kept.
            HashSet<String> ALLGENES = ind.getInputGenes();
            if (checkind) ind.evalScale();
            log.info("read %s got %d genes first: >%s<\n",f.getAbsolutePath(),ind.genes.size(),ObjectGetter.first(ind.genes));
            // The directory name is split at dots: with more than one part the sample type is the
            // parent directory's name, the mapper the first part and the count type the
            // second-to-last part, so a.b.c gives a and b; label.txt's first line overrides the
            // sample type.
            String countt = f.getName();
            String[] sp = countt.split("\\.");
            String stype = sp.length>1&&f.getParentFile()!=null?f.getParentFile().getName():f.getName();
            {
                File label = new File(f,"label.txt");
                if (label.exists()) stype=FileUtils.getLines(label).get(0);
            }
            String mapper = sp.length<=1?"real":sp[0];
            String counttype=sp.length<=1?("real"):sp[sp.length-2];
            if (cmd.isSet("ownranksum")) {
                String name="LFC-ranksum";
                ind.INTERNAL_SD=INTERNAL_SD;
                // Fold-change shift 0 here, while evalDir takes -fcshift.
                Vector<DiffG> odv = ind.calcRankTest(0,trues);
                MEval me1=new MEval("LFC-ranksum",odv,ObjectGetter.filter(odv,g-> g.fdr<0.05),trues,ALLGENES,false);
                // The second evaluation calls only genes with both fdr and own_fdr below 0.05 and
                // scores by the worse of pval and own_p.
                MEval me2=new MEval("LFC-ranksum-postf",odv,ObjectGetter.filter(odv,g-> g.fdr<0.05 && g.own_fdr<0.05),trues,ALLGENES,true);
                log.info("libcorr: %s %s",ind.libcorr,me1);
                log.info("libcorr: %s %s",ind.libcorr,me2);
                pw.printf("%s\t%s\t%s\t%s\t%s\t%2.4f\t%2.4f\t%2.4f\n",f.getAbsolutePath(),stype,mapper,counttype,me1.name+"."+ind.libcorr.name,me1.auroc,me1.sens,me1.prec);
                pw.printf("%s\t%s\t%s\t%s\t%s\t%2.4f\t%2.4f\t%2.4f\n",f.getAbsolutePath(),stype,mapper,counttype,me2.name+"."+ind.libcorr.name,me2.auroc,me2.sens,me2.prec);

            }
            if (cmd.isSet("own2")) {
                String name="LFC-simple";
                // Simple test with FC shift 0.25; its decoy list drives the threshold walk below.
                UPair<Vector<DiffG>> r = ind.calc2(trues,0.25);
                Vector<DiffG> odv = r.getFirst();
                double LOWP = Math.pow(10,-15);
                // -log10 p with p floored at 1e-15.
                Function<DiffG,Double> pg = g-> -NumUtils.logN(Math.max(g.pval, LOWP),10);
                pc.scatter("real", r.getFirst(), g-> g.fc, g->-pg.apply(g));
                pc.scatter("shuffle",r.getSecond(),g-> g.fc,g-> pg.apply(g));
                pc.setTitle("%s::%s::%s",stype,mapper,counttype);
                BufferedImage bim1 = pc.getImage();
                HashMap<String, DiffG> m1 = ObjectGetter.buildReverseMap(r.getFirst(),g->g.gene);
                HashMap<String, DiffG> m2 = ObjectGetter.buildReverseMap(r.getSecond(),g->g.gene);
                if (!SetInfo.equals(m1.keySet(), m2.keySet())) {}
                pc.scatter("",m1.keySet(), k-> -pg.apply(m1.get(k)),k->pg.apply(m2.get(k)));
                pc.scatter("",SetInfo.intersect(trues, m1.keySet()), k-> -pg.apply(m1.get(k)),k->pg.apply(m2.get(k)));
                pc.setLabels("real", "shuffled", null);
                BufferedImage bim2 = pc.getImage();
                Set<String> wrongs = SetInfo.minus(m1.keySet(), trues);
                Set<String> t = SetInfo.intersect(trues, m1.keySet());
                pc.cumhist("wrongs", wrongs, k-> pg.apply(m2.get(k))-pg.apply(m1.get(k)), wrongs.size(), false, true);
                pc.cumhist("trues", t, k-> pg.apply(m2.get(k))-pg.apply(m1.get(k)), trues.size(), false, true);
                pc.setLabels("score a-b", "freq",null);
                BufferedImage bim3 = pc.getImage();
                // Images are numbered by ci across directories.
                ImageUtils.saveImage(ImageUtils.concat(bim1, bim2,bim3), new File(f,(ci++)+"_scorecheck.png"));
                HashSet<String> pred = ObjectGetter.mapToSet(odv,g->g.gene);
                // True genes missing from the result are added as placeholders with pval 1.
                odv.addAll(ObjectGetter.map(SetInfo.minus(trues, pred),p->new DiffG(p)));
                Vector<DiffG> shfl = NumUtils.sort(r.getSecond(), g-> g.pval,false);
                double CUTOFF = shfl.get((int) (shfl.size()*0.1)).pval;
                Vector<DiffG> sorted = NumUtils.sort(odv,g->g.pval);
                int err=0;
                double treshold=1;
                // walk the genes by p-value and count those scoring worse than in the shuffled run until the error rate exceeds 0.05
                for (int i=0;i<sorted.size();i++) {
                    DiffG d = sorted.get(i); double score = pg.apply(d);
                    DiffG rev = m2.get(sorted.get(i).gene);
                    if (rev!=null) {
                        double r_score = pg.apply(rev);
                        boolean skip = score < r_score;
                        if (!trues.contains(d.gene)) System.out.printf("false at %d %s vs %s SKIP: %s\n",i,d,rev,skip);
                        {
                            // A p-value above 0.2 ends the walk and becomes the threshold.
                            if (d.pval>0.2) { treshold = d.pval; break;}
                            // A gene whose decoy scores higher counts as an error and moves the
                            // threshold to the decoy's p-value.
                            if (score < r_score) { System.out.printf("next error at %d %g (r: %g)\n",i,d.pval,rev.pval);err++; treshold = rev.pval;}
                            if (err>0) {
                                // Running error rate: 3 errors by position 39 give 3/40 = 0.075,
                                // above 0.05, ending the walk.
                                double fdr=err/(i+1.0); 
                                if (fdr>0.05) { System.out.printf("at %d error: %d fdr: %2.3f\n",i,err,fdr); treshold=rev.pval; break; }
                            }
                        }}
                }
                System.out.printf("rnadom distrib: %s\n",NumUtils.getNumInfo(shfl, g-> g.pval).getInfoWithQ());
                double T=treshold;
                // Genes strictly below the threshold are called.
                Vector<DiffG> called = ObjectGetter.filter(odv,g-> g.pval<T);
                MEval me = new MEval(name, odv,called,ind.true_genes,ALLGENES,false);
                pw.printf("%s\t%s\t%s\t%s\t%s\t%2.4f\t%2.4f\t%2.4f\t%2.4f\n",f.getAbsolutePath(),stype,mapper,counttype,me.name,me.auroc,me.auprc,me.sens,me.prec);
                System.out.println(me);
            }
            if (cmd.isSet("own")) {
                Vector<Tuple3<String, Boolean, Boolean>> setups = ObjectGetter.toVector(new Tuple3[]{Tuple3.create("LFC",false,false)}
                );
                for (Tuple3<String, Boolean, Boolean> t : setups) {
                    try {
                        // FCRegionProbCalculator's static flags are set per setup before calc
                        // runs; a failing setup is reported and skipped.
                        FCRegionProbCalculator.LINEAR_MANY=t.get1();
                        FCRegionProbCalculator.REVERSE_LINEAR=t.get2();
                        String name=t.get0();
                        Vector<DiffG> odv = ind.calc();
                        Vector<DiffG> called = ObjectGetter.filter(odv,g-> g.pval<0.05);
                        MEval me = new MEval(name, odv,called,ind.true_genes,ALLGENES,false);
                        pw.printf("%s\t%s\t%s\t%s\t%s\t%2.4f\t%2.4f\t%2.4f\n",f.getAbsolutePath(),stype,mapper,counttype,me.name,me.auroc,me.sens,me.prec);
                        System.out.println(me);
                    }catch (Exception ie) {
                        System.err.printf("error: %s while processing: %s with own method: %s",ie.getMessage(),f.getAbsolutePath(),t);
                    }
                }
            }
            if (cmd.isSet("plot")) {
                // Writes the diagnostic images into the data directory.
                ind.plot(f,trues);
            }
            for (String m : methods) {
                File diff = new File(f,m+".out");
                // Missing or empty result files are skipped.
                if (!diff.exists()||diff.length()==0) continue;
                MEval me = new MEval(m,diff,trues,ALLGENES);
                System.out.printf("%s %s %s %s\n",stype,mapper,counttype,me);
                {
                    HashSet<String> tg = ind.true_genes;
                    // Called genes are those with adjusted p-value at most 0.05.
                    PerformanceResult pr = new PerformanceResult(m, me.dv, p-> p.pval,p-> tg.contains(p.gene),false, p-> p.fdr<=0.05,null);
                    System.out.printf("%s\n",pr);
                    pr.writeRecord(pw, "\t"+stype);
                }
            }
            // Flushed per directory, so finished records reach the file before the next directory
            // is processed.
            pw.flush();
        }
        pc.destroy();
        pw.close();
    }


    /**
     * Threshold search for calc2 results on simulated data, with interactive views: calls genes
     * whose p-value beats a cutoff found by walking the ranked genes against their decoys.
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


        /**
         * Runs calc2 with FC shift 0, collecting background SingleDiffs, and with 0.5, and
         * computes between-condition SingleDiffs of the true genes against a constant background.
         * It then walks genes in p-value order until a p-value passes maxp or decoys win in more
         * than 5% of the genes seen. Called genes need p below the threshold and |log2 fold
         * change| above 0.5.
         */
        SignifSelectionStrategy(InData id, boolean debug)
        {
            this.ind = id;

            r =  id.calc2(id.true_genes, 0, bgdiffs);

            int reps1 = ObjectGetter.first(ind.genes).get1().size();
            int reps2 = ObjectGetter.first(ind.genes).get2().size();
            // Constant backgrounds, so a pair's ratio is 1 unless getFactor holds a stored factor.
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
                for (int i = 0; i < nrep1; i++)
                    for (int j = nrep1; j < nrep1 + nrep2; j++)
                        real_pairs.add(UPair.createU(i, j));
                realdiffs.addAll(ObjectGetter.map(real_pairs,
                            _up -> ind.calcOne(mdata, BG, _up, 0, true, false)));

            });

            r5 = ind.calc2(ind.true_genes, 0.5);

            Vector<DiffG> shfl = NumUtils.sort(r.getSecond(), _d -> _d.pval, false);
            // p-value at the 5% position of the sorted decoy list; maxp below caps it at 0.2.
            double CUTOFF = shfl.get((int)(shfl.size() * 0.05)).pval;

            odv = r.getFirst();
            HashMap<String,DiffG> m1 = ObjectGetter.buildReverseMap(r.getFirst(), _d -> _d.gene);
            HashMap<String,DiffG> m2 = ObjectGetter.buildReverseMap(r.getSecond(), _d -> _d.gene);




            // -log10 p with p floored at LOWP.
            pg = _d -> -NumUtils.logN(Math.max(_d.pval, LOWP), 10.0);

            Vector<DiffG> sorted = NumUtils.sort(odv, _d -> _d.pval);
            HashMap<String, Tuple3<String, Vector<Double>, Vector<Double>>> rawdata = ObjectGetter.buildReverseMap(ind.genes, _t -> _t.get0());
            int err =0;
            double treshold = 1.0;
            System.out.printf("SHFL cutoff: %f distrib: %s\n", CUTOFF, NumUtils.getNumInfo(shfl, _d -> _d.pval).getInfoWithQ());
            double maxp = Math.min(0.2, CUTOFF);

            // walk genes by ascending p-value; stop when decoy scores beat real ones too often
            for (int si = 0; si < sorted.size(); si++)
            {
                DiffG d = sorted.get(si);
                double score = pg.apply(d);

                DiffG _r = m2.get(sorted.get(si).gene);
                if (r == null)
                    continue;
                double r_score = pg.apply(_r);
                boolean skip = score < r_score;
                if (debug && !ind.true_genes.contains(d.gene))
                    System.out.printf("false at %d %s vs %s SKIP: %s INDATA: %s\n", si, d, _r, skip, rawdata.get(d.gene));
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
                    // Running error rate over the genes seen so far; above 0.05 the walk ends at
                    // the current decoy's p-value.
                    double fdr = err / (1.0 + si); 
                    if (fdr > 0.05)
                    {
                        treshold = _r.pval;
                        break;
                    }
                }
            }
            T = treshold;
            called = ObjectGetter.filter(odv, _d -> _d.pval < T && Math.abs(_d.fc) > 0.5);
            called_ids = ObjectGetter.mapToSet(called, _g -> _g.gene);



        }

        /**
         * One row per gene with counts and the p-values and fold changes of both calc2 runs and
         * their decoys; menus open the plots, re-run one gene verbosely, or show the single-pair
         * distributions. The title reports AUROC, precision and recall of the called set.
         */
        public void showDetailTable(PlotCreator pc)
        {
            HashMap<String, DiffG> m1 = ObjectGetter.buildReverseMap(r.getFirst(), _d -> _d.gene);
            HashMap<String, DiffG> m2 = ObjectGetter.buildReverseMap(r.getSecond(), _d -> _d.gene);

            HashMap<String, DiffG> m51 = ObjectGetter.buildReverseMap(r5.getFirst(), _d -> _d.gene);
            HashMap<String, DiffG> m52 = ObjectGetter.buildReverseMap(r5.getSecond(), _d -> _d.gene);

            DataTable dt = DataTable.buildTable(
                       ind.genes,
                       DataTable.buildHeader("id", (Tuple3<String, Vector<Double>, Vector<Double>> t) -> t.get0())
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


            int ctrues = ObjectGetter.filteredSize(called, _d -> ind.true_genes.contains(_d.gene));
            RocInfo ri = new RocInfo();
            ri.calc_roc(NumUtils.sort(ObjectGetter.map(odv, 
                                    _dg -> Pair.create(1-_dg.pval, ind.true_genes.contains(_dg.gene))),
                                _p->_p.getFirst(), true), false);
            String title = String.format("genes: %d trues: %d AUROC: %2.2f prec: %2.2f rec: %2.2f\n", ind.genes.size(), ind.true_genes.size(), 100d*ri.getAUROC(), ctrues * 100d / called.size(), ctrues * 100d / ind.true_genes.size());
            mjf.setTitle(title);
        }


        //check pval calc on a single gene
        public void checkSingleGene(String gene, double FCSHIFT)
        {
            // Uses the real column totals as backgrounds and prints every pair's details through
            // verbose test2; the returned values are discarded.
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
         * Cumulative distributions of -log10 min(l, h) for background pairs and for the true
         * genes' between-condition pairs.
         */
        public void showSingleDiffPlots(PlotCreator pc)
        {
            pc.cumhist(String.format("bg (%d)", bgdiffs.size()), bgdiffs, _sd -> -NumUtils.logN(Math.max(LOWP, Math.min(_sd.h, _sd.l)), 10), bgdiffs.size(), false, true);
            pc.cumhist(String.format("trues (%d)", realdiffs.size()), realdiffs, _sd -> -NumUtils.logN(Math.max(LOWP, Math.min(_sd.h, _sd.l)), 10), realdiffs.size(), false, true);
            pc.setLabels("-log10(pval)", "freq", "bottomright");
            ImageUtils.showImage("single distribs", pc.getImage(), false);
        }

        /**
         * Three panels: -log10 p of non-true genes, true genes and decoys from the shift-0 run;
         * the same with the shift-0.5 real values; and |log2 fold change| of each group.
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
     * Opens a table of simulation settings; its details menu rebuilds the simulation from the
     * selected row and opens the threshold view. count_sd is given in percent and divided by 100.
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
            // Read counts come from a normal with mean and SD read_mean, fold changes from a
            // normal with SD half the mean fold change.
            InData id = new InData(NGENES, ndiff, i, j, new NormalDistribution(read_mean, read_mean), sd/100d, new NormalDistribution(fc, 0.5 * fc));
            SignifSelectionStrategy sss = new SignifSelectionStrategy(id, true);
            sss.showDetailTable(pc);
        });
    }


    /**
     * Same per-directory steps as main's batch mode, but returns the evaluations and throws
     * FRuntimeException where main skips. The ranksum runs use -fcshift, and every returned MEval
     * gets inData set for toGeneTable.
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
        if (filtertrues)
            trues = ind.filterExpressed();
        HashSet<String> ALLGENES = ind.getInputGenes();
        if (checkind)
            ind.evalScale();

        // Building the setup here computes the DESeq factors before any test; the printout
        // compares each sample pair's background ratio with the stored pair factor.
        if (lsc == LIBRARY_SIZE_CORR.DESEQ)
        {
            InData.TestSetup ts = ind.getTestSetup();
            for (int i = 0; i < ts.reps2 + ts.reps1; i++)
                for (int j = 0; j < i; j++)
                    System.out.printf("sample: %d : %d (rep1: %d): FACTORS: total: %2.3f deseq: %2.3f\n", i, j, ts.reps1, 1.0 * ts.BGV.get(i) / ts.BGV.get(j), ind.deseq_pair2bg.get(UPair.createU(i, j))); 
        }


        log.info("read %s got %d genes first: >%s<\n", f.getAbsolutePath(), ind.genes.size(), ObjectGetter.first(ind.genes));

        String countt = f.getName();
        String[] sp = countt.split("\\.");
        String stype = (sp.length > 1 && f.getParentFile() != null) ? f.getParentFile().getName() : f.getName();
        File label = new File(f, "label.txt");
        if (label.exists())
            stype = FileUtils.getLines(label).get(0);
        String mapper = sp.length <= 1 ? "real" : sp[0];
        String counttype = sp.length <= 1 ? "real" : sp[sp.length-2];
        Vector<MEval> rv = new Vector<MEval>();

        {
            if (cmd.isSet("ownranksum"))
            {
                String name = "LFC-ranksum";

                // calc reads INTERNAL_SD itself to choose the background mode, while HFACTOR comes
                // from the TestSetup, which the DESEQ branch above may already have built with the
                // earlier value.
                ind.INTERNAL_SD = INTERNAL_SD;
                Vector<DiffG> odv = ind.calcRankTest(FCSHIFT, trues);
                MEval me1 = new MEval(name, odv, ObjectGetter.filter(odv, _d -> _d.fdr < 0.05), trues, ALLGENES, false);
                MEval me2 = new MEval(name+"-postf", odv, ObjectGetter.filter(odv, _d -> _d.fdr < 0.05 && _d.own_fdr < 0.05), trues, ALLGENES, true);
                rv.add(me1);
                rv.add(me2);
                log.info("libcorr: %s %s", ind.libcorr, me1);
                log.info("libcorr: %s %s", ind.libcorr, me2);
            }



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
        InData IND = ind;
        // Every evaluation shares this InData, which the gene table needs.
        ObjectGetter.apply(rv, _me -> _me.inData = IND);
        return rv;
    }


    /**
     * Runs a grid of simulations in parallel and writes one row per setting: 3 to 6 replicates per
     * condition, read means doubling from 5 to 640, count SDs 2 to 16 percent, fold changes 0.5 to
     * 2.5 and gene counts from 1,000 in steps of 300, each with up to four changed-gene counts.
     * Each row holds the own method's AUROC, precision and recall and, with de_script, the
     * external methods' scores.
     */
    static void test(File out, File de_script) {
        PrintWriter pw = FileUtils.getWriter(out);
        pw.printf("ngenes\tnrep1\tnrep2\tdiffgenes\tread_mean\tfc_mean\tcount_sd\tAUROC\tAUPRC\tprec\tsens");

        // Plain holder for one grid point.
        class TestSetup {

            int i, j, read_mean, NGENES, ndiff;
            double sd, fc;

            TestSetup(int i, int j, int read_mean, double sd, double fc, int NGENES, int ndiff) {
                this.i = i;
                this.j = j;
                this.read_mean = read_mean;
                this.NGENES = NGENES;
                this.ndiff = ndiff;
                this.sd = sd;
                this.fc = fc;
            }

            void write(PrintWriter pw, double auroc, double prec, double sens) {
            }
        }
        Vector<TestSetup> tests = new Vector<>();

        for (int i = 3; i < 7; i++) {
            for (int j = 3; j < 7; j++) {
                for (int read_mean = 5; read_mean < 1000; read_mean *= 2) {
                    for (double sd = 2; sd < 30; sd *= 2) {
                        for (double fc = 0.5; fc < 3; fc += 0.5) {
                            for (int ng = 1000; ng < 7000; ng += 300) {
                                for (int ndiff = 200; ndiff < 1200 && ndiff < ng - 100; ndiff += 300) {
                                    tests.add(new TestSetup(i, j, read_mean, sd, fc, ng, ndiff));
                                }
                            }
                        }
                    }
                }
            }
        }

        System.out.printf("got %d tests descript: %s\n", tests.size(), de_script);

        Logger log = LogConfig.getLogger();
        Vector<String> expected = ObjectGetter.toVector("DESeq", "limma", "edgeR");
        if (de_script != null) {
            for (String exp : expected) {
                pw.printf("\t%s.sens\t%s.spec\t%s.AUROC\t%s.AUPRC", exp, exp, exp, exp);
            }
        }
        pw.printf("\n");

        ThreadUtils.runLambdas(tests, t -> {
            int NGENES = t.NGENES;
            int ndiff = t.ndiff;
            int read_mean = t.read_mean;
            double sd = t.sd, fc = t.fc;
            int i = t.i, j = t.j;
            System.out.printf("test %d x %d %d diff genes, read mean %d fc: %2.2f count sd: %2.2f \n", i, j, ndiff, read_mean, fc, sd);
            InData id = new InData(NGENES, ndiff, i, j, new NormalDistribution(read_mean, read_mean), sd / 100, new NormalDistribution(fc, fc * 0.5));
            HashSet<String> GENES = id.getInputGenes();
            id.condpair = UPair.createU("c1", "c2");

            HashMap<String, MEval> method_map = new HashMap<>();
            if (de_script != null) {
                // The temporary file's name is reused as a directory: the file is deleted and a
                // directory created in its place.
                File d = FileUtils.createTmpFile(new File("/tmp/"), "ebXXXXXX", "diff");
                d.delete();
                d.mkdirs();

                File dirlist = new File(d, "dir.list");
                FileUtils.writeString(d.getAbsolutePath() + "\n", dirlist);

                id.writeEBFormat(d);
                // The script receives a list file naming the one directory; results are then read
                // from <method>.out files in it.
                String invoke = String.format("%s -dirlist %s", de_script, dirlist.getAbsolutePath());
                ProcessRunner rp = ProcessRunner.runCommand(invoke, d, null);
                try {
                    log.info("exit code: %d\n", rp.getExitCode());
                } catch (Exception e) {
                    log.error("while calc diffexp with scrpipt:\n>%s<\ngot exception: %s\n%s\n", invoke, e.getMessage(), ExceptionManager.getStackTrace(e));
                    // A failure while reading the exit code ends the whole program.
                    System.exit(-1);
                }
                log.info("out: %s\n", rp.getOutput());
                log.info("err: %s\n", rp.getError());
                log.info("files: %s\n", ObjectGetter.toVector(d.list()));

                for (String exp : expected) {
                    File f = new File(d, exp + ".out");

                    MEval me = new MEval(exp, f, id.true_genes, GENES);
                    method_map.put(exp, me);
                }
                // The directory is emptied and removed after the results are read.
                for (File f : d.listFiles()) {
                    f.delete();
                }
                d.delete();
            }

            // Own method: calc2 with FC shift 0.25, decoys from within-condition pairs.
            UPair<Vector<DiffG>> r = id.calc2(id.true_genes, 0.25);
            Vector<DiffG> odv = r.getFirst();

            double LOWP = Math.pow(10, -15);
            Function<DiffG, Double> pg = (_d) -> -NumUtils.logN(Math.max(_d.pval, LOWP), 10);
            HashMap<String, DiffG> m1 = ObjectGetter.buildReverseMap(r.getFirst(), _d -> _d.gene);
            HashMap<String, DiffG> m2 = ObjectGetter.buildReverseMap(r.getSecond(), _d -> _d.gene);
            HashSet<String> trues = id.true_genes;
            SetInfo.minus(m1.keySet(), trues);
            SetInfo.intersect(trues, m1.keySet());

            // fill up with missing values
            HashSet<String> pred = ObjectGetter.mapToSet(odv, _d -> _d.gene);
            // True genes absent from the result get placeholder rows with pval 1, so recall and
            // AUROC count them.
            odv.addAll(ObjectGetter.map(SetInfo.minus(trues, pred), _d -> new DiffG(_d)));

            Vector<DiffG> shfl = NumUtils.sort(r.getSecond(), _d -> _d.pval, false);
            double CUTOFF = shfl.get((int) (shfl.size() * 0.1)).pval;
            Vector<DiffG> sorted = NumUtils.sort(odv, _d -> _d.pval);
            int err = 0;
            double treshold = 1;
            // Same decoy walk as in main, except that a p-value above 0.1 ends it.
            for (int si = 0; si < sorted.size(); si++) {
                DiffG d = sorted.get(si);
                double score = pg.apply(d).doubleValue();
                DiffG _r = m2.get(sorted.get(si).gene);
                if (_r != null) {
                    double r_score = pg.apply(_r).doubleValue();
                    boolean skip = score < r_score;
                    if (!trues.contains(d.gene)) {
                    }
                    if (d.pval > 0.1) {
                        treshold = d.pval;
                        break;
                    }
                    if (score < r_score) {
                        err++;
                        treshold = _r.pval;
                    }
                    if (err > 0) {
                        double fdr = (err / (si + 1.0));
                        if (fdr > 0.05) {
                            treshold = _r.pval;
                            break;
                        }
                    }
                }
            }

            double T = treshold;
            // Called genes need p below the threshold and |log2 fold change| above 0.5.
            Vector<DiffG> called = ObjectGetter.filter(odv, _d -> _d.pval < T && Math.abs(_d.fc) > 0.5);
            int ctrues = ObjectGetter.filteredSize(called, _d -> trues.contains(_d.gene));
            RocInfo ri = new RocInfo();
            ri.calc_roc(NumUtils.sort(ObjectGetter.map(odv, _dg -> Pair.create(1.0 - _dg.pval, trues.contains(_dg.gene))), _p -> _p.getFirst(), true), false);
            log.info("AUROC: %2.2f prec: %2.2f rec: %2.2f m: %s\n", 100 * ri.getAUROC(), ctrues * 100.0 / called.size(), ctrues * 100.0 / trues.size(), method_map);
            // Parallel runs share pw; the lock keeps each row in one piece.
            synchronized (pw) {
                pw.printf("%d\t%d\t%d\t%d\t%d\t%2.3f\t%2.3f\t%2.3f\t%2.3f\t%2.3f\t%2.3f",
                        NGENES, i, j,
                        ndiff, read_mean, fc, sd,
                        100.0 * ri.getAUROC(), 0.0,
                        100.0 * ctrues / called.size(),
                        100.0 * ctrues / trues.size()
                    );
                if (de_script != null) {
                    for (String exp : expected) {
                        MEval me = method_map.get(exp);
                        pw.printf("\t%2.2f\t%2.2f\t%2.2f\t%2.3f", me.sens, me.prec, me.auroc, me.auprc);
                    }
                }
                pw.printf("\n");
                pw.flush();
            }
        }, 20, 200, true, -1, null);
        pw.close();
    }
}
