/*
 * Runs SampleReplicateCheck on the shared overview data and checks its HTML report for gene
 * coverage, each sample's closest sample, and a written shifts plot.
 */
package genome.reads.readcount;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import testutil.Job;

class SampleReplicateCheckTest
{
	@Test
	void job(@TempDir File dir) throws Exception
	{
		Job j = Job.run(SampleReplicateCheck.class, "-overview", RcbData.R + "overview.tsv", "-basedir", RcbData.dir().getPath(), "-od", dir.getPath());
		assertEquals(0, j.exit, j.out);
		String h = Files.readString(new File(dir, "index.html").toPath());
		assertTrue(h.contains("GOT 5/5 genes measured in all samples"), h);
		// each sample's closest sample is its replicate
		assertTrue(h.contains("<tr><th>1</th>\n<td  bgcolor=lightgreen>A.2</td>"), h);
		assertTrue(h.contains("<tr><th>1</th>\n<td  bgcolor=lightgreen>B.2</td>"), h);
		// A size above 5000 bytes rules out an empty or near-empty image.
		assertTrue(new File(dir, "g_5_shifts.png").length() > 5000);
	}
}
