/*
 * Evaluates differential expression between two conditions, where each gene carries one value per
 * replicate in condition 1 and one per replicate in condition 2. calc2 tests every gene against
 * constant pseudo library sizes and returns Benjamini-Hochberg adjusted results for the real and
 * the shuffled call side by side. reproFdrWorker builds a background of scores from replicate
 * reshufflings and appends it to a shared vector under a lock. plot writes diagnostic images. The
 * nested types hold performance results, reproducibility constraints, downsampling settings and an
 * empirical background distribution of p-values.
 */
package genome.diffexp;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;
import java.util.function.Function;
import lmu.utils.ImageUtils;
import lmu.utils.IteratorUtils;
import lmu.utils.LogConfig;
import lmu.utils.Logger;
import lmu.utils.NumUtils;
import lmu.utils.ObjectGetter;
import lmu.utils.Pair;
import lmu.utils.SetInfo;
import lmu.utils.UPair;
import lmu.utils.VectorUtils;
import lmu.utils.fdr.BenjaminiHochberg;
import lmu.utils.fdr.PerformanceResult;
import lmu.utils.plotting.PlotCreator;
import lmu.utils.tuple.Tuple3;
import org.apache.commons.math3.distribution.NormalDistribution;

public class DiffExpEval {

    public static class InData {
        Logger log = LogConfig.getLogger();
        /**
         * Each entry is (gene name, condition-1 replicate values, condition-2 replicate values);
         * the methods below assume every gene has the same number of replicates per condition as
         * the first one.
         */
        public Vector<Tuple3<String,Vector<Double>,Vector<Double>>> genes = new Vector<Tuple3<String,Vector<Double>,Vector<Double>>>();

        Vector<Double> psums = null;

        
        /**
         * One per-gene result holding two probabilities l and h and a corrected fold change; the
         * score is the smaller of l and h and is cached after the first call.
         */
        static class SingleDiff {
                double meanlevel;
                double l,h,corr_fc;
                Double score = null;
        
                public Double getMaxProb() { return Math.max(l,h); }
        
                public Double getScore() {
                        if(score != null) return score;
                        score = Math.min(l,h);
                        return score;
                }
        
                public String toString() { return String.format("<l:%2.3f h: %2.3f corrfc: %2.3f>",l,h,corr_fc); }
        }

        /**
         * Sums the normed ranks of all diffs, locates that sum in sample_ranks by binary search,
         * clamped at zero, and turns the position into an empirical p-value; sample_ranks must be
         * sorted ascending. Example: position 4 among 99 samples gives (1+4)/(1+99) = 0.05, so the
         * result is never zero.
         */
        double getRankP(Vector<SingleDiff> ds, boolean use_high, Vector<Integer> sample_ranks, boolean verbose) {
                int ranksum = NumUtils.sum(ds, _sd -> getNormedRank(_sd, use_high, verbose));
		int rankpos = Math.max(0, VectorUtils.binarySearch(sample_ranks, ranksum).getSecond());
                if(verbose) System.out.printf("\tRANKSUM: %d position: %d (out of %d) distrib: %s\n",ranksum, rankpos, sample_ranks.size(), NumUtils.getNumInfo(sample_ranks).getInfoWithQ());
                return (1.0+rankpos)/(1.0+sample_ranks.size());
        }

        
        /**
         * Ranks each p-value within the sorted sampled_pvals, adds up the ranks with negative
         * search results counted as zero, then places the rank sum in sample_ranks as in the other
         * overload and returns (1+pos)/(1+n).
         */
        double getRankP(Vector<Double> pvals, Vector<Double> sampled_pvals, Vector<Integer> sample_ranks, boolean verbose) {
                int ranksum = 0;
                for(int i = 0 ; i < pvals.size() ; i++) {
                        int srank = VectorUtils.binarySearch(sampled_pvals, pvals.get(i)).getSecond();
                        if(verbose) System.out.printf("\tpval[%d] = %g rank found: %d from %d\n", i, pvals.get(i), srank, sampled_pvals.size());
                        ranksum += Math.max(0,srank);
                }
		int rankpos = Math.max(0, VectorUtils.binarySearch(sample_ranks, ranksum).getSecond());
                if(verbose) System.out.printf("\tRANKSUM: %d position: %d (out of %d)\n",ranksum, rankpos, sample_ranks.size());
                return (1.0+rankpos)/(1.0+sample_ranks.size());
        }



