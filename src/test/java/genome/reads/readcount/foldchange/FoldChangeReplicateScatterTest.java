/*
 * Runs FoldChangeReplicateScatter on one table of replicate fold changes. It then checks three
 * things: the comparisons the tool reports reading, two of the measure headings on index.html, and
 * that four named plot images were written and are not empty.
 */
package genome.reads.readcount.foldchange;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import testutil.Job;

class FoldChangeReplicateScatterTest
{
	@Test
	void job(@TempDir File od) throws Exception
	{
		Job j = Job.run(FoldChangeReplicateScatter.class, "-tsv", "src/test/resources/foldchange_b/replfc.tsv", "-od", od.getPath());
		// The failure message is the run's output, so a non-zero exit shows what the tool printed.
		assertEquals(0, j.exit, j.out);
		assertTrue(j.out.contains("got >[A1_vs_B1, A1_vs_B2, A2_vs_B1]<"), j.out);
		String page = Files.readString(new File(od, "index.html").toPath());
		// two overlap and four correlation measures, each a heatmap and a bar plot of its first round
		for (String m : new String[] { "pval-filtered measure: set overlap", "pval + fc filtered measure:  correlation intersect" })
			assertTrue(page.contains(m), page);
		// File.length() is 0 for a file that does not exist, so this check also fails for an image
		// that was never written.
		for (String f : new String[] { "pval_sig.png", "fc_pval_sig.png", "hm_0000.png", "hm_0011.png" })
			assertTrue(new File(od, f).length() > 0, f);
	}
}
