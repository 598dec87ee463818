/*
 * Scores each gene for whether its replicate counts follow the library sizes or need a separate
 * scale per condition, then turns the scores into log10 p-values and a Benjamini-Hochberg cutoff.
 * Sizes are nested condition → replicate, and counts are nested gene → condition → replicate; both
 * are flattened in condition order, and the flat index is mapped back through the conditions
 * vector. Three Dirichlet log densities with parameters count+1+EPS are compared: at the size
 * fractions (l1), at the fitted per-condition proportions (l2) and at the observed proportions
 * (l3). A statistic built from them is sent to R's PearsonDS package in chunks. Static helpers
 * simulate multinomial counts in R, read count matrices and plot swept simulations.
 */
package genome.reads.readcount.foldchange;

import java.io.File;
import java.util.Locale;
import java.util.Vector;

import lmu.utils.FRuntimeException;
import lmu.utils.FileUtils;
import lmu.utils.ImageUtils;
import lmu.utils.LogConfig;
import lmu.utils.NumUtils;
import lmu.utils.ObjectGetter;
import lmu.utils.Rsession;
import lmu.utils.UPair;
import lmu.utils.VectorUtils;
import lmu.utils.fdr.BenjaminiHochberg;
import lmu.utils.plotting.PlotCreator;

import org.apache.commons.math3.special.Gamma;

/**
 * The constructor does all the work, so an instance holds finished results; getStat repeats the
 * same per-gene arithmetic for one gene without R.
 */
public class CalcReplicateConsistencyPvalue {

    /**
     * Number of samples minus one; for sizes {{1,1},{2}} it is 2.
     */
    int df1;  
    /**
     * Number of conditions minus one.
     */
    int df2;
    int num_conditions;
    
    /**
     * Condition index for each flat sample position; {{1,1},{2}} gives [0,0,1].
     */
    Vector<Integer> conditions = new Vector<Integer>();
    Vector<Double> unnormed_sizes = new Vector<Double>();
    Vector<Double> sizeFactors = new Vector<Double>();

    Vector<Double> condsum;
    Vector<Double> sizesum;
    Vector<Double> f ;
    /**
     * Per-gene l1, l2 and l3 values, kept in the order of the counts input.
     */
    Vector<Double> l1v = new Vector<Double>();
    Vector<Double> l2v = new Vector<Double>();
    Vector<Double> l3v = new Vector<Double>();
    
    Vector<Double> stats = new Vector<Double>();
    /**
     * Base-10 log upper-tail p-values, one per gene, in input order.
     */
    Vector<Double> logpvals = new Vector<Double>();
    /**
     * Cutoff on the log10 scale returned by the Benjamini-Hochberg helper.
     */
    double corr_logp;
    int num_corr_sig;

    /**
     * Uses 0.01 for both treshold and FDR.
     */
    public CalcReplicateConsistencyPvalue(Vector<Vector<Double>> sizes, Vector<Vector<Vector<Double>>> counts) {
        this(sizes, counts, 0.01, 0.01);
    }
    
