/*
 * Estimates how far signal levels must be compressed so that fold changes between replicates of
 * the same genes stay consistent. Each gene record holds a name and two vectors of replicate
 * values. getLogNormFactor scores pairs of replicate values chosen by background index pairs. It
 * first fits a table of root levels per log-signal bucket from the raw fold changes within each
 * pair. When no log base is given, it then bisects a single root level, scoring each pair with
 * BetaPair and comparing an error quantile to a limit. Both paths fill one Downsampling object,
 * and optional diagnostic plots go into a list the caller supplies.
 */
package genome.diffexp;

import java.awt.image.BufferedImage;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Vector;

import lmu.utils.BetaUtils;
import lmu.utils.ImageUtils;
import lmu.utils.LogConfig;
import lmu.utils.Logger;
import lmu.utils.MapBuilder;
import lmu.utils.NumUtils;
import lmu.utils.ObjectGetter;
import lmu.utils.ThreadUtils;
import lmu.utils.UPair;
import lmu.utils.VectorUtils;
import lmu.utils.fdr.PerformanceResult;
import lmu.utils.plotting.PlotCreator;
import lmu.utils.tuple.Tuple3;

public class DiffExpEval {
   

   
   
  
    /**
     * Holds the input genes; the instance initializer gives each instance an empty gene vector
     * before any use.
     */
    public static class InData{
        /**
         * Each entry is a name, then the first-condition replicates, then the second-condition
         * replicates; getLogNormFactor reads the replicate counts from the first entry only and
         * indexes every entry by them.
         */
        public Vector<Tuple3<String, Vector<Double>, Vector<Double>>> genes;
        {
            genes = new Vector<Tuple3<String, Vector<Double>, Vector<Double>>>();
        }
        
        /**
         * Bundles the constraint and downsampling used with two performance results and the
         * per-entity results of one evaluation.
         */
        public static class PerfInfos{
           public  ReprConstraint rc;
                public Downsampling downsampling;
                public PerformanceResult lfc;
                public PerformanceResult t;
                public Vector<NormedDiffG> result;
        }
        public static class ReprConstraint{
            /**
             * Passed as the credibility argument both to BetaUtils when fitting the table and to
             * BetaPair when scoring pairs.
             */
            public double CRED=0.5;
            /**
             * Fraction into the sorted per-pair p-values at which the bisection reads its error;
             * 0.10 over 1000 entries reads index 100.
             */
            public double incons_entity_perc=0.10;
            /**
             * Error limit for the bisection: an error below it makes the tested root level the new
             * lower bound, otherwise the upper bound.
             */
            public double maxp=0.10;
            //quantile of the mean signals below which entities are ignored
            public double sigpercent=0.0;
            public Vector<Tuple3<Double,Double,Double>> sig2fc2pval=null;
            public String toString(){
                // The text leaves out sigpercent and sig2fc2pval.
                return String.format("CRED: %.3f max incons gen: %2.3f incons def p-val < %.4f",  CRED, incons_entity_perc, maxp);
            }
        }

