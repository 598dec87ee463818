/*
 * Rewrites a view configuration so its bam base is the temp BAM folder, runs DataViewConfig for
 * the query N02, then checks the log for the fetched region and for the coverage of B1.
 */
package genome.reads.readcount;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import testutil.Job;

class DataViewConfigTest
{
	@Test
	void job(@TempDir File dir) throws Exception
	{
		CountExtractorTest.bams(dir);
		File cfg = new File(dir, "view.xml");
		// The resource has a relative base="bam"; the absolute dir/bam that replaces it points the
		// job at the BAMs written by bams(dir), whatever the working directory.
		Files.writeString(cfg.toPath(), Files.readString(new File(CountExtractorTest.R + "view.xml").toPath()).replace("base=\"bam\"", "base=\"" + dir + "/bam\""));
		Job j = Job.run(DataViewConfig.class, "-org", "small", "-cfg", cfg.getPath(), "-query", "N02");
		assertEquals(0, j.exit, j.out);
		// the gene with 500 bases around, read from the 3 files of the 2 views
		assertTrue(j.out.contains("fetching (chr1,2501,4201) (2 panel, 3 handler)"), j.out);
		assertTrue(j.out.contains("compile coverage for " + dir + "/bam/B1.bam"), j.out);
	}
}