   /**
    * The sizes argument gives the sample layout and incounts one gene's counts in the same
    * nesting; a zero, infinite or NaN density case returns 0.
    */
   static double getStat(Vector<Vector<Double>> sizes, Vector<Vector<Double>> incounts) {
       int num_conditions = sizes.size();
       Vector<Integer> conditions = new Vector<Integer>();
       Vector<Double> unnormed_sizes = new Vector<Double>();

       for (int i = 0; i < sizes.size(); ++i) {
            Vector<Double> s = sizes.get(i);
            for (int j = 0; j < s.size(); ++j) {
                conditions.add(i);
                unnormed_sizes.add(s.get(j));
            }
        }
        int df1 = conditions.size() - 1;
        double sizeS = NumUtils.sum(unnormed_sizes);
        // Size fractions sum to 1: unnormed [1,1,2] gives [0.25,0.25,0.5].
        Vector<Double> sizeFactors = ObjectGetter.map(unnormed_sizes, _s -> _s / sizeS);       
        Vector<Double> condsum = ObjectGetter.mapIndex(num_conditions, _i -> 0.0);
        Vector<Double> sizesum = ObjectGetter.mapIndex(num_conditions, _i -> 0.0);
        Vector<Double> f = ObjectGetter.mapIndex(num_conditions, _i -> 0.0);

        for (int i = 0; i < conditions.size(); ++i) {            
            int cidx = conditions.get(i);
            // Per-condition total of raw sizes, used later to spread a condition's share back over
            // its replicates.
            sizesum.set(cidx, sizesum.get(cidx) + unnormed_sizes.get(i));
        }
        
        Vector<Double> c = new Vector<Double>();
        ObjectGetter.apply(incounts, v -> c.addAll(v));
                    
        double sum = NumUtils.sum(c);
        double epssum = sum + c.size()*EPS;
        // Adding 1+EPS keeps every Dirichlet parameter above 1, so the density has a single
        // interior mode even for zero counts.
        Vector<Double> ceps = ObjectGetter.map(c, _c -> _c + 1 + EPS);
        Vector<Double> normed = ObjectGetter.map(c,_c -> _c / sum);
        NumUtils.initVector(condsum, 0.0);
        double l1 = ddirichlet(sizeFactors, ceps);
        for (int i = 0; i < conditions.size(); ++i) {   
            int cidx = conditions.get(i);
            condsum.set(cidx, condsum.get(cidx) + normed.get(i) );
        }
        
        for (int i = 0; i < num_conditions; ++i) {
            f.set(i, condsum.get(i) / sizesum.get(i));
        }

        final Vector<Double> nf = f;
        // Each sample gets its condition's count share split by its own size: counts [10,10,20]
        // with sizes [1,1,2] give condsum [0.5,0.5], f [0.25,0.25] and n [0.25,0.25,0.5]; n sums
        // to 1 because f times sizesum returns condsum.
        Vector<Double> n = ObjectGetter.mapIndex(c.size(), _idx -> nf.get(conditions.get(_idx)) * unnormed_sizes.get(_idx));
        
        double l2 = ddirichlet(n, ceps);
        
        double sumc = NumUtils.sum(c) + c.size()*EPS;
        // (c+EPS)/(sum c + K·EPS) is the mode of a Dirichlet with parameters c+1+EPS, so l3 is at
        // least as large as l1 and l2.
        Vector<Double> normed_factors = ObjectGetter.map(c,_c -> (_c + EPS) / sumc);
        double l3 = ddirichlet(normed_factors, ceps);

        // A zero point component, for example a condition with no counts, makes its log term
        // -Infinity.
        if (Double.isInfinite(l1) || Double.isInfinite(l2) || Double.isInfinite(l3)) {
            return 0.0;
        }

        if (Double.isNaN(l2) || Double.isNaN(l1) ||Double.isNaN(l3) ) {
            System.err.printf("nan in values: l1: %2.3f, l2: %2.3f l3: %2.3f\nsizes: %s\ncounts: %s\n\n",
                              l1,l2,l3, sizes,incounts);
            return 0.0;
        }
        // l3-l2 is not negative since l3 sits at the mode; the 0.001 floor stops division by zero
        // when the fit matches the counts exactly.
        return (l2 - l1) / Math.max(0.001, l3 - l2);        
    }
    
