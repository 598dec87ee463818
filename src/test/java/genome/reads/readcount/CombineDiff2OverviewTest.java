/*
 * Builds the HTML overview of a table of differential results, using gene infos, into a temp dir.
 * It checks the overview cell of one comparison, that comparison's own page and the heatmap image.
 */
package genome.reads.readcount;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import testutil.Job;

class CombineDiff2OverviewTest
{
	@Test
	void job(@TempDir File dir) throws Exception
	{
		String R = CountExtractorTest.R;
		Job j = Job.run(CombineDiff2Overview.class, "-table", R + "diffs.tsv", "-ginfos", R + "ginfos.tsv", "-od", dir.getPath());
		assertEquals(0, j.exit, j.out);
		// two genes with FDR <= 0.05 and |log2FC| >= 1 in each comparison; B and C were not compared
		String o = CountExtractorTest.read(dir, "overview.html");
		// The A_vs_B cell links to that comparison's page and shows its count of 2 genes.
		assertTrue(o.contains("<td><a href='A_vs_B/index.html'>2 (rev: true)</a></td>"), o);
		assertTrue(o.contains("<td>X</td>"), o);
		String ab = CountExtractorTest.read(dir, "A_vs_B/index.html");
		// Each listed gene shows its symbol and a fold change with two decimals.
		assertTrue(ab.contains("<li><b>N03</b> FC: <b>1.40</b>"), ab);
		assertTrue(new File(dir, "diffhm.png").length() > 0);
	}
}
