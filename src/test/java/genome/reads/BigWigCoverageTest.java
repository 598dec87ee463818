package genome.reads;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import org.junit.jupiter.api.Test;

import lmu.utils.Region1D;
import testutil.Job;

/**
 * Reads the plus-strand bigWig through the job's main, for the whole file and for one location,
 * and directly through readData as values or as coverage.
 */
class BigWigCoverageTest
{
	static final File PLUS = new File("src/test/resources/reads_a/bw/plus.bw");

	@Test
	void job() throws Exception
	{
		Job j = Job.run(BigWigCoverage.class, "-i", PLUS.getPath());
		assertEquals(0, j.exit, j.out);
		// one item per base: 1000 on 1, 10 on 2
		assertEquals(1010, j.out.lines().filter(l -> l.startsWith("got ")).count());
		assertTrue(j.out.contains("got 1 3999-4000: 200.00 \ngot 2 100-101: 1.00"), j.out);
		j = Job.run(BigWigCoverage.class, "-i", PLUS.getPath(), "-loc", "1:2990-3010");
		assertEquals(0, j.exit, j.out);
		// With -loc the job prints the items in the requested window; 3000-3001 is the first base
		// with the 200 signal.
		assertTrue(j.out.contains("got 1 3000-3001: 200.00 (10) req: 2990-3010"), j.out);
	}

	@Test
	void readData()
	{
		double[] v = BigWigCoverage.readData(PLUS, "1", new Region1D(2995, 3005), false);
		// Indices are offsets from the region start, so v[4] is base 2999 and v[5] is base 3000,
		// where the signal starts.
		assertEquals(0, v[4]);
		assertEquals(200, v[5]);
		// coverage mode: start and end of each item, summed up
		double[] c = BigWigCoverage.readData(PLUS, "1", new Region1D(2995, 3005), true);
		assertEquals(200, c[7]);
		assertEquals(0, c[2]);
	}
}
