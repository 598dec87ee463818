/*
 * Rewrites the sample table so that its bam/ paths point at the temp BAMs, then runs
 * ExtractSplicingCounts on one thread with the GTF and a minimum of one fragment. It checks the
 * blocks for two transcript sets of ENSG01 and the total of ENSG03.
 */
package genome.reads.readcount;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import testutil.Job;

class ExtractSplicingCountsTest
{
	@Test
	void job(@TempDir File dir) throws Exception
	{
		CountExtractorTest.bams(dir);
		File samples = new File(dir, "samples.tsv"), o = new File(dir, "splic.tsv");
		// Only paths that follow a tab and begin with bam/ are replaced.
		Files.writeString(samples.toPath(), Files.readString(new File(CountExtractorTest.R + "samples.tsv").toPath()).replace("\tbam/", "\t" + dir + "/bam/"));
		Job j = Job.run(ExtractSplicingCounts.class, "-samples", samples.getPath(), "-gtf", CountExtractorTest.GTF, "-o", o.getPath(), "-nthreads", "1", "-minfrags", "1");
		assertEquals(0, j.exit, j.out);
		// fragments of ENSG01 per transcript set in A1 A2 B1 B2: the exon-skipping ENST012 rises in B
		String s = Files.readString(o.toPath());
		// Each block is a '>' line with the gene and transcript set, then a reads line with a
		// score and the counts of A1 A2 B1 B2: here 1 and 1 in A, 4 and 5 in B.
		assertTrue(s.contains(">ENSG01\tENST012\nreads\t0.966\t1.00\t1.00\t4.00\t5.00\n"), s);
		assertTrue(s.contains(">ENSG01\tENST011\nreads\t1.000\t8.00\t10.00\t2.00\t2.00\n"), s);
		// ENSG03 totals 4, 5, 8 and 9, with a score of 0.000.
		assertTrue(s.contains(">ENSG03\tTOTAL\nreads\t0.000\t4.00\t5.00\t8.00\t9.00\n"), s);
	}
}
