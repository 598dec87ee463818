/*
 * Simulates two-condition read-count experiments, scores genes for differential expression, and
 * writes one accuracy row per simulated setting. InData holds per-gene replicate counts and
 * derives one DESeq-style size factor per sample in TestSetup.normalize. It pairs replicates
 * either by bipartite matching or greedily by p-value, scores read-count proportions through
 * Beta-distribution intervals in RPInfo, and names the input files of an expression-browser
 * format. test sweeps a grid of simulation parameters and can run an external script whose outputs
 * for three named methods are read back. It picks a p-value threshold by comparing each call with
 * a reference list, and all worker rows go to one shared writer under a lock on that writer.
 */
package genome.diffexp;
import java.io.File;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Vector;
import java.util.function.Function;
import lmu.utils.EnumGetter;
import lmu.utils.ExceptionManager;
import lmu.utils.FRuntimeException;
import lmu.utils.FileUtils;
import lmu.utils.LogConfig;
import lmu.utils.Logger;
import lmu.utils.NumUtils;
import lmu.utils.ObjectGetter;
import lmu.utils.Pair;
import lmu.utils.SetInfo;
import lmu.utils.StringUtils;
import lmu.utils.ThreadUtils;
import lmu.utils.UPair;
import lmu.utils.VectorUtils;
import lmu.utils.bipartitematching.Munkres;
import lmu.utils.exec.ProcessRunner;
import lmu.utils.fdr.RocInfo;
import lmu.utils.tuple.Tuple3;
import org.apache.commons.math3.distribution.BetaDistribution;
import org.apache.commons.math3.distribution.NormalDistribution;

public class DiffExpEval {

    /**
     * Each constant registers its short name with EnumGetter in the constructor, so get can map a
     * string such as "deseq" back to its constant; normalize accepts only DESEQ and throws for the
     * other four.
     */
    enum LIBRARY_SIZE_CORR {
        STRONGERHALF("sh"), STRONGERHALF_MEDIAN("shmedian"), ALL("all"),
        DESEQ("deseq"), TOTAL("total");

        String name;

        private LIBRARY_SIZE_CORR(String name) {
            this.name = name;
            EnumGetter.add(name, this);
        }

        public static LIBRARY_SIZE_CORR get(String n) {
            return (LIBRARY_SIZE_CORR) EnumGetter.get(n);
        }
    }

    public static class InData {

        Logger log = LogConfig.getLogger();

        /**
         * Each tuple holds a gene name, its condition-1 replicate counts and its condition-2
         * replicate counts; TestSetup reads the replicate numbers from the first gene only, so
         * every gene needs vectors of those lengths.
         */
        public Vector<Tuple3<String, Vector<Double>, Vector<Double>>> genes = new Vector<>();
        // cond1 = first , cond2 = second
        double INTERNAL_SD = 0.1;
        /**
         * Read instead of summed counts only when external_totals_set is true, and in that case
         * normalize is not run.
         */
        UPair<Vector<Double>> total;
        LIBRARY_SIZE_CORR libcorr = LIBRARY_SIZE_CORR.DESEQ;
        /**
         * Keyed by combined sample index, with condition-1 samples first and condition-2 samples
         * after them, so with 3 and 4 replicates the indices run 0..6.
         */
        HashMap<Integer, Double> deseq_factor = new HashMap<>();
        /**
         * For each i > j, both key orders store the same ratio Fi/Fj.
         */
        HashMap<UPair<Integer>, Double> deseq_pair2bg = new HashMap<>();
        boolean external_totals_set = false;

        /**
         * calcFC takes the cred/2 and 1 - cred/2 quantiles, which with 0.50 are the 0.25 and 0.75
         * quantiles, a central 50% interval.
         */
        static double cred = 0.50;

        enum RELREPLICATEGETTER {
            BESTBIPARTITE, GREEDY
        };

        /**
         * MatchedReplicates only sets a score under BESTBIPARTITE, while MatchedReplicatesPval
         * handles both strategies.
         */
        RELREPLICATEGETTER REPLGETTER = RELREPLICATEGETTER.GREEDY;
        Vector<SingleDiff> bgdiffs = new Vector<>();
        HashMap<Integer, BgDistrib> level2bgdist = new HashMap<>();

