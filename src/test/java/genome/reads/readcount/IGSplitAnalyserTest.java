/*
 * Runs IGSplitAnalyser on an intergenic table and its region vectors to draw an image. It then
 * calls getSupportCount directly on one plus-strand region with different flags, aggregations and
 * minimum levels.
 */
package genome.reads.readcount;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import genome.GenomicRegion;
import lmu.utils.NumUtils;
import testutil.Job;

class IGSplitAnalyserTest
{
	/**
	 * The path of the shared readcount_b resources.
	 */
	static final String R = RcbData.R;

	@Test
	void job(@TempDir File dir) throws Exception
	{
		File o = new File(dir, "igsplit.png");
		Job j = Job.run(IGSplitAnalyser.class, "-table", R + "igtable.tsv", "-vectors", R + "igregions.tsv", "-o", o.getPath());
		assertEquals(0, j.exit, j.out);
		// The file must be over 5000 bytes; the job log is the failure message.
		assertTrue(o.length() > 5000, j.out);
	}

	@Test
	void supportPerReplicateGroup()
	{
		IGSplitAnalyser igs = new IGSplitAnalyser(new File(R + "igtable.tsv"));
		GenomicRegion gr = new GenomicRegion("chr1", true, 4201, 4801);
		// fragments of A/1 (5) and B/1 (3) add up; a group under minlevel is left out
		assertEquals(8.0, igs.getSupportCount(gr, true, true, NumUtils.AGGREGATE.MAX, 0));
		// With a minimum level of 4, B/1 with 3 fragments is left out, so 5 remains.
		assertEquals(5.0, igs.getSupportCount(gr, true, true, NumUtils.AGGREGATE.MAX, 4));
		assertEquals(7.0, igs.getSupportCount(gr, true, false, NumUtils.AGGREGATE.MAX, 0));
		assertEquals(10.0, igs.getSupportCount(gr, false, true, NumUtils.AGGREGATE.AVG, 0));
	}
}
