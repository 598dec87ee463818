/*
 * Checks Region1D and RegionVector arithmetic on vectors built by rv from the text form
 * "x1-x2|x3-x4".
 */
package lmu.utils;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** overlap and merge rules of half-open regions [x1,x2) */
class RegionVectorTest {
	static RegionVector rv(String s) {
		return RegionVector.parseSimpleRepresentation(s);
	}

	@Test
	void regionOverlap() {
		Region1D r = new Region1D(10, 20);
		assertTrue(r.contains(10));
		assertFalse(r.contains(20));
		// [10,20) and [15,30) share 15 to 20, which is 5 units; regions that only touch at 20
		// share none.
		assertEquals(5, r.getOverlap(15, 30));
		assertEquals(0, r.getOverlap(20, 30));
		assertEquals(0, Region1D.getOverlap(10, 20, 25, 30));
		// 0-12 overlaps 10-20 by 2, and 18-40 overlaps it by 2, so the total is 4.
		assertEquals(4, Region1D.getOverlap(rv("0-12|18-40"), 10, 20));
	}

	@Test
	void mergeJoinsOverlappingAndTouchingBlocks() {
		// The null argument is left out. 10-20 and 20-30 touch and join into 10-30, and 50-60 and
		// 55-70 join into 50-70. The covered length is therefore 20 + 20 + 10 = 50.
		RegionVector m = RegionVector.merge(rv("10-20|50-60"), rv("20-30|55-70"), null, rv("80-90"));
		assertEquals("10-30|50-70|80-90", m.getSimpleRepresentation());
		assertEquals(10, m.getX1());
		assertEquals(90, m.getX2());
		assertEquals(50, m.getCoveredLength());
		// overlapping blocks of one vector are counted once
		assertEquals(20, rv("0-15|5-20").getCoveredLength());
	}

	@Test
	void vectorOverlap() {
		RegionVector a = rv("10-20|30-40"), b = rv("15-35");
		assertEquals("15-20|30-35", a.intersect(b).getSimpleRepresentation());
		assertEquals("10-15|35-40", a.substract(b).getSimpleRepresentation());
		assertTrue(a.isRVOverlapping(b));
		// 20-30 lies exactly in a's gap; touching at 20 and at 30 is not overlap.
		assertFalse(a.isRVOverlapping(rv("20-30")));
		assertTrue(a.containsRV(rv("12-18|30-31")));
		// 18-32 crosses the gap 20-30, so a does not contain it.
		assertFalse(a.containsRV(rv("18-32")));
		assertTrue(a.containsInRegion(39));
		assertFalse(a.containsInRegion(25));
	}
}