        /**
         * Scores each replicate pair by the negated z-score of its p-value under the background
         * distribution for its level, so level2bgdist must hold an entry for every pair's level.
         * Under GREEDY nothing is selected and score stays 0.
         */
        class MatchedReplicates {
            HashMap<UPair<Integer>, SingleDiff> data;
            HashMap<UPair<Integer>, Double> scores;
            Vector<Pair<Integer, Integer>> used = new Vector<>();
            double score;
            double scoreshift = 0.0;

            public MatchedReplicates(Vector<Pair<UPair<Integer>, SingleDiff>> data,
                    Function<SingleDiff, Double> pvalgetter) {
                this.data = ObjectGetter.buildMap(data, _p -> _p.getFirst(), _p -> _p.getSecond());
                scores = ObjectGetter.buildMap(data, _p -> _p.getFirst(),
                        _p -> -level2bgdist.get(getLevel(_p.getSecond()))
                        .getZscore(pvalgetter.apply(_p.getSecond()).doubleValue()));
                // scores are shifted by their minimum for the matching and shifted back for the total score
                scoreshift = NumUtils.min(scores.values()).doubleValue();
                switch (REPLGETTER) {
                    case BESTBIPARTITE: {
                        Munkres mres = new Munkres();
                        ObjectGetter.apply(data,
                                _p -> mres.add(_p.getFirst().getFirst(), _p.getFirst().getSecond(),
                                        scores.get(_p.getFirst()).doubleValue() - scoreshift));
                        // Worked example: raw scores -2, 1 and 3 give shift -2 and weights 0, 3
                        // and 5; if the matching picks the weights 3 and 5, score = 8 + 2 * (-2) =
                        // 4, which equals 1 + 3.
                        score = mres.calculate(used) + used.size() * scoreshift;
                        break;
                    }
                    default:
                        break;
                }
            }

            @Override
            public String toString() {
                return String.format("selected: %s values: %s score: %2.3f", used,
                        StringUtils.formatDoubleCollection(ObjectGetter.map(used,
                                _p -> scores.get(UPair.createU(_p.getFirst(), _p.getSecond())).doubleValue() + scoreshift),
                                "%2.2f"), score);
            }
        }

        /**
         * Scores pairs by -log10 of their p-value and keeps the mean p-value of the selected pairs
         * in pval; score is only set by the bipartite branch.
         */
        class MatchedReplicatesPval {
            HashMap<UPair<Integer>, SingleDiff> data;
            HashMap<UPair<Integer>, Double> scores;
            Vector<Pair<Integer, Integer>> used = new Vector<>();
            double score;
            double pval;

