package lmu.utils.fdr;

import java.util.Collections;
import java.util.Iterator;
import java.util.Vector;

import lmu.utils.FileUtils;
import lmu.utils.NumUtils;
import lmu.utils.ObjectGetter;
import lmu.utils.OptionParser;
import lmu.utils.Pair;
import lmu.utils.SimpleOptionParser;

public class BenjaminiHochberg{


    public static Vector<Double> getAdjustedPvalues(Vector<Double> values){
        return getAdjustedPvalues(values.size(), values.iterator());
    }
    public static <A> void adjust_pvalues(Vector<A> data, ObjectGetter.MapGetter<A, Double> pvalue_getter,
        ObjectGetter.Applyer<Pair<A, Double>> pvalue_setter){
        adjust_pvalues(data.size(), data, pvalue_getter, pvalue_setter);
    }
    /**
     * TOTAL_NUM_TESTS may exceed data.size() when only some of the tests are passed in; setter
     * calls pair each item with its adjusted value by index.
     */
    public static <A> void adjust_pvalues(int TOTAL_NUM_TESTS, Vector<A> data,
        ObjectGetter.MapGetter<A, Double> pvalue_getter, ObjectGetter.Applyer<Pair<A, Double>> pvalue_setter){
        Vector<Double> pvals = getAdjustedPvalues(TOTAL_NUM_TESTS, ObjectGetter.map(data, _d -> pvalue_getter.get(_d)).iterator());
        ObjectGetter.applyIndex(pvals.size(), _i -> pvalue_setter.apply(Pair.create(data.get(_i), pvals.get(_i))));
    }
    /**
     * Returns the Benjamini-Hochberg adjusted p-values in input order.
     * Assumes Pi0 = 1, i.e. adjusted(i) = min over ranks r >= i of m * p(r)/r, capped at 1.
     * NaN and infinite p-values are treated as 1.
     */
    public static Vector<Double> getAdjustedPvalues(int NUM_TESTS, Iterator<Double> it){
        return getAdjustedPvalues(NUM_TESTS, it, _d -> _d, null);
    }
    /**
     * The logp argument is never read here, so adjusted values are always on the linear scale.
     */
    public static <A> Vector<Double> getAdjustedPvalues(int NUM_TESTS, Iterator<A> it, ObjectGetter.MapGetter<A, Double> pvalue_getter, Double logp){
        Vector<Pair<Integer, Double>> pvals = new Vector<>();
        int idx = 0;
        while(it.hasNext()){
            Double pv = pvalue_getter.get(it.next());
            // NaN and infinite p-values count as 1, so they sort last and can never lower the
            // adjusted value of a smaller p-value.
            double pv2 = !Double.isNaN(pv) && !Double.isInfinite(pv) ? pv : 1.0;
            pvals.add(Pair.create( idx++,  pv2));
        }
        // Sorting ascending puts rank r at index r-1; the original input position travels along as
        // the first element of each pair.
        NumUtils.sort(pvals, p-> p.getSecond());
        // The multiplier is the declared number of tests, not the number of values read, so
        // passing a larger total makes every adjusted value more conservative.
        double MULTIPLICATOR = NUM_TESTS;
        Vector<Double> corrpval = new Vector<>();
        // Starts every output slot at 1; each slot is then overwritten, since every input index
        // appears once in pvals.
        Vector<Double> rv = ObjectGetter.mapIndex(pvals.size(), p -> 1.);
        Double min = null;
        // Walking from the largest rank down lets a running minimum give min over r >= i of
        // m*p(r)/r in one pass. Example with m=3 and p = 0.01, 0.04, 0.03: sorted ranks give 0.03,
        // 0.045, 0.04, and the running minimum turns them into 0.03, 0.04, 0.04.
        for(int rank = pvals.size() - 1; rank >= 0; rank--){
            double cp = Math.min(1.0, MULTIPLICATOR / (rank + 1) * pvals.get(rank).getSecond());
            min = (min == null || min > cp) ? cp : min;
            rv.set( pvals.get(rank).getFirst(), min);
        }
        return rv;
    }
    /**
     * Returns the Benjamini-Hochberg p-value cutoff for the given FDR.
     * Only p-values below treshold are considered; for the largest rank r with p(r) <= FDR * r / NUM_TESTS
     * the cutoff FDR * r / NUM_TESTS is returned, 0 if there is none.
     * If logp is given, threshold and cutoff are on the log scale with base logp (negative infinity if there is none).
     */
    public static <A> double getCorrected(double FDR, double treshold, int NUM_TESTS, Iterator<A> it, ObjectGetter.MapGetter<A, Double> pvalue_getter, Double logp){
        
        double T = logp == null ? treshold : NumUtils.logN(treshold, logp) ;
        // The filter uses a strict less-than, so a p-value equal to the threshold is dropped
        // before ranking, while ranks still divide by NUM_TESTS.
        Vector<Double> pvals = ObjectGetter.filter(ObjectGetter.map(it, pvalue_getter), _p -> _p < T);

        // This constant is never read.
        final double BH_CORR = 0;
        Collections.sort(pvals);
        double MULTIPLICATOR = FDR / NUM_TESTS;
        for(int rank = pvals.size() - 1; rank >= 0; rank--){
            double bhpval = MULTIPLICATOR * (rank+1);
            double inp = pvals.get(rank);
            // On the linear scale, a p-value of exactly 0 always passes, so its cutoff is returned
            // without a comparison.
            if(logp == null && inp == 0)return bhpval;
            // The cutoff is moved to the log scale only after it is built linearly from the rank.
            // Example: FDR 0.05, 100 tests, rank 4 gives 0.002 before the log.
            if(logp != null)bhpval = NumUtils.logN(bhpval, logp);
            if(inp > bhpval){
                continue;
            }else 
                return bhpval;
        }
        return logp == null ? 0 : Double.NEGATIVE_INFINITY;
    }
    public static <A> double getCorrected(double FDR, double treshold, int NUM_TESTS, Iterator<A> it, ObjectGetter.MapGetter<A, Double> pvalue_getter){
        return getCorrected(FDR, treshold, NUM_TESTS, it, pvalue_getter, null);
    }
    /**
     * @param FDR the global FDR that shall be satisfied
     * @param treshold only p-values below this value are considered
     * @param NUM_TESTS total number of tests
     * @return the p-value cutoff that satisfies FDR
     */
    public static <A extends Number> double getCorrected(double FDR, double treshold, int NUM_TESTS, Vector<A> values){
        return getCorrected(FDR, treshold, NUM_TESTS, values.iterator(), _d -> _d.doubleValue());
    }
    public static void main(String[] args) {
        SimpleOptionParser cmd = new SimpleOptionParser("fdr", "i","cutoff");
        cmd.setFile("i");
        cmd.setDouble("fdr", "cutoff");
        cmd.setDefault("fdr", "0.01");
        cmd.setDefault("cutoff", "0.05");
        if(!OptionParser.parseParams(args, true, false, true, true, cmd))return;
        
        Vector<Double> v = FileUtils.readDoubleCol(cmd.getFile("i"), "\t", 0);
        double fdr = cmd.getDouble("fdr");
        double cut = cmd.getDouble("cutoff");
        double corr = getCorrected(fdr, cut, v.size(), v);
        // Rescaling by cut/corr maps the cutoff corr onto cut; when no cutoff exists the factor is
        // infinite, so every nonzero value prints as infinity.
        double factor = corr == 0 ? Double.POSITIVE_INFINITY : cut / corr;
        double factor2 = corr == 0 ? Double.POSITIVE_INFINITY : 1 / corr;
        System.out.printf("fdr: %g cut: %g corr: %g passed: %d\n", fdr, cut, corr, ObjectGetter.filteredSize(v, p -> p <= corr));
        for(int i = 0; i < v.size(); i++){
            System.out.printf("%d: %g corr: %g corr2: %g\n", i + 1, v.get(i), factor * v.get(i), factor2 * v.get(i));
        }
    }

}
