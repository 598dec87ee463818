/*
 * Holds one feature's replicate intensities for two conditions as a pair of vectors, plus a truth
 * label that the evaluation and plotting methods use to split measurements. Instance methods
 * derive log2 values, fold changes and t-test results from that pair. Static methods run these
 * tests over many measurements, adjust p-values with Benjamini-Hochberg and wrap the results in
 * PerformanceResult objects. Other static methods group sub-measurements under a parent, then sum
 * them, scale them or combine them with a pairwise ratio optimizer on several threads, or compute
 * per-replicate normalization factors that are multiplied into the data in place. The merged and
 * log caches fill lazily; addSignals and addData clear only merged.
 */
package empiRe;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map.Entry;
import java.util.Vector;
import java.util.function.BiFunction;
import java.util.function.Function;

import lmu.utils.DataTable;
import lmu.utils.FRuntimeException;
import lmu.utils.FileUtils;
import lmu.utils.FoldChangeOptimizer;
import lmu.utils.ImageUtils;
import lmu.utils.IteratorUtils;
import lmu.utils.LogConfig;
import lmu.utils.Logger;
import lmu.utils.MapBuilder;
import lmu.utils.NumUtils;
import lmu.utils.ObjectGetter;
import lmu.utils.RatioOptimizer;
import lmu.utils.StringUtils;
import lmu.utils.ThreadUtils;
import lmu.utils.UPair;
import lmu.utils.VectorUtils;
import lmu.utils.fdr.BenjaminiHochberg;
import lmu.utils.fdr.PerformanceResult;
import lmu.utils.plotting.PlotCreator;
import lmu.utils.tuple.Tuple3;

/**
 * Describes a generic sample, ID plus 1+* measured intensities for 2 conditions
 */
public class Measurement {
    
    /**
     * A value is usable when it is neither NaN nor exactly zero; negative values still pass this
     * test.
     */
    public static ObjectGetter.Filterer<Double> isOK = (Double d)-> !Double.isNaN(d) && d!=0d;
    /**
     * Drops unusable values before taking log2, so the result can be shorter than the input: [4,
     * 0, 16] gives [2, 4].
     */
    public static Function<Vector<Double>,Vector<Double>> okLogGetter = (Vector<Double> v) -> ObjectGetter.filter_and_map(v, isOK, d->NumUtils.logN(d, 2d));
    /**
     * Keeps positions by putting NaN where a value is unusable, so [4, 0, 16] gives [2, NaN, 4]
     * and indexes still match replicates.
     */
    public static Function<Vector<Double>,Vector<Double>> logGetter   = (Vector<Double> v) -> ObjectGetter.map(v,(d)->isOK.filter(d) ? NumUtils.logN(d, 2d) : Double.NaN);
    
    String id;
    /**
     * Charge and modification are set only by the longer constructors and stay null otherwise.
     */
    Integer charge;
    String modification;
    
    /**
     * fc is a log2 ratio of condition 2 over condition 1. The p-values default to 1, so a
     * measurement that calcT skips is never below an FDR cutoff. The fdr fields are filled by the
     * Benjamini-Hochberg pass in doTtest.
     */
    public double
            fc,
            t_pval=1d,
            t_fdr,
            t_log_pval=1d,t_log_fdr;
    
    /**
     * calcT sets weight to -log10 of the raw p-value, so p = 0.01 gives 2. stat and log_stat stay
     * 0 when calcT returns early.
     */
    double weight,stat=0d,log_stat=0d;
    /**
     * Ground-truth label that the performance results, histograms and scatter plots use to
     * separate measurements.
     */
    public boolean is_true; //missing: never !!
    
    /**
     * The first vector holds condition 1 replicates and the second holds condition 2; get(true)
     * selects the first.
     */
    UPair<Vector<Double>> data;
    /**
     * Lazily built concatenation of condition 1 then condition 2 values, cleared by addSignals and
     * addData.
     */
    Vector<Double> merged;
    
    /**
     * Lazily filled log2 caches; no method here resets them, so values read before a data change
     * persist.
     */
    UPair<Vector<Double>> logValueCache=null; UPair<Vector<Double>> usableLogCache=null;
    
    /**
     * Difference of mean usable log2 values, i.e. log2 of the ratio of geometric means. For
     * example, condition 1 [2, 8] has logs [1, 3] with mean 2, and condition 2 [16] has log 4,
     * which gives 2. Zeros and NaN are excluded.
     */
    public double getMeasurableFoldChange(){
        UPair<Vector<Double>> logvalues = this.getUsableLogValues();
        double
                mean1 = NumUtils.mean(logvalues.getFirst()),mean2 = NumUtils.mean(logvalues.getSecond());
        return mean2-mean1;
    }
    
    /**
     * Leaves charge and modification null.
     */
    public Measurement(String id, Vector<Double> c1, Vector<Double> c2){
        this.id = id;
        data = UPair.createU(c1,c2);
    }
    /**
     * Same as the three-argument form, but also sets the truth label.
     */
    public Measurement(String id, Vector<Double> c1, Vector<Double> c2,boolean is_true){
        this(id,c1,c2);
        this.is_true=is_true;
    }
    
    public Measurement(String id, Integer charge, Vector<Double> c1, Vector<Double> c2){
        this.id = id;
        this.charge = charge;
        data = UPair.createU(c1,c2);
    }
    
    public Measurement(String id, Integer charge, String modification, Vector<Double> c1, Vector<Double> c2){
        this.id = id;
        this.charge = charge;
        this.modification = modification;
        data = UPair.createU(c1,c2);
    }
    public String getId(){ return id; }
    public String getMod(){ return modification; }
    public Integer getCharge(){ return charge; }
    
    
    /**
     * Position-preserving log2 values of both conditions, computed once and then served from the
     * cache.
     */
    public UPair<Vector<Double>> getLogValues(){
        if(logValueCache!=null) return logValueCache;
        return (logValueCache=UPair.createU(logGetter.apply(data.getFirst()),logGetter.apply(data.getSecond())));
    }    
    
    /**
     * Usable-only log2 values. Each vector can be shorter than the condition's replicate count.
     */
    public UPair<Vector<Double>> getUsableLogValues(){
        if(usableLogCache!=null) return usableLogCache;
        return (usableLogCache=UPair.createU(okLogGetter.apply(data.getFirst()),okLogGetter.apply(data.getSecond())));
    }
    
