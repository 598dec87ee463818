/*
 * Runs RegionVectorChecker's main and checks its printed lines: the merged span, the overlapping
 * pair of vectors a and b, and that only a is reported as containing.
 */
package lmu.utils;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import testutil.Job;

class RegionVectorCheckerTest {

	@Test
	void jobFindsOverlappingAndContainingVectors() throws Exception {
		Job j = Job.run(RegionVectorChecker.class);
		assertEquals(0, j.exit, j.toString());
		String[] l = j.out.trim().split("\n");
		assertEquals("mergeD: 4-78", l[0]);
		assertTrue(l[1].contains("(10-20|30-40|50-60,a)") && l[1].contains("(17-24|35-47|48-78,b)"), l[1]);
		assertEquals("containing: [(10-20|30-40|50-60,a)]", l[2]);
		// The sixth printed line must name both vectors.
		assertTrue(l[5].contains(",a)") && l[5].contains(",b)"), l[5]);
	}
}
