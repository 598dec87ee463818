package lmu.utils.partialorder;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import lmu.utils.Region1D;
import testutil.Job;

class PartialOrderIntGraphTest {
	@Test
	void jobAgreesWithTheRegionGraph() throws Exception {
		Job j = Job.run(PartialOrderIntGraph.class);
		assertEquals(0, j.exit, j.toString());
		// 0 and 1 are matched at 0-19 and, through 2, at 55-59
		assertEquals(2, j.out.split("\\[\\(20-54,20-54\\), \\(60-99,60-99\\)\\]").length - 1, j.out);
	}

	@Test
	void matchesAgainstTheOrderAreRejected() {
		PartialOrderIntGraph<String> g = new PartialOrderIntGraph<>();
		g.addRegionSource("x", 50);
		g.addRegionSource("y", 50);
		assertTrue(g.match("x", new Region1D(10, 20), "y", new Region1D(5, 15)));
		assertFalse(g.match("x", new Region1D(30, 40), "y", new Region1D(0, 4)));
		assertTrue(g.match("x", new Region1D(30, 40), "y", new Region1D(20, 30)));
		assertEquals("[(0-9,0-4), (20-29,15-19), (40-49,30-49)]", g.getRegionMatchInfo(true).getUnMatchedRegions("x", "y").toString());
	}
}
