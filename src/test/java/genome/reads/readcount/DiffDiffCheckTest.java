package genome.reads.readcount;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import testutil.Job;

class DiffDiffCheckTest
{
	@Test
	void job(@TempDir File dir) throws Exception
	{
		// The results are copied first because the job writes combined_diff.tsv and index.html
		// into the result directory itself.
		File d = CombineDiffExpResultsTest.diffdir(dir);
		Job j = Job.run(DiffDiffCheck.class, "-dir", d.getPath(), "-ginfos", CountExtractorTest.R + "ginfos.tsv");
		assertEquals(0, j.exit, j.out);
		// the results of both methods side by side, with the normalized replicate counts
		String t = CountExtractorTest.read(d, "combined_diff.tsv");
		assertTrue(t.startsWith("id\tsymbol\tc1.reps\tc2.reps\tDESeq.FDR\tDESeq.log2fc\tedgeR.FDR\tedgeR.log2fc\n"), t);
		assertTrue(t.contains("ENSG03\tN03\t4.5,4.5\t8.5,8.5\t0.003\t0.92\t0.0015\t0.95\n"), t);
		// at FDR 0.05 without fold change limit, edgeR calls 2 genes and DESeq 1
		assertTrue(j.out.contains("FC >= 1.00 union: 2 v: [1, 2]"), j.out);
		assertTrue(CountExtractorTest.read(d, "index.html").contains("<h1>[A_VS_B, GENE, READ]</h1>"));
	}
}
