package empiRe;

/**
 * Test of a difference of fold changes between two sets of measurements of one feature.
 */
public class DoubleDiffResult {
	/** mean fold change of the first set minus that of the second */
	public double meanFC;
	/**
	 * Stays 1 when no comparison contributed variance.
	 */
	public double pval = 1;
}