    /**
     * The copy carries id, charge, modification, label and the data vectors (through cloneVector).
     * Test results and caches are not carried, so the copy starts with p-values of 1.
     */
    public Measurement clone(){
        Measurement m = new Measurement(this.id,this.charge,this.modification,ObjectGetter.cloneVector(this.data.getFirst()),ObjectGetter.cloneVector(this.data.getSecond()));
        m.is_true=this.is_true;
        return m;
    }
    public int getNumRep(boolean firstcond){ return data.get(firstcond).size(); }
    /**
     * Removes the replicate in place and returns this so calls can be chained.
     */
    public Measurement removeReplicate(boolean firstcond,int idx){ data.get(firstcond).removeElementAt(idx); return this; }
    public Measurement removeData(){ data.getFirst().clear(); data.getSecond().clear(); return this; }
    public Vector<Double> getMerged(){
        if(merged!=null) return merged;        
        return (merged = VectorUtils.join(data.getFirst(),data.getSecond()));
    }
    /**
     * Counts strictly positive replicates in one condition; zeros, negatives and NaN do not count.
     */
    public int getNumNotNull(boolean first){ return ObjectGetter.filteredSize(data.get(first),(v)->v>0d); }
    /**
     * Keeps only positive values per condition and runs either the equal-variance test (when
     * homeostatic is set) or the other t-test on them. The result is a TInfo that points back to
     * this measurement.
     */
    public TInfo calcTIgnoreZeros(int min_not_null_per_cond,boolean log,boolean homeostatic) {   
        Vector<Double> c1 = ObjectGetter.filter(data.getFirst(),(v)->v>0d);
        Vector<Double> c2 = ObjectGetter.filter(data.getSecond(),(v)->v>0d);
        // Returns null when either condition has too few positive values; getTtestResults filters
        // these out.
        if(c1.size()<min_not_null_per_cond||c2.size()<min_not_null_per_cond) return null;
        // The natural log is used. The log base scales both groups by the same constant, which
        // leaves the t statistic and its p-value unchanged.
        Vector<Double>
                v1 = log ? ObjectGetter.map(c1, (d)->Math.log(d)) : c1,
                v2 = log ? ObjectGetter.map(c2, (d)->Math.log(d)) : c2;
        TInfo ti = new TInfo();
        ti.m=this;
        ti.t_pval = homeostatic ? NumUtils.getHomoscedaticTTest(v1, v2) : NumUtils.getTTestPvalue(v1, v2);
        // The fold change comes from raw positive means even when log is set: means 2 and 8 give
        // log2(4) = 2.
        ti.fc = NumUtils.logN(NumUtils.mean(c2) / NumUtils.mean(c1), 2d);
        ti.t_stat = NumUtils.getTTestStat(v1, v2);
        return ti;        
    }
    /**
     * Defaults to the unequal-variance test.
     */
    public static PerformanceResult getTTestPerformance(Vector<Measurement> data,int min_not_null_per_cond,boolean log){
        return Measurement.getTTestPerformance(data, min_not_null_per_cond, log,false);
    }
    /**
     * Maps each measurement to a TInfo, drops nulls, then writes Benjamini-Hochberg adjusted
     * p-values into each TInfo's t_fdr. The Measurement fields stay untouched.
     */
    public static Vector<TInfo> getTtestResults(Vector<Measurement> data,int min_not_null_per_cond,boolean log, boolean homoscedatic){
        Vector<TInfo> ts = ObjectGetter.map_and_filter(data,(m)->m.calcTIgnoreZeros(min_not_null_per_cond, log, homoscedatic),(t)->t!=null);
        BenjaminiHochberg.adjust_pvalues(ts, (t)->t.t_pval, (p)->p.getFirst().t_fdr=p.getSecond());
        return ts;
    }
    public static PerformanceResult getTTestPerformance(Vector<Measurement> data,int min_not_null_per_cond,boolean log, boolean homoscedatic){ return Measurement.getTTestPerformance(data, min_not_null_per_cond, log, homoscedatic, 0d); }
    /**
     * Measurements count as called when the adjusted p-value is at most 0.05 and the absolute log2
     * fold change reaches min_log_fc. The last lambda stores each result's position into
     * TInfo.rank.
     */
    public static PerformanceResult getTTestPerformance(Vector<Measurement> data,int min_not_null_per_cond,boolean log, boolean homoscedatic,double min_log_fc){
        Vector<TInfo> ts = Measurement.getTtestResults(data, min_not_null_per_cond,log,homoscedatic);
        
        return new PerformanceResult(String.format("T homoscedatic: %s log: %s minnull: %s",homoscedatic,log,min_not_null_per_cond), ts,(t)->t.t_pval,(t)->t.m.is_true, false,(t)->t.t_fdr<=0.05 && Math.abs(t.fc)>=min_log_fc, (t,i)->t.rank=i);
    }
    /**
     * Returns at once if any replicate is exactly zero, which leaves the defaults (p = 1,
     * statistics 0). Otherwise it runs a t-test on the raw intensities and then a second test on
     * natural logs.
     */
    public void calcT(){
        if(this.getMinIntensity()==0d) return;
        Vector<Double>
            c1log = ObjectGetter.map(this.data.getFirst(),(v)->Math.log(v)),
            c2log = ObjectGetter.map(this.data.getSecond(),(v)->Math.log(v));
        this.t_pval = NumUtils.getTTestPvalue(data.getFirst(), data.getSecond());
        // For example, p = 0.01 gives a weight of 2.
        this.weight = -NumUtils.logN(this.t_pval, 10d);
        this.fc =  NumUtils.logN(NumUtils.mean(ObjectGetter.toVector(data.getSecond()) ) / NumUtils.mean(ObjectGetter.toVector(data.getFirst())),2d);
        this.stat = NumUtils.getTTestStat(ObjectGetter.toVector(data.getFirst()), ObjectGetter.map(data.getSecond(),(x)->x));
        
        // skip the log test if any log value is NaN
        Vector<Double> mlog = VectorUtils.join(c1log, c2log);
        // Math.log of a negative value is NaN, and zeros were excluded above, so only negative or
        // NaN inputs stop the log test here.
        if(ObjectGetter.filteredSize(mlog,(d)->Double.isNaN(d))>0) return;
        
        // The log results are written only when every log value is a number; otherwise t_log_pval
        // keeps its default of 1.
        this.t_log_pval = NumUtils.getTTestPvalue(c1log, c2log);
        this.log_stat = NumUtils.getTTestStat(c1log, c2log);        
    }
    
    /**
     * The indexes refer to the merged vector, so condition 2 replicate k is at position nrep1 + k.
     */
    public boolean canTrustReplPair(int in1,int in2){
        return getMerged().get(in1)>0d && getMerged().get(in2)>0d;
    }
    
    public UPair<Vector<Double>> getData(){ return this.data; }
    /**
     * Single log2 ratio of the positive means, condition 2 over condition 1.
     */
    public double getMeanFC(){ return this.getFCs(true).get(0); }
    
   
    /**
     * Adds d element-wise, looping over d's replicate counts; d must not have more replicates per
     * condition than this measurement.
     */
    public void addSignals(UPair<Vector<Double>> d) { //add values in d to signals
        for(int i=0;i<2;i++){
            int nrep = d.get(i==0).size();
            for(int j=0;j<nrep;j++)
                this.data.get(i==0).set(j, data.get(i==0).get(j)+d.get(i==0).get(j));
        }
        // The joined vector would otherwise still hold the old signals.
        this.merged=null;
    }
    /**
     * Appends replicates to one condition and drops the stale merged vector.
     */
    public void addData(Vector<Double> d,Boolean firstcond){
        data.get(firstcond).addAll(d);
        this.merged=null;
    }
    
