/*
 * Runs the TADCheck job on the TAD and gene list resources into a temporary directory, then checks
 * its two gene tables, one per-TAD size file and the chromosome image. Each table is read back as
 * one string, so the checks are substring and prefix matches, and the content itself is the
 * failure message.
 */
package genome.reads.analysis;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TADCheckTest
{
	@Test
	void job(@TempDir File dir) throws Exception
	{
		AnalysisJobs.run(TADCheck.class, "-i", AnalysisJobs.RES + "tads.tsv", "-od", dir.getPath(), "-genelist", AnalysisJobs.RES + "genelist.tsv");
		// genes inside a TAD (start >= x1, end < x2) and overlapping it; TADs by number of genes
		String c = AnalysisJobs.read(new File(dir, "tad2genes_contained.tsv")), o = AnalysisJobs.read(new File(dir, "tad2genes_overlapping.tsv"));
		// N01 is 1 of 3 genes, so 33.33 percent; 1:0-1200 holds no gene fully and must be absent
		// here, while the next check finds it with one gene in the overlapping table.
		assertTrue(c.contains("1:900-2400\t1\t33.33\tN01\n") && c.contains("2:400-1500\t1\t33.33\tN03") && !c.contains("1:0-1200"), c);
		// The first data row is tad0001 with 2 of 3 genes (66.67), the gene names joined by '|'.
		assertTrue(o.startsWith("TADid\tregion\tngenes\tpercent_genes\tgenes\ntad0001\t1:2000-3800\t2\t66.67\tN01|N02\n") && o.contains("1:0-1200\t1"), o);
		assertTrue(new File(dir, "tad0001_overlapping_size_0002.tsv").exists());
		// chromosomes 1 and 2, 4000 pixels wide
		assertEquals(4000, ImageIO.read(new File(dir, "tadchrs.png")).getWidth());
	}
}