   /**
    * The nested shape of each gene's counts must match sizes, since flat positions are matched
    * through conditions; FDR and treshold are handed to the Benjamini-Hochberg helper unchanged.
    */
   public CalcReplicateConsistencyPvalue(Vector<Vector<Double>> sizes, Vector<Vector<Vector<Double>>> counts, double treshold, double FDR) {        
        num_conditions = sizes.size();
        df2 = num_conditions - 1;
        for (int i = 0; i < sizes.size(); ++i) {
            Vector<Double> s = sizes.get(i);
            for (int j = 0; j < s.size(); ++j) {
                conditions.add(i);
                unnormed_sizes.add(s.get(j));
            }
        }
        System.err.printf("conditions: %s\n", conditions);
        df1 = conditions.size() - 1;
        double sizeS = NumUtils.sum(unnormed_sizes);
        sizeFactors = ObjectGetter.map(unnormed_sizes, _s -> _s / sizeS);       
        condsum = ObjectGetter.mapIndex(num_conditions, _i -> 0.0);
        sizesum = ObjectGetter.mapIndex(num_conditions, _i -> 0.0);
        f = ObjectGetter.mapIndex(num_conditions, _i -> 0.0);

        for (int i = 0; i < conditions.size(); ++i) {            
            int cidx = conditions.get(i);
            sizesum.set(cidx, sizesum.get(cidx) + unnormed_sizes.get(i));
        }
        Vector<Double> c = new Vector<Double>();

        // Each gene repeats the getStat arithmetic; c, condsum and f are reused across genes,
        // which is why condsum is reset each round.
        for (int idx = 0; idx < counts.size(); ++idx) {
            c.clear();
            ObjectGetter.apply(counts.get(idx), v -> c.addAll(v));
                    
            double sum = NumUtils.sum(c);
            double epssum = sum + c.size()*EPS;
            Vector<Double> ceps = ObjectGetter.map(c, _c -> _c + 1 + EPS);
            Vector<Double> normed = ObjectGetter.map(c,_c -> _c / sum);
            NumUtils.initVector(condsum, 0.0);
            double l1 = ddirichlet(sizeFactors, ceps);

            for (int i = 0; i < conditions.size(); ++i) {   
                int cidx = conditions.get(i);
                condsum.set(cidx, condsum.get(cidx) + normed.get(i) );
            }

            for (int i = 0; i < num_conditions; ++i) {
                f.set(i, condsum.get(i) / sizesum.get(i));
            }

            final Vector<Double> nf = f;
            // Fitted proportions for this gene: each sample's condition share scaled by its raw
            // size.
            Vector<Double> n = ObjectGetter.mapIndex(c.size(), _idx -> nf.get(conditions.get(_idx)) * unnormed_sizes.get(_idx));
            double l2 = ddirichlet(n, ceps);
            double sumc = NumUtils.sum(c) + c.size()*EPS;
            Vector<Double> normed_factors = ObjectGetter.map(c,_c -> (_c + EPS) / sumc);
            double l3 = ddirichlet(normed_factors, ceps);

            l1v.add(l1);
            l2v.add(l2);
            l3v.add(l3);
            // Unlike getStat, this ratio has no floor on the denominator and no Infinite check.
            // A NaN ratio gives a statistic of 0, as in getStat.
            double stat = (l2 - l1) / (l3 - l2);
            if (Double.isNaN(stat)) {
                stat = 0.0;
            }
            stats.add(stat);
        }
        
        // The timeout is a static setting, so it applies to R sessions created after this point.
        Rsession.default_timeout = 60000;
        Rsession rs = new Rsession();
        rs.setUseCommandFile(true);
        // bp gives log10 of the upper tail of a Pearson type VI distribution with shapes df2/2 and
        // df1/2-df2/2; R divides these as reals, so df1=5, df2=1 give 0.5 and 2.0.
        rs.invokeCommand("require(PearsonDS);  bp<-function(stat, df1, df2) { log(1-ppearsonVI(stat,df2/2, df1/2-df2/2, 0, 1), 10) }");
        // Statistics are capped at 1e10 before being passed to R.
        double MAX = Math.pow(10, 10);
        
        int STEP = 50000;
        logpvals = new Vector<Double>();
        // Statistics go to R in chunks of 50000; the result count of each chunk is checked so
        // p-values stay aligned with genes.
        for (int i =0; i < stats.size() ; i+=STEP) {
           Vector<Double> slice = VectorUtils.slice(stats, i,i+STEP);
           rs.assignVector("statv", ObjectGetter.map(slice, x -> Math.min(x, MAX)));
           String cmd = String.format("bp(statv, %d, %d);", df1, df2);

           Vector<Double> sliceP = rs.getDoubleResult(cmd, 5000);
           if (sliceP.size() != slice.size()) {
                rs.destroy();
                throw new FRuntimeException("R.session ERROR got %d result, wanted %d\n", sliceP.size(), slice.size());
           }
           logpvals.addAll(sliceP);
        }
        
        rs.assignVector("statv", ObjectGetter.map(stats, x -> Math.min(x, MAX)));
        String cmd = String.format("require(PearsonDS);  bp<-function(stat, df1, df2) { log(1-ppearsonVI(stat,df2/2, df1/2-df2/2, 0, 1), 10) };bp(statv, %d, %d);",df1,df2);
        rs.invokeCommand(cmd);
        rs.destroy();

        // The values passed are already log10, hence the identity mapping and base 10.
        corr_logp = BenjaminiHochberg.getCorrected(FDR, treshold, logpvals.size(), logpvals.iterator(), p -> p, 10.0);
        // Counts genes whose log10 p-value is below the cutoff.
        num_corr_sig = ObjectGetter.filteredSize(logpvals, p -> p < corr_logp);
        
    }

