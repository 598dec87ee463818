/*
 * Scores differential expression between two conditions from replicate counts, using beta
 * distributions over the share of reads that one sample contributes to a pair. calcOne turns one
 * pair of counts and their library sizes into a SingleDiff holding tail probabilities `l` and `h`
 * against a background beta and a corrected log2 fold change. The instance calc methods join both
 * conditions' replicates into one vector, score every between-condition pair and optionally
 * collect background diffs. getMatchedPval and getZscoreSumPval then reduce those per-pair diffs
 * to a p-value and an `own_p` stored on the DiffG. getDeSeqFactors derives per-sample size
 * factors, and getBGRankSum keeps a sampled rank-sum null shared by all instances.
 */
package genome.diffexp;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Vector;
import java.util.function.Function;
import lmu.utils.LogConfig;
import lmu.utils.Logger;
import lmu.utils.MapBuilder;
import lmu.utils.NumUtils;
import lmu.utils.ObjectGetter;
import lmu.utils.Pair;
import lmu.utils.StringUtils;
import lmu.utils.UPair;
import lmu.utils.VectorUtils;
import lmu.utils.tuple.Tuple3;

import org.apache.commons.math3.distribution.AbstractRealDistribution;
import org.apache.commons.math3.distribution.BetaDistribution;
import org.apache.commons.math3.distribution.NormalDistribution;
import org.apache.commons.math3.special.Beta;

public class DiffExpEval {

    /**
     * When true, calcOne replaces the interval-based `l` and `h` with calcBetaDiff results between
     * the background and observed betas.
     */
    static boolean CALC_SUMPROB = false;
    static boolean USE_HELLINGER = false;

    // Computes per-pair beta-based differential values, samples background rank sums,
    // and derives matched-replicate p-values.
    public static class InData {
        Logger log = LogConfig.getLogger();
        public Vector<Tuple3<String, Vector<Double>, Vector<Double>>> genes = new Vector<>();

        /**
         * Only values strictly between 0 and 1 select the self-scaled background in calc; any
         * other value switches it to within-condition replicate pairs.
         */
        double INTERNAL_SD = 0.1;

        /**
         * Library-size factors per replicate pair; getFactor reads this map only when libcorr is
         * not DESEQ.
         */
        HashMap<UPair<Integer>, Double> pair2bg = new HashMap<>();

        DiffExpEval.LIBRARY_SIZE_CORR libcorr = DiffExpEval.LIBRARY_SIZE_CORR.DESEQ;
        HashMap<UPair<Integer>, Double> deseq_pair2bg = new HashMap<>();
        /**
         * Central mass of the background beta used for the bounds: 0.5 puts them at its 0.25 and
         * 0.75 quantiles.
         */
        static double cred = 0.5;

        /**
         * Static cache of sorted rank-sum samples keyed by (MAXRANK, tosample), shared by all
         * instances and guarded by getBGRankSum.
         */
        static HashMap<UPair<Integer>, Vector<Integer>> ranksum_sample = new HashMap<>();

        TestSetup _setup;

        Vector<SingleDiff >bgdiffs = new Vector<>();
        Vector<Integer> bgranksum;
        /**
         * Per-level background distributions; getZscoreSumPval looks these up for `h` and uses
         * merged_bg for `l`, so both must be filled before it runs.
         */
        HashMap<Integer, BgDistrib> level2bgdist = new HashMap<>();
        BgDistrib merged_bg = null;

        /**
         * Null until set; getZscoreSumPval dereferences both this and CHI2.
         */
        NormalDistribution NBIPARTITE = null;
        AbstractRealDistribution CHI2 = null;

        /**
         * Bundles a gene's DiffG with its per-pair diffs and a background list for later
         * inspection.
         */
        static class GeneInfo {
            DiffG dg;
            Vector<Pair<UPair<Integer>, SingleDiff>> repl_infos;
            Vector<SingleDiff > bgdiffs = null;
        }

        /**
         * Holds one pair's result: `l` and `h` are probabilities toward lower and higher
         * first-sample share, `corr_fc` a log2 fold change.
         */
        static class SingleDiff {
            /**
             * Mean of the two pseudocounted counts, e.g. counts 9 and 19 give 15.
             */
            double meanlevel;
            double l;
            double h;
            double corr_fc;
            Double score = null;

            public Double getMaxProb(){
                return Math.max(l, h);
            }