    /**
     * Sums each replicate over every sub-measurement that has no zero anywhere, across all groups.
     * Each replicate's factor is the mean of these totals divided by that replicate's own total;
     * totals [100, 300] have mean 200 and give factors [2, 0.667]. The method returns a new map
     * with cloned parents as keys and clones of all sub-measurements, zeros included, scaled by
     * these factors.
     */
    public static HashMap<Measurement,Vector<Measurement>> getStandardTotalNormedPep(HashMap<Measurement,Vector<Measurement>> target2submeasurements){
        // The reference comes from the first group in HashMap iteration order; every measurement
        // is assumed to have the same replicate counts.
        Measurement refm = ObjectGetter.first(target2submeasurements.values()).get(0);
        UPair<Vector<Double>> 
                totals = UPair.createU(ObjectGetter.mapIndex(refm.getNumRep(true),(i)->0d),
                                       ObjectGetter.mapIndex(refm.getNumRep(false),(i)->0d));
        for(Entry<Measurement,Vector<Measurement>> e : target2submeasurements.entrySet()){
            // Only sub-measurements with no zero value in any replicate contribute to the totals.
            Vector<Measurement> rel = ObjectGetter.filter(e.getValue(),(m)->ObjectGetter.filteredSize(m.getMerged(),(d)->d==0d)==0);
            if(rel.size()==0) continue;
            Measurement tm = e.getKey().clone();
            ObjectGetter.applyIndex(tm.getNumRep(true),(i)->tm.getData().get(true).set(i,0d));
            ObjectGetter.applyIndex(tm.getNumRep(false),(i)->tm.getData().get(false).set(i,0d));
            ObjectGetter.apply(rel,(m)->{ tm.addSignals(m.getData()); });
            // Adds each contributing sub-measurement's values into the per-replicate totals,
            // condition by condition.
            for(boolean b : ObjectGetter.toVector(true,false))
                for(Measurement m : rel){
                    Vector<Double> s = m.getData().get(b),t = totals.get(b);
                    for(int i=0;i<s.size();i++) t.set(i, t.get(i)+s.get(i));
                }
        }
        System.out.printf("totals: %s\n",totals);
        Vector<Double> mv = VectorUtils.join(totals.getFirst(), totals.getSecond());
        double normf = NumUtils.mean(mv);
        // A replicate whose total is twice the mean is scaled by 0.5.
        Vector<Double> normv = ObjectGetter.map(mv,(d)->normf/d);        
        System.out.printf("NORMV: %s\n",normv);
        HashMap<Measurement,Vector<Measurement>> rv = new HashMap();
        int nrep = refm.getNumRep(true);
        int totalrep = nrep+refm.getNumRep(false);
        for(Entry<Measurement,Vector<Measurement>> e : target2submeasurements.entrySet()){
            Measurement key = e.getKey().clone();            
            Vector<Measurement> vm = ObjectGetter.map(e.getValue(),(m)->{
                Vector<Double> 
                    rdata = VectorUtils.join(m.getData().getFirst(), m.getData().getSecond()),
                    data = ObjectGetter.mapIndex(totalrep,(i)->rdata.get(i)*normv.get(i));
                Measurement m1 = m.clone();
                m1.data  = UPair.createU(VectorUtils.slice(data, 0, nrep), VectorUtils.slice(data, nrep, totalrep));
                return m1;
            });
            rv.put(key, vm);
        }
        return rv;
    }
    /**
     * Creates one measurement per parent with the parent's id and label and zero vectors of the
     * parent's replicate counts, then adds every sub-measurement's signals. Charge and
     * modification are not carried, and the output order follows HashMap iteration.
     */
    public static Vector<Measurement> getSummed(HashMap<Measurement,Vector<Measurement>> target2submeasurements){
        Vector<Measurement> rv = new Vector();
        for(Entry<Measurement,Vector<Measurement>> e : target2submeasurements.entrySet()){
            Measurement m = new Measurement(e.getKey().id, ObjectGetter.map(e.getKey().data.getFirst(),(d)->0d),ObjectGetter.map(e.getKey().data.getSecond(),(d)->0d),e.getKey().is_true);
            ObjectGetter.apply(e.getValue(), (v)->m.addSignals(v.getData()));
            rv.add(m);
        }
        return rv;
    }
    
    
    /**
     * Sums the sub-measurements, then applies TOTAL factors jointly across both conditions.
     */
    public static Vector<Measurement> getStandardTotalNormed(HashMap<Measurement,Vector<Measurement>> target2submeasurements){
        Vector<Measurement> rv = getSummed(target2submeasurements);
        normalize(rv,Measurement.NormalizationType.TOTAL);
        return rv;
    }
    /**
     * Default settings use the plain median and add no same-condition terms.
     */
    public static Vector<Measurement> getStandardMQOpt(HashMap<Measurement,Vector<Measurement>> target2submeasurements,int NTHREADS){
        return Measurement.combineToSingleMaxQuant(new RatioOptimizerSettings(), target2submeasurements,NTHREADS);
    }
    
    /**
     * With a single sub-measurement, that sub-measurement's data pair is reused directly.
     * Otherwise the merged vectors of all sub-measurements are combined into one vector, which is
     * split at the parent's condition 1 replicate count.
     */
    public static Measurement combineToSingleMaxQuant(RatioOptimizerSettings settings, Measurement r,Vector<Measurement> submes){
        // Starts with null vectors; data is assigned below.
        Measurement n = new Measurement(r.id,null,null);
        n.is_true = r.is_true;
        if(submes.size()==1){ n.data=submes.get(0).data; return n;} // no opt to perform ...
        int nr1 = r.data.getFirst().size(),nr2 = r.data.getSecond().size();
        FoldChangeOptimizer foptmed = new FoldChangeOptimizer(nr1+nr2);        
        Vector<Double> transformed = combineToSingleMaxQuant(settings, ObjectGetter.map(submes, (m)->m.getMerged()));
        n.data = UPair.createU(VectorUtils.slice(transformed, 0,nr1), VectorUtils.slice(transformed,nr1,nr1+nr2));
        return n;
    }
    
