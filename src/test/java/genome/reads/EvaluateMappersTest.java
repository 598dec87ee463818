/*
 * Runs EvaluateMappers over a directory with the results of two mappers and checks their
 * classification lines. The output is cut at the first mapB, so each assertion sees only one
 * mapper's block.
 */
package genome.reads;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import testutil.Job;

class EvaluateMappersTest
{
	@Test
	void job() throws Exception
	{
		Job j = Job.run(EvaluateMappers.class, "-dir", "src/test/resources/reads_a/evalmap");
		assertEquals(0, j.exit, j.out);
		// mapA: read 0 right, read 1 unspliced, read 2 unmapped; mapB: all right
		String a = j.out.substring(j.out.indexOf("mapA"), j.out.indexOf("mapB")), b = j.out.substring(j.out.indexOf("mapB"));
		// With three reads, one read in a class gives 33.33%.
		assertTrue(a.contains("(pair: CORRECT fw: CORRECT rw: CORRECT,pair: CORRECT fw: CORRECT rw: CORRECT): 0.00 Mio 33.33%"), a);
		assertTrue(a.contains("(pair: WRONG fw: WRONG rw: CORRECT,"), a);
		assertTrue(a.contains("(pair: UNMAPPED fw: UNMAPPED rw: UNMAPPED,"), a);
		assertTrue(b.contains("(pair: CORRECT fw: CORRECT rw: CORRECT,pair: CORRECT fw: CORRECT rw: CORRECT): 0.00 Mio 100.00%"), b);
	}
}
