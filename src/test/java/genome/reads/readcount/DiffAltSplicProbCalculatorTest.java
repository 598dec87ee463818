/*
 * Runs DiffAltSplicProbCalculator without arguments and checks its printed logGamma line, then
 * compares the real-valued log beta-binomial with the integer one.
 */
package genome.reads.readcount;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import testutil.Job;

class DiffAltSplicProbCalculatorTest
{
	@Test
	void job() throws Exception
	{
		Job j = Job.run(DiffAltSplicProbCalculator.class);
		assertEquals(0, j.exit, j.out);
		// All three values are zero to five decimals; the last is a negative value, or negative
		// zero, printed as -0.00000.
		assertTrue(j.out.contains("logGamma 0.00000 0.00000 -0.00000"), j.out);
	}

	/**
	 * Arguments are n 10, alpha 2, beta 3 and k 4; the two results must agree within an absolute
	 * 1e-9.
	 */
	@Test
	void logBetaBinomOfRealCountsMatchesTheIntegerOne()
	{
		// log C(10,4) + log B(2+4,3+6) - log B(2,3)
		assertEquals(DiffAltSplicProbCalculator.logBetaBinomVal(10, 2, 3, 4), DiffAltSplicProbCalculator.logBetaBinomValD(10, 2, 3, 4), 1e-9);
	}
}
