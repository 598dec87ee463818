package genome.reads.readcount.foldchange;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import testutil.Job;

class FcComparisonTest
{
	@Test
	void job(@TempDir File od) throws Exception
	{
		// fixtures shared by the fold change tests
		String r = "src/test/resources/foldchange_b/";
		// the four replicate pairs of A1, A2 vs B1, B2 against A2 vs B2 of the same count table
		Job j = Job.run(FcComparison.class, "-table1", r + "ds/GENE.tsv", "-map1", r + "condmap.tsv", "-table2", r + "ds/GENE.tsv", "-map2",
				r + "conditions2.tsv", "-conds1", "A,B", "-conds2", "A,B", "-org", "small", "-od", od.getPath());
		// the run's output is the failure message, so a failing run shows its own log
		assertEquals(0, j.exit, j.out);
		// the two direction plots side by side
		assertEquals(960, ImageIO.read(new File(od, "dens_scatter.png")).getWidth());
		// each page links its scatter plots, which lie beside it
		String page = Files.readString(new File(od, "t1_vs_t2_reps.html").toPath());
		assertTrue(page.contains("<td>A1 vs B2</td>") && page.contains("src='t1_vs_t2_imgs/img0004.png'"), page);
		// length() is 0 for a missing file, so this also checks that the image exists
		assertTrue(new File(od, "t1_vs_t2_imgs/img0004.png").length() > 0);
		// the replicate pairs of table 1 against each other
		assertEquals(16, Files.readString(new File(od, "t1_reps.html").toPath()).split("<img ").length - 1);
	}
}
