package genome.reads;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import testutil.Job;

class TrimmingTest
{
	/** its main has no body: it runs and writes nothing */
	@Test
	void job() throws Exception
	{
		// Run without arguments.
		Job j = Job.run(Trimming.class);
		assertEquals(0, j.exit, j.out);
		assertEquals("", j.out);
	}
}
