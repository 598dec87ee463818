/*
 * Tests RegionMapper through its self-test job with sparse regions and through direct lookups.
 * Point queries land in overlaps, in single regions or in gaps. One overlap query runs on a region
 * added after compile. Regions are half-open, so a region's end point never matches it.
 */
package lmu.utils;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashSet;

import org.junit.jupiter.api.Test;

import testutil.Job;

class RegionMapperTest {

	@Test
	void jobSelfTestPassesWithGaps() throws Exception {
		// few regions on a long range: most test points lie in gaps between the regions
		Job j = Job.run(RegionMapper.class, "-nr", "3", "-l", "100000", "-tests", "500");
		assertEquals(0, j.exit, j.toString());
		assertTrue(j.out.contains("test: 500/500 passed..."), j.out);
	}

	@Test
	void pointLookupInIslandsAndGaps() {
		RegionMapper rm = new RegionMapper();
		Region1D a = new Region1D(10, 20), b = new Region1D(15, 30), c = new Region1D(50, 60);
		rm.addRegion(a);
		rm.addRegion(b);
		rm.addRegion(c);
		assertEquals(new HashSet<Region1D>(ObjectGetter.toVector(a, b)), rm.getMatchedRegions(17));
		// 20 is the end of a [10,20), so only b [15,30) matches.
		assertEquals(new HashSet<Region1D>(ObjectGetter.toVector(b)), rm.getMatchedRegions(20));
		// Points in a gap, at the end of c, or before the first region give null rather than an
		// empty set.
		assertNull(rm.getMatchedRegions(40));
		assertNull(rm.getMatchedRegions(60));
		assertNull(rm.getMatchedRegions(5));
		// The range 35-55 reaches only c (50-60); b ends at 30.
		assertEquals(ObjectGetter.toVector(c), rm.getAllOverlapping(35, 55, false));
	}

	@Test
	void overlapSearchSeesRegionsAddedAfterCompile() {
		RegionMapper rm = new RegionMapper();
		Region1D a = new Region1D(10, 20), b = new Region1D(50, 60);
		rm.addRegion(a);
		rm.compile();
		rm.addRegion(b);
		// b was added after compile, yet both overlap searches must still find it.
		assertEquals(ObjectGetter.toVector(b), rm.getAllOverlapping(55, 58, false));
		assertEquals(new HashSet<Region1D>(ObjectGetter.toVector(b)), rm.getOverlapping(55, 58));
	}
}
