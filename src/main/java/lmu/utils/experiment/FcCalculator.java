/*
 * Computes per-row log2 fold changes between two index-aligned value vectors. DefaultFcCalculator
 * works on raw values with a pseudocount. TransitiveFcCalculator passes each side through fixed
 * reference vectors using another calculator and sums the two log ratios.
 */
package lmu.utils.experiment;

import java.util.Vector;

import lmu.utils.NumUtils;
import lmu.utils.ObjectGetter;

public interface FcCalculator {


    public Vector<Double> calcFc(Vector<Double> caseValue, Vector<Double> controlValue);

    public static class DefaultFcCalculator implements FcCalculator {

        public boolean reverse;
        public double pseudocount;
        public boolean logged = false;
 
        public DefaultFcCalculator(double pseudocount, boolean reverse) {
            this.pseudocount = pseudocount;
            this.reverse = reverse;
        }
         
        public DefaultFcCalculator(double pseudocount, boolean reverse, boolean logged) {
            this(pseudocount, reverse);
            this.logged = logged;
        }

        @Override
        public Vector<Double> calcFc(Vector<Double> caseValue, Vector<Double> controlValue) {
            // Inputs marked logged are log2 values and are turned back into linear values first.
            // For example, 3 and 1 become 8 and 2, which with pseudocount 0 give log2(8/2) = 2.
            if (logged) {
                caseValue = ObjectGetter.map(caseValue, (d)-> Math.pow(2,d));
                controlValue = ObjectGetter.map(controlValue, (d) -> Math.pow(2,d));
            }
            Vector<Double> fcs = new Vector<Double>();
            // Runs over caseValue's length, so controlValue must be at least as long. With
            // pseudocount 1, case 7 and control 3 give log2(8/4) = 1, or -1 when reverse is set.
            for(int i =0; i<caseValue.size(); i++) {
                if (reverse) {
                    fcs.add(NumUtils.logN((pseudocount+controlValue.get(i))/(pseudocount+caseValue.get(i)),2d));
                } else {
                    fcs.add(NumUtils.logN((pseudocount+caseValue.get(i))/(pseudocount+controlValue.get(i)),2d));
                }
            }
            return fcs;
        }
     

    }

    public static class TransitiveFcCalculator implements FcCalculator {

        Vector<Double> refCase;
        Vector<Double> refControl;
        FcCalculator calc;
        
        
        public TransitiveFcCalculator(Vector<Double> refCase, Vector<Double> refControl, FcCalculator calc) {
            this.refCase = refCase;
            this.refControl = refControl;
            this.calc = calc;
        }

        @Override
        public Vector<Double> calcFc(Vector<Double> caseValue, Vector<Double> controlValue) {

            // fc(case, refCase) + fc(refControl, control)
            Vector<Double> caseFc = calc.calcFc(caseValue, refCase);
            Vector<Double> controlFc = calc.calcFc(refControl, controlValue);
            
            Vector<Double> fcs = new Vector<Double>();

            // Adding the two log ratios multiplies the underlying ratios. With the default
            // calculator and pseudocount 0, case 8, refCase 4, refControl 2 and control 1 give 1 +
            // 1 = 2. Both reference vectors must be index-aligned with the inputs.
            for(int i = 0 ; i < caseFc.size() ; i++){
                fcs.add(caseFc.get(i)+controlFc.get(i));
                // Prints each row's inputs and results to standard output.
                System.out.println(String.format(i + ": case: %2.3f refCase: %2.3f refControl %2.3f control: %2.3f -> case fc: %2.3f control fc: %2.3f fc: %2.3f",                                                 
                            caseValue.get(i),
                            refCase.get(i),
                            refControl.get(i),
                            controlValue.get(i),
                            caseFc.get(i),
                            controlFc.get(i),
                            fcs.get(i)));
            }

            return fcs; 

        }
    }

}
