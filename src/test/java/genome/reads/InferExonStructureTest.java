/*
 * Runs InferExonStructure on the regions and a list of split files, writing an HTML index and
 * plots to the output directory. It checks how many regions got split evidence, the settings
 * heading and that a plot image of real size was written.
 */
package genome.reads;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import testutil.Job;

class InferExonStructureTest
{
	@Test
	void job(@TempDir File dir) throws Exception
	{
		Job j = Job.run(InferExonStructure.class, "-regions", "src/test/resources/reads_a/igregions.tsv", "-splitfilelist", "src/test/resources/reads_a/splitfiles.txt",
				"-od", dir.getPath());
		assertEquals(0, j.exit, j.out);
		// the two plus strand splits fall into IG1, the minus strand one into no region
		assertTrue(j.out.contains("got split evidences for 1/3 genes"), j.out);
		assertTrue(Files.readString(new File(dir, "index.html").toPath()).contains("<h2>maxmm: 0 minfrag: 8</h2>"));
		assertTrue(new File(dir, "mm_3_minf_1.png").length() > 1000);
	}
}