    /**
     * For each sample pair i < j, collects log2(d[i]/d[j]) from every input vector where both
     * values are nonzero and not NaN, together with the smaller of the two intensities. The median
     * ratio of each pair feeds a RatioOptimizer, which returns relative per-sample factors. The
     * output is baselevel times each factor, and 0 for samples that are not in any well-supported
     * pair.
     */
    public static Vector<Double> combineToSingleMaxQuant(RatioOptimizerSettings settings, Vector<Vector<Double>> data){
        double meansig = 0d;
        int nelem = 0;
        HashMap<UPair<Integer>,Vector<UPair<Double>>> up2fc = new HashMap();
        for(Vector<Double> d : data){
            Vector<Double> usable = new Vector();
            for(int i=0;i<d.size();i++){
                if(Double.isNaN(d.get(i))) continue;
                if(d.get(i)==0d) continue;
                usable.add(d.get(i));
                for(int j=i+1;j<d.size();j++){
                    if(Double.isNaN(d.get(j))) continue;
                    if(d.get(j)==0d) continue;
                    if(i==j) continue;
                    // For example, d[i] = 8 and d[j] = 2 give 2.
                    double fc = NumUtils.logN(d.get(i)/d.get(j),2d);
                    MapBuilder.<UPair<Integer>, UPair<Double>>updateV(up2fc, UPair.createU(i, j), UPair.createU(fc, Math.min(d.get(i),d.get(j))));
                }
            }
            // A vector with fewer than two usable values cannot form a pair either, so it also
            // adds nothing to the intensity sum.
            if(usable.size()<2) continue;
            meansig += NumUtils.sum(usable);
            nelem++;
        }
        final int MINPEP_COMMON = 2;
        // baselevel is the total of usable intensities over the contributing vectors: [2, 4, 0]
        // and [1, 0, 3] give 6 + 4 = 10.
        double baselevel = meansig;
        HashMap<Integer,Vector<Integer>> sample2matchsample = new HashMap();
        for(Entry<UPair<Integer>,Vector<UPair<Double>>> e : up2fc.entrySet()){
            // A pair needs ratios from at least MINPEP_COMMON input vectors before it links two
            // samples.
            if(e.getValue().size()<MINPEP_COMMON) continue;
            int s1 = e.getKey().getFirst(), s2 = e.getKey().getSecond();
            MapBuilder.updateV(sample2matchsample, s1, s2);
            MapBuilder.updateV(sample2matchsample, s2, s1);
        }
        // remove samples with no non-unique peptides 
        Vector<Boolean> valids = ObjectGetter.mapIndex(data.get(0).size(),(sample)->sample2matchsample.containsKey(sample));        
        // The sample count is taken from the first vector's length, and all vectors are assumed to
        // have that length.
        int nvalids = ObjectGetter.filteredSize(valids,(v)->v);
        Vector<Integer> idmapping = ObjectGetter.mapIndex(valids.size(),(v)->0);
        Vector<Integer> backmapping = new Vector();
        // Compacts the valid samples: validity [T, F, T] gives idmapping [0, -1, 1] and
        // backmapping [0, 2].
        for(int i=0;i<valids.size();i++) if(!valids.get(i)) idmapping.set(i, -1); 
            else { idmapping.set(i,backmapping.size()); backmapping.add(i);}
        // The optimizer sees only the valid samples, numbered through idmapping.
        RatioOptimizer medianOpt = new RatioOptimizer(nvalids);        
        for(Entry<UPair<Integer>,Vector<UPair<Double>>> e : up2fc.entrySet()){
            if(e.getValue().size()<MINPEP_COMMON) continue;
            // Sorts the pair's collected ratios by the log2 value so that selectMedian can index
            // into them.
            Vector<UPair<Double>> sorted = NumUtils.sort(e.getValue(), (p)->p.getFirst(),false);
            double median = settings.selectMedian(sorted);
            // weight points higher that would make common replicates the same signal
            medianOpt.addPoint(idmapping.get(e.getKey().getFirst()),idmapping.get(e.getKey().getSecond()), median, 1d);
            // When both samples belong to the same condition, adds a second point with target log
            // ratio 0, weighted by replicate_weight.
            if(settings.replicate_weight!=null && settings.r2cond!=null && 0==settings.r2cond.get(e.getKey().getFirst())-settings.r2cond.get(e.getKey().getSecond()))
                medianOpt.addPoint(idmapping.get(e.getKey().getFirst()),idmapping.get(e.getKey().getSecond()), 0, settings.replicate_weight); // reps need identical signal
        }
        // Starts from zeros for every sample, so invalid samples stay at 0.
        Vector<Double> rv = ObjectGetter.map(idmapping, (idx)->0d);        
        Vector<Double> opt = medianOpt.optimize(100), factors=opt;
        // A null or empty optimizer result returns all zeros.
        if(opt==null || opt.size()==0) return rv;
        for(int i=0;i<factors.size();i++)
            rv.set(backmapping.get(i),baselevel*factors.get(i));
        return rv;
    }
    
    public static Vector<Measurement> combineToSingleMaxQuant(RatioOptimizerSettings settings, HashMap<Measurement,Vector<Measurement>> target2submeasurements,int NTHREADS){
        // The pack size is at least 2 and otherwise about one fifth of the entries per thread:
        // 1000 entries on 4 threads give packs of 50.
        int packsize = Math.max(2,(int) (target2submeasurements.size()/(5d*NTHREADS)));
        
        Vector<Measurement> merged = new Vector();
        ThreadUtils.runLambdas(VectorUtils.pack(ObjectGetter.toVector(target2submeasurements.entrySet()),packsize), (ev)->{
            Vector<Measurement> sm= new Vector();
            for(Entry<Measurement,Vector<Measurement>> e : ev) sm.add(Measurement.combineToSingleMaxQuant(settings, e.getKey(),e.getValue())); 
            // Each pack builds a local list and appends it under a lock on merged, so the output
            // order depends on thread timing.
            synchronized(merged){ merged.addAll(sm); }
        },NTHREADS,100,true,-1,null);
        return merged;
    }
            
        
  
    
    /**
     * Sorts both conditions and swaps k = max(1, floor(0.25 × smaller replicate count)) values
     * between them, moving the two means toward each other while keeping each condition's size.
     * With 4 and 5 replicates k is 1; with 8 and 8 it is 2.
     */
    public Measurement createPessimisticShuffled(){
        int reps1 = this.data.getFirst().size(), reps2 = this.data.getSecond().size();
        final int C2IDX_OFFSET = reps1;
        final int TOREPLACE = (int) (0.5*Math.min(reps1,reps2)),TOREPLACE2=Math.max(1,(int)(0.25*Math.min(reps1,reps2)));
        
        Vector<Double>
            n1 = ObjectGetter.cloneVector(this.data.getFirst()),n2 = ObjectGetter.cloneVector(data.getSecond());
        Collections.sort(n1); Collections.sort(n2);
        double m1 = NumUtils.mean(n1),m2=NumUtils.mean(n2);
        Vector<Double> shuffled1 = new Vector(), shuffled2 = new Vector();
        // Example with k = 1: condition 1 [1, 2, 3, 4] and condition 2 [5, 6, 7, 8] become [1, 2,
        // 3, 5] and [6, 7, 8, 4]; condition 1 loses its largest value and gains condition 2's
        // smallest.
        if(m1<m2)  { //positives
            shuffled1.addAll(VectorUtils.slice(n1,0,reps1-TOREPLACE2)); shuffled2.addAll(VectorUtils.slice(n2, TOREPLACE2, reps2));
            shuffled1.addAll(VectorUtils.slice(n2, 0, TOREPLACE2));     shuffled2.addAll(VectorUtils.slice(n1, reps1-TOREPLACE2, reps1));
        } else {              //negatives
            // Mirror case: condition 1 loses its smallest values and gains condition 2's largest.
            shuffled1.addAll(VectorUtils.slice(n1,TOREPLACE2,reps1));   shuffled2.addAll(VectorUtils.slice(n2, 0, reps2-TOREPLACE2));
            shuffled1.addAll(VectorUtils.slice(n2,reps2-TOREPLACE2,reps2));   shuffled2.addAll(VectorUtils.slice(n1, 0, TOREPLACE2));
        }
        // The new measurement keeps the id and label but not charge or modification.
        Measurement m = new Measurement(this.id,shuffled1,shuffled2); m.is_true=this.is_true;
        return m;
    }
    
    
    /**
     * With mean set, returns one log2 ratio of the positive means. Otherwise returns every
     * pairwise log2 ratio of condition 2 over condition 1, skipping zeros, so 3 and 4 replicates
     * give up to 12 values.
     */
    public Vector<Double> getFCs(boolean mean){
        if(mean) return ObjectGetter.toVector(NumUtils.logN(this.getMean(false)/this.getMean(true),2d));
        Vector<Double> rv = new Vector();
        int nrep1 = data.getFirst().size(), nrep2 = data.getSecond().size();
        for(int i=0;i<nrep1;i++)
            for(int j=0;j<nrep2;j++){
                if(data.getSecond().get(j)==0d || data.getFirst().get(i)==0d) continue;
                rv.add(NumUtils.logN(data.getSecond().get(j)/data.getFirst().get(i), 2d));
            }
        return rv;
    }
    