	/**
	 * Reads the replicate counts from the first gene, so genes must be non-empty. test2 returns
	 * two (fold change, p-value) pairs per gene: the first goes into the real list and the second
	 * into the shuffled list. Each list is then adjusted separately, writing the adjusted value
	 * into fdr.
	 */
	public UPair<Vector<DiffG>> calc2(HashSet<String> trues, double FC_SHIFT, Vector<SingleDiff> sdiffs) {
		int reps1 = ObjectGetter.first(genes).get1().size();
		int reps2 = ObjectGetter.first(genes).get2().size();

		Vector<Double> C1_SUMS = ObjectGetter.mapIndex(reps1,_i -> NumUtils.sum(genes, _t -> _t.get1().get(_i)));
		Vector<Double> C2_SUMS = ObjectGetter.mapIndex(reps2,_i -> NumUtils.sum(genes, _t -> _t.get2().get(_i)));

		// constant pseudo library sizes as background
		Vector<Double> FAKE1 = ObjectGetter.mapIndex(reps1,_i -> 10000000.0);
		Vector<Double> FAKE2 = ObjectGetter.mapIndex(reps2,_i -> 10000000.0);
		// Every replicate in both conditions gets the same background size, so no per-sample
		// normalization enters test2.
		UPair<Vector<Double>> BG = UPair.createU(FAKE1, FAKE2);

		Vector<DiffG> real = new Vector<DiffG>();
		Vector<DiffG> shuffled = new Vector<DiffG>();

		ObjectGetter.apply(genes, _t -> {
			DiffG d = new DiffG(_t.get0());
			UPair<UPair<Double>> r = test2(UPair.createU(_t.get1(),_t.get2()), BG, trues.contains(_t.get0()), FC_SHIFT, false, sdiffs);
			d.fc = r.getFirst().getFirst();
			d.pval = r.getFirst().getSecond();
			real.add(new DiffG(_t.get0(), r.getFirst()));
			shuffled.add(new DiffG(_t.get0(),r.getSecond()));
		});

		BenjaminiHochberg.adjust_pvalues(real, _d -> _d.pval, _p -> _p.getFirst().fdr = _p.getSecond());
		BenjaminiHochberg.adjust_pvalues(shuffled, _d -> _d.pval, _p -> _p.getFirst().fdr = _p.getSecond());

		return UPair.createU(real, shuffled);
	}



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
		// Pseudo count 1 keeps zero means finite. Example: means 7 and 1 give log2(8/2) = 1, and a
		// positive value counts as up in the title.
		HashMap<String,Double> tg2fc = ObjectGetter.buildMap(gtrues, _t -> NumUtils.logN((g2c1mean.get(_t)+1)/(g2c2mean.get(_t)+1),2.0));
		Vector<Double> tfcs = ObjectGetter.toVector(tg2fc.values());

		pc.cumhist("trues", tfcs, tfcs.size(), false, false);
		String title = String.format("got %d/%d of the trues up: %d, dn: %d", gtrues.size(), trues.size(), ObjectGetter.filteredSize(tfcs, _v -> _v > 0), ObjectGetter.filteredSize(tfcs, _v -> _v < 0));
		pc.setTitle(title);
		pc.setLabels("log2(FC)","freq", null);
		pc.writeImage(new File(od,"truefc.png"));