            public MatchedReplicatesPval(Vector<Pair<UPair<Integer>, SingleDiff>> data,
                    Function<SingleDiff, Double> pvalgetter) {
                this.data = ObjectGetter.buildMap(data, _p -> _p.getFirst(), _p -> _p.getSecond());
                // For example, p = 0.01 gives score 2, so stronger pairs get larger weights.
                scores = ObjectGetter.buildMap(data, _p -> _p.getFirst(),
                        _p -> -NumUtils.logN(pvalgetter.apply(_p.getSecond()).doubleValue(), 10.0));
                switch (REPLGETTER) {
                    case BESTBIPARTITE: {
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
                            if (!masked.contains(p.getFirst().getFirst())
                                    && !masked.contains(p.getFirst().getSecond())) {
                                used.add(Pair.create(p.getFirst().getFirst(), p.getFirst().getSecond()));
                                masked.add(p.getFirst().getFirst());
                                masked.add(p.getFirst().getSecond());
                            }
                        }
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
         * Built from the enclosing InData's genes, so genes must be non-empty before construction.
         * Per-replicate totals either come from column sums, which normalize then overwrites with
         * size factors, or from the external totals.
         */
        public class TestSetup {
            int reps1, reps2;

            public Vector<Double> totals1, totals2;

            public UPair<Vector<Double>> BG;
            public Vector<Double> BGV;

            /**
             * The first element holds the between-condition pairs and the second the
             * within-condition pairs, as the two accessors show.
             */
            UPair<Vector<UPair<Integer>>> pairs;
            double LFACTOR, HFACTOR;

            Vector<UPair<Integer>> getWithinConditionPairs() {
                return pairs.getSecond();
            }

            Vector<UPair<Integer>> getBetweenConitionPairs() {
                return pairs.getFirst();
            }

            TestSetup() {

                LFACTOR = 1.0 - INTERNAL_SD;
                HFACTOR = 1.0 + INTERNAL_SD;

                reps1 = ObjectGetter.first(genes).get1().size();
                reps2 = ObjectGetter.first(genes).get2().size();
                if (!external_totals_set) {
                    // Column sums across all genes: two genes with condition-1 counts (10,20) and
                    // (5,5) give totals1 = (15,25).
                    totals1 = ObjectGetter.mapIndex(reps1, _i -> NumUtils.sum(genes, _t -> _t.get1().get(_i)));
                    totals2 = ObjectGetter.mapIndex(reps2, _i -> NumUtils.sum(genes, _t -> _t.get2().get(_i)));
                    BG = UPair.createU(totals1, totals2);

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
             * Median-of-ratios normalization. Each gene's counts are divided by the geometric mean
             * of count plus pseudo-count over all samples, and each sample's factor is the median
             * of its divided values.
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
                    // Only positive counts count toward the gene's minimum, so zeros do not force
                    // the pseudo-count to zero.
                    Vector<Double> mv = ObjectGetter.filter(merged, _x -> _x > 0);
                    // skip genes without any positive count
                    if (mv.size() == 0) {
                        continue;
                    }
                    mins.add(NumUtils.min(mv));
                }
                Collections.sort(mins);
                log.info("min distrib: %s", NumUtils.getNumInfo(mins).getInfoWithQ());
                // The pseudo-count is the value at the 10% position of the sorted minima; with 25
                // minima that is index 2. If no gene has a positive count, mins is empty and
                // get(0) throws.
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
                    // Example with pseudo 1 and counts (3,7): prod = 4 * 8 = 32, the geometric
                    // mean is about 5.66, and gnorm is about 0.177. The pseudo-count enters only
                    // the geometric mean, not the counts being scaled.
                    double gnorm = 1.0 / Math.pow(prod, 1.0 / merged.size());
                    ObjectGetter.applyIndex(merged.size(), _i -> normdistribs.get(_i).add(merged.get(_i) * gnorm));
                }
                for (int i = 0; i < normdistribs.size(); i++) {
                    NumUtils.BasicNumberInfo<Double> bni = NumUtils.getNumInfo(normdistribs.get(i));
                    System.out.printf("sample: %d distrib: %s\n", i, bni.getInfoWithQ());

                    // The median of the sample's scaled values becomes its size factor.
                    double Fi = bni.median;
                    deseq_factor.put(i, Fi);

                    // Only j < i is visited, so deseq_factor already holds every Fj that is read
                    // here.
                    for (int j = 0; j < i; j++) {
                        double Fj = deseq_factor.get(j);
                        deseq_pair2bg.put(UPair.createU(i, j), Fi / Fj);
                        deseq_pair2bg.put(UPair.createU(j, i), Fi / Fj);
                    }

                    // Maps the combined index to a within-condition index: with reps1 = 3, sample
                    // 4 gets offset -3 and lands in slot 1 of the condition-2 vector. The boolean
                    // offset == 0 selects the condition-1 vector.
                    int offset = i >= ts.reps1 ? -ts.reps1 : 0;
                    ts.BG.get(offset == 0).set(i + offset, Fi);
                    ts.BGV.set(i, Fi);
                }
                log.info("BG: %s\n", ts.BG);
            }
        }

        static class GeneInfo {
            DiffG dg;
            Vector<Pair<UPair<Integer>, SingleDiff>> repl_infos;
            Vector<SingleDiff> bgdiffs = null;
        }

        /**
         * getScore caches min(l, h) on its first call, so later changes to l or h do not change
         * it, while getMaxProb is recomputed on each call.
         */
        static class SingleDiff {
            double meanlevel;
            double l, h;
            double corr_fc;
            Double score = null;

            public Double getMaxProb() {
                return Math.max(l, h);
            }

            public Double getScore() {
                if (score != null) {
                    return score;
                } else {
                    score = Math.min(l, h);
                    return score;
                }
            }

            @Override
            public String toString() {
                return String.format("<l:%2.3f h: %2.3f corrfc: %2.3f>", l, h, corr_fc);
            }
        }

        /**
         * Holds a Beta distribution over the share of the first signal. Both raw signals get +1 as
         * the parameters, while minsignal and maxsignal keep the raw values.
         */
        static class RPInfo {
            double alpha, beta;
            double fc_lower, fc_upper;
            Double fc = null;
            double minsignal, maxsignal;

            RPInfo(double alpha, double beta, double cred) {
                // The +1 keeps both Beta parameters positive even for zero counts.
                this.alpha = alpha + 1;
                this.beta = beta + 1;
                minsignal = Math.min(alpha, beta);
                maxsignal = Math.max(alpha, beta);
            }

            /**
             * Reads the static cred field, not the constructor argument.
             */
            void calcFC() {
                BetaDistribution bd = new BetaDistribution(alpha, beta);

                double lower = bd.inverseCumulativeProbability(cred / 2);
                double upper = bd.inverseCumulativeProbability(1 - cred / 2);

                // Converts a proportion q to log2(q / (1 - q)); for q = 0.8, 1/0.8 - 1 = 0.25 and
                // -log2(0.25) = 2.
                fc_lower = -NumUtils.logN((1.0 / lower) - 1, 2);
                fc_upper = -NumUtils.logN((1.0 / upper) - 1, 2);
                // The fold change is the midpoint of the two interval bounds on the log2 scale.
                fc = 0.5 * (fc_lower + fc_upper);
            }

            @Override
            public String toString() {
                return String.format("%2.2f vs %2.2f", alpha, beta);
            }

            /**
             * Returns the Beta mass between the two bounds; for signals 0 and 0, which give
             * Beta(1,1), bounds 0.25 and 0.75 give 0.5.
             */
            public double getMinProb(double b_lower, double b_upper) {
                BetaDistribution bd = new BetaDistribution(alpha, beta);
                double pl = bd.cumulativeProbability(b_lower);
                double ph = bd.cumulativeProbability(b_upper);
                return ph - pl;
            }
        }

        public enum EBROWSER_INPUT {
            PDATA("p_data.txt"),
            EXPRS("exprs.txt"),
            FDATA("f_data.txt");

            public String filename;

            EBROWSER_INPUT(String n) {
                filename = n;
            }
        };
    }

