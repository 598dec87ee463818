/*
 * Runs BoundRegionCounts on two threads over the sample BAMs made by CountExtractorTest.bams, with
 * the region and sample tables of the readcount_a resources. The log is then checked for the
 * transcriptomic count, the sorted chr2 region and the number of data sets processed.
 */
package genome.reads.readcount;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import testutil.Job;

class BoundRegionCountsTest
{
	@Test
	void job(@TempDir File dir) throws Exception
	{
		String R = CountExtractorTest.R;
		CountExtractorTest.bams(dir);
		// -BD is the temp dir holding bam/, the folder that the samples table names; "-" is given
		// for both the bound regions and the gene ids.
		Job j = Job.run(BoundRegionCounts.class, "-annot", R + "regions.tsv", "-samples", R + "samples.tsv", "-BD", dir.getPath(),
				"-nthreads", "2", "-boundregions", "-", "-gids", "-");
		assertEquals(0, j.exit, j.out);
		// the pairs of each sample are counted against the regions of the file
		assertTrue(j.out.contains("transcriptomic=1"), j.out);
		assertTrue(j.out.contains("chr: chr2 sorted: 1 ([(chr2,true,3001-3200)])"), j.out);
		assertTrue(j.out.contains("finished processed 2 data sets"), j.out);
	}
}