    /**
     * Returns the internal vector itself, in the same order as the counts input.
     */
    public Vector<Double> getLogPValues() {return logpvals;}
        
    // log density of a Dirichlet distribution with parameters sizeFactors at the point counts
    private static double ddirichlet(Vector<Double> counts, Vector<Double> sizeFactors) {
        // The log normaliser, sum of logGamma(alpha_i) minus logGamma(sum alpha), is subtracted
        // from the sum of (alpha_i-1)·log(x_i).
        double sum = Gamma.logGamma(NumUtils.sum(sizeFactors));
        double sumv = NumUtils.sum(ObjectGetter.map(sizeFactors,_x -> Gamma.logGamma(_x)));
        double logD = sumv - sum;
        final Vector<Double> cf = counts;
        Vector<Double> s = ObjectGetter.mapIndex(counts.size(), _idx -> ((sizeFactors.get(_idx) - 1) * Math.log(cf.get(_idx)) ));
        return NumUtils.sum(s) - logD;       
    }
            
    /**
     * Keeps parameters strictly above 1 and mode components above 0 when a count is zero, so
     * log(0) is avoided at the mode.
     */
    static double EPS = Math.pow(10,-14);
    
    /**
     * Converter and splitter are shared static state, so each toDblV call overwrites what the
     * previous one loaded.
     */
    static FileUtils.Converter dbc = new FileUtils.Converter();
    static FileUtils.StringSplitter sp = FileUtils.getRecordSplitter(" ");
    /**
     * Splits a line on spaces and deals the numbers into consecutive groups: sizes [10,10] on a
     * 20-number line gives two vectors of 10; extra fields are ignored, and too few make
     * Vector.get throw.
     */
    static Vector<Vector<Double>> toDblV(String l, Vector<Integer> sizes) {
        dbc.set(sp.split(l));
        Vector<Double> v = ObjectGetter.mapIndex(dbc.length(), _i -> dbc.toDbl(_i));
        Vector<Vector<Double>> rv = new Vector<Vector<Double>>();
        int lastp = 0;
        for (int size : sizes) {
            Vector<Double> subv = new Vector<Double>();
            
            for (int i = 0; i < size; ++i,++lastp) {
                subv.add(v.get(lastp));                
            }
            rv.add(subv);
        }
        return rv;
    }
    
    /**
     * One nested vector per line of the file.
     */
    static Vector<Vector<Vector<Double>>> readRM(File f, Vector<Integer> sizes) {        
        return ObjectGetter.map(FileUtils.getLineIterator(f), l -> toDblV(l,sizes));       
    }
    