    //not calculatable if some conditions totally zero
    public Double getMeanWoZero(boolean c1){
        // Only exact zeros are dropped, so negative and NaN values are kept, unlike in getMean.
        Vector<Double> v = ObjectGetter.filter(data.get(c1),(s)->s!=0d);
        if(v.size()==0) return null;
        return NumUtils.mean(v);
    }
    
    /**
     * Averages only positive values and returns 0 when there are none.
     */
    public double getMean(boolean c1){ 
        Vector<Double> v = ObjectGetter.filter(data.get(c1),(d)->d>0d); 
        if(v.size()==0) return 0d;
        return NumUtils.mean(v);
    }
    
    
    
    
    /*---------------- PLOTTING ---------------*/
    static BufferedImage scatter(PlotCreator pc,String l1,String l2,Vector<UPair<Double>> sdata,String title,boolean density){
        // The density variant draws a density scatter; the plain variant adds a reference line.
        // Both use log axes.
        if(density) pc.dens_scatter("", sdata,x->x.getFirst(),x->x.getSecond());
        else {
            pc.scatter("",sdata,x->x.getFirst(),x->x.getSecond());
            pc.abline("",null,null,0d,1d);
        }
        pc.setLog(true,true);       
        pc.setLabels(l1,l2,null);
        pc.setTitle(title); 
        return pc.getImage();      
    }
    /**
     * Builds one image row per pair of replicates across both conditions, so 3 + 3 replicates give
     * 15 rows. Each row has four panels: unlabelled plain and density, then labelled plain and
     * density. Replicate counts come from the first measurement.
     */
    public static BufferedImage getSignalScatterPlots(Vector<Measurement> mesv){
        int nrep1 = mesv.get(0).data.getFirst().size(), nrep2 = mesv.get(0).data.getSecond().size();
        PlotCreator pc = new PlotCreator();
        Vector<BufferedImage> imgs = new Vector();
        int total = nrep1+nrep2;
        for(int i=0;i<total;i++){
            final boolean cfirst = i<nrep1;
            // Converts the combined index to a condition-local one: with nrep1 = 3, i = 4 is
            // condition 2 replicate 1.
            final int IDX1 = i<nrep1 ? i : i-nrep1;
            final Function<Measurement,Double> f1 = (m)->m.data.get(cfirst).get(IDX1);
            final String label1 = String.format("%s:%d",cfirst?"c1":"c2",IDX1);
            for(int j=i+1;j<total;j++){
                final boolean cfirst2 = j<nrep1;
                final int IDX2 = j<nrep1 ? j : j-nrep1;
                final Function<Measurement,Double> f2 = (m)->m.data.get(cfirst2).get(IDX2);
                final String label2 = String.format("%s:%d",cfirst2?"c1":"c2",IDX2);
                Vector<UPair<Double>> sdata = ObjectGetter.filter_and_map(mesv, (m)->!m.is_true,(m)->UPair.createU(f1.apply(m),f2.apply(m)));
                Vector<UPair<Double>> sdata2= ObjectGetter.filter_and_map(mesv, (m)-> m.is_true,(m)->UPair.createU(f1.apply(m),f2.apply(m)));
                imgs.add(ImageUtils.concat(
                        scatter(pc,label1,label2,sdata,"label = false ",false),
                        scatter(pc,label1,label2,sdata,"label = false ",true),
                        scatter(pc,label1,label2,sdata2,"label = true ",false),
                        scatter(pc,label1,label2,sdata2,"label = true ",true)
                ));
            }         
        }
        return ImageUtils.vconcat(imgs);
    }
    
    public static BufferedImage getDistribPlotOverview(String prefix,Vector<Measurement> mesv){
        return ImageUtils.concat(
                    Measurement.getDistribPlot(prefix+"-all", mesv,false),
                    Measurement.getDistribPlot(prefix+"-between-mean", mesv, true)
                );

    }
    /**
     * Histograms of log2 fold changes split by label. between_means gives one value per
     * measurement; otherwise each measurement adds all of its pairwise replicate ratios.
     */
    public static BufferedImage getDistribPlot(String title,Vector<Measurement> mesv,boolean between_means){
        PlotCreator pc = new PlotCreator();
        Vector<Double> tfcs = new Vector(),ffcs = new Vector();        
        ObjectGetter.filter_and_apply(mesv, (m)->m.is_true,  (m)->tfcs.addAll(m.getFCs(between_means)));
        ObjectGetter.filter_and_apply(mesv, (m)->!m.is_true, (m)->ffcs.addAll(m.getFCs(between_means)));
        pc.hist("label:false ("+ffcs.size()+") ", ffcs,300,false,true);
        pc.hist("label:true ("+tfcs.size()+") ",  tfcs,300,false,true);  
        pc.setLabels("log2(FC)", "%","topleft");
        pc.setTitle(title);
        return pc.getImage(true);
    }
    
    /**
     * For each source id that names a known measurement, adds that measurement under every target
     * id listed for it. Source ids without a measurement are skipped, and one measurement can land
     * in several groups.
     */
    public static HashMap<String,Vector<Measurement>> getGroupMap(Vector<Measurement> mesv, HashMap<String,Vector<String>> id2id){
        HashSet<String> targetids = new HashSet();
        ObjectGetter.apply(id2id.values(),(v)->targetids.addAll(v));
        int nrep1 = mesv.get(0).data.getFirst().size(), nrep2 = mesv.get(0).data.getSecond().size();        
        HashMap<String,Measurement> inm = ObjectGetter.buildReverseMap(mesv,(m)->m.id);      
        HashMap<String,Vector<Measurement>> rv = new HashMap();  
        for(Entry<String,Vector<String>> e : id2id.entrySet()){
            Measurement m = inm.get(e.getKey());
            if(m==null) continue;            
            ObjectGetter.apply(e.getValue(),(t2)->MapBuilder.updateV(rv,t2,m));            
        }
        
        return rv;
    }
    
