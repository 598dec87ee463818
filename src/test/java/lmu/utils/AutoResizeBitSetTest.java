/*
 * Checks that AutoResizeBitSet's main prints nothing. It also checks that setting a bit far past
 * an initial capacity of 4 grows the set and keeps the earlier bit, that unset positions inside
 * and beyond the grown range read false, and that cardinality counts only the two set bits.
 */
package lmu.utils;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import testutil.Job;

class AutoResizeBitSetTest {

	@Test
	void jobRunsAndPrintsNothing() throws Exception {
		Job j = Job.run(AutoResizeBitSet.class);
		assertEquals(0, j.exit, j.toString());
		assertEquals("", j.out.trim());
	}

	@Test
	void setPastCapacityGrowsAndKeepsBits() {
		AutoResizeBitSet bs = new AutoResizeBitSet(4, 4);
		bs.set(1);
		bs.set(100);
		assertTrue(bs.isSet(1));
		assertTrue(bs.isSet(100));
		assertFalse(bs.isSet(50));
		assertFalse(bs.isSet(1000));
		assertEquals(2, bs.cardinality());
	}
}
