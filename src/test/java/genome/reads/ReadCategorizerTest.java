package genome.reads;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import testutil.Job;

class ReadCategorizerTest
{
	/** its main has no body: it runs and writes nothing */
	@Test
	void job() throws Exception
	{
		// No arguments are given.
		Job j = Job.run(ReadCategorizer.class);
		assertEquals(0, j.exit, j.out);
		assertEquals("", j.out);
	}
}
