/*
 * Turns SAM resources into BAM files in a temp folder with TestBams and exercises BAMHandler. It
 * checks the job's per-chromosome output and mapped read count, coverage arrays over a chr1 window
 * with either flag setting, and read iteration from two indexed handlers at once.
 */
package genome.reads;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import genome.utils.TestBams;
import testutil.Job;

class BAMHandlerTest
{
	@Test
	void job(@TempDir File dir) throws Exception
	{
		File bam = TestBams.bam("src/test/resources/reads_a/reads.sam", dir, "reads");
		Job j = Job.run(BAMHandler.class, "-bam", bam.getPath());
		assertEquals(0, j.exit, j.out);
		assertTrue(j.out.contains("chr1\t6000") && j.out.contains("chr2\t4000"), j.out);
		assertEquals(18, BAMHandler.getNumMappedReads(bam));
	}

	@Test
	void coverageOfBlocks(@TempDir File dir)
	{
		File bam = TestBams.bam("src/test/resources/reads_a/reads.sam", dir, "reads");
		int s = 1001;
		// Index 0 of the returned array is position s, so position p is read at p - s; for
		// example, 1060 is read at index 59.
		int[] all = BAMHandler.getCoverage(bam, "chr1", s, 1600, false, false);
		// With the first flag true, the unspliced fragments at 1060 drop to 0 while 1190 keeps 2.
		int[] spliced = BAMHandler.getCoverage(bam, "chr1", s, 1600, true, false);
		assertEquals(2, all[1060 - s]); // fragments 1 and 4
		assertEquals(3, all[1175 - s]); // their mates and the first block of read 2
		assertEquals(0, all[1250 - s]); // intron: split reads add no coverage
		assertEquals(1, all[1510 - s]); // second block of read 2
		assertEquals(0, spliced[1060 - s]);
		assertEquals(2, spliced[1190 - s]);
	}

	@Test
	void handlersOfTwoFilesReadTheirOwn(@TempDir File dir)
	{
		// neither file has NM tags
		BAMHandler h1 = BAMHandler.getIndexedHandler(TestBams.bam("src/test/resources/reads_a/reads.sam", dir, "reads"));
		// A second handler on another file is opened before either is read, so each loop below
		// must count only its own file's reads (20 and 5).
		BAMHandler h2 = BAMHandler.getIndexedHandler(TestBams.bam("src/test/resources/genomecore/probes.sam", dir, "probes"));
		int n1 = 0, n2 = 0;
		// The loop body is empty; next() in the update clause only advances the iterator.
		for (BAMHandler.ReadIterator it = h1.getReads(); it.hasNext(); it.next()) n1++;
		for (BAMHandler.ReadIterator it = h2.getReads(); it.hasNext(); it.next()) n2++;
		assertEquals(20, n1);
		assertEquals(5, n2);
	}
}
