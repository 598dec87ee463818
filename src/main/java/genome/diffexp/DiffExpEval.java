package genome.diffexp;
import genome.reads.readcount.foldchange.ProbFCCalculator;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;
import java.util.function.BiConsumer;
import java.util.function.Function;
import lmu.utils.DataTable;
import lmu.utils.EnumGetter;
import lmu.utils.FRuntimeException;
import lmu.utils.FileUtils;
import lmu.utils.ImageUtils;
import lmu.utils.IteratorUtils;
import lmu.utils.LogConfig;
import lmu.utils.Logger;
import lmu.utils.NumUtils;
import lmu.utils.ObjectGetter;
import lmu.utils.Pair;
import lmu.utils.SetInfo;
import lmu.utils.StringUtils;
import lmu.utils.Tuple;
import lmu.utils.UPair;
import lmu.utils.fdr.RocInfo;
import lmu.utils.plotting.PlotCreator;
import lmu.utils.tuple.Tuple3;

import org.apache.commons.math3.distribution.AbstractRealDistribution;
import org.apache.commons.math3.distribution.BetaDistribution;
import org.apache.commons.math3.distribution.NormalDistribution;

public class DiffExpEval {
    static boolean USE_PVAL = false;


    /**
     * Builds up to TARGET_NUM distinct balanced relabelings of the replicates; condition-2 indices
     * start at reps1 so both groups share one index space.
     */
    public static Vector<Vector<UPair<Integer>>> getShuffledPhenotypes(int reps1, int reps2, int TARGET_NUM) {
        Vector<Vector<UPair<Integer>>> rv = new Vector<Vector<UPair<Integer>>>();
        
        int C2IDX_OFFSET = reps1;
        // Half of the smaller replicate count is the number exchanged between groups; with 3 and 4
        // replicates this is 1, and balance is then clamped to at least 1.
        int TOREPLACE = (int) (0.5 * Math.min(reps1, reps2));

        Vector<Integer> label1 = ObjectGetter.mapIndex(reps1, _i -> _i);
        Vector<Integer> label2 = ObjectGetter.mapIndex(reps2, _i -> (C2IDX_OFFSET + _i));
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
            // Keys are ordered unordered pairs of sorted tuples, so a split and its mirror image
            // count once.
            UPair<Tuple> k = UPair.createUSorted(Tuple.tupleFromCollection(k1), Tuple.tupleFromCollection(k2));
            if (permset.contains(k)) {
                continue;
            }
            permset.add(k);
            rv.add(ObjectGetter.getPairs(k1, k2));
            // Returns early once enough splits are collected; fewer are returned if the iterator
            // runs out.
            if (rv.size() >= TARGET_NUM) {
                return rv;
            }
        }
        return rv;
    }

    /**
     * Maps a log2 fold change to the proportion 2^x/(1+2^x); 0 gives 0.5, 1 gives 2/3, and
     * infinities map to exactly 0 or 1 to avoid Infinity/Infinity.
     */
    public static double calcBetaDValue(double log2fc) {
        if (Double.isInfinite(log2fc)) {
            return log2fc < 0 ? 0 : 1;
        }
        double val = Math.pow(2.0, log2fc);
        return val / (1 + val);
    }


    public static class BetaPair {
        double alpha;
        double beta;
        double normlevel;
        double bg_difflevel;

        /**
         * Adding 1 to both counts keeps Beta parameters positive when a count is zero; counts 0
         * and 3 give alpha 1 and beta 4.
         */
        public BetaPair(double count1, double count2, double exp_fc, double FC_SHIFT, double cred) {
            this.alpha = count1 + 1;
            this.beta = count2 + 1;

            // normlevel is the mean of alpha and beta, and bg_difflevel scales it by exp_fc, so
            // with exp_fc 1 the background Beta is symmetric around 0.5.
            this.normlevel = 0.5 * (this.alpha + this.beta);
            this.bg_difflevel = exp_fc * this.normlevel;
            double log2fc = NumUtils.logN(exp_fc, 2.0);

            // The constructor computes pvals and fc immediately, so getBestP and getBetaParams
            // rely on construction having succeeded.
            updatePval(cred, FC_SHIFT);
        }

        public UPair<Double> getBetaParams() {
            return UPair.createU(fc, normlevel);
        }

        public String toString() {
            return String.format("%2.3f vs %2.3f BG: %2.3f vs %2.3f p: %s", alpha, beta, normlevel, bg_difflevel, pvals);
        }

        public Pair<UPair<Double>, Double> getPvalFC(double cred, double FC_SHIFT) {
            try {
                BetaDistribution bd = new BetaDistribution(alpha, beta);
                BetaDistribution bgd = new BetaDistribution(normlevel, bg_difflevel);

                // cred is split evenly between both tails, so cred 0.5 gives the 25% and 75%
                // quantiles as interval bounds.
                double bg_lower = bgd.inverseCumulativeProbability(cred / 2);
                double bg_upper = bgd.inverseCumulativeProbability(1 - cred / 2);
                // For a Beta quantile p, -log2(1/p - 1) equals log2(p/(1-p)), turning a proportion
                // back into a log2 fold change; p of 0.8 gives 2.
                double bg_fc_lower = -NumUtils.logN(1 / bg_lower - 1, 2);
                double bg_fc_upper = -NumUtils.logN(1 / bg_upper - 1, 2);
                double bg_fc = 0.5 * (bg_fc_lower + bg_fc_upper);

                double lower_b = DiffExpEval.calcBetaDValue((bg_fc_lower - FC_SHIFT));
                double upper_b = DiffExpEval.calcBetaDValue((bg_fc_upper + FC_SHIFT));

                // These l and h values are overwritten below from bd2 before the return, so only
                // the 0.499/0.501 tail probabilities reach the caller.
                l = bd.cumulativeProbability(lower_b);
                h = 1 - bd.cumulativeProbability(upper_b);

                double lower = bd.inverseCumulativeProbability(cred / 2);
                double upper = bd.inverseCumulativeProbability(1 - cred / 2);
                double fc_lower = -NumUtils.logN(1 / lower - 1, 2);
                double fc_upper = -NumUtils.logN(1 / upper - 1, 2);

                // The fold change is the midpoint of the credible interval on the log2 scale minus
                // the background midpoint, so a background with exp_fc of 1 yields roughly the raw
                // centred log2 ratio.
                double fc = 0.5 * (fc_lower + fc_upper) - bg_fc;
                // A Beta with parameters normlevel and 2^fc is centred near 0.5 only when 2^fc is
                // close to normlevel; l and h measure the mass just below 0.499 and just above
                // 0.501.
                BetaDistribution bd2 = new BetaDistribution(normlevel, Math.pow(2.0, fc));
                l = bd2.cumulativeProbability(0.499);
                h = 1 - bd2.cumulativeProbability(0.501);

                return Pair.create(UPair.createU(l, h), fc);
            } catch (Exception e) {
                throw new FRuntimeException("error while calc betas: %s alpha: %g beta: %g", e, e.getMessage(), alpha, beta);
            }

        }

        public double l, h, fc;
        UPair<Double> pvals;

        public void updatePval(double cred, double FC_SHIFT) {
            Pair<UPair<Double>, Double> info = getPvalFC(cred, FC_SHIFT);
            this.pvals = info.getFirst();
            this.fc = info.getSecond();
        }

        /**
         * Returns one minus the larger tail probability, so a strong shift in either direction
         * gives a small value.
         */
        public double getBestP() {
            return 1 - Math.max(pvals.getFirst(), pvals.getSecond());
        }

    }

    public static class DiffG {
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

        public Vector<Pair<UPair<Integer>, BetaPair>> beta_params = null;

        public String toString() {
            return String.format("%s fc: %2.3f p: %g", gene, fc, pval);
        }

        public DiffG(String g, UPair<Double> fc_pval) {
            gene = g;
            fc = fc_pval.getFirst();
            pval = fc_pval.getSecond();
        }

        public DiffG(FileUtils.HeaderedReader hr) {
            // Only the part before the first dot of the gene id is kept, so ids differing only in
            // a dot suffix merge.
            gene = hr.getString("GENE.ID").split("\\.")[0];
            fc = hr.getDbl("log2FC");
            pval = hr.getDbl("RAW.PVAL");
            // Missing p-values and adjusted p-values, read as NaN, become 1 so such genes rank
            // last and are never called.
            pval = Double.isNaN(pval) ? 1 : pval;
            fdr = hr.getDbl("ADJ.PVAL");
            fdr = Double.isNaN(fdr) ? 1 : fdr;
        }

        public DiffG(ProbFCCalculator.DiffResult dr) {
            gene = dr.id;
            fc = dr.fc;
            pval = dr.pval;
            fdr = dr.fdr;
        }

        public static Vector<DiffG> read(File diff) {
            return ObjectGetter.map(FileUtils.getHrIterator(diff, FileUtils.getHeaderedReader("\t").add("GENE.ID", "log2FC", "RAW.PVAL", "ADJ.PVAL")), hr -> new DiffG(hr));
        }
    }

    public static class NormedDiffG extends DiffG {
        Function<Double, Double> DS;
        int rank;
        int t_rank;
        UPair<Vector<Double>> normed_values;
        public double separation;
        public double siglevel;
        public double tstat;
        public double tpval;
        public double tfdr;
        public double real_fdr = 100.0;

        NormedDiffG(DiffG dg) {
            super(dg.gene, UPair.createU(dg.fc, dg.pval));
            this.own_p = dg.own_p;
            this.fdr = dg.fdr;
            this.beta_params = dg.beta_params;
        }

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

        public void showDetail() {
            showDetail((_t, _i) -> ImageUtils.showImage(_t, _i, false));
        }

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
                // Values are rescaled so the mean of both group means maps to DS of that mean; a
                // zero mean would divide by zero.
                Vector<Double> t1 = ObjectGetter.map(normed_values.getFirst(), _x -> _x / rawsig * sigl);
                Vector<Double> t2 = ObjectGetter.map(normed_values.getSecond(), _x -> _x / rawsig * sigl);
                pc.points("c1", t1, _x -> 1.0, _x -> _x);
                pc.points("c2", t2, _x -> 2.0, _x -> _x);
                NumUtils.BasicNumberInfo<Double> tbn1 = NumUtils.getNumInfo(t1);
                NumUtils.BasicNumberInfo<Double> tbn2 = NumUtils.getNumInfo(t2);
                pc.setTitle("c1: mean: %2.2f SD: %2.2f c2: mean: %2.2f SD: %2.2f", tbn1.mean, tbn1.SD, tbn2.mean, tbn2.SD);
                bim = ImageUtils.concat(bim, pc.getImage());
            }
            pc.destroy();
            plotter.accept(String.format("%s", gene), bim);
        }
    }

    static class MEval {
        InData inData;
        Vector<DiffG> dv;
        Vector<DiffG> called;
        double prec = 0.0;
        double sens = 0.0;
        double auroc = 0.0;
        double auprc = 0.0;
        String name;
        boolean use_own_fdr_as_well = false;

        MEval(String name, Vector<DiffG> dv, Vector<DiffG> called, Set<String> trues, Set<String> genes, boolean use_own_fdr_as_well) {
            this.name = name;
            this.dv = ObjectGetter.filter(dv, _d -> genes.contains(_d.gene));
            this.called = ObjectGetter.filter(called, _d -> genes.contains(_d.gene));
            this.use_own_fdr_as_well = use_own_fdr_as_well;
            init(trues);
        }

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

        static DataTable toTable(Collection<MEval> c) {
            return DataTable.buildTable(ObjectGetter.toVector(c),
                    DataTable.buildHeader("name", (MEval me) -> me.name)
                            .add("prec", me -> me.prec)
                            .add("sens", me -> me.sens)
                            .add("AUROC", me -> me.auroc)
                            .add("AUPRC", me -> me.auprc)
            );
        }

        void init(Set<String> trues) {
            int ctrues = ObjectGetter.filteredSize(called, _d -> trues.contains(_d.gene));
            HashSet<String> pred = ObjectGetter.mapToSet(dv, _d -> _d.gene);
            // True genes absent from the predictions are added with p-value 1 and fc 0, so they
            // count as misses in AUROC and AUPRC rather than being dropped; this mutates dv.
            dv.addAll(ObjectGetter.map(SetInfo.minus(trues, pred), _p -> new DiffG(_p)));
            RocInfo ri = new RocInfo();
            // With use_own_fdr_as_well the score uses the worse of pval and own_p.
            Function<DiffG, Double> g2score = !use_own_fdr_as_well ? (_dg -> 1 - _dg.pval) : (_dg -> 1 - Math.max(_dg.pval, _dg.own_p));
            // Ties in p-value are broken by larger absolute fold change first through 1/|fc|; fc 0
            // gives infinity and sorts last.
            ri.calc_roc(ObjectGetter.map(ObjectGetter.sort(dv, _dg -> Pair.create(_dg.pval, 1 / Math.abs(_dg.fc))), _dg -> Pair.create(g2score.apply(_dg), trues.contains(_dg.gene))), false);
            auroc = ri.getAUROC() * 100;
            auprc = 100.0 * RocInfo.getAUPRC(ObjectGetter.map(ObjectGetter.sort(dv, _dg -> Pair.create(_dg.pval, 1 / Math.abs(_dg.fc))), _dg -> Pair.create(trues.contains(_dg.gene), g2score.apply(_dg))));
            // Sensitivity and precision are percentages; empty trues or an empty called set
            // divides by zero and gives NaN or Infinity.
            sens = ctrues * 100.0 / trues.size();
            prec = ctrues * 100.0 / this.called.size();
        }

        MEval(String name, File f, Set<String> trues, Set<String> genes) {
            this.name = name;
            // When the file is missing, dv, called and all metrics stay at their defaults.
            if (f != null && f.exists()) {
                dv = ObjectGetter.filter(DiffG.read(f), _g -> genes.contains(_g.gene));
                // A gene counts as called at an adjusted p-value of 0.05 or below.
                this.called = ObjectGetter.filter(dv, _d -> _d.fdr <= 0.05);
                init(trues);
            }
        }

        @Override
        public String toString() {
            return String.format("%s AUROC: %2.2f AUPRC: %2.2f rec: %2.2f prec: %2.2f", name, auroc, auprc, sens, prec);
        }

    }

    enum LIBRARY_SIZE_CORR {
        STRONGERHALF("sh"),
        STRONGERHALF_MEDIAN("shmedian"),
        ALL("all"),
        DESEQ("deseq"),
        TOTAL("total");

        String name;

        /**
         * Each constant registers its short name with EnumGetter during enum initialization, which
         * is what get resolves against.
         */
        LIBRARY_SIZE_CORR(String name) {
            this.name = name;
            EnumGetter.add(name, this);
        }

        public static LIBRARY_SIZE_CORR get(String n) {
            return (LIBRARY_SIZE_CORR) EnumGetter.get(n);
        }
    }

    public static class InData {

        enum RELREPLICATEGETTER {
            BESTBIPARTITE,
            GREEDY
        }

        static class SingleDiff {
            double meanlevel;
            double l, h, corr_fc;
            Double score = null;

            public Double getMaxProb() {
                return Math.max(l, h);
            }

            /**
             * The score is cached after the first call, so later changes to l or h are not
             * reflected.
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

        public enum EBROWSER_INPUT {
            PDATA("p_data.txt"), EXPRS("exprs.txt"), FDATA("f_data.txt");
            public String filename;

            EBROWSER_INPUT(String n) {
                this.filename = n;
            }
        }

        Logger log = LogConfig.getLogger();
        public Vector<Tuple3<String, Vector<Double>, Vector<Double>>> genes = new Vector<Tuple3<String, Vector<Double>, Vector<Double>>>();
        HashMap<String, Tuple3<String, Vector<Double>, Vector<Double>>> gl = null;
        double INTERNAL_SD = 0.10;

        /**
         * Synchronized so the lookup map is built once; genes added after the first lookup are not
         * visible through it.
         */
        synchronized Tuple3<String, Vector<Double>, Vector<Double>> getGene(String id) {
            if (gl != null) {
                return gl.get(id);
            }
            gl = ObjectGetter.buildReverseMap(genes, _t -> _t.get0());
            return gl.get(id);
        }

        public HashSet<String> true_genes = new HashSet<String>();

        UPair<Vector<Double>> total;
        UPair<String> condpair;
        HashMap<UPair<Integer>, Double> pair2bg = new HashMap<UPair<Integer>, Double>();

        LIBRARY_SIZE_CORR libcorr = LIBRARY_SIZE_CORR.DESEQ;
        double tol = 0.35;

        HashMap<Integer, Double> factor = new HashMap<Integer, Double>();
        Vector<UPair<Integer>> between_to_use = new Vector<UPair<Integer>>();

        HashMap<Integer, Double> deseq_factor = new HashMap<Integer, Double>();
        HashMap<UPair<Integer>, Double> deseq_pair2bg = new HashMap<UPair<Integer>, Double>();

        boolean external_totals_set = false;
        static double cred = 0.5;
        static HashMap<UPair<Integer>, Vector<Integer>> ranksum_sample = new HashMap<UPair<Integer>, Vector<Integer>>();
        HashMap<DiffG, Vector<Pair<UPair<Integer>, SingleDiff>>> dg2rankinfo = new HashMap<DiffG, Vector<Pair<UPair<Integer>, SingleDiff>>>();
        TestSetup _setup;
        RELREPLICATEGETTER REPLGETTER = RELREPLICATEGETTER.GREEDY;

        Vector<Double> sorted_pvals = null;
        Vector<SingleDiff> bgdiffs = new Vector<SingleDiff>();
        Vector<Integer> bgranksum;
        double LEVEL_LOGBASE = 10.0;
        /**
         * logN(10000, 10) gives 4 levels with the default base.
         */
        int MAXLEVEL = (int) NumUtils.logN(10000, LEVEL_LOGBASE);
        int MAXRANK = 10000;
        HashMap<Integer, Vector<SingleDiff>> level2bgdiffs = new HashMap<Integer, Vector<SingleDiff>>();
        HashMap<Integer, BgDistrib> level2bgdist = new HashMap<Integer, BgDistrib>();
        BgDistrib merged_bg = null;
        Vector<Double> psums = null;
        NormalDistribution N0 = new NormalDistribution(0, 1);
        NormalDistribution NBIPARTITE = null;
        AbstractRealDistribution CHI2 = null;

        public void setCondPair(UPair<String> cp) {
            condpair = cp;
        }

        public void writeEBFormat(File outdir) {
            PrintWriter pw_expr = FileUtils.getWriter(new File(outdir, EBROWSER_INPUT.EXPRS.filename));
            PrintWriter pw_fdata = FileUtils.getWriter(new File(outdir, EBROWSER_INPUT.FDATA.filename));
            // Expression values are written rounded to whole numbers.
            Function<Vector<Double>, String> FMT = _v -> StringUtils.joinObjects("\t", _v, _s -> String.format("%.0f", _s));
            for (int i = 0; i < genes.size(); ++i) {
                String g = genes.get(i).get0();
                pw_fdata.printf("%s\t%s\n", g, g);
                pw_expr.printf("%s\t%s\n", FMT.apply(genes.get(i).get1()), FMT.apply(genes.get(i).get2()));
            }
            pw_expr.close();
            pw_fdata.close();
            PrintWriter pw_pdata = FileUtils.getWriter(new File(outdir, EBROWSER_INPUT.PDATA.filename));
            // Replicate counts come from the first gene, so all genes are expected to share them
            // and genes must be non-empty.
            UPair<Integer> nreps = UPair.createU(ObjectGetter.first(genes).get1().size(), ObjectGetter.first(genes).get2().size());
            for (int i = 0; i < 2; ++i) {
                int nrep = nreps.get(i == 0);
                String c = condpair.get(i == 0);
                for (int j = 0; j < nrep; ++j) {
                    // Sample labels are numbered from 1, while the condition column is 0 for the
                    // first condition and 1 for the second.
                    pw_pdata.printf("%s.rep%d\t%d\n", c, j + 1, i);
                }
            }
            pw_pdata.close();
        }

        public InData(String cond1, String cond2) {
            condpair = UPair.createU(cond1, cond2);
        }

        public void addData(String gene, Vector<Double> v1, Vector<Double> v2) {
            genes.add(Tuple3.create(gene, v1, v2));
        }
    }
}