    /**
     * Fills a Downsampling in two stages, a bucketed root-level table and then, only without an
     * explicit log base, a bisected single root level; an empty gene vector throws at the first
     * get(0).
     */
    public static Downsampling getLogNormFactor( Vector<Tuple3<String, Vector<Double>, Vector<Double>>> genes, Double SIGNAL_LEVEL_LOGBASE, ReprConstraint target, UPair<Vector<Double>> PREDEF_LIBRARY_FACTORS, Vector<BufferedImage> images ){
           
        final Logger log = LogConfig.getLogger();
          int reps1 = genes.get(0).get1().size();
          int reps2 = genes.get(0).get2().size();
          // Index pairs into the joined vector of first-condition then second-condition values;
          // both passes below use the same pairs.
          final Vector<UPair<Integer>> bgpairs = getRealAndBgPairs( reps1, reps2 ).getSecond();
          
          log.info("start get norm factor reps: %d,%d , %d entities treshold: %s bgpairs: %s", reps1, reps2, genes.size(), target, bgpairs);
           // Mean of the two condition means per gene, sorted so that the threshold below can be
           // read as a quantile by index.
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
           
           // Genes are processed in parallel packs of 100; each worker gathers its pairs locally
           // and merges them under a lock on the shared vector so that concurrent adds do not
           // interleave.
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
                               // Only the magnitude of the log2 ratio is kept, so the order of the
                               // two replicates in a pair does not matter.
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
           
           
           final double SLOGBASE = SIGNAL_LEVEL_LOGBASE == null ? 1.5 : SIGNAL_LEVEL_LOGBASE;
           
           HashMap<Integer, Vector<Double>> sig2errors = new HashMap<Integer, Vector<Double>>();
           // Buckets fold changes by the truncated log of their signal; signal 10 with base 1.5
           // gives 5.68, so key 5.
           for( UPair<Double> up : sig2fc_p )
               MapBuilder.updateV(sig2errors, (int)NumUtils.logN(up.getFirst(),SLOGBASE), up.getSecond());
           
           double maxv = NumUtils.max(sig2fc_p, _s -> _s.getSecond() );
           NumUtils.sort(sig2fc_p, _s -> _s.getFirst(), true);
           // Smallest fold change within the first tenth of the pairs sorted by signal, floored at
           // 0.1; together with suresig it is only logged.
           double besterr = Math.max( 0.1 , NumUtils.min(VectorUtils.slice(sig2fc_p, 0, (int)(0.1*sig2fc_p.size())), _s -> _s.getSecond() ) );
           double suresig = BetaUtils.getUnchangedBetaSignalLevel(0.1, besterr);
           log.info("max signal: %g weigt: %g", Math.pow(maxv, SLOGBASE), suresig);
           
           Vector<Double> quantiles25_each = ObjectGetter.toVector(0.10, 0.25,0.5, 0.25, 0.1);
           Vector<Double> quantiles75_each = ObjectGetter.toVector(0.1, 0.25, 0.5, 0.75,0.9);
           int idx = 0;
           
           
           // Pools bucket keys and their errors until enough errors have gathered for one fitted
           // point.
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
               // For example, buckets holding 300 and 250 errors pool to 550, and the value at
               // index 412 is stored under the smaller key; a final pool under 500 is never
               // stored.
               if( s.errs.size() < 500 ) continue;
               Collections.sort(s.errs);
               System.out.printf("next estimate: keys: %s distrib: <%2.3f, %2.3f> :: %s \n", s.sigs, 
                    s.errs.get((int)(0.1*s.errs.size())), s.errs.get((int)(0.9*s.errs.size())), NumUtils.getNumInfo(s.errs).getInfoWithQ() );
               double median = s.errs.get((int)(0.75*s.errs.size()));
               simple_fit.add(UPair.createU( NumUtils.min(ObjectGetter.map(s.sigs, _x -> _x+0.0)) , median ));
               s.clear();
           }
           ObjectGetter.apply( simple_fit, _p -> System.out.printf("\t%s\n", _p) );
           
           
           //monotonic
           double last = simple_fit.get(0).getSecond();
           for( int i = 1; i < simple_fit.size(); i++ ){
               if( simple_fit.get(i).getSecond() > last ) last = simple_fit.get(i).getSecond();       
               else simple_fit.get(i).setSecond(last);
           }
           
           
           ds.logint2beta=new HashMap<Integer, Double>();
           ds.SIGNAL_LEVEL_LOGBASE = SLOGBASE;
           // Each fitted error becomes a beta signal level at CRED and then a root level for the
           // bucket's representative signal, SLOGBASE to the power of the key.
           for( int i = 0; i < simple_fit.size(); i++ ){
               double bval = BetaUtils.getUnchangedBetaSignalLevel(target.CRED, simple_fit.get(i).getSecond());
               int sig = simple_fit.get(i).getFirst().intValue();
               double rootl = NumUtils.calcRootLevel(Math.pow(SLOGBASE, sig), bval);
               System.out.printf("i: %d sig: %d bval: %g which root: %g\n", i, sig, bval, rootl);
               ds.logint2beta.put(sig, rootl);
           }
           // A second running maximum over the root levels in the same key order keeps the table
           // monotone after that conversion.
           Vector<Integer> keys = ObjectGetter.toSortedVector( ds.logint2beta.keySet(), false );
           last = ds.logint2beta.get(keys.get(0));
           for( int i = 1; i < keys.size(); i++ ){
               double r = ds.logint2beta.get(keys.get(i));
               if( r > last ){
                   last = r;
                   continue;
               } else ds.logint2beta.put(keys.get(i), last);
           }
           
           
           
