/*
 * Tests the graph that matches regions of integer positions between sources. Its job must agree
 * with the region graph. A match that runs against the order set by earlier matches is rejected,
 * and regions one position long are matched. A region matched into two sources ties those two
 * sources together once they are matched with each other. The last test runs the same steps on
 * both the int graph and the region graph and expects the same answer from each.
 */
package lmu.utils.partialorder;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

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
		// Ends are exclusive when given and inclusive when printed: Region1D(10, 20) shows as
		// 10-19. After this match, x positions past 19 can only pair with y positions past 14.
		assertTrue(g.match("x", new Region1D(10, 20), "y", new Region1D(5, 15)));
		// x 30-39 after the first match would pair with y 0-3 before it, so the match is refused.
		assertFalse(g.match("x", new Region1D(30, 40), "y", new Region1D(0, 4)));
		assertTrue(g.match("x", new Region1D(30, 40), "y", new Region1D(20, 30)));
		// The gaps between matches come out paired: x 0-9 with y 0-4, x 20-29 with y 15-19, and
		// the tail x 40-49 with y 30-49.
		assertEquals("[(0-9,0-4), (20-29,15-19), (40-49,30-49)]", g.getRegionMatchInfo(true).getUnMatchedRegions("x", "y").toString());
	}

	@Test
	void oneLongRegionsAreMatched() {
		PartialOrderIntGraph<String> g = new PartialOrderIntGraph<>();
		g.addRegionSource("x", 20);
		g.addRegionSource("y", 20);
		assertTrue(g.match("x", new Region1D(5, 6), "y", new Region1D(7, 8)));
		// Region1D(5, 6) covers only position 5, and (7, 8) only position 7.
		assertEquals("[(5-5,7-7)]", g.getRegionMatchInfo(true).getMatchedRegions("x", "y").toString());
	}

	@Test
	void regionsMatchedToBothSidesOfAMatchAreMatched() {
		for (PartialOrderSetGraph<String> g : List.of(new PartialOrderIntGraph<String>(), new PartialOrderRegionGraph<String>())) {
			for (String s : new String[] { "a", "b", "c", "d" })
				g.addRegionSource(s, 50);
			// a-c and b-d, then a-b: c and d hold the same region
			g.match("a", new Region1D(10, 20), "c", new Region1D(10, 20));
			g.match("b", new Region1D(10, 20), "d", new Region1D(10, 20));
			g.match("a", new Region1D(10, 20), "b", new Region1D(10, 20));
			assertEquals("[(10-19,10-19)]", g.getRegionMatchInfo(true).getMatchedRegions("c", "d").toString());
		}
	}
}
