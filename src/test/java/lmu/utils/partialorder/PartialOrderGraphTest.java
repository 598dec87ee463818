/*
 * Tests the partial order graph and the partially ordered set, first through the job's random
 * checks and check mode, then by direct calls. addRelation returns ACCEPT for a new relation,
 * CONTAINED for one already implied through others, and INVALID for one that would close a cycle.
 * The iterator yields the elements in an order that keeps every relation.
 */
package lmu.utils.partialorder;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

import lmu.utils.ObjectGetter;
import lmu.utils.partialorder.PartialOrderGraph.ACCEPT_STATE;
import testutil.Job;

class PartialOrderGraphTest {
	@Test
	void jobChecksRandomTotalOrdersAndSetOrderings() throws Exception {
		Job j = Job.run(PartialOrderGraph.class, "-ne", "30", "-iter", "5");
		assertEquals(0, j.exit, j.toString());
		assertTrue(j.out.contains("TEST 5/5 FINISHED:"), j.out);
		j = Job.run(PartialOrderGraph.class, "-check", "-ne", "4");
		assertEquals(0, j.exit, j.toString());
		// the chain, then nothing once 3 < 0 closes a cycle
		assertEquals("[0, 1, 2, 3]\n[]", j.out.trim());
	}

	@Test
	void relationsAreAcceptedImpliedOrRejected() {
		PartialOrderGraph<String> g = new PartialOrderGraph<>("a", "b", "c", "d");
		assertEquals(ACCEPT_STATE.ACCEPT, g.addRelation("a", "b"));
		assertEquals(ACCEPT_STATE.ACCEPT, g.addRelation("b", "c"));
		// a < b and b < c already imply a < c.
		assertEquals(ACCEPT_STATE.CONTAINED, g.addRelation("a", "c"));
		// c < a would close a cycle with a < b < c.
		assertEquals(ACCEPT_STATE.INVALID, g.addRelation("c", "a"));
		assertEquals(ACCEPT_STATE.ACCEPT, g.addRelation("d", "a"));
		assertEquals(List.of("d", "a", "b", "c"), ObjectGetter.toVector(g.iterator()));
	}

	@Test
	void orderedSetTellsDirectOrderingsOnly() {
		PartiallyOrderedSet<Integer> s = new PartiallyOrderedSet<>();
		for (int i = 0; i < 4; i++)
			s.add(i);
		assertTrue(s.setOrdering(2, 1));
		assertTrue(s.setOrdering(1, 0));
		assertTrue(s.hasOrdering(2, 1));
		// hasOrdering sees only orderings set directly, not 2 before 0 reached through 1.
		assertFalse(s.hasOrdering(2, 0));
		// the reverse ordering replaces the direct one
		assertFalse(s.setOrdering(0, 1));
		assertFalse(s.hasOrdering(1, 0));
		// 1 now comes after both 0 and 2, the two elements ordered before it. 3 has no ordering at
		// all.
		assertEquals(List.of(0, 2, 3, 1), ObjectGetter.toVector(s.iterator()));
	}
}
