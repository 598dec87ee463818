/*
 * Builds a sample of values whose empirical distribution follows given cumulative quantiles. Each
 * input value is repeated as many times as its quantile step, scaled by a factor such as 100.
 * checkNormFactor can pick a power of ten that turns every quantile into a whole count, capped by
 * max_num_elements.
 */
package genome.reads.readcount.fcestimator;

import java.util.Vector;

import lmu.utils.FRuntimeException;
import lmu.utils.ObjectGetter;

public class EmpiricalDistribution {

	Vector<Double> data;
	/**
	 * Upper bound for the scale factor tried by checkNormFactor; the constructors without a size
	 * use 10000.
	 */
	int max_num_elements;
	
	public EmpiricalDistribution(int max_num_elements, Vector<Double> data) {
		this.data = data;
		this.max_num_elements = max_num_elements;
	}
	
	public EmpiricalDistribution(int max_num_elements) {
		this(max_num_elements, new Vector<Double>());
	}
	
	public EmpiricalDistribution(Vector<Double> data) {
		this(10000,data);
	}

	public EmpiricalDistribution() {
		this(10000,new Vector<Double>());
	}
	
	
	/**
	 * make sure that all quantiles are integers after multiplication with this number
	 */
	double checkNormFactor(Vector<Double> quantiles) {
		// Tries 100, 1000, 10000 and so on, and returns the first power for which every quantile
		// times it has no fractional part; for example 0.125 fails at 100 (12.5) and passes at
		// 1000.
		double s = 100;
		while(s<= max_num_elements) {
			boolean ok = true;
			for (Double d : quantiles) {
				if (d*s != Math.rint(d*s)) { ok=false; break; }
			}
			if (ok) {
				return s;
			}
			
			s*=10;
		}
		
		if (s>max_num_elements) {
			throw new FRuntimeException("set higher max_num_elements or less exact quantiles!");
		}
		
		return s;
	}
	
	public static EmpiricalDistribution fromQuantiles(Vector<Double> inputs, Vector<Double> quantiles) {
		return fromQuantiles(inputs,quantiles,false);
	}
	
	public static EmpiricalDistribution fromQuantiles(Vector<Double> inputs, Vector<Double> quantiles, boolean check_factor) {
		EmpiricalDistribution ed = new EmpiricalDistribution();
		
		double norm_factor = check_factor?ed.checkNormFactor(quantiles):100;
		
		int total = 0;
		Vector<Double> data = new Vector<Double>();
		
		for(int i=0; i<inputs.size(); i++) {
			double d = inputs.get(i);
			double q = quantiles.get(i);
			// Quantiles are cumulative, so each value gets the difference from the previous count.
			// For main's 0.05, 0.34, 0.75 with factor 100, this adds 5 copies of 1.0, 29 of 2.0
			// and 41 of 3.0, for 75 values.
			int num_ele = (int)(q*norm_factor);
			System.out.println("adding "+(num_ele-total));
			ObjectGetter.applyIndex(num_ele-total, index -> data.add(d));
			total = num_ele;
		}
		ed.data = data;
		return ed;
	}
	
	public static void main(String[] args) {
		Vector<Double> quantiles = ObjectGetter.toVector(new Double[]{0.05, 0.34, 0.75});
		EmpiricalDistribution ed = fromQuantiles(ObjectGetter.toVector(new Double[]{1.0,2.0,3.0}),quantiles);
		System.out.println(ed.data.size());
	}

}
