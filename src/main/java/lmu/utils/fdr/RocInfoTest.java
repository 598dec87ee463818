/*
 * Checks that PerformanceResult reproduces the AUROC and AUPRC that RocInfo's calc_roc and
 * calc_auprc compute on the same simulated scores. Simul draws the two normal samples and stores
 * those reference values, and test builds a PerformanceResult on the same items and asserts that
 * both areas lie within 0.01 of the references. Sampling is unseeded, so each run checks different
 * data.
 */
package lmu.utils.fdr;

import java.util.Vector;

import lmu.utils.NumUtils;
import lmu.utils.ObjectGetter;
import lmu.utils.Pair;

import org.apache.commons.math3.distribution.NormalDistribution;
import org.junit.Assert;

public class RocInfoTest {
    static class Simul{
        boolean direction;
        Vector<Pair<Double, Boolean>> data;
        double R_auroc, R_aupr;
        public Simul(boolean direction){
            this.direction = direction;
            double falseMean = Math.random() * 100;
            // True scores are shifted by up to 30 from the false mean, upward when direction is
            // true and downward otherwise; both distributions have standard deviation 10.
            double trueShift = Math.random() * 30;
            trueShift *= direction ? 1 : -1;
            double trueMean = falseMean + trueShift;
            NormalDistribution ndTrue = new NormalDistribution(trueMean, 10);
            NormalDistribution ndFalse = new NormalDistribution(falseMean, 10);
            // 20000 true items followed by 30000 false ones.
            data = ObjectGetter.mapIndex(20000, _i -> Pair.create(ndTrue.sample(), true));
            data.addAll(ObjectGetter.mapIndex(30000, _i -> Pair.create(ndFalse.sample(), false)));
            // Adding 100 to the maximum keeps every mirrored score MAXVAL - x at 100 or more.
            double MAXVAL = NumUtils.max(data, _p -> _p.getFirst()) + 100;
            RocInfo ri = new RocInfo(true);
            // For a downward shift the scores are mirrored so that true items score higher, as
            // they do for an upward shift.
            ri.calc_roc(direction ? data : ObjectGetter.map(data, _d -> Pair.create(MAXVAL - _d.getFirst(), _d.getSecond())), false);
            R_auroc = ri.getAUROC();
            // The AUPR reference is computed on the same mirrored data as the AUROC reference.
            R_aupr = ri.calc_auprc(direction ? data : ObjectGetter.map(data, _d -> Pair.create(MAXVAL - _d.getFirst(), _d.getSecond())));
            ri.destroy();
        }
    }

    static void test(boolean dir){
        test(dir, false);
    }
    static void test(boolean dir, boolean verbose){
        double THRESHOLD = 0.01;
        Simul sim = new Simul(dir);
        // reverse follows the simulation direction, items scoring above 90 count as called, and no
        // ranks are recorded.
        PerformanceResult pr = new PerformanceResult("test", sim.data, _p -> _p.getFirst(), _p -> _p.getSecond(), 
            dir, _p -> _p.getFirst() > 90.0, null, verbose);
        System.out.printf("pr: %s\n", pr);
        Assert.assertTrue(String.format("auroc differs R: %.4f own: %.4f diff: %.4f", sim.R_auroc, pr.AUROC, sim.R_auroc - pr.AUROC), Math.abs(sim.R_auroc - pr.AUROC) < THRESHOLD);
        Assert.assertTrue(String.format("aupr differs R: %.4f own: %.4f diff: %.4f", sim.R_aupr, pr.AUPRC, sim.R_aupr - pr.AUPRC), Math.abs(sim.R_aupr - pr.AUPRC) < THRESHOLD);
    }

    void calcAUPR(){

    }

}
