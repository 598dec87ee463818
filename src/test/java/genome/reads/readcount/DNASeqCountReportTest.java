package genome.reads.readcount;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import testutil.Job;

class DNASeqCountReportTest
{
	@Test
	void job(@TempDir File dir) throws Exception
	{
		CountExtractorTest.bams(dir);
		Job j = Job.run(DNASeqCountReport.class, "-bam", dir + "/bam/A1.bam", "-gtf", CountExtractorTest.GTF, "-od", dir.getPath());
		assertEquals(0, j.exit, j.out);
		// windows of 500 every 300 bases; the 4 exon1-exon2, the exon1-exon3, the 1301 and the 4 exon2-exon3 fragments
		// (starting at 1511-1520, inside 1200-1700 as well as 1500-2000) overlap 1200-1700
		String b = CountExtractorTest.read(dir, "blockcounts_minreads_0001.tsv");
		assertTrue(b.contains("\nchr1\t1200\t1700\tENSG01\tENSG01\tENSG01\t4\t4\t1\t1\t5\t5\n"), b);
		assertEquals(1, CountExtractorTest.read(dir, "blockcounts_minreads_0002.tsv").split("\n").length);
		// Worked numbers: 9 fragments of length 150 out of 23 give 9 / 23 = 39.13 %.
		assertTrue(CountExtractorTest.read(dir, "fraglengths.tsv").contains("150\t9\t39.13\n"));
	}
}
