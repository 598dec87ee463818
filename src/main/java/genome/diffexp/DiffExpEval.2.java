/*
 * Simulates or loads expression data for two conditions with replicates, and evaluates
 * differential expression between them. InData holds one row per gene, with the condition-1 and
 * condition-2 values, plus per-column totals. Its constructors fill it from a random simulation or
 * from tab-separated files, and compile recomputes the totals after genes are added by hand.
 * evalScale builds RPInfo records for every column pair in parallel, then calcFactors derives
 * per-column scale factors: first within condition 1, then within condition 2, then across
 * conditions. calc hands genes and totals to ProbFCCalculator, while test2 scores real
 * cross-condition column pairs against background pairs taken from within one condition.
 */
package genome.diffexp;
import genome.reads.readcount.foldchange.ProbFCCalculator;
import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;
import lmu.utils.EnumGetter;
import lmu.utils.FileUtils;
import lmu.utils.IteratorUtils;
import lmu.utils.LogConfig;
import lmu.utils.Logger;
import lmu.utils.MapBuilder;
import lmu.utils.NumUtils;
import lmu.utils.ObjectGetter;
import lmu.utils.Pair;
import lmu.utils.SetInfo;
import lmu.utils.ThreadUtils;
import lmu.utils.UPair;
import lmu.utils.VectorUtils;
import lmu.utils.tuple.Tuple3;
import org.apache.commons.math3.distribution.BetaDistribution;
import org.apache.commons.math3.distribution.NormalDistribution;

public class DiffExpEval {
	
    /**
     * Library-size correction modes; each constant registers its short name with EnumGetter so it
     * can be looked up by that name.
     */
    static enum LIBRARY_SIZE_CORR{ STRONGERHALF("sh"), STRONGERHALF_MEDIAN("shmedian"), ALL("all"), DESEQ("deseq"), TOTAL("total");
        String name;
        LIBRARY_SIZE_CORR(String name) { this.name = name; EnumGetter.add(name, this);}
        /**
         * Looks up a mode by its registered short name, for example "shmedian" gives
         * STRONGERHALF_MEDIAN.
         */
        public static LIBRARY_SIZE_CORR get(String n) { return (LIBRARY_SIZE_CORR)EnumGetter.get(n);}
    }

	public static class InData {

		Logger log = LogConfig.getLogger();

		/**
		 * One entry per gene: name, condition-1 replicate values, condition-2 replicate values;
		 * each gene needs the same replicate counts because column counts are read from the first
		 * gene.
		 */
		public Vector<Tuple3<String, Vector<Double>, Vector<Double>>> genes = new Vector<>();
		public HashSet<String> true_genes = new HashSet<>();
		/**
		 * Condition-2 totals are indexed from 0 even though condition-2 columns are numbered from
		 * nrep1 in the column pairs.
		 */
		UPair<Vector<Double>> total;// sum of each column

		/**
		 * Ratio between the two columns of a column pair, as filled in by calcFactors.
		 */
		HashMap<UPair<Integer>,Double> pair2bg = new HashMap<>();

		LIBRARY_SIZE_CORR libcorr = LIBRARY_SIZE_CORR.DESEQ;
		/**
		 * Half-width, in log2 units, of the fold-change window around the estimated shift; the
		 * beta values at its two edges feed only the log output in calcFactors.
		 */
		double tol = 0.35;
		/**
		 * Scale factor per global column index; the first column fixed in each group is set to 1.0
		 * and the others are derived relative to it.
		 */
		HashMap<Integer, Double> factor = new HashMap<>();
		boolean external_totals_set = false;
		/**
		 * Shared by every instance; evalScale lowers it to 0.05 before building RPInfo records, so
		 * later RPInfo constructions see the new value.
		 */
		static double cred = 0.5;

		static class SingleDiff {
			double meanlevel;
			double l;
			double h;
			double corr_fc;
			Double score = null;

			public Double getMaxProb() {
				return Math.max(l, h);
			}

			// lazily computed and cached minimum of l and h
			public Double getScore() {
				Double score;
				if(this.score != null) {
					score = this.score;
				} else {
					// Once cached, the score is not recomputed, so later changes to l or h are not
					// reflected.
					this.score = score = Math.min(l, h);
				}
				return score;
			}

