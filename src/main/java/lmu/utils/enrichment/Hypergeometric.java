package lmu.utils.enrichment;

import org.apache.commons.math3.distribution.HypergeometricDistribution;

/**
 * Enrichment p-values of the hypergeometric test.
 */
public class Hypergeometric {

	/**
	 * The probability to find at least overlap members of a set of setsize among significant
	 * elements drawn at random from all elements.
	 */
	public static double getHypergeomEnrichmentPvalue(int all, int significant, int setsize, int overlap) {
		// With no overlap, the probability of at least zero members is 1.
		if (overlap <= 0)
			return 1.0;
		// The random generator is null because only probabilities are computed. setsize is the
		// number of successes and significant is the sample size. Sizes larger than all make the
		// constructor throw.
		HypergeometricDistribution hd = new HypergeometricDistribution(null, all, setsize, significant);
		// This is P(X >= overlap). For example, all=10, setsize=2, significant=2 and overlap=2
		// give 1/45.
		return hd.upperCumulativeProbability(overlap);
	}
}