           // Keys k+1 through k+100 copy the first fitted key's root level, so signals past the
           // fitted range still find an entry.
           int k = simple_fit.get(0).getFirst().intValue();
           double bv = ds.logint2beta.get(k);
           int start = (k + 1);
           for( int i = start; i < start +100; i++ ) ds.logint2beta.put(i, bv); 
           
           // Keys from lastkey-1 down to 0 copy the last sorted key's value; with a negative
           // lastkey this loop does not run.
           int lastkey = keys.get(keys.size() -1 );
           last = ds.logint2beta.get(lastkey);
           for( int i = lastkey-1; i >= 0; i-- )  ds.logint2beta.put(i, last);
           // Walks upward from lastkey+1 to k, filling missing keys with the nearest lower value
           // present; with lastkey 5 and k 8, keys 6 and 7 take key 5's value.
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
            
            
            // Spread ratio of the upper to the lower quantile with one added to each; q1 9 and q3
            // 999 give 100, which is over 50, so the x axis goes to log scale.
            double change = (sigdist.quantiles.get(3) + 1) / (1 + sigdist.quantiles.get(1)); 
            boolean xlog = change > 50;
                
            pc.scatter("", sig2fc_p, _p -> _p.getFirst(), _p -> _p.getSecond() );
            // Overlays the fold change that BetaUtils expects for an unchanged entity at the
            // signal downsampled through the fitted table.
            pc.line("", sig2fc_p, _p -> _p.getFirst(), _p -> BetaUtils.signal2UnchangedFc(ds.downSample( _p.getFirst()), target.CRED) );
            pc.setLabels("signal intensity", "log2(FC)", null);
            pc.setLog(xlog, false);
            pc.setLimits(sigdist.min, sigdist.max, null, null);
            pc.setTitle("input signal vs within replicate foldchange scatter");
            BufferedImage bim1 = pc.getImage();
            
            
            // Keeps only points between the quantile entries at positions 1 and 3, matching the
            // plot's axis limits.
            pc.dens_scatter("", ObjectGetter.filter( sig2fc_p, _p -> _p.getFirst() >= sigdist.quantiles.get(1) && _p.getFirst() <= sigdist.quantiles.get(3)) , _p -> _p.getFirst(), _p -> _p.getSecond() );
            pc.line("", sig2fc_p, _p -> _p.getFirst(), _p -> BetaUtils.signal2UnchangedFc(ds.downSample( _p.getFirst()), target.CRED) );
            pc.setLabels("signal intensity", "log2(FC)", null);
            pc.setLog(xlog, false);
            pc.setLimits(sigdist.quantiles.get(1), sigdist.quantiles.get(3), null, null);
            pc.setTitle("input signal vs within replicate foldchange scatter 25 - 75 %%");
            BufferedImage bim2 = pc.getImage();
            
            Vector<Integer> sigk = ObjectGetter.toSortedVector(sig2errors.keySet(), true);
            // Plots the downsampled value at each bucket's representative signal.
            pc.line("", sigk, _k -> Math.pow(SLOGBASE, _k), _x -> ds.downSample(Math.pow(SLOGBASE, _x)) );
            pc.setLog(xlog, false);
            pc.setLabels("signal intensity", "DS(signal)", null);
            pc.setTitle("estimated downscaling");
            BufferedImage bim3 = pc.getImage();
            
