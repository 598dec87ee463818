package genome.reads.readcount.fcestimator;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import testutil.Job;

public class CoverageTest
{
	@Test
	void job() throws Exception
	{
		// the main has no options and does nothing after parsing them
		Job j = Job.run(Coverage.class, "-x");
		// Even an option it does not know, such as -x, ends with status 0 and prints nothing.
		assertEquals(0, j.exit, j.toString());
		assertEquals("", j.out);
	}
}
