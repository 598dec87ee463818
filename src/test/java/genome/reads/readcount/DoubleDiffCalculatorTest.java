/*
 * Builds gene-level and transcript-level EB tables with EBSetupTest.eb, runs DoubleDiffCalculator
 * on one thread with a map from genes to transcripts, then checks the header and the rows of its
 * output table.
 */
package genome.reads.readcount;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import testutil.Job;

class DoubleDiffCalculatorTest
{
	@Test
	void job(@TempDir File dir) throws Exception
	{
		File o = new File(dir, "dd.tsv");
		// eb writes each table to a subdirectory of dir named after it, so counts and trcounts
		// stay apart.
		Job j = Job.run(DoubleDiffCalculator.class, "-maindir", EBSetupTest.eb(dir, "counts").getPath(), "-depdir", EBSetupTest.eb(dir, "trcounts").getPath(),
				"-dep", CountExtractorTest.R + "gene2tr.tsv", "-o", o.getPath(), "-nthreads", "1");
		assertEquals(0, j.exit, j.out);
		// genes are compared with the transcript of theirs that differs most; ENSG02 is below the minimal signal of 5
		String s = Files.readString(o.toPath());
		assertTrue(s.startsWith("id\tdiff-pval\tdiff-fdr\tdiff-fc\n"), s);
		// ENSG01 has p-value and FDR of 1 and a fold change of 0, with five and four decimals.
		assertTrue(s.contains("ENSG01\t1.00000\t1.00000\t0.0000\n"), s);
		assertTrue(s.contains("\nENSG03\t"), s);
		// ENSG02 must be missing entirely, not just listed as not significant.
		assertFalse(s.contains("ENSG02"), s);
	}
}