            /**
             * Caches min(l, h) on first call, so later changes to `l` or `h` do not alter the
             * returned score.
             */
            public Double getScore(){
                if (this.score!=null)
                    return this.score;
                return this.score = Math.min(l, h);
            }

            @Override
            public String toString(){ return String.format("<l:%2.3f h: %2.3f corrfc: %2.3f>", l,h, corr_fc);}

        }

        /**
         * Precondition: bgc1 must be nonzero when pre_bgfactor is null, and the derived factor
         * must be positive for the beta constructor.
         */
        static SingleDiff calcOne(double count1, double count2, double bgc1, double bgc2, Double pre_bgfactor, double FC_SHIFT, boolean is_true, boolean verbose){
            SingleDiff sd = new SingleDiff ();

            // A supplied factor wins; otherwise it is the ratio of the second to the first library
            // size.
            Double bgfactor = pre_bgfactor!= null? pre_bgfactor : bgc2/bgc1;

            // Adding one to each count keeps both shape parameters positive, so zero counts still
            // give a valid beta.
            double alpha = count1 + 1.0;
            double beta = count2 + 1.0;
            BetaDistribution bd = new BetaDistribution(alpha, beta);

            // Background beta uses the mean pseudocount for the first shape and scales the second
            // by bgfactor; with counts 9 and 19 and bgfactor 1 it is Beta(15, 15).
            double mincount = 0.5*(alpha+beta);
            sd.meanlevel = mincount;

            double _bg_factor = NumUtils.logN(bgfactor,2);
            BetaDistribution bgd = new BetaDistribution(mincount, bgfactor*mincount);
            // With cred 0.5 these are the 0.25 and 0.75 quantiles of the background beta.
            double bg_lower = bgd.inverseCumulativeProbability(cred/2.0);
            double bg_upper = bgd.inverseCumulativeProbability(1.0-cred/2.0);

            // -log2(1/x - 1) equals log2(x/(1-x)), turning a share into a log2 ratio; FC_SHIFT
            // then widens the interval on both sides.
            double bg_fc_lower = -NumUtils.logN(1.0/bg_lower - 1.0,2) - FC_SHIFT;
            double bg_fc_upper = -NumUtils.logN(1.0/bg_upper- 1.0,2) + FC_SHIFT;

            double lower_b = calcBetaDValue(bg_fc_lower);
            double upper_b = calcBetaDValue(bg_fc_upper);

            // `l` is the observed beta mass below the lower bound and `h` the mass above the upper
            // bound.
            double l = bd.cumulativeProbability(lower_b);
            double h = 1.0 - bd.cumulativeProbability(upper_b);

            // Observed 95% interval, used only for the fold change and verbose output.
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

            // Midpoint of the observed log2 ratio interval minus log2 of the background factor;
            // with equal libraries the factor term is zero.
            double corr_logfc = 0.5*(real_fc_lower + real_fc_upper) - NumUtils.logN(bgfactor,2);

            // Stored values are complements of the opposite tail: sd.l is 1 minus the upper-tail
            // mass and sd.h is 1 minus the lower-tail mass.
            sd.l = 1.0-h;
            sd.h = 1.0-l;
            sd.corr_fc = corr_logfc;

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
         * May return null when the pair has no stored factor, in which case calcOne falls back to
         * the library-size ratio.
         */
        Double getFactor(UPair<Integer> p){
            switch (libcorr){
                case DESEQ: return this.deseq_pair2bg.get(p);
                default:
                    return this.pair2bg.get(p);
            }
        }

        /**
         * Pair indices address both the data and background vectors, so both must be laid out in
         * the same replicate order.
         */
        SingleDiff calcOne(Vector<Double> data, Vector<Double> bg, UPair<Integer> up, double FC_SHIFT, boolean is_true, boolean verbose){
            return calcOne(data.get(up.getFirst()), data.get(up.getSecond()), bg.get(up.getFirst()), bg.get(up.getSecond()), getFactor(up), FC_SHIFT, is_true, verbose);
        }

        /**
         * Precondition: pairs must be non-empty, since the sorted lists are indexed at
         * pairs.size()-1.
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

            // Sorting descending puts the smallest value at index ntest.
            Collections.sort(lv); Collections.reverse(lv);
            Collections.sort(hv); Collections.reverse(hv);

            int ntest = pairs.size()-1;
            double p1 = lv.get(ntest).doubleValue();
            double p2 = hv.get(ntest).doubleValue();

            // The larger of the mean `l` and mean `h` decides the reported value, returned as 1 -
            // p beside the mean corrected fold change.
            double p = Math.max(NumUtils.mean(lv).doubleValue(), NumUtils.mean(hv).doubleValue());

            if (verbose)
                System.out.printf("RESULT: label: %s lv: %s hv: %s :: %g\n", is_true, lv,hv, p);

            return UPair.createU(NumUtils.mean(fcs), 1.0 - p);
        }

        public UPair<Vector<DiffG>> calc2(HashSet<String> trues, double FC_SHIFT){
            return calc2(trues, FC_SHIFT, null);
        }

        /**
         * The cache key omits TOSAMPLE, so a later call with a different sample count gets the
         * vector built by the first call.
         */
        static synchronized Vector<Integer> getBGRankSum(int MAXRANK, int tosample, int TOSAMPLE){
            synchronized (ranksum_sample){
                Vector<Integer> bgranksum = ranksum_sample.get(UPair.createU(MAXRANK, tosample));
                if (bgranksum!=null)
                    return bgranksum;

                Logger log = LogConfig.getLogger();

                log.info("will sample: %d elems with %d entries maxrank: %d",TOSAMPLE, tosample,MAXRANK);
                bgranksum =  new Vector<>();
                // Each entry is the truncated sum of tosample uniform draws in [0, MAXRANK); with
                // MAXRANK 10 and tosample 3 entries fall in 0..29.
                for (int i=0; i< TOSAMPLE; i++)
                    bgranksum.add(NumUtils.sum(ObjectGetter.mapIndex(tosample,_i -> Math.random()*MAXRANK)).intValue());

                // Sorted so callers can look up quantiles of the sampled null.
                Collections.sort(bgranksum);
                ranksum_sample.put(UPair.createU(MAXRANK, tosample),bgranksum);
                log.info("sampling of ranksum ready");
                return bgranksum;
            }
        }

        /**
         * Runs the full per-gene path: score all between-condition pairs, then set the DiffG's
         * pval and own_p through getMatchedPval.
         */
        GeneInfo calc(DiffG dg, boolean verbose){
            // A fresh vector is passed as the background collector, so calc enters its background
            // branch; the GeneInfo below takes the instance's bgdiffs field instead.
            Vector<Pair<UPair<Integer>, SingleDiff>> singles = calc(getTestSetup(), getGene(dg.gene), null, 0.0, null, new Vector<>(),verbose);
            getMatchedPval(Pair.create(dg,singles),verbose);

            GeneInfo gi = new GeneInfo();
            gi.dg = dg;
            gi.repl_infos = singles;
            gi.bgdiffs = this.bgdiffs;

            return gi;
        }

        /**
         * Precondition for the within-condition branch: _bgdiffs must be non-null because addAll
         * is called on it unconditionally there.
         */
        Vector<Pair<UPair<Integer>, SingleDiff>> calc(TestSetup ts,Tuple3<String, Vector<Double>,Vector<Double>> _t, HashSet<String> trues, double FC_SHIFT, HashMap<Integer, Vector<SingleDiff >> _rep2bg, Vector<SingleDiff> _bgdiffs, boolean verbose){
            Vector<Pair<UPair<Integer>, SingleDiff>> rres = new Vector<>();

            // Pair indices refer to this joined vector: first-condition replicates first, then
            // second-condition ones.
            Vector<Double> mdata = VectorUtils.join(_t.get1(),_t.get2());
            boolean is_true = trues!=null && trues.contains(_t.get0());

            for (UPair<Integer> up : ts.getBetweenConitionPairs()){
                SingleDiff sd = calcOne(mdata, ts.BGV,  up, FC_SHIFT, is_true, verbose);
                rres.add(Pair.create(up, sd));
            }

            // Without either collector only the between-condition results are needed, so
            // background work is skipped.
            if (_rep2bg == null && _bgdiffs == null){
                return rres;
            }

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
                                    // Background values are printed in millions.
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

                        // Zero counts are skipped, so _rep2bg gets no entry for replicates with
                        // zero counts.
                        if (mdata.get(i)==0.0)
                            continue;

                        // Library sizes 1.0 and 1.0 make the derived factor exactly 1, so only
                        // HFACTOR separates the two counts.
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

                        if (_rep2bg!=null){
                            // A within-condition diff is recorded under both of its replicate
                            // indices.
                            MapBuilder.updateV(_rep2bg, up.getFirst(), sd);
                            MapBuilder.updateV(_rep2bg, up.getSecond(), sd);
                        }
                    }
                    _bgdiffs.addAll(g_bgdiffs);

                }

