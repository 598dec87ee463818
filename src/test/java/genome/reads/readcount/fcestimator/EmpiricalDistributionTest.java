package genome.reads.readcount.fcestimator;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import lmu.utils.FRuntimeException;
import lmu.utils.ObjectGetter;
import testutil.Job;

public class EmpiricalDistributionTest
{
	@Test
	void job() throws Exception
	{
		// No arguments are passed; the copies add up to 5 + 29 + 41 = 75, the last line.
		Job j = Job.run(EmpiricalDistribution.class);
		// cumulative quantiles 0.05, 0.34, 0.75 of 100 values: 5, 29 and 41 copies
		assertEquals("adding 5\nadding 29\nadding 41\n75\n", j.out);
	}

	@Test
	void quantileScaling()
	{
		// 0.345 needs 1000 values to be whole; truncated to whole percent without the check
		EmpiricalDistribution ed = EmpiricalDistribution.fromQuantiles(ObjectGetter.toVector(1.0, 2.0), ObjectGetter.toVector(0.345, 1.0), true);
		assertEquals(1000, ed.data.size());
		// Indices 0..344 hold the 345 copies of 1.0, so index 345 is the first 2.0.
		assertEquals(2.0, ed.data.get(345));
		// Without the flag the scale stays 100, and 0.345 gives 34 copies.
		assertEquals(34, EmpiricalDistribution.fromQuantiles(ObjectGetter.toVector(1.0), ObjectGetter.toVector(0.345)).data.size());
		// a third is never whole
		assertThrows(FRuntimeException.class, () -> new EmpiricalDistribution().checkNormFactor(ObjectGetter.toVector(1 / 3.)));
	}
}
