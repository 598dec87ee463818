/*
 * Runs DNASeqCountReport for A1 and B1, each into its own subdirectory, then runs
 * DNASeqCountSummary over them with a runs overview table and a minimum of one read. The summary's
 * HTML row for A1 and a B1 image are checked.
 */
package genome.reads.readcount;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import testutil.Job;

class DNASeqCountSummaryTest
{
	@Test
	void job(@TempDir File dir) throws Exception
	{
		CountExtractorTest.bams(dir);
		for (String s : new String[] { "A1", "B1" }) {
			// The reports go to dir/A1 and dir/B1, and -bd passes dir to the summary; mkdir is
			// done first so that each report has its output directory.
			new File(dir, s).mkdir();
			// A non-zero exit of either report fails the test before the summary runs.
			assertEquals(0, Job.run(DNASeqCountReport.class, "-bam", dir + "/bam/" + s + ".bam", "-gtf", CountExtractorTest.GTF, "-od", dir + "/" + s).exit);
		}
		File od = new File(dir, "out");
		od.mkdirs();
		Job j = Job.run(DNASeqCountSummary.class, "-overview", CountExtractorTest.R + "dnaseq_runs.tsv", "-bd", dir.getPath(), "-od", od.getPath(),
				"-gtf", CountExtractorTest.GTF, "-minreads", "1");
		assertEquals(0, j.exit, j.out);
		// 23 of 30 reads mapped in pairs, median fragment length 150
		assertTrue(CountExtractorTest.read(od, "index.html").contains("<tr><th>A1</th><td>A</td><td>A1</td><td>fake</td><td>76.67</td><td>150</td>"));
		assertTrue(new File(od, "B1_catbp_1.png").length() > 0);
	}
}
