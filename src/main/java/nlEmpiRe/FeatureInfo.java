package nlEmpiRe;

import java.util.Vector;

/**
 * One feature (e.g. a peptide) with its log2 values per replicate of the two conditions, NaN
 * where it was not measured.
 */
public class FeatureInfo {
	public String feature;
	/**
	 * Package-private, so they are set only within nlEmpiRe. They are null until set.
	 */
	Vector<Double> cond1LogVals, cond2LogVals;

	public Vector<Double> getCond1LogVals() {
		return cond1LogVals;
	}

	public Vector<Double> getCond2LogVals() {
		return cond2LogVals;
	}
}