    /**
     * Keeps the first rep entries of each inner vector.
     */
    static Vector<Vector<Double>> cut(Vector<Vector<Double>> v, int rep) {
       Vector<Vector<Double>> rv = new Vector<Vector<Double>>();
       for (Vector<Double> v2 : v) {
           rv.add(VectorUtils.slice(v2,0,rep));
       }
       return rv;
    }
    
    /**
     * Holds counts plus three size layouts for two conditions; conditions starts as ten samples of
     * condition 0 followed by ten of condition 1.
     */
    public static class TestCase {        
        Vector<Vector<Vector<Double>>> counts = new Vector<Vector<Vector<Double>>>();
        Vector<Integer> conditions = ObjectGetter.mapIndex(20, _i -> (_i < 10 ? 0 : 1));
        Vector<Vector<Double>> s1;
        Vector<Vector<Double>> s2;
        Vector<Vector<Double>> s3;

        public TestCase(int NGENES, int nrep, double fc, int READCOUNT) {             
            // Random sizes for 2 conditions with nrep replicates each; a factor of 1.0 only
            // normalises them to sum 1.
            s1 = getSizeFactors(2, nrep, ObjectGetter.toVector(1.0));
            counts = simulateMN(NGENES, 2, nrep, s1,READCOUNT);
            // Same sizes with the second condition scaled by fc, renormalised.
            s2 = refactor(s1, ObjectGetter.toVector(fc));
            s3 = getSizeFactors(2, nrep, ObjectGetter.toVector(1.0));            
        }

        /**
         * Each file holds 10+10 numbers per line; only the first line of each size file is used,
         * and everything is then cut to repcount replicates per condition.
         */
        public TestCase(File countsf, File s1f, File s2f, File s3f, int repcount) {
            Vector<Integer> sizes = ObjectGetter.toVector(10,10);
            counts = readRM(countsf, sizes);
            s1 = ObjectGetter.first(readRM(s1f, sizes));
            s2 = ObjectGetter.first(readRM(s2f,sizes));
            s3 = ObjectGetter.first(readRM(s3f,sizes));
            conditions = ObjectGetter.mapIndex(2*repcount, _i -> _i < repcount ? 0 : 1);

            s1 = cut(s1,repcount);
            s2 = cut(s2,repcount);
            s3 = cut(s3,repcount);
            counts = ObjectGetter.map(counts, _v -> cut(_v,repcount));
        }
    }

    static Vector<Double> pv(CalcReplicateConsistencyPvalue c) {
       // Converts log10 p-values back to plain p-values.
       return ObjectGetter.map(c.logpvals, _p -> Math.pow(10, _p));
    }

    static void plot(PlotCreator pc, String prefix, CalcReplicateConsistencyPvalue ccp) {
        // The title carries the log-scale cutoff and the number of genes below it.
        pc.cumhist(String.format("%s corrp: %g (%d sig)", prefix, ccp.corr_logp, ccp.num_corr_sig),
              pv(ccp), _d -> _d);          
   }
    
    static Vector<Double> norm(Vector<Double> v) {
        double sum = NumUtils.sum(v);
        return ObjectGetter.mapIndex(v.size(), _idx -> v.get(_idx) / sum);
    }
    
    /**
     * Keeps condition 0, multiplies condition i+1 by fc2_first[i], then divides everything by the
     * grand total so all entries sum to 1: {{0.2,0.3},{0.1,0.4}} with [2] gives
     * {{0.2,0.3},{0.2,0.8}} over 1.5. Conditions beyond fc2_first.size()+1 are left out of the
     * result.
     */
    static Vector<Vector<Double>> refactor(Vector<Vector<Double>> sizes, Vector<Double> fc2_first) {
        Vector<Vector<Double>> rv = new Vector<Vector<Double>>();       
        rv.add(sizes.get(0));        
        double sum = NumUtils.sum(sizes.get(0));
        for (int i = 0; i < fc2_first.size(); ++i) {
            final double fc = fc2_first.get(i);
            rv.add(ObjectGetter.map(sizes.get(i+1), d -> fc * d));
            sum += NumUtils.sum(rv.get(rv.size()-1));
        }
        System.out.printf("rv: %s\nsum: %2.2f\n",rv,sum);
        double norm = 1 / sum;
        for (int i = 0; i< rv.size(); ++i) {
            rv.set(i,ObjectGetter.map(rv.get(i), d -> d*norm));
        }
        return rv;
    }
    