		Vector<Pair<String,Double>> libsizes = new Vector<Pair<String,Double>>();
		// Pass 0 handles condition 1 and pass 1 handles condition 2. tr_means and neg_means gain
		// one vector per pass, in the same gene order, so index k in both passes refers to the
		// same gene.
		for(int i = 0 ; i < 2 ; i++) {
			ObjectGetter.MapGetter<Tuple3<String,Vector<Double>,Vector<Double>>, Vector<Double>> tg = (i == 0 ? _t -> _t.get1() : _t -> _t.get2());
			Vector<Vector<Double>> all = ObjectGetter.map(genes, tg);
			Vector<Vector<Double>> tr = ObjectGetter.filter_and_map(genes, _t -> trues.contains(_t.get0()),tg);
			Vector<Vector<Double>> negs = ObjectGetter.filter_and_map(genes, _t -> !trues.contains(_t.get0()),tg);
	
			tr_means.add(ObjectGetter.map(tr, _v -> NumUtils.mean(_v)));
			neg_means.add(ObjectGetter.map(negs, _v -> NumUtils.mean(_v)));
	
			// The replicate count is taken from the first gene, so plot needs at least one gene.
			int nrep = all.get(0).size();
			for(int j = 0 ; j < nrep ; j++) {
				String nn = String.format("%s.%d", i == 0 ? "c1" : "c2", j);
				final int idx = j;
				// Library size of replicate j is the sum of that replicate's value over all genes;
				// label c1.0 is condition 1, replicate 0.
				libsizes.add(Pair.create(nn, NumUtils.sum(all, _v -> _v.get(idx))));
	
				// Each unordered replicate pair (j,k) with j<k is compared once, for non-true and
				// true genes separately; with 3 replicates that is (0,1), (0,2), (1,2).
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

					// One is added to each coordinate so zero values can be drawn on the log-log
					// axes set below.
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
	
					// The two panels are joined into one image named by 1-based condition and
					// 0-based replicate indices, e.g. cond1_0_2.png.
					ImageUtils.saveImage(ImageUtils.concat(bim1, bim2), new File(od, String.format("cond%d_%d_%d.png", i+1,j,k)));
				}
			}
		}

		// Bars are labelled in millions, e.g. a sum of 12,500,000 reads is shown as 12.50 Mio.
		pc.simple_barplot("", libsizes, _p -> String.format("%s: %2.2f Mio", _p.getFirst(), _p.getSecond()/1000000.0), _p -> _p.getSecond());
		pc.setTitle("libsizes");
		pc.writeImage(new File(od,"libsizes.png"));
		pc.setLabels("","reads", null);