    /**
     * Writes a header and one row per parameter setting to out. When de_script is non-null, each
     * row also gets columns for the three methods the script is expected to produce.
     */
    static void test(File out, File de_script) {
        PrintWriter pw = FileUtils.getWriter(out);
        pw.printf("ngenes\tnrep1\tnrep2\tdiffgenes\tread_mean\tfc_mean\tcount_sd\tAUROC\tAUPRC\tprec\tsens");

        // This local class hides InData.TestSetup inside this method and only carries parameters;
        // rows are printed inline and write is never called.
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

        // The grid covers 4 * 4 replicate counts, 8 read means (5 to 640), 4 sds (2 to 16), 5 fold
        // changes (0.5 to 2.5) and 79 gene/diff combinations. Gene count 1000 allows only ndiff
        // 200, 500 and 800, and each of the other 19 gene counts allows four. That gives 202240
        // settings.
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
        // For each name the script must leave a file named after it with the suffix ".out" in the
        // working directory.
        Vector<String> expected = ObjectGetter.toVector("DESeq", "limma", "edgeR");
        if (de_script != null) {
            for (String exp : expected) {
                pw.printf("\t%s.sens\t%s.spec\t%s.AUROC\t%s.AUPRC", exp, exp, exp, exp);
            }
        }
        pw.printf("\n");

        // Each setting runs in its own lambda, and pw is shared by all of them, so rows are
        // written only inside the synchronized block below.
        ThreadUtils.runLambdas(tests, t -> {
            int NGENES = t.NGENES;
            int ndiff = t.ndiff;
            int read_mean = t.read_mean;
            double sd = t.sd, fc = t.fc;
            int i = t.i, j = t.j;
            System.out.printf("test %d x %d %d diff genes, read mean %d fc: %2.2f count sd: %2.2f \n", i, j, ndiff, read_mean, fc, sd);
            // The sd value is passed as a fraction, so 8 becomes 0.08. Read counts are drawn with
            // a standard deviation equal to their mean, and fold changes with a standard deviation
            // of half their mean.
            InData id = new InData(NGENES, ndiff, i, j, new NormalDistribution(read_mean, read_mean), sd / 100, new NormalDistribution(fc, fc * 0.5));
            HashSet<String> GENES = id.getInputGenes();
            id.condpair = UPair.createU("c1", "c2");

            HashMap<String, MEval> method_map = new HashMap<>();
            if (de_script != null) {
                // The temporary file is deleted and recreated as a directory. dir.list holds its
                // path, and the script receives it through -dirlist.
                File d = FileUtils.createTmpFile(new File("/tmp/"), "ebXXXXXX", "diff");
                d.delete();
                d.mkdirs();

                File dirlist = new File(d, "dir.list");
                FileUtils.writeString(d.getAbsolutePath() + "\n", dirlist);

                id.writeEBFormat(d);
                String invoke = String.format("%s -dirlist %s", de_script, dirlist.getAbsolutePath());
                ProcessRunner rp = ProcessRunner.runCommand(invoke, d, null);
                try {
                    // If reading the exit code throws, the whole process exits with -1, which
                    // stops all other running settings as well.
                    log.info("exit code: %d\n", rp.getExitCode());
                } catch (Exception e) {
                    log.error("while calc diffexp with scrpipt:\n>%s<\ngot exception: %s\n%s\n", invoke, e.getMessage(), ExceptionManager.getStackTrace(e));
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
                // Files are removed first because File.delete only removes an empty directory.
                for (File f : d.listFiles()) {
                    f.delete();
                }
                d.delete();
            }

            // The first vector is the set of calls under evaluation, and the second is the
            // reference each call is compared with by gene.
            UPair<Vector<DiffG>> r = id.calc2(id.true_genes, 0.25);
            Vector<DiffG> odv = r.getFirst();

            double LOWP = Math.pow(10, -15);
            // Turns p into -log10 p, clamped at 1e-15, so p = 0 scores 15 instead of infinity.
            Function<DiffG, Double> pg = (_d) -> -NumUtils.logN(Math.max(_d.pval, LOWP), 10);
            HashMap<String, DiffG> m1 = ObjectGetter.buildReverseMap(r.getFirst(), _d -> _d.gene);
            HashMap<String, DiffG> m2 = ObjectGetter.buildReverseMap(r.getSecond(), _d -> _d.gene);
            HashSet<String> trues = id.true_genes;
            SetInfo.minus(m1.keySet(), trues);
            SetInfo.intersect(trues, m1.keySet());

            // fill up with missing values
            HashSet<String> pred = ObjectGetter.mapToSet(odv, _d -> _d.gene);
            // True genes missing from the calls are added as fresh DiffG entries so the ROC still
            // counts them as positives.
            odv.addAll(ObjectGetter.map(SetInfo.minus(trues, pred), _d -> new DiffG(_d)));

            Vector<DiffG> shfl = NumUtils.sort(r.getSecond(), _d -> _d.pval, false);
            double CUTOFF = shfl.get((int) (shfl.size() * 0.1)).pval;
            Vector<DiffG> sorted = NumUtils.sort(odv, _d -> _d.pval);
            int err = 0;
            double treshold = 1;
            // Only genes with a reference entry change the threshold. A p-value above 0.1 ends the
            // search at that p-value. A call whose score is below its reference counts as an error
            // and moves the threshold to the reference p-value. The search stops once errors /
            // (position + 1) exceeds 0.05; for example, one error at position 9 gives 0.1 and
            // stops it. If the loop never breaks and no error occurs, the threshold stays 1.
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
            // A gene is called only if it is below the threshold and has an absolute fold change
            // above 0.5.
            Vector<DiffG> called = ObjectGetter.filter(odv, _d -> _d.pval < T && Math.abs(_d.fc) > 0.5);
            int ctrues = ObjectGetter.filteredSize(called, _d -> trues.contains(_d.gene));
            RocInfo ri = new RocInfo();
            // Genes are ranked by 1 - p and labelled by membership in the true set.
            ri.calc_roc(NumUtils.sort(ObjectGetter.map(odv, _dg -> Pair.create(1.0 - _dg.pval, trues.contains(_dg.gene))), _p -> _p.getFirst(), true), false);
            // Precision is ctrues / called.size() and recall is ctrues / trues.size(); with no
            // called genes both operands are 0 and precision prints as NaN.
            log.info("AUROC: %2.2f prec: %2.2f rec: %2.2f m: %s\n", 100 * ri.getAUROC(), ctrues * 100.0 / called.size(), ctrues * 100.0 / trues.size(), method_map);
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
    /**
     * Inside the test lambda this is shadowed by a local LOWP of 1e-15.
     */
    static final double LOWP = Math.pow(10, -25);
}