            images.add( ImageUtils.concat(bim1, bim2, bim3) );
            pc.destroy();
           }
           ds.constraint=target;
           // Uses predefined library factors when given, otherwise factors from getDeSeqFactors.
           ds.BG = PREDEF_LIBRARY_FACTORS != null ? PREDEF_LIBRARY_FACTORS : getDeSeqFactors(genes);
           // With an explicit log base the table is the final result; otherwise it is cleared so
           // that the Downsampling relies on the single root level set below.
           if( SIGNAL_LEVEL_LOGBASE != null ){
               return ds;
           }
           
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
               // Identity for values under 1 or for C at most 1, so the first iteration leaves
               // signals unchanged; otherwise the C-th root.
               final ObjectGetter.MapGetter<Double, Double> norm =  _x -> _x < 1 ||  C <= 1 ? _x : NumUtils.rootN(_x, C) ;
               // These fields are overwritten on each iteration; after the loop they hold the last
               // tested level, while current has already moved on to the next midpoint.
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
                               // Expected log2 ratio from the library factors; subtracting it from
                               // the observed ratio removes library size differences.
                               double exp_fc = NumUtils.logN( b2 / b1, 2 );
                               double obs_fc = NumUtils.logN(c2 / c1, 2);
                               double sig = 0.5*(c1 + c2);
                               // Pairs whose mean signal falls below the quantile threshold are
                               // skipped.
                               if( sig < TRESHOLD ) continue;
                               double ds_sig = norm.get(sig);
                               // Adding one to each count keeps the ratio finite for zero counts;
                               // BetaPair compares the downsampled signal against that signal
                               // scaled by this ratio, with b2/b1 as the expected ratio.
                               double prop = (c2+1) / (c1+1);
                               BetaPair bp = new BetaPair(ds_sig, prop * ds_sig, b2/b1, 0, target.CRED );
                               double errp = bp.getBestP();
                               bs2f_g.add( Tuple3.create(sig, Math.abs(obs_fc-exp_fc), errp) );
                            }
                            // A gene with no pair above the threshold adds nothing; otherwise it
                            // adds the middle pair by p-value, index 1 of 3 pairs.
                            if( bs2f_g.size() == 0 ) return;
                            NumUtils.sort(bs2f_g, _p -> _p.get2(), false);
                            bs2f.add(bs2f_g.get( (int)( 0.5*bs2f_g.size() )));
                       });
                        // meansignals serves as the lock for both shared vectors.
                        synchronized( meansignals ){
                            meansignals.addAll( ObjectGetter.map( bs2f, _b -> _b.get0() ));
                            sig2fc.addAll(bs2f);
                        }
                        
                   },
                   20, 100, true, -1, null
               );
               
               NumUtils.sort( sig2fc, _t -> _t.get2()  ,false );
               ds.sig2fc2pval = sig2fc;
               // Reads the error at the incons_entity_perc position of the pairs sorted by
               // p-value.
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
               
               // A passing error moves the lower bound up to current; a failing one pulls the
               // upper bound down, and the next level is the midpoint.
               if( err < target.maxp ){
                   MINLB = current;
               } else MAXLB = current;
               double n = 0.5*(MAXLB + MINLB );
               LASTSTEP = Math.abs(current - n);
               current = n;
            }
           
          
           
           return ds;
           
           
       }
       
       /**
        * Uses a default ReprConstraint, estimates the downsampling with no log base, predefined
        * factors or images, and passes it with an empty string to the three-argument overload.
        */
       public PerfInfos calcReproducibilityFDR(HashSet<String> trues ){
           ReprConstraint rc = new ReprConstraint();
           return calcReproducibilityFDR( trues, getLogNormFactor( this.genes, rc, null, null ), "" );
       }
              
      
    }
    
   
   
   
}
