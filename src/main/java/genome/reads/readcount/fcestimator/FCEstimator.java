/*
 * Contract for turning a numerator and a denominator value into a fold change.
 */
package genome.reads.readcount.fcestimator;

interface FCEstimator  {
	public double estimateFC(double num, double denom);
}
