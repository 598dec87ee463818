package genome.reads.readcount.fcestimator.simulation;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import testutil.Job;

public class GeneIteratorTest
{
	@Test
	void job() throws Exception
	{
		// its main prints an array before and after filling 3 of its 5 places, then stops with status 1
		Job j = Job.run(GeneIterator.class);
		// Status 1 is the expected outcome here, so the output is still checked.
		assertEquals(1, j.exit);
		assertEquals("null\nnull\nnull\nnull\nnull\n0\n1\n2\nnull\nnull\n", j.out);
	}
}