			@Override
			public String toString() {
				return String.format("<l:%2.3f h: %2.3f corrfc: %2.3f>", l, h, corr_fc);
			}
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
			// Spacing between differential genes, for example 1000 genes and 100 diff gives step
			// 10, so genes 0, 10, ..., 990 differ; with ndiff larger than ngenes the step is 0 and
			// no index matches.
			int step = ndiff == 0 ? (ngenes + 1) : (int)(ngenes / (0.0 + ndiff));

			HashSet<Integer> diffidx = new HashSet<>();
			// When ngenes/ndiff is below 2 the spacing rounds down to 1, so exactly ndiff indices
			// are drawn at random instead.
			if(step == 1) {
				diffidx = ObjectGetter.toSet(ObjectGetter.shuffleN(IteratorUtils.rangev(ngenes), ndiff));
			}
			int diffcount = 0;
			for(int i=0; i< ngenes; i++) {
				// Gene mean is floored at 2.0 and the replicate spread scales with it, so the
				// coefficient of variation is SD_for_readcount.
				double mean = Math.max(2.0, readcount_distrib.sample());
				NormalDistribution nd = new NormalDistribution(mean, SD_for_readcount*mean);
				double factor = 1.0;
				String gn = "gene_"+i;
				if((step == 1 && diffidx.contains(i)) || (step>1 && (i % step) == 0)) {
					// Log fold changes are at least 0.3 in size and alternate up and down; for
					// example a draw of 1.0 on the second differential gene gives a factor of 2^-1
					// = 0.5 applied to condition 2 only.
					double logfc = Math.max(0.3, diff_distrib.sample());
					logfc*= (diffcount % 2 == 0 ? 1.0 : -1.0);
					factor = Math.pow(2.0, logfc);
					diffcount++;
					true_genes.add(gn);
				}
				final double F = factor;
				genes.add(Tuple3.create(gn, 
						ObjectGetter.mapIndex(nrep1, _i ->  Math.max(1.0, nd.sample())), 
						ObjectGetter.mapIndex(nrep2, _i ->  F * Math.max(1.0, nd.sample()) )));
			}
			// Column sums are taken after all genes are built, so they include the fold-change
			// factors.
			total = UPair.createU(
					ObjectGetter.map(IteratorUtils.rangev(nrep1), _i -> NumUtils.sum(genes, _t -> _t.get1().get(_i))),
					ObjectGetter.map(IteratorUtils.rangev(nrep2), _i -> NumUtils.sum(genes, _t -> _t.get2().get(_i))));
			System.out.printf("%d genes, %d diff got %d diff step: %d\n",
					ngenes,ndiff,true_genes.size(), step);
		}
		
		
		void calcFactors(HashMap<UPair<Integer>,Vector<RPInfo>> p2infos, Vector<UPair<Integer>> pairs, boolean between) {
			// TOTAL keeps raw totals and leaves factor and pair2bg untouched.
			if(libcorr == LIBRARY_SIZE_CORR.TOTAL)
				return;
			Vector<Pair<UPair<Integer>,Double>> p2signals = new Vector<>();
			log.info("LIBCORR type: %s\n", libcorr);
			// DESEQ delegates to getTestSetup and skips the strongest-half estimation below.
			if(libcorr == LIBRARY_SIZE_CORR.DESEQ) {
				getTestSetup();
				return;
			}
			for(UPair<Integer> up:pairs) {
				// Each pair keeps only the first half of its RPInfo list after sorting by
				// minsignal; its summed minsignal decides the order pairs are processed in.
				Vector<RPInfo> v = NumUtils.sort(p2infos.get(up), r -> r.minsignal, true);
				Vector<RPInfo> strongerhalf = VectorUtils.slice(v,0,(int)(v.size()*0.5));
				p2signals.add(Pair.create(up, NumUtils.sum(strongerhalf, r -> r.minsignal)));
				double 
                    aaa = NumUtils.sum(strongerhalf, _p -> _p.alpha-1.0),
				    abb = NumUtils.sum(strongerhalf, _p -> _p.beta-1.0);
			}
			// Pairs are visited in order of summed signal, so earlier pairs fix column factors and
			// later pairs touching two already-known columns only get their ratio recorded.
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
					// Ratio of summed beta-1 to summed alpha-1 over the kept half; for example
					// sums of 30 and 20 give 1.5.
					exp_fc = (Double)NumUtils.sum(strongerhalf, _p -> _p.beta-1.0) / (Double)NumUtils.sum(strongerhalf, _p -> _p.alpha-1.0);
					break;
				case STRONGERHALF_MEDIAN:
					exp_fc = Math.pow(2.0,-(Double)NumUtils.getNumInfo(strongerhalf, _s -> _s.fc).quantiles.get(2));
					break;
				case ALL:
					exp_fc =(Double)NumUtils.sum(v, _p -> _p.beta-1.0) / (Double)NumUtils.sum(v, _p -> _p.alpha-1.0) ;
					break;
				// Any other mode leaves the shift at 1.0, so the columns are treated as equally
				// scaled.
				default:
					break;
				}
				