            return rres;

        }



        /**
         * Precondition: at least one gene must have a positive value, otherwise reading the
         * pseudocount from the empty list fails.
         */
        public static UPair<Vector<Double>> getDeSeqFactors(Vector<Tuple3<String,Vector<Double>,Vector<Double>>> genes){
            Logger log = LogConfig.getLogger();
            Vector<Double> mins = new Vector<>();
            for (Tuple3<String,Vector<Double>,Vector<Double>> t : genes){
                Vector<Double> merged = VectorUtils.join(t.get1(), t.get2());
                // Only positive values count toward a gene's minimum; all-zero genes are skipped.
                Vector<Double> mv = ObjectGetter.filter(merged, x -> x > 0.0);
                if (mv.size() == 0)
                    continue;
                mins.add(NumUtils.min(mv));
            }

            Collections.sort(mins);

            log.info("min distrib: %s", NumUtils.getNumInfo(mins).getInfoWithQ());
            // Pseudocount is the element at the 10% position of the sorted minima, e.g. index 5
            // for 50 genes.
            double pseudo = mins.get((int) (0.1 * mins.size()));
            log.info("psuedo: %2.2f", pseudo);

            // Replicate counts are taken from the first gene, so all genes must share that layout.
            int reps1 = genes.get(0).get1().size();
            int reps2 = genes.get(0).get2().size();

            UPair<Vector<Double>> BG = UPair.createU(ObjectGetter.mapIndex(reps1, i -> 1.0), ObjectGetter.mapIndex(reps2, i -> 1.0));

            Vector<Vector<Double>> normdistribs = ObjectGetter.mapIndex(reps1+reps2, i-> new Vector<Double>());

            for (Tuple3<String,Vector<Double>,Vector<Double>> t : genes){
                Vector<Double> merged = VectorUtils.join(t.get1(), t.get2());

                double prod = 1.0;

                for (int i=0; i<merged.size(); i++)
                    prod *= pseudo+merged.get(i);

                // Divides by the geometric mean of the pseudocount-shifted values, while the
                // normalized entry below uses the unshifted value.
                double gnorm = 1.0 / Math.pow(prod, 1.0 / merged.size());

                ObjectGetter.applyIndex(merged.size(), _i -> normdistribs.get(_i).add(merged.get(_i) * gnorm));
            }

            HashMap<Integer, Double> s2factor = new HashMap<>();
            for (int i=0; i< normdistribs.size(); i++){

                NumUtils.BasicNumberInfo<Double> bni = NumUtils.getNumInfo(normdistribs.get(i));
                log.info("sample: %d distrib: %s\n", i, bni.getInfoWithQ());

                // Each sample's factor is the median of its normalized values across genes.
                double Fi = bni.median;

                // Indices below reps1 go to the member selected by true; the rest shift down by
                // reps1, e.g. with reps1 3, index 3 becomes position 0 of the other vector.
                int offset = i >= reps1 ? -reps1 : 0;
                BG.get(offset==0).set((i + offset),Fi);

            }

            log.info("De-seq norm ready got : BG: %s\n", BG);

            return BG;
        }