    static Vector<Vector<Double>> getSizeFactors(int num_conditions, int num_repl_per_condition, Vector<Double> fc2_first) {
        int NSAMPLES = num_conditions * num_repl_per_condition;
        // Replicate sizes are uniform random values in [0,1) before normalising.
        return refactor(ObjectGetter.mapIndex(num_conditions,  _dummy ->
                    ObjectGetter.mapIndex(num_repl_per_condition, _i ->Math.random() )),
                fc2_first);        
    }
    
    /**
     * Draws number multinomial vectors over all samples at once with probabilities from the
     * flattened sizes, then regroups each draw by condition and replicate.
     */
    static Vector<Vector<Vector<Double>>> simulateMN(int number, 
                                                     int num_conditions, 
                                                     int num_repl_per_condition, 
                                                     Vector<Vector<Double>> cond2sizes, int read_count_per_sample) {
        
      int NSAMPLES= num_conditions * num_repl_per_condition;
        Rsession rs  = new Rsession();
        rs.setUseCommandFile(true);
        System.out.printf("cond2sizes: %s\n", cond2sizes);
        Vector<Double> sizes = VectorUtils.join(cond2sizes);
        rs.assignVector("sf",  sizes);
        System.out.printf("sizes: %s sum :%2.1f\n", sizes, NumUtils.sum(sizes));
        // Each draw spreads read_count_per_sample times the sample count, so a sample's expected
        // count is that total times its probability.
        int total_count = (NSAMPLES) * read_count_per_sample;
        String cmd = String.format("t(rmultinom(%d, prob=sf, size=%d))", number, total_count);
        Vector<String> res = rs.getStringResult(cmd, 10000);

        // skip the R row/column header lines
        Vector<Integer> whole_countset = ObjectGetter.map(
            ObjectGetter.filter(res, s -> s.indexOf('[') < 0),
            c -> Integer.parseInt(c));

        Vector<Vector<Vector<Double>>> rv = new Vector<Vector<Vector<Double>>>();

        for (int i = 0; i < number; ++i) {
            Vector<Vector<Double>> row = new Vector<Vector<Double>>();
            // Parsed tokens are read as consecutive blocks of NSAMPLES per draw, condition-major
            // within a block.
            final int start = i * (NSAMPLES);            
            for (int ci = 0; ci < num_conditions; ++ci) {
                Vector<Double> condvalues = new Vector<Double>();
                for (int j = start + ci*num_repl_per_condition, k=0; k < num_repl_per_condition; ++k,++j) {
                   condvalues.add((double)whole_countset.get(j));                   
                }
                row.add(condvalues);
            }
            rv.add(row);
        }
        rs.destroy();
        return rv;
    }
    