    public static Vector<PerformanceResult> doTtest(Vector<Measurement> mesv){
        return Measurement.doTtest("T-test",mesv);
    }
    public static Vector<PerformanceResult> doTtest(String title,Vector<Measurement> mesv){
        return doTtest(title, mesv, 0d);
    }
    /**
     * Runs calcT on every measurement, which changes them, then writes adjusted p-values for both
     * the raw and the log tests. The two returned results score by absolute t statistic and call
     * hits at adjusted p ≤ 0.05 with |fc| ≥ minFC.
     */
    public static Vector<PerformanceResult> doTtest(String title,Vector<Measurement> mesv,double minFC){
        ObjectGetter.apply(mesv,(m)->m.calcT());
        BenjaminiHochberg.<Measurement>adjust_pvalues(mesv, (u)->u.t_pval,(p)->p.getFirst().t_fdr=p.getSecond());
        BenjaminiHochberg.<Measurement>adjust_pvalues(mesv, (u)->u.t_log_pval,(p)->p.getFirst().t_log_fdr=p.getSecond());
        return ObjectGetter.toVector(
                new PerformanceResult("T-test",mesv,(t)->Math.abs(t.stat),(t)->t.is_true,true,(t)->t.t_fdr<=0.05 && Math.abs(t.fc)>=minFC,null),
                new PerformanceResult("T-test on log",mesv,(t)->Math.abs(t.log_stat),(t)->t.is_true,true,(t)->t.t_log_fdr<=0.05 && Math.abs(t.fc)>=minFC,null)
        );        
    }
    /**
     * Per-measurement result of calcTIgnoreZeros; getTTestPerformance fills rank.
     */
    public static class TInfo{
        public int rank;
        public double t_pval,t_stat,t_fdr,fc;
        public Measurement m;
        public String toString(){ return String.format("T: %s: p: %g fc: %2.2f",m==null?null:m.getId(),t_pval,fc); }
    }
    
    public Tuple3<String,Vector<Double>,Vector<Double>> toT(){
        return Tuple3.create(id, data.getFirst(), data.getSecond());
    }
    public static enum NormalizationType { DESEQ,
                                   RATIO,
                                   TOTAL };
    
    /**
     * Rows are measurements and columns are replicates. Only rows whose minimum is positive are
     * used. Each column is summed, and the factor is the smallest total divided by the column
     * total, so totals [100, 200] give [1, 0.5].
     */
    public static Vector<Double> getTotalFactors(Vector<Vector<Double>> replicates){
        Logger log = LogConfig.getLogger();
        log.info("total factors on %d x %d",replicates.size(),replicates.get(0).size());
        Vector<Vector<Double>> nonull = ObjectGetter.filter(replicates,(v)->NumUtils.min(v)>0d);
        int NREP = nonull.get(0).size();
        Vector<Double> totals = new Vector();
        for(final int idx : IteratorUtils.rangev(NREP)){
            Vector<Double> mv = ObjectGetter.map_and_filter(nonull,(d)->d.get(idx),(x)->x>0d);
            if(mv.size()==0) throw new FRuntimeException("cannot normalize as %d/%d of replicates have only 0 values",idx,NREP);
            totals.add(NumUtils.sum(mv));
        }
        double mint = NumUtils.min(totals);
        Vector<Double> norm = ObjectGetter.map(totals,(t)->mint/t);
        log.info("total norm factors: %s",StringUtils.joinObjects(",",norm,(d)->String.format("%.3f",d)));
        return norm;        
    }
    
    /**
     * Divides each row by its geometric mean and takes the inverse of each column's median as that replicate's
     * factor; row [2,8] has geometric mean 4 and becomes [0.5,2]. With pseudo at 0, a zero in a
     * row makes the product 0. normalize and normalizeWithinConditions pass only rows whose
     * minimum is positive.
     */
    public static Vector<Double> getDeSeqFactors(Vector<Vector<Double>> replicates){
        Logger log = LogConfig.getLogger();
        Vector<Double> mins = new Vector();
        for(Vector<Double> merged : replicates){
            Vector<Double> mv= ObjectGetter.filter(merged,(x)->x>0d);
            if(mv.size()==0) continue;
            mins.add(NumUtils.min(mv));
        }
        Collections.sort(mins);
        log.trace("min distrib: %s",NumUtils.getNumInfo(mins).getInfoWithQ());
        // The pseudocount is fixed at 0; the sorted minimums above are only logged.
        double pseudo = 0d;
        log.trace("pseudo: %2.2f",pseudo);
        int NREP = replicates.get(0).size();
        Vector<Vector<Double>> normdistribs = ObjectGetter.mapIndex(NREP, (i)->new Vector());
        for(Vector<Double> merged : replicates){
            double prod = 1d;
            for(int i=0;i<merged.size();) prod *= (pseudo+merged.get(i++));
            double gnorm = 1d/Math.pow(prod,1d/merged.size() );
            ObjectGetter.applyIndex(merged.size(),(i)->normdistribs.get(i).add(merged.get(i)*gnorm));
        }
        HashMap<Float,Vector<Double>> x=new HashMap();
        // get median for each column. Factor for medians will give the per sample normalization factor
        Vector<Double> BG = new Vector();
        for(int i=0;i<normdistribs.size();i++){
            NumUtils.BasicNumberInfo<Double> bni = NumUtils.getNumInfo(normdistribs.get(i));
            log.trace("sample: %d distrib: %s\n",i,bni.getInfoWithQ());
            double Fi = bni.median;
            // The factor is the inverse of the column median: a median of 2 gives 0.5.
            BG.add(1d/Fi);
        }
        log.trace("De-seq norm ready got : BG: %s\n",BG);
        return BG;
    }    
    
