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
		assertTrue(j.out.contains("logGamma 0.00000 0.00000 -0.00000"), j.out);
	}
}