		// Compares per-gene means of condition 1 against condition 2, first for true genes and
		// then for the rest, joined into one image.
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
	 * For each gene in pgenes it appends one score per supplied shuffled pairing plus one score
	 * from a level-ordered replicate swap into the local sps. It merges sps into the shared
	 * shuffled_ps only at the end, so other workers may run concurrently on other gene chunks.
	 */
	private void reproFdrWorker(HashMap g2meanval, double Q25, Vector shufflepairs, Vector BGV,  Function fn, double init_fc_shift, double CRED_TRESHOLD, double MAXG, UPair BG, int reps1, int TOREPLACE2, int C2IDX_OFFSET, int reps2, int TOREPLACE, Vector shuffled_ps, Vector pgenes ) {
		Vector<Double> sps = new Vector<>();
		for(Tuple3<String, Vector<Double>,Vector<Double>> t : (Vector<Tuple3<String, Vector<Double>,Vector<Double>>>) pgenes) {
			ObjectGetter.apply(shufflepairs, spv -> {
				// calc all beta probs for all shuffled pairings
				Vector<Pair<UPair<Integer>,BetaPair>> bps1 = (Vector) calcBetaPairs(t,spv,BGV,fn,init_fc_shift,CRED_TRESHOLD).getSecond();

				// mean complementary probabilities over all pairings
				double ml1 = NumUtils.mean(bps1, _p -> 1.0 - _p.getSecond().l);
				double mh1 = NumUtils.mean(bps1, _p -> 1.0 - _p.getSecond().h);
				sps.add(Math.min(ml1,mh1));
			});

			// little bit of normalization for 1/2 split                 
			Vector<Double> n1 = ObjectGetter.mapIndex(t.get1().size(), _i -> MAXG*t.get1().get(_i)/(Double)((Vector)BG.getFirst()).get(_i));
			// Each replicate value is scaled by MAXG over that replicate's background factor, so
			// the two conditions can be compared on one scale before choosing which side gives up
			// replicates.
			Vector<Double> n2 = ObjectGetter.mapIndex(t.get2().size(), _i -> MAXG*t.get2().get(_i)/(Double)((Vector)BG.getSecond()).get(_i));

			double m1 = NumUtils.mean(n1);
			double m2 = NumUtils.mean(n2);
			Vector<Pair<Double,Integer>> v2idx1 = NumUtils.sort(ObjectGetter.mapIndex(n1.size(),_i -> Pair.create(n1.get(_i), _i)), _p -> _p.getFirst(),false);
			Vector<Pair<Double,Integer>> v2idx2 = NumUtils.sort(ObjectGetter.mapIndex(n2.size(),_i -> Pair.create(n2.get(_i), _i)), _p -> _p.getFirst(),false);

			// swap replicates between the two conditions
			Vector<Integer> shuffled1 = new Vector<Integer>();
			Vector<Integer> shuffled2 = new Vector<Integer>();

			// Replicates are ordered by normalized level, lowest first. The condition with the
			// lower mean gives up its top TOREPLACE2 replicates. C2IDX_OFFSET moves condition-2
			// indices into the joint index space of BGV.
			if(m1 < m2) {
				// Group sizes stay reps1 and reps2; TOREPLACE2 must not exceed either count for
				// the slices to be valid. Example with 3 replicates each, TOREPLACE2 = 1 and
				// offset 3: group 1 gets the first two condition-1 entries and the first
				// condition-2 entry (index 3 or higher), and group 2 gets the last two condition-2
				// entries and the last condition-1 entry.
				shuffled1.addAll(VectorUtils.slice(ObjectGetter.map(v2idx1,_p -> _p.getSecond()), 0, reps1-TOREPLACE2));
				shuffled2.addAll(VectorUtils.slice(ObjectGetter.map(v2idx2,_p -> C2IDX_OFFSET+_p.getSecond()), TOREPLACE2,reps2));
				shuffled1.addAll(VectorUtils.slice(ObjectGetter.map(v2idx2,_p -> C2IDX_OFFSET+_p.getSecond()), 0, TOREPLACE2));
				shuffled2.addAll(VectorUtils.slice(ObjectGetter.map(v2idx1,_p -> _p.getSecond()),reps1-TOREPLACE2,reps1));
			} else {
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
		// Locking on shuffled_ps makes the append and the progress line atomic with respect to
		// other workers that lock on the same vector.
		synchronized (shuffled_ps) {
			shuffled_ps.addAll(sps);
			System.out.printf("got %d/%d bg calculations\n",(int) shuffled_ps.size(), (int) genes.size());
		}
	}


        /**
         * Plain holder bundling the constraint, downsampling setup, two performance results and
         * the normalized gene results of one evaluation.
         */
        public static class PerfInfos {
                public ReprConstraint rc;
                public Downsampling downsampling;
                public PerformanceResult lfc;
                public PerformanceResult t;
                public Vector<NormedDiffG> result;
        }


        /**
         * Defaults: credibility 0.5, at most 10% inconsistent entities, and an inconsistency
         * threshold of p < 0.1.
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
                 * Uses the size factors from getDeSeqFactors as the background pair.
                 */
                public Downsampling(Vector<Tuple3<String,Vector<Double>,Vector<Double>>> genes, ObjectGetter.MapGetter<Double, Double> norm) {
                        this(InData.getDeSeqFactors(genes), norm);
                }

                public Downsampling(UPair<Vector<Double>> BG, ObjectGetter.MapGetter<Double, Double> norm) {
                        this.BG = BG;
                        this.norm = norm;
                        // BGV places all condition-1 factors first, then all condition-2 factors,
                        // so a joint index is a condition-2 index only after the condition-1
                        // block.
                        this.BGV = VectorUtils.join(BG.getFirst(), BG.getSecond());
                }

                HashMap<Integer, Double> logint2beta = null;

                /**
                 * Replaces the normalization with an n-th root; level 2 gives the square root,
                 * e.g. 100 becomes 10.
                 */
                public void setRootNorm(double level) {
                        norm = _x -> NumUtils.rootN(_x,level);
                }

                /**
                 * When logint2beta is set, SIGNAL_LEVEL_LOGBASE must be non-null and the map must
                 * contain every integer level reached, or unboxing fails. Example: base 10 and v =
                 * 2500 give level 3, so v is rooted by the exponent stored for 3; otherwise the
                 * configured norm is applied.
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
		 * Empirical background built from a set of p-values; the constructor needs at least one
		 * value. Log statistics clamp p at 1e-17 so zero p-values stay finite.
		 */
		static class BgDistrib {
			Vector<Double> pvals;
			NormalDistribution nd;
			double factor = 0;
			NumUtils.BasicNumberInfo<Double> bni, logbni;
			double MINP = Math.pow(10,-17);
			Vector<Double> psums = null;

			public BgDistrib(Vector<Double> pvals) {
				this.pvals = NumUtils.sort(pvals, _p -> _p,false);
				double m95 = this.pvals.get((int)(0.95*this.pvals.size()));
				bni = NumUtils.getNumInfo(pvals);
				logbni = NumUtils.getNumInfo(pvals, _p -> NumUtils.logN(Math.max(MINP,_p),10.0));
				factor = 1.0;
				// The normal distribution is fitted to the raw p-values, not the log values used
				// by getZscore.
				nd = new NormalDistribution(bni.mean, bni.SD);
			}

			double getZscore(double pval) {
				return logbni.getZScore(NumUtils.logN(Math.max(MINP,pval),10.0));
			}

			/**
			 * Builds the distribution only once: later calls return at once even with a different
			 * num_samples, so every getPval call is compared against sums of the first sample
			 * count. Each of the distrib_depth entries sums num_samples -log10 p-values drawn at
			 * random with replacement; the sorted result allows binary search.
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

			double getPval(Vector<Double> values, boolean verbose) {
				// The first call builds one million sums before any p-value is returned.
				calcPsums(values.size(), 1000000);

				double ps = NumUtils.sum(values, _p -> -NumUtils.logN(Math.max(MINP,_p),10.0), 0.0);
				int rank = Math.max(0,VectorUtils.binarySearch(psums, ps).getSecond());
				if(verbose) System.out.printf("BGD.getPval :: got %s dist: %s\nps: %2.3f distrib: %s\nRANK: %d/%d\n", 
					ObjectGetter.map(ObjectGetter.toSortedVector(values, true),_p -> String.format("%2.3f",_p)),
					bni.getInfoWithQ(),ps,NumUtils.getNumInfo(psums).getInfoWithQ(), rank, psums.size());
				// Larger sums of -log10 p are more extreme, so the p-value counts entries at or
				// above the rank. Example: rank 999,990 of 1,000,000 gives 11/1,000,001, about
				// 1.1e-5.
				return (psums.size()-rank+1.0)/(1.0+psums.size());
			}

			/**
			 * Maps a p-value through the fitted normal CDF onto 0..maxrank and truncates. Example:
			 * CDF 0.3 with maxrank 100 and factor 1 gives 30.
			 */
			int getRank(double pval, int maxrank) { return (int)(nd.cumulativeProbability(pval)*maxrank*factor); }
		}


	}
}
