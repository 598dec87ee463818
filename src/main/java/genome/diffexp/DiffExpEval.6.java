/*
 * Scores how differently each gene behaves between two groups of replicates, and measures how well
 * those scores recover a given set of true genes. InData holds each gene's replicate values for
 * both conditions, plus background state built during a run. calcReproducibilityFDR builds
 * per-pair BetaPair comparisons and ranks them against p-values from shuffled labels, then
 * compares the result with a t-test through two PerformanceResult objects. calcRankTest builds
 * per-pair SingleDiff scores and groups the within-condition background diffs by level into
 * BgDistrib objects; getNormedRank reads those, so calcRankTest must run first.
 */
package genome.diffexp;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Vector;
import java.util.function.Function;
import lmu.utils.IteratorUtils;
import lmu.utils.LogConfig;
import lmu.utils.Logger;
import lmu.utils.MapBuilder;
import lmu.utils.NumUtils;
import lmu.utils.ObjectGetter;
import lmu.utils.Pair;
import lmu.utils.ThreadUtils;
import lmu.utils.Tuple;
import lmu.utils.UPair;
import lmu.utils.VectorUtils;
import lmu.utils.fdr.BenjaminiHochberg;
import lmu.utils.fdr.PerformanceResult;
import lmu.utils.fdr.RocInfo;
import lmu.utils.tuple.Tuple3;

import org.apache.commons.math3.distribution.AbstractRealDistribution;
import org.apache.commons.math3.distribution.NormalDistribution;

public class DiffExpEval {

	/**
	 * When set, calcRankTest scores each gene by sampled per-sample-pair rank sums instead of
	 * calling getMatchedPval.
	 */
	static boolean BGPERSAMPLE=false;

	public static class InData {
		/**
		 * Each tuple is gene name, condition-1 replicates, condition-2 replicates; replicate
		 * counts are read from the first gene only, so every gene must have the same counts.
		 */
		public Vector<Tuple3<String, Vector<Double>, Vector<Double>>> genes = new Vector<>();
		/**
		 * Relative spread from which calcRankTest derives LFACTOR and HFACTOR, 0.9 and 1.1 at the
		 * default of 0.1.
		 */
		double INTERNAL_SD=0.1;
		/**
		 * Replaced at the end of calcRankTest with each gene's per-pair diffs, keyed by its DiffG.
		 */
		HashMap<DiffG, Vector<Pair<UPair<Integer>, SingleDiff>>> dg2rankinfo = new HashMap<>();
		Vector<Double> sorted_pvals=null;
		/**
		 * Filled by all worker threads of calcRankTest under a lock; cleared when that method
		 * starts.
		 */
		Vector<SingleDiff> bgdiffs = new Vector<>();
		Vector<Integer> bgranksum;
		/**
		 * Rank cap passed to getBGRankSum and BgDistrib.getRank.
		 */
		int MAXRANK=10000;
		/**
		 * Background diffs grouped by getLevel; level2bgdist below holds one BgDistrib per level,
		 * built from both l and h of that level's diffs.
		 */
		HashMap<Integer, Vector<SingleDiff>> level2bgdiffs = new HashMap<>();
		HashMap<Integer, BgDistrib> level2bgdist = new HashMap<>();
		BgDistrib merged_bg=null;
		/**
		 * Both are zero-mean normals set in calcRankTest, with standard deviation equal to
		 * min(reps1, reps2) here and reps1+reps2 below.
		 */
		NormalDistribution NBIPARTITE=null;
		AbstractRealDistribution CHI2=null;

		/**
		 * Output of calcReproducibilityFDR: lfc evaluates genes by own_p, t by the t-test p-value,
		 * and result holds the per-gene rows both were built from.
		 */
		public static class PerfInfos {
			public ReprConstraint rc;
			public Downsampling downsampling;
			public PerformanceResult lfc;
			public PerformanceResult t;
			public Vector<NormedDiffG> result;
		}



		/**
		 * One comparison of a gene between two samples, holding the values l and h and a lazily
		 * cached score.
		 */
		static class SingleDiff {
			double meanlevel;
			double l;
			double h;
			double corr_fc;
			Double score=null;

			public Double getMaxProb() {
				return Math.max(l, h);
			}

