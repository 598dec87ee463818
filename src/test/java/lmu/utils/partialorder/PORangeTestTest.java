package lmu.utils.partialorder;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import testutil.Job;

class PORangeTestTest {
	@Test
	void jobMergesThePointsOfEachLine() throws Exception {
		Job j = Job.run(PORangeTest.class, "src/test/resources/graphs/porange.txt");
		assertEquals(0, j.exit, j.toString());
		// Only the last printed line is checked: it holds the node list tested below.
		String last = j.out.trim().substring(j.out.trim().lastIndexOf('\n') + 1);
		// 4 merged nodes, a start and an end point per source
		assertEquals(10, last.split("\\], \\[").length, last);
		// each source gets its end point at 10 past its highest position
		assertTrue(last.contains("[(a,15)]") && last.contains("[(b,17)]") && last.contains("[(c,18)]"), last);
	}
}
