/*
 * Runs the region graph's static test job twice. The first run aligns random sequences, three ids
 * of length 60, and checks its result line. The second uses -splittest and checks the regions
 * matched between s2 and s3.
 */
package lmu.utils.partialorder;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import testutil.Job;

class PORegionGraphStaticTestsTest {
	@Test
	void jobAlignsRandomSequencesAndSplitsRegions() throws Exception {
		Job j = Job.run(PORegionGraphStaticTests.class, "-ids", "3", "-length", "60");
		assertEquals(0, j.exit, j.toString());
		assertTrue(j.out.contains("test results: n: 1"), j.out);
		j = Job.run(PORegionGraphStaticTests.class, "-splittest");
		assertEquals(0, j.exit, j.toString());
		assertTrue(j.out.contains("s2 VS s3 MATCHES:\n[(20-29,20-29), (80-89,80-89)]"), j.out);
	}
}
