/*
 * Checks SummaryReader twice: through its main, whose -exportEbrowser run writes expression and
 * sample tables under A.B/star, and directly on A1's summary.xml, reading normalization totals,
 * category counts and split junctions.
 */
package genome.reads.readcount;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lmu.utils.Tuple;
import testutil.Job;

class SummaryReaderTest
{
	@Test
	void job(@TempDir File dir) throws Exception
	{
		Job j = Job.run(SummaryReader.class, "-exportEbrowser", RcbData.R + "overview.tsv", "-basedir", RcbData.dir().getPath(), "-od", dir.getPath());
		assertEquals(0, j.exit, j.out);
		File d = new File(dir, "A.B/star");
		// transcriptomic reads of ENSG01 in the replicates of A (13, 15) then B (11, 14), as CountExtractor counted them
		String[] e = Files.readAllLines(new File(d, "exprs.txt").toPath()).get(0).split("\t");
		// Only the sums per condition are compared, so the test does not fix which replicate sits
		// in which column.
		assertEquals(28.0, Double.parseDouble(e[0]) + Double.parseDouble(e[1]));
		assertEquals(25.0, Double.parseDouble(e[2]) + Double.parseDouble(e[3]));
		// Row 3 of p_data.txt pairs B's second replicate with group 1.
		assertEquals("B.rep2\t1", Files.readAllLines(new File(d, "p_data.txt").toPath()).get(3));
	}

	@Test
	void readsCountExtractorSummary() throws Exception
	{
		SummaryReader sr = new SummaryReader(new File(RcbData.dir(), "A1/summary.xml"), "A1");
		// 34 mapped pairs, 3 of them intergenic, 5 intronic
		assertEquals(34, sr.getNorm(SummaryReader.NORMTYPE.MAPPED_READS));
		assertEquals(3, sr.getNorm(SummaryReader.NORMTYPE.INTERGENIC_READS));
		assertEquals(5, sr.get(SummaryReader.CATEGORY.MAIN_INFO, "intronic"));
		assertEquals(34, sr.get(SummaryReader.CATEGORY.MISMATCH, 0));
		// the genic splits and the intergenic one
		SplitInfo ig = sr.getSplitInfos().get(new Tuple("chr1", true, 4201, 4801));
		// The intergenic split carries no gene.
		assertNull(ig.gene);
		assertEquals(2, ig.nfrags);
		// Five splits in all: the genic ones plus this intergenic one.
		assertEquals(5, sr.getSplitInfos().size());
	}
}
