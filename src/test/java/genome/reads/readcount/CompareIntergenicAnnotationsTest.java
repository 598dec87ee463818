package genome.reads.readcount;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import testutil.Job;

class CompareIntergenicAnnotationsTest
{
	@Test
	void job() throws Exception
	{
		String R = CountExtractorTest.R;
		// The counts are checked in the printed output; the -o file is never read.
		Job j = Job.run(CompareIntergenicAnnotations.class, "-base", R + "regions.tsv", "-extend", R + "regions2.tsv", "-o", "unused");
		assertEquals(0, j.exit, j.out);
		// R1 overlaps E1 and E2; R2 and E3 overlap on opposite strands only
		assertTrue(j.out.contains("missing 1->2: 2 1==2: 0 multi 1: 1"), j.out);
		assertTrue(j.out.contains("missing 2->1: 2 1==2: 2 multi 2: 0"), j.out);
	}
}