    /**
     * Multiplies replicate j of the chosen condition by norm[j] in place for every measurement.
     */
    public static Vector<Measurement> normMes(Vector<Measurement> data, Vector<Double> norm,boolean on_first_condition){
        return norm(data, (d)->d.data.get(on_first_condition), norm);
    }
    /**
     * Every ordered pair of nonzero columns j ≠ k in each row feeds the FoldChangeOptimizer. The
     * weight is 1 unless both weighting functions are given.
     */
    public static Vector<Double> getRatioNormalizedFactors(Vector<Vector<Double>> v,BiFunction<Double,Double,Double> valuepair2signal,Function<Double,Double> sig2weight){
        FoldChangeOptimizer fo = new FoldChangeOptimizer(v.get(0).size());
        for(int i=0;i<v.size();i++){
            Vector<Double> m = v.get(i);
            for(int j=0;j<m.size();j++){
                if(m.get(j)==0d) continue;
                for(int k=0;k<m.size();k++)
                    if((j)!=k){
                        if(m.get(k)==0d) continue;
                        double weight = valuepair2signal!=null && sig2weight!=null ? sig2weight.apply(valuepair2signal.apply(m.get(j),m.get(k))) : 1d;
                        fo.addSignals(j, k, m.get(j), m.get(k),weight);
                    }
            }
        }
        //break ties
        int N = v.get(0).size();
        for(int j=0;j<N;j++)
            for(int k=0;k<N;k++)
                if(j!=k) fo.setTarget(j,k,0d);
        Vector<Double> opt = fo.optimize();
        double meanv = NumUtils.mean(opt);
        // Rescales the factors to mean 1: [1, 3] has mean 2 and gives [0.5, 1.5].
        return ObjectGetter.map(opt,(x)->x/meanv);
    }
    /**
     * The two weighting functions are used only by RATIO.
     */
    public static Vector<Double> getNormFactors(Vector<Vector<Double>> data,NormalizationType nt,BiFunction<Double,Double,Double> valuepair2signal,Function<Double,Double> sig2weight){
        switch(nt){
            case DESEQ: return getDeSeqFactors(data);
            case RATIO: return getRatioNormalizedFactors(data,valuepair2signal,sig2weight);
            case TOTAL: return getTotalFactors(data);
            default: throw new FRuntimeException("not yet implemented");
        }       
    }
    
    
    /**
     * Computes one factor per replicate from the merged vectors of rows with a positive minimum,
     * treating both conditions as a single set of columns.
     */
    public static void normalize(Vector<Measurement> mes,NormalizationType nt){
        Vector<Double> factors = getNormFactors(
                ObjectGetter.filter_and_map(mes,(m)->m.getMinIntensity()>0d,(m)->m.getMerged()),nt,null,null
        );
        double M = NumUtils.mean(factors);
        // Rescales the factors to mean 1: [1, 0.5, 1, 0.5] has mean 0.75 and gives [1.33, 0.67,
        // 1.33, 0.67].
        factors = ObjectGetter.map(factors,(x)->x/M);
        int nrep = mes.get(0).data.getFirst().size();
        // The first nrep factors apply to condition 1 and the rest to condition 2.
        normMes(mes,VectorUtils.slice(factors,  0,nrep),true);
        normMes(mes,VectorUtils.slice(factors,nrep,factors.size()),false);
    }
    
     public static void normalizeWithinConditions(Vector<Measurement> mes,NormalizationType nt){ normalizeWithinConditions(mes, nt, null, null); }
     /**
      * Computes factors separately for each condition's columns, so a shift between the conditions
      * is not levelled out. Unlike normalize, the factors are not rescaled to mean 1.
      */
     public static void normalizeWithinConditions(Vector<Measurement> mes,NormalizationType nt,BiFunction<Double,Double,Double> valuepair2signal,Function<Double,Double> sig2weight){
        System.out.printf("will normalize %d,%d samples\n",mes.get(0).data.getFirst().size(),mes.get(0).data.getSecond().size());
        Vector<Measurement> usable = NumUtils.sort(ObjectGetter.filter(mes,(m)->m.getMinIntensity()>0d),(m)->m.getMean(true)+m.getMean(false),false);
        int step = Math.max(1,(int) (usable.size()/5000d) );
        Vector<Measurement> selected = new Vector();
        for(int i=0;i<usable.size();i+=step) selected.add(usable.get(i));
        System.out.printf("selected %d/%d samples\n",selected.size(),usable.size());
        Vector<Double> c1norm = Measurement.getNormFactors(ObjectGetter.map(usable,(m)->m.data.getFirst()),nt,valuepair2signal,sig2weight),
                       c2norm = Measurement.getNormFactors(ObjectGetter.map(usable,(m)->m.data.getSecond()),nt,valuepair2signal,sig2weight);       
       Measurement.normMes(mes,c1norm,true);
       Measurement.normMes(mes,c2norm,false); 
    }    
    
    /**
     * Minimum over both conditions; when condition 2 is null or empty, only condition 1 counts.
     */
    public double getMinIntensity(){
        double m1 = NumUtils.min(data.getFirst());
        if(data.getSecond()==null || data.getSecond().size()==0) return m1;
        return Math.min(m1,NumUtils.min(data.getSecond()));
    }
    
    /**
     * Keeps a measurement only when all its values are strictly above the threshold.
     */
    public static Vector<Measurement> filterByMinIntensity(Vector<Measurement> inv,double minintensity){
        return ObjectGetter.<Measurement>filter(inv,(m)->m.getMinIntensity()>minintensity);
    }
    
    public static void shift(Vector<Measurement> mes,double shift){
        // Condition 2 is divided by 2^shift, so every log2 fold change drops by shift: shift 1
        // halves condition 2.
        final double FACTOR = 1d/Math.pow(2,shift);
        for(Measurement m : mes) m.data.setSecond(ObjectGetter.map(m.data.getSecond(),(x)->x*FACTOR));
    }
    
    /**
     * One cumulative histogram per replicate for each label, with replicate counts taken from the
     * first measurement.
     */
    public static BufferedImage getSignalDistribution(Vector<Measurement> mes,boolean log_sig,String title){
         PlotCreator pc = new PlotCreator();
         for(int i=0;i<2;i++){
             int nrep = ObjectGetter.first(mes).data.get(i==0).size();
             for(int j=0;j<nrep;j++){
                 final boolean f = i==0;
                 final int IDX = j;
                 Vector<Double> true_sigs  = ObjectGetter.filter_and_map(mes,(m)->m.is_true, (m)->(double)m.data.get(f).get(IDX));
                 Vector<Double> false_sigs = ObjectGetter.filter_and_map(mes,(m)->!m.is_true,(m)->(double)m.data.get(f).get(IDX));
                 pc.cumhist(String.format("c: %d.%d (trues: %d)",i,j,true_sigs.size()), true_sigs, true_sigs.size(), false, true);
                 pc.cumhist(String.format("c: %d.%d (falses: %d)",i,j,false_sigs.size()), false_sigs, false_sigs.size(), false, true);
             }
         } 
         pc.setLabels("signal","freq","bottomright");
         pc.setLog(log_sig,false);
         pc.setTitle(title);
         return pc.getImage(true);    
    }
    /**
     * The columns are id, is_true, then c1.repN and c2.repN numbered from 1; replicate counts come
     * from the first measurement.
     */
    public static DataTable toTable(Vector<Measurement> mesv){
        int nrep1 = mesv.get(0).data.getFirst().size(),nrep2 = mesv.get(0).data.getSecond().size();
        DataTable.HeaderGetterManager<Measurement> hgm
                = DataTable.buildHeader("id",(Measurement m)->m.id).add("is_true",(Measurement m)->m.is_true);
        ObjectGetter.applyIndex(nrep1, (i)->{hgm.add("c1.rep"+(i+1),(m)->m.data.getFirst().get(i));});
        ObjectGetter.applyIndex(nrep2, (i)->{hgm.add("c2.rep"+(i+1),(m)->m.data.getSecond().get(i));});
        return DataTable.buildTable(mesv,hgm);
    }
    