        /**
         * Created lazily once and reused by all later calls; synchronized so concurrent first
         * calls share one instance.
         */
        public synchronized TestSetup getTestSetup(){
            if (_setup != null)
                return _setup;
            return _setup = new TestSetup();
        }

        void writeRankMatrix(Vector<Pair<UPair<Integer>, SingleDiff>> _r, Function<SingleDiff, Double> s2p){
            // Matrix size comes from the largest index seen on each side plus one, so absent pairs
            // print as null cells.
            int nrep1 = ((Integer) NumUtils.max(_r, _p -> _p.getFirst().getFirst())).intValue() + 1;
            int nrep2 = ((Integer) NumUtils.max(_r, _p -> _p.getFirst().getSecond())).intValue() + 1;

            String row = StringUtils.multiply("-----------", nrep2);

            System.out.printf("\n%s\n|%6s|", row, "");
            for (int i = 0; i < nrep2; i++)
                System.out.printf("%6d|", i);

            HashMap<UPair<Integer>, Double> vals = ObjectGetter.buildMap(_r, _p -> _p.getFirst(), _p -> s2p.apply(_p.getSecond()));

            for (int i = 0; i < nrep1; i++){
                System.out.printf("\n%s\n|%6d", row, i);
                for (int j = 0; j < nrep2; j++)
                    System.out.printf("|%6g", vals.get(UPair.createU(i, j)));
                System.out.printf("|\n");
            }
            System.out.printf("%s\n\n", row);
        }