				// For example exp_fc 2.0 gives logfc -1.0, and beta values are taken at -1.35 and
				// -0.65 with tol 0.35.
				double logfc = -NumUtils.logN(exp_fc, 2.0);
				double bval_lower = calcBetaDValue(logfc - tol),
                        bval_higher = calcBetaDValue(logfc + tol);
                final double BL = bval_lower,BH=bval_higher;

                // The probabilities computed here only feed the two log lines below.
                Vector<Pair<Double, RPInfo>> data = NumUtils.sort(ObjectGetter.map(strongerhalf, _r -> Pair.create(_r.getMinProb(BL, BH), _r)), _p -> _p.getFirst(), false);
                log.info("%s fccheck: %s",p.getFirst(),NumUtils.getNumInfo(data,_r -> _r.getFirst()).getInfoWithQ());
                log.info("fc: %2.3f at 20%%: %s\n",logfc, data.get((int)(0.2*data.size())));
				// Neither column known yet: the first becomes the reference with 1.0.
				if(f1 == null && f2 == null) {
					factor.put(p.getFirst().getFirst(),1.0);
					factor.put(p.getFirst().getSecond(),exp_fc);
					pair2bg.put(p.getFirst(), exp_fc);
					continue;
				} 
				// Only the second column is known: with f2 2.0 and exp_fc 4.0 the first gets 0.5
				// and the pair ratio is 0.25.
				if(f1 == null) {
					factor.put(p.getFirst().getFirst(), f2/exp_fc);
					pair2bg.put(p.getFirst(), 1.0/exp_fc);
					continue;
				}
				// Only the first column is known, so the second is scaled from it.
				factor.put(p.getFirst().getSecond(), f1*exp_fc);
				pair2bg.put(p.getFirst(), exp_fc);

			}
		}

		public void evalScale() {
			int reps1 = ObjectGetter.first(genes).get1().size();
			int reps2 = ObjectGetter.first(genes).get2().size();

			Vector<Double>  total1 = ObjectGetter.mapIndex(reps1, _i -> NumUtils.sum(genes, _t -> _t.get1().get(_i))),
					        total2 = ObjectGetter.mapIndex(reps2, _i -> NumUtils.sum(genes, _t -> _t.get2().get(_i)));
			UPair<Vector<UPair<Integer>>> pairs = getRealAndBgPairs(reps1, reps2);

			HashMap<UPair<Integer>, Vector<RPInfo>> p2infos = new HashMap<UPair<Integer>, Vector<RPInfo>>();

            // Changes the static cred for every instance, and it stays changed after this call.
            cred = 0.05;

            Vector<UPair<Integer>> allpairs = ObjectGetter.getPairs(IteratorUtils.rangev(reps1 + reps2),true);
            log.info("calc beta distribs on %d genes", genes.size());
            // Genes are handled in chunks of 100; each chunk fills its own map and merges it into
            // p2infos under a lock, since several workers write to the shared map.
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
			// Pairs with both columns in condition 1; a condition with a single replicate yields
			// no such pairs.
			Vector<UPair<Integer>> inc1 = ObjectGetter.filter(p2infos.keySet(), _p -> Math.max(_p.getFirst(),_p.getSecond()) < reps1);
			Vector<UPair<Integer>> inc2 = ObjectGetter.filter(p2infos.keySet(), _p ->  Math.min(_p.getFirst(),_p.getSecond()) >= reps1);
			
			// Within-condition passes run first, so each condition gets its own reference column,
			// and the cross-condition pass then finds both factors known and records only f2/f1.
			calcFactors(p2infos, inc1, false);
			log.info("factors: %s", factor);
			calcFactors(p2infos, inc2, false);
			log.info("factors: %s", factor);

			calcFactors(p2infos, between, true);
			
			log.info("factors: %s", factor);
			
		}

		public InData() {}
		
		public void addGene(String g, Vector<Double> c1, Vector<Double> c2) {
			genes.add(Tuple3.create(g, c1, c2));
		}
		public void compile() {
		    
		    // Fails on an empty gene list, since the replicate counts come from the first gene.
		    int nrep1 = genes.get(0).get1().size();
		    int nrep2 = genes.get(0).get2().size();
            Vector<Integer> r1 = ObjectGetter.toVector(IteratorUtils.getIntIterator(0, nrep1)),
		                    r2 = ObjectGetter.toVector(IteratorUtils.getIntIterator(nrep1, nrep1+nrep2));
		    
		    total = UPair.createU(
		            ObjectGetter.map(r1, _i -> NumUtils.sum(genes, _t -> _t.get1().get(_i))),
		            ObjectGetter.map(r2, _i -> NumUtils.sum(genes, _t -> _t.get2().get(_i-nrep1))));
		}

		public void setTotal(Vector<Double> t1, Vector<Double> t2) {
			// compile and the file constructor recompute total without checking this flag, so
			// calling them afterwards discards these totals.
			external_totals_set = true;
			this.total = UPair.createU(t1, t2);
		}

        public InData(File dir) {
            // Expects the files exprs.txt, f_data.txt and p_data.txt in the given directory.
            this(new File(dir,"exprs.txt"),new File(dir,"f_data.txt"), new File(dir,"p_data.txt"));
        }
        
		public InData(File expr, File f, File p_data) {
			// The second tab-separated field of each sample line is its condition; only 0 and 1
			// are counted, and expression columns are read as the nrep1 condition-0 samples
			// followed by the nrep2 condition-1 samples.
			Vector<Integer> conditions = ObjectGetter.map(FileUtils.getFieldSetIterator(p_data, "\t"), sp -> Integer.parseInt(sp[1]));

			int nrep1 = ObjectGetter.filteredSize(conditions, _c -> _c == 0),
			    nrep2 = ObjectGetter.filteredSize(conditions, _c -> _c == 1);
			Vector<Integer> r1 = ObjectGetter.toVector(IteratorUtils.getIntIterator(0, nrep1)),
	                        r2 = ObjectGetter.toVector(IteratorUtils.getIntIterator(nrep1, nrep1+nrep2));
			
			// Gene ids keep only the text before the first dot.
			Vector<String> ids = ObjectGetter.map(FileUtils.readCol(f, "\t", 0), _s -> _s.split("\\.")[0]);
			FileUtils.Converter c = new FileUtils.Converter();
			Iterator<String[]> it = FileUtils.getFieldSetIterator(expr, "\t"); 
            // The i-th expression row is paired with the i-th id, so both files must list genes in
            // the same order.
            for(int i=0; i< ids.size();i++) {
                c.set(it.next());
                genes.add(Tuple3.create(ids.get(i),
                        ObjectGetter.map(r1, _i -> c.toDbl(_i)),
                        ObjectGetter.map(r2, _i -> c.toDbl(_i))));
            }
			// Logs how many genes have at most one value below 1.0 and how many have none.
			log.info("%d/%d genes with max one zero, %d without zero", 
					ObjectGetter.filteredSize(genes, _t -> 1 >= ObjectGetter.filteredSize(VectorUtils.join(_t.get1(),_t.get2()), _c -> _c < 1.0)),
					genes.size(),
					ObjectGetter.filteredSize(genes, _t -> 0 >= ObjectGetter.filteredSize(VectorUtils.join(_t.get1(),_t.get2()), _c -> _c < 1.0)));

			total = UPair.createU(
					ObjectGetter.map(r1, _i -> NumUtils.sum(genes, _t -> _t.get1().get(_i))),
					ObjectGetter.map(r2, _i -> NumUtils.sum(genes, _t -> _t.get2().get(_i-nrep1))));

		}
		
		public HashSet<String> filterExpressed() {
			// Keeps only genes whose smallest value over all replicates is above 0, and narrows
			// true_genes to the genes that remain.
			genes = ObjectGetter.filter(genes, _t -> NumUtils.min(VectorUtils.join(_t.get1(), _t.get2())) > 0);
			if(true_genes != null)
				true_genes = ObjectGetter.toSet(SetInfo.intersect(true_genes, ObjectGetter.mapToSet(genes, _t ->_t.get0())));
			return true_genes;
		}
		
		HashSet<String> getInputGenes() {
			return ObjectGetter.mapToSet(genes, _t ->_t.get0());
		}

		public Vector<DiffG> calc() {
			ProbFCCalculator pfc = new ProbFCCalculator(ObjectGetter.buildMap(genes, _t ->_t.get0(), _t -> MapBuilder.build("c",_t.get1()).add("o",_t.get2())),
					MapBuilder.build("c", total.getFirst()).add("o", total.getSecond()));
			// Runs a single comparison with condition 1 as "c" and condition 2 as "o", and keeps
			// the result list of the first map entry.
			Vector<ProbFCCalculator.DiffResult> rv = ObjectGetter.first(pfc.calcFC(ObjectGetter.toVector(new UPair[]{UPair.createU("c","o")}), 1.0,null, 10,false, null, null, null).values());
			return ObjectGetter.map(rv, _d -> new DiffG(_d));
		}

		public UPair<UPair<Double>> test2(UPair<Vector<Double>> data, UPair<Vector<Double>> bg,  boolean is_true, double FC_SHIFT) {
			return test2(data, bg, is_true, FC_SHIFT, false, null);
		}

        public static UPair<Vector<UPair<Integer>>> getRealAndBgPairs(int nrep1,int nrep2) {
            Vector<UPair<Integer>> real_pairs = new Vector<UPair<Integer>>(), 
                    shuffled_pairs = new Vector<UPair<Integer>>();

            // Every unordered column pair i<j is split by whether it crosses conditions; for
            // nrep1=2, nrep2=2 the real pairs are (0,2),(0,3),(1,2),(1,3) and the background pairs
            // are (0,1),(2,3).
            for(int i=0;i< nrep1+nrep2;i++)
                for(int j= i+1; j < nrep1+nrep2;j++) {
                    Vector<UPair<Integer>> target = (i < nrep1 && j >= nrep1) ? real_pairs : shuffled_pairs;
                    target.add(UPair.createU(i, j));
                }

            return UPair.createU(real_pairs, shuffled_pairs);
        }
        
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
				// For example 4 background pairs against 6 real pairs add 2 copies, giving 6, and
				// the loop stops.
				int toall  = Math.min(shfl.size(),pairs.getFirst().size() - shfl.size());
				shfl.addAll(VectorUtils.slice(shfl,0,toall));
				shfl = ObjectGetter.shuffle(shfl,false);
			}
			// The real-pair result honours verbose, while the background result is always computed
			// quietly on as many pairs as there are real ones, or fewer if no background pairs
			// exist.
			return UPair.createU(
					test2(mdata, mbg, pairs.getFirst(), is_true, verbose, FC_SHIFT,null),
					test2(mdata, mbg, VectorUtils.slice(shfl,0,Math.min(shfl.size(),pairs.getFirst().size())), is_true, false,FC_SHIFT,null));
		}

		static Double calcBetaDiff(BetaDistribution bd1, BetaDistribution bd2, double fc_step) {

			double cred = 0.95;
			// Central 95% credible interval of bd1; this local cred hides the static field.
			double lower = bd1.inverseCumulativeProbability((1-cred)/2), upper = bd1.inverseCumulativeProbability(1-(1-cred)/2);

			// Turns a proportion p into log2(p/(1-p)); for example p 0.8 gives 1/0.8-1 = 0.25, and
			// -log2 of that is 2.
			double fc_lower = -NumUtils.logN(1.0/lower - 1.0,2), fc_upper = -NumUtils.logN(1.0/upper - 1.0,2);

			double sumprob = 0;

			// the passed step is ignored; the credible interval is scanned in 15 steps
			fc_step = (fc_upper-fc_lower)/15;
			// If the interval has zero width the loop never runs and 0 is returned; floating-point
			// steps can give 15 or 16 iterations.
			for(double fc = fc_lower;fc < fc_upper; fc+=fc_step) {
				double bv = DiffExpEval.calcBetaDValue(fc);
				// Adds, at each grid point, the chance that bd1 lies above the beta value times
				// the chance that bd2 lies at or below it.
				sumprob+=(1.0-bd1.cumulativeProbability(bv)) * bd2.cumulativeProbability(bv);
			}

			return sumprob;
		}
		
	}
}
