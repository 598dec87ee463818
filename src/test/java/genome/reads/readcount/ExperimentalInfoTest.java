/*
 * Runs ExperimentalInfo for GENE counts on the chr1 downsampled data, with a condition map and the
 * GTF, and checks the FPKM table written for condition A.
 */
package genome.reads.readcount;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import testutil.Job;

class ExperimentalInfoTest
{
	@Test
	void job(@TempDir File dir) throws Exception
	{
		String R = CountExtractorTest.R;
		Job j = Job.run(ExperimentalInfo.class, "-dsdir", R + "ds_chr1", "-condmap", R + "conditions.tsv", "-od", dir.getPath(),
				"-gtf", CountExtractorTest.GTF, "-counttype", "GENE");
		assertEquals(0, j.exit, j.out);
		// FPKM: 13 reads of 17 in A1 on the 600 bases of ENSG01: 13e9 / (17 * 600)
		String a = CountExtractorTest.read(dir, "A.fake.fpkms");
		assertTrue(a.startsWith("gene\tA1\tA2\n"), a);
		// 13e9 / (17 * 600) = 13e9 / 10200 = 1274509.8039, written with three decimals.
		assertTrue(a.contains("ENSG01\t1274509.804\t"), a);
		// The TOTAL row of the input is not carried into the FPKM table.
		assertFalse(a.contains("TOTAL"), a);
	}
}