        MatchedReplicates calcRelPairs(Vector<Pair<UPair<Integer>, SingleDiff>> data, Function<SingleDiff, Double> pvalgetter){
            return new MatchedReplicates(data, pvalgetter);
        }

        /**
         * Builds separate matched-replicate p-values for `h` and `l` from the same per-pair diffs
         * and keeps the stronger direction.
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
            // own_p is the mean of whichever direction has the smaller p-value; on a tie the `l`
            // mean is used.
            _r.getFirst().own_p = mr_h.pval < mr_l.pval ? hmean : lmean;
        }

        /**
         * Precondition: CHI2, NBIPARTITE, merged_bg and a level2bgdist entry for each diff's level
         * must all be set before calling.
         */
        void getZscoreSumPval(Pair<DiffG,Vector<Pair<UPair<Integer>, SingleDiff>>> _r, boolean verbose){
            Vector<SingleDiff> diffs =ObjectGetter.map(_r.getSecond(), _p -> _p.getSecond());

            double lmean = NumUtils.getNumInfo(diffs, _s -> _s.l).mean;
            double hmean = NumUtils.getNumInfo(diffs, _s -> _s.h).mean;

            if (verbose){
                System.out.printf("%s hmean: %2.3f %s (%s)\n\n", _r.getFirst().gene, hmean, StringUtils.formatDoubleCollection(ObjectGetter.toSortedVector( ObjectGetter.map(diffs, _s -> _s.h), true), "%.4f"  ), NumUtils.getNumInfo(diffs, _s -> _s.h).getInfoWithQ() );
            }

            Vector<Double> hzscores = ObjectGetter.map(diffs, _sd -> {
                // `h` z-scores use the distribution for the diff's level, while `l` z-scores below
                // use merged_bg.
                return level2bgdist.get(getLevel(_sd)).getZscore(_sd.h);
            });

            double hzmean = NumUtils.mean(hzscores).doubleValue();

            // The sum of z-scores is passed to the CHI2 cumulative distribution to give each
            // direction's p-value.
            double hpval = this.CHI2.cumulativeProbability(NumUtils.sum(hzscores).doubleValue());

            if (verbose)
                System.out.printf("hzscores: %s mean: %2.2f pval: %g\n\n", StringUtils.formatDoubleCollection(hzscores, "%2.2f"), hzmean, hpval);

            Vector<Double> lzscores = ObjectGetter.map(diffs, _sd ->  merged_bg.getZscore(_sd.l));

            if (verbose){
                System.out.printf("%s lmean: %2.3f %s (%s)\n\n", _r.getFirst().gene, lmean, StringUtils.formatDoubleCollection(ObjectGetter.toSortedVector( ObjectGetter.map(diffs, _s -> _s.l), true), "%.4f"  ), NumUtils.getNumInfo(diffs, _s -> _s.l).getInfoWithQ() );
            }

            double lzmean = NumUtils.mean(lzscores).doubleValue();

            double lpval = this.CHI2.cumulativeProbability(NumUtils.sum(lzscores).doubleValue());

            if (verbose)
                System.out.printf("lzscores: %s mean: %2.2f pval: %g\n\n", StringUtils.formatDoubleCollection(lzscores, "%2.2f"), lzmean, lpval);

            MatchedReplicates mr_h = calcRelPairs(_r.getSecond(), _sd -> _sd.h);
            MatchedReplicates mr_l = calcRelPairs(_r.getSecond() , _sd -> _sd.l);

            if (verbose){
                System.out.printf("HIGH check: %s\n", mr_h);
                System.out.printf("LOW check: %s\n", mr_l);
            }

          // Final p-value is the lower normal tail at minus the larger matched-replicate score, so
          // a higher score gives a smaller p-value.
          _r.getFirst().pval = NBIPARTITE.cumulativeProbability(-Math.max(mr_h.score, mr_l.score));
            // Here the direction for own_p is chosen by the chi-square p-values, not by the
            // matched-replicate scores.
            _r.getFirst().own_p = hpval < lpval ? hmean : lmean;

        }

    }
}
