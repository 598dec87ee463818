/*
 * Runs PrimerGenerator on a region of chr1 in the test genome with two primer sequences. It checks
 * where each primer is found and on which strand, with the primers given in both orders.
 */
package genome.utils;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import testutil.Job;

class PrimerGeneratorTest
{
	static final String FW = "GTGGTGCGGATCCAGGGGAA", RW = "CGACCTCGAGTGAATCTTTC";

	@Test
	void findsThePrimersAroundTheEventOnEitherStrand() throws Exception
	{
		assertTrue(run(FW, RW).out.contains("fw found: 1100-1120 (+) rw found: 1550-1570 (-)"));
		assertTrue(run(RW, FW).out.contains("fw found: 1550-1570 (-) rw found: 1100-1120 (+)"));
		// a primer that is not there leaves the check failing
		assertNotEquals(0, run(FW, FW).exit);
	}

	/**
	 * Every call uses the same region, width and genome, so only the two primers vary between
	 * calls.
	 */
	static Job run(String p1, String p2) throws Exception
	{
		return Job.run(PrimerGenerator.class, "-chr", "chr1", "-start", "1201", "-end", "1501", "-width", "300", "-genome", "src/test/resources/genome", "-primer1", p1,
				"-primer2", p2);
	}
}