			/**
			 * Caches min(l, h) on first call, so later changes to l or h are not seen; for l=0.2
			 * and h=0.7 the score stays 0.2.
			 */
			public Double getScore() {
				Double score;
				if (this.score!=null)
					score = this.score;
				else
					this.score=score=Math.min(l,h);
				return score;
			}


			@Override
			public String toString() {
				return String.format("<l:%2.3f h: %2.3f corrfc: %2.3f>", l, h, corr_fc);
			}
		}

		/**
		 * Requires a non-empty gene list and ds.BG holding one background value per replicate,
		 * ordered condition 1 then condition 2. Three parallel passes build background BetaPairs,
		 * real BetaPairs and shuffled p-values. Then each gene's own_p is ranked among the sorted
		 * shuffled values.
		 */
		public PerfInfos calcReproducibilityFDR(HashSet<String> trues, Downsampling ds, String prefix) {	
			PerfInfos result = new PerfInfos();
			result.downsampling=ds;


			double init_fc_shift=0;
			// Maps a mean count to its downsampled level using ds.
			Function<Double, Double> fn = _x->ds.downSample(_x);
			UPair<Vector<Double>> BG = ds.BG;

			// Indices 0..reps1-1 are condition 1 and the following ones condition 2, matching the
			// merged vectors built per gene below.
			Vector<Double> BGV = VectorUtils.join(BG.getFirst(), BG.getSecond());
			int reps1 = this.genes.get(0).get1().size();
			int reps2 = this.genes.get(0).get2().size();

			// The second list from getRealAndBgPairs supplies the background sample pairs; the
			// first, taken below, the real comparisons.
			Vector<UPair<Integer>> bgpairs = getRealAndBgPairs(reps1, reps2).getSecond();
			Vector<String> processed = new Vector<>();
			Vector<BetaPair> betaPairs = new Vector<>();


			// Packs of 100 genes run in parallel, each filling a local list that is merged under a
			// lock.
			ThreadUtils.runLambdas(VectorUtils.pack(this.genes,100), pgenes->{
				Vector<BetaPair> bps = new Vector<>();
				
				ObjectGetter.apply(pgenes, _t->{

					Vector<Double> merged = VectorUtils.join(_t.get1(), _t.get2());
					for (UPair<Integer> b : bgpairs) {
						double c1 = merged.get(b.getFirst()); 
						double c2 = merged.get(b.getSecond()); 

						// The pair's mean is downsampled to lc1 and lc2 keeps the +1 pseudocount
						// ratio; c1=9, c2=19 gives prop 2.0, so lc2 = 2*fn(14).
						double mean = 0.5*(c1+c2);
						double prop = (c2+1)/(c1+1);

						double lc1 = fn.apply(mean);
						double lc2 = prop * lc1;


						double b1 = BGV.get(b.getFirst());
						double b2 = BGV.get(b.getSecond());
						// Fold change the background alone predicts for this pair; b1=2, b2=3
						// gives 1.5.
						double exp_fc = b2/b1;
						BetaPair bp = new BetaPair(lc1,lc2,  exp_fc, init_fc_shift,0.5);
						bps.add(bp);
					}

				});
				// The lock on betaPairs also guards processed and keeps the progress line
				// consistent.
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
			Vector<UPair<Integer>> cpairs = getRealAndBgPairs(reps1, reps2).getFirst();


			Vector<Pair<DiffG, Vector<Pair<UPair<Integer>, BetaPair>>>> diff = new Vector<>();
			double CRED_TRESHOLD=0.5;
			// Each gene is turned into BetaPairs over the real pairs by calcBetaPairs, in packs of
			// 500.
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
			int NUM_BP = 100000;
			Vector<Double> bgp = new Vector<>(); 
			// Each background sample averages getBestP over npairs BetaPairs drawn with
			// replacement, so betaPairs must not be empty.
			for (int i=0;i<NUM_BP;++i) {
				Vector<Double> r = ObjectGetter.mapIndex(npairs, _i->betaPairs.get((int)(Math.random()* betaPairs.size())).getBestP());
				bgp.add(NumUtils.mean(r));
				if (i!=0 && i% 100000 == 0)
					System.out.printf("got %d sampled bg pvals\n", bgp.size());
			}

			Collections.sort(bgp);
			
			System.out.printf("BG : %s\n", NumUtils.getNumInfo(bgp).getInfoWithQ());



			double MAXG = NumUtils.max(BGV);
			// Condition-2 samples start at index reps1 in the joined vectors.
			int C2IDX_OFFSET = reps1;
			///create approx shuffled pvals by aggressive shuffling indices but shuffle them around for all genes

			//figure out a nice set of shuffle pairs
			int TOREPLACE = (int) (0.5*Math.min(reps1, reps2));
			Vector<Integer> label1 = ObjectGetter.mapIndex(reps1, _i->_i);
			Vector<Integer> label2 = ObjectGetter.mapIndex(reps2, _i->C2IDX_OFFSET+_i);

			int balance = Math.max(1, TOREPLACE-1);
			// With reps1=reps2=4, TOREPLACE is 2 and balance 1; balance never drops below 1.
			Vector<UPair<Vector<Integer>>> perms = ObjectGetter.toVector(new IteratorUtils.BalancedPermutationIterator(label1, label2, balance));
			Vector<Vector<UPair<Integer>>> shufflepairs = new Vector<>();

			HashSet<UPair<Tuple>> permset = new HashSet<>();
			//sample 15 should be enough
			for (UPair<Vector<Integer>> sp : ObjectGetter.shuffleN(perms, 15)) {
				// Key made from both sorted groups in sorted order, used only to report whether a
				// chosen permutation repeats one already taken.
				UPair<Tuple> k = UPair.createUSorted(Tuple.tupleFromCollection(ObjectGetter.toSortedVector(sp.getFirst(),true)), Tuple.tupleFromCollection(ObjectGetter.toSortedVector(sp.getSecond(),true)));


				System.out.printf("selected shuffle: %s vs %s key: %s got: %s\n", sp.getFirst(), sp.getSecond(), k, permset.contains(k));
				permset.add(k);
				shufflepairs.add(ObjectGetter.getPairs(sp.getFirst(), sp.getSecond()));
			}




			//shuffle pairs: shuffle only 1/4 of the reps
			int TOREPLACE2 = Math.max(1,(int) (0.25*Math.min(reps1, reps2)));

			// Per-gene sum of the two condition means; Q25 is the quantile at index 1 of their
			// distribution.
			HashMap<String, Double> g2meanval = ObjectGetter.buildMap(this.genes, _t->_t.get0(), _t->  NumUtils.mean(_t.get1())+NumUtils.mean(_t.get2()));
			NumUtils.BasicNumberInfo<Double> meansumdistrib = NumUtils.getNumInfo(g2meanval.values());
			double Q25 = meansumdistrib.quantiles.get(1);
			
			Vector<Double> shuffled_ps = new Vector<>();

			//collect shuffled p-values for each pack of genes
			ThreadUtils.runLambdas(VectorUtils.pack(genes,500), pgenes->_lambda$calcReproducibilityFDR$159(g2meanval, Q25, shufflepairs, BGV, fn, init_fc_shift,
					CRED_TRESHOLD, MAXG, BG, reps1, TOREPLACE2, C2IDX_OFFSET, reps2, TOREPLACE, shuffled_ps, pgenes),
					20,100,true,-1,null);

			Collections.sort(shuffled_ps);


			double MINP=Math.pow(10, -300);
			Vector<Double> FDRPs =ObjectGetter.toVector(new Double[]{0.05,0.25,0.5,0.75,0.95});




			System.out.printf("SHUFFLED PS: %s\n", NumUtils.getNumInfo(shuffled_ps).getInfoWithQ());

			final Vector<Double> BGP=shuffled_ps;

			ThreadUtils.runLambdas(VectorUtils.pack(diff,500), _diff->{

				for (Pair<DiffG, Vector<Pair<UPair<Integer>, BetaPair>>> p : _diff) {
					// Each pair contributes 1-l and 1-h; own_p is the smaller of the two means.
					Vector<Double> lpvals = ObjectGetter.map(p.getSecond(), _p->1 - _p.getSecond().l);
					Vector<Double> hpvals = ObjectGetter.map(p.getSecond(), _p->1 - _p.getSecond().h);
					double ml = NumUtils.mean(lpvals);
					double mh = NumUtils.mean(hpvals);

					p.getFirst().own_p = Math.min(ml, mh);
					p.getFirst().fc = NumUtils.mean(p.getSecond(), _p->_p.getSecond().fc);
					p.getFirst().beta_params = p.getSecond(); 
					// Empirical p-value with +1 correction so it is never zero; rank 4 among 999
					// shuffled values gives 5/1000 = 0.005.
					int rank = VectorUtils.binarySearch(BGP, p.getFirst().own_p).getSecond();
					p.getFirst().pval = (1.0+rank)/(1+BGP.size());
				}

			}, 20, 100, true, -1,null);


			Vector<DiffG> pred = ObjectGetter.map(diff, _p->_p.getFirst());
			// Benjamini-Hochberg adjustment writes fdr on each DiffG.
			BenjaminiHochberg.adjust_pvalues(pred, _d->_d.pval, (_p)->_p.getFirst().fdr=_p.getSecond());

			RocInfo roc  = new RocInfo();


			System.out.printf("BG: %s\n", BG);



			Vector<NormedDiffG> rv = new Vector<>();

			int ntp=0;
			int npred=0;

			// real_fdr is the running share of non-true genes in pred order, as a percentage: the
			// third gene with two trues so far gives 33.3.
			for (DiffG dg : pred) {
				ntp+= trues.contains(dg.gene) ? 1 : 0;
				npred++;
				NormedDiffG ndg = new NormedDiffG(dg);
				ndg.real_fdr=100.0*(npred-ntp)/npred;
				// Replaced by -log10, floored at 1e-300 so a zero p-value stays finite.
				ndg.own_p= -NumUtils.logN(Math.max(MINP,dg.own_p), 10);
				rv.add(ndg);

				Tuple3<String, Vector<Double>, Vector<Double>> t = getGene(dg.gene);
				// Each replicate is divided by its own background value and scaled by MAXG so the
				// samples become comparable.
				Vector<Double> n1 = ObjectGetter.mapIndex(t.get1().size(), _i->MAXG*t.get1().get(_i)/BG.getFirst().get(_i));
				Vector<Double> n2 = ObjectGetter.mapIndex(t.get2().size(), _i->MAXG*t.get2().get(_i)/BG.getSecond().get(_i));
				double m1 =NumUtils.mean(n1);
				double m2 = NumUtils.mean(n2);
				Vector<Double> l = m1<m2 ? n1 : n2;
				Vector<Double> h = m1<m2 ? n2 : n1;
				// Minimum of the higher group minus maximum of the lower one; positive only when
				// the groups do not overlap.
				ndg.separation = NumUtils.min(h) - NumUtils.max(l);
				ndg.DS = fn;
				ndg.tstat = NumUtils.getTTestStat(n1, n2);
				ndg.tpval=NumUtils.getTTestPvalue(n1, n2);
				ndg.normed_values=UPair.createU(n1, n2);
				ndg.siglevel = (double)NumUtils.mean(VectorUtils.join(t.get1(),t.get2()));

			}

			// tfdr is the Benjamini-Hochberg adjustment of the t-test p-values.
			BenjaminiHochberg.adjust_pvalues(rv, _d->_d.tpval, (_p)->_p.getFirst().tfdr=_p.getSecond());

			// Genes count as predicted positive when the matching FDR is at most 0.05; rank and
			// t_rank are written back into each row.
			result.lfc  = new PerformanceResult(prefix+" LFC", rv, _n->_n.own_p, _n->trues.contains(_n.gene), true, _n->_n.fdr<=0.05, (_n,_r)->_n.rank=_r);
			result.t =     new PerformanceResult(prefix+" T", rv, _n->_n.tpval, _n->trues.contains(_n.gene), false, _n->_n.tfdr<=0.05, (_n,_r)->_n.t_rank=_r);

			System.out.printf("OWN PERF: %s\n", result.lfc);
			System.out.printf("T PERF: %s\n", result.t);


			result.result=rv;
			return result;


		}





		/**
		 * Fills bgdiffs, level2bgdiffs, level2bgdist, merged_bg, bgranksum, sorted_pvals and
		 * dg2rankinfo as side effects, and returns DiffGs with pval, fdr, own_p and own_fdr set.
		 */
		public Vector<DiffG> calcRankTest(double FC_SHIFT,  HashSet<String> trues) {
			TestSetup setup = getTestSetup();

			//collect the bg diffg to comnpute a bg distribution
			bgdiffs.clear();
			HashMap<Integer, Vector<SingleDiff>> rep2bg = new HashMap<>();

			Logger log = LogConfig.getLogger();
			log.info("realpairs: %s\nbgpairs: %s\n", setup.getBetweenConitionPairs(), setup.getWithinConditionPairs());

			long t1 = System.currentTimeMillis();

			final double LFACTOR = 1-this.INTERNAL_SD;
			final double HFACTOR = 1+this.INTERNAL_SD;

			Vector<Pair<DiffG, Vector<Pair<UPair<Integer>, SingleDiff>>>> res = new Vector<>();

			//single prep tmps lists
			ThreadUtils.runLambdas(VectorUtils.pack(this.genes,500), pgenes->{

				HashMap<Integer, Vector<SingleDiff>> _rep2bg = new HashMap<>();
				Vector<SingleDiff> _bgdiffs = new Vector<>();
				Vector<Pair<DiffG, Vector<Pair<UPair<Integer>, SingleDiff>>>> _res = new Vector<>();

				ObjectGetter.apply(pgenes, _t->{

					DiffG d = new DiffG(_t.get0());
					// calc fills this pack's _rep2bg and _bgdiffs, which are merged into the
					// shared maps under the lock on res.
					Vector<Pair<UPair<Integer>, SingleDiff>> rres = calc(setup,_t, trues,FC_SHIFT, _rep2bg, _bgdiffs,false)  ;
					_res.add(Pair.create(d, rres));

				});

				synchronized (res) {
					res.addAll(_res);
					bgdiffs.addAll(_bgdiffs);
					ObjectGetter.apply(_rep2bg.entrySet(), _e->MapBuilder.updateVAll(rep2bg, _e.getKey(), _e.getValue()));
				}

			},20,100,true,-1,null);

			long t2 = System.currentTimeMillis();
			log.info("calc raw pvals took %2.2f sec", (t2-t1)/1000.0);


			// Built only after all threads finish, from replicate counts of the test setup.
			CHI2 = new NormalDistribution(0, setup.reps1+setup.reps2);
			NBIPARTITE = new NormalDistribution(0, Math.min(setup.reps1, setup.reps2));

			ObjectGetter.apply(bgdiffs, _sd->{
				MapBuilder.updateV(level2bgdiffs ,this.getLevel(_sd) ,_sd);
			});
			log.info("bg levels: %s\n", ObjectGetter.map(ObjectGetter.toSortedVector(level2bgdiffs.keySet(),true), _i->String.format("level: %d size: %d", _i,level2bgdiffs.get(_i).size())));

			Vector<Double> allpvs = new Vector<>();
			ObjectGetter.apply(level2bgdiffs.entrySet(), _e->{
				Vector<Double> pvals = ObjectGetter.map(_e.getValue(), _p->_p.l);
				pvals.addAll(ObjectGetter.map(_e.getValue(), _p->_p.h));
				BgDistrib bgd = new BgDistrib(pvals);
				level2bgdist.put(_e.getKey(), bgd);
				allpvs.addAll(bgd.pvals);
			});
			merged_bg = new BgDistrib(allpvs);


			HashMap<UPair<Integer>, Vector<Double>> rp2bg = new HashMap<>();
			for (UPair<Integer> up : setup.getWithinConditionPairs()) {
				// Union of both replicates' background diffs, with duplicates removed; both
				// replicates must have entries in rep2bg.
				HashSet<SingleDiff> sdiffs = ObjectGetter.toSet(rep2bg.get(up.getFirst()));
				sdiffs.addAll(rep2bg.get(up.getSecond()));

				//shuffle, truncated to a multiple of 10000 if larger
				Vector<SingleDiff> ssbg = ObjectGetter.shuffleN(sdiffs, (sdiffs.size() < 10000 ? sdiffs.size() : 
					sdiffs.size() - (sdiffs.size() % 10000)));
				Vector<Double> bgp = ObjectGetter.map(ssbg, _s->_s.getScore());
				Collections.sort(bgp);
				rp2bg.put(up,bgp);
			}



			int tosample = setup.reps1 * setup.reps2;
			int TOSAMPLE =   1000000;

			Vector<SingleDiff> sbg = ObjectGetter.shuffleN(bgdiffs, (bgdiffs.size() < 10000 ? bgdiffs.size() : 
				bgdiffs.size() - (bgdiffs.size() % 10000)));
			NumUtils.sort(sbg, _b->_b.getScore(),false);
			int rankstart = (int) (sbg.size() * 0.7);
			
			long TS = System.currentTimeMillis();
			log.info("got %d bg diffs will sample %d with %d pairs\n", sbg.size(), TOSAMPLE, tosample);
			// Rank-sum background from TOSAMPLE draws, each over tosample pairs.
			bgranksum  = getBGRankSum(MAXRANK, tosample, TOSAMPLE);
			sorted_pvals = ObjectGetter.map(sbg, _b->_b.getScore());
			if (BGPERSAMPLE) {

				//produce approximate per gene prb dist
				int MAXRPRANK = ObjectGetter.first(rp2bg.values()).size();
				Vector<Integer> RPRANKSUMSAMPLE = getBGRankSum(MAXRPRANK, tosample, TOSAMPLE);

				log.info("calc per sample pair p-values");
				for (int i=0;i<res.size();++i) {
					boolean real = trues.contains(res.get(i).getFirst().gene);
					double lmean = NumUtils.median(res.get(i).getSecond(), _s->_s.getSecond().l);
					double hmean = NumUtils.median(res.get(i).getSecond(), _s->_s.getSecond().h);

					DiffG dg = res.get(i).getFirst();
					int lranksum=0;
					int hranksum=0;
					for (Pair<UPair<Integer>,SingleDiff> p : res.get(i).getSecond())  {
						// Negative search results are clamped to rank 0 before summing.
						lranksum+=Math.max(0,VectorUtils.binarySearch(rp2bg.get(p.getFirst()),  p.getSecond().l).getSecond());
						hranksum+=Math.max(0,VectorUtils.binarySearch(rp2bg.get(p.getFirst()),  p.getSecond().h).getSecond());
					}


					// Smaller of the two directional rank sums is placed in the sampled rank-sum
					// background, with +1 correction.
					int rankpos = Math.max(0,VectorUtils.binarySearch(RPRANKSUMSAMPLE, Math.min(lranksum,hranksum)).getSecond());
					double rank_p = (1.0+rankpos)/(1+RPRANKSUMSAMPLE.size());

					// own_p is the median of whichever direction has the lower rank sum.
					res.get(i).getFirst().own_p=hranksum<lranksum ? hmean : lmean;
					res.get(i).getFirst().pval=rank_p;


				}

			} else {
				log.info("calc p-values");
				t1 = System.currentTimeMillis();

				// Each gene's p-values are set in parallel by getMatchedPval.
				ThreadUtils.runLambdas(res, _r->getMatchedPval(_r,false),20,100,true,-1,null);

				t2 = System.currentTimeMillis();
				log.info("calc p-vals took: %2.3f sec", (t2-t1)/1000.0);
			}

			this.dg2rankinfo = ObjectGetter.buildMap(res, _p->_p.getFirst(),_p->_p.getSecond());

			Vector<DiffG> rv =   ObjectGetter.map(res,_d->_d.getFirst());
			BenjaminiHochberg.adjust_pvalues(rv, _d->_d.pval,_p->_p.getFirst().fdr=_p.getSecond());
			// Separate Benjamini-Hochberg adjustments fill fdr from pval and own_fdr from own_p.
			BenjaminiHochberg.adjust_pvalues(rv, _d->_d.own_p,_p->_p.getFirst().own_fdr=_p.getSecond());
			return  rv;
		}

		/**
		 * Rank of h or l within the background of the diff's level, capped at MAXRANK;
		 * level2bgdist must already hold that level, so calcRankTest has to run first.
		 */
		int getNormedRank(SingleDiff sd, boolean use_high, boolean verbose) {
			BgDistrib bgd = level2bgdist.get(this.getLevel(sd));
			double signal =  use_high ? sd.h : sd.l;
			int srank = bgd.getRank(signal,this.MAXRANK);
			if (verbose)
				System.out.printf("\tcheck %2.3f  (val: %2.3f level: %d) in %d elems got rank: %d pval: %g  distrib  (F: %2.2f): %s\n", use_high ? sd.h : sd.l,sd.meanlevel,  getLevel(sd), bgd.pvals.size(), 
						srank,bgd.nd.cumulativeProbability(signal),bgd.factor,
						bgd.bni.getInfoWithQ());

			return srank;
		}
	}



}