    /**
     * Simulates two sets of counts from one random base with different second-condition factors
     * and read levels, then scores each gene with the first set standing in as sizes for the
     * second; returns plain p-values.
     */
    static Vector<Double> testAltSplic(int NGENES, int nrep, double fc1, double fc2, int rc1, int rc2) {
      Vector<Vector<Double>> base = getSizeFactors(2,  nrep, ObjectGetter.toVector(1.0));
      Vector<Vector<Double>> s1 = refactor(base, ObjectGetter.toVector(fc1));
      Vector<Vector<Double>> s2 = refactor(base, ObjectGetter.toVector(fc2));
      System.out.printf("s1: %s\n", s1);
      Vector<Vector<Vector<Double>>> t1_c = simulateMN(NGENES,2, nrep, s1, rc1);
      Vector<Vector<Vector<Double>>> t2_c = simulateMN(NGENES,2, nrep, s2, rc2);
      Rsession rs = new Rsession();
      rs.setUseCommandFile(true);
      rs.invokeCommand("require(PearsonDS);  bp<-function(stat, df1, df2) { log(1-ppearsonVI(stat,df2/2, df1/2-df2/2, 0, 1), 10) }");
      int TODISTRIB = (nrep*2 * rc1);
      Vector<Double> stats = new Vector<Double>();
      
      for (int i = 0; i < NGENES; ++i) {
         double stat =  getStat(t1_c.get(i), t2_c.get(i));
         stats.add(stat);
      }      
        
      double MAX = Math.pow(10, 10);
      // Matches getStat's degrees of freedom for two conditions of nrep samples: 2·nrep-1 and 1.
      int df1 = nrep*2 -1;
      int df2 = 1;
      rs.assignVector("statv", ObjectGetter.map(stats, x -> Math.min(x, MAX)));
      String cmd = String.format("bp(statv, %d, %d);",df1,df2);
      // All genes go to R in one call here, unlike the chunked constructor.
      Vector<Double> p = rs.getDoubleResult(cmd,5000);      
      Vector<Double> pvals = ObjectGetter.map(p, v-> Math.pow(10, v));
      rs.destroy();
      
      return pvals;
    }
        
    public static void main(String arg[]) {
        // UK locale keeps a dot as decimal separator in formatted directory names and titles.
        Locale.setDefault(Locale.UK);
        LogConfig.configureLog(null, true);
        int NGENES = 5000;
        // The first argument sets the number of replicates per condition.
        int NREP=  Integer.parseInt(arg[0]);        
        Vector<UPair<Double>> fcpairs = ObjectGetter.toVector(
                UPair.createU(1.0,1.0), 
                UPair.createU(2.0,2.0),
                UPair.createU(0.5,0.5),
                UPair.createU(1.2,1.7),
                UPair.createU(1.2,2.2),
                UPair.createU(0.8,1.2),
                UPair.createU(0.7,2.0), UPair.createU(1.2,3.1));              

        Vector<Integer> t1_levels = ObjectGetter.toVector(20,100,200,500,2000,5000);
        Vector<Integer> t2_levels = ObjectGetter.toVector(2,5,10,20,50,100,500);
	
        File od = new File(".");
        // One directory per fold-change pair, one image per major read level, and one cumulative
        // histogram per lower read level below it.
        for(UPair<Double> fcp : fcpairs) {
           File subd = new File(od, String.format("fc1.%2.1f.fc2.%2.1f", fcp.getFirst(), fcp.getSecond()));
           subd.mkdirs();
           for (int main_t : t1_levels ) {
               PlotCreator pc = new PlotCreator();
               for (int low_t : t2_levels) {                  
                  if (low_t < main_t) {
                      Vector<Double> v = testAltSplic(NGENES, NREP, fcp.getFirst(), fcp.getSecond(), main_t, low_t);
                      // The cutoff here is on the plain p-value scale, since testAltSplic returns
                      // linear p-values.
                      double bhp = BenjaminiHochberg.getCorrected(0.01, 0.05, NGENES, v);
                      int ntake = ObjectGetter.filteredSize(v, d -> d <= bhp);
                      // The title shows fold changes, read levels, -log10 of the cutoff and how
                      // many genes pass, as a count and a percentage.
                      pc.cumhist(String.format("fc1/fc2: %2.1f/%2.1f t1/t2:%d/%d cutp: %2.2f passed: %d (%2.2f%%)", 
                                               fcp.getFirst(),fcp.getSecond(), main_t, low_t, -NumUtils.logN(bhp, 10.0),ntake,100.0*ntake/NGENES), v, _d -> _d);
                   }
               }

               pc.setLabels("p-val", "freq", "bottomright");
               File fout = new File(subd, String.format("major_%d.jpg", main_t));
               ImageUtils.saveImage(pc.getImage(), fout);
               pc.destroy();
            }
        }
        
    }
}
