/*
 * Checks merging in a partial order graph of mergable elements. Two chains, a0 to a3 and b0 to b3,
 * are built, and elements of the two are then merged. A merge is accepted while it keeps both
 * orders and is rejected as INVALID when it would place an element before one it follows. Merged
 * elements then share a single entry in lookup.
 */
package lmu.utils.partialorder;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import lmu.utils.Pair;
import lmu.utils.partialorder.PartialOrderGraph.ACCEPT_STATE;
import testutil.Job;

class MergablePartialOrderGraphTest {
	@Test
	void jobMergesTwoChains() throws Exception {
		Job j = Job.run(MergablePartialOrderGraph.class);
		assertEquals(0, j.exit, j.toString());
		assertTrue(j.out.contains("[(a,1), (b,2)]"), j.out);
		// a4 lies before a5=b7 and so before b8
		assertTrue(j.out.contains("merge 4,8 result: INVALID"), j.out);
	}

	@Test
	void crossingMergesAreRejected() {
		MergablePartialOrderGraph<Pair<String, Integer>> g = new MergablePartialOrderGraph<>();
		for (String s : new String[] { "a", "b" }) {
			for (int i = 0; i < 4; i++)
				g.addMergable(Pair.create(s, i));
			for (int i = 1; i < 4; i++)
				g.setMRelation(Pair.create(s, i - 1), Pair.create(s, i));
		}
		assertEquals(ACCEPT_STATE.ACCEPT, g.merge(Pair.create("a", 1), Pair.create("b", 2)));
		// a2 = b0 would give b0 = a2 > a1 = b2 > b1 > b0, a cycle, so the merge is refused.
		assertEquals(ACCEPT_STATE.INVALID, g.merge(Pair.create("a", 2), Pair.create("b", 0)));
		// a3 = b3 lies after a1 = b2 in both chains, so no order is broken.
		assertEquals(ACCEPT_STATE.ACCEPT, g.merge(Pair.create("a", 3), Pair.create("b", 3)));
		assertSame(g.lookup.get(Pair.create("a", 3)), g.lookup.get(Pair.create("b", 3)));
	}
}
