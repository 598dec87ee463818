package ms.diffexp;

/**
 * Tests on sums of replicate-pair z-scores against the standard normal distribution.
 */
public class TestNormal {

	/**
	 * Variance of a sum of the n1*n2 z-scores of all replicate pairs of two conditions: pairs that
	 * share a replicate correlate by 0.5. 3x3 pairs give 9 + 0.5*9*4 = 27.
	 */
	public static double getReplicatePairVariance(int n1, int n2) {
		// Each pair shares a replicate with n1-1 + n2-1 other pairs, which gives the n1+n2-2 term.
		return n1 * n2 + 0.5 * n1 * n2 * (n1 + n2 - 2);
	}

	/**
	 * Standard normal z-score of real against bg, both sums over n1*n2 replicate pairs of the
	 * difference of two measurements' z-scores; bg is the sum expected without a change, real
	 * varies around it with twice the variance of one replicate pair sum.
	 */
	public static double getN0DiffZscore(double real, double bg, int n1, int n2) {
		// real and bg each carry one replicate pair variance. For 3x3 the divisor is sqrt(54),
		// about 7.35.
		return (real - bg) / Math.sqrt(2 * getReplicatePairVariance(n1, n2));
	}
}