    public static Vector<Measurement> read(File tsv){
        // Replicate columns are the headers that contain ".rep" after their first character; they
        // are split into conditions by their c1. or c2. prefix, in header order.
        Vector<String> reps = ObjectGetter.filter(FileUtils.getHeaders(tsv,"\t"),(s)->s.indexOf(".rep")>0);
        Vector<String>
                c1reps=ObjectGetter.filter(reps,(r)->r.startsWith("c1.")),
                c2reps=ObjectGetter.filter(reps,(r)->r.startsWith("c2."));
        FileUtils.HeaderedReader hr = new FileUtils.HeaderedReader("\t").add("id").add("is_true");
        ObjectGetter.apply(reps,(r)->hr.add(r));
        return ObjectGetter.toVector(FileUtils.<Measurement>getConvertedHrIterator(tsv, hr, false,(hr2)->{
            // Builds one measurement per row from its id, label and replicate values.
            return new Measurement(hr2.getString("id"), ObjectGetter.map(c1reps,(r)->hr2.getDbl(r)), ObjectGetter.map(c2reps,(r)->hr2.getDbl(r)),hr2.getBool("is_true"));
        }));            
    }
    
    public static void write(Vector<Measurement> mesv,File outtsv){
        DataTable dt = toTable(mesv);
        dt.writeCSV(outtsv);
    }
    
    /**
     * Reads the .parentmap file next to the given file and skips its header line. The first column
     * maps to the second, and a later duplicate id overwrites an earlier one.
     */
    public static HashMap<String,String> readPep2Parent(File simfile){
        File pmap = new File(simfile.getAbsolutePath()+".parentmap");
        HashMap<String,String> pep2parent = new HashMap();
        Iterator<String[]> spit = FileUtils.getFieldSetIterator(pmap, "\t");
        spit.next();
        ObjectGetter.apply(spit,(sp)->{ pep2parent.put(sp[0],sp[1]); });
        return pep2parent;
    }
    
    /**
     * Each sub-measurement is cloned with the id "parentId.subId" and written to the table. A
     * .parentmap file next to the output records each sub id with its parent's id and label.
     */
    public static void write(HashMap<Measurement,Vector<Measurement>> mesmap,File outtsv){
         HashMap<String,Measurement> sub2p;
         Vector<Measurement> all = new Vector();
         sub2p = new HashMap();
         ObjectGetter.apply(mesmap.entrySet(),(e)->{
             ObjectGetter.apply(e.getValue(),(m)->{ 
                 Measurement m2 = m.clone(); m2.id = e.getKey().getId()+"."+m2.getId(); 
                 sub2p.put(m2.id,e.getKey());
                 all.add(m2);
             });             
         });
         File map = new File(outtsv.getAbsolutePath()+".parentmap");         
         PrintWriter pw = FileUtils.getWriter(map);
         pw.printf("id\tparent\tis_true\n");
         ObjectGetter.apply(sub2p.entrySet(),(e)->{ pw.printf("%s\t%s\t%s\n",e.getKey(),e.getValue().getId(),e.getValue().is_true);});
         pw.close();
         Measurement.toTable(all).writeCSV(outtsv);
    }
    
    /**
     * Scales element j of the vector that getter returns by norm[j], in place. getter is called
     * twice per element, so it must return the same vector both times.
     */
    static <A> Vector<A>  norm(Vector<A> data,Function<A,Vector<Double>> getter,Vector<Double> norm){
        int N = norm.size();
        for(int j=0;j<N;j++){
            final int IDX = j;
            double norm_factor = norm.get(j);
            ObjectGetter.apply(data,(d)-> getter.apply(d).set(IDX,getter.apply(d).get(IDX)*norm_factor) );          
        }
        return data;
    }
    
     /**
      * Scales the condition with the higher mean down so both means match. The label, charge and
      * modification are not carried.
      */
     public Measurement getMeanNormedMeasurment(){
         UPair<Double> factors = getMeanNormFactors();
         return new Measurement(id, ObjectGetter.map(this.getData().getFirst(),(d)->factors.getFirst()*d),ObjectGetter.map(this.getData().getSecond(),(d)->factors.getSecond()*d));
     }
     
     /**
      * Uses only isOK values. Means 2 and 8 give (1, 0.25); means 8 and 2 give (0.25, 1).
      */
     public UPair<Double> getMeanNormFactors(){
        Vector<Double> in1 = ObjectGetter.toSortedVector(ObjectGetter.filter(getData().getFirst(),isOK),true), in2 = ObjectGetter.toSortedVector(ObjectGetter.filter(getData().getSecond(),isOK),true);
        NumUtils.BasicNumberInfo<Double> bni1 = NumUtils.getNumInfo(in1),bni2=NumUtils.getNumInfo(in2);
        double m1 = NumUtils.mean(in1), m2 = NumUtils.mean(in2);
        return m1<m2 ? UPair.createU(1d, m1/m2) : UPair.createU(m2/m1, 1d);
     } 
     
    @Override
    public String toString(){
        return String.format("<%s %s vs %s>",id,ObjectGetter.map(data.getFirst(),(d)->String.format("%.2f",d)),ObjectGetter.map(data.getSecond(),(d)->String.format("%.2f",d)));
    }
    
   /**
    * Controls how combineToSingleMaxQuant picks each pair's median ratio and whether
    * same-condition samples are pulled toward equal signal.
    */
   public static class RatioOptimizerSettings{
       boolean use_median = true;
       int even_median_shift = 0;
       boolean median_avg=false;
       Double replicate_weight = null;
       /**
        * Maps sample index to condition 0 or 1; it is built only when replicate_weight is given.
        */
       HashMap<Integer,Integer> r2cond;
       /**
        * Records, for even-size lists, the gap between the middle element and the shifted one.
        * Access is synchronized because threads share one settings object.
        */
       public Vector<Double> abs_shifts = new Vector<>();
       
       public RatioOptimizerSettings(){ }
       /**
        * Odd sizes return the middle element. Even sizes return the upper middle by default: [1,
        * 2, 3, 4] gives index 2, value 3. With a shift of -1 the other index is 1; median_avg then
        * returns 2.5, and without it the method returns 2.
        */
       public double selectMedian(Vector<UPair<Double>> sorted){
           int med = (int)(sorted.size()* 0.5);
           if(sorted.size()%2!=0) return sorted.get(med).getFirst();
           if(even_median_shift==0 && !median_avg) return sorted.get(med).getFirst();
           int other = med + even_median_shift;
           double m1 = sorted.get(med).getFirst(),m2 = sorted.get(other).getFirst();
           double abs_diff = Math.abs(m1-m2);
           synchronized(abs_shifts){ abs_shifts.add(abs_diff); }
           return median_avg ? 0.5*(m1+m2) : m2;
       }
       /**
        * Samples 0 to nrep1-1 map to condition 0 and the next nrep2 map to condition 1, but only
        * when replicate_weight is given.
        */
       public RatioOptimizerSettings(int nrep1,int nrep2,Double replicate_weight,int even_median_shift,boolean median_avg){
           this.replicate_weight = replicate_weight;
           this.even_median_shift = even_median_shift;
           this.median_avg = median_avg;
           if(replicate_weight==null) return;
           r2cond = new HashMap<>();
           ObjectGetter.applyIndex(nrep1, (i)->r2cond.put(i,0));
           ObjectGetter.apply(IteratorUtils.rangev(nrep1,nrep1+nrep2),(i)->r2cond.put(i,1));
       }
       
   }
    
    
}
